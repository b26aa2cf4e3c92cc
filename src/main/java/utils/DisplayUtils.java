/*
 * Converts dp to pixels by multiplying by the display density without rounding, so 8dp at density
 * 2.75 gives 22.0.
 */
package utils;

import android.content.Context;
import android.util.DisplayMetrics;

public class DisplayUtils {

    public static float dpToPx(Context context, float dp) {
        return dp * getDisplayMetrics(context).density;
    }

    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }
}
