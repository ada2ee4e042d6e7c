/*
 * Lets a list row be swiped right to reveal a red disconnect button, holds the row open, and
 * reports a tap on that button to a SwipeListener. During the swipe, onChildDraw installs a chain
 * of touch listeners on the RecyclerView: a release past 300 px opens the button and disables row
 * clicks, the next finger down arms a release check, and that release closes the row and tests the
 * tap against actionRect. The stages share swipeBack, swipeState, actionRect and
 * pendingViewHolder, and convertToAbsoluteDirection reads swipeBack so the released row is not
 * swiped away. The button is painted only when drawPendingSwipe is called from outside this class.
 */
package com.belnenex.optoma.host;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.belnenex.optoma.R;

public class SwipeActionCallback extends ItemTouchHelper.Callback {

    /**
     * Set when the finger lifts or the gesture is cancelled; while true,
     * convertToAbsoluteDirection reports no direction.
     */
    private boolean swipeBack = false;
    /**
     * GONE while no button is shown; LEFT_VISIBLE after a rightward release past 300 px,
     * RIGHT_VISIBLE after a leftward one.
     */
    private VisibilityState swipeState = VisibilityState.GONE;
    /**
     * Set by drawSwipeBackground only while swipeState is LEFT_VISIBLE, and null after a draw in
     * any other state.
     */
    private RectF actionRect = null;
    /**
     * The last holder passed to onChildDraw; drawPendingSwipe paints behind it, and a finished tap
     * clears it.
     */
    private RecyclerView.ViewHolder pendingViewHolder = null;
    private SwipeListener listener = null;
    private Context context;

    public SwipeActionCallback(Context context, SwipeListener listener) {
        this.listener = listener;
        this.context = context;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // No drag directions, and rightward swipes only.
        return makeMovementFlags(0, ItemTouchHelper.RIGHT);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Rows cannot be reordered.
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewholder, int direction) {
    }

    /**
     * Returning 0 gives ItemTouchHelper no swipe direction, so the released row is not dismissed.
     * The flag clears itself once swipeState is GONE, for example when the release fell short of
     * 300 px, and later calls then defer to the superclass.
     */
    @Override
    public int convertToAbsoluteDirection(int flags, int layoutDirection) {
        // Keep the item in place while the action button is shown
        if (swipeBack) {
            swipeBack = swipeState != VisibilityState.GONE;
            return 0;
        }
        return super.convertToAbsoluteDirection(flags, layoutDirection);
    }

    /**
     * Paints a red block 280 px wide, flush with the row's left edge and as tall as the row,
     * labels it with the disconnect string, and records it as the tap target only when the left
     * button should be visible.
     */
    private void drawSwipeBackground(Canvas canvas, RecyclerView.ViewHolder viewHolder) {
        View itemView = viewHolder.itemView;

        int buttonWidthWithoutPadding = 280;
        Paint p = new Paint();
        RectF disc = new RectF(itemView.getLeft(), itemView.getTop(), itemView.getLeft() + buttonWidthWithoutPadding, itemView.getBottom());
        p.setColor(Color.parseColor("#E40028"));
        canvas.drawRect(disc, p);
        drawCenteredText(context.getResources().getString(R.string.host_disconnect), canvas, disc, p);
        actionRect = null;
        if (swipeState == VisibilityState.LEFT_VISIBLE) {
            actionRect = disc;
        }
    }

    /**
     * Reaches only the children currently attached to the RecyclerView; turning clicks off stops
     * row clicks from firing while the button is open.
     */
    private void setChildrenClickable(RecyclerView recyclerView, boolean clickable) {

        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            recyclerView.getChildAt(i).setClickable(clickable);
        }
    }

    /**
     * The text starts half its measured width left of the rect's center, and the baseline sits
     * half a text size below the center, which roughly centers it vertically. Example: in a rect
     * from 0 to 280, text 100 px wide starts at x = 90.
     */
    private void drawCenteredText(String text, Canvas canvas, RectF disc, Paint p) {
        float textSize = context.getResources().getDimensionPixelSize(R.dimen.peer_device_item_tv_size);

        p.setColor(Color.WHITE);
        p.setAntiAlias(true);
        p.setTextSize(textSize);
        float textWidth = p.measureText(text);
        canvas.drawText(text, disc.centerX() - textWidth / 2.0F, disc.centerY() + textSize / 2.0F, p);
    }

    /**
     * Does nothing until onChildDraw has recorded a holder.
     */
    public void drawPendingSwipe(Canvas canvas) {
        if (null != pendingViewHolder) {
            drawSwipeBackground(canvas, pendingViewHolder);
        }
    }

    /**
     * First touch stage. It is reinstalled on each onChildDraw while no button is shown, so it
     * holds the latest dX. On UP or CANCEL the offset becomes a state: dX 350 gives LEFT_VISIBLE,
     * while 200 leaves GONE, and only an open state moves on to the press stage. Returning false
     * lets the RecyclerView still handle the events itself.
     */
    private void attachMoveListener(final Canvas canvas, final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder, final float dX, final float dY, final int actionState, final boolean isCurrentlyActive) {
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                swipeBack = event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP;
                if (swipeBack) {
                    if (dX < -300) {
                        swipeState = VisibilityState.RIGHT_VISIBLE;
                    } else if (dX > 300) {
                        swipeState = VisibilityState.LEFT_VISIBLE;
                    }
                    if (swipeState != VisibilityState.GONE) {
                        attachPressListener(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                        setChildrenClickable(recyclerView, false);
                    }
                }
                return false;
            }
        });
    }

    /**
     * Second stage: waits for the next finger down anywhere on the list, then arms the release
     * stage. Each setOnTouchListener call replaces the previous listener, so only one stage is
     * active at a time.
     */
    private void attachPressListener(final Canvas canvas, final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder, final float dX, final float dY, final int actionState, final boolean isCurrentlyActive) {
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    attachReleaseListener(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                }
                return false;
            }
        });
    }

    /**
     * Final stage. On finger up it redraws the row at offset 0, installs a listener that ignores
     * events, turns child clicks back on and clears swipeBack. If the up point falls inside
     * actionRect, the listener gets the row's adapter position through the hook that matches
     * swipeState. The state then resets, so the next swipe starts fresh.
     */
    private void attachReleaseListener(final Canvas canvas, final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder, float dX, final float dY, final int actionState, final boolean isCurrentlyActive) {
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    SwipeActionCallback.super.onChildDraw(canvas, recyclerView, viewHolder, 0, dY, actionState, isCurrentlyActive);
                    recyclerView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent touchEvent) {
                            return false;
                        }
                    });
                    setChildrenClickable(recyclerView, true);
                    swipeBack = false;
                    if (null != listener && null != actionRect) {
                        if (actionRect.contains(event.getX(), event.getY())) {
                            if (swipeState == VisibilityState.LEFT_VISIBLE) {
                                listener.onLeftActionTriggered(viewHolder.getAdapterPosition());
                            } else if (swipeState == VisibilityState.RIGHT_VISIBLE) {
                                listener.onRightActionTriggered(viewHolder.getAdapterPosition());
                            }
                        }
                    }

                    swipeState = VisibilityState.GONE;
                    pendingViewHolder = null;
                }
                return false;
            }
        });
    }

    /**
     * While a button is open, the offset is clamped so the row never slides back past 300 px; in
     * LEFT_VISIBLE state a dX of 120 is drawn at 300. Otherwise the move stage is armed and the
     * row draws normally. Each call records the holder for drawPendingSwipe.
     */
    @Override
    public void onChildDraw(Canvas canvas, RecyclerView recyclerView,
                            RecyclerView.ViewHolder viewHolder, float dX, float dY,
                            int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            if (swipeState != VisibilityState.GONE) {
                if (swipeState == VisibilityState.LEFT_VISIBLE) {
                    dX = Math.max(dX, 300);
                }
                if (swipeState == VisibilityState.RIGHT_VISIBLE) {
                    dX = Math.min(dX, -300);
                }
                super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            } else {
                attachMoveListener(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        }
        // Also covers action states other than swiping, as long as no button is open.
        if (swipeState == VisibilityState.GONE) {
            super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
        pendingViewHolder = viewHolder;
    }

}
