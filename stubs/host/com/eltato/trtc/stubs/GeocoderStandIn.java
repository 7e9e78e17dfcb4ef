// Stand-in for the device's geocoding service, as a Robolectric shadow of android.location.Geocoder.
// Robolectric's own Geocoder shadow answers only the listener form of getFromLocationName; the app
// calls the blocking form, which ends here. A run puts the places it knows into places.
package com.eltato.trtc.stubs;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(Geocoder.class)
public class GeocoderStandIn {
	/** What the service knows; a name it doesn't know finds nothing. */
	public static final List<Address> places = new ArrayList<Address>();

	@Implementation
	protected void getFromLocationName(String locationName, int maxResults, double lowerLeftLatitude,
			double lowerLeftLongitude, double upperRightLatitude, double upperRightLongitude,
			Geocoder.GeocodeListener listener) {
		// Ignores the bounding box, which Android uses to limit results, and matches only a
		// feature name exactly equal to locationName.
		List<Address> found = new ArrayList<Address>();
		for (Address place : places) {
			if (place.getFeatureName().equals(locationName) && found.size() < maxResults) {
				found.add(place);
			}
		}
		listener.onGeocode(found);
	}
}
