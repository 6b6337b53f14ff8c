/*
 * Lists every .jpg found under the app's external picture folder in a grid of thumbnails with file
 * names, and opens the tapped one in the system image viewer. Each resume clears mPictures and
 * refills it with a depth-first scan of the folder tree in name order. It then builds one map per
 * picture and binds the maps through a SimpleAdapter whose view binder decodes each thumbnail from
 * its path. Grid positions are used directly as indices into mPictures, so the list and the
 * adapter must always be rebuilt together.
 */
package com.jason.camera.picture;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.jason.camera.IpCameraApplication;
import com.jason.camera.MjpegActivity;
import com.jason.camera.R;
import com.jason.camera.mjpegview.VideoClass;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The saved pictures, each with a small thumbnail and its name; tapping one opens it in the
 * system's image viewer.
 */
public class MyPictureActivity extends Activity {
	private GridView mGrid;
	/**
	 * Paths in grid order; position i in the grid is looked up here, which holds because the
	 * adapter is built from this list in the same order.
	 */
	private ArrayList<String> mPictures = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picture);

		// Starts the live screen and finishes this one, so this screen does not stay behind it.
		findViewById(R.id.preturn_iv).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent cintent = new Intent(MyPictureActivity.this,
						MjpegActivity.class);
				startActivity(cintent);
				MyPictureActivity.this.finish();
			}
		});

		mGrid = (GridView) findViewById(R.id.myGrid);
		mGrid.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// The position indexes mPictures, which matches the adapter shown because both are
				// rebuilt together in onResume.
				intent.setDataAndType(Uri.fromFile(new File(mPictures.get(position))), "image/jpeg");
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Found again on each resume, so pictures taken meanwhile show up.
		mPictures.clear();
		// If the folder does not exist, getFiles returns at once and the grid is empty.
		getFiles(new File(((IpCameraApplication) getApplication()).getExternalPath()
				+ "/" + VideoClass.ROOTPATH + VideoClass.CAMERAPATH));
		ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
		for (int i = 0; i < mPictures.size(); i++) {
			HashMap<String, String> item = new HashMap<String, String>();
			// "icon" holds the path itself, not an image; the binder below turns that text into a
			// bitmap.
			item.put("icon", mPictures.get(i));
			item.put("name", new File(mPictures.get(i)).getName());
			items.add(item);
		}
		SimpleAdapter adapter = new SimpleAdapter(this, items, R.layout.grid_item,
				new String[] { "icon", "name" }, new int[] { R.id.icon, R.id.name });
		adapter.setViewBinder(new SimpleAdapter.ViewBinder() {

			@Override
			public boolean setViewValue(View view, Object data, String text) {
				// Returning false lets SimpleAdapter bind the name TextView with its default text
				// handling.
				if (!(view instanceof ImageView))
					return false;
				BitmapFactory.Options options = new BitmapFactory.Options();
				// Decodes one pixel in eight along each side, so a 640x480 picture becomes an
				// 80x60 thumbnail using 1/64 of the memory.
				options.inSampleSize = 8;
				((ImageView) view).setImageBitmap(BitmapFactory.decodeFile(text, options));
				return true;
			}
		});
		mGrid.setAdapter(adapter);
	}

	/**
	 * Collects the .jpg files under path, one folder a date, in name order.
	 */
	private void getFiles(File path) {
		File[] files = path.listFiles();
		if (files == null)
			return;
		// File sorting compares pathnames, so folders and pictures come in name order; TabsTest
		// relies on the later folder's picture being at position 1.
		Arrays.sort(files);
		for (int i = 0; i < files.length; i++) {
			// Recursing before moving on keeps each folder's pictures together as one block.
			if (files[i].isDirectory()) {
				getFiles(files[i]);
			} else if (files[i].getName().endsWith(".jpg")) {
				mPictures.add(files[i].getPath());
			}
		}
	}
}
