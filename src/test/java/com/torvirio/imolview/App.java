package com.torvirio.imolview;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.SeekBar;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** Starts the app as its host does and plays the GL thread's part, for the start and the tests. */
class App {
	static int searchPort;
	static org.robolectric.android.controller.ActivityController<iMolviewActivity> controller;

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
		controller = Robolectric.buildActivity(iMolviewActivity.class, intent).setup();
		iMolviewActivity a = controller.get();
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

	/** Dispatches a touch with one pointer per x, y pair, ids from 0. */
	static void touch(View v, int action, long down, long time, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			pp[i] = new MotionEvent.PointerProperties();
			pp[i].id = i;
			pc[i] = new MotionEvent.PointerCoords();
			pc[i].x = xy[2 * i];
			pc[i].y = xy[2 * i + 1];
		}
		MotionEvent e = MotionEvent.obtain(down, time, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Shows the menu at its top level, then taps each title in turn: a row, a switch or a flat row's button. */
	static void tap(String... path) {
		MenuView m = iMolviewActivity.mMenu;
		if (!m.isShown())
			iMolviewActivity.mMenuButton.performClick();
		m.current = m.root;
		m.buildMenu();
		for (String title : path) {
			View row = row(title);
			if (row instanceof ImageButton)
				row.performClick();
			else if (row.findViewById(R.id.IMGID) instanceof CheckBox)
				row.findViewById(R.id.IMGID).performClick();
			else
				m.performItemClick(row, (Integer) row.getTag(R.id.id), 0);
		}
	}

	/** Moves the slider of the current menu level to progress (0-100) and lets go of it. */
	static void slide(String title, int progress) {
		SeekBar b = (SeekBar) ((ViewGroup) row(title).findViewById(R.id.IMGID)).getChildAt(1);
		b.setProgress(progress);
		shadowOf(b).getOnSeekBarChangeListener().onStopTrackingTouch(b);
	}

	/** The row of the menu's current level that shows title, or the button of a flat row. */
	static View row(String title) {
		MenuView m = iMolviewActivity.mMenu;
		ListAdapter ad = m.getAdapter();
		for (int i = 0; i < ad.getCount(); i++) {
			MenuItem item = (MenuItem) ad.getItem(i);
			View row = ad.getView(i, null, m);
			row.setTag(R.id.id, i);
			if (title.equals(item.title))
				return row;
			for (int k = 0; item.type == MenuItem.Type.FLATMENU && k < ((ViewGroup) row).getChildCount(); k++) {
				View b = ((ViewGroup) row).getChildAt(k);
				if (b.getTag() instanceof MenuItem && title.equals(((MenuItem) b.getTag()).title))
					return b;
			}
		}
		throw new AssertionError("no menu row " + title);
	}
}
