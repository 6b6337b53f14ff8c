/*
 * Polls a camera URL for still images on a worker thread and passes each decoded bitmap to an
 * MjpegView and a VideoClass. Every frame is a separate HTTP GET: readMjpegFrame builds a fresh
 * client, fetches and decodes the response body, and releases the client in finally. run() repeats
 * this until setStop(true), counting consecutive failures and reporting them through the Handler.
 * checkNetStatus makes one probe with a shorter connect timeout and records the image size.
 */
package com.jason.camera.mjpegview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class MjpegInputStream implements Runnable {
	
	public static final int DEFAULT_IMGWIDTH=640;  
	public static final int DEFAULT_IMGHEIGHT=480;  

	private int mImgWidth = DEFAULT_IMGWIDTH;  
	private int mImgHeight = DEFAULT_IMGHEIGHT;  
	/**
	 * Volatile so that a setStop call from another thread is seen by the run() loop on its next
	 * check.
	 */
	private volatile boolean mStop;
	private boolean mHidden;
	private String mUrl;
	private MjpegView mMjpegView;
	private Handler mHandler;
	private VideoClass mVideo;
	
	/**
	 * Counts consecutive failed reads; run() resets it on a shown frame and checkNetStatus resets
	 * it before probing.
	 */
	private int mConnectErrorCount;

	/**
	 * All timeouts are in milliseconds; the shorter connect timeout is used only when createClient
	 * is called with check set.
	 */
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int CHECK_CONNECT_TIMEOUT = 3000;
	private static final int SO_TIMEOUT = 3000;
		
	BasicHttpParams mHttpParams = null;  	
	DefaultHttpClient mHttpclient = null;  
	HttpGet mHttpget = null;  

	public MjpegInputStream(String url, Handler handler, VideoClass video) {
		super();	
		mUrl = url;
		mHandler = handler;	
		mVideo = video;
	}
	
	public void setHidden(boolean hidden)
	{
		mHidden = hidden;
	}
	
	public void setStop(boolean stop)
	{
		mStop = stop;
	}
	
	@Override
	public void run() {
		Bitmap bmp = null;
		// Each pass makes one complete request, so the frame rate is bounded by request round-trip
		// time.
		while (!mStop) {
			bmp = readMjpegFrame(false);
			if (bmp == null) {
				mConnectErrorCount++;
				// The Handler hears nothing for the first three failures in a row; from the fourth
				// on, each failure sends CONNECT_FAIL and then sleeps 50 ms.
				if (mConnectErrorCount > 3) {
					if (mHandler != null) {
						mHandler.sendEmptyMessage(Utils.CONNECT_FAIL);
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				continue;
			}
			// The error count is reset only when a view is attached, so without a view every frame
			// still counts toward a failure.
			if (mMjpegView != null) {
				mConnectErrorCount = 0;
				if (mVideo != null)
					mVideo.setCurrentPic(bmp);
				if (!mMjpegView.isPause())
					mMjpegView.setFrame(bmp);
				else if (mVideo != null)
					mMjpegView.setFrame(mVideo.getPauseBmp());
				// While hidden, the loop keeps fetching but waits one second after each frame.
				if (mHidden) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * 中文说明:
	 * 获取图片大小
	 */
	public int[] getFrameSize() {
	    // A stored size of -1 falls back to the 640x480 defaults.
	    return new int[]
	            {
	                mImgWidth == -1 ? DEFAULT_IMGWIDTH : mImgWidth,
	                mImgHeight == -1 ? DEFAULT_IMGHEIGHT : mImgHeight
	            };
	}
	
	/**
	 * * 网络状态监测
	 */
	public int checkNetStatus(String url, boolean check) {
		Bitmap bmp = null;

		mUrl = url;
		mConnectErrorCount = 0;
		// A successful probe stores the real bitmap size, which getFrameSize then reports.
		bmp = readMjpegFrame(check);
		if (bmp != null) {
			mImgWidth = bmp.getWidth();
			mImgHeight = bmp.getHeight();
			return Utils.CONNECT_SUC;
		}
		return Utils.CONNECT_FAIL;
	}
	
	/***
	 * * 创建httpclient
	 */
	protected void createClient(boolean check) {
		HttpParams params = new BasicHttpParams();
		//读取超时
		HttpConnectionParams.setSoTimeout(params, SO_TIMEOUT);
		//连接超时
		HttpConnectionParams.setConnectionTimeout(params, (!check) ? CONNECT_TIMEOUT : CHECK_CONNECT_TIMEOUT);
		mHttpclient = new DefaultHttpClient(params);
	}
	
	/**
	 * * 释放httpget及httpclient
	 */
	protected void releaseClient()
	{
        // Aborting the request first drops any open response stream; shutting down the connection
        // manager then closes the client's sockets.
        if(mHttpget != null)
        {
            mHttpget.abort();
            mHttpget = null;
        }

        if(mHttpclient != null)
        {
        	mHttpclient.getConnectionManager().shutdown();
        	mHttpclient = null;
        }
	}
	
	protected Bitmap readMjpegFrame(boolean check) {
		HttpResponse res;
        
        Bitmap bmp = null;
        StatusLine statusLine;
        
        int statusCode;
        
        HttpEntity entity;
        InputStream is = null;
        try {
        	// A new client is built for every frame and released in finally, so no connection is
        	// reused between frames.
        	createClient(check);
        	
        	mHttpget = new HttpGet(mUrl);
			
			//获取相应信息 
			res = mHttpclient.execute(mHttpget);
			//从状态行中获取状态码 
			statusLine = res.getStatusLine();
			statusCode = statusLine.getStatusCode();
			//若状态码为200 ok 
			if(HttpStatus.SC_OK == statusCode) {
			    //获取响应实体 
			    entity = res.getEntity();
			    //获取相应内容 
    			is = entity.getContent();
				//将相应内容转换为Bitmap
				bmp = BitmapFactory.decodeStream(is);
				// A non-200 status, a body that BitmapFactory cannot decode, or any exception all
				// leave bmp null, which run() counts as a failure.
				is.close();
			}
        } catch (Exception e) {
			Log.d("error", e.toString());
			bmp = null;
        } finally {
			releaseClient();
        }
        return bmp;  
	}

	public void setMjpegView(MjpegView mjpegView)
	{
		mMjpegView = mjpegView;
	}
}
