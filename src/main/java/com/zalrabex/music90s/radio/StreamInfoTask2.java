/*
 * Fetches the status page that sits beside a stream URL and parses it into a TrackInfo2 on a
 * worker thread. doInBackground stores the URL and, on failure, an error code in fields;
 * onPostExecute reads them on the UI thread, so these fields carry state between the two phases of
 * one run. A null result means failure, and the listener always gets onLoaded, preceded by onError
 * when the lookup failed.
 */
package com.zalrabex.music90s.radio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads the SHOUTcast status page (/7.html) of a live stream's server. The body holds
 * "current,status,peak,max,unique,bitrate,song title" (the title may contain commas).
 * Failures call onError(streamUrl, code) and then onLoaded(TrackInfo2.empty()).
 */
public final class StreamInfoTask2 extends TrackInfoTask<String, TrackInfo2> {
    /** The page has no body, or the server has no status page. */
    private static final int ERROR_NOT_STATUS_PAGE = -1;
    /** The server could not be reached or read. */
    private static final int ERROR_IO = -2;
    /** The body has too few values, or a value that is not a number. */
    private static final int ERROR_BAD_VALUES = -3;

    /**
     * Applied to connecting and to reading separately, so a slow server can hold the task for
     * about 10 seconds.
     */
    private static final int TIMEOUT_MILLISECS = 5000;
    // SHOUTcast v1 servers answer browsers only.
    private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36";

    public interface LoadListener {
        void onLoaded(TrackInfo2 info);

        void onError(String url, int code);
    }

    private final LoadListener listener;
    /**
     * Written in doInBackground and read in onPostExecute; an AsyncTask runs only once, so each
     * lookup has its own pair.
     */
    private String url;
    private int error;

    public StreamInfoTask2(LoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo2 doInBackground(String... urls) {
        url = urls[0];
        String html;
        try {
            URL stream = new URL(url);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            try {
                connection.setConnectTimeout(TIMEOUT_MILLISECS);
                connection.setReadTimeout(TIMEOUT_MILLISECS);
                connection.setRequestProperty("User-Agent", USER_AGENT);
                // Any status other than 200 counts as "no status page" rather than as an I/O
                // error.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = ERROR_NOT_STATUS_PAGE;
                    return null;
                }
                html = read(connection.getInputStream());
            } finally {
                // Runs after the early return and after failures too, so the connection is always
                // released.
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            // A malformed URL is an IOException; a runtime failure such as a non-HTTP connection
            // failing the cast also ends here.
            error = ERROR_IO;
            return null;
        }
        return parse(html);
    }

    private static String read(InputStream in) throws IOException {
        // try-with-resources closes the response stream when the body is read or reading fails.
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // The body is always decoded as UTF-8, whatever the server declares.
            return out.toString("UTF-8");
        }
    }

    private TrackInfo2 parse(String html) {
        // The tags are found in a lowercased copy so "<BODY>" matches too, while the values are
        // cut from the original to keep the title's case.
        String lower = html.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        // When start is -1 this searches from 0, which is harmless because the check below rejects
        // start < 0 anyway.
        int end = lower.indexOf("</body>", start + 1);
        if (start < 0 || end < 0) {
            error = ERROR_NOT_STATUS_PAGE;
            return null;
        }
        // The limit of 7 keeps commas inside the title: "12,1,40,100,30,128,Artist - Song, Live"
        // gives values[6] = "Artist - Song, Live".
        String[] values = html.substring(start + "<body>".length(), end).trim().split(",", 7);
        // A body such as "12,1,40" splits into only three values and is rejected.
        if (values.length < 7) {
            error = ERROR_BAD_VALUES;
            return null;
        }
        // The title is set first, but a single bad number below discards the whole info.
        TrackInfo2 info = new TrackInfo2(values[6].trim());
        try {
            info.currentListeners = Integer.parseInt(values[0].trim());
            info.status = Integer.parseInt(values[1].trim());
            info.peakListeners = Integer.parseInt(values[2].trim());
            info.maxListeners = Integer.parseInt(values[3].trim());
            info.uniqueListeners = Integer.parseInt(values[4].trim());
            info.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            error = ERROR_BAD_VALUES;
            return null;
        }
        return info;
    }

    @Override
    protected void onPostExecute(TrackInfo2 info) {
        // error holds the code set by whichever step returned null.
        if (info == null) {
            listener.onError(url, error);
            info = TrackInfo2.empty();
        }
        listener.onLoaded(info);
    }
}
