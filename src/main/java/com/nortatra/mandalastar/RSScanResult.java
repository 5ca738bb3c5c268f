package com.nortatra.mandalastar;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * The result of an RS scan (RSScanBLE, RSScanDemo): the mScan result screen with the Resonator
 * heading. Its elements are library patterns, named as the mScan elements are; no RS screen keeps
 * or plays a result, so there is no save.
 */
public class RSScanResult extends MSScanResult {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView heading = findViewById(R.id.heading);
        heading.setText(getResources().getString(R.string.app_resonator));
        findViewById(R.id.imageButton2).setVisibility(View.GONE);
    }
}
