package com.prinemex.tumi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: SET_DOWNLOADED marks
 * KEY downloaded at PATH in AUDIO_CACHE_FILENAME, saves that file and broadcasts SAVED or ERROR
 * with the request's extras. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.prinemex.tumi.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra("com.prinemex.tumi.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.prinemex.tumi.extra.KEY");
        boolean saved = false;
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                }
            }
            map.setFilename(key, intent.getStringExtra("com.prinemex.tumi.extra.PATH"));
            map.setDownloaded(key, true);
            saved = AudioCacheSaver.save(this, filename, map);
        } catch (IOException e) {
            e.printStackTrace();
        }
        final Intent reply = new Intent("com.prinemex.tumi.AudioCacheUpdater.broadcast." + (saved ? "SAVED" : "ERROR"));
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
