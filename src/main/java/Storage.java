/**
 * Local store of map tiles. {@link #save()} writes the current map under the key
 * {@code "map" + mapId} as {@code [b width][b height][b tile x width*height]}, the layout of the
 * -28/10 reply, so that {@link Zone#loadMap()} finds it on the next visit.
 */
final class Storage {
    /** Stores the current map's tiles unless they came from the store already. */
    static void save() {
        char[] tiles = Zone.tiles;
        if (Zone.stored || tiles == null) {
            return;
        }
        byte[] record = new byte[tiles.length + 2];
        record[0] = (byte) Zone.mapWidth;
        record[1] = (byte) Zone.mapHeight;
        for (int i = 0; i < tiles.length; i++) {
            record[i + 2] = (byte) tiles[i];
        }
        Command.store(Zone.storeKey(), record);
        Zone.stored = true;
    }
}
