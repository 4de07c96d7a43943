import java.util.Vector;

public final class GameController {
	
	/** This instance. */
	static GameController instance;
	
	/** Display the "server busy" message. */
	public static void showServerBusyMessage(){
		Display.showMessage("Máy chủ này đang bảo trì hoặc quá tải. Vui lòng thử lại sau hoặc chọn máy chủ khác.", 8884);
	}
	
	private Packet pendingMessage;

	/**
	 * Packet layout: unsigned-byte card ID, long stamp, int amount, byte level, then (byte, short)
	 * item entries up to the end of the packet.
	 */
	private static void readItemState(Packet packet){
		try{
			int id = packet.reader.readUnsignedByte();//item card ID
			
			// The ID is read unsigned, 0 to 255. If it falls outside the array, the exception is
			// printed at the outer catch and the card is left unchanged.
			Card c = GameData.state.cards[id];//get the corresponding card
			c.stamp = packet.reader.readLong();
			c.amount = packet.reader.readInt();
			c.level = packet.reader.readByte();
			// The list is replaced, not appended to, so with no entries after the level the card
			// ends up with an empty list.
			c.items = new Vector();

			//read item entries until the stream runs out
			try{
				// The loop ends only when a read throws, so item entries must be the last data in
				// the packet. Any failure ends it quietly and keeps the entries already added.
				while (true){
					    c.items.addElement(new ItemStack(
					    	packet.reader.readByte(),
					    	packet.reader.readShort()));
				    }
			}catch (Exception ignore){}
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	private static void readItemInfo(Packet packet){
		try{
			Card c = null; Card[]cup = null;
			
			int type = packet.reader.readByte();//get item type
			int id = packet.reader.readUnsignedByte();//get item card ID
			
			switch (type){

				case 2:

					cup = GameData.cardsOfType2;
					c = cup[id];
					
				break; case 3:
	
					//first, look in the player's own cards
					c = Player.getPlayer().cardsOfType3[id];
					if (c != null) break;
					
					//then check the single card slots; the later match wins
					if (GameData.pendingCard != null && GameData.pendingCard.id == id){
						c = GameData.pendingCard;
					}
					// Runs only when the player had no match. If both slots match, cardSlotA is
					// checked second and wins.
					if (GameData.cardSlotA != null && GameData.cardSlotA.id == id){
						c = GameData.cardSlotA;
					}
					
					//then search the card lists
					if (c == null && GameData.extraCards != null){
						for (int i = 0; i < GameData.extraCards.length; i++){
							if (GameData.extraCards[i] != null && GameData.extraCards[i].id == id){
								c = GameData.extraCards[i];
								break;
							}
						}
					}
					if (c == null && GameData.auxCards != null){
						for (int i = 0; i < GameData.auxCards.length; i++){
							if (GameData.auxCards[i] != null && GameData.auxCards[i].id == id){
								c = GameData.auxCards[i];
								break;
							}
						}
					}
					if (c == null && GameData.bonusCards != null){
						for (int i = 0; i < GameData.bonusCards.length; i++){
							if (GameData.bonusCards[i] != null && GameData.bonusCards[i].id == id){
								c = GameData.bonusCards[i];
								break;
							}
						}
					}
					
				break; case 4:

					cup = Player.getPlayer().handCards;
					c = cup[id];
					
				break; case 5:

					cup = Player.getPlayer().cards;
					c = cup[id];
					
				break; case 6:

					cup = GameData.cardsOfType6;
					c = cup[id];
					
				break; case 7:

					cup = GameData.cardsOfType7;
					c = cup[id];
					
				break; case 8:

					cup = GameData.cardsOfType8;
					c = cup[id];
					
				break; case 9:

					cup = GameData.cardsOfType9;
					c = cup[id];
					
				break; case 14:
	
					cup = GameData.cardsOfType14;
					c = cup[id];
					
				break; case 15:
	
					cup = GameData.cardsOfType15;
					c = cup[id];
					
				break; case 16:

					cup = GameData.cardsOfType16;
					c = cup[id];
					
				break; case 17:

					cup = GameData.cardsOfType17;
					c = cup[id];
					
				break; case 18:
	
					cup = GameData.cardsOfType18;
					c = cup[id];
					
				break; case 19:
	
					cup = GameData.cardsOfType19;
					c = cup[id];
					
				break; case 20:

					cup = GameData.cardsOfType20;
					c = cup[id];
					
				break; case 21:
	
					cup = GameData.cardsOfType21;
					c = cup[id];
					
				break; case 22:

					cup = GameData.cardsOfType22;
					c = cup[id];
					
				break; case 23:

					cup = GameData.cardsOfType23;
					c = cup[id];
					
				break; case 24:

					cup = GameData.cardsOfType24;
					c = cup[id];
					
				break; case 25:

					cup = GameData.cardsOfType25;
					c = cup[id];
					
				break; case 26:

					cup = GameData.cardsOfType26;
					c = cup[id];
					
				break; case 27:

					cup = GameData.cardsOfType27;
					c = cup[id];

				break; case 28:

					cup = GameData.cardsOfType28;
					c = cup[id];
					
				break; case 29:

					cup = GameData.cardsOfType29;
					c = cup[id];
					
				break; case 30:

					cup = GameData.cardsOfType30;
					c = cup[id];
					
				break; case 32:
	
					cup = GameData.cardsOfType32;
					c = cup[id];
					
				break; default:
				break;
			}
			
			// Read order follows the packet: stamp, then either one int or three ints, then items
			// or an image block.
			c.stamp = packet.reader.readLong();
			
			// Checked before the value flags, so a card that also has values reads only the
			// amount.
			if (c.hasAmount()){//a quantity-based card
				
				c.amount = packet.reader.readInt();
				
			}else if (c.hasValueD() || c.hasValueE() || c.hasValueF() || c.hasValueG() || c.hasValueH()){

				c.param1 = packet.reader.readInt();//first param
				c.param2 = packet.reader.readInt();//second param
				c.param3 = packet.reader.readInt();//third param
			}
			
			if (c.hasItems()){//a composite card: get internal composition
				
				c.level = packet.reader.readByte();//get card level
				c.items = new Vector();//renew card composition

				//read item entries until the stream runs out
				try{
					while (true){
						    c.items.addElement(new ItemStack(
						    	packet.reader.readByte(),
						    	packet.reader.readShort()));
					    }
				}catch (Exception ignore){}
			}else{
				
				// Only these three codes read an image block. Other non-composite cards read
				// nothing more.
				if (c.kind.code == 233){
					c.image = createImage(DataBlock.readBlock(packet));
				}else if (c.kind.code == 234){
					c.image = createImage(DataBlock.readBlock(packet));
				}else if (c.kind.code == 235){
					c.image = createImage(DataBlock.readBlock(packet));
				}
			}
			
			//refresh the player's cards
			if (type == 5){
				Player.getPlayer().refresh();
			}
		}catch (Exception e){
			e.printStackTrace();
			System.out.println("Controller.requestItemInfo()");
		}
	}

}
