package com.veldano.override.cauldron;

/**
 * Loads the native codec classes that the configuration names.
 */
public class CauldronFireStarter {

    /**
     * "For internal use" flag, set from the configuration's reserved flag
     */
    public static boolean nativeDev;

    /**
     * Loads each named class, so a wrong or empty name fails here.
     *
     * @param libraryLoader library loader class name
     * @param cauldronDeployer cauldron deployer class name
     * @param nativeLoader native loader class name
     * @throws ClassNotFoundException when a class cannot be found
     */
    public static void ignite(String libraryLoader, String cauldronDeployer, String nativeLoader) throws ClassNotFoundException {
        // Names are loaded in this order. The first one that fails stops the loop, so the names
        // after it are not loaded.
        for (String className : new String[] { libraryLoader, cauldronDeployer, nativeLoader }) {
            // forName also initialises the class, so its static initialisers run here. A null name
            // throws NullPointerException.
            Class.forName(className);
        }
    }

}
