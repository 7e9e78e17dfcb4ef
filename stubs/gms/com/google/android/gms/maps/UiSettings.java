// Stand-in for Google Play services (no registry here serves it): only what this app calls.
package com.google.android.gms.maps;

public final class UiSettings {
	public boolean tiltGesturesEnabled = true;
	public boolean rotateGesturesEnabled = true;

	public void setTiltGesturesEnabled(boolean enabled) {
		tiltGesturesEnabled = enabled;
	}

	public void setRotateGesturesEnabled(boolean enabled) {
		rotateGesturesEnabled = enabled;
	}
}
