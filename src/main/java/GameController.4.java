public final class GameController {

    static GameController instance;

    private Packet pendingMessage;

    /**
     * Decodes and dispatches an incoming server packet by its sub-command
     * byte. The packet is always released afterwards.
     */
    private static void handlePacket(Packet packet) {
        // Any exception thrown while decoding is caught below and drops the rest of that packet's
        // handling, so a short or malformed packet leaves only the fields read so far applied.
        try {
            Display.logStep("SA12", 2);
            // The first byte selects the sub-command; every later read must match the server's
            // field order for that sub-command exactly, because all fields share one sequential
            // stream. A value with no case is ignored and the packet is still released.
            switch (packet.stream.readByte()) {
                case 0:     // Player data
                    Display.logStep("SA21", 2);
                    GameData.friendList.removeAllElements();
                    GameData.enemyList.removeAllElements();
                    GameData.reset();
                    GameData.localPlayer = Player.localPlayer();
                    Player.localPlayer().id = packet.stream.readInt();
                    Player.localPlayer().name = packet.stream.readUTF();
                    // The tag byte is present only when the name is non-empty. Reading it
                    // unconditionally would shift every later field by one byte.
                    if (!Player.localPlayer().name.equals("")) {
                        Player.localPlayer().tag = packet.stream.readByte();
                    }
                    Player.localPlayer().job = packet.stream.readByte();
                    Player.localPlayer().sex = packet.stream.readByte();
                    Player.localPlayer().power = packet.stream.readShort();
                    Player.localPlayer().pose = packet.stream.readByte();
                    Player.localPlayer().loginId = packet.stream.readUTF();
                    Player.localPlayer().mode = packet.stream.readByte();
                    Player.localPlayer().facing = packet.stream.readByte();
                    Player.localPlayer().maxHp = packet.stream.readUnsignedShort();
                    Player.localPlayer().hp = packet.stream.readUnsignedShort();
                    Player.localPlayer().maxMp = packet.stream.readUnsignedShort();
                    Player.localPlayer().mp = packet.stream.readUnsignedShort();
                    Player.localPlayer().gold = packet.stream.readLong();
                    Player.localPlayer().exp = packet.stream.readLong();
                    // The gold must be read first so that setGold receives the value from this
                    // packet.
                    GameData.setGold(Player.localPlayer().gold);
                    Player.localPlayer().attack = packet.stream.readShort();
                    Player.localPlayer().defense = packet.stream.readShort();
                    // The map byte indexes mapTypes directly.
                    Player.localPlayer().map = GameData.mapTypes[packet.stream.readByte()];
                    Player.localPlayer().speed = packet.stream.readShort();
                    Player.localPlayer().stats[0] = packet.stream.readShort();
                    Player.localPlayer().stats[1] = packet.stream.readShort();
                    Player.localPlayer().stats[2] = packet.stream.readShort();
                    Player.localPlayer().stats[3] = packet.stream.readShort();
                    Player.localPlayer().stamina = packet.stream.readShort();
                    Player.localPlayer().skills.removeAllElements();
                    Player.localPlayer().skillBar.removeAllElements();
                    // The count is a signed byte, so at most 127 skills are read; a negative count
                    // reads none.
                    byte skillCount = packet.stream.readByte();
                    for (byte i = 0; i < skillCount; i++) {
                        SkillLevel skill = SkillRegistry.find(packet.stream.readShort());
                        // The first skill in the list becomes the selected skill when none is set.
                        if (Player.localPlayer().selectedSkill == null) {
                            Player.localPlayer().selectedSkill = skill;
                        }
                        Player.localPlayer().skills.addElement(skill);
                        // The skill bar takes only skills in groups 1 to 4 that either have no
                        // level cap (maxLevel 0) or have a cap and at least level 1. Cases 2 and
                        // 23 apply the same rule and must be kept in step with this one.
                        if ((skill.def.group == 1 || skill.def.group == 4 || skill.def.group == 2 || skill.def.group == 3) && (skill.def.maxLevel == 0 || (skill.def.maxLevel > 0 && skill.level > 0))) {
                            if (skill.def.slot == 0) {
                                PacketSender.getInstance().sendShortValue(0);
                            }
                            Player.localPlayer().skillBar.addElement(skill);
                        }
                    }
                    GameData.refreshScreen();
                    GameData.updateMap();
                    Player.localPlayer().cash = packet.stream.readInt();
                    Player.localPlayer().bank = packet.stream.readInt();
                    Player.localPlayer().score = packet.stream.readInt();
                    // The slot count is an unsigned byte, 0 to 255. Each slot begins with a short
                    // item id, and -1 marks an empty slot that has no further bytes.
                    Player.localPlayer().bag = new Card[packet.stream.readUnsignedByte()];
                    // Both bonuses are reset and then rebuilt as the sum of the amounts of items
                    // with def id 16 (weapon) and 17 (armor).
                    GameData.armorBonus = 0;
                    GameData.weaponBonus = 0;
                    for (int i = 0; i < Player.localPlayer().bag.length; i++) {
                        short itemDefId = packet.stream.readShort();
                        if (itemDefId != -1) {
                            Player.localPlayer().bag[i] = new Card();
                            Player.localPlayer().bag[i].kind = 3;
                            Player.localPlayer().bag[i].slot = i;
                            Player.localPlayer().bag[i].def = ItemRegistry.find(itemDefId);
                            Player.localPlayer().bag[i].bound = packet.stream.readBoolean();
                            // The count byte is on the wire only for cards where hasCount() is
                            // true, so it must be checked before reading on.
                            if (Player.localPlayer().bag[i].hasCount()) {
                                Player.localPlayer().bag[i].count = packet.stream.readByte();
                            }
                            Player.localPlayer().bag[i].equipped = packet.stream.readBoolean();
                            Player.localPlayer().bag[i].amount = packet.stream.readShort();
                            if (Player.localPlayer().bag[i].def.id == 16) {
                                GameData.weaponBonus += Player.localPlayer().bag[i].amount;
                            }
                            if (Player.localPlayer().bag[i].def.id == 17) {
                                GameData.armorBonus += Player.localPlayer().bag[i].amount;
                            }
                        }
                    }
                    // Exactly 16 entries are read. Each card is stored at the index given by its
                    // def id, not at the loop index, so two entries with the same id overwrite
                    // each other.
                    Player.localPlayer().equipment = new Card[16];
                    // A failure here silently ends equipment parsing. Since nothing further is
                    // read from the stream in this case, the state and the flag below are still
                    // set.
                    try {
                        Player.localPlayer().initEquipment();
                        for (int i = 0; i < Player.localPlayer().equipment.length; i++) {
                            ItemDef def = ItemRegistry.find(packet.stream.readShort());
                            byte slot = def.id;
                            Player.localPlayer().equipment[slot] = new Card();
                            Player.localPlayer().equipment[slot].slot = slot;
                            Player.localPlayer().equipment[slot].kind = 5;
                            Player.localPlayer().equipment[slot].def = def;
                            Player.localPlayer().equipment[slot].bound = true;
                            Player.localPlayer().equipment[slot].count = packet.stream.readByte();
                            Player.localPlayer().equipment[slot].quality = packet.stream.readByte();
                            // Slots 1, 2 and 6 also copy their icon into the hand, head and body
                            // fields used for drawing.
                            if (slot == 1) {
                                Player.localPlayer().handItem = Player.localPlayer().equipment[slot].def.icon;
                            } else if (slot == 2) {
                                Player.localPlayer().headItem = Player.localPlayer().equipment[slot].def.icon;
                            } else if (slot == 6) {
                                Player.localPlayer().bodyItem = Player.localPlayer().equipment[slot].def.icon;
                            }
                        }
                    } catch (Exception e) {
                    }
                    Player.localPlayer().state = 4;
                    // The flag depends on whether checkName returns a positive value for the login
                    // id with "vci" appended. Case 65 shows its bubble only while this flag is
                    // set.
                    if (Command.checkName(Player.localPlayer().loginId + "vci") > 0) {
                        GameData.hasVci = true;
                        break;
                    }
                    GameData.hasVci = false;
                    break;
                case 1:
                    Display.logStep("SA13", 2);
                    // This clears the skill list, the skill bar and the selection without
                    // refilling them; only case 0 or 2 repopulates them.
                    Player.localPlayer().readStatus(packet);
                    Player.localPlayer().stats[0] = packet.stream.readShort();
                    Player.localPlayer().stats[1] = packet.stream.readShort();
                    Player.localPlayer().stats[2] = packet.stream.readShort();
                    Player.localPlayer().stats[3] = packet.stream.readShort();
                    Player.localPlayer().setAnimation(61);
                    Player.localPlayer().map = GameData.mapTypes[packet.stream.readByte()];
                    Player.localPlayer().stamina = packet.stream.readShort();
                    Player.localPlayer().speed = packet.stream.readShort();
                    Player.localPlayer().skills.removeAllElements();
                    Player.localPlayer().skillBar.removeAllElements();
                    Player.localPlayer().selectedSkill = null;
                    break;
                case 2:     // Update skill list
                    Display.logStep("SA14", 2);
                    Player.localPlayer().readStatus(packet);
                    // HP and MP are refilled to their maximums unless the player is in state 14 or
                    // 5, where the values from readStatus are kept.
                    if (Player.localPlayer().state != 14 && Player.localPlayer().state != 5) {
                        Player.localPlayer().hp = Player.localPlayer().maxHp;
                        Player.localPlayer().mp = Player.localPlayer().maxMp;
                    }
                    Player.localPlayer().stamina = packet.stream.readShort();
                    Player.localPlayer().skills.removeAllElements();
                    Player.localPlayer().skillBar.removeAllElements();
                    byte skillCount2 = packet.stream.readByte();
                    for (byte i = 0; i < skillCount2; i++) {
                        SkillLevel skill = SkillRegistry.find(packet.stream.readShort());
                        if (Player.localPlayer().selectedSkill == null) {
                            Player.localPlayer().selectedSkill = skill;
                        } else if (skill.def.equals(Player.localPlayer().selectedSkill.def)) {
                            Player.localPlayer().selectedSkill = skill;
                        }
                        Player.localPlayer().skills.addElement(skill);
                        if ((skill.def.group == 1 || skill.def.group == 4 || skill.def.group == 2 || skill.def.group == 3) && (skill.def.maxLevel == 0 || (skill.def.maxLevel > 0 && skill.level > 0))) {
                            if (skill.def.slot == 0) {
                                PacketSender.getInstance().sendShortValue(0);
                            }
                            Player.localPlayer().skillBar.addElement(skill);
                        }
                    }
                    GameData.refreshScreen();
                    // Focus, tooltip and the pending selection are cleared before the redraw while
                    // a screen is open.
                    if (GameData.screenOpen) {
                        GameData.pendingSelection = -1;
                        GameData.currentScreen().focus = null;
                        GameData.currentScreen().tooltip = null;
                        GameData.currentScreen().redraw();
                    }
                    break;
                case 3:     // Status update
                    Display.logStep("SA22", 2);
                    Player.localPlayer().readStatus(packet);
                    Player.localPlayer().gold = packet.stream.readLong();
                    GameData.setGold(Player.localPlayer().gold);
                    Player.localPlayer().stamina = packet.stream.readShort();
                    Player.localPlayer().speed = packet.stream.readShort();
                    Player.localPlayer().stats[0] = packet.stream.readShort();
                    Player.localPlayer().stats[1] = packet.stream.readShort();
                    Player.localPlayer().stats[2] = packet.stream.readShort();
                    Player.localPlayer().stats[3] = packet.stream.readShort();
                    break;
                case 4:     // Currencies update
                    Display.logStep("SA23", 2);
                    Player.localPlayer().cash = packet.stream.readInt();
                    Player.localPlayer().bank = packet.stream.readInt();
                    Player.localPlayer().score = packet.stream.readInt();
                    Player.localPlayer().hp = packet.stream.readUnsignedShort();
                    Player.localPlayer().mp = packet.stream.readUnsignedShort();
                    break;
                case 5:     // HP update
                    Display.logStep("SA24", 2);
                    Player.localPlayer().hp = packet.stream.readUnsignedShort();
                    // A relayout happens only when no screen is open; with a screen open, the HP
                    // change is stored but nothing is redrawn.
                    if (!GameData.screenOpen) {
                        GameData.currentScreen().relayout();
                    }
                    break;
                case 6:     // MP update
                    Display.logStep("SA25", 2);
                    Player.localPlayer().mp = packet.stream.readUnsignedShort();
                    if (!GameData.screenOpen) {
                        GameData.currentScreen().relayout();
                    }
                    break;
                case 7:
                    // The entity cases from 7 onward read an id first and read the remaining
                    // fields only when that player is known. Otherwise the rest of the packet is
                    // left unread.
                    Player player = GameData.findPlayer(packet.stream.readInt());
                    if (player != null) {
                        readPlayer(player, packet);
                    }
                    break;
                case 8:     // Entity HP update
                    Display.logStep("SA26", 2);
                    Player player2 = GameData.findPlayer(packet.stream.readInt());
                    if (player2 != null) {
                        player2.hp = packet.stream.readUnsignedShort();
                        player2.maxHp = packet.stream.readUnsignedShort();
                    }
                    break;
                case 9:     // Entity HP+stance update
                    Display.logStep("SA27", 2);
                    Player player3 = GameData.findPlayer(packet.stream.readInt());
                    if (player3 != null) {
                        player3.hp = packet.stream.readUnsignedShort();
                        player3.maxHp = packet.stream.readUnsignedShort();
                        player3.stance = packet.stream.readByte();
                    }
                    break;
                case 10:    // Hand equip changed
                    Display.logStep("SA28", 2);
                    Player player4 = GameData.findPlayer(packet.stream.readInt());
                    if (player4 != null) {
                        player4.hp = packet.stream.readUnsignedShort();
                        player4.maxHp = packet.stream.readUnsignedShort();
                        player4.attack = packet.stream.readShort();
                        player4.defense = packet.stream.readShort();
                        player4.handItem = packet.stream.readShort();
                        // An icon of -1 means the slot was emptied, so the matching unequip call
                        // runs. Cases 11 and 12 do the same for head and body.
                        if (player4.handItem == -1) {
                            player4.unequipHand();
                        }
                    }
                    break;
                case 11:    // Head equip changed
                    Display.logStep("SA29", 2);
                    Player player5 = GameData.findPlayer(packet.stream.readInt());
                    if (player5 != null) {
                        player5.hp = packet.stream.readUnsignedShort();
                        player5.maxHp = packet.stream.readUnsignedShort();
                        player5.attack = packet.stream.readShort();
                        player5.defense = packet.stream.readShort();
                        player5.headItem = packet.stream.readShort();
                        if (player5.headItem == -1) {
                            player5.unequipHead();
                        }
                    }
                    break;
                case 12:    // Body equip changed
                    Display.logStep("SA30", 2);
                    Player player6 = GameData.findPlayer(packet.stream.readInt());
                    if (player6 != null) {
                        player6.hp = packet.stream.readUnsignedShort();
                        player6.maxHp = packet.stream.readUnsignedShort();
                        player6.attack = packet.stream.readShort();
                        player6.defense = packet.stream.readShort();
                        player6.bodyItem = packet.stream.readShort();
                        if (player6.bodyItem == -1) {
                            player6.unequipBody();
                        }
                    }
                    break;
                case 13:    // Stats only update
                    Display.logStep("SA31", 2);
                    Player player7 = GameData.findPlayer(packet.stream.readInt());
                    if (player7 != null) {
                        player7.hp = packet.stream.readUnsignedShort();
                        player7.maxHp = packet.stream.readUnsignedShort();
                        player7.attack = packet.stream.readShort();
                        player7.defense = packet.stream.readShort();
                    }
                    break;
                case 14:    // HP only update
                    Display.logStep("SA32", 2);
                    Player player8 = GameData.findPlayer(packet.stream.readInt());
                    if (player8 != null) {
                        player8.hp = packet.stream.readUnsignedShort();
                    }
                    break;
                case 15:    // Position update
                    Display.logStep("SA33", 2);
                    Player player9 = GameData.findPlayer(packet.stream.readInt());
                    if (player9 != null) {
                        player9.hp = packet.stream.readUnsignedShort();
                        player9.maxHp = packet.stream.readUnsignedShort();
                        player9.posX = packet.stream.readShort();
                        player9.posY = packet.stream.readShort();
                        // The player is moved to the new position, put into state 1, and effect 20
                        // is played on it.
                        player9.state = 1;
                        Effects.playEffect(20, player9, 2);
                    }
                    break;
                case 16:    // Status + speed update
                    Display.logStep("SA15", 2);
                    Player.localPlayer().readStatus(packet);
                    if (Player.localPlayer().state != 14 && Player.localPlayer().state != 5) {
                        Player.localPlayer().hp = Player.localPlayer().maxHp;
                        Player.localPlayer().mp = Player.localPlayer().maxMp;
                    }
                    Player.localPlayer().speed = packet.stream.readShort();
                    Player.localPlayer().stats[0] = packet.stream.readShort();
                    Player.localPlayer().stats[1] = packet.stream.readShort();
                    Player.localPlayer().stats[2] = packet.stream.readShort();
                    Player.localPlayer().stats[3] = packet.stream.readShort();
                    break;
                case 18:    // Reset attack
                    Display.logStep("SA16", 2);
                    Player.localPlayer().resetAttack();
                    break;
                case 19:    // Reset defense
                    Display.logStep("SA17", 2);
                    Player.localPlayer().resetDefense();
                    break;
                case 20:    // Bank deposit
                    Display.logStep("SA18", 2);
                    int depositAmount = packet.stream.readInt();
                    // A deposit moves the amount from cash to bank; case 21 does the reverse. The
                    // client applies the amount as given, without checking any balance.
                    Player.localPlayer().cash -= depositAmount;
                    Player.localPlayer().bank += depositAmount;
                    break;
                case 21:    // Bank withdraw
                    Display.logStep("SA19", 2);
                    int withdrawAmount = packet.stream.readInt();
                    Player.localPlayer().bank -= withdrawAmount;
                    Player.localPlayer().cash += withdrawAmount;
                    break;
                case 23:    // Learn skill
                    Display.logStep("SA20", 2);
                    // The bag slot named by the first byte is emptied before the learned skill is
                    // added.
                    Player.localPlayer().bag[packet.stream.readByte()] = null;
                    SkillLevel newSkill = SkillRegistry.find(packet.stream.readShort());
                    Player.localPlayer().skills.addElement(newSkill);
                    if ((newSkill.def.group == 1 || newSkill.def.group == 4 || newSkill.def.group == 2 || newSkill.def.group == 3) && (newSkill.def.maxLevel == 0 || (newSkill.def.maxLevel > 0 && newSkill.level > 0))) {
                        if (newSkill.def.slot == 0) {
                            PacketSender.getInstance().sendShortValue(0);
                        }
                        Player.localPlayer().skillBar.addElement(newSkill);
                    }
                    GameData.refreshScreen();
                    GameData.applySkill(newSkill);
                    GameData.currentScreen().focus = null;
                    GameData.currentScreen().tooltip = null;
                    GameData.currentScreen().redraw();
                    ChatBox.addMessage(Config.msgPrefix + " " + newSkill.def.displayName);
                    break;
                case 24:    // Buff start
                    Display.logStep("SA34", 2);
                    // Java evaluates arguments left to right, so the four reads happen in wire
                    // order: column byte, elapsed seconds, duration, value. Start time is now
                    // minus elapsed; with a clock of 1000 s and 30 s elapsed, the start is 970.
                    Item2 newBuff = new Item2(packet.stream.readByte(), (int) (System.currentTimeMillis() / 1000) - packet.stream.readInt(), packet.stream.readInt(), packet.stream.readShort());
                    Player.localPlayer().effects.addElement(newBuff);
                    if (!GameData.screenOpen) {
                        GameData.currentScreen().relayout();
                    }
                    // Type 7 adds its value to karma. Cases 25 and 26 subtract the old value
                    // before replacing or removing the buff, so karma stays the sum of the active
                    // type-7 values.
                    if (newBuff.coord.type == 7) {
                        Player.localPlayer().karma += newBuff.value;
                    } else if (newBuff.coord.type == 10) {
                        Player.busy = true;
                    } else if (newBuff.coord.type == 12 || newBuff.coord.type == 11) {
                        Player.localPlayer().resting = true;
                        Effects.playEffectAt(60, Player.localPlayer().posX, Player.localPlayer().posY, 1);
                    } else if (newBuff.coord.type == 14) {
                        Display.hideMenus();
                        Display.closeDialog();
                        Player.localPlayer().posX = packet.stream.readShort();
                        Player.localPlayer().posY = packet.stream.readShort();
                        Player.localPlayer().state = 1;
                        Player.localPlayer().sitting = true;
                        Effects.playEffectOn(76, Player.localPlayer(), newBuff.duration);
                    } else if (newBuff.coord.type == 1) {
                        Effects.playEffectOn(48, Player.localPlayer(), newBuff.duration);
                    } else if (newBuff.coord.type == 2) {
                        Display.hideMenus();
                        Display.closeDialog();
                        Player.localPlayer().posX = packet.stream.readShort();
                        Player.localPlayer().posY = packet.stream.readShort();
                        Player.localPlayer().state = 1;
                        Player.localPlayer().sitting = true;
                        Player.localPlayer().riding = true;
                    } else if (newBuff.coord.type == 3) {
                        Display.hideMenus();
                        Display.closeDialog();
                        Player.localPlayer().posX = packet.stream.readShort();
                        Player.localPlayer().posY = packet.stream.readShort();
                        Player.localPlayer().state = 1;
                        Player.busy = true;
                        Effects.playEffectOn(43, Player.localPlayer(), newBuff.duration);
                    }
                    break;
                case 25:    // Buff update
                    Display.logStep("SA35", 2);
                    byte coordB2 = packet.stream.readByte();
                    Coord coord = Item2.coords[coordB2];
                    for (int i = 0; i < Player.localPlayer().effects.size(); i++) {
                        Item2 buff = (Item2) Player.localPlayer().effects.elementAt(i);
                        // An existing buff is matched by type, not column, and only the first
                        // match is updated. If nothing matches, the remaining fields stay unread,
                        // which is harmless because the packet is released afterwards.
                        if (buff.coord.type == coord.type) {
                            if (buff.coord.type == 7) {
                                Player.localPlayer().karma -= buff.value;
                            }
                            buff.coord = coord;
                            buff.startTime = (int) (System.currentTimeMillis() / 1000) - packet.stream.readInt();
                            // The wire duration is divided by 1000 here, e.g. 15000 becomes 15.
                            // Case 24 passes its duration straight to the Item2 constructor
                            // instead.
                            buff.duration = packet.stream.readInt() / 1000;
                            buff.value = packet.stream.readShort();
                            if (buff.coord.type == 7) {
                                Player.localPlayer().karma += buff.value;
                            }
                            break;
                        }
                    }
                    if (!GameData.screenOpen) {
                        GameData.currentScreen().relayout();
                    }
                    break;
                case 26:    // Buff end
                    Display.logStep("SA36", 2);
                    byte effectColumn = packet.stream.readByte();
                    Item2 currentBuff = null;
                    for (int i2 = 0; i2 < Player.localPlayer().effects.size(); i2++) {
                        currentBuff = (Item2) Player.localPlayer().effects.elementAt(i2);
                        // Removal matches by column, unlike the type match in case 25. Only the
                        // first matching buff is removed.
                        if (currentBuff.coord.column == effectColumn) {
                            if (currentBuff.coord.type == 7) {
                                Player.localPlayer().karma -= currentBuff.value;
                            }
                            Player.localPlayer().effects.removeElementAt(i2);
                            break;
                        }
                    }
                    // Which trailing fields follow depends on the removed buff's type: types 0 and
                    // 12 send HP then MP, and types 4, 13 and 17 send HP only. Other types send
                    // nothing more.
                    if (currentBuff.coord.type == 0 || currentBuff.coord.type == 12) {
                        System.out.println("trc: " + Player.localPlayer().hp);
                        Player.localPlayer().hp = packet.stream.readUnsignedShort();
                        Player.localPlayer().mp = packet.stream.readUnsignedShort();
                        System.out.println("sau: " + Player.localPlayer().hp);
                        if (currentBuff.coord.type == 0) {
                            ChatBox.addMessage(Config.msgNoAction);
                        } else {
                            Player.localPlayer().resting = false;
                            Effects.playEffectAt(60, Player.localPlayer().posX, Player.localPlayer().posY, 1);
                        }
                    } else if (currentBuff.coord.type == 4 || currentBuff.coord.type == 13 || currentBuff.coord.type == 17) {
                        System.out.println("trc: " + Player.localPlayer().hp);
                        Player.localPlayer().hp = packet.stream.readUnsignedShort();
                        System.out.println("sau: " + Player.localPlayer().hp);
                    } else if (currentBuff.coord.type == 11) {
                        Player.localPlayer().resting = false;
                        Effects.playEffectAt(60, Player.localPlayer().posX, Player.localPlayer().posY, 1);
                    } else if (currentBuff.coord.type == 14) {
                        Player.localPlayer().sitting = false;
                    } else if (currentBuff.coord.type == 2) {
                        Player.localPlayer().sitting = false;
                        Player.localPlayer().riding = false;
                        Effects.playEffectAt(77, Player.localPlayer().posX, Player.localPlayer().posY - 9, 1);
                    } else if (currentBuff.coord.type == 3) {
                        Player.busy = false;
                    }
                    break;
                case 27:    // Entity buff start
                    Display.logStep("SA344", 2);
                    try {
                        Player player10 = GameData.findPlayer(packet.stream.readInt());
                        if (player10 != null) {
                            // The reads follow the same argument order as case 24. Types 14, 2 and
                            // 3 carry a trailing position, and errors inside this case are
                            // swallowed locally.
                            Item2 b3 = new Item2(packet.stream.readByte(), (int) (System.currentTimeMillis() / 1000) - packet.stream.readInt(), packet.stream.readInt(), packet.stream.readShort());
                            player10.effects.addElement(b3);
                            if (b3.coord.type == 12 || b3.coord.type == 11) {
                                player10.resting = true;
                                Effects.playEffectAt(60, player10.posX, player10.posY, 1);
                            } else if (b3.coord.type == 14) {
                                player10.posX = packet.stream.readShort();
                                player10.posY = packet.stream.readShort();
                                player10.state = 1;
                                Effects.playEffectOn(76, player10, b3.duration);
                            } else if (b3.coord.type == 1) {
                                Effects.playEffectOn(48, player10, b3.duration);
                            } else if (b3.coord.type == 2) {
                                player10.posX = packet.stream.readShort();
                                player10.posY = packet.stream.readShort();
                                player10.state = 1;
                                player10.riding = true;
                            } else if (b3.coord.type == 3) {
                                player10.posX = packet.stream.readShort();
                                player10.posY = packet.stream.readShort();
                                player10.state = 1;
                                Effects.playEffectOn(43, player10, b3.duration);
                                // This break leaves the switch directly, with the same effect as
                                // reaching the break at the end of this case.
                                break;
                            }
                        }
                    } catch (Exception e2) {
                    }
                    break;
                case 28:    // Entity buff update
                    Display.logStep("SA355", 2);
                    try {
                        Player player11 = GameData.findPlayer(packet.stream.readInt());
                        if (player11 != null) {
                            // An entity buff is matched by type, and its duration is divided by
                            // 1000 as in case 25. Entity buffs do not touch karma.
                            Coord buffCoord = Item2.coords[packet.stream.readByte()];
                            int i4 = 0;
                            while (true) {
                                if (i4 >= player11.effects.size()) {
                                    break;
                                }
                                Item2 entityBuff = (Item2) player11.effects.elementAt(i4);
                                if (entityBuff.coord.type == buffCoord.type) {
                                    entityBuff.coord = buffCoord;
                                    entityBuff.startTime = (int) (System.currentTimeMillis() / 1000) - packet.stream.readInt();
                                    entityBuff.duration = packet.stream.readInt() / 1000;
                                    entityBuff.value = packet.stream.readShort();
                                    break;
                                }
                                i4++;
                            }
                        }
                    } catch (Exception e3) {
                    }
                    break;
                case 29:    // Entity buff end
                    Display.logStep("SA366", 2);
                    Player player12 = GameData.findPlayer(packet.stream.readInt());
                    Display.logStep("SA366x1", 2);
                    if (player12 != null) {
                        Display.logStep("SA366x2", 2);
                        byte effectColumn2 = packet.stream.readByte();
                        Item2 currentBuff2 = null;
                        for (int i5 = 0; i5 < player12.effects.size(); i5++) {
                            Display.logStep("SA366x3k" + i5, 2);
                            currentBuff2 = (Item2) player12.effects.elementAt(i5);
                            // Removal is by column, as in case 26.
                            if (currentBuff2.coord.column == effectColumn2) {
                                player12.effects.removeElementAt(i5);
                                break;
                            }
                            Display.logStep("SA366x3i" + i5, 2);
                        }
                        Display.logStep("SA366x5", 2);
                        if (currentBuff2 != null) {
                            // Trailing fields per type: type 0 sends HP and MP, type 11 sends an
                            // unsigned X and Y, type 12 sends HP and MP, and types 4, 13 and 17
                            // send HP. Type 2 sends nothing more.
                            if (currentBuff2.coord.type == 0) {
                                Display.logStep("SA366x5a2", 2);
                                player12.hp = packet.stream.readUnsignedShort();
                                player12.mp = packet.stream.readUnsignedShort();
                            } else if (currentBuff2.coord.type == 11) {
                                player12.posX = packet.stream.readUnsignedShort();
                                player12.posY = packet.stream.readUnsignedShort();
                                player12.resting = false;
                                Effects.playEffectAt(60, player12.posX, player12.posY, 1);
                            } else if (currentBuff2.coord.type == 12) {
                                player12.hp = packet.stream.readUnsignedShort();
                                player12.mp = packet.stream.readUnsignedShort();
                                player12.resting = false;
                                Effects.playEffectAt(60, player12.posX, player12.posY, 1);
                            } else if (currentBuff2.coord.type == 4 || currentBuff2.coord.type == 13 || currentBuff2.coord.type == 17) {
                                player12.hp = packet.stream.readUnsignedShort();
                            } else if (currentBuff2.coord.type == 2) {
                                player12.riding = false;
                                Effects.playEffectAt(77, player12.posX, player12.posY - 9, 1);
                            }
                        }
                        Display.logStep("SA366x7", 2);
                        break;
                    }
                    break;
                case 30:    // Ping / latency
                    Display.logStep("SXX9", 2);
                    GameData.currentScreen().pingValue = packet.stream.readInt();
                    System.out.println(GameData.currentScreen().pingValue);
                    // The time the ping value arrived is stored in whole seconds.
                    GameData.currentScreen().pingTime = (int) (System.currentTimeMillis() / 1000);
                    break;
                case 31:    // Monster state
                    Display.logStep("SY1", 2);
                    // The byte is an index into the monster list, not an id.
                    Monster monster = (Monster) GameData.monsters.elementAt(packet.stream.readByte());
                    monster.state = packet.stream.readByte();
                    break;
                case 35:    // Direction change
                    Display.logStep("SY3", 2);
                    int facingId = packet.stream.readInt();
                    // When the id is the local player's own, the local player is used directly
                    // instead of being looked up through findPlayer.
                    Player facingPlayer = facingId == Player.localPlayer().id ? Player.localPlayer() : GameData.findPlayer(facingId);
                    if (facingPlayer != null) {
                        facingPlayer.facing = packet.stream.readByte();
                    }
                    break;
                case 36:    // Item bag size increase
                    Display.logStep("SY6", 2);
                    // The unsigned byte gives the new bag size. Existing cards keep their indices,
                    // and then one more byte names a slot that is cleared.
                    Card[] backup = new Card[packet.stream.readUnsignedByte()];
                    for (int i6 = 0; i6 < Player.localPlayer().bag.length; i6++) {
                        backup[i6] = Player.localPlayer().bag[i6];
                    }
                    Player.localPlayer().bag = backup;
                    Player.localPlayer().bag[packet.stream.readUnsignedByte()] = null;
                    ChatBox.addMessage("Hành trang đã được mở rộng " + Player.localPlayer().bag.length + " ô");
                    break;
                case 37:    // Escort mission failed
                    Display.logStep("SY7", 2);
                    // Only the first monster in state 15 is returned to state 1. A kind other than
                    // 1 or 2 produces no message.
                    for (int i7 = 0; i7 < GameData.monsters.size(); i7++) {
                        Monster monsterS5000 = (Monster) GameData.monsters.elementAt(i7);
                        if (monsterS5000.state == 15) {
                            monsterS5000.state = 1;
                            break;
                        }
                    }
                    byte battleKind = packet.stream.readByte();
                    if (battleKind == 1) {
                        ChatBox.addMessage("Khoảng cách hộ tống quá xa, nhiệm vụ đã thất bại", 20, Fonts.defaultFont);
                    } else if (battleKind == 2) {
                        ChatBox.addMessage("Người hộ tống đã trọng thương, nhiệm vụ đã thất bại", 20, Fonts.defaultFont);
                    }
                    break;
                case 38:    // System message
                    Display.logStep("SY8", 2);
                    try {
                        ChatBox.addMessage(packet.stream.readUTF(), 20, Fonts.defaultFont);
                    } catch (Exception e4) {
                    }
                    // The dialog is closed even if reading the message failed.
                    DialogBox.close();
                    break;
                case 40:    // Record selected
                    Display.logStep("SY9", 2);
                    byte recordIndex = packet.stream.readByte();
                    // The chosen record is swapped with the one at index 0, so the selected record
                    // is always first.
                    PlayerRecord record = (PlayerRecord) GameData.records.elementAt(recordIndex);
                    GameData.records.setElementAt(GameData.records.elementAt(0), recordIndex);
                    GameData.records.setElementAt(record, 0);
                    GameData.currentScreen().reorderRecords();
                    ChatBox.addMessage(record.name + Config.msgRecordSuffix, 20, Fonts.defaultFont);
                    break;
                case 41:
                    Display.logStep("SYA1", 2);
                    GameData.records.removeAllElements();
                    GameData.currentScreen().reorderRecords();
                    ChatBox.addMessage(Config.msgRecordsCleared, 20, Fonts.defaultFont);
                    break;
                case 42:
                    Display.logStep("SYA2", 2);
                    GameData.friends.removeAllElements();
                    // Entries are read until the stream runs out
                    try {
                        while (true) {
                            GameData.friends.addElement(new NameEntry(packet.stream.readUTF(), packet.stream.readByte()));
                        }
                    } catch (Exception e5) {
                    }
                    break;
                case 43:
                    Display.logStep("SYA3", 2);
                    GameData.blacklist.removeAllElements();
                    try {
                        // The blacklist is read the same way as the friend list, one name per
                        // entry, until the read fails at the end of the stream.
                        while (true) {
                            GameData.blacklist.addElement(new NameEntry(packet.stream.readUTF()));
                        }
                    } catch (Exception e6) {
                    }
                    break;
                case 44:    // Remove entry from friend list
                    Display.logStep("SYA4", 2);
                    String removedFriend = packet.stream.readUTF();
                    for (int i8 = 0; i8 < GameData.friends.size(); i8++) {
                        // Only the first entry whose name matches is removed, and the pending
                        // selection is reset to 0. Case 45 does the same for the blacklist.
                        if (((NameEntry) GameData.friends.elementAt(i8)).name.equals(removedFriend)) {
                            GameData.pendingSelection = 0;
                            GameData.friends.removeElementAt(i8);
                            break;
                        }
                    }
                    break;
                case 45:    // Remove entry from blacklist
                    Display.logStep("SYA5", 2);
                    String removedBlacklist = packet.stream.readUTF();
                    for (int i9 = 0; i9 < GameData.blacklist.size(); i9++) {
                        if (((NameEntry) GameData.blacklist.elementAt(i9)).name.equals(removedBlacklist)) {
                            GameData.pendingSelection = 0;
                            GameData.blacklist.removeElementAt(i9);
                            break;
                        }
                    }
                    break;
                case 46:    // Combat mode change
                    Display.logStep("SYA6", 2);
                    Player.localPlayer().mode = packet.stream.readByte();
                    // Changing the combat mode discards any queued action.
                    Player.localPlayer().pendingAction = null;
                    break;
                case 47:    // Equipment removed
                    Player.localPlayer().equipment[packet.stream.readByte()] = null;
                    break;
                case 49:    // Play effect id
                    Display.logStep("SY4", 2);
                    Effects.playEffectAt(packet.stream.readShort(), Player.localPlayer().posX, Player.localPlayer().posY, 1);
                    break;
                case 50:    // Roster list update
                    Display.logStep("SY5", 2);
                    try {
                        // The loop ends only by exception, so the roster view update in the catch
                        // block is the normal exit path and runs once the stream is exhausted.
                        GameData.roster.removeAllElements();
                        while (true) {
                            GameData.roster.addElement(new PlayerRecord(packet.stream.readByte(), packet.stream.readUnsignedByte(), packet.stream.readUTF(), packet.stream.readByte()));
                        }
                    } catch (Exception e7) {
                        GameData.currentScreen().updateRoster();
                    }
                    break;
                case 51:
                    ((PlayerRecord) GameData.records.firstElement()).flag = packet.stream.readBoolean();
                    break;
                case 52:    // Quick slot unassigned
                    Player.localPlayer().quickSlots[packet.stream.readByte()] = null;
                    break;
                case 53:
                    DialogBox.show(packet.stream.readUTF());
                    break;
                case 54:    // Trigger map animation
                    Display.logStep("SY4", 2);
                    Bubble bubble = (Bubble) GameData.bubbles.elementAt(packet.stream.readByte());
                    Effects.playEffectAt(67, bubble.x, bubble.y, 1);
                    break;
                case 55:    // Score update
                    Display.logStep("SY4", 2);
                    Player.localPlayer().score = packet.stream.readInt();
                    break;
                case 56:
                    Display.logStep("SY422", 2);
                    int addGold = packet.stream.readInt();
                    Player.localPlayer().score += addGold;
                    // The value is added to the score. The float text starts 10 px above the label
                    // offset; with posY 200 and labelOffset 30, it starts at y 160.
                    GameData.showFloatText("+" + addGold, Player.localPlayer().posX, (Player.localPlayer().posY - Player.localPlayer().labelOffset) - 10, 0, -2, 6);
                    ChatBox.addMessage(Config.msgGoldGained + " " + addGold + " " + Config.msgGoldUnit, 20, Fonts.defaultFont);
                    break;
                case 58:    // Bubble above the local player
                    Display.logStep("SY42222EE", 2);
                    byte textIndex = packet.stream.readByte();
                    // A positive index creates a text bubble 40 px above the player that lasts 5
                    // units; 0 or a negative value removes the bubble. Case 59 applies the same
                    // rule to other entities.
                    if (textIndex > 0) {
                        short bubbleX = (short) Player.localPlayer().posX;
                        short bubbleY = (short) (Player.localPlayer().posY - 40);
                        Player.localPlayer().bubble = new Bubble((byte) -1, false, false, false, false, false, textIndex, 1, 0, (byte) 0, 0, bubbleX, bubbleY, (byte) 4, (byte) 0);
                        Player.localPlayer().bubble.duration = 5;
                    } else {
                        Player.localPlayer().bubble = null;
                    }
                    break;
                case 59:    // Bubble above another entity
                    Display.logStep("SY42222E", 2);
                    Player player13 = GameData.findPlayer(packet.stream.readInt());
                    if (player13 != null) {
                        byte textIndex2 = packet.stream.readByte();
                        if (textIndex2 > 0) {
                            short bubbleX2 = (short) player13.posX;
                            short bubbleY2 = (short) (player13.posY - 40);
                            player13.bubble = new Bubble((byte) -1, false, false, false, false, false, textIndex2, 1, 0, (byte) 0, 0, bubbleX2, bubbleY2, (byte) 4, (byte) 0);
                            player13.bubble.duration = 5;
                        } else {
                            player13.bubble = null;
                        }
                    }
                    break;
                case 61:    // Skill data blob
                    String saveKey = packet.stream.readUTF();
                    int saveLength = packet.stream.readInt();
                    // A negative length, or one larger than the bytes available, drops the blob
                    // without reading it. A zero-length blob is passed on as null.
                    if (saveLength < 0 || saveLength > packet.stream.available()) {
                        break;
                    }
                    byte[] saveData = new byte[saveLength];
                    packet.stream.read(saveData);
                    if (saveData.length == 0) {
                        saveData = null;
                    }
                    // The key chooses the loader; any other key is ignored after its bytes are
                    // consumed.
                    if (saveKey.equals("KSkill")) {
                        GameData.loadKSkill(saveData);
                    } else if (saveKey.equals("OSkill")) {
                        GameData.loadOSkill(saveData);
                    } else if (saveKey.equals("CSkill")) {
                        GameData.loadCSkill(saveData);
                    }
                    break;
                case 62:
                    Display.logStep("SA30", 2);
                    Player player14 = GameData.findPlayer(packet.stream.readInt());
                    if (player14 != null) {
                        player14.hp = packet.stream.readUnsignedShort();
                        player14.maxHp = packet.stream.readUnsignedShort();
                        player14.attack = packet.stream.readShort();
                        player14.defense = packet.stream.readShort();
                        // This is the same as case 13 plus the power field.
                        player14.power = packet.stream.readShort();
                    }
                    break;
                case 63:    // Entity bubble by id
                    Display.logStep("SA3001", 2);
                    Integer entityId = new Integer(packet.stream.readInt());
                    Player player15 = GameData.findPlayer(entityId);
                    if (player15 != null) {
                        // The id is passed boxed as an Integer to showBubble.
                        Display.showBubble(player15.loginId + " " + Config.formatText(Config.labelFormat, packet.stream.readUTF()), 88830, entityId, 88811, null);
                        break;
                    }
                    break;
                case 64:    // Entity name/tag update
                    Display.logStep("SA3001", 2);
                    int nameEntityId = packet.stream.readInt();
                    if (Player.localPlayer().id == nameEntityId) {
                        Player.localPlayer().name = packet.stream.readUTF();
                        Player.localPlayer().tag = packet.stream.readByte();
                        // Only the local player's rename also sets animation 21.
                        Player.localPlayer().setAnimation(21);
                    } else {
                        Player player16 = GameData.findPlayer(nameEntityId);
                        player16.name = packet.stream.readUTF();
                        player16.tag = packet.stream.readByte();
                    }
                    break;
                case 65:    // Server-triggered bubble
                    Display.logStep("SA30021", 2);
                    // The id is read only when the flag from case 0 is set; otherwise the packet
                    // is ignored.
                    if (GameData.hasVci) {
                        Integer bubbleEntityId = new Integer(packet.stream.readInt());
                        Player bubbleEntity = GameData.findPlayer(bubbleEntityId);
                        if (bubbleEntity != null) {
                            Display.showBubble(bubbleEntity.loginId + " " + Config.msgNameLabel, 88831, bubbleEntityId, 88811, null);
                            break;
                        }
                    }
                    break;
            }
        } catch (Exception e8) {
        } finally {
            // Release runs on every path, including after a swallowed exception or an early break,
            // so no case needs to release the packet itself.
            if (packet != null) {
                packet.release();
            }
        }
    }
}
