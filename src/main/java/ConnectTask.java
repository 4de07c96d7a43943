/*
 * Opens the socket connection on its own thread, starts the send and read loops, then sends the
 * -27 handshake request. On failure it waits 900 ms and reports the server busy, unless the
 * attempt was cancelled in the meantime.
 */
import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

final class ConnectTask implements Runnable {
    final Connection connection;
    private final String address;

    ConnectTask(Connection connection, String address) {
        this.connection = connection;
        this.address = address;
    }

    @Override
    public final void run() {
        Connection.cancelled = false;
        new Thread(new Keeper(this)).start();
        connection.connecting = true;
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        connection.running = true;
        try {
            // Streams are opened before either loop starts, so SendLoop and PacketReader find both
            // ready when their threads run.
            Connection.setSocket(connection,(SocketConnection) Connector.open(address));
            Connection.setOutput(connection,Connection.getSocket(connection).openDataOutputStream());
            connection.input = Connection.getSocket(connection).openDataInputStream();
            new Thread(Connection.createSendLoop(connection)).start();
            connection.readerThread = new Thread(new PacketReader(connection));
            connection.readerThread.start();
            connection.lastReceiveTime = System.currentTimeMillis();
            // Written directly rather than queued, because SendLoop holds queued packets until
            // encrypted is set, and that happens only when the -27 reply arrives in PacketReader.
            Connection.writePacket(connection, new Packet((byte) -27));
            connection.connecting = false;
            System.out.println("Connect ok");
        } catch (Exception e) {
            try {
                Thread.sleep(900L);
            } catch (InterruptedException e1) {
            }

            // A cancelled attempt ends silently.
            if (Connection.cancelled) {
                return;
            }
            if (this.connection.handler != null) {
                this.connection.disconnect();
                GameController.showServerBusyMessage();
            }
        }
    }
}
