/*
 * Builds a pop-up panel over the activity's shared layout with two parts: a row of toggle buttons
 * for display representations and a grid of color swatches. show rebuilds the panel and stores a
 * callback. A touch on the grid records selectedColor, hides the panel and runs the callback. The
 * caller can then read selectedColorIcm and representationString to build commands. Button on/off
 * state is seeded from iMolviewRenderer.getDisplayMask() and is then only toggled locally.
 */
package com.torvirio.imolview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;

class ColorSelector extends LinearLayout implements View.OnClickListener {
	/**
	 * Twenty colors, drawn row by row in a 4 x 5 grid by ColorSelector_h.
	 */
	final static String[] palette = new String[] { "#FF0000", "#FF6400",
			"#FF9600", "#FFFF00", "#64FF00", "#00FF00", "#32FFFF", "#0096FF",
			"#3200FF", "#C800FF", "#000000", "#323232", "#6E6E6E", "#C8C8C8",
			"#FFFFFF", "#FFC8C8", "#FFFF96", "#C8FFC8", "#C8FFFF", "#C3C3FF" };
	final static String[] buttonRepr = new String[] { "wire", "cpk", "xstick",
			"ribbon", "skin" };
	/**
	 * buttonRepr, buttonMask, buttonImages and buttonImagesOn are parallel arrays indexed by the
	 * button tag and must keep the same length. "xstick" spans two mask bits, so it shows as on
	 * when either is set.
	 */
	final static int[] buttonMask = new int[] { IcmGLSurfaceView.M_WIRE,
			IcmGLSurfaceView.M_BBALL,
			IcmGLSurfaceView.M_SBALL | IcmGLSurfaceView.M_STICK,
			IcmGLSurfaceView.M_RIBBON, IcmGLSurfaceView.M_GROB_SKIN};
	final static int[] buttonImages = new int[] { R.drawable.pm_r_wire_new,
			R.drawable.pm_r_cpk_new, R.drawable.pm_r_stick_new,
			R.drawable.pm_r_ribbon_new, R.drawable.pm_skin };
	final static int[] buttonImagesOn = new int[] { R.drawable.pm_r_wired_new,
			R.drawable.pm_r_cpkd_new, R.drawable.pm_r_stickd_new,
			R.drawable.pm_r_ribbond_new, R.drawable.pm_skind };
	class ColorSelector_h extends View {
		Paint mPaint = new Paint();
		/**
		 * nCols = 20 / 4 = 5, so palette length must stay a multiple of nRows or the trailing
		 * colors are never drawn.
		 */
		int nRows = 4, nCols = palette.length / nRows;
		float w, h;

		public ColorSelector_h(Context context) {
			super(context);
			setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Any touch closes the picker, but onFinish runs only when the touch maps to a
					// palette cell.
					selectedColor = colorByPos(event.getX(), event.getY());
					hide();
					if (selectedColor != null && onFinish != null)
						onFinish.run();
					return true;
				}
			});
		}

		Integer colorByPos(float x, float y) {
			// Uses w and h from the last onDraw; e.g. w = 100, h = 100, touch (250, 130) gives
			// column 2, row 1, pos 2 + 1*5 = 7, which is "#0096FF".
			int pos = ((int) (x / w)) + ((int) (y / h)) * nCols;
			return pos >= 0 & pos < palette.length ? Color
					.parseColor(palette[pos]) : null;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// Integer division happens before the float assignment: a width of 503 gives w = 100,
			// leaving 3 pixels on the right undrawn and untouchable by colorByPos.
			w = getWidth() / nCols;
			h = getHeight() / nRows;
			for (int r = 0; r < nRows; r++)
				for (int c = 0; c < nCols; c++) {
					mPaint.setStyle(Paint.Style.FILL);
					mPaint.setColor(Color.parseColor(palette[r * nCols + c]));
					canvas.drawRect(w * c, h * r, w * c + w, h * r + h, mPaint);
				}
		}
	}

	ArrayList<ImageButton> buttons;
	ColorSelector_h mColorSel;
	LinearLayout mHlay;
	Button mClose;
	Runnable onFinish = null;
	public Integer selectedColor = null;

	public ColorSelector(Context context) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
		// Attaches itself to the activity's layout at construction and stays hidden until show.
		iMolviewActivity.mLay.addView(this);
		setVisibility(View.INVISIBLE);
	}

	public void updateLayout() {
		// Every call discards and recreates all children, so buttons is a new list and its state
		// tags must be set again by updateButtons below.
		removeAllViews();
		buttons = new ArrayList<ImageButton>();
		RelativeLayout.LayoutParams rp;
		// line 1: menu buttons (representations)
		RelativeLayout topLine = new RelativeLayout(getContext());
		topLine.setBackgroundColor(Color.LTGRAY);
		addView(topLine, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		mHlay = new LinearLayout(getContext()); // horizontal
		mHlay.setOrientation(LinearLayout.HORIZONTAL);
		topLine.addView(mHlay, rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT));
		rp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		for (int i = 0; i < buttonRepr.length; i++) {
			ImageButton b = new ImageButton(getContext());
			b.setTag(i);
			buttons.add(b);
			b.setOnClickListener(this);
			mHlay.addView(b, new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT));
		}
		mClose = new Button(getContext());
		mClose.setText("Close");
		topLine.addView(mClose, rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT));
		rp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		mClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				hide();
			}
		});
		// line 2: colors
		mColorSel = new ColorSelector_h(getContext());
		addView(mColorSel, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		Display display = iMolviewActivity.instance.getWindowManager().getDefaultDisplay();
		Point displaySize = new Point();
		display.getSize(displaySize);

		// Square panel, as wide and tall as the display width, centered in the parent.
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(displaySize.x, displaySize.x);
		p.addRule(RelativeLayout.CENTER_IN_PARENT);
		setLayoutParams(p);

		// sync buttons with the current display mask and clear the selection
		updateButtons();
		selectedColor = null;
	}

	public String selectedColorIcm() {
		// Formats as "{r g b}", e.g. pure red gives "{255 0 0}".
		return selectedColor == null ? null : String.format("{%d %d %d}", //
				Color.red(selectedColor), //
				Color.green(selectedColor), //
				Color.blue(selectedColor));
	}

	public void updateButtons() {
		int mask = iMolviewRenderer.getDisplayMask();
		for (int i = 0; i < buttons.size(); i++) {
			// The plain tag holds the button index and the R.id.id tag holds its Boolean on-state,
			// which onClick and representationString read.
			buttons.get(i).setTag(R.id.id, (buttonMask[i] & mask) != 0);
			buttons.get(i).setImageResource(
					(buttonMask[i] & mask) != 0 ? buttonImagesOn[i]
							: buttonImages[i]);
		}
	}

	@Override
	public void onClick(View view) {
		ImageButton b = (ImageButton) view;
		int index = (Integer) b.getTag();
		// Flips only the button's own state and icon; the renderer's display mask is not changed
		// here.
		b.setTag(R.id.id, !(Boolean) b.getTag(R.id.id));
		b.setImageResource((Boolean) b.getTag(R.id.id) ? buttonImagesOn[index]
				: buttonImages[index]);
	}

	String representationString() {
		String res = "";
		for (int i = 0; i < buttons.size(); i++)
			if ((Boolean) buttons.get(i).getTag(R.id.id))
				res += String.format(" \"%s\"", buttonRepr[i]);
		// E.g. wire and ribbon on gives {  "wire" "ribbon" }; with nothing on, "Sarray()" is
		// returned.
		return res.length() == 0 ? "Sarray()" : String.format("{ %s }", res);
	}

	void show(Runnable _onFinish, boolean appearanceMode) {
		updateLayout();
		onFinish = _onFinish;
		// INVISIBLE, not GONE, so the representation row keeps its space when hidden.
		mHlay.setVisibility(appearanceMode ? View.VISIBLE : View.INVISIBLE);
		setVisibility(View.VISIBLE);
	}

	void hide() {
		setVisibility(View.INVISIBLE);
	}
}
