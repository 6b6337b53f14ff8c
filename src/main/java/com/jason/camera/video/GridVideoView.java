/*
 * Shows the file names of the video paths passed in the "data" extra and plays the tapped one in
 * the system video player. names is built from paths in order, so a grid position is also the
 * index of the matching path.
 */
package com.jason.camera.video;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.jason.camera.R;

import java.io.File;
import java.util.ArrayList;

/**
 * The videos of one folder (the extra "data"); tapping one plays it in the system's video player.
 */
public class GridVideoView extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.grid);

		// Callers must pass the "data" extra, because its size is read below without a null check.
		final ArrayList<String> paths = getIntent().getStringArrayListExtra("data");
		ArrayList<String> names = new ArrayList<String>();
		for (int i = 0; i < paths.size(); i++) {
			names.add(new File(paths.get(i)).getName());
		}
		GridView grid = (GridView) findViewById(R.id.myGrid);
		// ArrayAdapter puts each name into the R.id.name text view of grid_item; other views in
		// that layout keep what the layout gives them.
		grid.setAdapter(new ArrayAdapter<String>(this, R.layout.grid_item, R.id.name, names));
		grid.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(new File(paths.get(position))), "video/*");
				startActivity(intent);
			}
		});
	}
}
