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
       
        // Only equal rating magnitudes fall back to created epoch.
        int byMagnitude = Double.compare(Math.abs(lhs.getRating()), Math.abs(rhs.getRating()));
        if (byMagnitude == 0)
            return Long.compare(rhs.getCreatedEpoch(), lhs.getCreatedEpoch()); // higher is best, which means more recent, which is lower distance

        // Example: 0.3 sorts before 0.304, as the magnitudes are compared exactly.
        return byMagnitude; // closer to zero is best
    }

}
