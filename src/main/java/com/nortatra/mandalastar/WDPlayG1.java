package com.nortatra.mandalastar;

import android.os.Bundle;
import android.view.View;

/**
 * WDPlayG2 for the older wand on the same classic serial link: it has no slots, so the slot
 * upload that WDPlayG2 shows for the G2 wand stays hidden.
 */
public class WDPlayG1 extends WDPlayG2 {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hidden only after super.onCreate has set up the layout; before it this lookup would find
        // no uploadlay view.
        findViewById(R.id.uploadlay).setVisibility(View.GONE);
    }
}
