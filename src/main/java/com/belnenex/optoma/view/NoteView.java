/*
 * A transparent drawing surface that draws the current stroke with smoothing and sends every touch
 * to the shared TouchHandler taken from ControlHub. On each down it first sends the pen colour and
 * size, then passes first-pointer events to onTap together with the view's size. The Path is built
 * with moveTo on down, midpoint quadratic segments on move and lineTo on up. onDraw paints only
 * that path; endStroke also writes the stroke into the offscreen bitmap. After each release a
 * delayed task empties the path once the pen has been idle.
 */
package com.belnenex.optoma.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.belnenex.client.ControlHub;
import com.belnenex.client.TouchHandler;

public class NoteView extends View {
	private int penSize = 4;
	private int penColor = 0xffc43f15;
	private Bitmap bitmap;
	private Canvas canvas;
	private Path path;
	private Paint paint;
	private int canvasWidth = 1;
	private int canvasHeight = 1;
	private boolean eraser = false;

	public NoteView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void startStroke(float x, float y) {
		path.moveTo(x, y);
		lastX = x;
		lastY = y;
	}

	private float lastX;
	private float lastY;

	private void continueStroke(float x, float y) {
		float dx = Math.abs(x - lastX);
		float dy = Math.abs(y - lastY);
		// Repeated identical points add no segment and leave the last point unchanged.
		if (dx > 0 || dy > 0) {
			// smooth the stroke through the midpoint of the last two points
			path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
			lastX = x;
			lastY = y;
		}
	}

	private void endStroke(float x, float y) {
		path.lineTo(x, y);
		canvas.drawPath(path, paint);
		invalidate();

		lastX = lastY = 0;
	}

	public void clear() {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
		// canvasWidth and canvasHeight start at 1, so a 1x1 bitmap exists before the first layout;
		// the old bitmap is recycled before it is replaced.
		bitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);

		path.reset();
		invalidate();
	}
	public  void resetCanvas(){
		// The bitmap is replaced only when a live one already exists; the path is cleared the same
		// way the idle timer clears it.
		if (bitmap != null && !bitmap.isRecycled()) {
		bitmap.recycle();
		bitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
		canvas.setBitmap(bitmap);
		}
		if (path != null) {
			path.reset();
			path.addCircle(0f,0f,0f, Path.Direction.CCW);
		}
		invalidate();



	}
	private void init(Context context) {
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(penSize);
		// drawSender is obtained during construction, so it is set before the first touch arrives.
		drawSender = ControlHub.getInstance(context).getTouchHandler();
		paint.setColor(penColor);

		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
		bitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);
		canvas.drawColor(Color.TRANSPARENT);

		path = new Path();
	}

	@Override public void onDraw(Canvas canvas) {
		canvas.drawPath(path, paint);
	}

	@Override public void onSizeChanged(int w, int h, int oldW, int oldH) {
		super.onSizeChanged(w, h, oldW, oldH);
		canvasWidth = w;
		canvasHeight = h;
		// Clearing on every size change also discards any stroke shown at that moment.
		clear();
	}

	private TouchHandler drawSender;
	private long lastUpTime;
	private boolean drawing;

	@Override public boolean onTouchEvent(MotionEvent event) {

		if (event.getAction()==MotionEvent.ACTION_DOWN)
		{    Log.i("SHY","ACTION_DOWN===>"+event.getAction());
			// The penColor and penSize fields are sent, not the paint's current settings, so
			// setColor, setLine and setEraser do not change what is sent.
			drawSender.onKey(penColor, penSize);

		}


		if (event.getActionIndex() == 0) {
			Log.i("SHY","getAction===>"+event.getAction());
			drawSender.onTap(event, getWidth(), getHeight());
		}
		float x = event.getX();
		float y = event.getY();

		// getAction() is not masked, so pointer-down and pointer-up events for extra fingers match
		// no case and leave the stroke unchanged.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			Log.i("SHY","ACTION_DOWN===>"+event.getAction());
			drawing = true;
			startStroke(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			Log.i("SHY","ACTION_MOVE===>"+event.getAction());
			continueStroke(x, y);
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			Log.i("SHY","ACTION_UP===>"+event.getAction());
			endStroke(x, y);
			lastUpTime = System.currentTimeMillis();
			drawing = false;
			// wipe the stroke once the pen has been idle for a while
			postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!drawing && (System.currentTimeMillis() - lastUpTime) > 1000) {
						path.reset();
						path.addCircle(0f,0f,0f, Path.Direction.CCW);
						invalidate();
					}
				}
			},1500L);
			break;
		}

		return true;
	}

	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	public void setColor(int color) {
		paint.setColor(color);
	}

	public void setEraser(boolean isEraser) {
		eraser = isEraser;
		if (eraser) {
			// CLEAR mode with a fixed width of 30 erases pixels; turning the eraser off restores
			// penSize.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			paint.setStrokeWidth(30);
		}
		else {
			paint.setXfermode(null);
			paint.setStrokeWidth(penSize);
		}
	}

	public void setLine(int width) {
		// Changes the stroke width without touching penSize, so setEraser(false) later reverts to
		// penSize.
		paint.setStrokeWidth(width);
	}

	public void setPenColor(int penColor) {
		this.penColor = penColor;
		paint.setColor(penColor);
	}

	public void setPenSize(int penSize) {
		this.penSize = penSize;
		paint.setStrokeWidth(penSize);
	}
}
