/*
 * Shows a list of audio tracks with play, pause, seek, previous, next, shuffle and repeat
 * controls. Playback runs in a bound AudioService and caching in a bound AudioCacheService; local
 * broadcasts from the playback service keep the title, seek bar, buttons and list in step. The
 * playlist is either built at once from resource arrays or, when expandable, loaded or expanded by
 * the playlist manager service, whose broadcasts then replace it and reconcile it with the
 * service's copy. Long-press menus set ringtones through a permission flow, share, fetch track
 * info into a progress and info dialog pair, and drive cache downloads. Shuffle and repeat modes
 * are kept in shared preferences.
 */
package com.mivorio.dev603083.app924877;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Receives button clicks through onClick, and list taps and long-press menus from RecyclerAdapter
 * through onItemClick and onCreateItemContextMenu; many members accept a null service field and
 * then act only on the local playlist.
 */
public class Audio490746 extends MivorioActivity implements View.OnClickListener, RecyclerAdapter.ItemClickListener, RecyclerAdapter.ContextMenuListener {
	private static boolean debugEnabled = true;

	// parent activites for backwards navigation
	private static MivorioActivity.ParentHelper parentHelper = new MivorioActivity.ParentHelper();

	/**
	 * -1 marks the accent colour as not yet read; onCreate fills it from AppInfo, and the share
	 * actions pass it when the app name is used as fallback text.
	 */
	int accentColor = -1;
	private int toolbarColor;
	/**
	 * Pending set-sound request that survives the permission and write-settings round trips: the
	 * code is 1 for ringtone, 2 for notification and 3 for alarm, and the index is the playlist
	 * position. Both go back to -1 when the request completes, is refused or is cancelled, and
	 * onActivityResult retries only while both differ from -1.
	 */
	private int permissionRequestCode = -1;
	private int permissionIndex = -1;

	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	// current theme colors
	private int activeColor = 0xdfffffff;
	/**
	 * Both colours start as the same translucent white and are replaced by applyTheme; activeColor
	 * tints the controls and modes that are on, inactiveColor tints shuffle and repeat when off.
	 */
	private int inactiveColor = 0xdfffffff;

	// variables for binding service
	private AudioService audioService;
	/**
	 * serviceBound follows the connection callbacks, while bindRequested is set as soon as
	 * bindService is called; onStart binds only when both are false, and onStop unbinds when
	 * either is true, so a binding still waiting for its connection is released too.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	// variables for binding cache service
	private AudioCacheService audioCacheService;
	/**
	 * Set when the cache service connects and cleared in onStop; onStart binds again only while
	 * this is false.
	 */
	private boolean cacheBound;
	private AudioCacheMonitor cacheMonitor;

	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Started each time the cache service connects and cancelled in onStop, which makes its loop
	 * stop at the next item.
	 */
	private CacheSyncTask cacheSyncTask;

	// track info dialog state
	private View infoView;
	/**
	 * The info fields below are filled before showDialog(2) and read by onPrepareDialog;
	 * onSaveInstanceState writes them out and onCreate reads them back, so the info dialog shows
	 * the same text after the activity is recreated. infoScrollY is the scroll offset of the
	 * dialog's scroll view.
	 */
	int infoScrollY;
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	/**
	 * Item whose info is being fetched while the progress dialog (id 3) is up; cleared when a
	 * result arrives or the fetch is cancelled. A non-null value restored in onCreate counts as
	 * the info flow still running.
	 */
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Holds the last stream URI whose metadata request returned nothing; isNotBadPage compares
	 * against it so that stream is not queried again, and it is kept in the saved state.
	 */
	volatile String lastBadPage;
	/**
	 * True while the info dialog (id 2) is meant to be on screen; its OK button and cancel clear
	 * it, and onCreate uses it to choose a zero maximum age when loading the playlist.
	 */
	boolean showingTrackInfo;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * These views are looked up lazily and cached; onStop nulls titleView and seekBar, and
	 * playTrack nulls titleView, so the next use looks them up again.
	 */
	private TextView titleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing; it is saved
	 * across recreation and compared with the no_track string to tell a real title from the
	 * placeholder.
	 */
	private String statusText;

	// audio menu items
	private boolean showRingtoneOption = true;
	/**
	 * These flags, with showRingtoneOption above, all start true and are not changed here; they
	 * gate the context menu entries and keep or remove the share action in the options menu.
	 */
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareInContext = true;
	private boolean showShareInMenu = true;

	// blinker to show when audio is paused
	private boolean blinkVisible = false;

	/**
	 * Created on the thread that builds the activity, so runnables posted from the track info
	 * callbacks run on that thread's looper, where dialogs are shown.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;

	// playlist state
	private Playlist playlist;
	/**
	 * Restored from saved state or computed from the track resource arrays; when true the playlist
	 * comes from the playlist manager and is saved to disk in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 meaning none; whichever of
	 * onServiceConnected or refreshList runs first with both a playlist and a service plays it and
	 * clears it.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When set, track 0 is played once a playlist and a service are both present; onCreate sets it
	 * false.
	 */
	private boolean autoPlayFirst;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh action; it is true when the playlist
	 * is expandable.
	 */
	private boolean needRefreshAction;

	// set while the instance is retained across configuration changes
	private boolean retainingInstance;

	// state for display a refresh process item in action bar
	private MenuItem refreshItem;
	/**
	 * Remembers a progress request made before the options menu exists; onCreateOptionsMenu
	 * applies it once refreshItem is found, and it is kept in the saved state.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Playback connection. On connect it shares one playlist with the service: if the service
	 * already plays a playlist that isSameAs ours, the activity adopts the service's instance; if
	 * the service has none or an empty one, it receives ours. In both cases the start position is
	 * reset and auto resume turned off, and a pending auto-play request is carried out once.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder wraps a reference to the service; the service field can end up null,
			// which the checks below allow for.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			// Updates seek bar, title and buttons from the service's state before the playlist is
			// reconciled below.
			refreshPlaybackUi();
			// A service paused on this playlist makes the elapsed time blink, the same cue the
			// Paused broadcast gives.
			if (audioService != null && serviceHasThisPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// adopt the service's instance when it plays this playlist
					if (playlist.isSameAs(servicePlaylist)) {
						// Holding the service's own instance keeps the current index and player
						// state in one object instead of two copies.
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						// The adapter is given the same instance so the list reads the service's
						// index.
						RecyclerAdapter adapter = (RecyclerAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// A missing or empty service playlist is replaced with ours so later play
					// commands refer to this list.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				// An explicit track from the intent takes precedence over autoPlayFirst; both are
				// cleared so a later reconnect does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Cache connection: switches the service to the shared cache file, merges this activity's own
	 * cache file into it, then starts a CacheSyncTask that reconciles the list with the cache. The
	 * task is started last, after the switch and merge have run.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio490746_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio490746.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheMonitor = null;
		}
	};

	/**
	 * Each tick toggles the elapsed-time view. blinkVisible starts false, so the first tick hides
	 * the text and the second shows it again; stopBlinking makes it visible when blinking ends.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	// progress updater for seek bar
	private Runnable progressUpdater = new Runnable() {
		// Re-posts itself on the seek bar every 1000 ms only while the service reports playing, so
		// it stops by itself on pause or stop and refreshPlaybackUi starts it again. A position of
		// -1 means none is known and shows as 0:00.
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int progress = audioService.getCurrentPosition();
				if (progress != -1) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.format(progress));
				} else {
					seekBar.setProgress(progress);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	// text shared for an item: title (artist, album, year) and optionally its URI
	private String getNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Details follow the title in parentheses, joined by ", " in artist, album, year
				// order; e.g. title "Song", artist "A", no album and year "1999" give "Song (A,
				// 1999)", while only album "B" gives "Song (B)".
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}
					title = details + ")";
				}
				// With shouldShareUri the URI is appended after a space, so title T and URI U give
				// "T U".
				text = item.shouldShareUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				// Without a title the URI alone is used, with no details.
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		// empty when the item has neither title nor URI, so the callers share the app name instead
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * Starts or finishes setting a sound for playlist position index. With WRITE_EXTERNAL_STORAGE
	 * granted it calls setSound at once; otherwise it stores the request and shows a rationale
	 * dialog or asks the system directly, and onRequestPermissionsResult finishes the job with the
	 * stored index when the same request code comes back.
	 */
	private void setSoundWithPermission(int requestCode, int index) {
		permissionRequestCode = requestCode;
		permissionIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// The rationale is shown when the user refused before; its OK button repeats the
			// system request with the stored code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Any answer other than OK drops the pending request.
								switch (which) {
								case DialogInterface.BUTTON_NEGATIVE:
									permissionRequestCode = -1;
									permissionIndex = -1;
									return;
								case DialogInterface.BUTTON_POSITIVE:
									// permissionIndex stays set here, since
									// onRequestPermissionsResult reads it to pick the track.
									ActivityCompat.requestPermissions(Audio490746.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											permissionRequestCode);
									return;
								default:
									permissionRequestCode = -1;
									permissionIndex = -1;
									return;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								permissionIndex = -1;
							}
						});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}
		// Request codes map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm; any
		// other code sets nothing.
		switch (requestCode) {
		case 1:
			setSound(index, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setSound(index, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setSound(index, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		permissionRequestCode = -1;
		permissionIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing maxAge in
	 * milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * PlaylistManagerReceiver, and the second leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev603083.app924877.Audio490746.PlaylistManager.action.LOAD", null,
				this, Audio490746_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev603083.app924877.PlaylistManager.extra.FILENAME", "Audio490746_playlist.json");
		intent.putExtra("com.mivorio.dev603083.app924877.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	// fill the track info fields from the item and its stream metadata
	private void fillStreamTrackInfo(AudioItem item, StreamInfo info) {
		String infoText;
		// StreamInfo.empty() is compared by reference, so null or that instance takes the
		// no-metadata branch.
		if (info != null && info != StreamInfo.empty()) {
			String separator = System.getProperty("line.separator");
			// With a song title the dialog title is the item title, a blank line, then the song
			// title; with an empty song title it is the item title alone.
			infoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
			// Five lines: online or offline (a non-zero serverStatus counts as online), current
			// and unique listeners, peak listeners, maximum listeners and bitrate, each formatted
			// through a string resource.
			infoText = new StringBuilder()
					.append(getString(info.serverStatus != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners))).append(separator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners))).append(separator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(info.bitrate))).toString();
		} else {
			infoTitle = item.title;
			infoText = "";
		}
		// Stream info carries no artist, album or year, so these are blanked and onPrepareDialog
		// hides their sections.
		infoShoutcast = infoText;
		infoArtist = "";
		infoAlbum = "";
		infoYear = "";
		infoDescription = item.description;
	}

	/**
	 * Finishes a stream info fetch. The task and pending item are cleared at once; the rest is
	 * posted to the handler, which removes the progress dialog (id 3) so it is rebuilt next time,
	 * fills the info fields and shows the info dialog (id 2), whose onPrepareDialog reads those
	 * fields.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillStreamTrackInfo(item, info);
					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNotBadPage(item.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and uses the active colour; SEQUENTIAL and any other
	 * order reset the shuffle drawable and use the inactive colour.
	 */
	private void updateShuffleIcon(Playlist.PlaylistOrder order) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (order) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;
			case SHUFFLE:
				color = activeColor;
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the order to this activity's playlist and to the service's playlist, shuffling for
	 * SHUFFLE, then redraws the icon, stores the order under PLAYLIST_MODE for getPlaylistOrder,
	 * and shows message when it is not empty.
	 */
	private void setPlaylistOrder(Playlist.PlaylistOrder order, String message) {
		if (playlist != null) {
			playlist.order = order;
			if (order == Playlist.PlaylistOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.order = order;
			// The service's copy is shuffled only when it does not already share its order with
			// ours. Otherwise the shared order, already shuffled above, would be shuffled twice.
			if (order == Playlist.PlaylistOrder.SHUFFLE
					&& (playlist != null ? !servicePlaylist.sharesOrderWith(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(order);
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				// The enum name is stored so getPlaylistOrder can rebuild it with valueOf; commit
				// writes synchronously.
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF shows the plain repeat icon in the inactive colour, ONE_TRACK the repeat-one icon in the
	 * active colour, and ALL_TRACKS the plain icon in the active colour, set by the filter after
	 * the switch.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color;
			switch (repeatMode) {
			case OFF:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;
			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;
			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
				color = activeColor;
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Same pattern as setPlaylistOrder for repeat: service, playlist, icon, then the REPEAT_MODE
	 * preference read by getRepeatMode, then an optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; dismissing with
	 * back goes to cancelListener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Pause is shown only when playing is true and the service plays this playlist; in every other
	 * case play is shown, so exactly one of the two is visible when both views are found.
	 */
	private void updatePlayPause(boolean playing) {
		boolean showPause = playing && serviceHasThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * The name is the path of the file that the cache record holds. A missing service or an empty
	 * name counts as not available.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(fileName).exists();
	}

	/**
	 * lastBadPage holds the last stream URI that returned no metadata. That URI is not fetched
	 * again, and its info dialog is shown without metadata.
	 */
	private boolean isNotBadPage(String uri) {
		return uri != null && !uri.equals(lastBadPage);
	}

	/**
	 * From API level M on, writing system settings needs the user to allow it on a settings screen
	 * rather than through a runtime prompt. The OK button opens that screen for this app's package
	 * with request code 50; onActivityResult then retries through setSoundWithPermission with the
	 * stored code and index.
	 */
	private void requestWriteSettings(int requestCode, int index) {
		permissionRequestCode = requestCode;
		permissionIndex = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							permissionRequestCode = -1;
							permissionIndex = -1;
							return;
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev603083.app924877"));
							startActivityForResult(intent, 50);
							return;
						default:
							permissionRequestCode = -1;
							permissionIndex = -1;
							return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionIndex = -1;
					}
				});
	}

	// keep the service's current track when the new playlist matches the one it plays
	private void mergeServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Prepared before the content and identity comparisons below.
				Playlist.prepareComparison();
				// Both callers assign the new playlist to the field before calling, so this
				// compares the service playlist with the new one by content. When the content
				// differs and the service playlist is not the same playlist either, the service
				// keeps its own and nothing more happens.
				if (!servicePlaylist.hasSameContent(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's index is kept when it still points at the item the service
					// plays; otherwise the item is searched for in the new playlist, first as an
					// item and then by URI. E.g. if the playing item now sits at position 5 of the
					// new list, the new playlist's current index becomes 5.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// A -1 from both lookups leaves the new playlist's index as it was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes the service's playback state, so list and buttons match
				// the service.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			// Reached when a service exists and it either had no playlist or the early return
			// above was not taken.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * One Toast is created and reused, so a new message replaces the text of the current one
	 * instead of queuing a second toast.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * color -1 means derive the active colour from the toolbar theme's control colour; any other
	 * value is used as given. The inactive colour is derived from the active one through the same
	 * theme, and equals it when the toolbar theme attribute is missing.
	 */
	private void applyTheme(int color) {
		if (color == -1) {
			int themeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
			// With no toolbar theme, activeColor keeps its previous value.
			if (themeId != 0) {
				activeColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, themeId));
			}
		} else {
			activeColor = color;
		}
		inactiveColor = activeColor;
		int themeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(activeColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(activeColor);
		}
		// the shuffle and repeat indicators take the active colour again for a mode that is on
		updateModeIcons();
	}

	/**
	 * Checks, in order, mounted external storage, a playlist, a valid index, a non-live item and,
	 * for ringtones, a phone; each failure shows a long toast. On success SetRingtoneService
	 * receives the item, the playlist folder and the RingtoneManager type, and reports back by
	 * broadcast to SetRingtoneReceiver.
	 */
	private void setSound(int index, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}
					// Ringtones are refused on devices without telephony; notification and alarm
					// sounds are still allowed.
					if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev603083.app924877.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev603083.app924877.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev603083.app924877.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
				Toast.LENGTH_LONG).show();
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * The playlist index is moved even when nothing can be played. Playback starts only when the
	 * adapter has an item at index and a service reference exists; the service gets our playlist,
	 * start position 0 and no auto resume, and the play intent carries the index.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		RecyclerAdapter adapter = (RecyclerAdapter) recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev603083.app924877.extra.TRACK_INDEX", index);
			startService(intent);
			// Dropping the cached title view makes the next setTrackTitle look it up again.
			titleView = null;
			// When unbound, binding with the same play intent lets onServiceConnected refresh the
			// UI; when bound the refresh happens here.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Gives "audio_event".
	 */
	private static String getAnalyticsEvent() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Only the three RingtoneManager types used by this class are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int resId;
		if (type != RingtoneManager.TYPE_ALARM) {
			switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		} else {
			resId = R.string.alarm_sound;
		}
		return getString(resId);
	}

	/**
	 * statusText is updated even when the view is missing, so the saved state still holds the
	 * latest title.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Builds an empty playlist with the current order and repeat mode and hands it to the playlist
	 * manager through its static current playlist, then asks the manager to fill it from the track
	 * resource arrays and save it to the playlist file. The PLAYLIST_EXPANDED broadcast later
	 * replaces this activity's playlist and hides the refresh progress shown here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev603083.app924877.Audio490746.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio490746_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.storageKey = "Audio490746/playlist_924877_603083_490746";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.order = getPlaylistOrder();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = getClass().getName();
		Audio490746_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev603083.app924877.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio490746_track_files);
		intent.putExtra("com.mivorio.dev603083.app924877.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio490746_track_titles);
		intent.putExtra("com.mivorio.dev603083.app924877.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio490746_track_descriptions);
		intent.putExtra("com.mivorio.dev603083.app924877.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio490746_track_types);
		intent.putExtra("com.mivorio.dev603083.app924877.PlaylistManager.extra.FILENAME", "Audio490746_playlist.json");
		intent.putExtra("com.mivorio.dev603083.app924877.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Attaches an adapter on the first call and swaps the playlist into it later, restores the
	 * scroll position stored by saveListState, then carries out a pending auto-play. Auto-play
	 * starts only when the service is stopped, or paused on a different playlist; e.g. a service
	 * paused on this same playlist is left alone, and autoPlayTrack is cleared anyway.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new RecyclerAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio490746));
		} else {
			RecyclerAdapter adapter = (RecyclerAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// getPreferences is private to this activity, separate from the mode preferences in
		// getAudioPreferences.
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Reads as stopped OR (paused AND not this playlist), by Java operator precedence.
				if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Nothing is pending, so autoPlayFirst stays as it is.
				if (!autoPlayFirst) {
					return;
				}
				boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
					playTrack(0);
				}
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * Shuffle and repeat modes live in this named preferences file; the list position uses the
	 * activity's own preferences instead.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev603083.app924877.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored name is used, defaulting to OFF when absent; the fallbacks to the playlist, the
	 * service and OFF apply when no preferences object is returned. valueOf throws on a stored
	 * name that is not a RepeatMode.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences preferences = getAudioPreferences();
		Playlist.RepeatMode repeatMode;
		if (preferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		} else {
			repeatMode = null;
		}
		if (repeatMode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode for the playlist order, defaulting to SEQUENTIAL.
	 */
	private Playlist.PlaylistOrder getPlaylistOrder() {
		SharedPreferences preferences = getAudioPreferences();
		Playlist.PlaylistOrder order;
		if (preferences != null) {
			order = Playlist.PlaylistOrder.valueOf(preferences.getString("PLAYLIST_MODE",
					Playlist.PlaylistOrder.SEQUENTIAL.name()));
		} else {
			order = null;
		}
		if (order == null) {
			if (playlist != null) {
				return playlist.order;
			}
			if (audioService != null) {
				return audioService.getPlaylistOrder();
			}
			order = Playlist.PlaylistOrder.SEQUENTIAL;
		}
		return order;
	}

	/**
	 * Stores the first fully visible row for refreshList, plus the player state and current track
	 * when a playlist exists; -1 from the layout manager, meaning no fully visible row, is stored
	 * as 0.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service exists, a playlist exists and the service's playlist isSameAs it;
	 * many controls act on the service only in that case.
	 */
	private boolean serviceHasThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Before API level M the permission is granted at install, so true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing telephony service counts as having a phone; PHONE_TYPE_NONE means no phone.
	 */
	private boolean hasPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	// shows the progress now, or as soon as the refresh item exists
	private void showRefreshProgress() {
		boolean pending;
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			pending = false;
		} else {
			pending = true;
		}
		startProgressWhenReady = pending;
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Also cancels a deferred progress request, so onCreateOptionsMenu does not show it later.
	 */
	private void hideRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Re-finds the seek bar every call. When the service plays this playlist the bar is enabled,
	 * sized to the duration, moved to the position and given a listener, and the updater runs
	 * while playing. Otherwise the bar is disabled and zeroed, play is shown, both times read
	 * 0:00, the title becomes no_track, blinking stops and the list is redrawn.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && serviceHasThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isTrackLoaded()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when none is cached or it is the no_track
					// placeholder, so other text already shown, such as an error message, stays.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					String time;
					if (position != -1) {
						seekBar.setProgress(position);
						time = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTime(time);
					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						// Restarts the one-second updater, which stops by itself when playback
						// stops.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Only user drags seek, and only while the service still plays this
						// playlist; the time text follows the drag either way.
						if (fromUser && audioService != null) {
							if (serviceHasThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar) {
					}
				});
				updatePlayPause(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPause(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The playlist is passed through the manager's static current playlist, set before the SAVE
	 * request is sent.
	 */
	private void savePlaylistToDisk() {
		Intent intent = new Intent("com.mivorio.dev603083.app924877.Audio490746.PlaylistManager.action.SAVE", null,
				this, Audio490746_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev603083.app924877.PlaylistManager.extra.FILENAME", "Audio490746_playlist.json");
		Audio490746_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void stopBlinking() {
		// Forcing the time view visible keeps it from staying hidden when blinking stops on an off
		// phase.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(getPlaylistOrder());
		updateRepeatIcon(getRepeatMode());
	}

	// context menu for adding ringtone, notification sound, alarm sound, or
	// show track info for stream
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Group ids encode the action and item ids carry the list position, which
		// onContextItemSelected reads back: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4
		// share. Track info is added only for a non-null item, and ringtone only on devices with a
		// phone.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0,
					R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (showRingtoneOption && hasPhone()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (showNotificationOption) {
			menu.add(2, position, 0,
					R.string.audio_context_menu_notification_sound);
		}
		if (showAlarmOption) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (showShareInContext) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio490746_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	// retry setting a sound when returning from the write settings screen
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent resultIntent) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Retries only while a request is pending; without the permission the pending
				// request is dropped.
				if (permissionRequestCode != -1 && permissionIndex != -1) {
					setSoundWithPermission(permissionRequestCode,
							permissionIndex);
				}
			} else {
				permissionRequestCode = -1;
				permissionIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, resultIntent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// playback button clicked
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		// Prev and next go to the service when it plays this playlist; otherwise they only move
		// this playlist's index and redraw the list, without playing. Shuffle toggles between
		// SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Play hands the service our playlist and its current index, or 0 without a
				// playlist, so the service plays from this list even if it held another one.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent playIntent = new Intent(
						audioService.getPlayAction(), null, this,
						audioService.getClass());
				playIntent.putExtra(
						"com.mivorio.dev603083.app924877.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra(
						"com.mivorio.dev603083.app924877.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(pauseIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(stopIntent);
			}
		} else if (id == R.id.prev) {
			if (serviceHasThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			}
		} else if (id == R.id.next) {
			if (serviceHasThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			}
		} else if (id == R.id.indicator_shuffle) {
			if (getPlaylistOrder() == Playlist.PlaylistOrder.SEQUENTIAL) {
				setPlaylistOrder(Playlist.PlaylistOrder.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistOrder(Playlist.PlaylistOrder.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	// handle context menu selections for an item in the list
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id != -1) {
			// The group id selects the action and the item id is the playlist position. Groups 1
			// to 3 set sounds, going through the write-settings screen first when needed, 4
			// shares, 6 shows track info, and 11 to 19 control playback and caching of that item.
			// An item id of -1 and unknown groups go to the superclass.
			int groupId = item.getGroupId();
			switch (groupId) {
			case 1:
				if (showRingtoneOption) {
					if (canWriteSettings()) {
						// setSoundWithPermission then handles the storage permission; both steps
						// store the same code and index.
						setSoundWithPermission(1, id);
					} else {
						requestWriteSettings(1, id);
					}
					return true;
				}
				break;
			case 2:
				if (showNotificationOption) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, id);
					} else {
						requestWriteSettings(2, id);
					}
					return true;
				}
				break;
			case 3:
				if (showAlarmOption) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, id);
					} else {
						requestWriteSettings(3, id);
					}
					return true;
				}
				break;
			case 4:
				if (showShareInContext) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							String nowPlayingText = getNowPlayingText(audioItem);
							// An item with neither title nor URI gives empty text, so the app name
							// is shared instead.
							if (nowPlayingText.length() == 0) {
								nowPlayingText = getString(R.string.listening_to,
										AppInfo.getAppName(this, accentColor));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT,
									nowPlayingText);
						} else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
						return true;
					}
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						// Showing the progress dialog runs onPrepareDialog(3), which starts the
						// fetch for pendingItem.
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				return true;
			case 17:
				// Stop here, pause (16) and rewind (18) act on the service only when this item is
				// the current item of the playlist it plays.
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(id)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				return true;
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				return true;
			case 16:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(id)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				return true;
			case 18:
				// For the current item the player seeks to 0 and the cached progress is zeroed;
				// for any other item only the cached progress is zeroed. The list is redrawn when
				// either happened.
				boolean updated = false;
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(id)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getItemKey(id), 0);
						}
						updated = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getItemKey(id), 0);
						updated = true;
					}
					if (updated) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						String audioUri = audioItem.uri;
						if (audioCacheService != null) {
							// Without a bound cache service the same request goes out as a DELETE
							// intent to AudioCacheService.
							audioCacheService.deleteCachedFile(audioUri);
						} else {
							Intent intent = new Intent(
									"com.mivorio.dev603083.app924877.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra(
									"com.mivorio.dev603083.app924877.extra.FROM_URI",
									audioUri);
							startService(intent);
						}
					}
				}
				return true;
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					// Only remote items that are not live streams are queued for download; other
					// items are ignored, and the selection still counts as handled.
					if (audioItem != null && audioItem.isRemote()
							&& !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.queueDownload(audioItem.uri);
						} else {
							Intent intent = new Intent(
									"com.mivorio.dev603083.app924877.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra(
									"com.mivorio.dev603083.app924877.extra.FROM_URI",
									audioItem.uri);
							intent.putExtra(
									"com.mivorio.dev603083.app924877.extra.AUTOPLAY",
									false);
							startService(intent);
						}
						return true;
					}
				}
				return true;
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null && audioItem.isRemote()
							&& !audioItem.type.isLiveStream()) {
						// Download then play. The PLAY intent for AudioService carries the track
						// index, playlist id, manager action prefix and title, plus a pending
						// intent that loads the playlist file, so the service can reload this
						// playlist.
						int code = IdGenerator.next();
						Context context = this;
						Playlist triggerPlaylist = playlist;
						String title = audioItem.title;
						Intent autoPlayIntent = new Intent(
								"com.mivorio.dev603083.app924877.audio.action.PLAY",
								null, context, AudioService.class);
						autoPlayIntent.putExtra(
								"com.mivorio.dev603083.app924877.extra.TRACK_INDEX",
								id);
						autoPlayIntent.putExtra(
								"com.mivorio.dev603083.app924877.extra.PLAYER_TYPE",
								0);
						if (triggerPlaylist != null) {
							autoPlayIntent.putExtra(
									"com.mivorio.dev603083.app924877.extra.PLAYLIST_ID",
									triggerPlaylist.id);
						}
						autoPlayIntent.putExtra(
								"com.mivorio.dev603083.app924877.extra.PLAYLIST_MANAGER_PREFIX",
								Audio490746_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							autoPlayIntent.putExtra(
									"com.mivorio.dev603083.app924877.extra.TITLE",
									title);
						}
						Intent loadIntent = Audio490746_PlaylistManager.createLoadIntent(
								context, "Audio490746_playlist.json");
						// Each PendingIntent gets a fresh request code from IdGenerator;
						// getService hands back an existing PendingIntent when request code and
						// intent match, so distinct codes keep these apart.
						int loadId = IdGenerator.next();
						PendingIntent playlistIntent = PendingIntent.getService(context,
								loadId, loadIntent, 0);
						autoPlayIntent.putExtra(
								"com.mivorio.dev603083.app924877.extra.PLAYLIST_LOAD_INTENT",
								playlistIntent);
						PendingIntent pendingIntent = PendingIntent.getService(context,
								code, autoPlayIntent, 0);
						if (pendingIntent == null) {
							String errorCannotCreateMessage = getString(R.string.error_unable_to_start_audio_service);
							Toast.makeText(
									context,
									errorCannotCreateMessage, Toast.LENGTH_LONG)
									.show();
							return true;
						}
						// The pending play intent goes to the cache service with autoplay on; when
						// unbound the same request is sent as a DOWNLOAD intent.
						boolean downloadAutoplay = true;
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri,
									false, downloadAutoplay,
									pendingIntent);
						} else {
							Intent intent = new Intent(
									"com.mivorio.dev603083.app924877.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra(
									"com.mivorio.dev603083.app924877.extra.FROM_URI",
									audioItem.uri);
							intent.putExtra(
									"com.mivorio.dev603083.app924877.extra.AUTOPLAY",
									downloadAutoplay);
							intent.putExtra(
									"com.mivorio.dev603083.app924877.extra.AUTOPLAY_INTENT",
									pendingIntent);
							startService(intent);
						}
						getAnalyticsEvent();
						getActivityTitleForAnalytics();
						return true;
					}
				}
				return true;
			// Both groups play the item at that position.
			case 14:
			case 15:
				playTrack(id);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				return true;
			default:
				return super.onContextItemSelected(item);
			}
			// Groups 1 to 4 break out when their option is off or a share could not be built, and
			// still report the selection as handled.
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Wires the controls and list, restores the info dialog state, reads the auto-play track, then
	 * obtains the playlist: with the manager idle, an expandable playlist is loaded from file and
	 * a fixed one is built from the resource arrays at once. While the manager is busy, only the
	 * refresh action and its progress are set up, and the manager's broadcast supplies the
	 * playlist later.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio490746_activity_title);
		// initialize music controls
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			View inflated = musicControlsStub.inflate();
			if (inflated == null) {
				// when the view stub fails to inflate, set visibility to gone
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// initialize accent color if not set
		if (accentColor == -1) {
			accentColor = AppInfo.getAccentColor(this);
		}
		// restore instance state
		boolean wasShowingTrackInfo;
		if (savedInstanceState != null) {
			wasShowingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			showingTrackInfo = wasShowingTrackInfo;
			// The key string is used as it stands; onSaveInstanceState writes under the same key.
			lastBadPage = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState
					.getParcelable("GettingTrackInfo");
			// A restored pending item means a fetch was running, which counts as showing track
			// info for the max-age choice below.
			if (pendingItem != null) {
				wasShowingTrackInfo = true;
			}
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		} else {
			wasShowingTrackInfo = false;
		}
		Intent incomingIntent = getIntent();
		if (incomingIntent != null) {
			// -1 when the extra is absent, meaning no auto-play.
			autoPlayTrack = incomingIntent.getIntExtra("AutoPlayTrack", -1);
			incomingIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;
		if (!Audio490746_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(
					this, R.array.Audio490746_track_types,
					R.array.Audio490746_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A day is the normal maximum age. While track info is involved, 0
				// is passed instead.
				long maxAge = DateUtils.DAY_IN_MILLIS;
				if (showingTrackInfo || wasShowingTrackInfo) {
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
						this);
				builder.storageKey = "Audio490746/playlist_924877_603083_490746";
				builder = builder.addTracks(this,
						R.array.Audio490746_track_files,
						R.array.Audio490746_track_titles,
						R.array.Audio490746_track_descriptions,
						R.array.Audio490746_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.order = getPlaylistOrder();
				builder.repeatMode = getRepeatMode();
				builder.activityClassName = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		} else {
			// On a fresh start expandability is computed here; after recreation it came from the
			// saved state.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio490746_track_types,
						R.array.Audio490746_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Progress is shown only for an expansion, not for a load.
			if (Audio490746_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		// set device's volume control stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		applyTheme(-1);
	}

	/**
	 * Dialog 2 is the track info view, built once and kept in infoView so onPrepareDialog and
	 * onSaveInstanceState can reach its fields; its OK button and cancel clear showingTrackInfo.
	 * Dialog 3 is the progress dialog; cancelling it during a fetch aborts the task and removes
	 * the dialog so it is rebuilt for the next request.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2:
			LayoutInflater inflater = LayoutInflater
					.from(this);
			infoView = inflater.inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(
					this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(infoView)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									showingTrackInfo = false;
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			return progressDialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * The share action is pinned to the bar when enabled. The refresh item is kept only while
	 * needRefreshAction is true, and a progress request made before the menu existed is applied
	 * now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareInMenu) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
	}

	/**
	 * The running info fetch is cancelled and the pending item and service reference are dropped
	 * before the superclass tears down.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		if (blinker != null) {
			blinker.stop();
		}
		super.onDestroy();
	}

	/**
	 * Share text comes from the service when a track is loaded: the listening_to text around its
	 * now-playing text, unless that is the no_track placeholder, plus the item URI when
	 * shouldShareUri. Without a loaded track it comes from this playlist's current item, and when
	 * still empty the app name is used.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();
		if (id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
		} else if (id == R.id.refresh) {
			saveListState();
			expandPlaylist();
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			handled = true;
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		} else if (id == R.id.share) {
			// sharing
			String nowPlayingText = "";
			if (audioService != null && audioService.isTrackLoaded()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0
						&& !trackTitle.equals(getString(R.string.no_track))) {
					nowPlayingText = getString(R.string.listening_to,
							trackTitle);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.shouldShareUri()) {
					if (nowPlayingText.length() > 0) {
						// A space separates title text from the URI only when there is title text.
						nowPlayingText += " ";
					}
					nowPlayingText += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
			}
			if (nowPlayingText.length() == 0) {
				nowPlayingText = getString(R.string.listening_to,
						AppInfo.getAppName(this, accentColor));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
			startActivity(intent);
			handled = true;
		} else if (id == R.id.shuffle_mode_off) {
			setPlaylistOrder(Playlist.PlaylistOrder.SEQUENTIAL, null);
		} else if (id == R.id.shuffle_mode_on) {
			setPlaylistOrder(Playlist.PlaylistOrder.SHUFFLE, null);
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
		}
		if (!handled) {
			if (!super.onOptionsItemSelected(item)) {
				return false;
			}
			return true;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position is saved on every pause so refreshList can restore it.
		saveListState();
		retainingInstance = false;
	}

	/**
	 * Dialog 2: each of artist, album, year, stream and description shows its heading, divider and
	 * text only when the value is non-empty, and a missing title becomes track_has_no_title.
	 * Dialog 3: starts the fetch for pendingItem, choosing a stream, asset or file task by the
	 * item's kind.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && infoView != null) {
				TextView titleText = (TextView) infoView
						.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText((infoTitle != null && infoTitle.length() > 0) ? infoTitle
							: getString(R.string.track_has_no_title));
				}
				View artistHeading = infoView.findViewById(R.id.artist_heading);
				View artistDivider = infoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) infoView
						.findViewById(R.id.artist_text);
				if (infoArtist != null && infoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistDivider != null) {
						artistDivider.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(infoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistDivider != null) {
						artistDivider.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = infoView.findViewById(R.id.album_heading);
				View albumDivider = infoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) infoView
						.findViewById(R.id.album_text);
				if (infoAlbum != null && infoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumDivider != null) {
						albumDivider.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(infoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumDivider != null) {
						albumDivider.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				TextView yearText;
				View yearHeading = infoView.findViewById(R.id.year_heading);
				View yearDivider = infoView.findViewById(R.id.year_line);
				yearText = (TextView) infoView.findViewById(R.id.year_text);
				if (infoYear != null && infoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearDivider != null) {
						yearDivider.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(infoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearDivider != null) {
						yearDivider.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = infoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastDivider = infoView
						.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) infoView
						.findViewById(R.id.shoutcast_text);
				if (infoShoutcast != null && infoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastDivider != null) {
						shoutcastDivider.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(infoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastDivider != null) {
						shoutcastDivider.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = infoView
						.findViewById(R.id.description_heading);
				View descriptionDivider = infoView
						.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) infoView
						.findViewById(R.id.description_text);
				if (infoDescription != null && infoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionDivider != null) {
						descriptionDivider.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(infoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// restore the saved scroll position
						final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posting delays the scroll until the view has taken in the new text.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, infoScrollY);
								}
							});
						}
						return;
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionDivider != null) {
						descriptionDivider.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
				return;
			}
		} else if (id == 3) {
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A stream whose URI last returned nothing is not queried again; its dialog
					// opens at once with empty stream info.
					if (isNotBadPage(item.uri)) {
						pendingItem = item;
						StreamTrackInfoTask streamTask = new StreamTrackInfoTask(new StreamTrackInfoTask.Listener() {
							@Override
							public void onStreamInfo(StreamInfo info) {
								if (info == null || info == StreamInfo.empty()) {
									lastBadPage = item.uri;
								}
								showTrackInfo(item, info);
							}
						});
						trackInfoTask = streamTask;
						// The listener records an empty result as lastBadPage before showing what
						// it got.
						streamTask.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, StreamInfo.empty());
					return;
				}
				pendingItem = item;
				// Shared by the asset and file tasks: on a result it clears the fetch state and
				// posts to the handler, which removes the progress dialog, stores title, album,
				// artist and year, clears the stream text and shows the info dialog.
				TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
					@Override
					public void onTrackInfo(final String title, final String album,
							final String artist, final String year) {
						trackInfoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
									infoTitle = title;
									infoAlbum = album;
									infoArtist = artist;
									infoYear = year;
									infoShoutcast = "";
									infoDescription = item.description;
									infoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}
				};
				if (item.isAsset()) {
					AssetTrackInfoTask assetTask = new AssetTrackInfoTask(
							listener);
					trackInfoTask = assetTask;
					try {
						String audioUri = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						String path;
						// Asset paths are folder/uri when the playlist has a folder, e.g. folder
						// "music" and uri "a.mp3" give "music/a.mp3"; otherwise the uri alone.
						if (folder != null && !"".equals(folder)) {
							path = String.format("%s/%s", folder,
									audioUri);
						} else {
							path = audioUri;
						}
						AssetFileDescriptor afd = getAssets()
								.openFd(path);
						assetTask.execute(new AssetFileDescriptor[]{afd});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
									fillStreamTrackInfo(item, null);
									infoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
						return;
					}
				}
				// Items that are not assets are read by the file task from their URI.
				FileTrackInfoTask fileTask = new FileTrackInfoTask(
						listener);
				trackInfoTask = fileTask;
				fileTask.execute(new String[]{item.uri});
				return;
			}
			// With no pending item there is nothing to fetch, so the progress dialog is removed.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Checks the submenu entry that matches the current shuffle order and repeat mode each time
	 * the menu is shown; ONE_TRACK and ALL_TRACKS have their own entries and any other mode checks
	 * repeat_mode_off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				int choice = getPlaylistOrder() == Playlist.PlaylistOrder.SEQUENTIAL ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem indicatedMode = shuffleMenu.findItem(choice);
				if (indicatedMode != null) {
					indicatedMode.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int choice = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					choice = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					choice = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem repeatSubitem = repeatMenu.findItem(choice);
				if (repeatSubitem != null) {
					repeatSubitem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 come from setSoundWithPermission and retry setSound with the stored index when
	 * the first result is a grant; other codes go to the superclass. The pending request is
	 * cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSound(permissionIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSound(permissionIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSound(permissionIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}
		permissionRequestCode = -1;
		permissionIndex = -1;
	}

	/**
	 * For an expandable playlist, reads the manager's last status when the activity comes back:
	 * EXPANDED runs the expansion again and SAVED reloads the file with a one-day maximum age;
	 * other statuses change nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			LoadStatus playlistStatus = Audio490746_PlaylistManager.readStatus(this);
			if (playlistStatus == LoadStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == LoadStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	// handle saving instance state to handle rotation
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadPage);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise none
		// is written and onCreate reads 0.
		if (showingTrackInfo && infoView != null) {
			View scrollView = infoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				infoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the playback service with a START intent unless a bind is done or pending, binds the
	 * cache service unless connected, registers the three local receivers once each, and refreshes
	 * the playback UI. onStop undoes each of these.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		Intent intent;
		IntentFilter filter;
		playerType = PodcastPreferences.getPlayerType(this);
		// bind to service
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			intent = new Intent("com.mivorio.dev603083.app924877.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev603083.app924877.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// The cache connection's onServiceConnected starts a new sync task, so each start of
			// the activity reconciles the cache again.
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			filter = new IntentFilter(
					"com.mivorio.dev603083.app924877.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev603083.app924877.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev603083.app924877.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev603083.app924877.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev603083.app924877.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver,
						filter);
			}
		}
		if (setRingtoneReceiver == null) {
			filter = new IntentFilter(
					"com.mivorio.dev603083.app924877.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev603083.app924877.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver,
						filter);
			}
		}
		if (playlistManagerReceiver == null) {
			filter = new IntentFilter(
					"com.mivorio.dev603083.app924877.Audio490746.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev603083.app924877.Audio490746.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev603083.app924877.Audio490746.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev603083.app924877.Audio490746.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev603083.app924877.Audio490746.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver,
						filter);
			}
		}
		refreshPlaybackUi();
	}

	// handle activity stop to save playlist and unbind service
	@Override
	protected void onStop() {
		// Saves an expandable playlist unless the manager is already saving or expanding, cancels
		// the cache sync, unbinds both services, unregisters the receivers and drops cached views;
		// hideRefreshProgress also clears a deferred progress request.
		super.onStop();
		if (playlistExpandable && !Audio490746_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToDisk();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding when only a bind was requested releases a connection that had not yet been
		// reported.
		if (serviceBound || bindRequested) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		titleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	// set toolbar color when swatch is ready
	@Override
	protected void onToolbarSwatchReady(int toolbarColor,
			int controlColor) {
		// A toolbar colour of -1 leaves the controls background as it is; the control colour goes
		// to applyTheme in every case, where -1 means use the theme.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout musicControls = (LinearLayout) findViewById(
					R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyTheme(controlColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// handle item click to start playback at the specified track
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev603083.app924877.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {
			} else if ("com.mivorio.dev603083.app924877.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles the playlist manager's answers. LOADED and EXPANDED replace this playlist with the
	 * manager's current one, reapply the stored modes and reconcile with the service; LOADED also
	 * saves it back and refreshes the playback UI, EXPANDED hides the refresh progress. NOT_LOADED
	 * falls back to expanding from resources, and ERROR hides progress for a failed expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev603083.app924877.Audio490746.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist is replaced: the service takes the new playlist when
				// it exists and holds none, or holds one that isSameAs the old one.
				boolean serviceTakesPlaylist = true;
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist)) {
					serviceTakesPlaylist = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistOrder order = getPlaylistOrder();
				// Read from the manager's static slot; a null result leaves everything unchanged.
				Playlist loadedPlaylist = Audio490746_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.order = order;
					mergeServicePlaylist(playlist);
					refreshList();
					updateModeIcons();
					savePlaylistToDisk();
					if (serviceTakesPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && serviceHasThisPlaylist()
							&& audioService
									.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev603083.app924877.Audio490746.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev603083.app924877.Audio490746.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean serviceTakesPlaylist = true;
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist)) {
					serviceTakesPlaylist = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistOrder order = getPlaylistOrder();
				Playlist loadedPlaylist = Audio490746_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.order = order;
					mergeServicePlaylist(playlist);
					refreshList();
					updateModeIcons();
					if (serviceTakesPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshProgress();
			} else if ("com.mivorio.dev603083.app924877.Audio490746.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.mivorio.dev603083.app924877.Audio490746.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent
						.getStringExtra("com.mivorio.dev603083.app924877.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The status extra holds a LoadStatus name, rebuilt here with valueOf.
					LoadStatus playlistStatus = LoadStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					case ERROR_SAVING:
						break;
					case ERROR_LOADING:
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Broadcasts are ignored unless the service plays this playlist, so playback of another list
	 * does not change these controls. STATE_CHANGED updates title, buttons, seek bar and blinking
	 * and redraws the list; POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED and
	 * ERROR set the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!serviceHasThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev603083.app924877.broadcast.STATE_CHANGED"
					.equals(action)) {
				String extraState = intent
						.getStringExtra("com.mivorio.dev603083.app924877.extra.STATE");
				intent.getIntExtra("com.mivorio.dev603083.app924877.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(extraState);
				switch (state) {
				// Preparing shows pause at once, before playback begins, and resets the time to
				// 0:00.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPause(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				// A stopped player blanks a real title but leaves the no_track placeholder.
				case Stopped:
					resetSeekBar();
					updatePlayPause(false);
					stopBlinking();
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					refreshPlaybackUi();
					updatePlayPause(true);
					stopBlinking();
					break;
				// Paused shows play and makes the elapsed time blink.
				case Paused:
					updatePlayPause(false);
					startBlinking();
					break;
				default:
					break;
				}
				RecyclerView.Adapter adapter = recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev603083.app924877.broadcast.POSITION_CHANGED"
					.equals(action)) {
				// update seek bar position
				if (seekBar != null) {
					int position = intent
							.getIntExtra(
									"com.mivorio.dev603083.app924877.extra.SEEK_POSITION",
									0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev603083.app924877.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				// update current track status when displayed
				String nowPlayingText = intent
						.getStringExtra("com.mivorio.dev603083.app924877.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the placeholder; a real text arriving while the player is
				// stopped and a real title is shown is blanked, matching the Stopped handling.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev603083.app924877.broadcast.TRACK_CHANGED"
					.equals(action)) {
			} else if ("com.mivorio.dev603083.app924877.broadcast.ERROR".equals(action)) {
				String errorMessage = intent
						.getStringExtra("com.mivorio.dev603083.app924877.extra.ERROR_MESSAGE");
				// show error message in title
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	// asynchronous task to "sync" playlist & cache status
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		/**
		 * The activity field must be set before execute; doInBackground reads the activity's
		 * playlist and both services directly, and its Boolean result tells onPostExecute whether
		 * any cache entry changed.
		 */
		Audio490746 activity;

		/**
		 * For each playlist item with a cache entry, the cached flag stays only while Wi-Fi is
		 * connected and the file exists, and a DOWNLOADED entry becomes cached under the same test
		 * or is reset to NONE. With a playback service, QUEUED remote non-live items are queued
		 * again on mobile data, PLAYING or STREAMING entries of any item but the service's current
		 * one become STOPPED, and the current item takes STREAMING, PLAYING or PAUSED from the
		 * service.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean wifi = NetworkUtils.isWifiConnected();
				boolean mobile = NetworkUtils.isMobileConnected();
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist
							.isSameAs(activity.audioService.getPlaylist());
					// The empty item makes sameItem false for every entry when the service plays
					// another playlist.
					AudioItem playingItem = isCurrentPlaylist ? activity.audioService.getCurrentItem()
							: AudioItem.emptyItem();
					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i) {
						// Checked per item so a cancel from onStop ends the loop early.
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						boolean sameItem = item.isSameAs(playingItem);
						if (activity.audioCacheService.hasEntry(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							if (cacheItem.cached) {
								// E.g. a cached entry while only mobile data is connected fails
								// the Wi-Fi test, so it is marked uncached even though its file is
								// present.
								if (!(wifi && activity.isCachedFileAvailable(cacheItem.fileName))) {
									activity.audioCacheService.setItemCached(uri,
											false);
									changed = true;
								}
							} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
								if (wifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
									activity.audioCacheService.setItemCached(uri,
											true);
								} else {
									activity.audioCacheService.setItemStatus(uri,
											CacheItem.Status.NONE);
								}
								changed = true;
							}
							CacheItem.Status status = cacheItem.status;
							if (mobile
									&& status == CacheItem.Status.QUEUED) {
								if (item.isRemote()
										&& !item.type.isLiveStream()) {
									activity.audioCacheService.queueDownload(item.uri);
								}
							} else if (status == CacheItem.Status.PLAYING
									|| status == CacheItem.Status.STREAMING) {
								if (!isCurrentPlaylist || !sameItem) {
									activity.audioCacheService.setItemStatus(uri,
											CacheItem.Status.STOPPED);
									changed = true;
								}
							}
						}
						if (isCurrentPlaylist && sameItem) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setItemStatus(uri,
											CacheItem.Status.STREAMING);
								} else {
									activity.audioCacheService.setItemStatus(uri,
											CacheItem.Status.PLAYING);
								}
								changed = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setItemStatus(uri,
										CacheItem.Status.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// Without a playback service only the cached and downloaded flags are
					// reconciled.
					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						if (activity.audioCacheService.hasEntry(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							if (cacheItem.cached) {
								if (wifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
									continue;
								}
								activity.audioCacheService.setItemCached(uri,
										false);
							} else if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
								continue;
							} else {
								if (wifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
									activity.audioCacheService.setItemCached(uri,
											true);
								} else {
									activity.audioCacheService.setItemStatus(uri,
											CacheItem.Status.NONE);
								}
							}
							changed = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// The list is redrawn only when some entry changed and the task was not cancelled.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
