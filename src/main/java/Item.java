/** One entry of an {@link ItemTable}: what picking it costs ({@link Slot#getCost()}). */
final class Item {
    int cost;
}
