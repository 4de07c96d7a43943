/**
 * An NPC of the zone (GameData.monsters), built from its template in areas. ownerName names the
 * player it escorts ("" for none); owner is the Player view holding that name (itself).
 */
public final class Monster extends Player {
    /** NPC templates from the map data part. */
    public static AreaTemplate[] areas;

    public AreaTemplate template;
    public Player owner;
    /** The NPC's quest line while the quest is at its first steps, or null. */
    public String dialog;

    /** templateIdx indexes areas; the NPC stands at (x, y) in state. */
    public Monster(byte templateIdx, short x, short y, byte state) {
        template = areas[templateIdx];
        name = template.name;
        this.x = x;
        this.y = y;
        this.state = state;
        owner = this;
        ownerName = "";
    }

    /** After a quest change: the NPC being talked to says the quest's current step text. */
    public static void refresh() {
        Player me = current();
        ItemTemplate quest = me.template;
        if (me.monster != null && quest != null && quest.type >= 0 && quest.type < quest.options.length
                && quest.options[quest.type] != null) {
            Speech.say(quest.options[quest.type], 1000, me.monster);
        }
    }
}
