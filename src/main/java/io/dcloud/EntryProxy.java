package io.dcloud;

import io.dcloud.common.DHInterface.ICore;

/** The runtime's entry, holding the core that the runtime started. */
public class EntryProxy {
	private static EntryProxy sInstance;
	private final ICore mCoreHandler;

	private EntryProxy(ICore core) {
		mCoreHandler = core;
	}

	/** Called by the runtime once its core runs. */
	public static EntryProxy init(ICore core) {
		sInstance = new EntryProxy(core);
		return sInstance;
	}

	public static EntryProxy getInstnace() {
		return sInstance;
	}

	public ICore getCoreHandler() {
		return mCoreHandler;
	}
}
