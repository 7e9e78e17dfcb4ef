/*
 * Helpers shared by the Robolectric screen tests. Acting on a view only queues work on the main
 * looper, so every helper that acts calls idle() before anything is read back. Lists and menus are
 * read through their adapters and the latest shown dialog, and ParseReset.reset() runs after each
 * test.
 */
package com.eltato.trtc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.parse.ParseReset;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Drives the app's screens as a user would: spinners, list rows, context and options menus. */
public abstract class AppTest {
	@After
	public void resetParse() {
		ParseReset.reset();
	}

	static <T extends Activity> T open(Class<T> screen) {
		T activity = Robolectric.setupActivity(screen);
		idle();
		return activity;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the background work that the app started has shown its result. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls every 20 ms for up to 20 s, running the looper on each pass so results that
		// background threads posted back get shown; the condition is checked before each idle.
		for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			idle();
		}
	}

	/** Opens the map screen with the intent that a screen started; returns the map it drew on. */
	static GoogleMap openMap(Intent intent) {
		GeocoderActivity map = Robolectric.buildActivity(GeocoderActivity.class, intent).setup().get();
		idle();
		return ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.fmMap)).getMap();
	}

	static Spinner spinner(Activity activity, int id) {
		return (Spinner) activity.findViewById(id);
	}

	static ListView list(Activity activity) {
		return (ListView) activity.findViewById(R.id.list);
	}

	static void pick(Spinner spinner, String entry) {
		for (int i = 0; i < spinner.getCount(); i++) {
			// The first entry whose toString matches exactly is selected, and idle() lets the
			// screen react before the caller reads its list.
			if (spinner.getItemAtPosition(i).toString().equals(entry)) {
				spinner.setSelection(i);
				idle();
				return;
			}
		}
		throw new AssertionError("no entry " + entry);
	}

	/** The text of the given views in each row, joined by " ", one string per row. */
	static List<String> rows(ListView list, int... ids) {
		List<String> rows = new ArrayList<String>();
		Adapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// A null convertView makes the adapter build a fresh row, so rows off screen are read
			// as well and the list needs no layout.
			View row = adapter.getView(i, null, list);
			StringBuilder text = new StringBuilder();
			for (int id : ids) {
				TextView view = (TextView) row.findViewById(id);
				// Missing or hidden views are skipped, but a visible empty one still adds its
				// separator: station 西門 with an empty line view gives 西門 followed by a space.
				if (view != null && view.getVisibility() == View.VISIBLE) {
					text.append(text.length() > 0 ? " " : "").append(view.getText());
				}
			}
			rows.add(text.toString());
		}
		return rows;
	}

	/** Long-presses a list row as the touch handler does; returns the context menu's items. */
	static List<String> longPress(ListView list, int position) throws Exception {
		// Laying the list out at 720 by 2400 creates its child views; getChildAt(position) is the
		// row at position only while the list is scrolled to the top.
		list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 720, 2400);
		// performLongPress is not public, so reflection reaches it; it opens the context menu,
		// which shows as the latest AlertDialog.
		Method press = AbsListView.class.getDeclaredMethod("performLongPress", View.class, int.class, long.class);
		press.setAccessible(true);
		press.invoke(list, list.getChildAt(position), position, list.getItemIdAtPosition(position));
		List<String> items = new ArrayList<String>();
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			items.add(menu.getAdapter().getItem(i).toString());
		}
		return items;
	}

	/** Picks an item of the context menu that the last long press opened. */
	static void choose(String item) {
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			if (menu.getAdapter().getItem(i).toString().equals(item)) {
				menu.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		throw new AssertionError("no context item " + item);
	}
}
