/*
 * Stand-in for the maker's native ffmpeg player: I420 made in Java.
 */
package com.logan.ffmpeg;

import android.graphics.Bitmap;
import android.os.Handler;

public class NativePlayer {
    private static Handler handler;
    private static OnFrameListener frameListener;

    public static void init(Handler handler) {
        NativePlayer.handler = handler;
    }

    public static void setOnFrameListener(OnFrameListener listener) {
        frameListener = listener;
    }

    public static void bitmapToI420(Bitmap bitmap, int width, int height) {
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        byte[] i420 = new byte[width * height * 3 / 2];
        int u = width * height;
        int v = u + u / 4;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = argb[y * width + x];
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                i420[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if (y % 2 == 0 && x % 2 == 0) {
                    i420[u++] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    i420[v++] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (frameListener != null) {
                    frameListener.onFrame(bitmap, i420, width, height);
                }
            }
        });
    }

    public interface OnFrameListener {
        void onFrame(Bitmap bitmap, byte[] i420, int width, int height);
    }
}
