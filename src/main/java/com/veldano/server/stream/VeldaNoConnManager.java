package com.veldano.server.stream;

import org.red5.server.net.rtmp.RTMPConnManager;
import org.red5.server.net.rtmp.RTMPConnection;

/**
 * The server's RTMP connection manager.
 */
public class VeldaNoConnManager extends RTMPConnManager {

    /**
     * The single manager; getInstance always returns this object.
     */
    private static final VeldaNoConnManager connManager = new VeldaNoConnManager();

    /**
     * @return the one connection manager
     */
    public static VeldaNoConnManager getInstance() {
        return connManager;
    }

    /**
     * Removes a connection by its session id.
     *
     * @param conn the connection
     * @return the removed connection, or null
     */
    public static RTMPConnection removeConnection(RTMPConnection conn) {
        // Removes by session id, so conn must not be null; any connection stored under the same id
        // is removed.
        return connManager.removeConnection(conn.getSessionId());
    }

}
