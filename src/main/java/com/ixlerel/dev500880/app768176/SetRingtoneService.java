/*
 * Runs on the IntentService worker thread, one intent at a time: onHandleIntent checks the track,
 * saveAudio copies and registers it, and RingtoneManager makes the returned content URI the
 * default for the requested type. The reply is a local broadcast carrying the type, sent on
 * success and on every failure, so the sender always hears back for a non-null intent. directoryOf
 * and mimeTypeOf derive the shared folder and the MIME type from the type and the file name.
 */
package com.ixlerel.dev500880.app768176;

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
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies its audio (an asset of
 * the playlist's folder, or a remote file) to shared storage, registered with the media store, and
 * sets it as the default of that type. Broadcasts RINGTONE_SET, or ERROR.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.ixlerel.dev500880.app768176.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without a type the ringtone default is used; directoryOf also maps any unknown type to
        // the ringtones folder.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(BROADCAST_RINGTONE_SET);
        try {
            // Refused items go through the same catch as copy errors, so the sender gets ERROR
            // rather than nothing.
            if (item == null || !item.isPlayable() || item.source.isLive()) {
                throw new IOException("No file to set");
            }
            Uri uri = saveAudio(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = new Intent(BROADCAST_ERROR);
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the audio into the shared folder of the sound type and registers the copy with the
     * media store. From Android 10 on the media store places the file (by its relative path) and
     * the copy is written through it; before, the file is written first and registered by its path.
     */
    private Uri saveAudio(AudioItem item, String folder, int type) throws IOException {
        // The stored name is the last segment of the item's URI, so tones/bell.mp3 gives bell.mp3;
        // a missing or empty segment gives sound.
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "sound";
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeTypeOf(name));
        // Exactly one of the three flags is true for the three known types; any other type sets
        // none of them.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri = null;
        try (InputStream input = item.isAsset()
                ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                : new URL(item.uri).openStream()) {
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryOf(type));
                // Registered before writing so the content resolver can hand out an output stream
                // for the new entry.
                uri = register(values);
                out = getContentResolver().openOutputStream(uri);
            } else {
                // Before Android 10 the file is written straight into the public folder, which is
                // created when it is missing.
                File directory = Environment.getExternalStoragePublicDirectory(directoryOf(type));
                if (!directory.isDirectory() && !directory.mkdirs()) {
                    throw new IOException("Cannot create " + directory);
                }
                File file = new File(directory, name);
                // DATA tells the media store where the already written file lives when it is
                // registered after the copy.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                out = new FileOutputStream(file);
            }
            // Both streams are closed by the try blocks even when a read or write fails.
            try (OutputStream output = out) {
                byte[] buffer = new byte[8192];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    output.write(buffer, 0, read);
                }
            }
        }
        // On Android 10 and later uri is already set; older versions register only after the file
        // is complete.
        return uri != null ? uri : register(values);
    }

    private Uri register(ContentValues values) throws IOException {
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // insert returns null when the store does not take the row; that becomes an IOException,
        // so the caller broadcasts ERROR.
        if (uri == null) {
            throw new IOException("The media store did not take " + values.get(MediaStore.MediaColumns.DISPLAY_NAME));
        }
        return uri;
    }

    private static String directoryOf(int type) {
        switch (type) {
        case RingtoneManager.TYPE_NOTIFICATION:
            return Environment.DIRECTORY_NOTIFICATIONS;
        case RingtoneManager.TYPE_ALARM:
            return Environment.DIRECTORY_ALARMS;
        default:
            return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * Chosen by extension, ignoring case: Alarm.OGG gives audio/ogg, .wav gives audio/x-wav, and
     * any other name, including one with no extension, gives audio/mpeg.
     */
    private static String mimeTypeOf(String name) {
        String lower = name.toLowerCase(java.util.Locale.US);
        if (lower.endsWith(".wav")) {
            return "audio/x-wav";
        } else if (lower.endsWith(".ogg")) {
            return "audio/ogg";
        }
        return "audio/mpeg";
    }
}
