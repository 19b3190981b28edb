package com.garnetor.debug;

import org.log4j.BasicConfigurator;

/**
 * Basic class for standarization throughout package.
 */
public class DebugSystem {
    /**
     * Default path of the debug options file.
     */
    public static String defaultPath = null;

    public static String defaultFile = ".debugoptionsjava";

    static {
        defaultPath = defaultFile;
    }

    private static boolean configured = false;

    /**
     * Configures log4j with the basic configuration and disables info
     * messages. Must be called at program start.
     */
    public static void configure() {
        BasicConfigurator.configure();
        BasicConfigurator.disableInfo();
    }
}
