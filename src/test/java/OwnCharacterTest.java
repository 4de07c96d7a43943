/*
 * Covers the -30 sub-messages for the own character, Player.current: the full load (sub 0), status
 * refreshes, skill lists, buffs, bank moves and bag size. Class setup registers four skills and
 * five items. Their slot, group, level cap and category decide which skills reach the skill bar,
 * and which equipment slot or currency total an item feeds. Each test first clears effects, karma,
 * the selected skill, state and the send queue, so packet counts and karma sums start from zero.
 * Karma sums the values of type-7 buffs, a type held by both column 7 and column 15.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The own character's -30 messages (E1, E2, E3, E5 own buffs, E6, E7) and the rules they rest on. */
public class OwnCharacterTest extends ClientHarness {
    /**
     * Index 1 of mapTypes, so the map byte 1 in the status fields is expected to select this exact
     * object.
     */
    static MapEntry map = new MapEntry();
    static SkillLevel open, capped, learnt;
    Player me;

    /**
     * Builds a skill with its definition and registers it, so skill ids in messages resolve to
     * this same object; the tests compare skills by identity.
     */
    static SkillLevel skill(int id, int slot, int group, int maxLevel, int point) {
        SkillLevel s = new SkillLevel();
        s.id = (short) id;
        s.point = (byte) point;
        s.def = new EntryTemplate();
        s.def.slot = (byte) slot;
        s.def.group = (byte) group;
        s.def.maxLevel = (byte) maxLevel;
        s.def.displayName = "Skill" + id;
        SkillRegistry.add(s);
        return s;
    }

    /**
     * Registers an item under the given id, category and icon.
     */
    static void item(int id, int category, int icon) {
        ItemRegistry.add(new ItemDef((short) id, (byte) category, (byte) 0, "Item" + id, "", (byte) 0, (short) icon, (short) 0, false));
    }

    @BeforeClass
    public static void start() throws Exception {
        startClient();
        GameData.mapTypes = new MapEntry[] {new MapEntry(), map};
        open = skill(10, 0, 1, 0, 0);     // bar, slot 0: sends 34 [s 0]
        capped = skill(11, 1, 2, 5, 0);   // capped at level 0: not on the bar
        skill(12, 0, 5, 0, 0);            // group 5: not on the bar
        learnt = skill(13, 2, 3, 5, 2);   // bar, slot 2
        // Categories 1, 2 and 6 are equipment whose icons 11, 12 and 16 appear as the hand, head
        // and body items. Categories 16 and 17 are stacked items whose counts add up in
        // GameData.gold and GameData.silver.
        item(100, 1, 11);
        item(101, 2, 12);
        item(102, 6, 16);
        item(103, 16, 0);
        item(104, 17, 0);
        Coord[] coords = new Coord[16];
        for (int i = 0; i < coords.length; i++) {
            coords[i] = new Coord();
            coords[i].column = (byte) i;
            coords[i].type = (byte) i;
        }
        coords[15].type = 7;   // a second karma buff type in column 15
        Buff.coords = coords;
    }

    @Before
    public void fresh() {
        me = Player.current();
        me.effects.removeAllElements();
        me.karma = 0;
        me.selectedSkill = null;
        me.state = 0;
        sent().removeAllElements();
    }

    /**
     * Builds the queue lookup afresh on each call; fresh clears it and later calls read packets
     * from it, so the tests rely on getting the same queue every time.
     */
    static Vector sent() {
        return Connection.createSendLoop(Connection.create()).queue;
    }

    /** Sub 0 up to the skill count: id, clan name, tag byte (given only with a name), status, stats. */
    static Object[] loadHead(Object... clan) {
        return flat((byte) 0, 7, clan, (byte) 3, (byte) 1, (short) 50, (byte) 0, "hero", (byte) 1, (byte) 2,
            (short) 500, (short) 400, (short) 300, (short) 200, 1000L, 5L, (short) 40, (short) 30, (byte) 1, (short) 6,
            (short) 1, (short) 2, (short) 3, (short) 4, (short) 90);
    }

    /**
     * Status block shared by subs 3, 16 and 1: max hp 600, hp 10, 300, mp 20, attack 41, defense
     * 31.
     */
    static final Object[] STATUS = {(short) 600, (short) 10, (short) 300, (short) 20, (short) 41, (short) 31};

    /**
     * Joins all chat lines, each with a leading space, so endsWith checks only the end of the
     * newest line.
     */
    static String chat() {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < ChatBox.lines.size(); i++) {
            b.append(' ').append(((ChatBox.Line) ChatBox.lines.elementAt(i)).text);
        }
        return b.toString();
    }

    @Test
    public void loadOwnCharacterFillsStatusSkillsBagAndEquipment() throws Exception {
        // The key is the character name "hero" plus "vci"; the load is expected to find it and set
        // GameData.hasVci.
        Command.writeInt("herovci", 1);
        GameData.friendList.addElement("x");
        // After the head come 4 skill ids, gold 70, yen 80, score 90, a bag of 5 entries, and then
        // three equipment entries, each an item id, a level and a durability.
        receive(msg(-30, flat(loadHead("Clan", (byte) 4), (byte) 4, (short) 10, (short) 11, (short) 12, (short) 13,
            70, 80, 90, (byte) 5,
            (short) 103, true, false, (short) 7,
            (short) -1,
            (short) 100, false, (byte) 3, true, (short) 1,
            (short) 104, false, false, (short) 9,
            (short) 103, false, false, (short) 2,
            (short) 102, (byte) 4, (byte) 8, (short) 101, (byte) 1, (byte) 2, (short) 100, (byte) 5, (byte) 6)));
        assertTrue(GameData.friendList.isEmpty());
        assertSame(me, GameData.localPlayer);
        assertEquals(7, me.id);
        assertEquals("Clan", me.clanName);
        assertEquals(4, me.clanRank);
        assertEquals("hero", me.name);
        assertEquals(500, me.maxHp);
        assertEquals(200, me.mp);
        assertEquals(1000L, me.balance);
        assertEquals(5L, me.pendingBalance);
        assertEquals(3, me.level);
        assertEquals(30, me.defense);
        assertSame(map, me.map);
        assertEquals(4, me.stats[3]);
        assertEquals(90, me.stamina);
        // All four ids become skills, but only open and learnt reach the bar, because skill 11 is
        // capped at level 0 and skill 12 is in group 5; the selection falls on open.
        assertEquals(4, me.skills.size());
        assertSame(open, me.selectedSkill);
        assertEquals(2, me.skillBar.size());
        assertSame(learnt, me.skillBar.elementAt(1));
        assertEquals(1, sent().size());
        assertEquals(34, ((Packet) sent().elementAt(0)).command);
        assertArrayEquals(new byte[] {0, 0}, ((Packet) sent().elementAt(0)).getData());
        assertEquals(70, me.gold);
        assertEquals(80, me.yen);
        assertEquals(90, me.score);
        // Bag entry 1 has id -1 and stays empty. Entry 2 (item 100) carries an extra byte and
        // becomes the bound card at level 3.
        assertEquals(5, me.cards.length);
        assertNull(me.cards[1]);
        Card sword = me.cards[2];
        assertEquals(3, sword.kind);
        assertEquals(2, sword.slot);
        assertEquals(3, sword.level);
        assertTrue(sword.bound);
        assertTrue(me.cards[0].equipped);
        assertEquals(7, me.cards[0].count);
        // Gold 9 is the sum of the two item-103 stacks, 7 and 2; silver 9 is the single item-104
        // stack.
        assertEquals(9, GameData.gold);
        assertEquals(9, GameData.silver);
        // Equipment goes to the slot equal to its category: item 100 to slot 1 with level 5, and
        // item 102 to slot 6 with durability 8.
        assertEquals(5, me.equipment[1].level);
        assertEquals(8, me.equipment[6].durability);
        assertEquals(11, me.handItem);
        assertEquals(12, me.headItem);
        assertEquals(16, me.bodyItem);
        // State 4 follows every completed load in these tests, including loads with no skills or
        // an empty bag.
        assertEquals(4, me.state);
        assertTrue(GameData.hasVci);
    }

    @Test
    public void statusUpdatesReadTheStatusBlockAndTheirOwnFields() throws Exception {
        // After the block come balance 2000, stamina 70 and speed 8, then four stats; the fourth,
        // 9, lands in stats[3].
        receive(msg(-30, flat((byte) 3, STATUS, 2000L, (short) 70, (short) 8, (short) 5, (short) 6, (short) 7, (short) 9)));
        assertEquals(600, me.maxHp);
        assertEquals(10, me.hp);
        assertEquals(20, me.mp);
        assertEquals(41, me.attack);
        assertEquals(31, me.defense);
        assertEquals(2000L, me.balance);
        assertEquals(70, me.stamina);
        assertEquals(8, me.speed);
        assertEquals(9, me.stats[3]);
        // With state 1 set first, sub 16 is expected to put 600 and 300 in hp and mp rather than
        // the block's 10 and 20, and to take speed 12.
        me.state = 1;
        receive(msg(-30, flat((byte) 16, STATUS, (short) 12, (short) 1, (short) 2, (short) 3, (short) 4)));
        assertEquals(600, me.hp);
        assertEquals(300, me.mp);
        assertEquals(12, me.speed);
        me.skills.addElement(open);
        me.selectedSkill = open;
        // Sub 1 carries stats, map byte 1, stamina and speed, and it clears the skill list
        // together with the selected skill.
        receive(msg(-30, flat((byte) 1, STATUS, (short) 1, (short) 2, (short) 3, (short) 5, (byte) 1, (short) 60, (short) 7)));
        assertEquals(5, me.stats[3]);
        assertSame(map, me.map);
        assertEquals(60, me.stamina);
        assertEquals(7, me.speed);
        assertTrue(me.skills.isEmpty());
        assertNull(me.selectedSkill);
        // Sub 4 carries gold 1, yen 2, score 3 and two shorts; subs 5 and 6 each set only hp or
        // only mp.
        receive(msg(-30, (byte) 4, 1, 2, 3, (short) 40, (short) 50));
        receive(msg(-30, (byte) 5, (short) 45));
        receive(msg(-30, (byte) 6, (short) 55));
        assertEquals(1, me.gold);
        assertEquals(3, me.score);
        assertEquals(45, me.hp);
        assertEquals(55, me.mp);
        receive(msg(-30, (byte) 18));
        receive(msg(-30, (byte) 19));
        assertEquals(0, me.attack);
        assertEquals(0, me.defense);
        me.pendingAction = "walk";
        receive(msg(-30, (byte) 46, (byte) 3));
        assertEquals(3, me.mode);
        assertNull(me.pendingAction);
        // Sub 55 sets the score to 100, then sub 56 adds 25 for 125 and posts a chat line with the
        // amount.
        receive(msg(-30, (byte) 55, 100));
        receive(msg(-30, (byte) 56, 25));
        assertEquals(125, me.score);
        assertTrue(chat().endsWith("Bạn nhận được 25 lượng"));
    }

    @Test
    public void skillListLearningQuickSlotsAndSavedLayouts() throws Exception {
        me.selectedSkill = learnt;
        me.state = 14;
        // Sub 2 has seven shorts, with hp 0 second and stamina 33 last, then two skill ids, 10 and
        // 13. The selected skill learnt is still in the list, so it stays selected, and one packet
        // is sent.
        receive(msg(-30, (byte) 2, (short) 100, (short) 0, (short) 100, (short) 0, (short) 1, (short) 1, (short) 33,
            (byte) 2, (short) 10, (short) 13));
        assertEquals(0, me.hp);
        assertEquals(33, me.stamina);
        assertEquals(2, me.skills.size());
        assertSame(learnt, me.selectedSkill);
        assertEquals(2, me.skillBar.size());
        assertEquals(1, sent().size());
        me.cards = new Card[3];
        me.cards[1] = new Card();
        // Learning skill 11 from bag index 1 empties that bag entry, appends the skill and posts
        // its name. The bar stays at 2 because skill 11 is capped at level 0.
        receive(msg(-30, (byte) 23, (byte) 1, (short) 11));
        assertNull(me.cards[1]);
        assertSame(capped, me.skills.lastElement());
        assertEquals(2, me.skillBar.size());
        assertTrue(chat().endsWith("Bạn đã học được Skill11"));
        me.quickSlots[4] = open;
        receive(msg(-30, (byte) 52, (byte) 4));
        assertNull(me.quickSlots[4]);
        // Sub 61 names a saved layout and gives its length and bytes. A length of 0 leaves the
        // layout null, and a length of 9 with only one byte present leaves the earlier one-byte
        // array in place.
        receive(msg(-30, (byte) 61, "KSkill", 3, new byte[] {1, 2, 3}));
        receive(msg(-30, (byte) 61, "OSkill", 0));
        GameData.cSkill = new byte[1];
        receive(msg(-30, (byte) 61, "CSkill", 9, new byte[] {1}));
        assertArrayEquals(new byte[] {1, 2, 3}, GameData.kSkill);
        assertNull(GameData.oSkill);
        assertEquals(1, GameData.cSkill.length);
    }

    /**
     * Fields after the sub byte: column, elapsed seconds, duration in ms, and value.
     */
    static Object[] buff(int column, int elapsed, int durationMs, int value) {
        return new Object[] {(byte) column, elapsed, durationMs, (short) value};
    }

    @Test
    public void ownBuffsStartUpdateAndEnd() throws Exception {
        // Column 7 with 30 elapsed and 60000 ms gives duration 60 and a start time 30 s before
        // now, and it adds its value 5 to karma. Column 14 also carries a position and sets
        // sitting.
        receive(msg(-30, flat((byte) 24, buff(7, 30, 60000, 5))));
        receive(msg(-30, flat((byte) 24, buff(14, 0, 9000, 0), (short) 120, (short) 80)));
        Buff karma = (Buff) me.effects.elementAt(0);
        assertEquals(60, karma.duration);
        assertEquals(System.currentTimeMillis() / 1000 - 30, karma.startTime, 1);
        assertEquals(5, me.karma);
        assertTrue(me.sitting);
        assertEquals(120, me.x);
        assertEquals(80, me.y);
        // Sub 25 renews the column 7 buff in place: 15000 ms becomes 15, and karma becomes the new
        // value 8, not 13.
        receive(msg(-30, flat((byte) 25, buff(7, 0, 15000, 8))));
        assertEquals(15, karma.duration);
        assertEquals(8, me.karma);
        receive(msg(-30, flat((byte) 24, buff(12, 0, 9000, 0))));
        assertTrue(me.resting);
        // Ending the rest buff in column 12 also carries hp 77 and mp 66. Ending columns 7 and 14
        // afterwards brings karma back to 0 and sitting back to false.
        receive(msg(-30, (byte) 26, (byte) 12, (short) 77, (short) 66));
        assertFalse(me.resting);
        assertEquals(77, me.hp);
        assertEquals(66, me.mp);
        receive(msg(-30, (byte) 26, (byte) 7));
        receive(msg(-30, (byte) 26, (byte) 14));
        assertFalse(me.sitting);
        assertEquals(0, me.karma);
        assertTrue(me.effects.isEmpty());
    }

    @Test
    public void bankBagSizeAndEquipmentSlot() throws Exception {
        me.gold = 100;
        me.yen = 10;
        // Sub 20 moves 30 from gold to yen (100 to 70, 10 to 40); sub 21 moves 25 back (70 to 95,
        // 40 to 15).
        receive(msg(-30, (byte) 20, 30));
        assertEquals(70, me.gold);
        assertEquals(40, me.yen);
        receive(msg(-30, (byte) 21, 25));
        assertEquals(95, me.gold);
        assertEquals(15, me.yen);
        me.cards = new Card[] {new Card(), new Card()};
        Card kept = me.cards[0];
        // The size byte 200 is read as 200, not as a negative byte. Index 0 keeps its card while
        // index 1 is expected empty, and the chat line names the new size.
        receive(msg(-30, (byte) 36, (byte) 200, (byte) 1));
        assertEquals(200, me.cards.length);
        assertSame(kept, me.cards[0]);
        assertNull(me.cards[1]);
        assertTrue(chat().endsWith("Hành trang đã được mở rộng 200 ô"));
        me.equipment[3] = new Card();
        // Sub 47 empties the equipment slot that its byte names.
        receive(msg(-30, (byte) 47, (byte) 3));
        assertNull(me.equipment[3]);
    }

    @Test
    public void tagByteFollowsOnlyANonEmptyClanNameAndANegativeSkillCountReadsNone() throws Exception {
        me.clanRank = 9;
        // The clan name is empty, so no tag byte follows and rank 9 stays. A skill count of -1
        // reads no ids, so gold 1, yen 2 and score 3 come right after it, followed by an empty
        // bag.
        receive(msg(-30, flat(loadHead(""), (byte) -1, 1, 2, 3, (byte) 0)));
        assertEquals("", me.clanName);
        assertEquals(9, me.clanRank);
        assertEquals("hero", me.name);
        assertEquals(400, me.hp);
        assertTrue(me.skills.isEmpty());
        assertEquals(1, me.gold);
        assertEquals(3, me.score);
        assertEquals(0, me.cards.length);
        assertEquals(4, me.state);
    }

    @Test
    public void equipmentGoesToTheSlotOfItsCategoryAndAnUnknownItemEndsTheList() throws Exception {
        // Both item-101 entries go to slot 2 (category 2), and the later level 2 wins. The -1 id
        // ends the list, so item 100 after it never fills slot 1 or sets the hand item.
        receive(msg(-30, flat(loadHead(""), (byte) 0, 1, 2, 3, (byte) 0,
            (short) 101, (byte) 1, (byte) 1, (short) 101, (byte) 2, (byte) 2, (short) -1, (short) 100, (byte) 3, (byte) 3)));
        Card head = me.equipment[2];
        assertEquals(2, head.level);
        assertEquals(2, head.slot);
        assertEquals(5, head.kind);
        assertTrue(head.equipped);
        assertNull(me.equipment[0]);
        assertNull(me.equipment[1]);
        assertEquals(-1, me.handItem);
        assertEquals(12, me.headItem);
        assertEquals(4, me.state);
    }

    @Test
    public void aBuffUpdateRenewsOnlyTheFirstBuffOfItsTypeAndKeepsKarmaTheSum() throws Exception {
        // Columns 7 and 15 both have type 7, so karma is 3 plus 4.
        receive(msg(-30, flat((byte) 24, buff(7, 0, 1000, 3))));
        receive(msg(-30, flat((byte) 24, buff(15, 0, 1000, 4))));
        // The update names column 15 but renews the first type-7 buff, index 0, which takes column
        // 15's coord, value 10 and 20 s. Karma becomes 10 plus the untouched 4, so 14.
        receive(msg(-30, flat((byte) 25, buff(15, 0, 20000, 10))));
        Buff first = (Buff) me.effects.elementAt(0);
        Buff second = (Buff) me.effects.elementAt(1);
        assertSame(Buff.coords[15], first.coord);
        assertEquals(10, first.value);
        assertEquals(20, first.duration);
        assertEquals(4, second.value);
        assertEquals(14, me.karma);
        // Ending column 15 removes the renewed first buff, whose coord is now column 15. The
        // value-4 buff is left at index 0 and karma drops to 4.
        receive(msg(-30, (byte) 26, (byte) 15));
        assertSame(second, me.effects.elementAt(0));
        assertEquals(4, me.karma);
    }
}
