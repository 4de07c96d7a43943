/**
 * Holds the Item array that Slot indexes to look up costs.
 */
public final class ItemTable {

    public ItemTable() {
    }
    public Item entries[];
    
}
