package com.nortatra.mandalastar;

/**
 * WDLibraryG2 for the older wand on the same classic serial link: it has no slots, so the
 * upload item is left out of the pattern menu.
 */
public class WDLibraryG1 extends WDLibraryG2 {
	@Override
	protected boolean hasslots() {
		// false drops the upload item; the link and everything else stay as in WDLibraryG2.
		return false;
	}
}
