package com.nortatra.mandalastar;

import app.akexorcist.bluetoothspp.BluetoothSPP;

/**
 * WDPlayG2 for the BLE wand: the same player, its commands carried over SysBluetoothLeService to
 * the wand at "blewandaddr" (WDLinkBLE).
 */
public class WDPlayBLE extends WDPlayG2 {
    @Override
    protected BluetoothSPP newlink() {
        // The player's link is built here, so every command goes over the BLE service rather than
        // classic serial.
        return new WDLinkBLE(this);
    }
}
