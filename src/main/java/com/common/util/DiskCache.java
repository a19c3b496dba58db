/*
 * Singleton file cache: each key maps to one file in a disk_cache folder under the app cache dir.
 * The file is named by the key's name-based UUID, so any string gives a valid file name. Reads and
 * writes happen on subscription.
 */
package com.common.util;

import android.content.Context;

import io.reactivex.Observable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Byte cache kept as files under the app's cache dir, one file per key. init(Context) must run
 * before getCache/putCache.
 */
public class DiskCache {
    private static DiskCache instance = new DiskCache();
    private File dir;

    private DiskCache() {
    }

    public static DiskCache getInstance() {
        return instance;
    }

    public void init(Context context) {
        dir = new File(context.getCacheDir(), "disk_cache");
        dir.mkdirs();
    }

    private File fileOf(String key) {
        // Deterministic: the same key always names the same file, so putCache followed by getCache
        // returns the stored bytes.
        return new File(dir, UUID.nameUUIDFromBytes(key.getBytes()).toString());
    }

    /**
     * Emits the cached bytes, or an empty array when nothing is cached under key.
     */
    public Observable<byte[]> getCache(String key) {
        // The file is resolved when the method is called, so init must have run by then, even
        // though the read waits for subscription.
        final File file = fileOf(key);
        return Observable.fromCallable(new Callable<byte[]>() {
            @Override
            public byte[] call() throws Exception {
                // A miss yields an empty array instead of an error, so callers test the length; a
                // cached empty value reads the same.
                return file.exists() ? BitmapUtils.readStreamToBytes(new FileInputStream(file)) : new byte[0];
            }
        });
    }

    /**
     * Writes bytes under key, then emits them.
     */
    public Observable<byte[]> putCache(String key, final byte[] bytes) {
        final File file = fileOf(key);
        return Observable.fromCallable(new Callable<byte[]>() {
            @Override
            public byte[] call() throws Exception {
                FileOutputStream out = new FileOutputStream(file);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
                return bytes;
            }
        });
    }
}
