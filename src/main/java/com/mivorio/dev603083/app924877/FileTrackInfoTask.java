package com.mivorio.dev603083.app924877;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track in a file or at a web address.
 */
public final class FileTrackInfoTask extends TrackInfoTask.TagTask<String> {

    public FileTrackInfoTask(Listener listener) {
        super(listener);
    }

    FileTrackInfoTask(DialogCallback callback) {
        super(callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String uri) throws Exception {
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            retriever.setDataSource(uri, new HashMap<String, String>());
        } else {
            retriever.setDataSource(uri);
        }
    }
}
