/*
 * Bridges an Android GLSurfaceView to native drawing code. onSurfaceCreated runs native graphics
 * init and arms a one-time setup flag. The first onSurfaceChanged after that runs either the
 * startup file or a display restore, applies any background colour, and refreshes the activity's
 * menu, info string and splash. onDrawFrame runs any queued command string on the GL thread before
 * rendering. Static helpers rasterize text with Canvas: createFont packs a character range into
 * one square single-channel texture buffer, and drawChar renders one centred glyph into a pixel
 * array.
 */
package com.torvirio.imolview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.opengl.GLSurfaceView;
import android.util.Log;

import java.util.Arrays;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class iMolviewRenderer implements GLSurfaceView.Renderer {
	
	/**
	 * Consumed by the next onDrawFrame, which runs it and resets it to null, so each assigned
	 * string runs once.
	 */
	public String commandsToRun; // needs to be filled with a string w/iCM commands

	boolean needInit = true;

	private static native void nativeResize(int w, int h);
	private static native void nativeRender();	 
	public static native void nativeGinit();
	public static native void nativeGdone();
	public static native void setInitialSize(int w, int h);

	static native int getDisplayMask();
    static native int getColor(int index);
	
	static native void setFontScale(float sc);
	
	static native void nativeRotateDxDy(float dx, float dy);
	static native void nativeTransformMulty(float x1,float y1,float z1,float x2,float y2,float z2,float r,float g);
	static native void nativeZoomX(float sc, float dx, int cx, int cy); // dx, cx, cy in pixel
	static native void nativeSetNeedsCompile();	
	
	static native void setBackgroundColor(int r, int g, int b);
	
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// A command string still pending when a new surface is created is discarded.
		commandsToRun = null;

		nativeGinit();
		needInit = true; // will call some C-routines on first onSurfaceChanged()
	}

	public void onDrawFrame(GL10 gl) {
		if (commandsToRun != null) {
			// Sampled before the commands run and the progress is hidden, so updateMenu learns
			// whether a progress indicator was up.
			boolean hasProgress = IcmGLSurfaceView.mProgress!=null;
			
			iMolviewActivity.instance.mGLView.cancelAllTimer();
			iMolviewActivity.nativeCallString(commandsToRun, false);
			commandsToRun = null;
			IcmGLSurfaceView.hideProgress();

			iMolviewActivity.updateInfoString(); // update dynamic strings view
			iMolviewActivity.updateMenu(hasProgress);
		}
		// Pushed every frame, so a change to fontScale shows on the next render.
		setFontScale(iMolviewActivity.fontScale);
		nativeRender();
	}	

	public void onSurfaceChanged(GL10 gl, int w, int h) {

		nativeResize(w, h);

		// perform the remaining initialization on the first surface change,
		// when we have a GLSurfaceView we could use to run commands

		if (needInit) {
			needInit = false;
			// Kept because doStartup is cleared below but updateMenu still needs to know whether
			// the startup file ran.
			boolean html = iMolviewActivity.doStartup;
			if (iMolviewActivity.doStartup) {
				iMolviewActivity.doStartup = false;
				iMolviewActivity.nativeCallFile("_startup", true);	
			}
			else {
				iMolviewActivity.nativeCallString("displayRestore\n", true);
			}

			if (iMolviewActivity.backgroundColor != null) {
				setBackgroundColor(Color.red(iMolviewActivity.backgroundColor),
						Color.green(iMolviewActivity.backgroundColor),
						Color.blue(iMolviewActivity.backgroundColor));
			}

			iMolviewActivity.updateMenu(html);
			iMolviewActivity.updateInfoString(); // update dynamic strings view
			iMolviewActivity.hideSplash();

		}
	}

	public static S_FONT createFont(final int fsize,int first, int last) {
		final int PAD = 1, PAD2 = PAD * 2;
		int buffer_width, buffer_height, tbdim, gpr;
		int px[];
		byte tbuffer[];
		int[] char_width;
		Bitmap bm;
		int ascent, descent;
		int maxwidth;

		Log.v("imolview",">>>>Create Font size=" + fsize);
		
		// create S_FONT structure to return the font bitmap and meta data
		S_FONT font = new S_FONT();

		final Paint paint = new Paint();
		paint.setTypeface(Typeface.DEFAULT);
		paint.setTextSize(fsize);
		paint.setAntiAlias(true);
		final Paint.FontMetrics fontMetrics = paint.getFontMetrics();
		ascent = (int) Math.abs(fontMetrics.ascent);
		descent = (int) fontMetrics.descent;
		// Indexed by character code, so the array spans 0..last and codes below first stay 0.
		char_width = new int[last + 1];
		maxwidth = 0;
		for (int ch = first; ch <= last; ch++) {
			char_width[ch] = (int) paint.measureText(Character.toString((char) ch));
			if (char_width[ch] > maxwidth)
				maxwidth = char_width[ch];
		}
		// Index 0 carries the widest glyph width to the consumer.
		char_width[0] = maxwidth; // store max width

		buffer_width = maxwidth + PAD2;
		buffer_height = ascent + descent + PAD2;

		// texture dimension: smallest power of two whose square holds 289 glyph cells
		tbdim = (int) Math.pow(2.0, Math.ceil(Math.log(buffer_width * buffer_height * 289) / Math.log(4.0)));
		// Example: a 12x20 cell gives 240*289 = 69360, and log4 of that is just over 8, so ceil
		// gives 9, tbdim = 2^9 = 512 and gpr = 512/12 = 42 cells per row.
		gpr = tbdim / buffer_width;

		tbuffer = new byte[tbdim * tbdim];
		Arrays.fill(tbuffer, (byte) 0);

		bm = Bitmap.createBitmap(buffer_width, buffer_height, Bitmap.Config.ARGB_8888);
		px = new int[buffer_width * buffer_height];
		final Canvas canvas = new Canvas(bm);
		
		// generate character images
		for (int ch = first; ch <= last; ch++) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.BLACK);
			canvas.drawPaint(paint);

			final String ch_string = Character.toString((char) ch);
			paint.setColor(Color.RED);
			paint.setTextAlign(Paint.Align.LEFT);
			// Baseline sits descent+PAD above the cell bottom so descenders fit.
			canvas.drawText(ch_string, 0, buffer_height - PAD - descent, paint);
			
			// copy image data into texture buffer
			bm.getPixels(px, 0, bm.getWidth(), 0, 0, bm.getWidth(), bm.getHeight());
			
			// Bitmap rows are read bottom-up so texture row 0 holds the glyph's bottom, matching
			// OpenGL's lower-left origin. The glyph goes to cell (ch % gpr, ch / gpr), shifted by
			// PAD, and only the red channel is kept as a coverage byte.
			for (int j = 0; j < buffer_height; j++) {
				for (int i = 0; i < buffer_width; i++) {
					tbuffer[i + PAD
							+ (j + PAD + buffer_height * (ch / gpr)) * tbdim
							+ (ch % gpr * buffer_width)] = (byte) Color
							.red(px[i + ((bm.getHeight() - j - 1) * bm.getWidth())]);
				}
			}
		}

		font.tbuffer = tbuffer;
		font.ascent = ascent;
		font.descent = descent;
		font.char_width = char_width;
		font.width = buffer_width;
		font.height = buffer_height;
		font.tbdim = tbdim;
		font.glyphsPerRow = gpr;
		return font;
	}

	/**
	 * Overwrites bm, and px must hold at least width*height ints. The baseline at (height +
	 * boundsHeight)/2 centres the glyph; for example, a 64-pixel bitmap with 40-pixel bounds gives
	 * y = 52.
	 */
	public static void drawChar(final char ch, int px[], Bitmap bm,int size) {

		// The background is black, the symbol white

		final Canvas canvas = new Canvas(bm);

		final Paint p = new Paint();
		p.setStyle(Paint.Style.FILL);
		p.setColor(Color.BLACK);
		canvas.drawPaint(p);

		p.setTypeface(Typeface.SANS_SERIF);
		p.setTextSize(size);
		p.setAntiAlias(true);

		final String ch_string = Character.toString(ch);

		final Rect r = new Rect();
		p.getTextBounds(ch_string, 0, 1, r);
		p.setColor(Color.WHITE);
		p.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(ch_string, bm.getWidth() / 2, (bm.getHeight() + r.height()) / 2, p);

		// copy image data into px
		bm.getPixels(px, 0, bm.getWidth(), 0, 0, bm.getWidth(), bm.getHeight());
	}

}
