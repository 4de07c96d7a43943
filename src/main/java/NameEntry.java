/** A friend or blacklist entry: a name and its kind (friend-list state). */
public final class NameEntry {
    public String name;
    public byte kind;

    public NameEntry(String name, byte kind) {
        this.name = name;
        this.kind = kind;
    }

    public NameEntry(String name) {
        this(name, (byte) 0);
    }
}
