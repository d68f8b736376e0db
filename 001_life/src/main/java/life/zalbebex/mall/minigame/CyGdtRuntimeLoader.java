package life.zalbebex.mall.minigame;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.Build;
import android.util.Log;

import dalvik.system.InMemoryDexClassLoader;
import dalvik.system.PathClassLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 类路径中没有 GDT SDK 时，从 assets/cy-ads/gdt-classes.jar 运行时注入 PathClassLoader。
 */
public final class CyGdtRuntimeLoader {
    private static final String TAG = "CyGdtLoader";
    private static final String ASSET_CLASSES = "cy-ads/gdt-classes.jar";

    private static final Object LOCK = new Object();
    private static volatile boolean sLoaded;

    private CyGdtRuntimeLoader() {}

    /**
     * Any Throwable, including linkage errors, counts as the SDK being absent.
     */
    public static boolean isSdkPresent() {
        try {
            Class.forName("com.qq.e.comm.managers.GDTAdSdk");
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** 确保 com.qq.e.* 在类路径中；失败则抛错。 */
    public static void ensureLoaded(Context ctx) throws Exception {
        if (ctx == null) throw new IllegalStateException("no context");
        synchronized (LOCK) {
            // The flag alone is not trusted. The SDK class must still resolve, otherwise the
            // injection runs again.
            if (sLoaded && isSdkPresent()) return;
            if (isSdkPresent()) {
                sLoaded = true;
                Log.i(TAG, "GDT already on classpath");
                return;
            }

            Context app = ctx.getApplicationContext();
            File dir = new File(app.getFilesDir(), "cy-gdt");
            if (!dir.exists() && !dir.mkdirs()) {
                throw new IllegalStateException("cannot create gdt dir");
            }

            File jar = new File(dir, "gdt-classes.jar");
            boolean assetCopied = copyAssetIfNeeded(app, ASSET_CLASSES, jar);
            // Anything under 1024 bytes is treated as a missing or truncated asset.
            // copyAssetIfNeeded uses the same threshold.
            if (!jar.isFile() || jar.length() < 1024) {
                throw new IllegalStateException("missing asset " + ASSET_CLASSES);
            }
            // The jar is deleted here so the next call copies the asset again instead of reusing a
            // jar without dex.
            if (!jarContainsClassesDex(jar)) {
                long size = jar.length();
                jar.delete();
                throw new IllegalStateException(
                        "gdt-classes.jar missing classes.dex (need d8 at pack time), size=" + size);
            }

            File opt = new File(dir, "opt");
            // A fresh copy makes any optimized output from an older jar stale, so the opt
            // directory is cleared first.
            if (assetCopied) deleteRecursively(opt);
            if (!opt.exists() && !opt.mkdirs()) {
                throw new IllegalStateException("cannot create opt dir");
            }

            PathClassLoader pathLoader = resolvePathClassLoader(app.getClassLoader());
            byte[] dexBytes = readClassesDex(jar);
            Object[] additional = createDexElements(dexBytes, jar, opt, pathLoader);
            if (additional == null || additional.length == 0) {
                throw new IllegalStateException("empty dexElements after load");
            }
            // This must run after the dex elements are built with pathLoader as parent, so both
            // loaders resolve shared classes the same way.
            prependDexElements(pathLoader, additional);

            Class<?> sdk;
            try {
                // initialize=false only checks that the class resolves after injection. Its static
                // initializer is not run.
                sdk = Class.forName("com.qq.e.comm.managers.GDTAdSdk", false, pathLoader);
            } catch (Throwable t) {
                throw new IllegalStateException("GDT inject failed: class still missing", t);
            }
            Log.i(TAG, "GDT injected ok size=" + jar.length()
                    + " elements=" + additional.length + " sdk=" + sdk.getName());
            sLoaded = true;
        }
    }

    /**
     * This walks up from the app loader to the nearest PathClassLoader. If none is found, it
     * throws instead of injecting into a different loader type.
     */
    private static PathClassLoader resolvePathClassLoader(ClassLoader cl) {
        ClassLoader cur = cl;
        while (cur != null && !(cur instanceof PathClassLoader)) cur = cur.getParent();
        if (cur instanceof PathClassLoader) return (PathClassLoader) cur;
        if (cl instanceof PathClassLoader) return (PathClassLoader) cl;
        throw new IllegalStateException("no PathClassLoader: " + cl);
    }

    private static Object[] createDexElements(byte[] dexBytes, File jar, File opt,
                                              ClassLoader parent) throws Exception {
        // On API 26 and later the dex is loaded from memory, so nothing is written to the opt
        // directory. If that yields no elements, the DexClassLoader path below is used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            InMemoryDexClassLoader inMem = new InMemoryDexClassLoader(
                    ByteBuffer.wrap(dexBytes), parent);
            Object pl = getFieldValue(inMem, "pathList");
            Object[] elems = (Object[]) getFieldValue(pl, "dexElements");
            if (elems != null && elems.length > 0) {
                Log.i(TAG, "InMemoryDexClassLoader elements=" + elems.length);
                return elems;
            }
        }
        Class<?> dexCl = Class.forName("dalvik.system.DexClassLoader");
        Object loader = dexCl
                .getConstructor(String.class, String.class, String.class, ClassLoader.class)
                .newInstance(jar.getAbsolutePath(), opt.getAbsolutePath(), null, parent);
        Object pl = getFieldValue(loader, "pathList");
        return (Object[]) getFieldValue(pl, "dexElements");
    }

    /**
     * The new elements go before the original ones, so classes from the jar win over any
     * same-named class already on the app path. The array is rebuilt with the original component
     * type, because the field expects that exact array type.
     */
    private static void prependDexElements(PathClassLoader pathLoader,
                                           Object[] additional) throws Exception {
        Object pl = getFieldValue(pathLoader, "pathList");
        Object[] orig = (Object[]) getFieldValue(pl, "dexElements");
        Class<?> elemClass = orig.getClass().getComponentType();
        Object merged = Array.newInstance(elemClass, orig.length + additional.length);
        System.arraycopy(additional, 0, merged, 0, additional.length);
        System.arraycopy(orig, 0, merged, additional.length, orig.length);
        setFieldValue(pl, "dexElements", merged);
    }

    private static boolean copyAssetIfNeeded(Context ctx, String asset, File dest)
            throws Exception {
        long assetLen = assetLength(ctx, asset);
        // The existing file is reused only if it is over 1024 bytes and contains a non-empty
        // classes.dex. Its size must also match the asset's size, unless that size is unknown (-1
        // for compressed assets).
        if (dest.isFile() && dest.length() > 1024
                && (assetLen <= 0 || dest.length() == assetLen)
                && jarContainsClassesDex(dest)) {
            return false;
        }
        if (dest.exists() && !dest.delete()) {
            Log.w(TAG, "cannot delete stale " + dest.getName());
        }
        // The asset is written to a .tmp file and then renamed, so a half-written copy never sits
        // at dest.
        File tmp = new File(dest.getAbsolutePath() + ".tmp");
        try (InputStream in = ctx.getAssets().open(asset);
             OutputStream out = new FileOutputStream(tmp)) {
            byte[] buf = new byte[16 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            out.flush();
        }
        if (dest.exists()) dest.delete();
        if (!tmp.renameTo(dest)) throw new IllegalStateException("cannot publish " + dest.getName());
        Log.i(TAG, "copied " + asset + " -> " + dest.getName() + " size=" + dest.length());
        return true;
    }

    /**
     * openFd fails for assets stored compressed. Here that returns -1, which means the size check
     * is skipped.
     */
    private static long assetLength(Context ctx, String asset) {
        try {
            AssetFileDescriptor fd = ctx.getAssets().openFd(asset);
            try {
                return fd.getLength();
            } finally {
                fd.close();
            }
        } catch (Throwable t) {
            return -1L;
        }
    }

    private static boolean jarContainsClassesDex(File jar) {
        if (jar == null || !jar.isFile()) return false;
        try (ZipFile z = new ZipFile(jar)) {
            ZipEntry e = z.getEntry("classes.dex");
            return e != null && e.getSize() > 0;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * A missing entry size (-1) or a small one is raised to a 4096-byte starting buffer. The (int)
     * cast assumes the dex is under 2 GB.
     */
    private static byte[] readClassesDex(File jar) throws Exception {
        try (ZipFile z = new ZipFile(jar)) {
            ZipEntry e = z.getEntry("classes.dex");
            if (e == null) throw new IllegalStateException("no classes.dex");
            try (InputStream in = z.getInputStream(e);
                 ByteArrayOutputStream buf = new ByteArrayOutputStream(
                         (int) Math.max(e.getSize(), 4096))) {
                byte[] tmp = new byte[16 * 1024];
                int n;
                while ((n = in.read(tmp)) > 0) buf.write(tmp, 0, n);
                return buf.toByteArray();
            }
        }
    }

    private static void deleteRecursively(File f) {
        if (f == null || !f.exists()) return;
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteRecursively(k);
        f.delete();
    }

    /**
     * Private fields are searched up the class chain, because pathList and dexElements may be
     * declared on a superclass of the runtime class. If no class declares the field,
     * NoSuchFieldException is thrown.
     */
    private static Object getFieldValue(Object obj, String name) throws Exception {
        Class<?> c = obj.getClass();
        while (c != null) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(obj);
            } catch (NoSuchFieldException ignore) {
                c = c.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static void setFieldValue(Object obj, String name, Object val) throws Exception {
        Class<?> c = obj.getClass();
        while (c != null) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                f.set(obj, val);
                return;
            } catch (NoSuchFieldException ignore) {
                c = c.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }
}
