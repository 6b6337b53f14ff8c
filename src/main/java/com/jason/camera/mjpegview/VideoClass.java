/*
 * Saves snapshots and records video from Bitmap frames that setCurrentPic hands in, writing files
 * into a folder tree built from a root path. Starting a recording sets a Timer task that writes
 * the latest frame as numbered JPEGs into a temp folder, at a rate chosen from the frame width.
 * The task stops on END_VIDEO, on stop(), or when the free-space estimate runs out. endRecord then
 * runs on a new thread and calls Ffmpeg.saveVideo to join the images into an mp4 named by the
 * start time. Progress goes out through the Handler from setHandler, so it must be set before
 * onClick or stop. The UI, timer and save threads share the mIsRecording and mIsSaving flags.
 */
package com.jason.camera.mjpegview;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;

import com.jason.camera.IpCameraApplication;
import com.jason.jni.Ffmpeg;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class VideoClass {

	/**
	 * Joined onto the root these give root/IpCamera/camera/ for snapshots, root/IpCamera/video/
	 * for mp4s, and video/temp/ for recording frames.
	 */
	public static final String ROOTPATH = "IpCamera/";
	public static final String CAMERAPATH = "camera/";
	public static final String VIDEOPATH = "video/";
	private static final String VIDEOTEMPPATH = "temp/";
	
	//文件夹位置
	private String mExternalPath;
	private String mRootPath;
	private String mCameraPath;
	private String mVideoPath;
	private String mVideoTempPath;
	
	//是否正在录像和录像保存
	private boolean mIsRecording = false;
	private boolean mIsSaving = false;
	//静止标志位
	private boolean mPause = false;
	private Bitmap mPauseBmp = null;
	
	//保存录像路径 和开始录像时间
	private String mSaveVideoPath;
	private long mStartVideoTime;
	//当前画面图片 视频帧数
	private Bitmap mCurrentScreenshot;
	/**
	 * Frames per second for both capture and encoding, and the timer period in ms is 1000 divided
	 * by it, so the default 5 gives 200 ms.
	 */
	private int mVideoFrame = 5;
	private static final int PIC_QUALITY = 90;
	private static final int END_RECORDVIDEO = 1;
	
	//接受服务消息传递handler
	private Handler mHandler;
	//默认保存录像变量 
	private Timer mVideoPicTimer;
	private TimerTask mSaveTempPicTask;
	/**
	 * Per-image size in KB that readSDCard assumes when it estimates how many frames fit in free
	 * space.
	 */
	private static final int DEFAULT_IMGSIZE = 50;
	/**
	 * Index of the next temp frame, which becomes its file name through getTempName.
	 */
	private int mCurrentViewPicIndex;
	/**
	 * Upper bound on mCurrentViewPicIndex, from readSDCard; once reached, the timer task stops
	 * saving and ends the recording.
	 */
	private int mCanRecordCount;
	/**
	 * Digit width for temp frame names and for the ffmpeg input pattern, as returned by
	 * Utils.getMedian for mCanRecordCount.
	 */
	private int mMedian;
	private int mMedianLimit;
	private int mFrameWidth, mFrameHeight;

	public VideoClass(String rootPath) {
		if(rootPath == null) {
			// A null root leaves every path field null and creates no folders.
			return;
		}
		
		mExternalPath = rootPath;
		mRootPath = rootPath + "/" + ROOTPATH;
		mCameraPath = mRootPath + CAMERAPATH;
		mVideoPath = mRootPath + VIDEOPATH;
		mVideoTempPath = mVideoPath + VIDEOTEMPPATH;
		
		createPath();
	}

	/*************************变量注册**************************************/
	private void createPath() {
		
		// Folder creation errors are ignored here; the temp folder is created later, by
		// startRecord.
		try{
			createDir(mRootPath);
			createDir(mCameraPath);
			createDir(mVideoPath);
		} catch (Exception e) {
		}
	}
	
	private void createDir(String dir) throws Exception {
		File dirFile = new File(dir);
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}
	}
	
	public void setHandler(Handler handler) {
		mHandler = handler;
	}
	
	public boolean isSaving() {
		return mIsSaving;
	}
	
	public void setCurrentPic(Bitmap bmp) {
		// Size and frame rate are taken only when a non-null bitmap arrives while none is held, so
		// later frames of another size do not change them.
		if(mCurrentScreenshot == null && bmp != null) {
			mFrameWidth = bmp.getWidth();
			mFrameHeight = bmp.getHeight();
			setFrame(mFrameWidth);
		}
		mCurrentScreenshot = bmp;
	}
	
	protected void setFrame(int width) {
		// Example: width 1280 gives 4 fps, a 250 ms period; an unlisted width gives 6, and 1000 /
		// 6 is 166 ms.
		switch(width) {
		case 2592:
			mVideoFrame = 1;
			break;
		case 2048:
			mVideoFrame = 2;
			break;
		case 1280:
			mVideoFrame = 4;
			break;
		case 800:
		case 640:
			mVideoFrame = 5;
			break;
		default:
			mVideoFrame = 6;
			break;
		}
		
	}
		
	public int getFrame() {
		return mVideoFrame;
	}
	
	/*****************************点击函数**************************************/
	/**
	 * 
	 * @param index
	 * 	1--抓拍 2--录制 
	 */
	public void onClick(int index) {
		switch(index) {
		case Utils.TAKE_SCREENSHOT:
			saveScreenshot();
			break;		
		case Utils.RECORD_VIDEO:
			startRecord();
			break;
		case Utils.END_VIDEO:
			// The flag is set before the thread starts, so isSaving() is true at once.
			mIsSaving = true;
			new Thread(mSaveRunnable).start();
			break;
		}
	}
	
	protected void saveScreenshot() {
		// && binds tighter than ||, so this returns when not paused with no live frame, or when
		// paused with no frozen frame.
		if(!mPause && mCurrentScreenshot == null || (mPause && mPauseBmp == null)) {
			return;
		}
		
		long ctime = System.currentTimeMillis();
		String date = getTimeStr(ctime, "yyyy-MM-dd");//设置日期格式
		String time = getTimeStr(ctime, "HH:mm:ss");
		String[] s = time.split(":");
		
		String savePath = mCameraPath + date + "/";
		try {
			createDir(savePath);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The name has second precision, as in 14-05-09.jpg, so shots in the same second use the
		// same file.
		String fileName = savePath + s[0] + "-" + s[1] + "-" + s[2] + ".jpg";
		
		Bitmap bmp = mPause ? mPauseBmp : mCurrentScreenshot;
		boolean end = savePic(bmp, fileName);
		// A failed save sends no message.
		if(end) {
			//抓图完毕
			mHandler.sendEmptyMessage(Utils.TAKE_SUC);
		}
	}
	
	private String getTimeStr(long time, String type) {
		SimpleDateFormat formatter = new SimpleDateFormat (type);
		Date curDate = new Date(time);//指定时间
		String str = formatter.format(curDate);
		return str;
	}
	
	/*****************************录像模块**************************************/
	void readSDCard() {
		// Estimate: 4096-byte blocks with 1,000,000 free gives 4096 * 1,000,000 * 2 / 1024 =
		// 8,000,000, then / 50 / 5 = 32,000 frames; the math is done in long and cast to int at
		// the end.
		StatFs sf = new StatFs(mExternalPath);
		// 获取单个数据块的大小(Byte)
		long blockSize = sf.getBlockSize();

		// 空闲的数据块的数量
		long availCount = sf.getAvailableBlocks();

		// 返回可以录制多少组图像
		mCanRecordCount = (int) (blockSize * availCount * 2 / 1024 / DEFAULT_IMGSIZE / 5);
		// 获取位数
		mMedian = Utils.getMedian(mCanRecordCount);
		// mMedianLimit becomes 10^mMedian, the divisor getTempName uses to choose its digit count.
		// It must be set again on every start so the names agree with the "%" + mMedian + "d"
		// pattern.
		mMedianLimit = 1;
		for(int i = 0; i < mMedian; ++i) {
			mMedianLimit *= 10;
		}
	}
	
	private void startRecord() {
		// 获取当前空闲空间
		readSDCard();
		
		// 获取录像开始时间
		mStartVideoTime = System.currentTimeMillis();

        mHandler.sendEmptyMessage(Utils.Record_Wait);

		// 创建临时文件夹存放录像图片
		try{
			createDir(mVideoTempPath);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		mStartVideoTime = System.currentTimeMillis();
		// 重置录像保存数量
		mCurrentViewPicIndex = 0;
		// 创建保存录像所需PIC定时器
		mVideoPicTimer = new Timer();
		// A cancelled TimerTask cannot be scheduled again, so endRecord nulls it and a fresh task
		// is built here for each recording.
		if(mSaveTempPicTask == null) {
			mSaveTempPicTask = new TimerTask() {
				public void run() {
					if(mCurrentScreenshot == null ||
							mCurrentViewPicIndex >= mCanRecordCount)
						return;
					
					// Takes a local reference because setCurrentPic may replace the field while
					// the frame is being compressed.
					Bitmap bmp = mCurrentScreenshot;
					String fileName = mVideoTempPath + 
							getTempName(mCurrentViewPicIndex, mMedianLimit) + ".jpg";
					savePic(bmp, fileName);
					
					++mCurrentViewPicIndex;
					// Once the free-space limit is reached, encoding is handed to mVideoHandler,
					// which starts it on a new thread rather than on the timer thread.
					if(mCurrentViewPicIndex >= mCanRecordCount) {
						//发送录像完毕消息
						mVideoHandler.sendEmptyMessage(END_RECORDVIDEO);
					}
				}
			};
		}
		
		mHandler.sendEmptyMessage(Utils.Record_Start);
		mIsRecording = true;
		//按视频帧数周期保存图片 开始保存录像
		mVideoPicTimer.schedule(mSaveTempPicTask, 0, 1000 / mVideoFrame);
	}

	/**
	 * Made with the no-argument Handler constructor, so it is tied to the looper of the thread
	 * that builds this object, which handles the end-of-space message.
	 */
	Handler mVideoHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case END_RECORDVIDEO:
				mHandler.sendEmptyMessage(Utils.Record_STOP_FOCUS);
				mIsSaving = true;
				new Thread(mSaveRunnable).start();
				break;
			default:
				break;
			}
		}
	};
	
	Runnable mSaveRunnable = new Runnable() {		
		@Override
		public void run() {
			endRecord();
		}
	};
	
	private void endRecord() {
		if(mSaveTempPicTask == null) {
			// An earlier call has ended this recording and clears the flags when it is saved.
			mIsSaving = mIsRecording;
			return;
		}
		mIsSaving = true;
		//关闭定时器 开始合成视频
		mSaveTempPicTask.cancel();
		mVideoPicTimer.cancel();
		mSaveTempPicTask = null;
		String date = getTimeStr(mStartVideoTime, "yyyy-MM-dd");//设置日期格式
		String time = getTimeStr(mStartVideoTime, "HH:mm:ss");
		String[] s = time.split(":");
		// Example: a start at 14:05:09 gives "_14-05-09", and the output is
		// video/<date>/<date>_14-05-09.mp4.
		time = "_" + s[0] + "-" + s[1] + "-" + s[2];
		
		mSaveVideoPath = mVideoPath + date + "/";
		try {
			createDir(mSaveVideoPath);
		} catch (Exception e) {
			e.printStackTrace();
		}		
		String path = mSaveVideoPath + date + time + ".mp4";
		
		Message msg = mHandler.obtainMessage();
		msg.what = Utils.Record_End;
		// The parameters are stored before encoding so that an unfinished save can be passed back
		// later through recordVideo.
		IpCameraApplication.getInstance().setRecordParams(path, mSaveVideoPath, mMedian, mVideoTempPath, mStartVideoTime);
		mHandler.sendMessage(msg);
		
		// ffmpeg arguments: input rate mVideoFrame, image2 demuxer, numbered temp JPEGs of width
		// mMedian, output size from the first frame, then the mp4 path.
		String[] ffmpegComm={"ffmpeg", "-r", mVideoFrame + "", 
				"-f", "image2" ,
				"-i", mVideoTempPath + "%" + mMedian + "d.jpg",
				"-s", "" + mFrameWidth + "x" + mFrameHeight, path};
		Ffmpeg.saveVideo(ffmpegComm.length, ffmpegComm);
        // Runs after encoding returns and before the flags are cleared.
        IpCameraApplication.getInstance().CompleteSave();
		//录像标志位复位
		mIsRecording = false;
		mIsSaving = false;
		File file = new File(path);
		// Success is judged only by whether the output file exists. Record_Success means it exists
		// and Record_Fail means it does not.
		if (file.exists()){
			//录像已完成，可以关闭
			mHandler.sendEmptyMessage(Utils.Record_Success);
		} else {
			mHandler.sendEmptyMessage(Utils.Record_Fail);
		}		
	}
	
	/**
	 * Encodes an earlier set of temp frames; note the order here (file, tempPath, savePath)
	 * differs from setRecordParams (path, savePath, median, tempPath).
	 */
	public void recordVideo(String file, String tempPath,
			String savePath, int saveMedian, long startRecordTime) {
		mIsSaving = true;
		new Thread(new RecordVideo(file, tempPath, savePath, saveMedian, startRecordTime)).start();
	}
	
	class RecordVideo implements Runnable {

		private String mSaveVideoFile;
		private String mTempPath;
		private String mSavePath;
		private int mSaveMedian;
		private long mStartRecordTime;
		
		public RecordVideo(String file, String tempPath, String savePath,
				int saveMedian, long startRecordTime) {
			mSaveVideoFile = file;
			mTempPath = tempPath;
			mSavePath = savePath;
			mSaveMedian = saveMedian;
			mStartRecordTime = startRecordTime;
		}
		
		@Override
		public void run() {
			mIsSaving = true;
			try {
				createDir(mSavePath);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Output size comes from the application's first image, or from the MjpegInputStream
			// defaults; the rate is the current mVideoFrame, which is 5 if no frame has set it.
			Bitmap bmp = IpCameraApplication.getInstance().getFirstImg();
			if(bmp != null) {
				mFrameWidth = bmp.getWidth();
				mFrameHeight = bmp.getHeight();
			}
			else {
				mFrameWidth = MjpegInputStream.DEFAULT_IMGWIDTH;
				mFrameHeight = MjpegInputStream.DEFAULT_IMGHEIGHT;
			}
			String[] ffmpegComm={"ffmpeg", "-r", mVideoFrame + "", 
					"-f", "image2" ,
					"-i", mTempPath + "%" + mSaveMedian + "d.jpg",
					"-s", "" + mFrameWidth + "x" + mFrameHeight, mSaveVideoFile };
			Ffmpeg.saveVideo(ffmpegComm.length, ffmpegComm);
			//录像标志位复位
			mIsRecording = false;
			mIsSaving = false;
	        IpCameraApplication.getInstance().CompleteSave();
			File file = new File(mSaveVideoFile);
			if (file.exists()){
				//录像已完成，可以关闭
				mHandler.sendEmptyMessage(Utils.Record_Success);
			} else {
				mHandler.sendEmptyMessage(Utils.Record_Fail);
			}
		}
		
	}
	
	/**
	 * Returns true only after compress, flush and close all succeed; any exception, including a
	 * null bitmap, gives false.
	 */
	private boolean savePic(Bitmap bmp, String fileName) {
		boolean end = false;
		try {
			File myCaptureFile = new File(fileName);
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
			bmp.compress(Bitmap.CompressFormat.JPEG, PIC_QUALITY, bos);
			bos.flush();
			bos.close();
			end = true;
		} catch (Exception e) {

		}
		return end;
	}
	
	/**
	 * Builds a zero-padded decimal name with log10(limit) digits, matching ffmpeg's "%Nd" input
	 * pattern. Example: position 7, limit 1000 gives "007". A position of limit or more gives a
	 * longer first digit group.
	 */
	protected String getTempName(int position, int limit) {
		// Each pass writes one digit, dividing by a falling power of ten; limit 1000 starts at 100
		// and gives three digits.
		int currentLimit = limit / 10;
		StringBuffer sb = new StringBuffer();
        while(currentLimit > 0) {
            sb.append(position / currentLimit);
            position %= currentLimit;
            currentLimit = currentLimit / 10;
        }
		return sb.toString();
	}
	
	public void stop() {
		// During an active recording that is not already being saved, this ends it and encodes in
		// the background; otherwise it drops the task and the message handler.
		if(mIsRecording && !mIsSaving) {
			mIsSaving = true;
			new Thread(mSaveRunnable).start();
		} else {
			mSaveTempPicTask = null;
			mVideoHandler = null;
		}
	}
	
	public void setPause(boolean pause) {
		// Entering pause freezes the current frame as mPauseBmp; leaving pause keeps the old
		// bitmap, which getPauseBmp still returns.
		if(mPause != pause) {
			mPause = pause;
			if(mPause) {
				if(mCurrentScreenshot != null) {
					mPauseBmp = mCurrentScreenshot;
				}
			}
		}
	}
	
	public Bitmap getPauseBmp() {
		return mPauseBmp;
	}
}
