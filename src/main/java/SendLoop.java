/*
 * Drains the connection's outgoing queue on its own thread every 60 ms while the connection is
 * running, writing packets oldest first.
 */
import java.io.IOException;
import java.util.Vector;

final class SendLoop implements Runnable {

    private Connection connection;
    final Vector queue;

    public SendLoop(Connection connection) {
        this.connection = connection;
        queue = new Vector();
    }

    @Override
    public final void run() {

        while (connection.running) {
            try {
                Packet packet;
                // queued packets are only written once the key exchange is done
                if (connection.encrypted) {
                    while (queue.size() > 0) {
                        // Takes from the head, so packets go out in the order they were queued.
                        packet = (Packet) queue.elementAt(0);
                        queue.removeElementAt(0);
                        Connection.writePacket(connection, packet);
                    }
                }
                try {
                    Thread.sleep(60L);
                } catch (InterruptedException e) {
                }

            } catch (IOException e) {
                // A write error is printed, and the loop carries on with the next round.
                e.printStackTrace();
            }
        }
    }
}
