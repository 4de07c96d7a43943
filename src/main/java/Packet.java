import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One frame of the wire: a command byte and its payload. An outgoing packet is written through
 * {@code out}; an incoming one is read through {@code stream}.
 */
final class Packet {
    final byte command;
    final byte opcode;
    final DataInputStream stream;
    final DataInputStream reader;
    final DataInputStream input;
    final DataInputStream payload;
    final DataOutputStream out;
    final DataOutputStream output;
    private final ByteArrayOutputStream buffer;
    private final byte[] data;

    /** An outgoing packet; its payload is written to {@code out}. */
    Packet(byte command) {
        this.command = opcode = command;
        buffer = new ByteArrayOutputStream();
        out = output = new DataOutputStream(buffer);
        stream = reader = input = payload = null;
        data = null;
    }

    /** An incoming packet; its payload is read from {@code stream}. */
    Packet(byte command, byte[] data) {
        this.command = opcode = command;
        this.data = data;
        stream = reader = input = payload = new DataInputStream(new ByteArrayInputStream(data));
        out = output = null;
        buffer = null;
    }

    /** The payload bytes: what was written so far, or the received data. */
    byte[] getData() {
        return buffer != null ? buffer.toByteArray() : data;
    }

    /** Done with the packet: closes the write side; the written and received bytes stay readable. */
    void release() {
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
            }
        }
    }

    void close() { release(); }
}
