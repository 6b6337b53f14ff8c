/*
 * Lists folders under the app's video directory on external storage that contain video files, one
 * row each with a thumbnail, name, path and file count. Each resume clears the rows, bumps a scan
 * counter and starts a ScanThread that walks the tree recursively off the main thread. Each folder
 * with files whose extension is in VideoConstant.getExtens() is posted to the handler, tagged with
 * that scan's id. The handler adds a row only while the id is current. Tapping a row opens
 * GridVideoView with the folder's file paths; long-pressing offers a delete item.
 */
package com.jason.camera.video;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jason.camera.IpCameraApplication;
import com.jason.camera.MjpegActivity;
import com.jason.camera.R;
import com.jason.camera.mjpegview.VideoClass;
import com.jason.camera.picture.Constant;
import com.jason.camera.video.VideoConstant.ImageFolderInfo;

import java.io.File;

public class MyVideoActivity extends Activity {
	private static final int UPDATELIST = 0;
	private LayoutInflater mInflater;
	/**
	 * Assigned the instance in onCreate, so it holds whichever instance was created last.
	 */
	public static Activity mActivity;
	private LinearLayout data;
	/**
	 * Row whose context menu opened last; onContextItemSelected reads it to know which row and
	 * folder to delete.
	 */
	private View mSelectView;
	/**
	 * Incremented on every resume; each ScanThread captures the value, so after two resumes
	 * messages tagged 1 are ignored once the count is 2.
	 */
	private int mScanCount;

	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		// Id 1 is the only item, added in onCreateContextMenu; the row is removed and its folder
		// path is passed to Constant.deleteFile.
		case 1:
			if (mSelectView != null) {
				data.removeView(mSelectView);
				ImageFolderInfo i = (ImageFolderInfo) mSelectView.getTag();
				Constant.deleteFile(i.path);
			}
			break;
		default:
			result = false;
		}
		return result;
	}

	/**
	 * Created during construction on the main thread, so handleMessage runs there and may touch
	 * views posted from ScanThread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATELIST:
				// Rows of a scan that an earlier resume started are dropped.
				if (msg.arg1 != mScanCount)
					break;
				ImageFolderInfo info = (ImageFolderInfo) msg.obj;
				View view = mInflater.inflate(R.layout.video_item, null);
				ImageView imageView = (ImageView) view.findViewById(R.id.icon);
				imageView.setImageDrawable(info.image);
				File file = new File(info.path);
				TextView name = (TextView) view.findViewById(R.id.name);
				name.setText(file.getName());
				TextView path = (TextView) view.findViewById(R.id.path);
				path.setText(info.path);
				TextView t = (TextView) view.findViewById(R.id.picturecount);
				t.setText(info.pisNum + "");
				view.setTag(info);
				view.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						ImageFolderInfo tag = (ImageFolderInfo) v.getTag();
						Intent viewImageIntent = new Intent(
								MyVideoActivity.this, GridVideoView.class);
						viewImageIntent.putStringArrayListExtra("data",
								tag.filePathes);
						startActivity(viewImageIntent);
					}

				});
				view.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
					@Override
					public void onCreateContextMenu(ContextMenu menu, View v,
							ContextMenuInfo menuInfo) {
						mSelectView = v;
						ImageFolderInfo tag = (ImageFolderInfo) v.getTag();
						// Text after the last slash; with no slash lastIndexOf gives -1, so the
						// whole path is the title.
						String title = tag.path.substring(tag.path
								.lastIndexOf("/") + 1);
						menu.setHeaderTitle(title);
						menu.add(0, 1, 0, "删除");
					}
				});
				data.addView(view);
				break;
			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		mActivity = this;
		setContentView(R.layout.video);

		findViewById(R.id.vreturn_iv).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent cintent = new Intent(MyVideoActivity.this,
						MjpegActivity.class);
				startActivity(cintent);
				MyVideoActivity.this.finish();

			}
		});

		data = (LinearLayout) findViewById(R.id.video_grid);
		mInflater = LayoutInflater.from(this);
	}

	public void onResume() {
		super.onResume();
		// Clearing first keeps a new scan from duplicating rows of the previous one.
		data.removeAllViews();
		++mScanCount;
		new ScanThread().start();
	}

	private class ScanThread extends Thread {
		/**
		 * Initialised when onResume constructs the thread, so it holds the count of the resume
		 * that started it.
		 */
		private final int mScanId = mScanCount;

		public void run() {
			String cardPath = ((IpCameraApplication) getApplication())
					.getExternalPath();
			Log.i("MyVideoActivity", "cardPath = " + cardPath);
			getFiles(cardPath + "/" + VideoClass.ROOTPATH + VideoClass.VIDEOPATH);

		}
	};

	/**
	 * Called only from a ScanThread, since the message id comes from casting the current thread.
	 * Subfolders recurse inside the loop before this folder's message is sent, so children are
	 * listed before their parent; a folder with no matching files posts nothing.
	 */
	private void getFiles(String path) {

		File f = new File(path);
		File[] files = f.listFiles();
		ImageFolderInfo ifi = new ImageFolderInfo();
		ifi.path = path;
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				File ff = files[i];
				if (ff.isDirectory()) {
					getFiles(ff.getPath());
				} else {
					String fName = ff.getName();
					// Names without a dot are skipped; the extension is the text after the last
					// dot, upper-cased, so "a.01.mp4" gives "MP4".
					if (fName.indexOf(".") > -1) {
						String end = fName.substring(
								fName.lastIndexOf(".") + 1, fName.length())
								.toUpperCase();
						if (VideoConstant.getExtens().contains(end)) {
							ifi.filePathes.add(ff.getPath());
						}
					}
				}
			}
		}

		if (!ifi.filePathes.isEmpty()) {
			ifi.pisNum = ifi.filePathes.size();
			// The thumbnail comes from the first listed file, and listFiles guarantees no order.
			String imagePath = ifi.filePathes.get(0);

			Bitmap bm = createVideoThumbnail(imagePath);
			// Falls back to the app icon when no frame can be read.
			if (bm == null) {
				bm = BitmapFactory.decodeResource(getResources(),
						R.drawable.icon);
			}

			ifi.image = new BitmapDrawable(bm);
			Message msg = new Message();
			msg.what = UPDATELIST;
			msg.obj = ifi;
			msg.arg1 = ((ScanThread) Thread.currentThread()).mScanId;
			mHandler.sendMessage(msg);
		}
	}

	// While the file is still being recorded, the first temporary frame image is used as thumbnail
	private Bitmap createVideoThumbnail(String filePath) {
		Bitmap bitmap = null;
		if (IpCameraApplication.getInstance().isSaving(filePath)) {
			String jpgName = IpCameraApplication.getInstance()
					.getFirstTempImg();
			if (jpgName != null) {
				bitmap = BitmapFactory.decodeFile(jpgName);
			}
		}
		// Reached when the file is not being recorded or the temp image was missing or
		// undecodable.
		if (bitmap == null) {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				retriever.setDataSource(filePath);
				bitmap = retriever.getFrameAtTime();
			} catch (Exception ex) {
				bitmap = null;
			}
			// Released in its own try so a failing release cannot lose an already extracted frame.
			try {
				retriever.release();
			} catch (Exception ex) {
			}
		}
		return bitmap;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back behaves like the return button, reopening MjpegActivity and consuming the event.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent cintent = new Intent(MyVideoActivity.this,
					MjpegActivity.class);
			startActivity(cintent);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
