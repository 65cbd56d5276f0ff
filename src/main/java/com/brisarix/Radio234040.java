/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * by binding to AudioService and sending it action intents, while AudioCacheService keeps records
 * of downloaded tracks. The playlist is either built at once from resource arrays or, when
 * expandable, loaded, expanded and saved as JSON by Radio234040_PlaylistManager, whose results
 * come back as local broadcasts. onStart binds both services and registers three local receivers,
 * and onStop undoes all of it, so service references and receivers are only live between those two
 * calls. After binding, and after each playback state change, a CacheSyncTask reconciles cache
 * records with files on disk and with the playing track.
 */
package com.brisarix;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the control buttons and as the adapter's track-click and
 * track-menu listener; refreshPlaylistView passes this activity to PlaylistAdapter in all three
 * roles. Context menus built in onCreateTrackMenu carry the action in the group id and the track
 * index in the item id, and onContextItemSelected decodes that same pair.
 */
public class Radio234040 extends AndromoActivity
                        implements View.OnClickListener,
                                    PlaylistAdapter.OnTrackClickListener,
                                    PlaylistAdapter.OnTrackMenuListener {

    /**************************************/
    /********** Member Variables **********/
    /**************************************/

    // Preferences

    private static boolean               defaultEnabled = true;
    /**
     * Static, so one instance is shared by every Radio234040 created in the process; it is read
     * only by isParentReachable.
     */
    private static AndromoActivity.AndromoPreferences preferences = new AndromoActivity.AndromoPreferences();
    /**
     * A value of -1 means the station has not been looked up yet; onCreate fills it from
     * StationNames, and share text falls back to that station's name when no track text can be
     * built.
     */
    int stationId = -1;

    // Toolbar
    private int                          toolbarColor;

    // Data

    private AudioService                 audioService;
    /**
     * Set when the cache service connects; while it is null, the context-menu download,
     * autoplay-download and delete actions send intents to AudioCacheService instead of calling it
     * directly.
     */
    private AudioCacheService            cacheService;

    // Services

    private boolean                      cacheBound;
    /**
     * True only between onServiceConnected and onStop's unbind; onStart and playTrack test it to
     * avoid binding twice.
     */
    private boolean                      serviceBound;
    /**
     * Set as soon as a bind request is issued, so a second onStart before the connection callback
     * arrives does not issue another bindService; cleared together with serviceBound in onStop.
     */
    private boolean                      serviceBinding;

    // Receivers

    private AudioServiceReceiver         audioReceiver;
    /**
     * Receivers are created and registered in onStart and unregistered and set to null in onStop;
     * the null check in onStart is what keeps a receiver from being registered twice.
     */
    private SetRingtoneReceiver          ringtoneReceiver;
    private PlaylistManagerReceiver      playlistReceiver;
    /**
     * Obtained in onCreate, which runs before onStart, so it is always set by the time receivers
     * are registered.
     */
    private LocalBroadcastManager        localBroadcastManager;
    /**
     * At most one sync task is kept; syncCache cancels the previous one before starting a new task
     * and onStop cancels it outright.
     */
    private CacheSyncTask                cacheSyncTask;

    // Track Information

    private View                         trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog; captured in onSaveInstanceState and
     * reapplied in onPrepareDialog once the description has been set.
     */
    int                            trackInfoScrollY;
    /**
     * These strings hold the content of the track info dialog (id 2); showTrackInfo fills them,
     * and they are saved and restored so the dialog can be rebuilt after the activity is
     * recreated.
     */
    String                         trackInfoTitle;
    String                         trackInfoAlbum;
    String                         trackInfoArtist;
    String                         trackInfoYear;
    String                         trackInfoShoutcast;
    String                         trackInfoDescription;
    /**
     * Non-null while a track info fetch is pending; saved as a parcelable so a recreated activity
     * knows a request was in flight.
     */
    AudioItem                   infoItem; // Item whose info is being fetched
    /**
     * Cancelled in onDestroy and when the progress dialog is cancelled, and cleared by
     * showTrackInfo once results arrive.
     */
    BackgroundTask infoTask; // Current info task

    /**
     * Read by isNewHtml and saved under the key "LastBad7Html", which onCreate must read back with
     * the same spelling.
     */
    volatile String             lastBadHtml;   // Used to suppress repeated error messages.

    // Options and Context Menus

    private boolean                      playlistExpandable;                    // Can playlist be read from JSON file, or do we have to make it from a table-based description?
    /**
     * Each of these three flags gates both the matching entry added in onCreateTrackMenu and the
     * handling of that entry in onContextItemSelected.
     */
    private boolean                      ringtoneAllowed;
    private boolean                      notificationAllowed;
    private boolean                      alarmAllowed;
    /**
     * Gates the per-track Share entry in the context menu and its handling.
     */
    private boolean                      shareAllowed                   = true;
    /**
     * Decides in onCreateOptionsMenu whether the Share action is pinned to the toolbar or removed
     * from the options menu.
     */
    private boolean                      showShareAction                = true;
    private boolean                      autoPlayPending;                       // Is auto-play option active, but not yet implemented?
    /**
     * Set when the framework asks for a retained non-configuration instance and cleared again in
     * onPause.
     */
    private boolean                      retainingInstance;

    // UI

    protected RecyclerView               recyclerView;
    /**
     * Used to read the first fully visible row on pause and to scroll back to it when the list is
     * refreshed.
     */
    protected LinearLayoutManager        layoutManager;
    private MenuItem                     refreshMenuItem;                       // Store reference to refresh menu item so we can hide/show the Refresh action
    private boolean                      refreshSpinning;                       // Allows us to remember the Refresh indicator across screen orientation changes
    private boolean                      needRefreshAction;                     // Do we need a Refresh action on the options menu?
    boolean                        showingTrackInfo;                      // Is Track Info visible? Prevent multiple displays if activity state is restored.
    /**
     * The activity's own playlist; onServiceConnected may replace it with the service's instance
     * when both describe the same list, so the displayed current index matches what is playing.
     */
    private Playlist                     playlist;

    // Media Controls

    private Playlist.PlaylistLoader               pendingLoader;
    /**
     * The seek bar and title view are cached lazily; onStop sets both to null so they are looked
     * up again after the next start.
     */
    private SeekBar                      seekBar;
    private TextView                     timeCurrentView;
    private TextView                     trackTitleView;
    /**
     * Buttons are looked up in onCreate and again by updatePlayButtons if still null, since the
     * controls come from an inflated ViewStub.
     */
    private ImageButton                  playButton;
    private ImageButton                  pauseButton;
    private ImageButton                  stopButton;

    // Additional instrumentation

    private int                          pendingRequestCode             = -1;
    private int                          pendingTrackIndex              = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlaybackMode            playbackSource                 = PlaybackMode.STREAM;
    /**
     * A single Toast is reused by showToast, so a new message replaces the text of the one on
     * screen instead of queueing another toast.
     */
    private Toast                        toast                          = null;
    /**
     * Last text passed to setTrackTitle; saved in the instance state and compared with the
     * no_track string to decide whether the title may be blanked.
     */
    private String statusText;
    /**
     * Both colors keep their initial value until applyThemeColor runs, which onCreate does at its
     * end.
     */
    private int                          themeColor                     = -536870913;
    private int                          accentColor                    = -536870913;

    /**
     * Toggled on each blinker tick so the elapsed time alternates between visible and invisible.
     */
    private boolean                      blinkOn                        = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread, which the dialog work in showTrackInfo needs.
     */
    private final Handler handler                        = new Handler();
    private                              int         lastRotation                   = -1;
    /**
     * Track index taken from the launch intent; any value 0 or above means play that track once
     * both the playlist and the service are available, after which it is reset to -1.
     */
    private                              int         autoPlayTrack                  = -1;
    /**
     * Handles binding to AudioService; auto-play requested at launch is performed here if the
     * playlist was ready before the service connected, or in refreshPlaylistView if the playlist
     * arrives later.
     */
    private ServiceConnection            playbackConnection             = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Bound to the audio service, cast the binder
            ServiceBinder sbinder = (ServiceBinder) binder;
            // The service is reached through the binder's serviceRef, and the null checks below
            // allow for get() yielding no service.
            audioService = (AudioService) sbinder.serviceRef.get();
            serviceBound = true;
            // Refreshes the controls at once, since the service may already be playing this
            // playlist when the activity reconnects.
            updatePlaybackUi();
            if (audioService != null) {
                // A service paused on this same playlist restarts the blinking time display,
                // matching the Paused branch of AudioServiceReceiver.
                if (isPlaybackActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            // If we didn't create a Player, get it from the service
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service with no playlist, or an empty one, receives this activity's list
                    // with auto-start off, so binding alone never starts playback.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                    } else {
                        // When the service already holds an equivalent list, its instance is
                        // adopted and the adapter repointed, so list rows show the service's
                        // current index and state rather than the activity's separate copy.
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    // An explicit track from the launch intent takes priority over the generic
                    // auto-play, and each is consumed so it fires only once.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else {
                        if (autoPlayPending) {
                            // Generic auto-play starts track 0 only if the service is stopped, or
                            // paused on a different list; a service paused on this list is left
                            // alone so resuming keeps its position.
                            if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                                playTrack(0);
                            }
                            autoPlayPending = false;
                        }
                    }
                }
            }
            // Runs after binding so cache rows reflect the service's current playback state.
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference, so code testing
            // audioService for null still reaches the old service object.
            serviceBound = false;
        }
    };
    /**
     * Handles binding to AudioCacheService and triggers a cache sync once the cache is usable.
     */
    private ServiceConnection            cacheConnection                = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Bound to the cache service, cast the binder
            ServiceBinder sbinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) sbinder.serviceRef.get();
            cacheBound = true;
            // Selects the shared cache file before passing the per-activity file name to
            // mergeAndDelete, and only then syncs, so the sync task reads the cache in its merged
            // form.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio234040_cache.dat");
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The pending loader is dropped together with the cache binding.
            pendingLoader = null;
        }
    };

    /**
     * Restarting the task rather than running a second one keeps only one sync active; the task
     * reads playlist and service fields of its owner from the background thread.
     */
    private void syncCache() {
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.owner = this;
        cacheSyncTask.execute();
    }

    /**
     * Runs repeatedly while playback is paused; each tick flips visibility of the elapsed-time
     * view, and callers stopping the blinker set the view visible again so it never stays hidden.
     */
    private BlinkTimer                   blinker                        = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Polls the service position and updates the seek bar and time text; it reposts itself one
     * second later only while the service is playing, so pausing or stopping ends the loop without
     * extra bookkeeping.
     */
    private Runnable                     progressUpdater                = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // The service reports -1 when it has no position, which is shown as "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // Check again in a second, if appropriate
                    if (audioService.isPlaying()) {
                        // Reposting on whichever view exists ties the callback to that view's
                        // message queue; with no seek bar, the time view is used instead.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Always returns "radio_event", built by lower-casing "Radio" and appending "_event".
     */
    private static String buildEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /************************************/
    /********** Helper Methods **********/
    /************************************/

    private String buildNowPlayingText(AudioItem item) {
        // Builds the "listening to" share text for one item; for example title "Song", artist "A",
        // no album, year "1999" gives "Song (A, 1999)", and with only an album "B" it gives "Song
        // (B)". An item with no title falls back to its URI alone, and a null item yields the
        // format applied to an empty string.
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                title = item.uri;
                if (title != null && title.length() > 0) {
                    result = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of artist, album or year is
                // present; each following part is prefixed with ", " so the list never starts with
                // a comma.
                if (haveArtist || haveAlbum || haveYear) {
                    result = title + " (";
                    if (haveArtist) {
                        result += artist;
                        if (haveAlbum) {
                            result += ", " + album;
                        }
                        if (haveYear) {
                            result += ", " + year;
                        }
                    } else {
                        if (haveAlbum) {
                            result += album;
                            if (haveYear) {
                                result += ", " + year;
                            }
                        } else {
                            if (haveYear) {
                                result += year;
                            }
                        }
                    }
                    result += ")";
                } else {
                    result = title;
                }
                if (item.shouldShareUri()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            }
        }
        // The result is always wrapped in the listening_to string resource, even when it is empty.
        return getString(R.string.listening_to, result);
    }

    /**
     * From API 23 (M) on, changing system ringtones needs a separate user grant that
     * Settings.System.canWrite reports; earlier versions need no such grant, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return (Settings.System.canWrite(this));
        } else {
            return (true);
        }
    }

    /**
     * Maps a RingtoneManager type to its display label for error toasts; any other type throws
     * IllegalArgumentException, and the callers in this class pass only the three RingtoneManager
     * constants.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int nRingToneName = -1;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nRingToneName = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nRingToneName = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nRingToneName = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return (getString(nRingToneName));
    }

    /**********************************************/
    /********** Activity Method Overrides *********/
    /**********************************************/

    @Override
    protected String getActivityTitleForAnalytics() {
        return (getString(R.string.Radio234040_activity_title));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return (false);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the parent activity can be reached depends on the static preferences under the
        // "material" key.
        return (preferences.isReachable(this, "material"));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Stores everything needed to rebuild the track info dialog, the refresh indicator and the
     * title text after recreation; onCreate reads back the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save local state
        if (infoItem != null) {
            // The pending item is saved only while a fetch is running, and onCreate treats its
            // presence as a reason to reload track info.
            outState.putParcelable("GettingTrackInfo", infoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // previous value stays in the field but is not written to the bundle.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Saved so onCreateOptionsMenu can restart the refresh indicator once the menu exists
        // again.
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Handles the storage permission prompt raised by requestRingtonePermission, where request
     * codes 1 to 3 double as the ringtone kind; a grant continues with the stored track index, a
     * denial does nothing further.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Request codes: 1 = ringtone, 2 = notification sound, 3 = alarm sound
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(
                            pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(
                            pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending request fields are cleared after every result, including codes passed to the
        // superclass, so no stale request survives.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Called on return from the write-settings screen opened by requestWriteSettingsPermission; if
     * the grant is now present the stored request moves on to the storage permission step,
     * otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50: returning from the write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1
                        && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Saving the scroll position and playback state on every pause means refreshPlaylistView
        // can restore the list position later.
        super.onPause();
        savePlaylistPosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining the instance; the flag is reset in
        // onPause.
        retainingInstance = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    /**
     * Binds both services and registers the three local receivers; onStop reverses each step, so
     * these calls must stay paired.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Playback mode is reread each time the activity becomes visible, so changes made
        // elsewhere take effect on return.
        playbackSource = PodcastPreferences.getPlaybackMode(this);
        // Create or bind to the player.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.brisarix.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.brisarix.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // BIND_AUTO_CREATE creates the cache service if it is not running, so the binding works
        // without an earlier startService.
        if (!cacheBound)
            bindService(new Intent("com.brisarix.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioReceiver == null) {
            // Listens for state, now-playing text, position, track change and error broadcasts
            // from the audio service; the default category must match what the senders attach.
            IntentFilter filter = new IntentFilter("com.brisarix.broadcast.STATE_CHANGED");
            filter.addAction("com.brisarix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brisarix.broadcast.POSITION_CHANGED");
            filter.addAction("com.brisarix.broadcast.TRACK_CHANGED");
            filter.addAction("com.brisarix.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brisarix.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brisarix.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Playlist manager results (loaded, not loaded, saved, expanded, error) arrive through
        // this receiver, since loading and expansion run in a separate service.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brisarix.Radio234040.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brisarix.Radio234040.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brisarix.Radio234040.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brisarix.Radio234040.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brisarix.Radio234040.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Has no effect until audioService is set, which on a first start only happens in
        // onServiceConnected.
        updatePlaybackUi();
    }

    /**
     * Saves the playlist if needed, then stops the sync task, unbinds both services and
     * unregisters all receivers, releasing everything acquired in onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Only expandable playlists are persisted, and a save already in progress is not
        // duplicated.
        if (playlistExpandable) {
            if (!Radio234040_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // The unbind happens only if the connection completed; serviceBinding is also reset so the
        // next onStart can bind again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clearing trackTitleView makes the next updatePlaybackUi rewrite the title from the
        // service, since that method only sets the title when the cached view is null.
        trackTitleView = null;
        seekBar = null;
        // The spinner is collapsed so it does not keep running while the activity is stopped;
        // refreshSpinning is cleared with it.
        hideRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A swatch color of -1 means none was found, and the controls strip keeps its current
     * background; the title color is applied in every case.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int swatchTitleColor) {
        if (toolbarSwatchColor != -1) {
            // Use the swatch color for the music controls strip
            toolbarColor = toolbarSwatchColor;
            LinearLayout layout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(swatchTitleColor);
    }

    /**
     * Stores the shuffle mode on both the activity's list and the service's list, which may be the
     * same object, then persists it under PLAYLIST_MODE, the key currentShuffleMode reads first.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist activePlaylist = null;
        if (audioService != null) {
            activePlaylist = audioService.getPlaylist();
        }
        if (activePlaylist != null) {
            activePlaylist.shuffleMode = mode;
        }
        // This local variable shadows the static preferences field for the rest of the method.
        SharedPreferences preferences =
                getSharedPreferences("com.brisarix.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the new mode is on disk before the method
                // returns.
                editor.commit();
            }
        }
        // Only a non-empty message produces a toast; options-menu callers pass null and stay
        // silent.
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * Repeat mode reaches the service through setRepeatMode rather than by writing its playlist
     * directly, and is persisted under REPEAT_MODE in the same preferences file as the shuffle
     * mode.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences =
                getSharedPreferences("com.brisarix.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * Sets up the controls and list, restores saved state, decides whether auto-play applies, and
     * chooses how the playlist is obtained: a background load from JSON, or an immediate build
     * from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retrieve services
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio234040_activity_title);
        // Swaps the controls ViewStub for the radio controls layout; with NO_ID as the inflated
        // id, the inflated root keeps its own layout id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        // Set up the RecyclerView with its LayoutManager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The station is looked up only once per instance.
        if (stationId == -1) {
            stationId = StationNames.getStationId(this);
        }
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(
                    "ShowingTrackInfo");
            // Restored before the playlist decision below, which uses it to choose a zero max age.
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(
                    "LastBad7Html");
            infoItem = savedInstanceState.getParcelable(
                    "GettingTrackInfo");
            if (infoItem != null) {
                // A track info request was still pending
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(
                    "TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString(
                    "TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString(
                    "TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString(
                    "TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString(
                    "TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString(
                    "TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt(
                    "TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString(
                    "StatusText");
            // Restores the last title text so the controls show it before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean(
                    "NeedRefreshAction");
            // Restored because, while a load is still running, the expandability check further
            // down is skipped for recreated activities.
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play applies only to a fresh launch that did not come from the notification; for
        // example a rotation supplies saved state, so autoPlayPending becomes false and nothing
        // restarts.
        autoPlayPending = savedInstanceState == null && !fromNotification;
        // If the playlist manager is already loading, its result will arrive as a PLAYLIST_LOADED
        // broadcast, so no second load is started here.
        if (!Radio234040_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Radio234040_track_types, R.array.Radio234040_track_files);
            // An expandable playlist is loaded asynchronously from its JSON file, and a Refresh
            // action is offered to rebuild it.
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age passed to the loader is zero while track info is shown or being
                // restored, and one day otherwise.
                long maxAge;
                if (showingTrackInfo) {
                    maxAge = 0;
                } else {
                    if (restoringTrackInfo) {
                        maxAge = 0;
                    } else {
                        maxAge = DateUtils.DAY_IN_MILLIS;
                    }
                }
                Intent playlistIntent = new Intent("com.brisarix.Radio234040.PlaylistManager.action.LOAD",
                        null, this, Radio234040_PlaylistManager.class);
                playlistIntent.putExtra("com.brisarix.PlaylistManager.extra.FILENAME",
                        "Radio234040_playlist.json");
                playlistIntent.putExtra("com.brisarix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(playlistIntent);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with the stored shuffle mode and repeat off.
                Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(this);
                builder.path = "Radio234040/radio_playlist_804846_516441_234040";
                builder = builder.fromResources(this,
                        R.array.Radio234040_track_files, R.array.Radio234040_track_titles,
                        R.array.Radio234040_track_descriptions, R.array.Radio234040_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = currentShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                // The class name serves as the list id here and in startPlaylistExpansion, so both
                // ways of building the list produce the same id.
                builder.id = getClass().getName();
                playlist = builder.build();
                // Installs the adapter at once, and also performs auto-play if the service is
                // already bound.
                refreshPlaylistView();
            }
        } else {
            // A load is already running, which happens when the activity is recreated mid-load;
            // expandability is recomputed only without saved state, since saved state already
            // restored it.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Radio234040_track_types, R.array.Radio234040_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the refresh indicator again when an expansion is still running, or marks it
            // for the menu if the menu does not exist yet.
            if (Radio234040_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
        Display display =
                ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // Current display rotation is recorded for later comparison.
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyThemeColor to take the text color from the toolbar theme, until
        // onToolbarSwatchReady supplies a swatch color.
        applyThemeColor(-1);
    }

    /**
     * Resolves the control color and tints the play, pause and stop icons and the title and time
     * text with it; if the toolbar theme attribute is missing, themeColor keeps its previous
     * value.
     */
    private void applyThemeColor(int swatchTitleColor) {
        // -1: take the color from the toolbar theme
        if (swatchTitleColor == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                swatchTitleColor =
                        ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeId));
                themeColor = swatchTitleColor;
            }
        } else {
            themeColor = swatchTitleColor;
        }
        // accentColor starts equal to themeColor and is replaced by the theme's accent color, with
        // themeColor passed as the fallback argument, when the theme resolves.
        accentColor = themeColor;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, themeId), themeColor);
        }
        // Play button
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        // Pause button
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        // Track title text view
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        image = (ImageView) findViewById(R.id.stop);
        if (image != null) {
            image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Cancels any running track info fetch before teardown so its callback does not act on a
     * destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        infoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Inflates the options menu, pins or removes Share, and keeps or removes Refresh depending on
     * needRefreshAction.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = true;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept so the spinner can be shown later; if showRefreshSpinner ran
        // before the menu existed, or the state was restored, the spinner is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The final call passes false as the third argument to the superclass's menu handling.
        result = super.onCreateOptionsMenu(inflater, menu,
                false);
        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return (super.onPrepareOptionsMenu(menu));
    }

    /**
     * Handles options-menu actions; unknown items, and repeat items when there is no playlist, go
     * to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // Saves the list position before the playlist is rebuilt in the background, so the
            // view can scroll back once PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
                // Save list position, then rebuild the playlist in the background
                savePlaylistPosition();
                startPlaylistExpansion();
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            // This action always shows the "no current track" toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                    startService(intent);
                }
                break;
            // Share text is chosen in order: the service's now-playing text (unless it is the
            // no_track placeholder) plus the item URI when that item allows sharing it; otherwise
            // the activity list's current item; otherwise the station name.
            case R.id.share:
                // Determine what we're going to share
                String shareText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.shouldShareUri()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += audioItem.uri;
                        }
                    }
                } else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            shareText = buildNowPlayingText(playlist.getCurrentItem());
                        }
                    }
                }
                // Used when no track text could be built, for example nothing playing and no
                // current index.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, StationNames.getStationName(this, stationId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            // Shuffle is stored locally and the item is also passed on to the superclass.
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = super.onOptionsItemSelected(item);
                break;
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = super.onOptionsItemSelected(item);
                break;
            // Repeat items are handled here only when a playlist exists; with no playlist the
            // superclass receives them.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = super.onOptionsItemSelected(item);
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return (result);
    }

    /**
     * Creates the managed dialogs: 2 inflates a fresh info layout and stores it in trackInfoView,
     * and 3 is an indeterminate progress dialog; both are filled or started in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;
        // 2: track info dialog, 3: "getting track info" progress dialog
        switch (dialogId) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(
                        R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK or cancel keeps onSaveInstanceState from
                                // reopening the dialog after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the fetch and removes dialog 3, so
                        // the next showDialog(3) builds a new dialog and starts a new fetch.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            infoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return (dialog);
    }

    /**
     * Returns true only for a non-null value that differs from lastBadHtml; for example with
     * lastBadHtml null, "a" gives true, and after lastBadHtml becomes "a", "a" gives false.
     */
    private boolean isNewHtml(String html) {
        // Don't show errors for the same HTML again
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Runs on every showDialog: for dialog 2 it copies the trackInfo fields into the views, and
     * for dialog 3 it starts the fetch for infoItem, so showing the progress dialog is what
     * triggers loading.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case 2:
                // Views are filled only while the dialog is meant to be visible, which covers a
                // dialog restored after recreation.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView =
                                (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            // An empty or null title shows the track_has_no_title text.
                            textView.setText(trackInfoTitle == null || trackInfoTitle.length() <= 0?
                                    getString(R.string.track_has_no_title) : trackInfoTitle);
                        }
                        View headingView =
                                trackInfoView.findViewById(R.id.artist_heading);
                        View lineView = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        // Artist, album, year, stream statistics and description each follow the
                        // same rule: with text, the heading, divider line and text are shown; with
                        // none, all three are hidden so no empty section remains.
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        headingView = trackInfoView.findViewById(R.id.album_heading);
                        lineView = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        headingView = trackInfoView.findViewById(R.id.year_heading);
                        lineView = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        headingView = trackInfoView.findViewById(R.id.description_heading);
                        lineView = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                // The scroll is posted so it runs after layout, when the
                                // description's height is known; scrolling earlier would be
                                // limited by the old content height.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case 3:
                AudioItem audioItem = infoItem;
                if (audioItem != null) {
                    // Live streams fetch metadata from their URI unless it equals lastBadHtml, in
                    // which case the info dialog opens at once with empty statistics.
                    if (audioItem.type.isLiveStream()) {
                        // Stream
                        if (isNewHtml(audioItem.uri)) {
                            infoItem = audioItem;
                            Radio234040MetadataCallback listener = new Radio234040MetadataCallback(this, audioItem);
                            MetadataFetchTask task = new MetadataFetchTask(listener);
                            infoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, StreamStats.empty());
                        }
                    } else {
                        // Non-stream
                        infoItem = audioItem;
                        Radio234040TrackInfoCallback listener = new Radio234040TrackInfoCallback(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            infoTask = task;
                            try {
                                String assetName = audioItem.uri;
                                // The activity playlist is dereferenced here without a null check,
                                // so this path relies on the item having come from it.
                                String folder = playlist.folder;
                                String fullName;
                                // The asset path joins folder and file name; for example folder
                                // "music" and uri "a.mp3" give "music/a.mp3", and a null or empty
                                // folder leaves "a.mp3".
                                if (folder == null || "".equals(folder)) {
                                    fullName = assetName;
                                } else {
                                    fullName = folder + "/" + assetName;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(fullName)});
                            } catch (IOException e) {
                                // A missing asset clears the pending state and posts the
                                // track-info runnable instead of starting a task.
                                e.printStackTrace();
                                infoTask = null;
                                infoItem = null;
                                if (handler != null) {
                                    handler.post(new Radio234040TrackInfoRunnable(this, audioItem));
                                }
                            }
                        } else {
                            StreamInfoTask task =
                                    new StreamInfoTask(listener);
                            infoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // With no item to describe, an error runnable is posted instead.
                    if (handler != null) {
                        handler.post(new Radio234040TrackErrorRunnable(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Play, pause and stop are sent to the service as intents; previous and next go to the service
     * only when it holds this playlist, otherwise they just move the local cursor.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            Intent intent = null;
            int id = v.getId();
            if (id == R.id.play)
            {
                // Play hands this activity's playlist to the service first, then asks for its
                // current index, or 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.brisarix.extra.TRACK_INDEX",
                            playlist != null? playlist.getCurrentIndex(): 0);
                    intent.putExtra("com.brisarix.extra.PLAYER_TYPE",
                            3);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // When the service is on another list, only the local current index moves and the
                // list is redrawn; nothing starts playing.
                if (isPlaybackActive()) {
                    intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            }
            else if (id == R.id.next)
            {
                if (isPlaybackActive()) {
                    intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle)
            {
                // Toggles from the stored mode: SEQUENTIAL becomes SHUFFLE, and any other mode
                // becomes SEQUENTIAL.
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the
                // current mode counts as OFF, so the next mode is ONE_TRACK.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /*****************************************/
    /********** Context Menu Handling ********/
    /*****************************************/

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Decodes the group id as the action and the item id as the track index, matching
        // onCreateTrackMenu; an index of -1 goes to the superclass.
        boolean result = true;
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 6: // Track info
                    if (playlist != null) {
                        AudioItem itemToDisplay = playlist.getItem(index);
                        if (itemToDisplay != null) {
                            AudioItem audioItem = itemToDisplay;
                            audioItem.type.isLiveStream();
                            // Setting infoItem before showDialog(3) is required, because
                            // onPrepareDialog reads it to choose and start the fetch.
                            infoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 1: // Ringtone
                    // Each ringtone kind first needs the write-settings grant, then the storage
                    // permission, and only then calls startSetRingtone; the request code 1, 2 or 3
                    // carries the kind through both steps.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(
                                    1,
                                    index);
                        } else {
                            requestWriteSettingsPermission(
                                    1,
                                    index);
                        }
                    }
                    break;
                case 2: // Notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(
                                    2,
                                    index);
                        } else {
                            requestWriteSettingsPermission(
                                    2,
                                    index);
                        }
                    }
                    break;
                case 3: // Alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(
                                    3,
                                    index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4: // Share
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String shareText =
                                        buildNowPlayingText(
                                                audioItem);
                                // buildNowPlayingText always applies the listening_to format, so
                                // this fallback covers only a format that yields an empty string.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, StationNames.getStationName(this, stationId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 11: // Play when cached
                    // Downloads the track and has the cache service start playback once it is
                    // cached; live streams and items that cannot be downloaded are skipped.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // A fresh request code per PendingIntent keeps intents for different
                            // tracks from being treated as the same PendingIntent and overwriting
                            // each other's extras.
                            int requestCode = IdGenerator.next();
                            Playlist listToPlay = playlist;
                            String title =
                                    audioItem.title;
                            Intent trackIntent =
                                    new Intent("com.brisarix.audio.action.PLAY", null, this,
                                            AudioService.class);
                            trackIntent.putExtra("com.brisarix.extra.TRACK_INDEX", index);
                            trackIntent.putExtra("com.brisarix.extra.PLAYER_TYPE", 3);
                            if (listToPlay != null) {
                                trackIntent.putExtra("com.brisarix.extra.PLAYLIST_ID",
                                        listToPlay.id);
                            }
                            trackIntent.putExtra("com.brisarix.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio234040_PlaylistManager.getActionPrefix());
                            if (title != null) {
                                if (!title.isEmpty()) {
                                    trackIntent.putExtra("com.brisarix.extra.TITLE", title);
                                }
                            }
                            // A second PendingIntent, wrapping a LOAD intent for the JSON file,
                            // travels with the play request so the playlist can be loaded when the
                            // track is played.
                            Intent loadIntent =
                                    Radio234040_PlaylistManager.createLoadIntent(
                                            this,
                                            "Radio234040_playlist.json");
                            trackIntent.putExtra("com.brisarix.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            IdGenerator.next(), loadIntent, 0));
                            PendingIntent autoplayPendingIntent =
                                    PendingIntent.getService(this,
                                            requestCode, trackIntent, 0);
                            if (autoplayPendingIntent != null) {
                                // A bound cache service queues the download directly; otherwise
                                // the same request is sent as a DOWNLOAD intent carrying the
                                // autoplay intent.
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(audioItem.uri, false, true,
                                            autoplayPendingIntent);
                                } else {
                                    Intent intent =
                                            new Intent("com.brisarix.AudioCache.action.DOWNLOAD", null,
                                                    this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.brisarix.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.brisarix.extra.AUTOPLAY", true);
                                    intent.putExtra("com.brisarix.extra.AUTOPLAY_INTENT",
                                            autoplayPendingIntent);
                                    startService(intent);
                                }
                                buildEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12: // Download to cache
                    // Plain download to cache, with the same exclusions as play-when-cached and no
                    // autoplay.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri);
                            } else {
                                Intent intent =
                                        new Intent("com.brisarix.AudioCache.action.DOWNLOAD",
                                                null, this.getApplicationContext(),
                                                AudioCacheService.class);
                                intent.putExtra("com.brisarix.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.brisarix.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13: // Cancel download
                    // Cancelling needs the bound cache service; there is no intent fallback here.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15: // Start playing track
                    playTrack(index);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // Pause track
                    // Pause and stop act only when the chosen row is the current track of the
                    // playlist the service is playing; other rows do nothing.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent =
                                new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17: // Stop track
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent =
                                new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 18: // Clear cache entry
                    // Resets the cached progress of one track to 0; if that track is the one
                    // playing, playback is stopped first. Nothing happens without a bound audio
                    // service, even for other tracks.
                    if (audioService != null && playlist != null) {
                        boolean needRefresh = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            needRefresh = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            needRefresh = true;
                        }
                        if (needRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: // Delete cached file
                    // Deletes the cached file directly through the bound cache service, or through
                    // a DELETE intent when not bound.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent intent =
                                        new Intent("com.brisarix.AudioCache.action.DELETE",
                                                null, this.getApplicationContext(),
                                                AudioCacheService.class);
                                intent.putExtra("com.brisarix.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return (result);
    }

    /***************************************************/
    /********** Track Item Listener Interfaces *********/
    /***************************************************/

    @Override
    public final void onTrackClick(int index) {
        // Negative indexes, which a row may report when it has no position, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-track context menu; every entry uses the action as group id and the track
     * index as item id, the pair onContextItemSelected decodes.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6,
                    index, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed &&
                isPhoneCapable()) {  // E.g., it's a tablet, we don't need a ringtone
            menu.add(1,
                    index, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2,
                    index, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3,
                    index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4,
                    index, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * True only when the service is bound and holds a playlist that isSameAs this activity's list;
     * most controls and all AudioServiceReceiver handling depend on it.
     */
    private boolean isPlaybackActive() {
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Updates title, time and play/pause buttons from the service, but only when it is playing
     * this list; the title is written only if trackTitleView is null, which holds after onStop or
     * playTrack clear it.
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            if (isPlaybackActive()) {
                if (audioService.hasCurrentTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    setTimeText(pos != -1? TimeFormatter.format(pos): "0:00");
                    if (audioService.isPlaying()) {
                        if (timeCurrentView != null) {
                            // Restarts the one-second progress loop while playing; the loop stops
                            // itself once playback stops.
                            timeCurrentView.postDelayed(progressUpdater,
                                    1000L);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The manager service takes the list from the static current-playlist slot, so the slot must
     * be set before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.brisarix.Radio234040.PlaylistManager.action.SAVE",
                null, this, Radio234040_PlaylistManager.class);
        playlistIntent.putExtra("com.brisarix.PlaylistManager.extra.FILENAME", "Radio234040_playlist.json");
        Radio234040_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Devices without a telephony manager are treated as phone-capable; only PHONE_TYPE_NONE
     * counts as no phone.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Stores the pending ringtone request, then asks the user to open the system write-settings
     * screen; the result returns through onActivityResult with code 50, while declining or
     * cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode,
                                                final int ringtonePosition) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = ringtonePosition;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The settings screen is opened for a package URI written as a
                                // fixed string.
                                intent.setData(Uri.parse("package:com.brisarix"));
                                startActivityForResult(intent,
                                        50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The same click listener serves both buttons, so the listener must check which button was
     * pressed.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClick,
                                   DialogInterface.OnCancelListener onCancel) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel).create().show();
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing this activity's list,
     * play otherwise.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = false;
        if (playing) {
            showPause = isPlaybackActive();
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Records the request, then checks the storage permission: if it is missing, a rationale
     * dialog or a direct request follows and onRequestPermissionsResult continues; if granted, the
     * ringtone is set at once and the pending fields cleared.
     */
    private void requestRingtonePermission(int requestCode, int ringtonePosition) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = ringtonePosition;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Radio234040.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // We already have the permission
            switch (requestCode) {
                case 1:
                    startSetRingtone(ringtonePosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(ringtonePosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(ringtonePosition, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Sets a track as ringtone, notification or alarm sound through SetRingtoneService, after
     * checking that external storage is mounted, the index is valid, the item is not a live
     * stream, and a ringtone is not requested on a device with no phone.
     */
    private void startSetRingtone(int position, int type) {
        // Verify environment status before continuing
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneCapable()) {
                        // A ringtone is useless without a phone
                        if (type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                    .show();
                            return;
                        }
                    }
                    Intent intent =
                            new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.brisarix.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.brisarix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.brisarix.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else { // Something's wrong with external storage
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores a freshly built playlist with path, modes and id but no tracks as the manager's
     * current list, then sends the resource array ids so the manager can expand it and save the
     * JSON afterwards; the result arrives as PLAYLIST_EXPANDED.
     */
    private void startPlaylistExpansion() {
        Intent playlistIntent =
                new Intent("com.brisarix.Radio234040.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Radio234040_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio234040/radio_playlist_804846_516441_234040";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        Radio234040_PlaylistManager.setCurrentPlaylist(builder.build());
        playlistIntent.putExtra("com.brisarix.PlaylistManager.extra.FILES_RES_ID", R.array.Radio234040_track_files);
        playlistIntent.putExtra("com.brisarix.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio234040_track_titles);
        playlistIntent.putExtra(
                "com.brisarix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio234040_track_descriptions);
        playlistIntent.putExtra("com.brisarix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio234040_track_types);
        playlistIntent.putExtra("com.brisarix.PlaylistManager.extra.FILENAME", "Radio234040_playlist.json");
        playlistIntent.putExtra("com.brisarix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        showRefreshSpinner();
    }

    /**
     * statusText is updated even when the view is missing, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Marks the track current, then sends a PLAY intent with its index to the service; the adapter
     * must already hold the playlist, since the item is read from it.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem newAudioItem = null;
        if (adapter != null) {
            newAudioItem = adapter.getItem(index);
        }
        if (newAudioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.brisarix.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing trackTitleView makes updatePlaybackUi write the new track's title.
                trackTitleView = null;
                // After onStop the service reference remains but the binding is gone, so the play
                // intent is also used to bind again; the connection callback then refreshes the
                // UI.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Installs the adapter on first use, or points the existing one at the current list, then
     * scrolls back to the saved row and handles any pending auto-play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this, this, this,
                            playlist, R.layout.audio_list_row_radio234040));
        } else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist( playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // Auto-play needs both the list and a bound service; if the service is not yet bound,
        // onServiceConnected performs it with the same rules.
        if (playlist != null && audioService !=null) {
                if (autoPlayTrack >= 0) {
                    boolean isCurrentList =
                            playlist.isSameAs(audioService.getPlaylist());
                    // As in onServiceConnected, a service paused on this same list is not
                    // restarted.
                    if (audioService.isStopped() ||
                            (audioService.isPaused() &&
                                    !isCurrentList)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else {
                    if (autoPlayPending) {
                        boolean differentList = !playlist.isSameAs(audioService.getPlaylist());
                        if (audioService.isStopped() ||
                                (audioService.isPaused() &&
                                        differentList)) {
                            playTrack(0);
                        }
                    } else {
                        // Without pending auto-play the method ends here, leaving autoPlayPending
                        // unchanged.
                        return;
                    }
                }
                autoPlayPending = false;
        }
    }

    /**
     * The stored PLAYLIST_MODE wins; otherwise the activity's list, then the service, then
     * SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode result = null;
        String savedMode = getSharedPreferences("com.brisarix.AudioActivity", MODE_PRIVATE).getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            result = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    result = audioService.getShuffleMode();
                } else {
                    result = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return (result);
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), plus the list's playback
     * state name and current index, in the activity's own preferences.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Forwards to showTrackInfo with the same arguments.
     */
    static void access$3100(Radio234040 radio, AudioItem audioItem, StreamStats stats) {
        radio.showTrackInfo(audioItem, stats);
    }

    /**
     * Clears the pending fetch state at once, then on the UI thread removes the progress dialog,
     * fills the dialog fields and shows dialog 2; artist, album and year are always blanked here.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamStats stats) {
        infoTask = null;
        infoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcast;
                    // Empty statistics are recognised by identity with the shared
                    // StreamStats.empty() object, so only that instance is treated as "no
                    // statistics".
                    if (stats != null && stats != StreamStats.empty()) {
                        String lineBreak = System.getProperty("line.separator");
                        // A non-empty song title is placed after the item title with a blank line
                        // between; for example "Radio One", blank line, "Current Song".
                        if (stats.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineBreak + lineBreak + stats.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // The statistics text has five lines: online or offline status, current
                        // and unique listeners, peak listeners, maximum listeners and bitrate.
                        shoutcast = getString(
                                stats.online != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + lineBreak +
                                getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(stats.currentListeners),
                                        Integer.valueOf(stats.uniqueListeners)) + lineBreak +
                                getString(R.string.metadata_peak_listeners,
                                        Integer.valueOf(stats.peakListeners)) +
                                lineBreak +
                                getString(R.string.metadata_max_listeners,
                                        Integer.valueOf(stats.maxListeners)) + lineBreak +
                                getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate));
                    } else {
                        trackInfoTitle = audioItem.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Empty or null messages are ignored, and the one Toast is created on first use and reused
     * afterwards.
     */
    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * If the menu exists the refresh action view is expanded and nothing is left pending;
     * otherwise refreshSpinning records the request for onCreateOptionsMenu.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            refreshSpinning = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            // Menu not ready yet; start the indicator once it is
            refreshSpinning = true;
        }
    }

    /**
     * The flag is cleared even when there is no menu item, so a pending spinner is not started
     * later.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    // Brings the service's playlist in line with a newly loaded one
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Installs a newly loaded list in the service; if the service holds another list object
        // that does not match the new one, the method returns and the service keeps its own list.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.equals(playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // When the old list's current index does not point at the item the service is
                    // playing, the index is found again in the new list, first by item and then by
                    // URI; -1 leaves the new list's index unchanged.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state so rows show the right
                // state after the swap.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            // The player type is set after every playlist handover, as in the other places that
            // hand a list to the service.
            audioService.playerType = 3;
        }
    }

    /*****************************************************/
    /********** Broadcast Receiver Inner Classes *********/
    /*****************************************************/

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this activity's list, so
            // another list's events never change these controls.
            if (!isPlaybackActive()) {
                return;
            }
            if ("com.brisarix.broadcast.STATE_CHANGED".equals(action)) {
                String stateString =
                        intent.getStringExtra("com.brisarix.extra.STATE");
                intent.getIntExtra("com.brisarix.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or not a PlaybackState name, so the
                // sender must always include it.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Stopped:
                        // On stop the progress and time are reset, the blinking ends with the time
                        // visible, and the title is blanked unless it already shows the no_track
                        // placeholder.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if ((blinker != null) && (timeCurrentView != null)) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // Erase the title text on stop
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // While preparing, the title shows the new track, pause is offered, and the
                    // time is reset.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if ((blinker != null) && (timeCurrentView != null)) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        // updatePlaybackUi also restarts the one-second progress loop that ended
                        // when playback paused or stopped.
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        if ((blinker != null) && (timeCurrentView != null)) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // Paused playback shows play again and blinks the elapsed time.
                        updatePlayButtons(false);
                        if (blinker!= null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // After any state change the cache rows are resynced and the list redrawn so row
                // icons follow the new state.
                syncCache();
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.brisarix.broadcast.POSITION_CHANGED".equals(action)) {
                // The service pushes seek positions; the seek bar is updated only if it was looked
                // up earlier.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.brisarix.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setTimeText(TimeFormatter.format(progress));
                } else {
                    int progress = intent.getIntExtra("com.brisarix.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(progress));
                }
            } else if ("com.brisarix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.brisarix.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder; while stopped, new text is blanked
                // instead, unless the title already shows that placeholder.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // Don't show new text while stopped
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.brisarix.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if("com.brisarix.broadcast.ERROR".equals(action)) {
                String errorMessage =
                        intent.getStringExtra("com.brisarix.extra.ERROR_MESSAGE");
                // Errors replace the title text; a missing message leaves the title unchanged.
                if(errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }   // onReceive
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brisarix.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.brisarix.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Decided before the list is replaced: the service should follow the new list if it
            // has none or holds the list being replaced.
            boolean changeServiceList = false;
            if ("com.brisarix.Radio234040.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                changeServiceList = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist newPlaylist = Radio234040_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The loaded list takes repeat off and the stored shuffle mode, is synced into
                    // the service, shown, and written back to JSON.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (changeServiceList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Update the activity status
                    updatePlaybackUi();
                    // The blink is restarted when the service is paused on this list, matching
                    // onServiceConnected.
                    if (audioService != null) {
                        if (isPlaybackActive()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.brisarix.Radio234040.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding the list from resources, which also saves
                // it.
                startPlaylistExpansion();
            } else if ("com.brisarix.Radio234040.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as after loading, except that no save is sent here, since the
                // expansion request already asked the manager to save; the spinner is hidden even
                // when no list arrived.
                changeServiceList = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist newPlaylist = Radio234040_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (changeServiceList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshSpinner();
            } else if ("com.brisarix.Radio234040.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.brisarix.Radio234040.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.brisarix.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        // Only an expansion error needs UI cleanup, since it is the only case
                        // where the refresh indicator may still be running.
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            // Ignore returned error
                            break;
                    }
                }
            }
        }
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        // The ad is refreshed on restart only for expandable playlists.
        if (playlistExpandable){
            AdManager.refresh();
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }           // onReceive
    }
    /**************************************************/
    /********** Audio Cache Async Task Class **********/
    /**************************************************/

    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by syncCache before execute; the background work reads the owner's playlist and
         * service fields directly.
         */
        Radio234040 owner;

        /**
         * Walks every playlist item with a cache record: corrects downloaded flags against files
         * on disk, downloads queued items when auto-download is on, marks playing or streaming
         * rows of non-current tracks as stopped, and sets the current track's state from the
         * service. Without a bound audio service only the file checks run.
         */
        @Override
        protected final Object doInBackground(final Object[] objects) {
            boolean changeMade = false;
            boolean cacheActive = false;
            boolean autoDownload = false;
            if (owner.playlist != null) {
                if (owner.cacheService != null) {
                    cacheActive = CachePreferences.isCacheEnabled();
                    autoDownload =
                            CachePreferences.isAutoDownloadEnabled();
                    if (owner.audioService != null) {
                        boolean isActivePlaylist =
                                owner.playlist.isSameAs(owner.audioService.getPlaylist());
                        // When this list is not the one playing, AudioItem.empty() is the
                        // comparison target for matches.
                        AudioItem currentTrack = isActivePlaylist ?
                                owner.audioService.getCurrentItem() :
                                AudioItem.empty();
                        int max = owner.playlist.size();
                        for (int pos = 0; pos < max; ++pos) {
                            // Checked per item so a cancel from syncCache or onStop stops the loop
                            // early.
                            if (isCancelled()) {
                                break;
                            }
                            AudioItem audioItem = owner.playlist.getItem(pos);
                            if (audioItem != null) {
                                String uri = audioItem.uri;
                                boolean isCurrent = audioItem.matches(currentTrack);
                                if (owner.cacheService.containsItem(uri)) {
                                    CacheItem item = owner.cacheService.getItem(uri);
                                    if (item.downloaded) {
                                        boolean exists = false;
                                        // File existence is checked only while caching is enabled;
                                        // with caching disabled exists stays false, so every
                                        // downloaded record is marked not downloaded.
                                        if (cacheActive) {
                                            if (owner.cacheService != null) {
                                                if (item.fileName != null) {
                                                    if (item.fileName.length() > 0) {
                                                        String path =
                                                                owner.cacheService.getFilePath(item.fileName);
                                                        File file = new File(path);
                                                        if (file.exists()) {
                                                            exists = true;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        if (!exists) {
                                            owner.cacheService.setDownloaded(uri,
                                                    false);
                                            changeMade = true;
                                        }
                                    } else {
                                        // A record in DOWNLOADED state without the flag gets the
                                        // flag if its file exists, or is reset to NONE if not;
                                        // either way the list must be redrawn.
                                        if (item.state ==
                                                CacheItem.CacheState.DOWNLOADED) {
                                            boolean exists = false;
                                            if (cacheActive) {
                                                if (owner.cacheService != null) {
                                                    if (item.fileName != null) {
                                                        if (item.fileName.length() > 0) {
                                                            String path =
                                                                    owner.cacheService.getFilePath(item.fileName);
                                                            File file = new File(path);
                                                            if (file.exists()) {
                                                                exists = true;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            if (exists) {
                                                owner.cacheService.setDownloaded(uri,
                                                        true);
                                            } else {
                                                owner.cacheService.setItemStatus(uri,
                                                        CacheItem.CacheState.NONE);
                                            }
                                            changeMade = true;
                                        }
                                    }
                                    // With auto-download on, queued items start downloading here,
                                    // excluding live streams and items that cannot be downloaded.
                                    if (autoDownload &&
                                            item.state ==
                                                    CacheItem.CacheState.QUEUED) {
                                        if (audioItem.isDownloadable()) {
                                            if (!audioItem.type.isLiveStream()) {
                                                owner.cacheService.download(audioItem.uri);
                                            }
                                        }
                                    } else {
                                        if (item.state ==
                                                CacheItem.CacheState.PLAYING ||
                                                item.state ==
                                                        CacheItem.CacheState.STREAMING) {
                                            // A playing or streaming mark on any track other than
                                            // the current one of the active list is turned into
                                            // STOPPED.
                                            if (!isActivePlaylist || !isCurrent) {
                                                owner.cacheService.setItemStatus(uri,
                                                        CacheItem.CacheState.STOPPED);
                                                changeMade = true;
                                            }
                                        }
                                    }
                                }
                                // The current track's state mirrors the service: streaming or
                                // playing while playing, paused while paused; a stopped service
                                // leaves it as is.
                                if (isActivePlaylist && isCurrent) {
                                    if (owner.audioService.isPlaying()) {
                                        if (owner.audioService.isStreaming()) {
                                            owner.cacheService.setItemStatus(uri,
                                                    CacheItem.CacheState.STREAMING);
                                            changeMade = true;
                                        } else {
                                            owner.cacheService.setItemStatus(uri,
                                                    CacheItem.CacheState.PLAYING);
                                            changeMade = true;
                                        }
                                    } else {
                                        if (owner.audioService.isPaused()) {
                                            owner.cacheService.setItemStatus(uri,
                                                    CacheItem.CacheState.PAUSED);
                                            changeMade = true;
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        int max = owner.playlist.size();
                        for (int pos = 0; pos < max; ++pos) {
                            if (isCancelled()) {
                                break;
                            }
                            AudioItem audioItem = owner.playlist.getItem(pos);
                            if (audioItem != null) {
                                String uri = audioItem.uri;
                                if (owner.cacheService.containsItem(uri)) {
                                    CacheItem item =
                                            owner.cacheService.getItem(uri);
                                    if (item.downloaded) {
                                        boolean exists = false;
                                        if (cacheActive) {
                                            if (owner.cacheService != null) {
                                                if (item.fileName != null) {
                                                    if (item.fileName.length() > 0) {
                                                        String path =
                                                                owner.cacheService.getFilePath(item.fileName);
                                                        File file = new File(path);
                                                        if (file.exists()) {
                                                            exists = true;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        if (!exists) {
                                            owner.cacheService.setDownloaded(uri,
                                                    false);
                                            changeMade = true;
                                        }
                                    } else {
                                        if (item.state ==
                                                CacheItem.CacheState.DOWNLOADED) {
                                            boolean exists = false;
                                            if (cacheActive) {
                                                if (owner.cacheService != null) {
                                                    if (item.fileName != null) {
                                                        if (item.fileName.length() > 0) {
                                                            String path =
                                                                    owner.cacheService.getFilePath(item.fileName);
                                                            File file = new File(path);
                                                            if (file.exists()) {
                                                                exists = true;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            if (exists) {
                                                owner.cacheService.setDownloaded(uri,
                                                        true);
                                            } else {
                                                owner.cacheService.setItemStatus(uri,
                                                        CacheItem.CacheState.NONE);
                                            }
                                            changeMade = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                }
            }
            // Reports whether any record changed, so onPostExecute redraws only when needed.
            return new Boolean(changeMade);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * A cancelled task never redraws, and an unchanged cache leaves the list as it is.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            Boolean changeMade = (Boolean) result;
            if (!isCancelled()) {
                if (changeMade) {
                    if (owner.recyclerView != null) {
                        RecyclerView.Adapter adapter =
                                owner.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
