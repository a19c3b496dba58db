/*
 * Answers WebView requests for the local origin: getPathHandler wraps load, which picks a source
 * by path prefix and by the two flags, and the response overloads turn a file or zip entry into a
 * WebResourceResponse with a guessed MIME type. The static context, set in pluginInitialize and
 * cleared by destroy, gates everything, so load returns null before initialisation and after
 * destroy.
 */
package org.apache.cordova;

import android.content.Context;
import android.webkit.WebResourceResponse;

import androidx.webkit.WebViewAssetLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Serves the page's files to the WebView through Cordova's plug-in path handler (onload in
 * config.xml): https://localhost/<path> comes from the extracted front end files/www (the start
 * page included), https://localhost/localhost/<absolute path> is the local file at that path.
 * While isFirst (first run, files/www still being extracted) or firstServer (set by the page) is
 * true, the front end comes first from the bundled res/raw/www.zip, then from files/www.
 */
public class ResourceLoader extends CordovaPlugin {
    public static boolean isFirst = true;
    public static boolean firstServer = false;
    private static Context context;

    @Override
    protected void pluginInitialize() {
        context = cordova.getActivity().getApplicationContext();
    }

    @Override
    public CordovaPluginPathHandler getPathHandler() {
        return new CordovaPluginPathHandler(new WebViewAssetLoader.PathHandler() {
            @Override
            public WebResourceResponse handle(String path) {
                return load(path);
            }
        });
    }

    public static WebResourceResponse load(String path) {
        Context ctx = context;
        // Null means this handler serves nothing for the path.
        if (ctx == null) return null;
        try {
            if (path.startsWith("localhost/")) {
                // Cutting off "localhost" keeps the leading slash: "localhost/sdcard/a.mp4"
                // becomes the file "/sdcard/a.mp4".
                return response(path, new File(path.substring("localhost".length())));
            }
            if (path.isEmpty()) path = "index.html";
            if (isFirst || firstServer) {
                ZipInputStream zip = new ZipInputStream(ctx.getResources().openRawResource(com.tellazo.cn.R.raw.www));
                // Every request reads the archive from its start until the entry named "www/" +
                // path turns up, so a late entry costs reading all entries before it.
                for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                    // The ZipInputStream itself, now positioned at the matching entry, becomes the
                    // response body; it yields only that entry's bytes and is not closed here.
                    if (e.getName().equals("www/" + path)) return response(path, zip);
                }
                zip.close();
            }
            return response(path, new File(ctx.getFilesDir(), "www/" + path));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static WebResourceResponse response(String path, File file) throws IOException {
        // A missing path or a directory gives null rather than an exception.
        return file.isFile() ? response(path, new FileInputStream(file)) : null;
    }

    private static WebResourceResponse response(String path, InputStream in) {
        String mime = URLConnection.guessContentTypeFromName(path);
        // Scripts always get a JavaScript type, whatever the name-based guess gives.
        if (path.endsWith(".js")) mime = "application/javascript";
        return new WebResourceResponse(mime == null ? "application/octet-stream" : mime, null, in);
    }

    public static void destroy() {
        context = null;
    }
}
