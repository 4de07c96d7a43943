/**
 * An active effect (buff) on a player: its effect template (coord: column = effect id, type =
 * kind), start time and duration in seconds, and value.
 */
public final class Buff {
    /** Effect templates from the data part. */
    public static Coord[] coords;

    public Coord coord;
    public int startTime;
    public int duration;
    public short value;

    /** coordIdx indexes coords; start in seconds; duration in milliseconds as on the wire. */
    public Buff(byte coordIdx, int startTime, int duration, short value) {
        this.coord = coords[coordIdx];
        this.startTime = startTime;
        this.duration = duration / 1000;
        this.value = value;
    }
}
