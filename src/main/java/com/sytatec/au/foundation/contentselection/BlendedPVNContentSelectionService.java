/*
 * Alternates notification content between programmatic ad playlists and the sponsored feed chosen
 * by the parent service, steering the mix towards the policy's sponsoredBlend to programmaticBlend
 * ratio. Two play counters stored under PREF_BLEND_DATA drive the choice:
 * shouldPickProgrammaticVideo reads them, selectPlaylist bumps the counter of the branch it takes
 * and saves them, and hasVideoToShow asks the same question beforehand. initialize must run first
 * so that the inherited services and preferences2 are set.
 */
package com.sytatec.au.foundation.contentselection;

import com.sytatec.au.foundation.policy.Policy;
import com.sytatec.au.foundation.preference.PushVideoPreferences;
import com.sytatec.au.foundation.tool.LogIncoming;
import com.sytatec.au.foundation.videomanagement.UnifiedVideoDescriptor;
import com.sytatec.au.sdk.advertising.PushVideoAdManager;
import com.sytatec.au.sdk.notification.Playlist;
import com.sytatec.au.sdk.notification.PlaylistItem;
import com.sytatec.au.sdk.notification.PushVideoNotificationService;

import java.util.HashMap;
import java.util.Map;

public class BlendedPVNContentSelectionService extends PVNContentSelectionService
{

    private final static String logTag = BlendedPVNContentSelectionService.class.getSimpleName ();
    private PushVideoPreferences preferences2;

    @Override
    public final void initialize ()
    {
        super.initialize();
        // Fetched after super.initialize because serviceBroker is assigned there.
        preferences2 = serviceBroker.getService(PushVideoPreferences.class);
    }


    @Override
    public final Playlist selectPlaylist(UnifiedVideoDescriptor descriptor, int notificationId)
    {
        // whether we should pick an incoming video
        final boolean pickIncomingVideo = shouldPickProgrammaticVideo();

        // update blendData
        Map<String, Integer> blendData = loadBlendData();
        int feedPlayCount = blendData.get("feedPlayCount");
        int addPlayCount = blendData.get("addPlayCount");

        if (pickIncomingVideo)
        {
            addPlayCount += 1;
            blendData.put("addPlayCount", addPlayCount);
        }
        else
        {
            feedPlayCount += 1;
            blendData.put("feedPlayCount", feedPlayCount);
        }
        // Saved before the playlist is built, so the next call already sees this play; on a first
        // call this also stores the zeroed map that loadBlendData made up.
        preferences2.setMap("PREF_BLEND_DATA", blendData);

        if (pickIncomingVideo)
        {
            if (LogIncoming.enabled) LogIncoming.logInfo(logTag, "Programmatic video presentation selected");
            Playlist playlist = new Playlist(notificationId, serviceBroker.context);

            // A single no-argument item, the kind the base class adds as preroll or interstitial
            // ad; no feed video is attached.
            playlist.addItem(new PlaylistItem());
            return playlist;
        }
        else
        {
            if (LogIncoming.enabled) LogIncoming.logInfo(logTag, "Sponsored video presentation selected");
            return super.selectPlaylist(descriptor, notificationId);
        }
    }


    // Blending rate controls the ratio of programmatic ads to sponsored ads
    // e.g. Sponsored blend = 0, Programmatic blend = 1 ==> only programmatic ad
    // e.g. Sponsored blend = 1, Programmatic blend = 0 ==> only sponsored ad
    // e.g. Sponsored blend = 1, Programmatic blend = 1 ==> half/half
    // e.g. Sponsored blend = 7, Programmatic blend = 3 ==> 7/10 sponsored, 3/10 programmatic
    @Override
    public final boolean hasVideoToShow()
    {
        final PushVideoAdManager adManager = serviceBroker.getService(PushVideoNotificationService.class).adManager;
        // With counts and policy unchanged, a following selectPlaylist takes the same branch this
        // check tests.
        final boolean pickProgrammaticVideo = shouldPickProgrammaticVideo();

        if (pickProgrammaticVideo)
        {
            // The programmatic branch needs an ad manager with an ad ready and never falls back to
            // a feed video.
            if (adManager != null && adManager.isAdReady()) return true;
        }
        else if (!pickProgrammaticVideo)
        {
            if (getNextVideo() != null) return true;
        }
        return false;
    }


    private boolean shouldPickProgrammaticVideo()
    {
        Map<String, Integer> blendData = loadBlendData();
        Policy policy = policyService.getPolicy();
        final int sponsoredBlend = policy.sponsoredBlend;
        final int programmaticBlend = policy.programmaticBlend;
        final int feedPlayCount = blendData.get("feedPlayCount");
        final int addPlayCount = blendData.get("addPlayCount");

        // Whether we should pick a programmatic video
        final boolean pickProgrammaticBlend = programmaticBlend != 0
                                           && (feedPlayCount != 0 && addPlayCount == 0
                                               || sponsoredBlend == 0
                                               || feedPlayCount != 0
                                              && ((double)feedPlayCount / (double)addPlayCount > (double)sponsoredBlend / (double)programmaticBlend));
        // A programmaticBlend of 0 always gives false. Otherwise the answer is true with feed
        // plays but no ad plays yet, with a sponsoredBlend of 0, or when feed/ad exceeds
        // sponsored/programmatic; the division only runs with both counts nonzero. Example 7 to 3,
        // with counts given as feed/ad: 0/0 picks feed, 1/0 ad, 1/1 feed, 2/1 feed since 2 < 2.33,
        // 3/1 ad, 3/2 feed.
        return pickProgrammaticBlend;
    }


    private Map<String, Integer> loadBlendData()
    {
        // Callers unbox both keys, so the stored map must hold Integer values under feedPlayCount
        // and addPlayCount.
        Map<String, Integer> blendData = (Map<String, Integer>) preferences2.getMap("PREF_BLEND_DATA");

        if (blendData == null)
        {
            // Nothing stored yet: both counters start at zero without being saved; only
            // selectPlaylist writes the map back.
            blendData = new HashMap<>();
            blendData.put("feedPlayCount", 0);
            blendData.put("addPlayCount", 0);
        }
        return blendData;
    }

}
