package com.belnenex.b;

/**
 * Receives each 1450-byte packet FrameSender makes. The array is reused for the next packet, so
 * it must be sent before onPacket returns.
 */
public interface FrameListener {
    void onPacket(byte[] data);
}
