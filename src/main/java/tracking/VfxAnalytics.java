/*
 * Logs named preview events at info level under one tag, one method per event, each with its
 * fields in key=value form. The constructor's context is accepted but not kept.
 */
package tracking;

import android.content.Context;
import android.util.Log;

/**
 * The preview's analytics events. No analytics service is here, so each event goes to the log.
 */
public class VfxAnalytics {

    private static final String TAG = "VfxAnalytics";

    public VfxAnalytics(Context context) {
    }

    public void logPreviewOpened(String packageKey) {
        Log.i(TAG, "preview_opened key=" + packageKey);
    }

    public void logVfxLockedClicked(String title) {
        Log.i(TAG, "vfx_locked_clicked title=" + title);
    }

    public void logVfxUnlocked(String title) {
        Log.i(TAG, "vfx_unlocked title=" + title);
    }

    /**
     * Both effect titles go on one line, so a single entry records the applied pair.
     */
    public void logVfxApplied(String overlay, String touch) {
        Log.i(TAG, "vfx_applied overlay=" + overlay + " touch=" + touch);
    }
}
