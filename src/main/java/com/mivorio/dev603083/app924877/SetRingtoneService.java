/*
 * Each intent is handled on the IntentService worker thread: its extras give the track, its asset
 * folder and the sound kind, then copy writes the file, register adds it to the media store and
 * the returned content URI becomes the default for that kind. An exception from any of these
 * steps, including a failed read, a refused directory or a rejected insert, is caught and ends in
 * an ERROR broadcast instead. Either result goes out through LocalBroadcastManager with the
 * default category, so only receivers in this process that match it see it.
 */
package com.mivorio.dev603083.app924877;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it (a remote track from
 * its URL) to the shared folder of that kind of sound, registers it with the media store and sets
 * it, then broadcasts RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
    private static final String P = "com.mivorio.dev603083.app924877.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(P + "AUDIO_ITEM");
        String folder = intent.getStringExtra(P + "AUDIO_FOLDER");
        // A missing kind defaults to the ringtone.
        int type = intent.getIntExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            Uri sound = register(copy(item, folder, type), item, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            result = new Intent(P + "RINGTONE_SET").putExtra(P + "RINGTONE_TYPE", type)
                    .putExtra(P + "AUDIO_ITEM", item);
        } catch (Exception e) {
            // String.valueOf turns an exception without a message into the text "null", so the
            // extra is never absent.
            result = new Intent(P + "ERROR").putExtra("com.mivorio.dev603083.app924877.extra.ERROR_MESSAGE",
                    String.valueOf(e.getMessage()));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result.addCategory(Intent.CATEGORY_DEFAULT));
    }

    private File copy(AudioItem item, String folder, int type) throws IOException {
        // Notification maps to the Notifications folder, alarm to Alarms, and any other kind, the
        // ringtone included, to Ringtones.
        String kind = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(kind);
        // The folder is made only when missing, and a failure stops here before any source stream
        // is opened.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Unable to create " + dir);
        }
        // The file keeps the last segment of the track's URI, so "sounds/bell.mp3" becomes
        // "bell.mp3" in that folder; a file already there under that name is overwritten.
        File target = new File(dir, new File(item.uri).getName());
        // Assets are opened relative to the folder extra when one is given, remote tracks from
        // their URL and anything else as a local file path.
        InputStream in = item.isAsset()
                ? getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri)
                : item.isRemote() ? new URL(item.uri).openStream() : new FileInputStream(item.uri);
        OutputStream out = new FileOutputStream(target);
        try {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
            in.close();
        }
        return target;
    }

    /** Adds the file to the media store as a sound of that kind and returns its content URI. */
    private Uri register(File file, AudioItem item, int type) throws IOException {
        // The absolute path is both the DATA value and the key used to drop an older row for the
        // same file.
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        // An empty title falls back to the file name.
        values.put(MediaStore.MediaColumns.TITLE, item.title.length() > 0 ? item.title : file.getName());
        // The MIME type comes from the file's extension, for example "audio/mpeg" for "bell.mp3";
        // an unknown extension yields null.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString())));
        // For the three known kinds exactly one of these flags is true.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Removing any row with the same path first means setting the same file again leaves one
        // entry, not two.
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
        Uri sound = getContentResolver().insert(table, values);
        // A null from insert is turned into an exception so onHandleIntent reports it as ERROR.
        if (sound == null) {
            throw new IOException("The media store did not take " + path);
        }
        return sound;
    }
}
