/**
 * An item on the ground: its id, item definition and position; it flies towards (targetX,
 * targetY) after a drop or towards the player who picks it up.
 */
public final class Region {
    public short id;
    public ItemDef item;
    public int x;
    public int y;
    public int targetX;
    public int targetY;

    /** An item lying at (x, y). */
    public Region(short id, short itemId, short x, short y) {
        this(id, itemId, x, y, x, y);
    }

    /** An item dropped at (fromX, fromY) that lands at (x, y). */
    public Region(short id, short itemId, int fromX, int fromY, short x, short y) {
        this.id = id;
        this.item = ItemRegistry.lookup(itemId);
        this.x = fromX;
        this.y = fromY;
        this.targetX = x;
        this.targetY = y;
    }

    /** Sends the item flying to (x, y). */
    public void setPosition(int x, int y) {
        targetX = x;
        targetY = y;
    }
}
