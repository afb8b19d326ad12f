/*
 * Reads tags from a track in the app's assets. The retriever reads the asset's descriptor from its
 * start offset for its length, so it reads only that asset's own bytes.
 */
package com.mivorio.dev603083.app924877;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a track shipped in the app's assets.
 */
public final class AssetTrackInfoTask extends TrackInfoTask.TagTask<AssetFileDescriptor> {

    public AssetTrackInfoTask(Listener listener) {
        super(listener);
    }

    AssetTrackInfoTask(DialogCallback callback) {
        super(callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor asset) throws Exception {
        try {
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        } finally {
            asset.close();
        }
    }
}
