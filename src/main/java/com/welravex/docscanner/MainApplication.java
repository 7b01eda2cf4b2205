/*
 * Sets up app-wide services once per process start. In order it fills default preference values,
 * sets up analytics, configures the feedback screen and starts the monitoring plugins. It then
 * lowers the monitoring log level to errors and, last, asks the patch manager to check for and
 * load a new patch. Each step runs synchronously on the main thread while the process is created.
 */
package com.welravex.docscanner;

import android.app.Application;
import android.content.Context;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.ha.adapter.AliHaAdapter;
import com.alibaba.ha.adapter.AliHaConfig;
import com.alibaba.ha.adapter.Plugin;
import com.alibaba.ha.adapter.service.tlog.TLogLevel;
import com.alibaba.ha.adapter.service.tlog.TLogService;
import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.alibaba.sdk.android.feedback.util.ErrorCode;
import com.alibaba.sdk.android.feedback.util.FeedbackErrorCallback;
import com.alibaba.sdk.android.man.MANService;
import com.alibaba.sdk.android.man.MANServiceProvider;
import com.taobao.sophix.SophixManager;

import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class MainApplication extends Application {
    /**
     * Tag for this class's log lines, including the error log in configureFeedback.
     */
    private static String TAG = "MainApplication";

    @Override
    public void onCreate() {
        super.onCreate();

        Log.i(TAG, "start MainApplication");


        // With readAgain false, defaults are written only if they were never applied before, so
        // values the user changed survive restarts.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        //MAN初始化
        configureAnalytics();

        configureFeedback();

        configureAliHa();

        // Runs after the monitoring start, limiting its log service to error level.
        TLogService.updateLogLevel(TLogLevel.ERROR);
        // Runs after every other service is configured.
        SophixManager.getInstance().queryAndLoadNewPatch();
    }

    private void configureAnalytics() {
        MANService manService = MANServiceProvider.getService();
        manService.getMANAnalytics().turnOnDebug();
        manService.getMANAnalytics().init(this, getApplicationContext());
        manService.getMANAnalytics().setAppVersion("2.0.0");
    }

    /**
     * Registers the error and leave callbacks before init, then sets extra info and display
     * options for the feedback screen.
     */
    private void configureFeedback() {
        /**
         * 这个方法可以添加多个error回调。所有error回调都会被调用
         */
        FeedbackAPI.addErrorCallback(new FeedbackErrorCallback() {
            @Override
            public void onError(Context context, String errorMessage, ErrorCode errorCode) {
                // Shows each feedback error as a short toast in the context the library passes in.
                Toast.makeText(context,
                        "ErrMsg is: " + errorMessage,
                        Toast.LENGTH_SHORT).show();
            }
        });
        // The leave callback only writes a debug log and returns null.
        FeedbackAPI.addLeaveCallback(new Callable<Object>() {

            @Override
            public Object call() throws Exception {
                Log.d("MainApplication", "custom leave callback");
                return null;
            }

        });
        //阿里百川反馈plugin初始化
        FeedbackAPI.init(this);

        //添加应用拓展信息
        JSONObject jsonObject = new JSONObject();
        // The extension info sent with feedback is two fixed key/string pairs. If building it
        // fails, the error is logged and the partly filled object is still set.
        try {
            jsonObject.put("loginTime", "登录时间");
            jsonObject.put("visitPath", "登陆，关于，反馈");
        } catch (JSONException e) {
            TLogService.loge("docscanner", TAG, e);
        }
        FeedbackAPI.setAppExtInfo(jsonObject);

        //设置反馈页面全屏半透明
        FeedbackAPI.setTranslucent(true);

        //设置反馈页面的后退按钮图标
        FeedbackAPI.setBackIcon(R.drawable.ic_leftarrow24);

        //设置反馈列表界面回复内容字号
        FeedbackAPI.setHistoryTextSize(18);

        //设置反馈页面标题的高度。（单位为像素）
        FeedbackAPI.setTitleBarHeight(112);

    }

    /**
     * Plugins are registered before start(config). The boolean result of start is only logged; a
     * false result does not stop the app.
     */
    private void configureAliHa() {
        //设置参数方式启动
        AliHaConfig config = new AliHaConfig();
        config.appKey = "YOUR_APP_KEY";
        config.appVersion = "1.0.0";
        config.appSecret = "YOUR_APP_SECRET";
        config.channel = "xiaomi";
        config.userNick = null; // 如果要跟踪用户数，请取这个值
        config.application = this;
        config.context = getApplicationContext();
        config.isAliyunos = false;
        config.rsaPublicKey = "YOUR_RSA_PUBLIC_KEY"; // 插件所需的RSA公钥


        // 开通tlog插件
        AliHaAdapter.getInstance().addPlugin(Plugin.tlog);

        // 开通apm插件
        AliHaAdapter.getInstance().addPlugin(Plugin.apm);

        // 开通crashreporter插件
        AliHaAdapter.getInstance().addPlugin(Plugin.crashreporter);

        // 开通openDebug
        AliHaAdapter.getInstance().openDebug(true);

        boolean ret = AliHaAdapter.getInstance().start(config);
        if (ret) {
            // crashreporter插件安装成功
            Log.i(TAG, "crashreporter success");
        } else {
            Log.i(TAG, "crashreporter fail");
        }
    }
}
