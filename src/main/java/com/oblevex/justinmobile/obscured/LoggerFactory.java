/*
 * Makes one logger per class, tagged with the class's simple name.
 */
package com.oblevex.justinmobile.obscured;

public final class LoggerFactory {
    private LoggerFactory() {
    }

    public static AppLogger getLogger(Class<?> type) {
        return new AppLogger(type.getSimpleName());
    }
}
