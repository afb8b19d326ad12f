/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome with a local broadcast. Every status change is written to a
 * private SharedPreferences file, so readStatus and the is* helpers can report progress from any
 * component. The static currentPlaylist links the actions: a successful LOAD or EXPAND sets it,
 * and EXPAND and SAVE read it, so a playlist must be loaded or passed to setCurrentPlaylist first.
 * CANCEL is caught in onStartCommand on the main thread, which sets the volatile flags that the
 * worker thread checks.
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

public class Audio490746_PlaylistManager extends IntentService {
	/**
	 * Prefix of the actions handled by this service and of the broadcasts it
	 * sends.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev603083.app924877.Audio490746.PlaylistManager.";
	/**
	 * Prefix of the intent extras.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev603083.app924877.PlaylistManager.extra.";
	/**
	 * The SharedPreferences file in which the playlist load status is stored.
	 */
	private static final String PREFS_FILENAME = "com.mivorio.dev603083.app924877.Audio490746.PlaylistManager";
	/**
	 * One day in milliseconds.
	 */
	private static final long ONE_DAY = 24 * 60 * 60 * 1000;

	/**
	 * Assigned in onCreate, which runs before any intent is delivered; every broadcast depends on
	 * it.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread assigns these in onHandleIntent while onStartCommand and
	 * onDestroy cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static, so the playlist outlives the instance that loaded it and a later EXPAND or SAVE
	 * handled by a new instance still finds it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set by CANCEL and never cleared, so every later LOAD or EXPAND handled by this instance ends
	 * as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last value passed to setStatus; the error and not-loaded broadcasts
	 * send its name.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;

	/**
	 * This constructor is required for Android.
	 */
	public Audio490746_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio490746_PlaylistManager");
	}

	/**
	 * Create an intent for asynchronously loading a playlist from file using
	 * this service. The intent sets no maximum age, so the file is never
	 * treated as stale.
	 * 
	 * @param context
	 *          The context.
	 * @param playlistFilename
	 *          The playlist filename.
	 * @return The intent.
	 */
	static Intent createLoadIntent(final Context context, final String playlistFilename) {
		Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null,
		    context, Audio490746_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "FILENAME",
		    playlistFilename);
		// A value of 0 turns off the age check in loadPlaylist, which runs only when maxAgeMillis
		// > 0; without this extra, onHandleIntent would default to ONE_DAY.
		intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Load a playlist from file. Returns null if the file is missing, older
	 * than the given maximum age, unreadable or loading was stopped.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Read before the file so that time spent reading does not count toward the
				// playlist's age.
				final long now = System.currentTimeMillis();
				playlistLoader.readFile(this, filename);
				// If the loader is cancelled or fails without throwing, the result stays null and
				// the status stays LOADING, as set by onHandleIntent.
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					if (maxAgeMillis > 0) {
						// With maxAgeMillis = ONE_DAY (86,400,000), a file saved 25 hours ago has
						// an age of 90,000,000 and is STALE; a timestamp later than now gives a
						// negative age and is STALE as well.
						final long playlistAge = now - playlistLoader.timestamp;
						if (playlistAge < 0 || playlistAge > maxAgeMillis) {
							setStatus(LoadStatus.STALE);
							return null;
						}
					}

					playlist = playlistLoader.createPlaylist(this);
					setStatus(LoadStatus.FRESH);

					// AudioService is told before onHandleIntent stores the playlist and sends
					// PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(LoadStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Get the playlist load status from the preferences file.
	 * 
	 * @param activity
	 *          Calling Activity or Service.
	 * @return The load status, if no status has been stored returns
	 *         LoadStatus.UNKNOWN.
	 */
	static LoadStatus readStatus(ContextWrapper activity) {
		LoadStatus status = LoadStatus.UNKNOWN;
		final SharedPreferences prefs = activity.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			// valueOf throws for any name that is not a LoadStatus constant; setStatus only ever
			// stores status.name().
			if (prefs.contains("STATUS"))
				status = LoadStatus.valueOf(prefs.getString(
				    "STATUS", LoadStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Receivers add this to "broadcast.PLAYLIST_LOADED" and similar suffixes to get the action
	 * strings this service sends.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Set the current playlist in the service.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Only the success path returns early. A null playlist, a null or empty filename, or an
	 * IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && (filename != null) && !"".equals(filename)) {
			setStatus(LoadStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.writeFile(this, filename);
				setStatus(LoadStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(LoadStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so a receiver that calls readStatus after a broadcast sees
	 * the status that preceded it.
	 */
	private void setStatus(LoadStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra is taken from the current field, so callers set the failure status first.
	 */
	private void broadcastError(final String filename, final String playlistID) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
		if (filename != null)
			intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		if (playlistID != null)
			intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistID);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Get the current playlist held in the service, or null if none has been
	 * set yet.
	 * 
	 * @return The playlist (if available).
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Whether the current playlist is expanding.
	 * 
	 * @param activity
	 *          The calling Activity or Service.
	 * @return True if it is, false otherwise.
	 */
	static boolean isExpanding(ContextWrapper activity) {
		// Reads the stored status rather than the field, so it works from any component and keeps
		// working after the service has stopped.
		return (readStatus(activity) == LoadStatus.EXPANDING);
	}

	/**
	 * Whether the current playlist is loading or expanding.
	 * 
	 * @param activity
	 *          The calling Activity or Service.
	 * @return True if it is, false otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper activity) {
		final LoadStatus status = readStatus(activity);
		return (status == LoadStatus.LOADING || status == LoadStatus.EXPANDING);
	}

	/**
	 * Whether the current playlist is saving or expanding.
	 * 
	 * @param activity
	 *          The calling Activity or Service.
	 * @return True if it is, false otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper activity) {
		final LoadStatus status = readStatus(activity);
		return (status == LoadStatus.SAVING || status == LoadStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any onStartCommand, so the manager exists before the first
		// broadcast.
		broadcastManager = LocalBroadcastManager
		    .getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left running so that a write in progress is not marked
		// cancelled.
		if (status != LoadStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (playlistExpander != null) {
			if (playlistExpander.isRunning()
			    || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
				setStatus(LoadStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				// Defaults to ONE_DAY when the extra is missing; createLoadIntent always sends 0.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", ONE_DAY);
				if (filename != null && !"".equals(filename)) {
					final Playlist localPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a playlist that finished
					// loading is discarded and currentPlaylist keeps its old value. This includes
					// an expander cancelled during an earlier EXPAND in this instance.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
					    || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					else if (localPlaylist != null) {
						if (localPlaylist != null) {
							final Intent localPlaylistLoadedIntent = new Intent();
							localPlaylistLoadedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
							localPlaylistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = localPlaylist;
							localPlaylistLoadedIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
							localPlaylistLoadedIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID",
							    localPlaylist.id);
							broadcastManager.sendBroadcast(localPlaylistLoadedIntent);
						}
					}
					else {
						// The STATUS extra gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or
						// LOADING when the loader failed without an exception.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
						broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
			}
			else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
				setStatus(LoadStatus.EXPANDING);
				final Playlist localPlaylist = currentPlaylist;
				if (localPlaylist != null) {
					final String playlistID = localPlaylist.id;
					// All four extras must name string-array resources, because getStringArray
					// throws Resources.NotFoundException for an ID that has no resource.
					final int filesResID = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
					final int titlesResID = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
					final int descrResID = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
					final int typesResID = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
					// A missing filename is null and passes this test, so saving can be requested
					// with no filename; savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpand = !"".equals(filename)
					    && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, localPlaylist.id);
						return;
					}
					else if (localPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							// The expander starts from the current playlist's id and name, and
							// copies the artist, artwork, album, genre and activity class from it.
							playlistExpander = new Playlist.PlaylistExpander(
							    localPlaylist.id, localPlaylist.name);
							if (playlistExpander != null) {
								final String[] files = res
								    .getStringArray(filesResID);
								final String[] titles = res
								    .getStringArray(titlesResID);
								final String[] descriptions = res
								    .getStringArray(descrResID);
								final String[] trackTypes = res
								    .getStringArray(typesResID);
								playlistExpander.artist = localPlaylist.artist;
								playlistExpander.artworkUrl = localPlaylist.artworkUrl;
								playlistExpander.album = localPlaylist.album;
								playlistExpander.genre = localPlaylist.genre;
								playlistExpander.activityClassName = localPlaylist.activityClassName;
								// The four arrays are passed in the same order as the resources
								// they came from.
								expandedPlaylist = playlistExpander.addTracks(files,
								    titles, descriptions, trackTypes).build();
							}
						}
					}

					// A CANCEL that arrives while tracks are being added takes priority over a
					// built result.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
						return;
					}
					else if (expandedPlaylist != null) {
						setStatus(LoadStatus.EXPANDED);

						// AudioService receives the expanded playlist before currentPlaylist is
						// replaced and PLAYLIST_EXPANDED is sent.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							final Intent localPlaylistExpandedIntent = new Intent();
							localPlaylistExpandedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
							localPlaylistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							localPlaylistExpandedIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID",
							    expandedPlaylist.id);
							broadcastManager.sendBroadcast(localPlaylistExpandedIntent);
						}
						// The status then moves from EXPANDED to SAVING and ends as SAVED or
						// ERROR_SAVING.
						if (saveAfterExpand && expandedPlaylist != null) {
							savePlaylist(expandedPlaylist, filename);
							return;
						}
					}
					else {
						setStatus(LoadStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
						return;
					}
				}
				else {
					// With no current playlist, the error broadcast has neither a filename nor a
					// playlist id.
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			}
			else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
				// Saves whatever playlist is stored in the static field; if none has been loaded
				// or set, savePlaylist reports ERROR_SAVING.
				setStatus(LoadStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				savePlaylist(currentPlaylist, filename);
			}
			else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here on the main thread, because onHandleIntent is busy with the running
			// request and would only reach CANCEL after it. stopSelf also triggers onDestroy,
			// which cancels the loader and expander again.
			if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		// The superclass queues every intent for onHandleIntent, including CANCEL, which does
		// nothing there.
		return super.onStartCommand(intent, flags, startId);
	}

}
