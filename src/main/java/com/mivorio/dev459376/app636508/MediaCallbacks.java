/*
 * Fetches a live stream server's status page in the background and turns it into a MediaResult.
 * doInBackground derives the page address from the stream URI, reads the whole body and calls
 * parse, which checks it with statusCode before converting it with toResult. No connection, an
 * IOException or an unreadable page all yield the shared MediaResult.empty().
 */
package com.mivorio.dev459376.app636508;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's status page, /7.html on the stream's server, whose body is
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 */
public class MediaCallbacks extends TrackInfoTask<String> {

    /**
     * Results of a status-page lookup; onStatus gets a page that could not be read, with
     * STATUS_NO_BODY (-1) or STATUS_BAD_FIELDS (-3).
     */
    public interface Listener {
        void onResult(MediaResult result);

        void onStatus(String html, int code);
    }

    static final int STATUS_NO_BODY = -1;
    static final int STATUS_BAD_FIELDS = -3;

    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public MediaCallbacks(TrackInfoTask.Listener listener) {
        super(listener);
    }

    @Override
    protected MediaResult doInBackground(String... uris) {
        Uri stream = Uri.parse(uris[0]);
        // Path and query are dropped; /7.html is asked of the same scheme, host and port.
        String page = stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html";
        try {
            HttpURLConnection connection = NetworkUtils.getUrlConnection(page, "text/html", null, 30000, 60000);
            if (connection == null) {
                return MediaResult.empty();
            }
            try {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream html = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                // The whole body is collected before decoding, so a UTF-8 character split across
                // two buffers still decodes intact.
                while ((count = in.read(buffer)) != -1) {
                    html.write(buffer, 0, count);
                }
                in.close();
                MediaResult result = parse(html.toString("UTF-8"));
                return result != null ? result : MediaResult.empty();
            } finally {
                // The finally block disconnects even when reading or parsing throws.
                connection.disconnect();
            }
        } catch (IOException e) {
            return MediaResult.empty();
        }
    }

    /**
     * The page's figures, or null when the page is not a status page.
     */
    static MediaResult parse(String html) {
        // The fields are split again after the check; statusCode guarantees toResult gets seven
        // fields whose first six are numeric.
        return statusCode(html) == 0 ? toResult(fields(html)) : null;
    }

    /**
     * 0 for a readable status page, else STATUS_NO_BODY or STATUS_BAD_FIELDS.
     */
    static int statusCode(String html) {
        String[] fields = fields(html);
        if (fields == null) {
            return STATUS_NO_BODY;
        }
        // split with limit 7 yields at most seven fields, so fewer than seven means the page lacks
        // some of them.
        if (fields.length < 7) {
            return STATUS_BAD_FIELDS;
        }
        for (int i = 0; i < 6; i++) {
            // Only digits pass, so the later Integer.parseInt calls meet no signs, blanks or
            // letters; e.g. 12,1,30,100,8,128,Song passes.
            if (!fields[i].trim().matches("\\d+")) {
                return STATUS_BAD_FIELDS;
            }
        }
        return 0;
    }

    private static String[] fields(String html) {
        // A null page is matched as empty text and so reports STATUS_NO_BODY.
        Matcher body = BODY.matcher(html != null ? html : "");
        // Limit 7 keeps commas inside the song title: 5,1,9,100,4,128,Hello, World gives Hello,
        // World as field 6.
        return body.find() ? body.group(1).split(",", 7) : null;
    }

    private static MediaResult toResult(String[] fields) {
        MediaResult result = new MediaResult(fields[6].trim());
        result.currentListeners = Integer.parseInt(fields[0].trim());
        result.status = Integer.parseInt(fields[1].trim());
        result.peakListeners = Integer.parseInt(fields[2].trim());
        result.maxListeners = Integer.parseInt(fields[3].trim());
        result.uniqueListeners = Integer.parseInt(fields[4].trim());
        result.bitrate = Integer.parseInt(fields[5].trim());
        return result;
    }
}
