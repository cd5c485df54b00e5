import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite sheet, font and tile set: modules (image pieces), frames made of modules, animations
 * (sequences) made of frames, palettes and font metrics. There is no art: a module is drawn as a
 * box of its size in one colour of the current palette.
 */
final class Sprite3 {

    /**
     * Glyph (frame) index of each character code below its length; mapChar covers the rest.
     */
    static byte[] charMap;
    /**
     * Target of the draws that take no Graphics.
     */
    static Graphics graphics;
    /**
     * Mode 1 applies outside beginLoad/endLoad; each sheet copies the value when it is loaded.
     */
    private static int loadMode = 1;
    // drawRegion transforms for flip bits 0..3: none, mirror x, mirror y, both.
    private static final int[] TRANSFORMS = {0, 2, 1, 3};

    static {
        // Codes 0..127 map to the glyph of the same number until charMap is replaced.
        charMap = new byte[128];
        for (int i = 0; i < 128; i++) {
            charMap[i] = (byte) i;
        }
    }

    /**
     * Build mode the sheet was loaded in (beginLoad): 0 draws every module in the palette's first
     * colour (fonts), other modes colour module m with colour m % count.
     */
    private int mode;
    private byte[] moduleW, moduleH;
    /**
     * Per frame: module count and first part; partCount == null means not loaded.
     */
    byte[] partCount;
    short[] firstPart;
    /**
     * Per part: module = partModules & 0xFF | (tileFlags & 0xC0) << 2; tileFlags bit 0 flips x, bit 1
     * flips y.
     */
    byte[] partModules, tileFlags;
    private short[] partDx, partDy;
    private byte[][][] frameRects;
    /**
     * Per sequence: first animation frame (sequenceStart) and frame count.
     */
    short[] sequenceStart;
    private byte[] sequenceLength;
    /**
     * Per animation frame: frame, duration, offset and flip flags (bit 0 x, bit 1 y).
     */
    short[] frameIndex;
    private byte[] durations;
    short[] offsetX, offsetY;
    byte[] flags;
    int moduleCount;
    /**
     * Palettes: paletteColours[p] holds palette p's RGB colours (null until loaded), paletteFlags[p] the
     * flags of setSlotState (2: module images cached in images[p]), builtPalettes the palettes whose
     * images were built at the last update().
     */
    int paletteCount;
    byte[] paletteFlags;
    int[][] paletteColours;
    int builtPalettes;
    Image[][] images;
    private int current;
    /**
     * Font: spacing[0] is the gap between glyphs, spacing[g] the extra advance of glyph g;
     * offsets[0] lifts the text, heights[0] is the glyph height.
     */
    byte[] spacing, offsets, heights;
    short[] params, table;
    private int lineGap;

    static int mapChar(int c) {
        // Every code past charMap maps to the '?' glyph.
        return '?';
    }

    static void beginLoad(int mode) {
        loadMode = mode;
    }

    static void endLoad() {
        loadMode = 1;
    }

    static void setGraphics(Graphics g) {
        graphics = g;
    }

    static void fillRect(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    static void drawBox(Graphics g, int x, int y, int w, int h) {
        // drawRect covers width + 1 by height + 1 pixels, so w - 1 and h - 1 give an outline
        // exactly w by h.
        g.drawRect(x, y, w - 1, h - 1);
    }

    static void clipRect(Graphics g, int x, int y, int w, int h) {
        g.clipRect(x, y, w, h);
    }

    static void setClip(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    private static int u16(byte[] d, int p) {
        // Low byte first: the bytes 0x34, 0x12 read as 0x1234.
        return d[p] & 0xFF | (d[p + 1] & 0xFF) << 8;
    }

    private static short s16(byte[] d, int p) {
        // The sign comes from bit 15: the bytes 0xFF, 0xFF read as -1.
        return (short) u16(d, p);
    }

    private static int[] readColours(byte[] d, int p) {
        int n = d[p++] & 0xFF;
        // A count of 0 gives null, and the caller still skips the count byte.
        if (n == 0) {
            return null;
        }
        int[] c = new int[n];
        for (int i = 0; i < n; i++, p += 3) {
            // Three bytes per colour, packed as 0xRRGGBB.
            c[i] = (d[p] & 0xFF) << 16 | (d[p + 1] & 0xFF) << 8 | d[p + 2] & 0xFF;
        }
        return c;
    }

    /**
     * Reads one sheet. Little-endian; counts are u16 unless marked u8:
     * nModules, {u8 w, u8 h};
     * nParts, {u8 id, u8 flags, s16 dx, s16 dy};
     * nFrames, {u8 count, u16 first, u8 nRects, nRects x {u8 x, u8 y, u8 w, u8 h}};
     * nAnimFrames, {u16 frame, u8 duration, s16 dx, s16 dy, u8 flags};
     * nSequences, {u8 count, u16 first};
     * u8 nPalettes, {u8 nColours, nColours x {u8 r, u8 g, u8 b}} (0 colours: loaded later);
     * nSpacing, {s8}; u8 nOffsets, {s8}; u8 nHeights, {u8}; u8 nParams, {s16}; nTable, {s16}.
     */
    void loadFrames(byte[] data, int offset) {
        int p = offset;
        int n = u16(data, p);
        p += 2;
        moduleCount = n;
        moduleW = new byte[n];
        moduleH = new byte[n];
        for (int i = 0; i < n; i++) {
            moduleW[i] = data[p++];
            moduleH[i] = data[p++];
        }
        n = u16(data, p);
        p += 2;
        partModules = new byte[n];
        tileFlags = new byte[n];
        partDx = new short[n];
        partDy = new short[n];
        // 6 bytes per part: id, flags, dx, dy.
        for (int i = 0; i < n; i++, p += 6) {
            partModules[i] = data[p];
            tileFlags[i] = data[p + 1];
            partDx[i] = s16(data, p + 2);
            partDy[i] = s16(data, p + 4);
        }
        n = u16(data, p);
        p += 2;
        byte[] counts = new byte[n];
        firstPart = new short[n];
        frameRects = new byte[n][][];
        for (int i = 0; i < n; i++) {
            counts[i] = data[p];
            // A 4-byte header (count, u16 first part read signed, rect count) is followed by 4
            // bytes per rect.
            firstPart[i] = s16(data, p + 1);
            frameRects[i] = new byte[data[p + 3] & 0xFF][4];
            p += 4;
            for (int r = 0; r < frameRects[i].length; r++, p += 4) {
                System.arraycopy(data, p, frameRects[i][r], 0, 4);
            }
        }
        n = u16(data, p);
        p += 2;
        frameIndex = new short[n];
        durations = new byte[n];
        offsetX = new short[n];
        offsetY = new short[n];
        flags = new byte[n];
        // 8 bytes per animation frame: frame, duration, dx, dy, flags.
        for (int i = 0; i < n; i++, p += 8) {
            frameIndex[i] = s16(data, p);
            durations[i] = data[p + 2];
            offsetX[i] = s16(data, p + 3);
            offsetY[i] = s16(data, p + 5);
            flags[i] = data[p + 7];
        }
        n = u16(data, p);
        p += 2;
        sequenceLength = new byte[n];
        sequenceStart = new short[n];
        // 3 bytes per sequence: count, then first.
        for (int i = 0; i < n; i++, p += 3) {
            sequenceLength[i] = data[p];
            sequenceStart[i] = s16(data, p + 1);
        }
        paletteCount = data[p++] & 0xFF;
        paletteFlags = new byte[paletteCount];
        paletteColours = new int[paletteCount][];
        for (int i = 0; i < paletteCount; i++) {
            paletteColours[i] = readColours(data, p);
            // One count byte plus 3 per colour, so a palette with no colours still takes one byte.
            p += 1 + 3 * (data[p] & 0xFF);
        }
        n = u16(data, p);
        p += 2;
        spacing = new byte[n];
        System.arraycopy(data, p, spacing, 0, n);
        p += n;
        offsets = new byte[data[p++] & 0xFF];
        System.arraycopy(data, p, offsets, 0, offsets.length);
        p += offsets.length;
        heights = new byte[data[p++] & 0xFF];
        System.arraycopy(data, p, heights, 0, heights.length);
        p += heights.length;
        params = new short[data[p++] & 0xFF];
        for (int i = 0; i < params.length; i++, p += 2) {
            params[i] = s16(data, p);
        }
        table = new short[u16(data, p)];
        p += 2;
        for (int i = 0; i < table.length; i++, p += 2) {
            table[i] = s16(data, p);
        }
        // The build mode is the loadMode in force at the time of this load.
        mode = loadMode;
        // Set last: a non-null partCount tells callers the sheet is loaded.
        partCount = counts;
    }

    /**
     * Sets palette slot's colours from {u8 nColours, nColours x {u8 r, u8 g, u8 b}}.
     */
    void loadData(int slot, byte[] data) {
        if (data != null) {
            // A null data array keeps the slot's colours. slot must be below paletteCount.
            paletteColours[slot] = readColours(data, 0);
        }
    }

    /**
     * Sets the flags of a palette; with flag 2 it builds the images of modules first..last (-1:
     * all) from the colours of palette source (-1: this one) in build mode (-1: the load mode).
     */
    void setSlotState(int palette, int first, int last, int mode, int source, int flags) {
        paletteFlags[palette] = (byte) flags;
        // The image arrays exist even without flag 2, so loadGlyph can fill a palette later.
        if (images == null) {
            images = new Image[paletteCount][];
        }
        if (images[palette] == null) {
            images[palette] = new Image[moduleCount];
        }
        if ((flags & 2) != 0) {
            if (last < 0) {
                last = moduleCount - 1;
            }
            // first..last is inclusive; last -1 has been widened to the last module.
            for (int m = first; m <= last; m++) {
                build(m, palette, source < 0 ? palette : source, mode < 0 ? this.mode : mode);
            }
        }
    }

    /**
     * Builds the image of one module in one palette; images[palette] must exist.
     */
    void loadGlyph(int module, int palette, int mode) {
        build(module, palette, palette, mode);
    }

    private void build(int module, int palette, int source, int mode) {
        int w = moduleW[module] & 0xFF;
        int h = moduleH[module] & 0xFF;
        // Modules of zero width or height get no image and keep whatever images[palette][module]
        // held.
        if (w > 0 && h > 0) {
            Image image = Image.createImage(w, h);
            Graphics g = image.getGraphics();
            g.setColor(colour(source, module, mode));
            g.fillRect(0, 0, w, h);
            images[palette][module] = image;
        }
    }

    private int colour(int palette, int module, int mode) {
        int[] c = paletteColours[palette];
        // Palettes without colour data draw white.
        if (c == null) {
            return 0xFFFFFF;
        }
        // Mode 0 uses colour 0, other modes module % count: with 5 colours, module 7 gets colour
        // 2.
        return c[mode == 0 ? 0 : module % c.length];
    }

    /**
     * Records in builtPalettes the palettes whose images are built.
     */
    void update() {
        builtPalettes = 0;
        for (int i = 0; i < paletteCount; i++) {
            if ((paletteFlags[i] & 2) != 0 && images != null && images[i] != null) {
                // Bit i stands for palette i.
                builtPalettes |= 1 << i;
            }
        }
    }

    /**
     * Drops the cached images. Geometry and colours stay, since sheets are shared (markers,
     * sprites), so the sheet still draws from its colour data.
     */
    void release() {
        // With no images, later draws fall back to drawPart's filled box in the palette colour.
        images = null;
        builtPalettes = 0;
    }

    void selectFrame(int palette) {
        current = palette;
    }

    int getStage() {
        return lineGap;
    }

    void setStage(int gap) {
        lineGap = gap;
    }

    int getHeight() {
        return heights[0] & 0xFF;
    }

    int countOf(int frame) {
        // Frames past the table count as having no parts.
        return frame < partCount.length ? partCount[frame] & 0xFF : 0;
    }

    int getFrameCount(int sequence) {
        return sequenceLength[sequence] & 0xFF;
    }

    int getFrameDuration(int sequence, int frame) {
        return durations[sequenceStart[sequence] + frame] & 0xFF;
    }

    /**
     * Rectangle part of a frame: x, y, width, height (unsigned bytes).
     */
    byte[] readRecord(int frame, int part) {
        return frameRects[frame][part];
    }

    private int module(int part) {
        // Bits 6 and 7 of the part flags extend the module index to 10 bits: id 0x05 with flags
        // 0x40 is module 0x105 (261).
        return partModules[part] & 0xFF | (tileFlags[part] & 0xC0) << 2;
    }

    private int partX(int part, int flip) {
        // Mirroring keeps the piece's span: dx 3 with width 10 covers 3..13, and mirrored it
        // covers -13..-3.
        return (flip & 1) != 0 ? -partDx[part] - (moduleW[module(part)] & 0xFF) : partDx[part];
    }

    private int partY(int part, int flip) {
        return (flip & 2) != 0 ? -partDy[part] - (moduleH[module(part)] & 0xFF) : partDy[part];
    }

    private void drawPart(Graphics g, int part, int x, int y, int flip) {
        int m = module(part);
        int w = moduleW[m] & 0xFF;
        int h = moduleH[m] & 0xFF;
        x += partX(part, flip);
        y += partY(part, flip);
        // Without a built image for the current palette, the module is drawn as a filled box of
        // its colour.
        Image image = images != null && images[current] != null ? images[current][m] : null;
        if (image != null) {
            // The part's own flips and the frame flip combine by XOR, so a part mirrored in x,
            // drawn in an x-mirrored frame, comes out unmirrored.
            g.drawRegion(image, 0, 0, w, h, TRANSFORMS[(tileFlags[part] ^ flip) & 3], x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            // The caller's colour is restored after the fill.
            int saved = g.getColor();
            g.setColor(colour(current, m, mode));
            g.fillRect(x, y, w, h);
            g.setColor(saved);
        }
    }

    /**
     * Draws a frame with its origin at x, y; flip bit 0 mirrors x, bit 1 mirrors y.
     */
    void drawAt(Graphics g, int frame, int x, int y, int flip) {
        int end = firstPart[frame] + (partCount[frame] & 0xFF);
        for (int t = firstPart[frame]; t < end; t++) {
            drawPart(g, t, x, y, flip);
        }
    }

    void paintFrame(int frame, int x, int y, int flip) {
        drawAt(graphics, frame, x, y, flip);
    }

    /**
     * Draws only the given part (module) of a frame.
     */
    void drawGlyphEx(int part, int frame, int x, int y, int flip) {
        if (part < (partCount[frame] & 0xFF)) {
            drawPart(graphics, firstPart[frame] + part, x, y, flip);
        }
    }

    void paintAnimationFrame(int sequence, int frame, int x, int y, int flip) {
        int a = sequenceStart[sequence] + frame;
        // Under a flip, the animation frame's offset is mirrored too, and its own flags are XORed
        // into the flip.
        drawAt(graphics, frameIndex[a], x + ((flip & 1) != 0 ? -offsetX[a] : offsetX[a]),
                y + ((flip & 2) != 0 ? -offsetY[a] : offsetY[a]), flip ^ flags[a]);
    }

    /**
     * Draws every frame of the sequence at once.
     */
    void paintSequence(int sequence, int x, int y, int flip) {
        for (int i = 0; i < getFrameCount(sequence); i++) {
            paintAnimationFrame(sequence, i, x, y, flip);
        }
    }

    private static void clear(int[] rect) {
        // Left above right is the empty sentinel that close() checks.
        rect[0] = rect[1] = Integer.MAX_VALUE;
        rect[2] = rect[3] = Integer.MIN_VALUE;
    }

    // An empty frame or sequence gives the point x, y.
    private static void close(int[] rect, int x, int y) {
        if (rect[0] > rect[2]) {
            rect[0] = rect[2] = x;
            rect[1] = rect[3] = y;
        }
    }

    private void addFrame(int[] rect, int frame, int x, int y, int flip) {
        int end = firstPart[frame] + (partCount[frame] & 0xFF);
        for (int t = firstPart[frame]; t < end; t++) {
            int left = x + partX(t, flip);
            int top = y + partY(t, flip);
            int m = module(t);
            rect[0] = Math.min(rect[0], left);
            rect[1] = Math.min(rect[1], top);
            // Right and bottom are exclusive: left plus the module width.
            rect[2] = Math.max(rect[2], left + (moduleW[m] & 0xFF));
            rect[3] = Math.max(rect[3], top + (moduleH[m] & 0xFF));
        }
    }

    private void addAnimationFrame(int[] rect, int sequence, int frame, int x, int y, int flip) {
        int a = sequenceStart[sequence] + frame;
        addFrame(rect, frameIndex[a], x + ((flip & 1) != 0 ? -offsetX[a] : offsetX[a]),
                y + ((flip & 2) != 0 ? -offsetY[a] : offsetY[a]), flip ^ flags[a]);
    }

    /**
     * The rectangle methods fill rect with left, top, right, bottom.
     */
    void getFrameRect(int[] rect, int frame, int x, int y, int flip) {
        clear(rect);
        addFrame(rect, frame, x, y, flip);
        close(rect, x, y);
    }

    void getAnimationFrameRect(int[] rect, int sequence, int frame, int x, int y, int flip) {
        clear(rect);
        addAnimationFrame(rect, sequence, frame, x, y, flip);
        close(rect, x, y);
    }

    void getSequenceRect(int[] rect, int sequence, int x, int y, int flip) {
        clear(rect);
        for (int i = 0; i < getFrameCount(sequence); i++) {
            addAnimationFrame(rect, sequence, i, x, y, flip);
        }
        close(rect, x, y);
    }
}
