import java.util.Vector;

/**
 * The system chat box: the latest system lines at the bottom of the game screen. Each message
 * is wrapped and shown for the number of frames it was given, in its own font.
 */
public final class ChatBox {
    private static final int MAX_LINES = 5;

    /** One shown line. */
    static final class Line {
        String text;
        Fonts font;
        int framesLeft;
    }

    /** Shown lines (Line), oldest first. */
    public static final Vector lines = new Vector();

    private ChatBox() {
    }

    public static void addMessage(String text) {
        addMessage(text, 20, Fonts.defaultFont);
    }

    /** Adds text, wrapped to the screen width, for that many frames; the oldest lines go first. */
    public static void addMessage(String text, int frames, Fonts font) {
        String[] wrapped = font.wrap(text, Display.screenWidth - 8);
        for (int i = 0; i < wrapped.length; i++) {
            Line line = new Line();
            line.text = wrapped[i];
            line.font = font;
            line.framesLeft = frames;
            lines.addElement(line);
        }
        while (lines.size() > MAX_LINES) {
            lines.removeElementAt(0);
        }
    }

    public static boolean isOpen() {
        return !lines.isEmpty();
    }

    /** Draws the lines above the soft keys and counts one frame off each; spent lines go. */
    public static void paint(Graphics g) {
        int y = Display.screenHeight - 20;
        for (int i = lines.size() - 1; i >= 0; i--) {
            Line line = (Line) lines.elementAt(i);
            y -= line.font.lineHeight();
            line.font.drawText(g, line.text, 4, y, 0);
            if (--line.framesLeft <= 0) {
                lines.removeElementAt(i);
            }
        }
    }
}
