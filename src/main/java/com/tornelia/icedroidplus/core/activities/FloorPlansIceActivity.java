/*
 * Shows floor plans in a screen with a themed header, a close button that finishes the activity,
 * and a title. It hosts a FloorPlansFragment in the layout's fragment container. getViews wires
 * the views and attaches the fragment; setIceDescriptions fills the title, so title must already
 * be assigned.
 */
package com.tornelia.icedroidplus.core.activities;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.widget.ImageButton;

import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.fragments.FloorPlansFragment;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

public class FloorPlansIceActivity extends BaseIceActivity {

    public static final String TAG = FloorPlansIceActivity.class.getSimpleName();

    private TextViewPlus title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.floor_plans_activity_layout);
    }

    protected void getViews() {
        // mTheme and context are inherited, so the header gradient and close-button selector
        // follow the current property theme.
        findViewById(R.id.floorplansactivity_header).setBackground(mTheme.colorHeaderBgGradient(context));
        ImageButton close = (ImageButton) findViewById(R.id.floorplansactivity_close);
        close.setImageDrawable(mTheme.closePressedSelector(context));
        close.setOnClickListener((view) -> finish());

        title = (TextViewPlus) findViewById(R.id.floorplansactivity_title);

        // replace rather than add, so a second call swaps the fragment instead of stacking another
        // one.
        FloorPlansFragment fragment = new FloorPlansFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.floorplansactivity_fragment, fragment);
        transaction.commit();
    }

    protected void setIceDescriptions() {
        title.setText(IceDescriptions.get("dailyevents", "floorPlansLabel"));
    }

    /**
     * Left empty: the only listener, on the close button, is set in getViews.
     */
    protected void setListeners() {

    }
}
