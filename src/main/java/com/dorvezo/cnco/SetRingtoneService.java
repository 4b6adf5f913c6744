/*
 * Runs on the IntentService worker thread: onHandleIntent reads the item, source folder and
 * ringtone type, and copy streams the audio into public storage and inserts its MediaStore row.
 * The returned Uri then becomes the system default for that type. A local broadcast follows either
 * way: RINGTONE_SET on success, or ERROR on any IOException or RuntimeException. Storage is chosen
 * by API level, with MediaStore relative paths from 29 and direct files before that.
 */
package com.dorvezo.cnco;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the shared Ringtones, Notifications or Alarms folder, registers it in
 * MediaStore and makes it the default sound of that kind.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.dorvezo.cnco.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    /**
     * Broadcast action sent once the default sound has been set.
     */
    private static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    /**
     * Broadcast action for failure; result starts as this, so any exception leaves it in place.
     */
    private static final String ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // With no intent there is no work and no broadcast.
        if (intent == null)
            return;
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type defaults to TYPE_RINGTONE.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Assume failure; only a completed copy followed by setting the default switches this to
        // RINGTONE_SET.
        String result = ERROR;
        try {
            Uri uri = copy(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // Sent in both cases, so the caller always learns the outcome.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** Copies the track into the shared folder of its kind and returns its MediaStore entry. */
    private Uri copy(AudioItem item, String folder, int type) throws IOException {
        // Maps the type to its public folder; any type other than alarm or notification falls
        // through to Ringtones.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        // The file name is the url's last path segment, so "sounds/bell.mp3" gives "bell.mp3"; a
        // url with no slash is used whole.
        String name = item.url.substring(item.url.lastIndexOf('/') + 1);
        // The MIME type is guessed from the extension; an unknown extension falls back to
        // audio/mpeg below.
        String mimeType = URLConnection.guessContentTypeFromName(name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // At most one of these flags is true; a type that is none of the three sets all of them
        // false yet still uses the Ringtones folder.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // The source depends on the kind: assets are read from folder/url in the app's assets,
        // anything containing "://" is opened as a URL, and anything else is a local path.
        InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.url)
                : item.url.contains("://") ? new URL(item.url).openStream()
                : new FileInputStream(item.url);
        Uri uri;
        OutputStream out;
        try {
            // From API 29 the row is inserted first and written through its content Uri;
            // RELATIVE_PATH places the file in the public folder without a storage path.
            if (Build.VERSION.SDK_INT >= 29) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = getContentResolver().openOutputStream(uri);
            } else {
                // Before API 29 the file is written directly and the row points at it through
                // DATA; the insert comes after the stream is opened, so the path already exists.
                File target = Environment.getExternalStoragePublicDirectory(directory);
                // Throws IOException when the folder is missing and cannot be created.
                if (!target.isDirectory() && !target.mkdirs())
                    throw new IOException("Cannot create " + target);
                File file = new File(target, name);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                out = new FileOutputStream(file);
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            try {
                byte[] buffer = new byte[8192];
                int n;
                // Copies in 8 KiB chunks until read reports the end of the stream.
                while ((n = in.read(buffer)) > 0)
                    out.write(buffer, 0, n);
            } finally {
                // The inner finally closes the output even if reading fails, and the outer finally
                // then closes the input, so neither stream is left open.
                out.close();
            }
        } finally {
            in.close();
        }
        // This is the MediaStore entry's Uri, which onHandleIntent sets as the default.
        return uri;
    }
}
