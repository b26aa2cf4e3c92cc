/*
 * Sets the display-cutout layout mode on the given window params, changing them in place.
 */
package compat;

import android.view.WindowManager;

public class CutoutModeHelper {

    /** Sets how the window lays out around a display cutout (API 28 and later). */
    public static void setCutoutMode(WindowManager.LayoutParams params, int mode) {
        params.layoutInDisplayCutoutMode = mode;
    }
}
