import javax.microedition.lcdui.Image;

/** The project's drawing surface: a wrapper around the lcdui Graphics the canvas is given. */
final class Graphics {
    /** Drawing scale of the client (1 = no scaling); sent to the server in the device info. */
    static int scaleLevel = 1;
    /** The wrapped lcdui graphics, replaced on every paint. */
    javax.microedition.lcdui.Graphics g;

    Graphics(javax.microedition.lcdui.Graphics g) {
        this.g = g;
    }

    void setColor(int rgb) {
        g.setColor(rgb);
    }

    void setFont(javax.microedition.lcdui.Font font) {
        g.setFont(font);
    }

    void fillRect(int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    void drawRect(int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }

    void fillArc(int x, int y, int w, int h, int start, int angle) {
        g.fillArc(x, y, w, h, start, angle);
    }

    /** Draws an image; anchor is an lcdui anchor (3 = centred both ways). */
    void drawImage(Image image, int x, int y, int anchor) {
        g.drawImage(image, x, y, anchor);
    }

    void drawString(String text, int x, int y, int anchor) {
        g.drawString(text, x, y, anchor);
    }
}
