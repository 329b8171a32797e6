package de.zalriza.android.fritzappcam.webserver;

import de.zalriza.android.fritzappcam.CameraAppComponents;
import de.zalriza.android.fritzappcam.Utilities;
import de.zalriza.fundamentals.logger.Logger;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.Callable;

/**
 * Streams the MJPEG stream via the supplied socket.
 */
public class MjpegStreamer implements Runnable {

    /**
     * Socket instance to write the response to.
     */
    private Socket socket;

    /**
     * Frame which is sent when the camera provides none.
     */
    private byte[] fallbackFrame;

    /**
     * Server instance this streamer belongs to.
     */
    private WebServer server;

    /**
     * Session record which shall be updated with information
     * during the mjpeg streaming.
     */
    private Session session;

    /**
     * Streaming can be cancelled from another thread.
     */
    private boolean stopped;

    /**
     * Invoked when this writer was closed and stopped.
     */
    private Callable<Void> onClose;

    private CameraAppComponents appContext;

    /**
     * Helper constructor.
     */
    private MjpegStreamer() {
    }

    /**
     * Creates a new mjpeg streaming service.
     *
     * @param socket output route to the browser consumer
     * @param server server instance this streamer belongs to
     */
    public static MjpegStreamer create(CameraAppComponents context, Socket socket, WebServer server) {
        // The constructor is private, so instances come only from here. The fallback frame and
        // session are set through the setters before start.
        MjpegStreamer result = new MjpegStreamer();
        result.appContext = context;
        result.socket = socket;
        result.server = server;
        return result;
    }

    /**
     * Stores the fallback frame, if the camera has no frame to privide.
     *
     * @param data raw jpeg image of the fallback frame
     * @return builder stule return value
     */
    public MjpegStreamer setFallbackFrame(byte[] data) {
        this.fallbackFrame = data;
        return this;
    }

    /**
     * Registers the current logged in session, which is regularly renewed
     * and flagged as streaming.
     *
     * @param session current session
     * @return builder style return value
     */
    public MjpegStreamer setSession(Session session) {
        this.session = session;
        return this;
    }

    /**
     * Starts the streaming in a new thread.
     *
     * @param onClose optional callback for notifying other services that this writer was closed.
     */
    public void start(Callable<Void> onClose) {
        this.onClose = onClose;
        // Each streamer runs on its own thread; start must be called only once.
        new Thread(this).start();
    }

    /**
     * Cancels the streaming.
     */
    public void stop() {
        // Takes effect before the next frame is sent; the socket is closed when run ends.
        this.stopped = true;
    }

    @Override
    public void run() {
        try {
            // Frames are sent only once the multipart header has been sent.
            if (sendHeader() == true) {
                streamFrames();
            } else {
                Logger.info("MJPGStream", "could not send response to an mjpg request");
            }
        } catch (Throwable throwable) {
            // Any error ends the stream; finally still closes the socket and calls onClose.
            Logger.error("MJPGStream", "a problem occurred in mjpg server, reason: " + throwable.getMessage());
        } finally {
            closeSocket();
        }
    }

    /**
     * Sends the HTTP header and doc head for the mjpeg stream.
     *
     * @return true, if the mjpeg header could be pushed to the client
     */
    private boolean sendHeader() {
        HttpServer.Response response = new HttpServer.Response();
        response.status = "200 OK";
        response.addHeader("Connection", "close");
        response.addHeader("Server", "FRITZ!App Cam MJPG-Streamer/" + Utilities.getVersionName(appContext.getAppCam()));
        response.addHeader("Pragma", "No-Cache");
        response.addHeader("Cache-Control", "no-store, no-cache, must-revalidate, pre-check=0, post-check=0, max-age=0");
        // This boundary must match the one passed for every frame in sendFrame.
        response.mimeType = "multipart/x-mixed-replace;boundary=---imageboundary---";
        return WebServer.sendResponse(this.socket, response.status, response.mimeType, "", response.headers, response.data);
    }

    /**
     * Continuously pushes the next frame until the client disconnects.
     */
    private void streamFrames() {

        // calculate frame interval
        long interval = (long) (1000.0f / this.appContext.getCamera().getFPS());

        // At 10 fps the interval is 100 ms. The loop renews the session and sleeps before each
        // frame, and ends when stopped or when sending fails.
        do {
            if (this.session != null) {
                // Renewing on every frame keeps LoginManager from expiring a session that is
                // streaming.
                this.session.setStreaming(true);
                this.session.renew();
            }
            try {
                Thread.sleep(interval);
            } catch (InterruptedException ignore) {
            }
        } while (this.stopped == false && sendFrame());
    }

    /**
     * Sends the next frame to the client browser.
     *
     * @return true, if the frame could be sent
     */
    private boolean sendFrame() {
        HttpServer.Response response = new HttpServer.Response();
        response.mimeType = "image/jpeg";
        response.data = nextFrame();
        response.addHeader("X-Timestamp", "0.00000");
        // The body must not be null, so a fallback frame is needed whenever the camera can return
        // nothing.
        response.addHeader("Content-Length", "" + response.data.length);
        return WebServer.sendResponse(this.socket, response.status, response.mimeType, "---imageboundary---", response.headers, response.data);
    }

    /**
     * Gets the next frame, which can be pushed to the client.
     *
     * @return final frame data
     */
    private byte[] nextFrame() {
        byte[] data = null;

        // maximum retries: 5
        int retries = 5;
        // Up to 5 tries 200 ms apart; at most 1000 ms is spent waiting, on top of the frame
        // interval.
        while (retries-- > 0) {
            data = this.appContext.getCamera().getFrame();
            if (data == null) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ignore) {
                }
            } else {
                break;
            }
        }

        // if nothing could be found, send the fallback frame
        if (data == null || data.length == 0) {
            // An empty array from the camera is also replaced by the fallback frame.
            data = this.fallbackFrame;
        }

        return data;
    }

    /**
     * Closes the streaming socket.
     */
    private void closeSocket() {
        try {
            this.socket.close();
        } catch (IOException ignore) {
        }

        if (this.onClose != null) {
            try {
                // Runs on the streamer thread after the socket is closed; exceptions are only
                // logged.
                this.onClose.call();
            } catch (Exception ex) {
                Logger.error("MJPGStream", "a problem occurred while closing mjpg server, reason: " + ex.getMessage());
            }
        }
    }
}
