/*
 * Shows one information page: its card image, title and HTML description, fetched from the page
 * service whose path comes in the "url" argument. loadFragment builds the request (language, guest
 * user and section or restaurant id) and posts it on a background thread. showPage fills the views
 * on the UI thread. If the page holds a "request" object, a button is shown, and it opens a
 * RequestDialogFragment built by showRequest from that object and the fragment's arguments.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tornelia.android.widget.ButtonPlus;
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

import java.util.HashMap;

/**
 * An information page (hotel information, a local attraction, a recreation or a restaurant): its card image, title
 * and text from the page service at the "url" argument, for the section (or, for dining, the restaurant) "sectionId".
 * A page that offers a request (a table, a tee time, a trainer) shows a button that opens it for this section.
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
        // The card image loads from the arguments whether or not a page service is given.
        loadImage(args.getString("cardImage"), image);
        String url = args.getString("url");
        // Without a service path only the card image and the name from setIceDescriptions are
        // shown.
        if (url == null) {
            progress.setVisibility(View.GONE);
            return;
        }
        JSONBuilder json = new JSONBuilder();
        json.addField("languageId", PropertyLanguage.getInstance().getLanguageId(context));
        json.addField("guestUserId", GuestUserInfo.getInstance().guestUserId);
        // Only the key changes with forDining: for dining the sectionId argument is sent as
        // "restaurantId", otherwise as "sectionId".
        json.addField(args.getBoolean("forDining") ? "restaurantId" : "sectionId", args.getString("sectionId"));
        // The body is built on the calling thread, so the background thread only reads finished
        // strings.
        String body = json.toString();
        new Thread(() -> {
            ServiceResponse response = Utility.post(GlobalSettings.getInstance().icsUrl + url, body);
            safeRunOnUiThread(() -> showPage(response));
        }).start();
    }

    private void showPage(ServiceResponse response) {
        progress.setVisibility(View.GONE);
        try {
            // A failed call is turned into a JSONException carrying the service error, so it takes
            // the same path as a malformed page: the description shows the load error text.
            if (!response.success()) {
                throw new JSONException(response.mError);
            }
            JSONObject page = new JSONObject(response.mResponse);
            // Without a "title" field the title keeps its current text, such as the "name"
            // argument.
            if (page.has("title")) {
                title.setText(page.getString("title"));
            }
            description.setText(IceHtmlRenderer.fromHtml(page.optString("description")));
            JSONObject request = page.optJSONObject("request");
            if (request != null) {
                ButtonPlus button = view.findViewById(R.id.info_request);
                // getString throws if the request has no title; the button then stays hidden and
                // the catch replaces the description with the error text.
                button.setText(request.getString("title"));
                button.setVisibility(View.VISIBLE);
                button.setOnClickListener(v -> showRequest(request));
            }
        } catch (JSONException e) {
            description.setText(IceDescriptions.get("global", "loadErrorText"));
        }
    }

    /**
     * Opens the page's request as a special request: its title and lead time from the page, the section (and a golf
     * request's course) in "specialExtra".
     */
    private void showRequest(JSONObject request) {
        Bundle page = getArguments();
        HashMap<String, String> extra = new HashMap<>();
        // The dialog gets the section id twice: inside specialExtra and as menuId.
        extra.put("sectionId", page.getString("sectionId"));
        // optString yields "" when the request names no course, so specialExtra always holds both
        // keys.
        extra.put("course", request.optString("course"));
        Bundle args = new Bundle();
        // The request's systemFunction is passed as both "type" and "systemFunction".
        args.putString("type", request.optString("systemFunction"));
        args.putString("systemFunction", request.optString("systemFunction"));
        args.putString("menuId", page.getString("sectionId"));
        // Bundle.getBoolean gives false when the host did not set this flag.
        args.putBoolean("overrideAuthentication", page.getBoolean("overrideAuthentication"));
        args.putBoolean("special", true);
        args.putString("specialTitle", request.optString("title"));
        args.putString("specialImage", page.getString("cardImage"));
        args.putString("specialLeadTime", request.optString("leadTime"));
        args.putSerializable("specialExtra", extra);
        RequestDialogFragment dialog = new RequestDialogFragment();
        dialog.setArguments(args);
        dialog.show(getFragmentManager(), RequestDialogFragment.TAG);
    }

    @Override
    protected void setIceDescriptions() {
        // The page's own title, if any, replaces this name once showPage runs.
        title.setText(getArguments().getString("name"));
    }
}
