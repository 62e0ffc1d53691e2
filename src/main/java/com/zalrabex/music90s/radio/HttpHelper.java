/*
 * Opens GET connections with optional Accept and User-Agent headers, checks a response's MIME
 * type, and copies a response body into a file. A caller opens with openConnection, may test
 * hasContentType, then passes the same connection to downloadToFile, which disconnects it in every
 * case. Progress goes through ProgressListener in order: the total size first, then counts at
 * least getBufferSize bytes apart, then one final count.
 */
package com.zalrabex.music90s.radio;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/** HTTP GET helpers for {@link FileDownloader} and {@link SetRingtoneService}. */
final class HttpHelper {
    /** Told the total size, then the bytes done every getBufferSize() bytes; true stops the copy. */
    interface ProgressListener {
        int getBufferSize();

        boolean progress(long bytes);

        void setTotalBytes(long totalBytes);
    }

    private HttpHelper() {
    }

    /**
     * Connects a GET request; a null header is not sent. An HTTP error status throws
     * FileNotFoundException.
     */
    static HttpURLConnection openConnection(String spec, String acceptHeader, String userAgent,
                                            int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(spec).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        // getResponseCode sends the request and reads the status. Any 4xx or 5xx status
        // disconnects before throwing, so a caller never receives a connection that has already
        // failed.
        int code = connection.getResponseCode();
        if (code >= 400) {
            connection.disconnect();
            throw new FileNotFoundException("HTTP " + code + ": " + spec);
        }
        return connection;
    }

    /** True when the response's MIME type (without parameters) is one of types. */
    static boolean hasContentType(HttpURLConnection connection, Collection<String> types) {
        String type = connection.getContentType();
        if (type == null) {
            return false;
        }
        // Drops parameters and case, so "Audio/MPEG; charset=x" compares as "audio/mpeg"; the
        // entries in types must therefore be lowercase.
        type = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
        return types.contains(type);
    }

    /**
     * Writes the response body to file. A cancelled (listener returned true) or failed copy leaves
     * no file behind.
     */
    static void downloadToFile(HttpURLConnection connection, File file, ProgressListener listener) throws IOException {
        boolean complete = false;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            long total = 0;
            long reported = 0;
            if (listener != null) {
                // getContentLengthLong returns -1 when the server sends no length, and the
                // listener receives that value as is.
                listener.setTotalBytes(connection.getContentLengthLong());
            }
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                total += n;
                // A report is sent only once getBufferSize bytes have built up since the last one.
                // For example, with full 8192-byte reads and a size of 65536, every eighth read
                // reports.
                if (listener != null && total - reported >= listener.getBufferSize()) {
                    reported = total;
                    if (listener.progress(total)) {
                        return;
                    }
                }
            }
            // A final progress call carries the full total. The copy counts as complete only if
            // the listener does not ask to stop at this point too.
            complete = listener == null || !listener.progress(total);
        } finally {
            connection.disconnect();
            // An early return, a thrown error or a stop at the final call all leave complete
            // false, so the partial file is removed.
            if (!complete) {
                file.delete();
            }
        }
    }
}
