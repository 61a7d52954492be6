/*
 * The YUV layout the H.264 encoder takes, and I420 into it.
 */
package com.example.baselib.utils;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import com.example.baselib.state.GlobalState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class YuvFormatUtil {

    /**
     * Collects the color formats of every H.264 encoder. It returns the first YUV_FORMAT constant,
     * in declaration order, that any of them accepts. Null means there was no match, and
     * startRecord then refuses to record.
     */
    public static GlobalState.YUV_FORMAT init() {
        List<Integer> colors = new ArrayList<>();
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (info.isEncoder() && Arrays.asList(info.getSupportedTypes()).contains(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                for (int color : info.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC).colorFormats) {
                    colors.add(color);
                }
            }
        }
        for (GlobalState.YUV_FORMAT format : GlobalState.YUV_FORMAT.values()) {
            if (colors.contains(format.getFormat())) {
                return format;
            }
        }
        return null;
    }

    /**
     * I420 holds the Y plane, then a quarter-size U plane, then a quarter-size V plane. Planar
     * targets keep two planes, swapped for YV12. Semi-planar targets interleave pairs, with V
     * first for NV21. For example, a 4 by 2 frame gives ySize 8 and quarter 2, and the NV12 output
     * is eight Y bytes followed by U0 V0 U1 V1.
     */
    public static byte[] fromI420(byte[] i420, int width, int height, GlobalState.YUV_FORMAT format) {
        int ySize = width * height;
        int quarter = ySize / 4;
        boolean planar = format == GlobalState.YUV_FORMAT.YUV420 || format == GlobalState.YUV_FORMAT.YV12;
        boolean vFirst = format == GlobalState.YUV_FORMAT.YV12 || format == GlobalState.YUV_FORMAT.NV21;
        // copyOf keeps the Y plane as it is and sizes the output to width times height times 3/2.
        byte[] out = Arrays.copyOf(i420, ySize + quarter * 2);
        for (int i = 0; i < quarter; i++) {
            out[ySize + (planar ? i : 2 * i)] = i420[ySize + (vFirst ? quarter : 0) + i];
            out[ySize + (planar ? quarter + i : 2 * i + 1)] = i420[ySize + (vFirst ? 0 : quarter) + i];
        }
        return out;
    }
}
