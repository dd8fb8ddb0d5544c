/*
 * Drives the licence flow through one pluginator, which @BeforeAll starts once for both tests. The
 * tests cover a refusal from a local HTTP server, the audit of activators against the latest
 * validation, the run of failures in a row that ends in limited mode, and a licence server that
 * cannot be reached.
 */
package com.veldano.activation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.veldano.license.LicenseManager;
import com.veldano.plugin.ProbePlugin;
import com.veldano.server.stream.VeldaNoConnManager;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.red5.server.net.rtmp.RTMPConnection;
import org.red5.server.net.rtmp.RTMPHandler;
import org.red5.server.net.rtmp.RTMPMinaConnection;
import org.springframework.context.support.StaticApplicationContext;

class LicenceIT {

    private static ProPluginator pluginator;

    @BeforeAll
    static void start() throws Exception {
        pluginator = Harness.start(null);
    }

    private static void fail(int times) {
        for (int i = 0; i < times; i++) {
            pluginator.notifyPlugins("false");
        }
    }

    @Test
    void refusedLicenceStartsNoPluginAndEndsInLimitedModeAt384FailuresInARow() throws Exception {
        ProbePlugin probe = new ProbePlugin();
        VeldaNoConnManager connManager = VeldaNoConnManager.getInstance();
        StaticApplicationContext rtmpContext = new StaticApplicationContext();
        rtmpContext.registerPrototype("rtmpMinaConnection", RTMPMinaConnection.class);
        connManager.setApplicationContext(rtmpContext);
        // Two connections are built through the manager's context and each is given a handler, so
        // limited mode has registered connections to close.
        List<RTMPConnection> connections = List.of(connManager.createConnection(RTMPMinaConnection.class),
                connManager.createConnection(RTMPMinaConnection.class));
        connections.forEach(connection -> connection.setHandler(new RTMPHandler()));
        // the licence server's refusal is the first validation and the first failure
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            // performLicenseCheck splits this answer on whitespace: false goes to notifyPlugins,
            // and startup becomes the licence type.
            exchange.getResponseBody().write("false startup".getBytes());
            exchange.close();
        });
        server.start();
        System.setProperty("veldano.license.url", "http://localhost:" + server.getAddress().getPort() + "/");
        LicenseManager manager = LicenseManager.getInstance();
        manager.performLicenseCheck();
        server.stop(0);
        assertTrue(Harness.logged().contains("Plugin validation failed 1 times"));
        assertTrue(ProbePlugin.started.isEmpty());
        assertEquals("startup", manager.getLicenseType());
        // the audit accepts only the latest validation
        assertTrue(pluginator.audit(probe));
        // Changing the key after the validation makes the activator differ, and the audit is then
        // expected to refuse it.
        probe.setKey("true".getBytes());
        assertFalse(pluginator.audit(probe));
        // a success in between resets the count
        fail(382);
        pluginator.notifyPlugins("true");
        fail(1);
        assertEquals(2, connManager.getAllConnections().size());
        assertFalse(connections.get(0).isClosed());
        // 1 + 383 makes 384 failures in a row, which is expected to reset the licence type and to
        // close and remove both connections.
        fail(383);
        assertEquals("unlicensed", manager.getLicenseType());
        assertTrue(connManager.getAllConnections().isEmpty());
        assertTrue(connections.stream().allMatch(RTMPConnection::isClosed));
        assertTrue(ProbePlugin.started.isEmpty());
    }

    @Test
    void unreachableLicenceServerFailsTheCheck() throws Exception {
        int closedPort;
        // Binding port 0 and then closing the socket gives a port that is very likely free, so the
        // connection gets refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("veldano.license.url", "http://localhost:" + closedPort + "/");
        LicenseManager.getInstance().performLicenseCheck();
        assertTrue(Harness.logged().contains("Check failed"));
    }

}
