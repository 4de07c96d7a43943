/*
 * Checks the data-version exchange and the four table readers. A -28/4 message carries four
 * versions; the client asks with -28/5 to -28/8 for each part it lacks at that version, stores
 * every part and its version, and sends -28/13 once all four are in. part builds each body in the
 * field order its reader expects, and sent() reports and drains the send loop's queue.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The data-version check (D2) and the four table readers (F1-F4), through -28/4..8. */
public class GameDataTest extends ClientHarness {
    static Vector queue;

    @BeforeClass
    public static void start() throws Exception {
        startClient();
        queue = Connection.createSendLoop(Connection.create()).queue;
    }

    /** The requests queued since the last call, as "command/sub" words. */
    static String sent() {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < queue.size(); i++) {
            Packet p = (Packet) queue.elementAt(i);
            // The first data byte is the sub-command, so an item request prints as -28/8.
            b.append(i > 0 ? " " : "").append(p.command).append('/').append(p.getData()[0]);
        }
        // Draining makes each call report only the requests since the one before.
        queue.removeAllElements();
        return b.toString();
    }

    static Object[] ints(int first) {
        // Ten pairs of (byte 1, int), the ints counting up from first; ints(10) gives 10 to 19.
        Object[] table = new Object[20];
        for (int i = 0; i < 10; i++) {
            table[2 * i] = (byte) 1;
            table[2 * i + 1] = first + i;
        }
        return table;
    }

    /** The data (5), map (6), skill (7) or item (8) part with version v. */
    static Packet part(int sub, int v) throws Exception {
        // The bytes {7, -1, 8, 0} come back split in alternating order into spriteData {7, 8} and
        // spriteMasks {-1, 0}.
        Object[] body = sub == 5
                ? flat(2, new byte[] {1, 2}, 0, 0, 0, 0, (byte) 1, (byte) 2, new byte[] {7, -1, 8, 0},
                        (byte) 1, 99L, ints(10), (byte) 1, (byte) 3, (byte) 10, "-", (short) 5)
                : sub == 6
                ? flat((byte) 1, "Làng Tone", (byte) 1, "Ông Kame", (short) 1, (short) 2, (short) 3,
                        (byte) 1, (byte) 2, "Chào", "Tạm biệt", (byte) 1, (byte) 1, "Ốc sên", 50, (byte) 20, (byte) 16)
                : sub == 7
                ? flat((byte) 1, "Tấn công", (byte) 1, "Kiếm", (byte) 1, (byte) 0, "Chém", (byte) 5, (byte) 1,
                        (short) 7, "Một nhát", (byte) 1, (short) 42, (byte) 1, (byte) 1, (short) 5, 1000,
                        (short) 40, (short) 20, (byte) 1, (byte) 1, (short) 15, (byte) 0)
                : flat((byte) 1, "Vũ khí", (byte) 1, (short) 1, (byte) 1, (byte) 0, "Kiếm gỗ", "Gỗ", (byte) 1,
                        (short) 3, (short) 100, false);
        // Every part starts with its sub-command and version.
        return msg(-28, flat((byte) sub, (byte) v, body));
    }

    @Test
    public void changedPartsAreAskedForStoredAndNotAskedForAgain() throws Exception {
        sent();
        receive(msg(-28, (byte) 4, (byte) 3, (byte) 4, (byte) 5, (byte) 6));
        // All four versions are new here, so all four parts are asked for.
        assertEquals("-28/5 -28/6 -28/7 -28/8", sent());
        receive(part(5, 3));
        receive(part(6, 4));
        receive(part(7, 5));
        // Nothing is sent until the fourth part arrives, which brings -28/13.
        assertEquals("", sent());
        receive(part(8, 6));
        assertEquals("-28/13", sent());
        assertArrayEquals(new byte[] {3}, Command.load("dataVersion"));
        assertArrayEquals(new byte[] {4}, Command.load("mapVersion"));
        assertArrayEquals(new byte[] {5}, Command.load("skillVersion"));
        assertArrayEquals(new byte[] {6}, Command.load("itemVersion"));

        // With Zone.strings cleared and the same versions offered, nothing is requested again and
        // the strings are refilled from the stored map part.
        Zone.strings = null;
        receive(msg(-28, (byte) 4, (byte) 3, (byte) 4, (byte) 5, (byte) 6));
        assertEquals("-28/13", sent());
        assertEquals("Làng Tone", Zone.strings[0]);
    }

    @Test
    public void partsFillTablesAndRegistries() throws Exception {
        for (int sub = 5; sub <= 8; sub++) {
            // Version 1 for all four parts.
            receive(part(sub, 1));
        }
        ItemDef sword = ItemRegistry.lookup((short) 0);
        assertEquals("Kiếm gỗ", sword.name);
        assertEquals(100, sword.value);
        assertEquals("Vũ khí", GameData.current().itemTypes[0].name);

        SkillLevel slash = SkillRegistry.find((short) 42);
        // The skill level's def is the very object in the first map's template table.
        assertSame(GameData.maps[0].templates[0], slash.def);
        assertEquals("Chém", slash.def.displayName);
        assertEquals("Một nhát", slash.def.descriptionLines[0]);
        assertEquals(1000, slash.cooldown);
        assertEquals("Tấn công", slash.options[0].template.name);

        assertEquals("Làng Tone", Zone.strings[0]);
        assertEquals("Tạm biệt", Monster.areas[0].dialogs[0][1]);
        assertEquals("Ốc sên", Bubble.templates[0].name);
        assertEquals(16, Bubble.templates[0].height);

        assertArrayEquals(new byte[] {1, 2}, (byte[]) Resources.blobs.get("nj_arrow"));
        // The sprite data and its masks are read from the alternating bytes of the data part.
        assertArrayEquals(new byte[] {7, 8}, GameData.spriteData[0]);
        assertArrayEquals(new byte[] {-1, 0}, GameData.spriteMasks[0]);
        assertEquals(99L, GameData.keys[0]);
        assertEquals(14, GameData.frames[0]);
        assertEquals(19, GameData.values[0]);
        assertEquals(10, Buff.coords[0].type);
        assertEquals(5, Buff.coords[0].count);
    }

    @Test
    public void storedPartWithCountAbove127IsAskedForAgain() throws Exception {
        for (int sub = 5; sub <= 8; sub++) {
            receive(part(sub, 9));
        }
        // 128 item types of ("", 0) and no items: the count byte reads as -128, so parsing fails.
        Object[] types = new Object[256];
        for (int i = 0; i < 128; i++) {
            types[2 * i] = "";
            types[2 * i + 1] = (byte) 0;
        }
        // Replaces the stored item part under version 9, the version about to be offered, so only
        // the failing parse can cause a new request.
        Command.store("item", msg(0, flat((byte) 9, (byte) 128, types, (short) 0)).getData());
        sent();
        receive(msg(-28, (byte) 4, (byte) 9, (byte) 9, (byte) 9, (byte) 9));
        assertEquals("-28/8", sent());
        // The failing part resets clientItemVersion to -1, while the skill version keeps 9.
        assertEquals(-1, GameData.clientItemVersion);
        assertEquals(9, GameData.clientSkillVersion);
    }
}
