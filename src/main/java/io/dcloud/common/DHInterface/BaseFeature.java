package io.dcloud.common.DHInterface;

import java.util.ArrayList;

/**
 * A feature of the web runtime, which its pages call. The runtime's feature manager starts it with
 * the class names of the modules configured for it; they are loaded on first use, in that order.
 */
public class BaseFeature {
	/** A module that a feature hands its calls to. */
	public static class BaseModule {
	}

	public AbsMgr mFeatureMgr;
	protected String mFeatureName;
	private String[] mModuleNames = new String[0];
	private ArrayList<BaseModule> mModules;

	public void init(AbsMgr featureMgr, String featureName, String[] moduleNames) {
		mFeatureMgr = featureMgr;
		mFeatureName = featureName;
		mModuleNames = moduleNames != null ? moduleNames : new String[0];
		mModules = null;
	}

	/** The modules whose classes could be loaded. */
	public synchronized ArrayList<BaseModule> loadModules() {
		if (mModules == null) {
			mModules = new ArrayList<BaseModule>();
			for (String name : mModuleNames) {
				try {
					mModules.add((BaseModule) Class.forName(name).getDeclaredConstructor().newInstance());
				} catch (Exception e) {
					// a module that is not packed in
				}
			}
		}
		return mModules;
	}
}
