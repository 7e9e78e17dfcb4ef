// Start of the app under Robolectric, its host here: starts the server stand-ins, launches the
// launcher activity (MainActivity) and writes a picture of its screen to target/start-screen.png.
// Run by the README's start command; it is no test and matches none of the test name patterns.
package com.eltato.trtc.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.eltato.trtc.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
	@Test
	public void start() throws Exception {
		StandInServers.start();
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Started " + activity.getLocalClassName() + "; screen written to target/start-screen.png");
		StandInServers.stop();
	}
}
