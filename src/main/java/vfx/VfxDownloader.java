/*
 * Downloads an effect's zip from a URL into the cache, unzips it into a sibling .part folder, and
 * then replaces the final folder with it, so the final folder never holds a half-unpacked effect.
 * Progress, the final done or error state, and completion all travel through one Observable, with
 * the work done on the io scheduler and delivery on the main thread. isDownloaded is the matching
 * check that the final folder exists and is not empty.
 */
package vfx;

import android.content.Context;
import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads an effect's zip and unpacks it into vfx/folder/title under the app's files.
 */
public class VfxDownloader {

    /**
     * Progress states while the zip downloads, then a done state once it is unpacked. A failure
     * is an error state. Works off the main thread and delivers on it.
     */
    public static Observable<VfxDownloadState> download(
            Context context, String title, String folder, String url) {
        File target = new File(context.getFilesDir(), "vfx" + File.separator + folder + File.separator + title);
        // Nothing runs until subscription, and every subscription downloads again.
        return Observable.<VfxDownloadState>create(emitter -> {
            // One cache file per folder and title, which the finally block deletes whatever the
            // outcome.
            File zip = new File(context.getCacheDir(), folder + "-" + title + ".zip");
            File unpacked = new File(target.getPath() + ".part");
            try {
                fetch(url, zip, emitter);
                // Removes leftovers of an earlier failed or interrupted unpack before unzipping.
                deleteTree(unpacked);
                unzip(zip, unpacked);
                // The old folder is removed first because renameTo does not replace a non-empty
                // directory.
                deleteTree(target);
                if (!unpacked.renameTo(target)) {
                    throw new IOException("cannot move " + unpacked + " to " + target);
                }
                emitter.onNext(new VfxDownloadState(100, true, true));
            } catch (IOException e) {
                Log.e("VfxDownloader", "download " + url, e);
                deleteTree(unpacked);
                emitter.onNext(new VfxDownloadState(0, false, true));
            } finally {
                zip.delete();
            }
            emitter.onComplete();
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /** True when the path under the app's files is a folder holding something. */
    public static boolean isDownloaded(Context context, String path) {
        String[] files = new File(context.getFilesDir(), path).list();
        // list returns null when the path is missing or is not a folder, so both cases read as not
        // downloaded.
        return files != null && files.length > 0;
    }

    private static void fetch(String url, File zip, ObservableEmitter<VfxDownloadState> emitter)
            throws IOException {
        URLConnection connection = new URL(url).openConnection();
        // This is -1 when the server sends no length, and progress then stays 0 until the done
        // state.
        long length = connection.getContentLengthLong();
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(zip)) {
            byte[] buffer = new byte[8192];
            long read = 0;
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                read += n;
                // Emits one state per buffer read, so 4096 of 16384 bytes gives 4096 * 100 / 16384
                // = 25.
                emitter.onNext(new VfxDownloadState(
                        length > 0 ? (int) (read * 100 / length) : 0, false, false));
            }
        }
    }

    private static void unzip(File zip, File dir) throws IOException {
        int count = 0;
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            // count includes folder entries, and a body that yields none is rejected below.
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; count++) {
                File file = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Parent folders are made here for entries that come before, or without, a folder
                // entry of their own.
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
            }
        }
        // A body that is not a zip gives no entries from ZipInputStream instead of an exception,
        // so this check turns it into an error state.
        if (count == 0) {
            throw new IOException("not a zip, or an empty one: " + zip);
        }
    }

    private static void deleteTree(File file) {
        // listFiles is null for a plain file or a missing path, which ends the recursion, and
        // delete then removes the file itself. Results are ignored, so a missing path is fine.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
