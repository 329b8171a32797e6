/*
 * Runs the HttpServer base class on a free local port, using an anonymous subclass whose serve
 * records each request it is handed and answers a fixed text, so the tests can see what the parser
 * produced. One test calls serveFile directly against the bundled WebServer assets and a temporary
 * folder mapped under a gallery prefix. The other writes raw HTTP over a socket and checks the
 * parsing and the response framing. The static send and read helpers are reused by WebServerTest.
 */
package de.zalriza.android.fritzappcam.webserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.zalriza.android.fritzappcam.storage.ResourceContainer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpServerTest {
    @Rule
    public TemporaryFolder gallery = new TemporaryFolder();

    // what serve was handed: uri, method, headers, params
    private final BlockingQueue<Object[]> requests = new LinkedBlockingQueue<>();
    private HttpServer server;
    private int port;

    @Before
    public void startServer() throws IOException {
        // as the activity sets the resources up
        ResourceContainer resources = new ResourceContainer();
        // Requests under this prefix resolve to files in the per-test temporary folder, which the
        // gallery check below relies on.
        resources.addPathMapping("/FRITZAppCam", gallery.getRoot().getPath());
        resources.load(RuntimeEnvironment.getApplication().getAssets(), "WebServer");
        // Binding port 0 lets the operating system pick a free port; the socket is closed at once
        // so the HttpServer can bind that port itself.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Only the two request hooks are overridden, so serveFile in the file test runs the base
        // class's own lookup.
        server = new HttpServer(false, port, resources, null) {
            @Override
            public Response serve(String uri, String method, Properties headers, Properties params, Properties files, Socket socket) {
                requests.add(new Object[] {uri, method, headers, params});
                return new Response("200 OK", "text/plain", "answer");
            }

            @Override
            public Response serveWebSocket(String uri, String method, Properties headers, Socket socket) {
                return null;
            }
        };
    }

    @After
    public void stopServer() {
        // Stopping after each test frees the port before the next setup picks a new one.
        server.stop();
    }

    private Socket send(String request) throws IOException {
        return send(port, request);
    }

    /**
     * Static so that WebServerTest can send to its own port; the socket comes back unread, so the
     * caller decides how much of the answer to read, and the five-second timeout makes a missing
     * answer fail instead of hang.
     */
    static Socket send(int port, String request) throws IOException {
        Socket socket = new Socket("127.0.0.1", port);
        socket.setSoTimeout(5000);
        socket.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
        return socket;
    }

    // reads to the end of the stream, or only to the blank line after the headers
    static String read(Socket socket, boolean headOnly) throws IOException {
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Reads one byte at a time so that with headOnly it stops exactly at the blank line and
        // leaves any later bytes, such as WebSocket frames, in the stream for the caller.
        for (int b; (b = in.read()) >= 0; ) {
            bytes.write(b);
            if (headOnly && bytes.toString("UTF-8").endsWith("\r\n\r\n")) {
                break;
            }
        }
        return bytes.toString("UTF-8");
    }

    @Test
    public void serveFileAnswersFilesFoldersAndMissingPaths() throws IOException {
        // Empty headers and an empty root string are passed; "/" yields the start page, which must
        // link the MJPEG stream.
        HttpServer.Response page = server.serveFile("/", new Properties(), "", false);
        assertEquals("200 OK text/html", page.status + " " + page.mimeType);
        assertTrue(new String(page.data, StandardCharsets.UTF_8).contains("picture.mjpg"));
        assertEquals("image/jpeg", server.serveFile("/public/images/start.jpg", new Properties(), "", false).mimeType);
        // the gallery comes from the file system
        Files.write(gallery.newFile("pic_1.jpg").toPath(), new byte[] {1, 2, 3});
        assertArrayEquals(new byte[] {1, 2, 3}, server.serveFile("/FRITZAppCam/pic_1.jpg", new Properties(), "", false).data);
        // a folder without index.html, a missing file, a way out of the folder
        assertEquals("404 Not Found", server.serveFile("/public/images", new Properties(), "", false).status);
        assertEquals("404 Not Found", server.serveFile("/missing.html", new Properties(), "", false).status);
        // A ".." segment that climbs out of the mapped folder is refused with 403, distinct from
        // the 404 for a path that does not exist.
        assertEquals("403 Forbidden", server.serveFile("/FRITZAppCam/../secret", new Properties(), "", false).status);
    }

    @Test
    public void requestsAreParsedIntoUriHeadersAndParams() throws Exception {
        // The path and query are percent-encoded (%20 is a space, %C3%A4 is the UTF-8 for ä), and
        // the form body pw=a+b&z is exactly 8 bytes, matching Content-Length.
        Socket client = send("POST /a%20b?x=1&y=%C3%A4 HTTP/1.1\r\nX-Forwarded-Prefix: /cam\r\n"
                + "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: 8\r\n\r\npw=a+b&z");
        String answer = read(client, false);
        Object[] request = requests.take();
        // The path arrives decoded, and header names are looked up in lower case.
        assertEquals("/a b POST /cam", request[0] + " " + request[1] + " " + ((Properties) request[2]).getProperty("x-forwarded-prefix"));
        Properties params = (Properties) request[3];
        // Query and form params land in one Properties: "+" decodes to a space, and z without "="
        // gets an empty value.
        assertEquals("1|ä|a b|", params.getProperty("x") + "|" + params.getProperty("y") + "|" + params.getProperty("pw") + "|" + params.getProperty("z"));
        // The body "answer" is 6 bytes, hence Content-Length: 6.
        assertTrue(answer, answer.startsWith("HTTP/1.1 200 OK\r\n") && answer.contains("Content-Length: 6\r\n") && answer.endsWith("\r\n\r\nanswer"));
        // a request line without its parts
        assertTrue(read(send("nonsense\r\n\r\n"), false).startsWith("HTTP/1.1 400 Bad Request\r\n"));
    }
}
