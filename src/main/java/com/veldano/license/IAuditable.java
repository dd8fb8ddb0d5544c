package com.veldano.license;

import com.veldano.activation.HashablePluginActivation;

/**
 * Something whose activation the activation handler audits.
 */
public interface IAuditable {

    /**
     * @return the activation this holds
     */
    HashablePluginActivation getActivator();

}
