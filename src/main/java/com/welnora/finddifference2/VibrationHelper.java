/*
 * Vibrates for short, medium or long pulses of 25, 50 or 100 ms, gated by a static on/off flag.
 * loadVibrationSetting reads the flag from GamePrefs, and saveVibrationSetting updates the flag
 * and the stored preference together. Until one of them runs, the flag is false and nothing
 * vibrates.
 */
package com.welnora.finddifference2;

import android.content.Context;
import android.os.Vibrator;
import android.util.Log;

import analytics.Analytics;

public abstract class VibrationHelper {
    private static boolean vibrationEnabled;


    public static void loadVibrationSetting(Context context) {
        vibrationEnabled = GamePrefs.getInstance(context).isVibrationEnabled(context);
    }


    public static void saveVibrationSetting(boolean setEnable, Context context) {
        VibrationHelper.vibrationEnabled = setEnable;
        GamePrefs.getInstance(context).setVibrationEnabled(setEnable, context);
    }


    public static boolean isVibrationEnabled() {
        return vibrationEnabled;
    }


    public static void vibrateShort(Context context) {
        vibrate(context, 25);
    }


    public static void vibrateMedium(Context context) {
        vibrate(context, 50);
    }


    public static void vibrateLong(Context context) {
        vibrate(context, 100);
    }


    private static void vibrate(Context context, int effect) {
        // The vibration is skipped when disabled or without a context, and any exception is logged
        // rather than thrown, so a failed vibration does not interrupt the caller.
        try {
            if (!vibrationEnabled) {
                return;
            }
            if (context == null) {
                return;
            }
            Vibrator vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vib != null) {
                vib.vibrate(effect);
            }
        } catch (Exception e) {
            Analytics.logException(e);
            Log.e("vibrate: ", "could not perform vibration");
        }
    }
}
