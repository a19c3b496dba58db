/*
 * Serves image bytes as RxJava Observables through a process-wide singleton. For a path naming an
 * existing file, loadImage concatenates the DiskCache observable with loadLocalImage and filters
 * out empty arrays. loadLocalImage compresses the file through CompressUtil and passes each result
 * to DiskCache.putCache. For any other path, or if building that chain throws, the caller gets a
 * single empty byte array.
 */
package com.common.util;

import android.content.Context;
import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.io.File;

public class CacheEngine {
    private static volatile CacheEngine instance = null;

    private CacheEngine() {
    }

    /**
     * Double-checked locking: the volatile field makes a fully constructed instance visible to
     * threads that skip the synchronized block.
     */
    public static CacheEngine getInstance() {
        if(instance == null) {
            synchronized(CacheEngine.class) {
                if(instance == null) {
                    instance = new CacheEngine();
                }
            }
        }

        return instance;
    }

    public boolean isFileExists(String strFile) {
        boolean bRet = false;

        try {
            // Null or empty names are reported as absent without touching the file system.
            if(strFile == null || strFile.length() == 0) {
                return bRet;
            }

            File file = new File(strFile);
            if(!file.exists()) {
                Log.d("fileexist", "false");
                return bRet;
            }

            Log.d("fileexist", "true");
            bRet = true;
        } catch (Exception ignored) {
            // treated as "file does not exist"
        }

        return bRet;
    }

    public Observable<byte[]> loadImage(final String url, final Context context) {
        if(this.isFileExists(url)) {
            try {
                Log.i("image", url);
                Observable<byte[]> diskCache = DiskCache.getInstance().getCache(url);
                // concat subscribes to loadLocalImage only after the disk-cache observable
                // completes. Compression therefore runs after every cache lookup unless the
                // subscriber disposes first, for example after taking the first item.
                return Observable.concat(diskCache, this.loadLocalImage(url, context)).filter(new Predicate<byte[]>() {
                    @Override
                    public boolean test(byte[] bytes) throws Exception {
                        return bytes != null && bytes.length > 0;
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // This fallback emits new byte[0] without the filter, so subscribers must treat a
        // zero-length array as no image.
        return Observable.create(new ObservableOnSubscribe<byte[]>() {
            @Override
            public void subscribe(ObservableEmitter<byte[]> subscriber) {
                subscriber.onNext(new byte[0]);
                subscriber.onComplete();
            }
        });

    }

    public Observable<byte[]> loadLocalImage(final String path, final Context context) {
        // compress receives the literal arguments 300 and 300. flatMap replaces each compressed
        // array with the observable from putCache keyed by path, so downstream items are whatever
        // putCache emits.
        return CompressUtil.compress(path, 300, 300, context).flatMap(new Function<byte[], ObservableSource<byte[]>>() {
            @Override
            public ObservableSource<byte[]> apply(byte[] bytes) throws Exception {
                return cacheBytes(bytes);
            }

            public Observable<byte[]> cacheBytes(byte[] bytes) {
                Log.i("alex", "CacheEngine-getLocalImg-doCache.currentThread:" + Thread.currentThread().getName());
                return DiskCache.getInstance().putCache(path, bytes);
            }
        });
    }
}
