/*
 * Loads the hotel's floor plans from the ICS getFloorPlans service and shows them as a list of
 * floor names beside one plan image. loadFragment posts the guest's language id on a background
 * thread and collects each floor's name and image URL into two parallel lists. showFloors then
 * runs on the UI thread, fills the list and loads the first floor's image. A click on a row loads
 * that row's image, found at the same index in the image list.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.tornelia.android.widget.IceDialog;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage;
import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The hotel's floors from ICS getFloorPlans: a list of the floors, and the plan image of the one picked (the
 * first at the start).
 */
public class FloorPlansFragment extends BaseIceFragment {
    public static final String TAG = "FloorPlansFragment";

    private ListView floors;
    private ImageView plan;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, R.layout.floor_plans_fragment_layout);
    }

    @Override
    protected void loadFragment() {
        floors = view.findViewById(R.id.floorplans_list);
        plan = view.findViewById(R.id.floorplans_image);
        // The service URL is the ICS base URL with the service path appended, so icsUrl is
        // expected to end in a separator.
        String url = GlobalSettings.getInstance().icsUrl + "WSGuestService.asmx/getFloorPlans";
        JSONBuilder request = new JSONBuilder();
        request.addField("languageId", PropertyLanguage.getInstance().getLanguageId(context));
        // The post blocks, so it runs off the main thread; the view is only touched once the
        // result is handed back.
        new Thread(() -> {
            ServiceResponse response = Utility.post(url, request.toString());
            List<String> names = new ArrayList<>();
            List<String> images = new ArrayList<>();
            try {
                // A failed response is parsed as an empty array, so it ends in the empty-list
                // error path of showFloors rather than in the catch.
                JSONArray array = new JSONArray(response.success() ? response.mResponse : "[]");
                for (int i = 0; i < array.length(); i++) {
                    // getJSONObject throws before either list is appended, so names and images
                    // always have the same length and index i in both is the same floor; optString
                    // gives "" for a missing field.
                    names.add(array.getJSONObject(i).optString("floorName"));
                    images.add(array.getJSONObject(i).optString("imageUrl"));
                }
            } catch (JSONException e) {
                // Floors read before a bad entry stay in the lists and are still shown.
                IceLogger.e(TAG, "Bad floor plans", e);
            }
            safeRunOnUiThread(() -> showFloors(names, images));
        }).start();
    }

    @Override
    protected void setIceDescriptions() {
    }

    private void showFloors(List<String> names, List<String> images) {
        // The spinner is hidden on success and on error.
        view.findViewById(R.id.floorplans_progress).setVisibility(View.GONE);
        // Covers a failed call, an empty array and a bad first entry alike.
        if (names.isEmpty()) {
            IceDialog.showMessage(getActivity(), IceDescriptions.get("global", "loadErrorText"));
            return;
        }
        floors.setAdapter(new ArrayAdapter<>(context, R.layout.floor_plan_item, names));
        // position is the row index, which is also the index of that floor's image URL.
        floors.setOnItemClickListener((parent, row, position, id) -> loadImage(images.get(position), plan));
        // The first floor starts out marked and shown, so the image matches the checked row.
        floors.setItemChecked(0, true);
        loadImage(images.get(0), plan);
    }
}
