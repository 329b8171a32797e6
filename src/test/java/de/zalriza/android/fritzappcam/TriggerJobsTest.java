package de.zalriza.android.fritzappcam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;

import de.zalriza.android.fritzappcam.camera.CameraControl;
import de.zalriza.stubs.AndroidKeyStoreProvider;
import de.zalriza.stubs.ftp.FtpHost;
import de.zalriza.stubs.mail.MailServer;
import de.zalriza.stubs.phone.Phone;
import de.zalriza.stubs.phone.PhoneCamera;
import de.zalriza.stubs.phone.PhoneMediaRecorder;
import de.zalriza.stubs.phone.PhoneSession;

import jakarta.mail.BodyPart;
import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.ftpserver.FtpServer;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowSystemClock;

/** The trigger jobs, run as the phone stand-in runs the app, with the mail and FTP stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhoneCamera.class, PhoneMediaRecorder.class})
@ConscryptMode(ConscryptMode.Mode.OFF)
public class TriggerJobsTest {
    // The servers are static so they outlive each test; mail stays null until the first setUp
    // starts them.
    private static GreenMail mail;
    private static FtpServer ftp;
    // The FTP home is kept so tests can check where uploads land on disk.
    private static File ftpHome;
    private Phone phone;

    /** Started in the first test, once Robolectric has taken Conscrypt out (the stand-ins need the JDK's TLS). */
    private static void startServers() throws Exception {
        MailServer.trust();
        // These credentials are the same ones typeMailSettings enters on the screen.
        mail = MailServer.start("127.0.0.1", 465, MailServer.USER, MailServer.PASSWORD);
        ftpHome = Files.createTempDirectory("ftp").toFile();
        new File(ftpHome, "cam/sub").mkdirs();
        new File(ftpHome, "up").mkdirs();
        ftp = FtpHost.start("127.0.0.1", 21, FtpHost.USER, FtpHost.PASSWORD, ftpHome);
    }

    @AfterClass
    public static void stopServers() {
        mail.stop();
        ftp.stop();
    }

    @Before
    public void setUp() throws Exception {
        // mail is null only before the first test, so the servers start once per class.
        if (mail == null)
            startServers();
        AndroidKeyStoreProvider.install();
        Phone.printed.clear();
        // Purging makes getReceivedMessages()[0] the current test's first mail.
        mail.purgeEmailFromAllMailboxes();
    }

    @After
    public void tearDown() {
        if (phone != null)
            phone.shutdown();
    }

    /** A first start with the notices answered, then the trigger screen. */
    private FritzAppCam openTriggerScreen() {
        // The four taps answer the first-start dialogs, as MainScreenTest's startAndAnswer does,
        // before settings and the trigger screen are opened.
        phone = new Phone(2, true);
        FritzAppCam app = (FritzAppCam) phone.startApp(PhoneSession.APP);
        phone.waitSeconds(0.5);
        phone.tap("OK");
        phone.tap("No");
        phone.tap("OK");
        phone.tap("No");
        phone.menu("menu_settings");
        phone.tap("layoutTrigger");
        return app;
    }

    private void typeMailSettings() {
        phone.tap("layoutMail");
        phone.type("edit_email", MailServer.USER);
        phone.type("edit_email_pw", MailServer.PASSWORD);
        phone.type("edit_email_server", "127.0.0.1:465");
    }

    private void waitFor(double seconds, BooleanSupplier done) {
        // waited adds 0.2 per round, so a 10-second limit gives about 50 polls.
        for (double waited = 0; waited < seconds && !done.getAsBoolean(); waited += 0.2)
            phone.waitSeconds(0.2);
        // The assert follows the loop, so running out of time fails the test rather than passing
        // silently.
        assertTrue(done.getAsBoolean());
    }

    private static boolean printed(String start) {
        synchronized (Phone.printed) {
            return Phone.printed.stream().anyMatch(line -> line.startsWith(start));
        }
    }

    private String text(String id) {
        return ((TextView) phone.find(id)).getText().toString();
    }

    private int level(String id) {
        return ((ProgressBar) phone.find(id)).getProgress();
    }

    /** The gallery's files whose names end so. */
    private static File[] gallery(String ending) {
        // listFiles returns null when the folder does not exist yet, which is read as an empty
        // gallery.
        File[] files = new File(CameraControl.getGalleryPath()).listFiles((folder, name) -> name.endsWith(ending));
        return files == null ? new File[0] : files;
    }

    @Test
    public void triggerScreenShowsLevelsAndHelpAndSaveAppliesWhatCancelKeeps() {
        FritzAppCam app = openTriggerScreen();
        TriggerHandler handler = app.getAppComponents().getTriggerHandler();
        phone.tap("layoutFTPSettings");
        phone.tap("layoutMail");
        assertEquals("192.168.178.1", text("edit_ftp_srver"));
        assertEquals("smtp.gmail.com:465", text("edit_email_server"));

        phone.tap("checkbox_audio_trigger");
        phone.tap("checkbox_imagemotion_trigger");
        phone.noise();
        phone.move();
        // Noise and movement must push both level bars above 20 within five seconds.
        waitFor(5, () -> level("progressbar_audio_power") > 20 && level("progressbar_imagemotion_strength") > 20);

        phone.tap("button_help_sensors_trigger");
        assertTrue(Phone.printed.stream().anyMatch(line -> line.startsWith("page: ") && line.endsWith("sensors_trigger.html")));
        phone.back();

        phone.tap("checkbox_timer_trigger");
        phone.tap("btn_timer_begin");
        // The time picker takes "H:MM", and the begin button then shows the chosen time.
        phone.type("timePicker", "10:05");
        phone.tap("OK");
        assertEquals("10:05", text("btn_timer_begin"));

        phone.type("edit_ftp_srver", "");
        // With the FTP server field empty, opening the folder browser shows a notice instead of
        // connecting.
        phone.tap("text_myfritz_enable");
        assertTrue(printed("dialog: [Notice] [Please enter the FTP server.]"));
        phone.tap("OK");
        phone.type("edit_email_server", "");
        phone.tap("button_mail_test");
        assertTrue(printed("dialog: [Notice] [Please enter an e-mail address and a mail server.]"));
        phone.tap("OK");

        phone.type("edit_ftp_srver", "127.0.0.1");
        phone.type("edit_email_server", "127.0.0.1:465");
        phone.tap("checkbox_action_gallery_image");
        phone.tap("text_save");
        // The summary lists the active triggers in the fixed order timer, sound, motion.
        assertEquals("timer, sound, motion", text("text_triggers"));
        assertTrue(((CheckBox) phone.find("checkbox_settings_gallery_image")).isChecked());
        assertEquals("127.0.0.1 127.0.0.1:465", handler.ftpHost + " " + handler.smtpHost + ":" + handler.smtpPort);
        assertTrue(handler.storeImageDevice && handler.isAnyTriggerActive());

        phone.tap("layoutTrigger");
        phone.tap("checkbox_action_gallery_image");
        // Cancel leaves the handler as it was saved, and reopening the screen shows the saved
        // state again.
        phone.tap("text_cancel");
        assertTrue(handler.storeImageDevice);
        phone.tap("layoutTrigger");
        assertTrue(((CheckBox) phone.find("checkbox_action_gallery_image")).isChecked());
        assertEquals("10:05", text("btn_timer_begin"));
    }

    @Test
    public void testMailReachesTheServerAndItsResultIsShown() throws Exception {
        openTriggerScreen();
        typeMailSettings();
        phone.tap("button_mail_test");
        waitFor(10, () -> printed("dialog: [Notice] [The test e-mail was sent.]"));
        // The extra half second gives a late failure dialog time to appear.
        phone.waitSeconds(0.5);
        assertFalse(printed("dialog: [Notice] [The e-mail could not be sent.]"));
        assertEquals("Camera test e-mail", mail.getReceivedMessages()[0].getSubject());
    }

    @Test
    public void folderBrowserListsTheServersFoldersAndPicksOne() {
        openTriggerScreen();
        phone.tap("layoutFTPSettings");
        phone.type("edit_ftp_srver", "127.0.0.1");
        phone.type("edit_ftp_pw", FtpHost.PASSWORD);
        phone.tap("text_myfritz_enable");
        // A browser line shows the path, the folders and the buttons; the root lists cam and up.
        waitFor(10, () -> printed("dialog: [/] [cam] [up] [Cancel] [OK]"));
        phone.tap("cam");
        // Below the root, ".." is listed first to go back up.
        waitFor(10, () -> printed("dialog: [/cam] [..] [sub] [Cancel] [OK]"));
        phone.tap("OK");
        assertEquals("/cam", text("edit_ftp_directory"));
    }

    @Test
    public void timerRunsTheActionsAtItsBeginTime() {
        openTriggerScreen();
        phone.tap("checkbox_timer_trigger");
        phone.type("edit_timer_period", "1");
        Calendar next = Calendar.getInstance();
        next.add(Calendar.MINUTE, 1);
        phone.tap("btn_timer_begin");
        // Hour and minute are not zero-padded, e.g. 9:07 is typed as "9:7". Near midnight the time
        // rolls over to the next day.
        phone.type("timePicker", next.get(Calendar.HOUR_OF_DAY) + ":" + next.get(Calendar.MINUTE));
        phone.tap("OK");
        phone.tap("checkbox_action_gallery_image");
        phone.tap("text_save");
        // 70 seconds leaves room past the one minute until the begin time.
        waitFor(70, () -> gallery("-t-0.jpg").length == 1);
    }

    @Test
    public void soundAboveTheThresholdRunsTheActionsAndQuietDoesNot() {
        openTriggerScreen();
        phone.tap("checkbox_audio_trigger");
        phone.type("seekbar_audio_threshold", "20");
        phone.tap("checkbox_action_gallery_image");
        phone.tap("text_save");
        // Six quiet seconds must leave the gallery without pictures.
        phone.waitSeconds(6);
        assertEquals(0, gallery(".jpg").length);
        phone.noise();
        waitFor(10, () -> gallery("-s-4.jpg").length == 1);
    }

    @Test
    public void motionRunsTheActionsAgainAfterEachRun() {
        openTriggerScreen();
        phone.tap("checkbox_imagemotion_trigger");
        phone.type("seekbar_imagemotion_threshold", "20");
        phone.tap("checkbox_action_gallery_image");
        phone.tap("text_save");
        phone.waitSeconds(5);
        // Pictures already present are counted first, so only the rise after each movement is
        // checked.
        int runs = gallery("-m-4.jpg").length;
        phone.move();
        waitFor(10, () -> gallery("-m-4.jpg").length == runs + 1);
        // The pause between the two movements lets the first run end before the trigger fires
        // again.
        phone.waitSeconds(3);
        phone.move();
        waitFor(10, () -> gallery("-m-4.jpg").length == runs + 2);
    }

    @Test
    public void actionsStoreUploadAndMailThePicturesAndTheVideo() throws Exception {
        FritzAppCam app = openTriggerScreen();
        // Going back leaves the screen without saving; the settings below go straight to the
        // handler.
        phone.back();
        TriggerHandler handler = app.getAppComponents().getTriggerHandler();
        handler.setFtpSettings("127.0.0.1", "/up", FtpHost.USER, FtpHost.PASSWORD);
        handler.setEmailServer("127.0.0.1:465");
        handler.setEmailCredentials(MailServer.USER, MailServer.PASSWORD);
        handler.setVideoDuration(1);
        handler.setFlashlight(true);
        handler.setStoreImageDevice(true);
        handler.setStoreImageFtp(true);
        handler.setEmailImage(true);
        phone.waitSeconds(5); // past the trigger's first 5 seconds
        // A level of 1 stands for the loudest sound and fires the actions.
        handler.onLevel(1f);
        // Uploads land in a folder named after today's date, e.g. up/2024-05-01.
        File uploads = new File(ftpHome, "up/" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        // Done means one mail has arrived and five files are in the day folder.
        waitFor(15, () -> mail.getReceivedMessages().length == 1 && uploads.list() != null && uploads.list().length == 5);
        assertTrue(printed("camera: torch on") && printed("camera: torch off"));
        Multipart parts = (Multipart) mail.getReceivedMessages()[0].getContent();
        // The mail has six parts, and each gallery picture must be one of them.
        assertEquals(6, parts.getCount());
        for (File picture : gallery(".jpg")) {
            // Each uploaded file must have the same bytes as the picture saved in the gallery.
            assertArrayEquals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(new File(uploads, picture.getName()).toPath()));
            assertTrue(hasAttachment(parts, picture));
        }

        handler.setFlashlight(false);
        handler.setStoreImageDevice(false);
        handler.setStoreImageFtp(false);
        handler.setEmailImage(false);
        handler.setStoreVideoDevice(true);
        handler.setStoreVideoFtp(true);
        handler.setEmailVideo(true);
        // A motion level of 1 now fires only the video actions, since the picture actions are
        // turned off above.
        handler.onMotionChanged(1f);
        waitFor(15, () -> mail.getReceivedMessages().length == 2);
        File video = gallery(".mp4")[0];
        assertTrue(video.getName().startsWith("vid_"));
        assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(new File(uploads, video.getName()).toPath()));
        assertTrue(hasAttachment((Multipart) mail.getReceivedMessages()[1].getContent(), video));
    }

    private static boolean hasAttachment(Multipart parts, File file) throws Exception {
        for (int i = 0; i < parts.getCount(); i++) {
            BodyPart part = parts.getBodyPart(i);
            // A part counts as the attachment only when both its name and its
            // application/octet-stream type match. A match with different bytes returns false at
            // once.
            if (file.getName().equals(part.getFileName()) && part.getContentType().equals("application/octet-stream"))
                return java.util.Arrays.equals(Files.readAllBytes(file.toPath()), part.getInputStream().readAllBytes());
        }
        return false;
    }

    /** The result an upload of the FTP action reports. */
    private static String upload(String directory, String uploadDir, String fileName) throws Exception {
        CompletableFuture<String> result = new CompletableFuture<>();
        // The directory, the upload folder and the file name are passed as given, with a one-byte
        // body.
        Utilities.ftpUpload("127.0.0.1", FtpHost.USER, FtpHost.PASSWORD, directory, uploadDir, fileName,
                new ByteArrayInputStream(new byte[] {1}), new Utilities.FtpResultsCallback() {
            @Override
            public void onResult(boolean success, FtpStatus status, String message) {
                result.complete(success + " " + status);
            }
        });
        // Waits at most ten seconds for the reported result.
        return result.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void uploadGoesToTheDayFolderInARelativeDirectoryAndARefusedStoreFails() throws Exception {
        // A relative "up" with upload folder "day" must create up/day under the FTP home and store
        // pic.jpg there.
        assertEquals("true OK", upload("up", "day", "pic.jpg"));
        assertTrue(new File(ftpHome, "up/day/pic.jpg").isFile());
        // The store itself is refused, and the failure is reported as ERROR_IO rather than as a
        // login or folder error.
        assertEquals("false ERROR_IO", upload("/cam", "", "sub")); // a folder has that name
    }

    @Test
    public void restartReportIsMailedAfterABootStart() throws Exception {
        openTriggerScreen();
        typeMailSettings();
        // Saving stores the mail settings that the report after the reboot uses.
        phone.tap("text_save");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        phone.shutdown();
        // 31 seconds lets the alarm set by the boot broadcast restart the app, which then sends
        // the report.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        waitFor(15, () -> mail.getReceivedMessages().length == 1);
        MimeMessage report = mail.getReceivedMessages()[0];
        assertTrue(report.getSubject().startsWith("FRITZ!App Cam Restart after Device Reboot"));
        // The report goes to the configured mail user.
        assertEquals(MailServer.USER, report.getAllRecipients()[0].toString());
    }
}
