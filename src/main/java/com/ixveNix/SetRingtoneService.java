/*
 * Turns an AudioItem from the intent into a system default sound. onHandleIntent reads the item,
 * asset folder and ringtone type from the extras. It passes them to addSound, which opens an asset
 * or HTTP stream and builds MediaStore values flagged for that type. It then either lets
 * MediaStore create the file (Android 10 and later) or writes the file itself before inserting the
 * entry. The returned content uri becomes the default. Whether a uri came back picks which of the
 * two local broadcasts is sent; neither carries extras.
 */
package com.ixveNix;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it (an asset, or
 * the file behind a URL) into the public Ringtones, Notifications or Alarms folder, enters it in
 * MediaStore and sets it as the type's default. Answers with a local RINGTONE_SET or ERROR
 * broadcast.
 */
public class SetRingtoneService extends IntentService {

    static final String EXTRA_AUDIO_ITEM = "com.ixveNix.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.ixveNix.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.ixveNix.SetRingtoneService.RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = "com.ixveNix.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.ixveNix.SetRingtoneService.ERROR";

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
        // A missing type means the ringtone. An int outside the three known types still lands in
        // the Ringtones folder, with all three IS_ flags false.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Uri soundUri = null;
        if (item != null) {
            try {
                // The default is changed only when MediaStore returned a uri for the copied track.
                soundUri = addSound(item, folder, type);
                if (soundUri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
                }
            } catch (IOException e) {
                // Any IOException from opening, downloading or copying is reported as the ERROR
                // broadcast.
                soundUri = null;
            }
        }
        // A null item also ends here with no uri, so the caller always gets exactly one answer.
        Intent result = new Intent(soundUri != null ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the track into the type's public folder under its own file name (an asset's name, or
     * the URL's last path segment) and enters it in MediaStore, flagged for that one type.
     * Returns its content uri, or null when MediaStore refuses it.
     */
    private Uri addSound(AudioItem item, String folder, int type) throws IOException {
        String directory = getDirectoryType(type);
        String name;
        HttpURLConnection connection = null;
        InputStream in;
        if (item.isAsset()) {
            // Asset paths are relative to the playlist folder, as in the audio screen.
            String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            // Only the last part of the asset path names the copy, so "sub/bell.mp3" becomes
            // "bell.mp3" whatever the folder.
            name = new File(item.uri).getName();
            in = getAssets().open(path);
        } else {
            // A URL whose path ends in /a/tone.ogg gives "tone.ogg". A URL with no path segment
            // falls back to the item's title.
            name = Uri.parse(item.uri).getLastPathSegment();
            if (name == null || name.length() == 0) {
                name = item.title;
            }
            connection = (HttpURLConnection) new URL(item.uri).openConnection();
            int code = connection.getResponseCode();
            // A non-200 answer is rejected before the try block, so the connection has to be
            // closed here; the finally below does not cover it yet.
            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + item.uri);
            }
            in = connection.getInputStream();
        }

        ContentValues values = new ContentValues();
        // The title column falls back to the file name when the item has no title.
        values.put(MediaStore.MediaColumns.TITLE,
                item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(name));
        if (item.artist != null && item.artist.length() > 0) {
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        }
        // For each of the three known types exactly one of these flags is true, so the entry is
        // listed only under that type.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 MediaStore owns the public folders: the entry comes first, and
                // MediaStore makes the file in the folder that the track is written to.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                // Gives a path such as "Ringtones/", matching the folder the pre-Android 10 branch
                // uses.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                // A null uri skips the write, and the method returns null, which leads to the
                // ERROR broadcast.
                Uri soundUri = resolver.insert(contentUri, values);
                if (soundUri != null) {
                    try {
                        OutputStream out = resolver.openOutputStream(soundUri);
                        if (out == null) {
                            throw new IOException("No file for " + soundUri);
                        }
                        copy(in, out);
                    } catch (IOException e) {
                        // The entry was inserted before any bytes were written, so it is removed
                        // again rather than left pointing at an empty or partial file.
                        resolver.delete(soundUri, null, null);
                        throw e;
                    }
                }
                return soundUri;
            }
            // Before Android 10 the order is reversed: the file is written first, and the entry
            // then records its absolute path and final size.
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            File file = new File(dir, name);
            try {
                copy(in, new FileOutputStream(file));
            } catch (IOException e) {
                // A partial copy is no use as a sound.
                file.delete();
                throw e;
            }
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            return resolver.insert(contentUri, values);
        } finally {
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Closes only the output; the input belongs to the caller, which closes it in addSound's
     * finally.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    private static String getMimeType(String name) {
        int dot = name.lastIndexOf('.');
        String mimeType = dot != -1 ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(dot + 1).toLowerCase(Locale.US)) : null;
        return mimeType != null ? mimeType : "audio/*";
    }

    private static String getDirectoryType(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            case RingtoneManager.TYPE_RINGTONE:
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
