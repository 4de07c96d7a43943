import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.io.SocketConnection;

/**
 * The one connection to the game server: socket and streams, the key-stream cipher of both
 * directions, the send queue (drained by {@link SendLoop} once the key is known) and the traffic
 * counters. Frames are {@code [b command][2-byte length][payload]}.
 */
final class Connection {
    private static Connection instance;
    /** Set by {@link Keeper} when a connect attempt timed out; the attempt then ends quietly. */
    static boolean cancelled;

    /** Receives every packet but the key reply. */
    GameController handler;
    ConnectTask task;
    private SocketConnection socket;
    DataInputStream input;
    private DataOutputStream output;
    private SendLoop sendLoop;
    Thread readerThread;
    byte[] key;
    private int sendIndex;
    private int receiveIndex;
    boolean encrypted;
    boolean running;
    boolean connecting;
    boolean connected;
    int receivedBytes;
    int sentBytes;
    String trafficText = "0.0Kb";
    long lastReceiveTime;
    String serverVersion = "";

    static Connection create() {
        if (instance == null) {
            instance = new Connection();
        }
        return instance;
    }

    static Connection getInstance() { return create(); }

    /** Drops any previous connection and opens a new one to {@code address} ("socket://host:port") in its own thread. */
    void connect(String address) {
        disconnect();
        if (readerThread != null && readerThread != Thread.currentThread()) {
            try {
                readerThread.join();
            } catch (InterruptedException e) {
            }
        }
        encrypted = false;
        key = null;
        sendIndex = receiveIndex = 0;
        new Thread(task = new ConnectTask(this, address)).start();
    }

    /** Stops the reader and send loops, drops queued packets and closes the socket. */
    void disconnect() {
        running = false;
        connecting = false;
        if (sendLoop != null) {
            sendLoop.queue.removeAllElements();
            sendLoop = null;
        }
        closeSocket(this);
    }

    boolean isOpen() {
        return running && connected;
    }

    /** Queues a copy of the packet; it leaves after the key exchange (see {@link SendLoop}). */
    void sendPacket(Packet packet) {
        createSendLoop(this).queue.addElement(new Packet(packet.command, packet.getData()));
    }

    void send(Packet packet) { sendPacket(packet); }

    static void setSocket(Connection c, SocketConnection socket) {
        c.socket = socket;
        c.connected = socket != null;
    }

    static SocketConnection getSocket(Connection c) {
        return c.socket;
    }

    static void setOutput(Connection c, DataOutputStream output) {
        c.output = output;
    }

    /** The send loop of this connection, made on first use so packets can be queued before it runs. */
    static SendLoop createSendLoop(Connection c) {
        if (c.sendLoop == null) {
            c.sendLoop = new SendLoop(c);
        }
        return c.sendLoop;
    }

    /** Writes one frame now; once encrypted, command, length and payload all go through the cipher. */
    static void writePacket(Connection c, Packet packet) throws IOException {
        byte[] data = packet.getData();
        byte[] frame = new byte[data.length + 3];
        frame[0] = packet.command;
        frame[1] = (byte) (data.length >> 8);
        frame[2] = (byte) data.length;
        System.arraycopy(data, 0, frame, 3, data.length);
        if (c.encrypted) {
            for (int i = 0; i < frame.length; i++) {
                frame[i] ^= c.key[c.sendIndex];
                c.sendIndex = (c.sendIndex + 1) % c.key.length;
            }
        }
        c.output.write(frame);
        c.output.flush();
        c.sentBytes += frame.length;
    }

    /** Deciphers one received byte with the next key byte of the receive direction. */
    static byte decryptByte(Connection c, byte b) {
        b ^= c.key[c.receiveIndex];
        c.receiveIndex = (c.receiveIndex + 1) % c.key.length;
        return b;
    }

    static void closeSocket(Connection c) {
        c.connected = false;
        try {
            if (c.output != null) {
                c.output.close();
            }
            if (c.input != null) {
                c.input.close();
            }
            if (c.socket != null) {
                c.socket.close();
            }
        } catch (IOException e) {
        }
        c.socket = null;
    }
}
