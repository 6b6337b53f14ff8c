/*
 * Shows the stored last address part and port in two fields and, on save, checks both before
 * writing them through the application and returning to the live screen. Values are read only when
 * save is tapped. A bad value in either field shows an error toast and stores nothing. Both the
 * save path after success and the return button start MjpegActivity and finish this screen.
 */
package com.jason.camera.setting;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.Toast;

import com.jason.camera.IpCameraApplication;
import com.jason.camera.MjpegActivity;
import com.jason.camera.R;

/**
 * The camera's address (its last part) and port, stored for the next connection.
 */
public class SettingActivity extends Activity {
	private EditText mIpInput;
	private EditText mPortInput;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);

		final IpCameraApplication app = (IpCameraApplication) getApplication();
		SharedPreferences sp = getSharedPreferences(
				IpCameraApplication.SHAREDPREFERENCES, MODE_PRIVATE);
		mIpInput = (EditText) findViewById(R.id.ip_input);
		mPortInput = (EditText) findViewById(R.id.port_input);
		// Filled from the same preferences file that the application writes in saveConnectInfo.
		mIpInput.setText(app.readIP(sp));
		mPortInput.setText(app.readPort(sp));

		findViewById(R.id.save).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both fields are parsed before the check, so one toast covers a failure in
				// either; 0 to 255 fits one part of a dotted address, and ports 0 and 65536 are
				// refused.
				int ip = parse(mIpInput, 0, 255);
				int port = parse(mPortInput, 1, 65535);
				if (ip < 0 || port < 0) {
					Toast.makeText(getApplicationContext(), R.string.ipinputerror,
							Toast.LENGTH_SHORT).show();
					return;
				}
				// Saves the parsed numbers as text, not the raw input, so " 007 " is stored as
				// "7".
				app.saveConnectInfo(ip + "", port + "");
				backToLive();
			}
		});

		findViewById(R.id.sreturn_iv).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				backToLive();
			}
		});
	}

	private void backToLive() {
		Intent cintent = new Intent(SettingActivity.this, MjpegActivity.class);
		startActivity(cintent);
		finish();
	}

	/**
	 * The field's number, or -1 when it is empty or outside min to max.
	 */
	private static int parse(EditText input, int min, int max) {
		try {
			// trim lets surrounding spaces through; an empty field throws NumberFormatException
			// and so gives -1 like an out-of-range value, which no valid range here contains.
			int value = Integer.parseInt(input.getText().toString().trim());
			return value >= min && value <= max ? value : -1;
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
