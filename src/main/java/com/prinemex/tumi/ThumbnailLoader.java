/*
 * Fetches an image from an address on a new thread for each call, decodes it with BitmapFactory,
 * and posts the answer to the listener through a main-looper Handler. The HTTP status chooses the
 * error code: 404 gives -3, and 503 gives the Retry-After seconds. Other codes of 400 and above,
 * an undecodable body or an exception give -1.
 */
package com.prinemex.tumi;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads a picture over HTTP off the main thread and answers on the main thread.
 */
final class ThumbnailLoader {

    interface Listener {
        void onThumbnailLoaded(Thumbnail thumbnail);

        /**
         * @param retryAfter -1 for a failure, -3 for nothing at the address, or the seconds to
         *                   wait before asking again
         */
        void onError(String message, int retryAfter);
    }

    private ThumbnailLoader() {
    }

    static void load(final String address, final Listener listener) {
        // Created on the calling thread but bound to the main looper, so every callback runs on
        // the main thread, whatever thread called load.
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(address).openConnection();
                final int code = connection.getResponseCode();
                final String message = "HTTP " + code + " " + connection.getResponseMessage() + ": " + address;
                if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                    main.post(() -> listener.onError(message, -3));
                } else if (code == HttpURLConnection.HTTP_UNAVAILABLE) {
                    final int retryAfter = retryAfter(connection.getHeaderField("Retry-After"));
                    main.post(() -> listener.onError(message, retryAfter));
                } else if (code >= 400) {
                    main.post(() -> listener.onError(message, -1));
                } else {
                    final Bitmap bitmap;
                    try (InputStream in = connection.getInputStream()) {
                        bitmap = BitmapFactory.decodeStream(in);
                    }
                    if (bitmap == null) {
                        main.post(() -> listener.onError("Not a picture: " + address, -1));
                    } else {
                        main.post(() -> listener.onThumbnailLoaded(new Thumbnail(bitmap)));
                    }
                }
            } catch (IOException | RuntimeException e) {
                // RuntimeException is caught as well as IOException, so the listener is answered
                // even when something other than I/O fails.
                main.post(() -> listener.onError(e.toString(), -1));
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }).start();
    }

    /**
     * Only a plain number of seconds is used: "120" gives 120 and "-5" gives 0. A date form or a
     * missing header gives -1, the same code as a general failure.
     */
    private static int retryAfter(String value) {
        try {
            return value == null ? -1 : Math.max(0, Integer.parseInt(value.trim()));
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
