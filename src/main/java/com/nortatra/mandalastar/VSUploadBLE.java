package com.nortatra.mandalastar;

import app.akexorcist.bluetoothspp.BluetoothSPP;

/**
 * VSUpload for the V-Shield over BLE: the same program, each element's frequency ("F" with two
 * decimals) written over SysBluetoothLeService to the device saved under "blevioaddr" (WDLinkBLE)
 * and held for its time.
 */
public class VSUploadBLE extends VSUpload {
    @Override
    protected BluetoothSPP newlink() {
        // Reads "blevioaddr"; the vshield name VSUpload passes to autoConnect is ignored here.
        return new WDLinkBLE(this, "blevioaddr");
    }
}
