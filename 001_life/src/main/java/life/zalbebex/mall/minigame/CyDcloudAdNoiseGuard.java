package life.zalbebex.mall.minigame;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Toast 噪声防护：在 Toast 交给系统通知服务之前过滤掉 DCloud 广告代码弹出的 Toast。
 * A toast is dropped when a class on the calling stack is under {@code io.dcloud.} and its package
 * has a segment named {@code ad} or {@code ads} (for example {@code io.dcloud.feature.ad.*} or
 * {@code io.dcloud.ads.*}); every other toast reaches the service unchanged.
 */
public final class CyDcloudAdNoiseGuard {
    private static final String TAG = "CyDcloudAdGuard";

    private CyDcloudAdNoiseGuard() {
    }

    /**
     * Wraps Toast's INotificationManager once per process: when it is already the guard, nothing
     * changes. A failure throws to the caller.
     */
    public static synchronized void install(Context ctx) throws Exception {
        // Going through getService yields the instance Toast itself uses; when it is null, nothing
        // is installed.
        Method getService = Toast.class.getDeclaredMethod("getService");
        getService.setAccessible(true);
        Object service = getService.invoke(null);
        // Only a proxy whose handler is this Filter counts as installed, so repeated calls never
        // stack guards. A proxy from elsewhere is wrapped again.
        if (service == null || (Proxy.isProxyClass(service.getClass())
                && Proxy.getInvocationHandler(service) instanceof Filter)) {
            return;
        }
        Class<?> iface = Class.forName("android.app.INotificationManager");
        Object guarded = Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[]{iface}, new Filter(service));
        Field field = Toast.class.getDeclaredField("sService");
        field.setAccessible(true);
        // sService is static, so every Toast in the process goes through the guard from here on.
        field.set(null, guarded);
        Log.i(TAG, "toast guard installed");
    }

    private static boolean isDcloudAdCaller(String className) {
        if (!className.startsWith("io.dcloud.")) {
            return false;
        }
        // For example, "io.dcloud.feature.ad.AdView" splits into io, dcloud, feature, ad, AdView.
        // Indexes 2 and 3 are checked, and "ad" matches.
        String[] parts = className.split("\\.");
        // The last part is the class's own name; only package segments count.
        for (int i = 2; i < parts.length - 1; i++) {
            if ("ad".equals(parts[i]) || "ads".equals(parts[i])) {
                return true;
            }
        }
        return false;
    }

    private static final class Filter implements InvocationHandler {
        private final Object service;

        Filter(Object service) {
            this.service = service;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Toast hands its toast over through enqueueToast or enqueueTextToast.
            if (method.getName().startsWith("enqueue")) {
                // Every frame counts, so a DCloud ad frame anywhere below the toast call drops it,
                // even with other code in between.
                for (StackTraceElement e : new Throwable().getStackTrace()) {
                    if (isDcloudAdCaller(e.getClassName())) {
                        Log.i(TAG, "dropped toast from " + e.getClassName());
                        // Not enqueued; older releases declare these methods void and ignore it.
                        return Boolean.FALSE;
                    }
                }
            }
            try {
                return method.invoke(service, args);
            } catch (InvocationTargetException e) {
                // The service's own exception reaches the caller instead of the reflective
                // wrapper.
                throw e.getCause();
            }
        }
    }
}
