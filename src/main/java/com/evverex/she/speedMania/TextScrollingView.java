/*
 * Draws a string as a horizontal row of ImageViews, one per character, each picture loaded from a
 * PNG in the app's files directory, and hands the row out through getView. In text mode, when
 * scrolling is on and the text is wider than the row, a Handler reposts runnable to redraw the
 * text one character further on until the tail fits, then jumps back to the start. In chart mode
 * the text is a space-separated list of tokens such as "#3", each drawn as a bar image, and
 * setText pushes a token while dropping the oldest. init resets the row and any pending step, and
 * both the constructor and setWidth go through it.
 */
package com.evverex.she.speedMania;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.util.Vector;

public class TextScrollingView {

	private String _text;
	private Context _context;
	private int _width;
	private int _height;
	private boolean _chart;
	/**
	 * Chart tokens in display order, oldest first; only created in chart mode.
	 */
	Vector<String> _chartValue;
	Handler _handler;
	/**
	 * Pixel width given to each image slot; text mode scales this 54 by the height, chart mode
	 * sets it to 10.
	 */
	private int charWidth = 54;
	private boolean _scrolable;
	private LinearLayout _linearLayout;
	/**
	 * Index of the first character shown while scrolling; -1 means the next step wraps back to
	 * index 0.
	 */
	int _count = 0;

	public TextScrollingView(String text, Context context, int width,
			int height, boolean chart, boolean scrolable) {
		_text = text;
		_context = context;
		_width = width;
		_height = height;
		_chart = chart;
		_scrolable = scrolable;

		if (_chart) {
			// The text is split on single spaces, so "#1 #4 #2" gives three bars, and a doubled
			// space gives an empty token that draws as a blank slot.
			String[] chartValue = text.split(" ");
			_chartValue = new Vector<String>();
			for (int i = 0; i < chartValue.length; i++) {
				_chartValue.add(chartValue[i]);
			}

			charWidth = 10;

		} else {
			// Glyphs are scaled to the row height with integer arithmetic, e.g. height 35 gives 54
			// * 35 / 70 = 27 pixels per character, and height 70 keeps 54.
			charWidth = charWidth * height / 70;

		}

		_linearLayout = new LinearLayout(_context);
		_linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		// The scroll chain ends when the label leaves its window, as when its screen is destroyed.
		_linearLayout.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			public void onViewAttachedToWindow(View v) {
			}

			public void onViewDetachedFromWindow(View v) {
				if (_handler != null)
					_handler.removeCallbacks(runnable);
			}
		});
		init();

	}

	/**
	 * Clears the row and cancels any queued scroll step before rebuilding, so a second call never
	 * leaves two scroll loops running on separate Handlers.
	 */
	private void init() {
		_linearLayout.removeAllViews();
		if (_handler != null)
			_handler.removeCallbacks(runnable);
		_handler = null;

		_linearLayout.setLayoutParams(new LinearLayout.LayoutParams(_width, _height));
		if (_chart) {
			showChart();
		} else {
			showText(0);
			if (_scrolable) {
				// Number of characters that fit, e.g. width 270 / 27 = 10; a 12-character text
				// then starts scrolling after a 2-second pause, while a text of 10 or fewer stays
				// still.
				int numChar = _width / charWidth;

				if (_text.length() > numChar) {
					_handler = new Handler();
					_handler.postDelayed(runnable, 2000);
				}
			}
		}
	}

	public void setWidth(int width) {
		_width = width;
		// Resetting the count makes scrolling start again from the first character at the new
		// width.
		_count = 0;
		init();
	}

	public void setText(String text) {
		// Visible character count, used only in text mode; the chart branch computes the same
		// value with floor division, which equals integer division for non-negative sizes.
		int numChar = _width / charWidth;
		if (_chart) {
			int numChar2 = (int) Math.floor((double) _width / charWidth);
			_chartValue.add(text);
			// Keeps a sliding window: with width 100 and charWidth 10 at most 10 bars stay, and
			// adding an eleventh removes the oldest.
			if (_chartValue.size() > numChar2) {
				_chartValue.remove(0);
			}

			showChart();
		} else {
			// An unchanged text is ignored, so a repeated update does not restart the scroll
			// position.
			if (!text.equals(_text)) {
				_text = text;
				// With the count at -1, the first scroll step, 2 seconds later, draws the new text
				// from its start and then holds it another 2 seconds before moving.
				_count = -1;
				if (_handler != null)
					_handler.removeCallbacks(runnable);
				if (!_scrolable) {
					showText(0);

				} else if (_text.length() > numChar) {
					_handler = new Handler();
					_handler.postDelayed(runnable, 2000);
				} else {
					showText(0);

				}
			}
		}

	}

	public String getText() {
		return _text;
	}

	public View getView() {
		return _linearLayout;
	}

	private void showText(int size) {
		_linearLayout.removeAllViews();
		char myChar[] = _text.toCharArray();

		// Starting at index size drops the first size characters, which is how each scroll step
		// shifts the text one place left.
		for (int i = size; i < myChar.length; i++) {
			ImageView mText = new ImageView(_context);

			mText.setImageDrawable(getIdImage(myChar[i]));
			mText.setLayoutParams(new LinearLayout.LayoutParams(charWidth, _height));
			mText.setScaleType(ImageView.ScaleType.FIT_XY);

			_linearLayout.addView(mText);
		}

	}

	private void showChart() {
		_linearLayout.removeAllViews();
		for (int i = 0; i < _chartValue.size(); i++) {

			ImageView mText = new ImageView(_context);

			mText.setImageDrawable(getIdImageForChart(_chartValue.elementAt(i)));
			mText.setLayoutParams(new LinearLayout.LayoutParams(charWidth, _height));
			mText.setScaleType(ImageView.ScaleType.FIT_XY);

			_linearLayout.addView(mText);
		}

	}

	/**
	 * Maps a chart token "#1" to "#14" to its bar image; "#0" and any other token return null,
	 * leaving an empty slot of the same width.
	 */
	private Drawable getIdImageForChart(String letter) {
		Drawable id = null;
		File fileDir = _context.getFilesDir();
		if (letter.equals("#0")) {
		} else if (letter.equals("#1")) {
			id = Drawable.createFromPath(fileDir + "/chart1.png");
		} else if (letter.equals("#2")) {
			id = Drawable.createFromPath(fileDir +"/chart2.png");
		} else if (letter.equals("#3")) {
			id = Drawable.createFromPath(fileDir +"/chart3.png");
		} else if (letter.equals("#4")) {
			id = Drawable.createFromPath(fileDir +"/chart4.png");
		} else if (letter.equals("#5")) {
			id = Drawable.createFromPath(fileDir +"/chart5.png");
		} else if (letter.equals("#6")) {
			id = Drawable.createFromPath(fileDir +"/chart6.png");
		} else if (letter.equals("#7")) {
			id = Drawable.createFromPath(fileDir +"/chart7.png");
		} else if (letter.equals("#8")) {
			id = Drawable.createFromPath(fileDir +"/chart8.png");
		} else if (letter.equals("#9")) {
			id = Drawable.createFromPath(fileDir +"/chart9.png");
		} else if (letter.equals("#10")) {
			id = Drawable.createFromPath(fileDir +"/chart10.png");
		} else if (letter.equals("#11")) {
			id = Drawable.createFromPath(fileDir +"/chart11.png");
		} else if (letter.equals("#12")) {
			id = Drawable.createFromPath(fileDir +"/chart12.png");
		} else if (letter.equals("#13")) {
			id = Drawable.createFromPath(fileDir +"/chart13.png");
		} else if (letter.equals("#14")) {
			id = Drawable.createFromPath(fileDir +"/chart14.png");
		}

		return id;
	}
	
	
	

	/**
	 * Looks up the glyph PNG for one character after lower-casing it, so "A" and "a" share a.png;
	 * Drawable.createFromPath returns null when the file cannot be decoded.
	 */
	private Drawable getIdImage(char _c) {

		Drawable id = null;

		String letter = String.valueOf(_c);
		letter = letter.toLowerCase();
		File fileDir = _context.getFilesDir();

		// "§" stands for the speed unit, drawn as mph or km/h
		if (letter.equals("§")) {
			if (ConfigurationPreferences.getMe().getGenericBooleanPreferences(
					"enabledMiles") == true) {
				id = Drawable.createFromPath(fileDir +"/mph.png");
			} else
				id = Drawable.createFromPath(fileDir +"/kmh.png");
		} else if (letter.equals("0")) {
			id = Drawable.createFromPath(fileDir +"/0.png");
		} else if (letter.equals("1")) {
			id = Drawable.createFromPath(fileDir +"/1.png");
		} else if (letter.equals("2")) {
			id = Drawable.createFromPath(fileDir +"/2.png");
		} else if (letter.equals("3")) {
			id = Drawable.createFromPath(fileDir +"/3.png");
		} else if (letter.equals("4")) {
			id = Drawable.createFromPath(fileDir +"/4.png");
		} else if (letter.equals("5")) {
			id = Drawable.createFromPath(fileDir +"/5.png");
		} else if (letter.equals("6")) {
			id = Drawable.createFromPath(fileDir +"/6.png");
		} else if (letter.equals("7")) {
			id = Drawable.createFromPath(fileDir +"/7.png");
		} else if (letter.equals("8")) {
			id = Drawable.createFromPath(fileDir +"/8.png");
		} else if (letter.equals("9")) {
			id = Drawable.createFromPath(fileDir +"/9.png");
		} else if (letter.equals("&")) {
			id = Drawable.createFromPath(fileDir +"/and.png");
		} else if (letter.equals("!")) {
			id = Drawable.createFromPath(fileDir +"/escmark.png");
		} else if (letter.equals("?")) {
			id = Drawable.createFromPath(fileDir +"/questmark.png");
		} else if (letter.equals("'")) {
			id = Drawable.createFromPath(fileDir +"/'.png");
		} else if (letter.equals("-")) {
			id = Drawable.createFromPath(fileDir +"/-.png");
		} else if (letter.equals("_")) {
			id = Drawable.createFromPath(fileDir +"/_.png");
		} else if (letter.equals("°")) {
			id = Drawable.createFromPath(fileDir +"/°.png");
		} else if (letter.equals("\"")) {
			id = Drawable.createFromPath(fileDir +"/commas.png");
		} else if (letter.equals(":")) {
			id = Drawable.createFromPath(fileDir +"/dots.png");
		} else if (letter.equals(".")) {
			id = Drawable.createFromPath(fileDir +"/dot.png");
		} else if (letter.equals("a")) {
			id = Drawable.createFromPath(fileDir +"/a.png");
		} else if (letter.equals("b")) {
			id = Drawable.createFromPath(fileDir +"/b.png");
		} else if (letter.equals("c")) {
			id = Drawable.createFromPath(fileDir +"/c.png");
		} else if (letter.equals("d")) {
			id = Drawable.createFromPath(fileDir +"/d.png");
		} else if (letter.equals("e")) {
			id = Drawable.createFromPath(fileDir +"/e.png");
		} else if (letter.equals("f")) {
			id = Drawable.createFromPath(fileDir +"/f.png");
		} else if (letter.equals("g")) {
			id = Drawable.createFromPath(fileDir +"/g.png");
		} else if (letter.equals("h")) {
			id = Drawable.createFromPath(fileDir +"/h.png");
		} else if (letter.equals("i")) {
			id = Drawable.createFromPath(fileDir +"/i.png");
		} else if (letter.equals("j")) {
			id = Drawable.createFromPath(fileDir +"/j.png");
		} else if (letter.equals("k")) {
			id = Drawable.createFromPath(fileDir +"/k.png");
		} else if (letter.equals("l")) {
			id = Drawable.createFromPath(fileDir +"/l.png");
		} else if (letter.equals("m")) {
			id = Drawable.createFromPath(fileDir +"/m.png");
		} else if (letter.equals("n")) {
			id = Drawable.createFromPath(fileDir +"/n.png");
		} else if (letter.equals("o")) {
			id = Drawable.createFromPath(fileDir +"/o.png");
		} else if (letter.equals("p")) {
			id = Drawable.createFromPath(fileDir +"/p.png");
		} else if (letter.equals("q")) {
			id = Drawable.createFromPath(fileDir +"/q.png");
		} else if (letter.equals("r")) {
			id = Drawable.createFromPath(fileDir +"/r.png");
		} else if (letter.equals("s")) {
			id = Drawable.createFromPath(fileDir +"/s.png");
		} else if (letter.equals("t")) {
			id = Drawable.createFromPath(fileDir +"/t.png");
		} else if (letter.equals("u")) {
			id = Drawable.createFromPath(fileDir +"/u.png");
		} else if (letter.equals("v")) {
			id = Drawable.createFromPath(fileDir +"/v.png");
		} else if (letter.equals("w")) {
			id = Drawable.createFromPath(fileDir +"/w.png");
		} else if (letter.equals("x")) {
			id = Drawable.createFromPath(fileDir +"/x.png");
		} else if (letter.equals("y")) {
			id = Drawable.createFromPath(fileDir +"/y.png");
		} else if (letter.equals("z")) {
			id = Drawable.createFromPath(fileDir +"/z.png");
		} else {

		}
		return id;
	}

	/**
	 * One scroll step: advances the start index, redraws, and reposts itself until the detach
	 * listener, init or setText removes it.
	 */
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			_count++;

			int numChar = _text.length() - (_count);
			int scrollText = _width / charWidth;

			showText(_count);

			// Once the remaining tail fits the row, the count is set to -1 so the next step
			// returns to the start; e.g. 12 characters in a 10-wide row show from index 1, then
			// from index 2, where the remaining 10 fit.
			if (numChar <= scrollText)
				_count = -1;

			if (_handler != null) {
				// Pauses: 2 s on the frame that shows the start (count back at 0), 1 s on the last
				// frame, and 500 ms between the other shifts.
				if (_count == 0) {
					_handler.postDelayed(runnable, 2000);

				} else if (_count == -1) {
					_handler.postDelayed(runnable, 1000);

				} else
					_handler.postDelayed(runnable, 500);
			}

		}
	};

}
