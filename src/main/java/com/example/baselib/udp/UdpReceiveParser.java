/*
 * Reads the camera's packets: [1][frame][index][count][width, 2 bytes][JPEG part] or
 * [2][1 low power, 0 normal]. A frame missing a part when the next starts is dropped.
 */
package com.example.baselib.udp;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Holds the one frame currently being assembled. The listener runs on whichever thread calls
 * parse.
 */
public class UdpReceiveParser {
    private static final UdpReceiveParser instance = new UdpReceiveParser();

    private onParseResultListener listener;
    private int frameNumber = -1;
    private byte[][] fragments;
    private int received;

    public static UdpReceiveParser getInstance() {
        return instance;
    }

    public void setParseResultListener(onParseResultListener listener) {
        this.listener = listener;
    }

    /**
     * When no listener is set, every packet is discarded, including fragments of a frame in
     * progress.
     */
    public void parse(byte[] data, int length) {
        if (listener == null) {
            return;
        }
        // In a status packet, a second byte of 1 means low power; any other value means normal.
        if (length >= 2 && data[0] == 2) {
            if (data[1] == 1) {
                listener.onLowPower();
            } else {
                listener.onNormal();
            }
        } else if (length > 6 && data[0] == 1) {
            // A frame packet needs more than its 6-byte header, so a fragment with no payload is
            // ignored.
            int frame = data[1] & 0xff;
            int index = data[2] & 0xff;
            int count = data[3] & 0xff;
            // A new frame number or a different count discards the partial frame. For example, if
            // frame 8 arrives after only part 1 of frame 7's two parts, that part is lost.
            if (frame != frameNumber || fragments == null || fragments.length != count) {
                frameNumber = frame;
                fragments = new byte[count][];
                received = 0;
            }
            // Out-of-range indexes and repeated parts are ignored, so received counts only
            // distinct parts.
            if (index >= count || fragments[index] != null) {
                return;
            }
            // The payload is copied out, because the caller reuses its buffer for the next packet.
            fragments[index] = Arrays.copyOfRange(data, 6, length);
            if (++received == count) {
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                for (byte[] part : fragments) {
                    jpeg.write(part, 0, part.length);
                }
                fragments = null;
                // The width is read big-endian from the packet that completes the frame; bytes 1
                // and 0 give 256. Values above 32767 turn negative as a short.
                listener.onJpegData(jpeg.toByteArray(), (short) (((data[4] & 0xff) << 8) | (data[5] & 0xff)));
            }
        }
    }

    public interface onParseResultListener {
        void onJpegData(byte[] jpegData, short width);

        void onNormal();

        void onLowPower();
    }
}
