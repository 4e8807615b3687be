/*
 * Drives the photo gallery screen and its detail screen with native graphics, checking the grid's
 * thumbnails, taps, the wallpaper and share context-menu actions, the storage permission flow, the
 * file provider and the thumbnail target. Tests that need a screen launch it through Host, which
 * also drains the main looper, queued AsyncTask work and started services, so assertions right
 * after a launch or a pick see finished background work. setUp registers MediaIndex for the media
 * authority, and its paths list records every file the app enters into the media index. The
 * helpers pick, chosen and pictures turn a context-menu choice, a chooser intent and the wallpaper
 * folder into single calls.
 */
package com.ixveNix;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.os.UserManager;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {
    /**
     * Asset folder of the photos; an asset path is this prefix plus a file name taken from a
     * string array, as in FOLDER + "photo_green.png".
     */
    private static final String FOLDER = "Gallery161984/gallery_12/";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Recreated for every test by setUp, so its paths list holds only this test's inserts, in
     * order.
     */
    private MediaIndex media;

    @Before
    public void setUp() {
        // Registered under MediaStore.AUTHORITY, so the app's media queries and inserts in this
        // test reach MediaIndex.
        media = Robolectric.setupContentProvider(MediaIndex.class, MediaStore.AUTHORITY);
    }

    @Test
    public void galleryShowsASquareThumbnailPerPhotoDecodedInTheBackground() throws Exception {
        // launch returns only after Host.run, so the adapter's background decodes have finished
        // and the cells already hold their bitmaps.
        Gallery161984 gallery = Host.launch(Gallery161984.class).get();
        RecyclerView grid = (RecyclerView) gallery.findViewById(R.id.recycler);
        String[] photos = app.getResources().getStringArray(R.array.Gallery161984_photo_index_files);

        // The child count equals the photo count only if every cell was laid out, which guarantees
        // a view holder for each position below.
        assertEquals(photos.length, grid.getChildCount());
        for (int i = 0; i < photos.length; i++) {
            ImageView cell = thumbnail(grid, i);
            ViewGroup.LayoutParams params = cell.getLayoutParams();
            assertTrue(params.width > 0 && params.width == params.height);
            // A cleared tag means the thumbnail arrived: ThumbnailTarget drops the view's tag when
            // it sets the drawable, as the last test shows.
            assertNull(cell.getTag());
            Bitmap shown = ((BitmapDrawable) cell.getDrawable()).getBitmap();
            // The 240 px placeholders are sampled down to the power of two that still fills a cell.
            assertEquals(240 / 2, shown.getWidth());
            // The sampled bitmap is at least as wide as the cell, so displaying it only ever
            // shrinks it.
            assertTrue(params.width <= shown.getWidth());
            // Halving maps the source centre (120, 120) to (60, 60) in the 120 px thumbnail, so an
            // equal colour there shows the right photo reached the right cell.
            assertEquals(decode(FOLDER + photos[i]).getPixel(120, 120), shown.getPixel(60, 60));
            // Now cached: handed out at once, with no decode left for the target.
            ThumbnailTarget target = new ThumbnailTarget(new ImageView(app), FOLDER + photos[i]);
            assertEquals(cell.getDrawable(), ThumbnailCache.getInstance(gallery).getBitmap(FOLDER + photos[i], target));
        }
    }

    @Test
    public void tappingAPhotoOpensTheDetailScreenWithThatPhoto() throws Exception {
        Gallery161984 gallery = Host.launch(Gallery161984.class).get();
        RecyclerView grid = (RecyclerView) gallery.findViewById(R.id.recycler);

        // Clicks the third cell; its adapter position must travel to the detail screen as the
        // index_position extra.
        grid.findViewHolderForAdapterPosition(2).itemView.performClick();

        Intent intent = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Gallery161984_Content.class.getName(), intent.getComponent().getClassName());
        // The -1 default makes a missing extra fail here instead of passing for position 0.
        assertEquals(2, intent.getIntExtra("index_position", -1));
        Gallery161984_Content detail = Host.launch(intent, Gallery161984_Content.class).get();
        Bitmap shown = ((BitmapDrawable) ((ImageView) detail.findViewById(R.id.photo)).getDrawable()).getBitmap();
        // The detail screen shows a photo from photo_files while the grid uses photo_index_files;
        // both arrays are indexed by the same position.
        String photo = app.getResources().getStringArray(R.array.Gallery161984_photo_files)[2];
        // sameAs compares size and every pixel, so the full decode of the photo, not a sampled
        // thumbnail, must be shown.
        assertTrue(shown.sameAs(decode(FOLDER + photo)));
        assertEquals("Photos", detail.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void wallpaperAsksForStorageThenCopiesThePhotoAndOffersSetAs() throws Exception {
        Gallery161984 gallery = Host.launch(Gallery161984.class).get();
        ShadowActivity screen = shadowOf(gallery);

        // Group 1 is the wallpaper item; with the permission not yet granted, the app must ask
        // instead of copying.
        pick(gallery, 1, 1);
        ShadowActivity.PermissionsRequest request = screen.getLastRequestedPermission();
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // Only the system's permission screen has opened so far.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", screen.getNextStartedActivity().getAction());

        // Nothing answers the permission screen on its own here, so the grant is made and the
        // result fed back by hand.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        gallery.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        // The first copy in the app's Pictures folder takes the plain name wallpaper.png.
        File copy = new File(pictures(), "wallpaper.png");
        // Position 1 is photo_green.png; the copy must match the asset byte for byte.
        assertArrayEquals(bytes(app.getAssets().open(FOLDER + "photo_green.png")), Files.readAllBytes(copy.toPath()));
        Intent setAs = chosen(screen.getNextStartedActivity());
        assertEquals(Intent.ACTION_ATTACH_DATA, setAs.getAction());
        // MediaIndex gave id 1 to its first insert, and the set-as intent must carry that row's
        // content URI.
        assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), setAs.getData());
        assertEquals(copy.getAbsolutePath(), media.paths.get(0));
    }

    @Test
    public void sharingAPhotoOffersItsProviderUriWhichReadsThePhoto() throws Exception {
        Gallery161984 gallery = Host.launch(Gallery161984.class).get();

        // Group 3 is share; position 3 is photo_amber.png.
        pick(gallery, 3, 3);

        Intent send = chosen(shadowOf(gallery).getNextStartedActivity());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI is the provider authority followed by the asset path, and reading it through the
        // resolver must give back the asset's bytes.
        assertEquals("content://com.ixveNix.provider.FileAssetProvider/" + FOLDER + "photo_amber.png", uri.toString());
        assertArrayEquals(bytes(app.getAssets().open(FOLDER + "photo_amber.png")),
                bytes(app.getContentResolver().openInputStream(uri)));
        assertEquals("image/png", app.getContentResolver().getType(uri));
    }

    @Test
    public void wallpaperCopiesTakeTheNextFreeName() throws Exception {
        // Granted before launch, so each pick below copies at once without a request.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        Gallery161984 gallery = Host.launch(Gallery161984.class).get();

        // Picking position 0 twice shows that the same photo copied again still gets a new name.
        pick(gallery, 0, 1);
        pick(gallery, 0, 1);
        pick(gallery, 2, 1);

        // File.list gives no order, so a TreeSet sorts the names: wallpaper, wallpaper1,
        // wallpaper2.
        assertArrayEquals(new String[]{"wallpaper.png", "wallpaper1.png", "wallpaper2.png"},
                new TreeSet<>(Arrays.asList(pictures().list())).toArray());
        assertEquals(3, media.paths.size());
        // The second copy was inserted second, so its path sits at index 1.
        assertEquals(media.paths.get(1), new File(pictures(), "wallpaper1.png").getAbsolutePath());
    }

    @Test
    public void rationaleDialogComesFirstAndItsOkRequestsStorage() throws Exception {
        // With a rationale required, the app shows its dialog before any permission request.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        Gallery161984 gallery = Host.launch(Gallery161984.class).get();

        pick(gallery, 0, 1);
        assertNull(shadowOf(gallery).getLastRequestedPermission());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work posted by the OK click run before the check.
        Host.run();

        // Reading requestCode fails with a null pointer if OK asked for nothing.
        assertEquals(2, shadowOf(gallery).getLastRequestedPermission().requestCode);
    }

    @Test
    @Config(shadows = WallpaperService.class)
    public void withNoAppForSetAsTheWallpaperIsSetDirectlyAndItsChangeIsToldOnce() throws Exception {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // With checkActivities on, starting an activity that no app resolves fails, so the set-as
        // chooser cannot open and the app sets the wallpaper itself.
        shadowOf(app).checkActivities(true);
        Gallery161984 gallery = Host.launch(Gallery161984.class).get();

        pick(gallery, 2, 1);
        // The WallpaperService shadow kept the bytes it was handed, which must be position 2's
        // photo_blue.png.
        assertArrayEquals(bytes(app.getAssets().open(FOLDER + "photo_blue.png")), WallpaperService.wallpaper);
        assertEquals(app.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
        // Another app's change later is not this request's.
        int toasts = ShadowToast.shownToastCount();
        app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        Host.run();
        // An unchanged count shows the app reacted to one change broadcast only, its own.
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void aDevicePolicyAgainstSettingTheWallpaperIsARestriction() {
        assertFalse(DeviceRestrictions.isRestricted());
        // The restriction is set for this process's user.
        shadowOf((UserManager) app.getSystemService(Context.USER_SERVICE))
                .setUserRestriction(Process.myUserHandle(), UserManager.DISALLOW_SET_WALLPAPER, true);
        assertTrue(DeviceRestrictions.isRestricted());
    }

    @Test
    public void providerRefusesAMissingAsset() throws Exception {
        try {
            // The provider must throw FileNotFoundException for a path with no asset; a returned
            // stream reaches fail().
            app.getContentResolver().openInputStream(
                    Uri.parse("content://com.ixveNix.provider.FileAssetProvider/" + FOLDER + "missing.png"));
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void thumbnailGoesOnlyToAViewStillWaitingForThatPath() {
        // A bare view is enough, since only its tag and drawable are checked.
        ImageView view = new ImageView(app);
        BitmapDrawable thumbnail = new BitmapDrawable(app.getResources(),
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));

        // The tag marks the path the view now waits for, as a recycled cell would carry.
        view.setTag(FOLDER + "photo_blue.png");
        // A late thumbnail for another path is dropped, leaving drawable and tag untouched.
        new ThumbnailTarget(view, FOLDER + "photo_red.png").onThumbnailLoaded(thumbnail);
        assertNull(view.getDrawable());
        assertEquals(FOLDER + "photo_blue.png", view.getTag());

        // new String gives an equal but distinct path, so the target must match with equals, not
        // by reference.
        new ThumbnailTarget(view, new String(FOLDER + "photo_blue.png")).onThumbnailLoaded(thumbnail);
        assertEquals(thumbnail, view.getDrawable());
        assertNull(view.getTag());
    }

    /**
     * Plays the system's media index as it answers an app that targets API 28 (Robolectric's own
     * refuses the file paths such apps enter): rows are entered and looked up by file path.
     */
    public static class MediaIndex extends ContentProvider {
        /**
         * Row ids are list index plus one, so the first path entered gets id 1; a path inserted
         * twice is stored twice.
         */
        final List<String> paths = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Only the _ID column is returned, whatever projection is asked for.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.ImageColumns._ID});
            // The first selection argument is the file path; a known path gives one row, an
            // unknown one an empty cursor.
            if (paths.contains(args[0])) {
                // indexOf finds the first match, so a path entered twice maps to its earlier id.
                cursor.addRow(new Object[]{paths.indexOf(args[0]) + 1});
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Only the DATA column, the file path, is kept.
            paths.add(values.getAsString(MediaStore.Images.ImageColumns.DATA));
            // The size after adding gives id 1 for the first insert, matching query's index plus
            // one.
            return ContentUris.withAppendedId(uri, paths.size());
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Plays the system's wallpaper service (Robolectric's own stand-in for it cannot load on the
     * SDK 35 jar): keeps what is set and tells of the change.
     */
    @Implements(WallpaperManager.class)
    public static class WallpaperService {
        /**
         * Static so tests can read what was set; nothing resets it between tests.
         */
        static byte[] wallpaper;

        @Implementation
        protected void setStream(InputStream data) throws IOException {
            // Stores the whole stream before broadcasting, so receivers of the change see the new
            // bytes already in place.
            wallpaper = bytes(data);
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        }
    }

    /**
     * Opens the context menu of a cell and picks its item of the given group (1 wallpaper, 3 share).
     */
    private static void pick(Gallery161984 gallery, int position, int group) throws Exception {
        RecyclerView grid = (RecyclerView) gallery.findViewById(R.id.recycler);
        // ContextMenuBuilder is an internal framework class, built by reflection to get a real
        // menu the cell can fill.
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(gallery);
        // Runs the cell's context-menu creation, which adds the items.
        grid.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                // Item ids carry the cell's position, which tells the activity which photo was
                // picked.
                assertEquals(position, menu.getItem(i).getItemId());
                assertTrue(gallery.onContextItemSelected(menu.getItem(i)));
                // Finishes the permission, copy or share work the pick started.
                Host.run();
                // Only the first item of the group is picked.
                return;
            }
        }
        fail("no item of group " + group);
    }

    private static Intent chosen(Intent chooser) {
        // Set-as and share both arrive wrapped in a chooser whose EXTRA_INTENT holds the real
        // intent.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static ImageView thumbnail(RecyclerView grid, int position) {
        return (ImageView) grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.thumbnail);
    }

    /**
     * The app's folder in the public Pictures folder, where the wallpaper copies go.
     */
    private static File pictures() {
        // listFiles returns null when Pictures does not exist, and the next line then fails with a
        // null pointer.
        File[] folders = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        // Exactly one subfolder is expected, the one the app created.
        assertEquals(1, folders.length);
        return folders[0];
    }

    private Bitmap decode(String asset) throws IOException {
        // Full-size decode with default options, for comparing against what the screens show.
        return BitmapFactory.decodeStream(app.getAssets().open(asset));
    }

    private static byte[] bytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Copies until read returns -1 at the end of the stream.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        // Closes the stream it was given, so callers can pass an open call inline.
        in.close();
        return out.toByteArray();
    }
}
