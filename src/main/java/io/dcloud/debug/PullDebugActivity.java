/*
 * Shows a splash-style screen while the app syncs debug resources, and then relaunches it. On
 * Android 9 and below it first gets the storage write permission through dialogs and the settings
 * screen. runPullService then binds WebSocketService with the launch intent's extras and asks the
 * binder to connect to the given ip and port, with this activity as listener. The service reports
 * back through success, fail and reload: the first two show text, and reload either restarts the
 * process or reloads code in place before returning to PandoraEntry. mHandler moves these
 * callbacks onto the main thread.
 */
package io.dcloud.debug;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import io.dcloud.PandoraEntry;
import io.dcloud.PdrR;
import io.dcloud.common.DHInterface.ICallBack;
import io.dcloud.common.util.AppRuntime;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.feature.internal.splash.SplashViewDBackground;
import io.dcloud.feature.localsr.R;

public class PullDebugActivity extends FragmentActivity implements WebSocketService.WSBinderListener {
    /**
     * Set in onServiceConnected and cleared on disconnect; reload checks it before sending a log.
     */
    private WebSocketService.WSBinder binder;
    /**
     * The current binding; each runPullService replaces it, and onDestroy unbinds it.
     */
    private ServiceConnection connection;
    TextView msgText;
    /**
     * Intent last used to start the pull, reused when permission is granted later.
     */
    Intent pIntent;
    private static final int WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE = 2;
    /**
     * True while the user has been sent to app settings, so onResume rechecks the permission once
     * on return.
     */
    boolean isGuidePs = false;
    /**
     * Created on the main thread together with the activity, so posted Runnables run there and may
     * touch views.
     */
    Handler mHandler = new Handler();
    private CountDownTimer countDownTimer;
    /**
     * Debug app id from the launch intent, passed to AppRuntime.restartWeex.
     */
    String appid="";
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout comes first so that msgText exists when runPullService sets the loading text.
        initLayout();
        checkPullService();
        // Read after the bind is requested; the value is only used later in reload, and
        // onNewIntent does not refresh it.
        appid=getIntent().getStringExtra("appid");
    }

    private void checkPullService() {
        pIntent = getIntent();
        //android9以上不需要动态申请读写权限
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            // android9及以下版本
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                applyPsDialog(this);
            } else {
                runPullService(pIntent);
            }
        } else {
            runPullService(pIntent);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so checkPullService and later relaunches use the new extras,
        // such as a new ip and port.
        setIntent(intent);
        checkPullService();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Handles the return from the settings screen opened by guideOpenPsDialog; the flag is
        // cleared first so the check runs once per visit.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            if (isGuidePs) {
                isGuidePs = false;
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    msgText.setText(getString(R.string.dcloud_debug_permission_obtained));
                } else {
                    msgText.setText(getString(R.string.dcloud_debug_permission_not_obtained));
                    // Still denied, so the user is pointed back toward settings.
                    guideOpenPsDialog(this);
                }
            }
        }
    }

    private void initLayout() {
        Window window = getWindow();
        // API 19 to 25 hides the status bar with FLAG_FULLSCREEN. Above 25, content is laid out
        // under a transparent status bar. From API 28, once window insets exist, the window also
        // goes fullscreen and extends into display cutouts on the short edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            WindowManager.LayoutParams winParams = window.getAttributes();
            winParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            window.setAttributes(winParams);
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            int option = window.getDecorView().getSystemUiVisibility();
            option |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            option |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            window.getDecorView().setSystemUiVisibility(option);
            window.setStatusBarColor(Color.TRANSPARENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && window.getDecorView().getRootWindowInsets() != null) {
                WindowManager.LayoutParams winParams = window.getAttributes();
                winParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                winParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                window.setAttributes(winParams);
            }
        }
        // The host app's name string and icon drawable are looked up by name through PdrR.
        SplashViewDBackground splashView = new SplashViewDBackground(this, null, getString(PdrR.getInt(this, "string", "app_name")), false);
        Bitmap logo = BitmapFactory.decodeResource(this.getResources(), PdrR.getInt(this, "drawable", "icon"));
        splashView.setImageBitmap(logo);
        LayoutInflater inflater = LayoutInflater.from(PullDebugActivity.this);
        View dlayout = inflater.inflate(R.layout.dcloud_pull_activity_layout, null);
        msgText = dlayout.findViewById(R.id.pull_msg);
        TextView pn = null;
        // Keeps the last TextView child of the splash view; one must exist, because its layout
        // params are read below.
        for (int i = 0; i < splashView.getChildCount(); i++) {
            View v = splashView.getChildAt(i);
            if (v instanceof TextView) {
                pn = (TextView) v;
            }
        }
        RelativeLayout.LayoutParams lnp = (RelativeLayout.LayoutParams) pn.getLayoutParams();
        // The message block is centered and placed below that TextView, with the same top margin.
        RelativeLayout.LayoutParams layParam = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layParam.addRule(RelativeLayout.CENTER_IN_PARENT);
        layParam.addRule(RelativeLayout.BELOW, pn.getId());
        layParam.topMargin = lnp.topMargin;
        splashView.addView(dlayout, layParam);
        setContentView(splashView);
    }

    private void runPullService(Intent intent) {
        runPullLoading();
        String ip = intent.getStringExtra("ip");
        String port = intent.getStringExtra("port");
        // The copy keeps every extra of the launch intent for the service; only the target class
        // changes.
        Intent in = new Intent(intent);
        in.setClassName(this, "io.dcloud.debug.WebSocketService");
        ServiceConnection oldConnection = connection;
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The cast only holds when the service runs in this process and returns its
                // WSBinder.
                binder = (WebSocketService.WSBinder) service;
                binder.connect(ip, port, PullDebugActivity.this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                binder = null;
            }
        };
        // The new binding is made before the old one is released, so the service always keeps at
        // least one binding and is not torn down between them.
        bindService(in, connection, Context.BIND_AUTO_CREATE);
        if (oldConnection != null) {
            unbindService(oldConnection);
        }
    }

    private void runPullLoading() {
        if (msgText != null) {
            msgText.setText("资源同步中...");
        }
    }

    // 申请弹窗
    private void applyPsDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        AlertDialog dialogInfo = builder.create();
        dialogInfo.setTitle(getString(R.string.dcloud_debug_tips));
        // Outside touches, cancel and the back key (which the key listener consumes) cannot close
        // it; only the OK button does.
        dialogInfo.setCanceledOnTouchOutside(false);
        dialogInfo.setCancelable(false);
        dialogInfo.setMessage(getString(R.string.dcloud_debug_warning_tips));
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == AlertDialog.BUTTON_POSITIVE) {
                    // The result arrives in onRequestPermissionsResult under request code 2.
                    ActivityCompat.requestPermissions(PullDebugActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE);
                    if (msgText != null) {
                        msgText.setText(R.string.dcloud_debug_apply_permission_ing);
                    }
                    dialog.dismiss();
                }
            }
        };
        dialogInfo.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // 返回true，拦截后续操作
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                // 默认false，后续交给系统操作
                return false;
            }
        });
        dialogInfo.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.dcloud_debug_ok),
                listener); // 添加确定按钮
        dialogInfo.show();
    }

    // 引导用户开启存储空间读写权限弹窗
    private void guideOpenPsDialog(final Context context) {

        Log.i("console", "nativeApp pull fail");
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        AlertDialog dialogInfo = builder.create();
        dialogInfo.setTitle(getString(R.string.dcloud_debug_tips));
        dialogInfo.setCanceledOnTouchOutside(false);
        dialogInfo.setCancelable(false);
        dialogInfo.setMessage(getString(R.string.dcloud_debug_guide));
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == AlertDialog.BUTTON_POSITIVE) {
                    // Lets onResume recheck the permission when the user comes back from settings.
                    isGuidePs = true;
                    Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                    intent.setData(Uri.fromParts("package", context.getPackageName(), null));
                    startActivity(intent);
                    dialog.dismiss();
                }
            }
        };
        dialogInfo.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // 返回true，拦截后续操作
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                // 默认false，后续交给系统操作
                return false;
            }
        });
        dialogInfo.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.dcloud_debug_go_to_settings),
                listener); // 添加确定按钮
        dialogInfo.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // If granted, the pull starts with the saved intent. If denied while a rationale is still
        // allowed, the request dialog shows again. If denied with no rationale, as after the user
        // chose not to be asked again, the user is sent to app settings.
        if ((requestCode == WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE) && (permissions != null) && (permissions.length > 0)) {
            for (int i = 0; i < permissions.length; i++) {
                String p = permissions[i];
                if (p.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        //已授权
                        runPullService(pIntent);
                    } else {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            // 已拒绝
                            applyPsDialog(this);
                        } else {
                            // 拒绝并点了禁止提示
                            Log.i("console", "nativeApp pull fail");
                            guideOpenPsDialog(this);
                        }
                    }
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void overridePendingTransition(int enterAnim, int exitAnim) {
        // Ignores the requested animations and always passes 0, 0, so no transition started here
        // is animated.
        super.overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the binding made by the latest runPullService.
        if (this.connection != null) {
            unbindService(connection);
        }
    }

    @Override
    public void success(String msg) {
        String str = msg;
        // Posted through mHandler so the view is only touched on the main thread, whichever thread
        // the service calls from.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                msgText.setText(str);
            }
        });

    }

    @Override
    public void fail(int code, String msg) {
        final String str = msg;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The code is not used; only the message is shown.
                msgText.setText(str);
            }
        });
    }

    /**
     * Only restart and reload are handled; other types, such as current or debug, pass through
     * with no effect here.
     */
    @Override
    public void reload(String type, final String projectType, String fileItem) {
        switch (type) {
            case Constant.REFRESH_TYPE_RESTART:
                // After one second, sends APPLICATION_STARTED to the debugger if the binder is
                // alive. It then relaunches PandoraEntry in a new task with this intent's extras
                // and ends the process with status 0.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (binder != null && binder.isBinderAlive()) {
                            binder.sendLog(Constant.APPLICATION_STARTED);
                        }
                        Intent intent = new Intent(PullDebugActivity.this, PandoraEntry.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtras(getIntent());
                        startActivity(intent);
                        Runtime.getRuntime().exit(0);
                    }
                }, 1000);
                break;
            case Constant.REFRESH_TYPE_RELOAD:
                // Runs on the calling thread before any of the steps below are posted.
                AppRuntime.loadDex(getApplication());
                // The start log is sent after one second, whichever branch below runs.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (binder != null && binder.isBinderAlive()) {
                            binder.sendLog(Constant.APPLICATION_STARTED);
                        }
                    }
                }, 1000);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // UniApp restarts its runtime in place for appid; the callback relaunches
                        // PandoraEntry with debug_restart set and finishes this activity.
                        if (projectType.equals(Constant.PROJECT_TYPE_UNIAPP)) {
                            BaseInfo.isFirstRun = false;

                            //将当前调试的appid传入
                            AppRuntime.restartWeex(getApplication(), new ICallBack() {
                                @Override
                                public Object onCallBack(int pType, Object pArgs) {
                                    Intent intent = new Intent(PullDebugActivity.this, PandoraEntry.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.putExtra("debug_restart",true);
                                    intent.putExtras(getIntent());
                                    startActivity(intent);
                                    finish();
                                    return null;
                                }
                            }, appid);

                            // Fallback: if after three seconds this activity is neither finishing
                            // nor destroyed, so the callback has not finished it, the app
                            // relaunches and exits the process as restart does. onTick does
                            // nothing because the interval equals the total.
                            countDownTimer = new CountDownTimer(3000, 3000) {
                                @Override
                                public void onTick(long millisUntilFinished) {

                                }

                                @Override
                                public void onFinish() {
                                    if (!isFinishing() && !isDestroyed()) {
                                        Intent intent = new Intent(PullDebugActivity.this, PandoraEntry.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                                | Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.putExtras(getIntent());
                                        startActivity(intent);
                                        Runtime.getRuntime().exit(0);
                                    }
                                }
                            };
                            countDownTimer.start();
                        } else {
                            // Other project types just relaunch PandoraEntry and finish, keeping
                            // the process.
                            Intent intent = new Intent(PullDebugActivity.this, PandoraEntry.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtras(getIntent());
                            startActivity(intent);
                            finish();
                        }
                    }
                });
                break;
        }
    }

}
