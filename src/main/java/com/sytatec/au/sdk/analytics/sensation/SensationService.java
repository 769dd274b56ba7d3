package com.sytatec.au.sdk.analytics.sensation;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.sytatec.au.foundation.EventListener;
import com.sytatec.au.foundation.EventManager;
import com.sytatec.au.foundation.context.ContextCollectionService;
import com.sytatec.au.foundation.database.DataService;
import com.sytatec.au.foundation.encodable.EncodedMap;
import com.sytatec.au.foundation.encodable.EncodingUtils;
import com.sytatec.au.foundation.encodable.JSONResponse;
import com.sytatec.au.foundation.encodable.RawString;
import com.sytatec.au.foundation.network.ErrorResponse;
import com.sytatec.au.foundation.network.HttpRestClient;
import com.sytatec.au.foundation.policy.Policy;
import com.sytatec.au.foundation.policy.PolicyService;
import com.sytatec.au.foundation.preference.PushVideoPreferences;
import com.sytatec.au.foundation.service.IncomingServiceInterface;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.tool.Hardware;
import com.sytatec.au.foundation.tool.LogIncoming;
import com.sytatec.au.foundation.videomanagement.UnifiedVideoDescriptor;
import com.sytatec.au.foundation.videomanagement.VideoEntity;
import com.sytatec.au.sdk.advertising.PushVideoAdManager;
import com.sytatec.au.sdk.analytics.PlaylistEventsRecord;
import com.sytatec.au.sdk.prefetch.VideoMetaData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

public class SensationService implements EventListener, IncomingServiceInterface
{
	public static final String TAG = "SensationService";

	/**
	 * Maps a value's Java type to the API field it is sent under. Double and Float share
	 * float_value.
	 */
	private static final Map<Class, String> VALUE_KEYS_BY_TYPE;
	static
	{
		VALUE_KEYS_BY_TYPE = new HashMap<>();
		VALUE_KEYS_BY_TYPE.put(String.class, "string_value");
		VALUE_KEYS_BY_TYPE.put(Integer.class, "int_value");
		VALUE_KEYS_BY_TYPE.put(Boolean.class, "bool_value");
		VALUE_KEYS_BY_TYPE.put(Double.class, "float_value");
		VALUE_KEYS_BY_TYPE.put(Float.class, "float_value");
	}


	// errors that we don't want to keep spamming our backend with
	private static final List<Integer> RATE_LIMITED_ERROR_IDS =
		Collections.unmodifiableList(Arrays.asList(
			2001,
			2020,
			2013
		));

	//dependencies
	public DataService dataService;
	PolicyService policyService;
	ServiceBroker serviceBroker = ServiceBroker.getInstance();
	private ScheduledExecutorService executor;
	private PushVideoPreferences preferences;

	// error report rate limiting
	private Map<String, Integer> errorCounts;
	private EventManager eventManager;
	private Map<Integer, Long> errorTimestamps = new HashMap<>();

	// all sensation types reporting for context
	public List<ContextCollectionService.CONTEXT_TYPE> contextTypes = new ArrayList<>();


	/**
	 * A single thread, so extraction runs one at a time.
	 */
	public SensationService()
	{
		executor = Executors.newScheduledThreadPool(1);

		// context types collected with context samples
		contextTypes.add(ContextCollectionService.CONTEXT_TYPE.WIFI_STATE);
		contextTypes.add(ContextCollectionService.CONTEXT_TYPE.WIFI_BSSID);
		contextTypes.add(ContextCollectionService.CONTEXT_TYPE.SSID_MD5);
		contextTypes.add(ContextCollectionService.CONTEXT_TYPE.WWAN_TYPE);
		contextTypes.add(ContextCollectionService.CONTEXT_TYPE.WWAN_STATE);
		contextTypes.add(ContextCollectionService.CONTEXT_TYPE.WWAN_ID);
		contextTypes.add(ContextCollectionService.CONTEXT_TYPE.WWAN_CARRIER);
		contextTypes.add(ContextCollectionService.CONTEXT_TYPE.GEOHASH);
		contextTypes.add(ContextCollectionService.CONTEXT_TYPE.ACTIVITY);
		contextTypes.add(ContextCollectionService.CONTEXT_TYPE.ORIENTATION);
		contextTypes.add(ContextCollectionService.CONTEXT_TYPE.BATTERY);
		contextTypes.add(ContextCollectionService.CONTEXT_TYPE.CHARGING);
		contextTypes.add(ContextCollectionService.CONTEXT_TYPE.HEADPHONES);
		contextTypes.add(ContextCollectionService.CONTEXT_TYPE.AUDIO_OUTPUT_DEVICE_TYPE);
		contextTypes.add(ContextCollectionService.CONTEXT_TYPE.AUDIO_OUTPUT_DEVICE_IS_PLAYING);
		contextTypes.add(ContextCollectionService.CONTEXT_TYPE.AUDIO_OUTPUT_DEVICE_VOLUME);
		contextTypes.add(ContextCollectionService.CONTEXT_TYPE.AUDIO_OUTPUT_DEVICE_NAME);
		contextTypes.add(ContextCollectionService.CONTEXT_TYPE.USER_PRESENCE);
	}


	/**
	 * This only looks services up. errorCounts stays null until onTick, so error reporting must
	 * not run before onTick.
	 */
	@Override
	public final void initialize()
	{
		// obtain services
		dataService = serviceBroker.getService(DataService.class);
		eventManager = serviceBroker.getEventManager();
		policyService = serviceBroker.getService(PolicyService.class);
		preferences = serviceBroker.getService(PushVideoPreferences.class);
	}

	@Override
	public final void onTick()
	{
		//Start watching events of note
		eventManager.addListener(this, 8);

		// read error counts from last service start
		errorCounts = (Map) preferences.getMap("ERROR_COUNTS");
		// A null map means nothing has been stored yet; counting starts empty.
		if (errorCounts == null)
		{
			errorCounts = new HashMap<>();
		}


		Policy policy = policyService.getPolicy();

		//Start packing up sensations now.
		scheduleExtraction(policy);

		//schedule repeating context collection
		if (policy.samplingInterval > 0)
		{
			ServiceBroker broker = serviceBroker;
			long intervalMillis = policy.samplingInterval * 1000;
			AlarmManager alarmManager = (AlarmManager) broker.context.getSystemService("alarm");
			PendingIntent pendingIntent = broker.createBroadcastIntent("com.sytatec.context", broker.context);
			// Type 1 is AlarmManager.RTC, wall-clock time without waking the device. The first
			// broadcast comes one interval from now, and the system may shift inexact repeats.
			// Example: samplingInterval 300 gives 300000 ms.
			alarmManager.setInexactRepeating(1, System.currentTimeMillis() + intervalMillis, intervalMillis, pendingIntent);
			if (LogIncoming.enabled)
			{
				LogIncoming.logInfo(ServiceBroker.logTag,
						"Scheduled repeating broadcast with interval + " + intervalMillis + " for action com.sytatec.context");
			}
		}
	}

	@Override
	public final void pause()
	{
		eventManager.removeListener(this);
		// shutdownNow cancels the pending extraction and interrupts a running one. This executor
		// cannot accept new tasks afterwards.
		executor.shutdownNow();
	}

	@Override
	public final boolean isBusy()
	{
		// Always reports busy.
		return true;
	}

	@Override
	public final void release()
	{
		DataService service = this.dataService;
		// The delete runs in a transaction. setTransactionSuccessful is reached only if the delete
		// succeeded, so a failure rolls back; endTransaction in finally always closes it.
		DataService.beginTransactionCompat(service.database);
		try
		{
			service.database.delete("newsensation", null, null);
			if (LogIncoming.enabled)
			{
				LogIncoming.logDebug(DataService.tag, "Successfully deleted table ".concat("newsensation"));
			}
			service.database.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			service.logError("Failure while deleting all data from video tables", e);
		}
		finally
		{
			service.database.endTransaction();
		}
		if (LogIncoming.enabled)
		{
			LogIncoming.logWarning(TAG, "Purge - Deleted sensation data");
		}
	}

	/**
	 * Records a sensation for later upload.
	 *
	 * @param data           Populated map with sensation event data.
	 * @param eventCode      Event code for this event.
	 */
	public final void recordSensation(final Map<String, ?> data, final int eventCode)
	{
		Sensation sensation = new Sensation(eventCode, data, System.currentTimeMillis());
		saveSensation(sensation);
	}

	/**
	 * Records a sensation after collecting context information. This asynchronous call
	 * should be treated as fire-and-forget because it can fail without notice.
	 *
	 * @param data           Populated map with sensation event data.
	 * @param sensationType  Sensation number.
	 * @param contextTypes   Context types requested to include with sensation.
	 */
	private void recordSensationWithContext(final Map<String, Object> data, final int sensationType, final List<ContextCollectionService.CONTEXT_TYPE> contextTypes)
	{
		// Only null is rejected; an empty list is accepted. The list itself is not passed to
		// requestContext.
		if (contextTypes == null)
		{
			throw new IllegalArgumentException("Context types not specified.");
		}
		ContextCollectionService contextService = serviceBroker.getService(ContextCollectionService.class);

		ContextCollectionService.ContextResult resultCallback = new ContextCollectionService.ContextResult()
		{

			@Override
			public final void onResult(Map<ContextCollectionService.CONTEXT_TYPE, Object> result)
			{
				// Context values are keyed by each type's API parameter name. The caller's data
				// map is modified in place and gains a "context" entry.
				HashMap<String, Object> context = new HashMap<>();
				for (ContextCollectionService.CONTEXT_TYPE type : result.keySet())
				{
					String key = type.mApiParameterName;
					Object value = result.get(type);
					context.put(key, value);
				}
				data.put("context", context);
				// Recording happens inside the callback, on whatever thread the context service
				// calls it from. If no result ever arrives, nothing is recorded.
				recordSensation(data, sensationType);
				if (LogIncoming.enabled)
				{
					LogIncoming.logInfo(TAG, "Sensation " + sensationType + " recorded with context information: " + data);
				}
			}
		};
		contextService.requestContext(resultCallback);
	}

	/**
	 * Convenience method for recording sensations with context.
	 *
	 * @param builder the sensation data and type to be recorded
	 * @param contextTypes the context to fetch
	 */
	public final void recordBuilderWithContext(final SensationBuilder builder, final List<ContextCollectionService.CONTEXT_TYPE> contextTypes)
	{
		recordSensationWithContext(builder.data, builder.eventCode, contextTypes);
	}

	/**
	 * Records the builder's data under its event code.
	 */
	private void recordBuilder(SensationBuilder builder)
	{
		recordSensation(builder.data, builder.eventCode);
	}

	/**
	 * Report an issue. It will be recorded as a special sensation.
	 * 
	 * @param errorId number identifying the error condition
	 * @param errorMessage error summary message
	 * @param errorDetails additional error details
	 */
	public final void reportUnrecoverableError(int errorId, String errorMessage, String errorDetails)
	{
		// rate-limit error reporting
		if (isRateLimited(errorId))
		{
			if (LogIncoming.enabled)
			{
				LogIncoming.logInfo(TAG, "Skipping alert that has already been reported: " + errorId);
			}
			return;
		}

		// do not report test failures
		if (errorDetails != null && errorDetails.contains("robolectric"))
		{
			return;
		}

		SensationBuilder builder = new SensationBuilder(SensationBuilder.SensationTypes.UNRECOVERABLE_ERROR_EVENT)
				.setTimestamp(SensationBuilder.UNRECOVERABLE_ERROR.TIMESTAMP)
				.put(SensationBuilder.UNRECOVERABLE_ERROR.ERROR_ID, errorId)
				.put(SensationBuilder.UNRECOVERABLE_ERROR.SUMMARY, errorMessage);

		if (errorDetails != null)
		{
			builder.put(SensationBuilder.UNRECOVERABLE_ERROR.DETAILS, errorDetails);
		}

		if (LogIncoming.enabled)
		{
			LogIncoming.logInfo(TAG, "Reported issue" + builder.data);
		}
		recordBuilder(builder);
	}

	/**
	 * Counts reports per error id; an error in the rate-limited list is reported only once.
	 *
	 * @return true if the error has already been reported and should be skipped
	 */
	private boolean isRateLimited(int errorId)
	{
		// Keys are strings because the counts are persisted as a preference map.
		String key = String.valueOf(errorId);
		boolean limited = true;
		// Ids outside RATE_LIMITED_ERROR_IDS are never limited but still counted. A listed id
		// passes only while it has no count: for 2013 the first call stores 1 and returns false,
		// and every later call returns true with the count left at 1. Counts persist under
		// ERROR_COUNTS and are reloaded in onTick, so suppression survives restarts.
		if (!RATE_LIMITED_ERROR_IDS.contains(errorId) || !errorCounts.containsKey(key))
		{
			Integer count = errorCounts.containsKey(key) ? errorCounts.get(key) : Integer.valueOf(0);
			errorCounts.put(key, count.intValue() + 1);
			preferences.setMap("ERROR_COUNTS", errorCounts);
			limited = false;
		}
		return limited;
	}

	/**
	 * Convenience function to report an unrecoverable error from an exception
	 * @param errorId number identifying the error condition
	 * @param e the exception to report
	 */
	public final void reportException(int errorId, Exception e)
	{
		// getMessage may be null, so a fixed summary is used instead.
		String summary = e.getMessage();
		if (summary == null)
		{
			summary = "no exception message";
		}
		reportUnrecoverableError(errorId, summary, Log.getStackTraceString(e));
	}

	/**
	 * Report an issue whose details are serialized to JSON.
	 */
	public final void reportUnrecoverableErrorWithDetails(int errorId, String errorMessage,
		Map<String, ?> errorDetails)
	{
		// rate-limit error reporting
		if (isRateLimited(errorId))
		{
			if (LogIncoming.enabled)
			{
				LogIncoming.logInfo(TAG, "Skipping alert that has already been reported: " + errorId);
			}
			return;
		}

		SensationBuilder builder = new SensationBuilder(SensationBuilder.SensationTypes.UNRECOVERABLE_ERROR_EVENT)
			.setTimestamp(SensationBuilder.UNRECOVERABLE_ERROR.TIMESTAMP)
			.put(SensationBuilder.UNRECOVERABLE_ERROR.ERROR_ID, errorId)
			.put(SensationBuilder.UNRECOVERABLE_ERROR.SUMMARY, errorMessage);

		// If serialization fails, only the details are dropped; the error is still recorded with
		// its id and summary.
		if (errorDetails != null)
		{
			String detailsJson = null;
			try
			{
				detailsJson = EncodingUtils.toJson(new EncodedMap(errorDetails));
				builder.put(SensationBuilder.UNRECOVERABLE_ERROR.DETAILS, detailsJson);
			}
			catch (JSONException e)
			{
				if (LogIncoming.enabled)
				{
					LogIncoming.logError(TAG, "Failed to serialize unrecoverable error sensation details", e);
				}
			}
		}

		if (LogIncoming.enabled)
		{
			LogIncoming.logWarning(TAG, "Reported issue" + builder.data);
		}
		recordBuilder(builder);
	}

	/**
	 * Returns the start data for an identifier from the {@link SensationBuilder.SensationTypes}.
	 * Use this to retrieve the persistent data in between beginning and completing an event
	 *
	 * @param identifier the identifier the sensation was recorded as
	 * @param eventCode the event code of the sensation
	 * @return the start data, or null if no sensation was found
	 */
	public final Map<String, ?> getSensationData(final String identifier, final int eventCode)
	{
		Sensation sensation = findSensation(identifier, eventCode);
		if (sensation == null)
		{
			return null;
		}

		return sensation.startData;
	}

	/**
	 * Convenience method to complete a sensation
	 *
	 * Completing a sensation adds additional context information before adding to the database
	 *
	 * @param builder the sensation data and type
	 * @param recordingIdentifier the identifier the sensation was recorded as
	 */
	public final void completeSensation(final SensationBuilder builder, final String recordingIdentifier)
	{
		// Completion looks up the row stored at start by identifier and event code, then writes
		// end data and end time into it.
		ContextCollectionService contextService = serviceBroker.getService(ContextCollectionService.class);

		ContextCollectionService.ContextResult resultCallback = new ContextCollectionService.ContextResult()
		{

			@Override
			public final void onResult(Map<ContextCollectionService.CONTEXT_TYPE, Object> result)
			{
				// Add the context data
				Map<String, Object> data = builder.data;
				HashMap<String, Object> context = new HashMap<>();
				for (ContextCollectionService.CONTEXT_TYPE type : result.keySet())
				{
					String key = type.mApiParameterName;
					Object value = result.get(type);
					context.put(key, value);
				}
				data.put("context", context);

				// Add the end data to the sensation
				// Do not add a sensation if initial data doesn't exist
				final int sensationType = builder.eventCode;
				final String id = recordingIdentifier;
				Sensation sensation = findSensation(id, sensationType);
				if (sensation != null)
				{
					// The event code is written into the end data, which is the JSON that gets
					// uploaded.
					data.put("event_type", sensationType);
					sensation.endData = new EncodedMap(data);
					sensation.endTime = System.currentTimeMillis();

					try
					{
						ContentValues sensationContentValues = sensation.toContentValues();
						String whereClause = Sensation.SensationTableColumn.RECORDING_IDENTIFIER.mColumnName;
						dataService.updateRows("newsensation", sensationContentValues, whereClause, id);

						if (LogIncoming.enabled)
						{
							LogIncoming.logInfo(TAG, "Completed sensation " + sensationType + " for " + id);
							LogIncoming.logDebug(TAG, "Completed sensation detail:" + sensation);
						}
					}
					catch (JSONException e)
					{
						LogIncoming.logError(TAG, "Failed to serialize sensation data to JSON", e);
					}
				}
				else
				{
					// Error 2014 is not in the rate-limited list, so every missing start record is
					// reported.
					reportUnrecoverableError(2014,
							"Unable to complete sensation",
							"No initial record for sensation " + sensationType + " with identifier " + id);

					if (LogIncoming.enabled)
					{
						LogIncoming.logWarning(TAG, "Unable to complete sensation. No initial record for sensation " + sensationType + " with identifier " + id);
					}
				}
				if (LogIncoming.enabled)
				{
					LogIncoming.logDebug(TAG, "Sensation " + builder.eventCode + " completed with context information: " + data);
				}
			}
		};
		contextService.requestContext(resultCallback);
	}

	/**
	 * Initial record for when a user starts a video playback, secondary sensation associated with the video id.
	 * @param videoDescriptor Can be null if it is an ad push
	 */

	public final void beginVideoPlay(UnifiedVideoDescriptor videoDescriptor, int source)
	{
		SensationBuilder builder = new SensationBuilder(SensationBuilder.SensationTypes.ISDK_VIDEO_PLAY_EVENT);
		builder.put(SensationBuilder.VIDEO_PLAY.SOURCE, source);

		// A null descriptor records under "adpush" and leaves VIDEO_ID out.
		String videoId = getVideoId(videoDescriptor);
		if (videoDescriptor != null)
		{
			builder.put(SensationBuilder.VIDEO_PLAY.VIDEO_ID, videoDescriptor.getVideoId());
		}

		recordBuilderWithIdentifier(builder, videoId);
	}

	public final void recordContextSample()
	{
		SensationBuilder builder = new SensationBuilder(SensationBuilder.SensationTypes.CONTEXT_SAMPLE)
				.put(SensationBuilder.CONTEXT_SAMPLE_EVENT.SOURCE, SensationBuilder.CONTEXT_SAMPLE_EVENT.SOURCE_TYPE.SAMPLE.sourceType)
				.setTimestamp(SensationBuilder.CONTEXT_SAMPLE_EVENT.TIMESTAMP);

		recordBuilderWithContext(builder, contextTypes);
	}


	/**
	 * Use this when playback begins. Playback will resume after any ads played.
	 * @param built the sensation 39 builder
	 */
	public static void beginSensation39Playback(SensationBuilder built)
	{
		if (LogIncoming.enabled)
		{
			LogIncoming.logInfo(TAG, "Sensation 39 beginSensation39Playback");
		}

		built.setTimestamp(SensationBuilder.VIDEO_PLAY.VIDEO_PLAYBACK_TIMESTAMP);
	}

	public static void beginSensation39Preroll(SensationBuilder built)
	{
		if (LogIncoming.enabled)
		{
			LogIncoming.logInfo(TAG, "Sensation 39 eginSensation39Preroll");
		}
		built.setTimestamp(SensationBuilder.VIDEO_PLAY.PRE_ROLL_BEGIN);
	}

	public static void endSensation39Preroll(SensationBuilder built, PushVideoAdManager.AdCompletionCode adCompletionCode)
	{
		if (LogIncoming.enabled)
		{
			LogIncoming.logInfo(TAG, "Sensation 39 endSensation39Preroll");
		}
		built.setTimestamp(SensationBuilder.VIDEO_PLAY.PRE_ROLL_END)
				.put(SensationBuilder.VIDEO_PLAY.AD_COMPLETION_CODE, adCompletionCode.mAnalyticsCode)
				.put(SensationBuilder.VIDEO_PLAY.AD_AMOUNT_WATCHED, -5000);
	}

	public final void completeSensation50(SensationBuilder builder, PushVideoAdManager.AdCompletionCode adCompletionCode)
	{
		// Ad play start data is stored under the shared "adpush" identifier.
		Map sensation1 = getSensationData(getVideoId((UnifiedVideoDescriptor) null), SensationBuilder.SensationTypes.ISDK_VIDEO_ADPLAY_EVENT.mSensationCode);

		if (sensation1 != null)
		{
			if (LogIncoming.enabled)
			{
				LogIncoming.logDebug(TAG, "Completing sensation 50 vide playback part. Start data: " + String.valueOf(sensation1));
			}

			builder.putAll(sensation1);
			builder.setTimestamp(SensationBuilder.AD_PLAY.END)
					.put(SensationBuilder.AD_PLAY.AD_COMPLETION_CODE, adCompletionCode.mAnalyticsCode)
					.put(SensationBuilder.AD_PLAY.AD_AMOUNT_WATCHED, -5000);
		}
		else
		{
			LogIncoming.logWarning(TAG, "Unable to complete sensation 50. No start data for event ");
		}
	}




	/**
	 * Completes a sensation 39 (video playback) with the provided watch action
	 *
	 * Sensation 39 requires a base sensation 39 with start data to be added before being completed
	 *
	 * @param vid for id
	 * @param incomingErrorCode the watch action that ended the playback
	 */
	public final void completeSensation392(UnifiedVideoDescriptor vid, SensationBuilder builder, PlaylistEventsRecord.VIDEO_PLAYBACK_COMPLETION_ACTION incomingErrorCode)
	{
		int sensation39Type = SensationBuilder.SensationTypes.ISDK_VIDEO_PLAY_EVENT.mSensationCode;

		//Find start data by event type and vid id
		String videoId = getVideoId(vid);
		Map sensation39_1 = getSensationData(videoId, sensation39Type);

		//If start data exists...
		if (sensation39_1 != null)
		{
			//Add start data to be completed
			if (LogIncoming.enabled)
			{
				LogIncoming.logDebug(TAG, "Completing sensation 39 video playback part. Start data: " + String.valueOf(sensation39_1));
			}

			builder.putAll(sensation39_1);

			if (vid != null)
			{
				VideoMetaData metaData = VideoMetaData.retrieve(vid);

				if (metaData != null)
				{
					builder.put(SensationBuilder.VIDEO_PLAY.VIDEO_DURATION, metaData.durationSeconds);
				}
				else
				{
					// no metadata available, fall back to a duration of 1
					builder.put(SensationBuilder.VIDEO_PLAY.VIDEO_DURATION, 1);
				}
			}
			//Add additional data, such as watch action
			builder.put(SensationBuilder.VIDEO_PLAY.WATCH_ACTION, incomingErrorCode.ordinal());

			//Mark the builder as sent
			builder.sent = true;
		}
		else
		{
			if (LogIncoming.enabled)
			{
				LogIncoming.logWarning(TAG, "Unable to complete sensation 39. No start data for " + vid);
			}
		}
	}

	public final void skipAdPlay(SensationBuilder amb)
	{
		// An action that is already set is kept.
		amb.putIfAbsent(SensationBuilder.AD_PLAY.AD_ACTION, PushVideoAdManager.AdActionCode.NO_ACTION.mAnalyticsCode);
		completeSensation(amb, getVideoId((UnifiedVideoDescriptor) null));
	}

	public final void completeVideoPlay(UnifiedVideoDescriptor vid, SensationBuilder builder)
	{
		if (LogIncoming.enabled)
		{
			LogIncoming.logInfo(TAG, String.format(Locale.US, "Sensation 39 completeSensation39() (Watch action: %s, Source: %s, Watch end: %s", builder.get(SensationBuilder.VIDEO_PLAY.WATCH_ACTION), builder.get(SensationBuilder.VIDEO_PLAY.SOURCE), builder.get(SensationBuilder.VIDEO_PLAY.WATCH_END)));
		}

		completeSensation(builder, getVideoId(vid));
	}

	public static String getVideoId(UnifiedVideoDescriptor vid)
	{

		// All ad sensations share this identifier, so only one can be matched by findSensation at
		// a time.
		return vid != null ? vid.getVideoId() : "adpush";
	}

	// PRIVATE methods

	/**
	 * Record sensation for later upload
	 * @param sensation the sensation to store
	 */
	private void saveSensation(Sensation sensation)
	{
		try
		{
			ContentValues sensationContentValues = sensation.toContentValues();
			// On a serialization failure the sensation is logged and discarded, not stored.
			dataService.insertRow("newsensation", sensationContentValues);
		}
		catch (JSONException e)
		{
			LogIncoming.logError(TAG, "Failed to serialize sensation data to JSON", e);
		}
	}

	/**
	 * Records eventCode sensation and associates it with a persisted identifier.
	 *
	 * @param data           Populated map with sensation event data.
	 * @param eventCode         Event code for this event.
	 * @param recordingIdentifier            The identifier the sensation will be recorded as
	 */
	private void recordSensationWithIdentifier(final Map<String, ?> data, final int eventCode, final String recordingIdentifier)
	{
		Sensation sensation = new Sensation(eventCode, recordingIdentifier, data, System.currentTimeMillis());
		saveSensation(sensation);
	}

	/**
	 * Records eventCode sensation and associates it with a persisted identifier.
	 */
	public final void recordBuilderWithIdentifier(SensationBuilder builder, final String rec_id)
	{
		recordSensationWithIdentifier(builder.data, builder.eventCode, rec_id);
	}

	/**
	 * Fetch existing sensation from the data service, based on its eventCode type and recording identifier
	 * @param rec_id the recording identifier
	 * @param eventCode the event code
	 * @return the sensation, or null if none was found
	 */
	public final Sensation findSensation(final String rec_id, final int eventCode)
	{
		// The identifier and event code are bound as query arguments; the event code is converted
		// to a string for that.
		String query = Sensation.SensationTableColumn.RECORDING_IDENTIFIER.mColumnName + " = ? AND " + Sensation.SensationTableColumn.EVENT_TYPE.mColumnName + " = ? ";
		String[] args = { rec_id, String.valueOf(eventCode) };

		Cursor result = dataService.queryTable("newsensation", query, args);
		Sensation sensation = null;
		// Only the first matching row is used; other rows with the same identifier and code are
		// ignored. A row that fails to parse is treated as not found, and null is returned.
		if (result.moveToFirst())
		{
			try
			{
				sensation = new Sensation(result);
				if (LogIncoming.enabled)
				{
					LogIncoming.logDebug(TAG, "Found sensation for identifier " + rec_id + ": " + sensation);
				}
			}
			catch (Exception e)
			{
				if (LogIncoming.enabled)
				{
					LogIncoming.logInfo(TAG, "Sensation requested by identifier " + rec_id + "does not exist");
				}
			}
		}

		result.close();
		return sensation;
	}

	// Sensation Extraction

	/**
	 * Periodically triggers sensation extraction. Each extraction is a set of bounded requests to the Incoming API.
	 *
	 * @param policy the policy providing the extraction interval
	 */
	final void scheduleExtraction(final Policy policy)
	{
		//Schedule the next sensation extraction attempt, at least 10 seconds from now.

		int minimumInterval = policy.minimumInterval();
		// The policy interval is clamped to at least 10 seconds: 3 becomes 10, 60 stays 60.
		minimumInterval = minimumInterval < 10 ? 10 : minimumInterval;

		if (LogIncoming.enabled)
		{
			LogIncoming.logDebug(TAG, "Scheduling next sensation extraction in " + minimumInterval + " seconds");
		}

		// This is a one-shot task that schedules the next one when it finishes, using the policy
		// re-read in the run. Runs never overlap on the single thread, and the gap between them is
		// the interval plus the run time.
		executor.schedule(new Runnable()
									{
										@Override public void run()
										{
											//Check to see if we have WiFi connectivity. Proceed with upload if we do.
											Hardware mHardwareService = serviceBroker.getService(Hardware.class);
											boolean onWifi = mHardwareService.isWifiConnected();
											Policy currentPolicy = policyService.getPolicy();

											// Upload proceeds on Wi-Fi, or on any network when the
											// policy's anyNetwork is non-empty. Both operands are
											// always evaluated.
											if (onWifi | !currentPolicy.anyNetwork.isEmpty())
											{
												String topLevelQuery = "newsensation";

												//Obtain all sensations to upload.
												//Create a DataService query cursor to pull back a batch of sensations to upload.
												Cursor cursor = dataService.queryTable(topLevelQuery, null, null);
												{
													int count = cursor.getCount();
													if (count > 0)
													{
														LogIncoming.logDebug(TAG, count + " sensations to upload");
														boolean moreSensations;
														do
														{
															moreSensations = uploadBatch(cursor);
														}
														while (moreSensations);
													}
													else
													{
														if (LogIncoming.enabled)
															LogIncoming.logDebug(TAG, "No sensations to upload");
													}
												}
												cursor.close();
											}
											else
											{
												if (LogIncoming.enabled)
												{
													LogIncoming.logDebug(TAG, "Skipping sensation extraction because wifi is not available");
												}
											}
											//Schedule the next extraction interval.
											scheduleExtraction(currentPolicy);
										}
									}, minimumInterval, TimeUnit.SECONDS);
	}


	/**
	 * Submits sensation batch uploads. Each batch is closed once 50 entries have been collected.
	 *
	 * @return true if the cursor may hold more sensations to upload
	 */
	final boolean uploadBatch(final Cursor cursor)
	{
		// The JSON array is built by concatenating the stored end_data strings verbatim, so each
		// stored value must already be a JSON value.
		StringBuilder builder = new StringBuilder("[");
		boolean first = true;
		boolean done = true;
		List<String> completedSensationData = new ArrayList<>();
		while (cursor.moveToNext())
		{
			try
			{
				// Columns are read by SensationTableColumn ordinal, so the enum order must match
				// the column order of the newsensation table.
				long startTime = cursor.getLong(Sensation.SensationTableColumn.START_TIME.ordinal());

				// skip incomplete sensations and ad play sensations started within the last 2 seconds
				if (!cursor.isNull(Sensation.SensationTableColumn.END_TIME.ordinal()) &&
						!(
								cursor.getInt(Sensation.SensationTableColumn.EVENT_TYPE.ordinal()) == 50 &&
								System.currentTimeMillis() - startTime <= 2000L))
				{
					// A comma is written only between appended entries, never before the first.
					if (!first)
					{
						builder.append(",");
					}
					first = false;

					//Add the end data to the json array for sending
					String sensationEndJsonString = cursor.getString(Sensation.SensationTableColumn.END_DATA.ordinal());
					completedSensationData.add(sensationEndJsonString);
					builder.append(sensationEndJsonString);

					// The break leaves the cursor on the last row taken, so the next call's
					// moveToNext resumes at the following row. Nothing is lost between batches of
					// the same extraction run.
					if (completedSensationData.size() >= 50)
					{
						done = false;
						break;
					}
				}
			}
			catch (Exception e)
			{
				// A row that fails to read is skipped, and the batch continues with the next one.
				e.printStackTrace();
			}
		}
		builder.append("]");


		String accessToken =  serviceBroker.getService(PushVideoPreferences.class).getAccessToken();
		// With no token or no completed rows, nothing is posted and the rows stay in the table for
		// a later run.
		if (accessToken != null && !accessToken.isEmpty() && !completedSensationData.isEmpty())
		{
			SensationApiRequest sensationApiRequest = new SensationApiRequest(accessToken, new RawString(builder.toString()));
			HttpRestClient restClient = serviceBroker.getService(HttpRestClient.class);
			// This is asynchronous. The outcome arrives later through onEvent with event type 8.
			restClient.postAsync(sensationApiRequest);
		}
		else
		{
			if (LogIncoming.enabled)
			{
				if (!completedSensationData.isEmpty())
				{
					LogIncoming.logDebug(TAG, "Skipping sensation upload - no access token");
				}
				else
				{
					LogIncoming.logDebug(TAG, "Skipping sensation upload - no complete sensations");
				}
			}
		}

		// True only when the batch filled up and stopped early. It is false once the cursor is
		// exhausted, which ends the do/while loop in scheduleExtraction.
		return !done;
	}


	@Override public final void onEvent(int eventType, int response, Object data)
	{
		// sensation upload result
		if (eventType == 8)
		{
			// upload failed
			if (response == 2)
			{
				if (LogIncoming.enabled)
				{
					// The cast only happens when logging is enabled.
					ErrorResponse result = (ErrorResponse) data;
					LogIncoming.logWarning(TAG, "Sensation upload failed. " + result);
				}
			}
			// upload was successful
			else if (response == 0)
			{
				if (LogIncoming.enabled)
				{
					LogIncoming.logInfo(TAG, "Sensation upload success");
				}

				// parse result
				try
				{
					JSONResponse result = (JSONResponse) data;
					// {"sensation": {"receipt": 1, "cid": {"123":456, ..., "789": 123}}}
					Map receiptSensation = (Map) EncodingUtils.parseMap(result.body, null).get("sensation");
					// The receipt must parse as an Integer. Otherwise the ClassCastException goes
					// to the outer catch and the uploaded rows are not deleted.
					int receipt = (Integer) receiptSensation.get("receipt");

					LogIncoming.logDebug(TAG, "Sensation receipt = " + receipt);

					// process optional VID fields
					Map idMap = (Map) receiptSensation.get("cid");
					if (idMap != null)
					{
						for (String key : (Set<String>) idMap.keySet())
						{
							Long value = (Long) idMap.get(key);
							if (LogIncoming.enabled)
							{
								LogIncoming.logDebug(TAG, "Received conversion id mapping" + key + " --> " + value);
							}

							// Each cid key is parsed with Integer.valueOf, so a non-numeric key
							// throws. That abandons the remaining mappings and the deletion below.
							// Rows with _deleted set are excluded.
							String videoWhereClause = "where v.local_id = '" + Integer.valueOf(key) + "' and v._deleted is 0";
							Cursor cursor = dataService.rawQuery(VideoEntity.buildSelectQuery()
									+ "from video as v left outer join thumbnail as t on v.video_id = t.video_id left outer join recommendation as r on r.video_id = v.video_id left outer join recommendation_feedback as rf on rf.recommendation_id = r.recommendation_id "
									+ videoWhereClause + ";");
							UnifiedVideoDescriptor vid = null;
							if (cursor != null)
							{
								if (cursor.moveToFirst())
								{
									vid = new VideoEntity(cursor.getString(VideoEntity.VideoEntityColumn.VIDEO_ID.mQueryColumnNumber), cursor);
								}
								cursor.close();
							}
							if (vid != null)
							{
								vid.clearCache();
							}
							else
							{
								if (LogIncoming.enabled)
								{
									// This extra lookup only runs when logging is enabled.
									List<UnifiedVideoDescriptor> dlfVids = DataService.getVideosByStatus(UnifiedVideoDescriptor.PREFETCH_STATUS.DOWNLOADED);
									LogIncoming.logInfo(TAG, dlfVids.toString());
									LogIncoming.logInfo(TAG, "No video in DB for local id: " + key);
								}
							}
						}
					}

					// delete sensation data that is now uploaded
					String whereClause = Sensation.SensationTableColumn.END_DATA.mColumnName;
					// Deletion only runs after the whole response has been parsed. Any exception
					// above skips it, so the rows stay and are sent again on a later extraction.
					// It removes every row whose END_DATA is set at this moment.
					int updates = dataService.database.delete
							("newsensation",
								whereClause + " IS NOT NULL",
									null);
					if (LogIncoming.enabled)
					{
						LogIncoming.logDebug(DataService.tag, "Deleted " + updates + " rows from newsensation where " + whereClause + " was NOT NULL");
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

}
