package com.nortatra.mandalastar;

import android.os.Bundle;
import android.view.View;

/**
 * Plays the presets checked in P11PresetSelect one after another, as P9Playmode plays one: their
 * presetpat rows joined in the order the presets were checked. It writes nothing, so there is no
 * time button; back returns to P11, which stays below with its checks.
 */
public class P12PlaymodeALL extends P9Playmode {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs after super.onCreate, which sets the layout holding the button.
        findViewById(R.id.imageButton6).setVisibility(View.GONE);
    }

    @Override
    protected void goback() {
        finish();
    }

    /**
     * "presetid" holds the checked pre_id strings here.
     */
    @Override
    protected void readpreset() {
        prenames.setText(getResources().getString(R.string.preset));
        // The extra must be a String[]. An ArrayList under this key reads as null here.
        String[] presetid = getIntent().getStringArrayExtra("presetid");
        for (String id : presetid) {
            // readsteps appends, so array order is play order.
            readsteps(id);
        }
    }
}
