/*
 * Shows the app's bundled asset photos as a grid (or list) of square thumbnails and lets the user
 * open one, set it as wallpaper or share it. A tap resolves a detail activity by name and opens
 * it. A long press builds a context menu whose item id carries the adapter position and whose
 * group id picks the action. The wallpaper path runs from the menu through a storage permission
 * check to setWallpaper, which either sends a chooser for a copied and indexed file or streams the
 * asset into WallpaperManager. The wallpaperPending flag is shared with a receiver that is
 * registered in onCreate and unregistered in onDestroy, and it produces one success toast per
 * request.
 */
package com.ixveNix;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Gallery161984 extends AndromoActivity implements PhotoSelectionListener {
  /**
   * Computed once when the class loads. ThumbnailHolder also reads it to decide whether to offer
   * the wallpaper menu entry.
   */
  private static boolean wallpaperEnabled = !DeviceRestrictions.isRestricted();

  /**
   * Read by both the context menu builder and the share handler, so the share entry and its action
   * appear together.
   */
  private static boolean shareEnabled = true;
  private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
  PhotoAdapter photoAdapter;
  protected RecyclerView recyclerView;
  protected RecyclerView.LayoutManager layoutManager;
  /**
   * Set to 2 before the rationale dialog asks for permission, which matches the literal 2 that
   * onRequestPermissionsResult checks.
   */
  int permissionRequestCode;
  /**
   * Keeps the chosen adapter position across the asynchronous permission request so setWallpaper
   * can use it after the grant arrives.
   */
  private int pendingItemIndex;
  /**
   * -1 means not yet fetched. onCreate fills it from SourceIdProvider.
   */
  int sourceId = -1;
  private int lastIndex = -1;
  /**
   * Set true just before a direct WallpaperManager write and cleared on failure or by
   * WallpaperReceiver once the change broadcast arrives.
   */
  private boolean wallpaperPending = false;
  private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
  /**
   * Both this and spanCount are derived from the display size in onCreate. This becomes the width
   * and height of each thumbnail cell.
   */
  private int thumbnailSize = 0;
  private int spanCount = 0;
  /**
   * 1 selects the grid layout with spacing, 0 the list layout.
   */
  private int layoutMode = 1;

  private Uri buildWallpaperUri(int itemIndex, boolean cropImage) {
    Uri sourceContentUri = null;
    Uri outputFileUri;
    File outputFile = null;

    String resourceFileName = getPhotoPath(itemIndex);

    if (resourceFileName != "") {
      sourceContentUri = Uri.parse(resourceFileName);
      if (sourceContentUri != null) {
        String filename = sourceContentUri.getLastPathSegment();
        // Keeps the extension with its dot, e.g. ".png", so it can be appended directly to the new
        // base name.
        String type = filename.substring(filename.lastIndexOf("."));
        if (cropImage) {
          if (!(filename == null || "".equals(filename))) {
            int i = filename.lastIndexOf(".");
            type = filename.substring(i);
            filename = "wallpaper";
          } else {
            filename = "wallpaper";
            type = ".jpg";
          }
        } else if (filename == null || "".equals(filename)) {
          filename = "image";
          type = ".jpg";
        }

        File pictureFolder;
        // From FROYO on, the platform's public Pictures directory is used. Older versions build
        // the same location by hand from the storage root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
          pictureFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
              File.separator + "Heart Sounds");
        } else {
          pictureFolder = new File(
              Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator +
                  "Heart Sounds");
        }
        if (!pictureFolder.exists()) {  // Make sure the output destination exists.
          pictureFolder.mkdirs();
        }

        String canonicalPath = pictureFolder.getAbsolutePath();
        if (canonicalPath != null) {
          canonicalPath = uniqueFilePath(canonicalPath, filename, type);
        }

        if (canonicalPath != null) {
          outputFileUri = Uri.parse(canonicalPath);
          if (outputFileUri != null) {    // Path may change if same file is copied repeatedly.
            outputFile = new File(outputFileUri.getPath());
          }
        } else {
          outputFileUri = null;
        }
        if (outputFile != null) {
          try {   // Copy image to target destination
            // The asset is opened as a file descriptor, and copyAssetToFile streams from it, so
            // the copy does not depend on knowing the asset's length.
            AssetManager assetManager = getResources().getAssets();
            AssetFileDescriptor assetFileDescriptor = assetManager.openFd(resourceFileName);
            copyAssetToFile(assetFileDescriptor, outputFile);
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, outputFileUri));  // Update Gallery
          } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
          }
        }
        return outputFileUri;
      }
    }
    return null;
  }

  /**
   * Looks up the images MediaStore row whose DATA column equals the file's absolute path and
   * returns its content Uri, e.g. id 42 gives the media URI with /42 appended. If no row is found
   * but the file exists, it inserts a row holding only DATA and returns the new Uri. Otherwise it
   * returns null.
   */
  private static Uri findOrInsertMediaUri(Context context, File resourceFile) {
    String resourceFilePath = resourceFile.getAbsolutePath();

    // Find the URI for the file in the media index, if present.
    String[] projection = new String[]{MediaStore.Images.ImageColumns._ID};
    String selection = MediaStore.Images.ImageColumns.DATA + "=? ";
    String[] selectionArgs = new String[]{resourceFilePath};
    Cursor cursor = context.getContentResolver()
        .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
    if (cursor != null && cursor.moveToFirst()) {
      int idIndex = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
      int id = cursor.getInt(idIndex);
      cursor.close();
      return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
    } else if (resourceFile.exists()) {   // If no index entry exists then create one.
      // The cursor is closed on every path before returning, including when the query matched
      // nothing.
      if (cursor != null) cursor.close();
      ContentValues values = new ContentValues();
      values.put(MediaStore.Images.ImageColumns.DATA, resourceFilePath);
      return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }
    if (cursor != null) cursor.close();
    return null;
  }

  private static String uniqueFilePath(String directory, String filename, String extension) {
    String filenameTemp = filename + extension;
    File file = new File(directory, filenameTemp);
    int counter = 0;
    while (file.exists()) {
      counter++;
      filenameTemp = filename + counter + extension;
      file = new File(directory, filenameTemp);
    }
    return "file://" + directory + File.separator + filenameTemp;
  }

  /**
   * Streams the asset into outputFile in 8 KB chunks. Any IOException is printed and rethrown so
   * that buildWallpaperUri can show its failure toast.
   */
  private static void copyAssetToFile(AssetFileDescriptor sourceFileAsset, File outputFile) throws IOException {
    OutputStream os = null;
    InputStream is = null;
    try {
      is = new BufferedInputStream(sourceFileAsset.createInputStream());
      os = new BufferedOutputStream(new FileOutputStream(outputFile));
      byte[] buffer = new byte[8192];
      int bytesRead;
      while ((bytesRead = is.read(buffer)) != -1) {
        os.write(buffer, 0, bytesRead);
      }
    } catch (IOException e) {
      e.printStackTrace();
      throw e;
    } finally {
      // Both streams are closed in finally whether or not the copy succeeded. A failure while
      // closing is also rethrown.
      try {
        if (is != null) {
          is.close();
        }
        if (os != null) {
          os.close();
        }
      } catch (IOException e2) {
        e2.printStackTrace();
        throw e2;
      }
    }
  }

  /**
   * Maps a photo position to its asset path by prefixing the folder to the name in
   * R.array.Gallery161984_photo_files. An empty entry yields "", which every caller treats as
   * having no photo. Positions come from the adapter, which lists
   * R.array.Gallery161984_photo_index_files, so the two arrays are matched by position.
   */
  private String getPhotoPath(int photoIndex) {
    String photoPath = null;
    String[] assetFileNames = getResources().getStringArray(R.array.Gallery161984_photo_files);

    if (assetFileNames[photoIndex] != "") {
      photoPath = "Gallery161984/gallery_12/" + assetFileNames[photoIndex];
    } else {
      photoPath = "";
    }
    return photoPath;
  }

  /**
   * On GINGERBREAD and later, or where WallpaperSupport reports chooser support, the work goes to
   * the set-as chooser. Otherwise the asset is written straight into WallpaperManager, and
   * wallpaperPending is set first so the change broadcast produces the success toast.
   */
  private void setWallpaper(int itemIndex) {
    if (wallpaperEnabled) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperSupport.isChooserSupported()) {
        launchSetAsChooser(itemIndex);
      } else {
        String photoPath = getPhotoPath(itemIndex);
        if (photoPath != "") {
          try {
            wallpaperPending = true;
            InputStream inputStream = getResources().getAssets().open(photoPath);
            WallpaperManager.getInstance(this).setStream(inputStream);
            getActivityTitleForAnalytics();
          } catch (IOException e1) {
            wallpaperPending = false;
            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
          }
        }
      }
    }
  }

  /**
   * Builds the copy (cropImage is true here because this branch runs only when wallpaperEnabled
   * holds) and resolves a MediaStore content Uri for it. It then offers the Uri to other apps
   * through an ACTION_ATTACH_DATA chooser that grants read and write access.
   */
  private void launchSetAsChooser(int itemIndex) {
    if (wallpaperEnabled) {
      String photoPath = getPhotoPath(itemIndex);

      if (photoPath != "") {
        Uri cropUri = buildWallpaperUri(itemIndex, wallpaperEnabled);
        File file = new File(cropUri.getPath());
        Uri contentUri = findOrInsertMediaUri(this, file);
        if (contentUri != null) {
          Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
          intent.setDataAndType(contentUri, "image/*");
          intent.putExtra("mimeType", "image/*");
          intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

          Intent setAsChooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
          // NEW_TASK lets the chooser and whichever app handles it run in their own task.
          setAsChooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          getActivityTitleForAnalytics();

          try {
            startActivity(setAsChooser);
          } catch (ActivityNotFoundException e) {
            // When nothing can handle the chooser, the WallpaperSupport alternative is used if one
            // is available. Otherwise the code falls back to the direct WallpaperManager write
            // used by setWallpaper.
            if (WallpaperSupport.hasAlternative()) {
              WallpaperSupport.openAlternative(this);
            } else {
              try {
                if (photoPath != "") {
                  try {
                    wallpaperPending = true;
                    InputStream inputStream = getResources().getAssets().open(photoPath);
                    WallpaperManager.getInstance(this).setStream(inputStream);
                    inputStream.close();
                    getActivityTitleForAnalytics();
                  } catch (IOException e1) {
                    wallpaperPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                  }
                }
              } catch (NullPointerException e2) {
                // Unpredictable null pointer.
              }
            }
          }
        }
      }
    }
  }

  @Override
  public final void onPhotoSelected(int itemIndex) {
    final String myClassName =
        "com.ixveNix" + ".Gallery161984" + "_" + "Content";
    try {
      Class myClass = Class.forName(myClassName);
      Intent intent = new Intent(this, myClass);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      intent.putExtra("index_position", itemIndex);
      ActivityLauncher.start(this, intent);
    } catch (ClassNotFoundException e) {
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Gallery161984_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Photo Index";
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
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // The up/parent navigation is offered only when the "material" theme is in use.
    return themeHelper.usesTheme(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    final int itemIndex = item.getItemId();
    if (itemIndex != -1) {
      switch (item.getGroupId()) {
        case 1:
          if (wallpaperEnabled) {
            // The code and the position are stored before any permission flow starts, because the
            // result arrives later in onRequestPermissionsResult.
            permissionRequestCode = 2;
            pendingItemIndex = itemIndex;
            int permissionCheck = ContextCompat.checkSelfPermission(Gallery161984.this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
              // When the system says a rationale should be shown, a dialog explains the request
              // first. OK asks for the permission with the stored code, and Cancel leaves the
              // wallpaper unset.
              if (ActivityCompat.shouldShowRequestPermissionRationale(Gallery161984.this,
                  android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                      case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Gallery161984.this,
                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                        break;
                      case DialogInterface.BUTTON_NEGATIVE:
                        break;
                    }
                  }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(message).setPositiveButton(android.R.string.ok, listener)
                    .setNegativeButton(android.R.string.cancel, listener).create().show();
              } else {
                ActivityCompat.requestPermissions(Gallery161984.this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
              }
            } else {
              // Permission is already held, so the wallpaper is set immediately without waiting
              // for a callback.
              setWallpaper(pendingItemIndex);
            }
          }
          return true;
        case 2:
          return true;
        case 3:
          if (shareEnabled) {
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("image/jpeg");
            String photoPath = getPhotoPath(itemIndex);
            if (photoPath != "") {
              Uri photoUri = Uri.parse(
                  "content" + "://" + "com.ixveNix.provider.FileAssetProvider" + "/" + photoPath);
              shareIntent.putExtra(Intent.EXTRA_STREAM, photoUri);
              // Wrapping the send in a chooser makes the user pick the target app each time.
              shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
            } else {
              shareIntent = null;
            }
            if (shareIntent != null) {
              startActivity(shareIntent);
            }
          }
          return true;
      }
    }
    return super.onContextItemSelected(item);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
    // Registered on every create and paired with unregisterReceiver in onDestroy, so the receiver
    // lives exactly as long as the activity.
    registerReceiver(wallpaperReceiver, filter);

    if (sourceId == -1) {
      sourceId = SourceIdProvider.getSourceId(this);
    }
    setToolbarTitle(R.string.Gallery161984_activity_title);

    recyclerView = findViewById(R.id.recycler);
    if (recyclerView != null) {
      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      // The cell size starts at a third of the shorter side, the column count is rounded up, and
      // the width is then split evenly. For 1080x1920 this gives min(360, 640) = 360, 3 columns
      // and 360 px cells. For 1920x1080 it gives 360, 1920/360 = 5, rounded up to 6 because 5 <
      // 5.33, and then 1920/6 = 320 px cells.
      thumbnailSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
      spanCount = display.getWidth() / thumbnailSize;
      if (spanCount < (double) display.getWidth() / thumbnailSize) {
        ++spanCount;
      }
      thumbnailSize = display.getWidth() / spanCount;

      recyclerView.setHasFixedSize(true);

      // 0 is the list layout, 1 the grid layout.
      switch (layoutMode) {
        case 0:
          layoutManager = new LinearLayoutManager(this);
          break;
        case 1:
          layoutManager = new GridLayoutManager(this, spanCount);
          break;
        default:
          // Any unknown mode falls back to the list layout.
          layoutManager = new LinearLayoutManager(this);
          break;
      }
      recyclerView.setLayoutManager(layoutManager);

      photoAdapter = new PhotoAdapter(this, thumbnailSize, this);
      if (layoutMode == 1) {
        // Spacing between cells is added only in grid mode.
        recyclerView.addItemDecoration(new SpacingItemDecoration(this, 4.0F));
      }
      recyclerView.setAdapter(photoAdapter);
    }

    AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    // Retries the ad load into the same container used in onCreate once the delayed load is
    // signalled.
    AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    unregisterReceiver(wallpaperReceiver);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Respond to a menu item getting clicked.
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Code 2 is the wallpaper request. On a grant the stored pendingItemIndex is used, and a
    // denial or an empty result leaves the wallpaper unchanged without a message.
    if (requestCode == 2) {
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setWallpaper(pendingItemIndex);
      }
    } else {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.photo_index_main);
  }

  /**
   * Supplies one square cell per entry of R.array.Gallery161984_photo_index_files and loads each
   * thumbnail through the shared ThumbnailCache. Taps and menus are forwarded to the
   * PhotoSelectionListener passed in.
   */
  public static final class PhotoAdapter extends RecyclerView.Adapter {
    private final LayoutInflater inflater;
    Resources resources;
    String[] photoFiles;
    private ThumbnailCache imageLoader = null;
    int photoIndexArrayId = R.array.Gallery161984_photo_index_files;
    private int thumbnailSize;
    private PhotoSelectionListener listener;

    public PhotoAdapter(Context context, int size, PhotoSelectionListener listener) {
      inflater = LayoutInflater.from(context);
      imageLoader = ThumbnailCache.getInstance(context);
      resources = context.getResources();
      photoFiles = resources.getStringArray(photoIndexArrayId);
      thumbnailSize = size;
      this.listener = listener;
    }

    @Override
    public final int getItemCount() {
      return photoFiles.length;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
      ThumbnailHolder thumbnailHolder = (ThumbnailHolder) viewHolder;
      if (thumbnailHolder != null && thumbnailHolder.thumbnail != null) {
        String photoPath = "Gallery161984/gallery_12/" + photoFiles[position];
        ThumbnailTarget thumbnailTarget = new ThumbnailTarget(thumbnailHolder.thumbnail, photoPath);
        thumbnailHolder.thumbnail.setTag(photoPath);
        BitmapDrawable cachedThumbnail = imageLoader.getBitmap(photoPath, thumbnailTarget);
        if (cachedThumbnail != null) {
          thumbnailHolder.thumbnail.setImageDrawable(cachedThumbnail);
          thumbnailHolder.thumbnail.setTag(null);
        }
      }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View view = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.index_grid_entry, parent, false);
      // Each new holder receives the size computed in onCreate, so every cell is thumbnailSize
      // square.
      return new ThumbnailHolder(view, thumbnailSize, listener);
    }

    /**
     * Turns a click into onPhotoSelected with the holder's current adapter position. It registers
     * the long-press menu only when wallpaper or share is enabled, so with both off no menu
     * appears.
     */
    public static final class ThumbnailHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
        View.OnCreateContextMenuListener {
      ImageView thumbnail = null;
      private PhotoSelectionListener clickListener;

      public ThumbnailHolder(View view, int size, PhotoSelectionListener clickListener) {
        super(view);
        this.clickListener = clickListener;
        view.setOnClickListener(this);
        if (wallpaperEnabled || shareEnabled) {
          view.setOnCreateContextMenuListener(this);
        }
        thumbnail = view.findViewById(R.id.thumbnail);
        if (thumbnail != null) {
          // Sets equal width and height so the thumbnail stays square at the size computed for the
          // grid.
          thumbnail.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        }
      }

      @Override
      public final void onClick(View view) {
        if (clickListener != null) {
          final int position = getAdapterPosition();
          clickListener.onPhotoSelected(position);
        }
      }

      @Override
      public final void onCreateContextMenu(ContextMenu contextMenu, View view,
          ContextMenu.ContextMenuInfo contextMenuInfo) {
        // The position becomes the menu item id, and groups 1 and 3 are the values that
        // onContextItemSelected switches on.
        int position = getAdapterPosition();
        contextMenu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperEnabled) {
          contextMenu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
          contextMenu.add(3, position, 0, R.string.photo_context_menu_share);
        }
      }
    }
  }

  /**
   * An inner class, so it reads and clears the activity's wallpaperPending. A wallpaper change
   * broadcast shows the success toast only when this activity started a direct write, and only
   * once per write.
   */
  final class WallpaperReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
      if (wallpaperPending) {
        Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
        wallpaperPending = false;
      }
    }
  }
}
