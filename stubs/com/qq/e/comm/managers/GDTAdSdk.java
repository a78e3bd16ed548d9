/*
 * Stand-in for the "gdt" ad SDK (an ad service outside this project): it keeps the app key it was
 * started with and how often it was started.
 */
package com.qq.e.comm.managers;

import android.content.Context;

public class GDTAdSdk {
	public static String sAppKey;
	public static int sInitCount = 0;

	public static void init(Context context, String appKey) {
		sAppKey = appKey;
		sInitCount++;
	}
}
