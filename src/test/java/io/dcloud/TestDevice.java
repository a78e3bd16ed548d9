package io.dcloud;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

/** Sets up the device the app runs on, and does what Android does beside it. */
public class TestDevice {

	/** A phone with mounted storage, free space, readable phone state and a mobile network. */
	public static Application prepare() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		setNetwork(ConnectivityManager.TYPE_MOBILE);
		return app;
	}

	public static void setNetwork(int type) {
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Creates the service and lets bindService hand out its real binder. */
	public static <T extends Service> T bindable(Class<T> serviceClass) {
		Application app = RuntimeEnvironment.getApplication();
		T service = Robolectric.buildService(serviceClass).create().get();
		IBinder binder = service.onBind(new Intent(app, serviceClass));
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceClass), binder);
		return service;
	}

	/** Runs the main thread until the condition holds; false after the timeout. */
	public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
		}
		return condition.getAsBoolean();
	}

	/**
	 * Runs the code with Runtime.exit, on any thread, turned into a SecurityException, so a relaunch
	 * that ends the process does not end the test run; returns whether an exit was asked for.
	 */
	@SuppressWarnings("removal")
	public static boolean exitAsked(Runnable code) {
		boolean[] asked = new boolean[1];
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				asked[0] = true;
				throw new SecurityException("exit " + status);
			}
		});
		try {
			code.run();
		} catch (SecurityException e) {
			// the exit was asked for on this thread
		} finally {
			System.setSecurityManager(null);
		}
		return asked[0];
	}

	/** The WebView in a screen's views, or null. */
	public static android.webkit.WebView findWebView(android.view.View view) {
		if (view instanceof android.webkit.WebView) {
			return (android.webkit.WebView) view;
		}
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				android.webkit.WebView found = findWebView(group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
