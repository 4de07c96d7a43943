/** An item category from the item data part: its index, name and kind. */
public final class ItemType {
    public int index;
    public String name;
    public byte kind;
}
