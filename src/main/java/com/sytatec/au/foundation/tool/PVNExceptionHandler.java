package com.sytatec.au.foundation.tool;

import android.util.Log;

import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.sdk.analytics.sensation.SensationService;

/**
 * Reports crashes that involve SDK code, then passes them on so the platform's normal crash
 * handling still happens.
 */
public class PVNExceptionHandler  implements Thread.UncaughtExceptionHandler {

    private Thread.UncaughtExceptionHandler defaultHandler;

    public PVNExceptionHandler(Thread.UncaughtExceptionHandler defaultHandler) {
        this.defaultHandler = defaultHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        ServiceBroker serviceBroker = ServiceBroker.getInstance();
        if (serviceBroker != null) {
            SensationService sensationService = serviceBroker.getService(SensationService.class);
            if(sensationService != null) {
                String exceptionStackTrace = Log.getStackTraceString(ex);
               

                // Only report the exception if the stacktrace passes through the SDK's own code
                // (its packages com.sytatec, co.valnoren and org.solrivel), so that exceptions
                // originating solely from external libs are not reported.
                if (exceptionStackTrace != null && exceptionStackTrace.matches("(?s).*\\bat (com\\.sytatec|co\\.valnoren|org\\.solrivel)\\..*")) {
                    // Only runs when a broker with SensationService exists; early crashes go
                    // straight to the default handler.
                    sensationService.reportUnrecoverableError(2008,
                            "Uncaught exception: " + ex.getMessage(), exceptionStackTrace);
                }
            }
        }

        // Delegation happens whether or not the crash was reported. With a null defaultHandler,
        // nothing further handles the exception.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }
}
