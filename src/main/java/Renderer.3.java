import javax.microedition.lcdui.Graphics;

public final class Renderer {
	static final void paint(final Graphics g) {
		if (GameCanvas.needsRedraw2) {
			GameCanvas.clearScreen(0);
			GameCanvas.drawBuffer(g);
			g.setColor(0);
			Sprite3.fillRect(g, 0, 160, 128, 0);
		}
		int m = 0;
		if (GameCanvas.sprites[9] != null) {
			final int[] array6 = fetchSlots(GameCanvas.sprites[9], 0);
			// This lifts the dialog above the bottom edge (160) by the slot height. It stays 0
			// when sprites[9] is null.
			m = array6[3] - array6[1];
		}
		// Flag 8 applies only to the dialog draw and is cleared right after.
		GameCanvas.setDrawFlags(8);
		GameCanvas.dialogSprites[0].setFrame(0);
		if (!Sprite2.hasCursor) {
			Camera.drawGroup(g, GameCanvas.dialogSprites, null,
					16, 6, 0, 4, 0,
					120, 160 - (0 + m), 0, 3);
		} else {
			nextRandom();
			Camera.drawGroup(g, GameCanvas.dialogSprites, null,
					17, nextRandom() % (GameCanvas.objectData[17].length - 4), 0,
					8, 0,
					112, 160 - (0 + m), 0, 3);
		}
		GameCanvas.setDrawFlags(0);
		if (!Sprite2.hasCursor && !GameCanvas.debugMode) {
			GameCanvas.markers[1].setPosX(128);
			GameCanvas.markers[1].setPosY(160);
			GameCanvas.markers[1].update();
			GameCanvas.markers[1].paint(g);
		}
		GameCanvas.sortDrawList = 0;
	}

	// Ring buffer of 11 entries; each packs the screen id in the low byte and the display mode in the high byte.
	private static void pushHistory() {
		// The index advances before the write, so it always points at the newest entry, and
		// popHistory reads that slot before stepping back. For example, screen 5 in mode 2 is
		// stored as 0x0205.
		if (GameCanvas.historyIndex >= 10) GameCanvas.historyIndex = 0;
		else ++GameCanvas.historyIndex;
		GameCanvas.indexTable[GameCanvas.historyIndex] = (short) (GameCanvas.screenId | GameCanvas.displayMode << 8);
	}

	static final void popHistory() {
		// Only the low 8 bits of each field come back, so screen ids and modes above 255 do not
		// round-trip.
		GameCanvas.screenId = ((byte) GameCanvas.indexTable[GameCanvas.historyIndex] & 0xFF);
		GameCanvas.displayMode = ((byte) (GameCanvas.indexTable[GameCanvas.historyIndex] >>> 8) & 0xFF);
		if (GameCanvas.historyIndex > 0) --GameCanvas.historyIndex;
		else GameCanvas.historyIndex = 10;
		GameCanvas.activeNow = true;
		GameCanvas.needsRedraw2 = true;
	}

	static final void changeState(final int screenId, final int displayMode) {
		if (GameCanvas.screenId == 15) {
			GameCanvas.score = 150;
			Sprite2.pendingKind = 1;
			Sprite2.pendingSub = 0;
		}
		if (screenId == 2 && (!GameCanvas.pendingAction || GameCanvas.musicEnabled))
			GameCanvas.stopPlayback();
		// This must run before screenId is overwritten so that the saved entry is the screen being
		// left.
		pushHistory();
		GameCanvas.pendingScreen = GameCanvas.screenId;
		GameCanvas.screenId = screenId;
		GameCanvas.displayMode = displayMode;
		GameCanvas.requestRepaint2();
		GameCanvas.blinkTimer = 0;
	}

	/**
	 * This still pushes a history entry even though the screen stays the same.
	 */
	static final void setStateParam(final int displayMode) {
		changeState(GameCanvas.screenId, displayMode);
	}

	static final void showOverlay(final boolean b) {
		if (GameCanvas.sprites[1] != null) {
			GameCanvas.screenGraphics.setColor(0);
			Sprite3.fillRect(GameCanvas.screenGraphics, 0, 0, 128, 160);
			GameCanvas.sprites[1].paint(GameCanvas.screenGraphics, 0, 64, 80, 0);
		}
		enterState(0, b ? 0 : 1, true);
	}

	static final void resetLevel(final int playMode) {
		GameCanvas.sendKey(GameCanvas.dialogSprites[0], 1);
		GameCanvas.sendKey(GameCanvas.dialogSprites[0], 3);
		GameCanvas.sendKey(GameCanvas.dialogSprites[0], 4);
		GameCanvas.stopPlayback();
		GameCanvas.setLoadMode(4);
		GameCanvas.playMode = playMode;
		GameCanvas.levelIndex = 0;
	}

}
