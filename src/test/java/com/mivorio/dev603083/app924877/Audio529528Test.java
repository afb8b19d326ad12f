/*
 * Tests Audio529528 on its own instead of through AudioScreenTest, opening it from a fixed place
 * in the home list. Each test builds the screen from the intent HomeActivity started and lets
 * AudioHost run the services it started. It then works the list or a row's context menu and checks
 * playback, the info dialog or a toast. AudioHost is closed after each test, so its port and
 * static cache map are free for the next test.
 */
package com.mivorio.dev603083.app924877;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio529528Test {
    private AudioHost host;
    private Audio529528 screen;

    @Before
    public void openFromHome() throws Exception {
        host = new AudioHost();
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        // Clicks position 3 of the home list directly rather than searching the list for the
        // screen class.
        home.onItemClick(null, null, 3, 3);
        // The screen is built from the very intent HomeActivity started, so it receives exactly
        // what the home screen sends.
        screen = Robolectric.buildActivity(Audio529528.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // Lets the services and async work started while the screen set up complete before any
        // test runs.
        host.run();
    }

    @After
    public void close() {
        host.close();
    }

    private RecyclerView list() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Measures and lays out the list at 480x800 on every call so that view holders exist;
        // findViewHolderForAdapterPosition returns null for rows that were never laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /** Chooses "Track info" in a row's context menu, as a long press and a tap would. */
    private void trackInfo(int position) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list().findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        // The row's menu must hold exactly one item, and that item is the one selected.
        assertEquals(1, menu.size());
        screen.onContextItemSelected(menu.getItem(0));
        host.run();
    }

    private String shown(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void showsItsExpandedPlaylistAndPlaysATappedTrack() throws Exception {
        // Four rows are expected, with the feed's single episode at position 3.
        assertEquals(4, list().getAdapter().getItemCount());
        list().findViewHolderForAdapterPosition(3).itemView.performClick();
        host.run();
        assertTrue(host.audio.get().isPlaying());
        assertEquals("Episode 1", host.audio.get().getCurrentItem().title);
    }

    @Test
    public void trackInfoShowsAStationsStatus() throws Exception {
        trackInfo(2);
        assertTrue(shown(R.id.title_text).endsWith("Song Title"));
        assertTrue(shown(R.id.shoutcast_text).contains("Listeners: 5 (4 unique)"));
    }

    @Test
    public void trackInfoShowsAFilesTags() throws Exception {
        // Registers an album only for the remote file's URL, so row 1's retriever reports "Talks"
        // and no artist; an empty artist leaves its view hidden.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("http://localhost:8089/Audio529528/remote.mp3"),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Talks");
        trackInfo(1);
        assertEquals("Talks", shown(R.id.album_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void aStationPageThatCannotBeReadIsToldThenSkipped() throws Exception {
        host.stationsDown = true;
        trackInfo(2);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertEquals("http://localhost:8089/Audio529528/live", screen.lastBadPage);
        // A second request on the same row now shows "Night Radio" instead of another toast, so
        // the page that failed is not fetched again.
        trackInfo(2);
        assertEquals("Night Radio", shown(R.id.title_text));
    }
}
