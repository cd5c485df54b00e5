import javax.microedition.lcdui.Graphics;

public final class Renderer {
	
	static final int[] getDataSlot(Sprite3 s, int key) {
		for (int i = 0; i < 4; i++) {
			// Zeroed first so a null sprite yields all zeros; the array is shared and reused.
			GameCanvas.boundsBuf[i] = 0;
		}
		
		if (s != null) {
			s.getBounds(GameCanvas.boundsBuf, key, 0, 0, 0);
		}
		
		return GameCanvas.boundsBuf;
	}
	
	static final void releaseDataSlot(Sprite3 s, int i) {
		if ((s.slotMaps != null) && (i < s.slotMaps.length)) {
			s.slotMaps[i] = null;
			s.slotMask &= ~(1 << i);
		}
	}
	
	static final void removeItemFromMap(byte[][] layout, Sprite3 s, int slot) {
		for (int i = 0; i < s.slotCount; i++) {
			if (slot < s.slotFlags.length) {
				if ((s.slotFlags[slot] & 2) != 0) {
					if (s.slotItems[slot][i] != null) {
						boolean unused = true;
						for (int j = 0; j < layout.length; j++) {
							if (layout[j][slot] >= 0) {
								for (int k = 0; k < s.keys.length; k++) {
									int index = (s.keys[k] & 0xff) | (((s.keyMasks[k] & 0xff) & 192) << 2);
									
									if (s.slotMaps[j] != null) {
										index = s.slotMaps[j][index];
									}
									
									if (i == index) {
										unused = false;
										break;
									}
								}
								
								if (!unused) {
									break;
								}
							}
						}
						
						if (unused) {
							if ((s.slotFlags[slot] & 2) != 0) {
								s.slotItems[slot][i] = null;
							} else {
								((Object[])((Object[])s.slotItems[slot]))[i] = null;
							}
							
							for (int j = 0; j < layout.length; j++) {
								if (layout[j][slot] == -2) {
									layout[j][slot] = -1;
								}
							}
						}
					}
				} else {
					if ((s.slotFlags[slot] & 4) != 0) {
					}
				}
			}
		}
	}
	
	static final boolean isSlotSet(Sprite3 s, int slot) {
		boolean exists = false;
		// 1<<slot uses only the low 5 bits of slot.
		if ((s != null) && (s.slotMaps != null) && (slot < s.slotMaps.length)) {
			exists = (s.slotMaps[slot] != null) || ((s.slotMask & (1 << slot)) != 0);
		}
		return exists;
	}
	
	static final int getVarValue(Sprite3 s, int index, int subIndex) {
		return s.table[s.params[2]];
	}
	
	static final int extractBits(int data, int mask) {
		// shift is the lowest set bit of mask, e.g. 0x1400 under 7<<10 gives 5. A mask with bit 31
		// sign-extends.
		int shift=0;
		while ((shift <32)&& ((mask & (1 << shift))==0)) 
			shift++;
		int value=data & mask;			
		return  value>>shift;
	}
	
	static final int insertBits(int data, int mask, int value) {
		int shift=0;
		while ((shift <32)&& ((mask & (1 << shift))==0)) 
			shift++;
		data&=~mask;
		// Bits past the mask are dropped, e.g. 9 into 7<<10 stores 1.
		value<<=shift;
		value&=mask;
		return data|=value;
	}
	
	private static final void loadSineTab() {
		GameCanvas.loadResource("/m12");
		byte[] src = GameCanvas.readSegmentData(0);
		GameCanvas.itemIds = new short[181];
		
		for (int i = 0; i < 181; i++) {
			GameCanvas.itemIds[i] = readShort(src, i << 1);
		}
	}
	
	static final int sine(int angle) {
		// Java's % keeps the dividend's sign, so -30 becomes 330, which reads entry 30.
		int n = angle % 360;
		if (n < 0) {
			n += 360;
		}
		
		// Only 0..180 is stored (181 entries); larger angles read the mirror entry 360-n.
		if (n <= 180) {
			return GameCanvas.itemIds[n];
		}
		return GameCanvas.itemIds[360 - n];
	}
	
	// Fixed-point square root by Newton iteration
	static final int fixedSqrt(int val, boolean lowCutoff) {
		int v;
		if (lowCutoff) {
			v = val << 16;
		} else {
			v = val;
		}
		// Newton iteration on 16.16 values: result=(result+v*65536/result)/2. With lowCutoff val
		// is an integer and the result has 14 fraction bits, e.g. val=4 gives 2.0 in 16.16, then
		// 32768. Zero input stays nonzero (32 after the shift), so callers can divide by it.
		int result = (v + 65536) >> 1;
		
		int i = 8;
		do {
			result = (int)((result + (((long)v << 32) / result >> 16)) >> 1);
		} while  (--i != 0);
		
		if (lowCutoff) {
			result >>= 2;
		}
		return result;
	}

	// Constructs a fixed-point unit vector from val0 to val1 in X and Y
	// separately.
	static final int[] normalizedDelta(int val0x, int val0y, int val1x, int val1y, boolean normal) {
		GameCanvas.deltaBuf[0] = 0;
		GameCanvas.deltaBuf[1] = 0;
		
		//Calculate the magnitude of the unit vector
		int dx = val1x - val0x >> 14;	// Coordinate delta in X
		int dy = val1y - val0y >> 14;	// Coordinate delta in Y
		int magSq = dx * dx + dy * dy;	// Magnitude squared
		int exp = 0;					// Exponent
		
		// fixedSqrt shifts its input left by 16, so magSq must stay below 32768. Up to 32000*1024
		// it is divided by 1024 and the root multiplied by 32 to match. Anything larger collapses
		// to a zero vector, with magSq=1 so mag is never zero.
		if (magSq > 32000) {
			if (magSq < 32768000) {
				magSq >>= 10;
				exp = 5;
			} else {
				dx = dy = 0;
				magSq = 1;
			}
		}
		
		// Square root
		int mag = fixedSqrt(magSq, true) << exp;

		// Construct the unit vector
		//   ((val1-val0) * unit length) / magnitude
		
		GameCanvas.deltaBuf[0] = (int)(((long)dx << 28) / mag);	// X
		GameCanvas.deltaBuf[1] = (int)(((long)dy << 28) / mag);	// Y
		
		// Returns the unit vector
		return GameCanvas.deltaBuf;
	}
	
	// Distributes the specified amount of cards to a particular slot
	// Returns the last slot that has been filled or -1 if fail
	static final int distributeAmount(int unitAdress, int unitId, int unitCount, 
			boolean testFirst) {
		if (GameCanvas.comboEnabled && unitId == 1) {
			GameCanvas.tickCombo(unitId);
		}
		
		if (GameCanvas.blinkEnabled && unitId == 3) {
			GameCanvas.tickBlink();
		}

		int result = -1;

		// With testFirst a dry run (false) goes first and nothing is written unless the whole
		// amount fits. Only the testFirst pass writes slots. The dry run also repeats the combo
		// and blink ticks above.
		if (testFirst && ((result = distributeAmount(unitAdress, unitId, unitCount, false)) < 0))
			return result;
			
		// A true on either indicates that we should go from back to front
		boolean backfill = false;
		// Kinds 6 and 4 fill slots from the back.
		if ((GameCanvas.actionTable[unitId][0] == 6) || (GameCanvas.actionTable[unitId][0] == 4)) {
			backfill = true;
		}
		
		if (unitAdress >= 0 && unitAdress < GameCanvas.animFrames.length) {
			byte type = GameCanvas.actionTable[unitId][17];
			
			// Search for any free slots containing the same type
			for (int i = 0; (unitCount > 0) && (i < GameCanvas.animFrames[unitAdress].length); i++) {
				int index = i;
				if (backfill) {
					index = GameCanvas.animFrames[unitAdress].length - 1 - i;
				}
				
				if (GameCanvas.animFrames[unitAdress][index] != -1) {
					byte firstType = GameCanvas.actionTable[GameCanvas.animFrames[unitAdress][index]][17];
					// cardFlags[type] caps the count one slot may hold.
					if ((firstType == type) && (GameCanvas.animFramesAlt[unitAdress][index] < GameCanvas.cardFlags[type])) {
						result = index;
						int toAssign = unitCount;
						if (GameCanvas.animFramesAlt[unitAdress][index] + toAssign > GameCanvas.cardFlags[type]) {
							toAssign = GameCanvas.cardFlags[type] - GameCanvas.animFramesAlt[unitAdress][index];
						}
						
						if (testFirst) {
							GameCanvas.animFramesAlt[unitAdress][index] += toAssign;
						}
						unitCount -= toAssign;
					}
				}
			}
			
			// If the input has been satisfied, exit here
			if (unitCount == 0) {
				return result;
			}
			
			// Fill first free slot
			for (int i = 0; i < GameCanvas.animFrames[unitAdress].length; i++) {
				int index = i;
				if (backfill) {
					index = GameCanvas.animFrames[unitAdress].length - 1 - i;
				}
				
				if (GameCanvas.animFrames[unitAdress][index] == -1) {
					int toAssign = unitCount;
					if (unitCount > GameCanvas.cardFlags[type]) {
						toAssign = GameCanvas.cardFlags[type];
					}
					
					if (testFirst) {
						GameCanvas.animFrames[unitAdress][index] = (byte)unitId;
						GameCanvas.animFramesAlt[unitAdress][index] = (byte)toAssign;
					}

					unitCount -= toAssign;
					if (unitCount == 0) {
						return index;
					}
				}
			}
		}
		
		return -1;
	}
	
	// Resolve the consuming of an action
	static final int resolveAction(int unitId, int cStart, int adress, int cEnd) {
		int amount = 0;
		
		if (cEnd == -1) {
			byte type = GameCanvas.actionTable[unitId][17];
			
			// Find the consumable cards
			for (int i = 0; ((1 - amount) > 0) && (i < GameCanvas.animFrames[adress].length); i++) {	
				if ((GameCanvas.animFrames[adress][i] != -1) && (type == GameCanvas.actionTable[GameCanvas.animFrames[adress][i]][17])) {
					amount += takeFromSlot(adress, i, 1 - amount);
				}
			}
		} else {
			amount = takeFromSlot(adress, cEnd, 1);
		}
		
		// Kinds 4 and 6 still remove cards but leave column 16 unchanged.
		switch (GameCanvas.actionTable[unitId][0]) {
		case 4:
			amount = 0;
			break;
		case 6:
			amount = 0;
			break;
		case 7:
			adjustScroll(amount * GameCanvas.actionTable[unitId][10]);
			break;
		case 10:
			distributeAmount(adress, GameCanvas.actionTable[unitId][11], amount, true);
			break;
		case 12:
			Sprite2.applyAction();
			break;
		}
		
		// Column 16 never goes below zero.
		GameCanvas.actionTable[unitId][16] -= amount;
		if (GameCanvas.actionTable[unitId][16] < 0) {
			GameCanvas.actionTable[unitId][16] = 0;
		}
		GameCanvas.syncUnitRow(true);
		
		return amount;
	}
	
	// Returns the sum of slots consumable by a particular unit
	static final int sumAmountAt(int unitId, int adress) {
		byte type = GameCanvas.actionTable[unitId][17];
		int amount = 0;
		
		// Find the consumable cards
		if (adress < GameCanvas.animFrames.length) {
			for (int i = 0; i < GameCanvas.animFrames[adress].length; i++) {	
				if ((GameCanvas.animFrames[adress][i] != -1) && (type == GameCanvas.actionTable[GameCanvas.animFrames[adress][i]][17])) {
					amount += GameCanvas.animFramesAlt[adress][i];
				}
			}
		}
		
		return amount;
	}
	
	static final int indexOfSlot(int adress, int unitId) {
		if (adress < GameCanvas.animFrames.length) {
			for (int i = 0; i < GameCanvas.animFrames[adress].length; i++) {
				if (GameCanvas.animFrames[adress][i] == unitId) {
					return i;
				}
			}
		}
		
		return -1;
	}
	
	static final void initTileGrid(int len) {
		Camera.reset();
		
		// Each tile has 16 slots; -1 marks an empty slot, whose count is 0.
		GameCanvas.animFrames = new byte[len][16];
		GameCanvas.animFramesAlt = new byte[len][16];
		
		for (int i = 0; i < GameCanvas.animFrames.length; i++) {
			for (int j = 0; j < GameCanvas.animFrames[i].length; j++) {
				GameCanvas.animFrames[i][j] = -1;
				GameCanvas.animFramesAlt[i][j] = 0;
			}
		}
	}
	
	static final void parseUnitTable(byte[] src) {
		int actionBounds = 0;
		int amount = 0;
		int type;
		
		for (int i = 0; i < src.length; ) {
			type = src[i] & 0xff;
			
			if (type != 14) {
				break;
			}
			
			i++;
			i += 2;	//kind
			actionBounds = src[i] & 0xff; i++;
			i += (actionBounds << 1);
			amount++;
		}
		
		// The table width comes from the last record's action count, so every record must have
		// that count. Columns 16 and 17 are written below, so the count must be at least 16.
		GameCanvas.actionTable = new byte[amount][actionBounds+2];
		GameCanvas.mappingTable = new int[amount][2];
		
		int u = 0;	// Unit ID
		int j = 0;	// src offset
		while (j < src.length) {
			int kind = src[j] & 0xff;
			
			if (kind != 14) {
				break;
			}
			
			j++;
			short unitName = readShort(src, j);		// Kind of unit
			j += 2;
			
			GameCanvas.mappingTable[u][0] = unitName;	// From unitName to slot
			GameCanvas.mappingTable[u][1] = u;
			
			int actionCount = src[j] & 0xff; j++;	// Get length of unit's action list
			for (int k = 0; k < actionCount; k++) {
				GameCanvas.actionTable[u][k] = GameCanvas.readShortAsByte(src, j);	// ...and add them!
				j += 2;
			}
			GameCanvas.actionTable[u][16] = 0;		// Zero out the uses
			
			u++;
		}
		
		// Create menu sprite
		GameCanvas.currentMenu = new Sprite(GameCanvas.sprites[10], 0, 0, null);

		// Group units by column 5 and collect one column 13 value per group
		byte[] newNames = new byte[GameCanvas.actionTable.length];
		int newCount = 0;
		for (int i = 0; i < GameCanvas.actionTable.length; i++) {
			int f = -1;
			
			for (int k = 0; k < i; k++) {
				if (GameCanvas.actionTable[i][5] == GameCanvas.actionTable[k][5]) {
					f =  k;
					break;
				}
			}
			
			if (f != -1) {
				type = GameCanvas.actionTable[f][17];
			} else {
				type = newCount;
				newNames[newCount] = GameCanvas.actionTable[i][13];
				newCount++;
			}
			GameCanvas.actionTable[i][17] = (byte)type;
		}
		GameCanvas.cardFlags = new byte[newCount];
		System.arraycopy(newNames, 0, GameCanvas.cardFlags, 0, GameCanvas.cardFlags.length);
	}
	
	static final int takeFromSlot(int index, int slot, int val) {
		int amountTaken = 0;
		
		if (slot != -1) {
			amountTaken = val;
			if (val > GameCanvas.animFramesAlt[index][slot]) {
				amountTaken = GameCanvas.animFramesAlt[index][slot];
			}
			GameCanvas.animFramesAlt[index][slot] -= amountTaken;
			
			// An emptied slot goes back to -1, keeping animFrames -1 exactly where the count is 0.
			if (GameCanvas.animFramesAlt[index][slot] == 0) {
				GameCanvas.animFrames[index][slot] = -1;
			}
		}
		
		return amountTaken;
	}
	
	static final int findSlotByType(int tile, int type) {
		for (int i = 0; i < GameCanvas.animFrames[tile].length; i++) {
			if (GameCanvas.animFrames[tile][i] != -1) {
				// Matches column 0, the action kind, not the column 17 type.
				if (GameCanvas.actionTable[GameCanvas.animFrames[tile][i]][0] == type) {
					return i;
				}
			}
		}
		
		return -1;
	}
	
	static final void drawEntity(Graphics g, Sprite2 s) {
		int index = s.params[0];
		
		if (GameCanvas.actionTable[index][2] < 0) {
			return;
		}
		
		boolean draw = (GameCanvas.comboEnabled || GameCanvas.blinkEnabled) || (GameCanvas.actionTable[index][0] == 7) || (GameCanvas.actionTable[index][0] == 12);
		if (draw) {
			s.sprite.paint(g);
		}
	}
	
	private static final boolean isUsableBy(Sprite2 s, int index) {
		if (index != -1) {
			byte type = GameCanvas.actionTable[index][15];
			int kind = GameCanvas.tileLinks[s.params[4]][6];
			
			// True when column 15 lies between 0 and the tile value inclusive, on either side of
			// zero, e.g. 2 against 5 or -2 against -5. Zero always passes.
			if (((type >= 0) && (type <= kind)) || ((type <= 0) && (type >= kind))) {
				return true;
			}
		} else {
			return false;
		}
		
		return false;
	}
	
	// Marks the sprite as pending and switches to its screen
	static final void selectEntity(Sprite2 s) {
		GameCanvas.pendingSprite = s;
		GameCanvas.pendingSprite.params[8] = 2;
		switchScreen(GameCanvas.pendingSprite.params[0], true);
		// Counted even when switchScreen returns early.
		++GameCanvas.coins;
	}
	
	static final void switchScreen(int index, boolean newState) {
		// Stored before the early returns, so the page index changes even when nothing else does.
		GameCanvas.pageCount = index;
		
		if (!GameCanvas.comboEnabled && (GameCanvas.pageCount == 1)) {
			return;
		}
		
		// The player cannot use this entry
		if (!isUsableBy(GameCanvas.player, index)) {
			jumpToScript(GameCanvas.tileLinks[GameCanvas.player.params[4]][7]);
			return;
		}
		
		if ((GameCanvas.pendingSprite == null) || (GameCanvas.pendingSprite.params[6] == -1)) {
			setAction(GameCanvas.pageCount, 12);
			GameCanvas.pageIndex = 1;
		} else {
			startStage(GameCanvas.dialogSprites, 0, GameCanvas.pendingSprite.params[5], 
					GameCanvas.pendingSprite.params[6], null, GameCanvas.sprites[7], GameCanvas.player.params[4]);
			
			GameCanvas.pageIndex = 0;
		}
		if (newState) {
			changeState(GameCanvas.screenId, 3);
		}
	}
	
	static final boolean updateState(boolean inferStateChanges) {
		boolean updateMap = inferStateChanges;
		int flags = 0;
		
		switch (GameCanvas.pageIndex) {
		case 0:
			if (updateGame()) {
				setAction(GameCanvas.pageCount, 12);
				GameCanvas.pageIndex = 1;
			}
			break;
		case 1:
			if (updateAction()) {
				if (GameCanvas.actionReady) {
					if (updateMap) {
						changeState(GameCanvas.screenId, 0);
					}
					
					if (GameCanvas.tryPendingAction()) {
						flags = 3;
						break;
					}
					
					if (updateMap) {
						popHistory();
					}
					
					setAction(GameCanvas.pageCount, 20);
					GameCanvas.pageIndex = 4;
				} else {
					if (updateMap) {
						changeState(GameCanvas.screenId, 0);
					}
					flags = 2;
				}
			}
			break;
		case 4:
			if (updateAction()) {
				setAction(GameCanvas.pageCount, 12);
				startAction(1);
				startAction(3);
				GameCanvas.pageIndex = 5;
			}
			break;
		case 5:
			if (updateAction()) {
				if (updateMap) {
					changeState(GameCanvas.screenId, 0);
				}
				flags = 2;
			}
			break;
		}
		
		// Flags 2 and 3 both report completion; 3 comes after a pending action runs and skips
		// popHistory.
		return (flags & 2) != 0;
	}
	
	static final void paintState(Graphics gc) {
		switch (GameCanvas.pageIndex) {
		case 1:
		case 4:
		case 5:
			// Pushed 3 s ahead on every paint of these pages.
			GameCanvas.messageEndTime = System.currentTimeMillis() + 3000L;
			paintAction(gc);
			break;
		default:
			paintMarker(gc);
			paintPanel(gc);
			GameCanvas.hideHud = true;
			break;
		}
	}
	
	// Writes the action value and the flag value into every cell covered by the sprite
	static final void markBlocked(Sprite2 s, int actionCase, int opaqueCase, int a, int b, boolean isAdding) {
		if (GameCanvas.cellData == null) {
			return;
		}
		
		// Starting cell
		int startX = GameCanvas.cellIndex(s.sprite.posX>>14);
		int startY = GameCanvas.cellIndex(s.sprite.posY>>14);
		
		// Dimensions of the sprite, in cells
		int xDim = 1;
		int yDim = 1;
		
		if (s.type >= 9) {
			switch (s.type) {
			case 9:
				if (s.params[5] != 0) {
					startX = GameCanvas.cellIndex((s.sprite.posX>>14)+4);
					startY = GameCanvas.cellIndex((s.sprite.posY>>14)+4);
					xDim = GameCanvas.getMapCell(s.params[0], 6);
					yDim = GameCanvas.getMapCell(s.params[0], 7);
				} else {
					return;
				}
				break;
			case 16:
				xDim = GameCanvas.cellIndex(s.params[5]);
				yDim = GameCanvas.cellIndex(s.params[6]);
				break;
			default:
				xDim = s.params[2];
				yDim = s.params[3];
				break;
			}
		} else {
			switch (s.type) {
			case 1:
				if (isAdding) {
					// Pack a and b into the flag value
					int type = 0;
					type = insertBits(type, 0x07 << 10, a);
					type = insertBits(type, 0x07 << 7, b);
					opaqueCase |= type;
				}
				break;
			case 3:
				if (!Sprite2.isBlocking(s)) {
					return;
				}
				break;
			}
		}
		
		// For every cell, set the flag value as appropriate
		for (int x = startX; x < startX + xDim; x++) {
			for (int y = startY; y < startY + yDim; y++) {
				if ((x >= 0) && (x < GameCanvas.cellData.length) && (y >= 0) && (y < GameCanvas.cellData[x].length)) {
					// Bits 0-2 hold the action and bits 3-15 the flags; bits above 15 are kept.
					GameCanvas.cellData[x][y] &= ~0xFFFF;	// Clear the low 16 bits
					GameCanvas.cellData[x][y] |= (actionCase & 0x7);	// Set tile action
					GameCanvas.cellData[x][y] |= (opaqueCase << 3) & 0xFFF8;	// Set tile flags
				}
			}
		}
	}
	
	// Mark any tiles within the sprite's bounds as occupied
	// If isUpdate is true, then this object is snapped to the grid
	static final void markOccupied(Sprite2 s, boolean isUpdate) {
		if (GameCanvas.flagMap == null || s==null) {
			return;
		}
		
		int startX = GameCanvas.cellIndex(s.sprite.posX>>14);
		int startY = GameCanvas.cellIndex(s.sprite.posY>>14);
		
		// Type 14 is never marked, and types 9 and 16 only in the listed states. The snap below
		// still runs when marking is skipped.
		if (
			(s.type != 14) && 
			((s.type != 16)||(s.params[7] != 0)||s.params[20]==1)&&
			((s.type != 9)||(s.params[5] > 0)||(GameCanvas.getMapCell(s.params[0], 8) < 0))
		) {
			int xDim = 1;
			int yDim = 1;
			int writeFlag = 4;
			
			switch (s.type) {
			case 9:
				startX = GameCanvas.cellIndex((s.sprite.posX>>14)+4);
				startY = GameCanvas.cellIndex((s.sprite.posY>>14)+4);
				xDim = GameCanvas.getMapCell(s.params[0], 6);
				yDim = GameCanvas.getMapCell(s.params[0], 7);
				// 12 sets bit 8 as well as bit 4.
				writeFlag = 12;
				break;
			case 10:
				xDim = s.params[2];
				yDim = s.params[3];
				startX = GameCanvas.cellIndex(s.sprite.renderBuffer()[0]);
				// Type 10 takes X from its render buffer and is never snapped.
				isUpdate = false;
				break;
			case 16:
				xDim = GameCanvas.cellIndex(s.params[5]);
				yDim = GameCanvas.cellIndex(s.params[6]);
				break;
			default:
				xDim = s.params[2];
				yDim = s.params[3];
				break;
			}
			
			for (int x = 0; x < xDim; x++) {
				for (int y = 0; y < yDim; y++) {
					if (((startX + x) >= 0) && (startY + y >= 0) && ((startX + x) < GameCanvas.flagMap.length) && (startY + y < GameCanvas.flagMap[startX + x].length)) {
						GameCanvas.flagMap[startX + x][startY + y] |= writeFlag;
					}
				}
			}
		}
		
		if (isUpdate) {
			s.sprite.setPosX(GameCanvas.cellOffset(startX));
			s.sprite.setPosY(GameCanvas.cellOffset(startY));
		}
	}
	
	static final void clearOccupied(Sprite2 s) {
		if (GameCanvas.flagMap == null || s==null) {
			return;
		}
		
		int startX = GameCanvas.cellIndex(s.sprite.posX>>14);
		int startY = GameCanvas.cellIndex(s.sprite.posY>>14);
		
		int xDim = s.params[2];
		int yDim = s.params[3];
		int writeFlag = 4;
		
		// Geometry must match markOccupied or cells stay marked. The skip conditions there are not
		// applied here, so clearing may remove flags another sprite set.
		switch (s.type) {
		case 9:
			startX = GameCanvas.cellIndex((s.sprite.posX>>14)+4);
			startY = GameCanvas.cellIndex((s.sprite.posY>>14)+4);
			xDim = GameCanvas.getMapCell(s.params[0], 6);
			yDim = GameCanvas.getMapCell(s.params[0], 7);
			writeFlag = 12;
			break;
		case 16:
			xDim = GameCanvas.cellIndex(s.params[5]);
			yDim = GameCanvas.cellIndex(s.params[6]);
			break;
		case 10:
			xDim = s.params[2];
			yDim = s.params[3];
			startX = GameCanvas.cellIndex(s.sprite.renderBuffer()[0]);
			break;
		}
		
		for (int x = 0; x < xDim; x++) {
			for (int y = 0; y < yDim; y++) {
				if (((startX + x) >= 0) && (startY + y >= 0) && ((startX + x) < GameCanvas.flagMap.length) && (startY + y < GameCanvas.flagMap[startX + x].length)) {
					GameCanvas.flagMap[startX + x][startY + y] &= ~writeFlag;
				}
			}
		}
	}
	
	// Walks the opcodes starting at offset and counts them by kind into typeMap
	static final int countOpcodes(byte[] src, int offset, int[] typeMap, int scriptType, boolean zeroSkip, int port) {
		boolean use = true;
		while (use && (offset < src.length)) {
			int value = src[offset++] & 0xFF;
			
			if (value < 101) {
				use = false;
				--offset;
				continue;
			}
			
			if ((value == 102) || (value == 101)) {
				offset += 2;
			}
			
			int len = src[offset++] & 0xFF;
			
			switch (value) {
			case 101:
				if (typeMap != null) {
					++typeMap[0];
					
					switch (scriptType) {
					case 0:
						++typeMap[9];
						break;
					case 1:
						++typeMap[13 + (port << 1)];
						break;
					case 2:
						++typeMap[11];
						break;
					}
					
					// Determine how large the state map needs to be
					if ((src[offset] == 1) && (((src[offset + 1] + 1) > typeMap[5]))) {
						typeMap[5] = src[offset + 1] + 1;
					}
				}
				offset += len;
				break;
			case 102:
				if (typeMap != null) {
					++typeMap[1];
					switch (scriptType) {
					case 0:
						++typeMap[10];
						break;
					case 1:
						++typeMap[14 + (port << 1)];
						break;
					case 2:
						++typeMap[12];
						break;
					}
				}
				
				// A 102 consumes no payload, so 102,a,b,len takes exactly four bytes.
				break;
			case 103:
				if (typeMap != null) {
					++typeMap[2];
				}
				
				offset += len;
				break;
			default:
				if (typeMap != null) {
					// Other opcodes carry len two-byte values, e.g. len 3 skips 6 bytes and adds 8
					// to typeMap[4].
					typeMap[4] += 2 + (len << 1);
				}
				
				offset += len << 1;
				break;
			}
		}
		
		return offset;
	}
}
