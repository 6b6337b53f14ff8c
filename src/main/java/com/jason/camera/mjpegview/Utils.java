/*
 * Holds the shared message codes, the status constants, a static connection flag, and helpers for
 * finding the SD card path and counting decimal digits.
 */
package com.jason.camera.mjpegview;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;

public final class Utils {

    public final static int TAKE_SCREENSHOT = 1;
    public static final int RECORD_VIDEO = 2;
    public static final int END_VIDEO = 3;
    
    // 消息类型
    public static final int CONNECT_SUC = 10;
    /**
     * CONNECT_SUC and CONNECT_FAIL are returned by MjpegInputStream.checkNetStatus, and
     * CONNECT_FAIL is also sent by its run loop; PAUSE is sent by MjpegView.onClick.
     */
    public static final int CONNECT_FAIL = 11;
    public static final int GET_IMGSIZE = 14;    
    public static final int TAKE_SUC = 15;
    public static final int PAUSE = 16;
    
    public static final int No_Card = -1;
    public static final int Shot_Success = 1;
    public static final int Shot_Wait = 2;
    public static final int Record_Start = 3;
    public static final int Record_Wait = 4;
    public static final int Record_End = 5;
    public static final int Record_Success = 6;
    public static final int Record_Fail = 7;
    public static final int STOP = 8;
    public static final int Record_STOP_FOCUS = 9;
    
    // 连接状态
    public static boolean ConnectSuccess = false;
    
    /**
	 * 中文说明:
	 * 获取SD卡路径
	 */
    public static String getSDCardPath()
    {
        String sdcardPath = null;
        // When external storage is mounted, its directory is used directly; otherwise the mount
        // table is searched.
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);   //判断sd卡是否存在
        if(sdCardExist)
        {
            sdcardPath = Environment.getExternalStorageDirectory().getPath();
        }else
        {
            Runtime runtime = Runtime.getRuntime();
            String cmd = "cat /proc/mounts";
            try {
                Process proc = runtime.exec(cmd);
                BufferedInputStream in = new BufferedInputStream(proc.getInputStream());
                BufferedReader inBr = new BufferedReader(new InputStreamReader(in));
                String lineStr;
                while ((lineStr = inBr.readLine()) != null) {
                   //获得命令执行后在控制台的输出信息
                    if(lineStr.contains("sdcard") && lineStr.contains(".android_secure")) {
                        String[] strArray = lineStr.split(" ");
                        if(strArray != null && strArray.length >=5) {
                            sdcardPath = strArray[1].replace("/.android_secure", "");
                            inBr.close();
                            return sdcardPath;
                        }
                    }

                    if (proc.waitFor() != 0) {
                        proc.exitValue();
                    }
                }
                inBr.close();
                in.close();
            } catch (Exception e) {
                // If reading the mount table throws, whatever was found so far is returned, which
                // is null at this point.
                return sdcardPath;
            }
            // If no line matched, the method falls back to the external storage directory anyway.
            sdcardPath = Environment.getExternalStorageDirectory().getPath();
       }
       return sdcardPath;
    }
    
    /**
	 * 中文说明:
	 * 计算整数的十进制位数
	 */
    public static int getMedian(int dataSize)
    {
        // Counts decimal digits by repeated division, e.g. 12345 goes through 1234, 123, 12 and 1
        // to give 5; zero and negative inputs return 1.
        int median = 1;
        while (dataSize >= 10)
        {
            dataSize /= 10;
            median++;
        }
        return median;
    }
}
