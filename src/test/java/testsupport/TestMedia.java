package testsupport;

import java.io.File;
import java.io.IOException;

/** Test helper: makes small real media files with the machine's ffmpeg (installed by .ci/run). */
public final class TestMedia {
    private TestMedia() {
    }

    /** An H.264/AAC mp4 of the given seconds, 320x240, 25 fps, a key frame every second. */
    public static File mp4(File dir, String name, int seconds) throws IOException, InterruptedException {
        File out = new File(dir, name);
        run("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25",
                "-f", "lavfi", "-i", "sine=frequency=440", "-t", String.valueOf(seconds), "-c:v", "libx264",
                "-pix_fmt", "yuv420p", "-g", "25", "-c:a", "aac", "-shortest", out.getAbsolutePath());
        return out;
    }

    /** A JPEG (or PNG, by the name's extension) test picture of the given size. */
    public static File image(File dir, String name, int width, int height) throws IOException, InterruptedException {
        File out = new File(dir, name);
        run("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=size=" + width + "x" + height,
                "-frames:v", "1", out.getAbsolutePath());
        return out;
    }

    /** Like mp4() but with noise in every frame, so it is large (about 1 MB a second). */
    public static File noisyMp4(File dir, String name, int seconds) throws IOException, InterruptedException {
        File out = new File(dir, name);
        run("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25",
                "-f", "lavfi", "-i", "sine=frequency=440", "-t", String.valueOf(seconds), "-vf", "noise=alls=60:allf=t",
                "-c:v", "libx264", "-pix_fmt", "yuv420p", "-g", "25", "-c:a", "aac", "-shortest", out.getAbsolutePath());
        return out;
    }

    /**
     * Registers the video's real metadata (width, height, rotation, duration in ms, read with ffprobe)
     * with Robolectric's MediaMetadataRetriever under each path the app will open.
     */
    public static void registerMetadata(File video, String... paths) throws IOException, InterruptedException {
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                "stream=width,height:format=duration", "-of", "default=nw=1", video.getAbsolutePath()).start();
        java.util.Properties info = new java.util.Properties();
        info.load(p.getInputStream());
        if (p.waitFor() != 0) {
            throw new IOException("ffprobe failed on " + video);
        }
        String ms = String.valueOf(Math.round(Double.parseDouble(info.getProperty("duration")) * 1000));
        for (String path : paths) {
            org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(path, android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, info.getProperty("width"));
            org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(path, android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, info.getProperty("height"));
            org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(path, android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
            org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(path, android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, ms);
        }
    }

    static void run(String... cmd) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        byte[] log = p.getInputStream().readAllBytes();
        if (p.waitFor() != 0) {
            throw new IOException(String.join(" ", cmd) + " failed: " + new String(log));
        }
    }
}
