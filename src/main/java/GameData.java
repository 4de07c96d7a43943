import java.io.IOException;
import java.util.Vector;

/**
 * The game state and the in-game screen. The static members hold what the server sent: other
 * players, mobs (bubbles), NPCs (monsters), ground items (regions) and objects (readers), party,
 * friends, item lists, the data-part versions and tables. The one instance ({@link #current()})
 * is the in-game screen: a text panel, the trade, details and status state, floating texts, and a
 * plain picture of the map and who is on it. {@link GameState} is this class under another name.
 */
class GameData extends Screen {
    /** The in-game screen; null until first asked for (LoginScreen drops it). */
    static GameData session;

    // Versions of the four data parts: the client's start from the stored version records.
    static byte clientDataVersion = storedVersion("dataVersion");
    static byte clientMapVersion = storedVersion("mapVersion");
    static byte clientSkillVersion = storedVersion("skillVersion");
    static byte clientItemVersion = storedVersion("itemVersion");
    static byte serverDataVersion;
    static byte serverMapVersion;
    static byte serverSkillVersion;
    static byte serverItemVersion;

    // Tables of the "data" part.
    static byte[][] spriteData;
    static byte[][] spriteMasks;
    static long[] keys;
    static int[] offsets;
    static int[] lengths;
    static int[] widths;
    static int[] heights;
    /** Animation frames, indexed by the frame byte of -4/54/55. */
    static int[] frames;
    static int[] delays;
    static int[] indices;
    static int[] ids;
    static int[] costs;
    static int[] values;
    /** Class skill trees of the "skill" part. */
    static MapEntry[] maps;
    /** The class table under the names the player messages index it by (set from maps by applySkills). */
    static MapEntry[] mapTypes, hairStyles, skins;

    // Who and what is on the map.
    static Vector players = new Vector();
    static Vector bubbles = new Vector();
    static Vector monsters = new Vector();
    static Vector regions = new Vector();
    static Vector readers = new Vector();
    static Player localPlayer;
    static Player selectedPlayer;

    // Party, clan, friends.
    static Vector records = new Vector();
    static Vector roster = new Vector();
    static Vector itemSlots = new Vector();
    static Vector contacts = new Vector();
    static Vector blacklist = new Vector();
    static Vector friendList = new Vector();
    static Vector enemyList = new Vector();

    // Item lists by list type (-30 sub 26 and readItemInfo), trade and upgrade cards.
    static Card[] cardsType2, cardsType6, cardsType7, cardsType8, cardsType9, cardsType14, cardsType15,
            cardsType16, cardsType17, cardsType18, cardsType19, cardsType20, cardsType21, cardsType22,
            cardsType23, cardsType24, cardsType25, cardsType26, cardsType27, cardsType28, cardsType29,
            cardsType30, cardsType32;
    static Card[] offers;
    static Card[] wares;
    static Card[] shopSlots;
    static Card[] recipes;
    static Card activeCard;
    static Card cursorCard;
    /** Sums of the counts of the bag's category-16 and category-17 cards. */
    static int gold;
    static int silver;

    // Screen and chat state.
    /** Titles of server screens; no message fills it (indexes 53 and 66 are read). */
    static String[] texts = new String[67];
    static String screenTitle;
    static int screenStep;
    static boolean screenOpen;
    static int pendingSelection;
    static boolean chatOn;
    static boolean friendMode;
    static boolean autoScroll = true;
    static int lastTabIndex;
    static boolean hasVci;
    static int frameTicks;
    static int screenHeight;
    static boolean paused;
    /** Skill-layout blobs the server keeps for the character (-30 sub 61). */
    static byte[] kSkill;
    static byte[] oSkill;
    static byte[] cSkill;

    /** Top-left pixel of the map part on screen. */
    static int camX;
    static int camY;
    /** Floating texts: {text, {x, y, dx, dy, style, ticks left}}. */
    private static final Vector floats = new Vector();
    private static final int FLOAT_TICKS = 20;
    private static final int MAX_LEVEL = 127;
    /** How near (in pixels) an NPC must stand for fire to talk to it. */
    private static final int NPC_REACH = 2 * Zone.TILE;
    /** Pixels a ground item moves toward its target per frame, on each axis. */
    private static final int REGION_STEP = 6;
    /** Key that opens and closes the chat view. */
    static final int CHAT_KEY = javax.microedition.lcdui.Canvas.KEY_NUM0;
    private static final int LINES = 0;
    private static final int DETAILS = 1;
    private static final int TRADE = 2;

    // Instance (screen) state.
    int linkedPartner = -1;
    int previousPartner = -1;
    int tradeMoney;
    int offerCount;
    int phase;
    int tutorialStep;
    int timerEnd;
    int pingValue;
    int pingTime;
    int scrollOffset;
    int scrollIndex;
    String logText = "";
    String statusText = "";
    ItemType[] itemTypes;
    OptionName[] nameEntries;
    String title;
    Vector lines = new Vector();
    int selected;
    int panel;
    int rows = 1;

    GameData() {
    }

    static GameData current() {
        if (session == null) {
            session = new GameData();
        }
        return session;
    }

    static GameData getInstance() { return current(); }

    static GameData currentScreen() { return current(); }

    static GameData instance() { return current(); }

    static GameData session() { return current(); }

    /** The version byte stored under key by the -28 update cases, or -1 when none is. */
    private static byte storedVersion(String key) {
        byte[] record = Command.load(key);
        return record == null || record.length == 0 ? -1 : record[0];
    }

    /** The other player with this id, or null. */
    static Player findPlayer(int id) {
        for (int i = 0; i < players.size(); i++) {
            Player player = (Player) players.elementAt(i);
            if (player != null && player.id == id) {
                return player;
            }
        }
        return null;
    }

    static Player findPlayer(Integer id) { return findPlayer(id.intValue()); }

    /** The ground object with this id, or null. */
    static ByteReader findReader(int id) {
        for (int i = 0; i < readers.size(); i++) {
            ByteReader reader = (ByteReader) readers.elementAt(i);
            if (reader.id == id) {
                return reader;
            }
        }
        return null;
    }

    /** Shows text at map pixel (x, y) moving by (dx, dy) per tick for a short while. */
    static void floatText(String text, int x, int y, int dx, int dy, int style) {
        floats.addElement(new Object[] {text, new int[] {x, y, dx, dy, style, FLOAT_TICKS}});
    }

    static void showFloatText(String text, int x, int y, int dx, int dy, int style) { floatText(text, x, y, dx, dy, style); }

    /**
     * Experience balance at which level n ends (level n + 1 starts): going from level k to k + 1
     * takes 100 * k^2, so levelExp(n) = 100 * n(n + 1)(2n + 1) / 6; levelExp(0) = 0.
     */
    static long levelExp(int level) {
        long n = level < 0 ? 0 : level;
        return 100L * n * (n + 1) * (2 * n + 1) / 6;
    }

    /** Sets the local player's level from the experience balance: 1 + the levels it completes. */
    static void updateExp(long balance) {
        int level = 1;
        while (level < MAX_LEVEL && balance >= levelExp(level)) {
            level++;
        }
        Player.current().level = (byte) level;
    }

    static void setGold(long balance) { updateExp(balance); }

    /** A new character: the map, party, clan list, item lists and sums start empty. */
    static void reset() {
        resetGame();
        regions.removeAllElements();
        records.removeAllElements();
        roster.removeAllElements();
        itemSlots.removeAllElements();
        cardsType2 = cardsType6 = cardsType7 = cardsType8 = cardsType9 = cardsType14 = cardsType15 = null;
        cardsType16 = cardsType17 = cardsType18 = cardsType19 = cardsType20 = cardsType21 = null;
        cardsType22 = cardsType23 = cardsType24 = cardsType25 = cardsType26 = cardsType27 = null;
        cardsType28 = cardsType29 = cardsType30 = cardsType32 = null;
        offers = wares = shopSlots = recipes = null;
        activeCard = cursorCard = null;
        gold = silver = 0;
        selectedPlayer = null;
        screenOpen = false;
    }

    /** Leaving a map: its players, mobs, NPCs, objects and floating texts go; ground items stay. */
    static void resetGame() {
        players.removeAllElements();
        bubbles.removeAllElements();
        monsters.removeAllElements();
        readers.removeAllElements();
        floats.removeAllElements();
        ByteReader.nextId = 0;
    }

    static void refreshScreen() {
        current().relayout();
    }

    /** Keeps the local player in the middle of the screen, within the map. */
    static void updateMap() {
        Player me = Player.current();
        camX = Math.max(0, Math.min(me.x - Display.screenWidth / 2, Zone.mapWidth * Zone.TILE - Display.screenWidth));
        camY = Math.max(0, Math.min(me.y - Display.screenHeight / 2, Zone.mapHeight * Zone.TILE - Display.screenHeight));
    }

    /** The "data" part is in place: the screen is laid out again with it. */
    static void applyData() {
        refreshScreen();
    }

    /** The "map" part (map names, NPC and mob templates) is in place. */
    static void applyMap() {
        refreshScreen();
    }

    /** The "skill" part is in place: its class table is the one the player messages index. */
    static void applySkills() {
        mapTypes = hairStyles = skins = maps;
        refreshScreen();
    }

    /** A newly learned skill becomes the selected one when none is. */
    static void applySkill(SkillLevel skill) {
        if (Player.current().selectedSkill == null) {
            Player.current().selectedSkill = skill;
        }
    }

    /** Drops what was kept for the last character (skill layouts, viewed player, floating texts). */
    static void clearCaches() {
        kSkill = oSkill = cSkill = null;
        selectedPlayer = null;
        floats.removeAllElements();
    }

    static void loadKSkill(byte[] data) { kSkill = data; }

    static void loadOSkill(byte[] data) { oSkill = data; }

    static void loadCSkill(byte[] data) { cSkill = data; }

    /** Lists the NPC's answer options on the screen. */
    static void showSpeech(String[] options, Player npc) {
        GameData screen = current();
        screen.clearScreen();
        screen.title = npc.name;
        for (int i = 0; i < options.length; i++) {
            screen.lines.addElement(options[i]);
        }
        screenOpen = true;
        screen.relayout();
    }

    static void setPaused(boolean pause) {
        paused = pause;
    }

    /** Starts or ends loading a map; the end also resumes the game. */
    static void setBusy(boolean busy) {
        Display.loading = busy;
        Display.busy = busy;
        if (!busy) {
            paused = false;
        }
    }

    static boolean hasOpenScreen() {
        return screenOpen;
    }

    /** Closes what the screen shows: text panel, speech, details or trade. */
    void clearScreen() {
        lines.removeAllElements();
        title = null;
        panel = LINES;
        selected = 0;
        scrollIndex = 0;
        screenOpen = false;
    }

    /** Adds text to the panel (a new title when given); wrapped to the screen or split at "\n". */
    void addLine(String newTitle, String text, boolean wrap) {
        if (newTitle != null) {
            title = newTitle;
        }
        String[] parts = wrap ? Fonts.defaultFont.wrap(text, Display.screenWidth - 20) : ByteReader.split(text, "\n");
        for (int i = 0; i < parts.length; i++) {
            lines.addElement(parts[i]);
        }
        panel = LINES;
        screenOpen = true;
        relayout();
    }

    void select(int index) {
        selected = index;
        relayout();
    }

    /** The rest of the message, one panel line per string. */
    void readPacket(Packet packet) throws IOException {
        while (packet.stream.available() > 0) {
            addLine(null, packet.stream.readUTF(), false);
        }
    }

    void showTrade() {
        panel = TRADE;
        screenOpen = true;
        relayout();
    }

    /** Shows {@link #selectedPlayer}'s details (they are read after this call). */
    void loadDetails() {
        panel = DETAILS;
        screenOpen = true;
        relayout();
    }

    /** Fits the panel to the screen and keeps the selected line in view. */
    void relayout() {
        rows = Math.max(1, (screenHeight > 0 ? screenHeight : Display.screenHeight) / lineHeight - 3);
        selected = Math.max(0, Math.min(selected, lines.size() - 1));
        if (selected < scrollIndex) {
            scrollIndex = selected;
        } else if (selected >= scrollIndex + rows) {
            scrollIndex = selected - rows + 1;
        }
    }

    void redraw() { relayout(); }

    void refresh() { relayout(); }

    void refreshItems() { relayout(); }

    void updateStatus() { relayout(); }

    void updateRecords() { relayout(); }

    void reorderRecords() { updateRecords(); }

    void updateRoster() { relayout(); }

    /** A zone was loaded: this screen becomes the shown one, its view and panel fitted to the zone. */
    void loadCache() {
        updateMap();
        relayout();
        if (Display.screen != this) {
            NothingNinja.setScreen(this);
        }
    }

    /** The chat view follows the last line of the active tab. */
    void scrollToEnd() {
        ChatLog tab = TabManager.instance().activeTab();
        if (tab != null) {
            lastTabIndex = tab.lines.size() - 1;
        }
    }

    /** The nearest NPC within reach of the own character, or null. */
    static Monster nearestNpc() {
        Player me = Player.current();
        Monster nearest = null;
        int best = NPC_REACH * NPC_REACH + 1;
        for (int i = 0; i < monsters.size(); i++) {
            Monster npc = (Monster) monsters.elementAt(i);
            int dx = npc.x - me.x;
            int dy = npc.y - me.y;
            if (dx * dx + dy * dy < best) {
                best = dx * dx + dy * dy;
                nearest = npc;
            }
        }
        return nearest;
    }

    /**
     * Fire with no dialog or speech open talks to the nearest NPC within reach (no request is sent).
     * The chat key opens and closes the chat view; while it is open, left and right change the
     * tab and up and down move its last shown line.
     */
    void handleKey(int keyCode) {
        super.handleKey(keyCode);
        ChatLog tab = TabManager.instance().activeTab();
        if (keyCode == CHAT_KEY) {
            TabManager.chatVisible = !TabManager.chatVisible;
            if (TabManager.chatVisible) {
                TabManager.unread = false;
                scrollToEnd();
            }
        } else if (TabManager.chatVisible && (keyCode == -3 || keyCode == -4)) {
            TabManager tabs = TabManager.instance();
            tabs.selected = Math.max(0, Math.min(tabs.tabs.size() - 1, tabs.selected + (keyCode == -3 ? -1 : 1)));
            scrollToEnd();
        } else if (TabManager.chatVisible && tab != null && (keyCode == -1 || keyCode == -2)) {
            lastTabIndex = Math.max(0, Math.min(tab.lines.size() - 1, lastTabIndex + (keyCode == -1 ? -1 : 1)));
        } else if (keyCode == -5 && !(focusItem instanceof Command) && !DialogBox.isOpen() && !Speech.isOpen()) {
            Monster npc = nearestNpc();
            if (npc != null) {
                Player.current().monster = npc;
            }
        }
    }

    /** Besides the soft-key bar, a tap on an NPC's mark talks to that NPC. */
    void handleInput() {
        super.handleInput();
        for (int i = 0; Display.pointerPressed && i < monsters.size(); i++) {
            Monster npc = (Monster) monsters.elementAt(i);
            if (Display.pointerInRect(npc.x - camX - 8, npc.y - camY - 11, 16, 16)) {
                Player.current().monster = npc;
            }
        }
    }

    /**
     * One frame: floating texts move and fade, ground items step toward their targets, the view
     * follows the player; the left soft key turns the NPC's speech.
     */
    public void update() {
        leftCommand = Speech.current != null ? Speech.current.action : null;
        for (int i = 0; i < regions.size(); i++) {
            Region r = (Region) regions.elementAt(i);
            r.x += Math.max(-REGION_STEP, Math.min(REGION_STEP, r.targetX - r.x));
            r.y += Math.max(-REGION_STEP, Math.min(REGION_STEP, r.targetY - r.y));
        }
        for (int i = floats.size() - 1; i >= 0; i--) {
            int[] f = (int[]) ((Object[]) floats.elementAt(i))[1];
            f[0] += f[2];
            f[1] += f[3];
            if (--f[5] <= 0) {
                floats.removeElementAt(i);
            }
        }
        if (!paused) {
            updateMap();
        }
    }

    /**
     * Tiles as grey cells, objects, ground items and people as marks with names, floating texts,
     * the panel, the chat view, the status line with the traffic count, the soft keys.
     */
    public void paint(Graphics g) {
        int w = Display.screenWidth;
        int h = Display.screenHeight;
        int t = Zone.TILE;
        if (Zone.tiles != null) {
            g.setColor(0x303030);
            for (int row = camY / t; row < Zone.mapHeight && row * t < camY + h; row++) {
                for (int col = camX / t; col < Zone.mapWidth && col * t < camX + w; col++) {
                    if (Zone.tiles[row * Zone.mapWidth + col] != 0) {
                        g.fillRect(col * t - camX, row * t - camY, t - 1, t - 1);
                    }
                }
            }
        }
        for (int i = 0; i < readers.size(); i++) {
            ByteReader r = (ByteReader) readers.elementAt(i);
            mark(g, r.name, r.x, r.y, 0x808080);
        }
        for (int i = 0; i < regions.size(); i++) {
            Region r = (Region) regions.elementAt(i);
            mark(g, r.item == null ? null : r.item.name, r.x, r.y, 0xffa040);
        }
        for (int i = 0; i < bubbles.size(); i++) {
            Bubble b = (Bubble) bubbles.elementAt(i);
            mark(g, null, b.x, b.y, 0xff4040);
        }
        for (int i = 0; i < monsters.size(); i++) {
            Player npc = (Player) monsters.elementAt(i);
            mark(g, npc.name, npc.x, npc.y, 0x4080ff);
        }
        for (int i = 0; i < players.size(); i++) {
            Player p = (Player) players.elementAt(i);
            if (p != null) {
                mark(g, p.name, p.x, p.y, 0x40ff40);
            }
        }
        Player me = Player.current();
        mark(g, me.name, me.x, me.y, 0xffff00);
        for (int i = 0; i < floats.size(); i++) {
            Object[] f = (Object[]) floats.elementAt(i);
            int[] v = (int[]) f[1];
            Fonts.defaultFont.drawText(g, (String) f[0], v[0] - camX, v[1] - camY, 2);
        }
        g.g.translate(-camX, -camY);
        Effects.paint(g);
        g.g.translate(camX, camY);
        Speech.paint(g);
        ChatBox.paint(g);
        Notice.paint(g);
        MessageBox.paint(g);
        DialogBox.paint(g);
        if (screenOpen) {
            g.setColor(0x202040);
            g.fillRect(0, 0, w, (rows + 1) * lineHeight + 4);
            paintPanel(g, 2 - scrollOffset);
        }
        ChatLog tab = TabManager.instance().activeTab();
        if (TabManager.chatVisible && tab != null) {
            g.setColor(0x204020);
            g.fillRect(0, 0, w, (rows + 1) * lineHeight + 4);
            Fonts.defaultFont.drawText(g, tab.title, 2, 2, 0);
            int end = Math.min(lastTabIndex, tab.lines.size() - 1);
            for (int i = Math.max(0, end - rows + 1), y = 2 + lineHeight; i <= end; i++, y += lineHeight) {
                Fonts.defaultFont.drawText(g, (String) tab.lines.elementAt(i), 2, y, 0);
            }
        }
        if (statusText != null && statusText.length() > 0) {
            Fonts.defaultFont.drawText(g, statusText, 2, h - 2 * lineHeight - 4, 0);
        }
        Fonts.defaultFont.drawText(g, Connection.create().trafficText, w - 2, h - 2 * lineHeight - 4, 1);
        super.paint(g);
    }

    private void paintPanel(Graphics g, int y) {
        Vector text = new Vector();
        if (panel == DETAILS && selectedPlayer != null) {
            text.addElement(selectedPlayer.name + " Lv " + selectedPlayer.level);
            text.addElement("HP " + selectedPlayer.hp + "/" + selectedPlayer.maxHp);
        } else if (panel == TRADE) {
            text.addElement(phase + ": " + tradeMoney);
            for (int i = 0; offers != null && i < offers.length; i++) {
                if (offers[i] != null && offers[i].def != null) {
                    text.addElement(offers[i].def.name + " x" + offers[i].count);
                }
            }
        } else {
            if (title != null) {
                Fonts.defaultFont.drawText(g, title, 2, y, 0);
                y += lineHeight;
            }
            for (int i = scrollIndex; i < lines.size() && i < scrollIndex + rows; i++) {
                text.addElement((i == selected ? "> " : "  ") + lines.elementAt(i));
            }
        }
        for (int i = 0; i < text.size(); i++, y += lineHeight) {
            Fonts.defaultFont.drawText(g, (String) text.elementAt(i), 2, y, 0);
        }
    }

    private static void mark(Graphics g, String label, int x, int y, int color) {
        g.setColor(color);
        g.fillRect(x - camX - 3, y - camY - 6, 6, 6);
        if (label != null) {
            Fonts.defaultFont.drawText(g, label, x - camX, y - camY - 8 - lineHeight, 2);
        }
    }
}
