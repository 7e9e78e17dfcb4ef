// Stand-in for Google Play services (no registry here serves it): only what this app calls.
package com.google.android.gms.maps.model;

public final class CircleOptions {
	public LatLng center;
	public double radius;
	/**
	 * Width and stroke colour start at 0 here, unlike the library's 10 pixels and black.
	 */
	public float strokeWidth;
	public int strokeColor;
	public int fillColor;

	public CircleOptions center(LatLng center) {
		this.center = center;
		return this;
	}

	public CircleOptions radius(double radius) {
		this.radius = radius;
		return this;
	}

	public CircleOptions strokeWidth(float strokeWidth) {
		this.strokeWidth = strokeWidth;
		return this;
	}

	public CircleOptions strokeColor(int strokeColor) {
		this.strokeColor = strokeColor;
		return this;
	}

	public CircleOptions fillColor(int fillColor) {
		this.fillColor = fillColor;
		return this;
	}
}
