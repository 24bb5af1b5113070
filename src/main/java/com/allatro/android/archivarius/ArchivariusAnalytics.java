package com.allatro.android.archivarius;

/**
 * Holds one process-wide reporter that callers fetch through get().
 */
public final class ArchivariusAnalytics {

    /**
     * Implement this interface to provide basic Crashlytics functionality
     */
    public interface ArchivariusAnalyticsImpl{

        /**
         * Send non fatal error exception to crashlytics.
         * Used in places where there is a try-catch block and we want to send the throwable for debugging
         * @param tag Tag to distinguish crash group 
         * @param throwable the exception 
         */
        void reportToCrashlytics(String tag, Throwable throwable);
    }

    private static ArchivariusAnalyticsImpl core = new NoOpImplementation();

    /**
     *  Sets the implementation returned by {@link #get()}.
     */
    public static void init(ArchivariusAnalyticsImpl analyticsCore) {
        // Replaces the implementation for all callers; null is not checked, so passing null makes
        // later calls fail.
        core = analyticsCore;
    }

    public static ArchivariusAnalyticsImpl get(){
        return core;
    }

    private ArchivariusAnalytics(){}

    private static class NoOpImplementation implements ArchivariusAnalyticsImpl {

        @Override
        public void reportToCrashlytics(String tag, Throwable throwable){
            // Every report fails until init supplies a real implementation, so a missing init call
            // surfaces at the first report instead of errors being silently dropped.
            throw new UnsupportedOperationException("You must init ArchivariusAnalytics with 'ArchivariusAnalytics.init(...)' method before usage");
        }

    }

}
