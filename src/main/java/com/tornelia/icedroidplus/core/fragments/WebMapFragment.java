/*
 * Shows a static road-map image with pins for a route inside a WebView. setMapData must supply the
 * MapDirectionInfo first, because loadImageUrl reads it after the delayed post queued in
 * loadFragment. loadImageUrl builds the imagery request from the main coordinate, each direction
 * item's coordinate and the WebView's size in density-independent pixels. It loads the image again
 * after each configuration change, and on an SSL error shows a short inline error page.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.DirectionItemInfo;
import com.tornelia.icedroidplus.core.domain.MapDirectionInfo;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.IceWebViewClient;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

public class WebMapFragment extends BaseIceFragment
{
    public static final String TAG = "WebMapFragment";
    private WebView webView;
    private MapDirectionInfo mapInfo;

    public WebMapFragment()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, R.layout.web_map_layout);
        return this.view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        IceLogger.d(TAG, "Called config change");
        // The reload is posted with a 100 ms delay, so the WebView can be laid out at its new size
        // before loadImageUrl reads its width and height.
        webView.postDelayed(() -> loadImageUrl(), 100);
    }

    @Override
    public void loadFragment()
    {
        // setup the fragment
        webView = (WebView) view.findViewById(R.id.webmap_webview);
        IceWebViewClient client = new IceWebViewClient();
        client.setOnUrlChangedListener((newUrl) -> { });
        client.setOnUrlCompletedListener(() -> {  });
        // On a certificate error the page is replaced with a small HTML message. It uses the
        // localized label, or English fallback text when the label is null or empty.
        client.setOnReceivedSslErrorListener(() -> {
            String details = IceDescriptions.get("global", "sslErrorLabel");
            String html = "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>Error</title>";
            html += "<style>";
            html += "body {" +
                    "color: #333;" +
                    "font-family: Arial,sans-serif;" +
                    "font-size: 14px;" +
                    "}";
            html += "</style></head><body><b>";
            html += (Utility.isStringNullOrEmpty(details) ? "Unable to load page. Invalid Certificate." : details);
            html += "</b></body></html>";

            // The page is loaded from a string with a null base URL, so it needs no network
            // access.
            webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        });
        webView.setWebViewClient(client);
        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }
        });


        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setUseWideViewPort(false);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setSavePassword(false);
        // The first load is also delayed, because getWidth and getHeight return 0 until the view
        // has been laid out, which would make the requested size zero.
        webView.postDelayed(() -> loadImageUrl(), 100);
    }
    @Override
    public void setIceDescriptions()
    {
    }

    public void setMapData(MapDirectionInfo info)
    {
        this.mapInfo = info;
    }

    private void loadImageUrl()
    {
        // example static map url to replicate
        // https://dev.virtualearth.net/REST/v1/Imagery/Map/Road?pp=47.641051,-122.337591;1;G.Divider@47.632270,-122.354160;;G.MapDrawnShape@49.05764_-122.301635//-00_30x47.45025_-120.88648//-00_00x47.26710_-119.25317//-00_30x45.46135_-119.43198/&ms=526,372&c=zh-CN&key=YOUR_BING_MAPS_KEY
        // Our format should be changed to
        // https://dev.virtualearth.net/REST/v1/Imagery/Map/Road?pp=lat,long;1;&pp=lat,long;1;&mapElement ...
        // don't forget to include webView size
        StringBuffer buffer = new StringBuffer();
        buffer.append("https://dev.virtualearth.net/REST/v1/Imagery/Map/Road?");

        // The coordinate string is cut from its second character up to the position that
        // indexOf(41) returns. If that character is missing, indexOf gives -1 and substring
        // throws.
        if (!Utility.isStringNullOrEmpty(mapInfo.coordinatesGCJ02))
        {
            // Strip the surrounding parentheses from the coordinates
            String tempVar = mapInfo.coordinatesGCJ02.substring(1, mapInfo.coordinatesGCJ02.indexOf(41));
            StringBuffer buff = new StringBuffer();
            buff.append(tempVar);
            buff.append(";1");
            buffer.append("pp=");
            buffer.append(buff.toString());
        }

        // Each direction item with a coordinate adds another pin. Items with a null or empty
        // coordinate are skipped without breaking the chain of parameters.
        for (DirectionItemInfo info : mapInfo.directionItems)
        {
            if (!Utility.isStringNullOrEmpty(info.coordinatesGCJ02))
            {
                String infoCoordinate = info.coordinatesGCJ02.substring(1, info.coordinatesGCJ02.indexOf(41));
                StringBuffer buff = new StringBuffer();
                buff.append(infoCoordinate);
                buff.append(";7");
                buffer.append("&pp=");
                buffer.append(buff.toString());// 7 specifies for bing the icon type
            }
        }
        // densityDpi / 160 converts physical pixels to density-independent pixels. For example, at
        // 480 dpi the multiplier is 3, so a 1080 by 720 pixel view requests ms=360,240.
        float multiplier = getResources().getDisplayMetrics().densityDpi / 160f;
        IceLogger.d(TAG, "density: " + getResources().getDisplayMetrics().densityDpi);
        IceLogger.d(TAG, "multiplier: " + multiplier);
        buffer.append("&ms=")
                .append((int) (webView.getWidth()/multiplier))
                .append(",")
                .append((int) (webView.getHeight()/multiplier))
                .append("&c=zh-CN")
                .append("&key=")
                .append(GlobalSettings.getInstance().bingMapsKey);


        // The request must be built after setMapData, because mapInfo and its directionItems are
        // dereferenced without a null check.
        webView.loadUrl(buffer.toString());
    }
}
