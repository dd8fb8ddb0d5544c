package com.veldano.plugin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.context.ApplicationContext;

/**
 * A professional plug-in for the tests: records the configuration context of each start, and each stop.
 */
public class ProbePlugin extends VeldaNoPlugin {

    /**
     * Static and never cleared here, so the lists collect entries from every test in the JVM.
     */
    public static final List<ApplicationContext> started = new CopyOnWriteArrayList<>();

    public static final List<ProbePlugin> stopped = new CopyOnWriteArrayList<>();

    @Override
    public void doStartProPlugin(ApplicationContext configContext) {
        started.add(configContext);
    }

    @Override
    public void doStopProPlugin() {
        stopped.add(this);
    }

    /**
     * Lets tests read the protected static ready flag.
     */
    public static boolean isReady() {
        return ready;
    }

}
