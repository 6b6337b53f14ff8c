/*
 * Shows a live MJPEG camera stream in a portrait or landscape layout, rebuilding the layout
 * whenever the display rotation moves between the two, and offers snapshot, video recording and
 * buttons that open the tab activity. onResume reads the connection URL and starts a
 * CheckConnectClass worker, which asks the MjpegInputStream to check the network and posts the
 * result to mHandler; on CONNECT_SUC, showLive runs the stream on a new thread that draws into
 * whichever MjpegView initByOri last handed it. mHandler is the shared hub: the stream, VideoClass
 * and the views post status codes to it, and it drives the once-a-second clock and record timer.
 * The pre-draw listener measures the space for the video once, and resizeSurfaceView then fits the
 * view to the frame's aspect ratio. init must run before any layout is shown, because initByOri
 * uses mIns.
 */
package com.jason.camera;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jason.camera.mjpegview.MjpegInputStream;
import com.jason.camera.mjpegview.MjpegView;
import com.jason.camera.mjpegview.MySoundPool;
import com.jason.camera.mjpegview.Utils;
import com.jason.camera.mjpegview.VideoClass;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MjpegActivity extends BaseActivity {	

	/**
	 * Negative codes for mHandler's own timer loops; they share the what space with the Utils
	 * codes posted to the same handler, so they must not equal any of them.
	 */
	public static final int CURRENT_TIME = -11;
	public static final int RECORD_TIME = -12;
	/**
	 * Delay in milliseconds between ticks of both the clock loop and the record timer loop.
	 */
	public static final long TIME_FLASH_DELAY = 1000;
	/**
	 * True from a record click until a stop click, onPause, or a Record_Success or Record_Fail
	 * message; while set, initByOri re-shows the record overlay after a rotation.
	 */
	private boolean mRecording;
	/**
	 * Toggled by each Utils.PAUSE message and pushed to the video and both views by showPauseIcon.
	 */
	private boolean mOnClickPause;
	/** Indicates the start time when recording. Used to count the recording time period. */
	private long mRecordStartTime;
	private VideoClass mVideo;
	private String mUrl;
	AlertDialog alertDialog;

	PowerManager.WakeLock mWakeLock = null;
	/**
	 * One view per orientation, created lazily and kept across rotations, so the same instance is
	 * detached and re-added each time the layout changes.
	 */
	private MjpegView mMjpegViewPort;	
	private MjpegView mMjpegViewLand;	
	/**
	 * True between onPause and onResume; it stops the clock loop and suppresses toasts and the
	 * connection dialog.
	 */
	private boolean mPause;
	/**
	 * -1 until the first layout is shown, then 0 for portrait and 1 for landscape; initByOri
	 * returns early when the requested value already matches.
	 */
	private int mOriFlag = -1;
	private boolean mFirstEntry = true;
	/**
	 * A null path means no memory card, which the snapshot and record clicks check before doing
	 * anything.
	 */
	private String mExternalPath;
	/**
	 * mScreenWidth is always the shorter screen side and mScreenHeight the longer one; the Port
	 * and Land sizes are the area left for the video in each layout and stay zero until the
	 * pre-draw listener runs.
	 */
	private int mScreenHeight, mScreenWidth,mWidth_Port,mHeight_Port,mWidth_Land,mHeight_Land;
	private MySoundPool mSoundPool;

	/**
	 * Makes CONNECT_SUC resize the view only on the first successful connection.
	 */
	private boolean mHasGetImgSize = false;
	/**Indicates whether the camera is connected*/
	protected boolean mConnectFlag = false;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// A window feature must be requested before any setContentView, which first happens inside
		// init through showLayoutByOri.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// All four rotations are allowed; showLayoutByOri folds them into just portrait and
		// landscape.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		init();
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		// Rebuilds only when the rotation crosses between portrait and landscape, because
		// initByOri returns when mOriFlag already matches; a 180-degree turn keeps the current
		// layout.
		showLayoutByOri();
	}

	private void init() {
		
		// The sound pool plays the shutter sound on TAKE_SUC.
		mSoundPool = new MySoundPool(getApplicationContext());	//load voice tips
		mExternalPath = Utils.getSDCardPath();
		((IpCameraApplication)getApplication()).setExternalPath(mExternalPath);	//save sdcard path for back Activity save file and use;	

		// VideoClass gets the handler before the stream is built, so its status codes reach
		// mHandler.
		mVideo = new VideoClass(mExternalPath);		
		mVideo.setHandler(mHandler);		
		// mUrl is still null at this first call; the real URL is read in onResume and passed to
		// checkNetStatus. mIns must exist before showLayoutByOri, since initByOri calls
		// mIns.setMjpegView.
		mIns = new MjpegInputStream(mUrl,mHandler,mVideo);
		showLayoutByOri();

	}

	
	/**
	 * Runs once after the current time layout is measured, removing itself so later draws skip it.
	 * Both orientations' sizes come from the one layout measured now. Example with a 1080x1920
	 * screen, status bar 72, margin 20, button size 120 and a portrait time layout of 1080x150:
	 * portrait area 1080x1678, landscape width 1920-1080-20=820, landscape height 1080-72=1008.
	 */
	ViewTreeObserver.OnPreDrawListener mOnPreDrawListener = new ViewTreeObserver.OnPreDrawListener(){
		@Override
		public boolean onPreDraw() {
			int height,width;
			//Get menu layout height and width
			if(mOriFlag == 0){
				height = findViewById(R.id.timelayout).getMeasuredHeight();
				width = findViewById(R.id.timelayout).getMeasuredWidth();
				findViewById(R.id.timelayout).getViewTreeObserver().removeOnPreDrawListener(mOnPreDrawListener);
			}else{
				height = findViewById(R.id.timelayout1).getMeasuredHeight();
				width = findViewById(R.id.timelayout1).getMeasuredWidth();
				findViewById(R.id.timelayout1).getViewTreeObserver().removeOnPreDrawListener(mOnPreDrawListener);
			}

			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			int statusHeight = getStatusBarHeight(MjpegActivity.this.getApplicationContext());
			int margin = getResources().getDimensionPixelSize(R.dimen.operate_live_margin);
			int buttonSize = getResources().getDimensionPixelSize(R.dimen.camera_button_width);
			// Taking the minimum and maximum makes the results the same whichever way the device
			// is held when this runs.
			mScreenWidth = dm.widthPixels < dm.heightPixels?dm.widthPixels : dm.heightPixels;
			mScreenHeight = dm.widthPixels < dm.heightPixels?dm.heightPixels : dm.widthPixels;

			mWidth_Port = mScreenWidth;
			// Reserves whichever is larger, the menu layout or a button, so the video never
			// overlaps the controls.
			mHeight_Port = mScreenHeight - statusHeight - (height > buttonSize ? height : buttonSize) - margin;
			mWidth_Land = mScreenHeight - (width > buttonSize ? width : buttonSize) - margin;
			mHeight_Land = mScreenWidth - statusHeight;
			resizeSurfaceView();
			// Returning true lets this draw pass go ahead after the resize.
			return true;
		}
	};
	/**
	 * size:
	 * get StatusBar Height by system wide;
	 * @param context
	 * @return
	 */
	public static int getStatusBarHeight(Context context) {
		int statusBarHeight = 0;
		// The status bar resource id is read by reflection from the internal dimen class; any
		// failure is caught and leaves 0, so the size maths then reserves no status-bar space.
		try {
			Class<?> c = Class.forName("com.android.internal.R$dimen");
			Object obj = c.newInstance();
			Field field = c.getField("status_bar_height");
			int x = Integer.parseInt(field.get(obj).toString());
			statusBarHeight = context.getResources().getDimensionPixelSize(x);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return statusBarHeight;
	}


	
	
	
	View.OnClickListener mVideoOnClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Each action has a portrait id and a landscape id ending in 1, and each pair falls
			// through to the same code.
			switch(v.getId()){
			case R.id.setting://SettingActivity;
			case R.id.setting1:
				// Tells showChangeWifiDialog that showing the dialog is allowed again once this
				// activity is back.
				mGotoTab = true;
				((IpCameraApplication)getApplication()).setCheckId(R.id.main_tab_settings);
				Intent sintent = new Intent(MjpegActivity.this, MyTabActivity.class);	
				startActivity(sintent);
				break;
			case R.id.takepic://Take Pictures
			case R.id.takepic1:
				//Check sdcard not;
				if(mExternalPath == null){
					mHandler.sendEmptyMessage(Utils.No_Card);	
				}else{
					mVideo.onClick(Utils.TAKE_SCREENSHOT);
				}
				break;
			case R.id.recordvideo://Record video
			case R.id.recordvideo1:
				if(mExternalPath == null){
					mHandler.sendEmptyMessage(Utils.No_Card);	
				}else{

					// The overlay is hidden before VideoClass is told to end, and clearing
					// mRecording ends the RECORD_TIME loop at its next tick.
					if (mRecording){//Click to stop vidoe
						mRecording = false;
						//Stop the screen to show time
						operateEndRecord();
						mVideo.onClick(Utils.END_VIDEO);
					}else {
						//NOTE: Verify the Saving video file if finish or not.
						if(mVideo.isSaving()){
							Toast.makeText(getApplicationContext(), R.string.issaving, Toast.LENGTH_SHORT).show();
						}else{
							mRecording = true;
							mVideo.onClick(Utils.RECORD_VIDEO);
							//Show start-recording information form screen, like flash icon and timer, etc.
							showStartRecord();
							//Start the record timer
							mRecordStartTime = System.currentTimeMillis();
							// The start time must be set before this first tick, or showRecordTime
							// would count from the previous recording.
							mHandler.sendEmptyMessage(RECORD_TIME);
						}
					}
				}
				break;
			case R.id.checkrecord://Click mRecord 
			case R.id.checkrecord1:
				mGotoTab = true;
				((IpCameraApplication)getApplication()).setCheckId(R.id.main_tab_myExam);
				Intent cintent = new Intent(MjpegActivity.this, MyTabActivity.class);	
				startActivity(cintent);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Swaps the content view when the orientation changes. The view from the old layout is removed
	 * first because the same instance is added again on the next rotation back, and addView throws
	 * if the view still has a parent.
	 */
	private void initByOri(int flag){
		switch(flag){
		case 0://Port
			if(mOriFlag != 0){
				mOriFlag = 0;
				//Remove surfaceView
				if(findViewById(R.id.camera_landlayout) != null &&  ((RelativeLayout)findViewById(R.id.camera_landlayout)).getChildAt(0) instanceof MjpegView){
					((RelativeLayout)findViewById(R.id.camera_landlayout)).removeView(mMjpegViewLand); 
				}
				setContentView(R.layout.ipcamera_port);

				//Add surfaceView
				if(mMjpegViewPort == null){
					mMjpegViewPort = new MjpegView(this, mHandler);
				}
				//Requset send surfaceView render screen size.
				mMjpegViewPort.setResize(-1,-1);
				// A zero portrait width means nothing has been measured yet, so the listener is
				// attached; the landscape branch checks the same field, since the listener fills
				// all four sizes at once.
				if(mWidth_Port == 0){
					findViewById(R.id.timelayout).getViewTreeObserver().addOnPreDrawListener(mOnPreDrawListener);
				}else{
					resizeSurfaceView();
				}
				((RelativeLayout)findViewById(R.id.camera_portlayout)).addView(mMjpegViewPort,0);
				mMjpegViewPort.setDisplayMode(MjpegView.SIZE_BEST_FIT);	
				//Initlayout component 
				findViewById(R.id.setting).setEnabled(true);
				findViewById(R.id.setting).setOnClickListener(mVideoOnClickListener);
				findViewById(R.id.checkrecord).setEnabled(true);
				findViewById(R.id.checkrecord).setOnClickListener(mVideoOnClickListener);
				findViewById(R.id.takepic).setEnabled(true);
				findViewById(R.id.takepic).setOnClickListener(mVideoOnClickListener);
				findViewById(R.id.recordvideo).setEnabled(true);
				findViewById(R.id.recordvideo).setOnClickListener(mVideoOnClickListener);

				if(mRecording){
					showStartRecord();
				}
				mMjpegViewPort.setVisibility(View.VISIBLE);
				// From here on the stream draws into the portrait view.
				mIns.setMjpegView(mMjpegViewPort);
			}else{
				return;
			}
			break;
		case 1://Land
			if(mOriFlag != 1){
				mOriFlag = 1;
				//Remove surfaceView
				if(findViewById(R.id.camera_portlayout) != null &&  ((RelativeLayout)findViewById(R.id.camera_portlayout)).getChildAt(0) instanceof MjpegView){
					((RelativeLayout)findViewById(R.id.camera_portlayout)).removeView(mMjpegViewPort); 
				}
				setContentView(R.layout.ipcamera_land);

				//Add surfaceView
				if(mMjpegViewLand == null){
					mMjpegViewLand = new MjpegView(this, mHandler);
				}
				//Requset send surfaceView render screen size.
				mMjpegViewLand.setResize(-1,-1);
				((RelativeLayout)findViewById(R.id.camera_landlayout)).addView(mMjpegViewLand,0);
				if(mWidth_Port == 0){
					findViewById(R.id.timelayout1).getViewTreeObserver().addOnPreDrawListener(mOnPreDrawListener);
				}else{
					resizeSurfaceView();
				}
				mMjpegViewLand.setDisplayMode(MjpegView.SIZE_BEST_FIT);

				//Initlayout component 
				findViewById(R.id.setting1).setEnabled(true);
				findViewById(R.id.setting1).setOnClickListener(mVideoOnClickListener);
				findViewById(R.id.checkrecord1).setEnabled(true);
				findViewById(R.id.checkrecord1).setOnClickListener(mVideoOnClickListener);
				findViewById(R.id.takepic1).setEnabled(true);
				findViewById(R.id.takepic1).setOnClickListener(mVideoOnClickListener);
				findViewById(R.id.recordvideo1).setEnabled(true);
				findViewById(R.id.recordvideo1).setOnClickListener(mVideoOnClickListener);

				if(mRecording){
					showStartRecord();
				}
				mMjpegViewLand.setVisibility(View.VISIBLE);
				mIns.setMjpegView(mMjpegViewLand);
			}else{
				return;
			}
			break;
		}
		// Reached only when the layout changed, since both unchanged cases return; it applies the
		// current pause state to the new layout.
		showPauseIcon();
	}

	private void showLayoutByOri(){
		//Portrait
		int rotation = getWindowManager().getDefaultDisplay()
				.getRotation();
		// Rotations 0 and 180 use the portrait layout; 90 and 270 use the landscape one.
		switch(rotation){
		case Surface.ROTATION_0://normal
		case Surface.ROTATION_180://With handle right turn 180 degrees over screen vertical
			initByOri(0);
			break;
		case Surface.ROTATION_90://handle to the left rotation screen
		case Surface.ROTATION_270://handle rotate to the right screen
			initByOri(1);
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// A connection dialog left over from before the pause is dropped; a new check decides
		// again whether it is needed.
		if(alertDialog != null && alertDialog.isShowing()){
			alertDialog.dismiss();
		}

		// The wake lock is created once and reused; each acquire here is paired with the release
		// in onPause, and the dim lock keeps the screen on while the stream is shown.
		if (mWakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
					"IpScopeView");
		}		
		mWakeLock.acquire();

		mLive = true;
		mPause = false;
		// Recording is always cleared on resume. If the application holds an interrupted
		// recording, it is restarted through recordVideo below instead.
		mRecording = false;
		// Capture buttons stay disabled until a connection is confirmed, either by CONNECT_SUC or
		// by the same-URL branch below.
		if(findViewById(R.id.takepic) != null)
			findViewById(R.id.takepic).setEnabled(false);
		if(findViewById(R.id.recordvideo) != null)
			findViewById(R.id.recordvideo).setEnabled(false);
		if(findViewById(R.id.takepic1) != null)
			findViewById(R.id.takepic1).setEnabled(false);
		if(findViewById(R.id.recordvideo1) != null)
			findViewById(R.id.recordvideo1).setEnabled(false);

		// Restarts the clock loop that onPause ended by setting mPause.
		mHandler.sendEmptyMessage(CURRENT_TIME);//update &show time
		if(IpCameraApplication.getInstance().needRecordVideo()){
			mVideo.recordVideo(IpCameraApplication.getInstance().mSaveVideoFile, IpCameraApplication.getInstance().mTempPath, IpCameraApplication.getInstance().mSavePath,IpCameraApplication.getInstance().mSaveMedian,IpCameraApplication.getInstance().mStartRecordTime);//Restart save video
		}
		// With the same URL and a live connection, the hidden stream is just shown again and the
		// buttons enabled; otherwise the old stream is stopped and a fresh check runs on a worker
		// thread.
		String oldUrl = mUrl;
		mUrl = ((IpCameraApplication)getApplication()).readConnectInfo();
		if(mConnectFlag && oldUrl != null && oldUrl.equals(mUrl)){
			mIns.setHidden(false);
			initClickListener();
		}else{
			mFirstEntry = true;
			Utils.ConnectSuccess = false;
			if(mIns != null){
				mIns.setStop(true);
			}
			new CheckConnectClass().start();
		}

	}

	/**Show screen to start recording**/
	protected void showStartRecord(){
		if(findViewById(R.id.recordvideo_layout) != null){
			findViewById(R.id.recordvideo_layout).setVisibility(View.VISIBLE);
		}
		if(findViewById(R.id.recordvideo_layout1) != null){
			findViewById(R.id.recordvideo_layout1).setVisibility(View.VISIBLE);
		}
	}


	private void setCurrentTime(){
		long time = System.currentTimeMillis();
		// Both formatters use the default locale and time zone; for example 14:05:09 on the fifth
		// of March shows a date like 2024-03-05 and the time 14:05:09.
		SimpleDateFormat  formatter = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat   formatter1 = new SimpleDateFormat("HH:mm:ss");
		Date   curDate =   new Date(time);
		String dateStr =formatter.format(curDate);
		String timeStr =formatter1.format(curDate);
		// Each text view is null-checked because only the current orientation's layout exists, and
		// both sets are written so either layout shows the time.
		if(findViewById(R.id.currentdate) != null){
			((TextView)findViewById(R.id.currentdate)).setText(dateStr);//system date
		}
		if(findViewById(R.id.currenttime) != null){
			((TextView)findViewById(R.id.currenttime)).setText(timeStr);//system time
		}
		if(findViewById(R.id.currentdate1) != null){
			((TextView)findViewById(R.id.currentdate1)).setText(dateStr);//system date
		}
		if(findViewById(R.id.currenttime1) != null){
			((TextView)findViewById(R.id.currenttime1)).setText(timeStr);//system time
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d("error","onPause");
		mLive = false;
		mPause = true;
		// The record overlay is hidden here, and with mRecording cleared the pending RECORD_TIME
		// tick does not post another.
		if (mRecording){//Stop vidoe
			mRecording = false;
			//Stop the screen to show time
			operateEndRecord();
		}
		if(mIns != null){
			// The stream is only hidden, not stopped, so a resume with the same URL can show it
			// again without reconnecting.
			mIns.setHidden(true);
		}
		if(mVideo != null){
			mVideo.stop();
		}

		if(mWakeLock != null){
			// Pairs with the acquire in onResume.
			mWakeLock.release();
		}


	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if(mIns != null){
			// Stops the stream loop for good; a later showLive would have to clear this flag
			// again.
			mIns.setStop(true);
		}
	}


	/**
	 * Enables the snapshot and record buttons in whichever layout is showing; their click
	 * listeners are set in initByOri.
	 */
	public void initClickListener(){
		if(findViewById(R.id.takepic) != null)
			findViewById(R.id.takepic).setEnabled(true);
		if(findViewById(R.id.takepic1) != null)
			findViewById(R.id.takepic1).setEnabled(true);
		if(findViewById(R.id.recordvideo) != null)
			findViewById(R.id.recordvideo).setEnabled(true);
		if(findViewById(R.id.recordvideo1) != null)
			findViewById(R.id.recordvideo1).setEnabled(true);
	}

	protected void showPauseIcon() {
		//show pause icon
		if(findViewById(R.id.pause) != null){		
			if(mVideo != null){	
				mVideo.setPause(mOnClickPause);
			}
			if(mMjpegViewLand != null){	
				mMjpegViewLand.setPause(mOnClickPause);
			}
			if(mMjpegViewPort != null){	
				mMjpegViewPort.setPause(mOnClickPause);
			}
			if(mOnClickPause){
				findViewById(R.id.pause).setVisibility(View.VISIBLE);
			}else{
				findViewById(R.id.pause).setVisibility(View.GONE);
			}
		}
	}
	/**
	 * Built in init and shared by both layouts; showLive starts a new thread running it after each
	 * successful connection.
	 */
	private MjpegInputStream mIns;
	/**
	 * Created on the activity's main thread, so messages posted from the stream thread or the
	 * connection worker are handled on the UI thread.
	 */
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			switch(msg.what){
			case RECORD_TIME://update the record time every second
				showRecordTime();			
				// The timer repeats only while recording. Clearing mRecording in the click
				// handler, in onPause, or in Record_Success and Record_Fail ends the loop.
				if(mRecording){
					sendEmptyMessageDelayed(RECORD_TIME, TIME_FLASH_DELAY);
				}
				break;
			case CURRENT_TIME://update the current date and time every second
				setCurrentTime();
				if(!mPause){
					// The loop re-posts itself only while not paused, so onPause ends it after at
					// most one more tick.
					sendEmptyMessageDelayed(CURRENT_TIME, TIME_FLASH_DELAY);
				}
				break;
			case Utils.No_Card://No memory card
				Toast.makeText(getApplicationContext(), R.string.nocard, Toast.LENGTH_SHORT).show();
				break;
			case Utils.Shot_Success:
				Toast.makeText(getApplicationContext(), R.string.takepicsuccess, Toast.LENGTH_SHORT).show();	
				break;
			case Utils.Shot_Wait:
				Toast.makeText(getApplicationContext(), R.string.istakingpic, Toast.LENGTH_SHORT).show();	
				break;	
			case Utils.Record_Start:
				Toast.makeText(getApplicationContext(), R.string.startrecord, Toast.LENGTH_SHORT).show();
				break;
			case Utils.Record_End://Notification is saved successfully display ;
				// No toast is shown when the recording ends while the activity is paused, for
				// example when onPause stopped the video.
				if(!mPause){
					Toast.makeText(getApplicationContext(), R.string.stoprecord, Toast.LENGTH_SHORT).show();	
				}
				break;
			case Utils.Record_Success:
				mRecording =  false;
				break;
			case Utils.Record_Fail:
				mRecording =  false;
				break;
			// After this message, mHandler is null. Any later send through the field, such as a
			// click, onResume or CheckConnectClass, will throw.
			case Utils.STOP://Notification has been released handler
				mHandler = null;
				break;
			case Utils.Record_STOP_FOCUS:
				Toast.makeText(getApplicationContext(), R.string.recordtimeup, Toast.LENGTH_SHORT).show();	
				break;
			case Utils.CONNECT_SUC://connected
				mConnectFlag = true;
				Utils.ConnectSuccess = true;
				if (!mHasGetImgSize){
					mHasGetImgSize = true;
					// Once connected, mIns can report a frame size, so the view is fitted to it
					// this first time.
					resizeSurfaceView();
				}
				if(alertDialog != null && alertDialog.isShowing()){
					// The listener is cleared first so no dismiss listener runs for this
					// dismissal.
					alertDialog.setOnDismissListener(null);
					alertDialog.dismiss();
				}
				initClickListener();
				showLive();
				break;
			case Utils.CONNECT_FAIL://connection failed
				mConnectFlag = false;
				Utils.ConnectSuccess = false;
				((IpCameraApplication)getApplication()).setCheckId(R.id.main_tab_settings);
				if(!mPause)
					showChangeWifiDialog();
				break;
			case Utils.TAKE_SUC:
				if(!mPause){
					if(mSoundPool != null){
						mSoundPool.playSound(0);
					}
					Toast.makeText(getApplicationContext(), R.string.takesuc, Toast.LENGTH_SHORT).show();	
				}
				break;
			case Utils.PAUSE://toggle pause
				// Flips the pause state, then showPauseIcon applies it to the video, the views and
				// the pause icon.
				if(mOnClickPause){
					mOnClickPause = false;
				}else{
					mOnClickPause = true;
				}
				showPauseIcon();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Clears the hidden and stop flags before the new thread starts, so the stream loop does not
	 * exit at once.
	 */
	private void showLive(){
		mIns.setHidden(false);		
		mIns.setStop(false);		
		new Thread(mIns).start();
	}

	/**
	 * NOTE: 
	 * Adjust for media watching the size SurfaceView
	 */
	protected void resizeSurfaceView() {
		
		// Chooses the current orientation's view and area, then shrinks one side so the view keeps
		// the frame's aspect ratio.
		int[] imgSize = mIns.getFrameSize();
		MjpegView mjpegView;
		int[] viewSize;
		if(mOriFlag == 0){
			mjpegView = mMjpegViewPort;
			viewSize = new int[]{mWidth_Port,mHeight_Port};
		}else{
			mjpegView = mMjpegViewLand;
			viewSize = new int[]{mWidth_Land,mHeight_Land};
		}
		
		
		float viewRatio = ((float)viewSize[0]) / viewSize[1];
		float imgRatio = ((float)imgSize[0]) / imgSize[1];

		RelativeLayout.LayoutParams rlp =  (RelativeLayout.LayoutParams)mjpegView.getLayoutParams();
		
		if (rlp != null) {
		 // Example: a landscape area of 1700x1008 (ratio 1.69) with a 640x480 frame (ratio 1.33)
		 // sets the width to 1008*1.33=1344; a portrait area of 1080x1678 (ratio 0.64) instead
		 // sets the height to 1080/1.33=810. The other side is left as it was.
		 if (viewRatio > imgRatio) {
				rlp.width = (int) (viewSize[1] * imgRatio);
			} else {
				rlp.height = (int) (viewSize[0] / imgRatio);
			}
		mjpegView.setLayoutParams(rlp);
		}

	}
	
	

	/**
	 * Finish or stop the recording operation, cleaning the recording information from the screem.
	 * */
	protected void operateEndRecord() {
		// Hides the record overlay in both layouts; stopping the video itself is done by the
		// caller.
		if(findViewById(R.id.recordvideo_layout) != null){
			findViewById(R.id.recordvideo_layout).setVisibility(View.GONE);
		}
		if(findViewById(R.id.recordvideo_layout1) != null){
			findViewById(R.id.recordvideo_layout1).setVisibility(View.GONE);
		}

	}

	/**show time*/
	protected void showRecordTime(){
		long time = System.currentTimeMillis();									
		// Elapsed whole seconds split into hours, minutes and seconds; for example 3725 seconds
		// gives 1, 2 and 5, shown as 01:02:05, and 123 hours shows as three digits.
		long t =   (time - mRecordStartTime)/1000;  //seconds
		long h = t/3600;
		long m = t%3600 /60;
		long s = t%3600 %60;
		String time_str = new StringBuilder().append(h/10).append(h%10).append(":").append(m/10).append(m%10)
				.append(":").append(s/10).append(s%10).toString();
		if(findViewById(R.id.recordtime) != null){
			((TextView)findViewById(R.id.recordtime)).setText(time_str);//record time
		}
		if(findViewById(R.id.recordtime1) != null){
			((TextView)findViewById(R.id.recordtime1)).setText(time_str);//record time
		}
	}

	/**
	 *  NOTE: 
	 *  Switch the wifi network dialog box and bounce.
	 */
	protected void showChangeWifiDialog() {
		// The dialog is built once and reused on every later connection failure.
		if(alertDialog == null){
			AlertDialog.Builder builder = new AlertDialog.Builder(MjpegActivity.this)
			.setTitle(R.string.connect_error)
			.setMessage(R.string.check_wifi)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					mGotoTab = true;
					Intent sintent = new Intent(MjpegActivity.this, MyTabActivity.class);
					startActivity(sintent);

				}
			});
			alertDialog = builder.create();
		}
		
		// mGotoTab gates the show: it is cleared here and set again by the OK button and by the
		// settings and record-list clicks.
		if(!alertDialog.isShowing() && mGotoTab){
			mGotoTab = false;
			alertDialog.show();
			
		}
	}

	/***
	 * NOTE:
	 * Check network and send the result to the handler.
	 *
	 */
	class CheckConnectClass extends Thread{
		/**
		 * The first-entry flag is read on this worker thread. The result code is then posted to
		 * the handler as CONNECT_SUC for connected or CONNECT_FAIL for failed.
		 */
		public void run(){
			boolean flag = mFirstEntry;
			// The network check runs on this worker so it does not block the UI thread; its return
			// value is sent as the message's what, so it must be a code mHandler handles.
			int nflag = mIns.checkNetStatus(mUrl, flag);
			mHandler.sendEmptyMessage(nflag);
		}
	}

}
