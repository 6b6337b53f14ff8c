package com.jason.camera.view;

import android.app.Activity;

/**
 * The tab host's first tab, which no radio button selects and which the saved tab replaces on
 * resume; it has no behaviour of its own.
 */
public class MyCameraActivity extends Activity {
}
