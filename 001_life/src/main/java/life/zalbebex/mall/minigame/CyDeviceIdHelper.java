package life.zalbebex.mall.minigame;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

/**
 * 设备标识：ANDROID_ID 读取一次后缓存；App 不带 OAID SDK，OAID 恒为空串。
 */
public final class CyDeviceIdHelper {
    private static final String TAG = "CyDeviceId";

    /**
     * "" means not read yet. Volatile, so an id read on one thread is seen by the others.
     */
    private static volatile String sAndroidId = "";

    private CyDeviceIdHelper() {
    }

    public static void warmUp(Context ctx) {
        androidId(ctx);
    }

    /** Never null: "" for a null context, as no OAID provider ships with the app. */
    public static String oaid(Context ctx) {
        return "";
    }

    /**
     * Never null: "" for a null context or an unknown id. Only a non-empty id is kept, so a
     * failed read is tried again on the next call.
     */
    public static String androidId(Context ctx) {
        if (ctx == null || !sAndroidId.isEmpty()) {
            return ctx == null ? "" : sAndroidId;
        }
        try {
            String v = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
            // The id is trimmed, so an all-blank id stays "" and is read again next time.
            sAndroidId = v == null ? "" : v.trim();
        } catch (Throwable t) {
            Log.w(TAG, "androidId failed", t);
        }
        return sAndroidId;
    }
}
