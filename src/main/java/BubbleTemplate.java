import javax.microedition.lcdui.Image;

/** A mob template from the map data part, with the images the server sends for it. */
public final class BubbleTemplate {
    public byte type;
    public String name;
    public int value;
    public byte width;
    public byte height;
    public Image[] images;
}
