/*
 * Holds one encoded media buffer with its flags, timestamp and key-frame mark, and copies the
 * caller's bytes so the caller may reuse its buffer.
 */
package com.belnenex.mirror.stream;

public class MediaPacket {

    private boolean keyFrame;
    private int flags;
    private long timestamp;
    private byte[] data;
    private int length;

    public MediaPacket(byte[] data, int length, int flags, long timestamp, boolean keyFrame) {
        this.keyFrame = keyFrame;
        this.flags = flags;
        this.timestamp = timestamp;
        this.data = new byte[length];
        this.length = length;
        // data must hold at least length bytes, or arraycopy throws.
        System.arraycopy(data, 0, this.data, 0, length);
    }

    public byte[] getData() {
        return data;
    }

    public int getLength() {
        return length;
    }

}
