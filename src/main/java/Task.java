/** A task of the local player: progress towards a goal, with its texts. */
public final class Task {
    public byte id;
    public short progress;
    public short goal;
    public String name;
    public String description;
    public byte kind;
    public byte level;

    public Task(byte id, short progress, short goal, String name, String description, byte kind, byte level) {
        this.id = id;
        this.progress = progress;
        this.goal = goal;
        this.name = name;
        this.description = description;
        this.kind = kind;
        this.level = level;
    }
}
