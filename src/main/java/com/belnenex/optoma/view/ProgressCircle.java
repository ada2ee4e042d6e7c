package com.belnenex.optoma.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from 12 o'clock as the progress goes from 0 to 100.
 */
public class ProgressCircle extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();
    private int progress;

    public ProgressCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The ring is a tenth of the smaller side thick and sits inside the view's bounds.
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        float size = Math.min(getWidth(), getHeight()) - stroke;
        ring.set(0, 0, size, size);
        ring.offset((getWidth() - size) / 2f, (getHeight() - size) / 2f);
        paint.setStrokeWidth(stroke);
        paint.setColor(0xffcfcfcf);
        canvas.drawArc(ring, 0, 360, false, paint);
        paint.setColor(0xff004b87);
        // For example, 25 sweeps 90 degrees.
        canvas.drawArc(ring, -90, progress * 360 / 100f, false, paint);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        // postInvalidate, because UploadDialog sets the progress from its upload thread.
        postInvalidate();
    }
}
