/*
 * A contract for a renderer that the preview can embed: it exposes its Fragment, a stream of
 * touches, and two loaders that swap the background and touch particle configs.
 */
package com.privolor.livewallpaper.wallpaperpreview;

import android.view.MotionEvent;

import androidx.fragment.app.Fragment;

import io.reactivex.Observable;

import vfxconfig.ParticleConfig;

/**
 * A renderer that the preview nests as a child fragment.
 */
public interface NestableLibgdxPreview {

    /** Touches on the renderer's canvas. */
    Observable<MotionEvent> getTouchEventStream();

    Fragment fragment();

    void loadBackgroundParticles(ParticleConfig config);

    void loadTouchParticle(ParticleConfig config);
}
