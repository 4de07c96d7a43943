/**
 * Selects an ItemTable entry by index; getCost returns its cost.
 */
public final class Slot {
    public boolean selected;
    public ItemTable table;
    public int index;
    public Player player;
    public Bubble unit;

    public final int getCost() {
        return this.table.entries[this.index].cost;
    }
}
