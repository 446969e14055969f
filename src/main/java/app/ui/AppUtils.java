/*
 * Stateless static helpers that the screens share; nothing is kept between calls, so each works
 * with whatever Context or Activity is passed in. The toast helpers differ only in where the text
 * comes from and how long it shows. The others convert units, text, coordinates and bitmaps, or
 * read the state of the active network.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.Toast;

import java.text.DateFormatSymbols;
import java.util.Locale;

/**
 * Small helpers shared by the screens: toasts, sizes, text and time.
 */
public final class AppUtils {

    public enum NetworkType {Offline, Wifi, CellularData, Other}

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showToastResource(Context context, int textRes) {
        Toast.makeText(context, textRes, Toast.LENGTH_SHORT).show();
    }

    public static void showToastWithDuration(Context context, String text, int duration) {
        Toast.makeText(context, text, duration).show();
    }

    public static void showToastResourceWithDuration(Context context, int textRes, int duration) {
        Toast.makeText(context, textRes, duration).show();
    }

    /**
     * Replaces the toast the caller still shows, if any, with one holding the text.
     */
    public static void showCustomToast(Activity activity, Toast shown, String text) {
        // Cancelling the caller's toast lets the new one appear at once instead of waiting behind
        // it.
        if (shown != null) {
            shown.cancel();
        }
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }

    public static boolean isValidEmail(String email) {
        // Null or empty text fails before the pattern is tried.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isNotEmpty(String text) {
        return !TextUtils.isEmpty(text);
    }

    /**
     * "mm:ss", e.g. 83 gives "01:23".
     */
    public static String formatDuration(int seconds) {
        // Integer division gives whole minutes and minutes are not capped, so 3725 gives "62:05".
        // Locale.US keeps the digits ASCII.
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    public static int dpToPx(Context context, int dp) {
        // Rounds to the nearest pixel: with density 2.75, 10 dp is 27.5, which gives 28.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The name of a month counted from 1.
     */
    public static String getMonthName(int month) {
        // DateFormatSymbols uses the default locale, so the name is localized. Month 1 is index 0,
        // and 0 or below throws.
        return new DateFormatSymbols().getMonths()[month - 1];
    }

    /**
     * Wall-clock time in milliseconds, the clock the stored life timestamps use.
     */
    public static long getTrueTime() {
        return System.currentTimeMillis();
    }

    /**
     * Whether a point in screen coordinates lies inside the view's bounds on screen.
     */
    public static boolean isPointInView(View view, float screenX, float screenY) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // The left and top edges count as inside and the right and bottom edges do not. A view 100
        // wide at x 40 covers 40 up to, but not including, 140.
        return screenX >= location[0] && screenX < location[0] + view.getWidth()
                && screenY >= location[1] && screenY < location[1] + view.getHeight();
    }

    public static float lerp(float from, float to, float fraction) {
        // A fraction of 0 gives from and 1 gives to; 0.25 between 10 and 20 gives 12.5. Values
        // outside 0 to 1 extrapolate.
        return from + (to - from) * fraction;
    }

    public static Bitmap makeMutable(Bitmap bitmap) {
        // Returns a new ARGB_8888 copy that can be drawn on; the bitmap passed in is not changed.
        return bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }

    public static NetworkType getNetworkType(Activity activity) {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network, or one that is not yet connected, counts as offline.
        if (info == null || !info.isConnected()) {
            return NetworkType.Offline;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return NetworkType.Wifi;
        }
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            return NetworkType.CellularData;
        }
        // Any other connected transport type.
        return NetworkType.Other;
    }
}
