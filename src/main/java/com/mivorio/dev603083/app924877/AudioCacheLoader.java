package com.mivorio.dev603083.app924877;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a private cache file into a map on its worker thread and publishes it with
 * AudioCacheService.putCacheMap. A plain load fills the map already published under the file
 * name, if any; a merge load (MERGE_AND_DELETE) always publishes a new map. The result broadcast
 * carries the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev603083.app924877.extra.FILENAME");
        boolean merge = intent.getBooleanExtra("com.mivorio.dev603083.app924877.extra.MERGE_AND_DELETE", false);
        String result = "LOADED";
        try {
            AudioCacheMap map = merge ? null : AudioCacheService.getCacheMap(filename);
            if (map == null)
                map = new AudioCacheMap(null);
            map.read(this, filename);
            AudioCacheService.putCacheMap(filename, map);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }

        Intent broadcastIntent = new Intent("com.mivorio.dev603083.app924877.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
