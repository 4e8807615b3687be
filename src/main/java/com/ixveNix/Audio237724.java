/*
 * Shows one audio playlist as a list and drives playback through a bound AudioService, with a
 * second bound AudioCacheService tracking downloaded copies of the tracks. The playlist is built
 * in one of two ways. It is built synchronously from four string-array resources, or it is loaded
 * or expanded by the Audio237724_PlaylistManager service, which reports back through local
 * broadcasts. Each new playlist is shown in the RecyclerView and then reconciled with whatever
 * playlist the audio service already holds. Player state comes back as local broadcasts to
 * AudioServiceReceiver, which updates the seek bar, the title, the play and pause buttons and the
 * list. The order of calls follows the lifecycle: onStart binds both services and registers three
 * receivers, and onStop saves the playlist, unbinds and unregisters.
 */
package com.ixveNix;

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
import android.content.res.Resources;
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
import java.util.ArrayList;

/**
 * Receives clicks from the music control buttons itself, and receives track taps and track
 * long-press menus from AudioListAdapter through the two listener interfaces, so the adapter is
 * always constructed with this activity as both listeners.
 */
public class Audio237724 extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.OnTrackSelectedListener,
        AudioListAdapter.OnTrackContextListener {

    /**
     * Static, so every instance of this activity shares one checker; it is consulted only by
     * isParentReachable with the "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * These two keys live in the named preferences file returned by getPrefs; the values are enum
     * names written with name() and read back with valueOf.
     */
    private static final String PREFERENCES_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREFERENCES_REPEAT_MODE = "REPEAT_MODE";
    /**
     * These three keys live in the activity's own preferences from getPreferences and are written
     * together by saveListPosition; only the list index is read back, by restoreListPosition.
     */
    private static final String PREFERENCES_PLAYLIST_INDEX = "listIndex";
    private static final String PREFERENCES_PLAYER_STATE = "playerState";
    private static final String PREFERENCES_CURRENT_TRACK = "currentTrack";

    /**
     * Ids for the managed dialogs: onCreateDialog builds each one once, and onPrepareDialog fills
     * or starts work for it every time showDialog is called.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * The progress dialog shown while a task fetches track details; when the task reports back,
     * showTrackInfo removes it and shows DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Passed to startActivityForResult for the system write-settings screen and answered in
     * onActivityResult, a different callback from the storage-permission codes below.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * These three codes do double duty: they are the permission request codes that come back to
     * onRequestPermissionsResult, and they select the RingtoneManager type in requestSetSound and
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND = 3;

    /**
     * The cache file name that the cache service is switched to when it connects.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /**
     * The file the playlist manager saves to and loads from; the same name goes into the save,
     * load and expand intents and into the load intent embedded in download-and-play requests.
     */
    private static final String PLAYLIST_SAVE_FILE = "Audio237724_playlist.json";
    /**
     * Intent extra read in onCreate; it holds a track index to start once both the playlist and
     * the audio service are available, with -1 meaning none.
     */
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * Keys for the instance-state bundle, written by onSaveInstanceState and read back in
     * onCreate; the strings only have to stay distinct from one another.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Also instance-state keys; they carry the refresh spinner and refresh-menu flags across
     * recreation.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    private static boolean sEnabled = true;

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 milliseconds; passed as the maximum age when asking the
     * playlist manager to load the saved playlist.
     */
    private static final long MILLISECS_PER_DAY = 1000L * 60L * 60L * 24L;

    /**
     * Background colour from the toolbar swatch, applied to the inflated music controls bar.
     */
    private int toolbarColor;
    /**
     * -1 means not looked up yet; onCreate fills it once from AppUtils, and it supplies the app
     * label used as fallback share text.
     */
    int labelId = -1;
    /**
     * The sound assignment in progress while permission dialogs are open: the request code picks
     * ringtone, notification or alarm, and the slot is the playlist index. -1 in both fields means
     * nothing is pending, and every dialog outcome resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestSlot = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist shown in the list. It may be replaced by the service's own instance when the
     * two match on connection, or by a playlist the manager has loaded or expanded.
     */
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Non-null from the moment a refresh starts until onStop clears it, so startCacheRefresh runs
     * at most one refresh per start even after the task has finished.
     */
    private CacheRefreshTask cacheRefreshTask;
    private TextView titleView;
    /**
     * The last text passed to setTrackTitle. It is saved in the instance state and compared with
     * the no_track string to decide whether a title may be overwritten or blanked.
     */
    private String statusText;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Null when the options menu has not been created yet or the refresh item was removed;
     * showRefreshItem then records the request in progressWhenReady instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * One Toast is reused by showToast, so a new message replaces the text of the previous one.
     */
    private Toast toast = null;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog; it is saved while the dialog is showing and
     * reapplied after the description is set.
     */
    int trackInfoScrollY;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can still be
     * non-null after onStop has unbound.
     */
    private AudioService audioService;
    /**
     * True only between onServiceConnected and onStop or a disconnect.
     */
    private boolean serviceBound = false;
    /**
     * Stops onStart from issuing a second bindService while an earlier bind is still waiting for
     * its connection; it is reset in onStop.
     */
    private boolean bindRequested = false;
    private AudioCacheInterface pendingTask;
    /**
     * Feature switches, all true here: they decide which context-menu entries are added and
     * whether the share action is kept in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Records that the refresh spinner was requested before the menu item existed;
     * onCreateOptionsMenu checks it and shows the spinner once the item is available.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable.
     */
    private boolean refreshNeeded;
    /**
     * True when the playlist comes through the playlist manager rather than being built inline; it
     * enables saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, whichever of onServiceConnected and refreshPlaylistView first sees both a
     * playlist and a service plays track 0 and clears the flag; onCreate starts it as false.
     */
    private boolean expandPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    /**
     * Phase of the blink toggle: the next blink run shows the current-time view when true and
     * hides it when false.
     */
    private boolean titleBlinkOn = false;
    /**
     * Display rotation captured in onCreate; it stays -1 if no display is returned.
     */
    private int displayRotation = -1;
    /**
     * Created with the activity, so its runnables run on the main thread; track-info callbacks
     * post their dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Copied from the AUTO_PLAY_TRACK extra, then reset to -1 once it has been handled so the same
     * track is not started twice.
     */
    private int autoPlayTrack = -1;
    /**
     * Texts shown by the track-info dialog. showTrackInfo fills them, onPrepareDialog reads them,
     * and they survive recreation through the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched. It is saved as a Parcelable, so a recreated
     * activity can tell that a fetch was in progress and load the playlist with a zero maximum
     * age.
     */
    AudioItem pendingItem;
    /**
     * The running detail fetch; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared by showTrackInfo.
     */
    TrackInfoTask infoTask;
    /**
     * Compared by isNewHtml with a live stream's URI, and when they match, the network fetch is
     * skipped and empty info is shown; volatile makes a write from any thread visible to the next
     * read.
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog is up; the OK button and cancel clear it. It is saved so a
     * recreated dialog is filled again, and it also forces a zero maximum age on the playlist load
     * in onCreate.
     */
    boolean showingTrackInfo;
    /**
     * Set when the cache service connects and cleared in onStop; every menu action checks it and
     * falls back to sending an intent to AudioCacheService when it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Connection for AudioService. Its callback is where the playlist held by the activity and the
     * one held by the service are reconciled after every bind.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service, whose get() result can be null; every
            // later use below checks for that.
            audioService = (AudioService) ((AudioBinder) binder).serviceRef.get();
            serviceBound = true;
            // Shows the service's current state at once instead of waiting for its next broadcast.
            updateControls();

            // If the service is paused on this playlist, resume the current-time blink that a
            // pause broadcast would normally have started.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.State.Paused) {
                    startTitleBlink();
                }
            }

            // Reconciles the two playlists. An empty service gets this playlist without auto-play.
            // A service holding the same playlist hands its instance to the activity and the
            // adapter, so both share one current index. A service holding a different playlist is
            // left as it is.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else {
                    boolean playlistsMatch = playlist.isSame(servicePlaylist);
                    if (playlistsMatch) {
                        // Adopting the service's object rather than pushing ours keeps its
                        // position and player state intact.
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A track requested by the launching intent takes priority over expandPending;
                // both are consumed here so that refreshPlaylistView does not start playback a
                // second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    expandPending = false;
                } else if (expandPending) {
                    playTrack(0);
                    expandPending = false;
                }
            }

            // Mode indicators are refreshed here because getShuffleMode and getRepeatMode may fall
            // back to the service when preferences are unavailable.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. On connect it selects this activity's cache file, may ask
     * AudioCacheLoader to merge a second file, and starts the cache refresh.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((AudioBinder) binder).serviceRef.get();
            cacheBound = true;

            AudioCacheService service = audioCacheService;
            // If the service already has a cache under a different non-empty name, that cache is
            // registered and saved before switching to CACHE_FILENAME. A loaded cache with no name
            // is switched with true. No cache at all is switched with false.
            if (CACHE_FILENAME.length() > 0) {
                if (service.cache != null) {
                    if (!CACHE_FILENAME.equals(service.currentFilename)) {
                        if (service.currentFilename != null && service.currentFilename.length() > 0) {
                            AudioCacheService.registerCache(service.currentFilename, service.cache);
                            service.saveCache(service.currentFilename);
                            service.selectCache(CACHE_FILENAME, false);
                        } else {
                            service.selectCache(CACHE_FILENAME, true);
                        }
                    }
                } else {
                    service.selectCache(CACHE_FILENAME, false);
                }
            }

            // Unless the service reports this second file as not found, or it is already the
            // current file, AudioCacheLoader is started with the merge-and-delete extra set for
            // it.
            if ("Audio237724_cache.dat".length() > 0) {
                if (!AudioCacheService.isNotFound(service, "Audio237724_cache.dat")) {
                    if (!"Audio237724_cache.dat".equals(service.currentFilename)) {
                        Intent loadIntent = new Intent(service, AudioCacheLoader.class);
                        loadIntent.putExtra(
                                "com.ixveNix.extra.FILENAME",
                                "Audio237724_cache.dat");
                        loadIntent.putExtra(
                                "com.ixveNix.extra.MERGE_AND_DELETE",
                                true);
                        service.startService(loadIntent);
                    }
                }
            }
            // One of two triggers for the refresh; the other is refreshPlaylistView. Whichever
            // runs second finds both the cache service and the playlist present.
            startCacheRefresh();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Drops the pending cache work along with the binding.
            pendingTask = null;
        }
    };

    // Toggles the current time view to make it blink while playback is paused.
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
        @Override
        public final void run() {
            // Each run flips the view: with titleBlinkOn false it hides the time and sets the
            // flag, and the next run shows it again, so two runs make one blink.
            if (currentTimeView != null) {
                if (titleBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Polls the service position about once a second. It posts itself again only while the service
     * reports playing, so a pause or stop ends the polling on its own.
     */
    private Runnable seekRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // -1 from getPosition means no position is known, and the time label then
                    // reads 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    // updateControls also posts this runnable when playback is active.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item. With a title it gives "Title (Artist, Album, Year)" and
     * leaves out empty parts and the parentheses when all three are empty. For URL items it
     * appends a space and the URI. Without a title it uses the URI alone. For example, title
     * "Song" with only album "LP" and year "1999" gives "Song (LP, 1999)".
     */
    private String getTrackDescription(AudioItem item) {
        String trackInfo = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                // Each part counts only when it is non-null and non-empty.
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                // Artist leads when present, otherwise album, otherwise year; the parts after the
                // first are joined with ", ".
                if (hasArtist || hasAlbum || hasYear) {
                    trackInfo = trackTitle + " (";
                    if (hasArtist) {
                        trackInfo += trackArtist;
                        if (hasAlbum) {
                            trackInfo += ", " + trackAlbum;
                        }
                        if (hasYear) {
                            trackInfo += ", " + trackYear;
                        }
                    } else if (hasAlbum) {
                        trackInfo += trackAlbum;
                        if (hasYear) {
                            trackInfo += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        trackInfo += trackYear;
                    }
                    trackInfo += ")";
                } else {
                    trackInfo = trackTitle;
                }
                // Only URL items get the address appended, so a file-backed track shares just its
                // description.
                if (item.isUrl()) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }
                    trackInfo += item.uri;
                }
            } else {
                // With no title, the URI is the whole description; with neither, trackInfo stays
                // empty.
                String trackUrl = item.uri;
                if (trackUrl != null && trackUrl.length() > 0) {
                    trackInfo = item.uri;
                }
            }
        }
        // The description is always wrapped in the listening_to format string.
        return getString(R.string.listening_to, trackInfo);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                // The result code is not used; whether writing is allowed is checked again
                // directly.
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRequestSlot != -1) {
                        requestSetSound(pendingRequestCode, pendingRequestSlot);
                    }
                } else {
                    // Clearing here means a later permission callback cannot act on a request the
                    // user abandoned.
                    pendingRequestCode = -1;
                    pendingRequestSlot = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio237724_activity_title);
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
    protected boolean isParentReachable() {
        // Uses the shared static checker with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the music control buttons. Play, pause and stop send action intents to the service
     * class through startService, using the action strings the bound service supplies, so those
     * buttons do nothing until the service is bound. Previous and next drive the service when it
     * is playing this playlist; otherwise they only move the local cursor.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // The play button first hands this playlist to the service and resets its retry count,
            // so the play intent's track index refers to this list; without a playlist it sends
            // index 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent playIntent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    playIntent.putExtra(
                            "com.ixveNix.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    // Every play request in this class sends player type 0.
                    playIntent.putExtra(
                            "com.ixveNix.extra.PLAYER_TYPE",
                            0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause reuses the service's own pause action, so the service decides how to
                    // toggle.
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // isPlayingPlaylist is true only when audioService is non-null, so the service
                // calls in this branch are covered.
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    // Nothing plays here: only the local playlist's current index moves, and the
                    // list is redrawn to show the new selection.
                    playlist.previous();
                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Same three-way split as previous: the service advances when it is playing this
                // playlist; otherwise the local cursor moves with a MANUAL advance reason.
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter dataAdapter = recyclerView.getAdapter();
                    if (dataAdapter != null) {
                        dataAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as
                // on and is switched off.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
                // naming the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Second step of setting a sound, after the write-settings check. It records the request so
     * the permission callback knows which slot to use. Without storage permission it shows a
     * rationale dialog when the system asks for one and otherwise requests the permission straight
     * away. With permission already granted it sets the sound at once and clears the pending
     * request.
     */
    private void requestSetSound(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingRequestSlot = position;
        // The request code is reused as the permission request code, so onRequestPermissionsResult
        // can map it back to a sound type.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dlg, int button) {
                                switch (button) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // The permission is requested with the recorded pending
                                        // code, which equals requestCode unless another request
                                        // replaced it while the dialog was open.
                                        ActivityCompat.requestPermissions(
                                                Audio237724.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    // The negative button and any other button drop the request;
                                    // the cancel listener below covers back presses and touches
                                    // outside the dialog.
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestSlot = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dlg) {
                                pendingRequestCode = -1;
                                pendingRequestSlot = -1;
                            }
                        });
            } else {
                // No rationale is needed, so the system permission prompt appears directly.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes other than the three sound codes set nothing, but the pending request is still
            // cleared.
            switch (requestCode) {
                case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestSlot = -1;
        }
    }

    /**
     * Context-menu actions for one track. The item id carries the playlist position, and the group
     * id selects the action: 1 to 3 set sounds, 4 shares, 6 shows details, 11 downloads and plays,
     * 12 downloads, 13 cancels a download, 14 and 15 play, 16 sends pause, 17 stops, 18 resets the
     * saved position and 19 deletes the cached copy. Each of these groups returns true even when a
     * disabled flag or a missing playlist means nothing happened.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An id of -1 carries no position, so the item goes to the base class.
        if (itemId != -1) {
            // onCreateTrackContextMenu here adds groups 1, 2, 3, 4 and 6.
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        // If system settings can be written, the flow goes straight to the
                        // storage-permission step; otherwise the user is first sent to grant
                        // write-settings, and onActivityResult resumes from there.
                        if (canWriteSettings()) {
                            requestSetSound(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, itemId);
                        }
                    }
                    return true;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSetSound(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, itemId);
                        }
                    }
                    return true;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSetSound(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, itemId);
                        }
                    }
                    return true;
                case 4:
                    // The share intent is built only for an existing item, and the failure toasts
                    // cover a missing playlist or an item that cannot be found.
                    Intent shareIntent = null;
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(itemId);
                            if (selectedItem != null) {
                                String trackDescription = getTrackDescription(selectedItem);
                                // If the description comes out empty, the share falls back to the
                                // listening_to text with the app label.
                                if (trackDescription.length() == 0) {
                                    trackDescription = getString(R.string.listening_to, AppUtils.getLabel(this, labelId));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackDescription);
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    return true;
                case 6:
                    // Only records the item and opens the progress dialog; the fetch itself starts
                    // in onPrepareDialog.
                    if (playlist != null) {
                        AudioItem trackInfoItem = playlist.getItem(itemId);
                        if (trackInfoItem != null) {
                            pendingItem = trackInfoItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    return true;
                case 11:
                    if (playlist != null) {
                        AudioItem playItem = playlist.getItem(itemId);
                        // Download-and-play applies only to downloadable items that are not live
                        // streams.
                        if (playItem != null && playItem.isDownloadable() && !playItem.type.isLiveStream()) {
                            // Two separate generated request codes keep this PendingIntent and the
                            // nested load PendingIntent distinct, because PendingIntents that
                            // match on intent and request code are shared even when their extras
                            // differ.
                            int nextRequestCode = RequestCodeGenerator.next();
                            String trackTitle = playItem.title;

                            // This play request is sent once the download completes. It carries
                            // the track index, the playlist id, the manager's action prefix and
                            // the title, so it can be served even if this activity is gone.
                            Intent audioPlayIntent = new Intent(
                                    "com.ixveNix.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            audioPlayIntent.putExtra(
                                    "com.ixveNix.extra.TRACK_INDEX",
                                    itemId);
                            audioPlayIntent.putExtra(
                                    "com.ixveNix.extra.PLAYER_TYPE",
                                    0);
                            if (playlist != null) {
                                audioPlayIntent.putExtra(
                                        "com.ixveNix.extra.PLAYLIST_ID",
                                        playlist.id);
                            }
                            audioPlayIntent.putExtra(
                                    "com.ixveNix.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio237724_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                audioPlayIntent.putExtra(
                                        "com.ixveNix.extra.TITLE",
                                        trackTitle);
                            }

                            // A nested PendingIntent that loads the saved playlist file travels
                            // inside the play request.
                            Intent loadIntent = Audio237724_PlaylistManager.createLoadIntent(
                                    this,
                                    PLAYLIST_SAVE_FILE);
                            audioPlayIntent.putExtra(
                                    "com.ixveNix.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(
                                            this,
                                            RequestCodeGenerator.next(),
                                            loadIntent,
                                            0));

                            // Flags 0 give a plain PendingIntent wrapping the play request.
                            PendingIntent downloadPlayIntent = PendingIntent.getService(
                                    this,
                                    nextRequestCode,
                                    audioPlayIntent,
                                    0);

                            if (downloadPlayIntent != null) {
                                // When bound, the download goes through the service object with
                                // autoplay set. Otherwise a DOWNLOAD intent carries the same URI,
                                // autoplay flag and PendingIntent, and starting it creates the
                                // service if needed.
                                if (audioCacheService != null) {
                                    audioCacheService.download(
                                            playItem.uri,
                                            false,
                                            true,
                                            downloadPlayIntent);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.ixveNix.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra(
                                            "com.ixveNix.extra.FROM_URI",
                                            playItem.uri);
                                    downloadIntent.putExtra(
                                            "com.ixveNix.extra.AUTOPLAY",
                                            true);
                                    downloadIntent.putExtra(
                                            "com.ixveNix.extra.AUTOPLAY_INTENT",
                                            downloadPlayIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true;
                case 12:
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(itemId);
                        // Same eligibility as download-and-play; the download is started without
                        // autoplay.
                        if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(downloadItem.uri);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.ixveNix.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.ixveNix.extra.FROM_URI",
                                        downloadItem.uri);
                                downloadIntent.putExtra(
                                        "com.ixveNix.extra.AUTOPLAY",
                                        false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    return true;
                case 13:
                    // Cancelling needs the bound cache service, because it reads the item's status
                    // and the current cache file name from the service.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem cancelItem = playlist.getItem(itemId);
                        if (cancelItem != null) {
                            AudioCacheService service = audioCacheService;
                            String itemUrl = cancelItem.uri;
                            if (service.cache != null && itemUrl != null && itemUrl.length() > 0) {
                                CacheItem.Status status = service.cache.getStatus(itemUrl);
                                // A cancel is sent to FileDownloader only for items still queued
                                // or downloading; other states are ignored.
                                if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                    Intent cancelIntent = new Intent(
                                            "com.ixveNix.FileDownloader.action.CANCEL",
                                            null,
                                            service.getApplicationContext(),
                                            FileDownloader.class);
                                    cancelIntent.putExtra(
                                            "com.ixveNix.extra.FROM_URI",
                                            itemUrl);
                                    // The cancel request also carries the current time and the
                                    // cache file name.
                                    cancelIntent.putExtra(
                                            "com.ixveNix.extra.TIMESTAMP",
                                            System.currentTimeMillis());
                                    cancelIntent.putExtra(
                                            "com.ixveNix.extra.AUDIO_CACHE_FILENAME",
                                            service.currentFilename);
                                    service.startService(cancelIntent);
                                }
                            }
                        }
                    }
                    return true;
                // Both groups simply play the chosen track.
                case 14:
                case 15:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case 16:
                    // Pause and stop act only when the service holds this playlist and the chosen
                    // item is its current one, so a menu on another row cannot interrupt the
                    // playing track.
                    if (audioService != null && playlist != null) {
                        boolean playingRequestedTrack;
                        if (playlist.isSame(audioService.getPlaylist())) {
                            playingRequestedTrack = playlist.isCurrentIndex(itemId);
                        } else {
                            playingRequestedTrack = false;
                        }
                        // Before sending the pause action, the retry count is reset and auto-play
                        // turned off.
                        if (playingRequestedTrack) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            Intent continueIntent = new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(continueIntent);
                        }
                    }
                    return true;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean playingRequestedTrack;
                        if (playlist.isSame(audioService.getPlaylist())) {
                            playingRequestedTrack = playlist.isCurrentIndex(itemId);
                        } else {
                            playingRequestedTrack = false;
                        }
                        if (playingRequestedTrack) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    return true;
                case 18:
                    // Resetting the position seeks the service to 0 when the item is the current
                    // one, and it always clears the stored progress for the item's key when the
                    // cache service is bound. The list is redrawn only if one of these happened.
                    boolean resetPositionSucceeded = false;
                    if (audioService != null && playlist != null) {
                        boolean playingRequestedTrack;
                        if (playlist.isSame(audioService.getPlaylist())) {
                            playingRequestedTrack = playlist.isCurrentIndex(itemId);
                        } else {
                            playingRequestedTrack = false;
                        }
                        if (playingRequestedTrack) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(
                                        playlist.getItemKey(itemId),
                                        0);
                            }
                            resetPositionSucceeded = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(
                                    playlist.getItemKey(itemId),
                                    0);
                            resetPositionSucceeded = true;
                        }
                        if (resetPositionSucceeded) {
                            RecyclerView.Adapter dataAdapter = recyclerView.getAdapter();
                            if (dataAdapter != null) {
                                dataAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                // Deletes the cached copy, through the bound service or through a DELETE intent
                // when unbound.
                case 19:
                    if (playlist != null) {
                        AudioItem deleteItem = playlist.getItem(itemId);
                        if (deleteItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCacheItem(deleteItem.uri);
                            } else {
                                Intent deleteIntent = new Intent(
                                        "com.ixveNix.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra(
                                        "com.ixveNix.extra.FROM_URI",
                                        deleteItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    return true;
                // Unknown groups go to the base class so its own context items still work.
                default:
                    return super.onContextItemSelected(item);
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * First step of setting a sound when system settings cannot be written. It records the request
     * and asks for confirmation. OK opens the system screen for this package, and the result
     * returns to onActivityResult with REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(final int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingRequestSlot = position;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dlg, int button) {
                        switch (button) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI opens the setting page for this app's package.
                                intent.setData(Uri.parse("package:com.ixveNix"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                // Declining, or any button other than OK, clears the pending
                                // request so no later callback acts on it.
                                pendingRequestCode = -1;
                                pendingRequestSlot = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        pendingRequestCode = -1;
                        pendingRequestSlot = -1;
                    }
                });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the screen, restores saved state, then obtains the playlist. An expandable
        // playlist is loaded through the manager service, and a fixed one is built inline from
        // resources. The order matters: the recycler and layout manager must exist before
        // refreshPlaylistView runs at the end of the inline branch.
        super.onCreate(savedInstanceState);

        // Obtained first, because onStart registers all three receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio237724_activity_title);

        // The music controls layout is inflated in place of the stub.
        ViewStub musicControlsStub = findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id set in the inflated layout instead of replacing it.
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflatedView = musicControlsStub.inflate();
            if (inflatedView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are kept in fields because updatePlayPauseButtons toggles
        // their visibility on every state change.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        // One local variable is reused for the remaining control buttons, which need only click
        // listeners.
        ImageButton controlButton = findViewById(R.id.prev);
        if (controlButton != null) {
            controlButton.setOnClickListener(this);
        }
        controlButton = findViewById(R.id.next);
        if (controlButton != null) {
            controlButton.setOnClickListener(this);
        }
        controlButton = findViewById(R.id.indicator_shuffle);
        if (controlButton != null) {
            controlButton.setOnClickListener(this);
        }
        controlButton = findViewById(R.id.indicator_repeat);
        if (controlButton != null) {
            controlButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // The list's size does not change with adapter content, so item changes do not trigger a
        // layout of the RecyclerView itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Kept from any earlier value; -1 means it has not been looked up.
        if (labelId == -1) {
            labelId = AppUtils.getLabelId(this);
        }

        // Set when the saved state held an item whose details were still being fetched.
        boolean recentTrackInfo = false;
        // Restores the dialog texts, the refresh flags and the status text; the title view is
        // updated at once from the restored status.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null) {
                recentTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        // A launching intent may request a track to auto-play.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Always starts false here.
        expandPending = false;

        // If the manager is already loading or expanding, its broadcast will deliver the playlist,
        // so no new request is made.
        if (!Audio237724_PlaylistManager.isLoadingOrExpanding(this)) {
            // An expandable playlist is loaded from the saved file, and the refresh action is
            // enabled for it.
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                refreshNeeded = true;
                // While the info dialog is showing or a fetch was pending, the load asks for a
                // maximum age of 0 instead of one day.
                final long maxAge = (showingTrackInfo || recentTrackInfo) ? 0L
                        : MILLISECS_PER_DAY;
                startPlaylistLoad(maxAge);
            } else {
                // A fixed playlist is built here synchronously from four parallel resource arrays,
                // one element per track.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio237724/playlist_13";
                expander.state = Playlist.PlaylistExpander.ExpandState.RUNNING;
                Resources r = getResources();
                String[] files = r.getStringArray(R.array.Audio237724_track_files);
                String[] titles = r.getStringArray(R.array.Audio237724_track_titles);
                String[] descriptions = r.getStringArray(R.array.Audio237724_track_descriptions);
                String[] trackTypes = r.getStringArray(R.array.Audio237724_track_types);

                expander.items = null;
                expander.state = Playlist.PlaylistExpander.ExpandState.RUNNING;
                buildItems:
                {
                    // All four arrays must be present and the same length, or the item list stays
                    // null; for example, three files with two descriptions gives no items. Even
                    // then the block runs on and sets the timestamp and COMPLETE.
                    if (files != null && titles != null && descriptions != null && trackTypes != null) {
                        if (files.length == titles.length
                                && files.length == descriptions.length
                                && files.length == trackTypes.length) {
                            expander.items = new ArrayList<>(files.length);
                            for (int i = 0, count = files.length; i < count; i++) {
                                // A cancelled expansion leaves the playlist without timestamp and completion state.
                                if (expander.state == Playlist.PlaylistExpander.ExpandState.CANCELLED) {
                                    break buildItems;
                                }
                                String filename = files[i];
                                // The type string must exactly match an AudioItem.TrackType
                                // constant name, because valueOf throws IllegalArgumentException
                                // otherwise.
                                AudioItem.TrackType trackType = AudioItem.TrackType.valueOf(trackTypes[i]);
                                AudioItem.Builder audioBuilder = new AudioItem.Builder();
                                audioBuilder.file = filename;
                                audioBuilder.title = titles[i];
                                audioBuilder.description = descriptions[i];
                                audioBuilder.type = trackType;
                                AudioItem item = audioBuilder.build();
                                expander.items.add(item);
                            }
                        }
                    }

                    expander.timestamp = System.currentTimeMillis();
                    expander.state = Playlist.PlaylistExpander.ExpandState.COMPLETE;
                }
                // Modes come from preferences so the inline playlist matches the indicators, and
                // the id is this class name.
                expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                // Built and shown at once; refreshPlaylistView also starts the cache refresh and
                // any auto-play.
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the refresh flags are derived again; after recreation the restored
            // values are kept.
            if (savedInstanceState == null) {
                refreshNeeded = Playlist.isExpandable(this);
                playlistExpandable = refreshNeeded;
            }
            // An expansion already running shows the spinner, or records the request until the
            // menu exists.
            if (Audio237724_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(
                this,
                findViewById(R.id.contentAdLayout));

        // The default display's rotation is recorded when available.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the primary colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Builds the long-press menu for one row. Each entry uses the row position as its item id, so
     * onContextItemSelected can find the track, and the group id names the action. Invalid
     * positions get no menu entries.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The details entry is offered only when the item exists; otherwise the header uses
            // the generic title.
            menu.add(
                    6,
                    position,
                    0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also requires telephony, as judged by hasPhone.
        if (ringtoneEnabled && hasPhone()) {
            menu.add(
                    1,
                    position,
                    0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(
                    2,
                    position,
                    0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(
                    3,
                    position,
                    0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(
                    4,
                    position,
                    0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the two managed dialogs. The system keeps each one after its first creation, so
     * per-show work belongs in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // The inflated view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its fields and scroll position.
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(
                                            DialogInterface dialog, int which) {
                                        // Both the OK button and cancel clear the flag, so a
                                        // recreated activity does not show the dialog again.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            // An indeterminate progress dialog covers the fetch.
            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                String message = getString(R.string.getting_track_info);
                dialog.setMessage(message);
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes the dialog, so the next
                        // showDialog builds a fresh one; with no task running, cancel does nothing
                        // more.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    /**
     * The share action is shown in the toolbar, and the refresh item is kept only for expandable
     * playlists. A spinner requested before the menu existed is shown here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled, the item always shows as an action with the share icon;
        // otherwise it is removed.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is captured here so showRefreshItem and hideRefreshItem can swap its
        // action view later.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshItem();
            }
        } else {
            // Clearing the field makes later spinner requests fall back to the progressWhenReady
            // flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(
                this,
                findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels the detail fetch so its callback does not reach a destroyed activity, and drops the
     * service reference.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        // The only place the audio service reference is cleared.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu. Repeat choices need a playlist to count as handled. Shuffle
     * choices apply the mode but leave handled false, so the result then comes from the base
     * class. Stop, go-to-current, refresh and share always report handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
            // Options-menu mode changes pass null, so no toast is shown.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh: {
                // The scroll position is saved first so the list can return to it after the
                // expanded playlist is shown.
                saveListPosition();
                startPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Builds share text. When the service is active, it uses the service's now-playing
            // text, skipping the no_track placeholder, and appends the URI for URL items.
            // Otherwise it describes the playlist's current item. As a last resort it uses the
            // listening_to text with the app label.
            case R.id.share:
                Intent intent;
                String description = "";
                // The service's text is used even when the service holds a different playlist.
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            description = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem shareItem = audioService.getCurrentItem();
                    if (shareItem != null) {
                        if (shareItem.isUrl()) {
                            if (description.length() > 0) {
                                description += " ";
                            }
                            description += shareItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // A current index of -1 means no track is selected, so this branch is skipped.
                    AudioItem shareItem = playlist.getCurrentItem();
                    description = getTrackDescription(shareItem);
                }
                // Applies when neither source produced text.
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, AppUtils.getLabel(this, labelId));
                }
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, description);
                startActivity(intent);
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and player state on every pause, so any later onCreate or refresh
     * can restore the scroll.
     */
    @Override
    public void onPause() {
        super.onPause();
        // retainingConfig is cleared after the save, so it marks only the span between a
        // configuration retain and the next pause.
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Fills the info dialog before each show, or starts the fetch for the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Each optional section has a heading, a divider and a text view; the section is shown
            // with its text when the value is non-empty and hidden otherwise. Missing views are
            // skipped one by one.
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleView = trackInfoView.findViewById(R.id.title_text);
                        if (titleView != null) {
                            String title;
                            // An empty title falls back to the track_has_no_title string.
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                title = trackInfoTitle;
                            } else {
                                title = getString(R.string.track_has_no_title);
                            }
                            titleView.setText(title);
                        }
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        TextView textView = trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        textView = trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        textView = trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        // This section shows the stream statistics that showTrackInfo composes.
                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        textView = trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                // The saved offset is restored in a posted runnable so it is
                                // applied after the newly set description has been laid out.
                                final ScrollView scrollView =
                                        trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }
            // Chooses how to fetch details for pendingItem: CacheInfoTask for live streams,
            // AssetInfoTask for bundled assets, and MetadataFetchTask for everything else. Each
            // task reports to a listener that calls showTrackInfo.
            case DIALOG_GET_TRACK_INFO: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    // For live streams whose URI equals lastBadHtml, no request is made and empty
                    // info is shown directly.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            TrackInfoTask.Listener trackInfoCallback = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(CacheInfo info) {
                                    showTrackInfo(item, info);
                                }
                            };
                            // The task is stored before execute so a cancel from the dialog can
                            // reach it.
                            CacheInfoTask task = new CacheInfoTask(trackInfoCallback);
                            infoTask = task;
                            task.execute(new String[] {
                                    item.uri
                            });
                        } else {
                            showTrackInfo(item, CacheInfo.empty());
                        }
                        break;
                    }
                    pendingItem = item;
                    TrackInfoTask.Listener trackInfoCallback = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(CacheInfo info) {
                            showTrackInfo(item, info);
                        }
                    };
                    // Asset items are opened through the AssetManager as file descriptors.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(trackInfoCallback);
                        infoTask = task;
                        try {
                            String filename = item.uri;
                            String folder = playlist.folder;
                            // The path is the playlist folder plus the file name, or the bare name
                            // when the folder is null or empty; for example, folder "tracks" and
                            // name "a.mp3" give "tracks/a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                            task.execute(new AssetFileDescriptor[] {
                                    getAssets().openFd(path)
                            });
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch is abandoned and the dialog
                            // falls back to the item's own title and description via a null info.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                        break;
                    }
                    MetadataFetchTask task = new MetadataFetchTask(trackInfoCallback);
                    infoTask = task;
                    task.execute(new String[] {
                            item.uri
                    });
                } else {
                    // With no pending item, for example after a recreation without one, the
                    // progress dialog is removed in a posted runnable so the removal happens after
                    // showDialog has finished.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GET_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Checks the submenu entry that matches each stored mode every time the menu opens, so the
     * menu reflects changes made from the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
            if (shuffleSubmenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem modeMenu;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    modeMenu = shuffleSubmenu.findItem(R.id.shuffle_mode_off);
                } else {
                    modeMenu = shuffleSubmenu.findItem(R.id.shuffle_mode_on);
                }
                if (modeMenu != null) {
                    modeMenu.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubmenu = repeatMenu.getSubMenu();
            if (repeatSubmenu != null) {
                MenuItem modeMenu;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // An unknown repeat mode falls back to the Off entry.
                switch (repeatMode) {
                    case OFF:
                    default:
                        modeMenu = repeatSubmenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ALL_TRACKS:
                        modeMenu = repeatSubmenu.findItem(R.id.repeat_mode_all);
                        break;
                    case ONE_TRACK:
                        modeMenu = repeatSubmenu.findItem(R.id.repeat_mode_single);
                        break;
                }
                if (modeMenu != null) {
                    modeMenu.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a sound assignment after the storage prompt, using the slot recorded by
     * requestSetSound. An empty result array counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE: {
                // Only the first result is checked, because each request asks for the one storage
                // permission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestSlot, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestSlot, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestSlot, RingtoneManager.TYPE_ALARM);
                }
                break;
            // Other codes go to the base class.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every code, granted or not.
        pendingRequestCode = -1;
        pendingRequestSlot = -1;
    }

    /**
     * Brings an expandable playlist back after the activity was stopped, acting on the manager's
     * last recorded status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();
            // EXPANDED triggers a new expansion and skips the load. SAVED reloads the file with a
            // one-day maximum age. Any other status does nothing.
            PlaylistStatus status = Audio237724_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(MILLISECS_PER_DAY);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and refresh state that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // The item is saved only while a fetch is pending, so its presence in onCreate means a
        // fetch was interrupted.
        if (pendingItem != null) {
            state.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        state.putString(LAST_BAD_HTML, lastBadHtml);
        state.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The live scroll offset is read only while the dialog is showing; otherwise the last
        // stored offset is not saved.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View infoScrollView = trackInfoView.findViewById(R.id.scrollview);
                if (infoScrollView != null) {
                    trackInfoScrollY = infoScrollView.getScrollY();
                    state.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        // The info texts are saved whether or not the dialog is showing.
        state.putString(TRACK_INFO_TITLE, trackInfoTitle);
        state.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        state.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        state.putString(TRACK_INFO_YEAR, trackInfoYear);
        state.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        state.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        state.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        state.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);
        state.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        state.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binds both services and registers the three local receivers, each only if it is not already
     * bound or registered, and then shows the idle controls until the service connects.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The playback mode is re-read on each start.
        playerType = PodcastPreferences.getPlaybackMode(this);

        // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates the
        // service when it is not running.
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent intent = new Intent(
                        "com.ixveNix.audio.action.START",
                        null,
                        this,
                        AudioService.class);
                intent.putExtra(
                        "com.ixveNix.extra.PLAYER_TYPE",
                        0);
                bindService(
                        intent,
                        audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }
        // Marked bound from the request on, so onStop unbinds even before the connection is made.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class),
                    cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Service state, position, now-playing text, track and error broadcasts arrive through
        // LocalBroadcastManager, which delivers only within this process; registration is undone
        // in onStop.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.ixveNix.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixveNix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixveNix.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixveNix.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixveNix.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        // Results from SetRingtoneService, success or error, arrive here.
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.ixveNix.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixveNix.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        // Replies from the playlist manager: loaded, not loaded, saved, expanded and error.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.ixveNix.Audio237724.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixveNix.Audio237724.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixveNix.Audio237724.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixveNix.Audio237724.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixveNix.Audio237724.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Runs before any connection exists, so the screen first shows the idle "no track" state.
        updateControls();
    }

    /**
     * Saves an expandable playlist unless the manager is busy, stops the cache refresh, unbinds
     * both services and unregisters the receivers. The order of these steps is independent.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Saving is skipped while the manager is saving or expanding, to avoid overlapping work on
        // the same file.
        if (playlistExpandable) {
            if (!Audio237724_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelling and clearing the task lets the next start run a new refresh.
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // Both binding flags are reset so the next onStart binds again; audioService itself stays
        // set.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // cacheBound may be true before the connection arrived, and unbinding still applies then.
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        // Each receiver is unregistered and nulled so onStart registers a fresh one.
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
        // Views are dropped so they are looked up again on the next start.
        titleView = null;
        seekBar = null;
        // Also clears any deferred spinner request.
        hideRefreshItem();
    }

    /**
     * Applies the toolbar swatch: the background colour goes to the controls bar, and the text
     * colour drives the control tints.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means no swatch colour, and the bar keeps its current background.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            // Because onCreate inflates with NO_ID, this lookup finds the controls only if the
            // music_controls layout root carries this id.
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // A text colour of -1 makes applyThemeColors fall back to the toolbar theme.
        applyThemeColors(textColor);
    }

    /**
     * Left empty without a super call, so any base-class handling of this hint does not run for
     * this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The layout must provide the recycler, the music_controls stub and contentAdLayout that
     * onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * System-settings write access needs a runtime check only from API 23 (M) on; earlier versions
     * always report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Applies a shuffle mode to both playlists, updates the indicator, persists the mode and may
     * show a toast. Choosing SHUFFLE draws a new order for the local playlist.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's playlist gets the same mode. On SHUFFLE it copies the local order when the
        // sizes agree or the service has no items, so both lists step through tracks alike;
        // otherwise the service shuffles on its own. For example, a 10-entry order and 10 service
        // items are copied, while 12 service items get their own shuffle.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean usedExistingOrder = false;
                if (playlist != null) {
                    if (playlist.shuffleOrder != null) {
                        if (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || playlist.shuffleOrder.size() == servicePlaylist.items.size()) {
                            usedExistingOrder = true;
                            // A new list is made, so later changes to one order do not affect the
                            // other.
                            servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        }
                    }
                }
                if (!usedExistingOrder) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        // commit writes synchronously, so getShuffleMode sees the new value at once.
        SharedPreferences p = getPrefs();
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString(PREFERENCES_PLAYLIST_MODE, mode.name());
                e.commit();
            }
        }

        // Callers pass null for a silent change.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies a repeat mode to the service, the local playlist, the indicator and the preferences,
     * in that order, with an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences p = getPrefs();
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString(PREFERENCES_REPEAT_MODE, mode.name());
                e.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * A missing TelephonyManager counts as having a phone; otherwise any phone type other than
     * PHONE_TYPE_NONE does.
     */
    private boolean hasPhone() {
        TelephonyManager telMgr = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Tints the controls. The primary colour comes from the argument, or from the toolbar theme
     * when the argument is -1. The secondary colour is derived from the theme and the primary
     * colour. Play, pause, previous, next and the time labels use primary; the shuffle and repeat
     * indicators start with secondary.
     */
    private void applyThemeColors(int resultantColor) {
        // If the argument is -1 and no toolbar theme is set, primaryColor keeps its previous
        // value.
        if (resultantColor == -1) {
            int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                resultantColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryColor = resultantColor;
            }
        } else {
            primaryColor = resultantColor;
        }
        // Secondary defaults to primary when no toolbar theme resolves.
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        ImageView controlButton = findViewById(R.id.play);
        if (controlButton != null) {
            controlButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        controlButton = findViewById(R.id.pause);
        if (controlButton != null) {
            controlButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView timeText = findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(primaryColor);
        }
        controlButton = findViewById(R.id.prev);
        if (controlButton != null) {
            controlButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        controlButton = findViewById(R.id.next);
        if (controlButton != null) {
            controlButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators start at secondary; the update methods switch an active mode to primary.
        controlButton = findViewById(R.id.indicator_shuffle);
        if (controlButton != null) {
            controlButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        controlButton = findViewById(R.id.indicator_repeat);
        if (controlButton != null) {
            controlButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        timeText = findViewById(R.id.time_total);
        if (timeText != null) {
            timeText.setTextColor(primaryColor);
        }
    }

    /**
     * Asks the playlist manager to write the current playlist to PLAYLIST_SAVE_FILE.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.ixveNix.Audio237724.PlaylistManager.action.SAVE",
                null,
                this,
                Audio237724_PlaylistManager.class);
        saveIntent.putExtra(
                "com.ixveNix.PlaylistManager.extra.FILENAME",
                PLAYLIST_SAVE_FILE);
        // The playlist object is passed through the manager's static slot before the intent goes
        // out; only the file name travels in the extras.
        Audio237724_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Only a writable mount counts here, unlike CacheRefreshTask, which also accepts a read-only
     * mount.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    /**
     * A null URI is never new; otherwise a URI is new unless it equals lastBadHtml.
     */
    private boolean isNewHtml(String newHtml) {
        boolean isNew = false;
        if (newHtml != null) {
            isNew = (!newHtml.equals(lastBadHtml));
        }
        return isNew;
    }

    /**
     * Most UI and broadcast handling depends on this: true only when the service is known and
     * holds a playlist that isSame reports equal to this one.
     */
    private boolean isPlayingPlaylist() {
        boolean isPlaying = false;
        if (audioService != null && playlist != null) {
            isPlaying = playlist.isSame(audioService.getPlaylist());
        }
        return isPlaying;
    }

    /**
     * Runs CacheRefreshTask once per start, when the cache service is bound and there is a
     * playlist.
     */
    private void startCacheRefresh() {
        // The activity is attached before execute so doInBackground can read its playlist and
        // services.
        if (cacheRefreshTask == null && audioCacheService != null && playlist != null) {
            cacheRefreshTask = new CacheRefreshTask();
            cacheRefreshTask.activity = this;
            cacheRefreshTask.execute();
        }
    }

    /**
     * The stored path is resolved by the cache service before checking for the file; a null or
     * empty path, or no bound service, counts as missing.
     */
    private boolean cacheFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCacheFilePath(path)).exists();
    }

    /**
     * Posts the first toggle after the helper's interval; the running flag prevents a second chain
     * from starting while one is active.
     */
    private void startTitleBlink() {
        if (blinkHelper != null) {
            if (!blinkHelper.running) {
                blinkHelper.handler.postDelayed(blinkHelper.runnable, blinkHelper.interval);
                blinkHelper.running = true;
            }
        }
    }

    // Hands the loaded playlist to the service, keeping the service's current track selected in it.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // The service keeps its playlist unless the activity's playlist matches the service's one,
        // either as the same object or field by field. It also keeps it when the service's
        // playlist isSame the new one. In that case the new list's current index is moved to the
        // track the service is playing. The service's player state is then copied in and the new
        // list handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Runs before the comparison and its result is not used.
                Playlist.checkState();
                Playlist current = playlist;
                boolean same = true;
                // The comparison covers name, id, source, folder, the three modes, lastUpdated,
                // items and shuffle order, using ObjectUtils.equal for nulls.
                if (current != servicePlaylist) {
                    if (current instanceof Playlist) {
                        if (!ObjectUtils.equal(servicePlaylist.name, current.name)
                                || !ObjectUtils.equal(servicePlaylist.id, current.id)
                                || !ObjectUtils.equal(servicePlaylist.source, current.source)
                                || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !ObjectUtils.equal(servicePlaylist.updateMode, current.updateMode)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.equal(servicePlaylist.lastUpdated, current.lastUpdated)
                                || !ObjectUtils.equal(servicePlaylist.items, current.items)
                                || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                // If the activity's and service's playlists match, no index realignment is done.
                if (!same) {
                    // A different, unrelated playlist in the service is left alone, and the method
                    // returns without handing anything over.
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    found:
                    {
                        // The service's index is kept when the item there is the service's current
                        // item. Otherwise the new list is searched, first for an equal item and
                        // then for a case-insensitive URI match. For example, a current item at
                        // index 4 of the old list that now sits at index 2 gives index 2.
                        if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                exactMatch:
                                {
                                    // An equal item ends the search with its index; if none is
                                    // found, index is reset to -1 so the URI search runs.
                                    if (newPlaylist.items != null && currentItem != null) {
                                        int size = newPlaylist.items.size();
                                        for (index = 0; index < size; index++) {
                                            if (currentItem.equals(newPlaylist.items.get(index))) {
                                                break exactMatch;
                                            }
                                        }
                                    }
                                    index = -1;
                                }
                                // A matching URI leaves the whole labelled block with its index;
                                // no match leaves -1.
                                if (index == -1) {
                                    String currentUri = currentItem.uri;
                                    if (newPlaylist.items != null && currentUri != null) {
                                        int size = newPlaylist.items.size();
                                        for (index = 0; index < size; index++) {
                                            if (currentUri.equalsIgnoreCase(newPlaylist.items.get(index).uri)) {
                                                break found;
                                            }
                                        }
                                        index = -1;
                                    } else {
                                        index = -1;
                                    }
                                }
                            } else {
                                index = -1;
                            }
                        }
                    }
                    // -1 or an out-of-range index leaves the new list's current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's current state, so the playing state survives
                // the swap.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached with no service playlist, or after a match; the retry count is reset with
            // the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Starts SetRingtoneService for one track after checking that external storage is mounted, a
     * playlist exists, the slot holds an item, the item is not a live stream, and, for ringtones,
     * that the device has a phone. Each failed check shows its own toast.
     */
    private void setAsSound(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                // An invalid slot leaves item null, which gives the could-not-get-item toast.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // Live streams cannot be set as sounds.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhone()
                            && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The item, the playlist folder and the RingtoneManager type go to the
                        // service; its success or error comes back to SetRingtoneReceiver.
                        Intent intent = new Intent(
                                this,
                                SetRingtoneService.class);
                        intent.putExtra(
                                "com.ixveNix.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra(
                                "com.ixveNix.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra(
                                "com.ixveNix.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up once and cached; onStop does not clear this one.
     */
    private void setCurrentTime(String timeStr) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }

    private void setTotalTime(String timeStr) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeStr);
        }
    }

    /**
     * SHUFFLE only re-tints the current drawable with the primary colour. SEQUENTIAL and any other
     * mode reset the shuffle icon with the secondary colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon in primary, ALL_TRACKS the repeat icon in primary, and
     * OFF or anything else the repeat icon in secondary.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView iv = findViewById(R.id.indicator_repeat);
        if (iv != null) {
            switch (repeatMode) {
                case OFF:
                    iv.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Only the three RingtoneManager types used here are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int stringId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(stringId);
    }

    /**
     * statusText is recorded even when the view cannot be found, so the text is still saved in the
     * instance state.
     */
    private void setTrackTitle(String aTitle) {
        statusText = aTitle;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(aTitle);
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by the button id; the
     * cancel listener handles back presses and touches outside.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dlg =
                new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dlg.show();
    }

    /**
     * A named file, separate from the per-activity file that getPreferences uses for list
     * position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.ixveNix.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Defaults to OFF when nothing is stored. The stored name must match a constant, since valueOf
     * throws otherwise. The fallbacks in getRepeatMode apply only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences p = getPrefs();
        if (p != null) {
            String modeStr = p.getString(PREFERENCES_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeStr);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences p = getPrefs();
        if (p != null) {
            String modeStr = p.getString(PREFERENCES_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeStr);
        }
        return shuffleMode;
    }

    /**
     * Preferences win. Only without them does the mode come from the playlist, then from the
     * service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same order as getShuffleMode, ending with OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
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
     * Scrolls to the stored first row, or to the top when nothing was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PREFERENCES_PLAYLIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row. When a playlist exists it also stores the player state
     * and current index, written together with one commit.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, and is stored as 0, the top of the list.
            if (firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREFERENCES_PLAYLIST_INDEX, firstItem);
                    if (playlist != null) {
                        editor.putString(
                                PREFERENCES_PLAYER_STATE,
                                playlist.playerState.name());
                        editor.putInt(
                                PREFERENCES_CURRENT_TRACK,
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Empty or null messages are ignored; the single Toast is created on first use and then only
     * has its text replaced.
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
     * Stops the helper and makes the time visible again, but only when the time view is known;
     * otherwise the helper is left running.
     */
    private void stopTitleBlink() {
        if (blinkHelper != null) {
            if (currentTimeView != null) {
                blinkHelper.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Reconciles cache entries for every track with the files on disk and with what the service is
     * playing, on a background thread. Its result says whether anything changed, and onPostExecute
     * then redraws the list.
     */
    final class CacheRefreshTask
            extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by startCacheRefresh before execute.
         */
        Audio237724 activity;

        /**
         * Walks every track and checks isCancelled on each step. An entry marked available whose
         * file is missing loses its flag. A DOWNLOADED entry regains the flag when its file exists
         * and drops to NONE when it does not.
         */
        @Override
        protected final Boolean doInBackground(Void... unused) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Read-only storage still counts as mounted for existence checks; if storage is
                // not mounted, every cached file counts as missing.
                boolean isSdCardMounted = false;
                String sdCardState = Environment.getExternalStorageState();
                if (Environment.MEDIA_MOUNTED.equals(sdCardState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(sdCardState)) {
                    isSdCardMounted = true;
                }
                // Checked once for the whole pass and used to restart queued downloads.
                boolean networkAllowed = NetworkChecker.isDownloadAllowed();
                // With the service bound, the loop also restarts queued downloads and corrects
                // playback statuses; the else branch below does only the file checks.
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSame(
                            activity.audioService.getPlaylist());
                    AudioItem serviceItem;
                    // When the service is playing another playlist, no track here is treated as
                    // the playing one, since the later checks also require samePlaylist.
                    if (samePlaylist) {
                        serviceItem = activity.audioService.getCurrentItem();
                    } else {
                        serviceItem = AudioItem.empty();
                    }
                    for (int i = 0,
                            count = activity.playlist.size();
                            i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem =
                                activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioUrl = audioItem.uri;
                            boolean isPlayingItem = false;
                            // Tracks are matched on normalized URIs compared without case.
                            if (serviceItem != null
                                    && audioItem.uri != null
                                    && serviceItem.uri != null) {
                                isPlayingItem = AudioItem.normalizeUri(audioItem.uri)
                                        .equalsIgnoreCase(
                                                AudioItem.normalizeUri(
                                                        serviceItem.uri));
                            }
                            // Tracks with no cache entry are skipped except for the
                            // playback-status step at the end.
                            if (activity.audioCacheService.hasItem(audioUrl)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getItem(audioUrl);
                                if (cacheItem.available) {
                                    boolean cacheItemExists = false;
                                    if (isSdCardMounted) {
                                        cacheItemExists = activity.cacheFileExists(cacheItem.filePath);
                                    }
                                    if (!cacheItemExists) {
                                        activity.audioCacheService.setItemFlag(
                                                audioUrl,
                                                false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status
                                        == CacheItem.Status.DOWNLOADED) {
                                    // A download marked DOWNLOADED but not available is either
                                    // confirmed by its file or reset to NONE; either way it counts
                                    // as a change.
                                    boolean cacheItemExists = false;
                                    if (isSdCardMounted) {
                                        cacheItemExists = activity.cacheFileExists(cacheItem.filePath);
                                    }
                                    if (cacheItemExists) {
                                        activity.audioCacheService.setItemFlag(
                                                audioUrl,
                                                true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(
                                                audioUrl,
                                                CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                // A QUEUED entry is handed to the downloader again when the
                                // network is allowed, but only for downloadable non-live items.
                                CacheItem.Status status = cacheItem.status;
                                if (networkAllowed
                                        && status == CacheItem.Status.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(
                                                audioItem.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING
                                        || status == CacheItem.Status.STREAMING)
                                        && (!samePlaylist || !isPlayingItem)) {
                                    // An entry still marked PLAYING or STREAMING that is not the
                                    // service's current item is reset to STOPPED.
                                    activity.audioCacheService.setItemStatus(
                                            audioUrl,
                                            CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged otherwise.
                            if (samePlaylist && isPlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(
                                                audioUrl,
                                                CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(
                                                audioUrl,
                                                CacheItem.Status.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(
                                            audioUrl,
                                            CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound service only the file checks run.
                    for (int i = 0, count = activity.playlist.size();
                            i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioUrl = audioItem.uri;
                            if (activity.audioCacheService.hasItem(audioUrl)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getItem(audioUrl);
                                if (cacheItem.available) {
                                    boolean cacheItemExists = false;
                                    if (isSdCardMounted) {
                                        cacheItemExists = activity.cacheFileExists(cacheItem.filePath);
                                    }
                                    if (!cacheItemExists) {
                                        activity.audioCacheService.setItemFlag(
                                                audioUrl, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status
                                        == CacheItem.Status.DOWNLOADED) {
                                    boolean cacheItemExists = false;
                                    if (isSdCardMounted) {
                                        cacheItemExists = activity.cacheFileExists(cacheItem.filePath);
                                    }
                                    if (cacheItemExists) {
                                        activity.audioCacheService.setItemFlag(
                                                audioUrl,
                                                true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(
                                                audioUrl,
                                                CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // True if any entry was changed in the pass.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // A cancelled task or a pass with no changes leaves the list as it is.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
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
     * Turns service broadcasts into screen updates. Every broadcast is ignored unless the service
     * is playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Keeps another playlist's playback from driving this screen's controls.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.ixveNix.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.ixveNix.extra.STATE");
                intent.getIntExtra("com.ixveNix.extra.PLAYER_TYPE", 0);
                // Paused shows the play button and starts the blink. Playing refreshes all
                // controls, shows pause and stops the blink. Stopped resets the seek bar and time,
                // shows play and clears the title. Preparing shows the now-playing text and pause
                // and resets the time.
                switch (AudioService.State.valueOf(stateStr)) {
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // The seek bar may have been cleared in onStop, so it is looked up again
                    // before the reset.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // The title is blanked unless it already shows the no_track placeholder.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                }
                // Every state change redraws the list so row indicators follow the service.
                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else if ("com.ixveNix.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only while a seek bar is known.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.ixveNix.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.ixveNix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ixveNix.extra.NOW_PLAYING_TEXT");
                // Empty text is shown as no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    // While stopped, new text blanks the title unless the title already shows
                    // no_track.
                    if ((audioService.getState() == AudioService.State.Stopped)
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.ixveNix.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixveNix.broadcast.ERROR".equals(action)) {
                // Errors replace the title text.
                String error = intent.getStringExtra("com.ixveNix.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }

    }

    /**
     * Handles playlist-manager replies. Loaded and expanded playlists become the displayed
     * playlist, take the stored modes, and are synchronized with the service. Not-loaded starts an
     * expansion. An expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixveNix.Audio237724.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: the service is synchronized only if it
                // had no playlist or held the one being replaced.
                boolean syncPlaylists = audioService != null
                        && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSame(playlist));
                // Modes are read before the swap so the stored values override those in the loaded
                // file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio237724_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The manager hands the playlist through its static slot.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist may adjust the new list's current index to match the
                    // service before the list is shown.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saved again so the file records the modes just applied.
                    savePlaylist();
                    // This hands the list over even when syncServicePlaylist has already done so,
                    // and resets the retry count.
                    if (syncPlaylists) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    // Only the loaded branch refreshes the controls and resumes the paused blink.
                    updateControls();

                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            if (audioService.getState() == AudioService.State.Paused) {
                                startTitleBlink();
                            }
                        }
                    }
                }
            } else if ("com.ixveNix.Audio237724.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist leads to an expansion from the resources.
                startPlaylistExpand();
            } else if ("com.ixveNix.Audio237724.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded branch, except that it does not save, because the
                // expand request asked the manager to save, and it does not refresh the controls.
                boolean syncPlaylists = audioService != null
                    && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSame(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio237724_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (syncPlaylists) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner is hidden even if no playlist came back.
                hideRefreshItem();
            } else if ("com.ixveNix.Audio237724.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixveNix.Audio237724.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.ixveNix.PlaylistManager.extra.STATUS");
                // Only ERROR_EXPANDING is acted on; it hides the spinner, and other statuses are
                // ignored.
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                    }
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixveNix.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixveNix.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Shows the current playlist, restores the scroll, starts the cache refresh, then may start
     * auto-play. Auto-play happens only when the service is stopped, or paused on another
     * playlist, so returning to the screen does not interrupt what is playing.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once with this activity as both listeners; later calls only swap
        // its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restores the scroll saved by saveListPosition.
        restoreListPosition();
        // Does nothing if a refresh has already run since onStart or the cache service is not
        // bound yet.
        startCacheRefresh();
        if (playlist != null && audioService != null) {
            // The requested track is consumed even when the service is busy and nothing is played.
            if (autoPlayTrack >= 0) {
                boolean isPlayingThisPlaylist = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused()
                        && !isPlayingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (expandPending) {
                // Same conditions for the pending first track; the flag is cleared below only in
                // this branch and the auto-play branch.
                boolean isPlayingThisPlaylist = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused()
                        && !isPlayingThisPlaylist)) {
                    playTrack(0);
                }
            } else {
                // Nothing is pending, so the flags are left untouched.
                return;
            }
            expandPending = false;
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and save it
     * afterwards. The manager's static slot is seeded first with an empty playlist carrying the
     * key, modes and id. The spinner is shown while the expansion runs.
     */
    private void startPlaylistExpand() {
        Intent expandIntent = new Intent(
                "com.ixveNix.Audio237724.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio237724_PlaylistManager.class);
        // The expander is built without items; the manager fills them from the resource ids sent
        // below.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio237724/playlist_13";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio237724_PlaylistManager.setCurrentPlaylist(expander.build());
        // The resource ids of the four parallel arrays let the manager build the items itself.
        expandIntent.putExtra(
                "com.ixveNix.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio237724_track_files);
        expandIntent.putExtra(
                "com.ixveNix.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio237724_track_titles);
        expandIntent.putExtra(
                "com.ixveNix.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio237724_track_descriptions);
        expandIntent.putExtra(
                "com.ixveNix.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio237724_track_types);
        expandIntent.putExtra(
                "com.ixveNix.PlaylistManager.extra.FILENAME",
                PLAYLIST_SAVE_FILE);
        // Saving after expanding is why the EXPANDED handler does not save again.
        expandIntent.putExtra(
                "com.ixveNix.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);
        showRefreshItem();
    }

    /**
     * Asks the manager to load the saved file within maxAge milliseconds. The reply is a loaded
     * broadcast, or a not-loaded broadcast that leads to an expansion.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent loadIntent = new Intent(
                "com.ixveNix.Audio237724.PlaylistManager.action.LOAD",
                null,
                this,
                Audio237724_PlaylistManager.class);
        loadIntent.putExtra(
                "com.ixveNix.PlaylistManager.extra.FILENAME",
                PLAYLIST_SAVE_FILE);
        loadIntent.putExtra(
                "com.ixveNix.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(loadIntent);
    }

    /**
     * Plays one track. It sets the local current index, checks the row exists in the adapter,
     * hands this playlist to the service without auto-play, and sends a play action with the
     * index. If there is no adapter item or no service, nothing is played.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // The item is taken from the adapter, so a track the list does not show is not started.
        AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = listAdapter != null ?
                listAdapter.getItem(position) : null;
        if (selectedItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                playIntent.putExtra(
                        "com.ixveNix.extra.TRACK_INDEX",
                        position);
                startService(playIntent);
                // The title view is looked up again on the next update.
                titleView = null;
                // audioService can still be set while unbound, since onStop clears only the flags;
                // the play intent is then used to bind again, and onServiceConnected refreshes the
                // controls.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(playIntent,
                            audioServiceConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    /**
     * Puts the progress layout on the refresh item, or records the request until
     * onCreateOptionsMenu provides the item.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Removes the progress view and cancels any deferred request.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressWhenReady = false;
    }

    /**
     * Receives fetched details and shows them in the info dialog. The task and pending item are
     * cleared at once, and the dialog work is posted to the main-thread handler so it runs there
     * whichever thread delivered the callback.
     */
    private void showTrackInfo(AudioItem item, CacheInfo cacheInfo) {
        // Cleared before posting, so a cancel or destroy arriving meanwhile finds no task to
        // cancel.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            // The progress dialog is removed before the info dialog opens.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    CacheInfo info = null;
                    if (cacheInfo != null) {
                        // The empty-info instance is treated the same as no info: the dialog then
                        // shows only the item's title and description.
                        if (cacheInfo != CacheInfo.empty()) {
                            info = cacheInfo;
                        }
                    }
                    if (info != null) {
                        final String lineSep = System.getProperty("line.separator");
                        String title = info.getSongTitle();
                        // When the stream reports a song title, it goes under the item title after
                        // a blank line.
                        if (title.length() > 0) {
                            title = item.title
                                    + lineSep
                                    + lineSep
                                    + info.getSongTitle();
                        } else {
                            title = item.title;
                        }
                        trackInfoTitle = title;
                        // A non-zero status reads as online.
                        String statusString = getString(
                                info.status != 0 ?
                                        R.string.metadata_status_online
                                        : R.string.metadata_status_offline);
                        // Each statistic goes on its own line: status, current and unique
                        // listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = statusString
                                + lineSep
                                + getString(
                                        R.string.metadata_current_listeners,
                                        info.currentListeners,
                                        info.uniqueListeners)
                                + lineSep
                                + getString(
                                        R.string.metadata_peak_listeners,
                                        info.peakListeners)
                                + lineSep
                                + getString(
                                        R.string.metadata_max_listeners,
                                        info.maxListeners)
                                + lineSep
                                + getString(
                                        R.string.metadata_bitrate,
                                        info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // These are always cleared here, so the artist, album and year sections stay
                    // hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // The flag is set before showDialog, because onPrepareDialog fills the fields
                    // only while it is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Shows exactly one of play and pause.
     */
    private void updatePlayPauseButtons(boolean showPauseButton) {

        // The pause button appears only when it is requested and the service is playing this
        // playlist.
        showPauseButton = showPauseButton && isPlayingPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Brings the whole control bar in line with the service. A service absent or busy with another
     * playlist gives the idle state. Otherwise it updates the seek range, title, times, polling
     * and seek listener.
     */
    private void updateControls() {

        // The seek bar is looked up on every call because onStop clears the field.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The idle state disables seeking, zeroes the times, shows play and the no_track
            // title, stops the blink and redraws the list.
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                // An inactive service leaves the bar enabled at 0 without times.
                if (audioService.isActive()) {
                    seekBar.setMax(
                            audioService.getDuration());
                    // The title is replaced only when the view is unknown or the title is unset or
                    // the placeholder, so error and stream texts are kept.
                    if (titleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(
                                audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String timeStr = "0:00";
                    // A position of -1 shows 0 and "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeStr = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(timeStr);
                    int duration = audioService.getDuration();
                    timeStr = "0:00";
                    // A duration of -1 shows "0:00".
                    if (duration != -1) {
                        timeStr = TimeFormatter.format(duration);
                    }
                    setTotalTime(timeStr);
                    // Starts the once-a-second polling while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every call and reads the current audioService field.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                            boolean fromUser) {
                        // Only drags by the user act: they seek the service when it holds this
                        // playlist, and the time label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The buttons follow the service's playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }
}
