/*
 * Holds the listener type that AudioCacheMap calls when an entry's state changes.
 */
package com.brisarix;

public interface CacheDialog {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
