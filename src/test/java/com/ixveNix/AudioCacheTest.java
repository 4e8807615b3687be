package com.ixveNix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The audio cache: AudioCacheService with its real worker services, downloading from a server on
 * 127.0.0.1, and the audio screen's cache connection.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Prefix shared by every extra key the services read and write, for example X + "FROM_URI".
     */
    private static final String X = "com.ixveNix.extra.";
    private static final byte[] BODY = new byte[20000];
    static {
        // Byte i holds i truncated to a byte, so the pattern repeats every 256 bytes and any
        // shifted or truncated copy fails assertArrayEquals.
        for (int i = 0; i < BODY.length; i++) BODY[i] = (byte) i;
    }

    private Application app;
    private HttpServer server;
    private AudioCacheService acs;
    /**
     * volatile because serve reads it on the server's thread while a test assigns it on the test
     * thread. Only the slow.mp3 path dereferences it, so it must be set before that path is
     * fetched.
     */
    private volatile FileDownloader downloader;
    /**
     * Set on the server thread and never reset, so it stays true once any slow.mp3 fetch has run
     * in a test.
     */
    private volatile boolean cancelSent;
    /**
     * Synchronized because the server thread appends to both lists while the test reads them.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> accepts = Collections.synchronizedList(new ArrayList<String>());
    private final List<Intent> received = new ArrayList<>();
    /**
     * Stays -1 until a PROGRESS broadcast arrives; each later one overwrites it, so it holds the
     * maximum from the last update.
     */
    private int progressMax = -1;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
            if (intent.getAction().endsWith("PROGRESS")) {
                // Reads the notification the service posts under audio_download_notification as
                // the PROGRESS broadcast is handled.
                Notification n = shadowOf((NotificationManager) app.getSystemService(
                        Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
                progressMax = n.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();

        acs = Host.service(AudioCacheService.class);
        // registered after the service's receivers, so it sees the notification they update
        IntentFilter filter = new IntentFilter("com.ixveNix.FileDownloader.broadcast.PROGRESS");
        // Only these AudioCache broadcasts and the downloader's PROGRESS are recorded. Adding
        // CATEGORY_DEFAULT lets intents that carry that category match as well as ones with none.
        for (String name : new String[] {"ERROR", "SAVED", "LOADED", "DELETED", "DOWNLOADED", "ALREADY_IN_CACHE"}) {
            filter.addAction("com.ixveNix.AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // A delay of 0 closes the server without waiting for open exchanges.
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
        boolean html = path.endsWith("page.mp3");
        exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
        boolean slow = path.endsWith("slow.mp3");
        // slow.mp3 declares a Content-Length of 40000 but sends only 20000 bytes before the
        // cancel. missing.mp3 still sends its body, behind a 404 status.
        exchange.sendResponseHeaders(path.endsWith("missing.mp3") ? 404 : 200, slow ? 2 * BODY.length : BODY.length);
        OutputStream out = exchange.getResponseBody();
        out.write(BODY);
        if (slow) {
            // the user cancels while the file is half fetched
            out.flush();
            // The cancel goes straight to the downloader's onStartCommand on the server thread,
            // naming the same URI while the client is still reading it.
            downloader.onStartCommand(new Intent("com.ixveNix.FileDownloader.action.CANCEL", null, app,
                    FileDownloader.class).putExtra(X + "FROM_URI", url(path)), 0, 0);
            cancelSent = true;
            // Writes the rest of the declared 40000 bytes once the cancel has been sent.
            out.write(BODY);
        }
        out.close();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent cacheIntent(String action, String uri) {
        return new Intent("com.ixveNix.AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(X + "FROM_URI", uri);
    }

    private void send(Intent intent) {
        // Host.run follows each start, so the test reads service state only after it returns.
        app.startService(intent);
        Host.run();
    }

    /**
     * Matches the full action name and keeps the broadcasts in arrival order.
     */
    private List<Intent> got(String name) {
        List<Intent> list = new ArrayList<>();
        for (Intent intent : received) {
            if (intent.getAction().equals("com.ixveNix.AudioCache.broadcast." + name)) list.add(intent);
        }
        return list;
    }

    @Test
    public void downloadLandsInTheCacheAutoplaysAndIsSaved() throws Exception {
        // Makes t1.dat the current cache, so the save after the download writes there.
        acs.selectCache("t1.dat", false);
        Host.run();
        String uri = url("/a/song.mp3");
        // The service must send this broadcast after the download; the test then looks for its
        // action among the app's broadcasts.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"),
                PendingIntent.FLAG_IMMUTABLE);
        send(cacheIntent("DOWNLOAD", uri).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", autoplay));

        File file = new File(acs.getItemPath(uri));
        // The file is named after the URI's last path segment and kept in the cache directory.
        assertEquals(new File(acs.getCacheDirectory(), "song.mp3"), file);
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        assertEquals("audio/*", accepts.get(0));
        // The progress maximum equals the Content-Length, 20000.
        assertEquals(BODY.length, progressMax);
        assertTrue(acs.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, acs.getItem(uri).status);
        assertEquals(file.getPath(), got("DOWNLOADED").get(0).getStringExtra(X + "TO_PATH"));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "test.AUTOPLAY".equals(i.getAction())));
        assertEquals("t1.dat", got("SAVED").get(0).getStringExtra(X + "FILENAME"));
        assertTrue(AudioCacheMap.read(app, "t1.dat").isCached(uri));

        // Asking again for a file already in the cache answers ALREADY_IN_CACHE, and the server
        // still counts one request.
        send(cacheIntent("DOWNLOAD", uri));
        assertEquals(file.getPath(), got("ALREADY_IN_CACHE").get(0).getStringExtra(X + "TO_PATH"));
        assertEquals(1, requests.size());
        // Once no download is pending, the service has left the foreground.
        assertTrue(shadowOf(acs).isForegroundStopped());
    }

    @Test
    public void refusedOrFailedDownloadsEndInErrorAndCancelLeavesNoFile() {
        // page.mp3 answers 200 with text/html and missing.mp3 answers 404; each ends as ERROR with
        // no file, giving two ERROR broadcasts.
        for (String path : new String[] {"/page.mp3", "/missing.mp3"}) {
            String uri = url(path);
            send(cacheIntent("DOWNLOAD", uri));
            assertEquals(path, CacheItem.Status.ERROR, acs.getItem(uri).status);
            assertFalse(path, new File(acs.getItemPath(uri)).exists());
        }
        assertEquals(2, got("ERROR").size());

        // Must be set before slow.mp3 is served, since serve sends the cancel to this instance.
        downloader = Host.service(FileDownloader.class);
        String uri = url("/slow.mp3");
        send(cacheIntent("DOWNLOAD", uri));
        // Proves the cancel arrived halfway through the transfer rather than after it.
        assertTrue(cancelSent);
        assertEquals(CacheItem.Status.CANCELLED, acs.getItem(uri).status);
        assertFalse(new File(acs.getItemPath(uri)).exists());
        assertFalse(acs.isCached(uri));
    }

    @Test
    public void deleteRemovesTheFileAndUncachesTheItem() {
        String uri = url("/song.mp3");
        send(cacheIntent("DOWNLOAD", uri));
        File file = new File(acs.getItemPath(uri));
        assertTrue(file.exists());

        send(cacheIntent("DELETE", uri));
        assertFalse(file.exists());
        assertFalse(acs.isCached(uri));
        // A deleted item stays known with status READY and is not removed from the map.
        assertEquals(CacheItem.Status.READY, acs.getItem(uri).status);
        assertEquals(file.getPath(), got("DELETED").get(0).getStringExtra(X + "TO_PATH"));
    }

    @Test
    public void savedCacheLoadsBackInANewServiceAndAMissingFileIsAnError() throws Exception {
        // A service apart from acs, so it can be destroyed and a second one built as if in a new
        // process.
        ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService service = first.get();
        service.selectCache("t4.dat", false);
        Host.run();
        // A queued item, and a paused item with progress 1234, its flag set and a file name, all
        // of which must survive the save and the load.
        service.setItemStatus("queued", CacheItem.Status.QUEUED);
        service.setItemProgressStatus("kept", 1234, CacheItem.Status.PAUSED);
        service.setItemFlag("kept", true);
        service.cache.setName("kept", "kept.mp3");
        service.onStartCommand(new Intent("com.ixveNix.AudioCache.action.SAVE_CACHE"), 0, 1);
        Host.run();
        assertEquals("t4.dat", got("SAVED").get(0).getStringExtra(X + "FILENAME"));
        // Destroying the first service is followed by clearing the registration, so the second
        // must read t4.dat from disk.
        first.destroy();

        // a new process: nothing registered, a new service loads the file
        AudioCacheService.registerCache("t4.dat", null);
        AudioCacheService second = Robolectric.buildService(AudioCacheService.class).create().get();
        second.selectCache("t4.dat", false);
        Host.run();
        assertEquals("t4.dat", got("LOADED").get(0).getStringExtra(X + "FILENAME"));
        assertEquals(CacheItem.Status.QUEUED, second.getItem("queued").status);
        CacheItem kept = second.getItem("kept");
        assertTrue(kept.available);
        assertEquals(CacheItem.Status.PAUSED, kept.status);
        assertEquals(1234, kept.progress);
        // The path is rebuilt from the saved name and the new service's cache directory.
        assertEquals(new File(second.getCacheDirectory(), "kept.mp3").getPath(), second.getItemPath("kept"));

        // Cleared so that the ERROR count below covers only the load of none.dat, which does not
        // exist.
        received.clear();
        second.onStartCommand(new Intent("com.ixveNix.AudioCache.action.LOAD_CACHE")
                .putExtra(X + "FILENAME", "none.dat"), 0, 2);
        Host.run();
        assertEquals(1, got("ERROR").size());

        // a file that is not current loads again once it has changed
        second.selectCache("t4b.dat", false);
        Intent loadT4 = new Intent("com.ixveNix.AudioCache.action.LOAD_CACHE").putExtra(X + "FILENAME", "t4.dat");
        // The first load reads t4.dat while t4b.dat is current. After the file changes on disk,
        // the same request must load it again and pick up "added".
        second.onStartCommand(loadT4, 0, 3);
        Host.run();
        AudioCacheMap changed = AudioCacheMap.read(app, "t4.dat");
        changed.setStatus("added", CacheItem.Status.QUEUED);
        changed.write(app, "t4.dat");
        second.onStartCommand(loadT4, 0, 4);
        Host.run();
        assertTrue(AudioCacheService.getCache("t4.dat").hasItem("added"));
    }

    @Test
    public void downloadTaggedWithAnotherCacheIsRecordedInThatCacheFile() throws Exception {
        acs.selectCache("t5a.dat", false);
        Host.run();
        String uri = url("/song.mp3");
        // The DOWNLOAD is only queued here; before Host.run runs it, the current cache moves to
        // t5b.dat.
        acs.onStartCommand(cacheIntent("DOWNLOAD", uri), 0, 1);
        // the current cache changes before the download is done
        acs.selectCache("t5b.dat", false);
        Host.run();

        // The result goes to the cache the download was started under, t5a.dat on disk, not to the
        // current cache.
        assertFalse(acs.hasItem(uri));
        AudioCacheMap other = AudioCacheMap.read(app, "t5a.dat");
        assertTrue(other.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, other.getStatus(uri));
        assertTrue(new File(other.getPath(uri)).exists());
        assertEquals(uri, got("DOWNLOADED").get(0).getStringExtra(X + "FROM_URI"));

        // a download that fails or is cancelled after the change ends as well
        for (String path : new String[] {"/missing.mp3", "/slow.mp3"}) {
            // A fresh FileDownloader each time, so serve cancels the one doing this fetch.
            downloader = Host.service(FileDownloader.class);
            String failed = url(path);
            acs.onStartCommand(cacheIntent("DOWNLOAD", failed), 0, 2);
            // Each switch goes to a cache named after the path, for example missing.mp3.dat.
            acs.selectCache(path.substring(1) + ".dat", false);
            Host.run();
            // cancelSent is never reset, so missing.mp3 must come before slow.mp3: false for the
            // first, true for the second.
            assertEquals(path.endsWith("slow.mp3"), cancelSent);
            assertFalse(path, acs.isPending(failed));
            assertTrue(path, shadowOf(acs).isForegroundStopped());
        }
    }

    @Test
    public void audioScreenSelectsItsCacheMergesTheOldFileAndRefreshesRecords() throws Exception {
        // Clearing the registration makes the screen's cache come from audio_cache.dat on disk.
        AudioCacheService.registerCache("audio_cache.dat", null);
        File dir = new File(acs.getCacheDirectory());
        dir.mkdirs();
        AudioCacheMap current = new AudioCacheMap(10, null);
        current.setName("low_tone.wav", "low.wav");
        current.setCached("low_tone.wav", true);
        // The current file marks low_tone.wav cached, but low.wav is never created.
        current.write(app, "audio_cache.dat");
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setName("middle_tone.wav", "middle.wav");
        old.setStatus("middle_tone.wav", CacheItem.Status.DOWNLOADED);
        // The old file sits under the screen's former name, and its downloaded item has a real
        // file, created below.
        old.write(app, "Audio237724_cache.dat");
        assertTrue(new File(dir, "middle.wav").createNewFile());

        ActivityController<Audio237724> controller = Host.launch(Audio237724.class);

        // Launching binds two service connections; stopping unbinds both.
        assertEquals(2, shadowOf(app).getBoundServiceConnections().size());
        assertEquals("audio_cache.dat", acs.currentFilename);
        assertTrue(acs.hasItem("middle_tone.wav"));
        // After the merge, the old file is gone and recorded as not found.
        assertFalse(app.getFileStreamPath("Audio237724_cache.dat").exists());
        assertTrue(AudioCacheService.isNotFound(app, "Audio237724_cache.dat"));
        controller.stop();
        assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());

        // the first refresh may beat the loads; the next start's refresh sees both files merged
        controller.start();
        Host.run();
        assertTrue(acs.hasItem("low_tone.wav"));
        // After the refresh, low_tone.wav is no longer cached because low.wav is missing, while
        // middle_tone.wav stays cached because middle.wav exists.
        assertFalse(acs.isCached("low_tone.wav"));
        assertTrue(acs.isCached("middle_tone.wav"));
        controller.stop();
    }

    @Test
    public void anItemPushedOutPastTheCacheSizeHasItsFileDeleted() {
        String uri = url("/song.mp3");
        send(cacheIntent("DOWNLOAD", uri));
        File file = new File(acs.getItemPath(uri));
        assertTrue(file.exists());

        // Adding getDefaultCacheSize new items to the one downloaded makes one too many, so the
        // oldest, the song, is pushed out while k0 stays.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            acs.setItemStatus("k" + i, CacheItem.Status.QUEUED);
        }
        Host.run();
        assertFalse(acs.hasItem(uri));
        assertFalse(file.exists());
        assertTrue(acs.hasItem("k0"));
        // The eviction broadcasts DELETED with the removed file's path.
        assertEquals(file.getPath(), got("DELETED").get(0).getStringExtra(X + "TO_PATH"));
    }

    @Test
    public void downloadsGetNamesThatNoOtherItemOrFileHas() throws Exception {
        File dir = new File(acs.getCacheDirectory());
        dir.mkdirs();
        // A file named song.mp3 already exists, so two downloads sharing that last segment from
        // different directories become song-1.mp3 and song-2.mp3.
        assertTrue(new File(dir, "song.mp3").createNewFile());
        String first = url("/a/song.mp3");
        String second = url("/b/song.mp3");
        send(cacheIntent("DOWNLOAD", first));
        send(cacheIntent("DOWNLOAD", second));

        assertEquals("song-1.mp3", acs.getItemName(first));
        assertEquals("song-2.mp3", acs.getItemName(second));
        assertTrue(new File(acs.getItemPath(second)).exists());
    }
}
