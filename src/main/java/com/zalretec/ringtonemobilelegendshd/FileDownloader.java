/*
 * Runs HTTP downloads for the cache as a started service. Each request intent becomes a Download,
 * kept in a map by source URI and run on a single-thread executor, so downloads run one after
 * another in request order. Progress and results go out as local broadcasts from the worker
 * thread, while map bookkeeping is posted back to the main thread. Once the map is empty the
 * service calls stopSelf with the latest start id. CANCEL only sets a flag that the queued or
 * running Download checks.
 */
package com.zalretec.ringtonemobilelegendshd;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one download at a time on a worker thread, and reports
 * DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each with FROM_URI and
 * AUDIO_CACHE_FILENAME. A CANCEL intent stops the download of its FROM_URI, queued or running.
 * The service stops itself when no download is left.
 */
public class FileDownloader extends Service
{
    /**
     * Downloads by URI, queued or running. Touched on the main thread only.
     */
    private final Map<String, Download> downloads = new HashMap<String, Download>();
    /**
     * Single worker thread; shutdownNow in onDestroy tries to interrupt the running download and
     * drops queued ones without running them, so those send no result.
     */
    private ExecutorService executor;
    /**
     * Posts map cleanup back to the main thread, the only thread that touches downloads.
     */
    private Handler mainHandler;
    private LocalBroadcastManager broadcastManager;
    /**
     * stopSelf(id) stops the service only when id is the most recent start id, so the latest one
     * is kept for stopping from the worker's callback.
     */
    private int lastStartId;

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        executor = Executors.newSingleThreadExecutor();
        mainHandler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        lastStartId = startId;
        // Both actions identify the download by FROM_URI.
        String fromUri = intent.getStringExtra("com.zalretec.ringtonemobilelegendshd.extra.FROM_URI");
        if ("com.zalretec.ringtonemobilelegendshd.FileDownloader.action.CANCEL".equals(intent.getAction()))
        {
            // Cancelling a URI with no download changes nothing, but may let the service stop
            // below.
            Download download = downloads.get(fromUri);
            if (download != null)
                download.cancelled = true;
        }
        else
        {
            // A second request for a URI already in the map replaces the entry; both still run in
            // turn, and a later CANCEL flags only the newer one.
            Download download = new Download(intent);
            downloads.put(fromUri, download);
            executor.execute(download);
        }
        // True only after a CANCEL with nothing left, since otherwise a download was just added.
        if (downloads.isEmpty())
            stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        executor.shutdownNow();
        super.onDestroy();
    }

    /**
     * One download. Its result carries FROM_URI and AUDIO_CACHE_FILENAME from its intent;
     * DOWNLOADED carries all of that intent's extras.
     */
    private final class Download implements Runnable
    {
        /**
         * The request, kept for the Accept header, the refused MIME types, and the extras copied
         * onto DOWNLOADED.
         */
        private final Intent intent;
        private final String fromUri;
        private final File file;
        /**
         * Written on the main thread by CANCEL and read by the worker between buffers, hence
         * volatile.
         */
        volatile boolean cancelled;

        Download(Intent intent)
        {
            this.intent = intent;
            fromUri = intent.getStringExtra("com.zalretec.ringtonemobilelegendshd.extra.FROM_URI");
            file = new File(intent.getStringExtra("com.zalretec.ringtonemobilelegendshd.extra.TO_PATH"));
        }

        /**
         * Builds a result with the default category and the two identifying extras, to which
         * DOWNLOADING, PROGRESS and ERROR add their own.
         */
        private Intent result(String action)
        {
            Intent broadcast = new Intent(action);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.zalretec.ringtonemobilelegendshd.extra.FROM_URI", fromUri);
            broadcast.putExtra("com.zalretec.ringtonemobilelegendshd.extra.AUDIO_CACHE_FILENAME", intent.getStringExtra("com.zalretec.ringtonemobilelegendshd.extra.AUDIO_CACHE_FILENAME"));
            return broadcast;
        }

        @Override
        public void run()
        {
            String error = null;
            // A download cancelled while queued skips the network and goes straight to CANCELLED,
            // without DOWNLOADING.
            if (!cancelled)
            {
                broadcastManager.sendBroadcast(result("com.zalretec.ringtonemobilelegendshd.FileDownloader.broadcast.DOWNLOADING").putExtra("com.zalretec.ringtonemobilelegendshd.extra.TO_PATH", file.getAbsolutePath()));
                try
                {
                    error = fetch();
                }
                catch (IOException e)
                {
                    // An IOException, such as an unreachable host, becomes the error message in
                    // its toString form.
                    error = e.toString();
                }
            }
            // A cancelled or failed download leaves no partial file; a cancel during the copy
            // counts as cancelled, because fetch then returns null.
            if (cancelled || error != null)
                file.delete();
            // Cancel is checked first, so a cancel raised during a failing download still reports
            // CANCELLED; DOWNLOADED copies every request extra, TO_PATH among them.
            if (cancelled)
                broadcastManager.sendBroadcast(result("com.zalretec.ringtonemobilelegendshd.FileDownloader.broadcast.CANCELLED"));
            else if (error != null)
                broadcastManager.sendBroadcast(result("com.zalretec.ringtonemobilelegendshd.FileDownloader.broadcast.ERROR").putExtra("com.zalretec.ringtonemobilelegendshd.extra.ERROR_MESSAGE", error));
            else
                broadcastManager.sendBroadcast(result("com.zalretec.ringtonemobilelegendshd.FileDownloader.broadcast.DOWNLOADED").putExtras(intent));
            // The entry is removed on the main thread, and only if it is still this Download, so a
            // newer request for the same URI keeps its entry.
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (downloads.get(fromUri) == Download.this)
                        downloads.remove(fromUri);
                    if (downloads.isEmpty())
                        stopSelf(lastStartId);
                }
            });
        }

        /**
         * Copies the response body to the file. Returns null when done or cancelled, or the error
         * message: the HTTP status, or the refused Content-Type.
         */
        private String fetch() throws IOException
        {
            HttpURLConnection connection = (HttpURLConnection)new URL(fromUri).openConnection();
            try
            {
                connection.setRequestProperty("Accept", intent.getStringExtra("com.zalretec.ringtonemobilelegendshd.extra.ACCEPT_HEADER"));
                int status = connection.getResponseCode();
                // Any status outside 200 to 299 is an error; e.g. 404 with the message "Not Found"
                // gives "404 Not Found".
                if (status / 100 != 2)
                    return status + " " + connection.getResponseMessage();
                String contentType = connection.getContentType();
                List<String> refused = intent.getStringArrayListExtra("com.zalretec.ringtonemobilelegendshd.extra.UNACCEPTABLE_MIME_TYPES");
                // Only the media type before any parameters is compared; e.g. "text/html;
                // charset=utf-8" matches a refused "text/html", and the full header becomes the
                // error.
                if (contentType != null && refused != null && refused.contains(contentType.split(";")[0].trim()))
                    return contentType;
                // getContentLength gives -1 when the server sends no length; TOTAL_BYTES is then
                // left out of PROGRESS.
                long total = connection.getContentLength();
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(file);
                try
                {
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    // Starting at 0 makes the first buffer report at once, since the clock is far
                    // past 500 ms.
                    long lastReport = 0;
                    int count;
                    // The flag is checked before each read, so a cancel stops after at most one
                    // more 8 KB buffer, and the method then returns null like a finished copy.
                    while (!cancelled && (count = in.read(buffer)) != -1)
                    {
                        out.write(buffer, 0, count);
                        done += count;
                        // At most two progress reports a second, since each one updates the
                        // notification.
                        long now = System.currentTimeMillis();
                        if (now - lastReport >= 500)
                        {
                            lastReport = now;
                            Intent progress = result("com.zalretec.ringtonemobilelegendshd.FileDownloader.broadcast.PROGRESS")
                                    .putExtra("com.zalretec.ringtonemobilelegendshd.extra.TO_PATH", file.getAbsolutePath())
                                    .putExtra("com.zalretec.ringtonemobilelegendshd.extra.PROGRESS_BYTES", done);
                            if (total >= 0)
                                progress.putExtra("com.zalretec.ringtonemobilelegendshd.extra.TOTAL_BYTES", total);
                            broadcastManager.sendBroadcast(progress);
                        }
                    }
                }
                finally
                {
                    out.close();
                    in.close();
                }
                return null;
            }
            finally
            {
                // Disconnects on every return and exception path once the connection is open.
                connection.disconnect();
            }
        }
    }
}
