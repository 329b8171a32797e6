package de.zalriza.android.fritzappcam.webserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.zalriza.android.fritzappcam.CameraAppComponents;
import de.zalriza.android.fritzappcam.FritzAppCam;
import de.zalriza.android.fritzappcam.Utilities;
import de.zalriza.android.fritzappcam.storage.ResourceContainer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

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
    private ResourceContainer resources;
    private WebServer server;
    private int port;

    @Before
    public void startServer() throws IOException {
        resources = new ResourceContainer();
        resources.load(RuntimeEnvironment.getApplication().getAssets(), "WebServer");
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        components = new CameraAppComponents(Robolectric.buildActivity(FritzAppCam.class).get(), null);
        server = new WebServer(false, port, resources, components);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private Socket send(String request) throws IOException {
        Socket socket = new Socket("127.0.0.1", port);
        socket.setSoTimeout(5000);
        socket.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
        return socket;
    }

    private String get(String uri, String cookie) throws IOException {
        return HttpServerTest.read(send("GET " + uri + " HTTP/1.1\r\nCookie: " + cookie + "\r\n\r\n"), false);
    }

    private static String cookie(String answer) {
        Matcher matcher = Pattern.compile("Set-Cookie: (FRITZAppCam-SID=[^\r;]*)").matcher(answer);
        assertTrue(answer, matcher.find());
        return matcher.group(1);
    }

    private String login(String password) throws IOException {
        String form = "pw=" + Utilities.md5(password);
        return HttpServerTest.read(send("POST /login HTTP/1.1\r\nContent-Type: application/x-www-form-urlencoded\r\nContent-Length: "
                + form.length() + "\r\n\r\n" + form), false);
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

    @Test
    public void aSetPasswordAsksForLoginAndTheCookieKeepsTheSession() throws IOException {
        server.setCredentials(Utilities.md5("secret"), "");
        assertTrue(get("/", "").contains("name=\"pw\""));
        assertTrue(login("wrong").contains("name=\"pw\""));
        String answer = login("secret");
        assertTrue(answer, answer.startsWith("HTTP/1.1 303 See Other\r\n") && answer.contains("Location: /\r\n"));
        String cookie = cookie(answer);
        assertTrue(get("/stats?getNeedLogin", cookie).endsWith("\r\n\r\nYES"));
        assertEquals("FRITZAppCam-SID=", cookie(get("/logout", cookie)));
        assertTrue(get("/stats?getNeedLogin", cookie).contains("name=\"pw\""));
    }

    @Test
    public void theWebSocketHandshakesAndAnswersFrames() throws IOException {
        // without a password the first answer hands out the cookie, the next request makes the session
        String cookie = cookie(get("/", ""));
        assertTrue(get("/stats?getNeedLogin", cookie).endsWith("NO"));
        Socket socket = send("GET /socket HTTP/1.1\r\nHost: 127.0.0.1\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\nCookie: " + cookie + "\r\n\r\n");
        String head = HttpServerTest.read(socket, true);
        assertTrue(head, head.startsWith("HTTP/1.1 101 Switching Protocols\r\n") && head.contains("Sec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo=\r\n"));
        DataInputStream in = new DataInputStream(socket.getInputStream());
        // the state in a binary frame behind its six header bytes; no camera gives {}
        socket.getOutputStream().write(frame(1, "GET_STATE", true));
        byte[] state = new byte[10];
        in.readFully(state);
        assertArrayEquals(new byte[] {(byte) 0x82, 8, 25, 80, 0, 0, 0, 0, '{', '}'}, state);
        // audio is off by default: the [10,70] answer
        socket.getOutputStream().write(frame(1, "START_AUDIO", false));
        byte[] audioOff = new byte[8];
        in.readFully(audioOff);
        assertArrayEquals(new byte[] {(byte) 0x82, 6, 10, 70, 0, 0, 0, 0}, audioOff);
        // a close frame is answered with a close frame
        socket.getOutputStream().write(frame(8, "", false));
        assertEquals(0x88, in.readUnsignedByte());
    }

    @Test
    public void httpsServesTheSamePagesOverTls() throws Exception {
        server.stop();
        server = new WebServer(true, port, resources, components);
        // the app's own certificate is not one a client knows: trust it for this test
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] {new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        Socket socket = context.getSocketFactory().createSocket("127.0.0.1", port);
        socket.setSoTimeout(5000);
        socket.getOutputStream().write("GET / HTTP/1.1\r\n\r\n".getBytes(StandardCharsets.UTF_8));
        String answer = HttpServerTest.read(socket, false);
        assertTrue(answer, answer.startsWith("HTTP/1.1 303 See Other\r\n") && answer.contains("; secure"));
    }

    @Test
    public void quietSessionsExpireAndRenewedOnesStay() throws InterruptedException {
        LoginManager visitors = new LoginManager(null, components, 100, 100);
        Session quiet = new Session("quiet", Session.AccessLevel.USER_LOGIN);
        Session renewed = new Session("renewed", Session.AccessLevel.USER_LOGIN);
        visitors.addSession(quiet);
        visitors.addSession(renewed);
        Thread.sleep(150);
        renewed.renew();
        visitors.cleanupExpired();
        assertNull(visitors.getSession("quiet"));
        assertSame(renewed, visitors.getSession("renewed"));
        assertEquals(1, visitors.getSessionCount());
    }
}
