package life.zalbebex.mall.minigame.shell;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import life.zalbebex.mall.minigame.CyPangleAdBridge;
import life.zalbebex.mall.minigame.CySigmobAdBridge;
import life.zalbebex.mall.minigame.CyYlhAdBridge;

import org.json.JSONObject;

/**
 * 小游戏宿主 Activity：安装游戏包，包与 Surface 都就绪后启动引擎。
 * Opened by the app with the extras gameId, version, packageUrl, launchPath, launchQuery, baseUrl,
 * shareUrl and customerServiceUrl.
 */
public final class CyShellActivity extends Activity {

    private static final String TAG = "CyShellActivity";

    private FrameLayout overlay;
    private LinearLayout launchScreen;
    private CyShellLaunchRing ring;
    private TextView status;
    private SurfaceHolder surfaceHolder;
    private String packagePath;
    private boolean started;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String gameId = extra("gameId");
        final String version = extra("version");
        final String packageUrl = extra("packageUrl");

        FrameLayout root = new FrameLayout(this);
        SurfaceView surfaceView = new SurfaceView(this);
        // The game surface sits at the bottom and the overlay above it, so the launch screen,
        // keyboard and capsule draw over the game.
        root.addView(surfaceView, new FrameLayout.LayoutParams(-1, -1));
        overlay = new FrameLayout(this);
        root.addView(overlay, new FrameLayout.LayoutParams(-1, -1));
        launchScreen = new LinearLayout(this);
        launchScreen.setOrientation(LinearLayout.VERTICAL);
        launchScreen.setGravity(Gravity.CENTER);
        launchScreen.setBackgroundColor(Color.WHITE);
        ring = new CyShellLaunchRing(this);
        // 56 dp in pixels; at density 3 that is 168 px.
        int ringSize = Math.round(56 * getResources().getDisplayMetrics().density);
        launchScreen.addView(ring, new LinearLayout.LayoutParams(ringSize, ringSize));
        status = new TextView(this);
        status.setTextColor(Color.DKGRAY);
        status.setGravity(Gravity.CENTER);
        launchScreen.addView(status);
        overlay.addView(launchScreen, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);

        // Bridges are bound before the engine can start, so they already have this Activity when
        // the game first calls them.
        CyShellHost.bind(this);
        CyShellHost.setShareUrl(extra("shareUrl"));
        CyShellHost.setCustomerServiceUrl(extra("customerServiceUrl"));
        CyShellKeyboard.bind(this, overlay);
        CyShellNetwork.bind(this);
        CyYlhAdBridge.bindActivity(this);
        CySigmobAdBridge.bindActivity(this);
        CyPangleAdBridge.bindActivity(this);
        CyShellCapsuleBar.attach(this, overlay);

        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceHolder = holder;
                // Called both here and from the install thread; whichever of the two comes second
                // starts the engine.
                startEngine();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                // Before start, size changes are ignored, since nativeInit takes the current
                // surface.
                if (started) {
                    CyShellBridge.nativeSurfaceChanged(holder.getSurface());
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Only the holder is cleared, so a startEngine that has not run yet waits for a
                // new surface.
                surfaceHolder = null;
            }
        });
        surfaceView.setOnTouchListener((v, e) -> {
            if (!started) {
                return false;
            }
            // A move carries every pointer; the other actions concern the pointer at the action
            // index.
            boolean move = e.getActionMasked() == MotionEvent.ACTION_MOVE;
            // For example, a second finger's ACTION_POINTER_DOWN sends only pointer index 1.
            int first = move ? 0 : e.getActionIndex();
            int last = move ? e.getPointerCount() - 1 : first;
            for (int i = first; i <= last; i++) {
                // The pointer id stays stable across events, unlike the index.
                CyShellBridge.nativeTouch(e.getActionMasked(), e.getPointerId(i), e.getX(i), e.getY(i));
            }
            return true;
        });

        new Thread(() -> {
            try {
                String path = CyShellPackageInstaller.ensurePack(getFilesDir(), gameId, version, packageUrl,
                        message -> runOnUiThread(() -> {
                            status.setText(message);
                            // Each message adds 30; the ring reaches 100 once install finishes.
                            ring.setProgress(ring.getProgress() + 30f);
                        }));
                runOnUiThread(() -> {
                    ring.setProgress(100f);
                    packagePath = path;
                    startEngine();
                });
            } catch (Throwable t) {
                Log.e(TAG, "install failed", t);
                // On failure the engine never starts and the status shows the error.
                runOnUiThread(() -> status.setText(String.valueOf(t.getMessage())));
            }
        }, "cy-shell-pack").start();
    }

    /** Starts the engine once, when both the pack and the surface are ready. */
    private void startEngine() {
        // isFinishing stops a late install or surface callback from starting the engine after the
        // Activity has begun to close.
        if (started || packagePath == null || surfaceHolder == null || isFinishing()) {
            return;
        }
        // A library load failure leaves started false, so a later call tries again.
        if (!CyShellBridge.load()) {
            status.setText(CyShellBridge.loadError());
            return;
        }
        // The installer's folder name for the game, which also names a game given without an id.
        String gameId = new File(packagePath).getParentFile().getName();
        File dataDir = new File(getFilesDir(), "cy-game-data/" + gameId);
        File cacheDir = new File(getCacheDir(), "cy-game-cache/" + gameId);
        dataDir.mkdirs();
        cacheDir.mkdirs();
        // "{}" is what the engine gets when measuring the capsule fails.
        String mobileUtData = "{}";
        try {
            // What the engine cannot measure itself: the capsule's rect and the status bar, in dp.
            Rect r = CyShellCapsuleBar.menuButtonRect(this);
            JSONObject menu = new JSONObject().put("left", r.left).put("top", r.top).put("right", r.right)
                    .put("bottom", r.bottom).put("width", r.width()).put("height", r.height());
            mobileUtData = new JSONObject().put("menuButtonRect", menu)
                    .put("statusBarHeight", CyShellCapsuleBar.statusBarHeightDp(this)).toString();
        } catch (Throwable t) {
            Log.w(TAG, "mobileUtData failed", t);
        }
        CyShellBridge.nativeInit(surfaceHolder.getSurface(), packagePath, dataDir.getAbsolutePath(), cacheDir.getAbsolutePath(),
                mobileUtData, System.getProperty("http.agent", ""), getResources().getDisplayMetrics().density,
                extra("launchPath"), extra("launchQuery"), extra("baseUrl"));
        // Set only after nativeInit; touch, lifecycle, focus and destroy calls all check it.
        started = true;
        launchScreen.setVisibility(View.GONE);
    }

    private String extra(String name) {
        String v = getIntent().getStringExtra(name);
        return v == null ? "" : v;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (started) {
            // true means paused, false means resumed.
            CyShellBridge.nativeLifecycle(true);
        }
        CyShellAudio.pauseAll();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (started) {
            CyShellBridge.nativeLifecycle(false);
        }
        CyShellAudio.resumeAll();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (started) {
            // Focus loss pauses the game apart from the lifecycle calls.
            CyShellBridge.nativeSetPaused(!hasFocus);
        }
    }

    @Override
    protected void onDestroy() {
        // The ad bridges clear their Activity only when it is still this one.
        CyShellHost.unbind(this);
        CyShellKeyboard.unbind(this);
        CyShellNetwork.unbind();
        CyYlhAdBridge.unbindActivity(this);
        CySigmobAdBridge.unbindActivity(this);
        CyPangleAdBridge.unbindActivity(this);
        CyShellWebSocket.destroyAll();
        CyShellAudio.destroyAll();
        if (started) {
            // Only an engine that nativeInit started is destroyed.
            CyShellBridge.nativeDestroy();
        }
        super.onDestroy();
    }
}
