/** A dialog built field by field: head (title) and body text items, wrapped body lines and two buttons. */
final class TextLayout extends Dialog {
    final TextInput head = new TextInput();
    final TextInput body = new TextInput();
    /** Number of wrapped body lines. */
    int lineCount;

    void paint(Graphics g) {
        title = head.getText().length() > 0 ? head.getText() : null;
        if (body.getText().length() > 0) {
            lines = Fonts.textFont.wrap(body.getText(), Display.screenWidth - lineHeight * 3);
        }
        super.paint(g);
    }
}
