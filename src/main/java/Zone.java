import java.util.Vector;

/**
 * The current map: the -24 header (id, zone bytes, name), its tiles and tile flags (filled by
 * {@link #loadMap()} from the local store or by the -28/10 reply), and what the zone block adds
 * (rectangles, objects, title, number, theme, mode).
 */
final class Zone {
    /** Side of a tile in pixels: positions are pixels, the tile under (x, y) is (x / TILE, y / TILE). */
    static final int TILE = 24;

    static byte mapId;
    static byte zoneX;
    static byte zoneY;
    static byte zoneW;
    static byte zoneH;
    static String mapName;
    /** Backdrop theme of the login screen (set by LoginScreen, passed to Display.setPlatform). */
    static byte platformId;

    static int mapWidth;
    static int mapHeight;
    /** Tile ids 0..255, row by row. */
    static char[] tiles;
    /** One flag word per tile (bit 2: attack frame variant, see getTileFlags callers). */
    static int[] tileFlags;
    /** True when the current tiles came from (or were written to) the local store. */
    static boolean stored;

    /** Map-name table of the "map" data part. */
    static String[] strings;
    static Vector rects = new Vector();
    static Vector objects = new Vector();
    static String zoneTitle;
    static int zoneNumber;
    static byte themeId;
    static byte mode;

    /** Record-store key of the current map's tiles. */
    static String storeKey() {
        return "map" + mapId;
    }

    /**
     * Starts a new map after its -24 header is read: old rectangles go, the title is the map name
     * and the zone number is the byte read after the name (the "Khu vực N" notice shows both).
     */
    static void prepareMap() {
        rects.removeAllElements();
        zoneTitle = mapName;
        zoneNumber = zoneH;
        stored = false;
    }

    /**
     * Loads the current map's tiles from the local store ({@link Storage#save()} layout).
     * Throws when they are not stored, so that the caller asks the server for them.
     */
    static void loadMap() throws Exception {
        byte[] record = Command.load(storeKey());
        if (record == null) {
            throw new Exception("map " + mapId + " not stored");
        }
        int width = record[0];
        int height = record[1];
        char[] cells = new char[width * height];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = (char) (record[i + 2] & 0xFF);
        }
        mapWidth = width;
        mapHeight = height;
        tiles = cells;
        tileFlags = new int[cells.length];
        stored = true;
    }

    /** Flags of the tile under pixel (x, y); 0 off the map or before a map is loaded. */
    static int getTileFlags(int x, int y) {
        int column = x / TILE;
        int row = y / TILE;
        if (tileFlags == null || x < 0 || y < 0 || column >= mapWidth || row >= mapHeight) {
            return 0;
        }
        return tileFlags[row * mapWidth + column];
    }

    static void setMode(byte newMode) {
        mode = newMode;
    }
}
