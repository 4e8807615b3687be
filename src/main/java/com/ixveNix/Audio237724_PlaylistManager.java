/*
 * Runs playlist work on the IntentService worker thread: loading a stored playlist file, expanding
 * the current playlist with string-array resources, saving a playlist, and cancelling whichever is
 * in progress. onHandleIntent dispatches on the prefixed action, calls loadPlaylist,
 * expandPlaylist or savePlaylist, and reports each outcome by local broadcast. Every status change
 * goes through setStatus, which keeps it in a field and in SharedPreferences so other components
 * can poll it with readStatus. The static currentPlaylist is replaced after a successful load or
 * expansion and read by the expand and save actions. Cancel Intents are handled on the main thread
 * in onStartCommand, hence the volatile fields.
 */
package com.ixveNix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio237724_PlaylistManager extends IntentService {

    // Four possible actions handled by this IntentService (appended to getActionPrefix()).
    private static final String ACTION_LOAD_PLAYLIST = "action.LOAD";
    /**
     * Actions are compared in their full prefixed form, so an Intent carrying only the suffix
     * matches no branch of onHandleIntent and is ignored.
     */
    private static final String ACTION_EXPAND_PLAYLIST = "action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "action.SAVE";
    private static final String ACTION_CANCEL_PLAYLIST = "action.CANCEL";

    // Broadcast messages that may be handled by an Audio237724_PlaylistManager
    // client (appended to getActionPrefix()).
    static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    /**
     * NOT_LOADED is sent when loading returned no playlist and was not cancelled; its STATUS extra
     * carries the status loadPlaylist left, such as NOT_FOUND, STALE or ERROR_LOADING.
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    /**
     * ERROR is shared by load, expand and save failures and by cancellations, so receivers tell
     * them apart by the STATUS extra.
     */
    public static final String BROADCAST_ERROR = "broadcast.ERROR";

    // Data carried between the PlaylistManager service, its callers and any
    // clients listening for broadcast messages.
    public static final String EXTRA_STATUS = "com.ixveNix.PlaylistManager.extra.STATUS";
    /**
     * Resource-id extras default to 0 when absent and are passed unchanged to
     * Resources.getStringArray in expandPlaylist.
     */
    static final String EXTRA_PLAYLIST_ID = "com.ixveNix.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = "com.ixveNix.PlaylistManager.extra.FILENAME";
    static final String EXTRA_TITLES_RES_ID = "com.ixveNix.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixveNix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_FILES_RES_ID = "com.ixveNix.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixveNix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only together with FILENAME: an empty filename turns saving off before expansion,
     * while a missing one lets savePlaylist record ERROR_SAVING.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixveNix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * A value of 0 or less disables the staleness check in loadPlaylist.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.ixveNix.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // SharedPreferences file and key in which the current status is kept.
    private static final String PREFS_NAME = "com.ixveNix.Audio237724.PlaylistManager";
    /**
     * Stored as the enum's name() string and turned back into a PlaylistStatus by readStatus with
     * valueOf.
     */
    private static final String KEY_STATUS = "STATUS";

    // Maximum age of a loaded Playlist file when the load Intent gives none (one day).
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static, so it outlives any one service instance and stays visible to callers through
     * getCurrentPlaylist between Intents.
     */
    private static Playlist currentPlaylist;

    /**
     * Provides information (and accessors) about the most recent Playlist to
     * have been created from a Playlist file, or the Playlist resulting from
     * the most recent playlist expansion.
     *
     * @return Playlist object created from the Playlist file most recently
     *         loaded via a call to loadPlaylist() or created by the most recent
     *         call to expandPlaylist().
     */
    static Playlist getCurrentPlaylist() {
        // Null until a load or expansion succeeds or setCurrentPlaylist stores one.
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist pl) {
        // Changes which playlist a later expand or save action works on, since both read this
        // field when their Intent is handled.
        currentPlaylist = pl;
    }

    /**
     * In-process copy of the last status; onDestroy reads it to spare a save in progress, and the
     * broadcast helpers put its name in the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * store and expander hold the operation most recently started; each loadPlaylist, savePlaylist
     * or expandPlaylist call replaces them and nothing clears them, so onDestroy and
     * onStartCommand may find a finished one.
     */
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel Intent in onStartCommand; onHandleIntent checks it after a load and
     * before an expansion.
     */
    private volatile boolean cancelled;

    // LocalBroadcastManager for broadcasting failure notifications for and
    // availability of specific Playlists derived from each Playlist file:
    private LocalBroadcastManager broadcastManager;

    public Audio237724_PlaylistManager() {
        // The name passed to super names the IntentService worker thread.
        super("Audio237724_PlaylistManager");
    }

    /**
     * Every action and broadcast name is this prefix followed by a suffix, e.g.
     * "com.ixveNix.Audio237724.PlaylistManager.broadcast.ERROR". Receivers must
     * register for the concatenated string.
     */
    public static String getActionPrefix() {
        // Actions and broadcasts share this prefix, so receiver filters and outgoing Intent
        // actions are built the same way.
        return "com.ixveNix.Audio237724.PlaylistManager.";
    }

    /**
     * Creates an Intent that, when sent via startService(), will cause the
     * PlaylistManager to load and process a Playlist in the background.
     * A broadcast message will be sent for either successful playlist preparation
     * or if an error occurs.
     *
     * @param context
     *      The Application Context.
     * @param filename
     *      The name of  the playlist file to be loaded.
     * @return Intent that can be passed to startService() to cause
     * the PlaylistManager to load a Playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit Intent naming this class, so startService reaches this service directly; the
        // data Uri is null.
        Intent intent = new Intent(getActionPrefix() + ACTION_LOAD_PLAYLIST,
                null, context, Audio237724_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Putting 0L overrides DEFAULT_MAX_AGE_MILLISECS, so a playlist loaded through this Intent
        // is accepted whatever its timestamp.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the status information retained by the
     * Audio237724_PlaylistManager from SharedPreferences.
     *
     * @param contextWrapper
     *  Context of the calling Activity or Service.
     * @return
     *  One of the enum values defined as PlaylistStatus
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Falls back to UNKNOWN while the key has never been written, such as before the first
        // action is handled.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
                contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(KEY_STATUS)) {
                status = PlaylistStatus.valueOf(
                        preferences.getString(KEY_STATUS,
                                PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        // Each helper reads SharedPreferences on every call, so it reflects the last setStatus of
        // any instance rather than a live field.
        return(readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return( (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING) );
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return( (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING) );
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched once a Context exists; every broadcast helper relies on it being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * PlaylistManager being shut down: any load (unless saving) or expansion
     * still in progress is cancelled.
     */
    @Override
    public void onDestroy() {
        // While status is SAVING the store is left alone so a save can finish writing; otherwise
        // only a PENDING or RUNNING store is marked CANCELLED.
        if ((status != PlaylistStatus.SAVING) && (store != null)) {
            if ((store.state == Playlist.PlaylistStore.StoreState.PENDING) ||
                    (store.state == Playlist.PlaylistStore.StoreState.RUNNING)) {
                store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
        }
        if ((expander != null) &&
                ((expander.state == Playlist.PlaylistExpander.ExpandState.PENDING) ||
                 (expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService hands Intents here one at a time on its worker thread, so load, expand and
        // save never overlap within one instance.
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + ACTION_LOAD_PLAYLIST).equals(action)) {
                // LOADING is written first, so isLoadingOrExpanding turns true at once, even for
                // an empty filename that fails on the next step.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliSecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // broadcastError omits the FILENAME extra for null but includes an empty
                    // string as given.
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                // Cancellation wins over a result: even with a returned playlist, a set flag or
                // cancelled store reports CANCELLED_LOADING and currentPlaylist is not replaced.
                if (cancelled || (store != null && store.isCancelled()) ||
                        ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    // broadcastPlaylistLoaded also makes this playlist the new currentPlaylist
                    // before sending.
                    broadcastPlaylistLoaded(filename, playlist);
                } else {
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if ((getActionPrefix() + ACTION_EXPAND_PLAYLIST).equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so a setCurrentPlaylist call during expansion does not
                // change which playlist is used.
                final Playlist pl = currentPlaylist;
                if (pl == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept so the error broadcasts after expansion can still name the source playlist.
                final String plId = pl.id;
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Example: FILENAME "" with the flag true gives false; FILENAME absent (null) with
                // the flag true gives true, and savePlaylist then records ERROR_SAVING.
                final boolean saveAfterExpanding = !("".equals(filename)) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                final Playlist expandedPlaylist;
                // Catches a cancel that arrived before expansion starts; one arriving during
                // expansion is seen through the expander below.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, pl.id);
                    return;
                } else {
                    expandedPlaylist = expandPlaylist(pl, getResources(),
                            filesResId, titlesResId, descriptionsResId,
                            trackTypesResId);
                }

                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, plId);
                } else if (expandedPlaylist != null) {
                    // Order matters: status, then AudioService, then the broadcast that replaces
                    // currentPlaylist, then the optional save, which moves the stored status on to
                    // SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    broadcastPlaylistExpanded(expandedPlaylist);
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, plId);
                }

            } else if ((getActionPrefix() + ACTION_SAVE_PLAYLIST).equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds now; a null playlist or a missing or empty
                // filename ends in ERROR_SAVING and an error broadcast.
                savePlaylist(currentPlaylist, filename);
            } else if ((getActionPrefix() + ACTION_CANCEL_PLAYLIST).equals(action)) {
                // Cancellation is handled in onStartCommand().
                ;
            }
        }
    }

    /**
     * Loads a Playlist file and records the resulting status.
     *
     * @param playlistFilename
     *      The name of the playlist file to be loaded.
     * @param maxAgeMilliSecs
     *      Maximum age of the stored playlist; 0 or less accepts any age.
     * @return the loaded Playlist, or null if it was not found, is stale,
     *      could not be loaded or loading was cancelled.
     */
    private Playlist loadPlaylist(final String playlistFilename, final long maxAgeMilliSecs) {
        // The new store replaces the field so a cancel Intent or onDestroy can reach this load
        // while it runs.
        Playlist playlist = null;
        store = new Playlist.PlaylistStore();
        if (store != null) {
            try {
                // Taken before load, so the age is measured from when loading began.
                final long currentTime = System.currentTimeMillis();
                store.load(this, playlistFilename);
                // A cancelled or FAILED store yields null without a status change here, leaving
                // the caller's status in place.
                if (!store.isCancelled() &&
                        (store.state != Playlist.PlaylistStore.StoreState.FAILED)) {
                    final long ageMillisecs = currentTime - store.timestamp;
                    // Example: maxAge 86400000 with a timestamp 90000000 ms before now gives an
                    // age of 90000000, over the limit, so STALE and null; a future timestamp gives
                    // a negative age and is STALE too.
                    if ((maxAgeMilliSecs > 0) && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMilliSecs))) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = new Playlist(store, this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told here, before onHandleIntent decides whether a
                    // cancellation discards the result.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is caught before IOException because it is a subclass; in
                // the other order it would be unreachable and fail to compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private Playlist expandPlaylist(final Playlist playlistToExpand, final Resources resources,
                                    final int filesResId, final int titlesResId, final int descriptionsResId,
                                    final int trackTypesResId) {
        Playlist newPlaylist = null;
        if ((playlistToExpand != null) && (resources != null)) {
            // The expander starts from the source id and tracks; the metadata copied below carries
            // over into the built playlist.
            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.tracks);
            if (expander != null) {
                expander.title = playlistToExpand.title;
                expander.description = playlistToExpand.description;
                expander.author = playlistToExpand.author;
                expander.imageName = playlistToExpand.imageName;
                // Arrays are passed in files, titles, descriptions, track types order, matching
                // the parameter names of this method rather than the extraction order in
                // onHandleIntent.
                newPlaylist = expander.expand(resources.getStringArray(filesResId),
                        resources.getStringArray(titlesResId),
                        resources.getStringArray(descriptionsResId),
                        resources.getStringArray(trackTypesResId)
                )
                        .build();
            }
        }
        return newPlaylist;
    }

    private void savePlaylist(final Playlist playlist, final String playlistFilename) {
        // A null playlist or a null or empty filename skips the write and falls through to
        // ERROR_SAVING and an error broadcast.
        if ((playlist != null) && (playlistFilename != null) &&
                !("".equals(playlistFilename))) {
            // SAVING is set here too, so onDestroy leaves the store alone even when this is called
            // after an expansion.
            setStatus(PlaylistStatus.SAVING);
            // Replaces any load store in the field with one built from the playlist to save.
            store = new Playlist.PlaylistStore(playlist);
            if (store == null) {
                return;
            }
            try {
                store.save(this, playlistFilename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(playlistFilename);
                // Returning skips the failure handling below, which only an IOException from save
                // or rejected input reaches.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFilename, null);
    }

    private void setStatus(final PlaylistStatus status){
        // Field first, then preferences; commit writes synchronously, so readStatus in another
        // component sees the value once this returns.
        this.status = status;
        writeStatusPref(KEY_STATUS, status);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + ACTION_CANCEL_PLAYLIST).equals(action)) {
                // Runs on the main thread while onHandleIntent may be busy; the flag and the
                // cancelled store or expander let the running operation notice, and stopSelf leads
                // to onDestroy.
                cancelled = true;
                if (store != null) store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        // The Intent still goes to super, so IntentService queues it as usual; for a cancel action
        // onHandleIntent then does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
        if (playlist != null) {
            final Intent broadCastIntent = new Intent();
            broadCastIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_LOADED);
            broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sendBroadcast so a receiver calling getCurrentPlaylist gets this
            // playlist.
            currentPlaylist = playlist;
            broadCastIntent.putExtra(EXTRA_FILENAME, filename);
            broadCastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadCastIntent);
        }
    }

    private void broadcastPlaylistNotLoaded(final String filename) {
        final Intent broadCastIntent = new Intent();
        broadCastIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_NOT_LOADED);
        broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status here is whatever loadPlaylist left, telling receivers why no playlist came
        // back.
        broadCastIntent.putExtra(EXTRA_STATUS, status.name());
        broadCastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadCastIntent);
    }

    private void broadcastPlaylistExpanded(final Playlist playlist) {
        if (playlist != null) {
            final Intent broadCastIntent = new Intent();
            broadCastIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_EXPANDED);
            broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, as in broadcastPlaylistLoaded, so receivers read the expanded
            // playlist.
            currentPlaylist = playlist;
            broadCastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadCastIntent);
        }
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent broadCastIntent = new Intent();
        broadCastIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_SAVED);
        broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries only the filename; receivers needing the saved playlist read getCurrentPlaylist.
        broadCastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadCastIntent);
    }

    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadCastIntent = new Intent();
        broadCastIntent.setAction(getActionPrefix() + BROADCAST_ERROR);
        broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the field value, so callers set the status before calling this.
        broadCastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadCastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadCastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadCastIntent);
    }

    private void writeStatusPref(String key, PlaylistStatus value) {
        // Same file name and mode as readStatus, so both sides see the same key.
        SharedPreferences pref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor ed = pref.edit();
            if (ed != null) {
                ed.putString(key, value.name());
                ed.commit();
            }
        }
    }

}
