/*
 * Checks that choosing the update menu item in TRTC while the installed versionCode is 9 shows a
 * dialog titled 程式更新, and that its positive button opens the app's Play Store page instead of
 * starting an update.
 */
package com.eltato.trtc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class VersionGateTest extends AppTest {
	@Test
	public void versionBelowTenOffersTheStoreInsteadOfUpdating() {
		TRTC trtc = open(TRTC.class);
		// Robolectric's package manager holds the app's PackageInfo, so writing versionCode before
		// the click makes the menu handler read 9, one below the ten in the test's name.
		shadowOf(trtc.getPackageManager()).getInternalMutablePackageInfo(trtc.getPackageName()).versionCode = 9;
		shadowOf(trtc).clickMenuItem(R.id.update_trtc);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("程式更新", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("https://play.google.com/store/apps/details?id=com.eltato.trtc",
				shadowOf(trtc).getNextStartedActivity().getDataString());
	}
}
