// Stand-in for Google Play services (no registry here serves it): only what this app calls.
// Names the icon instead of holding a bitmap: a drawable resource, or a default marker's hue.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
	public final int resourceId;
	public final float hue;

	BitmapDescriptor(int resourceId, float hue) {
		this.resourceId = resourceId;
		this.hue = hue;
	}
}
