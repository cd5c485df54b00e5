import javax.microedition.lcdui.Graphics;

public final class Renderer {

    /**
     * Returns true only once scriptPos has passed the last entry, after releasing the held file.
     */
    static boolean runScript() {
        System.gc();
        boolean finished = false;
        int pageCount = (GameCanvas.pages != null) ? GameCanvas.pages.length : 0;
        int startFrame = GameCanvas.screenId;
        if (GameCanvas.scriptPos < pageCount) {
            int count = 1; byte[][] savedPages = GameCanvas.pages; int savedScriptPos = GameCanvas.scriptPos;
            // opcode 14 runs another script in place of the current entry
            boolean nestedCall = GameCanvas.pages[GameCanvas.scriptPos][0] == 14;
            if (nestedCall) { byte s = GameCanvas.pages[GameCanvas.scriptPos][1];
                GameCanvas.scriptPos = 0; GameCanvas.pages = GameCanvas.scripts[s]; count = GameCanvas.pages.length; }
            // Without opcode 14, count is 1, so each call runs a single entry.
            for (int i = 0; i < count; i++) { byte[] raw = GameCanvas.pages[GameCanvas.scriptPos];
                switch (raw[0]) {
                case 0: {
                    byte file = raw[1]; byte seg = raw[2]; byte fileIdx = (file == 1) ? (byte)1 : (byte)0;
                    // A file is reopened when a different one is held or the segment is not past
                    // the last one read (phase), so segments of a held file are read in rising
                    // order only.
                    String fn = GameCanvas.screenNames[fileIdx]; boolean newFile = GameCanvas.holdTimer != fileIdx || seg <= GameCanvas.phase;
                    if (newFile) { GameCanvas.loadResource("/" + fn); GameCanvas.holdTimer = fileIdx; }
                    GameCanvas.loadTextTable(file, GameCanvas.readSegmentData(seg)); GameCanvas.phase = seg;
                    break; }
                case 1: {
                    byte file = raw[1]; byte seg = raw[2];
                    if (GameCanvas.holdTimer != file || seg <= GameCanvas.phase) { GameCanvas.loadResource("/" + GameCanvas.screenNames[file]); GameCanvas.holdTimer = file; }
                    GameCanvas.phase = seg;
                    break; }
                case 4: {
                    byte markerPos = raw[1]; byte ds = raw[2]; byte xOff = raw[3]; byte yOff = raw[4]; byte parentPos = raw[5];
                    if (parentPos == -1) { GameCanvas.markers[markerPos] = new Sprite(GameCanvas.sprites[ds], xOff, yOff, null); }
                    else { GameCanvas.markers[markerPos] = new Sprite(GameCanvas.sprites[ds], xOff, yOff, GameCanvas.markers[parentPos]); }
                    break; }
                case 3: {
                    byte file = raw[1]; byte sprIdx = raw[3]; byte seg = raw[2]; byte opts = raw[4]; int loadType;
                    // File 4 segment 5 is read from file 32, and slot 7 is cleared first so that
                    // it is always rebuilt.
                    if (file == 4 && seg == 5) file = 32; if (sprIdx == 7 && GameCanvas.sprites != null) GameCanvas.sprites[sprIdx] = null;
                    if (file == 4) { loadType = 1; if (seg == 0 || seg == 4 || seg == 9) { Sprite3.beginLoad(2); }
                    else if (seg == 6) { Sprite3.beginLoad(3); } else { Sprite3.beginLoad(1); } }
                    else if ((file == 28 && (seg == 2 || seg == 6)) || sprIdx == 23) { loadType = 2; } else { loadType = 1; Sprite3.beginLoad(1); }
                    // Here opts becomes the slot argument of ensureLayer (-1 means every slot) and
                    // loadType becomes its flags.
                    applyScriptOp(file, sprIdx, seg, opts, loadType, GameCanvas.sprites); Sprite3.endLoad();
                    // Slot items of sprite 7 are cleared except item 0 when attribute 4 is 0, item
                    // 1 when it is 3, item 3 when it is 9, and items 1 and 3 when the cursor cell
                    // is 4; item 2 is always cleared.
                    if (sprIdx == 7) { for (int my = 0; my < GameCanvas.sprites[7].itemCount; my++) {
                        if ((my != 1 || GameCanvas.player.attributes[4] != 3) && (my != 0 || GameCanvas.player.attributes[4] != 0) && (my != 3 || GameCanvas.player.attributes[4] != 9) && ((my != 1 && my != 3) || Camera.cellAt(GameCanvas.mapRow, GameCanvas.cursorX) != 4)) {
                            GameCanvas.sprites[7].slotItems[0][my] = null; } } }
                    break; }
                case 15: { byte file = raw[1]; byte sprIdx = raw[3]; byte seg = raw[2]; byte opts = raw[4];
                    // Flags 9 include bit 8, so ensureLayer skips update() for this load.
                    if (GameCanvas.sprites[sprIdx] == null) { Sprite3.beginLoad(1); applyScriptOp(file, sprIdx, seg, opts, 9, GameCanvas.sprites); Sprite3.endLoad(); }
                    break; }
                case 9: { byte fileIdx2 = raw[1]; byte seg = raw[2]; byte sprIdx = raw[3]; byte idx = raw[4]; byte state = raw[5]; byte action = raw[6]; boolean alreadyLoaded = false;
                    if (GameCanvas.sprites[sprIdx] != null && isSlotSet(GameCanvas.sprites[sprIdx], idx)) alreadyLoaded = true;
                    if (!alreadyLoaded) { boolean newFile = GameCanvas.holdTimer != fileIdx2 || seg <= GameCanvas.phase;
                        if (newFile) { GameCanvas.loadResource("/" + GameCanvas.screenNames[fileIdx2]); GameCanvas.holdTimer = fileIdx2; }
                        // When the slot is not already loaded, sprites[sprIdx] must already exist.
                        GameCanvas.sprites[sprIdx].loadData(idx, GameCanvas.readSegmentData(seg)); }
                    if (GameCanvas.sprites[sprIdx] != null) { if (state == 2) { GameCanvas.sprites[sprIdx].setSlotState(state, 0, 6, -1, -1, 2); }
                        else { GameCanvas.sprites[sprIdx].setSlotState(state, 0, 0, -1, idx, 2); }
                        if ((action & 1) != 0) { GameCanvas.sprites[sprIdx].update(); int fi = 0;
                            while (GameCanvas.spriteIds[fi] != sprIdx) fi++;
                            applyEffect(GameCanvas.actionIds[fi], GameCanvas.sprites[sprIdx], state); } }
                    GameCanvas.phase = seg; break; }
                case 5: { byte tileFile = raw[1]; byte tileSeg = raw[2]; byte tileCount = raw[3]; boolean needLoad = false;
                    if (GameCanvas.holdTimer == tileFile && tileSeg > GameCanvas.phase) needLoad = false;
                    else needLoad = true; if (needLoad) { GameCanvas.loadResource("/" + GameCanvas.screenNames[tileFile]); GameCanvas.holdTimer = tileFile; }
                    GameCanvas.storeSound(GameCanvas.readSegmentData(tileSeg), tileCount); GameCanvas.phase = tileSeg;
                    break; }
                // Map files always reopen, since they start at screenNames index 17.
                case 11: { byte mapId = raw[2]; byte mapSeg = raw[1]; GameCanvas.loadResource("/" + GameCanvas.screenNames[17 + mapId]); GameCanvas.holdTimer = 17 + mapId;
                    // Each map uses a pair of segments: mapSeg 3 reads header segment 6 and tile
                    // segment 7.
                    byte[] hdr = GameCanvas.readSegment(mapSeg << 1); byte[] tileData = GameCanvas.readSegment((mapSeg << 1) + 1);
                    GameCanvas.mapRows = GameCanvas.parseTileMap(hdr, tileData); break; }
                case 12: { byte flagSeg = raw[1];
                    if (GameCanvas.holdTimer != 23) { GameCanvas.loadResource("/" + GameCanvas.screenNames[23]); GameCanvas.holdTimer = 23; }
                    // Only the odd segment of the pair is read; cellData takes the size of
                    // flagMap, which needs at least one row.
                    byte[] blob = GameCanvas.readSegment((flagSeg << 1) + 1); GameCanvas.flagMap = GameCanvas.buildFlagMap(GameCanvas.mapRows, blob);
                    GameCanvas.cellData = new byte[GameCanvas.flagMap.length][GameCanvas.flagMap[0].length]; break; }
                case 17: { switch (raw[1]) {
                    case 5: { loadSineTable(); GameCanvas.holdTimer = -1; break; }
                    case 7: { GameCanvas.refreshMenu();
                        if (GameCanvas.cheatFlag == 1 || GameCanvas.hintShown == 1 || GameCanvas.resetting) {
                            Camera.setSpeed(3); GameCanvas.syncUnitRow(false); if (GameCanvas.resetting) GameCanvas.resetting = false; }
                        Camera.setFollow(GameCanvas.cheatFlag == 0, 0); break; }
                    case 10: { Camera.setFollow(true, true); break; }
                    case 16: { Camera.setFollow(true, true);
                        GameCanvas.skipIntro = false; GameCanvas.pendingSprite = null; Camera.finish(); break; }
                    case 3: { Camera.stop(); break; }
                    case 11: { Camera.snap(); break; }
                    case 14: { Camera.clear(); GameCanvas.syncUnitRow(false); break; }
                    case 12: { Camera.reset(); break; }
                    // The decrement cancels the scriptPos++ below, so this same entry runs again
                    // on the next call.
                    case 6: { Camera.advance(); GameCanvas.scriptPos--; break; }
                    case 15: { GameCanvas.skipIntro = false; GameCanvas.pendingSprite = null; Camera.finish(); break; }
                    case 4: { Camera.start(); break; }
                    case 2: { GameCanvas.drawEnabled = true; break; }
                    case 8: { if (GameCanvas.showBar) { GameCanvas.showBar = false; GameCanvas.setLoadMode(14); }
                        else { showOverlay(true); } break; }
                    case 13: { int obIdx = 0xFF & GameCanvas.tileFlags[GameCanvas.mapRow][GameCanvas.cursorX][2 + GameCanvas.directionOffset];
                        clearUnusedImages(GameCanvas.mapRows, GameCanvas.sprites[6], obIdx); prepareTiles(GameCanvas.mapRows, GameCanvas.sprites[6], obIdx, 2); GameCanvas.sprites[6].update();
                        break; } default: break; }
                    break; }
                case 18: { byte flagVal = raw[1]; GameCanvas.setFlag(flagVal); break; }
                // holdTimer records raw[1], not 26, so a later opcode 13 with the same raw[1]
                // skips reopening.
                case 13: { if (GameCanvas.holdTimer != raw[1]) { GameCanvas.loadResource("/" + GameCanvas.screenNames[26]); GameCanvas.holdTimer = raw[1]; }
                    byte[] blob = GameCanvas.readSegmentData(raw[2]); if (blob != null) {
                        GameCanvas.clearObjects(); updateEntities(); loadScripts(blob); } break; }
                case 6: { byte s = raw[1]; byte flag = raw[2]; if (flag != -1) changeState(s, flag); else GameCanvas.setLoadMode(s);
                    // Clearing pages makes the next call see no entries and return finished;
                    // opcode 2 keeps the script and draws a full bar instead.
                    if (s != 2) { GameCanvas.holdTimer = -1; GameCanvas.pages = null; GameCanvas.closeResource(); }
                    else drawLoadingBar(GameCanvas.backBuffer, true); break; }
                case 8: { releaseScript(raw[1]);
                    if (GameCanvas.saveRequested) { GameCanvas.saveRequested = false; GameCanvas.reloadSounds(); }
                    break; }
                // As with opcode 6, dropping pages ends the script on the next call.
                case 7: { enterState(raw[1], raw[2], true); GameCanvas.holdTimer = -1; GameCanvas.pages = null; GameCanvas.closeResource(); break; }
                case 2: { byte file = raw[1]; byte dsIdx = raw[3]; byte seg = raw[2]; byte opts = raw[4];
                    Sprite3.beginLoad(0); applyScriptOp(file, dsIdx, seg, opts, 1, GameCanvas.dialogSprites); GameCanvas.dialogSprites[dsIdx].setStage(4); Sprite3.endLoad(); break; }
                }
                // A screen change during the step releases the held file and resets holdTimer so
                // the next load reopens it.
                GameCanvas.scriptPos++; } if (startFrame != GameCanvas.screenId) { GameCanvas.holdTimer = -1; GameCanvas.closeResource(); pauseAndCollect(); }
            // Restoring savedScriptPos + 1 steps past the opcode 14 entry, because the nested loop
            // moved scriptPos through the other script.
            if (nestedCall) { GameCanvas.scriptPos = savedScriptPos + 1; GameCanvas.pages = savedPages; } }
        else { finished = true; GameCanvas.holdTimer = -1; GameCanvas.closeResource(); pauseAndCollect(); }
        return finished; }

    /**
     * Frees what the entries of script soundIdx created: sprites for opcode 3, dialog sprites for
     * 2, markers for 4 and text tables for 0.
     */
    static void releaseScript(int soundIdx) {
        int count = GameCanvas.scripts[soundIdx].length;
        for (int i = 0; i < count; i++) {
            byte[] raw = GameCanvas.scripts[soundIdx][i];
            switch (raw[0]) {
                case 3: { byte idx = raw[3];
                    if (GameCanvas.sprites[idx] != null) { GameCanvas.sprites[idx].release(); GameCanvas.sprites[idx] = null; }
                    break; }
                case 0: { byte dsIdx = raw[1];
                    GameCanvas.clearTextTable(dsIdx); break; }
                case 2: { byte idx = raw[3];
                    if (GameCanvas.dialogSprites[idx] != null) { GameCanvas.dialogSprites[idx].release(); GameCanvas.dialogSprites[idx] = null; }
                    break; }
                case 4: { byte idx = raw[1];
                    if (GameCanvas.markers[idx] != null) { GameCanvas.markers[idx].sheet.release(); GameCanvas.markers[idx].sheet = null; GameCanvas.markers[idx] = null; }
                    break; }
            }
        }
    }

    /**
     * Creates the layer if absent and loads frames only once; skipMask makes it open and close the
     * file itself.
     */
    static Sprite3 ensureLayer(Sprite3 s3, int fileIdx, int dataIdx, int stage, int flags, boolean skipMask) { if (s3 == null) s3 = new Sprite3();
        if (s3.frames == null) { if (skipMask) GameCanvas.loadResource("/" + GameCanvas.screenNames[fileIdx]); if (s3.frames == null) s3.loadFrames(GameCanvas.readSegment(dataIdx), 0); if (skipMask) GameCanvas.closeResource(); }
        if (stage == -1) { for (int i = 0; i < s3.slotCount; i++) { if (!isSlotFilled(s3, i)) { s3.setSlotState(i, 0, -1, -1, -1, flags); } } }
        else { if (!isSlotFilled(s3, stage)) { s3.setSlotState(stage, 0, -1, -1, -1, flags); } }
        // Flag bit 8 skips update(), which lets a caller defer it.
        if ((flags & 8) == 0) { s3.update(); } return s3; }

    static void drawStatusBar(Graphics dst, int savedFlags) {
        if (GameCanvas.tileData == null || GameCanvas.tileData[17] == null) { return; }
        // The random offset leaves the last four frames of entry 17 out; with 10 frames and a
        // non-negative random value, it falls in 0 to 5.
        int frameIdx; if (!GameCanvas.flagSet) { frameIdx = 0; frameIdx += Renderer.nextRandom() % (GameCanvas.objectData[17].length - 4); GameCanvas.animOffset = frameIdx; }
        else { frameIdx = GameCanvas.animOffset; } int selW = 0;
        // selW is the width of slot 0 on sprite 9, and it narrows the scene width from 160.
        if (GameCanvas.sprites[9] != null) { int[] sr; sr = Renderer.fetchSlots(GameCanvas.sprites[9], 0); selW = sr[3] - sr[1]; }
        GameCanvas.dialogSprites[0].setState(0);
        Camera.drawScene(dst, GameCanvas.dialogSprites, null, 17, frameIdx, 0, 8, 0, 112, 160 - selW, 0, 3);
        GameCanvas.sprites[9].paint(dst, 1, 64, 142, 0); }

    private static void applyScriptOp(int fileIdx, int slot, int segIdx, int mode, int stage, Sprite3[] target) {
        // A layer that already has frames never reopens the file.
        boolean needLoad = (GameCanvas.holdTimer != fileIdx || segIdx <= GameCanvas.phase)
                && (target[slot] == null || target[slot].frames == null);
        if (needLoad) { GameCanvas.loadResource("/" + GameCanvas.screenNames[fileIdx]); GameCanvas.holdTimer = fileIdx; }
        target[slot] = ensureLayer(target[slot], fileIdx, segIdx, mode, stage, false);
        GameCanvas.phase = segIdx; }

    static void playScript(int scriptIdx, boolean isLastScreen) {
        GameCanvas.startPageLoad(GameCanvas.scripts[scriptIdx], isLastScreen, 0, 100); }

    static void drawLoadingBar(Graphics g, boolean force) {
        // on failure the flag stays set, so the status bar is tried again next time
        if (GameCanvas.flagSet) { try { drawStatusBar(GameCanvas.backBuffer, 0);
            GameCanvas.flagSet = false; } catch (Exception e) { } }
        if (GameCanvas.needsRedraw2) {
            GameCanvas.drawBuffer(g); GameCanvas.needsRedraw2 = false;
            g.setColor(0); Sprite3.fillRect(g, 0, 160, 128, 0); }
        if (GameCanvas.active4) { int progress = GameCanvas.stepBase + GameCanvas.scriptPos;
            // The fill is scaled to 120 pixels: barMax 100 and progress 25 give 30; barMax must
            // not be 0.
            if (force) progress = GameCanvas.barMax; int fillWidth = progress * 120 / GameCanvas.barMax;
            Sprite3.drawBox(g, 0, 129, 128, 31); GameCanvas.sprites[9].paint(g, 1, 64, 142, 0);
            // A forced draw fills the whole bar and then covers the area from 129 down.
            Sprite3.fillRect(g, 0, 142, fillWidth, 18); GameCanvas.sprites[9].paint(g, 2, fillWidth, 142, 0); if (force) { Sprite3.fillRect(g, 0, 129, 128, 31); } } }

    /**
     * The bound check comes first so slotFlags is never indexed past slotCount; a slot counts only
     * with flag bit 2 and items present.
     */
    static boolean isSlotFilled(Sprite3 s3, int idx) { return (idx < s3.slotCount) && ((s3.slotFlags[idx] & 2) != 0) && (s3.slotItems != null) && (s3.slotItems[idx] != null); }

    static void enterState(int state, int selIdx, boolean keepAnim) {
        GameCanvas.menuIndex2 = state; GameCanvas.modeIndex = selIdx; GameCanvas.layoutPending = true;
        switch (GameCanvas.menuIndex2) { case 0: { GameCanvas.initTable(); break; }
        case 13: { GameCanvas.setCursor(0); GameCanvas.updateState2(); break; }
        case 6: { GameCanvas.resetMenu(); break; }
        // State 7 falls through so it also resets the cursor.
        case 7: { GameCanvas.updateMenuIcon();/* fall through */ }
        default: { GameCanvas.setCursor(0); break; } }
        handleStateChange(); setMode(1);
        // Only with keepAnim is changeState(3, state) sent.
        if (keepAnim) changeState(3, state); }

    /**
     * The result is a summed height of the entries of the current state, not a width.
     */
    static int totalItemWidth() { int[] arr; int secondIdx; int i;
        int totalHeight, lineHeight; int itemW; int h1, h2;
        int oldStage1, oldStage2;
        GameCanvas.setTabStop(0, 0);
        Sprite3 s0 = GameCanvas.dialogSprites[GameCanvas.layoutTable[GameCanvas.modeIndex][0]];
        Sprite3 s1 = GameCanvas.dialogSprites[GameCanvas.layoutTable[GameCanvas.modeIndex][2]];
        arr = GameCanvas.stateFlags[GameCanvas.menuIndex2];
        // The font with the wider advance for character 0 is used to lay out the text.
        secondIdx = GameCanvas.charAdvance(s0, 0) >= GameCanvas.charAdvance(s1, 0)
                ? GameCanvas.layoutTable[GameCanvas.modeIndex][0] : GameCanvas.layoutTable[GameCanvas.modeIndex][2];
        h1 = GameCanvas.getLineHeight(s0); h2 = GameCanvas.getLineHeight(s1);
        lineHeight = h1 >= h2 ? h1 : h2;
        totalHeight = 0; itemW = GameCanvas.layoutTable[GameCanvas.modeIndex][5];
        oldStage1 = s0.getStage(); oldStage2 = s1.getStage();
        // Both fonts are set to the item gap for measuring and restored afterwards.
        s0.setStage(itemW); s1.setStage(itemW);
        // The first entry and the last two are not entries; -1 at index 1 and values below -1 add
        // nothing, while -1 elsewhere adds a blank line. For example, lineHeight 10 and gap 2 make
        // that blank line add 12.
        for (i = 1; i < arr.length - 2; i++) { if (i == 1 && arr[i] == -1 || arr[i] <= -2);
            else if (arr[i] == -1)
                totalHeight += lineHeight + itemW;
            else
                totalHeight += GameCanvas.layoutText(GameCanvas.dialogSprites, null, arr[0], arr[i], secondIdx, 108, 160, 0) + itemW;
        } s0.setStage(oldStage1); s1.setStage(oldStage2); return totalHeight; }

    static void drawFrame(Graphics g, int angle, int type, int tableSelectedIdx, int clipH) { GameCanvas.paintPanel(g, angle, (type == 4) ? 8 : 4, tableSelectedIdx, -1, 255, -1, -1); }

}
