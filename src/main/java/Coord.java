public final class Coord {
    public Coord() {
    }

    public byte column;
    public byte row;
    public int count;
}
