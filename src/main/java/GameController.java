/*
 * Turns server packets into client game state. handleMessage switches on the packet opcode and
 * writes straight into the shared statics of GameData, Player, Zone, Display and ChatBox. Opcode
 * -28 is passed on to processMessage (object tables, data-version sync, map tiles, clan and news
 * data), and opcode -30 to handlePacket (local player, buffs, friend and record lists).
 * readItemInfo, readItemState and readPlayer decode nested records. The four table readers parse
 * data blobs that come either from local storage or from the server, and Bubble.templates from
 * readTextTables must be in place before loadZone indexes it. A zone change can take two steps:
 * when the map is not stored locally, the -24 packet is kept in pendingMessage, and loadZone runs
 * on it only after processMessage has received the tile grid.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Apart from the static helpers, one instance field, pendingMessage, carries state from one call
 * to the next. It links a zone packet seen by handleMessage to the tile packet later handled by
 * processMessage, so both calls must reach the same instance.
 */
public final class GameController {
	
	/** This instance. */
	static GameController instance;
	
	/** Display the "server busy" message. */
	public static void showServerBusyMessage(){
		// This only shows a fixed text with the numeric tag 8884. It reads no packet and changes
		// no game state, so it can be called from any point in the message flow.
		Display.showMessage("Máy chủ này đang bảo trì hoặc quá tải. Vui lòng thử lại sau hoặc chọn máy chủ khác.", 8884);
	}
	
	/**
	 * Set only in opcode -24 of handleMessage, when Zone.loadMap throws. processMessage case 10
	 * passes it to loadZone after filling the tile grid and then sets it back to null. If a tile
	 * packet arrives while it is null, loadZone gets a null packet, its first read throws, and its
	 * own catch handles that.
	 */
	private Packet pendingMessage;

	/**
	 * Refreshes one of the local player's cards from packet.reader. The layout is a slot byte, an
	 * expiry long, a count int, a level byte, then (byte, short) item pairs up to the end of the
	 * data. A failure before the pairs is printed, and the fields written up to that point stay on
	 * the card.
	 */
	private static void readItemState(Packet packet){
		try{
			// readUnsignedByte yields 0 to 255, so a slot past the end of the cards array throws
			// and skips the rest. An empty slot gives a null card, which fails at the first field
			// write in the same way.
			int id = packet.reader.readUnsignedByte();//item card ID
			
			Card c = GameData.localPlayer.cards[id];//get the corresponding card
			c.expiry = packet.reader.readLong();
			c.count = packet.reader.readInt();
			c.level = packet.reader.readByte();
			// The item list is replaced rather than extended, so pairs from an earlier update
			// never survive into this one, even when this message carries no pairs at all.
			c.items = new Vector();

			//read item entries until the stream runs out
			try{
				// Both constructor arguments are read before addElement runs, so a pair cut short
				// by the end of the stream is never added. The swallowed exception is the only way
				// out of this loop, so reaching the end of the data is the normal finish.
				while (true){
					    c.items.addElement(new ItemStack(
					    	packet.reader.readByte(),
					    	packet.reader.readShort()));
				    }
			}catch (Exception ignore){}
		}catch (Exception e){
			// Reached only for failures before the item loop, such as a slot out of range, an
			// empty slot or a header shorter than expected.
			e.printStackTrace();
		}
	}
	
	/**
	 * Updates one card chosen by a type byte and a slot byte, then reads a body whose layout
	 * depends on checks made on the card itself. Type 3 is searched across several holders and the
	 * other listed types index one array directly. The card's has checks decide whether a count,
	 * three params, an item list or an image follows. Example: type 5 with id 2 takes
	 * equipment[2], reads its expiry and whatever fields its checks require, then refreshes the
	 * player.
	 */
	private static void readItemInfo(Packet packet){
		try{
			// cup holds the chosen array only for the indexing step; c is the card that every
			// later read writes into.
			Card c = null; Card[]cup = null;
			
			// Read as a signed byte, so a type value above 127 comes out negative and falls to the
			// default branch like any other unknown type.
			int type = packet.reader.readByte();//get item type
			// An unsigned byte, so the index runs from 0 to 255, and any value beyond the chosen
			// array throws into the outer catch before anything is written.
			int id = packet.reader.readUnsignedByte();//get item card ID
			
			// Each listed type other than 3 maps onto one fixed array. Values with no branch, such
			// as 10 to 13 or 31, go to default.
			switch (type){

				case 2:

					// The cardsType arrays are filled by handleMessage opcode 26. A type whose
					// list has not been received yet is still null here, so the indexing throws
					// and the message is dropped.
					cup = GameData.cardsType2;
					c = cup[id];
					
				break; case 3:
	
					//first, look in the player's own cards
					c = Player.getPlayer().cards[id];
					// The player's own card wins outright. The single slots and the lists below
					// are searched only when that slot of the player's cards is empty.
					if (c != null) break;
					
					//then check the single card slots; the later match wins
					if (GameData.activeCard != null && GameData.activeCard.slot == id){
						c = GameData.activeCard;
					}
					// Runs only when the player had no match. If both slots match, cursorCard is
					// checked second and wins.
					if (GameData.cursorCard != null && GameData.cursorCard.slot == id){
						c = GameData.cursorCard;
					}
					
					//then search the card lists
					if (c == null && GameData.wares != null){
						for (int i = 0; i < GameData.wares.length; i++){
							if (GameData.wares[i] != null && GameData.wares[i].slot == id){
								c = GameData.wares[i];
								break;
							}
						}
					}
					if (c == null && GameData.shopSlots != null){
						for (int i = 0; i < GameData.shopSlots.length; i++){
							if (GameData.shopSlots[i] != null && GameData.shopSlots[i].slot == id){
								c = GameData.shopSlots[i];
								break;
							}
						}
					}
					if (c == null && GameData.offers != null){
						for (int i = 0; i < GameData.offers.length; i++){
							if (GameData.offers[i] != null && GameData.offers[i].slot == id){
								c = GameData.offers[i];
								break;
							}
						}
					}
					
				break; case 4:

					cup = Player.getPlayer().extraCards;
					// extraCards is built by opcode 24, with each card's slot equal to its array
					// index, so id addresses the slot directly.
					c = cup[id];
					
				break; case 5:

					cup = Player.getPlayer().equipment;
					// The equipment array is indexed by item category, as handlePacket case 0
					// fills it, so id here is a category number rather than a bag position.
					c = cup[id];
					
				break; case 6:

					cup = GameData.cardsType6;
					c = cup[id];
					
				break; case 7:

					cup = GameData.cardsType7;
					c = cup[id];
					
				break; case 8:

					cup = GameData.cardsType8;
					c = cup[id];
					
				break; case 9:

					cup = GameData.cardsType9;
					c = cup[id];
					
				break; case 14:
	
					cup = GameData.cardsType14;
					c = cup[id];
					
				break; case 15:
	
					cup = GameData.cardsType15;
					c = cup[id];
					
				break; case 16:

					cup = GameData.cardsType16;
					c = cup[id];
					
				break; case 17:

					cup = GameData.cardsType17;
					c = cup[id];
					
				break; case 18:
	
					cup = GameData.cardsType18;
					c = cup[id];
					
				break; case 19:
	
					cup = GameData.cardsType19;
					c = cup[id];
					
				break; case 20:

					cup = GameData.cardsType20;
					c = cup[id];
					
				break; case 21:
	
					cup = GameData.cardsType21;
					c = cup[id];
					
				break; case 22:

					cup = GameData.cardsType22;
					c = cup[id];
					
				break; case 23:

					cup = GameData.cardsType23;
					c = cup[id];
					
				break; case 24:

					cup = GameData.cardsType24;
					c = cup[id];
					
				break; case 25:

					cup = GameData.cardsType25;
					c = cup[id];
					
				break; case 26:

					cup = GameData.cardsType26;
					c = cup[id];
					
				break; case 27:

					cup = GameData.cardsType27;
					c = cup[id];

				break; case 28:

					cup = GameData.cardsType28;
					c = cup[id];
					
				break; case 29:

					cup = GameData.cardsType29;
					c = cup[id];
					
				break; case 30:

					cup = GameData.cardsType30;
					c = cup[id];
					
				break; case 32:
	
					cup = GameData.cardsType32;
					c = cup[id];
					
				// An unhandled type leaves c null. The expiry write below then throws, the outer
				// catch prints the trace, and nothing more of the body is read.
				break; default:
				break;
			}
			
			// The expiry always comes first in the body, ahead of every field whose presence
			// depends on the card.
			c.expiry = packet.reader.readLong();
			
			// The quantity and the params are exclusive. A card with an amount never reads the
			// three params, even when one of the D to H checks would also hold.
			if (c.hasAmount()){//a quantity-based card
				
				c.count = packet.reader.readInt();
				
			}else if (c.hasValueD() || c.hasValueE() || c.hasValueF() || c.hasValueG() || c.hasValueH()){

				// The three ints are read in this fixed order whenever any of the five value
				// checks holds. A card for which no check holds reads neither a count nor params,
				// and the next field is whatever the composite check below expects.
				c.param1 = packet.reader.readInt();//first param
				c.param2 = packet.reader.readInt();//second param
				c.param3 = packet.reader.readInt();//third param
			}
			
			// A card either carries an item list or may carry an image; the two branches never
			// both read from the packet.
			if (c.hasItems()){//a composite card: get internal composition
				
				// The level byte sits between the value fields and the item pairs, so it must be
				// read before the loop starts.
				c.level = packet.reader.readByte();//get card level
				c.items = new Vector();//renew card composition

				//read item entries until the stream runs out
				try{
					// As in readItemState, the pairs run to the end of the data, and only complete
					// pairs are added.
					while (true){
						    c.items.addElement(new ItemStack(
						    	packet.reader.readByte(),
						    	packet.reader.readShort()));
					    }
				}catch (Exception ignore){}
			}else{
				
				// Only definition ids 233, 234 and 235 carry image bytes, so every other
				// non-composite card ends here with nothing more read. createImage returns null
				// for bytes it cannot decode, and that null replaces the card's earlier image.
				if (c.def.id == 233){
					c.image = createImage(ByteReader.readBytes(packet));
				}else if (c.def.id == 234){
					c.image = createImage(ByteReader.readBytes(packet));
				}else if (c.def.id == 235){
					c.image = createImage(ByteReader.readBytes(packet));
				}
			}
			
			//refresh the player's cards
			if (type == 5){
				// Only type 5 refreshes the player, because that is the branch that takes its card
				// from Player.getPlayer().equipment.
				Player.getPlayer().refresh();
			}
		}catch (Exception e){
			e.printStackTrace();
			// The label is printed after the stack trace and marks which reader failed.
			System.out.println("Controller.requestItemInfo()");
		}
	}



    /**
     * Applies one server message by its opcode and always releases it in the finally block,
     * including after each early return inside the cases. Every case reads the rest of the stream
     * in wire order, so reading a field out of turn shifts every later one. Any exception is
     * printed, the rest of the message is skipped, and the fields written until then remain.
     */
    public final void handleMessage(Packet msg) {
        // Queued display events are dropped on every message before any decoding starts, whatever
        // the opcode turns out to be.
        Display.pendingEvents.removeAllElements();
        Display.trace("SA1", 2);
        try {
            switch (msg.opcode) {
                case -1: {
                    Display.trace("SA77", 222);
                    int i = msg.stream.readInt();
                    // The same amount moves from yen to gold, so their total is unchanged by this
                    // opcode.
                    Player.current().gold += i;
                    Player.current().yen -= i;
                    // Example: with i = 20, gold 100 and yen 50, the player ends with gold 120 and
                    // yen 30. The text floats 10 units above the head.
                    GameData.floatText("+" + i, Player.current().x, (Player.current().y - Player.current().height) - 10, 0, -2, 1);
                    break;
                }

                case -2: {
                    Display.trace("SA77", 22);
                    int i = msg.stream.readInt();
                    Player.current().yen += i;
                    // Only positive values get a plus sign; zero and negative values show as the
                    // plain number. Example: 7 shows +7, -5 shows -5 and 0 shows 0.
                    GameData.floatText(i <= 0 ? "" + i : "+" + i, Player.current().x, (Player.current().y - Player.current().height) - 10, 0, -2, 1);
                    break;
                }

                case -3: {
                    Display.trace("SA78", 2);
                    int i = msg.stream.readInt();
                    // The pending amount is cleared before the gain is added, so no value left
                    // over from opcode 66 or 65 carries into the new balance.
                    Player.current().pendingBalance = 0L;
                    Player.current().balance += i;
                    int oldLevel = Player.current().level;
                    // updateExp derives the level from the new balance. Comparing it with the
                    // level saved just before decides whether effect 58 spawns, so it appears at
                    // most once per message even if several levels are gained.
                    GameData.updateExp(Player.current().balance);
                    if (oldLevel != Player.current().level)
                        Effects.spawn(58, Player.current(), 1);
                    // Drawn at head height with style 2, without the extra lift of 10 used for the
                    // currency texts.
                    GameData.floatText("+" + i, Player.current().x, Player.current().y - Player.current().height, 0, -2, 2);
                    break;
                }

                // Binds another player to bubbles and partners. The layout is player id, frame
                // index, bubble count, that many bubble indices, then up to ten partner ids that
                // run to the end of the data.
                case -4: {
                    Display.trace("SA76", 2);
                    Player o = GameData.findPlayer(msg.stream.readInt());
                    // An unknown player ends the handler here; the finally block still releases
                    // the message.
                    if (o == null)
                        return;
                    Display.trace("SA76v1", 2);
                    // The frame byte is read in either branch. Only the second setFrame argument
                    // depends on the tile flags at the player's position: 0 when the value 2 is
                    // set there and 1 otherwise.
                    if ((Zone.getTileFlags(o.x, o.y) & 2) == 2)
                        o.setFrame(GameData.frames[msg.stream.readByte()], 0);
                    else
                        o.setFrame(GameData.frames[msg.stream.readByte()], 1);
                    Display.trace("SA76v2", 2);
                    // A negative count throws when the array is created. A zero count creates an
                    // empty array, so taking the first bubble below throws and the partner ids are
                    // never read.
                    byte bubbleCount = msg.stream.readByte();
                    o.bubbles = new Bubble[bubbleCount];
                    for (int k = 0; k < o.bubbles.length; k++) {
                        Bubble b = (Bubble) GameData.bubbles.elementAt(msg.stream.readByte());
                        o.bubbles[k] = b;
                        // Facing comes from the first bubble only: 1 when the player is at or to
                        // the left of it and -1 when to its right. Example: player x 50 and bubble
                        // x 80 give 1.
                        if (k == 0) {
                            if (o.x <= b.x)
                                o.facing = 1;
                            else
                                o.facing = -1;
                        }
                    }

                    Display.trace("SA76v3", 2);
                    o.mainBubble = o.bubbles[0];
                    // At most ten partner ids are taken. The loop normally ends when the data runs
                    // out, and that exception is swallowed so the ids read until then are kept.
                    Player[] p = new Player[10];
                    int partnerCount = 0;
                    try {
                        // partnerCount counts only entries whose whole body ran. If the first id
                        // is unknown, reading its x fails, partnerCount stays 0 and no partners
                        // are set. Unknown ids after the first are stored as null entries and
                        // counted.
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
                    // The partner array is replaced only when at least one entry was read, so a
                    // message without partner ids keeps the earlier partners and partner.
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
                    // readPlayer decodes the rest of the record, and the new player joins the list
                    // only when that decoding finished without an exception.
                    if (readPlayer(gp, msg)) {
                        GameData.players.addElement(gp);
                    }
                    break;
                }

                case -6: {
                    Display.trace("SA81", 2);
                    // Removes the first listed player with this id together with its record. The
                    // return leaves the whole handler once a match is found, and an unknown id
                    // changes nothing.
                    int pid = msg.stream.readInt();
                    for (int i = 0; i < GameData.players.size(); i++) {
                        Player player = (Player) GameData.players.elementAt(i);
                        // Null entries and other ids are passed over, so a gap in the list does
                        // not end the scan.
                        if (player == null || player.id != pid) {
                            continue;
                        }
                        // Effect 60 plays at the player's position only when that player is not
                        // resting.
                        if (!player.resting) {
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
                    // Moves one player. The two position shorts are read only when the id is
                    // found, and lastSeen is stamped with the local clock at that moment.
                    int pid = msg.stream.readInt();
                    for (int i = 0; i < GameData.players.size(); i++) {
                        Player player = null;
                        try {
                            player = (Player) GameData.players.elementAt(i);
                        }
                        catch (Exception e) {
                        }
                        // A null or unreadable entry ends the scan here, unlike opcode -6, which
                        // steps over such entries and keeps looking.
                        if (player == null) {
                            break;
                        }
                        if (player.id == pid) {
                            Display.trace("SA8x2y" + i, 2);
                            // setPosition takes the two shorts in wire order, x first.
                            player.setPosition(msg.stream.readShort(), msg.stream.readShort());
                            player.lastSeen = System.currentTimeMillis();
                            break;
                        }
                    }
                    Display.trace("SA80x3", 2);
                    break;
                }

                case -8: {
                    Display.trace("SA89", 2);
                    // Repositions a known player and sets its sex byte. If that player was the
                    // local player's partner, the partnership is dropped.
                    int pid = msg.stream.readInt();
                    Player tempPlayer = GameData.findPlayer(pid);
                    if (tempPlayer == null) {
                        return;
                    }
                    tempPlayer.sex = msg.stream.readByte();
                    tempPlayer.setPosition(msg.stream.readShort(), msg.stream.readShort());
                    if (Player.current().partner == tempPlayer) {
                        Player.current().partner = null;
                    }
                    break;
                }

                case -9: {
                    Display.trace("SA83", 2);
                    // The bubble index is an unsigned byte. An index past the list is caught here,
                    // which leaves b null and the remaining fields unread.
                    Bubble b = null;
                    try {
                        b = (Bubble) GameData.bubbles.elementAt(msg.stream.readUnsignedByte());
                    }
                    catch (Exception exception) {
                    }
                    Display.trace("SA83v1", 2);
                    if (b != null) {
                        // The delay int and the damage value are required; the critical flag is
                        // optional and counts as false when the data ends before it.
                        b.delay = msg.stream.readInt();
                        int damage = msg.stream.readUnsignedShort();
                        boolean critical = false;
                        try {
                            critical = msg.stream.readBoolean();
                        }
                        catch (Exception exception) {
                        }
                        Display.trace("SA83v2", 2);
                        // Both branches show the damage with a minus sign, and only the style
                        // differs: 3 for critical hits and 5 otherwise. Example: damage 40 shows
                        // -40.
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
                        // An unknown player ends the handler. A known one is either moved into
                        // place at once or attached to the bubble below.
                        Player tempPlayer = GameData.findPlayer(msg.stream.readInt());
                        if (tempPlayer == null) {
                            return;
                        }
                        Display.trace("SA87x3", 2);
                        // targetX is the player's hp minus the block value, and the block value is
                        // kept as the player's shield. Example: hp 100 with block 30 gives targetX
                        // 70 and shield 30.
                        short block = msg.stream.readShort();
                        b.targetX = tempPlayer.hp - block;
                        tempPlayer.shield = block;
                        Display.trace("SA87x4", 2);
                        try {
                            // The mp field is optional; when it is missing, the earlier mp stays.
                            tempPlayer.mp = msg.stream.readUnsignedShort();
                        }
                        catch (Exception exception) {
                        }
                        Display.trace("SA87x5", 2);
                        // An instant bubble slides the player to targetX straight away; otherwise
                        // the bubble attaches the player and the movement is left to it.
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
                        // The y offset is optional and counts as 0 when the data ends after x.
                        short moveX = msg.stream.readShort();
                        short moveY;
                        try {
                            moveY = msg.stream.readShort();
                        }
                        catch (Exception e) {
                            moveY = 0;
                        }
                        // An instant bubble slides the local player at once. Otherwise both
                        // offsets are stored on the bubble before attach runs, so the bubble
                        // already holds them when it takes the player.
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
                    // A bubble in state 0 is left as it is, and none of the following fields are
                    // read.
                    if (b != null && b.state != 0 && b.state != 0) {
                        b.delay = 0;
                        // An occupied bubble is only marked busy. An empty one is also reset to
                        // state 1 with direction -5, zero delay and offsets moved to one side.
                        if (b.occupant != null) {
                            b.busy = true;
                        } else {
                            b.busy = true;
                            b.delay = 0;
                            b.state = 1;
                            b.direction = -5;
                            // Unary minus binds before the shift, so the offset is minus four
                            // times the radius. Example: radius 5 gives -20.
                            b.offsetX = -b.radius << 2;
                            b.offsetY = 0;
                        }
                        // Everything from here on is optional. A message that ends early leaves
                        // the bubble reset but shows no damage and adds no region.
                        try {
                            short dam = msg.stream.readShort();
                            boolean critical = msg.stream.readBoolean();
                            if (critical) {
                                GameData.floatText("-" + dam, b.x, b.y - b.height, 0, -2, 3);
                            } else {
                                GameData.floatText("-" + dam, b.x, b.y - b.height, 0, -2, 5);
                            }
                            // Java evaluates the arguments left to right, so the region is filled
                            // from two shorts, then the bubble position, then two more shorts, in
                            // that order.
                            Region rn = new Region(msg.stream.readShort(), msg.stream.readShort(), b.x, b.y, msg.stream.readShort(), msg.stream.readShort());
                            GameData.regions.addElement(rn);
                            // A region within 24 units of the local player on both axes drops the
                            // player's partner. Example: a region at (100, 100) and a player at
                            // (110, 90) differ by 10 on each axis, so the partner is cleared.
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
                    // Restores a bubble to its home point in state 5 with a fresh countdown, so
                    // delay and maxDelay start equal. There is no local try around the index here,
                    // so a bad index ends the whole message.
                    Bubble b = (Bubble) GameData.bubbles.elementAt(msg.stream.readUnsignedByte());
                    b.facing = msg.stream.readByte();
                    b.mode = msg.stream.readByte();
                    b.x = b.homeX;
                    b.y = b.homeY;
                    b.state = 5;
                    b.busy = false;
                    b.delay = msg.stream.readInt();
                    b.maxDelay = b.delay;
                    Effects.spawn(60, b.x, b.y, 1);
                    break;
                }

                case -14: {
                    Display.trace("SA64", 2);
                    // Drops a region at a known player's position; two shorts before the position
                    // and two after fill the rest of the region.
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
                    // Sex and position are required. The balance long is optional, and the level
                    // is recomputed from it only when it is present. Energy is cleared in both
                    // cases.
                    Player.current().sex = msg.stream.readByte();
                    Player.current().setPosition(msg.stream.readShort(), msg.stream.readShort());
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
                    // A stored next position is applied only when one of its coordinates is
                    // non-zero, and it is then cleared. A next position of exactly (0, 0)
                    // therefore counts as none.
                    if (Player.current().nextX != 0 || Player.current().nextY != 0) {
                        Player.current().x = Player.current().nextX;
                        Player.current().y = Player.current().nextY;
                        Player.current().nextX = Player.current().nextY = 0;
                    }
                    // resetPosition and the cleared transit flag apply whether or not a stored
                    // next position was used.
                    Player.current().resetPosition();
                    Player.inTransit = false;
                    break;

                case -18: {
                    Display.trace("SA63", 2);
                    // The region takes the item id of the card in this slot, so the slot must hold
                    // a card. The slot is emptied only after the region has been built from it.
                    byte pos = msg.stream.readByte();
                    GameData.regions.addElement(new Region(msg.stream.readShort(), Player.current().cards[pos].def.id, Player.current().x, Player.current().y, msg.stream.readShort(), msg.stream.readShort()));
                    Player.current().cards[pos] = null;
                    break;
                }

                case -19: {
                    Display.trace("SA62", 2);
                    short rgnID = msg.stream.readShort();
                    // The player id is read only after a region with this id is found, so a
                    // message for an unknown region stops reading after the region id.
                    for (int i = 0; i < GameData.regions.size(); i++) {
                        Region rn = (Region) GameData.regions.elementAt(i);
                        if (rn.id == rgnID) {
                            Player tempPlayer = GameData.findPlayer(msg.stream.readInt());
                            if (tempPlayer == null) {
                                return;
                            }
                            // The region moves 10 units above the player, and the player turns
                            // toward it: -1 when it lies to the left, 1 when to the right, and no
                            // change when the x values are equal.
                            rn.setPosition(tempPlayer.x, tempPlayer.y - 10);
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
                    // The target is cleared before the search, so it is cleared even when no
                    // region matches.
                    Player.current().target = null;
                    short rgnID = msg.stream.readShort();
                    for (int i = 0; i < GameData.regions.size(); i++) {
                        Region rn = (Region) GameData.regions.elementAt(i);
                        if (rn.id == rgnID) {
                            rn.setPosition(Player.current().x, Player.current().y - 10);
                            // Category 19 carries an extra short that is added to yen, and only
                            // for that category. Item id 238 suppresses the chat line in both
                            // branches.
                            if (rn.item.category == 19) {
                                short amount = msg.stream.readShort();
                                Player.current().yen += amount;
                                if (rn.item.id != 238) {
                                    ChatBox.addMessage(Config.systemTag + " " + amount + " " + Config.currencyName);
                                }
                                // This break leaves the search loop, so a category 19 region never
                                // reaches the category 25 check that follows.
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
                    // Only the first region with this id is removed; a duplicate id would stay in
                    // the list.
                    short rgnID = msg.stream.readShort();
                    for (int i = 0; i < GameData.regions.size(); i++) {
                        if (((Region) GameData.regions.elementAt(i)).id == rgnID) {
                            GameData.regions.removeElementAt(i);
                            break;
                        }
                    }
                    break;
                }

                case -22:
                    Display.trace("SA65", 2);
                    // Sets both transit flags and clears every link the local player holds. -9999
                    // is the same value the duel handlers use to clear link fields.
                    Player.inTransit = true;
                    Player.teleporting = true;
                    GameData.current().scrollOffset = 0;
                    GameData.current().scrollIndex = 0;
                    Player.current().mainBubble = null;
                    Player.current().monster = null;
                    Player.current().partner = null;
                    Player.current().target = null;
                    Player.current().nearbyItems.removeAllElements();
                    Player.current().linkId = -9999;
                    Player.current().pendingLinkId = -9999;
                    GameData.resetGame();
                    Display.refreshLayout();
                    // The records list is emptied only when it holds at most one entry; longer
                    // lists are kept.
                    if (GameData.records.size() <= 1) {
                        GameData.records.removeAllElements();
                    }
                    GameData.current().clearScreen();
                    GameData.current().focus = null;
                    break;

                case -24: {
                    // Loads a new zone. The header fields are read in this wire order, with the
                    // map name between zoneW and zoneH.
                    Display.loading = true;
                    Display.trace("SA75", 2);
                    GameData.resetGame();
                    // The old zone's objects are dropped and a collection is requested before the
                    // new map is prepared.
                    Zone.objects.removeAllElements();
                    System.gc();
                    Zone.mapId = msg.stream.readByte();
                    Zone.zoneX = msg.stream.readByte();
                    Zone.zoneY = msg.stream.readByte();
                    Zone.zoneW = msg.stream.readByte();
                    Zone.mapName = msg.stream.readUTF();
                    Zone.zoneH = msg.stream.readByte();
                    Zone.prepareMap();
                    Display.trace("SA75x1", 2);
                    try {
                        // A throw here means the map could not be loaded locally, which switches
                        // to the server fetch in the catch.
                        Zone.loadMap();
                    } catch (Exception e) {
                        // The map is not stored locally: ask the server for it and keep this message for later.
                        System.out.println("load map from server: " + Zone.mapId);
                        PacketSender sender = PacketSender.getInstance();
                        byte mapId = Zone.mapId;
                        Packet request = null;
                        try {
                            (request = PacketSender.createPacketOp28((byte) 10)).out.writeByte(mapId);
                            // The request carries only the map id. The handler then returns with
                            // the rest of this message, the zone data, unread until processMessage
                            // case 10 calls loadZone on it.
                            sender.connection.send(request);
                        } catch (Exception e1) {
                        } finally {
                            request.release();
                        }
                        // The message object is kept so its unread zone data can be decoded after
                        // the tiles arrive.
                        pendingMessage = msg;
                        return;
                    }
                    // On the local path the zone data is decoded at once from the same message.
                    loadZone(msg);
                    // A floating bubble is moved to 40 units above the player's new position, the
                    // same offset used wherever such bubbles are built.
                    if (Player.current().bubble != null) {
                        Player.current().bubble.x = Player.current().x;
                        Player.current().bubble.y = Player.current().y - 40;
                    }
                    break;
                }

                case -26:
                    Display.trace("SA2", 2);
                    // Opcodes -26 and -25 each carry one string: -26 shows it as a message, and
                    // -25 adds it to chat with the value 50 and the message font.
                    Display.showMessage(msg.stream.readUTF());
                    break;

                case -25:
                    Display.trace("SA3", 2);
                    ChatBox.addMessage(msg.stream.readUTF(), 50, Fonts.fontMessage);
                    break;

                case -28:
                    // Both delegates read their own sub-type byte next and release or close the
                    // message themselves as well.
                    processMessage(msg);
                    break;

                case -30:
                    handlePacket(msg);
                    break;

                case -29: {
                    try {
                        // Only dialog 3 is handled. It reads a phone number and a text and opens
                        // an sms link with two commands tagged 88825 and 88826. Other ids are
                        // ignored, and the message is released in this block's finally.
                        byte dialogId = msg.stream.readByte();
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
                    // Clan chat: the entry goes to the tab with its fixed title, under the
                    // sender's name.
                    String senderName = msg.stream.readUTF();
                    String content = msg.stream.readUTF();
                    TabManager.getInstance().addEntry("Gia tộc", senderName, content);
                    // The unread flag is raised unless friend mode is on and the current tab is of
                    // the clan kind. The result of the getInstance call before it is not used,
                    // since unread is a static field.
                    if (!GameData.friendMode || TabManager.getInstance().currentTab().kind != TabManager.KIND_CLAN) {
                        TabManager.getInstance();
                        TabManager.unread = true;
                    }
                    break;
                }

                case 1: {
                    Display.trace("SA37", 2);
                    // Creates a card in the given slot. Its fields arrive as item id, equipped
                    // flag, a level byte only when the item has levels, bound flag, then an
                    // optional count that defaults to 1.
                    byte pos = msg.stream.readByte();
                    Player.current().cards[pos] = new Card();
                    Player.current().cards[pos].kind = 3;
                    Player.current().cards[pos].slot = pos;
                    Player.current().cards[pos].def = ItemRegistry.lookup(msg.stream.readShort());
                    Player.current().cards[pos].equipped = msg.stream.readBoolean();
                    if (Player.current().cards[pos].hasLevel()) {
                        Player.current().cards[pos].level = msg.stream.readByte();
                    }
                    Player.current().cards[pos].bound = msg.stream.readBoolean();
                    try {
                        Player.current().cards[pos].count = msg.stream.readShort();
                    }
                    catch (Exception e) {
                        Player.current().cards[pos].count = 1;
                    }
                    // Categories 16 and 17 feed the running gold and silver totals, so adding a
                    // stack raises the matching total by the stack's count.
                    if (Player.current().cards[pos].def.category == 16) {
                        GameData.gold += Player.current().cards[pos].count;
                    }
                    if (Player.current().cards[pos].def.category == 17) {
                        GameData.silver += Player.current().cards[pos].count;
                    }
                    // While chatOn is set, item names collect in logText joined by commas;
                    // otherwise each name goes straight to chat unless its category is 20.
                    // Example: an empty log, then Sword, then Shield gives "Sword, Shield".
                    if (GameData.chatOn) {
                        if (GameData.current().logText.equals("")) {
                            GameData gamedata = GameData.current();
                            gamedata.logText += Player.current().cards[pos].def.name;
                        } else {
                            GameData gamedata = GameData.current();
                            gamedata.logText += ", " + Player.current().cards[pos].def.name;
                        }
                    } else if (Player.current().cards[pos].def.category != 20) {
                        ChatBox.addMessage(Config.systemTag + " " + Player.current().cards[pos].def.name);
                    }
                    break;
                }

                case 2: {
                    Display.trace("SA39", 2);
                    // Adds to an existing stack. The amount defaults to 1 when absent, and the
                    // same amount moves the gold or silver total for categories 16 and 17.
                    Card card = Player.current().cards[msg.stream.readUnsignedByte()];
                    short amount;
                    try {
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
                    // This opcode refreshes the HUD after changing the count; opcode 1 does not
                    // call refreshHud.
                    Display.refreshHud();
                    if (GameData.chatOn) {
                        if (GameData.current().logText.equals("")) {
                            GameData gamedata = GameData.current();
                            gamedata.logText += card.def.name;
                        } else {
                            GameData gamedata = GameData.current();
                            gamedata.logText += ", " + card.def.name;
                        }
                    } else if (card.def.category != 20) {
                        ChatBox.addMessage(Config.systemTag + " " + card.def.name);
                    }
                    break;
                }

                case 3: {
                    Display.trace("SA38", 2);
                    // Removes a card. The whole stack count leaves the gold or silver total before
                    // the slot is cleared, since the count is read from the card itself.
                    byte pos = msg.stream.readByte();
                    if (Player.current().cards[pos].def.category == 16) {
                        GameData.gold -= Player.current().cards[pos].count;
                    }
                    if (Player.current().cards[pos].def.category == 17) {
                        GameData.silver -= Player.current().cards[pos].count;
                    }
                    Player.current().cards[pos] = null;
                    // The result of this call is not used.
                    GameData.current();
                    // With a screen open, only focus and overlay are cleared; otherwise
                    // clearScreen runs instead.
                    if (GameData.hasOpenScreen()) {
                        GameData.current().focus = null;
                        GameData.current().overlay = null;
                    } else {
                        GameData.current().clearScreen();
                    }
                    break;
                }

                case 4: {
                    Display.trace("SA47", 2);
                    byte pos = msg.stream.readByte();
                    // The dialog check runs before unequip, while the slot still holds the card
                    // whose category it reads.
                    if (Player.current().cards[pos].def.category == 24) {
                        DialogBox.close();
                    }
                    Player.current().unequip(pos);
                    // applyStats reads its own fields from the message first, so on the wire the
                    // two attack shorts come after the stats.
                    Player.current().applyStats(msg);
                    Player.current().attackMin = msg.stream.readShort();
                    Player.current().attackMax = msg.stream.readShort();
                    GameData.current().focus = null;
                    GameData.current().overlay = null;
                    GameData.current().redraw();
                    GameData.current().focus = null;
                    GameData.current().overlay = null;
                    GameData.current().redraw();
                    break;
                }

                case 6:
                    Display.trace("SA70", 2);
                    // All three currencies are set from absolute values, then the HUD is
                    // refreshed.
                    Player.current().gold = msg.stream.readInt();
                    Player.current().yen = msg.stream.readInt();
                    Player.current().score = msg.stream.readInt();
                    Display.refreshHud();
                    break;

                case 7: {
                    Display.trace("SA74", 2);
                    Card card = Player.current().cards[msg.stream.readByte()];
                    // yen sits between the slot byte and the optional amount on the wire.
                    Player.current().yen = msg.stream.readInt();
                    short amount;
                    try {
                        amount = msg.stream.readShort();
                    }
                    catch (Exception e) {
                        amount = 1;
                    }
                    // The count drops by the amount, which defaults to 1, and the slot named by
                    // the card's own slot field is cleared at zero or below. Example: count 3 with
                    // amount 3 leaves 0 and empties the slot.
                    card.count -= amount;
                    if (card.def.category == 16) {
                        GameData.gold -= amount;
                    }
                    if (card.def.category == 17) {
                        GameData.silver -= amount;
                    }
                    if (card.count <= 0) {
                        Player.current().cards[card.slot] = null;
                    }
                    // Focus and overlay are reset and the items refreshed whether or not the stack
                    // emptied.
                    GameData.current().focus = null;
                    GameData.current().overlay = null;
                    GameData.current().refreshItems();
                    Display.refreshHud();
                    break;
                }

                case 8:
                    Display.trace("SA40", 2);
                    // Opcodes 8, 9 and 10 hand the message to Player methods that read the rest
                    // themselves.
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
                    // The amount defaults to 1 when missing. The stack shrinks while it holds more
                    // than the amount; an equal or smaller count removes the card. Example: count
                    // 5 with amount 5 empties the slot.
                    short amount = 1;
                    try {
                        amount = msg.stream.readShort();
                    }
                    catch (Exception e) {
                    }
                    if (Player.current().cards[pos].def.category == 24) {
                        DialogBox.close();
                    }
                    // For categories 16 and 17 the amount is taken from the running total as sent,
                    // whatever count remains on the card.
                    if (Player.current().cards[pos].def.category == 16) {
                        GameData.gold -= amount;
                    }
                    if (Player.current().cards[pos].def.category == 17) {
                        GameData.silver -= amount;
                    }
                    if (Player.current().cards[pos].count > amount) {
                        Player.current().cards[pos].count -= amount;
                    } else {
                        Player.current().cards[pos] = null;
                    }
                    // The screen is reset and redrawn only while one is open.
                    if (GameData.screenOpen) {
                        GameData.current().focus = null;
                        GameData.current().overlay = null;
                        GameData.current().redraw();
                    }
                    break;
                }

                case 12:
                    Display.trace("SA43", 2);
                    Player.current();
                    // The flag passed to applyInfo is the only difference between opcodes 12 and
                    // 13; the result of the current call before it is unused.
                    Player.applyInfo(msg, true);
                    break;

                case 13:
                    Display.trace("SA44", 2);
                    Player.current();
                    Player.applyInfo(msg, false);
                    break;

                case 14: {
                    Display.trace("SA45", 2);
                    // An upgrade result. The result byte, score, gold and yen are always read; the
                    // level byte is read only when an active card exists.
                    byte result = msg.stream.readByte();
                    Player.current().score = msg.stream.readInt();
                    Player.current().gold = msg.stream.readInt();
                    Player.current().yen = msg.stream.readInt();
                    if (GameData.activeCard != null) {
                        GameData.activeCard.level = msg.stream.readByte();
                        GameData.activeCard.equipped = true;
                        GameData.activeCard.expiry = 0L;
                        // Result 1 also switches the screen title to texts[53] and restarts the
                        // screen step at 0.
                        if (result == 1) {
                            GameData.screenTitle = GameData.texts[53];
                            GameData.screenStep = 0;
                        }
                    }
                    // Every ware slot is cleared after the attempt, whatever the result.
                    if (GameData.wares != null) {
                        for (int i = 0; i < GameData.wares.length; i++) {
                            GameData.wares[i] = null;
                        }
                    }
                    GameData.current().focus = null;
                    GameData.current().overlay = null;
                    GameData.current().showTrade();
                    Display.refreshHud();
                    // Result 1 picks the first level text with the title font; any other result
                    // picks the second with the green font. Both append the active card's new
                    // level.
                    if (result == 1) {
                        ChatBox.addMessage(Config.levelTexts[0] + GameData.activeCard.level, 20, Fonts.fontTitle);
                    } else {
                        ChatBox.addMessage(Config.levelTexts[1] + GameData.activeCard.level, 20, Fonts.fontGreen);
                    }
                    break;
                }

                case 15: {
                    Display.trace("SA46", 2);
                    byte pieceCount = msg.stream.readByte();
                    String str = "Trạng bị đã được tách, bạn nhận được ";
                    // All shop slots are emptied before the pieces are placed into the player's
                    // cards.
                    for (int i = 0; i < GameData.shopSlots.length; i++) {
                        GameData.shopSlots[i] = null;
                    }
                    // pieceCount is the number of resulting pieces. Each one is a slot byte and an item
                    // id. Example: three pieces give the text base + "a, b, c", with no comma
                    // after the last one.
                    for (int i = 0; i < pieceCount; i++) {
                        Card card = new Card();
                        card.kind = 3;
                        card.slot = msg.stream.readByte();
                        card.def = ItemRegistry.lookup(msg.stream.readShort());
                        card.expiry = -1L;
                        card.count = 1;
                        // Each piece copies the equipped flag of the card in cursorCard; that card
                        // is then reset to level 0 with no expiry.
                        card.equipped = GameData.cursorCard.equipped;
                        Player.current().cards[card.slot] = card;
                        str += card.def.name;
                        if (i < pieceCount - 1) {
                            str += ", ";
                        }
                    }

                    GameData.cursorCard.level = 0;
                    GameData.cursorCard.expiry = 0L;
                    GameData.current().focus = null;
                    GameData.current().overlay = null;
                    GameData.current().refreshItems();
                    Display.refreshHud();
                    ChatBox.addMessage(str);
                    GameData.screenTitle = GameData.texts[66];
                    GameData.screenStep = 0;
                    break;
                }

                case 16: {
                    Display.trace("SXX7", 2);
                    String requester = msg.stream.readUTF();
                    // The requester's name is both the dialog text and the payload of the first
                    // command, tagged 8889; the second command, tagged 8882, has no payload.
                    Display.showDialog(requester + " " + Config.joinPrompt, 8889, requester, 8882, null);
                    break;
                }

                case 18: {
                    // A batch of position and hp updates. All four fields of each entry are read
                    // even when the player is unknown, which keeps the following entries aligned.
                    byte count = msg.stream.readByte();
                    for (int i = 0; i < count; i++) {
                        int pid = msg.stream.readInt();
                        short x = msg.stream.readShort();
                        short y = msg.stream.readShort();
                        int hpBar = msg.stream.readUnsignedShort();
                        Player tempPlayer = GameData.findPlayer(pid);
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
                    // Energy and its maximum are both unsigned shorts, so each lies in 0 to 65535.
                    Player.current().energy = msg.stream.readUnsignedShort();
                    Player.current().maxEnergy = msg.stream.readUnsignedShort();
                    break;

                case 20: {
                    Display.trace("SZ7", 2);
                    // Sets a player's trail to [0, bubble x, bubble y]. The bubble index comes
                    // first, then the player id, and the local player is matched by id before the
                    // list is searched.
                    Bubble b = (Bubble) GameData.bubbles.elementAt(msg.stream.readByte());
                    int pid = msg.stream.readInt();
                    Player p;
                    if (pid == Player.current().id) {
                        p = Player.current();
                    } else {
                        p = GameData.findPlayer(pid);
                    }
                    // An unknown id leaves p null, so this write throws and ends the message.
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
                    // Replaces the extra card store. The array size is an unsigned byte, and each
                    // slot starts with an item id; -1 leaves the slot empty and reads nothing more
                    // for it.
                    Player.current().storedGold = msg.stream.readInt();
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
                    // Replaces one of the GameData card lists that readItemInfo indexes by type.
                    // Each list has a signed count byte, then an unsigned slot byte and an item id
                    // per entry. A list type with no branch reads nothing more.
                    byte listType = msg.stream.readByte();
                    // For 14, 15 and 32 kind is set from a literal and for the others from
                    // listType; the value stored is the same either way.
                    if (listType == 14) {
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
                            // Lists 7 and 9 are the only ones whose cards start as equipped.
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
                    // An empty text adds no line, but the command list is still built and shown.
                    String text = msg.stream.readUTF();
                    if (!text.equals("")) {
                        GameData.current().addLine(null, text, true);
                    }
                    // Each entry is a name and an item id; the id is boxed into a Short and
                    // carried by a command tagged 88819.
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
                    // The current screen reads the rest of the packet itself.
                    GameData.current().readPacket(msg);
                    break;

                case 30:
                    Display.trace("SA59", 2);
                    // Stores the status text and then lets the screen update from it.
                    GameData.current().statusText = msg.stream.readUTF();
                    GameData.current().updateStatus();
                    break;

                case 31: {
                    Display.trace("SA67", 2);
                    // Monster speech applies only to a monster that is of this template and is
                    // also the local player's current monster. The text is read only when such a
                    // monster is found.
                    short monsterType = msg.stream.readShort();
                    for (int i = 0; i < GameData.monsters.size(); i++) {
                        Monster monster = (Monster) GameData.monsters.elementAt(i);
                        if (monster.template.id == monsterType && monster.equals(Player.current().monster)) {
                            String text = msg.stream.readUTF();
                            // The text is split on newlines. A single line is spoken directly;
                            // several lines become the current speech, with all lines attached and
                            // a command tagged 8000 to step through them.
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
                        // Reads one speech line, then a count byte and that many option strings,
                        // and shows the options for the matching monster.
                        if (monster.template.id == monsterType && monster.equals(Player.current().monster)) {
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
                    // Every open dialog and menu is closed before the command list is rebuilt.
                    DialogBox.close();
                    Display.clearDialogs();
                    Display.closeMenus();
                    Vector commands = new Vector();
                    try {
                        // Strings are read as commands tagged 88822 until the data runs out; the
                        // exception is the only way out of this loop.
                        while (true) {
                            commands.addElement(new Command(msg.stream.readUTF(), Display.listener, 88822, null));
                        }
                    }
                    catch (Exception e) {
                        // With a current monster, each of its template's dialog entries is added,
                        // with its first string as label and the whole array as payload, tagged
                        // 88820, and the list is shown. Without one the handler returns, and the
                        // commands read so far are dropped.
                        if (Player.current().monster != null) {
                            for (int i = 0; i < Player.current().monster.template.dialogs.length; i++) {
                                String[] names = Player.current().monster.template.dialogs[i];
                                commands.addElement(new Command(names[0], Display.listener, 88820, names));
                            }
                            Display.itemList.setItems(commands);
                            // This break leaves the switch, so control does not fall through to
                            // opcode 35.
                            break;
                        }
                        return;
                    }
                }

                case 35:
                    Display.trace("SA57", 2);
                    // readItemInfo reads from the packet's reader field and catches its own
                    // failures.
                    readItemInfo(msg);
                    break;

                case 36: {
                    Display.trace("SA48", 2);
                    // The boxed id is the payload of the command tagged 88810; the one tagged
                    // 88811 gets none. No dialog appears for an unknown player.
                    Integer playerId = new Integer(msg.stream.readInt());
                    Player tempPlayer = GameData.findPlayer(playerId);
                    if (tempPlayer != null) {
                        Display.showDialog((new StringBuffer()).append(tempPlayer.name).append(" ").append(Config.invitePrompt).toString(), 88810, playerId, 88811, null);
                    }
                    break;
                }

                case 38: {
                    Display.trace("SA50", 2);
                    // Opens the second trade phase with twelve offer slots; an offer count above
                    // 12 throws when the thirteenth slot is indexed.
                    GameData.current().phase = 1;
                    GameData.current().tradeMoney = msg.stream.readInt();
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
                    // In tutorial step 1 a timer is set five seconds ahead, in whole seconds.
                    // Example: a clock of 1,000,000 ms gives 1000 + 5 = 1005.
                    if (GameData.current().tutorialStep == 1 && GameData.current().phase == 1) {
                        GameData.current().timerEnd = (int) (System.currentTimeMillis() / 1000L + 5L);
                    }
                    break;
                }

                case 39:
                    Display.trace("SA49", 2);
                    // phase is set to 2 just before the check, so only the tutorial step decides
                    // whether the dialog opens.
                    GameData.current().phase = 2;
                    if (GameData.current().tutorialStep >= 2 && GameData.current().phase >= 2) {
                        DialogBox.open();
                    }
                    break;

                case 40: {
                    Display.trace("SA52", 2);
                    // Builds the template for an action menu. The first short is read and
                    // discarded so that the fields after it line up.
                    Display.pollDelay = 150;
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
                        // An empty option string leaves that entry null, and every icon starts at
                        // -1.
                        if (!s.equals("")) {
                            options[i] = s;
                        }
                    }

                    // The price and the icon list are optional. If the data ends inside them, the
                    // values read so far stay and the rest keep -1.
                    try {
                        price = msg.stream.readShort();
                        for (int i = 0; i < options.length; i++) {
                            icons[i] = msg.stream.readShort();
                        }
                    }
                    catch (Exception e) {
                    }
                    // The new template replaces any earlier one, and the monster view refreshes
                    // only while a monster is selected.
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
                    // Advances the template by one step: type counts up and the price resets to 0.
                    // From type 2 on, the monster's dialog is cleared.
                    Player.current().template.type++;
                    Player.current().template.price = 0;
                    if (Player.current().monster != null && Player.current().monster.dialog != null && Player.current().template.type >= 2) {
                        Player.current().monster.dialog = null;
                    }
                    // At or past the last option the player gets action 61, otherwise action 21.
                    // Example: with four options, type 3 leads to 61.
                    if (Player.current().template.type >= Player.current().template.options.length - 1) {
                        Player.current().requestAction(61);
                    } else {
                        Player.current().requestAction(21);
                    }
                    Monster.refresh();
                    break;

                case 42:
                    Display.trace("SA54", 2);
                    // Counts one completed step and recomputes the stats; the result of the
                    // current call in between is unused.
                    Player.current().completedCount++;
                    Player.current();
                    Player.refreshStats();
                    break;

                case 43:
                    // Sets the template price and a shorter poll delay, then refreshes the monster
                    // view if a monster is selected.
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
                    // The local player is matched by id first. The speech bubble and the entry in
                    // the tab with the fixed title both use the resolved player.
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
                        // Like opcode -9 but without damage: the delay is set, and an empty text
                        // in style 4 is shown over the bubble.
                        b.delay = msg.stream.readInt();
                        GameData.floatText("", b.x, b.y - b.height, 0, -2, 4);
                    }
                    break;
                }

                case 46:
                    Display.trace("SA5", 2);
                    // Both transit flags clear before the position is set, and the new position is
                    // sent back through sendMove.
                    Player.teleporting = Player.inTransit = false;
                    Player.current().x = msg.stream.readShort();
                    Player.current().y = msg.stream.readShort();
                    PacketSender.getInstance().sendMove();
                    break;

                case 47:
                    Display.trace("SA4", 2);
                    GameData.current().clearScreen();
                    // Arguments are read left to right, so the first string becomes the first
                    // parameter of addLine.
                    GameData.current().addLine(msg.stream.readUTF(), msg.stream.readUTF(), false);
                    break;

                case 48: {
                    Display.trace("SA44", 2);
                    String title = msg.stream.readUTF();
                    String body = msg.stream.readUTF();
                    String acceptText = msg.stream.readUTF();
                    String cancelText = msg.stream.readUTF();
                    // A two-choice notice. Opcode 49 is the same, with a price short between the
                    // body and the button texts.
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
                    // Ends a trade: recipes and offers are dropped first.
                    GameData.recipes = null;
                    GameData.offers = null;
                    // Trade money is added to logText and shown only when positive. tradeMoney and
                    // offerCount are reset next, logText once it has gone to chat.
                    if (GameData.current().tradeMoney > 0) {
                        GameData gamedata = GameData.current();
                        gamedata.logText += ", " + GameData.current().tradeMoney + " " + Config.moneyLabel;
                        GameData.floatText("+" + GameData.current().tradeMoney, Player.current().x, (Player.current().y - Player.current().height) - 10, 0, -2, 6);
                    }
                    GameData.current().tradeMoney = GameData.current().offerCount = 0;
                    GameData.current().clearScreen();
                    // Gold is set as an absolute value, read after the screen has been cleared.
                    Player.current().gold = msg.stream.readInt();
                    DialogBox.close();
                    if (!GameData.current().logText.equals("")) {
                        ChatBox.addMessage(Config.systemTag + " " + GameData.current().logText);
                        GameData.current().logText = "";
                    }
                    break;

                case 53: {
                    Display.trace("SA48888", 2);
                    String text = msg.stream.readUTF();
                    // The text is both shown and passed as the payload of the command tagged 8886.
                    Display.showDialog(text + " " + Config.requestPrompt, 8886, text, 8882, null);
                    break;
                }

                case 54: {
                    Display.trace("SA769991", 2);
                    // Like opcode -4 without partners: up to ten bubble indices are read until the
                    // data ends.
                    Player o = GameData.findPlayer(msg.stream.readInt());
                    if (o == null) {
                        return;
                    }
                    Display.trace("SA769991v1", 2);
                    if ((Zone.getTileFlags(o.x, o.y) & 2) == 2)
                        o.setFrame(GameData.frames[msg.stream.readByte()], 0);
                    else
                        o.setFrame(GameData.frames[msg.stream.readByte()], 1);
                    Display.trace("SA769991v2", 2);
                    Bubble[] found = new Bubble[10];
                    int bubbleCount = 0;
                    try {
                        Display.trace("SA769991v3", 2);
                        // bubbleCount ends as the number of bubbles read. An index past the list
                        // throws inside the loop and stops it without losing earlier entries.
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
                    // With no bubble read, the previous bubble set and main bubble stay as they
                    // were.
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
                    // Like the partner part of opcode -4: a frame, then up to ten partner ids
                    // until the data ends, with facing taken from the first partner.
                    Player o = GameData.findPlayer(msg.stream.readInt());
                    if (o == null) {
                        return;
                    }
                    if ((Zone.getTileFlags(o.x, o.y) & 2) == 2)
                        o.setFrame(GameData.frames[msg.stream.readByte()], 0);
                    else
                        o.setFrame(GameData.frames[msg.stream.readByte()], 1);
                    Player[] p = new Player[10];
                    int partnerCount = 0;
                    try {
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
                    // An hp update with a damage text. hp and a signed damage short are required;
                    // mp and an extra damage value are optional, and the text shows the sum of the
                    // two damage values.
                    if (pid == Player.current().id) {
                        Player tempPlayer = Player.current();
                        tempPlayer.hp = msg.stream.readUnsignedShort();
                        short damage = msg.stream.readShort();
                        int extraDamage = 0;
                        try {
                            tempPlayer.mp = msg.stream.readUnsignedShort();
                            extraDamage = msg.stream.readUnsignedShort();
                        }
                        catch (Exception e) {
                        }
                        // A total of 0 shows an empty text. A negative total shows its absolute
                        // value and a positive total shows the value, both after a minus sign.
                        // Example: damage -15 with no extra shows -15 in style 8 for the local
                        // player.
                        int total = damage + extraDamage;
                        if (total == 0) {
                            GameData.floatText("", tempPlayer.x, tempPlayer.y - tempPlayer.height, 0, -2, 7);
                        } else if (total < 0) {
                            GameData.floatText("-" + -total, tempPlayer.x, tempPlayer.y - tempPlayer.height, 0, -2, 8);
                        } else {
                            GameData.floatText("-" + total, tempPlayer.x, tempPlayer.y - tempPlayer.height, 0, -2, 0);
                        }
                    } else {
                        // Other players use styles 4, 3 and 5 for the same three cases, where the
                        // local player uses 7, 8 and 0.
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
                    // A single command tagged 88817 replaces the item list.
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
                    // An unknown player id leaves tempPlayer null and this throws; the outer catch
                    // then ends the message.
                    tempPlayer.trail = new short[3];
                    tempPlayer.trail[0] = 0;
                    short x = msg.stream.readShort();
                    short y = msg.stream.readShort();
                    tempPlayer.trail[1] = x;
                    tempPlayer.trail[2] = y;
                    // The mover id is optional. When it is present, that player is placed on the
                    // trail point, and an error here is printed without stopping the handler.
                    try {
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
                        // The player object itself is the payload of the command tagged 88812.
                        Display.showDialog((new StringBuffer()).append(tempPlayer.name).append(" ").append(Config.challengePrompt).toString(), 88812, tempPlayer, 8882, null);
                    }
                    break;
                }

                case 60: {
                    Display.trace("SZ1", 2);
                    // Links two players. When the local player is on either side, it drops its
                    // monster, bubble and target and links to the other, and the old linkedPartner
                    // is saved in previousPartner.
                    int firstId = msg.stream.readInt();
                    int secondId = msg.stream.readInt();
                    if (firstId == Player.current().id || secondId == Player.current().id) {
                        if (firstId == Player.current().id) {
                            Player.current().linkId = secondId;
                            Player.current().monster = null;
                            Player.current().mainBubble = null;
                            Player.current().target = null;
                            Player.current().partner = GameData.findPlayer(Player.current().linkId);
                            if (Player.current().partner != null) {
                                // The partner's link is pointed back only when that player is
                                // known.
                                Player.current().partner.linkId = Player.current().id;
                            }
                            GameData.current().previousPartner = GameData.current().linkedPartner;
                            GameData.current().linkedPartner = secondId;
                            Player.dirty = true;
                        } else if (secondId == Player.current().id) {
                            Player.current().linkId = firstId;
                            Player.current().monster = null;
                            Player.current().mainBubble = null;
                            Player.current().target = null;
                            Player.current().partner = GameData.findPlayer(Player.current().linkId);
                            if (Player.current().partner != null) {
                                Player.current().partner.linkId = Player.current().id;
                            }
                            GameData.current().previousPartner = GameData.current().linkedPartner;
                            GameData.current().linkedPartner = firstId;
                            Player.dirty = true;
                        }
                    } else {
                        // When the local player is on neither side, each side is linked to the
                        // other only if that player is known.
                        if (GameData.findPlayer(firstId) != null) {
                            GameData.findPlayer(firstId).linkId = secondId;
                        }
                        if (GameData.findPlayer(secondId) != null) {
                            GameData.findPlayer(secondId).linkId = firstId;
                        }
                    }
                    break;
                }

                case 61: {
                    Display.trace("SZ2", 2);
                    int firstId = msg.stream.readInt();
                    int secondId = msg.stream.readInt();
                    // The remaining hp is optional and counts as 0 when missing, which leads to
                    // the draw branch.
                    short remainingHp = 0;
                    try {
                        remainingHp = msg.stream.readShort();
                    }
                    catch (Exception e) {
                    }
                    // The first id wins when hp is above 0: that player gets state 29 and the hp,
                    // the other gets 89. At 0 both get state 59. Every branch clears the link
                    // fields of the players it can reach.
                    if (firstId == Player.current().id) {
                        Player tempPlayer = GameData.findPlayer(secondId);
                        if (remainingHp > 0) {
                            ChatBox.addMessage(Config.format(Config.duelWonText, tempPlayer == null ? "" : tempPlayer.name));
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
                            ChatBox.addMessage(Config.format(Config.duelDrawText, tempPlayer == null ? "" : tempPlayer.name));
                        }
                        Player.current().linkId = -9999;
                        Player.current().partner = null;
                        // A saved previousPartner is restored and then cleared; without one
                        // linkedPartner becomes -1. Example: previousPartner 7 gives linkedPartner
                        // 7 and previousPartner -1.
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
                            ChatBox.addMessage(Config.format(Config.duelLostText, tempPlayer == null ? "" : tempPlayer.name));
                        } else {
                            if (tempPlayer != null) {
                                tempPlayer.state = 59;
                            }
                            Player.current().state = 59;
                            ChatBox.addMessage(Config.format(Config.duelDrawText, tempPlayer == null ? "" : tempPlayer.name));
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
                    // An incoming challenge: the challenger's pending link is set to the local id,
                    // and the challenger becomes the local partner.
                    Player tempPlayer = GameData.findPlayer(msg.stream.readInt());
                    if (tempPlayer != null) {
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
                    // The local pending link is set from the id, and the partner is looked up from
                    // it, which gives null for an unknown player.
                    Player.current().pendingLinkId = msg.stream.readInt();
                    Player.current().monster = null;
                    Player.current().mainBubble = null;
                    Player.current().target = null;
                    Player.current().partner = GameData.findPlayer(Player.current().pendingLinkId);
                    Player.dirty = true;
                    break;

                case 64: {
                    Display.trace("SZ5", 2);
                    // The local player is the default when the id is missing. An unknown id gives
                    // null, so the write below throws and ends the message.
                    Player tempPlayer = Player.current();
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
                    // Unlike opcode -3, this only lowers the pending balance, while the text still
                    // shows a plus.
                    Player.current().pendingBalance -= i;
                    GameData.floatText("+" + i, Player.current().x, Player.current().y - Player.current().height, 0, -2, 2);
                    break;
                }

                case 66:
                    Display.trace("SA88", 2);
                    Player.current().sex = msg.stream.readByte();
                    Player.current().setPosition(msg.stream.readShort(), msg.stream.readShort());
                    // The balance becomes the experience total for the level below the current
                    // one, and the pending amount is read as a long before the level is
                    // recomputed.
                    Player.current().balance = GameData.levelExp(Player.current().level - 1);
                    Player.current().pendingBalance = msg.stream.readLong();
                    GameData.updateExp(Player.current().balance);
                    break;

                case 68: {
                    Display.trace("SA6333", 2);
                    // A region built only from four shorts, with no player or bubble position.
                    Region rg = new Region(msg.stream.readShort(), msg.stream.readShort(), msg.stream.readShort(), msg.stream.readShort());
                    GameData.regions.addElement(rg);
                    break;
                }

                case 69:
                    Display.trace("SA633355", 2);
                    // Sets a card's count outright; the slot must hold a card.
                    Player.current().cards[msg.stream.readByte()].count = msg.stream.readShort();
                    break;

                case 71: {
                    Display.trace("SA6333e55", 2);
                    // A ground object made from a name string and two position shorts; effect 60
                    // plays at its position.
                    ByteReader br = new ByteReader(msg.stream.readUTF(), msg.stream.readShort(), msg.stream.readShort());
                    GameData.readers.addElement(br);
                    Effects.spawn(60, br.x, br.y, 1);
                    break;
                }

                case 72: {
                    Display.trace("SA6333e155", 2);
                    // Ties a bubble to a ground object by id. An unknown object returns before the
                    // bubble is changed.
                    Bubble b = (Bubble) GameData.bubbles.elementAt(msg.stream.readUnsignedByte());
                    if (b != null) {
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
                    // The short is an index into the readers list, not an id. The object at that
                    // index is removed, and effect 60 plays where it stood.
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
                    // As in opcode -12, a bubble in state 0 is left as it is. Otherwise it is set
                    // to state 0 and a region is dropped at its position.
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
                    // Both commands carry a boxed copy of the offer id, tagged 8887 and 8888.
                    Display.showDialog(offerText + " " + Config.offerPrompt, 8887, new Integer(offerId), 8888, new Integer(offerId));
                    break;
                }

                case 78: {
                    Display.trace("SXX1", 2);
                    // Replaces the records with up to six entries, each an id, a byte and a name,
                    // all sharing the one flag read first. The loop also stops when the data ends.
                    GameData.records.removeAllElements();
                    boolean f = msg.stream.readBoolean();
                    try {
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
                    NameEntry contact = new NameEntry(msg.stream.readUTF(), msg.stream.readByte());
                    // Kind 0 appends the contact; kind 1 removes any entry with the same name and
                    // inserts the contact at the front. Either way the list grows only when it
                    // already holds entries, so an empty list stays empty.
                    if (contact.kind == 0) {
                        ChatBox.addMessage((new StringBuffer()).append("Bạn đã thêm ").append(contact.name).append(" vào danh sách.").toString());
                        if (GameData.contacts.size() > 0) {
                            GameData.contacts.addElement(contact);
                        }
                    } else if (contact.kind == 1) {
                        for (int i = 0; i < GameData.contacts.size(); i++) {
                            if (((NameEntry) GameData.contacts.elementAt(i)).name.equals(contact.name)) {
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
                    // Opcodes 81, 82, 85, 86 and 87 each set one boolean on a bubble chosen by an
                    // unsigned index; an index out of range ends the message.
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
                    // The bubble becomes the next one of the player's current bubble; a player
                    // without a current bubble is left unchanged.
                    Bubble bubble = (Bubble) GameData.bubbles.elementAt(msg.stream.readUnsignedByte());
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
                    // hp and mp are refilled to their maxima before the new position is read. An
                    // unknown player other than the local one returns before the position.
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
                    // Disabling a bubble plays effect 77 nine units above it; enabling plays
                    // nothing.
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
                    // The dialog's single command carries the boxed request id and is tagged
                    // 88818.
                    Display.dialogBox.show(text, new Command("Đồng ý", Display.listener, 88818, requestId), 0);
                    break;
                }

                case 89: {
                    int pid = msg.stream.readInt();
                    // For the local player the detail fields are written into the local player
                    // object itself. For others a new Player with viewMode 1 is made, and
                    // loadDetails runs before any of its fields are read.
                    if (Player.current().id == pid) {
                        GameData.selectedPlayer = Player.current();
                    } else {
                        GameData.selectedPlayer = new Player();
                        GameData.selectedPlayer.id = pid;
                        GameData.selectedPlayer.viewMode = 1;
                        GameData.current().loadDetails();
                    }
                    // The fields follow in a fixed wire order, and the clan rank byte is present
                    // only with a non-empty clan name.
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
                    GameData.selectedPlayer.clanName = msg.stream.readUTF();
                    if (!GameData.selectedPlayer.clanName.equals("")) {
                        GameData.selectedPlayer.clanRank = msg.stream.readByte();
                    }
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
                    // Up to 16 equipment entries, each stored at the index of its item category;
                    // the loop stops silently when the data ends.
                    GameData.selectedPlayer.equipment = new Card[16];
                    try {
                        GameData.selectedPlayer.initEquipment();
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
                            // Categories 1, 2 and 6 also copy the item's icon into the hand, head
                            // and body fields.
                            if (slot == 1) {
                                GameData.selectedPlayer.handItem = GameData.selectedPlayer.equipment[slot].def.icon;
                            } else if (slot == 2) {
                                GameData.selectedPlayer.headItem = GameData.selectedPlayer.equipment[slot].def.icon;
                            } else if (slot == 6) {
                                GameData.selectedPlayer.bodyItem = GameData.selectedPlayer.equipment[slot].def.icon;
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
                    // Private messages go to a tab named after the sender.
                    String senderName = msg.stream.readUTF();
                    String content = msg.stream.readUTF();
                    TabManager.getInstance().addEntry(senderName, senderName, content);
                    // The sender's tab is selected unless friend mode already shows it, and never
                    // while chat is locked.
                    if ((!GameData.friendMode || !TabManager.getInstance().currentTab().title.equals(senderName)) && !TabManager.chatLocked) {
                        TabManager.getInstance().select(senderName);
                    }
                    break;
                }

                case 92: {
                    String senderName = msg.stream.readUTF();
                    String content = msg.stream.readUTF();
                    // This tab with its fixed title also pops up a message box when the chat view
                    // is hidden.
                    TabManager.getInstance().addEntry("Kênh thế giới", senderName, content);
                    if (!TabManager.chatVisible) {
                        MessageBox.show(senderName + ": " + content, 80, Fonts.fontSystem);
                    }
                    break;
                }

                case 93: {
                    String senderName = msg.stream.readUTF();
                    String content = msg.stream.readUTF();
                    // Entries for this tab are only logged, with no popup or tab switch.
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
                    // Unlike case -1, only gold changes here and yen is left as it is.
                    Player.current().gold += i;
                    GameData.floatText(i <= 0 ? "" + i : "+" + i, Player.current().x, (Player.current().y - Player.current().height) - 10, 0, -2, 1);
                    break;
                }

                case 96:
                    Display.trace("SA77a", 22);
                    // The seven fields are read left to right in wire order, and action 21
                    // follows.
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
                        // Only exact equality triggers action 61, so progress that jumps past the
                        // goal does not. Example: goal 10 with progress 10 triggers it.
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
                            Player.current().tasks.removeElementAt(i);
                            break;
                        }
                    }
                    // Action 21 is requested whether or not a task was removed.
                    Player.current().requestAction(21);
                    break;
                }

                default:
                    break;
            }
            Display.trace("SA92", 2);
        }
        catch (Exception e) {
            // The exception ends only this message, and the fields already written stay.
            e.printStackTrace();
            return;
        }
        finally {
            // Release runs on every path, including the early returns in the cases above.
            msg.release();
        }
    }


    /**
     * Handles opcode -28 by a sub-type byte: object tables, data versions and updates, map tiles,
     * images, clan and news records. Failures are swallowed, and the message is closed at the end
     * unless case 10 has set the local to null.
     */
    private void processMessage(Packet message) {
        Display.logStage("SA6", 2);

        byte messageType = 0;

        try {
            messageType = message.stream.readByte();

            switch (messageType) {
                case 1:
                    Display.logStage("SA7", 2);

                    // At most three entries fit the fresh arrays; a larger count throws on the
                    // fourth, and the outer catch drops the rest.
                    byte len = message.stream.readByte();
                    // The login flag is cleared before the table is rebuilt.
                    LoginScreen.loggedIn = false;
                    ObjectTable objTable = ObjectTable.getInstance();
                    objTable.names = new String[3];
                    objTable.costs = new int[3];
                    objTable.hues = new int[3];
                    objTable.widths = new int[3];
                    objTable.heights = new int[3];
                    objTable.kinds = new int[3];
                    objTable.descriptions = new String[3];
                    objTable.flags = new byte[3];

                    // The cursor starts at 0, or at -1 when menuWrap is on.
                    if (!Display.menuWrap) {
                        objTable.cursor = 0;
                    } else {
                        objTable.cursor = -1;
                    }

                    GameData.getInstance();
                    // Cached game and resource data are cleared before the new entries are read.
                    GameData.clearCaches();
                    ResourceRegistry.clear();

                    for (int i = 0; i < len; ++i) {
                        ObjectTable.getInstance().flags[i] = message.stream.readByte();
                        ObjectTable.getInstance().names[i] = message.stream.readUTF();
                        ObjectTable.getInstance().descriptions[i] = message.stream.readUTF();
                        ObjectTable.getInstance().kinds[i] = message.stream.readByte();
                        ObjectTable.getInstance().costs[i] = message.stream.readShort();
                        ObjectTable.getInstance().heights[i] = message.stream.readShort();
                        ObjectTable.getInstance().widths[i] = message.stream.readShort();
                        ObjectTable.getInstance().hues[i] = message.stream.readShort();

                        // A height of -1 becomes 15. A width of -1 becomes 10, or 1 when the
                        // entry's flag is non-zero, and a hue of -1 becomes 9, or 0 with a flag.
                        // Example: flag 0 with width -1 gives 10; flag 2 gives 1.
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

                    // The table reloads from the new arrays, and the display refreshes.
                    ObjectTable.getInstance().reload();
                    Display.refresh();
                    return;

                case 4:
                    Display.logStage("SA8", 2);
                    // Four server versions arrive together. For each table a mismatch asks the
                    // server for it, while a match parses the stored copy; a failed parse sets the
                    // client version to -1 and asks as well.
                    GameData.serverDataVersion = message.stream.readByte();
                    GameData.serverMapVersion = message.stream.readByte();
                    GameData.serverSkillVersion = message.stream.readByte();
                    GameData.serverItemVersion = message.stream.readByte();

                    System.out.println("****** DATA VERSION: Server " + GameData.serverDataVersion + " Client " + GameData.clientDataVersion);
                    System.out.println("****** MAP VERSION: Server " + GameData.serverMapVersion + " Client " + GameData.clientMapVersion);
                    System.out.println("****** SKILL VERSION: Server " + GameData.serverSkillVersion + " Client " + GameData.clientSkillVersion);
                    System.out.println("****** ITEM VERSION: Server " + GameData.serverItemVersion + " Client " + GameData.clientItemVersion);

                    if (GameData.serverDataVersion != GameData.clientDataVersion) {
                        PacketSender.getInstance().requestDataUpdate();
                    } else {
                        try {
                            byte[] bytes = Command.load("data");
                            DataInputStream ds = new DataInputStream(new ByteArrayInputStream(bytes));
                            // Parsing sets the client version from the first byte of the stored
                            // blob, so the final check compares the stored version.
                            readGraphicsData(ds);
                        } catch (Exception exc) {
                            // -1 keeps the versions apart, unless the server also sent -1, until
                            // the server's copy arrives and its handler sets the real value.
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

                    // The tables are applied and loading confirmed only when all four versions
                    // match here. Otherwise the update handlers below check again after each
                    // download.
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
                    // The blob is parsed from a mark, rewound and then copied whole, so the stored
                    // bytes start with the version byte that parsing just read.
                    message.stream.mark(100000);
                    readGraphicsData(message.stream);
                    message.stream.reset();

                    byte[] gameData = new byte[message.stream.available()];
                    message.stream.readFully(gameData);
                    Command.store("data", gameData);
                    // A one-byte record keeps the new client version next to the blob.
                    byte[] dataHeader = new byte[]{GameData.clientDataVersion};
                    Command.store("dataVersion", dataHeader);

                    // Each update handler applies the tables only when all four versions match, so
                    // after several downloads the last one to arrive is the one that confirms.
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
                    // The same pattern as the data update, for the map text tables.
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
                    // The same pattern again, for the skill trees.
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
                    // The same pattern again, for the item definitions.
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
                        // The old tiles and flags are dropped and a collection is requested before
                        // the new grid is allocated.
                        Display.busy = true;
                        Zone.tiles = null;
                        Zone.tileFlags = null;
                        System.gc();
                        Display.logStage("SA99", 2);
                        Zone.mapWidth = message.stream.readByte();
                        Zone.mapHeight = message.stream.readByte();
                        // Width and height are signed bytes, and the grid holds width times height
                        // entries as read.
                        Zone.tiles = new char[Zone.mapWidth * Zone.mapHeight];

                        for (int idx = 0; idx < Zone.tiles.length; ++idx) {
                            int tile = message.stream.readByte();
                            // Negative bytes are shifted into 0 to 255. Example: -1 becomes 255.
                            if (tile < 0) {
                                tile += 256;
                            }

                            Zone.tiles[idx] = (char) tile;
                        }

                        // The flags start at zero for each tile.
                        Zone.tileFlags = new int[Zone.tiles.length];
                        // the zone is loaded from the stored pending message
                        loadZone(message = pendingMessage);
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }

                    // The close uses the same message object that loadZone read from, then
                    // pendingMessage is cleared. With message null, the finally block skips its
                    // close.
                    message.close();
                    pendingMessage.close();
                    pendingMessage = null;
                    message = null;
                    return;

                case 11:
                    Display.logStage("SA9", 2);
                    byte bubbleId = message.stream.readByte();
                    // The template at this index gets a new image array, and each image is decoded
                    // from the bytes ByteReader.readBytes returns; bytes that cannot be decoded
                    // leave a null entry.
                    Bubble.templates[bubbleId].images = new Image[message.stream.readByte()];

                    for (int i = 0; i < Bubble.templates[bubbleId].images.length; ++i) {
                        Bubble.templates[bubbleId].images[i] = createImage(ByteReader.readBytes(message));
                    }

                    return;

                case 12:
                    Display.logStage("SA10", 2);
                    return;

                case 16:
                    Display.logStage("SYB14", 2);
                    // Builds a two-button notice screen. The body wraps to the screen width less
                    // three line heights. Example: width 240 with line height 20 wraps at 180.
                    TextLayout topupDlg = new TextLayout();
                    String body = message.stream.readUTF();
                    Command ok = new Command("\u0110\u00f3ng", Display.listener, 8882, null);
                    Command payOpt = new Command("N\u1ea1p", Display.listener, 88816, topupDlg);

                    topupDlg.head.setText("");
                    topupDlg.head.setStyle(0);
                    topupDlg.body.setText("");
                    topupDlg.body.setStyle(1);
                    topupDlg.lines = Fonts.textFont.wrap(body, Display.screenWidth - topupDlg.lineHeight * 3);
                    // The line count comes from wrapLines on the same text and width.
                    topupDlg.lineCount = Fonts.textFont.wrapLines(body, Display.screenWidth - topupDlg.lineHeight * 3).size();

                    System.out.println("line value:" + topupDlg.lineCount);

                    // The left button closes with tag 8882; the right one, tagged 88816, carries
                    // the notice itself as payload.
                    topupDlg.leftButton = ok;
                    topupDlg.rightButton = payOpt;
                    Display.activeScreen = topupDlg;
                    return;

                case 17:
                    Display.logStage("SYB123", 2);
                    // The result of getMyChar is unused; reset then runs on the Player class.
                    Player.getMyChar();
                    Player.reset();
                    return;

                case 18:
                    // Clears the busy flag and shows a prompt whose command, tagged 88829, carries
                    // the boxed id from the message.
                    Display.busy = false;
                    Display.refresh();
                    Display.dialogs.show("Nh\u00e2n v\u1eadt c\u1ea7n \u0111\u1ed5i t\u00ean", new Command("OK", Display.listener, 88829, new Integer(message.stream.readInt())), 0);
                    return;

                case 19:
                    // Images are cached under the decimal string of the int key.
                    ResourceRegistry.images.put(String.valueOf(message.stream.readInt()), createImage(ByteReader.readBytes(message)));
                    return;

                case 20:
                    // coins is a signed byte; the value is shown and action 21 is requested.
                    Player.getMyChar().coins = message.stream.readByte();
                    MessageBox.show(Config.coinLabel + " " + Player.getMyChar().coins, 15, Fonts.defaultFont);
                    Player.getMyChar().setAction(21);
                    return;

                case 21:
                    Player.getMyChar().clanName = message.stream.readUTF();
                    // Joining a clan sets rank 4 together with the name and id read here.
                    Player.getMyChar().clanRank = 4;
                    Player.getMyChar().clanId = message.stream.readInt();
                    Player.getMyChar().setAction(21);
                    System.out.println("Char.myChar().cClanName: " + Player.getMyChar().clanName);
                    return;

                case 22:
                    // The news record is created on demand. One string between the header and the
                    // total is read and dropped.
                    if (Player.news == null) {
                        Player.news = new NewsFeed();
                    }

                    Player.news.title = message.stream.readUTF();
                    Player.news.header = message.stream.readUTF();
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
                    GameData.itemSlots.removeAllElements();

                    // The slot list is rebuilt from a short count, each entry taking three bytes,
                    // a string, an int and a flag in that order.
                    short slotCount = message.stream.readShort();

                    for (int c = 0; c < slotCount; ++c) {
                        GameData.itemSlots.addElement(new ItemSlot(message.stream.readByte(),
                            message.stream.readByte(), message.stream.readByte(),
                            message.stream.readUTF(), message.stream.readInt(), message.stream.readBoolean()));
                    }

                    return;

                case 24:
                    // Without a news record the summary string is left unread.
                    if (Player.news != null) {
                        Player.news.summary = message.stream.readUTF();
                    }

                    return;

                case 26:
                    // Leaving a clan clears the slot list. For the local player the clan name,
                    // rank and news record are cleared; for another player only the name and rank,
                    // and an unknown id throws.
                    int clanPlayerId = message.stream.readInt();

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

                    // The event text is parsed by the news record, which is created first when
                    // absent.
                    Player.news.parseEvents(message.stream.readUTF());
                    return;

                case 29:
                    // Score and news experience are both set; the news record is created when
                    // absent.
                    Player.getMyChar().score = message.stream.readInt();
                    if (Player.news == null) {
                        Player.news = new NewsFeed();
                    }
                    Player.news.exp = message.stream.readInt();
                    return;

                case 30:
                    Player.getMyChar().score = message.stream.readInt();
                    // Only the score is set here, followed by a refresh.
                    GameData.getInstance().refresh();
                    return;
            }
        } catch (Exception err) {
            // malformed messages are ignored
        } finally {
            // message is null after case 10, which has already closed it.
            if (message != null) {
                message.close();
            }
        }
    }




    /**
     * Decodes and dispatches an incoming server packet by its sub-command
     * byte. The packet is always released afterwards.
     */
    private static void handlePacket(Packet packet) {
        // Cases 0 to 3 and 16 rebuild parts of the local player; the others update other players,
        // buffs, lists and effects. Any exception is swallowed, so a partial update stays in
        // place.
        try {
            Display.logStep("SA12", 2);
            switch (packet.stream.readByte()) {
                case 0:     // Player data
                    Display.logStep("SA21", 2);
                    // Full local player load: the friend and enemy lists and GameData are reset
                    // before any field is read.
                    GameData.friendList.removeAllElements();
                    GameData.enemyList.removeAllElements();
                    GameData.reset();
                    GameData.localPlayer = Player.localPlayer();
                    Player.localPlayer().id = packet.stream.readInt();
                    Player.localPlayer().clanName = packet.stream.readUTF();
                    // The clan rank byte exists only when the clan name is non-empty.
                    if (!Player.localPlayer().clanName.equals("")) {
                        Player.localPlayer().clanRank = packet.stream.readByte();
                    }
                    Player.localPlayer().job = packet.stream.readByte();
                    Player.localPlayer().sex = packet.stream.readByte();
                    Player.localPlayer().power = packet.stream.readShort();
                    Player.localPlayer().pose = packet.stream.readByte();
                    Player.localPlayer().name = packet.stream.readUTF();
                    Player.localPlayer().mode = packet.stream.readByte();
                    Player.localPlayer().facing = packet.stream.readByte();
                    Player.localPlayer().maxHp = packet.stream.readUnsignedShort();
                    Player.localPlayer().hp = packet.stream.readUnsignedShort();
                    Player.localPlayer().maxMp = packet.stream.readUnsignedShort();
                    Player.localPlayer().mp = packet.stream.readUnsignedShort();
                    Player.localPlayer().balance = packet.stream.readLong();
                    Player.localPlayer().pendingBalance = packet.stream.readLong();
                    // The balance is passed to setGold as soon as both longs are read.
                    GameData.setGold(Player.localPlayer().balance);
                    Player.localPlayer().attack = packet.stream.readShort();
                    Player.localPlayer().defense = packet.stream.readShort();
                    // The map byte indexes mapTypes.
                    Player.localPlayer().map = GameData.mapTypes[packet.stream.readByte()];
                    Player.localPlayer().speed = packet.stream.readShort();
                    Player.localPlayer().stats[0] = packet.stream.readShort();
                    Player.localPlayer().stats[1] = packet.stream.readShort();
                    Player.localPlayer().stats[2] = packet.stream.readShort();
                    Player.localPlayer().stats[3] = packet.stream.readShort();
                    Player.localPlayer().stamina = packet.stream.readShort();
                    Player.localPlayer().skills.removeAllElements();
                    Player.localPlayer().skillBar.removeAllElements();
                    // The skills are rebuilt, and the first skill becomes the selected one when
                    // none is selected yet.
                    byte skillCount = packet.stream.readByte();
                    for (byte i = 0; i < skillCount; i++) {
                        SkillLevel skill = SkillRegistry.find(packet.stream.readShort());
                        if (Player.localPlayer().selectedSkill == null) {
                            Player.localPlayer().selectedSkill = skill;
                        }
                        Player.localPlayer().skills.addElement(skill);
                        // A skill joins the skill bar when its group is 1 to 4 and it either has
                        // maxLevel 0 or has points. A skill in slot 0 also sends the value 0.
                        if ((skill.def.group == 1 || skill.def.group == 4 || skill.def.group == 2 || skill.def.group == 3) && (skill.def.maxLevel == 0 || (skill.def.maxLevel > 0 && skill.point > 0))) {
                            if (skill.def.slot == 0) {
                                PacketSender.getInstance().sendShortValue(0);
                            }
                            Player.localPlayer().skillBar.addElement(skill);
                        }
                    }
                    GameData.refreshScreen();
                    GameData.updateMap();
                    Player.localPlayer().gold = packet.stream.readInt();
                    Player.localPlayer().yen = packet.stream.readInt();
                    Player.localPlayer().score = packet.stream.readInt();
                    // The card array size is an unsigned byte.
                    Player.localPlayer().cards = new Card[packet.stream.readUnsignedByte()];
                    // Both totals are reset and then rebuilt as the sum of the counts of items
                    // in categories 16 and 17.
                    GameData.silver = 0;
                    GameData.gold = 0;
                    for (int i = 0; i < Player.localPlayer().cards.length; i++) {
                        short itemDefId = packet.stream.readShort();
                        // -1 leaves the slot empty and reads nothing more for it, and the level
                        // byte follows only when hasCount holds.
                        if (itemDefId != -1) {
                            Player.localPlayer().cards[i] = new Card();
                            Player.localPlayer().cards[i].kind = 3;
                            Player.localPlayer().cards[i].slot = i;
                            Player.localPlayer().cards[i].def = ItemRegistry.find(itemDefId);
                            Player.localPlayer().cards[i].equipped = packet.stream.readBoolean();
                            if (Player.localPlayer().cards[i].hasCount()) {
                                Player.localPlayer().cards[i].level = packet.stream.readByte();
                            }
                            Player.localPlayer().cards[i].bound = packet.stream.readBoolean();
                            Player.localPlayer().cards[i].count = packet.stream.readShort();
                            if (Player.localPlayer().cards[i].def.category == 16) {
                                GameData.gold += Player.localPlayer().cards[i].count;
                            }
                            if (Player.localPlayer().cards[i].def.category == 17) {
                                GameData.silver += Player.localPlayer().cards[i].count;
                            }
                        }
                    }
                    // Exactly 16 entries are read. Each card is stored at the index given by its
                    // category, not at the loop index, so two entries with the same category overwrite
                    // each other.
                    Player.localPlayer().equipment = new Card[16];
                    try {
                        Player.localPlayer().initEquipment();
                        for (int i = 0; i < Player.localPlayer().equipment.length; i++) {
                            ItemDef def = ItemRegistry.find(packet.stream.readShort());
                            byte slot = def.category;
                            Player.localPlayer().equipment[slot] = new Card();
                            Player.localPlayer().equipment[slot].slot = slot;
                            Player.localPlayer().equipment[slot].kind = 5;
                            Player.localPlayer().equipment[slot].def = def;
                            Player.localPlayer().equipment[slot].equipped = true;
                            Player.localPlayer().equipment[slot].level = packet.stream.readByte();
                            Player.localPlayer().equipment[slot].durability = packet.stream.readByte();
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
                    // After the equipment the local player enters state 4.
                    Player.localPlayer().state = 4;
                    // hasVci is true only when checkName on the name plus a fixed suffix returns a
                    // positive value.
                    if (Command.checkName(Player.localPlayer().name + "vci") > 0) {
                        GameData.hasVci = true;
                        break;
                    }
                    GameData.hasVci = false;
                    break;
                case 1:
                    Display.logStep("SA13", 2);
                    // readStatus reads first. The skills are then emptied, and no skill stays
                    // selected.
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
                    // hp and mp are refilled to their maxima unless the state is 14 or 5.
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
                        // The selection follows the skill of the same definition into the new
                        // list, so a level change swaps in the new level object. If no match
                        // exists, the earlier object stays selected.
                        if (Player.localPlayer().selectedSkill == null) {
                            Player.localPlayer().selectedSkill = skill;
                        } else if (skill.def.equals(Player.localPlayer().selectedSkill.def)) {
                            Player.localPlayer().selectedSkill = skill;
                        }
                        Player.localPlayer().skills.addElement(skill);
                        if ((skill.def.group == 1 || skill.def.group == 4 || skill.def.group == 2 || skill.def.group == 3) && (skill.def.maxLevel == 0 || (skill.def.maxLevel > 0 && skill.point > 0))) {
                            if (skill.def.slot == 0) {
                                PacketSender.getInstance().sendShortValue(0);
                            }
                            Player.localPlayer().skillBar.addElement(skill);
                        }
                    }
                    GameData.refreshScreen();
                    // Focus, overlay and the pending selection are cleared before the redraw while
                    // a screen is open.
                    if (GameData.screenOpen) {
                        GameData.pendingSelection = -1;
                        GameData.currentScreen().focus = null;
                        GameData.currentScreen().overlay = null;
                        GameData.currentScreen().redraw();
                    }
                    break;
                case 3:     // Status update
                    Display.logStep("SA22", 2);
                    // Status, balance, stamina, speed and four stats are read in wire order, and
                    // the balance goes to setGold.
                    Player.localPlayer().readStatus(packet);
                    Player.localPlayer().balance = packet.stream.readLong();
                    GameData.setGold(Player.localPlayer().balance);
                    Player.localPlayer().stamina = packet.stream.readShort();
                    Player.localPlayer().speed = packet.stream.readShort();
                    Player.localPlayer().stats[0] = packet.stream.readShort();
                    Player.localPlayer().stats[1] = packet.stream.readShort();
                    Player.localPlayer().stats[2] = packet.stream.readShort();
                    Player.localPlayer().stats[3] = packet.stream.readShort();
                    break;
                case 4:     // Currencies update
                    Display.logStep("SA23", 2);
                    // Currencies, hp and mp are set from absolute values.
                    Player.localPlayer().gold = packet.stream.readInt();
                    Player.localPlayer().yen = packet.stream.readInt();
                    Player.localPlayer().score = packet.stream.readInt();
                    Player.localPlayer().hp = packet.stream.readUnsignedShort();
                    Player.localPlayer().mp = packet.stream.readUnsignedShort();
                    break;
                case 5:     // HP update
                    Display.logStep("SA24", 2);
                    Player.localPlayer().hp = packet.stream.readUnsignedShort();
                    // The HUD relayout runs only while no screen is open; case 6 does the same for
                    // mp.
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
                    // An existing player is read again by readPlayer; an unknown id reads nothing
                    // more.
                    Player player = GameData.findPlayer(packet.stream.readInt());
                    if (player != null) {
                        readPlayer(player, packet);
                    }
                    break;
                case 8:     // Entity HP update
                    Display.logStep("SA26", 2);
                    // Cases 8 to 14 and 62 each update a known player, and their fields are read
                    // only when the player is found.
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
                        // A hand item of -1 also calls unequipHand; head and body follow the same
                        // rule in the next two cases.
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
                        // hp, max hp and position are set, state becomes 1 and effect 20 plays on
                        // the player.
                        player9.hp = packet.stream.readUnsignedShort();
                        player9.maxHp = packet.stream.readUnsignedShort();
                        player9.x = packet.stream.readShort();
                        player9.y = packet.stream.readShort();
                        player9.state = 1;
                        Effects.playEffect(20, player9, 2);
                    }
                    break;
                case 16:    // Status + speed update
                    Display.logStep("SA15", 2);
                    // The same as case 2 but without skills: status, optional refill, speed and
                    // four stats.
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
                    // A deposit moves the amount from gold to yen; case 21 does the reverse. The
                    // client applies the amount as given, without checking any balance.
                    Player.localPlayer().gold -= depositAmount;
                    Player.localPlayer().yen += depositAmount;
                    break;
                case 21:    // Bank withdraw
                    Display.logStep("SA19", 2);
                    int withdrawAmount = packet.stream.readInt();
                    Player.localPlayer().yen -= withdrawAmount;
                    Player.localPlayer().gold += withdrawAmount;
                    break;
                case 23:    // Learn skill
                    Display.logStep("SA20", 2);
                    // The card in the given slot is used up and the skill added; the skill bar
                    // follows the same rule as in case 0.
                    Player.localPlayer().cards[packet.stream.readByte()] = null;
                    SkillLevel newSkill = SkillRegistry.find(packet.stream.readShort());
                    Player.localPlayer().skills.addElement(newSkill);
                    if ((newSkill.def.group == 1 || newSkill.def.group == 4 || newSkill.def.group == 2 || newSkill.def.group == 3) && (newSkill.def.maxLevel == 0 || (newSkill.def.maxLevel > 0 && newSkill.point > 0))) {
                        if (newSkill.def.slot == 0) {
                            PacketSender.getInstance().sendShortValue(0);
                        }
                        Player.localPlayer().skillBar.addElement(newSkill);
                    }
                    GameData.refreshScreen();
                    // After the screen refresh, applySkill runs and the current screen is redrawn
                    // without focus or overlay.
                    GameData.applySkill(newSkill);
                    GameData.currentScreen().focus = null;
                    GameData.currentScreen().overlay = null;
                    GameData.currentScreen().redraw();
                    ChatBox.addMessage(Config.msgPrefix + " " + newSkill.def.displayName);
                    break;
                case 24:    // Buff start
                    Display.logStep("SA34", 2);
                    // The start time is the current time in seconds minus the elapsed seconds
                    // sent. Example: at 5000 s with 30 elapsed it starts at 4970.
                    Buff newBuff = new Buff(packet.stream.readByte(), (int) (System.currentTimeMillis() / 1000) - packet.stream.readInt(), packet.stream.readInt(), packet.stream.readShort());
                    Player.localPlayer().effects.addElement(newBuff);
                    if (!GameData.screenOpen) {
                        GameData.currentScreen().relayout();
                    }
                    // Type 7 adds to karma, 10 sets busy, and 11 and 12 set resting. Types 14, 2
                    // and 3 read two more shorts and move the player, and 14, 1 and 3 play effects
                    // for the buff's duration.
                    if (newBuff.coord.type == 7) {
                        Player.localPlayer().karma += newBuff.value;
                    } else if (newBuff.coord.type == 10) {
                        Player.busy = true;
                    } else if (newBuff.coord.type == 12 || newBuff.coord.type == 11) {
                        Player.localPlayer().resting = true;
                        Effects.playEffectAt(60, Player.localPlayer().x, Player.localPlayer().y, 1);
                    } else if (newBuff.coord.type == 14) {
                        Display.hideMenus();
                        Display.closeDialog();
                        Player.localPlayer().x = packet.stream.readShort();
                        Player.localPlayer().y = packet.stream.readShort();
                        Player.localPlayer().state = 1;
                        Player.localPlayer().sitting = true;
                        Effects.playEffectOn(76, Player.localPlayer(), newBuff.duration);
                    } else if (newBuff.coord.type == 1) {
                        Effects.playEffectOn(48, Player.localPlayer(), newBuff.duration);
                    } else if (newBuff.coord.type == 2) {
                        Display.hideMenus();
                        Display.closeDialog();
                        Player.localPlayer().x = packet.stream.readShort();
                        Player.localPlayer().y = packet.stream.readShort();
                        Player.localPlayer().state = 1;
                        Player.localPlayer().sitting = true;
                        Player.localPlayer().riding = true;
                    } else if (newBuff.coord.type == 3) {
                        Display.hideMenus();
                        Display.closeDialog();
                        Player.localPlayer().x = packet.stream.readShort();
                        Player.localPlayer().y = packet.stream.readShort();
                        Player.localPlayer().state = 1;
                        Player.busy = true;
                        Effects.playEffectOn(43, Player.localPlayer(), newBuff.duration);
                    }
                    break;
                case 25:    // Buff update
                    Display.logStep("SA35", 2);
                    // The update finds the first buff of the same type. Karma loses the old value
                    // and gains the new one. Example: old 5 and new 8 give a net gain of 3.
                    Coord coord = Buff.coords[packet.stream.readByte()];
                    for (int i = 0; i < Player.localPlayer().effects.size(); i++) {
                        Buff buff = (Buff) Player.localPlayer().effects.elementAt(i);
                        // If no buff matches, the time and value fields stay unread.
                        if (buff.coord.type == coord.type) {
                            if (buff.coord.type == 7) {
                                Player.localPlayer().karma -= buff.value;
                            }
                            buff.coord = coord;
                            buff.startTime = (int) (System.currentTimeMillis() / 1000) - packet.stream.readInt();
                            // The wire duration is divided by 1000 here, e.g. 15000 becomes 15.
                            // The Buff constructor divides case 24's duration by 1000
                            // the same way.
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
                    // Buffs end by column, not by type. currentBuff is reset after each miss, so
                    // it is null after the loop unless one matched.
                    byte effectColumn = packet.stream.readByte();
                    Buff currentBuff = null;
                    for (int i2 = 0; i2 < Player.localPlayer().effects.size(); i2++) {
                        currentBuff = (Buff) Player.localPlayer().effects.elementAt(i2);
                        if (currentBuff.coord.column == effectColumn) {
                            if (currentBuff.coord.type == 7) {
                                Player.localPlayer().karma -= currentBuff.value;
                            }
                            Player.localPlayer().effects.removeElementAt(i2);
                            break;
                        }
                        currentBuff = null;
                    }
                    if (currentBuff == null) {
                        break;
                    }
                    // Type-specific fields follow the column: types 0 and 12 carry hp and mp,
                    // types 4, 13 and 17 only hp, and the others nothing.
                    if (currentBuff.coord.type == 0 || currentBuff.coord.type == 12) {
                        System.out.println("trc: " + Player.localPlayer().hp);
                        Player.localPlayer().hp = packet.stream.readUnsignedShort();
                        Player.localPlayer().mp = packet.stream.readUnsignedShort();
                        System.out.println("sau: " + Player.localPlayer().hp);
                        if (currentBuff.coord.type == 0) {
                            ChatBox.addMessage(Config.msgNoAction);
                        } else {
                            Player.localPlayer().resting = false;
                            Effects.playEffectAt(60, Player.localPlayer().x, Player.localPlayer().y, 1);
                        }
                    } else if (currentBuff.coord.type == 4 || currentBuff.coord.type == 13 || currentBuff.coord.type == 17) {
                        System.out.println("trc: " + Player.localPlayer().hp);
                        Player.localPlayer().hp = packet.stream.readUnsignedShort();
                        System.out.println("sau: " + Player.localPlayer().hp);
                    } else if (currentBuff.coord.type == 11) {
                        Player.localPlayer().resting = false;
                        Effects.playEffectAt(60, Player.localPlayer().x, Player.localPlayer().y, 1);
                    } else if (currentBuff.coord.type == 14) {
                        Player.localPlayer().sitting = false;
                    } else if (currentBuff.coord.type == 2) {
                        Player.localPlayer().sitting = false;
                        Player.localPlayer().riding = false;
                        Effects.playEffectAt(77, Player.localPlayer().x, Player.localPlayer().y - 9, 1);
                    } else if (currentBuff.coord.type == 3) {
                        Player.busy = false;
                    }
                    break;
                case 27:    // Entity buff start
                    Display.logStep("SA344", 2);
                    // The same as case 24 for another player, without karma or busy; any failure
                    // is swallowed here.
                    try {
                        Player player10 = GameData.findPlayer(packet.stream.readInt());
                        if (player10 != null) {
                            Buff buff = new Buff(packet.stream.readByte(), (int) (System.currentTimeMillis() / 1000) - packet.stream.readInt(), packet.stream.readInt(), packet.stream.readShort());
                            player10.effects.addElement(buff);
                            if (buff.coord.type == 12 || buff.coord.type == 11) {
                                player10.resting = true;
                                Effects.playEffectAt(60, player10.x, player10.y, 1);
                            } else if (buff.coord.type == 14) {
                                player10.x = packet.stream.readShort();
                                player10.y = packet.stream.readShort();
                                player10.state = 1;
                                Effects.playEffectOn(76, player10, buff.duration);
                            } else if (buff.coord.type == 1) {
                                Effects.playEffectOn(48, player10, buff.duration);
                            } else if (buff.coord.type == 2) {
                                player10.x = packet.stream.readShort();
                                player10.y = packet.stream.readShort();
                                player10.state = 1;
                                player10.riding = true;
                            } else if (buff.coord.type == 3) {
                                player10.x = packet.stream.readShort();
                                player10.y = packet.stream.readShort();
                                player10.state = 1;
                                Effects.playEffectOn(43, player10, buff.duration);
                                // This break leaves the switch early, with the same effect as the
                                // break after the try.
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
                            // Buff updates for other players leave karma unchanged.
                            Coord buffCoord = Buff.coords[packet.stream.readByte()];
                            int i4 = 0;
                            while (true) {
                                if (i4 >= player11.effects.size()) {
                                    break;
                                }
                                Buff entityBuff = (Buff) player11.effects.elementAt(i4);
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
                        // Type 11 carries the new position as unsigned shorts.
                        byte effectColumn2 = packet.stream.readByte();
                        Buff currentBuff2 = null;
                        for (int i5 = 0; i5 < player12.effects.size(); i5++) {
                            Display.logStep("SA366x3k" + i5, 2);
                            currentBuff2 = (Buff) player12.effects.elementAt(i5);
                            if (currentBuff2.coord.column == effectColumn2) {
                                player12.effects.removeElementAt(i5);
                                break;
                            }
                            currentBuff2 = null;
                            Display.logStep("SA366x3i" + i5, 2);
                        }
                        Display.logStep("SA366x5", 2);
                        if (currentBuff2 != null) {
                            if (currentBuff2.coord.type == 0) {
                                Display.logStep("SA366x5a2", 2);
                                player12.hp = packet.stream.readUnsignedShort();
                                player12.mp = packet.stream.readUnsignedShort();
                            } else if (currentBuff2.coord.type == 11) {
                                player12.x = packet.stream.readUnsignedShort();
                                player12.y = packet.stream.readUnsignedShort();
                                player12.resting = false;
                                Effects.playEffectAt(60, player12.x, player12.y, 1);
                            } else if (currentBuff2.coord.type == 12) {
                                player12.hp = packet.stream.readUnsignedShort();
                                player12.mp = packet.stream.readUnsignedShort();
                                player12.resting = false;
                                Effects.playEffectAt(60, player12.x, player12.y, 1);
                            } else if (currentBuff2.coord.type == 4 || currentBuff2.coord.type == 13 || currentBuff2.coord.type == 17) {
                                player12.hp = packet.stream.readUnsignedShort();
                            } else if (currentBuff2.coord.type == 2) {
                                player12.riding = false;
                                Effects.playEffectAt(77, player12.x, player12.y - 9, 1);
                            }
                        }
                        Display.logStep("SA366x7", 2);
                        break;
                    }
                    break;
                case 30:    // Ping / latency
                    Display.logStep("SXX9", 2);
                    // pingTime stores the arrival time in whole seconds.
                    GameData.currentScreen().pingValue = packet.stream.readInt();
                    System.out.println(GameData.currentScreen().pingValue);
                    GameData.currentScreen().pingTime = (int) (System.currentTimeMillis() / 1000);
                    break;
                case 31:    // Monster state
                    Display.logStep("SY1", 2);
                    // The monster index is a signed byte into the monsters list.
                    Monster monster = (Monster) GameData.monsters.elementAt(packet.stream.readByte());
                    monster.state = packet.stream.readByte();
                    break;
                case 35:    // Direction change
                    Display.logStep("SY3", 2);
                    int facingId = packet.stream.readInt();
                    // The local player is matched by id before the list is searched.
                    Player facingPlayer = facingId == Player.localPlayer().id ? Player.localPlayer() : GameData.findPlayer(facingId);
                    if (facingPlayer != null) {
                        facingPlayer.facing = packet.stream.readByte();
                    }
                    break;
                case 36:    // Item bag size increase
                    Display.logStep("SY6", 2);
                    // The bag grows to the new size, and existing cards keep their slots. A
                    // smaller size throws during the copy. The next byte names the slot to clear.
                    Card[] bag = new Card[packet.stream.readUnsignedByte()];
                    for (int i6 = 0; i6 < Player.localPlayer().cards.length; i6++) {
                        bag[i6] = Player.localPlayer().cards[i6];
                    }
                    Player.localPlayer().cards = bag;
                    Player.localPlayer().cards[packet.stream.readUnsignedByte()] = null;
                    ChatBox.addMessage("Hành trang đã được mở rộng " + Player.localPlayer().cards.length + " ô");
                    break;
                case 37:    // Escort mission failed
                    Display.logStep("SY7", 2);
                    // Only the first monster in state 15 is returned to state 1. A reason other than
                    // 1 or 2 produces no message.
                    for (int i7 = 0; i7 < GameData.monsters.size(); i7++) {
                        Monster escorted = (Monster) GameData.monsters.elementAt(i7);
                        if (escorted.state == 15) {
                            escorted.state = 1;
                            break;
                        }
                    }
                    byte reason = packet.stream.readByte();
                    if (reason == 1) {
                        ChatBox.addMessage("Khoảng cách hộ tống quá xa, nhiệm vụ đã thất bại", 20, Fonts.defaultFont);
                    } else if (reason == 2) {
                        ChatBox.addMessage("Người hộ tống đã trọng thương, nhiệm vụ đã thất bại", 20, Fonts.defaultFont);
                    }
                    break;
                case 38:    // System message
                    Display.logStep("SY8", 2);
                    try {
                        ChatBox.addMessage(packet.stream.readUTF(), 20, Fonts.defaultFont);
                    } catch (Exception e4) {
                    }
                    DialogBox.close();
                    break;
                case 40:    // Record selected
                    Display.logStep("SY9", 2);
                    byte recordIndex = packet.stream.readByte();
                    PlayerRecord record = (PlayerRecord) GameData.records.elementAt(recordIndex);
                    // Swaps the chosen record with the first one. Example: [A, B, C] with index 2
                    // gives [C, B, A].
                    GameData.records.setElementAt(GameData.records.elementAt(0), recordIndex);
                    GameData.records.setElementAt(record, 0);
                    GameData.currentScreen().reorderRecords();
                    ChatBox.addMessage(record.name + Config.msgRecordSuffix, 20, Fonts.defaultFont);
                    break;
                case 41:
                    Display.logStep("SYA1", 2);
                    // Clearing the records also reorders the screen's view and posts a message.
                    GameData.records.removeAllElements();
                    GameData.currentScreen().reorderRecords();
                    ChatBox.addMessage(Config.msgRecordsCleared, 20, Fonts.defaultFont);
                    break;
                case 42:
                    Display.logStep("SYA2", 2);
                    GameData.contacts.removeAllElements();
                    // Entries are read until the stream runs out
                    try {
                        while (true) {
                            GameData.contacts.addElement(new NameEntry(packet.stream.readUTF(), packet.stream.readByte()));
                        }
                    } catch (Exception e5) {
                    }
                    break;
                case 43:
                    Display.logStep("SYA3", 2);
                    // Blacklist names run to the end of the data, like the contacts in the case
                    // before.
                    GameData.blacklist.removeAllElements();
                    try {
                        while (true) {
                            GameData.blacklist.addElement(new NameEntry(packet.stream.readUTF()));
                        }
                    } catch (Exception e6) {
                    }
                    break;
                case 44:    // Remove entry from friend list
                    Display.logStep("SYA4", 2);
                    String removedFriend = packet.stream.readUTF();
                    for (int i8 = 0; i8 < GameData.contacts.size(); i8++) {
                        if (((NameEntry) GameData.contacts.elementAt(i8)).name.equals(removedFriend)) {
                            // The selection resets to 0 only when an entry is removed.
                            GameData.pendingSelection = 0;
                            GameData.contacts.removeElementAt(i8);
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
                    // A mode change drops any pending action.
                    Player.localPlayer().pendingAction = null;
                    break;
                case 47:    // Equipment removed
                    Player.localPlayer().equipment[packet.stream.readByte()] = null;
                    break;
                case 49:    // Play effect id
                    Display.logStep("SY4", 2);
                    Effects.playEffectAt(packet.stream.readShort(), Player.localPlayer().x, Player.localPlayer().y, 1);
                    break;
                case 50:    // Roster list update
                    Display.logStep("SY5", 2);
                    try {
                        // Roster entries are read until the data ends, and the screen update sits
                        // in the catch, so it runs once reading stops.
                        GameData.roster.removeAllElements();
                        while (true) {
                            GameData.roster.addElement(new PlayerRecord(packet.stream.readByte(), packet.stream.readUnsignedByte(), packet.stream.readUTF(), packet.stream.readByte()));
                        }
                    } catch (Exception e7) {
                        GameData.currentScreen().updateRoster();
                    }
                    break;
                // Sets the flag of the first record; with an empty list the call throws and
                // nothing changes.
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
                    // Effect 67 plays at the bubble's position.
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
                    // offset; with y 200 and height 30, it starts at y 160.
                    GameData.showFloatText("+" + addGold, Player.localPlayer().x, (Player.localPlayer().y - Player.localPlayer().height) - 10, 0, -2, 6);
                    ChatBox.addMessage(Config.msgGoldGained + " " + addGold + " " + Config.msgGoldUnit, 20, Fonts.defaultFont);
                    break;
                case 58:    // Bubble above the local player
                    Display.logStep("SY42222EE", 2);
                    byte textIndex = packet.stream.readByte();
                    // A positive index puts a new bubble 40 units above the player with duration
                    // 5; zero or a negative index removes the bubble.
                    if (textIndex > 0) {
                        short bubbleX = (short) Player.localPlayer().x;
                        short bubbleY = (short) (Player.localPlayer().y - 40);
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
                            short bubbleX2 = (short) player13.x;
                            short bubbleY2 = (short) (player13.y - 40);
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
                    // The length is checked against the bytes still available, so a negative or
                    // oversized length reads no data.
                    if (saveLength < 0 || saveLength > packet.stream.available()) {
                        break;
                    }
                    byte[] saveData = new byte[saveLength];
                    packet.stream.read(saveData);
                    // An empty blob is passed on as null.
                    if (saveData.length == 0) {
                        saveData = null;
                    }
                    // Only the three known keys load the data; any other key is read and dropped.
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
                        player14.power = packet.stream.readShort();
                    }
                    break;
                case 63:    // Entity bubble by id
                    Display.logStep("SA3001", 2);
                    Integer entityId = new Integer(packet.stream.readInt());
                    Player player15 = GameData.findPlayer(entityId);
                    if (player15 != null) {
                        // The player's name and a formatted label make the bubble text, and the
                        // command tagged 88830 carries the boxed id.
                        Display.showBubble(player15.name + " " + Config.formatText(Config.labelFormat, packet.stream.readUTF()), 88830, entityId, 88811, null);
                        break;
                    }
                    break;
                case 64:    // Entity name/tag update
                    Display.logStep("SA3001", 2);
                    int nameEntityId = packet.stream.readInt();
                    // For another player the lookup result is used directly, so an unknown id
                    // throws and ends the packet.
                    if (Player.localPlayer().id == nameEntityId) {
                        Player.localPlayer().clanName = packet.stream.readUTF();
                        Player.localPlayer().clanRank = packet.stream.readByte();
                        Player.localPlayer().setAnimation(21);
                    } else {
                        Player player16 = GameData.findPlayer(nameEntityId);
                        player16.clanName = packet.stream.readUTF();
                        player16.clanRank = packet.stream.readByte();
                    }
                    break;
                case 65:    // Server-triggered bubble
                    Display.logStep("SA30021", 2);
                    // Without hasVci the id is left unread.
                    if (GameData.hasVci) {
                        Integer bubbleEntityId = new Integer(packet.stream.readInt());
                        Player bubbleEntity = GameData.findPlayer(bubbleEntityId);
                        if (bubbleEntity != null) {
                            Display.showBubble(bubbleEntity.name + " " + Config.msgNameLabel, 88831, bubbleEntityId, 88811, null);
                            break;
                        }
                    }
                    break;
            }
        } catch (Exception e8) {
        } finally {
            // Release runs after any outcome, and exceptions from the cases above have already
            // been swallowed.
            if (packet != null) {
                packet.release();
            }
        }
    }



    /**
     * Decodes one player's look, equipment, position and buffs from packet.input in a fixed order.
     * Returns true after a full read, whether or not a record matched, and false on any exception,
     * leaving the fields read so far on the player.
     */
    private static boolean readPlayer(Player player, Packet packet) {
        try {
            player.clanName = packet.input.readUTF();
            // The clan rank byte is present only when the clan name is non-empty.
            if(!player.clanName.equals(""))
                player.clanRank = packet.input.readByte();
            player.resting = packet.input.readBoolean();
            player.appearance = packet.input.readByte();
            // The byte indexes hairStyles; an index out of range throws, and the method returns
            // false.
            player.hairStyle = GameData.hairStyles[packet.input.readByte()];
            player.level = packet.input.readByte();
            player.power = packet.input.readShort();
            player.name = packet.input.readUTF();
            player.hp = packet.input.readUnsignedShort();
            player.maxHp = packet.input.readUnsignedShort();
            player.direction = packet.input.readByte();
            player.handItem = packet.input.readShort();
            player.headItem = packet.input.readShort();
            player.bodyItem = packet.input.readShort();
            // Item ids of -1 reset the matching slot through the resetSlot helpers, which run
            // after all three ids are read.
            byte bubbleId = packet.input.readByte();
            if(player.handItem == -1)
                player.resetSlot1();
            if(player.headItem == -1)
                player.resetSlot2();
            if(player.bodyItem == -1)
                player.resetSlot3();
            if(bubbleId == -1) {
                player.bubble = null;
            } else {
                // the bubble is placed at the position held before the new coordinates are read
                short bubbleX = (short)player.x;
                short bubbleY = (short)(player.y - 40);
                player.bubble = new Bubble((byte)-1, false, false, false, false, false, bubbleId, 1, 0, (byte)0, 0, bubbleX, bubbleY, (byte)4, (byte)0);
                player.bubble.duration = 5;
            }
            player.x = packet.input.readShort();
            player.y = packet.input.readShort();
            player.destX = packet.input.readShort();
            player.destY = packet.input.readShort();
            byte buffCount = packet.input.readByte();
            // Buffs are appended to the existing list. A negative count adds none.
            for(int i = 0; i < buffCount; ++i) {
                Buff buff = new Buff(packet.input.readByte(), packet.input.readInt(), packet.input.readInt(), packet.input.readShort());
                player.effects.addElement(buff);
                // Buff types 11 and 12 force resting on, whatever the packet's flag said.
                if(buff.coord.type == 12 || buff.coord.type == 11)
                    player.resting = true;
            }
            // Effect 60 plays only for players who are not resting, counting those made resting by
            // the buffs just read.
            if(!player.resting)
                Effects.play(60, player, 1);
            // A player at 0 hp is put in state 14, and the session refreshes.
            if(player.hp == 0) {
                player.state = 14;
                GameData.getInstance().refresh();
            }
            if(player.id == -Player.getLocalPlayer().id) {
                for(int i = 0; i < GameData.monsters.size(); ++i) {
                    Monster monster = (Monster)GameData.monsters.elementAt(i);
                    if(monster.owner.ownerName.equals(player.name)) {
                        monster.state = 15;
                        monster.ownerName = null;
                        break;
                    }
                }
            }
            // The first record with this id is pointed at the player object; later matches are
            // left alone.
            for(int i = 0; i < GameData.records.size(); ++i) {
                PlayerRecord record = (PlayerRecord)GameData.records.elementAt(i);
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


    /**
     * Reads the item tables: a version byte, the item types, then a short count of definitions
     * whose ids are their positions. The definitions are added to the registry in order.
     */
    private static void readItemDefs(final DataInputStream stream) throws IOException {
        GameData.clientItemVersion = stream.readByte();
        GameState.session().itemTypes = new ItemType[stream.readByte()];
        for (int i = 0; i < GameState.session().itemTypes.length; ++i) {
            GameState.session().itemTypes[i] = new ItemType();
            GameState.session().itemTypes[i].index = i;
            GameState.session().itemTypes[i].name = stream.readUTF();
            GameState.session().itemTypes[i].kind = stream.readByte();
        }
        // n and j are both shorts, and each definition's fields are read left to right as
        // constructor arguments.
        for (short n = stream.readShort(), j = 0; j < n; ++j) {
            ItemRegistry.add(new ItemDef(j, stream.readByte(), stream.readByte(), stream.readUTF(), stream
                    .readUTF(), stream.readByte(), stream.readShort(), stream.readShort(), stream
                    .readBoolean()));
        }
    }

    /**
     * Reads a version, the option names, then maps of templates, each with levels and their
     * options. Options refer to an entry of nameEntries by byte, so the names must come first in
     * the stream, as they do.
     */
    private static void readSkillTrees(final DataInputStream stream) throws IOException {
        GameData.clientSkillVersion = stream.readByte();
        GameState.session().nameEntries = new OptionName[stream.readByte()];
        for (int i = 0; i < GameState.session().nameEntries.length; ++i) {
            GameState.session().nameEntries[i] = new OptionName();
            // The result of this call is unused.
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
                GameState.maps[j].templates[k].slot = stream.readByte();
                GameState.maps[j].templates[k].displayName = stream.readUTF();
                GameState.maps[j].templates[k].maxLevel = stream.readByte();
                GameState.maps[j].templates[k].group = stream.readByte();
                GameState.maps[j].templates[k].iconId = stream.readShort();
                // narrower wrap width on small screens
                GameState.maps[j].templates[k].descriptionLines = Fonts.regular.wrap(
                        stream.readUTF(),
                        Display.screenWidth == 128 || Display.screenHeight <= 208 ? 100
                               : 150);
                // The wrap above uses 100 on a 128-wide or 208-high screen and 150 on, for
                // example, a 240 by 320 one; the count of levels follows the description.
                GameState.maps[j].templates[k].levels = new SkillLevel[stream.readByte()];
                for (int l = 0; l < GameState.maps[j].templates[k].levels.length; ++l) {
                    GameState.maps[j].templates[k].levels[l] = new SkillLevel();
                    GameState.maps[j].templates[k].levels[l].id = stream.readShort();
                    // Each level points back to its template and is registered in SkillRegistry,
                    // where the handlers look skills up by id.
                    GameState.maps[j].templates[k].levels[l].def = GameState.maps[j].templates[k];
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
                        GameState.maps[j].templates[k].levels[l].options[n].template = GameState.session().nameEntries[stream
                                .readByte()];
                    }
                    SkillRegistry.add(GameState.maps[j].templates[k].levels[l]);
                }
            }
        }
    }

    private static void readTextTables(final DataInputStream stream) throws IOException {
        // Reads a version, the zone strings, the monster area templates with their jagged dialog
        // arrays, then the bubble templates. loadZone indexes Bubble.templates, so this must run
        // before any zone is loaded.
        GameData.clientMapVersion = stream.readByte();
        Zone.strings = new String[stream.readByte()];
        for (int i = 0; i < Zone.strings.length; ++i) {
            Zone.strings[i] = stream.readUTF();
        }
        Monster.areas = new AreaTemplate[stream.readByte()];
        for (byte j = 0; j < Monster.areas.length; ++j) {
            Monster.areas[j] = new AreaTemplate();
            Monster.areas[j].id = j;
            Monster.areas[j].name = stream.readUTF();
            Monster.areas[j].level = stream.readShort();
            Monster.areas[j].hp = stream.readShort();
            Monster.areas[j].range = stream.readShort();
            // Each area has a count of dialogs, and each dialog has its own count of strings.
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

    /**
     * Reads the graphics blob: a version, five named resource blobs, sprite data with a mask byte
     * per data byte, a run of int tables, and the buff coordinates the buff handlers index. Each
     * count is a signed byte, so a count above 127 throws.
     */
    private static void readGraphicsData(final DataInputStream stream) throws IOException {
        GameData.clientDataVersion = stream.readByte();
        Resources.put("nj_arrow", ByteReader.readBlob(stream));
        Resources.put("nj_effect", ByteReader.readBlob(stream));
        Resources.put("nj_image", ByteReader.readBlob(stream));
        Resources.put("nj_part", ByteReader.readBlob(stream));
        Resources.put("nj_skill", ByteReader.readBlob(stream));
        GameState.spriteData = new byte[stream.readByte()][];
        GameState.spriteMasks = new byte[GameState.spriteData.length][];
        for (int i = 0; i < GameState.spriteData.length; ++i) {
            GameState.spriteData[i] = new byte[stream.readByte()];
            GameState.spriteMasks[i] = new byte[GameState.spriteData[i].length];
            // Data and mask bytes are interleaved, one of each per step.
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
        Buff.coords = new Coord[stream.readByte()];
        for (int n10 = 0; n10 < Buff.coords.length; ++n10) {
            Buff.coords[n10] = new Coord();
            Buff.coords[n10].column = stream.readByte();
            Buff.coords[n10].type = stream.readByte();
            // A string between the type and the count is read and dropped.
            stream.readUTF();
            Buff.coords[n10].count = stream.readShort();
        }
    }

    /**
     * Returns null when the bytes cannot be decoded or are null, so callers store null images
     * instead of failing.
     */
    private static Image createImage(final byte[] bytes) {
        try {
            return Image.createImage(bytes, 0, bytes.length);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Decodes the zone body from message.reader: start position, rectangles, bubbles, ground
     * objects, monsters and regions, then runs the zone setup. It runs on the -24 packet either at
     * once or, when the map came from the server, after the tile packet.
     */
    private static void loadZone(final Packet message) {
        try {
            Display.trace("SA75x2", 2);
            Player.current();
            // The start point and the current position are set from the same short.
            Player.current().x = Player.current().startX = message.reader
                    .readShort();
            Display.trace("SA75x3", 2);
            Player.current();
            Player.current().y = Player.current().startY = message.reader
                    .readShort();
            Display.trace("SA75x4", 2);
            // Each count in this method is a signed byte.
            for (int i = message.reader.readByte(), n = 0; n < i; ++n) {
                Zone.rects.addElement(new Rect(message.reader.readShort(), message.reader.readShort(),
                        message.reader.readShort(), message.reader.readShort()));
            }
            Display.trace("SA75x5", 2);
            for (int j = message.reader.readByte(), k = 0; k < j; ++k) {
                Bubble bubble = new Bubble((byte) k, message.reader.readBoolean(),
                        message.reader.readBoolean(), message.reader.readBoolean(),
                        message.reader.readBoolean(), message.reader.readBoolean(),
                        message.reader.readByte(), message.reader.readByte(),
                        message.reader.readInt(), message.reader.readByte(),
                        message.reader.readInt(), message.reader.readShort(),
                        message.reader.readShort(), message.reader.readByte(),
                        message.reader.readByte());
                // A flag follows the fifteen constructor fields.
                bubble.flag = message.reader.readBoolean();
                // Bubble.templates must already be loaded by readTextTables, since questIndex
                // indexes it.
                if (Bubble.templates[bubble.questIndex].type != 0) {
                    // For bubbles whose template type is non-zero, every third index faces left
                    // and x shifts by 10 minus the index mod 20. Example: index 3 gets dir -1 and
                    // x plus 7; index 25 gets dir 1 and x plus 5.
                    if (k % 3 == 0) {
                        bubble.dir = -1;
                    } else {
                        bubble.dir = 1;
                    }
                    bubble.x += 10 - k % 20;
                }
                GameState.bubbles.addElement(bubble);
            }
            // The count is a signed byte. A value above 127 is negative, and the loop then adds no
            // ground objects.
            byte objectCount = message.reader.readByte();
            while (objectCount-- > 0) {
                GameState.readers.addElement(new ByteReader(message.reader
                        .readUTF(), message.reader.readShort(), message.reader.readShort()));
            }
            Display.trace("SA75x6", 2);
            for (int i = message.reader.readByte(), n = 0; n < i; ++n) {
                GameState.monsters.addElement(new Monster(message.reader
                        .readByte(), message.reader.readShort(), message.reader.readShort(),
                        message.reader.readByte()));
            }
            Display.trace("SA75x7", 2);
            for (int j = message.reader.readByte(), k = 0; k < j; ++k) {
                final Region region = new Region(message.reader
                        .readShort(), message.reader.readShort(), message.reader.readShort(),
                        message.reader.readShort());
                // A region whose id is already listed is skipped, so regions kept from before the
                // zone change are not doubled.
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
            Display.trace("SA75x8", 2);
            // This point is reached only when every read above succeeds. After a failure the catch
            // below clears the busy flag and the player's state.
            GameState.setBusy(false);
            // Zone.setMode is called again with the current mode.
            Zone.setMode(Zone.mode);
            Player.current().state = 0;
            // The player starts in state 0 facing 4.
            Player.current().facing = 4;
            GameState.session().refresh();
            Display.setPlatform(Zone.themeId);
            Player.hasSpecial = false;
            // The flag becomes true if any buff's template has type 10. The scan stops at
            // the first match.
            for (int n4 = 0; n4 < Player.current().effects.size(); ++n4) {
                if (((Buff) Player.current().effects.elementAt(n4)).coord.type == 10) {
                    Player.hasSpecial = true;
                    break;
                }
            }
            Player.busy = false;
            Display.flush();
            Display.clearBuffer();
            GameState.session().loadCache();
            Notice.close();
            // The notice shows the zone title and a label with the zone number, with the value 30.
            Notice.show(Zone.zoneTitle, "Khu v\u1ef1c " + Zone.zoneNumber, 30);
            // Storage is saved once the new zone has been set up.
            Storage.save();
            Display.present();
            // Display.dirty is cleared after the present call.
            Display.dirty = false;
            Display.trace("SA75x9", 2);
        } catch (Exception e) {
            e.printStackTrace();
            // On failure only the busy flag and the player's state are reset; the zone stays
            // partly loaded.
            GameState.setBusy(false);
            Player.current().state = 0;
            return;
        }
    }
}
