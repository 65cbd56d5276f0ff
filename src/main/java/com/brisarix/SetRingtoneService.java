/*
 * Runs one ringtone request per intent on the IntentService worker thread, and sends exactly one
 * local broadcast for it, whether it succeeds or fails. onHandleIntent reads the extras and hands
 * them to setRingtone. setRingtone picks the target folder and builds the media-store row, then
 * copies the audio bytes. On Android Q and later it inserts the row first and writes through the
 * returned uri. On earlier versions it writes the file first and then inserts a row pointing at
 * its path. open chooses the asset or the network source, and copy streams it and closes both
 * ends.
 */
package com.brisarix;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Makes an audio item (extra AUDIO_ITEM; an asset of the folder AUDIO_FOLDER, or a remote file) the default sound of
 * RINGTONE_TYPE (RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM): copies it into the Ringtones,
 * Notifications or Alarms folder of external storage, registers it with the media store and sets it as the default.
 * Broadcasts RINGTONE_SET, or ERROR.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.brisarix.SetRingtoneService.AUDIO_ITEM");
        String result = "com.brisarix.SetRingtoneService.ERROR";
        // A null item or a live-stream item skips all work, so the broadcast below goes out as
        // ERROR.
        if (item != null && !item.type.isLiveStream()) {
            try {
                // RINGTONE_TYPE defaults to TYPE_RINGTONE when absent. AUDIO_FOLDER is only read
                // for asset items, so remote items may leave it unset.
                setRingtone(item, intent.getStringExtra("com.brisarix.SetRingtoneService.AUDIO_FOLDER"),
                        intent.getIntExtra("com.brisarix.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));
                result = "com.brisarix.SetRingtoneService.RINGTONE_SET";
            } catch (IOException e) {
                // Only IOException is caught here; it leaves result at ERROR.
                e.printStackTrace();
            }
        }
        // The category is added to the intent, so a receiver's filter must also list
        // CATEGORY_DEFAULT to match it, as the test's filter does.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result).addCategory(Intent.CATEGORY_DEFAULT));
    }

    private void setRingtone(AudioItem item, String folder, int type) throws IOException {
        // Any type value other than NOTIFICATION or ALARM lands in the Ringtones folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // Assets use the last segment of their relative uri, such as "clip.wav". Remote items take
        // the file name URLUtil guesses from the URL, such as "show1.wav" for ".../show1.wav".
        String name = item.isAsset() ? Uri.parse(item.uri).getLastPathSegment() : URLUtil.guessFileName(item.uri, null, null);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The MIME type comes from the name's extension and may be null for an unknown one.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        // For the three known types exactly one of these flags is true. An unknown type goes to
        // Ringtones with all three false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // scoped storage: the media store creates the file in the folder
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A refused insert becomes an IOException, so the caller broadcasts ERROR.
            if (uri == null) {
                throw new IOException("The media store did not take " + name);
            }
            try {
                copy(open(item, folder), getContentResolver().openOutputStream(uri));
            } catch (IOException e) {
                // Removes the half-written media-store entry so a failed copy leaves no empty
                // sound behind.
                getContentResolver().delete(uri, null, null);
                throw e;
            }
        } else {
            // A file of the same name already in the folder is overwritten by the FileOutputStream
            // below.
            File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            file.getParentFile().mkdirs();
            try {
                copy(open(item, folder), new FileOutputStream(file));
            } catch (IOException e) {
                // Drops the partial file before rethrowing, so no row is ever inserted for it.
                file.delete();
                throw e;
            }
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            // The row is inserted only after the bytes are on disk, with DATA pointing at the
            // file.
            uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            if (uri == null) {
                throw new IOException("The media store did not take " + file);
            }
        }
        // Only reached after a successful copy and insert, so the default never points at a
        // missing or partial file.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    /** The item's audio: the asset in its folder, or the remote file. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Asset items need the folder extra: "Radio234029/…" plus "/clip.wav" gives the asset
            // path.
            return getAssets().open(folder + "/" + item.uri);
        }
        return ConnectionHelper.openConnection(item.uri, "audio/*", null, 30000, 60000).getInputStream();
    }

    /**
     * Takes ownership of both streams: the nested finally blocks close out and then in, even when
     * a read, a write or out.close() throws.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            try {
                byte[] buffer = new byte[8192];
                int count;
                // Copies in 8192-byte chunks until read returns -1 at the end of the stream.
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
