/*
 * Turns the policy's ranking algorithm name into a comparator for ordering videos. Only bolognese,
 * matched case-insensitively, leads to rating-based ordering; any other name gives the freshness
 * comparators. For downloads, resolveStrategy switches between score and serendipity using the
 * head of the ready queue and a stored bolognese download count, and create builds the matching
 * comparator; createNotificationComparator skips that step. resolveStrategy looks up the broker,
 * scoring service and preferences on every call.
 */
package com.sytatec.au.foundation.contentselection;

import com.sytatec.au.foundation.preference.PushVideoPreferences;
import com.sytatec.au.foundation.scoring.ScoringService;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.tool.LogIncoming;
import com.sytatec.au.foundation.videomanagement.UnifiedVideoDescriptor;

import java.util.List;

public class VideoComparatorFactory
{

    private static final String logTag = VideoComparatorFactory.class.getSimpleName();


    public static String resolveStrategy(String preferredAlgorithm)
    {
        ServiceBroker serviceBroker = ServiceBroker.getInstance();
        ScoringService scoringService = serviceBroker.getService(ScoringService.class);
        PushVideoPreferences preferences = serviceBroker.getService(PushVideoPreferences.class);


        // A null name is fine: equalsIgnoreCase(null) is false, so it falls through to freshness.
        if ("bolognese".equalsIgnoreCase(preferredAlgorithm)) // bolognese chosen
        {
            boolean doSerendipity = false;
            boolean serendipityQueued = false;

            // check if serendipity or not
            List<UnifiedVideoDescriptor> listToCheck = scoringService.contentSelectionService.getReadyVideos();

            // Only the first ready video is examined.
            if (listToCheck != null && !listToCheck.isEmpty())
            {
                LogIncoming.logDebug(ScoringService.TAG, " Checking for serendipitous videos in notification queue");
                UnifiedVideoDescriptor serendipityVideo = listToCheck.get(0);

                if (serendipityVideo != null && "serendipity".equals(serendipityVideo.getEndcardPrompt()))
                {
                    LogIncoming.logWarning(ScoringService.TAG, " Already have serendipitous video in notification queue");
                    serendipityQueued = true;
                }
            }

            // A serendipitous video already at the head forces score and skips the counter check.
            if (!serendipityQueued)
            {
                int maxSerendipity = scoringService.policyService.getPolicy().serendipity;

                // Example with a serendipity limit of 3: a count of 2 keeps score, 3 or more
                // switches to serendipity; a limit of zero switches whenever nothing serendipitous
                // is queued. The count is only read here.
                if (scoringService.preferences.getBolRankDownloadCount() >= maxSerendipity)
                {
                    if (LogIncoming.enabled)
                        LogIncoming.logInfo(ScoringService.TAG,
                                            " Using Serendipity for download after " +
                                            scoringService.preferences.getBolRankDownloadCount() +
                                            " times of using Bolognese for choosing notification, limit is " + maxSerendipity);

                    doSerendipity = true;
                }
                else
                {
                    if (LogIncoming.enabled)
                        LogIncoming.logDebug(ScoringService.TAG, " Using Bolognese for download after " +
                                                                 scoringService.preferences.getBolRankDownloadCount() +
                                                                 " times of using Bolognese for choosing notification," +
                                                                 " limit is " + maxSerendipity);
                }
            }


            if (doSerendipity)
            {
                if (LogIncoming.enabled)
                    LogIncoming.logDebug(logTag, " Using Serendipity after " + preferences.getBolRankDownloadCount() +
                                                 " times of using Bolognese for choosing download");
                return  "serendipity";
            }
            else
            {
                if (LogIncoming.enabled)
                    LogIncoming.logDebug(logTag, " Using Bolognese after " + preferences.getBolRankDownloadCount() +
                                                 " times of using Bolognese for choosing download");
                return  "score";
            }
        }
        else // algorithm relates to ketchup
        {
            return "freshness";
        }
    }



    /**
     * This picks a <strong>download</strong> strategy based on
     * the preferred ranking algorithm and on the received
     * reference time point and window (this because of
     * Ketchup).
     *
     * @param uponTime                   The time point used by Ketchup
     * @param ketchupWindow              The Ketchup window
     * @param preferredRankingAlgorithm  The preferred ranking algorithm
     * @return the right strategy.
     */
    public static VideoComparator<UnifiedVideoDescriptor> create(long uponTime, long ketchupWindow, String preferredRankingAlgorithm)
    {
        // Consults the ready queue and counter each time, so calls at different moments can pick
        // different comparators.
        String selectedAlgorithm = resolveStrategy(preferredRankingAlgorithm);

        VideoComparator<UnifiedVideoDescriptor> downloadStrategy;
        switch (selectedAlgorithm)
        {
            case "score":
                downloadStrategy = new ScoreComparator();
                break;

            case "freshness":
                // Only this branch uses uponTime and ketchupWindow.
                downloadStrategy = new KetchupDownloadVideoComparator(uponTime, ketchupWindow);
                break;

            case "serendipity":
                downloadStrategy = new SerendipityComparator();
                break;

            default:
                downloadStrategy = null;
        }
        return downloadStrategy;
    }

    public static VideoComparator<UnifiedVideoDescriptor> createNotificationComparator(String preferredRankingAlgorithm)
    {
        // No queue or counter check here: bolognese always means ScoreComparator, anything else
        // the freshness notification comparator anchored at the current time.
        String selectedAlgorithm = "bolognese".equalsIgnoreCase(preferredRankingAlgorithm) ?
                "score"
                    : "freshness";
        VideoComparator<UnifiedVideoDescriptor> comparator;
        switch (selectedAlgorithm)
        {
            case "score":
                comparator = new ScoreComparator();
                break;
            case "freshness":
                comparator = new KetchupNotificationVideoComparator();
                break;
            case "serendipity":
                comparator = new SerendipityComparator();
                break;
            default:
                comparator = null;

        }
        return comparator;
    }

}
