package com.belnenex.mirror;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.DisplayMetrics;

import com.belnenex.AppConstants;
import com.belnenex.b.FrameListener;
import com.belnenex.b.FrameSender;
import com.belnenex.optoma.R;
import com.belnenex.optoma.floating.FloatingWindow;
import com.belnenex.optoma.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Casts the phone's screen: the MediaProjection granted to DeviceController.handleActivityResult
 * (extras "resultCode", "data", "host") mirrors the display into an ImageReader, and each image
 * goes to the receiver as a JPEG frame over UDP, as CameraActivity sends the camera's. Runs in the
 * foreground while casting; FloatingWindow hears when it starts and stops.
 */
public class MirrorScreenCaptureService extends Service implements ImageReader.OnImageAvailableListener {
    private static final String CHANNEL_ID = "mirror";
    private MediaProjection projection;
    private VirtualDisplay virtualDisplay;
    private ImageReader imageReader;
    private HandlerThread workerThread;
    private Handler workerHandler;
    private DatagramSocket socket;
    private InetAddress address;
    private FrameSender frameSender;
    private final byte[] packetBuffer = new byte[1450];
    private int frameNum;
    private int width;
    private int height;

    private final MediaProjection.Callback projectionCallback = new MediaProjection.Callback() {
        @Override
        public void onStop() {
            // The user or the system ended the projection.
            stopSelf();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A media projection may only be taken while a foreground service of that type runs.
        startForeground(1, buildNotification());
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        Intent data = intent.getParcelableExtra("data");
        projection = data == null ? null : manager.getMediaProjection(intent.getIntExtra("resultCode", 0), data);
        if (projection == null) {
            Logger.error("MirrorScreenCaptureService", "no media projection");
            stopSelf();
            return START_NOT_STICKY;
        }
        try {
            socket = new DatagramSocket();
            socket.setSendBufferSize(65536);
            address = InetAddress.getByName(intent.getStringExtra("host"));
        } catch (IOException e) {
            Logger.error("MirrorScreenCaptureService", e);
            stopSelf();
            return START_NOT_STICKY;
        }
        frameSender = new FrameSender();
        frameSender.setListener(new FrameListener() {
            @Override
            public void onPacket(byte[] data) {
                // The receiver listens on a different port depending on the mirror mode
                DatagramPacket packet = new DatagramPacket(data, 1450, address,
                        MirrorConfig.useAltPort ? 48695 : 48689);
                try {
                    socket.send(packet);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        // The screen is scaled down to at most maxWidth pixels wide.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float scale = Math.min(1f, (float) AppConstants.maxWidth / metrics.widthPixels);
        width = (int) (metrics.widthPixels * scale);
        height = (int) (metrics.heightPixels * scale);
        // Images are compressed and sent on a worker thread, off the main thread.
        workerThread = new HandlerThread("mirror");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
        imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        imageReader.setOnImageAvailableListener(this, workerHandler);
        projection.registerCallback(projectionCallback, workerHandler);
        virtualDisplay = projection.createVirtualDisplay("mirror", width, height, metrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, null);
        FloatingWindow.getInstance().notifyCastState(true);
        return START_NOT_STICKY;
    }

    private Notification buildNotification() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.main_casted),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        return builder.setSmallIcon(android.R.drawable.ic_menu_share)
                .setContentTitle(getString(R.string.main_casted))
                .build();
    }

    /**
     * Sends each screen image as one JPEG frame, in turn. Rows of the image may be padded past
     * its width; the padding is cut off before compressing.
     */
    @Override
    public void onImageAvailable(ImageReader reader) {
        Image image = reader.acquireNextImage();
        if (image == null) {
            return;
        }
        Image.Plane plane = image.getPlanes()[0];
        Bitmap padded = Bitmap.createBitmap(plane.getRowStride() / plane.getPixelStride(), height,
                Bitmap.Config.ARGB_8888);
        padded.copyPixelsFromBuffer(plane.getBuffer());
        image.close();
        Bitmap bitmap = Bitmap.createBitmap(padded, 0, 0, width, height);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, outputStream);
        padded.recycle();
        bitmap.recycle();
        frameSender.sendFrame(0, System.currentTimeMillis(), frameNum++, 0, packetBuffer,
                outputStream.toByteArray());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (virtualDisplay != null) {
            virtualDisplay.release();
        }
        if (projection != null) {
            projection.unregisterCallback(projectionCallback);
            projection.stop();
        }
        if (workerThread != null) {
            // Released on the worker after any frame it is sending, then the worker ends.
            workerHandler.post(new Runnable() {
                @Override
                public void run() {
                    imageReader.close();
                    frameSender.release();
                    socket.close();
                }
            });
            workerThread.quitSafely();
        } else if (socket != null) {
            socket.close();
        }
        FloatingWindow.getInstance().notifyCastState(false);
    }
}
