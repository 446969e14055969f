/*
 * Records screen size in pixels and dots per inch for an activity, choosing the source by a debug
 * flag and the platform level. With the alternate flag set on API 30 or later, it uses the current
 * window bounds. Otherwise it uses the display's full real size, and realHeight and realWidth come
 * from the display metrics instead.
 */
package app.ui;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.view.WindowMetrics;

import androidx.appcompat.app.AppCompatActivity;

public class ScreenMetrics {
    public int height;
    public int width;

    public int realHeight;
    public int realWidth;

    public float xDpi;
    public float yDpi;

    public ScreenMetrics(AppCompatActivity activity) {
        DisplayMetrics displayMetrics;

        // Both size pairs come from the window bounds here, so height equals realHeight and width
        // equals realWidth.
        if (DebugMenu.altScreen && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics windowMetrics = activity.getWindowManager().getCurrentWindowMetrics();
            height = windowMetrics.getBounds().height();
            width = windowMetrics.getBounds().width();

            displayMetrics = new DisplayMetrics();
            activity.getDisplay().getRealMetrics(displayMetrics);
            xDpi = displayMetrics.xdpi;
            yDpi = displayMetrics.ydpi;

            realHeight = windowMetrics.getBounds().height();
            realWidth = windowMetrics.getBounds().width();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                displayMetrics = new DisplayMetrics();
                // These real metrics feed the dpi values and realHeight and realWidth below.
                activity.getDisplay().getRealMetrics(displayMetrics);

                Display display = activity.getDisplay();
                if (display != null) {
                    Point point = new Point();
                    display.getRealSize(point);
                    height = point.y;
                    width = point.x;
                } else {
                    // When no display is available, the size comes from the metrics already filled
                    // above.
                    height = displayMetrics.heightPixels;
                    width = displayMetrics.widthPixels;
                }
            } else {
                displayMetrics = new DisplayMetrics();
                // getMetrics can leave out system decorations, while getRealSize below gives the
                // full display, so on older levels height and width can exceed realHeight and
                // realWidth.
                activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

                Display display = ((WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                if (display != null) {
                    Point point = new Point();
                    display.getRealSize(point);
                    height = point.y;
                    width = point.x;
                } else {
                    height = displayMetrics.heightPixels;
                    width = displayMetrics.widthPixels;
                }
            }

            xDpi = displayMetrics.xdpi;
            yDpi = displayMetrics.ydpi;

            realHeight = displayMetrics.heightPixels;
            realWidth = displayMetrics.widthPixels;
        }
    }
}
