package io.dcloud.common.DHInterface;

import android.content.Context;

/**
 * The base of the runtime's managers, which the runtime hands to its plug-ins: each answers the
 * events sent to it, and can reach the others through processEvent.
 */
public abstract class AbsMgr implements IMgr {
	private final Context mContext;

	public AbsMgr(Context context) {
		mContext = context;
	}

	public Context getContext() {
		return mContext;
	}
}
