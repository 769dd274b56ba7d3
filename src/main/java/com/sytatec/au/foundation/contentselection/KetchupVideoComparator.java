package com.sytatec.au.foundation.contentselection;

import com.sytatec.au.foundation.videomanagement.UnifiedVideoDescriptor;

/**
 * Freshness ordering by start time and last view; subclasses decide which videos count as
 * downloadable.
 */
public abstract class KetchupVideoComparator extends VideoComparator
{

    protected long reference;



    public KetchupVideoComparator(long orderingPoint)
    {
        this.reference = orderingPoint;
    }



    protected abstract boolean isDownloadable(UnifiedVideoDescriptor video);



    @Override
    public int compare(Object v1, Object v2)
    {

        UnifiedVideoDescriptor lhs = (UnifiedVideoDescriptor) v1;
        UnifiedVideoDescriptor rhs = (UnifiedVideoDescriptor) v2;
        // rank is not considered here
        long lhsCreationTime = lhs.getStartTime();
        long rhsCreationTime = rhs.getStartTime();

        // With equal start times, the more recently viewed video sorts first; the video id breaks
        // any remaining tie.
        if (lhsCreationTime == rhsCreationTime)
        {
            long lhsLastViewTime = lhs.getLastViewedTime();
            long rhsLastViewTime = rhs.getLastViewedTime();

            return lhsLastViewTime == rhsLastViewTime ? lhs.getVideoId().compareTo(rhs.getVideoId()) : (lhsLastViewTime < rhsLastViewTime ? 1 : -1);
        }
        else
        {
            // The later-started video is always the first argument, so swapping lhs and rhs flips
            // the sign. Different start times never compare equal.
            boolean lhsIsPreferredOverRhs = lhsCreationTime < rhsCreationTime ?
                    !isPreferredOver(rhs, lhs) : isPreferredOver(lhs, rhs);
            return lhsIsPreferredOverRhs ? 1 : -1;
        }

    }



    /**
     * True when v2 is downloadable and either v1 is not or v2 was viewed earlier than v1
     */
    private boolean isPreferredOver(UnifiedVideoDescriptor v1, UnifiedVideoDescriptor v2)
    {
        return this.isDownloadable(v2) && (!this.isDownloadable(v1) || v2.getLastViewedTime() < v1.getLastViewedTime());
    }


}
