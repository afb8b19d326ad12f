/*
 * Tests how a playlist is built from a screen's resource arrays and how it moves between tracks.
 * fromArrays builds the Audio490746 playlist and is also used by other tests. The traces step
 * through advance and previous under each repeat mode and reason, and check that a shuffled order
 * plays each track once per cycle, starting after the current one.
 */
package com.mivorio.dev603083.app924877;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /** The playlist a screen builds from its arrays. */
    static Playlist fromArrays(Playlist.PlaylistOrder order, Playlist.RepeatMode repeatMode) {
        Context app = RuntimeEnvironment.getApplication();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // The test expects the playlist's folder to be the part of this key before the slash.
        builder.storageKey = "Audio490746/playlist_924877_603083_490746";
        builder.order = order;
        builder.repeatMode = repeatMode;
        return builder.addTracks(app, R.array.Audio490746_track_files, R.array.Audio490746_track_titles,
                R.array.Audio490746_track_descriptions, R.array.Audio490746_track_types).build();
    }

    @Test
    public void theArraysGiveTheirTracksAndLeaveTheFeedToTheExpander() {
        Playlist playlist = fromArrays(Playlist.PlaylistOrder.SEQUENTIAL, Playlist.RepeatMode.OFF);
        assertEquals(3, playlist.size());
        assertEquals("Audio490746", playlist.folder);
        assertTrue(playlist.getItem(0).isAsset());
        assertTrue(playlist.getItem(2).type.isLiveStream());
        // The arrays include a track type that marks the playlist as expandable by a manager.
        assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.Audio490746_track_types,
                R.array.Audio490746_track_files));
    }

    @Test
    public void anEndedTrackFollowsTheRepeatModeAndAUsersNextWraps() {
        Playlist playlist = fromArrays(Playlist.PlaylistOrder.SEQUENTIAL, Playlist.RepeatMode.OFF);
        // With three tracks, index 2 is the last.
        playlist.setCurrentIndex(2);
        // With no repeat, an ended last track gives -1 and the index stays at 2.
        assertEquals(-1, playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());
        // A user's next wraps from 2 to 0 even with no repeat.
        assertEquals(0, playlist.advance(Playlist.AdvanceReason.MANUAL));
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // With one-track repeat, an ended track stays at 0, while a user's next still moves to 1.
        assertEquals(0, playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(1, playlist.advance(Playlist.AdvanceReason.MANUAL));
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        // Repeating all, 2 wraps to 0 on end, and previous from 0 wraps back to 2.
        assertEquals(0, playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.previous());
    }

    @Test
    public void aShuffledOrderStartsAtTheCurrentTrackAndPlaysEachOnce() {
        Playlist playlist = fromArrays(Playlist.PlaylistOrder.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);
        playlist.setCurrentIndex(1);
        playlist.order = Playlist.PlaylistOrder.SHUFFLE;
        // The shuffle starts from the current index 1, so the two advances that follow must give 0
        // and 2 in some order.
        playlist.shuffle();
        Set<Integer> played = new HashSet<>();
        played.add(1);
        played.add(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        played.add(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(3, played.size());
        // After the other two tracks, repeat-all brings the cycle back to track 1.
        assertEquals(1, playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
    }
}
