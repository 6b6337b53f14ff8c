/*
 * Checks MyTabActivity and the pictures, videos and settings screens its tabs show. Each test
 * points the app at a free port and makes Robolectric's external storage the app's external path;
 * files created under it are empty. tabs stores a radio button id and builds MyTabActivity as the
 * live screen opens it. tab then builds the screen from the selected tab spec's intent.
 * nextStarted idles the looper and returns the next activity started anywhere in the application.
 */
package com.jason.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.jason.camera.picture.MyPictureActivity;
import com.jason.camera.setting.SettingActivity;
import com.jason.camera.video.GridVideoView;
import com.jason.camera.video.MyVideoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TabsTest {
	IpCameraApplication app;
	File external;

	@Before
	public void setUp() throws Exception {
		external = Environment.getExternalStorageDirectory();
		// A free port, so no screen here can reach a camera.
		app = Camera.pointAt(Camera.freePort());
		// The picture and video screens then scan the same folder that file writes under.
		app.setExternalPath(external.getPath());
	}

	/** The tabs opened on the given radio button, as the live screen opens them. */
	private MyTabActivity tabs(int checkId) {
		// MyTabActivity reads this id from the application to choose the tab it opens on.
		app.setCheckId(checkId);
		return Robolectric.buildActivity(MyTabActivity.class).setup().get();
	}

	/** The intent of the tab shown; Robolectric's TabHost starts no activity itself. */
	private static Intent content(MyTabActivity tabs) {
		return shadowOf(shadowOf(tabs.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
	}

	/** The screen of the tab that the tabs open on. */
	@SuppressWarnings("unchecked")
	private <T extends Activity> T tab(int checkId) throws Exception {
		Intent intent = content(tabs(checkId));
		// Unchecked cast: the caller's T must match the tab's screen class.
		Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private Intent nextStarted() {
		shadowOf(Looper.getMainLooper()).idle();
		// The application's shadow collects starts made from any activity, including ones not
		// built by this test.
		return shadowOf(app).getNextStartedActivity();
	}

	private File file(String path) throws Exception {
		File file = new File(external, path);
		file.getParentFile().mkdirs();
		// Empty files are enough for listing and counting, though not for decoding.
		file.createNewFile();
		return file;
	}

	@Test
	public void radioButtonsSwitchTabsAndBackReturnsLive() {
		MyTabActivity tabs = tabs(R.id.main_tab_settings);
		assertEquals(tabs.getString(R.string.main_setting), tabs.getTabHost().getCurrentTabTag());
		// Each radio button switches the tab and stores its id in the application.
		tabs.findViewById(R.id.main_tab_myExam).performClick();
		assertEquals(tabs.getString(R.string.main_picture), tabs.getTabHost().getCurrentTabTag());
		assertEquals(MyPictureActivity.class.getName(), content(tabs).getComponent().getClassName());
		tabs.findViewById(R.id.main_tab_message).performClick();
		assertEquals(tabs.getString(R.string.main_video), tabs.getTabHost().getCurrentTabTag());
		assertEquals(R.id.main_tab_message, app.getCheckId());
		// Back in the tabs screen must start the live screen.
		assertTrue(tabs.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(MjpegActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void picturesTabOpensPictureInViewer() throws Exception {
		file("IpCamera/camera/2026-01-02/10-00-00.jpg");
		File second = file("IpCamera/camera/2026-01-03/11-00-00.jpg");
		MyPictureActivity pictures = tab(R.id.main_tab_myExam);
		GridView grid = (GridView) pictures.findViewById(R.id.myGrid);
		assertEquals(2, grid.getAdapter().getCount());
		// Position 1 is the later folder's picture, given the name order of the scan.
		grid.performItemClick(null, 1, 1);
		Intent viewer = nextStarted();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals(Uri.fromFile(second), viewer.getData());
		assertEquals("image/jpeg", viewer.getType());
	}

	@Test
	public void videosTabListsFoldersPlaysAndDeletes() throws Exception {
		File first = file("IpCamera/video/2026-01-02/2026-01-02_10-00-00.mp4");
		File second = file("IpCamera/video/2026-01-02/2026-01-02_11-00-00.mp4");
		// A frame in the temp folder must not become a folder row of its own: exactly one row is
		// expected.
		file("IpCamera/video/temp/000.jpg");
		// Leaving for a folder and coming back before the first scan is shown scans again.
		MyVideoActivity videos = Robolectric.buildActivity(MyVideoActivity.class, content(tabs(R.id.main_tab_message)))
				.create().start().resume().pause().resume().get();
		LinearLayout rows = (LinearLayout) videos.findViewById(R.id.video_grid);
		// Rows appear asynchronously; after the first one, the sleep and idle let any later scan
		// finish, and there must still be one row only.
		Camera.await(() -> rows.getChildCount() > 0, 10);
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, rows.getChildCount());
		assertEquals("2", ((TextView) rows.getChildAt(0).findViewById(R.id.picturecount)).getText().toString());

		rows.getChildAt(0).performClick();
		Intent grid = nextStarted();
		assertEquals(GridVideoView.class.getName(), grid.getComponent().getClassName());
		assertEquals(2, grid.getStringArrayListExtra("data").size());
		// containsAll, because the order of the two paths is not checked.
		assertTrue(grid.getStringArrayListExtra("data").containsAll(Arrays.asList(first.getPath(), second.getPath())));
		GridVideoView gridView = Robolectric.buildActivity(GridVideoView.class, grid).setup().get();
		((GridView) gridView.findViewById(R.id.myGrid)).performItemClick(null, 0, 0);
		Intent player = nextStarted();
		assertEquals(Intent.ACTION_VIEW, player.getAction());
		assertEquals("video/*", player.getType());
		assertEquals(Uri.fromFile(new File(grid.getStringArrayListExtra("data").get(0))), player.getData());

		// Builds the row's context menu with the framework's internal menu builder; item 1 must
		// remove the row and delete the folder from disk.
		ContextMenuBuilder menu = new ContextMenuBuilder(videos);
		rows.getChildAt(0).createContextMenu(menu);
		assertTrue(videos.onContextItemSelected(menu.findItem(1)));
		assertEquals(0, rows.getChildCount());
		assertFalse(first.getParentFile().exists());
	}

	@Test
	public void settingsTabStoresAddressAndRefusesBadInput() throws Exception {
		SettingActivity settings = tab(R.id.main_tab_settings);
		EditText ip = (EditText) settings.findViewById(R.id.ip_input);
		EditText port = (EditText) settings.findViewById(R.id.port_input);
		// An empty address is refused with a toast, and the port entered is not stored either.
		ip.setText("");
		port.setText("8081");
		settings.findViewById(R.id.save).performClick();
		assertEquals(settings.getString(R.string.ipinputerror), ShadowToast.getTextOfLatestToast());
		assertFalse(app.readConnectInfo().contains("8081"));
		// 65536 is outside the port range; the "6553" check also rules out any truncated form of
		// it being stored.
		ip.setText("7");
		port.setText("65536");
		settings.findViewById(R.id.save).performClick();
		assertFalse(app.readConnectInfo().contains("6553"));

		port.setText("8081");
		settings.findViewById(R.id.save).performClick();
		// The saved "7" and "8081" join the address head written by pointAt into the snapshot URL.
		assertEquals("http://127.0.0.7:8081/?action=snapshot", app.readConnectInfo());
		assertEquals(MjpegActivity.class.getName(), nextStarted().getComponent().getClassName());
	}
}
