/*
 * Checks that the websocket and second-screen listeners bind the ports set in the configuration,
 * and that turning second screen off leaves its port closed.
 */
package com.veldano.activation;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ConnectException;
import java.net.Socket;

import org.junit.jupiter.api.Test;

class ListenersIT {

    private static String configuration(String properties) {
        return "<bean id=\"configuration\" class=\"com.veldano.activation.VeldaNoConfiguration\">" + properties + "</bean>";
    }

    @Test
    void listenersTakeTheConfiguredPortsAndStayClosedWhenDisabled() throws Exception {
        // Uses ports apart from the defaults, 6262 and 8088.
        Harness.start(configuration("<property name=\"websocketPort\" value=\"16262\"/><property name=\"secondScreenPort\" value=\"18088\"/>"));
        assertTrue(Harness.acceptsWebsocket(16262));
        assertTrue(Harness.acceptsWebsocket(18088));
        // New ports keep this start apart from the listeners of the first start.
        Harness.start(configuration("<property name=\"websocketPort\" value=\"16263\"/><property name=\"secondScreenPort\" value=\"18089\"/>"
                + "<property name=\"secondscreen\" value=\"false\"/>"));
        assertTrue(Harness.acceptsWebsocket(16263));
        // A plain socket connect is refused when nothing listens, which is the result expected for
        // the disabled second screen.
        assertThrows(ConnectException.class, () -> new Socket("localhost", 18089).close());
    }

}
