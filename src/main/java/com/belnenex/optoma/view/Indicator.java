/*
 * Page indicator dots for a ViewPager, all drawn with one drawable taken from layout attributes.
 * setViewPager reads the page count and registers this view as a page listener. Page events update
 * the current page and offset, redraw, and are then passed on to an optional outer listener.
 * Measuring computes the content width from the count, dot size and spacing, and drawing centres
 * that row. Each dot is drawn in the empty state, then one more in the selected state at
 * currentPage + offset, so with smooth scroll the marker slides between dots.
 */
package com.belnenex.optoma.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

import com.belnenex.optoma.R;

public class Indicator extends View implements OnPageChangeListener {
    private OnPageChangeListener pageChangeListener;
    /**
     * One shared drawable; its state is switched before each draw, so a single instance serves
     * both the plain and the selected dots.
     */
    private Drawable drawable;
    private int spacing;
    private boolean smoothScroll;
    private int count;
    private int currentPage;
    private float offset;
    /**
     * Square slot size: the larger of the intrinsic width and height.
     */
    private int itemWidth;
    private int contentWidth;
    private int measuredWidth;

    public Indicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);
    }

    private void initAttributes(AttributeSet attrs) {
        TypedArray array = getResources().obtainAttributes(attrs, R.styleable.Indicator);
        for (int index = 0; index < array.getIndexCount(); index++) {
            int attr = array.getIndex(index);
            switch (attr) {
                case R.styleable.Indicator_dotDrawable:
                    drawable = array.getDrawable(attr);
                    break;
                case R.styleable.Indicator_dotSpacing:
                    // The loop visits only attributes present in the layout, so without dotSpacing
                    // the spacing stays 0; the 5 dp default, converted to px, applies only when
                    // the attribute is present but yields no value.
                    spacing = (int) array.getDimension(attr, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()));
                    break;
                case R.styleable.Indicator_smoothScroll:
                    // In the same way, smoothScroll stays false unless the attribute is set;
                    // setSmooth can change it later.
                    smoothScroll = array.getBoolean(attr, true);
                    break;
                default:
                    break;
            }
        }
        array.recycle();
        itemWidth = Math.max(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // Bounds are set at the origin, and the canvas translation in onDraw positions each dot.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
    }

    private int measureWidth(int measureSpec) {
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        // Example: with padding 0, itemWidth 10, spacing 5 and count 4, the width is 40 + 15 = 55
        // px.
        contentWidth = getPaddingLeft() + getPaddingRight() + itemWidth * count + spacing * (count - 1);
        measuredWidth = contentWidth;
        if (mode == MeasureSpec.EXACTLY) {
            // EXACTLY takes the larger of the content and the given size, AT_MOST caps the content
            // at that size, and UNSPECIFIED keeps the content width.
            measuredWidth = Math.max(measuredWidth, size);
        } else if (mode == MeasureSpec.AT_MOST) {
            measuredWidth = Math.min(measuredWidth, size);
        }
        return measuredWidth;
    }

    private int measureHeight(int measureSpec) {
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        int measuredHeight = getPaddingTop() + getPaddingBottom() + itemWidth;
        if (mode == MeasureSpec.EXACTLY) {
            measuredHeight = Math.max(measuredHeight, size);
        } else if (mode == MeasureSpec.AT_MOST) {
            measuredHeight = Math.min(measuredHeight, size);
        }
        return measuredHeight;
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        invalidate();
        if (pageChangeListener != null) {
            pageChangeListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (smoothScroll) {
            // offset is written only here, so without smooth scroll only onPageSelected moves the
            // marker.
            currentPage = position;
            offset = positionOffset;
            invalidate();
        }
        if (pageChangeListener != null) {
            pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (pageChangeListener != null) {
            pageChangeListener.onPageScrollStateChanged(state);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        // Integer halves centre the row: measured 100 and content 55 give 50 - 27 + paddingLeft,
        // which is 23 with no padding.
        float x = measuredWidth / 2 - contentWidth / 2 + getPaddingLeft();
        canvas.translate(x, getPaddingTop());
        for (int i = 0; i < count; i++) {
            drawable.setState(EMPTY_STATE_SET);
            drawable.draw(canvas);
            canvas.translate(itemWidth + spacing, 0f);
        }
        canvas.restore();
        // After restore the canvas is back at the origin. Example: x 23, step 15, page 1 and
        // offset 0.4 give 23 + 21 = 44.
        canvas.translate(x + (itemWidth + spacing) * (currentPage + offset), getPaddingTop());
        drawable.setState(SELECTED_STATE_SET);
        drawable.draw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    public void setSmooth(boolean smooth) {
        smoothScroll = smooth;
    }

    public void setViewPager(ViewPager viewPager) {
        if (viewPager == null) {
            return;
        }
        PagerAdapter adapter = viewPager.getAdapter();
        if (adapter == null) {
            // An adapter is required because the dot count is read from it here, once; later
            // changes in page count are not read again.
            throw new IllegalArgumentException();
        }
        count = adapter.getCount();
        viewPager.addOnPageChangeListener(this);
        invalidate();
    }
}
