package com.veldano.activation;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

/**
 * Starts the plug-in as the host does, under a temporary red5.root, and keeps what it logs.
 */
final class Harness {

    /**
     * One appender for the whole JVM, so logged() also holds messages from earlier tests;
     * assertions only use contains.
     */
    private static final ListAppender<ILoggingEvent> logs = new ListAppender<>();

    static {
        // A logback appender records nothing until it is started.
        logs.start();
        ((Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME)).addAppender(logs);
    }

    /**
     * Runs doStart with conf/veldano-activation.xml holding the given beans, or with none (the bundled copy).
     */
    static ProPluginator start(String beans) throws Exception {
        // A fresh root on each call. red5.root is process-wide, so the latest start wins.
        Path root = Files.createTempDirectory("red5");
        // With null, no conf file is written and the bundled copy is used.
        if (beans != null) {
            Files.createDirectories(root.resolve("conf"));
            Files.writeString(root.resolve("conf/veldano-activation.xml"), "<beans xmlns=\"http://www.springframework.org/schema/beans\" "
                    + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.springframework.org/schema/beans "
                    + "http://www.springframework.org/schema/beans/spring-beans.xsd\">" + beans + "</beans>");
        }
        System.setProperty("red5.root", root.toString());
        ProPluginator pluginator = new ProPluginator();
        pluginator.doStart();
        return pluginator;
    }

    /**
     * @return whether a websocket client gets connected to the port within 10 seconds
     */
    static boolean acceptsWebsocket(int port) throws Exception {
        // Up to 10 tries, each a 1-second connect followed by a 1-second pause.
        for (int i = 0; i < 10; i++) {
            WebSocketClient client = new WebSocketClient(new URI("ws://localhost:" + port + "/")) {

                public void onOpen(ServerHandshake handshake) {
                }

                public void onMessage(String message) {
                }

                public void onClose(int code, String reason, boolean remote) {
                }

                public void onError(Exception e) {
                }

            };
            // Returns false both on timeout and on refusal, so a listener that is still starting
            // gets another try.
            if (client.connectBlocking(1, TimeUnit.SECONDS)) {
                // the client closes first, so the listener's port is not left waiting
                client.getSocket().close();
                return true;
            }
            Thread.sleep(1000);
        }
        return false;
    }

    /**
     * @return every message logged so far, with the class and message of its exception
     */
    static String logged() {
        List<ILoggingEvent> events;
        // Appends to a logback appender are synchronized on the appender, so this lock keeps the
        // list from changing during the copy.
        synchronized (logs) {
            events = List.copyOf(logs.list);
        }
        // The exception's class and message are added, so tests can match text such as
        // "ClassNotFoundException: name".
        return events.stream().map(e -> e.getFormattedMessage() + (e.getThrowableProxy() == null ? ""
                : " " + e.getThrowableProxy().getClassName() + ": " + e.getThrowableProxy().getMessage())).collect(Collectors.joining("\n"));
    }

}
