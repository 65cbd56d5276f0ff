/*
 * Shows one radio playlist in a RecyclerView, with play, pause and stop controls, a context menu
 * for each track, and an options menu for refresh, share, shuffle and repeat. Playback runs in a
 * bound AudioService, and cache state comes from a bound AudioCacheService. The playlist comes
 * from Radio234035_PlaylistManager through LOAD, EXPAND and SAVE intents, or is built directly
 * from resource arrays. Results come back as local broadcasts to three receivers that exist only
 * between onStart and onStop. Track info is fetched in two steps: progress dialog 3 starts a
 * background task, and showTrackInfo later fills the fields that info dialog 2 displays. Setting a
 * track as a system sound may first need the write-settings screen and then the storage
 * permission, and pendingPermissionRequest and pendingTrackIndex carry the request across those
 * steps.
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
 * Acts as its own listener for the control buttons and for the adapter's track click and track
 * menu callbacks. refreshPlaylistAdapter passes this activity to the adapter for each of those
 * roles.
 */
@SuppressWarnings("deprecation")
public class Radio234035 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {
    /**
     * Static and shared by every instance. Its only use here is isParentReachable, which asks it
     * about the "material" key.
     */
    private static AndromoActivity.AndromoPreferences parentChecker = new AndromoActivity.AndromoPreferences();

    /**
     * Inflated once when dialog 2 is created. onPrepareDialog fills it, and onSaveInstanceState
     * reads its scroll view to save the scroll offset.
     */
    private View trackInfoView;
    /**
     * Set true by showTrackInfo and cleared by the info dialog's OK button or by cancelling it. It
     * is saved across recreation, and when true onCreate loads the playlist with a max age of 0.
     */
    boolean trackInfoShowing;
	/**
	 * Scroll offset of the info dialog, plus the text of its sections. All of these are saved in
	 * onSaveInstanceState and restored in onCreate, so a recreated dialog shows the same content
	 * at the same position.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set before showDialog(3) because onPrepareDialog
     * reads it there to start the fetch. It is saved as a parcelable, and a non-null value on
     * restore tells onCreate a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * The background fetch that is running, if any. It is cancelled with interruption when the
     * activity is destroyed or the progress dialog is cancelled, and cleared when showTrackInfo
     * runs.
     */
    BackgroundTask pendingTask;
	/**
	 * isNewTrackInfo compares a stream URI with this value, and an equal URI skips the network
	 * fetch and shows empty stats. It is volatile so a write from any thread is seen here, and it
	 * survives recreation under the "LastBad7Html" key.
	 */
	volatile String lastBadHtml;

    /**
     * The last text given to setTrackTitle. It is kept even when the title view is not found, so
     * it can be saved and restored. The Stopped and now-playing branches compare it with the
     * no_track string.
     */
    private String statusText;
    /**
     * Result of Playlist.isExpandable on the track type and file arrays. When true, the playlist
     * is loaded through the manager and saved in onStop. When false, it is built straight from
     * resources.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from the notification. It lets the first track
     * start once a playlist and the service are both ready, and is cleared after that attempt.
     */
    private boolean autoPlayOnStart;
    /**
     * Set true when a non-configuration instance is retained, and reset to false in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, or null while the menu does not exist or refresh is hidden.
     * refreshInProgress records a start request made before the item exists, so
     * onCreateOptionsMenu can replay it.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshInProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true when the playlist can
     * be expanded and is saved across recreation.
     */
    private boolean refreshNeeded;

    /**
     * The activity's playlist. When the service already plays an equal playlist,
     * onServiceConnected replaces this with the service's instance so both share one cursor and
     * state.
     */
    private Playlist playlist;
    private Playlist.PlaylistLoader playlistLoader;

    /**
     * Found lazily in the Stopped branch and dropped in onStop. While it is null, position updates
     * only change the time text.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;

    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Pending sound request: 1 ringtone, 2 notification, 3 alarm, or -1 for none. The same value
     * is the request code for the storage permission, so onRequestPermissionsResult can tell the
     * three apart.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * Tint for the control icons and text, and the derived accent. They start as 0xdfffffff and
     * are replaced by applyToolbarTheme from onCreate and from the toolbar swatch.
     */
    private int themeColor = 0xdfffffff;
    private int themeAccentColor = 0xdfffffff;

    /**
     * Receivers registered with the local broadcast manager in onStart and unregistered in onStop.
     * A null field means not registered, which keeps registration from being repeated.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * serviceBound is set in onServiceConnected. serviceBinding marks a bind call that has been
     * made but has not finished yet. Together they stop onStart and playTrack from binding twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gate both the context menu entries and their handlers in onContextItemSelected. With these
     * defaults only Share and Track info are offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Current phase of the time-label blink, flipped on every tick of blinkTimer.
     */
    private boolean labelBlinkVisible = false;

    private int toolbarColor;
    /**
     * Station used by share texts. -1 means not chosen, and onCreate then looks it up through
     * StationNames.
     */
    int stationId = -1;

    /**
     * Created with the activity on the main thread, so runnables posted to it, such as the body of
     * showTrackInfo, run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Taken from the binder in onServiceConnected. It stays set after onStop unbinds and is
     * cleared only in onDestroy, so many methods check it for null.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * The cache sync that is running. syncCache cancels it before starting a new one, and onStop
     * cancels it, so at most one is tracked at a time.
     */
    private CacheSyncTask cacheSyncTask;

    private int displayRotation = -1;

    /**
     * Track index from the "AutoPlayTrack" intent extra, or -1. Whichever of
     * refreshPlaylistAdapter or onServiceConnected first finds both the playlist and the service
     * consumes it.
     */
    private int autoPlayTrackIndex = -1;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio234035_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    private static String getAnalyticsEventName() {
        // Lower-cases the type name and appends a suffix, so the result is "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is decided by the shared parentChecker for the
        // "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Builds the share line for one item. Non-empty metadata is appended in brackets in the order
     * album, artist, year, joined by ", ". For example, title "Song", no album, artist "Band" and
     * year "1999" give "Song (Band, 1999)". If the item asks for its URI to be shared, the URI is
     * appended after a space. With no title the URI alone is used, and with a null item the name
     * is empty. The result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String name = "";

        if (item != null && item.title != null && item.title.length() > 0) {
            // Start with the title.
            name = item.title;

            // Start adding extra information about the track.
            String album = item.album;
            String artist = item.artist;
            String year = item.year;

            // Do we have album, artist or year metadata?
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasAlbum || hasArtist || hasYear) {
                // Yes.
                name += " (";

                // When there is an album it comes first, and artist and year follow it. Without an
                // album the first value present starts the list, so no comma comes right after the
                // opening bracket.
                if (hasAlbum) {
                    // Add album.
                    name += album;

                    if (hasArtist) {
                        // Add artist.
                        name += ", " + artist;
                    }

                    if (hasYear) {
                        // Add year.
                        name += ", " + year;
                    }
                }
                else {
                    if (hasArtist) {
                        // Add artist.
                        name += artist;

                        if (hasYear) {
                            // Add year.
                            name += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        // Add year.
                        name += year;
                    }
                }

                // Close parentheses.
                name += ")";
            }

            // The URI is added after the closing bracket, so shared text holds the readable name
            // first and the link last.
            if (item.shouldShareUri()) {
                if (name.length() > 0) {
                    name += " ";
                }
                name += item.uri;
            }
        }
        else if (item != null && item.uri != null && item.uri.length() > 0) {
            // A title-less item still produces text as long as it has a URI.
            name = item.uri;
        }

        // Even an empty name goes through the format string, so callers never receive an empty
        // result.
        return getString(R.string.listening_to, name);
    }

    /**
     * Second stage of setting a sound, after write-settings access is known. It stores the request
     * so asynchronous answers can finish it later. If storage access is already granted it maps 1,
     * 2 or 3 to a RingtoneManager type, calls setAsSound at once and clears the pending state.
     * Otherwise it either explains and asks again, or asks directly using requestType as the
     * request code, which onRequestPermissionsResult matches.
     */
    private void handleSaveRequest(final int requestType, int trackIndex) {
        pendingPermissionRequest = requestType;
        pendingTrackIndex = trackIndex;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            // Permission has already been granted.
            int type = 0;

            // The RingtoneManager type constants are non-zero, so a type that stays 0 marks a
            // request number outside 1 to 3, and nothing is set for it.
            switch (requestType) {
                case 1:
                    type = RingtoneManager.TYPE_RINGTONE;
                    break;
                case 2:
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    break;
                case 3:
                    type = RingtoneManager.TYPE_ALARM;
                    break;
            }

            if (type != 0) {
                setAsSound(trackIndex, type);
            }

            // Cleared here because no permission callback will come back for this request.
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
            return;
        }

        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            // The user has already denied the request so explain to them why it is needed and ask again.
            showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Uses the stored field as the request code. That value equals
                            // requestType unless another request replaced it while the dialog was
                            // open.
                            ActivityCompat.requestPermissions(
                                    Radio234035.this,
                                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingPermissionRequest);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                            break;
                        default:
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
            });
        } else {
            // The permission has not been requested yet.
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
        }
    }

    /**
     * Called when track info is ready, from whatever thread produced it. The whole update is
     * posted to the main-thread handler. It removes progress dialog 3, fills the trackInfo fields,
     * then shows dialog 2. The fields must be written before showDialog, because onPrepareDialog
     * reads them.
     */
    void showTrackInfo(final AudioItem item, final StreamStats stats) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
				public void run() {
                    // Removing rather than dismissing makes the next showDialog(3) build a fresh
                    // progress dialog, with a fresh cancel listener.
                    Radio234035.this.removeDialog(3);

                    // StreamStats.empty() is compared by reference, so only that exact object or
                    // null counts as having no stats. In that case only the item title is shown
                    // and the stream section stays hidden.
                    if (stats == null || stats == StreamStats.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        // Set line separator to use in multi-line text fields.
                        String newline = System.getProperty("line.separator");

                        // A non-empty song title goes below the station title after a blank line.
                        // For example "Station" and "Track" become "Station", an empty line, then
                        // "Track".
                        if (stats.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + stats.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // Five lines: online or offline status (any non-zero online value counts
                        // as online), current and unique listeners, peak listeners, maximum
                        // listeners, and bitrate.
                        trackInfoShoutcast =
                            getString((stats.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                            getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + newline +
                            getString(R.string.metadata_peak_listeners, stats.peakListeners) + newline +
                            getString(R.string.metadata_max_listeners, stats.maxListeners) + newline +
                            getString(R.string.metadata_bitrate, stats.bitrate);
                    }

                    // These are cleared on both paths, so onPrepareDialog hides the artist, album
                    // and year sections for this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // New info always opens scrolled to the top. Only a restored dialog reuses a
                    // saved offset.
                    trackInfoScrollY = 0;

                    trackInfoShowing = true;
                    Radio234035.this.showDialog(2);
					Radio234035.this.isNewTrackInfo(item.uri);
				}
            });
        }
    }

    /**
     * Writes the mode to the activity's playlist and to the service's playlist, which may be a
     * separate object, then saves the enum name under PLAYLIST_MODE. getPlaylistMode reads that
     * key back first. commit writes synchronously, so the next read already sees the new value. A
     * null or empty toastText shows nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences("com.brisarix.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Goes through the service's own setter rather than its playlist field, also sets the
     * activity's playlist, and saves the enum name under REPEAT_MODE in the same preferences file
     * as the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences("com.brisarix.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button value. Back or
     * tapping outside goes to the cancel listener instead, so both listeners must clear the
     * pending request.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private boolean isNewTrackInfo(String filename) {
		// A null URI is never treated as new, and neither is a URI equal to lastBadHtml.
		return filename != null && !filename.equals(lastBadHtml);
	}

    /**
     * First stage of setting a sound when the app cannot write system settings. OK opens the
     * system screen for this package with request code 50, and the pending values stay set so
     * onActivityResult can resume. Every other outcome clears them.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        pendingPermissionRequest = requestType;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // Open the system settings screen.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI must name this app so the settings screen opens this
                        // app's own toggle.
                        intent.setData(Uri.parse("package:com.brisarix"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a newly loaded playlist to the service without losing the track it is playing. If the
     * service has no playlist, the new one is simply installed. If the service's playlist equals
     * the activity's old one, it is replaced directly. If it is a different playlist that is not
     * the same as the new one, the method returns and leaves the service untouched. Otherwise the
     * playing track is found in the new playlist and made current.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                if (!currentPlaylist.equals(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        // The service plays an unrelated playlist, so neither its playlist nor its
                        // player type is changed.
                        return;
                    }

                    // Point the new playlist at the track the service is playing.
                    int trackIndex = currentPlaylist.getCurrentIndex();
                    // The service's own index is trusted only when it points at the item the
                    // service is playing. For example, if index 4 now holds a different track, the
                    // playing item is looked up in the new list, first as an item and then by URI.
                    if (trackIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = newPlaylist.indexOf(item);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    // A track that cannot be found leaves the new playlist's index as it was.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copies the playback state so the new playlist reports what the service is
                // actually doing, for example Paused, before it is installed.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty text is ignored. The Toast is created once, and later calls only change its
     * text and show it again.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means take the text color of the toolbar_theme attribute. If that attribute is
     * missing, themeColor keeps its previous value. The accent color is derived from the same
     * theme, or falls back to themeColor. Play, pause and stop are tinted with SRC_IN, which keeps
     * each icon's shape and replaces its color, and the title and time text take the same color.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeId));
                themeColor = color;
            }
        }
        else {
            themeColor = color;
        }

        themeAccentColor = themeColor;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, themeId), themeColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(themeColor);
        }
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(themeColor);
        }
        ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists only from API 23, so older versions are treated as
        // writable and skip the settings screen.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    private boolean hasPhoneRadio() {
        // A null TelephonyManager counts as having a radio. A device whose phone type is
        // PHONE_TYPE_NONE cannot get the ringtone entry or a ringtone set.
        TelephonyManager t = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return t == null || t.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * If the menu item exists, its action view is expanded at once and the deferred flag is
     * cleared. Otherwise the flag is set so onCreateOptionsMenu expands it once the item exists.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        }
        else {
            refreshInProgress = true;
        }
    }

    /**
     * Clears the deferred flag even when there is no menu item, so a later menu build will not
     * start the indicator.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    private void startTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Nothing happens until the time view has been found. Once stopped, the label is forced
     * visible because the blink may have left it hidden.
     */
    private void stopTimeBlink() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the view up lazily because onStop does not hold it and the controls come from an
     * inflated stub.
     */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Refreshes the controls only while the service plays a playlist the same as this one. The
     * title is fetched only when trackTitleView is null, which playTrack and onStop arrange. A
     * position of -1 shows "0:00". While playing, the one-second progressUpdater is started on the
     * time view, and it keeps rescheduling itself.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");

                // Start the progress updater if necessary.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Moves the activity's cursor to trackIndex and starts that track in the service. The track is
     * checked through the adapter, so a missing adapter or an out-of-range index starts nothing.
     * startService keeps playback running after unbinding. Nulling trackTitleView makes the next
     * updatePlaybackUi fetch the new title.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.brisarix.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                trackTitleView = null;

                // audioService survives onStop, so the service may be known but unbound. Binding
                // again lets onServiceConnected refresh the UI. When already bound, the UI is
                // refreshed here.
                if (serviceBound == false) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * The text is stored in statusText before the view lookup, so it is saved for recreation even
     * while no title view exists.
     */
    private void setTrackTitle(String toText) {
        statusText = toText;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(toText);
        }
    }

    /**
     * Only the three RingtoneManager types are named. Any other value throws
     * IllegalArgumentException, so callers pass only those constants.
     */
    private String getSoundTypeName(int soundType) {
        int stringId;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(stringId);
    }

    /**
     * Checks in order that external storage is mounted, that the playlist exists, that the index
     * is valid and the item is not null, that the item is not a live stream, and that a ringtone
     * is only set on a device with a phone radio. Each failure shows a long toast and stops.
     * Otherwise SetRingtoneService gets the item, the playlist folder and the type. Its results
     * come back as the RINGTONE_SET or ERROR broadcasts registered in onStart.
     */
    private void setAsSound(int trackIndex, final int soundType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) == false) {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG
            ).show();
            return;
        }

        AudioItem item = null;

        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG
            ).show();
            return;
        }

        if (hasPhoneRadio() == false && soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.brisarix.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.brisarix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.brisarix.SetRingtoneService.RINGTONE_TYPE", soundType);

        startService(intent);
    }

    /**
     * Asks the manager to build the playlist again from the resource arrays. A playlist with the
     * path, automatic expansion, saved shuffle mode, repeat OFF and an id is passed through the
     * manager's static current playlist. The intent carries the resource ids and the file name,
     * and saving is requested after expansion. The reply is PLAYLIST_EXPANDED, or an ERROR with
     * ERROR_EXPANDING, and both stop the indicator started here.
     */
    private void loadPlaylistFromResources() {
        Intent intent = new Intent(
                "com.brisarix.Radio234035.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio234035_PlaylistManager.class
        );

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio234035/radio_playlist_804846_516441_234035";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The id is the fully qualified class name, "com.brisarix.Radio234035". The same value
        // later travels as PLAYLIST_ID in the cache-then-play intent.
        builder.id = getClass().getName();
        Radio234035_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.brisarix.PlaylistManager.extra.FILES_RES_ID", R.array.Radio234035_track_files);
        intent.putExtra("com.brisarix.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio234035_track_titles);
        intent.putExtra("com.brisarix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio234035_track_descriptions);
        intent.putExtra("com.brisarix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio234035_track_types);
        intent.putExtra("com.brisarix.PlaylistManager.extra.FILENAME", "Radio234035_playlist.json");
        intent.putExtra("com.brisarix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshProgress();
    }

    /**
     * Writes to this activity's own preferences: the first row fully on screen as listIndex, plus
     * the playback state name and current index. NO_POSITION, for example an empty list or no
     * fully visible row, is stored as 0. It runs in onPause and before a refresh, and
     * refreshPlaylistAdapter scrolls back to listIndex.
     */
    private void savePlayerState() {
        if (layoutManager != null) {
            // Save the scroll position.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }

            // Save adapter state.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingPlaylist() {
        // Uses isSameAs rather than identity, so a reloaded copy of the same playlist still counts
        // as the one being played.
        return
                audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Creates the adapter once and later only swaps its playlist, then restores the saved scroll
     * row. After that it handles autoplay: an explicit track index takes priority over
     * autoPlayOnStart. Playback starts only if the service is stopped, or paused on another
     * playlist, so a paused track of this playlist is not restarted. Nothing autoplays until the
     * service is known, and then onServiceConnected handles it.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio234035
            ));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the scroll position.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstVisibleItem = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }

        if (playlist != null && audioService != null) {
            boolean isCurrentPlaylist = false;
            // For example AutoPlayTrack=2 with the service stopped plays track 2. The index is
            // consumed even when nothing starts, so it cannot fire twice.
            if (autoPlayTrackIndex >= 0) {
                isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else if (autoPlayOnStart) {
                isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
            }
            else {
                // Neither autoplay source is pending, so autoPlayOnStart, already false, is left
                // alone.
                return;
            }

            autoPlayOnStart = false;
        }
    }

    /**
     * Order of precedence: the saved PLAYLIST_MODE, then the activity's playlist, then the
     * service, then SEQUENTIAL. valueOf accepts only exact constant names, which is why
     * setShuffleMode stores mode.name().
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        String savedMode = getSharedPreferences("com.brisarix.AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * The playlist reaches the manager through its static current-playlist slot, not in the
     * intent. The manager saves it under the same file name that LOAD reads, and the
     * PLAYLIST_SAVED reply needs no handling.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.brisarix.Radio234035.PlaylistManager.action.SAVE",
                null,
                this,
                Radio234035_PlaylistManager.class
        );
        intent.putExtra("com.brisarix.PlaylistManager.extra.FILENAME", "Radio234035_playlist.json");

        Radio234035_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Pause is shown only when media is playing and the service's playlist is this one. For
     * example, if the service plays another playlist, play stays visible even though audio is
     * running.
     */
    private void updatePlayPauseButtons(boolean mediaPlaying) {
        boolean playing = mediaPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class sets the content view and toolbar, so the control stub and recycler can
        // only be found after this call.
        super.onCreate(savedInstanceState);

        // Get the local broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title.
        setToolbarTitle(R.string.Radio234035_activity_title);

        // Inflate the stubbed control view.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps whatever id its own layout gives it, instead of
            // taking a new one.
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Get the play button.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Get the pause button.
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Get the stop button.
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Get the RecyclerView and set up the layout manager.
        //noinspection ConstantConditions
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The recycler view is assumed to exist in audio_main. Fixed size lets it skip
        // re-measuring itself when rows change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Look up the default value if it has not been set.
        if (stationId == -1) {
            stationId = StationNames.getStationId(this);
        }

        // True when a saved fetch was under way. It is then treated like an open info dialog and
        // the playlist is not reloaded for age.
        boolean gettingTrackInfo = false;

        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");

            // Restores every piece of dialog state before any dialog is re-shown, since
            // onPrepareDialog reads only these fields.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = !(pendingItem == null);

			// Restore the track info.
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // A restored title is applied at once, so the control bar shows it before the service
            // reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Update the progress indicator.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean startedFromNotification = false;
		Intent intent = getIntent();
        if (intent != null) {
            // The notification flag tells a return to the player apart from a fresh launch.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            startedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // For example, a launcher start gives true, while a rotation (saved state present) or a
        // start from the notification gives false, so playback is not restarted.
        autoPlayOnStart = !(savedInstanceState != null || startedFromNotification);

        // Is the playlist loading?
        if (Radio234035_PlaylistManager.isLoading(this) == false) {
            // No. Do we have a playlist to show?
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio234035_track_types, R.array.Radio234035_track_files);
            // Expandable playlists go through the manager, which answers PLAYLIST_LOADED or
            // PLAYLIST_NOT_LOADED. The second answer falls back to building from resources.
            if (playlistExpandable) {
                // Yes. Start loading the data.
                refreshNeeded = true;

                // Unless we are just coming back from a rotation or we know we are getting
                // information on an item, reload playlists older than 24 hours.
                long maxAge = (trackInfoShowing || gettingTrackInfo) ? 0 : (24 * 60 * 60 * 1000);

                // 24 * 60 * 60 * 1000 = 86,400,000 ms. A value of 0 is sent while the info dialog
                // is open or its fetch is pending.
                Intent playlistIntent = new Intent(
                        "com.brisarix.Radio234035.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Radio234035_PlaylistManager.class
                );
                playlistIntent.putExtra("com.brisarix.PlaylistManager.extra.FILENAME", "Radio234035_playlist.json");
                playlistIntent.putExtra("com.brisarix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

                startService(playlistIntent);
            }
            else {
                // No. Just load the hardcoded playlist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio234035/radio_playlist_804846_516441_234035";
                // The result of fromResources is used from here on, and the modes are set on it
                // rather than on the first builder.
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(
                        this,
                        R.array.Radio234035_track_files,
                        R.array.Radio234035_track_titles,
                        R.array.Radio234035_track_descriptions,
                        R.array.Radio234035_track_types
                );
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();

                // The adapter is filled at once. Autoplay can start here only if the service is
                // already known.
                refreshPlaylistAdapter();
            }
        }
        else {
            // Another load is under way. On a fresh start the flags are recomputed. After a
            // rotation the restored values are kept.
            if (savedInstanceState == null) {
                // We were not wanting the playlist to load, but we also do not know at this point
                // if we have a loaded playlist being maintained by the playlist manager.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio234035_track_types, R.array.Radio234035_track_files);
                refreshNeeded = playlistExpandable;
            }

            // Is the playlist manager expanding the playlist contents?
            if (Radio234035_PlaylistManager.isExpanding(this)) {
                // Yes. Show the refresh indicator.
                startRefreshProgress();
            }
        }

        // Set the volume control stream to be the music channel.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize the ad layout.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Get the rotation of the display.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // getRotation returns one of the Surface rotation constants, and it is stored in
        // displayRotation.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Apply the toolbar theme colors.
        applyToolbarTheme(-1);
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as the adapter's NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_MENU, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasPhoneRadio()) {
                menu.add(RINGTONE_MENU, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(NOTIFICATION_MENU, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(ALARM_MENU, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(SHARE_MENU, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean result = super.onCreateOptionsMenu(inflater, menu, false);

        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;

        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                processed = true;
                break;

            case R.id.refresh:
                // Save the scroll position.
                savePlayerState();

                // Reload the playlist.
                loadPlaylistFromResources();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                processed = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;

            case R.id.stop:
                // Stop goes through startService with the service's stop action, so it works as a
                // command whether or not the service is bound.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                processed = true;
                break;

            case R.id.share:
                // The share text comes from the service's now-playing text when it has a current
                // track, ignoring the no_track placeholder, plus the URI when the item shares it.
                // Otherwise it comes from the activity playlist's current item. If both are empty,
                // the station name is used.
                String shareText = "";
                
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String description = audioService.getNowPlayingText();
                    if (description != null && description.length() > 0 && !description.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, description);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.shouldShareUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, StationNames.getStationName(this, stationId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(intent);
                processed = true;
                break;
        }

        if (processed == false) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                case RINGTONE_MENU:
                    // Each sound request checks write-settings access first and storage access
                    // second in handleSaveRequest. The literal 1, 2 or 3 passed on is the request
                    // type, not the menu group.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            handleSaveRequest(1, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;

                case NOTIFICATION_MENU:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            handleSaveRequest(2, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;

                case ALARM_MENU:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            handleSaveRequest(3, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;

                case SHARE_MENU:
                    Intent intent = null;

                    if (shareAllowed) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String description = buildNowPlayingText(audioItem);

                                // buildNowPlayingText always wraps its result in listening_to, so
                                // this fallback applies only if that wrapped text is empty.
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to, StationNames.getStationName(this, stationId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, description);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case CACHE_THEN_PLAY_MENU:
                    // Queues a download whose completion starts playback. A PLAY intent for
                    // AudioService is built with the track index, player type, playlist id,
                    // manager action prefix, an optional title and a PendingIntent that can reload
                    // the playlist, and it is wrapped in a PendingIntent. The download goes
                    // through the bound cache service, or through a DOWNLOAD intent when that
                    // service is not bound. Live streams and items that cannot be downloaded are
                    // skipped.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && audioItem.type.isLiveStream() == false) {
                            // Each PendingIntent gets a new request code. Otherwise a later one
                            // with an equal intent would reuse and overwrite the earlier one.
                            int requestCode = IdGenerator.next();
                            PendingIntent pendingIntent = null;
                            // This local copy shadows the field for the rest of the block.
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;

                            // Build the service intent.
                            Intent serviceIntent = new Intent(
                                "com.brisarix.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                            serviceIntent.putExtra("com.brisarix.extra.TRACK_INDEX", trackIndex);
                            serviceIntent.putExtra("com.brisarix.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                serviceIntent.putExtra("com.brisarix.extra.PLAYLIST_ID", playlist.id);
                            }

                            // Add the loader intent so the AudioService can restore the playlist if needed.
                            serviceIntent.putExtra(
                                "com.brisarix.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio234035_PlaylistManager.getActionPrefix()
                            );
                            if (title != null && title.isEmpty() == false) {
                                serviceIntent.putExtra("com.brisarix.extra.TITLE", title);
                            }

                            Intent loadIntent = Radio234035_PlaylistManager.createLoadIntent(this, "Radio234035_playlist.json");
                            PendingIntent loaderIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);

                            serviceIntent.putExtra("com.brisarix.extra.PLAYLIST_LOAD_INTENT", loaderIntent);

                            pendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                            if (pendingIntent != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.enqueueDownload(
                                        audioItem.uri,
                                        false,
                                        true,
                                        pendingIntent
                                    );
                                }
                                else {
                                    Intent downloadIntent = new Intent(
                                            "com.brisarix.AudioCache.action.DOWNLOAD",
                                            null,
                                            this.getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra(
                                            "com.brisarix.extra.FROM_URI",
                                            audioItem.uri);
                                    downloadIntent.putExtra(
                                            "com.brisarix.extra.AUTOPLAY",
                                            true);
                                    downloadIntent.putExtra(
                                            "com.brisarix.extra.AUTOPLAY_INTENT",
                                            pendingIntent);

                                    startService(downloadIntent);
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                // Returns after the error toast, so the analytics calls below are
                                // skipped.
                                return true;
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case CACHE_MENU:
                    // Same checks as cache-then-play, but the download runs without an autoplay
                    // intent. The intent form sets AUTOPLAY to false.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && audioItem.type.isLiveStream() == false) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri);
                            }
                            else {
                                Intent serviceIntent = new Intent(
                                        "com.brisarix.AudioCache.action.DOWNLOAD",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra(
                                        "com.brisarix.extra.FROM_URI",
                                        audioItem.uri);
                                serviceIntent.putExtra(
                                        "com.brisarix.extra.AUTOPLAY",
                                        false);

                                startService(serviceIntent);
                            }
                        }
                    }
                    break;

                case CANCEL_DOWNLOAD_MENU:
                    // Cancelling needs the bound cache service. There is no intent fallback.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case PLAY_MENU:
                case PLAY_PAUSE_MENU:
                    playTrack(trackIndex);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case PAUSE_MENU:
                    // Pause and stop act only on the row that is current in the playlist the
                    // service is playing. On any other row they do nothing.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        Intent serviceIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;

                case STOP_MENU:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        Intent serviceIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;

                case CLEAR_MENU:
                    // Resets the cached progress of the track to 0. If it is the service's current
                    // track, playback is stopped first. The list is redrawn only when something
                    // changed, and with no cache service only the stop happens.
                    if (audioService != null && playlist != null) {
                        boolean changed = false;

                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            // Release the player before resetting the track.
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            changed = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case DELETE_MENU:
                    // Deletes through the bound cache service, or with a DELETE intent when it is
                    // not bound.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteItem(audioItem.uri);
                            }
                            else {
                                Intent serviceIntent = new Intent(
                                        "com.brisarix.AudioCache.action.DELETE",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra(
                                        "com.brisarix.extra.FROM_URI",
                                        audioItem.uri);

                                startService(serviceIntent);
                            }
                        }
                    }
                    break;

                case TRACK_INFO_MENU:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // The progress dialog starts fetching the track info.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Get the preferred playback mode.
        playbackMode = PodcastPreferences.getPlaybackMode(this);

        // Bind to the audio service if it is not already running.
        if (serviceBound == false && serviceBinding == false) {
            serviceBinding = true;

            // A START action with player type 3 is used. BIND_AUTO_CREATE creates the service if
            // it is not running, and the result arrives in playerConnection.
            Intent intent = new Intent("com.brisarix.audio.action.START", null, Radio234035.this, AudioService.class);
            intent.putExtra("com.brisarix.extra.PLAYER_TYPE", 3);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache bind has no binding-in-progress flag, so it is skipped only once the
        // connection has been made.
        if (!cacheServiceBound)
            bindService(new Intent("com.brisarix.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Register the audio service broadcast receiver.
        if (audioServiceReceiver == null) {
            // Each filter adds CATEGORY_DEFAULT, so matching broadcasts must carry that category
            // as well.
            IntentFilter filter = new IntentFilter("com.brisarix.broadcast.STATE_CHANGED");
            filter.addAction("com.brisarix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brisarix.broadcast.POSITION_CHANGED");
            filter.addAction("com.brisarix.broadcast.TRACK_CHANGED");
            filter.addAction("com.brisarix.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register the set ringtone broadcast receiver.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brisarix.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brisarix.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Register the playlist manager broadcast receiver.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brisarix.Radio234035.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brisarix.Radio234035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brisarix.Radio234035.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brisarix.Radio234035.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brisarix.Radio234035.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update the display.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        // Reverses onStart. It saves an expandable playlist unless a save is already running,
        // cancels the cache sync, unbinds both services and unregisters every receiver.
        super.onStop();

        // Save the playlist if necessary.
        if (playlistExpandable && Radio234035_PlaylistManager.isSaving(this) == false) {
            savePlaylist();
        }

        // Cancel any ongoing cache sync task.
        if (cacheSyncTask != null) {
            // cancel(true) may interrupt the background thread, and the field is cleared so
            // syncCache starts fresh later.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the music service.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // Unregister the broadcast receivers.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Release the view pointers.
        trackTitleView = null;
        // Dropping the view fields makes later code look them up again. A null trackTitleView also
        // makes updatePlaybackUi reload the title after a restart.
        seekBar = null;

        // Stop the refresh indicator.
        stopRefreshProgress();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Content ads are refreshed on a return only for expandable playlists.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Persist the player state.
        savePlayerState();

        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
		// Stop the pending task.
		if (pendingTask != null) {
			// Cancelled with interruption, and the field cleared, so a fetch does not outlive the
			// activity.
			pendingTask.cancel(true);
			pendingTask = null;
		}

        // Release any retained instances.
        pendingItem = null;

        // Clear the service pointers.
        audioService = null;

        // Fields are cleared before the base class call, so nothing below reads them afterwards.
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            // Saved only when a fetch is pending, and onCreate treats its presence as a fetch that
            // was under way.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);

        if (trackInfoShowing && trackInfoView != null) {
            // The scroll offset is read from the live view only while the dialog is showing.
            // Otherwise the key is absent and restores as 0.
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save the track info (if any).
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Update the progress indicator.
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
	protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            trackInfoShowing = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            trackInfoShowing = false;
                        }
                    })
                    .create();

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
					public void onCancel(DialogInterface dialog) {
	                    // With no task running, cancelling only closes the dialog. pendingItem
	                    // stays set and the dialog is not removed.
	                    if (pendingTask != null) {
							pendingTask.cancel(true);
		                    pendingTask = null;
							pendingItem = null;
			                Radio234035.this.removeDialog(3);
	                    }
					}
                });
                return progressDialog;
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if (trackInfoShowing && trackInfoView != null) {
                    TextView textTitle = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textTitle != null) {
						// An empty title shows the track_has_no_title string instead of a blank
						// line.
						textTitle.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View lineItem1 = trackInfoView.findViewById(R.id.artist_heading);
                    View lineItem2 = trackInfoView.findViewById(R.id.artist_line);
                    TextView text1 = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (lineItem1 != null) lineItem1.setVisibility(View.VISIBLE);
                        if (lineItem2 != null) lineItem2.setVisibility(View.VISIBLE);
                        if (text1 != null) {
                            text1.setText(trackInfoArtist);
                            text1.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (lineItem1 != null) lineItem1.setVisibility(View.GONE);
                        if (lineItem2 != null) lineItem2.setVisibility(View.GONE);
                        if (text1 != null) text1.setVisibility(View.GONE);
                    }

                    lineItem1 = trackInfoView.findViewById(R.id.album_heading);
                    lineItem2 = trackInfoView.findViewById(R.id.album_line);
                    text1 = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (lineItem1 != null) lineItem1.setVisibility(View.VISIBLE);
                        if (lineItem2 != null) lineItem2.setVisibility(View.VISIBLE);
                        if (text1 != null) {
                            text1.setText(trackInfoAlbum);
                            text1.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (lineItem1 != null) lineItem1.setVisibility(View.GONE);
                        if (lineItem2 != null) lineItem2.setVisibility(View.GONE);
                        if (text1 != null) text1.setVisibility(View.GONE);
                    }

                    lineItem1 = trackInfoView.findViewById(R.id.year_heading);
                    lineItem2 = trackInfoView.findViewById(R.id.year_line);
                    text1 = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (lineItem1 != null) lineItem1.setVisibility(View.VISIBLE);
                        if (lineItem2 != null) lineItem2.setVisibility(View.VISIBLE);
                        if (text1 != null) {
                            text1.setText(trackInfoYear);
                            text1.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (lineItem1 != null) lineItem1.setVisibility(View.GONE);
                        if (lineItem2 != null) lineItem2.setVisibility(View.GONE);
                        if (text1 != null) text1.setVisibility(View.GONE);
                    }

                    lineItem1 = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineItem2 = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView text2 = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (lineItem1 != null) lineItem1.setVisibility(View.VISIBLE);
                        if (lineItem2 != null) lineItem2.setVisibility(View.VISIBLE);
                        if (text2 != null) {
                            text2.setText(trackInfoShoutcast);
                            text2.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (lineItem1 != null) lineItem1.setVisibility(View.GONE);
                        if (lineItem2 != null) lineItem2.setVisibility(View.GONE);
                        if (text2 != null) text2.setVisibility(View.GONE);
                    }

                    lineItem1 = trackInfoView.findViewById(R.id.description_heading);
                    lineItem2 = trackInfoView.findViewById(R.id.description_line);
                    text2 = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (lineItem1 != null) lineItem1.setVisibility(View.VISIBLE);
                        if (lineItem2 != null) lineItem2.setVisibility(View.VISIBLE);
                        if (text2 != null) {
                            text2.setText(trackInfoDescription);
                            text2.setVisibility(View.VISIBLE);

                            final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                // The scroll is posted because the text has just changed and the
                                // layout has not measured it, so scrolling now could clamp the
                                // offset to the old height.
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (lineItem1 != null) lineItem1.setVisibility(View.GONE);
                        if (lineItem2 != null) lineItem2.setVisibility(View.GONE);
                        if (text2 != null) text2.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                final AudioItem audioItem = pendingItem;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						// Stream. Metadata in HTML only.
						String metadataUrl = audioItem.uri;

						// A URI equal to lastBadHtml skips the fetch, and the dialog opens with
						// empty stats, showing the title and description only.
						if (isNewTrackInfo(metadataUrl)) {
                            pendingItem = audioItem;
							Radio234035MetadataCallback callback = new Radio234035MetadataCallback(this, audioItem);

			                MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                            // Recorded before execute, so a cancel or onDestroy can reach the task
                            // as soon as it starts.
                            pendingTask = fetchTask;
							fetchTask.execute(new String[] { metadataUrl });
						}
						else {
							showTrackInfo(audioItem, StreamStats.empty());
						}
					}
					else {
                        pendingItem = audioItem;

						// Read the track info tags only.
						Radio234035TrackInfoCallback callback = new Radio234035TrackInfoCallback(this, audioItem);

						if (audioItem.isAsset()) {
				            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            pendingTask = assetTask;
                            try {
								// Open the asset file to get the fields.
                                String path = audioItem.uri;

                                // The playlist folder is prepended when it is non-empty. For
                                // example, folder "music" and URI "track.mp3" open
                                // "music/track.mp3", while an empty folder opens the URI as it is.
                                String folder = playlist.folder;
                                if (folder != null && "".equals(folder) == false) {
                                    path = folder + "/" + path;
                                }
                                // openFd throws IOException when the path is missing or the asset
                                // cannot be opened as a descriptor. The catch below clears the
                                // pending state and posts the fallback runnable.
                                AssetFileDescriptor fd = getAssets().openFd(path);
                                assetTask.execute(new AssetFileDescriptor[] { fd });
                            }
                            catch (IOException e1) {
                                e1.printStackTrace();

                                pendingTask = null;
                                pendingItem = null;

                                if (handler != null) {
				                	handler.post(new Radio234035TrackInfoRunnable(this, audioItem));
                                }
                            }
			            }
						else {
				            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            pendingTask = streamTask;
				            // Items that are not assets are read from their URI by StreamInfoTask.
				            streamTask.execute(new String[] { audioItem.uri });
			            }
					}
				}
				else {
					if (handler != null) {
						// A dialog shown with no pending item posts the error runnable instead of
						// starting a task.
						handler.post(new Radio234035TrackErrorRunnable(this));
					}
				}
				break;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 returns from the write-settings screen. If access is now granted, the
        // stored request goes on to the storage check. Otherwise it is dropped. Other codes go
        // only to the base class.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    handleSaveRequest(pendingPermissionRequest, pendingTrackIndex);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the request types used by handleSaveRequest. On a grant the stored
        // track is set as the matching sound, and a denial sets nothing. The pending state is
        // cleared afterwards in every case, including codes passed to the base class.
        switch (requestCode) {

            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A color of -1 means no swatch color, and the control bar keeps its background. textColor
        // is passed on even when it is -1, and applyToolbarTheme then falls back to the theme.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onClick(View v) {
        Intent intent;

        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.brisarix.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.brisarix.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    getAnalyticsEventName();
                    
                    getActivityTitleForAnalytics();
                }
            }

            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }

            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }

            else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

            else if (id == R.id.indicator_shuffle) {
                // The toggle reads the saved mode, not the playlist field, so it flips whatever
                // getPlaylistMode returns.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }

            else if (id == R.id.indicator_repeat) {
                // A missing playlist or mode counts as OFF. Each tap moves OFF to ONE_TRACK to
                // ALL_TRACKS and back to OFF, and shows a toast for the new mode.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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

    /**
     * On connect it takes the service from the binder, refreshes the controls and starts the blink
     * when this playlist is paused. If the service has no playlist or an empty one, it is given
     * ours. If it has the same playlist, the activity adopts the service's instance so both share
     * one cursor. Pending autoplay then runs, and a cache sync starts.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            // Update the display in case this is a resume.
            updatePlaybackUi();

            // Blink the time display if playback is paused.
            if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            // Update the playlist.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // No playlist, or no items in the playlist. Switch to our own.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    // Same playlist. Use the service's copy.
                    playlist = servicePlaylist;

                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart) {
                    // The first track starts only if the service is stopped, or paused on another
                    // playlist. A paused track of this playlist is left paused.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }

            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // The cache file is selected and the per-activity file is merged before the first
        // syncCache, so the sync runs only after both calls.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio234035_cache.dat");

            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            playlistLoader = null;
        }
    };

    private void syncCache() {
        // Starting a sync cancels any earlier one, so the newest state wins. It runs after either
        // service connects and after each playback state change.
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.radio = this;
        cacheSyncTask.execute();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brisarix.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.brisarix.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts are ignored unless the service is playing a playlist the same as this one.
         * Each state change updates the controls, then resyncs the cache and redraws the rows.
         * Position, now-playing text and error broadcasts update only the time or the title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Exit immediately if we are not using this service for playing a playlist.
            if (isPlayingPlaylist() == false) {
                return;
            }

            if ("com.brisarix.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.brisarix.extra.STATE");
                intent.getIntExtra("com.brisarix.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold the exact name of a PlaybackState constant, otherwise
                // valueOf throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    case Preparing:
                        // Set the track title to the received description.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Preparing already shows pause, because playback of the new track is
                        // about to start.
                        updatePlayPauseButtons(true);

                        stopTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        stopTimeBlink();

                        // The title is cleared on stop unless it already shows the no_track text.
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        stopTimeBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;

                    default:
                        break;
                }

                syncCache();

                // Update the display so we get the latest state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.brisarix.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.brisarix.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    // No seek bar; just show the position as text.
                    int seekPosition = intent.getIntExtra("com.brisarix.extra.SEEK_POSITION", 0);

                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }

            else if ("com.brisarix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String description = intent.getStringExtra("com.brisarix.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Text that arrives while the service is stopped is
                // blanked, unless the title already reads no_track.
                if (description == null || description.length() == 0) {
                    description = getString(R.string.no_track);
                }
                else {
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                                description = "";
                            }
                        }
                    }
                }

                setTrackTitle(description);
            }

            else if ("com.brisarix.broadcast.TRACK_CHANGED".equals(action)) {
			}

            else if ("com.brisarix.broadcast.ERROR".equals(action)) {
				String description = intent.getStringExtra("com.brisarix.extra.ERROR_MESSAGE");
                if (description != null) {
                    setTrackTitle(description);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Keeps the activity's playlist in step with the manager. A loaded or expanded playlist is
         * adopted with repeat OFF and the saved shuffle mode, synced with the service and shown.
         * Only a load is saved again and updates the controls. A missing playlist triggers an
         * expansion from resources. Expansion results and expansion errors stop the refresh
         * indicator.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
  			String action = intent.getAction();

            // Has the playlist loaded?
            if ("com.brisarix.Radio234035.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                //  Yes. Are we using the service to play the loaded playlist?
                boolean serviceIsUsingPlaylist = false;

                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Checked before the playlist field is replaced, against the old playlist. A
                    // service with no playlist also counts as using it.
                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
                        // Yes. Update the playlist.
                        serviceIsUsingPlaylist = true;
                    }
                }

                // Update the contents.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode mode = getPlaylistMode();

                Playlist loadedPlaylist = Radio234035_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Use the loaded playlist as-is.
                    Radio234035.this.playlist = loadedPlaylist;

                    // Set the shuffle/repeat mode without shuffling the list.
                    Radio234035.this.playlist.repeatMode = repeatMode;
                    Radio234035.this.playlist.shuffleMode = mode;

                    // Point the loaded playlist at the track the service is playing.
                    syncServicePlaylist(Radio234035.this.playlist);

                    // May start autoplay, which uses the adopted playlist.
                    refreshPlaylistAdapter();

                    // Write the playlist to storage.
                    savePlaylist();

                    // The service switches to the adopted instance only when it had this playlist
                    // or none. A service playing something else keeps it.
                    if (serviceIsUsingPlaylist) {
                        // Switch to using our loaded version of the playlist.
                        audioService.setPlaylist(Radio234035.this.playlist);
                        audioService.playerType = 3;
                    }

                    // Adjust the playback UI in case we are now using a different playlist.
                    updatePlaybackUi();

                    if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            }

            // Do we have a playlist stored on the device?
            else if ("com.brisarix.Radio234035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No. Build it from the resources.
                loadPlaylistFromResources();
            }

            // The playlist has been expanded from the items in the resource bundle.
            else if ("com.brisarix.Radio234035.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceIsUsingPlaylist = false;

                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
                        // Yes. Update the playlist.
                        serviceIsUsingPlaylist = true;
                    }
                }

                // Update the contents.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode mode = getPlaylistMode();

                Playlist loadedPlaylist = Radio234035_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // First, restore the current shuffle/repeat modes.
                    Radio234035.this.playlist = loadedPlaylist;

                    Radio234035.this.playlist.repeatMode = repeatMode;
                    Radio234035.this.playlist.shuffleMode = mode;

                    syncServicePlaylist(Radio234035.this.playlist);

                    // Second, refresh the playlist contents.
                    refreshPlaylistAdapter();

                    if (serviceIsUsingPlaylist) {
                        // Switch to using our loaded version of the playlist.
                        audioService.setPlaylist(Radio234035.this.playlist);
                        audioService.playerType = 3;
                    }
                }
                // Called whether or not a playlist was available, so the indicator never stays
                // expanded after an expansion reply.
                stopRefreshProgress();
            }

            else if ("com.brisarix.Radio234035.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do here.
            }

            else if ("com.brisarix.Radio234035.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.brisarix.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            // Ignore these errors.
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Off the UI thread, reconciles the cache record of every playlist item with the files on disk
     * and with the service's playback, then redraws the list if anything changed. The activity is
     * passed in the radio field before execute. The loop checks for cancellation before each item,
     * so a newer sync stops an older one early.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio234035 radio;

        @Override
        protected final Object doInBackground(Object... params) {
            boolean modified = false;

            // With no playlist or no cache service nothing is compared, and false means no redraw.
            if (radio.playlist == null || radio.audioCacheService == null) {
                return new Boolean(false);
            }

            boolean cachingIsEnabled = CachePreferences.isCacheEnabled();
            boolean downloadingIsEnabled = CachePreferences.isAutoDownloadEnabled();

            // Do we have a player?
            int len = 0;

            if (radio.audioService != null) {
                // Yes. Locate the currently-playing track if we are currently playing a playlist.
                boolean isPlayingPlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                // When the service plays another playlist, AudioItem.empty() is the track to
                // match, so rows of this list are not treated as current for that playback.
                AudioItem playingTrack = isPlayingPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();

                // Synchronize the playlist with the cached files.
                len = radio.playlist.size();

                for (int i = 0; i < len; ++i) {
                    if (isCancelled()) {
                        break;
                    }

                    // Get the item.
                    AudioItem item = radio.playlist.getItem(i);
                    if (item != null) {
                        boolean isCurrentTrack = item.matches(playingTrack);

                        // Is the file in the cache?
                        String uri = item.uri;
                        if (radio.audioCacheService.containsItem(uri)) {
                            CacheItem cacheItem3 = radio.audioCacheService.getItem(uri);

                            // Is this item marked as downloaded?
                            if (cacheItem3.downloaded) {
                                // Yes. Does the file exist?
                                boolean exists = false;
                                if (cachingIsEnabled && radio.audioCacheService != null && cacheItem3.fileName != null &&
                                        cacheItem3.fileName.length() > 0 &&
                                        new File(radio.audioCacheService.getFilePath(cacheItem3.fileName)).exists()) {
                                    exists = true;
                                }

                                // No. Clear the downloaded flag.
                                if (exists == false) {
                                    radio.audioCacheService.setDownloaded(uri, false);
                                    modified = true;
                                }
                            }
                            // No. Is its state downloaded?
                            else if (cacheItem3.state == CacheItem.CacheState.DOWNLOADED) {

                                // Yes. Is the file still in the cache and are we operating with cached files?
                                boolean exists = false;
                                if (cachingIsEnabled && radio.audioCacheService != null && cacheItem3.fileName != null &&
                                        cacheItem3.fileName.length() > 0 &&
                                        new File(radio.audioCacheService.getFilePath(cacheItem3.fileName)).exists()) {
                                    exists = true;
                                }

                                if (exists) {
                                    // Yes. Mark it as downloaded.
                                    radio.audioCacheService.setDownloaded(uri, true);
                                }
                                else {
                                    // No. Reset its state.
                                    radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                modified = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem3.state;

                            // Download queued items if downloading is enabled.
                            if (downloadingIsEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                AudioItem item4 = item;
                                if (item4.isDownloadable() && item4.type.isLiveStream() == false) {
                                    radio.audioCacheService.download(item4.uri);
                                }
                            }

                            // Is this item marked as playing?
                            else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                // Yes. Is this the current playing track?
                                if (isCurrentTrack == false || isPlayingPlaylist == false) {
                                    // No. Set it to stopped.
                                    radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                        }

                        // The current track is marked STREAMING or PLAYING while audio plays, or
                        // PAUSED while paused. A stopped current track keeps its mark.
                        if (isCurrentTrack) {
                            if (isPlayingPlaylist) {
                                if (radio.audioService.isPlaying()) {
                                    boolean streaming = false;
                                    if (radio.audioService.isStreaming()) {
                                        streaming = true;
                                    }
                                    radio.audioCacheService.setItemStatus(uri,
                                        streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING
                                    );
                                    modified = true;
                                }
                                else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            }
            else {
                // No player, so we do not have to worry about playing tracks.
                // Synchronize the playlist with the cached files.
                len = radio.playlist.size();

                // Without a service only the downloaded checks run. The queue and play-state rules
                // above need the player.
                for (int i = 0; i < len; ++i) {
                    if (isCancelled()) {
                        break;
                    }

                    // Get the item.
                    AudioItem item = radio.playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        if (radio.audioCacheService.containsItem(uri)) {
                            CacheItem cacheItem4 = radio.audioCacheService.getItem(uri);

                            // Is this item marked as downloaded?
                            if (cacheItem4.downloaded) {
                                // Yes. Does the file exist?
                                boolean cacheAndFileExist = false;
                                if (cachingIsEnabled && radio.audioCacheService != null && cacheItem4.fileName != null &&
                                        cacheItem4.fileName.length() > 0 &&
                                        new File(radio.audioCacheService.getFilePath(cacheItem4.fileName)).exists()) {
                                    cacheAndFileExist = true;
                                }

                                // No. Clear the downloaded flag.
                                if (cacheAndFileExist == false) {
                                    radio.audioCacheService.setDownloaded(uri, false);
                                    modified = true;
                                }
                            }
                            // No. Is its state downloaded?
                            else if (cacheItem4.state == CacheItem.CacheState.DOWNLOADED) {

                                // Yes. Is the file still in the cache and are we operating with cached files?
                                boolean cacheAndFileExist = false;
                                if (cachingIsEnabled && radio.audioCacheService != null && cacheItem4.fileName != null &&
                                        cacheItem4.fileName.length() > 0 &&
                                        new File(radio.audioCacheService.getFilePath(cacheItem4.fileName)).exists()) {
                                    cacheAndFileExist = true;
                                }

                                if (cacheAndFileExist) {
                                    // Yes. Mark it as downloaded.
                                    radio.audioCacheService.setDownloaded(uri, true);
                                }
                                else {
                                    // No. Reset its state.
                                    radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                modified = true;
                            }
                        }
                    }
                }
            }

            // The returned flag tells onPostExecute whether the rows need a redraw.
            return new Boolean(modified);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean needsUpdate = (Boolean)result;

            // The adapter is redrawn only if the sync finished and changed something.
            if (isCancelled() == false && needsUpdate) {
                if (radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Each tick flips the time label between visible and invisible. stopTimeBlink stops the ticks
     * and leaves the label visible. The tick interval is set inside BlinkTimer.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (labelBlinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                labelBlinkVisible = !labelBlinkVisible;
            }
        }
    });

    /**
     * Refreshes the position from the service and reschedules itself every 1000 ms while audio
     * plays. It posts on the seek bar when one is held, otherwise on the time view. A position of
     * -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    // Is the media still playing?
                    if (audioService.isPlaying()) {
                        // Yes. Queue up the next update.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    // Is the media still playing?
                    if (audioService.isPlaying()) {
                        // Yes. Queue up the next update.
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

	/**
	 * Group ids for the track context menu, matched in onContextItemSelected. The values must stay
	 * distinct because they are case labels in one switch, and a duplicate label would not
	 * compile.
	 */
	private static final int RINGTONE_MENU = 1;
    private static final int NOTIFICATION_MENU = 2;
    private static final int ALARM_MENU = 3;
    private static final int SHARE_MENU = 4;

	private static final int TRACK_INFO_MENU = 6;

    /**
     * Cache and download actions, also used as group ids in onContextItemSelected.
     */
    private static final int CACHE_THEN_PLAY_MENU = 11;
    private static final int CACHE_MENU = 12;
    private static final int CANCEL_DOWNLOAD_MENU = 13;

    /**
     * Playback and reset actions for a single row. Play and play-pause share one handler, and
     * pause, stop and clear check that the row is the service's current track.
     */
    private static final int PLAY_MENU = 14;
    private static final int PLAY_PAUSE_MENU = 15;
    private static final int PAUSE_MENU = 16;
    private static final int STOP_MENU = 17;
    private static final int CLEAR_MENU = 18;

    private static final int DELETE_MENU = 19;
}
