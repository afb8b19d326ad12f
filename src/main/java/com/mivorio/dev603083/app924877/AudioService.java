/*
 * Keeps one MediaPlayer for the track at the playlist's current index and moves it through
 * Preparing, Playing, Paused and Stopped. Each change goes out as a STATE_CHANGED broadcast and is
 * copied into the playlist's playerState. A PLAY naming a playlist the service does not hold
 * records the request in pendingPlaylistId, sends the caller's load PendingIntent, and waits for a
 * playlist manager to hand the loaded playlist back through the static running reference.
 * Positions go to the bound AudioCacheService on pause, release and completion, and come back as
 * the start position when a track loads.
 */
package com.mivorio.dev603083.app924877;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist's tracks (assets of the playlist's folder, files and remote URLs) with
 * MediaPlayer; a remote track that the audio cache holds plays from its cached file, and a track
 * other than an asset or a live stream keeps its position as its saved progress there. Screens
 * bind to it with the START action, drive it with started intents and hear from it through local
 * broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Each state is broadcast by name(), so renaming a constant changes the STATE extra that
     * screens receive.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Prefix of the actions, extras and broadcasts below; receivers must use the same full
     * strings.
     */
    private static final String P = "com.mivorio.dev603083.app924877.";
    private static final String ACTION_PLAY = P + "audio.action.PLAY";
    private static final String ACTION_PAUSE = P + "audio.action.PAUSE";
    private static final String ACTION_STOP = P + "audio.action.STOP";
    private static final String ACTION_NEXT = P + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = P + "audio.action.PREVIOUS";
    private static final String ACTION_PAUSE_IF_PLAYING = P + "audio.action.PAUSE_IF_PLAYING";
    private static final String ACTION_PLAY_IF_PAUSED = P + "audio.action.PLAY_IF_PAUSED";
    private static final String EXTRA_TRACK_INDEX = P + "extra.TRACK_INDEX";
    /**
     * Read from every started intent that carries it and sent back with each STATE_CHANGED; an
     * intent without it keeps the last value.
     */
    private static final String EXTRA_PLAYER_TYPE = P + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = P + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = P + "extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = P + "extra.TITLE";
    /**
     * A PendingIntent that is sent to have a playlist manager load a playlist the service does not
     * hold yet.
     */
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = P + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_AUDIO_ITEM = P + "extra.AUDIO_ITEM";
    private static final String CHANNEL_ID = "audio_playback";
    /**
     * The id given to startForeground; stopForeground(true) in stop() removes this notification.
     */
    private static final int NOTIFICATION_ID = 1;

    /** The service while it exists, for the playlist managers' static calls. */
    private static volatile AudioService running;

    /** Position (ms) at which the next track starts; reset once used. */
    public int startPosition;
    /**
     * Bound to the main looper, so handOver runs adopt on the main thread whatever thread a
     * playlist manager calls from.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    /**
     * Last PLAYER_TYPE extra seen; zero until an intent sets it.
     */
    private int playerType;
    /** Set when PAUSE_IF_PLAYING paused playback; PLAY_IF_PAUSED resumes only while it holds. */
    private boolean autoResume;
    /** A play request waiting for its playlist to be loaded. */
    private String pendingPlaylistId;
    /**
     * The waiting request's TRACK_INDEX, passed unchanged to playIndex when the playlist arrives.
     */
    private int pendingIndex;
    /**
     * Registered only while a load is pending; clearPendingLoad unregisters it.
     */
    private BroadcastReceiver loadFailureReceiver;
    /** The audio cache, bound as the screens bind it; null until connected. */
    private AudioCacheService cacheService;
    /** The cache key (Playlist.getItemKey) of the loaded track, and whether it plays from its cached file. */
    private String currentKey;
    /**
     * Chosen per track in playIndex; isStreaming uses it to tell cached playback from network
     * playback.
     */
    private boolean playingCachedFile;
    /**
     * The connection arrives asynchronously, so every use of cacheService checks for null, and
     * tracks started before it connects play without cache lookups.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is taken as a ServiceBinder whose serviceReference yields the cache
            // service instance.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /** A playlist manager loaded a playlist: a running service takes it if it is the one it plays or waits for. */
    static void onPlaylistLoaded(Playlist loaded) {
        handOver(loaded);
    }

    /** Same as onPlaylistLoaded, for an expanded playlist. */
    static void onPlaylistExpanded(Playlist expanded) {
        handOver(expanded);
    }

    /**
     * Reads running once into a local, so an onDestroy that clears it meanwhile does not matter;
     * nothing happens without a running service or a playlist.
     */
    private static void handOver(final Playlist newInstance) {
        final AudioService service = running;
        if (service != null && newInstance != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.adopt(newInstance);
                }
            });
        }
    }

    /**
     * A playlist the service waits for is taken at once and its pending index is played. Any other
     * instance replaces the current playlist only if it is a different, non-empty instance of the
     * same playlist that still contains the loaded track; its current index is then moved to that
     * track. Example: the playing uri sits at index 3 of the new instance, so setCurrentIndex(3)
     * runs before the swap.
     */
    private void adopt(Playlist newInstance) {
        if (newInstance.id != null && newInstance.id.equals(pendingPlaylistId)) {
            playlist = newInstance;
            playIndex(pendingIndex);
            return;
        }
        if (newInstance == playlist || !newInstance.isSameAs(playlist) || newInstance.size() == 0) {
            return;
        }
        int index = currentItem == null ? -1 : newInstance.indexOfUri(currentItem.uri);
        // The loaded track is missing from the new instance, so the old instance stays and the
        // track keeps a valid index.
        if (currentItem != null && index < 0) {
            return;
        }
        if (index >= 0) {
            newInstance.setCurrentIndex(index);
        }
        playlist = newInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Set before binding, so playlist managers can reach the service from its creation on.
        running = this;
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A fresh binder for each bind; clients read the service through it.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent has no action, so none of the branches below runs.
        String action = intent == null ? null : intent.getAction();
        if (intent != null) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            // The index advance returns goes to playIndex, which stops when the playlist has no
            // item there.
            playIndex(playlist.advance(Playlist.AdvanceReason.MANUAL));
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
            playIndex(playlist.previous());
        } else if (ACTION_PAUSE_IF_PLAYING.equals(action) && isPlaying()) {
            pause();
            // Marked only when this request did the pausing, so a pause the user chose is not
            // undone by PLAY_IF_PAUSED.
            autoResume = true;
            // The PAUSED broadcast carries the track, which a later PLAY_IF_PAUSED must send back
            // for the resume to happen.
            send(new Intent(P + "broadcast.PAUSED").putExtra(EXTRA_AUDIO_ITEM, currentItem));
        } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            // Resumes only while the automatic pause still holds, the player is paused and the
            // same track is loaded; autoResume is cleared in every case, so a second request does
            // nothing.
            if (autoResume && isPaused() && AudioItem.areSame(item, currentItem)) {
                resume();
            }
            autoResume = false;
        }
        // stopSelf(startId) stops only if no newer start has arrived, and a bound screen keeps the
        // service alive anyway.
        if (state == PlaybackState.Stopped) {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Stopping first saves the position while the cache is still bound.
        stop();
        unbindService(cacheConnection);
        // Cleared only if no newer instance has replaced this one.
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    /**
     * Plays TRACK_INDEX (-1: the current track, else the first in play order). The track already
     * loaded is resumed rather than restarted. A PLAYLIST_ID other than the current playlist's
     * first has the playlist loaded through PLAYLIST_LOAD_INTENT.
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A PLAYLIST_ID other than the current playlist's starts a load, even while something else
        // plays.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            loadAndPlay(intent, playlistId, index);
            return;
        }
        if (playlist == null) {
            return;
        }
        if (index < 0) {
            index = playlist.getCurrentIndex();
        }
        // The requested track is already loaded: a paused one resumes at its position, while a
        // playing or preparing one is left alone. Example: paused at index 2, a PLAY with index -1
        // resolves to 2, matches, and resumes.
        if (state != PlaybackState.Stopped && currentItem != null
                && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            if (state == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        // A negative index here means the playlist has no current track, so advance picks the
        // first in play order.
        playIndex(index < 0 ? playlist.advance(Playlist.AdvanceReason.MANUAL) : index);
    }

    private void loadAndPlay(Intent intent, String playlistId, int index) {
        // Stopping first releases the old track and saves its progress before the wait begins.
        stop();
        String title = intent.getStringExtra(EXTRA_TITLE);
        PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (load == null) {
            fail(title);
            return;
        }
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        setNowPlayingText(title == null ? "" : title);
        // Screens see Preparing and the playlist's title while the load runs.
        setState(PlaybackState.Preparing);
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (prefix != null) {
            // The playlist manager's failure broadcasts share its prefix; either one ends the
            // request through fail.
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loadFailureReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent broadcast) {
                    // nowPlayingText still holds the playlist title set above, since nothing else
                    // changes it while the load is pending.
                    fail(nowPlayingText);
                }
            };
            broadcastManager.registerReceiver(loadFailureReceiver, filter);
        }
        try {
            load.send();
        } catch (PendingIntent.CanceledException e) {
            fail(title);
        }
    }

    /**
     * Called by playIndex and stop, so starting any track or stopping drops a waiting load and its
     * receiver.
     */
    private void clearPendingLoad() {
        pendingPlaylistId = null;
        if (loadFailureReceiver != null) {
            broadcastManager.unregisterReceiver(loadFailureReceiver);
            loadFailureReceiver = null;
        }
    }

    /** Starts the playlist's track at index; an index out of range stops playback. */
    private void playIndex(int index) {
        // Clearing the pending load first keeps a playlist that arrives later from replacing the
        // one chosen here.
        clearPendingLoad();
        AudioItem item = playlist == null ? null : playlist.getItem(index);
        if (item == null) {
            stop();
            return;
        }
        // Must run before currentItem and currentKey change, because releasePlayer saves the
        // position under the old track's key.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        currentKey = playlist.getItemKey(index);
        // Only remote tracks use the cache; assets and local files always play from their own uri.
        playingCachedFile = item.isRemote() && cacheService != null && cacheService.isCached(currentKey);
        // A start position set beforehand wins; otherwise the saved progress is used.
        // keepsProgress has checked cacheService and the currentItem set just above.
        if (startPosition <= 0 && keepsProgress()) {
            startPosition = cacheService.getItem(currentKey).progress;
        }
        // An untitled track shows its uri instead.
        setNowPlayingText(item.title.length() > 0 ? item.title : item.uri);
        send(new Intent(P + "broadcast.TRACK_CHANGED").putExtra(EXTRA_TRACK_INDEX, index));
        setState(PlaybackState.Preparing);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset paths are relative to the playlist folder: folder "rock" and uri "a.mp3"
                // give "rock/a.mp3"; an empty folder gives "a.mp3".
                String path = playlist.folder.length() > 0 ? playlist.folder + "/" + item.uri : item.uri;
                AssetFileDescriptor asset = getAssets().openFd(path);
                try {
                    player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                } finally {
                    // MediaPlayer lets the caller close the descriptor once setDataSource returns,
                    // so the asset is closed right away.
                    asset.close();
                }
            } else {
                player.setDataSource(playingCachedFile ? cacheService.getFilePath(currentKey) : item.uri);
            }
            // Preparation continues in the background and ends in onPrepared or onError.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(nowPlayingText);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        // Cleared after use, so the next track starts from its own saved progress or zero.
        startPosition = 0;
        resume();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The state is still Playing here, so releasePlayer saves the end position; the next line
        // then overwrites it with zero for the same key.
        releasePlayer();
        saveProgress(0); // a finished track starts from the beginning next time
        // A negative index means the playlist has ended; the service stops and ends itself.
        int next = playlist == null ? -1 : playlist.advance(Playlist.AdvanceReason.TRACK_ENDED);
        if (next < 0) {
            stop();
            stopSelf();
        } else {
            playIndex(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(nowPlayingText);
        // Returning true marks the error handled, so MediaPlayer does not call onCompletion after
        // it.
        return true;
    }

    /** Reports that the track (or playlist) titled title cannot be played, and stops. */
    private void fail(String title) {
        stop();
        // stop() has already saved the failed track's position through releasePlayer before this
        // reset.
        startPosition = 0; // the failed track's saved progress is not the next track's start
        send(new Intent(P + "broadcast.ERROR").putExtra(P + "extra.ERROR_MESSAGE",
                getString(R.string.unable_to_play_track, title == null ? "" : title)));
        // The service still lives on while a screen is bound to it.
        stopSelf();
    }

    private void resume() {
        // Only valid on a prepared player; callers reach it from onPrepared or from the Paused
        // state.
        player.start();
        setState(PlaybackState.Playing);
        showNotification();
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            // The paused position is saved at once, so it survives if the service is destroyed
            // while paused.
            saveProgress(player.getCurrentPosition());
            setState(PlaybackState.Paused);
            // Leaves the foreground but keeps the notification, so a paused service can be stopped
            // by the system.
            stopForeground(false);
        }
    }

    private void stop() {
        clearPendingLoad();
        releasePlayer();
        currentItem = null;
        setNowPlayingText("");
        // Only a real change is broadcast, so repeated stops send no extra STATE_CHANGED.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        stopForeground(true);
    }

    private void releasePlayer() {
        if (player != null) {
            // Only a prepared player has a position worth saving; one still preparing is released
            // without saving.
            if (isTrackLoaded()) {
                saveProgress(player.getCurrentPosition());
            }
            player.release();
            player = null;
        }
    }

    /** Whether the loaded track keeps its position in the audio cache: not an asset, not a live stream. */
    private boolean keepsProgress() {
        // Asset tracks and live streams have no resumable position, so they never read or write
        // progress.
        return cacheService != null && currentItem != null && !currentItem.isAsset()
                && !currentItem.type.isLiveStream();
    }

    private void saveProgress(int position) {
        if (keepsProgress()) {
            cacheService.setItemProgress(currentKey, position);
        }
    }

    public void seekTo(int millis) {
        // Seeks only on a prepared player; the POSITION_CHANGED broadcast reports the requested
        // position, not one read back from the player.
        if (isTrackLoaded()) {
            player.seekTo(millis);
            send(new Intent(P + "broadcast.POSITION_CHANGED").putExtra(P + "extra.SEEK_POSITION", millis));
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist carries the state too, so anyone holding the playlist sees it without
            // asking the service.
            playlist.playerState = newState;
        }
        send(new Intent(P + "broadcast.STATE_CHANGED").putExtra(P + "extra.STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void setNowPlayingText(String text) {
        // Unchanged text sends nothing, so repeated calls with the same title cost no broadcast.
        if (!text.equals(nowPlayingText)) {
            nowPlayingText = text;
            send(new Intent(P + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(P + "extra.NOW_PLAYING_TEXT", text));
        }
    }

    private void send(Intent broadcast) {
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(broadcast);
    }

    /** Keeps the service in the foreground with the playing track's title; a tap opens the playlist's screen. */
    private void showNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android O on; creating the same channel again leaves it as it
        // is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(nowPlayingText)
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT).setOngoing(true).setShowWhen(false);
        if (playlist != null && playlist.activityClassName != null) {
            Intent open = new Intent().setClassName(this, playlist.activityClassName)
                    .putExtra("fromNotification", true).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, whose extras are
            // replaced each time the notification is rebuilt.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        startForeground(NOTIFICATION_ID, builder.build());
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The playlist that PLAY, NEXT and PREVIOUS act on; the loaded track plays on until replaced. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Playing a track from the network. */
    public boolean isStreaming() {
        // A remote track playing from its cached file does not count as streaming.
        return isPlaying() && currentItem != null && currentItem.isRemote() && !playingCachedFile;
    }

    /** A track is prepared, playing or paused. */
    public boolean isTrackLoaded() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** Position in ms, -1 without a loaded track. */
    public int getCurrentPosition() {
        // The player is non-null whenever a track is loaded, since releasePlayer and stop both
        // clear state or player together.
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    /** Duration in ms, -1 without a loaded track. */
    public int getDuration() {
        return isTrackLoaded() ? player.getDuration() : -1;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.PlaylistOrder getPlaylistOrder() {
        return playlist == null ? Playlist.PlaylistOrder.SEQUENTIAL : playlist.order;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
