/*
 * Runs each screen's update menu item against StandInServers, which serves files from the
 * directory named by the stand.in.root system property. A first update adds and selects the year
 * 2015 with new rows. A second update finds nothing new, and a failed download leaves the file
 * untouched; a toast reports each outcome.
 */
package com.eltato.trtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.widget.Spinner;

import com.eltato.trtc.stubs.StandInServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

/** The data update of each screen, against the update file servers' stand-in. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class UpdateTest extends AppTest {
	@Parameters(name = "{0}")
	public static List<Object[]> screens() {
		return Arrays.asList(new Object[][] {
				{ "TRTC", TRTC.class, R.id.update_trtc, "trtc_people_count1.sqlite", "台北捷運資料已更新", "台北車站 318,040" },
				{ "KRTC", KRTC.class, R.id.update_krtc, "krtc_people_count1.sqlite", "高雄捷運資料已更新", "美麗島 22,450" },
				{ "THSR", THSR.class, R.id.update_thsr, "thsr_people_count1.sqlite", "台灣高鐵資料已更新", "台北 56,200" },
				{ "TRA", TRA.class, R.id.update_tra, "tra_people_count1.sqlite", "台灣鐵路資料已更新", "內灣 540.6" } });
	}

	private final Class<? extends Activity> screen;
	private final int update;
	/**
	 * updated is the success toast and newRow one station's 2015 row.
	 */
	private final String database, updated, newRow;

	public UpdateTest(String name, Class<? extends Activity> screen, int update, String database, String updated,
			String newRow) {
		this.screen = screen;
		this.update = update;
		this.database = database;
		this.updated = updated;
		this.newRow = newRow;
	}

	@Before
	public void startServers() throws Exception {
		StandInServers.start();
	}

	@After
	public void stopServers() {
		StandInServers.stop();
	}

	@Test
	public void updateBringsTheNewYearThenFindsNothingNew() throws Exception {
		Activity activity = open(screen);
		Spinner date = spinner(activity, R.id.date);
		// Two years before any update.
		assertEquals(2, date.getCount());
		shadowOf(activity).clickMenuItem(update);
		waitFor(() -> updated.equals(ShadowToast.getTextOfLatestToast()));
		// One more idle runs work queued behind the toast before the spinner is read.
		idle();
		assertEquals("2015", date.getSelectedItem());
		assertEquals(3, date.getCount());
		assertTrue(rows(list(activity), R.id.station_listfull, R.id.peoplefull).contains(newRow));

		File file = activity.getDatabasePath(database);
		// An unchanged lastModified shows the file was not rewritten by the second update.
		long written = file.lastModified();
		shadowOf(activity).clickMenuItem(update);
		waitFor(() -> "無新資料可更新!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(written, file.lastModified());
	}

	@Test
	public void failedDownloadKeepsTheDatabaseAndSaysSo() throws Exception {
		// Only the .txt files are mirrored, at the same relative paths, into a temp tree; serving
		// that tree leaves every other file missing, so the download fails.
		Path www = Paths.get(System.getProperty("stand.in.root")), markers = Files.createTempDirectory("markers");
		for (Path file : Files.walk(www).filter(f -> f.toString().endsWith(".txt")).toArray(Path[]::new)) {
			Files.createDirectories(markers.resolve(www.relativize(file)).getParent());
			Files.copy(file, markers.resolve(www.relativize(file)));
		}
		Activity activity = open(screen);
		File file = activity.getDatabasePath(database);
		long written = file.lastModified();
		// Set after the screen opened, so only the update sees the reduced tree; finally restores
		// the full one for later tests.
		System.setProperty("stand.in.root", markers.toString());
		try {
			shadowOf(activity).clickMenuItem(update);
			waitFor(() -> "資料更新失敗!".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			System.setProperty("stand.in.root", www.toString());
		}
		assertEquals(written, file.lastModified());
		// No year was added.
		assertEquals(2, spinner(activity, R.id.date).getCount());
	}

	@Test
	public void updateWithoutNetworkSaysSo() {
		Activity activity = open(screen);
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the screen answers at once with a toast, so there is nothing to
		// wait for.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		shadowOf(activity).clickMenuItem(update);
		assertEquals("網路未連線，請開啟網路連線!", ShadowToast.getTextOfLatestToast());
	}
}
