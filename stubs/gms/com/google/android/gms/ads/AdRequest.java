// Stand-in for Google Play services (no registry here serves it): only what this app calls.
package com.google.android.gms.ads;

public final class AdRequest {
	public static final class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
