/**
 * Base of the full-screen views: soft-key commands (left, right, and the focused item on the
 * fire key / centre), the soft-key bar, and defaults for the per-frame hooks.
 */
class BaseScreen {
    /** Height of one line of the default font. */
    static int lineHeight = Fonts.defaultFont.lineHeight;
    /** Command of the left soft key (-6). */
    Command leftCommand;
    /** Command of the right soft key (-7). */
    Command softCommand;
    /** The focused item: a Command fired by the fire key (-5) and drawn as the centre button. */
    Object focusItem;

    /** Called when the screen becomes the current one. */
    void initScreen() {
        Display.resetKeys();
        Display.closeMenus();
    }

    /** Called when the canvas is shown again (e.g. back from the phone's text editor). */
    void onResume() {
        Display.resetKeys();
        Display.refresh();
    }

    /** One frame of animation and logic. */
    void update() {
    }

    /** Draws the soft-key bar: left command, focused command in the middle, right command. */
    void paint(Graphics g) {
        int y = Display.screenHeight - lineHeight - 3;
        if (leftCommand != null) {
            Fonts.buttonFont.drawText(g, leftCommand.label, 3, y, 0, Fonts.tipFont);
        }
        if (focusItem instanceof Command && ((Command) focusItem).label.length() > 0) {
            Fonts.buttonFont.drawText(g, ((Command) focusItem).label, Display.centerX, y, 2, Fonts.tipFont);
        }
        if (softCommand != null) {
            Fonts.buttonFont.drawText(g, softCommand.label, Display.screenWidth - 3, y, 1, Fonts.tipFont);
        }
    }

    /** A key event: -6 fires the left command, -7 the right one, -5 the focused item. */
    void handleKey(int keyCode) {
        Command command = keyCode == -6 ? leftCommand : keyCode == -7 ? softCommand
                : keyCode == -5 && focusItem instanceof Command ? (Command) focusItem : null;
        if (command != null) {
            command.fire();
        }
    }

    /** Per-frame input: a tap on the left, middle or right third of the soft-key bar. */
    void handleInput() {
        int third = Display.screenWidth / 3;
        int barY = Display.screenHeight - lineHeight - 6;
        if (!Display.pointerPressed) {
            return;
        }
        if (Display.pointerInRect(0, barY, third, lineHeight + 6)) {
            handleKey(-6);
        } else if (Display.pointerInRect(third, barY, third, lineHeight + 6)) {
            handleKey(-5);
        } else if (Display.pointerInRect(third * 2, barY, third + 1, lineHeight + 6)) {
            handleKey(-7);
        }
    }

    /** The connection to the server was lost: say so; OK goes back to the login screen. */
    void showConnectionLost() {
        Display.showMessage("Mất kết nối với máy chủ.", 8884);
    }
}
