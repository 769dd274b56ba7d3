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
        long embargoEpoch = video.getEmbargoEpoch();
        // Counts embargoes from the two days before reference onward, later times included; zero
        // means no embargo.
        return embargoEpoch > 0 && embargoEpoch > reference - TWO_DAYS;
    }

}
