/*
 * Draws bitmaps pushed in through setFrame onto its SurfaceView, scaled and placed according to
 * the display mode. The surface callbacks track the drawable size and whether the surface exists;
 * setFrame draws only while it exists, filling with black and then drawing the bitmap into the
 * rectangle from destRect. A click toggles the pause flag that the frame source reads through
 * isPause and reports the change to the Handler.
 */
package com.jason.camera.mjpegview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

public class MjpegView extends SurfaceView implements SurfaceHolder.Callback,View.OnClickListener {
	public final static int SIZE_STANDARD = 1;
	public final static int SIZE_BEST_FIT = 4;
	public final static int SIZE_FULLSCREEN = 8;

	public final static int POSITION_UPPER_LEFT = 9;
	public final static int POSITION_UPPER_RIGHT = 3;
	public final static int POSITION_LOWER_LEFT = 12;
	public final static int POSITION_LOWER_RIGHT = 6;

	/**
	 * Set in surfaceCreated and cleared in surfaceDestroyed; setFrame skips drawing while it is
	 * false.
	 */
	private boolean mSurfaceDone = false;
	private boolean mPause;
	private SurfaceHolder mSurfaceHolder;
	private Paint mOverlayPaint;
	private int mDisplayMode;
	private int mDispWidth;
	private int mDispHeight;
	private int mFirstResizeWidth = -1;  
	private int mFirstResizeHeight = -1;  
	private Bitmap mPauseBmp;
	/**
	 * Null when the view is built from XML attributes, so onClick checks it before sending.
	 */
	Handler mHandler;
	
	public MjpegView(Context context, Handler handler) {
		super(context);
		mHandler = handler;
		init(context);
	}

	public MjpegView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	private void init(Context context) {
		mPause = false;
		mSurfaceHolder = getHolder();
		mSurfaceHolder.addCallback(this);		
		setFocusable(true);
		mOverlayPaint = new Paint();
		mOverlayPaint .setTextAlign(Paint.Align.LEFT);
		mOverlayPaint .setTextSize(12);
		mOverlayPaint .setTypeface(Typeface.DEFAULT);
		mDisplayMode = SIZE_STANDARD;
		// Before layout these are normally zero; surfaceChanged replaces them with the real
		// surface size.
		mDispWidth = getWidth();
		mDispHeight = getHeight();
		setOnClickListener(this);
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		mDispWidth = width;
		mDispHeight = height;
	}
		
	
	/**
	 * 中文说明:
	 * 获取显示区域大小
	 * @return	数组 int arry[] = new int[]{width,height};
	 */
	public int[] getViewSize() {
	    int[] size = new int[]{ mDispWidth,mDispHeight };
	    return size;
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		mSurfaceDone = false;
	}
	
	public void surfaceCreated(SurfaceHolder holder) {
		mSurfaceDone = true;
	}
	
	public void setOverlayPaint(Paint p) {
		mOverlayPaint = p;
	}
	
	public void setDisplayMode(int mode) {
		mDisplayMode = mode;
	}
		
	/**
	 * Example for SIZE_BEST_FIT with a 640x480 bitmap on an 800x400 surface: the ratio is 1.333,
	 * so the width of 800 gives a height of 600. That exceeds 400, so the size becomes 533x400,
	 * centred at Rect(134, 0, 667, 400). Any mode other than the three listed returns null.
	 */
	private Rect destRect(int bmw, int bmh) {
		Rect rect = null;
		int tempx;
		int tempy;
		if (mDisplayMode == SIZE_STANDARD) {
			// SIZE_STANDARD keeps the bitmap's own size and centres it; 640x480 on 800x600 gives
			// Rect(80, 60, 720, 540).
			tempx = (mDispWidth / 2) - (bmw / 2);
			tempy = (mDispHeight / 2) - (bmh / 2);
			return new Rect(tempx, tempy, bmw + tempx, bmh + tempy);
		}
		if (mDisplayMode == SIZE_BEST_FIT) {
			float bmasp = (float) bmw / bmh;
			bmw = mDispWidth;
			bmh = (int) (mDispWidth / bmasp);
			if (bmh > mDispHeight) {
				bmh = mDispHeight;
				bmw = (int) (mDispHeight * bmasp);
			}
			tempx = (mDispWidth / 2) - (bmw / 2);
			tempy = (mDispHeight / 2) - (bmh / 2);
			return new Rect(tempx, tempy, bmw + tempx, bmh + tempy);
		}
					
		// SIZE_FULLSCREEN stretches to the whole surface without keeping the aspect ratio.
		if (mDisplayMode == SIZE_FULLSCREEN)
			return new Rect(0, 0, mDispWidth, mDispHeight);
		return rect;
	}
	
	 public void setResize(int width, int height) {   
	     mFirstResizeWidth = width;   
	     mFirstResizeHeight = height;   
	 }  
	 
	 public int[] getResize() {   
	     return new int[]{mFirstResizeWidth, mFirstResizeHeight};   
	 }  
	 
	public void setFrame(Bitmap bm) {
		if (bm == null)
			return;
		Canvas c = null;
		if (mSurfaceDone) {
			try {
				// The finally block posts only a non-null canvas, and drawing errors are caught
				// inside, so a locked canvas is always unlocked.
				c = mSurfaceHolder.lockCanvas();
				synchronized (mSurfaceHolder) {					
					try {						
						Rect destRect = destRect(bm.getWidth(),bm.getHeight());						
						// Black fill clears areas the centred bitmap does not cover.
						c.drawColor(Color.BLACK);						
						c.drawBitmap(bm, null, destRect, null);						
					} catch (Exception e) {
					}
				}
			} finally {
				if (c != null)
					mSurfaceHolder.unlockCanvasAndPost(c);
			}
		}
	}
	
	public boolean isPause() {
		return mPause;
	}
	
	public void setPause(boolean pause) {
		mPause = pause;
	}

	public void onClick(View v) {
		// Pause toggles only once the connection flag is set.
		if (Utils.ConnectSuccess) {
			if (mPause)
				mPause = false;
			else
				mPause = true;
			if (mHandler != null)
 				mHandler.sendEmptyMessage(Utils.PAUSE);
		}
	}

}
