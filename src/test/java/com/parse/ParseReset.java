/*
 * Tears down Parse's static setup through Parse.destroy, and resets its plugin registries directly
 * when destroy throws.
 */
package com.parse;

/** Parse keeps static state, and every Robolectric test creates the Application again. */
public final class ParseReset {
	public static void reset() {
		try {
			Parse.destroy();
		} catch (RuntimeException e) {
			ParseCorePlugins.getInstance().reset();
			ParsePlugins.reset();
		}
	}
}
