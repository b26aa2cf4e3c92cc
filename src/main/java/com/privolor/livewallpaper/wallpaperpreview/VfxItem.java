/*
 * A mutable cell model that the adapter reads when binding, and callers set its flags and URL
 * directly.
 */
package com.privolor.livewallpaper.wallpaperpreview;

import com.privolor.livewallpaper.data.VfxServerEffect;

/**
 * One cell of an effects grid.
 */
public class VfxItem {
    public boolean selected;
    public boolean locked;
    public String iconUrl;
    public boolean isNone;
    public VfxServerEffect effect;
}
