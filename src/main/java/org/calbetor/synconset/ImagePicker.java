/*
 * Bridges JavaScript calls to native media screens: a gallery picker, photo and video capture, a
 * certificate camera, a code scanner, a video-cover picker and an image or video viewer. execute
 * stores the caller's CallbackContext, reads the first JSON argument and calls one launcher. Each
 * launcher saves its Intent in imagePickerIntent and then either starts it or first asks for
 * runtime permissions. onRequestPermissionResult starts the saved Intent, or a freshly built
 * camera Intent, once permission is granted. onActivityResult turns the returned extras into a
 * JSON array of paths or a string and sends it through the stored callbackContext; a new execute
 * call replaces both fields, so results go to the latest caller.
 */
package org.calbetor.synconset;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import chuangyuan.ycj.yjplay.defaults.VideoPlayActivity;

import com.android.NBZxing.ScanActivity;
import com.blankj.ALog;
import com.cameralibrary.CameraActivity;
import com.picture.lib.PictureExternalPreviewActivity;
import com.picture.lib.PictureSelectionModel;
import com.picture.lib.PictureSelector;
import com.picture.lib.PictureVideoPlayActivity;
import com.picture.lib.config.PictureMimeType;
import com.picture.lib.entity.LocalMedia;
import com.video.android.features.trim.VideoCoverxActivity;
import com.video.android.utils.TrimVideoUtil;
import com.tellazo.cn.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.LocalStorageUtils;

public class ImagePicker extends CordovaPlugin {
    private static final String ACTION_GET_PICTURES = "getPictures";
    private static final String ACTION_HAS_READ_PERMISSION = "hasReadPermission";
    private static final String ACTION_REQUEST_READ_PERMISSION = "requestReadPermission";

    /**
     * Serves two roles: it is the permission request code for the gallery, and the activity
     * request code for both camera launches. Camera results are told apart in onActivityResult by
     * resultCode, not by this value.
     */
    private static final int PERMISSION_REQUEST_CODE = 100;

    private final int GET_PERMISSION_REQUEST = 200;  //自定义获取相机权限requestCode
    private final int GET_PERMISSION_CAMERA = 201;  //自定义获取相机权限requestCode
    private final int GET_PERMISSION_VIDEO = 202;  //自定义获取录像权限requestCode

    private final int REQUEST_CODE_SCAN = 666;  //自定义扫码requestCode
    private final int REQUEST_CODE_LICE = 667;  //自定义证件requestCode
    private final int REQUEST_CODE_COVER = 668;  //自定义视频封面requestCode

    /**
     * Replaced on every execute and read later by both result callbacks. It is set to null after a
     * preview starts, so the null-data branch of onActivityResult sends nothing for that preview.
     */
    private CallbackContext callbackContext;
    /**
     * The last Intent a launcher built, kept so that a permission grant can start the same Intent
     * afterwards.
     */
    private Intent imagePickerIntent = null;


    /**
     * Returns false only for an unknown action or an unknown mtype, which reports an invalid
     * action to Cordova. Work handed to an activity still returns true, and its answer arrives
     * later through onActivityResult.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        this.callbackContext = callbackContext;
        boolean result=true;
        if (ACTION_HAS_READ_PERMISSION.equals(action)) {
            // hasReadPermission returns true without checking anything, so this sends OK with
            // true.
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, hasReadPermission()));
        } else if (ACTION_REQUEST_READ_PERMISSION.equals(action)) {
            // Answers success at once; no permission dialog is shown.
            requestReadPermission();

        }
        else if (ACTION_GET_PICTURES.equals(action)) {
            // The first argument must be a JSON object; if it is missing, getJSONObject throws and
            // the JSONException leaves execute.
            JSONObject params = args.getJSONObject(0);

            //参数解释
            int mtype = 3; //选择图片模式 1 照片 2 视频 3 相册选择
            int ftype = 0;//主要是mtype等于3时在相册选择页面需要的东西，0 混选 1只选图片 2只选视频
            int max = 1; //允许的最大选择数
            int allow_video = 15; //允许的最大视频长度（秒）



            // Becomes non-null only when a usable preview object is given, and a non-null value
            // selects preview mode instead of the mtype dispatch.
            String preview = null;

            //title 存到本地存储的 videotype 中，没有时存空串
            if (params.has("title")) {
                String title = params.getString("title");
                LocalStorageUtils.put("videotype", title);
            } else {
                LocalStorageUtils.put("videotype", "");
            }

            if (params.has("maxcount")) {
                max = params.getInt("maxcount");
            }

            if (params.has("mtype")) {
                mtype = params.getInt("mtype");
            }

            if (params.has("ftype")) {
                ftype = params.getInt("ftype");
            }


            //mtype等于7时preview传的是视频路径，不做预览
            Log.i("image","preview");
            // A preview given as the literal string "null" is skipped. A plain string such as
            // "a.jpg" makes getJSONObject throw; the exception is caught and preview stays null,
            // so the mtype dispatch runs instead.
            if (mtype!=7&&params.has("preview")) {
                try {
                    if(!params.getString("preview").equals("null")){
                        preview = params.getJSONObject("preview").toString();

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }


            //判断是不是预览 是预览走预览
            if (preview != null) {
                // The string is parsed again into an object. Clearing the callback means that
                // closing the viewer without data sends neither an error nor a result.
                preview(new JSONObject(preview));//直接预览
                this.callbackContext = null;
            }
            else {
                if(mtype==3){
                    //获取录制参数
                    if (params.has("allow_video")){

                        // Read only for mtype 3. The string "false" keeps 15 and "30" gives 30. A
                        // non-numeric value makes parseInt throw a NumberFormatException, which is
                        // unchecked and leaves execute.
                        String allow_videoVal = params.getString("allow_video");
                        if(allow_videoVal.equals("false")){
                            allow_video=15;
                        }else {
                            allow_video = Integer.parseInt(allow_videoVal);
                        }

                    }
                    // ftype and max are passed through unchanged; the album picker interprets
                    // them.
                    albumSelect(ftype,max,allow_video);//相册选择 可支持选择图片和视频
                }else if(mtype==1){
                    //传过来1表示前面选择了图片

                    takePicture(ftype);
                }else if(mtype==2){
                    //传过来2表示前面选择了视频

                    takeVideo(mtype,max);
                }else if (mtype==4){//身份证功能

                    // Only ftype 1 gives the front side. ftype defaults to 0, so an mtype 4 call
                    // without ftype takes the back side.
                    if(ftype==1){
                        frontIdCard();
                    }else {
                        backIdCard();

                    }

                }else if (mtype==5){//营业执照功能

                    // As with ID cards, only ftype 1 is portrait; 0 or any other value is
                    // landscape.
                    if(ftype==1){
                        businessLicensePortrait();
                    }else {
                        businessLicenseLandscape();

                    }
                }else if (mtype==6){//扫描功能

                    // codeScan ignores the remaining parameters.
                    codeScan();
                }else if (mtype==7){//视频封面图片选择

                    // If preview is missing or empty, no activity starts and no callback is sent,
                    // even though execute returns true.
                    String videoPath="";
                    if(params.has("preview")){
                        videoPath = params.getString("preview");
                        if(videoPath.length()>0){
                            if(videoPath.contains("/localhost")){
                                // The local path follows the last "/localhost". For example,
                                // "/localhost/storage/a.mp4" and
                                // "https://localhost/localhost/storage/a.mp4" become "/storage/a.mp4".
                                videoPath=videoPath.substring(videoPath.lastIndexOf("/localhost")+"/localhost".length());
                            }
                            // No permission request happens on this path; the cover screen is
                            // started directly.
                            coverSelect(videoPath);
                        }
                    }
                } else {
                    // An mtype outside 1 to 7 reaches here.
                    result = false;
                }
            }

        }
        else {
            result = false;
        }


        return result;

    }

    //视频录制
    private void takeVideo(int type, int max) {
        // The type extra is the mtype value, which is always 2 when called from execute.
        imagePickerIntent = new Intent(cordova.getActivity(), CameraActivity.class);
        imagePickerIntent.putExtra("type",type);
        imagePickerIntent.putExtra("max",max);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if (!cordova.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)||!cordova.hasPermission(Manifest.permission.CAMERA)||!cordova.hasPermission(Manifest.permission.RECORD_AUDIO)) {
                // The array order is write, record, camera. onRequestPermissionResult reads
                // grantResults at indices 0, 1 and 2 in exactly that order.
                cordova.requestPermissions(this, GET_PERMISSION_VIDEO,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.RECORD_AUDIO,Manifest.permission.CAMERA});
            }else{
                // Below Android M, runtime permissions don't apply, so the else branch launches
                // directly.
                cordova.startActivityForResult(this, imagePickerIntent, PERMISSION_REQUEST_CODE);
            }
        }else{
            cordova.startActivityForResult(this, imagePickerIntent, PERMISSION_REQUEST_CODE);
        }

    }

    //拍照
    private void takePicture(int type) {
        // The type extra here is the caller's ftype. After a permission grant,
        // onRequestPermissionResult builds a fresh Intent with type 1 instead of reusing this one.
        imagePickerIntent = new Intent(cordova.getActivity(), CameraActivity.class);
        imagePickerIntent.putExtra("type",type);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if (!cordova.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)||!cordova.hasPermission(Manifest.permission.CAMERA)) {
                // The order write, camera matches indices 0 and 1 in the GET_PERMISSION_CAMERA
                // callback.
                cordova.requestPermissions(this, GET_PERMISSION_CAMERA,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.CAMERA});
            }else{
                cordova.startActivityForResult(this, imagePickerIntent, PERMISSION_REQUEST_CODE);
            }
        }else{
            cordova.startActivityForResult(this, imagePickerIntent, PERMISSION_REQUEST_CODE);
        }

    }

    //相册选择
    private void albumSelect(int ftype,int max,int allow_video) {
        // ftype 1 gives images and 2 gives videos; 0 or any other value gives all media.
        int mimetype =PictureMimeType.ofAll();
        if(ftype==1){
            mimetype =PictureMimeType.ofImage();
        }else if(ftype==2){
            mimetype =PictureMimeType.ofVideo();
        }


        // Base configuration: multi-select, preview enabled, no camera tile, no crop or
        // compression. The ftype branches below then set the count limits.
        PictureSelectionModel pictureSelectionModel=PictureSelector.create(cordova.getActivity())
                .openGallery(mimetype)
                .theme(R.style.picture_Zelf_style)
                .minSelectNum(1)
                .selectionMode(2)//多选
                .previewImage(true)
                .previewVideo(true)
                .enablePreviewAudio(false)
                .isCamera(false)
                .enableCrop(false)
                .compress(false)
                .glideOverride(160, 160)
                .previewEggs(true)
                .isGif(false);
        // Mixed mode: maxcount caps the selection and allow_video is passed to
        // TrimVideoUtil.setMaxDuration.
        if(ftype==0){
            pictureSelectionModel= pictureSelectionModel.maxSelectNum(max);
            TrimVideoUtil.setMaxDuration(allow_video);
        }else if(ftype==1){
            pictureSelectionModel= pictureSelectionModel.maxSelectNum(max);
            // maxcount 3 keeps multi-select. maxcount 1 switches to single-select and turns off
            // image preview.
            if(max>1){
                pictureSelectionModel= pictureSelectionModel.selectionMode(2);//多选
            }else {
                pictureSelectionModel= pictureSelectionModel.selectionMode(1).previewImage(false);//单选
            }

        }else if(ftype==2){
            // Video-only mode allows one item. Here maxcount, not allow_video, goes to
            // setMaxDuration, so maxcount 30 passes 30.
            pictureSelectionModel= pictureSelectionModel.maxSelectNum(1);
            TrimVideoUtil.setMaxDuration(max);
        }

        // Captured before the permission check, so that the PERMISSION_REQUEST_CODE callback can
        // start it with request code 188.
        imagePickerIntent=pictureSelectionModel.getIntent();

        if(cordova!=null){
            // Unlike the camera launchers, this check has no SDK version test.
            if (!cordova.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)||!cordova.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                cordova.requestPermissions(this, PERMISSION_REQUEST_CODE,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE});
            }else{
                // 188 is the request code onActivityResult matches for gallery results.
                cordova.startActivityForResult(this, imagePickerIntent, 188);
            }
        }
    }

    //视频封面图选择
    private void coverSelect(String videoPath) {

        // The videoPath extra carries the path with any "/localhost" prefix already stripped by
        // execute.
        imagePickerIntent = new Intent(cordova.getActivity(), VideoCoverxActivity.class);

        imagePickerIntent.putExtra("videoPath", videoPath);
        cordova.startActivityForResult(this, imagePickerIntent, REQUEST_CODE_COVER);
    }

    /*-----------------------------------------上传证件相关方法------------------------------------------------*/
    //拍照
    private void takePhoto(int type) {
        // Fully qualified, because the CameraActivity name is already imported from another
        // package. The type value 1 to 4 comes from the four wrappers below.
        imagePickerIntent = new Intent(cordova.getActivity(), win.smartown.certificateCamera.CameraActivity.class);
        imagePickerIntent.putExtra("type",type);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if (!cordova.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)||!cordova.hasPermission(Manifest.permission.CAMERA)) {
                // The same REQUEST_CODE_LICE is used for the permission request and the activity,
                // so both callbacks route on one constant.
                cordova.requestPermissions(this, REQUEST_CODE_LICE,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.CAMERA});
            }else{
                cordova.startActivityForResult(this, imagePickerIntent, REQUEST_CODE_LICE);
            }
        }else{
            cordova.startActivityForResult(this, imagePickerIntent, REQUEST_CODE_LICE);
        }

    }

    //调取前端拍摄身份证正面的方法
    public void frontIdCard(){
        // execute selects among these four wrappers with mtype 4 or 5 combined with ftype.
        takePhoto(1);
    }

    //调取前端拍摄身份证背面的方法
    public void backIdCard(){
        takePhoto(2);
    }

    //调取前端拍摄营业执照的方法
    public void businessLicensePortrait(){
        takePhoto(3);
    }

    //调取前端拍摄营业执照（横版）的方法
    public void businessLicenseLandscape(){
        takePhoto(4);
    }

    /*---------------------------------------二维码扫描------------------------------------------------*/

    //打开二维码扫描
    public void codeScan(){
        // Only the camera permission is needed. REQUEST_CODE_SCAN is reused as the permission
        // code, so a grant starts this saved Intent.
        imagePickerIntent = new Intent(cordova.getActivity(), ScanActivity.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if (cordova.hasPermission(Manifest.permission.CAMERA)) {
                cordova.startActivityForResult(this, imagePickerIntent, REQUEST_CODE_SCAN);
            }else{
                cordova.requestPermissions(this, REQUEST_CODE_SCAN,new String[]{Manifest.permission.CAMERA});
            }
        }else{
            cordova.startActivityForResult(this, imagePickerIntent, REQUEST_CODE_SCAN);
        }

    }



    @SuppressLint("InlinedApi")
    private boolean hasReadPermission() {
        // Answers true with no permission query.
        return true;
    }

    @SuppressLint("InlinedApi")
    private void requestReadPermission() {
        // Reports success straight away, with no permission request.
        callbackContext.success();
    }


    /**
     * Expects an object like {"index": n, "pics": [{"src": ..., "ext": ...}]}. Image entries
     * become LocalMedia items for the image viewer. The first "mp4" entry stops the loop and plays
     * that single path as a video, and entries after it are ignored.
     */
    private void preview(JSONObject preview) throws JSONException {
        final List<LocalMedia> selectList = new ArrayList<>();

        // Passed as the starting position of the image viewer; it is not checked against the list
        // size.
        final int position = preview.getInt("index");

        // 1 means image viewer, 2 means local video player, 3 means remote video player.
        int type = 1;
        String path = "";
        String pType = "";
        JSONArray jsonArray = preview.getJSONArray("pics");
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject object = jsonArray.getJSONObject(i);
            path = object.getString("src");
            // Strips everything up to the last "/localhost", as execute does for cover paths.
            if(path.contains("/localhost")){
                path=path.substring(path.lastIndexOf("/localhost")+"/localhost".length());
            }
            String ext = object.getString("ext");
            // The mime type is built from the extension, so "jpg" gives "image/jpg".
            pType = "image/" + ext;
            if ("mp4".equals(ext)) {
                type = 2;
                if (path.indexOf("http") == 0) {
                    type = 3;
                }
                break;
            }

            LocalMedia localMedia = new LocalMedia();
            localMedia.setPath(path);
            localMedia.setPictureType(pType);
            selectList.add(localMedia);
        }
        switch (type) {
            case 1:
                PictureSelector.create(cordova.getActivity()).themeStyle(R.style.picture_Zelf_style);
                Intent intent = new Intent(cordova.getActivity(), PictureExternalPreviewActivity.class);
                // The cast holds because ArrayList implements Serializable.
                intent.putExtra("previewSelectList", (Serializable) selectList);
                intent.putExtra("position", position);
                // None of 333, 2222 or 1111 has its own branch in onActivityResult.
                cordova.startActivityForResult(this,intent,333);
                break;
            case 2:
                intent = new Intent(cordova.getActivity(), PictureVideoPlayActivity.class);
                intent.putExtra("video_path", path);

                cordova.startActivityForResult(this,intent,2222);
                break;
            case 3:
                intent = new Intent(cordova.getActivity(), VideoPlayActivity.class);
                intent.putExtra("video_path", path);
                cordova.startActivityForResult(this,intent,1111);
                break;
            default:
                break;
        }
    }

    /**
     * Checks run in order. Because the 101 and 102 tests use only resultCode, such a code from any
     * activity is handled as a camera result before any requestCode branch below is reached.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Backing out of an activity usually returns no data; the error is sent only while a
        // callback is still stored.
        if (null==data) {
            ALog.d(callbackContext);

            if (callbackContext != null) {
                callbackContext.error("No images selected");
            }

            return;
        }

        // A scan that ends without RESULT_OK falls through to the later branches.
        if (requestCode == REQUEST_CODE_SCAN && resultCode == Activity.RESULT_OK) {//扫码
            if (data!=null){
                String content = data.getStringExtra("codedContent");
                callbackContext.success(content);
            }
        }else if(resultCode == 101){ //拍照
            Log.i("CJT","picture");

            // The single path is wrapped in a one-element array, so JavaScript gets an array for
            // photos as for gallery picks.
            String path = data.getStringExtra("path");
            Log.i("CJT",path);
            ArrayList<String> photos = new ArrayList<>();
            photos.add(path);
            JSONArray res = new JSONArray(photos);
            callbackContext.success(res);
        } else if(resultCode == 102){//视频录制
            Log.i("CJT","video");

            String path = data.getStringExtra("path");
            Log.i("CJT",path);
            ArrayList<String> photos = new ArrayList<>();
            photos.add(path);
            JSONArray res = new JSONArray(photos);
            callbackContext.success(res);
        }
        else if (requestCode == 188) {//相册选择
            Log.i("test", "choosePicture - do2");
            // The picker returns its selection in this extra; each item contributes its getPath
            // value, in selection order.
            List<LocalMedia> results = (List<LocalMedia>) data.getSerializableExtra("extra_result_media");
            ArrayList<String> photos = new ArrayList<>();
            int pcount=results.size();
            for (int i=0;i<pcount;i++){
                photos.add(results.get(i).getPath());
            }

            JSONArray res = new JSONArray(photos);
            callbackContext.success(res);

        }

        else if (requestCode == REQUEST_CODE_LICE && resultCode==win.smartown.certificateCamera.CameraActivity.RESULT_CODE) {//身份证系列返回
            String path = win.smartown.certificateCamera.CameraActivity.getImagePath(data);
            Log.i("CJT",path);
            ArrayList<String> photos = new ArrayList<>();
            photos.add(path);
            JSONArray res = new JSONArray(photos);
            callbackContext.success(res);

        }else if(requestCode == REQUEST_CODE_COVER){ //视频封面选择返回
            String path = data.getStringExtra("path");

            // A missing path is answered with an empty string instead of an array.
            if(path!=null){
                ArrayList<String> photos = new ArrayList<>();
                photos.add(path);
                JSONArray res = new JSONArray(photos);
                callbackContext.success(res);
            }else{
                callbackContext.success("");
            }

        } else{ //返回码等于103（103表示权限错误）或是关闭app的相机
            // For 103, only a toast is shown and nothing is sent. Any other unmatched result sends
            // an empty array.
            if(resultCode == 103){
                Toast.makeText(cordova.getActivity(), "请检查相机权限~",Toast.LENGTH_SHORT).show();
            }else{
                JSONArray res = new JSONArray();
                callbackContext.success(res);
            }
        }
    }

    /**
     * Routes on the request code that the launchers used. A grant starts the saved Intent, or for
     * the two camera codes a rebuilt one.
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions,
                                          int[] grantResults) throws JSONException
    {

        if(requestCode==GET_PERMISSION_CAMERA){//拍照
            // Index 0 is the write result and index 1 the camera result, following the order of
            // takePicture's request array.
            int size = 0; //如果没有说明有权限申请需要做提示，因为是一次性申请，所以暂时处理，如果是单个申请不需要这样写
            if (grantResults.length >= 1) {
                int writeResult = grantResults[0];
                //拒绝表示
                boolean writeGranted = writeResult == PackageManager.PERMISSION_GRANTED;
                if(!writeGranted){
                    size++;
                }

                //拍照打开摄像头权限判断
                int cameraPermissionResult = grantResults[1];
                boolean cameraPermissionGranted = cameraPermissionResult == PackageManager.PERMISSION_GRANTED;
                if(!cameraPermissionGranted){
                    size++;
                }

                if(size==0){
                    // Rebuilt with type 1, whatever ftype the original request carried.
                    Intent imagePickerIntent = new Intent(cordova.getActivity(), CameraActivity.class);
                    imagePickerIntent.putExtra("type",1);   //1拍照
                    cordova.startActivityForResult(this, imagePickerIntent, PERMISSION_REQUEST_CODE);
                }else {
                    Toast.makeText(cordova.getActivity(), "请到设置-权限管理中开启",Toast.LENGTH_SHORT).show();

                }
            }

        }else if (requestCode == GET_PERMISSION_VIDEO) {
            // Indices 0 write, 1 record and 2 camera follow takeVideo's request order.
            int size = 0; //如果没有说明有权限申请需要做提示，因为是一次性申请，所以暂时处理，如果是单个申请不需要这样写
            if (grantResults.length >= 1) {
                int writeResult = grantResults[0];
                //拒绝表示
                boolean writeGranted = writeResult == PackageManager.PERMISSION_GRANTED;
                if(!writeGranted){
                    size++;
                }

                int recordPermissionResult = grantResults[1];
                //拒绝表示
                boolean recordPermissionGranted = recordPermissionResult == PackageManager.PERMISSION_GRANTED;
                if(!recordPermissionGranted){
                    size++;
                }

                //拍照打开摄像头权限判断
                int cameraPermissionResult = grantResults[2];
                boolean cameraPermissionGranted = cameraPermissionResult == PackageManager.PERMISSION_GRANTED;
                if(!cameraPermissionGranted){
                    size++;
                }

                if(size==0){
                    // Unlike takeVideo, no max extra is put on this Intent.
                    Intent imagePickerIntent = new Intent(cordova.getActivity(), CameraActivity.class);
                    imagePickerIntent.putExtra("type",2);  //2录像
                    cordova.startActivityForResult(this, imagePickerIntent, PERMISSION_REQUEST_CODE);
                }else {
                    Toast.makeText(cordova.getActivity(), "请到设置-权限管理中开启",Toast.LENGTH_SHORT).show();
                }
            }

        }
        else if (requestCode == PERMISSION_REQUEST_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            cordova.startActivityForResult(this, imagePickerIntent, 188);
        }  else if (requestCode == REQUEST_CODE_SCAN) { //相机权限回调
            // An empty result array, for example from an interrupted request, sends nothing.
            if(grantResults.length > 0){
                int cameraResult = grantResults[0];
                if (cameraResult == PackageManager.PERMISSION_GRANTED) {
                    //获取相机权限成功
                    cordova.startActivityForResult(this, imagePickerIntent, REQUEST_CODE_SCAN);
                }else {
                    callbackContext.error("Permission denied");
                }
            }
        }else if (requestCode == REQUEST_CODE_LICE) {//身份证系列拍照权限
            // Index order as requested in takePhoto: 0 write, 1 camera. Without the camera the
            // denial is reported instead.
            if (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                cordova.startActivityForResult(this, imagePickerIntent, REQUEST_CODE_LICE);
            }else {
                callbackContext.error("Permission denied");
            }
        }else if (requestCode == REQUEST_CODE_COVER) {//视频封面获取权限
            // Starts the saved Intent without looking at grantResults.
            cordova.startActivityForResult(this, imagePickerIntent, REQUEST_CODE_COVER);
        }else {
            // Any other request code, including a gallery request whose write permission was
            // denied, ends here.
            callbackContext.error("Permission denied");
        }
    }
}
