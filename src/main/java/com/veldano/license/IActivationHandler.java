package com.veldano.license;

import org.red5.server.net.rtmp.RTMPConnection;

/**
 * Receives the outcome of each licence check and audits the professional plug-ins.
 */
public interface IActivationHandler {

    /**
     * Called when the licence server could not be asked or gave no usable answer.
     */
    void checkFailed();

    /**
     * Hands the licence server's validation text on to the professional plug-ins.
     *
     * @param validation the validation text
     */
    void notifyPlugins(String validation);

    /**
     * @param auditable plug-in to audit
     * @return true when its activator holds the latest validation
     */
    boolean audit(IAuditable auditable);

    /**
     * @param connection connection to audit
     * @return true when the connection may stay
     */
    boolean auditConnection(RTMPConnection connection);

}
