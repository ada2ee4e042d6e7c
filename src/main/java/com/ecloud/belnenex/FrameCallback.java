package com.ecloud.belnenex;

import java.io.ByteArrayOutputStream;

/**
 * Gets each whole frame MirrorStream puts together: the frame type its sender gave, the JPEG
 * (the stream is reused for the next frame, so copy it before returning), true for a whole
 * frame, and the description handed to feed.
 */
public interface FrameCallback {
    void onFrame(int type, ByteArrayOutputStream frame, boolean whole, String desc);
}
