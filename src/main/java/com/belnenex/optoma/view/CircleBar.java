/*
 * Pie-style progress view: a grey full circle with a green wedge drawn clockwise from the top,
 * whose sweep in degrees is the progress value.
 */
package com.belnenex.optoma.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleBar extends View {

    private Paint paint;
    private int progress;
    private RectF rectF;
    private int center;

    public CircleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setColor(0xffcfcfcf);
        canvas.drawCircle(center, center, center, paint);
        paint.setColor(0xff00e045);
        // Start angle -90 is the top, and progress is used directly as the sweep in degrees, so 90
        // fills a quarter and 360 fills the whole circle.
        canvas.drawArc(rectF, -90, progress, true, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Radius and arc box come from the width alone, so the circle fits only when the height is
        // at least the width.
        center = getMeasuredWidth() / 2;
        rectF = new RectF(0, 0, center * 2, center * 2);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        // postInvalidate allows this to be called from a thread other than the UI thread.
        postInvalidate();
    }
}
