import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A character on the map: the local player (current()) or another player (GameData.players).
 * Holds position, status, currencies, clan, equipment icons, effects, bag/box/equipment cards,
 * skills, tasks and the links of combat, duels and NPC talk.
 */
public class Player {
    /** Local-player flags: busy (a type-3/10 effect), dirty (links changed), moves frozen, in map transit. */
    public static boolean busy;
    public static boolean dirty;
    public static boolean frozen;
    public static boolean hasSpecial;
    public static boolean inTransit;
    public static boolean teleporting;
    /** The local player's clan news. */
    public static NewsFeed news;

    private static Player local;

    public int id;
    public String name = "";
    public int x;
    public int y;
    public int height;
    public int hp;
    public int maxHp;
    public int mp;
    public int maxMp;
    public int state;
    public int gold;
    public int yen;
    public int score;
    public long balance;
    public long pendingBalance;
    public String clanName = "";
    public byte clanRank = -1;
    public int clanId;
    public short handItem = -1;
    public short headItem = -1;
    public short bodyItem = -1;
    /** Active effects (Buff). */
    public Vector effects = new Vector();
    public boolean resting;
    public boolean sitting;
    public boolean riding;
    public int karma;
    /** Bag (kind 3), box (kind 4) and equipment by category (kind 5). */
    public Card[] cards;
    public Card[] extraCards;
    public Card[] equipment = new Card[16];
    public int storedGold;
    public int coins;

    public int level;
    public int displayLevel;
    public int power;
    public int job;
    public int sex;
    public int race;
    public int faction;
    public int pose;
    public int mode;
    public int appearance;
    /** Entries of GameData.mapTypes / hairStyles / skins picked by the wire bytes. */
    public MapEntry map;
    public MapEntry hairStyle;
    public MapEntry skin;
    public int facing;
    public int direction;
    public int stance;
    public int attack;
    public int defense;
    public int attackMin;
    public int attackMax;
    public int speed;
    public int stamina;
    public int maxStamina;
    public int energy;
    public int maxEnergy;
    public int[] stats = new int[4];
    public int strength, agility, wisdom, accuracy, evasion, critical, resist, magicAtk, magicDef;
    public int luck, charm, sanity, focus, grace, vigor, wit, spirit;
    public int tierA, tierB, tierC, tierD;
    /** 1 when this object only shows another player's details. */
    public int viewMode;

    public int destX;
    public int destY;
    public int nextX;
    public int nextY;
    public int lastX;
    public int lastY;
    public int startX;
    public int startY;
    public long lastSeen;
    /** Attack animation frame and its variant (0 or 1 by the tile flags). */
    public int frame;
    public int frameVariant;
    public short[] trail;

    public Monster monster;
    public Player partner;
    public Object target;
    public Bubble mainBubble;
    public Bubble bubble;
    public Bubble[] bubbles;
    public Player[] players;
    public int linkId = -9999;
    public int pendingLinkId = -9999;
    public int shield;
    public String ownerName;
    /** Ground items near the player. */
    public Vector nearbyItems = new Vector();

    public ItemTemplate template;
    public int completedCount;
    /** Tasks (Task), skills and the skill bar (SkillLevel). */
    public Vector tasks = new Vector();
    public Vector skills = new Vector();
    public Vector skillBar = new Vector();
    public SkillLevel selectedSkill;
    public SkillLevel[] quickSlots = new SkillLevel[10];
    public Object pendingAction;

    /** The local player. */
    public static Player current() {
        if (local == null) {
            local = new Player();
        }
        return local;
    }

    public static Player localPlayer() { return current(); }

    public static Player getMyChar() { return current(); }

    public static Player local() { return current(); }

    public static Player getPlayer() { return current(); }

    public static Player getLocalPlayer() { return current(); }

    /** Drops the local player; the next current() is a new one. */
    public static void reset() {
        local = null;
        busy = hasSpecial = inTransit = teleporting = false;
        news = null;
    }

    /** Puts the player at (x, y) and stops any movement there. */
    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
        resetPosition();
    }

    /** Makes the current position the walk target and the last sent one. */
    public void resetPosition() {
        destX = lastX = x;
        destY = lastY = y;
    }

    /** Applies a hit: hp becomes hp (0 or less: dead, state 14), mp loses mpLost. */
    public void slideTo(int hp, int mpLost) {
        this.hp = hp > 0 ? hp : 0;
        mp = mp > mpLost ? mp - mpLost : 0;
        if (this.hp == 0) {
            state = 14;
        }
    }

    /** Starts an attack animation frame (variant 0 or 1). */
    public void setFrame(int frame, int variant) {
        this.frame = frame;
        frameVariant = variant;
    }

    /** Plays the action animation code (21 notice, 61 done/level) on this player. */
    public void requestAction(int code) {
        Effects.playEffectOn(code, this, 1);
    }

    public void setAction(int code) { requestAction(code); }

    public void setAnimation(int code) { requestAction(code); }

    /** Reads the own status block: [us maxHp][us hp][us maxMp][us mp][s attack][s defense]. */
    public void readStatus(Packet packet) throws IOException {
        DataInputStream in = packet.stream;
        maxHp = in.readUnsignedShort();
        hp = in.readUnsignedShort();
        maxMp = in.readUnsignedShort();
        mp = in.readUnsignedShort();
        attack = in.readShort();
        defense = in.readShort();
    }

    /** The status block after an equipment change: the same layout as readStatus. */
    public void applyStats(Packet packet) throws IOException { readStatus(packet); }

    /**
     * Message 8, an effect starts, in the layout of the effect start (-30 sub 24):
     * [b coordIdx][i elapsed s][i duration ms][s value], then [s x][s y] for types 14, 2 and 3,
     * which sit the player there. Type 7 adds to karma, 10 and 3 make the player busy, 11 and 12
     * make it rest.
     */
    public void applyBuff(Packet packet) throws IOException {
        DataInputStream in = packet.stream;
        Buff e = readEffect(packet);
        effects.addElement(e);
        if (!GameData.screenOpen) {
            GameData.current().relayout();
        }
        int type = e.coord.type;
        if (type == 7) {
            karma += e.value;
        } else if (type == 10) {
            busy = true;
        } else if (type == 11 || type == 12) {
            resting = true;
            Effects.playEffectAt(60, x, y, 1);
        } else if (type == 1) {
            Effects.playEffectOn(48, this, e.duration);
        } else if (type == 14 || type == 2 || type == 3) {
            Display.hideMenus();
            Display.closeDialog();
            x = in.readShort();
            y = in.readShort();
            state = 1;
            if (type == 3) {
                busy = true;
                Effects.playEffectOn(43, this, e.duration);
            } else {
                sitting = true;
                if (type == 2) {
                    riding = true;
                } else {
                    Effects.playEffectOn(76, this, e.duration);
                }
            }
        }
    }

    /**
     * Message 9, an effect ends, in the layout of the effect end (-30 sub 26): [b column] removes
     * the first effect of that column; then types 0 and 12 carry [us hp][us mp], types 4, 13 and
     * 17 [us hp], and the rest nothing. The states the effect started end with it.
     */
    public void applyDebuff(Packet packet) throws IOException {
        DataInputStream in = packet.stream;
        byte column = in.readByte();
        Buff e = null;
        for (int i = 0; i < effects.size(); i++) {
            if (((Buff) effects.elementAt(i)).coord.column == column) {
                e = (Buff) effects.elementAt(i);
                effects.removeElementAt(i);
                break;
            }
        }
        if (e == null) {
            return;
        }
        int type = e.coord.type;
        if (type == 7) {
            karma -= e.value;
        } else if (type == 0 || type == 12) {
            hp = in.readUnsignedShort();
            mp = in.readUnsignedShort();
            if (type == 0) {
                ChatBox.addMessage(Config.msgNoAction);
            } else {
                resting = false;
                Effects.playEffectAt(60, x, y, 1);
            }
        } else if (type == 4 || type == 13 || type == 17) {
            hp = in.readUnsignedShort();
        } else if (type == 11) {
            resting = false;
            Effects.playEffectAt(60, x, y, 1);
        } else if (type == 14) {
            sitting = false;
        } else if (type == 2) {
            sitting = riding = false;
            Effects.playEffectAt(77, x, y - 9, 1);
        } else if (type == 3) {
            busy = false;
        }
    }

    /**
     * Message 10, an effect renewed, in the layout of the effect update (-30 sub 25):
     * [b coordIdx][i elapsed s][i duration ms][s value] for the first effect of the same type;
     * with none, nothing more is read.
     */
    public void applyEffect(Packet packet) throws IOException {
        DataInputStream in = packet.stream;
        Coord coord = Buff.coords[in.readByte()];
        for (int i = 0; i < effects.size(); i++) {
            Buff e = (Buff) effects.elementAt(i);
            if (e.coord.type == coord.type) {
                if (e.coord.type == 7) {
                    karma -= e.value;
                }
                e.coord = coord;
                e.startTime = (int) (System.currentTimeMillis() / 1000) - in.readInt();
                e.duration = in.readInt() / 1000;
                e.value = in.readShort();
                if (e.coord.type == 7) {
                    karma += e.value;
                }
                break;
            }
        }
        if (!GameData.screenOpen) {
            GameData.current().relayout();
        }
    }

    private static Buff readEffect(Packet packet) throws IOException {
        DataInputStream in = packet.stream;
        byte coordIdx = in.readByte();
        int start = (int) (System.currentTimeMillis() / 1000) - in.readInt();
        return new Buff(coordIdx, start, in.readInt(), in.readShort());
    }

    /** Sets the first flag (equipped) of the bag cards listed as [b slot]* to flag. */
    public static void applyInfo(Packet packet, boolean flag) throws IOException {
        DataInputStream in = packet.stream;
        while (in.available() > 0) {
            Card c = current().cards[in.readByte()];
            if (c != null) {
                c.equipped = flag;
            }
        }
    }

    /**
     * Puts the bag card at slot on: it takes the equipment slot of its category, and what was
     * there goes to the bag slot.
     */
    public void unequip(int slot) {
        Card c = cards[slot];
        int cat = c.def.category;
        if (cat >= equipment.length) {
            return;
        }
        Card old = equipment[cat];
        equipment[cat] = c;
        c.kind = 5;
        c.slot = cat;
        cards[slot] = old;
        if (old != null) {
            old.kind = 3;
            old.slot = slot;
        }
        updateIcons();
    }

    /** Clears the hand (slot 1), head (2) or body (6) equipment and its icon. */
    public void unequipHand() {
        handItem = -1;
        equipment[1] = null;
    }

    public void unequipHead() {
        headItem = -1;
        equipment[2] = null;
    }

    public void unequipBody() {
        bodyItem = -1;
        equipment[6] = null;
    }

    public void resetSlot1() { unequipHand(); }

    public void resetSlot2() { unequipHead(); }

    public void resetSlot3() { unequipBody(); }

    /** Before the equipment is filled: no hand, head or body icon. */
    public void initEquipment() {
        handItem = headItem = bodyItem = -1;
    }

    public void resetAttack() {
        attack = 0;
    }

    public void resetDefense() {
        defense = 0;
    }

    private void updateIcons() {
        initEquipment();
        if (equipment[1] != null) handItem = equipment[1].def.icon;
        if (equipment[2] != null) headItem = equipment[2].def.icon;
        if (equipment[6] != null) bodyItem = equipment[6].def.icon;
    }

    /** After the local equipment changed: hand, head and body icons from slots 1, 2 and 6. */
    public static void refresh() {
        current().updateIcons();
    }

    public static void refreshStats() { refresh(); }
}
