/*
 * Binds a Playlist to RecyclerView rows by reading the Playlist afresh on every bind, so each row
 * reflects the playlist's current index, its playback state and the download state in the audio
 * cache map. setPlaylist swaps the source and redraws every row. On a long press the
 * OnTrackMenuListener fills the context menu first, then addTrackMenu appends its items, each
 * carrying the row position as its item id. The status text and the menu read the same cache map
 * and use the same playing and downloading tests, so the two always agree.
 */
package com.brisarix;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a station's playlist: the title of each track and whether it is the current (playing)
 * track and downloading or downloaded. A tap reports the track to the {@link OnTrackClickListener};
 * a long press opens the track's context menu (the {@link OnTrackMenuListener}'s items, then the
 * playback and download items 11-19 that apply to the track).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Receives the adapter position that was captured when the tapped row was last bound.
     */
    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    /**
     * Runs before the adapter's own items are added, so its items come first in the menu.
     */
    public interface OnTrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    /**
     * Looks the two text views up once per row view, so the row layout must contain R.id.row_title
     * and R.id.row_status.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView status;

        RowHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            status = (TextView) itemView.findViewById(R.id.row_status);
        }
    }

    // Context-menu groups handled by the activities' onContextItemSelected
    private static final int CACHE_THEN_PLAY_MENU = 11;
    private static final int CACHE_MENU = 12;
    private static final int CANCEL_DOWNLOAD_MENU = 13;
    private static final int PLAY_MENU = 14;
    private static final int PLAY_PAUSE_MENU = 15;
    private static final int PAUSE_MENU = 16;
    private static final int STOP_MENU = 17;
    private static final int CLEAR_MENU = 18;
    private static final int DELETE_MENU = 19;

    /**
     * Both the status text and the context menu read download state from this one cache map.
     */
    private static final String CACHE_FILE = "audio_cache.dat";

    private final Context context;
    private final OnTrackClickListener clickListener;
    private final OnTrackMenuListener menuListener;
    /**
     * Inflated for every row, so it must contain the two views that RowHolder looks up.
     */
    private final int rowLayoutResId;
    /**
     * May be null, which gives zero rows; getStatusText and addTrackMenu dereference it without a
     * check because they only run for rows that exist.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener, OnTrackMenuListener menuListener,
            Playlist playlist, int rowLayoutResId) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound because nothing records which rows differ between the old and new
        // playlists.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // Null when there is no playlist; out-of-range positions are left to Playlist.getItem.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself, while passing
        // the parent still lets the row XML's layout params apply.
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, final int position) {
        // item may be null; the row then shows no title and only the current or playing part of
        // the status.
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : null);
        holder.status.setText(getStatusText(item, position));
        // The listeners capture position as it was bound, and setPlaylist rebinds every row, so
        // the value matches the row after each notifyDataSetChanged.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onTrackClick(position);
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // The listener's items go in first, then the playback and download items for the
                // same position.
                menuListener.onCreateTrackMenu(menu, position);
                addTrackMenu(menu, position);
            }
        });
    }

    /**
     * Example: the current track while Preparing, with its file downloaded, gives the playing
     * string, then the separator, then the downloaded string; a track that is not current and not
     * cached gives an empty string.
     */
    private String getStatusText(AudioItem item, int position) {
        StringBuilder text = new StringBuilder();
        if (playlist.isCurrentIndex(position))
            text.append(context.getString(isPlaying() ? R.string.playlist_row_playing : R.string.playlist_row_current));
        // A null cache or null item skips the download part and leaves only the current-track
        // text.
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        if (cache != null && item != null) {
            // 0 means there is no download text; any other value is a string resource id.
            int state = 0;
            // Downloaded is tested first, so a finished entry never also shows as downloading.
            if (cache.isDownloaded(item.uri))
                state = R.string.playlist_row_downloaded;
            else if (isDownloading(cache.getStatus(item.uri)))
                state = R.string.playlist_row_downloading;
            if (state != 0) {
                if (text.length() > 0)
                    text.append(context.getString(R.string.playlist_row_separator));
                text.append(context.getString(state));
            }
        }
        return text.toString();
    }

    /**
     * Adds the items of groups 11-19 that apply to the track's cache and playback state
     * (itemId = position, as the activities' own items).
     */
    private void addTrackMenu(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null)
            return;
        // Example: the current track, Playing and downloaded, gets Pause, Stop, Reset and Delete,
        // but no play item and no download items.
        boolean current = playlist.isCurrentIndex(position);
        // Preparing counts as playing (see isPlaying), so a track that is still buffering is
        // offered Pause rather than Play.
        boolean playing = current && isPlaying();
        // A live stream is never offered for caching, and its cache is not read, so downloaded and
        // downloading both stay false.
        boolean cacheable = item.isDownloadable() && !item.type.isLiveStream();
        AudioCacheMap cache = cacheable ? AudioCacheService.getCache(CACHE_FILE) : null;
        boolean downloaded = cache != null && cache.isDownloaded(item.uri);
        // downloading is false once the file is downloaded, so Cancel and Delete never appear
        // together.
        boolean downloading = cache != null && !downloaded && isDownloading(cache.getStatus(item.uri));
        // A downloaded track gets group PLAY_PAUSE_MENU with its own label instead of PLAY_MENU,
        // so the handler can tell the two cases apart by group.
        if (!playing)
            menu.add(downloaded ? PLAY_PAUSE_MENU : PLAY_MENU, position, 0,
                    downloaded ? R.string.playlist_menu_play_downloaded : R.string.playlist_menu_play);
        if (playing)
            menu.add(PAUSE_MENU, position, 0, R.string.playlist_menu_pause);
        // Stop is offered for the current track in any state other than Stopped.
        if (current && playlist.playbackState != AudioService.PlaybackState.Stopped)
            menu.add(STOP_MENU, position, 0, R.string.playlist_menu_stop);
        // Both download items require a cacheable track that is neither downloaded nor queued or
        // downloading.
        if (cacheable && !downloaded && !downloading) {
            menu.add(CACHE_THEN_PLAY_MENU, position, 0, R.string.playlist_menu_download_and_play);
            menu.add(CACHE_MENU, position, 0, R.string.playlist_menu_download);
        }
        if (downloading)
            menu.add(CANCEL_DOWNLOAD_MENU, position, 0, R.string.playlist_menu_cancel_download);
        if (current)
            menu.add(CLEAR_MENU, position, 0, R.string.playlist_menu_reset);
        if (downloaded)
            menu.add(DELETE_MENU, position, 0, R.string.playlist_menu_delete);
    }

    /**
     * The state belongs to the playlist as a whole, so both callers consult it only for the
     * current track.
     */
    private boolean isPlaying() {
        return playlist.playbackState == AudioService.PlaybackState.Playing
                || playlist.playbackState == AudioService.PlaybackState.Preparing;
    }

    /**
     * QUEUED and DOWNLOADING count alike; every other state, including null, gives false.
     */
    private static boolean isDownloading(CacheItem.CacheState state) {
        return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
    }
}
