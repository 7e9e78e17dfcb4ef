// Stand-in for Google Play services (no registry here serves it): only what this app calls.
// Keeps the markers, circles, camera and listeners that the app sets, in public fields, so that a
// run can read them and act as the user through the listeners.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMapLongClickListener {
		void onMapLongClick(LatLng point);
	}

	public interface OnMarkerDragListener {
		void onMarkerDragStart(Marker marker);

		void onMarkerDrag(Marker marker);

		void onMarkerDragEnd(Marker marker);
	}

	public final List<Marker> markers = new ArrayList<Marker>();
	public final List<CircleOptions> circles = new ArrayList<CircleOptions>();
	public CameraPosition camera;
	public boolean myLocationEnabled;
	public InfoWindowAdapter infoWindowAdapter;
	public OnMarkerClickListener markerClickListener;
	public OnInfoWindowClickListener infoWindowClickListener;
	public OnMapLongClickListener mapLongClickListener;
	public OnMarkerDragListener markerDragListener;
	private final UiSettings uiSettings = new UiSettings();

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	public void setOnMapLongClickListener(OnMapLongClickListener listener) {
		mapLongClickListener = listener;
	}

	public void setOnMarkerDragListener(OnMarkerDragListener listener) {
		markerDragListener = listener;
	}

	/**
	 * Accepts options with no position, unlike the library, which throws IllegalArgumentException.
	 */
	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(markers, options);
		markers.add(marker);
		return marker;
	}

	/**
	 * Returns nothing, unlike the library, which returns a Circle; the options are stored as
	 * given.
	 */
	public void addCircle(CircleOptions options) {
		circles.add(options);
	}

	/**
	 * Moves the camera at once, with no animation or callback, unlike the library.
	 */
	public void animateCamera(CameraUpdate update) {
		camera = update.position;
	}

	public void clear() {
		markers.clear();
		circles.clear();
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}
}
