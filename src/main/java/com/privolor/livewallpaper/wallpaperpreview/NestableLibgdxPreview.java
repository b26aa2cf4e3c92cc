package com.privolor.livewallpaper.wallpaperpreview;

import androidx.fragment.app.Fragment;

import io.reactivex.Observable;

import vfxconfig.ParticleConfig;

/**
 * A renderer that the preview nests as a child fragment.
 */
public interface NestableLibgdxPreview {

    /** Touches on the renderer's canvas, as MotionEvent. */
    Observable getTouchEventStream();

    Fragment fragment();

    void loadBackgroundParticles(ParticleConfig config);

    void loadTouchParticle(ParticleConfig config);
}
