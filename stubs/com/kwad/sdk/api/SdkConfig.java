/*
 * Stand-in for the "ks" ad SDK's configuration (an ad service outside this project).
 */
package com.kwad.sdk.api;

/**
 * Builder values copied unchecked; KsAdSDK.init in these stubs rejects a null or empty appId.
 */
public class SdkConfig {
	public final String appId;
	public final String appName;
	public final boolean showNotification;

	private SdkConfig(Builder b) {
		appId = b.appId;
		appName = b.appName;
		showNotification = b.showNotification;
	}

	public static class Builder {
		private String appId;
		private String appName;
		private boolean showNotification;

		public Builder appId(String appId) {
			this.appId = appId;
			return this;
		}

		public Builder appName(String appName) {
			this.appName = appName;
			return this;
		}

		public Builder showNotification(boolean show) {
			this.showNotification = show;
			return this;
		}

		public SdkConfig build() {
			return new SdkConfig(this);
		}
	}
}
