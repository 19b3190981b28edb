// Stand-in: the early log4j API under the package org.log4j, which no registry serves.
// Only the members this project calls; each hands on to org.apache.log4j (log4j 1.2.17).
package org.log4j;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;

public class BasicConfigurator {
    /** Logs to the console. */
    public static void configure() {
        org.apache.log4j.BasicConfigurator.configure();
    }

    /** After this nothing at INFO or below is logged. */
    public static void disableInfo() {
        LogManager.getLoggerRepository().setThreshold(Level.WARN);
    }
}
