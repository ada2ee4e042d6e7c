package com.belnenex.client.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;

/**
 * Asks a receiver for its screen: one big-endian int, 2, to the receiver's UDP port 48690. The
 * receiver then sends its screen as frame packets (FrameSender's layout, type 1) to the address
 * and port the request came from, for a while after each request, so callers repeat it.
 */
public class PacketSender {
    public static final int REQUEST_PORT = 48690;
    public static final int TYPE_SCREEN_REQUEST = 2;
    public static void sendRequest(DatagramSocket socket, String ip) {
        byte[] data = ByteBuffer.allocate(4).putInt(TYPE_SCREEN_REQUEST).array();
        try {
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(ip), REQUEST_PORT));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
