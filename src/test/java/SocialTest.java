/*
 * Exercises server messages with command -30, whose first payload byte selects the action, along
 * with answers to player prompts. Class setup installs a single area template named Guard. fresh()
 * rebuilds a known scene before each test: the local player at (100, 200), one other player 42
 * named bob at (10, 50), and no dialogs, effects or queued outgoing packets. Each test then sends
 * messages and checks party and roster lists, contacts, dialogs, effects, text bubbles, ping or
 * monster state.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Party, roster, friends, notices, effects, text bubbles, player prompts, ping and NPC state (-30, E8-E11). */
public class SocialTest extends ClientHarness {
    /**
     * Instance fields, reinitialized by fresh() before every test.
     */
    Player me;
    Player other;

    @BeforeClass
    public static void start() throws Exception {
        startClient();
        AreaTemplate npc = new AreaTemplate();
        npc.name = "Guard";
        Monster.areas = new AreaTemplate[] {npc};
    }

    @Before
    public void fresh() {
        me = Player.current();
        me.x = 100;
        me.y = 200;
        GameData.players.removeAllElements();
        other = new Player();
        other.id = 42;
        other.name = "bob";
        other.x = 10;
        other.y = 50;
        GameData.players.addElement(other);
        Display.clearDialogs();
        Effects.active.removeAllElements();
        // The send queue is emptied so the prompt test can check that answering queues nothing.
        Connection.createSendLoop(Connection.create()).queue.removeAllElements();
    }

    static String chat() {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < ChatBox.lines.size(); i++) {
            // Every line is preceded by a space, so an endsWith check matches the last line's text
            // exactly.
            b.append(' ').append(((ChatBox.Line) ChatBox.lines.elementAt(i)).text);
        }
        return b.toString();
    }

    static Effects.Effect lastEffect() {
        return (Effects.Effect) Effects.active.lastElement();
    }

    @Test
    public void partyLeaderFlagDisbandAndRoster() throws Exception {
        PlayerRecord a = new PlayerRecord(1, (byte) 0, "ann", false);
        PlayerRecord b = new PlayerRecord(2, (byte) 0, "ben", false);
        GameData.records.addElement(a);
        GameData.records.addElement(b);
        // Subcommand 40 with index 1 moves that record to the front as leader, swapping ann and
        // ben.
        receive(msg(-30, (byte) 40, (byte) 1));
        assertSame(b, GameData.records.elementAt(0));
        assertSame(a, GameData.records.elementAt(1));
        assertTrue(chat().endsWith("ben đã trở thành nhóm trưởng"));
        // Subcommand 51 sets the flag on ben, who now leads.
        receive(msg(-30, (byte) 51, true));
        assertTrue(b.flag);
        receive(msg(-30, (byte) 41));
        assertTrue(GameData.records.isEmpty());
        assertTrue(chat().endsWith("Nhóm đã giải tán"));
        // Roster entries carry kind, id, name and a flag byte with no count in front: (1, 200,
        // "cat", 1) and (2, 3, "dan", 0). The id 200 only fits as an unsigned byte.
        receive(msg(-30, (byte) 50, (byte) 1, (byte) 200, "cat", (byte) 1, (byte) 2, (byte) 3, "dan", (byte) 0));
        assertEquals(2, GameData.roster.size());
        PlayerRecord cat = (PlayerRecord) GameData.roster.elementAt(0);
        assertEquals(200, cat.id);
        assertEquals(1, cat.kind);
        assertEquals("cat", cat.name);
        assertTrue(cat.flag);
        assertFalse(((PlayerRecord) GameData.roster.elementAt(1)).flag);
    }

    @Test
    public void friendListAndBlacklistAreReplacedAndShortened() throws Exception {
        GameData.contacts.addElement(new NameEntry("old"));
        // The new list replaces the contacts, so "old" is gone, while both "ann" entries are kept.
        receive(msg(-30, (byte) 42, "ann", (byte) 1, "ben", (byte) 0, "ann", (byte) 2));
        assertEquals(3, GameData.contacts.size());
        assertEquals(1, ((NameEntry) GameData.contacts.elementAt(0)).kind);
        receive(msg(-30, (byte) 43, "cat", "dan"));
        assertEquals("dan", ((NameEntry) GameData.blacklist.elementAt(1)).name);
        GameData.pendingSelection = 5;
        // Removing "ann" drops only the first match: ben moves to index 0 and the second ann, kind
        // 2, stays. pendingSelection is reset to 0.
        receive(msg(-30, (byte) 44, "ann"));
        assertEquals(0, GameData.pendingSelection);
        assertEquals("ben", ((NameEntry) GameData.contacts.elementAt(0)).name);
        assertEquals(2, ((NameEntry) GameData.contacts.elementAt(1)).kind);
        receive(msg(-30, (byte) 45, "cat"));
        assertEquals(1, GameData.blacklist.size());
    }

    @Test
    public void noticesEffectsAndTextBubbles() throws Exception {
        Monster escort = new Monster((byte) 0, (short) 5, (short) 5, (byte) 15);
        GameData.monsters.addElement(escort);
        // Subcommand 37 sets the escort monster's state to 1 and writes the escort failure to
        // chat.
        receive(msg(-30, (byte) 37, (byte) 2));
        assertEquals(1, escort.state);
        assertTrue(chat().endsWith("Người hộ tống đã trọng thương, nhiệm vụ đã thất bại"));
        receive(msg(-30, (byte) 53, "Read me"));
        assertTrue(DialogBox.visible);
        assertEquals("Read me", DialogBox.text);
        // Subcommand 38 closes the dialog opened by 53 and moves the notice into chat.
        receive(msg(-30, (byte) 38, "Server says"));
        assertFalse(DialogBox.visible);
        assertTrue(chat().endsWith("Server says"));
        // The effect is placed at the local player, y 200.
        receive(msg(-30, (byte) 49, (short) 33));
        assertEquals(33, lastEffect().id);
        assertEquals(200, lastEffect().y);
        GameData.bubbles.addElement(new Bubble((byte) 0, false, false, false, false, false, (byte) 0, 1, 0, (byte) 0, 0,
            (short) 70, (short) 80, (byte) 0, (byte) 0));
        // Subcommand 54 starts effect 67 at the bubble at index 0, x 70.
        receive(msg(-30, (byte) 54, (byte) 0));
        assertEquals(67, lastEffect().id);
        assertEquals(70, lastEffect().x);
        // The text bubble sits 40 above the local player, from 200 to 160; index 0 removes it.
        receive(msg(-30, (byte) 58, (byte) 3));
        assertEquals(3, me.bubble.questIndex);
        assertEquals(160, me.bubble.y);
        assertEquals(5, me.bubble.duration);
        receive(msg(-30, (byte) 58, (byte) 0));
        assertNull(me.bubble);
        // Subcommand 59 finds player 42 by id, so the bubble takes bob's x of 10.
        receive(msg(-30, (byte) 59, 42, (byte) 4));
        assertEquals(10, other.bubble.x);
        assertEquals(4, other.bubble.questIndex);
    }

    @Test
    public void playerPromptsShowTheNameAndTheirAnswersCloseThem() throws Exception {
        // Subcommand 63 looks up the sender by id to show the name; the left button carries id 42
        // as its param.
        receive(msg(-30, (byte) 63, 42, "trade"));
        assertEquals("bob đề nghị: trade", dialogText());
        assertEquals(88830, Display.dialog.leftButton.id);
        assertEquals(new Integer(42), Display.dialog.leftButton.param);
        assertEquals(88811, Display.dialog.rightButton.id);
        key(-6);
        assertNull(Display.activeDialog);
        // With hasVci false, 65 opens nothing; only with it true does the invitation dialog open.
        GameData.hasVci = false;
        receive(msg(-30, (byte) 65, 42));
        assertNull(Display.activeDialog);
        GameData.hasVci = true;
        receive(msg(-30, (byte) 65, 42));
        assertEquals("bob gửi lời mời đến bạn", dialogText());
        assertEquals(88831, Display.dialog.leftButton.id);
        key(-7);
        assertNull(Display.activeDialog);
        // Neither key answer queued a packet, since fresh() emptied the queue.
        assertTrue(Connection.createSendLoop(Connection.create()).queue.isEmpty());
    }

    @Test
    public void pingAndNpcState() throws Exception {
        receive(msg(-30, (byte) 30, 250));
        // pingTime is in seconds and is compared with the clock within 1.
        assertEquals(250, GameData.currentScreen().pingValue);
        assertEquals(System.currentTimeMillis() / 1000, GameData.currentScreen().pingTime, 1);
        GameData.monsters.removeAllElements();
        GameData.monsters.addElement(new Monster((byte) 0, (short) 5, (short) 5, (byte) 0));
        // Subcommand 31 sets the state of monster 0 to 7.
        receive(msg(-30, (byte) 31, (byte) 0, (byte) 7));
        assertEquals(7, ((Monster) GameData.monsters.elementAt(0)).state);
    }
}
