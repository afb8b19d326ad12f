/*
 * Reads a track's title, album, artist and year off the main thread and delivers them on it. A
 * TagTask subclass supplies setDataSource; doInBackground points a MediaMetadataRetriever at the
 * first source and reads four keys into a string array, and onPostExecute passes that array to a
 * Listener. A source that cannot be opened or read yields four empty strings instead of an error,
 * so the listener is still called once per run.
 */
package com.mivorio.dev603083.app924877;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Fetches what is known of a track in the background.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    /**
     * Receives the tags in the order title, album, artist, year; a missing tag arrives as an empty
     * string, never null.
     */
    public interface Listener {
        void onTrackInfo(String title, String album, String artist, String year);
    }

    /**
     * Reads a track's tags and hands them to a listener.
     */
    abstract static class TagTask<P> extends TrackInfoTask<P, String[]> {
        private final Listener listener;

        TagTask(Listener listener) {
            this.listener = listener;
        }

        /**
         * Adapts a DialogCallback: the title is dropped, and TrackInfo is built with artist first,
         * then album, then year, which is not the order the listener receives them in.
         */
        TagTask(final DialogCallback callback) {
            this(new Listener() {
                @Override
                public void onTrackInfo(String title, String album, String artist, String year) {
                    callback.onTrackInfo(new TrackInfo(artist, album, year));
                }
            });
        }

        /** Points the retriever at the track. */
        abstract void setDataSource(MediaMetadataRetriever retriever, P source) throws Exception;

        @Override
        protected final String[] doInBackground(P... sources) {
            // Slots match the keys below by index and stay empty if reading fails, so the result
            // always holds four entries.
            String[] tags = {"", "", "", ""};
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // Only the first source is read. With no sources the index error is caught below
                // and the tags stay empty.
                setDataSource(retriever, sources[0]);
                int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ALBUM,
                        MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_YEAR};
                for (int i = 0; i < keys.length; i++) {
                    String value = retriever.extractMetadata(keys[i]);
                    tags[i] = value == null ? "" : value;
                }
            } catch (Exception e) {
                // a track that can't be read has no tags
            } finally {
                try {
                    // Released in finally so the retriever is freed whether or not reading
                    // succeeded.
                    retriever.release();
                } catch (Exception e) {
                    // nothing to release
                }
            }
            return tags;
        }

        @Override
        protected final void onPostExecute(String[] tags) {
            // Runs on the main thread once doInBackground has returned.
            listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
        }
    }
}
