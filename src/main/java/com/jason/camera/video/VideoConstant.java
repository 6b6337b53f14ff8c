package com.jason.camera.video;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VideoConstant {

	// Upper-case endings; VideoClass writes MP4.
	private static final List<String> EXTENS = Arrays.asList("MP4", "3GP", "AVI");

	/**
	 * Returns the shared list from Arrays.asList, whose add and remove throw; callers compare
	 * against upper-case endings.
	 */
	public static List<String> getExtens() {
		return EXTENS;
	}

	/**
	 * One folder of videos: its path, the videos in it, their count and a thumbnail.
	 */
	public static class ImageFolderInfo {
		public String path;
		public ArrayList<String> filePathes = new ArrayList<String>();
		public int pisNum;
		public Drawable image;
	}
}
