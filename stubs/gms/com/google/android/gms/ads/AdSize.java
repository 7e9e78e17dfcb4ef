// Stand-in for Google Play services (no registry here serves it): only what this app calls.
package com.google.android.gms.ads;

public final class AdSize {
	/**
	 * Holds no width or height, unlike the library's BANNER of 320 by 50 dp.
	 */
	public static final AdSize BANNER = new AdSize();
}
