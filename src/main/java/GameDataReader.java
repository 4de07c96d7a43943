import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Loads static game tables from binary streams and builds a zone from a server message. Every
 * reader consumes fields strictly in wire order, so adding, dropping or reordering a read shifts
 * every later field.
 */
public final class GameDataReader {
    static GameDataReader instance;

    private static void readItemData(final DataInputStream stream) throws IOException {
        GameState.itemVersion = stream.readByte();
        // Counts come from signed readByte, so a count above 127 arrives negative and the array
        // allocation throws NegativeArraySizeException. The same limit applies to every byte-sized
        // count in this file.
        GameState.session().itemTypes = new ItemType[stream.readByte()];
        for (int i = 0; i < GameState.session().itemTypes.length; ++i) {
            GameState.session().itemTypes[i] = new ItemType();
            GameState.session().itemTypes[i].index = i;
            GameState.session().itemTypes[i].name = stream.readUTF();
            GameState.session().itemTypes[i].kind = stream.readByte();
        }
        for (short n = stream.readShort(), j = 0; j < n; ++j) {
            // Java evaluates constructor arguments left to right, so the argument order here is
            // the wire order. The counter is a short, so up to 32767 templates can be read, and a
            // negative count reads none.
            ItemTemplates.add(new ItemTemplate((short) j, stream.readByte(), stream.readByte(), stream.readUTF(), stream
                    .readUTF(), stream.readByte(), stream.readShort(), stream.readShort(), stream
                    .readBoolean()));
        }
    }

    private static void readMapData(final DataInputStream stream) throws IOException {
        GameState.nameVersion = stream.readByte();
        GameState.session().nameEntries = new OptionName[stream.readByte()];
        for (int i = 0; i < GameState.session().nameEntries.length; ++i) {
            GameState.session().nameEntries[i] = new OptionName();
            GameState.session();
            GameState.session().nameEntries[i].name = stream.readUTF();
        }
        GameState.maps = new MapEntry[stream.readByte()];
        for (int j = 0; j < GameState.maps.length; ++j) {
            GameState.maps[j] = new MapEntry();
            GameState.maps[j].id = j;
            GameState.maps[j].name = stream.readUTF();
            GameState.maps[j].templates = new EntryTemplate[stream.readByte()];
            for (int k = 0; k < GameState.maps[j].templates.length; ++k) {
                GameState.maps[j].templates[k] = new EntryTemplate();
                GameState.maps[j].templates[k].id = stream.readByte();
                GameState.maps[j].templates[k].name = stream.readUTF();
                GameState.maps[j].templates[k].maxPoint = stream.readByte();
                GameState.maps[j].templates[k].type = stream.readByte();
                GameState.maps[j].templates[k].iconId = stream.readShort();
                // narrower wrap width on small screens
                GameState.maps[j].templates[k].descriptionLines = GameFont.regular.splitLines(
                        stream.readUTF(),
                        GameCanvas.screenWidth == 128 || GameCanvas.screenHeight <= 208 ? 100
                               : 150);
                GameState.maps[j].templates[k].levels = new EntryLevel[stream.readByte()];
                for (int l = 0; l < GameState.maps[j].templates[k].levels.length; ++l) {
                    GameState.maps[j].templates[k].levels[l] = new EntryLevel();
                    GameState.maps[j].templates[k].levels[l].id = stream.readShort();
                    // Each level keeps a back-reference to the template that holds it.
                    GameState.maps[j].templates[k].levels[l].owner = GameState.maps[j].templates[k];
                    GameState.maps[j].templates[k].levels[l].point = stream.readByte();
                    GameState.maps[j].templates[k].levels[l].level = stream.readByte();
                    GameState.maps[j].templates[k].levels[l].manaCost = stream.readShort();
                    GameState.maps[j].templates[k].levels[l].cooldown = stream.readInt();
                    GameState.maps[j].templates[k].levels[l].rangeX = stream.readShort();
                    GameState.maps[j].templates[k].levels[l].rangeY = stream.readShort();
                    GameState.maps[j].templates[k].levels[l].maxTargets = stream.readByte();
                    GameState.maps[j].templates[k].levels[l].options = new LevelOption[stream.readByte()];
                    for (int n = 0; n < GameState.maps[j].templates[k].levels[l].options.length; ++n) {
                        GameState.maps[j].templates[k].levels[l].options[n] = new LevelOption();
                        GameState.maps[j].templates[k].levels[l].options[n].param = stream.readShort();
                        // Options index into nameEntries, which is read at the top of this method.
                        // That read must stay first, and an index byte outside the table throws
                        // ArrayIndexOutOfBoundsException.
                        GameState.maps[j].templates[k].levels[l].options[n].template = GameState.session().nameEntries[stream
                                .readByte()];
                    }
                    // Levels are registered only after their options are filled in.
                    EntryLevels.add(GameState.maps[j].templates[k].levels[l]);
                }
            }
        }
    }

    private static void readTextData(final DataInputStream stream) throws IOException {
        GameState.stringVersion = stream.readByte();
        Zone.strings = new String[stream.readByte()];
        for (int i = 0; i < Zone.strings.length; ++i) {
            Zone.strings[i] = stream.readUTF();
        }
        Monster.areas = new AreaTemplate[stream.readByte()];
        // A byte counter is enough because a byte-sized length never exceeds 127.
        for (byte j = 0; j < Monster.areas.length; ++j) {
            Monster.areas[j] = new AreaTemplate();
            Monster.areas[j].id = j;
            Monster.areas[j].name = stream.readUTF();
            Monster.areas[j].level = stream.readShort();
            Monster.areas[j].hp = stream.readShort();
            Monster.areas[j].range = stream.readShort();
            Monster.areas[j].dialogs = new String[stream.readByte()][];
            for (int k = 0; k < Monster.areas[j].dialogs.length; ++k) {
                Monster.areas[j].dialogs[k] = new String[stream.readByte()];
                for (int l = 0; l < Monster.areas[j].dialogs[k].length; ++l) {
                    Monster.areas[j].dialogs[k][l] = stream.readUTF();
                }
            }
        }
        Bubble.templates = new BubbleTemplate[stream.readByte()];
        for (byte n = 0; n < Bubble.templates.length; ++n) {
            Bubble.templates[n] = new BubbleTemplate();
            Bubble.templates[n].type = stream.readByte();
            Bubble.templates[n].name = stream.readUTF();
            Bubble.templates[n].value = stream.readInt();
            Bubble.templates[n].width = stream.readByte();
            Bubble.templates[n].height = stream.readByte();
        }
    }

    private static void readAssetData(final DataInputStream stream) throws IOException {
        GameState.assetVersion = stream.readByte();
        Resources.put("nj_arrow", Npc.readBlob(stream));
        Resources.put("nj_effect", Npc.readBlob(stream));
        Resources.put("nj_image", Npc.readBlob(stream));
        Resources.put("nj_part", Npc.readBlob(stream));
        Resources.put("nj_skill", Npc.readBlob(stream));
        // Each of the following tables is prefixed by its own byte count.
        GameState.spriteData = new byte[stream.readByte()][];
        GameState.spriteMasks = new byte[GameState.spriteData.length][];
        // Data and mask arrays always have equal lengths. On the wire their bytes alternate: a
        // data byte, then a mask byte.
        for (int i = 0; i < GameState.spriteData.length; ++i) {
            GameState.spriteData[i] = new byte[stream.readByte()];
            GameState.spriteMasks[i] = new byte[GameState.spriteData[i].length];
            for (int j = 0; j < GameState.spriteData[i].length; ++j) {
                GameState.spriteData[i][j] = stream.readByte();
                GameState.spriteMasks[i][j] = stream.readByte();
            }
        }
        GameState.keys = new long[stream.readByte()];
        for (int k = 0; k < GameState.keys.length; ++k) {
            GameState.keys[k] = stream.readLong();
        }
        GameState.offsets = new int[stream.readByte()];
        for (int l = 0; l < GameState.offsets.length; ++l) {
            GameState.offsets[l] = stream.readInt();
        }
        GameState.lengths = new int[stream.readByte()];
        for (int n = 0; n < GameState.lengths.length; ++n) {
            GameState.lengths[n] = stream.readInt();
        }
        GameState.widths = new int[stream.readByte()];
        for (int n2 = 0; n2 < GameState.widths.length; ++n2) {
            GameState.widths[n2] = stream.readInt();
        }
        GameState.heights = new int[stream.readByte()];
        for (int n3 = 0; n3 < GameState.heights.length; ++n3) {
            GameState.heights[n3] = stream.readInt();
        }
        GameState.frames = new int[stream.readByte()];
        for (int n4 = 0; n4 < GameState.frames.length; ++n4) {
            GameState.frames[n4] = stream.readInt();
        }
        GameState.delays = new int[stream.readByte()];
        for (int n5 = 0; n5 < GameState.delays.length; ++n5) {
            GameState.delays[n5] = stream.readInt();
        }
        GameState.indices = new int[stream.readByte()];
        for (int n6 = 0; n6 < GameState.indices.length; ++n6) {
            GameState.indices[n6] = stream.readInt();
        }
        GameState.ids = new int[stream.readByte()];
        for (int n7 = 0; n7 < GameState.ids.length; ++n7) {
            GameState.ids[n7] = stream.readInt();
        }
        GameState.costs = new int[stream.readByte()];
        for (int n8 = 0; n8 < GameState.costs.length; ++n8) {
            GameState.costs[n8] = stream.readInt();
        }
        GameState.values = new int[stream.readByte()];
        for (int n9 = 0; n9 < GameState.values.length; ++n9) {
            GameState.values[n9] = stream.readInt();
        }
        ItemSlot.coords = new Coord[stream.readByte()];
        for (int n10 = 0; n10 < ItemSlot.coords.length; ++n10) {
            ItemSlot.coords[n10] = new Coord();
            final Coord coord = ItemSlot.coords[n10];
            coord.column = stream.readByte();
            ItemSlot.coords[n10].row = stream.readByte();
            // This string is read only to advance the stream. It is not stored.
            stream.readUTF();
            ItemSlot.coords[n10].count = stream.readShort();
        }
    }

    /**
     * Returns null instead of throwing on any decode failure, so callers must check for null.
     */
    private static Image createImage(final byte[] bytes) {
        try {
            return Image.createImage(bytes, 0, bytes.length);
        } catch (Exception e) {
            return null;
        }
    }

    private static void loadZone(final Message message) {
        try {
            GameCanvas.setStage("SA75x2", 2);
            Player.current();
            // The chained assignment sets both the frame and the start position to the same x. The
            // y position below works the same way.
            Player.current().xFrame = Player.current().startX = message.reader
                    .readShort();
            GameCanvas.setStage("SA75x3", 2);
            Player.current();
            Player.current().yFrame = Player.current().startY = message.reader
                    .readShort();
            GameCanvas.setStage("SA75x4", 2);
            for (int i = message.reader.readByte(), n = 0; n < i; ++n) {
                Zone.rects.addElement(new Rect(message.reader.readShort(), message.reader.readShort(),
                        message.reader.readShort(), message.reader.readShort()));
            }
            GameCanvas.setStage("SA75x5", 2);
            for (int j = message.reader.readByte(), k = 0; k < j; ++k) {
                // The arguments are read left to right in wire order, the same as the item
                // templates above.
                Bubble bubble = new Bubble((byte) k, message.reader.readBoolean(),
                        message.reader.readBoolean(), message.reader.readBoolean(),
                        message.reader.readBoolean(), message.reader.readBoolean(),
                        message.reader.readByte(), message.reader.readByte(),
                        message.reader.readInt(), message.reader.readByte(),
                        message.reader.readInt(), message.reader.readShort(),
                        message.reader.readShort(), message.reader.readByte(),
                        message.reader.readByte());
                bubble.flag = message.reader.readBoolean();
                // Bubble.templates must already be loaded by readTextData, since questIndex
                // indexes it.
                if (Bubble.templates[bubble.questIndex].type != 0) {
                    // Every third bubble (k = 0, 3, 6, ...) faces -1 and the rest face 1.
                    if (k % 3 == 0) {
                        bubble.dir = -1;
                    } else {
                        bubble.dir = 1;
                    }
                    // k % 20 runs from 0 to 19, so x shifts by +10 down to -9. For example, k = 3
                    // gives +7 and k = 25 gives +5.
                    bubble.x += 10 - k % 20;
                }
                GameState.bubbles.addElement(bubble);
            }
            // The count is a signed byte. A value above 127 is negative, and the loop then adds no
            // NPCs.
            byte n2 = (byte) (0 + message.reader.readByte());
            while (n2-- > 0) {
                GameState.npcs.addElement(new Npc(message.reader
                        .readUTF(), message.reader.readShort(), message.reader.readShort()));
            }
            GameCanvas.setStage("SA75x6", 2);
            for (int i = message.reader.readByte(), n = 0; n < i; ++n) {
                GameState.monsters.addElement(new Monster(message.reader
                        .readByte(), message.reader.readShort(), message.reader.readShort(),
                        message.reader.readByte()));
            }
            GameCanvas.setStage("SA75x7", 2);
            for (int j = message.reader.readByte(), k = 0; k < j; ++k) {
                final Region region = new Region(message.reader
                        .readShort(), message.reader.readShort(), message.reader.readShort(),
                        message.reader.readShort());
                // Regions are matched by id against those already present, including regions kept
                // from earlier loads. The first region with a given id is kept and later
                // duplicates are ignored.
                boolean exists = false;
                for (int l = 0; l < GameState.regions.size(); ++l) {
                    if (((Region) GameState.regions.elementAt(l)).id == region.id) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    GameState.regions.addElement(region);
                }
            }
            GameCanvas.setStage("SA75x8", 2);
            // This point is reached only when every read above succeeds. After a failure the busy
            // flag is not cleared here.
            GameState.setBusy(false);
            Zone.setMode(Zone.mode);
            Player.current().state = 0;
            Player.current().facing = 4;
            GameState.session().refresh();
            GameCanvas.setTheme(Zone.themeId);
            Player.hasSpecial = false;
            // The flag becomes true if any carried item's template has type 10. The scan stops at
            // the first match.
            for (int n4 = 0; n4 < Player.current().items.size(); ++n4) {
                if (((ItemSlot) Player.current().items.elementAt(n4)).template.type == 10) {
                    Player.hasSpecial = true;
                    break;
                }
            }
            Player.busy = false;
            GameCanvas.flush();
            GameCanvas.clearBuffer();
            GameState.session().loadCache();
            Notice.close();
            Notice.show(Zone.zoneTitle, "Khu v\u1ef1c " + Zone.zoneNumber, 30);
            Storage.save();
            GameCanvas.present();
            GameCanvas.dirty = false;
            GameCanvas.setStage("SA75x9", 2);
        } catch (Exception e) {
            return;
        }
    }
}
