/*
 * Hosts WallpaperPreviewFragment in the content area and passes it the package name from the
 * intent, or an empty string when the extra is missing or empty.
 */
package com.privolor.livewallpaper.wallpaperpreview;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

/**
 * The app's start: shows the preview of the wallpaper package named by the intent extra
 * "arg_wallpaper_packagename".
 */
public class WallpaperPreviewActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs only on a fresh start, because after recreation the fragment manager restores the
        // existing fragment, and adding again would stack a second one.
        if (savedInstanceState == null) {
            String packageName = getIntent().getStringExtra("arg_wallpaper_packagename");
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, WallpaperPreviewFragment.newInstance(
                            TextUtils.isEmpty(packageName) ? "" : packageName))
                    .commit();
        }
    }
}
