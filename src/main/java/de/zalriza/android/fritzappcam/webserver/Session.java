package de.zalriza.android.fritzappcam.webserver;

import de.zalriza.android.fritzappcam.Utilities;
import de.zalriza.fundamentals.logger.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * One record per browser sid. It holds the access level, activity timestamps, and the socket
 * handlers and MJPEG streamers that are stopped when the session ends.
 */
public class Session {

    public enum AccessLevel {
        UNKNOWN,
        ADMIN_LOGIN,
        USER_LOGIN,
        ANONYMOUS_LOGIN,
    }

    /**
     * Reset by renew, so expiry counts from the last renewal rather than from the login.
     */
    private long renewedAt = 0;

    private long streamingFlaggedAt = 0;

    private AccessLevel accessLevel = AccessLevel.UNKNOWN;

    private String sid = "";

    private boolean streaming = false;

    private List<WebSocketHandler> socketHandlers = new ArrayList<>();

    private List<MjpegStreamer> responseTasks = new ArrayList<>();

    /**
     * CTOR.
     *
     * @param sid         session browser id
     * @param accessLevel access level
     */
    public Session(String sid, AccessLevel accessLevel) {
        this.sid = sid;
        this.accessLevel = accessLevel;
        this.renewedAt = Utilities.nowMillis();
    }

    /**
     * Returns the browser session id.
     *
     * @return sid
     */
    public String getSid() {
        return this.sid;
    }

    /**
     * Sets the renewal time of this session record to now.
     */
    public void renew() {
        this.renewedAt = Utilities.nowMillis();
    }

    /**
     * Returns the access level on this session record.
     *
     * @return access level
     */
    public AccessLevel getAccessLevel() {
        return this.accessLevel;
    }

    /**
     * Stores that it is streaming something.
     *
     * @param b true -> is streaming
     */
    public void setStreaming(boolean b) {
        this.streaming = b;
        // The timestamp is refreshed on every call. A streamer calling this each frame keeps
        // isStreamingWithin true until it stops.
        this.streamingFlaggedAt = Utilities.nowMillis();
    }

    /**
     * if it is streaming within the last time span.
     *
     * @param timeSpanMs max. time span in milliseconds
     * @return true, if streaming was flagged within the time span
     */
    public boolean isStreamingWithin(long timeSpanMs) {
        if (this.streaming) {
            long now = Utilities.nowMillis();
            // The boundary is inclusive: exactly timeSpanMs still counts as streaming.
            if (now - this.streamingFlaggedAt <= timeSpanMs) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true, if there are active web sockets
     */
    public boolean hasActiveSocket() {
        boolean hasActiveSockets = false;
        synchronized (this.socketHandlers) {
            for (WebSocketHandler handler : socketHandlers) {
                // Only handlers with active audio count; an open socket without audio does not keep
                // the session alive.
                if (handler.isAudioActive()) {
                    hasActiveSockets = true;
                    break;
                }
            }
        }

        return hasActiveSockets;
    }

    /**
     * Is this session timed out?
     *
     * @param timeoutMs session timeout in ms
     * @return true, if the session is older than the timeout
     */
    public boolean isExpired(long timeoutMs) {
        long now = Utilities.nowMillis();
        // Strictly greater, so a session exactly timeoutMs old is not expired yet.
        return now - this.renewedAt > timeoutMs;
    }

    /**
     * Adds the socket handler, which is already running.
     *
     * @param handler started socket handler
     */
    public void addSocketHandler(WebSocketHandler handler) {
        synchronized (this.socketHandlers) {
            this.socketHandlers.add(handler);
        }
    }

    /**
     * Stops all registered sockets for this session record and removes all
     * handler instances in the list.
     */
    public void closeSockets() {
        // Locks the same list as add and prune, so iteration never sees a concurrent change.
        synchronized (this.socketHandlers) {
            for (WebSocketHandler handler : this.socketHandlers) {
                handler.stop();
            }
            this.socketHandlers.clear();
        }
    }

    /**
     * Removes already stopped web socket handlers from the list.
     */
    public void pruneSockets() {
        synchronized (this.socketHandlers) {
            Iterator<WebSocketHandler> iter = this.socketHandlers.iterator();
            while (iter.hasNext()) {
                WebSocketHandler handler = iter.next();
                if (handler.isStopped()) {
                    Logger.info("WebServer/LoginInfo", "gc stopped websocket handler");
                    // Removal goes through the iterator; removing from the list directly would
                    // throw ConcurrentModificationException.
                    iter.remove();
                }
            }
        }
    }

    /**
     * Adds a response thread instance, which is already running.
     *
     * @param task started response (streamer) thread
     */
    public void addResponseTask(MjpegStreamer task) {
        synchronized (this.responseTasks) {
            this.responseTasks.add(task);
        }
    }

    /**
     * Stops all registered response tasks for this session record and removes all
     * task instances in the queue.
     */
    public void cancelResponseTasks() {
        // Locks the same list as addResponseTask, for the same reason as the socket list.
        synchronized (this.responseTasks) {
            for (MjpegStreamer task : this.responseTasks) {
                task.stop();
            }
            this.responseTasks.clear();
        }
    }
}
