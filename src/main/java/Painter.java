/** Plain drawing of the shared widgets: framed panels and check boxes. */
final class Painter {

    /** Draws a filled panel with a double border. */
    static void drawFrame(int x, int y, int w, int h, Graphics g) {
        g.setColor(0x122038);
        g.fillRect(x, y, w, h);
        g.setColor(0x7088C0);
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(0x34507C);
        g.drawRect(x + 2, y + 2, w - 5, h - 5);
    }

    /** Draws a 10-pixel check box, yellow when focused, with a filled square when checked. */
    static void drawCheckbox(Graphics g, int x, int y, boolean checked, boolean focused) {
        g.setColor(focused ? 0xFFFF00 : 0xFFFFFF);
        g.drawRect(x, y, 10, 10);
        if (checked) {
            g.fillRect(x + 3, y + 3, 5, 5);
        }
    }

    /** The screen shown now. */
    static BaseScreen getScreen() {
        return Display.screen;
    }
}
