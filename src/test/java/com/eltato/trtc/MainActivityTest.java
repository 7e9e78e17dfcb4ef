/*
 * Checks that MainActivity's grid has four cells that each start one screen, and that starting
 * MainActivity sends an installation naming the app's package to StandInServers.
 */
package com.eltato.trtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.eltato.trtc.stubs.StandInServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {
	@Test
	public void gridShowsFourSystemsAndOpensEach() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		GridView grid = (GridView) activity.findViewById(R.id.mygrid);
		// Measure and layout give the grid its child views, so getChildCount and getChildAt work;
		// 0 is an unspecified measure spec.
		grid.measure(0, 0);
		grid.layout(0, 0, 720, 1280);
		String[] names = { "台北捷運", "高雄捷運", "台灣高鐵", "台灣鐵路" };
		Class<?>[] screens = { TRTC.class, KRTC.class, THSR.class, TRA.class };
		assertEquals(4, grid.getChildCount());
		for (int i = 0; i < 4; i++) {
			TextView name = (TextView) grid.getChildAt(i).findViewById(R.id.icon_text);
			assertEquals(names[i], name.getText().toString());
			grid.performItemClick(grid.getChildAt(i), i, grid.getItemIdAtPosition(i));
			// getNextStartedActivity takes intents in start order, so each click is checked before
			// the next.
			assertEquals(screens[i].getName(),
					shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
		// Cell 0 is passed as the recycled view; the adapter must rebind it with position 1's
		// label.
		View recycled = grid.getAdapter().getView(1, grid.getChildAt(0), grid);
		assertEquals(names[1], ((TextView) recycled.findViewById(R.id.icon_text)).getText().toString());
	}

	@Test
	public void startSavesTheInstallationOnTheParseServer() throws Exception {
		StandInServers.start();
		try {
			MainActivity activity = open(MainActivity.class);
			// The installation is saved off the main thread, so the test polls until the server
			// has one.
			waitFor(() -> !StandInServers.installations.isEmpty());
			assertTrue(StandInServers.installations.get(0).contains(activity.getPackageName()));
		} finally {
			StandInServers.stop();
		}
	}
}
