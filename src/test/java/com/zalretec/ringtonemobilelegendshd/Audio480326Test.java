/*
 * Screen tests for Audio480326, whose rows come from a playlist that Audio480326_PlaylistManager
 * expands. Refresh must send the manager's EXPAND intent and keep its action view expanded until
 * the reload is done. A rotation must restore a pending track-info dialog once the playlist has
 * reloaded. A rotation during a load still marked running must keep the track list.
 */
package com.zalretec.ringtonemobilelegendshd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * 326's playlist has an M3U entry, so it loads through its PlaylistManager and shows the
 * playlist file's two tracks in the entry's place.
 */
public class Audio480326Test extends PlayerScreenTestBase
{
    @Override
    protected Class<? extends AppCompatActivity> screen()
    {
        return Audio480326.class;
    }

    @Override
    protected int titleRes()
    {
        return R.string.Audio480326_activity_title;
    }

    /**
     * Overrides the row count the base class expects for this screen.
     */
    @Override
    protected int trackCount()
    {
        return 4;
    }

    private String rowTitle(int row)
    {
        return ((TextView)rows().getChildAt(row).findViewById(R.id.row_title)).getText().toString();
    }

    @Test
    public void refreshExpandsThePlaylistAgain()
    {
        MenuItem refresh = ((Toolbar)activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // The refresh item's action view stays expanded while the expand runs.
        // peekNextStartedService leaves the intent queued, so runStartedServices still delivers
        // it.
        assertTrue(refresh.isActionViewExpanded());
        Intent expand = shadowOf(app).peekNextStartedService();
        assertEquals(P + "Audio480326.PlaylistManager.action.EXPAND", expand.getAction());
        assertEquals(Audio480326_PlaylistManager.class.getName(), expand.getComponent().getClassName());

        runStartedServices();
        // After the manager has run, there are again four rows, the playlist file's tracks are at
        // rows 2 and 3, and the action view has collapsed.
        assertEquals(4, rows().getAdapter().getItemCount());
        assertEquals("Tone 3 (277 Hz)", rowTitle(2));
        assertEquals("Tone 4 (294 Hz)", rowTitle(3));
        assertFalse(refresh.isActionViewExpanded());
    }

    /** Track info asked for just before a rotation: the restored dialog waits for the reloaded playlist. */
    @Test
    public void trackInfoPendingAtARotationWaitsForThePlaylist() throws InterruptedException
    {
        ((Audio480326)activity).pendingItem = ((PlaylistAdapter)rows().getAdapter()).getItem(0);
        // Dialog id 3 is the track-info progress dialog, and pendingItem names the track it is
        // for.
        activity.showDialog(3);
        Bundle state = new Bundle();
        // Saving state and then pausing, stopping and destroying is the first half of a rotation.
        // Rebuilding with the same Bundle below is the second half.
        controller.saveInstanceState(state).pause().stop().destroy();
        // The progress dialog kept as the framework keeps a managed dialog; Robolectric's showDialog keeps none.
        Bundle dialog = new Bundle();
        // These are the keys Activity reads to restore managed dialogs, so setup(state) shows
        // dialog 3 again.
        dialog.putBoolean("android:dialogShowing", true);
        Bundle dialogs = new Bundle();
        dialogs.putIntArray("android:savedDialogIds", new int[] {3});
        dialogs.putBundle("android:dialog_3", dialog);
        state.putBundle("android:savedDialogs", dialogs);
        controller = Robolectric.buildActivity(Audio480326.class).setup(state);
        activity = controller.get();
        // Running the started services reloads the playlist, and only then may the dialog fill in
        // track 0's title.
        runStartedServices();
        assertEquals(track(0), ((TextView)awaitDialog().findViewById(R.id.title_text)).getText().toString());
    }

    /** A load still running at a rotation: the screen shows the manager's playlist meanwhile. */
    @Test
    public void aRotationDuringALoadKeepsTheTracks()
    {
        // With STATUS set to LOADING in the manager's preferences, the recreated screen sees a
        // load in progress, yet it must still list trackCount() rows.
        app.getSharedPreferences(P + "Audio480326.PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
        activity = controller.recreate().get();
        assertEquals(trackCount(), rows().getAdapter().getItemCount());
    }
}
