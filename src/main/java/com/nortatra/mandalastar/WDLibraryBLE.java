package com.nortatra.mandalastar;

import app.akexorcist.bluetoothspp.BluetoothSPP;

/**
 * WDLibraryG2 for the BLE wand: the same library screen, its commands carried over
 * SysBluetoothLeService to the wand at "blewandaddr" (WDLinkBLE).
 */
public class WDLibraryBLE extends WDLibraryG2 {
	@Override
	protected BluetoothSPP newlink() {
		// The one-argument constructor reads the wand's address under "blewandaddr".
		return new WDLinkBLE(this);
	}
}
