/*
 * Screen test for Audio480329. With WRITE_SETTINGS denied, confirming the dialog opened by row 0's
 * menu entry 3 must open the settings page with a package: URI for this app.
 */
package com.zalretec.ringtonemobilelegendshd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class Audio480329Test extends PlayerScreenTestBase
{
    @Override
    protected Class<? extends AppCompatActivity> screen()
    {
        return Audio480329.class;
    }

    @Override
    protected int titleRes()
    {
        return R.string.Audio480329_activity_title;
    }

    /**
     * The system page where the user grants WRITE_SETTINGS is opened for this app's package.
     */
    @Test
    public void writeSettingsIsAskedForThisApp()
    {
        // MODE_ERRORED denies the op, so the screen cannot write settings and must send the user
        // to grant it.
        app.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        pickFromRowMenu(0, 3);
        ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The data string must be package: followed by this app's name, the form that points the
        // system page at one app.
        assertEquals("package:" + app.getPackageName(), shadowOf(activity).getNextStartedActivityForResult().intent.getDataString());
    }
}
