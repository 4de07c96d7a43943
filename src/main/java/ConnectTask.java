import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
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
        Thread.currentThread().setPriority(1);
        connection.running = true;
        try {
            String address = this.address;
            ConnectTask task = this;

            Connection.setSocket(connection,(SocketConnection) Connector.open(address));
            Connection.setOutput(task.connection,((OutputConnection) Connection.getSocket(task.connection)).openDataOutputStream());
            task.connection.input = ((InputConnection) Connection.getSocket(task.connection)).openDataInputStream();
            new Thread(Connection.createSendLoop(task.connection)).start();
            task.connection.readerThread = new Thread(new PacketReader(task.connection));
            task.connection.readerThread.start();
            task.connection.lastReceiveTime = System.currentTimeMillis();
            Connection.writePacket(task.connection, new Packet((byte) -27));
            task.connection.connecting = false;
            System.out.println("Connect ok");
        } catch (Exception e) {
            try {
                Thread.sleep(900L);
            } catch (InterruptedException e1) {
            }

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
