package life.zalbebex.mall.minigame.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** CyShellHttp.request as the engine calls it, against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class CyShellHttpTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final MockWebServer server = new MockWebServer();

    @Before
    public void startServer() throws Exception {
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
    public void getSavesBodyAndPostSendsHeadersAndBody() throws Exception {
        server.enqueue(new MockResponse().setBody("hello"));
        server.enqueue(new MockResponse().setResponseCode(201));
        File save = new File(tmp.getRoot(), "out/get.txt");
        assertEquals(200, CyShellHttp.request(server.url("/a").toString(), "GET", null, null, save.getPath(), 5000));
        assertEquals("hello", read(save));
        assertFalse(new File(save.getPath() + ".part").exists());

        assertEquals(201, CyShellHttp.request(server.url("/b").toString(), "POST",
                "Content-Type: text/plain\nX-Trace: a:b\nbroken line", "payload".getBytes(StandardCharsets.UTF_8),
                null, 5000));
        server.takeRequest();
        RecordedRequest post = server.takeRequest();
        assertEquals("POST", post.getMethod());
        assertEquals("a:b", post.getHeader("X-Trace"));
        assertEquals("text/plain", post.getHeader("Content-Type"));
        assertEquals("payload", post.getBody().readUtf8());
    }

    @Test
    public void followsRelativeRedirectsAtMostFiveHops() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", "next?x=1"));
        server.enqueue(new MockResponse().setBody("moved"));
        File save = new File(tmp.getRoot(), "redirected.txt");
        assertEquals(200, CyShellHttp.request(server.url("/dir/start").toString(), "GET", null, null,
                save.getPath(), 5000));
        assertEquals("moved", read(save));
        server.takeRequest();
        assertEquals("/dir/next?x=1", server.takeRequest().getPath());

        for (int i = 0; i < 7; i++) {
            server.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", "/loop" + i));
        }
        assertEquals(302, CyShellHttp.request(server.url("/loop").toString(), "GET", null, null, null, 5000));
        assertEquals(2 + 6, server.getRequestCount());
    }

    @Test
    public void non2xxSavesNothingAndRefusedConnectionGivesMinusOne() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404).setBody("not here"));
        File save = new File(tmp.getRoot(), "missing.txt");
        assertEquals(404, CyShellHttp.request(server.url("/gone").toString(), "GET", null, null, save.getPath(), 5000));
        assertFalse(save.exists());

        int port;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = socket.getLocalPort();
        }
        assertEquals(-1, CyShellHttp.request("http://127.0.0.1:" + port + "/", "GET", null, null, null, 2000));
    }
}
