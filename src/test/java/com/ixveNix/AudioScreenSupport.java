package com.ixveNix;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * What the track info and ringtone tests do on the audio screen: pick from a row's context menu,
 * give the screen tracks through a saved playlist, serve a URL track from 127.0.0.1.
 */
final class AudioScreenSupport {

    private AudioScreenSupport() {
    }

    /** Long-presses the row at position and picks the context menu entry with that title. */
    static void pick(Audio237724 activity, int position, int titleRes) {
        choose(openMenu(activity, position), activity.getString(titleRes));
    }

    /** Long-presses the row at position: the context menu's list. */
    static ListView openMenu(Audio237724 activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
        assertNotNull("no row " + position, row);
        assertTrue(row.itemView.performLongClick());
        return ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    static void choose(ListView menu, String title) {
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (title.contentEquals(((MenuItem) menu.getAdapter().getItem(i)).getTitle())) {
                menu.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no menu entry " + title);
    }

    /** Saves the playlist that the audio screen's manager loads at launch. */
    static void savePlaylist(AudioItem... items) throws IOException {
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(Audio237724.class.getName(), "Audio237724/playlist_13");
        expander.items = Arrays.asList(items);
        new Playlist.PlaylistStore(expander.build())
                .save(RuntimeEnvironment.getApplication(), "Audio237724_playlist.json");
    }

    static AudioItem item(AudioItem.TrackType type, String title, String uri, String description) {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.type = type;
        builder.title = title;
        builder.file = uri;
        builder.description = description;
        return builder.build();
    }

    /** Starts a 127.0.0.1 server answering path with the given status and body. */
    static HttpServer serve(String path, int status, byte[] body) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
