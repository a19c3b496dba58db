/*
 * Calls the ImageResize plug-in's actions through PageBridge on a MainActivity started fresh for
 * each test, and checks each answer against files, intents, broadcasts and stored values seen
 * through Robolectric's shadows. Each action gets a JSON array holding one object built by obj(),
 * or a literal array, and ok() or err() waits for its single result and asserts its status. The
 * controller is destroyed after every test so the statics MainActivity clears do not leak into the
 * next one; native graphics mode lets real bitmaps be encoded and decoded.
 */
package org.calbetor.justep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.WindowManager;
import android.webkit.WebView;

import agentweb.activity.WebActivity;

import com.tellazo.cn.MainActivity;
import com.tellazo.cn.R;

import org.apache.cordova.PageBridge;
import org.apache.cordova.PluginResult;
import org.apache.cordova.ResourceLoader;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Base64;
import java.util.List;

import testsupport.TestMedia;
import utils.LocalStorageUtils;

/** ImageResize's actions as the page calls them on the running MainActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageResizeTest {
    /**
     * Kept so stop() can destroy the activity that start() created.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Application app;

    @Before
    public void start() {
        controller = PageBridge.start(null);
        activity = controller.get();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stop() {
        controller.destroy();
    }

    @Test
    public void imagesResizeAndAlbum() throws Exception {
        // A 640x480 picture in the cache dir, the source for the Base64, resize and album steps
        // below.
        File png = TestMedia.image(app.getCacheDir(), "pic.png", 640, 480);

        // mode 1: Base64 (standard, 76-char lines) of the Luban-compressed picture, a JPEG
        String b64 = ok("getImage", obj("path", "/localhost" + png));
        // The MIME decoder skips the line breaks that the answer contains.
        byte[] jpeg = Base64.getMimeDecoder().decode(b64);
        // A JPEG begins with the bytes 0xFF 0xD8, so the second byte shows the output is JPEG
        // although the source is PNG; the width check shows the 640 px width is kept.
        assertEquals((byte) 0xD8, jpeg[1]);
        // Re-encoding the decoded bytes with 76-character lines split by '\n' must give the answer
        // back exactly, trim() dropping a trailing break, which pins the line layout.
        assertEquals(Base64.getMimeEncoder(76, new byte[]{'\n'}).encodeToString(jpeg), b64.trim());
        assertEquals(640, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());

        // mode 2: a Base64 picture saved as a file; not a picture -> error
        ByteArrayOutputStream small = new ByteArrayOutputStream();
        Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, small);
        // A 30x20 PNG encoded with the platform Base64 default flag 0; format 2 gives the saved
        // file a .png name, and the answer is a path decodeFile can read.
        String saved = ok("getImage", obj("mode", 2, "format", 2, "path", android.util.Base64.encodeToString(small.toByteArray(), 0)));
        assertTrue(saved.endsWith(".png"));
        assertEquals(30, BitmapFactory.decodeFile(saved).getWidth());
        // The error's message comes back as the answer's string.
        assertEquals("The image could not be decoded", err("getImage", obj("mode", 2, "path", "aGVsbG8=")));

        // method file: the zelf file under external storage, opened by a VIEW intent
        File doc = new File(Environment.getExternalStorageDirectory(), "zelf/doc/a b.pdf");
        doc.getParentFile().mkdirs();
        new FileOutputStream(doc).close();
        ok("getImage", obj("method", "file", "path", "https://localhost/s/zelf/doc/a%20b.pdf"));
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The MIME type follows the .pdf extension, and the data is a content URI from the app's
        // file provider rather than a file URI.
        assertEquals("application/pdf", view.getType());
        assertTrue(view.getDataString().startsWith("content://com.demoapp.cn.fileprovider/"));

        // resize by the larger and by the smaller side; a missing file -> error
        Bitmap max = BitmapFactory.decodeFile(ok("resize", obj("path", "file://" + png, "resizeType", "maxPixelResize", "pixels", 320)));
        assertEquals(320, max.getWidth());
        assertEquals(240, max.getHeight());
        // minPixelResize scales so the smaller side equals pixels: 480 to 120 is a quarter, so 640
        // becomes 160; a bare path works too, and the output lands directly in the cache dir.
        String minPath = ok("resize", obj("path", png.getPath(), "resizeType", "minPixelResize", "pixels", 120));
        assertEquals(app.getCacheDir().getPath(), new File(minPath).getParent());
        assertEquals(160, BitmapFactory.decodeFile(minPath).getWidth());
        // Only the error status is checked for a missing file, not its message.
        err("resize", obj("path", png.getParent() + "/missing.png", "pixels", 100));

        // saveToAlbum: copied into Pictures, media scan broadcast
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // Created by the test so the copy has an existing target directory.
        pictures.mkdirs();
        // The second argument is an empty string; the answer is the saved file's URI, which the
        // scan broadcast must carry.
        String uri = ok("saveToAlbum", new JSONArray().put("file://" + png).put("").toString());
        // Equal length under the source's own name shows a byte copy, not a re-encoded picture.
        assertEquals(png.length(), new File(pictures, "pic.png").length());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the latest broadcast is inspected, the one sent for this copy.
        Intent scan = sent.get(sent.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(uri, scan.getDataString());
    }

    /**
     * The zh qualifier sets the test's locale, which the isZh key reports as "1".
     */
    @Test
    @Config(qualifiers = "zh")
    public void storedItemsChatAndOneKeyLogin() throws Exception {
        // A setItem, getItem, removeItem round trip: a removed key reads back as a null message.
        ok("setItem", obj("key", "k1", "val", "v1"));
        assertEquals("v1", ok("getItem", obj("key", "k1")));
        ok("removeItem", obj("key", "k1"));
        assertNull(ok("getItem", obj("key", "k1")));
        ok("setItem", obj("key", "k2", "val", "v2"));
        // clear with key "mmkv" empties the stored items, so k2 is gone afterwards.
        ok("clear", obj("key", "mmkv"));
        assertNull(ok("getItem", obj("key", "k2")));
        // zfapkVersion and isZh answer although this test never set them.
        assertEquals("1|1.0", ok("getItem", obj("key", "zfapkVersion")));
        assertEquals("1", ok("getItem", obj("key", "isZh")));
        // The firstServer key writes through to the static ResourceLoader.firstServer: "true" sets
        // it and removing the key resets it.
        ok("setItem", obj("key", "firstServer", "val", "true"));
        assertTrue(ResourceLoader.firstServer);
        ok("removeItem", obj("key", "firstServer"));
        assertFalse(ResourceLoader.firstServer);

        // one-key login is not available here: init answers "0", login answers "1" and runs smartLogin()
        assertEquals("0", ok("setItem", obj("key", "onekeyloginInit", "val", "secret")));
        assertEquals("1", ok("getItem", obj("key", "onekeylogin")));
        // The script is run on the main thread, so the looper is idled before reading the web
        // view's last evaluated JavaScript.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("smartLogin()", shadowOf(activity.getSystemWebView()).getLastEvaluatedJavascript());

        // chat messages of one conversation of the current user
        LocalStorageUtils.put("mid", "m1");
        ok("chatMsgCUD", chat("c", "1", "hi"));
        ok("chatMsgCUD", chat("c", "2", "there"));
        ok("chatMsgCUD", chat("u", "1", "hello"));
        ok("chatMsgCUD", chat("d", "2", null));
        err("chatMsgCUD", chat("c", "1", "again"));
        err("chatMsgCUD", chat("d", "9", null));
        JSONArray list = new JSONArray(ok("getChatMsgList", obj("chatid", "c1")));
        assertEquals(1, list.length());
        assertEquals("hello", list.getJSONObject(0).getString("text"));
        // Another user sees nothing in the same conversation, and with no user id set the listing
        // fails.
        LocalStorageUtils.put("mid", "m2");
        assertEquals("[]", ok("getChatMsgList", obj("chatid", "c1")));
        LocalStorageUtils.remove("mid");
        err("getChatMsgList", obj("chatid", "c1"));
    }

    /**
     * Runs without the zh qualifier of the test above, and init still answers "0".
     */
    @Test
    public void oneKeyLoginInitOffChineseDevices() throws Exception {
        // not offered here: init answers "0" at once
        assertEquals("0", ok("setItem", obj("key", "onekeyloginInit", "val", "secret")));
    }

    @Test
    public void linksMarketAndMaps() throws Exception {
        // openURL opens the in-app WebActivity; building it from the started intent shows the URL
        // reaches its WebView.
        String url = "https://example.org/page";
        exec("openURL", "[\"" + url + "\"]");
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        WebActivity page = Robolectric.buildActivity(WebActivity.class, web).setup().get();
        assertEquals(url, shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
        // A blank URL starts no activity.
        exec("openURL", "[\" \"]");
        assertNull(shadowOf(app).getNextStartedActivity());

        // openURLWithBrowser sends a VIEW intent, possibly wrapped in a chooser, which viewed()
        // unwraps.
        exec("openURLWithBrowser", "[\"" + url + "\"]");
        assertEquals(url, viewed().getDataString());

        ShadowBuild.setBrand("Xiaomi");
        String market = obj("pkgname", "com.tellazo.cn", "markets", "huawei,xiaomi", "downurl", "https://example.org/app.apk");
        ok("toMarket", market);
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("com.xiaomi.market", store.getPackage());
        assertEquals("market://details?id=com.tellazo.cn", store.getDataString());
        // A brand missing from the markets list gets the download URL opened instead.
        ShadowBuild.setBrand("Nokia");
        ok("toMarket", market);
        assertEquals("https://example.org/app.apk", viewed().getDataString());
        // the brand's store is not there: the download opens instead
        ShadowBuild.setBrand("Xiaomi");
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        IntentFilter https = new IntentFilter(Intent.ACTION_VIEW);
        https.addCategory(Intent.CATEGORY_DEFAULT);
        https.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, https);
        // With checkActivities on, Robolectric throws for an intent no activity matches; only the
        // https browser registered above matches, so the store intent fails and the download URL
        // opens; the flag is switched off again afterwards.
        shadowOf(app).checkActivities(true);
        ok("toMarket", market);
        assertEquals("https://example.org/app.apk", viewed().getDataString());
        shadowOf(app).checkActivities(false);
        // a brand without a store of its own: Baidu's store, when it is there
        ShadowBuild.setBrand("Nokia");
        // A brand that is listed but has no store of its own sends the intent to the fallback
        // store package installed here.
        PackageInfo baidu = new PackageInfo();
        baidu.packageName = "com.baidu.appsearch";
        shadowOf(app.getPackageManager()).installPackage(baidu);
        ok("toMarket", obj("pkgname", "com.tellazo.cn", "markets", "nokia", "downurl", "https://example.org/app.apk"));
        assertEquals("com.baidu.appsearch", shadowOf(app).getNextStartedActivity().getPackage());

        // The app's own package counts as installed, giving "1"; an unknown package gives "0".
        assertEquals("1", ok("isAppExist", "[\"com.tellazo.cn\"]"));
        assertEquals("0", ok("isAppExist", "[\"com.example.none\"]"));

        exec("setWakeLock", "[\"1\"]");
        // "1" sets FLAG_KEEP_SCREEN_ON on the activity window and "0" clears it.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        exec("setWakeLock", "[\"0\"]");
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // pullapp starts an intent with the given URI as data and FLAG_ACTIVITY_NEW_TASK set.
        exec("pullapp", "[\"tellazo://open?x=1\"]");
        Intent pull = shadowOf(app).getNextStartedActivity();
        assertEquals("tellazo://open?x=1", pull.getDataString());
        assertTrue((pull.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        String amap = obj("maptype", "amap", "lnglat", "116.4,39.9", "address", "A");
        exec("openMap", amap);
        // With no map app installed, openMap only shows a toast and starts nothing.
        assertEquals("尚未安装高德地图", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        // Installs the three map packages, each with applicationInfo set, so openMap finds its
        // target.
        for (String pkg : new String[]{"com.autonavi.minimap", "com.baidu.BaiduMap", "com.tencent.map"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        exec("openMap", amap);
        Intent a = shadowOf(app).getNextStartedActivity();
        assertEquals("com.autonavi.minimap", a.getPackage());
        // lnglat is "lng,lat"; this map's URI carries lat first, then lon.
        assertTrue(a.getDataString().contains("&lat=39.9&lon=116.4"));
        exec("openMap", obj("maptype", "bdmap", "lnglat", "116.4,39.9"));
        Uri b = shadowOf(app).getNextStartedActivity().getData();
        String[] loc = b.getQueryParameter("location").split(",");
        // This map's location parameter is "lat,lng" with each value shifted: 39.9 + 0.0065 and
        // 116.4 + 0.006, compared within 1e-3.
        assertEquals(39.9 + 0.0065, Double.parseDouble(loc[0]), 1e-3);
        assertEquals(116.4 + 0.006, Double.parseDouble(loc[1]), 1e-3);
        exec("openMap", obj("maptype", "txmap", "lnglat", "116.4,39.9"));
        Intent t = shadowOf(app).getNextStartedActivity();
        assertEquals("com.tencent.map", t.getPackage());
        // This map's tocoord is "lat,lng" without any shift.
        assertEquals("39.9,116.4", t.getData().getQueryParameter("tocoord"));
    }

    /** The VIEW intent started, directly or through a chooser. */
    private Intent viewed() {
        // A chooser's EXTRA_INTENT holds the VIEW intent it wraps.
        Intent i = shadowOf(app).getNextStartedActivity();
        return Intent.ACTION_CHOOSER.equals(i.getAction()) ? (Intent) i.getParcelableExtra(Intent.EXTRA_INTENT) : i;
    }

    private static String chat(String op, String id, String text) throws Exception {
        return obj("chatid", "c1", "op", op, "msg", new JSONObject().put("id", id).put("text", text));
    }

    /**
     * Reads the arguments as key, value pairs and wraps the object in a one-element array, the
     * shape plug-in arguments take.
     */
    private static String obj(Object... kv) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return new JSONArray().put(o).toString();
    }

    private List<PluginResult> exec(String action, String args) throws Exception {
        return PageBridge.exec(activity, "ImageResize", action, args);
    }

    private PluginResult result(String action, String args) throws Exception {
        // Waits up to 10 s; exactly one result is required, so an action that answers twice fails
        // here.
        List<PluginResult> r = PageBridge.await(exec(action, args), 1, 10000);
        assertEquals(1, r.size());
        return r.get(0);
    }

    private String ok(String action, String args) throws Exception {
        PluginResult r = result(action, args);
        // The message is the failure text, so an error answer's message shows when this assert
        // fails.
        assertEquals(r.getStrMessage(), PluginResult.Status.OK.ordinal(), r.getStatus());
        return r.getStrMessage();
    }

    private String err(String action, String args) throws Exception {
        PluginResult r = result(action, args);
        assertEquals(PluginResult.Status.ERROR.ordinal(), r.getStatus());
        return r.getStrMessage();
    }
}
