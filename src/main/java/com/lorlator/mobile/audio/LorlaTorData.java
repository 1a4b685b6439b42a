/*
 * Keeps one process-wide map from string keys to byte arrays and saves it as a single
 * Java-serialized object in a file under SdkEnvironment.configOutputDir. init builds the shared
 * instance and merges any saved map into it, inst returns that instance, and release writes the
 * map back. Callers store their own serialized bytes under a key with put, and nothing reaches
 * disk until save or release runs.
 */
package com.lorlator.mobile.audio;

import android.content.Context;

import com.lorlator.mobile.media.utils.Utils;
import com.lorlator.mobile.util.Log;
import com.lorlator.mobile.util.SdkEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

public final class LorlaTorData implements Serializable {

    private static final long serialVersionUID = 1L;

    private HashMap<String, byte[]> mMap;
    /**
     * Transient, so it is not written by save and comes back null in any deserialized copy.
     */
    private transient Context mContext;
    private static final String FILE_NAME = "lorlator_config";
    private static transient LorlaTorData sInstance = null;

    private LorlaTorData(Context context) {
        mContext = context;
        mMap = new HashMap<String, byte[]>();
    }

    /**
     * The array reference is stored as given, and a duplicate key replaces the earlier value.
     */
    public synchronized void put(String key, byte[] value) {
        mMap.put(key, value);
    }

    /**
     * Returns null for a key that was never put or loaded.
     */
    public synchronized byte[] get(String key) {
        byte[] value = mMap.get(key);
        return value;
    }

    /**
     * Merges saved entries into the current map, so saved values replace in-memory ones with the
     * same key. If readFileLocked returns null, the map is left as it is, and read or cast
     * failures are logged and dropped.
     */
    public synchronized void load() {
        // get history
        ObjectInputStream ois = null;
        try {
            File file = new File(SdkEnvironment.configOutputDir, FILE_NAME);
            byte[] bytes = Utils.readFileLocked(file);
            if (bytes == null)
                return;
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            ois = new ObjectInputStream(bais);
            // The file holds a whole LorlaTorData, but only its map is copied across.
            LorlaTorData history = (LorlaTorData) ois.readObject();
            mMap.putAll(history.mMap);
        } catch (IOException e) {
            Log.d("yy-biz", "LorlaTorData load failed", e);
        } catch (Exception e) {
        	Log.e("yy-biz", "LorlaTorData unknown error when loading", e);
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e) {
                    Log.w("yy-biz", "close LorlaTorData input stream failed", e);
                }
            }
        }
    }

    /**
     * Only mMap is written, because mContext is transient and sInstance is static. An IOException
     * is logged, and the file is then left unwritten.
     */
    public synchronized void save() {
        ByteArrayOutputStream bytes;
        ObjectOutputStream out = null;
        try {
            bytes = new ByteArrayOutputStream();
            out = new ObjectOutputStream(bytes);
            out.writeObject(this);
            out.flush();
            byte[] data = bytes.toByteArray();
            File file = new File(SdkEnvironment.configOutputDir, FILE_NAME);
            Utils.writeFileLocked(file, data);
        } catch (IOException e) {
            Log.d("yy-biz", "LorlaTorData not found when saving");
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.w("yy-biz", "close LorlaTorData output stream failed");
                }
            }
        }
    }

    /**
     * Each call replaces the shared instance, so entries put into an earlier one are lost unless
     * they were saved first.
     */
    public static void init(Context context) {
        sInstance = new LorlaTorData(context);
        sInstance.load();
        Log.i("yy-audio", "[sdkdata]## init & load ##");
    }

    /**
     * Saves but keeps sInstance, so inst still works after this call.
     */
    public static void release() {
        if (sInstance != null) {
            sInstance.save();
            Log.i("yy-audio", "[sdkdata]## save & released ##");
        }
    }

    /**
     * Throws until init has run at least once.
     */
    public static LorlaTorData inst() {
        if (sInstance == null)
            throw new IllegalStateException("LorlaTorData is not inited!");
        return sInstance;
    }

}
