/*
 * IntentService that loads a download-cache file named in the intent into a new map of the default
 * size and registers it with AudioCacheService under that name. Whatever the outcome, it answers
 * with a local broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR. The broadcast
 * carries the file name and the merge-and-delete flag it was given, which defaults to false.
 */
package com.dorvezo.cnco;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into a map and registers it with AudioCacheService under the file's name.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.dorvezo.cnco.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.dorvezo.cnco.extra.MERGE_AND_DELETE";
    private static final String BROADCAST = "com.dorvezo.cnco.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result = "LOADED";
        try {
            // Loading obeys the size limit, so a file with more entries than the default size
            // evicts the oldest ones and deletes their files; with no delete listener, nobody is
            // told.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            map.load(this, fileName);
            AudioCacheService.registerCache(fileName, map);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The action is the prefix plus the result, for example
        // com.dorvezo.cnco.AudioCacheLoader.broadcast.LOADED; the map is registered only in that
        // case.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FILENAME, fileName)
                .putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
    }
}
