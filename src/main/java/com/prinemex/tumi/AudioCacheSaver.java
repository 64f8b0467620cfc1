package com.prinemex.tumi;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes the cache map registered under FILENAME to the app's file of that name and broadcasts
 * SAVED or ERROR. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra("com.prinemex.tumi.extra.FILENAME");
        final boolean saved = save(this, filename, AudioCacheService.getCache(filename));
        final Intent reply = new Intent("com.prinemex.tumi.AudioCacheSaver.broadcast." + (saved ? "SAVED" : "ERROR"));
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.prinemex.tumi.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * False for a missing name or map, or a failed write. The map is written to a file of its own
     * that then takes the name, so that a loader never reads half a file.
     */
    static boolean save(Context context, String filename, AudioCacheMap map) {
        if (filename == null || filename.isEmpty() || map == null) {
            return false;
        }
        final File file = context.getFileStreamPath(filename);
        File temp = null;
        try {
            temp = File.createTempFile("." + filename + ".", ".tmp", file.getParentFile());
            try (Writer out = new OutputStreamWriter(new FileOutputStream(temp), StandardCharsets.UTF_8)) {
                map.write(out);
            }
            if (temp.renameTo(file)) {
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (temp != null) {
            temp.delete();
        }
        return false;
    }

    /**
     * Services started with startForegroundService have to call startForeground soon after.
     */
    static void startForeground(Service service) {
        final Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
        service.startForeground(NOTIFICATION_ID, notification);
    }
}
