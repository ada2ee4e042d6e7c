/*
 * Displays image frames received over UDP from the host at the intent's address, and forwards
 * local touches and keys through the ControlHub's touch handler. On start, a receive thread opens
 * a socket, sends requests to that address and feeds typed packets into a MirrorStream. The
 * stream's frame callback copies each changed frame into a queue that in practice holds one frame.
 * A decode thread turns that frame into a Bitmap and asks the main-thread handler to show it; the
 * same handler resends the request every 100 ms once packets arrive. Both threads poll the
 * volatile stopped flag, which onStop sets and onStart clears.
 */
package com.belnenex.optoma.activity;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ecloud.belnenex.FrameCallback;
import com.ecloud.belnenex.MirrorStream;
import com.CastEvent;
import com.belnenex.client.ControlHub;
import com.belnenex.client.net.PacketSender;
import com.belnenex.optoma.CustomApplication;
import com.belnenex.optoma.R;
import com.belnenex.AppConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.greenrobot.eventbus.Subscribe;

public class MirrorActivity extends BaseActivity {
    private ImageView imageView;
    private String ipAddress;
    private RelativeLayout rootLayout;
    private ControlHub controller;
    private MirrorStream streamReceiver = new MirrorStream();
    /**
     * Carries encoded frames from the stream callback to the decode thread; the callback clears it
     * before each offer, so a newer frame replaces one not yet decoded.
     */
    private BlockingQueue<ByteArrayOutputStream> frameQueue;
    /**
     * Created once by startReceiving and reused across restarts; only onDestroy closes it.
     */
    private DatagramSocket socket;
    private Thread receiveThread;
    private Thread decodeThread;
    /**
     * Volatile because the main thread writes it in startWorkers and stopWorkers while both worker
     * threads read it on every loop pass.
     */
    private volatile boolean stopped;
    /**
     * Latest decoded bitmap, written by the decode thread and read by handler message 0 on the
     * main thread.
     */
    private Bitmap frame;
    /**
     * Time of the last request in ms; zero means none has been recorded yet, which forces a send
     * on the receive loop's first pass.
     */
    private long lastSendTime;
    private ImageButton outButton;
    private LinearLayout toolsLayout;

    @Override
    protected int getLayoutId() {
        return R.layout.belnenex_activity_tv_mirror;
    }

    /**
     * Creates the socket on first use, sends an initial request, then starts the receive thread.
     * If socket creation fails the error is only printed, and the thread returns at once because
     * socket is still null.
     */
    private void startReceiving() {
        if (socket == null) {
            try {
                socket = new DatagramSocket();
                // The 100 ms timeout bounds each receive, so the loop rechecks stopped and its
                // resend timer even when nothing arrives; each timeout is an IOException that is
                // printed before the loop continues.
                socket.setSoTimeout(100);
                // Asks for twice the socket's default receive buffer size.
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
                // One buffer is reused for every packet, so each packet is handed to feed before
                // the next receive overwrites it; datagrams longer than 1450 bytes are truncated
                // to this size.
                byte[] buf = new byte[1450];
                boolean firstFrameReceived = false;
                while (!stopped) {
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);
                    // keep requesting until the first packet arrives; the handler takes over afterwards
                    if (System.currentTimeMillis() - lastSendTime >= 100 || lastSendTime == 0) {
                        // Trace: on the first pass lastSendTime is 0, so a request goes out; after
                        // that one goes out whenever 100 ms or more have passed. The initial
                        // request in startReceiving leaves lastSendTime unset, so the first pass
                        // sends again.
                        if (!firstFrameReceived) {
                            PacketSender.sendRequest(socket, ipAddress);
                            lastSendTime = System.currentTimeMillis();
                        }
                    }
                    try {
                        socket.receive(packet);
                        // Only packets whose type at offset 0 is 1 reach the stream; any received
                        // packet, whatever its type, still sets firstFrameReceived below.
                        if (MirrorStream.readType(buf, 0) == 1)
                            streamReceiver.feed(null, buf);
                        // On the first received packet this thread starts the handler's
                        // self-repeating message 2, unless one is already pending, and stops
                        // sending requests itself.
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
     * The receive loop ends once it sees stopped, at the latest after its current receive returns
     * or times out.
     */
    private void stopReceiving() {
        if (receiveThread == null) return;
        stopped = true;
        receiveThread.interrupt();
    }

    /**
     * Blocks on take, decodes the bytes, stores the result in frame and posts message 0. An
     * interrupt during take lands in the catch, and the loop then sees stopped and ends.
     */
    private void startDecoding() {
        decodeThread = new Thread(new Runnable() {
            public void run() {
                android.os.Process.setThreadPriority(android.os.Process.myTid(), android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
                while (!stopped) {
                    try {
                        ByteArrayOutputStream stream = frameQueue.take();
                        byte[] bytes = stream.toByteArray();
                        // decodeByteArray returns null for bytes it cannot decode; handler case 0
                        // then skips the update, so the last shown image stays.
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
        // Clears stopped before the threads start, otherwise both loops would exit at once.
        stopped = false;
        startReceiving();
        startDecoding();
    }

    private void stopWorkers() {
        stopped = true;
        // Removing message 2 ends the handler's resend chain before both threads are flagged and
        // interrupted.
        handler.removeMessages(2);
        stopReceiving();
        stopDecoding();
    }

    /**
     * Built while the activity is constructed on the main thread, so messages run there and may
     * touch the ImageView. Message 0 shows the latest frame; message 2 sends a request and
     * reschedules itself 100 ms later until stopWorkers or onDestroy removes it.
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        controller = ControlHub.getInstance(this);
        // If the extra is absent, ipAddress stays null and is passed as it is to every request.
        ipAddress = getIntent().getStringExtra("com.belnenex.optoma.lib.extra.IP_ADDRESS");
        // Marks the mirror as open in shared state; onDestroy sets it back to 0.
        AppConstants.mirrorOpen = 1;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        AppConstants.mirrorOpen = 0;
        super.onDestroy();
        // Dropping all messages ends the resend chain and any pending frame update; closing the
        // socket makes a receive in progress end with an exception.
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        if (streamReceiver != null)
            streamReceiver.release();
        if (socket != null)
            socket.close();
    }

    /**
     * Slides the tools panel horizontally by its measured width over 250 ms. Showing hides the out
     * button at once; hiding brings it back after the same 250 ms, when the slide has finished.
     * Before layout the measured width is 0, so the panel does not move.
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
    protected void initViews() {
        imageView = findViewById(R.id.belnenex_iv_tv_mirror);
        rootLayout = findViewById(R.id.belnenex_rl_tv_mirror);
        outButton = findViewById(R.id.belnenex_ib_tv_mirror_out);
        toolsLayout = findViewById(R.id.belnenex_ll_tv_mirror_tools);
        outButton.setOnClickListener(this);
        findViewById(R.id.belnenex_ib_tv_mirror_in).setOnClickListener(this);
        findViewById(R.id.belnenex_ib_tv_mirror_close).setOnClickListener(this);
        findViewById(R.id.belnenex_ib_tv_mirror_home).setOnClickListener(this);
        findViewById(R.id.belnenex_ib_tv_mirror_back).setOnClickListener(this);
        findViewById(R.id.belnenex_ib_tv_mirror_tag).setVisibility(View.GONE);
        findViewById(R.id.belnenex_ib_tv_mirror_tagback).setVisibility(View.GONE);
    }

    @Override
    protected void initListeners() {
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // The default display's width and height are read again on every event and passed
                // along with it; returning true consumes the event, so the rest of the gesture
                // keeps arriving here.
                WindowManager manager = (WindowManager) MirrorActivity.this.getSystemService(Context.WINDOW_SERVICE);
                controller.getTouchHandler().onMove(motionEvent,
                        manager.getDefaultDisplay().getWidth(),
                        manager.getDefaultDisplay().getHeight());
                return true;
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are forwarded, then still passed to super for default handling.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
            controller.getTouchHandler().onButton(keyCode);
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Stops any running workers before starting fresh threads; a socket from an earlier start
        // is reused.
        stopWorkers();
        startWorkers();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopWorkers();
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
            case R.id.belnenex_ib_tv_mirror_home:
                controller.getTouchHandler().onButton(KeyEvent.KEYCODE_HOME);
                break;
            case R.id.belnenex_ib_tv_mirror_back:
                controller.getTouchHandler().onButton(KeyEvent.KEYCODE_BACK);
                break;
            default:
                break;
        }
    }

    @Subscribe
    public void monitorCastChange(CastEvent castEvent) {
        // Type 3 shows a toast and then finishes, type 4 finishes without a toast, and any other
        // type returns early.
        if (castEvent.getType() == 3) {
            CustomApplication.showToast(R.string.host_denied_func);
        } else if (castEvent.getType() != 4) {
            return;
        }
        finish();
    }

    @Override
    protected void initData() {
        // Capacity 2, but because the callback always clears before offering, it holds at most one
        // frame at a time.
        frameQueue = new ArrayBlockingQueue<>(2);
        streamReceiver.setFrameCallback(new FrameCallback() {
            @Override
            public void onFrame(int type, ByteArrayOutputStream frame, boolean bConfigChanged, String desc) {
                // Only callbacks with bConfigChanged set are queued. Their bytes are written into
                // a new stream sized to the frame. Example: if frames A and B arrive before the
                // decoder takes A, clearing drops A, and only B is decoded.
                if (bConfigChanged) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream(frame.size());
                    try {
                        frame.writeTo(stream);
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
