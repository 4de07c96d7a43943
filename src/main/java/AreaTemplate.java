/** An NPC template from the map data part: id, name, level, hp, range and menu entries (each a label first). */
public final class AreaTemplate {
    public byte id;
    public String name;
    public short level;
    public short hp;
    public short range;
    public String[][] dialogs;
}
