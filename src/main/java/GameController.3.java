import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class GameController {
    static GameController instance;
    private Packet pendingMessage;

    /**
     * Reads a one-byte type and handles the rest of the packet for that type. Types with no case
     * are dropped. Any exception ends handling quietly, and the finally block closes the packet
     * unless case 10 has already done so.
     */
    private void processMessage(Packet message) {
        Display.logStage("SA6", 2);

        byte messageType = 0;

        try {
            messageType = message.stream.readByte();

            switch (messageType) {
                case 1:
                    Display.logStage("SA7", 2);

                    // Entry count, read as a signed byte. The table arrays below are always sized
                    // 3 whatever this count is.
                    byte len = message.stream.readByte();
                    LoginScreen.loggedIn = false;
                    ObjectTable objTable = ObjectTable.getInstance();
                    // New arrays replace the old list. Slots past the count keep null strings and
                    // zero numbers.
                    objTable.names = new String[3];
                    objTable.costs = new int[3];
                    objTable.hues = new int[3];
                    objTable.widths = new int[3];
                    objTable.heights = new int[3];
                    objTable.kinds = new int[3];
                    objTable.descriptions = new String[3];
                    objTable.flags = new byte[3];

                    // With wrapping menus the cursor starts at -1 instead of on the first entry.
                    if (!Display.menuWrap) {
                        objTable.cursor = 0;
                    } else {
                        objTable.cursor = -1;
                    }

                    // Cached game data and registered resources are cleared before the new list is
                    // read.
                    GameData.getInstance();
                    GameData.clearCaches();
                    ResourceRegistry.clear();

                    for (int i = 0; i < len; ++i) {
                        // Per-entry wire order: flag byte, name, description, kind byte, then
                        // cost, height, width and hue as signed shorts.
                        ObjectTable.getInstance().flags[i] = message.stream.readByte();
                        ObjectTable.getInstance().names[i] = message.stream.readUTF();
                        ObjectTable.getInstance().descriptions[i] = message.stream.readUTF();
                        ObjectTable.getInstance().kinds[i] = message.stream.readByte();
                        ObjectTable.getInstance().costs[i] = message.stream.readShort();
                        ObjectTable.getInstance().heights[i] = message.stream.readShort();
                        ObjectTable.getInstance().widths[i] = message.stream.readShort();
                        ObjectTable.getInstance().hues[i] = message.stream.readShort();

                        // A value of -1 means the server sent no value. The client then uses a
                        // default: height 15; width 10, or 1 when the flag is nonzero; hue 9, or 0
                        // when the flag is nonzero.
                        if (ObjectTable.getInstance().heights[i] == -1) {
                            ObjectTable.getInstance().heights[i] = 15;
                        }

                        if (ObjectTable.getInstance().widths[i] == -1) {
                            ObjectTable.getInstance().widths[i] = 10;

                            if (ObjectTable.getInstance().flags[i] != 0) {
                                ObjectTable.getInstance().widths[i] = 1;
                            }
                        }

                        if (ObjectTable.getInstance().hues[i] == -1) {
                            ObjectTable.getInstance().hues[i] = 9;

                            if (ObjectTable.getInstance().flags[i] != 0) {
                                ObjectTable.getInstance().hues[i] = 0;
                            }
                        }
                    }

                    // Reload runs once, after every entry is filled.
                    ObjectTable.getInstance().reload();
                    Display.refresh();
                    return;

                case 4:
                    Display.logStage("SA8", 2);
                    // Four version bytes, in this order: data, map, skill, item.
                    GameData.serverDataVersion = message.stream.readByte();
                    GameData.serverMapVersion = message.stream.readByte();
                    GameData.serverSkillVersion = message.stream.readByte();
                    GameData.serverItemVersion = message.stream.readByte();

                    System.out.println("****** DATA VERSION: Server " + GameData.serverDataVersion + " Client " + GameData.clientDataVersion);
                    System.out.println("****** MAP VERSION: Server " + GameData.serverMapVersion + " Client " + GameData.clientMapVersion);
                    System.out.println("****** SKILL VERSION: Server " + GameData.serverSkillVersion + " Client " + GameData.clientSkillVersion);
                    System.out.println("****** ITEM VERSION: Server " + GameData.serverItemVersion + " Client " + GameData.clientItemVersion);

                    // Each of the four parts follows the same rule. A version mismatch asks the
                    // server for that part. A match loads the stored copy instead. If that load or
                    // parse throws, the client version is set to -1 and the part is requested
                    // anyway. The -1 also keeps the check below from applying data.
                    if (GameData.serverDataVersion != GameData.clientDataVersion) {
                        PacketSender.getInstance().requestDataUpdate();
                    } else {
                        try {
                            byte[] bytes = Command.load("data");
                            DataInputStream ds = new DataInputStream(new ByteArrayInputStream(bytes));
                            readGraphicsData(ds);
                        } catch (Exception exc) {
                            GameData.clientDataVersion = -1;
                            PacketSender.getInstance().requestDataUpdate();
                        }
                    }

                    if (GameData.serverMapVersion != GameData.clientMapVersion) {
                        PacketSender.getInstance().requestMapUpdate();
                    } else {
                        try {
                            byte[] bytes = Command.load("map");
                            DataInputStream ds = new DataInputStream(new ByteArrayInputStream(bytes));
                            readTextTables(ds);
                        } catch (Exception exc) {
                            GameData.clientMapVersion = -1;
                            PacketSender.getInstance().requestMapUpdate();
                        }
                    }

                    if (GameData.serverSkillVersion != GameData.clientSkillVersion) {
                        PacketSender.getInstance().requestSkillUpdate();
                    } else {
                        try {
                            byte[] bytes = Command.load("skill");
                            DataInputStream ds = new DataInputStream(new ByteArrayInputStream(bytes));
                            readSkillTrees(ds);
                        } catch (Exception exc) {
                            GameData.clientSkillVersion = -1;
                            PacketSender.getInstance().requestSkillUpdate();
                        }
                    }

                    if (GameData.serverItemVersion != GameData.clientItemVersion) {
                        PacketSender.getInstance().requestItemUpdate();
                    } else {
                        try {
                            byte[] bytes = Command.load("item");
                            DataInputStream ds = new DataInputStream(new ByteArrayInputStream(bytes));
                            readItemDefs(ds);
                        } catch (Exception exc) {
                            GameData.clientItemVersion = -1;
                            PacketSender.getInstance().requestItemUpdate();
                        }
                    }

                    // Data is applied and confirmed here only when all four parts already match.
                    // Otherwise the update cases 5 to 8 each repeat this check after storing their
                    // part, so whichever update arrives last triggers the apply and the confirm.
                    if (GameData.serverDataVersion == GameData.clientDataVersion && GameData.serverMapVersion == GameData.clientMapVersion) {
                        if (GameData.serverSkillVersion == GameData.clientSkillVersion && GameData.serverItemVersion == GameData.clientItemVersion) {
                            GameData.getInstance();
                            GameData.applyData();
                            GameData.getInstance();
                            GameData.applyMap();
                            GameData.getInstance();
                            GameData.applySkills();
                            PacketSender.getInstance().confirmDataLoaded();
                        }
                    }

                    return;

                case 5:
                    System.out.println("GET UPDATE_DATA " + message.stream.available() + " bytes");
                    // Mark, parse, then reset, so the same bytes can be stored below. Without the
                    // reset, the stored blob would be only the unparsed tail.
                    message.stream.mark(100000);
                    readGraphicsData(message.stream);
                    message.stream.reset();

                    // Whatever is still available after the reset is stored raw under the key that
                    // case 4 loads.
                    byte[] gameData = new byte[message.stream.available()];
                    message.stream.readFully(gameData);
                    Command.store("data", gameData);
                    // The stored version byte is the client data version as it stands after
                    // parsing.
                    byte[] dataHeader = new byte[]{GameData.clientDataVersion};
                    Command.store("dataVersion", dataHeader);

                    // Returns early while any of the four parts is still out of date, so partial
                    // updates are stored but not applied.
                    if (GameData.serverDataVersion != GameData.clientDataVersion || GameData.serverMapVersion != GameData.clientMapVersion) {
                        return;
                    }

                    if (GameData.serverSkillVersion != GameData.clientSkillVersion || GameData.serverItemVersion != GameData.clientItemVersion) {
                        return;
                    }

                    GameData.getInstance();
                    GameData.applyData();
                    GameData.getInstance();
                    GameData.applyMap();
                    GameData.getInstance();
                    GameData.applySkills();
                    PacketSender.getInstance().confirmDataLoaded();
                    return;

                case 6:
                    System.out.println("GET UPDATE_MAP " + message.stream.available() + " bytes");
                    // Same parse, rewind and store sequence as case 5, for the map part.
                    message.stream.mark(100000);
                    readTextTables(message.stream);
                    message.stream.reset();

                    byte[] mapData = new byte[message.stream.available()];
                    message.stream.readFully(mapData);
                    Command.store("map", mapData);
                    byte[] mapHeader = new byte[]{GameData.clientMapVersion};
                    Command.store("mapVersion", mapHeader);

                    if (GameData.serverDataVersion != GameData.clientDataVersion || GameData.serverMapVersion != GameData.clientMapVersion) {
                        return;
                    }

                    if (GameData.serverSkillVersion != GameData.clientSkillVersion || GameData.serverItemVersion != GameData.clientItemVersion) {
                        return;
                    }

                    GameData.getInstance();
                    GameData.applyData();
                    GameData.getInstance();
                    GameData.applyMap();
                    GameData.getInstance();
                    GameData.applySkills();
                    PacketSender.getInstance().confirmDataLoaded();
                    return;

                case 7:
                    System.out.println("GET UPDATE_SKILL " + message.stream.available() + " bytes");
                    // Same sequence as case 5, for the skill part.
                    message.stream.mark(100000);
                    readSkillTrees(message.stream);
                    message.stream.reset();

                    byte[] skillData = new byte[message.stream.available()];
                    message.stream.readFully(skillData);
                    Command.store("skill", skillData);
                    byte[] skillHeader = new byte[]{GameData.clientSkillVersion};
                    Command.store("skillVersion", skillHeader);

                    if (GameData.serverDataVersion != GameData.clientDataVersion || GameData.serverMapVersion != GameData.clientMapVersion) {
                        return;
                    }

                    if (GameData.serverSkillVersion != GameData.clientSkillVersion || GameData.serverItemVersion != GameData.clientItemVersion) {
                        return;
                    }

                    GameData.getInstance();
                    GameData.applyData();
                    GameData.getInstance();
                    GameData.applyMap();
                    GameData.getInstance();
                    GameData.applySkills();
                    PacketSender.getInstance().confirmDataLoaded();
                    return;

                case 8:
                    System.out.println("GET UPDATE_ITEM " + message.stream.available() + " bytes");
                    // Same sequence as case 5, for the item part.
                    message.stream.mark(100000);
                    readItemDefs(message.stream);
                    message.stream.reset();

                    byte[] itemData = new byte[message.stream.available()];
                    message.stream.readFully(itemData);
                    Command.store("item", itemData);
                    byte[] itemHeader = new byte[]{GameData.clientItemVersion};
                    Command.store("itemVersion", itemHeader);

                    if (GameData.serverDataVersion != GameData.clientDataVersion || GameData.serverMapVersion != GameData.clientMapVersion) {
                        return;
                    }

                    if (GameData.serverSkillVersion != GameData.clientSkillVersion || GameData.serverItemVersion != GameData.clientItemVersion) {
                        return;
                    }

                    GameData.getInstance();
                    GameData.applyData();
                    GameData.getInstance();
                    GameData.applyMap();
                    GameData.getInstance();
                    GameData.applySkills();
                    PacketSender.getInstance().confirmDataLoaded();
                    return;

                case 9:
                    Display.logStage("SA11", 2);
                    return;

                case 10:
                    try {
                        Display.busy = true;
                        // The old tile arrays are dropped and collected before the new map is
                        // allocated, so both never need to be held at once.
                        Config2.tiles = null;
                        Config2.tileFlags = null;
                        System.gc();
                        Display.logStage("SA99", 2);
                        // Width and height are signed bytes. The tile array holds width times
                        // height cells in one flat array.
                        Config2.mapWidth = message.stream.readByte();
                        Config2.mapHeight = message.stream.readByte();
                        Config2.tiles = new char[Config2.mapWidth * Config2.mapHeight];

                        for (int idx = 0; idx < Config2.tiles.length; ++idx) {
                            int tile = message.stream.readByte();
                            // Tile bytes are read signed and shifted into 0..255. For example,
                            // byte -1 becomes 255 and byte -128 becomes 128.
                            if (tile < 0) {
                                tile += 256;
                            }

                            Config2.tiles[idx] = (char) tile;
                        }

                        // One flag slot per tile.
                        Config2.tileFlags = new int[Config2.tiles.length];
                        // the zone is loaded from the stored pending message
                        loadZone(message = pendingMessage);
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }

                    // If loadZone was reached, message now refers to the pending packet, so both
                    // closes hit the same packet. If an exception came first, message is still the
                    // incoming packet.
                    message.close();
                    pendingMessage.close();
                    pendingMessage = null;
                    // Setting message to null keeps the finally block from closing it again.
                    message = null;
                    return;

                case 11:
                    Display.logStage("SA9", 2);
                    // The bubble index and the image count are both signed bytes.
                    byte bubbleId = message.stream.readByte();
                    Bubble.bubbles[bubbleId].images = new Image[message.stream.readByte()];

                    for (int i = 0; i < Bubble.bubbles[bubbleId].images.length; ++i) {
                        // Each image is built from its own byte block, read in sequence from the
                        // packet.
                        Bubble.bubbles[bubbleId].images[i] = createImage(ByteReader.readBytes(message));
                    }

                    return;

                case 12:
                    Display.logStage("SA10", 2);
                    return;

                case 16:
                    Display.logStage("SYB14", 2);
                    TextLayout topupDlg = new TextLayout();
                    String body = message.stream.readUTF();
                    Command ok = new Command("\u0110\u00f3ng", Display.centerX, 8882, null);
                    Command payOpt = new Command("N\u1ea1p", Display.centerX, 88816, topupDlg);

                    topupDlg.head.setText("");
                    topupDlg.head.setStyle(0);
                    topupDlg.body.setText("");
                    topupDlg.body.setStyle(1);
                    // Wrap width is the screen width minus three line heights. For example, a
                    // 240-pixel screen with 12-pixel lines wraps at 204 pixels. The line count is
                    // worked out from the same width, so the two stay in step.
                    topupDlg.lines = Fonts.textFont.wrap(body, Display.screenWidth - topupDlg.lineHeight * 3);
                    topupDlg.lineCount = Fonts.textFont.wrapLines(body, Display.screenWidth - topupDlg.lineHeight * 3).size();

                    System.out.println("line value:" + topupDlg.lineCount);

                    topupDlg.leftButton = ok;
                    topupDlg.rightButton = payOpt;
                    Display.activeScreen = topupDlg;
                    return;

                case 17:
                    Display.logStage("SYB123", 2);
                    Player.getMyChar();
                    Player.reset();
                    return;

                case 18:
                    Display.busy = false;
                    Display.refresh();
                    // The int from the packet is boxed and passed along with the dialog command.
                    Integer levelDlg = new Integer(message.stream.readInt());
                    Display.dialogs.show("Nh\u00e2n v\u1eadt c\u1ea7n \u0111\u1ed5i t\u00ean", new Command("OK", Display.centerX, 88829, levelDlg), 0);
                    return;

                case 19:
                    // Images are registered under the decimal text of the int id. For example, id
                    // 42 is stored as "42".
                    ResourceRegistry.images.put(new StringBuffer(String.valueOf(message.stream.readInt())).toString(), createImage(ByteReader.readBytes(message)));
                    return;

                case 20:
                    // The coin count arrives as a single signed byte.
                    Player.getMyChar().coins = message.stream.readByte();
                    MessageBox.show(String.valueOf(Config.coinLabel) + " " + Player.getMyChar().coins, 15, Fonts.defaultFont);
                    Player.getMyChar().setAction(21);
                    return;

                case 21:
                    Player.getMyChar().clanName = message.stream.readUTF();
                    // Joining sets the rank to 4. Leaving, in case 26, sets it to -1.
                    Player.getMyChar().clanRank = 4;
                    Player.getMyChar().clanId = message.stream.readInt();
                    Player.getMyChar().setAction(21);
                    System.out.println("Char.myChar().cClanName: " + Player.getMyChar().clanName);
                    return;

                case 22:
                    if (Player.news == null) {
                        Player.news = new NewsFeed();
                    }

                    Player.news.title = message.stream.readUTF();
                    Player.news.header = message.stream.readUTF();
                    // The third string is read and discarded so the later fields line up.
                    message.stream.readUTF();
                    Player.news.total = message.stream.readShort();
                    Player.news.tier = message.stream.readByte();
                    Player.news.level = message.stream.readByte();
                    Player.news.rank = message.stream.readInt();
                    Player.news.gold = message.stream.readInt();
                    Player.news.exp = message.stream.readInt();
                    Player.news.points = message.stream.readInt();
                    Player.news.wins = message.stream.readInt();
                    Player.news.footer = message.stream.readUTF();
                    Player.news.summary = message.stream.readUTF();
                    return;

                case 23:
                    // The list is emptied before refilling, so a count of zero leaves it empty.
                    GameData.itemSlots.removeAllElements();

                    short slotCount = message.stream.readShort();

                    for (int c = 0; c < slotCount; ++c) {
                        // Java evaluates arguments left to right, so these reads follow the wire
                        // order: byte, byte, byte, string, int, boolean. Reordering the
                        // constructor parameters would mean reordering these reads too.
                        GameData.itemSlots.addElement(new ItemSlot(message.stream.readByte(),
                            message.stream.readByte(), message.stream.readByte(),
                            message.stream.readUTF(), message.stream.readInt(), message.stream.readBoolean()));
                    }

                    return;

                case 24:
                    // With no news object the summary is left unread. The packet is closed either
                    // way.
                    if (Player.news != null) {
                        Player.news.summary = message.stream.readUTF();
                    }

                    return;

                case 26:
                    int clanPlayerId = message.stream.readInt();

                    // Both branches clear the item slots. Only the own-character branch also drops
                    // the news object.
                    if (clanPlayerId == Player.getMyChar().id) {
                        GameData.itemSlots.removeAllElements();
                        Player.getMyChar().clanName = "";
                        Player.getMyChar().clanRank = -1;
                        Player.news = null;
                    } else {
                        GameData.itemSlots.removeAllElements();
                        Player clanChar = GameData.findPlayer(clanPlayerId);
                        clanChar.clanName = "";
                        clanChar.clanRank = -1;
                    }

                    return;

                case 27:
                    if (Player.news == null) {
                        Player.news = new NewsFeed();
                    }

                    Player.news.parseEvents(message.stream.readUTF());
                    return;

                case 29:
                    Player.getMyChar().score = message.stream.readInt();
                    // The second int goes into the news experience field.
                    Player.news.exp = message.stream.readInt();
                    return;

                case 30:
                    Player.getMyChar().score = message.stream.readInt();
                    GameData.getInstance().refresh();
                    return;
            }
        } catch (Exception err) {
            // malformed messages are ignored
        } finally {
            // Message is null here only when case 10 has already closed it.
            if (message != null) {
                message.close();
            }
        }
    }
}
