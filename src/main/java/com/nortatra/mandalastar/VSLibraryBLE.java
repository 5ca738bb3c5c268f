package com.nortatra.mandalastar;

import app.akexorcist.bluetoothspp.BluetoothSPP;

/**
 * VSLibrary for the V-Shield over BLE: the same screen, a tap's frequency ("F" with two decimals)
 * written over SysBluetoothLeService to the device saved under "blevioaddr" (WDLinkBLE).
 */
public class VSLibraryBLE extends VSLibrary {
    @Override
    protected BluetoothSPP newlink() {
        // The address is read from "blevioaddr", not from the wand's "blewandaddr".
        return new WDLinkBLE(this, "blevioaddr");
    }
}
