package life.zalbebex.mall.minigame.shell.engine;

import android.view.Surface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native engine (libcy_minigame_shell with V8), which is not rebuilt: a
 * Robolectric shadow of CyShellBridge, named in robolectric.properties. Robolectric then makes
 * System.loadLibrary a no-op, so load() succeeds, and sends each native call here. It records the
 * calls it receives, in order, and does nothing else.
 */
@Implements(className = "life.zalbebex.mall.minigame.shell.CyShellBridge")
public class ShadowCyShellBridge {

    /** One received call: the native method's name and its arguments. */
    public static final class Call {
        public final String name;
        public final List<Object> args;

        Call(String name, Object... args) {
            this.name = name;
            this.args = Arrays.asList(args);
        }

        @Override
        public String toString() {
            return name + args;
        }
    }

    private static final List<Call> CALLS = new ArrayList<>();

    private static void record(String name, Object... args) {
        synchronized (CALLS) {
            CALLS.add(new Call(name, args));
        }
    }

    /** The calls received so far, in order. */
    public static List<Call> calls() {
        synchronized (CALLS) {
            return new ArrayList<>(CALLS);
        }
    }

    public static void clear() {
        synchronized (CALLS) {
            CALLS.clear();
        }
    }

    @Implementation
    public static void nativeInit(Surface fbSurface, String packagePath, String dataPath, String cachePath,
                                  String mobileUtData, String userAgent, float density, String launchPath,
                                  String launchQuery, String baseUrl) {
        record("nativeInit", fbSurface, packagePath, dataPath, cachePath, mobileUtData, userAgent, density,
                launchPath, launchQuery, baseUrl);
    }

    @Implementation
    public static void nativeLifecycle(boolean paused) {
        record("nativeLifecycle", paused);
    }

    @Implementation
    public static void nativeSurfaceChanged(Surface surface) {
        record("nativeSurfaceChanged", surface);
    }

    @Implementation
    public static void nativeSetPaused(boolean paused) {
        record("nativeSetPaused", paused);
    }

    @Implementation
    public static void nativeTouch(int action, int pid, float x, float y) {
        record("nativeTouch", action, pid, x, y);
    }

    @Implementation
    public static void nativeKeyboardEvent(int code, String value) {
        record("nativeKeyboardEvent", code, value);
    }

    @Implementation
    public static void nativeNetworkEvent(boolean connected, String type) {
        record("nativeNetworkEvent", connected, type);
    }

    @Implementation
    public static void nativeSocketEvent(int socketId, int event, String data, int code) {
        record("nativeSocketEvent", socketId, event, data, code);
    }

    @Implementation
    public static void nativeDestroy() {
        record("nativeDestroy");
    }
}
