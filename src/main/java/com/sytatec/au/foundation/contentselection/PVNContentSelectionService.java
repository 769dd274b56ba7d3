/*
 * Chooses notification videos from the unseen downloaded ones. getNextVideo prefers an ASAP video
 * in publication order and otherwise takes the head of getReadyVideos, which passes unseen videos
 * through isEligible, sorts them with the policy's notification comparator and applies the
 * segmentation targets. shouldDownload keeps unseen downloads near the policy's unwatchedVideos by
 * comparing candidates against them once that count is reached.
 */
package com.sytatec.au.foundation.contentselection;

import android.util.Pair;

import com.sytatec.au.foundation.PublicationOrderVideoComparator;
import com.sytatec.au.foundation.account.Segmentation;
import com.sytatec.au.foundation.account.SessionService;
import com.sytatec.au.foundation.database.DataService;
import com.sytatec.au.foundation.policy.Policy;
import com.sytatec.au.foundation.tool.LogIncoming;
import com.sytatec.au.foundation.videomanagement.UnifiedVideoDescriptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PVNContentSelectionService extends ContentSelectionService
{

    private final static String logTag = PVNContentSelectionService.class.getSimpleName();


    /* +-----------------------------------------------------+ */
    /* |          Strategy: getNextVideo                     | */
    /* +-----------------------------------------------------+ */
    @Override
    public final UnifiedVideoDescriptor getNextVideo()
    {
        final List<UnifiedVideoDescriptor> unseenDownloadedAsapVideos = DataService.getUnseenDownloadedAsapVideos();
        // Sorts the list from DataService in place, so that list must be mutable.
        Collections.sort(unseenDownloadedAsapVideos, new PublicationOrderVideoComparator());

        UnifiedVideoDescriptor nextAsapVideo = null;
        long now = System.currentTimeMillis() / 1000;
        // Seconds for the ASAP deadline, milliseconds for the embargo check. Example: now 1000 s
        // accepts a deadline of 1000 but not 999; the first acceptable video in publication order
        // is taken.
        for (UnifiedVideoDescriptor asapCandidate : unseenDownloadedAsapVideos)
        {
            // its asap deadline must not have passed and it must not be embargoed
            if (asapCandidate.getAsapDeadline() >= now && isNotEmbargoedAt(now * 1000, asapCandidate))
            {
                nextAsapVideo = asapCandidate;
                break;
            }
        }

        if (nextAsapVideo == null)
        {
            // getReadyVideos is already eligible, sorted and filtered, so its head is the
            // preferred video; an empty list makes the inherited hasVideoToShow false.
            List<UnifiedVideoDescriptor> watchableVideos = getReadyVideos();
            if (watchableVideos.isEmpty())
            {
                if (LogIncoming.enabled) LogIncoming.logInfo(logTag, "No videos ready to display");
                return null;
            }

            if (LogIncoming.enabled) LogIncoming.logDebug(logTag, "Display order: " + watchableVideos);
            UnifiedVideoDescriptor nextVideo = watchableVideos.get(0);

            if (LogIncoming.enabled) LogIncoming.logInfo(logTag, "Next video to display: " + nextVideo);
            nextVideo.isValid();
            return nextVideo;
        }
        else
        {
            return nextAsapVideo;
        }
    }



    /* +-----------------------------------------------------+  */
    /* |          Strategy: shouldDownload                   |  */
    /* +-----------------------------------------------------+  */
    /**
     * Defines whether we want to download given video or not.
     * With no unseen video downloaded, we always want one. Once the policy's number of unseen videos
     * is reached, we want it only if it compares at least as well as one of them.
     */
    @Override
    public final boolean shouldDownload(UnifiedVideoDescriptor predicate)
    {
        final Policy policy = policyService.getPolicy();
        final List<UnifiedVideoDescriptor> unseenVideos = DataService.getUnseenDownloadedVideos();
        final boolean isGoodCandidate;

        if (unseenVideos.isEmpty())
        {
            isGoodCandidate = true;
        }
        else if (unseenVideos.size() >= policy.unwatchedVideos)
        {
            // True once the candidate ranks at or ahead of any unseen video; an unwatchedVideos of
            // zero or below sends every nonempty list here.
            boolean foundInferiorVideo = isBetterThanAll(policy, predicate, unseenVideos);
            isGoodCandidate = foundInferiorVideo;
        }
        else
        {
            // With between 1 and unwatchedVideos - 1 unseen videos, any candidate is wanted.
            // Example: with a limit of 3, 2 unseen gives true, and 3 unseen triggers the
            // comparison.
            isGoodCandidate = true;
        }

        if (!isGoodCandidate && LogIncoming.enabled) LogIncoming.logInfo(logTag, "Already have " + unseenVideos.size() + " better videos ready. Skipping " + predicate);
        return isGoodCandidate;
    }



    /* ================================================================ */
    /* |                 Strategy: getReadyVideos                     | */
    /* ================================================================ */
    @Override
    public final List<UnifiedVideoDescriptor> getReadyVideos()
    {
        final List<UnifiedVideoDescriptor> downloadedList = DataService.getUnseenDownloadedVideos();
        final List<UnifiedVideoDescriptor> readyVideos = new ArrayList<>();

        final Policy localPolicy = policyService.getPolicy();
        final Pair<Integer, Integer> notificationInterval = localPolicy.notificationInterval;
        final long now = System.currentTimeMillis();

        for (UnifiedVideoDescriptor downloaded : downloadedList)
        {
            if (isEligible(notificationInterval, now, downloaded))
            {
                readyVideos.add(downloaded);
            }
            else
            {
                // Any failed isEligible check lands here, not only embargo: used-up plays, the
                // expiry margin or a rejected timing context too.
                if (LogIncoming.enabled) LogIncoming.logInfo(logTag, "Ignoring video still under embargo: " + downloaded);
            }
        }

        if (readyVideos.isEmpty())
        {
            // Both results are read-only, so callers must not modify them.
            return Collections.emptyList();
        }
        else
        {
            VideoComparator<UnifiedVideoDescriptor> comparator = VideoComparatorFactory.createNotificationComparator(policyService.getPolicy().scoreAlgorithm);
            // The ascending sort puts the video to show first; getNextVideo takes index 0.
            Collections.sort(readyVideos, comparator);
            List<UnifiedVideoDescriptor> filteredDisplayList = Segmentation.filterVideos(readyVideos, serviceBroker.getService(SessionService.class).getMergedSegmentationTargets());
            return Collections.unmodifiableList(filteredDisplayList);
        }
    }

}
