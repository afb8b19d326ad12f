/*
 * Runs playlist work on the IntentService worker thread: loading a playlist file, expanding the
 * current playlist with tracks from string-array resources, and saving it back to a file. The
 * action of each incoming intent picks a branch in onHandleIntent, and results go out as local
 * broadcasts carrying a filename, playlist id or status name instead of return values. Every
 * status change is also written to a private SharedPreferences file, so other components can poll
 * it through readStatus and its helpers. The loaded or expanded playlist is kept in a static field
 * that expand and save both read, so a load or setCurrentPlaylist has to come first. Cancel
 * intents are handled in onStartCommand on the calling thread, which flags the loader and expander
 * the worker is using.
 */
package com.mivorio.dev603083.app924877;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous playlist loading requests and creates
 * a service which sends results back using broadcast messages, rather than directly connecting to the
 * requesting activity.
 */
public class Audio529528_PlaylistManager extends IntentService {


    /**
     * Request actions matched in onHandleIntent; of these, only the load action has a factory
     * method in this class.
     */
    private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev603083.app924877.Audio529528.PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL_PLAYLIST = "com.mivorio.dev603083.app924877.Audio529528.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev603083.app924877.Audio529528.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev603083.app924877.Audio529528.PlaylistManager.action.SAVE";

    /**
     * Broadcast actions sent through LocalBroadcastManager, package-private so receivers in this
     * package can register for them; every broadcast also carries CATEGORY_DEFAULT.
     */
    static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev603083.app924877.Audio529528.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev603083.app924877.Audio529528.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev603083.app924877.Audio529528.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_ERROR = "com.mivorio.dev603083.app924877.Audio529528.PlaylistManager.broadcast.ERROR";
    static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev603083.app924877.Audio529528.PlaylistManager.broadcast.PLAYLIST_SAVED";


    /**
     * Extra keys shared by requests and broadcasts; EXTRA_FILENAME and EXTRA_PLAYLIST_ID are used
     * in both directions.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev603083.app924877.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev603083.app924877.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev603083.app924877.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev603083.app924877.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev603083.app924877.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev603083.app924877.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev603083.app924877.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev603083.app924877.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev603083.app924877.PlaylistManager.extra.STATUS";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, used only when a load intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60L * 1000L; // 24 hours

    /**
     * Static so it outlives each service instance between intents; it is replaced after a
     * successful load or expand and read by the expand and save branches.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read or change them on the main thread; status holds the value most recently persisted by
     * setStatus.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Set only in onStartCommand and never cleared in this class, so once set, later load and
     * expand requests on the same instance end as cancelled.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;


    /**
     * Creates an intent that starts this service to load the given playlist file without
     * a maximum age.
     */
    static Intent createLoadIntent(Context context, String filename) {

        // An explicit component is set so startService reaches this class; the data Uri is left
        // null.
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio529528_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 is stored, and loadPlaylistFile skips the staleness
        // check when the age is not positive, so this intent loads the file however old it is.
        // Leaving the extra out would fall back to the 24 hour default instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * IntentService needs a name for its worker thread; the simple class name is used.
     */
    public Audio529528_PlaylistManager() {
        super(Audio529528_PlaylistManager.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A null intent sends no broadcast and changes no status.
        if (intent == null) {
            // Nothing to do
        } else
        {
            String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is persisted before the filename is checked, so isLoadingOrExpanding
                // reports true from this point on.
                setStatus(LoadStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // Null and empty filenames both end as ERROR_LOADING; for null, broadcastError
                // leaves the filename extra out.
                if (filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                    return;
                }

                Playlist playlist = loadPlaylistFile(filename, maxAgeMillisecs);

                // Checked after the load returns because onStartCommand can flag cancellation
                // while readFile is running; the expander check also catches one left cancelled by
                // an earlier expand on this instance.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename,null);
                    return;
                }
                // A non-null result means the status is FRESH; it is stored as the current
                // playlist before the broadcast, so receivers that call getCurrentPlaylist see it.
                if (playlist != null) {
                    if (playlist != null) {
                        // Broadcast playlist loaded
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    return;
                }
                // Broadcast: Not loaded
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS,status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                // Expansion always works on the current playlist, so with none set it ends at once
                // as ERROR_EXPANDING with no filename or id extras.
                setStatus(LoadStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                    return;
                }
                String id = playlist.id;
                Playlist newPlaylist = null;
                // Missing resource extras default to 0, and getStringArray(0) throws
                // Resources.NotFoundException, so all four ids must be supplied.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
                final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean needsSaving = false;
                // A null filename passes this check, but savePlaylist rejects it later and reports
                // ERROR_SAVING.
                if (!"".equals(filename)) {
                    needsSaving = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
                }

                if (cancelled) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null,playlist.id);
                    return;
                } else if (playlist != null ) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The id and name go through the constructor and the remaining metadata
                        // through fields, so the built playlist keeps the original's identity; the
                        // expander is held in a field so onStartCommand can cancel it mid-build.
                        expander = new Playlist.PlaylistExpander(playlist.id,playlist.name);
                        if (expander != null) {
                            String[] fileArray = resources.getStringArray(filesResId);
                            String[] titlesArray = resources.getStringArray(titlesResId);
                            String[] descArray = resources.getStringArray(descsResId);
                            String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                            expander.artist=playlist.artist;
                            expander.artworkUrl= playlist.artworkUrl;
                            expander.album = playlist.album;
                            expander.genre = playlist.genre;
                            expander.activityClassName = playlist.activityClassName;
                            newPlaylist = expander.addTracks(fileArray, titlesArray, descArray, trackTypesArray).build();
                        }
                    }
                }

                // Cancellation takes priority over a built playlist: the status becomes
                // CANCELLED_EXPANDING and no EXPANDED broadcast is sent.
                if (expander != null && expander.isCancelled()) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null,id);
                } else if (newPlaylist != null) {
                    setStatus(LoadStatus.EXPANDED);
                    // AudioService is told before the current playlist is replaced and the
                    // broadcast is sent.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    if (newPlaylist != null) {
                        // Broadcast playlist expanded
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Saving runs after the EXPANDED broadcast, so receivers see EXPANDED first
                    // and then SAVED or ERROR.
                    if (needsSaving) {
                        savePlaylist(newPlaylist,filename);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null,id);
                }

            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // savePlaylist itself turns a null playlist or a missing filename into
                // ERROR_SAVING with an error broadcast.
                setStatus(LoadStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist,filename);
            } else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }


    /**
     * Runs on the main thread even while onHandleIntent is busy with an earlier intent, which is
     * why cancellation is acted on here rather than waiting in the queue. The intent is still
     * passed to super, so it also queues and later reaches the empty cancel branch.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If this is a "cancel" intent, then just set cancelled, not status
        if ((intent != null) && (ACTION_CANCEL_PLAYLIST.equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which repeats the cancel on any loader or
            // expander still pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The status extra comes from the field, so callers call setStatus first to report the right
     * reason.
     */
    private void  broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS,status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns a playlist only when the status ends as FRESH; cancelled, failed, stale, missing and
     * unreadable files all give null.
     */
    private Playlist loadPlaylistFile(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }
        try {
            // The time is taken before reading, so the time spent reading does not count toward
            // the file's age.
            long now = System.currentTimeMillis();
            loader.readFile(this, filename);
            if (!loader.isCancelled() && !loader.isFailed()) {
                // Example with the default limit: a timestamp 90,000,000 ms before now exceeds
                // 86,400,000 and is stale, and a timestamp later than now gives a negative delta,
                // which also counts as stale.
                long deltaMillisec = now - loader.timestamp;
                if (maxAgeMillisecs > 0 && (deltaMillisec < 0 || deltaMillisec > maxAgeMillisecs)) {
                    // Stale
                    setStatus(LoadStatus.STALE);
                    return null;
                }
            } else {
                // Cancelled
                return playlist;
            }
            playlist = loader.createPlaylist(this);
            setStatus(LoadStatus.FRESH);
            // AudioService is told here, before onHandleIntent checks for cancellation and sends
            // its broadcast.
            AudioService.onPlaylistLoaded(playlist);

        }  catch (FileNotFoundException fnfe) {
            setStatus(LoadStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * commit() writes synchronously, so once this returns, readStatus called from any component
     * sees the new value.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        // The file name must match the one used in readStatus.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev603083.app924877.Audio529528.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Any invalid argument or failed write falls through to ERROR_SAVING and an error broadcast;
     * the loader field is replaced by one that wraps the playlist being written.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(LoadStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.writeFile(this,filename);
                    setStatus(LoadStatus.SAVED);
                    // Broadcast playlist saved
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(filename,null);
    }

    /**
     * Static and driven only by the stored preference, so callers can read the status without
     * binding to the service; valueOf throws if the stored string is not a LoadStatus name, and
     * setStatus only writes name() values.
     */
    static LoadStatus readStatus(ContextWrapper context) {
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev603083.app924877.Audio529528.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = LoadStatus.valueOf(prefs.getString("STATUS",LoadStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == LoadStatus.EXPANDING;

    }

    /**
     * The stored status remains after the service stops, so these helpers report the last recorded
     * state, not whether the service is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        LoadStatus loadStatus = readStatus(context);
        return loadStatus == LoadStatus.LOADING || loadStatus == LoadStatus.EXPANDING;

    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        LoadStatus loadStatus = readStatus(context);
        return loadStatus == LoadStatus.SAVING || loadStatus == LoadStatus.EXPANDING;

    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, and onCreate runs before any onStartCommand
        // or onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The preferences file name followed by a trailing dot.
     */
    public static String getPrefsPrefix() {
        return "com.mivorio.dev603083.app924877.Audio529528.PlaylistManager.";
    }

    @Override
    public void onDestroy() {
        // A loader is not touched while the status is SAVING, so a write in progress is not marked
        // cancelled; other pending or running loads are.
        if (status != LoadStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            // Just cancel
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
}
