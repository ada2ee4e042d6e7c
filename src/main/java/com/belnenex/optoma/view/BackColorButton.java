/*
 * Two custom views for a pen options panel: a colour swatch filled with a colour from its layout
 * attribute, and a nested size swatch that draws a dot of a given radius. Both read their value
 * once in the constructor, show a yellow frame while pressed or selected, and play a click sound
 * on touch down. On release each reports to the MirrorNoteActivity instance: first selectPenOption
 * with the view id and a flag (true for colour, false for size), then setPenColor or setPenSize
 * with its stored value.
 */
package com.belnenex.optoma.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;

import com.belnenex.optoma.R;
import com.belnenex.optoma.activity.MirrorNoteActivity;

//颜色选择按钮
public class BackColorButton extends View {
    /**
     * ARGB colour from the backColor attribute, fixed after construction; it both fills the view
     * and is sent as the pen colour.
     */
    private int color;
    private Paint paint;

    public BackColorButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(color);
        if (isPressed() || isSelected()) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3);
            paint.setColor(Color.YELLOW);
            // The rectangle is inset by half the 3 px stroke, so the stroke, which is centred on
            // the rectangle edge, stays fully inside the view bounds.
            canvas.drawRect(1.5f, 1.5f, getWidth() - 1.5f, getHeight() - 1.5f, paint);
        }
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        setSoundEffectsEnabled(true);
        paint = new Paint();
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.BackColorButton);
        // Opaque white is used when the layout sets no colour.
        color = array.getColor(R.styleable.BackColorButton_backColor, Color.WHITE);
        // The TypedArray must be recycled once read; the colour has already been copied into the
        // field.
        array.recycle();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The pressed state drives the frame in onDraw, and the invalidate below redraws
                // for each handled action.
                setPressed(true);
                playSoundEffect(SoundEffectConstants.CLICK);
                break;
            case MotionEvent.ACTION_UP:
                setPressed(false);
                // Selection is reported with this view's id and true before the colour is set.
                MirrorNoteActivity.getInstance().selectPenOption(getId(), true);
                MirrorNoteActivity.getInstance().setPenColor(color);
                break;
            // A cancel, such as a parent taking over the gesture, clears the press without
            // selecting anything.
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                break;
            default:
                // Events other than down, up and cancel are not consumed and cause no redraw.
                return false;
        }
        invalidate();
        // Consuming ACTION_DOWN is what lets this view receive the following UP and CANCEL events.
        return true;
    }


    /**
     * Pen size swatch. It draws a black dot of the attribute radius, and releasing it passes that
     * radius to setPenSize.
     */
    public static class BackSizeButton extends View {
        private Paint paint;
        private int radius;

        public BackSizeButton(Context context, AttributeSet attrs) {
            super(context, attrs);
            initAttributes(context, attrs);
        }

        @SuppressLint("DrawAllocation")
        @Override
        protected void onDraw(Canvas canvas) {
            // Integer division centres the dot; for example, a 41 px wide view gives x = 20.
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, radius, paint);
            if (isPressed() || isSelected()) {
                Paint framePaint = new Paint();
                framePaint.setStyle(Paint.Style.STROKE);
                framePaint.setAntiAlias(true);
                framePaint.setStrokeWidth(3);
                framePaint.setColor(Color.YELLOW);
                // A ring of radius plus half the stroke width covers from radius to radius + 3, so
                // the frame sits just outside the dot and touches its edge.
                canvas.drawCircle(getWidth() / 2, getHeight() / 2, radius + 1.5f, framePaint);
            }
        }

        public void initAttributes(Context context, AttributeSet attrs) {
            setSoundEffectsEnabled(true);
            paint = new Paint();
            paint.setColor(Color.BLACK);
            paint.setAntiAlias(true);
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.BackSizeButton);
            // getDimension converts dp or sp to pixels and the cast drops the fraction, so 4.7 px
            // becomes radius 4; the fallback of 1 is in pixels.
            radius = (int) array.getDimension(R.styleable.BackSizeButton_backSize, 1);
            array.recycle();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    setPressed(true);
                    playSoundEffect(SoundEffectConstants.CLICK);
                    break;
                case MotionEvent.ACTION_UP:
                    setPressed(false);
                    MirrorNoteActivity.getInstance().selectPenOption(getId(), false);
                    // The radius in pixels is passed as the pen size.
                    MirrorNoteActivity.getInstance().setPenSize(radius);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    setPressed(false);
                    break;
                default:
                    return false;
            }
            invalidate();
            return true;
        }
    }
}
