/*
 * Pairs each quality label with a rank that isAtLeast compares, and toString returns the label;
 * QUALITY_OTHER shares rank 2 with 360p, so the two count as equal.
 */
package com.sytatec.au.sdk.prefetch.scraper;

enum Quality {
    QUALITY_OTHER("other", 2),
    QUALITY_270p("270p", 1),
    QUALITY_360p("360p", 2),
    QUALITY_480p("480p", 3),
    QUALITY_720p("720p", 4),
    QUALITY_1080p("1080p", 5);

    private int ratio;
    private String format;

    Quality(String format, int ratio) {
        this.format = format;
        this.ratio = ratio;
    }

    @Override
    public final String toString() {
        return format;
    }

    public final boolean isAtLeast(Quality threshold) {
        return ratio >= threshold.ratio;
    }
}
