package com.tornelia.icedroidplus.core.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.GuestUserInfo;
import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage;
import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceHtmlRenderer;
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An information page (hotel information, a local attraction, a recreation or a restaurant): its card image, title
 * and text from the page service at the "url" argument, for the section (or, for dining, the restaurant) "sectionId".
 */
public class InfoFragment extends BaseIceFragment {

    private ImageView image;
    private View progress;
    private TextViewPlus title;
    private TextViewPlus description;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, R.layout.info_fragment_layout);
    }

    @Override
    protected void loadFragment() {
        image = view.findViewById(R.id.info_image);
        progress = view.findViewById(R.id.info_progress);
        title = view.findViewById(R.id.info_title);
        description = view.findViewById(R.id.info_description);
        Bundle args = getArguments();
        loadImage(args.getString("cardImage"), image);
        String url = args.getString("url");
        if (url == null) {
            progress.setVisibility(View.GONE);
            return;
        }
        JSONBuilder json = new JSONBuilder();
        json.addField("languageId", PropertyLanguage.getInstance().getLanguageId(context));
        json.addField("guestUserId", GuestUserInfo.getInstance().guestUserId);
        json.addField(args.getBoolean("forDining") ? "restaurantId" : "sectionId", args.getString("sectionId"));
        String body = json.toString();
        new Thread(() -> {
            ServiceResponse response = Utility.post(GlobalSettings.getInstance().icsUrl + url, body);
            safeRunOnUiThread(() -> showPage(response));
        }).start();
    }

    private void showPage(ServiceResponse response) {
        progress.setVisibility(View.GONE);
        try {
            if (!response.success()) {
                throw new JSONException(response.mError);
            }
            JSONObject page = new JSONObject(response.mResponse);
            if (page.has("title")) {
                title.setText(page.getString("title"));
            }
            description.setText(IceHtmlRenderer.fromHtml(page.optString("description")));
        } catch (JSONException e) {
            description.setText(IceDescriptions.get("global", "loadErrorText"));
        }
    }

    @Override
    protected void setIceDescriptions() {
        title.setText(getArguments().getString("name"));
    }
}
