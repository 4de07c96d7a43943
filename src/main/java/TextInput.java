import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * A one-line text field drawn on the canvas. Typed key codes become characters (type 3 account:
 * lower-case letters and digits; type 2 password: any printable character, shown as '*');
 * -8/127 deletes. Its view command (fire while focused) or a tap on it opens the phone's own
 * text editor, whose OK puts the edited text back.
 */
final class TextInput implements ScreenListener, CommandListener {
    static MIDlet midlet;
    static Fonts font = Fonts.defaultFont;
    /** True once a letter key arrived, i.e. the phone has a full keyboard. */
    static boolean qwertyKeyboard;
    private static final int MAX_LENGTH = 20;
    String label = "";
    int x, y, width, height;
    boolean focused;
    int inputType;
    int style;
    /** The field as a focus item: firing it opens the text editor. */
    final Command view = new Command("", this, 0, null);
    private String text = "";
    private int blink;
    private TextBox editor;
    private final javax.microedition.lcdui.Command okCommand = new javax.microedition.lcdui.Command("OK", javax.microedition.lcdui.Command.OK, 1);

    void setInputType(int type) {
        inputType = type;
    }

    void setStyle(int style) {
        this.style = style;
    }

    /** Sets the text; null clears it. */
    void setText(String value) {
        text = value == null ? "" : value;
    }

    String getText() {
        return text;
    }

    /** True for the characters an account name may hold: a-z and 0-9. */
    static boolean isAllowedChar(char c) {
        return c >= 'a' && c <= 'z' || c >= '0' && c <= '9';
    }

    /** Appends c if the field's type accepts it (an account lower-cases letters). */
    private void put(char c) {
        if (inputType == 3) {
            c = Character.toLowerCase(c);
            if (!isAllowedChar(c)) {
                return;
            }
        }
        if (c >= 32 && text.length() < MAX_LENGTH) {
            text += c;
        }
    }

    void handleKey(int keyCode) {
        if (keyCode == -8 || keyCode == 127) {
            if (text.length() > 0) {
                text = text.substring(0, text.length() - 1);
            }
        } else if (keyCode >= 32 && keyCode < 127) {
            if (Character.isLowerCase((char) keyCode) || Character.isUpperCase((char) keyCode)) {
                qwertyKeyboard = true;
            }
            put((char) keyCode);
        }
        blink = 0;
    }

    /** Cursor blink; a tap on the field opens the text editor. */
    void update() {
        blink++;
        if (Display.pointerPressed && Display.pointerInRect(x, y, width, height)) {
            handleCommand(view.id, null);
        }
    }

    /** The view command: opens the phone's text editor on this field. */
    public void handleCommand(int id, Object param) {
        editor = new TextBox(label, text, MAX_LENGTH, inputType == 2 ? TextField.PASSWORD : TextField.ANY);
        editor.addCommand(okCommand);
        editor.addCommand(new javax.microedition.lcdui.Command("Cancel", javax.microedition.lcdui.Command.CANCEL, 1));
        editor.setCommandListener(this);
        javax.microedition.lcdui.Display.getDisplay(midlet).setCurrent(editor);
    }

    /** The editor closed: OK keeps the text it holds; then the game canvas is shown again. */
    public void commandAction(javax.microedition.lcdui.Command command, Displayable source) {
        if (command == okCommand) {
            String edited = editor.getString();
            text = "";
            for (int i = 0; i < edited.length(); i++) {
                put(edited.charAt(i));
            }
        }
        editor = null;
        javax.microedition.lcdui.Display.getDisplay(midlet).setCurrent(Display.instance);
    }

    void paint(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(x, y, width, height);
        g.setColor(focused ? 0xFFFFFF : 0x808080);
        g.drawRect(x, y, width, height);
        String shown = text;
        if (inputType == 2) {
            StringBuffer stars = new StringBuffer();
            for (int i = 0; i < text.length(); i++) {
                stars.append('*');
            }
            shown = stars.toString();
        }
        while (font.getWidth(shown) > width - 6) {
            shown = shown.substring(1);
        }
        if (shown.length() == 0 && !focused) {
            Fonts.tipFont.drawText(g, label, x + 3, y + 2, 0);
        } else {
            font.drawText(g, shown, x + 3, y + 2, 0);
        }
        if (focused && blink / 5 % 2 == 0) {
            g.setColor(0xFFFFFF);
            g.fillRect(x + 3 + font.getWidth(shown), y + 2, 1, height - 4);
        }
    }
}
