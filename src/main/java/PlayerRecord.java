/**
 * A party member (GameData.records) or roster row (GameData.roster): id, name, a flag or state,
 * and the Player object once that player is seen.
 */
public final class PlayerRecord {
    public int id;
    public byte kind;
    public String name;
    public boolean flag;
    public Player player;

    /** A party member: id, kind byte, name and the list's flag. */
    public PlayerRecord(int id, byte kind, String name, boolean flag) {
        this.id = id;
        this.kind = kind;
        this.name = name;
        this.flag = flag;
    }

    /** A roster row: kind byte, id, name and a state byte (non-zero sets flag). */
    public PlayerRecord(byte kind, int id, String name, byte state) {
        this(id, kind, name, state != 0);
    }

    /** Removes the first party record with this id. */
    public static void removeById(int id) {
        for (int i = 0; i < GameData.records.size(); i++) {
            if (((PlayerRecord) GameData.records.elementAt(i)).id == id) {
                GameData.records.removeElementAt(i);
                return;
            }
        }
    }
}
