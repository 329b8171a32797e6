package de.zalriza.android.fritzappcam.webserver;

import android.os.Handler;

import de.zalriza.android.fritzappcam.CameraAppComponents;
import de.zalriza.fundamentals.logger.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Cleans up expired sessions every 5 s. run re-posts itself through the Handler until shutdown.
 */
public class LoginManager implements Runnable {

    private CameraAppComponents appContext;

    private final Map<String, Session> sessions = new HashMap<>();

    private long sessionTimeoutMs = 0;

    private long streamingTimeoutMs = 0;

    private boolean shutdownFlag = false;

    private int cleanupIntervalMs = 5000;

    private int lastStreamingCount = 0;

    /**
     * Bound to the Looper of the constructing thread, so the constructor must run on a thread that
     * has one.
     */
    private final Handler handler = new Handler();

    private int peakSessionCount = 0;

    /**
     * CTOR.
     * Initializes this session manager and removes all already expired records from the list.
     *
     * @param server             parent server instance
     * @param sessionTimeoutMs   session timeout in ms
     * @param streamingTimeoutMs tolerance period in ms for a normal session timeout when there is some streaming activity
     */
    public LoginManager(WebServer server, CameraAppComponents appContext, long sessionTimeoutMs, long streamingTimeoutMs) {
        // appContext must be set before the cleanupExpired call below, which uses it and starts
        // the periodic schedule.
        this.appContext = appContext;
        this.sessionTimeoutMs = sessionTimeoutMs;
        this.streamingTimeoutMs = streamingTimeoutMs;

        // clean up immediately; runs in current thread...
        cleanupExpired();
    }

    /**
     * Puts the session into the session list.
     *
     * @param session session to store
     */
    public void addSession(Session session) {
        synchronized (this.sessions) {
            this.sessions.put(session.getSid(), session);
            // The peak is updated under the same lock as the map. It only ever grows; removals do
            // not lower it.
            if (this.sessions.size() > this.peakSessionCount) {
                this.peakSessionCount = this.sessions.size();
            }
        }
    }

    /**
     * Removes the session with the given id from the session list.
     *
     * @param sid session browser id
     */
    public void removeSessionById(String sid) {
        synchronized (this.sessions) {
            if (this.sessions.containsKey(sid)) {
                // Sockets and streamers are stopped before the session leaves the map.
                Session session = this.sessions.get(sid);
                session.closeSockets();
                session.cancelResponseTasks();
                this.sessions.remove(sid);
            }
        }
    }

    /**
     * Removes the session with the given id from the session list.
     *
     * @param session session to remove
     */
    public void removeSession(Session session) {
        if (session != null) {
            removeSessionById(session.getSid());
        }
    }

    public Session getSession(String sid) {
        Session result;
        synchronized (this.sessions) {
            if (this.sessions.containsKey(sid)) {
                result = this.sessions.get(sid);
            } else {
                result = null;
            }
        }
        return result;
    }

    public int getSessionCount() {
        synchronized (this.sessions) {
            return this.sessions.size();
        }
    }

    /**
     * @return return the peak of simultaneously active sessions until now
     */
    public int getPeakSessionCount() {
        return this.peakSessionCount;
    }

    /**
     * Removes all sessions with the given level
     *
     * @param level target level
     */
    public void removeSessionsWithLevel(Session.AccessLevel level) {
        synchronized (this.sessions) {
            Iterator<Map.Entry<String, Session>> iter = this.sessions.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, Session> entry = iter.next();
                if (entry.getValue().getAccessLevel() == level) {
                    entry.getValue().closeSockets();
                    entry.getValue().cancelResponseTasks();
                    // Removal goes through the iterator so the iteration stays valid.
                    iter.remove();
                }
            }
        }
    }

    /**
     * Empties the session record list and cancels all registered web socket handlers.
     */
    public void shutdown() {
        Logger.info("WebServer/LoginManager", "shutting down the web server ...");

        // Set before the context is cleared, so a pending cleanup run returns early and does not
        // re-post itself.
        this.shutdownFlag = true;
        synchronized (this.sessions) {
            for (Session session : this.sessions.values()) {
                session.closeSockets();
                session.cancelResponseTasks();
            }
            this.sessions.clear();
        }

        // remove app context, so this instance can no longer be used as soon as the server
        // was gone.
        this.appContext = null;

        Logger.info("WebServer/LoginManager", "web server was shut down");
    }

    /**
     * Removes all timed out session records from the record list.
     */
    public void cleanupExpired() {
        // After shutdown, returning here also ends the Handler cycle.
        if (this.shutdownFlag == true) return;

        int streamingCount = 0;

        synchronized (this.sessions) {
            Iterator<Map.Entry<String, Session>> iter = sessions.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, Session> entry = iter.next();
                Session session = entry.getValue();

                // do some cleaning work...
                session.pruneSockets();

                boolean activeSockets = session.hasActiveSocket();
                boolean streaming = session.isStreamingWithin(streamingTimeoutMs);

                // A session is kept while it is unexpired, has streamed within streamingTimeoutMs,
                // or has an active audio socket.
                if (session.isExpired(sessionTimeoutMs) && streaming == false && activeSockets == false) {
                    session.closeSockets();
                    session.cancelResponseTasks();
                    iter.remove();
                    Logger.debug("WebServer/LoginManager", "sid expired: " + session.getSid());
                }

                // Only sessions that are kept can be counted, since streaming ones are never
                // removed.
                if (streaming) {
                    streamingCount++;
                }
            }
        }

        // true is sent on every cycle while streaming; false is sent once, on the change to zero.
        if (streamingCount > 0) {
            this.appContext.getCamera().setCaptureEnabled(true);
        } else if (this.lastStreamingCount > 0 && streamingCount == 0) {
            this.appContext.getCamera().setCaptureEnabled(false);
        }
        this.lastStreamingCount = streamingCount;
        // Reports the count after this cycle's removals.
        this.appContext.getAppCam().setVisitorCount(this.getSessionCount());

        // re-schedule
        this.handler.postDelayed(this, this.cleanupIntervalMs);
    }

    @Override
    public void run() {
        cleanupExpired();
    }
}
