/*
 * Checks recording rules under Robolectric: frame file names zero-padded to the digit count from
 * Utils.getMedian, a frame rate that falls as frame width grows, and removal of the temp frame
 * folder and its preferences only after both CompleteSave and setShowing(false), in either order.
 */
package com.jason.camera.mjpegview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.jason.camera.IpCameraApplication;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class RecordRulesTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void frameNamesMatchTheEncodersPattern() throws Exception {
		VideoClass video = new VideoClass(folder.getRoot().getPath());
		IpCameraApplication app = (IpCameraApplication) RuntimeEnvironment.getApplication();
		for (int count : new int[] { 9, 10, 999, 1000 }) {
			int median = Utils.getMedian(count);
			// limit is 10 to the power median, e.g. 1000 for median 3.
			int limit = (int) Math.pow(10, median);
			// ffmpeg reads "%<median>d" as <median> zero-padded digits.
			assertEquals(String.format("%0" + median + "d", count - 1), video.getTempName(count - 1, limit));
			assertEquals(String.format("%0" + median + "d", 0), video.getTempName(0, limit));
		}
		String temp = folder.newFolder("temp").getPath() + "/";
		app.setRecordParams("v.mp4", folder.getRoot().getPath(), 3, temp, 0L);
		assertEquals(temp + "000.jpg", app.getFirstTempImg());
		Bitmap frame = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
		// Writes a real 4x3 JPEG under the name for index 7, so getShowName(7) has a file to read
		// back.
		try (FileOutputStream out = new FileOutputStream(temp + video.getTempName(7, 1000) + ".jpg")) {
			frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		assertNotNull(app.getShowName(7));
	}

	@Test
	public void frameRateFallsAsFramesWiden() {
		VideoClass video = new VideoClass(null);
		// Width and expected rate pairs; 800 and 640 share rate 5, so the rate may stay level
		// between widths.
		int[][] rates = { { 2592, 1 }, { 2048, 2 }, { 1280, 4 }, { 800, 5 }, { 640, 5 }, { 320, 6 } };
		for (int[] rate : rates) {
			video.setFrame(rate[0]);
			assertEquals("width " + rate[0], rate[1], video.getFrame());
		}
	}

	@Test
	public void tempFramesGoOnlyWhenRecordingAndPlaybackAreOver() throws Exception {
		IpCameraApplication app = (IpCameraApplication) RuntimeEnvironment.getApplication();
		SharedPreferences sp = app.getSharedPreferences(IpCameraApplication.SHAREDPREFERENCES, 0);
		File temp = folder.newFolder("temp");

		app.setRecordParams("a.mp4", folder.getRoot().getPath(), 3, temp.getPath() + "/", 0L);
		app.setShowing(true);
		app.CompleteSave();
		// While showing is true, CompleteSave alone keeps the folder and the VIDEOTEMPPATH
		// preference.
		assertTrue(temp.exists());
		assertTrue(sp.contains(IpCameraApplication.VIDEOTEMPPATH));
		app.setShowing(false);
		assertFalse(temp.exists());
		assertFalse(sp.contains(IpCameraApplication.VIDEOTEMPPATH));

		// The first phase deleted the folder, so it is remade before the calls run in reverse
		// order.
		temp.mkdirs();
		app.setRecordParams("b.mp4", folder.getRoot().getPath(), 3, temp.getPath() + "/", 0L);
		app.setShowing(false);
		// Stopping playback before the save completes keeps the folder; the later CompleteSave
		// removes it.
		assertTrue(temp.exists());
		app.CompleteSave();
		assertFalse(temp.exists());
		assertFalse(sp.contains(IpCameraApplication.VIDEONAME));
	}
}
