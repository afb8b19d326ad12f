/*
 * Shows the podcast playlist and plays or describes its tracks. On create the screen registers for
 * the playlist manager's broadcasts and asks the manager to load PLAYLIST_FILE. When nothing is
 * saved there, it hands the manager a fresh playlist to expand from the resource arrays, and a
 * loaded or expanded playlist goes into the adapter. A tap hands the playlist to the playback
 * service, which stays bound from onStart to onStop. A row's context menu stores the chosen item
 * and shows dialog 3, whose preparation starts a tag or station lookup; the lookup's callbacks
 * fill the info fields, close dialog 3 and show dialog 2.
 */
package com.mivorio.dev603083.app924877;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The podcast screen: its playlist, expanded from R.array.Audio529528_track_* by its manager; a tap
 * plays a track and a row's "Track info" shows what its station or its tags tell.
 */
public class Audio529528 extends MivorioActivity implements RecyclerAdapter.ItemClickListener,
        RecyclerAdapter.ContextMenuListener {
    /**
     * Prefix of the manager's action names; EXPAND and CANCEL are appended to it.
     */
    private static final String PREFIX = "com.mivorio.dev603083.app924877.Audio529528.PlaylistManager.";
    /**
     * Prefix of the extra keys sent with an expansion.
     */
    private static final String EXTRA = "com.mivorio.dev603083.app924877.PlaylistManager.extra.";
    /**
     * Private file the load reads, and the file the expansion is asked to save to, so a later
     * start loads the playlist instead of expanding it again.
     */
    private static final String PLAYLIST_FILE = "Audio529528_playlist.json";

    /**
     * Static, so every instance of this screen shares one helper.
     */
    private static MivorioActivity.ParentHelper parentHelper = new MivorioActivity.ParentHelper();

    /**
     * Station page whose last lookup failed as not a status page or as unreadable. It is volatile
     * because the lookup's callback writes it and onPrepareDialog reads it. Asking about that page
     * again skips the lookup and shows the item's own info.
     */
    volatile String lastBadPage;
    /**
     * Texts that dialog 2 shows. A null or empty one hides its part, except the title, which falls
     * back to a placeholder string.
     */
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoYear = "";
    String infoComment = "";
    String infoDescription = "";
    boolean trackInfoReady;

    /**
     * Created with the activity on the main thread, so runnables posted to it change dialogs on
     * that thread.
     */
    private final Handler handler = new Handler();
    private Playlist playlist;
    private RecyclerAdapter adapter;
    /**
     * Set only while bound; it is null from onStop until the next connection, and taps do nothing
     * during that time.
     */
    private AudioService audioService;
    /**
     * Item chosen in the context menu and read when dialog 3 is prepared; resetLoadingState clears
     * it.
     */
    private AudioItem pendingItem;
    /**
     * The running lookup, kept so that cancelling dialog 3 or destroying the screen can cancel it.
     */
    private TrackInfoTask infoTask;
    /**
     * Content view of dialog 2. It stays null until dialog 2 is first created, and
     * bindTrackInfoViews does nothing while it is null.
     */
    private View infoView;

    private final ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioService = null;
        }
    };

    /** The manager's answers: a loaded or expanded playlist is shown, one not found is expanded. */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing is saved yet, so the playlist is built from the arrays.
            if (Audio529528_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandPlaylist();
            } else if (!Audio529528_PlaylistManager.ACTION_PLAYLIST_ERROR.equals(intent.getAction())) {
                playlist = Audio529528_PlaylistManager.getCurrentPlaylist();
                adapter.setPlaylist(playlist);
            }
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio529528_activity_title);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new RecyclerAdapter(this, this, this, null, R.layout.audio_list_row_audio490746);
        adapter.cacheActions = false;
        recyclerView.setAdapter(adapter);
        AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);

        // Listens for all four answers the manager can send. The receiver is registered before the
        // load below is started, so no answer is missed.
        IntentFilter filter = new IntentFilter(Audio529528_PlaylistManager.ACTION_PLAYLIST_LOADED);
        filter.addAction(Audio529528_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
        filter.addAction(Audio529528_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
        filter.addAction(Audio529528_PlaylistManager.ACTION_PLAYLIST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audio529528_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    /** Hands the manager a playlist without tracks, which it expands from the arrays and saves. */
    private void expandPlaylist() {
        // The builder is given no tracks; the EXPAND request names the arrays to fill them from.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageKey = "Audio529528/playlist_924877_603083_529528";
        builder.activityClassName = getClass().getName();
        Audio529528_PlaylistManager.setCurrentPlaylist(builder.build());
        // SAVE_AFTER_EXPANDING together with FILENAME asks for the result to be written to
        // PLAYLIST_FILE, the same file the load in onCreate reads.
        startService(new Intent(PREFIX + "action.EXPAND", null, this, Audio529528_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio529528_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio529528_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio529528_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio529528_track_types)
                .putExtra(EXTRA + "FILENAME", PLAYLIST_FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE creates the service if it isn't running; playbackConnection then sets
        // audioService.
        bindService(new Intent("com.mivorio.dev603083.app924877.audio.action.START", null, this, AudioService.class),
                playbackConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Paired with the bind in onStart. audioService is cleared here because
        // onServiceDisconnected isn't called for an unbind.
        unbindService(playbackConnection);
        audioService = null;
    }

    /** A load or expansion still under way is cancelled with the screen. */
    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        // The manager is told to cancel only while it still has a load or expansion under way.
        if (Audio529528_PlaylistManager.isLoadingOrExpanding(this)) {
            startService(new Intent(PREFIX + "action.CANCEL", null, this, Audio529528_PlaylistManager.class));
        }
        if (infoTask != null) {
            infoTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void onItemClick(int position) {
        // Plays only with a bound service and a loaded playlist. A negative position, such as -1,
        // plays nothing.
        if (audioService != null && playlist != null && position >= 0) {
            // The service gets this screen's playlist before each play, so TRACK_INDEX refers to a
            // row of it.
            audioService.setPlaylist(playlist);
            startService(new Intent(audioService.getPlayAction(), null, this, AudioService.class)
                    .putExtra("com.mivorio.dev603083.app924877.extra.TRACK_INDEX", position)
                    .putExtra("com.mivorio.dev603083.app924877.extra.PLAYER_TYPE", 0));
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6 marks this screen's entry, and the item id carries the row position, which
            // onContextItemSelected reads back.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        if (menuItem.getGroupId() == 6 && playlist != null) {
            // Remembers the row's item before dialog 3 is shown, because preparing dialog 3 starts
            // the lookup for it.
            pendingItem = playlist.getItem(menuItem.getItemId());
            showDialog(3);
            return true;
        }
        // Items outside group 6 are left to the superclass.
        return super.onContextItemSelected(menuItem);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling the progress stops the lookup and forgets the item. removeDialog drops
            // the dialog, so the next request creates a new one.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (infoTask != null) {
                        infoTask.cancel(true);
                    }
                    resetLoadingState(Audio529528.this);
                    removeDialog(3);
                }
            });
            return progress;
        }
        if (id == 2) {
            // Inflated only here, so dialog 2 keeps this view while it exists and gets it refilled
            // before each show.
            infoView = getLayoutInflater().inflate(R.layout.audio_track_info, null);
            DialogInterface.OnClickListener closed = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    trackInfoReady = false;
                }
            };
            return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(infoView)
                    .setPositiveButton(android.R.string.ok, closed).create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * Dialog 3 starts the lookup of the pending track: a live stream's station page, unless it is
     * the page that failed last, or the tags of a file or an asset.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Dialog 2 is refilled every time it shows. This is the bind that fills a newly
            // created view, because the callbacks bind before showDialog creates it.
            bindTrackInfoViews(this);
            return;
        }
        final AudioItem item = pendingItem;
        // Dialog 3 without a pending item only shows the progress; no lookup starts.
        if (id != 3 || item == null) {
            return;
        }
        if (item.type.isLiveStream()) {
            // When this page failed last time with NOT_A_STATUS_PAGE or PAGE_UNREADABLE, the
            // item's own info is shown without a lookup. The work is posted, so it runs after this
            // preparation returns.
            if (item.uri.equals(lastBadPage)) {
                handler.post(new ShowItemInfo(this, item));
                return;
            }
            final StreamInfoCallback lookup = new StreamInfoCallback(this, item);
            // The wrapper adds to every error, whatever its code: the lookup is forgotten and a
            // toast is shown. lastBadPage is set only for the two codes.
            StreamTrackInfoTask task = new StreamTrackInfoTask(new StreamTrackInfoTask.ItemCallback() {
                @Override
                public void onItemResult(StreamInfo result) {
                    lookup.onItemResult(result);
                }

                @Override
                public void onItemError(String pageName, int errorCode) {
                    lookup.onItemError(pageName, errorCode);
                    resetLoadingState(Audio529528.this);
                    // Posted, so dialog 3 is removed and the toast shown on the main thread.
                    handler.post(new ShowInfoError(Audio529528.this));
                }
            });
            infoTask = task;
            task.execute(item.uri);
        } else if (item.isAsset()) {
            try {
                // Assets sit under the playlist's folder; for example, folder "podcast" and uri
                // "ep1.mp3" open "podcast/ep1.mp3".
                AssetFileDescriptor asset = getAssets().openFd(playlist.folder + "/" + item.uri);
                AssetTrackInfoTask task = new AssetTrackInfoTask(new TrackInfoCallback(this, item));
                infoTask = task;
                task.execute(asset);
            } catch (IOException e) {
                handler.post(new ShowItemInfo(this, item));
            }
        } else {
            // Any other item is read as a file at its uri.
            FileTrackInfoTask task = new FileTrackInfoTask(new TrackInfoCallback(this, item));
            infoTask = task;
            task.execute(item.uri);
        }
    }

    /** Shows a station's status in dialog 2, on the UI thread. */
    static void showTrackInfo(final Audio529528 audio, final AudioItem item, final StreamInfo result) {
        // Cleared on the caller's thread, before the dialog work posted below runs.
        resetLoadingState(audio);
        audio.handler.post(new Runnable() {
            @Override
            public void run() {
                audio.removeDialog(3);
                clearTrackInfo(audio);
                // The song title is added below the track title after a blank line, for example
                // "Morning Show\n\nSong A"; with no song title, only "Morning Show" is shown.
                audio.infoTitle = result.getSongTitle().length() > 0 ? item.title + "\n\n" + result.getSongTitle()
                        : item.title;
                // The station's own description of its status fills the station part.
                audio.infoComment = result.describe(audio);
                audio.infoDescription = item.description;
                bindTrackInfoViews(audio);
                audio.trackInfoReady = true;
                audio.showDialog(2);
            }
        });
    }

    static void clearTrackInfo(Audio529528 audio) {
        audio.infoTitle = "";
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoComment = "";
        audio.infoDescription = "";
        audio.trackInfoReady = false;
    }

    /** Fills dialog 2's views; a part without text is hidden. */
    static void bindTrackInfoViews(Audio529528 audio) {
        View view = audio.infoView;
        if (view == null) {
            return;
        }
        ((TextView) view.findViewById(R.id.title_text)).setText(audio.infoTitle.length() > 0 ? audio.infoTitle
                : audio.getString(R.string.track_has_no_title));
        // texts[i] belongs to parts[i], so both lists must keep the same order: artist, album,
        // year, station, description.
        String[] texts = {audio.infoArtist, audio.infoAlbum, audio.infoYear, audio.infoComment, audio.infoDescription};
        // Each part is a heading, a line and a text view, and all three are shown or hidden
        // together.
        int[][] parts = {
                {R.id.artist_heading, R.id.artist_line, R.id.artist_text},
                {R.id.album_heading, R.id.album_line, R.id.album_text},
                {R.id.year_heading, R.id.year_line, R.id.year_text},
                {R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
                {R.id.description_heading, R.id.description_line, R.id.description_text},
        };
        for (int i = 0; i < parts.length; i++) {
            // A null or empty text hides its part; for example, a track without a year tag hides
            // the year's heading, line and text.
            int visibility = texts[i] != null && texts[i].length() > 0 ? View.VISIBLE : View.GONE;
            for (int part : parts[i]) {
                view.findViewById(part).setVisibility(visibility);
            }
            ((TextView) view.findViewById(parts[i][2])).setText(texts[i]);
        }
    }

    /**
     * Forgets the item and the task. Dialog 3 shown again without a new menu choice then starts
     * nothing, and a later cancel doesn't reach a finished task.
     */
    static void resetLoadingState(Audio529528 audio) {
        audio.pendingItem = null;
        audio.infoTask = null;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Lists the screens this one may go up to.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio529528_activity_title);
    }

    /**
     * Receives a station lookup's answer. onPrepareDialog wraps it and adds the error toast.
     */
    static final class StreamInfoCallback implements StreamTrackInfoTask.ItemCallback {

        final Audio529528 audio;
        final AudioItem item;

        StreamInfoCallback(Audio529528 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onItemResult(StreamInfo result) {
            Audio529528.showTrackInfo(audio, item, result);
        }

        @Override
        public final void onItemError(String pageName, int errorCode) {
            // Only these two codes mark the page as bad. Other errors leave lastBadPage unchanged,
            // so the page is tried again next time.
            if (errorCode != StreamTrackInfoTask.NOT_A_STATUS_PAGE && errorCode != StreamTrackInfoTask.PAGE_UNREADABLE) {
                return;
            }
            audio.lastBadPage = pageName;
        }
    }

    /**
     * Receives the tags from both the asset task and the file task.
     */
    static final class TrackInfoCallback implements DialogCallback {

        final Audio529528 audio;
        final AudioItem item;

        TrackInfoCallback(Audio529528 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Closes dialog 3 before dialog 2 is shown with the track details.
            audio.removeDialog(3);
            Audio529528.clearTrackInfo(audio);
            audio.infoTitle = item.title;
            // A null result still shows the dialog, with title and description from the item and blank
            // artist, album and year.
            if (trackInfo != null) {
                audio.infoArtist = trackInfo.artist;
                audio.infoAlbum = trackInfo.album;
                audio.infoYear = trackInfo.year;
            } else {
                audio.infoArtist = "";
                audio.infoAlbum = "";
                audio.infoYear = "";
            }
            audio.infoComment = "";
            audio.infoDescription = item.description;
            Audio529528.bindTrackInfoViews(audio);
            // Set after the views are bound and before dialog 2 is shown.
            audio.trackInfoReady = true;
            Audio529528.resetLoadingState(audio);
            audio.showDialog(2);
        }
    }

    /**
     * Posted to the handler when a page is known to fail or an asset can't be opened.
     */
    static final class ShowItemInfo implements Runnable {

        final Audio529528 audio;
        final AudioItem item;

        ShowItemInfo(Audio529528 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            // Shows the item's own title and description with all other fields blank, without any
            // fetched track details.
            audio.removeDialog(3);
            Audio529528.clearTrackInfo(audio);
            Audio529528.resetLoadingState(audio);
            audio.infoTitle = item.title;
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
            audio.infoComment = "";
            audio.infoDescription = item.description;
            Audio529528.bindTrackInfoViews(audio);
            audio.trackInfoReady = true;
            audio.showDialog(2);
        }
    }

    /**
     * Posted after a failed station lookup, whatever its error code.
     */
    static final class ShowInfoError implements Runnable {

        final Audio529528 audio;

        ShowInfoError(Audio529528 audio) {
            this.audio = audio;
        }

        @Override
        public final void run() {
            audio.removeDialog(3);
            // No track info dialog is shown on this path.
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
