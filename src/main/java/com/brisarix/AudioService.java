/*
 * Plays a station's playlist in a MediaPlayer, driven by PLAY, PAUSE, STOP, PREVIOUS and NEXT
 * start intents and by bound activities that read its state through the getters. Every change is
 * reported by local broadcasts, and the service runs in the foreground with a notification while a
 * track plays. A PLAY naming a playlist the service does not hold is parked in static fields under
 * one lock until a playlist manager on another thread hands over a playlist with that id. The
 * hand-over is then posted to the main thread, where playback starts. Tracks come from assets, a
 * cached download or the network.
 */
package com.brisarix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

// plays the tracks of a station's playlist; started with the actions below and bound by the station activities
public class AudioService extends Service implements
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from a new track until onPrepared; Playing and Paused are only set while
     * player is non-null, which getPosition and ACTION_PAUSE rely on.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PLAY = "com.brisarix.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.brisarix.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.brisarix.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.brisarix.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.brisarix.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.brisarix.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.brisarix.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.brisarix.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.brisarix.extra.PLAYLIST_LOAD_INTENT";

    private static final String BROADCAST_STATE_CHANGED = "com.brisarix.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.brisarix.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.brisarix.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.brisarix.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.brisarix.broadcast.ERROR";

    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    // a PLAY for a playlist the service does not hold waits here until the playlist manager hands it over
    private static final Object pendingLock = new Object();
    /**
     * Id and index of the waiting PLAY. pendingPlaylist is the delivered playlist, and autoStart
     * stays true until that PLAY starts or setAutoStart(false) drops it. All four are read and
     * written only under pendingLock.
     */
    private static String pendingPlaylistId;
    private static int pendingTrackIndex;
    private static Playlist pendingPlaylist;
    private static boolean autoStart;

    /**
     * Set in onCreate and cleared in onDestroy, so static hand-overs reach the running service, or
     * do nothing when none is running.
     */
    private static volatile AudioService instance;

    /**
     * Taken from EXTRA_PLAYER_TYPE of each start intent, keeping the previous value when the extra
     * is absent, and echoed in every state broadcast.
     */
    public int playerType;

    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState playbackState = PlaybackState.Stopped;
    private MediaPlayer player;
    private boolean streaming;
    private LocalBroadcastManager broadcaster;
    private final Handler handler = new Handler();

    // broadcasts the position about every second while playing
    private final Runnable positionPoller = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself only while Playing; any other state ends the loop until
            // setPlaybackState posts it again.
            if (playbackState == PlaybackState.Playing) {
                Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
                intent.putExtra("com.brisarix.extra.SEEK_POSITION", getPosition());
                send(intent);
                handler.postDelayed(this, 1000L);
            }
        }
    };

    // called by the playlist managers on their worker threads
    public static void onPlaylistLoaded(Playlist p) {
        handOver(p);
    }

    public static void onPlaylistExpanded(Playlist p) {
        handOver(p);
    }

    /**
     * Only a playlist whose id equals the waiting PLAY's id is stored, and only while autoStart
     * holds; a PLAY for id X followed by a loaded playlist with id Y is ignored.
     */
    private static void handOver(Playlist p) {
        synchronized (pendingLock) {
            if (p == null || !autoStart || pendingPlaylistId == null || !pendingPlaylistId.equals(p.id)) {
                return;
            }
            pendingPlaylist = p;
        }
        // Managers call here from worker threads, so the start is posted to the main thread, where
        // the player is driven.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null) {
                    service.playPending();
                }
            }
        });
    }

    /**
     * Takes the delivered playlist under the lock and clears it, so one hand-over starts playback
     * at most once.
     */
    private void playPending() {
        Playlist p;
        int index;
        synchronized (pendingLock) {
            p = pendingPlaylist;
            index = pendingTrackIndex;
            pendingPlaylist = null;
            // An invalid index, say 3 for a two-track list, returns with pendingPlaylistId and
            // autoStart still set, so a later hand-over with the same id, such as an expanded
            // playlist, can still start it.
            if (p == null || !autoStart || !p.isValidIndex(index)) {
                return;
            }
            pendingPlaylistId = null;
            autoStart = false;
        }
        setPlaylist(p);
        play(index);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Android 8.0 and later need a channel before startForeground can show the playing
        // notification; low importance keeps it silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // The poller is cancelled first so it cannot read a position after the player is released.
        handler.removeCallbacks(positionPoller);
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
                String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
                // A missing id, or the id of the playlist already held, plays at once; PLAY index
                // 2 with the held id starts track 2, or resumes it if it is the paused current
                // track.
                if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                    // load the playlist first; its manager hands it over through onPlaylistLoaded
                    synchronized (pendingLock) {
                        pendingPlaylistId = playlistId;
                        pendingTrackIndex = index;
                        autoStart = true;
                    }
                    PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                    if (loadIntent != null) {
                        try {
                            // The PendingIntent asks its owner to load the playlist; if it was
                            // cancelled, the request stays parked with nothing to deliver it.
                            loadIntent.send();
                        } catch (PendingIntent.CanceledException ignore) {
                        }
                    }
                } else {
                    play(index);
                }
            } else if (ACTION_PAUSE.equals(action)) {
                if (playbackState == PlaybackState.Playing) {
                    player.pause();
                    setPlaybackState(PlaybackState.Paused);
                }
            } else if (ACTION_STOP.equals(action)) {
                // Releases the player first, so the Stopped state is broadcast before the service
                // ends.
                stopPlayback();
                stopSelf();
            } else if (ACTION_PREVIOUS.equals(action)) {
                // In sequential mode at index 0 with repeat OFF, previous() stays on 0, so play(0)
                // only resumes the current track if it is paused, or starts it if none is loaded.
                if (playlist != null) {
                    playlist.previous();
                    playOrStop(playlist.getCurrentIndex());
                }
            } else if (ACTION_NEXT.equals(action)) {
                next();
            }
        }
        return START_NOT_STICKY;
    }

    // plays track index of the held playlist; resumes it when it is the paused current track
    private void play(int index) {
        // No playlist or an invalid index leaves everything unchanged, including the playlist
        // cursor.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        playlist.setCurrentIndex(index);
        // The same uri, title and type count as the same track, even from a rebuilt playlist, so a
        // repeated PLAY does not restart it.
        if (player != null && AudioItem.areSame(item, currentItem)) {
            if (playbackState == PlaybackState.Paused) {
                player.start();
                setPlaybackState(PlaybackState.Playing);
            }
            return;
        }
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // The track and text broadcasts go out before the source is set, so listeners show the new
        // title even when fail follows at once.
        setPlaybackState(PlaybackState.Preparing);
        send(new Intent(BROADCAST_TRACK_CHANGED));
        Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra("com.brisarix.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        send(textIntent);
        try {
            if (item.isAsset()) {
                // Asset items are opened under the playlist's folder: folder f with uri a.mp3
                // opens f/a.mp3.
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                streaming = false;
            } else {
                // The item's own uri is streamed unless a cache map exists and reports it
                // downloaded; in that case the cached path plays and streaming is false.
                AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
                streaming = cache == null || !cache.isDownloaded(item.uri);
                player.setDataSource(streaming ? item.uri : cache.getPath(item.uri));
            }
            player.prepareAsync();
        } catch (IOException e) {
            fail();
        }
    }

    private void playOrStop(int index) {
        if (playlist.isValidIndex(index)) {
            play(index);
        } else {
            stopPlayback();
        }
    }

    /**
     * With repeat OFF on the last of 3 tracks, advance sets -1 and playOrStop stops playback; with
     * ALL_TRACKS it wraps to index 0.
     */
    private void next() {
        if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            playOrStop(playlist.getCurrentIndex());
        }
    }

    // stops playback and reports that the current track could not be played
    private void fail() {
        // Read first because stopPlayback clears currentItem, after which the text would be empty.
        String text = getNowPlayingText();
        stopPlayback();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra("com.brisarix.extra.ERROR_MESSAGE", getString(R.string.unable_to_play_track, text));
        send(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setPlaybackState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // After completion, start() replays the same player from the beginning, so the state stays
        // Playing and no track change is broadcast.
        if (playlist != null && playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            mp.start();
        } else {
            next();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion,
        // which would advance the playlist.
        return true;
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        // Removing before posting keeps at most one poller scheduled across repeated changes.
        handler.removeCallbacks(positionPoller);
        if (state == PlaybackState.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
            handler.postDelayed(positionPoller, 1000L);
        } else if (state != PlaybackState.Preparing) {
            stopForeground(true);
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra("com.brisarix.extra.STATE", state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        send(intent);
    }

    // the notification shown while playing; a tap reopens the station that owns the playlist
    private Notification buildNotification() {
        Intent intent = new Intent();
        // The playlist id is used as the class name of the activity to open, so a playlist must be
        // held whenever Playing is reached, as play ensures.
        intent.setClassName(this, playlist.id);
        intent.putExtra("fromNotification", true);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Apps targeting Android 12 must state a PendingIntent's mutability; FLAG_IMMUTABLE
            // exists from Android 6.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
        return builder.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentIntent(PendingIntent.getActivity(this, 0, intent, flags))
                .setOngoing(true)
                .build();
    }

    private void send(Intent intent) {
        // Because every broadcast carries this category, a receiver's IntentFilter must list it to
        // match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist p) {
        playlist = p;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode m) {
        if (playlist != null) {
            playlist.repeatMode = m;
        }
    }

    // position in ms, -1 when unknown
    public int getPosition() {
        if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused) {
            return player.getCurrentPosition();
        }
        return -1;
    }

    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    // true when the current track plays from the network rather than from the cache or the assets
    public boolean isStreaming() {
        return streaming;
    }

    // false: a PLAY waiting for its playlist does not start when the playlist arrives
    public void setAutoStart(boolean b) {
        synchronized (pendingLock) {
            autoStart = b;
        }
    }

    /**
     * Public, so bound clients can stop playback without ending the service; ACTION_STOP also
     * calls stopSelf.
     */
    public void stopPlayback() {
        releasePlayer();
        currentItem = null;
        setPlaybackState(PlaybackState.Stopped);
    }
}
