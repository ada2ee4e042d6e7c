/*
 * A paint overlay that, while paint mode is on, records each touch stroke as its own Path and can
 * undo the newest stroke or all of them. Touch events go to the PaintListener before they become
 * paths. The UndoStateListener learns whether strokes remain after each stroke ends and after each
 * undo. onDraw replays every stored path onto an offscreen bitmap, then copies that bitmap to the
 * screen. Undo recreates the bitmap so that removed strokes vanish. The bitmap and its canvas come
 * from the first onMeasure, so layout must happen before drawing or undo.
 */
package com.belnenex.optoma.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.belnenex.optoma.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class PaintView extends View {
	public interface UndoStateListener {
		void onUndoStateChanged(boolean canUndo);
	}

	public interface PaintListener {
		/**
		 * @param isOn paint mode in on / off
		 */
		void onPaintModeChanged(boolean isOn);

		/**
		 * @param motionEvent on touch event in paint mode
		 */
		void onPaintTouch(MotionEvent motionEvent);

		/**
		 * @param isAll true for all, false for previous one
		 */
		void onUndo(boolean isAll);
	}

	private Bitmap bitmap;
	private Canvas canvas;
	private Paint paint;
	private List<Path> paths;
	private Path currentPath;
	private float lastX;
	private float lastY;
	private int width;
	private int height;
	private boolean enabled;
	private PaintListener paintListener;
	private UndoStateListener undoListener;

	public PaintView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	private void initPaint() {
		paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
		paint.setColor(Color.RED);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(5);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);

		currentPath = new Path();
		paths = new ArrayList<>();
	}

	private void recreateBitmap() {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// Reuses the canvas from onMeasure and the size recorded there.
		canvas.setBitmap(bitmap);
		invalidate();
	}

	private boolean hasStrokes() {
		return !paths.isEmpty();
	}

	private void notifyUndoState() {
		if (undoListener != null) {
			undoListener.onUndoStateChanged(hasStrokes());
		}
	}

	public void undo(boolean isAll) {
		log("undo", isAll, paths.size());
		// With no strokes this does nothing, and neither listener is called.
		if (hasStrokes()) {
			if (paintListener != null) {
				paintListener.onUndo(isAll);
			}
			if (isAll) {
				paths.clear();
			}
			else {
				// Removes the most recently started stroke, since each down appends to the end of
				// the list.
				paths.remove(paths.size() - 1);
			}
			recreateBitmap();
			notifyUndoState();
		}
	}

	public void log(Object... params) {
		Logger.log(params);
	}

	@Override protected void onDraw(Canvas canvas) {
		// Every path is redrawn each frame onto the kept bitmap, so drawing time grows with the
		// number of strokes.
		for (Path path : paths) {
			this.canvas.drawPath(path, paint);
		}
		canvas.drawBitmap(bitmap, 0, 0, null);
	}

	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The bitmap is made only on the first measure; later size changes do not resize it.
		if (bitmap == null) {
			width = getMeasuredWidth();
			height = getMeasuredHeight();
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			canvas = new Canvas(bitmap);
		}
	}

	@Override public boolean onTouchEvent(MotionEvent event) {
		if (!enabled) {
			// When paint mode is off, nothing is forwarded or recorded, and default View handling
			// applies.
			return super.onTouchEvent(event);
		}
		if (paintListener != null) {
			paintListener.onPaintTouch(event);
		}
		boolean updateLastPoint = true;
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A new Path per down makes each stroke a separate undo unit.
			currentPath = new Path();
			paths.add(currentPath);
			currentPath.moveTo(x, y);
			break;

		case MotionEvent.ACTION_MOVE:
			// lastX and lastY hold the previous down or move point of this stroke.
			float deltaX = Math.abs(x - lastX);
			float deltaY = Math.abs(y - lastY);
			if (deltaX > 0 || deltaY > 0) {
				currentPath.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
				invalidate();
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			// A cancelled gesture is finished like a release, so its stroke stays and can be
			// undone.
			currentPath.lineTo(x, y);
			invalidate();
			notifyUndoState();
			updateLastPoint = false;
			break;
		default:
			updateLastPoint = false;
		}
		// only down and move events update the last touch point
		if (updateLastPoint) {
			lastX = x;
			lastY = y;
		}

		return true;
	}

	public void setPaintListener(PaintListener paintListener) {
		this.paintListener = paintListener;
	}

	public void setPaintMode(boolean isOn) {
		enabled = isOn;
		if (paintListener != null) {
			paintListener.onPaintModeChanged(isOn);
		}
		if (!isOn) {
			// Switching paint mode off erases every stroke through undo(true), which also reports
			// onUndo(true) if any strokes existed.
			undo(true);
		}
	}

	public void setUndoStateListener(UndoStateListener undoStateListener) {
		this.undoListener = undoStateListener;
	}
}
