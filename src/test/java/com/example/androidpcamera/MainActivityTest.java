/*
 * The app's screens against the camera stand-in.
 */
package com.example.androidpcamera;

import static com.example.androidpcamera.AppLauncher.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.*;

import com.example.baselib.state.GlobalState;
import com.example.baselib.udp.*;
import com.kk.taurus.ijkplayer.IjkPlayer;
import com.kk.taurus.playerbase.config.PlayerConfig;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.*;

import camera.CameraDevice;

/**
 * Each test starts a fresh CameraDevice reporting battery 21 and closes it afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private CameraDevice device;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // GlobalState is static and outlives tests. If Wi-Fi were left as true, the receiver would
        // see no change and setWifi(true) would notify nothing.
        GlobalState.isWifiDeviceConnected = false;
        device = startDevice(21);
    }

    @After
    public void tearDown() {
        // Taking the activity through pause, stop and destroy stops preview and the UDP stream
        // before the next test.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        device.close();
    }

    /**
     * A Wi-Fi launch waits 1.5 seconds so the first frames can arrive and be drawn.
     */
    private void launch(boolean granted, boolean wifi) throws Exception {
        if (granted) {
            grantStorage();
        }
        setWifi(wifi);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        run(wifi ? 1500 : 0);
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private void click(int id) throws Exception {
        view(id).performClick();
        run(300);
    }

    /**
     * Returns the resource id the drawable was created from, so icons can be compared as ids.
     */
    private int image(int id) {
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    private Object frame() {
        return ((ImageView) view(R.id.jfSurfaceView)).getDrawable();
    }

    /**
     * Feeds a single-part frame packet straight to the parser. The tests use it to check what
     * reaches the main looper once preview has stopped.
     */
    private void parseFrame() {
        UdpReceiveParser.getInstance().parse("\1\1\0\1\0\0x".getBytes(), 7);
    }

    /**
     * Checks that the static context is set, that IjkPlayer is the default player plan, and that
     * writing font scale 2 reads back as 1.
     */
    @Test
    public void appStartSetsUpStatePlayerAndFontScale() {
        var app = RuntimeEnvironment.getApplication();
        assertSame(app, GlobalState.applicationContext);
        assertEquals(IjkPlayer.class.getName(), PlayerConfig.getDefaultPlan().getClassPath());
        app.getResources().getConfiguration().fontScale = 2;
        assertEquals(1, app.getResources().getConfiguration().fontScale, 0);
    }

    /**
     * Without Wi-Fi, this checks the version text, the off icon and the hidden preview. After
     * about a second the bottom bar must show, and the Wi-Fi button must open the system settings.
     */
    @Test
    public void mainScreenShowsItsControlsAndTheWifiButtonOpensSettings() throws Exception {
        launch(true, false);
        assertEquals("1.0.0", ((TextView) view(R.id.tv_version)).getText().toString());
        assertEquals(R.mipmap.img_wifi_off, image(R.id.btn_wifi_state));
        assertEquals(View.GONE, view(R.id.jfSurfaceView).getVisibility());
        run(1100);
        assertEquals(View.VISIBLE, view(R.id.layout_bottom).getVisibility());
        click(R.id.btn_wifi_state);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    /**
     * Null arrays are passed because PermissionUtil re-checks grants itself. The settings result
     * then triggers check, and with storage granted the photo folder must exist.
     */
    @Test
    public void refusedPermissionsOpenSettingsAndAreCheckedOnReturn() throws Exception {
        launch(false, false);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, null, null);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        grantStorage();
        shadowOf(activity).receiveResult(settings, 0, null);
        assertTrue(new File(Environment.getExternalStorageDirectory(), "AndroidPCamera/photo").isDirectory());
    }

    /**
     * Wi-Fi arriving after launch starts the stream, and the drawn frame must have the device's
     * width. Losing Wi-Fi hides the view and restores the off icon.
     */
    @Test
    public void wifiStartsLivePreviewAndItsLossHidesIt() throws Exception {
        launch(true, false);
        setWifi(true);
        run(1500);
        assertEquals(R.mipmap.wifi, image(R.id.btn_wifi_state));
        assertEquals(View.VISIBLE, view(R.id.jfSurfaceView).getVisibility());
        assertEquals(CameraDevice.WIDTH, ((BitmapDrawable) frame()).getBitmap().getWidth());
        setWifi(false);
        assertEquals(View.GONE, view(R.id.jfSurfaceView).getVisibility());
        assertEquals(R.mipmap.img_wifi_off, image(R.id.btn_wifi_state));
        // After two more frames, one looper task must leave the looper idle, so they post at most
        // one task between them.
        parseFrame();
        parseFrame();
        shadowOf(activity.getMainLooper()).runOneTask();
        assertTrue(shadowOf(activity.getMainLooper()).isIdle());
    }

    @Test
    public void statusPacketsAndJoinedFragmentsReachTheListener() throws Exception {
        // A synchronized list, because the live stream adds events from its receiver thread.
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        UdpReceiveParser.getInstance().setParseResultListener(new UdpReceiveParser.onParseResultListener() {
            @Override
            public void onJpegData(byte[] jpegData, short width) {
                events.add(new String(jpegData) + width);
            }

            @Override
            public void onNormal() {
                events.add("normal");
            }

            @Override
            public void onLowPower() {
                events.add("low");
            }
        });
        // Frame 7 arrives as part 1 then part 0, giving "abcd" with width 256. Frame 8 is left
        // incomplete and is dropped when single-part frame 9 ("ef", width 5) begins.
        for (String packet : new String[]{"\1\7\1\2\1\0cd", "\1\7\0\2\1\0ab", "\1\10\0\2\1\0lost", "\1\11\0\1\0\5ef"}) {
            UdpReceiveParser.getInstance().parse(packet.getBytes(), packet.length());
        }
        // Four seconds of real streaming bring the device's status packets. Events ending in 320
        // are the device's own frames and are removed.
        UdpCommander.getInstance().startStream();
        Thread.sleep(4000);
        UdpCommander.getInstance().stopStream();
        // The joined frames must come first, in parse order, followed by normal and then low
        // power.
        events.removeIf(event -> event.endsWith("320"));
        assertTrue(events.toString().startsWith("[abcd256, ef5, normal, low"));
    }

    /**
     * In record mode without an encoder, capture shows "Record Failed". With one, a photo click
     * while recording leaves the recording icon, and the timer must pass two seconds. Closing the
     * device lets the 3-second receive timeout report the loss, which hides the timer.
     */
    @Test
    public void recordFailsWithoutEncoderElseCountsTimeUntilTheLinkIsLost() throws Exception {
        launch(true, true);
        click(R.id.btn_record);
        click(R.id.btn_capture);
        assertEquals("Record Failed", ShadowToast.getTextOfLatestToast());
        addEncoder();
        click(R.id.btn_capture);
        click(R.id.btn_take_photo);
        assertEquals(R.mipmap.img_btn_recording, image(R.id.btn_capture));
        run(2000);
        assertTrue(((TextView) view(R.id.tv_recordTime)).getText().toString().matches("00:00:0[2-9]"));
        device.close();
        run(3500);
        assertEquals(View.GONE, view(R.id.tv_recordTime).getVisibility());
    }

    /**
     * The clicks take a photo, switch to record mode, then start and stop a recording. The
     * later-named mp4 must come first in the gallery.
     */
    @Test
    public void photoAndVideoAreSavedAndShownInTheGalleryNewestFirst() throws Exception {
        addEncoder();
        launch(true, true);
        click(R.id.btn_capture);
        click(R.id.btn_record);
        click(R.id.btn_capture);
        click(R.id.btn_capture);
        click(R.id.btn_gallery);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        GridView grid = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get().findViewById(R.id.grid);
        assertTrue(grid.getItemAtPosition(0).toString().endsWith(".mp4"));
        // getView for the photo decodes it and scales it to the 160-pixel-wide thumbnail.
        View photo = grid.getAdapter().getView(1, null, grid);
        assertEquals(160, ((BitmapDrawable) ((ImageView) photo).getDrawable()).getBitmap().getWidth());
    }

    /**
     * Back must not finish the activity. Pausing must freeze the shown frame, and resuming must
     * bring new frames. After destroy, a parsed frame must leave the main looper idle.
     */
    @Test
    public void backIsIgnoredPauseStopsPreviewAndPhotoAndResumeRestarts() throws Exception {
        launch(true, true);
        activity.onBackPressed();
        controller.pause();
        Object shown = frame();
        run(500);
        assertSame(shown, frame());
        controller.resume();
        run(1500);
        assertNotSame(shown, frame());
        assertFalse(activity.isFinishing());
        controller.pause().stop().destroy();
        controller = null;
        run(300);
        parseFrame();
        assertTrue(shadowOf(activity.getMainLooper()).isIdle());
    }
}
