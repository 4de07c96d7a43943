public final class GameController {

    static GameController instance;

    /**
     * Fields are read in fixed wire order. Any exception returns false and leaves the fields read
     * so far already assigned.
     */
    private static boolean readPlayer(Player player, Packet packet) {
        try {
            player.title = packet.input.readUTF();
            // The title id is sent only when the title is non-empty.
            if(!player.title.equals(""))
                player.titleId = packet.input.readByte();
            player.flagged = packet.input.readBoolean();
            player.appearance = packet.input.readByte();
            // A byte outside the hair style table throws, so the whole read returns false.
            player.hairStyle = GameData.hairStyles[packet.input.readByte()];
            player.level = packet.input.readByte();
            player.power = packet.input.readShort();
            player.username = packet.input.readUTF();
            player.hitPoints = packet.input.readUnsignedShort();
            player.maxHitPoints = packet.input.readUnsignedShort();
            player.direction = packet.input.readByte();
            player.slot1 = packet.input.readShort();
            player.slot2 = packet.input.readShort();
            player.slot3 = packet.input.readShort();
            byte bubbleId = packet.input.readByte();
            if(player.slot1 == -1)
                player.resetSlot1();
            if(player.slot2 == -1)
                player.resetSlot2();
            if(player.slot3 == -1)
                player.resetSlot3();
            if(bubbleId == -1) {
                player.bubble = null;
            } else {
                // the bubble is placed at the position held before the new coordinates are read
                short bubbleX = (short)player.x;
                short bubbleY = (short)(player.y - 40);
                player.bubble = new Bubble((byte)-1, false, false, false, false, false, bubbleId, 1, 0, (byte)0, 0, bubbleX, bubbleY, (byte)4, (byte)0);
                player.bubble.mode = 5;
            }
            player.x = packet.input.readShort();
            player.y = packet.input.readShort();
            player.destX = packet.input.readShort();
            player.destY = packet.input.readShort();
            byte itemCount = packet.input.readByte();
            // Items are appended to the existing list. A negative count adds none.
            for(int i = 0; i < itemCount; ++i) {
                Item2 item = new Item2(packet.input.readByte(), packet.input.readInt(), packet.input.readInt(), packet.input.readShort());
                player.items.addElement(item);
                // Item types 11 and 12 force flagged on, whatever the packet's flag said.
                if(item.itemDef.type == 12 || item.itemDef.type == 11)
                    player.flagged = true;
            }
            if(!player.flagged)
                Effects.play(60, player, 1);
            if(player.hitPoints == 0) {
                player.action = 14;
                GameData.getInstance().refresh();
            }
            // Matches when the id is the negated local player id.
            if(player.id == -Player.getLocalPlayer().id) {
                for(int i = 0; i < GameData.monsters.size(); ++i) {
                    Monster monster = (Monster)GameData.monsters.elementAt(i);
                    Player ownedPlayer = monster;
                    if(monster.owner.ownerName.equals(player.username)) {
                        ownedPlayer.action = 15;
                        ownedPlayer.ownerName = null;
                        // Only the first monster owned by this username is changed.
                        break;
                    }
                }
            }
            // Returns true whether or not a record matches; only the first match is linked.
            for(int i = 0; i < GameData.playerRecords.size(); ++i) {
                PlayerRecord record = (PlayerRecord)GameData.playerRecords.elementAt(i);
                if(record.id == player.id) {
                    record.player = player;
                    return true;
                }
            }

            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
