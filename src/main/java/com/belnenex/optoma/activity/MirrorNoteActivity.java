/*
 * Displays image frames received over UDP from the host at the intent's address, and lets the user
 * draw on a NoteView overlay above them. A receive thread, the stream's frame callback, a
 * one-frame queue, a decode thread and a main-thread handler form a pipeline. They share the
 * volatile stopped flag, and the pipeline is restarted in onStart and halted in onStop. The pen
 * dialog keeps the ids of the selected color and size buttons and marks them again each time it is
 * shown; the tag-back button resets the canvas, and a long press on it opens a clear popup. The
 * static instance and the touch handler's gestures both last from onCreate to onDestroy.
 */
package com.belnenex.optoma.activity;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.ecloud.belnenex.FrameCallback;
import com.ecloud.belnenex.MirrorStream;
import com.CastEvent;
import com.belnenex.client.ControlHub;
import com.belnenex.client.TouchHandler;
import com.belnenex.client.net.PacketSender;
import com.belnenex.AppConstants;
import com.belnenex.optoma.CustomApplication;
import com.belnenex.optoma.R;
import com.belnenex.optoma.util.DimenUtil;
import com.belnenex.optoma.util.TimeFormatter;
import com.belnenex.optoma.view.NoteView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.greenrobot.eventbus.Subscribe;

public class MirrorNoteActivity extends BaseActivity {
    /**
     * Becomes true once the overlay has been shown and cleared; showPaintOverlay checks it so that
     * later calls do not wipe existing strokes.
     */
    public boolean paintVisible = false;
    private ImageView imageView;
    private String ipAddress;
    private RectF bounds;
    private RelativeLayout rootLayout;
    private ControlHub controller;
    private MirrorStream streamReceiver = new MirrorStream();
    /**
     * Filled by the stream callback and drained by the decode thread; since each offer follows a
     * clear, at most one frame waits.
     */
    private BlockingQueue<ByteArrayOutputStream> frameQueue;
    /**
     * Created on the first startReceiving and reused across restarts; closed only in onDestroy.
     */
    private DatagramSocket socket;
    private Thread receiveThread;
    private Thread decodeThread;
    /**
     * Volatile because the main thread sets it while both worker threads read it on every loop
     * pass.
     */
    private volatile boolean stopped;
    private Bitmap frame;
    /**
     * Zero means no request time has been recorded yet, which triggers a send on the receive
     * loop's first pass.
     */
    private long lastSendTime;
    private ImageButton outButton;
    private LinearLayout toolsLayout;
    private TouchHandler remote;
    private NoteView paintView;
    private ImageButton tagButton;
    private ImageButton tagBackButton;

    private Dialog penDialog;

    /**
     * Set in onCreate and nulled in onDestroy, so getInstance returns null outside that span.
     */
    public static MirrorNoteActivity instance;
    private PopupWindow clearPopup;

    /**
     * These hold view ids, not color or size values: they name the buttons in the pen dialog that
     * are marked selected, and they are reapplied each time the dialog is shown.
     */
    private int selectedColorId = R.id.bcb_back_color_11;
    private int selectedSizeId = R.id.bsb_back_size_02;

    public static MirrorNoteActivity getInstance() {
        return instance;
    }

    /**
     * Creates the socket if absent and sends an initial request; if creation fails the error is
     * printed and the thread exits at once because socket is null.
     */
    private void startReceiving() {
        if (socket == null) {
            try {
                socket = new DatagramSocket();
                // A receive waits at most 100 ms, so the loop rechecks stopped and its resend
                // timer regularly; each timeout is printed as an IOException and the loop goes on.
                socket.setSoTimeout(100);
                socket.setReceiveBufferSize(2 * socket.getReceiveBufferSize());
                PacketSender.sendRequest(socket, ipAddress);
            } catch (SocketException e) {
                e.printStackTrace();
            }
        }
        receiveThread = new Thread(new Runnable() {
            public void run() {
                android.os.Process.setThreadPriority(android.os.Process.myTid(), android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
                if (socket == null) return;
                // One buffer is reused for all packets; datagrams larger than 1450 bytes are
                // truncated to that size.
                byte[] buf = new byte[1450];
                boolean firstFrameReceived = false;
                while (!stopped) {
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);
                    // keep requesting until the first packet arrives; the handler takes over afterwards
                    if (System.currentTimeMillis() - lastSendTime >= 100 || lastSendTime == 0) {
                        // Trace: with lastSendTime at 0 the first pass sends a request; after that
                        // a request goes out once 100 ms or more have passed, until a packet
                        // arrives.
                        if (!firstFrameReceived) {
                            PacketSender.sendRequest(socket, ipAddress);
                            lastSendTime = System.currentTimeMillis();
                        }
                    }
                    try {
                        socket.receive(packet);
                        // Only packets of type 1 at offset 0 are fed to the stream, but any
                        // received packet counts as the first one below.
                        if (MirrorStream.readType(buf, 0) == 1)
                            streamReceiver.feed(null, buf);
                        // The first received packet hands resending to the handler's message 2
                        // chain, unless one is already queued.
                        if (!firstFrameReceived && !handler.hasMessages(2)) {
                            handler.sendEmptyMessage(2);
                            firstFrameReceived = true;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        receiveThread.start();
    }

    /**
     * The loop stops after it sees stopped, at the latest once the current 100 ms receive returns.
     */
    private void stopReceiving() {
        if (receiveThread == null) return;
        stopped = true;
        receiveThread.interrupt();
    }

    /**
     * Waits on the queue, decodes into frame and posts message 0; an interrupt during take is
     * caught, after which the loop sees stopped and exits.
     */
    private void startDecoding() {
        decodeThread = new Thread(new Runnable() {
            public void run() {
                android.os.Process.setThreadPriority(android.os.Process.myTid(), android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
                while (!stopped) {
                    try {
                        ByteArrayOutputStream stream = frameQueue.take();
                        byte[] bytes = stream.toByteArray();
                        // A null result from undecodable bytes is skipped by handler case 0, so
                        // the previous image stays on screen.
                        frame = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        handler.sendEmptyMessage(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        decodeThread.start();
    }

    private void stopDecoding() {
        if (decodeThread == null) return;
        stopped = true;
        decodeThread.interrupt();
    }

    private void startWorkers() {
        // stopped must be cleared first, otherwise both new loops would end immediately.
        stopped = false;
        startReceiving();
        startDecoding();
    }

    private void stopWorkers() {
        stopped = true;
        // Removes the resend chain before flagging and interrupting both threads.
        handler.removeMessages(2);
        stopReceiving();
        stopDecoding();
    }

    /**
     * Builds the popup on first use and reuses it afterwards. Clicks on its content view go to
     * onClick, and it takes focus while shown. It is placed in tagBackButton's window at the
     * bottom-right corner, offset 15 dp from the right and 45 dp from the bottom after
     * TimeFormatter.dpToPx converts them.
     */
    private void showClearPopup() {
        if (clearPopup == null) {
            View view = View.inflate(this, R.layout.popup_clear, null);
            view.setOnClickListener(this);
            clearPopup = new PopupWindow(this);
            clearPopup.setContentView(view);
            clearPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            clearPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            clearPopup.setFocusable(true);
            clearPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        clearPopup.showAtLocation(tagBackButton, Gravity.BOTTOM | Gravity.RIGHT, TimeFormatter.dpToPx(this, 15.0F), TimeFormatter.dpToPx(this, 45.0F));
    }

    private void showPenDialog() {
        // Setting the content on every call inflates fresh views, which is why the saved color and
        // size ids are marked selected again on the next two lines.
        penDialog.setContentView(R.layout.dialog_penset);
        penDialog.findViewById(selectedColorId).setSelected(true);
        penDialog.findViewById(selectedSizeId).setSelected(true);
        Window window = penDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        // With right gravity this x offset is measured from the right edge; it comes from the
        // dialog_penset_x dimension converted by DimenUtil.toPixels.
        lp.x = DimenUtil.toPixels(this, getResources().getDimension(R.dimen.dialog_penset_x));

        // The navigation bar is hidden on the dialog's own decor view before the attributes are
        // applied and the dialog is shown.
        hideNavigationBar(window.getDecorView());
        window.setAttributes(lp);
        penDialog.setCanceledOnTouchOutside(true);
        penDialog.show();
    }

    /**
     * Takes a view id, not an index: it clears the selected state of the old id, stores the new
     * one and selects it, with isColor choosing the color slot or the size slot. The ids are
     * looked up in content set by showPenDialog. If penDialog is null, nothing changes.
     */
    public void selectPenOption(int position, boolean isColor) {
        if (penDialog != null && isColor) {
            penDialog.findViewById(selectedColorId).setSelected(false);
            selectedColorId = position;
            penDialog.findViewById(selectedColorId).setSelected(true);
        } else if (penDialog != null && !isColor) {
            penDialog.findViewById(selectedSizeId).setSelected(false);
            selectedSizeId = position;
            penDialog.findViewById(selectedSizeId).setSelected(true);
        }
    }

    /**
     * Created during construction on the main thread, so both messages run there. Message 0 shows
     * the latest frame; message 2 sends a request and reposts itself every 100 ms until
     * stopWorkers or onDestroy removes it.
     */
    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    if (imageView == null || frame == null) break;
                    imageView.setImageBitmap(frame);
                    break;
                }
                case 2: {
                    if (socket == null) break;
                    PacketSender.sendRequest(socket, ipAddress);
                    lastSendTime = System.currentTimeMillis();
                    sendMessageDelayed(obtainMessage(2), 100);
                    break;
                }
            }
        }
    };

    /**
     * Slides the tools panel in or out by its measured width over 250 ms; on hiding, the out
     * button reappears after that same 250 ms. An unmeasured panel has width 0 and does not move.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void animateToolsPanel(boolean show) {
        if (show) {
            outButton.setVisibility(View.GONE);
            ObjectAnimator
                    .ofFloat(toolsLayout, "translationX", toolsLayout.getMeasuredWidth(), 0f)
                    .setDuration(250)
                    .start();
        } else {
            ObjectAnimator
                    .ofFloat(toolsLayout, "translationX", 0f, toolsLayout.getMeasuredWidth())
                    .setDuration(250)
                    .start();
            outButton.postDelayed(new Runnable() {
                @Override
                public void run() {
                    outButton.setVisibility(View.VISIBLE);
                }
            }, 250);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_mirror_note;
    }

    @Override
    protected void initViews() {
        imageView = findViewById(R.id.belnenex_iv_tv_mirror);
        rootLayout = findViewById(R.id.belnenex_rl_tv_mirror);
        outButton = findViewById(R.id.belnenex_ib_tv_mirror_out);
        toolsLayout = findViewById(R.id.belnenex_ll_tv_mirror_tools);
        paintView = findViewById(R.id.paintView);
        // One dialog is created here and reused by every showPenDialog call; selectPenOption,
        // setPenSize and setPenColor check it for null.
        penDialog = new Dialog(this, R.style.Dialog);
        tagButton = findViewById(R.id.belnenex_ib_tv_mirror_tag);
        tagBackButton = findViewById(R.id.belnenex_ib_tv_mirror_tagback);

        outButton.setOnClickListener(this);
        findViewById(R.id.belnenex_ib_tv_mirror_in).setOnClickListener(this);
        findViewById(R.id.belnenex_ib_tv_mirror_close).setOnClickListener(this);
        // Home and back are hidden on this screen; tag and tag-back get their listeners in
        // initListeners.
        findViewById(R.id.belnenex_ib_tv_mirror_home).setVisibility(View.GONE);
        findViewById(R.id.belnenex_ib_tv_mirror_back).setVisibility(View.GONE);
    }

    @Override
    protected void initListeners() {
        tagButton.setOnClickListener(this);
        tagBackButton.setOnClickListener(this);
        // Returning true consumes the long press, so no click, and thus no canvas reset, follows
        // it.
        tagBackButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showClearPopup();
                return true;
            }
        });
        // The overlay is shown and cleared once during setup, so the first tag tap finds
        // paintVisible already true and does not clear it again.
        showPaintOverlay();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.belnenex_ib_tv_mirror_in:
                animateToolsPanel(false);
                break;
            case R.id.belnenex_ib_tv_mirror_out:
                animateToolsPanel(true);
                break;
            case R.id.belnenex_ib_tv_mirror_close:
                finish();
                break;
            case R.id.belnenex_ib_tv_mirror_tag:
                // Makes sure the overlay is visible before the pen dialog opens.
                this.showPaintOverlay();
                showPenDialog();
                break;
            case R.id.belnenex_ib_tv_mirror_tagback:
            // tag-back and tv_clear share this branch, and both reset the canvas.
            case R.id.tv_clear:
                paintView.resetCanvas();
                remote.isDragging();
                break;
        }
    }

    /**
     * Only the first call shows and clears the overlay; afterwards paintVisible stays true, and
     * later calls leave the drawing intact.
     */
    public void showPaintOverlay() {
        if (!this.paintVisible) {
            paintView.setVisibility(View.VISIBLE);
            paintView.clear();
            this.paintVisible = true;
        }
    }

    /**
     * Closes the pen dialog, then applies the chosen size.
     */
    public void setPenSize(int size) {
        if (penDialog != null) {
            penDialog.cancel();
        }
        if (paintView != null) {
            paintView.setPenSize(size);
        }
    }

    public void setPenColor(int color) {
        if (penDialog != null) {
            penDialog.cancel();
        }
        paintView.setPenColor(color);
    }

    /**
     * Applies immersive, hidden-navigation and full-screen-layout flags, then reapplies them from
     * a visibility listener. The flags set here do not include SYSTEM_UI_FLAG_FULLSCREEN, so the
     * check on that bit passes on each reported change unless other code sets the bit, and each
     * change restores the flags.
     */
    public void hideNavigationBar(final View decorView) {
        decorView
                .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_IMMERSIVE
                );
        decorView
                .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                            decorView.setSystemUiVisibility(
                                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                            | View.SYSTEM_UI_FLAG_IMMERSIVE
                            );
                        }
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned first, so getInstance already returns this activity while super.onCreate runs.
        instance = this;
        controller = ControlHub.getInstance(this);
        remote = controller.getTouchHandler();
        // If the extra is absent, ipAddress is null and goes unchanged into every request.
        ipAddress = getIntent().getStringExtra("com.belnenex.optoma.lib.extra.IP_ADDRESS");
        AppConstants.mirrorNoteOpen = 1;
        super.onCreate(savedInstanceState);
        // Gestures on the touch handler are enabled here and turned off again in onDestroy.
        remote.setGestureEnabled(true);
    }

    @Override
    protected void onDestroy() {
        // Teardown turns gestures off, resets the open flag, drops queued messages, releases the
        // stream and closes the socket, which also ends a receive in progress with an exception;
        // instance is cleared last.
        super.onDestroy();
        remote.setGestureEnabled(false);
        AppConstants.mirrorNoteOpen = 0;
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        if (streamReceiver != null)
            streamReceiver.release();
        if (socket != null)
            socket.close();
        instance = null;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are forwarded, then still handled by super as usual.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
            controller.getTouchHandler().onButton(keyCode);
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Any running workers are stopped before fresh threads start; the existing socket is
        // reused.
        stopWorkers();
        startWorkers();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopWorkers();
    }


    @Subscribe
    public void monitorCastChange(CastEvent castEvent) {
        // Type 2 shows a toast and then finishes, type 4 finishes without a toast, and any other
        // type returns early.
        if (castEvent.getType() == 2) {
            CustomApplication.showToast(R.string.host_denied_func);
        } else if (castEvent.getType() != 4) {
            return;
        }
        finish();
    }

    @Override
    protected void initData() {
        bounds = new RectF();
        // Capacity 2, but the callback clears before each offer, so one frame waits at most.
        frameQueue = new ArrayBlockingQueue<>(2);
        streamReceiver.setFrameCallback(new FrameCallback() {
            @Override
            public void onFrame(int type, ByteArrayOutputStream out, boolean bConfigChanged, String desc) {
                // Only callbacks with bConfigChanged set are queued, as copies into a new stream
                // sized to the frame. Example: frames A then B before the decoder takes A leave
                // only B in the queue.
                if (bConfigChanged) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream(out.size());
                    try {
                        out.writeTo(stream);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    frameQueue.clear();
                    frameQueue.offer(stream);
                }
            }
        });
    }


}
