import java.util.Vector;

/**
 * A pop-up menu of Commands above the soft-key bar. Up/down move the selection (wrapping when
 * Display.menuWrap is set), fire or the left soft key picks, the right soft key closes; a tap picks
 * the row under it and a tap outside closes. Picking hides the list, then fires the command.
 */
final class ItemList {
    Vector items = new Vector();
    int selectedIndex;
    /** False while a pick is being handled: the list then takes no input. */
    boolean enabled = true;
    boolean visible;
    private int boxX, boxY, boxW, first;
    private final int rowHeight = BaseScreen.lineHeight + 4;

    /** Shows the given Commands with the first one selected. */
    void setItems(Vector commands) {
        items = commands;
        selectedIndex = 0;
        enabled = true;
        visible = true;
        Display.refresh();
    }

    private void pick() {
        if (selectedIndex >= 0 && selectedIndex < items.size()) {
            visible = false;
            ((Command) items.elementAt(selectedIndex)).fire();
        }
    }

    void handleKey(int keyCode) {
        int count = items.size();
        if (!enabled || count == 0) {
            return;
        }
        if (keyCode == -1 || keyCode == -2) {
            selectedIndex += keyCode == -1 ? -1 : 1;
            if (Display.menuWrap) {
                selectedIndex = (selectedIndex + count) % count;
            } else {
                selectedIndex = selectedIndex < 0 ? 0 : selectedIndex >= count ? count - 1 : selectedIndex;
            }
        } else if (keyCode == -5 || keyCode == -6) {
            pick();
        } else if (keyCode == -7) {
            visible = false;
        }
    }

    void handlePointer(int x, int y) {
        if (!enabled) {
            return;
        }
        if (x < boxX || x >= boxX + boxW || y < boxY) {
            visible = false;
        } else if ((y - boxY - 3) / rowHeight + first < items.size()) {
            selectedIndex = (y - boxY - 3) / rowHeight + first;
            pick();
        }
    }

    void paint(Graphics g) {
        if (!visible) {
            return;
        }
        int count = items.size();
        int shown = Math.min(count, (Display.screenHeight - 40) / rowHeight);
        first = Math.max(0, Math.min(selectedIndex - shown + 1, count - shown));
        boxW = 80;
        for (int i = 0; i < count; i++) {
            boxW = Math.max(boxW, Fonts.textFont.getWidth(((Command) items.elementAt(i)).label) + 16);
        }
        boxW = Math.min(boxW, Display.screenWidth - 6);
        boxX = 3;
        boxY = Display.screenHeight - BaseScreen.lineHeight - 12 - shown * rowHeight;
        Painter.drawFrame(boxX, boxY, boxW, shown * rowHeight + 6, g);
        for (int i = 0; i < shown; i++) {
            int y = boxY + 3 + i * rowHeight;
            if (first + i == selectedIndex) {
                g.setColor(0x996600);
                g.fillRect(boxX + 3, y, boxW - 6, rowHeight);
            }
            Fonts.textFont.drawText(g, ((Command) items.elementAt(first + i)).label, boxX + 8, y + 2, 0);
        }
    }
}
