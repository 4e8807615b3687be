package com.ixveNix;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.LruCache;
import android.view.ViewGroup;

import java.io.IOException;
import java.io.InputStream;

/**
 * Thumbnails of asset photos, decoded in the background at about the size of their cells and kept
 * in memory (an eighth of the heap at most).
 */
public class ThumbnailCache {
    private static ThumbnailCache instance;

    private final Context context;
    private final LruCache<String, BitmapDrawable> cache =
            new LruCache<String, BitmapDrawable>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
                @Override
                protected int sizeOf(String key, BitmapDrawable value) {
                    return value.getBitmap().getByteCount() / 1024;
                }
            };

    private ThumbnailCache(Context context) {
        this.context = context;
    }

    /**
     * The application's cache; it keeps the application's context, so another application gets
     * its own.
     */
    public static synchronized ThumbnailCache getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new ThumbnailCache(app);
        }
        return instance;
    }

    /**
     * Returns the cached thumbnail of the asset, or null after starting its decode; the target
     * receives the decoded thumbnail on the main thread.
     */
    public BitmapDrawable getBitmap(String assetPath, ThumbnailTarget target) {
        BitmapDrawable thumbnail = cache.get(assetPath);
        if (thumbnail == null) {
            ViewGroup.LayoutParams params = target.view.getLayoutParams();
            int size = params == null ? 0 : Math.max(params.width, params.height);
            new DecodeTask(this, target, size).execute(assetPath);
        }
        return thumbnail;
    }

    private static final class DecodeTask extends AsyncTask<String, Void, BitmapDrawable> {
        private final ThumbnailCache owner;
        private final ThumbnailTarget target;
        private final int size;
        private String path;

        DecodeTask(ThumbnailCache owner, ThumbnailTarget target, int size) {
            this.owner = owner;
            this.target = target;
            this.size = size;
        }

        @Override
        protected BitmapDrawable doInBackground(String... paths) {
            path = paths[0];
            Resources resources = owner.context.getResources();
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                decode(resources, options);
                // The largest power of two that keeps both sides at least the cell's size.
                int sampleSize = 1;
                while (size > 0 && options.outWidth / (sampleSize * 2) >= size
                        && options.outHeight / (sampleSize * 2) >= size) {
                    sampleSize *= 2;
                }
                options.inJustDecodeBounds = false;
                options.inSampleSize = sampleSize;
                Bitmap bitmap = decode(resources, options);
                return bitmap == null ? null : new BitmapDrawable(resources, bitmap);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        private Bitmap decode(Resources resources, BitmapFactory.Options options) throws IOException {
            InputStream in = resources.getAssets().open(path);
            try {
                return BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
        }

        @Override
        protected void onPostExecute(BitmapDrawable thumbnail) {
            if (thumbnail != null) {
                owner.cache.put(path, thumbnail);
                target.onThumbnailLoaded(thumbnail);
            }
        }
    }
}
