/*
 * Watches connectivity and passes the network type and connected state to native code through
 * CyShellBridge.nativeNetworkEvent, sending only when one of them changes. bind uses the
 * application context's ConnectivityManager, emits the current state at once, and registers a
 * callback for all networks. Each callback re-reads the active network instead of using the
 * network it is given. unbind unregisters and resets the cache, and currentType returns the last
 * detected type without querying.
 */
package life.zalbebex.mall.minigame.shell;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.util.Log;

/**
 * 网络连接观察者：把 active network 的 type / 连接态变化回调给 native。
 */
public final class CyShellNetwork {

    private static final String TAG = "CyShellNet";
    /**
     * Non-null means bound: bind returns early while it is set.
     */
    private static ConnectivityManager sCm;
    private static ConnectivityManager.NetworkCallback sCallback;
    /**
     * Volatile because the network callbacks write these fields and currentType may read them from
     * other threads.
     */
    private static volatile String sLastType = "unknown";
    /**
     * These defaults mean a first reading of "unknown" (which counts as connected) sends no event,
     * since it matches them.
     */
    private static volatile boolean sLastConnected = true;

    private CyShellNetwork() {
    }

    /**
     * If the service lookup returns null, sCm stays null and a later bind retries. If a later step
     * throws, sCm stays set, so further binds return early until unbind.
     */
    public static void bind(Context ctx) {
        if (sCm != null) {
            return;
        }
        try {
            sCm = (ConnectivityManager) ctx.getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (sCm == null) {
                return;
            }
            // Emits before registering, so native code gets the starting state even if no callback
            // ever fires.
            emitCurrent();
            sCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    emitCurrent();
                }

                @Override
                public void onLost(Network network) {
                    emitCurrent();
                }

                @Override
                public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
                    emitCurrent();
                }
            };
            NetworkRequest req = new NetworkRequest.Builder().build();
            sCm.registerNetworkCallback(req, sCallback);
        } catch (Throwable t) {
            Log.w(TAG, "bind failed", t);
        }
    }

    public static void unbind() {
        try {
            if (sCm != null && sCallback != null) {
                sCm.unregisterNetworkCallback(sCallback);
            }
        } catch (Throwable ignore) {
        }
        sCm = null;
        sCallback = null;
        // A later bind serves a new engine, which needs the current state again.
        sLastType = "unknown";
        sLastConnected = true;
    }

    public static String currentType() {
        return sLastType;
    }

    private static void emitCurrent() {
        String type = detectType();
        // Only "none" counts as disconnected; "unknown" counts as connected.
        boolean connected = !"none".equals(type);
        // Drops repeats. For example, onAvailable followed by onCapabilitiesChanged on the same
        // Wi-Fi network sends one event.
        if (type.equals(sLastType) && connected == sLastConnected) {
            return;
        }
        sLastType = type;
        sLastConnected = connected;
        Log.i(TAG, "network -> " + type);
        try {
            // The cache is already updated when this call is made, so if it throws, that state is
            // not sent again.
            CyShellBridge.nativeNetworkEvent(connected, type);
        } catch (Throwable ignore) {
        }
    }

    /**
     * No active network, no capabilities, or no INTERNET capability gives "none". Otherwise the
     * order Wi-Fi, Ethernet, cellular decides the type, any other transport gives "unknown", and
     * any exception also gives "unknown".
     */
    private static String detectType() {
        try {
            if (sCm == null) {
                return "unknown";
            }
            Network active = sCm.getActiveNetwork();
            if (active == null) {
                return "none";
            }
            NetworkCapabilities caps = sCm.getNetworkCapabilities(active);
            if (caps == null) {
                return "none";
            }
            if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                return "none";
            }
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return "wifi";
            }
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                return "ethernet";
            }
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                // 蜂窝网络统一报告为 4g
                return "4g";
            }
            return "unknown";
        } catch (Throwable t) {
            return "unknown";
        }
    }
}
