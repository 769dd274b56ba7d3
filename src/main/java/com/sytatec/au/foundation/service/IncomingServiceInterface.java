/*
 * Lifecycle contract implemented by periodic background services such as ScoringService.
 */
package com.sytatec.au.foundation.service;

public interface IncomingServiceInterface {

    public void onTick();

    public void initialize();

    public void pause();

    public boolean isBusy();

    public void release();
}
