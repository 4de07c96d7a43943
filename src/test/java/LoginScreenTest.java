/*
 * Checks the login screen from the MIDlet's start: its fields and commands, the network prompt
 * stored under isGPRS, the remember-account toggle, registration checks, and typing, focus and
 * pointer moves. start captures the first screen and its dialog before any test replaces them, and
 * each test then works on a fresh keypad login screen.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The login screen's own jobs (A1, A2, A4, A5, A7), from the MIDlet's start in the emulator. */
public class LoginScreenTest extends ClientHarness {
    static BaseScreen startScreen;
    static String startDialog;
    LoginScreen screen;

    @BeforeClass
    public static void start() throws Exception {
        startClient();
        // Captured here because freshLoginScreen replaces the screen and clears its dialog before
        // every test.
        startScreen = Display.screen;
        startDialog = dialogText();
    }

    @Before
    public void fresh() throws Exception {
        screen = freshLoginScreen();
    }

    TextInput input(String name) throws Exception {
        return (TextInput) field(screen, name);
    }

    @Test
    public void startShowsLoginScreenWithFieldsCommandsAndTip() throws Exception {
        assertTrue(startScreen instanceof LoginScreen);
        assertTrue(startDialog.startsWith("Bạn đang sử dụng mạng gì?"));
        assertTrue(GameData.paused);
        LoginScreen first = (LoginScreen) startScreen;
        // The account field uses input type 3, the password field type 2.
        assertEquals(3, ((TextInput) field(first, "accountField")).inputType);
        assertEquals(2, ((TextInput) field(first, "passwordField")).inputType);
        assertEquals("Đăng nhập", screen.leftCommand.label);
        assertEquals("Menu", screen.softCommand.label);
        assertSame(input("accountField").view, screen.focusItem);
        assertNull(field(screen, "tipLines"));
        input("accountField").setText("tester");
        input("passwordField").setText("pw");
        // Command 20001 starts a login with the filled fields; a tip starting with the chosen
        // tip's text appears beside the progress dialog.
        screen.handleCommand(20001, null);
        String[] tip = (String[]) field(screen, "tipLines");
        assertTrue(tip.length > 0 && ((String[]) field(screen, "tips"))[(Integer) field(screen, "tipIndex")].startsWith(tip[0]));
        assertEquals("Đang đăng nhập", dialogText());
    }

    @Test
    public void networkPromptOnFirstStartIsStoredAndNotAskedAgain() throws Exception {
        try {
            // Deleting the stored answer makes the next screen ask again; a missing store throws
            // and is ignored.
            RecordStore.deleteRecordStore("isGPRS");
        } catch (Exception notStoredYet) {
        }
        NothingNinja.setScreen(new LoginScreen());
        assertTrue(dialogText().startsWith("Bạn đang sử dụng mạng gì?"));
        // The right key answers GPRS and stores 1; after command 1005 reopens the prompt, the left
        // key stores 2.
        key(-7);
        assertEquals(1, Command.readInt("isGPRS"));
        assertTrue(Display.usingGprs);
        Display.clearDialogs();
        NothingNinja.setScreen(new LoginScreen());
        assertNull(Display.activeDialog);
        assertTrue(Display.usingGprs);
        screen.handleCommand(1005, null);
        key(-6);
        assertEquals(2, Command.readInt("isGPRS"));
        assertFalse(Display.usingGprs);
    }

    @Test
    public void rememberAccountTogglesBySoftKeyAndCheckbox() throws Exception {
        assertTrue((Boolean) field(screen, "rememberAccount"));
        // Two -2 presses move menuIndex from 0 to 2, the remember row, whose left command label
        // shows the next toggle.
        key(-2);
        key(-2);
        assertEquals(2, field(screen, "menuIndex"));
        assertEquals("Bỏ", screen.leftCommand.label);
        key(-6);
        Thread.sleep(100);
        assertFalse((Boolean) field(screen, "rememberAccount"));
        assertEquals("Nhớ", screen.leftCommand.label);
        // A tap left of the account field at that row toggles the choice back on.
        tap(input("accountField").x - 10, Display.bottomY + 45);
        assertTrue((Boolean) field(screen, "rememberAccount"));
    }

    @Test
    public void registrationValidationMessages() throws Exception {
        key(-7);
        assertEquals("Đăng ký tài khoản mới", ((Command) Display.itemList.items.elementAt(0)).label);
        key(-5);
        assertTrue((Boolean) field(screen, "registerMode"));
        assertEquals("Thôi", screen.softCommand.label);
        // Checked in order: empty account, special character, too short, password mismatch, and
        // finally the rules-agreement prompt for valid input.
        String[][] cases = {
            {"", "", "", "Bạn chưa nhập tên tài khoản"},
            {"ab#cd", "p", "p", "Tài khoản không được có ký tự đặt biệt."},
            {"abc", "p", "p", "Tên tài khoản phải nhiều hơn 5 ký tự"},
            {"abcdef", "p", "q", "Mật khẩu không chính xác."},
            {"abcdef", "p", "p", "Để đăng ký với tên abcdef, bạn phải đồng ý với quy định của trò chơi."},
        };
        for (String[] c : cases) {
            input("accountField").setText(c[0]);
            input("passwordField").setText(c[1]);
            input("confirmField").setText(c[2]);
            key(-6);
            assertEquals(c[3], dialogText());
            Display.clearDialogs();
        }
        // Command 10021 leaves register mode and restores the Menu command.
        screen.handleCommand(10021, null);
        assertFalse((Boolean) field(screen, "registerMode"));
        assertEquals("Menu", screen.softCommand.label);
    }

    @Test
    public void typingMovingBetweenFieldsAndPointer() throws Exception {
        type("Ab1");
        // Typed letters are lowercased in the account field, "Ab1" giving "ab1"; the password
        // keeps case, and -8 deletes its last character.
        assertEquals("ab1", input("accountField").getText());
        key(-2);
        assertTrue(input("passwordField").focused);
        assertFalse(input("accountField").focused);
        type("Pw");
        key(-8);
        assertEquals("P", input("passwordField").getText());
        key(-1);
        assertTrue(input("accountField").focused);
        assertEquals("ab1", input("accountField").getText());
        int offset = (Integer) field(screen, "animOffset");
        Thread.sleep(200);
        // The offset changes over 200 ms, so the screen animates while idle.
        assertTrue(offset != (Integer) field(screen, "animOffset"));
        TextInput password = input("passwordField");
        // A tap inside the password field sets menuIndex 1; a tap at the top-left corner sets 2.
        tap(password.x + 2, password.y + 2);
        assertEquals(1, field(screen, "menuIndex"));
        tap(1, 1);
        assertEquals(2, field(screen, "menuIndex"));
    }
}
