/*
 * Holds app-wide static state and fixed values: connection flags, device addresses and ports,
 * media type codes, the application context, screen size and the chosen YUV format. Nothing here
 * assigns applicationContext, the screen size or supportFormat, so other code must set them before
 * they are read.
 */
package com.example.baselib.state;

import android.content.Context;
import android.media.MediaCodecInfo.CodecCapabilities;

public class GlobalState {
    public static boolean isWifiDeviceConnected = false;
    public static boolean isBK;
    public static final int MEDIA_TYPE_VIDEO = 1;
    public static final String IP_BK = "192.168.33.1";
    public static final String DEVICE_IP = "192.168.0.1";
    public static final String IP_LOOK_FACE = "192.168.25";
    public static final int MEDIA_TYPE_PICTURE = 2;
    public static final int PORT_BK_STREAM = 11327;
    public static final int PORT_BK_CMD = 11337;
    public static Context applicationContext;

    public static int screenWidth;
    public static int screenHeight;


    /**
     * Stays null until assigned.
     */
    public static YUV_FORMAT supportFormat;

    public enum YUV_FORMAT {
        YUV420(CodecCapabilities.COLOR_FormatYUV420Planar),
        NV12(CodecCapabilities.COLOR_FormatYUV420SemiPlanar),
        NV21(CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar),
        YV12(CodecCapabilities.COLOR_FormatYUV420PackedPlanar);
        /**
         * Set once by the constructor, e.g. NV21 stores 39, which getFormat returns.
         */
        int format;

        YUV_FORMAT(int format) {
            this.format = format;
        }

        public int getFormat() {
            return format;
        }
    }


}
