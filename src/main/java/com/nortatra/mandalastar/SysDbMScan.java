package com.nortatra.mandalastar;

import android.content.Context;

/**
 * The multi-scanner's tables "list" and "element". They ship in the bundled pattern database,
 * so this is the pattern database's helper (which also creates them) under the name MSScan uses.
 */
public class SysDbMScan extends SysDbHelperLibrary {

    public SysDbMScan(Context context) {
        super(context);
    }
}
