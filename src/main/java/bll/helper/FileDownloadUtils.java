/*
 * Wraps FileDownloader so callers start a download with a URL, a target path and a three-method
 * callback. download builds and starts a task whose listener, made by createListener, forwards
 * completion, progress and errors to that callback. A single shared instance is created on the
 * first call to getInstance.
 */
package bll.helper;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;

public class FileDownloadUtils {

    /**
     * Created lazily by getInstance; because the field is public, it can also be read or replaced
     * directly.
     */
    public static FileDownloadUtils instance = null;

    public interface FileDownLoaderCallBack{
        void onCompleted(BaseDownloadTask task);
        void onProgress(BaseDownloadTask task, int soFarBytes, int totalBytes);
        void onError(BaseDownloadTask task, Throwable e);
    }
    public static FileDownloadUtils getInstance(){
        if(instance == null){
            instance = new FileDownloadUtils();
        }
        return instance;
    }

    /**
     * Each call starts its own task, and the callback receives events for that task only; a null
     * callback is allowed, and its events are then dropped.
     */
    public void download(String downLoadUri, String destinationUri, FileDownLoaderCallBack callBack){
        FileDownloader
                .getImpl()
                .create(downLoadUri)
                .setPath(destinationUri)
                .setListener(createListener(callBack))
                .start();
    }



    private FileDownloadListener createListener(final FileDownLoaderCallBack callBack) {
        return new FileDownloadListener() {
            @Override
            protected void completed(BaseDownloadTask task) {//已完成

                if(callBack != null){
                    callBack.onCompleted(task);
                }
            }

            @Override
            protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {//进度更新
                if(callBack != null){
                    callBack.onProgress(task,soFarBytes,totalBytes);
                }
            }

            // Pending, warn and paused events are not passed on, so callers see only progress,
            // completion and error.
            @Override
            protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes){

            }

            @Override
            protected void warn(BaseDownloadTask task){}
            @Override
            protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes){}

            @Override
            protected void error(BaseDownloadTask task, Throwable e) {
                if(callBack != null){
                    callBack.onError(task,e);
                }
            }




        };
    }
}
