package com.sytatec.au.foundation.policy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import com.sytatec.au.foundation.EventListener;
import com.sytatec.au.foundation.EventManager;
import com.sytatec.au.foundation.encodable.EncodingUtils;
import com.sytatec.au.foundation.network.HttpRestClient;
import com.sytatec.au.foundation.preference.PushVideoPreferences;
import com.sytatec.au.foundation.service.IncomingServiceInterface;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.tool.LogIncoming;
import com.sytatec.au.sdk.prefetch.PushVideoDownloadService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.json.JSONException;

/**
 * The policy service manages the currently enforced policy
 */
public class PolicyService implements EventListener, IncomingServiceInterface {

    public static final String TAG = "PolicyService";

    private Context context;
    private Policy policy;
    private EventManager eventManager;
    public ServiceBroker serviceBroker;


    public PolicyService(Context context) {
        this.context = context;
        this.serviceBroker = ServiceBroker.getInstance();
    }

    /**
     * Provides access to the current policy, loading it from disk (or the default policy) on first use.
     **/
    public final Policy getPolicy() {
        // Loads only while the field is null. If loading returns null the field stays null, so the
        // next call tries again, and the logo download skips itself.
        if (this.policy == null) {
            this.policy = this.loadPolicy();
            downloadBrandingLogo();
        }

        return policy;
    }

    /**
     * Load the policy from disk
     * <p>
     * Will read the default policy from the jar resources and use that if no policy has been applied.
     *
     * @return the current policy, or null if an error occurs
     */
    private Policy loadPolicy() {
        // The default must be written before the read so that a first run finds a policy file
        // instead of nothing.
        this.applyDefaultPolicyIfAbsent();
        return (Policy) serviceBroker.readFromFile("policy.json", Policy.class);
    }

    /**
     * Applies the default policy if there is not policy stored on this device.
     * <p>
     * This is called automatically during the loadPolicy operation if required - there is no need to call it twice.
     * <p>
     * This will provide a default set of working services for the app to prevent issues with startup.
     */
    private void applyDefaultPolicyIfAbsent() {
        // Only a missing file triggers the default. An existing file is never replaced here,
        // whatever it contains.
        if (!this.hasStoredPolicy()) {
            if (LogIncoming.enabled) {
                LogIncoming.logInfo(TAG, "No policy file stored in app; applying default policy");
            }

            try {
                String defaultPolicyJson = this.readDefaultPolicy();
                this.savePolicyJson(defaultPolicyJson);
            } catch (IOException e) {
                // The failure is only logged. No file was written, so the next load applies the
                // default again.
                LogIncoming.logError(TAG, "Unable to load default policy", e);
            }
        }
    }

    /**
     * Writes policy JSON to the on-disk file
     *
     * @param json
     */
    private void savePolicyJson(String json) {
        serviceBroker.writeToFile("policy.json", json);
    }

    /**
     * Checks to see if a policy exists already and has been saved to disk on this device
     *
     * @return true if a stored policy is present, otherwise false
     */
    private boolean hasStoredPolicy() {
        // The name must match the one passed to the broker's read and write calls. The check looks
        // in the app's internal files directory.
        File policyFile = new File(this.context.getFilesDir(), "policy.json");
        return policyFile.exists();
    }

    /**
     * Reads the default policy from the jar resources
     *
     * @return JSON-encoded policy
     * @throws IOException if the file cannot be read
     */
    private String readDefaultPolicy() throws IOException {
        // The leading slash resolves the path from the classpath root, not from this class's
        // package.
        InputStream defaultPolicyStream = this.getClass().getResourceAsStream("/com/sytatec/au/network/parser/policy/default_policy.json");
        String json = HttpRestClient.readStream(defaultPolicyStream);
        defaultPolicyStream.close();

        return json;
    }

    @Override
    public final void initialize() {
        // Attach as a listener for policy events (event type 6)
        (this.eventManager = serviceBroker.getService(EventManager.class)).addListener(this, 6);
    }

    /**
     * Download the branding logo for display in the VideoList
     */
    private void downloadBrandingLogo() {
        if(this.policy == null){
          // no policy loaded, so no logo to fetch
            return;
        }
        String fullLogoUrl = this.policy.logo;
        // Returns null for a null or empty logo URL, so a policy without a logo downloads nothing.
        String fileName = getFileName(fullLogoUrl);
        if (fileName != null) {
            PushVideoDownloadService ps = serviceBroker.getService(PushVideoDownloadService.class);
            String brandingDirectory = this.getBrandingDirectory();
            // Null when external storage is unavailable. The error is already logged, so the
            // download is simply skipped.
            if (brandingDirectory != null) {
                File brandingDir = new File(brandingDirectory);
                if (!brandingDir.exists()) {
                    brandingDir.mkdirs();
                }

                // The directory ends with '/', so plain concatenation gives a path, e.g.
                // ".../Incoming-media/branding/" + "logo.png".
                String logoPath = brandingDirectory + fileName;
                if (LogIncoming.enabled) LogIncoming.logInfo(TAG, "Downloading policy.branding.logo " + fullLogoUrl + " to " + logoPath);
                ps.downloadThumbnail(logoPath, fullLogoUrl, 4.0f);
            }
        }
    }

    private static String getFileName(String uri) {
        String fileName = null;
        if (uri != null && !uri.isEmpty()) {
            Uri logoUri = Uri.parse(uri);
            List<String> segments = logoUri.getPathSegments();
            fileName = segments.get(segments.size() - 1);
        }
        return fileName;
    }

    /**
     * Fetch the branding logo bitmap
     *
     * @return bitmap holding the logo file
     */
    public final Bitmap getBrandingLogo() {
        // Reads the field directly, so a policy must already be loaded, e.g. through getPolicy.
        String fileName = getFileName(this.policy.logo);
        if(fileName != null){
            String brandingDirectory = this.getBrandingDirectory();
            String logoPath = brandingDirectory + fileName;
            File logoFile = new File(logoPath);
            // Returns null while the file is absent. Each call without the file starts another
            // download, so callers see a bitmap only once one finishes.
            if (logoFile.exists()) {
                return BitmapFactory.decodeFile(logoPath);
            } else {
                if (LogIncoming.enabled) {
                    LogIncoming.logInfo(TAG, "The branding logo file " + logoPath + " does not exist. Attempting to fetch");
                }
                this.downloadBrandingLogo();
            }
        } else {
            if (LogIncoming.enabled) {
                LogIncoming.logWarning(TAG, "The branding logo was not specified");
            }
        }

        return null;
    }

    /**
     * Gets the branding directory where files are saved - does not guarantee the directory exists
     *
     * @return absolute path of the branding directory on the local device
     */
    private String getBrandingDirectory() {
        File file = this.context.getExternalCacheDir();
        if (file == null) {
            LogIncoming.logError(TAG, "External cache dir is null (missing WRITE_EXTERNAL_STORAGE permission?). "
                    + "File system state: " + Environment.getExternalStorageState());
            return null;
        }
        // The trailing slash is required because callers append the file name without a separator.
        return file.getAbsolutePath() + "/Incoming-media/branding/";
    }

    @Override
    public final void onEvent(int eventType, int eventSubType, Object obj) {
        // 6 = policy event; sub type 0 = retrieved, 1 = retrieval failed
        if (eventType == 6) {
            if (eventSubType == 0) {
                // The field is set before updatePolicy runs. obj must be a Policy, or the cast
                // throws.
                this.updatePolicy(this.policy = (Policy) obj);
            } else if (eventSubType == 1) {
                // if the get policy call fails, the access token may not be valid
                LogIncoming.logError(TAG, "Failed to retrieve policy - reset token");
                // Only the token is cleared. The stored policy and the field stay as they were.
                serviceBroker.getService(PushVideoPreferences.class).setAccessToken(null);
            }
        }
    }

    /**
     * Persists the policy, makes it current and fetches its logo, then restarts services according
     * to policy.active. If serialisation fails, nothing is saved and the field is left unchanged,
     * but services are still restarted using the passed policy.
     */
    public final void updatePolicy(Policy policy) {
        try {
            String json = EncodingUtils.toJson(policy);
            this.savePolicyJson(json);
            // Assigned before the logo download because downloadBrandingLogo reads the logo from
            // this field.
            this.policy = policy;
            this.downloadBrandingLogo();
        } catch (JSONException e) {
            LogIncoming.logError(TAG, "Failed to serialise policy to persist it", e);
        }

        if (LogIncoming.enabled) {
            LogIncoming.logInfo(TAG, "Updated policy: " + policy);
        }

        if (policy.active) {
            if (LogIncoming.enabled) {
                LogIncoming.logInfo(TAG, "New policy is active. Starting services");
            }

            ServiceBroker.getInstance().startServices();
        } else {
            if (LogIncoming.enabled) {
                LogIncoming.logInfo(TAG, "New policy is inactive. Stopping all services and restarting selected services");
            }

            // Stopping first means every service restarts from a stopped state. The broker decides
            // which ones start.
            ServiceBroker.getInstance().stopServices();
            ServiceBroker.getInstance().startServices();
        }
    }

    @Override
    public final void onTick() {
        // No action
    }

    @Override
    public final void pause() {
        // Pausing is not supported
    }

    @Override
    public final boolean isBusy() {
        return true;
    }

    @Override
    public final void release() {
        // Nothing to release
    }
}
