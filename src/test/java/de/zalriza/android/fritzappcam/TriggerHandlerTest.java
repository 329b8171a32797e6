package de.zalriza.android.fritzappcam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TriggerHandlerTest {

    // true only for the one of the six action flags runTriggerAction reads that is at index
    private static void assertOnlyFlag(int index, TriggerHandler handler) {
        boolean[] expected = new boolean[6];
        expected[index] = true;
        assertArrayEquals(expected, new boolean[] {handler.useFileFrames, handler.recordAudioVideo,
                handler.emailVideo, handler.videoFlashOn, handler.emailImages, handler.recordVideo});
    }

    @Test
    public void eachActionSetterReachesTheFlagOfItsAction() {
        // useFileFrames: images stored as snapshot files on the device
        TriggerHandler handler = new TriggerHandler(null, null);
        handler.setStoreImageDevice(true);
        assertOnlyFlag(0, handler);
        // recordAudioVideo: the recorded video is kept on the device
        handler = new TriggerHandler(null, null);
        handler.setStoreVideoDevice(true);
        assertOnlyFlag(1, handler);
        // emailVideo: images uploaded by FTP
        handler = new TriggerHandler(null, null);
        handler.setStoreImageFtp(true);
        assertOnlyFlag(2, handler);
        // videoFlashOn: the video uploaded by FTP
        handler = new TriggerHandler(null, null);
        handler.setStoreVideoFtp(true);
        assertOnlyFlag(3, handler);
        // emailImages: images mailed
        handler = new TriggerHandler(null, null);
        handler.setEmailImage(true);
        assertOnlyFlag(4, handler);
        // recordVideo: the video mailed
        handler = new TriggerHandler(null, null);
        handler.setEmailVideo(true);
        assertOnlyFlag(5, handler);
    }

    @Test
    public void mailAndFtpSettingsReachTheirFields() {
        TriggerHandler handler = new TriggerHandler(null, null);
        handler.setEmailServer("127.0.0.1:3465");
        handler.setEmailCredentials("cam@localhost", "secret");
        handler.setFtpSettings("127.0.0.1", "/cam", "user", "pw");
        handler.setVideoDuration(7);
        assertEquals("127.0.0.1", handler.smtpHost);
        assertEquals(3465, handler.smtpPort);
        // the address is sender, recipient and login; the second field is the SMTP password
        assertEquals("cam@localhost", handler.senderAddress);
        assertEquals("secret", handler.recipientAddress);
        assertEquals("127.0.0.1 /cam user pw", handler.ftpHost + " " + handler.ftpPath + " " + handler.ftpUser + " " + handler.ftpPassword);
        assertEquals(7, handler.recordSeconds);
    }
}
