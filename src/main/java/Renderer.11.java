public final class Renderer {

    /**
     * Parses entries from data at off until a key below 101 or an unknown key, appending them to
     * the GameCanvas tables. dataIndexes holds running write positions: [0] next script entry, [1]
     * next text entry, [2] dataA position, [4] dataB position. Returns the offset where parsing
     * stopped; with null data it returns off unchanged.
     */
    static int readScript(byte[] data, int off, int[] dataIndexes, int mode, int[][][] dataD, int mapId) {
        if (data != null) {
            // true while the last header opened a script entry (101), false after a text entry (102)
            boolean flag = false;
            boolean running = true;
            int slot = 0;
            while (running && off < data.length) {
                int key;
                if ((key = data[off++] & 0xff) < 101) {
                    running = false;
                    // Rewinds so the returned offset points at the first byte below 101, leaving
                    // it for the caller. Keys 104 to 109 also stop parsing, but they stay consumed
                    // together with their length byte.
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
                        int segment = Camera.segmentFor(mode, mapId, 0);
                        dataD[segment][dataIndexes[slot]][0] = value;
                        dataD[segment][dataIndexes[slot]++][1] = dataIndexes[0];
                        // Four payload bytes, off to off+3, are read here before the whole payload
                        // is skipped.
                        if (data[off] == 1) {
                            GameCanvas.hashTable[data[off + 1]] = (short) dataIndexes[0];
                            GameCanvas.dataE[data[off + 1]] = data[off + 2];
                        }
                        GameCanvas.enabled[dataIndexes[0]] = data[off + 3] == 1;
                        // counts and dataC hold this entry's start offset in dataB and its command
                        // count. Case 123 in runCommands jumps by loading exactly these two into
                        // stateBank and stateFlags.
                        GameCanvas.counts[dataIndexes[0]] = dataIndexes[4];
                        GameCanvas.dataC[dataIndexes[0]++] = 0;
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
                        int segment = Camera.segmentFor(mode, mapId, 1);
                        dataD[segment][dataIndexes[slot]][0] = value;
                        dataD[segment][dataIndexes[slot]++][1] = dataIndexes[1];
                        // The length byte of a text entry is not skipped, so the bytes after it
                        // are parsed as the next key. offsets3 records where the next dataA write
                        // begins.
                        GameCanvas.offsets3[dataIndexes[1]++] = dataIndexes[2];
                        flag = false;
                        break;
                    }
                    case 103:
                        for (int i = 0; i < len; i++) {
                            GameCanvas.dataA[dataIndexes[2]++] = data[off++];
                        }
                        // writeInt stores the current dataB write position after the copied text.
                        // The zero byte that follows is the counter that later commands bump
                        // through dataA[dataIndexes[2] - 1].
                        dataIndexes[2] = writeInt(GameCanvas.dataA, dataIndexes[2], dataIndexes[4]);
                        GameCanvas.dataA[dataIndexes[2]++] = 0;
                        break;
                    default:
                        if (key >= 110) {
                            // command: count it on the open entry, then copy opcode, length and arguments
                            if (flag) {
                                GameCanvas.dataC[dataIndexes[0] - 1]++;
                            } else {
                                // After a text entry the counter is the byte just before
                                // dataIndexes[2], the zero that case 103 writes last. It wraps
                                // past 127 like any Java byte.
                                GameCanvas.dataA[dataIndexes[2] - 1]++;
                            }
                            GameCanvas.dataB[dataIndexes[4]++] = (byte) key;
                            GameCanvas.dataB[dataIndexes[4]++] = (byte) len;
                            // Each command stores its length as a count of 16-bit words, so it
                            // takes 2 + 2*len bytes in dataB. With len 9 that is 20 bytes, the
                            // same step that runCommands and skipBlock compute from
                            // dataB[stateBank + 1]. There it is read back as a signed byte, so len
                            // must stay below 128.
                            for (int i = 0; i < len << 1; i++) {
                                GameCanvas.dataB[dataIndexes[4]++] = data[off++];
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
     * Runs after a command in runCommands. stateBank still points at that command and stateFlags
     * still counts it, so stateFlags - 1 > 0 means a following command exists, and its opcode is
     * peeked as nextOpcode. Nothing happens unless the command just run passes isBlockingOpcode.
     * passed is the condition result.
     */
    private static void skipBlock(boolean passed) {
        int stateIndex = GameCanvas.dataB[GameCanvas.stateBank] & 255;
        int nextOpcode = -1;
        if (GameCanvas.stateFlags - 1 > 0) {
            int cmdOffset = 2 + (GameCanvas.dataB[GameCanvas.stateBank + 1] << 1);
            nextOpcode = GameCanvas.dataB[GameCanvas.stateBank + cmdOffset] & 255;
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
                // 145 or 146 leaves stateBank on it with stateFlags still counting it, so the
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

                    --GameCanvas.stateFlags;
                    if (GameCanvas.stateFlags > 0) {
                        step = 2 + (GameCanvas.dataB[GameCanvas.stateBank + 1] << 1);
                        GameCanvas.stateBank += step;
                    }

                    if (GameCanvas.stateFlags - 1 > 0) {
                        step = 2 + (GameCanvas.dataB[GameCanvas.stateBank + 1] << 1);
                        nextOpcode = GameCanvas.dataB[GameCanvas.stateBank + step] & 255;
                    }

                    int size = GameCanvas.dataB[GameCanvas.stateBank] & 255;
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
                    if (GameCanvas.stateFlags <= 0) {
                        return;
                    }
                }
            }

            // When the condition held and the next command is 143, skipping continues while the
            // current command is 143 or the next one is 143 or 144.
            if (passed && nextOpcode == 143 && GameCanvas.stateFlags > 0) {
                int size;
                do {
                    --GameCanvas.stateFlags;
                    if (GameCanvas.stateFlags > 0) {
                        size = 2 + (GameCanvas.dataB[GameCanvas.stateBank + 1] << 1);
                        GameCanvas.stateBank += size;
                    }

                    size = GameCanvas.dataB[GameCanvas.stateBank] & 255;
                    if (GameCanvas.stateFlags - 1 > 0) {
                        int cmdOffset = 2 + (GameCanvas.dataB[GameCanvas.stateBank + 1] << 1);
                        nextOpcode = GameCanvas.dataB[GameCanvas.stateBank + cmdOffset] & 255;
                    }
                }
                while ((nextOpcode == 144 || size == 143 || nextOpcode == 143) && GameCanvas.stateFlags > 0);
            }
        }

    }


    /**
     * Runs commands from stateBank. Opcodes below 150 run back to back in one call. One opcode of
     * 150 or more runs and ends the call, with stateBank left on it. Returns true only when the
     * script has no commands left. Arguments are 16-bit words at baseIndex + 2k.
     */
    static boolean runCommands() {

        int key = GameCanvas.dataB[GameCanvas.stateBank] & 255;
        int baseIndex = GameCanvas.stateBank + 2;

        boolean finished = false;

        boolean isMenuAnimation = GameCanvas.inMenuMode;

        if (!isMenuAnimation && GameCanvas.screenId == 2) {
            isMenuAnimation = true;
        }

        // immediate commands (below 150) run in a batch
        while (GameCanvas.stateFlags > 0 && key < 150) {

            boolean isBlocking = false;
            GameCanvas.animStepH = 0;

            switch (key) {
                case 110:
                    moveObject(readShort(GameCanvas.dataB, baseIndex), readShort(GameCanvas.dataB, baseIndex + 4), readShort(GameCanvas.dataB, baseIndex + 6), readShort(GameCanvas.dataB, baseIndex + 8), readShort(GameCanvas.dataB, baseIndex + 10), readShort(GameCanvas.dataB, baseIndex + 12), readShort(GameCanvas.dataB, baseIndex + 14), readShort(GameCanvas.dataB, baseIndex + 16));
                    break;
                case 111:
                    GameCanvas.moveCursor(readShort(GameCanvas.dataB, baseIndex), readShort(GameCanvas.dataB, baseIndex + 2));
                    break;
                case 112:
                    GameCanvas.applyToSprite(readShort(GameCanvas.dataB, baseIndex), readShort(GameCanvas.dataB, baseIndex + 4), readShort(GameCanvas.dataB, baseIndex + 6), readShort(GameCanvas.dataB, baseIndex + 8), readShort(GameCanvas.dataB, baseIndex + 14), isMenuAnimation);
                    break;
                case 113:
                    GameCanvas.setSpriteField(readShort(GameCanvas.dataB, baseIndex + 2), readShort(GameCanvas.dataB, baseIndex + 4), readShort(GameCanvas.dataB, baseIndex + 6), readShort(GameCanvas.dataB, baseIndex + 12));
                    break;
                case 114:
                    GameCanvas.setSpriteValue(readShort(GameCanvas.dataB, baseIndex + 2), readShort(GameCanvas.dataB, baseIndex + 4), readShort(GameCanvas.dataB, baseIndex + 6), readShort(GameCanvas.dataB, baseIndex + 8));
                    break;
                case 115:
                    GameCanvas.clearTile(readShort(GameCanvas.dataB, baseIndex + 2), readShort(GameCanvas.dataB, baseIndex + 8), readShort(GameCanvas.dataB, baseIndex + 10));
                    break;
                case 117:
                    GameCanvas.loadLevel(readShort(GameCanvas.dataB, baseIndex));
                    if (isMenuAnimation) {
                        // Blocks inside this call, refreshing the layout until isGroupDone returns
                        // true.
                        boolean done;
                        do {
                            GameCanvas.refreshLayout();
                            done = GameCanvas.isGroupDone(readShort(GameCanvas.dataB, baseIndex));
                        } while (!done);
                    }
                    break;
                case 118: {
                    short objectId = readShort(GameCanvas.dataB, baseIndex);
                    short slot = readShort(GameCanvas.dataB, baseIndex + 4);
                    short layer = readShort(GameCanvas.dataB, baseIndex + 6);
                    short frame = readShort(GameCanvas.dataB, baseIndex + 8);
                    short x = readShort(GameCanvas.dataB, baseIndex + 10);
                    short y = readShort(GameCanvas.dataB, baseIndex + 12);
                    int animMode = 0;

                    GameObject object;
                    if ((object = resolveObject(objectId, slot, layer, frame)) != null) {
                        if (GameCanvas.mapRow == slot && GameCanvas.cursorX == layer) {
                            switch (object.type) {
                                case 9:
                                case 10:
                                case 11:
                                case 16:
                                    // Occupancy is cleared before the move and set again after it,
                                    // but only when the target cell (slot, layer) is the one shown
                                    // (mapRow, cursorX).
                                    clearOccupied(object);
                                    break;
                                default:
                                    break;
                            }

                            switch (object.type) {
                                case 0:
                                    animMode = 1;
                                    GameCanvas.setObjectState(object, 1, true);
                                    Camera.centerOn(object);
                                    break;
                                case 1:
                                    animMode = 2;
                                    GameCanvas.setObjectState(object, 1, true);
                                    Camera.centerOn(object);
                                    break;
                                case 3:
                                    animMode = 3;
                                    GameCanvas.setObjectState(object, 1, true);
                                    Camera.centerOn(object);
                                    break;
                                case 9:
                                    animMode = 5;
                                    Camera.centerOn(object);
                                    break;
                                default:
                                    break;
                            }
                        }

                        // Grid cell to position: cells are 9 units wide and the object sits 4
                        // units in, so x = 2 gives 22.
                        object.sprite.setPosition(x * 9 + 4, y * 9 + 4);

                        if (GameCanvas.mapRow == slot && GameCanvas.cursorX == layer) {
                            switch (object.type) {
                                case 9:
                                case 10:
                                case 11:
                                case 16:
                                    markOccupied(object, true);
                                    break;
                                case 23:
                                    GameObject.placeSprite(object, slot, layer);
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
                                    GameCanvas.drawSpriteAt(object, animMode, frame);
                                    break;
                                case 9:
                                    GameCanvas.drawSpriteAt(object, animMode, frame);
                                    break;
                                default:
                                    break;
                            }
                        } else if (object.type == 23) {
                            GameObject.placeSprite(object, slot, layer);
                        }

                        if (object.type == 14) {
                            // Bounds are stored as x, y, width, height, so {10, 20, 40, 35}
                            // becomes 10, 20, 30, 15.
                            int[] bounds = object.sprite.renderBuffer();
                            object.attributes[9] = bounds[0];
                            object.attributes[10] = bounds[1];
                            object.attributes[11] = bounds[2] - bounds[0];
                            object.attributes[12] = bounds[3] - bounds[1];
                        }
                    }
                    break;
                }
                case 119:
                    placeObject(readShort(GameCanvas.dataB, baseIndex), readShort(GameCanvas.dataB, baseIndex + 4), readShort(GameCanvas.dataB, baseIndex + 6), readShort(GameCanvas.dataB, baseIndex + 8), readShort(GameCanvas.dataB, baseIndex + 10), readShort(GameCanvas.dataB, baseIndex + 12), readShort(GameCanvas.dataB, baseIndex + 14), readShort(GameCanvas.dataB, baseIndex + 16));
                    break;
                case 124:
                    isBlocking = compareAttribute(2, readShort(GameCanvas.dataB, baseIndex + 10), readShort(GameCanvas.dataB, baseIndex + 12), readShort(GameCanvas.dataB, baseIndex + 14), readShort(GameCanvas.dataB, baseIndex), readShort(GameCanvas.dataB, baseIndex + 2), readShort(GameCanvas.dataB, baseIndex + 4), readShort(GameCanvas.dataB, baseIndex + 6));
                    break;
                case 125:
                    isBlocking = compareAttribute(1, 0, 0, 0, readShort(GameCanvas.dataB, baseIndex), readShort(GameCanvas.dataB, baseIndex + 2), readShort(GameCanvas.dataB, baseIndex + 4), readShort(GameCanvas.dataB, baseIndex + 6));
                    break;
                case 128:
                    GameCanvas.setPlayerStat(readShort(GameCanvas.dataB, baseIndex), readShort(GameCanvas.dataB, baseIndex + 2));
                    break;
                case 130:
                    GameCanvas.applyToGroup(readShort(GameCanvas.dataB, baseIndex), readShort(GameCanvas.dataB, baseIndex + 4), readShort(GameCanvas.dataB, baseIndex + 6), readShort(GameCanvas.dataB, baseIndex + 8), readShort(GameCanvas.dataB, baseIndex + 10), readShort(GameCanvas.dataB, baseIndex + 12), isMenuAnimation);
                    break;
                case 131:
                    GameCanvas.directionOffset = readShort(GameCanvas.dataB, baseIndex);
                    break;
                case 132:
                    if (GameCanvas.selected != null) {
                        GameCanvas.selected.attributes[9] = 0;
                    }
                    break;
                case 133:
                    GameCanvas.resetGroup(readShort(GameCanvas.dataB, baseIndex));
                    GameCanvas.animStepG = 0;
                    GameCanvas.fastSlide = false;
                    GameObject.active = true;
                    break;
                case 134:
                    GameCanvas.runGroupEffect(readShort(GameCanvas.dataB, baseIndex), readShort(GameCanvas.dataB, baseIndex + 4), isMenuAnimation);
                    break;
                case 135:
                    GameCanvas.setGroupValue(readShort(GameCanvas.dataB, baseIndex), readShort(GameCanvas.dataB, baseIndex + 2), isMenuAnimation);
                    break;
                case 138:
                    isBlocking = false;
                    break;
                case 139:
                    GameCanvas.lives = readShort(GameCanvas.dataB, baseIndex);
                    break;
                case 141:
                    Camera.centerOnIndex(readShort(GameCanvas.dataB, baseIndex), false);
                    break;
                case 142: {
                    short targetId = readShort(GameCanvas.dataB, baseIndex);
                    short row = readShort(GameCanvas.dataB, baseIndex + 2);
                    short col = readShort(GameCanvas.dataB, baseIndex + 4);
                    short cell = readShort(GameCanvas.dataB, baseIndex + 8);
                    short posX = readShort(GameCanvas.dataB, baseIndex + 10);
                    short posY = readShort(GameCanvas.dataB, baseIndex + 12);
                    short level = readShort(GameCanvas.dataB, baseIndex + 14);
                    boolean dialog = GameCanvas.screenId == 2;
                    // Skipped on screen 2 with playMode 1. A level of 1 runs only on screen 2.
                    if (!(dialog && GameCanvas.playMode == 1) && (level != 1 || dialog)) {

                        int index = -1;
                        // -1 targets selectedIndex. An id with no match leaves index at -1, and
                        // nothing changes.
                        if (targetId != -1) {
                            for (int i = 0; i < GameCanvas.objectList2.length; ++i) {
                                if (targetId == GameCanvas.objectList2[i].attributes[4]) {
                                    index = i;
                                    break;
                                }
                            }
                        } else {
                            index = GameCanvas.selectedIndex;
                        }

                        if (index >= 0 && index < GameCanvas.objectList2.length) {
                            GameCanvas.objectList2[index].attributes[26] = row;
                            GameCanvas.objectList2[index].attributes[27] = col;
                            if (cell != -1) {
                                GameCanvas.placeAttachment(GameCanvas.objectList2[index], GameCanvas.cellObjects[row][col][cell]);
                            } else {
                                if (GameCanvas.mapRow == row && GameCanvas.cursorX == col) {
                                    GameCanvas.setObjectState(GameCanvas.objectList2[index], 1, true);
                                    Camera.centerOn(GameCanvas.objectList2[index]);
                                }

                                GameCanvas.objectList2[index].sprite.setPosition(posX, posY);
                                if (GameCanvas.mapRow == row && GameCanvas.cursorX == col) {
                                    GameCanvas.drawSpriteAt(GameCanvas.objectList2[index], 1, index);
                                    GameCanvas.setObjectState(GameCanvas.objectList2[index], 0, true);
                                }
                            }

                            if (GameCanvas.objectList2[index] == GameCanvas.player && (GameCanvas.mapRow != row || GameCanvas.cursorX != col)) {
                                Camera.scrollTo(row, col);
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

            --GameCanvas.stateFlags;
            // 123 has no case in the switch; all its work is the call below. Its target is read
            // from baseIndex, which still holds the jump's own arguments because baseIndex is
            // refreshed only at the end of the loop.
            boolean jump = key == 123;

            // When the last command of a called script finishes, execution returns to the caller
            // instead of leaving the loop. With no history the loop ends and the else branch below
            // finishes the script.
            if (GameCanvas.stateFlags <= 0 && !jump) {
                if (GameCanvas.historyIndex >= 0) {
                    if (!isMenuAnimation) {
                        Camera.enterSegment(GameCanvas.stateIndex);
                    }
                    popReturnState();
                }
            } else {
                if (GameCanvas.stateFlags > 0) {
                    GameCanvas.stateBank += 2 + (GameCanvas.dataB[GameCanvas.stateBank + 1] << 1);
                }

                if (jump) {
                    // call into another script, remembering the current position
                    GameCanvas.pushState();
                    short target = readShort(GameCanvas.dataB, baseIndex + 4);
                    GameCanvas.stateIndex = target;
                    // These are the entry's start in dataB and its command count, as filled by
                    // readScript. A count of 0 ends the loop at the next check.
                    GameCanvas.stateBank = GameCanvas.counts[target];
                    GameCanvas.stateFlags = GameCanvas.dataC[target];
                }
            }

            if (GameCanvas.stateFlags > 0) {
                key = GameCanvas.dataB[GameCanvas.stateBank] & 255;
                baseIndex = GameCanvas.stateBank + 2;
            }
        }

        if (GameCanvas.stateFlags > 0) {
            switch (key) {
                case 150: {
                    short var1 = readShort(GameCanvas.dataB, baseIndex + 12);
                    // Unlike 110, the word at +12 is passed on as 0 when it is 1 and as -1
                    // otherwise.
                    int facingDir = var1 == 1 ? 0 : -1;

                    moveObject(readShort(GameCanvas.dataB, baseIndex), readShort(GameCanvas.dataB, baseIndex + 4), readShort(GameCanvas.dataB, baseIndex + 6), readShort(GameCanvas.dataB, baseIndex + 8), readShort(GameCanvas.dataB, baseIndex + 10), facingDir, readShort(GameCanvas.dataB, baseIndex + 14), readShort(GameCanvas.dataB, baseIndex + 16));
                    break;
                }
                case 151:
                    if (!isMenuAnimation) {
                        short textId = readShort(GameCanvas.dataB, baseIndex);
                        int var1 = readShort(GameCanvas.dataB, baseIndex + 2);
                        // A negative value here, and action -2 below, read from
                        // GameCanvas.selected, which must then be non-null.
                        if (var1 < 0) {
                            var1 = GameCanvas.selected.attributes[3];
                        }

                        int action = readShort(GameCanvas.dataB, baseIndex + 4);
                        GameCanvas.focusObject = null;
                        // Action 0 or -1 means the player's id and focus, and -2 means the
                        // selected object. -3 becomes -1 with no focus. Any other value is passed
                        // through.
                        if (action != 0 && action != -1) {
                            if (action == -2) {
                                action = GameCanvas.selected.attributes[4];
                                GameCanvas.focusObject = GameCanvas.selected;
                            } else if (action == -3) {
                                action = -1;
                            }
                        } else {
                            action = GameCanvas.player.attributes[4];
                            GameCanvas.focusObject = GameCanvas.player;
                        }

                        // 80 with fastSlide and 36 otherwise, the same as in case 154.
                        if (GameCanvas.fastSlide) {
                            GameCanvas.animStepG = 80;
                        } else {
                            GameCanvas.animStepG = 36;
                        }

                        GameCanvas.scrollX3 = readShort(GameCanvas.dataB, baseIndex + 8);
                        Renderer.startStage(GameCanvas.dialogSprites, 0, textId, var1, null, GameCanvas.sprites[7], action);
                        GameCanvas.holdInput = readShort(GameCanvas.dataB, baseIndex + 18) == 1;
                        if (GameCanvas.needsRedraw) {
                            GameCanvas.animStepH = 0;
                        } else {
                            GameCanvas.animStepH = readShort(GameCanvas.dataB, baseIndex + 24);
                            if (GameCanvas.animStepH == 1) {
                                GameObject.flush();
                                GameCanvas.soundPending = true;
                            }
                        }
                    }
                    break;
                case 152: {
                    int action = readShort(GameCanvas.dataB, baseIndex);
                    if (GameObject.pendingAction != 0) {
                        action = GameObject.pendingAction;
                    }

                    short x = readShort(GameCanvas.dataB, baseIndex + 2);
                    short indexe = readShort(GameCanvas.dataB, baseIndex + 4);
                    short var1 = readShort(GameCanvas.dataB, baseIndex + 10);
                    GameObject target = GameCanvas.findSpriteById(var1);
                    // 3332 is 1028|2304 and 12368 is 8256|4112, one mask per axis. A target other
                    // than the player always starts from 1028. A nonzero pendingAction overrides
                    // the action word.
                    int facing = GameObject.facingFlags;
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
                    writeShort(GameCanvas.dataB, baseIndex + 6, (short) facing);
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

                    writeShort(GameCanvas.dataB, baseIndex + 8, (short) action);
                    break;
                }
                case 154:
                    if (GameCanvas.fastSlide) {
                        GameCanvas.animStepG = 80;
                    } else {
                        GameCanvas.animStepG = 36;
                    }

                    GameCanvas.loadLevel(readShort(GameCanvas.dataB, baseIndex));
                    break;
                case 155:
                    placeObject(readShort(GameCanvas.dataB, baseIndex), readShort(GameCanvas.dataB, baseIndex + 4), readShort(GameCanvas.dataB, baseIndex + 6), readShort(GameCanvas.dataB, baseIndex + 8), readShort(GameCanvas.dataB, baseIndex + 10), readShort(GameCanvas.dataB, baseIndex + 12), readShort(GameCanvas.dataB, baseIndex + 14), readShort(GameCanvas.dataB, baseIndex + 16));
                    break;
                case 156:
                    if (!isMenuAnimation) {
                        adjustScroll(readShort(GameCanvas.dataB, baseIndex + 2));
                    }
                    break;
                case 157:
                    if (!isMenuAnimation) {
                        readShort(GameCanvas.dataB, baseIndex + 6);
                        GameCanvas.dialogSprites[0].setFrame(0);
                        short action = readShort(GameCanvas.dataB, baseIndex);
                        short x = readShort(GameCanvas.dataB, baseIndex + 2);
                        boolean speaker = readShort(GameCanvas.dataB, baseIndex + 4) == 1;
                        boolean flagged = readShort(GameCanvas.dataB, baseIndex + 6) == 1;
                        int lineCount = GameCanvas.countLines(GameCanvas.dialogSprites, GameCanvas.sprites[4], action, x, 0, 83, 80);
                        GameCanvas.animStepB = 0;
                        for (int i = 0; i < lineCount; ++i) {
                            int width;
                            // The comparison uses the running animStepB, which already includes
                            // the 20 added for earlier lines. The result is capped at 80 below.
                            if ((width = GameCanvas.layoutText(GameCanvas.dialogSprites, GameCanvas.sprites[4], action, x, 0, 83, 80, i)) > GameCanvas.animStepB) {
                                GameCanvas.animStepB = width + 20;
                            }
                        }
                        GameCanvas.animStepA = -20;
                        if (GameCanvas.animStepB > 80) {
                            GameCanvas.animStepB = 80;
                        }

                        GameCanvas.selectedY = action;
                        GameCanvas.hoverIndex = x;
                        GameCanvas.resetLevel = 0;
                        GameCanvas.menuOffset = 0;
                        GameCanvas.drawPending = false;
                        GameCanvas.animStepA -= GameCanvas.cameraX2;
                        GameCanvas.cameraX2 = 2;
                        GameCanvas.noMove = false;
                        GameCanvas.scrollX2 = 1;
                        // animStepA ends as the capped width plus 8, so 88 at the cap.
                        GameCanvas.animStepA = (GameCanvas.animStepB + 8);
                        GameObject.active = false;
                        GameCanvas.sortDrawList = 0;
                        if (speaker) {
                            // speaker sets bits 2 and 8 (value 10), and flagged adds 4.
                            GameCanvas.sortDrawList = (GameCanvas.sortDrawList |= 2 | 8);
                        } else {
                            GameCanvas.noMove = true;
                        }

                        if (flagged) {
                            GameCanvas.sortDrawList |= 4;
                        }

                        GameCanvas.markers[1].setState(2);
                        GameCanvas.allowSkip = readShort(GameCanvas.dataB, baseIndex + 8) == 1;
                        // Action 14 with x of 1 or less never allows skipping, whatever word 4
                        // says.
                        if (action == 14 && x <= 1) {
                            GameCanvas.allowSkip = false;
                        }

                        GameCanvas.musicPlaying = false;
                        GameCanvas.holdInput = false;
                    }
                    break;
                case 158:
                    GameCanvas.triggerEvent(readShort(GameCanvas.dataB, baseIndex), readShort(GameCanvas.dataB, baseIndex + 2));
                    break;
                case 169:
                    // On screen 2 outside menu mode this command is ignored.
                    if (isMenuAnimation && !GameCanvas.inMenuMode) {
                        break;
                    }

                    GameCanvas.pendingValue = readShort(GameCanvas.dataB, baseIndex);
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
                Camera.enterSegment(GameCanvas.stateIndex);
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
            GameObject.pendingAction = 0;
        }

        if (finished && GameCanvas.lastActionId >= 0) {
            int actionId = GameCanvas.lastActionId;
            // Cleared before the call, so this id runs once and an id queued by jumpToScript is
            // kept.
            GameCanvas.lastActionId = -1;
            jumpToScript(actionId);
        }

        if (finished) {
            GameCanvas.active3 = true;
        }

        return finished;
    }

}
