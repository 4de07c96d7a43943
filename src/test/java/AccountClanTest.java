/*
 * Drives the client with -28 messages built by msg and fed in through receive, then checks the
 * state they leave behind: the character table, registered images, account dialogs, coins, and
 * clan membership, news and member list. startClient runs once for the whole class, so every test
 * shares the same static client state (Player.current, the GameData vectors, Display). Where a
 * result depends on earlier state, the test sets that state first, as with Player.news or a stale
 * image.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** -28 account and clan messages: character list (D1), images (D4), notices (D6), clan (D7). */
public class AccountClanTest extends ClientHarness {
    @BeforeClass
    public static void start() throws Exception {
        startClient();
    }

    /**
     * Encodes a blank 3x2 ARGB image as PNG, so image messages carry bytes that really decode; the
     * width 3 and height 2 checks below come from here.
     */
    static byte[] png() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB), "png", bytes);
        return bytes.toByteArray();
    }

    @Test
    public void characterListFillsTableWithDefaultsAndShowsIt() throws Exception {
        // A set login flag and a stale image prove that the character list clears both.
        LoginScreen.loggedIn = true;
        ResourceRegistry.images.put("1", "old");
        // Two character rows, with -1 in the unused shorts; the table has three slots, so the
        // third keeps its defaults (null and 0).
        receive(msg(-28, (byte) 1, (byte) 2,
                (byte) 0, "Goku", "Cấp 10", (byte) 1, (short) 5, (short) -1, (short) -1, (short) -1,
                (byte) 1, "Lan", "Cấp 3", (byte) 2, (short) 0, (short) 20, (short) -1, (short) -1));
        ObjectTable table = ObjectTable.getInstance();
        assertSame(table, Display.screen);
        assertFalse(LoginScreen.loggedIn);
        assertTrue(ResourceRegistry.images.isEmpty());
        assertArrayEquals(new String[] {"Goku", "Lan", null}, table.names);
        assertArrayEquals(new int[] {15, 20, 0}, table.heights);
        assertArrayEquals(new int[] {10, 1, 0}, table.widths);
        assertArrayEquals(new int[] {9, 0, 0}, table.hues);
        assertEquals(2, table.count);
        // Dialogs are cleared so that the key presses reach the table; two presses of -2 leave the
        // cursor on row 1.
        Display.clearDialogs();
        key(-2);
        key(-2);
        assertEquals(1, table.cursor);
    }

    @Test
    public void imagesAreRegisteredAndBadBytesGiveNoImage() throws Exception {
        byte[] png = png();
        // The valid PNG is stored under the text "42"; the three bytes that do not decode leave no
        // entry for "43".
        receive(msg(-28, (byte) 19, 42, png.length, png));
        receive(msg(-28, (byte) 19, 43, 3, new byte[] {1, 2, 3}));
        assertEquals(3, ((Image) ResourceRegistry.images.get("42")).getWidth());
        assertFalse(ResourceRegistry.images.containsKey("43"));

        // Sub-command 11 fills a template's image array: it keeps its length of 2, and the
        // undecodable slot stays null.
        Bubble.templates = new BubbleTemplate[] {new BubbleTemplate()};
        receive(msg(-28, (byte) 11, (byte) 0, (byte) 2, png.length, png, 3, new byte[] {1, 2, 3}));
        Image[] mob = Bubble.templates[0].images;
        assertEquals(2, mob.length);
        assertEquals(2, mob[0].getHeight());
        assertNull(mob[1]);
    }

    @Test
    public void accountNoticesTopUpRenameCoinsAndReset() throws Exception {
        // The right button of the top-up dialog carries the dialog itself as its param.
        receive(msg(-28, (byte) 16, "Nạp thẻ"));
        TextLayout topUp = (TextLayout) Display.activeScreen;
        assertEquals("Nạp thẻ", topUp.lines[0]);
        assertEquals(8882, topUp.leftButton.id);
        assertEquals("Nạp", topUp.rightButton.label);
        assertEquals(88816, topUp.rightButton.id);
        assertSame(topUp, topUp.rightButton.param);

        // The rename request puts the id it was sent (7) on the center button as its param.
        receive(msg(-28, (byte) 18, 7));
        assertEquals("Nhân vật cần đổi tên", dialogText());
        assertEquals(88829, Display.activeDialog.centerButton.id);
        assertEquals(7, Display.activeDialog.centerButton.param);

        receive(msg(-28, (byte) 20, (byte) 5));
        assertEquals(5, Player.current().coins);
        assertEquals("Coin: 5", MessageBox.lines[0]);

        // Sub-command 17 replaces the current Player object and drops the news feed.
        Player old = Player.current();
        Player.news = new NewsFeed();
        receive(msg(-28, (byte) 17));
        assertNotSame(old, Player.current());
        assertNull(Player.news);
    }

    @Test
    public void clanJoinNewsAnnouncementLogAndScore() throws Exception {
        // Joining a clan stores its name and id and sets the rank to 4.
        receive(msg(-28, (byte) 21, "Rồng Đỏ", 77));
        Player me = Player.current();
        assertEquals("Rồng Đỏ", me.clanName);
        assertEquals(4, me.clanRank);
        assertEquals(77, me.clanId);

        receive(msg(-28, (byte) 22, "Tin", "Đầu", "-", (short) 12, (byte) 2, (byte) 3, 4, 5000, 6, 7, 8,
                "Cuối", "Tóm tắt"));
        NewsFeed news = Player.news;
        assertEquals("Đầu", news.header);
        assertEquals(12, news.total);
        assertEquals(5000, news.gold);
        assertEquals(8, news.wins);
        assertEquals("Tóm tắt", news.summary);

        receive(msg(-28, (byte) 24, "Họp lúc 8h"));
        assertEquals("Họp lúc 8h", news.summary);
        // Each log line is "name,type,amount,time": types 2 and 0 give different sentences,
        // 1500000 is grouped as 1.500.000, and the malformed line "hỏng" yields nothing.
        receive(msg(-28, (byte) 27, "An,2,1500000,10:00\nBình,0,500,9:00\nhỏng"));
        assertEquals("An đóng góp quỹ gia tộc, ngân sách tăng 1.500.000 xu lúc 10:00\n"
                + "BìnhThành lập gia tộc, ngân sách nhận 500 xu lúc 9:00\n", news.log);
        // Sub-command 29 sets both score and clan exp; sub-command 30 sets the score only.
        receive(msg(-28, (byte) 29, 50, 60));
        assertEquals(50, me.score);
        assertEquals(60, news.exp);
        receive(msg(-28, (byte) 30, 70));
        assertEquals(70, me.score);
    }

    @Test
    public void clanMemberListAndMembersLeaving() throws Exception {
        receive(msg(-28, (byte) 23, (short) 2, (byte) 1, (byte) 9, (byte) 2, "An", 100, true,
                (byte) 4, (byte) 5, (byte) 1, "Bình", 0, false));
        assertEquals(2, GameData.itemSlots.size());
        ItemSlot second = (ItemSlot) GameData.itemSlots.elementAt(1);
        assertEquals("Bình", second.name);
        assertEquals(4, second.rank);

        Player other = new Player();
        other.id = 5;
        other.clanName = "Rồng Đỏ";
        GameData.players.addElement(other);
        // A leave for another player's id resets that player's clan (empty name, rank -1) and
        // empties the member list; for the player's own id, the news feed is dropped as well.
        receive(msg(-28, (byte) 26, 5));
        assertEquals("", other.clanName);
        assertEquals(-1, other.clanRank);
        assertTrue(GameData.itemSlots.isEmpty());

        Player me = Player.current();
        me.id = 1;
        me.clanName = "Rồng Đỏ";
        Player.news = new NewsFeed();
        receive(msg(-28, (byte) 26, 1));
        assertEquals("", me.clanName);
        assertEquals(-1, me.clanRank);
        assertNull(Player.news);
    }
}
