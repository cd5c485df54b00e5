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
    static int syncBuffer(byte[] buffer, int pos, boolean write) {
        int i;
        if (buffer[pos] == 0 && !write) {
            return 0;
        }
        if (write) {
            writeShort(buffer, pos, (short) GameCanvas.counters[4]);
            pos += 2;
            // Write and read walk countTable in the same row order with the same row lengths, so
            // the buffer layout depends on those lengths staying fixed.
            for (i = 0; i < GameCanvas.countTable.length; i++) {
                System.arraycopy(GameCanvas.countTable[i], 0, buffer, pos, GameCanvas.countTable[i].length);
                pos += GameCanvas.countTable[i].length;
            }
        } else {
            // The mask reads the two bytes as unsigned, giving 0..65535, so writing stores only
            // the low 16 bits of the counter.
            GameCanvas.counters[4] = readShort(buffer, pos) & 65535;
            pos += 2;
            for (i = 0; i < GameCanvas.countTable.length; i++) {
                System.arraycopy(buffer, pos, GameCanvas.countTable[i], 0, GameCanvas.countTable[i].length);
                pos += GameCanvas.countTable[i].length;
            }
        }
        return pos;
    }

    static void validateSelection(Sprite2 ref) {
        if (GameCanvas.counters[1] != -1) {
            int stage = GameCanvas.getLevelCell(GameCanvas.counters[1], 13);
            int nextLevel = GameCanvas.getLevelCell(GameCanvas.counters[1], 12);
            if (GameCanvas.autoSelect && nextLevel != -1 && GameCanvas.countTable[GameCanvas.selectedIndex][GameCanvas.counters[1]] != stage) {
                GameCanvas.playSound(15);
                GameCanvas.highlight = true;
                GameCanvas.redrawPending = true;
                Sprite2.refresh(ref);
            }
        }
    }

    static int calcTotalCost(Sprite2 ref) {
        int count = ref.indexTable.cells.count(ref.indexTable.row);
        int totalCost = 0;
        for (int i = 0; i < count; i++) {
            totalCost += ref.indexTable.cells.value(ref.indexTable.row, i) * 62;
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
            } else if (sumAmountAt(state, GameCanvas.selectedIndex) > 0 && isSelectable(GameCanvas.player, candidate)) {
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
            GameCanvas.player.attributes[28] = GameCanvas.counters[1];
        }
    }

    static void resetSelection() {
        // Clearing to -1 first makes the search start at row 0.
        GameCanvas.counters[1] = -1;
        selectIndex(findNextIndex());
    }

}
