import java.util.Hashtable;

/** All item definitions, by template id. */
public final class ItemRegistry {
    private static final Hashtable defs = new Hashtable();

    private ItemRegistry() {
    }

    /** Registers def under its id, replacing an earlier one. */
    public static void add(ItemDef def) {
        defs.put(new Short(def.id), def);
    }

    /** The definition with this id, or null. */
    public static ItemDef lookup(short id) {
        return (ItemDef) defs.get(new Short(id));
    }

    public static ItemDef find(short id) { return lookup(id); }
}
