/*
 * Hosts four child activities (camera, picture, video, settings) as tabs and drives tab switching
 * from a radio group instead of the tab indicators. Each radio selection is saved as a button id
 * in the IpCameraApplication object, and onResume re-checks that id so the same tab is shown again
 * after the activity returns. setCurrentTab lets other code switch tabs by button id, and Back
 * opens MjpegActivity.
 */
package com.jason.camera;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.jason.camera.picture.MyPictureActivity;
import com.jason.camera.setting.SettingActivity;
import com.jason.camera.video.MyVideoActivity;
import com.jason.camera.view.MyCameraActivity;

public class MyTabActivity extends TabActivity {
	
	private TabHost tabHost;
    
    /**
     * Null until onCreate finishes; setCurrentTab checks for this before use.
     */
    RadioGroup mRadioGroup;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tab_main);
        
        // TabActivity needs tab_main to contain a TabHost with the framework's tabhost id, or this
        // call fails.
        tabHost = getTabHost();
        
        Intent cintent = new Intent().setClass(this, MyCameraActivity.class);
        // Tag and indicator use the same string, and the radio listener passes that string to
        // setCurrentTabByTag, so both must stay equal.
        TabHost.TabSpec spec = tabHost.newTabSpec(getResources().getString(R.string.main_vidicon)).setIndicator(getResources().getString(R.string.main_vidicon)).setContent(cintent);
        tabHost.addTab(spec);
        
        Intent pintent = new Intent().setClass(this, MyPictureActivity.class);
        spec = tabHost.newTabSpec(getResources().getString(R.string.main_picture)).setIndicator(getResources().getString(R.string.main_picture))
				.setContent(pintent);
        tabHost.addTab(spec);
        
        Intent vintent = new Intent().setClass(this, MyVideoActivity.class);
        spec = tabHost.newTabSpec(getResources().getString(R.string.main_video)).setIndicator(getResources().getString(R.string.main_video))
				.setContent(vintent);
        tabHost.addTab(spec);
        
        Intent sintent = new Intent().setClass(this, SettingActivity.class);
        spec = tabHost.newTabSpec(getResources().getString(R.string.main_setting)).setIndicator(getResources().getString(R.string.main_setting))
				.setContent(sintent);
        tabHost.addTab(spec);
        
		// The camera tab is shown first, but no radio case below selects it again once another tab
		// is chosen.
		tabHost.setCurrentTab(0);
        
        mRadioGroup = (RadioGroup) findViewById(R.id.main_tab_group);
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any id not listed, including a cleared selection, leaves both the tab and the
                // saved id unchanged.
                switch (checkedId) {
                case R.id.main_tab_myExam:
                	((IpCameraApplication)MyTabActivity.this.getApplication()).setCheckId(R.id.main_tab_myExam);
                    tabHost.setCurrentTabByTag(getResources().getString(R.string.main_picture));
                    break;
                case R.id.main_tab_message:
                	((IpCameraApplication)MyTabActivity.this.getApplication()).setCheckId(R.id.main_tab_message);
                    tabHost.setCurrentTabByTag(getResources().getString(R.string.main_video));
                    break;
                case R.id.main_tab_settings:
                	((IpCameraApplication)MyTabActivity.this.getApplication()).setCheckId(R.id.main_tab_settings);
                    tabHost.setCurrentTabByTag(getResources().getString(R.string.main_setting));
                    break;
                }
            }
        });
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// check() fires the listener when the selection changes, so this both switches the tab and
    	// saves the id again.
    	mRadioGroup.check(((IpCameraApplication)getApplication()).getCheckId());
    }
    
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
    
    /**
     * Going through the radio group keeps the button, the visible tab and the saved id in step,
     * since the listener updates all three.
     */
    public void setCurrentTab(int checkId) {
    	if(mRadioGroup != null) {
    		mRadioGroup.check(checkId);
    	}
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back returns to the live stream screen instead of closing the tabs
			Intent cintent = new Intent(this, MjpegActivity.class);
			startActivity(cintent);
			// Returning true stops the default Back handling from finishing this activity.
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
