/*
 * Plays the video at the "url" argument in a dialog stretched over the whole screen. Playback
 * starts once the video is prepared and pauses when the fragment pauses; the close button
 * dismisses.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.VideoView;

import com.tornelia.icedroidplus.core.R;

/**
 * Plays the video at the "url" argument full screen, with the player's controls and a close button.
 */
public class VideoDialogFragment extends BaseIceDialogFragment {

    private VideoView video;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, R.layout.video_dialog_fragment_layout);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog's window is sized here, after super.onStart, to fill the screen both ways.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    protected void loadFragment() {
        ImageButton close = view.findViewById(R.id.video_close);
        close.setImageDrawable(mTheme.closePressedSelector(context));
        close.setOnClickListener(v -> dismiss());
        video = view.findViewById(R.id.video_view);
        video.setMediaController(new MediaController(context));
        // Registered before setVideoURI, which starts preparing the video, so start is called as
        // soon as it is ready.
        video.setOnPreparedListener(player -> video.start());
        video.setVideoURI(Uri.parse(getArguments().getString("url")));
    }

    @Override
    protected void setIceDescriptions() {
    }

    @Override
    public void onPause() {
        super.onPause();
        video.pause();
    }
}
