/*
 * Launches the app into target/screen.png; fakes the host's camera, storage, Wi-Fi and encoder.
 */
package com.example.androidpcamera;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.*;
import android.media.MediaFormat;
import android.net.*;
import android.os.Looper;
import android.view.View;

import com.example.baselib.state.GlobalState;
import com.example.baselib.utils.YuvFormatUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.FileOutputStream;
import java.time.Duration;

import camera.CameraDevice;

/**
 * Its static helpers are also imported by MainActivityTest.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    /**
     * Points UdpCommander at localhost through the device.ip property. It then starts a
     * CameraDevice on the command port with the given battery value.
     */
    static CameraDevice startDevice(int battery) throws Exception {
        System.setProperty("device.ip", "127.0.0.1");
        CameraDevice device = new CameraDevice(GlobalState.PORT_BK_CMD, battery);
        device.start();
        return device;
    }

    /**
     * Grants both storage permissions that PermissionUtil checks for.
     */
    static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Sets the active network to Wi-Fi, connected or not as given, and broadcasts the change. It
     * then runs the main looper, so NetworkStateReceiver has updated GlobalState and the screens
     * before this returns.
     */
    static void setWifi(boolean on) {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, on));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Registers a single H.264 encoder whose only color format is NV12, so YuvFormatUtil.init
     * picks NV12. Its buffers fit one 320 by 240 I420 frame of 115200 bytes, and the codec copies
     * input straight to output.
     */
    static void addEncoder() {
        int size = 320 * 240 * 3 / 2;
        ShadowMediaCodecList.reset();
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240))
                        .setColorFormats(new int[]{GlobalState.YUV_FORMAT.NV12.getFormat()}).build()).build());
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(size, size, (in, out) -> out.put(in)));
        // supportFormat is recomputed here, because startRecord reads it and it is static state.
        GlobalState.supportFormat = YuvFormatUtil.init();
    }

    /**
     * Advances real time and the main looper together in 20 ms steps, so the background UDP
     * threads and posted UI work both make progress.
     */
    static void run(long millis) throws InterruptedException {
        for (long ran = 0; ran < millis; ran += 20) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    @Test
    public void start() throws Exception {
        startDevice(100);
        grantStorage();
        addEncoder();
        setWifi(true);
        View window = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
        // Eight seconds give the stream time to connect and frames time to reach the screen before
        // the capture.
        run(8000);
        // Draws the decor view into a bitmap at window size and saves it as a PNG.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        screen.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream("target/screen.png"));
    }
}
