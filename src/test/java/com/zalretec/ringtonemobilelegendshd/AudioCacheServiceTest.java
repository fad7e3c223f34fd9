/*
 * Robolectric tests of the download, load, error and delete paths of AudioCacheService. Each test
 * builds a service on its own cache-map file name and sends action intents straight to
 * onStartCommand. It then calls runUntil, which does the system's part: it runs every service the
 * app started and idles the main looper until a condition holds. Downloader outcomes are also
 * broadcast by hand, to check results tagged with an older cache file. Every path must leave no
 * download notification behind.
 */
package com.zalretec.ringtonemobilelegendshd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * AudioCacheService driven by its intents, with the test as the host that runs each worker
 * service it starts, and a loopback HTTP server as the track server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    private static final String P = "com.zalretec.ringtonemobilelegendshd.";
    /**
     * 50000 bytes, served as the track and later compared with the cached file.
     */
    private final byte[] tone = new byte[50000];
    private HttpServer server;
    /**
     * Holds the previous java.io.tmpdir so stopServer can put it back.
     */
    private String tmpDir;

    @Before
    public void startServer() throws Exception
    {
        // As Android does when it starts the app, java.io.tmpdir names the app's cache directory.
        tmpDir = System.setProperty("java.io.tmpdir", RuntimeEnvironment.getApplication().getCacheDir().getAbsolutePath());
        // One nonzero byte means the comparison would catch a file of the right length but the
        // wrong content.
        tone[7] = 42;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        serve("/tone.ogg", 200, "audio/ogg", tone);
        // A 200 with an HTML type: only the content type can reject this download.
        serve("/page.ogg", 200, "text/html; charset=utf-8", "<html></html>".getBytes());
        // A 500 with an audio type: only the status can reject this download.
        serve("/gone.ogg", 500, "audio/ogg", new byte[1]);
        server.start();
    }

    @After
    public void stopServer()
    {
        server.stop(0);
        // Put back after every test, because system properties outlive the test that set them.
        System.setProperty("java.io.tmpdir", tmpDir);
    }

    private void serve(String path, final int status, final String type, final byte[] body)
    {
        // The type is set before sendResponseHeaders, because headers cannot change once they are
        // sent. The length given is the exact body size.
        server.createContext(path, exchange ->
        {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    private String url(String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * changeFile picks the cache-map file the service saves to. Passing null leaves it unset, for
     * a service that only loads a file.
     */
    private static AudioCacheService cacheService(String cacheFile)
    {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        if (cacheFile != null)
            service.changeFile(cacheFile);
        return service;
    }

    private static void send(AudioCacheService service, String action, String extra, String value)
    {
        // Names are built from the package prefix, so DOWNLOAD becomes
        // com.zalretec.ringtonemobilelegendshd.AudioCache.action.DOWNLOAD with the extra
        // …extra.FROM_URI. Flags are 0 and the start id is 1.
        service.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value), 0, 1);
    }

    /**
     * Runs the services that were started, as the system would, and the main looper, until done
     * holds or five seconds pass.
     */
    @SuppressWarnings("unchecked")
    private static void runUntil(BooleanSupplier done) throws Exception
    {
        // At most 500 rounds of at least 10 ms each, about five seconds. The loop stops early once
        // done holds, and if it never holds it returns quietly, leaving the caller's assertions to
        // fail.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
        {
            Intent next;
            // The whole queue is drained each round, because a worker run here can start further
            // services.
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            {
                // The component names the class to load. IntentServices run through handleIntent,
                // and any other service through startCommand, chosen by the isAssignableFrom
                // check.
                Class<?> type = Class.forName(next.getComponent().getClassName());
                if (IntentService.class.isAssignableFrom(type))
                    Robolectric.buildIntentService((Class<IntentService>)type, next).create().handleIntent().destroy();
                else
                    Robolectric.buildService((Class<Service>)type, next).create().startCommand(0, 1);
            }
            // Idling after the workers delivers their posted results and local broadcasts to the
            // service on the main thread.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static boolean downloadNotificationShown()
    {
        NotificationManager manager = (NotificationManager)RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the notification with id audio_download_notification is checked, and null means it
        // is not showing.
        return shadowOf(manager).getNotification(R.id.audio_download_notification) != null;
    }

    @Test
    public void downloadCachesTheTrackAndSavesTheMapThatALaterLoadReads() throws Exception
    {
        AudioCacheService service = cacheService("cache_saved.dat");
        String url = url("/tone.ogg");
        File saved = service.getFileStreamPath("cache_saved.dat");
        send(service, "DOWNLOAD", "FROM_URI", url);
        // The map file appears once the finished download has been saved, which marks the point to
        // inspect the item.
        runUntil(saved::exists);

        CacheItem item = service.getCacheItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.downloaded);
        // The file must sit in audio_cache under the cache directory, where startServer pointed
        // tmpdir.
        assertEquals(new File(service.getCacheDir(), "audio_cache"), new File(item.path).getParentFile());
        assertArrayEquals(tone, Files.readAllBytes(new File(item.path).toPath()));
        assertFalse(downloadNotificationShown());

        // A fresh service's LOAD_CACHE reads the entry back from the file.
        AudioCacheService.registerCacheMap("cache_saved.dat", null);
        send(cacheService(null), "LOAD_CACHE", "FILENAME", "cache_saved.dat");
        runUntil(() -> AudioCacheService.findCacheMap("cache_saved.dat") != null);
        CacheItem loaded = AudioCacheService.findCacheMap("cache_saved.dat").getItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.state);
        assertTrue(loaded.downloaded);
        assertEquals(item.path, loaded.path);
    }

    @Test
    public void htmlPageAndServerErrorEndInErrorWithNothingCached() throws Exception
    {
        AudioCacheService service = cacheService("cache_errors.dat");
        // Both requests must end in ERROR, /page.ogg for its type and /gone.ogg for its status,
        // and neither may leave a file at the item's path.
        for (String path : new String[] { "/page.ogg", "/gone.ogg" })
        {
            String url = url(path);
            send(service, "DOWNLOAD", "FROM_URI", url);
            runUntil(() -> service.getCacheItem(url).state == CacheItem.CacheState.ERROR);
            assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(url).state);
            assertFalse(service.isInCache(url));
            assertFalse(new File(service.getPath(url)).exists());
        }
        assertFalse(downloadNotificationShown());
    }

    @Test
    public void downloadOfACachedTrackEndsItsNotificationAndDeleteRemovesTheFile() throws Exception
    {
        AudioCacheService service = cacheService("cache_delete.dat");
        String url = url("/tone.ogg");
        send(service, "DOWNLOAD", "FROM_URI", url);
        runUntil(() -> service.isInCache(url));
        File file = new File(service.getPath(url));
        assertTrue(file.exists());

        // A second DOWNLOAD for a cached address is settled at once: after one looper idle the
        // state is READY and no notification remains.
        send(service, "DOWNLOAD", "FROM_URI", url);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(url).state);
        assertFalse(downloadNotificationShown());

        // DELETE must drop both the entry and the file on disk.
        send(service, "DELETE", "FROM_URI", url);
        runUntil(() -> !service.isInCache(url));
        assertFalse(service.isInCache(url));
        assertFalse(file.exists());
    }

    @Test
    public void downloadOfAnEarlierCacheFileThatIsCancelledOrFailsEndsItsNotification()
    {
        // The same checks run for both outcomes, each with its own file names so the two services
        // never share a map.
        for (String outcome : new String[] { "CANCELLED", "ERROR" })
        {
            AudioCacheService service = cacheService("cache_before_" + outcome + ".dat");
            String url = url("/tone.ogg");
            send(service, "DOWNLOAD", "FROM_URI", url);
            // Switching files after the download starts makes the outcome's AUDIO_CACHE_FILENAME
            // name a cache file that is no longer current.
            service.changeFile("cache_after_" + outcome + ".dat");
            // The downloader's outcome, tagged with the cache file that was current at the start.
            LocalBroadcastManager.getInstance(service).sendBroadcastSync(new Intent(P + "FileDownloader.broadcast." + outcome)
                    .putExtra(P + "extra.FROM_URI", url).putExtra(P + "extra.AUDIO_CACHE_FILENAME", "cache_before_" + outcome + ".dat"));
            // sendBroadcastSync delivers to the receivers before it returns, so the notification
            // can be checked right away.
            assertFalse(downloadNotificationShown());

            // A new request for the address is not refused as already running.
            send(service, "DOWNLOAD", "FROM_URI", url);
            // QUEUED shows the outcome freed the address even though it was tagged with the
            // earlier file.
            assertEquals(CacheItem.CacheState.QUEUED, service.getCacheItem(url).state);
            // Its receivers would otherwise act on the downloads of the tests that follow.
            service.onDestroy();
        }
    }
}
