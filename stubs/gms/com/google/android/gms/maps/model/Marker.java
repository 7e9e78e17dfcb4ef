// Stand-in for Google Play services (no registry here serves it): only what this app calls.
// Its fields are public so that a run can read it and move it as a drag would.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
	private final List<Marker> map;
	public LatLng position;
	public String title;
	public String snippet;
	public BitmapDescriptor icon;
	public boolean draggable;
	public boolean infoWindowShown;

	public Marker(List<Marker> map, MarkerOptions options) {
		this.map = map;
		position = options.position;
		title = options.title;
		snippet = options.snippet;
		icon = options.icon;
		draggable = options.draggable;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}

	public boolean isDraggable() {
		return draggable;
	}

	public void setDraggable(boolean draggable) {
		this.draggable = draggable;
	}

	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
	}

	/**
	 * Only sets the flag and asks no InfoWindowAdapter for a view, unlike the library, which
	 * renders the window through the adapter.
	 */
	public void showInfoWindow() {
		infoWindowShown = true;
	}

	public void hideInfoWindow() {
		infoWindowShown = false;
	}

	public void remove() {
		map.remove(this);
	}
}
