package com.veldano.server.stream;

import org.red5.logging.Red5LoggerFactory;
import org.slf4j.Logger;

/**
 * Debug output of the plug-in.
 */
public class VeldaNoIO {

    private static Logger log = Red5LoggerFactory.getLogger(VeldaNoIO.class);

    /**
     * @param message written to the debug log
     */
    public static void debug(String message) {
        // Written at debug level, so it shows only when that level is enabled.
        log.debug(message);
    }

}
