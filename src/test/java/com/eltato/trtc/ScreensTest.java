/*
 * Runs six checks on each of TRTC, KRTC, THSR and TRA, with expected texts drawn from that
 * screen's bundled database. Each parameter row gives, in order, the test name and screen, the
 * network spinner entry, the station word, the ranking and one full row. It then gives a line
 * entry with its 2014 and 2013 rows, a station with its history, and the options item and the
 * screen that follows. These following screens link the four into a cycle.
 */
package com.eltato.trtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.security.Permission;
import java.util.Arrays;
import java.util.List;

/** The jobs that all four system screens share, each run on every screen. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest extends AppTest {
	/**
	 * {0} names each run after the first parameter, which the constructor otherwise ignores.
	 */
	@Parameters(name = "{0}")
	public static List<Object[]> screens() {
		return Arrays.asList(new Object[][] {
				{ "TRTC", TRTC.class, "台北捷運全線", "捷運站",
						"台北車站,市政府,西門,忠孝復興,中山,淡水,大安,民權西路,頂溪,東門,動物園,松山",
						"1 台北車站 淡水信義線 板南線 305,512", "==松山新店線==",
						"3 西門 92,870;5 中山 74,120;12 松山 8,420", "3 西門 88,000;5 中山 70,200",
						"松山", "12 2014 8,420", R.id.krtc_menu, KRTC.class },
				{ "KRTC", KRTC.class, "高雄捷運全線", "捷運站", "美麗島,高雄車站,左營,中央公園,文化中心,西子灣,大寮",
						"1 美麗島 紅線 橘線 21,300", "==橘線==",
						"6 西子灣 8,600;1 美麗島 21,300;5 文化中心 9,800;7 大寮 2,300",
						"6 西子灣 7,900;1 美麗島 20,100;5 文化中心 9,100;7 大寮 2,100",
						"美麗島", "1 2014 21,300;1 2013 20,100", R.id.thsr_menu, THSR.class },
				{ "THSR", THSR.class, "台灣高鐵全線", "高鐵站", "台北,左營,台中,板橋,桃園",
						"1 台北 台鐵 , 捷運 53,800", "==台灣高鐵==",
						"1 台北 53,800;2 左營 38,700;3 台中 32,500;4 板橋 18,200;5 桃園 16,900",
						"1 台北 50,300;2 左營 36,400;3 台中 30,100;4 板橋 16,900;5 桃園 15,200",
						"台中", "3 2014 32,500;3 2013 30,100", R.id.tra_menu, TRA.class },
				{ "TRA", TRA.class, "台灣鐵路全線", "火車站", "台北,高雄,台中,新竹,宜蘭,八堵,六家,竹中,內灣",
						"8 竹中 內灣線 六家線 1,321.7", "==內灣線==", "8 竹中 1,321.7;9 內灣 512.8",
						"8 竹中 1,234.5;9 內灣 456.3", "新竹", "4 2014 29,876.4;4 2013 28,765.2",
						R.id.trtc_menu, TRTC.class } });
	}

	private final Class<? extends Activity> screen;
	/**
	 * ranking is the station names top to bottom, joined by ','; line2014, line2013 and history
	 * are rows joined by ';', each row the visible texts of its views joined by a space.
	 */
	private final String network, stationWord, ranking, badgeRow, line, line2014, line2013, station, history;
	private final int otherMenu;
	private final Class<?> other;

	public ScreensTest(String name, Class<? extends Activity> screen, String network, String stationWord,
			String ranking, String badgeRow, String line, String line2014, String line2013, String station,
			String history, int otherMenu, Class<?> other) {
		this.screen = screen;
		this.network = network;
		this.stationWord = stationWord;
		this.ranking = ranking;
		this.badgeRow = badgeRow;
		this.line = line;
		this.line2014 = line2014;
		this.line2013 = line2013;
		this.station = station;
		this.history = history;
		this.otherMenu = otherMenu;
		this.other = other;
	}

	@Test
	public void networkEntryRanksStationsWithLineBadges() {
		Activity activity = open(screen);
		// A screen opens on the network entry and the year 2014.
		assertEquals(network, spinner(activity, R.id.station_list).getSelectedItem());
		assertEquals("2014", spinner(activity, R.id.date).getSelectedItem());
		ListView list = list(activity);
		assertEquals(ranking, String.join(",", rows(list, R.id.station_listfull)));
		// contains is used instead of a fixed index since the badge row's rank differs: TRA's is
		// rank 8.
		assertTrue(rows(list, R.id.rankfull, R.id.station_listfull, R.id.linefull, R.id.linefull1, R.id.peoplefull)
				.contains(badgeRow));
	}

	@Test
	public void lineEntryListsItsStationsForTheChosenYear() {
		Activity activity = open(screen);
		pick(spinner(activity, R.id.station_list), line);
		// The line entry's rows use the rank, station_list and people views, not the full ones.
		assertEquals(line2014, String.join(";", rows(list(activity), R.id.rank, R.id.station_list, R.id.people)));
		pick(spinner(activity, R.id.date), "2013");
		assertEquals(line2013, String.join(";", rows(list(activity), R.id.rank, R.id.station_list, R.id.people)));
	}

	@Test
	public void stationEntryListsItsHistoryWithTheDateSpinnerOff() {
		Activity activity = open(screen);
		pick(spinner(activity, R.id.station_list), station);
		assertEquals(history, String.join(";", rows(list(activity), R.id.rankfull, R.id.linefull, R.id.peoplefull)));
		// A station's history covers several years, so the year spinner is disabled.
		assertFalse(spinner(activity, R.id.date).isEnabled());
	}

	@Test
	public void historyItemJumpsToTheStationAndBackReturnsThenExits() throws Exception {
		Activity activity = open(screen);
		Spinner stations = spinner(activity, R.id.station_list);
		// The first name of ranking is the first row of the list.
		String first = ranking.split(",")[0];
		assertTrue(longPress(list(activity), 0).contains("【" + first + stationWord + "】位置"));
		choose("【" + first + stationWord + "】歷年排名");
		assertEquals(first, stations.getSelectedItem());
		assertFalse(spinner(activity, R.id.date).isEnabled());
		// Back from the history returns to the network entry; a second Back below calls
		// System.exit.
		activity.onBackPressed();
		idle();
		assertEquals(network, stations.getSelectedItem());
		SecurityManager host = System.getSecurityManager();
		// The installed manager turns System.exit into a SecurityException carrying the status;
		// checkPermission allows everything else so the test can go on.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			activity.onBackPressed();
			fail("a second Back must end the process");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			// Restored in finally, or later tests would run under the exit-blocking manager.
			System.setSecurityManager(host);
		}
	}

	@Test
	public void optionsMenuSwitchesSystemAndRates() {
		Activity activity = open(screen);
		shadowOf(activity).clickMenuItem(R.id.rating);
		Intent rate = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		// Rating opens the app's store page by ACTION_VIEW.
		assertEquals("https://play.google.com/store/apps/details?id=com.eltato.trtc", rate.getDataString());
		shadowOf(activity).clickMenuItem(otherMenu);
		assertEquals(other.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// Switching system starts the next screen and finishes this one.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void stationLocationOpensTheRidershipMapOnIt() throws Exception {
		Activity activity = open(screen);
		String first = ranking.split(",")[0];
		longPress(list(activity), 0);
		choose("【" + first + stationWord + "】位置");
		GoogleMap map = openMap(shadowOf(activity).getNextStartedActivity());
		int stations = ranking.split(",").length;
		// One circle and one marker for each station of the network.
		assertEquals(stations, map.circles.size());
		assertEquals(stations, map.markers.size());
		String title = first + stationWord + "(2014)";
		Marker chosen = map.markers.stream().filter(m -> m.getTitle().equals(title)).findFirst().get();
		// The snippet is the row's formatted riders plus the unit.
		assertEquals(rows(list(activity), R.id.peoplefull).get(0) + " 人次/日", chosen.getSnippet());
		// the screen passes the camera's place as text, which SQLite gives with six digits
		assertEquals(chosen.getPosition().latitude, map.camera.target.latitude, 1e-3);
		assertEquals(chosen.getPosition().longitude, map.camera.target.longitude, 1e-3);
	}
}
