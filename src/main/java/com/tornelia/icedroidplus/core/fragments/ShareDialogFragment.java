/*
 * Shows HTML content from the "content" argument, rendered, and on send hands it to an app the
 * guest picks through the system chooser. The intent carries the rendered text as plain text and
 * the raw HTML as HTML text, with a subject from the descriptions. The dialog closes right after
 * the chooser starts.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.global.utility.IceHtmlRenderer;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

/**
 * Shows the HTML of the argument content (a route) and hands it to an app the guest picks (e-mail, messages).
 */
public class ShareDialogFragment extends BaseIceDialogFragment {
    private String content;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Missing arguments or a missing key give "", so rendering never sees null.
        content = getArguments() == null ? "" : getArguments().getString("content", "");
        return super.onCreateView(inflater, R.layout.share_dialog_layout);
    }

    @Override
    protected void loadFragment() {
        view.findViewById(R.id.share_header).setBackground(mTheme.colorHeaderBgGradient(context));
        ((TextView) view.findViewById(R.id.share_content)).setText(IceHtmlRenderer.fromHtml(content));
        ImageButton close = view.findViewById(R.id.share_close);
        close.setImageDrawable(mTheme.closePressedSelector(context));
        close.setOnClickListener(v -> dismiss());
        view.findViewById(R.id.share_send).setOnClickListener(v -> {
            String subject = IceDescriptions.get("directions", "shareSubject");
            Intent send = new Intent(Intent.ACTION_SEND);
            // Declared as text/html so the chooser offers apps that accept HTML.
            send.setType("text/html");
            send.putExtra(Intent.EXTRA_SUBJECT, subject);
            // Apps that read only plain text get the rendered form; those that read
            // EXTRA_HTML_TEXT get the raw markup.
            send.putExtra(Intent.EXTRA_TEXT, IceHtmlRenderer.fromHtml(content));
            send.putExtra(Intent.EXTRA_HTML_TEXT, content);
            // The subject is used twice: as the e-mail subject and as the chooser title.
            startActivity(Intent.createChooser(send, subject));
            // Dismissed at once; the chosen app runs on its own.
            dismiss();
        });
    }

    @Override
    protected void setIceDescriptions() {
        ((TextView) view.findViewById(R.id.share_title)).setText(IceDescriptions.get("directions", "shareTitle"));
        ((TextView) view.findViewById(R.id.share_send)).setText(IceDescriptions.get("directions", "shareLabel"));
    }
}
