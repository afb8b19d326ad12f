/*
 * A station's stream URI goes into doInBackground, which fetches the server's status page, strips
 * its markup and parses the seven comma-separated fields into a StreamInfo. The error field
 * records how the fetch ended, and onPostExecute reads it on the main thread to choose what to
 * report. A Listener, when set, gets the result whatever happened; otherwise the ItemCallback gets
 * either the result or the stream URI with its error code.
 */
package com.mivorio.dev603083.app924877;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a SHOUTcast station's status page, /7.html on the stream's server, whose body is
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 */
public final class StreamTrackInfoTask extends TrackInfoTask<String, StreamInfo> {

    /** Told the status, or null when the page can't be read. */
    public interface Listener {
        void onStreamInfo(StreamInfo info);
    }

    /**
     * Told the status, or the stream whose page failed and why: PAGE_UNREADABLE or NOT_A_STATUS_PAGE.
     */
    interface ItemCallback {
        void onItemResult(StreamInfo result);

        void onItemError(String pageName, int errorCode);
    }

    static final int PAGE_UNREADABLE = -1;
    static final int NOT_A_STATUS_PAGE = -3;

    private Listener listener;
    private ItemCallback callback;
    private String streamUri;
    private int error;

    public StreamTrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    StreamTrackInfoTask(ItemCallback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamInfo doInBackground(String... streamUris) {
        streamUri = streamUris[0];
        Uri stream = Uri.parse(streamUri);
        try {
            URL status = new URL(stream.buildUpon().path("7.html").clearQuery().fragment(null).build().toString());
            HttpURLConnection connection = (HttpURLConnection) status.openConnection();
            // SHOUTcast servers answer browsers with the status page, other clients with the stream
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            StringBuilder body = new StringBuilder();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                for (String line; (line = reader.readLine()) != null; ) {
                    body.append(line);
                }
                reader.close();
            } finally {
                connection.disconnect();
            }
            // Removing every tag leaves the bare fields, so "<body>5,1,20,100,4,128,A, B</body>"
            // becomes "5,1,20,100,4,128,A, B".
            String text = body.toString().replaceAll("<[^>]*>", "").trim();
            // The limit of 7 keeps commas inside the song title, giving "A, B" as the last field.
            String[] fields = text.split(",", 7);
            if (fields.length < 7) {
                error = NOT_A_STATUS_PAGE;
                return StreamInfo.empty();
            }
            StreamInfo info = new StreamInfo();
            // Set before parsing so a NumberFormatException below is reported as NOT_A_STATUS_PAGE
            // rather than as an unreadable page.
            error = NOT_A_STATUS_PAGE;
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.serverStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.songTitle = fields[6].trim();
            error = 0;
            return info;
        } catch (Exception e) {
            // Only a failure before parsing began, such as a connection or read error, still has
            // error at 0 and becomes PAGE_UNREADABLE.
            if (error == 0) {
                error = PAGE_UNREADABLE;
            }
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        // A listener takes precedence and is not told the error code.
        if (listener != null) {
            listener.onStreamInfo(info);
        } else if (error != 0) {
            callback.onItemError(streamUri, error);
        } else {
            callback.onItemResult(info);
        }
    }
}
