/*
 * Answers the ad SDK's privacy callbacks: location, phone state and installed-app list are
 * refused, while OAID and Android ID are allowed and supplied from CyDeviceIdHelper.
 */
package life.zalbebex.mall.minigame;

import android.content.Context;

import com.sigmob.windad.WindCustomController;

/**
 * Sigmob 隐私自定义上报。
 */
public final class CySigmobPrivacyController extends WindCustomController {

    private final Context appCtx;

    public CySigmobPrivacyController(Context ctx) {
        // Holds the application context rather than the caller's; stays null when ctx is null.
        this.appCtx = ctx == null ? null : ctx.getApplicationContext();
    }

    @Override
    public boolean isCanUseLocation() {
        return false;
    }

    @Override
    public boolean isCanUsePhoneState() {
        return false;
    }

    @Override
    public boolean isCanUseOaid() {
        return true;
    }

    @Override
    public boolean isCanUseAndroidId() {
        return true;
    }

    @Override
    public boolean isCanUseAppList() {
        return false;
    }

    @Override
    public String getDevOaid() {
        String v = CyDeviceIdHelper.oaid(appCtx);
        // An empty result becomes null, so the SDK gets no value instead of a blank one.
        return v != null && !v.isEmpty() ? v : null;
    }

    @Override
    public String getAndroidId() {
        String v = CyDeviceIdHelper.androidId(appCtx);
        return v != null && !v.isEmpty() ? v : null;
    }
}
