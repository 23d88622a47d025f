/*
 * Starts the app, draws the window's decor view into a bitmap of its own size and saves it as a
 * PNG under target. It then prints the engine log, so a run shows the first screen and every
 * command sent at start.
 */
package com.torvirio.imolview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: mvn -q test -Dtest=Launch. Runs the app under Robolectric, its host here. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void launch() throws Exception {
		iMolviewActivity a = App.start();
		View root = a.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/screen.png\n--- engine.log ---\n" + App.log(a));
	}
}
