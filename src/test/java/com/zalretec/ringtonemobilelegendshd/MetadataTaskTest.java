/*
 * Exercises the two metadata tasks against a real loopback HTTP server and the Robolectric media
 * shadows, with the test itself as the callback that records every delivery in order. Each task
 * runs on its own thread from the overridden executor. finish joins that thread, then idles the
 * main looper so whatever the task posted is delivered before the assertions read delivered. The
 * two latches let a test hold back the server's answer until it chooses, which is how the cancel
 * case cancels while the request is still in flight.
 */
package com.zalretec.ringtonemobilelegendshd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest implements StreamMetadataTask.LoadCallback, DialogCallback
{
    /**
     * Callbacks append here in delivery order: StreamStatus objects, "url code" strings for
     * errors, and TrackInfo or null. Tests read it by index.
     */
    private final List<Object> delivered = new ArrayList<>();
    /**
     * Counted down when the status request reaches the handler, while answer is what the handler
     * waits on before it replies.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    private final CountDownLatch answer = new CountDownLatch(1);
    private HttpServer server;
    private Thread worker;

    @Override
    public void onLoaded(StreamStatus status)
    {
        delivered.add(status);
    }

    @Override
    public void onError(String url, int code)
    {
        delivered.add(url + " " + code);
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo)
    {
        // Tag results must arrive on the main thread; a failure here surfaces while finish idles
        // the main looper.
        assertSame(Looper.getMainLooper().getThread(), Thread.currentThread());
        delivered.add(trackInfo);
    }

    @Before
    public void setUp() throws Exception
    {
        // Port 0 picks a free port, which tests read back through getAddress().getPort().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        // Each task gets its own worker thread, which the test can join.
        ShadowPausedAsyncTask.overrideExecutor(command -> (worker = new Thread(command)).start());
    }

    @After
    public void tearDown()
    {
        server.stop(0);
    }

    private void serveStatus(String page)
    {
        // Only /7.html is served. A test that never calls serveStatus leaves no context, and the
        // server answers 404 to every path.
        server.createContext("/7.html", exchange -> {
            requested.countDown();
            try
            {
                answer.await();
            }
            catch (InterruptedException e)
            {
                throw new RuntimeException(e);
            }
            // The body's byte length is sent as the content length, so the client reads exactly
            // these bytes.
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    /** Waits for the task's worker thread, then runs what it posted to the main looper. */
    private void finish(AsyncTask<?, ?, ?> task) throws InterruptedException
    {
        // worker holds the thread of the most recently executed task, so each execute must be
        // followed by finish before the next task starts.
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String streamUrl(int port)
    {
        // Error strings repeat this address verbatim, as in missing + " -3".
        return "http://127.0.0.1:" + port + "/;stream.mp3";
    }

    @Test
    public void statusLineFillsEveryField() throws Exception
    {
        // Six numeric fields come before the title. The title keeps its own comma, so "Band -
        // Song, Part 2" comes back whole rather than cut at ", Part 2".
        serveStatus("<html><body>5,1,12,100,4,128,Band - Song, Part 2</body></html>");
        // Released at once, so the handler replies as soon as the request arrives.
        answer.countDown();
        finish(new StreamMetadataTask(this).execute(streamUrl(server.getAddress().getPort())));
        StreamStatus status = (StreamStatus) delivered.get(0);
        assertEquals(1, delivered.size());
        assertEquals(5, status.currentListeners);
        assertEquals(1, status.online);
        assertEquals(12, status.peakListeners);
        assertEquals(100, status.maxListeners);
        assertEquals(4, status.uniqueListeners);
        assertEquals(128, status.bitrate);
        assertEquals("Band - Song, Part 2", status.getNowPlaying());
    }

    @Test
    public void missingPageAndClosedPortGiveEmptyAndTheCode() throws Exception
    {
        // No context is registered here, so the status request gets a 404; the task reports code
        // -3 and then the shared empty status.
        String missing = streamUrl(server.getAddress().getPort());
        finish(new StreamMetadataTask(this).execute(missing));
        // Binding port 0 and then closing the socket leaves a local port that refuses connections,
        // which the task reports as code -1.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        String closed = streamUrl(socket.getLocalPort());
        socket.close();
        finish(new StreamMetadataTask(this).execute(closed));
        assertEquals(missing + " -3", delivered.get(0));
        // assertSame: the failure path delivers the single StreamStatus.empty() instance, not a
        // new one.
        assertSame(StreamStatus.empty(), delivered.get(1));
        assertEquals(closed + " -1", delivered.get(2));
        assertSame(StreamStatus.empty(), delivered.get(3));
    }

    @Test
    public void assetTagsReachTheMainThread() throws Exception
    {
        String folder = "Audio480325/playlist_911088_417767_480325/";
        // tone_1.ogg gets tags through the shadow, keyed by its descriptor, offset and length.
        // tone_2.ogg gets none.
        AssetFileDescriptor tagged = RuntimeEnvironment.getApplication().getAssets().openFd(folder + "tone_1.ogg");
        DataSource source = DataSource.toDataSource(tagged.getFileDescriptor(), tagged.getStartOffset(), tagged.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        finish(new AssetMetadataTask(this).execute(tagged));
        finish(new AssetMetadataTask(this).execute(RuntimeEnvironment.getApplication().getAssets().openFd(folder + "tone_2.ogg")));
        TrackInfo info = (TrackInfo) delivered.get(0);
        assertEquals("Artist", info.artist);
        assertEquals("Album", info.album);
        assertEquals("2019", info.year);
        // An asset with no registered tags still produces a delivery, but the TrackInfo is null.
        assertNull(delivered.get(1));
        assertEquals(2, delivered.size());
    }

    @Test
    public void cancelledTaskDeliversNothing() throws Exception
    {
        serveStatus("0,0,0,0,0,0,");
        StreamMetadataTask task = new StreamMetadataTask(this);
        task.execute(streamUrl(server.getAddress().getPort()));
        // Waits until the request is inside the handler, so cancel(true) hits a task that has
        // started but not finished.
        requested.await();
        task.cancel(true);
        // Lets the handler reply after the cancel. Joining the worker then ensures the task has
        // fully ended before checking that neither onLoaded nor onError ran.
        answer.countDown();
        finish(task);
        assertTrue(delivered.isEmpty());
    }
}
