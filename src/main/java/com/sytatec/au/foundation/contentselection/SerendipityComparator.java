package com.sytatec.au.foundation.contentselection;

import com.sytatec.au.foundation.videomanagement.UnifiedVideoDescriptor;

/**
 * Orders videos by rating closest to zero first.
 */
public class SerendipityComparator extends VideoComparator
{

    public SerendipityComparator()
    {
    }



    @Override
    public int compare(Object v1, Object v2)
    {
        UnifiedVideoDescriptor lhs = (UnifiedVideoDescriptor) v1;
        UnifiedVideoDescriptor rhs = (UnifiedVideoDescriptor) v2;

        if (lhs.getVideoId().equals(rhs.getVideoId())) return 0;
       
        // Only exactly equal ratings fall back to start time.
        if (rhs.getRating() == lhs.getRating())
            return Long.compare(rhs.getStartTime(), lhs.getStartTime()); // higher is best, which means more recent, which is lower distance

        // Example: 0.304 against 0.3 truncates to 0, so distinct videos can compare equal here
        // without checking start time.
        return (int)(100.0 * (Math.abs(lhs.getRating()) - Math.abs(rhs.getRating()))); // closer to zero is best
    }

}
