/*
 * Runs the whole app under Robolectric with a shadowed camera and media recorder, drives its
 * screens through the Phone helper, and acts as a browser against the app's own server on port
 * 8080 over plain sockets or TLS. Each exchange runs on a separate thread through browser(), while
 * the test thread keeps the phone going with short waits. The tests cover the open camera without
 * a password (page, still picture, MJPEG stream, audio over the WebSocket), login with admin
 * controls and the gallery, overlapping video recordings, and HTTPS with audio turned off.
 */
package de.zalriza.android.fritzappcam.webserver;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import de.zalriza.android.fritzappcam.FritzAppCam;
import de.zalriza.android.fritzappcam.R;
import de.zalriza.android.fritzappcam.Utilities;
import de.zalriza.android.fritzappcam.camera.CameraControl;
import de.zalriza.stubs.AndroidKeyStoreProvider;
import de.zalriza.stubs.phone.Phone;
import de.zalriza.stubs.phone.PhoneCamera;
import de.zalriza.stubs.phone.PhoneMediaRecorder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

// the web access jobs from the start on the phone stand-in, with a browser's requests to 127.0.0.1:8080
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhoneCamera.class, PhoneMediaRecorder.class}, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebAccessTest {
    private Phone phone;
    // Null means plain sockets; the HTTPS test sets it, after which connect() uses TLS for the
    // rest of that test.
    private SSLContext tls;

    @Before
    public void startApp() {
        // printed is static and collects lines across tests, so it is cleared before each start;
        // later checks look for lines such as "camera: focusing".
        Phone.printed.clear();
        AndroidKeyStoreProvider.install();
        phone = new Phone(2, true);
        phone.startApp(FritzAppCam.class.getName());
        // permissions, no web password, changelog, no remote access
        for (String answer : new String[] {"OK", "No", "OK", "No"}) {
            // Each dialog gets half a second to appear before its button is tapped, so the order
            // of answers must match the order of dialogs on the first start.
            phone.waitSeconds(0.5);
            phone.tap(answer);
        }
        phone.waitSeconds(1);
    }

    @After
    public void exitApp() {
        // onDestroy stops the server: port 8080 is free again
        if (phone.isRunning()) {
            phone.current().finish();
            phone.waitSeconds(0.5);
        }
    }

    // the web access screen, then a new start as its notice asks
    private void changeWebAccess(String password, String... taps) {
        phone.menu("menu_settings");
        phone.waitSeconds(0.3);
        phone.tap("layoutAccess");
        phone.waitSeconds(0.3);
        // A null password leaves the admin password field untouched, as the HTTPS test needs.
        if (password != null) {
            phone.type("field_ws_admin_passwd", password);
        }
        // The taps come after the password and before save, so they change options on the same
        // screen, such as radio_https and layoutAudioSupport.
        for (String tap : taps) {
            phone.tap(tap);
        }
        phone.tap("text_save");
        phone.waitSeconds(0.3);
        phone.tap("OK");
        phone.menu("menu_exit");
        phone.waitSeconds(0.5);
        phone.startApp(FritzAppCam.class.getName());
        phone.waitSeconds(1);
    }

    // what the browser does runs on its own thread while the phone goes on
    private <T> T browser(Callable<T> exchange) throws Exception {
        // FutureTask keeps the exchange's result or exception; get() rethrows a failure from the
        // browser thread on the test thread.
        FutureTask<T> task = new FutureTask<>(exchange);
        new Thread(task).start();
        // Waiting through the phone instead of blocking on get() lets the phone go on while the
        // browser waits for its answer.
        while (!task.isDone()) {
            phone.waitSeconds(0.05);
        }
        return task.get();
    }

    private Socket connect() throws IOException {
        // The port is fixed here because the app starts the server itself; with tls set, the
        // socket factory trusts only the app's certificate.
        Socket socket = tls == null ? new Socket("127.0.0.1", 8080) : tls.getSocketFactory().createSocket("127.0.0.1", 8080);
        // A 10-second timeout makes a missing answer fail the test instead of hanging it.
        socket.setSoTimeout(10000);
        return socket;
    }

    private String exchange(String request) throws Exception {
        return browser(() -> {
            try (Socket socket = connect()) {
                // ISO-8859-1 maps each char to one byte and back, so binary bodies such as JPEG
                // survive the trip through a String; readAllBytes lasts until the server closes
                // the connection.
                socket.getOutputStream().write(request.getBytes(ISO_8859_1));
                return new String(socket.getInputStream().readAllBytes(), ISO_8859_1);
            }
        });
    }

    private String get(String uri, String cookie) throws Exception {
        return exchange("GET " + uri + " HTTP/1.1\r\nCookie: " + cookie + "\r\n\r\n");
    }

    private String login(String password) throws Exception {
        // The pw field carries Utilities.md5 of the password, not the password itself.
        String form = "pw=" + Utilities.md5(password);
        return exchange("POST /login HTTP/1.1\r\nContent-Type: application/x-www-form-urlencoded\r\nContent-Length: "
                + form.length() + "\r\n\r\n" + form);
    }

    private static String cookie(String answer) {
        // Captures name=value of the session cookie up to the first ";" or CR, dropping attributes
        // such as "; secure"; an empty value after logout still matches.
        Matcher matcher = Pattern.compile("Set-Cookie: (FRITZAppCam-SID=[^\r;]*)").matcher(answer);
        assertTrue(answer, matcher.find());
        return matcher.group(1);
    }

    private static byte[] body(String answer) {
        // The body starts after the first blank line; ISO-8859-1 turns its chars back into the
        // exact bytes.
        return answer.substring(answer.indexOf("\r\n\r\n") + 4).getBytes(ISO_8859_1);
    }

    private DataInputStream webSocket(Socket socket, String cookie) throws Exception {
        // The upgrade carries the session cookie, since without a session the server refuses the
        // handshake with 403, as WebServerTest shows.
        socket.getOutputStream().write(("GET /socket HTTP/1.1\r\nHost: 127.0.0.1\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\nCookie: " + cookie + "\r\n\r\n").getBytes(ISO_8859_1));
        DataInputStream in = new DataInputStream(socket.getInputStream());
        String head = "";
        // Reading the head byte by byte keeps frame bytes out of the string, so the returned
        // stream starts at the first frame.
        while (!head.endsWith("\r\n\r\n")) {
            head += (char) in.readUnsignedByte();
        }
        assertTrue(head, head.startsWith("HTTP/1.1 101 Switching Protocols\r\n"));
        return in;
    }

    // a text frame with a zero mask, as a browser sends it
    private static void send(Socket socket, String text) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        // 0x81 is FIN plus opcode 1 (text); 0x80 in the second byte marks the frame as masked, and
        // the length goes in its low seven bits, so the text must be under 126 chars (START_AUDIO
        // is 11, giving 0x8B); with a zero mask the payload is written as plain bytes.
        frame.write(0x81);
        frame.write(0x80 | text.length());
        frame.write(new byte[4]);
        frame.write(text.getBytes(ISO_8859_1));
        socket.getOutputStream().write(frame.toByteArray());
    }

    // one message, its fragments joined
    private static byte[] receive(DataInputStream in) throws IOException {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        int first;
        do {
            // The loop repeats until a frame has the FIN bit 0x80 set, joining continuation
            // fragments into one message.
            first = in.readUnsignedByte();
            // "& 127" drops the mask bit; a length of 126 means a 16-bit length follows.
            int length = in.readUnsignedByte() & 127;
            byte[] part = new byte[length == 126 ? in.readUnsignedShort() : length];
            in.readFully(part);
            message.write(part);
        } while ((first & 0x80) == 0);
        return message.toByteArray();
    }

    @Test
    public void withoutPasswordEveryoneSeesTheCameraAndHearsIt() throws Exception {
        // Opens the screen whose textViewVisitors count is read before and after the stream.
        phone.tap("btnCameraSettings");
        phone.waitSeconds(0.5);
        TextView visitors = (TextView) phone.find("textViewVisitors");
        assertEquals("0", visitors.getText().toString());
        // the first answer hands out the cookie, the page comes with it
        String cookie = cookie(get("/", ""));
        assertTrue(get("/", cookie).contains("picture.mjpg"));
        // The still picture is fetched without a cookie and still served, as no password is set.
        BufferedImage picture = ImageIO.read(new ByteArrayInputStream(body(get("/picture.jpg", ""))));
        // 480x640 matches the small resolution that getState reports as "480,640" below.
        assertEquals("480x640", picture.getWidth() + "x" + picture.getHeight());
        // the grey bar at the top, the red timestamp at the bottom left
        for (int shift = 0; shift < 24; shift += 8) {
            assertEquals(172, picture.getRGB(240, 20) >> shift & 255, 8);
        }
        boolean red = false;
        // Scans x from 10 to 159 on row 625 for any pixel whose red exceeds its green by more than
        // 80.
        for (int x = 10; x < 160; x++) {
            int pixel = picture.getRGB(x, 625);
            red |= (pixel >> 16 & 255) > (pixel >> 8 & 255) + 80;
        }
        assertTrue(red);
        String state = get("/stats?getState", cookie);
        assertTrue(state, state.contains("\"cameraImgResolution\": \"small\", \"cameraImgSize\": \"480,640\""));

        // six seconds of the stream: its frames change, and the phone counts its visitor
        byte[] stream = browser(() -> {
            try (Socket socket = connect()) {
                socket.getOutputStream().write("GET /picture.mjpg HTTP/1.1\r\n\r\n".getBytes(ISO_8859_1));
                // A 100 ms timeout lets the loop check its six-second end even while no data
                // arrives; a timed-out read just goes on, and Math.max turns the -1 of a closed
                // stream into writing nothing.
                socket.setSoTimeout(100);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (long end = System.currentTimeMillis() + 6000; System.currentTimeMillis() < end; ) {
                    try {
                        bytes.write(buffer, 0, Math.max(0, socket.getInputStream().read(buffer)));
                    } catch (SocketTimeoutException e) {
                        // read on
                    }
                }
                return bytes.toByteArray();
            }
        });
        // The visitor count must have moved away from 0 while the stream ran.
        assertNotEquals("0", visitors.getText().toString());
        // After splitting at each boundary line, part 0 is the HTTP head and the last part may be
        // a frame cut off when the six seconds ended, so only the parts in between are checked.
        String[] parts = new String(stream, ISO_8859_1).split("-----imageboundary---\r\n");
        assertTrue(parts[0], parts[0].contains("Content-Type: multipart/x-mixed-replace;boundary=---imageboundary---"));
        Set<String> frames = new HashSet<>();
        for (int i = 1; i < parts.length - 1; i++) {
            assertTrue(parts[i].startsWith("Content-Type: image/jpeg\r\n"));
            frames.add(parts[i]);
        }
        // More than three distinct parts shows that the frames change during the stream, rather
        // than one frame being repeated.
        assertTrue(frames.size() > 3);

        // sound: µ-law, the default codec, then PCM once the web access screen says so; the
        // first session has been idle longer than its five seconds, so the page is opened again
        get("/", cookie);
        Socket socket = connect();
        DataInputStream in = webSocket(socket, cookie);
        send(socket, "START_AUDIO");
        // The second byte of an audio message tells the codec: 81 for the default µ-law, 80 once
        // PCM is chosen below.
        assertEquals(81, browser(() -> receive(in))[1]);
        phone.tap("btnClose");
        phone.menu("menu_settings");
        phone.waitSeconds(0.3);
        phone.tap("layoutAccess");
        phone.waitSeconds(0.3);
        // layoutAudioCodec switches the codec, and saving must take effect while the WebSocket
        // stays open, with no restart as changeWebAccess does.
        phone.tap("layoutAudioCodec");
        phone.tap("text_save");
        byte[] pcm = browser(() -> {
            byte[] message;
            // Messages still queued in the old codec are skipped until one with 80 in its second
            // byte arrives.
            do {
                message = receive(in);
            } while (message[1] != 80);
            return message;
        });
        // After the six header bytes the PCM samples take two bytes each, so the rest has even
        // length.
        assertEquals(0, (pcm.length - 6) % 2);
        socket.close();
    }

    @Test
    public void aPasswordAsksForLoginAndTheAdminControlsTheCamera() throws Exception {
        // With a password set, every page, even the still picture, answers with the login form (a
        // pw field) until a correct login.
        changeWebAccess("secret");
        assertTrue(get("/", "").contains("name=\"pw\""));
        assertTrue(get("/picture.jpg", "").contains("name=\"pw\""));
        assertTrue(login("wrong").contains("name=\"pw\""));
        String answer = login("secret");
        // A good login redirects with 303 and sets the session cookie used for the admin controls
        // below.
        assertTrue(answer, answer.startsWith("HTTP/1.1 303 See Other\r\n"));
        String cookie = cookie(answer);

        // Each control is a separate GET; their effects are read back together from a single
        // getState.
        for (String control : new String[] {"imageSize=big", "light=on", "zoom=5", "imageQuality=40"}) {
            get("/control?" + control, cookie);
        }
        String state = get("/stats?getState", cookie);
        // The big resolution gives 720,1280, against 480,640 for small in the first test.
        for (String value : new String[] {"\"cameraImgResolution\": \"big\"", "\"cameraImgSize\": \"720,1280\"",
                "\"cameraLight\": \"on\"", "\"cameraZoom\": 5", "\"cameraImgQuality\": 40"}) {
            assertTrue(state, state.contains(value));
        }
        // Cleared so that the focus line can only come from the request that follows.
        Phone.printed.clear();
        get("/control?focus", cookie);
        assertTrue(Phone.printed.contains("camera: focusing"));

        // a snapshot and a video of one second land in the gallery, which lists and serves them
        get("/control?snapshot", cookie);
        get("/control?videoRecord=1", cookie);
        // Two seconds cover the one-second video, so both files exist when the gallery is listed.
        phone.waitSeconds(2);
        String gallery = get("/gallery?begin=0&end=20", cookie);
        // Gallery entries are matched as quoted file names, pic_*.jpg and vid_*.mp4.
        Matcher picture = Pattern.compile("\"(pic_[^\"]*\\.jpg)\"").matcher(gallery);
        Matcher video = Pattern.compile("\"(vid_[^\"]*\\.mp4)\"").matcher(gallery);
        assertTrue(gallery, picture.find() && video.find());
        // The served bytes must equal the file on disk under the gallery path.
        byte[] stored = Files.readAllBytes(new File(CameraControl.getGalleryPath(), picture.group(1)).toPath());
        answer = get("/FRITZAppCam/" + picture.group(1), cookie);
        assertTrue(answer.contains("Content-Type: image/jpeg\r\n"));
        assertArrayEquals(stored, body(answer));
        answer = get("/FRITZAppCam/" + video.group(1), cookie);
        // "ftypisom" is the brand in an MP4 file's ftyp box, showing that the served file is an
        // MP4.
        assertTrue(answer, answer.contains("Content-Type: video/mp4\r\n") && answer.contains("ftypisom"));

        // Logout sets the cookie to an empty value, and the old cookie no longer opens the page.
        assertEquals("FRITZAppCam-SID=", cookie(get("/logout", cookie)));
        assertTrue(get("/", cookie).contains("name=\"pw\""));
    }

    // a video started while another records runs its own length
    @Test
    public void aVideoStartedDuringAnotherRunsItsOwnLength() throws Exception {
        // Without a password, the cookie from the first answer is enough for the controls.
        String cookie = cookie(get("/", ""));
        get("/control?videoRecord=4", cookie);
        // The second four-second video starts 1.5 s in, so the first would end at 4 s and the
        // second at 5.5 s.
        phone.waitSeconds(1.5);
        get("/control?videoRecord=4", cookie);
        Phone.printed.clear();
        // The check comes at about 4.5 s, after the first video's end but before the second's, so
        // the recorder must still run; the next check at 6 s comes after 5.5 s.
        phone.waitSeconds(3);
        assertFalse(Phone.printed.contains("recorder: stopped"));
        phone.waitSeconds(1.5);
        assertTrue(Phone.printed.contains("recorder: stopped"));
    }

    @Test
    public void httpsServesWithTheAppsCertificateAndAudioOffIsAnswered() throws Exception {
        // Switches to HTTPS and taps layoutAudioSupport, which turns audio off, as the answer to
        // START_AUDIO below shows.
        changeWebAccess(null, "radio_https", "layoutAudioSupport");
        // the client trusts only the certificate in R.raw.keystore
        KeyStore keys = KeyStore.getInstance("PKCS12");
        // The app's own keystore resource is loaded with a null password and used as the trust
        // store.
        keys.load(RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.keystore), null);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        tls = SSLContext.getInstance("TLS");
        // Only trust is configured, with no key managers and default randomness, so the handshake
        // succeeds only if the server presents that certificate.
        tls.init(null, trust.getTrustManagers(), null);

        String answer = get("/", "");
        // Over HTTPS the session cookie carries the secure attribute.
        assertTrue(answer, answer.contains("; secure"));
        String cookie = cookie(answer);
        assertTrue(get("/", cookie).contains("picture.mjpg"));
        // a missing file leads to the start page
        answer = get("/missing.html", cookie);
        assertTrue(answer, answer.startsWith("HTTP/1.1 303 See Other\r\n") && answer.contains("Location: /\r\n"));

        Socket socket = connect();
        DataInputStream in = webSocket(socket, cookie);
        send(socket, "START_AUDIO");
        // With audio off, the answer is a single six-byte message with nothing after its header.
        assertArrayEquals(new byte[] {10, 70, 0, 0, 0, 0}, browser(() -> receive(in)));
        socket.close();
    }
}
