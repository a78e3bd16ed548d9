/*
 * Android bound service whose binder keeps the ip, port and root path from binding, and creates,
 * reuses or resets a PullManager for a connection. Clients call connect first; sendMessage and
 * sendLog do nothing until a manager exists.
 */
package io.dcloud.debug;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.io.File;

public class WebSocketService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        String ip = intent.getStringExtra("ip");
        String port = intent.getStringExtra("port");
        File externalFilesDir = getExternalFilesDir(null);
        // The root path is the parent of the app's external files directory, not that directory
        // itself.
        String rootPath = externalFilesDir.getParentFile().getPath();
        return new WSBinder(this, ip, port, rootPath);
    }

    public static class WSBinder extends Binder {

        private Context context;
        private String rootPath;
        private String ip;
        private String port;
        private PullManager manager;

        public WSBinder(Context context, String ip, String port, String rootPath) {
            this.context = context;
            this.ip = ip;
            this.port = port;
            this.rootPath = rootPath;
        }

        public void connect(String ip, String port, WSBinderListener listener) {
            if (ip == null || port == null) {
                // Code 2 means a missing ip or port.
                listener.fail(2, "ip或者port不能为空");
                return;
            }
            // Compares against the ip and port given at bind time, since connect never updates
            // these fields. A matching, connected manager is kept and only gets the new listener.
            if (ip.equals(this.ip) && port.equals(this.port)) {
                if (manager != null && manager.isConnection()) {
                    manager.setListener(listener);
                    return;
                }
            } else if (manager != null) {
                // ip或者port变化了
                manager.reset();
            }
            // Reached on changed values, or on matching values without a connected manager.
            manager = new PullManager(context, ip, port, rootPath, listener);
            manager.execute();
        }

        public void reset() {
            if (manager != null) {
                manager.reset();
                // Clearing the field turns later sends into no-ops until connect runs again.
                manager = null;
            }
        }

        public void sendMessage(String msg) {
            if (manager != null) {
                manager.send(msg);
            }
        }

        public void sendLog(String msg) {
            if (manager != null) {
                manager.sendLog(msg);
            }
        }

    }

    public interface WSBinderListener {
        void success(String projectName);

        void fail(int code, String message);

        void reload(String projectName, String key, String fileName);
    }

}
