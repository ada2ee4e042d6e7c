/*
 * Vertical bar of the letters A–Z and #, split into equal slots, with one letter highlighted in
 * the theme colour. A touch picks the slot under the finger and calls the callback when the letter
 * changes. selectLetter moves the highlight from code without calling the callback. The slot
 * height comes from onMeasure and is used for both drawing and touch mapping.
 */
package com.belnenex.optoma.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.belnenex.AppConstants;
import com.belnenex.optoma.util.TimeFormatter;

/**
 * 字母索引bar
 */
public class IndexBar extends View {
    public static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};
    private TextPaint textPaint;
    private int width;
    private int height;
    private int itemHeight;
    /**
     * Highlighted slot in LETTERS; it starts at 0, which is A.
     */
    private int index;

    private IndexChangeCallback callback;

    public IndexBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    private void initPaint() {
        textPaint = new TextPaint();
        textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TimeFormatter.spToPx(getContext(), 13));
    }

    /**
     * 根据字母使对应item绘制成高亮状态
     *
     * @param letter A-Z#等
     * @return true-显示成功
     */
    public boolean selectLetter(String letter) {
        for (int i = 0; i < LETTERS.length; i++) {
            // letter must not be null. Matching is exact and case-sensitive, so "a" is not found
            // and the method returns false.
            if (letter.equals(LETTERS[i])) {
                if (i != index) {
                    index = i;
                    invalidate();
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    public String getLetter() {
        return LETTERS[index];
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < LETTERS.length; i++) {
            textPaint.setColor(i == index ? AppConstants.themeColor : Color.DKGRAY);
            // The baseline sits at the slot's middle: slot 2 with itemHeight 20 draws at y 50, so
            // the glyphs sit just above the slot centre.
            canvas.drawText(LETTERS[i], width / 2, itemHeight * (i + 0.5f), textPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        width = getMeasuredWidth();
        height = getMeasuredHeight();
        // Integer division can leave unused space at the bottom: 560 / 27 = 20, so the 27 slots
        // fill 540 px.
        itemHeight = height / LETTERS.length;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Example: with itemHeight 20, y 95 maps to slot 4 (E). A finger dragged past either end
        // is clamped to slot 26 or slot 0.
        int i = (int) (event.getY() / itemHeight);
        i = i < LETTERS.length ? i : LETTERS.length - 1;
        i = Math.max(i, 0);
        if (i != index) {
            index = i;
            invalidate();
            if (callback != null) {
                callback.onLetterChanged(LETTERS[index]);
            }
        }
        // Every action is consumed, so dragging along the bar keeps changing the letter.
        return true;
    }

    public void setIndexChangeCallback(IndexChangeCallback callback) {
        this.callback = callback;
    }

    public interface IndexChangeCallback {
        void onLetterChanged(String letter);
    }
}
