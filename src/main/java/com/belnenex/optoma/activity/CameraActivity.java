/*
 * Streams the camera preview to the connected device as JPEG frames over UDP. onStart opens and
 * sizes the camera, and surfaceCreated attaches the preview. Each preview callback replaces
 * yuvImage with the latest frame. While sending, a StreamThread compresses that frame about every
 * 45 ms and hands it to FrameSender, whose listener sends the resulting packets to the device's
 * host address. Starting needs either a stored preference or a granted requestCast(6, …), and it
 * pauses the PlayerController until sending stops. The static streaming flag lets surfaceCreated
 * restart sending after the activity returns from the background.
 */
package com.belnenex.optoma.activity;

import android.annotation.SuppressLint;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.CastEvent;
import com.belnenex.AppConstants;
import com.belnenex.b.FrameListener;
import com.belnenex.b.FrameSender;
import com.belnenex.client.ControlHub;
import com.belnenex.client.PlayerController;
import com.belnenex.mirror.MirrorConfig;
import com.belnenex.optoma.CustomApplication;
import com.belnenex.optoma.R;
import com.belnenex.optoma.host.CallbackHolder;
import com.belnenex.optoma.util.TimeFormatter;
import com.belnenex.optoma.view.CameraView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

public class CameraActivity extends BaseActivity implements Camera.PreviewCallback, SurfaceHolder.Callback {
    private DatagramSocket socket;
    private CameraView cameraView;
    private ImageView flashButton;
    private ImageView controlButton;
    private TextView durationText;
    private TextView zoomText;
    private TextView qualityText;
    private ViewGroup multiLayout;
    /**
     * Rotation value sent with every frame, set in restartPreview as the inverse of the display
     * rotation.
     */
    private int cameraOrientation;
    /**
     * Latest preview frame, written on the camera callback thread and read by StreamThread; null
     * means there is no frame to send.
     */
    private YuvImage yuvImage;
    private Camera camera;
    /**
     * Requested preview size, overwritten by choosePreviewSize with the nearest size the camera
     * supports; captureJpeg uses it to wrap and crop frames.
     */
    private int previewWidth = 1280;
    private int previewHeight = 720;
    /**
     * JPEG quality: 60 for normal and 90 for high, toggled by the quality label.
     */
    private int jpegQuality = 60;
    /**
     * Time the current stream began, used by the duration display.
     */
    private long startTime;
    private InetAddress address;
    /**
     * Scratch buffer handed to FrameSender with each frame; its 1450-byte size matches the length
     * of every datagram sent.
     */
    private byte[] packetBuffer;
    private StreamThread senderThread;
    private FrameSender frameSender;
    private PlayerController connection;
    /**
     * Message 0x01 re-posts itself every 500 ms while streaming, flipping the duration label's
     * selected state and showing the elapsed time. Message 0x02 fades out the zoom label.
     */
    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0x01: {
                    durationText.setSelected(!durationText.isSelected());
                    durationText.setText(TimeFormatter.format("HH:mm:ss",
                            System.currentTimeMillis() - startTime));
                    sendEmptyMessageDelayed(0x01, 500);
                    break;
                }

                case 0x02: {
                    Animation animation = new AlphaAnimation(1.0f, 0.0f);
                    animation.setDuration(800);
                    // Keeps the label at zero alpha after the 800 ms fade, until showZoomLevel
                    // clears the animation.
                    animation.setFillAfter(true);
                    zoomText.startAnimation(animation);
                    break;
                }
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_camera;
    }

    /**
     * Picks the supported preview size whose pixel area is closest to width×height; on a tie the
     * earlier entry is kept. For example, with a target of 1280×720 (921600 px), 1280×960 differs
     * by 307200 and 1920×1080 by 1152000, so 1280×960 wins. The sizes are applied to the camera
     * only if the list is non-empty.
     */
    private void choosePreviewSize(int width, int height) {
        if (!isCameraOpen()) {
            return;
        }

        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
        Camera.Size preferredSize = null;
        int bestDiff = Integer.MAX_VALUE;
        for (Camera.Size size : previewSizes) {
            int diff = Math.abs(size.width * size.height - width * height);
            if (diff < bestDiff) {
                bestDiff = diff;
                preferredSize = size;
            }
        }

        if (preferredSize != null) {
            // Frames are wrapped and compressed at the size the camera actually delivers.
            previewWidth = preferredSize.width;
            previewHeight = preferredSize.height;
            parameters.setPreviewSize(preferredSize.width, preferredSize.height);
            camera.setParameters(parameters);
        }
    }

    @Override
    protected void initViews() {
        cameraView = findViewById(R.id.sv_camera);
        flashButton = findViewById(R.id.iv_camera_flash);
        controlButton = findViewById(R.id.iv_camera_control);
        durationText = findViewById(R.id.tv_camera_duration);
        zoomText = findViewById(R.id.tv_camera_zoom);
        qualityText = findViewById(R.id.tv_camera_quality);
        multiLayout = findViewById(R.id.vg_camera_multi);

        findViewById(R.id.tv_camera_cancel).setOnClickListener(this);
        findViewById(R.id.iv_camera_multi_close).setOnClickListener(this);
    }

    @Subscribe
    public void monitorCastChange(CastEvent event) {
        if (event.getType() == 1 || event.getType() == 4) {
            finish();
        }
    }

    @Override
    protected void initData() {
        connection = ControlHub.getInstance(this).getController();
        cameraView.getHolder().addCallback(this);
        packetBuffer = new byte[1450];
        frameSender = new FrameSender();
        frameSender.setListener(new FrameListener() {
            @Override
            public void onPacket(byte[] data) {
                // Packets that arrive before startSending has created the socket and resolved the
                // address are dropped.
                if (socket == null || address == null) {
                    return;
                }

                // The receiver listens on a different port depending on the mirror mode
                DatagramPacket packet = MirrorConfig.useAltPort ?
                        new DatagramPacket(data, 1450, address, 48695) :
                        new DatagramPacket(data, 1450, address, 48689);
                // A failed send is only logged, and that packet is lost.
                try {
                    socket.send(packet);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void initListeners() {
        flashButton.setOnClickListener(this);
        controlButton.setOnClickListener(this);
        qualityText.setOnClickListener(this);
        cameraView.setOnClickListener(this);
    }

    /**
     * The flash button's selected state mirrors the torch, and onClick reads it to toggle.
     */
    private void setTorch(boolean onOff) {
        if (!isCameraOpen()) {
            return;
        }

        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(onOff ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
        flashButton.setSelected(onOff);
    }

    /**
     * zoomIndex is an index into the camera's zoom ratio list, as handed over by CameraView.
     */
    private void setZoom(int zoomIndex) {
        if (!isCameraOpen()) {
            return;
        }

        Camera.Parameters parameters = camera.getParameters();
        parameters.setZoom(zoomIndex);
        camera.setParameters(parameters);
    }

    /**
     * zoomLevel is a ratio times 100, as in Camera's zoom ratios, so 250 shows as 2.5. Removing
     * the pending fade and clearing the animation restarts the timeout, which keeps the label
     * visible while zooming continues.
     */
    private void showZoomLevel(int curZoomLevel) {
        handler.removeMessages(0x02);
        zoomText.clearAnimation();
        zoomText.setText(getString(R.string.camera_zoom, curZoomLevel / 100f));
        handler.sendEmptyMessageDelayed(0x02, AppConstants.timeoutMs);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_camera_cancel: {
                finish();
                break;
            }

            case R.id.sv_camera:
                triggerAutoFocus();
                break;
            case R.id.iv_camera_flash:
                setTorch(!flashButton.isSelected());
                break;
            case R.id.iv_camera_multi_close:
                multiLayout.setVisibility(View.GONE);
                break;
            case R.id.iv_camera_control:{
                // The toast is only a hint and does not stop the handler: when not connected,
                // startSending returns false and nothing starts.
                if (!connection.isConnected()) {
                    CustomApplication.showToast(R.string.device_not_connected);
                }

                // A selected control button means sending is active, so this branch stops it and
                // resets the timer display. Clearing streaming keeps surfaceCreated from
                // restarting it.
                if (controlButton.isSelected()) {
                    streaming = false;
                    stopSending();
                    handler.removeMessages(0x01);
                    qualityText.setVisibility(View.GONE);
                    controlButton.setSelected(false);
                    durationText.setSelected(false);
                    durationText.setText(R.string.camera_zero);
                } else {
                    startStreaming();
                }
                break;
            }

            case R.id.tv_camera_quality: {
                // Selected means normal quality is active, so a click switches to 90 and clears
                // the flag; the other branch sets normal quality again.
                if (qualityText.isSelected()) {
                    jpegQuality = 90;
                    qualityText.setSelected(false);
                    qualityText.setText(R.string.camera_quality_high);
                } else {
                    jpegQuality = 60;
                    qualityText.setSelected(true);
                    qualityText.setText(R.string.camera_quality_normal);
                }
                break;
            }
        }
    }

    /**
     * Camera.open() opens the first back-facing camera and returns null when there is none. An
     * exception from it (for example, no permission or the camera in use) closes the activity, as
     * does a null result.
     */
    private void openCamera() {
        try {
            camera = Camera.open();
        } catch (Exception ignored) {
            CustomApplication.showToast(R.string.camera_permission);
            finish();
            return;
        }


        if (!isCameraOpen()) {
            CustomApplication.showToast(R.string.camera_null);
            finish();
            return;
        }

        Camera.Parameters cameraParams = camera.getParameters();
        // CameraView gets the zoom capabilities so it can report pinch gestures as an index and
        // level through the callback below.
        cameraView.setZoomSupported(cameraParams.isZoomSupported());
        cameraView.setZoomRatios(cameraParams.getZoomRatios());
        cameraView.setZoomIndex(cameraParams.getZoom());
        cameraView.setZoomChangeCallback(new CameraView.ZoomChangeCallback() {
            @Override
            public void onZoomChanged(int zoomIndex, int zoomLevel) {
                logInfo("onZoomChanged", zoomIndex, zoomLevel);
                setZoom(zoomIndex);
                showZoomLevel(zoomLevel);
                // Zooming changes the framing, so a new focus pass is requested.
                triggerAutoFocus();
            }
        });
    }

    /**
     * The preview callback is attached again on each restart because stopPreview clears it.
     */
    private void restartPreview() {
        if (!isCameraOpen()) {
            return;
        }

        camera.stopPreview();
        camera.setPreviewCallback(this);
        int deviceOrientation = getDisplayDegrees();

        // cameraOrientation is (360 − display degrees) mod 360; for example, ROTATION_0 gives
        // display degrees 90, so frames are tagged 270.
        switch (deviceOrientation) {
            case 0: {
                cameraOrientation = 0;
                break;
            }
            case 90: {
                cameraOrientation = 270;
                break;
            }
            case 180: {
                cameraOrientation = 180;
                break;
            }
            case 270: {
                cameraOrientation = 90;
                break;
            }
        }
        camera.setDisplayOrientation(deviceOrientation);
        camera.startPreview();
    }

    /**
     * Maps the screen rotation to the preview display angle: natural rotation gives 90, and each
     * further quarter turn lowers it by 90 (mod 360). An unknown value falls back to 90.
     */
    private int getDisplayDegrees() {
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        logInfo("getDisplayDegrees", rotation);
        switch (rotation) {
            case Surface.ROTATION_0:
                return 90;
            case Surface.ROTATION_90:
                return 0;
            case Surface.ROTATION_180:
                return 270;
            case Surface.ROTATION_270:
                return 180;
        }

        return 90;
    }

    private void stopPreview() {
        if (!isCameraOpen()) {
            return;
        }
        camera.stopPreview();
        camera.setPreviewCallback(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // Removing every message ends the self-posting duration loop and any pending zoom
            // fade.
            handler.removeCallbacksAndMessages(null);
        }
        if (frameSender != null) {
            frameSender.release();
        }
        if (socket != null) {
            socket.close();
        }
    }

    private boolean isCameraOpen() {
        return camera != null;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Only the newest frame is kept, and JPEG compression happens later on the sender thread.
        // Frames that arrive between two captures are overwritten.
        yuvImage = new YuvImage(data, ImageFormat.NV21, previewWidth, previewHeight, null);
    }

    private void triggerAutoFocus() {
        if (!isCameraOpen()) {
            return;
        }

        // autoFocus is only started in auto or macro focus mode; other modes, such as the
        // continuous ones, are left alone. The null callback means the focus result is ignored.
        String focusMode = camera.getParameters().getFocusMode();
        if (Camera.Parameters.FOCUS_MODE_AUTO.equals(focusMode) ||
                Camera.Parameters.FOCUS_MODE_MACRO.equals(focusMode)) {
            camera.autoFocus(null);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        logError("CameraActivity", "onStart");
        openCamera();
        // If openCamera found no camera it has already called finish(), and choosePreviewSize
        // returns early. On later starts the target is the size chosen before.
        choosePreviewSize(previewWidth, previewHeight);
    }

    @Override
    protected void onStop() {
        super.onStop();
        logError("CameraActivity", "onStop");
        // Sending is stopped before the camera is released; camera is then nulled so later calls
        // see it as closed. The button shows stopped, so the click that surfaceCreated re-runs
        // on return starts sending again.
        stopSending();
        controlButton.setSelected(false);
        handler.removeMessages(0x01);
        if (!isCameraOpen()) {
            return;
        }

        stopPreview();
        camera.release();
        camera = null;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Runs after onStart when the activity returns to the foreground, so the camera opened
        // there gets the new surface.
        logError("CameraActivity", "surfaceCreated");
        if (!isCameraOpen()) {
            return;
        }

        try {
            // The preview display must be set before restartPreview starts the preview; if it
            // fails, the exception is logged and neither preview nor streaming resumes.
            camera.setPreviewDisplay(holder);
            restartPreview();
            if (streaming) {
                onClick(controlButton);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        logError("CameraActivity", "surfaceChanged");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        logError("CameraActivity", "surfaceDestroyed");
        // The torch is turned off and yuvImage cleared so the sender thread, if still running,
        // skips frames instead of resending the last one.
        setTorch(false);
        stopPreview();
        yuvImage = null;
    }

    private byte[] captureJpeg() {
        byte[] bytes = null;
        // Null means no preview frame has arrived or the surface was destroyed; the caller skips
        // the frame. The field is read once, since the main thread may clear it meanwhile.
        YuvImage image = yuvImage;
        if (image != null) {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // The rectangle covers the whole preview, so the full frame is compressed at the
            // current jpegQuality.
            Rect rect = new Rect(0, 0, previewWidth, previewHeight);
            image.compressToJpeg(rect, jpegQuality, outputStream);
            bytes = outputStream.toByteArray();
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return bytes;
    }

    /**
     * The preference records a granted request, so requestCast(6, …) is only made until it
     * succeeds once. Both branches then perform the same start steps.
     */
    private void startStreaming() {
        if (CustomApplication.getPrefBoolean("key_camera_request", false)) {
            if (startSending()) {
                startTime = System.currentTimeMillis();
                handler.sendEmptyMessage(0x01);
                qualityText.setVisibility(View.VISIBLE);
                controlButton.setSelected(true);
                streaming = true;
            }
        } else {
            requestCast(6, new CallbackHolder.Callback() {
                @Override
                public void onDone() {
                    CustomApplication.putPrefBoolean("key_camera_request", true);
                    if (startSending()) {
                        startTime = System.currentTimeMillis();
                        handler.sendEmptyMessage(0x01);
                        qualityText.setVisibility(View.VISIBLE);
                        controlButton.setSelected(true);
                        streaming = true;
                    }
                }
            });
        }
    }

    /**
     * Static, so it outlives this activity instance. It is set only after sending starts and
     * cleared only by the stop click.
     */
    private static boolean streaming;

    /**
     * Returns false, without pausing the controller, when the device is not connected, a socket
     * cannot be made, or the host cannot be resolved. On success, any previous socket is replaced
     * and a new StreamThread starts.
     */
    private boolean startSending() {
        if (!connection.isConnected()) {
            return false;
        }

        if (socket != null) {
            socket.disconnect();
            socket.close();
        }
        try {
            socket = new DatagramSocket();
            // A 64 KiB send buffer lets the packets of one frame queue without blocking.
            socket.setSendBufferSize(65536);
        } catch (SocketException e) {
            e.printStackTrace();
            return false;
        }

        try {
            address = InetAddress.getByName(connection.getConnectedDevice().getHostAddress());
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return false;
        }

        // The controller stays paused until stopSending resumes it.
        connection.pause();
        senderThread = new StreamThread();
        senderThread.start();
        return true;
    }

    private void stopSending() {
        // The sender stops even when the device is gone; only the resume needs the connection.
        if (senderThread != null) {
            // requestStop only sets a flag; the thread leaves its loop after the current
            // iteration.
            senderThread.requestStop();
        }
        if (!connection.isConnected()) {
            return;
        }

        connection.resume();
    }

    /**
     * Loops until requestStop, capturing the newest preview frame and passing it to FrameSender.
     * The loop is paced so captures start about 45 ms apart (about 22 fps) unless capture and send
     * take longer.
     */
    class StreamThread extends Thread {
        private volatile boolean stopRequested;

        public void requestStop() {
            stopRequested = true;
        }

        @Override
        public void run() {
            int frameNum = 0;
            long previous = System.currentTimeMillis();
            while (!stopRequested) {
                // Throttle frames when the previous one came too quickly
                long duration = System.currentTimeMillis() - previous;
                // The sleep happens only when the last iteration took at most 30 ms. For example,
                // 10 ms elapsed gives a 35 ms sleep, while 31–44 ms gives no sleep. An interrupt
                // is logged, and the loop continues.
                if (duration <= 30) {
                    try {
                        sleep(45 - duration);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // The time is taken before capture, so the next duration measures capture and send
                // time.
                previous = System.currentTimeMillis();
                byte[] jpeg = captureJpeg();
                // With no frame available the loop polls again, and the fresh timestamp makes it
                // sleep about 45 ms first.
                if (jpeg == null) {
                    continue;
                }

                // frameNum counts only the frames actually sent, so skipped polls leave no gaps.
                frameSender.sendFrame(0, System.currentTimeMillis(), frameNum++, cameraOrientation, packetBuffer, jpeg);
            }
        }
    }
}
