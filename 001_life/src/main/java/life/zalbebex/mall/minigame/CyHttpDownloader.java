package life.zalbebex.mall.minigame;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP downloader; reports progress via .cystart / .cyok / .cyerr marker files.
 */
public final class CyHttpDownloader {

    private CyHttpDownloader() {}

    public static void downloadAsync(final String urlStr, final String absPath,
                                     final int connectMs, final int readMs) {
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                downloadSync(urlStr, absPath, connectMs, readMs);
            }
        }, "cy-http-dl");
        // As a daemon thread, the download does not keep the process alive. The caller learns the
        // result only from the marker files.
        t.setDaemon(true);
        t.start();
    }

    public static void downloadAsyncJson(String url, String outAbsPath) {
        downloadAsync(url, outAbsPath, 15000, 30000);
    }

    /**
     * Marker protocol: .cystart appears when an attempt begins, and .cyok only after a non-empty
     * body is written. .cyerr holds the error message, or the exception class name if there is no
     * message. Old markers and the output are removed first, so stale results are never read.
     */
    public static void downloadSync(String urlStr, String absPath,
                                    int connectMs, int readMs) {
        File out = new File(absPath);
        File ok = new File(absPath + ".cyok");
        File er = new File(absPath + ".cyerr");
        try {
            if (ok.exists()) ok.delete();
            if (er.exists()) er.delete();
            if (out.exists()) out.delete();
            File parent = out.getParentFile();
            if (parent != null && !parent.exists()) parent.mkdirs();

            if (urlStr == null) urlStr = "";
            // Every '@' becomes "%40", so userinfo-style URLs are not supported.
            urlStr = urlStr.replace("@", "%40");

            try {
                FileOutputStream ping = new FileOutputStream(new File(absPath + ".cystart"));
                ping.close();
            } catch (Throwable ignore) {}

            URL url = new URL(urlStr);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            InputStream in = null;
            FileOutputStream fos = null;
            try {
                // A timeout of zero or less falls back to the defaults: 15 s to connect and 45 s
                // to read.
                conn.setConnectTimeout(connectMs > 0 ? connectMs : 15000);
                conn.setReadTimeout(readMs > 0 ? readMs : 45000);
                conn.setInstanceFollowRedirects(true);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                // Asking for identity encoding keeps the bytes on disk the same as the raw body.
                try { conn.setRequestProperty("Accept-Encoding", "identity"); }
                catch (Throwable ignore) {}
                conn.connect();
                int code = conn.getResponseCode();
                // Only 200 counts as success. Other 2xx codes and unfollowed redirects are written
                // to .cyerr.
                if (code != 200) throw new RuntimeException("http " + code);
                in = conn.getInputStream();
                if (in == null) throw new RuntimeException("empty stream");

                fos = new FileOutputStream(out);
                byte[] buf = new byte[64 * 1024];
                long written = 0L;
                int n;
                // The loop ends only at -1. Zero-length reads are skipped, not treated as the end
                // of the stream.
                while ((n = in.read(buf)) >= 0) {
                    if (n == 0) continue;
                    fos.write(buf, 0, n);
                    written += n;
                }
                fos.flush();
                // An empty 200 response is a failure, so .cyok is never created for a zero-byte
                // file. The empty output file itself stays.
                if (written <= 0) throw new RuntimeException("zero bytes");
                new FileOutputStream(ok).close();
            } finally {
                try { if (fos != null) fos.close(); } catch (Throwable ignore) {}
                try { if (in != null) in.close(); } catch (Throwable ignore) {}
                try { conn.disconnect(); } catch (Throwable ignore) {}
            }
        } catch (Throwable t) {
            try {
                FileWriter fw = new FileWriter(er);
                String m = t.getMessage();
                fw.write(m != null && m.length() > 0 ? m : t.getClass().getName());
                fw.close();
            } catch (Throwable ignore) {}
        }
    }
}
