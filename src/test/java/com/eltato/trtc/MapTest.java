/*
 * Tests the map screen GeocoderActivity through the GoogleMap its fragment returns; the tests read
 * its markers, circles, camera and listeners as fields and call them directly. A station location
 * item draws a ridership circle and a coloured marker for each station. A place locate item
 * geocodes through GeocoderStandIn. Own pins are rows of the ping table in ping.sqlite and can be
 * uploaded to StandInServers, which then hands them to later maps.
 */
package com.eltato.trtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.widget.EditText;
import android.widget.TextView;

import com.eltato.trtc.stubs.GeocoderStandIn;
import com.eltato.trtc.stubs.StandInServers;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderStandIn.class)
public class MapTest extends AppTest {
	@Before
	public void startServers() throws Exception {
		// Both lists are static and outlive a test, so they are emptied before the servers start.
		GeocoderStandIn.places.clear();
		StandInServers.pins.clear();
		StandInServers.start();
	}

	@After
	public void stopServers() {
		StandInServers.stop();
	}

	private static Marker marker(GoogleMap map, String title) {
		// get() throws when no marker has exactly that title, which fails the test.
		return map.markers.stream().filter(m -> m.getTitle().equals(title)).findFirst().get();
	}

	@Test
	public void ridershipBandsSetCircleAndMarkerColours() throws Exception {
		Activity trtc = open(TRTC.class);
		longPress(list(trtc), 0);
		choose("【台北車站捷運站】位置");
		GoogleMap map = openMap(shadowOf(trtc).getNextStartedActivity());
		String[] stations = { "台北車站", "西門", "淡水", "動物園" };
		// hues, fills and people are parallel to stations by index.
		float[] hues = { 330, 0, 240, 120 };
		int[] fills = { 0x40FF00FF, 0x40FF0000, 0x400000FF, 0x50228B22 };
		double[] people = { 305512, 92870, 49650, 9650 };
		for (int i = 0; i < 4; i++) {
			Marker marker = marker(map, stations[i] + "捷運站(2014)");
			assertEquals(hues[i], marker.icon.hue, 0);
			// Circles are drawn in the same order as markers, so a marker's index finds its
			// circle.
			CircleOptions circle = map.circles.get(map.markers.indexOf(marker));
			assertEquals(fills[i], circle.fillColor);
			// The radius is the square root of daily riders, e.g. 305512 gives about 552.7.
			assertEquals(Math.sqrt(people[i]), circle.radius, 1e-9);
		}

		// a station's history, shown for a year in which it had no riders
		pick(spinner(trtc, R.id.date), "2013");
		pick(spinner(trtc, R.id.station_list), "松山");
		longPress(list(trtc), 0);
		choose("【松山捷運站】位置");
		map = openMap(shadowOf(trtc).getNextStartedActivity());
		Marker chosen = marker(map, "松山捷運站(2013)");
		// A year with no riders is shown as 0, not left out.
		assertEquals("0 人次/日", chosen.getSnippet());
		// The camera targets the chosen station, not the first station drawn.
		assertEquals(chosen.getPosition().latitude, map.camera.target.latitude, 1e-3);
	}

	@Test
	public void locateItemMarksTheGeocodedPlaceOrSaysNotFound() throws Exception {
		Address hotel = new Address(Locale.TAIWAN);
		hotel.setFeatureName("台北君品酒店");
		hotel.setLatitude(25.0497);
		hotel.setLongitude(121.5171);
		hotel.setAddressLine(0, "台北市大同區承德路一段3號");
		// This is the only place the geocoder knows, so the second hotel of the row finds nothing.
		GeocoderStandIn.places.add(hotel);
		Activity trtc = open(TRTC.class);
		// The hotel menu item puts each station's hotels on its row and adds a locate item for
		// each hotel.
		shadowOf(trtc).clickMenuItem(R.id.hotel);
		longPress(list(trtc), 0);
		choose("【台北君品酒店】定位");
		GoogleMap map = openMap(shadowOf(trtc).getNextStartedActivity());
		Marker place = marker(map, "台北君品酒店");
		assertEquals("台北市大同區承德路一段3號", place.getSnippet());
		assertEquals(25.0497, map.camera.target.latitude, 0);

		longPress(list(trtc), 0);
		choose("【台北凱撒大飯店】定位");
		map = openMap(shadowOf(trtc).getNextStartedActivity());
		// A failed lookup shows a toast and draws no marker.
		assertEquals("找不到這個地點", ShadowToast.getTextOfLatestToast());
		assertTrue(map.markers.isEmpty());
	}

	/** The map as a locate item of a screen opens it; the screen has put ping.sqlite in place. */
	private static Intent locate() {
		// With no places given to the geocoder, locating nowhere finds nothing, so the map shows
		// no place marker.
		open(TRTC.class);
		return new Intent(RuntimeEnvironment.getApplication(), GeocoderActivity.class)
				.putExtra("station_name", "").putExtra("viewpoint", "nowhere");
	}

	private static GoogleMap openMap() {
		return openMap(locate());
	}

	/** Opens the pin's edit dialog through its info window and fills in the fields. */
	private static Dialog edit(GoogleMap map, Marker pin, String title, String desc) {
		// Calling the listener field is what a tap on the pin's info window does.
		map.infoWindowClickListener.onInfoWindowClick(pin);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// With a null title the fields keep what the dialog filled in, so a test can read them.
		if (title != null) {
			((EditText) dialog.findViewById(R.id.title)).setText(title);
			((EditText) dialog.findViewById(R.id.desc)).setText(desc);
		}
		return dialog;
	}

	/**
	 * Rows are joined by ';' and columns by ','; a NULL column comes out as null, as in the upload
	 * column of a new pin.
	 */
	private static String pings(String columns) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(
				RuntimeEnvironment.getApplication().getDatabasePath("ping.sqlite").getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery("select " + columns + " from ping", null);
		StringBuilder rows = new StringBuilder();
		while (c.moveToNext()) {
			for (int i = 0; i < c.getColumnCount(); i++) {
				// A comma goes between columns, a semicolon before every row but the first, and
				// nothing at the very start.
				rows.append(i > 0 ? "," : rows.length() > 0 ? ";" : "").append(c.getString(i));
			}
		}
		c.close();
		db.close();
		return rows.toString();
	}

	@Test
	public void ownPinsAreAddedEditedMovedKeptAndDeleted() {
		GoogleMap map = openMap();
		map.mapLongClickListener.onMapLongClick(new LatLng(25.04, 121.51));
		Marker pin = marker(map, "New");
		assertTrue(pin.isDraggable());
		assertEquals(R.drawable.pinkmarker, pin.icon.resourceId);

		Dialog dialog = edit(map, pin, null, null);
		assertEquals("", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
		// An empty title is refused with a toast and the dialog stays open.
		dialog.findViewById(R.id.ping_ok).performClick();
		assertEquals("請輸入標題!", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		edit(map, pin, "集合點", "二號出口").findViewById(R.id.ping_ok).performClick();
		assertEquals("25.04,121.51,集合點,二號出口,null", pings("lat,lon,title,desc,upload"));
		assertEquals("集合點", pin.getTitle());

		// Marks the row uploaded behind the screen's back, to see how edits treat the flag.
		SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("ping.sqlite").getPath(), null,
				SQLiteDatabase.OPEN_READWRITE).execSQL("update ping set upload = 1");
		// Saving the same text leaves upload at 1, while the changed desc below sets it to 0.
		edit(map, pin, "集合點", "二號出口").findViewById(R.id.ping_ok).performClick();
		assertEquals("集合點,1", pings("title,upload"));
		edit(map, pin, "集合點", "三號出口").findViewById(R.id.ping_ok).performClick();
		assertEquals("三號出口,0", pings("desc,upload"));

		map.markerDragListener.onMarkerDragStart(pin);
		// Drag end reads the marker's position field, so setting it between start and end acts as
		// the drag.
		pin.position = new LatLng(25.045, 121.515);
		map.markerDragListener.onMarkerDragEnd(pin);
		assertEquals("25.045,121.515", pings("lat,lon"));

		// A fresh map reloads pins from the table, including the moved position and draggability.
		GoogleMap again = openMap();
		Marker kept = marker(again, "集合點");
		assertEquals(25.045, kept.getPosition().latitude, 0);
		assertTrue(kept.isDraggable());
		dialog = edit(again, kept, null, null);
		assertEquals("三號出口", ((TextView) dialog.findViewById(R.id.desc)).getText().toString());
		dialog.findViewById(R.id.ping_cancel).performClick();
		assertFalse(dialog.isShowing());
		// Delete removes both the table row and the marker.
		edit(again, kept, null, null).findViewById(R.id.ping_delete).performClick();
		assertEquals("", pings("title"));
		assertFalse(again.markers.contains(kept));
	}

	@Test
	public void savedPinsAreDrawnOnceTheMapIsReady() {
		GoogleMap map = openMap();
		map.mapLongClickListener.onMapLongClick(new LatLng(25.04, 121.51));
		edit(map, marker(map, "New"), "集合點", "二號出口").findViewById(R.id.ping_ok).performClick();
		Intent intent = locate();
		// available is static and off only while this setup runs, so the fragment gives no map
		// then; restoring it in finally keeps later tests' maps.
		SupportMapFragment.available = false;
		ActivityController<GeocoderActivity> later;
		try {
			later = Robolectric.buildActivity(GeocoderActivity.class, intent).setup();
		} finally {
			SupportMapFragment.available = true;
		}
		// Pause and resume come after the map is available again, when the saved pins must be
		// drawn.
		later.pause().resume();
		GoogleMap ready = ((SupportMapFragment) later.get().getSupportFragmentManager().findFragmentById(R.id.fmMap))
				.getMap();
		assertEquals(25.04, marker(ready, "集合點").getPosition().latitude, 0);
	}

	@Test
	public void uploadSharesThePinAndSharedPinsAreDrawn() throws Exception {
		GoogleMap map = openMap();
		map.mapLongClickListener.onMapLongClick(new LatLng(25.04, 121.51));
		Marker pin = marker(map, "New");
		edit(map, pin, "施工", "人行道封閉").findViewById(R.id.ping_ok).performClick();
		map.mapLongClickListener.onMapLongClick(new LatLng(25.05, 121.52));
		Marker other = marker(map, "New");
		edit(map, other, "集合點", "").findViewById(R.id.ping_ok).performClick();

		StandInServers.stop();
		// With the server down the upload fails and both rows stay in the table.
		edit(map, pin, null, null).findViewById(R.id.ping_upload).performClick();
		waitFor(() -> "上傳失敗!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("施工;集合點", pings("title"));

		StandInServers.start();
		edit(map, pin, null, null).findViewById(R.id.ping_upload).performClick();
		// another pin's dialog opens before the server replies
		edit(map, other, null, null);
		waitFor(() -> "已上傳!".equals(ShadowToast.getTextOfLatestToast()));
		// Only the other pin's row is left, so the reply removed the uploaded pin even though
		// another dialog was opened last.
		assertEquals("集合點", pings("title"));
		// The uploaded pin turns into a cloud flag that can no longer be dragged.
		assertEquals(R.drawable.cloud_flag, pin.icon.resourceId);
		assertFalse(pin.isDraggable());
		Map<String, String> sent = StandInServers.pins.get(0);
		// The server got the pin's fields and this installation's id under UUID.
		assertEquals(Arrays.asList("25.04", "121.51", "施工", "人行道封閉", Installation.id(RuntimeEnvironment.getApplication())),
				Arrays.asList(sent.get("lat"), sent.get("lon"), sent.get("title"), sent.get("desc"), sent.get("UUID")));

		GoogleMap again = openMap();
		// Shared pins arrive off the main thread, so the test polls for them.
		waitFor(() -> again.markers.stream().anyMatch(m -> m.getTitle().equals("施工")));
		Marker shared = marker(again, "施工");
		assertEquals("人行道封閉", shared.getSnippet());
		assertEquals(R.drawable.cloud_flag, shared.icon.resourceId);
		assertFalse(shared.isDraggable());
	}
}
