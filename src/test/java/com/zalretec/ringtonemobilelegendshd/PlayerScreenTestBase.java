/*
 * Holds the tests that every player screen shares, run for each concrete screen through screen()
 * and titleRes(). Resource arrays are found by the screen's simple name. Setup wires a real
 * AudioService into bindService, brings the activity up, and then acts as the host by handing
 * every started service its intent. Tests repeat that drain after clicks, because clicks start
 * more services. Helpers tap rows, pick context menu items by group, and poll for dialogs that
 * background work opens.
 */
package com.zalretec.ringtonemobilelegendshd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/**
 * What every player screen offers, used as a user would: each screen's test names its
 * activity and arrays.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PlayerScreenTestBase
{
    /**
     * Package prefix used to build action and extra names.
     */
    protected static final String P = "com.zalretec.ringtonemobilelegendshd.";
    protected final Application app = RuntimeEnvironment.getApplication();
    protected AudioService service;
    protected AppCompatActivity activity;
    /**
     * Kept so stopScreen and the blink test can drive the lifecycle through to destroy.
     */
    protected org.robolectric.android.controller.ActivityController<? extends AppCompatActivity> controller;

    protected abstract Class<? extends AppCompatActivity> screen();

    protected abstract int titleRes();

    @Before
    public void startScreen()
    {
        // Every data source is reported as 1000 ms long with no preparation delay, so any track
        // can start playing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
        service = Robolectric.buildService(AudioService.class).create().get();
        // The screen's bindService receives this service's binder, so the test and the screen
        // share one AudioService instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        // setup() runs create, start, resume and visible, so the rows are laid out and their child
        // views exist.
        controller = Robolectric.buildActivity(screen()).setup();
        activity = controller.get();
        // Robolectric only queues services started during launch. Draining them here gives the
        // screen their results before any test runs.
        runStartedServices();
    }

    /** The screen unregisters its receivers, which would otherwise outlive the test. */
    @After
    public void stopScreen()
    {
        // Skips the teardown when a test has already destroyed the screen itself.
        if (!controller.get().isDestroyed())
            controller.pause().stop().destroy();
    }

    protected void idle()
    {
        // Runs everything now due on the main looper, without advancing its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Plays the host's part for the services that the screen started: the bound AudioService gets
     * its intents, and each IntentService is built and handed its intent.
     */
    @SuppressWarnings("unchecked")
    protected void runStartedServices()
    {
        Intent intent;
        // getNextStartedService removes each intent from the queue. Services started while
        // handling one intent are picked up in later passes, and the loop ends once handling
        // starts nothing new.
        while ((intent = shadowOf(app).getNextStartedService()) != null)
        {
            String type = intent.getComponent().getClassName();
            // Only AudioService is a bound instance here; any other component is built as an
            // IntentService from its class name.
            if (type.equals(AudioService.class.getName()))
                service.onStartCommand(intent, 0, 1);
            else
            {
                try
                {
                    // handleIntent runs onHandleIntent on the test thread, so the work is finished
                    // before idle delivers what it posted.
                    Robolectric.buildIntentService((Class<IntentService>)Class.forName(type), intent).create().handleIntent();
                }
                catch (ClassNotFoundException e)
                {
                    // A started component whose class cannot be found fails the test.
                    throw new AssertionError(e);
                }
            }
            // Broadcasts and callbacks posted by the handled service reach the screen before the
            // next intent is taken.
            idle();
        }
    }

    protected RecyclerView rows()
    {
        return (RecyclerView)activity.findViewById(R.id.recycler);
    }

    protected String text(int id)
    {
        return ((TextView)activity.findViewById(id)).getText().toString();
    }

    /**
     * An entry of the screen's track array of that kind ("titles", "descriptions").
     */
    protected String[] tracks(String kind)
    {
        // For a screen class Audio480325 and kind "titles", this looks up the array
        // Audio480325_track_titles. An unknown name gives id 0, and getStringArray then throws.
        return app.getResources().getStringArray(app.getResources().getIdentifier(
                screen().getSimpleName() + "_track_" + kind, "array", app.getPackageName()));
    }

    /**
     * The rows a screen shows; a playlist file entry is replaced by its tracks.
     */
    protected int trackCount()
    {
        return tracks("titles").length;
    }

    protected String track(int index)
    {
        return tracks("titles")[index];
    }

    /**
     * Long-presses a row and picks the item of the given context menu group.
     */
    protected void pickFromRowMenu(int row, int group)
    {
        // The row's own createContextMenu fills this builder as a long-press would. The first item
        // whose group matches is then dispatched to the activity.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        rows().getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); ++i)
        {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group)
            {
                activity.onContextItemSelected(item);
                idle();
                return;
            }
        }
        // Fails when the row's menu has no item of that group.
        throw new AssertionError("no item of group " + group);
    }

    protected Dialog awaitDialog() throws InterruptedException
    {
        // Polls up to 500 times with 10 ms sleeps, about five seconds. It idles the main looper
        // each time, so results posted from worker threads get the chance to open the dialog.
        for (int i = 0; i < 500; ++i)
        {
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Progress dialogs shown while loading are passed over, so only the result dialog is
            // returned.
            if (dialog != null && dialog.isShowing() && !(dialog instanceof android.app.ProgressDialog))
                return dialog;
            Thread.sleep(10);
        }
        throw new AssertionError("no dialog");
    }

    @Test
    public void launchShowsTheTitleAndTheTracks()
    {
        // Before anything plays, the track title shows the no_track string.
        assertEquals(app.getString(titleRes()), activity.getSupportActionBar().getTitle().toString());
        assertEquals(trackCount(), rows().getAdapter().getItemCount());
        assertEquals(track(0), ((TextView)rows().getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void tappingARowPlaysItsTrack()
    {
        // Row 1 rather than row 0, so the check proves that the tapped row, not simply the first
        // track, is played.
        rows().getChildAt(1).performClick();
        runStartedServices();
        assertTrue(service.isPlaying());
        assertEquals(track(1), service.getCurrentItem().title);
        assertEquals(track(1), text(R.id.track_title));
        // While playing, the pause button is shown and play is hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
    }

    /** The time blinks while paused, and stops with the screen, as the blink would keep it alive. */
    @Test
    public void thePausedTimeBlinksUntilTheScreenCloses()
    {
        rows().getChildAt(0).performClick();
        runStartedServices();
        activity.findViewById(R.id.pause).performClick();
        runStartedServices();
        View time = activity.findViewById(R.id.time_current);
        int visibility = time.getVisibility();
        // Half a second of looper time is enough for at least one visibility toggle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(visibility, time.getVisibility());
        controller.pause().stop().destroy();
        // Sampled after destroy, so only a later change would count as a blink.
        visibility = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(visibility, time.getVisibility());
    }

    @Test
    public void trackInfoShowsTheTrack() throws InterruptedException, IOException
    {
        // The screen opens its own descriptor, so the tags are keyed by the asset's offset.
        String name = screen().getSimpleName();
        // For Audio480325 this gives Audio480325/playlist_911088_417767_480325, the folder that
        // holds the track files.
        String folder = name + "/playlist_911088_417767_" + name.substring(5);
        // The tag key is the asset's start offset. The transform makes the shadow turn any
        // descriptor and offset into the same "asset@offset" form, so the descriptor the screen
        // opens for itself matches this key.
        String source = "asset@" + app.getAssets().openFd(folder + "/" + tracks("files")[0]).getStartOffset();
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "An Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "An Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
        // Group 6 on row 0 opens the track info dialog, whose tags are read in the background;
        // awaitDialog waits for them.
        pickFromRowMenu(0, 6);
        Dialog dialog = awaitDialog();
        assertEquals(track(0), ((TextView)dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals(tracks("descriptions")[0], ((TextView)dialog.findViewById(R.id.description_text)).getText().toString());
        assertEquals("An Artist", ((TextView)dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("An Album", ((TextView)dialog.findViewById(R.id.album_text)).getText().toString());
        assertEquals("2016", ((TextView)dialog.findViewById(R.id.year_text)).getText().toString());
    }

    @Test
    public void aTrackBecomesTheAlarmSound()
    {
        // The alarm default starts unset, so a non-null URI afterwards comes from the picked item.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        // Group 3 starts a service to set the alarm sound, so the started services must run before
        // the check.
        pickFromRowMenu(0, 3);
        runStartedServices();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aTrackIsSharedAsText()
    {
        // Group 4 starts an ACTION_SEND activity whose text contains the track title.
        pickFromRowMenu(0, 4);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains(track(0)));
    }
}
