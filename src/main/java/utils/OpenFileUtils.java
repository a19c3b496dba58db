/*
 * Hands a local file to whatever app handles its type, going through FileProviderUtils so the
 * receiving app gets a provider URI rather than a raw path.
 */
package utils;

import android.content.Context;
import android.content.Intent;
import android.webkit.MimeTypeMap;

import com.common.util.MimeTypeMapUtils;

import java.io.File;

public class OpenFileUtils {

    /**
     * Opens the file in another app: a VIEW intent for the file's MIME type (from its extension,
     * any type when unknown) with a FileProvider URI. Throws ActivityNotFoundException when no app
     * can open it.
     */
    public static void openFile(Context context, File file) {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMapUtils.getFileExtension(file.getName()));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The context may be the Application, which can start activities only in a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        FileProviderUtils.attachFile(context, intent, type == null ? "*/*" : type, file, false);
        context.startActivity(intent);
    }
}
