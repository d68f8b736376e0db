package life.zalbebex.mall.minigame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** CyHttpDownloader as the app's script side runs it: it reads only the marker files. */
@RunWith(RobolectricTestRunner.class)
public class CyHttpDownloaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final MockWebServer server = new MockWebServer();

    @Before
    public void startServer() throws Exception {
        // Port 0 binds a free loopback port, so tests need no fixed port and no outside network.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void downloadSyncWritesBodyAndMarkers() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"v\":1}"));
        File out = new File(tmp.getRoot(), "dl/config.json");
        CyHttpDownloader.downloadSync(server.url("/config.json").toString(), out.getPath(), 5000, 5000);
        assertEquals("{\"v\":1}", read(out));
        // The .cystart, .cyok and .cyerr markers sit beside the output file. A good download
        // leaves start and ok, and no err.
        assertTrue(new File(out.getPath() + ".cystart").exists());
        assertTrue(new File(out.getPath() + ".cyok").exists());
        assertFalse(new File(out.getPath() + ".cyerr").exists());
    }

    @Test
    public void notFoundAndEmptyBodyLeaveErrorMarker() throws Exception {
        // Two responses are queued in order: the first download gets the 404 and the second gets
        // the empty body.
        server.enqueue(new MockResponse().setResponseCode(404));
        server.enqueue(new MockResponse().setBody(""));
        File out = new File(tmp.getRoot(), "a.bin");
        CyHttpDownloader.downloadSync(server.url("/a.bin").toString(), out.getPath(), 5000, 5000);
        // The error marker's content is the failure reason as text.
        assertEquals("http 404", read(new File(out.getPath() + ".cyerr")));
        assertFalse(new File(out.getPath() + ".cyok").exists());

        // Same output path again: the error marker is rewritten with the new reason, and still no
        // ok marker appears.
        CyHttpDownloader.downloadSync(server.url("/a.bin").toString(), out.getPath(), 5000, 5000);
        assertEquals("zero bytes", read(new File(out.getPath() + ".cyerr")));
        assertFalse(new File(out.getPath() + ".cyok").exists());
    }

    @Test
    public void downloadAsyncRunsOnItsOwnThread() throws Exception {
        server.enqueue(new MockResponse().setBody("async body"));
        File out = new File(tmp.getRoot(), "async.txt");
        File ok = new File(out.getPath() + ".cyok");
        CyHttpDownloader.downloadAsyncJson(server.url("/async").toString(), out.getPath());
        // The ok marker is the only sign the background download finished, so it is polled for up
        // to 10 s.
        long end = System.currentTimeMillis() + 10_000;
        while (!ok.exists() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue(ok.exists());
        assertEquals("async body", read(out));
    }
}
