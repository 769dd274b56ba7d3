/*
 * Keeps a local video prefetch store within policy limits, picks the next video to fetch and
 * checks whether the device may download it now, then hands it to the Android download manager or
 * a media-URL scraper on a background task. It also times the next attempt relative to the next
 * notification, and keeps a memory cache of thumbnail bitmaps backed by files on disk. The broker
 * calls initialize() to pull in collaborators, and onTick() to set the started flag, wire the
 * StorageManager and build the thumbnail cache. Both must run before downloads or thumbnail loads.
 * pause() clears the flag, and release() empties the cache and removes external cache directories.
 */
package com.sytatec.au.sdk.prefetch;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.LruCache;
import android.util.Pair;

import com.sytatec.au.foundation.EventManager;
import com.sytatec.au.foundation.PublicationOrderVideoComparator;
import com.sytatec.au.foundation.contentselection.ContentSelectionService;
import com.sytatec.au.foundation.contentselection.VideoComparatorFactory;
import com.sytatec.au.foundation.database.DataService;
import com.sytatec.au.foundation.network.HttpRestClient;
import com.sytatec.au.foundation.policy.Policy;
import com.sytatec.au.foundation.policy.PolicyService;
import com.sytatec.au.foundation.preference.PushVideoPreferences;
import com.sytatec.au.foundation.service.IncomingServiceInterface;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.tool.Hardware;
import com.sytatec.au.foundation.tool.LogIncoming;
import com.sytatec.au.foundation.videomanagement.Thumbnail;
import com.sytatec.au.foundation.videomanagement.UnifiedVideoDescriptor;
import com.sytatec.au.foundation.videomanagement.VideoEntity;
import com.sytatec.au.sdk.analytics.sensation.SensationBuilder;
import com.sytatec.au.sdk.analytics.sensation.SensationService;
import com.sytatec.au.sdk.notification.PushVideoNotificationService;
import com.sytatec.au.sdk.prefetch.scraper.VideoScraper;
import com.sytatec.au.sdk.prefetch.scraper.YoutubeVideoScraper;
import com.sytatec.au.sdk.prefetch.scraper.bcov.BcovVideoScraper;
import com.sytatec.au.sdk.prefetch.scraper.ooyala.OoyalaVideoScraper;

import java.io.File;
import java.net.MalformedURLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Broker-managed service. Its isStarted flag gates video selection and thumbnail downloads, but
 * not the storage cleaning done at the start of downloadNextVideo.
 */
public class PushVideoDownloadService implements IncomingServiceInterface {
    /**
     * Tag for this class's own log lines. The cleaning steps in downloadNextVideo log under
     * StorageManager.tag instead.
     */
    public static final String logTag = "PushVideoDownloadService";
    /**
     * The thumbnails that are currently being loaded
     */
    private final Set<String> pendingThumbnails;
    /**
     * The actual cache itself
     */
    private LruCache<String, Bitmap> thumbnailCache;

    /**
     * Null until initialize() runs. getDiagnostics and the download path read it directly.
     */
    public DataService dataService;
    public EventManager eventManager;
    public SensationService sensationService;
    private PushVideoPreferences preferences;
    private PolicyService policyService;
    private PushVideoNotificationService notificationService;
    private Hardware hardware;
    private ContentSelectionService contentSelection;
    /**
     * Assigned in initialize(). submitDownload reads its started flag and sends work to it only
     * while that flag is true.
     */
    AndroidDownloadManager downloadManager;
    /**
     * Created empty in the constructor. Its broker, policy, data, event and sensation references
     * are assigned on every onTick(), and downloadNextVideo relies on them.
     */
    public final StorageManager storageManager;
    public ServiceBroker serviceBroker;
    public Context context;
    /**
     * Set true by onTick() and false by pause(). When false, downloadNextVideo still cleans
     * storage but selects nothing, and downloadThumbnail only logs.
     */
    private boolean isStarted;
    /**
     * Holds the event manager that last received a StorageManagerListener, compared by identity.
     * If onTick() installs a different manager, the next download pass registers a new listener on
     * it.
     */
    private EventManager storageListenerManager;

    /**
     * Stores only the context, the broker singleton and a fresh StorageManager. All other
     * collaborators stay null until initialize().
     */
    public PushVideoDownloadService(final Context applicationContext) {
        context = applicationContext;
        serviceBroker = ServiceBroker.getInstance();
        // Synchronized, because URLs are added on the caller's thread and removed from AsyncTask
        // background threads.
        pendingThumbnails = Collections.synchronizedSet(new HashSet<String>());
        storageManager = new StorageManager();
    }

    /**
     * <p>Returns true if a download was initiated, otherwise false.</p>
     * @return
     */
    private boolean downloadNextVideo() {
        boolean downloadStarted = false;
        // One pass runs all cleaning steps in this order: ASAP deadlines, orphaned files, invalid
        // rows, expired videos, the count limit, then the megabyte limit. Only after these does it
        // select and possibly start a download.
        final StorageManager storageManager1 = storageManager;
        final EventManager eventManager = storageManager1.eventManager;
        // A StorageManagerListener is added at priority 0 once per event manager, before any
        // cleaning runs.
        if (storageListenerManager != eventManager) {
            eventManager.addListener(storageManager1.new StorageManagerListener(), /* priority */ 0);
            storageListenerManager = eventManager;
        }

        // Captured once, so the ASAP check and both deleteExpiredVideos calls use the same
        // instant.
        final long currentTime = System.currentTimeMillis();
        // The clause starts with " where " and appendAsapFilter adds the condition. The query then
        // reads from offset 0 with Integer.MAX_VALUE as the limit, so every matching row comes
        // back.
        final StringBuilder clauseBuilder = new StringBuilder(" where ");
        DataService.appendAsapFilter(clauseBuilder);
        // The result is copied into an ArrayList so it can be sorted. The list is then wrapped
        // unmodifiable, since the loop below only reads it.
        List<UnifiedVideoDescriptor> videos = new ArrayList<UnifiedVideoDescriptor>(VideoEntity.queryVideos(0, Integer.MAX_VALUE, clauseBuilder.toString()));
        // The list is used only by the deletion loop, so publication order only sets the order in
        // which expired ASAP rows are deleted.
        Collections.sort(videos, new PublicationOrderVideoComparator());
        videos = Collections.unmodifiableList(videos);

        // delete any videos whose "ASAP" deadline has passed
        for (final UnifiedVideoDescriptor video : videos) {

            final long timeDeletable = video.getAsapDeadline();

            // The asap deadline is compared in seconds, so the current milliseconds are divided
            // by 1000 (1,700,000,000,000 ms becomes 1,700,000,000 s). Rows already DELETED or
            // DOWNLOADED are never deleted here.
            if (timeDeletable <= (currentTime / 1000)
                    && video.getPrefetchStatus() != UnifiedVideoDescriptor.PREFETCH_STATUS.DELETED
                    && video.getPrefetchStatus() != UnifiedVideoDescriptor.PREFETCH_STATUS.DOWNLOADED) {

                if (LogIncoming.enabled) {
                    LogIncoming.logInfo(StorageManager.tag, "Deleting video with ASAP deadline passed: " + video);
                }
                // deleteVideo goes through the StorageManager, so the row and its files are
                // handled in one place.
                storageManager1.deleteVideo(video);
            }
        }

        // purge orphaned videos/images
        storageManager1.deleteOrphanedFiles(storageManager1.getStorageDirectory());

        // remove invalid videos
        storageManager1.deleteInvalidVideos();

        // clean expired videos
        final ContentSelectionService contentSelection = storageManager1.serviceBroker.getService(ContentSelectionService.class);
        // cleanExpiredVideos is static, so the instance fetched above is not involved here. Each
        // descriptor it returns is deleted through the StorageManager.
        for (UnifiedVideoDescriptor videoDescriptor : ContentSelectionService.cleanExpiredVideos()) {
            storageManager1.deleteVideo(videoDescriptor);
        }

        /*
         * Calculate how many items we have stored locally and make sure we
         * don't exceed the maximum we should store.
         */
        final Set<UnifiedVideoDescriptor> srdvidict = contentSelection.getPlayableVideos();
        // This count of playable videos is compared with policy.videos just below.
        final int videosStored = srdvidict.size();

        final Policy policy = storageManager1.policyService.getPolicy();
        final int maxila = policy.videos;
        // A single iterator is passed first to removeExcessVideos and later to
        // enforceStorageLimit. Any elements the count step consumes are not revisited by the
        // storage step.
        final Iterator<UnifiedVideoDescriptor> iterator = srdvidict.iterator();
        // Example: with policy.videos = 10 and 12 playable videos, expired videos are removed and
        // then removeExcessVideos(10, iterator, 12) runs. With exactly 10 stored, the else branch
        // only logs.
        if (videosStored > maxila) {

            if (LogIncoming.enabled) {
                LogIncoming.logInfo(StorageManager.tag, "Cleaning - " + videosStored + " videos stored. Maximum number to be stored is " + maxila);
            }

            // remove expired videos from DB and from file system
            storageManager1.deleteExpiredVideos(currentTime);
            storageManager1.removeExcessVideos(maxila, iterator, videosStored);

        } else {

            if (LogIncoming.enabled) {
                LogIncoming.logInfo(StorageManager.tag, "Cleaning - Under the maximum number of stored videos specified by policy.");
            }

        }

        // The megabyte budget from policy, compared with the directory size that sizeOfDirectory
        // reports in megabytes.
        long videosMb = policy.videosMb;

        //In megabytes
        long storageUsedMb = StorageManager.sizeOfDirectory(storageManager1.getStorageDirectory());
        // Example: 520 MB used against a 500 MB budget enters this branch. If the count limit was
        // also exceeded, deleteExpiredVideos runs a second time in the same pass.
        if (storageUsedMb > videosMb) {

            if (LogIncoming.enabled) {
                LogIncoming.logWarning(StorageManager.tag, "Max storage exceeded.");
            }

            // remove expired videos from DB and from file system
            storageManager1.deleteExpiredVideos(currentTime);

            // A false result means the budget is still exceeded after every step. Error 2003 is
            // then reported with the diagnostics map, but the pass continues to the selection
            // step.
            if (!storageManager1.enforceStorageLimit(videosMb, iterator)) {
                // getDiagnostics is reached through the instance the broker returns, not through
                // this.
                final PushVideoDownloadService downloadService = storageManager1.serviceBroker.getService(PushVideoDownloadService.class);

                if (LogIncoming.enabled) {
                    LogIncoming.logError(StorageManager.tag, "Completed all cleaning tasks but storage allocation is still exceeded Used: " + downloadService.getDiagnostics());
                }

                storageManager1.sensationService.reportUnrecoverableErrorWithDetails(2003, "Completed all cleaning tasks but storage allocation is still exceeded", downloadService.getDiagnostics());
            }
        } else {
            if (LogIncoming.enabled) {
                LogIncoming.logInfo(StorageManager.tag, "Cleaning - Under the maximum storage to use specified by policy.");
            }
        }

        // choose which video to download
        if (isStarted) {
            // May return null. The checks below are then skipped and only "No videos to fetch" is
            // logged.
            final UnifiedVideoDescriptor videoToDownload = this.contentSelection.getNextDownload();
            if (videoToDownload != null) {
                // An already-seen video can only have been picked for ASAP handling. The
                // chosen reason, either "asap" or the resolved score strategy name, is recorded
                // through setDownloadedWithPolicy.
                if (videoToDownload.hasBeenSeen()) {
                    if (LogIncoming.enabled) {
                        LogIncoming.logDebug(logTag, "Video " + videoToDownload.getTitle() + " chosen due to asap");
                    }
                    videoToDownload.setDownloadedWithPolicy("asap");
                } else {
                    final String strategy = VideoComparatorFactory.resolveStrategy(policyService.getPolicy().scoreAlgorithm);
                    if (LogIncoming.enabled) {
                        LogIncoming.logDebug(logTag, "Video " + videoToDownload.getTitle() + " chosen due to " + strategy);
                    }
                    videoToDownload.setDownloadedWithPolicy(strategy);
                }
            }

            if (LogIncoming.enabled) {
                LogIncoming.logInfo(logTag, "Selected video for download: " + videoToDownload);
            }

            if (videoToDownload != null) {

                // do we have enough battery, storage and the right connection?
                final boolean shouldDownload;

                if (!isStarted) {
                    shouldDownload = false;
                } else if (!isDownloadEnabled()) {
                    if (LogIncoming.enabled) {
                        LogIncoming.logInfo(logTag, "Download disabled - doing nothing");
                        LogIncoming.logInfo(logTag, "Notification toggle reason: " + PreferenceManager.getDefaultSharedPreferences(context).getString("PREFS_NOTIFICATION_DISPLAY_TOGGLE_REASON", "NOT SET"));
                    }
                    shouldDownload = false;
                } else {

                    boolean canDownload = true;
                    // Only unseen videos are rate-limited. If the last download started 90,000 ms
                    // ago it is deferred, since 90,000 < 120,000. At 120,000 ms it passes. With no
                    // stored time, the default of -1 makes the difference larger than two minutes,
                    // so it passes too.
                    if (!videoToDownload.hasBeenSeen()) {
                        //If not seen we care about download backoff logic

                        final long timeLastDownloadMil = preferences.getLong("PREF_KEY_LAST_DOWNLOAD_COMMENCED", -1L);

                        //If less than 2 mins since last download
                        if ((System.currentTimeMillis() - timeLastDownloadMil) < 2 * DateUtils.MINUTE_IN_MILLIS) {

                            if (LogIncoming.enabled) {
                                LogIncoming.logInfo(logTag, "Deferring download - download submission backoff has not passed.");
                            }

                            canDownload = false;
                        }
                    }

                    if (!canDownload) {
                        shouldDownload = false; //fast exit
                    } else {

                        //Continue unless the presentation strategy is 0 and notification display is not enabled
                        boolean shouldContinue = preferences.getInt("CONTENT_PRESENTATION_STRATEGY", 0) != 0;
                        // Downloading continues if the presentation strategy is nonzero or
                        // notification display is enabled. Both false stops here.
                        shouldContinue = shouldContinue || notificationService.isNotificationDisplayEnabled();
                        if (!shouldContinue) {
                            shouldDownload = false;
                        } else {

                            // Policy and directory size are read again after the cleaning above,
                            // so space freed in this pass counts.
                            final Policy policy2 = policyService.getPolicy();
                            int videosMbPolicy = policy2.videosMb;
                            final long storageUsedMbNew = getStorageUsedMb();

                            // first check storage.
                            if (storageUsedMbNew > videosMbPolicy) {
                                LogIncoming.logWarning(logTag, "Storage limit exceeded. Skipping download until after storage purge");
                                shouldContinue = false;
                            } else {

                                final File sdCard = storageManager.getStorageDirectory();
                                // Stays -1 when there is no storage directory. The free-space
                                // check is then skipped and the download is not blocked by it.
                                int availableMb = -1;

                                if (sdCard != null) {

                                    //In megabytes
                                    final StatFs stat = new StatFs(sdCard.getAbsolutePath());
                                    availableMb = getAvailableMegabytes(stat);

                                    // Less than 100 MB free on the volume blocks the download.
                                    // Exactly 100 MB passes.
                                    if (availableMb < 100) {

                                        if (LogIncoming.enabled) {
                                            LogIncoming.logWarning(logTag, "Free space limit exceeded. Free: " + availableMb);
                                        }

                                        shouldContinue = false;

                                    }
                                }
                            }

                            // enough storage - now check network conditions
                            if (!shouldContinue) {
                                shouldDownload = false;
                            } else {

                                /*
                                 * On Wi-Fi, with cellular allowed by policy, or for blocked videos,
                                 * only the battery condition remains to be checked.
                                 */

                                final Policy policy1 = policyService.getPolicy();
                                // The network cases are tried in order: Wi-Fi connected, cellular
                                // allowed by policy, then the video's own isAsapCellular flag.
                                // Each one that matches still needs isNetworkAllowed, which checks
                                // only charging state and battery level.
                                if (hardware.isWifiConnected()) {
                                    shouldDownload = isNetworkAllowed(policy1);
                                } else if (policy1.cellular) {
                                    shouldDownload = isNetworkAllowed(policy1);
                                } else if (videoToDownload.isAsapCellular()) {
                                    shouldDownload = isNetworkAllowed(policy1);
                                } else {
                                    if (LogIncoming.enabled) {
                                        LogIncoming.logInfo(logTag, "Network conditions for download not met");
                                    }
                                    shouldDownload = false;
                                }
                            }
                        }
                    }
                }


                // A video not yet seen also needs contentSelection.shouldDownload() to approve
                // it. An already-seen one skips that check.
                if (shouldDownload && (videoToDownload.hasBeenSeen() || this.contentSelection.shouldDownload(videoToDownload))) {
                    // The IN_PROGRESS status and the backoff timestamp are written before
                    // submitDownload runs. They stay set even if submission later throws or the
                    // video is only sent to a scraper.
                    dataService.updateDownloadStatus(videoToDownload, UnifiedVideoDescriptor.PREFETCH_STATUS.IN_PROGRESS);

                    downloadStarted = true;
                    // This is the timestamp the two-minute backoff above compares against.
                    preferences.setLong("PREF_KEY_LAST_DOWNLOAD_COMMENCED", System.currentTimeMillis());
                    // dispatch event to broadcast that we are downloading
                    this.eventManager.dispatch(3, 3, videoToDownload);

                    // lets get the thumbnail out of the way
                    loadThumbnail(videoToDownload);

                    // The AsyncTask is created and executed on the main thread through this
                    // handler, so downloadNextVideo itself can run on any thread.
                    final Handler handler = new Handler(Looper.getMainLooper());

                    // run on UI
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            new AsyncTask<UnifiedVideoDescriptor, Void, Boolean>() {
                                @Override
                                protected Boolean doInBackground(final UnifiedVideoDescriptor... descriptors) {
                                    // Uses the captured videoToDownload, not the varargs passed to
                                    // execute.
                                    submitDownload(videoToDownload);
                                    return Boolean.TRUE;
                                }

                                @Override
                                protected void onPostExecute(final Boolean result) {
                                }
                            }.execute(new UnifiedVideoDescriptor[]{null, null, null});
                        }
                    });

                } else {
                    if (LogIncoming.enabled) {
                        LogIncoming.logInfo(logTag, "Download conditions not met - skipping download");
                    }
                }
            } else {
                if (LogIncoming.enabled) {
                    LogIncoming.logInfo(logTag, "No videos to fetch");
                }
            }
        }
        // True means a submission was posted, not that the download succeeded.
        return downloadStarted;
    }

    /**
     * Returns true when charging, or when the level is at least policy.minBatteryLevel. For
     * example, with a minimum of 30 and a level of 25 while not charging, the result is false.
     */
    private boolean isNetworkAllowed(final Policy policy1) {
        final float minimumLevel = policy1.minBatteryLevel;

        boolean shouldDownload = hardware.isCharging() || hardware.getBatteryLevel() >= minimumLevel;
        return shouldDownload;
    }

    /**
     * The int block count is multiplied by a long block size, so the product is computed in long.
     * Then it is divided down to whole megabytes. For example, 1,000,000 blocks of 4096 bytes give
     * 4,096,000,000 / 1,048,576 = 3906, since the .25 is truncated.
     */
    public static int getTotalMegabytes(final StatFs stat) {
        final long blockSize = stat.getBlockSize();
        final int totalBlocks = stat.getBlockCount();
        long totalSize = totalBlocks * blockSize/(1024 * 1024);
        return (int)totalSize;
    }

    /**
     * Same arithmetic with available blocks. 25,600 blocks of 4096 bytes give exactly 100 MB,
     * which just passes the free-space check in downloadNextVideo.
     */
    public static int getAvailableMegabytes(final StatFs stat) {
        final long blockSize = stat.getBlockSize();
        final int availableBlocks = stat.getAvailableBlocks();
        long availableSize = availableBlocks * blockSize/(1024 * 1024);
        return (int)availableSize;
    }

    /**
     * The local path is parsed as a URI and its path part is used as the file. A 5,000,000-byte
     * file gives 4.76837 MB, rounded to three decimals as 4.768. A null path, or a file that
     * File.length reports as 0, yields 0.0.
     */
    public static double getVideoSizeMb(UnifiedVideoDescriptor vid) {
        double fileSizeOnDiskMB = 0.0;
        if(vid.getLocalPath() != null) {
            final Uri videoUri = Uri.parse(vid.getLocalPath());
            final File videoFile = new File(videoUri.getPath());
            fileSizeOnDiskMB = videoFile.length() / (1024.0 * 1024.0);
            fileSizeOnDiskMB = Math.round(fileSizeOnDiskMB * 1000) / 1000.0;
        }
        return fileSizeOnDiskMB;
    }


    //In megabytes
    private long getStorageUsedMb() {
        // Used both by the download gate and by the diagnostics map.
        return StorageManager.sizeOfDirectory(storageManager.getStorageDirectory());
    }

    /**
     * When DataService reports pending videos, a download is tried at once. Otherwise the attempt
     * is timed from the next notification time: first a target 30 minutes before it, and then, if
     * the target is still in the future, a backup 6 hours before it.
     */
    public final void scheduleNextDownload() {

        if (DataService.getPendingVideos().isEmpty()) {

            if (LogIncoming.enabled) {
                LogIncoming.logInfo(logTag, "Scheduling next download using interval scheduling");
            }

            long time = System.currentTimeMillis();
            final long nextNotificationTime = notificationService.getNextNotificationTime();

            // Example with the notification 2 h away: the target falls 1.5 h ahead and sets an
            // alarm. The backup falls 4 h in the past, so it downloads now. With the notification
            // 10 min away, the target is already past and downloads now, and the backup is
            // skipped.
            boolean immediate = scheduleTargetDownload(time, nextNotificationTime);
            if (!immediate) {
                scheduleBackupDownload(time, nextNotificationTime);
            }
        } else {
            if (LogIncoming.enabled) {
                LogIncoming.logInfo(logTag, "Immediately downloading videos marked for asap download");
            }
            downloadNextVideo();
        }

    }

    /**
     * Target time is the notification time minus 30 minutes, for example 12:00 gives 11:30.
     * Returns whether that time had already passed.
     */
    private boolean scheduleTargetDownload(final long currentTime, final long nextNotificationTime) {
        final long minFromNot = 30 * DateUtils.MINUTE_IN_MILLIS;
        final long scheduledDownloadTime = nextNotificationTime - minFromNot;
        if (LogIncoming.enabled) {
            LogIncoming.logInfo(logTag, "Next notification time scheduled for " + new Date(nextNotificationTime));
            LogIncoming.logInfo(logTag, "Target download scheduled for " + new Date(scheduledDownloadTime));
        }

        return scheduleDownloadAt(scheduledDownloadTime, currentTime);
    }

    /**
     * Backup time is the notification time minus 6 hours. It is reached only when the target time
     * was still in the future.
     */
    private boolean scheduleBackupDownload(final long currentTime, final long nextNotificationTime) {
        final long minFromNot = 6 * DateUtils.HOUR_IN_MILLIS;
        final long scheduledDownloadTime = nextNotificationTime - minFromNot;
        if (LogIncoming.enabled) {
            LogIncoming.logInfo(logTag, "Next notification time scheduled for " + new Date(nextNotificationTime));
            LogIncoming.logInfo(logTag, "Backup download scheduled for " + new Date(scheduledDownloadTime));
        }

        return scheduleDownloadAt(scheduledDownloadTime, currentTime);
    }

    /**
     * A time equal to now counts as immediate. The return value reports only whether the time had
     * passed, not whether downloadNextVideo started anything.
     */
    private boolean scheduleDownloadAt(final long scheduledDownloadTime, final long currentTime) {
        boolean immediate = scheduledDownloadTime <= currentTime;
        if (immediate) {
            if (downloadNextVideo()) {
                if (LogIncoming.enabled) {
                    LogIncoming.logInfo(logTag, "Immediate download commenced");
                }
            } else {
            /*
             * Here we're saying that not only is the download not immediate, but no alarm should be set
             * either. scheduleNextDownload() should be called again and when it is, it should do regular
             * download rather than immediate.
             */
                if (LogIncoming.enabled) {
                    LogIncoming.logInfo(logTag, "Immediate download not commenced. Will try again when scheduleNextDownload() is next called");
                }
            }
        } else {
            // Only the future case sets an alarm and stores PREF_NEXT_DOWNLOAD_TIME.
            // getDiagnostics reads that preference. When both target and backup are in the future,
            // both calls run, and the stored value ends as the backup time.
            serviceBroker.scheduleBroadcast(scheduledDownloadTime, "com.sytatec.download.trigger", false);
            preferences.setLong("PREF_NEXT_DOWNLOAD_TIME", scheduledDownloadTime);
        }

        return immediate;
    }


    /**
     * Must run before any download or scheduling method, since those read preferences,
     * policyService, hardware, notificationService and contentSelection without null checks.
     */
    @Override
    public final void initialize() {
        dataService = serviceBroker.getService(DataService.class);
        eventManager = serviceBroker.getService(EventManager.class);
        preferences = serviceBroker.getService(PushVideoPreferences.class);
        policyService = serviceBroker.getService(PolicyService.class);
        notificationService = serviceBroker.getService(PushVideoNotificationService.class);
        hardware = serviceBroker.getService(Hardware.class);
        sensationService = serviceBroker.getService(SensationService.class);
        downloadManager = serviceBroker.getService(AndroidDownloadManager.class);
        contentSelection = serviceBroker.getService(ContentSelectionService.class);
    }

    /**
     * Always reports idle, even while background thumbnail or download tasks are running.
     */
    @Override
    public final boolean isBusy() {
        return false;
    }

    /**
     * Each tick re-reads every StorageManager collaborator from the broker singleton. It also
     * replaces thumbnailCache with a new, empty cache, so bitmaps cached earlier are dropped.
     */
    @Override
    public final void onTick() {
        isStarted = true;
        final StorageManager storageManager1 = storageManager;
        storageManager1.serviceBroker = ServiceBroker.getInstance();
        storageManager1.sensationService = storageManager1.serviceBroker.getService(SensationService.class);
        storageManager1.dataService = storageManager1.serviceBroker.getService(DataService.class);
        storageManager1.context = storageManager1.serviceBroker.context;
        storageManager1.policyService = storageManager1.serviceBroker.getService(PolicyService.class);
        storageManager1.eventManager = storageManager1.serviceBroker.getEventManager();
        storageManager1.notificationService = storageManager1.serviceBroker.getService(PushVideoNotificationService.class);
        // Get max available VM memory, exceeding this amount will throw an
        // OutOfMemory exception. Stored in kilobytes as LruCache takes an
        // int in its constructor.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 8;

        // Example: a max heap of 256 MB is 262,144 KB, so the budget is 32,768 KB.
        thumbnailCache = new LruCache<String, Bitmap>(cacheSize) {

            // A 200×150 ARGB_8888 bitmap has 120,000 bytes and counts as 117 KB, the integer
            // quotient.
            @Override
            protected int sizeOf(final String key, final Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    @Override
    public final void pause() {
        // Only clears the flag. Alarms and running AsyncTasks are left as they are.
        isStarted = false;
    }

    @Override
    public final void release() {
        // shut down the cache
        if (thumbnailCache != null) {
            // Null check needed because release may come before any onTick() has built the cache.
            thumbnailCache.evictAll();
        }
        // purge the file system
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // On KitKat and later every external cache directory is visited, and entries can be
            // null when a volume is unavailable. File.delete removes a directory only if it is
            // empty, so the purge message is logged only in that case.
            final File[] cacheDirs = context.getExternalCacheDirs();
            for (final File cacheDir : cacheDirs) {
                if (cacheDir != null) {
                    final boolean success = cacheDir.delete();
                    if (success && LogIncoming.enabled) {
                        LogIncoming.logWarning(logTag, "Purge - Cache directory deleted: " + cacheDir);
                    }
                }
            }
        } else {
            final File cacheDir = context.getExternalCacheDir();

            if (cacheDir != null) {
                final boolean success = cacheDir.delete();
                if (success && LogIncoming.enabled) {
                    LogIncoming.logWarning(logTag, "Purge - Cache directory deleted: " + cacheDir);
                }
            }
        }
    }

    /**
     * Builds a snapshot for the 2003 error report. It holds DB counts by status, storage
     * directory, megabytes used, the enabled flag, the in-progress list, the next alarm time and
     * one entry per stored file.
     */
    private Map<String, ?> getDiagnostics() {
        final Map<String, Object> diagnostics = new HashMap<String, Object>();
        final int downloadedCount = DataService.getVideosByStatus(UnifiedVideoDescriptor.PREFETCH_STATUS.DOWNLOADED).size();
        final int deletedCount = DataService.getVideosByStatus(UnifiedVideoDescriptor.PREFETCH_STATUS.DELETED).size();
        final int seenCount = DataService.getSeenDownloadedVideos().size();

        diagnostics.put("Downloaded count (DB)", downloadedCount);
        diagnostics.put("Deleted count (DB)", deletedCount);
        diagnostics.put("Seen count (DB)", seenCount);
        diagnostics.put("Video count (DB)", dataService.getVideoCount());

        final File dir = storageManager.getStorageDirectory();

        diagnostics.put("Storage dir", dir == null ? "none" : dir.getAbsolutePath());
        diagnostics.put("Storage Used (MB)", getStorageUsedMb());
        diagnostics.put("Prefetch Enabled?", isDownloadEnabled());

        String dateString;
        // Stores the list of in-progress descriptors itself, not a count.
        diagnostics.put("In progress", DataService.getVideosByStatus(UnifiedVideoDescriptor.PREFETCH_STATUS.IN_PROGRESS));
        long nextDownloadTime = preferences.getLong("PREF_NEXT_DOWNLOAD_TIME", -1L);
        // Only a positive stored time is formatted. The -1 default shows "not set". The format is
        // the locale's medium time style, so no date part appears.
        if (nextDownloadTime > 0) {
            DateFormat dateFormat = SimpleDateFormat.getTimeInstance(DateFormat.MEDIUM, Locale.getDefault());
            dateString = dateFormat.format(nextDownloadTime);
            diagnostics.put("Next Download", dateString);
        } else {
            diagnostics.put("Next Download", "not set");
        }

        if (dir != null) {
            // list the files stored in the download directory
            final File[] files = dir.listFiles();

            if (files != null) {
                for (File file : files) {
                    // The key combines the file size in kB with the video id from the file name,
                    // and the value is the file name. Two files giving the same key leave only the
                    // last one in the map.
                    diagnostics.put((file.length() / 1024) + "kB downloaded File: " + VideoEntity.videoIdFromFile(file), file.getName());
                }
            }
        }

        return diagnostics;
    }

    /**
     * Writes the same key isDownloadEnabled reads. apply() saves in the background, but the
     * in-memory preferences change right away, so the next check sees the new value.
     */
    public final void setDownloadEnabled(final boolean enabled) {
        final Context context1 = this.context;
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context1);
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("PREF_DOWNLOAD_ENABLED", enabled);
        editor.apply();
    }

    /**
     * Reports a failed download and schedules a notification check.
     * @param downloadCode the download error code
     * @param videoDescriptor the video whose download failed
     */
    public final void onDownloadFailed(final int downloadCode, final UnifiedVideoDescriptor videoDescriptor) {
        // Fetched from the broker here instead of using the dataService field.
        final DataService dataService = serviceBroker.getService(DataService.class);
        if (LogIncoming.enabled) {
            LogIncoming.logWarning(logTag, "Download failed for " + videoDescriptor + " because " + getDownloadErrorReason(downloadCode));
        }
        final Pair<UnifiedVideoDescriptor, Integer> pair = new Pair<UnifiedVideoDescriptor, Integer>(videoDescriptor, downloadCode);
        // Listeners receive the descriptor paired with the error code.
        eventManager.dispatch(3, 1, pair);

        // Records the failed attempt by video id.
        dataService.onDownloadFinished(false, videoDescriptor.getVideoId());

        // A notification check is queued 10 seconds later, whatever the failure reason.
        scheduleNotificationCheck();
    }

    public final void scheduleNotificationCheck() {
        // 10,000 ms from now. The broadcast flag is true here, while scheduleDownloadAt passes
        // false.
        final long time = System.currentTimeMillis() + 10000;
        serviceBroker.scheduleBroadcast(time, "com.sytatec.notif.check", true);
    }

    /**
     * Lookup order is memory cache by URL, then the cache file on disk (decoded and cached), then
     * a queued background download. Null is returned when a download is queued, when there is no
     * thumbnail URL or cache path, or when decoding fails. thumbnailCache must already exist from
     * onTick().
     */
    public final Bitmap loadThumbnail(final UnifiedVideoDescriptor video) {

        Bitmap bmp = null;
        final Thumbnail thumbnail = video.getThumbnail2();

        final String cachePath = Thumbnail.buildCachePath(video, thumbnail);

        if (thumbnail != null && thumbnail.url != null) {
            final String thumbnailUrl = thumbnail.url;
            bmp = thumbnailCache.get(thumbnailUrl);

            // if not in cache, then we would download it, of course
            if (bmp == null && cachePath != null) {
                final File cacheFile = new File(cachePath);

                if (cacheFile.exists()) {
                    // decodeThumbnail also puts the bitmap into the memory cache, so the next call
                    // hits the first lookup.
                    bmp = decodeThumbnail(thumbnailUrl, cachePath);
                } else {
                    // download asynchronously into the cache file
                    queueThumbnailDownload(cachePath, thumbnailUrl);
                    if (LogIncoming.enabled) {
                        LogIncoming.logDebug(logTag, "Download thumb for " + video + " from " + thumbnailUrl);
                    }
                }
            }
        }
        return bmp;
    }

    private void queueThumbnailDownload(final String cachePath, final String thumbnailUrl) {
        // A quick filter. The atomic duplicate guard is the add() in downloadThumbnail. The
        // thumbnail directory is created before the download so the image can be written into it.
        if (!pendingThumbnails.contains(thumbnailUrl)) {
            final String storageDir = Thumbnail.getThumbnailCacheDir();
            if (storageDir != null) {
                final File thumbDir = new File(storageDir);
                if (!thumbDir.exists()) {
                    thumbDir.mkdirs();
                }
                downloadThumbnail(cachePath, thumbnailUrl, -1.0F);
            }
        }
    }

    /**
     * Catches Error, which covers OutOfMemoryError from decoding, and returns null instead of
     * crashing. A null decode result is never cached.
     */
    private Bitmap decodeThumbnail(final String thumbnailUrl, final String cachePath) {
        Bitmap bmp = null;
        try {
            bmp = BitmapFactory.decodeFile(cachePath);
            if (bmp != null) {
                thumbnailCache.put(thumbnailUrl, bmp);
            }
        } catch (final Error e) {
            LogIncoming.logError(logTag, "Unable to decode thumbnail: " + cachePath + " " + e.getMessage());
        }
        return bmp;
    }

    /**
     * Downloads a thumbnail in the background unless it is already being downloaded.
     *
     * @param cachePath - the file to cache it to
     * @param imageUrl  - the url of the image
     * @param scale     - the scale passed to the rest client
     */
    public final void downloadThumbnail(final String cachePath, final String imageUrl, final float scale) {
        if (isStarted) {
            // add returns false if the URL is already pending, so only the first caller for a URL
            // starts a task.
            final boolean added = pendingThumbnails.add(imageUrl);

            if (added) { // not currently in the pipeline
                new AsyncTask<String, Void, Boolean>() {

                    @Override
                    protected Boolean doInBackground(final String... params) {
                        // downloadImage writes the image to cachePath. A later loadThumbnail finds
                        // that file and decodes it.
                        final boolean success = serviceBroker.getService(HttpRestClient.class).downloadImage(cachePath, imageUrl, scale);

                        if (success) {
                            // Listeners receive the URL with code 0 for success and 1 for failure.
                            eventManager.dispatch(10, 0, imageUrl);
                            if (LogIncoming.enabled) {
                                LogIncoming.logDebug(logTag, "Downloaded thumb from " + imageUrl);
                            }
                        } else {
                            eventManager.dispatch(10, 1, imageUrl);
                            if (LogIncoming.enabled) {
                                LogIncoming.logWarning(logTag, "Failed to download thumb from " + imageUrl);
                            }
                        }

                        // Cleared after either outcome, so a URL that failed can be queued again
                        // by a later loadThumbnail.
                        pendingThumbnails.remove(imageUrl);
                        return success;
                    }
                }.execute(new String[]{null, null, null});
            }
        } else {

            if (LogIncoming.enabled) {
                LogIncoming.logInfo(logTag, "Service stopped. Not downloading thumbnail");
            }
        }
    }

    /**
     * Entries are keyed by thumbnail URL, so a video with no thumbnail or URL has nothing to
     * evict.
     */
    private void evictThumbnail(final UnifiedVideoDescriptor video) {
        // our cache is only keyed on the image url
        final Thumbnail thumbnail = video.getThumbnail2();
        if (thumbnail != null && thumbnail.url != null) {
            thumbnailCache.remove(thumbnail.url);
        }
    }

    /**
     * Drops the cached bitmap first, then deletes the video through the StorageManager.
     */
    public final void removeVideo(final UnifiedVideoDescriptor video) {
        evictThumbnail(video);
        storageManager.deleteVideo(video);
    }

    /**
     * Defaults to true when the key was never written.
     */
    private boolean isDownloadEnabled() {
        final Context context1 = context;
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context1);
        return sharedPreferences.getBoolean("PREF_DOWNLOAD_ENABLED", true);
    }

    /**
     * Returns -1 when the cursor has no such column, instead of passing -1 to getInt.
     */
    public static int getIntColumn(final Cursor cursor, final String columnName) {
        final int columnIndex = cursor.getColumnIndex(columnName);
        return (columnIndex >= 0)
                ? cursor.getInt(columnIndex)
                : -1;
    }

    /**
     * Returns "none" when the column is missing. A null column value still comes back as whatever
     * getString gives.
     */
    public static String getStringColumn(final Cursor cursor, final String columnName) {
        final int columnIndex = cursor.getColumnIndex(columnName);
        return (columnIndex >= 0)
                ? cursor.getString(columnIndex)
                : "none";
    }

    /**
     * Records a download sensation first, even if nothing is submitted afterwards. If the download
     * manager is not started, the method ends after that. Any exception is logged and reported as
     * error 2002 with its stack trace.
     */
    private void submitDownload(final UnifiedVideoDescriptor descriptor) {
        try {
            final String videoId = descriptor.getVideoId();
            final SensationBuilder sensationBuilder = new SensationBuilder(SensationBuilder.SensationTypes.ISDK_VIDEO_DOWNLOAD_EVENT)
                    .setTimestamp(SensationBuilder.VIDEO_DOWNLOAD.TIMESTAMP);
            sensationService.recordBuilderWithIdentifier(sensationBuilder, videoId);

            final AndroidDownloadManager downloadManager = this.downloadManager;
            // Descriptors with a media URL go straight to downloadManager.submitDownload. The
            // others take the scraping path and return early.
            if (downloadManager.started) {
                // Descriptors without a media url are never handed to the download manager. They
                // are scraped for a media URL and then announced with event (3, 6).
                if (descriptor.getMediaUrl() == null) {
                    final EventManager eventManager = downloadManager.serviceBroker.getEventManager();
                    String candidateUrl = null;

                    // choose a scraper from the video id
                    final String videoId1 = descriptor.getVideoId();
                    final VideoScraper scraper;
                    // The first match wins, in the order youtube, ooyala, bcov. An id containing
                    // both "youtube" and "bcov" gets the YouTube scraper. An id with none of these
                    // gets no scraper.
                    if (videoId1.contains("youtube")) {
                        scraper = new YoutubeVideoScraper(descriptor);
                    } else if (videoId1.contains("ooyala")) {
                        scraper = new OoyalaVideoScraper(descriptor);
                    } else if (videoId1.contains("bcov")) {
                        scraper = new BcovVideoScraper(descriptor);
                    } else {
                        scraper = null;
                    }

                    List<ScrapedVideoDownloadCandidate> scrapeCandidates = null;

                    if (scraper != null) {
                        try {
                            // A MalformedURLException is only printed. The candidate list then
                            // stays null and the descriptor is announced unchanged.
                            scrapeCandidates = scraper.fetchCandidates();
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        }

                        if (scrapeCandidates != null && !scrapeCandidates.isEmpty()) {
                            // Sorted by the candidates' natural ordering. After sorting, the last
                            // element is the greatest one.
                            Collections.sort(scrapeCandidates);
                            // the last candidate after sorting is chosen
                            final ScrapedVideoDownloadCandidate target = scrapeCandidates.get(scrapeCandidates.size() - 1
                            );
                            if (LogIncoming.enabled) {
                                LogIncoming.logInfo(AndroidDownloadManager.tag, "Selected download candidate: " + target);
                            }
                            candidateUrl = target.url;

                            // The descriptor must be a VideoEntity for mediaUrl to be set. Any
                            // other type throws ClassCastException, which the outer catch reports
                            // as error 2002.
                            final VideoEntity downloadWrapper = (VideoEntity) descriptor;
                            downloadWrapper.mediaUrl = candidateUrl;
                            // Cleared after mediaUrl changes so later reads see the scraped URL.
                            descriptor.clearCache();
                        }
                    }
                    // Dispatched whether or not a candidate was found. The method then returns
                    // without submitting to the download manager.
                    eventManager.dispatch(3, 6, descriptor);
                    return;
                }
                downloadManager.submitDownload(descriptor);
            }
        } catch (final Exception e) {
            LogIncoming.logError(logTag, "Failed to submit video download task", e);
            sensationService.reportUnrecoverableError(2002,
                    "Failed to submit video download: " + descriptor, Log.getStackTraceString(e));
        }
    }

    /**
     * @param code the code to be converted to a string
     * @return the string or "unknown" if the code is not recognised
     */
    private static String getDownloadErrorReason(final int code) {
        String result = "unknown";
        // Maps the platform's DownloadManager error constants and -2 to readable text for the
        // failure log. Any other code stays "unknown".
        switch (code) {
            case DownloadManager.ERROR_CANNOT_RESUME:
                result = "some possibly transient error occurred but we can't resume the download.";
                break;
            case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                result = "no external storage device was found.";
                break;
            case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                result = "the requested destination file already exists (the download manager will not overwrite an existing file).";
                break;
            case DownloadManager.ERROR_FILE_ERROR:
                result = "a storage issue arises which doesn't fit under any other error code.";
                break;
            case DownloadManager.ERROR_HTTP_DATA_ERROR:
                result = "an error receiving or processing data occurred at the HTTP level.";
                break;
            case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                result = "there was insufficient storage space.";
                break;
            case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                result = "there were too many redirects.";
                break;
            case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                result = "UNHANDLED_HTTP_CODE";
                break;
            case -2:
                result = "unable to fetch the video info";
                break;

        }
        return result;
    }
}
