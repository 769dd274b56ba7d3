/*
 * Static logging front end used across the SDK, filtered by a numeric level. Errors pass at level
 * 0 or above, warnings above 0, info at 2 or above, debug at 3 and verbose at 4. Console output
 * happens only in output mode 1: to standard error for errors and warnings, and to standard output
 * otherwise. Errors, warnings and info are also passed to FileLogger.appendLogLine, which appends
 * them to the debug file through the ServiceBroker's EventManager; debug and verbose never reach
 * the file.
 */
package com.sytatec.au.foundation.tool;

import android.content.Context;

import com.sytatec.au.foundation.service.ServiceBroker;

public class LogIncoming {
    /**
     * A compile-time constant. Because callers wrap log calls in if (enabled) checks, those calls
     * would be compiled out if it were false.
     */
    public static final boolean enabled = true;
    private static final boolean fileLoggingEnabled = true;
    private static boolean debugMode = true;
    /**
     * Starts at 2, so info and above pass by default. Debug needs 3 and verbose 4, which
     * setDebugMode never sets.
     */
    private static int level = 2;
    /**
     * Only 1 writes "tag | statement" lines to the console; 0 and any other value print nothing
     * there.
     */
    private static int outputMode = 0;
    private static String sourceName = "";

    public LogIncoming() {
    }

    /**
     * true sets level 2 (errors, warnings, info). false sets level 0, which still lets errors
     * through because logError tests level >= 0.
     */
    public static void setDebugMode(boolean doAllow) {
        debugMode = doAllow;
        if (doAllow) {
            level = 2;
        } else {
            level = 0;
        }
    }
    public static void logError(String tag, String logStatement, Exception ex) {

        if (level >= 0) {
            switch (outputMode) {
                case 0:
                    if (ex == null) {
                        String sourceTagLogStatement = "Sourse" + getSourceName() + tag + " - " + logStatement;
                    } else {
                        String sourceTagLogStatement = "Sourse" + getSourceName() + tag + " - " + logStatement + " " + ex.getMessage();
                    }
                    break;
                case 1:
                    System.err.print(tag + " | " + logStatement + "\n");
                    break;
                default:
                    // do nothing here
                    break;
            }
            if (ex != null) {
                // Stack traces are printed whatever the output mode, since this runs after the
                // switch.
                ex.printStackTrace();
            }
            if (fileLoggingEnabled) {
                // The exception is passed along so its message is appended to the file line.
                FileLogger.appendLogLine("E", tag, logStatement, ex);
            }
        }
    }


    public static void logError(String tag, String logStatement) {
        logError(tag, logStatement, null);
    }

    public static void logWarning(String tag, String logStatement, Exception ex) {
        // Warnings stop at level 0, the level that setDebugMode(false) sets.
        if (level > 0) {
            switch (outputMode) {
                case 0:
                    if (ex == null) {
                        String sourceTagLogStatement = "Sourse" + getSourceName() + tag + " - " + logStatement;
                    } else {
                        String sourceTagLogStatement = "Sourse" + getSourceName() + tag + " - " + logStatement + " " + ex.getMessage();
                    }
                    break;
                case 1:
                    System.err.print(tag + " | " + logStatement + "\n");
                    break;
                default:
                    // do nothing here
                    break;
            }
            if (ex != null) {
                ex.printStackTrace();
            }
            if (fileLoggingEnabled) {
                FileLogger.appendLogLine("W", tag, logStatement, ex);
            }
        }
    }

    public static void logWarning(String tag, String logStatement) {
        logWarning(tag, logStatement, null);
    }

    public static void logInfo(String tag, String logStatement) {
        if (level >= 2) {
            switch (outputMode) {
                case 0:
                    String sourceTagLogStatement = "Sourse" + getSourceName() + tag + " - " + logStatement;

                    break;
                case 1:
                    System.out.print(tag + " | " + logStatement + "\n");
                    break;
                default:
                    // do nothing here
                    break;
            }

            if (fileLoggingEnabled) {
                FileLogger.appendLogLine("I", tag, logStatement, null);
            }
        }
    }

    public static void logDebug(String tag, String logStatement) {
        // Debug lines are never written to the file, only to the console in mode 1.
        if (level >= 3) {
            switch (outputMode) {
                case 0:
                    String sourceTagLogStatement = "Sourse" + getSourceName() + tag + " - " + logStatement;

                    break;
                case 1:
                    System.out.print(tag + " | " + logStatement + "\n");
                    break;
                default:
                    // do nothing here
                    break;
            }
        }
    }
    public static void logVerbose(String tag, String logStatement) {
        if (level >= 4) {
            switch (outputMode) {
                case 0:
                    String sourceTagLogStatement = "Sourse" + getSourceName() + tag + " - " + logStatement;

                    break;
                case 1:
                    System.out.print(tag + " | " + logStatement + "\n");
                    break;
                default:
                    // do nothing here
                    break;
            }
        }
    }

    private static String getSourceName() {
        // The name is computed once and cached. Until a broker with a context exists it stays
        // empty, so earlier log lines carry no source name.
        if (sourceName.isEmpty() && null != ServiceBroker.getInstance()) {
            Context context = ServiceBroker.getInstance().context;
            if (context != null) {
                String fullPackageName = context.getPackageName();
                int len = fullPackageName.lastIndexOf(".");
                // The substring starts at the last dot and keeps it: package com.example.app gives
                // .app.
                sourceName = fullPackageName.substring(len);
            }
        }
        return sourceName;
    }
}
