package com.sytatec.au.foundation.contentselection;

import com.sytatec.au.foundation.videomanagement.UnifiedVideoDescriptor;

import java.util.Comparator;

/**
 * Download ordering that favours videos last viewed inside a window starting at the reference
 * time.
 */
public class KetchupDownloadVideoComparator extends KetchupVideoComparator
{

    private final long windowMillis;

    public KetchupDownloadVideoComparator(long orderingPoint, long windowSize)
    {
        super(orderingPoint);
        this.windowMillis = windowSize;
    }



    @Override
    protected final boolean isDownloadable(UnifiedVideoDescriptor video)
    {
        long lastViewTime = video.getLastViewedTime();
        // Counts only views strictly inside the window. Example: reference 1000 and window 500
        // accept views from 1001 to 1499; zero means never viewed.
        return lastViewTime > 0 && lastViewTime > reference && lastViewTime < reference + windowMillis;
    }

}
