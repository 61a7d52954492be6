/*
 * Process-wide setup that runs once before any activity. It stores the application context in
 * GlobalState, registers ActivityHelper for activity lifecycle callbacks, registers the network
 * state receiver and saves YuvFormatUtil's result as GlobalState.supportFormat. It then sets up
 * the player library with two decoders. getResources is overridden to hold the font scale at 1.0,
 * so system font-size settings never resize the app's text.
 */
package com.example.androidpcamera;

import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.multidex.MultiDexApplication;

import com.example.baselib.broadcast.NetworkStateReceiver;
import com.example.baselib.managers.ActivityHelper;
import com.example.baselib.state.GlobalState;
import com.example.baselib.utils.YuvFormatUtil;
import com.kk.taurus.exoplayer.ExoMediaPlayer;
import com.kk.taurus.ijkplayer.IjkPlayer;
import com.kk.taurus.playerbase.config.PlayerConfig;
import com.kk.taurus.playerbase.config.PlayerLibrary;
import com.kk.taurus.playerbase.entity.DecoderPlan;

public class MyApplication extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();

        GlobalState.applicationContext = this;
        registerActivityLifecycleCallbacks(ActivityHelper.getInstance());
        NetworkStateReceiver.getInstance().register(this);
        GlobalState.supportFormat = YuvFormatUtil.init();
        initPlayer();

    }

    private void initPlayer() {
        //播放器框架初始化
        PlayerLibrary.init(this);
        ExoMediaPlayer.init(this);
        IjkPlayer.init(this);
        // Plan id 1 is IjkPlayer and id 2 is ExoMediaPlayer; setDefaultPlanId(1) makes IjkPlayer
        // the default.
        PlayerConfig.addDecoderPlan(new DecoderPlan(1, IjkPlayer.class.getName(), "IjkPlayer"));
        PlayerConfig.addDecoderPlan(new DecoderPlan(2, ExoMediaPlayer.class.getName(),"ExoMediaPlayer"));
        PlayerConfig.setDefaultPlanId(1);
        PlayerConfig.setUseDefaultNetworkEventProducer(false);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        // Undoes the registration made in onCreate.
        NetworkStateReceiver.getInstance().unRegister(this);
    }

    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        if (res != null) {
            Configuration config = res.getConfiguration();
            // Checked on every call: a user scale such as 1.3 is reset to 1.0 and applied through
            // updateConfiguration, while at 1.0 nothing is changed.
            if (config.fontScale != 1.0f) {
                //非默认值
                config.fontScale = 1.0f;
                res.updateConfiguration(config, res.getDisplayMetrics());
            }
        }
        return res;
    }
}
