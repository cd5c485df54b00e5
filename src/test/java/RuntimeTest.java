/*
 * Checks runtime helpers on the started host: the screen history ring, forward-only reading of
 * resource segments, the layout of a text table, and timers that restart on expiry and stand still
 * while paused. Each test but the timer test first calls Game.start, which boots the host only
 * once for the whole run.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RuntimeTest {

    @Test
    public void historyRingGoesBackThroughElevenScreensAndWraps() throws Exception {
        Game.start();
        GameCanvas.screenId = 3;
        GameCanvas.displayMode = 0;
        // After modes 1 to 12 are pushed for screen 3, each pop restores the mode before it: the
        // first pop gives 11 and the tenth gives 2.
        for (int i = 1; i <= 12; i++) {
            Renderer.changeState(3, i);
        }
        for (int i = 11; i >= 2; i--) {
            Renderer.popHistory();
            assertEquals(i, GameCanvas.displayMode);
        }
    }

    @Test
    public void segmentsAreReadForwardOnly() throws Exception {
        Game.start();
        GameCanvas.loadResource("/m0");
        byte[] second = GameCanvas.readSegment(1);
        assertTrue(second.length > 2);
        // Once segment 1 has been read, asking for segment 0 gives null; loading the file again
        // lets segment 1 be read again, with the same bytes.
        assertNull(GameCanvas.readSegment(0));
        assertNull(GameCanvas.readSegment(9));
        GameCanvas.loadResource("/m0");
        assertArrayEquals(second, GameCanvas.readSegment(1));
        GameCanvas.closeResource();
        assertEquals(-1, GameCanvas.openFileIndex);
    }

    @Test
    public void textTableGivesEachEntryItsOwnBytes() throws Exception {
        Game.start();
        // The assertions read this as big-endian shorts: a count of 2, then bounds 0, 2 and 5. The
        // text follows these 8 bytes, so entry 1 starts at 8 + 2 = 10 and runs 5 - 2 = 3 bytes
        // ("yes"), and entry 0 runs 2 bytes ("no").
        byte[] table = {0, 2, 0, 0, 0, 2, 0, 5, 'n', 'o', 'y', 'e', 's'};
        GameCanvas.loadTextTable(5, table);
        int off = GameCanvas.textOffset(5, 1);
        assertEquals(10, off);
        assertEquals(3, GameCanvas.textLength(5, 1, off));
        assertEquals(2, GameCanvas.textLength(5, 0, GameCanvas.textOffset(5, 0)));
    }

    @Test
    public void expiredTimerStartsAgainAndAPausedOneWaits() throws Exception {
        int h = GameCanvas.allocTimer();
        Thread.sleep(250);
        assertTrue(GameCanvas.timerExpired(h, 200));
        // An expired timer starts again, so the same check right after gives false.
        assertFalse(GameCanvas.timerExpired(h, 200));
        GameCanvas.pauseTimer(h);
        Thread.sleep(250);
        // The 250 ms spent paused does not count toward the 200 ms.
        assertFalse(GameCanvas.timerExpired(h, 200));
        GameCanvas.pauseTimer(h);
        assertFalse(GameCanvas.timerExpired(h, 200));
        GameCanvas.freeTimer(h);
    }
}
