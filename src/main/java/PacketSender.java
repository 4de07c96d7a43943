/*
 * Builds outgoing requests for the shared connection taken from Connection.create(). The senders
 * create a Packet with a command byte, write its fields into packet.out in wire order, hand it to
 * connection.sendPacket and, in most of them, release it afterwards. Commands -28, -29 and -30 are
 * families whose first payload byte picks a subcommand, built by the three static helpers.
 * Exceptions thrown while building or sending are caught and ignored, so a failed request is
 * dropped without notice. Some senders also refresh Display.panel or update GameData or player
 * state before sending.
 */
import java.io.IOException;
import java.util.Vector;

public final class PacketSender {

    Connection connection;

    /**
     * Created lazily by getInstance on first use and shared from then on.
     */
    private static PacketSender instance = null;

    /**
     * Binds once, at construction, to the connection returned by Connection.create().
     */
    public PacketSender() {
        connection = Connection.create();

    }

    public static PacketSender getInstance() {
        if (instance == null) {
            instance = new PacketSender();
        }
        return instance;
    }


    /**
     * Starts a -29 packet whose first payload byte is the subcommand; callers append their own
     * fields after it.
     */
    static Packet createPacketOp29(byte op) {
        Packet packet = new Packet((byte) -29);
        try {
            packet.out.writeByte(op);
        } catch (IOException e) {
        }
        return packet;
    }

    /**
     * Same pattern for the -28 family used by the request methods further down.
     */
    static Packet createPacketOp28(byte op) {
        Packet packet = new Packet((byte) -28);
        try {
            packet.out.writeByte(op);
        } catch (IOException e) {
        }
        return packet;
    }

    /**
     * Same pattern for -30, the family behind the sendOp30 and action senders.
     */
    static Packet createPacketOp30(byte op) {
        Packet packet = new Packet((byte) -30);
        try {
            packet.out.writeByte(op);
        } catch (IOException e) {
        }
        return packet;
    }

    /**
     * Command -23 with an empty payload.
     */
    public final void flush() {
        Packet packet = new Packet((byte) -23);
        connection.sendPacket(packet);
        packet.release();
    }

    public final void sendMove() {
        // Delta since the last position sent; lastX and lastY are updated only when a packet goes
        // out.
        int dx = Player.local().x - Player.local().lastX;
        int dy = Player.local().y - Player.local().lastY;

        // Jumps beyond 100 on either axis are only logged, and the move is still sent.
        if (dx > 100 || dy > 100 || dx < -100 || dy < -100) {
            System.out.println("MOVE TOO FAR " + dx + "," + dy + "=====!!!!=====");
        }

        // Nothing is sent while frozen or when the position has not changed, and the last position
        // then stays as it was.
        if (Player.frozen || (dx == 0 && dy == 0)) {
            return;
        }
        try {
            Packet packet = new Packet((byte) -7);
            // Recorded before writing, so the next delta is measured from this send.
            Player.local().lastX = Player.local().x;
            Player.local().lastY = Player.local().y;
            packet.out.writeShort(Player.local().x);
            // the y coordinate is only sent when it changed
            if (dy != 0) {
                // Moving from (10, 20) to (15, 20) sends only the two bytes of x.
                packet.out.writeShort(Player.local().y);
            }
            connection.sendPacket(packet);
            packet.release();
        } catch (Exception e) {
        }
    }

    public final void sendActionIntShort(int i, int j) {
        Packet packet = null;
        try {
            // writeByte keeps only the low 8 bits, so i = 300 goes out as 44, followed by j as a
            // short.
            packet = createPacketOp30((byte) 16);
            packet.out.writeByte(i);
            packet.out.writeShort(j);
            connection.sendPacket(packet);
        } catch (Exception e) {
        } finally {
            packet.release();
        }
    }

    public final void sendActionShortByte(int i, int j) {
        Packet packet = null;
        try {
            // Same fields as sendActionIntShort in the opposite order under subcommand 17: the
            // short first, then the byte.
            packet = createPacketOp30((byte) 17);
            packet.out.writeShort(i);
            packet.out.writeByte(j);
            connection.sendPacket(packet);
        } catch (Exception e) {
        } finally {
            packet.release();
        }
    }

    public final void sendDelete(int i) {
        Packet packet = null;
        try {
            // Command 4 carrying the slot index as one byte.
            packet = new Packet((byte) 4);
            packet.out.writeByte(i);
            connection.sendPacket(packet);
        } catch (Exception e) {
        } finally {
            packet.release();
        }

        // Checked after sending: if the card in that slot has category 24, GameData is refreshed
        // and an empty dialog is shown.
        if (Player.local().cards[i] != null && Player.local().cards[i].def.category == 24) {
            GameData.instance().refresh();
            DialogBox.show("");
        }
    }

    public final void sendUseItem(int i, int j) {
        Display.panel.refresh();
        
        Packet packet = null;
        try {
            packet = new Packet((byte) 7);
            packet.out.writeByte(i);
            // The count is written only above 1, so j = 1 sends just the slot byte and j = 5 adds
            // a short.
            if (j > 1) {
                packet.out.writeShort(j);
            }
            
            connection.sendPacket(packet);
        } catch (Exception e) {
        } finally {
            packet.release();
        }
    }

    public final void sendBuyItem(int i, int j, int k) {
        Display.panel.refresh();
        
        Packet packet = null;
        try {
            packet = new Packet((byte) 6);
            packet.out.writeByte(i);
            packet.out.writeByte(j);
            // As in sendUseItem, k is sent only when above 1: k = 1 sends two bytes, k = 3 sends
            // four.
            if (k > 1) {
                packet.out.writeShort(k);
            }
            
            connection.sendPacket(packet);
        } catch (Exception e) {
        } finally {
            packet.release();
        }
    }

    public final void sendShortValue(int i) {
        Packet packet = null;
        try {
            // Command 34 with a single short; writeShort keeps the low 16 bits.
            packet = new Packet((byte) 34);
            packet.out.writeShort(i);
            
            connection.sendPacket(packet);
        } catch (Exception e) {
        } finally {
            packet.release();
        }
    }

    public final void sendOp30Request50() {
        Packet packet = null;
        try {
            // Subcommand 50 of -30 with no further fields.
            packet = createPacketOp30((byte) 50);
            connection.sendPacket(packet);
        } catch (Exception e) {
        } finally {
            packet.release();
        }
    }

    public final void sendRequest29() {
        Packet packet = null;
        try {
            // Command 29 with an empty payload, distinct from the -29 family.
            packet = new Packet((byte) 29);
            connection.sendPacket(packet);
        } catch (Exception e) {
        } finally {
            packet.release();
        }
    }

    public final void sendPairBytes(int value0, int value1) {
        Packet packet = null;
        try {
            // Command 5 with two bytes in argument order.
            packet = new Packet((byte) 5);
            packet.out.writeByte(value0);
            packet.out.writeByte(value1);
            connection.sendPacket(packet);
        } catch (Exception e) {
        } finally {
            packet.release();
        }
    }

    public final void sendTripleBytes(int value0, int value1, int value2) {
        Packet packet = null;
        try {
            // Command 22 with three bytes in argument order.
            packet = new Packet((byte) 22);
            packet.out.writeByte(value0);
            packet.out.writeByte(value1);
            packet.out.writeByte(value2);
            connection.sendPacket(packet);
        } catch (Exception e) {
        } finally {
            packet.release();
        }
    }

    public final void sendOp30Byte22(int value) {
        Packet packet = null;
        try {
            // Subcommand 22 of -30 followed by one byte; unrelated to command 22 above.
            packet = createPacketOp30((byte) 22);
            packet.out.writeByte(value);
            connection.sendPacket(packet);
        } catch (Exception e) {
        } finally {
            packet.release();
        }
    }

    public final void sendOp30Request19() {
        Packet packet = null;
        try {
            // Subcommand 19 of -30 with nothing after it.
            packet = createPacketOp30((byte) 19);
            connection.sendPacket(packet);
        } catch (Exception e) {
        } finally {
            packet.release();
        }
    }

    public final void sendCardList(Card[] cards) {
        Display.panel.refresh();
        Packet packet = null;
        try {
            packet = new Packet((byte) 12);
            // Only non-null cards add their slot byte and no count is written, so the payload
            // length equals the card count: [A, null, B] sends two bytes.
            for (int i = 0; i < cards.length; i++) {
                if (cards[i] != null) {
                    packet.out.writeByte(cards[i].slot);
                }
            }
            connection.sendPacket(packet);
        } catch (Exception e) {
        } finally {
            packet.release();
        }
    }

    public final void sendCardsWithFlag(Card primary, Card[] cards, boolean flag) {
        Display.panel.refresh();
        // The primary card and the list are stored in GameData before the packet is built.
        GameData.activeCard = primary;
        GameData.wares = cards;
        Packet packet = null;
        try {
            packet = new Packet((byte) 14);
            // Payload order: the flag, the primary card's slot, then each non-null card's slot,
            // with no count.
            packet.out.writeBoolean(flag);
            packet.out.writeByte(primary.slot);
            for (int i = 0; i < cards.length; i++) {
                if (cards[i] != null) {
                    packet.out.writeByte(cards[i].slot);
                }
            }
            connection.sendPacket(packet);
        } catch (Exception e) {
        } finally {
            packet.release();
        }
    }

    public final void sendCardListAlt(Card[] cards) {
        Display.panel.refresh();
        Packet packet = null;
        try {
            // Same layout as sendCardList, but under command 13.
            packet = new Packet((byte) 13);
            for (int i = 0; i < cards.length; i++) {
                if (cards[i] != null) {
                    packet.out.writeByte(cards[i].slot);
                }
            }
            connection.sendPacket(packet);
        } catch (Exception e) {
        } finally {
            packet.release();
        }
    }

    public final void sendIntAndCards(int value, Card[] cards) {
        Packet packet = null;
        try {
            packet = new Packet((byte) 38);
            // The value goes first as a four-byte int, ahead of the count byte.
            packet.out.writeInt(value);
            // Counted first so the count byte matches the slots that follow: [A, null, B] writes
            // 2, then two slots.
            int count = 0;
            for (int i = 0; i < cards.length; i++) {
                if (cards[i] != null) {
                    count++;
                }
            }
            packet.out.writeByte(count);
            for (int i = 0; i < cards.length; i++) {
                if (cards[i] != null) {
                    packet.out.writeByte(cards[i].slot);
                }
            }
            connection.sendPacket(packet);
        } catch (Exception e) {
        } finally {
            packet.release();
        }
    }

    public final void sendVectorsByMode(Vector bubbles, Vector players, int mode) {
        Packet packet = null;
        // Mode 0 sends nothing.
        if (mode == 0) {
            return;
        }
        try {
            // When both lists are non-empty, mode picks command -4 or 67. The payload is the
            // bubble count, each bubble's value, then one int id per player entry, with -1 for
            // null and no player count.
            if (bubbles.size() > 0 && players.size() > 0) {
                switch (mode) {
                    case 1:
                        packet = new Packet((byte) -4);
                        break;
                    case 2:
                        packet = new Packet((byte) 67);
                        break;
                }
                packet.out.writeByte(bubbles.size());
                for (int i = 0; i < bubbles.size(); i++) {
                    Bubble bubble = (Bubble) bubbles.elementAt(i);
                    packet.out.writeByte(bubble.value);
                }
                for (int i = 0; i < players.size(); i++) {
                    Player player = (Player) players.elementAt(i);
                    if (player != null) {
                        packet.out.writeInt(player.id);
                        continue;
                    }
                    packet.out.writeInt(-1);
                }

            } else if (bubbles.size() > 0) {
                // Only bubbles: command 54 with their values and no count.
                packet = new Packet((byte) 54);
                for (int i = 0; i < bubbles.size(); i++) {
                    Bubble bubble = (Bubble) bubbles.elementAt(i);
                    packet.out.writeByte(bubble.value);
                }
            } else if (players.size() > 0) {
                // Only players: command 55 with ids, -1 for null entries, and no count.
                packet = new Packet((byte) 55);
                for (int i = 0; i < players.size(); i++) {
                    Player player = (Player) players.elementAt(i);
                    packet.out.writeInt(player != null ? player.id : -1);
                }
            }
            // Both lists empty leaves packet null, and nothing is sent.
            if (packet != null) {
                connection.sendPacket(packet);
            }
        } catch (Exception e) {
        }
    }

    public final void sendPairBytesAlt(int value0, int value1) {
        Packet packet = null;
        try {
            // Command 40 with two bytes; same layout as sendPairBytes under another command.
            packet = new Packet((byte) 40);
            packet.out.writeByte(value0);
            packet.out.writeByte(value1);
            connection.sendPacket(packet);
        } catch (Exception e) {
        } finally {
            packet.release();
        }
    }

    public final void requestDataUpdate() {
        Packet packet = null;
        try {
            // Subcommand 5 of the -28 family; the four methods below differ only in this byte: 6,
            // 7, 8 and 13.
            packet = createPacketOp28((byte) 5);
            connection.sendPacket(packet);
        } catch (Exception e) {
        } finally {
            packet.release();
        }
    }

    public final void requestMapUpdate() {
        Packet packet = null;
        try {
            packet = createPacketOp28((byte) 6);
            connection.sendPacket(packet);
        } catch (Exception e) {
        } finally {
            packet.release();
        }
    }

    public final void requestSkillUpdate() {
        Packet packet = null;
        try {
            packet = createPacketOp28((byte) 7);
            connection.sendPacket(packet);
        } catch (Exception e) {
        } finally {
            packet.release();
        }
    }

    public final void requestItemUpdate() {
        Packet packet = null;
        try {
            packet = createPacketOp28((byte) 8);
            connection.sendPacket(packet);
        } catch (Exception e) {
        } finally {
            packet.release();
        }
    }

    public final void confirmDataLoaded() {
        Packet packet = null;
        try {
            packet = createPacketOp28((byte) 13);
            connection.sendPacket(packet);
        } catch (Exception e) {
        } finally {
            packet.release();
        }
    }

    public final void sendName(String name) {
        Packet packet = null;
        try {
            // Command 53 with the string in writeUTF form: a two-byte length followed by modified
            // UTF-8 bytes.
            packet = new Packet((byte) 53);
            packet.out.writeUTF(name);
            connection.sendPacket(packet);
        } catch (Exception e) {
        } finally {
            packet.release();
        }
    }

    public final void sendText(String string) {
        Packet packet = null;
        try {
            // Command 75, with the same string layout as sendName.
            packet = new Packet((byte) 75);
            packet.out.writeUTF(string);
            connection.sendPacket(packet);
        } catch (Exception e) {
        } finally {
            packet.release();
        }
    }

    public final void sendOp30Byte34(int value) {
        Packet packet = null;
        try {
            // Subcommand 34 of -30 followed by one byte.
            packet = createPacketOp30((byte) 34);
            packet.out.writeByte(value);
            connection.sendPacket(packet);
        } catch (Exception e) {
        } finally {
            packet.release();
        }
    }

    public final void sendFlag(boolean flag) {
        Packet packet = null;
        try {
            // Subcommand 51 of -30 with the flag as one byte, 1 for true and 0 for false.
            packet = createPacketOp30((byte) 51);
            packet.out.writeBoolean(flag);
            connection.sendPacket(packet);
        } catch (Exception e) {
        } finally {
            packet.release();
        }
    }

    public final void sendRequest79() {
        Packet packet = null;
        try {
            // Command 79 with an empty payload.
            packet = new Packet((byte) 79);
            connection.sendPacket(packet);
        } catch (Exception e) {
        } finally {
            packet.release();
        }
    }

    public final void sendPlayerIds(Vector players) {
        Packet packet = null;
        try {
            packet = new Packet((byte) 18);
            // A count byte precedes the ids here, so a list of 3 players sends 1 + 12 bytes.
            packet.out.writeByte(players.size());
            for (int i = 0; i < players.size(); i++) {
                Player player = (Player) players.elementAt(i);
                packet.out.writeInt(player.id);
            }
            connection.sendPacket(packet);
        } catch (Exception e) {
        } finally {
            packet.release();
        }
    }

    public final void sendOp30String44(String string) {
        Packet packet = null;
        try {
            // Subcommand 44 of -30 with one UTF string.
            packet = createPacketOp30((byte) 44);
            packet.out.writeUTF(string);
            connection.sendPacket(packet);
        } catch (Exception e) {
        } finally {
            packet.release();
        }
    }

    public final void sendString89(String string) {
        Packet packet = null;
        try {
            // Command 89 with one UTF string.
            packet = new Packet((byte) 89);
            packet.out.writeUTF(string);
            connection.sendPacket(packet);
        } catch (Exception e) {
        } finally {
            packet.release();
        }
    }

    public final void sendStringWithBytes(String name, byte bytes[]) {
        Packet packet = null;
        try {
            packet = createPacketOp30((byte) 60);
            // The name as UTF, then the byte count as an int so the receiver knows where the raw
            // bytes end: 10 bytes add 4 + 10 after the name.
            packet.out.writeUTF(name);
            packet.out.writeInt(bytes.length);
            packet.out.write(bytes);
            connection.sendPacket(packet);
        } catch (Exception e) {
        } finally {
            packet.release();
        }
    }

    public final void sendOp30String61(String string) {
        Packet packet = null;
        try {
            // Subcommand 61 of -30 with one UTF string.
            packet = createPacketOp30((byte) 61);
            packet.out.writeUTF(string);
            connection.sendPacket(packet);
        } catch (Exception e) {
        } finally {
            packet.release();
        }
    }

    public final void sendOp28Request23() {
        Packet packet = null;
        try {
            // Subcommand 23 of -28 with no further fields; sendOp28Request27 below uses 27.
            packet = createPacketOp28((byte) 23);
            connection.sendPacket(packet);
        } catch (Exception e) {
        } finally {
            packet.release();
        }
    }

    public final void sendOp28Request27() {
        Packet packet = null;
        try {
            packet = createPacketOp28((byte) 27);
            connection.sendPacket(packet);
        } catch (Exception e) {
        } finally {
            packet.release();
        }
    }

    public final void sendStringAndByte(String string, int value) {
        Packet packet = null;
        try {
            // Subcommand 25 of -28: the string, then one byte.
            packet = createPacketOp28((byte) 25);
            packet.out.writeUTF(string);
            packet.out.writeByte(value);
            connection.sendPacket(packet);
        } catch (Exception e) {
        } finally {
            packet.release();
        }
    }
}
