/*
 * Checks the exact layout each PacketSender request puts on the wire. The client is connected to a
 * StandIn listener, and the records it logged are compared with expectations built alongside each
 * call. connect() must run first: it points NothingNinja.server at the listener, reconnects, and
 * consumes the -27 opening message so it never shows up among the requests. Each req call fires
 * one request and appends its expected record, and the whole list is compared in a single step, so
 * the order of calls matters.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** §G: every public request of PacketSender, as the stand-in server receives it over the program's own connection. */
public class RequestTest extends ClientHarness {
    /**
     * Static because JUnit makes a new instance for each test method, while the connection is
     * opened once per class.
     */
    static StandIn server;
    static PacketSender s;
    /**
     * A per-instance field, so each test method starts with an empty list of expected records,
     * kept in send order.
     */
    final List<String> expected = new ArrayList<String>();

    @BeforeClass
    public static void connect() throws Exception {
        startClient();
        server = new StandIn("");
        NothingNinja.server = server.address;
        // The address is assigned before reconnecting so the new connection goes to the listener.
        Display.reconnect();
        // Consumes the -27 message with an empty payload that the reconnect produces, so the later
        // comparisons start at the first real request.
        assertEquals("recv -27 len=0", server.next("recv "));
        s = PacketSender.getInstance();
    }

    @AfterClass
    public static void stop() throws Exception {
        // connect() may fail before server is assigned, and this guard keeps teardown from hiding
        // that failure behind a NullPointerException.
        if (server != null) {
            server.stop();
        }
    }

    /** Makes the request now; the stand-in must receive cmd with the payload fields. */
    void req(Runnable call, int cmd, Object... fields) throws Exception {
        // Runs the call on the test thread and then records the expectation, but checks nothing
        // itself; a wrong layout only shows at the final list comparison. Calls made without req
        // are expected to send nothing.
        call.run();
        expected.add(StandIn.recv(cmd, fields));
    }

    static Card card(int slot) {
        Card c = new Card();
        c.slot = slot;
        return c;
    }

    static Player player(int id) {
        Player p = new Player();
        p.id = id;
        return p;
    }

    static Vector vec(Object... items) {
        return new Vector(Arrays.asList(items));
    }

    @Test
    public void everyRequestLeavesInItsLayout() throws Exception {
        // The null middle slot checks that card lists skip empty entries: the payloads below carry
        // only slots 4 and 9, and sendIntAndCards counts 2, not 3.
        Card[] cards = {card(4), null, card(9)};
        Player.local().cards = new Card[4];
        Vector mobs = vec(new Bubble((byte) 5, true, false, true, true, false, (byte) 0, 1, 10, (byte) 0, 10,
                (short) 0, (short) 0, (byte) 0, (byte) 0));
        // With players holding 77 and null, both attack payloads end 77, -1.
        Vector players = vec(player(77), null);
        Vector none = new Vector();
        // attack
        req(() -> s.sendVectorsByMode(mobs, players, 1), -4, (byte) 1, (byte) 5, 77, -1);
        // Mode 0 is called outside req, so it must send nothing; any packet here would shift every
        // later record in the comparison.
        s.sendVectorsByMode(mobs, players, 0);
        req(() -> s.sendVectorsByMode(mobs, players, 2), 67, (byte) 1, (byte) 5, 77, -1);
        // With no players the request switches to command 54 and carries only the mob byte; with
        // no mobs, mode 2 switches to 55 and carries only the player id.
        req(() -> s.sendVectorsByMode(mobs, none, 1), 54, (byte) 5);
        req(() -> s.sendVectorsByMode(none, vec(player(78)), 2), 55, 78);
        // bag actions, buy, upgrade, trade offer
        req(() -> s.sendDelete(3), 4, (byte) 3);
        // A quantity of 1 is left off the payload, while 5 is appended as a short; sendBuyItem
        // below follows the same rule with 1 and 10.
        req(() -> s.sendUseItem(2, 1), 7, (byte) 2);
        req(() -> s.sendUseItem(2, 5), 7, (byte) 2, (short) 5);
        req(() -> s.sendCardList(cards), 12, (byte) 4, (byte) 9);
        req(() -> s.sendCardListAlt(cards), 13, (byte) 4, (byte) 9);
        req(() -> s.sendBuyItem(1, 2, 1), 6, (byte) 1, (byte) 2);
        req(() -> s.sendBuyItem(1, 2, 10), 6, (byte) 1, (byte) 2, (short) 10);
        req(() -> s.sendCardsWithFlag(card(1), cards, true), 14, true, (byte) 1, (byte) 4, (byte) 9);
        req(() -> s.sendIntAndCards(1000, cards), 38, 1000, (byte) 2, (byte) 4, (byte) 9);
        // party and nearby players, clan, friends, view player
        req(s::sendRequest79, 79);
        req(() -> s.sendFlag(true), -30, (byte) 51, true);
        req(() -> s.sendPlayerIds(vec(player(77), player(78))), 18, (byte) 2, 77, 78);
        req(() -> s.sendName("Lan"), 53, "Lan");
        req(s::sendOp30Request50, -30, (byte) 50);
        req(s::sendOp28Request23, -28, (byte) 23);
        req(s::sendOp28Request27, -28, (byte) 27);
        req(() -> s.sendStringAndByte("Lan", 3), -28, (byte) 25, "Lan", (byte) 3);
        req(() -> s.sendOp30String44("Lan"), -30, (byte) 44, "Lan");
        req(() -> s.sendString89("Lan"), 89, "Lan");
        // skills and saved layouts
        req(() -> s.sendShortValue(7), 34, (short) 7);
        // The byte array goes out prefixed by its length as an int, 2 here.
        req(() -> s.sendStringWithBytes("KSkill", new byte[] {1, 2}), -30, (byte) 60, "KSkill", 2, new byte[] {1, 2});
        req(() -> s.sendOp30String61("KSkill"), -30, (byte) 61, "KSkill");
        // data parts
        req(s::requestDataUpdate, -28, (byte) 5);
        req(s::requestMapUpdate, -28, (byte) 6);
        req(s::requestSkillUpdate, -28, (byte) 7);
        req(s::requestItemUpdate, -28, (byte) 8);
        req(s::confirmDataLoaded, -28, (byte) 13);
        // unidentified
        req(s::flush, -23);
        req(s::sendRequest29, 29);
        req(s::sendOp30Request19, -30, (byte) 19);
        req(() -> s.sendOp30Byte22(7), -30, (byte) 22, (byte) 7);
        req(() -> s.sendOp30Byte34(7), -30, (byte) 34, (byte) 7);
        req(() -> s.sendActionIntShort(1, 300), -30, (byte) 16, (byte) 1, (short) 300);
        req(() -> s.sendActionShortByte(300, 1), -30, (byte) 17, (short) 300, (byte) 1);
        req(() -> s.sendPairBytes(1, 2), 5, (byte) 1, (byte) 2);
        req(() -> s.sendTripleBytes(1, 2, 3), 22, (byte) 1, (byte) 2, (byte) 3);
        req(() -> s.sendPairBytesAlt(1, 2), 40, (byte) 1, (byte) 2);
        req(() -> s.sendText("Lan"), 75, "Lan");
        // A single comparison over the whole sequence, so a missing, extra or reordered packet
        // fails here.
        assertEquals(expected, server.received(expected.size()));
    }

    @Test
    public void sendMoveSkipsFrozenOrUnchangedAndSendsYOnlyWhenItChanged() throws Exception {
        Player p = Player.local();
        // After setPosition(100, 50), the first sendMove sends nothing, as the expected records
        // show.
        p.setPosition(100, 50);
        try {
            s.sendMove();
            // Changing only x sends -7 with x alone; once y changes as well, the next move carries
            // both 120 and 60.
            p.x = 120;
            s.sendMove();
            p.y = 60;
            s.sendMove();
            // While Player.frozen is set, the move to 200 is dropped and lastX stays 120.
            Player.frozen = true;
            p.x = 200;
            s.sendMove();
            assertEquals(120, p.lastX);
        } finally {
            // Player.frozen is static, so it is reset even when an assertion fails, keeping it
            // from freezing later tests.
            Player.frozen = false;
        }
        // The -23 record gives the list a known third entry: had the frozen move gone out, -23
        // would not be third.
        s.flush();
        assertEquals(Arrays.asList(StandIn.recv(-7, (short) 120), StandIn.recv(-7, (short) 120, (short) 60),
                StandIn.recv(-23)), server.received(3));
    }
}
