// Stand-in for Google Play services (no registry here serves it): only what this app calls.
// Draws no map: getMap() gives a GoogleMap that keeps what the app puts on it.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
	/** Whether Google Play services is ready on the device: getMap() gives null while it is not. */
	public static boolean available = true;
	private final GoogleMap map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new FrameLayout(getActivity());
	}

	public GoogleMap getMap() {
		return available ? map : null;
	}
}
