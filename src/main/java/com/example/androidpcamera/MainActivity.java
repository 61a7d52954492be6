/*
 * Main camera screen: shows a live preview from a Wi-Fi device and lets the user take photos or
 * record video. JPEG frames arrive through the UdpReceiveParser listener, are decoded to Bitmaps
 * on the main-thread handler and passed to NativePlayer.bitmapToI420. PreviewController drives
 * preview, photo and recording, and calls back onPreviewing when frames are showing. Recording
 * callbacks are turned into messages on mainHandler, so every view update runs on the main thread.
 * isTakePhotoMode decides what the capture button does, and onCreate must look up all views before
 * PreviewController.init and the state setters, which use them.
 */
package com.example.androidpcamera;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.baselib.base.BaseActivity;
import com.example.baselib.listeners.OnRecordingStateListener;
import com.example.baselib.listeners.OnTakePhotoStateListener;
import com.example.baselib.managers.LocalFileManager;
import com.example.baselib.state.GlobalState;
import com.example.baselib.udp.UdpCommander;
import com.example.baselib.udp.UdpReceiveParser;
import com.example.baselib.utils.CommonUtil;
import com.example.baselib.utils.DDLog;
import com.example.baselib.utils.FormatUtil;
import com.example.baselib.utils.PermissionUtil;
import com.example.baselib.view.xtoast.ToastUtil;
import com.logan.ffmpeg.NativePlayer;
import com.logan.render.opengl.JfGLSurfaceView;

import java.io.ByteArrayInputStream;

public class MainActivity extends BaseActivity implements View.OnClickListener, PreviewController.OnPreviewControllerCallback {
    private ImageView btnCapture;
    private ImageView btnGallery;
    private ImageView btnWifiState;

    private ImageView btnTakePhotoState;
    private ImageView btnRecordState;

    private JfGLSurfaceView jfSurfaceView;

    private TextView tvRecordTime;

    private LinearLayout layoutSwitch;
    private LinearLayout layoutBottom;

    /**
     * Message codes that mainHandler switches on to map recording callbacks onto UI updates; they
     * only need to differ from each other within this handler.
     */
    private final int RECORD_START = 3;
    private final int RECORDING = 4;
    private final int RECORD_STOP = 5;
    private final int RECORD_ERROR = 6;

    private PermissionUtil permissionUtil;
    private TextView tvVersion;

    //是否是拍照模式
    private boolean isTakePhotoMode = true;

    /**
     * Set when onJpegData posts a decode and cleared at the decode's end; onJpegData drops any
     * frame that arrives while it sees this flag set, instead of queueing it.
     */
    private boolean isDecode = false;
    /**
     * A no-argument Handler binds to the Looper of the thread building the activity, the main
     * thread, so frame decoding posted here runs on the UI thread.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the layout is inflated and before initListener wires up frame delivery, so
        // NativePlayer has the handler before any frame can reach bitmapToI420.
        NativePlayer.init(handler);
        // Fills GlobalState's screen size before setContentView inflates the layout.
        initScreenSize();
        setContentView(R.layout.activity_main);
        tvVersion = findViewById(R.id.tv_version);
        tvVersion.setText(getVersionName());
        // On API 23 and above, LocalFileManager is initialised only after PermissionUtil reports
        // that every permission was granted; below that, permissions are granted at install time,
        // so it is initialised right away and permissionUtil stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionUtil = new PermissionUtil(this, new PermissionUtil.OnPermissionResultListener() {
                @Override
                public void onPermissionAllAgree() {
                    LocalFileManager.getInstance().init();
                }
            });
            permissionUtil.check();
        } else {
            LocalFileManager.getInstance().init();
        }

        btnGallery = findViewById(R.id.btn_gallery);
        btnGallery.setOnClickListener(this);

        btnCapture = findViewById(R.id.btn_capture);
        btnCapture.setOnClickListener(this);

        btnWifiState = findViewById(R.id.btn_wifi_state);
        btnWifiState.setOnClickListener(this);

        btnTakePhotoState = findViewById(R.id.btn_take_photo);
        btnTakePhotoState.setOnClickListener(this);

        btnRecordState = findViewById(R.id.btn_record);
        btnRecordState.setOnClickListener(this);

        jfSurfaceView = findViewById(R.id.jfSurfaceView);
        tvRecordTime = findViewById(R.id.tv_recordTime);
        layoutSwitch = findViewById(R.id.layout_switch);
        layoutBottom = findViewById(R.id.layout_bottom);
        // The mode-switch row and the bottom controls become visible one second after onCreate
        // posts this to the view's queue.
        layoutBottom.postDelayed(new Runnable() {
            @Override
            public void run() {
                layoutSwitch.setVisibility(View.VISIBLE);
                layoutBottom.setVisibility(View.VISIBLE);
            }
        }, 1000);
        // Hands the surface view and this activity, as callback, to PreviewController. The calls
        // after it start the screen with the surface hidden until onPreviewing and the recording
        // UI off.
        PreviewController.getInstance().init(jfSurfaceView, this);
        initListener();
        setWifiState();
        setCaptureState();
        setPreviewState(false);
        setRecordState(false);
    }

    /**
     * 初始化监听
     */
    private void initListener() {
        UdpCommander.getInstance().setConnectListener(new UdpCommander.OnConnectListener() {
            @Override
            public void onConnect() {
                DDLog.e("udp连接");
            }

            @Override
            public void onDisconnect() {
                DDLog.e("udp断开");
                // When the UDP link drops, a recording in progress is stopped before preview is
                // turned off.
                if (PreviewController.getInstance().isRecord()) {
                    PreviewController.getInstance().stopRecord();
                }
                PreviewController.getInstance().setPreview(false);
            }
        });
        UdpReceiveParser.getInstance().setParseResultListener(new UdpReceiveParser.onParseResultListener() {
            @Override
            public void onJpegData(final byte[] jpegData, short width) {
                // Checked on the parser's calling thread, so a frame is skipped without posting
                // anything while a decode is running.
                if (isDecode) {
                    return;
                }
                isDecode = true;
                // Any exception is caught and logged, and the flag is cleared after the try, so
                // one bad frame never blocks later ones.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (jpegData != null) {
                                ByteArrayInputStream bis = new ByteArrayInputStream(jpegData);
                                Bitmap bitmap = BitmapFactory.decodeStream(bis);
                                // decodeStream returns null for bytes it cannot decode; such
                                // frames are skipped, and the size passed on comes from the
                                // decoded bitmap itself.
                                if (bitmap != null) {
                                    NativePlayer.bitmapToI420(bitmap, bitmap.getWidth(), bitmap.getHeight());
                                }
                            }
                        } catch (Exception e) {
                            DDLog.e("jpeg 解析出错" + e.getMessage());
                        }
                        isDecode = false;
                    }
                });
            }

            @Override
            public void onNormal() {

            }

            @Override
            public void onLowPower() {

            }
        });
    }

    @Override
    public void onWifiConnectStateChanged(boolean connected) {
        super.onWifiConnectStateChanged(connected);
        setWifiState();
        // runOnUiThread makes sure setPreviewState touches the surface view on the UI thread,
        // whatever thread this callback arrives on.
        if (!connected) {
            PreviewController.getInstance().onDeviceDisconnect();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setPreviewState(false);
                }
            });
        } else {
            PreviewController.getInstance().onDeviceConnected();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results go to PermissionUtil first, so it can run onPermissionAllAgree.
        permissionUtil.onRequestResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Guarded by the same version check that created permissionUtil, because it is null below
        // API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionUtil.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The empty body swallows the Back key, so Back never closes this screen.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_gallery) {
            startActivity(new Intent(this, GalleryActivity.class));
        } else if (v.getId() == R.id.btn_capture) {
            // The same button either takes a photo or starts and stops recording, depending on the
            // selected mode.
            if (isTakePhotoMode) {
                //拍照
                PreviewController.getInstance().takePhoto(new OnTakePhotoStateListener() {
                    @Override
                    public void onStart() {
                        // Press feedback: shrinks to 85% scale and 0.9 alpha over 150 ms, then
                        // returns to full size over another 150 ms, about 300 ms in all.
                        btnCapture.animate().scaleX(0.85f).scaleY(0.85f).alpha(0.9f)
                                .setDuration(150)
                                .withEndAction(new Runnable() {
                                    @Override
                                    public void run() {
                                        btnCapture.animate().scaleX(1.0f).scaleY(1.0f).alpha(1.0f)
                                                .setDuration(150).start();
                                    }
                                }).start();
                    }

                    @Override
                    public void onTakePhoto(boolean success) {
                    }

                    @Override
                    public void onError(String error) {
                    }
                });
            } else {
                //录制
                if (!PreviewController.getInstance().isRecord()) {
                    //start
                    PreviewController.getInstance().startRecord(new OnRecordingStateListener() {
                        @Override
                        public void OnRecordStart() {
                            // Listener callbacks never touch views directly; each one posts a
                            // message so mainHandler updates the UI on the main thread.
                            mainHandler.sendEmptyMessage(RECORD_START);
                        }

                        @Override
                        public void OnRecordProgress(int progress) {
                            Message msg = new Message();
                            msg.what = RECORDING;
                            // Elapsed progress travels in arg1 and is formatted by
                            // FormatUtil.getFormatTime in the handler.
                            msg.arg1 = progress;
                            mainHandler.sendMessage(msg);
                        }

                        @Override
                        public void OnRecordEnd() {
                            mainHandler.sendEmptyMessage(RECORD_STOP);
                        }

                        @Override
                        public void onError(String error) {
                            Message msg = new Message();
                            msg.what = RECORD_ERROR;
                            String errStr = error;
                            // error must be non-null because equals is called on it; the "not
                            // support" string is replaced with a readable message in msg.obj.
                            if (error.equals("not support")) {
                                errStr = "Your Phone Not Support !";
                            }
                            msg.obj = errStr;
                            mainHandler.sendMessage(msg);
                        }

                        @Override
                        public void onRecordResolutionChanged() {

                        }
                    });
                } else {
                    //stop
                    PreviewController.getInstance().stopRecord();
                }
            }
        } else if (v.getId() == R.id.btn_take_photo) {
            // Switching to photo mode is ignored while recording, and setCaptureState only runs
            // when the mode actually changes.
            if (PreviewController.getInstance().isRecord()) {
                //录制中
                return;
            }
            if (!isTakePhotoMode) {
                isTakePhotoMode = true;
                setCaptureState();
            }
        } else if (v.getId() == R.id.btn_record) {
            // Likewise, switching to record mode is ignored while a photo is being taken.
            if (PreviewController.getInstance().isTakePhoto()) {
                //拍照中
                return;
            }
            if (isTakePhotoMode) {
                isTakePhotoMode = false;
                setCaptureState();
            }
        } else if (v.getId() == R.id.btn_wifi_state) {
            //跳转到系统设置
            CommonUtil.toSystemWifiSetting(this);
        }
    }

    /**
     * The icon follows GlobalState.isWifiDeviceConnected rather than any callback argument; the
     * null check lets it return quietly if the button has not been looked up yet.
     */
    private void setWifiState() {
        if (btnWifiState != null) {
            if (GlobalState.isWifiDeviceConnected) {
                btnWifiState.setImageResource(R.mipmap.wifi);

            } else {
                btnWifiState.setImageResource(R.mipmap.img_wifi_off);
            }
        }
    }

    /**
     * Highlights the active mode button and gives the capture button the matching idle image.
     */
    private void setCaptureState() {
        if (isTakePhotoMode) {
            btnTakePhotoState.setImageResource(R.mipmap.img_take_photo_select);
            btnRecordState.setImageResource(R.mipmap.img_record_not_select);
            btnCapture.setImageResource(R.mipmap.img_btn_record_start);
        } else {
            btnTakePhotoState.setImageResource(R.mipmap.img_take_photo_not_select);
            btnRecordState.setImageResource(R.mipmap.img_record_select);
            btnCapture.setImageResource(R.mipmap.img_btn_record);
        }
    }

    private void setPreviewState(boolean bState) {
        if (jfSurfaceView != null) {
            jfSurfaceView.setVisibility(bState ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * While recording, both mode buttons are hidden and the timer is shown; the capture image
     * changes only in record mode, so photo mode keeps its own image.
     */
    private void setRecordState(boolean bRecord) {
        btnTakePhotoState.setVisibility(bRecord ? View.GONE : View.VISIBLE);
        btnRecordState.setVisibility(bRecord ? View.GONE : View.VISIBLE);
        tvRecordTime.setVisibility(bRecord ? View.VISIBLE : View.GONE);
        if (!isTakePhotoMode) {
            btnCapture.setImageResource(bRecord ? R.mipmap.img_btn_recording : R.mipmap.img_btn_record);
        }
    }

    @Override
    public void onPreviewing() {
        // Called by PreviewController when frames are showing; the surface is made visible on the
        // UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setPreviewState(true);
            }
        });
    }

    /**
     * 生命周期
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Lifecycle calls are forwarded one-to-one so PreviewController can follow the screen's
        // state.
        PreviewController.getInstance().onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        PreviewController.getInstance().onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PreviewController.getInstance().onDestroy();
        UdpCommander.getInstance().setConnectListener(null);
        UdpReceiveParser.getInstance().setParseResultListener(null);
    }

    /**
     * Messages are ignored once the activity is finishing. Returning false lets
     * Handler.handleMessage run after this callback, as Handler.Callback defines.
     */
    private Handler mainHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (!isFinishing()) {
                switch (msg.what) {
                    case RECORD_START:
                        DDLog.w("录制开始");
                        tvRecordTime.setVisibility(View.VISIBLE);
                        setRecordState(true);
                        break;
                    case RECORDING:
                        String time = FormatUtil.getFormatTime(msg.arg1);
                        DDLog.i("录制时间：" + time + ",visible:" + tvRecordTime.getVisibility());
                        tvRecordTime.setText(time);
                        break;
                    case RECORD_STOP:
                        // The timer is set INVISIBLE and reset to 00:00:00, then
                        // setRecordState(false) sets it to GONE.
                        tvRecordTime.setVisibility(View.INVISIBLE);
                        tvRecordTime.setText("00:00:00");
                        setRecordState(false);
                        break;
                    case RECORD_ERROR:
                        // Shows a fixed text; the message string in msg.obj is not read here.
                        ToastUtil.showPositionBottom(MainActivity.this, "Record Failed");
                        setRecordState(false);
                        break;
                    default:
                        break;
                }
            }
            return false;
        }
    });


    /**
     * Always stores the landscape size. On a 1080x2340 panel held in portrait, heightPixels 2340
     * becomes screenWidth and widthPixels 1080 becomes screenHeight; in landscape the values are
     * already in that order.
     */
    private void initScreenSize() {
        int orientation = this.getResources().getConfiguration().orientation;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            GlobalState.screenWidth = metrics.heightPixels;
            GlobalState.screenHeight = metrics.widthPixels;
        } else {
            GlobalState.screenWidth = metrics.widthPixels;
            GlobalState.screenHeight = metrics.heightPixels;
        }
        DDLog.i("屏幕宽高:" + GlobalState.screenWidth + "," + GlobalState.screenHeight);
    }

    /**
     * Returns the manifest versionName for this package; if the lookup throws, it logs the trace
     * and shows "v1.0.0" instead.
     */
    private String getVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return "v1.0.0";
        }

    }
}
