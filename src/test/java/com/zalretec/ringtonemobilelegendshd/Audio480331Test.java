/*
 * Screen tests for the track-info dialog of Audio480331 on live streams. A loopback HttpServer
 * answers the stream's /7.html status page. One test reads the song and online status from a
 * comma-separated status line. The other checks that a stream whose status page fails gets no
 * status section and is not queried again.
 */
package com.zalretec.ringtonemobilelegendshd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

public class Audio480331Test extends PlayerScreenTestBase
{
    private HttpServer server;
    /**
     * Counts requests to /7.html, so a test can show the status page was fetched only once.
     */
    private final AtomicInteger asked = new AtomicInteger();

    @Override
    protected Class<? extends AppCompatActivity> screen()
    {
        return Audio480331.class;
    }

    @Override
    protected int titleRes()
    {
        return R.string.Audio480331_activity_title;
    }

    @After
    public void stopServer()
    {
        // server stays null if the test never called stream. stop(0) frees the port without
        // waiting for exchanges to finish.
        if (server != null)
            server.stop(0);
    }

    /**
     * A live stream whose server answers its status page with that code and page.
     */
    private AudioItem stream(int code, String page) throws IOException
    {
        // Port 0 lets the system pick a free port, and the URL below reads the chosen port back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The stream lives at /;stream.mp3, and its status is read from /7.html on the same host
        // and port.
        String url = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/;stream.mp3";
        return new AudioItem(url, "Radio", "Live radio", AudioItem.TrackType.LIVE_STREAM);
    }

    /**
     * Track info for an item, as the long-press does it: the pending item, then the progress dialog.
     */
    private Dialog trackInfo(AudioItem item) throws InterruptedException
    {
        ((Audio480331)activity).gettingTrackInfo = item;
        activity.showDialog(3);
        return awaitDialog();
    }

    @Test
    public void aLiveStreamShowsItsStatus() throws Exception
    {
        Dialog dialog = trackInfo(stream(200, "<body>5,1,12,100,4,128,Band - Song</body>"));
        String nl = System.getProperty("line.separator");
        // The last field of the status line, Band - Song, is appended to the title after one empty
        // line, joined with the platform line separator.
        assertEquals("Radio" + nl + nl + "Band - Song", ((TextView)dialog.findViewById(R.id.title_text)).getText().toString());
        assertTrue(((TextView)dialog.findViewById(R.id.shoutcast_text)).getText().toString().startsWith(app.getString(R.string.metadata_status_online)));
    }

    @Test
    public void aStreamWithoutStatusIsNotAskedAgain() throws Exception
    {
        AudioItem item = stream(404, "");
        Dialog dialog = trackInfo(item);
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        dialog.dismiss();
        // The second dialog shows only the title, and the counter stays at 1, so the failed status
        // is remembered for the item.
        assertEquals("Radio", ((TextView)trackInfo(item).findViewById(R.id.title_text)).getText().toString());
        assertEquals(1, asked.get());
    }
}
