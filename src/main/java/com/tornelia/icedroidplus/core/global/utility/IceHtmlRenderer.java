package com.tornelia.icedroidplus.core.global.utility;

import android.text.Html;
import android.text.Spanned;

/**
 * Turns HTML text from the services into styled text.
 */
public final class IceHtmlRenderer {
    private IceHtmlRenderer() {
    }

    public static Spanned fromHtml(String html) {
        // null is rendered as empty text instead of failing.
        return Html.fromHtml(html == null ? "" : html, Html.FROM_HTML_MODE_LEGACY);
    }
}
