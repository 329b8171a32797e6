/*
 * Serves the camera app's web interface on top of HttpServer. serve() first resolves a session,
 * either from the session cookie or, for image requests and NoViewerTracking queries, from the
 * remote address plus user agent. When either password is set it enforces login, then dispatches
 * by URI to camera control, stats, gallery listing, chat, single JPEG frames and MJPEG streaming,
 * and otherwise falls back to static files. Sessions live in a LoginManager that is also handed to
 * each WebSocketHandler, which serveWebSocket creates only for sessions that already exist. stop()
 * clears the app reference, so the stopped flag must stop any later request from reaching it.
 */
package de.zalriza.android.fritzappcam.webserver;

import android.graphics.Point;
import android.os.Debug;

import de.zalriza.android.fritzappcam.CameraAppComponents;
import de.zalriza.android.fritzappcam.R;
import de.zalriza.android.fritzappcam.Utilities;
import de.zalriza.android.fritzappcam.audio.AudioSampler;
import de.zalriza.android.fritzappcam.camera.CameraControl;
import de.zalriza.android.fritzappcam.camera.VideoRecorder;
import de.zalriza.android.fritzappcam.storage.ResourceContainer;
import de.zalriza.fundamentals.analytics.Analytics;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Most per-request state (chat log, counters, passwords, flags) is kept in fields of this single
 * instance, and serve() is synchronized so one request at a time reads and changes it.
 */
public class WebServer extends HttpServer {
    /**
     * Chooses whether an SSL context is built in the constructor and whether issued session
     * cookies carry the secure attribute.
     */
    private final boolean secure;
    private CameraAppComponents app;
    /**
     * Holds every session, whether from cookie, address or password login, and is passed to
     * WebSocket handlers so they see the same sessions.
     */
    private LoginManager visitors;
    /**
     * Set once by stop(); from then on serve and serveWebSocket answer with a default Response and
     * never touch app, which is null by then.
     */
    private boolean stopped;

    /**
     * Stays -1 until setVersion is called and appears as the number after the slash in the /stats
     * getVersion reply.
     */
    private int versionCode = -1;
    private String versionName = "";
    private String fboxName = "";
    /**
     * An empty password means that level has no password; login is enforced as soon as either of
     * the two is non-empty.
     */
    private String userPassword = "";
    private String adminPassword = "";
    /**
     * Copied into each WebSocketHandler when it is created, so changing it later does not affect
     * sockets already open.
     */
    private boolean audioEnabled;
    private boolean chatEnabled;
    /**
     * While true, a NoViewerTracking parameter switches to address-based session ids;
     * setCredentials sets it to false once any password is set, and nothing in this class sets it
     * back.
     */
    private boolean viewerTracking = true;

    /**
     * Incremented after a stream starts and decremented by that stream's stop callback, so it is
     * the number of MJPEG streams still running.
     */
    private long activeStreams;
    /**
     * Only grows; gives each MJPEG stream an id for its start and stop log lines.
     */
    private long streamCounter;

    /**
     * Kept oldest first and capped at 200 entries by addChatMessage, so list positions shift when
     * the oldest entry is dropped while ids stay fixed.
     */
    private List<ChatMessage> chatLog = new ArrayList<>();
    /**
     * Starts at 1 so that an id of 0 can mean "nothing seen yet" in findChatIndex.
     */
    private long chatIdCounter = 1;
    /**
     * The kk pattern prints hours as 1 to 24; the shared formatter is used only from buildChatLog,
     * which runs inside the synchronized serve().
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("kk:mm:ss");


    public WebServer(boolean secure, int wwwPort, ResourceContainer resources, CameraAppComponents appComp) throws IOException {
        // The SSL context is requested from the app components only for a secure server; a plain
        // server passes null.
        super(secure, wwwPort, resources, secure ? appComp.createSslContext() : null);

        this.secure = secure;
        this.app = appComp;
        this.visitors = new LoginManager(this, appComp, 5000L, 5000L);
    }

    @Override
    public void stop() {
        // The base server is stopped first so no new request arrives while sessions are shut down
        // and the app reference is dropped.
        super.stop();
        stopped = true;
        visitors.shutdown();
        app = null;
    }

    /**
     * if passwords have changed, terminate related connections
     */
    public void setCredentials(String adminPassword, String userPassword) {
        // Each level is compared against its previous password separately; for example, changing
        // only the admin password drops ADMIN_LOGIN sessions while USER_LOGIN sessions keep
        // working.
        if (!this.adminPassword.equals(adminPassword)) {
            visitors.removeSessionsWithLevel(Session.AccessLevel.ADMIN_LOGIN);
        }
        this.adminPassword = adminPassword;
        if (!this.userPassword.equals(userPassword)) {
            visitors.removeSessionsWithLevel(Session.AccessLevel.USER_LOGIN);
        }
        this.userPassword = userPassword;
        // Address-based ids would let a client skip the cookie login, so viewer tracking is turned
        // off for good once any password exists.
        if (this.adminPassword.length() > 0 || this.userPassword.length() > 0) {
            viewerTracking = false;
        }
    }

    /**
     * Synchronized like serve(), so a /stats reply never sees a half-applied update.
     */
    public synchronized void setFboxName(String fboxName) {
        this.fboxName = fboxName;
    }

    /**
     * versionCode and versionName are set together under the same lock so getVersion reports a
     * matching pair.
     */
    public synchronized void setVersion(int versionCode, String versionName) {
        this.versionCode = versionCode;
        this.versionName = versionName;
    }

    public void setAudioEnabled(boolean audioEnabled) {
        this.audioEnabled = audioEnabled;
    }

    // HTTP easily supports properties that occur multiple times, but we ignore that possibility
    protected String getPropertyIgnoreCase(Properties params, String property) {
        for (Enumeration<?> e = params.propertyNames(); e.hasMoreElements(); ) {
            String key = (String) e.nextElement();
            if (key.equalsIgnoreCase(property)) {
                return params.getProperty(key);
            }
        }
        return null;
    }

    /**
     * Same case-insensitive scan as getPropertyIgnoreCase but reports only presence, so a
     * parameter sent with an empty value still counts.
     */
    protected Boolean hasPropertyIgnoreCase(Properties params, String property) {
        for (Enumeration<?> e = params.propertyNames(); e.hasMoreElements(); ) {
            String key = (String) e.nextElement();
            if (key.equalsIgnoreCase(property)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Wraps the id and level in a new Session and registers it with the shared LoginManager.
     */
    public void addSession(String sessionId, Session.AccessLevel level) {
        Session session = new Session(sessionId, level);
        visitors.addSession(session);
    }

    public void removeSession(Session session) {
        visitors.removeSession(session);
    }

    /**
     * This method disables FritzAppCam cookie based sessions if a query string parameter is sent,
     * like for example '?NoViewerTracking=1'. The session id is then built from the remote
     * address and the user agent instead of the cookie.
     */
    public String getSessionId(Socket s, Properties headers, Properties params) {
        String ret;
        if (viewerTracking && params != null && getPropertyIgnoreCase(params, "NoViewerTracking") != null) {
            if (s.getRemoteSocketAddress() != null) {
                ret = s.getRemoteSocketAddress().toString().replace(".", "");
                int pos = ret.indexOf(":");
                ret = "nvt" + ((pos > 0) ? ret.substring(0, pos) : ret);
            } else {
                ret = "nvt";
            }
            // Appending the user agent keeps different browsers behind the same address apart.
            if (headers.getProperty("user-agent") != null) {
                ret += headers.getProperty("user-agent");
            }
        } else {
            ret = null;
            // Cookies are split on "; " and the first part carrying the session cookie name with a
            // non-empty value wins.
            String cookie = headers.getProperty("cookie", "");
            if (cookie.length() > 0) {
                String needle = "FRITZAppCam-SID";
                String[] parts = cookie.split("; ");
                for (int i = 0; i < parts.length; i++) {
                    String part = parts[i];
                    // A cookie with an empty value, as set by logout, is skipped, so the client
                    // then counts as having no session.
                    if (!part.startsWith(needle + "=") || part.length() <= needle.length() + 1) {
                        continue;
                    }
                    ret = part.substring(needle.length() + 1);
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * A random UUID followed by the remote address with dots and colons removed, so the id carries
     * no characters that would need escaping in a cookie.
     */
    private String newSessionId(Socket s) {
        String sessionId = UUID.randomUUID().toString();
        if (s.getRemoteSocketAddress() != null) {
            sessionId += s.getRemoteSocketAddress().toString().replace(".", "").replace(":", "");
        }
        return sessionId;
    }

    /**
     * Issues the session cookie and redirects in one 303 reply; the cookie has no path or expiry
     * attributes, and secure is added only over TLS.
     */
    private Response redirectWithCookie(String sessionId, String redirect) {
        Response res = new Response("303 See Other", "text/plain", "");
        res.addHeader("Set-Cookie", "FRITZAppCam-SID=" + sessionId + ((secure) ? "; secure" : ""));
        res.addHeader("Location", redirect);
        return res;
    }

    @Override
    public synchronized Response serve(String uri, String method, Properties headers, Properties params, Properties files, Socket s) {
        Response ret;
        if (stopped) {
            ret = new Response();
        } else {
            // Redirects go to the prefix sent by a forwarding proxy so they stay under the proxied
            // path; without that header they go to "/".
            String pathPrefix = headers.getProperty("x-forwarded-prefix", "/");
            boolean needLogin = adminPassword.length() > 0 || userPassword.length() > 0;

            Session session = null;
            // Only an exact-case NoViewerTracking key is checked here, while getSessionId matches
            // it case-insensitively.
            if (params.getProperty("NoViewerTracking") == null) {
                // jpg and mjpg requests don't use cookie based sessions
                if (uri.endsWith("/picture.jpg") || uri.endsWith("/picture.mjpg")) {
                    // Image URIs get address-based ids so clients that send no cookies still map
                    // to a session; this has effect only while viewerTracking is true.
                    params.put("NoViewerTracking", "100");
                }
            }
            String sessionId = getSessionId(s, headers, params);
            if (sessionId != null) {
                session = visitors.getSession(sessionId);
            }
            // Any request from a known session renews it, before any login or permission decision.
            if (session != null) {
                session.renew();
            }

            if (needLogin) {
                boolean IsLogin = "/login".equalsIgnoreCase(uri);
                // Without a session only /login and URIs under /public get through; everything
                // else gets the login page.
                if (session == null && !IsLogin && !uri.startsWith("/public")) {
                    ret = serveFile("/login.html", headers, "", false);
                    // When the login page itself cannot be served, the client is sent to the path
                    // prefix instead of seeing the error.
                    if (ret.status.equalsIgnoreCase("403 Forbidden")
                            || ret.status.equalsIgnoreCase("404 Not Found")
                            || ret.status.equalsIgnoreCase("400 Bad Request")) {
                        ret = new Response("303 See Other", "text/plain", "");
                        ret.addHeader("Location", pathPrefix);
                    }
                    return ret;
                }
                if (IsLogin) {
                    // An already logged-in client asking for /login is simply redirected to the
                    // prefix.
                    if (session != null) {
                        // present already
                        ret = new Response("303 See Other", "text/plain", "");
                        ret.addHeader("Location", pathPrefix);
                        return ret;
                    }
                    String pw = getPropertyIgnoreCase(params, "pw");
                    if (pw != null) {
                        // Admin level requires a non-empty admin password, so an empty admin
                        // password can never grant admin rights.
                        boolean isAdmin = adminPassword.length() > 0 && pw.equals(adminPassword);
                        if (!(isAdmin || pw.equals(userPassword))) {
                            // wrong password
                            return serveFile("/login.html", headers, "", false);
                        }
                        // A fresh id is issued on login rather than reusing the cookie the client
                        // arrived with, and it reaches the client through the redirect's
                        // Set-Cookie.
                        sessionId = newSessionId(s);
                        addSession(sessionId, isAdmin ? Session.AccessLevel.ADMIN_LOGIN : Session.AccessLevel.USER_LOGIN);
                        return redirectWithCookie(sessionId, pathPrefix);
                    }
                }
                // Logout removes the session if there is one and always overwrites the cookie with
                // an empty value, which getSessionId then ignores.
                if ("/logout".equalsIgnoreCase(uri)) {
                    if (session != null) {
                        removeSession(session);
                    }
                    return redirectWithCookie("", pathPrefix);
                }
            } else {
                // Without passwords every visitor gets an anonymous session: a known id is
                // registered on the spot, and a client without an id is redirected back to the
                // same URI carrying a fresh cookie.
                if (session == null) {
                    if (sessionId != null && sessionId.length() > 0) {
                        // no login needed: the known id becomes an anonymous session
                        addSession(sessionId, Session.AccessLevel.ANONYMOUS_LOGIN);
                        session = visitors.getSession(sessionId);
                    } else {
                        return redirectWithCookie(newSessionId(s), uri);
                    }
                }
                boolean IsLogin = "/login".equalsIgnoreCase(uri);
                boolean IsLogout = "/logout".equalsIgnoreCase(uri);
                // Login and logout have no meaning when no password is set, so both just redirect
                // to the prefix.
                if (IsLogin || IsLogout) {
                    ret = new Response("303 See Other", "text/plain", "");
                    ret.addHeader("Location", pathPrefix);
                    return ret;
                }
            }

            // The session can still be null here in login mode, for /public URIs and /login
            // without a pw parameter, so anonymous is the default.
            Session.AccessLevel accessLevel = Session.AccessLevel.ANONYMOUS_LOGIN;
            if (session != null) {
                accessLevel = session.getAccessLevel();
            }

            // With no passwords all three permissions are true; with passwords a USER_LOGIN
            // session gets gallery and chat but not control, and only ADMIN_LOGIN gets control.
            boolean permission_for_control = (!needLogin || accessLevel == Session.AccessLevel.ADMIN_LOGIN);
            boolean permission_for_gallery = (!needLogin || (accessLevel == Session.AccessLevel.ADMIN_LOGIN || accessLevel == Session.AccessLevel.USER_LOGIN));
            boolean permission_for_chat = (!needLogin || (accessLevel == Session.AccessLevel.ADMIN_LOGIN || accessLevel == Session.AccessLevel.USER_LOGIN));

            // control c&c from webpage
            if (permission_for_control && "/control".equalsIgnoreCase(uri)) {
                String torchParam = getPropertyIgnoreCase(params, "light");
                if (torchParam != null) {
                    de.zalriza.fundamentals.logger.Logger.debug("WebServer", "light control param value = " + torchParam);
                    // Light values other than on and off change nothing but still get the empty
                    // reply.
                    if ("on".equalsIgnoreCase(torchParam)) {
                        app.getCamera().setTorchEnabled(true);
                    } else if ("off".equalsIgnoreCase(torchParam)) {
                        app.getCamera().setTorchEnabled(false);
                    }
                    return new Response();
                }

                if (hasPropertyIgnoreCase(params, "focus")) {
                    app.getCamera().triggerAutoFocus();
                    return new Response();
                }

                String imageQ = getPropertyIgnoreCase(params, "imageQuality");
                if (imageQ != null) {
                    de.zalriza.fundamentals.logger.Logger.debug("WebServer", "img quality control param value = " + imageQ);
                    // The current quality is read first so that an unparsable value re-applies the
                    // existing setting instead of failing.
                    int imageQuality = app.getCamera().getQuality();
                    try {
                        imageQuality = Integer.parseInt(imageQ);
                    } catch (Exception ex) {
                        // nothing to do
                    }
                    app.getCamera().setQuality(imageQuality);
                    return new Response();
                }

                String zoom = getPropertyIgnoreCase(params, "zoom");
                if (zoom != null) {
                    de.zalriza.fundamentals.logger.Logger.debug("WebServer", "zoom control param value = " + zoom);
                    // Same fallback as for quality: a non-numeric zoom re-applies the current
                    // zoom.
                    int zoomValue = app.getCamera().getZoom();
                    try {
                        zoomValue = Integer.parseInt(zoom);
                    } catch (Exception ex) {
                        // nothing to do
                    }
                    app.getCamera().setZoom(zoomValue);
                    return new Response();
                }

                String imgSize = getPropertyIgnoreCase(params, "imageSize");
                if (imgSize != null) {
                    de.zalriza.fundamentals.logger.Logger.debug("WebServer", "img size control param value = " + imgSize);
                    // Only "small" selects LOW; "big" and any other string select HIGH.
                    int imgSizeSel = 0; // 1 small, 2 big
                    if ("small".equalsIgnoreCase(imgSize)) {
                        imgSizeSel = 1;
                    } else if ("big".equalsIgnoreCase(imgSize)) {
                        imgSizeSel = 2;
                    }
                    app.getCamera().setResolution(imgSizeSel == 1 ? CameraControl.ResolutionPreset.LOW : CameraControl.ResolutionPreset.HIGH);
                    return new Response();
                }

                if (hasPropertyIgnoreCase(params, "snapshot")) {
                    app.getCamera().takeSnapshot(null);
                    return new Response();
                }

                String videoRecord = getPropertyIgnoreCase(params, "videoRecord");
                if (videoRecord != null) {
                    de.zalriza.fundamentals.logger.Logger.debug("WebServer", "recording video: duration " + videoRecord);
                    // The value is a duration in seconds; zero, negative or non-numeric values
                    // record nothing but still get the empty reply.
                    int duration = 0;
                    try {
                        duration = Integer.parseInt(videoRecord);
                    } catch (Exception ex) {
                        // nothing to do
                    }
                    if (duration > 0) {
                        // The video file is placed in the gallery directory, so it shows up in
                        // /gallery listings.
                        String recordPath = CameraControl.getGalleryPath() + File.separator + app.getCamera().createVideoName("");
                        boolean wasRecording = false;
                        AudioSampler sampler = app.getAudioSampler();
                        // A running audio sampler is stopped for the length of the video; it is
                        // restarted either by the result listener or right away when recording
                        // fails to start.
                        if (sampler.isRecording()) {
                            // audio sampling is paused while the video is recorded
                            wasRecording = true;
                            sampler.stopRecording();
                        }
                        // The anonymous listener needs a final copy of the flag.
                        final boolean r = wasRecording;
                        VideoRecorder.RecordingResultListener l = null;
                        // When audio was not running no listener is passed, so a failed recording
                        // is then not logged here.
                        if (wasRecording) {
                            l = new VideoRecorder.RecordingResultListener() {
                                @Override
                                public void onResult(boolean success, String errMsg) {
                                    if (r) {
                                        sampler.startRecording();
                                    }
                                    if (!success) {
                                        de.zalriza.fundamentals.logger.Logger.error("WebServer", "could not record video, reason: " + errMsg);
                                    }
                                }
                            };
                        }
                        // The duration is converted to milliseconds, for example videoRecord=10
                        // records for 10000 ms.
                        if (!app.getCamera().startRecording(recordPath, duration * 1000, l)) {
                            if (wasRecording) {
                                sampler.startRecording();
                            }
                        }
                    }
                    return new Response();
                }

            } else if ("/stats".equalsIgnoreCase(uri)) {
                if (hasPropertyIgnoreCase(params, "getTitle")) {
                    String title = app.getCamera().getRawTitle();
                    return new Response("200 OK", "text/plain", title);
                }
                if (hasPropertyIgnoreCase(params, "getNumVisitors")) {
                    // Reports the LoginManager's current session count, which includes anonymous
                    // and address-based sessions.
                    return new Response("200 OK", "text/plain", Integer.toString(visitors.getSessionCount(), 10));
                }
                if (hasPropertyIgnoreCase(params, "getMaxNumVisitors")) {
                    return new Response("200 OK", "text/plain", Integer.toString(visitors.getPeakSessionCount(), 10));
                }
                if (hasPropertyIgnoreCase(params, "getFboxName")) {
                    return new Response("200 OK", "text/plain", fboxName);
                }
                if (hasPropertyIgnoreCase(params, "getVersion")) {
                    // Reported as the version name, a slash and the code, where the code is -1
                    // before setVersion.
                    return new Response("200 OK", "text/plain", versionName + "/" + Integer.toString(versionCode, 10));
                }
                if (hasPropertyIgnoreCase(params, "getNeedLogin")) {
                    return new Response("200 OK", "text/plain", needLogin ? "YES" : "NO");
                }
                if (hasPropertyIgnoreCase(params, "getState")) {
                    String json = getState();
                    return new Response("200 OK", "text/plain", json);
                }
            } else if (permission_for_gallery && "/gallery".equalsIgnoreCase(uri)) {
                // begin and end are positions in the sorted listing, with end exclusive and
                // defaulting to 20; without begin the request falls through to static files.
                String begin = getPropertyIgnoreCase(params, "begin");
                if (begin != null) {
                    String end = getPropertyIgnoreCase(params, "end");
                    if (end == null) {
                        end = "20";
                    }
                    int i_begin = 0;
                    int i_end = 20;
                    // Both values are parsed in one try block, so a non-numeric begin leaves begin
                    // 0 and end 20, while a non-numeric end keeps the parsed begin and end 20.
                    try {
                        i_begin = Integer.valueOf(begin);
                        i_end = Integer.valueOf(end);
                    } catch (Exception ex) {
                        // nothing to do
                    }

                    List<String> contents = resources.list(File.separator + CameraControl.getGalleryDirPath());
                    // pictures and videos are ordered by the part after their "pic_"/"vid_" prefix
                    Collections.sort(contents, new Comparator<Object>() {
                        @Override
                        public int compare(final Object o1, final Object o2) {
                            return compareNames((String) o1, (String) o2);
                        }

                        public int compareNames(String s1, String s2) {
                            if ((s1.startsWith("pic_") || s1.startsWith("vid_"))
                                    && (s2.startsWith("pic_") || s2.startsWith("vid_"))) {
                                return s1.substring(4).compareTo(s2.substring(4));
                            }
                            return s1.compareTo(s2);
                        }
                    });

                    // Keys in the images object count from 0 within the page while count is the
                    // full listing size; for example begin=20, end=40 over 25 files gives keys 0
                    // to 4 for files 20 to 24 and count 25.
                    int imgCount = i_begin;
                    int saveImgCount = 0;
                    String json = "{";
                    json += "\"count\": " + contents.size() + ",";
                    json += "\"images\": " + "{";
                    while (imgCount < contents.size() && imgCount < i_end) {
                        json += "\"" + (saveImgCount) + "\": \"" + contents.get(imgCount) + "\"";
                        // No comma follows the last file of the listing or the last index before
                        // end.
                        if (imgCount != contents.size() - 1 && imgCount < i_end - 1) {
                            json += ",";
                        }
                        imgCount++;
                        saveImgCount++;
                    }
                    json += "  }";
                    json += "}";
                    return new Response("200 OK", "text/plain", json);
                }
            } else if (permission_for_chat && "/chat".equalsIgnoreCase(uri)) {
                // With chat disabled every chat request gets the empty log, {"count": 0}, whatever
                // its parameters.
                if (!chatEnabled) {
                    String json = buildChatLog(-1);
                    return new Response("200 OK", "text/plain", json);
                }

                // Posting takes priority over reading; a post without chatPoster is shown with "?"
                // as its poster.
                String chatMsg = getPropertyIgnoreCase(params, "chatText");
                if (chatMsg != null) {
                    String chatPoster = getPropertyIgnoreCase(params, "chatPoster");
                    if (chatPoster == null) {
                        chatPoster = "?";
                    }
                    addChatMessage(chatPoster, chatMsg);
                    return new Response();
                }
                // getChatLog carries the last message id the client has; a non-numeric value
                // counts as 0 and returns up to the last 50 messages.
                String lastSeen = getPropertyIgnoreCase(params, "getChatLog");
                if (lastSeen != null) {
                    long ls = 0;
                    try {
                        ls = Long.valueOf(lastSeen);
                    } catch (Exception ex) {
                        // nothing to do
                    }
                    int pos = findChatIndex(ls, 50);
                    String json = buildChatLog(pos);
                    return new Response("200 OK", "text/plain", json);
                }
            } else {
                // memory statistics as json, for developer use
                if (uri.equalsIgnoreCase("/devstats")) {
                    // Needs no permission; all four values are in bytes and are sent as JSON
                    // strings.
                    long m1 = java.lang.Runtime.getRuntime().freeMemory();
                    long m2 = java.lang.Runtime.getRuntime().totalMemory();
                    long m3 = java.lang.Runtime.getRuntime().maxMemory();
                    long m4 = Debug.getNativeHeapSize();

                    String json = "";
                    json += "{";
                    json += " \"freeMem\": " + "\"" + m1 + "\"";
                    json += ",";
                    json += " \"totalMem\": " + "\"" + m2 + "\"";
                    json += ",";
                    json += " \"maxMem\": " + "\"" + m3 + "\"";
                    json += ",";
                    json += " \"nativeMem\": " + "\"" + m4 + "\"";
                    json += "}";

                    return new Response("200 OK", "text/plain", json);
                }

                if ("/picture.jpg".equalsIgnoreCase(uri)) {
                    // Enabling capture on each request keeps the camera producing frames for
                    // clients that poll single JPEGs.
                    app.getCamera().setCaptureEnabled(true);
                    if (session != null) {
                        session.setStreaming(true);
                    }

                    Response response = new Response();
                    response.status = "200 OK";
                    response.addHeader("Pragma", "No-Cache");

                    // wait up to five times 200 ms for a frame
                    byte[] frame = null;
                    // Polls up to five times with a 200 ms wait after each miss, so a missing
                    // frame holds the request for about one second before the start image is used.
                    int tries = 5;
                    while (tries-- > 0) {
                        frame = app.getCamera().getFrame();
                        if (frame != null) {
                            break;
                        }
                        // Waiting on the local response object only serves as a timed pause, since
                        // nothing else ever notifies it.
                        synchronized (response) {
                            try {
                                response.wait(200);
                            } catch (InterruptedException e) {
                                // nothing to do
                            }
                        }
                    }
                    if (frame != null && frame.length > 0) {
                        response.data = frame;
                    } else {
                        response.data = loadStartImage();
                    }
                    response.mimeType = "image/jpeg";
                    response.addHeader("ETag", Integer.toHexString(new Random().nextInt()));
                    return response;
                }

                if (uri.equalsIgnoreCase("/picture.mjpg")) {
                    // The session is looked up again so that the streamer is tied to the entry
                    // currently held by the LoginManager.
                    if (sessionId != null) {
                        session = visitors.getSession(sessionId);
                    }


                    String userAgentStr = "";
                    String userAgent = headers.getProperty("user-agent");
                    if (userAgent != null) {
                        userAgentStr = "User-Agent: " + userAgent;
                    } else {
                        userAgentStr = "User-Agent unbekannt";
                    }

                    // Reports an analytics event labelled with the client's user agent, or a fixed
                    // label when the header is absent.
                    Analytics.trackLabeledEvent(app.getAppCam().getString(R.string.category_webserver), app.getAppCam().getString(R.string.action_webserver_mjpg_streaming), userAgentStr);

                    MjpegStreamer streamer = startMjpgStream(s, session);
                    // The session keeps the streamer as a response task so the stream is linked to
                    // its visitor.
                    if (session != null) {
                        session.addResponseTask(streamer);
                    }
                    return null;
                }
                if (uri.equalsIgnoreCase("/favicon.ico")) {
                    Response response = new Response();
                    response.status = "200 OK";
                    response.addHeader("Pragma", "No-Cache");
                    // Read from the same /public resources used for static files, with the same
                    // no-cache headers as the JPEG reply.
                    response.data = readResource("/public/images/favicon.ico");
                    response.mimeType = "image/x-icon";
                    response.addHeader("ETag", Integer.toHexString(new Random().nextInt()));
                    return response;
                }
            }

            ret = serveFile(uri, headers, "", false);

            // Any 403, 404 or 400 from static serving becomes a redirect to the prefix, so clients
            // never see those errors.
            if (ret.status.equalsIgnoreCase("403 Forbidden")
                    || ret.status.equalsIgnoreCase("404 Not Found")
                    || ret.status.equalsIgnoreCase("400 Bad Request")) {
                ret = new Response("303 See Other", "text/plain", "");
                ret.addHeader("Location", pathPrefix);
            }
        }
        return ret;
    }

    /**
     * Returns the resource's bytes, or null when the resource does not exist or available()
     * reports nothing; the stream is closed in every case.
     */
    private byte[] readResource(String path) {
        byte[] frame = null;
        InputStream stream = resources.open(path);
        if (stream == null) {
            de.zalriza.fundamentals.logger.Logger.error("WebServer", "resource does not exist: " + path);
        } else {
            try {
                // The buffer is sized from available() and filled by repeated reads until that
                // many bytes arrive, since one read may return fewer.
                int available = stream.available();
                if (available > 0) {
                    frame = new byte[available];
                    int frameSize = 0;
                    do {
                        int bytesRead = stream.read(frame, frameSize, frame.length - frameSize);
                        frameSize += bytesRead;
                    } while (frameSize < available);
                }
            } catch (IOException e) {
                de.zalriza.fundamentals.logger.Logger.warn("WebServer", "could not read resource " + path + ", reason: " + e.getMessage());
            } finally {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }
        return frame;
    }

    private byte[] loadStartImage() {
        return readResource("/public/images/start.jpg");
    }

    /**
     * Returns "{}" once stop() has cleared app or when there is no camera; otherwise a flat JSON
     * object of camera and visitor state.
     */
    public String getState() {
        String json = "{}";
        if (app != null && app.getCamera() != null) {
            Date date = new Date();
            SimpleDateFormat sdf;
            // New formatters are built on each call because getState is public and can be called
            // outside serve's lock.
            sdf = new SimpleDateFormat("dd.MM.yyyy");
            String currentDate = sdf.format(date);
            sdf = new SimpleDateFormat("HH:mm:ss");
            String currentTime = sdf.format(date);

            json = "";
            json += "{";
            json += " \"appVersion\": " + "\"" + versionName + "\"";
            json += ",";
            json += " \"dateDay\": " + "\"" + currentDate + "\"";
            json += ",";
            json += " \"dateTime\": " + "\"" + currentTime + "\"";
            json += ",";
            json += " \"cameraFPS\": \"" + app.getCamera().getFPS() + "\"";
            json += ",";
            json += " \"cameraLight\": " + ((app.getCamera().isTorchOn()) ? "\"on\"" : "\"off\"");
            json += ",";
            // Quality, zoom and max zoom are bare JSON numbers, while FPS is quoted as a string.
            json += " \"cameraImgQuality\": " + ((app.getCamera().getQuality()));
            json += ",";
            json += " \"cameraImgResolution\": " + ((app.getCamera().getResolutionPreset() == CameraControl.ResolutionPreset.LOW) ? "\"small\"" : "\"big\"");
            json += ",";
            Point p = app.getCamera().getCurrentResolutionSize();
            // Sent as "width,height", for example "1280,720".
            json += " \"cameraImgSize\": " + "\"" + p.x + "," + p.y + "\"";
            json += ",";
            json += " \"cameraMaxZoom\": " + ((app.getCamera().getMaxZoom()));
            json += ",";
            json += " \"cameraZoom\": " + ((app.getCamera().getZoom()));
            json += ",";
            json += " \"cameraRecording\": " + (app.getCamera().isRecording() ? "true" : "false");
            json += ",";
            json += " \"visitorsCount\": " + visitors.getSessionCount();
            json += ",";
            json += " \"visitorsMaxCount\": " + visitors.getPeakSessionCount();
            json += "}";
        }
        return json;
    }

    /**
     * The id is taken before the counter moves, so ids run 1, 2, 3 and are never reused even after
     * old entries are dropped.
     */
    private void addChatMessage(String poster, String msg) {
        ChatMessage rec = new ChatMessage(poster, msg, chatIdCounter);
        chatIdCounter++;
        chatLog.add(rec);
        int cnt = chatLog.size();
        int historySize = 200;
        // Since one message is added per call, dropping a single oldest entry keeps the log at no
        // more than 200.
        if (cnt > historySize) {
            chatLog.remove(0);
        }
    }

    /**
     * Returns the start position for buildChatLog, or -1 when nothing should be sent. For example,
     * with ids 1 to 10 and lastSeenId 10 it returns -1, and with 60 entries and lastSeenId 0 it
     * returns 10, the first of the last 50.
     */
    private int findChatIndex(long lastSeenId, int maxCount) {
        int cnt = chatLog.size();
        int ret;
        if (lastSeenId > 0 && lastSeenId == chatLog.get(cnt - 1).id) {
            // nothing new
            ret = -1;
        } else {
            // The search window is limited to the newest maxCount entries.
            ret = cnt - maxCount;
            if (ret < 0) {
                ret = 0;
            }
            if (lastSeenId != 0) {
                // search from the newest entry down to ret
                for (int i = cnt - 1; i >= ret; i--) {
                    if (chatLog.get(i).id > lastSeenId) {
                        return i;
                    }
                }
                return -1;
            }
        }
        return ret;
    }

    /**
     * A startPos that is negative or past the end yields {"count": 0}; otherwise entries from
     * startPos to the end are keyed by message id with poster, text and a kk:mm:ss time.
     */
    private String buildChatLog(int startPos) {
        int cnt = chatLog.size();
        String json;
        if (startPos >= cnt || startPos < 0) {
            json = "{";
            json += "\"count\": 0";
        } else {
            json = "{";
            // count is the number of entries sent, for example 50 for 60 entries starting at
            // position 10.
            json += "\"count\": " + (cnt - startPos);
            if (cnt > 0) {
                json += ", \"entries\": " + "{";
                for (int i = startPos; i < cnt; i++) {
                    ChatMessage rec = chatLog.get(i);
                    String date = timeFormat.format(rec.createdAt);
                    json += "\"" + rec.id + "\": {";
                    json += "\"poster\": \"" + rec.poster + "\", \"msg\": \"" + rec.msg + "\"," + "\"date\": \"" + date + "\"}";
                    if (i < cnt - 1) {
                        json += ",";
                    }
                }
                json += "}";
            }
        }
        json += "}";
        return json;
    }

    @Override
    public Response serveWebSocket(String uri, String method, Properties headers, Socket socket) {
        Response res;
        if (stopped) {
            res = new Response();
        } else {
            String sessionId = getSessionId(socket, headers, null);
            Session session = visitors.getSession(sessionId);
            if (session == null) {
                // A WebSocket cannot create a session, so the page must have been loaded first to
                // obtain the cookie.
                res = new Response("403 Forbidden", "text/plain", "");
            } else {
                boolean success = false;
                String wsVersion = headers.getProperty("sec-websocket-version", "");
                String wsKey = headers.getProperty("sec-websocket-key", "");
                String hostHeader = headers.getProperty("host", "");
                // The version, key and host headers must all be present and the method must be
                // GET; otherwise the reply is 400.
                if (wsVersion.length() != 0 && wsKey.length() != 0 && method.equalsIgnoreCase("get") && hostHeader.length() != 0) {
                    success = true;
                }
                if (!success) {
                    res = new Response("400 Bad Request", "text/plain", "");
                } else {
                    int wsVersionInt = 0;
                    try {
                        // A non-numeric version is treated as 0 and so gets the 426 reply below.
                        wsVersionInt = Integer.parseInt(wsVersion);
                    } catch (NumberFormatException ex) {
                        // nothing to do
                    }
                    if (wsVersionInt < 13) {
                        res = new Response("426 Upgrade Required", "text/plain", "");
                        // Protocol versions below 13 are refused, and the reply names 13 as the
                        // version to use.
                        res.addHeader("Sec-WebSocket-Version", "13");
                    } else {
                        // The accept value is the base64 of the SHA-1 of the client key joined
                        // with the protocol's fixed GUID, as the WebSocket handshake requires.
                        byte[] wsKeyDigest = Utilities.sha1(wsKey + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11");
                        if (wsKeyDigest == null) {
                            de.zalriza.fundamentals.logger.Logger.warn("WebServer", "could not build sha1 digest!");
                            // A null response is returned when the digest cannot be built.
                            res = null;
                        } else {
                            String wsKeyAccept = Utilities.base64EncodeBytes(wsKeyDigest, true);
                            res = new Response("101 Switching Protocols", "text/plain", "");
                            res.addHeader("Upgrade", "websocket");
                            res.addHeader("Connection", "Upgrade");
                            res.addHeader("Sec-WebSocket-Accept", wsKeyAccept);
                            // The handler is started before it is attached to the session, and it
                            // gets the current audio flag plus the shared LoginManager.
                            WebSocketHandler socketHandler = new WebSocketHandler(socket, sessionId, this, visitors, app);
                            socketHandler.setAudioEnabled(audioEnabled);
                            socketHandler.start();
                            session.addSocketHandler(socketHandler);
                        }
                    }
                }
            }
        }
        return res;
    }

    private MjpegStreamer startMjpgStream(Socket s, Session session) {
        // Pre-increment makes the first stream id 1.
        final long streamId = ++streamCounter;

        app.getCamera().setCaptureEnabled(true);

        // The start image is used whenever the camera has no frame to send.
        MjpegStreamer stream = MjpegStreamer.create(app, s, this).setFallbackFrame(loadStartImage()).setSession(session);

        // The callback runs when the stream ends and only updates the stream count and the log.
        stream.start(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                activeStreams--;
                de.zalriza.fundamentals.logger.Logger.debug("WebServer", "stopping mjpg stream " + streamId + ", total streams left: " + activeStreams);
                return null;
            }
        });
        activeStreams++;
        de.zalriza.fundamentals.logger.Logger.debug("WebServer", "starting mjpg stream " + streamId + ", total streams: " + activeStreams);

        return stream;
    }
}
