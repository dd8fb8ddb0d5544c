/*
 * Starts a websocket listener on a configurable port when the plug-in starts, and logs each
 * connection's open and close and any error, while incoming messages are ignored. Subclasses pass
 * their own default port through the protected constructor and rename themselves through getName,
 * which every log line uses.
 */
package com.veldano.server.html5.websockets;

import java.net.InetSocketAddress;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.red5.logging.Red5LoggerFactory;
import org.red5.server.plugin.Red5Plugin;
import org.slf4j.Logger;

/**
 * Accepts incoming websocket connections on its port.
 */
public class Websockets extends Red5Plugin {

    private static Logger log = Red5LoggerFactory.getLogger(Websockets.class);

    /**
     * Read only in doStart, so setPort takes effect only when it is called before the start.
     */
    private int port;

    /**
     * Listens on the default websocket port, 6262.
     */
    public Websockets() {
        this(6262);
    }

    /**
     * @param port the default port
     */
    protected Websockets(int port) {
        this.port = port;
    }

    /**
     * @param port the port to listen on
     */
    public void setPort(int port) {
        this.port = port;
    }

    @Override
    public String getName() {
        return "websockets";
    }

    @Override
    public void doStart() {
        log.info("{} listening on port {}", getName(), port);
        // No reference to the server is kept, and start runs it on a thread of its own, so doStart
        // returns at once.
        new WebSocketServer(new InetSocketAddress(port)) {

            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                log.info("{} connection opened: {}", getName(), conn.getRemoteSocketAddress());
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                log.info("{} connection closed: {}", getName(), conn.getRemoteSocketAddress());
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
            }

            @Override
            public void onError(WebSocket conn, Exception e) {
                // Passing the exception after the single placeholder's argument makes the logger
                // print its stack trace.
                log.warn("{} error", getName(), e);
            }

            @Override
            public void onStart() {
            }

        }.start();
    }

}
