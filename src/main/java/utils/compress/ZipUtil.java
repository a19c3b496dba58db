/*
 * Extracts each zip entry into a destination directory, streaming file entries into files and
 * creating directory entries. It stops with an IOException at the first entry whose resolved path
 * leaves that directory.
 */
package utils.compress;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.utils.IOUtils;

public class ZipUtil {
    static int bufferSize = 8192;

    public static void unzip(File srcFile, File destDir) throws IOException {

        ZipArchiveInputStream is = null;
        try {
            is = new ZipArchiveInputStream(new BufferedInputStream(new FileInputStream(srcFile), bufferSize));

            // The trailing separator stops a sibling such as dest2 from passing the prefix test
            // for dest.
            String destPath = destDir.getCanonicalPath() + File.separator;
            ZipArchiveEntry entry = null;
            while ((entry = is.getNextZipEntry()) != null) {

                // Both slash styles become the local separator before the check, so backslash
                // names are confined too.
                String entryname = entry.getName().replace("\\", File.separator).replace("/", File.separator);
                // reject entries that would be written outside the target directory
                if (!new File(destDir, entryname).getCanonicalPath().startsWith(destPath)) {
                    throw new IOException("Entry is outside of the target dir: " + entryname);
                }
                if (entry.isDirectory()) {
                    File directory = new File(destDir, entryname);
                    directory.mkdirs();
                } else {
                    OutputStream os = null;
                    try {
                        os = new BufferedOutputStream(new FileOutputStream(new File(destDir, entryname)), bufferSize);
                        // Copies just the current entry, since the archive stream signals end of
                        // data at each entry boundary.
                        IOUtils.copy(is, os);
                    } finally {
                        IOUtils.closeQuietly(os);
                    }
                }
            }
        } finally {
            IOUtils.closeQuietly(is);
        }
    }
}
