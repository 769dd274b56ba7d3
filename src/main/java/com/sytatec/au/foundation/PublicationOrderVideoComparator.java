/*
 * Orders video descriptors newest first by publication time and breaks ties by ascending video id;
 * equal descriptors compare as 0. For example, published times 100 and 200 sort as 200, then 100.
 */
package com.sytatec.au.foundation;

import com.sytatec.au.foundation.videomanagement.UnifiedVideoDescriptor;

import java.util.Comparator;

public class PublicationOrderVideoComparator implements Comparator {

    @Override
    public int compare(Object lhs, Object rhs) {

        UnifiedVideoDescriptor u1 = (UnifiedVideoDescriptor) lhs;
        UnifiedVideoDescriptor u2 = (UnifiedVideoDescriptor) rhs;
        long time1 = u1.getPublished();
        long time2 = u2.getPublished();

        if (u1.equals(u2)) {
            return 0;
        }

        if (time1 != time2) {
            return time1 > time2 ? -1 : 1;
        }
        return u1.getVideoId().compareTo(u2.getVideoId());
    }
}
