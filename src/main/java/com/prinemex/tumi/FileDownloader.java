/*
 * Runs HTTP downloads one at a time on the IntentService worker thread and reports each step as a
 * local broadcast that copies all of the request's extras. onStartCommand runs on the main thread
 * and marks a URI as cancelled before the queue reaches the CANCEL intent. A running download sees
 * that mark between chunks, and a download still queued is answered CANCELLED without starting.
 * download streams into the .part path and renames it only after the whole body is read.
 */
package com.prinemex.tumi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into TO_PATH over HTTP, one request at a time, writing to a temporary file
 * until the download is complete. Every broadcast carries the request's extras, so the cache
 * service gets back its URI, path, cache file name and autoplay extras.
 */
public class FileDownloader extends IntentService {

    /**
     * Only this action counts as a cancel; any other action, or none, starts a download in
     * onHandleIntent.
     */
    private static final String ACTION_CANCEL = "com.prinemex.tumi.FileDownloader.action.CANCEL";
    /**
     * Reply actions are this prefix plus DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR, as
     * built by reply.
     */
    private static final String BROADCAST_PREFIX = "com.prinemex.tumi.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.prinemex.tumi.extra.";
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * URIs whose download is to stop. A CANCEL adds its URI at once in onStartCommand and takes it
     * out again when it reaches the queue, after the download it was meant for.
     */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * The partial file sits beside its target: /x/a.mp3 is written as /x/a.mp3.part until
     * complete.
     */
    static String getTempPath(String path) {
        return path + ".part";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Marking here, on the main thread, lets a download already running on the worker see the
        // mark at its next chunk. The intent still goes on to the queue so that onHandleIntent can
        // clear the mark later.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String from = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        // The CANCEL intent's own turn removes a mark left unused, e.g. when the download had
        // already finished, so a later request for that URI is not refused.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.remove(from);
        } else if (cancelled.remove(from)) {
            broadcastManager.sendBroadcast(reply(intent, "CANCELLED"));
        } else {
            download(intent, from, intent.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
        }
    }

    private void download(Intent request, String from, String to) {
        final File temp = new File(getTempPath(to));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            final String accept = request.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Codes of 400 and above end in ERROR with the status line as the message, e.g. "HTTP
            // 404 Not Found".
            final int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            final String type = connection.getContentType();
            final List<String> unacceptable =
                    request.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {
                // Parameters are dropped and case folded first, so "text/html; charset=utf-8" is
                // compared as "text/html".
                final String mimeType = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptable.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType);
                }
            }
            // An unknown length (-1) is reported as 0 total bytes.
            final long total = Math.max(0, connection.getContentLengthLong());
            broadcastManager.sendBroadcast(reply(request, "DOWNLOADING"));
            long done = 0;
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(temp)) {
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    // Checked after each read, so a cancel made while read blocks takes effect
                    // once the next chunk arrives.
                    if (cancelled.remove(from)) {
                        // Closed before the delete so the partial file is released; the
                        // try-with-resources close afterwards repeats it.
                        out.close();
                        temp.delete();
                        broadcastManager.sendBroadcast(reply(request, "CANCELLED"));
                        return;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    final long now = System.currentTimeMillis();
                    // lastProgress starts at 0, so the first chunk always reports; later chunks
                    // report at most every 500 ms, with bytes so far and the total.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        final Intent progress = reply(request, "PROGRESS");
                        progress.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", done);
                        progress.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total);
                        broadcastManager.sendBroadcast(progress);
                    }
                }
            }
            // The target name appears only once the whole body is written, so TO_PATH never holds
            // a partial file.
            if (!temp.renameTo(new File(to))) {
                throw new IOException("Unable to move " + temp + " to " + to);
            }
            broadcastManager.sendBroadcast(reply(request, "DOWNLOADED"));
        } catch (IOException e) {
            // The partial file is removed on every failure, including a failed rename; the message
            // falls back to the exception's text when it has none.
            temp.delete();
            final Intent error = reply(request, "ERROR");
            error.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
            broadcastManager.sendBroadcast(error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * All request extras are kept, so receivers get back FROM_URI, TO_PATH and anything else the
     * requester added.
     */
    private static Intent reply(Intent request, String name) {
        final Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }
}
