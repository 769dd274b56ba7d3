/*
 * Listener type with no methods, which the bottom bar stores through setVideoActionController.
 */
package com.sytatec.au.uiframework;

public interface VideoControllerListener {
}
