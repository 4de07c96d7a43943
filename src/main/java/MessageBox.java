/**
 * A short popup message (world chat while the chat view is hidden, server notes, coin count),
 * shown in the middle of the screen for a number of frames.
 */
public final class MessageBox {
    public static String[] lines;
    public static Fonts font;
    public static int framesLeft;

    private MessageBox() {
    }

    /** Replaces the popup with text in font, shown for that many frames. */
    public static void show(String text, int frames, Fonts f) {
        font = f;
        lines = f.wrap(text, Display.screenWidth - 28);
        framesLeft = frames;
    }

    public static boolean isOpen() {
        return framesLeft > 0;
    }

    /** Draws the popup while it lasts and counts one frame off. */
    public static void paint(Graphics g) {
        if (framesLeft > 0) {
            DialogBox.drawBox(g, null, lines, font, Display.screenHeight / 2 - lines.length * font.lineHeight() / 2);
            framesLeft--;
        }
    }
}
