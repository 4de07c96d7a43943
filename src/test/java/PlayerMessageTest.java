/*
 * Feeds server messages about players through the harness and checks the state they leave in
 * GameData, the own player and the chat tabs. Each test starts in game through
 * ServerMessageTest.inGame. The own player is stored both here and in ServerMessageTest.me, so the
 * shared helpers other, mob, card and lastFloat act on the same object. Several tests send
 * messages cut short to check that missing trailing fields keep the earlier values.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Server messages about players (C2, C3, C5, C9, C17-C20, C22) and the rules the handlers rest on. */
public class PlayerMessageTest extends ClientHarness {
    Player me;

    @BeforeClass
    public static void start() throws Exception {
        startClient();
    }

    @Before
    public void setUp() {
        me = ServerMessageTest.me = ServerMessageTest.inGame();
    }

    static Player other(int id, int x, int y) {
        return ServerMessageTest.other(id, x, y);
    }

    static String chat() {
        return ServerMessageTest.chat();
    }

    @Test
    public void otherPlayersAppearMoveAndLeave() throws Exception {
        GameData.hairStyles = new MapEntry[] {new MapEntry()};
        // -5 adds player 7 named Bob; the 60 here is the hp that message 84 later sets again.
        receive(msg(-5, 7, "", false, (byte) 0, (byte) 0, (byte) 3, (short) 10, "Bob", (short) 50, (short) 60, (byte) 1,
                (short) -1, (short) -1, (short) -1, (byte) -1, (short) 30, (short) 40, (short) 30, (short) 40, (byte) 0));
        Player bob = GameData.findPlayer(7);
        assertEquals("Bob", bob.name);
        receive(msg(-7, 7, (short) 31, (short) 41));
        assertEquals(41, bob.y);
        me.partner = bob;
        // -8 moves Bob and, because Bob is the own player's partner, clears that link.
        receive(msg(-8, 7, (byte) 1, (short) 32, (short) 42));
        assertEquals(32, bob.x);
        assertNull(me.partner);
        // The byte 1 before the id is an entry count; countsAreSignedBytes shows that a count of
        // -128 reads no entry.
        receive(msg(18, (byte) 1, 7, (short) 33, (short) 43, (short) 20));
        assertEquals(20, bob.hp);
        receive(msg(84, 7, (short) 34, (short) 44));
        // 84 sets hp back to 60, the second hp short from -5, and it sets the destination rather
        // than x.
        assertEquals(60, bob.hp);
        assertEquals(34, bob.destX);
        GameData.records.addElement(new PlayerRecord(7, (byte) 0, "Bob", false));
        // Removing a player also drops the party record with the same id.
        receive(msg(-6, 7));
        assertNull(GameData.findPlayer(7));
        assertEquals(0, GameData.records.size());
    }

    @Test
    public void attackAnimations() throws Exception {
        GameData.frames = new int[] {0, 11, 22};
        // The attack messages link the attacker to the mob at (10, 100) and, where a player id
        // follows, to that player as partner; 55 with id 1 links player 8 to the own player.
        Player a = other(7, 50, 100);
        Player b = other(8, 150, 100);
        Bubble m = ServerMessageTest.mob(10, 100);
        receive(msg(-4, 7, (byte) 1, (byte) 1, (byte) 0, 8));
        assertSame(m, a.mainBubble);
        assertSame(b, a.partner);
        assertEquals(1, a.facing);
        receive(msg(54, 8, (byte) 2, (byte) 0));
        assertSame(m, b.mainBubble);
        assertEquals(-1, b.facing);
        receive(msg(55, 8, (byte) 2, 1));
        assertSame(me, b.partner);
        receive(msg(20, (byte) 0, 7));
        // The trail is 0 followed by the mob's position (10, 100). Message 58 gives its own point
        // (5, 6) and also sets player 7's y to 6.
        assertArrayEquals(new short[] {0, 10, 100}, a.trail);
        receive(msg(58, 8, (short) 5, (short) 6, 7));
        assertArrayEquals(new short[] {0, 5, 6}, b.trail);
        assertEquals(6, a.y);
        me.bubble = ServerMessageTest.mob(0, 0);
        // 83 chains the mob onto the own player's bubble.
        receive(msg(83, 1, (byte) 0));
        assertSame(m, me.bubble.next);
    }

    @Test
    public void damageNumbers() throws Exception {
        // For the own id 1, hp becomes 30 and mp 9. The fifth float parameter is 0 here, while a
        // player other than the own one gets 5.
        receive(msg(56, 1, (short) 30, (short) 40, (short) 9, (short) 15));
        assertEquals(30, me.hp);
        assertEquals(9, me.mp);
        Object[] f = ServerMessageTest.lastFloat();
        assertEquals("-55", f[0]);
        assertEquals(0, ((int[]) f[1])[4]);
        other(7, 0, 0);
        receive(msg(56, 7, (short) 30, (short) 40));
        assertEquals(5, ((int[]) ServerMessageTest.lastFloat()[1])[4]);
    }

    @Test
    public void effectsAndItemFlags() throws Exception {
        Buff.coords = new Coord[3];
        for (int i = 0; i < 3; i++) {
            Buff.coords[i] = new Coord();
            Buff.coords[i].column = (byte) i;
            Buff.coords[i].type = (byte) (i == 0 ? 3 : 7);
        }
        // Column 0 has type 3, and columns 1 and 2 have type 7. Message 8 starts a type-7 buff
        // with karma 4 and 5 s; column 0 with a position sets Player.busy and moves the player.
        receive(msg(8, (byte) 1, 0, 5000, (short) 4));
        assertEquals(4, me.karma);
        assertEquals(5, ((Buff) me.effects.elementAt(0)).duration);
        receive(msg(8, (byte) 0, 0, 1000, (short) 0, (short) 70, (short) 80));
        assertTrue(Player.busy);
        assertEquals(80, me.y);
        // 10 renews the existing type-7 buff instead of adding one, so karma becomes 6 and there
        // are still two effects.
        receive(msg(10, (byte) 2, 0, 9000, (short) 6));
        assertEquals(6, me.karma);
        assertEquals(2, me.effects.size());
        // Ending column 0 clears Player.busy and leaves one effect.
        receive(msg(9, (byte) 0));
        assertFalse(Player.busy);
        assertEquals(1, me.effects.size());
        ServerMessageTest.card(0, 2, 1);
        ServerMessageTest.card(2, 2, 1);
        // 12 marks bag indexes 0 and 2 as equipped; 13 unequips only index 2.
        receive(msg(12, (byte) 0, (byte) 2));
        assertTrue(me.cards[0].equipped && me.cards[2].equipped);
        receive(msg(13, (byte) 2));
        assertFalse(me.cards[2].equipped);
    }

    @Test
    public void duels() throws Exception {
        Player bob = other(7, 0, 0);
        bob.name = "Bob";
        // Duel link: the own id 1 and the opponent's id 7 are each stored on the other player.
        receive(msg(60, 1, 7));
        assertEquals(7, me.linkId);
        assertSame(bob, me.partner);
        assertEquals(1, bob.linkId);
        // Ending with hp 30 puts the own player in state 29 and Bob in 89, resets the link to
        // -9999, and names Bob in the chat.
        receive(msg(61, 1, 7, (short) 30));
        assertEquals(30, me.hp);
        assertEquals(29, me.state);
        assertEquals(89, bob.state);
        assertEquals(-9999, me.linkId);
        assertEquals(-1, GameData.current().linkedPartner);
        assertTrue(chat().contains("Bạn đã thắng Bob"));
        receive(msg(62, 7));
        assertEquals(1, bob.pendingLinkId);
        assertTrue(chat().contains("Bob đã nhận lời thách đấu"));
        receive(msg(63, 7));
        assertEquals(7, me.pendingLinkId);
        receive(msg(64));
        assertEquals(-9999, me.pendingLinkId);
        // an opponent not held here still links and ends the duel
        receive(msg(60, 1, 9));
        assertEquals(9, GameData.current().linkedPartner);
        receive(msg(61, 1, 9, (short) 25));
        assertEquals(25, me.hp);
        assertEquals(-9999, me.linkId);
        assertTrue(chat().contains("Bạn đã thắng "));
    }

    @Test
    public void partyAndFriends() throws Exception {
        // true, then two entries of id, byte and name; message 79 clears them again.
        receive(msg(78, true, 7, (byte) 2, "Bob", 8, (byte) 0, "Cy"));
        assertEquals(2, GameData.records.size());
        receive(msg(79));
        assertEquals(0, GameData.records.size());
        GameData.contacts.removeAllElements();
        // With an empty contact list nothing is added. Once the list holds an entry, Ann is added
        // first, and a second 80 with kind 1 updates her entry instead of adding another.
        receive(msg(80, "Ann", (byte) 0));
        assertEquals(0, GameData.contacts.size());
        GameData.contacts.addElement(new NameEntry("Zed"));
        receive(msg(80, "Ann", (byte) 0));
        receive(msg(80, "Ann", (byte) 1));
        assertEquals(2, GameData.contacts.size());
        assertEquals(1, ((NameEntry) GameData.contacts.elementAt(0)).kind);
        assertTrue(chat().contains("Bạn và Ann đã trở thành hảo hữu."));
    }

    @Test
    public void chatChannels() throws Exception {
        TabManager tabs = TabManager.getInstance();
        // 0 goes to the "Gia tộc" tab and marks it unread; 44 shows as speech for the speaking
        // player; 91 opens a tab titled with the sender; 92 and 94 fill the message box; -25 posts
        // to chat and -26 opens a dialog.
        receive(msg(0, "Ann", "hi"));
        assertEquals("Ann: hi", ((ChatLog) tabs.tabs.elementAt(tabs.indexOf("Gia tộc"))).lines.lastElement());
        assertTrue(TabManager.unread);
        other(7, 0, 0).name = "Bob";
        receive(msg(44, 7, "yo"));
        assertEquals("yo", ((Speech) Speech.all.lastElement()).text);
        assertTrue(tabs.indexOf("Công cộng") >= 0);
        receive(msg(91, "Cat", "psst"));
        assertEquals("Cat", tabs.currentTab().title);
        receive(msg(93, "Eve", "party"));
        assertTrue(tabs.indexOf("Chung nhóm") >= 0);
        receive(msg(92, "Dan", "world"));
        assertEquals("Dan: world", MessageBox.lines[0]);
        receive(msg(94, "pop"));
        assertEquals("pop", MessageBox.lines[0]);
        receive(msg(-25, "sys"));
        assertTrue(chat().contains("sys"));
        receive(msg(-26, "box"));
        assertEquals("box", dialogText());
    }

    @Test
    public void anotherPlayersDetails() throws Exception {
        GameData.skins = new MapEntry[] {new MapEntry()};
        // The details fill GameData.selectedPlayer, and the 22- and 20-byte blocks sit between
        // fields the test checks.
        receive(msg(89, 7, "Bob", (short) 12, (byte) 1, (byte) 0, (byte) 1, (short) 50, (short) 60, (short) 5, (short) 6, (byte) 2,
                new byte[22], (byte) 9, (short) 11, "Clan", (byte) 2, (short) 33, new byte[20], (byte) 1, (byte) 2, (byte) 3, (byte) 4,
                (short) 2, (byte) 5, (byte) 6));
        Player bob = GameData.selectedPlayer;
        assertEquals(1, bob.viewMode);
        assertEquals("Bob", bob.name);
        assertEquals(60, bob.maxHp);
        assertEquals(2, bob.clanRank);
        assertEquals(33, bob.maxStamina);
        assertEquals(4, bob.tierD);
        assertEquals(5, bob.equipment[3].level);
    }

    @Test
    public void optionalTrailingFields() throws Exception {
        Bubble m = ServerMessageTest.mob(0, 0);
        // Messages cut before their last field: -9 still floats text, 1 without its count gives
        // count 1, 56 without mp keeps mp 9, and -17 keeps balance 5.
        receive(msg(-9, (byte) 0, 80, (short) 20));
        assertEquals(5, ((int[]) ServerMessageTest.lastFloat()[1])[4]);
        receive(msg(1, (byte) 0, (short) 0, false, false));
        assertEquals(1, me.cards[0].count);
        me.mp = 9;
        receive(msg(56, 1, (short) 30, (short) 40));
        assertEquals(9, me.mp);
        me.balance = 5;
        receive(msg(-17, (byte) 1, (short) 5, (short) 6));
        assertEquals(5L, me.balance);
        Player bob = other(7, 0, 0);
        // A duel end without hp puts player 7 in state 59, not the 89 seen when hp was given.
        receive(msg(61, 1, 7));
        assertEquals(59, bob.state);
    }

    @Test
    public void countsAreSignedBytes() throws Exception {
        other(7, 0, 0).hp = 5;
        // A count of -128 reads no entries, so hp 5 stays; -56 likewise reads no type-2 cards, so
        // that array stays null.
        receive(msg(18, (byte) -128, 7, (short) 1, (short) 1, (short) 9));
        assertEquals(5, GameData.findPlayer(7).hp);
        receive(msg(26, (byte) 2, (byte) -56));
        assertNull(GameData.cardsType2);
        byte[] empty = new byte[400];
        java.util.Arrays.fill(empty, (byte) -1);
        // Here the size byte 200 is taken as 200 entries, backed by 400 bytes of -1.
        receive(msg(24, 0, (byte) 200, empty));
        assertEquals(200, me.extraCards.length);
    }

    @Test
    public void onlyTheFirstMatchIsRemoved() throws Exception {
        // Two players share id 7, and removal takes only the first one in the list.
        other(7, 0, 0);
        Player second = other(7, 0, 0);
        receive(msg(-6, 7));
        assertSame(second, GameData.findPlayer(7));
        // Two identical 68 messages add two regions and -21 removes one; 98 likewise removes one
        // of two kind-5 tasks.
        receive(msg(68, (short) 1, (short) 2, (short) 0, (short) 0));
        receive(msg(68, (short) 1, (short) 2, (short) 0, (short) 0));
        receive(msg(-21, (short) 1));
        assertEquals(1, GameData.regions.size());
        me.tasks.addElement(new Task((byte) 5, (short) 0, (short) 1, "", "", (byte) 0, (byte) 0));
        me.tasks.addElement(new Task((byte) 5, (short) 0, (short) 1, "", "", (byte) 0, (byte) 0));
        receive(msg(98, (byte) 5));
        assertEquals(1, me.tasks.size());
    }

    @Test
    public void categoryTotalsFollowTheCounts() throws Exception {
        // Totals follow the counts. Slot 0 gets 5 and then 4, so gold is 9; slot 1 gets 3 plus one
        // more from the 2 message that omits its count, so silver is 4. Message 7 leaves silver at
        // 2, 11 takes 3 off gold, 3 empties slot 0 and gold with it, and the item added in slot 2
        // leaves gold at 0.
        receive(msg(1, (byte) 0, (short) 0, false, false, (short) 5));
        receive(msg(1, (byte) 1, (short) 1, false, false, (short) 3));
        receive(msg(2, (byte) 0, (short) 4));
        receive(msg(2, (byte) 1));
        assertEquals(9, GameData.gold);
        assertEquals(4, GameData.silver);
        receive(msg(7, (byte) 1, 0, (short) 2));
        assertEquals(2, GameData.silver);
        receive(msg(11, (byte) 0, (short) 3));
        assertEquals(6, GameData.gold);
        receive(msg(3, (byte) 0));
        assertEquals(0, GameData.gold);
        receive(msg(1, (byte) 2, (short) 2, false, (byte) 0, false, (short) 1));
        assertEquals(0, GameData.gold);
    }
}
