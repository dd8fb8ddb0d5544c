package com.veldano.activation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldano.plugin.VeldaNoPlugin;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

class HostIT {

    /**
     * A professional plug-in whose stop fails, loaded by the host from a jar of its own.
     */
    public static class FailingStop extends VeldaNoPlugin {

        @Override
        public String getName() {
            return "FailingStop";
        }

        @Override
        public void doStartProPlugin(ApplicationContext configContext) {
        }

        @Override
        public void doStopProPlugin() {
            // This marker line is what the test counts in the host log once stopping begins.
            System.out.println("FailingStop stopped");
            throw new IllegalStateException("stop failed");
        }

    }

    private static final String JAVA = Paths.get(System.getProperty("java.home"), "bin", "java").toString();

    /**
     * The built host home under target, whose lib, conf, service jar and packaged plug-in jar
     * every run shares; the temporary root only receives copies and the log.
     */
    private static final Path HOME = Paths.get("target/red5").toAbsolutePath();

    private static String awaitLine(Path log, String line) throws Exception {
        // Polls every 100 ms for 300 rounds, so a line has about 30 seconds to appear; the log
        // file may not exist yet at first.
        for (int i = 0; i < 300; i++) {
            String output = Files.exists(log) ? Files.readString(log) : "";
            if (output.contains(line)) {
                return output;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("not logged: " + line);
    }

    private static byte[] pluginJar(Class<?> main) throws Exception {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // Names the class that the host loads as the plug-in's entry point.
        manifest.getMainAttributes().putValue("Red5-Plugin-Main-Class", main.getName());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(bytes, manifest)) {
            String entry = main.getName().replace('.', '/') + ".class";
            jar.putNextEntry(new JarEntry(entry));
            // Only this one class file goes into the jar, read from the test classpath, so its
            // superclass has to be found elsewhere when it is loaded.
            jar.write(main.getResourceAsStream("/" + entry).readAllBytes());
        }
        return bytes.toByteArray();
    }

    @Test
    void hostStartsThePluginAndItsStopEndsTheServer() throws Exception {
        // a Red5 home with the packaged plug-in beside two professional plug-ins whose stop fails
        Path root = Files.createTempDirectory("red5 home");
        Path plugins = Files.createDirectories(root.resolve("plugins"));
        Files.copy(HOME.resolve("plugins/veldano-activation-1.0.0.jar"), plugins.resolve("pro.jar"));
        Files.write(plugins.resolve("failing-a.jar"), pluginJar(FailingStop.class));
        Files.write(plugins.resolve("failing-b.jar"), pluginJar(FailingStop.class));
        Process licenceServer = new ProcessBuilder(JAVA, "stubs/LicenseServer.java", "5080").inheritIO().start();
        Path log = root.resolve("red5.log");
        Process host = new ProcessBuilder(JAVA, "-Dred5.root=" + root, "-Dred5.lib_root=" + HOME.resolve("lib"),
                "-Dred5.config_root=" + HOME.resolve("conf"), "-Dveldano.license.url=http://localhost:5080/", "-cp",
                HOME.resolve("red5-service.jar").toString(), "org.red5.server.Bootstrap").directory(root.toFile()).redirectErrorStream(true)
                .redirectOutput(log.toFile()).start();
        try {
            String started = awaitLine(log, "Plugination activation waiting for server to settle...");
            assertTrue(started.contains("Starting Red5 Professional, pluginator version 1.0.0"));
            assertTrue(started.contains("pro: 1.3.17"));
            assertTrue(Harness.acceptsWebsocket(6262));
            assertTrue(Harness.acceptsWebsocket(8088));
            awaitLine(log, "Plugin validation failed 1 times");
            new ProcessBuilder(JAVA, "-cp", HOME.resolve("red5-service.jar").toString(), "org.red5.server.Shutdown", "9999")
                    .directory(root.toFile()).inheritIO().start().waitFor();
            assertTrue(host.waitFor(60, TimeUnit.SECONDS));
            assertEquals(0, host.exitValue());
            String stopped = Files.readString(log);
            // Only the output after the stopping line is counted; split with limit -1 keeps
            // trailing empty pieces, so pieces minus one is exactly the number of markers, two for
            // the two jars.
            String stopping = stopped.substring(stopped.indexOf("Stopping Red5 Professional"));
            assertEquals(2, stopping.split("FailingStop stopped", -1).length - 1);
        } finally {
            host.destroyForcibly();
            licenceServer.destroy();
        }
    }

}
