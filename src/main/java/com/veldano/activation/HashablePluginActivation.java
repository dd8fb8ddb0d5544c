/*
 * Wraps activation bytes so that two wrappers are equal, and hash alike, whenever their byte
 * contents match, letting byte arrays be compared by value or used as keys.
 */
package com.veldano.activation;

import java.util.Arrays;

/**
 * Activation bytes that compare by value.
 */
public class HashablePluginActivation {

    private final byte[] activation;

    /**
     * @param activation the activation bytes
     */
    public HashablePluginActivation(byte[] activation) {
        this.activation = activation;
    }

    @Override
    public boolean equals(Object other) {
        // Arrays.equals counts two null arrays as equal, so two wrappers of null compare equal.
        return other instanceof HashablePluginActivation && Arrays.equals(activation, ((HashablePluginActivation) other).activation);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(activation);
    }

}
