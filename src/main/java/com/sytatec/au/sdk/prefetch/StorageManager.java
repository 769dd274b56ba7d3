package com.sytatec.au.sdk.prefetch;

import android.content.Context;

import com.sytatec.au.foundation.EventListener;
import com.sytatec.au.foundation.EventManager;
import com.sytatec.au.foundation.database.DataService;
import com.sytatec.au.foundation.policy.PolicyService;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.tool.FileLogger;
import com.sytatec.au.foundation.tool.LogIncoming;
import com.sytatec.au.foundation.videomanagement.Thumbnail;
import com.sytatec.au.foundation.videomanagement.UnifiedVideoDescriptor;
import com.sytatec.au.foundation.videomanagement.VideoEntity;
import com.sytatec.au.sdk.analytics.sensation.SensationService;
import com.sytatec.au.sdk.notification.PushVideoNotificationService;

import java.io.File;
import java.util.Iterator;

/**
 * Storage manager class deletes videos (from the download queue and deletes files)
 * which are no longer to be played out to the user. When limits on the number of
 * videos or the amount of storage are exceeded the manager deletes videos in order
 * to free space until the requirements are fulfilled.
 */
public class StorageManager {
	final static String tag = StorageManager.class.getSimpleName();

	ServiceBroker serviceBroker;
	SensationService sensationService;
	PolicyService policyService;
	DataService dataService;
	EventManager eventManager;
	PushVideoNotificationService notificationService;
	Context context;

	final void deleteInvalidVideos() {
		// Only videos in DOWNLOADED status are checked.
		for (UnifiedVideoDescriptor video : DataService.getVideosByStatus(UnifiedVideoDescriptor.PREFETCH_STATUS.DOWNLOADED)) {
			if (!video.isValid()) {
				if(LogIncoming.enabled)
					LogIncoming.logWarning(tag, "Deleting invalid video: " + video);
				deleteVideo(video);
			}
		}
	}

	final void deleteOrphanedFiles(File videoDirectory) {

		if (videoDirectory == null) {
			return;
		}

		// Delete any files in storage that have no matching video, or whose
		// video has no local uri (getId) and no download in progress.

		File[] files = videoDirectory.listFiles();
		if (files != null) {
			for (File file : files) {
				// The file name is mapped back to a video id; a file with no stored video counts
				// as orphaned.
				String videoId = VideoEntity.videoIdFromFile(file);
				UnifiedVideoDescriptor videoStors = dataService.getVideo(videoId);
				if (videoStors == null || (videoStors.getId() == null && !videoStors.isDownloadInProgress())) {
					if (file.delete()) {

						if(LogIncoming.enabled)
							LogIncoming.logWarning(tag, "Deleted orphaned video file: " + file);
						// Success and failure both report code 2012, told apart by the message.
						sensationService.reportUnrecoverableError(2012, "Orphaned video removed", file.getAbsolutePath());

					} else {

						if(LogIncoming.enabled)
							LogIncoming.logWarning(tag, "Failed to delete orphaned video file: " + file);
						sensationService.reportUnrecoverableError(2012, "Failed to remove orphaned video", file.getAbsolutePath());

					}
				}
			}
		}
	}

	/**
	 * Remove excess videos in storage. Up to (maxVideos - featureOffset) unlocked
	 * videos are deleted, taken in the order of the iterator.
	 *
	 * @param maxVideos     the number from which featureOffset is subtracted.
	 * @param downloads     the iterator of candidate videos.
	 * @param featureOffset the number subtracted from maxVideos.
	 * @return True if exactly (maxVideos - featureOffset) videos were deleted, false otherwise.
	 */
	final boolean removeExcessVideos(
			int featureOffset,
			Iterator<? extends UnifiedVideoDescriptor> downloads,
			int maxVideos) {
		// Example: maxVideos 10 and featureOffset 4 allow up to 6 deletions; zero or a negative
		// result deletes nothing.
		int excessVideos = maxVideos - featureOffset;
		int deletedVideos = 0;

		while (downloads.hasNext()) {
			UnifiedVideoDescriptor toDelete = downloads.next();
			toDelete.isValid();
			// The cap is checked before the featured test, so the loop stops as soon as it is
			// reached.
			if (deletedVideos >= excessVideos) {
				break;
			}
			// Locked videos are never deleted and do not count toward the cap.
			if (toDelete.isLocked()) {
				if(LogIncoming.enabled)
					LogIncoming.logInfo(tag, "Declining to remove locked video: " + toDelete);
				continue;
			}

			if(LogIncoming.enabled) {
				LogIncoming.logInfo(tag, "Removing video to meet number cap: " + toDelete);
			}
			deleteVideo(toDelete);
			deletedVideos++;
		}

		if (deletedVideos == excessVideos) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Calculate the total amount of storage used by a directory of files.
	 *
	 * @param directory directory whose files are measured.
	 * @return the total size in megabytes
	 */
	static long sizeOfDirectory(File directory) {
		long size = 0;

		if (directory != null) {
			File[] videoFiles = directory.listFiles();
			if (videoFiles != null) {
				for (File video : videoFiles) {
					size += video.length();
				}
				// Division happens after summing and truncates: 1.5 MB in total gives 1, under 1
				// MB gives 0.
				size /= (1024 * 1024);

				if (LogIncoming.enabled) {
					LogIncoming.logInfo(tag,
							(videoFiles.length +
									" files stored using " +
									size + " MB" +
									" at " + directory));
				}
			}
		}

		// 0 when the directory is null or cannot be listed.
		return size;
	}

	/**
	 * Check whether the video downloads meet the storage requirements. If they do not
	 * meet the requirements try to remove some videos to meet them.
	 *
	 * @param storageLimit the limit in megabytes on how much storage the videos can consume.
	 * @param downloads    the candidate videos to delete, in deletion order.
	 * @return True if the storage used is within the limit, false if all candidates
	 * were used up and the limit is still exceeded.
	 */
	final boolean enforceStorageLimit(long storageLimit, Iterator<? extends UnifiedVideoDescriptor> downloads) {
		File videoDirectory = this.getStorageDirectory();
		long videoSpaceUsed = sizeOfDirectory(videoDirectory);

		// Usage is re-measured after each deletion; because sizes are whole megabytes, up to just
		// under 1 MB over the limit still passes.
		while (videoSpaceUsed > storageLimit) {
			if (downloads.hasNext()) {
				UnifiedVideoDescriptor nextVideo = downloads.next();
				if (nextVideo.isLocked()) {
					if(LogIncoming.enabled)
						LogIncoming.logInfo(tag, "Declining to remove locked video: " + nextVideo);
					// The iterator has already advanced, so skipping a locked video cannot loop
					// forever.
					continue;
				}
				deleteVideo(nextVideo);


				videoSpaceUsed = sizeOfDirectory(videoDirectory);
				if (LogIncoming.enabled) {
					LogIncoming.logInfo(tag, "Removing video : " + nextVideo + " Spaced used: " + videoSpaceUsed);
				}
			} else {
				if(LogIncoming.enabled) {
					LogIncoming.logWarning(tag, "All candidate videos deleted but storage allocation is still exceeded");
				}
				return false;
			}
		}

		return true;
	}

	public final File getStorageDirectory() {
		// Same directory AndroidDownloadManager uses as the download destination;
		// getExternalFilesDir can return null, which the size and orphan helpers treat as empty.
		return context.getExternalFilesDir(AndroidDownloadManager.downloadDirectory);
	}

	/**
	 * Delete downloaded videos that have reached their presentation count and were
	 * presented longer ago than the timeout given by the policy.
	 *
	 * @param currentTimeUTC the current time in milliseconds.
	 */
	final void deleteExpiredVideos(long currentTimeUTC) {
		File videoDirectory = getStorageDirectory();

		sizeOfDirectory(videoDirectory);

		// Seconds to milliseconds in int arithmetic, e.g. 86400 s gives 86,400,000 ms; only
		// lifetimes up to 2,147,483 seconds fit.
		Integer timeout = policyService.getPolicy().presentedVideoLifetime.second * 1000;

		for (UnifiedVideoDescriptor video : DataService.getVideosByStatus(UnifiedVideoDescriptor.PREFETCH_STATUS.DOWNLOADED)) {
			// Videos whose presentation count is still below their max play count are not checked for
			// expiry.
			if ((video.getPresentationCount() < video.getMaxPlayCount())) {
				continue;
			}
			long presentedTime = video.getTimeLastNotified();
			// A last-notified time of zero or less means no presentation time was recorded, so the
			// video is kept.
			if ((presentedTime > 0) && (currentTimeUTC - presentedTime) > timeout) {
				// There is a timestamp for when the video was presented and the timeout has passed since then

				if (LogIncoming.enabled)
					LogIncoming.logInfo(tag, "Deleting video because presentation count has been fulfilled: " + video);
				deleteVideo(video);
			}
		}
	}

	/**
	 * Remove a video from downloaded storage, the download manager and the
	 * meta-data cache, then dispatch a deletion event.
	 *
	 * @param video details about the video to be deleted.
	 */
	final void deleteVideo(UnifiedVideoDescriptor video) {

		if(LogIncoming.enabled)
			LogIncoming.logInfo(tag, "Deleting video: " + video);

		File deletingFile = video.getLocalFile();
		// The file reference is captured first because the local path is cleared before the file
		// is removed.
		video.setLocalPath(null);
		dataService.updateDownloadStatus(video, UnifiedVideoDescriptor.PREFETCH_STATUS.DELETED);

		AndroidDownloadManager dlm = this.serviceBroker.getService(AndroidDownloadManager.class);

		if (video instanceof VideoEntity) {

			// Only a VideoEntity has a cached thumbnail file removed here.
			String buildCachePath = Thumbnail.buildCachePath(video, video.getThumbnail2() );

			if (buildCachePath != null) {
				File buildCacheFile = new File(buildCachePath);
				if (buildCacheFile.exists()) {
					buildCacheFile.delete();
				}
			}
		}

		// The download manager entry is removed only when a download id was set.
		if (video.getDownloadId() > 0) {
			dlm.removeDownload(video);
		}

		AndroidDownloadManager.deleteVideoFile(deletingFile);

		notificationService.cancelNotification(video);

		if (LogIncoming.enabled) {
			LogIncoming.logInfo(tag, "Deleted video: " + video.getVideoId() + " using id " + video.getDownloadId());
		}

		// Category 3, event 2 is dispatched with the video id after all cleanup has run.
		eventManager.dispatch(3, 2, video.getVideoId());
	}

	/**
	 * Listens to service 0 events; each one rotates the log files on the event thread.
	 */
	public class StorageManagerListener implements EventListener {
		@Override
		public final void onEvent(int service, int action, Object payload) {
			eventManager.scheduleTask(new Runnable() {
				@Override
				public void run() {
					FileLogger.rotateLogs();
				}
			}, 0);
		}
	}
}
