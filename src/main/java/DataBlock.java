import java.io.IOException;

/** Reads one length-prefixed byte block from a packet (the same block as {@link ByteReader#readBytes}). */
final class DataBlock {
    static byte[] readBlock(Packet packet) throws IOException {
        return ByteReader.readBytes(packet);
    }
}
