/*
 * Bridges a Cordova web page to native Android features: image resizing and Base64 conversion,
 * opening URLs, maps and app markets, keeping the screen on, key-value storage in MMKV, greenDAO
 * upload rows and chat message lists kept in LocalStorageUtils. execute matches the action name
 * and either answers at once or hands heavier work to the cordova thread pool. Every result goes
 * back through the CallbackContext as success or error. State shared across calls is the
 * oneKeyLoginManager field, the static ResourceLoader.firstServer flag, the stored "wakelock"
 * value and the per-user chat lists.
 */
package org.calbetor.justep;

import agentweb.activity.WebActivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import bll.manager.UploadManager;
import bll.service.UserService;
import bll.service.VersionService;
import bll.service.ZelfService;

import com.alibaba.fastjson.JSON;
import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.StringUtils;
import com.common.util.BitmapUtils;
import com.common.util.FileAdUtil;
import com.tencent.mmkv.MMKV;
import com.video.android.utils.TrimVideoUtil;
import com.tellazo.cn.ALogApp;
import com.tellazo.cn.MainActivity;
import com.tellazo.cn.greendao.DaoSession;
import com.tellazo.cn.login.LoginResultListener;
import com.tellazo.cn.login.OneKeyLoginDelayManager;
import com.tellazo.cn.model.VZelf;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.ResourceLoader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import top.zibin.luban.Luban;

import utils.FileUtil;
import utils.LocalStorageUtils;
import utils.MapUtil;
import utils.OpenFileUtils;
import utils.coder.BASE64Encoder;
import utils.market.MarketUtils;

public class ImageResize extends CordovaPlugin{

	/**
	 * 根据最大像素缩放的类型
	 */
	public static final String RESIZE_TYPE_MAX_PIXEL = "maxPixelResize";

	/**
	 * 根据最小像素缩放的类型
	 */
	public static final String RESIZE_TYPE_MIN_PIXEL = "minPixelResize";

	/**
	 * Answered as the success or error payload by the chat-message handlers when there is nothing
	 * to return.
	 */
	public static final String EMPTY_STR = "";

	/**
	 * Set to the OneKeyLoginDelayManager singleton on every call to oneKeyLoginInit or
	 * oneKeyLogin; only those two methods touch it.
	 */
	OneKeyLoginDelayManager oneKeyLoginManager;

	/**
	 * 保持屏幕常亮
	 *
	 * @param bKeepScreenOn : true 屏幕常亮；false 清除常亮标志
	 */
	public void setKeepScreenOn(Boolean bKeepScreenOn) {
		// Window flags are changed through runOnUiThread, so this may be called from any thread;
		// with no activity attached nothing happens.
		final Activity activity = this.cordova.getActivity();
		if (bKeepScreenOn) {
			if(activity!=null)activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			});
		} else if (!bKeepScreenOn) {
			if(activity!=null)activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			});
		}
	}

	/**
	 * Routes one action name from the web layer to its branch; each branch answers through
	 * callbackContext, some of them later from the cordova thread pool. Always returns true, also
	 * for an action name that no branch matches.
	 */
	@Override
	public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext)
			throws JSONException {
		Log.i("localpic", action);
		if (action.equals("resize")) {
			// Resizing decodes and re-encodes a whole bitmap, so it runs on the thread pool and
			// answers from there.
			this.cordova.getThreadPool().execute(new Runnable() {
				public void run() {
					resize(args, callbackContext);
				}

			});
		} else if (action.equals("openURL")) {
			// A blank URL is ignored; otherwise the URL opens in the in-app WebActivity under the
			// "url" extra. No callback is sent either way.
			String url = args.getString(0);
			if(!StringUtils.isTrimEmpty(url))cordova.getActivity().startActivity(new
					Intent(cordova.getActivity(),WebActivity.class).putExtra("url",url));
		} else if (action.equals("openURLWithBrowser")) {
			String url = args.getString(0);
			openURLWithBrowser(url);
		} else if (action.equals("toMarket")) {
			toMarket(callbackContext, args);
		} else if (action.equals("isAppExist")) {
			// Answers "1" when the package is installed and "0" when not; a blank name gets no
			// answer.
			String pkname = args.getString(0);
			if(!StringUtils.isTrimEmpty(pkname)){
				boolean exist = AppUtils.isAppInstalled(pkname);
				if(exist) {
					callbackContext.success("1");
				}else{
					callbackContext.success("0");
				}
			}
		} else if (action.equals("setWakeLock")) {
			String flg = args.getString(0);
			// "1" stores the flag and turns keep-screen-on on; any other value stores "0" and
			// turns it off. When the stored flag was already "1", the flag is first cleared on the
			// window directly and then set again through setKeepScreenOn.
			if("1".equals(flg)){
				String wakelock = LocalStorageUtils.getString("wakelock");
				if("1".equals(wakelock)){
					cordova.getActivity().getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
				LocalStorageUtils.put("wakelock","1");
				this.setKeepScreenOn(true);
			}else{
				LocalStorageUtils.put("wakelock","0");
				this.setKeepScreenOn(false);
			}
		} else if(action.equals("pullapp")){
			// The URL is handed to whichever activity handles it, in a new task; no callback is
			// answered.
			String url = args.getString(0);
			Intent intent = new Intent();
			intent.setData(Uri.parse(url));
			intent.putExtra("","");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			cordova.getActivity().startActivity(intent);
		} else if(action.equals("checkVersion")){
			VersionService.getInstance().checkUpdate(MainActivity.instance);
			callbackContext.success("");
		} else if(action.equals("openMap")){
			// lnglat is "lng,lat", e.g. "116.4,39.9" gives lng 116.4 and lat 39.9, which are
			// passed to MapUtil in lat, lng order; address defaults to "".
			JSONObject params = args.getJSONObject(0);
			String maptype = params.getString("maptype");
			String lnglat = params.getString("lnglat");
			String [] lls = lnglat.split(",");
			double lng = Double.parseDouble(lls[0]);
			double lat = Double.parseDouble(lls[1]);
			String maddress = "";
			if(params.has("address")) {
				maddress = params.getString("address");
			}
			MapUtil.openMap(cordova.getActivity(),maptype,lat,lng,maddress);
		} else if (action.equals("saveToAlbum")) {
			// Only the source is used; the target is only logged, and the copy always goes to the
			// public Pictures directory.
			String source = args.getString(0);
			String target = args.getString(1);
			Log.d("savealbum","saveToAlbum "+source+" to "+target);
			saveToAlbum(source, callbackContext);

		} else if(action.equals("getImage")){
			JSONObject params = args.getJSONObject(0);
			if(params.has("method")) {
				String method = params.getString("method");
				// Method "file" opens a local file; any other method value goes straight to an
				// empty success.
				if("file".equals(method)){
					String path = params.getString("path");
					String localpath = path.substring(path.indexOf("zelf") - 1);
					localpath = FileAdUtil.resolvePath(localpath);
					File file = new File(Environment.getExternalStorageDirectory() + localpath);
					try {
						OpenFileUtils.openFile(cordova.getActivity().getApplication(), file);
					} catch (Exception e) {
						callbackContext.error("无可用打开方式");
						e.printStackTrace();
						return true;
					}
				}
				callbackContext.success("");
			}else {
				// Without a method, mode 1 (the default) compresses a "/localhost" image and
				// answers it as Base64; any other mode treats path as Base64 image data and saves
				// it to a file.
				int mode = 1;
				if (params.has("mode")) mode = params.getInt("mode");
				if(mode==1){
					final String localUrl = params.getString("path");
					Log.i("localpic",localUrl);
					String key = "/localhost";
					int indexpic = localUrl.indexOf(key);
					Log.i("localpic", String.valueOf(indexpic));
					// Only a path starting with "/localhost" is accepted; e.g.
					// "/localhost/sdcard/a.jpg" becomes "/sdcard/a.jpg".
					if(indexpic==0){
						// A one-element array, so that the Runnable below can read the bytes
						// assigned inside the try block.
						final byte [][] response = new byte[1][];
						response[0]=null;
						String imgPath = localUrl.replace(key,"");
						try {
							// Luban compression runs on the calling thread and only its first
							// output file is read; only the Base64 encoding moves to the pool.
							List<File> list = Luban.with(cordova.getActivity())
									.load(imgPath)
									.get();
							response[0] = BitmapUtils.readStreamToBytes(new FileInputStream(list.get(0)));
						}catch(Exception e){
							e.printStackTrace();
							callbackContext.error(e.getMessage());
							return true;
						}
						this.cordova.getThreadPool().execute(new Runnable() {
							public void run() {
								BASE64Encoder base64Encoder = new BASE64Encoder();
								String result = base64Encoder.encode(response[0]);
								callbackContext.success(result);
							}
						});
					}else {
						callbackContext.error("not local image");
					}
				}else {
					final String localUrl = params.getString("path");
					if (StringUtils.isEmpty(localUrl)) {
						callbackContext.error("error");
					} else {
						int format = 1;
						// format 1 (the default) saves a JPEG and any other value a PNG; see
						// savePhoto.
						if (params.has("format")) format = params.getInt("format");

						byte[] decodedString = Base64.decode(localUrl, Base64.DEFAULT);
						Bitmap bmp = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

						if (bmp == null) {
							callbackContext.error("The image could not be decoded");
						} else {
							File imageFile = savePhoto(bmp, "base64", format);
							if (imageFile == null) {
								callbackContext.error("Error while saving image");
							} else {
								callbackContext.success(imageFile.toString());
							}
						}

					}
				}
			}
		} else if(action.equals("upload")){
			UploadManager uploadManager = new UploadManager();
			// Only a false result is answered here, with an empty success.
			boolean r = uploadManager.handleUpload(webView.getContext(),cordova,webView,callbackContext,args);
			if(!r) callbackContext.success("");
		} else if(action.equals("getChatMsgList")){
			JSONObject params = args.getJSONObject(0);
			// Runs off the calling thread; chatMsgCUD is synchronized, so concurrent edits of the
			// stored lists happen one at a time.
			cordova.getThreadPool().execute(new Runnable() {
				public void run() {
					getChatMsgList(params,callbackContext);
				}
			});
		} else if(action.equals("chatMsgCUD")){
			JSONObject params = args.getJSONObject(0);
			cordova.getThreadPool().execute(new Runnable() {
				public void run() {
					chatMsgCUD(params,callbackContext);
				}
			});
		} else if("removeUploadMp4Item".equals(action)){
			// Each upload-item action needs the current mid and an "id" param; if either is
			// missing it answers an empty error.
			String mid = UserService.getMid();
			if(mid==null){
				callbackContext.error("");
			}else{
				JSONObject params = args.getJSONObject(0);
				if(!params.has("id")){
					callbackContext.error("");
				}else{
					long id = params.getLong("id");
					DaoSession daoSession = ALogApp.getsInstance().getDaoSession();
					try {
						String sql = " where mid = ? ";
						// Loads the rows of this mid and deletes the one whose id matches,
						// together with its file; no match answers an error, and an exception
						// falls through to the error at the end.
						List<VZelf> list = daoSession.queryRaw(VZelf.class,sql,mid);
						try {
							for(int i = 0; i < list.size(); i++) {
								if (id == list.get(i).getId()) {
									daoSession.getVZelfDao().deleteByKey(id);
									FileUtil.deleteFile(list.get(i).getPath());
									callbackContext.success("");
									return true;
								}
							}
							callbackContext.error("");
							return true;
						}catch(Exception e){
							e.printStackTrace();
						}
					}catch(Exception e){
						e.printStackTrace();
					}
					callbackContext.error("");
				}
			}
		} else if("cancelUploadMp4Item".equals(action)){
			String mid = UserService.getMid();
			if(mid==null){
				callbackContext.error("");
			}else{
				JSONObject params = args.getJSONObject(0);
				if(!params.has("id")){
					callbackContext.error("");
				}else{
					long id = params.getLong("id");
					DaoSession daoSession = ALogApp.getsInstance().getDaoSession();
					try {
						// The item ZelfService holds as current is flagged directly. With a
						// duration of 30000 (below 60000) the threshold is 50, so a progress of 40
						// also calls TrimVideoUtil.reset(), while a progress of 60 does not.
						VZelf curr = ZelfService.getInstance().current;
						if(curr!=null && curr.getId()==id) {
							curr.setCancelflg(true);
							daoSession.update(curr);
							int threshold = curr.getDuration() < 60000 ? 50 : 75;
							if(curr.getProgress() < threshold) {
								TrimVideoUtil.reset();
							}
							callbackContext.success("");
						}else{
							// Any other item is looked up by mid and rowid and only flagged.
							String sql = " where mid = ? and rowid=?";
							List<VZelf> list = daoSession.queryRaw(VZelf.class,sql,mid,String.valueOf(id));
							for(int i = 0; i < list.size(); i++) {
								VZelf vZelf = list.get(i);
								if (id == vZelf.getId()) {
									vZelf.setCancelflg(true);
									daoSession.update(vZelf);
									callbackContext.success("");
									return true;
								}
							}
							callbackContext.error("");
						}
					}catch(Exception e){
						e.printStackTrace();
						callbackContext.error("");
					}
				}
			}
		}else if("refreshUploadMp4Item".equals(action)){
			String mid = UserService.getMid();
			if(mid==null){
				callbackContext.error("");
			}else{
				JSONObject params = args.getJSONObject(0);
				if(!params.has("id")){
					callbackContext.error("");
				}else{
					long id = params.getLong("id");
					DaoSession daoSession = ALogApp.getsInstance().getDaoSession();
					try {
						String sql = " where mid = ? and rowid=?";
						List<VZelf> list = daoSession.queryRaw(VZelf.class,sql,mid,String.valueOf(id));
						for(int i = 0; i < list.size(); i++) {
							VZelf vZelf = list.get(i);
							if(id == vZelf.getId()) {
								// Retries are set to 3 and the cancel flag is cleared, and the row
								// is updated before wakeWorkerThread is called, so the worker is
								// woken only after the new values are written.
								vZelf.setTrycount(3);
								vZelf.setCancelflg(false);
								daoSession.update(vZelf);
								callbackContext.success("");
								ZelfService.getInstance().wakeWorkerThread();
								return true;
							}
						}
						callbackContext.error("");
					}catch(Exception e){
						e.printStackTrace();
						callbackContext.error("");
					}
				}
			}
		} else if("getUploadMp4List".equals(action)){
			String type = args.getString(0);
			// "ndd" answers every row with status 0, whatever the user; any other type answers the
			// pending rows of the current mid. An empty result is answered as "" rather than "[]".
			if("ndd".equals(type)){
				DaoSession daoSession = ALogApp.getsInstance().getDaoSession();
				List<VZelf> list = daoSession.queryRaw(VZelf.class," where status = 0");
				if(list.size()>0){
					callbackContext.success(JSON.toJSONString(list.toArray()));
				}else{
					callbackContext.success("");
				}
			}else {
				String mid = UserService.getMid();
				if (mid == null) {
					callbackContext.success("");
				} else {
					List<VZelf> list = ZelfService.getInstance().queryPendingByMid(mid);
					if (list != null && list.size() > 0) {
						callbackContext.success(JSON.toJSONString(list.toArray()));
					} else {
						callbackContext.success("");
					}
				}
			}
		} else if(action.equals("setItem")){
			JSONObject params = args.getJSONObject(0);
			String key = params.getString("key");
			String val = params.getString("val");
			// Every key is written to the default MMKV instance first; "firstServer" also sets
			// ResourceLoader.firstServer, which becomes true only for the exact value "true".
			MMKV kv = MMKV.defaultMMKV();
			kv.encode(key, val);
			if("firstServer".equals(key)){
				ResourceLoader.firstServer = "true".equals(val);
			}
			// For "onekeyloginInit" the value is used as the auth secret. In a Chinese locale the
			// answer comes later from the login listener; otherwise "0" is answered at once.
			// actionAfterAgree runs in both cases.
			if("onekeyloginInit".equals(key)){
				if(isZh(cordova.getActivity())) {
					oneKeyLoginInit(cordova.getActivity(), val, callbackContext);
				}else{
					callbackContext.success("0");
				}
				MainActivity.instance.actionAfterAgree();
			} else {
				callbackContext.success("");
			}
		} else if(action.equals("getItem")){
			JSONObject params = args.getJSONObject(0);
			String key = params.getString("key");
			// Three keys are computed instead of read: "zfapkVersion" answers the version code and
			// name joined by "|", e.g. "12|1.2.0"; "isZh" answers "1" or "0"; "onekeylogin" starts
			// the login.
			if("zfapkVersion".equals(key)){
				String version = AppUtils.getAppVersionCode() + "|"+AppUtils.getAppVersionName();
				callbackContext.success(version);
			}else if("isZh".equals(key)){
				callbackContext.success(isZh(cordova.getActivity())?"1":"0");
			}else if("onekeylogin".equals(key)){
				if(isZh(cordova.getActivity())) {
					oneKeyLogin(cordova.getActivity(), callbackContext);
				}else{
					callbackContext.success("0");
				}
			} else {
				MMKV kv = MMKV.defaultMMKV();
				String val = kv.decodeString(key);
				callbackContext.success(val);
			}
		} else if(action.equals("removeItem")){
			JSONObject params = args.getJSONObject(0);
			String key = params.getString("key");
			MMKV kv = MMKV.defaultMMKV();
			kv.remove(key);
			// Removing "firstServer" also resets the static flag to false, so it matches the
			// removed value.
			if("firstServer".equals(key)){
				ResourceLoader.firstServer = false;
			}
			callbackContext.success("");
		} else if(action.equals("clear")){
			JSONObject params = args.getJSONObject(0);
			String key = params.getString("key");
			// "mmkv" clears the whole default MMKV store and "xk" clears the WebView cache on the
			// UI thread; any other key changes nothing, and every key answers success.
			if("mmkv".equals(key)){
				MMKV kv = MMKV.defaultMMKV();
				kv.clear();
			}else if("xk".equals(key)){
				cordova.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						webView.clearCache();
					}
				});
			}
			callbackContext.success("");
		}
		return true;
	}

	public boolean isZh(Context context) {
		// True when the language code ends with "zh", e.g. "zh" for any Chinese locale.
		Locale locale = context.getResources().getConfiguration().locale;
		String language = locale.getLanguage();
		if (language.endsWith("zh"))
			return true;
		else
			return false;
	}

	/**
	 * Answers "1" or "0" only when the manager reports its result through the listener; the secret
	 * is set after init.
	 */
	public boolean oneKeyLoginInit(Context context,String secret, final CallbackContext callbackContext) {
		oneKeyLoginManager = OneKeyLoginDelayManager.getInstance();
		oneKeyLoginManager.init(context,new LoginResultListener() {
			@Override
			public void onSuccess(String message) {
				callbackContext.success("1");
			}

			@Override
			public void onFailed(String message) {
				callbackContext.success("0");
			}
		});
		oneKeyLoginManager.setAuthSecret(secret);
		return true;
	}
	/**
	 * Answers "1" at once, before the login runs; a failed login then calls the page's
	 * smartLogin() through MainActivity, and a success does nothing here.
	 */
	public boolean oneKeyLogin(Context context, final CallbackContext callbackContext) {
		callbackContext.success("1");
		oneKeyLoginManager = OneKeyLoginDelayManager.getInstance();
		oneKeyLoginManager.init(context,new LoginResultListener() {

			@Override
			public void onSuccess(String message) {
			}

			@Override
			public void onFailed(String message) {
				MainActivity.instance.execJs("smartLogin()");
			}
		});
		oneKeyLoginManager.login();
		return true;
	}

	/**
	 * Writes bmp to "uploadcache" under the app files directory, named imageFileName plus a
	 * timestamp running from year down to second; returns null on any exception.
	 */
	private File savePhoto(Bitmap bmp, String imageFileName, int type) {
		File retVal = null;
		try {
			Calendar c = Calendar.getInstance();
			String date = String.format(Locale.US, "%1$tY%1$tm%1$td%1$tH%1$tM%1$tS", c);
			String cachepath = cordova.getActivity().getFilesDir() + "/uploadcache";
			File folder = new File(cachepath);
			if (!folder.exists()) folder.mkdirs();
			File imageFile = null;
			FileOutputStream out;

			// type 1 gives a JPEG and any other value a PNG, both at quality 100.
			if(type == 1) {
				imageFile = new File(folder, imageFileName + date + ".jpg");
				out = new FileOutputStream(imageFile);
				bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
			}else{
				imageFile = new File(folder, imageFileName + date + ".png");
				out = new FileOutputStream(imageFile);
				bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			out.flush();
			out.close();
			retVal = imageFile;
		}catch(Exception e){
			Log.e("Base64ToGallery", "An exception occured while saving image: " + e.toString());
		}
		return retVal;
	}

	/**
	 * Tries the markets listed in params for pkgname and opens downurl in a browser when
	 * MarketUtils reports failure; a missing JSON field answers an error instead of success.
	 */
	private void toMarket(CallbackContext callbackContext, JSONArray args) {
		try {
			JSONObject params = args.getJSONObject(0);
			String pkgname = params.getString("pkgname");
			String markets = params.getString("markets");
			String downurl = params.getString("downurl");
			boolean result = MarketUtils.getInstance().openMarket(cordova.getActivity(),pkgname,markets);
			if(!result){
				openURLWithBrowser(downurl);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			callbackContext.error(e.getMessage());
			return;
		}
		callbackContext.success("");
	}

	/**
	 * A blank URL does nothing; when no activity resolves the view intent, a chooser is shown
	 * instead.
	 */
	private void openURLWithBrowser(String url){
		if(!StringUtils.isTrimEmpty(url)){
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			Uri content_url = Uri.parse(url);
			intent.setData(content_url);
			if (intent.resolveActivity(cordova.getActivity().getPackageManager()) != null) {
				cordova.getActivity().startActivity(intent);
			} else {
				cordova.getActivity().startActivity(Intent.createChooser(intent, "请选择浏览器"));
			}
		}
	}
	/**
	 * Scales the image at args[0].path so that its larger side (RESIZE_TYPE_MAX_PIXEL) or smaller
	 * side (RESIZE_TYPE_MIN_PIXEL) becomes args[0].pixels, and answers the path of the copy written
	 * to the temp directory.
	 */
	private void resize(JSONArray args, CallbackContext callbackContext){
		// Any exception, including a missing path or pixels field or a failed write, is answered
		// with its message.
		try {
			JSONObject params = args.getJSONObject(0);
			String path = stripFileProtocol(params.getString("path"));
			String resizeType = params.optString("resizeType", RESIZE_TYPE_MAX_PIXEL);
			int pixels = params.getInt("pixels");
			Bitmap bmp = BitmapFactory.decodeFile(path);
			if (bmp == null) {
				callbackContext.error("The image could not be decoded");
				return;
			}
			int w = bmp.getWidth(), h = bmp.getHeight();
			int side;
			if (RESIZE_TYPE_MAX_PIXEL.equals(resizeType)) {
				side = Math.max(w, h);
			} else if (RESIZE_TYPE_MIN_PIXEL.equals(resizeType)) {
				side = Math.min(w, h);
			} else {
				callbackContext.error("unknown resizeType " + resizeType);
				return;
			}
			// E.g. for a 4000x3000 image and pixels 1000: max gives side 4000, scale 0.25 and
			// 1000x750; min gives side 3000, scale 0.333 and 1333x1000.
			float scale = (float) pixels / side;
			// Each side is kept at least 1 pixel: for a 10000x2 image scaled to max 1000, the
			// height is round(0.2)=0, which is raised to 1.
			Bitmap scaled = Bitmap.createScaledBitmap(bmp, Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale)), true);
			String name = new File(path).getName();
			File out = new File(getTempDirectoryPath(), "resize_" + name);
			FileOutputStream stream = new FileOutputStream(out);
			// The format follows the source name: ".png" in any case stays PNG and everything else
			// becomes JPEG at quality 100. The output "resize_"+name in the temp directory
			// replaces any earlier output with the same name.
			scaled.compress(name.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, stream);
			stream.close();
			callbackContext.success(out.getAbsolutePath());
		} catch (Exception e) {
			callbackContext.error(e.getMessage());
		}
	}

	/** The key of one conversation (params.chatid) of the current user in local storage. */
	private static String chatMsgKey(String mid, JSONObject params) throws JSONException {
		// E.g. mid "42" and chatid "7" give "chatmsg_42_7"; a missing chatid throws JSONException
		// to the caller.
		return "chatmsg_" + mid + "_" + params.getString("chatid");
	}

	/**
	 * Answers the JSON array of the messages of conversation params.chatid of the current user
	 * ("[]" when there are none).
	 */
	private void getChatMsgList(JSONObject params, CallbackContext callbackContext){
		String mid = UserService.getMid();
		if (mid == null) {
			callbackContext.error(EMPTY_STR);
			return;
		}
		try {
			// Nothing stored (null or empty) reads as an empty list.
			String list = LocalStorageUtils.getString(chatMsgKey(mid, params));
			callbackContext.success(StringUtils.isEmpty(list) ? "[]" : list);
		} catch (JSONException e) {
			callbackContext.error(e.getMessage());
		}
	}

	/**
	 * In conversation params.chatid of the current user, params.op "c" adds params.msg, "u" replaces
	 * the message with the id of params.msg.id, "d" deletes it. A new id that exists, or an id to
	 * update or delete that does not, is answered with an error.
	 */
	private synchronized void chatMsgCUD(JSONObject params, CallbackContext callbackContext){
		String mid = UserService.getMid();
		if (mid == null) {
			callbackContext.error(EMPTY_STR);
			return;
		}
		try {
			String key = chatMsgKey(mid, params);
			String op = params.getString("op");
			// The org.json message is reparsed with fastjson so that it can be put into the
			// fastjson array as it is stored.
			com.alibaba.fastjson.JSONObject msg = JSON.parseObject(params.getJSONObject("msg").toString());
			String id = msg.getString("id");
			String stored = LocalStorageUtils.getString(key);
			com.alibaba.fastjson.JSONArray list = JSON.parseArray(StringUtils.isEmpty(stored) ? "[]" : stored);
			int index = -1;
			for (int i = 0; i < list.size(); i++) {
				// The loop keeps the last matching index; a message without an id never matches.
				if (id != null && id.equals(list.getJSONObject(i).getString("id"))) index = i;
			}
			// "c" needs a non-null id that is not yet present, and "u" and "d" need an existing
			// one; anything else, including an unknown op, answers an error without writing.
			if ("c".equals(op) && index < 0 && id != null) {
				list.add(msg);
			} else if ("u".equals(op) && index >= 0) {
				list.set(index, msg);
			} else if ("d".equals(op) && index >= 0) {
				list.remove(index);
			} else {
				callbackContext.error("cannot " + op + " message " + id);
				return;
			}
			// The whole list is written back under the same key.
			LocalStorageUtils.put(key, list.toJSONString());
			callbackContext.success(EMPTY_STR);
		} catch (Exception e) {
			callbackContext.error(e.getMessage());
		}
	}

	/**
	 * Uses the app folder under /Android/data when external storage is mounted, otherwise the
	 * internal cache directory; mkdirs creates it when missing.
	 */
	private String getTempDirectoryPath() {
		File cache = null;

		// SD Card Mounted
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			cache = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" +
					cordova.getActivity().getPackageName() + "/cache/");
		}
		// Use internal storage
		else {
			cache = cordova.getActivity().getCacheDir();
		}

		// Create the cache directory if it doesn't exist
		cache.mkdirs();
		return cache.getAbsolutePath();
	}

	private static String stripFileProtocol(String uriString) {
		if (uriString.startsWith("file://")) {
			uriString = uriString.substring(7);
		}
		return uriString;
	}

	private void saveToAlbum(String imageUri, CallbackContext callbackContext) {

		// Copies the file into the public Pictures directory under its own name, then broadcasts a
		// media scan for the copy and answers its file URI; a null from copyFile answers "copy
		// fail".
		String copyFilePath = this.copyFile(stripFileProtocol(imageUri), this.getPicturesPath());
		if (copyFilePath != null) {
			Uri uri = Uri.fromFile(new File(stripFileProtocol(copyFilePath)));
			Log.d("album","saveToAlbum "+imageUri+" to "+uri);
			this.refreshGallery(uri);
			callbackContext.success(uri.toString());
		} else {
			callbackContext.error("copy fail");
		}
	}

	private void refreshGallery(Uri contentUri) {
		Log.d("album","refreshGallery "+contentUri+" to "+Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		// ACTION_MEDIA_SCANNER_SCAN_FILE asks the media scanner to index the file so that it shows
		// up in gallery apps.
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		mediaScanIntent.setData(contentUri);
		cordova.getActivity().sendBroadcast(mediaScanIntent);
	}

	/**
	 * Copies in chunks of 1444 bytes and returns newPath + "/" + the source file name; returns
	 * null when the source does not exist or any step throws.
	 */
	public String copyFile(String oldPath, String newPath) {
		String newPathOk = null;
		try {
			int bytesum = 0;
			int byteread = 0;
			File oldfile = new File(oldPath);
			if (oldfile.exists()) { //文件存在时
				String fileName = oldPath.substring(oldPath.lastIndexOf("/") + 1);
				newPathOk = newPath + "/" + fileName;
				InputStream inStream = new FileInputStream(oldPath); //读入原文件
				FileOutputStream outStream = new FileOutputStream(newPathOk);
				byte[] buffer = new byte[1444];
				while ((byteread = inStream.read(buffer)) != -1) {
					bytesum += byteread; //字节数 文件大小
					outStream.write(buffer, 0, byteread);
				}
				inStream.close();
				outStream.close();
			}
		} catch (Exception e) {
			Log.d("album","saveToAlbum copy  to "+e);
			e.printStackTrace();
			newPathOk = null;
		}
		return newPathOk;
	}

	/**
	 * The shared public Pictures directory on external storage.
	 */
	private String getPicturesPath(){
		File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		return storageDir.getAbsolutePath();
	}
}
