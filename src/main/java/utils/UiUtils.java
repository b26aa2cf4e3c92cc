/*
 * Small window and text helpers: a package-name suffix, fullscreen and immersive window flags, and
 * rounded dp conversion.
 */
package utils;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class UiUtils {

    /** The last dot-separated part of a package name. */
    public static String getPackageKey(String packageName) {
        // With no dot, lastIndexOf gives -1 and the whole name is returned, while a.b.fire yields
        // fire.
        return packageName.substring(packageName.lastIndexOf('.') + 1);
    }

    public static void enterFullscreen(Window window) {
        // FLAG_LAYOUT_NO_LIMITS lets the window extend beyond the screen decorations.
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    /** Immersive: hides the status and navigation bars. */
    public static void hideSystemUi(Window window) {
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    public static int dpToPx(Context context, int dp) {
        // Rounds to the nearest pixel, so 3dp at density 1.5 gives 4.5, which rounds to 5.
        return Math.round(DisplayUtils.dpToPx(context, dp));
    }
}
