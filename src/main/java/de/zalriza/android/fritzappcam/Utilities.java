/*
 * Static helpers for an Android app: a monotonic millisecond clock, local and Wi-Fi network
 * addresses, app and device version data, hex, MD5, SHA-1 and Base64 encoding, and FTP directory
 * listing and file upload. The methods hold no shared state; md5 formats its digest through
 * toHexString, and base64Encode delegates to base64EncodeBytes. Each FTP method returns at once
 * and does its work on a new thread of its own. That thread reports entries and outcomes through
 * an FtpResultsCallback, so callers must hand any results to the UI thread themselves.
 */
package de.zalriza.android.fritzappcam;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Locale;

import de.zalriza.fundamentals.logger.Logger;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

public class Utilities {

    // ---------------------------- time utilities ----------------------------

    public static long nowMillis() {
        // Derived from System.nanoTime, so the value follows a monotonic clock with an arbitrary
        // origin; only differences between two calls are meaningful, not the value as a time of
        // day.
        return System.nanoTime() / 1000000;
    }

    // -------------------------- local connectivity --------------------------

    public static String getLocalIpAddress(Context context) {

        // Collects every non-loopback IPv4 address of every network interface; IPv6 addresses are
        // skipped.
        ArrayList<String> ips = new ArrayList<>();

        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (inetAddress instanceof Inet4Address && !inetAddress.isLoopbackAddress()) {
                        String ip = inetAddress.getHostAddress();
                        Logger.debug("Utilities", "found ip address: " + ip);
                        ips.add(ip);
                    }
                }
            }
        } catch (SocketException ex) {
            // If the interfaces cannot be enumerated, the addresses found so far are kept and the
            // method still returns a result instead of throwing.
            Logger.warn("Utilities", ex.toString());
        }

        String ip = ips.size() > 0 ? ips.get(0) : "0.0.0.0";
        for (String ipAddress : ips) {
            if (ipAddress.startsWith("192."))
                ip = ipAddress;
        }

        return ip;
    }

    public static String getWifiIpAddress(@NonNull final Context context) {
        // Returns an empty string when the Wi-Fi service or its connection info is unavailable.
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return "";
        }

        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null) {
            return "";
        }

        int ipAddress = wifiInfo.getIpAddress();

        return String.format(
                Locale.US,
                "%d.%d.%d.%d",
                (ipAddress & 0xff),
                (ipAddress >> 8 & 0xff),
                (ipAddress >> 16 & 0xff),
                (ipAddress >> 24 & 0xff));
    }

    public static String getWifiMacAddress(Context context) {
        // From API 23 on, the method gives an empty string without querying the Wi-Fi service; up
        // to API 22 it also returns an empty string when the service, the connection info or the
        // address is null, so callers never get null.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) return "";

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        if (wifiManager == null) {
            return "";
        }

        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null) {
            return "";
        }

        String macAddress = wifiInfo.getMacAddress();
        if (macAddress == null) {
            return "";
        }

        return macAddress;
    }

    public static String getGatewayAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        if (wifiManager == null) {
            return "";
        }

        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();

        if (dhcpInfo == null) {
            return "";
        }
        // The gateway int uses the same byte order as in getWifiIpAddress, lowest byte first, so
        // it is decoded the same way.
        int addressInt = dhcpInfo.gateway;
        return String.format(Locale.US, "%d.%d.%d.%d",
                (addressInt & 0xff),
                (addressInt >> 8 & 0xff),
                (addressInt >> 16 & 0xff),
                (addressInt >> 24 & 0xff));
    }


    // --------------------------- system information ---------------------------

    public static String getAppVersion(Context context) {
        String version = "";

        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Builds text such as "1.4 / 14"; a missing package leaves the empty string, and a
            // null versionName shows up as the text null.
            version = pInfo.versionName + " / " + pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.warn("Utilities", "cannot get app package info: " + e.getMessage());
        }

        return version;
    }

    public static String getVersionName(Context context) {
        String version = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Any failure is swallowed and gives an empty string, while a package without a
            // versionName gives null.
            version = pInfo.versionName;
        } catch (Exception e) {
        }

        return version;
    }

    public static int getVersionCode(Context context) {
        // -1 marks that the version code could not be read, since any exception is swallowed.
        int version = -1;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionCode;
        } catch (Exception e) {
        }

        return version;
    }

    public static int getSdkVersion() {
        return android.os.Build.VERSION.SDK_INT;
    }

    public static String getDeviceModel() {
        return android.os.Build.MODEL;
    }

    public static String getDeviceManufacturer() {
        return android.os.Build.MANUFACTURER;
    }

    // ------------------------------- security -------------------------------

    public static String toHexString(byte[] b) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            // Masking with 0xff turns a negative byte into 0..255 before formatting, so -1 gives
            // ff rather than ffffffff, and the loop pads single digits, so 10 gives 0a; each byte
            // yields exactly two lowercase digits.
            String s = Integer.toHexString(b[i] & 0xff);
            while (s.length() < 2) {
                s = "0" + s;
            }
            sb.append(s);
        }
        return sb.toString();
    }

    public static String md5(String str) {

        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes without a charset uses the platform default, so the same text can hash
            // differently under another default; the result is 32 lowercase hex digits, or an
            // empty string on any failure, including a null str.
            digest.update(str.getBytes());

            return toHexString(digest.digest());
        } catch (Exception e) {
            Logger.warn("Utilities", "error creating MD5 digest");
            e.printStackTrace();
        }

        return "";
    }

    public static byte[] sha1(String data) {

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            // Unlike md5, the text is encoded as UTF-8 and the raw 20-byte digest is returned, not
            // hex; pass it to toHexString or base64EncodeBytes for text. Any failure returns null.
            digest.update(data.getBytes("UTF-8"));

            return digest.digest();
        } catch (Exception e) {
            Logger.warn("Utilities", "error creating SHA1 digest");
            e.printStackTrace();
        }

        return null;
    }

    public static String base64Encode(String data, boolean removeNewlines) {
        // Encodes the string's bytes in the platform default charset.
        return base64EncodeBytes(data.getBytes(), removeNewlines);
    }

    public static String base64EncodeBytes(byte[] bytes, boolean removeNewlines) {
        // Base64.DEFAULT breaks the output into lines with newline characters; removeNewlines
        // strips every one of them to give a single line.
        String base64 = Base64.encodeToString(bytes, Base64.DEFAULT);
        if (removeNewlines) {
            base64 = base64.replace("\n", "");
        }
        return base64;
    }

    // ----------------------------- ftp "listing" ----------------------------

    public abstract static class FtpResultsCallback {
        /**
         * Receives the outcome of ftpListing or ftpUpload on their worker thread; success is true
         * only together with FtpStatus OK, and msg carries the exception or server text on
         * failure.
         */
        public abstract void onResult(boolean success, FtpStatus status, String msg);

        /**
         * Called on the worker thread for each subdirectory entry before the success onResult;
         * empty by default, so callers override only what they need.
         */
        public void onDirectory(String name, Calendar timestamp) {
        }

        public void onFile(String name, Calendar timestamp) {
        }

        /**
         * Failure kinds map to: login rejected, directory change refused, socket exceptions, other
         * I/O exceptions, and any other exception.
         */
        public enum FtpStatus {
            OK,
            ERROR_INVALID_DIRECTORY,
            ERROR_INVALID_LOGIN,
            ERROR_SOCKET,
            ERROR_IO,    // InputOutput error
            ERROR_UNKNOWN
        }
    }

    public static void ftpListing(final String host, final String username, final String password,
                                  final String directory, final FtpResultsCallback callback) {

        // Without a callback nothing could report the result, so no thread is started.
        if (callback == null) {
            Logger.warn("Utilities", "invalid ftp results callback in ftpListing");
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {

                FTPClient ftp = new FTPClient();

                try {
                    // Everything from here runs on the new thread, keeping the blocking network
                    // calls off the caller's thread.
                    ftp.connect(host);
                    // Turns off the Commons Net check that the data connection comes from the same
                    // host as the control connection.
                    ftp.setRemoteVerificationEnabled(false);

                    if (!ftp.login(username, password)) {
                        callback.onResult(false, FtpResultsCallback.FtpStatus.ERROR_INVALID_LOGIN, "Invalid Login");
                        ftp.disconnect();
                        return;
                    }

                    // An empty directory lists the directory the server starts the login in; a
                    // null directory throws and is reported as ERROR_UNKNOWN.
                    if (directory.length() > 0) {
                        if (!ftp.changeWorkingDirectory(directory)) {
                            callback.onResult(false, FtpResultsCallback.FtpStatus.ERROR_INVALID_DIRECTORY, "Invalid Directory: " + directory);
                            ftp.logout();
                            ftp.disconnect();
                            return;
                        }
                    }

                    // Passive mode makes the client open the data connection, and it has to be set
                    // before listFiles opens that connection.
                    ftp.enterLocalPassiveMode();

                    // A RuntimeException thrown by onDirectory or onFile ends the listing and is
                    // reported as ERROR_UNKNOWN.
                    for (FTPFile dirEntry : ftp.listFiles()) {
                        if (dirEntry.isDirectory()) {
                            callback.onDirectory(dirEntry.getName(), dirEntry.getTimestamp());
                        } else {
                            callback.onFile(dirEntry.getName(), dirEntry.getTimestamp());
                        }
                    }

                    callback.onResult(true, FtpResultsCallback.FtpStatus.OK, "");

                    ftp.logout();
                    ftp.disconnect();

                } catch (SocketException ex) {
                    // SocketException is a subclass of IOException, so it must be caught first to
                    // be reported as ERROR_SOCKET.
                    callback.onResult(false, FtpResultsCallback.FtpStatus.ERROR_SOCKET, ex.getMessage());
                } catch (IOException ex) {
                    callback.onResult(false, FtpResultsCallback.FtpStatus.ERROR_IO, ex.getMessage());
                } catch (Exception ex) {
                    callback.onResult(false, FtpResultsCallback.FtpStatus.ERROR_UNKNOWN, ex.getMessage());
                } finally {
                    try {
                        // the connection is closed on every outcome, including the errors above
                        if (ftp.isConnected()) {
                            ftp.disconnect();
                        }
                    } catch (IOException ignore) {
                    }
                }
            }
        }).start();
    }


    public static void ftpUpload(final String host, final String username, final String password,
                                 final String directory, final String uploadDir, final String fileName,
                                 final InputStream fileStream, final FtpResultsCallback callback) {

        // As in ftpListing, a null callback starts no thread; the finally block never runs then,
        // so fileStream is left open.
        if (callback == null) {
            Logger.warn("Utilities", "invalid ftp results callback in ftpUpload");
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {

                FTPClient ftp = new FTPClient();

                try {
                    // Connecting, login and the first directory change behave as in ftpListing,
                    // with the same statuses on failure.
                    ftp.connect(host);
                    ftp.setRemoteVerificationEnabled(false);

                    if (!ftp.login(username, password)) {
                        callback.onResult(false, FtpResultsCallback.FtpStatus.ERROR_INVALID_LOGIN, "Invalid Login");
                        ftp.disconnect();
                        return;
                    }

                    if (directory.length() > 0) {
                        if (!ftp.changeWorkingDirectory(directory)) {
                            callback.onResult(false, FtpResultsCallback.FtpStatus.ERROR_INVALID_DIRECTORY, "Invalid Directory " + directory);
                            ftp.logout();
                            ftp.disconnect();
                            return;
                        }
                    }

                    if (uploadDir.length() > 0) {
                        // The upload directory lies in the directory entered above, e.g. "cam" and
                        // "pics" give "cam/pics". An empty directory gives "/pics".
                        String newDirectory = (directory.length() > 0 ? "" : "/") + uploadDir;
                        // If the upload directory cannot be entered it is created and entered
                        // again; if that also fails, only an error is logged and the file goes to
                        // the current working directory.
                        if (!ftp.changeWorkingDirectory(newDirectory)) {

                            Logger.debug("Utilities", "creating ftp directory: " + newDirectory);
                            ftp.makeDirectory(newDirectory);

                            if (!ftp.changeWorkingDirectory(newDirectory)) {
                                Logger.error("Utilities", "could not create ftp directory: " + newDirectory);
                            }
                        }
                    }


                    // Passive mode and binary type are set before the transfer; binary keeps the
                    // bytes unchanged, whereas ASCII type would convert line endings.
                    ftp.enterLocalPassiveMode();
                    // binary file type
                    ftp.setFileType(FTP.BINARY_FILE_TYPE);

                    // storeFile reads fileStream to its end and stores it as fileName in the
                    // current working directory; a refusal reports ERROR_IO with the server's last
                    // reply.
                    if (!ftp.storeFile(fileName, fileStream)) {
                        callback.onResult(false, FtpResultsCallback.FtpStatus.ERROR_IO, "Upload failed: " + ftp.getReplyString());
                        ftp.logout();
                        ftp.disconnect();
                        return;
                    }

                    // Example: fileName snap.jpg, directory cam and uploadDir pics give "snap.jpg
                    // successfully uploaded to dir: cam/pics".
                    String success = fileName + " successfully uploaded to dir: " + directory + (uploadDir.length() > 0 ? "/" + uploadDir : "");
                    callback.onResult(true, FtpResultsCallback.FtpStatus.OK, success);

                    ftp.logout();
                    ftp.disconnect();

                } catch (SocketException ex) {
                    callback.onResult(false, FtpResultsCallback.FtpStatus.ERROR_SOCKET, ex.getMessage());
                } catch (IOException ex) {
                    callback.onResult(false, FtpResultsCallback.FtpStatus.ERROR_IO, ex.getMessage());
                } catch (Exception ex) {
                    callback.onResult(false, FtpResultsCallback.FtpStatus.ERROR_UNKNOWN, ex.getMessage());
                } finally {
                    try {
                        // The stream is owned by this method and closed on every outcome,
                        // including the early returns above; so is the connection.
                        fileStream.close();
                    } catch (IOException ignore) {
                    }
                    try {
                        if (ftp.isConnected()) {
                            ftp.disconnect();
                        }
                    } catch (IOException ignore) {
                    }
                }
            }
        }).start();
    }
}
