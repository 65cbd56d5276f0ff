/*
 * Immutable holder for four metadata strings. The retriever constructor extracts the title,
 * artist, album and year keys, each null when the file lacks it. empty() returns one shared
 * all-null instance, used when the metadata cannot be read.
 */
package com.brisarix;

import android.media.MediaMetadataRetriever;

/**
 * Title, artist, album and year of a track, as read from its file; each may be null.
 */
public final class TrackInfo {
    private static final TrackInfo EMPTY = new TrackInfo(null, null, null, null);

    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    private TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * The retriever must already have a data source; this constructor does not release it.
     */
    TrackInfo(MediaMetadataRetriever retriever) {
        this(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    public static TrackInfo empty() {
        return EMPTY;
    }
}
