import java.util.Vector;

/**
 * Speech of a player (over its head) or of the NPC being talked to (a box at the bottom of the
 * screen). An NPC text of several pages is the current speech: its "Tiếp" command (8000) turns
 * the page, and the last page drops the command.
 */
public final class Speech implements ScreenListener {
    /** Shown speeches (Speech), one per owner. */
    public static final Vector all = new Vector();
    /** The paged NPC speech, or null. */
    public static Speech current;

    /** Speaker: a Player or a Monster. */
    public Object owner;
    public String text;
    public int framesLeft;
    /** Index of the page shown, in lines. */
    public int state;
    /** Pages of a paged speech, or null. */
    public String[] lines;
    /** The next-page command while more pages follow, or null. */
    public Command action;

    /** Shows text for owner during that many frames, replacing the owner's earlier speech. */
    public static Speech say(String text, int frames, Object owner) {
        for (int i = all.size() - 1; i >= 0; i--) {
            Speech old = (Speech) all.elementAt(i);
            if (old.owner == owner) {
                all.removeElementAt(i);
                if (old == current) {
                    current = null;
                }
            }
        }
        Speech s = new Speech();
        s.owner = owner;
        s.text = text;
        s.framesLeft = frames;
        all.addElement(s);
        return s;
    }

    /** Command 8000: shows the next page of the current speech; past the last page it ends. */
    public static void nextPage() {
        Speech s = current;
        if (s == null) {
            return;
        }
        if (s.lines == null || ++s.state >= s.lines.length) {
            all.removeElement(s);
            current = null;
            return;
        }
        s.text = s.lines[s.state];
        s.framesLeft = 1000;
        if (s.state == s.lines.length - 1) {
            s.action = null;
        }
    }

    public void handleCommand(int commandId, Object param) {
        if (commandId == 8000) {
            nextPage();
        }
    }

    public static boolean isOpen() {
        return !all.isEmpty();
    }

    /**
     * Draws each speech (player speech above the player on the map view, NPC speech in a box
     * at the bottom with the next-page label) and counts one frame off; spent speeches go.
     */
    public static void paint(Graphics g) {
        for (int i = all.size() - 1; i >= 0; i--) {
            Speech s = (Speech) all.elementAt(i);
            Fonts font = Fonts.defaultFont;
            if (s.owner instanceof Player && !(s.owner instanceof Monster)) {
                Player p = (Player) s.owner;
                String[] rows = font.wrap(s.text, 100);
                int y = p.y - GameData.camY - p.height - 4 - rows.length * font.lineHeight();
                for (int k = 0; k < rows.length; k++) {
                    font.drawText(g, rows[k], p.x - GameData.camX, y + k * font.lineHeight(), 2);
                }
            } else {
                String[] rows = font.wrap(s.text, Display.screenWidth - 28);
                int y = Display.screenHeight - 36 - (rows.length + 1) * font.lineHeight();
                y = DialogBox.drawBox(g, null, rows, font, y);
                if (s.action != null) {
                    font.drawText(g, s.action.label, Display.screenWidth - 14, y + 2, 1);
                }
            }
            if (--s.framesLeft <= 0) {
                all.removeElementAt(i);
                if (s == current) {
                    current = null;
                }
            }
        }
    }
}
