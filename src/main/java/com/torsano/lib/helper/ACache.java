/*
 * File cache for Serializable values using Java serialization, with one file per key under an
 * ACache folder in the app cache directory, so values survive a process restart. Each key's file
 * is named by its hashCode. Writes print errors and go on; reads turn any failure into null, and
 * getAsBoolean adds a default on top.
 */
package com.torsano.lib.helper;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * 简单的文件缓存：每个key一个文件，放在 cacheDir/ACache 下，进程重启后仍可读取
 */
public class ACache {
    private final File mCacheDir;

    private ACache(File cacheDir) {
        mCacheDir = cacheDir;
        // The mkdirs result is ignored; a folder that already exists is fine.
        mCacheDir.mkdirs();
    }

    public static ACache get(Context ctx) {
        // Every call returns a new instance, but all of them use the same folder.
        return new ACache(new File(ctx.getCacheDir(), "ACache"));
    }

    private File fileOf(String key) {
        // The file name is the decimal hashCode, so key "a" maps to file 97, and a null key throws
        // NullPointerException.
        return new File(mCacheDir, String.valueOf(key.hashCode()));
    }

    public void put(String key, Serializable value) {
        ObjectOutputStream out = null;
        try {
            // FileOutputStream truncates any earlier file for this key before writing.
            out = new ObjectOutputStream(new FileOutputStream(fileOf(key)));
            out.writeObject(value);
        } catch (Exception e) {
            // A write that fails midway can leave a partial file, which later reads turn into
            // null.
            e.printStackTrace();
        } finally {
            close(out);
        }
    }

    /** 不存在或读取失败时返回null */
    public Object getAsObject(String key) {
        File file = fileOf(key);
        // A missing file returns null without opening a stream.
        if (!file.exists()) {
            return null;
        }
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(file));
            return in.readObject();
        } catch (Exception e) {
            // Any error, such as a corrupt file or a class that can no longer be found, returns
            // null just as a missing key does.
            return null;
        } finally {
            close(in);
        }
    }

    public boolean getAsBoolean(String key, boolean def) {
        Object value = getAsObject(key);
        // Returns def when the key is missing or the stored value is not a Boolean.
        return value instanceof Boolean ? (Boolean) value : def;
    }

    public void remove(String key) {
        // The delete result is ignored, so removing a missing key does nothing.
        fileOf(key).delete();
    }

    /**
     * Closes quietly and ignores errors, so cleanup in finally blocks cannot throw.
     */
    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception ignored) {
            }
        }
    }
}
