/*
 * Hands server messages to the handler through receive and checks the dialogs, menus, speech pages
 * and screen state they produce, plus the packets queued when a prompt is answered. Before each
 * test the player is rebuilt in game through ServerMessageTest, open dialogs are cleared and the
 * send queue is emptied. Prompt buttons are read from the dialog by index and pressed with the
 * soft keys -6, -5 and -7.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** NPC talk and server screens (C13), prompts (C16), dispatch and SMS (C24), the command ids of their dialogs and menus (J), Slot (H3). */
public class DialogCommandTest extends ClientHarness {
    Player me;
    /**
     * The send loop's queue; setUp empties it, so each test sees only what its own answers queue.
     */
    Vector sent = Connection.createSendLoop(Connection.create()).queue;

    @BeforeClass
    public static void start() throws Exception {
        startClient();
    }

    @Before
    public void setUp() {
        // Shared with ServerMessageTest, whose other() helper places the players used here.
        me = ServerMessageTest.me = ServerMessageTest.inGame();
        Display.clearDialogs();
        sent.removeAllElements();
    }

    static Command button(Dialog d, int i) {
        // Index 0 is the left button, 1 the center and any other the right, matching the keys -6,
        // -5, -7 pressed in otherAnswersCloseThePrompt.
        return i == 0 ? d.leftButton : i == 1 ? d.centerButton : d.rightButton;
    }

    static Monster npc() {
        // Each call replaces Monster.areas with one template, id 4 with a single dialog pair, and
        // adds a new Monster; messages 31 and 32 use id 4.
        AreaTemplate t = new AreaTemplate();
        t.id = 4;
        t.name = "Npc";
        t.dialogs = new String[][] {{"Shop", "a"}};
        Monster.areas = new AreaTemplate[] {t};
        Monster npc = new Monster((byte) 0, (short) 0, (short) 0, (byte) 0);
        GameData.monsters.addElement(npc);
        return npc;
    }

    @Test
    public void npcTalkMenusAndServerScreens() throws Exception {
        Speech.all.removeAllElements();
        DialogBox.close();
        Monster far = npc();
        far.x = 30;
        far.y = 60;
        Monster near = npc();
        near.x = 120;
        near.y = 100;
        NothingNinja.setScreen(GameData.current());
        Thread.sleep(150);
        // With no target, -5 picks the monster named near and not far.
        key(-5);
        assertSame(near, me.monster);
        // World coordinates minus the camera offset give screen coordinates; the tap lands 3
        // pixels above far.
        tap(far.x - GameData.camX, far.y - GameData.camY - 3);
        assertSame(far, me.monster);
        // "A\nB" becomes two speech pages, A then B.
        receive(msg(31, (short) 4, "A\nB"));
        assertEquals("A", Speech.current.text);
        Thread.sleep(150);
        assertEquals("Tiếp", Display.screen.leftCommand.label);
        // the speech box's next-page label, besides the soft key drawn over its shadow
        assertEquals(3, java.util.Collections.frequency(drawn(), "Tiếp"));
        // While speech shows, -5 keeps the target; -6, the next-page command, moves to page B.
        key(-5);
        assertSame(far, me.monster);
        key(-6);
        assertEquals("B", Speech.current.text);
        assertNull(Speech.current.action);
        // A count byte of 2 precedes two strings; the second lands at lines index 1.
        receive(msg(32, (short) 4, "Hi", (byte) 2, "x", "y"));
        assertEquals("y", GameData.current().lines.elementAt(1));
        receive(msg(33, "Buy"));
        Vector items = Display.itemList.items;
        // The menu opens with command 88822, followed by the entries from the npc area's dialogs.
        assertEquals(88822, ((Command) items.elementAt(0)).id);
        assertEquals("Shop", ((Command) items.elementAt(1)).label);
        receive(msg(47, "T", "body"));
        assertEquals("T", GameData.current().title);
        receive(msg(29, "L1", "L2"));
        receive(msg(23, (byte) 2));
        assertEquals(2, GameData.current().selected);
        receive(msg(30, "busy"));
        receive(msg(51));
        assertEquals(0, GameData.current().lines.size());
        receive(msg(48, "Title", "Body", "OK", "No"));
        assertEquals("Title", Display.activeDialog.title);
        // The dialog text joins the body and the short value: "Body 5".
        receive(msg(49, "T", "Body", (short) 5, "OK", "No"));
        assertEquals("Body 5", dialogText());
        receive(msg(88, "Sure?", (short) 9));
        assertEquals(88818, Display.activeDialog.centerButton.id);
    }

    @Test
    public void invitationPrompts() throws Exception {
        other(7).name = "Bob";
        receive(msg(16, "Ann"));
        assertEquals("Ann muốn mời bạn gia nhập gia tộc", dialogText());
        assertEquals(8889, Display.activeDialog.leftButton.id);
        receive(msg(36, 7));
        assertEquals(88810, Display.activeDialog.leftButton.id);
        receive(msg(53, "Cy"));
        assertEquals("Cy", Display.activeDialog.leftButton.param);
        receive(msg(59, 7));
        assertEquals(88812, Display.activeDialog.leftButton.id);
        receive(msg(75, 3, "Deal"));
        // The integer field of message 75 becomes the right button's parameter.
        assertEquals(new Integer(3), Display.activeDialog.rightButton.param);
    }

    static Player other(int id) {
        return ServerMessageTest.other(id, 0, 0);
    }

    @Test
    public void subProtocolsAndSmsPrompt() throws Exception {
        receive(msg(-28, (byte) 20, (byte) 7));
        assertEquals(7, me.coins);
        receive(msg(-30, (byte) 21, 40));
        assertEquals(40, me.gold);
        receive(msg(-29, (byte) 3, "123", "Send?"));
        assertEquals("Send?", dialogText());
        assertEquals("sms://123", Display.activeDialog.leftButton.param);
        assertEquals(88825, Display.activeDialog.leftButton.id);
    }

    @Test
    public void friendRequestAnswerSendsTheRequest() throws Exception {
        receive(msg(53, "Cy"));
        Display.instance.keyPressed(-6);
        assertNull(Display.activeDialog);
        // Answering with -6 queues command 53 whose data is just the name, compared to msg(0,
        // "Cy") since only the data is checked.
        Packet p = (Packet) sent.lastElement();
        assertEquals(53, p.command);
        assertArrayEquals(msg(0, "Cy").getData(), p.getData());
    }

    @Test
    public void otherAnswersCloseThePrompt() throws Exception {
        other(7);
        // Each prompt is received again for each button, since an answer closes it; copying into a
        // new Packet gives each round unread data.
        Packet[] prompts = {msg(16, "Ann"), msg(36, 7), msg(59, 7), msg(75, 3, "Deal"), msg(88, "Sure?", (short) 9), msg(-29, (byte) 3, "1", "")};
        for (Packet p : prompts) {
            for (int b = 0; b < 3; b++) {
                receive(new Packet(p.command, p.getData()));
                // Only buttons the dialog has are pressed; none of these answers may queue a
                // packet, checked at the end.
                if (button(Display.activeDialog, b) != null) {
                    Display.instance.keyPressed(new int[] {-6, -5, -7}[b]);
                    assertNull(Display.activeDialog);
                }
            }
        }
        // Messages 27 and 57 open the item list; -5 closes it.
        receive(msg(27, "", (byte) 1, "Sword", (short) 2));
        Display.instance.keyPressed(-5);
        receive(msg(57, "Take"));
        Display.instance.keyPressed(-5);
        assertFalse(Display.itemList.visible);
        assertEquals(0, sent.size());
    }

    @Test
    public void slotCostComesFromItsTableEntry() {
        Slot slot = new Slot();
        slot.table = new ItemTable();
        slot.table.entries = new Item[] {new Item(), new Item()};
        slot.table.entries[1].cost = 25;
        slot.index = 1;
        // getCost reads the cost of the table entry at index, so index 1 gives 25.
        assertEquals(25, slot.getCost());
    }
}
