package io.dcloud.common.adapter.util;

import java.lang.reflect.Method;

/**
 * Calls optional helpers by name, so the app runs whether or not they are packed in.
 */
public class InvokeExecutorHelper {

	public static final InvokeExecutorHelper QHPushHelper = new InvokeExecutorHelper(
			"io.dcloud.feature.push.PushHelper");

	private final String mClassName;

	private InvokeExecutorHelper(String className) {
		mClassName = className;
	}

	/** Calls the helper's static method; null when the helper or the method is missing. */
	public Object invoke(String method, Class<?>[] types, Object... args) {
		try {
			Method m = Class.forName(mClassName).getMethod(method, types);
			return m.invoke(null, args);
		} catch (Exception e) {
			Logger.d("InvokeExecutorHelper", mClassName + "." + method + " : " + e);
			return null;
		}
	}

	/** Same, finding the method by its name and number of arguments. */
	public Object invoke(String method, Object... args) {
		try {
			for (Method m : Class.forName(mClassName).getMethods()) {
				if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
					return m.invoke(null, args);
				}
			}
		} catch (Exception e) {
			Logger.d("InvokeExecutorHelper", mClassName + "." + method + " : " + e);
		}
		return null;
	}
}
