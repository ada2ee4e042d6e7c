package com.ecloud.belnenex;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * Puts the 1450-byte frame packets FrameSender writes back together into whole JPEG frames.
 * Header (big-endian): 0 packet type, 4 frame type, 8 time, 16 frame number, 20 orientation,
 * 24 JPEG length, 28 packet index, 32 packet count, 36 payload length; payload at 40. Packets of
 * a frame may come in any order; a frame still short of packets when one of another frame
 * arrives is dropped.
 */
public class MirrorStream {
    private static final int PAYLOAD_SIZE = 1410;
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private FrameCallback callback;
    private byte[] jpeg = new byte[0];
    private int frameNum = -1;
    private int received;

    /**
     * The packet type at offset: 1 is frame data.
     */
    public static int readType(byte[] buf, int offset) {
        return ByteBuffer.wrap(buf).getInt(offset);
    }

    public synchronized void setFrameCallback(FrameCallback callback) {
        this.callback = callback;
    }

    /**
     * Takes one frame packet; the bytes are copied before this returns, so the caller may reuse
     * packet. desc is handed to the callback with the frame this packet completes.
     */
    public synchronized void feed(String desc, byte[] packet) {
        ByteBuffer in = ByteBuffer.wrap(packet);
        int num = in.getInt(16);
        int total = in.getInt(24);
        if (num != frameNum) {
            frameNum = num;
            received = 0;
            if (jpeg.length < total) {
                jpeg = new byte[total];
            }
        }

        System.arraycopy(packet, 40, jpeg, in.getInt(28) * PAYLOAD_SIZE, in.getInt(36));
        if (++received == in.getInt(32)) {
            received = 0;
            if (callback != null) {
                frame.reset();
                frame.write(jpeg, 0, total);
                callback.onFrame(in.getInt(4), frame, true, desc);
            }
        }
    }

    /**
     * Drops the frame being put together and delivers no more frames.
     */
    public synchronized void release() {
        callback = null;
        frameNum = -1;
        received = 0;
    }
}
