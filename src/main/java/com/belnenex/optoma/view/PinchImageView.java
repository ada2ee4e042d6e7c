package com.belnenex.optoma.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows its image fitted and centred, and lets two fingers zoom it (1x to 4x the fitted size) and
 * one finger pan it. The zoom and pan are kept as a matrix over the fitted image; every change to
 * it is reported to the BoundsCallback listeners.
 */
public class PinchImageView extends ImageView {

    private static final float MAX_SCALE = 4f;

    /**
     * Zoom and pan over the fitted image. Identity means no zoom.
     */
    private final Matrix outerMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final List<BoundsCallback> listeners = new ArrayList<>();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public PinchImageView(Context context) {
        this(context, null);
    }

    public PinchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor is trimmed so the zoom stays between the fitted size and MAX_SCALE.
                float scale = getScale();
                float target = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
                outerMatrix.postScale(target / scale, target / scale, detector.getFocusX(), detector.getFocusY());
                onMatrixChanged();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                outerMatrix.postTranslate(-distanceX, -distanceY);
                onMatrixChanged();
                return true;
            }
        });
    }

    public interface BoundsCallback {
        void onBoundsChanged(PinchImageView view);
    }

    public void addMatrixChangedListener(BoundsCallback listener) {
        listeners.add(listener);
    }

    /**
     * Fills matrix with the zoom and pan over the fitted image and returns it.
     */
    public Matrix getCurrentImageMatrix(Matrix matrix) {
        matrix.set(outerMatrix);
        return matrix;
    }

    /**
     * Fills bound with the image's rectangle as shown now, in view coordinates, and returns it.
     * It is empty while there is no image.
     */
    public RectF getImageBound(RectF bound) {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            bound.setEmpty();
            return bound;
        }
        bound.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        getDrawMatrix().mapRect(bound);
        return bound;
    }

    /**
     * The image's rectangle when fitted without zoom, in view coordinates.
     */
    public RectF getInnerImageBound() {
        RectF bound = new RectF();
        Drawable drawable = getDrawable();
        if (drawable != null) {
            bound.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            getInnerMatrix().mapRect(bound);
        }
        return bound;
    }

    /**
     * Drops the zoom and pan, back to the fitted image.
     */
    public void reset() {
        outerMatrix.reset();
        onMatrixChanged();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A second finger means a pinch, which the parent pager must not take as a swipe.
        if (event.getPointerCount() > 1) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * The parent pager asks this before it swipes: a zoomed image that still extends past an edge
     * pans toward it instead.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        RectF bound = getImageBound(new RectF());
        return direction > 0 ? bound.right > getWidth() + 0.5f : bound.left < -0.5f;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The super constructor can set an image before the fields here exist.
        if (outerMatrix != null) {
            outerMatrix.reset();
            setImageMatrix(getDrawMatrix());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setImageMatrix(getDrawMatrix());
    }

    private float getScale() {
        float[] values = new float[9];
        outerMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /**
     * Fits the image inside the view, centred.
     */
    private Matrix getInnerMatrix() {
        Matrix inner = new Matrix();
        Drawable drawable = getDrawable();
        if (drawable != null) {
            inner.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        return inner;
    }

    private Matrix getDrawMatrix() {
        drawMatrix.set(getInnerMatrix());
        drawMatrix.postConcat(outerMatrix);
        return drawMatrix;
    }

    /**
     * Keeps the image in view: a side smaller than the view is centred, a larger one leaves no gap
     * at its edges. Then shows the result and tells the listeners.
     */
    private void onMatrixChanged() {
        RectF bound = getImageBound(new RectF());
        outerMatrix.postTranslate(alignOffset(bound.left, bound.right, getWidth()),
                alignOffset(bound.top, bound.bottom, getHeight()));
        setImageMatrix(getDrawMatrix());
        for (BoundsCallback listener : listeners) {
            listener.onBoundsChanged(this);
        }
    }

    private static float alignOffset(float start, float end, int size) {
        if (end - start <= size) {
            return (size - start - end) / 2f;
        }
        if (start > 0) {
            return -start;
        }
        return end < size ? size - end : 0;
    }
}
