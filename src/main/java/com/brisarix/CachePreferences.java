/*
 * Derives cache switches from the external storage state: the cache counts as enabled even on
 * read-only media, while downloading and availability need writable mounted storage.
 */
package com.brisarix;

import android.os.Environment;

public final class CachePreferences {

    public static boolean isCacheEnabled() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public static boolean isAutoDownloadEnabled() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isCacheAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
