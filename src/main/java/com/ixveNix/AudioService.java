package com.ixveNix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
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
 * Plays the tracks of a playlist with one MediaPlayer: asset tracks from the playlist's folder in
 * the app's assets, URL tracks by streaming. Clients bind to reach it directly and send it the
 * action intents below; it reports every change through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    enum State {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    private static final String ACTION_PLAY = "com.ixveNix.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.ixveNix.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.ixveNix.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.ixveNix.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.ixveNix.audio.action.NEXT";
    private static final String ACTION_START = "com.ixveNix.audio.action.START";

    private static final String EXTRA_TRACK_INDEX = "com.ixveNix.extra.TRACK_INDEX";

    private static final String BROADCAST_STATE_CHANGED = "com.ixveNix.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.ixveNix.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED =
            "com.ixveNix.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.ixveNix.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.ixveNix.broadcast.ERROR";

    private static final String CHANNEL_ID = "audio_playback";

    /**
     * How many times a failing stream is opened again before the error is reported.
     */
    private static final int MAX_RETRIES = 2;

    /**
     * The live instance, between onCreate and onDestroy.
     */
    private static AudioService instance;

    /**
     * Attempts made to open the current track again after a player error, since the track was
     * chosen.
     */
    int retryCount;

    private Playlist playlist;
    private MediaPlayer player;
    private State state = State.Stopped;
    private AudioItem currentItem;
    private boolean autoPlay;
    private LocalBroadcastManager broadcastManager;

    /**
     * A loaded playlist goes to a live service that has no tracks to play. A playlist without
     * items (the shell of an expansion still to come) is never handed over. The manager calls
     * from its worker thread; playlists are used on the main thread only.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        offerPlaylist(loaded);
    }

    static void onPlaylistExpanded(Playlist expanded) {
        offerPlaylist(expanded);
    }

    private static void offerPlaylist(final Playlist offered) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && offered.size() > 0
                        && (service.playlist == null || service.playlist.size() == 0)) {
                    service.playlist = offered;
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new AudioBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            } else if (state == State.Paused) {
                resume();
            }
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                retryCount = 0;
                startCurrentItem();
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                retryCount = 0;
                startCurrentItem();
            }
        } else if (ACTION_START.equals(action)) {
            // With auto play on, a stopped service starts the playlist's current track.
            if (autoPlay && state == State.Stopped) {
                play(-1);
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays the track at index. The track already loaded keeps playing, or resumes when paused;
     * an invalid index means the playlist's current track, or the first one.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex())
                    ? playlist.getCurrentIndex() : 0;
        }
        if (state != State.Stopped && AudioItem.same(currentItem, playlist.getItem(index))) {
            playlist.setCurrentIndex(index);
            if (state == State.Paused) {
                resume();
            }
            return;
        }
        playlist.setCurrentIndex(index);
        startCurrentItem();
    }

    private void resume() {
        player.start();
        setState(State.Playing);
    }

    /**
     * Opens the playlist's current track and prepares it; onPrepared starts it.
     */
    private void startCurrentItem() {
        AudioItem item = playlist.getCurrentItem();
        if (player == null) {
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else {
            player.reset();
        }
        currentItem = item;
        setState(State.Preparing);
        sendNowPlayingText(getNowPlayingText());
        Intent trackIntent = new Intent(BROADCAST_TRACK_CHANGED);
        trackIntent.putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        broadcastManager.sendBroadcast(trackIntent);
        try {
            if (item.isUrl()) {
                player.setDataSource(item.uri);
            } else {
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                        afd.getLength());
                afd.close();
            }
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            fail(item);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // One track repeats, all tracks wrap; with repeat off the end of the playlist stops.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            retryCount = 0;
            startCurrentItem();
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (currentItem != null && currentItem.isUrl() && retryCount < MAX_RETRIES) {
            retryCount++;
            startCurrentItem();
        } else {
            fail(currentItem);
        }
        return true;
    }

    /**
     * Stops, then reports that the track could not be played. The error comes last, so the
     * message is what a client shows.
     */
    private void fail(AudioItem item) {
        stopPlayback();
        Intent errorIntent = new Intent(BROADCAST_ERROR);
        errorIntent.putExtra("com.ixveNix.extra.ERROR_MESSAGE",
                getString(R.string.error_playing_track, titleOf(item)));
        broadcastManager.sendBroadcast(errorIntent);
    }

    private void stopPlayback() {
        releasePlayer();
        currentItem = null;
        setState(State.Stopped);
        // Empty text: nothing is playing.
        sendNowPlayingText("");
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        // In the foreground while playing; a paused track keeps its notification.
        if (newState == State.Playing) {
            startForeground(R.id.audio_playback_notification, buildNotification());
        } else if (newState == State.Paused) {
            stopForeground(false);
        } else if (newState == State.Stopped) {
            stopForeground(true);
        }
        Intent stateIntent = new Intent(BROADCAST_STATE_CHANGED);
        stateIntent.putExtra("com.ixveNix.extra.STATE", newState.name());
        broadcastManager.sendBroadcast(stateIntent);
    }

    private void sendNowPlayingText(String text) {
        Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra("com.ixveNix.extra.NOW_PLAYING_TEXT", text);
        broadcastManager.sendBroadcast(textIntent);
    }

    /**
     * Opens the playlist's screen, whose class name is the playlist's id.
     */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getNowPlayingText())
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOngoing(true)
                .setShowWhen(false);
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setClassName(this, playlist.id);
            intent.putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private static String titleOf(AudioItem item) {
        return item.title != null && item.title.length() > 0 ? item.title : item.uri;
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /**
     * A copy of the playlist being played (a reloaded one) keeps the playing track current.
     */
    void setPlaylist(Playlist playlist) {
        if (isActive() && playlist != null && playlist.isSame(this.playlist)) {
            int index = playlist.items.indexOf(currentItem);
            if (index != -1) {
                playlist.setCurrentIndex(index);
            }
        }
        this.playlist = playlist;
    }

    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * Moves within the loaded track; the new position is broadcast.
     */
    void seekTo(int position) {
        if (state == State.Playing || state == State.Paused) {
            player.seekTo(position);
            Intent positionIntent = new Intent(BROADCAST_POSITION_CHANGED);
            positionIntent.putExtra("com.ixveNix.extra.SEEK_POSITION", position);
            broadcastManager.sendBroadcast(positionIntent);
        }
    }

    State getState() {
        return state;
    }

    boolean isActive() {
        return state != State.Stopped;
    }

    boolean isPlaying() {
        return state == State.Playing;
    }

    boolean isPaused() {
        return state == State.Paused;
    }

    boolean isStopped() {
        return state == State.Stopped;
    }

    boolean isStreaming() {
        return state != State.Stopped && currentItem.isUrl();
    }

    /**
     * The position in ms in the loaded track, or -1 when none is prepared.
     */
    int getPosition() {
        return state == State.Playing || state == State.Paused
                ? player.getCurrentPosition() : -1;
    }

    /**
     * The length in ms of the loaded track, or -1 when it is unknown.
     */
    int getDuration() {
        return state == State.Playing || state == State.Paused ? player.getDuration() : -1;
    }

    /**
     * The loaded track's title (its uri when it has none), or the no-track text when idle.
     */
    String getNowPlayingText() {
        return state != State.Stopped ? titleOf(currentItem) : getString(R.string.no_track);
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
