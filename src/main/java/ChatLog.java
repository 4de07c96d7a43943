/*
 * Holds one chat tab's text as wrapped lines, keeping only the newest 50; appendText wraps new
 * text at width 160 and scrolls to the end if the view was already there.
 */
import java.util.Vector;

public final class ChatLog {
    public ChatLog(String title, int kind) {
        this.lines = new Vector();
        this.title = title;
        this.kind = kind;
    }

    public ChatLog() {
        this.lines = new Vector();
    }

    public Vector lines;
    public String title;
    public int kind;

    /**
     * Removes from index 0, so the oldest lines go first and the newest 50 stay.
     */
    final void trimLines() {
        while (this.lines.size() > 50) {
            this.lines.removeElementAt(0);
        }
    }

    public final void appendText(String text) {
        boolean atBottom = false;
        // Checked before appending, while lastTabIndex can still equal the old last line.
        if (GameData.autoScroll && TabManager.instance().activeTab() == this) {
            if (GameData.lastTabIndex == this.lines.size() - 1) {
                atBottom = true;
            } else {
                atBottom = false;
            }
        }
        Vector wrapped = Fonts.Chat.wrapLines(text, 160);
        
        for (int index = 0; index < wrapped.size(); ++index) {
            this.lines.addElement(wrapped.elementAt(index));
        }
        if (atBottom) {
            GameData.instance().scrollToEnd();
        }

        this.trimLines();
    }
}
