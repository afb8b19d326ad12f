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

    public interface Listener {
        void onStreamInfo(StreamInfo info);
    }

    private final Listener listener;

    public StreamTrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... streamUris) {
        Uri stream = Uri.parse(streamUris[0]);
        try {
            URL page = new URL(stream.buildUpon().path("7.html").clearQuery().fragment(null).build().toString());
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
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
            String text = body.toString().replaceAll("<[^>]*>", "").trim();
            String[] fields = text.split(",", 7);
            if (fields.length < 7) {
                return StreamInfo.empty();
            }
            StreamInfo info = new StreamInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.serverStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.songTitle = fields[6].trim();
            return info;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        listener.onStreamInfo(info);
    }
}
