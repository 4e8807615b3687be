/*
 * Checks the track info action reached from a list item's context menu. A progress dialog shows
 * first, and once queued work runs it is replaced by an info dialog that holds the title, any
 * embedded or fetched title, the stream status and the description. Fields with no data are
 * hidden. Tests that serve a status page store their HTTP server in a shared field, which is
 * stopped after each test. The last test checks the status line parser directly.
 */
package com.ixveNix;

import static com.ixveNix.AudioScreenSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The track info dialog. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Expected texts are built with the platform line separator, so the comparisons hold on any
     * system the tests run on.
     */
    private static final String NL = System.lineSeparator();
    /**
     * Set only by tests that serve a status page and null otherwise, which is why stopServer
     * checks it.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            // A delay of 0 stops the server without waiting for open exchanges.
            server.stop(0);
        }
    }

    @Test
    public void assetTrackShowsTitleEmbeddedTitleAndDescription() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        long offset = app.getAssets().openFd("Audio237724/playlist_13/low_tone.wav").getStartOffset();
        // The shadow retriever keys file descriptors as "asset@" plus their start offset, so
        // metadata added under the asset's offset is what it reports for that asset.
        DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
        ShadowMediaMetadataRetriever.addMetadata("asset@" + offset,
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Deep Hum");
        Audio237724 activity = Host.launch(Audio237724.class).get();

        pick(activity, 0, R.string.audio_context_menu_track_info);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog must be showing before the queued work runs.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        Host.run();

        View info = infoDialog();
        // The display title, a blank line, then the embedded title.
        assertEquals("Low Tone" + NL + NL + "Deep Hum", text(info, R.id.title_text));
        assertEquals("A steady tone at 220 Hz.", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.album_heading).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.year_line).getVisibility());
    }

    @Test
    public void liveStreamShowsShoutcastStatus() throws IOException {
        // The fields are read in this order: current 12, status 1 (shown as "Online"), peak 40,
        // max 500, unique 9, bitrate 128, then the song title.
        server = serve("/7.html", 200, "<html><body>12,1,40,500,9,128,Radio Song</body></html>".getBytes());
        savePlaylist(item(AudioItem.TrackType.LIVE_STREAM, "Radio", url(server, ""), "All day"));
        Audio237724 activity = Host.launch(Audio237724.class).get();

        pick(activity, 0, R.string.audio_context_menu_track_info);
        Host.run();

        View info = infoDialog();
        assertEquals("Radio" + NL + NL + "Radio Song", text(info, R.id.title_text));
        assertEquals(String.join(NL, "Online", "Listeners: 12 (9 unique)", "Peak listeners: 40",
                "Max listeners: 500", "Bitrate: 128 kbps"), text(info, R.id.shoutcast_text));
        assertEquals("All day", text(info, R.id.description_text));
    }

    @Test
    public void urlTrackShowsFetchedTitle() throws IOException {
        // No server is needed, because the shadow retriever answers from metadata added for this
        // exact string.
        String song = "http://127.0.0.1/song.mp3";
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_TITLE, "Far Song");
        savePlaylist(item(AudioItem.TrackType.URL, "Remote", song, null));
        Audio237724 activity = Host.launch(Audio237724.class).get();

        pick(activity, 0, R.string.audio_context_menu_track_info);
        Host.run();

        View info = infoDialog();
        assertEquals("Remote" + NL + NL + "Far Song", text(info, R.id.title_text));
        // A null description hides the description field.
        assertEquals(View.GONE, info.findViewById(R.id.description_text).getVisibility());
    }

    @Test
    public void cancellingProgressCancelsTheFetch() {
        Audio237724 activity = Host.launch(Audio237724.class).get();

        pick(activity, 1, R.string.audio_context_menu_track_info);
        Dialog progress = ShadowDialog.getLatestDialog();
        // Read before cancelling, so the check applies to the task that was started.
        TrackInfoTask task = activity.infoTask;
        // Cancelling before the queued work runs means no info dialog replaces the progress
        // dialog.
        progress.cancel();
        Host.run();

        assertTrue(task.isCancelled());
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(activity.showingTrackInfo);
    }

    @Test
    public void unreadableStatusPageShowsTitleAndDescriptionOnly() throws IOException {
        // Only /other is served, so the request under /gone/ gets no status page. The title then
        // stands alone with no blank line, and the status field is hidden.
        server = serve("/other", 200, new byte[0]);
        savePlaylist(item(AudioItem.TrackType.LIVE_STREAM, "Down", url(server, "/gone/"), "Off air"));
        Audio237724 activity = Host.launch(Audio237724.class).get();

        pick(activity, 0, R.string.audio_context_menu_track_info);
        Host.run();

        View info = infoDialog();
        assertEquals("Down", text(info, R.id.title_text));
        assertEquals("Off air", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void statusLineRules() {
        CacheInfo info = CacheInfoTask.parse(
                "<HTML><meta x></head><BODY class=\"a\">3,0,9,32,2,64,Rock &amp; Roll, Part 2</BODY></HTML>");
        assertEquals(Arrays.asList(3, 0, 9, 32, 2, 64),
                Arrays.asList(info.currentListeners, info.status, info.peakListeners,
                        info.maxListeners, info.uniqueListeners, info.bitrate));
        assertEquals("Rock & Roll, Part 2", info.getSongTitle());
        // Six fields and no title give an empty title.
        assertEquals("", CacheInfoTask.parse("<body>1,1,1,1,1,56</body>").getSongTitle());
        // Text with no body tag, five fields, or a non-number field each yield the shared empty
        // instance.
        assertSame(CacheInfo.empty(), CacheInfoTask.parse("1,1,1,1,1,56,no body"));
        assertSame(CacheInfo.empty(), CacheInfoTask.parse("<body>1,1,1,1,56</body>"));
        assertSame(CacheInfo.empty(), CacheInfoTask.parse("<body>12,x,1,2,3,4,t</body>"));
    }

    private static View infoDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof android.support.v7.app.AlertDialog && dialog.isShowing());
        // Starts from the title view's root, so any id in the dialog can be looked up.
        return dialog.findViewById(R.id.title_text).getRootView();
    }

    private static String text(View root, int id) {
        TextView view = root.findViewById(id);
        // Reading a field also asserts that it is visible.
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }
}
