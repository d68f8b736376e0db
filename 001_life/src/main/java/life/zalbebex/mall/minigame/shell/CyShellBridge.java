/*
 * Loads the native shell libraries and declares the JNI entry points through which the host passes
 * the render surface, startup paths and settings, lifecycle changes, touch, keyboard, network and
 * socket events into native code. load has to succeed before any native method is called, because
 * a native call whose library is not loaded throws UnsatisfiedLinkError.
 */
package life.zalbebex.mall.minigame.shell;

import android.view.Surface;

/**
 * cy shell ネイティブブリッジ用の JNI スタブ。すべての呼び出しは静的である。
 * ネイティブライブラリは load() で読み込まれる。
 */
public final class CyShellBridge {

    /**
     * Once true it stays true, so later load calls return at once without loading again.
     */
    private static boolean sLoaded = false;
    private static String sLoadError = null;

    private CyShellBridge() {}

    /** c++_shared、v8android、cy_minigame_shell を順に読み込む。失敗時はエラーメッセージを保持する。 */
    public static synchronized boolean load() {
        if (sLoaded) return true;
        try {
            // Libraries load in this order, and the first failure stops the rest from being
            // loaded.
            System.loadLibrary("c++_shared");
            System.loadLibrary("v8android");
            System.loadLibrary("cy_minigame_shell");
            sLoaded = true;
        } catch (Throwable t) {
            // sLoaded stays false here, so the next load call retries all three; String.valueOf
            // turns a missing message into the text "null".
            sLoadError = String.valueOf(t.getMessage());
        }
        return sLoaded;
    }

    public static String loadError() {
        return sLoadError;
    }

    public static native void nativeInit(Surface fbSurface,
                                         String packagePath,
                                         String dataPath,
                                         String cachePath,
                                         String mobileUtData,
                                         String userAgent,
                                         float density,
                                         String launchPath,
                                         String launchQuery,
                                         String baseUrl);

    public static native void nativeLifecycle(boolean paused);

    public static native void nativeSurfaceChanged(Surface surface);

    public static native void nativeSetPaused(boolean paused);

    public static native void nativeTouch(int action, int pid, float x, float y);

    public static native void nativeKeyboardEvent(int code, String value);

    public static native void nativeNetworkEvent(boolean connected, String type);

    public static native void nativeSocketEvent(
            int socketId, int event, String data, int code);

    public static native void nativeDestroy();

}
