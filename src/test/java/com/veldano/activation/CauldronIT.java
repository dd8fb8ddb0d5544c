/*
 * Checks that a configuration naming a class that cannot be loaded gets the failure logged, while
 * the licensed plug-in still starts on validation.
 */
package com.veldano.activation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldano.plugin.ProbePlugin;

import org.junit.jupiter.api.Test;

class CauldronIT {

    @Test
    void aMissingCauldronClassIsLoggedAndThePluginsStillStart() throws Exception {
        // Turns both listeners off, so this start opens no ports.
        ProPluginator pluginator = Harness.start("<bean id=\"configuration\" class=\"com.veldano.activation.VeldaNoConfiguration\">"
                + "<property name=\"libraryLoader\" value=\"com.veldano.NoSuchLoader\"/>"
                + "<property name=\"websockets\" value=\"false\"/><property name=\"secondscreen\" value=\"false\"/></bean>");
        new ProbePlugin();
        pluginator.notifyPlugins("true");
        // Harness.logged adds the exception's class and message to each line, and that is what
        // this match reads.
        assertTrue(Harness.logged().contains("ClassNotFoundException: com.veldano.NoSuchLoader"));
        assertEquals(1, ProbePlugin.started.size());
    }

}
