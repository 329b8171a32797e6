/*
 * Tests the app's WebServer over real sockets on a free port, built with the bundled assets and
 * with CameraAppComponents taken from an activity that is never started. One test walks the
 * WebSocket path: refusal without a session, the version check, the handshake, then a text
 * command, a ping and a close frame, with the server's frames read byte by byte. The other calls
 * getSessionId with hand-made headers and params, and checks session expiry on a LoginManager with
 * short timeouts.
 */
package de.zalriza.android.fritzappcam.webserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.zalriza.android.fritzappcam.CameraAppComponents;
import de.zalriza.android.fritzappcam.FritzAppCam;
import de.zalriza.android.fritzappcam.storage.ResourceContainer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// the server with an activity that is built but not started, and no camera
@RunWith(RobolectricTestRunner.class)
public class WebServerTest {
    private CameraAppComponents components;
    private WebServer server;
    private int port;

    @Before
    public void startServer() throws IOException {
        ResourceContainer resources = new ResourceContainer();
        resources.load(RuntimeEnvironment.getApplication().getAssets(), "WebServer");
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Robolectric builds the activity without running any lifecycle step.
        components = new CameraAppComponents(Robolectric.buildActivity(FritzAppCam.class).get(), null);
        server = new WebServer(false, port, resources, components);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private Socket send(String request) throws IOException {
        return HttpServerTest.send(port, request);
    }

    private String get(String uri, String cookie) throws IOException {
        return HttpServerTest.read(send("GET " + uri + " HTTP/1.1\r\nCookie: " + cookie + "\r\n\r\n"), false);
    }

    private static String cookie(String answer) {
        Matcher matcher = Pattern.compile("Set-Cookie: (FRITZAppCam-SID=[^\r;]*)").matcher(answer);
        assertTrue(answer, matcher.find());
        return matcher.group(1);
    }

    // a masked client frame, with the 16-bit length form when asked
    private static byte[] frame(int opCode, String text, boolean longLength) {
        byte[] payload = text.getBytes(StandardCharsets.UTF_8);
        byte[] mask = {1, 2, 3, 4};
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0x80 | opCode);
        if (longLength) {
            frame.write(0x80 | 126);
            frame.write(payload.length >> 8);
            frame.write(payload.length & 255);
        } else {
            frame.write(0x80 | payload.length);
        }
        frame.write(mask, 0, 4);
        for (int i = 0; i < payload.length; i++) {
            frame.write(payload[i] ^ mask[i % 4]);
        }
        return frame.toByteArray();
    }

    /**
     * The socket comes back unread, so the caller chooses a full read or a head-only read.
     */
    private Socket upgrade(String cookie, int version) throws IOException {
        return send("GET /socket HTTP/1.1\r\nHost: 127.0.0.1\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: " + version + "\r\nCookie: " + cookie + "\r\n\r\n");
    }

    @Test
    public void theWebSocketHandshakesAndReadsFrames() throws IOException {
        // without a password the first answer hands out the cookie, the next request makes the session
        String cookie = cookie(get("/", ""));
        // Right after the cookie is handed out no session exists yet, so the upgrade is refused
        // with 403; the stats request that follows, with the cookie, creates the session.
        assertTrue(HttpServerTest.read(upgrade(cookie, 13), false).startsWith("HTTP/1.1 403 Forbidden\r\n"));
        // NO because no password is set.
        assertTrue(get("/stats?getNeedLogin", cookie).endsWith("NO"));
        // Version 8 is refused with 426 even with a session; only 13 is accepted below.
        assertTrue(HttpServerTest.read(upgrade(cookie, 8), false).startsWith("HTTP/1.1 426 Upgrade Required\r\n"));
        Socket socket = upgrade(cookie, 13);
        String head = HttpServerTest.read(socket, true);
        // The key is fixed, so the expected accept value can be compared literally.
        assertTrue(head, head.startsWith("HTTP/1.1 101 Switching Protocols\r\n") && head.contains("Sec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo=\r\n"));
        DataInputStream in = new DataInputStream(socket.getInputStream());
        // the state in a binary frame behind its six header bytes; no camera gives {}
        socket.getOutputStream().write(frame(1, "GET_STATE", true));
        byte[] state = new byte[10];
        in.readFully(state);
        // 0x82 is FIN plus the binary opcode; the unmasked length 8 is the six header bytes (25,
        // 80, 0, 0, 0, 0) plus the two bytes of "{}".
        assertArrayEquals(new byte[] {(byte) 0x82, 8, 25, 80, 0, 0, 0, 0, '{', '}'}, state);
        // a ping is answered with a pong that carries its payload
        socket.getOutputStream().write(frame(9, "hi", false));
        byte[] pong = new byte[4];
        in.readFully(pong);
        // 0x8A is FIN plus opcode 10 (pong), length 2, then the ping's payload echoed back.
        assertArrayEquals(new byte[] {(byte) 0x8A, 2, 'h', 'i'}, pong);
        // a close frame is answered with a close frame
        socket.getOutputStream().write(frame(8, "", false));
        // 0x88 is FIN plus opcode 8 (close); only that first byte is read.
        assertEquals(0x88, in.readUnsignedByte());
    }

    @Test
    public void sessionsComeFromTheCookieAndEndWhenQuiet() throws InterruptedException {
        Properties headers = new Properties();
        headers.put("cookie", "a=1; FRITZAppCam-SID=abc; b=2");
        headers.put("user-agent", "browser");
        Properties noTracking = new Properties();
        noTracking.put("NoViewerTracking", "1");
        // The id is taken from the named cookie among several, ignoring a=1 and b=2.
        assertEquals("abc", server.getSessionId(new Socket(), headers, new Properties()));
        // pictures count their visitor by address and browser, until a password asks for the cookie
        assertEquals("nvtbrowser", server.getSessionId(new Socket(), headers, noTracking));
        // Once credentials are set, the cookie is used again even with NoViewerTracking.
        server.setCredentials("x", "");
        assertEquals("abc", server.getSessionId(new Socket(), headers, noTracking));
        headers.put("cookie", "FRITZAppCam-SID=");
        // An empty cookie value gives no session id.
        assertNull(server.getSessionId(new Socket(), headers, new Properties()));

        // Both durations passed here are 100, short enough for the 150 ms sleep below to outlast
        // them.
        LoginManager visitors = new LoginManager(null, components, 100, 100);
        Session quiet = new Session("quiet", Session.AccessLevel.USER_LOGIN);
        Session renewed = new Session("renewed", Session.AccessLevel.USER_LOGIN);
        visitors.addSession(quiet);
        visitors.addSession(renewed);
        // After 150 ms both sessions are past 100 ms; renewing one resets its time, so cleanup
        // drops only the quiet one and one session remains.
        Thread.sleep(150);
        renewed.renew();
        visitors.cleanupExpired();
        assertNull(visitors.getSession("quiet"));
        assertSame(renewed, visitors.getSession("renewed"));
        assertEquals(1, visitors.getSessionCount());
    }
}
