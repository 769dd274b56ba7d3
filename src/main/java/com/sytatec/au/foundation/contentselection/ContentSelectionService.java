/*
 * Base for the content selection strategies: subclasses decide what is ready, what comes next and
 * whether a candidate is worth downloading, while this class picks the next download, lists
 * playable and expired videos and assembles notification playlists. initialize fills serviceBroker
 * and the service fields the instance methods read, so it has to run first, and overriding
 * subclasses call it before their own setup. The static helpers isEligible and isBetterThanAll are
 * the shared rules subclasses filter and compare with, and the comparators come from
 * VideoComparatorFactory according to the policy's scoreAlgorithm.
 */
package com.sytatec.au.foundation.contentselection;

import android.util.Pair;

import com.sytatec.au.foundation.account.Segmentation;
import com.sytatec.au.foundation.account.SessionService;
import com.sytatec.au.foundation.database.DataService;
import com.sytatec.au.foundation.policy.Policy;
import com.sytatec.au.foundation.policy.PolicyService;
import com.sytatec.au.foundation.preference.PushVideoPreferences;
import com.sytatec.au.foundation.service.IncomingServiceInterface;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.tool.LogIncoming;
import com.sytatec.au.foundation.videomanagement.UnifiedVideoDescriptor;
import com.sytatec.au.sdk.analytics.sensation.SensationService;
import com.sytatec.au.sdk.notification.Playlist;
import com.sytatec.au.sdk.notification.PlaylistItem;
import com.sytatec.au.sdk.notification.PushVideoNotificationService;
import com.sytatec.au.sdk.notification.RuleBasedTiming;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public abstract class ContentSelectionService implements IncomingServiceInterface
{

    private final static String logTag = ContentSelectionService.class.getSimpleName();
    protected ServiceBroker serviceBroker;

    protected PolicyService policyService;
    protected SensationService sensationService;
    protected PushVideoPreferences preferences;
    protected DataService dataService;

    // Returns whether the candidate video should be downloaded
    public abstract boolean shouldDownload(UnifiedVideoDescriptor candidate);

    // Returns the list of all videos ready to be shown on the device
    public abstract List<UnifiedVideoDescriptor> getReadyVideos();

    // Returns the next video to be shown
    public abstract UnifiedVideoDescriptor getNextVideo();

    /* ===================== pattern methods ======================= */
    static boolean isEligible(Pair<Integer, Integer> notificationInterval, long now, UnifiedVideoDescriptor descriptor)
    {
        // All five checks must pass. Times are in milliseconds and a zero expiry means none;
        // otherwise a video stops being eligible notificationInterval.first ms before expiry.
        // Example: expiry 10000 and first 3000 keep it eligible only while now is below 7000,
        // provided it also has plays left, is out of embargo and RuleBasedTiming accepts it.
        return descriptor.isValid()
                && descriptor.getPresentationCount() < descriptor.getMaxPlayCount()
                && ContentSelectionService.isNotEmbargoedAt(now, descriptor)
                && !(descriptor.getExpiryTime() > 0 && now >= descriptor.getExpiryTime() - notificationInterval.first)
                && RuleBasedTiming.isGoodContextFor(descriptor);
    }



    static boolean isNotEmbargoedAt(long now, UnifiedVideoDescriptor descriptor)
    {
        return !descriptor.isEmbargoedAt(now);
    }



    public boolean hasVideoToShow()
    {
        // Default rule: a video can be shown whenever getNextVideo finds one.
        return getNextVideo() != null;
    }

    /* ==================== implementation methods ================== */
    static boolean isBetterThanAll(Policy policy, UnifiedVideoDescriptor descriptor, List<? extends UnifiedVideoDescriptor> descriptors)
    {
        final Pair<Integer, Integer> notificationInterval = policy.notificationInterval;
        // Built per call, so it reflects the current time and the strategy resolved now;
        // notificationInterval.second is only used as the freshness window.
        final VideoComparator<UnifiedVideoDescriptor> comparator = VideoComparatorFactory.create(System.currentTimeMillis(), notificationInterval.second, policy.scoreAlgorithm);
        boolean foundInferiorVideo = false;
        for (UnifiedVideoDescriptor preferredVideo : descriptors)
        {
            int cmp = comparator.compare(descriptor, preferredVideo);
            // These comparators sort preferred videos first, so cmp <= 0 means the candidate ranks
            // at or ahead of this one; one such video is enough, and an empty list gives false.
            // Example with the score comparator: candidate rating 0.8 against 0.9 and 0.7 gives 1,
            // then -1, so true.
            if (cmp <= 0)
            {
                foundInferiorVideo = true;
                break;
            }
        }
        return foundInferiorVideo;
    }



    @Override
    public final void onTick()
    {
    }



    /**
     * Keeps not-downloaded videos that have no ASAP deadline and are more than
     * notificationInterval.second ms from expiry, then sorts and filters them by segmentation.
     */
    private List<UnifiedVideoDescriptor> getDownloadCandidates()
    {
        final List<UnifiedVideoDescriptor> notDownloaded = DataService.getVideosByStatus(UnifiedVideoDescriptor.PREFETCH_STATUS.NOT_DOWNLOADED);

        final List<UnifiedVideoDescriptor> downloadQueue = new ArrayList<>();
        long now = System.currentTimeMillis();

        // Strip videos that cannot be downloaded anymore
        final Policy policy = policyService.getPolicy();
        final Pair<Integer, Integer> notificationInterval = policy.notificationInterval;
        for (UnifiedVideoDescriptor video : notDownloaded)
        {
            // validity is queried but does not filter the candidates
            video.isValid();
            if (!video.hasAsapDeadline())
            {
                // Uses notificationInterval.second, not the .first of isEligible. Example: expiry
                // 10000 and second 2000 keep a video only while now is below 8000; videos with an
                // ASAP deadline never enter this queue.
                if (video.getExpiryTime() > 0 && now >= video.getExpiryTime() - notificationInterval.second)
                {
                    continue;
                }
                downloadQueue.add(video);
            }
        }

        // Sort videos by download preference
        VideoComparator<UnifiedVideoDescriptor> preferences = VideoComparatorFactory.create(System.currentTimeMillis(), notificationInterval.second, policy.scoreAlgorithm);

        try
        {
            // The ascending sort puts the preferred video first, which getNextDownload takes as
            // index 0; segmentation filtering runs after the sort.
            Collections.sort(downloadQueue, preferences);
            List<UnifiedVideoDescriptor> filteredDownloadQueue = Segmentation.filterVideos(downloadQueue, serviceBroker.getService(SessionService.class).getMergedSegmentationTargets());
            return Collections.unmodifiableList(filteredDownloadQueue);
        }
        catch (Exception e)
        {
            // A failure while sorting or filtering is reported with code 2008 and the comparator
            // class; the concatenation turns a null message into the text null.
            sensationService.reportUnrecoverableError(2008,
                                                      e.getMessage() + "",
                                                      "Sort method: " + preferences.getClass().getName());
        }
        // Reached only after a failure: the queue comes back without segmentation filtering, in
        // whatever order the sort left it.
        return Collections.unmodifiableList(downloadQueue);
    }



    public final UnifiedVideoDescriptor getNextDownload()
    {
        final List<UnifiedVideoDescriptor> allPendings = DataService.getPendingVideos();
        UnifiedVideoDescriptor nextDownload = null;

        List<UnifiedVideoDescriptor> asapPendings = new ArrayList<>();
        if (!allPendings.isEmpty())
        {

            // The ASAP deadline is compared in seconds while the embargo check takes milliseconds,
            // hence now * 1000 below. Example: now 1000 s keeps a deadline of 1000 and skips 999.
            long now = System.currentTimeMillis() / 1000; // unix time in seconds
            for (UnifiedVideoDescriptor pending : allPendings)
            {
                // keep only videos whose asap deadline hasn't passed and that aren't embargoed
                if (pending.getAsapDeadline() < now || !isNotEmbargoedAt(now * 1000, pending))
                {
                    if (LogIncoming.enabled) LogIncoming.logInfo(logTag, "Ignoring asap video or video with asap deadline passed:" + pending);
                    continue;
                }

                asapPendings.add(pending);
            }

            if (!asapPendings.isEmpty())
            {
                // Not sorted here, so the first surviving pending video in DataService order wins.
                nextDownload = asapPendings.get(0);
            }

            if (LogIncoming.enabled)
            {
                LogIncoming.logInfo(logTag, "Number of videos queued for asap download: " + asapPendings.size());
                LogIncoming.logInfo(logTag, "Selected video for asap download: " + nextDownload);
            }
        }

        // Falls back to the sorted, filtered candidates when no ASAP video qualifies; null means
        // nothing to download.
        if (nextDownload == null)
        {
            List<UnifiedVideoDescriptor> downloadCandidates = getDownloadCandidates();
            if (downloadCandidates.isEmpty())
            {
                if (LogIncoming.enabled) LogIncoming.logInfo(logTag, "No videos to download. No download candidates");
            }
            else
            {
                nextDownload = downloadCandidates.get(0);
            }
        }

        return nextDownload;
    }



    @Override
    public final void pause()
    {
    }



    @Override
    public final boolean isBusy()
    {
        return false;
    }



    @Override
    public void initialize()
    {
        // Every field comes from the singleton broker; subclasses that override this call super
        // first because their own lookups go through serviceBroker.
        serviceBroker = ServiceBroker.getInstance();
        dataService = serviceBroker.getService(DataService.class);
        policyService = serviceBroker.getService(PolicyService.class);
        sensationService = serviceBroker.getService(SensationService.class);
        preferences = serviceBroker.getService(PushVideoPreferences.class);
    }

    /**
     * Return the set of videos that can be played at some point in time
     */
    public final Set<UnifiedVideoDescriptor> getPlayableVideos()
    {
        // A LinkedHashSet keeps insertion order and drops later equal entries, so a video in both
        // lists keeps its seen-video position.
        Set<UnifiedVideoDescriptor> descriptors = new LinkedHashSet<>();

        // Add seen downloaded videos first:
        List<UnifiedVideoDescriptor> seenDownloadedVideos = DataService.getSeenDownloadedVideos();
        // Seen videos always get the freshness notification ordering, whatever scoreAlgorithm the
        // policy names.
        Collections.sort(seenDownloadedVideos, new KetchupNotificationVideoComparator());
        descriptors.addAll(seenDownloadedVideos);

        // Then add downloaded videos
        List<UnifiedVideoDescriptor> downloadedVideos = DataService.getVideosByStatus(UnifiedVideoDescriptor.PREFETCH_STATUS.DOWNLOADED);
        Policy policy = policyService.getPolicy();
        // The policy's notification comparator reversed, so the video display would prefer lands
        // last.
        Collections.sort(downloadedVideos, Collections.reverseOrder(VideoComparatorFactory.createNotificationComparator(policy.scoreAlgorithm)));
        descriptors.addAll(downloadedVideos);

        return Collections.unmodifiableSet(descriptors);
    }



    public static List<UnifiedVideoDescriptor> cleanExpiredVideos()
    {
        // Static and broker-free, so it works without initialize; it only collects, deleting or
        // changing nothing.
        final List<UnifiedVideoDescriptor> descriptors = DataService.getVideosByStatus(UnifiedVideoDescriptor.PREFETCH_STATUS.DOWNLOADED);
        final List<UnifiedVideoDescriptor> cleanables = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (UnifiedVideoDescriptor descriptor : descriptors)
        {
            if (descriptor.isValid())
            {
                long expiryDate = descriptor.getExpiryTime();
                if (expiryDate > 0 && now >= expiryDate)
                {
                    if (LogIncoming.enabled) LogIncoming.logInfo(logTag, "Cleaning - Removing expired video : " + descriptor);
                    cleanables.add(descriptor);
                }
            }
            else
            {
                // Invalid videos are collected regardless of expiry; valid ones only once a
                // nonzero expiry has been reached.
                cleanables.add(descriptor);
            }
        }
        return cleanables;
    }



    @Override
    public final void release()
    {
    }



    /**
     * Item order is: optional preroll, then the video at position 0, then optional interstitial.
     * With both flags on and no video or a video that is not sponsored, two ad items are
     * added.
     */
    public Playlist selectPlaylist(UnifiedVideoDescriptor descriptor, int notificationId)
    {
        // Built even for a null descriptor, which then holds only ad items or nothing.
        Playlist playlist = new Playlist(descriptor, notificationId, serviceBroker.context);

        // Only the presence of an ad manager is tested, not whether an ad is ready.
        boolean incomingReady = serviceBroker.getService(PushVideoNotificationService.class).adManager != null;
        final Policy policy = policyService.getPolicy();
        // Sponsored videos get no ad items. Example: with defaultPreroll and interstitial both on,
        // a non-sponsored video yields ad, video, ad, and a sponsored one just the video.
        if (incomingReady && policy.defaultPreroll && (descriptor == null || !descriptor.isSponsorType()))
        {
            playlist.addItem(new PlaylistItem());
        }
        if (descriptor != null)
        {
            playlist.addItem(new PlaylistItem(0, descriptor));
        }
        if (incomingReady && policy.interstitial && (descriptor == null || !descriptor.isSponsorType()))
        {
            playlist.addItem(new PlaylistItem());
        }

        return playlist;
    }

}
