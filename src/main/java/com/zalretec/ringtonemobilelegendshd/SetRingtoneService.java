/*
 * Handles one request at a time on the IntentService worker thread. onHandleIntent reads the
 * track, folder and sound type from PREFIX-named extras. saveSound copies the audio into a new
 * MediaStore row in the matching public folder, and a non-null row becomes the system default for
 * that type. Either way, a local broadcast ending in RINGTONE_SET or ERROR is sent, and a toast
 * built from the same outcome is posted to the main thread.
 */
package com.zalretec.ringtonemobilelegendshd;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, adds its MediaStore row
 * and makes it the default sound of its type. The screens' receivers do nothing with the result
 * broadcast, so the service also tells the user with a toast.
 */
public class SetRingtoneService extends IntentService
{
    /**
     * Every extra key and result action starts with this, e.g. PREFIX + "AUDIO_ITEM".
     */
    private static final String PREFIX = "com.zalretec.ringtonemobilelegendshd.SetRingtoneService.";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without this extra the track becomes the ringtone; the folder and label choices also
        // treat any value other than TYPE_ALARM or TYPE_NOTIFICATION as a ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Uri row = null;
        try
        {
            // If the copy throws after the insert, row stays null here, so the default is left
            // unchanged and ERROR is broadcast.
            row = saveSound(item, folder, type);
        }
        catch (IOException e)
        {
            Log.w("SetRingtoneService", "Unable to copy " + item.uri, e);
        }
        if (row != null)
        {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, row);
        }
        Intent result = new Intent(PREFIX + (row != null ? "RINGTONE_SET" : "ERROR"));
        // Every category on an intent must appear in a receiver's filter, so only filters that
        // list CATEGORY_DEFAULT receive this broadcast.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        // The type's label fills the format argument; for example, a successful TYPE_NOTIFICATION
        // request formats sound_set with notification_sound.
        final String message = getString(row != null ? R.string.sound_set : R.string.unable_to_set_sound, getString(
                type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone));
        // A toast needs a looper thread, and the worker thread has none of its own, so the toast
        // is posted to the main looper; message is final so the Runnable can capture it.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(SetRingtoneService.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Returns the track's new MediaStore row, or null when no row could be written. An asset lies
     * under the playlist's folder, as the screens open it; any other track is read from its URL.
     */
    private Uri saveSound(AudioItem item, String folder, int type) throws IOException
    {
        // TYPE_ALARM picks the Alarms folder, TYPE_NOTIFICATION the Notifications folder, and any
        // other type the Ringtones folder.
        String dir = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        // The file keeps the track's own name; for example, a uri ending in "sounds/bell.mp3"
        // gives "bell.mp3".
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // With no dot in the name, lastIndexOf gives -1 and the whole name is looked up as the
        // extension; an unknown extension yields a null MIME type.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US)));
        // Exactly one of the three flags is true, and it matches the chosen folder.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // For an asset with folder "tones" and uri "bell.mp3", the path opened is
        // "tones/bell.mp3"; a null or empty folder uses the uri alone. The stream closes on every
        // exit.
        try (InputStream in = item.isAsset() ? getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri)
                : new URL(item.uri).openStream())
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                // Scoped storage: the media store places the file and names it uniquely.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
            }
            else
            {
                // Before Q the absolute path goes in DATA, and the folder is created first so the
                // file can be written there.
                File file = new File(Environment.getExternalStoragePublicDirectory(dir), name);
                file.getParentFile().mkdirs();
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // The path is unique in the media table, so a row left from an earlier copy goes.
                getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?",
                        new String[] { file.getAbsolutePath() });
            }
            // A null row means the provider refused the insert; nothing is copied and null is
            // returned.
            Uri row = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (row != null)
            {
                // The provider's stream writes the row's file, and both streams close when the
                // copy ends or throws.
                try (OutputStream out = getContentResolver().openOutputStream(row))
                {
                    // Copies in 8192-byte chunks until read returns -1 at the end of the stream.
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; )
                    {
                        out.write(buffer, 0, n);
                    }
                }
            }
            return row;
        }
    }
}
