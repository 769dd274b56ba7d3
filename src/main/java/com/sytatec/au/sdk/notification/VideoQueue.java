package com.sytatec.au.sdk.notification;

import com.sytatec.au.foundation.videomanagement.UnifiedVideoDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The videos notified so far, for the notification's previous and next actions.
 */
public class VideoQueue {

    private final PushVideoNotificationService service;
    private final List<UnifiedVideoDescriptor> shown = new ArrayList<>();

    VideoQueue(PushVideoNotificationService service) {
        this.service = service;
    }

    final synchronized void add(UnifiedVideoDescriptor video) {
        shown.remove(video);
        shown.add(video);
    }

    /**
     * @return [0] the video notified before the current one, [1] the next video to show; either
     * falls back to the current video
     */
    public final synchronized List<UnifiedVideoDescriptor> getAdjacentVideos() {
        UnifiedVideoDescriptor current = shown.isEmpty() ? null : shown.get(shown.size() - 1);
        UnifiedVideoDescriptor previous = shown.size() > 1 ? shown.get(shown.size() - 2) : current;
        UnifiedVideoDescriptor next = service.contentSelectionService.getNextVideo();
        return Arrays.asList(previous, next != null ? next : current);
    }
}
