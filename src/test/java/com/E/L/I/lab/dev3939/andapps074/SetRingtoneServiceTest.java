/*
 * Checks that SetRingtoneService copies a bundled asset into the public ringtones folder,
 * registers it in the media store and makes it the default sound, and that a missing asset ends in
 * an error broadcast instead. Each run goes through setSound, which records the start request,
 * replays it through the service on the test thread and returns the one broadcast it sent.
 * MediaStoreStandIn keeps the last inserted values in a static field that the assertions read
 * afterwards.
 */
package com.E.L.I.lab.dev3939.andapps074;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Prefix shared by the service's extra keys and broadcast actions; the error message extra
     * uses a different prefix.
     */
    private static final String P = "com.E.L.I.lab.dev3939.andapps074.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();

    /** The host's media store: it takes each entry and names its type. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Static so the test can read what the service inserted; it holds only the latest insert
         * and is never reset.
         */
        static ContentValues last;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            last = values;
            // Every insert gets row id 7, which the test then expects at the end of the default
            // ringtone URI.
            return ContentUris.withAppendedId(uri, 7);
        }

        @Override
        public String getType(Uri uri) {
            // Answers from the most recent insert, so the type reported is that of the file just
            // registered, and insert must have run first.
            return last.getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Starts the service as a screen does; the host hands the recorded intent to it. */
    private Intent setSound(String file, int type) {
        // The cast picks the String overload of putExtra; a bare null would match several
        // overloads.
        app.startService(new Intent(app, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", new AudioItem(file, "Tone", "", AudioItem.TrackType.ASSET))
                .putExtra(P + "AUDIO_FOLDER", (String) null).putExtra(P + "RINGTONE_TYPE", type));
        Intent started = shadowOf(app).getNextStartedService();
        // Robolectric records started services rather than running them, so the recorded intent is
        // handed to the service here and handled synchronously.
        Robolectric.buildIntentService(SetRingtoneService.class, started).create().handleIntent();
        Intent answer = shadowOf(app).getBroadcastIntents().get(0);
        // Cleared so that the next call's get(0) returns that call's answer rather than this one.
        shadowOf(app).clearBroadcastIntents();
        return answer;
    }

    @Test
    public void assetTrackBecomesTheRingtoneAndAMissingOneAnswersError() throws Exception {
        // Registered under the MediaStore authority so the service's inserts and type lookups
        // reach this provider.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        assertEquals(P + "RINGTONE_SET", setSound("track1.wav", RingtoneManager.TYPE_RINGTONE).getAction());
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "track1.wav");
        try (InputStream asset = app.getAssets().open("track1.wav")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
        assertEquals(copy.getAbsolutePath(), MediaStoreStandIn.last.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(MediaStoreStandIn.last.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        // The expected URI is the content URI for the copy's path with the id 7 from insert
        // appended.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.getContentUriForPath(copy.getAbsolutePath()), 7), ringtone);

        Intent error = setSound("missing.wav", RingtoneManager.TYPE_ALARM);
        assertEquals(P + "ERROR", error.getAction());
        assertTrue(error.getStringExtra("com.E.L.I.lab.dev3939.andapps074.extra.ERROR_MESSAGE").startsWith("Unable to set Tone"));
        // The failed alarm run leaves no default alarm set.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
