/*
 * Part of the receiver stand-in (stubs/receiver, loopback only; not the device's code): the
 * receiver's screen side. It takes the camera and phone-screen frames the app sends to
 * 127.0.0.1:48689 and :48695, puts them together with the app's MirrorStream and keeps the last
 * whole JPEG; and it answers a PacketSender screen request on :48690 by sending generated
 * frames through the app's FrameSender to the requester, until 2 s after its last request.
 */
package receiverstub;

import com.belnenex.b.FrameSender;
import com.belnenex.client.net.PacketSender;
import com.ecloud.belnenex.MirrorStream;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

public class ReceiverScreen {
    private static final long SEND_MS = 2000;
    private final Consumer<String> record;
    private final List<DatagramSocket> sockets = new ArrayList<>();
    private final List<Thread> threads = new ArrayList<>();
    private int frames;
    private byte[] lastJpeg;
    private volatile InetSocketAddress requester;
    private long sendUntil;
    private Thread sendThread;

    public ReceiverScreen(Consumer<String> record) {
        this.record = record;
    }

    public synchronized void start() {
        for (int port : new int[] {48689, 48695}) {
            MirrorStream stream = new MirrorStream();
            stream.setFrameCallback((type, frame, whole, desc) -> onFrame(frame.toByteArray()));
            listen(bind(port), packet -> {
                if (MirrorStream.readType(packet.getData(), 0) == 1) {
                    stream.feed(null, packet.getData());
                }
            });
        }
        DatagramSocket requests = bind(PacketSender.REQUEST_PORT);
        listen(requests, packet -> {
            if (MirrorStream.readType(packet.getData(), 0) == PacketSender.TYPE_SCREEN_REQUEST) {
                onRequest(requests, new InetSocketAddress(packet.getAddress(), packet.getPort()));
            }
        });
    }

    /**
     * Waits for the receiving threads, as a socket is only let go once its receive has ended.
     */
    public void stop() {
        List<Thread> stopping;
        synchronized (this) {
            sendThread = null;
            for (DatagramSocket socket : sockets) {
                socket.close();
            }
            sockets.clear();
            stopping = new ArrayList<>(threads);
            threads.clear();
        }
        for (Thread thread : stopping) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public synchronized int framesReceived() {
        return frames;
    }

    public synchronized byte[] lastJpeg() {
        return lastJpeg;
    }

    private synchronized void onFrame(byte[] jpeg) {
        lastJpeg = jpeg;
        frames++;
        record.accept("frame " + frames + " " + jpeg.length);
    }

    /**
     * A repeated request from the same address only extends the sending; a new address is
     * recorded and gets the frames from then on.
     */
    private synchronized void onRequest(DatagramSocket socket, InetSocketAddress from) {
        sendUntil = System.currentTimeMillis() + SEND_MS;
        if (sendThread != null && from.equals(requester)) {
            return;
        }

        record.accept("screen request from " + from.getAddress().getHostAddress() + ":" + from.getPort());
        requester = from;
        if (sendThread == null) {
            sendThread = new Thread(() -> sendScreen(socket), "ReceiverScreen-send");
            sendThread.setDaemon(true);
            sendThread.start();
        }
    }

    /**
     * About ten frames a second, numbered from 0, each sent to whoever asked last.
     */
    private void sendScreen(DatagramSocket socket) {
        FrameSender sender = new FrameSender();
        sender.setListener(data -> {
            try {
                socket.send(new DatagramPacket(data, 1450, requester));
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        byte[] buffer = new byte[1450];
        for (int frameNum = 0; ; frameNum++) {
            synchronized (this) {
                if (socket.isClosed() || System.currentTimeMillis() > sendUntil) {
                    if (sendThread == Thread.currentThread()) {
                        sendThread = null;
                    }
                    break;
                }
            }
            sender.sendFrame(0, System.currentTimeMillis(), frameNum, 0, buffer, picture(frameNum));
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                break;
            }
        }
        sender.release();
    }

    /**
     * A 160x120 picture whose colour and bar move with n.
     */
    private static byte[] picture(int n) {
        BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((n % 36) / 36f, 0.6f, 0.9f));
        g.fillRect(0, 0, 160, 120);
        g.setColor(Color.BLACK);
        g.fillRect(n * 8 % 160, 40, 16, 40);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    private DatagramSocket bind(int port) {
        try {
            DatagramSocket socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
            sockets.add(socket);
            return socket;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Hands each datagram to handler on a thread of its own until stop closes the socket.
     */
    private void listen(DatagramSocket socket, Consumer<DatagramPacket> handler) {
        Thread thread = new Thread(() -> {
            byte[] buf = new byte[1450];
            while (!socket.isClosed()) {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                try {
                    socket.receive(packet);
                    handler.accept(packet);
                } catch (IOException e) {
                    if (!socket.isClosed()) {
                        e.printStackTrace();
                    }
                }
            }
        }, "ReceiverScreen-" + socket.getLocalPort());
        thread.setDaemon(true);
        thread.start();
        threads.add(thread);
    }
}
