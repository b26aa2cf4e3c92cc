/*
 * An immutable effect entry whose icon and resource URLs are built by appending its relative paths
 * to the server URL, which is read from AppPreferences on every call.
 */
package com.privolor.livewallpaper.data;

import android.content.Context;

import prefs.AppPreferences;

/**
 * One effect of the effects server. Its icon and resource paths are relative to the server.
 */
public class VfxServerEffect {

    private final String title;
    private final String icon;
    private final String res;
    private final boolean locked;

    public VfxServerEffect(String title, String icon, String res, boolean locked) {
        this.title = title;
        this.icon = icon;
        this.res = res;
        this.locked = locked;
    }

    /** The entry that stands for no effect. */
    public static VfxServerEffect NONE() {
        // Returns a new instance on each call, and isNone recognizes it by title alone, so any
        // server entry titled "none" counts as well.
        return new VfxServerEffect("none", "", "", false);
    }

    public String getTitle() {
        return title;
    }

    public boolean isNone() {
        return "none".equals(title);
    }

    public boolean isLocked() {
        return locked;
    }

    public String getVfxIconUrl(Context context) {
        // Plain concatenation, so the server URL must end in "/", and an empty icon yields the
        // server URL itself.
        return AppPreferences.getVfxServerUrl(context) + icon;
    }

    public String getVfxResUrl(Context context) {
        return AppPreferences.getVfxServerUrl(context) + res;
    }
}
