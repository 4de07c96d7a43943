import java.util.Vector;

import javax.microedition.lcdui.Font;

/** A text style (lcdui font and colour) with wrapping and drawing; holds the game's font instances. */
final class Fonts {
    static final Fonts defaultFont = new Fonts(Font.STYLE_PLAIN, 0xFFFFFF);
    static final Fonts fontMessage = new Fonts(Font.STYLE_PLAIN, 0xFFFFFF);
    static final Fonts fontSystem = new Fonts(Font.STYLE_BOLD, 0xFFFF00);
    static final Fonts fontTitle = new Fonts(Font.STYLE_BOLD, 0xFFCC33);
    static final Fonts fontGreen = new Fonts(Font.STYLE_PLAIN, 0x33FF33);
    static final Fonts textFont = new Fonts(Font.STYLE_PLAIN, 0xFFFFFF);
    static final Fonts labelFont = new Fonts(Font.STYLE_PLAIN, 0xFFFFFF);
    static final Fonts buttonFont = new Fonts(Font.STYLE_PLAIN, 0xFFFFFF);
    static final Fonts tipFont = new Fonts(Font.STYLE_PLAIN, 0x808080);
    static final Fonts regular = new Fonts(Font.STYLE_PLAIN, 0xFFFFFF);
    static final Fonts Chat = new Fonts(Font.STYLE_PLAIN, 0xFFFFFF);
    static final Fonts Names = new Fonts(Font.STYLE_BOLD, 0xFFFFFF);
    static final Fonts Descriptions = new Fonts(Font.STYLE_PLAIN, 0xC0C0C0);
    /** lcdui anchors for drawText's anchor 0 (left), 1 (right), 2 (centre); y is the top. */
    private static final int[] ANCHORS = {
        javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT,
        javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.RIGHT,
        javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.HCENTER};
    final Font font;
    final int color;
    /** Height of one line of this font. */
    final int lineHeight;

    Fonts(int style, int color) {
        this.font = Font.getFont(Font.FACE_SYSTEM, style, Font.SIZE_SMALL);
        this.color = color;
        this.lineHeight = font.getHeight();
    }

    int lineHeight() {
        return lineHeight;
    }

    int getWidth(String text) {
        return font.stringWidth(text);
    }

    /** Breaks text into lines no wider than width: at "\n", else at the last space, else inside a word. */
    Vector wrapLines(String text, int width) {
        Vector lines = new Vector();
        String[] paragraphs = Log.split(text, "\n", 0);
        for (int p = 0; p < paragraphs.length; p++) {
            String rest = paragraphs[p];
            while (font.stringWidth(rest) > width && rest.length() > 1) {
                int cut = rest.length() - 1;
                while (cut > 1 && font.stringWidth(rest.substring(0, cut)) > width) {
                    cut--;
                }
                int space = rest.lastIndexOf(' ', cut);
                if (space > 0) {
                    cut = space;
                }
                lines.addElement(rest.substring(0, cut));
                rest = rest.charAt(cut) == ' ' ? rest.substring(cut + 1) : rest.substring(cut);
            }
            lines.addElement(rest);
        }
        return lines;
    }

    /** wrapLines as an array. */
    String[] wrap(String text, int width) {
        Vector lines = wrapLines(text, width);
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** Draws text at x, y (top) aligned by anchor 0 left, 1 right, 2 centre (larger: an lcdui anchor). */
    void drawText(Graphics g, String text, int x, int y, int anchor) {
        g.setFont(font);
        g.setColor(color);
        g.drawString(text, x, y, anchor < 3 ? ANCHORS[anchor] : anchor);
    }

    /** Draws text over a shadow of it in the other font, one pixel down and right. */
    void drawText(Graphics g, String text, int x, int y, int anchor, Fonts other) {
        other.drawText(g, text, x + 1, y + 1, anchor);
        drawText(g, text, x, y, anchor);
    }
}
