/*
 * Checks the first successful validation: one start per licensed plug-in class, the auto-scale
 * probe stopped instead of started, and a start context that carries the configuration beans.
 */
package com.veldano.activation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldano.clustering.autoscale.AutoScale;
import com.veldano.plugin.ProbePlugin;

import java.util.List;

import org.junit.jupiter.api.Test;

class FirstValidationIT {

    @Test
    void firstValidationIgnitesTheCauldronAndStartsEachLicensedPluginClassOnce() throws Exception {
        // A null bean set writes no conf file, so the bundled configuration is used.
        ProPluginator pluginator = Harness.start(null);
        new ProbePlugin();
        new ProbePlugin();
        AutoScale autoScale = new AutoScale();
        pluginator.notifyPlugins("true");
        // the second probe is the same class, and auto-scale does not load under the default licence type
        assertEquals(1, ProbePlugin.started.size());
        assertEquals(List.of(autoScale), ProbePlugin.stopped);
        // The started context is expected to hold the configuration under the id configuration,
        // along with a ProMinaConfiguration bean.
        assertNotNull(ProbePlugin.started.get(0).getBean("configuration", VeldaNoConfiguration.class));
        assertNotNull(ProbePlugin.started.get(0).getBean(ProMinaConfiguration.class));
        assertTrue(ProbePlugin.isReady());
        // With the bundled configuration, every cauldron class is expected to load.
        assertFalse(Harness.logged().contains("ClassNotFoundException"));
    }

}
