/*
 * Compresses an image with the Luban library when the file is at least 300 KB and returns the
 * compressed file or its path. Smaller files come back unchanged, and a path that is missing or is
 * not a regular file gives null.
 */
package utils;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import top.zibin.luban.Luban;

public class ImgUtil {
    /**
     * 压缩图片
     * @return 压缩后的图片文件，原文件不存在时返回null
     */
    public static File compressFile(String path, Context context){
        File f=new File(path);
        if(f.exists()&&f.isFile()){
            try{
                // 300*1024 is 307200 bytes; below that the original is kept, and an IOException
                // from Luban also leaves the original in place.
                if(f.length()>=300*1024){

                    f=Luban.with(context).load(path).get().get(0);
                }

            }catch (IOException ex){
                ex.printStackTrace();
            }
        }
        else{
            f=null;
        }
        return f;
    }

    public static String compressPath(String path, Context context){
        File f=new File(path);
        if(f.exists()&&f.isFile()){
            try{
                if(f.length()>=300*1024){

                    f=Luban.with(context).load(path).get().get(0);
                    path=f.getAbsolutePath();
                }

            }catch (IOException ex){
                ex.printStackTrace();
            }
        }
        else{
            path=null;
        }
        return path;
    }
}
