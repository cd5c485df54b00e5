import javax.microedition.lcdui.Graphics;

/**
 * Static helpers that Renderer reaches through one class: the map size, table lookups,
 * the object the per-object routines work on, a few loader and menu hooks, and the paged text box
 * drawer. Despite the name, the view itself is moved by Renderer.updateCamera.
 */
final class Camera {

    /** Graphics anchor bits, as in javax.microedition.lcdui.Graphics. */
    private static final int HCENTER = 1, VCENTER = 2, RIGHT = 8, BOTTOM = 32;

    /**
     * The object the Sprite2 routines are about to work on. Callers set it right before
     * Sprite2.updateMovement, updateBehavior, testMove and the like.
     */
    static Sprite2 current;

    /**
     * Only static members are used; no instance is ever made.
     */
    private Camera() {
    }

    // ----------------------------------------------------------------------------------------
    // Current object

    /** Makes o the current object. */
    static void makeCurrent(Sprite2 o) {
        current = o;
    }

    /** Script command 141 (word 0, false): the view turns to party member index. */
    static void centerOnIndex(int index, boolean flag) {
        // With no party loaded, or an index outside sharedObjects, the view keeps its target. flag
        // is not read here.
        if (GameCanvas.sharedObjects != null && index >= 0 && index < GameCanvas.sharedObjects.length) {
            GameCanvas.setTarget(GameCanvas.sharedObjects[index]);
        }
    }

    /**
     * Forgets the current object and puts the view back at rest: no target (updateCamera takes
     * the player again), no offsets, following. Called on level load, new game and loader op
     * 17/12.
     */
    static void reset() {
        // current is cleared first, so no per-object routine works on an object from the level
        // being left.
        current = null;
        GameCanvas.cameraTarget = null;
        GameCanvas.cameraOffX = 0;
        GameCanvas.cameraOffY = 0;
        GameCanvas.panOffsetX = 0;
        GameCanvas.panOffsetY = 0;
        // State 1 is following (see setState), so any timed move in progress is dropped.
        GameCanvas.setCameraState(1);
    }

    /**
     * Game over and continue (Renderer.updateFrame): the request is answered, one continue is
     * used, and the view is reset.
     */
    static void reset(boolean a, boolean b) {
        // -1 marks the game-over request as answered, whether or not a continue was left.
        GameCanvas.exitRequest = -1;
        // continues[0] never goes below 0. With none left, the view is still reset.
        if (GameCanvas.continues[0] > 0) {
            GameCanvas.continues[0]--;
        }
        reset();
    }

    // ----------------------------------------------------------------------------------------
    // Map

    /** Map width in pixels: the tile map is indexed [column][row] with 9 pixel cells. */
    static int getMapWidth() {
        byte[][] map = GameCanvas.mapRows;
        // With no map loaded the view size keeps the camera clamp at 0.
        if (map == null || map.length == 0) {
            return 128;
        }
        // Example: 20 columns give 180 pixels, the width the camera clamp works within.
        return map.length * 9;
    }

    /** Map height in pixels. */
    static int getMapHeight() {
        byte[][] map = GameCanvas.mapRows;
        if (map == null || map.length == 0 || map[0] == null) {
            // 160 is the screen height, matching getMapWidth's 128. A map whose first column is
            // null counts as no map.
            return 160;
        }
        // Example: rows of 18 cells give 162 pixels.
        return map[0].length * 9;
    }

    /**
     * Kind of the map cell (map, chunk): 0..2 in loadLevel, where it indexes partyItemIds, hpValues,
     * partyStartCounts and idleBuffers; the sheet 7 loader also tests it against 4. It is flag byte 1
     * of the chunk's span in /m8, 0 before the chunk was read.
     */
    static int cellKind(int map, int chunk) {
        byte[][][] f = GameCanvas.chunkFlags;
        // An index past a loaded table, or a map or chunk not yet read, gives kind 0. Callers that
        // index the three per-kind tables therefore stay in range.
        if (f == null || map >= f.length || f[map] == null || chunk >= f[map].length || f[map][chunk] == null) {
            return 0;
        }
        return f[map][chunk][1];
    }

    /**
     * Saved map position {map, chunk} of slot slot (the save has one), read by loadLevel when
     * restoring or exiting: the room of the last save, or the current room with none.
     */
    static int[] readPos(int slot) {
        // slot is not read. There is one save, and byte 0 marks it as written (see saveGame).
        if (GameCanvas.saveData[0] != 0) {
            return new int[] { GameCanvas.saveData[1], GameCanvas.saveData[2] };
        }
        return new int[] { GameCanvas.currentMap, GameCanvas.currentRoom };
    }

    /**
     * Script command 142 moved the player to another room (row, col): the level is built again
     * there, keeping the party's health and items, with the player where the command put it.
     */
    static void moveToRoom(int row, int col) {
        Sprite2 p = GameCanvas.player;
        // Health is stored under the kind of the room being left, read before startMap and
        // startRoom name the new one.
        GameCanvas.hpValues[cellKind(GameCanvas.currentMap, GameCanvas.currentRoom)] = p.data[7];
        // Positions are fixed point with 14 fraction bits. Example: 163840 >> 14 is pixel 10.
        Sprite2.entryX = p.sprite.posX >> 14;
        Sprite2.entryY = p.sprite.posY >> 14;
        GameCanvas.startMap = row;
        GameCanvas.startRoom = col;
        // keepParty holds until finish() clears it at the end of the next level load.
        GameCanvas.keepParty = true;
        Renderer.resetLevel(3);
    }

    // ----------------------------------------------------------------------------------------
    // Tables

    /**
     * Rows of table are {key, value}: returns the value of the first row whose key is key, or -1.
     */
    static int lookup(int[][] table, int key) {
        if (table != null) {
            for (int i = 0; i < table.length; i++) {
                // Null rows are skipped. With duplicate keys, the first row wins.
                if (table[i] != null && table[i][0] == key) {
                    return table[i][1];
                }
            }
        }
        // -1 also comes back for a null table, so callers must read -1 as "none".
        return -1;
    }

    /**
     * Slot of idTables for a script-block mode (0 unit data, 1 inside map chunk map, 2 level
     * root) and kind (0 scripts, 1 texts, 2 level objects). loadLevel sizes 0 and 1 from the
     * mode 0 counts, 3 and 2 from the mode 2 counts, 4 from the root objects, and gives each map
     * three slots from 5 on.
     */
    static int slotIndex(int mode, int map, int kind) {
        switch (mode) {
            case 0:
                return kind;
            case 2:
                // Example: mode 2 with kind 0 gives slot 3, and kind 2 gives slot 4.
                return kind == 0 ? 3 : kind == 1 ? 2 : 4;
            default:
                // Every mode other than 0 and 2 lands here. Example: map 2, kind 1 gives 5 + 6 + 1
                // = 12.
                return 5 + map * 3 + kind;
        }
    }

    /** Mode for character id id, handed to GameCanvas.restoreSpriteState by command 152. */
    static int lookupMode(int id) {
        // Every id gets mode 0.
        return 0;
    }

    // ----------------------------------------------------------------------------------------
    // Script, loader and menu hooks

    /** Notice that script index script has finished (or returned to its caller). */
    static void scriptEnded(int script) {
    }

    /**
     * Loader op 17/6 runs this and then steps scriptPos back, so the same entry runs again: it
     * waits while the view is still in a timed move (camera state 0), moving it meanwhile.
     */
    static void advance() {
        // The view steps before the state is tested, so the test sees this frame's result.
        Renderer.updateCamera();
        if (GameCanvas.cameraState != 0) {
            // Once the view is following again (state not 0), this increment cancels the loader's
            // step back and the script goes on.
            GameCanvas.scriptPos++;
        }
    }

    /** Main menu "New game" asks to confirm first when a saved game would be overwritten. */
    static boolean hasSavedGame() {
        return GameCanvas.saveData[0] != 0;
    }

    /**
     * Loader op 17/7 and menu 8 item 26, both with (cheatFlag == 0, 0): with follow, the view
     * follows the player, value pixels off on both axes.
     */
    static void apply(boolean follow, int value) {
        // With follow false or no player, nothing changes, not even the offset.
        if (follow && GameCanvas.player != null) {
            GameCanvas.setTarget(GameCanvas.player);
            // value is in pixels. setCameraOffset shifts it into fixed point, so 2 becomes 32768.
            GameCanvas.setCameraOffset(value, value);
        }
    }

    /** Loader ops 17/10 and 17/16: the view follows the player and, with now, jumps to it. */
    static void setFollow(boolean follow, boolean now) {
        apply(follow, 0);
        if (now) {
            // The jump comes after the target is set, so it lands on the player.
            snap();
        }
    }

    /** The view's pad mode as a speed (Sprite2.cameraMode): 3 pans with the keys, 6 and 7 are fast. */
    static void setSpeed(int speed) {
        Sprite2.cameraMode = speed;
    }

    /** Pad mode back to mode (0: the view leads the player a little in its facing). */
    static void setMode(int mode) {
        Sprite2.cameraMode = mode;
    }

    /** Camera state: 0 a timed move to a target, 1 following. */
    static void setState(int state) {
        GameCanvas.setCameraState(state);
    }

    /** Menu 7 drops a held camera target: the view goes back to the player. */
    static void release() {
        GameCanvas.cameraTarget = null;
    }

    /**
     * Loader ops 17/15 and 17/16, the end of a level load: the game is saved where the level
     * starts, and the one-load flags (restore, continue, keep the party) are spent.
     */
    static void finish() {
        // The save is written every time a level finishes loading, before the one-load flags are
        // cleared.
        GameCanvas.saveGame();
        GameCanvas.restoringSave = false;
        GameCanvas.exitRequested = false;
        GameCanvas.keepParty = false;
    }

    /** Loader op 17/3: the view stops its lead (the offsets it eased in). */
    static void stop() {
        GameCanvas.panOffsetX = 0;
        GameCanvas.panOffsetY = 0;
    }

    /** Loader op 17/11: the view jumps to its target at once and the map is drawn afresh. */
    static void snap() {
        stop();
        // Following state must be set before the update, or a timed move would run instead of the
        // jump.
        GameCanvas.setCameraState(1);
        Renderer.updateCamera();
        // lastX -1 marks the back buffer's position as unknown to the map layer.
        GameCanvas.resetLastPos();
    }

    /** Loader op 17/14: the scripted camera offset and timed move are dropped. */
    static void clear() {
        GameCanvas.cameraOffX = 0;
        GameCanvas.cameraOffY = 0;
        GameCanvas.cameraMoveElapsed = 0;
        GameCanvas.cameraMoveTime = 0;
    }

    /** Loader op 17/4: the view starts following its target. */
    static void start() {
        GameCanvas.setCameraState(1);
    }

    // ----------------------------------------------------------------------------------------
    // Text box

    /**
     * Draws page page of text entry (table, entry) in base font font, wrapped to the box x, y, w,
     * h. Lines are aligned inside the box by the horizontal bits of anchor (HCENTER 1, RIGHT 8,
     * else left) and the page by its vertical bits (VCENTER 2, BOTTOM 32, else top). icons holds
     * the %i icons, or null. Returns true when this page is the text's last one (or past it), as
     * the text panel (Renderer.updateTextPanel, handleInput) reads it: a key then closes the panel
     * rather than turning the page.
     */
    static boolean drawTextPage(Graphics g, Sprite3[] fonts, Sprite3 icons, int table, int entry, int font,
            int x, int y, int w, int h, int page, int anchor) {
        // Any missing table or font, or a negative page, draws nothing and returns false, which
        // callers read as "not the last page".
        if (GameCanvas.textTables == null || table < 0 || table >= GameCanvas.textTables.length
                || GameCanvas.textTables[table] == null || fonts == null || fonts[font] == null || page < 0) {
            return false;
        }
        byte[] text = GameCanvas.textTables[table];
        int off = GameCanvas.textOffset(table, entry);
        int len = GameCanvas.textLength(table, entry, off);
        int end = off + len;

        // The same fresh state as Renderer.render, so layoutText starts a new layout.
        GameCanvas.startText(fonts, table, entry, font);
        // Layout stops once the page after page has begun, so page is complete either way.
        int stop = Renderer.layoutText(fonts, icons, text, off, len, w, h, page);
        // more is true when layout stopped before the end of the entry's bytes.
        boolean more = stop < end;
        // A page at or past the pages laid out draws nothing and counts as the last one.
        if (page >= GameCanvas.layoutPage) {
            return true;
        }

        int firstLine = GameCanvas.pageFirstLines[page];
        // Here page is below layoutPage, and growLineArrays keeps the page arrays longer than
        // layoutPage, so page + 1 is in range.
        int lastLine = GameCanvas.pageFirstLines[page + 1] - 1;
        // Page 0 starts at the entry itself; layoutText seeds its start as 0.
        int pos = page == 0 ? off : GameCanvas.pageStarts[page];
        int pageHeight = GameCanvas.pageHeights[page];

        int top = y;
        if ((anchor & VCENTER) != 0) {
            // Example: a box 40 high holding a 24 pixel page starts at y + 8.
            top = y + ((h - pageHeight) >> 1);
        } else if ((anchor & BOTTOM) != 0) {
            // A page taller than the box gives a top above y.
            top = y + h - pageHeight;
        }

        // The page restarts with the font, palette and argument index saved for it.
        GameCanvas.baseFontIndex = GameCanvas.pageFonts[page];
        GameCanvas.textArgIndex = GameCanvas.pageArgIndices[page];
        GameCanvas.textPalette = GameCanvas.pagePalettes[page];
        if (page > 0) {
            fonts[GameCanvas.baseFontIndex].selectFrame(GameCanvas.textPalette);
        }
        Sprite3.setGraphics(g);

        for (int line = firstLine; line <= lastLine; line++) {
            int lineEnd = GameCanvas.lineEnds[line];
            // The last line's end can run past the entry, so it is clamped to the entry's end.
            if (lineEnd > end) {
                lineEnd = end;
            }
            int lineWidth = GameCanvas.lineWidthsPx[line];
            int lx = x;
            if ((anchor & HCENTER) != 0) {
                // Example: a 100 pixel box and a 60 pixel line start at x + 20.
                lx = x + ((w - lineWidth) >> 1);
            } else if ((anchor & RIGHT) != 0) {
                lx = x + w - lineWidth;
            }
            // Lines share a bottom edge set by their tallest font; drawFormatted takes the top of
            // the font the line starts in.
            int tallest = GameCanvas.getLineHeight(fonts[GameCanvas.lineTallestFonts[line]]);
            int startHeight = GameCanvas.getLineHeight(fonts[GameCanvas.baseFontIndex]);
            // An empty line draws nothing but still takes its height below.
            if (lineEnd > pos) {
                Renderer.drawFormatted(fonts, icons, text, pos, lineEnd - pos, lx, top + tallest - startHeight);
            }
            top += tallest + GameCanvas.lineSpacing;
            // The byte at lineEnd is the space, newline or code that ended the line.
            pos = lineEnd + 1;
        }
        // True once layout has reached the end of the text.
        return !more;
    }
}
