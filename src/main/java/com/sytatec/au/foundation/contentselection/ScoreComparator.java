package com.sytatec.au.foundation.contentselection;

import com.sytatec.au.foundation.videomanagement.UnifiedVideoDescriptor;

/**
 * Orders videos by rating, highest first. Serendipitous videos come after the others,
 * and ties fall back to the created epoch.
 */
public class ScoreComparator extends VideoComparator
{

    public ScoreComparator()
    {
    }



    @Override
    public int compare(Object v1, Object v2)
    {
        UnifiedVideoDescriptor lhs = (UnifiedVideoDescriptor) v1;
        UnifiedVideoDescriptor rhs = (UnifiedVideoDescriptor) v2;
        
        final boolean lhsSerendipity = "serendipity".equals(lhs.getEndcardPrompt());
        final boolean rhsSerendipity = "serendipity".equals(rhs.getEndcardPrompt());

        // The same id gives 0 before ratings are checked, so a video always equals itself.
        if (lhs.getVideoId().equals(rhs.getVideoId())) return 0;
        
        // Ratings are compared exactly: rhs 0.80 and lhs 0.75 give a positive result, so
        // lhs sorts after. Equal ratings fall back to created epoch. Serendipitous
        // videos sort after the others.
        int cmp = !lhsSerendipity && !rhsSerendipity ?
                          Double.compare(rhs.getRating(), lhs.getRating()) :
                          (lhsSerendipity ? 1 : 0) - (rhsSerendipity ? 1 : 0);
                              
        if (cmp == 0)
            return Long.compare(rhs.getCreatedEpoch(), lhs.getCreatedEpoch()); // higher is best, which means more recent, which is lower distance

        return cmp;
    }

}
