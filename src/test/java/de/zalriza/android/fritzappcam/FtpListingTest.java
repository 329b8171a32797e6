package de.zalriza.android.fritzappcam;

import static org.junit.Assert.assertEquals;

import de.zalriza.stubs.ftp.FtpHost;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.ftpserver.FtpServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FtpListingTest {
    private static FtpServer ftp;

    @BeforeClass
    public static void startServer() throws Exception {
        // A new temporary directory on each run keeps files from earlier runs out of the listings.
        // mkdirs on cam/sub also creates cam.
        File home = Files.createTempDirectory("ftp").toFile();
        new File(home, "cam/sub").mkdirs();
        new File(home, "other").mkdirs();
        Files.write(new File(home, "cam/pic_1.jpg").toPath(), new byte[] {1});
        // The server handle is kept so stopServer can stop it after the last test.
        ftp = FtpHost.start("127.0.0.1", 21, FtpHost.USER, FtpHost.PASSWORD, home);
    }

    @AfterClass
    public static void stopServer() {
        ftp.stop();
    }

    /** The sorted entries ("folder x", "file y") and the status of a listing. */
    private static String list(String host, String password, String directory) throws Exception {
        // The list is synchronized in case the callbacks run on another thread than the one that
        // sorts and prints it below.
        List<String> entries = Collections.synchronizedList(new ArrayList<>());
        CompletableFuture<String> status = new CompletableFuture<>();
        Utilities.ftpListing(host, FtpHost.USER, password, directory, new Utilities.FtpResultsCallback() {
            @Override
            public void onResult(boolean success, FtpStatus result, String message) {
                // The status reads like "true OK" or "false ERROR_SOCKET". The get below returns
                // as soon as this completes.
                status.complete(success + " " + result);
            }

            @Override
            public void onDirectory(String name, Calendar timestamp) {
                entries.add("folder " + name);
            }

            @Override
            public void onFile(String name, Calendar timestamp) {
                entries.add("file " + name);
            }
        });
        // If onResult never comes, this throws after ten seconds and fails the test rather than
        // hanging it.
        String result = status.get(10, TimeUnit.SECONDS);
        // Sorting makes the result independent of the server's order, and "file" sorts before
        // "folder", e.g. "[file pic_1.jpg, folder sub]".
        Collections.sort(entries);
        // List.toString gives "[a, b]", so a failed listing reads "[] false
        // ERROR_INVALID_DIRECTORY".
        return entries + " " + result;
    }

    @Test
    public void listingNamesFoldersAndFilesOrTellsWhyItCannot() throws Exception {
        // An empty directory lists the login folder, which is the temporary home, so only cam and
        // other appear.
        assertEquals("[folder cam, folder other] true OK", list("127.0.0.1", FtpHost.PASSWORD, ""));
        assertEquals("[file pic_1.jpg, folder sub] true OK", list("127.0.0.1", FtpHost.PASSWORD, "/cam"));
        assertEquals("[] false ERROR_INVALID_DIRECTORY", list("127.0.0.1", FtpHost.PASSWORD, "/missing"));
        assertEquals("[] false ERROR_INVALID_LOGIN", list("127.0.0.1", "wrong", "/"));
        assertEquals("[] false ERROR_SOCKET", list("127.0.0.2", FtpHost.PASSWORD, "/")); // nothing listens there
    }
}
