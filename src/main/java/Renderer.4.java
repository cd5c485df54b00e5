public final class Renderer {

    /**
     * The first call only opens /m9 and raises loadStep; the level is parsed on a later call.
     * updateCamera runs after both.
     */
    static void loadLevel() {
        // When restoring or exiting, the menu position comes from the saved position in slot 0.
        if (GameCanvas.skipRestore || GameCanvas.exitRequested) {
            int[] pos = Camera.readPos(0);
            GameCanvas.menuX = pos[0];
            GameCanvas.menuY = pos[1];
        }
        // (-1, -1) is the unset position; it falls back to the origin with bulletCount 0.
        if (GameCanvas.menuX == -1 && GameCanvas.menuY == -1) {
            GameCanvas.menuX = 0;
            GameCanvas.menuY = 0;
            GameCanvas.bulletCount = 0;
        } else if ((GameCanvas.menuX == 2 && GameCanvas.menuY == 2)
                || (GameCanvas.menuX == 1 && GameCanvas.menuY == 2)
                || (GameCanvas.menuX == 1 && GameCanvas.menuY == 4)
                || (GameCanvas.menuX == 0 && GameCanvas.menuY == 6)) {
            GameCanvas.bulletCount = 1;
        }
        GameCanvas.musicOn = GameCanvas.keepSelection;
        if (GameCanvas.menuX == 2 && GameCanvas.menuY == 5) {
            GameCanvas.menuX = 2;
            GameCanvas.menuY = 5;
            GameCanvas.bulletCount = 2;
        } else if (GameCanvas.menuX == 1 && GameCanvas.menuY == 1) {
            GameCanvas.menuX = 1;
            GameCanvas.menuY = 1;
            GameCanvas.bulletCount = 1;
        } else if (GameCanvas.menuX == 3 && GameCanvas.menuY == 4) {
            GameCanvas.menuX = 3;
            GameCanvas.menuY = 4;
            GameCanvas.bulletCount = 3;
        }
        GameCanvas.bulletCount = GameCanvas.menuX;
        Sprite2.active2 = true;
        // idx selects the level segment and is also stored in the HUD table.
        int idx = GameCanvas.bulletCount;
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
            int penAmount = 0, unit_amount = 0, pen_amount = 0;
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
                        penAmount++;
                        argCount = 9;
                        break;
                    case 6:
                        unit_amount++;
                        argCount = 32;
                        offset += 2;
                        break;
                    case 8:
                        pen_amount++;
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
            GameCanvas.collisionTable = new int[unit_amount][2];
            GameCanvas.objectIndex = new short[unit_amount];
            GameCanvas.objectData2 = new short[unit_amount * 35];
            GameCanvas.nodeData = new short[penAmount * 12];
            GameCanvas.nodeLinks = new short[pen_amount << 1];
            int u_i = 0, p_i = 0, offset = 0, h_i = 0, c_i = 0, pt_i = 0;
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
                        GameCanvas.nodeData[p_i++] = (short) pt_i;
                        GameCanvas.nodeData[p_i++] = 0;
                        GameCanvas.nodeData[p_i++] = -1;
                        // node count of the last unit added to objectData2[]
                        GameCanvas.objectData2[GameCanvas.objectIndex[u_i - 1] + 33]++;
                        h_i++;
                        break;
                    case 6: // collision table
                        payload = readShort(structData, offset);
                        offset += 2;
                        GameCanvas.collisionTable[u_i][0] = payload;
                        // The second column keeps the unit's position in read order next to its
                        // key.
                        GameCanvas.collisionTable[u_i][1] = (short) u_i;
                        GameCanvas.objectIndex[u_i] = (short) c_i;
                        for (int k = 0; k < 32; k++) {
                            GameCanvas.objectData2[c_i++] = readShort(structData, offset);
                            offset += 2;
                        }
                        GameCanvas.objectData2[c_i++] = (short) p_i; // first node of this unit
                        GameCanvas.objectData2[c_i++] = 0;
                        GameCanvas.objectData2[c_i++] = -1;
                        u_i++;
                        break;
                    case 8:
                        for (int k = 0; k < 2; k++) {
                            GameCanvas.nodeLinks[pt_i++] = readShort(structData, offset);
                            offset += 2;
                        }
                        // A link record must follow a node record, since h_i - 1 picks the node it
                        // belongs to.
                        GameCanvas.nodeData[(h_i - 1) * 12 + 10]++; // link count of the last node
                        break;
                    default:
                        break;
                }
            }
            GameCanvas.updateNodes();
            byte[] unitData2 = GameCanvas.readSegment(5);
            int u_amount = 0, p2_amount = 0;
            int cellArgs;
            // Each record here is a type byte and a 2-byte chunk type; type 0 adds 28 shorts, so
            // it is 1 + 2 + 56 = 59 bytes. p2_amount counts every record, including the end
            // marker, to match the p_i steps of the next loop.
            for (offset = 0; offset < unitData2.length; offset += cellArgs << 1) {
                int type = unitData2[offset++] & 0xFF;
                offset += 2;
                cellArgs = 0;
                switch (type) {
                    case 0:
                        u_amount += 28;
                        cellArgs = 28;
                        break;
                    case 1: // end of data
                        offset = unitData2.length;
                        break;
                    default:
                        break;
                }
                p2_amount++;
            }
            GameCanvas.levelCells = new int[u_amount];
            int[][] emChunks = new int[p2_amount][2];
            u_i = 0;
            p_i = 0;
            offset = 0;
            int e_i = 0;
            while (true) {
                if (offset >= unitData2.length) {
                    break;
                }
                int type = unitData2[offset++] & 0xFF;
                short chunkType = readShort(unitData2, offset);
                offset += 2;
                emChunks[p_i][0] = chunkType;
                switch (type) {
                    case 0:
                        emChunks[p_i][1] = e_i++;
                        for (int k = 0; k < 28; k++) {
                            GameCanvas.levelCells[u_i++] = readShort(unitData2, offset);
                            offset += 2;
                        }
                        break;
                    case 1: // end of data
                        offset = unitData2.length;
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
                GameCanvas.levelCosts[k] = GameCanvas.levelCells[k * 28 + 13];
            }
            byte[] mapData = GameCanvas.readSegment(8);
            int m_amount = 0;
            // Each map record is 33 bytes: a type byte, a 2-byte chunk type and 15 shorts. The
            // loop adds 1 + 30 + 2, so a 99-byte segment gives 3 records.
            for (offset = 0; ; offset += 2) {
                if (offset >= mapData.length) {
                    break;
                }
                offset++;
                offset += 30;
                m_amount++;
            }
            GameCanvas.mapCells = new int[m_amount * 15];
            GameCanvas.groupData = new int[m_amount][2];
            GameCanvas.mapRefs = new Sprite[m_amount];
            offset = 0;
            int g_i = 0, m_i = 0;
            while (true) {
                if (offset >= mapData.length) {
                    break;
                }
                offset++;
                short chunkType = readShort(mapData, offset);
                offset += 2;
                GameCanvas.groupData[g_i][0] = chunkType;
                GameCanvas.groupData[g_i][1] = g_i;
                for (int k = 0; k < 15; k++) {
                    if (k == 10) {
                        // Field 10 is stored squared, so a read value of 12 is kept as 144.
                        GameCanvas.mapCells[m_i++] = readShort(mapData, offset) * readShort(mapData, offset);
                    } else {
                        GameCanvas.mapCells[m_i++] = readShort(mapData, offset);
                    }
                    offset += 2;
                }
                g_i++;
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
            // The level segment is chosen by idx, which is menuX at this point; menuX 2 reads
            // segment 12. It must be read before the resource is closed.
            byte[] levelData = GameCanvas.readSegment(idx + 10);
            // Every read from /m9 must come before this close.
            GameCanvas.closeResource();
            byte[][] data2 = new byte[6][];
            byte[] levelData3 = levelData;
            int lastTileType = -1, k_i = 0, i3_levelData = 0;
            boolean[] expand = new boolean[6];
            boolean[][] expand3 = new boolean[6][9];
            int[][] layerACount = new int[6][9];
            int[][] layerECount = new int[6][9];
            int[][] layerBCount = new int[6][9];
            int[][] layerKCount = new int[6][9];
            int[][] layerFCount = new int[6][9];
            int[][] layerCCount = new int[6][9];
            int[][] layerDCount = new int[6][9];
            int[][] spawnCount = new int[6][9];
            int[][] layerHCount = new int[6][9];
            int[][] layerICount = new int[6][9];
            int[][] cellObjectCount = new int[6][9];
            int[][] layerLCount = new int[6][9];
            int[] scriptIndexE = new int[25];
            int[] offsetJ = new int[6];
            int rootOpCount = 0, tokenCount = 0, objectCount = 0;
            if (unitData != null) {
                countOpcodes(unitData, 0, scriptIndexE, 0, false, 0);
            }
            if (objectData != null) {
                countOpcodes(objectData, 0, scriptIndexE, 0, false, 0);
            }
            // level header
            i3_levelData++;
            // Byte 0 is the header length; the second pass resumes at i1_levelData + 1.
            int i1_levelData = levelData[0] & 0xFF;
            GameCanvas.stageIndices[0] = levelData[1] & 0xFF;
            i3_levelData++;
            GameCanvas.mapRow = levelData[1] & 0xFF;
            i3_levelData++;
            GameCanvas.cursorX = levelData[2] & 0xFF;
            // The map and cell taken from the header are always replaced: by the menu selection on
            // a fresh start, or by the saved position when restoring or exiting.
            if (!GameCanvas.skipRestore && !GameCanvas.exitRequested) {
                GameCanvas.mapRow = GameCanvas.menuX;
                GameCanvas.cursorX = GameCanvas.menuY;
            } else {
                int[] pos = Camera.readPos(0);
                GameCanvas.mapRow = pos[0];
                GameCanvas.cursorX = pos[1];
            }
            // The stored mode is taken from the header only outside play mode 2 and when no
            // restart is pending; the restart flag is cleared so only this load skips it.
            if (GameCanvas.playMode == 2 || GameCanvas.restartRequested) {
                GameCanvas.restartRequested = false;
                i3_levelData++;
            } else {
                i3_levelData++;
                GameCanvas.lastMode = levelData[3] & 0xFF;
            }
            i3_levelData++;
            GameCanvas.directionOffset = levelData[4] & 0xFF;
            i3_levelData++;
            GameCanvas.selectedIndex = levelData[5] & 0xFF;
            // first pass: count the entries of every map chunk
            boolean expand2 = false;
            int curMap = 0, mainIndex = 0, aIndex = 0;
            // Records are an opcode byte, three shorts (flag, x, y), an argument-count byte and
            // that many shorts. Opcode 99 is 6 bytes: opcode, one skipped byte, map, chunk index
            // and a 2-byte value read in the second pass.
            while (i3_levelData < levelData3.length) {
                int opcode = levelData3[i3_levelData++] & 0xFF;
                if (opcode == 99) { // enter a chunk of a map file
                    i3_levelData++;
                    curMap = levelData3[i3_levelData] & 0xFF;
                    if (!expand[curMap]) {
                        expand[curMap] = true;
                    }
                    i3_levelData++;
                    mainIndex = levelData3[i3_levelData] & 0xFF;
                    expand3[curMap][mainIndex] = true;
                    i3_levelData++;
                    i3_levelData += 2;
                    // /m8 is reopened for the first chunk and whenever the map number falls below
                    // the previous one; data2 keeps each map's segment so it is read at most once
                    // per load.
                    if (curMap < lastTileType || lastTileType < 0) {
                        GameCanvas.loadResource("/m8");
                    }
                    // readSegment may yield null; such a map's chunks are not entered.
                    if (data2[curMap] == null) {
                        data2[curMap] = GameCanvas.readSegment(curMap);
                    }
                    byte[] levelData2 = data2[curMap];
                    int map = curMap;
                    if (GameCanvas.tileSpans == null) {
                        GameCanvas.tileSpans = new int[6][];
                    }
                    // Chunk offsets are built only when GameCanvas.tileSpans has none for this
                    // map, so spans found by an earlier load are reused.
                    if (GameCanvas.tileSpans[map] == null && levelData2 != null) {
                        // opcode 200 starts a chunk; count them, then record their offsets
                        int spanCount = 0;
                        int p = 0;
                        while (p < levelData2.length) {
                            int op = levelData2[p++] & 0xFF;
                            if (op == 200) {
                                spanCount++;
                                int length = levelData2[p++] & 0xFF;
                                p += length;
                                continue;
                            }
                            // Opcode 200 is followed by a length byte and that many bytes; other
                            // opcodes use the general record layout.
                            p += 6;
                            int argLength = levelData2[p++] & 0xFF;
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
                                    p = countOpcodes(levelData2, p - (argLength << 1) - 8, null, 1, false, map);
                                    break;
                                default:
                                    break;
                            }
                        }
                        GameCanvas.tileSpans[map] = new int[spanCount];
                        int spanIndex = 0;
                        p = 0;
                        // This scan must step exactly like the counting scan above so spanIndex
                        // ends equal to spanCount.
                        while (p < levelData2.length) {
                            int op = levelData2[p++] & 0xFF;
                            if (op == 200) {
                                // The stored offset points at the 200 byte itself; readers step
                                // past it and the length byte.
                                GameCanvas.tileSpans[map][spanIndex] = p - 1;
                                spanIndex++;
                                int length = levelData2[p++] & 0xFF;
                                p += length;
                                continue;
                            }
                            p += 6;
                            int argLength = levelData2[p++] & 0xFF;
                            p += argLength << 1;
                            switch (op) {
                                case 100:
                                    p -= (argLength << 1) + 4;
                                    break;
                                case 101:
                                case 102:
                                    p = countOpcodes(levelData2, p - (argLength << 1) - 8, null, 1, false, map);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    lastTileType = curMap;
                    if (data2[curMap] != null) {
                        // k_i saves the level-stream position just past the 99 record so reading
                        // can resume there after the chunk.
                        k_i = i3_levelData;
                        levelData3 = data2[curMap];
                        // A span at 40 whose length byte is 3 has flag bytes at 42 to 44, and its
                        // records start at 45. aIndex marks where the next chunk begins, or the
                        // segment end for the last one.
                        int spanPos = GameCanvas.tileSpans[curMap][mainIndex];
                        if (mainIndex < GameCanvas.tileSpans[curMap].length - 1) {
                            aIndex = GameCanvas.tileSpans[curMap][mainIndex + 1];
                        } else {
                            aIndex = levelData3.length;
                        }
                        spanPos++;
                        int length = levelData3[spanPos] & 0xFF;
                        spanPos++;
                        i3_levelData = spanPos + length;
                        expand2 = true;
                    }
                } else {
                    i3_levelData += 6;
                    int length = levelData3[i3_levelData++] & 0xFF;
                    i3_levelData += length << 1;
                    // Opcodes below 100 are counted per map inside a chunk and as root records
                    // outside; these counts size objectTableA.
                    if (opcode < 100) {
                        if (expand2) {
                            offsetJ[curMap]++;
                        } else {
                            rootOpCount++;
                        }
                    }
                    switch (opcode) {
                        case 0:
                            // Opcode 0 objects are counted only for the selected map and cell,
                            // matching the second pass, which builds only those.
                            if (curMap == GameCanvas.mapRow && mainIndex == GameCanvas.cursorX) {
                                objectCount++;
                            }
                            break;
                        case 1:
                        case 2:
                            spawnCount[curMap][mainIndex]++;
                            break;
                        case 3:
                            layerHCount[curMap][mainIndex]++;
                            break;
                        case 9:
                            layerICount[curMap][mainIndex]++;
                            break;
                        case 10:
                            layerACount[curMap][mainIndex]++;
                            break;
                        case 11:
                            layerCCount[curMap][mainIndex]++;
                            break;
                        case 13:
                            tokenCount++;
                            break;
                        case 14:
                            layerDCount[curMap][mainIndex]++;
                            break;
                        case 15:
                            layerBCount[curMap][mainIndex]++;
                            break;
                        case 16:
                            layerFCount[curMap][mainIndex]++;
                            break;
                        case 17:
                            layerLCount[curMap][mainIndex]++;
                            break;
                        case 20:
                        case 21:
                        case 22:
                        case 24:
                        case 25:
                            cellObjectCount[curMap][mainIndex]++;
                            break;
                        case 23:
                            layerACount[curMap][mainIndex]++;
                            cellObjectCount[curMap][mainIndex]++;
                            break;
                        case 101:
                        case 102:
                            // As in the span scan, the rewind lands on the opcode byte; mode 1 is
                            // used inside a chunk and 2 on the level stream.
                            i3_levelData = countOpcodes(levelData3, i3_levelData - (length << 1) - 8,
                                    scriptIndexE, expand2 ? 1 : 2, false, curMap);
                            break;
                        default:
                            break;
                    }
                }
                // aIndex is compared only while inside a chunk; on the level stream it may still
                // hold an old chunk end.
                if (i3_levelData >= aIndex && expand2) { // back to the level stream
                    i3_levelData = k_i;
                    levelData3 = levelData;
                    expand2 = false;
                }
            }
            GameCanvas.closeResource();
            int mapExpandAmount = objectCount;
            // The outer size is objectCount + 1, one slot more than the number of opcode 0 objects
            // of the selected cell.
            GameCanvas.levelData = new byte[objectCount + 1][GameCanvas.levelRows()][];
            for (int row = 0; row < GameCanvas.actionTable.length; row++) {
                if (GameCanvas.actionTable[row][0] == 9) {
                    int subSeq = GameCanvas.actionTable[row][11];
                    int subSeq2 = GameCanvas.actionTable[row][12];
                    if (GameCanvas.mappingTable != null) {
                        subSeq = Camera.lookup(GameCanvas.mappingTable, subSeq);
                        subSeq2 = Camera.lookup(GameCanvas.mappingTable, subSeq2);
                    }
                    // -1 means no entry. Every action whose field 17 matches one of the referenced
                    // rows gets a 28-byte buffer in each levelData slot; buffers that already
                    // exist are kept.
                    if (subSeq != -1 || subSeq2 != -1) {
                        for (int other = 0; other < GameCanvas.actionTable.length; other++) {
                            int spriteSlot = -1;
                            if ((subSeq != -1 && GameCanvas.actionTable[other][17] == GameCanvas.actionTable[subSeq][17])
                                    || (subSeq2 != -1 && GameCanvas.actionTable[other][17] == GameCanvas.actionTable[subSeq2][17])) {
                                int unitIndex = other;
                                if (GameCanvas.mappingTable != null) {
                                    unitIndex = GameCanvas.mappingTable[unitIndex][0];
                                }
                                spriteSlot = GameCanvas.findUnitSprite(unitIndex, GameCanvas.mappingTable == null);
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
            GameCanvas.initTileData(mapExpandAmount);
            GameCanvas.layerA = new Sprite2[GameCanvas.tileSpans.length][][];
            GameCanvas.layerE = new Sprite2[GameCanvas.tileSpans.length][][];
            GameCanvas.layerB = new Sprite2[GameCanvas.tileSpans.length][][];
            GameCanvas.layerK = new int[GameCanvas.tileSpans.length][][][];
            GameCanvas.objectList2 = new Sprite2[objectCount];
            if (GameCanvas.objectCounts == null) {
                GameCanvas.objectCounts = new short[objectCount];
            }
            GameCanvas.layerC = new Sprite2[GameCanvas.tileSpans.length][][];
            GameCanvas.layerD = new Sprite2[GameCanvas.tileSpans.length][][];
            GameCanvas.layerH = new Sprite2[GameCanvas.tileSpans.length][][];
            GameCanvas.layerI = new Sprite2[GameCanvas.tileSpans.length][][];
            GameCanvas.cellObjects = new Sprite2[GameCanvas.tileSpans.length][][];
            GameCanvas.layerF = new Sprite2[GameCanvas.tileSpans.length][][];
            GameCanvas.layerL = new int[GameCanvas.tileSpans.length][][][];
            GameCanvas.tileFlags = new byte[GameCanvas.tileSpans.length][][];
            GameCanvas.exitTable = new int[GameCanvas.tileSpans.length][];
            // Three shorts per token record: x, y and one argument, so each opcode 13 record must
            // carry exactly one argument.
            GameCanvas.tokenData = new short[tokenCount * 3];
            // Only maps with spans get inner arrays, and only chunks seen by the first pass get
            // sized entries; chunks never entered stay null and must not be written.
            for (int m = 0; m < GameCanvas.tileSpans.length; m++) {
                if (GameCanvas.tileSpans[m] != null) {
                    GameCanvas.layerA[m] = new Sprite2[GameCanvas.tileSpans[m].length][];
                    GameCanvas.layerE[m] = new Sprite2[GameCanvas.tileSpans[m].length][];
                    GameCanvas.layerB[m] = new Sprite2[GameCanvas.tileSpans[m].length][];
                    GameCanvas.layerK[m] = new int[GameCanvas.tileSpans[m].length][][];
                    GameCanvas.tileFlags[m] = new byte[GameCanvas.tileSpans[m].length][];
                    GameCanvas.layerC[m] = new Sprite2[GameCanvas.tileSpans[m].length][];
                    GameCanvas.layerD[m] = new Sprite2[GameCanvas.tileSpans[m].length][];
                    GameCanvas.layerH[m] = new Sprite2[GameCanvas.tileSpans[m].length][];
                    GameCanvas.layerI[m] = new Sprite2[GameCanvas.tileSpans[m].length][];
                    GameCanvas.cellObjects[m] = new Sprite2[GameCanvas.tileSpans[m].length][];
                    GameCanvas.layerF[m] = new Sprite2[GameCanvas.tileSpans[m].length][];
                    GameCanvas.layerL[m] = new int[GameCanvas.tileSpans[m].length][][];
                    GameCanvas.exitTable[m] = new int[GameCanvas.tileSpans[m].length];
                    for (int s = 0; s < GameCanvas.tileSpans[m].length; s++) {
                        GameCanvas.tileFlags[m][s] = new byte[10];
                        if (expand3[m][s]) {
                            GameCanvas.layerA[m][s] = new Sprite2[layerACount[m][s]];
                            GameCanvas.layerE[m][s] = new Sprite2[layerECount[m][s]];
                            GameCanvas.layerB[m][s] = new Sprite2[layerBCount[m][s]];
                            GameCanvas.layerK[m][s] = new int[layerKCount[m][s]][];
                            GameCanvas.layerC[m][s] = new Sprite2[layerCCount[m][s]];
                            GameCanvas.layerD[m][s] = new Sprite2[layerDCount[m][s]];
                            GameCanvas.layerH[m][s] = new Sprite2[layerHCount[m][s]];
                            GameCanvas.layerI[m][s] = new Sprite2[layerICount[m][s]];
                            GameCanvas.cellObjects[m][s] = new Sprite2[cellObjectCount[m][s]];
                            GameCanvas.layerF[m][s] = new Sprite2[layerFCount[m][s]];
                            GameCanvas.layerL[m][s] = new int[layerLCount[m][s]][];
                        }
                        // counters are reused as fill indices in the second pass
                        layerACount[m][s] = 0;
                        layerCCount[m][s] = 0;
                        layerDCount[m][s] = 0;
                        spawnCount[m][s] = 0;
                        cellObjectCount[m][s] = 0;
                        layerHCount[m][s] = 0;
                        layerICount[m][s] = 0;
                        layerBCount[m][s] = 0;
                        layerFCount[m][s] = 0;
                        layerLCount[m][s] = 0;
                        layerKCount[m][s] = 0;
                        layerECount[m][s] = 0;
                    }
                }
            }
            int tokenIndex = 0, spriteIndex = 0;
            int[][][] objectTableA;
            // Slots 0 to 4 are fixed and each map adds three more through Camera.slotIndex.
            // Per-map sizes use scriptIndexE[13 + 2m] and [14 + 2m]; with 6 maps the last are 23
            // and 24, the end of the 25-entry array.
            objectTableA = new int[5 + GameCanvas.tileSpans.length * 3][][];
            objectTableA[0] = new int[scriptIndexE[9]][2];
            for (int m = 0; m < GameCanvas.tileSpans.length; m++) {
                objectTableA[Camera.slotIndex(1, m, 0)] = new int[scriptIndexE[13 + (m << 1)]][2];
            }
            objectTableA[3] = new int[scriptIndexE[11]][2];
            objectTableA[1] = new int[scriptIndexE[10]][2];
            for (int m = 0; m < GameCanvas.tileSpans.length; m++) {
                objectTableA[Camera.slotIndex(1, m, 1)] = new int[scriptIndexE[14 + (m << 1)]][2];
            }
            objectTableA[2] = new int[scriptIndexE[12]][2];
            objectTableA[4] = new int[rootOpCount][2];
            int offsetK = 0;
            for (int m = 0; m < GameCanvas.tileSpans.length; m++) {
                objectTableA[Camera.slotIndex(1, m, 2)] = new int[offsetJ[m]][2];
                // offsetJ is reused from here as the row index per map.
                offsetJ[m] = 0;
            }
            GameCanvas.initCachedSprite(scriptIndexE, GameCanvas.tileSpans.length);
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
            i3_levelData = i1_levelData + 1;
            // Unit and object scripts are loaded in the order they were counted, before the level
            // stream.
            loadOpcodes(unitData, 0, scriptIndexE, 0, objectTableA, 0);
            loadOpcodes(objectData, 0, scriptIndexE, 0, objectTableA, 0);
            // Set to the stream end so the chunk-exit check below does not fire before a chunk is
            // entered.
            aIndex = levelData3.length;
            int savedMap = 0, savedIndex = 0;
            while (i3_levelData < levelData3.length) {
                parse: {
                    int opcode = levelData3[i3_levelData++] & 0xFF;
                    if (opcode == 99) {
                        i3_levelData++;
                        savedMap = levelData3[i3_levelData] & 0xFF;
                        i3_levelData++;
                        savedIndex = levelData3[i3_levelData] & 0xFF;
                        i3_levelData++;
                        curMap = savedMap;
                        mainIndex = savedIndex;
                        if (data2[curMap] != null) {
                            // The 2-byte value of the 99 record is kept as the chunk's exit entry;
                            // without a map segment it is just skipped.
                            GameCanvas.exitTable[curMap][mainIndex] = readShort(levelData3, i3_levelData);
                            i3_levelData += 2;
                            k_i = i3_levelData;
                            levelData3 = data2[curMap];
                            if (mainIndex < GameCanvas.tileSpans[curMap].length - 1) {
                                aIndex = GameCanvas.tileSpans[curMap][mainIndex + 1];
                            } else {
                                aIndex = levelData3.length;
                            }
                            i3_levelData = GameCanvas.tileSpans[curMap][mainIndex];
                            i3_levelData++;
                            expand2 = true;
                            // At most 10 flag bytes fit, the size of each tileFlags entry.
                            int flagCount = levelData3[i3_levelData++] & 0xFF;
                            for (int k = 0; k < flagCount; k++) {
                                GameCanvas.tileFlags[curMap][mainIndex][k] = levelData3[i3_levelData++];
                            }
                        } else {
                            i3_levelData += 2;
                        }
                    } else if (opcode >= 101) {
                        // Opcodes from 101 are handed to loadOpcodes from their opcode byte, using
                        // the same mode choice as the first pass.
                        i3_levelData = loadOpcodes(levelData3, i3_levelData - 1, scriptIndexE, expand2 ? 1 : 2,
                                objectTableA, curMap);
                    } else {
                        short flag = readShort(levelData3, i3_levelData);
                        i3_levelData += 2;
                        int x = readShort(levelData3, i3_levelData);
                        i3_levelData += 2;
                        int y = readShort(levelData3, i3_levelData);
                        i3_levelData += 2;
                        int argAmount = levelData3[i3_levelData++] & 0xFF;
                        int tableSlot;
                        int tableRow;
                        if (expand2) {
                            tableSlot = Camera.slotIndex(1, curMap, 2);
                            tableRow = offsetJ[curMap]++;
                        } else {
                            tableSlot = Camera.slotIndex(2, curMap, 2);
                            tableRow = offsetK++;
                        }
                        int[] args = new int[argAmount];
                        for (int k = 0; k < args.length; k++) {
                            args[k] = readShort(levelData3, i3_levelData);
                            i3_levelData += 2;
                        }
                        // current gates building sprites for most opcodes; table rows are filled
                        // regardless, so rows stay aligned with the counted sizes.
                        boolean current = curMap == GameCanvas.mapRow && mainIndex == GameCanvas.cursorX;
                        switch (opcode) {
                            case 0:
                                if (current) {
                                    objectTableA[tableSlot][tableRow][0] = flag;
                                    objectTableA[tableSlot][tableRow][1] = spriteIndex;
                                    GameCanvas.objectList2[spriteIndex] = new Sprite2(flag, opcode, x, y,
                                            Sprite2.levelScriptExp(args, curMap, mainIndex));
                                    spriteIndex++;
                                }
                                break parse;
                            case 3: {
                                int stat = args[13];
                                int[] costs = Sprite2.readCosts(args);
                                objectTableA[tableSlot][tableRow][0] = flag;
                                objectTableA[tableSlot][tableRow][1] = layerHCount[curMap][mainIndex];
                                if (current) {
                                    GameCanvas.layerH[curMap][mainIndex][layerHCount[curMap][mainIndex]] = new Sprite2(flag,
                                            opcode, x, y, costs);
                                }
                                // Stats are set only when a sprite was built here and costs[10] is
                                // neither 0 nor 2.
                                if (costs[10] != 0 && costs[10] != 2 && current) {
                                    GameCanvas.layerH[curMap][mainIndex][layerHCount[curMap][mainIndex]].stats.setValue(stat);
                                }
                                layerHCount[curMap][mainIndex]++;
                                break parse;
                            }
                            case 9: {
                                int[] converted = Sprite2.convertArgs(args);
                                objectTableA[tableSlot][tableRow][0] = flag;
                                objectTableA[tableSlot][tableRow][1] = layerICount[curMap][mainIndex];
                                GameCanvas.layerI[curMap][mainIndex][layerICount[curMap][mainIndex]++] = new Sprite2(flag,
                                        opcode, x, y, converted);
                                break parse;
                            }
                            case 10:
                                objectTableA[tableSlot][tableRow][0] = flag;
                                objectTableA[tableSlot][tableRow][1] = layerACount[curMap][mainIndex];
                                if (current) {
                                    GameCanvas.layerA[curMap][mainIndex][layerACount[curMap][mainIndex]++] = new Sprite2(flag,
                                            opcode, x, y, args);
                                }
                                break parse;
                            case 11: {
                                int[] extended = new int[args.length + 4];
                                System.arraycopy(args, 0, extended, 0, args.length);
                                // extended is 4 longer than args, so index 13 exists only when the
                                // record has at least 10 arguments.
                                extended[13] = -1;
                                objectTableA[tableSlot][tableRow][0] = flag;
                                objectTableA[tableSlot][tableRow][1] = layerCCount[curMap][mainIndex];
                                if (current) {
                                    GameCanvas.layerC[curMap][mainIndex][layerCCount[curMap][mainIndex]++] = new Sprite2(flag,
                                            opcode, x, y, extended);
                                }
                                break parse;
                            }
                            case 13:
                                objectTableA[tableSlot][tableRow][0] = flag;
                                objectTableA[tableSlot][tableRow][1] = tokenIndex;
                                GameCanvas.tokenData[tokenIndex++] = (short) x;
                                GameCanvas.tokenData[tokenIndex++] = (short) y;
                                for (int k = 0; k < args.length; k++) {
                                    GameCanvas.tokenData[tokenIndex++] = (short) args[k];
                                }
                                break parse;
                            case 14:
                                objectTableA[tableSlot][tableRow][0] = flag;
                                objectTableA[tableSlot][tableRow][1] = layerDCount[curMap][mainIndex];
                                if (current) {
                                    GameCanvas.layerD[curMap][mainIndex][layerDCount[curMap][mainIndex]++] = GameCanvas
                                            .createSprite(flag, x, y, args, curMap, mainIndex);
                                }
                                break parse;
                            case 15:
                                GameCanvas.layerB[curMap][mainIndex][layerBCount[curMap][mainIndex]] = new Sprite2(flag,
                                        opcode, x, y, args);
                                layerBCount[curMap][mainIndex]++;
                                break parse;
                            case 16:
                                objectTableA[tableSlot][tableRow][0] = flag;
                                objectTableA[tableSlot][tableRow][1] = layerFCount[curMap][mainIndex];
                                if (current) {
                                    GameCanvas.layerF[curMap][mainIndex][layerFCount[curMap][mainIndex]++] = new Sprite2(flag,
                                            opcode, x, y, GameCanvas.extendArray(args));
                                }
                                break parse;
                            case 17:
                                objectTableA[tableSlot][tableRow][0] = flag;
                                objectTableA[tableSlot][tableRow][1] = layerLCount[curMap][mainIndex];
                                // Each layerL entry is x, y, then the record's arguments.
                                GameCanvas.layerL[curMap][mainIndex][layerLCount[curMap][mainIndex]] = new int[args.length + 2];
                                System.arraycopy(args, 0, GameCanvas.layerL[curMap][mainIndex][layerLCount[curMap][mainIndex]],
                                        2, args.length);
                                GameCanvas.layerL[curMap][mainIndex][layerLCount[curMap][mainIndex]][0] = x;
                                GameCanvas.layerL[curMap][mainIndex][layerLCount[curMap][mainIndex]][1] = y;
                                layerLCount[curMap][mainIndex]++;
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
                                if (current) {
                                    GameCanvas.layerA[curMap][mainIndex][layerACount[curMap][mainIndex]] = Sprite2.createAt(x,
                                            y, args, cellObjectCount[curMap][mainIndex]);
                                }
                                // args[4] records this record's layerA slot; the counter advances
                                // even when no sprite was built.
                                args[4] = layerACount[curMap][mainIndex]++;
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
                        objectTableA[tableSlot][tableRow][0] = flag;
                        objectTableA[tableSlot][tableRow][1] = cellObjectCount[curMap][mainIndex];
                        if (current) {
                            GameCanvas.cellObjects[curMap][mainIndex][cellObjectCount[curMap][mainIndex]++] = new Sprite2(flag,
                                    opcode, x, y, args);
                        }
                        // Opcode 20 arguments are processed after the cell object is stored.
                        if (opcode == 20) {
                            Sprite2.processOp(args);
                        }
                    }
                }
                if (i3_levelData >= aIndex) {
                    // Leaving a chunk restores the map and index saved from the 99 record and
                    // resets the limit to the stream end.
                    if (expand2) { // back to the level stream
                        i3_levelData = k_i;
                        levelData3 = levelData;
                        curMap = savedMap;
                        mainIndex = savedIndex;
                        expand2 = false;
                        aIndex = levelData3.length;
                    } else if (data2[curMap] != null) {
                        k_i = i3_levelData;
                        levelData3 = data2[curMap];
                        i3_levelData = GameCanvas.tileSpans[curMap][mainIndex];
                        if (mainIndex < GameCanvas.tileSpans[curMap].length - 1) {
                            aIndex = GameCanvas.tileSpans[curMap][mainIndex + 1];
                        } else {
                            aIndex = levelData3.length;
                        }
                        i3_levelData++;
                        expand2 = true;
                        int flagCount = levelData3[i3_levelData++] & 0xFF;
                        for (int k = 0; k < flagCount; k++) {
                            GameCanvas.tileFlags[curMap][mainIndex][k] = levelData3[i3_levelData++];
                        }
                    }
                }
            }
            GameCanvas.objectTableA = objectTableA;
            loadTo(GameCanvas.objectList2.length);
            GameCanvas.tileMapsTemp = null;
            // The screen is cleared only in modes 1 and 3 while not flashing; the flashing flag is
            // reset on every load.
            if (GameCanvas.playMode == 1 || GameCanvas.playMode == 3) {
                if (GameCanvas.playMode == 1) {
                    Camera.setMode(0);
                }
                if (!GameCanvas.flashing) {
                    GameCanvas.clearScreen(0);
                    syncBuffer(GameCanvas.backBuffer, 0);
                }
            }
            GameCanvas.flashing = false;
            // The selected map must have spans, since its tileFlags entry is read here.
            GameCanvas.hudTable[7][8][1] = (byte) GameCanvas.tileFlags[GameCanvas.mapRow][GameCanvas.cursorX][1];
            GameCanvas.hudTable[7][8][2] = (byte) GameCanvas.mapRow;
            GameCanvas.hudTable[7][9][1] = (byte) GameCanvas.tileFlags[GameCanvas.mapRow][GameCanvas.cursorX][0];
            GameCanvas.hudTable[7][2][2] = (byte) idx;
            GameCanvas.hudTable[7][4][1] = 4;
            GameCanvas.hudTable[7][4][2] = 4;
            GameCanvas.startDefaultLoad(7, true, 0, 50);
            GameCanvas.markers[1].setState(0);
            GameCanvas.padStates[0] = 0;
            GameCanvas.padStates[3] = -1;
            GameCanvas.resetTimers(0);
            Sprite2.init();
            int k9;
            // k9 is 0, 1 or 2 and indexes tileMaps, hpValues and spriteData: in mode 1 with a
            // player, lastFrame[1] 0 gives 0, 9 gives 1 and anything else 2.
            if (GameCanvas.playMode == 1 && GameCanvas.player != null) {
                k9 = GameCanvas.player.lastFrame[1] == 0 ? 0
                        : GameCanvas.player.lastFrame[1] == 9 ? 1 : 2;
            } else {
                k9 = Camera.cellKind(GameCanvas.mapRow, GameCanvas.cursorX);
            }
            GameCanvas.animFrames[GameCanvas.selectedIndex] = GameCanvas.tileMaps[k9][0];
            GameCanvas.animFramesAlt[GameCanvas.selectedIndex] = GameCanvas.tileMapsAlt[k9][0];
            // selectedIndex, taken from header byte 5, must be below the number of objects built
            // for the selected cell.
            GameCanvas.objectList2[GameCanvas.selectedIndex].lastFrame[7] = GameCanvas.hpValues[k9];
            if (!GameCanvas.skipRestore && !GameCanvas.exitRequested && !GameCanvas.keepSelection) {
                GameCanvas.objectList2[GameCanvas.selectedIndex].lastFrame[7] = GameCanvas.hpValues[k9];
                loadBuffer(GameCanvas.spriteData[k9][0], 0, false);
                GameCanvas.objectList2[GameCanvas.selectedIndex].lastFrame[28] = GameCanvas.idleBuffers[k9];
            }
        }
        // System.gc only requests a collection of the parse buffers dropped above.
        System.gc();
        updateCamera();
    }
}
