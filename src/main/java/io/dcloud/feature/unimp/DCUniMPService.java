package io.dcloud.feature.unimp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

/**
 * The service a mini program's screen binds: what the mini program sends reaches the host's
 * UniMPManager through it.
 */
public class DCUniMPService extends Service {
	/** The host app's process and its service, restarted when the process is gone. */
	public static String sProcessName;
	public static String sHostServiceName = DCUniMPService.class.getName();

	public class ServerBinder extends Binder {
		public void callBack(String type, Bundle data) {
			UniMPManager.getInstance().onServerCallBack(type, data);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServerBinder();
	}

	public static void startHostService(Context context, String serviceName) {
		context.startService(new Intent().setClassName(context, serviceName));
	}
}
