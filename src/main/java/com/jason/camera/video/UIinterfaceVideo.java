/*
 * Declares a list-update message code and one UI refresh callback.
 */
package com.jason.camera.video;

public interface UIinterfaceVideo {
	public static final int UPDATELIST = 0;

	public void updateUI();

}
