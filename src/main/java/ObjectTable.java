/**
 * The character list of the account (-28/1): three slots of name, description, kind, cost,
 * height, width, hue and flag, and the character-select screen that lists them (up/down move the
 * cursor; no select-character request exists to send).
 */
final class ObjectTable extends BaseScreen {
    private static ObjectTable instance;

    String[] names = new String[3];
    String[] descriptions = new String[3];
    int[] kinds = new int[3];
    int[] costs = new int[3];
    int[] heights = new int[3];
    int[] widths = new int[3];
    int[] hues = new int[3];
    byte[] flags = new byte[3];
    /** Selected slot; -1 is "none yet" (wrapping menus). */
    int cursor;
    /** Filled slots (the first ones with a name). */
    int count;

    static ObjectTable getInstance() {
        if (instance == null) {
            instance = new ObjectTable();
        }
        return instance;
    }

    /** The list was refilled: counts the filled slots, keeps the cursor on one and shows the list. */
    void reload() {
        count = 0;
        while (count < names.length && names[count] != null) {
            count++;
        }
        if (cursor >= count) {
            cursor = count - 1;
        }
        NothingNinja.setScreen(this);
    }

    void handleKey(int keyCode) {
        if (keyCode == -1 && cursor > 0) {
            cursor--;
        } else if (keyCode == -2 && cursor < count - 1) {
            cursor++;
        }
        super.handleKey(keyCode);
    }

    /** One line per character: name and description, the cursor's marked. */
    void paint(Graphics g) {
        for (int i = 0; i < count; i++) {
            String line = (i == cursor ? "> " : "  ") + names[i] + (descriptions[i] != null ? "  " + descriptions[i] : "");
            Fonts.defaultFont.drawText(g, line, 4, 20 + i * 2 * lineHeight, 0);
        }
        super.paint(g);
    }
}
