/*
 * Stand-in for the one-tap login SDK's callback (a sign-in service outside this project).
 */
package com.g.gysdk;

public interface GyCallBack {
	void onSuccess(GYResponse response);

	void onFailed(GYResponse response);
}
