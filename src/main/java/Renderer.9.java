import javax.microedition.lcdui.Graphics;

public final class Renderer {

    // Prepares the text panel: fonts, text reference, optional icon sheet and theme
    static void startStage(SpriteSheet[] spriteSet, int gridX, int gridY, int textIndex, SpriteSheet projectileSprite, SpriteSheet combatSprite1, int themeId) {
        // Any theme outside 0, 3, 9, 12 and -1 is forced to 8. -1 means no theme and skips the
        // tileLinks lookup below.
        if (themeId != 0 && themeId != 3 && themeId != 9 && themeId != 12 && themeId != -1)
            themeId = 8;
        Actor.active = false;
        Game.canvasReady = false;
        Game.sceneSprites = spriteSet;
        Game.resetLevel = 0;
        Game.selectedY = gridY;
        Game.hoverIndex = textIndex;
        Game.focusSprite = null;
        Game.menuOffset = 0;
        Game.overlaySprite = combatSprite1;
        Game.loadSaveData = themeId;
        Game.cameraX2 = 2;
        Game.moveDone = false;
        Game.redraw = true;
        Game.cameraY2 = 0;
        Game.scrollX2 = 1;
        Game.sortDrawList = 0;
        if (Game.loadSaveData != -1) {
            // Column 2 of the theme row selects pacing. 1 halves cameraX2 (2 to 1), 2 doubles it
            // (2 to 4), and 3 sets bit 16 and allocates the timer once.
            switch (Game.tileLinks[Game.loadSaveData][2]) {
                case 1:
                    Game.cameraX2 >>= 1;
                    break;
                case 2:
                    Game.cameraX2 <<= 1;
                    break;
                case 3:
                    Game.sortDrawList |= 16;
                    if (Game.selectedIndex2 == -1)
                        Game.selectedIndex2 = Game.allocTimer();
                    break;
                default:
                    break;
            }
        }
        Game.accumulator = Game.layoutText(spriteSet, null, gridY, textIndex, 0, 120, 160, 0);
        // Text height is clamped to 18..24 px.
        if (Game.accumulator > 24)
            Game.accumulator = 24;
        else if (Game.accumulator < 18)
            Game.accumulator = 18;
        // Margin is at least 3 px whatever the sign of the sprite value.
        int marginY = 3 + abs(currentValue(Game.sprites[5], 2, 0));
        Game.markers[1].setSequence(2);
        int markerY = 160 - marginY;
        Game.markers[1].setPosition(128, markerY);
        spriteSet[0].setFrame(4);
        updateMarker();
    }

    // Per-frame update of the text panel; returns true when the panel is finished
    static boolean updateGame() {
        boolean flag = false;
        updateMarker();
        switch (Game.scrollX2) {
            case 1:
                // The panel closes only when the cell at the current row, column and layer is not
                // clear.
                if (Game.reachedTarget) {
                    if (!Actor.isClear(Game.cellObjects[Game.mapRow][Game.cursorX][Game.cellLayer])) {
                        Game.menuOpen = true;
                        flag = true;
                    }
                } else if (Game.scrollX3 > 0) {
                    Game.scrollX3 -= Game.frameTime;
                    if (Game.scrollX3 <= 0) {
                        if (!Game.drawPending) {
                            Game.cameraY2 = 0;
                            Game.menuOffset++;
                            Game.moveDone = false;
                        } else
                            Game.scrollX2 = 2;
                    }
                } else if ((Game.keyState & 0x4020) != 0) {
                    if (Game.animStepH == 1)
                        Game.resetKeys(15);
                    Game.playSound(20);
                    if (!Game.moveDone) {
                        Game.moveDone = true;
                        Game.restartTimer(Game.selectedIndex2);
                    } else {
                        Game.cameraY2 = 0;
                        if (!Game.drawPending) {
                            Game.menuOffset++;
                            Game.moveDone = false;
                        } else {
                            Game.scrollX2 = 2;
                            Game.menuOffset = 0;
                            Game.moveDone = false;
                            Game.redraw = true;
                        }
                    }
                }
                Game.markers[1].update();
                // Counts frames since the page started; reset to 0 whenever a page turns.
                Game.cameraY2++;
                break;
            case 2:
                flag = true;
                Game.focusObject = null;
                Game.menuOpen = true;
                break;
            default:
                break;
        }
        if (flag) {
            // Keys are kept when the target was reached or while animStepH is 1.
            if (!Game.reachedTarget && Game.animStepH != 1)
                Game.resetKeys(0);
            Game.reachedTarget = false;
        }
        // Actor.active always mirrors the return value.
        Actor.active = flag;
        return flag;
    }

    // Draws the text panel with its title bar and the continue marker
    static void paintPanel(Graphics graphics) {
        if (Game.sceneSprites != null) {
            int marginY = 1 + abs(currentValue(Game.sprites[5], 2, 0));
            // For accumulator 24 the panel is 24+13 = 37 px tall. With a margin of 1 that gives
            // baseY = 160-37-1 = 122.
            int panelHeight = Game.accumulator + 8 + 5;
            int baseY = 160 - panelHeight - marginY;
            int lift = 0;
            int extraHeight = 0;
            if (Game.flashDisabled)
                Game.animStepH = 0;
            if (Game.animStepH == 1) {
                if (Game.soundPending) {
                    Game.playSound(3);
                    Game.soundPending = false;
                }
                int fullY = baseY;
                // While animStepH is 1 the panel rises to half its Y. lift is the distance moved:
                // baseY 122 becomes 61, lift 61, and the marker is drawn at 155-61 = 94.
                baseY >>= 1;
                lift = fullY - baseY;
                extraHeight = marginY;
            }
            int textY = baseY + 4 + 5;
            int titleY = baseY - 8;
            if (Game.animStepH == 1) {
                // flashing background
                if (Game.flashTimer-- > 0)
                    graphics.setColor(6577);
                else {
                    Game.flashTimer = 3;
                    graphics.setColor(0);
                }
            } else
                graphics.setColor(0);
            SpriteSheet.fillRect(graphics, 0, baseY, 128, panelHeight + extraHeight);
            graphics.setColor(0);
            SpriteSheet.fillRect(graphics, 0, 160 - marginY, 128, marginY);
            boolean target = hasTarget();
            if (Game.animStepH != 1) {
                graphics.setColor(6577);
                SpriteSheet.fillRect(graphics, 0, titleY, 128, 14);
            }
            int titleTable = -1;
            int titleIndex = -1;
            if (target) {
                titleTable = Game.selectedY;
                titleIndex = Game.hoverIndex;
            } else if (Game.loadSaveData >= 0) {
                titleTable = 9;
                titleIndex = Game.tileLinks[Game.loadSaveData][1];
            }
            if (titleTable >= 0 && titleIndex >= 0 && Game.animStepH != 1) {
                int iconWidth = 0;
                if (Game.loadSaveData >= 0) {
                    int icon = Game.tileLinks[Game.loadSaveData][0];
                    // The icon is drawn only when the overlay sheet has frames for it. Its width
                    // pushes the title text right by width + 7.
                    if (Game.overlaySprite != null && Game.overlaySprite.countOf(icon) > 0) {
                        int[] iconBounds = frameBounds(Game.overlaySprite, icon);
                        iconWidth = iconBounds[2] - iconBounds[0];
                        Game.sprites[7].drawAt(graphics, icon, 4, titleY, 0);
                    }
                }
                Game.sceneSprites[Game.resetLevel].selectFrame(0);
                Game.sceneSprites[0].selectFrame(0);
                Game.sceneSprites[0].setFrame(4);
                Game.setDrawFlags(8);
                TextPainter.drawScene(graphics, Game.sceneSprites, Game.focusSprite, titleTable, titleIndex, 0, iconWidth + 7, titleY + 2, 124, 8, 0, 4);
                Game.canvasReady = true;
                Game.setDrawFlags(0);
            }
            int[] markerBounds = Game.markers[1].getFrameBounds();
            int markerWidth = markerBounds[2] - markerBounds[0];
            Game.sceneSprites[Game.resetLevel].setFrame(4);
            if (Game.scrollX2 == 1) {
                if (Game.redraw)
                    Game.redraw = false;
                // Bit 2 is always set, so moveDone is always true after this draw. Bit 1 carries
                // drawScene's result and becomes drawPending.
                int result = 2 | (TextPainter.drawScene(graphics, Game.sceneSprites, Game.focusSprite, Game.selectedY, Game.hoverIndex, Game.resetLevel, 4, textY, 120 - markerWidth, Game.accumulator, Game.menuOffset,
                        Game.animStepH != 1 ? 4 : 1) ? 1 : 0);
                Game.drawPending = (result & 1) != 0;
                Game.moveDone = (result & 2) != 0;
                if (!Game.reachedTarget && Game.scrollX3 <= 0) {
                    Game.markers[1].setPosX(64);
                    Game.markers[1].setPosY(155 - lift);
                    Game.markers[1].paint(graphics);
                }
            }
        }
        // Drawn every call, even when no scene sprites are set.
        Game.sprites[5].drawAt(graphics, 2, 4, 160, 0);
    }

    // Advances the slide-in / hold / slide-out banner; returns true while it is active
    static boolean updateTimers() {
        if (Game.padStates[0] != 0) {
            int elapsed = Game.getFrameTime();
            switch (Game.padStates[0]) {
                case 1:
                    // padStates[2] is a 14-bit fixed-point x offset moving at 150 px per 1000 time
                    // units. For elapsed 20: 20*2457600/1000 = 49152, which is 3 px. The int
                    // product stays in range only for elapsed up to 873.
                    Game.padStates[2] += (elapsed * (150 << 14)) / 1000;
                    // Slide-in ends at offset 0. A hold timer then starts, and after 1000 units
                    // the banner slides back out (state 3).
                    if (Game.padStates[2] >= 0) {
                        Game.padStates[2] = 0;
                        Game.padStates[0] = 2;
                        // A timer left from an earlier run is freed before a new one is taken.
                        if (Game.padStates[3] >= 0)
                            Game.freeTimer(Game.padStates[3]);
                        Game.padStates[3] = Game.allocTimer();
                    }
                    break;
                case 2:
                    if (Game.isTimerPaused(Game.padStates[3]))
                        Game.pauseTimer(Game.padStates[3]);
                    if (Game.timerExpired(Game.padStates[3], 1000)) {
                        if (Game.padStates[3] >= 0) {
                            Game.freeTimer(Game.padStates[3]);
                            Game.padStates[3] = -1;
                        }
                        Game.padStates[0] = 3;
                    }
                    break;
                case 3:
                    Game.padStates[2] -= (elapsed * (150 << 14)) / 1000;
                    // Slide-out stops once the banner's full width is past the left edge, at
                    // -padStates[1] in fixed point.
                    int limit = (0 - Game.padStates[1]) << 14;
                    if (Game.padStates[2] <= limit) {
                        Game.padStates[2] = limit;
                        Game.padStates[0] = 0;
                    }
                    break;
                default:
                    break;
            }
        }
        boolean ongoing = false;
        if (Game.padStates[0] != 0)
            ongoing = true;
        return ongoing;
    }

    // Update the selection / highlight marker
    private static void updateMarker() {
        if (Game.focusObject != null) {
            int seq = 4;
            if (Game.focusObject.kind == 1 || Game.focusObject.kind == 2) {
                if (Game.focusObject.params[15] == 1)
                    seq = 6;
            }
            // setSequence is called only on a change of sequence; otherwise the current one is
            // advanced a step.
            if (Game.markers[7].sequence != seq)
                Game.markers[7].setSequence(seq);
            else
                Game.markers[7].update();
        }
    }

    // Draw the selection marker next to the focused object
    static void paintMarker(Graphics graphics) {
        if (Game.focusObject != null && Game.focusObject.sprite != null) {
            // Positions are in 14-bit fixed point, the same units as the camera.
            Game.markers[7].posX = Game.focusObject.sprite.posX - Game.cameraX;
            Game.markers[7].posY = Game.focusObject.sprite.posY - Game.cameraY;
            if (Game.focusObject.kind == 1 || Game.focusObject.kind == 2) {
                if (Game.focusObject.params[15] == 1) {
                    SpriteSheet sheet = Game.focusObject.sprite.sheet;
                    int index = sheet.rowStarts[Game.focusObject.sprite.sequence] + Game.focusObject.sprite.frame;
                    byte flag = sheet.flags[index];
                    int[] dim = frameBounds(sheet, sheet.frameIndex[index]);
                    // mirrored frame: shift by its width
                    if ((flag & 1) != 0)
                        Game.markers[7].posX += dim[2] - dim[0] << 14;
                }
            }
            Game.markers[7].paint(graphics);
        }
    }

    // True when the panel state is 4 or higher and a text index is set
    static boolean hasTarget() {
        // States below 4 never count as having a target.
        if (Game.scrollX2 >= 4 && Game.hoverIndex >= 0) {
            return true;
        }
        return false;
    }

    // Per-frame input handling of the text panel
    private static boolean handleInput() {
        // While musicPlaying is set, input is skipped and true is returned.
        if (Game.musicPlaying) {
            return true;
        }
        boolean retval = false;
        switch (Game.scrollX2) {
            case 1:
                Game.markers[1].update();
                // Page counts other than 0 and 10 advance without waiting for a key.
                if (Game.pageCount != 0 && Game.pageCount != 10) {
                    Game.isPaused = false;
                    if (Game.drawPending) {
                        if (Game.menuX2 == Game.animPhase) {
                            Game.animStepC = 6;
                        }
                        // With bit 2 set, the first pass only sets moveDone; the next pass acts.
                        if ((Game.sortDrawList & 2) != 0 && !Game.moveDone) {
                            Game.moveDone = true;
                            break;
                        }
                        retval = true;
                        Game.musicPlaying = true;
                        Game.levelDone = true;
                        Game.resetKeys(1);
                        Actor.active = true;
                        break;
                    }
                    if ((Game.sortDrawList & 2) != 0 && !Game.moveDone) {
                        Game.moveDone = true;
                        break;
                    }
                    Game.menuOffset++;
                    Game.sortDrawList |= 8;
                    Game.moveDone = false;
                    break;
                }
                if ((Game.keyState & 0x4020) != 0) {
                    Game.playSound(20);
                    Game.isPaused = false;
                    if (Game.drawPending) {
                        if (Game.menuX2 == Game.animPhase) {
                            Game.animStepC = 6;
                        }
                        if ((Game.sortDrawList & 2) != 0 && !Game.moveDone) {
                            Game.moveDone = true;
                            break;
                        }
                        retval = true;
                        Game.musicPlaying = true;
                        Game.levelDone = true;
                        Game.resetKeys(1);
                        Actor.active = true;
                        break;
                    }
                    if ((Game.sortDrawList & 2) != 0 && !Game.moveDone) {
                        Game.moveDone = true;
                        break;
                    }
                    Game.menuOffset++;
                    Game.sortDrawList |= 8;
                    Game.moveDone = false;
                }
                break;
            default:
                break;
        }
        return retval;
    }

    // Draw the full-screen text menu
    static void paintMenu(Graphics graphics) {
        // The subtraction binds before the shift. For animStepA 100: (60>>1)+3 = 33.
        int x = (160 - Game.animStepA >> 1) + 3;
        Game.isPaused = true;
        Game.drawPanel(Game.screenGraphics, 113, 148, 110, 15);
        switch (Game.scrollX2) {
            case 1:
                Game.dialogSprites[Game.resetLevel].setFrame(7);
                SpriteSheet.setClip(graphics, 0, 18, 128, 130);
                Game.drawButton(graphics, Game.resetLevel, Game.selectedY, Game.hoverIndex, 12, x, 103, Game.animStepA, -771745742, 11261695, 1, Game.sortDrawList);
                Game.dialogSprites[Game.resetLevel].setFrame(4);
                Game.setDrawFlags(0);
                Game.markers[1].setPosition(113 + 2,
                    x + Game.animStepA + Game.getLineHeight(Game.dialogSprites[Game.resetLevel]) + (Game.dialogSprites[Game.resetLevel].getHeight() << 1) + 3);
                // The continue marker shows only when waiting for a key (page count 0 or 10).
                if (Game.pageCount == 0 || Game.pageCount == 10)
                    Game.markers[1].paint(graphics);
                break;
            default:
                break;
        }
    }

    // Start sliding the player's value (params[7]) by a difficulty-scaled delta
    private static void adjustScroll(int delta) {
        // Integer division runs before the difficulty multiply. For delta 50 and difficulty 2:
        // 50*-30/100 = -15, times 2 = -30, so step = 20. Each level removes about 30% of delta,
        // truncated toward zero.
        int step = delta + delta * -30 / 100 * Game.difficulty;
        if (!Game.sliding) {
            Game.animStepF = Game.player.params[7] + step;
        } else {
            Game.animStepF += step;
        }
        // The target value is clamped to 0..200.
        if (Game.animStepF > 200) {
            Game.animStepF = 200;
        } else if (Game.animStepF < 0) {
            Game.animStepF = 0;
        }
        // Rate in 14-bit fixed point per time unit. For step 20: (20<<14)/2000 = 163.
        // animateScroll adds frameTime*rate*15 each frame, so the whole step takes about 2000/15 ≈
        // 133 time units.
        Game.animStepE = (abs(step) << 14) / 2000;
        Game.animStepD = Game.player.params[7] << 14;
        if (step < 0)
            Game.animStepE = -Game.animStepE;
        Game.lowHealth = true;
        Game.sliding = true;
    }

    // Animate the slide started by adjustScroll; returns true when nothing was sliding
    private static boolean animateScroll() {
        boolean flag = false;
        if (Game.sliding) {
            // Long arithmetic keeps frameTime*rate*15 from overflowing int before the sum is
            // stored back.
            long small = Game.frameTime;
            small *= Game.animStepE;
            long big = Game.animStepD;
            big += (small * 15);
            Game.animStepD = (int) big;
            Game.player.params[7] = Game.animStepD >> 14;
            if (Game.animStepE > 0) {
                // Stops exactly on the target so an overshoot in the last frame is discarded.
                if (Game.player.params[7] >= Game.animStepF) {
                    Game.player.params[7] = Game.animStepF;
                    Game.sliding = false;
                }
            } else if (Game.player.params[7] <= Game.animStepF) {
                Game.player.params[7] = Game.animStepF;
                Game.sliding = false;
            }
        } else
            flag = true;
        if (flag || !Game.sliding) {
            Game.lowHealth = false;
            Game.sliding = false;
        }
        return flag;
    }

    // Fill an area by repeating a tile
    static void paintClippedTiles(Graphics graphics, SpriteSheet tiles, int frame, int srcX, int srcY, int srcWidth, int srcHeight, int layoutId, int x, int y, int layoutWidth, int layoutHeight, int style1, int style2, int style3) {
        computeLayout(200, layoutId, x, y, layoutWidth, layoutHeight, 0, 0, 16);
        if (tiles != null) {
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipW = graphics.getClipWidth();
            int clipH = graphics.getClipHeight();
            SpriteSheet.clipRect(graphics, Game.keyStates[0], Game.keyStates[1], Game.keyStates[2], Game.keyStates[3]);
            tiles.selectFrame(0);
            int[] tileBounds = frameBounds(tiles, frame);
            int tileWidth = tileBounds[2] - tileBounds[0];
            // Tiles start at x and repeat across keyStates[2] px. A zero-width frame would never
            // advance offset.
            for (int offset = 0; offset < Game.keyStates[2]; offset += tileWidth) {
                tiles.drawAt(graphics, frame, x + offset, y, 0);
            }
            // The caller's clip is restored after drawing.
            SpriteSheet.setClip(graphics, clipX, clipY, clipW, clipH);
        }
    }

    // Start the pop-up banner transition
    static void startTransition() {
        // Only starts from idle (0) or sliding out (3). A call while sliding in or holding does
        // nothing.
        if (Game.padStates[0] == 0 || Game.padStates[0] == 3) {
            Game.padStates[0] = 1;
            int[] capBounds = frameBounds(Game.sprites[12], 4);
            // The subtraction binds before the shift, so this is twice the cap width. The text
            // width is added next to give the full banner width.
            Game.padStates[1] = capBounds[2] - capBounds[0] << 1;
            Game.setTabStop(0, 99);
            Game.setTabStop(1, 99);
            Game.padStates[1] += Game.textWidth(Game.dialogSprites[0], 0, 26);
            // The banner starts one full width left of the screen, in 14-bit fixed point.
            Game.padStates[2] = 0 - Game.padStates[1] << 14;
        }
    }

    // Draw the pop-up banner transition
    static void paintTransition(Graphics graphics) {
        if (Game.padStates[0] != 0) {
            int[] capBounds = frameBounds(Game.sprites[12], 4);
            int capWidth = capBounds[2] - capBounds[0];
            int capHeight = capBounds[3] - capBounds[1];
            // Width between the two caps. It is negative if the banner is narrower than both caps.
            int middleWidth = Game.padStates[1] - (capWidth << 1);
            int[] fillBounds = frameBounds(Game.sprites[12], 5);
            int fillWidth = fillBounds[2] - fillBounds[0];
            int left = Game.padStates[2] >> 14;
            Game.sprites[12].drawAt(graphics, 4, left, 53, 0);
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            SpriteSheet.clipRect(graphics, left + capWidth, 53, middleWidth, capHeight);
            // One extra fill tile covers the remainder; the clip trims it. For middle 50 and fill
            // 16, 4 tiles span 64 px, cut to 50.
            for (int i = 0; i < middleWidth / fillWidth + 1; i++) {
                Game.sprites[12].drawAt(graphics, 5, left + capWidth + i * fillWidth, 53, 0);
            }
            SpriteSheet.setClip(graphics, clipX, clipY, clipWidth, clipHeight);
            Game.sprites[12].drawAt(graphics, 6, left + Game.padStates[1] - capWidth, 53, 0);
            Game.dialogSprites[0].selectFrame(0);
            // Text is centred horizontally on the banner and vertically on the caps.
            int centerX = left + (Game.padStates[1] >> 1);
            render(graphics, Game.dialogSprites, null, 0, 26, 0, centerX, 53 + (capHeight >> 1), 3);
        }
    }

    // Select the active action slot
    static void setActiveSlot(int slot) {
        Game.actionCounter = slot;
        Game.cellRow = Game.cellTable[slot];
    }

    // Assign an action to the active slot
    static void setAction(int actionId, int actionType) {
        // Slot n uses marker 4+n.
        AnimatedSprite marker = Game.markers[4 + Game.actionCounter];
        Game.cellRow[1] = actionId;
        Game.cellRow[2] = actionType;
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
        AnimatedSprite marker = Game.markers[4 + Game.actionCounter];
        switch (Game.cellRow[2]) {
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
        if (Game.cellRow[0] == 1) {
            applyAction();
        }
    }

    // Graphic element index for some actions
    private static int mapActionIndex(int part) {
        // Types 12, 13, 14, 19 and 22 map parts 0..2 to themselves. Type 21 maps 1 to 1 and 2 to
        // 0. Everything else gives 0.
        int index = 0;
        switch (Game.cellRow[2]) {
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
        // -1 in cellRow[0] means no action to draw.
        if (Game.cellRow[0] != -1) {
            SpriteSheet sheet = Game.sprites[8];
            Game.setDrawFlags(8);
            Game.dialogSprites[0].selectFrame(0);
            switch (Game.cellRow[2]) {
                case 12:
                case 13:
                case 14:
                case 19:
                    sequence = sheet.getFrameData(Game.cellRow[2], mapActionIndex(1));
                    // Frame bytes are read unsigned (0..255) before the offsets are applied.
                    left = (sequence[0] & 0xFF) - 20;
                    top = (sequence[1] & 0xFF) + 35;
                    byte textIndex = Game.actionTable[Game.cellRow[1]][5];
                    SpriteSheet.setClip(graphics, 0, 17, 128, 30);
                    TextPainter.drawScene(graphics, Game.dialogSprites, null, 13, textIndex, 0, left, top, (sequence[2] & 0xFF) + 50, (sequence[3] & 0xFF) + 120, 0, 20);
                    break;
                default:
                    break;
            }
            Game.setDrawFlags(0);
        }
    }

    // Reset the menu state and rebuild the menu list if it was closed
    static void resetPending() {
        if (Game.menuState == -1) {
            Game.menuState = 0;
            Game.menuSelection = -1;
            Game.menuScroll = 0;
            Game.pendingFlag = false;
            Game.buildMenuList();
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
        int ru = (Game.seed = 1664525 * Game.seed + 1013904223) >>> 16;
        return ru;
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
    static boolean isOnScreen(Actor actor) {
        if (actor != null && actor.sprite != null) {
            if (actor.sprite.sheet != null) {
                boolean visible = false;
                if (actor.kind == 9 && Actor.hasExtraBounds(actor)) {
                    Actor.computeBounds(actor);
                    visible = Game.isRectVisible(Game.boundsBuf);
                }
                return visible | Game.isVisible(actor.sprite);
            }
            // Without a sheet the box comes from params. Kind -256 is centred, sized params[0] by
            // params[1]. Kind 16 extends right and down by params[5] and params[6]. Other kinds
            // are a single point.
            int[] bounds = Game.boundsBuf;
            bounds[0] = bounds[2] = actor.sprite.posX >> 14;
            bounds[1] = bounds[3] = actor.sprite.posY >> 14;
            switch (actor.kind) {
                case -256:
                    bounds[0] -= actor.params[0] >> 1;
                    bounds[1] -= actor.params[1] >> 1;
                    bounds[2] += actor.params[0] >> 1;
                    bounds[3] += actor.params[1] >> 1;
                    break;
                case 16:
                    bounds[2] += actor.params[5];
                    bounds[3] += actor.params[6];
                    break;
                default:
                    break;
            }
            return rectsIntersect(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1],
                    Game.cameraX >> 14, Game.cameraY >> 14, 128, 160);
        }
        return false;
    }

    // Squared distance between two points
    static int distanceSquared(int x1, int y1, int x2, int y2) {
        long dx = x1 - x2;
        long dy = y1 - y2;
        // Long avoids overflow of the squares, but a sum above Integer.MAX_VALUE wraps when cast
        // back.
        long result = (dx * dx) + (dy * dy);
        return (int) result;
    }

    // Squared pixel distance between two actors
    static int actorDistanceSquared(Actor first, Actor second) {
        // A null actor gives 0. Both sprites must be non-null.
        return ((first != null) && (second != null)) ? distanceSquared(first.sprite.posX >> 14, first.sprite.posY >> 14, second.sprite.posX >> 14, second.sprite.posY >> 14) : 0;
    }

    // Fill the shared bounding box buffer for the sprite (pixel space)
    static int[] getBounds(AnimatedSprite sprite) {
        // Returns the shared buffer, overwritten by the next call, or null when there is no sheet.
        if (sprite.sheet == null) return null;
        int xPos = sprite.posX;
        int yPos = sprite.posY;
        int pixelX = AnimatedSprite.toPixelX(xPos);
        int pixelY = AnimatedSprite.toPixelY(yPos);
        // With no running sequence, a single frame is used. If the frame is also negative, the
        // buffer keeps its previous contents.
        if (sprite.elapsed < 0 || sprite.sequence < 0) {
            if (sprite.frame >= 0) {
                sprite.sheet.fillBounds(Game.boundsBuf, sprite.frame, pixelX, pixelY, 0);
            }
        } else {
            sprite.sheet.drawInto(Game.boundsBuf, sprite.sequence, sprite.frame, pixelX, pixelY, 0);
        }
        return Game.boundsBuf;
    }
}
