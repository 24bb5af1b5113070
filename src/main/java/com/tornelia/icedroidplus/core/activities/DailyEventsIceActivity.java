/*
 * Shows a header with a title and a close button over a DailyEventsFragment. The fragment gets the
 * launching intent's extras, so the caller passes the title and card image in a single intent.
 */
package com.tornelia.icedroidplus.core.activities;

import android.os.Bundle;
import android.widget.ImageButton;

import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.fragments.DailyEventsFragment;

/**
 * The phone's daily-events screen: the "title" extra over a DailyEventsFragment (with the "cardImage" extra).
 */
public class DailyEventsIceActivity extends BaseIceActivity {

    private TextViewPlus title;
    private ImageButton close;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.daily_events_activity_layout);
        // On recreation the fragment manager restores the earlier fragment with its state, and
        // replacing it here would swap it for a fresh one.
        if (savedInstanceState == null) {
            DailyEventsFragment fragment = new DailyEventsFragment();
            // All of the intent's extras are forwarded, so the fragment sees "cardImage" and any
            // other extra the caller set.
            fragment.setArguments(getIntent().getExtras());
            getFragmentManager().beginTransaction().replace(R.id.dailyeventsactivity_fragment, fragment).commit();
        }
    }

    @Override
    protected void getViews() {
        findViewById(R.id.dailyeventsactivity_header).setBackground(mTheme.colorHeaderBgGradient(context));
        title = findViewById(R.id.dailyeventsactivity_title);
        close = findViewById(R.id.dailyeventsactivity_close);
        close.setImageDrawable(mTheme.closePressedSelector(context));
    }

    @Override
    protected void setIceDescriptions() {
        // The title comes straight from the intent, so the caller supplies it already localised.
        title.setText(getIntent().getStringExtra("title"));
    }

    @Override
    protected void setListeners() {
        close.setOnClickListener(v -> finish());
    }
}
