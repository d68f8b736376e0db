package life.zalbebex.mall.minigame.shell;

import static life.zalbebex.mall.minigame.shell.CyShellLauncher.find;
import static life.zalbebex.mall.minigame.shell.CyShellLauncher.findStatus;
import static life.zalbebex.mall.minigame.shell.CyShellLauncher.idleUntil;
import static life.zalbebex.mall.minigame.shell.CyShellLauncher.intent;
import static life.zalbebex.mall.minigame.shell.CyShellLauncher.makePack;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.PopupMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import life.zalbebex.mall.minigame.shell.engine.ShadowCyShellBridge;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class CyShellActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ActivityController<CyShellActivity> shell;

    @Before
    public void clearEngine() {
        // The bridge shadow records calls in static state, so it is emptied before each test.
        ShadowCyShellBridge.clear();
    }

    @After
    public void closeShell() {
        if (shell != null) {
            // Only the last opened shell is torn down here. Tests that open a second shell destroy
            // the first themselves.
            shell.pause().stop().destroy();
        }
    }

    private static List<ShadowCyShellBridge.Call> calls(String name) {
        return ShadowCyShellBridge.calls().stream().filter(c -> c.name.equals(name)).collect(Collectors.toList());
    }

    /** Opens the shell on a good pack and waits for the engine to start. */
    private CyShellActivity started(String gameId, String customerServiceUrl) throws Exception {
        shell = CyShellLauncher.open(intent(gameId, makePack(tmp.getRoot(), "game.js", "main();"), customerServiceUrl));
        // The engine starts asynchronously, and its first nativeInit call is the sign that it has.
        assertTrue(idleUntil(() -> !calls("nativeInit").isEmpty()));
        return shell.get();
    }

    private static View byDescription(CyShellActivity activity, String description) {
        ArrayList<View> out = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(out, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // Throws if no view carries the description.
        return out.get(0);
    }

    @Test
    public void startInstallsPackThenInitsEngineWithExtrasAndCapsuleRect() throws Exception {
        CyShellActivity activity = started("start", "");
        // The pack is unpacked under cy-minigame/<gameId>/7 in the files dir.
        File installed = new File(activity.getFilesDir(), "cy-minigame/start/7");
        assertTrue(new File(installed, "game.js").isFile());
        List<Object> args = calls("nativeInit").get(0).args;
        // nativeInit arguments by position: 1 is the install dir, 2 an existing directory, 4 a
        // JSON holding menuButtonRect, and 7 to 9 the page, query and URL from the launch intent.
        assertEquals(installed.getAbsolutePath(), args.get(1));
        assertTrue(new File((String) args.get(2)).isDirectory());
        assertEquals("pages/main", args.get(7));
        assertEquals("from=share", args.get(8));
        assertEquals("https://game.invalid/", args.get(9));
        JSONObject menu = new JSONObject((String) args.get(4)).getJSONObject("menuButtonRect");
        // Left and top follow the capsule bar's computed rect, while width and height are fixed at
        // 80 and 32.
        Rect rect = CyShellCapsuleBar.menuButtonRect(activity);
        assertEquals(rect.left, menu.getInt("left"));
        assertEquals(rect.top, menu.getInt("top"));
        assertEquals(80, menu.getInt("width"));
        assertEquals(32, menu.getInt("height"));
        CyShellLaunchRing ring = find(activity.getWindow().getDecorView(), CyShellLaunchRing.class);
        // After start the ring stands at 100 and its container is gone from layout.
        assertEquals(100f, ring.getProgress(), 0f);
        assertEquals(View.GONE, ((View) ring.getParent()).getVisibility());
    }

    @Test
    public void packWithoutGameJsShowsItsMessageAndStartsNothing() throws Exception {
        shell = CyShellLauncher.open(intent("broken", makePack(tmp.getRoot(), "readme.txt", "no game"), ""));
        // The status text is polled until it names the missing file.
        assertTrue(idleUntil(() -> findStatus(shell.get()).getText().toString().contains("game.js")));
        // A pack without game.js shows this fixed message and never calls nativeInit.
        assertEquals("解压后缺少 game.js", findStatus(shell.get()).getText().toString());
        assertTrue(calls("nativeInit").isEmpty());
    }

    @Test
    public void capsuleMenuSharesAndOpensCustomerServiceAndCloseFinishes() throws Exception {
        CyShellActivity activity = started("capsule", "https://help.invalid/chat");
        // The "更多" button opens the capsule popup. Item 1 shares and item 2 opens customer
        // service.
        byDescription(activity, "更多").performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        PopupMenu.OnMenuItemClickListener click = shadowOf(menu).getOnMenuItemClickListener();
        // Share goes through a chooser whose text carries the share link with the game id.
        click.onMenuItemClick(menu.getMenu().findItem(1));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("https://share.invalid/play?g=capsule"));

        click.onMenuItemClick(menu.getMenu().findItem(2));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://help.invalid/chat", view.getDataString());
        // With an empty customer-service URL, item 2 shows a dialog instead of starting a view
        // intent.
        CyShellHost.setCustomerServiceUrl("");
        click.onMenuItemClick(menu.getMenu().findItem(2));
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());

        byDescription(activity, "关闭小游戏").performClick();
        // Finishing is posted to the main looper, so the looper is idled before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void keyboardThroughHostCallReportsInputConfirmAndComplete() throws Exception {
        CyShellActivity activity = started("keyboard", "");
        EditText edit = find(activity.getWindow().getDecorView(), EditText.class);
        // Cleared after start so only keyboard events are counted.
        ShadowCyShellBridge.clear();
        assertTrue(new JSONObject(CyShellHost.hostCall("keyboardShow", "{\"defaultValue\":\"hi\"}")).getBoolean("ok"));
        assertEquals("hi", edit.getText().toString());
        edit.append("!");
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // One IME done with default settings sends events 0, 1 and 2 (input, confirm, complete),
        // each with the current text, and then hides the field.
        assertEquals("[nativeKeyboardEvent[0, hi!], nativeKeyboardEvent[1, hi!], nativeKeyboardEvent[2, hi!]]",
                ShadowCyShellBridge.calls().toString());
        assertEquals(View.INVISIBLE, edit.getVisibility());

        ShadowCyShellBridge.clear();
        // With confirmHold, done sends only confirm (1) and the field stays visible. The value is
        // empty because no default was given.
        CyShellHost.hostCall("keyboardShow", "{\"confirmHold\":true}");
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("[nativeKeyboardEvent[1, ]]", ShadowCyShellBridge.calls().toString());
        assertEquals(View.VISIBLE, edit.getVisibility());
        // keyboardUpdate sets the text without sending an event, so the count stays at 1.
        CyShellHost.hostCall("keyboardUpdate", "{\"value\":\"set\"}");
        assertEquals("set", edit.getText().toString());
        assertEquals(1, ShadowCyShellBridge.calls().size());

        // A second shell opened over the first types into its own field, also once the first is gone.
        ActivityController<CyShellActivity> first = shell;
        CyShellActivity second = started("keyboard-two", "");
        // The first shell is destroyed after the second has started. Later host calls must still
        // reach the second shell's field.
        first.pause().stop().destroy();
        EditText secondEdit = find(second.getWindow().getDecorView(), EditText.class);
        assertNotNull(secondEdit);
        assertTrue(new JSONObject(CyShellHost.hostCall("keyboardShow", "{\"defaultValue\":\"two\"}")).getBoolean("ok"));
        assertEquals("two", secondEdit.getText().toString());
        assertEquals(View.VISIBLE, secondEdit.getVisibility());
    }

    @Test
    public void networkStateAndItsChangeReachEngine() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        Network active = cm.getActiveNetwork();
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Wifi with internet is set on the active network before start, so the engine's first
        // event is (true, wifi).
        shadowOf(cm).setNetworkCapabilities(active, wifi);
        started("network", "");
        assertEquals("[nativeNetworkEvent[true, wifi]]", calls("nativeNetworkEvent").toString());

        // No active network, then onLost on every registered callback, gives the engine (false,
        // none).
        shadowOf(cm).setDefaultNetworkActive(false);
        shadowOf(cm).setActiveNetworkInfo(null);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onLost(active);
        }
        assertEquals("[nativeNetworkEvent[true, wifi], nativeNetworkEvent[false, none]]",
                calls("nativeNetworkEvent").toString());

        // The next shell's engine is told the state again.
        shell.pause().stop().destroy();
        // A new shell reports the current state at start, not the first shell's events.
        ShadowCyShellBridge.clear();
        started("network-again", "");
        assertEquals("[nativeNetworkEvent[false, none]]", calls("nativeNetworkEvent").toString());
    }

    @Test
    public void pauseAndResumeReachEngineAndAudio() throws Exception {
        started("lifecycle", "");
        // The registered 60 s media info lets the shadow player prepare this empty temp file.
        File sound = tmp.newFile("bgm.mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(60_000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        CyShellAudio.play(CyShellAudio.create(), sound.getAbsolutePath(), true, 1f);
        assertTrue(players.get(0).isPlaying());
        ShadowCyShellBridge.clear();
        // Pause sends nativeLifecycle(true) and pauses audio. Resume sends nativeLifecycle(false)
        // and restarts it.
        shell.pause();
        assertFalse(players.get(0).isPlaying());
        shell.resume();
        assertTrue(players.get(0).isPlaying());
        assertEquals("[nativeLifecycle[true], nativeLifecycle[false]]", ShadowCyShellBridge.calls().toString());
    }

    @Test
    public void otherHostCalls() throws Exception {
        CyShellActivity activity = started("host", "");
        assertTrue(new JSONObject(CyShellHost.hostCall("clipboard", "{\"data\":\"copied\"}")).getBoolean("ok"));
        // The clipboard write is posted to the main thread, so the looper is idled before reading
        // back.
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject clip = new JSONObject(CyShellHost.hostCall("clipboardGet", "{}"));
        // clipboardGet's data is itself a JSON string with a data field.
        assertEquals("copied", new JSONObject(clip.getString("data")).getString("data"));

        CyShellHost.hostCall("toast", "{\"title\":\"hello\"}");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());

        // login answers ok false with an error beginning login:fail.
        JSONObject login = new JSONObject(CyShellHost.hostCall("login", "{}"));
        assertFalse(login.getBoolean("ok"));
        assertTrue(login.getString("error").startsWith("login:fail"));

        // Unknown actions answer with an error that names the action.
        JSONObject unsupported = new JSONObject(CyShellHost.hostCall("vibrate", "{}"));
        assertEquals("unsupported hostCall: vibrate", unsupported.getString("error"));

        // exit answers ok at once but finishes the activity only after the main looper runs.
        assertTrue(new JSONObject(CyShellHost.hostCall("exit", "{}")).getBoolean("ok"));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
