public final class Renderer {

    // One frame of game logic: input, the active mode's state machine, object updates and timers.
    static void updateFrame() {
        // While an exit is pending the whole frame is skipped. Only a key in mask 16416 clears it
        // and returns to returnScreen.
        if (GameCanvas.exitPending) {
            if ((GameCanvas.keysPressed & 16416) != 0) {
                GameCanvas.exitPending = false;
                Camera.reset(true, true);
                playScript(11, true);
                changeState(GameCanvas.returnScreen, 0);
            }
            return;
        }
        Profiler.begin(0);
        // Event 24 is posted only while play is live, ready, with no dialog, pause or busy state
        // and with input enabled.
        if (GameCanvas.playing && GameCanvas.ready && (GameCanvas.checkFlag(65536) || GameCanvas.eventRequested || GameCanvas.eventQueued) && !GameCanvas.dialogOpen && !GameCanvas.paused && !GameCanvas.busy && GameCanvas.inputEnabled) {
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
            if ((GameCanvas.keysPressed & 16416) != 0 || (GameCanvas.keysPressed & 65536) != 0) {
                GameCanvas.playSound(20);
                GameCanvas.paused = false;
                GameCanvas.needsRedraw = true;
            } else {
                if ((GameCanvas.keysPressed & 32768) == 0) {
                    return;
                }
                pauseGame();
            }
        }
        GameCanvas.processInput();
        Profiler.begin(1);
        // While mode 1 sits on script opcode 151, and during any transition or fade, the scene
        // update and the actor pass below are both skipped.
        if (!(GameCanvas.gameMode == 1 && (GameCanvas.script[GameCanvas.scriptPos] & 255) == 151)) {
            if (!GameCanvas.transitionActive && !GameCanvas.fadeActive) {
                GameCanvas.updateScene();
            }
        }
        Profiler.end(1);
        Sprite2.beginFrame();
        switch (GameCanvas.gameMode) {
            case 0:
                Profiler.begin(2);
                Camera.prepare(GameCanvas.player);
                Sprite2.updateMovement(GameCanvas.player);
                Sprite2.updateCollision(GameCanvas.player);
                Profiler.end(2);
                // Both markOccupied calls run with the pre-push position. The position updatePush
                // produced is saved in x2/y2 and put back only after the second call.
                if (GameCanvas.pushedObject != null) {
                    int x = GameCanvas.player.sprite.posX;
                    int y = GameCanvas.player.sprite.posY;
                    // Occupancy mode 0 and mode 1 bracket the push. The player actor updates
                    // further down are bracketed the same way.
                    GameCanvas.markOccupied(GameCanvas.player, 0, true);
                    GameCanvas.updatePush();
                    int x2 = GameCanvas.player.sprite.posX;
                    int y2 = GameCanvas.player.sprite.posY;
                    GameCanvas.player.sprite.posX = x;
                    GameCanvas.player.sprite.posY = y;
                    GameCanvas.markOccupied(GameCanvas.player, 1, true);
                    GameCanvas.player.sprite.posX = x2;
                    GameCanvas.player.sprite.posY = y2;
                } else if (GameCanvas.canPush) {
                    GameCanvas.pushedObject = null;
                    Sprite2[] list = GameCanvas.objects;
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
                            boolean flag = false;
                            int ax = list[i].sprite.posX >> 14;
                            int ay = list[i].sprite.posY >> 14;
                            ax /= 9;
                            ay /= 9;
                            int aw2;
                            int ah;
                            switch (list[i].type) {
                                case 9: {
                                    aw2 = GameCanvas.getProperty(list[i].data[0], 6);
                                    ah = GameCanvas.getProperty(list[i].data[0], 7);
                                    break;
                                }
                                case 16: {
                                    aw2 = GameCanvas.toTiles(list[i].data[5]);
                                    ah = GameCanvas.toTiles(list[i].data[6]);
                                    break;
                                }
                                default: {
                                    aw2 = list[i].data[2];
                                    ah = list[i].data[3];
                                }
                            }
                            // A zero width or height still covers the object's own cell. With ax =
                            // 4 and aw2 = 0, bx starts at 3 and is bumped to 4.
                            int bx = ax + aw2 - 1;
                            int by = ay + ah - 1;
                            if (aw2 == 0) {
                                ++bx;
                            }
                            if (ah == 0) {
                                ++by;
                            }
                            // Pushing needs an exact direction match. The selection scan below
                            // only tests mask bits. pushX/pushY get the object's cell shifted one
                            // cell toward the push target, converted back to fixed point.
                            if (Sprite2.direction == 1028 && ay <= userY) {
                                if (flag = rectContains(userX, userY - 1, userX, userY, ax, ay, bx, by)) {
                                    GameCanvas.pushDir = 2;
                                    // * binds tighter than <<, so this is (ax * 9) << 14. For ax =
                                    // 3 that is 27 pixels, or 27 << 14.
                                    offsetX = ax * 9 << 14;
                                    offsetY = (ay - 1) * 9 << 14;
                                }
                            } else if (Sprite2.direction == 2304 && by >= userY) {
                                if (flag = rectContains(userX, userY, userX, userY + 1, ax, ay, bx, by)) {
                                    GameCanvas.pushDir = 3;
                                    offsetX = ax * 9 << 14;
                                    offsetY = (ay + 1) * 9 << 14;
                                }
                            } else if (Sprite2.direction == 8256 && bx >= userX) {
                                if (flag = rectContains(userX, userY, userX + 1, userY, ax, ay, bx, by)) {
                                    GameCanvas.pushDir = 1;
                                    offsetX = (ax + 1) * 9 << 14;
                                    offsetY = ay * 9 << 14;
                                }
                            } else if (Sprite2.direction == 4112 && ax <= userX && (flag = rectContains(userX - 1, userY, userX, userY, ax, ay, bx, by))) {
                                GameCanvas.pushDir = 0;
                                offsetX = (ax - 1) * 9 << 14;
                                offsetY = ay * 9 << 14;
                            }
                            if (flag) {
                                // Distance is measured in cell-index space, where a row adds 256.
                                // One row apart counts as 256, the same as 256 columns apart.
                                int da2 = abs(GameCanvas.player.cellIndex - ((list[i].sprite.posY >> 14 << 8) + (list[i].sprite.posX >> 14)));
                                if (da2 < da) {
                                    da = da2;
                                    index = i;
                                    // These fields are rewritten each time a nearer candidate
                                    // turns up. After the loop they describe the nearest one only.
                                    GameCanvas.pushedObject = list[index];
                                    GameCanvas.pushState = 0;
                                    GameCanvas.pushX = offsetX;
                                    GameCanvas.pushY = offsetY;
                                    GameCanvas.pushStep = 0;
                                    GameCanvas.pushTile = GameCanvas.tileAt(GameCanvas.toTiles(GameCanvas.pushedObject.sprite.posX >> 14), GameCanvas.toTiles(GameCanvas.pushedObject.sprite.posY >> 14));
                                    GameCanvas.pushTileFlags = GameCanvas.tileFlagsAt(GameCanvas.toTiles(GameCanvas.pushedObject.sprite.posX >> 14), GameCanvas.toTiles(GameCanvas.pushedObject.sprite.posY >> 14));
                                }
                            }
                        }
                    }
                    // A push starts only when a candidate was found and currentAction is not 100.
                    // The animation plays only when playPushAnim is set.
                    if (index >= 0 && Sprite2.currentAction != 100) {
                        do {
                            if (!GameCanvas.playPushAnim) break;
                            Camera.prepare(GameCanvas.player);
                            Sprite2.startAnimation(11, GameCanvas.player);
                            break;
                        } while (false);
                        GameCanvas.pushState = 1;
                    } else {
                        GameCanvas.pushedObject = null;
                    }
                }
                GameCanvas.placeObject(GameCanvas.player, 1, GameCanvas.currentPlayer);
                break;
            case 2:
                // Interaction steps: 0/1 run the optional data[14] stage and then the data[16]
                // script. 2/3 run the optional data[17] stage, then step 5 waits for the sprite
                // sequence to end. 6/7 walk the open slots, and 11/12 run the item action for each
                // filled slot.
                if (GameCanvas.activeObject != null) {
                    switch (GameCanvas.interactStep) {
                        case 1: {
                            if (updateGame()) {
                                changeState(GameCanvas.screen, 0);
                                jumpToScript(GameCanvas.activeObject.data[16]);
                                break;
                            }
                            break;
                        }
                        case 0: {
                            if (GameCanvas.activeObject.data[14] != -1) {
                                startStage(GameCanvas.stageScreen, 0, GameCanvas.activeObject.data[13], GameCanvas.activeObject.data[14], null, GameCanvas.resources[7], -1);
                                GameCanvas.interactStep = 1;
                                break;
                            }
                            changeState(GameCanvas.screen, 0);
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
                            startStage(GameCanvas.stageScreen, 0, GameCanvas.activeObject.data[13], GameCanvas.activeObject.data[25], null, GameCanvas.resources[7], -1);
                            GameCanvas.interactStep = 1;
                            break;
                        }
                        case 6: {
                            if (GameCanvas.isReady(GameCanvas.activeObject)) {
                                GameCanvas.slotIndex = 0;
                                // Slot s is done when bit 8 << s of data[28] is set. Slot 0 is bit
                                // 8 and slot 5 is bit 256. The loop stops at the first open slot,
                                // or at 6 when all are done.
                                while ((GameCanvas.activeObject.data[28] & 8 << GameCanvas.slotIndex) != 0 && GameCanvas.slotIndex < 6) {
                                    ++GameCanvas.slotIndex;
                                }
                                if (GameCanvas.slotIndex < 6) {
                                    int t = GameCanvas.activeObject.data[GameCanvas.slotField(GameCanvas.slotIndex)];
                                    switchScreen(t, false);
                                    GameCanvas.interactStep = 7;
                                    break;
                                }
                            }
                            changeState(GameCanvas.screen, 0);
                            break;
                        }
                        case 7: {
                            if (updateState(false)) {
                                if (GameCanvas.checkResult()) {
                                    if (GameCanvas.selection[1] == -1) {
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
                                        changeState(GameCanvas.screen, 0);
                                        jumpToScript(GameCanvas.activeObject.data[19]);
                                        break;
                                    }
                                    break;
                                }
                                changeState(GameCanvas.screen, 0);
                                break;
                            }
                            break;
                        }
                        case 3: {
                            if (updateGame()) {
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
                                startStage(GameCanvas.stageScreen, 0, GameCanvas.activeObject.data[13], GameCanvas.activeObject.data[17], null, GameCanvas.resources[7], -1);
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
                                int slot = GameCanvas.slotField(GameCanvas.slotIndex);
                                int id = GameCanvas.activeObject.data[slot];
                                if (id != -1) {
                                    if (sumAmountAt(id, GameCanvas.currentPlayer) > 0) {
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
                                if (GameCanvas.actionSucceeded) {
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
                updateState(true);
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
        GameCanvas.nextScreenId = GameCanvas.screen;
        GameCanvas.currentCell = GameCanvas.gameMode;
        GameCanvas.currentMenu.update();
        Profiler.begin(3);
        if (!(GameCanvas.gameMode == 1 && (GameCanvas.script[GameCanvas.scriptPos] & 255) == 151)) {
            if (!GameCanvas.transitionActive && !GameCanvas.fadeActive) {
                if (GameCanvas.screen == 6) {
                    boolean flag2 = GameCanvas.gameMode == 0 || GameCanvas.gameMode == 4 || GameCanvas.isFreeMode();
                    Sprite2.drawCount = 0;
                    int k = 0;
                    // k is 1 only on the frame where flag2 changes. Inactive actors reset their
                    // animation once, at that switch, and not every frame.
                    if (flag2 != GameCanvas.lastState) {
                        GameCanvas.lastState = flag2;
                        k = 1;
                    }
                    GameCanvas.markOccupied(GameCanvas.player, 0, true);
                    for (int i2 = 0; i2 < GameCanvas.actors[GameCanvas.roomCol][GameCanvas.roomRow].length; ++i2) {
                        boolean flag3 = Sprite2.isActive(GameCanvas.actors[GameCanvas.roomCol][GameCanvas.roomRow][i2]);
                        if (!flag2 && !flag3) {
                            if (k != 0) {
                                Sprite2.resetAnimation(GameCanvas.actors[GameCanvas.roomCol][GameCanvas.roomRow][i2]);
                            }
                            GameCanvas.actors[GameCanvas.roomCol][GameCanvas.roomRow][i2].sprite.update();
                        } else {
                            // Actors near the camera always update; type 3 also updates in rooms (0,3) and (0,6).
                            boolean inView = false;
                            if (GameCanvas.actors[GameCanvas.roomCol][GameCanvas.roomRow][i2].group != -100) {
                                Sprite2 ip = GameCanvas.actors[GameCanvas.roomCol][GameCanvas.roomRow][i2];
                                // The window is centred on camera + (64, 80) and reaches 84 and
                                // 100 pixels either way. That is 20 pixels past a 128 by 160 area
                                // at the camera. Actors in group -100 are never in view.
                                int cx = (GameCanvas.cameraX >> 14) + 64;
                                int cy = (GameCanvas.cameraY >> 14) + 80;
                                inView = abs((ip.sprite.posX >> 14) - cx) < 84 && abs((ip.sprite.posY >> 14) - cy) < 100;
                            }
                            if (!inView && (GameCanvas.actors[GameCanvas.roomCol][GameCanvas.roomRow][i2].type != 3 || GameCanvas.roomRow != 6 && GameCanvas.roomRow != 3 || GameCanvas.roomCol != 0)) {
                                continue;
                            }
                            Camera.prepare(GameCanvas.actors[GameCanvas.roomCol][GameCanvas.roomRow][i2]);
                            Sprite2.updateBehavior(GameCanvas.actors[GameCanvas.roomCol][GameCanvas.roomRow][i2], true);
                            GameCanvas.placeObject(GameCanvas.actors[GameCanvas.roomCol][GameCanvas.roomRow][i2], 3, i2);
                        }
                    }
                    GameCanvas.markOccupied(GameCanvas.player, 1, true);
                }
            }
        }
        animateScroll();
        Profiler.end(3);
        // Draw lists are rebuilt every third tick only, in this fixed order. rebuildGrid runs
        // after doors and before blocks.
        if (GameCanvas.screen == 6 && GameCanvas.tickCount % 3 == 0) {
            Sprite2.sorted = false;
            GameCanvas.beginRefresh(false);
            for (int i3 = 0; i3 < GameCanvas.entities[GameCanvas.roomCol][GameCanvas.roomRow].length; ++i3) {
                if (GameCanvas.entities[GameCanvas.roomCol][GameCanvas.roomRow][i3].type != 22) continue;
                GameCanvas.refreshLinked(GameCanvas.entities[GameCanvas.roomCol][GameCanvas.roomRow][i3]);
            }
            GameCanvas.refreshObjects(GameCanvas.tiles[GameCanvas.roomCol][GameCanvas.roomRow], GameCanvas.tiles[GameCanvas.roomCol][GameCanvas.roomRow].length);
            GameCanvas.refreshObjects(GameCanvas.triggers[GameCanvas.roomCol][GameCanvas.roomRow], GameCanvas.triggers[GameCanvas.roomCol][GameCanvas.roomRow].length);
            GameCanvas.refreshActors(GameCanvas.actors[GameCanvas.roomCol][GameCanvas.roomRow], GameCanvas.actors[GameCanvas.roomCol][GameCanvas.roomRow].length, true);
            GameCanvas.refreshObjects(GameCanvas.items[GameCanvas.roomCol][GameCanvas.roomRow], GameCanvas.items[GameCanvas.roomCol][GameCanvas.roomRow].length);
            GameCanvas.refreshObjects(GameCanvas.doors[GameCanvas.roomCol][GameCanvas.roomRow], GameCanvas.doors[GameCanvas.roomCol][GameCanvas.roomRow].length);
            GameCanvas.rebuildGrid();
            GameCanvas.refreshObjects(GameCanvas.blocks[GameCanvas.roomCol][GameCanvas.roomRow], GameCanvas.blocks[GameCanvas.roomCol][GameCanvas.roomRow].length);
            GameCanvas.refreshObjects(GameCanvas.decals[GameCanvas.roomCol][GameCanvas.roomRow], GameCanvas.decals[GameCanvas.roomCol][GameCanvas.roomRow].length);
            GameCanvas.refreshObjects(GameCanvas.sharedObjects, GameCanvas.sharedObjects.length);
            if (GameCanvas.objectCount > 0) {
                GameCanvas.updateObjects();
            }
        }
        if (GameCanvas.gameMode == 0) {
            GameCanvas.selected = null;
            Sprite2[] list = GameCanvas.objects;
            int mx = GameCanvas.player.sprite.posX >> 14;
            int my = GameCanvas.player.sprite.posY >> 14;
            mx /= 9;
            my /= 9;
            int index = -1;
            int da = 41088;
            for (int i = 0; i < GameCanvas.objectCount; ++i) {
                if (!GameCanvas.isSelectable(list[i])) continue;
                int ax = list[i].sprite.posX >> 14;
                int ay = list[i].sprite.posY >> 14;
                ax /= 9;
                ay /= 9;
                int bx;
                int by;
                // Actors of type below 9 that are taller than wide get a 3 by 3 cell box around
                // their cell. Others use their rendered pixel box divided into cells.
                if (list[i].type < 9) {
                    int[] boxB = list[i].sprite.renderPixels();
                    int a = boxB[2] - boxB[0];
                    int b = boxB[3] - boxB[1];
                    if (b > a) {
                        --ax;
                        --ay;
                        bx = ax + 2;
                        by = ay + 2;
                    } else {
                        ax = boxB[0] / 9;
                        ay = boxB[1] / 9;
                        bx = boxB[2] / 9;
                        by = boxB[3] / 9;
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
                    int aw = GameCanvas.toTiles(list[i].data[5]);
                    int ah = GameCanvas.toTiles(list[i].data[6]);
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
                    int[] aa = GameCanvas.entities[GameCanvas.roomCol][GameCanvas.roomRow][list[i].data[9]].data;
                    int aw = GameCanvas.toTiles(aa[2]) + (aa[2] % 9 == 0 ? 0 : 1);
                    int ah = GameCanvas.toTiles(aa[3]) + (aa[3] % 9 == 0 ? 0 : 1);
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
                boolean flag = false;
                // The player's probe is a 3 by 2 (or 2 by 3) cell block reaching one cell toward
                // the facing side. Here the direction is tested by mask bits.
                if ((Sprite2.direction & 1028) != 0 && ay <= my) {
                    flag = rectContains(mx - 1, my - 1, mx + 1, my, ax, ay, bx, by);
                } else if ((Sprite2.direction & 8256) != 0 && bx >= mx) {
                    flag = rectContains(mx, my - 1, mx + 1, my + 1, ax, ay, bx, by);
                } else if ((Sprite2.direction & 2304) != 0 && by >= my) {
                    flag = rectContains(mx - 1, my, mx + 1, my + 1, ax, ay, bx, by);
                } else if ((Sprite2.direction & 4112) != 0 && ax <= mx) {
                    flag = rectContains(mx - 1, my - 1, mx, my + 1, ax, ay, bx, by);
                }
                // Type 11 is never selected, even when it overlaps the probe.
                if (!flag || list[i].type == 11) continue;
                int cell = list[i].cellIndex;
                // Type 14 with data[1] of 0 or more measures distance from its current position
                // rather than its stored cellIndex.
                if (list[i].type == 14 && list[i].data[1] >= 0) {
                    cell = (list[i].sprite.posY >> 14 << 8) + (list[i].sprite.posX >> 14);
                }
                int da2 = abs(GameCanvas.player.cellIndex - cell);
                if (da2 < da) {
                    da = da2;
                    index = i;
                }
            }
            if (index >= 0) {
                GameCanvas.selected = list[index];
                int[] psb = GameCanvas.getBounds(GameCanvas.selected);
                // The cursor sits at the top centre of the selected bounds, converted to screen
                // pixels by subtracting the camera.
                int cx = psb[0] + psb[2] >> 1;
                int cy = psb[1];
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
                if (GameCanvas.cursors[1].state != mode) {
                    GameCanvas.cursors[1].setMode(mode);
                } else {
                    GameCanvas.cursors[1].update();
                }
            }
        }
        if (GameCanvas.screen == 6 && GameCanvas.gameMode == 0) {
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
                GameCanvas.blinkTimer = GameCanvas.createTimer();
            }
            if (GameCanvas.timerElapsed(GameCanvas.blinkTimer, 200)) {
                GameCanvas.blinkOn = !GameCanvas.blinkOn;
            }
        } else {
            GameCanvas.blinkOn = true;
            if (GameCanvas.blinkTimer != -1) {
                GameCanvas.releaseTimer(GameCanvas.blinkTimer);
                GameCanvas.blinkTimer = -1;
            }
        }
        if (GameCanvas.selection[1] != -1) {
            int kind = GameCanvas.itemProperty(GameCanvas.selection[1], 21);
            // The selected item blinks while the player holds none of it, or when it is kind 6 and
            // selection[4] is 0 or less. Otherwise it stays lit and its timer is released.
            if (!(GameCanvas.inventory[GameCanvas.currentPlayer][GameCanvas.selection[1]] == 0 || kind == 6 && GameCanvas.selection[4] <= 0)) {
                GameCanvas.blinkOn2 = true;
                if (GameCanvas.itemBlinkTimer != -1) {
                    GameCanvas.releaseTimer(GameCanvas.itemBlinkTimer);
                    GameCanvas.itemBlinkTimer = -1;
                }
            } else {
                if (GameCanvas.itemBlinkTimer == -1) {
                    GameCanvas.itemBlinkTimer = GameCanvas.createTimer();
                }
                if (GameCanvas.timerElapsed(GameCanvas.itemBlinkTimer, 200)) {
                    GameCanvas.blinkOn2 = !GameCanvas.blinkOn2;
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
            GameCanvas.ready = updateGame();
        }
        if (GameCanvas.transitionActive) {
            updateGame();
        }
        if (GameCanvas.screen == 6) {
            GameCanvas.updateRoom();
            int old_c = GameCanvas.roomCol;
            int old_r = GameCanvas.roomRow;
            // Tick the current room's entities; stop as soon as one of them changes the room.
            for (int i2 = 0; i2 < GameCanvas.entities.length; ++i2) {
                if (GameCanvas.entities[i2] == null) continue;
                for (int j = 0; j < GameCanvas.entities[i2].length; ++j) {
                    if (GameCanvas.entities[i2][j] == null) continue;
                    boolean roomChanged = false;
                    for (int k = 0; k < GameCanvas.entities[i2][j].length; ++k) {
                        // Only the current room's entities tick. Ticking stops at once if one of
                        // them moves to another room, so no entity of the new room runs this
                        // frame.
                        if (i2 != old_c || j != old_r) continue;
                        int old_st = GameCanvas.gameMode;
                        GameCanvas.entities[i2][j][k].tick();
                        if (GameCanvas.roomCol != old_c || GameCanvas.roomRow != old_r) {
                            roomChanged = true;
                            break;
                        }
                        // Records the last entity whose tick changed gameMode.
                        if (old_st != GameCanvas.gameMode) {
                            GameCanvas.activeIndex = k;
                        }
                    }
                    if (roomChanged) break;
                }
            }
            if (GameCanvas.screen == 6) {
                if ((GameCanvas.keysPressed & 32768) != 0) {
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
        if (GameCanvas.screen == 6) {
            GameCanvas.drawLayer(GameCanvas.backgroundLayer, GameCanvas.resources[6], GameCanvas.cameraX >> 14, GameCanvas.cameraY >> 14, 0, 0);
        }
        if (GameCanvas.forceEvent) {
            GameCanvas.postEvent(24);
        }
        Profiler.end(0);
    }
}
