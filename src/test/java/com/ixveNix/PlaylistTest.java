/*
 * Robolectric tests that drive the playlist manager service and the audio screen together, then
 * test Playlist's stepping rules and AudioItem parceling on their own. Before each test, a
 * preference listener and a local broadcast receiver record every status the manager stores into
 * trail and every broadcast it sends into sent. Each test can then compare the whole sequence as
 * one list. open clears both records, can write a saved playlist file, and launches the screen, so
 * assertions see only the latest launch. Host.run is called after each action so queued work
 * finishes before anything is checked.
 */
package com.ixveNix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Name of the manager's saved playlist in the app's files directory; tests write it to fake a
     * previous launch and check it exists after a save.
     */
    private static final String FILE = "Audio237724_playlist.json";
    /**
     * What shown returns for the three default tracks when no row is current, so no title carries
     * a star.
     */
    private static final String TRACKS = "Low Tone, Middle Tone, High Tone";
    /**
     * Action names are built as PREFIX + "action." + name and broadcast names as PREFIX +
     * "broadcast." + name.
     */
    private static final String PREFIX = Audio237724_PlaylistManager.getActionPrefix();

    private final Context app = RuntimeEnvironment.getApplication();
    /** Every status the manager stores, in order. */
    private final List<String> trail = new ArrayList<>();
    /** Every manager broadcast: its name, then the status it carries. */
    private final List<String> sent = new ArrayList<>();
    // Held here: preferences keep their listeners weakly.
    private final SharedPreferences.OnSharedPreferenceChangeListener statusListener =
            (prefs, key) -> trail.add(prefs.getString(key, null));
    /**
     * Controller of the launched screen, kept so closeScreen can tear it down before the next open
     * or after the test; null while no screen is open.
     */
    private ActivityController<Audio237724> screen;

    @Before
    public void watchManager() {
        Host.run(); // the host first forgets the previous test
        // The current playlist is static, so a playlist left by an earlier test would otherwise
        // leak into this one.
        Audio237724_PlaylistManager.setCurrentPlaylist(null);
        // This preferences file name must match the one the manager stores its status in; the
        // listener appends the changed key's new value once per store.
        app.getSharedPreferences("com.ixveNix.Audio237724.PlaylistManager", Context.MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(statusListener);
        IntentFilter filter = new IntentFilter();
        // Each of the five broadcasts must be listed; an intent filter matches no action it does
        // not name.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // A filter rejects intents that carry categories it does not list, so the default category
        // is added to let such broadcasts through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(Audio237724_PlaylistManager.EXTRA_STATUS);
                // Keeps only the name after the prefix, plus "/status" when a status extra is
                // present; a PLAYLIST_NOT_LOADED broadcast with status NOT_FOUND is recorded as
                // "PLAYLIST_NOT_LOADED/NOT_FOUND".
                sent.add(intent.getAction().substring((PREFIX + "broadcast.").length())
                        + (status != null ? "/" + status : ""));
            }
        }, filter);
    }

    @Test
    public void firstLaunchExpandsShowsAndSavesTheTracks() {
        // No file is written, so loading reports NOT_FOUND and the manager expands the tracks from
        // resources and saves them.
        Audio237724 a = open(null);

        assertEquals(Arrays.asList("LOADING", "NOT_FOUND", "EXPANDING", "EXPANDED", "SAVING", "SAVED"),
                trail);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED/NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
                sent);
        assertEquals(TRACKS, shown(a));
        assertEquals("A steady tone at 220 Hz.",
                ((TextView) row(a, 0).findViewById(R.id.audio_row_description)).getText().toString());
        assertTrue(new File(app.getFilesDir(), FILE).isFile());

        // Clicking the second row makes it current; after Host.run it is the starred row.
        row(a, 1).performClick();
        Host.run();
        assertEquals("Low Tone, *Middle Tone, High Tone", shown(a));
    }

    @Test
    public void nextLaunchLoadsAFreshFileAndExpandsAgainForAStaleOrUnreadableOne() throws Exception {
        // The first launch creates the saved file, and the second launch loads it while it is
        // fresh. That launch skips expansion but still saves.
        open(null);
        Audio237724 a = open(null);
        assertEquals(Arrays.asList("LOADING", "FRESH", "SAVING", "SAVED"), trail);
        assertTrue(sent.contains("PLAYLIST_LOADED"));
        assertEquals(TRACKS, shown(a));

        File file = new File(app.getFilesDir(), FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // Backdating the timestamp by two days (2 × 86400000 ms) makes the file STALE, so the
        // manager expands again.
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        a = open(json.toString());
        assertEquals(Arrays.asList("LOADING", "STALE", "EXPANDING", "EXPANDED", "SAVING", "SAVED"), trail);
        assertEquals(TRACKS, shown(a));

        // Text that is not JSON fails to load as ERROR_LOADING, then takes the same
        // expand-and-save path as a missing file.
        a = open("not a playlist");
        assertEquals(Arrays.asList("LOADING", "ERROR_LOADING", "EXPANDING", "EXPANDED", "SAVING", "SAVED"),
                trail);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED/ERROR_LOADING", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
                sent);
        assertEquals(TRACKS, shown(a));
    }

    @Test
    public void refreshShowsProgressExpandsSavesAndRebuildsTheList() {
        Audio237724 a = open(null);
        Menu menu = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
        MenuItem refresh = menu.findItem(R.id.refresh);
        AudioItem first = adapter(a).getItem(0);
        // Cleared so only the statuses caused by the refresh are compared.
        trail.clear();

        menu.performIdentifierAction(R.id.refresh, 0);
        // While the refresh runs, the menu item carries an action view; it is removed once
        // Host.run lets the work finish.
        assertNotNull(refresh.getActionView());
        Host.run();

        assertNull(refresh.getActionView());
        assertEquals(Arrays.asList("EXPANDING", "EXPANDED", "SAVING", "SAVED"), trail);
        // The rebuilt list holds new item objects equal to the old ones: assertNotSame checks
        // identity and assertEquals checks value equality.
        assertNotSame(first, adapter(a).getItem(0));
        assertEquals(first, adapter(a).getItem(0));
        assertEquals(TRACKS, shown(a));
    }

    @Test
    public void shuffleAndRepeatChangeIndicatorsAreKeptAndSteerNextAndPrevious() {
        Audio237724 a = open(null);
        // The shuffle indicator's color filter tells its two states apart, so it is captured
        // before and after the click.
        ColorFilter sequential = ((ImageView) a.findViewById(R.id.indicator_shuffle)).getColorFilter();
        a.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(a.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        ColorFilter shuffling = ((ImageView) a.findViewById(R.id.indicator_shuffle)).getColorFilter();
        assertNotEquals(sequential, shuffling);
        a.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(a.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon(a));
        ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.repeat_mode_all, 0);
        assertEquals(R.drawable.ic_repeat_black_24dp, repeatIcon(a));

        // Relaunching shows that both modes are kept: the loaded playlist and the indicators still
        // show shuffle and repeat-all.
        a = open(null);
        Playlist p = Audio237724_PlaylistManager.getCurrentPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, p.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, p.repeatMode);
        assertEquals(shuffling, ((ImageView) a.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(R.drawable.ic_repeat_black_24dp, repeatIcon(a));

        List<Integer> order = p.shuffleOrder;
        List<Integer> visited = new ArrayList<>();
        // With repeat-all over three tracks, four presses of next visit shuffle positions 0, 1 and
        // 2, then wrap back to position 0.
        for (int i = 0; i < 4; i++) {
            visited.add(press(a, R.id.next));
        }
        assertEquals(Arrays.asList(order.get(0), order.get(1), order.get(2), order.get(0)), visited);
        ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.repeat_mode_off, 0);
        visited.clear();
        for (int i = 0; i < 3; i++) {
            visited.add(press(a, R.id.next));
        }
        visited.add(press(a, R.id.prev));
        assertEquals(Arrays.asList(order.get(1), order.get(2), order.get(2), order.get(1)), visited);
    }

    @Test
    public void managerIntentsReportErrorsSaveLoadAndCancel() {
        // LOAD without a file name and EXPAND without resource extras each fail with an ERROR
        // broadcast carrying the matching status.
        app.startService(new Intent(PREFIX + "action.LOAD", null, app, Audio237724_PlaylistManager.class));
        app.startService(new Intent(PREFIX + "action.EXPAND", null, app, Audio237724_PlaylistManager.class));
        Host.run();
        assertEquals(Arrays.asList("ERROR/ERROR_LOADING", "ERROR/ERROR_EXPANDING"), sent);

        // Three track types, shuffle mode, a current index of 1 and a shuffle order make the save
        // and load round trip cover every field describe compares.
        Playlist saved = playlist("ASSET", "URL", "LIVE_STREAM");
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        saved.setCurrentIndex(1);
        saved.shuffle();
        Audio237724_PlaylistManager.setCurrentPlaylist(saved);
        app.startService(new Intent(PREFIX + "action.SAVE", null, app, Audio237724_PlaylistManager.class)
                .putExtra(Audio237724_PlaylistManager.EXTRA_FILENAME, "t.json"));
        app.startService(Audio237724_PlaylistManager.createLoadIntent(app, "t.json"));
        Host.run();
        // The first two entries are the errors above, so the save and load broadcasts sit at
        // positions 2 and 3.
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), sent.subList(2, 4));
        // Loading builds a new object that matches the saved one field by field.
        assertNotSame(saved, Audio237724_PlaylistManager.getCurrentPlaylist());
        assertSamePlaylist(saved, Audio237724_PlaylistManager.getCurrentPlaylist());

        // The service is built directly so CANCEL can go through onStartCommand before the queued
        // LOAD is handled; that load then reports CANCELLED_LOADING.
        IntentServiceController<Audio237724_PlaylistManager> manager = Robolectric.buildIntentService(
                Audio237724_PlaylistManager.class,
                Audio237724_PlaylistManager.createLoadIntent(app, "t.json")).create();
        manager.get().onStartCommand(
                new Intent(PREFIX + "action.CANCEL", null, app, Audio237724_PlaylistManager.class), 0, 1);
        manager.handleIntent();
        Host.run();
        assertEquals("ERROR/CANCELLED_LOADING", sent.get(sent.size() - 1));
        sent.clear();
        // The cancellation still holds for this instance: an EXPAND handled afterwards reports
        // CANCELLED_EXPANDING.
        manager.get().onHandleIntent(new Intent(PREFIX + "action.EXPAND", null, app,
                Audio237724_PlaylistManager.class));
        Host.run();
        assertEquals(Arrays.asList("ERROR/CANCELLED_EXPANDING"), sent);
    }

    @Test
    public void anExpansionReachesAnAudioServiceWithoutTracks() {
        AudioService service = Host.service(AudioService.class);
        // The expander is built without expand, so the playlist starts with no tracks. The
        // intent's four resource arrays supply the three tracks that reach the audio service.
        Audio237724_PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistExpander("test.Screen", "Audio237724/playlist_13").build());
        app.startService(new Intent(PREFIX + "action.EXPAND", null, app, Audio237724_PlaylistManager.class)
                .putExtra(Audio237724_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio237724_track_files)
                .putExtra(Audio237724_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio237724_track_titles)
                .putExtra(Audio237724_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                        R.array.Audio237724_track_descriptions)
                .putExtra(Audio237724_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio237724_track_types));
        Host.run();
        assertEquals(3, service.getPlaylist().size());
    }

    @Test
    public void nextAndPreviousFollowPlayOrderAndRepeatMode() {
        Playlist p = playlist("ASSET", "ASSET", "ASSET");
        // n = next(MANUAL), c = next(COMPLETED), p = previous(); "-" where no move was made.
        assertEquals("012-10-", walk(p, "nnnnppp"));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Repeat-all wraps in both directions: previous from 0 goes to 2, next from 2 goes to 0,
        // then 1, and previous returns to 0.
        assertEquals("2010", walk(p, "pnnp"));
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // With repeat-one, COMPLETED replays the current track (0, and later 2). A manual next
        // still advances and still fails at the end.
        assertEquals("012-2", walk(p, "cnnnc"));
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The order [2, 0, 1] with track 2 current (the order's first entry) steps to 0 and 1,
        // then fails. Previous goes back to 0 and 2, then fails.
        p.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        p.setCurrentIndex(2);
        assertEquals("01-02-", walk(p, "nnnppp"));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With repeat-all, previous from the order's first entry wraps to its last entry, track 1.
        assertEquals("1", walk(p, "p"));

        p.setCurrentIndex(1);
        // Shuffling with track 1 current puts 1 first and keeps a permutation of 0..2.
        p.shuffle();
        assertEquals(Integer.valueOf(1), p.shuffleOrder.get(0));
        assertEquals(Arrays.asList(0, 1, 2), sorted(p.shuffleOrder));
        // A track more than the order knows: next first shuffles anew, the current track leading.
        p.items.add(p.getItem(0));
        // The fourth item makes the order too short, so next reshuffles with track 1 at position
        // 0, then advances to position 1.
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(4, p.shuffleOrder.size());
        assertEquals(p.shuffleOrder.get(1), Integer.valueOf(p.getCurrentIndex()));
        // An empty playlist moves neither way.
        assertEquals("--", walk(playlist(), "np"));
    }

    @Test
    public void audioItemsSurviveAParcel() {
        // A URL item with an artist set is written, rewound and read back, and the copy must equal
        // the original.
        AudioItem item = playlist("URL").getItem(0);
        item.artist = "An Artist";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        parcel.setDataPosition(0);
        assertEquals(item, parcel.readParcelable(AudioItem.class.getClassLoader()));
    }

    /**
     * Closes the open screen, if any, writes savedFile as the saved playlist when given, and
     * launches the screen anew.
     */
    private Audio237724 open(String savedFile) {
        // The old screen is closed before the records are cleared, so statuses produced by its
        // teardown are dropped.
        closeScreen();
        trail.clear();
        sent.clear();
        if (savedFile != null) {
            try {
                Files.write(new File(app.getFilesDir(), FILE).toPath(), savedFile.getBytes("UTF-8"));
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }
        screen = Host.launch(Audio237724.class);
        return screen.get();
    }

    @After
    public void closeScreen() {
        if (screen != null) {
            // Pausing, stopping and destroying, then running the host, lets work queued by
            // teardown finish before the next launch or test.
            screen.pause().stop().destroy();
            Host.run();
            screen = null;
        }
    }

    /**
     * Track i gets file "track" + i + ".wav", the title "Track " + i used as both title and
     * description, and types[i]; playlist("URL") gives one URL track, track0.wav.
     */
    private static Playlist playlist(String... types) {
        String[] files = new String[types.length];
        String[] titles = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            files[i] = "track" + i + ".wav";
            titles[i] = "Track " + i;
        }
        return new Playlist.PlaylistExpander("test.Screen", "Audio/list")
                .expand(files, titles, titles, types).build();
    }

    /**
     * 'p' calls previous, 'c' calls next with COMPLETED, and any other letter calls next with
     * MANUAL. Each move appends the new current index, or "-" when nothing moved.
     */
    private static String walk(Playlist p, String moves) {
        StringBuilder visited = new StringBuilder();
        for (char move : moves.toCharArray()) {
            boolean moved = move == 'p' ? p.previous() : p.next(move == 'c'
                    ? Playlist.AdvanceReason.COMPLETED : Playlist.AdvanceReason.MANUAL);
            visited.append(moved ? String.valueOf(p.getCurrentIndex()) : "-");
        }
        return visited.toString();
    }

    private static List<Integer> sorted(List<Integer> list) {
        List<Integer> copy = new ArrayList<>(list);
        copy.sort(null);
        return copy;
    }

    private static void assertSamePlaylist(Playlist expected, Playlist actual) {
        assertEquals(describe(expected), describe(actual));
        assertEquals(expected.items, actual.items);
    }

    /**
     * Lists each field the round trip must keep, current index and shuffle order included;
     * assertSamePlaylist compares items separately.
     */
    private static List<Object> describe(Playlist p) {
        return Arrays.asList(p.id, p.name, p.source, p.folder, p.tracks, p.title, p.description,
                p.author, p.imageName, p.shuffleMode, p.repeatMode, p.updateMode, p.lastUpdated,
                p.getCurrentIndex(), p.shuffleOrder);
    }

    /** Taps a control button, lets the host run, and answers the row marked current. */
    private static int press(Audio237724 a, int id) {
        a.findViewById(id).performClick();
        Host.run();
        // Returns the adapter position of the first activated row, or -1 when no laid-out row is
        // activated.
        RecyclerView list = list(a);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).isActivated()) {
                return list.getChildAdapterPosition(list.getChildAt(i));
            }
        }
        return -1;
    }

    private static int repeatIcon(Audio237724 a) {
        // The resource id the indicator's drawable was created from, read through its Robolectric
        // shadow.
        return shadowOf(((ImageView) a.findViewById(R.id.indicator_repeat)).getDrawable())
                .getCreatedFromResId();
    }

    private static AudioListAdapter adapter(Audio237724 a) {
        return (AudioListAdapter) list(a).getAdapter();
    }

    /** The list laid out, as the screen draws it. */
    private static RecyclerView list(Audio237724 a) {
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
        // Measuring and laying out at a fixed 480 by 1600 pixels gives the list child rows to
        // inspect.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    private static View row(Audio237724 a, int position) {
        // Position is a child index among laid-out rows, not an adapter position.
        return list(a).getChildAt(position);
    }

    /** Row titles, the current one starred. */
    private static String shown(Audio237724 a) {
        RecyclerView list = list(a);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // The current row's title is starred, giving for example "Low Tone, *Middle Tone, High
            // Tone".
            rows.append(i > 0 ? ", " : "").append(row.isActivated() ? "*" : "")
                    .append(((TextView) row.findViewById(R.id.audio_row_title)).getText());
        }
        return rows.toString();
    }
}
