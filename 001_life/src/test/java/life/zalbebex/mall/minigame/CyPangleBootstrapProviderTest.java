package life.zalbebex.mall.minigame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.content.ContentProviderClient;
import android.widget.Toast;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import io.dcloud.feature.ad.DcloudAdToaster;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@RunWith(RobolectricTestRunner.class)
public class CyPangleBootstrapProviderTest {

    @ForType(Toast.class)
    interface ToastReflector {
        @Direct
        void show();
    }

    /** Toast.show as Android runs it, past Robolectric's shadow. */
    private static void showForReal(String text) {
        Toast toast = new Toast(RuntimeEnvironment.getApplication());
        // The real show sends mText to the service, so the text is set on the field directly.
        ReflectionHelpers.setField(toast, "mText", text);
        reflector(ToastReflector.class, toast).show();
    }

    private static Object toastService() {
        // Returns the cached notification service, which the guard replaces with a proxy.
        return ReflectionHelpers.callStaticMethod(Toast.class, "getService");
    }

    @Test
    public void appStartCreatesProviderWhichInstallsToastGuard() {
        Application app = RuntimeEnvironment.getApplication();
        // The provider authority below begins with this package name, so both are pinned.
        assertEquals("com.zalbebex.life", app.getPackageName());
        ContentProviderClient client = app.getContentResolver()
                .acquireContentProviderClient("com.zalbebex.life.cypanglebootstrap");
        assertNotNull(client);
        assertTrue(client.getLocalContentProvider() instanceof CyPangleBootstrapProvider);
        Object service = toastService();
        assertTrue(Proxy.isProxyClass(service.getClass()));
        // The guard's proxy is recognised by its handler, whose enclosing class is the guard.
        assertEquals(CyDcloudAdNoiseGuard.class, Proxy.getInvocationHandler(service).getClass().getEnclosingClass());
        client.close();
    }

    @Test
    public void guardDropsDcloudAdToastsAndPassesOthersOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<String> received = new ArrayList<>();
        Class<?> iface = Class.forName("android.app.INotificationManager");
        Object recording = Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[]{iface},
                (proxy, method, args) -> {
                    // For enqueueTextToast, args[2] is the toast text.
                    received.add(method.getName() + ":" + args[2]);
                    return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                });
        // The recorder is made the cached service before install, so the guard wraps it and every
        // call that passes through is counted.
        ReflectionHelpers.setStaticField(Toast.class, "sService", recording);
        CyDcloudAdNoiseGuard.install(app);
        Object guarded = toastService();
        // A second install leaves the same proxy in place instead of wrapping the proxy again.
        CyDcloudAdNoiseGuard.install(app);
        assertSame(guarded, toastService());

        DcloudAdToaster.run(() -> showForReal("ad noise"));
        showForReal("game toast");

        // The toast shown from the ad package never reaches the service. The game toast reaches it
        // exactly once.
        assertEquals(1, received.size());
        assertEquals("enqueueTextToast:game toast", received.get(0));
    }
}
