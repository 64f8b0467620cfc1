/*
 * Loads a saved cache map from the app's private file storage on the IntentService worker thread
 * and reports the outcome as a local broadcast. The static read helper is also used by the
 * updater, which treats a missing file as an empty map.
 */
package com.prinemex.tumi;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Reads the app's cache file FILENAME, registers the map under that name and broadcasts LOADED,
 * FILE_NOT_FOUND or ERROR, echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            // A null intent carries no file name, so nothing is read and no broadcast is sent.
            return;
        }
        final String filename = intent.getStringExtra("com.prinemex.tumi.extra.FILENAME");
        // Overwritten only by the two catch blocks, so a successful read reaches the broadcast as
        // LOADED.
        String result = "LOADED";
        try {
            AudioCacheService.putCache(filename, read(this, filename));
        } catch (FileNotFoundException e) {
            // This catch must come before the IOException one because it is a subclass. A missing
            // file is reported without a stack trace.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            // Covers the IOException that read throws for a null or empty name and a malformed
            // cache line.
            e.printStackTrace();
            result = "ERROR";
        }
        // The result word ends the action, for example a missing file sends the broadcast ending
        // in FILE_NOT_FOUND, so receivers can filter by outcome.
        final Intent reply = new Intent("com.prinemex.tumi.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.prinemex.tumi.extra.FILENAME", filename);
        // Defaults to false when the request lacked the flag.
        reply.putExtra("com.prinemex.tumi.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.prinemex.tumi.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    static AudioCacheMap read(Context context, String filename) throws IOException {
        if (filename == null || filename.isEmpty()) {
            throw new IOException("No cache file name");
        }
        // try-with-resources closes the reader, and with it the file stream, whether parsing
        // succeeds or throws.
        try (Reader in = new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8)) {
            return AudioCacheMap.read(in);
        }
    }
}
