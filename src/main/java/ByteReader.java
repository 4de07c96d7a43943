import java.io.DataInputStream;
import java.io.IOException;

/**
 * A ground object of the current map ({@code GameData.readers}: name, pixel position and the id
 * the server refers to it by), and the static helpers that read length-prefixed byte blocks and
 * split or format text.
 */
final class ByteReader {
    /** Id of the next object; objects are numbered in the order they arrive, from 0 per map. */
    static short nextId;

    final short id;
    String name;
    int x;
    int y;

    ByteReader(String name, short x, short y) {
        this.id = nextId++;
        this.name = name;
        this.x = x;
        this.y = y;
    }

    /** Reads a block {@code [i length][length bytes]}. */
    static byte[] readBlob(DataInputStream in) throws IOException {
        byte[] block = new byte[in.readInt()];
        in.readFully(block);
        return block;
    }

    /** Reads the next block of the packet's payload (see {@link #readBlob}). */
    static byte[] readBytes(Packet packet) throws IOException {
        return readBlob(packet.stream);
    }

    /** The pieces of {@code text} between occurrences of {@code separator}, empty ones kept. */
    static String[] split(String text, String separator) {
        return Log.split(text, separator, 0);
    }

    /** A whole number with its thousands grouped by dots ("1500000" gives "1.500.000"); other text as is. */
    static String formatAmount(String amount) {
        String digits = amount.trim();
        int start = digits.startsWith("-") ? 1 : 0;
        if (digits.length() == start) {
            return amount;
        }
        for (int i = start; i < digits.length(); i++) {
            if (digits.charAt(i) < '0' || digits.charAt(i) > '9') {
                return amount;
            }
        }
        StringBuffer grouped = new StringBuffer(digits);
        for (int i = digits.length() - 3; i > start; i -= 3) {
            grouped.insert(i, '.');
        }
        return grouped.toString();
    }
}
