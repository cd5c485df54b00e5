import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class Sprite3Test {

    private static final int BLACK = 0xFF000000;

    @Test
    public void spritePlaysAnimationsAndMeasuresFlippedFrames() throws Exception {
        Game.start();
        // Modules 4x3 and 2x5; frame 2 holds both; sequence 0 runs frames 0, 1, 2 for 2, 3 and 1
        // steps; sequence 1 shows frame 2 mirrored in x, moved by (5, -1), halted (duration 0).
        Sprite3 sheet = load(sheet(new int[][] {{4, 3}, {2, 5}},
                new int[][][] {{{0, 1, 2, 0}}, {{1, -3, 0, 0}}, {{0, 1, 2, 0}, {1, -3, 0, 0}}},
                new int[][][] {{{0, 2, 0, 0, 0}, {1, 3, 0, 0, 0}, {2, 1, 0, 0, 0}}, {{2, 0, 5, -1, 1}}},
                new int[][] {{0xFF0000, 0x00FF00}}, new int[1], 0, 0), 1);
        // A static, so it holds for later tests too; at 1 every update() is one step of the frame
        // durations.
        Sprite.updatesPerTick = 1;
        Sprite s = new Sprite(sheet, 10, 20, null);

        // The string holds the frame before any update, then one per update: frame 0 twice, 1
        // three times, then 2, which stays once the single run ends.
        s.setSequenceWithLoops(0, 0);
        assertEquals("0011122", play(s, 6));
        assertTrue(s.isEnded());
        assertEquals("22222", play(s, 4));

        // One loop plays the sequence twice; it ends only when frame 2's one step runs out, one
        // update after it shows.
        s.setSequenceWithLoops(0, 1);
        assertEquals("001112001112", play(s, 11));
        assertFalse(s.isEnded());
        assertEquals("22", play(s, 1));
        assertTrue(s.isEnded());

        // No loop count: it wraps without end. 18 updates are three 6-step passes and the start of
        // a fourth.
        s.setSequence(0);
        assertEquals("0011120011120011120", play(s, 18));

        // frame counts within the sequence, so it stays 0 though sheet frame 2 is shown; duration
        // 0 never advances or ends.
        s.setSequence(1);
        assertEquals("000", play(s, 2));
        assertFalse(s.isEnded());
        // Mirrored about x 15: the 4x3 box spans 10..14, the 2x5 box 16..18 (unflipped: 16..20
        // and 12..14).
        int[] rect = s.renderBuffer().clone();
        // Vertically y is 20 - 1 = 19: the 2x5 box covers 19..24 and the 4x3 box, 2 lower, 21..24.
        assertArrayEquals(new int[] {10, 19, 18, 24}, rect);
        Image image = Image.createImage(32, 32);
        Graphics g = image.getGraphics();
        // Black background: inkBounds and runs skip exactly 0xFF000000, so only the drawn palette
        // colours count.
        g.setColor(0);
        g.fillRect(0, 0, 32, 32);
        onEventThread(() -> s.paint(g));
        // The painted pixels fill exactly the rectangle that renderBuffer reports.
        assertArrayEquals(rect, inkBounds(image));
    }

    @Test
    public void drawFormattedPutsGlyphsWhereTheWidthsSay() throws Exception {
        Game.start();
        // 'A' is a 3x4 box advancing 3 + 1, 'B' a 5x4 box advancing 5 + 2, space is empty and
        // advances 3; the gap between glyphs is 1, the text is lifted by 1, glyphs are 4 high.
        int[][][] glyphs = new int[128][][];
        int[] spacing = new int[128];
        // Every other character gets no parts, so it draws nothing.
        for (int c = 0; c < 128; c++) {
            glyphs[c] = new int[0][];
        }
        glyphs['A'] = new int[][] {{0, 0, 0, 0}};
        glyphs['B'] = new int[][] {{1, 0, 0, 0}};
        spacing[0] = 1;
        spacing['A'] = 1;
        spacing['B'] = 2;
        spacing[' '] = 3;
        // Fonts load in mode 0 (every module in the palette's first colour), as opcode 2 does.
        Sprite3 font = load(sheet(new int[][] {{3, 4}, {5, 4}}, glyphs, new int[0][][],
                new int[][] {{0x00FF00, 0xFF0000}, {0x0000FF}}, spacing, 1, 4), 0);
        font.setSlotState(0, 0, -1, -1, -1, 1);
        font.setSlotState(1, 0, -1, -1, -1, 1);
        font.update();
        Sprite3[] fonts = {font};

        Image image = Image.createImage(40, 16);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 40, 16);
        // One byte per character, each an index into the 128-entry tables.
        byte[] text = "AB A%p1B".getBytes("US-ASCII");
        onEventThread(() -> {
            // As Renderer.render and drawCursor set the text state.
            GameCanvas.layoutLine = 0;
            GameCanvas.layoutPage = 0;
            GameCanvas.textArgIndex = 0;
            GameCanvas.textPalette = 0;
            GameCanvas.baseFontIndex = 0;
            GameCanvas.lineSpacing = font.getStage();
            font.selectFrame(0);
            Sprite3.setGraphics(g);
            Renderer.drawFormatted(fonts, null, text, 0, text.length, 2, 6);
        });

        // A at 2, B at 2 + 4, space 4 (3 + gap), A at 6 + 7 + 4, then B in palette 1 at 17 + 4.
        assertEquals("2-4:00FF00 6-10:00FF00 17-19:00FF00 21-25:0000FF", runs(image, 6));
        for (int y = 0; y < 16; y++) {
            // Column 7 lies in the first B (6-10): ink only on rows 5 to 8, the 4-high glyph at y
            // 6 lifted by 1.
            assertEquals("row " + y, y >= 5 && y <= 8 ? 0xFF00FF00 : BLACK, pixel(image, 7, y));
        }
    }

    // Runs r on the host's event thread. The game's paints run there too and set the statics
    // that drawing uses (Sprite3.graphics, the text state), so r cannot interleave with them.
    // Once the MIDlet has ended (MenuTest's exit) the host paints nothing and r runs here.
    private static void onEventThread(final Runnable r) throws Exception {
        if (MIDletBridge.getMIDletContext(GloftZOMM.instance) == null) {
            r.run();
            return;
        }
        // callSerially runs r on another thread, so its failure comes back through this array.
        final Throwable[] failure = new Throwable[1];
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(GloftZOMM.instance).callSerially(() -> {
            try {
                r.run();
            } catch (Throwable t) {
                failure[0] = t;
            }
            done.countDown();
        });
        // A paint that never runs fails here after 5 seconds rather than hanging the build.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // Errors, AssertionError among them, are rethrown as they are so JUnit reports the
        // assertion; other throwables are wrapped.
        if (failure[0] instanceof Error) {
            throw (Error) failure[0];
        } else if (failure[0] != null) {
            throw new RuntimeException(failure[0]);
        }
    }

    private static String play(Sprite s, int updates) {
        // Starts with the current frame, so the result has updates + 1 characters.
        StringBuffer frames = new StringBuffer().append(s.frame);
        for (int i = 0; i < updates; i++) {
            s.update();
            frames.append(s.frame);
        }
        return frames.toString();
    }

    private static int pixel(Image image, int x, int y) {
        int[] p = new int[1];
        image.getRGB(p, 0, 1, x, y, 1, 1);
        return p[0];
    }

    // Left, top, right, bottom (exclusive) of the non-black pixels.
    private static int[] inkBounds(Image image) {
        int[] r = {Integer.MAX_VALUE, Integer.MAX_VALUE, -1, -1};
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if (pixel(image, x, y) != BLACK) {
                    r[0] = Math.min(r[0], x);
                    r[1] = Math.min(r[1], y);
                    r[2] = Math.max(r[2], x + 1);
                    r[3] = Math.max(r[3], y + 1);
                }
            }
        }
        return r;
    }

    // The runs of one colour along row y, as "first-last:RRGGBB".
    private static String runs(Image image, int y) {
        StringBuffer out = new StringBuffer();
        for (int x = 0; x < image.getWidth(); x++) {
            int c = pixel(image, x, y);
            if (c == BLACK) {
                continue;
            }
            int end = x;
            while (end + 1 < image.getWidth() && pixel(image, end + 1, y) == c) {
                end++;
            }
            out.append(out.length() > 0 ? " " : "").append(x).append('-').append(end).append(':')
                    .append(Integer.toHexString(0x1000000 | c & 0xFFFFFF).substring(1).toUpperCase());
            x = end;
        }
        return out.toString();
    }

    private static Sprite3 load(byte[] data, int mode) {
        Sprite3 s = new Sprite3();
        Sprite3.beginLoad(mode);
        s.loadFrames(data, 0);
        Sprite3.endLoad();
        return s;
    }

    /**
     * A sheet in the layout documented at Sprite3.loadFrames: parts {module, dx, dy, flags}, animation
     * frames {frame, duration, dx, dy, flags}, palettes of 0xRRGGBB; no records, params or table.
     */
    private static byte[] sheet(int[][] modules, int[][][] frames, int[][][] sequences, int[][] palettes,
            int[] spacing, int lift, int height) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // Counts and offsets are 16-bit little-endian; widths and heights a single byte, so 0 to
        // 255.
        u16(o, modules.length);
        for (int[] m : modules) {
            o.write(m[0]);
            o.write(m[1]);
        }
        int parts = 0;
        for (int[][] f : frames) {
            parts += f.length;
        }
        u16(o, parts);
        for (int[][] f : frames) {
            for (int[] p : f) {
                o.write(p[0]);
                // Module index bits from 8 up go to bit 6 of the flags byte: module 300 writes 44,
                // then 64 | flags.
                o.write(p[3] | (p[0] >> 8) << 6);
                // write keeps the low 8 bits, so -3 goes out as FD FF.
                u16(o, p[1]);
                u16(o, p[2]);
            }
        }
        u16(o, frames.length);
        // Per frame: part count, index of its first part, a zero byte. The parts above give firsts
        // 0, 1 and 2.
        for (int i = 0, first = 0; i < frames.length; first += frames[i++].length) {
            o.write(frames[i].length);
            u16(o, first);
            o.write(0);
        }
        int animationFrames = 0;
        for (int[][] q : sequences) {
            animationFrames += q.length;
        }
        u16(o, animationFrames);
        for (int[][] q : sequences) {
            for (int[] a : q) {
                u16(o, a[0]);
                o.write(a[1]);
                u16(o, a[2]);
                u16(o, a[3]);
                o.write(a[4]);
            }
        }
        u16(o, sequences.length);
        // Per sequence: frame count and first animation frame; the sequences above start at 0 and
        // 3.
        for (int i = 0, first = 0; i < sequences.length; first += sequences[i++].length) {
            o.write(sequences[i].length);
            u16(o, first);
        }
        o.write(palettes.length);
        for (int[] p : palettes) {
            o.write(p.length);
            for (int c : p) {
                // Red, green, blue, one byte each.
                o.write(c >> 16);
                o.write(c >> 8);
                o.write(c);
            }
        }
        u16(o, spacing.length);
        for (int w : spacing) {
            o.write(w);
        }
        o.write(1);
        o.write(lift);
        o.write(1);
        o.write(height);
        o.write(0);
        u16(o, 0);
        return o.toByteArray();
    }

    private static void u16(ByteArrayOutputStream o, int v) {
        o.write(v);
        o.write(v >> 8);
    }
}
