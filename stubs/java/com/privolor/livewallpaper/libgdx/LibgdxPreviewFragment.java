/*
 * Stand-in for the libgdx renderer, which is not rebuilt here. Its plain view shows the particle
 * names it was last given for overlay and touch, and hands its touches to the touch stream.
 */
package com.privolor.livewallpaper.libgdx;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.privolor.livewallpaper.wallpaperpreview.NestableLibgdxPreview;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import vfxconfig.ParticleConfig;

public class LibgdxPreviewFragment extends Fragment implements NestableLibgdxPreview {

    private final PublishSubject<MotionEvent> touchEvents = PublishSubject.create();
    private String overlayParticle = "";
    private String touchParticle = "";
    private TextView canvas;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        canvas = new TextView(inflater.getContext());
        canvas.setBackgroundColor(Color.parseColor("#101828"));
        canvas.setTextColor(Color.WHITE);
        canvas.setGravity(Gravity.CENTER);
        canvas.setOnTouchListener((v, event) -> {
            touchEvents.onNext(MotionEvent.obtain(event));
            return true;
        });
        showParticles();
        return canvas;
    }

    @Override
    public Observable<MotionEvent> getTouchEventStream() {
        return touchEvents;
    }

    @Override
    public Fragment fragment() {
        return this;
    }

    @Override
    public void loadBackgroundParticles(ParticleConfig config) {
        overlayParticle = config.particleName;
        showParticles();
    }

    @Override
    public void loadTouchParticle(ParticleConfig config) {
        touchParticle = config.particleName;
        showParticles();
    }

    private void showParticles() {
        if (canvas != null) {
            canvas.setText("overlay: " + overlayParticle + "\ntouch: " + touchParticle);
        }
    }
}
