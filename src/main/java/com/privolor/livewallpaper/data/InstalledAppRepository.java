/*
 * A single shared list of installed package names, refilled from the PackageManager by
 * fetchInstalledApps. setContext must be called before the first fetch, because the fetch reads
 * the package manager through that context.
 */
package com.privolor.livewallpaper.data;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The names of the packages installed on the device.
 */
public class InstalledAppRepository {

    private static final InstalledAppRepository INSTANCE = new InstalledAppRepository();
    private final List<String> installedApps = new ArrayList<>();
    private Context context;

    public static InstalledAppRepository get() {
        return INSTANCE;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void fetchInstalledApps(String source) {
        // Cleared first so that repeated fetches replace the list instead of adding duplicates.
        installedApps.clear();
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
            installedApps.add(info.packageName);
        }
        // source only labels the log line with the caller's tag.
        Log.d("InstalledAppRepository", source + ": " + installedApps.size() + " installed apps");
    }
}
