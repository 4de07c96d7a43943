/*
 * Exercises the -30 sub-messages about a player other than the own character. Before each test,
 * player 42 at (10, 100) is the only entry in the player list, and messages name it by id.
 * Buff.coords maps each column i to type i, except that column 15 also has type 4, so the tests
 * can tell renewing the first buff of a type apart from touching the buff in the named column.
 * played searches the active effects to check which visual effect a message started, and on which
 * player.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Other players' -30 messages: their record (readPlayer), updates, rename, facing and buffs (E4, E5). */
public class OtherPlayerTest extends ClientHarness {
    /**
     * Index 1 in hairStyles, so the appearance byte 1 in record is expected to select this exact
     * object.
     */
    static MapEntry hair = new MapEntry();
    Player other;

    @BeforeClass
    public static void start() throws Exception {
        startClient();
        GameData.hairStyles = new MapEntry[] {new MapEntry(), hair};
        Coord[] coords = new Coord[16];
        for (int i = 0; i < coords.length; i++) {
            coords[i] = new Coord();
            coords[i].column = (byte) i;
            coords[i].type = (byte) i;
        }
        coords[15].type = 4;   // a second type-4 buff in column 15
        Buff.coords = coords;
    }

    @Before
    public void fresh() {
        // Players, party records and active effects are global lists, so each test starts from
        // empty ones that hold only the fresh player 42.
        GameData.players.removeAllElements();
        GameData.records.removeAllElements();
        Effects.active.removeAllElements();
        other = new Player();
        other.id = 42;
        other.x = 10;
        other.y = 100;
        GameData.players.addElement(other);
    }

    /** Sub 7 for the id: the title (+ its byte), the record up to the buff count, then the buffs. */
    static Packet record(int id, Object title, Object... buffs) throws Exception {
        return msg(-30, flat((byte) 7, id, title, false, (byte) 1, (byte) 1, (byte) 20, (short) 300, "bob", (short) 0,
            (short) 900, (byte) 3, (short) 5, (short) -1, (short) 7, (byte) 2, (short) 50, (short) 60, (short) 70, (short) 80,
            buffs));
    }

    /**
     * Returns true when an effect with this id runs on this exact player object. Matching by
     * identity keeps effects on the own character apart from those on player 42.
     */
    static boolean played(int id, Player on) {
        for (int i = 0; i < Effects.active.size(); i++) {
            Effects.Effect e = (Effects.Effect) Effects.active.elementAt(i);
            if (e.id == id && e.player == on) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void readPlayerFillsTheRecordOfAKnownPlayer() throws Exception {
        // A party record for id 42 that has no player yet; reading the record must link it to the
        // player object.
        PlayerRecord member = new PlayerRecord(42, (byte) 0, "bob", false);
        GameData.records.addElement(member);
        // Filled so the test can see the record empty equipment slot 2 again.
        other.equipment[2] = new Card();
        // One buff follows: column 4, 100 elapsed, 5000 ms and value 9, which gives a duration of
        // 5 seconds. A title passed as an array carries its rank byte after it.
        receive(record(42, new Object[] {"Clan", (byte) 2}, (byte) 1, (byte) 4, 100, 5000, (short) 9));
        assertEquals("Clan", other.clanName);
        assertEquals(2, other.clanRank);
        assertEquals(1, other.appearance);
        assertSame(hair, other.hairStyle);
        assertEquals(20, other.level);
        assertEquals(300, other.power);
        assertEquals("bob", other.name);
        assertEquals(900, other.maxHp);
        assertEquals(14, other.state);
        assertEquals(3, other.direction);
        assertEquals(5, other.handItem);
        assertEquals(-1, other.headItem);
        assertNull(other.equipment[2]);
        assertEquals(7, other.bodyItem);
        assertEquals(10, other.bubble.x);
        assertEquals(60, other.bubble.y);
        assertEquals(5, other.bubble.duration);
        assertEquals(50, other.x);
        assertEquals(80, other.destY);
        Buff buff = (Buff) other.effects.elementAt(0);
        assertEquals(5, buff.duration);
        assertEquals(9, buff.value);
        // Effect 60 plays here; in the test whose record holds a rest buff it is expected not to
        // play.
        assertTrue(played(60, other));
        assertSame(other, member.player);
    }

    @Test
    public void hpEquipmentPositionRenameAndFacingUpdates() throws Exception {
        // Sub 9 carries hp, max hp and a stance byte. Subs 10, 12 and 62 share one layout of five
        // shorts, and each takes a different field: attack 5 and hand item -1, body item 33, then
        // defense 8 and power 99.
        receive(msg(-30, (byte) 9, 42, (short) 10, (short) 20, (byte) 2));
        assertEquals(10, other.hp);
        assertEquals(20, other.maxHp);
        assertEquals(2, other.stance);
        // Slot 1 is expected to be emptied by the -1 hand item in the next sub 10 message.
        other.equipment[1] = new Card();
        receive(msg(-30, (byte) 10, 42, (short) 11, (short) 21, (short) 5, (short) 6, (short) -1));
        assertEquals(5, other.attack);
        assertEquals(-1, other.handItem);
        assertNull(other.equipment[1]);
        receive(msg(-30, (byte) 12, 42, (short) 11, (short) 21, (short) 5, (short) 6, (short) 33));
        assertEquals(33, other.bodyItem);
        receive(msg(-30, (byte) 62, 42, (short) 12, (short) 22, (short) 7, (short) 8, (short) 99));
        assertEquals(8, other.defense);
        assertEquals(99, other.power);
        receive(msg(-30, (byte) 14, 42, (short) 13));
        assertEquals(13, other.hp);
        // A position update moves the player to (300, 400), sets state 1 and starts effect 20 on
        // it.
        receive(msg(-30, (byte) 15, 42, (short) 14, (short) 24, (short) 300, (short) 400));
        assertEquals(300, other.x);
        assertEquals(400, other.y);
        assertEquals(1, other.state);
        assertTrue(played(20, other));
        receive(msg(-30, (byte) 64, 42, "New", (byte) 3));
        assertEquals("New", other.clanName);
        assertEquals(3, other.clanRank);
        // Sub 64 with the own id 7 renames the own character instead and plays effect 21 on it, so
        // the id decides which player is changed.
        Player me = Player.current();
        me.id = 7;
        receive(msg(-30, (byte) 64, 7, "Mine", (byte) 1));
        assertEquals("Mine", me.clanName);
        assertTrue(played(21, me));
        receive(msg(-30, (byte) 35, 42, (byte) 1));
        receive(msg(-30, (byte) 35, 7, (byte) 2));
        assertEquals(1, other.facing);
        assertEquals(2, me.facing);
    }

    /**
     * Sub 27 starts a buff: id, column byte, elapsed 0, duration in ms, value 1, and then any
     * position shorts given.
     */
    static Packet buff(int id, int column, int durationMs, Object... pos) throws Exception {
        return msg(-30, flat((byte) 27, id, (byte) column, 0, durationMs, (short) 1, pos));
    }

    @Test
    public void otherPlayersBuffsStartUpdateAndEnd() throws Exception {
        // Column 11 is a rest buff and column 2 a ride buff; the second message also carries a
        // position, and the player is moved there.
        receive(buff(42, 11, 4000));
        assertTrue(other.resting);
        receive(buff(42, 2, 4000, (short) 70, (short) 90));
        assertTrue(other.riding);
        assertEquals(70, other.x);
        assertEquals(1, other.state);
        // Sub 28 renews the column 2 buff, which is second in the list, and its 30000 ms becomes
        // 30.
        receive(msg(-30, (byte) 28, 42, (byte) 2, 0, 30000, (short) 6));
        assertEquals(30, ((Buff) other.effects.elementAt(1)).duration);
        // Sub 29 ends a buff, and position shorts, when present, move the player; ending both
        // buffs leaves no effects.
        receive(msg(-30, (byte) 29, 42, (byte) 11, (short) 200, (short) 210));
        assertFalse(other.resting);
        assertEquals(200, other.x);
        assertEquals(210, other.y);
        receive(msg(-30, (byte) 29, 42, (byte) 2));
        assertFalse(other.riding);
        assertTrue(other.effects.isEmpty());
    }

    @Test
    public void titleByteFollowsOnlyANonEmptyTitleAndANegativeBuffCountAddsNone() throws Exception {
        // Both values are set first so the test can see which are kept. An empty title carries no
        // rank byte, so rank 9 stays and the fields after it still line up, as the name and destY
        // show. A buff count of -1 adds no buffs, yet resting is still cleared.
        other.clanRank = 9;
        other.resting = true;
        receive(record(42, "", (byte) -1, (byte) 4, 100, 5000, (short) 9));
        assertEquals("", other.clanName);
        assertEquals(9, other.clanRank);
        assertFalse(other.resting);
        assertEquals("bob", other.name);
        assertEquals(80, other.destY);
        assertTrue(other.effects.isEmpty());
        assertTrue(played(60, other));
    }

    @Test
    public void restBuffsForceTheFlagAndAnUpdateRenewsTheFirstBuffOfItsType() throws Exception {
        // Two buffs, column 4 and the rest column 12; the rest buff sets resting and keeps effect
        // 60 from playing.
        receive(record(42, "", (byte) 2, (byte) 4, 1, 1000, (short) 1, (byte) 12, 2, 2000, (short) 2));
        assertTrue(other.resting);
        assertFalse(played(60, other));
        // Column 15 has type 4 too. The update names column 15 but renews the first type-4 buff,
        // index 0 from column 4, which takes column 15's coord, value 5 and 9 s. The column-15
        // buff at index 2 keeps its 1 s.
        receive(buff(42, 15, 1000));
        receive(msg(-30, (byte) 28, 42, (byte) 15, 0, 9000, (short) 5));
        Buff first = (Buff) other.effects.elementAt(0);
        assertSame(Buff.coords[15], first.coord);
        assertEquals(5, first.value);
        assertEquals(9, first.duration);
        assertEquals(1, ((Buff) other.effects.elementAt(2)).duration);
    }
}
