/*
 * Performs one blocking HTTP request with HttpURLConnection, follows redirects by hand up to a
 * fixed limit, and can stream a successful response body to a file. Each hop opens a new
 * connection with the same method, headers and body. The headers come from a newline-separated
 * "Name: value" block. A 3xx with a Location header resolves the next URL against the current one.
 * Any exception is logged and becomes -1, and writeBody saves through a ".part" file that is then
 * renamed over the target.
 */
package life.zalbebex.mall.minigame.shell;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 原生 HTTP 中转。
 */
public final class CyShellHttp {

    /**
     * The loop runs hop 0 through 5, so at most six requests are made. On the last one, a 3xx is
     * returned as the result instead of being followed.
     */
    private static final int MAX_REDIRECTS = 5;

    private CyShellHttp() {
    }

    /**
     * @return HTTP 状态码；网络错误返回 -1
     */
    public static int request(
            String urlStr,
            String method,
            String headerBlock,
            byte[] body,
            String savePath,
            int timeoutMs) {
        String current = urlStr;
        for (int hop = 0; hop <= MAX_REDIRECTS; hop++) {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(current).openConnection();
                // A null or empty method means GET.
                String m = method == null || method.isEmpty() ? "GET" : method;
                conn.setRequestMethod(m);
                conn.setConnectTimeout(timeoutMs);
                conn.setReadTimeout(timeoutMs);
                // Automatic redirects are off so that this loop enforces the hop limit and logs
                // the URL that failed.
                conn.setInstanceFollowRedirects(false);
                conn.setUseCaches(false);
                if (headerBlock != null && !headerBlock.isEmpty()) {
                    // Splits on the first colon and trims both sides. "Accept: a:b" becomes
                    // "Accept" = "a:b", while lines with no colon, or a colon at position 0, are
                    // skipped.
                    for (String line : headerBlock.split("\n")) {
                        int idx = line.indexOf(':');
                        if (idx > 0) {
                            conn.setRequestProperty(
                                    line.substring(0, idx).trim(),
                                    line.substring(idx + 1).trim());
                        }
                    }
                }
                // The body is written only when it is non-empty, and it is re-sent on every
                // redirect hop.
                if (body != null && body.length > 0) {
                    conn.setDoOutput(true);
                    OutputStream out = conn.getOutputStream();
                    try {
                        out.write(body);
                        out.flush();
                    } finally {
                        closeQuietly(out);
                    }
                }
                int code = conn.getResponseCode();
                if (code >= 300 && code < 400) {
                    String location = conn.getHeaderField("Location");
                    // A relative Location such as "/next" is resolved against the current URL. A
                    // 3xx with no Location, or one on the last hop, falls through and its code is
                    // returned.
                    if (location != null && hop < MAX_REDIRECTS) {
                        URL base = new URL(current);
                        current = new URL(base, location).toString();
                        continue;
                    }
                }
                // The body is read only for 2xx responses with a non-empty savePath. For anything
                // else, only the status code is returned.
                if (code >= 200 && code < 300 && savePath != null && !savePath.isEmpty()) {
                    writeBody(conn, savePath);
                }
                return code;
            } catch (Throwable t) {
                Log.e("CyShell", "http failed: " + current, t);
                return -1;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
        return -1;
    }

    /**
     * Downloads into savePath + ".part" first, so an interrupted transfer never leaves a partial
     * file under the final name. Any existing target is deleted before the rename. If the rename
     * fails, the temp file is removed and the exception makes request return -1. The result of
     * mkdirs is ignored, so a directory that cannot be created shows up as a FileOutputStream
     * exception.
     */
    private static void writeBody(HttpURLConnection conn, String savePath) throws Exception {
        File out = new File(savePath);
        File parent = out.getParentFile();
        if (parent != null && !parent.exists()) {
            //noinspection ResultOfMethodCallIgnored
            parent.mkdirs();
        }
        File tmp = new File(savePath + ".part");
        InputStream in = conn.getInputStream();
        OutputStream fos = new BufferedOutputStream(new FileOutputStream(tmp), 32 * 1024);
        try {
            byte[] buf = new byte[32 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                fos.write(buf, 0, n);
            }
            fos.flush();
        } finally {
            closeQuietly(fos);
            closeQuietly(in);
        }
        if (out.exists()) {
            //noinspection ResultOfMethodCallIgnored
            out.delete();
        }
        if (!tmp.renameTo(out)) {
            //noinspection ResultOfMethodCallIgnored
            tmp.delete();
            throw new IllegalStateException("rename failed: " + savePath);
        }
    }

    /**
     * Swallows close errors so that cleanup in a finally block cannot replace the real outcome.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (Throwable ignored) {
        }
    }
}
