package com.nortatra.mandalastar;

/**
 * Sends a report of PSI presets by e-mail: the same report screen as MSEmailReport, which also
 * reads PSIPreset's extras ("presetid" for one preset, "selectedPreIdKey" for several).
 */
public class PSIEmailReport extends MSEmailReport {
}
