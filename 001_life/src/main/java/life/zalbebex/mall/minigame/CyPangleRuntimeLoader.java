/*
 * Copies a bundled jar of dex files from the APK assets into private storage and turns those dex
 * files into class-path elements. It then splices the elements by reflection in front of the host
 * PathClassLoader's path list, so the ad SDK's classes resolve from the app loader. ensureLoaded
 * drives the whole sequence under one lock: refresh the jar when its stamp or contents are stale,
 * validate it, build elements through a temporary loader, prepend them, then confirm both SDK
 * entry classes resolve. The reflection helpers search superclasses because the fields they touch
 * are declared in base loader classes.
 */
package life.zalbebex.mall.minigame;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.Build;
import android.util.Log;

import dalvik.system.InMemoryDexClassLoader;
import dalvik.system.PathClassLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 穿山甲 / GroMore：必须 prepend 到 PathClassLoader，
 * 否则宿主找不到 {@code com.bytedance.sdk.openadsdk.TTAdSdk}。
 */
public final class CyPangleRuntimeLoader {
    private static final String TAG = "CyPangleLoader";
    /**
     * Path inside the APK assets; the copy lives at files/cy-pangle/pangle-classes.jar next to an
     * sdk.stamp file.
     */
    private static final String ASSET_CLASSES = "cy-ads/pangle-classes.jar";
    /** 重打包后改此字符串强制刷新 */
    private static final String SDK_STAMP = "mediation-sdk-7.2.2.1-privacy1";
    /**
     * Serializes ensureLoaded so concurrent callers cannot both copy the jar or both prepend
     * elements to the same path list.
     */
    private static final Object LOCK = new Object();

    /**
     * Becomes true only as the last step of a successful ensureLoaded and is reset before each new
     * attempt, so any failed attempt leaves it false.
     */
    private static volatile boolean sLoaded;

    private CyPangleRuntimeLoader() {
    }

    /**
     * Class.forName with one argument resolves through the loader that defined this class, so the
     * answer depends on whether injection reached that loader.
     */
    public static boolean isSdkPresent() {
        return hasClass("com.bytedance.sdk.openadsdk.TTAdSdk");
    }

    public static boolean isGromorePresent() {
        return hasClass("com.bytedance.sdk.gromore.init.DispatchAdSdkInitializerHolder");
    }

    /**
     * Any Throwable thrown during lookup, including linkage errors, counts as absent.
     */
    private static boolean hasClass(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Idempotent: returns early once loading has succeeded; otherwise it reruns every step and
     * throws IllegalStateException naming the first step that failed.
     */
    public static void ensureLoaded(Context context) throws Exception {
        if (context == null) {
            throw new IllegalStateException("no context");
        }
        synchronized (LOCK) {
            // The flag alone is not trusted: the GroMore class must also resolve, otherwise the
            // whole sequence runs again.
            if (sLoaded && isGromorePresent()) {
                return;
            }
            sLoaded = false;

            Context app = context.getApplicationContext();
            File dir = new File(app.getFilesDir(), "cy-pangle");
            if (!dir.exists() && !dir.mkdirs()) {
                throw new IllegalStateException("cannot create pangle dir");
            }

            File jar = new File(dir, "pangle-classes.jar");
            boolean replaced = false;
            try {
                // True only when a fresh copy was written; that result decides below whether old
                // optimized output is wiped.
                replaced = copyAssetIfNeeded(app, ASSET_CLASSES, jar);
            } catch (FileNotFoundException e) {
                // The app ships without the asset: the check below reports it as missing.
                Log.w(TAG, "no asset " + ASSET_CLASSES);
            }
            // Also covers a missing asset, because copyAssetIfNeeded deletes the old jar before
            // trying to open the asset.
            if (!jar.isFile() || jar.length() < 1024) {
                throw new IllegalStateException("missing asset " + ASSET_CLASSES);
            }
            // The bad jar is deleted so the next call copies it again from assets instead of
            // failing on the same file.
            if (!jarContainsClassesDex(jar)) {
                long size = jar.length();
                jar.delete();
                throw new IllegalStateException(
                        "pangle-classes.jar missing classes.dex (need d8 at pack time), size="
                                + size);
            }

            File optDir = new File(dir, "opt");
            // Optimized files produced for an older jar must not be reused with new contents, so
            // the directory is cleared whenever the jar was replaced.
            if (replaced) {
                deleteRecursively(optDir);
            }
            if (!optDir.exists() && !optDir.mkdirs()) {
                throw new IllegalStateException("cannot create opt dir");
            }

            // The app loader, or its nearest PathClassLoader ancestor, is the loader whose path
            // list receives the new elements.
            PathClassLoader hostPl = resolvePathClassLoader(app.getClassLoader());

            byte[][] dexBytes = readAllClassesDex(jar);
            // hostPl becomes the parent of the temporary loader that builds the elements.
            Object[] elements = createDexElements(dexBytes, jar, optDir, hostPl);
            if (elements == null || elements.length == 0) {
                throw new IllegalStateException("empty dexElements after load");
            }
            // From here on, lookups through hostPl search the injected dex files before the app's
            // own.
            prependDexElements(hostPl, elements);

            Class<?> ttAdSdk;
            try {
                // Passing false only checks that the class resolves through hostPl, without
                // running its static initializers.
                ttAdSdk = Class.forName("com.bytedance.sdk.openadsdk.TTAdSdk", false, hostPl);
            } catch (Throwable t) {
                throw new IllegalStateException("Pangle inject failed: class still missing", t);
            }
            boolean gromore = isGromorePresent();
            Log.i(TAG, "Pangle injected ok size=" + jar.length()
                    + " dexCount=" + dexBytes.length + " elements=" + elements.length
                    + " sdk=" + ttAdSdk.getName()
                    + " gromore=" + gromore
                    + " loader=" + ttAdSdk.getClassLoader());
            // TTAdSdk alone is not enough; without the GroMore class sLoaded stays false and the
            // next call retries everything.
            if (!gromore) {
                throw new IllegalStateException("GroMore classes missing after inject. size="
                        + jar.length() + " dexCount=" + dexBytes.length);
            }
            sLoaded = true;
        }
    }

    /**
     * Follows getParent from start and returns the first PathClassLoader found; throws when the
     * chain holds none.
     */
    private static PathClassLoader resolvePathClassLoader(ClassLoader start) {
        ClassLoader cl = start;
        while (cl != null) {
            if (cl instanceof PathClassLoader) {
                return (PathClassLoader) cl;
            }
            cl = cl.getParent();
        }
        if (start instanceof PathClassLoader) {
            return (PathClassLoader) start;
        }
        throw new IllegalStateException("no PathClassLoader: " + start);
    }

    /**
     * Builds the element array inside a temporary loader and returns that loader's internal array.
     * It tries DexClassLoader on the jar when there are several dex files, then
     * InMemoryDexClassLoader on API 26 and up, then DexClassLoader as a last resort. Example: two
     * dex files on API 30 go to DexClassLoader first; only an empty result from it sends both
     * buffers to the in-memory loader.
     */
    private static Object[] createDexElements(byte[][] dexes, File jar, File opt, ClassLoader parent)
            throws Exception {
        if (dexes == null || dexes.length == 0) {
            throw new IllegalStateException("no dex bytes");
        }
        // 多 dex 时优先 DexClassLoader(jar)，由运行时从 jar 内读取 classes.dex/classes2.dex
        if (dexes.length > 1) {
            Class<?> dcl = Class.forName("dalvik.system.DexClassLoader");
            Object tmpLoader = dcl.getConstructor(String.class, String.class, String.class, ClassLoader.class)
                    .newInstance(jar.getAbsolutePath(), opt.getAbsolutePath(), null, parent);
            Object pathListTmp = getFieldValue(tmpLoader, "pathList");
            Object[] fromJar = (Object[]) getFieldValue(pathListTmp, "dexElements");
            Log.i(TAG, "DexClassLoader elements=" + (fromJar == null ? 0 : fromJar.length)
                    + " dexCount=" + dexes.length);
            // A null or empty array falls through to the next strategy.
            if (fromJar != null && fromJar.length > 0) {
                return fromJar;
            }
        }
        // InMemoryDexClassLoader exists from Android 8.0, API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ByteBuffer[] buffers = new ByteBuffer[dexes.length];
            for (int i = 0; i < dexes.length; i++) {
                buffers[i] = ByteBuffer.wrap(dexes[i]);
            }
            ClassLoader mem = buffers.length == 1
                    ? new InMemoryDexClassLoader(buffers[0], parent)
                    : new InMemoryDexClassLoader(buffers, parent);
            Object pl = getFieldValue(mem, "pathList");
            Object[] elements = (Object[]) getFieldValue(pl, "dexElements");
            if (elements != null && elements.length > 0) {
                Log.i(TAG, "InMemoryDexClassLoader elements=" + elements.length
                        + " dexCount=" + dexes.length);
                return elements;
            }
        }
        // Reached below API 26 or when the earlier paths produced no elements; the result may be
        // null, which ensureLoaded rejects.
        Class<?> dcl = Class.forName("dalvik.system.DexClassLoader");
        Object tmpLoader = dcl.getConstructor(String.class, String.class, String.class, ClassLoader.class)
                .newInstance(jar.getAbsolutePath(), opt.getAbsolutePath(), null, parent);
        Object pathList = getFieldValue(tmpLoader, "pathList");
        return (Object[]) getFieldValue(pathList, "dexElements");
    }

    /**
     * The combined array takes its component type from the old one so the field accepts it.
     * Example: 2 new and 40 old elements give an array of 42, with the new ones at indexes 0 and
     * 1.
     */
    private static void prependDexElements(PathClassLoader pl, Object[] newElements) throws Exception {
        Object pathList = getFieldValue(pl, "pathList");
        Object[] oldElements = (Object[]) getFieldValue(pathList, "dexElements");
        int len = newElements.length + oldElements.length;
        Object arr = Array.newInstance(oldElements.getClass().getComponentType(), len);
        System.arraycopy(newElements, 0, arr, 0, newElements.length);
        System.arraycopy(oldElements, 0, arr, newElements.length, oldElements.length);
        setFieldValue(pathList, "dexElements", arr);
    }

    /**
     * Returns false and leaves the jar alone only when the stamp matches and the jar is over 1024
     * bytes and holds non-empty classes.dex and classes2.dex. Any other case copies the asset
     * again and returns true.
     */
    private static boolean copyAssetIfNeeded(Context ctx, String asset, File dest) throws Exception {
        File stampFile = new File(dest.getParentFile(), "sdk.stamp");
        String stamp = stampFile.isFile() ? readStamp(stampFile) : "";
        boolean stampOk = SDK_STAMP.equals(stamp);
        if (stampOk && dest.isFile() && dest.length() > 1024 && jarContainsClassesDex(dest)
                && jarContainsEntry(dest, "classes2.dex")) {
            return false;
        }
        Log.i(TAG, "refresh pangle jar stampOk=" + stampOk + " destSize="
                + (dest.isFile() ? dest.length() : -1) + " want=" + SDK_STAMP);
        // The old jar goes before the asset is opened, so a missing asset leaves no jar behind.
        if (dest.exists() && !dest.delete()) {
            Log.w(TAG, "cannot delete stale " + dest.getName());
        }
        // Copying into a .tmp file and renaming it afterwards keeps dest from ever holding a
        // half-written jar.
        File tmp = new File(dest.getAbsolutePath() + ".tmp");
        try (InputStream in = ctx.getAssets().open(asset);
             OutputStream out = new FileOutputStream(tmp)) {
            byte[] buf = new byte[16 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            out.flush();
        }
        if (dest.exists()) {
            dest.delete();
        }
        if (!tmp.renameTo(dest)) {
            throw new IllegalStateException("cannot publish " + dest.getName());
        }
        // The stamp is written only after the rename succeeds; a failed write is just logged, and
        // the next check sees a mismatch and copies again.
        writeStamp(stampFile, SDK_STAMP);
        Log.i(TAG, "copied " + asset + " -> " + dest.getName() + " size=" + dest.length()
                + " stamp=" + SDK_STAMP);
        return true;
    }

    /**
     * Any error opening the zip counts as absent, as does an entry whose recorded size is zero or
     * unknown.
     */
    private static boolean jarContainsEntry(File jar, String name) {
        if (jar == null || !jar.isFile() || name == null || name.isEmpty()) {
            return false;
        }
        try (ZipFile zf = new ZipFile(jar)) {
            ZipEntry e = zf.getEntry(name);
            return e != null && e.getSize() > 0;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Trimming lets a stamp with trailing whitespace still match; any read failure gives an empty
     * result, treated as stale.
     */
    private static String readStamp(File f) {
        try (InputStream in = new FileInputStream(f);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buf = new byte[256];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8").trim();
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static void writeStamp(File f, String value) {
        try (OutputStream out = new FileOutputStream(f)) {
            out.write(value.getBytes(StandardCharsets.UTF_8));
        } catch (Throwable e) {
            Log.w(TAG, "write stamp failed", e);
        }
    }

    /**
     * Returns the asset's length, or -1 when it cannot be opened.
     */
    private static long assetLength(Context ctx, String asset) {
        try {
            AssetFileDescriptor afd = ctx.getAssets().openFd(asset);
            try {
                return afd.getLength();
            } finally {
                afd.close();
            }
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /**
     * Same rule as jarContainsEntry, fixed to classes.dex.
     */
    private static boolean jarContainsClassesDex(File jar) {
        if (jar == null || !jar.isFile()) {
            return false;
        }
        try (ZipFile zf = new ZipFile(jar)) {
            ZipEntry e = zf.getEntry("classes.dex");
            return e != null && e.getSize() > 0;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** 按 classes.dex / classes2.dex … 顺序收集，供 InMemoryDexClassLoader 合并 dex */
    private static byte[][] readAllClassesDex(File jar) throws Exception {
        ArrayList<byte[]> out = new ArrayList<>();
        try (ZipFile zf = new ZipFile(jar)) {
            // Names follow classes.dex, classes2.dex, classes3.dex and so on up to classes31.dex,
            // stopping at the first gap. Example: a jar with classes.dex, classes2.dex and
            // classes4.dex yields two arrays.
            for (int idx = 1; idx < 32; idx++) {
                String name = idx == 1 ? "classes.dex" : "classes" + idx + ".dex";
                ZipEntry e = zf.getEntry(name);
                if (e == null) {
                    if (idx == 1) {
                        throw new IllegalStateException("no classes.dex");
                    }
                    break;
                }
                // Entry size is -1 when unknown, so the buffer then starts at 4096 bytes and grows
                // as needed.
                try (InputStream dis = zf.getInputStream(e);
                     ByteArrayOutputStream mem = new ByteArrayOutputStream(
                             (int) Math.max(e.getSize(), 4096))) {
                    byte[] buf = new byte[16 * 1024];
                    int n;
                    while ((n = dis.read(buf)) > 0) {
                        mem.write(buf, 0, n);
                    }
                    out.add(mem.toByteArray());
                }
            }
        }
        return out.toArray(new byte[0][]);
    }

    /**
     * Children go first because File.delete fails on a non-empty directory; individual delete
     * failures are ignored.
     */
    private static void deleteRecursively(File f) {
        if (f == null || !f.exists()) {
            return;
        }
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteRecursively(c);
            }
        }
        f.delete();
    }

    /**
     * Starts at the runtime class and climbs superclasses, because pathList and dexElements are
     * declared in base classes; setAccessible opens private fields. Throws NoSuchFieldException
     * when no class in the chain declares the name.
     */
    private static Object getFieldValue(Object obj, String name) throws Exception {
        Class<?> c = obj.getClass();
        while (c != null) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(obj);
            } catch (NoSuchFieldException ignored) {
                c = c.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Same search as getFieldValue, writing the first matching field it finds.
     */
    private static void setFieldValue(Object obj, String name, Object value) throws Exception {
        Class<?> c = obj.getClass();
        while (c != null) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                f.set(obj, value);
                return;
            } catch (NoSuchFieldException ignored) {
                c = c.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }
}
