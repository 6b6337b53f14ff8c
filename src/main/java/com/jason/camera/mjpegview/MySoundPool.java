/*
 * Loads one shutter sound into a SoundPool and plays it at a level that follows the device's music
 * volume.
 */
package com.jason.camera.mjpegview;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.jason.camera.R;

import java.util.HashMap;

public class MySoundPool {
	
	private SoundPool soundPool;  
    private HashMap<Integer, Integer> soundPoolMap;   
	private Context mContext;
	
	public MySoundPool(Context context) {
		mContext = context;
		initSoundPool();
	}
	
	private void initSoundPool() {
		// Allows at most one stream at a time on the music stream.
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 100); 
	    soundPoolMap = new HashMap<Integer, Integer>();   
	    
	    for(int i = 0; i < 1; i++) { 
	    	// Only key 0 is filled, so playSound expects soundID 0.
	    	soundPoolMap.put(i, soundPool.load(mContext, R.raw.takepic_ms, 1));
	    }
	}
	
	public void playSound(int soundID) {
	    AudioManager am = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);   
	    float volumeCurrent = am.getStreamVolume(AudioManager.STREAM_MUSIC);     
	    float audioMaxVolume =  am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);     
	    // Scales the playback level to the music stream's current setting, e.g. 7 of 15 gives
	    // about 0.47 on both channels.
	    float volume = volumeCurrent / audioMaxVolume;   
	    
	    //第一个参数为声音ID，第二个参数为左声道的量值，第三个参数为右声道的量值，   
	    //第四个参数为优先级，第五个参数为循环次数，第六个参数为播放速度  
	    soundPool.play(soundPoolMap.get(soundID), volume, volume, 1, 0, 1); 
	}
}
