/*
 * Drives login and registration against a scripted StandIn server and checks the lines it
 * receives, the byte counters and traffic text on Connection, and the dialogs shown when a
 * connection drops, fails or hangs. start boots the emulator once, copies the four server
 * addresses the JAD set, and builds one StandIn whose script names -29/0 and sends a 127 frame and
 * a -26 frame carrying REPLY. Each test calls onlyServer so that exactly one list entry reaches
 * the StandIn, then login picks that entry by its label. expectLogin reads the StandIn's recv
 * lines in the order the client sends them, so each login must be fully consumed before the next
 * one starts.
 */
import static org.junit.Assert.*;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

/** The connection (B1-B6) as logging in (A3) and registering (A5) open it, against the stand-in server. */
public class ConnectionTest extends ClientHarness {
    /**
     * The dialog text the tests wait for when a connect cannot finish, both when nothing listens
     * and when the watchdog ends a connect that hangs.
     */
    static final String BUSY = "Máy chủ này đang bảo trì hoặc quá tải. Vui lòng thử lại sau hoặc chọn máy chủ khác.";
    static final String REPLY = "Chào bạn";
    /**
     * The received-bytes check counts the scripted 127 frame's payload as BIG bytes, which is half
     * the length of the "ab" string in the script.
     */
    static final int BIG = 1100;
    /**
     * Filled before any test overwrites the NothingNinja server fields, so it still holds the
     * JAD's values.
     */
    static String[] jad;
    static StandIn server;
    /**
     * An address where nothing listens; onlyServer gives it to every entry except the one under
     * test.
     */
    static String dead;
    /** Kept open while the class runs: a connect to it hangs (its backlog is full). */
    static final Vector hanging = new Vector();
    LoginScreen screen;

    @BeforeClass
    public static void start() throws Exception {
        // Same arguments as startClient, but no local socket replaces the server fields, so the
        // JAD addresses survive to be copied into jad.
        Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320",
                "NothingNinja", "--propertiesjad", "src/main/jad/NothingNinja.jad"});
        waitFor(() -> Display.screen != null);
        jad = new String[] {NothingNinja.bokkenServer, NothingNinja.shurikenServer, NothingNinja.tessenServer,
                NothingNinja.localServer};
        StringBuilder big = new StringBuilder();
        for (int i = 0; i < BIG; i++) {
            big.append("ab");
        }
        // Built once for the class, so every login in every test draws its recv lines from this
        // one StandIn.
        server = new StandIn("on -29/0\nsend 127 x:" + big + "\nsend -26 U:\"" + REPLY + "\"\n");
        dead = StandIn.deadAddress();
        // Stores 2 under isGPRS, the value LoginScreenTest finds after the non-GPRS answer, so the
        // network choice is already made when login screens are built.
        Command.writeInt("isGPRS", 2);
    }

    @AfterClass
    public static void stop() throws Exception {
        if (server != null) {
            server.stop();
        }
    }

    @Before
    public void fresh() throws Exception {
        screen = freshLoginScreen();
    }

    /** Points the server at index (0 Bokken .. 3 LOCAL) at the stand-in and all others where nothing listens. */
    static void onlyServer(int index) {
        // For example, index 2 gives {dead, dead, server, dead}, so only the Tessen entry reaches
        // the StandIn; NothingNinja.server is also set dead so a test can see login copy the
        // chosen address into it.
        String[] a = {dead, dead, dead, dead};
        a[index] = server.address;
        NothingNinja.bokkenServer = a[0];
        NothingNinja.shurikenServer = a[1];
        NothingNinja.tessenServer = a[2];
        NothingNinja.localServer = a[3];
        NothingNinja.server = dead;
    }

    /** Types account and password, Login opens the server list, the entry labelled label is picked. */
    void login(String account, String password, String label) throws Exception {
        ((TextInput) field(screen, "accountField")).setText(account);
        ((TextInput) field(screen, "passwordField")).setText(password);
        // The left soft key opens the server list; selectedIndex is reset to -1 so no earlier
        // selection survives a label that is not in the list, and the last matching entry wins.
        key(-6);
        Vector items = Display.itemList.items;
        Display.itemList.selectedIndex = -1;
        for (int i = 0; i < items.size(); i++) {
            if (((Command) items.elementAt(i)).label.equals(label)) {
                Display.itemList.selectedIndex = i;
            }
        }
        // Confirming the pick must store its index under indServer.
        key(-5);
        assertEquals(Display.itemList.selectedIndex, Command.readInt("indServer"));
    }

    /** The client-info line (-29/2) as the stand-in prints it. */
    static String info() throws Exception {
        // Built from the client's state at call time, so the expected line follows the scale
        // level, GPRS choice, screen size, keyboard and touch settings.
        return StandIn.recv(-29, (byte) 2, (byte) 1, (byte) Graphics.scaleLevel, Display.usingGprs, Display.screenWidth,
                Display.screenHeight, TextInput.qwertyKeyboard, Display.touchEnabled, System.getProperty("microedition.platform"));
    }

    /** The stand-in receives the key request, the client info and the login; the reply is shown. */
    static void expectLogin(String account, String password) throws Exception {
        // The client sends an empty -27 key request first, then the -29/2 client info, then the
        // -29/0 login with the version string.
        assertEquals("recv -27 len=0", server.next("recv "));
        assertEquals(info(), server.next("recv "));
        assertEquals(StandIn.recv(-29, (byte) 0, account, password, "0.7.0"), server.next("recv "));
        // The REPLY dialog appears only once the scripted -26 frame has been read and dispatched.
        waitFor(() -> REPLY.equals(dialogText()));
    }

    static int frameSize(String recvLine) {
        // Takes the third word, drops its four-character "len=" prefix and adds 3; "recv -27
        // len=0" gives 0 + 3 = 3, the key request's share of the sent bytes.
        return Integer.parseInt(recvLine.split(" ")[2].substring(4)) + 3;
    }

    @Test
    public void loginOnBokkenHandshakesSendsQueuedPacketsAndDispatchesReplies() throws Exception {
        onlyServer(0);
        Connection c = Connection.create();
        // Counters are read first so only this login's traffic is compared.
        int sent = c.sentBytes;
        int received = c.receivedBytes;
        setField(screen, "rememberAccount", true);
        // The account is typed with spaces and capitals; the checks below expect it trimmed and
        // lowercased.
        login(" Tester ", "PW", "Server Bokken");
        assertEquals(server.address, NothingNinja.server);
        expectLogin("tester", "PW");
        // With rememberAccount on, check is stored as 1; the next test shows 2 with account and
        // password cleared when it is off.
        assertEquals(1, Command.readInt("check"));
        assertEquals("tester", Command.readString("acc"));
        assertEquals("PW", Command.readString("pass"));
        // A new login screen refills both fields from the stored account and password.
        LoginScreen again = new LoginScreen();
        assertEquals("tester", ((TextInput) field(again, "accountField")).getText());
        assertEquals("PW", ((TextInput) field(again, "passwordField")).getText());
        // The empty key request costs 3 bytes, plus the frame sizes of the info and login lines.
        assertEquals(3 + frameSize(info()) + frameSize(StandIn.recv(-29, (byte) 0, "tester", "PW", "0.7.0")),
                c.sentBytes - sent);
        // key frame [b 8][8 key bytes], then the scripted 127 and -26 frames, each counted as payload + 5
        assertEquals(9 + 5 + BIG + 5 + ClientHarness.msg(-26, REPLY).getData().length + 5, c.receivedBytes - received);
        int total = c.sentBytes + c.receivedBytes;
        // Whole kilobytes, then tenths as the remainder divided by 102: a total of 2500 gives 2500
        // / 1024 = 2 and 452 / 102 = 4, so "2.4Kb".
        assertEquals(total / 1024 + "." + total % 1024 / 102 + "Kb", c.trafficText);
    }

    @Test
    public void eachServerInTheListConnectsToItsAddressFromTheJad() throws Exception {
        // The JAD addresses in list order Bokken, Shuriken, Tessen, LOCAL, matching onlyServer's
        // index order.
        assertArrayEquals(new String[] {"socket://127.0.0.1:19001", "socket://127.0.0.1:19002",
                "socket://127.0.0.1:19003", "socket://127.0.0.1:19004"}, jad);
        setField(screen, "rememberAccount", false);
        String[] labels = {"Server Shuriken", "Server Tessen (mới)", "Server LOCAL"};
        String[] accounts = {"user2", "a", "user4"};
        for (int i = 0; i < 3; i++) {
            onlyServer(i + 1);
            // Clearing the previous round's REPLY dialog keeps expectLogin's wait from passing
            // before this round's reply arrives.
            Display.clearDialogs();
            login(accounts[i], "a", labels[i]);
            assertEquals(server.address, NothingNinja.server);
            expectLogin(accounts[i], "a");
        }
        // After logins with rememberAccount off, check is 2 and the stored account and password
        // are empty.
        assertEquals(2, Command.readInt("check"));
        assertEquals("", Command.readString("acc"));
        assertEquals("", Command.readString("pass"));
    }

    @Test
    public void registeringSendsTheAccountToBokken() throws Exception {
        onlyServer(0);
        // The Menu opens and its first entry, registration, is picked.
        key(-7);
        key(-5);
        ((TextInput) field(screen, "accountField")).setText("newuser1");
        ((TextInput) field(screen, "passwordField")).setText("Pw1");
        ((TextInput) field(screen, "confirmField")).setText("Pw1");
        // The first press submits, which brings up the rules-agreement prompt shown in
        // LoginScreenTest; the second accepts it and starts registering.
        key(-6);
        key(-6);
        assertEquals(server.address, NothingNinja.server);
        assertEquals("Đang đăng ký", dialogText());
        assertEquals("recv -27 len=0", server.next("recv "));
        // Registration sends sub-command 1 instead of 0, with no client-info line before it.
        assertEquals(StandIn.recv(-29, (byte) 1, "newuser1", "Pw1", "0.7.0"), server.next("recv "));
    }

    @Test
    public void droppedConnectionAndFailedConnectShowAnswerableMessages() throws Exception {
        // The peer accepts one connection, holds it for 600 ms and then closes it, so the client
        // sees an established connection drop.
        try (ServerSocket peer = new ServerSocket(0)) {
            peer.setSoTimeout(5000);
            NothingNinja.server = "socket://127.0.0.1:" + peer.getLocalPort();
            Display.reconnect();
            Socket s = peer.accept();
            Thread.sleep(600);
            s.close();
        }
        waitFor(() -> "Mất kết nối với máy chủ.".equals(dialogText()));
        // Answering the lost-connection dialog closes it and puts a new screen in place.
        key(-5);
        assertNull(Display.activeDialog);
        assertNotSame(screen, Display.screen);
        // the hotline entry opens the connection when there is none; nothing listens there
        screen = (LoginScreen) Display.screen;
        NothingNinja.server = dead;
        screen.handleCommand(1001, null);
        // With the address dead, the hotline command's connect fails and shows BUSY.
        waitFor(() -> BUSY.equals(dialogText()));
        key(-5);
        assertNull(Display.activeDialog);
        assertNotSame(screen, Display.screen);
    }

    @Test
    public void watchdogEndsAConnectThatHangs() throws Exception {
        // Backlog 1 and never accepted: the three client connects fill its queue, their failures
        // are ignored, and everything stays in hanging so the queue stays full.
        ServerSocket full = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        hanging.addElement(full);
        for (int i = 0; i < 3; i++) {
            Socket s = new Socket();
            hanging.addElement(s);
            try {
                s.connect(new InetSocketAddress("127.0.0.1", full.getLocalPort()), 300);
            } catch (Exception backlogFull) {
            }
        }
        // A 500 ms watchdog fires well inside waitFor's five seconds; finally restores 20000 for
        // the tests that follow.
        Keeper.timeout = 500;
        try {
            NothingNinja.server = "socket://127.0.0.1:" + full.getLocalPort();
            Display.reconnect();
            Thread.sleep(200);
            // 200 ms in, the connect is still pending.
            assertTrue(Connection.create().connecting);
            waitFor(() -> BUSY.equals(dialogText()));
            // The watchdog sets cancelled and clears connecting.
            assertTrue(Connection.cancelled);
            assertFalse(Connection.create().connecting);
        } finally {
            Keeper.timeout = 20000;
        }
    }
}
