import java.util.Vector;

/**
 * The chat tabs. A tab is a ChatLog whose title is its owner (a channel name, or the sender of
 * private messages) and whose kind is one of KIND_*.
 */
public final class TabManager {
    public static final int KIND_PUBLIC = 0;
    public static final int KIND_WORLD = 1;
    public static final int KIND_PARTY = 2;
    public static final int KIND_PRIVATE = 3;
    public static final int KIND_CLAN = 4;

    private static TabManager instance;

    /** A tab got a message the player has not seen. */
    public static boolean unread;
    /** The shown tab must not change by itself (private messages do not switch to their tab). */
    public static boolean chatLocked;
    /** The chat view is on screen. */
    public static boolean chatVisible;

    /** Tabs (ChatLog), in creation order. */
    public final Vector tabs = new Vector();
    /** Index of the shown tab in tabs. */
    public int selected;

    public static TabManager getInstance() {
        if (instance == null) {
            instance = new TabManager();
        }
        return instance;
    }

    public static TabManager instance() {
        return getInstance();
    }

    /** Index of the tab titled title, or -1. */
    public int indexOf(String title) {
        for (int i = 0; i < tabs.size(); i++) {
            if (((ChatLog) tabs.elementAt(i)).title.equals(title)) {
                return i;
            }
        }
        return -1;
    }

    /** Appends "sender: text" to the tab titled title, creating the tab if it is missing. */
    public void addEntry(String title, String sender, String text) {
        int index = indexOf(title);
        ChatLog tab;
        if (index >= 0) {
            tab = (ChatLog) tabs.elementAt(index);
        } else {
            tab = new ChatLog(title, kindOf(title));
            tabs.addElement(tab);
        }
        tab.appendText(sender + ": " + text);
    }

    /** The kind of a tab from its title: a channel name, else a private tab. */
    static int kindOf(String title) {
        if (title.equals("Công cộng")) {
            return KIND_PUBLIC;
        }
        if (title.equals("Kênh thế giới")) {
            return KIND_WORLD;
        }
        if (title.equals("Chung nhóm")) {
            return KIND_PARTY;
        }
        if (title.equals("Gia tộc")) {
            return KIND_CLAN;
        }
        return KIND_PRIVATE;
    }

    /** Shows the tab titled title, if there is one. */
    public void select(String title) {
        int index = indexOf(title);
        if (index >= 0) {
            selected = index;
        }
    }

    /** The shown tab, or null while there is none. */
    public ChatLog currentTab() {
        return selected < tabs.size() ? (ChatLog) tabs.elementAt(selected) : null;
    }

    public ChatLog activeTab() {
        return currentTab();
    }
}
