package life.zalbebex.mall.minigame;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

/**
 * 启动期引导：仅安装 Toast 噪声防护，Pangle 注入推迟到广告加载时。
 */
public final class CyPangleBootstrapProvider extends ContentProvider {
    private static final String TAG = "CyPangleBootstrap";

    /**
     * This runs while the application is starting, before Application.onCreate. That is why it
     * only installs the toast guard and leaves the Pangle work until an ad loads.
     */
    @Override
    public boolean onCreate() {
        Context ctx = getContext();
        if (ctx == null) {
            Log.w(TAG, "no context");
            // It returns true even without a context, so a missing guard never stops the provider
            // or the app from starting.
            return true;
        }
        try {
            CyDcloudAdNoiseGuard.install(ctx.getApplicationContext());
            Log.i(TAG, "toast guard only; defer pangle inject until ad load");
        } catch (Throwable t) {
            // Any failure is logged and swallowed, so a guard error cannot crash startup.
            Log.w(TAG, "bootstrap guard failed", t);
        }
        return true;
    }

    /**
     * The provider exists only for its startup hook. Every data operation is a no-op returning
     * null or 0.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }
}
