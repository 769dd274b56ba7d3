package com.sytatec.au.foundation.account;

import static org.junit.Assert.assertEquals;

import com.sytatec.au.foundation.videomanagement.VideoEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SegmentationTest {

    private static Map<String, Set<String>> targets(String... keyValues) {
        Map<String, Set<String>> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put(keyValues[i], new HashSet<>(Arrays.asList(keyValues[i + 1].split(","))));
        }
        return map;
    }

    private static VideoEntity video(String id, String matchMode, Map<String, Set<String>> rules) {
        VideoEntity video = new VideoEntity(id);
        video.segmentationMatchMode = matchMode;
        video.segmentationTargetRules = rules;
        return video;
    }

    private static List<String> ids(List<VideoEntity> videos) {
        List<String> ids = new ArrayList<>();
        for (VideoEntity video : videos) {
            ids.add(video.getVideoId());
        }
        return ids;
    }

    @Test
    public void keepsVideosWhoseTargetRulesMatchTheUser() {
        Map<String, Set<String>> user = targets("country", "AU", "tier", "gold");
        List<VideoEntity> videos = new ArrayList<>(Arrays.asList(
                video("untargeted", null, null),
                video("au", null, targets("country", "NZ,AU")),
                video("nz", null, targets("country", "NZ")),
                video("anyOfTwo", null, targets("country", "NZ", "tier", "gold")),
                video("allOfTwo", "all", targets("country", "NZ", "tier", "gold")),
                video("unknownKey", null, targets("sport", "golf"))));

        List<VideoEntity> kept = Segmentation.filterVideos(videos, user);

        assertEquals(new HashSet<>(Arrays.asList("untargeted", "au", "anyOfTwo")), new HashSet<>(ids(kept)));
    }

    @Test
    public void reservedLanguageRuleComparesTheDeviceLanguage() {
        Map<String, Set<String>> user = targets("country", "AU");
        List<VideoEntity> videos = new ArrayList<>(Arrays.asList(
                video("english", null, targets("_language", "English")),
                video("french", null, targets("_language", "French"))));

        assertEquals(Arrays.asList("english"), ids(Segmentation.filterVideos(videos, user)));
    }

    @Test
    public void cityRuleWithoutUserCityDropsOnlyThatVideo() {
        Map<String, Set<String>> user = targets("country", "AU");
        List<VideoEntity> videos = new ArrayList<>(Arrays.asList(
                video("sydney", null, targets("_city", "Sydney")),
                video("au", null, targets("country", "AU"))));

        assertEquals(Arrays.asList("au"), ids(Segmentation.filterVideos(videos, user)));
    }
}
