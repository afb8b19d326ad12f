/*
 * Checks that SetRingtoneService turns a track into a system sound and reports the result as a
 * local broadcast. MediaStoreProvider stands in for the media store: insert records each file path
 * and returns a URI whose id is its one-based position, and openFile maps that id back to the
 * file. setSound registers the provider and a receiver, calls onHandleIntent directly, then
 * delivers broadcasts, so each test sees either RINGTONE_SET or ERROR.
 */
package com.mivorio.dev603083.app924877;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String P = "com.mivorio.dev603083.app924877.SetRingtoneService.";

    /** The device's media store, as far as the service uses it: rows of sound files by path. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Index i holds the path inserted with id i + 1.
         */
        private final List<String> paths = new ArrayList<>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            paths.add(values.getAsString(MediaStore.MediaColumns.DATA));
            // Ids start at 1: the first insert returns ".../1".
            return ContentUris.withAppendedId(uri, paths.size());
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Undoes insert's numbering: id 1 opens paths.get(0).
            return ParcelFileDescriptor.open(new File(paths.get((int) ContentUris.parseId(uri) - 1)),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            // Every row is typed as a WAV file, whatever its path.
            return "audio/x-wav";
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private List<String> setSound(AudioItem item, int type) {
        // Registered under the media store's authority, so the service's inserts and reads reach
        // this provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        final List<String> results = new ArrayList<>();
        Context app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the prefix, leaving "RINGTONE_SET" or "ERROR".
                results.add(intent.getAction().substring(P.length()));
            }
        }, filter);
        // Called directly on the test thread, so the work is done when it returns; the folder
        // names the screen the asset belongs to.
        Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(
                new Intent(app, SetRingtoneService.class).putExtra(P + "AUDIO_ITEM", item)
                        .putExtra(P + "AUDIO_FOLDER", "Audio490746").putExtra(P + "RINGTONE_TYPE", type));
        shadowOf(Looper.getMainLooper()).idle();
        return results;
    }

    @Test
    public void anAssetTrackBecomesTheAlarmSound() {
        // An ASSET track named "tone.wav", read from the app's assets.
        AudioItem tone = new AudioItem("Morning Tone", "", "", "", "", "tone.wav", "", AudioItem.TrackType.ASSET);
        assertEquals(List.of("RINGTONE_SET"), setSound(tone, RingtoneManager.TYPE_ALARM));
        // The service copies the sound into the public alarms directory under its own name.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "tone.wav");
        assertTrue(copy.length() > 0);
        // A default alarm URI exists only once the service has set it.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(),
                RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aMissingFileIsAnError() {
        // No file exists at this path, so the service reports ERROR.
        AudioItem gone = new AudioItem("Gone", "", "", "", "", "/nowhere/gone.mp3", "", AudioItem.TrackType.LOCAL_FILE);
        assertEquals(List.of("ERROR"), setSound(gone, RingtoneManager.TYPE_RINGTONE));
    }
}
