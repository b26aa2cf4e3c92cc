/*
 * Static accessors over the private app_prefs SharedPreferences file: a flag for whether the swipe
 * hint was shown, and the effects server URL, which defaults to a string resource.
 */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;

import fire.wallpaper.live.keyboard.fire.lion.R;

/**
 * The app's settings.
 */
public class AppPreferences {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
    }

    public static boolean isSwipeHintShown(Context context) {
        return prefs(context).getBoolean("swipe_hint_shown", false);
    }

    public static void setSwipeHintShown(Context context, boolean shown) {
        // apply updates the in-memory value at once and writes to disk asynchronously, so the call
        // does not block.
        prefs(context).edit().putBoolean("swipe_hint_shown", shown).apply();
    }

    /** The effects server, ending in "/": this setting, else the vfx_server_url string. */
    public static String getVfxServerUrl(Context context) {
        return prefs(context).getString("vfx_server_url", context.getString(R.string.vfx_server_url));
    }
}
