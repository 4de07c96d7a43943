/*
 * Drives the in-game screen with keys and server messages and checks what one paint draws, using
 * drawn() to record every string. The screen is set once for the class; each test gets a freshly
 * placed player and no open dialog.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The in-game screen's chat view (C20, H1), ground items (C6) and traffic count (B4), through its keys and the server's messages. */
public class InGameScreenTest extends ClientHarness {
    static Player me;

    @BeforeClass
    public static void start() throws Exception {
        startClient();
        NothingNinja.setScreen(GameData.current());
    }

    @Before
    public void setUp() {
        me = ServerMessageTest.me = ServerMessageTest.inGame();
        Display.clearDialogs();
    }

    @Test
    public void chatKeyOpensTheTabsWhoseArrowsChangeTabAndScroll() throws Exception {
        // Messages 0 and 93 fill different chat tabs; nothing is drawn until the chat key opens
        // the view.
        receive(msg(0, "Ann", "hi"));
        receive(msg(93, "Eve", "one"));
        receive(msg(93, "Eve", "two"));
        assertFalse(drawn().contains("Ann: hi"));
        key(GameData.CHAT_KEY);
        assertTrue(TabManager.chatVisible);
        assertFalse(TabManager.unread);
        Vector texts = drawn();
        assertTrue(texts.contains("Gia tộc") && texts.contains("Ann: hi"));
        // -4 moves to the next tab, -1 scrolls up so the newest line is no longer drawn, and -2
        // scrolls back.
        key(-4);
        texts = drawn();
        assertTrue(texts.contains("Chung nhóm") && texts.contains("Eve: two"));
        key(-1);
        texts = drawn();
        assertTrue(texts.contains("Eve: one") && !texts.contains("Eve: two"));
        key(-2);
        receive(msg(93, "Eve", "three"));
        assertTrue(drawn().contains("Eve: three"));
        // With framesLeft zeroed, the 92 message must not leave the MessageBox open.
        MessageBox.framesLeft = 0;
        receive(msg(92, "Dan", "world"));
        assertFalse(MessageBox.isOpen());
        key(GameData.CHAT_KEY);
        assertFalse(TabManager.chatVisible);
        assertFalse(drawn().contains("Eve: three"));
    }

    @Test
    public void groundItemsAreDrawnAndFlyToTheirTargets() throws Exception {
        ServerMessageTest.other(7, 60, 60);
        // The item moves a little each frame, so the positions are polled with waitFor.
        receive(msg(-14, 7, (short) 1, (short) 2, (short) 30, (short) 40));
        Region sword = (Region) GameData.regions.elementAt(0);
        assertTrue(drawn().contains("Sword"));
        waitFor(() -> sword.x == 30 && sword.y == 40);
        receive(msg(-20, (short) 1));
        waitFor(() -> sword.x == 100 && sword.y == 90);
    }

    @Test
    public void statusLineShowsTheTrafficCount() {
        // The status line draws the connection's current traffic text.
        assertTrue(drawn().contains(Connection.create().trafficText));
    }
}
