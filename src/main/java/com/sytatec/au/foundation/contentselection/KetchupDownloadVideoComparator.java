package com.sytatec.au.foundation.contentselection;

import com.sytatec.au.foundation.videomanagement.UnifiedVideoDescriptor;

import java.util.Comparator;

/**
 * Download ordering that favours videos whose embargo ends inside a window starting at the
 * reference time.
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
        long embargoEpoch = video.getEmbargoEpoch();
        // Counts only embargoes ending strictly inside the window. Example: reference 1000 and
        // window 500 accept embargoes from 1001 to 1499; zero means no embargo.
        return embargoEpoch > 0 && embargoEpoch > reference && embargoEpoch < reference + windowMillis;
    }

}
