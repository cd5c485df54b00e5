import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Renderer {
    static int getAlignment(int sa) {
        int alignment = 0;
        // The first matching mask decides, so check order sets precedence. With no listed bit set
        // the result is 0.
        if ((sa & 1028) != 0) {
            if ((sa & 4112) != 0) {
                alignment = 4;
            } else if ((sa & 8256) != 0) {
                alignment = 0;
            } else {
                alignment = 2;
            }
        } else if ((sa & 2304) != 0) {
            if ((sa & 4112) != 0) {
                alignment = 4;
            } else if ((sa & 8256) != 0) {
                alignment = 0;
            } else {
                alignment = 6;
            }
        } else if ((sa & 4112) != 0) {
            alignment = 4;
        } else if ((sa & 8256) != 0) {
            alignment = 0;
        } else if ((sa & 2) != 0) {
            alignment = 4;
        } else if ((sa & 8) != 0) {
            alignment = 0;
        } else if ((sa & 128) != 0) {
            alignment = 4;
        } else if ((sa & 512) != 0) {
            alignment = 0;
        }
        return alignment;
    }

    // Writes the counter and count table into the buffer, or reads them back from it.
    // A save holds a record once saveGame has set its first byte; the counter's own bytes may be 0.
    static int syncBuffer(byte[] buffer, int pos, boolean write) {
        int i;
        if (buffer == GameCanvas.saveData && buffer[0] == 0 && !write) {
            return 0;
        }
        if (write) {
            writeShort(buffer, pos, (short) GameCanvas.counters[4]);
            pos += 2;
            // Write and read walk heldCounts in the same row order with the same row lengths, so
            // the buffer layout depends on those lengths staying fixed.
            for (i = 0; i < GameCanvas.heldCounts.length; i++) {
                System.arraycopy(GameCanvas.heldCounts[i], 0, buffer, pos, GameCanvas.heldCounts[i].length);
                pos += GameCanvas.heldCounts[i].length;
            }
        } else {
            // The mask reads the two bytes as unsigned, giving 0..65535, so writing stores only
            // the low 16 bits of the counter.
            GameCanvas.counters[4] = readShort(buffer, pos) & 65535;
            pos += 2;
            for (i = 0; i < GameCanvas.heldCounts.length; i++) {
                System.arraycopy(buffer, pos, GameCanvas.heldCounts[i], 0, GameCanvas.heldCounts[i].length);
                pos += GameCanvas.heldCounts[i].length;
            }
        }
        return pos;
    }

    static void validateSelection(Sprite2 ref) {
        if (GameCanvas.counters[1] != -1) {
            int stage = GameCanvas.getLevelCell(GameCanvas.counters[1], 13);
            int nextLevel = GameCanvas.getLevelCell(GameCanvas.counters[1], 12);
            if (GameCanvas.autoSelect && nextLevel != -1 && GameCanvas.heldCounts[GameCanvas.playerIndex][GameCanvas.counters[1]] != stage) {
                GameCanvas.playSound(15);
                GameCanvas.highlight = true;
                GameCanvas.redrawPending = true;
                Sprite2.refresh(ref);
            }
        }
    }

    static int calcTotalCost(Sprite2 ref) {
        int count = ref.priceRow.cells.count(ref.priceRow.row);
        int totalCost = 0;
        for (int i = 0; i < count; i++) {
            totalCost += ref.priceRow.cells.value(ref.priceRow.row, i) * 62;
        }
        // 10% discount
        return totalCost - ((totalCost * 10) / 100);
    }

    static int findNextIndex() {
        int candidate = GameCanvas.counters[1];
        int rowCount = GameCanvas.levelRows();
        int steps = 0;
        // The search starts after the current row and wraps to 0. A row whose column 18 is -1 ends
        // it and is returned. After rowCount rows are checked, the last one is returned.
        while (true) {
            candidate++;
            if (candidate >= rowCount) {
                candidate = 0;
            }
            int state = GameCanvas.getLevelCell(candidate, 18);
            steps++;
            if (state == -1) {
                break;
            } else if (sumAmountAt(state, GameCanvas.playerIndex) > 0 && isSelectable(GameCanvas.player, candidate)) {
                break;
            } else {
                if (steps >= rowCount) {
                    break;
                }
            }
        }
        if (steps > rowCount) {
            candidate = -1;
        }
        return candidate;
    }

    private static boolean isSelectable(Sprite2 player, int index) {
        return isUsableBy(player, GameCanvas.getLevelCell(index, 18));
    }

    static void selectIndex(int value) {
        if (isSelectable(GameCanvas.player, value) && value < GameCanvas.levelRows()) {
            GameCanvas.counters[1] = value;
            GameCanvas.counters[0] = 0;
            if (GameCanvas.screenId == 6) {
                GameCanvas.newTier = value;
            }
            GameCanvas.player.data[28] = GameCanvas.counters[1];
        }
    }

    static void resetSelection() {
        // Clearing to -1 first makes the search start at row 0.
        GameCanvas.counters[1] = -1;
        selectIndex(findNextIndex());
    }


    // One frame of game logic: input, the active mode's state machine, object updates and timers.
    static void updateFrame() {
        // While an exit is pending the whole frame is skipped. Only a key in mask 16416 clears it
        // and returns to returnScreen.
        if (GameCanvas.exitPending) {
            if ((GameCanvas.keyState & 16416) != 0) {
                GameCanvas.exitPending = false;
                Camera.reset(true, true);
                playScript(11, true);
                changeState(GameCanvas.returnScreen, 0);
            }
            return;
        }
        Profiler.startTimer(0);
        // Event 24 is posted only while play is live, ready, with no dialog, pause or busy state
        // and with input enabled.
        if (GameCanvas.playing && GameCanvas.ready && (GameCanvas.wasKeyPressed(65536) || GameCanvas.eventRequested || GameCanvas.eventQueued) && !GameCanvas.dialogOpen && !GameCanvas.paused && !GameCanvas.busy && GameCanvas.inputEnabled) {
            if (GameCanvas.delayed) {
                // A delayStart of 0 means the 5000 ms wait has not begun. The first eligible frame
                // records the start time.
                if (GameCanvas.delayStart == 0) {
                    GameCanvas.delayStart = System.currentTimeMillis();
                }
                if (System.currentTimeMillis() - GameCanvas.delayStart >= 5000) {
                    GameCanvas.postEvent(24);
                    GameCanvas.delayStart = -1;
                }
            } else {
                GameCanvas.postEvent(24);
            }
        }
        // While paused, the frame stops here unless a key resumes play (16416 or 65536) or key
        // 32768 re-enters pauseGame.
        if (GameCanvas.paused) {
            if ((GameCanvas.keyState & 16416) != 0 || (GameCanvas.keyState & 65536) != 0) {
                GameCanvas.playSound(20);
                GameCanvas.paused = false;
                GameCanvas.needsRedraw = true;
            } else {
                if ((GameCanvas.keyState & 32768) == 0) {
                    return;
                }
                pauseGame();
            }
        }
        GameCanvas.processInput();
        Profiler.startTimer(1);
        // While mode 1 sits on script opcode 151, and during any transition or fade, the scene
        // update and the actor pass below are both skipped.
        if (!(GameCanvas.gameMode == 1 && (GameCanvas.scriptCommands[GameCanvas.commandPos] & 255) == 151)) {
            if (!GameCanvas.transitionActive && !GameCanvas.fadeActive) {
                GameCanvas.updateScene();
            }
        }
        Profiler.stopTimer(1);
        Sprite2.beginFrame();
        switch (GameCanvas.gameMode) {
            case 0:
                Profiler.startTimer(2);
                Camera.makeCurrent(GameCanvas.player);
                Sprite2.updateMovement(GameCanvas.player);
                Sprite2.clampToMap(GameCanvas.player);
                Profiler.stopTimer(2);
                // Both markOccupied calls run with the pre-push position. The position updatePush
                // produced is saved in x2/y2 and put back only after the second call.
                if (GameCanvas.pushedObject != null) {
                    int x = GameCanvas.player.sprite.posX;
                    int y = GameCanvas.player.sprite.posY;
                    // Occupancy mode 0 and mode 1 bracket the push. The player actor updates
                    // further down are bracketed the same way.
                    GameCanvas.setObjectState(GameCanvas.player, 0, true);
                    GameCanvas.updatePush();
                    int x2 = GameCanvas.player.sprite.posX;
                    int y2 = GameCanvas.player.sprite.posY;
                    GameCanvas.player.sprite.posX = x;
                    GameCanvas.player.sprite.posY = y;
                    GameCanvas.setObjectState(GameCanvas.player, 1, true);
                    GameCanvas.player.sprite.posX = x2;
                    GameCanvas.player.sprite.posY = y2;
                } else if (GameCanvas.canPush) {
                    GameCanvas.pushedObject = null;
                    Sprite2[] list = GameCanvas.objectList;
                    // Positions carry 14 fraction bits, and cells are 9 pixels wide. posX = 18 <<
                    // 14 gives 18 pixels and cell 2.
                    int userX = GameCanvas.player.sprite.posX >> 14;
                    int userY = GameCanvas.player.sprite.posY >> 14;
                    userX /= 9;
                    userY /= 9;
                    int index = -1;
                    // Starts above any distance the scan should meet. Only a strictly smaller
                    // distance wins, so on a tie the earlier object in the list is kept.
                    int da = 41088;
                    for (int i = 0; i < GameCanvas.objectCount; ++i) {
                        if (GameCanvas.isPushable(list[i])) {
                            int offsetX = 0;
                            int offsetY = 0;
                            boolean inReach = false;
                            int ax = list[i].sprite.posX >> 14;
                            int ay = list[i].sprite.posY >> 14;
                            ax /= 9;
                            ay /= 9;
                            int cellW;
                            int ah;
                            switch (list[i].type) {
                                case 9: {
                                    cellW = GameCanvas.getMapCell(list[i].data[0], 6);
                                    ah = GameCanvas.getMapCell(list[i].data[0], 7);
                                    break;
                                }
                                case 16: {
                                    cellW = GameCanvas.cellIndex(list[i].data[5]);
                                    ah = GameCanvas.cellIndex(list[i].data[6]);
                                    break;
                                }
                                default: {
                                    cellW = list[i].data[2];
                                    ah = list[i].data[3];
                                }
                            }
                            // A zero width or height still covers the object's own cell. With ax =
                            // 4 and cellW = 0, bx starts at 3 and is bumped to 4.
                            int bx = ax + cellW - 1;
                            int by = ay + ah - 1;
                            if (cellW == 0) {
                                ++bx;
                            }
                            if (ah == 0) {
                                ++by;
                            }
                            // Pushing needs an exact direction match. The selection scan below
                            // only tests mask bits. pushX/pushY get the object's cell shifted one
                            // cell toward the push target, converted back to fixed point.
                            if (Sprite2.playerFacing == 1028 && ay <= userY) {
                                if (inReach = rectContains(userX, userY - 1, userX, userY, ax, ay, bx, by)) {
                                    GameCanvas.pushDir = 2;
                                    // * binds tighter than <<, so this is (ax * 9) << 14. For ax =
                                    // 3 that is 27 pixels, or 27 << 14.
                                    offsetX = ax * 9 << 14;
                                    offsetY = (ay - 1) * 9 << 14;
                                }
                            } else if (Sprite2.playerFacing == 2304 && by >= userY) {
                                if (inReach = rectContains(userX, userY, userX, userY + 1, ax, ay, bx, by)) {
                                    GameCanvas.pushDir = 3;
                                    offsetX = ax * 9 << 14;
                                    offsetY = (ay + 1) * 9 << 14;
                                }
                            } else if (Sprite2.playerFacing == 8256 && bx >= userX) {
                                if (inReach = rectContains(userX, userY, userX + 1, userY, ax, ay, bx, by)) {
                                    GameCanvas.pushDir = 1;
                                    offsetX = (ax + 1) * 9 << 14;
                                    offsetY = ay * 9 << 14;
                                }
                            } else if (Sprite2.playerFacing == 4112 && ax <= userX && (inReach = rectContains(userX - 1, userY, userX, userY, ax, ay, bx, by))) {
                                GameCanvas.pushDir = 0;
                                offsetX = (ax - 1) * 9 << 14;
                                offsetY = ay * 9 << 14;
                            }
                            if (inReach) {
                                // Distance is measured in cell-index space, where a row adds 256.
                                // One row apart counts as 256, the same as 256 columns apart.
                                int dist = abs(GameCanvas.player.packedPos - ((list[i].sprite.posY >> 14 << 8) + (list[i].sprite.posX >> 14)));
                                if (dist < da) {
                                    da = dist;
                                    index = i;
                                    // These fields are rewritten each time a nearer candidate
                                    // turns up. After the loop they describe the nearest one only.
                                    GameCanvas.pushedObject = list[index];
                                    GameCanvas.pushState = 0;
                                    GameCanvas.pushX = offsetX;
                                    GameCanvas.pushY = offsetY;
                                    GameCanvas.pushStep = 0;
                                    GameCanvas.pushTile = GameCanvas.getCellType(GameCanvas.cellIndex(GameCanvas.pushedObject.sprite.posX >> 14), GameCanvas.cellIndex(GameCanvas.pushedObject.sprite.posY >> 14));
                                    GameCanvas.pushTileFlags = GameCanvas.getCellValue(GameCanvas.cellIndex(GameCanvas.pushedObject.sprite.posX >> 14), GameCanvas.cellIndex(GameCanvas.pushedObject.sprite.posY >> 14));
                                }
                            }
                        }
                    }
                    // A push starts only when a candidate was found and currentAction is not 100.
                    // The animation plays only when playPushAnim is set.
                    if (index >= 0 && Sprite2.currentAction != 100) {
                        do {
                            if (!GameCanvas.playPushAnim) break;
                            Camera.makeCurrent(GameCanvas.player);
                            Sprite2.startAnimation(11, GameCanvas.player);
                            break;
                        } while (false);
                        GameCanvas.pushState = 1;
                    } else {
                        GameCanvas.pushedObject = null;
                    }
                }
                GameCanvas.updateMovedObject(GameCanvas.player, 1, GameCanvas.playerIndex);
                break;
            case 2:
                // Interaction steps: 0/1 run the optional data[14] stage and then the data[16]
                // script. 2/3 run the optional data[17] stage, then step 5 waits for the sprite
                // sequence to end. 6/7 walk the open slots, and 11/12 run the item action for each
                // filled slot.
                if (GameCanvas.activeObject != null) {
                    switch (GameCanvas.interactStep) {
                        case 1: {
                            if (updateTextPanel()) {
                                changeState(GameCanvas.screenId, 0);
                                jumpToScript(GameCanvas.activeObject.data[16]);
                                break;
                            }
                            break;
                        }
                        case 0: {
                            if (GameCanvas.activeObject.data[14] != -1) {
                                openTextPanel(GameCanvas.fontSheets, 0, GameCanvas.activeObject.data[13], GameCanvas.activeObject.data[14], null, GameCanvas.sprites[7], -1);
                                GameCanvas.interactStep = 1;
                                break;
                            }
                            changeState(GameCanvas.screenId, 0);
                            jumpToScript(GameCanvas.activeObject.data[16]);
                            break;
                        }
                        case 5: {
                            GameCanvas.needsRedraw = true;
                            // A missing sheet counts as an ended sequence, so the step does not
                            // wait forever on a sprite with no sheet.
                            if (GameCanvas.activeObject.sprite.sheet == null || GameCanvas.activeObject.sprite.isEnded()) {
                                GameCanvas.activeObject.sprite.setSequence(GameCanvas.activeObject.data[4]);
                                GameCanvas.activeObject.data[20] = 0;
                                // The object's occupancy is cleared only when data[7] is 0.
                                if (GameCanvas.activeObject.data[7] == 0) {
                                    clearOccupied(GameCanvas.activeObject);
                                }
                                GameCanvas.interactStep = 6;
                                break;
                            }
                            break;
                        }
                        case 4: {
                            openTextPanel(GameCanvas.fontSheets, 0, GameCanvas.activeObject.data[13], GameCanvas.activeObject.data[25], null, GameCanvas.sprites[7], -1);
                            GameCanvas.interactStep = 1;
                            break;
                        }
                        case 6: {
                            if (GameCanvas.isObjectReady(GameCanvas.activeObject)) {
                                GameCanvas.slotIndex = 0;
                                // Slot s is done when bit 8 << s of data[28] is set. Slot 0 is bit
                                // 8 and slot 5 is bit 256. The loop stops at the first open slot,
                                // or at 6 when all are done.
                                while ((GameCanvas.activeObject.data[28] & 8 << GameCanvas.slotIndex) != 0 && GameCanvas.slotIndex < 6) {
                                    ++GameCanvas.slotIndex;
                                }
                                if (GameCanvas.slotIndex < 6) {
                                    useItem(GameCanvas.activeObject.data[GameCanvas.slotField(GameCanvas.slotIndex)], false);
                                    GameCanvas.interactStep = 7;
                                    break;
                                }
                            }
                            changeState(GameCanvas.screenId, 0);
                            break;
                        }
                        case 7: {
                            if (updateItemUse(false)) {
                                if (GameCanvas.checkResult()) {
                                    if (GameCanvas.counters[1] == -1) {
                                        resetSelection();
                                    }
                                    GameCanvas.interactStep = 6;
                                    if (GameCanvas.activeObject.data[26] == 1) {
                                        // When data[26] is 1, only bit 0 is cleared and the slot
                                        // bit stays clear. Step 6 will therefore pick this same
                                        // slot again.
                                        GameCanvas.activeObject.data[28] &= -2;
                                    } else {
                                        GameCanvas.activeObject.data[28] |= 8 << GameCanvas.slotIndex;
                                    }
                                    // Only slot 0 jumps to data[19] on success. Other slots return
                                    // to step 6 to look for the next open slot.
                                    if (GameCanvas.slotIndex == 0) {
                                        changeState(GameCanvas.screenId, 0);
                                        jumpToScript(GameCanvas.activeObject.data[19]);
                                        break;
                                    }
                                    break;
                                }
                                changeState(GameCanvas.screenId, 0);
                                break;
                            }
                            break;
                        }
                        case 3: {
                            if (updateTextPanel()) {
                                GameCanvas.interactStep = 5;
                                GameCanvas.activeObject.sprite.setSequence(GameCanvas.activeObject.data[3]);
                                if (GameCanvas.activeObject.data[GameCanvas.slotField(0)] != -1) break;
                                jumpToScript(GameCanvas.activeObject.data[19]);
                                break;
                            }
                            break;
                        }
                        case 2: {
                            if (GameCanvas.activeObject.data[17] != -1) {
                                openTextPanel(GameCanvas.fontSheets, 0, GameCanvas.activeObject.data[13], GameCanvas.activeObject.data[17], null, GameCanvas.sprites[7], -1);
                                GameCanvas.interactStep = 3;
                                break;
                            }
                            GameCanvas.interactStep = 5;
                            GameCanvas.activeObject.sprite.setSequence(GameCanvas.activeObject.data[3]);
                            if (GameCanvas.activeObject.data[GameCanvas.slotField(0)] != -1) break;
                            jumpToScript(GameCanvas.activeObject.data[19]);
                            break;
                        }
                        case 11: {
                            // True for slotIndex below 6. Slots whose id is -1 are skipped. Having
                            // none of an item sends the interaction back to step 0.
                            if (GameCanvas.slotIndex - 3 < 3) {
                                int id = GameCanvas.activeObject.data[GameCanvas.slotField(GameCanvas.slotIndex)];
                                if (id != -1) {
                                    if (sumAmountAt(id, GameCanvas.playerIndex) > 0) {
                                        setAction(id, 13);
                                        startAction(1);
                                        GameCanvas.interactStep = 12;
                                        break;
                                    }
                                    GameCanvas.interactStep = 0;
                                    break;
                                }
                                ++GameCanvas.slotIndex;
                                break;
                            }
                            GameCanvas.finishInteraction();
                            break;
                        }
                        case 12: {
                            if (updateAction()) {
                                if (GameCanvas.actionReady) {
                                    ++GameCanvas.slotIndex;
                                    GameCanvas.interactStep = 11;
                                    break;
                                }
                                GameCanvas.interactStep = 0;
                                break;
                            }
                            break;
                        }
                    }
                }
                break;
            case 3:
                updateItemUse(true);
                break;
            case 1:
                if (executeCommand() || GameCanvas.dialogSkipped()) {
                    if (GameCanvas.confirmPending && !GameCanvas.dialogOpen) {
                        GameCanvas.playSound(4);
                        GameCanvas.confirmPending = false;
                    }
                    GameCanvas.playing = true;
                    GameCanvas.clearDialog();
                    GameCanvas.resumeScript();
                    GameCanvas.needsRedraw = true;
                }
                GameCanvas.updateDialog();
        }
        // Saved after the mode update so the menu update sees this frame's screen and mode.
        GameCanvas.nextScreenId = GameCanvas.screenId;
        GameCanvas.currentCell = GameCanvas.gameMode;
        GameCanvas.currentMenu.update();
        Profiler.startTimer(3);
        if (!(GameCanvas.gameMode == 1 && (GameCanvas.scriptCommands[GameCanvas.commandPos] & 255) == 151)) {
            if (!GameCanvas.transitionActive && !GameCanvas.fadeActive) {
                if (GameCanvas.screenId == 6) {
                    boolean actorsRunning = GameCanvas.gameMode == 0 || GameCanvas.gameMode == 4 || GameCanvas.isFreeMode();
                    Sprite2.drawCount = 0;
                    int k = 0;
                    // k is 1 only on the frame where actorsRunning changes. Inactive actors reset their
                    // animation once, at that switch, and not every frame.
                    if (actorsRunning != GameCanvas.lastActorsRunning) {
                        GameCanvas.lastActorsRunning = actorsRunning;
                        k = 1;
                    }
                    GameCanvas.setObjectState(GameCanvas.player, 0, true);
                    for (int actorIdx = 0; actorIdx < GameCanvas.actors[GameCanvas.currentMap][GameCanvas.currentRoom].length; ++actorIdx) {
                        boolean actorActive = Sprite2.isActive(GameCanvas.actors[GameCanvas.currentMap][GameCanvas.currentRoom][actorIdx]);
                        if (!actorsRunning && !actorActive) {
                            if (k != 0) {
                                Sprite2.resetAnimation(GameCanvas.actors[GameCanvas.currentMap][GameCanvas.currentRoom][actorIdx]);
                            }
                            GameCanvas.actors[GameCanvas.currentMap][GameCanvas.currentRoom][actorIdx].sprite.update();
                        } else {
                            // Actors near the camera always update; type 3 also updates in rooms (0,3) and (0,6).
                            boolean inView = false;
                            if (GameCanvas.actors[GameCanvas.currentMap][GameCanvas.currentRoom][actorIdx].group != -100) {
                                Sprite2 ip = GameCanvas.actors[GameCanvas.currentMap][GameCanvas.currentRoom][actorIdx];
                                // The window is centred on camera + (64, 80) and reaches 84 and
                                // 100 pixels either way. That is 20 pixels past a 128 by 160 area
                                // at the camera. Actors in group -100 are never in view.
                                int cx = (GameCanvas.cameraX >> 14) + 64;
                                int cy = (GameCanvas.cameraY >> 14) + 80;
                                inView = abs((ip.sprite.posX >> 14) - cx) < 84 && abs((ip.sprite.posY >> 14) - cy) < 100;
                            }
                            if (!inView && (GameCanvas.actors[GameCanvas.currentMap][GameCanvas.currentRoom][actorIdx].type != 3 || GameCanvas.currentRoom != 6 && GameCanvas.currentRoom != 3 || GameCanvas.currentMap != 0)) {
                                continue;
                            }
                            Camera.makeCurrent(GameCanvas.actors[GameCanvas.currentMap][GameCanvas.currentRoom][actorIdx]);
                            Sprite2.updateBehavior(GameCanvas.actors[GameCanvas.currentMap][GameCanvas.currentRoom][actorIdx], true);
                            GameCanvas.updateMovedObject(GameCanvas.actors[GameCanvas.currentMap][GameCanvas.currentRoom][actorIdx], 3, actorIdx);
                        }
                    }
                    GameCanvas.setObjectState(GameCanvas.player, 1, true);
                }
            }
        }
        animateScroll();
        Profiler.stopTimer(3);
        // Draw lists are rebuilt every third tick only, in this fixed order. sortGroundLayers runs
        // after doors and before blocks.
        if (GameCanvas.screenId == 6 && GameCanvas.tickCount % 3 == 0) {
            Sprite2.sorted = false;
            GameCanvas.beginRefresh(false);
            for (int entityIdx = 0; entityIdx < GameCanvas.entities[GameCanvas.currentMap][GameCanvas.currentRoom].length; ++entityIdx) {
                if (GameCanvas.entities[GameCanvas.currentMap][GameCanvas.currentRoom][entityIdx].type != 22) continue;
                GameCanvas.refreshLinked(GameCanvas.entities[GameCanvas.currentMap][GameCanvas.currentRoom][entityIdx]);
            }
            GameCanvas.refreshObjects(GameCanvas.mapObjects[GameCanvas.currentMap][GameCanvas.currentRoom], GameCanvas.mapObjects[GameCanvas.currentMap][GameCanvas.currentRoom].length);
            GameCanvas.refreshObjects(GameCanvas.triggers[GameCanvas.currentMap][GameCanvas.currentRoom], GameCanvas.triggers[GameCanvas.currentMap][GameCanvas.currentRoom].length);
            GameCanvas.refreshActors(GameCanvas.actors[GameCanvas.currentMap][GameCanvas.currentRoom], GameCanvas.actors[GameCanvas.currentMap][GameCanvas.currentRoom].length, true);
            GameCanvas.refreshObjects(GameCanvas.items[GameCanvas.currentMap][GameCanvas.currentRoom], GameCanvas.items[GameCanvas.currentMap][GameCanvas.currentRoom].length);
            GameCanvas.refreshObjects(GameCanvas.doors[GameCanvas.currentMap][GameCanvas.currentRoom], GameCanvas.doors[GameCanvas.currentMap][GameCanvas.currentRoom].length);
            GameCanvas.sortGroundLayers();
            GameCanvas.refreshObjects(GameCanvas.blocks[GameCanvas.currentMap][GameCanvas.currentRoom], GameCanvas.blocks[GameCanvas.currentMap][GameCanvas.currentRoom].length);
            GameCanvas.refreshObjects(GameCanvas.decals[GameCanvas.currentMap][GameCanvas.currentRoom], GameCanvas.decals[GameCanvas.currentMap][GameCanvas.currentRoom].length);
            GameCanvas.refreshObjects(GameCanvas.sharedObjects, GameCanvas.sharedObjects.length);
            if (GameCanvas.objectCount > 0) {
                GameCanvas.updateObjects();
            }
        }
        if (GameCanvas.gameMode == 0) {
            GameCanvas.selected = null;
            Sprite2[] list = GameCanvas.objectList;
            int mx = GameCanvas.player.sprite.posX >> 14;
            int my = GameCanvas.player.sprite.posY >> 14;
            mx /= 9;
            my /= 9;
            int index = -1;
            int da = 41088;
            // The timelines' entities of every room at the front of the list are skipped; the
            // room's own are listed again after them (GameCanvas.beginRefresh).
            for (int i = GameCanvas.entityCount; i < GameCanvas.objectCount; ++i) {
                if (!GameCanvas.canSelect(list[i])) continue;
                int ax = list[i].sprite.posX >> 14;
                int ay = list[i].sprite.posY >> 14;
                ax /= 9;
                ay /= 9;
                int bx;
                int by;
                // Actors of type below 9 that are taller than wide get a 3 by 3 cell box around
                // their cell. Others use their rendered pixel box divided into cells.
                if (list[i].type < 9) {
                    int[] rect = list[i].sprite.renderPixels();
                    int a = rect[2] - rect[0];
                    int b = rect[3] - rect[1];
                    if (b > a) {
                        --ax;
                        --ay;
                        bx = ax + 2;
                        by = ay + 2;
                    } else {
                        ax = rect[0] / 9;
                        ay = rect[1] / 9;
                        bx = rect[2] / 9;
                        by = rect[3] / 9;
                    }
                } else if (list[i].type == 14) {
                    // With data[1] equal to -1 the box is the single centre cell. data[9] = 20 and
                    // data[11] = 10 give 20 + 5 = 25, which is cell 2.
                    if (list[i].data[1] == -1) {
                        ax = list[i].data[9] + (list[i].data[11] >> 1);
                        ay = list[i].data[10] + (list[i].data[12] >> 1);
                        bx = ax /= 9;
                        by = ay /= 9;
                    } else {
                        ax = list[i].data[9] / 9;
                        ay = list[i].data[10] / 9;
                        bx = list[i].data[9] + list[i].data[11];
                        by = list[i].data[10] + list[i].data[12];
                        bx /= 9;
                        by /= 9;
                        // Rounds the far edge up to a whole cell. 27 stays cell 3, while 28
                        // becomes 3 + 1 = 4.
                        if ((list[i].data[9] + list[i].data[11]) % 9 != 0) {
                            ++bx;
                        }
                        if ((list[i].data[10] + list[i].data[12]) % 9 != 0) {
                            ++by;
                        }
                    }
                } else if (list[i].type == 16) {
                    int aw = GameCanvas.cellIndex(list[i].data[5]);
                    int ah = GameCanvas.cellIndex(list[i].data[6]);
                    bx = ax + aw - 1;
                    by = ay + ah - 1;
                    if (aw == 0) {
                        ++bx;
                    }
                    if (ah == 0) {
                        ++by;
                    }
                } else if (list[i].type == 10) {
                    // Type 10 takes its size from the room entity indexed by data[9]. Partial
                    // cells round up, and the box ends at ax + aw, one cell past the width.
                    int[] aa = GameCanvas.entities[GameCanvas.currentMap][GameCanvas.currentRoom][list[i].data[9]].data;
                    int aw = GameCanvas.cellIndex(aa[2]) + (aa[2] % 9 == 0 ? 0 : 1);
                    int ah = GameCanvas.cellIndex(aa[3]) + (aa[3] % 9 == 0 ? 0 : 1);
                    bx = ax + aw;
                    by = ay + ah;
                } else {
                    int sw = list[i].data[2];
                    bx = ax + sw - 1;
                    int sh = list[i].data[3];
                    by = ay + sh - 1;
                    if (sw == 0) {
                        ++bx;
                    }
                    if (sh == 0) {
                        ++by;
                    }
                }
                boolean inReach = false;
                // The player's probe is a 3 by 2 (or 2 by 3) cell block reaching one cell toward
                // the facing side. Here the direction is tested by mask bits.
                if ((Sprite2.playerFacing & 1028) != 0 && ay <= my) {
                    inReach = rectContains(mx - 1, my - 1, mx + 1, my, ax, ay, bx, by);
                } else if ((Sprite2.playerFacing & 8256) != 0 && bx >= mx) {
                    inReach = rectContains(mx, my - 1, mx + 1, my + 1, ax, ay, bx, by);
                } else if ((Sprite2.playerFacing & 2304) != 0 && by >= my) {
                    inReach = rectContains(mx - 1, my, mx + 1, my + 1, ax, ay, bx, by);
                } else if ((Sprite2.playerFacing & 4112) != 0 && ax <= mx) {
                    inReach = rectContains(mx - 1, my - 1, mx, my + 1, ax, ay, bx, by);
                }
                // Type 11 is never selected, even when it overlaps the probe.
                if (!inReach || list[i].type == 11) continue;
                int cell = list[i].packedPos;
                // Type 14 with data[1] of 0 or more measures distance from its current position
                // rather than its stored packedPos.
                if (list[i].type == 14 && list[i].data[1] >= 0) {
                    cell = (list[i].sprite.posY >> 14 << 8) + (list[i].sprite.posX >> 14);
                }
                int dist = abs(GameCanvas.player.packedPos - cell);
                if (dist < da) {
                    da = dist;
                    index = i;
                }
            }
            if (index >= 0) {
                GameCanvas.selected = list[index];
                int[] selBounds = getBounds(GameCanvas.selected.sprite);
                // The cursor sits at the top centre of the selected bounds, converted to screen
                // pixels by subtracting the camera.
                int cx = selBounds[0] + selBounds[2] >> 1;
                int cy = selBounds[1];
                int mode;
                switch (GameCanvas.selected.type) {
                    case 1: 
                    case 2: {
                        mode = 0;
                        break;
                    }
                    default: {
                        mode = 1;
                    }
                }
                GameCanvas.cursors[1].setPosition(cx - (GameCanvas.cameraX >> 14), cy - (GameCanvas.cameraY >> 14));
                // setMode runs only when the mode changes. Otherwise the cursor just advances.
                if (GameCanvas.cursors[1].sequence != mode) {
                    GameCanvas.cursors[1].setSequence(mode);
                } else {
                    GameCanvas.cursors[1].update();
                }
            }
        }
        if (GameCanvas.screenId == 6 && GameCanvas.gameMode == 0) {
            if (GameCanvas.finished) {
                GameCanvas.cursors[6].update();
            }
            if (Sprite2.currentAction == 100) {
                GameCanvas.cursors[10].update();
            }
            GameCanvas.finished = Sprite2.checkFinished(GameCanvas.player);
        } else {
            GameCanvas.finished = false;
        }
        if (GameCanvas.blinking) {
            // A timer handle of -1 means none is held. The handle is released as soon as blinking
            // stops, and blinkOn then stays true.
            if (GameCanvas.blinkTimer == -1) {
                GameCanvas.blinkTimer = GameCanvas.allocTimer();
            }
            if (GameCanvas.timerExpired(GameCanvas.blinkTimer, 200)) {
                GameCanvas.blinkOn = !GameCanvas.blinkOn;
            }
        } else {
            GameCanvas.blinkOn = true;
            if (GameCanvas.blinkTimer != -1) {
                GameCanvas.freeTimer(GameCanvas.blinkTimer);
                GameCanvas.blinkTimer = -1;
            }
        }
        if (GameCanvas.counters[1] != -1) {
            int kind = GameCanvas.getLevelCell(GameCanvas.counters[1], 21);
            // The selected item blinks while the player holds none of it, or when it is kind 6 and
            // selection[4] is 0 or less. Otherwise it stays lit and its timer is released.
            if (!(GameCanvas.heldCounts[GameCanvas.playerIndex][GameCanvas.counters[1]] == 0 || kind == 6 && GameCanvas.counters[4] <= 0)) {
                GameCanvas.itemBlinkOn = true;
                if (GameCanvas.itemBlinkTimer != -1) {
                    GameCanvas.freeTimer(GameCanvas.itemBlinkTimer);
                    GameCanvas.itemBlinkTimer = -1;
                }
            } else {
                if (GameCanvas.itemBlinkTimer == -1) {
                    GameCanvas.itemBlinkTimer = GameCanvas.allocTimer();
                }
                if (GameCanvas.timerExpired(GameCanvas.itemBlinkTimer, 200)) {
                    GameCanvas.itemBlinkOn = !GameCanvas.itemBlinkOn;
                }
            }
        }
        updateTimers();
        updateCamera();
        if (!GameCanvas.introShown && handleInput()) {
            GameCanvas.introShown = true;
        }
        if (GameCanvas.fadeActive) {
            // Only the fade result updates ready, which gates posting event 24 at the top of the
            // frame.
            GameCanvas.ready = updateTextPanel();
        }
        if (GameCanvas.transitionActive) {
            updateTextPanel();
        }
        if (GameCanvas.screenId == 6) {
            GameCanvas.handlePlayerDeath();
            int prevMap = GameCanvas.currentMap;
            int prevChunk = GameCanvas.currentRoom;
            // Tick the current room's entities; stop as soon as one of them changes the room.
            for (int map = 0; map < GameCanvas.entities.length; ++map) {
                if (GameCanvas.entities[map] == null) continue;
                for (int j = 0; j < GameCanvas.entities[map].length; ++j) {
                    if (GameCanvas.entities[map][j] == null) continue;
                    boolean roomChanged = false;
                    for (int k = 0; k < GameCanvas.entities[map][j].length; ++k) {
                        // Only the current room's entities tick. Ticking stops at once if one of
                        // them moves to another room, so no entity of the new room runs this
                        // frame.
                        if (map != prevMap || j != prevChunk) continue;
                        int prevMode = GameCanvas.gameMode;
                        GameCanvas.entities[map][j][k].tick();
                        if (GameCanvas.currentMap != prevMap || GameCanvas.currentRoom != prevChunk) {
                            roomChanged = true;
                            break;
                        }
                        // Records the last entity whose tick changed gameMode.
                        if (prevMode != GameCanvas.gameMode) {
                            GameCanvas.activeIndex = k;
                        }
                    }
                    if (roomChanged) break;
                }
            }
            if (GameCanvas.screenId == 6) {
                if ((GameCanvas.keyState & 32768) != 0) {
                    // While pauseDelay is positive, a pause key ends the frame here, and the
                    // background draw is skipped.
                    if (GameCanvas.pauseDelay > 0) {
                        return;
                    }
                    GameCanvas.setRunning(false);
                    GameCanvas.stopAll();
                    pauseGame();
                }
                if (GameCanvas.playing && GameCanvas.timerPending) {
                    GameCanvas.startTime = System.currentTimeMillis();
                    GameCanvas.timerPending = false;
                }
            }
        }
        if (GameCanvas.exitRequest != -1) {
            // With no continues left, exitPending makes the next frames wait at the top for a key.
            // Otherwise the reset and script 11 run at once, as the exit path does.
            if (GameCanvas.continues[0] == 0) {
                GameCanvas.exitPending = true;
                return;
            }
            Camera.reset(true, true);
            playScript(11, true);
        }
        if (GameCanvas.screenId == 6) {
            GameCanvas.drawScrolled(GameCanvas.mapRows, GameCanvas.sprites[6], GameCanvas.cameraX >> 14, GameCanvas.cameraY >> 14, 0, 0);
        }
        if (GameCanvas.forceEvent) {
            GameCanvas.postEvent(24);
        }
        Profiler.stopTimer(0);
    }
	static final void paint(final Graphics g) {
		if (GameCanvas.bufferRedrawPending) {
			GameCanvas.clearScreen(0);
			GameCanvas.drawBuffer(g);
			g.setColor(0);
			Sprite3.fillRect(g, 0, 160, 128, 0);
		}
		int m = 0;
		if (GameCanvas.sprites[9] != null) {
			final int[] barRect = getDataSlot(GameCanvas.sprites[9], 0);
			// This lifts the dialog above the bottom edge (160) by the slot height. It stays 0
			// when sprites[9] is null.
			m = barRect[3] - barRect[1];
		}
		// Flag 8 applies only to the dialog draw and is cleared right after.
		GameCanvas.setDrawFlags(8);
		GameCanvas.fontSheets[0].selectFrame(0);
		if (!Sprite2.showHints) {
			Camera.drawTextPage(g, GameCanvas.fontSheets, null,
					16, 6, 0, 4, 0,
					120, 160 - m, 0, 3);
		} else {
			nextRandom();
			Camera.drawTextPage(g, GameCanvas.fontSheets, null,
					17, nextRandom() % (GameCanvas.textOffsets[17].length - 4), 0,
					8, 0,
					112, 160 - m, 0, 3);
		}
		GameCanvas.setDrawFlags(0);
		if (!Sprite2.showHints && !GameCanvas.debugMode) {
			GameCanvas.markers[1].setPosX(128);
			GameCanvas.markers[1].setPosY(160);
			GameCanvas.markers[1].update();
			GameCanvas.markers[1].paint(g);
		}
		GameCanvas.textBoxFlags = 0;
	}

	// Ring buffer of 11 entries; each packs the screen id in the low byte and the display mode in the high byte.
	private static void pushHistory() {
		// The index advances before the write, so it always points at the newest entry, and
		// popHistory reads that slot before stepping back. For example, screen 5 in mode 2 is
		// stored as 0x0205.
		if (GameCanvas.historyIndex >= 10) GameCanvas.historyIndex = 0;
		else ++GameCanvas.historyIndex;
		GameCanvas.screenHistory[GameCanvas.historyIndex] = (short) (GameCanvas.screenId | GameCanvas.displayMode << 8);
	}

	static final void popHistory() {
		// Only the low 8 bits of each field come back, so screen ids and modes above 255 do not
		// round-trip.
		GameCanvas.screenId = ((byte) GameCanvas.screenHistory[GameCanvas.historyIndex] & 0xFF);
		GameCanvas.displayMode = ((byte) (GameCanvas.screenHistory[GameCanvas.historyIndex] >>> 8) & 0xFF);
		if (GameCanvas.historyIndex > 0) --GameCanvas.historyIndex;
		else GameCanvas.historyIndex = 10;
		GameCanvas.activeNow = true;
		GameCanvas.bufferRedrawPending = true;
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
		GameCanvas.previousScreen = GameCanvas.screenId;
		GameCanvas.screenId = screenId;
		GameCanvas.displayMode = displayMode;
		GameCanvas.setNeedsRedraw();
		// No blink timer is held after a screen change (-1; 0 is a timer's handle).
		GameCanvas.blinkTimer = -1;
	}

	/**
	 * This still pushes a history entry even though the screen stays the same.
	 */
	static final void setDisplayMode(final int displayMode) {
		changeState(GameCanvas.screenId, displayMode);
	}

	static final void showTitleMenu(final boolean b) {
		if (GameCanvas.sprites[1] != null) {
			GameCanvas.screenGraphics.setColor(0);
			Sprite3.fillRect(GameCanvas.screenGraphics, 0, 0, 128, 160);
			GameCanvas.sprites[1].drawAt(GameCanvas.screenGraphics, 0, 64, 80, 0);
		}
		enterState(0, b ? 0 : 1, true);
	}

	static final void resetLevel(final int playMode) {
		releaseDataSlot(GameCanvas.fontSheets[0], 1);
		releaseDataSlot(GameCanvas.fontSheets[0], 3);
		releaseDataSlot(GameCanvas.fontSheets[0], 4);
		GameCanvas.stopPlayback();
		GameCanvas.setLoadMode(4);
		GameCanvas.playMode = playMode;
		GameCanvas.levelIndex = 0;
	}


    /**
     * The first call only opens /m9 and raises loadStep; the level is parsed on a later call.
     * updateCamera runs after both.
     */
    static void loadLevel() {
        // When restoring or exiting, the menu position comes from the saved position in slot 0.
        if (GameCanvas.restoringSave || GameCanvas.exitRequested) {
            int[] pos = Camera.readPos(0);
            GameCanvas.startMap = pos[0];
            GameCanvas.startRoom = pos[1];
        }
        // (-1, -1) is the unset position; it falls back to the origin with levelToLoad 0.
        if (GameCanvas.startMap == -1 && GameCanvas.startRoom == -1) {
            GameCanvas.startMap = 0;
            GameCanvas.startRoom = 0;
            GameCanvas.levelToLoad = 0;
        } else if ((GameCanvas.startMap == 2 && GameCanvas.startRoom == 2)
                || (GameCanvas.startMap == 1 && GameCanvas.startRoom == 2)
                || (GameCanvas.startMap == 1 && GameCanvas.startRoom == 4)
                || (GameCanvas.startMap == 0 && GameCanvas.startRoom == 6)) {
            GameCanvas.levelToLoad = 1;
        }
        GameCanvas.musicOn = GameCanvas.keepParty;
        if (GameCanvas.startMap == 2 && GameCanvas.startRoom == 5) {
            GameCanvas.startMap = 2;
            GameCanvas.startRoom = 5;
            GameCanvas.levelToLoad = 2;
        } else if (GameCanvas.startMap == 1 && GameCanvas.startRoom == 1) {
            GameCanvas.startMap = 1;
            GameCanvas.startRoom = 1;
            GameCanvas.levelToLoad = 1;
        } else if (GameCanvas.startMap == 3 && GameCanvas.startRoom == 4) {
            GameCanvas.startMap = 3;
            GameCanvas.startRoom = 4;
            GameCanvas.levelToLoad = 3;
        }
        GameCanvas.levelToLoad = GameCanvas.startMap;
        Sprite2.levelLoadStarted = true;
        // idx selects the level segment and is also stored in the HUD table.
        int idx = GameCanvas.levelToLoad;
        if (GameCanvas.loadStep == 0) {
            GameCanvas.loadResource("/m9");
            GameCanvas.loadStep++;
        } else {
            // Segments 1 and 2 are read before state is cleared, and segment 4 after it.
            byte[] unitData = GameCanvas.readSegment(1);
            byte[] objectData = GameCanvas.readSegment(2);
            GameCanvas.clearState();
            Sprite2.reset();
            byte[] structData = GameCanvas.readSegment(4);
            // count the records of each table type
            int nodeCount = 0, unitCount = 0, linkCount = 0;
            int argCount;
            // Each record is one type byte followed by argCount 16-bit values, so offset advances
            // by argCount << 1 bytes. Type 6 also carries a 2-byte key first: a type 7 record is 1
            // + 18 = 19 bytes and a type 6 record is 1 + 2 + 64 = 67. Unknown types consume only
            // their type byte.
            for (int offset = 0; offset < structData.length; offset += argCount << 1) {
                int type = structData[offset++] & 0xFF;
                argCount = 0;
                switch (type) {
                    case 7:
                        nodeCount++;
                        argCount = 9;
                        break;
                    case 6:
                        unitCount++;
                        argCount = 32;
                        offset += 2;
                        break;
                    case 8:
                        linkCount++;
                        argCount = 2;
                        break;
                    // Types 9 and 10 are stepped over here but not counted, so they get no table
                    // space.
                    case 9:
                        argCount = 2;
                        break;
                    case 10:
                        argCount = 15;
                        break;
                    default:
                        break;
                }
            }
            // Each unit takes 35 shorts (32 read, then first-node index, 0, -1), each node 12
            // shorts (9 read, then first-link index, link count, -1), and each link 2 shorts.
            GameCanvas.graphUnitKeys = new int[unitCount][2];
            GameCanvas.graphUnitStarts = new short[unitCount];
            GameCanvas.graphUnits = new short[unitCount * 35];
            GameCanvas.nodeData = new short[nodeCount * 12];
            GameCanvas.nodeLinks = new short[linkCount << 1];
            int u_i = 0, p_i = 0, offset = 0, nodesRead = 0, unitPos = 0, linkPos = 0;
            while (true) {
                if (offset >= structData.length) {
                    break;
                }
                int type = structData[offset++] & 0xFF;
                short payload;
                switch (type) {
                    case 7: // node table
                        for (int k = 0; k < 9; k++) {
                            GameCanvas.nodeData[p_i++] = readShort(structData, offset);
                            offset += 2;
                        }
                        // Slot 9 holds the index in nodeLinks, counted in shorts, where this
                        // node's links begin; slot 10 starts at 0 and is raised by each following
                        // type 8 record.
                        GameCanvas.nodeData[p_i++] = (short) linkPos;
                        GameCanvas.nodeData[p_i++] = 0;
                        GameCanvas.nodeData[p_i++] = -1;
                        // node count of the last unit added to graphUnits[]
                        GameCanvas.graphUnits[GameCanvas.graphUnitStarts[u_i - 1] + 33]++;
                        nodesRead++;
                        break;
                    case 6: // collision table
                        payload = readShort(structData, offset);
                        offset += 2;
                        GameCanvas.graphUnitKeys[u_i][0] = payload;
                        // The second column keeps the unit's position in read order next to its
                        // key.
                        GameCanvas.graphUnitKeys[u_i][1] = (short) u_i;
                        GameCanvas.graphUnitStarts[u_i] = (short) unitPos;
                        for (int k = 0; k < 32; k++) {
                            GameCanvas.graphUnits[unitPos++] = readShort(structData, offset);
                            offset += 2;
                        }
                        GameCanvas.graphUnits[unitPos++] = (short) p_i; // first node of this unit
                        GameCanvas.graphUnits[unitPos++] = 0;
                        GameCanvas.graphUnits[unitPos++] = -1;
                        u_i++;
                        break;
                    case 8:
                        for (int k = 0; k < 2; k++) {
                            GameCanvas.nodeLinks[linkPos++] = readShort(structData, offset);
                            offset += 2;
                        }
                        // A link record must follow a node record, since nodesRead - 1 picks the node it
                        // belongs to.
                        GameCanvas.nodeData[(nodesRead - 1) * 12 + 10]++; // link count of the last node
                        break;
                    case 9: // stepped over, as in the count
                        offset += 4;
                        break;
                    case 10:
                        offset += 30;
                        break;
                    default:
                        break;
                }
            }
            GameCanvas.updateNodes();
            byte[] itemTableData = GameCanvas.readSegment(5);
            int cellValueCount = 0, recordCount = 0;
            int cellArgs;
            // Each record here is a type byte and a 2-byte chunk type; type 0 adds 28 shorts, so
            // it is 1 + 2 + 56 = 59 bytes. recordCount counts every record, including the end
            // marker, to match the p_i steps of the next loop.
            for (offset = 0; offset < itemTableData.length; offset += cellArgs << 1) {
                int type = itemTableData[offset++] & 0xFF;
                offset += 2;
                cellArgs = 0;
                switch (type) {
                    case 0:
                        cellValueCount += 28;
                        cellArgs = 28;
                        break;
                    case 1: // end of data
                        offset = itemTableData.length;
                        break;
                    default:
                        break;
                }
                recordCount++;
            }
            GameCanvas.itemTable = new int[cellValueCount];
            int[][] emChunks = new int[recordCount][2];
            u_i = 0;
            p_i = 0;
            offset = 0;
            int cellRow = 0;
            while (true) {
                if (offset >= itemTableData.length) {
                    break;
                }
                int type = itemTableData[offset++] & 0xFF;
                short chunkType = readShort(itemTableData, offset);
                offset += 2;
                emChunks[p_i][0] = chunkType;
                switch (type) {
                    case 0:
                        emChunks[p_i][1] = cellRow++;
                        for (int k = 0; k < 28; k++) {
                            GameCanvas.itemTable[u_i++] = readShort(itemTableData, offset);
                            offset += 2;
                        }
                        break;
                    case 1: // end of data
                        offset = itemTableData.length;
                        break;
                    default:
                        break;
                }
                p_i++;
            }
            // Cells are 28 values per row, so row k's field 13 sits at k * 28 + 13; row 2 reads
            // index 69. levelRows() must not exceed the number of type 0 records.
            GameCanvas.levelCosts = new int[GameCanvas.levelRows()];
            for (int k = 0; k < GameCanvas.levelCosts.length; k++) {
                GameCanvas.levelCosts[k] = GameCanvas.itemTable[k * 28 + 13];
            }
            byte[] mapData = GameCanvas.readSegment(8);
            int mapTypeCount = 0;
            // Each map record is 33 bytes: a type byte, a 2-byte chunk type and 15 shorts. The
            // loop adds 1 + 30 + 2, so a 99-byte segment gives 3 records.
            for (offset = 0; ; offset += 2) {
                if (offset >= mapData.length) {
                    break;
                }
                offset++;
                offset += 30;
                mapTypeCount++;
            }
            GameCanvas.mapCells = new int[mapTypeCount * 15];
            GameCanvas.mapObjectRows = new int[mapTypeCount][2];
            GameCanvas.mapRefs = new Sprite[mapTypeCount];
            offset = 0;
            int mapTypeRow = 0, mapCellPos = 0;
            while (true) {
                if (offset >= mapData.length) {
                    break;
                }
                offset++;
                short chunkType = readShort(mapData, offset);
                offset += 2;
                GameCanvas.mapObjectRows[mapTypeRow][0] = chunkType;
                GameCanvas.mapObjectRows[mapTypeRow][1] = mapTypeRow;
                for (int k = 0; k < 15; k++) {
                    if (k == 10) {
                        // Field 10 is stored squared, so a read value of 12 is kept as 144.
                        GameCanvas.mapCells[mapCellPos++] = readShort(mapData, offset) * readShort(mapData, offset);
                    } else {
                        GameCanvas.mapCells[mapCellPos++] = readShort(mapData, offset);
                    }
                    offset += 2;
                }
                mapTypeRow++;
            }
            for (int k = 0; k < GameCanvas.mapRefs.length; k++) {
                int seq = GameCanvas.getMapCell(k, 13);
                // A negative sequence leaves mapRefs[k] null, so readers of mapRefs must allow for
                // nulls.
                if (seq >= 0) {
                    GameCanvas.mapRefs[k] = new Sprite(GameCanvas.sprites[15], 0, 0, null);
                    GameCanvas.mapRefs[k].setSequence(seq);
                }
            }
            parseUnitTable(GameCanvas.readSegment(9));
            // The level segment is chosen by idx, which is startMap at this point; startMap 2 reads
            // segment 12. It must be read before the resource is closed.
            byte[] levelData = GameCanvas.readSegment(idx + 10);
            // Every read from /m9 must come before this close.
            GameCanvas.closeResource();
            byte[][] mapSegments = new byte[6][];
            byte[] curStream = levelData;
            int lastMap = -1, resumePos = 0, streamPos = 0;
            boolean[] mapSeen = new boolean[6];
            boolean[][] chunkUsed = new boolean[6][9];
            int[][] itemsCount = new int[6][9];
            int[][] layerECount = new int[6][9];
            int[][] decalsCount = new int[6][9];
            int[][] layerKCount = new int[6][9];
            int[][] doorsCount = new int[6][9];
            int[][] blocksCount = new int[6][9];
            int[][] triggersCount = new int[6][9];
            int[][] spawnCount = new int[6][9];
            int[][] actorsCount = new int[6][9];
            int[][] mapObjectsCount = new int[6][9];
            int[][] cellObjectCount = new int[6][9];
            int[][] layerLCount = new int[6][9];
            int[] scriptCounts = new int[25];
            int[] mapRecords = new int[6];
            int rootOpCount = 0, tokenCount = 0, objectCount = 0;
            if (unitData != null) {
                countOpcodes(unitData, 0, scriptCounts, 0, false, 0);
            }
            if (objectData != null) {
                countOpcodes(objectData, 0, scriptCounts, 0, false, 0);
            }
            // level header
            streamPos++;
            // Byte 0 is the header length; the second pass resumes at headerLength + 1.
            int headerLength = levelData[0] & 0xFF;
            GameCanvas.stageIndices[0] = levelData[1] & 0xFF;
            streamPos++;
            GameCanvas.currentMap = levelData[1] & 0xFF;
            streamPos++;
            GameCanvas.currentRoom = levelData[2] & 0xFF;
            // The map and cell taken from the header are always replaced: by the menu selection on
            // a fresh start, or by the saved position when restoring or exiting.
            if (!GameCanvas.restoringSave && !GameCanvas.exitRequested) {
                GameCanvas.currentMap = GameCanvas.startMap;
                GameCanvas.currentRoom = GameCanvas.startRoom;
            } else {
                int[] pos = Camera.readPos(0);
                GameCanvas.currentMap = pos[0];
                GameCanvas.currentRoom = pos[1];
            }
            // The stored mode is taken from the header only outside play mode 2 and when no
            // restart is pending; the restart flag is cleared so only this load skips it.
            if (GameCanvas.playMode == 2 || GameCanvas.restartRequested) {
                GameCanvas.restartRequested = false;
                streamPos++;
            } else {
                streamPos++;
                GameCanvas.lastMode = levelData[3] & 0xFF;
            }
            streamPos++;
            GameCanvas.tilePaletteIndex = levelData[4] & 0xFF;
            streamPos++;
            GameCanvas.playerIndex = levelData[5] & 0xFF;
            // first pass: count the entries of every map chunk
            boolean inChunk = false;
            int curMap = 0, chunk = 0, chunkEnd = 0;
            // Records are an opcode byte, three shorts (flag, x, y), an argument-count byte and
            // that many shorts. Opcode 99 is 6 bytes: opcode, one skipped byte, map, chunk index
            // and a 2-byte value read in the second pass.
            while (streamPos < curStream.length) {
                int opcode = curStream[streamPos++] & 0xFF;
                if (opcode == 99) { // enter a chunk of a map file
                    streamPos++;
                    curMap = curStream[streamPos] & 0xFF;
                    if (!mapSeen[curMap]) {
                        mapSeen[curMap] = true;
                    }
                    streamPos++;
                    chunk = curStream[streamPos] & 0xFF;
                    chunkUsed[curMap][chunk] = true;
                    streamPos++;
                    streamPos += 2;
                    // /m8 is reopened for the first chunk and whenever the map number falls below
                    // the previous one; mapSegments keeps each map's segment so it is read at most once
                    // per load.
                    if (curMap < lastMap || lastMap < 0) {
                        GameCanvas.loadResource("/m8");
                    }
                    // readSegment may yield null; such a map's chunks are not entered.
                    if (mapSegments[curMap] == null) {
                        mapSegments[curMap] = GameCanvas.readSegment(curMap);
                    }
                    byte[] mapSegment = mapSegments[curMap];
                    int map = curMap;
                    if (GameCanvas.chunkOffsets == null) {
                        GameCanvas.chunkOffsets = new int[6][];
                    }
                    // Chunk offsets are built only when GameCanvas.chunkOffsets has none for this
                    // map, so spans found by an earlier load are reused.
                    if (GameCanvas.chunkOffsets[map] == null && mapSegment != null) {
                        // opcode 200 starts a chunk; count them, then record their offsets
                        int spanCount = 0;
                        int p = 0;
                        while (p < mapSegment.length) {
                            int op = mapSegment[p++] & 0xFF;
                            if (op == 200) {
                                spanCount++;
                                int length = mapSegment[p++] & 0xFF;
                                p += length;
                                continue;
                            }
                            // Opcode 200 is followed by a length byte and that many bytes; other
                            // opcodes use the general record layout.
                            p += 6;
                            int argLength = mapSegment[p++] & 0xFF;
                            p += argLength << 1;
                            switch (op) {
                                case 100:
                                    // Opcode 100 records are 4 bytes: net movement after the
                                    // opcode is 6 + 1 - 4 = 3.
                                    p -= (argLength << 1) + 4;
                                    break;
                                case 101:
                                case 102:
                                    // The rewind of (argLength << 1) + 8 lands on the opcode byte
                                    // itself; countOpcodes parses the nested block from there and
                                    // returns the position after it.
                                    p = countOpcodes(mapSegment, p - (argLength << 1) - 8, null, 1, false, map);
                                    break;
                                default:
                                    break;
                            }
                        }
                        GameCanvas.chunkOffsets[map] = new int[spanCount];
                        int spanIndex = 0;
                        p = 0;
                        // This scan must step exactly like the counting scan above so spanIndex
                        // ends equal to spanCount.
                        while (p < mapSegment.length) {
                            int op = mapSegment[p++] & 0xFF;
                            if (op == 200) {
                                // The stored offset points at the 200 byte itself; readers step
                                // past it and the length byte.
                                GameCanvas.chunkOffsets[map][spanIndex] = p - 1;
                                spanIndex++;
                                int length = mapSegment[p++] & 0xFF;
                                p += length;
                                continue;
                            }
                            p += 6;
                            int argLength = mapSegment[p++] & 0xFF;
                            p += argLength << 1;
                            switch (op) {
                                case 100:
                                    p -= (argLength << 1) + 4;
                                    break;
                                case 101:
                                case 102:
                                    p = countOpcodes(mapSegment, p - (argLength << 1) - 8, null, 1, false, map);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    lastMap = curMap;
                    if (mapSegments[curMap] != null) {
                        // resumePos saves the level-stream position just past the 99 record so reading
                        // can resume there after the chunk.
                        resumePos = streamPos;
                        curStream = mapSegments[curMap];
                        // A span at 40 whose length byte is 3 has flag bytes at 42 to 44, and its
                        // records start at 45. chunkEnd marks where the next chunk begins, or the
                        // segment end for the last one.
                        int spanPos = GameCanvas.chunkOffsets[curMap][chunk];
                        if (chunk < GameCanvas.chunkOffsets[curMap].length - 1) {
                            chunkEnd = GameCanvas.chunkOffsets[curMap][chunk + 1];
                        } else {
                            chunkEnd = curStream.length;
                        }
                        spanPos++;
                        int length = curStream[spanPos] & 0xFF;
                        spanPos++;
                        streamPos = spanPos + length;
                        inChunk = true;
                    }
                } else {
                    streamPos += 6;
                    int length = curStream[streamPos++] & 0xFF;
                    streamPos += length << 1;
                    // Opcodes below 100 are counted per map inside a chunk and as root records
                    // outside; these counts size idTables.
                    if (opcode < 100) {
                        if (inChunk) {
                            mapRecords[curMap]++;
                        } else {
                            rootOpCount++;
                        }
                    }
                    switch (opcode) {
                        case 0:
                            // Opcode 0 objects are counted only for the selected map and cell,
                            // matching the second pass, which builds only those.
                            if (curMap == GameCanvas.currentMap && chunk == GameCanvas.currentRoom) {
                                objectCount++;
                            }
                            break;
                        case 1:
                        case 2:
                            spawnCount[curMap][chunk]++;
                            break;
                        case 3:
                            actorsCount[curMap][chunk]++;
                            break;
                        case 9:
                            mapObjectsCount[curMap][chunk]++;
                            break;
                        case 10:
                            itemsCount[curMap][chunk]++;
                            break;
                        case 11:
                            blocksCount[curMap][chunk]++;
                            break;
                        case 13:
                            tokenCount++;
                            break;
                        case 14:
                            triggersCount[curMap][chunk]++;
                            break;
                        case 15:
                            decalsCount[curMap][chunk]++;
                            break;
                        case 16:
                            doorsCount[curMap][chunk]++;
                            break;
                        case 17:
                            layerLCount[curMap][chunk]++;
                            break;
                        case 20:
                        case 21:
                        case 22:
                        case 24:
                        case 25:
                            cellObjectCount[curMap][chunk]++;
                            break;
                        case 23:
                            itemsCount[curMap][chunk]++;
                            cellObjectCount[curMap][chunk]++;
                            break;
                        case 101:
                        case 102:
                            // As in the span scan, the rewind lands on the opcode byte; mode 1 is
                            // used inside a chunk and 2 on the level stream.
                            streamPos = countOpcodes(curStream, streamPos - (length << 1) - 8,
                                    scriptCounts, inChunk ? 1 : 2, false, curMap);
                            break;
                        default:
                            break;
                    }
                }
                // chunkEnd is compared only while inside a chunk; on the level stream it may still
                // hold an old chunk end.
                if (streamPos >= chunkEnd && inChunk) { // back to the level stream
                    streamPos = resumePos;
                    curStream = levelData;
                    inChunk = false;
                }
            }
            GameCanvas.closeResource();
            int partyCount = objectCount;
            // The outer size is objectCount + 1, one slot more than the number of opcode 0 objects
            // of the selected cell.
            GameCanvas.levelData = new byte[objectCount + 1][GameCanvas.levelRows()][];
            for (int row = 0; row < GameCanvas.unitTable.length; row++) {
                if (GameCanvas.unitTable[row][0] == 9) {
                    int firstRef = GameCanvas.unitTable[row][11];
                    int secondRef = GameCanvas.unitTable[row][12];
                    if (GameCanvas.unitKeys != null) {
                        firstRef = Camera.lookup(GameCanvas.unitKeys, firstRef);
                        secondRef = Camera.lookup(GameCanvas.unitKeys, secondRef);
                    }
                    // -1 means no entry. Every action whose field 17 matches one of the referenced
                    // rows gets a 28-byte buffer in each levelData slot; buffers that already
                    // exist are kept.
                    if (firstRef != -1 || secondRef != -1) {
                        for (int other = 0; other < GameCanvas.unitTable.length; other++) {
                            int spriteSlot = -1;
                            if ((firstRef != -1 && GameCanvas.unitTable[other][17] == GameCanvas.unitTable[firstRef][17])
                                    || (secondRef != -1 && GameCanvas.unitTable[other][17] == GameCanvas.unitTable[secondRef][17])) {
                                int unitIndex = other;
                                if (GameCanvas.unitKeys != null) {
                                    unitIndex = GameCanvas.unitKeys[unitIndex][0];
                                }
                                spriteSlot = GameCanvas.findItemRow(unitIndex, GameCanvas.unitKeys == null);
                            }
                            if (spriteSlot != -1) {
                                for (int v = 0; v < GameCanvas.levelData.length; v++) {
                                    if (GameCanvas.levelData[v][spriteSlot] == null) {
                                        GameCanvas.levelData[v][spriteSlot] = new byte[28];
                                    }
                                }
                            }
                        }
                    }
                }
            }
            GameCanvas.initTileData(partyCount);
            GameCanvas.items = new Sprite2[GameCanvas.chunkOffsets.length][][];
            GameCanvas.layerE = new Sprite2[GameCanvas.chunkOffsets.length][][];
            GameCanvas.decals = new Sprite2[GameCanvas.chunkOffsets.length][][];
            GameCanvas.layerK = new int[GameCanvas.chunkOffsets.length][][][];
            GameCanvas.sharedObjects = new Sprite2[objectCount];
            if (GameCanvas.objectCounts == null) {
                GameCanvas.objectCounts = new short[objectCount];
            }
            GameCanvas.blocks = new Sprite2[GameCanvas.chunkOffsets.length][][];
            GameCanvas.triggers = new Sprite2[GameCanvas.chunkOffsets.length][][];
            GameCanvas.actors = new Sprite2[GameCanvas.chunkOffsets.length][][];
            GameCanvas.mapObjects = new Sprite2[GameCanvas.chunkOffsets.length][][];
            GameCanvas.entities = new Sprite2[GameCanvas.chunkOffsets.length][][];
            GameCanvas.doors = new Sprite2[GameCanvas.chunkOffsets.length][][];
            GameCanvas.layerL = new int[GameCanvas.chunkOffsets.length][][][];
            GameCanvas.chunkFlags = new byte[GameCanvas.chunkOffsets.length][][];
            GameCanvas.exitTable = new int[GameCanvas.chunkOffsets.length][];
            // Three shorts per token record: x, y and one argument, so each opcode 13 record must
            // carry exactly one argument.
            GameCanvas.tokenData = new short[tokenCount * 3];
            // Only maps with spans get inner arrays, and only chunks seen by the first pass get
            // sized entries; chunks never entered stay null and must not be written.
            for (int m = 0; m < GameCanvas.chunkOffsets.length; m++) {
                if (GameCanvas.chunkOffsets[m] != null) {
                    GameCanvas.items[m] = new Sprite2[GameCanvas.chunkOffsets[m].length][];
                    GameCanvas.layerE[m] = new Sprite2[GameCanvas.chunkOffsets[m].length][];
                    GameCanvas.decals[m] = new Sprite2[GameCanvas.chunkOffsets[m].length][];
                    GameCanvas.layerK[m] = new int[GameCanvas.chunkOffsets[m].length][][];
                    GameCanvas.chunkFlags[m] = new byte[GameCanvas.chunkOffsets[m].length][];
                    GameCanvas.blocks[m] = new Sprite2[GameCanvas.chunkOffsets[m].length][];
                    GameCanvas.triggers[m] = new Sprite2[GameCanvas.chunkOffsets[m].length][];
                    GameCanvas.actors[m] = new Sprite2[GameCanvas.chunkOffsets[m].length][];
                    GameCanvas.mapObjects[m] = new Sprite2[GameCanvas.chunkOffsets[m].length][];
                    GameCanvas.entities[m] = new Sprite2[GameCanvas.chunkOffsets[m].length][];
                    GameCanvas.doors[m] = new Sprite2[GameCanvas.chunkOffsets[m].length][];
                    GameCanvas.layerL[m] = new int[GameCanvas.chunkOffsets[m].length][][];
                    GameCanvas.exitTable[m] = new int[GameCanvas.chunkOffsets[m].length];
                    for (int s = 0; s < GameCanvas.chunkOffsets[m].length; s++) {
                        GameCanvas.chunkFlags[m][s] = new byte[10];
                        if (chunkUsed[m][s]) {
                            GameCanvas.items[m][s] = new Sprite2[itemsCount[m][s]];
                            GameCanvas.layerE[m][s] = new Sprite2[layerECount[m][s]];
                            GameCanvas.decals[m][s] = new Sprite2[decalsCount[m][s]];
                            GameCanvas.layerK[m][s] = new int[layerKCount[m][s]][];
                            GameCanvas.blocks[m][s] = new Sprite2[blocksCount[m][s]];
                            GameCanvas.triggers[m][s] = new Sprite2[triggersCount[m][s]];
                            GameCanvas.actors[m][s] = new Sprite2[actorsCount[m][s]];
                            GameCanvas.mapObjects[m][s] = new Sprite2[mapObjectsCount[m][s]];
                            GameCanvas.entities[m][s] = new Sprite2[cellObjectCount[m][s]];
                            GameCanvas.doors[m][s] = new Sprite2[doorsCount[m][s]];
                            GameCanvas.layerL[m][s] = new int[layerLCount[m][s]][];
                        }
                        // counters are reused as fill indices in the second pass
                        itemsCount[m][s] = 0;
                        blocksCount[m][s] = 0;
                        triggersCount[m][s] = 0;
                        spawnCount[m][s] = 0;
                        cellObjectCount[m][s] = 0;
                        actorsCount[m][s] = 0;
                        mapObjectsCount[m][s] = 0;
                        decalsCount[m][s] = 0;
                        doorsCount[m][s] = 0;
                        layerLCount[m][s] = 0;
                        layerKCount[m][s] = 0;
                        layerECount[m][s] = 0;
                    }
                }
            }
            int tokenIndex = 0, spriteIndex = 0;
            int[][][] idTables;
            // Slots 0 to 4 are fixed and each map adds three more through Camera.slotIndex.
            // Per-map sizes use scriptCounts[13 + 2m] and [14 + 2m]; with 6 maps the last are 23
            // and 24, the end of the 25-entry array.
            idTables = new int[5 + GameCanvas.chunkOffsets.length * 3][][];
            idTables[0] = new int[scriptCounts[9]][2];
            for (int m = 0; m < GameCanvas.chunkOffsets.length; m++) {
                idTables[Camera.slotIndex(1, m, 0)] = new int[scriptCounts[13 + (m << 1)]][2];
            }
            idTables[3] = new int[scriptCounts[11]][2];
            idTables[1] = new int[scriptCounts[10]][2];
            for (int m = 0; m < GameCanvas.chunkOffsets.length; m++) {
                idTables[Camera.slotIndex(1, m, 1)] = new int[scriptCounts[14 + (m << 1)]][2];
            }
            idTables[2] = new int[scriptCounts[12]][2];
            idTables[4] = new int[rootOpCount][2];
            int rootRow = 0;
            for (int m = 0; m < GameCanvas.chunkOffsets.length; m++) {
                idTables[Camera.slotIndex(1, m, 2)] = new int[mapRecords[m]][2];
                // mapRecords is reused from here as the row index per map.
                mapRecords[m] = 0;
            }
            GameCanvas.allocScriptTables(scriptCounts, GameCanvas.chunkOffsets.length);
            GameCanvas.slotTable = new byte[30];
            for (int k = 0; k < 30; k++) {
                GameCanvas.slotTable[k] = -1;
            }
            GameCanvas.lookupTable = new byte[10][10][4];
            for (int a = 0; a < 10; a++) {
                for (int b = 0; b < 10; b++) {
                    for (int c = 0; c < 4; c++) {
                        GameCanvas.lookupTable[a][b][c] = -1;
                    }
                }
            }
            // second pass: build the objects, starting after the header
            streamPos = headerLength + 1;
            // Unit and object scripts are loaded in the order they were counted, before the level
            // stream.
            readScript(unitData, 0, scriptCounts, 0, idTables, 0);
            readScript(objectData, 0, scriptCounts, 0, idTables, 0);
            // Set to the stream end so the chunk-exit check below does not fire before a chunk is
            // entered.
            chunkEnd = curStream.length;
            int savedMap = 0, savedChunk = 0;
            while (streamPos < curStream.length) {
                parse: {
                    int opcode = curStream[streamPos++] & 0xFF;
                    if (opcode == 99) {
                        streamPos++;
                        savedMap = curStream[streamPos] & 0xFF;
                        streamPos++;
                        savedChunk = curStream[streamPos] & 0xFF;
                        streamPos++;
                        curMap = savedMap;
                        chunk = savedChunk;
                        if (mapSegments[curMap] != null) {
                            // The 2-byte value of the 99 record is kept as the chunk's exit entry;
                            // without a map segment it is just skipped.
                            GameCanvas.exitTable[curMap][chunk] = readShort(curStream, streamPos);
                            streamPos += 2;
                            resumePos = streamPos;
                            curStream = mapSegments[curMap];
                            if (chunk < GameCanvas.chunkOffsets[curMap].length - 1) {
                                chunkEnd = GameCanvas.chunkOffsets[curMap][chunk + 1];
                            } else {
                                chunkEnd = curStream.length;
                            }
                            streamPos = GameCanvas.chunkOffsets[curMap][chunk];
                            streamPos++;
                            inChunk = true;
                            // At most 10 flag bytes fit, the size of each chunkFlags entry.
                            int flagCount = curStream[streamPos++] & 0xFF;
                            for (int k = 0; k < flagCount; k++) {
                                GameCanvas.chunkFlags[curMap][chunk][k] = curStream[streamPos++];
                            }
                        } else {
                            streamPos += 2;
                        }
                    } else if (opcode >= 101) {
                        // Opcodes from 101 are handed to loadOpcodes from their opcode byte, using
                        // the same mode choice as the first pass.
                        streamPos = readScript(curStream, streamPos - 1, scriptCounts, inChunk ? 1 : 2,
                                idTables, curMap);
                    } else {
                        short flag = readShort(curStream, streamPos);
                        streamPos += 2;
                        int x = readShort(curStream, streamPos);
                        streamPos += 2;
                        int y = readShort(curStream, streamPos);
                        streamPos += 2;
                        int argAmount = curStream[streamPos++] & 0xFF;
                        int tableSlot;
                        int tableRow;
                        if (inChunk) {
                            tableSlot = Camera.slotIndex(1, curMap, 2);
                            tableRow = mapRecords[curMap]++;
                        } else {
                            tableSlot = Camera.slotIndex(2, curMap, 2);
                            tableRow = rootRow++;
                        }
                        int[] args = new int[argAmount];
                        for (int k = 0; k < args.length; k++) {
                            args[k] = readShort(curStream, streamPos);
                            streamPos += 2;
                        }
                        // current gates building the party members (opcode 0), which sharedObjects
                        // holds for the room the level starts in. Every room's other objects are
                        // built, so a room keeps them as the player left it (an exit, Sprite2.tick,
                        // changes the room without a new load).
                        boolean current = curMap == GameCanvas.currentMap && chunk == GameCanvas.currentRoom;
                        switch (opcode) {
                            case 0:
                                if (current) {
                                    idTables[tableSlot][tableRow][0] = flag;
                                    idTables[tableSlot][tableRow][1] = spriteIndex;
                                    GameCanvas.sharedObjects[spriteIndex] = new Sprite2(flag, opcode, x, y,
                                            Sprite2.partyMemberValues(args, curMap, chunk));
                                    spriteIndex++;
                                }
                                break parse;
                            case 3: {
                                int stat = args[13];
                                int[] costs = Sprite2.actorValues(args);
                                idTables[tableSlot][tableRow][0] = flag;
                                idTables[tableSlot][tableRow][1] = actorsCount[curMap][chunk];
                                GameCanvas.actors[curMap][chunk][actorsCount[curMap][chunk]] = new Sprite2(flag,
                                        opcode, x, y, costs);
                                // Stats are set only when costs[10] is neither 0 nor 2.
                                if (costs[10] != 0 && costs[10] != 2) {
                                    GameCanvas.actors[curMap][chunk][actorsCount[curMap][chunk]].stats.setValue(stat);
                                }
                                actorsCount[curMap][chunk]++;
                                break parse;
                            }
                            case 9: {
                                int[] converted = Sprite2.convertArgs(args);
                                idTables[tableSlot][tableRow][0] = flag;
                                idTables[tableSlot][tableRow][1] = mapObjectsCount[curMap][chunk];
                                GameCanvas.mapObjects[curMap][chunk][mapObjectsCount[curMap][chunk]++] = new Sprite2(flag,
                                        opcode, x, y, converted);
                                break parse;
                            }
                            case 10:
                                idTables[tableSlot][tableRow][0] = flag;
                                idTables[tableSlot][tableRow][1] = itemsCount[curMap][chunk];
                                GameCanvas.items[curMap][chunk][itemsCount[curMap][chunk]++] = new Sprite2(flag,
                                        opcode, x, y, args);
                                break parse;
                            case 11: {
                                int[] extended = new int[args.length + 4];
                                System.arraycopy(args, 0, extended, 0, args.length);
                                // extended is 4 longer than args, so index 13 exists only when the
                                // record has at least 10 arguments.
                                extended[13] = -1;
                                idTables[tableSlot][tableRow][0] = flag;
                                idTables[tableSlot][tableRow][1] = blocksCount[curMap][chunk];
                                GameCanvas.blocks[curMap][chunk][blocksCount[curMap][chunk]++] = new Sprite2(flag,
                                        opcode, x, y, extended);
                                break parse;
                            }
                            case 13:
                                idTables[tableSlot][tableRow][0] = flag;
                                idTables[tableSlot][tableRow][1] = tokenIndex;
                                GameCanvas.tokenData[tokenIndex++] = (short) x;
                                GameCanvas.tokenData[tokenIndex++] = (short) y;
                                for (int k = 0; k < args.length; k++) {
                                    GameCanvas.tokenData[tokenIndex++] = (short) args[k];
                                }
                                break parse;
                            case 14:
                                idTables[tableSlot][tableRow][0] = flag;
                                idTables[tableSlot][tableRow][1] = triggersCount[curMap][chunk];
                                GameCanvas.triggers[curMap][chunk][triggersCount[curMap][chunk]++] = GameCanvas
                                        .createSprite(flag, x, y, args, curMap, chunk);
                                break parse;
                            case 15:
                                GameCanvas.decals[curMap][chunk][decalsCount[curMap][chunk]] = new Sprite2(flag,
                                        opcode, x, y, args);
                                decalsCount[curMap][chunk]++;
                                break parse;
                            case 16:
                                idTables[tableSlot][tableRow][0] = flag;
                                idTables[tableSlot][tableRow][1] = doorsCount[curMap][chunk];
                                GameCanvas.doors[curMap][chunk][doorsCount[curMap][chunk]++] = new Sprite2(flag,
                                        opcode, x, y, GameCanvas.extendArray(args));
                                break parse;
                            case 17:
                                idTables[tableSlot][tableRow][0] = flag;
                                idTables[tableSlot][tableRow][1] = layerLCount[curMap][chunk];
                                // Each layerL entry is x, y, then the record's arguments.
                                GameCanvas.layerL[curMap][chunk][layerLCount[curMap][chunk]] = new int[args.length + 2];
                                System.arraycopy(args, 0, GameCanvas.layerL[curMap][chunk][layerLCount[curMap][chunk]],
                                        2, args.length);
                                GameCanvas.layerL[curMap][chunk][layerLCount[curMap][chunk]][0] = x;
                                GameCanvas.layerL[curMap][chunk][layerLCount[curMap][chunk]][1] = y;
                                layerLCount[curMap][chunk]++;
                                break parse;
                            case 20:
                            case 21:
                            case 22:
                            case 24:
                            case 25:
                                // Opcodes 20 to 25 leave only the switch, not the parse block, so
                                // they reach the shared cellObjects code below; every other case
                                // ends with break parse and skips it.
                                break;
                            case 23:
                                GameCanvas.items[curMap][chunk][itemsCount[curMap][chunk]] = Sprite2.createAt(x,
                                        y, args, cellObjectCount[curMap][chunk]);
                                // args[4] records this record's items slot.
                                args[4] = itemsCount[curMap][chunk]++;
                                args[5] = 1;
                                // snap position and size to whole cells
                                x = GameCanvas.cellOffset(GameCanvas.cellIndex(x));
                                y = GameCanvas.cellOffset(GameCanvas.cellIndex(y));
                                // Sizes round up: any remainder mod 9 adds one before converting
                                // back. A negative value has no positive remainder, so it is not
                                // rounded up.
                                args[2] = GameCanvas.cellOffset(GameCanvas.cellIndex(args[2]) + (args[2] % 9 > 0 ? 1 : 0));
                                args[3] = GameCanvas.cellOffset(GameCanvas.cellIndex(args[3]) + (args[3] % 9 > 0 ? 1 : 0));
                                break;
                            default:
                                break parse;
                        }
                        idTables[tableSlot][tableRow][0] = flag;
                        idTables[tableSlot][tableRow][1] = cellObjectCount[curMap][chunk];
                        GameCanvas.entities[curMap][chunk][cellObjectCount[curMap][chunk]++] = new Sprite2(flag,
                                opcode, x, y, args);
                        // Opcode 20 arguments are processed after the cell object is stored.
                        if (opcode == 20) {
                            Sprite2.processOp(args);
                        }
                    }
                }
                // As in the first pass, chunkEnd is compared only inside a chunk: on the level stream
                // it is the stream's end, where no chunk is entered again.
                if (streamPos >= chunkEnd && inChunk) {
                    // Leaving a chunk restores the map and index saved from the 99 record and
                    // resets the limit to the stream end.
                    if (inChunk) { // back to the level stream
                        streamPos = resumePos;
                        curStream = levelData;
                        curMap = savedMap;
                        chunk = savedChunk;
                        inChunk = false;
                        chunkEnd = curStream.length;
                    } else if (mapSegments[curMap] != null) {
                        resumePos = streamPos;
                        curStream = mapSegments[curMap];
                        streamPos = GameCanvas.chunkOffsets[curMap][chunk];
                        if (chunk < GameCanvas.chunkOffsets[curMap].length - 1) {
                            chunkEnd = GameCanvas.chunkOffsets[curMap][chunk + 1];
                        } else {
                            chunkEnd = curStream.length;
                        }
                        streamPos++;
                        inChunk = true;
                        int flagCount = curStream[streamPos++] & 0xFF;
                        for (int k = 0; k < flagCount; k++) {
                            GameCanvas.chunkFlags[curMap][chunk][k] = curStream[streamPos++];
                        }
                    }
                }
            }
            GameCanvas.idTables = idTables;
            initInventories(GameCanvas.sharedObjects.length);
            GameCanvas.tileMapsTemp = null;
            // The screen is cleared only in modes 1 and 3 while not flashing; the flashing flag is
            // reset on every load.
            if (GameCanvas.playMode == 1 || GameCanvas.playMode == 3) {
                if (GameCanvas.playMode == 1) {
                    Camera.setMode(0);
                }
                if (!GameCanvas.flashing) {
                    GameCanvas.clearScreen(0);
                    drawStatusBar(GameCanvas.backBuffer, 0);
                }
            }
            GameCanvas.flashing = false;
            // The selected map must have spans, since its chunkFlags entry is read here.
            GameCanvas.hudTable[7][8][1] = GameCanvas.chunkFlags[GameCanvas.currentMap][GameCanvas.currentRoom][1];
            GameCanvas.hudTable[7][8][2] = (byte) GameCanvas.currentMap;
            GameCanvas.hudTable[7][9][1] = GameCanvas.chunkFlags[GameCanvas.currentMap][GameCanvas.currentRoom][0];
            GameCanvas.hudTable[7][2][2] = (byte) idx;
            GameCanvas.hudTable[7][4][1] = 4;
            GameCanvas.hudTable[7][4][2] = 4;
            GameCanvas.startPageLoad(GameCanvas.scripts[7], true, 0, 50);
            GameCanvas.markers[1].setSequence(0);
            GameCanvas.bannerState[0] = 0;
            GameCanvas.bannerState[3] = -1;
            GameCanvas.resetTimers(0);
            Sprite2.init();
            int kind;
            // kind is 0, 1 or 2 and indexes partyItemIds, hpValues and partyStartCounts: in mode 1 with a
            // player, data[1] 0 gives 0, 9 gives 1 and anything else 2.
            if (GameCanvas.playMode == 1 && GameCanvas.player != null) {
                kind = GameCanvas.player.data[1] == 0 ? 0
                        : GameCanvas.player.data[1] == 9 ? 1 : 2;
            } else {
                kind = Camera.cellKind(GameCanvas.currentMap, GameCanvas.currentRoom);
            }
            GameCanvas.inventoryIds[GameCanvas.playerIndex] = GameCanvas.partyItemIds[kind][0];
            GameCanvas.inventoryCounts[GameCanvas.playerIndex] = GameCanvas.partyItemCounts[kind][0];
            // playerIndex, taken from header byte 5, must be below the number of objects built
            // for the selected cell.
            GameCanvas.sharedObjects[GameCanvas.playerIndex].data[7] = GameCanvas.hpValues[kind];
            if (!GameCanvas.restoringSave && !GameCanvas.exitRequested && !GameCanvas.keepParty) {
                GameCanvas.sharedObjects[GameCanvas.playerIndex].data[7] = GameCanvas.hpValues[kind];
                syncBuffer(GameCanvas.partyStartCounts[kind][0], 0, false);
                GameCanvas.sharedObjects[GameCanvas.playerIndex].data[28] = GameCanvas.idleBuffers[kind];
            }
        }
        // System.gc only requests a collection of the parse buffers dropped above.
        System.gc();
        updateCamera();
    }

  static final int NO_SLOT = -1;

  static void refreshView() {
    GameCanvas.setClipToImage();
    GameCanvas.resetLastPos();
    // Camera coordinates are 14-bit fixed point; the shift gives pixels.
    GameCanvas.drawScrolled(GameCanvas.mapRows, GameCanvas.sprites[6], GameCanvas.cameraX >> 14, GameCanvas.cameraY >> 14, 0, 0);
    GameCanvas.pauseAllTimers();
  }

  /**
   * True only when all four conditions hold at once.
   */
  static boolean isReady() {
    if(GameCanvas.screenId == 6 && Sprite2.resourcesOpen == 0
        && GameCanvas.animStepC == 0 && !GameCanvas.busy2)
      return true;
    else
      return false;
  }

  static void updateEntities() {
    // Each grid selects entities with its own attribute index and value; sharedObjects is added
    // after all three.
    for(int layer = 0; layer < GameCanvas.items.length; ++layer) {
      if(GameCanvas.items[layer] != null) {
        for(int row = 0; row < GameCanvas.items[layer].length; ++row) {
          if(GameCanvas.items[layer][row] != null) {
            for(int col = 0; col < GameCanvas.items[layer][row].length; ++col) {
              if(GameCanvas.items[layer][row][col] != null &&
                  GameCanvas.items[layer][row][col].data[6] == 1)
                GameCanvas.addObject(GameCanvas.items[layer][row][col]);
            }
          }
        }
      }
    }
    for(int layer = 0; layer < GameCanvas.decals.length; ++layer) {
      if(GameCanvas.decals[layer] != null) {
        for(int row = 0; row < GameCanvas.decals[layer].length; ++row) {
          if(GameCanvas.decals[layer][row] != null) {
            for(int col = 0; col < GameCanvas.decals[layer][row].length; ++col) {
              if(GameCanvas.decals[layer][row][col] != null &&
                  GameCanvas.decals[layer][row][col].data[4] == 1)
                GameCanvas.addObject(GameCanvas.decals[layer][row][col]);
            }
          }
        }
      }
    }
    for(int layer = 0; layer < GameCanvas.actors.length; ++layer) {
      if(GameCanvas.actors[layer] != null) {
        for(int row = 0; row < GameCanvas.actors[layer].length; ++row) {
          if(GameCanvas.actors[layer][row] != null) {
            for(int col = 0; col < GameCanvas.actors[layer][row].length; ++col) {
              if(GameCanvas.actors[layer][row][col] != null &&
                  (GameCanvas.actors[layer][row][col].data[10] == 3 ||
                      GameCanvas.actors[layer][row][col].data[10] == 4))
                GameCanvas.addObject(GameCanvas.actors[layer][row][col]);
            }
          }
        }
      }
    }
    GameCanvas.addObjects(GameCanvas.sharedObjects);
  }

  private static void loadScripts(byte[] data) {
    if(data != null) {
      GameCanvas.timelineData = data;
      // pos is a short, as are trackStarts and trackLengths, so every offset into the blob must stay
      // below 32768.
      short pos = 1;
      // The item count is a signed byte, so a count byte above 127 gives a negative array size.
      GameCanvas.groupIds = new short[GameCanvas.groupCount = data[0]];
      GameCanvas.groupSizes = new byte[GameCanvas.groupCount];
      GameCanvas.trackCount = 0;

      for(int item = 0; item < GameCanvas.groupCount; item++) {
        GameCanvas.groupIds[item] = readShort(GameCanvas.timelineData, pos);
        pos += 2;
        GameCanvas.groupSizes[item] = GameCanvas.timelineData[pos++];
        GameCanvas.trackCount += GameCanvas.groupSizes[item];
      }
      GameCanvas.trackStarts = new short[GameCanvas.trackCount];
      GameCanvas.slotActive = new boolean[GameCanvas.trackCount];
      GameCanvas.trackLengths = new short[GameCanvas.trackCount];
      GameCanvas.trackClock = new int[GameCanvas.trackCount];
      GameCanvas.trackTypes = new byte[GameCanvas.trackCount];
      GameCanvas.trackFlags = new int[GameCanvas.trackCount];
      GameCanvas.trackObjects = new int[GameCanvas.trackCount];
      GameCanvas.trackStepPos = new int[GameCanvas.trackCount];
      GameCanvas.slotSpeedX = new int[GameCanvas.trackCount];
      GameCanvas.slotSpeedY = new int[GameCanvas.trackCount];

      // Each slot record is a type byte, a flags byte, two more bytes for types 2 and 3, a
      // step-count short, then steps of a time short, an action-count byte and opcodes with
      // operands; trackLengths gets the record length.
      for(int slot = 0; slot < GameCanvas.trackCount; slot++) {
        GameCanvas.trackStarts[slot] = pos;
        GameCanvas.trackTypes[slot] = GameCanvas.timelineData[pos++];
        GameCanvas.trackFlags[slot] = GameCanvas.timelineData[pos++];
        if(GameCanvas.trackTypes[slot] == 2 || GameCanvas.trackTypes[slot] == 3)
          pos += 2;
        short count = readShort(GameCanvas.timelineData, pos);
        pos += 2;

        for(int i = 0; i < count; i++) {
          pos += 2;
          byte actionCount = GameCanvas.timelineData[pos++];
          for(int k = 0; k < actionCount; ++k) {
            byte opcode = GameCanvas.timelineData[pos++];
            // Operand sizes here must match what runScript consumes for each opcode; an opcode
            // missing from this list is taken as having no operands, and any mismatch misaligns
            // every later slot.
            switch(opcode) {
              case CMD_SET_CURS_POS:
              case CMD_DATA_WRITE:
                pos += 4;
                break;
              case OP_ANIM:
                pos += 5;
                break;
              case CMD_SET_POS:
                pos += 4;
                break;
              case OP_MSG:
                pos += 2;
                break;
              case CMD_DRAW_LAYER:
              case CMD_CLIP_LAYER:
                pos += 4;
                break;
              case CMD_FLIP_LAYER:
              case CMD_ATTR_WRITE:
                pos += 4;
                break;
              case CMD_MOVE_FRAME:
                pos += 2;
                break;
              case CMD_ROTATE_LAYER:
                pos += 6;
                break;
              case CMD_ZOOM_LAYER:
                pos += 8;
                break;
              case CMD_SET_ITEM_SEQ: {
                // the stored id is replaced in place by its resolved value
                short scriptKey = readShort(data, pos);
                writeShort(data, pos, (short)Camera.lookup(GameCanvas.actionSprites[Camera.
                    slotIndex(2, 0, 0)], scriptKey));
                pos += 2;
              } break;
              case CMD_ANIM:
                pos += 4;
                break;
              case CMD_ANIM_TO:
                pos += 6;
                break;
              case CMD_SET_THING_POS:
                pos += 4;
                break;
              case CMD_PLAY_SEQ:
                pos++;
                break;
              case CMD_SET_VAR:
              case CMD_GET_VAR:
                pos += 4;
                break;
              case CMD_TIMER:
                pos += 2;
                break;
              case CMD_SET_SCROLL:
                pos += 6;
                break;
              case CMD_SCROLL_MAP:
                pos += 4;
                break;
            }
          }
        }
        GameCanvas.trackLengths[slot] = (short)(pos - GameCanvas.trackStarts[slot]);
      }
    }
  }

  private static final byte OP_MSG = 22, OP_ANIM = 13;

  static void startScript(int index, boolean flag) {
    if(index < GameCanvas.trackCount && index > NO_SLOT) {
      GameCanvas.resetSlot(index);
      GameCanvas.slotActive[index] = true;

      // Skips the type and flags bytes of the slot record.
      int pc = GameCanvas.trackStarts[index] + 2;

      switch(GameCanvas.trackTypes[index]) {
        case 2: {
          short value = readShort(GameCanvas.timelineData, pc);
          pc += 2;
          GameCanvas.trackObjects[index] = GameCanvas.findObjectById(value);

          // If the id is not found, trackObjects stays negative and runScript refuses to run the slot.
          if(GameCanvas.trackObjects[index] > NO_SLOT)
            GameCanvas.setWidgetValue(GameCanvas.objectList[GameCanvas.trackObjects[index]],
                index);
        } break;

        case 3: {
          short value = readShort(GameCanvas.timelineData, pc);
          pc += 2;
          // Captured before addObject so trackObjects names the entry the new sprite takes, as long as
          // addObject appends at objectCount.
          GameCanvas.trackObjects[index] = GameCanvas.objectCount;
          GameCanvas.addObject(new Sprite2(
              new Sprite(GameCanvas.getSprite(value), 0, 0, null),
              NO_SLOT, NO_SLOT, null));
        } break;
      }
      // Skips the step-count short; trackStepPos then points at the first step, and a value of -1
      // means the slot is stopped.
      pc += 2;
      GameCanvas.trackStepPos[index] = pc;

      // Bit 2 makes the script restart from its first step when it runs off the end, instead of
      // stopping.
      if(flag)
        GameCanvas.trackFlags[index] |= FL_DIR;
      else
        GameCanvas.trackFlags[index] &= ~FL_DIR;
    }
  }

  private static final byte
    OP_END = 50, FL_DIR = 2,

    CMD_SET_CURS_POS = 11, CMD_DATA_WRITE = 12, 
    CMD_MEM_INDIR_RW = 13, CMD_SET_POS = 21, 
    CMD_SET_AP = 22, CMD_DRAW_LAYER = 23, 
    CMD_CLIP_LAYER = 24, CMD_FLIP_LAYER = 31, 
    CMD_MOVE_FRAME = 32, CMD_ATTR_WRITE = 34, 
    CMD_ROTATE_LAYER = 35, CMD_ZOOM_LAYER = 36, 
    CMD_SET_ITEM_SEQ = 37, CMD_ANIM = 38, 
    CMD_ANIM_TO = 39, CMD_SET_THING_POS = 41,
    CMD_PLAY_SEQ = 42, CMD_SET_VAR = 43, 
    CMD_GET_VAR = 44, CMD_TIMER = 51, 
    CMD_SET_SCROLL = 100, CMD_SCROLL_MAP = 102;

  static void runScript(int index, int param) {
    int now = (int)GameCanvas.frameTime;
    if(index < GameCanvas.trackCount && index > NO_SLOT &&
        GameCanvas.trackStepPos[index] > NO_SLOT && GameCanvas.trackObjects[index] > NO_SLOT) {
      // endVal is the script clock after adding this frame's time; every step whose time it has
      // reached runs in this same call.
      int endVal = GameCanvas.trackClock[index] + now;

      do {
        int pc = GameCanvas.trackStepPos[index];

        // script times are stored scaled down by 90
        int stepTime = readShort(GameCanvas.timelineData, pc) * 90;
        pc += 2;

        if(endVal >= stepTime) {
          GameCanvas.trackClock[index] = stepTime;
          int count = GameCanvas.timelineData[pc++] & 0xff;

          for(int k = 0; k < count; k++) {
            int opcode = GameCanvas.timelineData[pc++] & 0xff;
            switch(opcode) {

              // Opcodes that only advance pc still have to consume their exact operand bytes, or
              // the following opcodes are misread.
              case CMD_SET_CURS_POS: { 
                pc += 2; 
                pc += 2;
              } break;

              case CMD_DATA_WRITE: {
                pc += 2;
                pc += 2;
              } break;

              case CMD_MEM_INDIR_RW: {
                pc ++; 
                pc += 2; 
                pc += 2;
              } break;

              case CMD_SET_POS: {
                int targetX = readShort(GameCanvas.timelineData, pc) << 14;
                pc += 2;
                int targetY = readShort(GameCanvas.timelineData, pc) << 14;
                pc += 2;
                int prevX = GameCanvas.objectList[GameCanvas.trackObjects[index]].sprite.posX >> 14;
                int prevY = GameCanvas.objectList[GameCanvas.trackObjects[index]].sprite.posY >> 14;
                setEntityPosition(GameCanvas.objectList[GameCanvas.trackObjects[index]], targetX, targetY);
                avoidBlockedTile(GameCanvas.objectList[GameCanvas.trackObjects[index]], index, prevX, prevY, param);
              } break;

              case CMD_SET_AP: {
                short value = readShort(GameCanvas.timelineData, pc);
                pc += 2;
                GameCanvas.setFacing(GameCanvas.objectList[GameCanvas.trackObjects[index]], value);
              } break;

              case CMD_DRAW_LAYER: {
                pc += 4;
                GameCanvas.trackFlags[index] |= FL_DIR;
              } break;

              case CMD_CLIP_LAYER: { 
                pc += 4;
              } break;

              case CMD_FLIP_LAYER: { 
                pc += 2;
                pc += 2;
              } break;

              case CMD_MOVE_FRAME: {
                pc += 2;
              } break;

              case CMD_ATTR_WRITE: { 
                pc += 2;
                pc += 2;
              } break;

              case CMD_ROTATE_LAYER: { 
                pc += 2;
                pc += 2;
                pc += 2;
              } break;

              case CMD_ZOOM_LAYER: { 
                pc += 2;
                pc += 2;
                pc += 2;
                pc += 2;
              } break;

              case CMD_SET_ITEM_SEQ: {
                short scriptIdx = readShort(GameCanvas.timelineData, pc);
                pc += 2;
                boolean isScreen2 = GameCanvas.screenId == 2;
                if(isScreen2 || GameCanvas.displayMode == 1) {
                  boolean scriptDone = false;

                  // The state is restored after the jump unless the non-menu path finds opcode 169
                  // in the new sequence, in which case the new state is kept.
                  int savedStateIndex = GameCanvas.scriptIndex;
                  int savedStateBank = GameCanvas.commandPos;
                  int savedStateFlags = GameCanvas.commandsLeft;

                  int newStateIdx = GameCanvas.counts[scriptIdx];
                  int newIndex = GameCanvas.commandCounts[scriptIdx];

                  if(isScreen2) {
                    // On screen 2 the jump is made only when the item's sequence has no opcode
                    // 117.
                    if(findOpcode(newStateIdx, newIndex, 117) < 0)
                      jumpToScript(scriptIdx);
                  } else {
                    if(GameCanvas.inMenuMode) {
                      GameCanvas.flagForUpdate(index);
                      scriptDone = jumpToScript(scriptIdx);
                      // Set again after the jump; the loop below runs the whole sequence to
                      // completion while it is set.
                      GameCanvas.inMenuMode = true;
                      while(!scriptDone)
                        scriptDone = executeCommand();
                      Camera.scriptEnded(scriptIdx);
                      GameCanvas.clearUpdateFlag(index);
                    } else {
                      scriptDone = jumpToScript(scriptIdx);
                      if(!scriptDone)
                        if(findOpcode(newStateIdx,
                            newIndex, 169) > NO_SLOT) {
                          savedStateIndex = GameCanvas.scriptIndex;
                          savedStateBank = GameCanvas.commandPos;
                          savedStateFlags = GameCanvas.commandsLeft;
                        }
                    }
                  }
                  GameCanvas.scriptIndex = savedStateIndex;
                  GameCanvas.commandPos = savedStateBank;
                  GameCanvas.commandsLeft = savedStateFlags;

                  if(!isScreen2)
                    changeState(6, 1);
                } else
                  jumpToScript(scriptIdx);
              } break;

              case CMD_ANIM: { 
                pc += 2;
                pc += 2;
              } break;

              case CMD_ANIM_TO: { 
                pc += 2;
                pc += 2;
                pc += 2;
              } break;

              case CMD_SET_THING_POS: {
                short x = readShort(GameCanvas.timelineData, pc);
                pc += 2;
                short y = readShort(GameCanvas.timelineData, pc);
                pc += 2;
                GameCanvas.objectList[GameCanvas.trackObjects[index]].sprite.setPosition(x, y);
              } break;

              case CMD_PLAY_SEQ: {
                GameCanvas.objectList[GameCanvas.trackObjects[index]].sprite.setSequence(GameCanvas.timelineData[pc++] & 0xff);
              } break;

              case CMD_SET_VAR: { 
                pc += 2;
                pc += 2; 
              } break;

              case CMD_GET_VAR: { 
                pc += 2;
                pc += 2; 
              } break;

              case OP_END:
                GameCanvas.trackFlags[index] |= FL_DIR;
                break;

              case CMD_TIMER: {
                short timeout = readShort(GameCanvas.timelineData, pc);
                pc += 2;
                // Positive starts the timer, zero stops it, and a negative value leaves it as it
                // is.
                if(timeout > 0) {
                  GameCanvas.timerActive = true;
                  GameCanvas.timerSeconds = timeout;
                } else if(timeout >= 0) {
                  GameCanvas.timerActive = false;
                  GameCanvas.timerSeconds = 0;
                }
              } break;

              case CMD_SET_SCROLL: {
                short textTable = readShort(GameCanvas.timelineData, pc);
                pc += 2;
                short textEntry = readShort(GameCanvas.timelineData, pc);
                pc += 2;
                short slot = readShort(GameCanvas.timelineData, pc);
                pc += 2;
                // The operands are read even in menu mode so that pc stays aligned.
                if(!GameCanvas.inMenuMode) {
                  GameCanvas.paintNeeded = true;
                  GameCanvas.inMenu = false;
                  openTextPanel(GameCanvas.fontSheets, 0, textTable, textEntry,
                      null, GameCanvas.sprites[7], slot);
                }
              } break;

              case CMD_SCROLL_MAP: {
                GameCanvas.scrollX = readShort(GameCanvas.timelineData, 
                    pc) << 14;
                pc += 2;
                GameCanvas.scrollY = readShort(GameCanvas.timelineData, 
                    pc) << 14;
                pc += 2;
              } break;
            }
          }

          // At the end of the record, endVal is set to 0 so the loop condition fails whether the
          // slot restarts or stops.
          if(pc >= GameCanvas.trackStarts[index] + GameCanvas.trackLengths[index]) {
            endVal = 0;
            if((GameCanvas.trackFlags[index] & FL_DIR) != 0)
              startScript(index, true);
            else
              GameCanvas.trackStepPos[index] = NO_SLOT;
          } else {
            GameCanvas.trackStepPos[index] = pc;
            int prevValue = GameCanvas.trackClock[index];

            int nextStepTime = readShort(GameCanvas.timelineData, pc);
            nextStepTime *= 90;

            // Skips the next step's time and its action count, so action is the first opcode of
            // the next step and its operands give the target to move toward; pc is local here and
            // trackStepPos has already been saved.
            pc += 3;
            int action = GameCanvas.timelineData[pc++] & 0xff;

            switch(GameCanvas.trackTypes[index]) {
              case 0:
                break;

              case 1: {
                int targetX = readShort(GameCanvas.timelineData, pc) << 14;
                pc += 2;
                int targetY = readShort(GameCanvas.timelineData, pc) << 14;

                if(targetX < 0)
                  targetX = 0;
                // Clamps the camera target so a 128 by 160 pixel view stays inside the map.
                if(targetX + (128<<14) > Camera.getMapWidth()<<14)
                  targetX = (Camera.getMapWidth()-128)<<14;
                if(targetY < 0)
                  targetY = 0;
                if(targetY + (160<<14) > Camera.getMapHeight()<<14)
                  targetY = (Camera.getMapHeight()-160)<<14;

                // Per-unit velocity in 14-bit fixed point; the +1 keeps the divisor nonzero when
                // two steps share a time. Example: camera 0, target 100 px (1638400), gap 900
                // gives 1638400 / 901 = 1818 per unit.
                GameCanvas.slotSpeedX[index] = (targetX - GameCanvas.cameraX) / (nextStepTime - prevValue + 1);
                GameCanvas.slotSpeedY[index] = (targetY - GameCanvas.cameraY) / (nextStepTime - prevValue + 1);
              }
                break;

              case 2:
                if(action == CMD_SET_POS) {
                  int targetX = readShort(GameCanvas.timelineData, pc) << 14;
                  pc += 2;
                  int targetY = readShort(GameCanvas.timelineData, pc) << 14;
                  Sprite sprite = GameCanvas.objectList[GameCanvas.trackObjects[index]].sprite;

                  // A gap of one stored unit (90) or less gets no interpolation; the sprite jumps
                  // when the next step fires.
                  if(nextStepTime - prevValue > 90) {
                    GameCanvas.slotSpeedX[index] = (targetX - sprite.posX) /
                        (nextStepTime - prevValue);
                    GameCanvas.slotSpeedY[index] = (targetY - sprite.posY) /
                        (nextStepTime - prevValue);
                  } else {
                    GameCanvas.slotSpeedX[index] = 0;
                    GameCanvas.slotSpeedY[index] = 0;
                  }
                }
                break;

              case 3:
                if(action == CMD_SET_THING_POS) {
                  int targetX = readShort(GameCanvas.timelineData, pc) << 14;
                  pc += 2;
                  int targetY = readShort(GameCanvas.timelineData, pc) << 14;
                  Sprite sprite = GameCanvas.objectList[GameCanvas.trackObjects[index]].sprite;

                  GameCanvas.slotSpeedX[index] = (targetX - sprite.posX) / (nextStepTime - prevValue + 1);
                  GameCanvas.slotSpeedY[index] = (targetY - sprite.posY) / (nextStepTime - prevValue + 1);
                }
                break;

              default:
                break;
            }
          }
        } else if((GameCanvas.trackFlags[index] & 1) != 0) {
          switch(GameCanvas.trackTypes[index]) {
            case 0:
              break;

            case 1: {
              // Moves by velocity times the time elapsed since trackClock, then records endVal so
              // the next frame measures from here.
              int delta = endVal - GameCanvas.trackClock[index];
              GameCanvas.cameraX += GameCanvas.slotSpeedX[index] * delta;
              GameCanvas.cameraY += GameCanvas.slotSpeedY[index] * delta;
            } break;

            case 2:
            case 3: {
              Sprite sprite = GameCanvas.objectList[GameCanvas.trackObjects[index]].sprite;
              int prevX = sprite.posX >> 14;
              int prevY = sprite.posY >> 14;

              int delta = endVal - GameCanvas.trackClock[index];
              int newX = sprite.posX + GameCanvas.slotSpeedX[index] * delta;
              int newY = sprite.posY + GameCanvas.slotSpeedY[index] * delta;
              setEntityPosition(GameCanvas.objectList[GameCanvas.trackObjects[index]], newX, newY);

              // Set before continue, which jumps straight to the loop condition; with trackClock
              // equal to endVal the loop then exits.
              GameCanvas.trackClock[index] = endVal;
              avoidBlockedTile(GameCanvas.objectList[GameCanvas.trackObjects[index]],
                  index, prevX, prevY, param);
            }
              continue;

            default:
              continue;
          }
          GameCanvas.trackClock[index] = endVal;
        } else {
          // A track that jumps at its steps only moves its clock on between them.
          GameCanvas.trackClock[index] = endVal;
        }
      } while(GameCanvas.trackStepPos[index] >= 0 && endVal > GameCanvas.trackClock[index]);
    }
  }

  private static void setEntityPosition(Sprite2 obj, int x, int y) {
    if(obj != null) {
      if(obj.type < 9) {
        int cellX, cellY;
        int collType, collValue;

        // The collision cell is read at the old position, before the move, and passed to
        // markBlocked.
        cellX = GameCanvas.cellIndex(obj.sprite.posX >> 14);
        cellY = GameCanvas.cellIndex(obj.sprite.posY >> 14);
        collType = GameCanvas.getCellType(cellX, cellY);
        collValue = GameCanvas.getCellValue(cellX, cellY);

        Camera.makeCurrent(obj);

        // The move is bracketed by flag 1 and flag 0 calls on the same sprite.
        GameCanvas.setObjectState(obj, 1, obj != GameCanvas.player);
        obj.sprite.posX = x;
        obj.sprite.posY = y;
        GameCanvas.setObjectState(obj, 0, obj != GameCanvas.player);

        markBlocked(obj, collType, collValue,
            GameCanvas.currentMap, GameCanvas.currentRoom, GameCanvas.screenId == 6);
      } else if(obj.type < 20) {
        clearOccupied(obj);
        obj.sprite.posX = x;
        obj.sprite.posY = y;
        markOccupied(obj, false);
      } else {
        obj.sprite.posX = x;
        obj.sprite.posY = y;
      }
    }
  }

  /**
   * cellX and cellY are the pixel position before the move, not cell indices; the method always
   * returns false.
   */
  private static boolean avoidBlockedTile(Sprite2 obj,
      int index, int prevX, int prevY, int param) {
    int px, py, bx, by;
    if(obj != GameCanvas.player && GameCanvas.screenId != 2 &&
        Sprite2.isInFootprint(GameCanvas.player, obj)) {
      px = obj.sprite.posX >> 14;
      py = obj.sprite.posY >> 14;
      bx = GameCanvas.player.sprite.posX >> 14;
      by = GameCanvas.player.sprite.posY >> 14;

      switch(obj.type) {
        case 1:
        case 2:
          obj.data[11] = 2;
          break;
        // This kind gives up its occupancy and is measured from its centre, half a cell offset in
        // from its corner.
        case 10:
          clearOccupied(obj);
          px += (GameCanvas.cellOffset(obj.
              data[2]) >> 1);
          py += (GameCanvas.cellOffset(obj.
              data[3]) >> 1);
          break;
      }
      Sprite2.pendingMoves = 0;

      // nudge the player away from the moved entity unless the target cell is blocked
      int t;
      // Horizontal movement pushes the player 3 pixels vertically, away from the entity, and
      // vertical movement pushes it horizontally.
      if(prevX != px) {
        t = 3;
        if(by < py)
          t = -t;
        if(!GameCanvas.isBlocked(GameCanvas.cellIndex(bx), GameCanvas.cellIndex(by + t)))
          GameCanvas.player.sprite.posY += t << 14;
      }
      if(prevY != py) {
        t = 3;
        if(bx < px)
          t = -t;
        if(!GameCanvas.isBlocked(GameCanvas.cellIndex(bx + t), GameCanvas.cellIndex(by)))
          GameCanvas.player.sprite.posX += t << 14;
      }
      return false; 
    } else if((GameCanvas.trackFlags[index] & 12) != 0) {
      GameCanvas.trackFlags[index] &= ~8;
      GameCanvas.updateGroup(param);
    }
    return false;
  }


    /**
     * Returns true only once scriptPos has passed the last entry, after releasing the held file.
     */
    static boolean runScript() {
        System.gc();
        boolean finished = false;
        int pageCount = (GameCanvas.loaderScript != null) ? GameCanvas.loaderScript.length : 0;
        int startScreen = GameCanvas.screenId;
        if (GameCanvas.scriptPos < pageCount) {
            int count = 1; byte[][] savedPages = GameCanvas.loaderScript; int savedScriptPos = GameCanvas.scriptPos;
            // opcode 14 runs another script in place of the current entry
            boolean nestedCall = GameCanvas.loaderScript[GameCanvas.scriptPos][0] == 14;
            if (nestedCall) { byte s = GameCanvas.loaderScript[GameCanvas.scriptPos][1];
                GameCanvas.scriptPos = 0; GameCanvas.loaderScript = GameCanvas.scripts[s]; count = GameCanvas.loaderScript.length; }
            // Without opcode 14, count is 1, so each call runs a single entry.
            for (int i = 0; i < count; i++) { byte[] raw = GameCanvas.loaderScript[GameCanvas.scriptPos];
                switch (raw[0]) {
                case 0: {
                    byte file = raw[1]; byte seg = raw[2]; byte fileIdx = (file == 1) ? (byte)1 : (byte)0;
                    // A file is reopened when a different one is held or the segment is not past
                    // the last one read (lastSegment), so segments of a held file are read in rising
                    // order only.
                    if (GameCanvas.openFileIndex != fileIdx || seg <= GameCanvas.lastSegment) { GameCanvas.loadResource("/" + GameCanvas.resourceNames[fileIdx]); GameCanvas.openFileIndex = fileIdx; }
                    GameCanvas.loadTextTable(file, GameCanvas.readSegment(seg)); GameCanvas.lastSegment = seg;
                    break; }
                case 1: {
                    byte file = raw[1]; byte seg = raw[2];
                    if (GameCanvas.openFileIndex != file || seg <= GameCanvas.lastSegment) { GameCanvas.loadResource("/" + GameCanvas.resourceNames[file]); GameCanvas.openFileIndex = file; }
                    GameCanvas.lastSegment = seg;
                    break; }
                case 4: {
                    byte markerIdx = raw[1]; byte ds = raw[2]; byte xOff = raw[3]; byte yOff = raw[4]; byte parentIdx = raw[5];
                    if (parentIdx == -1) { GameCanvas.markers[markerIdx] = new Sprite(GameCanvas.sprites[ds], xOff, yOff, null); }
                    else { GameCanvas.markers[markerIdx] = new Sprite(GameCanvas.sprites[ds], xOff, yOff, GameCanvas.markers[parentIdx]); }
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
                    loadLayer(file, sprIdx, seg, opts, loadType, GameCanvas.sprites); Sprite3.endLoad();
                    // Slot items of sprite 7 are cleared except item 0 when attribute 4 is 0, item
                    // 1 when it is 3, item 3 when it is 9, and items 1 and 3 when the cursor cell
                    // is 4; item 2 is always cleared.
                    if (sprIdx == 7) { for (int my = 0; my < GameCanvas.sprites[7].moduleCount; my++) {
                        if ((my != 1 || GameCanvas.player.data[4] != 3) && (my != 0 || GameCanvas.player.data[4] != 0) && (my != 3 || GameCanvas.player.data[4] != 9) && ((my != 1 && my != 3) || Camera.cellKind(GameCanvas.currentMap, GameCanvas.currentRoom) != 4)) {
                            GameCanvas.sprites[7].images[0][my] = null; } } }
                    break; }
                case 15: { byte file = raw[1]; byte sprIdx = raw[3]; byte seg = raw[2]; byte opts = raw[4];
                    // Flags 9 include bit 8, so ensureLayer skips update() for this load.
                    if (GameCanvas.sprites[sprIdx] == null) { Sprite3.beginLoad(1); loadLayer(file, sprIdx, seg, opts, 9, GameCanvas.sprites); Sprite3.endLoad(); }
                    break; }
                case 9: { byte file = raw[1]; byte seg = raw[2]; byte sprIdx = raw[3]; byte idx = raw[4]; byte state = raw[5]; byte action = raw[6]; boolean alreadyLoaded = false;
                    if (GameCanvas.sprites[sprIdx] != null && isSlotSet(GameCanvas.sprites[sprIdx], idx)) alreadyLoaded = true;
                    if (!alreadyLoaded) {
                        if (GameCanvas.openFileIndex != file || seg <= GameCanvas.lastSegment) { GameCanvas.loadResource("/" + GameCanvas.resourceNames[file]); GameCanvas.openFileIndex = file; }
                        // When the slot is not already loaded, sprites[sprIdx] must already exist.
                        GameCanvas.sprites[sprIdx].loadData(idx, GameCanvas.readSegment(seg)); }
                    if (GameCanvas.sprites[sprIdx] != null) { if (state == 2) { GameCanvas.sprites[sprIdx].setSlotState(state, 0, 6, -1, -1, 2); }
                        else { GameCanvas.sprites[sprIdx].setSlotState(state, 0, 0, -1, idx, 2); }
                        if ((action & 1) != 0) { GameCanvas.sprites[sprIdx].update(); int fi = 0;
                            while (GameCanvas.spriteIds[fi] != sprIdx) fi++;
                            applyEffect(GameCanvas.actionIds[fi], GameCanvas.sprites[sprIdx], state); } }
                    GameCanvas.lastSegment = seg; break; }
                case 5: { byte soundFile = raw[1]; byte soundSeg = raw[2]; byte soundIdx = raw[3]; boolean needLoad = false;
                    if (GameCanvas.openFileIndex == soundFile && soundSeg > GameCanvas.lastSegment) needLoad = false;
                    else needLoad = true; if (needLoad) { GameCanvas.loadResource("/" + GameCanvas.resourceNames[soundFile]); GameCanvas.openFileIndex = soundFile; }
                    GameCanvas.storeSound(GameCanvas.readSegment(soundSeg), soundIdx); GameCanvas.lastSegment = soundSeg;
                    break; }
                // Map files always reopen, since they start at resourceNames index 17.
                case 11: { byte mapId = raw[2]; byte mapSeg = raw[1]; GameCanvas.loadResource("/" + GameCanvas.resourceNames[17 + mapId]); GameCanvas.openFileIndex = 17 + mapId;
                    // Each map uses a pair of segments: mapSeg 3 reads header segment 6 and tile
                    // segment 7.
                    GameCanvas.mapRows = GameCanvas.parseTileMap(GameCanvas.readSegment(mapSeg << 1), GameCanvas.readSegment((mapSeg << 1) + 1)); break; }
                case 12: { byte flagSeg = raw[1];
                    if (GameCanvas.openFileIndex != 23) { GameCanvas.loadResource("/" + GameCanvas.resourceNames[23]); GameCanvas.openFileIndex = 23; }
                    // Only the odd segment of the pair is read; cellData takes the size of
                    // flagMap, which needs at least one row.
                    GameCanvas.flagMap = GameCanvas.buildFlagMap(GameCanvas.mapRows, GameCanvas.readSegment((flagSeg << 1) + 1));
                    GameCanvas.cellData = new byte[GameCanvas.flagMap.length][GameCanvas.flagMap[0].length]; break; }
                case 17: { switch (raw[1]) {
                    case 5: { loadSineTab(); GameCanvas.openFileIndex = -1; break; }
                    case 7: { GameCanvas.prepareHudAndObjects();
                        if (GameCanvas.cheatFlag == 1 || GameCanvas.hintShown == 1 || GameCanvas.resetting) {
                            Camera.setSpeed(3); GameCanvas.syncUnitRow(false); if (GameCanvas.resetting) GameCanvas.resetting = false; }
                        Camera.apply(GameCanvas.cheatFlag == 0, 0); break; }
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
                        else { showTitleMenu(true); } break; }
                    case 13: { int tilePalette = 0xFF & GameCanvas.chunkFlags[GameCanvas.currentMap][GameCanvas.currentRoom][2 + GameCanvas.tilePaletteIndex];
                        clearUnusedImages(GameCanvas.mapRows, GameCanvas.sprites[6], tilePalette); prepareTiles(GameCanvas.mapRows, GameCanvas.sprites[6], tilePalette, 2); GameCanvas.sprites[6].update();
                        break; } default: break; }
                    break; }
                case 18: { GameCanvas.setFlag(raw[1]); break; }
                // openFileIndex records raw[1], not 26, so a later opcode 13 with the same raw[1]
                // skips reopening.
                case 13: { if (GameCanvas.openFileIndex != raw[1]) { GameCanvas.loadResource("/" + GameCanvas.resourceNames[26]); GameCanvas.openFileIndex = raw[1]; }
                    byte[] blob = GameCanvas.readSegment(raw[2]); if (blob != null) {
                        GameCanvas.clearObjects(); updateEntities(); loadScripts(blob); } break; }
                case 6: { byte s = raw[1]; byte flag = raw[2]; if (flag != -1) changeState(s, flag); else GameCanvas.setLoadMode(s);
                    // Clearing loaderScript leaves no entries: GameCanvas.stepLoad sees the script finished;
                    // opcode 2 keeps the script and draws a full bar instead.
                    if (s != 2) { GameCanvas.openFileIndex = -1; GameCanvas.loaderScript = null; GameCanvas.closeResource(); }
                    else drawLoadingBar(GameCanvas.backBuffer, true); break; }
                case 8: { releaseScript(raw[1]);
                    if (GameCanvas.saveRequested) { GameCanvas.saveRequested = false; GameCanvas.reloadSounds(); }
                    break; }
                // As with opcode 6, dropping loaderScript ends the script.
                case 7: { enterState(raw[1], raw[2], true); GameCanvas.openFileIndex = -1; GameCanvas.loaderScript = null; GameCanvas.closeResource(); break; }
                case 2: { byte file = raw[1]; byte dsIdx = raw[3]; byte seg = raw[2]; byte opts = raw[4];
                    Sprite3.beginLoad(0); loadLayer(file, dsIdx, seg, opts, 1, GameCanvas.fontSheets); GameCanvas.fontSheets[dsIdx].setStage(4); Sprite3.endLoad(); break; }
                }
                // A screen change during the step releases the held file and resets openFileIndex so
                // the next load reopens it.
                GameCanvas.scriptPos++; } if (startScreen != GameCanvas.screenId) { GameCanvas.openFileIndex = -1; GameCanvas.closeResource(); pauseAndCollect(); }
            // Restoring savedScriptPos + 1 steps past the opcode 14 entry, because the nested loop
            // moved scriptPos through the other script.
            if (nestedCall) { GameCanvas.scriptPos = savedScriptPos + 1; GameCanvas.loaderScript = savedPages; } }
        else { finished = true; GameCanvas.openFileIndex = -1; GameCanvas.closeResource(); pauseAndCollect(); }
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
                case 0: {
                    GameCanvas.clearTextTable(raw[1]); break; }
                case 2: { byte idx = raw[3];
                    if (GameCanvas.fontSheets[idx] != null) { GameCanvas.fontSheets[idx].release(); GameCanvas.fontSheets[idx] = null; }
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
    static Sprite3 ensureLayer(Sprite3 layer, int fileIdx, int dataIdx, int stage, int flags, boolean openFile) { if (layer == null) layer = new Sprite3();
        if (layer.partCount == null) { if (openFile) GameCanvas.loadResource("/" + GameCanvas.resourceNames[fileIdx]); if (layer.partCount == null) layer.loadFrames(GameCanvas.readSegment(dataIdx), 0); if (openFile) GameCanvas.closeResource(); }
        if (stage == -1) { for (int i = 0; i < layer.paletteCount; i++) { if (!isSlotFilled(layer, i)) { layer.setSlotState(i, 0, -1, -1, -1, flags); } } }
        else { if (!isSlotFilled(layer, stage)) { layer.setSlotState(stage, 0, -1, -1, -1, flags); } }
        // Flag bit 8 skips update(), which lets a caller defer it.
        if ((flags & 8) == 0) { layer.update(); } return layer; }

    static void drawStatusBar(Graphics dst, int savedFlags) {
        if (GameCanvas.textTables == null || GameCanvas.textTables[17] == null) { return; }
        // The random offset leaves the last four frames of entry 17 out; with 10 frames and a
        // non-negative random value, it falls in 0 to 5.
        int frameIdx; if (!GameCanvas.statusBarPending) { frameIdx = 0; frameIdx += Renderer.nextRandom() % (GameCanvas.textOffsets[17].length - 4); GameCanvas.hintEntry = frameIdx; }
        else { frameIdx = GameCanvas.hintEntry; } int barHeight = 0;
        // barHeight is the height of frame 0 of sprite 9 (the loading bar), taken from the text
        // box's height of 160.
        if (GameCanvas.sprites[9] != null) { int[] sr; sr = Renderer.getDataSlot(GameCanvas.sprites[9], 0); barHeight = sr[3] - sr[1]; }
        GameCanvas.fontSheets[0].selectFrame(0);
        Camera.drawTextPage(dst, GameCanvas.fontSheets, null, 17, frameIdx, 0, 8, 0, 112, 160 - barHeight, 0, 3);
        if (GameCanvas.sprites[9] != null) { GameCanvas.sprites[9].drawAt(dst, 1, 64, 142, 0); } }

    private static void loadLayer(int fileIdx, int slot, int segIdx, int mode, int stage, Sprite3[] target) {
        // A layer that already has frames never reopens the file.
        boolean needLoad = (GameCanvas.openFileIndex != fileIdx || segIdx <= GameCanvas.lastSegment)
                && (target[slot] == null || target[slot].partCount == null);
        if (needLoad) { GameCanvas.loadResource("/" + GameCanvas.resourceNames[fileIdx]); GameCanvas.openFileIndex = fileIdx; }
        target[slot] = ensureLayer(target[slot], fileIdx, segIdx, mode, stage, false);
        GameCanvas.lastSegment = segIdx; }

    static void playScript(int scriptIdx, boolean isLastScreen) {
        GameCanvas.startPageLoad(GameCanvas.scripts[scriptIdx], isLastScreen, 0, 100); }

    static void drawLoadingBar(Graphics g, boolean force) {
        // on failure the flag stays set, so the status bar is tried again next time
        if (GameCanvas.statusBarPending) { try { drawStatusBar(GameCanvas.backBuffer, 0);
            GameCanvas.statusBarPending = false; } catch (Exception e) { } }
        if (GameCanvas.bufferRedrawPending) {
            GameCanvas.drawBuffer(g); GameCanvas.bufferRedrawPending = false;
            g.setColor(0); Sprite3.fillRect(g, 0, 160, 128, 0); }
        if (GameCanvas.loadingBarShown) { int progress = GameCanvas.stepBase + GameCanvas.scriptPos;
            // The fill is scaled to 120 pixels: barMax 100 and progress 25 give 30; barMax must
            // not be 0.
            if (force) progress = GameCanvas.barMax; int fillWidth = progress * 120 / GameCanvas.barMax;
            Sprite3.drawBox(g, 0, 129, 128, 31); GameCanvas.sprites[9].drawAt(g, 1, 64, 142, 0);
            // A forced draw fills the whole bar and then covers the area from 129 down.
            Sprite3.fillRect(g, 0, 142, fillWidth, 18); GameCanvas.sprites[9].drawAt(g, 2, fillWidth, 142, 0); if (force) { Sprite3.fillRect(g, 0, 129, 128, 31); } } }

    /**
     * The bound check comes first so paletteFlags is never indexed past paletteCount; a slot counts only
     * with flag bit 2 and items present.
     */
    static boolean isSlotFilled(Sprite3 sheet, int idx) { return (idx < sheet.paletteCount) && ((sheet.paletteFlags[idx] & 2) != 0) && (sheet.images != null) && (sheet.images[idx] != null); }

    static void enterState(int state, int selIdx, boolean keepAnim) {
        GameCanvas.menuId = state; GameCanvas.menuLayout = selIdx; GameCanvas.layoutPending = true;
        switch (GameCanvas.menuId) { case 0: { GameCanvas.initTable(); break; }
        case 13: { GameCanvas.setCursor(0); GameCanvas.updateState2(); break; }
        case 6: { GameCanvas.resetMenu(); break; }
        // State 7 falls through so it also resets the cursor.
        case 7: { GameCanvas.updateMenuIcon();/* fall through */ }
        default: { GameCanvas.setCursor(0); break; } }
        placeMenuCursor(); setMode(1);
        // Only with keepAnim is changeState(3, state) sent.
        if (keepAnim) changeState(3, state); }

    /**
     * The result is a summed height of the entries of the current state, not a width.
     */
    static int measureMenuHeight() { int[] items; int layoutFont; int i;
        int totalHeight, lineHeight; int itemGap; int heightA, heightB;
        int savedGapA, savedGapB;
        GameCanvas.setTabStop(0, 0);
        Sprite3 fontA = GameCanvas.fontSheets[GameCanvas.layoutTable[GameCanvas.menuLayout][0]];
        Sprite3 fontB = GameCanvas.fontSheets[GameCanvas.layoutTable[GameCanvas.menuLayout][2]];
        items = GameCanvas.menuItems[GameCanvas.menuId];
        // The font with the wider advance for character 0 is used to lay out the text.
        layoutFont = GameCanvas.charAdvance(fontA, 0) >= GameCanvas.charAdvance(fontB, 0)
                ? GameCanvas.layoutTable[GameCanvas.menuLayout][0] : GameCanvas.layoutTable[GameCanvas.menuLayout][2];
        heightA = GameCanvas.getLineHeight(fontA); heightB = GameCanvas.getLineHeight(fontB);
        lineHeight = heightA >= heightB ? heightA : heightB;
        totalHeight = 0; itemGap = GameCanvas.layoutTable[GameCanvas.menuLayout][5];
        savedGapA = fontA.getStage(); savedGapB = fontB.getStage();
        // Both fonts are set to the item gap for measuring and restored afterwards.
        fontA.setStage(itemGap); fontB.setStage(itemGap);
        // The first entry and the last two are not entries; -1 at index 1 and values below -1 add
        // nothing, while -1 elsewhere adds a blank line. For example, lineHeight 10 and gap 2 make
        // that blank line add 12.
        for (i = 1; i < items.length - 2; i++) { if (i == 1 && items[i] == -1 || items[i] <= -2);
            else if (items[i] == -1)
                totalHeight += lineHeight + itemGap;
            else
                totalHeight += GameCanvas.layoutText(GameCanvas.fontSheets, null, items[0], items[i], layoutFont, 108, 160, 0) + itemGap;
        } fontA.setStage(savedGapA); fontB.setStage(savedGapB); return totalHeight; }

    static void drawFrame(Graphics g, int angle, int type, int tableSelectedIdx, int clipH) { GameCanvas.paintBox(g, angle, (type == 4) ? 8 : 4, tableSelectedIdx, -1, 255, -1, -1); }


	/**
	 * Every key first sets inputMode to 1 and plays sound 20, then dispatches on the open menu and
	 * the key.
	 */
	static void handleKeyEvent( int keyCode )
	{
		GameCanvas.firstFetch = true ;
		setMode( 1 ) ;

		GameCanvas.playSound( 20 ) ;

		outer:
		switch ( GameCanvas.menuId )
		{
			case 0:
			case 1:
			case 6:
			case 11:
			{
				// In menus 0, 1, 6 and 11 a plain break leaves this switch and runs the new-game
				// block below; break outer and return both skip it.
				switch ( keyCode )
				{
					case 0:
					{
						// Key 0 activates the highlighted row by recursing with that row's item
						// id, so the mode change and sound 20 happen twice.
						handleKeyEvent( GameCanvas.menuItems[GameCanvas.menuId][GameCanvas.cursorIndex] ) ;
						break outer ;
					}

					case 1:
					{
						GameCanvas.setNeedsRedraw() ;
						break outer ;
					}

					case 3:
					{
						GameCanvas.pendingMessage = null ;

						if ( Camera.hasSavedGame() )
						{
							enterState( 3, 1, true ) ;
							GameCanvas.setNeedsRedraw() ;
							break outer ;
						}

						// A non-zero first save byte means a game can be continued.
						boolean isContinue = GameCanvas.saveData[0] != 0 ? true : false ;
						Sprite2.clear() ;

						if ( isContinue )
						{
							enterState( 7, 1, true ) ;
							break outer ;
						}

						GameCanvas.openDifficultyMenu() ;
						break outer ;
					}

					case 4:
					{
						Sprite2.dialogDone = false ;
						GameCanvas.prepareGame() ;

						if ( !GameCanvas.gameSuspended && GameCanvas.menuResource == null )
						{
							GameCanvas.loadResource( "/m9" ) ;
							loadSprite( GameCanvas.createSprite( 9 ) ) ;
							GameCanvas.closeResource() ;
						}

						Camera.setState( 3 ) ;

						if ( GameCanvas.playCount == 0 && GameCanvas.cheatFlag == 0 )
							GameCanvas.showIntro() ;

						GameCanvas.applyOption( 0 ) ;
						GameCanvas.setVisible( false ) ;
						break outer ;
					}

					case 5:
					{
						enterState( 6, 1, true ) ;
						break outer ;
					}

					case 6:
					{
						GameCanvas.showPage( 0 ) ;
						break outer ;
					}

					case 7:
					{
						GameCanvas.showPage( 1 ) ;
						break outer ;
					}

					case 8:
					{
						enterState( 2, 1, true ) ;
						GameCanvas.setNeedsRedraw() ;
						break outer ;
					}

					case 9:
					{
						enterState( 1, 1, true ) ;
						GameCanvas.setLoadMode( 8 ) ;
						break outer ;
					}

					case 14:
					{
						// With row and column at zero and newGameStarted set, the plain break runs the
						// new-game block instead of this restart.
						if ( GameCanvas.currentMap == 0 && GameCanvas.currentRoom == 0 && GameCanvas.newGameStarted )
							break ;

						GameCanvas.restoringSave = true ;
						GameCanvas.clearScreen( 0 ) ;
						drawStatusBar(GameCanvas.backBuffer, 0) ;
						GameCanvas.flashing = true ;
						GameCanvas.saveRequested = true ;
						releaseScript( 6 ) ;
						resetLevel( 1 ) ;
						break outer ;
					}

					case 34:
					{
						enterState( 5, 1, true ) ;
						break outer ;
					}

					case 47:
					{
						GameCanvas.setLoadMode( 19 ) ;
						GameCanvas.stopPlayback() ;
						GameCanvas.clearImages() ;
						GloftZOMM.showText( "LOADING", 0 ) ;
						break outer ;
					}

					// Key 48 always starts a new game through the block below.
					case 48:
						break ;

					// This falls through to default, so state 12 is entered but the new-game block
					// never runs.
					case 97:
						enterState( 12, 1, true ) ;
					default:
						return ;

					case 110:
					{
						GameCanvas.setLoadMode( 19 ) ;
						GloftZOMM.openExternal() ;
						break outer ;
					}
				}

				// start a new game with default settings
				GameCanvas.difficulty = 2 ;
				GameCanvas.pendingSkip = true ;
				GameCanvas.newGameStarted = true ;
				Sprite2.clear() ;
				GameCanvas.levelToLoad = 0 ;
				Sprite2.count = 0 ;
				GameCanvas.startMap = 0 ;
				GameCanvas.startRoom = 0 ;

				for ( int i = 0 ; i < GameCanvas.actionState2.length ; i++ )
				{
					GameCanvas.actionState2[i] = 0 ;
				}

				GameCanvas.clearScreen( 0 ) ;
				resetLevel( 0 ) ;
				drawStatusBar(GameCanvas.backBuffer, 0) ;
				break ;
			}

			case 2:
			{
				switch ( keyCode )
				{
					case 25:
					{
						GameCanvas.stopPlayback() ;
						GameCanvas.setLoadMode( 99 ) ;
						break outer ;
					}

					case 26:
					{
						// From menuLayout 2 this goes back to state 9 instead of closing the
						// overlay.
						if ( GameCanvas.menuLayout == 2 )
						{
							popHistory() ;
							enterState( 9, 2, false ) ;
							break outer ;
						}

						showTitleMenu( false ) ;
						break ;
					}

					default:
						break ;
				}

				return ;
			}

			case 3:
			{
				switch ( keyCode )
				{
					case 25:
					{
						// The same continue test as in menu 0, but here row, column and combo
						// level are also reset before the branch.
						boolean isContinue = GameCanvas.saveData[0] != 0 ? true : false ;
						Sprite2.clear() ;

						GameCanvas.currentMap = 0 ;
						GameCanvas.currentRoom = 0 ;
						GameCanvas.comboLevel = 0 ;

						if ( isContinue )
						{
							GameCanvas.cheatFlag = 0 ;
							GameCanvas.enterShop() ;
							enterState( 7, 1, true ) ;
							popHistory() ;
							break outer ;
						}

						GameCanvas.openDifficultyMenu() ;
						break outer ;
					}

					case 26:
					{
						showTitleMenu( false ) ;
						break ;
					}

					default:
						break ;
				}

				return ;
			}

			case 4:
			{
				switch ( keyCode )
				{
					case 25:
					{
						GameCanvas.musicEnabled = true ;
						GameCanvas.lockCamera = true ;
						break ;
					}

					case 26:
					{
						GameCanvas.musicEnabled = false ;
						GameCanvas.lockCamera = false ;
						break ;
					}

					default:
						break ;
				}

				playScript( 3, true ) ;
				return ;
			}

			case 5:
			{
				switch ( keyCode )
				{
					case 25:
					{
						GameCanvas.cheatFlag = 0 ;
						GameCanvas.frameStart = 0L ;
						GameCanvas.enterShop() ;
						GameCanvas.saveBuffer2 = null ;
						GameCanvas.setLoadMode( 15 ) ;
						break outer ;
					}

					case 26:
					{
						handleSelect( 0 ) ;
						break ;
					}

					default:
						break ;
				}

				return ;
			}

			case 7:
			{
				GameCanvas.newGameStarted = false ;
				int level = 0 ;

				// Fall-through counts the steps: key 50 gives difficulty 0, 51 gives 1, 52 gives
				// 2, 53 gives 3.
				switch ( keyCode )
				{
					case 53:
						level++ ;
					case 52:
						level++ ;
					case 51:
						level++ ;
					case 50:
					{
						GameCanvas.difficulty = level ;
						Camera.reset() ;

						for ( int i = 0 ; i < GameCanvas.actionState2.length ; i++ )
							GameCanvas.actionState2[i] = 0 ;

						if ( GameCanvas.cameraTargetHeld )
						{
							GameCanvas.cameraTargetHeld = false ;
							Camera.release() ;
						}

						GameCanvas.setLoadMode( 16 ) ;
						break ;
					}

					default:
						break ;
				}

				return ;
			}

			case 8:
			{
				switch ( keyCode )
				{
					case 26:
					{
						Camera.apply( GameCanvas.cheatFlag == 0, 0 ) ;
						startTransition() ;
						return ;
					}

					case 28:
						return ;

					default:
						return ;
				}
			}

			case 9:
			{
				switch ( keyCode )
				{
					case 4:
					{
						Sprite2.dialogDone = false ;
						GameCanvas.resetStage() ;
						openDialog( 1, 24, 6, 0, 2, GameCanvas.dialogText ) ;
						GameCanvas.prepareGame() ;

						if ( GameCanvas.playCount == 0 && GameCanvas.cheatFlag == 0 )
							GameCanvas.showIntro() ;

						GameCanvas.applyOption( 0 ) ;
						GameCanvas.setVisible( false ) ;
						break outer ;
					}

					case 5:
					{
						enterState( 6, 2, true ) ;
						break outer ;
					}

					case 6:
					{
						GameCanvas.showPage( 0 ) ;
						break ;
					}

					case 8:
					{
						closeSubMenu() ;
						enterState( 2, 2, false ) ;
						GameCanvas.setNeedsRedraw() ;
						break outer ;
					}

					case 12:
					{
						resumeGame() ;
						break outer ;
					}

					case 13:
					{
						closeSubMenu() ;
						enterState( 10, 2, false ) ;
						GameCanvas.setNeedsRedraw() ;
						break outer ;
					}

					default:
						break ;
				}

				return ;
			}

			case 10:
			{
				switch ( keyCode )
				{
					case 25:
					{
						GameCanvas.saveBeforeQuit( 14, 4, GameCanvas.currentLevel ) ;
						GameCanvas.loadSaveData() ;
						GameCanvas.clearScreen( 0 ) ;
						playScript( 5, true ) ;
						GameCanvas.loadSoundSet( 0 ) ;
						GameCanvas.gameSuspended = false ;
						drawStatusBar(GameCanvas.backBuffer, 0) ;
						GameCanvas.pendingLoad = true ;
						GameCanvas.autoPlay = true ;
						GameCanvas.showBanner = false ;
						GameCanvas.isPaused = false ;
						break outer ;
					}

					case 26:
					{
						popHistory() ;
						enterState( 9, 2, false ) ;
						break ;
					}

					default:
						break ;
				}

				return ;
			}

			case 12:
			{
				// keyCode must be at least 98 and inside menuPositions; 98 reads row 0 and 99
				// reads row 1, each holding an x and a y.
				GameCanvas.startMap = GameCanvas.menuPositions[keyCode - 98][0] ;
				GameCanvas.startRoom = GameCanvas.menuPositions[keyCode - 98][1] ;
				GameCanvas.setLoadMode( 16 ) ;
				GameCanvas.positionChanged = true ;
				GameCanvas.markers[1].setSequence( 2 ) ;
				return ;
			}

			case 13:
			{
				switch ( keyCode )
				{
					// Keys 113 to 116 pick options 0 to 3.
					case 113:
						GameCanvas.applyOption( 0 ) ;
						break ;

					case 114:
						GameCanvas.applyOption( 1 ) ;
						break ;

					case 115:
						GameCanvas.applyOption( 2 ) ;
						break ;

					case 116:
						GameCanvas.applyOption( 3 ) ;
						break ;

					default:
						break ;
				}

				GameCanvas.setNeedsRedraw() ;
				break ;
			}

			case 14:
			{
				switch ( keyCode )
				{
					case 25:
					{
						GameCanvas.tryPurchase( 1 ) ;
						popHistory() ;
						break outer ;
					}

					case 26:
					{
						popHistory() ;
						GameCanvas.activeNow = true ;
						break ;
					}

					default:
						break ;
				}

				return ;
			}

			case 15:
			{
				switch ( keyCode )
				{
					case 25:
					{
						GameCanvas.exchangeCredits() ;
						popHistory() ;
						break outer ;
					}

					case 26:
					{
						popHistory() ;
						GameCanvas.activeNow = true ;
						break ;
					}

					default:
						break ;
				}

				return ;
			}

			case 16:
			case 17:
			{
				switch ( keyCode )
				{
					case 25:
					{
						GameCanvas.activeNow = true ;

						// Menu 16 confirms into subScreen 2 and menu 17 into subScreen 3.
						if ( GameCanvas.menuId == 16 )
						{
							GameCanvas.subScreen = 2 ;
							GameCanvas.setLoadMode( 12 ) ;
						}
						else
						{
							GameCanvas.subScreen = 3 ;
							GameCanvas.setLoadMode( 12 ) ;
						}

						GameCanvas.confirmMode = false ;
						break outer ;
					}

					case 26:
					{
						GameCanvas.activeNow = true ;
						GameCanvas.confirmMode = false ;
						GameCanvas.setLoadMode( 12 ) ;
						break ;
					}

					default:
						break ;
				}

				return ;
			}

			case 18:
			{
				switch ( keyCode )
				{
					case 25:
					{
						GameCanvas.clearScreen( 0 ) ;
						GameCanvas.exitRequested = true ;
						resetLevel( 1 ) ;
						break outer ;
					}

					case 26:
					{
						GameCanvas.loadSaveData() ;
						GameCanvas.clearScreen( 0 ) ;
						playScript( 5, true ) ;
						GameCanvas.loadSoundSet( 0 ) ;
						GameCanvas.gameSuspended = false ;
						GameCanvas.pendingLoad = true ;
						GameCanvas.autoPlay = true ;
						break ;
					}

					default:
						break ;
				}

				return ;
			}

			default:
				break ;
		}
	}


	/**
	 * Key 0 goes back one history step and key 1 acts on the highlighted row.
	 */
	static void handleSelect( int keyCode )
	{
		switch ( keyCode )
		{
			case 0:
			{
				// Captured before popHistory, so screen 6 compares against the mode shown before
				// going back.
				int prevState = GameCanvas.displayMode ;
				popHistory() ;

				switch ( GameCanvas.screenId )
				{
					case 3:
					{
						if ( ( GameCanvas.displayMode == 0 || GameCanvas.displayMode == 9 ) && GameCanvas.dataLoaded )
							GameCanvas.releaseData() ;

						if ( GameCanvas.displayMode == 0 )
							showTitleMenu( false ) ;
						else
							enterState( GameCanvas.displayMode, GameCanvas.menuLayout, false ) ;

						GameCanvas.restoreDefaults() ;
						GameCanvas.setNeedsRedraw() ;
						break ;
					}

					case 6:
					{
						if ( prevState == 9 )
						{
							resumeGame() ;
							break ;
						}

						GameCanvas.playResumed = true ;
						GameCanvas.stopMusic() ;
						refreshView() ;
						break ;
					}

					// Without gameSuspended set, data is released and the overlay closed only for the
					// mode that matches each screen: 10 for 103, 13 for 120.
					case 103:
					case 120:
					{
						if ( !GameCanvas.gameSuspended )
						{
							if ( GameCanvas.screenId == 103 && GameCanvas.displayMode == 10
									|| GameCanvas.screenId == 120 && GameCanvas.displayMode == 13 )
							{
								if ( GameCanvas.dataLoaded )
									GameCanvas.releaseData() ;

								showTitleMenu( false ) ;
							}

							GameCanvas.restoreDefaults() ;
							GameCanvas.setNeedsRedraw() ;
							break ;
						}

						pauseGame() ;
						break ;
					}

					default:
						break ;
				}

				GameCanvas.playSound( 21 ) ;
				return ;
			}

			case 1:
			{
				// The toggles are tested in order and the first match wins; only rows none of them
				// claim reach setMode(2).
				if ( isOptionTwoSelected() )
				{
					toggleMusic() ;
					return ;
				}

				if ( GameCanvas.isSpecialCursor() )
				{
					GameCanvas.toggleOption() ;
					return ;
				}

				if ( isOptionSevenSelected() )
				{
					toggleHints() ;
					return ;
				}

				if ( isOptionEightSelected() )
				{
					toggleOptionA( true ) ;
					return ;
				}

				if ( isOptionNineSelected() )
				{
					toggleOptionB( true ) ;
					return ;
				}

				// Item 34 keeps the current mode while cheatFlag is zero.
				if ( GameCanvas.menuItems[GameCanvas.menuId][GameCanvas.cursorIndex] == 34 && GameCanvas.cheatFlag == 0 )
					break ;

				setMode( 2 ) ;
				break ;
			}

			default:
				break ;
		}
	}

	/**
	 * Cursor placement applies only while inputMode is not 2.
	 */
	static void placeMenuCursor()
	{
		if ( GameCanvas.inputMode != 2 )
		{
			switch ( GameCanvas.menuId )
			{
				case 0:
				case 9:
				{
					if ( GameCanvas.previousScreen == 3 && !GameCanvas.pendingLoad )
					{
						GameCanvas.restoreDefaults() ;
					}

					break ;
				}

				case 2:
				case 3:
				case 5:
				case 10:
				{
					GameCanvas.setCursor( 1 ) ;
					return ;
				}

				case 4:
				case 16:
				case 17:
				{
					GameCanvas.setCursor( 0 ) ;
					return ;
				}

				case 13:
				{
					if ( GameCanvas.displayMode == 13 )
						GameCanvas.restoreCursor() ;

					Sprite2.dialogDone = false ;
					return ;
				}

				case 14:
				case 15:
				{
					GameCanvas.setCursor( 1 ) ;
					return ;
				}

				default:
					break ;
			}
		}
	}

	static void setMode( int newMode )
	{
		switch ( newMode )
		{
			case 1:
			{
				// Only mode 1 recomputes item widths, and it does so before inputMode changes.
				measureMenuHeight() ;
				break ;
			}
			default: break ;
		}
		GameCanvas.inputMode = newMode ;
	}


	static boolean isOptionTwoSelected()
	{
		if ( GameCanvas.menuId == 6 && GameCanvas.cursorIndex == 2 )
			return true ;

		return false ;
	}


	static boolean isOptionEightSelected()
	{
		if ( GameCanvas.menuId == 6 && GameCanvas.cursorIndex == 8 )
			return true ;

		return false ;
	}


	static boolean isOptionNineSelected()
	{
		if ( GameCanvas.menuId == 6 && GameCanvas.cursorIndex == 9 )
			return true ;

		return false ;
	}


	static void toggleOptionA( boolean manual )
	{
		// Bit 0 of optionFlags; the row shows item 74 while it is set and 75 while it is clear.
		GameCanvas.optionFlags ^= 1 ;
		GameCanvas.menuItems[GameCanvas.menuId][GameCanvas.cursorIndex] = 74 + ( ( GameCanvas.optionFlags & 1 ) != 0 ? 0 : 1 ) ;
		GameCanvas.setNeedsRedraw() ;
	}


	static void toggleOptionB( boolean manual )
	{
		// Bit 1 of optionFlags; the row shows item 76 while it is set and 77 while it is clear.
		GameCanvas.optionFlags ^= 2 ;
		GameCanvas.menuItems[GameCanvas.menuId][GameCanvas.cursorIndex] = 76 + ( ( GameCanvas.optionFlags & 2 ) != 0 ? 0 : 1 ) ;
		GameCanvas.setNeedsRedraw() ;
	}


	static void toggleMusic()
	{
		GameCanvas.musicEnabled = !GameCanvas.musicEnabled ;
		// The row shows item 30 while music is on and 31 while it is off.
		GameCanvas.menuItems[GameCanvas.menuId][GameCanvas.cursorIndex] = 30 + ( GameCanvas.musicEnabled ? 0 : 1 ) ;

		if ( GameCanvas.musicEnabled )
		{
			// Sound 3 plays while gameSuspended is set, as pauseGame leaves it, and sound 0 otherwise.
			if ( GameCanvas.gameSuspended )
				GameCanvas.playSound( 3 ) ;
			else
				GameCanvas.playSound( 0 ) ;
		}
		else
			GameCanvas.stopPlayback() ;

		GameCanvas.setNeedsRedraw() ;
	}

	static boolean isOptionSevenSelected()
	{
		if ( GameCanvas.menuId == 6 && GameCanvas.cursorIndex == 7 )
			return true ;

		return false ;
	}

	static void toggleHints()
	{
		Sprite2.showHints = !Sprite2.showHints ;
		// The row shows item 36 while hints are on and 37 while they are off.
		GameCanvas.menuItems[GameCanvas.menuId][GameCanvas.cursorIndex] = 36 + ( Sprite2.showHints ? 0 : 1 ) ;
		GameCanvas.setNeedsRedraw() ;
	}


	/**
	 * Pause the game
	 */
	static void pauseGame()
	{
		if ( GameCanvas.screenId == 6 )
		{
			// pausedDisplayMode is refreshed only when pausing from screen 6; resumeGame falls back to
			// it when history holds no game screen.
			GameCanvas.pausedDisplayMode = GameCanvas.displayMode ;
		}

		// gameSuspended marks the paused state; resumeGame clears it and the music toggle reads it.
		GameCanvas.gameSuspended = true ;
		GameCanvas.stopPlayback() ;

		enterState( 9, 2, true ) ;
	}

	private static void resumeGame()
	{
		GameCanvas.gameSuspended = false ;

		refreshView() ;

		// unwind the history back to the game screen
		int j ;
		// This makes at most historyDepth + 1 pops. j ends below zero once all of them are used,
		// even if the last one reached screen 6, so the fallback below can run then too.
		for ( j = GameCanvas.historyDepth ; GameCanvas.screenId != 6 && j >= 0 ; j-- )
		{
			popHistory() ;
		}

		if ( j < 0 )
		{
			// A negative pausedDisplayMode means no saved mode, so the game screen is reloaded instead.
			if ( GameCanvas.pausedDisplayMode >= 0 )
				changeState( 6, GameCanvas.pausedDisplayMode ) ;
			else
				GameCanvas.setLoadMode( 6 ) ;
		}

		setActiveSlot( 0 ) ;
		// Play is live again (the pause stopped it), so the key of event 24 is taken.
		GameCanvas.setRunning( true ) ;
		GameCanvas.playResumed = true ;

		if ( GameCanvas.inGame )
		{
			GameCanvas.menuOpen2 = true ;
		}

		if ( GameCanvas.isPaused )
		{
			GameCanvas.drawHud( GameCanvas.screenGraphics ) ;
		}
	}


	/**
	 * Measures text from start for length bytes and splits it into lines no wider than cellIdx and
	 * pages no taller than rowHeight. Per line, lineWidthsPx holds its width, lineEnds its end
	 * position and lineTallestFonts its tallest font. Per page, pageStarts holds its start position,
	 * pageFirstLines its first line, pageHeights its height and pageWidths its widest line. It returns
	 * the position where it stopped once layoutPage passes lastLine, or end.
	 */
	static int layoutText( Sprite3[] fonts, Sprite3 icons, byte[] rawData,
			int start, int length, int maxWidth, int rowHeight, int lastLine )
	{
		int end = start + length ;
		int lastSpace = 0 ;
		int widthAtSpace = 0 ;
		byte fontAtSpace = 0 ;
		byte phaseAtSpace = 0 ;
		byte lineFont = GameCanvas.baseFontIndex ;
		byte lineState = GameCanvas.textPalette ;
		byte linePhase = GameCanvas.textArgIndex ;
		int lineBreak = 0 ;
		int firstLine = 0 ;
		int fontHeight = GameCanvas.getLineHeight( fonts[GameCanvas.baseFontIndex] ) ;

		// Only a fresh layout seeds the first line and page; otherwise the arrays keep what an
		// earlier call built.
		if ( GameCanvas.layoutLine == 0 )
		{
			GameCanvas.lineWidthsPx[0] = 0 ;
			GameCanvas.pageStarts[0] = 0 ;
			GameCanvas.pageFirstLines[0] = 0 ;
			GameCanvas.pageFonts[0] = lineFont ;
			GameCanvas.pageArgIndices[0] = 0 ;
			GameCanvas.lineTallestFonts[0] = lineFont ;
			GameCanvas.pagePalettes[0] = lineState ;
			firstLine = 1 ;
		}

		// Each step moves charByteLength + 1 bytes, so pos + charByteLength is the last byte of
		// the current character.
		for ( int pos = start ; pos < end ; pos += GameCanvas.charByteLength( rawData, pos ) , pos++ )
		{
			int ch = GameCanvas.decodeChar( rawData, pos ) ;

			if ( ch > 32 )
			{
				if ( ch == 37 ) // format code
				{
					pos++ ;

					// optional repeat count in front of the format character
					int digit = rawData[pos] & 0xff ;

					int number = -1 ;

					// number stays -1 when no digits follow the percent sign, which tells 'n' to
					// measure its actual value.
					while ( digit >= '0' && digit <= '9' )
					{
						if ( number < 0 )
							number = 0 ;

						number = number * 10 + ( digit - '0' ) ;

						++pos ;
						digit = rawData[pos] & 0xff ;
					}

					// A count reserves that many digit-zero widths, using spacing[0] in place of
					// the zero's own spacing; "%3n" reserves three.
					for ( int j = 0 ; j < number ; j++ )
					{
						int zero = Sprite3.charMap['0'] & 0xff ;
						GameCanvas.lineWidthsPx[GameCanvas.layoutLine] += GameCanvas.charAdvance( fonts[GameCanvas.baseFontIndex], zero ) -
								fonts[GameCanvas.baseFontIndex].spacing[zero] + fonts[GameCanvas.baseFontIndex].spacing[0] ;
					}

					int code = rawData[pos] & 0xff ;

					if ( code == 'n' )
					{
						if ( number == -1 )
						{
							int count = GameCanvas.writeDigits( GameCanvas.textArgs[GameCanvas.textArgIndex], 10, -1 ) ;

							for ( int j = 0 ; j < count ; j++ )
							{
								code = GameCanvas.digitBuffer[j] >= Sprite3.charMap.length ? Sprite3.mapChar( GameCanvas.digitBuffer[j] )
										: 0xff & Sprite3.charMap[GameCanvas.digitBuffer[j]] ;
								GameCanvas.lineWidthsPx[GameCanvas.layoutLine] += GameCanvas.charAdvance( fonts[GameCanvas.baseFontIndex], code ) ;
							}
						}

						// Each 'n', 's' and index-less 'i' uses one argument, so textArgIndex must
						// advance even when nothing was measured.
						GameCanvas.textArgIndex++ ;
					}
					else if ( code == 's' )
					{
						for ( int j = 0 ; j < GameCanvas.labels[GameCanvas.textArgIndex].length() ; j++ )
						{
							char labelChar = GameCanvas.labels[GameCanvas.textArgIndex].charAt( j ) ;
							int mapped = labelChar >= Sprite3.charMap.length ? Sprite3.mapChar( labelChar )
									: 0xff & Sprite3.charMap[labelChar] ;
							GameCanvas.lineWidthsPx[GameCanvas.layoutLine] += GameCanvas.charAdvance( fonts[GameCanvas.baseFontIndex], mapped ) ;
						}

						GameCanvas.textArgIndex++ ;
					}
					else if ( code == 'i' ) // inline icon
					{
						int index ;

						// Digits after 'i' pick the icon frame directly; without them the next
						// argument is used.
						if ( ( pos + 1 ) < end && rawData[pos + 1] != 0xa && rawData[pos + 1] >= '0' && rawData[pos + 1] <= '9' )
						{
							pos++ ;
							index = rawData[pos] - '0' ;

							while ( ( ( pos + 1 ) < end ) && ( rawData[pos + 1] != 0xa ) && ( rawData[pos + 1] >= '0' ) && ( rawData[pos + 1] <= '9' ) )
							{
								pos++ ;
								index = ( index * 10 ) + rawData[pos] - '0' ;
							}
						}
						else
						{
							index = GameCanvas.textArgs[GameCanvas.textArgIndex] ;
							GameCanvas.textArgIndex++ ;
						}

						// An out-of-range icon, or no icon font, adds no width but still uses up
						// its argument.
						if ( icons != null && index < icons.partCount.length )
						{
							int[] offset = getDataSlot( icons, index ) ;
							GameCanvas.lineWidthsPx[GameCanvas.layoutLine] += offset[2] - offset[0] + fonts[GameCanvas.baseFontIndex].spacing[0] ;
						}
					}
					else if ( code == 'f' ) // font change
					{
						pos++ ;

						int font = rawData[pos] - '0' ;

						while ( ( ( pos + 1 ) < end ) && ( rawData[pos + 1] != 0xa ) && ( rawData[pos + 1] >= '0' ) && ( rawData[pos + 1] <= '9' ) )
						{
							pos++ ;
							font = ( font * 10 ) + rawData[pos] - '0' ;
						}

						if ( font < fonts.length )
						{
							fontHeight = GameCanvas.getLineHeight( fonts[font] ) ;

							// lineTallestFonts keeps the tallest font used on the line, and that font
							// sets the line's height at a page break.
							if ( fontHeight > GameCanvas.getLineHeight( fonts[GameCanvas.lineTallestFonts[GameCanvas.layoutLine]] ) )
								GameCanvas.lineTallestFonts[GameCanvas.layoutLine] = (byte) font ;

							GameCanvas.baseFontIndex = (byte) font ;
							// A font change resets the palette to 0.
							GameCanvas.textPalette = 0 ;
						}
					}
					else if ( code == 'p' ) // palette change
					{
						pos++ ;

						int palette = rawData[pos] - '0' ;

						while ( ( ( pos + 1 ) < end ) && ( rawData[pos + 1] != 0xa ) && ( rawData[pos + 1] >= '0' ) && ( rawData[pos + 1] <= '9' ) )
						{
							pos++ ;
							palette = ( palette * 10 ) + rawData[pos] - '0' ;
						}

						// A palette number at or above the font's paletteCount is ignored.
						if ( palette < fonts[GameCanvas.baseFontIndex].paletteCount )
							GameCanvas.textPalette = (byte) palette ;
					}
					else if ( code == 'j' ) // page break
					{
						pos++ ;
						GameCanvas.lineEnds[GameCanvas.layoutLine] = pos ;
						GameCanvas.lineWidthsPx[GameCanvas.layoutLine] = widthAtSpace ;
						GameCanvas.lineTallestFonts[GameCanvas.layoutLine] = fontAtSpace ;
						GameCanvas.textArgIndex = phaseAtSpace ;
						GameCanvas.lineWidthsPx[GameCanvas.layoutLine] -= fonts[GameCanvas.baseFontIndex].spacing[0] ;

						if ( firstLine != 0 )
							GameCanvas.pageHeights[GameCanvas.layoutPage] = fonts[GameCanvas.lineTallestFonts[GameCanvas.layoutLine]].heights[0]
									& 0xff ;
						else
							GameCanvas.pageHeights[GameCanvas.layoutPage] += GameCanvas.lineSpacing
									+ ( fonts[GameCanvas.lineTallestFonts[GameCanvas.layoutLine]].heights[0] & 0xff ) ;

						GameCanvas.growLineArrays() ;
						// The next page starts one byte after the 'j'.
						GameCanvas.pageStarts[GameCanvas.layoutPage] = GameCanvas.lineEnds[GameCanvas.layoutLine] + 1 ;
						GameCanvas.pageFirstLines[GameCanvas.layoutPage] = GameCanvas.layoutLine + 1 ;
						GameCanvas.pageArgIndices[GameCanvas.layoutPage] = GameCanvas.textArgIndex ;
						GameCanvas.pageFonts[GameCanvas.layoutPage] = GameCanvas.baseFontIndex ;
						GameCanvas.pagePalettes[GameCanvas.layoutPage] = GameCanvas.textPalette ;
						firstLine = 1 ;

						// A new line entry is opened only when text remains, so no empty line is
						// left at the end.
						if ( pos < ( end - 1 ) )
						{
							GameCanvas.growItemArrays() ;
							GameCanvas.lineWidthsPx[GameCanvas.layoutLine] = 0 ;
							GameCanvas.lineTallestFonts[GameCanvas.layoutLine] = GameCanvas.baseFontIndex ;
							lastSpace = 0 ;
						}

						if ( lastLine < GameCanvas.layoutPage )
							return pos ;

						lineFont = GameCanvas.baseFontIndex ;
						lineState = GameCanvas.textPalette ;
						linePhase = GameCanvas.textArgIndex ;
					}
					else if ( code == '%' )
					{
						// "%%" measures a literal percent sign.
						int mapped = code >= Sprite3.charMap.length ? Sprite3.mapChar( code ) : 0xff
								& Sprite3.charMap[code] ;
						GameCanvas.lineWidthsPx[GameCanvas.layoutLine] += GameCanvas.charAdvance( fonts[GameCanvas.baseFontIndex], mapped ) -
								fonts[GameCanvas.baseFontIndex].spacing[mapped] + fonts[GameCanvas.baseFontIndex].spacing[0] ;
					}
				}
				else
				{
					// A backslash followed by 'n' in the data breaks the line like a newline byte.
					if ( ch == '\\' && ( rawData[pos + 1] & 0xff ) == 'n' )
					{
						pos++ ;
						GameCanvas.lineEnds[GameCanvas.layoutLine] = pos ;
						lineBreak = 1 ;
					}
					else
					{
						int mapped = ch >= Sprite3.charMap.length ? Sprite3.mapChar( ch ) : 0xff
								& Sprite3.charMap[ch] ;
						GameCanvas.lineWidthsPx[GameCanvas.layoutLine] += GameCanvas.charAdvance(
								fonts[GameCanvas.baseFontIndex], mapped ) ;
					}
				}

				// too wide: go back to the last space and wrap there
				if ( GameCanvas.lineWidthsPx[GameCanvas.layoutLine] > maxWidth && lastSpace > 0 )
				{
					GameCanvas.lineEnds[GameCanvas.layoutLine] = lastSpace ;
					GameCanvas.lineWidthsPx[GameCanvas.layoutLine] = widthAtSpace ;
					GameCanvas.lineTallestFonts[GameCanvas.layoutLine] = fontAtSpace ;
					GameCanvas.textArgIndex = phaseAtSpace ;
					// The loop step then moves past the space, so the next line starts on the
					// following word.
					pos = lastSpace ;
					lineBreak = 1 ;
				}
			}
			else if ( ch == ' ' )
			{
				// State is saved before the space's own width is added, so a wrapped line does not
				// include the trailing space.
				lastSpace = pos ;
				widthAtSpace = GameCanvas.lineWidthsPx[GameCanvas.layoutLine] ;
				fontAtSpace = GameCanvas.lineTallestFonts[GameCanvas.layoutLine] ;
				phaseAtSpace = GameCanvas.textArgIndex ;
				GameCanvas.lineWidthsPx[GameCanvas.layoutLine] += GameCanvas.charAdvance( fonts[GameCanvas.baseFontIndex], ' ' ) + fonts[GameCanvas.baseFontIndex].spacing[0] ;
			}
			else if ( ch == '\n' )
			{
				GameCanvas.lineEnds[GameCanvas.layoutLine] = pos ;
				lineBreak = 1 ;
			}

			int step = GameCanvas.charByteLength( rawData, pos ) ;

			// Equality means this is the text's last character, so the final line is closed here.
			if ( ( pos + step ) == ( end - 1 ) )
			{
				GameCanvas.lineEnds[GameCanvas.layoutLine] = end ;
				lineBreak = 1 ;
			}

			if ( lineBreak != 0 )
			{
				// The gap after the last glyph is removed from the line width.
				GameCanvas.lineWidthsPx[GameCanvas.layoutLine] -= fonts[GameCanvas.baseFontIndex].spacing[0] ;

				if ( firstLine != 0 )
				{
					GameCanvas.pageHeights[GameCanvas.layoutPage] = fontHeight ;
					GameCanvas.pageWidths[GameCanvas.layoutPage] = GameCanvas.lineWidthsPx[GameCanvas.layoutLine] ;
					firstLine = 0 ;
				}
				else
				{
					// Each later line adds the line gap plus the current font height: with a
					// lineSpacing of 2 and fonts 10 high, two lines total 22.
					int added = ( GameCanvas.lineSpacing + fontHeight ) ;
					GameCanvas.pageHeights[GameCanvas.layoutPage] += added ;

					// page full: start a new page with this line
					if ( GameCanvas.pageHeights[GameCanvas.layoutPage] > rowHeight )
					{
						// The line that overflowed moves to a new page, which starts one byte
						// after the previous line's end and takes the font, palette and argument
						// index saved at the start of that line.
						GameCanvas.pageHeights[GameCanvas.layoutPage] -= added ;
						GameCanvas.growLineArrays() ;
						GameCanvas.pageStarts[GameCanvas.layoutPage] = GameCanvas.lineEnds[GameCanvas.layoutLine - 1] + 1 ;
						GameCanvas.pageFirstLines[GameCanvas.layoutPage] = GameCanvas.layoutLine ;
						GameCanvas.pageHeights[GameCanvas.layoutPage] = fontHeight ;
						GameCanvas.pageWidths[GameCanvas.layoutPage] = GameCanvas.lineWidthsPx[GameCanvas.layoutLine] ;
						GameCanvas.pageArgIndices[GameCanvas.layoutPage] = linePhase ;
						GameCanvas.pageFonts[GameCanvas.layoutPage] = lineFont ;
						GameCanvas.pagePalettes[GameCanvas.layoutPage] = lineState ;
					}
					else if ( GameCanvas.lineWidthsPx[GameCanvas.layoutLine] > GameCanvas.pageWidths[GameCanvas.layoutPage] )
					{
						GameCanvas.pageWidths[GameCanvas.layoutPage] = GameCanvas.lineWidthsPx[GameCanvas.layoutLine] ;
					}
				}

				if ( ( pos + step ) < ( end - 1 ) )
				{
					GameCanvas.growItemArrays() ;
					GameCanvas.lineWidthsPx[GameCanvas.layoutLine] = 0 ;
					GameCanvas.lineTallestFonts[GameCanvas.layoutLine] = GameCanvas.baseFontIndex ;
					lastSpace = 0 ;
				}

				if ( lastLine < GameCanvas.layoutPage )
					return pos ;

				lineFont = GameCanvas.baseFontIndex ;
				lineState = GameCanvas.textPalette ;
				linePhase = GameCanvas.textArgIndex ;
				lineBreak = 0 ;
			}
		}

		GameCanvas.growLineArrays() ;
		// The closing page entry marks end and points one past the last line.
		GameCanvas.pageStarts[GameCanvas.layoutPage] = end ;
		GameCanvas.pageFirstLines[GameCanvas.layoutPage] = GameCanvas.layoutLine + 1 ;
		return end ;
	}


    static void drawFormatted(Sprite3[] fonts, Sprite3 icons,byte[] textBuf, int startPos, int len,
                                     int startX, int startY) {
        // Text whose start lies outside 0 to 160 is not drawn at all.
        if (startY < 0 || startY > 160) return;
        int x = startX;
        int y = startY - fonts[GameCanvas.baseFontIndex].offsets[0];
        int lineH = GameCanvas.getLineHeight(fonts[GameCanvas.baseFontIndex]);
        int endPos = startPos + len;

        // The step adds charByteLength at the current i and then 1. Every branch below must
        // therefore leave i on the last byte it consumed, not one past it.
        for (int i = startPos; i < endPos; i += GameCanvas.charByteLength(textBuf, i), i++) {
            int ch;
            // Control bytes are ignored. Space and newline both advance by one space plus
            // spacing[0].
            if ((ch = GameCanvas.decodeChar(textBuf, i)) <= ' ') {
                if (ch == ' ' || ch == '\n') {
                    x += GameCanvas.charAdvance(fonts[GameCanvas.baseFontIndex],  ' ') + fonts[GameCanvas.baseFontIndex].spacing[0];
                }
                continue;
            }
            // The two-byte sequence backslash then 'n' returns x to startX, moves y down a line
            // and skips the 'n'.
            if (ch == '\\' && (textBuf[i + 1] & 0xFF) == 110) {
                x = startX; y += lineH; i++ ; continue;
            }

            int code;
            if (ch == '%') {
                i++;
                code = textBuf[i] & 0xFF;
                // -1 means no width digits followed the '%'.
                int count = -1;
                while (code >= '0' && code <= '9') {
                    if (count < 0) count = 0;
                    count = count * 10 + (code - '0');
                    code = textBuf[++i] & 0xFF;
                }
                if (code == 'i') {
                    int frameIdx;
                    if (i + 1 < endPos && textBuf[i + 1] != '\n'
                            && textBuf[i + 1] >= '0' && textBuf[i + 1] <= '9') {
                        i++;
                        frameIdx = textBuf[i] - '0';
                        while (i + 1 < endPos && textBuf[i + 1] != '\n'
                                && textBuf[i + 1] >= '0' && textBuf[i + 1] <= '9') {
                            frameIdx = frameIdx * 10 + textBuf[++i] - '0';
                        }
                    } else {
                        // Without inline digits, the next textArgs value is used and the argument
                        // index advances.
                        frameIdx = GameCanvas.textArgs[GameCanvas.textArgIndex++];
                    }
                    // Nothing is drawn or advanced without a source sprite or for an out-of-range
                    // frame.
                    if (icons != null && frameIdx < icons.partCount.length) {
                        icons.paintFrame( frameIdx, x, y, 0);
                        int[] attrs = getDataSlot(icons, frameIdx);
                        x += attrs[2] - attrs[0]
                                + fonts[GameCanvas.baseFontIndex].spacing[0];
                    }
                } else if (code == 'p') {
                    i++;
                    int palette = textBuf[i] - '0';
                    while (i + 1 < endPos && textBuf[i + 1] != '\n'
                            && textBuf[i + 1] >= '0' && textBuf[i + 1] <= '9') {
                        palette = palette * 10 + textBuf[++i] - '0';
                    }
                    // Out-of-range layers are ignored.
                    if (palette < fonts[GameCanvas.baseFontIndex].paletteCount) {
                        fonts[GameCanvas.baseFontIndex].selectFrame(palette); }
                } else if (code == 's') {
                    for (int k = 0; k < GameCanvas.labels[GameCanvas.textArgIndex].length(); k++) {
                        char c = GameCanvas.labels[GameCanvas.textArgIndex].charAt(k);
                        int gi = c >= Sprite3.charMap.length ? Sprite3.mapChar(c)
                                : (Sprite3.charMap[c] & 0xFF);
                        fonts[GameCanvas.baseFontIndex].paintFrame( gi, x, y, 0);
                        x += GameCanvas.charAdvance(fonts[GameCanvas.baseFontIndex],  gi);
                    }
                    // %s and %n each consume one argument index, shared with %i.
                    GameCanvas.textArgIndex++;
                } else if (code == 'n') {
                    int numChars = GameCanvas.writeDigits(GameCanvas.textArgs[GameCanvas.textArgIndex], 10, count);
                    for (int k = 0; k < numChars; k++) {
                        // A '0' digit is drawn only once count has dropped to 1 or below; the
                        // first non-zero digit sets count to 0 so every later digit draws. x
                        // always advances. Example: width 3 and digits "005" draw only the 5, and
                        // "000" draws only the last 0. With no width (count -1), every digit is
                        // drawn.
                        if (GameCanvas.digitBuffer[k] != '0') count = 0;
                        code = GameCanvas.digitBuffer[k] >= Sprite3.charMap.length ? Sprite3.mapChar(GameCanvas.digitBuffer[k])
                                : (Sprite3.charMap[GameCanvas.digitBuffer[k]] & 0xFF);
                        if (count <= 1) {
                            fonts[GameCanvas.baseFontIndex].paintFrame( code, x, y, 0);
                        }
                        x += GameCanvas.charAdvance(fonts[GameCanvas.baseFontIndex],  code);
                        count--;
                    }
                    GameCanvas.textArgIndex++;
                } else if (code == 'f') {
                    i++;
                    int idx = textBuf[i] - '0';
                    while (i + 1 < endPos && textBuf[i + 1] != '\n'
                            && textBuf[i + 1] >= '0' && textBuf[i + 1] <= '9') {
                        idx = idx * 10 + textBuf[++i] - '0';
                    }
                    if (idx < fonts.length) {
                        // Changing font shifts y by the difference in line height, which keeps the
                        // bottoms of lines aligned.
                        y += lineH - GameCanvas.getLineHeight(fonts[idx]);
                        // The font choice stays in the static field after this call; render resets
                        // it.
                        GameCanvas.baseFontIndex = (byte) idx;
                        fonts[idx].selectFrame(0);
                    }
                    lineH = GameCanvas.getLineHeight(fonts[GameCanvas.baseFontIndex]);
                } else if (code == 'j') {
                    // %j skips one byte. Unknown codes consume only the code byte.
                    i++;
                } else if (code == '%') {
                    int gi = code >= Sprite3.charMap.length ? Sprite3.mapChar(code)
                            : (Sprite3.charMap[code] & 0xFF);
                    fonts[GameCanvas.baseFontIndex].drawGlyphEx( 0, gi, x, y, 0);
                    x += GameCanvas.charAdvance(fonts[GameCanvas.baseFontIndex],  gi)
                            - fonts[GameCanvas.baseFontIndex].spacing[gi]
                            + fonts[GameCanvas.baseFontIndex].spacing[0];
                }
                continue;
            }

            int gi = ch >= Sprite3.charMap.length ? Sprite3.mapChar(ch)
                    : (Sprite3.charMap[ch] & 0xFF);
            fonts[GameCanvas.baseFontIndex].paintFrame( gi, x, y, 0);
            x += GameCanvas.charAdvance(fonts[GameCanvas.baseFontIndex],  gi);
        }
    }

    static void render(Graphics graphics, Sprite3[] sprites, Sprite3 srcSprite, int rowIndex, int colIndex, int combatantIdx, int viewportX, int viewportY, int viewportWidth) {
        int offset = GameCanvas.textOffset(rowIndex, colIndex);
        int len = GameCanvas.textLength(rowIndex, colIndex, offset);
        GameCanvas.layoutLine = 0;
        GameCanvas.textArgIndex = 0;
        GameCanvas.baseFontIndex = (byte)combatantIdx;
        GameCanvas.layoutPage = 0;
        GameCanvas.cachedRow = rowIndex;
        GameCanvas.cachedCol = colIndex;
        GameCanvas.lineSpacing = sprites[combatantIdx].getStage();
        GameCanvas.textPalette = 0;
        GameCanvas.resetCursor();
        // The static text state is reset first, so argument indexes and the font start fresh for
        // each cell.
        GameCanvas.drawCursor(graphics, sprites, null, GameCanvas.textTables[rowIndex], offset, len, viewportX, viewportY, viewportWidth);
    }

    private static void clearUnusedImages(byte[][] map, Sprite3 sprite, int layer) {
        for(int imageIdx = 0; imageIdx < sprite.moduleCount; ++imageIdx) {
            if((sprite.paletteFlags[layer] & 2) != 0 && sprite.images[layer][imageIdx] != null) {
                int notFound = 1;
                search:
                for(int row = 0; row < map.length; ++row) {
                    for(int col = 0; col < map[0].length; ++col) {
                        int cell = map[row][col] & 65535;
                        for(int t = sprite.firstPart[cell]; t < (sprite.firstPart[cell] & 65535) + (sprite.partCount[cell] & 255); ++t) {
                            // The image index is built the same way as in prepareTiles. The first
                            // tile that uses the image ends the whole scan through the labelled
                            // break.
                            if((sprite.partModules[t] & 255 | (sprite.tileFlags[t] & 255 & 192) << 2) == imageIdx) {
                                notFound = 0;
                                break search;
                            }
                        }
                    }
                }

                if(notFound != 0) {
                    if((sprite.paletteFlags[layer] & 2) != 0) {
                        sprite.images[layer][imageIdx] = null;
                    }
                    else {
                        ((Object[]) null)[imageIdx] = null;
                    }
                }
            }
            else if((sprite.paletteFlags[layer] & 4) != 0) {
            }
        }
    }

    private static void prepareTiles(byte[][] map, Sprite3 sprite, int layer, int unused) {
        boolean[] loaded = new boolean[sprite.firstPart.length];
        int i;
        for(i = 0; i < loaded.length; ++i) {
            loaded[i] = false;
        }

        if(sprite.images == null) {
            sprite.images = new Image[sprite.paletteCount][];
            // Flag 2 marks the layer as built here, which is the flag clearUnusedImages requires
            // before it drops images.
            sprite.paletteFlags[layer] = 2;
        }

        if(sprite.images[layer] == null) {
            sprite.images[layer] = new Image[sprite.moduleCount];
        }

        for(i = 0; i < map.length; ++i) {
            for(int col = 0; col < map[0].length; ++col) {
                int cell = map[i][col] & 65535;
                // loaded is indexed by cell value, so a cell's tile range is loaded once however
                // often the cell appears in the map.
                if(!loaded[cell]) {
                    for(int t = sprite.firstPart[cell]; t < (sprite.firstPart[cell] & 65535) + (sprite.partCount[cell] & 255); ++t) {
                        // low 8 bits from the tile id, bits 8-9 from the top two flag bits
                        int imageIdx = sprite.partModules[t] & 255 | (sprite.tileFlags[t] & 255 & 192) << 2;
                        // Only empty slots are loaded; images already present are kept.
                        if(sprite.images[layer][imageIdx] == null) {
                            sprite.loadGlyph(imageIdx, layer, 2);
                        }
                    }

                    loaded[cell] = true;
                }
            }
        }
    }

    static void drawTileMap(byte[][] map, Sprite3 tset, int x1, int y1, int x2, int y2, int wrapX, int wrapY) {
        if(x1 != x2 && y1 != y2) {
            int firstCol = x1 / 9;
            int firstRow = y1 / 9;
            // x2 and y2 are exclusive. Example: x2 = 18 gives lastCol 1, and x2 = 19 gives lastCol
            // 2. An empty range on either axis draws nothing.
            int lastCol = x2 % 9 == 0 ? x2 / 9 - 1 : x2 / 9;
            int lastRow = y2 % 9 == 0 ? y2 / 9 - 1 : y2 / 9;
            // map.length is the column count and map[0].length the row count. Without wrapping,
            // the last index is clamped to the map.
            if(wrapX == 0 && lastCol >= map.length) {
                lastCol = map.length - 1;
            }

            if(wrapY == 0 && lastRow >= map[0].length) {
                lastRow = map[0].length - 1;
            }

            int bgWidth = GameCanvas.background.getWidth();
            int bgHeight = GameCanvas.background.getHeight();
            int mapW = map.length;
            int mapH = map[0].length;
            for(int row = firstRow; row <= lastRow; ++row) {
                for(int col = firstCol; col <= lastCol; ++col) {
                    int py = row * 9;
                    int px = col * 9;
                    // dx and dy measure how far the tile lies outside the window drawn last frame.
                    // A tile is redrawn only if it lies wholly outside that window on either axis,
                    // or if lastX is negative, which forces every tile.
                    int dx = px > GameCanvas.lastX ? px - GameCanvas.lastX : GameCanvas.lastX + GameCanvas.drawnWidthPx - px - 9;
                    int dy = py > GameCanvas.lastY ? py - GameCanvas.lastY : GameCanvas.lastY + GameCanvas.drawnHeightPx - py - 9;

                    if((GameCanvas.lastX < 0 || dy >= GameCanvas.drawnHeightPx || dx >= GameCanvas.drawnWidthPx)
                            && col >= 0 && row >= 0) {
                        int srcCol = wrapX == 1 ? col % mapW : col;
                        int srcRow = wrapY == 1 ? row % mapH : row;
                        // The map is indexed [column][row]. The back buffer is addressed modulo
                        // the background size, so it wraps instead of being scrolled.
                        tset.drawAt( GameCanvas.backBuffer, map[srcCol][srcRow] & 65535, px % bgWidth, py % bgHeight, 0);
                    }
                }
            }
        }
    }

    static void updateCamera() {
        if (GameCanvas.loadingLevel && GameCanvas.screenId != 2) return;
        if (GameCanvas.cameraTracked()) return;
        if (GameCanvas.cameraTarget == null) {
            GameCanvas.cameraTarget = GameCanvas.player;
        }
        if (GameCanvas.cameraTarget == null) return;

        int maxPanOffsetH = 311296;
        int scrollSpeedH = 0;
        int maxPanOffsetV = 393216;
        int scrollSpeedV = 0;
        // This is last frame's raw target, because cameraX was stored with both offsets already
        // subtracted.
        int oldOffH = GameCanvas.cameraX + (GameCanvas.panOffsetX + GameCanvas.cameraOffX);
        int oldOffV = GameCanvas.cameraY + (GameCanvas.panOffsetY + GameCanvas.cameraOffY);
        // 1048576 is 64 << 14 and 1310720 is 80 << 14, so the sprite centre sits at the middle of
        // a 128 by 160 view.
        GameCanvas.cameraX = GameCanvas.cameraTarget.sprite.posX - 1048576;
        GameCanvas.cameraY = GameCanvas.cameraTarget.sprite.posY - 1310720;
        int scrollRateH = 10376;
        int scrollRateV = 13107;
        int elapsed = (int)GameCanvas.frameTime;
        camera:
        switch (GameCanvas.cameraState) {
            case 0:
                // These two pairs cancel, so cameraX and cameraY keep the raw target.
                GameCanvas.cameraX -= GameCanvas.cameraOffX;
                GameCanvas.cameraY -= GameCanvas.cameraOffY;
                GameCanvas.cameraX += GameCanvas.cameraOffX;
                GameCanvas.cameraY += GameCanvas.cameraOffY;
                // The target's movement since last frame is added to the offset, so the view does
                // not jump with it. The offset is then eased toward targetOffH below, which pulls
                // the view after the target.
                GameCanvas.panOffsetX += GameCanvas.cameraX - oldOffH;
                GameCanvas.panOffsetY += GameCanvas.cameraY - oldOffV;
                // Outside the window 0 <= cameraMoveElapsed < cameraMoveTime, the speed equals the whole offset,
                // so the offset reaches its target in one step. Inside it, the speed is the
                // remaining distance spread over the remaining time.
                if (GameCanvas.cameraMoveElapsed < 0 || GameCanvas.cameraMoveElapsed >= GameCanvas.cameraMoveTime) {
                    scrollSpeedH = abs(GameCanvas.panOffsetX);
                    scrollSpeedV = abs(GameCanvas.panOffsetY);
                } else {
                    int delta = GameCanvas.cameraMoveTime - GameCanvas.cameraMoveElapsed;
                    // Clamped to at least 1 to avoid division by zero.
                    if (delta <= 0) delta = 1;
                    int scaled;
                    // Shifting right by 14 before multiplying by elapsed keeps the product small.
                    // Above 131071, scaled << 14 would pass 2^31 and overflow, so larger values
                    // divide first and then shift, giving up the low bits. Example: scaled 200000
                    // becomes 200000 / delta << 14.
                    if ((scaled = (abs(GameCanvas.scrollX - GameCanvas.cameraX
                            + GameCanvas.cameraOffX) >> 14) * elapsed) > 131071)
                        scrollSpeedH = scaled / delta << 14;
                    else
                        scrollSpeedH = (scaled << 14) / delta;
                    if ((scaled = (abs(GameCanvas.scrollY - GameCanvas.cameraY
                            + GameCanvas.cameraOffY) >> 14) * elapsed) > 131071)
                        scrollSpeedV = scaled / delta << 14;
                    else
                        scrollSpeedV = (scaled << 14) / delta;
                }
                GameCanvas.cameraMoveElapsed += elapsed;
                // State 1 begins once both offsets are zero or the time runs out.
                if (GameCanvas.panOffsetX != 0 || GameCanvas.panOffsetY != 0) {
                    if (GameCanvas.cameraMoveElapsed < GameCanvas.cameraMoveTime) break;
                }
                GameCanvas.setCameraState(1);
                break;
            case 1:
                if (GameCanvas.cameraTarget != GameCanvas.player) {
                    GameCanvas.panOffsetX = 0;
                    GameCanvas.panOffsetY = 0;
                } else {
                    switch (Sprite2.cameraMode) {
                        case 3:
                            // pad mode 3 pans the camera directly with the keys
                            if ((Sprite2.playerFacing & 1028) != 0) {
                                // Rates are per 70 units of frameTime. 13107 is about 0.8 px and
                                // 10376 about 0.63 px in 14-bit fixed point. The offset is clamped
                                // to plus or minus the maximum.
                                if (abs(GameCanvas.panOffsetY += elapsed * 13107 / 70) > maxPanOffsetV)
                                    GameCanvas.panOffsetY = maxPanOffsetV;
                            } else if ((Sprite2.playerFacing & 2304) != 0) {
                                if (abs(GameCanvas.panOffsetY -= elapsed * 13107 / 70) > maxPanOffsetV)
                                    GameCanvas.panOffsetY = -maxPanOffsetV;
                            } else {
                                scrollSpeedV = elapsed * 13107 / 70;
                            }
                            if ((Sprite2.playerFacing & 8256) != 0) {
                                if (abs(GameCanvas.panOffsetX -= elapsed * 10376 / 70) > maxPanOffsetH)
                                    GameCanvas.panOffsetX = -maxPanOffsetH;
                                // Leaving through the label skips the rate lines below, so only
                                // the speeds set in this branch apply.
                                break camera;
                            }
                            if ((Sprite2.playerFacing & 4112) != 0) {
                                if (abs(GameCanvas.panOffsetX += elapsed * 10376 / 70) > maxPanOffsetH)
                                    GameCanvas.panOffsetX = maxPanOffsetH;
                                break camera;
                            }
                            scrollSpeedH = elapsed * 10376 / 70;
                            break camera;
                        case 6:
                        case 7:
                            // 31129 is about 1.9 px per 70 units, for both axes.
                            scrollRateH = (scrollRateV = 31129);
                            break;
                        default:
                            break;
                    }
                    scrollSpeedV = scrollRateV * elapsed / 70;
                    scrollSpeedH = scrollRateH * elapsed / 70;
                }
                break;
        }
        // Held keys bias the view by about 8 px vertically and 6 px horizontally (131072 is 8 <<
        // 14, 98304 is 6 << 14).
        int targetOffV = 0;
        if (GameCanvas.cameraTarget == GameCanvas.player) {
            if ((Sprite2.playerFacing & 2304) != 0) {
                targetOffV = -130912;
            } else if ((Sprite2.playerFacing & 1028) != 0) {
                targetOffV = 131072;
            }
        }
        int targetOffH = 0;
        if (GameCanvas.cameraTarget == GameCanvas.player) {
            if ((Sprite2.playerFacing & 8256) != 0) {
                targetOffH = -98176;
            } else if ((Sprite2.playerFacing & 4112) != 0) {
                targetOffH = 98304;
            }
        }
        // Each offset moves toward its target by at most one speed step and never overshoots it.
        if (GameCanvas.panOffsetY > targetOffV) {
            GameCanvas.panOffsetY = GameCanvas.panOffsetY - scrollSpeedV > targetOffV
                    ? GameCanvas.panOffsetY - scrollSpeedV : targetOffV;
        }
        if (GameCanvas.panOffsetY < targetOffV) {
            GameCanvas.panOffsetY = GameCanvas.panOffsetY + scrollSpeedV < targetOffV
                    ? GameCanvas.panOffsetY + scrollSpeedV : targetOffV;
        }
        if (GameCanvas.panOffsetX > targetOffH) {
            GameCanvas.panOffsetX = GameCanvas.panOffsetX - scrollSpeedH > targetOffH
                    ? GameCanvas.panOffsetX - scrollSpeedH : targetOffH;
        }
        if (GameCanvas.panOffsetX < targetOffH) {
            GameCanvas.panOffsetX = GameCanvas.panOffsetX + scrollSpeedH < targetOffH
                    ? GameCanvas.panOffsetX + scrollSpeedH : targetOffH;
        }
        GameCanvas.cameraX -= GameCanvas.panOffsetX + GameCanvas.cameraOffX;
        GameCanvas.cameraY -= GameCanvas.panOffsetY + GameCanvas.cameraOffY;
        if (GameCanvas.wrapModeX() == 0) {
            if (GameCanvas.cameraX < 0) GameCanvas.cameraX = 0;
            // Shift binds looser than minus, so this is (mapWidth - 128) << 14, the right edge of
            // a 128 px view. The right clamp runs after the left one, so a map narrower than 128
            // px leaves cameraX negative.
            if (GameCanvas.cameraX + 2097152 > Camera.getMapWidth() << 14)
                GameCanvas.cameraX = Camera.getMapWidth() - 128 << 14;
        }
        if (GameCanvas.wrapModeY() == 0) {
            if (GameCanvas.cameraY < 0) GameCanvas.cameraY = 0;
            if (GameCanvas.cameraY + 2621440 > Camera.getMapHeight() << 14)
                GameCanvas.cameraY = Camera.getMapHeight() - 160 << 14;
        }
    }

    // Returns GameCanvas.layoutRect, reused as the output array.
    static int[] computeLayout(int a, int b, int wx, int wy,
                                        int ww, int wh, int pw, int ph, int flag) {
        // A zero total is treated as full (1 of 1), which also avoids division by zero. b is
        // capped at a.
        if(a == 0) {
            a = 1;
            b = 1;
        }
        if(b > a) b = a;
        // Example: ww 100, pw 2, a 4, b 1 gives an inner width of 96 and w = 24.
        int w = (ww - (pw << 1)) * b / a;
        int h = wh - (ph << 1);
        // A non-zero fill never rounds down to an invisible bar. The vertical height computed
        // below has no such minimum.
        if(w == 0 && b > 0) w = 1;
        int x = wx + pw;
        int y = wy + ph;
        // Bit 1 right-aligns a horizontal fill. Bits 2 and 4 fill vertically at full width, and
        // bit 4 anchors the fill at the bottom.
        if((flag & 1) != 0) {
            x += (ww - (pw << 1)) - w;
        } else if((flag & 6) != 0) {
            w = ww - (pw << 1);
            h = h * b / a;
            if((flag & 4) != 0) {
                y += (wh - (ph << 1)) - h;
            }
        }

        // The same shared array is returned on every call, so a caller must read or copy it before
        // the next call.
        GameCanvas.layoutRect[0] = x;
        GameCanvas.layoutRect[1] = y;
        GameCanvas.layoutRect[2] = w;
        GameCanvas.layoutRect[3] = h;
        GameCanvas.layoutRect[4] = 0;
        GameCanvas.layoutRect[5] = 0;
        GameCanvas.layoutRect[6] = 0;
        GameCanvas.layoutRect[7] = 0;
        return GameCanvas.layoutRect;
    }

    static void startAction(int action) {
        GameCanvas.activeSlotData[0] = action;
        // -1 means no action. It is stored before the return so updateAction sees it.
        if(GameCanvas.activeSlotData[0] == -1) return;
        Sprite3 sprite = GameCanvas.sprites[8];
        Sprite marker = GameCanvas.markers[4 + GameCanvas.activeSlot];
        byte[] record = sprite.readRecord( GameCanvas.activeSlotData[2], mapActionIndex(0));
        int recX = record[0] & 255;
        int recY = record[1] & 255;
        int recH = record[3] & 255;
        int screenBottom = 2621440;
        int frameIdx = marker.sequence;
        frameIdx = sprite.sequenceStart[frameIdx] + marker.frame;
        int frameOffX = sprite.offsetX[frameIdx];
        int frameOffY = sprite.offsetY[frameIdx];
        marker.setPosition(0, 0);
        switch(GameCanvas.activeSlotData[0]) {
            case 0: {
                marker.setSequence(0);
                return;
            }
            case 1: {
                applyAction();
                return;
            }
            case 2: {
                // Path from the record point, shifted by the frame offset, to x 0 at the bottom.
                // screenBottom is 160 << 14, and recH raises the end point by the record height.
                GameCanvas.activeSlotData[3] = recX + frameOffX << 14;
                GameCanvas.activeSlotData[4] = recY + frameOffY << 14;
                recH <<= 14;
                // Slots 5 and 6 hold the whole offset to the end point. updateAction adds them
                // scaled by frameTime.
                GameCanvas.activeSlotData[5] = -GameCanvas.activeSlotData[3];
                GameCanvas.activeSlotData[6] = screenBottom - recH - GameCanvas.activeSlotData[4];
                return;
            }
            case 3: {
                // Path from x 0 at the bottom to the record point.
                recH <<= 14;
                GameCanvas.activeSlotData[3] = 0;
                GameCanvas.activeSlotData[4] = screenBottom - recH;
                recX = recX + frameOffX << 14;
                recY = recY + frameOffY << 14;
                GameCanvas.activeSlotData[5] = recX - GameCanvas.activeSlotData[3];
                GameCanvas.activeSlotData[6] = recY - GameCanvas.activeSlotData[4];
                return;
            }
            case 4: {
                marker.setSequence(4);
                return;
            }
            case 5: {
                // Path from the record point to the saved point in slots 7 and 8.
                GameCanvas.activeSlotData[3] = recX + frameOffX << 14;
                GameCanvas.activeSlotData[4] = recY + frameOffY << 14;
                GameCanvas.activeSlotData[5] = GameCanvas.activeSlotData[7] - GameCanvas.activeSlotData[3];
                GameCanvas.activeSlotData[6] = GameCanvas.activeSlotData[8] - GameCanvas.activeSlotData[4];
                return;
            }
            case 6: {
                // Path from the saved point to the record point.
                GameCanvas.activeSlotData[3] = GameCanvas.activeSlotData[7];
                GameCanvas.activeSlotData[4] = GameCanvas.activeSlotData[8];
                recX = recX + frameOffX << 14;
                recY = recY + frameOffY << 14;
                GameCanvas.activeSlotData[5] = recX - GameCanvas.activeSlotData[3];
                GameCanvas.activeSlotData[6] = recY - GameCanvas.activeSlotData[4];
                return;
            }
            case 7: {
                marker.setSequence(3);
                return;
            }
            default: return;
        }
    }

    static boolean updateAction() {
        // Both key words lose bit 32 on every call, even when no action is running.
        GameCanvas.keysHeld = GameCanvas.keysHeld & -33;
        GameCanvas.keyState = GameCanvas.keyState & -33;
        boolean done = true;
        GameCanvas.setNeedsRedraw();
        if(GameCanvas.activeSlotData[0] == -1) {
            return done;
        }

        done = false;
        Sprite3 sprite = GameCanvas.sprites[8];
        Sprite marker = GameCanvas.markers[4 + GameCanvas.activeSlot];
        int frameIdx = marker.sequence;
        frameIdx = sprite.sequenceStart[frameIdx] + marker.frame;
        int frameOffX = sprite.offsetX[frameIdx];
        int frameOffY = sprite.offsetY[frameIdx];
        byte[] record = sprite.readRecord( GameCanvas.activeSlotData[2], mapActionIndex(0));
        int recX = record[0] & 255;
        int recY = record[1] & 255;
        int recH = record[3] & 255;
        int screenBottom = 2621440;
        // The marker is advanced before the switch, so isEnded reflects this frame.
        GameCanvas.markers[4 + GameCanvas.activeSlot].update();
        switch(GameCanvas.activeSlotData[0]) {
            case 0: {
                if(marker.isEnded()) {
                    if(GameCanvas.activeSlotData[2] == 21) {
                        // startAction changes activeSlotData[0], so the next call runs the new action.
                        startAction(4);
                    }
                    else {
                        startAction(1);
                    }
                }

                break;
            }
            case 1: {
                GameCanvas.actionReady = true;
                if(GameCanvas.messageBoxClosed) {
                    Sprite2.inputPending = true;
                }

                switch(GameCanvas.activeSlotData[2]) {
                    case 12: {
                        startAction(2);
                        break;
                    }
                    case 13: {
                        startAction(7);
                        break;
                    }
                    default: break;
                }

                break;
            }
            case 2: {
                GameCanvas.activeSlotData[3] += GameCanvas.activeSlotData[5] * ((int)GameCanvas.frameTime);
                GameCanvas.activeSlotData[4] += GameCanvas.activeSlotData[6] * ((int)GameCanvas.frameTime);
                recH <<= 14;
                if(GameCanvas.activeSlotData[4] >= screenBottom - recH) {
                    GameCanvas.activeSlotData[4] = screenBottom - recH;
                    GameCanvas.activeSlotData[3] = 0;
                    done = true;
                }

                break;
            }
            case 3: 
            case 6: {
                GameCanvas.activeSlotData[3] += GameCanvas.activeSlotData[5] * ((int)GameCanvas.frameTime);
                GameCanvas.activeSlotData[4] += GameCanvas.activeSlotData[6] * ((int)GameCanvas.frameTime);
                // The target is recomputed every frame from the marker's current frame offset.
                recX = recX + frameOffX << 14;
                recY = recY + frameOffY << 14;
                // Each axis snaps to its target and stops once reached or passed. An axis with a
                // zero offset counts as finished from the start. The next action begins only when
                // both axes have stopped.
                if((GameCanvas.activeSlotData[6] > 0 && GameCanvas.activeSlotData[4] >= recY) || (GameCanvas.activeSlotData[6] < 0 && GameCanvas.activeSlotData[4] <= recY)) {
                    GameCanvas.activeSlotData[4] = recY;
                    GameCanvas.activeSlotData[6] = 0;
                }

                if((GameCanvas.activeSlotData[5] > 0 && GameCanvas.activeSlotData[3] >= recX) || (GameCanvas.activeSlotData[5] < 0 && GameCanvas.activeSlotData[3] <= recX)) {
                    GameCanvas.activeSlotData[3] = recX;
                    GameCanvas.activeSlotData[5] = 0;
                }

                if(GameCanvas.activeSlotData[5] != 0 || GameCanvas.activeSlotData[6] != 0) {
                    break;
                }

                switch(GameCanvas.activeSlotData[2]) {
                    case 12: {
                        startAction(7);
                        break;
                    }
                    case 14: {
                        startAction(1);
                        break;
                    }
                    default: {
                        done = true;
                        break;
                    }
                }

                break;
            }
            case 4: {
                // Bit 32 of keyState was already cleared at the top of this method, so of mask
                // 16416 only bit 16384 can still match here.
                if((GameCanvas.keyState & 16416) != 0) {
                    GameCanvas.playSound(20);
                    done = true;
                }

                break;
            }
            case 5: {
                GameCanvas.activeSlotData[3] += GameCanvas.activeSlotData[5] * ((int)GameCanvas.frameTime);
                GameCanvas.activeSlotData[4] += GameCanvas.activeSlotData[6] * ((int)GameCanvas.frameTime);
                if((GameCanvas.activeSlotData[6] > 0 && GameCanvas.activeSlotData[4] >= GameCanvas.activeSlotData[8]) || (GameCanvas.activeSlotData[6] < 0 && GameCanvas.activeSlotData[4] <= GameCanvas.activeSlotData[8])) {
                    GameCanvas.activeSlotData[4] = GameCanvas.activeSlotData[8];
                    GameCanvas.activeSlotData[6] = 0;
                }

                if((GameCanvas.activeSlotData[5] > 0 && GameCanvas.activeSlotData[3] >= GameCanvas.activeSlotData[7]) || (GameCanvas.activeSlotData[5] < 0 && GameCanvas.activeSlotData[3] <= GameCanvas.activeSlotData[7])) {
                    GameCanvas.activeSlotData[3] = GameCanvas.activeSlotData[7];
                    GameCanvas.activeSlotData[5] = 0;
                }

                if(GameCanvas.activeSlotData[5] != 0 || GameCanvas.activeSlotData[6] != 0) {
                    break;
                }

                done = true;
                break;
            }
            case 7: {
                if(marker.isEnded()) {
                    done = true;
                }

                break;
            }
            default: break;
        }

        return done;
    }

    // Prepares the text panel: fonts, text reference, optional icon sheet and theme
    static void openTextPanel(Sprite3[] fonts, int gridX, int textTable, int textEntry, Sprite3 projectileSprite, Sprite3 iconSheet, int themeId) {
        // Any theme outside 0, 3, 9, 12 and -1 is forced to 8. -1 means no theme and skips the
        // characterInfo lookup below.
        if (themeId != 0 && themeId != 3 && themeId != 9 && themeId != 12 && themeId != -1)
            themeId = 8;
        Sprite2.dialogDone = false;
        GameCanvas.canvasReady = false;
        GameCanvas.panelFonts = fonts;
        GameCanvas.panelFont = 0;
        GameCanvas.panelTextTable = textTable;
        GameCanvas.panelTextEntry = textEntry;
        GameCanvas.focusSprite = null;
        GameCanvas.panelPage = 0;
        GameCanvas.panelIconSheet = iconSheet;
        GameCanvas.dialogTheme = themeId;
        GameCanvas.panelPace = 2;
        GameCanvas.moveDone = false;
        GameCanvas.redraw = true;
        GameCanvas.pageFrameCount = 0;
        GameCanvas.panelState = 1;
        GameCanvas.textBoxFlags = 0;
        if (GameCanvas.dialogTheme != -1) {
            // Column 2 of the theme row selects pacing. 1 halves panelPace (2 to 1), 2 doubles it
            // (2 to 4), and 3 sets bit 16 and allocates the timer once.
            switch (GameCanvas.characterInfo[GameCanvas.dialogTheme][2]) {
                case 1:
                    GameCanvas.panelPace >>= 1;
                    break;
                case 2:
                    GameCanvas.panelPace <<= 1;
                    break;
                case 3:
                    GameCanvas.textBoxFlags |= 16;
                    if (GameCanvas.panelTimer == -1)
                        GameCanvas.panelTimer = GameCanvas.allocTimer();
                    break;
                default:
                    break;
            }
        }
        GameCanvas.panelTextHeight = GameCanvas.layoutText(fonts, null, textTable, textEntry, 0, 120, 160, 0);
        // Text height is clamped to 18..24 px.
        if (GameCanvas.panelTextHeight > 24)
            GameCanvas.panelTextHeight = 24;
        else if (GameCanvas.panelTextHeight < 18)
            GameCanvas.panelTextHeight = 18;
        // Margin is at least 3 px whatever the sign of the sprite value.
        int marginY = 3 + abs(getVarValue(GameCanvas.sprites[5], 2, 0));
        GameCanvas.markers[1].setSequence(2);
        int markerY = 160 - marginY;
        GameCanvas.markers[1].setPosition(128, markerY);
        fonts[0].setStage(4);
        updateMarker();
    }

    // Per-frame update of the text panel; returns true when the panel is finished
    static boolean updateTextPanel() {
        boolean flag = false;
        updateMarker();
        switch (GameCanvas.panelState) {
            case 1:
                // The panel closes only when the cell at the current row, column and layer is not
                // clear.
                if (GameCanvas.reachedTarget) {
                    if (!Sprite2.isClear(GameCanvas.entities[GameCanvas.currentMap][GameCanvas.currentRoom][GameCanvas.cellLayer])) {
                        GameCanvas.playResumed = true;
                        flag = true;
                    }
                } else if (GameCanvas.panelCountdown > 0) {
                    GameCanvas.panelCountdown -= GameCanvas.frameTime;
                    if (GameCanvas.panelCountdown <= 0) {
                        if (!GameCanvas.onLastPage) {
                            GameCanvas.pageFrameCount = 0;
                            GameCanvas.panelPage++;
                            GameCanvas.moveDone = false;
                        } else
                            GameCanvas.panelState = 2;
                    }
                } else if ((GameCanvas.keyState & 0x4020) != 0) {
                    if (GameCanvas.alertMode == 1)
                        GameCanvas.resetKeys(15);
                    GameCanvas.playSound(20);
                    if (!GameCanvas.moveDone) {
                        GameCanvas.moveDone = true;
                        GameCanvas.restartTimer(GameCanvas.panelTimer);
                    } else {
                        GameCanvas.pageFrameCount = 0;
                        if (!GameCanvas.onLastPage) {
                            GameCanvas.panelPage++;
                            GameCanvas.moveDone = false;
                        } else {
                            GameCanvas.panelState = 2;
                            GameCanvas.panelPage = 0;
                            GameCanvas.moveDone = false;
                            GameCanvas.redraw = true;
                        }
                    }
                }
                GameCanvas.markers[1].update();
                // Counts frames since the page started; reset to 0 whenever a page turns.
                GameCanvas.pageFrameCount++;
                break;
            case 2:
                flag = true;
                GameCanvas.focusObject = null;
                GameCanvas.playResumed = true;
                break;
            default:
                break;
        }
        if (flag) {
            // Keys are kept when the target was reached or while alertMode is 1.
            if (!GameCanvas.reachedTarget && GameCanvas.alertMode != 1)
                GameCanvas.resetKeys(0);
            GameCanvas.reachedTarget = false;
        }
        // Sprite2.dialogDone always mirrors the return value.
        Sprite2.dialogDone = flag;
        return flag;
    }

    // Draws the text panel with its title bar and the continue marker
    static void paintPanel(Graphics graphics) {
        if (GameCanvas.panelFonts != null) {
            int marginY = 1 + abs(getVarValue(GameCanvas.sprites[5], 2, 0));
            // For panelTextHeight 24 the panel is 24+13 = 37 px tall. With a margin of 1 that gives
            // baseY = 160-37-1 = 122.
            int panelHeight = GameCanvas.panelTextHeight + 8 + 5;
            int baseY = 160 - panelHeight - marginY;
            int lift = 0;
            int extraHeight = 0;
            if (GameCanvas.flashDisabled)
                GameCanvas.alertMode = 0;
            if (GameCanvas.alertMode == 1) {
                if (GameCanvas.soundPending) {
                    GameCanvas.playSound(3);
                    GameCanvas.soundPending = false;
                }
                int fullY = baseY;
                // While alertMode is 1 the panel rises to half its Y. lift is the distance moved:
                // baseY 122 becomes 61, lift 61, and the marker is drawn at 155-61 = 94.
                baseY >>= 1;
                lift = fullY - baseY;
                extraHeight = marginY;
            }
            int textY = baseY + 4 + 5;
            int titleY = baseY - 8;
            if (GameCanvas.alertMode == 1) {
                // flashing background
                if (GameCanvas.flashTimer-- > 0)
                    graphics.setColor(6577);
                else {
                    GameCanvas.flashTimer = 3;
                    graphics.setColor(0);
                }
            } else
                graphics.setColor(0);
            Sprite3.fillRect(graphics, 0, baseY, 128, panelHeight + extraHeight);
            graphics.setColor(0);
            Sprite3.fillRect(graphics, 0, 160 - marginY, 128, marginY);
            boolean target = hasTarget();
            if (GameCanvas.alertMode != 1) {
                graphics.setColor(6577);
                Sprite3.fillRect(graphics, 0, titleY, 128, 14);
            }
            int titleTable = -1;
            int titleIndex = -1;
            if (target) {
                titleTable = GameCanvas.panelTextTable;
                titleIndex = GameCanvas.panelTextEntry;
            } else if (GameCanvas.dialogTheme >= 0) {
                titleTable = 9;
                titleIndex = GameCanvas.characterInfo[GameCanvas.dialogTheme][1];
            }
            if (titleTable >= 0 && titleIndex >= 0 && GameCanvas.alertMode != 1) {
                int iconWidth = 0;
                if (GameCanvas.dialogTheme >= 0) {
                    int icon = GameCanvas.characterInfo[GameCanvas.dialogTheme][0];
                    // The icon is drawn only when the overlay sheet has frames for it. Its width
                    // pushes the title text right by width + 7.
                    if (GameCanvas.panelIconSheet != null && GameCanvas.panelIconSheet.countOf(icon) > 0) {
                        int[] iconBounds = getDataSlot(GameCanvas.panelIconSheet, icon);
                        iconWidth = iconBounds[2] - iconBounds[0];
                        GameCanvas.sprites[7].drawAt(graphics, icon, 4, titleY, 0);
                    }
                }
                GameCanvas.panelFonts[GameCanvas.panelFont].selectFrame(0);
                GameCanvas.panelFonts[0].selectFrame(0);
                GameCanvas.panelFonts[0].setStage(4);
                GameCanvas.setDrawFlags(8);
                Camera.drawTextPage(graphics, GameCanvas.panelFonts, GameCanvas.focusSprite, titleTable, titleIndex, 0, iconWidth + 7, titleY + 2, 124, 8, 0, 4);
                GameCanvas.canvasReady = true;
                GameCanvas.setDrawFlags(0);
            }
            int[] markerBounds = GameCanvas.markers[1].renderBuffer();
            int markerWidth = markerBounds[2] - markerBounds[0];
            GameCanvas.panelFonts[GameCanvas.panelFont].setStage(4);
            if (GameCanvas.panelState == 1) {
                if (GameCanvas.redraw)
                    GameCanvas.redraw = false;
                // Bit 2 is always set, so moveDone is always true after this draw. Bit 1 carries
                // drawTextPage's result and becomes onLastPage.
                int result = 2 | (Camera.drawTextPage(graphics, GameCanvas.panelFonts, GameCanvas.focusSprite, GameCanvas.panelTextTable, GameCanvas.panelTextEntry, GameCanvas.panelFont, 4, textY, 120 - markerWidth, GameCanvas.panelTextHeight, GameCanvas.panelPage,
                        GameCanvas.alertMode != 1 ? 4 : 1) ? 1 : 0);
                GameCanvas.onLastPage = (result & 1) != 0;
                GameCanvas.moveDone = (result & 2) != 0;
                if (!GameCanvas.reachedTarget && GameCanvas.panelCountdown <= 0) {
                    GameCanvas.markers[1].setPosX(64);
                    GameCanvas.markers[1].setPosY(155 - lift);
                    GameCanvas.markers[1].paint(graphics);
                }
            }
        }
        // Drawn every call, even when no scene sprites are set.
        GameCanvas.sprites[5].drawAt(graphics, 2, 4, 160, 0);
    }

    // Advances the slide-in / hold / slide-out banner; returns true while it is active
    static boolean updateTimers() {
        if (GameCanvas.bannerState[0] != 0) {
            int elapsed = GameCanvas.getFrameTime();
            switch (GameCanvas.bannerState[0]) {
                case 1:
                    // bannerState[2] is a 14-bit fixed-point x offset moving at 150 px per 1000 time
                    // units. For elapsed 20: 20*2457600/1000 = 49152, which is 3 px. The int
                    // product stays in range only for elapsed up to 873.
                    GameCanvas.bannerState[2] += (elapsed * (150 << 14)) / 1000;
                    // Slide-in ends at offset 0. A hold timer then starts, and after 1000 units
                    // the banner slides back out (state 3).
                    if (GameCanvas.bannerState[2] >= 0) {
                        GameCanvas.bannerState[2] = 0;
                        GameCanvas.bannerState[0] = 2;
                        // A timer left from an earlier run is freed before a new one is taken.
                        if (GameCanvas.bannerState[3] >= 0)
                            GameCanvas.freeTimer(GameCanvas.bannerState[3]);
                        GameCanvas.bannerState[3] = GameCanvas.allocTimer();
                    }
                    break;
                case 2:
                    if (GameCanvas.isTimerPaused(GameCanvas.bannerState[3]))
                        GameCanvas.pauseTimer(GameCanvas.bannerState[3]);
                    if (GameCanvas.timerExpired(GameCanvas.bannerState[3], 1000)) {
                        if (GameCanvas.bannerState[3] >= 0) {
                            GameCanvas.freeTimer(GameCanvas.bannerState[3]);
                            GameCanvas.bannerState[3] = -1;
                        }
                        GameCanvas.bannerState[0] = 3;
                    }
                    break;
                case 3:
                    GameCanvas.bannerState[2] -= (elapsed * (150 << 14)) / 1000;
                    // Slide-out stops once the banner's full width is past the left edge, at
                    // -bannerState[1] in fixed point.
                    int limit = (0 - GameCanvas.bannerState[1]) << 14;
                    if (GameCanvas.bannerState[2] <= limit) {
                        GameCanvas.bannerState[2] = limit;
                        GameCanvas.bannerState[0] = 0;
                    }
                    break;
                default:
                    break;
            }
        }
        boolean ongoing = false;
        if (GameCanvas.bannerState[0] != 0)
            ongoing = true;
        return ongoing;
    }

    // Update the selection / highlight marker
    private static void updateMarker() {
        if (GameCanvas.focusObject != null) {
            int seq = 4;
            if (GameCanvas.focusObject.type == 1 || GameCanvas.focusObject.type == 2) {
                if (GameCanvas.focusObject.data[15] == 1)
                    seq = 6;
            }
            // setSequence is called only on a change of sequence; otherwise the current one is
            // advanced a step.
            if (GameCanvas.markers[7].sequence != seq)
                GameCanvas.markers[7].setSequence(seq);
            else
                GameCanvas.markers[7].update();
        }
    }

    // Draw the selection marker next to the focused object
    static void paintMarker(Graphics graphics) {
        if (GameCanvas.focusObject != null && GameCanvas.focusObject.sprite != null) {
            // Positions are in 14-bit fixed point, the same units as the camera.
            GameCanvas.markers[7].posX = GameCanvas.focusObject.sprite.posX - GameCanvas.cameraX;
            GameCanvas.markers[7].posY = GameCanvas.focusObject.sprite.posY - GameCanvas.cameraY;
            if (GameCanvas.focusObject.type == 1 || GameCanvas.focusObject.type == 2) {
                if (GameCanvas.focusObject.data[15] == 1) {
                    Sprite3 sheet = GameCanvas.focusObject.sprite.sheet;
                    int index = sheet.sequenceStart[GameCanvas.focusObject.sprite.sequence] + GameCanvas.focusObject.sprite.frame;
                    byte flag = sheet.flags[index];
                    int[] dim = getDataSlot(sheet, sheet.frameIndex[index]);
                    // mirrored frame: shift by its width
                    if ((flag & 1) != 0)
                        GameCanvas.markers[7].posX += dim[2] - dim[0] << 14;
                }
            }
            GameCanvas.markers[7].paint(graphics);
        }
    }

    // True when the panel state is 4 or higher and a text index is set
    static boolean hasTarget() {
        // States below 4 never count as having a target.
        if (GameCanvas.panelState >= 4 && GameCanvas.panelTextEntry >= 0) {
            return true;
        }
        return false;
    }

    // Per-frame input handling of the text panel
    private static boolean handleInput() {
        // While messageBoxClosed is set, input is skipped and true is returned.
        if (GameCanvas.messageBoxClosed) {
            return true;
        }
        boolean retval = false;
        switch (GameCanvas.panelState) {
            case 1:
                GameCanvas.markers[1].update();
                // Page counts other than 0 and 10 advance without waiting for a key.
                if (GameCanvas.pageCount != 0 && GameCanvas.pageCount != 10) {
                    GameCanvas.isPaused = false;
                    if (GameCanvas.onLastPage) {
                        if (GameCanvas.menuX2 == GameCanvas.animPhase) {
                            GameCanvas.animStepC = 6;
                        }
                        // With bit 2 set, the first pass only sets moveDone; the next pass acts.
                        if ((GameCanvas.textBoxFlags & 2) != 0 && !GameCanvas.moveDone) {
                            GameCanvas.moveDone = true;
                            break;
                        }
                        retval = true;
                        GameCanvas.messageBoxClosed = true;
                        GameCanvas.levelDone = true;
                        GameCanvas.resetKeys(1);
                        Sprite2.dialogDone = true;
                        break;
                    }
                    if ((GameCanvas.textBoxFlags & 2) != 0 && !GameCanvas.moveDone) {
                        GameCanvas.moveDone = true;
                        break;
                    }
                    GameCanvas.panelPage++;
                    GameCanvas.textBoxFlags |= 8;
                    GameCanvas.moveDone = false;
                    break;
                }
                if ((GameCanvas.keyState & 0x4020) != 0) {
                    GameCanvas.playSound(20);
                    GameCanvas.isPaused = false;
                    if (GameCanvas.onLastPage) {
                        if (GameCanvas.menuX2 == GameCanvas.animPhase) {
                            GameCanvas.animStepC = 6;
                        }
                        if ((GameCanvas.textBoxFlags & 2) != 0 && !GameCanvas.moveDone) {
                            GameCanvas.moveDone = true;
                            break;
                        }
                        retval = true;
                        GameCanvas.messageBoxClosed = true;
                        GameCanvas.levelDone = true;
                        GameCanvas.resetKeys(1);
                        Sprite2.dialogDone = true;
                        break;
                    }
                    if ((GameCanvas.textBoxFlags & 2) != 0 && !GameCanvas.moveDone) {
                        GameCanvas.moveDone = true;
                        break;
                    }
                    GameCanvas.panelPage++;
                    GameCanvas.textBoxFlags |= 8;
                    GameCanvas.moveDone = false;
                }
                break;
            default:
                break;
        }
        return retval;
    }

    // Draw the full-screen text menu
    static void paintMenu(Graphics graphics) {
        // The subtraction binds before the shift. For messageBoxHeight 100: (60>>1)+3 = 33.
        int x = (160 - GameCanvas.messageBoxHeight >> 1) + 3;
        GameCanvas.isPaused = true;
        GameCanvas.drawPanel(GameCanvas.screenGraphics, 113, 148, 110, 15);
        switch (GameCanvas.panelState) {
            case 1:
                GameCanvas.fontSheets[GameCanvas.panelFont].setStage(7);
                Sprite3.setClip(graphics, 0, 18, 128, 130);
                GameCanvas.drawMessageBox(graphics, GameCanvas.panelFont, GameCanvas.panelTextTable, GameCanvas.panelTextEntry, 12, x, 103, GameCanvas.messageBoxHeight, -771745742, 11261695, 1, GameCanvas.textBoxFlags);
                GameCanvas.fontSheets[GameCanvas.panelFont].setStage(4);
                GameCanvas.setDrawFlags(0);
                GameCanvas.markers[1].setPosition(113 + 2,
                    x + GameCanvas.messageBoxHeight + GameCanvas.getLineHeight(GameCanvas.fontSheets[GameCanvas.panelFont]) + (GameCanvas.fontSheets[GameCanvas.panelFont].getHeight() << 1) + 3);
                // The continue marker shows only when waiting for a key (page count 0 or 10).
                if (GameCanvas.pageCount == 0 || GameCanvas.pageCount == 10)
                    GameCanvas.markers[1].paint(graphics);
                break;
            default:
                break;
        }
    }

    // Start sliding the player's value (data[7]) by a difficulty-scaled delta
    private static void adjustScroll(int delta) {
        // Integer division runs before the difficulty multiply. For delta 50 and difficulty 2:
        // 50*-30/100 = -15, times 2 = -30, so step = 20. Each level removes about 30% of delta,
        // truncated toward zero.
        int step = delta + delta * -30 / 100 * GameCanvas.difficulty;
        if (!GameCanvas.sliding) {
            GameCanvas.slideTarget = GameCanvas.player.data[7] + step;
        } else {
            GameCanvas.slideTarget += step;
        }
        // The target value is clamped to 0..200.
        if (GameCanvas.slideTarget > 200) {
            GameCanvas.slideTarget = 200;
        } else if (GameCanvas.slideTarget < 0) {
            GameCanvas.slideTarget = 0;
        }
        // Rate in 14-bit fixed point per time unit. For step 20: (20<<14)/2000 = 163.
        // animateScroll adds frameTime*rate*15 each frame, so the whole step takes about 2000/15 ≈
        // 133 time units.
        GameCanvas.slideRate = (abs(step) << 14) / 2000;
        GameCanvas.slideValue = GameCanvas.player.data[7] << 14;
        if (step < 0)
            GameCanvas.slideRate = -GameCanvas.slideRate;
        GameCanvas.healthSliding = true;
        GameCanvas.sliding = true;
    }

    // Animate the slide started by adjustScroll; returns true when nothing was sliding
    private static boolean animateScroll() {
        boolean flag = false;
        if (GameCanvas.sliding) {
            // Long arithmetic keeps frameTime*rate*15 from overflowing int before the sum is
            // stored back.
            long delta = GameCanvas.frameTime;
            delta *= GameCanvas.slideRate;
            long newValue = GameCanvas.slideValue;
            newValue += (delta * 15);
            GameCanvas.slideValue = (int) newValue;
            GameCanvas.player.data[7] = GameCanvas.slideValue >> 14;
            if (GameCanvas.slideRate > 0) {
                // Stops exactly on the target so an overshoot in the last frame is discarded.
                if (GameCanvas.player.data[7] >= GameCanvas.slideTarget) {
                    GameCanvas.player.data[7] = GameCanvas.slideTarget;
                    GameCanvas.sliding = false;
                }
            } else if (GameCanvas.player.data[7] <= GameCanvas.slideTarget) {
                GameCanvas.player.data[7] = GameCanvas.slideTarget;
                GameCanvas.sliding = false;
            }
        } else
            flag = true;
        if (flag || !GameCanvas.sliding) {
            GameCanvas.healthSliding = false;
            GameCanvas.sliding = false;
        }
        return flag;
    }

    // Fill an area by repeating a tile
    static void paintClippedTiles(Graphics graphics, Sprite3 tiles, int frame, int srcX, int srcY, int srcWidth, int srcHeight, int fillAmount, int x, int y, int layoutWidth, int layoutHeight, int style1, int style2, int style3) {
        computeLayout(200, fillAmount, x, y, layoutWidth, layoutHeight, 0, 0, 16);
        if (tiles != null) {
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipW = graphics.getClipWidth();
            int clipH = graphics.getClipHeight();
            Sprite3.clipRect(graphics, GameCanvas.layoutRect[0], GameCanvas.layoutRect[1], GameCanvas.layoutRect[2], GameCanvas.layoutRect[3]);
            tiles.selectFrame(0);
            int[] tileBounds = getDataSlot(tiles, frame);
            int tileWidth = tileBounds[2] - tileBounds[0];
            // Tiles start at x and repeat across layoutRect[2] px. A zero-width frame would never
            // advance offset.
            for (int offset = 0; offset < GameCanvas.layoutRect[2]; offset += tileWidth) {
                tiles.drawAt(graphics, frame, x + offset, y, 0);
            }
            // The caller's clip is restored after drawing.
            Sprite3.setClip(graphics, clipX, clipY, clipW, clipH);
        }
    }

    // Start the pop-up banner transition
    static void startTransition() {
        // Only starts from idle (0) or sliding out (3). A call while sliding in or holding does
        // nothing.
        if (GameCanvas.bannerState[0] == 0 || GameCanvas.bannerState[0] == 3) {
            GameCanvas.bannerState[0] = 1;
            int[] capBounds = getDataSlot(GameCanvas.sprites[12], 4);
            // The subtraction binds before the shift, so this is twice the cap width. The text
            // width is added next to give the full banner width.
            GameCanvas.bannerState[1] = capBounds[2] - capBounds[0] << 1;
            GameCanvas.setTabStop(0, 99);
            GameCanvas.setTabStop(1, 99);
            GameCanvas.bannerState[1] += GameCanvas.textWidth(GameCanvas.fontSheets[0], 0, 26);
            // The banner starts one full width left of the screen, in 14-bit fixed point.
            GameCanvas.bannerState[2] = 0 - GameCanvas.bannerState[1] << 14;
        }
    }

    // Draw the pop-up banner transition
    static void paintTransition(Graphics graphics) {
        if (GameCanvas.bannerState[0] != 0) {
            int[] capBounds = getDataSlot(GameCanvas.sprites[12], 4);
            int capWidth = capBounds[2] - capBounds[0];
            int capHeight = capBounds[3] - capBounds[1];
            // Width between the two caps. It is negative if the banner is narrower than both caps.
            int middleWidth = GameCanvas.bannerState[1] - (capWidth << 1);
            int[] fillBounds = getDataSlot(GameCanvas.sprites[12], 5);
            int fillWidth = fillBounds[2] - fillBounds[0];
            int left = GameCanvas.bannerState[2] >> 14;
            GameCanvas.sprites[12].drawAt(graphics, 4, left, 53, 0);
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            Sprite3.clipRect(graphics, left + capWidth, 53, middleWidth, capHeight);
            // One extra fill tile covers the remainder; the clip trims it. For middle 50 and fill
            // 16, 4 tiles span 64 px, cut to 50.
            for (int i = 0; i < middleWidth / fillWidth + 1; i++) {
                GameCanvas.sprites[12].drawAt(graphics, 5, left + capWidth + i * fillWidth, 53, 0);
            }
            Sprite3.setClip(graphics, clipX, clipY, clipWidth, clipHeight);
            GameCanvas.sprites[12].drawAt(graphics, 6, left + GameCanvas.bannerState[1] - capWidth, 53, 0);
            GameCanvas.fontSheets[0].selectFrame(0);
            // Text is centred horizontally on the banner and vertically on the caps.
            int centerX = left + (GameCanvas.bannerState[1] >> 1);
            render(graphics, GameCanvas.fontSheets, null, 0, 26, 0, centerX, 53 + (capHeight >> 1), 3);
        }
    }

    // Select the active action slot
    static void setActiveSlot(int slot) {
        GameCanvas.activeSlot = slot;
        GameCanvas.activeSlotData = GameCanvas.actionSlots[slot];
    }

    // Assign an action to the active slot
    static void setAction(int actionId, int actionType) {
        // Slot n uses marker 4+n.
        Sprite marker = GameCanvas.markers[4 + GameCanvas.activeSlot];
        GameCanvas.activeSlotData[1] = actionId;
        GameCanvas.activeSlotData[2] = actionType;
        switch (actionType) {
            case 12:
                startAction(0);
                break;
            case 13:
                marker.setSequence(1);
                startAction(6);
                return;
            default:
                break;
        }
    }

    // Set the marker sequence for the action in progress
    private static void applyAction() {
        Sprite marker = GameCanvas.markers[4 + GameCanvas.activeSlot];
        switch (GameCanvas.activeSlotData[2]) {
            case 14:
            case 19:
                marker.setSequence(2);
                break;
            default:
                marker.setSequence(1);
                break;
        }
    }

    // Update the action marker
    static void tickAction() {
        if (GameCanvas.activeSlotData[0] == 1) {
            applyAction();
        }
    }

    // Graphic element index for some actions
    private static int mapActionIndex(int part) {
        // Types 12, 13, 14, 19 and 22 map parts 0..2 to themselves. Type 21 maps 1 to 1 and 2 to
        // 0. Everything else gives 0.
        int index = 0;
        switch (GameCanvas.activeSlotData[2]) {
            case 14:
            case 12:
            case 19:
            case 13:
            case 22:
                switch (part) {
                    case 0:
                        index = 0;
                        break;
                    case 1:
                        index = 1;
                        break;
                    case 2:
                        index = 2;
                        break;
                    default:
                        break;
                }
                break;
            case 21:
                switch (part) {
                    case 1:
                        index = 1;
                        break;
                    case 2:
                        index = 0;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        return index;
    }

    // Draw the action effect
    static void paintAction(Graphics graphics) {
        byte[] sequence;
        int left = 35;
        int top = 20;
        // -1 in activeSlotData[0] means no action to draw.
        if (GameCanvas.activeSlotData[0] != -1) {
            Sprite3 sheet = GameCanvas.sprites[8];
            GameCanvas.setDrawFlags(8);
            GameCanvas.fontSheets[0].selectFrame(0);
            switch (GameCanvas.activeSlotData[2]) {
                case 12:
                case 13:
                case 14:
                case 19:
                    sequence = sheet.readRecord(GameCanvas.activeSlotData[2], mapActionIndex(1));
                    // Frame bytes are read unsigned (0..255) before the offsets are applied.
                    left = (sequence[0] & 0xFF) - 20;
                    top = (sequence[1] & 0xFF) + 35;
                    byte textIndex = GameCanvas.unitTable[GameCanvas.activeSlotData[1]][5];
                    Sprite3.setClip(graphics, 0, 17, 128, 30);
                    Camera.drawTextPage(graphics, GameCanvas.fontSheets, null, 13, textIndex, 0, left, top, (sequence[2] & 0xFF) + 50, (sequence[3] & 0xFF) + 120, 0, 20);
                    break;
                default:
                    break;
            }
            GameCanvas.setDrawFlags(0);
        }
    }

    // Reset the menu state and rebuild the menu list if it was closed
    static void resetPending() {
        if (GameCanvas.menuState == -1) {
            GameCanvas.menuState = 0;
            GameCanvas.menuSelection = -1;
            GameCanvas.menuScroll = 0;
            GameCanvas.pendingFlag = false;
            GameCanvas.buildMenuList();
        }
    }

    // Force a garbage-collection cycle
    static void pauseAndCollect() {
        System.gc();
        // The pause gives the collector time to run. Interruption is ignored.
        try {
            Thread.sleep(100L);
        } catch (Exception ignored) {
        }
    }

    // Write a 16-bit value little-endian at offset; returns the next offset
    static int writeShort(byte[] data, int offset, short value) {
        // Low byte first: 0x1234 is written as 34 12, and offset+2 is returned.
        int pos = offset;
        pos++;
        data[pos - 1] = (byte) (value & 0xFF);
        pos++;
        data[pos - 1] = (byte) ((value >>> 8) & 0xFF);
        return pos;
    }

    // Write a 32-bit value little-endian at offset; returns the next offset
    static int writeInt(byte[] data, int offset, int value) {
        int pos = offset;
        pos++;
        data[pos - 1] = (byte) (value & 0xFF);
        pos++;
        data[pos - 1] = (byte) ((value >>> 8) & 0xFF);
        pos++;
        data[pos - 1] = (byte) ((value >>> 16) & 0xFF);
        pos++;
        data[pos - 1] = (byte) ((value >>> 24) & 0xFF);
        return pos;
    }

    // Read a 16-bit little-endian value at offset
    static short readShort(byte[] data, int offset) {
        int low = data[offset] & 0xFF;
        int high = (data[offset + 1] & 0xFF) << 8;
        // The cast sign-extends bit 15, so bytes FF FF read back as -1.
        return (short) (low | high);
    }

    // Read a 32-bit little-endian value at offset
    static int readInt(byte[] data, int offset) {
        int pos = offset;
        pos++;
        int value = data[pos - 1] & 0xFF;
        pos++;
        value |= (data[pos - 1] & 0xFF) << 8;
        pos++;
        value |= (data[pos - 1] & 0xFF) << 16;
        pos++;
        // The top byte is not masked after the shift, so its high bit becomes the sign.
        value |= (data[pos - 1] & 0xFF) << 24;
        return value;
    }

    // Linear congruential generator; returns the upper 16 bits of the new seed
    static int nextRandom() {
        // The seed wraps modulo 2^32 through int overflow. The unsigned shift returns the top 16
        // bits, 0..65535, leaving out the short-period low bits.
        return (GameCanvas.seed = 1664525 * GameCanvas.seed + 1013904223) >>> 16;
    }

    /**
     * Integer.MIN_VALUE comes back unchanged and negative.
     */
    static int abs(int value) {
        if (value > 0) return value;
        return -value;
    }

    // Intersection of two rectangles given by position and size
    static boolean rectsIntersect(int ax, int ay, int aWidth, int aHeight, int bx, int by, int bWidth, int bHeight) {
        int maxY = bHeight + by;
        // Edges are inclusive, so rectangles that only touch count as intersecting.
        if ((maxY >= ay) && (ay + aHeight >= by) && (bx + bWidth >= ax) && (ax + aWidth >= bx))
            return true;
        return false;
    }

    // Intersection of two rectangles given by their edges
    static boolean rectContains(int aLeft, int aTop, int aRight, int aBottom, int bLeft, int bTop, int bRight, int bBottom) {
        // Edges are inclusive here too.
        if ((bBottom >= aTop) && (aBottom >= bTop) && (bRight >= aLeft) && (aRight >= bLeft)) {
            return true;
        }
        return false;
    }

    // Does the given actor overlap the on-screen viewport
    static boolean isOnScreen(Sprite2 actor) {
        if (actor != null && actor.sprite != null) {
            if (actor.sprite.sheet != null) {
                boolean visible = false;
                if (actor.type == 9 && Sprite2.hasExtraBounds(actor)) {
                    Sprite2.computeBounds(actor);
                    visible = GameCanvas.isRectVisible(GameCanvas.boundsBuf);
                }
                return visible | GameCanvas.isVisible(actor.sprite);
            }
            // Without a sheet the box comes from data. Type -256 is centred, sized data[0] by
            // data[1]. Type 16 extends right and down by data[5] and data[6]. Other types
            // are a single point.
            int[] bounds = GameCanvas.boundsBuf;
            bounds[0] = bounds[2] = actor.sprite.posX >> 14;
            bounds[1] = bounds[3] = actor.sprite.posY >> 14;
            switch (actor.type) {
                case -256:
                    bounds[0] -= actor.data[0] >> 1;
                    bounds[1] -= actor.data[1] >> 1;
                    bounds[2] += actor.data[0] >> 1;
                    bounds[3] += actor.data[1] >> 1;
                    break;
                case 16:
                    bounds[2] += actor.data[5];
                    bounds[3] += actor.data[6];
                    break;
                default:
                    break;
            }
            return rectsIntersect(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1],
                    GameCanvas.cameraX >> 14, GameCanvas.cameraY >> 14, 128, 160);
        }
        return false;
    }

    // Squared distance between two points
    static int distanceSquared(int x1, int y1, int x2, int y2) {
        long dx = x1 - x2;
        long dy = y1 - y2;
        // Long avoids overflow of the squares, but a sum above Integer.MAX_VALUE wraps when cast
        // back.
        return (int) ((dx * dx) + (dy * dy));
    }

    // Squared pixel distance between two actors
    static int actorDistanceSquared(Sprite2 first, Sprite2 second) {
        // A null actor gives 0. Both sprites must be non-null.
        return ((first != null) && (second != null)) ? distanceSquared(first.sprite.posX >> 14, first.sprite.posY >> 14, second.sprite.posX >> 14, second.sprite.posY >> 14) : 0;
    }

    // Fill the shared bounding box buffer for the sprite (pixel space)
    static int[] getBounds(Sprite sprite) {
        // Returns the shared buffer, overwritten by the next call, or null when there is no sheet.
        if (sprite.sheet == null) return null;
        int pixelX = Sprite.toPixelX(sprite.posX);
        int pixelY = Sprite.toPixelY(sprite.posY);
        // With no running sequence, a single frame is used. If the frame is also negative, the
        // buffer keeps its previous contents.
        if (sprite.elapsed < 0 || sprite.sequence < 0) {
            if (sprite.frame >= 0) {
                sprite.sheet.getFrameRect(GameCanvas.boundsBuf, sprite.frame, pixelX, pixelY, 0);
            }
        } else {
            sprite.sheet.getAnimationFrameRect(GameCanvas.boundsBuf, sprite.sequence, sprite.frame, pixelX, pixelY, 0);
        }
        return GameCanvas.boundsBuf;
    }
	
	static final int[] getDataSlot(Sprite3 s, int key) {
		for (int i = 0; i < 4; i++) {
			// Zeroed first so a null sprite yields all zeros; the array is shared and reused.
			GameCanvas.boundsBuf[i] = 0;
		}
		
		if (s != null) {
			s.getFrameRect(GameCanvas.boundsBuf, key, 0, 0, 0);
		}
		
		return GameCanvas.boundsBuf;
	}
	
	static final void releaseDataSlot(Sprite3 s, int i) {
		if ((s.paletteColours != null) && (i < s.paletteColours.length)) {
			s.paletteColours[i] = null;
			s.builtPalettes &= ~(1 << i);
		}
	}
	
	static final void removeItemFromMap(byte[][] layout, Sprite3 s, int slot) {
		for (int i = 0; i < s.paletteCount; i++) {
			if (slot < s.paletteFlags.length) {
				if ((s.paletteFlags[slot] & 2) != 0) {
					if (s.images[slot][i] != null) {
						boolean unused = true;
						for (int j = 0; j < layout.length; j++) {
							if (layout[j][slot] >= 0) {
								for (int k = 0; k < s.partModules.length; k++) {
									int index = (s.partModules[k] & 0xff) | (((s.tileFlags[k] & 0xff) & 192) << 2);
									
									if (s.paletteColours[j] != null) {
										index = s.paletteColours[j][index];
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
							if ((s.paletteFlags[slot] & 2) != 0) {
								s.images[slot][i] = null;
							} else {
								s.images[slot][i] = null;
							}
							
							for (int j = 0; j < layout.length; j++) {
								if (layout[j][slot] == -2) {
									layout[j][slot] = -1;
								}
							}
						}
					}
				} else {
					if ((s.paletteFlags[slot] & 4) != 0) {
					}
				}
			}
		}
	}
	
	static final boolean isSlotSet(Sprite3 s, int slot) {
		boolean exists = false;
		// 1<<slot uses only the low 5 bits of slot.
		if ((s != null) && (s.paletteColours != null) && (slot < s.paletteColours.length)) {
			exists = (s.paletteColours[slot] != null) || ((s.builtPalettes & (1 << slot)) != 0);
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
		return (data & mask) >> shift;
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
		byte[] src = GameCanvas.readSegment(0);
		GameCanvas.sineTable = new short[181];
		
		for (int i = 0; i < 181; i++) {
			GameCanvas.sineTable[i] = readShort(src, i << 1);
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
			return GameCanvas.sineTable[n];
		}
		return GameCanvas.sineTable[360 - n];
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
	static final int[] normalizedDelta(int fromX, int fromY, int toX, int toY, boolean normal) {
		GameCanvas.deltaBuf[0] = 0;
		GameCanvas.deltaBuf[1] = 0;
		
		//Calculate the magnitude of the unit vector
		int dx = toX - fromX >> 14;	// Coordinate delta in X
		int dy = toY - fromY >> 14;	// Coordinate delta in Y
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
	static final int distributeAmount(int member, int unitId, int unitCount, 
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
		if (testFirst && ((result = distributeAmount(member, unitId, unitCount, false)) < 0))
			return result;
			
		// A true on either indicates that we should go from back to front
		boolean backfill = false;
		// Kinds 6 and 4 fill slots from the back.
		if ((GameCanvas.unitTable[unitId][0] == 6) || (GameCanvas.unitTable[unitId][0] == 4)) {
			backfill = true;
		}
		
		if (member >= 0 && member < GameCanvas.inventoryIds.length) {
			byte type = GameCanvas.unitTable[unitId][17];
			
			// Search for any free slots containing the same type
			for (int i = 0; (unitCount > 0) && (i < GameCanvas.inventoryIds[member].length); i++) {
				int index = i;
				if (backfill) {
					index = GameCanvas.inventoryIds[member].length - 1 - i;
				}
				
				if (GameCanvas.inventoryIds[member][index] != -1) {
					byte firstType = GameCanvas.unitTable[GameCanvas.inventoryIds[member][index]][17];
					// stackLimits[type] caps the count one slot may hold.
					if ((firstType == type) && (GameCanvas.inventoryCounts[member][index] < GameCanvas.stackLimits[type])) {
						result = index;
						int toAssign = unitCount;
						if (GameCanvas.inventoryCounts[member][index] + toAssign > GameCanvas.stackLimits[type]) {
							toAssign = GameCanvas.stackLimits[type] - GameCanvas.inventoryCounts[member][index];
						}
						
						if (testFirst) {
							GameCanvas.inventoryCounts[member][index] += toAssign;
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
			for (int i = 0; i < GameCanvas.inventoryIds[member].length; i++) {
				int index = i;
				if (backfill) {
					index = GameCanvas.inventoryIds[member].length - 1 - i;
				}
				
				if (GameCanvas.inventoryIds[member][index] == -1) {
					int toAssign = unitCount;
					if (unitCount > GameCanvas.stackLimits[type]) {
						toAssign = GameCanvas.stackLimits[type];
					}
					
					if (testFirst) {
						GameCanvas.inventoryIds[member][index] = (byte)unitId;
						GameCanvas.inventoryCounts[member][index] = (byte)toAssign;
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
	static final int resolveAction(int unitId, int cStart, int member, int slot) {
		int amount = 0;
		
		if (slot == -1) {
			byte type = GameCanvas.unitTable[unitId][17];
			
			// Find the consumable cards
			for (int i = 0; ((1 - amount) > 0) && (i < GameCanvas.inventoryIds[member].length); i++) {	
				if ((GameCanvas.inventoryIds[member][i] != -1) && (type == GameCanvas.unitTable[GameCanvas.inventoryIds[member][i]][17])) {
					amount += takeFromSlot(member, i, 1 - amount);
				}
			}
		} else {
			amount = takeFromSlot(member, slot, 1);
		}
		
		// Kinds 4 and 6 still remove cards but leave column 16 unchanged.
		switch (GameCanvas.unitTable[unitId][0]) {
		case 4:
			amount = 0;
			break;
		case 6:
			amount = 0;
			break;
		case 7:
			adjustScroll(amount * GameCanvas.unitTable[unitId][10]);
			break;
		case 10:
			distributeAmount(member, GameCanvas.unitTable[unitId][11], amount, true);
			break;
		case 12:
			applyAction();
			break;
		}
		
		// Column 16 never goes below zero.
		GameCanvas.unitTable[unitId][16] -= amount;
		if (GameCanvas.unitTable[unitId][16] < 0) {
			GameCanvas.unitTable[unitId][16] = 0;
		}
		GameCanvas.syncUnitRow(true);
		
		return amount;
	}
	
	// Returns the sum of slots consumable by a particular unit
	static final int sumAmountAt(int unitId, int member) {
		byte type = GameCanvas.unitTable[unitId][17];
		int amount = 0;
		
		// Find the consumable cards
		if (member < GameCanvas.inventoryIds.length) {
			for (int i = 0; i < GameCanvas.inventoryIds[member].length; i++) {	
				if ((GameCanvas.inventoryIds[member][i] != -1) && (type == GameCanvas.unitTable[GameCanvas.inventoryIds[member][i]][17])) {
					amount += GameCanvas.inventoryCounts[member][i];
				}
			}
		}
		
		return amount;
	}
	
	static final int indexOfSlot(int member, int unitId) {
		if (member < GameCanvas.inventoryIds.length) {
			for (int i = 0; i < GameCanvas.inventoryIds[member].length; i++) {
				if (GameCanvas.inventoryIds[member][i] == unitId) {
					return i;
				}
			}
		}
		
		return -1;
	}
	
	static final void initInventories(int len) {
		Camera.reset();
		
		// Each tile has 16 slots; -1 marks an empty slot, whose count is 0.
		GameCanvas.inventoryIds = new byte[len][16];
		GameCanvas.inventoryCounts = new byte[len][16];
		
		for (int i = 0; i < GameCanvas.inventoryIds.length; i++) {
			for (int j = 0; j < GameCanvas.inventoryIds[i].length; j++) {
				GameCanvas.inventoryIds[i][j] = -1;
				GameCanvas.inventoryCounts[i][j] = 0;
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
		GameCanvas.unitTable = new byte[amount][actionBounds+2];
		GameCanvas.unitKeys = new int[amount][2];
		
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
			
			GameCanvas.unitKeys[u][0] = unitName;	// From unitName to slot
			GameCanvas.unitKeys[u][1] = u;
			
			int actionCount = src[j] & 0xff; j++;	// Get length of unit's action list
			for (int k = 0; k < actionCount; k++) {
				GameCanvas.unitTable[u][k] = GameCanvas.readShortAsByte(src, j);	// ...and add them!
				j += 2;
			}
			GameCanvas.unitTable[u][16] = 0;		// Zero out the uses
			
			u++;
		}
		
		// Create menu sprite
		GameCanvas.currentMenu = new Sprite(GameCanvas.sprites[10], 0, 0, null);

		// Group units by column 5 and collect one column 13 value per group
		byte[] newNames = new byte[GameCanvas.unitTable.length];
		int newCount = 0;
		for (int i = 0; i < GameCanvas.unitTable.length; i++) {
			int f = -1;
			
			for (int k = 0; k < i; k++) {
				if (GameCanvas.unitTable[i][5] == GameCanvas.unitTable[k][5]) {
					f =  k;
					break;
				}
			}
			
			if (f != -1) {
				type = GameCanvas.unitTable[f][17];
			} else {
				type = newCount;
				newNames[newCount] = GameCanvas.unitTable[i][13];
				newCount++;
			}
			GameCanvas.unitTable[i][17] = (byte)type;
		}
		GameCanvas.stackLimits = new byte[newCount];
		System.arraycopy(newNames, 0, GameCanvas.stackLimits, 0, GameCanvas.stackLimits.length);
	}
	
	static final int takeFromSlot(int member, int slot, int val) {
		int amountTaken = 0;
		
		if (slot != -1) {
			amountTaken = val;
			if (val > GameCanvas.inventoryCounts[member][slot]) {
				amountTaken = GameCanvas.inventoryCounts[member][slot];
			}
			GameCanvas.inventoryCounts[member][slot] -= amountTaken;
			
			// An emptied slot goes back to -1, keeping inventoryIds -1 exactly where the count is 0.
			if (GameCanvas.inventoryCounts[member][slot] == 0) {
				GameCanvas.inventoryIds[member][slot] = -1;
			}
		}
		
		return amountTaken;
	}
	
	static final int findSlotByType(int tile, int type) {
		for (int i = 0; i < GameCanvas.inventoryIds[tile].length; i++) {
			if (GameCanvas.inventoryIds[tile][i] != -1) {
				// Matches column 0, the action kind, not the column 17 type.
				if (GameCanvas.unitTable[GameCanvas.inventoryIds[tile][i]][0] == type) {
					return i;
				}
			}
		}
		
		return -1;
	}
	
	static final void drawEntity(Graphics g, Sprite2 s) {
		int index = s.data[0];
		
		if (GameCanvas.unitTable[index][2] < 0) {
			return;
		}
		
		if ((GameCanvas.comboEnabled || GameCanvas.blinkEnabled) || (GameCanvas.unitTable[index][0] == 7) || (GameCanvas.unitTable[index][0] == 12)) {
			s.sprite.paint(g);
		}
	}
	
	private static final boolean isUsableBy(Sprite2 s, int index) {
		if (index != -1) {
			byte type = GameCanvas.unitTable[index][15];
			int kind = GameCanvas.characterInfo[s.data[4]][6];
			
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
		GameCanvas.pendingSprite.data[8] = 2;
		useItem(GameCanvas.pendingSprite.data[0], true);
		// Counted even when useItem returns early.
		++GameCanvas.coins;
	}
	
	static final void useItem(int index, boolean newState) {
		// Stored before the early returns, so the page index changes even when nothing else does.
		GameCanvas.usedItemId = index;
		
		if (!GameCanvas.comboEnabled && (GameCanvas.usedItemId == 1)) {
			return;
		}
		
		// The player cannot use this entry
		if (!isUsableBy(GameCanvas.player, index)) {
			jumpToScript(GameCanvas.characterInfo[GameCanvas.player.data[4]][7]);
			return;
		}
		
		if ((GameCanvas.pendingSprite == null) || (GameCanvas.pendingSprite.data[6] == -1)) {
			setAction(GameCanvas.usedItemId, 12);
			GameCanvas.pageIndex = 1;
		} else {
			openTextPanel(GameCanvas.fontSheets, 0, GameCanvas.pendingSprite.data[5], 
					GameCanvas.pendingSprite.data[6], null, GameCanvas.sprites[7], GameCanvas.player.data[4]);
			
			GameCanvas.pageIndex = 0;
		}
		if (newState) {
			changeState(GameCanvas.screenId, 3);
		}
	}
	
	static final boolean updateItemUse(boolean inferStateChanges) {
		boolean updateMap = inferStateChanges;
		int flags = 0;
		
		switch (GameCanvas.pageIndex) {
		case 0:
			if (updateTextPanel()) {
				setAction(GameCanvas.usedItemId, 12);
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
					
					setAction(GameCanvas.usedItemId, 20);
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
				setAction(GameCanvas.usedItemId, 12);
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
				if (s.data[5] != 0) {
					startX = GameCanvas.cellIndex((s.sprite.posX>>14)+4);
					startY = GameCanvas.cellIndex((s.sprite.posY>>14)+4);
					xDim = GameCanvas.getMapCell(s.data[0], 6);
					yDim = GameCanvas.getMapCell(s.data[0], 7);
				} else {
					return;
				}
				break;
			case 16:
				xDim = GameCanvas.cellIndex(s.data[5]);
				yDim = GameCanvas.cellIndex(s.data[6]);
				break;
			default:
				xDim = s.data[2];
				yDim = s.data[3];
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
			((s.type != 16)||(s.data[7] != 0)||s.data[20]==1)&&
			((s.type != 9)||(s.data[5] > 0)||(GameCanvas.getMapCell(s.data[0], 8) < 0))
		) {
			int xDim = 1;
			int yDim = 1;
			int writeFlag = 4;
			
			switch (s.type) {
			case 9:
				startX = GameCanvas.cellIndex((s.sprite.posX>>14)+4);
				startY = GameCanvas.cellIndex((s.sprite.posY>>14)+4);
				xDim = GameCanvas.getMapCell(s.data[0], 6);
				yDim = GameCanvas.getMapCell(s.data[0], 7);
				// 12 sets bit 8 as well as bit 4.
				writeFlag = 12;
				break;
			case 10:
				xDim = s.data[2];
				yDim = s.data[3];
				startX = GameCanvas.cellIndex(s.sprite.renderBuffer()[0]);
				// Type 10 takes X from its render buffer and is never snapped.
				isUpdate = false;
				break;
			case 16:
				xDim = GameCanvas.cellIndex(s.data[5]);
				yDim = GameCanvas.cellIndex(s.data[6]);
				break;
			default:
				xDim = s.data[2];
				yDim = s.data[3];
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
		
		int xDim = s.data[2];
		int yDim = s.data[3];
		int writeFlag = 4;
		
		// Geometry must match markOccupied or cells stay marked. The skip conditions there are not
		// applied here, so clearing may remove flags another sprite set.
		switch (s.type) {
		case 9:
			startX = GameCanvas.cellIndex((s.sprite.posX>>14)+4);
			startY = GameCanvas.cellIndex((s.sprite.posY>>14)+4);
			xDim = GameCanvas.getMapCell(s.data[0], 6);
			yDim = GameCanvas.getMapCell(s.data[0], 7);
			writeFlag = 12;
			break;
		case 16:
			xDim = GameCanvas.cellIndex(s.data[5]);
			yDim = GameCanvas.cellIndex(s.data[6]);
			break;
		case 10:
			xDim = s.data[2];
			yDim = s.data[3];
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
	
	// Walks the opcodes starting at offset and counts them by kind into typeMap; a key below 101,
	// or the 200 that starts the next chunk, ends the walk.
	static final int countOpcodes(byte[] src, int offset, int[] typeMap, int scriptType, boolean zeroSkip, int mapId) {
		boolean running = true;
		while (running && (offset < src.length)) {
			int value = src[offset++] & 0xFF;
			
			if (value < 101 || value == 200) {
				running = false;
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
						++typeMap[13 + (mapId << 1)];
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
						++typeMap[14 + (mapId << 1)];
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

    /**
     * Parses entries from data at off until a key below 101, the 200 of the next chunk or an
     * unknown key, appending them to the GameCanvas tables. dataIndexes holds running write
     * positions: [0] next script entry, [1] next text entry, [2] textRecords position, [4] scriptCommands
     * position. Returns the offset where parsing stopped; with null data it returns off unchanged.
     */
    static int readScript(byte[] data, int off, int[] dataIndexes, int mode, int[][][] idTables, int mapId) {
        if (data != null) {
            // true while the last header opened a script entry (101), false after a text entry (102)
            boolean flag = false;
            boolean running = true;
            int slot = 0;
            while (running && off < data.length) {
                int key;
                if ((key = data[off++] & 0xff) < 101 || key == 200) {
                    running = false;
                    // Rewinds so the returned offset points at the first byte below 101, or at the
                    // 200 that starts the next chunk, leaving it for the caller. Keys 104 to 109
                    // also stop parsing, but they stay consumed together with their length byte.
                    off--;
                    continue;
                }
                // Only 101 and 102 carry a 16-bit value before the length byte; every other key
                // goes straight to its length.
                short value = 0;
                if (key == 102 || key == 101) {
                    value = readShort(data, off);
                    off += 2;
                }
                int len = data[off++] & 0xff;
                switch (key) {
                    case 101: {
                        // Per-mode counter slot in dataIndexes. Mode 1 gives each mapId a pair of
                        // slots starting at 13 + 2*mapId. Any other mode reuses the slot from the
                        // previous entry, which is 0 at the start.
                        switch (mode) {
                            case 0:
                                slot = 9;
                                break;
                            case 1:
                                slot = 13 + (mapId << 1);
                                break;
                            case 2:
                                slot = 11;
                                break;
                            default:
                                break;
                        }
                        int segment = Camera.slotIndex(mode, mapId, 0);
                        idTables[segment][dataIndexes[slot]][0] = value;
                        idTables[segment][dataIndexes[slot]++][1] = dataIndexes[0];
                        // Four payload bytes, off to off+3, are read here before the whole payload
                        // is skipped.
                        if (data[off] == 1) {
                            GameCanvas.triggerScripts[data[off + 1]] = (short) dataIndexes[0];
                            GameCanvas.dataE[data[off + 1]] = data[off + 2];
                        }
                        GameCanvas.scriptEnabled[dataIndexes[0]] = data[off + 3] == 1;
                        // counts and commandCounts hold this entry's start offset in scriptCommands and its command
                        // count. Case 123 in runCommands jumps by loading exactly these two into
                        // commandPos and commandsLeft.
                        GameCanvas.counts[dataIndexes[0]] = dataIndexes[4];
                        GameCanvas.commandCounts[dataIndexes[0]++] = 0;
                        flag = true;
                        off += len;
                        break;
                    }
                    case 102: {
                        // Always one above the matching script slot: 10 for 9, 12 for 11, and for
                        // mapId 2 the pair 17 and 18.
                        switch (mode) {
                            case 0:
                                slot = 10;
                                break;
                            case 1:
                                slot = 14 + (mapId << 1);
                                break;
                            case 2:
                                slot = 12;
                                break;
                            default:
                                break;
                        }
                        int segment = Camera.slotIndex(mode, mapId, 1);
                        idTables[segment][dataIndexes[slot]][0] = value;
                        idTables[segment][dataIndexes[slot]++][1] = dataIndexes[1];
                        // The length byte of a text entry is not skipped, so the bytes after it
                        // are parsed as the next key. textRecordStarts records where the next textRecords write
                        // begins.
                        GameCanvas.textRecordStarts[dataIndexes[1]++] = dataIndexes[2];
                        flag = false;
                        break;
                    }
                    case 103:
                        for (int i = 0; i < len; i++) {
                            GameCanvas.textRecords[dataIndexes[2]++] = data[off++];
                        }
                        // writeInt stores the current scriptCommands write position after the copied text.
                        // The zero byte that follows is the counter that later commands bump
                        // through textRecords[dataIndexes[2] - 1].
                        dataIndexes[2] = writeInt(GameCanvas.textRecords, dataIndexes[2], dataIndexes[4]);
                        GameCanvas.textRecords[dataIndexes[2]++] = 0;
                        break;
                    default:
                        if (key >= 110) {
                            // command: count it on the open entry, then copy opcode, length and arguments
                            if (flag) {
                                GameCanvas.commandCounts[dataIndexes[0] - 1]++;
                            } else {
                                // After a text entry the counter is the byte just before
                                // dataIndexes[2], the zero that case 103 writes last. It wraps
                                // past 127 like any Java byte.
                                GameCanvas.textRecords[dataIndexes[2] - 1]++;
                            }
                            GameCanvas.scriptCommands[dataIndexes[4]++] = (byte) key;
                            GameCanvas.scriptCommands[dataIndexes[4]++] = (byte) len;
                            // Each command stores its length as a count of 16-bit words, so it
                            // takes 2 + 2*len bytes in scriptCommands. With len 9 that is 20 bytes, the
                            // same step that runCommands and skipBlock compute from
                            // scriptCommands[commandPos + 1]. There it is read back as a signed byte, so len
                            // must stay below 128.
                            for (int i = 0; i < len << 1; i++) {
                                GameCanvas.scriptCommands[dataIndexes[4]++] = data[off++];
                            }
                            break;
                        }
                        running = false;
                        break;
                }
            }
        }
        return off;
    }

    /**
     * Runs after a command in runCommands. commandPos still points at that command and commandsLeft
     * still counts it, so commandsLeft - 1 > 0 means a following command exists, and its opcode is
     * peeked as nextOpcode. Nothing happens unless the command just run passes isBlockingOpcode.
     * passed is the condition result.
     */
    private static void skipBlock(boolean passed) {
        int stateIndex = GameCanvas.scriptCommands[GameCanvas.commandPos] & 255;
        int nextOpcode = -1;
        if (GameCanvas.commandsLeft - 1 > 0) {
            int cmdOffset = 2 + (GameCanvas.scriptCommands[GameCanvas.commandPos + 1] << 1);
            nextOpcode = GameCanvas.scriptCommands[GameCanvas.commandPos + cmdOffset] & 255;
        }

        if (isBlockingOpcode(stateIndex)) {
            if (!passed && nextOpcode != 143) {
                // skip commands until the matching block end (146) or else-branch (145)
                int level = 0;
                if (nextOpcode != 144) {
                    ++level;
                }

                boolean closedBranch = false;

                // Each pass moves to the next command the same way runCommands does. Stopping on a
                // 145 or 146 leaves commandPos on it with commandsLeft still counting it, so the
                // caller's own step moves past it.
                while (true) {
                    int step;
                    // A 145 that did not end the skip closes one branch and opens another, so its
                    // drop in level is undone on the next command. For example, failed if, inner
                    // if, 146, 146 goes 1, 2, 1, 0 and stops at the second 146.
                    if (closedBranch) {
                        ++level;
                        closedBranch = false;
                    }

                    --GameCanvas.commandsLeft;
                    if (GameCanvas.commandsLeft > 0) {
                        step = 2 + (GameCanvas.scriptCommands[GameCanvas.commandPos + 1] << 1);
                        GameCanvas.commandPos += step;
                    }

                    if (GameCanvas.commandsLeft - 1 > 0) {
                        step = 2 + (GameCanvas.scriptCommands[GameCanvas.commandPos + 1] << 1);
                        nextOpcode = GameCanvas.scriptCommands[GameCanvas.commandPos + step] & 255;
                    }

                    int size = GameCanvas.scriptCommands[GameCanvas.commandPos] & 255;
                    if (isBlockingOpcode(size) && nextOpcode != 144) {
                        if (size == 145) {
                            --level;
                            closedBranch = true;
                        } else {
                            ++level;
                        }
                    } else if (size == 146) {
                        --level;
                    }

                    if ((size == 146 || size == 145) && level == 0) {
                        return;
                    }
                    // Running out of commands ends the skip wherever it is.
                    if (GameCanvas.commandsLeft <= 0) {
                        return;
                    }
                }
            }

            // When the condition held and the next command is 143, skipping continues while the
            // current command is 143 or the next one is 143 or 144.
            if (passed && nextOpcode == 143 && GameCanvas.commandsLeft > 0) {
                int size;
                do {
                    --GameCanvas.commandsLeft;
                    if (GameCanvas.commandsLeft > 0) {
                        size = 2 + (GameCanvas.scriptCommands[GameCanvas.commandPos + 1] << 1);
                        GameCanvas.commandPos += size;
                    }

                    size = GameCanvas.scriptCommands[GameCanvas.commandPos] & 255;
                    if (GameCanvas.commandsLeft - 1 > 0) {
                        int cmdOffset = 2 + (GameCanvas.scriptCommands[GameCanvas.commandPos + 1] << 1);
                        nextOpcode = GameCanvas.scriptCommands[GameCanvas.commandPos + cmdOffset] & 255;
                    }
                }
                while ((nextOpcode == 144 || size == 143 || nextOpcode == 143) && GameCanvas.commandsLeft > 0);
            }
        }

    }


    /**
     * Runs commands from commandPos. Opcodes below 150 run back to back in one call. One opcode of
     * 150 or more runs and ends the call, with commandPos left on it. Returns true only when the
     * script has no commands left. Arguments are 16-bit words at baseIndex + 2k.
     */
    static boolean runCommands() {

        int key = GameCanvas.scriptCommands[GameCanvas.commandPos] & 255;
        int baseIndex = GameCanvas.commandPos + 2;

        boolean finished = false;

        boolean isMenuAnimation = GameCanvas.inMenuMode;

        if (!isMenuAnimation && GameCanvas.screenId == 2) {
            isMenuAnimation = true;
        }

        // immediate commands (below 150) run in a batch
        while (GameCanvas.commandsLeft > 0 && key < 150) {

            boolean isBlocking = false;
            GameCanvas.alertMode = 0;

            switch (key) {
                case 110:
                    moveObject(readShort(GameCanvas.scriptCommands, baseIndex), readShort(GameCanvas.scriptCommands, baseIndex + 4), readShort(GameCanvas.scriptCommands, baseIndex + 6), readShort(GameCanvas.scriptCommands, baseIndex + 8), readShort(GameCanvas.scriptCommands, baseIndex + 10), readShort(GameCanvas.scriptCommands, baseIndex + 12), readShort(GameCanvas.scriptCommands, baseIndex + 14), readShort(GameCanvas.scriptCommands, baseIndex + 16));
                    break;
                case 111:
                    GameCanvas.moveCursor(readShort(GameCanvas.scriptCommands, baseIndex), readShort(GameCanvas.scriptCommands, baseIndex + 2));
                    break;
                case 112:
                    GameCanvas.applyToSprite(readShort(GameCanvas.scriptCommands, baseIndex), readShort(GameCanvas.scriptCommands, baseIndex + 4), readShort(GameCanvas.scriptCommands, baseIndex + 6), readShort(GameCanvas.scriptCommands, baseIndex + 8), readShort(GameCanvas.scriptCommands, baseIndex + 14), isMenuAnimation);
                    break;
                case 113:
                    GameCanvas.setSpriteField(readShort(GameCanvas.scriptCommands, baseIndex + 2), readShort(GameCanvas.scriptCommands, baseIndex + 4), readShort(GameCanvas.scriptCommands, baseIndex + 6), readShort(GameCanvas.scriptCommands, baseIndex + 12));
                    break;
                case 114:
                    GameCanvas.setSpriteValue(readShort(GameCanvas.scriptCommands, baseIndex + 2), readShort(GameCanvas.scriptCommands, baseIndex + 4), readShort(GameCanvas.scriptCommands, baseIndex + 6), readShort(GameCanvas.scriptCommands, baseIndex + 8));
                    break;
                case 115:
                    GameCanvas.clearTile(readShort(GameCanvas.scriptCommands, baseIndex + 2), readShort(GameCanvas.scriptCommands, baseIndex + 8), readShort(GameCanvas.scriptCommands, baseIndex + 10));
                    break;
                case 117:
                    GameCanvas.startGroup(readShort(GameCanvas.scriptCommands, baseIndex));
                    if (isMenuAnimation) {
                        // Blocks inside this call, refreshing the layout until isGroupDone returns
                        // true.
                        boolean done;
                        do {
                            GameCanvas.runTracks();
                            done = GameCanvas.isGroupDone(readShort(GameCanvas.scriptCommands, baseIndex));
                        } while (!done);
                    }
                    break;
                case 118: {
                    short objectId = readShort(GameCanvas.scriptCommands, baseIndex);
                    short slot = readShort(GameCanvas.scriptCommands, baseIndex + 4);
                    short layer = readShort(GameCanvas.scriptCommands, baseIndex + 6);
                    short frame = readShort(GameCanvas.scriptCommands, baseIndex + 8);
                    short x = readShort(GameCanvas.scriptCommands, baseIndex + 10);
                    short y = readShort(GameCanvas.scriptCommands, baseIndex + 12);
                    int animMode = 0;

                    Sprite2 object;
                    if ((object = findObject(objectId, slot, layer, frame)) != null) {
                        if (GameCanvas.currentMap == slot && GameCanvas.currentRoom == layer) {
                            switch (object.type) {
                                case 9:
                                case 10:
                                case 11:
                                case 16:
                                    // Occupancy is cleared before the move and set again after it,
                                    // but only when the target cell (slot, layer) is the one shown
                                    // (currentMap, currentRoom).
                                    clearOccupied(object);
                                    break;
                                default:
                                    break;
                            }

                            switch (object.type) {
                                case 0:
                                    animMode = 1;
                                    GameCanvas.setObjectState(object, 1, true);
                                    Camera.makeCurrent(object);
                                    break;
                                case 1:
                                    animMode = 2;
                                    GameCanvas.setObjectState(object, 1, true);
                                    Camera.makeCurrent(object);
                                    break;
                                case 3:
                                    animMode = 3;
                                    GameCanvas.setObjectState(object, 1, true);
                                    Camera.makeCurrent(object);
                                    break;
                                case 9:
                                    animMode = 5;
                                    Camera.makeCurrent(object);
                                    break;
                                default:
                                    break;
                            }
                        }

                        // Grid cell to position: cells are 9 units wide and the object sits 4
                        // units in, so x = 2 gives 22.
                        object.sprite.setPosition(x * 9 + 4, y * 9 + 4);

                        if (GameCanvas.currentMap == slot && GameCanvas.currentRoom == layer) {
                            switch (object.type) {
                                case 9:
                                case 10:
                                case 11:
                                case 16:
                                    markOccupied(object, true);
                                    break;
                                case 23:
                                    Sprite2.placeSprite(object, slot, layer);
                                    break;
                                default:
                                    break;
                            }

                            switch (object.type) {
                                case 0:
                                case 1:
                                case 3:
                                    if (object != GameCanvas.player) {
                                        GameCanvas.setObjectState(object, 0, true);
                                    }
                                    GameCanvas.updateMovedObject(object, animMode, frame);
                                    break;
                                case 9:
                                    GameCanvas.updateMovedObject(object, animMode, frame);
                                    break;
                                default:
                                    break;
                            }
                        } else if (object.type == 23) {
                            Sprite2.placeSprite(object, slot, layer);
                        }

                        if (object.type == 14) {
                            // Bounds are stored as x, y, width, height, so {10, 20, 40, 35}
                            // becomes 10, 20, 30, 15.
                            int[] bounds = object.sprite.renderBuffer();
                            object.data[9] = bounds[0];
                            object.data[10] = bounds[1];
                            object.data[11] = bounds[2] - bounds[0];
                            object.data[12] = bounds[3] - bounds[1];
                        }
                    }
                    break;
                }
                case 119:
                    placeObject(readShort(GameCanvas.scriptCommands, baseIndex), readShort(GameCanvas.scriptCommands, baseIndex + 4), readShort(GameCanvas.scriptCommands, baseIndex + 6), readShort(GameCanvas.scriptCommands, baseIndex + 8), readShort(GameCanvas.scriptCommands, baseIndex + 10), readShort(GameCanvas.scriptCommands, baseIndex + 12), readShort(GameCanvas.scriptCommands, baseIndex + 14), readShort(GameCanvas.scriptCommands, baseIndex + 16));
                    break;
                case 124:
                    isBlocking = compareAttribute(2, readShort(GameCanvas.scriptCommands, baseIndex + 10), readShort(GameCanvas.scriptCommands, baseIndex + 12), readShort(GameCanvas.scriptCommands, baseIndex + 14), readShort(GameCanvas.scriptCommands, baseIndex), readShort(GameCanvas.scriptCommands, baseIndex + 2), readShort(GameCanvas.scriptCommands, baseIndex + 4), readShort(GameCanvas.scriptCommands, baseIndex + 6));
                    break;
                case 125:
                    isBlocking = compareAttribute(1, 0, 0, 0, readShort(GameCanvas.scriptCommands, baseIndex), readShort(GameCanvas.scriptCommands, baseIndex + 2), readShort(GameCanvas.scriptCommands, baseIndex + 4), readShort(GameCanvas.scriptCommands, baseIndex + 6));
                    break;
                case 128:
                    GameCanvas.setPlayerStat(readShort(GameCanvas.scriptCommands, baseIndex), readShort(GameCanvas.scriptCommands, baseIndex + 2));
                    break;
                case 130:
                    GameCanvas.setObjectAttribute(readShort(GameCanvas.scriptCommands, baseIndex), readShort(GameCanvas.scriptCommands, baseIndex + 4), readShort(GameCanvas.scriptCommands, baseIndex + 6), readShort(GameCanvas.scriptCommands, baseIndex + 8), readShort(GameCanvas.scriptCommands, baseIndex + 10), readShort(GameCanvas.scriptCommands, baseIndex + 12), isMenuAnimation);
                    break;
                case 131:
                    GameCanvas.tilePaletteIndex = readShort(GameCanvas.scriptCommands, baseIndex);
                    break;
                case 132:
                    if (GameCanvas.selected != null) {
                        GameCanvas.selected.data[9] = 0;
                    }
                    break;
                case 133:
                    GameCanvas.stopGroup(readShort(GameCanvas.scriptCommands, baseIndex));
                    GameCanvas.animStepG = 0;
                    GameCanvas.fastSlide = false;
                    Sprite2.dialogDone = true;
                    break;
                case 134:
                    GameCanvas.playGroup(readShort(GameCanvas.scriptCommands, baseIndex), readShort(GameCanvas.scriptCommands, baseIndex + 4), isMenuAnimation);
                    break;
                case 135:
                    GameCanvas.setGroupPlaying(readShort(GameCanvas.scriptCommands, baseIndex), readShort(GameCanvas.scriptCommands, baseIndex + 2), isMenuAnimation);
                    break;
                case 138:
                    isBlocking = false;
                    break;
                case 139:
                    GameCanvas.lives = readShort(GameCanvas.scriptCommands, baseIndex);
                    break;
                case 141:
                    Camera.centerOnIndex(readShort(GameCanvas.scriptCommands, baseIndex), false);
                    break;
                case 142: {
                    short targetId = readShort(GameCanvas.scriptCommands, baseIndex);
                    short row = readShort(GameCanvas.scriptCommands, baseIndex + 2);
                    short col = readShort(GameCanvas.scriptCommands, baseIndex + 4);
                    short cell = readShort(GameCanvas.scriptCommands, baseIndex + 8);
                    short posX = readShort(GameCanvas.scriptCommands, baseIndex + 10);
                    short posY = readShort(GameCanvas.scriptCommands, baseIndex + 12);
                    short level = readShort(GameCanvas.scriptCommands, baseIndex + 14);
                    boolean dialog = GameCanvas.screenId == 2;
                    // Skipped on screen 2 with playMode 1. A level of 1 runs only on screen 2.
                    if (!(dialog && GameCanvas.playMode == 1) && (level != 1 || dialog)) {

                        int index = -1;
                        // -1 targets playerIndex. An id with no match leaves index at -1, and
                        // nothing changes.
                        if (targetId != -1) {
                            for (int i = 0; i < GameCanvas.sharedObjects.length; ++i) {
                                if (targetId == GameCanvas.sharedObjects[i].data[4]) {
                                    index = i;
                                    break;
                                }
                            }
                        } else {
                            index = GameCanvas.playerIndex;
                        }

                        if (index >= 0 && index < GameCanvas.sharedObjects.length) {
                            GameCanvas.sharedObjects[index].data[26] = row;
                            GameCanvas.sharedObjects[index].data[27] = col;
                            if (cell != -1) {
                                GameCanvas.moveToEntity(GameCanvas.sharedObjects[index], GameCanvas.entities[row][col][cell]);
                            } else {
                                if (GameCanvas.currentMap == row && GameCanvas.currentRoom == col) {
                                    GameCanvas.setObjectState(GameCanvas.sharedObjects[index], 1, true);
                                    Camera.makeCurrent(GameCanvas.sharedObjects[index]);
                                }

                                GameCanvas.sharedObjects[index].sprite.setPosition(posX, posY);
                                if (GameCanvas.currentMap == row && GameCanvas.currentRoom == col) {
                                    GameCanvas.updateMovedObject(GameCanvas.sharedObjects[index], 1, index);
                                    GameCanvas.setObjectState(GameCanvas.sharedObjects[index], 0, true);
                                }
                            }

                            if (GameCanvas.sharedObjects[index] == GameCanvas.player && (GameCanvas.currentMap != row || GameCanvas.currentRoom != col)) {
                                Camera.moveToRoom(row, col);
                            }
                        }
                    }
                    break;
                }
                default:
                    break;
            }

            // For 124 and 125 this is the comparison result, and 138 always counts as failed.
            // Other opcodes pass false, which skipBlock uses only if isBlockingOpcode accepts
            // them.
            skipBlock(isBlocking);

            --GameCanvas.commandsLeft;
            // 123 has no case in the switch; all its work is the call below. Its target is read
            // from baseIndex, which still holds the jump's own arguments because baseIndex is
            // refreshed only at the end of the loop.
            boolean jump = key == 123;

            // When the last command of a called script finishes, execution returns to the caller
            // instead of leaving the loop. With no history the loop ends and the else branch below
            // finishes the script.
            if (GameCanvas.commandsLeft <= 0 && !jump) {
                if (GameCanvas.returnIndex >= 0) {
                    if (!isMenuAnimation) {
                        Camera.scriptEnded(GameCanvas.scriptIndex);
                    }
                    popReturnState();
                }
            } else {
                if (GameCanvas.commandsLeft > 0) {
                    GameCanvas.commandPos += 2 + (GameCanvas.scriptCommands[GameCanvas.commandPos + 1] << 1);
                }

                if (jump) {
                    // call into another script, remembering the current position
                    GameCanvas.pushReturnState();
                    short target = readShort(GameCanvas.scriptCommands, baseIndex + 4);
                    GameCanvas.scriptIndex = target;
                    // These are the entry's start in scriptCommands and its command count, as filled by
                    // readScript. A count of 0 ends the loop at the next check.
                    GameCanvas.commandPos = GameCanvas.counts[target];
                    GameCanvas.commandsLeft = GameCanvas.commandCounts[target];
                }
            }

            if (GameCanvas.commandsLeft > 0) {
                key = GameCanvas.scriptCommands[GameCanvas.commandPos] & 255;
                baseIndex = GameCanvas.commandPos + 2;
            }
        }

        if (GameCanvas.commandsLeft > 0) {
            switch (key) {
                case 150: {
                    // Unlike 110, the word at +12 is passed on as 0 when it is 1 and as -1
                    // otherwise.
                    int facingDir = readShort(GameCanvas.scriptCommands, baseIndex + 12) == 1 ? 0 : -1;

                    moveObject(readShort(GameCanvas.scriptCommands, baseIndex), readShort(GameCanvas.scriptCommands, baseIndex + 4), readShort(GameCanvas.scriptCommands, baseIndex + 6), readShort(GameCanvas.scriptCommands, baseIndex + 8), readShort(GameCanvas.scriptCommands, baseIndex + 10), facingDir, readShort(GameCanvas.scriptCommands, baseIndex + 14), readShort(GameCanvas.scriptCommands, baseIndex + 16));
                    break;
                }
                case 151:
                    if (!isMenuAnimation) {
                        short textTable = readShort(GameCanvas.scriptCommands, baseIndex);
                        int textEntry = readShort(GameCanvas.scriptCommands, baseIndex + 2);
                        // A negative value here, and action -2 below, read from
                        // GameCanvas.selected, which must then be non-null.
                        if (textEntry < 0) {
                            textEntry = GameCanvas.selected.data[3];
                        }

                        int action = readShort(GameCanvas.scriptCommands, baseIndex + 4);
                        GameCanvas.focusObject = null;
                        // Action 0 or -1 means the player's id and focus, and -2 means the
                        // selected object. -3 becomes -1 with no focus. Any other value is passed
                        // through.
                        if (action != 0 && action != -1) {
                            if (action == -2) {
                                action = GameCanvas.selected.data[4];
                                GameCanvas.focusObject = GameCanvas.selected;
                            } else if (action == -3) {
                                action = -1;
                            }
                        } else {
                            action = GameCanvas.player.data[4];
                            GameCanvas.focusObject = GameCanvas.player;
                        }

                        // 80 with fastSlide and 36 otherwise, the same as in case 154.
                        if (GameCanvas.fastSlide) {
                            GameCanvas.animStepG = 80;
                        } else {
                            GameCanvas.animStepG = 36;
                        }

                        GameCanvas.panelCountdown = readShort(GameCanvas.scriptCommands, baseIndex + 8);
                        Renderer.openTextPanel(GameCanvas.fontSheets, 0, textTable, textEntry, null, GameCanvas.sprites[7], action);
                        GameCanvas.reachedTarget = readShort(GameCanvas.scriptCommands, baseIndex + 18) == 1;
                        if (GameCanvas.needsRedraw) {
                            GameCanvas.alertMode = 0;
                        } else {
                            GameCanvas.alertMode = readShort(GameCanvas.scriptCommands, baseIndex + 24);
                            if (GameCanvas.alertMode == 1) {
                                Sprite2.flush();
                                GameCanvas.soundPending = true;
                            }
                        }
                    }
                    break;
                case 152: {
                    int action = readShort(GameCanvas.scriptCommands, baseIndex);
                    if (Sprite2.pendingAction != 0) {
                        action = Sprite2.pendingAction;
                    }

                    short x = readShort(GameCanvas.scriptCommands, baseIndex + 2);
                    Sprite2 target = GameCanvas.findSpriteById(readShort(GameCanvas.scriptCommands, baseIndex + 10));
                    // 3332 is 1028|2304 and 12368 is 8256|4112, one mask per axis. A target other
                    // than the player always starts from 1028. A nonzero pendingAction overrides
                    // the action word.
                    int facing = Sprite2.playerFacing;
                    if (target != null && target != GameCanvas.player) {
                        facing = 1028;
                    }

                    switch (action) {
                        case 0: {
                            // turn to the opposite direction on each axis
                            int flipped = 0;
                            if ((facing & 3332) != 0) {
                                flipped |= (facing ^ 3332) & 3332;
                            }

                            if ((facing & 12368) != 0) {
                                flipped |= (facing ^ 12368) & 12368;
                            }

                            facing = flipped;
                            break;
                        }
                        case 1:
                            facing = 8256;
                            break;
                        case 2:
                            facing = 4112;
                            break;
                        case 3:
                            facing = 1028;
                            break;
                        case 4:
                            facing = 2304;
                            break;
                        default:
                            break;
                    }
                    // The results are written back into this command's own arguments at words 3
                    // and 4, so later reads of the command see them.
                    writeShort(GameCanvas.scriptCommands, baseIndex + 6, (short) facing);
                    action = 0;
                    // The offset is x cells of 9 from the target's position >> 14, so x = 3 moves
                    // it by 27. A horizontal facing overrides a vertical one when both bits are
                    // set. With no target the value is 0.
                    if (target != null) {
                        if ((facing & 1028) != 0) {
                            action = (target.sprite.posY >> 14) - x * 9;
                        } else if ((facing & 2304) != 0) {
                            action = (target.sprite.posY >> 14) + x * 9;
                        }

                        if ((facing & 8256) != 0) {
                            action = (target.sprite.posX >> 14) + x * 9;
                        } else if ((facing & 4112) != 0) {
                            action = (target.sprite.posX >> 14) - x * 9;
                        }
                    }

                    writeShort(GameCanvas.scriptCommands, baseIndex + 8, (short) action);
                    break;
                }
                case 154:
                    if (GameCanvas.fastSlide) {
                        GameCanvas.animStepG = 80;
                    } else {
                        GameCanvas.animStepG = 36;
                    }

                    GameCanvas.startGroup(readShort(GameCanvas.scriptCommands, baseIndex));
                    break;
                case 155:
                    placeObject(readShort(GameCanvas.scriptCommands, baseIndex), readShort(GameCanvas.scriptCommands, baseIndex + 4), readShort(GameCanvas.scriptCommands, baseIndex + 6), readShort(GameCanvas.scriptCommands, baseIndex + 8), readShort(GameCanvas.scriptCommands, baseIndex + 10), readShort(GameCanvas.scriptCommands, baseIndex + 12), readShort(GameCanvas.scriptCommands, baseIndex + 14), readShort(GameCanvas.scriptCommands, baseIndex + 16));
                    break;
                case 156:
                    if (!isMenuAnimation) {
                        adjustScroll(readShort(GameCanvas.scriptCommands, baseIndex + 2));
                    }
                    break;
                case 157:
                    if (!isMenuAnimation) {
                        readShort(GameCanvas.scriptCommands, baseIndex + 6);
                        GameCanvas.fontSheets[0].selectFrame(0);
                        short action = readShort(GameCanvas.scriptCommands, baseIndex);
                        short x = readShort(GameCanvas.scriptCommands, baseIndex + 2);
                        boolean speaker = readShort(GameCanvas.scriptCommands, baseIndex + 4) == 1;
                        boolean flagged = readShort(GameCanvas.scriptCommands, baseIndex + 6) == 1;
                        int lineCount = GameCanvas.countLines(GameCanvas.fontSheets, GameCanvas.sprites[4], action, x, 0, 83, 80);
                        GameCanvas.messageTextHeight = 0;
                        for (int i = 0; i < lineCount; ++i) {
                            int height;
                            // The comparison uses the running messageTextHeight, which already includes
                            // the 20 added for earlier lines. The result is capped at 80 below.
                            if ((height = GameCanvas.layoutText(GameCanvas.fontSheets, GameCanvas.sprites[4], action, x, 0, 83, 80, i)) > GameCanvas.messageTextHeight) {
                                GameCanvas.messageTextHeight = height + 20;
                            }
                        }
                        GameCanvas.messageBoxHeight = -20;
                        if (GameCanvas.messageTextHeight > 80) {
                            GameCanvas.messageTextHeight = 80;
                        }

                        GameCanvas.panelTextTable = action;
                        GameCanvas.panelTextEntry = x;
                        GameCanvas.panelFont = 0;
                        GameCanvas.panelPage = 0;
                        GameCanvas.onLastPage = false;
                        GameCanvas.messageBoxHeight -= GameCanvas.panelPace;
                        GameCanvas.panelPace = 2;
                        GameCanvas.moveDone = false;
                        GameCanvas.panelState = 1;
                        // messageBoxHeight ends as the capped height plus 8, so 88 at the cap.
                        GameCanvas.messageBoxHeight = (GameCanvas.messageTextHeight + 8);
                        Sprite2.dialogDone = false;
                        GameCanvas.textBoxFlags = 0;
                        if (speaker) {
                            // speaker sets bits 2 and 8 (value 10), and flagged adds 4.
                            GameCanvas.textBoxFlags |= 2 | 8;
                        } else {
                            GameCanvas.moveDone = true;
                        }

                        if (flagged) {
                            GameCanvas.textBoxFlags |= 4;
                        }

                        GameCanvas.markers[1].setSequence(2);
                        GameCanvas.allowSkip = readShort(GameCanvas.scriptCommands, baseIndex + 8) == 1;
                        // Action 14 with x of 1 or less never allows skipping, whatever word 4
                        // says.
                        if (action == 14 && x <= 1) {
                            GameCanvas.allowSkip = false;
                        }

                        GameCanvas.messageBoxClosed = false;
                        GameCanvas.reachedTarget = false;
                    }
                    break;
                case 158:
                    GameCanvas.startSlide(readShort(GameCanvas.scriptCommands, baseIndex), readShort(GameCanvas.scriptCommands, baseIndex + 2));
                    break;
                case 169:
                    // On screen 2 outside menu mode this command is ignored.
                    if (isMenuAnimation && !GameCanvas.inMenuMode) {
                        break;
                    }

                    GameCanvas.pendingValue = readShort(GameCanvas.scriptCommands, baseIndex);
                    break;
                default:
                    break;
            }

            // On screen 6, changeState(6, 1) runs after each deferred command unless displayMode
            // is already 1.
            if (GameCanvas.screenId == 6 && GameCanvas.displayMode != 1) {
                changeState(GameCanvas.screenId, 1);
            }
        } else {
            if (!isMenuAnimation) {
                Camera.scriptEnded(GameCanvas.scriptIndex);
            }

            if (GameCanvas.screenId == 6 && GameCanvas.displayMode == 1) {
                // When the script ends on screen 6 in displayMode 1, the history is popped.
                // setLoadMode(6) runs only if that left screen 6.
                popHistory();
                if (GameCanvas.screenId != 6) {
                    GameCanvas.setLoadMode(6);
                }
            }

            finished = true;
            Sprite2.pendingAction = 0;
        }

        if (finished && GameCanvas.queuedScript >= 0) {
            int actionId = GameCanvas.queuedScript;
            // Cleared before the call, so this id runs once and an id queued by jumpToScript is
            // kept.
            GameCanvas.queuedScript = -1;
            jumpToScript(actionId);
        }

        if (finished) {
            GameCanvas.active3 = true;
        }

        return finished;
    }


    /**
     * Runs the current command once and returns true when the script has ended; a waiting command
     * returns false and is tried again on the next call, because the position is not advanced.
     */
    static boolean executeCommand() {
        int opcode;
        boolean flag = false;
        boolean scriptEnded = false;
        // In menu mode or on screen 2, most waiting commands count as finished at once.
        boolean duringInit = GameCanvas.inMenuMode || GameCanvas.screenId == 2;
        opcode = GameCanvas.scriptCommands[GameCanvas.commandPos] & 0xFF;
        int pc = GameCanvas.commandPos + 2;
        switch (opcode) {
            case 150:
                flag = duringInit || GameCanvas.stepObjectMove(readShort(GameCanvas.scriptCommands, pc), readShort(GameCanvas.scriptCommands, pc + 4), readShort(GameCanvas.scriptCommands, pc + 6), readShort(GameCanvas.scriptCommands, pc + 8), readShort(GameCanvas.scriptCommands, pc + 18) == 1);
                break;
            case 151:
                GameCanvas.inMenu = flag = duringInit || GameCanvas.skipWait || updateTextPanel();
                break;
            case 152:
                if (!duringInit) {
                    short moveKeys = readShort(GameCanvas.scriptCommands, pc + 6);
                    short limit = readShort(GameCanvas.scriptCommands, pc + 8);
                    short controlMode = readShort(GameCanvas.scriptCommands, pc + 4);
                    short objId = readShort(GameCanvas.scriptCommands, pc + 10);
                    int result = 1;
                    Sprite2 obj = GameCanvas.findSpriteById(objId);
                    if (obj == null) {
                        flag = true;
                        break;
                    }
                    boolean blocked = false;
                    int offset = 0;

                    // Positions are fixed-point values; the integer part starts at bit 14
                    if ((moveKeys & 0x404) != 0) {
                        offset = obj.sprite.posY >> 14;
                        if (offset < limit)
                            blocked = true;
                    } else if ((moveKeys & 0x900) != 0) {
                        offset = obj.sprite.posY >> 14;
                        if (offset > limit)
                            blocked = true;
                    }
                    // The x test assigns blocked rather than only setting it, so when an x mask
                    // bit is present it alone decides the result.
                    if ((moveKeys & 0x2040) != 0) {
                        offset = obj.sprite.posX >> 14;
                        blocked = offset > limit;
                    } else if ((moveKeys & 0x1010) != 0) {
                        offset = obj.sprite.posX >> 14;
                        blocked = offset < limit;
                    }

                    // Feed simulated keys for one step, then restore the real key state
                    int savedKeyState = GameCanvas.keyState;
                    int savedKeysHeld = GameCanvas.keysHeld;
                    if (!blocked) {
                        if (controlMode != 1 || moveKeys != Sprite2.defaultKeys) {
                            GameCanvas.keysHeld = moveKeys;
                        } else {
                            GameCanvas.keysHeld = 0x4020;
                        }
                        GameCanvas.keyState = 0;
                    } else {
                        GameCanvas.keysHeld = 0;
                        GameCanvas.keyState = 0;
                    }

                    int mode = Camera.lookupMode(obj.data[4]);
                    Camera.makeCurrent(obj);
                    // Sprite2 state is swapped around the test move for anything but the player
                    // and swapped back afterwards, so both calls must stay paired.
                    if (obj != GameCanvas.player) {
                        GameCanvas.setObjectState(obj, 1, true);
                    }
                    boolean refused = Sprite2.testMove(obj) && !Sprite2.moveSuppressed;

                    if (obj != GameCanvas.player) {
                        GameCanvas.setObjectState(obj, 0, true);
                    }
                    GameCanvas.updateMovedObject(obj, 1, mode);

                    GameCanvas.keysHeld = savedKeysHeld;
                    GameCanvas.keyState = savedKeyState;

                    // The command stays pending while the simulated move is neither blocked nor
                    // refused, and also whenever Sprite2.state is 4.
                    if (!blocked && !refused || Sprite2.state == 4) {
                        result = 0;
                    }

                    flag = result == 1;
                    break;
                }
                flag = true;
                break;
            case 154:
            {
                GameCanvas.active3 = false;
                if (duringInit) {
                    GameCanvas.runTracks();
                }
                GameCanvas.active3 = flag = GameCanvas.isGroupDone(readShort(GameCanvas.scriptCommands, pc));
                break;
            }
            case 155:
                if (duringInit) {
                    updateCamera();
                }
                flag = GameCanvas.cameraState == 1;
                break;
            case 156:
                flag = duringInit || animateScroll();
                break;
            case 157:
                flag = duringInit || !GameCanvas.waitForInput || handleInput();
                break;
            case 158:
                flag = GameCanvas.isSlideDone();
                break;
            case 159:
                flag = GameCanvas.stopSlide();
                break;
            case 162:
                flag = duringInit || GameCanvas.isSoundReady();
                break;
            case 163:
                GameCanvas.openMenuOverGame(readShort(GameCanvas.scriptCommands, pc), readShort(GameCanvas.scriptCommands, pc + 2), readShort(GameCanvas.scriptCommands, pc + 4));
                // fall through
            default:
                flag = true;
                break;
            case 168:
                flag = duringInit || GameCanvas.isLoadIdle();
                break;
            // Opcode 170 never sets the flag, so the script stays on it on every call.
            case 170:
                break;
            case 171:
                flag = true;
                break;
        }
        if (flag) {
            skipBlock(false);
            GameCanvas.commandsLeft--;
            if (GameCanvas.commandsLeft > 0) {
                if (GameCanvas.commandsLeft > 0) {
                    // Each command is one opcode byte, one operand-count byte and that many 16-bit
                    // words, so a count of 3 advances 2 + 6 = 8 bytes.
                    GameCanvas.commandPos += 2 + (GameCanvas.scriptCommands[GameCanvas.commandPos + 1] << 1);
                }
                scriptEnded = runCommands();
            } else {
                if (!duringInit) {
                    Camera.scriptEnded(GameCanvas.scriptIndex);
                }
                // A finished nested script resumes its caller from the saved position.
                if (GameCanvas.returnIndex >= 0) {
                    Renderer.popReturnState();
                    scriptEnded = runCommands();
                } else {
                    Sprite2.pendingAction = 0;
                    // If popping the history leaves screen 6, the load mode is set back to 6.
                    if (GameCanvas.screenId == 6) {
                        Renderer.popHistory();
                        if (GameCanvas.screenId != 6) {
                            GameCanvas.setLoadMode(6);
                        }
                    }
                    scriptEnded = true;
                }
            }
        }
        // While a script is still running, a player state other than 0 is forced back to 0 once
        // and script control is released.
        if (GameCanvas.scriptControlsPlayer && !scriptEnded && !duringInit && Sprite2.state != 0) {
            Sprite2.setState(0, GameCanvas.player);
            GameCanvas.scriptControlsPlayer = false;
        }
        // The queued action runs only once the current script has ended, and it is cleared first
        // so the jump cannot run it again.
        if (scriptEnded && GameCanvas.queuedScript >= 0) {
            int lastId = GameCanvas.queuedScript;
            GameCanvas.queuedScript = -1;
            Renderer.jumpToScript(lastId);
        }
        return scriptEnded;
    }

    // Each entry packs position (bits 32+), remaining count (bits 16-31) and script index (bits 0-15)
    private static void popReturnState() {
        if (GameCanvas.returnIndex >= 0) {
            // For example, offset 0x120, 3 commands left and script 5 pack to (0x120L << 32) | (3
            // << 16) | 5, so the count and index must each fit in 16 bits.
            GameCanvas.commandPos = (int)(GameCanvas.returnStack[GameCanvas.returnIndex] >> 32);
            GameCanvas.commandsLeft = (int)(GameCanvas.returnStack[GameCanvas.returnIndex] >> 16 & 0xFFFFL);
            GameCanvas.scriptIndex = (int)(GameCanvas.returnStack[GameCanvas.returnIndex] & 0xFFFFL);
            GameCanvas.returnIndex--;
        }
    }

    /**
     * Returns the byte offset of the first of count commands from start with the target opcode, or
     * -1, stepping with the same length rule as executeCommand.
     */
    private static int findOpcode(int start, int count, int target) {
        int pc = start;
        int found = -1;
        for (int i = 0; i < count; i++) {
            if ((GameCanvas.scriptCommands[pc] & 0xFF) == target) {
                found = pc;
                break;
            } else {
                pc += 2 + (GameCanvas.scriptCommands[pc + 1] << 1);
            }
        }
        return found;
    }

    static int getBaseValue(Sprite2 obj) {
        switch (obj.type) {
            case 0:
                return obj.data[23];
        }
        return obj.data[8];
    }

    static boolean jumpToScript(int index) {
        // Indexes outside 0..126 are treated as an already finished script.
        if (index < 0 || index >= 0x7f) {
            return true;
        }
        GameCanvas.active3 = false;
        GameCanvas.scriptIndex = index;
        // counts holds each script's start offset and commandCounts its command count.
        GameCanvas.commandPos = GameCanvas.counts[index];
        GameCanvas.commandsLeft = GameCanvas.commandCounts[index];
        GameCanvas.inMenuMode = false;
        GameCanvas.scriptControlsPlayer = true;
        return runCommands();
    }

    private static boolean isBlockingOpcode(int opcode) {
        switch (opcode) {
            case 0x7c:
            case 0x7d:
            case 0x8a:
            case 0x8c:
            case 0x91:
            case 0xa7:
                return true;
        }
        return false;
    }

    static void drawOverlay(Graphics g, boolean left) {
        switch (GameCanvas.scriptCommands[GameCanvas.commandPos] & 0xFF) {
            case 151:
                if (left) {
                    paintMarker(g);
                    break;
                }
                paintPanel(g);
                break;
            case 154:
                if (left) {
                    for (int i = 0; i < GameCanvas.actors[GameCanvas.currentMap][GameCanvas.currentRoom].length; i++) {
                        Sprite2 sprite = GameCanvas.actors[GameCanvas.currentMap][GameCanvas.currentRoom][i];
                        if (sprite.data[10] == 4) {
                            sprite.draw(g, true);
                        }
                    }
                    break;
                }
                break;
            case 157:
                if (!left && !GameCanvas.messageBoxClosed) {
                    paintMenu(g);
                }
                break;
        }
        // The frame is drawn on the non-left pass only.
        if (!left && GameCanvas.animStepG > 0 && GameCanvas.alertMode != 1) {
            Renderer.drawFrame(g, 6, 8, 0, -1);
        }
    }

    // Resolves an object reference: 1 is the player, 0 the selection, others index a layer of the map
    static Sprite2 findObject(int type, int mapIndex, int chunk, int slot) {
        Sprite2 obj = null;
        switch (type) {
            case 1:
                obj = GameCanvas.player;
                break;
            case 0:
                obj = GameCanvas.selected;
                break;
            default:
                // A negative map index means the current map row.
                if (mapIndex < 0) {
                    mapIndex = GameCanvas.currentMap;
                }
                switch (type) {
                    case 4:
                        obj = GameCanvas.entities[mapIndex][chunk][slot];
                        break;
                    case 5:
                        obj = GameCanvas.actors[mapIndex][chunk][slot];
                        break;
                    case 6:
                        obj = GameCanvas.items[mapIndex][chunk][slot];
                        break;
                    case 8:
                        obj = GameCanvas.triggers[mapIndex][chunk][slot];
                        break;
                    case 3:
                        obj = GameCanvas.blocks[mapIndex][chunk][slot];
                        break;
                    case 10:
                        obj = GameCanvas.doors[mapIndex][chunk][slot];
                        break;
                    case 9:
                        obj = GameCanvas.mapObjects[mapIndex][chunk][slot];
                        break;
                    case 2:
                        obj = GameCanvas.decals[mapIndex][chunk][slot];
                        break;
                    case 7:
                        // Type 7 uses slot only and ignores the map and chunk.
                        obj = GameCanvas.sharedObjects[slot];
                        break;
                    case 14:
                        obj = GameCanvas.entities[mapIndex][chunk][slot];
                        break;
                }
        }
        // Types 1 and 0 and the layer types listed are the only ones resolved; any other type
        // gives null.
        return obj;
    }

    private static void moveObject(int objType, int mapIndex, int chunk, int slot, int speed, int facing, int cells, int direction) {
        Sprite2 obj = findObject(objType, mapIndex, chunk, slot);
        if (obj != null) {
            if (obj.type == 0) {
                if (obj == GameCanvas.player) {
                    GameCanvas.scriptControlsPlayer = false;
                }
                // A speed of -1 asks for one computed from data[28] and the key mask that matches
                // direction direction.
                if (speed == -1) {
                    int baseSpeed = obj.data[28];
                    int co = 0;
                    if (direction == 0 || direction == 1 || direction == 7) {
                        co = 0x2040;
                    } else if (direction == 4 || direction == 3 || direction == 5) {
                        co = 0x1010;
                    } else if (direction == 2) {
                        co = 0x404;
                    } else if (direction == 6) {
                        co = 0x900;
                    }
                    speed = Sprite2.packMove(obj, cells, direction, co, baseSpeed);
                }
            }
            // Type 3 objects whose data[12] is 101 or -1 are never moved.
            if (obj.type == 3 && obj.data[12] == 101) {
                return;
            }
            if (obj.type == 3 && obj.data[12] == -1) {
                return;
            }
            obj.move(speed, facing);
        }
    }

    private static void placeObject(int objType, int mapIndex, int chunk, int slot, int time, int mode, int offsetX, int offsetY) {
        Sprite2 obj = Renderer.findObject(objType, mapIndex, chunk, slot);
        if (obj != null) {
            // Times at or after the current frame time give a timed target, earlier ones set it
            // directly.
            if (time >= (int) GameCanvas.frameTime) {
                GameCanvas.setTargetWithMode(obj, time);
            } else {
                GameCanvas.setTarget(obj);
            }
            if (mode == 1) {
                GameCanvas.setCameraOffset(offsetX, offsetY);
            }
        }
    }

    static boolean compareAttribute(int objType, int mapIndex, int chunk, int slot, int attrId, int op, int value, int negate) {
        boolean result = false;
        // The reference must resolve, since a null object throws here.
        int current = Renderer.findObject(objType, mapIndex, chunk, slot).data[attrId];
        switch (op) {
            case 0:
                result = current == value;
                break;
            case 1:
                result = current != value;
                break;
            case 2:
                result = current < value;
                break;
            case 3:
                result = current > value;
                break;
            case 4:
                result = current <= value;
                break;
            case 5:
                result = current >= value;
                break;
        }
        // Unknown operators give false before negation, and negate 1 inverts the result.
        result ^= negate == 1;
        return result;
    }

    static void setAttribute(Sprite2 obj, int attrId, int value, boolean flag) {
        if (obj != null) {
            // Outside menu mode a flagged write to attribute 11 of a type 0 object is ignored.
            if (flag && !GameCanvas.inMenuMode && obj.type == 0 && attrId == 11) return;
            // The value is stored before the type checks, so even the type 3 early return keeps
            // it.
            obj.data[attrId] = value;
            switch (obj.type) {
                case 18:
                    return;
                case 3:
                    // For type 3, only setting attribute 10 to 3 resets the object to frame 0, and
                    // not when data[12] is 101 or -1.
                    if (attrId != 10 || value != 3 || obj.data[12] == 101) {
                        break;
                    }
                    if (obj.type == 3 && obj.data[12] == -1) {
                        return;
                    }
                    Sprite2.resetAnimation(obj);
                    Sprite2.setFrame(obj, 0);
                    break;
            }
        }
    }


    // Called by the loader (op 9), menu 0 row 4 and the pause menu; nothing in the code says more
    // of what they do than their callers.
    private static void applyEffect(int id, Sprite3 sheet, int state) {
    }

    private static void loadSprite(Sprite3 sheet) {
        GameCanvas.menuResource = sheet;
    }

    private static void openDialog(int mode, int table, int entry, int x, int y, int text) {
    }

    // Rows 8 and 13 of the pause menu: it stays in the screen history, so that NO on their
    // prompts (menus 2 and 10, popHistory) comes back to it.
    private static void closeSubMenu() {
        pushHistory();
    }
}
