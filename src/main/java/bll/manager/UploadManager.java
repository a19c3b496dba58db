/*
 * Receives upload requests from a Cordova page and sends them as multipart POSTs that carry the
 * WebView's cookies. handleUpload reads the JSON argument, drops posttype and runs uploadArticle,
 * uploadPics or uploadComplex on Cordova's thread pool. Each of these turns /localhost file paths
 * into compressed image files, adds the other fields as text parts and reports the server reply or
 * error through the CallbackContext. When uploadPics meets an mp4, saveVideo instead copies the
 * video, stores a VZelf record through GreenDao and wakes ZelfService to upload it later.
 * handleUpload must set cordova and webView before any upload method runs.
 */
package bll.manager;

import android.content.Context;
import android.os.Environment;

import bll.InitManager;
import bll.helper.UploadCacheCallback;
import bll.service.UserService;
import bll.service.ZelfService;

import com.blankj.utilcode.util.FileUtils;
import com.video.android.utils.VideoUtil;
import com.tellazo.cn.ALogApp;
import com.tellazo.cn.model.VZelf;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.ICordovaCookieManager;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.HttpManager;
import org.xutils.ex.HttpException;
import org.xutils.http.HttpMethod;
import org.xutils.http.RequestParams;
import org.xutils.x;

import utils.FileUtil;
import utils.ImgUtil;

public class UploadManager {
    public CordovaInterface cordova;
    public CordovaWebView webView;
    /**
     * Static flag set true while saveVideo prepares a queued video, and cleared after the record
     * is inserted or an exception is caught.
     */
    public static boolean uploading = false;

    /**
     * Returns true when posttype is article, zelf or complex and the work was queued; the result
     * arrives later through callbackContext. Any other type returns false and runs nothing. A
     * missing first argument or posttype throws JSONException to the caller.
     */
    public boolean handleUpload(Context context, CordovaInterface cordova, CordovaWebView webView, final CallbackContext callbackContext, JSONArray args) throws JSONException {
        this.cordova = cordova;
        this.webView = webView;

        final JSONObject params = args.getJSONObject(0);
        String type = params.getString("posttype");
        // Removed so it is not sent to the server as a form field.
        params.remove("posttype");

        if("article".equals(type)){
            // Uploads involve image compression and network I/O, so they run off the calling
            // thread.
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    uploadArticle(params,callbackContext);
                }
            });
            return true;
        }

        if("zelf".equals(type)){
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                   uploadPics(params,callbackContext);
                }
            });
            return true;
        }

        if("complex".equals(type)){
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    uploadComplex(params,callbackContext);
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Builds a multipart POST from every key in params: pics entries become compressed files under
     * pics[], coverpic becomes one compressed file part, and every other key, url included, is
     * sent as text. The first mp4 in pics sends the whole request to saveVideo, and nothing is
     * posted here.
     */
    private void uploadPics(JSONObject params,final CallbackContext callbackContext) {
        try {
            String url = params.getString("url");

            RequestParams paramsx = new RequestParams(url);
            paramsx.setMultipart(true);
            paramsx.setMethod(HttpMethod.POST);

            // Copies the WebView's cookie for the target URL so the request is sent within the
            // page's session.
            ICordovaCookieManager cookieManager = webView.getEngine().getCookieManager();
            String cookie = cookieManager.getCookie(url);

            paramsx.setHeader("cookie", cookie);

            Iterator<String> iter = params.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                if("pics".equals(key)){
                    JSONArray jsonArray = params.getJSONArray("pics");
                    for(int i=0;i<jsonArray.length();i++){
                        String path = jsonArray.getString(i);
                        // Paths arrive as web URLs with a /localhost prefix; stripping it gives
                        // the device path, e.g. /localhost/storage/a.jpg becomes /storage/a.jpg.
                        path = path.substring("/localhost".length());
                        String ext = FileUtil.getExtension(path);

                        if("mp4".equals(ext)){//是video，也要提交
                            saveVideo(paramsx,path,callbackContext,params);//把视频路径等信息保存到sqlite等待上传
                            // Returning here discards the parts added so far; saveVideo keeps the
                            // remaining params for the background upload instead.
                            return;//直接返回，不要执行后面的
                        }
                        // The compressed copy is uploaded, not the original image.
                        File imgfile = ImgUtil.compressFile(path,cordova.getActivity());
                        paramsx.addBodyParameter("pics[]", imgfile);
                    }
                }else if("coverpic".equals(key)){
                    String coverpath = params.getString("coverpic");
                    coverpath = coverpath.substring("/localhost".length());
                    File imgfile = ImgUtil.compressFile(coverpath, cordova.getActivity());
                    paramsx.addBodyParameter("coverpic",imgfile);
                } else{
                    paramsx.addBodyParameter(key, params.getString(key));
                }
            }
            HttpManager httpManager = x.http();

            // Runs after the request finishes: on success the raw response text goes to the page,
            // and on error the exception message does.
            httpManager.post(paramsx, new UploadCacheCallback<String>() {

                @Override
                public void onSuccess(String result) {
                    onResult(result);
                }

                public void onResult(String result) {

                    callbackContext.success(result);
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    ex.printStackTrace();
                    callbackContext.error(ex.getMessage());
                }

            });
        } catch (Exception ex) {
            ex.printStackTrace();
            callbackContext.error(ex.getMessage());
        }
    }

    /**
     * Reset to zero by saveVideo.
     */
    private int uploadCount = 0;

    /**
     * Turns a video request into a queued database record instead of an immediate upload, and
     * reports success as soon as the record is saved, before any bytes are sent. The steps run in
     * this order: initialise GreenDao, pick the thumbnail, copy the video, fill the VZelf, insert
     * it, answer the page, then wake the worker.
     */
    private void saveVideo(RequestParams paramsx, String path, final CallbackContext callbackContext, JSONObject params) {
        uploading = true;
        uploadCount = 0;

        //插入VZelf前先初始化GreenDao
        try {
            ALogApp aLogApp = ALogApp.getsInstance();
            if(aLogApp != null){
                aLogApp.initGreenDao();
            }
        }catch (Exception e){
            e.printStackTrace();
        }



        try {
            String thumbpath = "";
            // A supplied coverpic is stored unchanged. Otherwise the thumbnail is looked for in
            // zelf/upcache under the video's name with .jpg, e.g. /x/clip.mp4 gives
            // upcache/clip.jpg, which renameThumb then gives a timestamped name.
            if(params.has("coverpic")){
                thumbpath = params.getString("coverpic");
            }else{
                //rename cover file name
                File e = Environment.getExternalStorageDirectory();
                String dir = e.getAbsolutePath()+"/zelf/upcache";
                String imgpathName = path.substring(path.lastIndexOf("/")+1);
                String thumbname = imgpathName.replace(".mp4",".jpg");
                thumbpath = dir+"/"+thumbname;
                thumbpath = renameThumb(thumbpath,dir);
            }

            String mid = UserService.getMid();
            String localPath = copyVideoToLocal(path, mid);//先把原始视频拷贝到zelf/videoupload目录
            // When the copy reports failure, the page gets copy error and no record is stored.
            if(localPath == null){
                callbackContext.error("copy error");
                return;
            }

            // Watermarking defaults to on; a watermarkflg of 0 or less turns it off, so 1 gives
            // true and 0 gives false.
            boolean watermarkflg = true;
            if(params.has("watermarkflg")){
                int watermarkflgVal = params.getInt("watermarkflg");
                watermarkflg = (watermarkflgVal > 0)?true:false;
            }

            String url = params.getString("url");
            VZelf vZelf = new VZelf();
            vZelf.setMid(UserService.getMid());
            vZelf.setUrl(url);
            // url and pics are removed before params is serialised into info, so info keeps only
            // the remaining fields, such as coverpic or mode.
            params.remove("url");
            params.remove("pics");
            vZelf.setInfo(params.toString());
            vZelf.setPath(localPath);
            vZelf.setThumbpath(thumbpath);

            long duration = 0;
            if(params.has("duration")){
                duration = params.getLong("duration");
            }else{
                // Without a supplied duration, the value VideoUtil returns for the copied file is
                // divided by 1000, e.g. 12500 gives 12.
                duration = VideoUtil.getVideoDuration(localPath)/1000;
            }
            vZelf.setDuration(duration);
            vZelf.setAddtime(new Date());
            vZelf.setCompressflg(false);
            vZelf.setWatermarkflg(watermarkflg);

            //set watermark compress params
            if(params.has("wmkcp")){
                int wmkcp = params.getInt("wmkcp");
                vZelf.setWmkcp(wmkcp);
            }else{
                // -1 marks that no watermark compress parameter was supplied; momenttime and
                // uoprtime default to 0 in the same way.
                vZelf.setWmkcp(-1);
            }

            //set momenttime
            if(params.has("momenttime")){
                long momenttime = params.getLong("momenttime");
                vZelf.setMomenttime(momenttime);
            }else{
                vZelf.setMomenttime(0);
            }

            //set uoprtime
            if(params.has("uoprtime")){
                long uoprtime = params.getLong("uoprtime");
                vZelf.setUoprtime(uoprtime);
            }else{
                vZelf.setUoprtime(0);
            }

            // New record state: not uploaded, no progress and not yet compressed; mode stays unset
            // when params has none.
            vZelf.setStatus(false);
            vZelf.setTrycount(0);
            vZelf.setUploadflg(false);
            vZelf.setProgress(0);
            if(params.has("mode")){
                int mode = params.getInt("mode");
                vZelf.setMode(mode);
            }
            // This later call replaces the trycount of 0 set above, so the record is stored with
            // 3.
            vZelf.setTrycount(3);

            ALogApp.getsInstance().getDaoSession().insert(vZelf);

            uploading = false;
            // Success here means the record is saved; the outcome of the real upload is not
            // reported to this callback.
            callbackContext.success("{\"status\":true,\"msg\":\"save to db\"}");

            //wakeup worker service to handle zelf upload
            ZelfService.getInstance().wakeWorkerThread();
        } catch (Exception ex) {
            uploading = false;
            ex.printStackTrace();
            callbackContext.error(ex.getMessage());
        }
    }

    /**
     * Copies the video to <external>/zelf/videoupload/MP4U_<mid><yyyyMMdd_HHmmss>.mp4 and returns
     * that path. It returns null when FileUtils.copy reports false, but returns the original path
     * when the copy throws, so the record then points at the source file.
     */
    private String copyVideoToLocal(String path, String mid) {
        String dst = InitManager.getVideoUploadPath() +File.separator;
        //使用时间戳生成文件名
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        String timeStamp = format.format(new Date());
        String fileName = "MP4U_" + mid + timeStamp + ".mp4";
        String dstPath = dst + fileName;

        File file = new File(dstPath);
        // Creates the videoupload folder, which InitManager clears at startup, before copying into
        // it.
        file.getParentFile().mkdirs();

        try {
            if (!FileUtils.copy(path,dstPath)) {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            dstPath = path;
        }
        return dstPath;
    }

    /**
     * Renames the file at path to thumb<current millis>.jpg in its own folder and returns dir plus
     * that name; if the rename fails or throws, the original path is returned instead.
     */
    private String renameThumb(String path,String dir) {
        String dst = dir + File.separator;
        String newName ="thumb"+new Date().getTime()+".jpg";
        String dstPath = dst + newName;
        File file = new File(dstPath);
        file.getParentFile().mkdirs();

        try {
            if (!FileUtils.rename(path,newName)) {
                dstPath = path;
            }
        } catch (Exception e) {
            e.printStackTrace();
            dstPath = path;
        }
        return dstPath;
    }

    /**
     * Sends an article. Each content section whose image path contains /localhost is compressed
     * and uploaded under pics[], and its image value is replaced by the compressed file's bare
     * name, so sections can be matched to file parts. The edited content array is then sent as a
     * JSON string, and other keys, url included, go as text fields.
     */
    private void uploadArticle(JSONObject params, final CallbackContext callbackContext) {
        try {
            String url = params.getString("url");

            RequestParams paramsx = new RequestParams(url);
            paramsx.setMultipart(true);
            paramsx.setMethod(HttpMethod.POST);

            ICordovaCookieManager cookieManager = webView.getEngine().getCookieManager();
            String cookie = cookieManager.getCookie(url);

            paramsx.setHeader("cookie", cookie);

            Iterator<String> iter = params.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                if("content".equals(key)){
                    JSONArray secArr = params.getJSONArray("content");
                    for(int i=0;i<secArr.length();i++){
                        JSONObject sec = secArr.getJSONObject(i);
                        if(sec.has("image")){
                            String path = sec.getString("image");
                            if(path.contains("/localhost")){
                                path = path.substring("/localhost".length());
                                File imgfile = ImgUtil.compressFile(path,cordova.getActivity());
                                sec.put("image",imgfile.getName());//content里的图片名字不带目录，直接是压缩后的文件名
                                paramsx.addBodyParameter("pics[]", imgfile);
                            }
                        }
                    }
                    // Added after the loop so it carries the rewritten image names.
                    paramsx.addBodyParameter("content", secArr.toString());
                }else {
                    paramsx.addBodyParameter(key, params.getString(key));
                }
            }
            HttpManager httpManager = x.http();

            httpManager.post(paramsx, new UploadCacheCallback<String>() {

                @Override
                public void onSuccess(String result) {
                    onResult(result);
                }

                public void onResult(String result) {

                    callbackContext.success(result);
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    ex.printStackTrace();
                    // For an HTTP error, the server's response body goes to the page instead of
                    // the exception message.
                    if (ex instanceof HttpException) {
                        HttpException httpException = (HttpException) ex;
                        callbackContext.error(httpException.getResult());
                    } else {
                        callbackContext.error(ex.getMessage());
                    }
                }

            });
        } catch (Exception ex) {
            ex.printStackTrace();
            callbackContext.error(ex.getMessage());
        }
    }

    /**
     * Posts a form in which each key containing pics is sent twice: once as its raw string value,
     * and once as compressed files under key[] for each entry containing /localhost. url is
     * removed first, so unlike the other two methods it is not sent as a field.
     */
    private void uploadComplex(JSONObject params,final CallbackContext callbackContext) {
        try {
            String url = params.getString("url");

            RequestParams paramsx = new RequestParams(url);
            paramsx.setMultipart(true);
            paramsx.setMethod(HttpMethod.POST);

            ICordovaCookieManager cookieManager = webView.getEngine().getCookieManager();
            String cookie = cookieManager.getCookie(url);

            paramsx.setHeader("cookie", cookie);
            params.remove("url");
            Iterator<String> iter = params.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                if(!key.contains("pics")) {
                    paramsx.addBodyParameter(key, params.getString(key));
                }else{
                    paramsx.addBodyParameter(key, params.getString(key));
                    String pkey = key + "[]";
                    // A JSON null value reads as the string null and has no files to add.
                    if(!"null".equals(params.getString(key))) {
                        JSONArray jsonArray = params.getJSONArray(key);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            String path = jsonArray.getString(i);
                            if(path.contains("/localhost")){
                                path = path.substring("/localhost".length());
                                //去掉扩展名后面的查询参数
                                int index = path.lastIndexOf("?");
                                int dotindex = path.lastIndexOf(".");
                                if(dotindex < index && index != -1){
                                    path =path.substring(0, index);
                                }

                                File imgfile = ImgUtil.compressFile(path,cordova.getActivity());
                                paramsx.addBodyParameter(pkey, imgfile);
                            }
                        }
                    }
                }
            }
            HttpManager httpManager = x.http();

            httpManager.post(paramsx, new UploadCacheCallback<String>() {

                @Override
                public void onSuccess(String result) {
                    onResult(result);
                }

                public void onResult(String result) {

                    callbackContext.success(result);
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    ex.printStackTrace();
                    if (ex instanceof HttpException) {
                        HttpException httpException = (HttpException) ex;
                        callbackContext.error(httpException.getResult());
                    } else {
                        callbackContext.error(ex.getMessage());
                    }
                }

            });
        } catch (Exception ex) {
            ex.printStackTrace();
            callbackContext.error(ex.getMessage());
        }
    }
}
