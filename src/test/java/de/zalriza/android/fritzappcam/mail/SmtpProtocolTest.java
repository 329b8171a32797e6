/*
 * Tests the SMTP client at two levels: SmtpProtocol alone, writing into the byte buffer sent while
 * reading scripted server replies from a byte stream, and MailSender, which connects over TLS to a
 * local one-shot server thread and reports through its listener. Each reply script must list the
 * replies in the order the client's calls read them: EHLO, the AUTH LOGIN prompts, MAIL FROM, each
 * RCPT TO, DATA, the end of the message and QUIT. The tests check the bytes written, the reply
 * codes returned, and that every failure stops the dialogue and is reported once.
 */
package de.zalriza.android.fritzappcam.mail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.zalriza.android.fritzappcam.CameraAppComponents;
import de.zalriza.android.fritzappcam.FritzAppCam;
import de.zalriza.stubs.mail.MailServer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/**
 * Keeps Robolectric from installing Conscrypt, so the client and the test's SSLContext server use
 * the JVM's own TLS provider.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SmtpProtocolTest {
    /**
     * Collects every byte the client writes; JUnit makes a new test instance per test, so each
     * test starts with it empty.
     */
    private final ByteArrayOutputStream sent = new ByteArrayOutputStream();

    /**
     * Two recipients give two RCPT TO lines; user and password are stored already encoded and are
     * expected on the wire unchanged.
     */
    private static MailMessage message(byte[] picture) {
        MailMessage message = new MailMessage();
        message.setSender("cam@localhost");
        message.getRecipients().add("a@localhost");
        message.getRecipients().add("b@localhost");
        message.setSubject("Alarm");
        message.setBody("body");
        message.setUser("dXNlcg==");
        message.setPassword("cHc=");
        message.getAttachments().add(new Attachment("pic_1.jpg", "application/octet-stream", picture));
        return message;
    }

    /** The client side of a dialogue with a server that gives these replies. */
    private SmtpProtocol protocol(String replies) {
        // A one-byte picture is enough here, since these dialogues end before any data is sent.
        return new SmtpProtocol(sent, new ByteArrayInputStream(replies.getBytes(StandardCharsets.US_ASCII)), message(new byte[1]));
    }

    @Test
    public void dialogueLogsInNamesTheRecipientsAndSendsTheAttachmentWhole() throws IOException {
        byte[] picture = new byte[1000];
        new Random(1).nextBytes(picture);
        // The replies: a three-line EHLO answer offering AUTH LOGIN, two 334 prompts and 235 for
        // the login, 250 for MAIL FROM and for each of the two RCPT TO, 354 for DATA, 250 after
        // the message and 221 for QUIT.
        SmtpProtocol protocol = new SmtpProtocol(sent, new ByteArrayInputStream(("250-hello\r\n250-AUTH LOGIN\r\n250 OK\r\n334 VXNlcm5hbWU6\r\n"
                + "334 UGFzc3dvcmQ6\r\n235 ok\r\n250 ok\r\n250 ok\r\n250 ok\r\n354 go on\r\n250 queued\r\n221 bye\r\n").getBytes()), message(picture));
        // Only the code of the last line of the multi-line answer is returned.
        assertEquals("250", protocol.sendEhlo("cam"));
        protocol.authenticate();
        String headers = protocol.sendHeaders();
        // Recipients in the To header are joined with a semicolon, and the subject is written as a
        // UTF-8 base64 encoded-word.
        assertEquals("From: <cam@localhost>\r\nTo: <a@localhost>;<b@localhost>\r\nSubject: =?utf-8?B?QWxhcm0=?=", headers);
        assertTrue(protocol.sendData(headers));
        assertEquals("221", protocol.quit());

        String text = sent.toString("US-ASCII");
        assertTrue(text.startsWith("EHLO cam\r\nAUTH LOGIN\r\ndXNlcg==\r\ncHc=\r\nMAIL FROM: <cam@localhost>\r\n"
                + "RCPT TO: <a@localhost>\r\nRCPT TO: <b@localhost>\r\nDATA\r\n"));
        // The capture stops at the first hyphen, which is the closing boundary, since the base64
        // alphabet has no hyphen.
        Matcher part = Pattern.compile("Content-Type: application/octet-stream\r\nContent-Disposition: attachment; filename=pic_1.jpg\r\n"
                + "Content-Transfer-Encoding: base64\r\n\r\n([^-]*)--").matcher(text);
        assertTrue(part.find());
        // No base64 line may exceed the 76 characters MIME allows.
        for (String line : part.group(1).split("\r\n"))
            assertTrue(line.length() <= 76);
        // The MIME decoder skips the line breaks, so the decoded bytes must equal all 1000 seeded
        // random bytes.
        assertArrayEquals(picture, Base64.getMimeDecoder().decode(part.group(1)));
        // The closing boundary, the lone dot that ends DATA and then QUIT.
        assertTrue(text.endsWith("--\r\n.\r\nQUIT\r\n"));
    }

    @Test
    public void refusedOrMissingRepliesEndTheDialogue() throws IOException {
        // A 554 to EHLO and an empty stream, which reads as a closed connection, both give
        // "ProtocolError".
        assertEquals("ProtocolError", protocol("554 go away\r\n").sendEhlo("cam"));
        assertEquals("ProtocolError", protocol("").sendEhlo("cam")); // the server closed the connection
        assertFalse(protocol("451 later\r\n").sendData("From: <cam@localhost>"));
        // The first script refuses MAIL FROM; the second accepts it and refuses the first
        // recipient; either way sendHeaders throws.
        for (String replies : new String[] {"550 no\r\n", "250 ok\r\n550 unknown\r\n"}) {
            try {
                protocol(replies).sendHeaders();
                fail("a refused sender or recipient goes on");
            } catch (IOException expected) {
                // MAIL FROM or RCPT TO refused
            }
        }
    }

    /** A TLS server on a free port that greets and then answers each line with the next reply. */
    private static int server(String... replies) throws Exception {
        MailServer.trust();
        // The server's key pair comes from the PKCS12 keystore of the mail server helper.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream(MailServer.KEYSTORE), "changeit".toCharArray());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        // Port 0 lets the system choose a free port; backlog 1 and the loopback address allow the
        // one local client.
        ServerSocket server = context.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            // Both sockets are closed when the thread ends; it serves a single client.
            try (ServerSocket listening = server; Socket client = listening.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
                OutputStream out = client.getOutputStream();
                out.write("220 ready\r\n".getBytes());
                // Every reply is sent only after a line from the client has been read, so each
                // client command gets the next reply.
                for (String reply : replies) {
                    in.readLine();
                    out.write((reply + "\r\n").getBytes());
                }
                // Waits for one more client line, such as QUIT, before closing.
                in.readLine();
            } catch (IOException e) {
                // the client has gone
            }
        }).start();
        // The socket is already bound, so the client may connect before the thread reaches accept.
        return server.getLocalPort();
    }

    /** What the sender's listener hears when it sends to 127.0.0.1 on that port. */
    private static String send(int port) throws InterruptedException {
        // The sender is built on an activity created by Robolectric, with null as the second
        // component.
        MailSender sender = new MailSender(new CameraAppComponents(Robolectric.buildActivity(FritzAppCam.class).get(), null));
        sender.setRecipients("cam@localhost");
        sender.setSender("cam@localhost");
        sender.setCredentials("dXNlcg==", "cHc=");
        BlockingQueue<String> results = new ArrayBlockingQueue<>(4);
        sender.addListener((success, info) -> results.add(success + " " + info));
        // true only means the send started; the outcome arrives later through the listener.
        assertTrue(sender.send("127.0.0.1", port));
        String result = results.poll(10, TimeUnit.SECONDS);
        // Nothing further within half a second shows the failure was reported only once.
        assertEquals(null, results.poll(500, TimeUnit.MILLISECONDS));
        return result;
    }

    @Test
    public void senderReportsEachFailureOnce() throws Exception {
        // The first server refuses EHLO; the second takes EHLO, the login, MAIL FROM and the
        // single recipient, then refuses DATA with 552.
        assertEquals("false ProtocolError", send(server("554 go away")));
        assertEquals("false ProtocolError", send(server("250 ok", "334", "334", "235 ok", "250 ok", "250 ok", "552 too large")));
        int closed;
        // The port is bound and released at once, so nothing listens on it when the sender
        // connects.
        try (ServerSocket free = new ServerSocket(0)) {
            closed = free.getLocalPort();
        }
        assertEquals("false SocketError", send(closed));
    }
}
