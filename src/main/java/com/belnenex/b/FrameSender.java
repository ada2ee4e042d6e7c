package com.belnenex.b;

import java.nio.ByteBuffer;

/**
 * Splits a JPEG frame into 1450-byte UDP packets and hands each to the listener, which sends it.
 * Every packet starts with a 40-byte big-endian header: 0 packet type (int, 1 = frame data),
 * 4 frame type (int, sendFrame's type), 8 time (long, ms), 16 frame number (int), 20 orientation
 * (int, degrees), 24 JPEG length (int), 28 packet index (int, from 0), 32 packet count (int),
 * 36 payload length (int); up to 1410 bytes of the JPEG follow at 40. MirrorStream reads it.
 */
public class FrameSender {
    private static final int PACKET_SIZE = 1450;
    private static final int HEADER_SIZE = 40;
    private volatile FrameListener listener;

    public void setListener(FrameListener listener) {
        this.listener = listener;
    }

    /**
     * Each packet is written into buffer (1450 bytes or more) and handed on before the next is
     * written. Bytes past the payload of the last packet are left from the one before.
     */
    public void sendFrame(int type, long time, int frameNum, int orientation, byte[] buffer, byte[] jpeg) {
        int payloadSize = PACKET_SIZE - HEADER_SIZE;
        int count = (jpeg.length + payloadSize - 1) / payloadSize;
        ByteBuffer packet = ByteBuffer.wrap(buffer);
        for (int index = 0; index < count; index++) {
            FrameListener current = listener;
            if (current == null) {
                return;
            }

            int offset = index * payloadSize;
            int length = Math.min(payloadSize, jpeg.length - offset);
            packet.clear();
            packet.putInt(1).putInt(type).putLong(time).putInt(frameNum).putInt(orientation)
                    .putInt(jpeg.length).putInt(index).putInt(count).putInt(length)
                    .put(jpeg, offset, length);
            current.onPacket(buffer);
        }
    }

    /**
     * Stops handing packets on; a frame being split stops at its next packet.
     */
    public void release() {
        listener = null;
    }
}
