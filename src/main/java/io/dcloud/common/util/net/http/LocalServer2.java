/*
 * Links the app to a debugging WebSocket service: start binds the service with the ip and port,
 * and the returned binder opens the connection with this object as its listener. While a binder is
 * held, console log lines are forwarded through it. Connection results come back through success
 * and fail, where a code-3 failure schedules a timed rebind that reuses the same start path.
 * Remote commands arrive through reload and are turned into manager events, a process restart, or
 * a broadcast that starts script debugging.
 */
package io.dcloud.common.util.net.http;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.taobao.weex.WXEnvironment;

import io.dcloud.EntryProxy;
import io.dcloud.common.DHInterface.AbsMgr;
import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.IMgr;
import io.dcloud.common.adapter.util.PlatformUtil;
import io.dcloud.common.util.AppConsoleLogUtil;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.PdrUtil;
import io.dcloud.debug.WebSocketService;

public class LocalServer2 implements IServer, WebSocketService.WSBinderListener {
    private AbsMgr mNetMgr = null;
    private String ip;
    private String port;
    private Activity context;
    private WebSocketService.WSBinder binder;
    /**
     * Retries left after code-3 failures; success restores it to 10, so ten failures in a row each
     * schedule a retry and the eleventh only resets the binder.
     */
    private int countOfReconnect = 10;//  断线重连尝试次数
    /**
     * Pending five-second retry timer; it is null when no retry is waiting, and it is cleared by
     * success and stop.
     */
    private CountDownTimer countDownTimer;
    /**
     * Kept so that stop and the retry path can unbind the same connection that start bound.
     */
    private ServiceConnection connection;

    public LocalServer2(AbsMgr superMgr, Activity context, String ip, String port) {
        mNetMgr = superMgr;
        this.context = context;
        this.ip = ip;
        this.port = port;
    }

    @Override
    public void start() {
        // The service is addressed by class name, and ip and port go both as extras and as
        // arguments to connect once the binder arrives.
        Intent intent = new Intent();
        intent.setClassName(mNetMgr.getContext(), "io.dcloud.debug.WebSocketService");
        intent.putExtra("ip", ip);
        intent.putExtra("port", port);
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The binder is cast directly, so this only works when the service runs in the
                // same process and returns its own WSBinder.
                binder = (WebSocketService.WSBinder) service;
                binder.connect(ip, port, LocalServer2.this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                binder = null;
            }
        };
        mNetMgr.getContext().bindService(intent, connection, Context.BIND_AUTO_CREATE);
        // The watcher sends nothing while binder is null, so log lines written before the service
        // connects or after it disconnects are dropped.
        AppConsoleLogUtil.setWatcher(new AppConsoleLogUtil.DCAPPLogWatcher() {
            @Override
            public void i(String tag, String string) {
                if (binder != null) {
                    binder.sendLog(String.format("%s :%s", tag, string));
                }
            }
        });
    }

    @Override
    public void stop() {
        // The timer is cancelled first so that a pending retry cannot rebind after the service has
        // been released.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        if (connection != null) {
            mNetMgr.getContext().unbindService(connection);
        }
        AppConsoleLogUtil.setWatcher(null);
    }

    @Override
    public void success(String msg) {
        Log.d("aaa", "success()连接成功");
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        // A successful connection restores the full retry budget for later drops.
        countOfReconnect = 10;
    }

    @Override
    public void fail(int code, String msg) {
        // Codes 2 and 4 only tell the user; code 3 retries; any other code is ignored.
        switch (code) {
            case 2:
            case 4:
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                Log.d("aaa", "fail()" + msg);
                break;
            case 3:
                Log.d("aaa", "fail() 连接失败");
                if (countOfReconnect == 0) {
                    binder.reset();
                } else {
                    //尝试重新连接
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // Interval and total are both five seconds, so onTick does no work and
                            // onFinish fires once after the delay; creating it on the main looper
                            // gives its callbacks a thread with a looper.
                            countDownTimer = new CountDownTimer(5 * 1000L, 5 * 1000L) {
                                @Override
                                public void onTick(long millisUntilFinished) {

                                }

                                @Override
                                public void onFinish() {
                                    // The budget shrinks only when a retry actually runs, not when
                                    // the failure is reported.
                                    countOfReconnect--;
                                    binder.reset();
                                    // Without an address there is nothing to reconnect to, so the
                                    // binder is reset but the service stays bound.
                                    if (ip != null && port != null) {
                                        // The old binding is released before start() binds the
                                        // service again.
                                        mNetMgr.getContext().unbindService(connection);
                                        LocalServer2.this.start();
                                    }
                                }
                            };
                            countDownTimer.start();
                        }
                    });
                }
                break;
        }
    }

    @Override
    public void reload(String operate, String platform, String param) {
        switch (operate) {
            // Each branch that touches managers posts to the main looper, since this callback may
            // arrive on the service's thread.
            case "reload":
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mNetMgr.processEvent(IMgr.MgrType.AppMgr, 27, null);
                    }
                });
                break;
            case "restart":
                // 重启启动
                IApp app = (IApp) EntryProxy.getInstnace().getCoreHandler().dispatchEvent(IMgr.MgrType.AppMgr, 28, BaseInfo.sDefaultBootApp);
                String firstClzUrl = (String) EntryProxy.getInstnace().getCoreHandler().dispatchEvent(IMgr.MgrType.WindowMgr, 81, app);
                Intent mStartActivity = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

                // The extra is set on the current activity's intent, and putExtras below copies
                // all of those extras into the launch intent.
                if (!PdrUtil.isEmpty(firstClzUrl)) {
                    context.getIntent().putExtra("load_dex_direct_info", firstClzUrl);
                }
                mStartActivity.putExtras(context.getIntent());
                // NEW_TASK together with CLEAR_TOP starts the app fresh instead of stacking on the
                // old task.
                mStartActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(mStartActivity);
                // The process exits right after the launch request, so the new activity comes up
                // in a new process.
                Runtime.getRuntime().exit(0);
                break;
            case "current":
                if (TextUtils.isEmpty(param)) {
                    // 不处理
                } else {
                    // A leading slash is dropped, so "/pages/index" is sent as "pages/index".
                    if (param.startsWith("/")) {
                        param = param.substring(1);
                    }
                    final String finalParam = param;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // 刷新当前页面
                            mNetMgr.processEvent(IMgr.MgrType.WindowMgr, 14, finalParam);
                        }
                    });
                }
                break;
            case "debug":
                // Debug info is required, because the broadcast and the devtool setup both take
                // it.
                if (PdrUtil.isEmpty(param))
                    return;
                Intent intent = new Intent("WEEX_DEBUG_START_WAITING_CONNECT");
                intent.putExtra("debugging_info", param);
                LocalBroadcastManager.getInstance(WXEnvironment.getApplication()).sendBroadcast(intent);
                // The devtool class is invoked by reflection, so this compiles and runs even when
                // that feature is not packaged.
                PlatformUtil.invokeMethod("io.dcloud.feature.weex.WeexDevtoolImpl", "initDebugEnvironment", null, new Class[]{Application.class, String.class}, new Object[]{context.getApplication(), param});
                break;
        }
    }
}
