/*
 * Shows a list of audio tracks with player controls, and drives playback through a bound
 * AudioService while tracking download state through a bound AudioCacheService. The playlist is
 * built directly from resource arrays, or, when those arrays are expandable, is loaded, expanded
 * and saved by the Audio490750_PlaylistManager service, which answers with local broadcasts that
 * PlaylistManagerReceiver applies to the shared playlist field. onStart binds both services and
 * registers the three receivers, and onStop undoes all of it. playerConnection reconciles the
 * activity's list with the service's list and then starts any requested autoplay. Context menu
 * entries set ringtones after a permission chain, manage downloads, or fetch track info into a
 * dialog.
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
 * Acts as the click listener for the player buttons and as the row-click and context-menu listener
 * that RecyclerAdapter calls back with a row position.
 */
public class Audio490750 extends MivorioActivity implements View.OnClickListener, RecyclerAdapter.ItemClickListener,
        RecyclerAdapter.ContextMenuListener {
    /**
     * Created while the activity is constructed, so it posts onto the main thread; the track-info
     * callbacks use it to touch dialogs and views from task threads.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Static, so every instance of this activity shares one checker; only isParentReachable uses
     * it.
     */
    private static MivorioActivity.ParentHelper parentChecker = new MivorioActivity.ParentHelper();
    /**
     * -1 means the accent color is unresolved; it is passed to AppInfo.getAppName when building
     * fallback share text.
     */
    int accentColor = -1;
    private static boolean enabled = true;
    /**
     * Holds the display rotation read at the end of onCreate; it stays -1 if no default display
     * was returned.
     */
    private int lastRotation = -1;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and cleared in every onPause.
     */
    private boolean retainingInstance;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. refreshList
     * resets it to -1 after its autoplay check, and onServiceConnected resets it after playing.
     */
    private int autoPlayTrack = -1;
    /**
     * Pending ringtone request: 1 ringtone, 2 notification sound, 3 alarm sound, or -1 for none.
     * Together with pendingTrackIndex it carries the choice across the permission dialogs and the
     * settings screen, and every end of that chain puts both back to -1.
     */
    private int requestCode = -1;
    /**
     * Playlist index of the track waiting to be set as a sound, or -1; read by
     * onRequestPermissionsResult and onActivityResult.
     */
    private int pendingTrackIndex = -1;
    /**
     * Replaced in every onStart with the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and reused, so each new message is set on the same Toast object.
     */
    private Toast toast = null;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Tint for enabled controls; applyToolbarColors replaces this default once a toolbar theme or
     * swatch text color is known.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators in their off state; applyToolbarColors derives it
     * from activeColor.
     */
    private int inactiveColor = 0xdfffffff;
    /**
     * Last valid toolbar swatch, applied as the music controls' background.
     */
    private int swatchColor;

    /**
     * True between onServiceConnected and onStop or a disconnect. serviceBinding marks a bind that
     * was requested but not yet connected, so onStart and playTrack do not bind twice and onStop
     * unbinds in either state.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * True when the track arrays must go through the playlist manager; kept in saved state so a
     * recreated activity does not have to recompute it while the manager is busy.
     */
    private boolean playlistExpandable;
    /**
     * These four flags gate the matching context menu entries and their handlers; all are true
     * here.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true, track 0 starts once the service connects or the list is refreshed; onCreate
     * always sets it to false.
     */
    private boolean autoPlayOnConnect;
    /**
     * Records that the refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu applies it.
     */
    private boolean startProgressWhenReady;
    private boolean showShareAction = true;
    /**
     * Keeps the refresh action in the menu; set only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * The refresh menu item, or null before the menu is built or when refresh is removed from it.
     */
    private MenuItem refreshItem;
    /**
     * The list the activity shows. It may be replaced by a loaded list, by an expanded list, or by
     * the service's own instance when both describe the same playlist.
     */
    private Playlist playlist;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Running cache reconciliation started by cacheConnection; onStop cancels it.
     */
    private CacheSyncTask cacheTask;

    /**
     * Cached view lookups. seekBar is looked up again in every updateControls call, and onStop
     * drops it and trackTitleView so they are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Dialog state.
    boolean showingTrackInfo;
    /**
     * Root of the inflated track info dialog (dialog 2), used to fill its fields and to read its
     * scroll position when state is saved.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold what the track info dialog shows; onSaveInstanceState writes them
     * and onCreate reads them back so a reopened dialog shows the same text and scroll.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. A saved non-null value makes onCreate treat a dialog as
     * showing; onPrepareDialog for dialog 3 reads it to choose the lookup.
     */
    AudioItem pendingItem;

    /**
     * Current info lookup, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * Volatile because it may be written from a lookup callback off the main thread and read on it
     * by isNewBadPage; saved under the key LastBad7Html.
     */
    volatile String lastBadPage;

    /**
     * Last text passed to setTrackTitle, kept even when no title view exists and saved in instance
     * state. Several checks compare it with the no_track string.
     */
    private String statusText;

    /**
     * Builds "audio_event": "Audio" lowercased to "audio" plus "_event".
     */
    private static String getAnalyticsEvent() {return "Audio".toLowerCase() + "_event";}

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * A swatch of -1 means none was found, so the controls keep their layout background. The text
     * color still goes to applyToolbarColors, where -1 means it is resolved from the toolbar
     * theme.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColors(textColor);
    }

    /**
     * Supplies audio_main as the content layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls and list, restores saved dialog and status state, then picks the
     * playlist source. An expandable list is loaded through the manager; a plain one is built from
     * the resource arrays at once. When the manager is already loading or expanding, the activity
     * only mirrors that state and waits for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // True when a track info dialog or an info fetch was active before recreation; it makes
        // the playlist load pass a maximum age of 0 instead of 86400000 ms.
        boolean showingDialog = false;
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set up toolbar.
        setToolbarTitle(R.string.Audio490750_activity_title);

        // Inflate the music controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // With View.NO_ID the inflated controls keep the id from their own layout. The stub is
            // looked up once; if it is missing, for example because it was already inflated, the
            // buttons below are still looked up directly.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The button fields are null here on a new instance; the same lazy lookup is repeated in
        // updatePlayPauseButtons.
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
        // prev, next, shuffle and repeat all route to onClick, which tells them apart by view id.
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that adapter changes do not change its own dimensions,
        // so it can skip a full relayout on each notify.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the color as not yet resolved, so it is read from AppInfo only once.
        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        // Restore state.
        if (savedInstanceState != null) {
            // A saved pendingItem also counts as a showing dialog, since the progress dialog was
            // up while its info was fetched.
            showingDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingDialog;
            lastBadPage = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Putting back the saved title before any service connects keeps the last status
            // visible; updateControls replaces it later if needed.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Read the track to autoplay from the launching intent.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnConnect = false;

        // Load the playlist.
        if (!Audio490750_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is decided from the track types and file arrays; the expandable path
            // fills the list asynchronously, so the list stays empty until PLAYLIST_LOADED or
            // PLAYLIST_EXPANDED arrives.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio490750_track_types, R.array.Audio490750_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours. When a dialog was open before recreation the age limit
                // passed is 0 instead.
                loadPlaylist(!showingTrackInfo && !showingDialog ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // This storage key must match the one used in expandPlaylist so both paths
                // describe the same stored playlist.
                builder.storageKey = "Audio490750/playlist_924877_603083_490750";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio490750_track_files,
                        R.array.Audio490750_track_titles,
                        R.array.Audio490750_track_descriptions,
                        R.array.Audio490750_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle and repeat come from the named preferences file, so they survive
                // restarts independently of the playlist.
                resourceBuilder.order = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();
                playlist = resourceBuilder.build();
                // With the list built synchronously, refreshList can create the adapter and run
                // any autoplay check right away.
                refreshList();
            }
        } else {
            // On a fresh start the flags are recomputed; after recreation the values read from the
            // saved bundle are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio490750_track_types, R.array.Audio490750_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio490750_PlaylistManager.isExpanding(this)) {
                // An expansion in progress shows the spinner, or marks it for when the menu is
                // built.
                showRefreshProgress();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.load(this, layout, AdConfig.Placement.CONTENT);

        // Records the rotation at creation into lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the colors from the toolbar theme; a later swatch
        // callback can call it again with a real text color.
        applyToolbarColors(-1);
    }

    /**
     * Named preferences file that holds REPEAT_MODE and PLAYLIST_MODE. It is separate from
     * getPreferences(MODE_PRIVATE), which holds the list scroll index and playback state.
     */
    private SharedPreferences getPrefs() {
        String prefsName = "com.mivorio.dev603083.app924877.AudioActivity";
        return getSharedPreferences(prefsName, MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, mapping -1 (no row fully visible) to 0, so refreshList
     * can scroll back to it. The player state and current index are added only when a playlist
     * exists; commit writes synchronously.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Only delegates; every saved value is read back in onCreate instead.
     */
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Reads the stored repeat mode name, defaulting to OFF. Enum valueOf throws
     * IllegalArgumentException if the stored name matches no constant, so only names written by
     * setRepeatMode belong under REPEAT_MODE.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL; a stored name that
     * is not a PlaylistOrder constant makes valueOf throw.
     */
    private Playlist.PlaylistOrder getShuffleMode() {
        Playlist.PlaylistOrder order = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            order = Playlist.PlaylistOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name()));
        }
        if (order == null) {
            if (playlist != null) {
                order = playlist.order;
            } else if (audioService != null) {
                order = audioService.getPlaylistOrder();
            } else {
                order = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * After returning from the stopped state, an expandable list is brought back in line with the
     * manager. EXPANDED starts a new expansion, SAVED reloads the file with a 24-hour age limit,
     * and any other status is left alone, as is a non-expandable list.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            LoadStatus status = Audio490750_PlaylistManager.getStatus(this);
            if (status == LoadStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == LoadStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving in onPause captures the scroll position before the activity can be stopped or
        // killed.
        savePlaybackState();
        retainingInstance = false;
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when the service is bound and its playlist is the same playlist as the one
        // shown; controls and broadcasts act on the service only in that case.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Resets the seek bar, times, title and buttons from the service. Live values are shown only
     * when the service plays this activity's list; otherwise everything goes to the idle state
     * with the no_track title.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean playing = false;
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                playing = true;

                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is reloaded from the service only when the title view was dropped
                    // (by playTrack or onStop), nothing has been shown yet, or no_track is
                    // displayed, so a title set by a broadcast is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        // Update title.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int duration;
                    int time = audioService.getCurrentPosition();
                    // The service reports -1 for an unknown position, which is shown as 0:00 with
                    // the bar at the start.
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setCurrentTime(TimeFormatter.format(time));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Starts the one-second refresh chain; progressUpdater keeps reposting
                        // itself only while the service reports playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every call. Only user drags seek, and only when the
                // service is on this list; the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                // Update play/pause button.
                updatePlayPauseButtons(audioService.isPlaying());
            }

            // Idle state: the bar is disabled and zeroed, blinking stops, and the rows are redrawn
            // so no row still looks active.
            if (!playing) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Leaves the time label visible, since the blinker may have stopped on an invisible tick.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Exactly one of play and pause is visible; pause is shown only while playing and while the
     * service is on this activity's list.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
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
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null uri is never new. While lastBadPage is null any non-null uri is new; once lastBadPage
     * holds a uri, that same uri returns false.
     */
    private boolean isNewBadPage(String uri) {
        // Return true if this page differs from the last bad one.
        return uri != null && !uri.equals(lastBadPage);
    }

    private boolean cacheFileExists(String name) {
        // False unless the cache service is bound and the name is non-empty; only then is the file
        // checked on disk.
        return audioCacheService != null && name != null && name.length() > 0
                && new File(name).exists();
    }

    /**
     * Returns true if the application is able to set system settings
     * such as the ringtone or notification sound.
     */
    private boolean canWriteSettings() {
        // Before API 23 there is no separate system-settings grant, so writing is assumed allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Returns true unless the device reports that it has no phone radio.
     */
    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE reports none.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument; back or
        // outside taps go to the cancel listener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Prompt a user to grant the {@link Manifest.permission#WRITE_SETTINGS}
     * permission so we can set the ringtone and notification sound.
     */
    private void requestWriteSettingsAndSet(final int requestCode, final int audioIndex) {
        // The request is stored before the dialog so onActivityResult can resume it after the
        // settings screen returns with request code 50. Declining or cancelling clears both
        // values.
        this.requestCode = requestCode;
        pendingTrackIndex = audioIndex;
        String requestMessage = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Opens the write-settings screen for this app's own package.
                        intent.setData(Uri.parse("package:com.mivorio.dev603083.app924877"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio490750.this.requestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    default: {
                        Audio490750.this.requestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio490750.this.requestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(requestMessage, listener, cancelListener);
    }

    /**
     * Prompt the user to grant the {@link Manifest.permission#WRITE_EXTERNAL_STORAGE}
     * permission before setting the sound.
     */
    private void setRingtoneWithPermission(final int requestCode, final int audioIndex) {
        // Stores the request, then takes one of three paths: show a rationale dialog, ask for
        // storage permission, or set the sound at once. For example, request 2 on track 4 with
        // permission already granted calls startSetRingtone(4, TYPE_NOTIFICATION) and then clears
        // both values.
        this.requestCode = requestCode;
        pendingTrackIndex = audioIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Check Permissions.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why storage access is needed.
                String requestMessage = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Uses the stored request code so onRequestPermissionsResult can
                                // map the grant back to ringtone, notification or alarm.
                                ActivityCompat.requestPermissions(Audio490750.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio490750.this.requestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio490750.this.requestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                Audio490750.this.requestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio490750.this.requestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(requestMessage, listener, cancelListener);
            } else {
                // No explanation necessary.  Request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission is granted.
            switch (requestCode) {
                // Request codes 1, 2 and 3 map to the ringtone, notification and alarm sound
                // types; any other code does nothing.
                case 1: {
                    startSetRingtone(audioIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    startSetRingtone(audioIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    startSetRingtone(audioIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // Set up for next request.
            this.requestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Needs mounted external storage, a playlist and a valid index. Live streams are refused, and
     * so is a ringtone on a device without telephony. Otherwise SetRingtoneService receives the
     * item, the playlist folder and the sound type.
     */
    private void startSetRingtone(int audioIndex, int which) {
        String state;
        state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(audioIndex)) {
                    item = playlist.getItem(audioIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        int stringId = R.string.unable_to_set_live_stream;
                        // getSoundTypeName throws for any type other than the three
                        // RingtoneManager constants used by this activity.
                        String toastText = getString(stringId, getSoundTypeName(which));
                        Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && which == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Audio490750.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev603083.app924877.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev603083.app924877.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev603083.app924877.SetRingtoneService.RINGTONE_TYPE", which);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            int stringId = R.string.unable_to_set_no_external_storage;
            String toastText = getString(stringId, getSoundTypeName(which));
            Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Expands a playlist.
     */
    private void expandPlaylist() {
        // Asks the playlist manager to rebuild the list from the four resource arrays. The
        // builder's empty playlist, with this activity's key, shuffle, repeat and class name, is
        // handed over through setCurrentPlaylist before the intent is sent. The result comes back
        // as PLAYLIST_EXPANDED or an ERROR broadcast.
        Intent intent = new Intent("com.mivorio.dev603083.app924877.Audio490750.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio490750_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageKey = "Audio490750/playlist_924877_603083_490750";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.order = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();

        Audio490750_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev603083.app924877.PlaylistManager.extra.FILES_RES_ID", R.array.Audio490750_track_files);
        intent.putExtra("com.mivorio.dev603083.app924877.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio490750_track_titles);
        intent.putExtra("com.mivorio.dev603083.app924877.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio490750_track_descriptions);
        intent.putExtra("com.mivorio.dev603083.app924877.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio490750_track_types);
        intent.putExtra("com.mivorio.dev603083.app924877.PlaylistManager.extra.FILENAME", "Audio490750_playlist.json");
        // Expanding also saves the result, which is why the PLAYLIST_EXPANDED handler does not
        // call savePlaylist itself.
        intent.putExtra("com.mivorio.dev603083.app924877.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show the progress bar in the action bar once the menu is ready.
        showRefreshProgress();
    }

    /**
     * Requests loading the saved playlist.
     */
    private void loadPlaylist(long threshold /* milliseconds */) {
        // Asks the manager to read the saved list file, passing the maximum age it accepts. The
        // answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand
        // instead.
        Intent intent = new Intent("com.mivorio.dev603083.app924877.Audio490750.PlaylistManager.action.LOAD", null,
                this, Audio490750_PlaylistManager.class);
        String playlistName = "Audio490750_playlist.json";
        intent.putExtra("com.mivorio.dev603083.app924877.PlaylistManager.extra.FILENAME", playlistName);
        intent.putExtra("com.mivorio.dev603083.app924877.PlaylistManager.extra.MAX_AGE_MILLISECS", threshold);
        startService(intent);
    }

    /**
     * Saves the current playlist.
     */
    private void savePlaylist() {
        // The list to write is handed over through setCurrentPlaylist first, and the manager is
        // then told the file name.
        Intent intent = new Intent("com.mivorio.dev603083.app924877.Audio490750.PlaylistManager.action.SAVE", null,
                this, Audio490750_PlaylistManager.class);
        String playlistName = "Audio490750_playlist.json";
        intent.putExtra("com.mivorio.dev603083.app924877.PlaylistManager.extra.FILENAME", playlistName);
        Audio490750_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void playTrack(int position) {
        // The selection is moved even when the service is not bound, so the row highlight follows
        // the tap.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        RecyclerAdapter adapter = (RecyclerAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        // Nothing plays without a row item and a bound service. The service gets this playlist,
        // starts from position 0 with auto-resume off, and the play intent names the track index.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio490750.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev603083.app924877.extra.TRACK_INDEX", position);
            startService(intent);

            // Dropping the title view makes the next updateControls reload the title from the
            // service for the new track.
            trackTitleView = null;

            // Make sure services remain bound until track is done playing.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Localised name for the three RingtoneManager types; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int which) {
        int nameId;
        switch (which) {
            case RingtoneManager.TYPE_NOTIFICATION: {
                nameId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                nameId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                nameId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + which);
            }
        }
        return getString(nameId);
    }

    /**
     * Applies the order to the shown list and to the service's list, shuffling each when SHUFFLE
     * is chosen. The service list is not reshuffled when sharesOrderWith reports that it shares
     * the shown list's order. The mode is stored under PLAYLIST_MODE, and a toast appears only for
     * a non-empty message, so menu callers that pass null stay silent.
     */
    private void setShuffleMode(Playlist.PlaylistOrder mode, String message) {
        if (playlist != null) {
            playlist.order = mode;
            if (mode == Playlist.PlaylistOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.order = mode;
            if (mode == Playlist.PlaylistOrder.SHUFFLE) {
                // If service has a different list, shuffle.
                if ((playlist == null || !serviceList.sharesOrderWith(playlist))) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Pushes the mode to the service and the shown list, retints the indicator, stores it under
     * REPEAT_MODE, and toasts only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when no title view exists, so the text survives into saved
        // state and later comparisons.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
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

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Shows the refresh progress control in the toolbar, or remembers to do so once the menu exists.
     */
    private void showRefreshProgress() {
        // Replaces the refresh icon with the progress layout and clears the pending flag; without
        // a menu item it only sets the flag for onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshProgress() {
        // The pending flag is cleared even without a menu item, so a menu built later will not
        // show a stale spinner.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Hands the loaded playlist to the audio service, keeping the service's current track selected.
     */
    private void syncServicePlaylist(Playlist loadedList) {
        // Nothing changes unless both the service and the list exist. With no service playlist,
        // the loaded list is handed over as it is.
        if (audioService != null && loadedList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // prepareComparison runs once before the content and identity checks that follow.
                Playlist.prepareComparison();
                // If the service's content differs from the shown list and the service is on some
                // other playlist, the service is left alone. Otherwise the service's current track
                // is located in the loaded list.
                if (!serviceList.hasSameContent(playlist)) {
                    if (!serviceList.isSameAs(loadedList)) {
                        return;
                    }
                    // Find the index in the new list that matches the current track.
                    int currentIndex = serviceList.getCurrentIndex();
                    // The service's own index is kept unless it is -1 or points at a different
                    // item than the one playing. In that case the item is searched in the loaded
                    // list, first as an item and then by uri. For example, if the playing "b.mp3"
                    // sits at index 1 in the old list and at 3 in the loaded one, the loaded
                    // list's current index becomes 3.
                    if (currentIndex == -1
                            || !AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = loadedList.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = loadedList.indexOfUri(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index still -1 or out of range leaves the loaded list's own selection in
                    // place.
                    if (loadedList.isValidIndex(currentIndex)) {
                        loadedList.setCurrentIndex(currentIndex);
                    }
                }
                // Copying the playback state lets the loaded list show the same playing, paused or
                // stopped state as the service.
                loadedList.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedList);
            audioService.startPosition = 0;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem item;
        if (showShareAction) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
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

    /**
     * Shows a Toast message with the specified text value.
     */
    private void showToast(String text) {
        // Null or empty text shows nothing; otherwise the single reused toast is updated and
        // shown.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics use the activity title and the fixed type "Audio".
        return getString(R.string.Audio490750_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @SuppressWarnings("deprecation")
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Sets the drawable and color for the shuffle mode indicator.
     */
    @SuppressWarnings("deprecation")
    private void updateShuffleIndicator(Playlist.PlaylistOrder mode) {
        // SHUFFLE keeps the current drawable and takes the active tint; SEQUENTIAL and any other
        // value get the shuffle drawable with the inactive tint.
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int tint;
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = inactiveColor;
                    break;
                case SHUFFLE:
                    tint = activeColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the drawable and color for the repeat mode indicator.
     */
    @SuppressWarnings("deprecation")
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // OFF uses the plain repeat drawable with the inactive tint. ONE_TRACK uses the repeat-one
        // drawable and ALL_TRACKS the plain one, and both end with the active tint; any other
        // value is drawn as off.
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int tint;
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = inactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = activeColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    tint = activeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the playlist manager's results to this activity: swaps in loaded or expanded lists,
     * syncs them to the service, and clears the refresh spinner when an expansion ends.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @SuppressWarnings("ConstantConditions")
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev603083.app924877.Audio490750.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The list of tracks has been loaded from disk.
                boolean swapList = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

                // swapList, computed just above before the field is replaced, is true when a
                // service exists and either has no playlist or holds the same playlist as the one
                // being replaced; a null service gives false. The stored shuffle and repeat modes
                // then override those in the loaded list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder shuffleMode = getShuffleMode();
                Playlist loadedList = Audio490750_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.order = shuffleMode;
                    // The service is synced before the rows are rebuilt, so refreshList's autoplay
                    // checks see the service's updated list.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is written back through the manager after it is applied.
                    savePlaylist();
                    if (swapList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    // If the service is paused on this list, the time label starts blinking as it
                    // does on a Paused broadcast.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev603083.app924877.Audio490750.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // We need to expand the playlist to get the files.
                expandPlaylist();
            } else if ("com.mivorio.dev603083.app924877.Audio490750.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as the loaded case, without savePlaylist because the expand
                // request already asked the manager to save.
                boolean swapList = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder shuffleMode = getShuffleMode();
                Playlist loadedList = Audio490750_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.order = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Update audio service's list.
                    if (swapList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Cancel the progress bar if we put it in the action bar.
                hideRefreshProgress();
            } else if ("com.mivorio.dev603083.app924877.Audio490750.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Playlist has been saved to disk.
            } else if ("com.mivorio.dev603083.app924877.Audio490750.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev603083.app924877.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The STATUS extra must be a LoadStatus constant name. Statuses other than
                    // the three handled here are ignored.
                    LoadStatus status = LoadStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            // Cancel the progress bar if we put it in the action bar.
                            hideRefreshProgress();
                            break;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev603083.app924877.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev603083.app924877.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors the audio service's broadcasts in the controls and rows, but only while the service
     * is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            RecyclerView.Adapter adapter;
            String action = intent.getAction();

            // Returns early when the service is unbound or on another list, so another activity's
            // playback does not change these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev603083.app924877.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev603083.app924877.extra.STATE");
                intent.getIntExtra("com.mivorio.dev603083.app924877.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws for any other
                // text, including null.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A stop zeroes the bar and time, shows play, stops blinking, and clears a
                    // real title to an empty string while leaving no_track in place.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // Update title.
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // updateControls reloads duration and position and restarts the one-second
                        // progress chain.
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    }
                    case Paused: {
                        // Pause shows the play button and starts blinking the time label.
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                    }
                    case Preparing: {
                        // Update title.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // While preparing, the pause button is shown so the user can stop the
                        // pending start; the bar and time are reset for the new track.
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    default:
                        break;
                }

                // Every state change redraws the rows so the playing row's look follows the state.
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev603083.app924877.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are ignored until updateControls has looked up the seek bar.
                if (seekBar != null) {
                    int time = intent.getIntExtra("com.mivorio.dev603083.app924877.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(time);
                    setCurrentTime(TimeFormatter.format(time));
                }
            } else if ("com.mivorio.dev603083.app924877.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev603083.app924877.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text while stopped, with a real title on
                // screen, becomes "", so a late text update does not bring back the title of a
                // stopped track.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                // Update title.
                setTrackTitle(text);
            } else if ("com.mivorio.dev603083.app924877.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev603083.app924877.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev603083.app924877.extra.ERROR_MESSAGE");
                // A service error message replaces the title; a missing message changes nothing.
                if (msg != null) {
                    // Update title.
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Handles the audio service binding: stores the service, refreshes controls, reconciles
     * playlists and runs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service object, which is unwrapped and cast
            // here.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateControls();

            // Blink the time display while playback is paused.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (timeBlinker != null) {
                    timeBlinker.start();
                }
            }

            // When the service holds the same playlist, the activity and adapter switch to the
            // service's instance so both share one object. An empty or missing service list is
            // replaced by the activity's list instead.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        RecyclerAdapter adapter = (RecyclerAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // Play the requested track, if any.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnConnect = false;
                } else if (autoPlayOnConnect) {
                    playTrack(0);
                    autoPlayOnConnect = false;
                }
            }

            // Indicators are refreshed from the stored preferences after playlists are reconciled.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Switches the cache service to the shared cache file, merges this activity's own cache
        // file, then starts a CacheSyncTask against the shown list.
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio490750_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio490750.this;
            cacheTask.execute();
        }
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Set on cache connection and cleared on disconnect or in onStop.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private AudioCacheCallbacks pendingLoader;

    private AudioService audioService;

    /**
     * Each tick flips the current-time text between visible and invisible. stopTimeBlink leaves
     * it visible.
     */
    private Blinker timeBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // timeBlinkOn starts false, so the first tick hides the label and the next shows it
            // again.
            if (currentTimeView != null) {
                if (timeBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    private boolean timeBlinkOn = false;

    /**
     * Moves the seek bar and time label to the service's position and reposts itself after 1000 ms
     * while playing. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int time = audioService.getCurrentPosition();
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setCurrentTime(TimeFormatter.format(time));
                    } else {
                        seekBar.setProgress(time);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public void onClick(View view) {
        // Play pushes this playlist into the service and starts its current track, or track 0
        // without a playlist. Prev and next are sent to the service only when it is on this list;
        // otherwise they move the local selection. Shuffle toggles, and repeat cycles OFF,
        // ONE_TRACK, ALL_TRACKS, back to OFF.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The activity's list replaces whatever the service held, so Play always plays
                    // this list.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev603083.app924877.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev603083.app924877.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is on another list, only the highlighted row moves, and nothing
                // starts playing.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the stored mode, not the playlist's, so it matches the
                // indicator after a restart.
                if (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Repeat items act only when a playlist exists. Shuffle items leave handled false, so the
        // base class also receives them. Refresh saves the scroll position and re-expands the
        // list.
        Playlist.RepeatMode mode = null;
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.PlaylistOrder order = Playlist.PlaylistOrder.SEQUENTIAL;
                setShuffleMode(order, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.PlaylistOrder order = Playlist.PlaylistOrder.SHUFFLE;
                setShuffleMode(order, null);
                break;
            }
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio490750.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            // The share text starts from the service's now-playing title, unless that title is
            // empty or no_track, and adds the item's uri when shouldShareUri allows. For example,
            // title "Song X" with a shareable uri gives the listening_to text for "Song X", a
            // space, then the uri. Without a loaded track, the shown list's current item is
            // described instead.
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.shouldShareUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeTrack(playlist.getCurrentItem());
                }
                // An empty message falls back to a text built from the app's name.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        // Keys match those read in onCreate. The dialog's scroll is read only while track info is
        // showing and its view exists; otherwise the older trackInfoScrollY is not written.
        super.onSaveInstanceState(out);
        if (pendingItem != null) {
            out.putParcelable("GettingTrackInfo", pendingItem);
        }
        out.putString("LastBad7Html", lastBadPage);
        out.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                out.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        out.putString("TrackInfoTitle", trackInfoTitle);
        out.putString("TrackInfoAlbum", trackInfoAlbum);
        out.putString("TrackInfoArtist", trackInfoArtist);
        out.putString("TrackInfoYear", trackInfoYear);
        out.putString("TrackInfoShoutcast", trackInfoShoutcast);
        out.putString("TrackInfoDescription", trackInfoDescription);
        out.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        out.putBoolean("NeedRefreshAction", needRefreshAction);
        out.putBoolean("PlaylistIsExpandable", playlistExpandable);
        out.putString("StatusText", statusText);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    protected void onStart() {
        // Binding is asynchronous, so updateControls at the end of this method shows the idle
        // state until onServiceConnected refreshes it. Each receiver is created and registered
        // only when its field is null; onStop unregisters it and nulls the field, so a repeated
        // onStart registers each receiver once.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev603083.app924877.audio.action.START", null, Audio490750.this,
                    AudioService.class);
            // The START action with player type 0 is used for the bind intent.
            intent.putExtra("com.mivorio.dev603083.app924877.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app924877.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev603083.app924877.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev603083.app924877.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev603083.app924877.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev603083.app924877.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app924877.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev603083.app924877.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app924877.Audio490750.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev603083.app924877.Audio490750.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev603083.app924877.Audio490750.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev603083.app924877.Audio490750.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev603083.app924877.Audio490750.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved unless the manager is already saving or expanding it.
        if (playlistExpandable) {
            if (!Audio490750_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // The sync task is cancelled before the cache service is unbound.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding also covers a bind still pending, and both flags are cleared so onStart binds
        // again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Views are dropped so updateControls and setTrackTitle look them up again after a
        // restart.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // Cancels any info lookup and clears the fetch and service references before the activity
        // goes away.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (timeBlinker != null) {
            timeBlinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The only place retainingInstance becomes true; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Shows track info on the UI thread.
     * @param item the track to describe
     * @param result shoutcast station metadata - may be StreamInfo.empty()
     */
    void showStreamInfo(final AudioItem item, final StreamInfo result) {
        // The fetch is over, so its item and task are cleared at once. Filling the fields and
        // swapping dialogs is posted to the main thread.
        pendingItem = null;
        infoTask = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String body = "";
                    // Extra body lines are built only for a real result, compared by identity with
                    // StreamInfo.empty(). They are the online or offline status, current and
                    // unique listeners, peak, maximum and bitrate, each separated by the platform
                    // line separator.
                    if (result != null && result != StreamInfo.empty()) {
                        String ls = System.getProperty("line.separator");
                        // With a song title, the title becomes the item title, a blank line, then
                        // the song title. For example, "Station", the separator twice, then
                        // "Genre talk".
                        String songTitle = result.getSongTitle();
                        if (songTitle.length() > 0) {
                            trackInfoTitle = item.title + ls + ls + songTitle;
                        } else {
                            trackInfoTitle = item.title;
                        }
                        body = getString(result.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        body += ls;
                        body += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        body += ls;
                        body += getString(R.string.metadata_peak_listeners, result.peakListeners);
                        body += ls;
                        body += getString(R.string.metadata_max_listeners, result.maxListeners);
                        body += ls;
                        body += getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // Stream info has no artist, album or year, so those fields are cleared and
                    // their rows are hidden by bindTrackInfoViews.
                    trackInfoShoutcast = body;

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Show the track info dialog.
                    showingTrackInfo = true;
                    // Dialog 2 is the track info dialog; its onPrepareDialog fills the views from
                    // the fields set above.
                    showDialog(2);

                    isNewBadPage(item.uri);
                }
            });
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String [] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // A delayed ad load fills the same content ad layout as onCreate.
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.load(this, layout, AdConfig.Placement.CONTENT);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog dialog;
        switch (id) {
            case 3: {
                dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            }
        }

        return super.onCreateDialog(id);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 3 starts a lookup each time it is shown, choosing a stream, asset or file lookup
        // from pendingItem. Dialog 2 fills its views from the stored fields.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 3: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    // A live stream is looked up only when its uri is not the last bad page. A
                    // known bad page is shown at once with empty stream info.
                    if (item.type.isLiveStream()) {
                        if (isNewBadPage(item.uri)) {
                            pendingItem = item;

                            // A page that can't be read is recorded as lastBadPage and the user is told.
                            final Audio490750_StreamInfoCallback lookup = new Audio490750_StreamInfoCallback(this, item);
                            // Results go to the stream callback. Errors also clear the fetch state
                            // and post the error display to the main thread.
                            StreamTrackInfoTask streamTask = new StreamTrackInfoTask(new StreamTrackInfoTask.ItemCallback() {
                                @Override
                                public void onItemResult(StreamInfo result) {
                                    lookup.onItemResult(result);
                                }

                                @Override
                                public void onItemError(String pageName, int errorCode) {
                                    lookup.onItemError(pageName, errorCode);
                                    resetLoadingState();
                                    if (uiHandler != null) {
                                        uiHandler.post(new Audio490750_ShowInfoError(Audio490750.this));
                                    }
                                }
                            });
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                            return;
                        }
                        showStreamInfo(item, StreamInfo.empty());
                        return;
                    }
                    pendingItem = item;
                    Audio490750_TrackInfoCallback callbacks = new Audio490750_TrackInfoCallback(this, item);

                    // Assets are opened through the AssetManager under the playlist folder when
                    // one is set. For example, folder "audio" and uri "a.mp3" open "audio/a.mp3".
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callbacks);
                        infoTask = assetTask;
                        try {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Audio490750_ShowItemInfo(this, item));
                            }
                            return;
                        }
                    }
                    // Any item that is not an asset is read by its uri through the file task.
                    FileTrackInfoTask fileTask = new FileTrackInfoTask(callbacks);
                    infoTask = fileTask;
                    fileTask.execute(new String[]{item.uri});
                    return;
                }
                // With no pending item there is nothing to fetch. Removing the dialog is posted so
                // it runs after onPrepareDialog returns.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @SuppressWarnings("deprecation")
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }

                break;
            }
            case 2: {
                bindTrackInfoViews();
                break;
            }
        }
    }

    /** Fills the track info dialog's views from the trackInfo fields. */
    void bindTrackInfoViews() {
        // Does nothing unless the dialog is marked showing and its view exists. An empty title
        // falls back to track_has_no_title. The artist, album, year, stream and description
        // sections each show their heading, divider and text only when their field is non-empty.
        if (showingTrackInfo && trackInfoView != null) {
            String title;
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                title = trackInfoTitle;
                if (title == null || title.length() <= 0) {
                    title = getString(R.string.track_has_no_title);
                }
                textView.setText(title);
            }
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View divider = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.album_heading);
            divider = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.year_heading);
            divider = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            divider = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.description_heading);
            divider = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the description text is laid out
                        // and the scroll view knows its content height.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        }
    }

    /** Empties the trackInfo fields before a track's info is filled in. */
    void clearTrackInfo() {
        // Empty strings rather than nulls, so each optional section is hidden until a callback
        // fills it.
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
        trackInfoScrollY = 0;
    }

    /** Ends the fetch of a track's info. */
    void resetLoadingState() {
        // Clears both together so the progress dialog's cancel handler finds no task left to
        // cancel.
        pendingItem = null;
        infoTask = null;
    }

    /**
     * Reconciles the cache service's entries with the shown list off the main thread and reports
     * whether any entry changed. The activity field must be set before execute, as cacheConnection
     * does.
     */
    @SuppressWarnings("unchecked")
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean listChanged = false;
            // Needs both the list and the cache service; without them it reports no change.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean wifi = NetworkUtils.isWifiConnected();
                boolean online = NetworkUtils.isAvailable();
                if (activity.audioService != null) {
                    boolean isCurrentList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // Off this list, an empty item stands in, so no row counts as the current
                    // track.
                    AudioItem currentItem = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.emptyItem();
                    for (int i = 0, n = activity.playlist.size(); i < n; ++i) {
                        // Cancellation is checked before each item, so onStop's cancel ends the
                        // loop early.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // A cached flag survives only on Wi-Fi with the file on disk;
                                    // off Wi-Fi every cached entry is uncached. For example, a
                                    // cached entry checked over mobile data is set to not cached
                                    // and marks the list changed.
                                    boolean fileExists = wifi && activity.cacheFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemCached(uri, false);
                                        listChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    // Only mark keep if the file is present.
                                    if (wifi && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    listChanged = true;
                                }

                                CacheItem.Status status = cacheItem.status;
                                // When online, queued remote items that are not live streams are
                                // queued for download again.
                                if (online && status == CacheItem.Status.QUEUED) {
                                    if (item.isRemote()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.audioCacheService.queueDownload(item.uri);
                                        }
                                    }
                                } else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
                                    // Reset to STOPPED unless this is the track the service is on.
                                    if (!isCurrentList || !isCurrentTrack) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                        listChanged = true;
                                    }
                                }
                            }
                            // The current track's status is then written from the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused.
                            if (isCurrentList) {
                                if (isCurrentTrack) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
                                        } else {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
                                        }
                                        listChanged = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
                                        listChanged = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the cached and downloaded checks run;
                    // play statuses are not touched.
                    for (int i = 0, n = activity.playlist.size(); i < n; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean fileExists = wifi && activity.cacheFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemCached(uri, false);
                                        listChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    // Only mark keep if the file is present.
                                    if (wifi && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    listChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return listChanged;
        }
        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread and redraws the rows only for a completed run that changed
            // something.
            boolean listChanged = (Boolean) result;
            if (!isCancelled()) {
                if (listChanged && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                }
            }
        }
        @Override
        protected final void onCancelled() {
        }
        Audio490750 activity;
    }

    void refreshList() {
        // The adapter is created once and later only given the new playlist. The saved scroll
        // index is then applied.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                RecyclerAdapter adapter = new RecyclerAdapter(this, this, this, playlist, R.layout.audio_list_row_audio490750);
                recyclerView.setAdapter(adapter);
            } else {
                RecyclerAdapter adapter = (RecyclerAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int visibleIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(visibleIndex);
                }
            }

            if (playlist != null && audioService != null) {
                // The intent's track plays only if the service is stopped, or is paused on another
                // playlist; it is consumed either way. For example, with the service paused on
                // this same list, track 3 from the intent is dropped and playback stays paused.
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else {
                    // Nothing to autoplay leaves autoPlayOnConnect unchanged and returns.
                    if (!autoPlayOnConnect) {
                        return;
                    }
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                }
                autoPlayOnConnect = false;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored shuffle and repeat modes each time the
        // menu opens; any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int shuffleId = getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(shuffleId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(repeatId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds "title (artist, album, genre)" from whichever parts are present, plus the uri for
     * linked items. For example, title "Song", artist "A", no album and genre "Rock" gives "Song
     * (A, Rock)". Without a title, the uri alone is used. The result is wrapped in the listening_to
     * text, or empty when there is neither, so the callers share the app name instead.
     */
    private String describeTrack(AudioItem item) {
        String message = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String genre = item.genre;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasGenre = (genre != null && genre.length() > 0);
                boolean hasExtraInfo = hasArtist || hasAlbum || hasGenre;
                message = title;
                if (hasExtraInfo) {
                    message += " (";
                    if (hasArtist) {
                        message += artist;
                        if (hasAlbum) {
                            message += ", " + album;
                        }
                        if (hasGenre) {
                            message += ", " + genre;
                        }
                    } else {
                        if (hasAlbum) {
                            message += album;
                            if (hasGenre) {
                                message += ", " + genre;
                            }
                        } else if (hasGenre) {
                            message += genre;
                        }
                    }
                    message += ")";
                }
                // The uri follows the closing parenthesis after a space, as in "Song (A) "
                // followed by the uri.
                if (item.shouldShareUri()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    message = item.uri;
                }
            }
        }
        return message.length() > 0 ? getString(R.string.listening_to, message) : "";
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the track index; -1 marks an entry that does not belong to a row and goes
        // to the base class.
        int trackIndex = menuItem.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // Track info keeps the item in pendingItem and shows dialog 3, whose onPrepareDialog
            // starts the lookup.
            case 6: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        item.type.isLiveStream();
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                break;
            }
            case 1: {
                // Each sound type goes straight to the storage-permission step when system
                // settings can be written; otherwise the write-settings prompt comes first.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsAndSet(1, trackIndex);
                    }
                    return true;
                }
                break;
            }
            case 2: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsAndSet(2, trackIndex);
                    }
                    return true;
                }
                break;
            }
            case 3: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsAndSet(3, trackIndex);
                    }
                    return true;
                }
                break;
            }
            case 4: {
                Intent intent = null;
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            String message = describeTrack(item);
                            // An empty description falls back to the listening_to text built from
                            // the app's name.
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Show error.
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            }
            case 11: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets its own IdGenerator request code, since
                        // PendingIntents with the same component, action and request code would
                        // otherwise be merged even when their extras differ.
                        int autoplayId = IdGenerator.next();
                        Playlist list = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.mivorio.dev603083.app924877.audio.action.PLAY", null,
                                Audio490750.this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev603083.app924877.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev603083.app924877.extra.PLAYER_TYPE", 0);
                        if (list != null) {
                            playIntent.putExtra("com.mivorio.dev603083.app924877.extra.PLAYLIST_ID", list.id);
                        }
                        playIntent.putExtra("com.mivorio.dev603083.app924877.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio490750_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev603083.app924877.extra.TITLE", title);
                        }
                        // The play intent carries a PendingIntent that reloads the saved playlist,
                        // together with the playlist id and the manager's action prefix.
                        Intent loadIntent = Audio490750_PlaylistManager.createLoadIntent(this, "Audio490750_playlist.json");
                        playIntent.putExtra("com.mivorio.dev603083.app924877.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent action = PendingIntent.getService(this, autoplayId, playIntent, 0);
                        if (action != null) {
                            // A bound cache service downloads directly with the play intent
                            // attached; otherwise the download request with autoplay is sent to
                            // the cache service by intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true, action);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev603083.app924877.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev603083.app924877.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev603083.app924877.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev603083.app924877.extra.AUTOPLAY_INTENT", action);
                                startService(intent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            // Show error.
                            Toast.makeText(Audio490750.this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                        return true;
                    }
                }
                break;
            }
            case 12: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        // Queues a download of a remote, non-live item, directly or through a
                        // DOWNLOAD intent with autoplay off.
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(item.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev603083.app924877.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev603083.app924877.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev603083.app924877.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            }
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                break;
            }
            case 14:
            case 15: {
                playTrack(trackIndex);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                if (audioService != null && playlist != null) {
                    // Pause and stop apply only when the row is the current track of the playlist
                    // the service holds; otherwise the entry falls through and returns true.
                    boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex);
                    if (isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, Audio490750.this,
                                audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex);
                    if (isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, Audio490750.this,
                                audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            case 18: {
                boolean refresh = false;
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex);
                    if (isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        // Restarting rewinds the service and resets the stored progress for that
                        // row's key. A row that is not playing only has its progress reset, which
                        // needs the cache service.
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemKey(trackIndex), 0);
                        }
                        refresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemKey(trackIndex), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            case 19: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (audioCacheService != null) {
                            // Deletes the cached file directly, or through a DELETE intent when
                            // the cache service is not bound.
                            audioCacheService.deleteCachedFile(item.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev603083.app924877.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev603083.app924877.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1, 2 and 3 finish the pending sound for the track stored in pendingTrackIndex; a
        // denial or empty results set nothing. Other codes go to the base class. Both pending
        // values are always cleared afterwards.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Set up for next request.
        this.requestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 returns from the write-settings screen. The result code is not used;
        // canWriteSettings is checked again, and a granted, still-pending request continues to the
        // storage-permission step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.requestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(this.requestCode, pendingTrackIndex);
                }
            } else {
                // Set up for next request.
                this.requestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
