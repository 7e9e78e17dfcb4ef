/*
 * Sets line_type 1 on every THSR_Station_List row with _id above 1 in the copied file, then
 * reopens THSR over it. Drop-down row 2 must read 台北, and 台北 must still head both the network and
 * line entries.
 */
package com.eltato.trtc;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class THSRTest extends AppTest {
	@Test
	public void stationsOnANumberedLineAreListed() {
		Activity first = open(THSR.class);
		SQLiteDatabase db = SQLiteDatabase.openDatabase(first.getDatabasePath("thsr_people_count1.sqlite").getPath(),
				null, SQLiteDatabase.OPEN_READWRITE);
		db.execSQL("update THSR_Station_List set line_type = 1 where _id > 1");
		db.close();
		// The copy step keeps the existing file, so this open reads the edited table.
		Activity thsr = open(THSR.class);
		Spinner stations = spinner(thsr, R.id.station_list);
		TextView row = (TextView) stations.getAdapter().getDropDownView(2, null, stations);
		assertEquals("台北", row.getText().toString());
		assertEquals("1 台北 台鐵 , 捷運 53,800",
				rows(list(thsr), R.id.rankfull, R.id.station_listfull, R.id.linefull, R.id.peoplefull).get(0));
		pick(stations, "==台灣高鐵==");
		assertEquals("1 台北 53,800", rows(list(thsr), R.id.rank, R.id.station_list, R.id.people).get(0));
	}
}
