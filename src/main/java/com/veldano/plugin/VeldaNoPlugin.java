package com.veldano.plugin;

import com.veldano.activation.HashablePluginActivation;
import com.veldano.license.IAuditable;
import com.veldano.license.LicenseManager;

import org.red5.server.plugin.Red5Plugin;
import org.springframework.context.ApplicationContext;

/**
 * Base of the professional plug-ins. Each registers itself with the licence manager, which starts it once its
 * licence is validated.
 */
public abstract class VeldaNoPlugin extends Red5Plugin implements IAuditable {

    /**
     * Whether the server has entered the ready state
     */
    protected static volatile boolean ready;

    /**
     * The validated licence
     */
    protected volatile String validatedLicense;

    /**
     * Starts out empty, so getActivator and doCheck work before setKey is called.
     */
    private volatile byte[] key = new byte[0];

    /**
     * Registers this plug-in with the licence manager.
     */
    protected VeldaNoPlugin() {
        // Every instance registers, including several instances of the same class.
        LicenseManager.getInstance().getPlugins().add(this);
    }

    /**
     * @param key the registration key
     */
    public void setKey(byte[] key) {
        // Stored as given, not copied.
        this.key = key;
    }

    @Override
    public HashablePluginActivation getActivator() {
        // A new wrapper on each call, but it compares by content, so audits compare the key bytes.
        return new HashablePluginActivation(key);
    }

    /**
     * @return true when the key holds a validated licence and the activation handler accepts this plug-in
     */
    public boolean doCheck() {
        // The key passes only as the text "true" in any case. Because of the short-circuit, audit
        // is reached only then, and it needs the activation handler to be set.
        return Boolean.parseBoolean(new String(key)) && LicenseManager.getInstance().getActivationHandler().audit(this);
    }

    /**
     * @param license the validated licence
     */
    public void setValidatedLicense(String license) {
        this.validatedLicense = license;
    }

    /**
     * @param isReady the server's ready state
     */
    public static void setReady(boolean isReady) {
        ready = isReady;
    }

    /**
     * Starts the plug-in.
     *
     * @param configContext the context of veldano-activation.xml
     * @throws Exception on failure
     */
    public abstract void doStartProPlugin(ApplicationContext configContext) throws Exception;

    /**
     * Stops the plug-in.
     *
     * @throws Exception on failure
     */
    public abstract void doStopProPlugin() throws Exception;

}
