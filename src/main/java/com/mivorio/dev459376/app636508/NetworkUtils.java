/*
 * Static HTTP download helpers. getUrlConnection prepares a connection with timeouts, redirects
 * and optional headers. isUnacceptableContentType lets the caller reject an answer by its media
 * type. saveToFile then streams the body into a file while a ProgressListener watches and may
 * cancel. saveToFile always disconnects the connection it was given, so the connection must not be
 * reused afterwards.
 */
package com.mivorio.dev459376.app636508;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

public final class NetworkUtils {

    public interface ProgressListener {
        /** Called once with the number of bytes the answer announces, when it announces one. */
        void onBytesRead(long bytes);

        /** Called with the bytes saved so far; true means cancelled. */
        boolean onProgress(long bytesSaved);
    }

    private NetworkUtils() {
    }

    /**
     * An HTTP connection that follows redirects, or null for a URL that is not HTTP.
     */
    public static HttpURLConnection getUrlConnection(String url, String accept, String userAgent,
        int connectTimeout, int readTimeout) throws IOException
    {
        // openConnection does not connect yet, so the timeouts, the redirect rule and the headers
        // set below apply to the request made later.
        URLConnection connection = new URL(url).openConnection();
        if (!(connection instanceof HttpURLConnection)) {
            return null;
        }
        HttpURLConnection http = (HttpURLConnection) connection;
        http.setConnectTimeout(connectTimeout);
        http.setReadTimeout(readTimeout);
        http.setInstanceFollowRedirects(true);
        if (accept != null) {
            http.setRequestProperty("Accept", accept);
        }
        if (userAgent != null) {
            http.setRequestProperty("User-Agent", userAgent);
        }
        return http;
    }

    /**
     * True when the answer's content type, without parameters, is one of the refused types.
     */
    public static boolean isUnacceptableContentType(HttpURLConnection connection, Collection<String> types) throws IOException {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        // Parameters and case are dropped, so "Audio/MPEG; charset=x" becomes "audio/mpeg"; the
        // refused types must therefore be given in lower case to match.
        String mimeType = contentType.split(";")[0].trim().toLowerCase();
        return types.contains(mimeType);
    }

    /**
     * Saves the answer's body to the file. An error status throws; a cancel stops the copy and
     * removes the partial file.
     */
    public static void saveToFile(HttpURLConnection connection, File file, ProgressListener listener) throws IOException {
        try {
            int status = connection.getResponseCode();
            // Any 4xx or 5xx status throws before the FileOutputStream is opened, so an error
            // answer never creates or truncates the file.
            if (status >= 400) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage());
            }
            // An unknown length comes back as -1 and an empty body as 0; neither reaches
            // onBytesRead.
            long length = connection.getContentLength();
            if (length > 0) {
                listener.onBytesRead(length);
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            boolean cancelled = false;
            try {
                byte[] buffer = new byte[8192];
                long saved = 0;
                int count;
                // Cancellation is checked before each read, so the block that made the listener
                // return true is already written and nothing more is read.
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    saved += count;
                    cancelled = listener.onProgress(saved);
                }
            } finally {
                out.close();
                in.close();
            }
            // The streams are closed before the delete, so the file is no longer held open when it
            // is removed.
            if (cancelled) {
                file.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
