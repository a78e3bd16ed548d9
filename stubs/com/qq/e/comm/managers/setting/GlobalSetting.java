/*
 * Stand-in for the "gdt" ad SDK's settings: it keeps the personalised-ad state (0 on, 1 off).
 */
package com.qq.e.comm.managers.setting;

public class GlobalSetting {
	public static Integer sPersonalizedState;

	public static void setPersonalizedState(int state) {
		sPersonalizedState = state;
	}
}
