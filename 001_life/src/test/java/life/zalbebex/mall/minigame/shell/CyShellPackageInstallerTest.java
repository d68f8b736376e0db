package life.zalbebex.mall.minigame.shell;

import static life.zalbebex.mall.minigame.shell.CyShellLauncher.makePack;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** CyShellPackageInstaller.ensurePack as the shell activity calls it. */
@RunWith(RobolectricTestRunner.class)
public class CyShellPackageInstallerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** ensurePack's failure message. */
    private String failure(String gameId, String url) {
        try {
            CyShellPackageInstaller.ensurePack(tmp.getRoot(), gameId, "1", url, null);
        } catch (Exception e) {
            return e.getMessage();
        }
        fail("installed " + url);
        return null;
    }

    @Test
    public void httpDownloadInstallsThenCacheHitDownloadsNothing() throws Exception {
        File zip = makePack(tmp.getRoot(), "game.js", "main();", "res/a.txt", "asset");
        try (MockWebServer server = new MockWebServer()) {
            server.start(InetAddress.getByName("127.0.0.1"), 0);
            server.enqueue(new MockResponse().setBody(new Buffer().write(Files.readAllBytes(zip.toPath()))));
            List<String> statuses = new ArrayList<>();
            String url = server.url("/g.cygame").toString();
            String root = CyShellPackageInstaller.ensurePack(tmp.getRoot(), "g", "3", url, statuses::add);
            assertEquals(new File(tmp.getRoot(), "cy-minigame/g/3").getAbsolutePath(), root);
            assertEquals("main();", read(new File(root, "game.js")));
            assertEquals("asset", read(new File(root, "res/a.txt")));
            assertEquals(3, statuses.size());

            statuses.clear();
            assertEquals(root, CyShellPackageInstaller.ensurePack(tmp.getRoot(), "g", "3", url, statuses::add));
            assertTrue(statuses.isEmpty());
            assertEquals(1, server.getRequestCount());
        }
    }

    @Test
    public void filesInOneTopFolderAreTheGameRoot() throws Exception {
        File zip = makePack(tmp.getRoot(), "demo/game.js", "top();", "demo/img/x.txt", "x");
        String root = CyShellPackageInstaller.ensurePack(tmp.getRoot(), "top", "1", zip.toURI().toString(), null);
        assertEquals("top();", read(new File(root, "game.js")));
        assertEquals("x", read(new File(root, "img/x.txt")));
    }

    @Test
    public void badPackagesAreRefused() throws Exception {
        File climbing = makePack(tmp.getRoot(), "game.js", "a", "../../escape.js", "evil");
        assertTrue(failure("climb", climbing.toURI().toString()).startsWith("非法 zip 路径"));
        assertFalse(new File(tmp.getRoot(), "cy-minigame/escape.js").exists());

        File noGame = makePack(tmp.getRoot(), "main.js", "not the entry");
        assertEquals("解压后缺少 game.js", failure("nogame", noGame.toURI().toString()));

        File empty = new File(tmp.getRoot(), "empty.cygame");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(empty))) {
            out.putNextEntry(new ZipEntry("assets/"));
            out.closeEntry();
        }
        assertEquals("空压缩包", failure("empty", empty.toURI().toString()));

        assertTrue(failure("local", "local://slime").startsWith("本地占位包不支持"));
        assertFalse(new File(tmp.getRoot(), "cy-minigame/local").exists());
    }
}
