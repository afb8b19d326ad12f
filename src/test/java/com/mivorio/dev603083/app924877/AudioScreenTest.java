/*
 * Shared Robolectric tests for the audio screens. Each subclass names a screen class, its asset
 * folder and its first track's title, and every test here runs against that screen. openFromHome
 * clicks home-list items until one starts the screen class, builds the activity from that intent
 * and lets AudioHost run what it started. Every helper that acts as the user then calls host.run,
 * so services, broadcasts and async tasks finish before assertions. AudioHost is closed after each
 * test to free its port and static state.
 */
package com.mivorio.dev603083.app924877;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs of an audio screen, run from the home screen on the app's own classes; the host part is
 * AudioHost's. Each screen's test names its class, its place on the home screen and its tracks.
 */
public abstract class AudioScreenTest<T extends Activity> {
    /**
     * Created anew for each test; it holds the bound AudioService and AudioCacheService.
     */
    AudioHost host;
    /**
     * Kept so the rotation tests can save state, destroy the screen and rebuild it.
     */
    private ActivityController<T> controller;
    T screen;

    abstract Class<T> screenClass();

    /** The folder of the screen's assets, which is also its name. */
    abstract String name();

    /** The title of the screen's first track, an asset. */
    abstract String firstTitle();

    @Before
    public void openFromHome() throws Exception {
        host = new AudioHost();
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        // The loop ends only when an item opens screenClass(); items that open nothing or another
        // screen are passed over.
        for (int i = 0; ; i++) {
            home.onItemClick(null, null, i, i);
            Intent opened = shadowOf(home).getNextStartedActivity();
            // opened is null when an item starts no activity.
            if (opened != null && opened.getComponent().getClassName().equals(screenClass().getName())) {
                controller = Robolectric.buildActivity(screenClass(), opened).setup();
                break;
            }
        }
        screen = controller.get();
        host.run();
    }

    @After
    public void close() {
        host.close();
    }

    RecyclerView list() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Measures and lays out the list on every call so that view holders exist for the
        // positions the tests ask for.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        // Each click is followed by host.run, so the service calls it starts have been handled
        // before the caller checks anything.
        host.run();
    }

    /** The screen's options menu as the system builds it. */
    private Menu options() {
        Menu menu = new MenuBuilder(screen);
        // Creating and then preparing the menu, as the system does, lets checked states and
        // visibility reflect the current preferences.
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void choose(int itemId) throws Exception {
        // A fresh menu is built for every choice, so it reflects the state after earlier actions.
        screen.onOptionsItemSelected(options().findItem(itemId));
        host.run();
    }

    /** The context menu of a row, as a long press builds it. */
    private ContextMenuBuilder rowMenu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list().findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        return menu;
    }

    private List<Integer> groups(Menu menu) {
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    /**
     * Selects the first item of the given group. If none exists it fails and lists the groups
     * present.
     */
    private void select(Menu menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no item of group " + group + " in " + groups(menu));
    }

    void chooseInRow(int position, int group) throws Exception {
        // Selects the item, then runs what the selection started.
        select(rowMenu(position), group);
        host.run();
    }

    private AudioService audio() {
        return host.audio.get();
    }

    private SharedPreferences audioPreferences() {
        // The screens keep their playlist and repeat modes in the preferences stored under this
        // name.
        return screen.getSharedPreferences("com.mivorio.dev603083.app924877.AudioActivity", 0);
    }

    private String infoText(int id) {
        // Reads from the latest dialog, which must be showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheExpandedPlaylistAndPlaysATappedRow() throws Exception {
        RecyclerView list = list();
        // Four rows, with the feed's single episode at position 3.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Episode 1", ((TextView) list.findViewHolderForAdapterPosition(3).itemView
                .findViewById(R.id.row_title)).getText().toString());
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        host.run();
        assertTrue(audio().isPlaying());
        assertEquals(firstTitle(), text(R.id.track_title));
        // the notification of the playing track opens this screen
        assertEquals(screenClass().getName(), shadowOf(shadowOf(audio()).getLastForegroundNotification().contentIntent)
                .getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void refreshExpandsThePlaylistAgainWithItsProgressInTheMenu() throws Exception {
        Menu menu = options();
        MenuItem refresh = menu.findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        // While the refresh runs the item shows an action view, which is removed once host.run
        // completes it.
        assertNotNull(MenuItemCompat.getActionView(refresh));
        host.run();
        assertNull(MenuItemCompat.getActionView(refresh));
        assertEquals(4, list().getAdapter().getItemCount());
    }

    @Test
    public void theControlsPlayPauseSkipSeekAndStop() throws Exception {
        click(R.id.play);
        assertTrue(audio().isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        click(R.id.next);
        // Next moves to index 1, and Prev moves back to index 0.
        assertEquals(1, audio().getPlaylist().getCurrentIndex());
        click(R.id.prev);
        assertEquals(0, audio().getPlaylist().getCurrentIndex());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // A user change to 30000 ms shows "0:30" at once; the seek reaches the player after 20 ms
        // pass.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        assertEquals("0:30", text(R.id.time_current));
        host.idle(20);
        assertTrue(audio().getCurrentPosition() >= 30000);

        click(R.id.pause);
        assertTrue(audio().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        // While paused, the time view's visibility changes within 500 ms.
        int before = time.getVisibility();
        host.idle(500);
        assertTrue(before != time.getVisibility());

        choose(R.id.stop);
        assertTrue(audio().isStopped());
    }

    @Test
    public void withShuffleOnARefreshedPlaylistPlaysInAShuffledOrder() throws Exception {
        click(R.id.indicator_shuffle);
        // a shuffled order follows the list's own order at most once in six draws
        for (int draw = 0; draw < 12; draw++) {
            // Each refresh draws a new order for the same four tracks.
            choose(R.id.refresh);
            int index = audio().getPlaylist().getCurrentIndex();
            for (int step = 0; step < 3; step++) {
                click(R.id.next);
                int next = audio().getPlaylist().getCurrentIndex();
                // For example, from index 3 list order leads to (3 + 1) % 4 = 0; any other index
                // shows a shuffled order and ends the test.
                if (next != (index + 1) % 4) {
                    return;
                }
                index = next;
            }
        }
        // Reached only if all 12 draws followed list order for three steps each.
        throw new AssertionError("Next plays the refreshed playlist in list order");
    }

    @Test
    public void shuffleAndRepeatComeFromTheButtonsAndTheMenuAndAreKept() throws Exception {
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // The shuffle button both shows a toast and stores PLAYLIST_MODE.
        assertEquals("SHUFFLE", audioPreferences().getString("PLAYLIST_MODE", ""));
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        // After two taps on the repeat button, the stored mode is ALL_TRACKS and the menu checks
        // repeat_mode_all.
        assertEquals("ALL_TRACKS", audioPreferences().getString("REPEAT_MODE", ""));
        assertTrue(options().findItem(R.id.repeat_mode_all).isChecked());

        // Menu choices write the same preferences that the buttons write.
        choose(R.id.repeat_mode_single);
        choose(R.id.shuffle_mode_off);
        assertEquals("ONE_TRACK", audioPreferences().getString("REPEAT_MODE", ""));
        assertEquals("SEQUENTIAL", audioPreferences().getString("PLAYLIST_MODE", ""));
        assertTrue(options().findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void trackInfoShowsAStationsStatus() throws Exception {
        chooseInRow(2, 6);
        assertTrue(infoText(R.id.shoutcast_text).contains("Listeners: 5 (4 unique)"));
        assertTrue(infoText(R.id.title_text).endsWith("Song Title"));
    }

    @Test
    public void trackInfoShowsAnAssetsTags() throws Exception {
        AssetFileDescriptor tone = screen.getAssets().openFd(name() + "/tone.wav");
        // Builds the data source from the asset's descriptor, offset and length, which the screen
        // passes to the retriever for that asset, so the artist tag is found.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(tone.getFileDescriptor(),
                tone.getStartOffset(), tone.getLength()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Host");
        tone.close();
        chooseInRow(0, 6);
        assertEquals("Ann Host", infoText(R.id.artist_text));
        // With no album tag, the album heading is hidden.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.album_heading).getVisibility());
    }

    /** The user's answer on the system's write-settings screen. */
    private void allowWritingSettings(boolean allowed) {
        // MODE_ERRORED stands for the user refusing, MODE_ALLOWED for allowing.
        shadowOf(screen.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), screen.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void aTrackBecomesTheAlarmSoundOnceTheSettingsAndStorageMayBeWritten() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWritingSettings(false);
        // Group 3 on the first row raises an AlertDialog. Confirming it while settings may not be
        // written opens the system's write-settings screen for a result.
        chooseInRow(0, 3);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.idle(10);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        allowWritingSettings(true);
        // Returning from the settings screen with writing allowed makes the screen request storage
        // permission with request code 3.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);

        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // 0 is PackageManager.PERMISSION_GRANTED.
        screen.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {0});
        // The media provider must exist before host.run, so that the ringtone service can insert
        // the track.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreProvider.class, "media");
        host.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aRemoteTrackBecomesTheRingtone() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWritingSettings(true);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreProvider.class, "media");
        chooseInRow(1, 1);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
        // The stored remote.mp3 has the length of "ID3 audio", the body AudioHost serves for track
        // paths, which is 9 bytes.
        assertEquals("ID3 audio".length(), new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_RINGTONES), "remote.mp3").length());
    }

    @Test
    public void sharesWhatPlaysFromTheMenuAndATrackFromItsRow() throws Exception {
        // Playing row 1, the remote track, makes it the item the menu's Share sends.
        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        host.run();
        choose(R.id.share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).endsWith("/remote.mp3"));

        chooseInRow(0, 4);
        // A row's share text starts with "Listening to " and the track's title.
        assertTrue(shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT)
                .startsWith("Listening to " + firstTitle()));
    }

    private void onWifi() {
        // A connected Wi-Fi network, set as the active network before any download.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) screen.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);
    }

    @Test
    public void aRowsTrackIsDownloadedPlayedRestartedAndDeleted() throws Exception {
        onWifi();
        // Row 2 offers no item of group 12.
        assertFalse(groups(rowMenu(2)).contains(12));
        chooseInRow(1, 11);
        assertEquals(1, audio().getPlaylist().getCurrentIndex());
        assertTrue(audio().isPlaying());
        // The playing item's cache path exists once group 11 has downloaded and played it.
        File kept = new File(host.cache.get().getFilePath(audio().getCurrentItem().uri));
        assertTrue(kept.exists());

        chooseInRow(1, 18);
        assertTrue(audio().getCurrentPosition() < 1000);
        chooseInRow(1, 19);
        assertFalse(kept.exists());

        // No host.run follows, so the started services stay queued, and the FileDownloader intent
        // is read before the CANCEL intent.
        select(rowMenu(1), 12);
        assertTrue(groups(rowMenu(1)).contains(13));
        select(rowMenu(1), 13);
        assertEquals(FileDownloader.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());
        Intent cancel = shadowOf(host.app).getNextStartedService();
        assertEquals("com.mivorio.dev603083.app924877.FileDownloader.action.CANCEL", cancel.getAction());
        // The cancel names the track through its FROM_URI extra.
        assertEquals(audio().getCurrentItem().uri, cancel.getStringExtra("com.mivorio.dev603083.app924877.extra.FROM_URI"));
    }

    @Test
    public void aDownloadedTrackPlaysFromItsFileAndResumesWhereItWasLeftUntilRestarted() throws Exception {
        onWifi();
        chooseInRow(1, 11);
        // The last source MediaPlayer received is the cached file's path, not the URL, so playback
        // is not streaming.
        assertEquals(DataSource.toDataSource(host.cache.get().getFilePath(audio().getCurrentItem().uri)),
                host.played.get(host.played.size() - 1));
        assertTrue(audio().isPlaying());
        assertFalse(audio().isStreaming());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        choose(R.id.stop);

        chooseInRow(1, 14);
        // Playing the row again through group 14 resumes from the 30-second seek.
        assertTrue(audio().getCurrentPosition() >= 30000);
        choose(R.id.stop);
        chooseInRow(1, 18);
        // After group 18, group 14 starts again from the beginning.
        chooseInRow(1, 14);
        assertTrue(audio().getCurrentPosition() < 1000);
    }

    @Test
    public void theControlsTakeTheToolbarsColours() {
        View controls = screen.findViewById(R.id.music_controls);
        // The controls' background uses colorPrimary, and their time text uses the control colour
        // of the toolbar theme.
        assertEquals(ThemeUtils.getThemeColor(screen, R.attr.colorPrimary),
                ((ColorDrawable) controls.getBackground()).getColor());
        assertEquals(ThemeUtils.getControlColor(ThemeUtils.getThemedContext(screen,
                ThemeUtils.getThemeResourceId(screen, R.attr.toolbar_theme))),
                ((TextView) screen.findViewById(R.id.time_total)).getCurrentTextColor());
    }

    @Test
    public void aRotationKeepsThePlaylistAndThePlayback() throws Exception {
        click(R.id.play);
        Bundle state = new Bundle();
        // The activity is taken down fully, then rebuilt from the same intent with the saved
        // state.
        controller.saveInstanceState(state).pause().stop().destroy();
        controller = Robolectric.buildActivity(screenClass(), screen.getIntent()).setup(state);
        screen = controller.get();
        host.run();
        assertEquals(4, list().getAdapter().getItemCount());
        assertTrue(audio().isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // No dialog is showing after the rebuild.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aRotationWhileAnAssetsInfoIsFetchedStillShowsTheTrackInfo() throws Exception {
        // The selection is not followed by host.run, so the info is still pending when the screen
        // is destroyed.
        select(rowMenu(0), 6);
        Bundle state = new Bundle();
        controller.saveInstanceState(state).pause().stop().destroy();
        // the playlist is loaded again in the background while the info is fetched anew
        controller = Robolectric.buildActivity(screenClass(), screen.getIntent()).setup(state);
        screen = controller.get();
        // Android restores the progress dialog, creating and preparing it anew (Robolectric's showDialog keeps
        // it out of the saved state)
        screen.showDialog(3);
        // Runs the reloaded playlist and the new info fetch.
        host.run();
        // The dialog shows the first asset track's title even though the fetch began before the
        // rotation.
        assertTrue(infoText(R.id.title_text).startsWith(firstTitle()));
    }
}
