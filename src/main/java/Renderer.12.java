import javax.microedition.lcdui.Graphics;

public final class Renderer {

    /**
     * Runs the current command once and returns true when the script has ended; a waiting command
     * returns false and is tried again on the next call, because the position is not advanced.
     */
    static boolean executeCommand() {
        int opcode;
        boolean flag = false;
        boolean objInvalid = false;
        // In menu mode or on screen 2, most waiting commands count as finished at once.
        boolean duringInit = GameCanvas.inMenuMode || GameCanvas.screenId == 2;
        opcode = GameCanvas.dataB[GameCanvas.stateBank] & 0xFF;
        int pc = GameCanvas.stateBank + 2;
        switch (opcode) {
            case 150:
                flag = duringInit || GameCanvas.checkRegion(readShort(GameCanvas.dataB, pc), readShort(GameCanvas.dataB, pc + 4), readShort(GameCanvas.dataB, pc + 6), readShort(GameCanvas.dataB, pc + 8), readShort(GameCanvas.dataB, pc + 18) == 1);
                break;
            case 151:
                GameCanvas.inMenu = flag = duringInit || GameCanvas.skipWait || updateGame();
                break;
            case 152:
                if (!duringInit) {
                    int max = readShort(GameCanvas.dataB, pc + 6);
                    int validValue = readShort(GameCanvas.dataB, pc + 8);
                    int controlMode = readShort(GameCanvas.dataB, pc + 4);
                    short objId = readShort(GameCanvas.dataB, pc + 10);
                    short controlMode_ = (short)controlMode;
                    short max_ = (short)max;
                    short validValue_ = (short)validValue;
                    int result = 1;
                    Sprite2 obj = GameCanvas.findSpriteById(objId);
                    if (obj == null) {
                        flag = true;
                        break;
                    }
                    boolean blocked = false;
                    int offset = 0;

                    // Positions are fixed-point values; the integer part starts at bit 14
                    if ((max_ & 0x404) != 0) {
                        offset = obj.mover.y >> 14;
                        if (offset < validValue_)
                            blocked = true;
                    } else if ((max_ & 0x900) != 0) {
                        offset = obj.mover.y >> 14;
                        if (offset > validValue_)
                            blocked = true;
                    }
                    // The x test assigns blocked rather than only setting it, so when an x mask
                    // bit is present it alone decides the result.
                    if ((max_ & 0x2040) != 0) {
                        offset = obj.mover.x >> 14;
                        blocked = offset > validValue_;
                    } else if ((max_ & 0x1010) != 0) {
                        offset = obj.mover.x >> 14;
                        blocked = offset < validValue_;
                    }

                    // Feed simulated keys for one step, then restore the real key state
                    int mov = GameCanvas.keyState;
                    int blur = GameCanvas.keysHeld;
                    if (!blocked) {
                        if (controlMode_ != 1 || max_ != Sprite2.defaultKeys) {
                            GameCanvas.keysHeld = max_;
                        } else {
                            GameCanvas.keysHeld = 0x4020;
                        }
                        GameCanvas.keyState = 0;
                    } else {
                        GameCanvas.keysHeld = 0;
                        GameCanvas.keyState = 0;
                    }

                    int ckx = obj.attrs[4];
                    int mode = Camera.lookupMode(ckx);
                    Camera.attach(obj);
                    // Sprite2 state is swapped around the test move for anything but the player
                    // and swapped back afterwards, so both calls must stay paired.
                    if (obj != GameCanvas.player) {
                        GameCanvas.swapSpriteState(obj, 1, true);
                    }
                    boolean occupied = Sprite2.testMove(obj) && !Sprite2.moveSuppressed;

                    if (obj != GameCanvas.player) {
                        GameCanvas.swapSpriteState(obj, 0, true);
                    }
                    GameCanvas.restoreSpriteState(obj, 1, mode);

                    GameCanvas.keysHeld = blur;
                    GameCanvas.keyState = mov;

                    // The command stays pending while the simulated move is neither blocked nor
                    // refused, and also whenever Sprite2.state is 4.
                    if (!blocked && !occupied || Sprite2.state == 4) {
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
                    GameCanvas.refreshLayout();
                }
                GameCanvas.active3 = flag = GameCanvas.isGroupDone(readShort(GameCanvas.dataB, pc));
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
                flag = GameCanvas.advanceSlide();
                break;
            case 159:
                flag = GameCanvas.retreatSlide();
                break;
            case 162:
                flag = duringInit || GameCanvas.isSoundReady();
                break;
            case 163:
                GameCanvas.applyEvent(readShort(GameCanvas.dataB, pc), readShort(GameCanvas.dataB, pc + 2), readShort(GameCanvas.dataB, pc + 4));
                // fall through
            default:
                flag = true;
                break;
            case 168:
                flag = duringInit || GameCanvas.canDraw();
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
            GameCanvas.stateFlags--;
            if (GameCanvas.stateFlags > 0) {
                if (GameCanvas.stateFlags > 0) {
                    // Each command is one opcode byte, one operand-count byte and that many 16-bit
                    // words, so a count of 3 advances 2 + 6 = 8 bytes.
                    GameCanvas.stateBank += 2 + (GameCanvas.dataB[GameCanvas.stateBank + 1] << 1);
                }
                objInvalid = runCommands();
            } else {
                if (!duringInit) {
                    Camera.release(GameCanvas.stateIndex);
                }
                // A finished nested script resumes its caller from the saved position.
                if (GameCanvas.historyIndex >= 0) {
                    Renderer.popReturnState();
                    objInvalid = runCommands();
                } else {
                    Sprite2.pendingAction = 0;
                    // If popping the history leaves screen 6, the load mode is set back to 6.
                    if (GameCanvas.screenId == 6) {
                        Renderer.popHistory();
                        if (GameCanvas.screenId != 6) {
                            GameCanvas.setLoadMode(6);
                        }
                    }
                    objInvalid = true;
                }
            }
        }
        // While a script is still running, a player state other than 0 is forced back to 0 once
        // and script control is released.
        if (GameCanvas.scriptControlsPlayer && !objInvalid && !duringInit && Sprite2.state != 0) {
            Sprite2.setState(0, GameCanvas.player);
            GameCanvas.scriptControlsPlayer = false;
        }
        // The queued action runs only once the current script has ended, and it is cleared first
        // so the jump cannot run it again.
        if (objInvalid && GameCanvas.lastActionId >= 0) {
            int lastId = GameCanvas.lastActionId;
            GameCanvas.lastActionId = -1;
            Renderer.jumpToScript(lastId);
        }
        return objInvalid;
    }

    // Each entry packs position (bits 32+), remaining count (bits 16-31) and script index (bits 0-15)
    private static void popReturnState() {
        if (GameCanvas.historyIndex >= 0) {
            // For example, offset 0x120, 3 commands left and script 5 pack to (0x120L << 32) | (3
            // << 16) | 5, so the count and index must each fit in 16 bits.
            GameCanvas.stateBank = (int)(GameCanvas.historyEntries[GameCanvas.historyIndex] >> 32);
            GameCanvas.stateFlags = (int)(GameCanvas.historyEntries[GameCanvas.historyIndex] >> 16 & 0xFFFFL);
            GameCanvas.stateIndex = (int)(GameCanvas.historyEntries[GameCanvas.historyIndex] & 0xFFFFL);
            GameCanvas.historyIndex--;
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
            int op = GameCanvas.dataB[pc] & 0xFF;
            if (op == target) {
                found = pc;
                break;
            } else {
                pc += 2 + (GameCanvas.dataB[pc + 1] << 1);
            }
        }
        return found;
    }

    static int getBaseValue(Sprite2 obj) {
        switch (obj.type) {
            case 0:
                return obj.attrs[23];
        }
        return obj.attrs[8];
    }

    static boolean jumpToScript(int index) {
        // Indexes outside 0..126 are treated as an already finished script.
        if (index < 0 || index >= 0x7f) {
            return true;
        }
        GameCanvas.active3 = false;
        GameCanvas.stateIndex = index;
        // counts holds each script's start offset and dataC its command count.
        GameCanvas.stateBank = GameCanvas.counts[index];
        GameCanvas.stateFlags = GameCanvas.dataC[index];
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
        int opcode;
        switch (opcode = GameCanvas.dataB[GameCanvas.stateBank] & 0xFF) {
            case 151:
                if (left) {
                    paintMarker(g);
                    break;
                }
                paintPanel(g);
                break;
            case 154:
                if (left) {
                    for (int i = 0; i < GameCanvas.layerH[GameCanvas.mapRow][GameCanvas.cursorX].length; i++) {
                        Sprite2 sprite = GameCanvas.layerH[GameCanvas.mapRow][GameCanvas.cursorX][i];
                        if (sprite.attrs[10] == 4) {
                            sprite.draw(g, true);
                        }
                    }
                    break;
                }
                break;
            case 157:
                if (!left && !GameCanvas.musicPlaying) {
                    paintMenu(g);
                }
                break;
        }
        // The frame is drawn on the non-left pass only.
        if (!left && GameCanvas.animStepG > 0 && GameCanvas.animStepH != 1) {
            Renderer.drawFrame(g, 6, 8, 0, -1);
        }
    }

    // Resolves an object reference: 1 is the player, 0 the selection, others index a layer of the map
    static Sprite2 findObject(int type, int mapIndex, int idx1, int idx2) {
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
                    mapIndex = GameCanvas.mapRow;
                }
                switch (type) {
                    case 4:
                        obj = GameCanvas.cellObjects[mapIndex][idx1][idx2];
                        break;
                    case 5:
                        obj = GameCanvas.layerH[mapIndex][idx1][idx2];
                        break;
                    case 6:
                        obj = GameCanvas.layerA[mapIndex][idx1][idx2];
                        break;
                    case 8:
                        obj = GameCanvas.layerD[mapIndex][idx1][idx2];
                        break;
                    case 3:
                        obj = GameCanvas.layerC[mapIndex][idx1][idx2];
                        break;
                    case 10:
                        obj = GameCanvas.layerF[mapIndex][idx1][idx2];
                        break;
                    case 9:
                        obj = GameCanvas.layerI[mapIndex][idx1][idx2];
                        break;
                    case 7:
                        // Type 7 uses idx2 only and ignores the map and idx1.
                        obj = GameCanvas.objectList2[idx2];
                        break;
                    case 14:
                        obj = GameCanvas.cellObjects[mapIndex][idx1][idx2];
                        break;
                }
        }
        // Types 1 and 0 and the layer types listed are the only ones resolved; any other type
        // gives null.
        return obj;
    }

    private static void moveObject(int objType, int mapIndex, int idx1, int idx2, int speed, int col, int row, int move0) {
        Sprite2 obj = findObject(objType, mapIndex, idx1, idx2);
        if (obj != null) {
            if (obj.type == 0) {
                if (obj == GameCanvas.player) {
                    GameCanvas.scriptControlsPlayer = false;
                }
                // A speed of -1 asks for one computed from attrs[28] and the key mask that matches
                // direction move0.
                if (speed == -1) {
                    int baseSpeed = obj.attrs[28];
                    int co = 0;
                    if (move0 == 0 || move0 == 1 || move0 == 7) {
                        co = 0x2040;
                    } else if (move0 == 4 || move0 == 3 || move0 == 5) {
                        co = 0x1010;
                    } else if (move0 == 2) {
                        co = 0x404;
                    } else if (move0 == 6) {
                        co = 0x900;
                    }
                    speed = Sprite2.computeSpeed(obj, row, move0, co, baseSpeed);
                }
            }
            // Type 3 objects whose attrs[12] is 101 or -1 are never moved.
            if (obj.type == 3 && obj.attrs[12] == 101) {
                return;
            }
            if (obj.type == 3 && obj.attrs[12] == -1) {
                return;
            }
            obj.mover.move(speed, col);
        }
    }

    private static void placeObject(int objType, int mapIndex, int idx1, int idx2, int time, int mode, int cameraX, int cameraY) {
        Sprite2 obj = Renderer.findObject(objType, mapIndex, idx1, idx2);
        if (obj != null) {
            // Times at or after the current frame time give a timed target, earlier ones set it
            // directly.
            if (time >= (int) GameCanvas.frameTime) {
                GameCanvas.setTargetWithMode(obj, time);
            } else {
                GameCanvas.setTarget(obj);
            }
            if (mode == 1) {
                GameCanvas.setCameraOffset(cameraX, cameraY);
            }
        }
    }

    static boolean compareAttribute(int objType, int mapIndex, int idx1, int idx2, int attrId, int op, int value, int negate) {
        boolean result = false;
        Sprite2 object = Renderer.findObject(objType, mapIndex, idx1, idx2);
        // The reference must resolve, since a null object throws here.
        int current = object.attrs[attrId];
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
            obj.attrs[attrId] = value;
            switch (obj.type) {
                case 18:
                    return;
                case 3:
                    // For type 3, only setting attribute 10 to 3 resets the object to frame 0, and
                    // not when attrs[12] is 101 or -1.
                    if (attrId != 10 || value != 3 || obj.attrs[12] == 101) {
                        break;
                    }
                    if (obj.type == 3 && obj.attrs[12] == -1) {
                        return;
                    }
                    Sprite2.reset(obj);
                    Sprite2.setFrame(obj, 0);
                    break;
            }
        }
    }

}
