/*
 * Loads native library "main" once, exposing a static video-saving call.
 */
package com.jason.jni;

public class Ffmpeg {
	static {
		System.loadLibrary("main");
	}

	public static native int saveVideo(int count, String[] args);
}
