/*
 * Bitmap helpers for extracting a video's first frame, scaling a bitmap, and writing a bitmap to
 * disk as a JPEG whose path is returned. saveCover builds a timestamped path under the shared
 * storage root and hands it to saveBitmap; extractVideoFrame and scaleBitmap stand alone.
 */
package utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BitmapUtil {

    /**
     * 保存视频封面帧图
     */
    public static String saveCover(Bitmap bitmap){
        // Writing here depends on storage access; if the write fails, saveBitmap returns null, so
        // the caller gets null too.
        File sdk= Environment.getExternalStorageDirectory();
        String dir=sdk.getAbsolutePath()+"/demoapp/cover";
        SimpleDateFormat formatter   =   new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        Date   curDate   =   new   Date(System.currentTimeMillis());//获取当前时间
        String time  =   formatter.format(curDate);
        // Names carry the time only to the second, so two covers saved within the same second
        // share a path and the later one overwrites the earlier.
        String name="cover_"+time+".jpg";
        String imgPath=dir+"/"+name;
        return saveBitmap(bitmap,imgPath);
    }

    /**
     * Returns the given path on success, or null if any step throws, such as the file failing to
     * open, so callers test for null instead of catching.
     */
    public static String saveBitmap(Bitmap bitmap,String imgPath){
        try{
            File cropFile=new File(imgPath);
            File cropParent=cropFile.getParentFile();
            //判断是否存在该目录 不存在的创建目录
            cropParent.mkdirs();
            BufferedOutputStream bos= null;
            bos = new BufferedOutputStream(new FileOutputStream(cropFile));
            try {
                // Quality 100 keeps the most detail and gives the largest file; the finally block
                // closes the stream even when compress or flush throws.
                bitmap.compress(Bitmap.CompressFormat.JPEG,100,bos);
                bos.flush();
            } finally {
                bos.close();
            }
        }catch (Exception ex){
            ex.printStackTrace();
            Log.e("bitmaputil demoapp",ex.getMessage());
            imgPath=null;
        }

        return imgPath;
    }

    //使用MediaMetadataRetriever类的getFrameAtTime()方法提取首帧
    //提取失败时再借助ThumbnailUtils类进行提取
    public static Bitmap extractVideoFrame(String videoPath){
        // Stays null unless the retriever yields a frame, which drives the fallback below.
        Bitmap cover=null;
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try{
            mmr.setDataSource(videoPath);
            cover=mmr.getFrameAtTime(0,MediaMetadataRetriever.OPTION_CLOSEST_SYNC);//OPTION_CLOSEST_SYNC 搜索最接近指定timeUs的同步（或关键）帧。错误或无帧的情况下，返回null。
        }catch(IllegalArgumentException e) {

        }catch (RuntimeException ex){

        }finally {
            // release runs even after a failed extraction, and its errors are swallowed so the
            // thumbnail fallback still runs.
            try{
                //结束使用后调用release()，该方法可能抛出RuntimeException
                mmr.release();
            }catch (RuntimeException | java.io.IOException ex1){

            }
        }
        // Reached with null when the data source failed, no sync frame was found, or an error was
        // swallowed; the fallback may itself return null, which is passed on.
        if(cover==null){
            cover=ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.MINI_KIND);
        }
        return cover;
    }

    // 缩放
    public static Bitmap scaleBitmap(Bitmap bitMap, boolean isRecycle, int wh) {

        int wi = bitMap.getWidth();
        int he = bitMap.getHeight();

        // Each axis gets its own factor, so a non-square input is stretched to wh by wh; for
        // example 200x100 with wh 50 gives sw 0.25 and sh 0.5, a 50x50 result.
        float sw = (float) wh / wi;
        float sh = (float) wh / he;

        // 取得想要缩放的matrix参数
        Matrix matrix = new Matrix();
        matrix.postScale(sw, sh);
        // 得到新的图片
        Bitmap newBitMap = Bitmap.createBitmap(bitMap, 0, 0, wi, he, matrix,
                true);

        // The source is recycled only after the scaled copy exists, so with isRecycle the caller
        // must not use bitMap afterwards.
        if (isRecycle)
            bitMap.recycle();
        return newBitMap;
    }
}
