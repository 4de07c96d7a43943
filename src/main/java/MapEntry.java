/** A skill tree (one class's skills) from the skill data part. */
public final class MapEntry {
    public int id;
    public String name;
    public EntryTemplate[] templates;
}
