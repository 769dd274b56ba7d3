/*
 * Contract for two operations: refreshing notifications and starting a video download.
 */
package com.sytatec.pvnsdkimpl;

public interface DataAccessService {
  void refreshNotifications();
  void startVideoDownload();
}
