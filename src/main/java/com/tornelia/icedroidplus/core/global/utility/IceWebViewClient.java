/*
 * Relays three WebView page events to optional listeners, one per event; an unset or null listener
 * just skips that event. Page start and finish run the base WebViewClient behaviour first and then
 * notify, so the listener sees the URL as the load begins.
 */
package com.tornelia.icedroidplus.core.global.utility;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A WebViewClient that tells its listeners when a page starts loading (with its URL), when it has finished, and
 * when its certificate was refused (the load is cancelled first).
 */
public class IceWebViewClient extends WebViewClient {

    public interface OnUrlChangedListener {
        void onUrlChanged(String url);
    }

    public interface OnUrlCompletedListener {
        void onUrlCompleted();
    }

    public interface OnReceivedSslErrorListener {
        void onReceivedSslError();
    }

    /**
     * Any listener may be replaced or cleared by its setter at any time; the last one set is the
     * one called.
     */
    private OnUrlChangedListener onUrlChangedListener;
    private OnUrlCompletedListener onUrlCompletedListener;
    private OnReceivedSslErrorListener onReceivedSslErrorListener;

    public void setOnUrlChangedListener(OnUrlChangedListener listener) {
        this.onUrlChangedListener = listener;
    }

    public void setOnUrlCompletedListener(OnUrlCompletedListener listener) {
        this.onUrlCompletedListener = listener;
    }

    public void setOnReceivedSslErrorListener(OnReceivedSslErrorListener listener) {
        this.onReceivedSslErrorListener = listener;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        if (onUrlChangedListener != null) {
            onUrlChangedListener.onUrlChanged(url);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (onUrlCompletedListener != null) {
            onUrlCompletedListener.onUrlCompleted();
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Cancelling comes before the listener runs, so the listener sees a load that was already
        // refused.
        handler.cancel();
        if (onReceivedSslErrorListener != null) {
            onReceivedSslErrorListener.onReceivedSslError();
        }
    }
}
