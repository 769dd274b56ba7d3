package com.sytatec.au.foundation.network;

import com.sytatec.au.foundation.policy.PolicyService;
import com.sytatec.au.foundation.preference.PushVideoPreferences;
import com.sytatec.au.foundation.service.ServiceBroker;

import java.io.File;

/**
 * Uploads one log file on any connection type.
 */
public class LogUploadTask implements Runnable
{
  final HttpRestClient client;
  final File           file;
  final boolean        wifiOnly;

  /**
   * LogUploadTask constructor
   * 
   * @param client
   *          API client.
   * @param file
   *          A file.
   */
  public LogUploadTask(HttpRestClient client, File file)
  {
    this.client = client;
    this.file = file;

    // enable 3G for log upload
    this.wifiOnly = false;
  }

  @Override
  public void run()
  {
    // The file is deleted after a successful upload and also when policy forbids uploads. After a
    // failed upload it stays on disk.
    PolicyService service = client.serviceBroker.getService(PolicyService.class);

    // send the file if allowed, otherwise discard it
    if (service.getPolicy().loggingExtract)
    {
      boolean result = client.uploadLogFile(file, wifiOnly);

      // delete log file if uploaded ok
      if (result)
      {
        if (file != null)
        {
          file.delete();
          // flag a new upload file time
          ServiceBroker.getInstance().getService(PushVideoPreferences.class).setLong("LAST_LOG_UPLOAD",
              Long.valueOf(System.currentTimeMillis()));
        }
      }
    }
    else
    {
      // policy prevents us from uploading file, remove existing log file
      if (file != null)
      {
        file.delete();
      }

    }
  }

}
