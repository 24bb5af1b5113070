/*
 * Shows a web page inside the app, with a close button, an optional address field and a print
 * button. The "url" extra is loaded once the base class has bound the views, and each finished
 * page writes its address back into the field. A typed address is loaded when the keyboard's Go
 * action is pressed. Print takes a snapshot of the page as currently rendered. Back first walks
 * the page history and leaves the screen only when there is none.
 */
package com.tornelia.icedroidplus.core.activities;

import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.tornelia.android.widget.ButtonPlus;
import com.tornelia.android.widget.EditTextPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.fragments.PrintDialogFragment;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

/**
 * The in-app browser: shows the page at the "url" extra; with "showAddressBar" the guest can also type an address.
 * Print sends the page as shown to a printer nearby (PrintDialogFragment).
 */
public class BrowserIceActivity extends BaseIceActivity {

    public static final String TAG = "BrowserIceActivity";

    private WebView webView;
    private EditTextPlus address;
    private ImageButton close;
    private ButtonPlus print;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base onCreate runs getViews, setIceDescriptions and setListeners before returning,
        // so webView is bound by the time loadUrl runs on the next line.
        super.onCreate(savedInstanceState, R.layout.browser_activity_layout);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    protected void getViews() {
        findViewById(R.id.browser_header).setBackground(mTheme.colorHeaderBgGradient(context));
        close = findViewById(R.id.browser_close);
        close.setImageDrawable(mTheme.closePressedSelector(context));
        print = findViewById(R.id.browser_print);
        print.setBackground(mTheme.rectRoundCornerActiveColor(context));
        address = findViewById(R.id.browser_address);
        // INVISIBLE rather than GONE keeps the field's space in the header, so the header lays out
        // the same with or without the address bar.
        address.setVisibility(getIntent().getBooleanExtra("showAddressBar", false) ? View.VISIBLE : View.INVISIBLE);
        webView = findViewById(R.id.browser_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                address.setText(url);
            }
        });
    }

    @Override
    protected void setIceDescriptions() {
        address.setHint(IceDescriptions.get("browser", "addressHint"));
        print.setText(IceDescriptions.get("printer", "printerOnPrintButtonLabel"));
    }

    @Override
    protected void setListeners() {
        close.setOnClickListener(v -> finish());
        // capturePicture takes the page as it is drawn at the moment of the tap, so later
        // navigation does not change what gets printed.
        print.setOnClickListener(v -> new PrintDialogFragment(webView.capturePicture()).show(getFragmentManager(), PrintDialogFragment.TAG));
        address.setOnEditorActionListener((v, actionId, event) -> {
            // Returning false for other actions leaves them to the default editor handling.
            if (actionId != EditorInfo.IME_ACTION_GO) {
                return false;
            }
            String url = address.getText().toString().trim();
            webView.loadUrl(url.contains("://") ? url : "http://" + url);
            return true;
        });
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
