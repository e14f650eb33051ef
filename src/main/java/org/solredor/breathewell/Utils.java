/*
 * Static helpers for the breathing session: a millisecond clock for phase timing, and a single
 * call that fills in the watch settings' defaults.
 */
package org.solredor.breathewell;

import android.content.Context;
import android.os.SystemClock;
import android.support.v7.preference.PreferenceManager;

public class Utils {

    /**
     * The phase timer's clock in ms. uptimeMillis is the clock Handler.postDelayed runs on, so
     * the 20 ms ticks and the phase lengths measured with it agree.
     */
    public static long getTimeNow() {
        // This clock does not advance during deep sleep, so sleep time never counts toward a
        // phase.
        return SystemClock.uptimeMillis();
    }

    /**
     * Writes the watch settings' default values (cycles, holds, sound, music, voice) into the
     * default preferences where nothing is stored yet, so the breathing session reads the same
     * settings the settings screen shows. Runs only the first time.
     */
    public static void importCycleSettings(Context context) {
        PreferenceManager.setDefaultValues(context, R.xml.settings, false);
    }
}
