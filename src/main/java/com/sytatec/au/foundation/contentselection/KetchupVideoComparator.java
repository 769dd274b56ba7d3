package com.sytatec.au.foundation.contentselection;

import com.sytatec.au.foundation.videomanagement.UnifiedVideoDescriptor;

/**
 * Freshness ordering by created epoch and embargo epoch; subclasses decide which videos count as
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
        long lhsCreationTime = lhs.getCreatedEpoch();
        long rhsCreationTime = rhs.getCreatedEpoch();

        // With equal created epochs, the video with the later embargo sorts first; the video id
        // breaks any remaining tie.
        if (lhsCreationTime == rhsCreationTime)
        {
            long lhsEmbargoEpoch = lhs.getEmbargoEpoch();
            long rhsEmbargoEpoch = rhs.getEmbargoEpoch();

            return lhsEmbargoEpoch == rhsEmbargoEpoch ? lhs.getVideoId().compareTo(rhs.getVideoId()) : (lhsEmbargoEpoch < rhsEmbargoEpoch ? 1 : -1);
        }
        else
        {
            // The later-created video is always the first argument, so swapping lhs and rhs flips
            // the sign. Different created epochs never compare equal.
            boolean lhsIsPreferredOverRhs = lhsCreationTime < rhsCreationTime ?
                    !isPreferredOver(rhs, lhs) : isPreferredOver(lhs, rhs);
            return lhsIsPreferredOverRhs ? 1 : -1;
        }

    }



    /**
     * True when v2 is downloadable and either v1 is not or v2's embargo ends earlier than v1's
     */
    private boolean isPreferredOver(UnifiedVideoDescriptor v1, UnifiedVideoDescriptor v2)
    {
        return this.isDownloadable(v2) && (!this.isDownloadable(v1) || v2.getEmbargoEpoch() < v1.getEmbargoEpoch());
    }


}
