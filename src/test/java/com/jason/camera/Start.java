/*
 * Starts a camera process, points the app's address at it, and builds the manifest's launcher
 * activity in Robolectric. Once a second it prints the connection flag, the current frame's size,
 * the date and time text and which of four buttons are enabled. It does this for the number of
 * seconds in the system property, then destroys the activity before stopping the process.
 */
package com.jason.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start (README): runs the camera stand-in, launches the manifest's launcher activity in
 * Robolectric with the address setting pointed at the stand-in, and prints what the live screen
 * shows once a second for -Dseconds (8 unless given).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	/**
	 * Buttons whose enabled state is printed each second, by their resource entry names.
	 */
	private static final int[] BUTTONS = { R.id.setting, R.id.takepic, R.id.recordvideo, R.id.checkrecord };

	@Test
	public void run() throws Exception {
		Camera camera = new Camera();
		IpCameraApplication app = Camera.pointAt(camera.port);
		// The launcher comes from the manifest; the cast below holds only while that activity is
		// MjpegActivity.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(
				Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup();
		MjpegActivity live = (MjpegActivity) controller.get();
		System.out.println("launched " + live.getClass().getName() + ", camera " + app.readConnectInfo());
		// Integer.getInteger gives 8 when "seconds" is absent or not a number.
		for (int second = 1; second <= Integer.getInteger("seconds", 8); second++) {
			long next = System.currentTimeMillis() + 1000;
			// Acts as a one-second sleep that keeps the main looper running, with 2 seconds
			// allowed.
			Camera.await(() -> System.currentTimeMillis() >= next, 2);
			Bitmap frame = (Bitmap) Camera.field(Camera.field(live, "mVideo"), "mCurrentScreenshot");
			StringBuilder enabled = new StringBuilder();
			for (int id : BUTTONS) {
				if (live.findViewById(id).isEnabled())
					enabled.append(' ').append(live.getResources().getResourceEntryName(id));
			}
			System.out.println(second + "s: " + (live.mConnectFlag ? "connected" : "not connected")
					+ ", frame " + (frame == null ? "none" : frame.getWidth() + "x" + frame.getHeight())
					+ ", date " + ((TextView) live.findViewById(R.id.currentdate)).getText()
					+ ", time " + ((TextView) live.findViewById(R.id.currenttime)).getText()
					+ ", enabled:" + enabled);
		}
		controller.pause().stop().destroy();
		camera.stop();
	}
}
