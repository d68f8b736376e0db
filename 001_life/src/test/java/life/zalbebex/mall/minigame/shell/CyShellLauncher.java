package life.zalbebex.mall.minigame.shell;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import life.zalbebex.mall.minigame.shell.engine.ShadowCyShellBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Starts the shell in Robolectric, the Android host here, as the app opens it, with a game package
 * given on the command line (README). It prints the launch statuses and what the engine stand-in
 * received, and asserts nothing. The tests open the shell through the same steps.
 */
@RunWith(RobolectricTestRunner.class)
public class CyShellLauncher {

    static final String[] EXTRAS = {"gameId", "version", "packageUrl", "launchPath", "launchQuery", "baseUrl",
            "shareUrl", "customerServiceUrl"};

    @Test
    public void launch() throws Exception {
        String pack = System.getProperty("cygame", "");
        if (pack.isEmpty()) {
            System.out.println("usage: -Dcygame=<.cygame path or URL> [-DgameId=… -DlaunchPath=… and the other extras]");
            return;
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CyShellActivity.class);
        for (String name : EXTRAS) {
            intent.putExtra(name, System.getProperty(name, ""));
        }
        intent.putExtra("packageUrl", pack.contains("://") || pack.startsWith("file:") ? pack
                : new File(pack).getAbsoluteFile().toURI().toString());
        ShadowCyShellBridge.clear();
        ActivityController<CyShellActivity> shell = Robolectric.buildActivity(CyShellActivity.class, intent);
        shell.create();
        findStatus(shell.get()).addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                System.out.println("status: " + s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        hostPart(shell);
        // Until the engine starts, or the status line shows a failure (progress lines end in "…").
        TextView status = findStatus(shell.get());
        idleUntil(() -> ShadowCyShellBridge.calls().stream().anyMatch(c -> c.name.equals("nativeInit"))
                || status.length() > 0 && !status.getText().toString().endsWith("…"));
        for (ShadowCyShellBridge.Call call : ShadowCyShellBridge.calls()) {
            System.out.println("engine: " + call);
        }
        shell.pause().stop().destroy();
    }

    /** The Intent the app opens the shell with, for the tests. */
    static Intent intent(String gameId, File pack, String customerServiceUrl) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CyShellActivity.class);
        intent.putExtra("gameId", gameId);
        intent.putExtra("version", "7");
        intent.putExtra("packageUrl", pack.toURI().toString());
        intent.putExtra("launchPath", "pages/main");
        intent.putExtra("launchQuery", "from=share");
        intent.putExtra("baseUrl", "https://game.invalid/");
        intent.putExtra("shareUrl", "https://share.invalid/play?g=" + gameId);
        intent.putExtra("customerServiceUrl", customerServiceUrl);
        return intent;
    }

    /** Opens the activity and plays the host's part: it resumes, and its surface appears. */
    static ActivityController<CyShellActivity> open(Intent intent) {
        return hostPart(Robolectric.buildActivity(CyShellActivity.class, intent).create());
    }

    private static ActivityController<CyShellActivity> hostPart(ActivityController<CyShellActivity> controller) {
        controller.start().postCreate(null).resume().visible();
        SurfaceView view = find(controller.get().getWindow().getDecorView(), SurfaceView.class);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(1, 1080, 1920);
        return controller;
    }

    /** The status line: the first TextView in the tree, below the launch ring. */
    static TextView findStatus(CyShellActivity activity) {
        return find(activity.getWindow().getDecorView(), TextView.class);
    }

    /** The first view of the type in the tree, depth first. */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T hit = find(((ViewGroup) root).getChildAt(i), type);
                if (hit != null) {
                    return hit;
                }
            }
        }
        return null;
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(5);
        }
        return false;
    }

    /** A .cygame zip holding the given entries (name, text, name, text …). */
    static File makePack(File dir, String... entries) throws Exception {
        File zip = new File(dir, "game-" + System.nanoTime() + ".cygame");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes("UTF-8"));
                out.closeEntry();
            }
        }
        return zip;
    }
}
