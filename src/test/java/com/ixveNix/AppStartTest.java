/*
 * Robolectric tests that launch the audio and gallery screens through Host, idle the main looper,
 * and check what their lists show against the app's string arrays. Both tests go through show,
 * which prints the action bar title and each row's visible text and draws the decor view into a
 * PNG under target/, a directory that must already exist for FileOutputStream to open the file.
 * texts walks a row's view tree depth first and gathers its text, one line per TextView.
 */
package com.ixveNix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: opens each launcher screen as the host would, prints what it shows and saves a
 * picture of it under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void audioScreenListsTheShippedTracksWithNoTrackPlaying() throws Exception {
        Audio237724 activity = Host.launch(Audio237724.class).get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        TextView player = (TextView) activity.findViewById(R.id.track_title);
        List<String> rows = show(activity, list);
        System.out.println("player: " + player.getText());

        // The adapter has one item per shipped title in the string array. With no track playing,
        // the player shows the no_track string.
        assertEquals(activity.getResources().getStringArray(R.array.Audio237724_track_titles).length,
                list.getAdapter().getItemCount());
        assertEquals(activity.getString(R.string.no_track), player.getText().toString());
        // A row's text is joined with newlines, so the split yields the first visible TextView of
        // row 0, the track title.
        assertEquals("Low Tone", rows.get(0).split("\n")[0]);
    }

    @Test
    public void galleryShowsAThumbnailPerPhoto() throws Exception {
        Gallery161984 activity = Host.launch(Gallery161984.class).get();
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.recycler);
        show(activity, grid);
        System.out.println("photos: " + grid.getAdapter().getItemCount());

        assertEquals(activity.getResources().getStringArray(R.array.Gallery161984_photo_index_files).length,
                grid.getAdapter().getItemCount());
        // Only attached children are checked, so rows scrolled out of view are not. Each of their
        // thumbnail ImageViews must hold a drawable once the looper has gone idle.
        for (int i = 0; i < grid.getChildCount(); i++) {
            assertNotNull(((ImageView) grid.getChildAt(i).findViewById(R.id.thumbnail)).getDrawable());
        }
    }

    /**
     * Prints the screen's title and the text of its list rows, and saves its picture.
     */
    private static List<String> show(android.app.Activity activity, RecyclerView list) throws Exception {
        // Runs everything queued on the main looper, so posted layout and callbacks have landed
        // before the rows and the picture are read.
        shadowOf(Looper.getMainLooper()).idle();
        // The cast requires both screens to extend AndromoActivity, whose support action bar holds
        // the title.
        System.out.println("== " + activity.getClass().getSimpleName() + ": "
                + ((AndromoActivity) activity).getSupportActionBar().getTitle());
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(texts(list.getChildAt(i), new StringBuilder()).toString().trim());
            // Rows without visible text stay in the list, so indexes keep matching child
            // positions, but they are not printed.
            if (rows.get(i).length() > 0) {
                System.out.println("row " + i + ": " + rows.get(i).replace('\n', ' '));
            }
        }
        View screen = activity.getWindow().getDecorView();
        // Needs a laid-out decor view, because createBitmap rejects a width or height of zero.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The name comes from the activity class, so each run overwrites the same file, for
        // example target/Gallery161984.png.
        try (FileOutputStream out = new FileOutputStream("target/" + activity.getClass().getSimpleName() + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return rows;
    }

    private static StringBuilder texts(View view, StringBuilder text) {
        // The visibility check covers TextViews only: a hidden ViewGroup is still descended, and
        // its visible TextViews still count.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            text.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), text);
            }
        }
        return text;
    }
}
