/*
 * Installs a game pack under rootDir and returns its absolute path. ensurePack reuses an installed
 * pack when its game.js exists. Otherwise it fetches the archive into a .cygame file, either by
 * copying a file: URL or by an HTTP GET through CyShellHttp. It then unzips the archive into a
 * hidden temp directory, finds the folder that holds game.js, and moves or copies that folder into
 * place. The only state shared between calls is the filesystem under rootDir, and the optional
 * Progress callback gets a message before the download, unpack and install phases.
 */
package life.zalbebex.mall.minigame.shell;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 将线上（或本地 URL）zip 下载到本地，解压到
 * {@code <filesDir>/cy-minigame/<gameId>/<version>}。
 */
public final class CyShellPackageInstaller {
  private static final String TAG = "CyShellPkg";

  public interface Progress {
    void onStatus(String message);
  }

  private CyShellPackageInstaller() {}

  /**
   * @param packageUrl https/http 或 file:// .cygame zip
   * @return 已解压的包根目录（绝对路径）
   */
  public static String ensurePack(
    File rootDir,
    String gameId,
    String version,
    String packageUrl,
    Progress progress
  ) throws Exception {
    // A null or empty id or version falls back to a default, so gameId null with version "2"
    // resolves to cy-minigame/slime/2.
    String gid = gameId != null && !gameId.isEmpty() ? gameId.trim() : "slime";
    String ver = version != null && !version.isEmpty() ? version.trim() : "100";
    File packRoot = new File(rootDir, "cy-minigame/" + gid + "/" + ver);
    // The presence of game.js is the only cache marker, so a pack directory that lacks it is
    // fetched and installed again.
    if (new File(packRoot, "game.js").isFile()) {
      Log.i(TAG, "pack cache hit: " + packRoot.getAbsolutePath());
      return packRoot.getAbsolutePath();
    }
    if (packageUrl == null || packageUrl.trim().isEmpty()) {
      throw new IllegalStateException("本地无游戏包，且未提供 packageUrl");
    }
    String url = packageUrl.trim();
    if (url.startsWith("local://")) {
      throw new IllegalStateException("本地占位包不支持原生壳，请提供真实 .cygame URL");
    }

    // The archive is kept as <ver>.cygame in the game's directory, next to the version folders,
    // and is not deleted after install.
    File dlDir = new File(rootDir, "cy-minigame/" + gid);
    if (!dlDir.exists() && !dlDir.mkdirs()) {
      throw new IllegalStateException("无法创建目录: " + dlDir.getAbsolutePath());
    }
    File zipFile = new File(dlDir, ver + ".cygame");
    status(progress, "下载游戏包…");
    Log.i(TAG, "download " + url + " → " + zipFile.getAbsolutePath());
    // CyShellHttp writes the response body straight to zipFile's path and returns the HTTP status,
    // which is checked below.
    if (url.startsWith("file:")) {
      copyLocalUrl(url, zipFile);
    } else {
      int st =
        CyShellHttp.request(
          url,
          "GET",
          null,
          null,
          zipFile.getAbsolutePath(),
          DOWNLOAD_TIMEOUT_MS
        );
      // Anything under 64 bytes counts as a failed download, so status 200 with a 40-byte body
      // still throws.
      if (st < 200 || st >= 300 || !zipFile.isFile() || zipFile.length() < 64) {
        throw new IllegalStateException(
          "下载失败 status=" + st + " size=" + (zipFile.exists() ? zipFile.length() : -1)
        );
      }
    }
    // Repeats the size check so the file: copy path is validated as well.
    if (!zipFile.isFile() || zipFile.length() < 64) {
      throw new IllegalStateException("包文件无效 size=" + (zipFile.exists() ? zipFile.length() : -1));
    }

    status(progress, "解压游戏包…");
    // The temp name starts with a dot, which resolveGameRoot skips when it looks for a wrapping
    // folder. It is cleared first so leftovers from an earlier failed unpack cannot mix in.
    File tmp = new File(dlDir, "." + ver + ".unpack");
    deleteTree(tmp);
    if (!tmp.mkdirs()) {
      throw new IllegalStateException("无法创建临时目录: " + tmp.getAbsolutePath());
    }
    unzip(zipFile, tmp);
    File payload = resolveGameRoot(tmp);
    if (payload == null || !new File(payload, "game.js").isFile()) {
      deleteTree(tmp);
      throw new IllegalStateException("解压后缺少 game.js");
    }
    status(progress, "安装游戏包…");
    // The old pack is removed first so the rename has no existing target and copyTree does not
    // merge into stale files.
    deleteTree(packRoot);
    File parent = packRoot.getParentFile();
    if (parent != null && !parent.exists()) {
      parent.mkdirs();
    }
    // When game.js sits at the archive root, the temp directory itself becomes the pack. Otherwise
    // only the inner folder is installed and the rest of tmp is dropped. Renaming is tried first
    // and copying is the fallback.
    if (payload.equals(tmp)) {
      if (!tmp.renameTo(packRoot)) {
        copyTree(tmp, packRoot);
        deleteTree(tmp);
      }
    } else {
      if (!payload.renameTo(packRoot)) {
        copyTree(payload, packRoot);
      }
      deleteTree(tmp);
    }
    if (!new File(packRoot, "game.js").isFile()) {
      throw new IllegalStateException("安装后缺少 game.js: " + packRoot.getAbsolutePath());
    }
    Log.i(TAG, "pack ready: " + packRoot.getAbsolutePath() + " zipBytes=" + zipFile.length());
    return packRoot.getAbsolutePath();
  }

  /**
   * 180 seconds, passed to CyShellHttp for the whole download.
   */
  private static final int DOWNLOAD_TIMEOUT_MS = 180_000;

  private static void status(Progress progress, String msg) {
    if (progress != null) progress.onStatus(msg);
  }

  /** 解压目录下若只有一层，游戏包根目录。 */
  static File resolveGameRoot(File extractDir) {
    if (new File(extractDir, "game.js").isFile()) return extractDir;
    File[] kids = extractDir.listFiles();
    if (kids == null) return null;
    List<File> dirs = new ArrayList<>();
    for (File kid : kids) {
      if (kid.isDirectory() && !kid.getName().startsWith(".")) dirs.add(kid);
    }
    if (dirs.size() == 1 && new File(dirs.get(0), "game.js").isFile()) {
      return dirs.get(0);
    }
    return null;
  }

  /**
   * Streams each entry into targetDir and creates parent directories as needed. Only file entries
   * are counted, so an archive holding nothing but directories throws as empty.
   */
  static void unzip(File zipFile, File targetDir) throws Exception {
    byte[] buf = new byte[65536];
    int fileCount = 0;
    BufferedInputStream fis = null;
    ZipInputStream zis = null;
    try {
      fis = new BufferedInputStream(new FileInputStream(zipFile), 65536);
      zis = new ZipInputStream(fis);
      ZipEntry ze;
      // The trailing separator stops a sibling such as /x/tmp2 from passing the prefix test for
      // /x/tmp. The canonical form resolves any ".." segments.
      String targetCanon = targetDir.getCanonicalPath() + File.separator;
      while ((ze = zis.getNextEntry()) != null) {
        String name = ze.getName();
        if (name == null || name.isEmpty()) continue;
        while (name.startsWith("./")) name = name.substring(2);
        if (name.startsWith("/") || name.contains("..")) {
          name = name.replace('\\', '/');
        }
        File out = new File(targetDir, name);
        String canon = out.getCanonicalPath();
        // An entry that resolves outside targetDir, such as "../x", aborts the whole unzip. A path
        // equal to targetDir itself is allowed.
        if (!canon.startsWith(targetCanon) && !canon.equals(targetDir.getCanonicalPath())) {
          throw new SecurityException("非法 zip 路径: " + ze.getName());
        }
        if (ze.isDirectory()) {
          if (!out.exists() && !out.mkdirs()) {
            throw new IllegalStateException("mkdir failed: " + out);
          }
          continue;
        }
        File parent = out.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
          throw new IllegalStateException("mkdir failed: " + parent);
        }
        BufferedOutputStream bos =
          new BufferedOutputStream(new FileOutputStream(out), 65536);
        try {
          int n;
          while ((n = zis.read(buf)) > 0) bos.write(buf, 0, n);
          bos.flush();
        } finally {
          closeQuietly(bos);
        }
        fileCount++;
      }
    } finally {
      // Closing zis also closes fis, and closeQuietly absorbs the second close.
      closeQuietly(zis);
      closeQuietly(fis);
    }
    if (fileCount == 0) {
      throw new IllegalStateException("空压缩包");
    }
    Log.i(TAG, "unzipped files=" + fileCount + " → " + targetDir.getAbsolutePath());
  }

  private static void copyLocalUrl(String url, File dest) throws Exception {
    URI u = new URI(url);
    File src = new File(u.getPath());
    if (!src.isFile()) {
      throw new IllegalStateException("本地包不存在: " + src.getAbsolutePath());
    }
    File parent = dest.getParentFile();
    if (parent != null && !parent.exists()) parent.mkdirs();
    copyTree(src, dest);
  }

  /**
   * Deletes depth-first because File.delete cannot remove a non-empty directory. Any delete that
   * fails is ignored silently.
   */
  static void deleteTree(File dir) {
    if (dir == null || !dir.exists()) return;
    File[] kids = dir.listFiles();
    if (kids != null) {
      for (File kid : kids) deleteTree(kid);
    }
    dir.delete();
  }

  /**
   * Copies recursively and overwrites existing files at dest. If a directory cannot be listed, it
   * leaves an empty directory at dest.
   */
  static void copyTree(File src, File dest) throws Exception {
    if (src.isDirectory()) {
      if (!dest.exists() && !dest.mkdirs()) {
        throw new IllegalStateException("mkdir failed: " + dest);
      }
      File[] kids = src.listFiles();
      if (kids == null) return;
      for (File kid : kids) {
        copyTree(kid, new File(dest, kid.getName()));
      }
      return;
    }
    File parent = dest.getParentFile();
    if (parent != null && !parent.exists() && !parent.mkdirs()) {
      throw new IllegalStateException("mkdir failed: " + parent);
    }
    BufferedInputStream in = null;
    BufferedOutputStream out = null;
    try {
      in = new BufferedInputStream(new FileInputStream(src));
      out = new BufferedOutputStream(new FileOutputStream(dest));
      byte[] buf = new byte[65536];
      int n;
      while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
      out.flush();
    } finally {
      closeQuietly(out);
      closeQuietly(in);
    }
  }

  /**
   * Swallows any Throwable so cleanup in a finally block cannot replace the exception already in
   * flight.
   */
  private static void closeQuietly(Closeable c) {
    if (c == null) return;
    try {
      c.close();
    } catch (Throwable ignored) {
    }
  }
}
