/*
 * Feeds single server messages into the client through the harness's receive(msg(...)) and checks
 * the game state each one leaves behind. setUp rebuilds that state before every test through
 * inGame(): local player 1 at (100, 100), an empty 10-slot bag and four registered item
 * definitions. Helpers add other players, mobs and bag cards to the shared static collections, and
 * read back chat lines, effects, floating texts and regions. Many tests send several messages in a
 * row, where later ones act on what earlier ones created, so the order within a test matters.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Server messages C1, C4, C6-C8, C10-C12, C14, C15, C21, C23 (handleMessage). */
public class ServerMessageTest extends ClientHarness {
    /**
     * Static so that the static card helper can fill this player's bag; it is reassigned before
     * every test.
     */
    static Player me;

    @BeforeClass
    public static void start() throws Exception {
        startClient();
    }

    @Before
    public void setUp() {
        // All of this state is static, so each test has to rebuild it here or it would see what
        // the previous test left.
        me = inGame();
    }

    /** Local player 1 at (100, 100) with a 10-slot bag; items 0 Gold (category 16), 1 Silver (17), 2 Sword (3), 3 Yen (19). */
    static Player inGame() {
        Player.reset();
        GameData.reset();
        ChatBox.lines.removeAllElements();
        Effects.active.removeAllElements();
        // The same Player is stored as GameData.localPlayer and returned, so messages that change
        // the local player change me.
        Player p = GameData.localPlayer = Player.current();
        p.id = 1;
        p.x = p.y = 100;
        p.cards = new Card[10];
        String[] names = {"Gold", "Silver", "Sword", "Yen"};
        int[] cats = {16, 17, 3, 19};
        // Definition ids equal the loop index, so a message naming item 2 resolves to Sword
        // through ItemRegistry.lookup.
        for (int i = 0; i < 4; i++) {
            ItemRegistry.add(new ItemDef((short) i, (byte) cats[i], (byte) 0, names[i], "", (byte) 0, (short) (50 + i), (short) 0, false));
        }
        return p;
    }

    static Player other(int id, int x, int y) {
        Player p = new Player();
        p.id = id;
        p.name = "P" + id;
        p.x = x;
        p.y = y;
        // Added to GameData.players so that messages naming this id can act on it, as the hp
        // change on player 7 shows.
        GameData.players.addElement(p);
        return p;
    }

    static Bubble mob(int x, int y) {
        Bubble b = new Bubble((byte) 0, true, false, true, true, false, (byte) -1, 1, 100, (byte) 1, 100, (short) x, (short) y, (byte) 1, (byte) 0);
        // Registered in GameData.bubbles; the tests address the first mob with byte 0.
        GameData.bubbles.addElement(b);
        return b;
    }

    static Card card(int slot, int item, int count) {
        // Placed straight into the bag slot, so bag messages naming that slot act on this card.
        Card c = me.cards[slot] = new Card();
        c.kind = 3;
        c.slot = slot;
        c.def = ItemRegistry.lookup((short) item);
        c.count = count;
        return c;
    }

    /** The system chat lines, joined. */
    static String chat() {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < ChatBox.lines.size(); i++) {
            // Every line is followed by a space, so an endsWith check must include that trailing
            // space, as the trade test does.
            b.append(((ChatBox.Line) ChatBox.lines.elementAt(i)).text).append(' ');
        }
        return b.toString();
    }

    static int lastEffect() {
        return ((Effects.Effect) Effects.active.lastElement()).id;
    }

    /** The last floating text: {text, {x, y, dx, dy, style, ticks}}. */
    static Object[] lastFloat() throws Exception {
        // floats is read by reflection through the harness's field helper.
        return (Object[]) ((Vector) field(GameData.current(), "floats")).lastElement();
    }

    static Region region(int i) {
        return (Region) GameData.regions.elementAt(i);
    }

    @Test
    public void currenciesAndExperience() throws Exception {
        me.gold = 100;
        me.yen = 50;
        receive(msg(-1, 20));
        receive(msg(-2, 5));
        receive(msg(95, 7));
        assertEquals(127, me.gold);
        assertEquals(35, me.yen);
        me.pendingBalance = 9;
        receive(msg(-3, 100));
        assertEquals(100L, me.balance);
        assertEquals(2, me.level);
        assertEquals(58, lastEffect());
        receive(msg(65, 4));
        assertEquals(-4L, me.pendingBalance);
        // Message 6 sets gold, yen and score together from its three ints, replacing the values
        // built up above.
        receive(msg(6, 1, 2, 3));
        assertEquals(1, me.gold);
        assertEquals(2, me.yen);
        assertEquals(3, me.score);
    }

    @Test
    public void mobStateAndCombat() throws Exception {
        Bubble m = mob(10, 20);
        Player bob = other(7, 0, 0);
        bob.hp = 100;
        // The floating text shows the damage as a negative string: "-20" from the short 20.
        receive(msg(-9, (byte) 0, 80, (short) 20, true));
        assertEquals(80, m.delay);
        assertEquals("-20", lastFloat()[0]);
        // Player 7 takes 30 damage, from 100 to 70, while mp is set to 5 outright.
        receive(msg(-10, (byte) 0, 7, (short) 30, (short) 5));
        assertEquals(70, bob.hp);
        assertEquals(5, bob.mp);
        me.hp = 50;
        me.mp = 10;
        // For the local player the two shorts act differently: hp becomes 40 outright, while mp
        // drops by 3, from 10 to 7.
        receive(msg(-11, (byte) 0, (short) 40, (short) 3));
        assertEquals(40, me.hp);
        assertEquals(7, me.mp);
        // Besides changing the mob's state and direction, message -12 adds a region with id 9 at
        // index 0.
        receive(msg(-12, (byte) 0, (short) 15, false, (short) 9, (short) 2, (short) 12, (short) 22));
        assertEquals(1, m.state);
        assertEquals(-5, m.direction);
        assertEquals(9, region(0).id);
        m.x = 0;
        receive(msg(-13, (byte) 0, (byte) -1, (byte) 2, 90));
        assertEquals(10, m.x);
        assertEquals(5, m.state);
        // Message 74 resets the mob state to 0 and adds a second region.
        receive(msg(74, (byte) 0, (short) 10, (short) 2, (short) 1, (short) 1));
        assertEquals(0, m.state);
        assertEquals(2, GameData.regions.size());
        // The five flag messages change mob 0's booleans. The final check expects active, visible
        // and enabled off, locked and blocked on, and effect 77 as the latest effect.
        receive(msg(81, (byte) 0, false));
        receive(msg(82, (byte) 0, true));
        receive(msg(85, (byte) 0, false));
        receive(msg(86, (byte) 0, false));
        receive(msg(87, (byte) 0, true));
        assertTrue(!m.active && m.locked && !m.visible && !m.enabled && m.blocked);
        assertEquals(77, lastEffect());
    }

    @Test
    public void groundItems() throws Exception {
        // Message 68 adds a ground-item region with id 1 holding item 2, which is Sword in the
        // registry built by inGame.
        receive(msg(68, (short) 1, (short) 2, (short) 30, (short) 40));
        assertEquals("Sword", region(0).item.name);
        Player bob = other(7, 60, 60);
        receive(msg(-14, 7, (short) 2, (short) 3, (short) 55, (short) 65));
        card(0, 2, 1);
        // Dropping slot 0 empties that slot and adds a third region holding the dropped item.
        receive(msg(-18, (byte) 0, (short) 3, (short) 1, (short) 1));
        assertNull(me.cards[0]);
        assertEquals(2, region(2).item.id);
        receive(msg(-19, (short) 2, 7));
        assertEquals(50, region(1).targetY);
        // Region 4 holds Yen (item 3). Picking it up with amount 25 clears me.target, sets yen to
        // 25 and writes the amount to chat.
        receive(msg(68, (short) 4, (short) 3, (short) 0, (short) 0));
        me.target = bob;
        receive(msg(-20, (short) 4, (short) 25));
        assertNull(me.target);
        assertEquals(25, me.yen);
        assertTrue(chat().contains("25 yên"));
        // Removing region id 1 shifts the list, so index 0 now holds the region with id 2 that
        // message -14 added.
        receive(msg(-21, (short) 1));
        assertEquals(2, region(0).id);
    }

    @Test
    public void transitAndServerSetPosition() throws Exception {
        other(7, 0, 0);
        me.linkId = 5;
        // Message -22 starts transit: inTransit is set, linkId becomes -9999 and every other
        // player is removed.
        receive(msg(-22));
        assertTrue(Player.inTransit);
        assertEquals(-9999, me.linkId);
        assertEquals(0, GameData.players.size());
        me.nextX = 7;
        me.nextY = 8;
        receive(msg(-16));
        assertFalse(Player.inTransit);
        // The send queue is cleared so that the last queued packet below is the one message 46
        // produces.
        Vector q = Connection.createSendLoop(Connection.create()).queue;
        q.removeAllElements();
        receive(msg(46, (short) 20, (short) 8));
        assertEquals(-7, ((Packet) q.lastElement()).command);
        // The client answers with a -7 move whose data is only the short 20, written big-endian as
        // {0, 20}.
        assertArrayEquals(new byte[] {0, 20}, ((Packet) q.lastElement()).getData());
        receive(msg(-17, (byte) 1, (short) 5, (short) 6, 600L));
        assertEquals(3, me.level);
        receive(msg(66, (byte) 0, (short) 1, (short) 2, 77L));
        assertEquals(500L, me.balance);
        assertEquals(77L, me.pendingBalance);
    }

    @Test
    public void bagAndStorage() throws Exception {
        // Message 1's layout depends on its first flag. With false, false, a count of 5 follows.
        // With true, a level byte of 4 and a flag follow, and the card ends up equipped and bound.
        receive(msg(1, (byte) 0, (short) 0, false, false, (short) 5));
        assertEquals(5, me.cards[0].count);
        assertTrue(chat().contains("Bạn nhận được Gold"));
        receive(msg(1, (byte) 1, (short) 2, true, (byte) 4, true));
        Card sword = me.cards[1];
        assertEquals(4, sword.level);
        assertTrue(sword.equipped && sword.bound);
        // The count traces as 5 + 3 = 8, then minus 2 = 6 with yen set to 77, then minus 1 = 5 on
        // message 11, then set to 9 by message 69.
        receive(msg(2, (byte) 0, (short) 3));
        assertEquals(8, me.cards[0].count);
        receive(msg(7, (byte) 0, 77, (short) 2));
        assertEquals(6, me.cards[0].count);
        assertEquals(77, me.yen);
        receive(msg(11, (byte) 0));
        assertEquals(5, me.cards[0].count);
        receive(msg(69, (byte) 0, (short) 9));
        assertEquals(9, me.cards[0].count);
        receive(msg(3, (byte) 0));
        assertNull(me.cards[0]);
        // Equipping slot 1 moves the Sword into equipment[3] and applies the eight stat shorts: hp
        // from the second, attackMax from the last.
        receive(msg(4, (byte) 1, (short) 90, (short) 80, (short) 70, (short) 60, (short) 5, (short) 4, (short) 8, (short) 9));
        assertSame(sword, me.equipment[3]);
        assertEquals(80, me.hp);
        assertEquals(9, me.attackMax);
        // Storage first sets 500 stored gold and then reads two entries; the -1 item id of the
        // first entry leaves extraCards[0] null.
        receive(msg(24, 500, (byte) 2, (short) -1, (short) 2, false, (byte) 1, false, (short) 1));
        assertEquals(500, me.storedGold);
        assertNull(me.extraCards[0]);
        assertEquals(4, me.extraCards[1].kind);
    }

    @Test
    public void itemDetails() throws Exception {
        Card gold = card(0, 0, 1);
        Card sword = card(1, 2, 1);
        // Message 35's fields after the long depend on the card: the Gold card takes an int count,
        // while the Sword card takes a level, another byte and a short.
        receive(msg(35, (byte) 3, (byte) 0, 99L, 40));
        assertEquals(99L, gold.expiry);
        assertEquals(40, gold.count);
        receive(msg(35, (byte) 3, (byte) 1, 5L, (byte) 2, (byte) 7, (short) 3));
        assertEquals(2, sword.level);
        // Message 90 ends with repeated byte and short pairs, two here, and each pair becomes an
        // entry in sword.items.
        receive(msg(90, (byte) 1, 6L, 12, (byte) 3, (byte) 8, (short) 4, (byte) 9, (short) 5));
        assertEquals(12, sword.count);
        assertEquals(2, sword.items.size());
    }

    @Test
    public void upgradeAndSplitResults() throws Exception {
        Card sword = card(1, 2, 1);
        Card[] stones = {card(2, 0, 1)};
        // The request is sent before each result because the result acts on the sword and on the
        // stones array handed to sendCardsWithFlag, which it can reach no other way. The used
        // stone is cleared from that array.
        PacketSender.getInstance().sendCardsWithFlag(sword, stones, false);
        receive(msg(14, (byte) 1, 3, 4, 5, (byte) 6));
        assertEquals(6, sword.level);
        assertTrue(sword.equipped);
        assertNull(stones[0]);
        assertTrue(chat().contains("thành công, cấp 6"));
        // The stone is put back from the bag, so the failure case also has one to consume.
        stones[0] = me.cards[2];
        PacketSender.getInstance().sendCardsWithFlag(sword, stones, true);
        // A first byte of 0 means failure; the level is still set from the last byte, 2.
        receive(msg(14, (byte) 0, 3, 4, 5, (byte) 2));
        assertEquals(2, sword.level);
        assertNull(stones[0]);
        assertTrue(chat().contains("thất bại, cấp 2"));
        // The split result resets the cursor card's level to 0 and fills bag slots 3 and 4 with
        // the two named items, which are then listed in chat.
        GameData.cursorCard = sword;
        GameData.shopSlots = new Card[1];
        receive(msg(15, (byte) 2, (byte) 3, (short) 0, (byte) 4, (short) 2));
        assertEquals("Gold", me.cards[3].def.name);
        assertTrue(me.cards[4].equipped);
        assertEquals(0, sword.level);
        assertTrue(chat().contains("Gold, Sword"));
    }

    @Test
    public void shopAndChoiceLists() throws Exception {
        // The slot byte is written as (byte) 200, which Java holds as -56, yet the slot reads 200,
        // so it is taken as unsigned.
        receive(msg(26, (byte) 7, (byte) 1, (byte) 200, (short) 2));
        assertEquals(200, GameData.cardsType7[0].slot);
        assertTrue(GameData.cardsType7[0].equipped);
        // Message 27 adds its title to the screen lines and one command per option, with id 88819
        // and the short item id 2 as param; message 57 produces id 88817 instead.
        receive(msg(27, "Pick", (byte) 1, "Sword", (short) 2));
        assertTrue(GameData.current().lines.contains("Pick"));
        Command c = (Command) Display.itemList.items.elementAt(0);
        assertEquals(88819, c.id);
        assertEquals(new Short((short) 2), c.param);
        receive(msg(57, "Take"));
        assertEquals(88817, ((Command) Display.itemList.items.elementAt(0)).id);
    }

    @Test
    public void quests() throws Exception {
        // The three option strings are stored by index, with the empty second one kept as null.
        // The short 7 becomes the price, and the last shorts land in iconIds.
        receive(msg(40, (short) 0, (byte) 0, "Q", "Desc", (byte) 3, "s0", "", "s2", (short) 7, (short) 1, (short) 2, (short) 3));
        ItemTemplate q = me.template;
        assertNull(q.options[1]);
        assertEquals(7, q.price);
        assertEquals(3, q.iconIds[2]);
        assertEquals(21, lastEffect());
        // After 41, then 43 with 4, then 41 again, the template's type is 2 and effect 61 is the
        // latest.
        receive(msg(41));
        receive(msg(43, (short) 4));
        receive(msg(41));
        assertEquals(2, q.type);
        assertEquals(61, lastEffect());
        receive(msg(42));
        assertEquals(1, me.completedCount);
        // Task 5 is created by 96, its progress is set to 3 by 97, and it is removed by 98.
        receive(msg(96, (byte) 5, (short) 0, (short) 3, "T", "D", (byte) 0, (byte) 0));
        receive(msg(97, (byte) 5, (short) 3));
        assertEquals(3, ((Task) me.tasks.elementAt(0)).progress);
        receive(msg(98, (byte) 5));
        assertEquals(0, me.tasks.size());
    }

    @Test
    public void trade() throws Exception {
        GameData screen = GameData.current();
        // An offer of 500 with one item sets phase 1, 39 moves it to 2, and 52 closes the trade:
        // offers cleared, trade money reset and gold set to 900.
        receive(msg(38, 500, (byte) 1, (short) 2, (byte) 3, false, (short) 1));
        assertEquals(1, screen.phase);
        receive(msg(39));
        assertEquals(2, screen.phase);
        receive(msg(52, 900));
        assertNull(GameData.offers);
        assertEquals(0, screen.tradeMoney);
        assertEquals(900, me.gold);
        // The trailing space comes from chat().
        assertTrue(chat().endsWith("Bạn nhận được , 500 xu "));
        ChatBox.lines.removeAllElements();
        // An empty offer, with no money and no items, must close without adding any chat line.
        receive(msg(38, 0, (byte) 0));
        receive(msg(52, 900));
        assertEquals("", chat());
    }

    @Test
    public void mapObjectsAndEnergy() throws Exception {
        receive(msg(71, "Well", (short) 3, (short) 4));
        ByteReader well = (ByteReader) GameData.readers.elementAt(0);
        assertEquals("Well", well.name);
        Bubble m = mob(0, 0);
        // Message 72 links mob 0 to the reader named by the reader's id and sets the mob's state
        // to 3; message 73 then removes the reader at index 0.
        receive(msg(72, (byte) 0, (short) well.id));
        assertSame(well, m.readerRef);
        assertEquals(3, m.state);
        receive(msg(73, (short) 0));
        assertEquals(0, GameData.readers.size());
        // 40000 is above Short.MAX_VALUE, so it travels as a negative short; energy reading 40000
        // shows the field is read unsigned.
        receive(msg(19, (short) 40000, (short) 50000));
        assertEquals(40000, me.energy);
    }
}
