/*
 * Base activity that, while mLive is true, catches the Back key and shows a confirmation dialog
 * that cannot be cancelled. The positive button finishes the activity and exits the whole process.
 * The negative button sets mGotoTab and closes the dialog. onCreate resets mLive to false, so a
 * subclass must set it after calling super.onCreate to get this behaviour.
 */
package com.jason.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

public class BaseActivity extends Activity {
	public boolean mGotoTab = true;
	public boolean mLive;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLive = false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the Back key, so the default handling never finishes the
		// activity while the dialog is up.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mLive) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(
					getResources().getString(R.string.ensure_back))
					.setCancelable(false)
					.setPositiveButton(
							getResources().getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									// System.exit(0) ends the whole process, not just this
									// activity.
									finish();
									System.exit(0);
								}
							})
					.setNegativeButton(
							getResources().getString(R.string.back),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									mGotoTab = true;
									dialog.cancel();
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
