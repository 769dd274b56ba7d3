/*
 * Process-wide holder for one DataAccessService. initialize must run before getInstance returns
 * non-null, and a second call throws until reset clears the instance.
 */
package com.sytatec.pvnsdkimpl;

public class IncomingApiServiceLocator {

    private static IncomingApiServiceLocator instance;
    final DataAccessService dataAccessService;

    private IncomingApiServiceLocator(DataAccessService dataAccessService) {
        this.dataAccessService = dataAccessService;
    }

    public static void initialize(DataAccessService dataAccessService) {
        // Ensure we are not already initialized
        if (instance != null) {
            throw new IllegalStateException("Duplicate initialization");
        }
        instance = new IncomingApiServiceLocator(dataAccessService);
    }

    public static IncomingApiServiceLocator getInstance() {
        return instance;
    }

    /**
     * Clears the holder so that a later initialize call succeeds instead of throwing.
     */
    public static void reset() {
        instance = null;
    }
}
