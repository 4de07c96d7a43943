import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * An item held in a container (bag kind 3, box 4, equipment 5, shop and trade lists of other
 * kinds) at index slot, with its definition, flags, upgrade level, quantity and details.
 */
public final class Card {
    public ItemDef def;
    public int kind;
    public int slot;
    public boolean equipped;
    public boolean bound;
    public byte level;
    public int count;
    public byte durability;
    public long expiry;
    /** Entries (ItemStack) of a composite card. */
    public Vector items;
    public Image image;
    public int param1;
    public int param2;
    public int param3;

    /**
     * Whether the wire entry carries an upgrade level byte: true for the equipment categories
     * (below 16), the ones that index the 16 equipment slots.
     */
    public boolean hasLevel() {
        return def.category < 16;
    }

    public boolean hasCount() { return hasLevel(); }

    /** Whether the details carry an int amount: the counted categories 16 and 17. */
    public boolean hasAmount() {
        return def.category == 16 || def.category == 17;
    }

    /** Whether the details carry the level and item entries: equipment. */
    public boolean hasItems() {
        return hasLevel();
    }

    /** Whether the details carry three int values; no category is known to do so. */
    public boolean hasValueD() {
        return false;
    }

    public boolean hasValueE() { return hasValueD(); }

    public boolean hasValueF() { return hasValueD(); }

    public boolean hasValueG() { return hasValueD(); }

    public boolean hasValueH() { return hasValueD(); }
}
