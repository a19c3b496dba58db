/*
 * Checks the image helpers under Robolectric's native graphics mode. CacheEngine.loadImage
 * compresses a picture and then answers from DiskCache; BitmapUtils and BitmapUtil load bitmaps
 * and video frames; IMGFileUtil picks cache file paths; MimeTypeMapUtils extracts extensions from
 * URLs.
 */
package com.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

import testsupport.TestMedia;
import utils.BitmapUtil;
import utils.IMGFileUtil;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageHelpersTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void loadImageCompressesThenServesTheDiskCacheFirst() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The second loadImage call depends on this disk cache being initialized with the app
        // context.
        DiskCache.getInstance().init(context);
        String path = TestMedia.image(tmp.getRoot(), "big.jpg", 800, 600).getPath();

        // The first load emits a single JPEG scaled from 800x600 to 300x225, keeping the 4:3 ratio
        // (800/300 = 600/225).
        List<byte[]> first = CacheEngine.getInstance().loadImage(path, context).toList().blockingGet();
        assertEquals(1, first.size());
        byte[] jpeg = first.get(0);
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, size);
        assertEquals(300, size.outWidth);
        assertEquals(225, size.outHeight);

        // The second load emits two items, the first equal to the bytes produced by the first
        // load.
        List<byte[]> second = CacheEngine.getInstance().loadImage(path, context).toList().blockingGet();
        assertEquals(2, second.size());
        assertArrayEquals(jpeg, second.get(0));

        // A missing file yields one empty array rather than an error.
        List<byte[]> missing = CacheEngine.getInstance().loadImage(tmp.getRoot() + "/none.jpg", context).toList().blockingGet();
        assertEquals(1, missing.size());
        assertEquals(0, missing.get(0).length);
    }

    @Test
    public void loadBitmapAndVideoThumbnails() throws Exception {
        File png = TestMedia.image(tmp.getRoot(), "p.png", 40, 30);
        assertEquals(40, BitmapUtils.loadBitmap(png.getPath()).getWidth());
        assertEquals(30, BitmapUtils.loadBitmap("file://" + png.getPath()).getHeight());
        assertNull(BitmapUtils.loadBitmap(tmp.getRoot() + "/none.png"));

        // The first frame (time 0) is the thumbnail.
        Bitmap frame = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.RED);
        // The shadow retriever returns this frame for time 0 of "/v.mp4"; both helpers must return
        // exactly that frame.
        ShadowMediaMetadataRetriever.addFrame("/v.mp4", 0, frame);
        assertTrue(frame.sameAs(BitmapUtils.getVideoThumbnail("/v.mp4")));
        assertTrue(frame.sameAs(BitmapUtil.extractVideoFrame("/v.mp4")));
    }

    @Test
    public void cachePathsAndExtensions() {
        Context context = RuntimeEnvironment.getApplication();
        // The path lies in an "image_disk_cache" directory under the external cache, which is
        // created, and ends in the given extension; null gives ".jpg".
        String png = IMGFileUtil.newImageCachePath(context, ".png");
        File dir = new File(context.getExternalCacheDir(), "image_disk_cache");
        assertTrue(dir.isDirectory());
        assertEquals(dir, new File(png).getParentFile());
        assertTrue(png.endsWith(".png"));
        assertTrue(IMGFileUtil.newImageCachePath(context, null).endsWith(".jpg"));
        // without shared storage the path is in the app's own cache
        ReflectionHelpers.setStaticField(IMGFileUtil.class, "cacheDirPath", null);
        Context noSharedStorage = new ContextWrapper(context) {
            @Override
            public File getExternalCacheDir() {
                return null;
            }
        };
        assertEquals(context.getCacheDir(), new File(IMGFileUtil.newImageCachePath(noSharedStorage, null)).getParentFile());

        // Only the last path segment's final dot counts, case is lowered, and the query, fragment
        // and dots in the host are ignored; no dot gives "".
        assertEquals("jpg", MimeTypeMapUtils.getFileExtension("https://h/a.b/Photo.v2.JPG?x=1.png#f.gif"));
        assertEquals("", MimeTypeMapUtils.getFileExtension("https://h/a.b/photo"));
    }
}
