/*
 * Holds fixed overlay timing and visibility settings for one content id; the id is the only value
 * a caller supplies, and every field is final.
 */
package com.sytatec.au.uiframework;

public class MPOverlayConfig {

    final long contentId;
    final long retryIntervalMs;
    private final long timeoutMs = 4000L;
    private final long minDurationMs = 800;
    private final long showDelayMs = 2500;
    private final long fadeDelayMs = 2000;

    private final double visibilityRatio = 0.75;
    private final boolean enabled = false;
    final boolean autoDismiss = false;

    public MPOverlayConfig(long contentId) {
        this.contentId = contentId;
        this.retryIntervalMs = 1000;
    }
}
