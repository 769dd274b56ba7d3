package com.sytatec.au.foundation.contentselection;

import com.sytatec.au.foundation.videomanagement.UnifiedVideoDescriptor;

public class KetchupNotificationVideoComparator extends KetchupVideoComparator
{

    /**
     * 172800000 ms.
     */
    protected final static long TWO_DAYS = 2 * 24 * 3600 * 1000L;



    private KetchupNotificationVideoComparator(long orderingPoint)
    {
        super(orderingPoint);
    }



    public KetchupNotificationVideoComparator()
    {
        this(System.currentTimeMillis());
    }



    @Override
    protected final boolean isDownloadable(UnifiedVideoDescriptor video)
    {
        long lastViewTime = video.getLastViewedTime();
        // Counts views from the two days before reference onward, later times included; zero means
        // never viewed.
        return lastViewTime > 0 && lastViewTime > reference - TWO_DAYS;
    }

}
