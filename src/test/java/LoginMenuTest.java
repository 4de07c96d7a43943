/*
 * Opens the login Menu with -7 and checks its five entries, that the third toggles lowGraphic
 * between 1 and 0 with a restart notice and a changed label, and that on a touch phone the list
 * has four entries and the last one stops the program. Two -2 presses move from the first entry to
 * the third.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** A6: the login Menu list, the graphics level setting, and leaving the program. */
public class LoginMenuTest extends ClientHarness {
    static String[] labels() {
        String[] s = new String[Display.itemList.items.size()];
        for (int i = 0; i < s.length; i++) {
            s[i] = ((Command) Display.itemList.items.elementAt(i)).label;
        }
        return s;
    }

    @Test
    public void menuItemsGraphicsLevelAndExit() throws Exception {
        startClient();
        Display.touchEnabled = false;
        NothingNinja.setScreen(new LoginScreen());
        Display.clearDialogs();
        key(-7);
        assertArrayEquals(new String[] {"Đăng ký tài khoản mới", "Website / Diễn đàn", "Giảm đồ họa (cho máy yếu)",
                "Chọn tốc độ mạng", "Thoát"}, labels());
        key(-2);
        key(-2);
        key(-5);
        assertEquals(1, Command.readInt("lowGraphic"));
        assertEquals("Xin khởi động lại game", dialogText());
        Display.clearDialogs();
        key(-7);
        assertEquals("Tăng đồ họa (cho máy mạnh)", labels()[2]);
        key(-2);
        key(-2);
        key(-5);
        assertEquals(0, Command.readInt("lowGraphic"));
        Display.clearDialogs();
        Display.touchEnabled = true;
        key(-7);
        // With touch on, one entry fewer, so three -2 presses reach the last entry, which exits.
        assertEquals(4, labels().length);
        key(-2);
        key(-2);
        key(-2);
        assertTrue(Display.running);
        key(-5);
        assertFalse(Display.running);
    }
}
