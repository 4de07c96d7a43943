/**
 * Plain holder for a column byte, a type byte and a count.
 */
public final class Coord {
    public Coord() {
    }

    public byte column;
    public byte type;
    public int count;
}
