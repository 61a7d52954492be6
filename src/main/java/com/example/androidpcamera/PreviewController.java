/*
 * Live preview, photo capture and H.264 recording.
 */
package com.example.androidpcamera;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.example.baselib.listeners.OnRecordingStateListener;
import com.example.baselib.listeners.OnTakePhotoStateListener;
import com.example.baselib.managers.LocalFileManager;
import com.example.baselib.state.GlobalState;
import com.example.baselib.udp.UdpCommander;
import com.example.baselib.utils.YuvFormatUtil;
import com.logan.ffmpeg.NativePlayer;
import com.logan.render.opengl.JfGLSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Singleton that receives each decoded frame from NativePlayer. While preview is on, it draws the
 * frame and uses the same frame to fulfil a pending photo or feed the recorder. onFrame,
 * setPreview, takePhoto, startRecord and stopRecord are synchronized on the instance, so requests
 * never interleave with a frame.
 */
public class PreviewController implements NativePlayer.OnFrameListener {
    private static final PreviewController instance = new PreviewController();

    private JfGLSurfaceView surfaceView;
    private OnPreviewControllerCallback callback;
    /**
     * isPreview gates onFrame. isShowing records that a frame has been drawn since preview was
     * last toggled, and takePhoto requires it.
     */
    private boolean isPreview;
    private boolean isShowing;
    /**
     * A non-null photoListener is a pending request that the next previewed frame fulfils by
     * writing photoFile.
     */
    private OnTakePhotoStateListener photoListener;
    private File photoFile;
    /**
     * A non-null recordListener means recording is requested. The encoder and muxer are built by
     * the first frame after that and cleared again by release.
     */
    private OnRecordingStateListener recordListener;
    private MediaCodec encoder;
    private MediaMuxer muxer;
    /**
     * trackIndex stays -1 until the encoder reports its output format. stopRecord stops the muxer
     * only once a track exists.
     */
    private int trackIndex = -1;
    /**
     * recordWidth is the width the encoder was configured with. recordSeconds is the last whole
     * second reported to the listener.
     */
    private int recordWidth;
    private int recordSeconds;
    /**
     * startNs is when recording began, on the System.nanoTime clock. Presentation times are
     * microseconds measured from it.
     */
    private long startNs;

    public static PreviewController getInstance() {
        return instance;
    }

    /**
     * init must run before the first frame arrives, because onFrame uses surfaceView and callback
     * directly.
     */
    public void init(JfGLSurfaceView surfaceView, OnPreviewControllerCallback callback) {
        this.surfaceView = surfaceView;
        this.callback = callback;
        NativePlayer.setOnFrameListener(this);
    }

    /**
     * Clearing isShowing makes the next drawn frame call onPreviewing again. It also blocks
     * takePhoto until that frame has been drawn.
     */
    public synchronized void setPreview(boolean preview) {
        isPreview = preview;
        isShowing = false;
        if (preview) {
            UdpCommander.getInstance().startStream();
        } else {
            UdpCommander.getInstance().stopStream();
        }
    }

    /**
     * Frames arriving while preview is off are dropped, so photo and recording requests receive no
     * input either.
     */
    @Override
    public synchronized void onFrame(Bitmap bitmap, byte[] i420, int width, int height) {
        if (!isPreview) {
            return;
        }
        surfaceView.setImageBitmap(bitmap);
        // onPreviewing fires once per setPreview call, on the first frame drawn after it.
        if (!isShowing) {
            isShowing = true;
            callback.onPreviewing();
        }
        if (photoListener != null) {
            // The listener is cleared before writing, so a request is answered by this frame alone
            // and later frames don't write again.
            OnTakePhotoStateListener listener = photoListener;
            photoListener = null;
            try (FileOutputStream out = new FileOutputStream(photoFile)) {
                // The success flag is compress's return value. An IOException from opening or
                // closing the file reports false instead.
                listener.onTakePhoto(bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out));
            } catch (IOException e) {
                listener.onTakePhoto(false);
            }
        }
        if (recordListener != null) {
            recordFrame(i420, width, height);
        }
    }

    /**
     * photoFile is requested first, so it is null when there is no folder. When both checks fail,
     * the error names the missing preview.
     */
    public synchronized void takePhoto(OnTakePhotoStateListener listener) {
        photoFile = LocalFileManager.getInstance().getOutputMediaFile(GlobalState.MEDIA_TYPE_PICTURE);
        if (!isShowing || photoFile == null) {
            listener.onError(isShowing ? "no storage folder" : "no preview");
        } else {
            photoListener = listener;
            listener.onStart();
        }
    }

    /**
     * True from the moment takePhoto accepts a request until the next previewed frame consumes it.
     */
    public boolean isTakePhoto() {
        return photoListener != null;
    }

    /**
     * Only checks that an encoder color format was found. The encoder itself is not built until
     * recordFrame handles a frame.
     */
    public synchronized void startRecord(OnRecordingStateListener listener) {
        if (GlobalState.supportFormat == null) {
            listener.onError("not support");
        } else {
            recordListener = listener;
        }
    }

    public boolean isRecord() {
        return recordListener != null;
    }

    /**
     * The first frame creates the MP4 file, the muxer and an H.264 encoder sized to that frame. A
     * later frame with a different width ends the recording through stopRecord. Any exception
     * releases everything and reports onError through fail.
     */
    private void recordFrame(byte[] i420, int width, int height) {
        try {
            if (encoder == null) {
                File file = LocalFileManager.getInstance().getOutputMediaFile(GlobalState.MEDIA_TYPE_VIDEO);
                MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, GlobalState.supportFormat.getFormat());
                // The bit rate is four bits per pixel. For example, 320 by 240 gives 307200.
                format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 4);
                // The declared rate is 10 frames per second, with a key frame requested every
                // second.
                format.setInteger(MediaFormat.KEY_FRAME_RATE, 10);
                format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
                muxer = new MediaMuxer(file.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                encoder.start();
                recordWidth = width;
                recordSeconds = 0;
                startNs = System.nanoTime();
                recordListener.OnRecordStart();
            } else if (width != recordWidth) {
                recordListener.onRecordResolutionChanged();
                stopRecord();
                return;
            }
            // Each I420 frame is reordered into the encoder's chroma layout before it is queued.
            queue(YuvFormatUtil.fromI420(i420, width, height, GlobalState.supportFormat), 0);
            // For example, 2.4 seconds elapsed gives 2. Progress fires only when a new whole
            // second is reached, so a long gap between frames can skip numbers.
            int seconds = (int) ((System.nanoTime() - startNs) / 1000000000);
            if (seconds > recordSeconds) {
                recordSeconds = seconds;
                recordListener.OnRecordProgress(seconds);
            }
        } catch (Exception e) {
            fail(e);
        }
    }

    /**
     * Offers the data to one input buffer, waiting up to 10 ms; if none is free, the data is not
     * encoded. It then drains every output buffer that is ready into the muxer.
     */
    private void queue(byte[] data, int flags) {
        int index = encoder.dequeueInputBuffer(10000);
        if (index >= 0) {
            encoder.getInputBuffer(index).put(data);
            encoder.queueInputBuffer(index, 0, data.length, (System.nanoTime() - startNs) / 1000, flags);
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // The loop ends when no output appears within 10 ms, or when the end-of-stream buffer is
        // written.
        while ((index = encoder.dequeueOutputBuffer(info, 10000)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The muxer can only start once the encoder's output format is known. That format
                // arrives as INFO_OUTPUT_FORMAT_CHANGED, before any encoded buffer.
                trackIndex = muxer.addTrack(encoder.getOutputFormat());
                muxer.start();
            } else if (index >= 0) {
                // Codec-config buffers are not written as samples, because the format given to
                // addTrack already carries that data.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                    muxer.writeSampleData(trackIndex, encoder.getOutputBuffer(index), info);
                }
                encoder.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    /**
     * Queues an empty end-of-stream input to flush the encoder. It stops the muxer only if a track
     * was added, since MediaMuxer.stop throws when the muxer was never started. It then releases
     * everything and reports OnRecordEnd. With no recording, it does nothing.
     */
    public synchronized void stopRecord() {
        OnRecordingStateListener listener = recordListener;
        if (listener == null) {
            return;
        }
        try {
            if (encoder != null) {
                queue(new byte[0], MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                if (trackIndex >= 0) {
                    muxer.stop();
                }
            }
            release();
            listener.OnRecordEnd();
        } catch (Exception e) {
            fail(e);
        }
    }

    /**
     * The listener is read before release clears it, so the error still reaches whoever started
     * the recording.
     */
    private void fail(Exception e) {
        OnRecordingStateListener listener = recordListener;
        release();
        listener.onError(e.toString());
    }

    /**
     * Resets all recording state, so the next startRecord begins a new file on its first frame.
     */
    private void release() {
        recordListener = null;
        trackIndex = -1;
        if (muxer != null) {
            muxer.release();
        }
        if (encoder != null) {
            encoder.release();
        }
        muxer = null;
        encoder = null;
    }

    public void onDeviceConnected() {
        setPreview(true);
    }

    /**
     * Recording is ended before the stream stops, because no further frame would arrive to drive
     * it.
     */
    public void onDeviceDisconnect() {
        stopRecord();
        setPreview(false);
    }

    /**
     * Preview restarts on resume only if NetworkStateReceiver last reported Wi-Fi as connected.
     */
    public void onResume() {
        if (GlobalState.isWifiDeviceConnected) {
            setPreview(true);
        }
    }

    /**
     * Pausing is handled like a lost device: any recording ends and the stream closes.
     */
    public void onPause() {
        onDeviceDisconnect();
    }

    /**
     * Also drops a pending photo and detaches from NativePlayer and from the view, so init must
     * run again before frames are shown.
     */
    public void onDestroy() {
        onDeviceDisconnect();
        photoListener = null;
        NativePlayer.setOnFrameListener(null);
        surfaceView = null;
        callback = null;
    }

    public interface OnPreviewControllerCallback {
        void onPreviewing();
    }
}
