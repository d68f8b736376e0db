package life.zalbebex.mall.minigame.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import life.zalbebex.mall.minigame.shell.engine.ShadowCyShellBridge;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.ByteString;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** CyShellWebSocket as the engine drives it, against a WebSocket server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class CyShellWebSocketTest {

    private final MockWebServer server = new MockWebServer();
    private final LinkedBlockingQueue<String> serverGot = new LinkedBlockingQueue<>();
    private volatile WebSocket serverSide;

    @Before
    public void startServer() throws Exception {
        ShadowCyShellBridge.clear();
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void stopServer() throws Exception {
        CyShellWebSocket.destroyAll();
        server.shutdown();
    }

    /** The socket events the engine stand-in received for the id, as "event:data:severity". */
    private static List<String> events(int id) {
        return ShadowCyShellBridge.calls().stream()
                .filter(c -> c.name.equals("nativeSocketEvent") && c.args.get(0).equals(id))
                .map(c -> c.args.get(1) + ":" + c.args.get(2) + ":" + c.args.get(3))
                .collect(Collectors.toList());
    }

    private static List<String> awaitEvents(int id, Predicate<List<String>> done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.test(events(id)) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        return events(id);
    }

    @Test
    public void messagesBothWaysThenClose() throws Exception {
        server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                serverSide = webSocket;
                serverGot.add("protocol " + response.request().header("Sec-WebSocket-Protocol")
                        + " token " + response.request().header("X-Token"));
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                serverGot.add("text " + text);
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                serverGot.add("binary " + bytes.hex());
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                webSocket.close(code, reason);
            }
        }));
        int id = CyShellWebSocket.connect(server.url("/ws").toString(), "X-Token: t1", "game");
        assertEquals("[0::0]", awaitEvents(id, e -> !e.isEmpty()).toString());
        assertEquals("protocol game token t1", serverGot.poll(5, TimeUnit.SECONDS));

        assertTrue(CyShellWebSocket.send(id, "ping", false));
        assertTrue(CyShellWebSocket.send(id, Base64.encodeToString(new byte[] {1, 2, (byte) 0xff}, Base64.NO_WRAP), true));
        assertEquals("text ping", serverGot.poll(5, TimeUnit.SECONDS));
        assertEquals("binary 0102ff", serverGot.poll(5, TimeUnit.SECONDS));

        serverSide.send("pong");
        serverSide.send(ByteString.of((byte) 7, (byte) 8));
        assertEquals("[0::0, 1:pong:0, 2:Bwg=:0]", awaitEvents(id, e -> e.size() >= 3).toString());

        CyShellWebSocket.close(id, 1000, "bye");
        assertEquals("3:bye:1000", awaitEvents(id, e -> e.size() >= 4).get(3));
    }

    @Test
    public void refusedConnectionReportsErrorThenAbnormalClose() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = socket.getLocalPort();
        }
        int id = CyShellWebSocket.connect("ws://127.0.0.1:" + port + "/ws", "", "");
        List<String> got = awaitEvents(id, e -> e.size() >= 2);
        assertEquals(2, got.size());
        assertTrue(got.get(0), got.get(0).startsWith("4:"));
        assertTrue(got.get(1), got.get(1).startsWith("3:") && got.get(1).endsWith(":1006"));
        assertEquals(false, CyShellWebSocket.send(id, "late", false));
    }
}
