/*
 * Shows a radio playlist screen and drives playback through a bound audio service, with a second
 * bound cache service tracking downloaded and playing states for each track. The playlist comes
 * from one of two places: a background playlist manager answers load, expand and save requests
 * with local broadcasts, or the playlist is built directly from resource arrays when it cannot
 * expand. Once bound, the audio service and this activity share the playlist object, and local
 * broadcasts from the service keep the controls, title and elapsed time in step. The context menu,
 * the track info dialog and the permission flow for setting a ringtone, notification or alarm
 * sound all pass a track index through the same pending fields. Services are bound and receivers
 * registered in onStart, and onStop undoes both, so every service call is guarded against a null
 * or unbound service.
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

public class Radio234039 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener
{
    private static boolean controlsVisible = true;
    /**
     * Static, so every instance of this screen shares one resolver; isParentReachable asks it with
     * the fixed key "material".
     */
    private static AndromoActivity.AndromoPreferences parentResolver = new AndromoActivity.AndromoPreferences();

    /**
     * Toolbar background colour from the last swatch that was not -1, also applied to the music
     * controls bar.
     */
    private int toolbarColor;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing so it
     * survives recreation in the saved state. The receivers compare it with the no_track string to
     * decide whether to blank the title.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; it stays set after an
     * unbind in onStop, so each use checks for null rather than relying on serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between the cache service connecting and disconnecting or being unbound; onStart binds
     * only while it is false.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one sync runs at a time: syncCache cancels the previous task before starting a new
     * one, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    // Track info
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog, captured in onSaveInstanceState and
     * reapplied by onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line stream statistics summary built by showTrackInfo, or empty when no statistics
     * were fetched; an empty value hides that section of the dialog.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; a non-null value means a fetch is under way and is saved
     * as a parcelable so a recreated activity counts the dialog as pending.
     */
    AudioItem trackInfoItem;
    /**
     * Running info fetch, kept so cancelling the progress dialog or destroying the activity can
     * cancel it.
     */
    BackgroundTask trackInfoTask;

    // URL that failed to deliver Shoutcast metadata; further attempts on it are skipped.
    volatile String lastBadHtml;

    private boolean playlistExpandable;					// Whether this playlist is expandable
    private boolean needsAutoPlay;						// Whether this playlist needs autoplay
    /**
     * Set true when the framework asks for a retained instance across a configuration change and
     * reset false in onPause.
     */
    private boolean configRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;						// Playlist refresh action menu item
    /**
     * Needed because a playlist expansion can start before the options menu exists;
     * onCreateOptionsMenu sees the flag and starts the progress wheel then.
     */
    private boolean startProgressWhenReady;					// Whether to show the progress wheel
    private boolean needRefreshAction;					// Whether this playlist has a refresh action
    /**
     * True while the track info dialog should show its contents; onPrepareDialog fills the dialog
     * only when it is set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * The list shown on screen; once the audio service holds an equivalent list the two may be the
     * same object, so changes to current index or modes reach the service too.
     */
    private Playlist playlist;
    private Playlist.PlaylistLoader pendingLoader;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means the station has not been resolved yet; onCreate fills it from StationNames and the
     * share actions use it as a fallback text.
     */
    int stationId = -1;
    /**
     * Action waiting on a permission (1 ringtone, 2 notification, 3 alarm, -1 none), paired with
     * pendingPermissionTrack; every dialog exit and permission result resets both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Refreshed from the stored playback mode on every onStart.
     */
    private PlaybackMode streamType = PlaybackMode.STREAM;
    /**
     * Created once and reused, so a new message replaces the text of a toast already on screen
     * instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Replaced by applyThemeColors once the toolbar theme or swatch colour is known;
     * themeTintColor follows it unless the theme supplies an accent.
     */
    private int themeColor = -536870913;
    private int themeTintColor = -536870913;
    /**
     * serviceBound means the connection is live; serviceBinding means bindService was called and
     * the reply may still be pending, which keeps onStart and playTrack from binding twice. onStop
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionShown = true;
    /**
     * Flips on every blink tick; the first tick after start hides the time because the flag starts
     * false.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on its thread; showTrackInfo and the
     * fetch error paths use it to touch dialogs from task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation recorded in onCreate from the default display.
     */
    private int displayRotation = -1;
    private int autoPlayTrack = -1;						// Index of track to play automatically, or -1

    /**
     * Connection to the audio service. On connect it picks which playlist instance both sides use,
     * refreshes the controls, and runs any pending auto-play before starting a cache sync.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder holds a reference to the service; the cast assumes the service bound here
            // returns that binder type.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            showsTimeText();
            updatePlaybackUi();
            // A paused service leaves the elapsed time blinking so the pause is visible after the
            // screen returns.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startTimeBlink();
            }
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already has a non-empty playlist equal in content to ours, its
                // instance is adopted so current index and state are shared; a non-empty playlist
                // that is not the same is left alone, and our playlist goes to the service only
                // when its own is null or empty.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        // isCacheEnabled returns a fixed false, so auto-start is turned off here.
                        audioService.setAutoStart(isCacheEnabled());
                        isCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(isCacheEnabled());
                }
                isCacheEnabled();
                // A track requested through the launch intent takes priority over the default
                // auto-play; this path returns early, so the cache sync at the end does not run on
                // it.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsAutoPlay = false;
                    return;
                }
                if (needsAutoPlay)
                {
                    // Track 0 starts only when the service is stopped or paused on a different
                    // playlist, so opening the screen does not interrupt something already playing
                    // or paused here.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                        playTrack(0);
                    needsAutoPlay = false;
                }
            }
            // Cache states depend on what the service is playing, so they are reconciled once the
            // service is known.
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService still holds the old reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; connecting points it at the shared cache file, folds in the
     * file named after this screen, and then reconciles cache states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // selectFile must run before mergeAndDelete so the merge has a target file.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio234039_cache.dat");
            isCacheEnabled();
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            // A pending loader is dropped once the cache service is gone.
            pendingLoader = null;
            isCacheEnabled();
        }
    };

    /**
     * An AsyncTask instance runs only once, so each sync needs a fresh task; the previous one is
     * cancelled first so two syncs never write states at once.
     */
    private void syncCache() {
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        // The task reads the playlist and both services through this reference when it runs, not
        // when it is created.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Each tick toggles the elapsed-time view between visible and invisible; startTimeBlink and
     * stopTimeBlink drive it when playback pauses and resumes.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Ticks once a second while the service is playing: reads the position, writes it to the seek
     * bar when present and to the elapsed-time text, and reschedules itself only while isPlaying
     * holds, so pausing ends the loop.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getPosition();
                    // -1 means no known position; the text then falls back to "0:00".
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(this, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time text is updated, and the next tick is posted on
                // the time view instead.
                showsTimeText();
                int pos = audioService.getPosition();
                if (pos != -1)
                {
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else
                {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    timeCurrentView.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Builds share text from an item's tags. With title "Song", album "A", no artist and year
     * "1999" the inner text is "Song (A, 1999)"; with only an artist it is "Song (B)". When the
     * item asks for its URI to be shared, a space and the URI follow. A missing title falls back
     * to the URI, and with neither the inner text is empty; the result is always passed through
     * the listening_to format.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlayingText = "";
        if (item != null && item.title != null && item.title.length() > 0)
        {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);
            String s = item.title;
            if (hasAlbum || hasArtist || hasYear)
            {
                s += " (";
                if (hasAlbum)
                {
                    s += album;
                    if (hasArtist)
                    {
                        s += ", " + artist;
                    }
                    if (hasYear)
                    {
                        s += ", " + year;
                    }
                } else if (hasArtist)
                {
                    s += artist;
                    if (hasYear)
                    {
                        s += ", " + year;
                    }
                } else if (hasYear)
                {
                    s += year;
                }
                s += ")";
            }
            if (item.shouldShareUri())
            {
                if (s.length() > 0)
                {
                    s += " ";
                }
                s += item.uri;
            }
            nowPlayingText = s;
        } else if (item != null && item.uri != null && item.uri.length() > 0)
        {
            // title is unknown or empty, show the uri
            nowPlayingText = item.uri;
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    // Sets the track as a ringtone, notification or alarm sound once storage permission is granted
    private void handlePermissionResult(int type, int trackIndex)
    {
        // The pair is stored before any prompt so the later dialog, settings or permission
        // callback knows which track and sound type to finish.
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale should be shown, a confirm dialog explains the
            // request first; OK asks for the permission, and cancel or back clears the pending
            // pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    {
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        return;
                                    }
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        ActivityCompat.requestPermissions(Radio234039.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                        return;
                                    }
                                    default:
                                    {
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        return;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
                return;
            }
            // No rationale is needed, so the permission is requested straight away with the type
            // as the request code.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
        // Permission already granted: types 1, 2 and 3 map to ringtone, notification and alarm
        // sound; any other value does nothing.
        switch (type)
        {
            case 1:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Called when an info fetch finishes, possibly off the main thread, so the dialog work is
     * posted to the handler. It clears the fetch state, closes the progress dialog, fills the
     * track info fields and opens the info dialog.
     */
    void showTrackInfo(final AudioItem item, final StreamStats metadataRec)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            Runnable runnable = new Runnable()
            {
                @Override
                public void run()
                {
                    // hide the progress dialog
                    Radio234039.this.removeDialog(AudioDialogs.DIALOG_PROGRESS_TRACK_INFO);
                    String shoutcastSummary;
                    // Reference comparison, so only the exact object StreamStats.empty() returns
                    // counts as having no statistics.
                    if (metadataRec != null && metadataRec != StreamStats.empty())
                    {
                        String nl = System.getProperty("line.separator");
                        if (metadataRec.getSongTitle().length() > 0)
                        {
                            // A stream song title is appended after a blank line: title "Radio X"
                            // and song "Tune" give "Radio X", two line separators, then "Tune".
                            trackInfoTitle = item.title + nl + nl + metadataRec.getSongTitle();
                        } else
                        {
                            trackInfoTitle = item.title;
                        }
                        // Five lines joined by the platform line separator: online status (online
                        // == 0 means offline), current and unique listeners, peak listeners,
                        // maximum listeners and bitrate.
                        shoutcastSummary = Radio234039.this.getString(metadataRec.online == 0 ?
                                R.string.metadata_status_offline : R.string.metadata_status_online) + nl +
                                Radio234039.this.getString(R.string.metadata_current_listeners,
                                        metadataRec.currentListeners, metadataRec.uniqueListeners) + nl +
                                Radio234039.this.getString(R.string.metadata_peak_listeners, metadataRec.peakListeners) + nl +
                                Radio234039.this.getString(R.string.metadata_max_listeners, metadataRec.maxListeners) + nl +
                                Radio234039.this.getString(R.string.metadata_bitrate, metadataRec.bitrate);
                    } else
                    {
                        // no shoutcast summary info
                        trackInfoTitle = item.title;
                        shoutcastSummary = "";
                    }
                    trackInfoShoutcast = shoutcastSummary;
                    // Artist, album and year are cleared so the dialog hides those sections for
                    // info that comes from this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Radio234039.this.showDialog(AudioDialogs.DIALOG_TRACK_INFO);
                    isNewTrackHtml(item.uri);
                }
            };
            handler.post(runnable);
        }
    }

    /**
     * The activity's playlist and the service's playlist can be distinct objects, so both get the
     * mode; it is then stored under PLAYLIST_MODE, where getPlaylistMode reads it first. A null or
     * empty message skips the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode playlistMode, String statusMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = playlistMode;
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = playlistMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.brisarix.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                // commit writes synchronously, so a getPlaylistMode call right after this already
                // sees the new value.
                editor.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0)
        {
            showToast(statusMessage);
        }
    }

    /**
     * The service takes the mode through its setter, and the activity's playlist field is set
     * directly; the choice is stored under REPEAT_MODE in the same preferences file as the shuffle
     * mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences("com.brisarix.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0)
        {
            showToast(statusMessage);
        }
    }

    /**
     * False without a bound cache service or with a null or empty path; otherwise the cache
     * service turns the stored file name into a full path whose existence is checked.
     */
    private boolean isCachedFileOnDisk(String path)
    {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * The same click listener serves both buttons, so callers tell OK from cancel by switching on
     * the button id; back or outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is shown: pause only when the service is playing and its
     * playlist is this one. The buttons are looked up lazily because onStop does not clear them
     * but onCreate may not have found them.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showPause;
        if (isPlaying && isPlayingThisPlaylist())
        {
            showPause = true;
        } else
        {
            showPause = false;
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            } else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * A null URI counts as not new, and any URI equal to the last failed one is skipped.
     */
    private boolean isNewTrackHtml(String html)
    {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Modifying system sounds needs the write-settings permission, which cannot be granted from a
     * dialog; OK opens the system settings screen for this package with request code 50, which
     * onActivityResult picks up.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex)
    {
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permissionIntent.setData(Uri.parse("package:com.brisarix"));
                                Radio234039.this.startActivityForResult(permissionIntent, 50);
                                return;
                            }
                            default:
                            {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                return;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Static entry point that forwards straight to showTrackInfo.
     */
    static void access$3100(Radio234039 radio, AudioItem item, StreamStats metadata)
    {
        radio.showTrackInfo(item, metadata);
    }

    // Hands the given playlist to the audio service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a bound service or a new playlist. When the service holds a
        // playlist that is not ours but has the same content, the service's current track is found
        // in the new playlist before the hand-over; a playlist with other content keeps playing
        // untouched.
        if (audioService != null && newPlaylist != null)
        {
            Playlist playlistService = audioService.getPlaylist();
            if (playlistService != null)
            {
                Playlist.prepare();
                if (!playlistService.equals(playlist))
                {
                    if (!playlistService.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // The service playlist's own index is trusted only when it points at the item
                    // the service is actually playing; otherwise the new playlist is searched by
                    // item, then by URI. For example, a current item found at position 4 sets
                    // index 4; not found leaves -1 and the index is not touched.
                    int currentTrack = playlistService.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(playlistService.getItem(currentTrack), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1)
                            {
                                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else
                        {
                            currentTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrack))
                    {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // Playback state is copied whenever the service already had a playlist, so the new
                // instance reports playing or paused correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private static boolean showsTimeText()
    {
        return true;
    }

    /**
     * -1 means no colour was supplied, so the text colour of the toolbar theme is used; if that
     * theme attribute is missing the previous themeColor stays. The tint colour takes the theme's
     * accent with themeColor as fallback, then play, pause and stop icons and the title and time
     * text are recoloured.
     */
    private void applyThemeColors(int newThemeColor)
    {
        if (newThemeColor == -1)
        {
            // resolve the color from the toolbar theme
            int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0)
            {
                newThemeColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarThemeId));
                this.themeColor = newThemeColor;
            }
        } else
        {
            this.themeColor = newThemeColor;
        }
        themeTintColor = this.themeColor;
        int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
        {
            themeTintColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, toolbarThemeId), this.themeColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView1 = (TextView) findViewById(R.id.track_title);
        if (textView1 != null)
        {
            textView1.setTextColor(this.themeColor);
        }
        textView1 = (TextView) findViewById(R.id.time_current);
        if (textView1 != null)
        {
            textView1.setTextColor(this.themeColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null)
        {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order and each failure shows its own toast: storage must be mounted, the index
     * valid, the item not a live stream, and a ringtone needs telephony. Only then is the ringtone
     * service started with the item, the playlist folder and the sound type.
     */
    private void setTrackAsSound(int trackIndex, int type)
    {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState))
        {
            AudioItem item;
            if (playlist != null)
            {
                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                } else
                {
                    item = null;
                }
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else
                    {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.brisarix.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.brisarix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.brisarix.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(serviceIntent);
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up lazily and cached; if the layout has no such view the text is silently
     * dropped.
     */
    private void setCurrentTimeText(String text)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }

    private static boolean showsNowPlayingText()
    {
        return true;
    }

    /**
     * Marks the track current, hands the whole playlist to the service and asks the service to
     * play that index. The item is fetched through the adapter, so with no adapter or an
     * out-of-range index nothing is sent. If the service is not bound yet, binding is started and
     * the UI refresh is left to onServiceConnected.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if (trackItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // Auto-start is switched off because an explicit play request follows.
            audioService.setAutoStart(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.brisarix.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // updatePlaybackUi only reloads the title when this cached view is null, so clearing
            // it makes the next refresh show the new track's title.
            trackTitleView = null;
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setTrackTitle(String text)
    {
        // Stored first so the saved state keeps the text even if the view cannot be found.
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    private static boolean isCacheEnabled()
    {
        // Returns a fixed false, so every setAutoStart(isCacheEnabled()) call passes false.
        return false;
    }

    private static Playlist.RepeatMode getDefaultRepeatMode()
    {
        // Loaded and expanded playlists get this mode rather than the stored REPEAT_MODE
        // preference.
        return Playlist.RepeatMode.OFF;
    }

    private static boolean isSeekEnabled()
    {
        return false;
    }

    /**
     * Maps a RingtoneManager type to its display name; alarm is checked first, ringtone and
     * notification go through the switch, and any other type throws IllegalArgumentException.
     * handlePermissionResult and the permission callback pass only the three valid types.
     */
    private String getSoundTypeName(int type)
    {
        int nameId;
        if (type != RingtoneManager.TYPE_ALARM)
        {
            switch (type)
            {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else
        {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    private static String getAnalyticsEvent()
    {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Registers an empty placeholder playlist with path, modes and an id equal to this class name
     * as the manager's current one, then asks the manager to expand it from the four resource
     * arrays and save the result. The expanded list comes back as a PLAYLIST_EXPANDED broadcast,
     * which also stops the progress wheel started here.
     */
    private void startPlaylistExpand()
    {
        Intent expandIntent = new Intent("com.brisarix.Radio234039.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio234039_PlaylistManager.class);

        // The builder must be registered before startService so the manager finds it when the
        // expand intent arrives.
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.path = "Radio234039/radio_playlist_804846_516441_234039";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio234039_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.brisarix.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio234039_track_files);
        expandIntent.putExtra("com.brisarix.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio234039_track_titles);
        expandIntent.putExtra("com.brisarix.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio234039_track_descriptions);
        expandIntent.putExtra("com.brisarix.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio234039_track_types);
        expandIntent.putExtra("com.brisarix.PlaylistManager.extra.FILENAME", "Radio234039_playlist.json");
        expandIntent.putExtra("com.brisarix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startProgressIfNeeded();
    }

    /**
     * Shows the current playlist in the list, creating the adapter the first time and swapping its
     * playlist afterwards, then scrolls to the index savePosition stored. When the service is
     * bound it also runs any pending auto-play, using the same rule as onServiceConnected: play
     * only if the service is stopped or paused on another playlist.
     */
    private void updateTrackList()
    {
        if (recyclerView == null)
        {
            return;
        }

        // set the adapter
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio234039));
        } else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // Missing preference scrolls to the top (index 0).
            int scrollIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                // Cleared whether or not it played, so the launch request runs at most once.
                autoPlayTrack = -1;
            } else
            {
                if (!needsAutoPlay)
                {
                    // needsAutoPlay is left alone here, so a later call can still auto-play once a
                    // playlist and service exist.
                    return;
                }
                boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist))
                {
                    playTrack(0);
                }
            }
            needsAutoPlay = false;
        }
    }

    /**
     * The stored preference wins; without one the mode comes from our playlist, then the service,
     * then SEQUENTIAL. A stored string that names no enum constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode playlistMode = null;
        String savedMode = getSharedPreferences("com.brisarix.AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null);
        if (savedMode != null)
        {
            playlistMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (playlistMode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playlistMode;
    }

    /**
     * Stores the first fully visible row for updateTrackList to restore, plus the playlist's
     * playback state name and current index. If no row is fully visible, -1 becomes 0 so the list
     * reopens at the top.
     */
    private void savePosition()
    {
        if (layoutManager != null)
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1)
            {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        // Compares content with isSameAs, not identity, so an equivalent copy held by the service
        // still counts as this playlist.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // Before API 23 (M) write-settings is granted at install, so no runtime check exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void stopTimeBlink()
    {
        if (blinkTimer != null && timeCurrentView != null)
        {
            // The view is forced visible so stopping mid-blink never leaves the time hidden.
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private boolean hasPhoneService()
    {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null telephony manager counts as having phone service; only PHONE_TYPE_NONE, as on
        // devices without a radio, returns false.
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expanding the refresh item's action view shows the progress wheel; if the menu has not been
     * created yet the request is deferred through startProgressWhenReady.
     */
    private void startProgressIfNeeded()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the wheel if shown and drops any deferred request, so a later menu creation does
     * not restart it.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Puts the seek bar and time text back to zero, looking the seek bar up if onStop cleared it.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Does nothing unless the service is playing this playlist. With a current track it shows the
     * title (only when the title view is not cached yet) and the position, and starts the
     * one-second progress loop while playing; without one the time reads "0:00". The play and
     * pause buttons are synced either way.
     */
    private void updatePlaybackUi()
    {
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.hasCurrentTrack())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                setCurrentTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null)
                {
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            } else
            {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The manager reads the playlist from its static current slot, so setCurrentPlaylist must come
     * before startService; completion is reported as PLAYLIST_SAVED.
     */
    private void savePlaylist()
    {
        Intent savePlaylistIntent = new Intent("com.brisarix.Radio234039.PlaylistManager.action.SAVE", null, this,
                Radio234039_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.brisarix.PlaylistManager.extra.FILENAME", "Radio234039_playlist.json");
        Radio234039_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    private void startTimeBlink()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    @Override
    public final void onTrackClick(int trackIndex)
    {
        // Negative indices are ignored.
        if (trackIndex < 0)
        {
            return;
        }
        playTrack(trackIndex);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * The menu item id carries the track index and the group id carries the action (6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share), which onContextItemSelected decodes. Info needs
     * a non-null item, the ringtone entry also needs telephony, and an invalid index adds nothing.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int trackIndex)
    {
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneService())
            {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
            {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled)
            {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio234039_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared resolver with the key "material".
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code used when opening the write-settings screen; if the grant now
        // holds and a request is pending, the flow continues into the storage permission step,
        // otherwise the pending pair is dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
                {
                    handlePermissionResult(pendingPermissionType, pendingPermissionTrack);
                }
            } else
            {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Play sends the playlist and its current index (0 without a playlist) to the service.
     * Previous and next go to the service when it is playing this playlist; otherwise they only
     * move the local selection and redraw the rows.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.brisarix.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    playIntent.putExtra("com.brisarix.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev)
            {
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle)
            {
                // Toggles from the mode getPlaylistMode reports, so the stored preference decides
                // the current state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist or mode
                // the cycle starts from OFF.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track index set when the menu was built; -1 means the item was not
        // built for a track, so the base class handles it.
        int trackIndex = item.getItemId();
        if (trackIndex == -1)
        {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId)
        {
            case 6: // track info
            {
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null)
                    {
                        selectedItem.type.isLiveStream();
                        trackInfoItem = selectedItem;
                        // The item is stored first because onPrepareDialog starts the fetch from
                        // trackInfoItem when the progress dialog is shown.
                        showDialog(AudioDialogs.DIALOG_PROGRESS_TRACK_INFO);
                    }
                }
                return true;
            }
            case 1: // ringtone
            {
                // Each sound action asks for the write-settings grant first when missing,
                // otherwise goes to the storage permission step; a disabled entry still consumes
                // the selection.
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        handlePermissionResult(1, trackIndex);
                    } else
                    {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                return true;
            }
            case 2: // notification sound
            {
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        handlePermissionResult(2, trackIndex);
                    } else
                    {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                return true;
            }
            case 3: // alarm sound
            {
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        handlePermissionResult(3, trackIndex);
                    } else
                    {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                return true;
            }
            case 4: // share
            {
                if (shareMenuEnabled)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null)
                        {
                            // The share text uses the item's tags and URI; if it comes back empty
                            // the station name is used instead.
                            String nowPlayingText = buildNowPlayingText(selectedItem);
                            if (nowPlayingText.length() == 0)
                            {
                                nowPlayingText = getString(R.string.listening_to,
                                        StationNames.getStationName(this, stationId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                return true;
            }
            // Downloads the track and plays it when done. The service play request is wrapped in a
            // PendingIntent, along with a load intent for the saved playlist file, so playback can
            // start even after this screen is gone. Each PendingIntent gets a fresh request code
            // from IdGenerator so the system does not reuse an earlier one with the same intent.
            case 11: // download, then play when finished
            {
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                    {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = selectedItem.title;
                        Intent autoPlayIntent = new Intent("com.brisarix.audio.action.PLAY", null,
                                this, AudioService.class);
                        autoPlayIntent.putExtra("com.brisarix.extra.TRACK_INDEX", trackIndex);
                        autoPlayIntent.putExtra("com.brisarix.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                        {
                            autoPlayIntent.putExtra("com.brisarix.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        autoPlayIntent.putExtra("com.brisarix.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio234039_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty())
                        {
                            autoPlayIntent.putExtra("com.brisarix.extra.TITLE", trackTitle);
                        }
                        Intent loadPlaylistIntent = Radio234039_PlaylistManager.createLoadIntent(
                                this, "Radio234039_playlist.json");
                        autoPlayIntent.putExtra("com.brisarix.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                        PendingIntent pendingAutoPlayIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                        if (pendingAutoPlayIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service gets the download directly; otherwise the same
                        // request goes out as a service intent.
                        if (audioCacheService != null)
                        {
                            audioCacheService.enqueueDownload(selectedItem.uri, false, true, pendingAutoPlayIntent);
                        } else
                        {
                            Intent serviceIntent = new Intent("com.brisarix.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.brisarix.extra.FROM_URI", selectedItem.uri);
                            serviceIntent.putExtra("com.brisarix.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.brisarix.extra.AUTOPLAY_INTENT", pendingAutoPlayIntent);
                            startService(serviceIntent);
                        }
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            }
            // Adds the track to the cache with no auto-play; live streams and non-downloadable
            // items are skipped.
            case 12: // add to cache
            {
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(selectedItem.uri);
                            return true;
                        }
                        Intent serviceIntent = new Intent("com.brisarix.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.brisarix.extra.FROM_URI", selectedItem.uri);
                        serviceIntent.putExtra("com.brisarix.extra.AUTOPLAY", false);
                        startService(serviceIntent);
                        return true;
                    }
                }
                return true;
            }
            case 13: // cancel download
            {
                // Cancelling needs the bound cache service; without it the selection is consumed
                // with no effect.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null)
                    {
                        audioCacheService.cancelDownload(selectedItem.uri);
                        return true;
                    }
                }
                return true;
            }
            case 14:
            case 15: // play
            {
                playTrack(trackIndex);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;
            }
            case 16: // pause
            {
                // Pause and stop act only when the service's playlist is this one and the chosen
                // track is its current track.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            }
            case 17: // stop
            {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            }
            // Rewinds a track: the current track is stopped first, and in both cases its saved
            // cache progress is reset to 0. The rows are redrawn only when something was reset.
            case 18: // restart
            {
                if (audioService != null && playlist != null)
                {
                    boolean restarted = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        restarted = true;
                    } else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        restarted = true;
                    }
                    if (restarted)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            // Removes the cached file through the bound service, or through a delete intent when
            // it is not bound.
            case 19: // remove from cache
            {
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteItem(selectedItem.uri);
                            return true;
                        }
                        Intent serviceIntent = new Intent("com.brisarix.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.brisarix.extra.FROM_URI", selectedItem.uri);
                        startService(serviceIntent);
                        return true;
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up the controls and list, restores dialog and title state from the saved bundle, reads
     * launch extras, then gets the playlist either by asking the manager to load it or by building
     * it straight from resources. The service binding itself waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio234039_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            // If the controls layout cannot be inflated the stub is hidden so no empty space
            // remains.
            if (viewStub.inflate() == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1)
        {
            stationId = StationNames.getStationId(this);
        }

        // true when the track info dialog was showing or being prepared
        boolean trackInfoPending;
        if (savedInstanceState != null)
        {
            // Also true when an info fetch was under way, so the reload below does not discard
            // cached metadata.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
            {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else
        {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else
        {
            fromNotification = false;
        }

        // Set up the playlist
        needsAutoPlay = (savedInstanceState == null && !fromNotification);
        // While the manager is busy loading, its PLAYLIST_LOADED broadcast delivers the playlist
        // instead.
        if (!Radio234039_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio234039_track_types, R.array.Radio234039_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Load the playlist
                long maxAgeMillis = (!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
                Intent loadIntent = new Intent("com.brisarix.Radio234039.PlaylistManager.action.LOAD", null,
                        this, Radio234039_PlaylistManager.class);
                loadIntent.putExtra("com.brisarix.PlaylistManager.extra.FILENAME", "Radio234039_playlist.json");
                loadIntent.putExtra("com.brisarix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
                startService(loadIntent);
            } else
            {
                // build the playlist from resources
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                expander.path = "Radio234039/radio_playlist_804846_516441_234039";
                Playlist.PlaylistBuilder resourceExpander = expander.fromResources(this, R.array.Radio234039_track_files,
                        R.array.Radio234039_track_titles, R.array.Radio234039_track_descriptions, R.array.Radio234039_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();

                playlist = resourceExpander.build();

                // Display the tracks
                updateTrackList();
            }
        } else
        {
            // After recreation these flags came from the saved bundle, so they are only recomputed
            // on a fresh start.
            if (savedInstanceState == null)
            {
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this,
                        R.array.Radio234039_track_types, R.array.Radio234039_track_files);
            }

            // Playlist manager is busy expanding
            if (Radio234039_PlaylistManager.isExpanding(this))
            {
                startProgressIfNeeded();
            }
        }
        // Volume keys adjust the music stream even while nothing plays.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the colour from the toolbar theme until a swatch
        // arrives.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: the info dialog's view is kept in trackInfoView so onPrepareDialog can fill
     * it on each showing, and closing it clears showingTrackInfo. Cancelling the progress dialog
     * cancels a running fetch and removes the dialog so the next request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case AudioDialogs.DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
            case AudioDialogs.DIALOG_PROGRESS_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            Radio234039.this.removeDialog(AudioDialogs.DIALOG_PROGRESS_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is forced onto the toolbar with its icon; when sharing is off the item is
        // removed.
        if (shareOptionShown)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }

        // refresh: show progress if it is currently busy expanding
        if (needRefreshAction)
        {
            // Kept so startProgressIfNeeded and hideRefreshProgress can reach it later; a deferred
            // progress request is honoured here.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startProgressIfNeeded();
            }
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // Cancels any running info fetch so its callback does not reach a destroyed activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items this screen handles return true; anything left unhandled goes to the base class. The
     * shuffle items leave handled false, so the base class also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                // This entry always shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh:
            {
                // The scroll position is saved before expanding, so the rebuilt list reopens at
                // the same row.
                savePosition();
                startPlaylistExpand();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.share:
            {
                // Share text prefers the service's now-playing text (ignoring the no_track
                // placeholder) plus the current item's URI when it should be shared; otherwise it
                // comes from the playlist's current item; empty text falls back to the station
                // name.
                String nowPlayingText = "";
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0
                            && !trackName.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = getString(R.string.listening_to, trackName);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.shouldShareUri())
                    {
                        if (nowPlayingText.length() > 0)
                        {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                // fall back to the station name
                if (nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.listening_to, StationNames.getStationName(this, stationId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }

            default:
                break;
        }
        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the scroll row and playback state each time the screen leaves the foreground.
        savePosition();
        configRetained = false;
    }

    /**
     * For the info dialog it writes the stored fields into the view, showing each section's
     * heading, line and text only when its value is non-empty. For the progress dialog it starts
     * the fetch that fits the stored item, and each path ends in showTrackInfo or an error
     * runnable.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == AudioDialogs.DIALOG_TRACK_INFO)
        {
            // Skipped when the dialog is being restored without contents or its view was not
            // inflated.
            if (!showingTrackInfo || trackInfoView == null)
            {
                return;
            }
            TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (tv != null)
            {
                String dialogTitle;
                if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                {
                    dialogTitle = trackInfoTitle;
                } else
                {
                    dialogTitle = getString(R.string.track_has_no_title);
                }
                tv.setText(dialogTitle);
            }
            View trackInfoArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View trackInfoArtistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView trackInfoArtistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (trackInfoArtistHeading != null)
                {
                    trackInfoArtistHeading.setVisibility(View.VISIBLE);
                }
                if (trackInfoArtistLine != null)
                {
                    trackInfoArtistLine.setVisibility(View.VISIBLE);
                }
                if (trackInfoArtistText != null)
                {
                    trackInfoArtistText.setText(trackInfoArtist);
                    trackInfoArtistText.setVisibility(View.VISIBLE);
                }
            } else
            {
                if (trackInfoArtistHeading != null)
                {
                    trackInfoArtistHeading.setVisibility(View.GONE);
                }
                if (trackInfoArtistLine != null)
                {
                    trackInfoArtistLine.setVisibility(View.GONE);
                }
                if (trackInfoArtistText != null)
                {
                    trackInfoArtistText.setVisibility(View.GONE);
                }
            }
            View trackInfoAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
            View trackInfoAlbumLine = trackInfoView.findViewById(R.id.album_line);
            TextView trackInfoAlbumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (trackInfoAlbumHeading != null)
                {
                    trackInfoAlbumHeading.setVisibility(View.VISIBLE);
                }
                if (trackInfoAlbumLine != null)
                {
                    trackInfoAlbumLine.setVisibility(View.VISIBLE);
                }
                if (trackInfoAlbumText != null)
                {
                    trackInfoAlbumText.setText(trackInfoAlbum);
                    trackInfoAlbumText.setVisibility(View.VISIBLE);
                }
            } else
            {
                if (trackInfoAlbumHeading != null)
                {
                    trackInfoAlbumHeading.setVisibility(View.GONE);
                }
                if (trackInfoAlbumLine != null)
                {
                    trackInfoAlbumLine.setVisibility(View.GONE);
                }
                if (trackInfoAlbumText != null)
                {
                    trackInfoAlbumText.setVisibility(View.GONE);
                }
            }
            View trackInfoYearHeading = trackInfoView.findViewById(R.id.year_heading);
            View trackInfoYearLine = trackInfoView.findViewById(R.id.year_line);
            TextView trackInfoYearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (trackInfoYearHeading != null)
                {
                    trackInfoYearHeading.setVisibility(View.VISIBLE);
                }
                if (trackInfoYearLine != null)
                {
                    trackInfoYearLine.setVisibility(View.VISIBLE);
                }
                if (trackInfoYearText != null)
                {
                    trackInfoYearText.setText(trackInfoYear);
                    trackInfoYearText.setVisibility(View.VISIBLE);
                }
            } else
            {
                if (trackInfoYearHeading != null)
                {
                    trackInfoYearHeading.setVisibility(View.GONE);
                }
                if (trackInfoYearLine != null)
                {
                    trackInfoYearLine.setVisibility(View.GONE);
                }
                if (trackInfoYearText != null)
                {
                    trackInfoYearText.setVisibility(View.GONE);
                }
            }
            View trackInfoShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View trackInfoShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView trackInfoShoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (trackInfoShoutcastHeading != null)
                {
                    trackInfoShoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (trackInfoShoutcastLine != null)
                {
                    trackInfoShoutcastLine.setVisibility(View.VISIBLE);
                }
                if (trackInfoShoutcastText != null)
                {
                    trackInfoShoutcastText.setText(trackInfoShoutcast);
                    trackInfoShoutcastText.setVisibility(View.VISIBLE);
                }
            } else
            {
                if (trackInfoShoutcastHeading != null)
                {
                    trackInfoShoutcastHeading.setVisibility(View.GONE);
                }
                if (trackInfoShoutcastLine != null)
                {
                    trackInfoShoutcastLine.setVisibility(View.GONE);
                }
                if (trackInfoShoutcastText != null)
                {
                    trackInfoShoutcastText.setVisibility(View.GONE);
                }
            }
            View trackInfoDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View trackInfoDescriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView trackInfoDescriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (trackInfoDescriptionHeading != null)
                {
                    trackInfoDescriptionHeading.setVisibility(View.VISIBLE);
                }
                if (trackInfoDescriptionLine != null)
                {
                    trackInfoDescriptionLine.setVisibility(View.VISIBLE);
                }
                if (trackInfoDescriptionText != null)
                {
                    trackInfoDescriptionText.setText(trackInfoDescription);
                    trackInfoDescriptionText.setVisibility(View.VISIBLE);
                    final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (sv != null)
                    {
                        // Posting defers the scroll until the view has been laid out, so the
                        // restored offset is applied to the measured content.
                        sv.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                sv.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else
            {
                if (trackInfoDescriptionHeading != null)
                {
                    trackInfoDescriptionHeading.setVisibility(View.GONE);
                }
                if (trackInfoDescriptionLine != null)
                {
                    trackInfoDescriptionLine.setVisibility(View.GONE);
                }
                if (trackInfoDescriptionText != null)
                {
                    trackInfoDescriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == AudioDialogs.DIALOG_PROGRESS_TRACK_INFO)
        {
            AudioItem audioItem = trackInfoItem;
            if (audioItem != null)
            {
                // For a live stream the stream statistics are fetched unless this URI failed
                // before, in which case the dialog shows at once with empty statistics.
                if (audioItem.type.isLiveStream())
                {
                    if (isNewTrackHtml(audioItem.uri))
                    {
                        trackInfoItem = audioItem;
                        Radio234039MetadataCallback listener = new Radio234039MetadataCallback(this, audioItem);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(audioItem.uri);
                        return;
                    }
                    showTrackInfo(audioItem, StreamStats.empty());
                    return;
                }
                trackInfoItem = audioItem;
                Radio234039TrackInfoCallback listener = new Radio234039TrackInfoCallback(this, audioItem);
                // Bundled assets are read through a file descriptor under the playlist folder;
                // other items are probed by URI with a stream task.
                if (audioItem.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try
                    {
                        String trackUri = audioItem.uri;
                        String audioFolder = playlist.folder;
                        // A folder "music" and URI "a.mp3" open "music/a.mp3"; a null or empty
                        // folder uses the URI alone.
                        String filePath = (audioFolder != null && !"".equals(audioFolder)) ? audioFolder + "/" + trackUri : trackUri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                        return;
                    } catch (IOException e)
                    {
                        // A missing asset clears the fetch state and posts a runnable in place of
                        // the info dialog.
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null)
                        {
                            handler.post(new Radio234039TrackInfoRunnable(this, audioItem));
                        }
                        return;
                    }
                }
                StreamInfoTask streamTask = new StreamInfoTask(listener);
                trackInfoTask = streamTask;
                streamTask.execute(audioItem.uri);
                return;
            }
            // No item is stored (for example after the fetch state was cleared), so an error
            // runnable is posted instead.
            if (handler != null)
            {
                handler.post(new Radio234039TrackErrorRunnable(this));
            }
        }
    }

    private static class AudioDialogs
    {
        /**
         * Dialog ids passed to showDialog, removeDialog and the dialog callbacks.
         */
        static final int DIALOG_TRACK_INFO = 2;
        static final int DIALOG_PROGRESS_TRACK_INFO = 3;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1 to 3 are the sound types handlePermissionResult used; a grant finishes
        // the stored track, a denial does nothing, and the pending pair is cleared in every case.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // The ad refresh runs only for expandable playlists.
        if (playlistExpandable)
        {
            AdManager.refresh();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being kept across a configuration change; onPause resets the
        // flag.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back; the dialog scroll offset is captured only while the
     * info dialog is showing, otherwise the last known value is saved with the other fields.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null)
            {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        // Binds the audio and cache services unless already bound or binding, registers the three
        // local receivers once each, and refreshes the controls. The service connections then
        // finish the playlist hand-over and cache sync.
        super.onStart();
        // The playback mode is read again here so changes made on another screen apply when this
        // one returns.
        streamType = PodcastPreferences.getPlaybackMode(this);
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent startIntent = new Intent("com.brisarix.audio.action.START", null, this, AudioService.class);
            // The player type extra tells the service which kind of player asked for the binding.
            startIntent.putExtra("com.brisarix.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound)
            bindService(new Intent("com.brisarix.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.brisarix.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.brisarix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.brisarix.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.brisarix.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.brisarix.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.brisarix.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.brisarix.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.brisarix.Radio234039.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.brisarix.Radio234039.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.brisarix.Radio234039.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.brisarix.Radio234039.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.brisarix.Radio234039.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving, so edits such as
        // modes survive.
        if (playlistExpandable && !Radio234039_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding and unregistering here mirrors onStart, so the next onStart binds and
        // registers again from a clean state.
        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so they are looked up again after the screen comes back.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * A swatch background of -1 leaves the controls' background alone; the text colour always goes
     * to applyThemeColors, which resolves it from the theme when it is -1.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null)
            {
                ll.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String setRingtoneAction = intent.getAction();
            if (!"com.brisarix.SetRingtoneService.RINGTONE_SET".equals(setRingtoneAction))
            {
                "com.brisarix.SetRingtoneService.ERROR".equals(setRingtoneAction);
            }
        }
    }

    // Responds to playlist manager events
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();
            boolean updateServicePlaylist = false;
            if ("com.brisarix.Radio234039.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction))
            {
                // Decided before the playlist is replaced, because it compares the service's list
                // with the old one; the service is then pointed at the new instance only if it had
                // none or the same content.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
                {
                    updateServicePlaylist = true;
                }
                // keep the current repeat and shuffle modes for the new playlist
                Playlist.RepeatMode savedRepeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode savedPlaylistMode = getPlaylistMode();
                Playlist newPlaylist = Radio234039_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedPlaylistMode;
                    syncServicePlaylist(playlist);
                    updateTrackList();
                    savePlaylist();
                    if (updateServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isSeekEnabled();
                    showsTimeText();
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startTimeBlink();
                    }
                    isCacheEnabled();
                }
                return;
            }
            if ("com.brisarix.Radio234039.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction))
            {
                startPlaylistExpand();
                return;
            }
            if ("com.brisarix.Radio234039.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction))
            {
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
                {
                    updateServicePlaylist = true;
                }
                Playlist.RepeatMode savedRepeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode savedPlaylistMode = getPlaylistMode();
                Playlist newPlaylist = Radio234039_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedPlaylistMode;
                    syncServicePlaylist(playlist);
                    updateTrackList();
                    if (updateServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }
                hideRefreshProgress();
                return;
            }
            if (!"com.brisarix.Radio234039.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)
                    && "com.brisarix.Radio234039.PlaylistManager.broadcast.ERROR".equals(intentAction))
            {
                String status = intent.getStringExtra("com.brisarix.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // The status string must name a PlaylistStatus constant, or valueOf throws
                    // IllegalArgumentException.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isCacheEnabled();
        }
    }

    /**
     * Mirrors service events into the controls, but only while the service is playing this
     * playlist, so events for another screen's playlist change nothing here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();

            // only update the view when this playlist is playing
            if (!isPlayingThisPlaylist())
            {
                return;
            }
            if ("com.brisarix.broadcast.STATE_CHANGED".equals(intentAction))
            {
                String playbackState = intent.getStringExtra("com.brisarix.extra.STATE");
                intent.getIntExtra("com.brisarix.extra.PLAYER_TYPE", 0);
                // The state extra is parsed by enum name; Preparing already shows the pause button
                // because playback is about to start.
                switch (AudioService.PlaybackState.valueOf(playbackState))
                {
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped:
                    {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // On stop the title is blanked unless it currently reads the no_track
                        // placeholder.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing:
                    {
                        isSeekEnabled();
                        showsTimeText();
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    }
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    }
                    default:
                        break;
                }
                // Any state change can alter which item is playing, so cache states are reconciled
                // and all rows redrawn.
                syncCache();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.brisarix.broadcast.POSITION_CHANGED".equals(intentAction))
            {
                if (seekBar != null)
                {
                    // A missing position extra reads as 0, which shows "0:00".
                    int progress = intent.getIntExtra("com.brisarix.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                    return;
                }
                showsTimeText();
                int progress = intent.getIntExtra("com.brisarix.extra.SEEK_POSITION", 0);
                setCurrentTimeText(TimeFormatter.format(progress));
                return;
            }
            if ("com.brisarix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction))
            {
                showsNowPlayingText();
                String trackTitle = intent.getStringExtra("com.brisarix.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder; non-empty text is blanked while the
                // service is stopped, unless the title already reads the placeholder.
                if (trackTitle != null && trackTitle.length() != 0)
                {
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                    {
                        trackTitle = "";
                    }
                } else
                {
                    trackTitle = getString(R.string.no_track);
                }
                setTrackTitle(trackTitle);
                return;
            }
            // An error message replaces the title; a TRACK_CHANGED broadcast leaves the screen as
            // it is.
            if (!"com.brisarix.broadcast.TRACK_CHANGED".equals(intentAction)
                    && "com.brisarix.broadcast.ERROR".equals(intentAction))
            {
                String errorMessage = intent.getStringExtra("com.brisarix.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by syncCache before execute; the background work reads the playlist and both
         * services through it.
         */
        Radio234039 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean dataChanged = false;
            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                // Both flags are read once per run; with file verification off, every entry marked
                // downloaded is reset to not downloaded below.
                boolean cacheVerifyFiles = CachePreferences.isCacheEnabled();
                boolean cacheRestartQueued = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another playlist, a placeholder item stands in for
                    // the current one, for the match below.
                    AudioItem currentAudioItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    dataChanged = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            boolean isCurrentSong = audioItem.matches(currentAudioItem);
                            if (activity.audioCacheService.containsItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // An entry marked downloaded whose file cannot be confirmed on
                                // disk is marked not downloaded; one in state DOWNLOADED without
                                // the flag is either flagged downloaded when the file exists or
                                // reset to NONE.
                                if (cacheItem.downloaded)
                                {
                                    if (!(cacheVerifyFiles && activity.isCachedFileOnDisk(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cacheVerifyFiles && activity.isCachedFileOnDisk(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued downloadable items that are not
                                // live streams are restarted; otherwise an entry showing PLAYING
                                // or STREAMING for a track that is not the one playing here is set
                                // to STOPPED.
                                if (cacheRestartQueued && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrentSong))
                                {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }
                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused; a stopped service leaves it
                            // unchanged.
                            if (playingThisPlaylist && isCurrentSong)
                            {
                                CacheItem.CacheState itemState;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        itemState = CacheItem.CacheState.STREAMING;
                                    } else
                                    {
                                        itemState = CacheItem.CacheState.PLAYING;
                                    }
                                } else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    itemState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, itemState);
                                dataChanged = true;
                            }
                        }
                    }
                } else
                {
                    // Without the audio service only the downloaded flags and files are
                    // reconciled, by the same rules as above.
                    int count = activity.playlist.size();
                    dataChanged = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.containsItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    if (cacheVerifyFiles && activity.isCachedFileOnDisk(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (cacheVerifyFiles && activity.isCachedFileOnDisk(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                dataChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null)
            {
                AudioCacheService audioCacheLoc = activity.audioCacheService;
            }
            // Boxed so the untyped AsyncTask can pass it to onPostExecute.
            return new Boolean(dataChanged);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread; the rows are redrawn only when the run changed a state and was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean dataChanged = (Boolean) result;
            if (!isCancelled() && dataChanged && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
