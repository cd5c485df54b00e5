import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Part 8 of 12 of one long class. This excerpt holds the text drawing, tile-map drawing,
// camera movement, layout computation and action-script stepping. The other parts hold
// the remaining members, so a member that seems unset, unused or undeclared here may be
// set, used or declared in one of them.
// Used here, declared in other parts:
//   private static void applyAction()
//   private static int mapActionIndex(int)
//   static int abs(int)
//   static int[] fetchSlots(Sprite3, int)
public final class Renderer {

    static void drawFormatted(Sprite3[] sprites, Sprite3 srcSprite,byte[] textBuf, int startPos, int len,
                                     int startX, int startY) {
        // Text whose start lies outside 0 to 160 is not drawn at all.
        if (startY < 0 || startY > 160) return;
        int x = startX;
        int y = startY - sprites[GameCanvas.baseFontIndex].offsets[0];
        int lineH = GameCanvas.getLineHeight(sprites[GameCanvas.baseFontIndex]);
        int endPos = startPos + len;

        // The step adds charByteLength at the current i and then 1. Every branch below must
        // therefore leave i on the last byte it consumed, not one past it.
        for (int i = startPos; i < endPos; i += GameCanvas.charByteLength(textBuf, i), i++) {
            int ch;
            // Control bytes are ignored. Space and newline both advance by one space plus
            // charWidths[0].
            if ((ch = GameCanvas.decodeChar(textBuf, i)) <= ' ') {
                if (ch == ' ' || ch == '\n') {
                    x += GameCanvas.charAdvance(sprites[GameCanvas.baseFontIndex],  ' ') + sprites[GameCanvas.baseFontIndex].charWidths[0];
                }
                continue;
            }
            // The two-byte sequence backslash then 'n' returns x to startX and skips the 'n'. y is
            // left unchanged.
            if (ch == '\\' && (textBuf[i + 1] & 0xFF) == 110) {
                x = startX; i++ ; continue;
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
                        // Without inline digits, the next tabStops value is used and the argument
                        // index advances.
                        frameIdx = GameCanvas.tabStops[GameCanvas.cachedPhase++];
                    }
                    // Nothing is drawn or advanced without a source sprite or for an out-of-range
                    // frame.
                    if (srcSprite != null && frameIdx < srcSprite.tileCount.length) {
                        srcSprite.drawGlyph( frameIdx, x, y, 0);
                        int[] attrs = fetchSlots(srcSprite, frameIdx);
                        x += attrs[2] - attrs[0]
                                + sprites[GameCanvas.baseFontIndex].charWidths[0];
                    }
                } else if (code == 'p') {
                    i++;
                    int layer = textBuf[i] - '0';
                    while (i + 1 < endPos && textBuf[i + 1] != '\n'
                            && textBuf[i + 1] >= '0' && textBuf[i + 1] <= '9') {
                        layer = layer * 10 + textBuf[++i] - '0';
                    }
                    // Out-of-range layers are ignored.
                    if (layer < sprites[GameCanvas.baseFontIndex].layerCount) {
                        sprites[GameCanvas.baseFontIndex].setCurrent(layer); }
                } else if (code == 's') {
                    for (int k = 0; k < GameCanvas.labels[GameCanvas.cachedPhase].length(); k++) {
                        char c = GameCanvas.labels[GameCanvas.cachedPhase].charAt(k);
                        int gi = c >= Sprite3.charMap.length ? Sprite3.mapChar(c)
                                : (Sprite3.charMap[c] & 0xFF);
                        sprites[GameCanvas.baseFontIndex].drawGlyph( gi, x, y, 0);
                        x += GameCanvas.charAdvance(sprites[GameCanvas.baseFontIndex],  gi);
                    }
                    // %s and %n each consume one argument index, shared with %i.
                    GameCanvas.cachedPhase++;
                } else if (code == 'n') {
                    int numChars = GameCanvas.writeDigits(GameCanvas.tabStops[GameCanvas.cachedPhase], 10, count);
                    for (int k = 0; k < numChars; k++) {
                        // A '0' digit is drawn only once count has dropped to 1 or below; the
                        // first non-zero digit sets count to 0 so every later digit draws. x
                        // always advances. Example: width 3 and digits "005" draw only the 5, and
                        // "000" draws only the last 0. With no width (count -1), every digit is
                        // drawn.
                        if (GameCanvas.digitBuffer[k] != '0') count = 0;
                        // the range check is made on the previous glyph index
                        code = code >= Sprite3.charMap.length ? Sprite3.mapChar(GameCanvas.digitBuffer[k])
                                : (Sprite3.charMap[GameCanvas.digitBuffer[k]] & 0xFF);
                        if (count <= 1) {
                            sprites[GameCanvas.baseFontIndex].drawGlyph( code, x, y, 0);
                        }
                        x += GameCanvas.charAdvance(sprites[GameCanvas.baseFontIndex],  code);
                        count--;
                    }
                    GameCanvas.cachedPhase++;
                } else if (code == 'f') {
                    i++;
                    int idx = textBuf[i] - '0';
                    while (i + 1 < endPos && textBuf[i + 1] != '\n'
                            && textBuf[i + 1] >= '0' && textBuf[i + 1] <= '9') {
                        idx = idx * 10 + textBuf[++i] - '0';
                    }
                    if (idx < sprites.length) {
                        // Changing font shifts y by the difference in line height, which keeps the
                        // bottoms of lines aligned.
                        y += lineH - GameCanvas.getLineHeight(sprites[idx]);
                        // The font choice stays in the static field after this call; render resets
                        // it.
                        GameCanvas.baseFontIndex = (byte) idx;
                        sprites[idx].setCurrent(0);
                    }
                    lineH = GameCanvas.getLineHeight(sprites[GameCanvas.baseFontIndex]);
                } else if (code == 'j') {
                    // %j skips one byte. Unknown codes consume only the code byte.
                    i++;
                } else if (code == '%') {
                    int gi = code >= Sprite3.charMap.length ? Sprite3.mapChar(code)
                            : (Sprite3.charMap[code] & 0xFF);
                    sprites[GameCanvas.baseFontIndex].drawGlyphEx( 0, gi, x, y, 0);
                    x += GameCanvas.charAdvance(sprites[GameCanvas.baseFontIndex],  gi)
                            - sprites[GameCanvas.baseFontIndex].charWidths[gi]
                            + sprites[GameCanvas.baseFontIndex].charWidths[0];
                }
                continue;
            }

            int gi = ch >= Sprite3.charMap.length ? Sprite3.mapChar(ch)
                    : (Sprite3.charMap[ch] & 0xFF);
            sprites[GameCanvas.baseFontIndex].drawGlyph( gi, x, y, 0);
            x += GameCanvas.charAdvance(sprites[GameCanvas.baseFontIndex],  gi);
        }
    }

    static void render(Graphics graphics, Sprite3[] sprites, Sprite3 srcSprite, int rowIndex, int colIndex, int combatantIdx, int viewportX, int viewportY, int viewportWidth) {
        int offset = GameCanvas.textOffset(rowIndex, colIndex);
        int len = GameCanvas.textLength(rowIndex, colIndex, offset);
        GameCanvas.frameOffset = 0;
        GameCanvas.cachedPhase = 0;
        GameCanvas.baseFontIndex = (byte)combatantIdx;
        GameCanvas.frameDepth = 0;
        GameCanvas.cachedRow = rowIndex;
        GameCanvas.cachedCol = colIndex;
        GameCanvas.lineHeight = sprites[combatantIdx].lineHeight();
        GameCanvas.cachedState = 0;
        GameCanvas.resetCursor();
        // The static text state is reset first, so argument indexes and the font start fresh for
        // each cell.
        GameCanvas.drawCursor(graphics, sprites, null, GameCanvas.tileData[rowIndex], offset, len, viewportX, viewportY, viewportWidth);
    }

    private static void clearUnusedImages(byte[][] map, Sprite3 sprite, int layer) {
        for(int imageIdx = 0; imageIdx < sprite.imageCount; ++imageIdx) {
            if((sprite.loadFlags[layer] & 2) != 0 && sprite.images[layer][imageIdx] != null) {
                int notFound = 1;
                search:
                for(int row = 0; row < map.length; ++row) {
                    for(int col = 0; col < map[0].length; ++col) {
                        int cell = map[row][col] & 65535;
                        for(int t = sprite.tileStart[cell]; t < (sprite.tileStart[cell] & 65535) + (sprite.tileCount[cell] & 255); ++t) {
                            // The image index is built the same way as in prepareTiles. The first
                            // tile that uses the image ends the whole scan through the labelled
                            // break.
                            if((sprite.tileIds[t] & 255 | (sprite.tileFlags[t] & 255 & 192) << 2) == imageIdx) {
                                notFound = 0;
                                break search;
                            }
                        }
                    }
                }

                if(notFound != 0) {
                    if((sprite.loadFlags[layer] & 2) != 0) {
                        sprite.images[layer][imageIdx] = null;
                    }
                    else {
                        ((Object[]) null)[imageIdx] = null;
                    }
                }
            }
            else if((sprite.loadFlags[layer] & 4) != 0) {
            }
        }
    }

    private static void prepareTiles(byte[][] map, Sprite3 sprite, int layer, int unused) {
        boolean[] loaded = new boolean[sprite.tileStart.length];
        int i;
        for(i = 0; i < loaded.length; ++i) {
            loaded[i] = false;
        }

        if(sprite.images == null) {
            sprite.images = new Image[sprite.layerCount][];
            // Flag 2 marks the layer as built here, which is the flag clearUnusedImages requires
            // before it drops images.
            sprite.loadFlags[layer] = 2;
        }

        if(sprite.images[layer] == null) {
            sprite.images[layer] = new Image[sprite.imageCount];
        }

        for(i = 0; i < map.length; ++i) {
            for(int col = 0; col < map[0].length; ++col) {
                int cell = map[i][col] & 65535;
                // loaded is indexed by cell value, so a cell's tile range is loaded once however
                // often the cell appears in the map.
                if(!loaded[cell]) {
                    for(int t = sprite.tileStart[cell]; t < (sprite.tileStart[cell] & 65535) + (sprite.tileCount[cell] & 255); ++t) {
                        // low 8 bits from the tile id, bits 8-9 from the top two flag bits
                        int imageIdx = sprite.tileIds[t] & 255 | (sprite.tileFlags[t] & 255 & 192) << 2;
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
                    int dx = px > GameCanvas.lastX ? px - GameCanvas.lastX : GameCanvas.lastX + GameCanvas.tileWidthPx - px - 9;
                    int dy = py > GameCanvas.lastY ? py - GameCanvas.lastY : GameCanvas.lastY + GameCanvas.tileHeightPx - py - 9;

                    if((GameCanvas.lastX < 0 || dy >= GameCanvas.tileHeightPx || dx >= GameCanvas.tileWidthPx)
                            && col >= 0 && row >= 0) {
                        int srcCol = wrapX == 1 ? col % mapW : col;
                        int srcRow = wrapY == 1 ? row % mapH : row;
                        // The map is indexed [column][row]. The back buffer is addressed modulo
                        // the background size, so it wraps instead of being scrolled.
                        tset.drawTile( GameCanvas.backBuffer, map[srcCol][srcRow] & 65535, px % bgWidth, py % bgHeight, 0);
                    }
                }
            }
        }
    }

    static void updateCamera() {
        if (GameCanvas.loadingLevel && GameCanvas.screenId != 2) return;
        if (GameCanvas.activeSprite == null) {
            GameCanvas.activeSprite = GameCanvas.player;
        }
        if (GameCanvas.activeSprite == null) return;

        int maxPanOffsetH = 311296;
        int scrollSpeedH = 0;
        int maxPanOffsetV = 393216;
        int scrollSpeedV = 0;
        // This is last frame's raw target, because cameraX was stored with both offsets already
        // subtracted.
        int oldOffH = GameCanvas.cameraX + (GameCanvas.cameraScale + GameCanvas.cameraOffX);
        int oldOffV = GameCanvas.cameraY + (GameCanvas.cameraFlags + GameCanvas.cameraOffY);
        // 1048576 is 64 << 14 and 1310720 is 80 << 14, so the sprite centre sits at the middle of
        // a 128 by 160 view.
        GameCanvas.cameraX = GameCanvas.activeSprite.center.x - 1048576;
        GameCanvas.cameraY = GameCanvas.activeSprite.center.y - 1310720;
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
                GameCanvas.cameraScale += GameCanvas.cameraX - oldOffH;
                GameCanvas.cameraFlags += GameCanvas.cameraY - oldOffV;
                // Outside the window 0 <= cursorY < cursorMax, the speed equals the whole offset,
                // so the offset reaches its target in one step. Inside it, the speed is the
                // remaining distance spread over the remaining time.
                if (GameCanvas.cursorY < 0 || GameCanvas.cursorY >= GameCanvas.cursorMax) {
                    scrollSpeedH = abs(GameCanvas.cameraScale);
                    scrollSpeedV = abs(GameCanvas.cameraFlags);
                } else {
                    int delta = GameCanvas.cursorMax - GameCanvas.cursorY;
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
                GameCanvas.cursorY += elapsed;
                // State 1 begins once both offsets are zero or the time runs out.
                if (GameCanvas.cameraScale != 0 || GameCanvas.cameraFlags != 0) {
                    if (GameCanvas.cursorY < GameCanvas.cursorMax) break;
                }
                GameCanvas.setCameraState(1);
                break;
            case 1:
                if (GameCanvas.activeSprite != GameCanvas.player) {
                    GameCanvas.cameraScale = 0;
                    GameCanvas.cameraFlags = 0;
                } else {
                    switch (Sprite2.padMode) {
                        case 3:
                            // pad mode 3 pans the camera directly with the keys
                            if ((Sprite2.padKeys & 1028) != 0) {
                                // Rates are per 70 units of frameTime. 13107 is about 0.8 px and
                                // 10376 about 0.63 px in 14-bit fixed point. The offset is clamped
                                // to plus or minus the maximum.
                                if (abs(GameCanvas.cameraFlags += elapsed * 13107 / 70) > maxPanOffsetV)
                                    GameCanvas.cameraFlags = maxPanOffsetV;
                            } else if ((Sprite2.padKeys & 2304) != 0) {
                                if (abs(GameCanvas.cameraFlags -= elapsed * 13107 / 70) > maxPanOffsetV)
                                    GameCanvas.cameraFlags = -maxPanOffsetV;
                            } else {
                                scrollSpeedV = elapsed * 13107 / 70;
                            }
                            if ((Sprite2.padKeys & 8256) != 0) {
                                if (abs(GameCanvas.cameraScale -= elapsed * 10376 / 70) > maxPanOffsetH)
                                    GameCanvas.cameraScale = -maxPanOffsetH;
                                // Leaving through the label skips the rate lines below, so only
                                // the speeds set in this branch apply.
                                break camera;
                            }
                            if ((Sprite2.padKeys & 4112) != 0) {
                                if (abs(GameCanvas.cameraScale += elapsed * 10376 / 70) > maxPanOffsetH)
                                    GameCanvas.cameraScale = maxPanOffsetH;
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
        if (GameCanvas.activeSprite == GameCanvas.player) {
            if ((Sprite2.padKeys & 2304) != 0) {
                targetOffV = -130912;
            } else if ((Sprite2.padKeys & 1028) != 0) {
                targetOffV = 131072;
            }
        }
        int targetOffH = 0;
        if (GameCanvas.activeSprite == GameCanvas.player) {
            if ((Sprite2.padKeys & 8256) != 0) {
                targetOffH = -98176;
            } else if ((Sprite2.padKeys & 4112) != 0) {
                targetOffH = 98304;
            }
        }
        // Each offset moves toward its target by at most one speed step and never overshoots it.
        if (GameCanvas.cameraFlags > targetOffV) {
            GameCanvas.cameraFlags = GameCanvas.cameraFlags - scrollSpeedV > targetOffV
                    ? GameCanvas.cameraFlags - scrollSpeedV : targetOffV;
        }
        if (GameCanvas.cameraFlags < targetOffV) {
            GameCanvas.cameraFlags = GameCanvas.cameraFlags + scrollSpeedV < targetOffV
                    ? GameCanvas.cameraFlags + scrollSpeedV : targetOffV;
        }
        if (GameCanvas.cameraScale > targetOffH) {
            GameCanvas.cameraScale = GameCanvas.cameraScale - scrollSpeedH > targetOffH
                    ? GameCanvas.cameraScale - scrollSpeedH : targetOffH;
        }
        if (GameCanvas.cameraScale < targetOffH) {
            GameCanvas.cameraScale = GameCanvas.cameraScale + scrollSpeedH < targetOffH
                    ? GameCanvas.cameraScale + scrollSpeedH : targetOffH;
        }
        GameCanvas.cameraX -= GameCanvas.cameraScale + GameCanvas.cameraOffX;
        GameCanvas.cameraY -= GameCanvas.cameraFlags + GameCanvas.cameraOffY;
        if (GameCanvas.getFlags() == 0) {
            if (GameCanvas.cameraX < 0) GameCanvas.cameraX = 0;
            // Shift binds looser than minus, so this is (mapWidth - 128) << 14, the right edge of
            // a 128 px view. The right clamp runs after the left one, so a map narrower than 128
            // px leaves cameraX negative.
            if (GameCanvas.cameraX + 2097152 > Camera.mapWidth() << 14)
                GameCanvas.cameraX = Camera.mapWidth() - 128 << 14;
        }
        if (GameCanvas.getCount() == 0) {
            if (GameCanvas.cameraY < 0) GameCanvas.cameraY = 0;
            if (GameCanvas.cameraY + 2621440 > Camera.mapHeight() << 14)
                GameCanvas.cameraY = Camera.mapHeight() - 160 << 14;
        }
    }

    // Returns GameCanvas.keyStates, reused as the output array.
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
        GameCanvas.keyStates[0] = x;
        GameCanvas.keyStates[1] = y;
        GameCanvas.keyStates[2] = w;
        GameCanvas.keyStates[3] = h;
        GameCanvas.keyStates[4] = 0;
        GameCanvas.keyStates[5] = 0;
        GameCanvas.keyStates[6] = 0;
        GameCanvas.keyStates[7] = 0;
        return GameCanvas.keyStates;
    }

    static void startAction(int action) {
        GameCanvas.cellRow[0] = action;
        // -1 means no action. It is stored before the return so updateAction sees it.
        if(GameCanvas.cellRow[0] == -1) return;
        Sprite3 sprite = GameCanvas.sprites[8];
        Sprite marker = GameCanvas.markers[4 + GameCanvas.actionCounter];
        byte[] record = sprite.readRecord( GameCanvas.cellRow[2], mapActionIndex(0));
        int recX = record[0] & 255;
        int recY = record[1] & 255;
        int recH = record[3] & 255;
        int screenBottom = 2621440;
        int frameIdx = marker.sequence;
        frameIdx = sprite.frameBase[frameIdx] + marker.frame;
        int frameOffX = sprite.offsetX[frameIdx];
        int frameOffY = sprite.offsetY[frameIdx];
        marker.setPosition(0, 0);
        switch(GameCanvas.cellRow[0]) {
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
                GameCanvas.cellRow[3] = recX + frameOffX << 14;
                GameCanvas.cellRow[4] = recY + frameOffY << 14;
                recH <<= 14;
                // Slots 5 and 6 hold the whole offset to the end point. updateAction adds them
                // scaled by frameTime.
                GameCanvas.cellRow[5] = -GameCanvas.cellRow[3];
                GameCanvas.cellRow[6] = screenBottom - recH - GameCanvas.cellRow[4];
                return;
            }
            case 3: {
                // Path from x 0 at the bottom to the record point.
                recH <<= 14;
                GameCanvas.cellRow[3] = 0;
                GameCanvas.cellRow[4] = screenBottom - recH;
                recX = recX + frameOffX << 14;
                recY = recY + frameOffY << 14;
                GameCanvas.cellRow[5] = recX - GameCanvas.cellRow[3];
                GameCanvas.cellRow[6] = recY - GameCanvas.cellRow[4];
                return;
            }
            case 4: {
                marker.setSequence(4);
                return;
            }
            case 5: {
                // Path from the record point to the saved point in slots 7 and 8.
                GameCanvas.cellRow[3] = recX + frameOffX << 14;
                GameCanvas.cellRow[4] = recY + frameOffY << 14;
                GameCanvas.cellRow[5] = GameCanvas.cellRow[7] - GameCanvas.cellRow[3];
                GameCanvas.cellRow[6] = GameCanvas.cellRow[8] - GameCanvas.cellRow[4];
                return;
            }
            case 6: {
                // Path from the saved point to the record point.
                GameCanvas.cellRow[3] = GameCanvas.cellRow[7];
                GameCanvas.cellRow[4] = GameCanvas.cellRow[8];
                recX = recX + frameOffX << 14;
                recY = recY + frameOffY << 14;
                GameCanvas.cellRow[5] = recX - GameCanvas.cellRow[3];
                GameCanvas.cellRow[6] = recY - GameCanvas.cellRow[4];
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
        GameCanvas.requestRepaint2();
        if(GameCanvas.cellRow[0] == -1) {
            return done;
        }

        done = false;
        Sprite3 sprite = GameCanvas.sprites[8];
        Sprite marker = GameCanvas.markers[4 + GameCanvas.actionCounter];
        int frameIdx = marker.sequence;
        frameIdx = sprite.frameBase[frameIdx] + marker.frame;
        int frameOffX = sprite.offsetX[frameIdx];
        int frameOffY = sprite.offsetY[frameIdx];
        byte[] record = sprite.readRecord( GameCanvas.cellRow[2], mapActionIndex(0));
        int recX = record[0] & 255;
        int recY = record[1] & 255;
        int recH = record[3] & 255;
        int screenBottom = 2621440;
        // The marker is advanced before the switch, so isEnded reflects this frame.
        GameCanvas.markers[4 + GameCanvas.actionCounter].update();
        switch(GameCanvas.cellRow[0]) {
            case 0: {
                if(marker.isEnded()) {
                    if(GameCanvas.cellRow[2] == 21) {
                        // startAction changes cellRow[0], so the next call runs the new action.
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
                if(GameCanvas.musicPlaying) {
                    Sprite2.inputPending = true;
                }

                switch(GameCanvas.cellRow[2]) {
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
                GameCanvas.cellRow[3] += GameCanvas.cellRow[5] * ((int)GameCanvas.frameTime);
                GameCanvas.cellRow[4] += GameCanvas.cellRow[6] * ((int)GameCanvas.frameTime);
                recH <<= 14;
                if(GameCanvas.cellRow[4] >= screenBottom - recH) {
                    GameCanvas.cellRow[4] = screenBottom - recH;
                    GameCanvas.cellRow[3] = 0;
                    done = true;
                }

                break;
            }
            case 3: 
            case 6: {
                GameCanvas.cellRow[3] += GameCanvas.cellRow[5] * ((int)GameCanvas.frameTime);
                GameCanvas.cellRow[4] += GameCanvas.cellRow[6] * ((int)GameCanvas.frameTime);
                // The target is recomputed every frame from the marker's current frame offset.
                recX = recX + frameOffX << 14;
                recY = recY + frameOffY << 14;
                // Each axis snaps to its target and stops once reached or passed. An axis with a
                // zero offset counts as finished from the start. The next action begins only when
                // both axes have stopped.
                if((GameCanvas.cellRow[6] > 0 && GameCanvas.cellRow[4] >= recY) || (GameCanvas.cellRow[6] < 0 && GameCanvas.cellRow[4] <= recY)) {
                    GameCanvas.cellRow[4] = recY;
                    GameCanvas.cellRow[6] = 0;
                }

                if((GameCanvas.cellRow[5] > 0 && GameCanvas.cellRow[3] >= recX) || (GameCanvas.cellRow[5] < 0 && GameCanvas.cellRow[3] <= recX)) {
                    GameCanvas.cellRow[3] = recX;
                    GameCanvas.cellRow[5] = 0;
                }

                if(GameCanvas.cellRow[5] != 0 || GameCanvas.cellRow[6] != 0) {
                    break;
                }

                switch(GameCanvas.cellRow[2]) {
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
                GameCanvas.cellRow[3] += GameCanvas.cellRow[5] * ((int)GameCanvas.frameTime);
                GameCanvas.cellRow[4] += GameCanvas.cellRow[6] * ((int)GameCanvas.frameTime);
                if((GameCanvas.cellRow[6] > 0 && GameCanvas.cellRow[4] >= GameCanvas.cellRow[8]) || (GameCanvas.cellRow[6] < 0 && GameCanvas.cellRow[4] <= GameCanvas.cellRow[8])) {
                    GameCanvas.cellRow[4] = GameCanvas.cellRow[8];
                    GameCanvas.cellRow[6] = 0;
                }

                if((GameCanvas.cellRow[5] > 0 && GameCanvas.cellRow[3] >= GameCanvas.cellRow[7]) || (GameCanvas.cellRow[5] < 0 && GameCanvas.cellRow[3] <= GameCanvas.cellRow[7])) {
                    GameCanvas.cellRow[3] = GameCanvas.cellRow[7];
                    GameCanvas.cellRow[5] = 0;
                }

                if(GameCanvas.cellRow[5] != 0 || GameCanvas.cellRow[6] != 0) {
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
}
