package com.torvirio.imolview;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** Starts the app as its host does and plays the GL thread's part, for the start and the tests. */
class App {
	static int searchPort;

	/** The search server stand-in on a free port, with the JVM's HTTP proxy pointed at it. */
	static void startSearchServer() throws Exception {
		if (searchPort == 0) {
			searchPort = (Integer) Class.forName("SearchServer").getMethod("start", int.class).invoke(null, 0);
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", "" + searchPort);
		}
	}

	static iMolviewActivity start() throws Exception {
		return start(null);
	}

	/** Creates the activity, then the GL surface: created, then changed to the view's size. */
	static iMolviewActivity start(Intent intent) throws Exception {
		startSearchServer();
		iMolviewActivity.mHtml = null;
		iMolviewActivity.grMode = 0;
		iMolviewActivity.pickedAtoms.clear();
		iMolviewActivity a = Robolectric.buildActivity(iMolviewActivity.class, intent).setup().get();
		a.mGLView.mRenderer.onSurfaceCreated(null, null);
		a.mGLView.mRenderer.onSurfaceChanged(null, Math.max(a.mGLView.getWidth(), 100), Math.max(a.mGLView.getHeight(), 100));
		idle();
		return a;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		if (!done.getAsBoolean())
			throw new AssertionError("timed out");
	}

	/** The GL thread's frame: runs the commands handed to the renderer, then the UI's share. */
	static void frame(iMolviewActivity a) throws InterruptedException {
		waitFor(() -> a.mGLView.mRenderer.commandsToRun != null);
		a.mGLView.mRenderer.onDrawFrame(null);
		idle();
	}

	static String log(iMolviewActivity a) throws Exception {
		return Files.readString(new File(a.getCacheDir(), "engine.log").toPath());
	}

	static void touch(View v, int action, float x, float y, long downTime, long time) {
		MotionEvent e = MotionEvent.obtain(downTime, time, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}
}
