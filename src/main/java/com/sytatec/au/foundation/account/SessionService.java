/*
 * Runs the device's account and install session. It sends the install request, reacts to sign-in,
 * install and campaign query results that arrive as events 9, 1 and 11, and sends install updates
 * for segmentation targets, notification intervals and the external user id. initialize must run
 * first, because it fetches the preferences and other services, registers for those events and
 * creates the Segmentation helper that the other methods use. A successful install stores the
 * access token and install id, then resends dirty segmentation and queries campaign segmentation
 * with that token. Preference changes are handled only between onTick and pause; each one either
 * changes the notification interval or stages segmentation targets that are sent 30 seconds later.
 */
package com.sytatec.au.foundation.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.Display;

import co.valnoren.push_video_sdk.R;

import com.sytatec.au.foundation.EventListener;
import com.sytatec.au.foundation.EventManager;
import com.sytatec.au.foundation.encodable.EncodingUtils;
import com.sytatec.au.foundation.encodable.JSONResponse;
import com.sytatec.au.foundation.network.HttpRestClient;
import com.sytatec.au.foundation.network.PutRequestTask;
import com.sytatec.au.foundation.policy.PolicyService;
import com.sytatec.au.foundation.preference.PushVideoPreferences;
import com.sytatec.au.foundation.service.IncomingServiceInterface;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.tool.LogIncoming;
import com.sytatec.au.sdk.notification.PushVideoNotificationService;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class SessionService implements SharedPreferences.OnSharedPreferenceChangeListener, EventListener, IncomingServiceInterface
{
    /*
     * Constants
     */

	private static final String TAG = "SessionService";
    
    /*
     * Private members
     */
    
    protected final Context context;
	/**
	 * Set from a successful sign-in response and cleared by release.
	 */
	private Map<String, Project> projects;
	private PushVideoPreferences preferences;
	private ServiceBroker serviceBroker;
	private Segmentation segmentation;
	private PushVideoNotificationService notificationService;
    
    public SessionService(Context context)
    {
        this.context = context;
    }

    public final void requestCampaignSegmentation()
    {
        if (LogIncoming.enabled)
        {
            LogIncoming.logInfo(SessionService.TAG, "Checking campaign segmentation");
        }
        
        // The reply arrives as event 11, and onEvent stores it under CAMPAIGN_SEGMENTATION_PREF.
        CampaignRequest request = new CampaignRequest(this.preferences.getAccessToken());
		this.serviceBroker.getService(HttpRestClient.class).fetchAsync(request);
    }
        
    private void sendInstallUpdate(InstallUpdateRequest request)
    {
        if (LogIncoming.enabled)
        {
            LogIncoming.logInfo(SessionService.TAG, "Install details updated: " + request);
        }
        
        HttpRestClient client = this.serviceBroker.getService(HttpRestClient.class);
        // Runs the PUT on the client's post executor, so this method returns before the request is
        // sent.
        client.postExecutor.submit(new PutRequestTask(client, request));
    }
    
    public final void updateSegmentationTargets(Map<String, Set<String>> targets)
    {
        // Marked dirty before sending, and only install event code 2 clears the flag. If the
        // update never completes, sendDirtySegmentation resends the stored targets after the next
        // successful install.
        this.preferences.setBoolean(Segmentation.DIRTY_TARGETS_PREF, true);
        InstallUpdateRequest request = new InstallUpdateRequest(this.preferences.getAccessToken(), null, null, targets, PushVideoNotificationService.areNotificationsEnabled(this.context));
        sendInstallUpdate(request);
    }
       
    public final void sendInstallRequest(final String projectKey)
    {
    	// A null or empty key skips the request; the warning is logged only when logging is on.
    	if (projectKey != null && !projectKey.isEmpty())
        {
	        // Any failure while gathering device details or posting is logged and swallowed, so
	        // callers never see an error.
	        try
	        {
		        String deviceModel = Build.MODEL;
		        String deviceBrand = Build.BRAND;
		    	String deviceLocale = Locale.getDefault().toString();
		    	Display display = this.serviceBroker.getDisplay();
		    	int deviceScreenWidth = display.getWidth();
		    	int deviceScreenHeight = display.getHeight();
		    	// A fresh random UUID is made on each call and passed in two argument positions.
		    	String androidImei = UUID.randomUUID().toString();
		    	String androidBundleId = this.context.getPackageName();
		    	String appKey = "android:" + androidBundleId;
		    	String appVersion = getAppVersionName();
		    	String deviceOsVersion = String.valueOf(Build.VERSION.SDK_INT);
		    	
		    	InstallRequest request = new InstallRequest(projectKey, deviceModel, deviceBrand, deviceLocale, deviceScreenHeight, deviceScreenWidth,
                                                                 androidImei, appKey, appVersion, deviceOsVersion, "2.7.5", androidImei, PushVideoNotificationService.areNotificationsEnabled(this.context));
		    	
		        HttpRestClient client = this.serviceBroker.getService(HttpRestClient.class);
		        client.postAsync(request);
	        }
	        catch (Exception e)
	        {
	        	LogIncoming.logError(SessionService.TAG, "Unable to complete install request", e);
	        }
        }
    	else if (LogIncoming.enabled)
        {
            LogIncoming.logWarning(SessionService.TAG, "Project key not set. Skipping install request.");
        }
    }

	private String getAppVersionName()
	{
		// Stays "unknown" when the package cannot be found.
		String result = "unknown";
		PackageManager manager = this.context.getPackageManager();
		String packageName = this.context.getPackageName();
		
		try
		{
			result = manager.getPackageInfo(packageName, 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e) {} // keep the default
		
		return result;
	}

    @Override
    public final void onEvent(final int eventId, final int code, final Object resource)
    {
        switch (eventId)
	    {
	    	case 9:
		    {
		        switch (code)
				{
					case 0:
					{
						// The resource is cast without a check, so event 9 with code 0 must carry
						// an AccountResponse.
						AccountResponse model = (AccountResponse)resource;
						
						if (LogIncoming.enabled)
						{
						    LogIncoming.logWarning(SessionService.TAG, "Purging after signing in to new account.");
						    LogIncoming.logInfo(SessionService.TAG, "POST SESSION response: " + model);
						}
						
						this.serviceBroker.onAppForeground();
						this.projects = Collections.unmodifiableMap(model.projects);
						this.projects = Collections.unmodifiableMap(model.projects);
						
						if (this.projects != null)
		                {
		                	this.preferences.saveProjects(this.projects);
		                }
		                
						if (LogIncoming.enabled)
		                {
		                	LogIncoming.logInfo(SessionService.TAG, "Got projects: " + this.projects);
		                }
					}
					
					// Case 0 has no break and falls into this block; the code == 1 test stops a
					// successful sign-in from clearing the access token.
					case 1:
		            {
			            if (code == 1)
			            {
			            	if (LogIncoming.enabled)
			                {
			            		LogIncoming.logError(SessionService.TAG, "POST SESSION error: " + resource);
			                }
			            	
			                // A failed sign-in drops the stored access token.
			                this.preferences.setAccessToken(null);
			            }
		            }
				}
		    }
		    break;
		    case 11:
		    {
		        if (code == 0)
				{
		        	if (LogIncoming.enabled)
		            {
					    LogIncoming.logInfo(SessionService.TAG, "Processing segmentation query: " + resource);
		            }
		            
		            try
		            {
		            	JSONResponse json = (JSONResponse)resource;
		    	    	// The JSON body becomes a string map. If parsing fails, the error is
		    	    	// logged and the previous campaign values stay in place.
		    	    	Map<String, String> campaigns = EncodingUtils.parseStringMap(json.body);
		    	    	this.preferences.setMap(Segmentation.CAMPAIGN_SEGMENTATION_PREF, campaigns);
		            }
		            catch (IOException e)
		        	{
		        		if (LogIncoming.enabled)
		                {
		        			LogIncoming.logError(SessionService.TAG, "Failed to parse segmentation query result: " + resource);
		                }
		        	}
				}
		        else if (code == 1 && LogIncoming.enabled)
			    {
		        	LogIncoming.logError(SessionService.TAG, "Campaign segmentation query failed: " + resource);
			    }
				
				break;
			}
	        
		    case 1: 
			{
				switch (code)
				{
					case 0:
				    {
						// perform session setup
						if (LogIncoming.enabled)
		                {
						    LogIncoming.logInfo(SessionService.TAG, "Client install request success: " + resource);
		                }
						
				        // The token is saved before the two calls below because both build their
				        // requests with preferences.getAccessToken().
				        InstallResponse response = (InstallResponse)resource;
				        String token = response.accessToken;
				        this.preferences.setAccessToken(token);
				        long installId = response.installId;
				        this.preferences.setLong("INSTALL_ID", installId);
				        this.serviceBroker.getService(PushVideoNotificationService.class).startPlayServicesCheck();
				        this.serviceBroker.getService(PolicyService.class).updatePolicy(response.policy);
				        
				        // check if we need to send segmentation updates
				        sendDirtySegmentation();
				        
				        // request segmentation data
				        requestCampaignSegmentation();
				    }
				    break;
					
					case 2:
				    {
                        // Clears the dirty flag that updateSegmentationTargets sets.
                        this.preferences.setBoolean(Segmentation.DIRTY_TARGETS_PREF, false);
				    }
				    break;
					
					case 3:
				    {
						if (LogIncoming.enabled)
		                {
						    LogIncoming.logInfo(SessionService.TAG, "Unable to send install update: " + resource + " Will retry later");
		                }
				    }
				    break;
				}
			}
		}
    }

	@Override
	public final void initialize()
	{
		this.serviceBroker = ServiceBroker.getInstance();
		this.preferences = this.serviceBroker.getService(PushVideoPreferences.class);
		this.notificationService = this.serviceBroker.getService(PushVideoNotificationService.class);
		EventManager manager = ServiceBroker.getInstance().getService(EventManager.class);
		// Listens for install (1), sign-in (9) and campaign query (11) events, the same ids that
		// onEvent switches on.
		manager.addListener(this, 1);
		manager.addListener(this, 9);
		manager.addListener(this, 11);
		// Every segmentation method here uses this instance, so none of them may run before
		// initialize.
		this.segmentation = new Segmentation();
	}

	@Override
	public final void onTick()
	{
		// Registration here is paired with removal in pause, so preference changes are handled
		// only while the service runs.
		PreferenceManager.getDefaultSharedPreferences(this.context).registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public final void pause()
	{
		PreferenceManager.getDefaultSharedPreferences(this.context).unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public final void release()
	{
		// Drops the cached projects; a later successful sign-in sets them again.
		this.projects = null;
	}
	
	@Override
	public final boolean isBusy()
	{
		return false;
	}

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key)
    {
        // Only changes to the app's default shared preferences are handled.
        if (sharedPreferences.equals(PreferenceManager.getDefaultSharedPreferences(this.context)))
        {
            if (key.equals("NOTIFICATION_INTERVALS"))
            {
                // Defaults to "-1" when the key has no value.
                String value = sharedPreferences.getString("NOTIFICATION_INTERVALS", "-1");
                Resources res = this.context.getResources();
                
            	int[] minValues = res.getIntArray(R.array.h);
            	List<String> maxValues = Arrays.asList(res.getStringArray(R.array.i));
    
            	// The two resource arrays are parallel: index i of the string array names an
            	// interval, and index i of the int array holds its paired min value.
            	if (minValues.length != maxValues.size())
            	{
            		// this is an internal code error
            		throw new AssertionError("Notification preference values are misconfigured. Min and max values arrays must be the same size.");
            	}
            	else
                {
            		// Suppose the string array is {"0","60"} and the value is "60". Then position
            		// is 1, min is minValues[1] and the pair becomes (60, minValues[1]); a value
            		// of "0" would turn notification display off.
            		int position = maxValues.indexOf(value);
            		
            		if (position >= 0)
            		{
            			int min = minValues[position];
            			
            			Pair<Integer, Integer> newNotificationTimes = new Pair<Integer, Integer>(Integer.parseInt(value), min);
            			boolean notificationsEnabled = ((int)newNotificationTimes.first) != 0;
            			
            			this.notificationService.setNotificationDisplayEnabled(notificationsEnabled, "USER INTERVAL");
            			Segmentation.prepare();
            			
            			InstallUpdateRequest request = new InstallUpdateRequest(this.preferences.getAccessToken(), null, newNotificationTimes, null, PushVideoNotificationService.areNotificationsEnabled(this.context));
            			sendInstallUpdate(request);
            		}
            		else
            		{
            			// A value missing from the array throws instead of sending an update.
            			throw new IllegalArgumentException("Notification min value is not included in the values array: " + value);
            		}
            	}
            	
            }
            else
            {
            	// Any other key lands here. readTargets narrows the preferences to approved
            	// segmentation keys, so unrelated changes yield an empty map and nothing is staged
            	// or dispatched.
            	Map<String, ?> targets = this.segmentation.readTargets(sharedPreferences);
            	
            	if (LogIncoming.enabled)
            	{
            	    LogIncoming.logInfo(Segmentation.tag, "Updated user-initiated filtering preferences: " + targets);
            	}
            	
            	if (!targets.isEmpty())
            	{
            	    // Takes the same lock as Segmentation.onEvent so that staging and flushing
            	    // cannot interleave.
            	    synchronized (this.segmentation.pendingTargets)
            	    {
            	        // Only the first change in a batch registers Segmentation for event 1001
            	        // and schedules that event 30000 ms out. Later changes before the flush
            	        // just merge in, overwriting earlier values for the same key, so a burst
            	        // of edits goes out as one update.
            	        if (this.segmentation.pendingTargets.isEmpty())
            	        {
            	            // schedule a delayed flush of the staged targets
            	            this.segmentation.serviceBroker.getEventManager().addListener(this.segmentation, 1001);
            	            this.segmentation.serviceBroker.getEventManager().scheduleEvent(30000L, 1001, 0, null);
            	        }
            	        Map<String, Set<String>> map = Segmentation.toTargetSets(targets);
            	        this.segmentation.pendingTargets.putAll(map);
            	    }
            	    this.segmentation.serviceBroker.getEventManager().dispatch(3, 4, null);
            	}
            }
        }
    }
    
    public final void sendDirtySegmentation()
	{
    	// Defaults to true, so targets are sent when the flag was never written.
    	boolean dirtyUpdate = this.preferences.getBoolean(Segmentation.DIRTY_TARGETS_PREF, true);
		
        // only update if we have targets to update
        if (dirtyUpdate && !this.segmentation.getSegmentationKeys().isEmpty())
		{
			// check if we need to send segmentation updates
	    	Map<String, Set<String>> map = this.segmentation.loadTargets();
	    	updateSegmentationTargets(map);
		}
	}
    
    public final Map<String, Set<String>> getMergedSegmentationTargets()
	{
    	Map<String, Set<String>> segments = null;
        
        final Map<String, ?> activeSegmentation = this.segmentation.readTargets(PreferenceManager.getDefaultSharedPreferences(this.segmentation.serviceBroker.context));
        final Map<String, String> singleSegments = (Map<String, String>) this.segmentation.preferences.getMap(Segmentation.INSTALL_SEGMENTATION_PREF);
        final Map<String, String> campaignSegments = (Map<String, String>) this.segmentation.preferences.getMap(Segmentation.CAMPAIGN_SEGMENTATION_PREF);
        
        if (LogIncoming.enabled)
        {
            LogIncoming.logInfo(Segmentation.tag, "Campaign segmentation targets: " + campaignSegments);
        }
        
        // The merge order sets precedence: user targets, then install values, then campaign
        // values, and each putAll overwrites the same key. A user tier=gold with a campaign
        // tier=silver yields {tier:{silver}}.
        final Map<String, Object> combinedSegments = new HashMap<String, Object>(activeSegmentation);
        
        if (singleSegments != null)
        {
        	combinedSegments.putAll(singleSegments);
        }
        
        if (campaignSegments != null)
        {
        	combinedSegments.putAll(campaignSegments);
        }
        
        // toTargetSets copies into a new map, so the caller gets mutable sets despite the
        // read-only wrapper.
        segments = Segmentation.toTargetSets(Collections.unmodifiableMap(combinedSegments));
        
        return segments;
	}

	public final void setExternalUserId(String externalId)
	{
		// Stored locally before the update is sent under "external_user_id".
		this.preferences.setString("PVN_EXT_ID_KEY", externalId);
		Map<String, String> map = new HashMap<String, String>();
		map.put("external_user_id", externalId);
		InstallUpdateRequest request = new InstallUpdateRequest(this.preferences.getAccessToken(), map, null, null, PushVideoNotificationService.areNotificationsEnabled(this.context));
		sendInstallUpdate(request);
	}
}
