/*
 * Uses the audio screen Audio237724 as a user would, against the real AudioService, while
 * ShadowMediaPlayer plays every track as TRACK_MS long. launch records each screen's controller so
 * closeScreens can tear them down, and tapRow, click, menu and elapse each end with Host.run, so
 * service starts, broadcasts and looper messages have settled before any assertion. elapse moves
 * the main looper's clock, which lets playback progress, the pause blink and track ends happen.
 * service() returns the one AudioService instance Host keeps per test, so tests can read or seed
 * its playlist directly.
 */
package com.ixveNix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The audio screen's player, used as a user would, with the real AudioService behind it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Five seconds, shown as 0:05 for the total time.
     */
    private static final int TRACK_MS = 5000;
    /**
     * Only the URLs' values matter: the media info provider matches BAD_STREAM to schedule its
     * failure.
     */
    private static final String STREAM = "http://127.0.0.1:9/stream.mp3";
    private static final String BAD_STREAM = "http://127.0.0.1:9/broken.mp3";

    /**
     * Every data source the player opened, in order; tests count reopen attempts with it.
     */
    private final List<DataSource> opened = new ArrayList<>();
    private final List<ActivityController<Audio237724>> screens = new ArrayList<>();
    private String[] titles;

    @Before
    public void setUp() {
        // Every track lasts TRACK_MS and prepares at once; BAD_STREAM fails 100 ms into playing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            opened.add(source);
            // Duration TRACK_MS and no preparation delay.
            MediaInfo info = new MediaInfo(TRACK_MS, 0);
            // DataSource equality compares the source string, so only BAD_STREAM gets the
            // scheduled error.
            if (source.equals(DataSource.toDataSource(BAD_STREAM))) {
                info.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
            return info;
        });
        titles = context().getResources().getStringArray(R.array.Audio237724_track_titles);
    }

    @Test
    public void tappingARowPlaysThatTrack() {
        Audio237724 a = launch(null);
        tapRow(a, 1);

        assertTrue(service().isPlaying());
        assertEquals(titles[1], text(a, R.id.track_title));
        // TRACK_MS of 5000 formats as 0:05.
        assertEquals("0:05", text(a, R.id.time_total));
        assertEquals("0:00", text(a, R.id.time_current));
        assertTrue(a.findViewById(R.id.seekbar).isEnabled());
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.play).getVisibility());
        // Only the playing row is activated.
        assertTrue(row(a, 1).isActivated());
        assertFalse(row(a, 0).isActivated());
        // 2500 ms into the track shows 0:02, so seconds are truncated, not rounded.
        elapse(2500);
        assertEquals("0:02", text(a, R.id.time_current));
    }

    @Test
    public void pauseBlinksTheTimeResumeStopsItAndStopClearsThePlayer() {
        Audio237724 a = launch(null);
        tapRow(a, 0);
        View time = a.findViewById(R.id.time_current);

        // Pausing makes the current time blink with a 500 ms period: hidden at 500, shown at 1000,
        // hidden at 1500.
        click(a, R.id.pause);
        assertTrue(service().isPaused());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        elapse(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        elapse(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        elapse(500);
        assertEquals(View.INVISIBLE, time.getVisibility());

        // Resuming stops the blink and leaves the time visible, even after another half period.
        click(a, R.id.play);
        assertTrue(service().isPlaying());
        assertEquals(View.VISIBLE, time.getVisibility());
        elapse(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals(titles[0], text(a, R.id.track_title));

        // Stop is a menu item, not a button.
        menu(a, R.id.stop);
        assertTrue(service().isStopped());
        // After a stop the title shows the no_track text and the time resets to 0:00.
        assertEquals(a.getString(R.string.no_track), text(a, R.id.track_title));
        assertEquals("0:00", text(a, R.id.time_current));
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void previousAndNextGoToTheServiceWhileItPlaysThisPlaylist() {
        Audio237724 a = launch(null);
        tapRow(a, 0);
        // Next and previous go through the service because this screen's playlist is the one
        // playing.
        click(a, R.id.next);
        assertEquals(titles[1], text(a, R.id.track_title));
        assertTrue(row(a, 1).isActivated());
        click(a, R.id.prev);
        assertEquals(titles[0], text(a, R.id.track_title));
        assertTrue(service().isPlaying());
    }

    @Test
    public void previousAndNextOtherwiseMoveOnlyTheSelectionOrSayThereIsNoPlaylist() {
        // The service holds another screen's playlist.
        Playlist other = new Playlist.PlaylistExpander("com.ixveNix.Other", "Audio237724/playlist_13")
                .expand(new String[] {"low_tone.wav"}, new String[] {"Other"}, new String[] {""},
                        new String[] {"ASSET"}).build();
        service().setPlaylist(other);
        Audio237724 a = launch(null);
        // Two presses leave row 1 selected while the service keeps the other playlist and stays
        // stopped.
        click(a, R.id.next);
        click(a, R.id.next);
        assertTrue(row(a, 1).isActivated());
        assertFalse(row(a, 0).isActivated());
        assertSame(other, service().getPlaylist());
        assertTrue(service().isStopped());

        // The playlist manager is still busy, so this screen has no playlist yet.
        context().getSharedPreferences("com.ixveNix.Audio237724.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        // A fresh screen is launched after the status is written, so it starts without a playlist.
        a = launch(null);
        click(a, R.id.prev);
        assertEquals(a.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void draggingTheSeekBarSeeksAndTheTimeFollows() {
        Audio237724 a = launch(null);
        tapRow(a, 0);
        SeekBar bar = (SeekBar) a.findViewById(R.id.seekbar);
        // 0.7 of the width lands past the middle, so the check below can tell a real seek from
        // none.
        drag(bar, 0.7f);
        Host.run();

        int progress = bar.getProgress();
        // Progress is in milliseconds of the track, so it must exceed half of TRACK_MS.
        assertTrue(progress > TRACK_MS / 2);
        assertEquals(progress, service().getPosition());
        assertEquals(TimeFormatter.format(progress), text(a, R.id.time_current));
    }

    @Test
    public void anEndedTrackAdvancesInShuffleOrderAndTheScreenFollows() {
        Audio237724 a = launch(null);
        // Shuffle with repeat-all, so the end of row 1 leads to its successor in shuffleOrder,
        // wrapping at the end.
        menu(a, R.id.shuffle_mode_on);
        menu(a, R.id.repeat_mode_all);
        tapRow(a, 1);
        List<Integer> order = service().getPlaylist().shuffleOrder;
        // With order [2, 1, 0] the track after 1 is 0; if 1 were last, the modulo wraps to
        // order.get(0).
        int expected = order.get((order.indexOf(1) + 1) % order.size());

        elapse(TRACK_MS);
        assertTrue(service().isPlaying());
        assertEquals(titles[expected], text(a, R.id.track_title));
        assertTrue(row(a, expected).isActivated());
    }

    @Test
    public void theRepeatModeDecidesWhatFollowsAnEndedTrack() {
        Audio237724 a = launch(null);
        int last = titles.length - 1;
        tapRow(a, last);
        // Without repeat, the last track ending stops playback.
        elapse(TRACK_MS);
        assertTrue(service().isStopped());
        assertEquals(a.getString(R.string.no_track), text(a, R.id.track_title));

        menu(a, R.id.repeat_mode_all);
        tapRow(a, last);
        // Repeat-all wraps from the last track to index 0.
        elapse(TRACK_MS);
        assertEquals(titles[0], text(a, R.id.track_title));

        menu(a, R.id.repeat_mode_single);
        // Repeat-single replays track 0 instead of moving on.
        elapse(TRACK_MS);
        assertTrue(service().isPlaying());
        assertEquals(titles[0], text(a, R.id.track_title));
        assertEquals(0, service().getPlaylist().getCurrentIndex());
    }

    @Test
    public void shareSendsTheNowPlayingTitleOrTheAppLabel() {
        Audio237724 a = launch(null);
        // With nothing playing, the app name is shared.
        assertEquals(a.getString(R.string.listening_to, a.getString(R.string.app_name)), share(a));

        tapRow(a, 1);
        assertEquals(a.getString(R.string.listening_to, titles[1]), share(a));

        // Swaps item 2 of the service's live playlist for a URL track before it is tapped.
        service().getPlaylist().items.set(2, item(STREAM, "Radio", AudioItem.TrackType.URL));
        tapRow(a, 2);
        assertTrue(service().isStreaming());
        assertEquals(DataSource.toDataSource(STREAM), opened.get(opened.size() - 1));
        // For a stream, the URL follows the title after a space.
        assertEquals(a.getString(R.string.listening_to, "Radio") + " " + STREAM, share(a));
    }

    @Test
    public void theNotificationOpensTheAudioScreenFromNotification() {
        Audio237724 a = launch(null);
        tapRow(a, 2);
        Notification notification = shadowOf(service()).getLastForegroundNotification();
        // The intent the notification would open.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();

        assertEquals(Audio237724.class.getName(), opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("fromNotification", false));
        // Relaunching from that intent must restore the title, row and pause button from the
        // service.
        Audio237724 reopened = launch(opens);
        assertEquals(titles[2], text(reopened, R.id.track_title));
        assertEquals(2, service().getPlaylist().getCurrentIndex());
        assertTrue(row(reopened, 2).isActivated());
        assertEquals(View.VISIBLE, reopened.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void aTrackThatCannotBeOpenedPutsTheErrorInTheTitle() {
        Audio237724 a = launch(null);
        // An asset that does not exist fails when opened.
        service().getPlaylist().items.set(0, item("missing.wav", "Missing", AudioItem.TrackType.ASSET));
        tapRow(a, 0);
        assertTrue(service().isStopped());
        assertEquals(a.getString(R.string.error_playing_track, "Missing"), text(a, R.id.track_title));

        // A failing stream is opened again twice before its error is reported.
        service().getPlaylist().items.set(1, item(BAD_STREAM, "Broken", AudioItem.TrackType.URL));
        // Cleared so only the broken stream's openings are counted.
        opened.clear();
        tapRow(a, 1);
        // 1000 ms leaves room for the error at 100 ms and both retries.
        elapse(1000);
        // Three openings: the first try plus two retries.
        assertEquals(3, opened.size());
        assertTrue(service().isStopped());
        assertNull(service().getCurrentItem());
        assertEquals(a.getString(R.string.error_playing_track, "Broken"), text(a, R.id.track_title));
    }

    @Test
    public void aServiceWithoutTracksTakesALoadedPlaylistButNeverAnEmptyShell() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio237724.class.getName(),
                "Audio237724/playlist_13");
        // An expanded playlist with no tracks is not taken by a service that has none.
        AudioService.onPlaylistExpanded(expander.build());
        Host.run();
        assertNull(service().getPlaylist());

        Playlist loaded = expander.expand(new String[] {"low_tone.wav"}, new String[] {"Low"},
                new String[] {""}, new String[] {"ASSET"}).build();
        AudioService.onPlaylistLoaded(loaded);
        Host.run();
        assertSame(loaded, service().getPlaylist());
        // A later empty shell does not replace a loaded playlist.
        AudioService.onPlaylistLoaded(expander.build());
        Host.run();
        assertSame(loaded, service().getPlaylist());
    }

    /**
     * Closes the screens: LocalBroadcastManager outlives the test, and so would their receivers.
     */
    @After
    public void closeScreens() {
        for (ActivityController<Audio237724> screen : screens) {
            screen.pause().stop().destroy();
        }
    }

    private Audio237724 launch(Intent intent) {
        // Host.launch binds the services and settles everything before returning.
        ActivityController<Audio237724> screen = Host.launch(intent, Audio237724.class);
        screens.add(screen);
        return screen.get();
    }

    private static Context context() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    private static AudioService service() {
        // Host keeps one instance per class per test, so every call returns the same service.
        return Host.service(AudioService.class);
    }

    private static AudioItem item(String file, String title, AudioItem.TrackType type) {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.file = file;
        builder.title = title;
        builder.type = type;
        return builder.build();
    }

    private static View row(Audio237724 a, int position) {
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
        // Idling first lets the list finish pending updates, so the holder exists and shows
        // current state.
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void tapRow(Audio237724 a, int position) {
        row(a, position).performClick();
        Host.run();
    }

    private static void click(Audio237724 a, int id) {
        a.findViewById(id).performClick();
        Host.run();
    }

    private static void menu(Audio237724 a, int id) {
        shadowOf(a).clickMenuItem(id);
        Host.run();
    }

    private static String share(Audio237724 a) {
        menu(a, R.id.share);
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static String text(Audio237724 a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void elapse(long ms) {
        // idleFor runs the messages due within the window, then Host.run settles whatever they
        // started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Host.run();
    }

    /**
     * A finger pressed at the seek bar's start and moved to the given fraction of its width.
     */
    private static void drag(SeekBar bar, float fraction) {
        // Vertical middle of the bar, so every touch stays inside it.
        float y = bar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        bar.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, y, 0));
        // Maps the fraction onto the track between the paddings: width 200 with paddings of 10 and
        // fraction 0.7 gives x = 10 + 0.7 * 180 = 136.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        // All three events share one timestamp; the move sets the progress and the up ends the
        // drag.
        bar.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, y, 0));
        bar.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }
}
