/*
 * Each start intent is keyed by its FROM_URI in downloads, so a uri has at most one DownloadTask.
 * The task checks status and content type, streams the body into TO_PATH on a pool thread, and its
 * onPostExecute or onCancelled broadcasts the outcome and removes the entry. When the map empties,
 * the service stops itself. The map is read and changed only in onStartCommand and the task's
 * main-thread callbacks, never in doInBackground.
 */
package com.ixveNix;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one task per uri, sending ACCEPT_HEADER as the Accept
 * header. A response with an error status or one of UNACCEPTABLE_MIME_TYPES is refused. An
 * existing TO_PATH is kept unless OVERWRITE is set. It broadcasts DOWNLOADING, PROGRESS
 * (PROGRESS_BYTES, TOTAL_BYTES), then DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE), each with
 * the request's extras (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT).
 * The CANCEL action stops the download of FROM_URI and deletes what it wrote.
 */
public class FileDownloader extends Service {

    /**
     * Holds only tasks that have not yet reached finished().
     */
    private final Map<String, DownloadTask> downloads = new HashMap<String, DownloadTask>();
    /**
     * stopSelf(int) stops only if no newer start has come in; because every start updates this,
     * finished() stops the service whenever the map is empty.
     */
    private int lastStartId;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        String fromUri = intent.getStringExtra("com.ixveNix.extra.FROM_URI");
        DownloadTask running = downloads.get(fromUri);
        // A CANCEL for a uri with no task: if nothing else runs, no finished() call will come, so
        // the service stops here.
        if ("com.ixveNix.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            if (running != null) {
                // Does not interrupt the thread: the read loop sees isCancelled() before its next
                // read, and onCancelled then runs instead of onPostExecute.
                running.cancel(false);
            }
            else if (downloads.isEmpty()) {
                stopSelf(startId);
            }
        }
        else if (running == null) {
            DownloadTask task = new DownloadTask(intent);
            downloads.put(fromUri, task);
            // Not the serial executor: a long download must not hold up the app's other tasks.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // A killed process does not restart the service, so downloads under way then are not
        // resumed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Returns null when the file is in place, or the error message.
     */
    private class DownloadTask extends AsyncTask<Void, Void, String> {
        private final Intent request;
        private final String fromUri;
        private final File target;
        /**
         * Set just before TO_PATH is opened, so failure paths delete only a file this task opened;
         * a file kept from before stays when an earlier step fails.
         */
        private boolean writing = false;

        DownloadTask(Intent request) {
            this.request = request;
            fromUri = request.getStringExtra("com.ixveNix.extra.FROM_URI");
            target = new File(request.getStringExtra("com.ixveNix.extra.TO_PATH"));
        }

        @Override
        protected String doInBackground(Void... unused) {
            // The kept file counts as success: DOWNLOADED is broadcast with no DOWNLOADING or
            // PROGRESS before it.
            if (target.exists() && !request.getBooleanExtra("com.ixveNix.extra.OVERWRITE", false)) {
                return null;
            }
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(fromUri).openConnection();
                String accept = request.getStringExtra("com.ixveNix.extra.ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                int code = connection.getResponseCode();
                // Any status outside 2xx is an error, e.g. 404 gives download_error_status with
                // 404 and the uri.
                if (code < 200 || code >= 300) {
                    return getString(R.string.download_error_status, code, fromUri);
                }
                String type = connection.getContentType();
                ArrayList<String> refused = request.getStringArrayListExtra(
                        "com.ixveNix.extra.UNACCEPTABLE_MIME_TYPES");
                if (type != null && refused != null) {
                    // Example: "Audio/MPEG; charset=x" becomes "audio/mpeg", so list entries must
                    // be lowercase to match.
                    type = type.split(";")[0].trim().toLowerCase(Locale.US);
                    if (refused.contains(type)) {
                        return getString(R.string.download_error_type, type, fromUri);
                    }
                }
                // -1 when the server sends no length, so TOTAL_BYTES may be -1.
                long total = connection.getContentLength();
                send(answer("DOWNLOADING"));
                InputStream in = connection.getInputStream();
                writing = true;
                OutputStream out = new FileOutputStream(target);
                try {
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    long lastReport = 0;
                    int count;
                    // A cancel ends the loop early; this method then returns null, but onCancelled
                    // runs and deletes the partial file.
                    while (!isCancelled() && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        done += count;
                        long now = System.currentTimeMillis();
                        // lastReport starts at 0, so the first buffer always reports; after that
                        // at most one PROGRESS per 500 ms, and none is sent at the end.
                        if (now - lastReport >= 500) {
                            lastReport = now;
                            send(answer("PROGRESS")
                                    .putExtra("com.ixveNix.extra.PROGRESS_BYTES", done)
                                    .putExtra("com.ixveNix.extra.TOTAL_BYTES", total));
                        }
                    }
                }
                finally {
                    // Both streams are closed whether the loop ends normally, by cancel or by an
                    // IOException.
                    out.close();
                    in.close();
                }
                return null;
            }
            catch (IOException e) {
                // Also covers a malformed FROM_URI, as MalformedURLException is an IOException.
                return getString(R.string.download_error, fromUri, e.toString());
            }
            finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(String error) {
            if (error == null) {
                send(answer("DOWNLOADED"));
            }
            else {
                // Deletes only a file this task opened.
                if (writing) {
                    target.delete();
                }
                send(answer("ERROR").putExtra("com.ixveNix.extra.ERROR_MESSAGE", error));
            }
            finished();
        }

        @Override
        protected void onCancelled() {
            if (writing) {
                target.delete();
            }
            send(answer("CANCELLED"));
            finished();
        }

        private Intent answer(String name) {
            Intent intent = new Intent("com.ixveNix.FileDownloader.broadcast." + name);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Copies every request extra so receivers can match each answer to its request by
            // FROM_URI and read AUTOPLAY and the rest.
            intent.putExtras(request);
            return intent;
        }

        private void send(Intent intent) {
            LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(intent);
        }

        private void finished() {
            // Called from both outcomes, so each task leaves the map exactly once.
            downloads.remove(fromUri);
            if (downloads.isEmpty()) {
                stopSelf(lastStartId);
            }
        }
    }
}
