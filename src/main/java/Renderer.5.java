public final class Renderer {

  static final int NO_SLOT = -1;

  static void refreshView() {
    Game.setClipToImage();
    Game.resetLastPos();
    // Camera coordinates are 14-bit fixed point; the shift gives pixels.
    Game.drawScrolled(Game.mapRows, Game.sprites[6], Game.cameraX >> 14, Game.cameraY >> 14, 0, 0);
    Game.pauseAllTimers();
  }

  /**
   * True only when all four conditions hold at once.
   */
  static boolean isReady() {
    if(Game.screenId == 6 && Sprite2.resourcesOpen == 0
        && Game.animStepC == 0 && !Game.busy2)
      return true;
    else
      return false;
  }

  static void updateEntities() {
    // Each grid selects entities with its own attribute index and value; objectList2 is added
    // after all three.
    for(int layer = 0; layer < Game.layerA.length; ++layer) {
      if(Game.layerA[layer] != null) {
        for(int row = 0; row < Game.layerA[layer].length; ++row) {
          if(Game.layerA[layer][row] != null) {
            for(int col = 0; col < Game.layerA[layer][row].length; ++col) {
              if(Game.layerA[layer][row][col] != null &&
                  Game.layerA[layer][row][col].attributes[6] == 1)
                Game.addObject(Game.layerA[layer][row][col]);
            }
          }
        }
      }
    }
    for(int layer = 0; layer < Game.layerB.length; ++layer) {
      if(Game.layerB[layer] != null) {
        for(int row = 0; row < Game.layerB[layer].length; ++row) {
          if(Game.layerB[layer][row] != null) {
            for(int col = 0; col < Game.layerB[layer][row].length; ++col) {
              if(Game.layerB[layer][row][col] != null &&
                  Game.layerB[layer][row][col].attributes[4] == 1)
                Game.addObject(Game.layerB[layer][row][col]);
            }
          }
        }
      }
    }
    for(int layer = 0; layer < Game.layerH.length; ++layer) {
      if(Game.layerH[layer] != null) {
        for(int row = 0; row < Game.layerH[layer].length; ++row) {
          if(Game.layerH[layer][row] != null) {
            for(int col = 0; col < Game.layerH[layer][row].length; ++col) {
              if(Game.layerH[layer][row][col] != null &&
                  (Game.layerH[layer][row][col].attributes[10] == 3 ||
                      Game.layerH[layer][row][col].attributes[10] == 4))
                Game.addObject(Game.layerH[layer][row][col]);
            }
          }
        }
      }
    }
    Game.addObjects(Game.objectList2);
  }

  private static void loadScripts(byte[] data) {
    if(data != null) {
      Game.objectsA = data;
      // pos is a short, as are objectsB and offsets2, so every offset into the blob must stay
      // below 32768.
      short pos = 1;
      // The item count is a signed byte, so a count byte above 127 gives a negative array size.
      Game.tableData = new short[Game.itemCount2 = data[0]];
      Game.groupSizes = new byte[Game.itemCount2];
      Game.slotCount = 0;

      for(int item = 0; item < Game.itemCount2; item++) {
        Game.tableData[item] = readShort(Game.objectsA, pos);
        pos += 2;
        Game.groupSizes[item] = Game.objectsA[pos++];
        Game.slotCount += Game.groupSizes[item];
      }
      Game.objectsB = new short[Game.slotCount];
      Game.slotActive = new boolean[Game.slotCount];
      Game.offsets2 = new short[Game.slotCount];
      Game.slotValue = new int[Game.slotCount];
      Game.rowBuffer = new byte[Game.slotCount];
      Game.slotFlags = new int[Game.slotCount];
      Game.slotAux2 = new int[Game.slotCount];
      Game.slotOwner = new int[Game.slotCount];
      Game.charWidths = new int[Game.slotCount];
      Game.frameTable = new int[Game.slotCount];

      // Each slot record is a type byte, a flags byte, two more bytes for types 2 and 3, a
      // step-count short, then steps of a time short, an action-count byte and opcodes with
      // operands; offsets2 gets the record length.
      for(int slot = 0; slot < Game.slotCount; slot++) {
        Game.objectsB[slot] = pos;
        Game.rowBuffer[slot] = Game.objectsA[pos++];
        Game.slotFlags[slot] = Game.objectsA[pos++];
        if(Game.rowBuffer[slot] == 2 || Game.rowBuffer[slot] == 3)
          pos += 2;
        short count = readShort(Game.objectsA, pos);
        pos += 2;

        for(int i = 0; i < count; i++) {
          pos += 2;
          byte actionCount = Game.objectsA[pos++];
          for(int k = 0; k < actionCount; ++k) {
            byte opcode = Game.objectsA[pos++];
            // Operand sizes here must match what runScript consumes for each opcode; an opcode
            // missing from this list is taken as having no operands, and any mismatch misaligns
            // every later slot.
            switch(opcode) {
              case 11:
              case 12:
                pos += 4;
                break;
              case OP_ANIM:
                pos += 5;
                break;
              case 21:
                pos += 4;
                break;
              case OP_MSG:
                pos += 2;
                break;
              case 23:
              case 24:
                pos += 4;
                break;
              case 31:
              case 34:
                pos += 4;
                break;
              case 32:
                pos += 2;
                break;
              case 35:
                pos += 6;
                break;
              case 36:
                pos += 8;
                break;
              case 37: {
                // the stored id is replaced in place by its resolved value
                short value1 = readShort(data, pos);
                writeShort(data, pos, (short)Camera.resolveId(Game.actionSprites[Camera.
                    randomIndex(2, 0, 0)], value1));
                pos += 2;
              } break;
              case 38:
                pos += 4;
                break;
              case 39:
                pos += 6;
                break;
              case 41:
                pos += 4;
                break;
              case 42:
                pos++;
                break;
              case 43:
              case 44:
                pos += 4;
                break;
              case 51:
                pos += 2;
                break;
              case 100:
                pos += 6;
                break;
              case 102:
                pos += 4;
                break;
            }
          }
        }
        Game.offsets2[slot] = (short)(pos - Game.objectsB[slot]);
      }
    }
  }

  private static final byte OP_MSG = 22, OP_ANIM = 13;

  static void startScript(int index, boolean flag) {
    if(index < Game.slotCount && index > NO_SLOT) {
      Game.resetSlot(index);
      Game.slotActive[index] = true;

      // Skips the type and flags bytes of the slot record.
      int pc = Game.objectsB[index] + 2;

      switch(Game.rowBuffer[index]) {
        case 2: {
          short value = readShort(Game.objectsA, pc);
          pc += 2;
          Game.slotAux2[index] = Game.findObjectById(value);

          // If the id is not found, slotAux2 stays negative and runScript refuses to run the slot.
          if(Game.slotAux2[index] > NO_SLOT)
            Game.setWidgetValue(Game.objectList[Game.slotAux2[index]],
                index);
        } break;

        case 3: {
          short value = readShort(Game.objectsA, pc);
          pc += 2;
          // Captured before addObject so slotAux2 names the entry the new sprite takes, as long as
          // addObject appends at objectCount.
          Game.slotAux2[index] = Game.objectCount;
          Game.addObject(new Sprite2(
              new Sprite(Game.getSprite(value), 0, 0, null),
              NO_SLOT, NO_SLOT, null));
        } break;
      }
      // Skips the step-count short; slotOwner then points at the first step, and a value of -1
      // means the slot is stopped.
      pc += 2;
      Game.slotOwner[index] = pc;

      // Bit 2 makes the script restart from its first step when it runs off the end, instead of
      // stopping.
      if(flag)
        Game.slotFlags[index] |= 2;
      else
        Game.slotFlags[index] &= ~2;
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
    int now = (int)Game.frameTime;
    if(index < Game.slotCount && index > NO_SLOT &&
        Game.slotOwner[index] > NO_SLOT && Game.slotAux2[index] > -1) {
      // endVal is the script clock after adding this frame's time; every step whose time it has
      // reached runs in this same call.
      int endVal = Game.slotValue[index] + now;

      do {
        int pc = Game.slotOwner[index];

        // script times are stored scaled down by 90
        int stepTime = readShort(Game.objectsA, pc) * 90;
        pc += 2;

        if(endVal >= stepTime) {
          Game.slotValue[index] = stepTime;
          int count = Game.objectsA[pc++] & 0xff;

          for(int k = 0; k < count; k++) {
            int opcode = Game.objectsA[pc++] & 0xff;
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
                int value1 = readShort(Game.objectsA, pc) << 14;
                pc += 2;
                int value2 = readShort(Game.objectsA, pc) << 14;
                pc += 2;
                int prevX = Game.objectList[Game.slotAux2[index]].sprite.posX >> 14;
                int prevY = Game.objectList[Game.slotAux2[index]].sprite.posY >> 14;
                setEntityPosition(Game.objectList[Game.slotAux2[index]], value1, value2);
                avoidBlockedTile(Game.objectList[Game.slotAux2[index]], index, prevX, prevY, param);
              } break;

              case CMD_SET_AP: {
                short value = readShort(Game.objectsA, pc);
                pc += 2;
                Game.sendKey(Game.objectList[Game.slotAux2[index]], value);
              } break;

              case CMD_DRAW_LAYER: {
                pc += 4;
                Game.slotFlags[index] |= FL_DIR;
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
                short itemIndex = readShort(Game.objectsA, pc);
                pc += 2;
                boolean isScreen2 = Game.screenId == 2;
                if(isScreen2 || Game.displayMode == 1) {
                  boolean done2 = false;

                  // The state is restored after the jump unless the non-menu path finds opcode 169
                  // in the new sequence, in which case the new state is kept.
                  int stack = Game.stateIndex;
                  int arr = Game.stateBank;
                  int idx = Game.stateFlags;

                  int newStateIdx = Game.counts[itemIndex];
                  int newIndex = Game.dataC[itemIndex];

                  if(isScreen2) {
                    // On screen 2 the jump is made only when the item's sequence has no opcode
                    // 117.
                    if(findOpcode(newStateIdx, newIndex, 117) < 0)
                      jumpToScript(itemIndex);
                  } else {
                    if(Game.inMenuMode) {
                      Game.flagForUpdate(index);
                      done2 = jumpToScript(itemIndex);
                      // Set again after the jump; the loop below runs the whole sequence to
                      // completion while it is set.
                      Game.inMenuMode = true;
                      while(!done2)
                        done2 = executeCommand();
                      Camera.endSequence(itemIndex);
                      Game.clearUpdateFlag(index);
                    } else {
                      done2 = jumpToScript(itemIndex);
                      if(!done2)
                        if(findOpcode(newStateIdx,
                            newIndex, 169) > NO_SLOT) {
                          stack = Game.stateIndex;
                          arr = Game.stateBank;
                          idx = Game.stateFlags;
                        }
                    }
                  }
                  Game.stateIndex = stack;
                  Game.stateBank = arr;
                  Game.stateFlags = idx;

                  if(!isScreen2)
                    changeState(6, 1);
                } else
                  jumpToScript(itemIndex);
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
                short x = readShort(Game.objectsA, pc);
                pc += 2;
                short y = readShort(Game.objectsA, pc);
                pc += 2;
                Game.setPosition(Game.objectList[Game.slotAux2[index]].sprite, x, y);
              } break;

              case CMD_PLAY_SEQ: {
                int seqNo = Game.objectsA[pc++] & 0xff;
                Game.objectList[Game.slotAux2[index]].sprite.setSequence(seqNo);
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
                Game.slotFlags[index] |= FL_DIR;
                break;

              case CMD_TIMER: {
                short timeout = readShort(Game.objectsA, pc);
                pc += 2;
                // Positive starts the timer, zero stops it, and a negative value leaves it as it
                // is.
                if(timeout > 0) {
                  Game.timerActive = true;
                  Game.timerSeconds = timeout;
                } else if(timeout >= 0) {
                  Game.timerActive = false;
                  Game.timerSeconds = 0;
                }
              } break;

              case CMD_SET_SCROLL: {
                short window = readShort(Game.objectsA, pc);
                pc += 2;
                short orient = readShort(Game.objectsA, pc);
                pc += 2;
                short slot = readShort(Game.objectsA, pc);
                pc += 2;
                // The operands are read even in menu mode so that pc stays aligned.
                if(!Game.inMenuMode) {
                  Game.paintNeeded = true;
                  Game.inMenu = false;
                  startStage(Game.dialogSprites, 0, window, orient,
                      null, Game.sprites[7], slot);
                }
              } break;

              case CMD_SCROLL_MAP: {
                Game.targetCameraX = readShort(Game.objectsA, 
                    pc) << 14;
                pc += 2;
                Game.targetCameraY = readShort(Game.objectsA, 
                    pc) << 14;
                pc += 2;
              } break;
            }
          }

          // At the end of the record, endVal is set to 0 so the loop condition fails whether the
          // slot restarts or stops.
          if(pc >= Game.objectsB[index] + Game.offsets2[index]) {
            endVal = 0;
            if((Game.slotFlags[index] & FL_DIR) != 0)
              startScript(index, true);
            else
              Game.slotOwner[index] = -1;
          } else {
            Game.slotOwner[index] = pc;
            int prevValue = Game.slotValue[index];

            int endVal2 = readShort(Game.objectsA, pc);
            endVal2 *= 90;

            // Skips the next step's time and its action count, so action is the first opcode of
            // the next step and its operands give the target to move toward; pc is local here and
            // slotOwner has already been saved.
            pc += 3;
            int action = Game.objectsA[pc++] & 0xff;

            switch(Game.rowBuffer[index]) {
              case 0:
                break;

              case 1: {
                int value1 = readShort(Game.objectsA, pc) << 14;
                pc += 2;
                int value2 = readShort(Game.objectsA, pc) << 14;

                if(value1 < 0)
                  value1 = 0;
                // Clamps the camera target so a 128 by 160 pixel view stays inside the map.
                if(value1 + (128<<14) > Camera.getMapWidth()<<14)
                  value1 = (Camera.getMapWidth()-128)<<14;
                if(value2 < 0)
                  value2 = 0;
                if(value2 + (160<<14) > Camera.getMapHeight()<<14)
                  value2 = (Camera.getMapHeight()-160)<<14;

                // Per-unit velocity in 14-bit fixed point; the +1 keeps the divisor nonzero when
                // two steps share a time. Example: camera 0, target 100 px (1638400), gap 900
                // gives 1638400 / 901 = 1818 per unit.
                Game.charWidths[index] = (value1 - Game.cameraX) / (endVal2 - prevValue + 1);
                Game.frameTable[index] = (value2 - Game.cameraY) / (endVal2 - prevValue + 1);
              }
                break;

              case 2:
                if(action == CMD_SET_POS) {
                  int value1 = readShort(Game.objectsA, pc) << 14;
                  pc += 2;
                  int value2 = readShort(Game.objectsA, pc) << 14;
                  Sprite sprite = Game.objectList[Game.slotAux2[index]].sprite;

                  // A gap of one stored unit (90) or less gets no interpolation; the sprite jumps
                  // when the next step fires.
                  if(endVal2 - prevValue > 90) {
                    Game.charWidths[index] = (value1 - sprite.posX) /
                        (endVal2 - prevValue);
                    Game.frameTable[index] = (value2 - sprite.posY) /
                        (endVal2 - prevValue);
                  } else {
                    Game.charWidths[index] = 0;
                    Game.frameTable[index] = 0;
                  }
                }
                break;

              case 3:
                if(action == CMD_SET_THING_POS) {
                  int value1 = readShort(Game.objectsA, pc) << 14;
                  pc += 2;
                  int value2 = readShort(Game.objectsA, pc) << 14;
                  Sprite sprite = Game.objectList[Game.slotAux2[index]].sprite;

                  Game.charWidths[index] = (value1 - sprite.posX) / (endVal2 - prevValue + 1);
                  Game.frameTable[index] = (value2 - sprite.posY) / (endVal2 - prevValue + 1);
                }
                break;

              default:
                break;
            }
          }
        } else if((Game.slotFlags[index] & 1) != 0) {
          switch(Game.rowBuffer[index]) {
            case 0:
              break;

            case 1: {
              // Moves by velocity times the time elapsed since slotValue, then records endVal so
              // the next frame measures from here.
              int delta = endVal - Game.slotValue[index];
              Game.cameraX += Game.charWidths[index] * delta;
              Game.cameraY += Game.frameTable[index] * delta;
            } break;

            case 2:
            case 3: {
              Sprite sprite = Game.objectList[Game.slotAux2[index]].sprite;
              int prevX = sprite.posX >> 14;
              int prevY = sprite.posY >> 14;

              int delta = endVal - Game.slotValue[index];
              int newX = sprite.posX + Game.charWidths[index] * delta;
              int newY = sprite.posY + Game.frameTable[index] * delta;
              setEntityPosition(Game.objectList[Game.slotAux2[index]], newX, newY);

              // Set before continue, which jumps straight to the loop condition; with slotValue
              // equal to endVal the loop then exits.
              Game.slotValue[index] = endVal;
              avoidBlockedTile(Game.objectList[Game.slotAux2[index]],
                  index, prevX, prevY, param);
            }
              continue;

            default:
              continue;
          }
          Game.slotValue[index] = endVal;
        }
      } while(Game.slotOwner[index] >= 0 && endVal > Game.slotValue[index]);
    }
  }

  private static void setEntityPosition(Sprite2 sprite2, int x, int y) {
    if(sprite2 != null) {
      if(sprite2.kind < 9) {
        int cellX, cellY;
        int collType, collValue;

        // The collision cell is read at the old position, before the move, and passed to
        // markBlocked.
        cellX = Game.cellIndex(sprite2.sprite.posX >> 14);
        cellY = Game.cellIndex(sprite2.sprite.posY >> 14);
        collType = Game.getCellType(cellX, cellY);
        collValue = Game.getCellValue(cellX, cellY);

        Camera.follow(sprite2);

        // The move is bracketed by flag 1 and flag 0 calls on the same sprite.
        Game.setSpriteFlags(sprite2, 1, sprite2 != Game.player);
        sprite2.sprite.posX = x;
        sprite2.sprite.posY = y;
        Game.setSpriteFlags(sprite2, 0, sprite2 != Game.player);

        markBlocked(sprite2, collType, collValue,
            Game.mapRow, Game.cursorX, Game.screenId == 6);
      } else if(sprite2.kind < 20) {
        clearOccupied(sprite2);
        sprite2.sprite.posX = x;
        sprite2.sprite.posY = y;
        markOccupied(sprite2, false);
      } else {
        sprite2.sprite.posX = x;
        sprite2.sprite.posY = y;
      }
    }
  }

  /**
   * cellX and cellY are the pixel position before the move, not cell indices; the method always
   * returns false.
   */
  private static boolean avoidBlockedTile(Sprite2 sprite2,
      int index, int cellX, int cellY, int param) {
    int px, py, bx, by;
    if(sprite2 != Game.player && Game.screenId != 2 &&
        Sprite2.isBlockedBy(Game.player, sprite2)) {
      px = sprite2.sprite.posX >> 14;
      py = sprite2.sprite.posY >> 14;
      bx = Game.player.sprite.posX >> 14;
      by = Game.player.sprite.posY >> 14;

      switch(sprite2.kind) {
        case 1:
        case 2:
          sprite2.attributes[11] = 2;
          break;
        // This kind gives up its occupancy and is measured from its centre, half a cell offset in
        // from its corner.
        case 10:
          clearOccupied(sprite2);
          px += (Game.cellOffset(sprite2.
              attributes[2]) >> 1);
          py += (Game.cellOffset(sprite2.
              attributes[3]) >> 1);
          break;
      }
      Sprite2.pendingMoves = 0;

      // nudge the player away from the moved entity unless the target cell is blocked
      int t;
      // Horizontal movement pushes the player 3 pixels vertically, away from the entity, and
      // vertical movement pushes it horizontally.
      if(cellX != px) {
        t = 3;
        if(by < py)
          t = -t;
        if(!Game.isBlocked(Game.cellIndex(bx), Game.cellIndex(by + t)))
          Game.player.sprite.posY += t << 14;
      }
      if(cellY != py) {
        t = 3;
        if(bx < px)
          t = -t;
        if(!Game.isBlocked(Game.cellIndex(bx + t), Game.cellIndex(by)))
          Game.player.sprite.posX += t << 14;
      }
      return false; 
    } else if((Game.slotFlags[index] & 12) != 0) {
      Game.slotFlags[index] &= ~8;
      Game.updateGroup(param);
    }
    return false;
  }

}
