/*
 * Drives map entry through the client harness. A -24 message either finds the tile grid already
 * stored under "map" plus the id, or sends a -28 request and waits for the tile reply; in both
 * cases the zone is built from that same entry message. The shared send queue is emptied before
 * each test, so its size counts only that test's requests. assertZoneBuilt checks each part of the
 * world that enter describes.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Entering a map (C7 -24, D3 -28/10, F5 loadZone) and the local map store. */
public class MapTest extends ClientHarness {
    /**
     * Send queue of the connection's send loop, kept for the whole class; tests count the packets
     * in it to tell whether a tile request went out.
     */
    static Vector sent;

    @BeforeClass
    public static void start() throws Exception {
        startClient();
        sent = Connection.createSendLoop(Connection.create()).queue;
        // One bubble template and one area template cover the single mob and NPC in enter, whose
        // template bytes are 0; the monster built from the message is expected to carry this area
        // name.
        Bubble.templates = new BubbleTemplate[] {new BubbleTemplate()};
        Monster.areas = new AreaTemplate[] {new AreaTemplate()};
        Monster.areas[0].name = "Ông Kame";
    }

    @Before
    public void fresh() {
        sent.removeAllElements();
    }

    /** -24: header, then start (100, 200), a rectangle, a mob, an object, an NPC and a ground item. */
    static Packet enter(int mapId) throws Exception {
        return msg(-24, (byte) mapId, (byte) 1, (byte) 2, (byte) 3, "Làng Tone", (byte) 4,
                (short) 100, (short) 200,
                (byte) 1, (short) 0, (short) 0, (short) 48, (short) 24,
                (byte) 1, true, false, true, true, false, (byte) 0, (byte) 5, 300, (byte) 2, 300,
                (short) 120, (short) 96, (byte) 1, (byte) 0, true,
                (byte) 1, "Rương", (short) 50, (short) 60,
                (byte) 1, (byte) 0, (short) 72, (short) 48, (byte) 0,
                (byte) 1, (short) mapId, (short) 3, (short) 30, (short) 40);
    }

    /**
     * Checks each group of enter: the mob at x 120 with delay 300, the object name, the monster
     * named from area 0, a region whose id is the map id, the 48-wide rectangle, the start point
     * (100, 200), and a notice whose title is the map name and whose body ends with the zone byte
     * 4. The zone screen must be shown and no longer busy.
     */
    static void assertZoneBuilt(int mapId) {
        assertEquals(1, GameData.bubbles.size());
        Bubble mob = (Bubble) GameData.bubbles.elementAt(0);
        assertEquals(120, mob.x);
        assertEquals(300, mob.delay);
        assertEquals("Rương", ((ByteReader) GameData.readers.elementAt(0)).name);
        assertEquals("Ông Kame", ((Monster) GameData.monsters.elementAt(0)).name);
        assertEquals(mapId, ((Region) GameData.regions.lastElement()).id);
        assertEquals(48, ((Rect) Zone.rects.elementAt(0)).width);
        assertEquals(100, Player.current().x);
        assertEquals(200, Player.current().y);
        assertEquals("Làng Tone", Notice.title);
        assertEquals("Khu vực 4", Notice.body);
        assertSame(GameData.current(), Display.screen);
        assertFalse(Display.busy);
    }

    @Test
    public void unstoredMapIsAskedForAndZoneBuiltFromKeptMessageWhenTilesCome() throws Exception {
        // A bubble left over from an earlier map; the entry message is expected to clear it before
        // any tiles arrive.
        GameData.bubbles.addElement(new Bubble((byte) 0, false, false, false, false, false, (byte) 0, 1, 1,
                (byte) 0, 1, (short) 0, (short) 0, (byte) 0, (byte) 0));
        receive(enter(12));
        // The request carries 10 and then the map id 12, and nothing of the zone is built before
        // the tiles come.
        assertEquals(1, sent.size());
        Packet request = (Packet) sent.elementAt(0);
        assertEquals(-28, request.command);
        assertArrayEquals(new byte[] {10, 12}, request.getData());
        assertTrue(GameData.bubbles.isEmpty());

        // Tile bytes are signed on the wire: -1 is tile 255, -128 tile 128. The -24 message was
        // released when its handling ended and is read now.
        receive(msg(-28, (byte) 10, (byte) 3, (byte) 2, new byte[] {0, 1, -1, -128, 5, 6}));
        assertArrayEquals(new char[] {0, 1, 255, 128, 5, 6}, Zone.tiles);
        assertZoneBuilt(12);
        // The grid is stored as width 3, height 2 and then the six raw bytes, so a later entry to
        // map 12 finds it. The sent count staying at 1 shows that the reply triggers no second
        // request.
        assertArrayEquals(new byte[] {3, 2, 0, 1, -1, -128, 5, 6}, Command.load("map12"));
        assertEquals(1, sent.size());
    }

    @Test
    public void truncatedZoneStillEndsTheLoading() throws Exception {
        // Width 1, height 1 and one tile, so no request is needed, while the entry message below
        // stops right after the start x.
        Command.store("map14", new byte[] {1, 1, 0});
        // The paused flag, the loading flag and player state 5 must all be reset even though the
        // rest of the message is missing.
        GameData.setPaused(true);
        Player.current().state = 5;
        receive(msg(-24, (byte) 14, (byte) 1, (byte) 2, (byte) 3, "Làng Tone", (byte) 4, (short) 100));
        assertFalse(GameData.paused);
        assertFalse(Display.loading);
        assertEquals(0, Player.current().state);
    }

    @Test
    public void storedMapBuildsZoneAtOnce() throws Exception {
        // Width 2, height 1, tiles 9 and -1; as in the reply case, the -1 comes back as tile 255.
        Command.store("map13", new byte[] {2, 1, 9, -1});
        receive(enter(13));
        assertTrue(sent.isEmpty());
        assertEquals(2, Zone.mapWidth);
        assertArrayEquals(new char[] {9, 255}, Zone.tiles);
        assertZoneBuilt(13);
    }
}
