/*
 * Runs SetRingtoneService under Robolectric with an intent holding an asset audio item, its asset
 * folder and a RingtoneManager type. It then checks the local broadcast the service sends, the
 * toast text, and the MediaStore row that becomes that type's default. One test sets all three
 * types in turn from one asset file; the other asks for a file absent from the assets.
 */
package com.zalretec.ringtonemobilelegendshd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
    /**
     * Prefix for the action and extra names; they must equal the strings the service uses, or the
     * service reads no extras and the filter catches nothing.
     */
    private static final String P = "com.zalretec.ringtonemobilelegendshd.SetRingtoneService.";
    private static final String FOLDER = "Audio480325/playlist_911088_417767_480325";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Action names in the order they arrive. JUnit makes a new instance per test, so the list
     * starts empty each time.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void listen()
    {
        // The filter the screens register.
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // A filter matches only if it holds every category of the intent, so this lets broadcasts
        // that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    private void setSound(String uri, int type)
    {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", new AudioItem(uri, "Tone 1 (247 Hz)", null, AudioItem.TrackType.ASSET));
        intent.putExtra(P + "AUDIO_FOLDER", FOLDER);
        intent.putExtra(P + "RINGTONE_TYPE", type);
        // handleIntent runs the work on the test thread. Idling the main looper then delivers the
        // queued local broadcasts and toasts, which the assertions read.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void copiesAnAssetTrackOutAndMakesItTheDefaultOfEachType() throws Exception
    {
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        String[] dirs = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
        String[] names = { "ringtone", "notification sound", "alarm sound" };
        String[] columns = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM,
                MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.MIME_TYPE };
        long size;
        // The asset's length is kept so the copied file can be compared byte for byte in size.
        try (AssetFileDescriptor asset = context.getAssets().openFd(FOLDER + "/tone_1.ogg"))
        {
            size = asset.getLength();
        }
        for (int i = 0; i < types.length; i++)
        {
            setSound("tone_1.ogg", types[i]);
            // Each call adds exactly one broadcast, so entry i belongs to the i-th type.
            assertEquals(P + "RINGTONE_SET", broadcasts.get(i));
            assertEquals("The " + names[i] + " is set", ShadowToast.getTextOfLatestToast());
            Uri row = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
            try (Cursor cursor = context.getContentResolver().query(row, columns, null, null, null))
            {
                assertTrue(cursor.moveToFirst());
                for (int j = 0; j < 3; j++)
                {
                    // Only the flag of the type just set is 1. For i = 1 (notification),
                    // IS_RINGTONE is 0, IS_NOTIFICATION is 1 and IS_ALARM is 0, so each type gets
                    // its own row rather than one row with all flags.
                    assertEquals(i == j ? 1 : 0, cursor.getInt(j));
                }
                File file = new File(cursor.getString(3));
                // The DATA path must sit in the standard folder for that type, e.g. the alarms
                // directory for TYPE_ALARM.
                assertEquals(dirs[i], file.getParentFile().getName());
                assertEquals(size, file.length());
                assertEquals("Tone 1 (247 Hz)", cursor.getString(4));
                assertEquals("audio/ogg", cursor.getString(5));
            }
        }
    }

    @Test
    public void aTrackMissingFromTheAssetsChangesNoDefault()
    {
        setSound("tone_9.ogg", RingtoneManager.TYPE_ALARM);
        // The exact list means an error was sent and no RINGTONE_SET.
        assertEquals(List.of(P + "ERROR"), broadcasts);
        // Nothing set this type before in the fresh environment, so null shows the failure left
        // the default alone.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
        assertEquals("Unable to set the alarm sound", ShadowToast.getTextOfLatestToast());
    }
}
