/*
 * Application singleton that keeps recording state and camera connection settings, both in fields
 * and in the "ipcamera" SharedPreferences file. setRecordParams starts a recording and saves its
 * parameters. needRecordVideo reloads them after a restart. Temporary frames are named mTempPath
 * plus a zero-padded index of mSaveMedian digits plus ".jpg". CompleteSave and setShowing(false)
 * remove the temporary frames and the saved record, but only once both recording and playback have
 * stopped. readConnectInfo builds a snapshot URL from the stored address parts.
 */
package com.jason.camera;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.jason.camera.picture.Constant;

public class IpCameraApplication extends Application {

	public static final String SHAREDPREFERENCES = "ipcamera";
	public static final String IPKEY = "url";
	public static final String PORTKEY = "port";
	/** The address's first three parts; only the start and the tests set it. */
	public static final String IPHEADKEY = "iphead";
	public static final String VIDEOPATH = "videopath";
	public static final String VIDEOTEMPPATH = "videotemppath";
	public static final String VIDEONAME = "videoname";
	public static final String MEDIAN = "median";
	public static final String STARTTIME = "time";

	private static final String HTTP_HEAD = "http://";
	private static final String HTTP_END = "/?action=snapshot";

	public int mSaveMedian;
	public String mSavePath;
	public String mTempPath;
	public String mSaveVideoFile;
	public long mStartRecordTime;

	private boolean mIsSaving;// 是否正在录像
	private int mCheckId;
	private String mUrl;
	private String mExternalPath;
	private int mMedianLimit;
	private boolean mIsShowing;
	/**
	 * Assigned in onCreate, so getInstance returns null until the application has been created.
	 */
	private static IpCameraApplication mInstance;
	MyTabActivity mTabActivity;

	public IpCameraApplication() {
		mCheckId = R.id.main_tab_settings;
		mIsSaving = false;
		mIsShowing = false;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
	}

	public static IpCameraApplication getInstance() {
		return mInstance;
	}

	/**
	 * Sets mIsSaving and writes the same values to preferences, so that needRecordVideo can
	 * restore them later.
	 */
	public void setRecordParams(String name, String path, int median,
			String temp, long time) {
		this.mSaveVideoFile = name;
		this.mSavePath = path;
		this.mSaveMedian = median;
		// mMedianLimit becomes 10^mSaveMedian, e.g. median 3 gives 1000; it overflows int past 9
		// digits.
		mMedianLimit = 1;
		for (int i = 0; i < mSaveMedian; i++) {
			mMedianLimit *= 10;
		}
		this.mTempPath = temp;
		this.mStartRecordTime = time;
		mIsSaving = true;
		SharedPreferences sp = getSharedPreferences(SHAREDPREFERENCES,
				MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putString(VIDEOTEMPPATH, mTempPath);
		editor.putString(VIDEOPATH, mSavePath);
		editor.putString(VIDEONAME, mSaveVideoFile);
		editor.putInt(MEDIAN, mSaveMedian);
		editor.putLong(STARTTIME, mStartRecordTime);
		editor.commit();
	}

	public boolean isSaving() {
		return mIsSaving;
	}

	/**
	 * Returns true only when path equals the current video file name and a recording is running.
	 */
	public boolean isSaving(String path) {
		if (mSaveVideoFile != null && mSaveVideoFile.equals(path))
			return mIsSaving;
		else
			return false;
	}

	/**
	 * The first frame has an index of all zeros, e.g. median 3 gives mTempPath + "000.jpg".
	 * Returns null when there is no temporary path.
	 */
	public String getFirstTempImg() {
		StringBuffer div = new StringBuffer();
		for (int i = 0; i < mSaveMedian; i++) {
			div.append(0);
		}
		if (mTempPath != null)
			return mTempPath + div.toString() + ".jpg";
		else
			return null;
	}

	public Bitmap getFirstImg() {
		StringBuffer div = new StringBuffer();
		for (int i = 0; i < mSaveMedian; i++) {
			div.append(0);
		}
		Bitmap b = null;
		if (mTempPath != null) {
			String name = mTempPath + div.toString() + ".jpg";
			b = BitmapFactory.decodeFile(name);
		}
		return b;
	}

	/**
	 * 读取指定序号的临时帧图片
	 */
	public Bitmap getShowName(int i) {
		Bitmap b = null;
		if (mTempPath == null)
			return b;
		String name = mTempPath + getTempName(i, mMedianLimit) + ".jpg";
		b = BitmapFactory.decodeFile(name);
		return b;
	}

	/**
	 * Writes i as exactly log10(limit) digits. For example, limit 1000 and i 42 give the divisors
	 * 100, 10 and 1, producing "0", "4", "2", which is "042". A limit of 1 gives an empty string.
	 */
	protected String getTempName(int i, int limit) {
		limit = limit / 10;
		StringBuffer sb = new StringBuffer();
		while (limit > 0) {
			sb.append(i / limit);
			i = i % limit;
			limit = limit / 10;
		}
		return sb.toString();
	}

	/**
	 * 恢复录像
	 */
	public boolean needRecordVideo() {
		// Reloads only when an external path is known and nothing is being recorded yet. Otherwise
		// it returns false without changing any state.
		if (mExternalPath != null && !mIsSaving) {
			SharedPreferences sp = getSharedPreferences(SHAREDPREFERENCES,
					MODE_PRIVATE);
			mTempPath = sp.getString(VIDEOTEMPPATH, null);
			if (mTempPath != null) {
				mSaveVideoFile = sp.getString(VIDEONAME, null);
				mSavePath = sp.getString(VIDEOPATH, null);
				mSaveMedian = sp.getInt(MEDIAN, 0);
				mStartRecordTime = sp.getLong(STARTTIME, 0L);
				// Rebuilds the same power-of-ten limit as setRecordParams, so getShowName pads
				// names the same way after a restart.
				mMedianLimit = 1;
				for (int i = 0; i < mSaveMedian; i++) {
					mMedianLimit *= 10;
				}
				
				Constant.deleteFile(mSaveVideoFile);
				mIsSaving = true;
			} else
				mIsSaving = false;
			Log.d("tag", "mIsSaving : " + mIsSaving);
			return mIsSaving;
		}
		return false;
	}

	/**
	 * 录对结束
	 */
	public void CompleteSave() {
		mIsSaving = false;
		// While playback is still showing, cleanup is put off until setShowing(false) is called.
		if (!mIsShowing) {// 播放结束
			Constant.deleteFile(mTempPath);
			deleteRecord();
		}
	}

	/**
	 * 设置是否正显示回放
	 */
	public void setShowing(boolean showing) {
		mIsShowing = showing;
		// Mirrors CompleteSave: whichever of end of recording or end of playback comes last
		// triggers the cleanup.
		if (!mIsShowing && !mIsSaving) {// 播放结束
			Constant.deleteFile(mTempPath);
			deleteRecord();
		}
	}

	private void deleteRecord() {
		SharedPreferences sp = getSharedPreferences(SHAREDPREFERENCES,MODE_PRIVATE);
		// Only the VIDEOTEMPPATH key decides whether all five keys are removed. The fields below
		// are cleared in either case.
		if(sp.contains(VIDEOTEMPPATH)){
			Editor editor = sp.edit();
			editor.remove(VIDEOTEMPPATH);
			editor.remove(VIDEOPATH);
			editor.remove(VIDEONAME);
			editor.remove(MEDIAN);
			editor.remove(STARTTIME);
			editor.commit();
		}
		
		
		mTempPath = null;
		mSaveVideoFile = null;
		mSavePath = null;
		mSaveMedian = 0;
	}

	public void setExternalPath(String path) {
		mExternalPath = path;
	}

	public String getExternalPath() {
		return mExternalPath;
	}

	public void setCheckId(int id) {
		mCheckId = id;
	}

	public int getCheckId() {
		return mCheckId;
	}

	public void setTabActivity(MyTabActivity ta) {
		mTabActivity = ta;
	}

	public void showCurrentTab(int i) {
		if (mTabActivity != null)
			mTabActivity.setCurrentTab(i);
	}

	public String readConnectInfo() {
		SharedPreferences sp = getSharedPreferences(SHAREDPREFERENCES,
				MODE_PRIVATE);
		String ip = readIP(sp);
		String port = readPort(sp);
		String head = sp.getString(IPHEADKEY, "192.168" + ".200");
		if (ip == null)
			mUrl = HTTP_HEAD + head + ".1" + ":" + "8080"
					+ HTTP_END;
		else
			mUrl = HTTP_HEAD + head + "." + ip + ":" + port
					+ HTTP_END;

		return mUrl;
	}

	/**
	 * Stores only the last address part and the port. The head key is not written here.
	 */
	public void saveConnectInfo(String ip, String port) {
		SharedPreferences sp = getSharedPreferences(SHAREDPREFERENCES,
				MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putString(IPKEY, ip);
		editor.putString(PORTKEY, port);
		editor.commit();
	}

	public String readIP(SharedPreferences sp) {
		return sp.getString(IPKEY, null);
	}

	public String readPort(SharedPreferences sp) {
		return sp.getString(PORTKEY, null);
	}
}
