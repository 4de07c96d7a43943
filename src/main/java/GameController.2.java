import java.util.Vector;

public final class GameController {
    /**
     * Shared handler instance. pendingMessage keeps a map message whose map must first be fetched
     * from the server.
     */
    static GameController instance;
    private Packet pendingMessage;

    /**
     * Applies one server message to client state. Fields are read from msg.stream in the exact
     * order the server wrote them, so every case must consume bytes in wire order, and a field
     * read only under a condition changes where the next field starts. Any exception aborts the
     * rest of the message: the trace is printed and the method returns. The finally block releases
     * msg on every path, including the early returns inside the cases.
     */
    public final void handleMessage(Packet msg) {
        // Pending display events are cleared before each message is handled.
        Display.pendingEvents.removeAllElements();
        Display.trace("SA1", 2);
        try {
            switch (msg.opcode) {
                case -1: {
                    Display.trace("SA77", 222);
                    int i = msg.stream.readInt();
                    Player.current().gold += i;
                    Player.current().exp -= i;
                    // Example: with i = 20, gold 100 and exp 50, the player ends with gold 120 and
                    // exp 30. The text floats 10 units above the head.
                    GameData.floatText("+" + i, Player.current().x, (Player.current().y - Player.current().height) - 10, 0, -2, 1);
                    break;
                }

                case -2: {
                    Display.trace("SA77", 22);
                    int i = msg.stream.readInt();
                    Player.current().exp += i;
                    // Non-positive values are shown without a plus. Example: 5 shows "+5", while
                    // -5 shows "-5" and 0 shows "0".
                    GameData.floatText(i <= 0 ? "" + i : "+" + i, Player.current().x, (Player.current().y - Player.current().height) - 10, 0, -2, 1);
                    break;
                }

                case -3: {
                    Display.trace("SA78", 2);
                    int i = msg.stream.readInt();
                    // The pending amount is cleared before the confirmed amount is added to
                    // balance.
                    Player.current().pendingBalance = 0L;
                    Player.current().balance += (long) i;
                    // The level is saved before updateExp so the effect below fires only when this
                    // gain actually changed the level.
                    int oldLevel = Player.current().level;
                    GameData.updateExp(Player.current().balance);
                    if (oldLevel != Player.current().level)
                        Effects.spawn(58, Player.current(), 1);
                    GameData.floatText("+" + i, Player.current().x, Player.current().y - Player.current().height, 0, -2, 2);
                    break;
                }

                case -4: {
                    Display.trace("SA76", 2);
                    Player o = GameData.findPlayer(msg.stream.readInt());
                    if (o == null)
                        return;
                    Display.trace("SA76v1", 2);
                    // Bit 2 of the tile flags under the player chooses the second argument to
                    // setFrame. Either way exactly one frame byte is read, so the layout does not
                    // depend on the tile.
                    if ((Config2.getTileFlags(o.x, o.y) & 2) == 2)
                        o.setFrame(GameData.frames[msg.stream.readByte()], 0);
                    else
                        o.setFrame(GameData.frames[msg.stream.readByte()], 1);
                    Display.trace("SA76v2", 2);
                    // The bubble count comes after the frame byte. Each of the following bytes is
                    // an index into GameData.bubbles.
                    byte bubbleCount = msg.stream.readByte();
                    o.bubbles = new Bubble[bubbleCount];
                    for (int k = 0; k < o.bubbles.length; k++) {
                        Bubble b = (Bubble) GameData.bubbles.elementAt(msg.stream.readByte());
                        o.bubbles[k] = b;
                        // Facing is first set from the first bubble. If partners follow, the first
                        // partner sets it again below and that value wins.
                        if (k == 0) {
                            if (o.x <= b.x)
                                o.facing = 1;
                            else
                                o.facing = -1;
                        }
                    }

                    Display.trace("SA76v3", 2);
                    o.mainBubble = o.bubbles[0];
                    Player[] p = new Player[10];
                    int partnerCount = 0;
                    try {
                        // Partner ids are read until the stream runs out. The exception ends the
                        // loop with partnerCount equal to the number of ids read. Example: with 3
                        // ids left, the 4th readInt throws and partnerCount is 3. At most 10 are
                        // read, and any further bytes are left unread.
                        for (partnerCount = 0; partnerCount < p.length; partnerCount++) {
                            int playerId = msg.stream.readInt();
                            Player player;
                            if (playerId == Player.current().id) {
                                player = Player.current();
                            } else {
                                player = GameData.findPlayer(playerId);
                            }
                            p[partnerCount] = player;
                            if (partnerCount == 0) {
                                if (o.x <= player.x)
                                    o.facing = 1;
                                else
                                    o.facing = -1;
                            }
                        }

                    }
                    catch (Exception e) {
                    }
                    Display.trace("SA76v4", 2);
                    if (partnerCount > 0) {
                        o.players = new Player[partnerCount];
                        for (int j = 0; j < o.players.length; j++)
                            o.players[j] = p[j];

                        o.partner = o.players[0];
                    }
                    Display.trace("SA76v5", 2);
                    break;
                }

                case -5: {
                    Display.trace("SA79", 2);
                    Player gp = new Player();
                    gp.id = msg.stream.readInt();
                    if (readPlayer(gp, msg)) {
                        GameData.players.addElement(gp);
                    }
                    break;
                }

                case -6: {
                    Display.trace("SA81", 2);
                    int pid = msg.stream.readInt();
                    for (int i = 0; i < GameData.players.size(); i++) {
                        Player player = (Player) GameData.players.elementAt(i);
                        // Only the first matching player is removed, and the return skips the
                        // trailing trace. The effect spawns only for players who are not hidden.
                        if (player == null || player.id != pid) {
                            continue;
                        }
                        if (!player.hidden) {
                            Effects.spawn(60, player.x, player.y, 1);
                        }
                        GameData.players.removeElementAt(i);
                        PlayerRecord.removeById(pid);
                        return;
                    }
                    break;
                }

                case -7: {
                    Display.trace("SA80", 2);
                    int pid = msg.stream.readInt();
                    for (int i = 0; i < GameData.players.size(); i++) {
                        Player player = null;
                        try {
                            player = (Player) GameData.players.elementAt(i);
                        }
                        catch (Exception e) {
                        }
                        // A null element ends the scan, so players after it are not checked.
                        if (player == null) {
                            break;
                        }
                        if (player.id == pid) {
                            Display.trace("SA8x2y" + i, 2);
                            player.setPosition((int) msg.stream.readShort(), (int) msg.stream.readShort());
                            player.lastSeen = System.currentTimeMillis();
                            break;
                        }
                    }
                    Display.trace("SA80x3", 2);
                    break;
                }

                case -8: {
                    Display.trace("SA89", 2);
                    int pid = msg.stream.readInt();
                    Player tempPlayer = GameData.findPlayer(pid);
                    if (tempPlayer == null) {
                        return;
                    }
                    tempPlayer.sex = msg.stream.readByte();
                    tempPlayer.setPosition(msg.stream.readShort(), msg.stream.readShort());
                    // The partner link is dropped when the repositioned player is this client's
                    // partner.
                    if (Player.current().partner == tempPlayer) {
                        Player.current().partner = null;
                    }
                    break;
                }

                case -9: {
                    Display.trace("SA83", 2);
                    Bubble b = null;
                    try {
                        // readUnsignedByte gives indexes 0..255. An index outside the vector is
                        // caught, b stays null, and the rest of the message is not read.
                        b = (Bubble) GameData.bubbles.elementAt(msg.stream.readUnsignedByte());
                    }
                    catch (Exception exception) {
                    }
                    Display.trace("SA83v1", 2);
                    if (b != null) {
                        b.delay = msg.stream.readInt();
                        int damage = msg.stream.readUnsignedShort();
                        boolean critical = false;
                        // The critical flag is an optional last field. A message without it shows
                        // the normal style 5 instead of style 3.
                        try {
                            critical = msg.stream.readBoolean();
                        }
                        catch (Exception exception) {
                        }
                        Display.trace("SA83v2", 2);
                        if (critical) {
                            GameData.floatText("-" + damage, b.x, b.y - b.height, 0, -2, 3);
                        } else {
                            GameData.floatText("-" + damage, b.x, b.y - b.height, 0, -2, 5);
                        }
                    }
                    Display.trace("SA83v3", 2);
                    break;
                }

                case -10: {
                    Display.trace("SA87", 2);
                    Bubble b = null;
                    try {
                        b = (Bubble) GameData.bubbles.elementAt(msg.stream.readUnsignedByte());
                    }
                    catch (Exception e) {
                    }
                    Display.trace("SA87x1", 2);
                    if (b != null) {
                        Display.trace("SA87x2", 2);
                        Player tempPlayer = GameData.findPlayer(msg.stream.readInt());
                        if (tempPlayer == null) {
                            return;
                        }
                        Display.trace("SA87x3", 2);
                        short block = msg.stream.readShort();
                        // Example: hp 120 with block 20 gives a target of 100. The block value is
                        // also kept on the player as shield.
                        b.targetX = tempPlayer.hp - block;
                        tempPlayer.shield = block;
                        Display.trace("SA87x4", 2);
                        // mp is an optional trailing field. Without it, the player's mp is left as
                        // it was.
                        try {
                            tempPlayer.mp = msg.stream.readUnsignedShort();
                        }
                        catch (Exception exception) {
                        }
                        Display.trace("SA87x5", 2);
                        // Instant bubbles move the player at once. Otherwise the bubble is given
                        // the player and carries out the move itself.
                        if (b.instant) {
                            tempPlayer.slideTo(b.targetX, 0);
                        } else {
                            b.attach(tempPlayer);
                        }
                        Display.trace("SA87x6", 2);
                    }
                    break;
                }

                case -11: {
                    Display.trace("SA86", 2);
                    Bubble b = null;
                    try {
                        b = (Bubble) GameData.bubbles.elementAt(msg.stream.readUnsignedByte());
                    }
                    catch (Exception e) {
                    }
                    if (b != null) {
                        short moveX = msg.stream.readShort();
                        short moveY;
                        // The Y offset is optional and defaults to 0, so a message with only X
                        // moves horizontally.
                        try {
                            moveY = msg.stream.readShort();
                        }
                        catch (Exception e) {
                            moveY = 0;
                        }
                        if (b.instant) {
                            Player.current().slideTo(moveX, moveY);
                        } else {
                            b.targetX = moveX;
                            b.targetY = moveY;
                            b.attach(Player.current());
                        }
                    }
                    break;
                }

                case -12: {
                    Display.trace("SA85", 2);
                    Bubble b = null;
                    try {
                        b = (Bubble) GameData.bubbles.elementAt(msg.stream.readUnsignedByte());
                    }
                    catch (Exception e) {
                    }
                    if (b != null && b.state != 0 && b.state != 0) {
                        b.delay = 0;
                        // Both branches mark the bubble busy. The movement fields are reset only
                        // when nobody occupies the bubble.
                        if (b.occupant != null) {
                            b.busy = true;
                        } else {
                            b.busy = true;
                            b.delay = 0;
                            b.state = 1;
                            b.direction = -5;
                            // Unary minus binds before the shift. Example: radius 5 gives (-5) <<
                            // 2 = -20.
                            b.offsetX = -b.radius << 2;
                            b.offsetY = 0;
                        }
                        // Damage, critical flag and region all come from an optional tail. A
                        // shorter message still resets the bubble but shows no number and adds no
                        // region.
                        try {
                            short dam = msg.stream.readShort();
                            boolean critical = msg.stream.readBoolean();
                            if (critical) {
                                GameData.floatText("-" + dam, b.x, b.y - b.height, 0, -2, 3);
                            } else {
                                GameData.floatText("-" + dam, b.x, b.y - b.height, 0, -2, 5);
                            }
                            // Region takes four shorts from the stream plus the bubble's position.
                            // Java evaluates arguments left to right, so the first two shorts are
                            // read before b.x and b.y are used, and the last two after.
                            Region rn = new Region(msg.stream.readShort(), msg.stream.readShort(), b.x, b.y, msg.stream.readShort(), msg.stream.readShort());
                            GameData.regions.addElement(rn);
                            // The partner is dropped when the new region lies strictly within 24
                            // units of the player on both axes. Example: dx 23 and dy 0 clears it,
                            // while dx 24 does not.
                            if (Log.abs(rn.y - Player.current().y) < 24 && Log.abs(rn.x - Player.current().x) < 24) {
                                Player.current().partner = null;
                            }
                        }
                        catch (Exception exception) {
                        }
                    }
                    break;
                }

                case -13: {
                    Display.trace("SA82", 2);
                    Bubble b = (Bubble) GameData.bubbles.elementAt(msg.stream.readUnsignedByte());
                    b.facing = msg.stream.readByte();
                    b.mode = msg.stream.readByte();
                    // The bubble returns to its home position before the effect spawns, so the
                    // effect appears at home rather than where the bubble was.
                    b.x = b.homeX;
                    b.y = b.homeY;
                    b.state = 5;
                    b.busy = false;
                    b.delay = msg.stream.readInt();
                    // maxDelay keeps the starting value while delay is counted down elsewhere.
                    b.maxDelay = b.delay;
                    Effects.spawn(60, b.x, b.y, 1);
                    break;
                }

                case -14: {
                    Display.trace("SA64", 2);
                    Player tempPlayer = GameData.findPlayer(msg.stream.readInt());
                    if (tempPlayer == null) {
                        return;
                    }
                    Region rn = new Region(msg.stream.readShort(), msg.stream.readShort(), tempPlayer.x, tempPlayer.y, msg.stream.readShort(), msg.stream.readShort());
                    GameData.regions.addElement(rn);
                    break;
                }

                case -17:
                    Display.trace("SA88", 2);
                    Player.current().sex = msg.stream.readByte();
                    Player.current().setPosition(msg.stream.readShort(), msg.stream.readShort());
                    // balance is an optional trailing long. Without it, balance and the derived
                    // level are left untouched, but energy is still reset to 0.
                    try {
                        Player.current().balance = msg.stream.readLong();
                        GameData.updateExp(Player.current().balance);
                    }
                    catch (Exception e) {
                    }
                    Player.current().energy = 0;
                    break;

                case -16:
                    Display.trace("SA90", 2);
                    // Both coordinates zero means no queued position. Otherwise it is applied and
                    // then cleared so it is used only once.
                    if (Player.current().nextX != 0 || Player.current().nextY != 0) {
                        Player.current().x = Player.current().nextX;
                        Player.current().y = Player.current().nextY;
                        Player.current().nextX = Player.current().nextY = 0;
                    }
                    Player.current().resetPosition();
                    Player.inTransit = false;
                    break;

                case -18: {
                    Display.trace("SA63", 2);
                    byte pos = msg.stream.readByte();
                    // The region is built from the card's item id before the slot is cleared on
                    // the next line. Swapping the two lines would read a null card.
                    GameData.regions.addElement(new Region(msg.stream.readShort(), Player.current().cards[pos].def.id, Player.current().x, Player.current().y, msg.stream.readShort(), msg.stream.readShort()));
                    Player.current().cards[pos] = null;
                    break;
                }

                case -19: {
                    Display.trace("SA62", 2);
                    short rgnID = msg.stream.readShort();
                    for (int i = 0; i < GameData.regions.size(); i++) {
                        Region rn = (Region) GameData.regions.elementAt(i);
                        if (rn.id == rgnID) {
                            Player tempPlayer = GameData.findPlayer(msg.stream.readInt());
                            if (tempPlayer == null) {
                                return;
                            }
                            // The region is placed 10 units above the player. The player id is
                            // read only after a region with the id was found, so no id is consumed
                            // when the region is unknown.
                            rn.setPosition(tempPlayer.x, tempPlayer.y - 10);
                            // Facing changes only when the region's x differs from the player's x.
                            // Equal x keeps the old facing.
                            if (rn.x < tempPlayer.x) {
                                tempPlayer.facing = -1;
                            } else if (rn.x > tempPlayer.x) {
                                tempPlayer.facing = 1;
                            }
                            break;
                        }
                    }

                    break;
                }

                case -20: {
                    Display.trace("SA61", 2);
                    Player.current().target = null;
                    short rgnID = msg.stream.readShort();
                    for (int i = 0; i < GameData.regions.size(); i++) {
                        Region rn = (Region) GameData.regions.elementAt(i);
                        if (rn.id == rgnID) {
                            rn.setPosition(Player.current().x, Player.current().y - 10);
                            // Category 19 carries an extra short that is added to exp, and only
                            // for that category. Item id 238 suppresses the chat line in both
                            // branches.
                            if (rn.item.category == 19) {
                                short v2 = msg.stream.readShort();
                                Player.current().exp += v2;
                                if (rn.item.id != 238) {
                                    ChatBox.addMessage(Config.systemTag + " " + v2 + " " + Config.currencyName);
                                }
                                break;
                            }
                            if (rn.item.category == 25 && rn.item.id != 238) {
                                ChatBox.addMessage(Config.systemTag + " " + rn.item.name, 15, Fonts.fontMessage);
                            }
                            break;
                        }
                    }

                    break;
                }

                case -21: {
                    Display.trace("SA60", 2);
                    short rgnID = msg.stream.readShort();
                    for (int i = 0; i < GameData.regions.size(); i++) {
                        if (((Region) GameData.regions.elementAt(i)).id == rgnID) {
                            // Only the first region with the id is removed.
                            GameData.regions.removeElementAt(i);
                            break;
                        }
                    }
                    break;
                }

                case -22:
                    Display.trace("SA65", 2);
                    Player.inTransit = true;
                    Player.teleporting = true;
                    GameData.current().scrollOffset = 0;
                    GameData.current().scrollIndex = 0;
                    Player.current().mainBubble = null;
                    Player.current().monster = null;
                    Player.current().partner = null;
                    Player.current().target = null;
                    Player.current().nearbyItems.removeAllElements();
                    // -9999 is the "no link" value used for linkId and pendingLinkId throughout
                    // this handler.
                    Player.current().linkId = -9999;
                    Player.current().pendingLinkId = -9999;
                    GameData.resetGame();
                    Display.refreshLayout();
                    // A list with one record or none is emptied. Longer lists are kept.
                    if (GameData.records.size() <= 1) {
                        GameData.records.removeAllElements();
                    }
                    GameData.current().clearScreen();
                    ((Screen) GameData.current()).focus = null;
                    break;

                case -24: {
                    Display.loading = true;
                    Display.trace("SA75", 2);
                    GameData.resetGame();
                    Config2.objects.removeAllElements();
                    System.gc();
                    // The read order is mapId, zoneX, zoneY, zoneW, then the name, and zoneH only
                    // after the name. This order must match the server.
                    Config2.mapId = msg.stream.readByte();
                    Config2.zoneX = msg.stream.readByte();
                    Config2.zoneY = msg.stream.readByte();
                    Config2.zoneW = msg.stream.readByte();
                    Config2.mapName = msg.stream.readUTF();
                    Config2.zoneH = msg.stream.readByte();
                    // prepareMap runs before loadMap. If loading fails, the catch below asks the
                    // server for the map.
                    Config2.prepareMap();
                    Display.trace("SA75x1", 2);
                    try {
                        Config2.loadMap();
                    } catch (Exception e) {
                        // The map is not stored locally: ask the server for it and keep this message for later.
                        System.out.println("load map from server: " + Config2.mapId);
                        PacketSender sender = PacketSender.getInstance();
                        byte mapId = Config2.mapId;
                        Packet request = null;
                        try {
                            (request = PacketSender.createPacket((byte) 10)).output.writeByte(mapId);
                            sender.connection.send(request);
                        } catch (Exception e1) {
                        } finally {
                            request.release();
                        }
                        // Returning here skips loadZone, so the zone part of this message is not
                        // applied on this pass.
                        pendingMessage = msg;
                        return;
                    }
                    loadZone(msg);
                    // Once the zone is loaded, the player's bubble is placed 40 units above the
                    // player.
                    if (Player.current().bubble != null) {
                        Player.current().bubble.x = Player.current().x;
                        Player.current().bubble.y = Player.current().y - 40;
                    }
                    break;
                }

                case -26:
                    Display.trace("SA2", 2);
                    Display.showMessage(msg.stream.readUTF());
                    break;

                case -25:
                    Display.trace("SA3", 2);
                    ChatBox.addMessage(msg.stream.readUTF(), 50, Fonts.fontMessage);
                    break;

                case -28:
                    processMessage(msg);
                    break;

                case -30:
                    handlePacket(msg);
                    break;

                case -29: {
                    try {
                        byte dialogId = msg.stream.readByte();
                        // Only dialog 3 is handled. Other ids read nothing more and the message
                        // ends.
                        switch (dialogId) {
                            case 3: {
                                String phone = msg.stream.readUTF();
                                String text = msg.stream.readUTF();
                                NothingNinja.openLink(text, "sms://" + phone, new Command("", Display.getInstance(), 88825, null), new Command("", Display.getInstance(), 88826, null));
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    catch (Exception e) {
                    }
                    finally {
                        msg.release();
                    }
                    break;
                }

                case 0: {
                    String senderName = msg.stream.readUTF();
                    String content = msg.stream.readUTF();
                    TabManager.getInstance().addEntry("Gia tộc", senderName, content);
                    // The unread flag is set unless friend mode is on and the current tab is of
                    // kind 4.
                    if (!GameData.friendMode || TabManager.getInstance().currentTab().kind != 4) {
                        TabManager.getInstance();
                        TabManager.unread = true;
                    }
                    break;
                }

                case 1: {
                    Display.trace("SA37", 2);
                    byte pos = msg.stream.readByte();
                    Player.current().cards[pos] = new Card();
                    Player.current().cards[pos].kind = 3;
                    Player.current().cards[pos].slot = pos;
                    Player.current().cards[pos].def = ItemRegistry.lookup(msg.stream.readShort());
                    Player.current().cards[pos].equipped = msg.stream.readBoolean();
                    // The level byte is on the wire only for cards whose hasLevel() is true.
                    // Reading it for other cards would shift every later field.
                    if (Player.current().cards[pos].hasLevel()) {
                        Player.current().cards[pos].level = msg.stream.readByte();
                    }
                    Player.current().cards[pos].bound = msg.stream.readBoolean();
                    // count is an optional last field and defaults to 1 when missing.
                    try {
                        Player.current().cards[pos].count = msg.stream.readShort();
                    }
                    catch (Exception e) {
                        Player.current().cards[pos].count = 1;
                    }
                    // Categories 16 and 17 keep the GameData.gold and GameData.silver totals equal
                    // to the sum of those cards' counts.
                    if (Player.current().cards[pos].def.category == 16) {
                        GameData.gold += Player.current().cards[pos].count;
                    }
                    if (Player.current().cards[pos].def.category == 17) {
                        GameData.silver += Player.current().cards[pos].count;
                    }
                    if (GameData.chatOn) {
                        // With chat on, names are collected into logText separated by ", ".
                        // Example: "A" then "B" gives "A, B". Otherwise each name goes straight to
                        // chat, except category 20.
                        if (GameData.current().logText.equals("")) {
                            GameData gamedata = GameData.current();
                            String s = gamedata.logText;
                            gamedata.logText = s + Player.current().cards[pos].def.name;
                        } else {
                            GameData gamedata = GameData.current();
                            String s = gamedata.logText;
                            gamedata.logText = s + ", " + Player.current().cards[pos].def.name;
                        }
                    } else if (Player.current().cards[pos].def.category != 20) {
                        ChatBox.addMessage(Config.systemTag + " " + Player.current().cards[pos].def.name);
                    }
                    break;
                }

                case 2: {
                    Display.trace("SA39", 2);
                    Card card = Player.current().cards[msg.stream.readUnsignedByte()];
                    short amount;
                    try {
                        // The amount is optional and defaults to 1. Example: a card with count 3
                        // and an amount of 2 ends with count 5.
                        amount = msg.stream.readShort();
                    }
                    catch (Exception e) {
                        amount = 1;
                    }
                    card.count += amount;
                    if (card.def.category == 16) {
                        GameData.gold += amount;
                    }
                    if (card.def.category == 17) {
                        GameData.silver += amount;
                    }
                    Display.refreshHud();
                    if (GameData.chatOn) {
                        if (GameData.current().logText.equals("")) {
                            GameData gamedata = GameData.current();
                            String s = gamedata.logText;
                            gamedata.logText = s + card.def.name;
                        } else {
                            GameData gamedata = GameData.current();
                            String s = gamedata.logText;
                            gamedata.logText = s + ", " + card.def.name;
                        }
                    } else if (card.def.category != 20) {
                        ChatBox.addMessage(Config.systemTag + " " + card.def.name);
                    }
                    break;
                }

                case 3: {
                    Display.trace("SA38", 2);
                    byte pos = msg.stream.readByte();
                    // The totals are reduced by the card's count before the slot is cleared,
                    // because the card is needed to know the count.
                    if (Player.current().cards[pos].def.category == 16) {
                        GameData.gold -= Player.current().cards[pos].count;
                    }
                    if (Player.current().cards[pos].def.category == 17) {
                        GameData.silver -= Player.current().cards[pos].count;
                    }
                    Player.current().cards[pos] = null;
                    GameData.current();
                    if (GameData.hasOpenScreen()) {
                        ((Screen) GameData.current()).focus = null;
                        ((Screen) GameData.current()).overlay = null;
                    } else {
                        GameData.current().clearScreen();
                    }
                    break;
                }

                case 4: {
                    Display.trace("SA47", 2);
                    byte pos = msg.stream.readByte();
                    // The category is checked before unequip, while the slot still holds the card.
                    if (Player.current().cards[pos].def.category == 24) {
                        DialogBox.close();
                    }
                    Player.current().unequip(pos);
                    // applyStats reads its own fields from msg, so attackMin and attackMax must be
                    // read after it.
                    Player.current().applyStats(msg);
                    Player.current().attackMin = msg.stream.readShort();
                    Player.current().attackMax = msg.stream.readShort();
                    ((Screen) GameData.current()).focus = null;
                    ((Screen) GameData.current()).overlay = null;
                    GameData.current().redraw();
                    ((Screen) GameData.current()).focus = null;
                    ((Screen) GameData.current()).overlay = null;
                    GameData.current().redraw();
                    break;
                }

                case 6:
                    Display.trace("SA70", 2);
                    // These are absolute values from the server, not deltas.
                    Player.current().gold = msg.stream.readInt();
                    Player.current().exp = msg.stream.readInt();
                    Player.current().points = msg.stream.readInt();
                    Display.refreshHud();
                    break;

                case 7: {
                    Display.trace("SA74", 2);
                    Card card = Player.current().cards[msg.stream.readByte()];
                    // exp sits between the slot byte and the optional amount on the wire.
                    Player.current().exp = msg.stream.readInt();
                    short amount;
                    try {
                        amount = msg.stream.readShort();
                    }
                    catch (Exception e) {
                        amount = 1;
                    }
                    card.count -= amount;
                    if (card.def.category == 16) {
                        GameData.gold -= amount;
                    }
                    if (card.def.category == 17) {
                        GameData.silver -= amount;
                    }
                    // A count of 0 or less empties the slot. card.slot is used because it names
                    // the same slot as the index read above.
                    if (card.count <= 0) {
                        Player.current().cards[card.slot] = null;
                    }
                    ((Screen) GameData.current()).focus = null;
                    ((Screen) GameData.current()).overlay = null;
                    GameData.current().refreshItems();
                    Display.refreshHud();
                    break;
                }

                case 8:
                    Display.trace("SA40", 2);
                    Player.current().applyBuff(msg);
                    break;

                case 9:
                    Display.trace("SA41", 2);
                    Player.current().applyDebuff(msg);
                    break;

                case 10:
                    Display.trace("SA42", 2);
                    Player.current().applyEffect(msg);
                    break;

                case 11: {
                    Display.trace("SYA9", 2);
                    byte pos = msg.stream.readByte();
                    // The amount starts at 1 so a message without it consumes a single item.
                    short amount = 1;
                    try {
                        amount = msg.stream.readShort();
                    }
                    catch (Exception e) {
                    }
                    if (Player.current().cards[pos].def.category == 24) {
                        DialogBox.close();
                    }
                    if (Player.current().cards[pos].def.category == 16) {
                        GameData.gold--;
                    }
                    if (Player.current().cards[pos].def.category == 17) {
                        GameData.silver--;
                    }
                    // Example: count 5 with amount 2 leaves 3, while amount 5 or more clears the
                    // slot.
                    if (Player.current().cards[pos].count > amount) {
                        Player.current().cards[pos].count -= amount;
                    } else {
                        Player.current().cards[pos] = null;
                    }
                    if (GameData.dirty) {
                        ((Screen) GameData.current()).focus = null;
                        ((Screen) GameData.current()).overlay = null;
                        GameData.current().redraw();
                    }
                    break;
                }

                case 12:
                    Display.trace("SA43", 2);
                    Player.current();
                    Player.applyInfo(msg, true);
                    break;

                case 13:
                    Display.trace("SA44", 2);
                    Player.current();
                    Player.applyInfo(msg, false);
                    break;

                case 14: {
                    Display.trace("SA45", 2);
                    byte pos = msg.stream.readByte();
                    Player.current().points = msg.stream.readInt();
                    Player.current().gold = msg.stream.readInt();
                    Player.current().exp = msg.stream.readInt();
                    // The level byte is read only when activeCard is set, so this message's layout
                    // depends on client state.
                    if (GameData.activeCard != null) {
                        GameData.activeCard.level = msg.stream.readByte();
                        GameData.activeCard.equipped = true;
                        GameData.activeCard.expiry = 0L;
                        if (pos == 1) {
                            GameData.currentScreen = GameData.texts[53];
                            GameData.screenStep = 0;
                        }
                    }
                    if (GameData.wares != null) {
                        for (int i = 0; i < GameData.wares.length; i++) {
                            GameData.wares[i] = null;
                        }
                    }
                    ((Screen) GameData.current()).focus = null;
                    ((Screen) GameData.current()).overlay = null;
                    GameData.current().showTrade();
                    Display.refreshHud();
                    // activeCard is dereferenced here outside the null check above.
                    if (pos == 1) {
                        ChatBox.addMessage(Config.levelTexts[0] + GameData.activeCard.level, 20, Fonts.fontTitle);
                    } else {
                        ChatBox.addMessage(Config.levelTexts[1] + GameData.activeCard.level, 20, Fonts.fontGreen);
                    }
                    break;
                }

                case 15: {
                    Display.trace("SA46", 2);
                    byte pos = msg.stream.readByte();
                    String str = "Trạng bị đã được tách, bạn nhận được ";
                    for (int i = 0; i < GameData.shopSlots.length; i++) {
                        GameData.shopSlots[i] = null;
                    }
                    // pos is the number of resulting pieces. Each one is a slot byte and an item
                    // id. Example: three pieces give the text base + "a, b, c", with no comma
                    // after the last one.
                    for (int i = 0; i < pos; i++) {
                        Card card = new Card();
                        card.kind = 3;
                        card.slot = msg.stream.readByte();
                        card.def = ItemRegistry.lookup(msg.stream.readShort());
                        card.expiry = -1L;
                        card.count = 1;
                        // Each piece copies the equipped flag from the cursor card, whose level
                        // and expiry are then cleared.
                        card.equipped = GameData.cursorCard.equipped;
                        Player.current().cards[card.slot] = card;
                        str += card.def.name;
                        if (i < pos - 1) {
                            str += ", ";
                        }
                    }

                    GameData.cursorCard.level = 0;
                    GameData.cursorCard.expiry = 0L;
                    ((Screen) GameData.current()).focus = null;
                    ((Screen) GameData.current()).overlay = null;
                    GameData.current().refreshItems();
                    Display.refreshHud();
                    ChatBox.addMessage(str);
                    GameData.currentScreen = GameData.texts[66];
                    GameData.screenStep = 0;
                    break;
                }

                case 16: {
                    Display.trace("SXX7", 2);
                    String requester = msg.stream.readUTF();
                    Display.showDialog(requester + " " + Config.joinPrompt, 8889, requester, 8882, null);
                    break;
                }

                case 18: {
                    // This is a signed byte, so a count above 127 reads as negative and the loop
                    // does not run.
                    byte count = msg.stream.readByte();
                    for (int i = 0; i < count; i++) {
                        int pid = msg.stream.readInt();
                        short x = msg.stream.readShort();
                        short y = msg.stream.readShort();
                        int hpBar = msg.stream.readUnsignedShort();
                        Player tempPlayer = GameData.findPlayer(pid);
                        // The four fields are read before the lookup, so an unknown id still
                        // consumes its bytes and the following entries stay aligned.
                        if (tempPlayer != null) {
                            tempPlayer.x = x;
                            tempPlayer.y = y;
                            tempPlayer.hp = hpBar;
                            tempPlayer.lastSeen = System.currentTimeMillis();
                        }
                    }
                    break;
                }

                case 19:
                    Player.current().energy = msg.stream.readUnsignedShort();
                    Player.current().maxEnergy = msg.stream.readUnsignedShort();
                    break;

                case 20: {
                    Display.trace("SZ7", 2);
                    Bubble b = (Bubble) GameData.bubbles.elementAt(msg.stream.readByte());
                    int pid = msg.stream.readInt();
                    Player p;
                    if (pid == Player.current().id) {
                        p = Player.current();
                    } else {
                        p = GameData.findPlayer(pid);
                    }
                    p.trail = new short[3];
                    p.trail[0] = 0;
                    p.trail[1] = (short) b.x;
                    p.trail[2] = (short) b.y;
                    break;
                }

                case 23:
                    Display.trace("SA66", 2);
                    GameData.current().select(msg.stream.readByte());
                    break;

                case 24:
                    Display.trace("SA69", 2);
                    Player.current().storedGold = msg.stream.readInt();
                    // The slot count is unsigned, 0..255. An item id of -1 marks an empty slot,
                    // and no further fields follow for it.
                    Player.current().extraCards = new Card[msg.stream.readUnsignedByte()];
                    for (int i = 0; i < Player.current().extraCards.length; i++) {
                        short itemId = msg.stream.readShort();
                        if (itemId == -1) {
                            continue;
                        }
                        Player.current().extraCards[i] = new Card();
                        Player.current().extraCards[i].kind = 4;
                        Player.current().extraCards[i].slot = i;
                        Player.current().extraCards[i].def = ItemRegistry.lookup(itemId);
                        Player.current().extraCards[i].equipped = msg.stream.readBoolean();
                        if (Player.current().extraCards[i].hasLevel()) {
                            Player.current().extraCards[i].level = msg.stream.readByte();
                        }
                        Player.current().extraCards[i].bound = msg.stream.readBoolean();
                        Player.current().extraCards[i].count = msg.stream.readShort();
                    }

                    break;

                case 26: {
                    Display.trace("SA72", 2);
                    // listType picks which GameData array is replaced. Each entry is an unsigned
                    // slot byte followed by an item id short. Types 7 and 9 also mark their cards
                    // equipped. Any other type reads nothing more.
                    byte listType = msg.stream.readByte();
                    if (listType == 14) {
                        // The array length is a signed byte. A value above 127 is negative, and
                        // the array creation then throws.
                        GameData.cardsType14 = new Card[msg.stream.readByte()];
                        for (int i = 0; i < GameData.cardsType14.length; i++) {
                            GameData.cardsType14[i] = new Card();
                            GameData.cardsType14[i].kind = 14;
                            GameData.cardsType14[i].slot = msg.stream.readUnsignedByte();
                            GameData.cardsType14[i].def = ItemRegistry.lookup(msg.stream.readShort());
                        }
                    } else if (listType == 15) {
                        GameData.cardsType15 = new Card[msg.stream.readByte()];
                        for (int i = 0; i < GameData.cardsType15.length; i++) {
                            GameData.cardsType15[i] = new Card();
                            GameData.cardsType15[i].kind = 15;
                            GameData.cardsType15[i].slot = msg.stream.readUnsignedByte();
                            GameData.cardsType15[i].def = ItemRegistry.lookup(msg.stream.readShort());
                        }
                    } else if (listType == 32) {
                        GameData.cardsType32 = new Card[msg.stream.readByte()];
                        for (int i = 0; i < GameData.cardsType32.length; i++) {
                            GameData.cardsType32[i] = new Card();
                            GameData.cardsType32[i].kind = 32;
                            GameData.cardsType32[i].slot = msg.stream.readUnsignedByte();
                            GameData.cardsType32[i].def = ItemRegistry.lookup(msg.stream.readShort());
                        }
                    } else if (listType == 20) {
                        GameData.cardsType20 = new Card[msg.stream.readByte()];
                        for (int i = 0; i < GameData.cardsType20.length; i++) {
                            GameData.cardsType20[i] = new Card();
                            GameData.cardsType20[i].kind = listType;
                            GameData.cardsType20[i].slot = msg.stream.readUnsignedByte();
                            GameData.cardsType20[i].def = ItemRegistry.lookup(msg.stream.readShort());
                        }
                    } else if (listType == 21) {
                        GameData.cardsType21 = new Card[msg.stream.readByte()];
                        for (int i = 0; i < GameData.cardsType21.length; i++) {
                            GameData.cardsType21[i] = new Card();
                            GameData.cardsType21[i].kind = listType;
                            GameData.cardsType21[i].slot = msg.stream.readUnsignedByte();
                            GameData.cardsType21[i].def = ItemRegistry.lookup(msg.stream.readShort());
                        }
                    } else if (listType == 22) {
                        GameData.cardsType22 = new Card[msg.stream.readByte()];
                        for (int i = 0; i < GameData.cardsType22.length; i++) {
                            GameData.cardsType22[i] = new Card();
                            GameData.cardsType22[i].kind = listType;
                            GameData.cardsType22[i].slot = msg.stream.readUnsignedByte();
                            GameData.cardsType22[i].def = ItemRegistry.lookup(msg.stream.readShort());
                        }
                    } else if (listType == 23) {
                        GameData.cardsType23 = new Card[msg.stream.readByte()];
                        for (int i = 0; i < GameData.cardsType23.length; i++) {
                            GameData.cardsType23[i] = new Card();
                            GameData.cardsType23[i].kind = listType;
                            GameData.cardsType23[i].slot = msg.stream.readUnsignedByte();
                            GameData.cardsType23[i].def = ItemRegistry.lookup(msg.stream.readShort());
                        }
                    } else if (listType == 24) {
                        GameData.cardsType24 = new Card[msg.stream.readByte()];
                        for (int i = 0; i < GameData.cardsType24.length; i++) {
                            GameData.cardsType24[i] = new Card();
                            GameData.cardsType24[i].kind = listType;
                            GameData.cardsType24[i].slot = msg.stream.readUnsignedByte();
                            GameData.cardsType24[i].def = ItemRegistry.lookup(msg.stream.readShort());
                        }
                    } else if (listType == 25) {
                        GameData.cardsType25 = new Card[msg.stream.readByte()];
                        for (int i = 0; i < GameData.cardsType25.length; i++) {
                            GameData.cardsType25[i] = new Card();
                            GameData.cardsType25[i].kind = listType;
                            GameData.cardsType25[i].slot = msg.stream.readUnsignedByte();
                            GameData.cardsType25[i].def = ItemRegistry.lookup(msg.stream.readShort());
                        }
                    } else if (listType == 26) {
                        GameData.cardsType26 = new Card[msg.stream.readByte()];
                        for (int i = 0; i < GameData.cardsType26.length; i++) {
                            GameData.cardsType26[i] = new Card();
                            GameData.cardsType26[i].kind = listType;
                            GameData.cardsType26[i].slot = msg.stream.readUnsignedByte();
                            GameData.cardsType26[i].def = ItemRegistry.lookup(msg.stream.readShort());
                        }
                    } else if (listType == 27) {
                        GameData.cardsType27 = new Card[msg.stream.readByte()];
                        for (int i = 0; i < GameData.cardsType27.length; i++) {
                            GameData.cardsType27[i] = new Card();
                            GameData.cardsType27[i].kind = listType;
                            GameData.cardsType27[i].slot = msg.stream.readUnsignedByte();
                            GameData.cardsType27[i].def = ItemRegistry.lookup(msg.stream.readShort());
                        }
                    } else if (listType == 28) {
                        GameData.cardsType28 = new Card[msg.stream.readByte()];
                        for (int i = 0; i < GameData.cardsType28.length; i++) {
                            GameData.cardsType28[i] = new Card();
                            GameData.cardsType28[i].kind = listType;
                            GameData.cardsType28[i].slot = msg.stream.readUnsignedByte();
                            GameData.cardsType28[i].def = ItemRegistry.lookup(msg.stream.readShort());
                        }
                    } else if (listType == 29) {
                        GameData.cardsType29 = new Card[msg.stream.readByte()];
                        for (int i = 0; i < GameData.cardsType29.length; i++) {
                            GameData.cardsType29[i] = new Card();
                            GameData.cardsType29[i].kind = listType;
                            GameData.cardsType29[i].slot = msg.stream.readUnsignedByte();
                            GameData.cardsType29[i].def = ItemRegistry.lookup(msg.stream.readShort());
                        }
                    } else if (listType == 16) {
                        GameData.cardsType16 = new Card[msg.stream.readByte()];
                        for (int i = 0; i < GameData.cardsType16.length; i++) {
                            GameData.cardsType16[i] = new Card();
                            GameData.cardsType16[i].kind = listType;
                            GameData.cardsType16[i].slot = msg.stream.readUnsignedByte();
                            GameData.cardsType16[i].def = ItemRegistry.lookup(msg.stream.readShort());
                        }
                    } else if (listType == 17) {
                        GameData.cardsType17 = new Card[msg.stream.readByte()];
                        for (int i = 0; i < GameData.cardsType17.length; i++) {
                            GameData.cardsType17[i] = new Card();
                            GameData.cardsType17[i].kind = listType;
                            GameData.cardsType17[i].slot = msg.stream.readUnsignedByte();
                            GameData.cardsType17[i].def = ItemRegistry.lookup(msg.stream.readShort());
                        }
                    } else if (listType == 18) {
                        GameData.cardsType18 = new Card[msg.stream.readByte()];
                        for (int i = 0; i < GameData.cardsType18.length; i++) {
                            GameData.cardsType18[i] = new Card();
                            GameData.cardsType18[i].kind = listType;
                            GameData.cardsType18[i].slot = msg.stream.readUnsignedByte();
                            GameData.cardsType18[i].def = ItemRegistry.lookup(msg.stream.readShort());
                        }
                    } else if (listType == 19) {
                        GameData.cardsType19 = new Card[msg.stream.readByte()];
                        for (int i = 0; i < GameData.cardsType19.length; i++) {
                            GameData.cardsType19[i] = new Card();
                            GameData.cardsType19[i].kind = listType;
                            GameData.cardsType19[i].slot = msg.stream.readUnsignedByte();
                            GameData.cardsType19[i].def = ItemRegistry.lookup(msg.stream.readShort());
                        }
                    } else if (listType == 2) {
                        GameData.cardsType2 = new Card[msg.stream.readByte()];
                        for (int i = 0; i < GameData.cardsType2.length; i++) {
                            GameData.cardsType2[i] = new Card();
                            GameData.cardsType2[i].kind = listType;
                            GameData.cardsType2[i].slot = msg.stream.readUnsignedByte();
                            GameData.cardsType2[i].def = ItemRegistry.lookup(msg.stream.readShort());
                        }
                    } else if (listType == 6) {
                        GameData.cardsType6 = new Card[msg.stream.readByte()];
                        for (int i = 0; i < GameData.cardsType6.length; i++) {
                            GameData.cardsType6[i] = new Card();
                            GameData.cardsType6[i].kind = listType;
                            GameData.cardsType6[i].slot = msg.stream.readUnsignedByte();
                            GameData.cardsType6[i].def = ItemRegistry.lookup(msg.stream.readShort());
                        }
                    } else if (listType == 7) {
                        GameData.cardsType7 = new Card[msg.stream.readByte()];
                        for (int i = 0; i < GameData.cardsType7.length; i++) {
                            GameData.cardsType7[i] = new Card();
                            GameData.cardsType7[i].kind = listType;
                            GameData.cardsType7[i].equipped = true;
                            GameData.cardsType7[i].slot = msg.stream.readUnsignedByte();
                            GameData.cardsType7[i].def = ItemRegistry.lookup(msg.stream.readShort());
                        }
                    } else if (listType == 8) {
                        GameData.cardsType8 = new Card[msg.stream.readByte()];
                        for (int i = 0; i < GameData.cardsType8.length; i++) {
                            GameData.cardsType8[i] = new Card();
                            GameData.cardsType8[i].kind = listType;
                            GameData.cardsType8[i].slot = msg.stream.readUnsignedByte();
                            GameData.cardsType8[i].def = ItemRegistry.lookup(msg.stream.readShort());
                        }
                    } else if (listType == 9) {
                        GameData.cardsType9 = new Card[msg.stream.readByte()];
                        for (int i = 0; i < GameData.cardsType9.length; i++) {
                            GameData.cardsType9[i] = new Card();
                            GameData.cardsType9[i].kind = listType;
                            GameData.cardsType9[i].equipped = true;
                            GameData.cardsType9[i].slot = msg.stream.readUnsignedByte();
                            GameData.cardsType9[i].def = ItemRegistry.lookup(msg.stream.readShort());
                        }
                    }
                    break;
                }

                case 27: {
                    Vector vector = new Vector();
                    String text = msg.stream.readUTF();
                    // An empty text adds no line, but the item list is still read and shown.
                    if (!text.equals("")) {
                        GameData.current().addLine(null, text, true);
                    }
                    byte itemCount = msg.stream.readByte();
                    for (int i = 0; i < itemCount; i++) {
                        String itemName = msg.stream.readUTF();
                        Short itemID = new Short(msg.stream.readShort());
                        vector.addElement(new Command(itemName, Display.listener, 88819, itemID));
                    }
                    ItemList itemList = Display.itemList;
                    itemList.setItems(vector);
                    itemList.visible = true;
                    break;
                }

                case 29:
                    Display.trace("SA58", 2);
                    GameData.current().readPacket(msg);
                    break;

                case 30:
                    Display.trace("SA59", 2);
                    GameData.current().statusText = msg.stream.readUTF();
                    GameData.current().updateStatus();
                    break;

                case 31: {
                    Display.trace("SA67", 2);
                    short monsterType = msg.stream.readShort();
                    for (int i = 0; i < GameData.monsters.size(); i++) {
                        Monster monster = (Monster) GameData.monsters.elementAt(i);
                        // The text is read only when a matching monster is the player's current
                        // monster. Otherwise the string stays unread and the message ends.
                        if (monster.template.type == monsterType && monster.equals(Player.current().monster)) {
                            String text = msg.stream.readUTF();
                            // A text with "\n" becomes paged speech. The first line is shown now,
                            // and the remaining lines are stored for the "next" command.
                            String[] speech = Log.split(text, "\n", 0);
                            if (speech.length == 1) {
                                Speech.say(speech[0], 1000, monster);
                            } else {
                                Speech.current = Speech.say(speech[0], 1000, monster);
                                Speech.current.state = 0;
                                Speech.current.lines = speech;
                                Speech.current.action = new Command("Tiếp", Speech.current, 8000, null);
                            }
                            break;
                        }
                    }

                    break;
                }

                case 32: {
                    Display.trace("SA68", 2);
                    short monsterType = msg.stream.readShort();
                    for (int i = 0; i < GameData.monsters.size(); i++) {
                        Monster monster = (Monster) GameData.monsters.elementAt(i);
                        if (monster.template.type == monsterType && monster.equals(Player.current().monster)) {
                            Speech.say(msg.stream.readUTF(), 1000, monster);
                            String[] options = new String[msg.stream.readByte()];
                            for (int k = 0; k < options.length; k++) {
                                options[k] = msg.stream.readUTF();
                            }
                            GameData.current();
                            GameData.showSpeech(options, monster);
                            break;
                        }
                    }

                    break;
                }

                case 33: {
                    Display.trace("SA51", 2);
                    DialogBox.close();
                    Display.clearDialogs();
                    Display.closeMenus();
                    Vector commands = new Vector();
                    try {
                        // Command labels are read until the stream ends. The resulting exception
                        // is the normal exit of this loop.
                        while (true) {
                            commands.addElement(new Command(msg.stream.readUTF(), Display.listener, 88822, null));
                        }
                    }
                    catch (Exception e) {
                        // The monster's names are added after the server's commands. With no
                        // monster, the method returns and no list is shown.
                        if (Player.current().monster != null) {
                            for (int i = 0; i < Player.current().monster.template.names.length; i++) {
                                String[] names = Player.current().monster.template.names[i];
                                commands.addElement(new Command(names[0], Display.listener, 88820, names));
                            }
                            Display.itemList.setItems(commands);
                            break;
                        }
                        return;
                    }
                }

                case 35:
                    Display.trace("SA57", 2);
                    readItemInfo(msg);
                    break;

                case 36: {
                    Display.trace("SA48", 2);
                    Integer player = new Integer(msg.stream.readInt());
                    Player tempPlayer = GameData.findPlayer(player);
                    if (tempPlayer != null) {
                        Display.showDialog((new StringBuffer()).append(tempPlayer.name).append(" ").append(Config.invitePrompt).toString(), 88810, player, 88811, null);
                    }
                    break;
                }

                case 38: {
                    Display.trace("SA50", 2);
                    GameData.current().phase = 1;
                    GameData.current().tradeMoney = msg.stream.readInt();
                    // The offer array always holds 12 entries. An offerCount above 12 throws, and
                    // entries past offerCount stay null.
                    GameData.offers = new Card[12];
                    byte offerCount = msg.stream.readByte();
                    for (int i = 0; i < offerCount; i++) {
                        GameData.offers[i] = new Card();
                        GameData.offers[i].kind = 3;
                        GameData.offers[i].slot = i;
                        GameData.offers[i].def = ItemRegistry.lookup(msg.stream.readShort());
                        GameData.offers[i].equipped = false;
                        if (GameData.offers[i].hasLevel()) {
                            GameData.offers[i].level = msg.stream.readByte();
                        }
                        GameData.offers[i].bound = msg.stream.readBoolean();
                        GameData.offers[i].count = msg.stream.readShort();
                    }
                    if (GameData.current().tutorialStep == 1 && GameData.current().phase == 1) {
                        // The timer is in seconds since the epoch. Example: now 1000 seconds gives
                        // a timerEnd of 1005, five seconds ahead.
                        GameData.current().timerEnd = (int) (System.currentTimeMillis() / 1000L + 5L);
                    }
                    break;
                }

                case 39:
                    Display.trace("SA49", 2);
                    GameData.current().phase = 2;
                    if (GameData.current().tutorialStep >= 2 && GameData.current().phase >= 2) {
                        DialogBox.open();
                    }
                    break;

                case 40: {
                    Display.trace("SA52", 2);
                    Display.pollDelay = 150;
                    // This leading short is read and discarded to keep the stream aligned.
                    msg.stream.readShort();
                    byte byteElement = msg.stream.readByte();
                    String text = msg.stream.readUTF();
                    String desc = msg.stream.readUTF();
                    String options[] = new String[msg.stream.readByte()];
                    short icons[] = new short[options.length];
                    short price = -1;
                    for (int i = 0; i < options.length; i++) {
                        String s = msg.stream.readUTF();
                        icons[i] = -1;
                        // An empty option string leaves that entry null.
                        if (!s.equals("")) {
                            options[i] = s;
                        }
                    }

                    // price and icons are optional. Without them, price stays -1 and every icon
                    // stays -1.
                    try {
                        price = msg.stream.readShort();
                        for (int i = 0; i < options.length; i++) {
                            icons[i] = msg.stream.readShort();
                        }
                    }
                    catch (Exception e) {
                    }
                    Player.current().template = new ItemTemplate(byteElement, text, desc, options, icons, price);
                    Player.current().requestAction(21);
                    if (Player.current().monster != null) {
                        Monster.refresh();
                    }
                    break;
                }

                case 41:
                    Display.trace("SA53", 2);
                    Display.pollDelay = 100;
                    // Each message advances the step. Example: with 4 options, step 3 is the last
                    // and requests action 61. Earlier steps request 21.
                    Player.current().template.type++;
                    Player.current().template.price = 0;
                    if (Player.current().monster != null && Player.current().monster.dialog != null && Player.current().template.type >= 2) {
                        Player.current().monster.dialog = null;
                    }
                    if (Player.current().template.type >= Player.current().template.options.length - 1) {
                        Player.current().requestAction(61);
                    } else {
                        Player.current().requestAction(21);
                    }
                    Monster.refresh();
                    break;

                case 42:
                    Display.trace("SA54", 2);
                    Player.current().completedCount++;
                    Player.current();
                    Player.refreshStats();
                    break;

                case 43:
                    Display.pollDelay = 50;
                    Display.trace("SA55", 2);
                    Player.current().template.price = msg.stream.readShort();
                    if (Player.current().monster != null) {
                        Monster.refresh();
                    }
                    break;

                case 44: {
                    Display.trace("SA91", 2);
                    int pid = msg.stream.readInt();
                    String text = msg.stream.readUTF();
                    Player tempPlayer;
                    if (Player.current().id == pid) {
                        tempPlayer = Player.current();
                    } else {
                        tempPlayer = GameData.findPlayer(pid);
                    }
                    if (tempPlayer == null) {
                        return;
                    }
                    Speech.say(text, 100, tempPlayer);
                    TabManager.getInstance().addEntry("Công cộng", tempPlayer.name, text);
                    break;
                }

                case 45: {
                    Display.trace("SA84", 2);
                    Bubble b = null;
                    try {
                        b = (Bubble) GameData.bubbles.elementAt(msg.stream.readUnsignedByte());
                    }
                    catch (Exception exception) {
                    }
                    if (b != null) {
                        b.delay = msg.stream.readInt();
                        GameData.floatText("", b.x, b.y - b.height, 0, -2, 4);
                    }
                    break;
                }

                case 46:
                    Display.trace("SA5", 2);
                    // The transit flags are cleared and the position is set before sendMove, so
                    // the move reports the new position.
                    Player.teleporting = Player.inTransit = false;
                    Player.current().x = msg.stream.readShort();
                    Player.current().y = msg.stream.readShort();
                    PacketSender.getInstance().sendMove();
                    break;

                case 47:
                    Display.trace("SA4", 2);
                    GameData.current().clearScreen();
                    GameData.current().addLine(msg.stream.readUTF(), msg.stream.readUTF(), false);
                    break;

                case 48: {
                    Display.trace("SA44", 2);
                    String title = msg.stream.readUTF();
                    String body = msg.stream.readUTF();
                    String acceptText = msg.stream.readUTF();
                    String cancelText = msg.stream.readUTF();
                    Display.getInstance().showNotice(title, body, acceptText, cancelText);
                    break;
                }

                case 49: {
                    Display.trace("SA444", 2);
                    String title = msg.stream.readUTF();
                    String body = msg.stream.readUTF();
                    short price = msg.stream.readShort();
                    String acceptText = msg.stream.readUTF();
                    String cancelText = msg.stream.readUTF();
                    Display.getInstance().showNotice(title, body, price, acceptText, cancelText);
                    break;
                }

                case 51:
                    Display.trace("SA44444", 2);
                    GameData.current().clearScreen();
                    break;

                case 52:
                    Display.trace("SA444444", 2);
                    GameData.recipes = null;
                    GameData.offers = null;
                    // Trade money is added to logText and shown only when positive. It is then
                    // reset together with offerCount.
                    if (GameData.current().tradeMoney > 0) {
                        GameData gamedata = GameData.current();
                        String log = gamedata.logText;
                        gamedata.logText = log + ", " + GameData.current().tradeMoney + " " + Config.moneyLabel;
                        GameData.floatText("+" + GameData.current().tradeMoney, Player.current().x, (Player.current().y - Player.current().height) - 10, 0, -2, 6);
                    }
                    GameData.current().tradeMoney = GameData.current().offerCount = 0;
                    GameData.current().clearScreen();
                    Player.current().gold = msg.stream.readInt();
                    DialogBox.close();
                    // logText is sent to chat only when it is not empty.
                    if (!GameData.current().logText.equals("")) {
                        ChatBox.addMessage(Config.systemTag + " " + GameData.current().logText);
                    }
                    break;

                case 53: {
                    Display.trace("SA48888", 2);
                    String text = msg.stream.readUTF();
                    Display.showDialog(text + " " + Config.requestPrompt, 8886, text, 8882, null);
                    break;
                }

                case 54: {
                    Display.trace("SA769991", 2);
                    Player o = GameData.findPlayer(msg.stream.readInt());
                    if (o == null) {
                        return;
                    }
                    Display.trace("SA769991v1", 2);
                    if ((Config2.getTileFlags(o.x, o.y) & 2) == 2)
                        o.setFrame(GameData.frames[msg.stream.readByte()], 0);
                    else
                        o.setFrame(GameData.frames[msg.stream.readByte()], 1);
                    Display.trace("SA769991v2", 2);
                    Bubble[] found = new Bubble[10];
                    int bubbleCount = 0;
                    try {
                        Display.trace("SA769991v3", 2);
                        // As in the partner loop, bubble indexes are read until the stream ends,
                        // up to 10. The catch turns the end of the message into the loop exit.
                        for (bubbleCount = 0; bubbleCount < found.length; bubbleCount++) {
                            Display.trace((new StringBuffer()).append("SA769991v4-num").append(bubbleCount).toString(), 2);
                            Bubble bubble = (Bubble) GameData.bubbles.elementAt(msg.stream.readByte());
                            found[bubbleCount] = bubble;
                            if (bubbleCount == 0) {
                                if (o.x <= bubble.x) {
                                    o.facing = 1;
                                } else {
                                    o.facing = -1;
                                }
                            }
                            Display.trace((new StringBuffer()).append("SA769991v5-num").append(bubbleCount).toString(), 2);
                        }

                    }
                    catch (Exception e) {
                    }
                    Display.trace("SA769992", 2);
                    // With no bubble read, the player's existing bubbles and mainBubble are kept
                    // unchanged.
                    if (bubbleCount > 0) {
                        o.bubbles = new Bubble[bubbleCount];
                        for (int i = 0; i < o.bubbles.length; i++) {
                            o.bubbles[i] = found[i];
                        }
                        o.mainBubble = o.bubbles[0];
                    }
                    break;
                }

                case 55: {
                    Display.trace("SA7666", 2);
                    Player o = GameData.findPlayer(msg.stream.readInt());
                    if (o == null) {
                        return;
                    }
                    if ((Config2.getTileFlags(o.x, o.y) & 2) == 2)
                        o.setFrame(GameData.frames[msg.stream.readByte()], 0);
                    else
                        o.setFrame(GameData.frames[msg.stream.readByte()], 1);
                    Player[] p = new Player[10];
                    int partnerCount = 0;
                    try {
                        // Same pattern as the partner loop in case -4: ids are read until the end
                        // of the stream, at most 10. The first partner decides facing.
                        for (partnerCount = 0; partnerCount < p.length; partnerCount++) {
                            int pid = msg.stream.readInt();
                            Player tempPlayer;
                            if (pid == Player.current().id) {
                                tempPlayer = Player.current();
                            } else {
                                tempPlayer = GameData.findPlayer(pid);
                            }
                            p[partnerCount] = tempPlayer;
                            if (partnerCount == 0) {
                                if (o.x <= tempPlayer.x) {
                                    o.facing = 1;
                                } else {
                                    o.facing = -1;
                                }
                            }
                        }

                    }
                    catch (Exception e) {
                    }
                    Display.trace("SA7666x7", 2);
                    // When no partner id was read, players and partner keep their previous values.
                    if (partnerCount > 0) {
                        o.players = new Player[partnerCount];
                        for (int i = 0; i < o.players.length; i++) {
                            o.players[i] = p[i];
                        }

                        o.partner = o.players[0];
                    }
                    break;
                }

                case 56: {
                    Display.trace("SXX6", 2);
                    int pid = msg.stream.readInt();
                    if (pid == Player.current().id) {
                        Player tempPlayer = Player.current();
                        tempPlayer.hp = msg.stream.readUnsignedShort();
                        short damage = msg.stream.readShort();
                        int extraDamage = 0;
                        // mp and extraDamage are optional trailing fields. If the message ends
                        // here, mp keeps its old value and extraDamage stays 0.
                        try {
                            tempPlayer.mp = msg.stream.readUnsignedShort();
                            extraDamage = msg.stream.readUnsignedShort();
                        }
                        catch (Exception e) {
                        }
                        // The two parts are summed before formatting. Example: damage 40 plus
                        // extraDamage 15 floats "-55". A negative total such as -30 also floats
                        // "-30", so only the style argument tells the two signs apart.
                        int total = damage + extraDamage;
                        if (total == 0) {
                            GameData.floatText("", tempPlayer.x, tempPlayer.y - tempPlayer.height, 0, -2, 7);
                        } else if (total < 0) {
                            GameData.floatText("-" + -total, tempPlayer.x, tempPlayer.y - tempPlayer.height, 0, -2, 8);
                        } else {
                            // Style 7, 8 or 0 is used for the own player, and style 4, 3 or 5 in
                            // the branch below for others, so the same total looks different
                            // depending on whose hit it is.
                            GameData.floatText("-" + total, tempPlayer.x, tempPlayer.y - tempPlayer.height, 0, -2, 0);
                        }
                    } else {
                        Player tempPlayer = GameData.findPlayer(pid);
                        if (tempPlayer == null) {
                            return;
                        }
                        tempPlayer.hp = msg.stream.readUnsignedShort();
                        short damage = msg.stream.readShort();
                        int extraDamage = 0;
                        try {
                            tempPlayer.mp = msg.stream.readUnsignedShort();
                            extraDamage = msg.stream.readUnsignedShort();
                        }
                        catch (Exception e) {
                        }
                        int total = damage + extraDamage;
                        if (total == 0) {
                            GameData.floatText("", tempPlayer.x, tempPlayer.y - tempPlayer.height, 0, -2, 4);
                        } else if (total < 0) {
                            GameData.floatText("-" + -total, tempPlayer.x, tempPlayer.y - tempPlayer.height, 0, -2, 3);
                        } else {
                            GameData.floatText("-" + total, tempPlayer.x, tempPlayer.y - tempPlayer.height, 0, -2, 5);
                        }
                    }
                    break;
                }

                case 57: {
                    Display.trace("SZ6", 2);
                    Vector vector = new Vector();
                    vector.addElement(new Command(msg.stream.readUTF(), Display.listener, 88817, null));
                    Display.itemList.setItems(vector);
                    break;
                }

                case 58: {
                    Display.trace("SZ7", 2);
                    int pid = msg.stream.readInt();
                    Player tempPlayer;
                    if (pid == Player.current().id) {
                        tempPlayer = Player.current();
                    } else {
                        tempPlayer = GameData.findPlayer(pid);
                    }
                    tempPlayer.trail = new short[3];
                    tempPlayer.trail[0] = 0;
                    short x = msg.stream.readShort();
                    short y = msg.stream.readShort();
                    tempPlayer.trail[1] = x;
                    tempPlayer.trail[2] = y;
                    try {
                        // The mover id is optional. Any failure here is printed but does not stop
                        // the trail update above.
                        int moverId = msg.stream.readInt();
                        Player mover;
                        if (moverId == Player.current().id) {
                            mover = Player.current();
                        } else {
                            mover = GameData.findPlayer(moverId);
                        }
                        mover.x = x;
                        mover.y = y;
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }

                case 59: {
                    Display.trace("SA48", 2);
                    Player tempPlayer = GameData.findPlayer(msg.stream.readInt());
                    if (tempPlayer != null) {
                        Display.showDialog((new StringBuffer()).append(tempPlayer.name).append(" ").append(Config.challengePrompt).toString(), 88812, tempPlayer, 8882, null);
                    }
                    break;
                }

                case 60: {
                    Display.trace("SZ1", 2);
                    int firstId = msg.stream.readInt();
                    int secondId = msg.stream.readInt();
                    // When this client is one of the pair, the link is set up from its side:
                    // monster, bubble and target are dropped, and the old linkedPartner is saved
                    // so it can be restored when the link ends.
                    if (firstId == Player.current().id || secondId == Player.current().id) {
                        if (firstId == Player.current().id) {
                            Player.current().linkId = secondId;
                            Player.current().monster = null;
                            Player.current().mainBubble = null;
                            Player.current().target = null;
                            Player.current().partner = GameData.findPlayer(Player.current().linkId);
                            Player.current().partner.linkId = Player.current().id;
                            GameData.current().previousPartner = GameData.current().linkedPartner;
                            GameData.current().linkedPartner = secondId;
                            Player.dirty = true;
                        } else if (secondId == Player.current().id) {
                            Player.current().linkId = firstId;
                            Player.current().monster = null;
                            Player.current().mainBubble = null;
                            Player.current().target = null;
                            Player.current().partner = GameData.findPlayer(Player.current().linkId);
                            Player.current().partner.linkId = Player.current().id;
                            GameData.current().previousPartner = GameData.current().linkedPartner;
                            GameData.current().linkedPartner = firstId;
                            Player.dirty = true;
                        }
                    } else {
                        // For two other players, only their linkId fields are set to each other.
                        GameData.findPlayer(firstId).linkId = secondId;
                        GameData.findPlayer(secondId).linkId = firstId;
                    }
                    break;
                }

                case 61: {
                    Display.trace("SZ2", 2);
                    int firstId = msg.stream.readInt();
                    int secondId = msg.stream.readInt();
                    // remainingHp is optional. Missing or 0 takes the branch with state 59 for
                    // both sides, otherwise the first id gets state 29 and the hp.
                    short remainingHp = 0;
                    try {
                        remainingHp = msg.stream.readShort();
                    }
                    catch (Exception e) {
                    }
                    if (firstId == Player.current().id) {
                        Player tempPlayer = GameData.findPlayer(secondId);
                        if (remainingHp > 0) {
                            ChatBox.addMessage(Config.format(Config.duelWonText, tempPlayer.name));
                            Player.current().hp = remainingHp;
                            Player.current().state = 29;
                            if (tempPlayer != null) {
                                tempPlayer.state = 89;
                            }
                        } else {
                            if (tempPlayer != null) {
                                tempPlayer.state = 59;
                            }
                            Player.current().state = 59;
                            ChatBox.addMessage(Config.format(Config.duelDrawText, tempPlayer.name));
                        }
                        Player.current().linkId = -9999;
                        Player.current().partner = null;
                        // The saved partner is restored when one exists (>= 0). Otherwise
                        // linkedPartner becomes -1.
                        if (GameData.current().previousPartner >= 0) {
                            GameData.current().linkedPartner = GameData.current().previousPartner;
                            GameData.current().previousPartner = -1;
                        } else {
                            GameData.current().linkedPartner = -1;
                        }
                        if (tempPlayer != null) {
                            tempPlayer.linkId = -9999;
                        }
                    } else if (secondId == Player.current().id) {
                        Player tempPlayer = GameData.findPlayer(firstId);
                        if (remainingHp > 0) {
                            if (tempPlayer != null) {
                                tempPlayer.hp = remainingHp;
                            }
                            if (tempPlayer != null) {
                                tempPlayer.state = 29;
                            }
                            Player.current().state = 89;
                            ChatBox.addMessage(Config.format(Config.duelLostText, tempPlayer.name));
                        } else {
                            if (tempPlayer != null) {
                                tempPlayer.state = 59;
                            }
                            Player.current().state = 59;
                            ChatBox.addMessage(Config.format(Config.duelDrawText, tempPlayer.name));
                        }
                        if (tempPlayer != null) {
                            tempPlayer.linkId = -9999;
                        }
                        Player.current().linkId = -9999;
                        Player.current().partner = null;
                        if (GameData.current().previousPartner >= 0) {
                            GameData.current().linkedPartner = GameData.current().previousPartner;
                            GameData.current().previousPartner = -1;
                        } else {
                            GameData.current().linkedPartner = -1;
                        }
                    } else {
                        Player tempPlayer = GameData.findPlayer(firstId);
                        Player tempPlayer2 = GameData.findPlayer(secondId);
                        if (remainingHp > 0) {
                            if (tempPlayer != null) {
                                tempPlayer.hp = remainingHp;
                            }
                            if (tempPlayer != null) {
                                tempPlayer.state = 29;
                            }
                            if (tempPlayer2 != null) {
                                tempPlayer2.state = 89;
                            }
                        } else {
                            if (tempPlayer != null) {
                                tempPlayer.state = 59;
                            }
                            if (tempPlayer2 != null) {
                                tempPlayer2.state = 59;
                            }
                        }
                        if (tempPlayer != null) {
                            tempPlayer.linkId = -9999;
                        }
                        if (tempPlayer2 != null) {
                            tempPlayer2.linkId = -9999;
                        }
                    }
                    break;
                }

                case 62: {
                    Display.trace("SZ3", 2);
                    Player tempPlayer = GameData.findPlayer(msg.stream.readInt());
                    if (tempPlayer != null) {
                        // The other player gets a pending link to this client, and this client
                        // targets that player as partner.
                        tempPlayer.pendingLinkId = Player.current().id;
                        Player.current().monster = null;
                        Player.current().mainBubble = null;
                        Player.current().target = null;
                        Player.current().partner = tempPlayer;
                        Player.dirty = true;
                        ChatBox.addMessage(tempPlayer.name + Config.duelChallengeText, 20, Fonts.fontGreen);
                    }
                    break;
                }

                case 63:
                    Display.trace("SZ4", 2);
                    Player.current().pendingLinkId = msg.stream.readInt();
                    Player.current().monster = null;
                    Player.current().mainBubble = null;
                    Player.current().target = null;
                    Player.current().partner = GameData.findPlayer(Player.current().pendingLinkId);
                    Player.dirty = true;
                    break;

                case 64: {
                    Display.trace("SZ5", 2);
                    Player tempPlayer = Player.current();
                    // When the id is missing, the pending link of the current player is cleared
                    // instead.
                    try {
                        tempPlayer = GameData.findPlayer(msg.stream.readInt());
                    }
                    catch (Exception e) {
                    }
                    tempPlayer.pendingLinkId = -9999;
                    break;
                }

                case 65: {
                    int i = msg.stream.readInt();
                    // Subtracts from pendingBalance only. balance itself is not changed by this
                    // message.
                    Player.current().pendingBalance -= (long) i;
                    GameData.floatText("+" + i, Player.current().x, Player.current().y - Player.current().height, 0, -2, 2);
                    break;
                }

                case 66:
                    Display.trace("SA88", 2);
                    Player.current().sex = msg.stream.readByte();
                    Player.current().setPosition(msg.stream.readShort(), msg.stream.readShort());
                    // balance is reset to the experience of the level below the current one. The
                    // server value goes to pendingBalance instead, and updateExp recomputes from
                    // the reset balance.
                    Player.current().balance = GameData.levelExp(Player.current().level - 1);
                    Player.current().pendingBalance = msg.stream.readLong();
                    GameData.updateExp(Player.current().balance);
                    break;

                case 68: {
                    Display.trace("SA6333", 2);
                    Region rg = new Region(msg.stream.readShort(), msg.stream.readShort(), msg.stream.readShort(), msg.stream.readShort());
                    GameData.regions.addElement(rg);
                    break;
                }

                case 69:
                    Display.trace("SA633355", 2);
                    Player.current().cards[msg.stream.readByte()].count = msg.stream.readShort();
                    break;

                case 71: {
                    Display.trace("SA6333e55", 2);
                    ByteReader br = new ByteReader(msg.stream.readUTF(), msg.stream.readShort(), msg.stream.readShort());
                    GameData.readers.addElement(br);
                    Effects.spawn(60, br.x, br.y, 1);
                    break;
                }

                case 72: {
                    Display.trace("SA6333e155", 2);
                    Bubble b = (Bubble) GameData.bubbles.elementAt(msg.stream.readUnsignedByte());
                    if (b != null) {
                        // Unlike case 73, this is a reader id looked up through findReader.
                        ByteReader br = GameData.findReader(msg.stream.readShort());
                        if (br == null) {
                            return;
                        }
                        b.readerRef = br;
                        b.direction = 0;
                        b.offsetX = 0;
                        b.state = 3;
                        b.lifted = 1;
                    }
                    break;
                }

                case 73: {
                    Display.trace("SA6333e255", 2);
                    // The short is an index into the readers vector, not a reader id.
                    ByteReader br = (ByteReader) GameData.readers.elementAt(msg.stream.readShort());
                    GameData.readers.removeElement(br);
                    Effects.spawn(60, br.x, br.y, 1);
                    break;
                }

                case 74: {
                    Display.trace("SA85", 2);
                    Bubble b = null;
                    try {
                        b = (Bubble) GameData.bubbles.elementAt(msg.stream.readUnsignedByte());
                    }
                    catch (Exception e) {
                    }
                    if (b != null && b.state != 0 && b.state != 0) {
                        b.state = 0;
                        Effects.spawn(60, b.x, b.y, 1);
                        Region rn = new Region(msg.stream.readShort(), msg.stream.readShort(), b.x, b.y, msg.stream.readShort(), msg.stream.readShort());
                        GameData.regions.addElement(rn);
                        if (Log.abs(rn.y - Player.current().y) < 24 && Log.abs(rn.x - Player.current().x) < 24) {
                            Player.current().partner = null;
                        }
                    }
                    break;
                }

                case 75: {
                    Display.trace("SA4888888", 2);
                    int offerId = msg.stream.readInt();
                    String offerText = msg.stream.readUTF();
                    Display.showDialog(offerText + " " + Config.offerPrompt, 8887, new Integer(offerId), 8888, new Integer(offerId));
                    break;
                }

                case 78: {
                    Display.trace("SXX1", 2);
                    GameData.records.removeAllElements();
                    boolean f = msg.stream.readBoolean();
                    try {
                        // At most 6 records are read. A shorter message stops early through the
                        // catch, and the list is refreshed either way.
                        for (int i = 0; i < 6; i++) {
                            GameData.records.addElement(new PlayerRecord(msg.stream.readInt(), msg.stream.readByte(), msg.stream.readUTF(), f));
                        }

                    }
                    catch (Exception e) {
                    }
                    GameData.current().updateRecords();
                    break;
                }

                case 79:
                    Display.trace("SXX2", 2);
                    GameData.records.removeAllElements();
                    GameData.current().updateRecords();
                    break;

                case 80: {
                    Display.trace("SXX3", 2);
                    Contact contact = new Contact(msg.stream.readUTF(), msg.stream.readByte());
                    if (contact.kind == 0) {
                        ChatBox.addMessage((new StringBuffer()).append("Bạn đã thêm ").append(contact.name).append(" vào danh sách.").toString());
                        // A new contact is appended only when the list already has entries, so an
                        // empty list stays empty until it is loaded elsewhere.
                        if (GameData.contacts.size() > 0) {
                            GameData.contacts.addElement(contact);
                        }
                    } else if (contact.kind == 1) {
                        // Kind 1 removes the first entry with the same name, then puts the contact
                        // at the front under the same size check.
                        for (int i = 0; i < GameData.contacts.size(); i++) {
                            if (((Contact) GameData.contacts.elementAt(i)).name.equals(contact.name)) {
                                GameData.contacts.removeElementAt(i);
                                break;
                            }
                        }

                        ChatBox.addMessage((new StringBuffer()).append("Bạn và ").append(contact.name).append(" đã trở thành hảo hữu.").toString());
                        if (GameData.contacts.size() > 0) {
                            GameData.contacts.insertElementAt(contact, 0);
                        }
                    }
                    break;
                }

                case 81: {
                    Display.trace("SXX4", 2);
                    Bubble b = (Bubble) GameData.bubbles.elementAt(msg.stream.readUnsignedByte());
                    b.active = msg.stream.readBoolean();
                    break;
                }

                case 82: {
                    Display.trace("SXX5", 2);
                    Bubble b = (Bubble) GameData.bubbles.elementAt(msg.stream.readUnsignedByte());
                    b.locked = msg.stream.readBoolean();
                    break;
                }

                case 83: {
                    Display.trace("SXX8", 2);
                    int pid = msg.stream.readInt();
                    Player tempPlayer;
                    if (pid == Player.current().id) {
                        tempPlayer = Player.current();
                    } else {
                        tempPlayer = GameData.findPlayer(pid);
                    }
                    if (tempPlayer == null) {
                        return;
                    }
                    Bubble bubble = (Bubble) GameData.bubbles.elementAt(msg.stream.readUnsignedByte());
                    // The next bubble is set only when the player already has a bubble. The index
                    // byte is read either way.
                    if (tempPlayer.bubble != null) {
                        tempPlayer.bubble.next = bubble;
                    }
                    break;
                }

                case 84: {
                    int pid = msg.stream.readInt();
                    Player tempPlayer;
                    if (pid == Player.current().id) {
                        tempPlayer = Player.current();
                    } else {
                        tempPlayer = GameData.findPlayer(pid);
                        if (tempPlayer == null) {
                            return;
                        }
                    }
                    // hp and mp are restored to their maxima before the new position is applied.
                    tempPlayer.hp = tempPlayer.maxHp;
                    tempPlayer.mp = tempPlayer.maxMp;
                    tempPlayer.x = msg.stream.readShort();
                    tempPlayer.y = msg.stream.readShort();
                    tempPlayer.resetPosition();
                    break;
                }

                case 85: {
                    Display.trace("SXX5", 2);
                    Bubble b = (Bubble) GameData.bubbles.elementAt(msg.stream.readUnsignedByte());
                    b.visible = msg.stream.readBoolean();
                    break;
                }

                case 86: {
                    Display.trace("SXX5", 2);
                    Bubble b = (Bubble) GameData.bubbles.elementAt(msg.stream.readUnsignedByte());
                    b.enabled = msg.stream.readBoolean();
                    if (!b.enabled)
                        Effects.spawn(77, b.x, b.y - 9, 1);
                    break;
                }

                case 87: {
                    Display.trace("SXX5", 2);
                    Bubble b = (Bubble) GameData.bubbles.elementAt(msg.stream.readUnsignedByte());
                    b.blocked = msg.stream.readBoolean();
                    break;
                }

                case 88: {
                    String text = msg.stream.readUTF();
                    Short requestId = new Short(msg.stream.readShort());
                    Display.dialogBox.show(text, new Command("Đồng ý", Display.listener, 88818, requestId), 0);
                    break;
                }

                case 89: {
                    int pid = msg.stream.readInt();
                    // For the own player, the live Player object is updated. Other ids get a fresh
                    // Player in view mode 1.
                    if (Player.current().id == pid) {
                        GameData.selectedPlayer = Player.current();
                    } else {
                        GameData.selectedPlayer = new Player();
                        GameData.selectedPlayer.id = pid;
                        GameData.selectedPlayer.viewMode = 1;
                        GameData.current().loadDetails();
                    }
                    GameData.selectedPlayer.name = msg.stream.readUTF();
                    GameData.selectedPlayer.displayLevel = msg.stream.readShort();
                    GameData.selectedPlayer.race = msg.stream.readByte();
                    GameData.selectedPlayer.skin = GameData.skins[msg.stream.readByte()];
                    GameData.selectedPlayer.sex = msg.stream.readByte();
                    GameData.selectedPlayer.hp = msg.stream.readUnsignedShort();
                    GameData.selectedPlayer.maxHp = msg.stream.readUnsignedShort();
                    GameData.selectedPlayer.mp = msg.stream.readUnsignedShort();
                    GameData.selectedPlayer.maxMp = msg.stream.readUnsignedShort();
                    GameData.selectedPlayer.faction = msg.stream.readByte();
                    GameData.selectedPlayer.strength = msg.stream.readShort();
                    GameData.selectedPlayer.agility = msg.stream.readShort();
                    GameData.selectedPlayer.wisdom = msg.stream.readShort();
                    GameData.selectedPlayer.attack = msg.stream.readUnsignedShort();
                    GameData.selectedPlayer.defense = msg.stream.readUnsignedShort();
                    GameData.selectedPlayer.accuracy = msg.stream.readShort();
                    GameData.selectedPlayer.evasion = msg.stream.readShort();
                    GameData.selectedPlayer.critical = msg.stream.readShort();
                    GameData.selectedPlayer.resist = msg.stream.readShort();
                    GameData.selectedPlayer.magicAtk = msg.stream.readShort();
                    GameData.selectedPlayer.magicDef = msg.stream.readShort();
                    GameData.selectedPlayer.level = msg.stream.readByte();
                    GameData.selectedPlayer.maxStamina = msg.stream.readShort();
                    GameData.selectedPlayer.title = msg.stream.readUTF();
                    // The title index byte follows only a non-empty title.
                    if (!GameData.selectedPlayer.title.equals("")) {
                        GameData.selectedPlayer.titleIndex = msg.stream.readByte();
                    }
                    // maxStamina appears twice on the wire. This second value replaces the one
                    // read above.
                    GameData.selectedPlayer.maxStamina = msg.stream.readShort();
                    GameData.selectedPlayer.stamina = msg.stream.readShort();
                    GameData.selectedPlayer.luck = msg.stream.readShort();
                    GameData.selectedPlayer.charm = msg.stream.readShort();
                    GameData.selectedPlayer.speed = msg.stream.readShort();
                    GameData.selectedPlayer.sanity = msg.stream.readShort();
                    GameData.selectedPlayer.focus = msg.stream.readShort();
                    GameData.selectedPlayer.grace = msg.stream.readShort();
                    GameData.selectedPlayer.vigor = msg.stream.readShort();
                    GameData.selectedPlayer.wit = msg.stream.readShort();
                    GameData.selectedPlayer.spirit = msg.stream.readShort();
                    GameData.selectedPlayer.tierA = msg.stream.readByte();
                    GameData.selectedPlayer.tierB = msg.stream.readByte();
                    GameData.selectedPlayer.tierC = msg.stream.readByte();
                    GameData.selectedPlayer.tierD = msg.stream.readByte();
                    GameData.selectedPlayer.equipment = new Card[16];
                    try {
                        GameData.selectedPlayer.initEquipment();
                        // Each item is stored at the index given by its category, not by loop
                        // order. The loop stops at the end of the stream through the catch.
                        // Categories 1, 2 and 6 also set the weapon, shield and hat icons.
                        for (int i = 0; i < GameData.selectedPlayer.equipment.length; i++) {
                            ItemDef def = ItemRegistry.lookup(msg.stream.readShort());
                            byte slot = def.category;
                            GameData.selectedPlayer.equipment[slot] = new Card();
                            GameData.selectedPlayer.equipment[slot].slot = slot;
                            GameData.selectedPlayer.equipment[slot].kind = 5;
                            GameData.selectedPlayer.equipment[slot].def = def;
                            GameData.selectedPlayer.equipment[slot].equipped = true;
                            GameData.selectedPlayer.equipment[slot].level = msg.stream.readByte();
                            GameData.selectedPlayer.equipment[slot].durability = msg.stream.readByte();
                            if (slot == 1) {
                                GameData.selectedPlayer.weaponIcon = GameData.selectedPlayer.equipment[slot].def.ident;
                            } else if (slot == 2) {
                                GameData.selectedPlayer.shieldIcon = GameData.selectedPlayer.equipment[slot].def.ident;
                            } else if (slot == 6) {
                                GameData.selectedPlayer.hatIcon = GameData.selectedPlayer.equipment[slot].def.ident;
                            }
                        }

                    }
                    catch (Exception e) {
                    }
                    break;
                }

                case 90:
                    Display.trace("SA577", 2);
                    readItemState(msg);
                    break;

                case 91: {
                    String senderName = msg.stream.readUTF();
                    String content = msg.stream.readUTF();
                    TabManager.getInstance().addEntry(senderName, senderName, content);
                    // The sender's tab is selected unless friend mode already shows that sender or
                    // chat is locked.
                    if ((!GameData.friendMode || !TabManager.getInstance().currentTab().owner.equals(senderName)) && !TabManager.chatLocked) {
                        TabManager.getInstance().select(senderName);
                    }
                    break;
                }

                case 92: {
                    String senderName = msg.stream.readUTF();
                    String content = msg.stream.readUTF();
                    TabManager.getInstance().addEntry("Kênh thế giới", senderName, content);
                    // The popup appears only while the chat view is hidden. The entry is added to
                    // the tab in both cases.
                    if (!TabManager.chatVisible) {
                        MessageBox.show(senderName + ": " + content, 80, Fonts.fontSystem);
                    }
                    break;
                }

                case 93: {
                    String senderName = msg.stream.readUTF();
                    String content = msg.stream.readUTF();
                    TabManager.getInstance().addEntry("Chung nhóm", senderName, content);
                    break;
                }

                case 94:
                    Display.trace("SA3", 2);
                    MessageBox.show(msg.stream.readUTF(), 100, Fonts.fontSystem);
                    break;

                case 95: {
                    Display.trace("SA77", 22);
                    int i = msg.stream.readInt();
                    // Unlike case -1, only gold changes here and exp is left as it is.
                    Player.current().gold += i;
                    GameData.floatText(i <= 0 ? "" + i : "+" + i, Player.current().x, (Player.current().y - Player.current().height) - 10, 0, -2, 1);
                    break;
                }

                case 96:
                    Display.trace("SA77a", 22);
                    Player.current().tasks.addElement(new Task(msg.stream.readByte(), msg.stream.readShort(), msg.stream.readShort(), msg.stream.readUTF(), msg.stream.readUTF(), msg.stream.readByte(), msg.stream.readByte()));
                    Player.current().requestAction(21);
                    break;

                case 97: {
                    byte taskId = msg.stream.readByte();
                    for (int i = 0; i < Player.current().tasks.size(); i++) {
                        Task task = (Task) Player.current().tasks.elementAt(i);
                        if (task.id != taskId) {
                            continue;
                        }
                        task.progress = msg.stream.readShort();
                        // Action 61 is requested only when progress equals the goal exactly.
                        if (task.progress == task.goal) {
                            Player.current().requestAction(61);
                        }
                        break;
                    }
                    break;
                }

                case 98: {
                    byte taskId = msg.stream.readByte();
                    for (int i = 0; i < Player.current().tasks.size(); i++) {
                        Task task = (Task) Player.current().tasks.elementAt(i);
                        if (task.id == taskId) {
                            // Only the first task with the id is removed. Action 21 is requested
                            // whether or not one was found.
                            Player.current().tasks.removeElementAt(i);
                            break;
                        }
                    }
                    Player.current().requestAction(21);
                    break;
                }

                default:
                    break;
            }
            // Reached only when a case ends with break. Cases that return skip this trace.
            Display.trace("SA92", 2);
        }
        catch (Exception e) {
            (new StringBuffer(String.valueOf(e.getMessage()))).append(" ").append(e.toString()).toString();
            e.printStackTrace();
            return;
        }
        finally {
            // This runs after every path, including the early returns inside the cases and the
            // exception path, so no case needs its own release call.
            msg.release();
        }
    }
}
