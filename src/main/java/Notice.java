/**
 * A titled notice at the top of the screen (e.g. the zone name and number on entering a map),
 * shown for a number of frames or until closed.
 */
public final class Notice {
    public static String title;
    public static String body;
    public static int framesLeft;

    private Notice() {
    }

    public static void show(String t, String b, int frames) {
        title = t;
        body = b;
        framesLeft = frames;
    }

    public static void close() {
        framesLeft = 0;
    }

    public static boolean isOpen() {
        return framesLeft > 0;
    }

    /** Draws the notice while it lasts and counts one frame off. */
    public static void paint(Graphics g) {
        if (framesLeft > 0) {
            DialogBox.drawBox(g, title, Fonts.defaultFont.wrap(body, Display.screenWidth - 28), Fonts.defaultFont, 24);
            framesLeft--;
        }
    }
}
