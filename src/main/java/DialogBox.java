/**
 * The game's static text dialog (a server or tutorial text over the map), shown until closed.
 * Also holds the plain framed-box drawing the other message helpers share.
 */
public final class DialogBox {
    /** Text of the dialog; "" shows nothing. */
    public static String text = "";
    public static boolean visible;

    private DialogBox() {
    }

    /** Sets the text and opens the dialog. */
    public static void show(String s) {
        text = s;
        open();
    }

    /** Opens the dialog again with its last text. */
    public static void open() {
        visible = true;
    }

    public static void close() {
        visible = false;
    }

    public static boolean isOpen() {
        return visible;
    }

    public static void paint(Graphics g) {
        if (visible && text.length() > 0) {
            drawBox(g, null, Fonts.defaultFont.wrap(text, Display.screenWidth - 28), Fonts.defaultFont, Display.screenHeight / 3);
        }
    }

    /**
     * Draws a dark framed box across the screen at y: the title (if any) centred on the first
     * line, then the lines. Returns the y just below the box.
     */
    static int drawBox(Graphics g, String title, String[] lines, Fonts font, int y) {
        int lh = font.lineHeight();
        int h = (lines.length + (title == null ? 0 : 1)) * lh + 8;
        g.setColor(0x202040);
        g.fillRect(10, y, Display.screenWidth - 20, h);
        g.setColor(0xFFFFFF);
        g.drawRect(10, y, Display.screenWidth - 21, h - 1);
        int ty = y + 4;
        if (title != null) {
            font.drawText(g, title, Display.screenWidth / 2, ty, 2);
            ty += lh;
        }
        for (int i = 0; i < lines.length; i++) {
            font.drawText(g, lines[i], 14, ty + i * lh, 0);
        }
        return y + h;
    }
}
