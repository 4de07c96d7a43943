/**
 * A mob of the zone (GameData.bubbles, value = its index) or the companion shown 40 px above a
 * player (value -1). Its template is templates[questIndex]; delay holds its hp, maxDelay the hp
 * it respawns with; a hit on a player is carried out by slideTo at once, instant or through attach.
 */
public final class Bubble {
    /** Mob templates from the map data part, indexed by questIndex. */
    public static BubbleTemplate[] templates;

    public byte value;
    public boolean active;
    public boolean locked;
    public boolean visible;
    public boolean enabled;
    public boolean blocked;
    public byte questIndex;
    public int level;
    public int delay;
    public int state;
    public int maxDelay;
    public int x;
    public int y;
    public int homeX;
    public int homeY;
    public int facing;
    public int mode;
    public int height;
    public int radius;
    public boolean flag;
    public boolean instant;
    public boolean busy;
    public int dir;
    public int direction;
    public int offsetX;
    public int offsetY;
    public int targetX;
    public int targetY;
    public int lifted;
    public int duration;
    public Player occupant;
    public ByteReader readerRef;
    public Bubble next;

    /** Arguments in the wire order of the zone block; (x, y) is also the home position. */
    public Bubble(byte value, boolean active, boolean locked, boolean visible, boolean enabled,
            boolean blocked, byte questIndex, int level, int hp, byte state, int maxHp, short x,
            short y, byte facing, byte mode) {
        this.value = value;
        this.active = active;
        this.locked = locked;
        this.visible = visible;
        this.enabled = enabled;
        this.blocked = blocked;
        this.questIndex = questIndex;
        this.level = level;
        this.delay = hp;
        this.state = state;
        this.maxDelay = maxHp;
        this.x = homeX = x;
        this.y = homeY = y;
        this.facing = facing;
        this.mode = mode;
        if (templates != null && questIndex >= 0 && questIndex < templates.length) {
            height = templates[questIndex].height;
            radius = templates[questIndex].width / 2;
        }
    }

    /**
     * The bubble carries out its hit on player (targetX = hp, targetY = mp lost). The hit is over
     * at once, so the bubble holds nobody (occupant) after it, and the next hit loses no mp unless
     * it sets targetY again.
     */
    public void attach(Player player) {
        player.slideTo(targetX, targetY);
        targetY = 0;
    }
}
