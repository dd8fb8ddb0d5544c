package com.veldano.server.secondscreen.plugin;

import com.veldano.server.html5.websockets.Websockets;

/**
 * Accepts incoming second-screen client connections, by default on port 8088.
 */
public class SecondScreen extends Websockets {

    /**
     * Listens on the default second-screen port, 8088.
     */
    public SecondScreen() {
        // Only the default differs; setPort still replaces it before start.
        super(8088);
    }

    @Override
    public String getName() {
        return "secondscreen";
    }

}
