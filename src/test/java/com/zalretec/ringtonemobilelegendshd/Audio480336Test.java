/*
 * Screen tests for the track-info dialog of Audio480336, opened from row menu entry 6. The tests
 * change the adapter's own item to point at a missing asset or at a loopback live stream. The
 * dialog must still show the title, and for the stream it must also show the song and the listener
 * line from the stream's /7.html page.
 */
package com.zalretec.ringtonemobilelegendshd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public class Audio480336Test extends PlayerScreenTestBase
{
    @Override
    protected Class<? extends AppCompatActivity> screen()
    {
        return Audio480336.class;
    }

    @Override
    protected int titleRes()
    {
        return R.string.Audio480336_activity_title;
    }

    private AudioItem row(int index)
    {
        // Returns the adapter's item, so changing its fields changes what the next menu action
        // works on.
        return ((PlaylistAdapter)rows().getAdapter()).getItem(index);
    }

    private static String text(Dialog dialog, int id)
    {
        return ((TextView)dialog.findViewById(id)).getText().toString();
    }

    /** The first commit only closed the progress dialog here. */
    @Test
    public void anAssetThatCannotBeOpenedStillShowsTheTrack() throws InterruptedException
    {
        row(0).uri = "missing.ogg";
        pickFromRowMenu(0, 6);
        // missing.ogg cannot be opened, yet the dialog must still show track 0's title.
        assertEquals(track(0), text(awaitDialog(), R.id.title_text));
    }

    @Test
    public void aLiveStreamShowsItsStatus() throws Exception
    {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        byte[] page = "<html><body>5,1,9,100,3,128,Band - Song</body></html>".getBytes("UTF-8");
        server.createContext("/7.html", exchange -> {
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try
        {
            row(0).type = AudioItem.TrackType.LIVE_STREAM;
            // getHostAddress gives the loopback IP as a literal, and the port is the one the
            // server picked.
            row(0).uri = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/;stream.mp3";
            pickFromRowMenu(0, 6);
            Dialog dialog = awaitDialog();
            assertEquals(track(0) + "\n\nBand - Song", text(dialog, R.id.title_text));
            String status = text(dialog, R.id.shoutcast_text);
            assertTrue(status, status.startsWith(app.getString(R.string.metadata_status_online) + "\n" + app.getString(R.string.metadata_current_listeners, 5, 3)));
        }
        finally
        {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
