/*
 * Forwards two calls to services fetched from the shared ServiceBroker, and does work only when
 * Sourse.isSdkSupported() returns true. When it returns false, both methods return without effect
 * and the event manager stays null.
 */
package com.sytatec.pvnsdkimpl;

import co.valnoren.pvnsdk.Sourse;

import com.sytatec.au.foundation.EventManager;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.sdk.notification.PushVideoNotificationService;
import com.sytatec.au.sdk.prefetch.PushVideoDownloadService;

public class DataAccessServiceImpl implements DataAccessService {

    private ServiceBroker serviceBroker;
    private EventManager eventManager;

    public DataAccessServiceImpl() {
        serviceBroker = ServiceBroker.getInstance();
        if(Sourse.isSdkSupported()) {
            eventManager = serviceBroker.getEventManager();
        }
    }

    @Override
    final public void refreshNotifications() {
        if(Sourse.isSdkSupported()) {
            // Passes false and a source label to the notification service, which turns its
            // notification display off.
            serviceBroker.getService(PushVideoNotificationService.class).setNotificationDisplayEnabled(false, "DATA ACCESS API");
        }
    }

    @Override
    final public void startVideoDownload() {
        if(Sourse.isSdkSupported()) {
            // Turns downloading on in the download service.
            serviceBroker.getService(PushVideoDownloadService.class).setDownloadEnabled(true);
        }
    }
}
