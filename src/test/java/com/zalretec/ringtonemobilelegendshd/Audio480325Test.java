/*
 * Screen tests for Audio480325, built on PlayerScreenTestBase, which supplies the activity, the
 * app, the service and helper methods. Each test drives a control, menu item or row menu, then
 * runs the services that the action started, so the service state and screen text reflect it. The
 * tests cover the control bar, the repeat and shuffle indicators and their stored preferences, the
 * two-step permission flow for setting a ringtone, and the share and go-to-current options.
 */
package com.zalretec.ringtonemobilelegendshd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class Audio480325Test extends PlayerScreenTestBase
{
    @Override
    protected Class<? extends AppCompatActivity> screen()
    {
        return Audio480325.class;
    }

    @Override
    protected int titleRes()
    {
        return R.string.Audio480325_activity_title;
    }

    /**
     * Started services are run right after the click, so the intent the click sends reaches the
     * service before the next assertion.
     */
    private void click(int id)
    {
        activity.findViewById(id).performClick();
        runStartedServices();
    }

    @Test
    public void controlBarPausesSkipsSeeksAndStops()
    {
        // Clicking row 0 plays the first track, and running the started services delivers that
        // intent.
        rows().getChildAt(0).performClick();
        runStartedServices();
        click(R.id.pause);
        assertTrue(service.isPaused());
        idle();
        // After idling, only the row of the current track shows its state marker, and row 1 stays
        // invisible.
        assertEquals(View.VISIBLE, rows().getChildAt(0).findViewById(R.id.row_state).getVisibility());
        assertEquals(View.INVISIBLE, rows().getChildAt(1).findViewById(R.id.row_state).getVisibility());
        click(R.id.next);
        assertEquals(track(1), text(R.id.track_title));
        click(R.id.prev);
        assertEquals(track(0), service.getCurrentItem().title);
        SeekBar seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
        // The seek bar's listener is called directly with fromUser true, as a drag would call it.
        // After the looper runs, 500 must come back as the service position.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        idle();
        assertEquals(500, service.getPosition());
        // Stopping from the menu must also reset the title text to no_track.
        shadowOf(activity).clickMenuItem(R.id.stop);
        runStartedServices();
        assertTrue(service.isStopped());
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatCycleAreKeptAndApplyAtTheEndOfATrack()
    {
        // The first click gives ONE_TRACK and a toast, and two more clicks bring the mode back to
        // OFF.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // Both modes are stored as enum names in the AudioActivity preferences file, named with
        // the package prefix.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", app.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", app.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null));

        rows().getChildAt(1).performClick();
        runStartedServices();
        // Idling a second of clock lets row 1's track end. ONE_TRACK repeat must then keep track 1
        // playing even though shuffle is on.
        shadowOf(app.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(service.isPlaying());
        assertEquals(track(1), service.getCurrentItem().title);
    }

    /**
     * Sets this package's WRITE_SETTINGS app-op, which decides whether the screen must send the
     * user to the system settings page first.
     */
    private void writeSettings(int mode)
    {
        app.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void ringtoneAsksForWriteSettingsThenStorage()
    {
        // With WRITE_SETTINGS errored, storage denied and a GSM phone type, the ringtone entry of
        // row 0's menu must ask before it acts. The dialog's positive button starts the flow.
        writeSettings(AppOpsManager.MODE_ERRORED);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf((TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        pickFromRowMenu(0, 1);
        ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // Request code 50 identifies the settings result, and the storage permission request that
        // follows uses code 1.
        assertEquals(50, settings.requestCode);

        // The op is allowed before the result is delivered, so the screen finds WRITE_SETTINGS
        // granted and moves on to the storage permission.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        runStartedServices();
        // Once storage is granted and the services have run, the ringtone has been written, so the
        // default ringtone URI is no longer null.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void optionsShareWhatIsPlayingAndGoToTheCurrentTrack()
    {
        // Before anything has played, go-to-current only shows the no_current_track toast.
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        rows().getChildAt(0).performClick();
        runStartedServices();
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        // Share must send listening_to, formatted with the current track's title, as EXTRA_TEXT.
        assertEquals(app.getString(R.string.listening_to, track(0)), sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
