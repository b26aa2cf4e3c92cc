/*
 * A ViewModel that fetches config.json from the effects server on the first getVfxConfig call,
 * using a plain background thread. It parses the response into a VfxServerConfig and posts the
 * result, or null on failure, to a LiveData that every later call returns unchanged.
 */
package com.privolor.livewallpaper.wallpaperpreview;

import android.app.Application;
import android.util.Log;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.privolor.livewallpaper.data.VfxServerConfig;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import prefs.AppPreferences;

/**
 * Loads the effects config from the effects server once, in the background. Its LiveData holds
 * the parsed config, or null when the server can't be read.
 */
public class VfxConfigViewModel extends AndroidViewModel {

    private MutableLiveData<VfxServerConfig> vfxConfig;

    public VfxConfigViewModel(Application application) {
        super(application);
    }

    public LiveData<VfxServerConfig> getVfxConfig() {
        // Created lazily, so the network read starts only on first request. It is never retried,
        // so a failure stays null for the ViewModel's life.
        if (vfxConfig == null) {
            vfxConfig = new MutableLiveData<>();
            String url = AppPreferences.getVfxServerUrl(getApplication()) + "config.json";
            // postValue is used because the value is set from the background thread, not the main
            // thread.
            new Thread(() -> vfxConfig.postValue(load(url)), "vfx-config").start();
        }
        return vfxConfig;
    }

    private static VfxServerConfig load(String url) {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Gathers the whole body before decoding it as UTF-8, since a multi-byte character
            // could be split across buffer reads.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new VfxServerConfig(out.toString("UTF-8"));
        } catch (Exception e) {
            Log.e("VfxConfigViewModel", "load " + url, e);
            return null;
        }
    }
}
