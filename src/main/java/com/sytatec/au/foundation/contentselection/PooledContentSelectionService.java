/*
 * Serves a pool of downloaded videos, seen or unseen, picking each notification video at random
 * from those passing isEligible. shouldDownload admits candidates freely until the pool holds the
 * policy's videos count and afterwards only those ranking at or ahead of some pooled video.
 */
package com.sytatec.au.foundation.contentselection;

import android.util.Pair;

import com.sytatec.au.foundation.database.DataService;
import com.sytatec.au.foundation.policy.Policy;
import com.sytatec.au.foundation.tool.LogIncoming;
import com.sytatec.au.foundation.videomanagement.UnifiedVideoDescriptor;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class PooledContentSelectionService extends ContentSelectionService
{

    private final static String logTag = PooledContentSelectionService.class.getSimpleName();

    @Override
    public final UnifiedVideoDescriptor getNextVideo()
    {
        List<UnifiedVideoDescriptor> readyVideos = getReadyVideos();
        if (readyVideos.isEmpty())
        {
            return null;
        }
        else
        {
            Random elementPicker = new Random();
            // Uniform pick: with three ready videos the index is 0, 1 or 2, each equally likely; a
            // new Random is made per call.
            return readyVideos.get(elementPicker.nextInt(readyVideos.size()));
        }
    }



    @Override
    public final boolean shouldDownload(UnifiedVideoDescriptor predicate)
    {
        Policy policy = policyService.getPolicy();
        int desiredPoolSize = policy.videos;

        List<UnifiedVideoDescriptor> downloadedList = DataService.getVideosByStatus(UnifiedVideoDescriptor.PREFETCH_STATUS.DOWNLOADED);
        boolean shouldBeDownloaded = true;
        // Counts every downloaded video, eligible or not; a pool size of zero or below sends every
        // candidate to the comparison, and an empty pool then yields false.
        if (downloadedList.size() >= desiredPoolSize)
        {
            shouldBeDownloaded = isBetterThanAll(policy, predicate, downloadedList);
        }

        if (LogIncoming.enabled)
        {
            if (shouldBeDownloaded)
            {
                LogIncoming.logInfo(logTag, "Video takes precedence of videos already in pool: " + predicate);
            }
            else
            {
                LogIncoming.logInfo(logTag, "Video does not take precedence over any video already in pool: " + predicate);
            }
        }

        return shouldBeDownloaded;
    }



    @Override
    public final List<UnifiedVideoDescriptor> getReadyVideos()
    {
        List<UnifiedVideoDescriptor> downloadedList = DataService.getVideosByStatus(UnifiedVideoDescriptor.PREFETCH_STATUS.DOWNLOADED);

        long now = System.currentTimeMillis();
        Pair<Integer, Integer> notificationInterval = policyService.getPolicy().notificationInterval;
        List<UnifiedVideoDescriptor> readyVideos = new ArrayList<>();
        for (UnifiedVideoDescriptor downloaded : downloadedList)
        {
            if (isEligible(notificationInterval, now, downloaded))
            {
                // Included in list of videos that can be presented to the user
                // whether they are seen or not
                readyVideos.add(downloaded);
            }
        }
        // Unsorted, in DataService order, and modifiable; getNextVideo uses only its size and a
        // random index.
        return readyVideos;
    }
}
