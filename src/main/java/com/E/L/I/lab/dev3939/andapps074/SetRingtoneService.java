/*
 * Handles one request per intent on IntentService's worker thread, so copying and media store
 * writes stay off the main thread and requests run one after another. The service picks the public
 * folder from the type and copies the track there. It then replaces the file's media store row and
 * points the type's default sound at the new row. Any IOException or RuntimeException on the way
 * turns into the ERROR broadcast, so every request gets exactly one answer.
 */
package com.E.L.I.lab.dev3939.andapps074;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification sound or alarm (RINGTONE_TYPE: RingtoneManager's
 * TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM). The track, an asset under AUDIO_FOLDER or a
 * downloaded copy in the cache folder, is copied to the matching public folder of external
 * storage, entered in the media store and made the default sound. Answers RINGTONE_SET, or ERROR
 * with a message.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.E.L.I.lab.dev3939.andapps074.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps074.SetRingtoneService.AUDIO_FOLDER");
        // A missing type falls back to TYPE_RINGTONE, so a caller need only send the item.
        int type = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps074.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        try {
            // Any value other than alarm or notification lands in the ringtones folder.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            // Assets keep the last segment of their path; other tracks take the name URLUtil
            // guesses from the uri, e.g. …/show/ep1.mp3 gives ep1.mp3. The same track always maps
            // to the same file, so setting it again overwrites the earlier copy.
            File file = new File(dir, item.isAsset() ? new File(item.uri).getName() : URLUtil.guessFileName(item.uri, null, null));
            InputStream in = item.isAsset()
                    ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                    : new FileInputStream(new AudioCacheMap().getFileName(item.uri));
            copy(in, file);

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Guessed from the extension, so ep1.mp3 gives an audio type; an unknown extension
            // gives null.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
            // The three flags follow type, so at most one of them is true.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

            // The store holds one entry per file, so an entry left by an earlier copy goes first.
            ContentResolver resolver = getContentResolver();
            Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
            // insert answers null when the store refuses the row, which is turned into an
            // IOException so it reaches the same error path.
            Uri sound = resolver.insert(table, values);
            if (sound == null)
                throw new IOException(getString(R.string.unable_to_add_to_media_store));
            // A SecurityException here, as when the app may not change system settings, is a
            // RuntimeException and so also ends in ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            sendBroadcast(broadcast("RINGTONE_SET"));
        } catch (IOException | RuntimeException e) {
            sendBroadcast(broadcast("ERROR").putExtra("com.E.L.I.lab.dev3939.andapps074.extra.ERROR_MESSAGE",
                    getString(R.string.unable_to_set_sound, item.title, e.getMessage())));
        }
    }

    /**
     * Copies until end of stream; the nested finally blocks close the output, then the input, even
     * when a read or write throws.
     */
    private static void copy(InputStream in, File file) throws IOException {
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; )
                    out.write(buffer, 0, count);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    private Intent broadcast(String name) {
        // The action is this class's name plus the outcome, e.g.
        // ….SetRingtoneService.RINGTONE_SET, and receivers filter on that full string.
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps074.SetRingtoneService." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
