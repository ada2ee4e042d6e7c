/*
 * Stand-in for the receiver device (the projector or TV box the app casts to), which is not part
 * of this project. Loopback only: it binds 127.0.0.1 (TCP control 8121, TCP data 8122) and
 * 127.0.0.255 (UDP discovery 8124, so the query the app sends to its subnet's broadcast address
 * from 127.0.0.1 reaches it; answers go out from 127.0.0.1). It speaks DeviceController's
 * protocol and does the device's side for real: answers discovery, keeps the connected phones by
 * address, the host (moderator) and each phone's cast permissions, asks the host phone or answers
 * cast requests by its policy, stores uploaded files in a temporary folder, holds an app list
 * (open, uninstall), and records every command it receives and what it plays, shows and stops.
 * Frames are ReceiverScreen's. Peers (other phones) are simulated; peerAskCast makes one ask to
 * cast.
 *
 * Run alone: java receiverstub.ReceiverStub [options]; each record line is printed.
 *   --name NAME         name in the discovery answer (default Receiver)
 *   --password X        password a phone must give after connecting
 *   --host-mode         receiver runs a host (moderator) mode: heartbeats, client list, requests
 *   --host PEER         that simulated peer is the host from the start (default: the first phone
 *                       to log in becomes host)
 *   --info TEXT         receiver info text answered to getStatus (may hold "versionCode", "AIO-")
 *   --peers a,b         simulated peer phones, at 127.0.0.11, 127.0.0.12, ...
 *   --policy P          allow, deny or none: how a cast request is answered when no host phone
 *                       is connected to ask (also a simulated peer's answer to assignHost and
 *                       assignCast); none leaves it unanswered (default allow)
 *   --desktop           desktop receiver (isBusy true: right click and window toggle)
 *   --sn SERIAL         serial in the discovery answer (default sn=0x200: mirroring supported)
 *
 * Record lines: "<command> <phone name> <arguments as JSON>" for each command, followed by the
 * name of the client its "ip" names when it names one, and
 * "stored|open|play|show|strokes|stop|stop-photos|cancelled|app-open|app-uninstall|answer|host <phone> ..."
 * for what the receiver does ("pointer <phone> x y": where onPointer moved the pointer; "strokes"
 * gives how many pen strokes are over the shown photo).
 */
package receiverstub;

import com.belnenex.client.DeviceController;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.imageio.ImageIO;

public class ReceiverStub {

    public static final int CONTROL_PORT = 8121;

    private static final int DATA_PORT = 8122;

    private static final int DISCOVERY_PORT = DeviceController.DISCOVERY_PORT;

    private static final Gson GSON = new Gson();

    /**
     * One phone as the host's clientList shows it; the field names are the JSON keys.
     */
    private static class Client {
        String clientIp;
        String ClientModel;
        int device_os = 1;
        boolean isMaster;
        int requestCasting;
        int requestType;
        int mastercontrol;
        int screening;
        int castMode;
        int fullScreen;
        int annotationMode;
        int controlMode;
        /** false for a simulated peer */
        transient boolean phone;
        /** poll lines not yet fetched */
        transient List<JsonObject> pending = new ArrayList<>();
        /** photo to show once it is stored */
        transient String show;
        /** pen strokes over the shown photo, each a list of [x, y] in image widths */
        transient List<JsonArray> strokes = new ArrayList<>();
        transient boolean transferOffered;
        transient boolean invited;

        Client(String clientIp, String clientModel, boolean phone) {
            this.clientIp = clientIp;
            this.ClientModel = clientModel;
            this.phone = phone;
        }
    }

    /**
     * One control connection.
     */
    private static class Link {
        final String ip;
        String name;
        boolean loggedIn;
        Client client;
        boolean closed;

        Link(String ip) {
            this.ip = ip;
        }
    }

    private static class App {
        final String name;
        final String pkg;
        final String version;
        final int code;
        final byte[] icon;

        App(String name, String pkg, String version, int code, Color color) {
            this.name = name;
            this.pkg = pkg;
            this.version = version;
            this.code = code;
            BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            g.setColor(color);
            g.fillRoundRect(0, 0, 48, 48, 12, 12);
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "png", png);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            this.icon = png.toByteArray();
        }
    }

    private String name = "Receiver";
    private String password;
    private boolean hostMode;
    private String info = "receiver stand-in";
    private String policy = "allow";
    private boolean desktop;
    private String serial = "sn=0x200";
    private boolean print;

    private final Map<String, Client> clients = new LinkedHashMap<>();
    private String hostIp;
    /** the pointer on the receiver's 1920x1080 screen, and the last onPointer point it moved from */
    private float pointerX = 960;
    private float pointerY = 540;
    private float lastPointX;
    private float lastPointY;
    private final List<App> apps = new ArrayList<>();
    private final Set<String> cancelled = new HashSet<>();
    private final List<String> record = new ArrayList<>();
    private final List<Socket> links = new ArrayList<>();
    private final File storage;
    private final ReceiverScreen screen;

    private ServerSocket control;
    private ServerSocket data;
    private DatagramSocket discovery;
    private DatagramSocket discoveryReply;
    private Thread[] servers = new Thread[0];

    public ReceiverStub(String... options) throws IOException {
        List<String> peers = new ArrayList<>();
        String hostPeer = null;
        for (int i = 0; i < options.length; i++) {
            switch (options[i]) {
                case "--name": name = options[++i]; break;
                case "--password": password = options[++i]; break;
                case "--host-mode": hostMode = true; break;
                case "--host": hostPeer = options[++i]; break;
                case "--info": info = options[++i]; break;
                case "--peers": peers = Arrays.asList(options[++i].split(",")); break;
                case "--policy": policy = options[++i]; break;
                case "--desktop": desktop = true; break;
                case "--sn": serial = options[++i]; break;
                default: throw new IllegalArgumentException("unknown option " + options[i]);
            }
        }
        for (int i = 0; i < peers.size(); i++) {
            Client peer = new Client("127.0.0." + (11 + i), peers.get(i), false);
            clients.put(peer.clientIp, peer);
            if (peer.ClientModel.equals(hostPeer)) {
                becomeHost(peer);
            }
        }
        apps.add(new App("Files", "com.example.files", "1.2", 12, new Color(0x1e88e5)));
        apps.add(new App("Browser", "com.example.browser", "3.0", 30, new Color(0x43a047)));
        apps.add(new App("Media Player", "com.example.player", "2.1", 21, new Color(0xe53935)));
        storage = Files.createTempDirectory("receiverstub").toFile();
        screen = new ReceiverScreen(this::record);
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        ReceiverStub stub = new ReceiverStub(args);
        stub.print = true;
        stub.start();
        System.out.println("receiver stand-in " + stub.name + ": control 127.0.0.1:" + CONTROL_PORT + ", data 127.0.0.1:"
                + DATA_PORT + ", discovery udp 127.0.0.255:" + DISCOVERY_PORT + ", files in " + stub.storage);
        Thread.sleep(Long.MAX_VALUE);
    }

    public void start() throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        control = new ServerSocket(CONTROL_PORT, 50, loopback);
        data = new ServerSocket(DATA_PORT, 50, loopback);
        discovery = new DatagramSocket(new InetSocketAddress("127.0.0.255", DISCOVERY_PORT));
        discoveryReply = new DatagramSocket(0, loopback);
        servers = new Thread[]{daemon(() -> serve(control, true), "stub-control"),
                daemon(() -> serve(data, false), "stub-data"), daemon(this::answerDiscovery, "stub-discovery")};
        screen.start();
    }

    public void stop() {
        for (Closeable closeable : new Closeable[]{control, data, discovery, discoveryReply}) {
            try {
                if (closeable != null) {
                    closeable.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        synchronized (links) {
            for (Socket link : links) {
                try {
                    link.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // a closed socket frees its port only once the thread blocked on it has left
        for (Thread server : servers) {
            try {
                server.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        screen.stop();
    }

    /**
     * A copy of everything recorded so far, oldest first.
     */
    public List<String> record() {
        synchronized (record) {
            return new ArrayList<>(record);
        }
    }

    public ReceiverScreen screen() {
        return screen;
    }

    /**
     * The folder uploaded files are stored in.
     */
    public File storage() {
        return storage;
    }

    /**
     * The simulated peer of that name asks to cast (type as in setVolume): the host phone is asked,
     * or, without one, the policy answers.
     */
    public synchronized void peerAskCast(String peer, int type) {
        for (Client client : clients.values()) {
            if (!client.phone && client.ClientModel.equals(peer)) {
                askCast(client, type);
            }
        }
    }

    private void record(String line) {
        synchronized (record) {
            record.add(line);
        }
        if (print) {
            System.out.println(line);
        }
    }

    private static Thread daemon(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private void serve(ServerSocket server, boolean isControl) {
        try {
            while (true) {
                Socket socket = server.accept();
                synchronized (links) {
                    links.add(socket);
                }
                daemon(() -> {
                    if (isControl) {
                        talk(socket);
                    } else {
                        receiveFile(socket);
                    }
                }, isControl ? "stub-link" : "stub-file");
            }
        } catch (IOException e) {
            // stop closed the server
        }
    }

    /**
     * Queries are answered from 127.0.0.1, which the phone then connects to.
     */
    private void answerDiscovery() {
        byte[] buffer = new byte[1024];
        JsonObject answer = new JsonObject();
        answer.addProperty("name", name);
        answer.addProperty("port", String.valueOf(CONTROL_PORT));
        answer.addProperty("dataPort", String.valueOf(DATA_PORT));
        answer.addProperty("sn", serial);
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                discovery.receive(packet);
                if (new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8).contains("\"startDiscovery\"")) {
                    discoveryReply.send(new DatagramPacket(bytes, bytes.length, packet.getSocketAddress()));
                }
            }
        } catch (IOException e) {
            // stop closed the socket
        }
    }

    private void talk(Socket socket) {
        Link link = new Link(socket.getInetAddress().getHostAddress());
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
            String line;
            while (!link.closed && (line = in.readLine()) != null) {
                out.write(handle(link, JsonParser.parseString(line).getAsJsonObject()) + "\n");
                out.flush();
            }
        } catch (IOException | RuntimeException e) {
            // the link is lost; the phone stays known until it leaves
        }
    }

    private static JsonObject answer(boolean ok, Object value) {
        JsonObject answer = new JsonObject();
        answer.addProperty("ok", ok);
        if (value != null) {
            answer.add(ok ? "value" : "error", GSON.toJsonTree(value));
        }
        return answer;
    }

    private static JsonObject line(String key, Object value) {
        JsonObject line = new JsonObject();
        line.add(key, GSON.toJsonTree(value));
        return line;
    }

    private static String text(JsonObject request, String key) {
        JsonElement value = request.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static boolean flag(JsonObject request, String key) {
        return request.get(key).getAsBoolean();
    }

    private JsonObject connected() {
        JsonObject answer = answer(true, null);
        answer.addProperty("dataPort", DATA_PORT);
        return answer;
    }

    private synchronized JsonObject handle(Link link, JsonObject request) {
        String cmd = request.remove("cmd").getAsString();
        JsonElement given = request.remove("password");
        boolean passwordOk = password == null || given != null && !given.isJsonNull() && password.equals(given.getAsString());
        if (cmd.equals("connectDevice") || cmd.equals("loadMedia")) {
            link.name = text(request, "name");
        }
        Client target = request.has("ip") ? clients.get(text(request, "ip")) : null;
        record(cmd + " " + (link.client != null ? link.client.ClientModel : link.name) + " " + request
                + (target != null ? " " + target.ClientModel : ""));
        switch (cmd) {
            case "connectDevice":
                link.loggedIn = password == null;
                if (link.loggedIn) {
                    login(link);
                }
                return connected();
            case "loadMedia":
                link.loggedIn = passwordOk;
                if (!passwordOk) {
                    return answer(false, "wrong password");
                }
                login(link);
                return connected();
            case "isCapturing":
                return answer(true, !link.loggedIn);
            case "authenticate":
                link.loggedIn = passwordOk;
                if (passwordOk) {
                    login(link);
                }
                return answer(true, passwordOk);
            case "disconnect":
            case "sendCommand":
                if (link.client != null) {
                    remove(link.client);
                }
                link.closed = true;
                return answer(true, null);
            default:
                break;
        }
        if (!link.loggedIn) {
            return answer(false, "not logged in");
        }
        Client me = link.client;
        switch (cmd) {
            case "isReachable":
                me.ClientModel = text(request, "name");
                return answer(true, null);
            case "getStatus":
                return answer(true, info);
            case "isPlaying":
                return answer(true, hostMode);
            case "isBusy":
                return answer(true, desktop);
            case "getCurrentUrl":
                return answer(true, poll(me));
            case "setVolume":
                askCast(me, request.get("type").getAsInt());
                return answer(true, null);
            case "release":
                withdraw(me);
                return answer(true, null);
            case "setLooping":
                if (me.transferOffered && flag(request, "accept")) {
                    becomeHost(me);
                }
                me.transferOffered = false;
                return answer(true, null);
            case "setFullscreen":
                if (me.invited && flag(request, "accept")) {
                    me.castMode = 1;
                }
                me.invited = false;
                return answer(true, null);
            case "handleActivityResult":
                me.screening = 1;
                return answer(true, null);
            case "isServiceRunning":
            case "stopService":
                me.screening = 0;
                if (me.castMode == -1) {
                    me.castMode = 0;
                }
                return answer(true, null);
            case "captureFrame":
                return answer(true, Base64.getEncoder().encodeToString(appList()));
            case "isSupportedFormat":
                return answer(true, openApp(me, text(request, "pkg")));
            case "isUrlReachable": {
                String pkg = text(request, "pkg");
                boolean removed = apps.removeIf(app -> app.pkg.equals(pkg));
                if (removed) {
                    record("app-uninstall " + me.ClientModel + " " + pkg);
                }
                return answer(true, removed);
            }
            case "canPlay": {
                String url = text(request, "url");
                return answer(true, url != null && url.toLowerCase().matches(
                        ".*\\.(mp4|mkv|avi|mov|3gp|mp3|aac|wav|flac|jpg|jpeg|png|gif|bmp)$"));
            }
            case "mergeFiles": {
                JsonArray missing = new JsonArray();
                for (Map.Entry<String, JsonElement> file : request.getAsJsonObject("files").entrySet()) {
                    if (!stored(file.getKey(), file.getValue().getAsLong())) {
                        missing.add(file.getKey());
                    }
                }
                me.show = text(request, "show");
                if (!missing.contains(request.get("show"))) {
                    show(me);
                }
                JsonObject answer = answer(true, null);
                answer.add("missing", missing);
                return answer;
            }
            case "isReady": {
                String file = text(request, "name");
                if (file != null) {
                    cancelled.add(file);
                    if (new File(storage, new File(file).getName()).delete()) {
                        cancelled.remove(file);
                        record("cancelled " + me.ClientModel + " " + file);
                    }
                }
                return answer(true, null);
            }
            case "deleteFile":
                return answer(new File(storage, new File(text(request, "name")).getName()).delete(), null);
            case "hasNext":
                me.show = null;
                record("stop " + me.ClientModel);
                return answer(true, null);
            case "onGesture":
                // a touch down starts a stroke; every event adds its point
                if (request.get("action").getAsInt() == 0) {
                    me.strokes.add(new JsonArray());
                    record("strokes " + me.ClientModel + " " + me.strokes.size());
                }
                if (!me.strokes.isEmpty()) {
                    JsonArray point = new JsonArray();
                    point.add(request.get("x"));
                    point.add(request.get("y"));
                    me.strokes.get(me.strokes.size() - 1).add(point);
                }
                return answer(true, null);
            case "setTouchEnabled":
                // undo of the last stroke, or of all of them
                if (flag(request, "all")) {
                    me.strokes.clear();
                } else if (!me.strokes.isEmpty()) {
                    me.strokes.remove(me.strokes.size() - 1);
                }
                record("strokes " + me.ClientModel + " " + me.strokes.size());
                return answer(true, null);
            case "hasPrevious":
                me.show = null;
                me.strokes.clear();
                record("stop-photos " + me.ClientModel);
                return answer(true, null);
            case "sendMirrorState":
            case "assignHost":
            case "assignCast":
            case "handleClientCast":
            case "setClientAnnotation":
            case "setClientControl":
            case "sendPairing":
            case "setPreviewUrl":
            case "setAutoReconnect":
            case "setMirrorEnabled":
                if (!me.isMaster) {
                    return answer(false, "not host");
                }
                return host(cmd, request);
            case "onPointer": {
                float x = request.get("x").getAsFloat();
                float y = request.get("y").getAsFloat();
                // a down gives the point later moves are measured from
                if (request.get("action").getAsInt() != 0) {
                    pointerX = Math.max(0, Math.min(1919, pointerX + (x - lastPointX) * 1920));
                    pointerY = Math.max(0, Math.min(1079, pointerY + (y - lastPointY) * 1080));
                    record("pointer " + me.ClientModel + " " + Math.round(pointerX) + " " + Math.round(pointerY));
                }
                lastPointX = x;
                lastPointY = y;
                return answer(true, null);
            }
            default:
                // input, pen, camera, photo zoom and the rest: what they do is the record
                return answer(true, null);
        }
    }

    /**
     * What the host phone asks of the other phones.
     */
    private JsonObject host(String cmd, JsonObject request) {
        if (cmd.equals("setAutoReconnect") || cmd.equals("setMirrorEnabled")) {
            for (Client client : clients.values()) {
                if (!client.isMaster && cmd.equals("setAutoReconnect")) {
                    client.annotationMode = flag(request, "on") ? 1 : -1;
                } else if (!client.isMaster) {
                    client.controlMode = flag(request, "on") ? 1 : -1;
                }
            }
            return answer(true, null);
        }
        Client target = clients.get(text(request, "ip"));
        if (target == null) {
            return answer(false, "no client " + text(request, "ip"));
        }
        switch (cmd) {
            case "sendMirrorState":
                if (target.requestCasting == 1) {
                    answerCast(target, flag(request, "allow"));
                }
                break;
            case "assignHost":
                if (target.phone) {
                    target.transferOffered = true;
                    target.pending.add(line("transferHost", 1));
                } else if (policy.equals("allow")) {
                    becomeHost(target);
                }
                break;
            case "assignCast":
                if (target.phone) {
                    target.invited = true;
                    target.pending.add(line("castInvitation", clients.get(hostIp).ClientModel));
                } else if (policy.equals("allow")) {
                    // a peer accepts and casts its screen, as a phone does with setFullscreen
                    target.castMode = target.screening = 1;
                }
                break;
            case "handleClientCast":
                if (target.screening == 1) {
                    // a phone stops when its castMode turns -1, and reports it with stopService,
                    // which leaves it 0 as a peer's is at once
                    target.screening = 0;
                    target.castMode = target.phone ? -1 : 0;
                } else if (target.requestCasting == 1 || target.castMode == 2) {
                    answerCast(target, true);
                }
                break;
            case "setClientAnnotation":
                target.annotationMode = flag(request, "on") ? 1 : -1;
                break;
            case "setClientControl":
                target.controlMode = flag(request, "on") ? 1 : -1;
                break;
            case "sendPairing":
                target.fullScreen = flag(request, "on") ? 1 : 0;
                break;
            case "setPreviewUrl":
                remove(target);
                if (target.phone) {
                    target.pending.add(line("disconnectWithServer", 1));
                }
                break;
            default:
                break;
        }
        return answer(true, null);
    }

    private void login(Link link) {
        Client client = clients.get(link.ip);
        if (client == null) {
            client = new Client(link.ip, link.name, true);
            clients.put(link.ip, client);
        }
        link.client = client;
        if (hostMode && hostIp == null) {
            becomeHost(client);
        }
    }

    private void remove(Client client) {
        clients.remove(client.clientIp);
        if (client.clientIp.equals(hostIp)) {
            hostIp = null;
        }
    }

    private void becomeHost(Client client) {
        Client old = hostIp == null ? null : clients.get(hostIp);
        if (old != null) {
            old.isMaster = false;
            old.mastercontrol = 0;
            old.castMode = old.annotationMode = old.controlMode = 0;
            if (old.phone) {
                old.pending.add(line("becomeHost", false));
            }
        }
        hostIp = client.clientIp;
        client.isMaster = true;
        client.mastercontrol = 1;
        client.castMode = client.annotationMode = client.controlMode = 1;
        // the first host learns it from its first client list; a handed-over role is announced
        if (client.phone && old != null) {
            client.pending.add(line("becomeHost", true));
        }
        record("host " + client.ClientModel);
    }

    /**
     * Pending lines first; in host mode a heartbeat follows, and the host also gets the client
     * list. A phone the host disconnected gets only its pending lines.
     */
    private List<JsonObject> poll(Client client) {
        List<JsonObject> lines = new ArrayList<>(client.pending);
        client.pending.clear();
        if (hostMode && clients.get(client.clientIp) == client) {
            JsonObject beat = line("hostHeartBeat", 1);
            beat.addProperty("castStatus", client.fullScreen);
            beat.addProperty("castMode", client.castMode);
            beat.addProperty("annotationMode", client.annotationMode);
            beat.addProperty("controlMode", client.controlMode);
            lines.add(beat);
            if (client.isMaster) {
                lines.add(line("clientList", clients.values()));
            }
        }
        return lines;
    }

    /**
     * The host itself is granted at once; a host phone is asked; otherwise the policy answers.
     */
    private void askCast(Client client, int type) {
        client.requestCasting = 1;
        client.requestType = type;
        if (type == 7) {
            client.castMode = 2;
        }
        Client host = hostIp == null ? null : clients.get(hostIp);
        if (client == host) {
            answerCast(client, true);
        } else if (host != null && host.phone) {
            JsonObject ask = line("requestCastClient", client.ClientModel);
            ask.addProperty("clientIP", client.clientIp);
            ask.addProperty("castType", type);
            host.pending.add(ask);
        } else if (!policy.equals("none")) {
            answerCast(client, policy.equals("allow"));
        }
    }

    private void answerCast(Client client, boolean allow) {
        int type = client.requestType;
        client.requestCasting = 0;
        if (client.castMode == 2) {
            client.castMode = 0;
        }
        if (allow) {
            switch (type) {
                case 4:
                case 10:
                    client.controlMode = 1;
                    break;
                case 11:
                    client.annotationMode = 1;
                    break;
                case 8:
                    client.fullScreen = 1;
                    break;
                case 9:
                    client.fullScreen = 0;
                    break;
                default:
                    client.castMode = 1;
                    if (type == 7 && !client.phone) {
                        client.screening = 1;
                    }
                    break;
            }
        }
        if (client.phone) {
            client.pending.add(line("allowCast", allow ? 1 : 0));
        }
        record("answer " + client.ClientModel + " " + type + " " + (allow ? "allow" : "deny"));
    }

    private void withdraw(Client client) {
        if (client.requestCasting != 1) {
            return;
        }
        client.requestCasting = 0;
        if (client.castMode == 2) {
            client.castMode = 0;
        }
        Client host = hostIp == null ? null : clients.get(hostIp);
        if (host != null && host.phone && host != client) {
            host.pending.add(line("allowClientCast", 1));
        }
    }

    private boolean openApp(Client client, String pkg) {
        for (App app : apps) {
            if (app.pkg.equals(pkg)) {
                record("app-open " + client.ClientModel + " " + pkg);
                return true;
            }
        }
        return false;
    }

    /**
     * The layout AppListCache.parseAppItems reads: the whole length, then per app the
     * length-prefixed name, package, version name, version code and PNG icon, little-endian.
     */
    private byte[] appList() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        putInt(out, 0);
        for (App app : apps) {
            putField(out, app.name.getBytes(StandardCharsets.UTF_8));
            putField(out, app.pkg.getBytes(StandardCharsets.UTF_8));
            putField(out, app.version.getBytes(StandardCharsets.UTF_8));
            putInt(out, 4);
            putInt(out, app.code);
            putField(out, app.icon);
        }
        byte[] bytes = out.toByteArray();
        ByteArrayOutputStream length = new ByteArrayOutputStream();
        putInt(length, bytes.length);
        System.arraycopy(length.toByteArray(), 0, bytes, 0, 4);
        return bytes;
    }

    private static void putInt(ByteArrayOutputStream out, int value) {
        out.write(value);
        out.write(value >> 8);
        out.write(value >> 16);
        out.write(value >> 24);
    }

    private static void putField(ByteArrayOutputStream out, byte[] field) {
        putInt(out, field.length);
        out.write(field, 0, field.length);
    }

    private boolean stored(String file, long size) {
        File stored = new File(storage, new File(file).getName());
        return stored.isFile() && stored.length() == size;
    }

    private void show(Client client) {
        client.strokes.clear();
        record("show " + client.ClientModel + " " + client.show);
        client.show = null;
    }

    /**
     * One upload: a JSON header line {"cmd", "name", "size", "title"}, the bytes, then the answer
     * {"ok": true}. A connection closed early, or a file cancelled with isReady, is not kept.
     */
    private void receiveFile(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            JsonObject header = JsonParser.parseString(readLine(in)).getAsJsonObject();
            String cmd = header.remove("cmd").getAsString();
            String file = new File(header.get("name").getAsString()).getName();
            long left = header.get("size").getAsLong();
            Client from;
            synchronized (this) {
                from = clients.get(s.getInetAddress().getHostAddress());
                cancelled.remove(file);
            }
            String who = from == null ? null : from.ClientModel;
            record(cmd + " " + who + " " + header);
            File part = new File(storage, file + ".part");
            try (OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[64 * 1024];
                int count;
                while (left > 0 && (count = in.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0) {
                    out.write(buffer, 0, count);
                    left -= count;
                }
            } catch (IOException e) {
                // the phone closed the connection: the file is incomplete
            }
            synchronized (this) {
                if (left > 0 || cancelled.remove(file)) {
                    part.delete();
                    record("cancelled " + who + " " + file);
                    return;
                }
                Files.move(part.toPath(), new File(storage, file).toPath(), StandardCopyOption.REPLACE_EXISTING);
                record("stored " + who + " " + file + " " + header.get("size"));
                if (cmd.equals("copyFile")) {
                    record("open " + who + " " + file);
                } else if (cmd.equals("uploadFile")) {
                    record("play " + who + " " + file + " " + header.get("title"));
                } else if (from != null && file.equals(from.show)) {
                    show(from);
                }
            }
            s.getOutputStream().write("{\"ok\":true}\n".getBytes(StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            // the phone went away
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b < 0) {
                throw new EOFException();
            }
            line.write(b);
        }
        return line.toString(StandardCharsets.UTF_8);
    }
}
