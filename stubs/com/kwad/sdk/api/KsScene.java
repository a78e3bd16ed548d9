/*
 * Stand-in for the "ks" ad SDK's scene: the ad slot to load.
 */
package com.kwad.sdk.api;

public class KsScene {
	public final long posId;

	private KsScene(long posId) {
		this.posId = posId;
	}

	public static class Builder {
		private final long posId;

		public Builder(long posId) {
			this.posId = posId;
		}

		public KsScene build() {
			return new KsScene(posId);
		}
	}
}
