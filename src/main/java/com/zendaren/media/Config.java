/*
 * Holds the app's output folder and key-frame-only export flag as one process-wide instance. Both
 * values are read from the default shared preferences on the first getInstance call and kept in
 * memory afterwards. Later changes to the stored preferences are not picked up, and the setters
 * change only this copy, so every caller reads and writes the same object.
 */
package com.zendaren.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.zendaren.mediaextract.R;

public class Config {
    
    private static Config instance = null;
    
    public static final String OUTPUT_FOLDER_PREFIX = Environment
            .getExternalStorageDirectory().getPath();
    
    public static final String SD_CARD_PATH = Environment
            .getExternalStorageDirectory().getPath();
    
    public static boolean FREE_VERSION = false;
    
    private String outputLocation;
    
    private boolean exportKeyFramesOnly;
    
    /**
     * The class lock makes the null check and the setup one step, so two threads can't each build
     * an instance. The context is used only on the first call; after that it is ignored and may
     * differ from call to call.
     */
    public static Config getInstance(Context context) {
        synchronized (Config.class) {
            if (instance == null) {
                instance = new Config();
                
                Resources resources = context.getResources();
                SharedPreferences preferences = PreferenceManager
                        .getDefaultSharedPreferences(context);
                // Falls back to the default_output_path_prefix resource when no value was ever
                // saved under output_location_key.
                instance.outputLocation = preferences.getString(resources
                        .getString(R.string.output_location_key), resources
                        .getString(R.string.default_output_path_prefix));
                instance.exportKeyFramesOnly = preferences.getBoolean(resources
                        .getString(R.string.only_key_frame_key), false);
                
            }
        }
        
        return instance;
    }
    
    public String getOutputLocation() {
        return outputLocation;
    }
    
    /**
     * Changes only the in-memory value, as setExportKeyFramesOnly does.
     */
    public void setOutputLocation(String outputLocation) {
        this.outputLocation = outputLocation;
    }
    
    public void setExportKeyFramesOnly(boolean exportKeyFramesOnly) {
        this.exportKeyFramesOnly = exportKeyFramesOnly;
    }
    
    public boolean isExportKeyFramesOnly() {
        return exportKeyFramesOnly;
    }
    
    public int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }
}
