package com.sytatec.au.foundation.context;

import com.sytatec.au.foundation.database.DataService;
import com.sytatec.au.foundation.service.ServiceBroker;

/**
 * Holds the DataService and ContextCollectionService looked up from ServiceBroker once, at
 * construction.
 */
public class MostCommonCtx {
    static String className = "com.sytatec.au.foundation.context.MostCommonCtx";

    ServiceBroker serviceBroker;
    public DataService dataService;
    ContextCollectionService collectionService;
    public static int defaultValue = 1;

    public MostCommonCtx() {
        serviceBroker = ServiceBroker.getInstance();
        dataService = serviceBroker.getService(DataService.class);
        collectionService = serviceBroker.getService(ContextCollectionService.class);
    }

}
