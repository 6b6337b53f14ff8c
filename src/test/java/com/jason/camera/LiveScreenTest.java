/*
 * Drives MjpegActivity in Robolectric against a real camera process that Camera starts once for
 * the whole class. The tests cover connecting and streaming, a refused connection, pausing,
 * rotation, the back key, snapshots, recording and the encoding of an unfinished save. Each test
 * goes through start, which writes the address preferences before the activity is built. Most also
 * go through live, which waits for enabled buttons and a decoded frame. Background threads run for
 * real, so waits use Camera.await, which advances the main looper by wall-clock time.
 */
package com.jason.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.SoundPool;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.jason.camera.mjpegview.MjpegInputStream;
import com.jason.camera.mjpegview.MjpegView;
import com.jason.camera.mjpegview.VideoClass;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalTime;
import java.util.Date;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class LiveScreenTest {
	/**
	 * Static, so all tests share one process and one port.
	 */
	static Camera camera;
	ActivityController<MjpegActivity> controller;

	@BeforeClass
	public static void startCamera() throws Exception {
		camera = new Camera();
	}

	@AfterClass
	public static void stopCamera() {
		camera.stop();
	}

	/**
	 * Tears down whatever activity a test left; tests that destroy it themselves set controller to
	 * null so this skips it.
	 */
	@After
	public void finish() {
		if (controller != null)
			controller.pause().stop().destroy();
	}

	private MjpegActivity start(int port) {
		// The address preferences are written before the activity is built, so its setup already
		// sees them.
		Camera.pointAt(port);
		controller = Robolectric.buildActivity(MjpegActivity.class).setup();
		return controller.get();
	}

	/** The live screen, connected to the stand-in camera, once a frame has reached VideoClass. */
	private MjpegActivity live() throws Exception {
		final MjpegActivity activity = start(camera.port);
		final VideoClass video = (VideoClass) Camera.field(activity, "mVideo");
		// Waiting for a decoded frame as well as the button means the snapshot and record tests
		// always have a picture to save.
		Camera.await(() -> activity.findViewById(R.id.takepic).isEnabled()
				&& Camera.field(video, "mCurrentScreenshot") != null, 30);
		return activity;
	}

	private static String text(MjpegActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String today() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	private static File external(String path) {
		return new File(Environment.getExternalStorageDirectory(), path);
	}

	/** Connections to the camera that this machine holds open: ESTABLISHED or CLOSE_WAIT. */
	private static int connections() throws Exception {
		// The kernel tables show ports as four upper-case hex digits after a colon, for example
		// port 8080 as ":1F90".
		String port = String.format(":%04X", camera.port);
		int open = 0;
		for (String table : new String[] { "/proc/net/tcp", "/proc/net/tcp6" }) {
			// A table that is missing, such as tcp6 without IPv6, is skipped.
			if (!Files.exists(Paths.get(table)))
				continue;
			for (String line : Files.readAllLines(Paths.get(table))) {
				String[] fields = line.trim().split("\\s+");
				// fields[2] is the remote address and fields[3] the state; the header line never
				// matches because its fields are column names.
				if (fields[2].endsWith(port) && (fields[3].equals("01") || fields[3].equals("08")))
					open++;
			}
		}
		return open;
	}

	private static boolean readerRuns() {
		// True while any thread's stack holds MjpegInputStream.run.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().equals(MjpegInputStream.class.getName()) && frame.getMethodName().equals("run"))
					return true;
			}
		}
		return false;
	}

	@Test
	public void startConnectsStreamsAndTicks() throws Exception {
		MjpegActivity activity = live();
		assertTrue(activity.findViewById(R.id.recordvideo).isEnabled());
		Bitmap frame = (Bitmap) Camera.field(Camera.field(activity, "mVideo"), "mCurrentScreenshot");
		assertEquals(640, frame.getWidth());
		assertEquals(today(), text(activity, R.id.currentdate));
		String time = text(activity, R.id.currenttime);
		// Up to 5 seconds for the clock text to change, proving it ticks.
		Camera.await(() -> !text(activity, R.id.currenttime).equals(time), 5);
		LocalTime shown = LocalTime.parse(text(activity, R.id.currenttime));
		// The shown time must be within 2 seconds of the machine's clock in either direction.
		assertTrue(shown + " shown", Math.abs(Duration.between(shown, LocalTime.now()).getSeconds()) <= 2);
		int most = 0;
		// Takes 20 samples 100 ms apart and keeps the largest, so even a short peak above 3 fails.
		for (int i = 0; i < 20; i++) {
			Thread.sleep(100);
			most = Math.max(most, connections());
		}
		assertTrue(most + " connections open", most <= 3);
		// Destroyed here rather than in finish so the test can then wait for the reader thread to
		// end.
		controller.pause().stop().destroy();
		controller = null;
		Camera.await(() -> !readerRuns(), 10);
	}

	@Test
	public void unreachableCameraOpensSettingsTab() throws Exception {
		// Nothing listens on a freshly freed port, so the connection is refused.
		MjpegActivity activity = start(Camera.freePort());
		Camera.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 30);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.connect_error), shadowOf(dialog).getTitle());
		assertFalse(activity.findViewById(R.id.takepic).isEnabled());
		// The positive button starts MyTabActivity; building it from that intent shows which tab
		// it opens on.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		TabHost tabs = Robolectric.buildActivity(MyTabActivity.class, next).setup().get().getTabHost();
		assertEquals(activity.getString(R.string.main_setting), tabs.getCurrentTabTag());
	}

	@Test
	public void tapTogglesPause() throws Exception {
		MjpegActivity activity = live();
		// The portrait layout's first child is the MjpegView, and a tap on it toggles pause.
		View view = ((RelativeLayout) activity.findViewById(R.id.camera_portlayout)).getChildAt(0);
		View pause = activity.findViewById(R.id.pause);
		view.performClick();
		// Runs the UI work the tap posted before the visibility is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, pause.getVisibility());
		assertTrue(((MjpegView) view).isPause());
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, pause.getVisibility());
	}

	@Test
	public void turningShowsLandscapeLayout() throws Exception {
		MjpegActivity activity = start(Camera.freePort());
		// The rotation plus the configuration change make the activity show its landscape layout;
		// idling for a second lets its posted work run.
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		controller.configurationChange(activity.getResources().getConfiguration());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		RelativeLayout land = (RelativeLayout) activity.findViewById(R.id.camera_landlayout);
		assertTrue(land.getChildAt(0) instanceof MjpegView);
		assertEquals(today(), text(activity, R.id.currentdate1));
		activity.findViewById(R.id.checkrecord1).performClick();
		assertEquals(MyTabActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// The stored check id is the pictures button, which TabsTest shows opens the pictures tab.
		assertEquals(R.id.main_tab_myExam, IpCameraApplication.getInstance().getCheckId());
	}

	@Test
	public void backAsksBeforeQuitting() throws Exception {
		MjpegActivity activity = live();
		// true means the key was consumed, here by showing a confirmation dialog instead of
		// finishing.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.ensure_back), shadowOf(dialog).getMessage());
		// The negative answer only dismisses the dialog; the activity must keep running.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void takePictureSavesFrame() throws Exception {
		MjpegActivity activity = live();
		activity.findViewById(R.id.takepic).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Exactly one file, named as hours, minutes and seconds, which ImageIO must decode at the
		// camera's 640-pixel width.
		File[] pictures = external("IpCamera/camera/" + today()).listFiles();
		assertEquals(1, pictures.length);
		assertTrue(pictures[0].getName().matches("\\d\\d-\\d\\d-\\d\\d\\.jpg"));
		assertEquals(640, ImageIO.read(pictures[0]).getWidth());
		assertEquals(activity.getString(R.string.takesuc), ShadowToast.getTextOfLatestToast());
		// mSoundPool is a wrapper whose soundPool field holds the SoundPool; its shadow records
		// which resources were played.
		SoundPool sound = (SoundPool) Camera.field(Camera.field(activity, "mSoundPool"), "soundPool");
		assertTrue(shadowOf(sound).wasResourcePlayed(R.raw.takepic_ms));
	}

	/** Width, height and frame count of a video, as ffprobe reads them. */
	private static String probe(File video) throws Exception {
		// -count_frames makes ffprobe decode every frame so nb_read_frames is exact, and csv=p=0
		// prints one line such as "640,480,5"; ffprobe must be on the PATH.
		Process p = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-count_frames",
				"-show_entries", "stream=width,height,nb_read_frames", "-of", "csv=p=0", video.getPath()).start();
		return new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
	}

	@Test
	public void recordVideoEncodesFrames() throws Exception {
		MjpegActivity activity = live();
		View record = activity.findViewById(R.id.recordvideo);
		// The first tap starts recording; idling lets the toast and layout change show.
		record.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getString(R.string.startrecord), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.recordvideo_layout).getVisibility());
		File temp = external("IpCamera/video/temp");
		// Waits for at least 8 frames in the temp folder; the recording clock must then read
		// between one and nine seconds.
		Camera.await(() -> temp.list().length >= 8, 30);
		assertTrue(text(activity, R.id.recordtime).matches("00:00:0[1-9]"));
		int frames = temp.list().length;
		// The first tap stops the recording; the second comes while the save runs and only gets
		// the "saving" toast.
		record.performClick();
		record.performClick();
		assertEquals(activity.getString(R.string.issaving), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, activity.findViewById(R.id.recordvideo_layout).getVisibility());
		File folder = external("IpCamera/video/" + today());
		// The temp folder is removed once encoding has finished.
		Camera.await(() -> !temp.exists(), 60);
		File[] videos = folder.listFiles();
		assertEquals(1, videos.length);
		assertTrue(videos[0].getName().matches(today() + "_\\d\\d-\\d\\d-\\d\\d\\.mp4"));
		String[] probe = probe(videos[0]).split(",");
		assertEquals("640", probe[0]);
		assertEquals("480", probe[1]);
		int encoded = Integer.parseInt(probe[2]);
		// Frames are counted before the stop tap, so up to 3 more may be written in between and
		// still be encoded.
		assertTrue(encoded + " of " + frames, encoded >= frames && encoded <= frames + 3);
		// A finished save removes the temp path preference, leaving nothing to encode on the next
		// start.
		assertFalse(activity.getSharedPreferences(IpCameraApplication.SHAREDPREFERENCES, 0)
				.contains(IpCameraApplication.VIDEOTEMPPATH));
	}

	@Test
	public void stopAfterTimeIsUpSavesOnce() throws Exception {
		MjpegActivity activity = live();
		VideoClass video = (VideoClass) Camera.field(activity, "mVideo");
		// Room for three frames, so the recording ends by itself.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 94, 94, 94);
		Throwable[] crash = new Throwable[1];
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Records exceptions from any background thread in crash, so a failure off the test thread
		// still fails the test; the old handler comes back in finally.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
		try {
			View record = activity.findViewById(R.id.recordvideo);
			record.performClick();
			// Waits for the time-up toast, which shows the recording ended by itself.
			Camera.await(() -> activity.getString(R.string.recordtimeup).equals(ShadowToast.getTextOfLatestToast()), 30);
			// Stop is tapped while the save that the time-up started is under way.
			while (Camera.field(video, "mSaveTempPicTask") != null)
				Thread.sleep(10);
			// This second stop must not start another save; a single video file proves only one
			// ran.
			record.performClick();
			File temp = external("IpCamera/video/temp");
			Camera.await(() -> !temp.exists() && !video.isSaving(), 60);
			assertEquals(1, external("IpCamera/video/" + today()).list().length);
			assertNull(crash[0]);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
	}

	@Test
	public void interruptedSaveIsEncodedOnStart() throws Exception {
		// Sets up an interrupted save: five frames fetched from the camera's snapshot URL into the
		// temp folder, named 000 to 004.
		File temp = external("IpCamera/video/temp/");
		temp.mkdirs();
		for (int i = 0; i < 5; i++) {
			try (InputStream in = new URL("http://127.0.0.1:" + camera.port + "/?action=snapshot").openStream()) {
				Files.copy(in, new File(temp, "00" + i + ".jpg").toPath());
			}
		}
		File folder = external("IpCamera/video/2026-01-02/");
		File video = new File(folder, "2026-01-02_10-20-30.mp4");
		// The preferences give the temp folder, target folder and file name of the unfinished
		// save, with the remaining keys set as well.
		Camera.pointAt(Camera.freePort()).getSharedPreferences(IpCameraApplication.SHAREDPREFERENCES, 0).edit()
				.putString(IpCameraApplication.VIDEOTEMPPATH, temp.getPath() + "/")
				.putString(IpCameraApplication.VIDEOPATH, folder.getPath() + "/")
				.putString(IpCameraApplication.VIDEONAME, video.getPath())
				.putInt(IpCameraApplication.MEDIAN, 3)
				.putLong(IpCameraApplication.STARTTIME, 0L).commit();
		// The activity points at a port with nothing listening, so only the leftover frames can
		// end up in the video.
		MjpegActivity activity = start(Camera.freePort());
		Camera.await(() -> !temp.exists(), 60);
		// All five leftover frames must be encoded at 640x480.
		assertEquals("640,480,5", probe(video));
		assertFalse(activity.getSharedPreferences(IpCameraApplication.SHAREDPREFERENCES, 0)
				.contains(IpCameraApplication.VIDEONAME));
	}
}
