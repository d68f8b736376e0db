/*
 * Runs OkHttp WebSockets that callers drive through integer handles held in a static id-to-socket
 * map. connect attaches a listener that forwards open, text, binary (as Base64), close and error
 * events to CyShellBridge.nativeSocketEvent, tagged with the id. send and close look the socket up
 * by id. Entries leave the map on close, on failure, when close throws, or in destroyAll. All
 * sockets share one client, and ids start at 1, so a 0 from connect means no URL was given.
 */
package life.zalbebex.mall.minigame.shell;

import android.util.Base64;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

/**
 * OkHttp-backed WebSockets for the native shell, addressed by integer ids;
 * events are forwarded to {@link CyShellBridge#nativeSocketEvent}.
 */
public final class CyShellWebSocket {
  private static final String TAG = "CyShellWS";

  /**
   * Passed as the event kind to nativeSocketEvent. The last argument carries the close code for
   * close events and 0 otherwise.
   */
  public static final int EVENT_OPEN = 0;
  public static final int EVENT_MESSAGE_TEXT = 1;
  public static final int EVENT_MESSAGE_BIN = 2;
  public static final int EVENT_CLOSE = 3;
  public static final int EVENT_ERROR = 4;

  private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
  private static final Map<Integer, WebSocket> SOCKETS = new ConcurrentHashMap<>();
  /**
   * A read timeout of 0 lets idle sockets stay open indefinitely, while the 20-second pings keep
   * the link active.
   */
  private static final OkHttpClient CLIENT =
    new OkHttpClient.Builder()
      .connectTimeout(15, TimeUnit.SECONDS)
      .readTimeout(0, TimeUnit.MILLISECONDS)
      .writeTimeout(15, TimeUnit.SECONDS)
      .pingInterval(20, TimeUnit.SECONDS)
      .build();

  private CyShellWebSocket() {}

  public static int connect(String urlText, String headersText, String protocolsText) {
    if (urlText == null || urlText.isEmpty()) return 0;
    // The id is taken before the try so the catch block can still report events under it.
    final int id = NEXT_ID.getAndIncrement();
    // Set by a close or failure that may come before the socket is stored below.
    final AtomicBoolean ended = new AtomicBoolean();
    try {
      Request.Builder builder = new Request.Builder().url(urlText);
      if (headersText != null && !headersText.isEmpty()) {
        // Headers arrive one per line as "Name: value". Lines with no colon, or a leading colon,
        // are skipped, and header() keeps only the last value of a repeated name, so "A: 1\nA: 2"
        // sends A: 2.
        String[] lines = headersText.split("\n");
        for (String line : lines) {
          int idx = line.indexOf(':');
          if (idx <= 0) continue;
          builder.header(line.substring(0, idx).trim(), line.substring(idx + 1).trim());
        }
      }
      if (protocolsText != null && !protocolsText.isEmpty()) {
        // The protocol list is sent verbatim as one header value, for example "chat, v2".
        builder.header("Sec-WebSocket-Protocol", protocolsText);
      }
      WebSocket socket =
        CLIENT.newWebSocket(builder.build(), new WebSocketListener() {
          @Override
          public void onOpen(WebSocket webSocket, Response response) {
            Log.i(TAG, "open id=" + id + " url=" + urlText);
            CyShellBridge.nativeSocketEvent(id, EVENT_OPEN, "", 0);
          }

          @Override
          public void onMessage(WebSocket webSocket, String text) {
            CyShellBridge.nativeSocketEvent(id, EVENT_MESSAGE_TEXT, text == null ? "" : text, 0);
          }

          @Override
          public void onMessage(WebSocket webSocket, ByteString bytes) {
            String b64 =
              bytes == null ? "" : Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
            // NO_WRAP keeps the Base64 text on one line, with no inserted breaks.
            CyShellBridge.nativeSocketEvent(id, EVENT_MESSAGE_BIN, b64, 0);
          }

          @Override
          public void onClosing(WebSocket webSocket, int code, String reason) {
            // 1005 means the peer sent no code; it may not be sent back, so a normal close answers.
            webSocket.close(code == 1005 ? 1000 : code, reason);
          }

          @Override
          public void onClosed(WebSocket webSocket, int code, String reason) {
            // ended is set before removal so the check after SOCKETS.put in connect sees that this
            // socket already ended.
            ended.set(true);
            SOCKETS.remove(id);
            CyShellBridge.nativeSocketEvent(id, EVENT_CLOSE, reason == null ? "" : reason, code);
          }

          @Override
          public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            ended.set(true);
            SOCKETS.remove(id);
            String detail = t != null ? String.valueOf(t.getMessage()) : "socket fail";
            Log.w(TAG, "fail id=" + id + " " + detail);
            CyShellBridge.nativeSocketEvent(id, EVENT_ERROR, detail, 0);
            // After an error event, a close with 1006, the abnormal-closure code, is sent so the
            // bridge still receives a close for this id.
            CyShellBridge.nativeSocketEvent(id, EVENT_CLOSE, detail, 1006);
          }
        });
      SOCKETS.put(id, socket);
      // A close or failure can arrive before the put, and the put would then re-add a dead socket,
      // so it is taken out again here.
      if (ended.get()) SOCKETS.remove(id);
      return id;
    } catch (Throwable t) {
      Log.e(TAG, "connect failed: " + urlText, t);
      // Request.Builder.url throws for a malformed URL. The id is still returned, after its error
      // and close events have been sent.
      CyShellBridge.nativeSocketEvent(id, EVENT_ERROR, String.valueOf(t.getMessage()), 0);
      CyShellBridge.nativeSocketEvent(id, EVENT_CLOSE, String.valueOf(t.getMessage()), 1006);
      return id;
    }
  }

  /**
   * Text frames are sent as given despite the parameter name, and only binary data is
   * Base64-decoded. Returns false for an unknown id, undecodable Base64, or a frame OkHttp
   * refuses.
   */
  public static boolean send(int socketId, String dataB64, boolean binary) {
    WebSocket socket = SOCKETS.get(socketId);
    if (socket == null) return false;
    try {
      if (binary) {
        byte[] bytes = Base64.decode(dataB64 == null ? "" : dataB64, Base64.DEFAULT);
        return socket.send(ByteString.of(bytes));
      }
      return socket.send(dataB64 == null ? "" : dataB64);
    } catch (Throwable t) {
      Log.w(TAG, "send failed id=" + socketId, t);
      return false;
    }
  }

  public static void close(int socketId, int code, String reason) {
    WebSocket socket = SOCKETS.get(socketId);
    if (socket == null) return;
    try {
      // A code of 0 or less becomes 1000, a normal close. The map entry stays until onClosed or
      // onFailure runs.
      socket.close(code > 0 ? code : 1000, reason == null ? "" : reason);
    } catch (Throwable t) {
      Log.w(TAG, "close failed id=" + socketId, t);
      // OkHttp throws for an invalid close code such as 999, and the entry is dropped here.
      SOCKETS.remove(socketId);
    }
  }

  public static void destroyAll() {
    for (Map.Entry<Integer, WebSocket> e : SOCKETS.entrySet()) {
      try {
        // cancel drops the connection at once, without a closing handshake.
        e.getValue().cancel();
      } catch (Throwable ignored) {
      }
    }
    SOCKETS.clear();
  }
}
