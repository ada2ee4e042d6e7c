/*
 * Lets the user pick one of three control modes (0, 1 or 2) by swiping a pager or tapping an icon,
 * and hands the chosen index back to the caller as a result extra. The pager shows child views
 * already laid out inside it rather than inflating pages, and one page listener keeps the mode
 * label in step for both the pager and the indicator. initListeners reads the views that initViews
 * looks up, so initViews must run first. Tapping close, or a cast event of type 4, finishes the
 * screen without setting a result.
 */
package com.belnenex.optoma.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.CastEvent;
import com.belnenex.AppConstants;
import com.belnenex.optoma.R;
import com.belnenex.optoma.view.Indicator;
import com.belnenex.optoma.view.PageTransformer;

import org.greenrobot.eventbus.Subscribe;

public class ModeActivity extends BaseActivity {

    private ViewPager viewPager;
    private Indicator indicator;
    private TextView modeText;

    // Shows the name of the control mode on the given page
    private void showModeName(int position) {
        // Positions outside 0 to 2 leave the label's current text unchanged.
        switch (position) {
            case 0:
                modeText.setText(R.string.mode_mouse);
                break;
            case 1:
                modeText.setText(R.string.mode_touch);
                break;
            case 2:
                modeText.setText(R.string.mode_key);
                break;
        }
    }
    
    @Override
    protected void initData() {
    }

    @Override
    protected void initListeners() {
        // instantiateItem returns the container's existing child at that position, so the layout
        // must hold three pages in mode order. isViewFromObject can compare by identity because
        // the page object is the view itself.
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 3;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                return container.getChildAt(position);
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }
        });
        // With three pages, a limit of 2 keeps every page within range of any current page, so
        // pages are kept rather than destroyed while paging.
        viewPager.setOffscreenPageLimit(2);
        // The margin is in pixels.
        viewPager.setPageMargin(65);
        viewPager.setPageTransformer(true, new PageTransformer());
        viewPager.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // A missing extra falls back to 0, the mouse page.
        int selectMode = getIntent().getIntExtra(AppConstants.extraSelectMode, 0);
        viewPager.setCurrentItem(selectMode);
        // The listener is added below, so the label for the first page has to be set directly
        // here.
        showModeName(selectMode);

        ViewPager.SimpleOnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showModeName(position);
            }
        };
        viewPager.addOnPageChangeListener(pageListener);
        indicator.setViewPager(viewPager);
        indicator.setOnPageChangeListener(pageListener);
    }

    @Override
    protected void initViews() {
        viewPager = findViewById(R.id.vp_mode);
        indicator = findViewById(R.id.idc_control_mode);
        modeText = findViewById(R.id.tv_mode);

        findViewById(R.id.iv_mode_mouse).setOnClickListener(this);
        findViewById(R.id.iv_mode_touch).setOnClickListener(this);
        findViewById(R.id.iv_mode_key).setOnClickListener(this);
        findViewById(R.id.iv_mode_close).setOnClickListener(this);
    }
    
    @Override
    protected int getLayoutId() {
        return R.layout.activity_mode;
    }
    
    @Override
    public void onClick(View view) {
        // Each index written here matches the page position that showModeName maps to the same
        // mode.
        Intent intent = new Intent();
        switch (view.getId()) {
            // No setResult here, so the caller gets the default cancelled result.
            case R.id.iv_mode_close:
                break;
            case R.id.iv_mode_mouse:
                intent.putExtra(AppConstants.extraSelectMode, 0);
                setResult(RESULT_OK, intent);
                break;
            case R.id.iv_mode_touch:
                intent.putExtra(AppConstants.extraSelectMode, 1);
                setResult(RESULT_OK, intent);
                break;
            case R.id.iv_mode_key:
                intent.putExtra(AppConstants.extraSelectMode, 2);
                setResult(RESULT_OK, intent);
                break;
            default:
                // Clicks from any other view return before finish and leave the screen open.
                return;
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Subscribe
    public void finishSelf(CastEvent event) {
        // Only type 4 closes this screen. Other event types are ignored.
        if (event.getType() == 4) {
            finish();
        }
    }

}
