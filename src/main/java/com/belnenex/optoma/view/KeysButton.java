/*
 * A circular ImageView keypad that turns touches into key codes 1 to 5 and reports a finished
 * press to a listener. onMeasure rescales the two ring radii from a 427-pixel reference to the
 * measured width. onTouchEvent places each touch point by its distance from the centre and by the
 * two diagonals, and shows that key through the image level. On release it fires onKeyClick, but
 * only if the finger stayed on the key it pressed down on.
 */
package com.belnenex.optoma.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class KeysButton extends ImageView {
	private int size = 427;
	private int innerRadius = 53;
	private int outerRadius = 213;
	private int pressedLevel = 0;

	public KeysButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private boolean isWithinInnerRadius(float x, float y) {
		// The centre is size / 2 (integer division) on both axes, so the view is treated as a
		// square whose side is the measured width.
		float dx = Math.abs(x - size / 2);
		float dy = Math.abs(y - size / 2);
		double r = Math.sqrt((dx * dx) + (dy * dy));
		return r <= innerRadius;
	}

	private boolean isWithinOuterRadius(float x, float y) {
		float dx = Math.abs(x - size / 2);
		float dy = Math.abs(y - size / 2);
		double r = Math.sqrt((dx * dx) + (dy * dy));
		return r <= outerRadius;
	}

	private boolean isAboveDiagonal(float x, float y) {
		// In screen coordinates, where y grows downward, x >= y holds on and above the line from
		// top-left to bottom-right.
		return x >= y;
	}

	private boolean isBelowAntiDiagonal(float x, float y) {
		return x + y <= size;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		size = getMeasuredWidth();
		// Multiplying before dividing keeps integer precision: a width of 854 gives an inner
		// radius of 106 and an outer radius of 426.
		innerRadius = 53 * size / 427;
		outerRadius = 213 * size / 427;
	}

	@Override public boolean onTouchEvent(MotionEvent event) {
		float posX = event.getX();
		float posY = event.getY();
		int selected = 0;

		// 5 = center key, 1..4 = the four quadrants split by the diagonals, 0 = outside
		if (isWithinInnerRadius(posX, posY)) {
			selected = 5;
		}
		else if (isWithinOuterRadius(posX, posY)) {
			boolean belowAntiDiagonal = isBelowAntiDiagonal(posX, posY);
			boolean aboveDiagonal = isAboveDiagonal(posX, posY);
			// Example with size 400 and a touch at (200, 50): 200 >= 50 and 250 <= 400, so the top
			// wedge is key 1, the left wedge is 3, the right is 4 and the bottom is 2.
			if (belowAntiDiagonal && aboveDiagonal) {
				selected = 1;
			}
			else if (belowAntiDiagonal) {
				selected = 3;
			}
			else if (aboveDiagonal) {
				selected = 4;
			}
			else {
				selected = 2;
			}
		}

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			pressedLevel = selected;
			setImageLevel(pressedLevel);
			break;
		case MotionEvent.ACTION_CANCEL:
			setImageLevel(0);
			break;
		case MotionEvent.ACTION_MOVE:
			// Once the finger slides off the pressed key, pressedLevel stays 0, so coming back
			// onto that key during the same gesture cannot restore the press.
			if (pressedLevel != selected) {
				setImageLevel(0);
				pressedLevel = 0;
			}
			break;
		case MotionEvent.ACTION_UP:
			setImageLevel(0);
			if (listener != null && pressedLevel != 0) {
				listener.onKeyClick(pressedLevel);
			}
		}

		return true;
	}

	public interface KeyClickListener {
		void onKeyClick(int key);
	}

	/**
	 * Stays null until setButtonClickListener is called; releases are ignored while it is null.
	 */
	private KeyClickListener listener;

	public void setButtonClickListener(KeyClickListener listener) {
		this.listener = listener;
	}
}
