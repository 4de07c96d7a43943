/** One entry of a composite card: an id and a count. */
public final class ItemStack {
    public byte id;
    public short count;

    public ItemStack(byte id, short count) {
        this.id = id;
        this.count = count;
    }
}
