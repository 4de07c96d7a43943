/**
 * A modal box over the lower part of the screen, above the soft-key bar: optional title, wrapped text lines and up to three buttons
 * (left, centre, right). Left/right move the selection, fire picks it, the soft keys pick the
 * left/right button; a tap picks the button under it. Picking closes the box, then fires.
 */
class Dialog extends BaseScreen {
    String title;
    String[] lines = new String[0];
    Command leftButton;
    Command centerButton;
    Command rightButton;
    /** Index of the selected button among the non-null ones. */
    int selected;
    private int boxX, boxY, boxW, buttonY;

    /** Shows text with up to three buttons and makes this the active dialog. */
    void show(String text, Command left, Command center, Command right) {
        title = null;
        lines = Fonts.textFont.wrap(text, width() - 12);
        leftButton = left;
        centerButton = center;
        rightButton = right;
        selected = 0;
        Display.activeDialog = this;
        Display.refresh();
    }

    /** Shows text with one button (or none when command is null), selected index given. */
    void show(String text, Command command, int selected) {
        show(text, null, command, null);
        this.selected = selected;
    }

    /** Takes this box off the screen. */
    void close() {
        if (Display.activeDialog == this) {
            Display.activeDialog = null;
        }
        if (Display.activeScreen == this) {
            Display.activeScreen = null;
        }
        Display.refresh();
    }

    private static int width() {
        return Display.screenWidth > 240 ? 220 : Display.screenWidth - 20;
    }

    private int buttonCount() {
        return (leftButton != null ? 1 : 0) + (centerButton != null ? 1 : 0) + (rightButton != null ? 1 : 0);
    }

    private Command button(int index) {
        Command[] all = {leftButton, centerButton, rightButton};
        for (int i = 0; i < 3; i++) {
            if (all[i] != null && index-- == 0) {
                return all[i];
            }
        }
        return null;
    }

    private void pick(Command command) {
        if (command != null) {
            close();
            command.fire();
        }
    }

    void handleKey(int keyCode) {
        int count = buttonCount();
        if (count == 0) {
            return;
        }
        if (keyCode == -3 || keyCode == -4) {
            selected = (selected + (keyCode == -3 ? count - 1 : 1)) % count;
        } else if (keyCode == -6 && leftButton != null) {
            pick(leftButton);
        } else if (keyCode == -7 && rightButton != null) {
            pick(rightButton);
        } else if (keyCode == -5 || keyCode == -6 || keyCode == -7) {
            pick(button(selected));
        }
    }

    /** A tap: picks the button under (x, y). */
    void handlePointer(int x, int y) {
        int count = buttonCount();
        if (count > 0 && y >= buttonY && y < buttonY + lineHeight + 6 && x >= boxX && x < boxX + boxW) {
            pick(button((x - boxX) * count / boxW));
        }
    }

    void paint(Graphics g) {
        int count = buttonCount();
        boxW = width();
        int rows = lines.length + (title != null ? 1 : 0);
        int boxH = 12 + rows * lineHeight + (count > 0 ? lineHeight + 10 : 0);
        boxX = (Display.screenWidth - boxW) / 2;
        boxY = Display.screenHeight - boxH - lineHeight - 8;
        Painter.drawFrame(boxX, boxY, boxW, boxH, g);
        int y = boxY + 6;
        if (title != null) {
            Fonts.fontTitle.drawText(g, title, Display.centerX, y, 2);
            y += lineHeight;
        }
        for (int i = 0; i < lines.length; i++, y += lineHeight) {
            Fonts.textFont.drawText(g, lines[i], Display.centerX, y, 2);
        }
        buttonY = y + 2;
        for (int i = 0; i < count; i++) {
            int x = boxX + 4 + i * (boxW - 8) / count;
            int w = (boxW - 8) / count - 4;
            g.setColor(i == selected ? 0x996600 : 0x334466);
            g.fillRect(x, buttonY, w, lineHeight + 4);
            g.setColor(0xCCCCCC);
            g.drawRect(x, buttonY, w, lineHeight + 4);
            Fonts.buttonFont.drawText(g, button(i).label, x + w / 2, buttonY + 2, 2);
        }
    }
}
