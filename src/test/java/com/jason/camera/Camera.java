package com.jason.camera;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Test helper: runs the camera stand-in of stubs/ on a free loopback port, points the address
 * setting at this machine, and runs the main looper alongside the real threads.
 */
public class Camera {
	public final int port;
	private final Process process;

	public Camera() throws Exception {
		port = freePort();
		process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/camera/SnapshotCamera.java", "" + port)
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
				return;
			} catch (IOException e) {
				if (System.currentTimeMillis() > end)
					throw e;
				Thread.sleep(100);
			}
		}
	}

	public void stop() {
		process.destroy();
	}

	public static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	/** Points the live screen at 127.0.0.1:port and gives StatFs the external folder's free space. */
	public static IpCameraApplication pointAt(int port) {
		IpCameraApplication app = (IpCameraApplication) RuntimeEnvironment.getApplication();
		// The address is this head plus the saved last part, so 127.0.0 and 1 give 127.0.0.1.
		app.getSharedPreferences(IpCameraApplication.SHAREDPREFERENCES, 0).edit()
				.putString(IpCameraApplication.IPHEADKEY, "127.0.0").commit();
		app.saveConnectInfo("1", "" + port);
		File external = Environment.getExternalStorageDirectory();
		// StatFs is shadowed, so the real free space is registered in blocks for the recording's
		// space check.
		int blocks = (int) (external.getUsableSpace() / ShadowStatFs.BLOCK_SIZE);
		ShadowStatFs.registerStats(external, blocks, blocks, blocks);
		return app;
	}

	/** Runs the main looper, its clock keeping pace, until the condition holds. */
	public static void await(Callable<Boolean> condition, int seconds) throws Exception {
		long last = System.currentTimeMillis(), end = last + seconds * 1000L;
		while (!condition.call()) {
			if (last > end)
				throw new AssertionError("timed out");
			Thread.sleep(50);
			long now = System.currentTimeMillis();
			// Advances the looper's clock by the real time passed, so posted delays and timers
			// fire as they would on a device.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
		}
	}

	public static Object field(Object object, String name) throws Exception {
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}
}
