/*
 * Static shortcuts into the SDK's shared state.
 */
package com.sytatec.pvnsdkimpl;

import com.sytatec.au.foundation.service.ServiceBroker;

public class Internal {

    public static DataAccessService getDataAccessService() {
        // Throws NullPointerException if IncomingApiServiceLocator.initialize has not run, because
        // getInstance then returns null.
        return IncomingApiServiceLocator.getInstance().dataAccessService;
    }

    public static void checkInitialized() {
        if (ServiceBroker.getInstance() == null) {
            throw new IllegalStateException("The Push video SDK must be initialized before configuring notification actions.");
        }
    }
}
