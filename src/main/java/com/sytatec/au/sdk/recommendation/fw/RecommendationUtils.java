/*
 * Returns current wall-clock milliseconds minus the JVM's nanoTime reading.
 */
package com.sytatec.au.sdk.recommendation.fw;

public class RecommendationUtils {

    public static long clockOffset() {
        return System.currentTimeMillis() - System.nanoTime();
    }

}
