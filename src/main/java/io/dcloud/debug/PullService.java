/*
 * Started service that copies the file named by the srcPath extra to destPath on a ThreadPool
 * single-thread task, and when DHFile.copyFile returns 1 deletes the directory holding the source.
 * Outcomes are only logged under the console tag.
 */
package io.dcloud.debug;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import io.dcloud.common.DHInterface.ICallBack;
import io.dcloud.common.adapter.io.DHFile;
import io.dcloud.common.util.ThreadPool;

import java.io.File;

/**
 * 将 srcPath 的文件复制到 destPath,完成后删除源文件所在目录
 */
public class PullService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is used only through startService.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Missing extras or empty paths are logged as a failure; a source that does not exist is
        // skipped without any log.
        if (intent == null || !intent.hasExtra("srcPath") || !intent.hasExtra("destPath")) {
            Log.i("console", "nativeApp pull fail");
        } else {
            String srcPath = intent.getStringExtra("srcPath");
            String destPath = intent.getStringExtra("destPath");
            if (TextUtils.isEmpty(srcPath) || TextUtils.isEmpty(destPath)) {
                Log.i("console", "nativeApp pull fail notPath");
            } else {
                File srcFile = new File(srcPath);
                if (srcFile.exists()) {
                    ThreadPool.self().addSingleThreadTask(new Runnable() {
                        @Override
                        public void run() {
                            int flag = DHFile.copyFile(srcPath, destPath, new ICallBack() {
                                @Override
                                public Object onCallBack(int pType, Object pArgs) {
                                    // Callback types other than 1 log their argument as text.
                                    if (pType != 1 && pArgs != null)
                                        Log.i("console", pArgs.toString());
                                    return null;
                                }
                            });
                            // Success deletes the whole parent directory of the source, not just
                            // the copied file.
                            if (flag == 1) {
                                DHFile.delete(srcFile.getParent());
                                Log.i("console", "nativeApp pull success");
                            } else
                                Log.i("console", "nativeApp pull fail");
                        }
                    });
                }
            }
        }
        // Start mode comes from the Service default.
        return super.onStartCommand(intent, flags, startId);
    }
}
