/*
 * Times one labelled interval in wall-clock milliseconds: start stores the label and the current
 * time, and stop returns the elapsed difference and logs it at debug level.
 */
package com.sytatec.au.foundation.tool;

public class Measure {
    private static final String logTag = "com.sytatec.au.foundation.tool.Measure";
    private long startTime;
    private long endTime;
    private String label;

    public Measure() {

    }

    public final long start(String measure) {
        this.label = measure;
        this.startTime =  System.currentTimeMillis();
        return this.startTime;
    }

    /**
     * If start was never called, startTime is 0 and the result is the whole current epoch time.
     */
    public final long stop() {
        this.endTime =  System.currentTimeMillis();
        long difference = this.endTime - this.startTime;

        if (LogIncoming.enabled) {
            LogIncoming.logDebug(logTag, "Measure: " + this.label + " - " + difference);
        }
        return difference;
    }

}
