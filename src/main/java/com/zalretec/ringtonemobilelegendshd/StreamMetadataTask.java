/*
 * Looks up the status of the server behind a stream URL. doInBackground requests /7.html from the
 * same host and port, strips its markup and splits its line into a StreamStatus. A failure is
 * recorded in errorCode, which onPostExecute reports through onError before it always hands a
 * status to onLoaded. The shared empty status is passed on when nothing was read. url and
 * errorCode are set in the background step and read afterwards, so each task serves one lookup.
 */
package com.zalretec.ringtonemobilelegendshd;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status from its SHOUTcast v1 server: the line of {@code /7.html},
 * "current,status,peak,max,unique,bitrate,song".
 */
public class StreamMetadataTask extends MetadataTask<String, StreamStatus>
{
    public interface LoadCallback
    {
        void onLoaded(StreamStatus status);

        /**
         * Called before {@code onLoaded(StreamStatus.empty())} when there is no status.
         *
         * @param code -1 when the server cannot be reached, -3 for a bad answer
         */
        void onError(String url, int code);
    }

    private final LoadCallback callback;
    private String url;
    /**
     * 0 means success; only the failing paths below set it.
     */
    private int errorCode;

    public StreamMetadataTask(LoadCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected StreamStatus doInBackground(String... params)
    {
        url = params[0];
        try
        {
            URL stream = new URL(url);
            URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
            // Without a browser's user agent the server sends the stream instead of the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try
            {
                // Any other response code, like a page that parse rejects, falls through to code
                // -3.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
                {
                    StreamStatus status = parse(readPage(connection));
                    if (status != null)
                    {
                        return status;
                    }
                }
            }
            finally
            {
                // Runs on success and on failure, before errorCode is set.
                connection.disconnect();
            }
            errorCode = -3;
        }
        catch (IOException e)
        {
            // Also covers malformed URLs, since MalformedURLException is an IOException.
            errorCode = -1;
        }
        return StreamStatus.empty();
    }

    @Override
    protected void onPostExecute(StreamStatus status)
    {
        // onError comes first so the caller knows the empty status that follows means a failure.
        if (errorCode != 0)
        {
            callback.onError(url, errorCode);
        }
        callback.onLoaded(status);
    }

    private static String readPage(HttpURLConnection connection) throws IOException
    {
        // Lines are joined with no separator, so the one-line page reads back whole.
        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
        try
        {
            StringBuilder page = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null)
            {
                page.append(line);
            }
            return page.toString();
        }
        finally
        {
            reader.close();
        }
    }

    /**
     * @return the status, or null when the page does not hold the seven values
     */
    private static StreamStatus parse(String page)
    {
        // The song comes last and may itself hold commas.
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven fields, as from an empty page, means this is not the status line.
        if (values.length < 7)
        {
            return null;
        }
        StreamStatus status = new StreamStatus();
        try
        {
            status.currentListeners = Integer.parseInt(values[0].trim());
            status.online = Integer.parseInt(values[1].trim());
            status.peakListeners = Integer.parseInt(values[2].trim());
            status.maxListeners = Integer.parseInt(values[3].trim());
            status.uniqueListeners = Integer.parseInt(values[4].trim());
            status.bitrate = Integer.parseInt(values[5].trim());
        }
        catch (NumberFormatException e)
        {
            // Any non-numeric count rejects the whole page, so callers never see a half-filled
            // status.
            return null;
        }
        // For example, "12,1,40,500,30,128,Band - Song, Live" gives 12 current listeners, online
        // 1, bitrate 128 and the song "Band - Song, Live".
        status.nowPlaying = values[6].trim();
        return status;
    }
}
