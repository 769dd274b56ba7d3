package com.sytatec.au.sdk.prefetch;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.sytatec.au.foundation.EventListener;
import com.sytatec.au.foundation.policy.PolicyService;
import com.sytatec.au.foundation.preference.PushVideoPreferences;
import com.sytatec.au.foundation.service.IncomingServiceInterface;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.tool.LogIncoming;
import com.sytatec.au.foundation.videomanagement.UnifiedVideoDescriptor;
import com.sytatec.au.foundation.videomanagement.VideoEntity;
import com.sytatec.au.sdk.analytics.sensation.SensationService;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * AndroidDownloadManager service class is responsible for downloading a video
 * using the Android native download manager service. A download is submitted
 * when event 6 of category 3 is received.
 *
 * Developers can set the visibility of the download notification by setting
 * "PREF_KEY_SYSTEM_DOWNLOAD_NOTIFICATION_VISIBILITY" in {@class PushVideoPreferences}.
 * The value is passed to setNotificationVisibility of {@link DownloadManager.Request};
 * by default the notification is hidden.
 */
public class AndroidDownloadManager implements EventListener, IncomingServiceInterface {
	private final Context context;
	private SensationService sensationService;
	private PolicyService policyService;
	ServiceBroker serviceBroker;
	boolean started;
	static final String tag = AndroidDownloadManager.class.getSimpleName();
	public static final String downloadDirectory = Environment.DIRECTORY_DOWNLOADS;


	public AndroidDownloadManager(Context context) {
		this.context = context;
	}

	/*
	 * Prepare a download request and enqueue it with
	 * {@class DownloadManager}.
	 */
	private long enqueueDownload(UnifiedVideoDescriptor descriptor) {

		// Stays -1 when the URL is malformed; submitDownload treats a negative id as failure.
		long downloadId = -1;

		try {
			// The media url is the download URL; getFile keeps the path plus any query, passed on
			// as already encoded.
			URL url = new URL(descriptor.getMediaUrl());
			Uri.Builder uriBuilder = new Uri.Builder();
			uriBuilder.scheme(url.getProtocol());
			uriBuilder.encodedAuthority(url.getAuthority());
			uriBuilder.encodedPath(url.getFile());

			if(LogIncoming.enabled)
				LogIncoming.logDebug(tag, "URI:" + uriBuilder.build());

			DownloadManager.Request request = new DownloadManager.Request(uriBuilder.build());

			if ( descriptor.getTitle() != null)
				request.setTitle( descriptor.getTitle());

			if (descriptor.getVideoId() != null)
				request.setDescription(descriptor.getVideoId());

			// The host app may set the notification visibility; the default hides the notification.
			PushVideoPreferences prefs = serviceBroker.getService(PushVideoPreferences.class);
			// Without a stored preference the download notification is hidden.
			int downloadVisibility = prefs.getInt("PREF_KEY_SYSTEM_DOWNLOAD_NOTIFICATION_VISIBILITY", DownloadManager.Request.VISIBILITY_HIDDEN);
			request.setNotificationVisibility(downloadVisibility);
			request.setVisibleInDownloadsUi(false);   // will keep video out of the system download list UI

			// Convert videoId to an external file name and path.
			String fileName = VideoEntity.fileNameForVideoId(descriptor.getVideoId());
			Context appContext = context.getApplicationContext();
			// This is the directory StorageManager.getStorageDirectory measures and cleans.
			request.setDestinationInExternalFilesDir(appContext, downloadDirectory, fileName);

			// Allow mobile data if the policy or the video permits it, otherwise wifi only
			if (policyService.getPolicy().cellular) {
				request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
			} else if (descriptor.isAsapCellular()) {
				request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
			} else {
				request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
			}

			request.setMimeType("video/mp4");

			if (LogIncoming.enabled) {
				LogIncoming.logInfo(tag, "Submitting download . " + descriptor.getTitle() + " to be saved to " + downloadDirectory + "...." + fileName);
			}

			DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
			// The returned id is what submitDownload stores with setDownloadId.
			downloadId = dm.enqueue(request);

			if(LogIncoming.enabled)
				LogIncoming.logInfo(tag, "Video download queued. " + descriptor.getTitle() + " to be saved to " + fileName);


		} catch (MalformedURLException e) {
			if(LogIncoming.enabled)
				LogIncoming.logWarning(tag, "Invalid download URL: " + descriptor.getMediaUrl(), e);
			// Only MalformedURLException is caught here; any other exception from building or
			// enqueuing reaches the caller.
			sensationService.reportUnrecoverableError( 2006, "Invalid download URL: " + descriptor.getMediaUrl(), Log.getStackTraceString(e));
		}
		return downloadId;
	}

	/**
	 * Remove video from the Android download manager.
	 *
	 * @param videoDescriptor the video whose download is removed
	 */
	public final void removeDownload(UnifiedVideoDescriptor videoDescriptor) {
		try {
			// The download id is read from getDownloadId; zero or negative means nothing was
			// enqueued, so nothing is removed.
			long downloadId = videoDescriptor.getDownloadId();
			if (downloadId <= 0) {
				LogIncoming.logError(tag, "Cannot delete video - no download id set " + videoDescriptor);
				return;
			}
			DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
			int removalCount = dm.remove(downloadId);
			if (removalCount > 0) {
				if(LogIncoming.enabled) {
					LogIncoming.logInfo(tag, "Successfully removed video from download manager: " + videoDescriptor);
				}
			} else {
				if(LogIncoming.enabled)
					LogIncoming.logWarning(tag, "Failed to remove video from download manager: " + videoDescriptor);
			}
		} catch (Exception e) {
			// Any failure is reported as 2008 and not rethrown.
			serviceBroker.getService(SensationService.class)
					.reportException(2008, e);
		}
	}

	/**
	 * A null or missing file is only logged; a failed delete is logged, never thrown.
	 */
	static void deleteVideoFile(File f) {
		if (f == null || !f.exists()) {
			if(LogIncoming.enabled) {
				LogIncoming.logInfo(tag, " Attempted to delete video file that doesn't exist: " + f);
			}
			return;
		}
		boolean deleted = f.delete();
		if (deleted) {
			if(LogIncoming.enabled)
				LogIncoming.logInfo(tag, "Successfully removed video: " + f);
		} else {
			if(LogIncoming.enabled)
				LogIncoming.logWarning(tag, "Did not remove video: " + f);
		}
	}


	@Override
	public final void initialize() {
		// Get handles to other services that we need
		serviceBroker = ServiceBroker.getInstance();
		// submitDownload and removeDownload use these handles, so initialize must run first.
		sensationService = serviceBroker.getService(SensationService.class);
		policyService = serviceBroker.getService(PolicyService.class);
	}

	@Override
	public final void onTick() {
		// Only category 3 events reach this listener once it is registered.
		serviceBroker.getEventManager().addListener(this, 3);
		started = true;
	}

	@Override
	public final void onEvent(int category, int eventType, Object eventObject) {
		// Event 6 of category 3 must carry a UnifiedVideoDescriptor, or the cast throws
		// ClassCastException.
		if (category == 3 && eventType == 6) {
			UnifiedVideoDescriptor videoForDownload = (UnifiedVideoDescriptor) eventObject;

			this.submitDownload(videoForDownload);
		}
	}

	@Override
	public final void pause() {
		serviceBroker.getEventManager().removeListener(this);
		started = false;
	}


	@Override
	public final boolean isBusy() {
		return false;
	}

	/**
	 * Cancels all downloads that are pending, running or paused.
	 */
	@Override
	public final void release() {
		Context mContext = this.context;

		// Status constants are bit flags, so OR selects all three states.
		DownloadManager.Query query = new DownloadManager.Query()
				.setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PAUSED);

		Cursor cursor = ((DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE)).query(query);
		while (cursor.moveToNext()) {
			int idColumnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_ID);
			// getColumnIndex returns -1 when the column is absent; such rows are skipped.
			if (idColumnIndex >= 0) {
				long downloadId = cursor.getLong(idColumnIndex);
				((DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE))
						.remove(new long[]{downloadId});
				if (LogIncoming.enabled)
					LogIncoming.logWarning(tag, "Purge - Download cancelled: " + downloadId);
			}
		}
		cursor.close();
	}


	/**
	* Submit a video for download; a failure is reported to {@class PushVideoDownloadService}.
	*
	* @param descriptor information about the video to be downloaded.
	*/
	final void submitDownload(UnifiedVideoDescriptor descriptor) {

		long takeDownload = -1;
		// A null media url skips enqueueing and is handled as a failed download.
		if(descriptor.getMediaUrl() != null) {
			takeDownload = enqueueDownload(descriptor);
		}

		if (takeDownload >= 0) {
			descriptor.setDownloadId(takeDownload);
			// update the cache to reflect this change to our model
			descriptor.clearCache();

			if(LogIncoming.enabled)
					LogIncoming.logInfo(tag, "Download submit: " + descriptor + " with request id " + takeDownload);
		} else {
			if(LogIncoming.enabled)
					LogIncoming.logError(tag, "Unable to download " + descriptor + ". Trying next video");
			// -2 is the failure code passed for a download that could not be submitted.
			serviceBroker.getService(PushVideoDownloadService.class).onDownloadFailed(-2, descriptor);
		}
	}
}
