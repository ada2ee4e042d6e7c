/*
 * Shows the images of one folder in a swipeable pager and lets the user draw over the current
 * image, passing zoom, pan and drawing gestures to handlers taken from ControlHub. initData builds
 * the photo list from the folder named in the intent, sorts it by date and clamps the starting
 * index. initListeners then wires the buttons, the paint view and the pager. Each page's
 * PinchImageView reports matrix changes to syncTransform. Page changes reset the old page's zoom
 * and queue a mergeFiles call for the current, previous and next files on one background thread.
 * Pages are looked up by a tag equal to their position, so currentIndex must match the pager's
 * selected item.
 */
package com.belnenex.optoma.activity;

import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.CastEvent;
import com.belnenex.AppConstants;
import com.belnenex.client.ControlHub;
import com.belnenex.client.MediaFileHandler;
import com.belnenex.client.TouchHandler;
import com.belnenex.optoma.R;
import com.belnenex.optoma.bean.PhotoItem;
import com.belnenex.optoma.sort.FileDateComparator;
import com.belnenex.optoma.util.FileUtils;
import com.belnenex.optoma.util.TimeFormatter;
import com.belnenex.optoma.view.PaintView;
import com.belnenex.optoma.view.PinchImageView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.Subscribe;

public class ImageActivity extends BaseActivity {

    private ImageView paintButton;

    private ImageView undoButton;

    private PaintView paintView;

    private ViewGroup multiContainer;

    private ViewPager viewPager;

    private PhotoPagerAdapter pagerAdapter;

    private List<PhotoItem> photos;

    /**
     * Index into photos of the page on screen; it is also the tag used to find that page's view,
     * and it is read before being overwritten in onPageSelected.
     */
    private int currentIndex;

    private MediaFileHandler imageProcessor;

    private TouchHandler paintController;

    /**
     * A single thread, so mergeFiles jobs and the job queued by finish run one at a time in the
     * order they were submitted.
     */
    private ExecutorService executor;

    /**
     * Reused objects that the PinchImageView fills in on each callback; imageRect also keeps the
     * last known image bounds for handlePaintEvent.
     */
    private Matrix imageMatrix;

    private RectF imageRect;

    /**
     * Built lazily and set to null on dismiss, so each long press after a dismiss inflates a new
     * popup.
     */
    private PopupWindow clearPopup;

    /**
     * Sends only the X scale, plus the offset of rawRect's center from imgRect's center as a
     * fraction of imgRect's size, with the sign flipped. For example, an imgRect 1000 wide
     * centered at 700 and a rawRect centered at 500 give x = -(700 - 500) / 1000 = -0.2.
     */
    private void syncTransform(Matrix matrix, RectF rawRect, RectF imgRect) {
        logInfo("calculateMatrix", matrix, rawRect, imgRect);
        float[] values = new float[9];
        matrix.getValues(values);
        // Scale plus the offset of the shown area, relative to the image size
        float scale = values[Matrix.MSCALE_X];
        float x = -(imgRect.centerX() - rawRect.centerX()) / imgRect.width();
        float y = -(imgRect.centerY() - rawRect.centerY()) / imgRect.height();
        imageProcessor.applyTransform(scale, x, y);
    }

    /**
     * Refreshes imageRect from the current page when it is a PinchImageView; otherwise the last
     * stored bounds are used. Touch points are made relative to the image's top-left, so a touch
     * at x 300 with the image's left edge at 100 is sent as 200, together with the image width.
     */
    private void handlePaintEvent(MotionEvent event){
        View view = viewPager.findViewWithTag(currentIndex);
        if (view instanceof PinchImageView) {
            ((PinchImageView) view).getImageBound(imageRect);
        }
        int action = event.getAction();
        float x = event.getX() - imageRect.left;
        float y = event.getY() - imageRect.top;
        Log.d("chumuimage",Integer.toString(action)+"x"+Double.toString(x)+"y"+Double.toString(y)+"mRect.width()"+Double.toString(imageRect.width()));
        paintController.onGesture(action, x, y, imageRect.width());
    }


    /**
     * listFiles returns null when the path is not a readable directory, which leaves the list
     * empty. The method appends to photos, so it relies on being called once on a fresh list. An
     * index past the end, including any index on an empty list, falls back to 0.
     */
    private void loadPhotos(File dir) {
        File[] files = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return FileUtils.isImageFile(pathname);
            }
        });
        if (files != null && files.length != 0) {
            for (File file : files) {
                PhotoItem item = new PhotoItem(file);
                item.parseDate(this);
                photos.add(item);
            }
        }
        // Sorting by date fixes the order that page positions and extraPhotoIndex refer to.
        Collections.sort(photos, new FileDateComparator());
        if (currentIndex >= photos.size()) {
            currentIndex = 0;
        }
        logInfo("listPhotos", photos.size(), photos);
    }


    /**
     * Each page view is tagged with its position. The bitmap is decoded with a 1280x720 sampling
     * bound. instantiateItem returns the view itself, which is why isViewFromObject compares by
     * identity.
     */
    class PhotoPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            PinchImageView view = (PinchImageView) View.inflate(ImageActivity.this, R.layout.item_image, null);
            view.setTag(position);
            view.setImageBitmap(FileUtils.decodeSampledBitmap(photos.get(position).getPathName(), 1280, 720));
            view.addMatrixChangedListener(new PinchImageView.BoundsCallback() {
                @Override
                public void onBoundsChanged(PinchImageView view) {
                    syncTransform(view.getCurrentImageMatrix(imageMatrix), view.getImageBound(imageRect), view.getInnerImageBound());
                }
            });
            container.addView(view);
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

    }

    /**
     * Runs off the UI thread; pre or next is null at either end of the list.
     */
    private void cacheImages(final File cur, final File pre, final File next) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                imageProcessor.mergeFiles(cur, pre, next);
            }
        });
    }

    private void setPaintMode(boolean enable) {
        paintButton.setSelected(enable);
        paintView.setPaintMode(enable);
    }

    /**
     * The selected state marks the unavailable case, so it is the inverse of able.
     */
    private void updateUndoState(boolean able) {
        logInfo("setUndoState", able);
        undoButton.setClickable(able);
        undoButton.setLongClickable(able);
        undoButton.setSelected(!able);
    }

    /**
     * Ignores positions outside the list. At position 0 of 3, pre is null and next is index 1; at
     * position 2, next is null.
     */
    private void cacheImagesAt(int position) {
        if (position >= 0 && position < photos.size()) {
            File curFile = photos.get(position).getFile();
            File preFile = position > 0 ? photos.get(position - 1).getFile() : null;
            File nextFile = position < photos.size() - 1 ? photos.get(position + 1).getFile() : null;
            cacheImages(curFile, preFile, nextFile);
        }
    }

    private void setDrawingEnabled(boolean able) {
        paintController.setTouchEnabled(able);
    }

    /**
     * Clicks on the popup's root view go to onClick, which handles them under tv_clear. The popup
     * is placed 15dp and 45dp in from the window's bottom-right corner.
     */
    private void showClearPopup() {
        if (clearPopup == null) {
            View popupClear = View.inflate(this, R.layout.popup_clear, null);
            popupClear.setOnClickListener(this);
            clearPopup = new PopupWindow(this);
            clearPopup.setContentView(popupClear);
            clearPopup.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
            clearPopup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
            clearPopup.setFocusable(true);

            clearPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        clearPopup.showAtLocation(undoButton, Gravity.RIGHT | Gravity.BOTTOM, TimeFormatter.dpToPx(this, 15.0F), TimeFormatter.dpToPx(this, 45.0F));
    }

    private void dismissClearPopup() {
        if (clearPopup != null) {
            clearPopup.dismiss();
            clearPopup = null;
        }
    }

    /**
     * The hasPrevious call is queued behind any pending merge jobs on the same thread, and its
     * result is ignored.
     */
    @Override
    public void finish() {
        super.finish();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                imageProcessor.hasPrevious();
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_image;
    }

    @Override
    protected void initViews() {
        viewPager = findViewById(R.id.vp_image);
        paintView = findViewById(R.id.pv_image);
        paintButton = findViewById(R.id.iv_image_paint);
        undoButton = findViewById(R.id.iv_image_undo);
        multiContainer = findViewById(R.id.vg_image_multi);
        findViewById(R.id.iv_image_back).setOnClickListener(this);
        findViewById(R.id.iv_image_multi_close).setOnClickListener(this);
    }

    /**
     * Event types 1 and 4 close the viewer.
     */
    @Subscribe
    public void monitorCastChange(CastEvent event){
        if(event.getType()==1||event.getType()==4){
            finish();
        }
    }

    /**
     * currentIndex is read before loadPhotos so it can be clamped against the loaded list. The
     * executor and both handlers must exist before initListeners calls cacheImagesAt.
     */
    @Override
    protected void initData() {
        imageMatrix = new Matrix();
        imageRect = new RectF();
        photos = new ArrayList<>();
        currentIndex = getIntent().getIntExtra(AppConstants.extraPhotoIndex, 0);
        loadPhotos(new File(getIntent().getStringExtra(AppConstants.extraPhotoPath)));
        pagerAdapter = new PhotoPagerAdapter();
        executor = Executors.newSingleThreadExecutor();
        imageProcessor = ControlHub.getInstance(this).getMediaFileHandler();
        paintController = ControlHub.getInstance(this).getTouchHandler();
    }

    @Override
    protected void initListeners() {
        paintButton.setOnClickListener(this);
        undoButton.setOnClickListener(this);
        undoButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showClearPopup();
                return true;
            }
        });
        updateUndoState(false);
        paintView.setUndoStateListener(new PaintView.UndoStateListener() {
            @Override
            public void onUndoStateChanged(boolean undoAble) {
                updateUndoState(undoAble);
            }
        });
        paintView.setPaintListener(new PaintView.PaintListener() {
            @Override
            public void onPaintTouch(MotionEvent event) {
                handlePaintEvent(event);
            }
            // Leaving paint mode turns touch forwarding back on.
            @Override
            public void onPaintModeChanged(boolean isOn) {
                if (!isOn) {
                    setDrawingEnabled(true);
                }
            }
            // Undo-all turns touch forwarding on, and a single undo turns it off.
            @Override
            public void onUndo(boolean isAll) {
                setDrawingEnabled(isAll);
            }
        });
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Uses the old currentIndex to reset the zoom of the page being left before
                // recording the new position.
                View view = viewPager.findViewWithTag(currentIndex);
                if (view instanceof PinchImageView) {
                    ((PinchImageView) view).reset();
                }
                currentIndex = position;
                logInfo("onPageSelected", position);
                cacheImagesAt(position);
            }
        });
        // onPageSelected may not fire when the item is already selected (for example, index 0), so
        // the starting page is cached explicitly. When it does fire, the starting page is cached
        // twice.
        viewPager.setCurrentItem(currentIndex);
        cacheImagesAt(currentIndex);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_image_back:
                finish();
                break;
            case R.id.iv_image_paint:
                setPaintMode(!paintButton.isSelected());
                break;
            case R.id.iv_image_undo:
                paintView.undo(false);
                break;
            case R.id.tv_clear:
                paintView.undo(true);
                dismissClearPopup();
                break;
            // Leaves paint mode before hiding the container.
            case R.id.iv_image_multi_close:
                if (paintButton.isSelected()) {
                    setPaintMode(false);
                }
                multiContainer.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown accepts no new tasks but still runs queued ones, including the one queued by
        // finish.
        executor.shutdown();
    }

}
