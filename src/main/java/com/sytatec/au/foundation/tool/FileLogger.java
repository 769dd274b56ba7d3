/*
 * Keeps a debug log file in the app's external cache directory and ships it off in rotated pieces.
 * appendLogLine formats one tab-separated line and appends it from a task handed to the
 * EventManager, not on the caller's thread. rotateLogs moves the current file into a rotated_logs
 * folder when it grows past 1 MiB or the policy's extract interval has passed since the stored
 * last-upload time. It then submits every rotated file for upload on the HTTP client's post
 * executor. Both paths need a ServiceBroker with a context and do nothing without one or without
 * external cache storage.
 */
package com.sytatec.au.foundation.tool;

import com.sytatec.au.foundation.network.HttpRestClient;
import com.sytatec.au.foundation.network.LogUploadTask;
import com.sytatec.au.foundation.policy.PolicyService;
import com.sytatec.au.foundation.preference.PushVideoPreferences;
import com.sytatec.au.foundation.service.ServiceBroker;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileLogger {
    public FileLogger() {

    }

    public static void rotateLogs() {

        ServiceBroker serviceBroker = ServiceBroker.getInstance();
        // Returns silently while no broker or context exists yet.
        if (serviceBroker == null || serviceBroker.context == null) {
            return;
        }

        // Create the rotated logs directory if it doesn't already exist
        File outputDir = serviceBroker.context.getExternalCacheDir();

        // getExternalCacheDir returns null when shared storage is unavailable; nothing is then
        // rotated or uploaded.
        if (outputDir == null) {
            return;
        }

        File rotatedLogsDir = new File(outputDir, "rotated_logs");
        if (!rotatedLogsDir.exists()) {
            rotatedLogsDir.mkdir();
        }

        File logFile = new File(outputDir, "logIncomingDebug.txt");

        PolicyService policyService = serviceBroker.getService(PolicyService.class);
        PushVideoPreferences pushVideoPreferences = serviceBroker.getService(PushVideoPreferences.class);
        long lastLogUpload = pushVideoPreferences.getLong("LAST_LOG_UPLOAD", 0L);
        // Zero means no upload has been recorded. Storing the current time makes the first call
        // count from now, so on that call only the size limit can trigger rotation.
        if (0 == lastLogUpload) {
            // initialise
            lastLogUpload = System.currentTimeMillis();
            pushVideoPreferences.setLong("LAST_LOG_UPLOAD", Long.valueOf(lastLogUpload));
        }

        long timeElapsedFromLastUpload = System.currentTimeMillis() - lastLogUpload;
        long inSeconds = timeElapsedFromLastUpload / 1000;

        long logFileSize = logFile.length();

        // Example: with extractInterval 3600 and the last upload 7200 seconds ago, 3600 < 7200, so
        // even a small file rotates. A 2,000,000-byte file exceeds 1,048,576 bytes and rotates
        // regardless of time.
        if (logFileSize > (1024 * 1024) || policyService.getPolicy().extractInterval < inSeconds) {

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US);
            String currentDate = sdf.format(new Date());
            // Rotated files are named by local time to the second, in the US-locale pattern, plus
            // .txt.
            currentDate += ".txt";

            // Move the old logfile to the rotated logs directory with a timestamp
            File dest = new File(rotatedLogsDir, currentDate);
            // The renameTo result is not checked; if no log file exists yet, nothing is moved.
            logFile.renameTo(dest);
        }

        // Upload stored rotated log files.
        uploadLogFiles(rotatedLogsDir);
    }

    private static void uploadLogFiles(File rotatedLogsDir) {

        // Every file currently in rotated_logs is submitted, including ones left from earlier
        // rotations.
        HttpRestClient httpRestClient = ServiceBroker.getInstance().getService(HttpRestClient.class);

        for (File file : rotatedLogsDir.listFiles()) {
            httpRestClient.postExecutor.submit(new LogUploadTask(httpRestClient, file));
        }
    }

    static void appendLogLine(final String logType, final String logTag, final String logStatement, final Exception ex) {
        final ServiceBroker serviceBroker = ServiceBroker.getInstance();

        if (serviceBroker == null) return;

        
        // The write is queued through scheduleTask with 0 as its second argument. Without a
        // registered EventManager the line is dropped.
        if (serviceBroker.getEventManager() != null) {
            serviceBroker.getEventManager().scheduleTask(new Runnable() {
                @Override
                public void run() {
                    try {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
                        String currentDate = sdf.format(new Date());
                        // The line is the timestamp, a tab, " /" with the type letter, a tab, the
                        // tag, a tab and the statement. An exception adds one more tab and its
                        // message.
                        String logLine = currentDate + "\t /" + logType + "\t" + logTag + "\t" + logStatement;
                        if (ex != null) {
                            logLine += "\t" + ex.getMessage();
                        }
                        if (serviceBroker != null) {
                            if (serviceBroker.context != null) {
                                File outputDir = serviceBroker.context.getExternalCacheDir();
                                if (outputDir != null) {
                                    File logFile = new File(outputDir, "logIncomingDebug.txt");
                                    // FileWriter opens in append mode, so each line goes onto the
                                    // end of the file, which is created if absent.
                                    PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(logFile, true)));
                                    out.println(logLine);
                                    out.close();
                                }
                            }
                        }
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }, 0);
        }
    }


}
