/*
 * Returns true only when Build.MANUFACTURER equals "meizu" ignoring case; any other maker gives
 * false.
 */
package com.dratara.app.xgapp.control.permission.rom;

import android.os.Build;

/**
 * Tells which vendor ROM the device runs, for ROMs whose overlay permission needs its own screen.
 */
public class RomTypeDetector {

    public static boolean isMeizuRom() {
        return "meizu".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
