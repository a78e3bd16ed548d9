package io.dcloud.common.DHInterface;

import android.content.Context;
import android.os.Bundle;

/** A feature whose methods the pages call by name, started with the runtime's activity. */
public class StandardFeature extends BaseFeature {
	protected Context mApplicationContext;

	public void onStart(Context pContext, Bundle pSavedInstanceState, String[] pRuntimeArgs) {
		mApplicationContext = pContext.getApplicationContext();
	}
}
