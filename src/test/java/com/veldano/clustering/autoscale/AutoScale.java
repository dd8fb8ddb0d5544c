package com.veldano.clustering.autoscale;

import com.veldano.plugin.ProbePlugin;

/**
 * A probe under the auto-scale plug-in's class name, which loads only under some licence types.
 */
public class AutoScale extends ProbePlugin {
}
