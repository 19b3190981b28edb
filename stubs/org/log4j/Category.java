// Stand-in: the early log4j API under the package org.log4j, which no registry serves.
// Only the members this project calls; each hands on to org.apache.log4j (log4j 1.2.17).
package org.log4j;

import org.apache.log4j.Logger;

public class Category {
    private Logger logger;

    private Category(Logger logger) {
        this.logger = logger;
    }

    public static Category getInstance(String name) {
        return new Category(Logger.getLogger(name));
    }

    public void debug(Object message) {
        logger.debug(message);
    }

    public void debug(Object message, Throwable t) {
        logger.debug(message, t);
    }

    public void info(Object message) {
        logger.info(message);
    }

    public void error(Object message) {
        logger.error(message);
    }

    public void error(Object message, Throwable t) {
        logger.error(message, t);
    }

    /** Logs the message at ERROR when the assertion is false. */
    public void assert_(boolean assertion, String message) {
        logger.assertLog(assertion, message);
    }
}
