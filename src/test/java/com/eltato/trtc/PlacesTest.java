/*
 * Checks the place-type menu items and that a second start keeps the edited database. A place type
 * retitles the column and lists that type's places on each station row, joined by ' , '. It also
 * adds one locate item for each place after the station's two items.
 */
package com.eltato.trtc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlacesTest extends AppTest {
	@Test
	public void placeTypeShowsItsColumnTitleAndLocateItems() throws Exception {
		Activity trtc = open(TRTC.class);
		shadowOf(trtc).clickMenuItem(R.id.hotel);
		assertEquals("旅館", ((TextView) trtc.findViewById(R.id.type_title)).getText().toString());
		ListView list = list(trtc);
		assertEquals("台北車站 台北君品酒店 , 台北凱撒大飯店", rows(list, R.id.station_listfull, R.id.linefull).get(0));
		assertEquals(Arrays.asList("【台北車站捷運站】歷年排名", "【台北車站捷運站】位置", "【台北君品酒店】定位", "【台北凱撒大飯店】定位"),
				longPress(list, 0));
		pick(spinner(trtc, R.id.station_list), "==板南線==");
		// The line entry keeps the place column, in an order other than ridership rank; stations
		// without such a place end in a space.
		assertEquals(Arrays.asList("西門 ", "台北車站 台北君品酒店 , 台北凱撒大飯店", "忠孝復興 ", "市政府 台北W飯店"),
				rows(list, R.id.station_listfull, R.id.linefull));
		assertEquals(Arrays.asList("【市政府捷運站】歷年排名", "【市政府捷運站】位置", "【台北W飯店】定位"), longPress(list, 3));

		Activity krtc = open(KRTC.class);
		shadowOf(krtc).clickMenuItem(R.id.viewpoint);
		assertEquals("景點", ((TextView) krtc.findViewById(R.id.type_title)).getText().toString());
		assertEquals("西子灣 西子灣 , 打狗英國領事館", rows(list(krtc), R.id.station_listfull, R.id.linefull).get(5));
		assertEquals(Arrays.asList("【西子灣捷運站】歷年排名", "【西子灣捷運站】位置", "【西子灣】定位", "【打狗英國領事館】定位"),
				longPress(list(krtc), 5));
	}

	@Test
	public void secondStartKeepsTheCopiedDatabase() {
		// The first open copies the bundled files; the second must find the file present and keep
		// the edit, shown grouped as 400,000.
		Activity first = open(TRTC.class);
		SQLiteDatabase db = SQLiteDatabase.openDatabase(first.getDatabasePath("trtc_people_count1.sqlite").getPath(),
				null, SQLiteDatabase.OPEN_READWRITE);
		db.execSQL("update People_Count set Y2014 = 400000 where station_name = ?", new Object[] { "台北車站" });
		db.close();
		Activity second = open(TRTC.class);
		assertEquals("台北車站 400,000", rows(list(second), R.id.station_listfull, R.id.peoplefull).get(0));
	}
}
