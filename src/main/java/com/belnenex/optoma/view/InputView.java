/*
 * Six-slot digit entry box drawn over a TextView. Digits are pushed with addDigit, removed from
 * the end with deleteLast or reset with clear, and each slot shows its digit centred in one sixth
 * of the width. When the sixth entry is added, the six entries joined into one string go to the
 * finish callback. Further digits are ignored until one is deleted.
 */
package com.belnenex.optoma.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.belnenex.optoma.util.TimeFormatter;

/**
 * 6位数字输入view
 */
public class InputView extends TextView {
    private Paint linePaint;
    private TextPaint textPaint;
    /**
     * Slots are filled in order, and the entries from index count upward are null.
     */
    private final String[] digits = new String[6];
    private int count;
    private float textBaseline;
    private FinishCallback finishCallback;

    public InputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    private void initPaints(Context context) {
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(TimeFormatter.dpToPx(context, 1));
        textPaint = getPaint();
        textPaint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // Half of top plus bottom is the offset from the baseline to the centre of the glyph box;
        // subtracting it in onDraw centres the text vertically.
        textBaseline = (metrics.bottom + metrics.top) / 2;
    }

    public void deleteLast() {
        if (count > 0) {
            // The predecrement clears the last filled slot: count 3 clears digits[2] and leaves
            // count at 2.
            digits[--count] = null;
            invalidate();
        }
    }

    public void addDigit(int digit) {
        if (count < digits.length) {
            digits[count] = String.valueOf(digit);
            ++count;
            invalidate();

            // This fires only on the add that reaches six, since the count check above rejects
            // later adds.
            if (count == digits.length && finishCallback != null) {
                StringBuilder builder = new StringBuilder();
                for (String s : digits) {
                    builder.append(s);
                }
                finishCallback.onFinish(builder.toString());
            }
        }
    }

    public void clear() {
        count = 0;
        for (int i = 0; i < digits.length; i++) {
            digits[i] = null;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        linePaint.setColor(0xffebebeb);
        for (int i = 1; i < 6; i++) {
            // Integer math runs before the float conversion, so a width of 300 puts dividers at
            // 50, 100, 150, 200 and 250.
            float x = getWidth() * i / 6;
            canvas.drawLine(x, 0, x, getHeight(), linePaint);
        }
        linePaint.setColor(0xffd5d5d5);
        canvas.drawRect(0, 0, getWidth(), getHeight(), linePaint);
        for (int i = 0; i < 6; i++) {
            // (2i + 1) / 12 of the width is the centre of slot i: with width 300, slot 0 is at 25
            // and slot 5 at 275.
            int x = getWidth() * (i * 2 + 1) / 12;
            if (!TextUtils.isEmpty(digits[i])) {
                canvas.drawText(digits[i], x, getHeight() / 2 - textBaseline, textPaint);
            }
        }
    }

    public void setFinishCallback(FinishCallback finishCallback) {
        this.finishCallback = finishCallback;
    }

    public interface FinishCallback {
        void onFinish(String code);
    }
}
