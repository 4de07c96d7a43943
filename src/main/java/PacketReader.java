/*
 * Reads framed packets from the connection's input until it closes: a command byte and a two-byte
 * length, each decrypted once the key exchange is done, then the payload. The -27 reply installs
 * the key, and every other packet goes to the connection's handler. When the loop ends while the
 * connection is still marked running, it reports the loss and closes the socket.
 */
import java.io.IOException;

final class PacketReader implements Runnable {

    private Connection connection;

    PacketReader(Connection connection) {
        this.connection = connection;
    }

    @Override
    public final void run() {
        try {
            while (connection.isOpen()) {
                byte command = connection.input.readByte();
                if (connection.encrypted) {
                    command = Connection.decryptByte(connection, command);
                }
                int length;
                if (connection.encrypted) {
                    byte high = connection.input.readByte();
                    byte low = connection.input.readByte();
                    // The high byte comes first, so decrypted bytes 0x01 and 0x2C give a length of
                    // 300.
                    length = (Connection.decryptByte(connection, high) & 0xff) << 8 | Connection.decryptByte(connection, low) & 0xff;
                } else {
                    length = connection.input.readUnsignedShort();
                }
                byte[] data = new byte[length];
                int read = 0;
                int offset = 0;
                // read() may return fewer bytes than asked, so it loops until the buffer fills or
                // the stream ends with -1.
                while (read != -1 && offset < length) {
                    if ((read = connection.input.read(data, offset, length - offset)) > 0) {
                        offset += read;
                        // The first chunk also counts 5 extra bytes; later chunks count only what
                        // they read.
                        connection.receivedBytes += offset == read ? offset + 5 : read;
                        int traffic = Connection.create().receivedBytes + Connection.create().sentBytes;
                        // Shows combined traffic in Kb with one decimal digit: 2600 bytes gives 2
                        // and 552 / 102 = 5, so 2.5Kb.
                        connection.trafficText = new StringBuffer(String.valueOf(traffic / 1024)).append(".").append(traffic % 1024 / 102)
                                .append("Kb").toString();
                    }
                }
                if (connection.encrypted) {
                    for (int i = 0; i < data.length; i++) {
                        data[i] = Connection.decryptByte(connection, data[i]);
                    }
                }
                Packet packet = new Packet(command, data);
                try {
                    if (packet.command == -27) {
                        receiveHandshake(packet);
                        continue;
                    }
                    connection.handler.handleMessage(packet);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception exception) {
        }

        if (connection.running) {
            if (connection.handler != null) {
                // More than 500 ms since lastReceiveTime reports a lost connection; otherwise the
                // server is reported busy.
                if (System.currentTimeMillis() - connection.lastReceiveTime > 500) {
                    Display.screen.showConnectionLost();
                } else {
                    GameController.showServerBusyMessage();
                }
            }
            if (Connection.getSocket(connection) != null) {
                Connection.closeSocket(connection);
            }
        }

    }

    private void receiveHandshake(Packet packet) throws IOException {
        byte length = packet.payload.readByte();
        connection.key = new byte[length];

        for (int i = 0; i < length; i++) {
            connection.key[i] = packet.payload.readByte();
        }
        // each key byte is chained with the one before it
        for (int i = 0; i < connection.key.length - 1; i++) {
            // Prefix XOR: received bytes 3, 5, 6 become 3, 6, 0.
            connection.key[i + 1] = (byte) (connection.key[i] ^ connection.key[i + 1]);
        }
        connection.encrypted = true;
    }

}
