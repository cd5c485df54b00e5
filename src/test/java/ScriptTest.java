import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// The script jobs in level 0: the guide (cell (14, 10) of room 0) runs script 1 when used: the
// view pans to it, its dialog, a walk of 3 cells left, a YES/NO box, then the timeline or a
// second dialog.
public class ScriptTest {

    static Sprite2 guide() {
        return GameCanvas.actors[0][0][1];
    }

    // A new game, the player put left of the guide facing it, FIRE: the script runs to its
    // dialog (after the pan).
    static void useTheGuide() throws Exception {
        WorldTest.newGame();
        Sprite2 p = GameCanvas.player;
        // Cells are 9 px wide and +4 is the cell's middle: 13 * 9 + 4 = 121, 10 * 9 + 4 = 94,
        // which is cell (13, 10), left of the guide.
        p.sprite.setPosition(13 * 9 + 4, 10 * 9 + 4);
        Sprite2.playerFacing = 8256;
        WorldTest.play(4);
        assertEquals(guide(), GameCanvas.selected);
        Game.press("f");
        // Gives up after 100 frames. The asserts below then fail if command 151 was not reached.
        for (int i = 0; i < 100 && op() != 151; i++) {
            WorldTest.play(1);
        }
        assertEquals(1, GameCanvas.gameMode);
        assertEquals(151, op());
    }

    static int op() {
        // The byte is masked because Java bytes are signed, and ops above 127 would otherwise read
        // as negative.
        return GameCanvas.scriptCommands[GameCanvas.commandPos] & 255;
    }

    // Presses FIRE until the command changes.
    static int pages() {
        int start = op();
        int n = 0;
        // Capped at 20 presses, so a dialog that never moves on ends the loop.
        while (op() == start && n < 20) {
            Game.press("f");
            n++;
        }
        return n;
    }

    @Test
    public void theGuidesDialogShowsAndTheKeyClosesIt() throws Exception {
        useTheGuide();
        assertEquals(guide(), GameCanvas.focusObject);
        assertEquals(8, GameCanvas.dialogTheme);
        assertTrue(pages() > 1);
        assertTrue(op() != 151);
    }

    // Room 1 has no guide: facing down onto the empty cell where room 0's guide stands, nothing
    // is selected and FIRE starts nothing.
    @Test
    public void theGuideIsNotSelectedInTheOtherRoom() throws Exception {
        WorldTest.newGame();
        // Cell (17, 8) is 157, 76. The walk right then takes the player into room 1.
        GameCanvas.player.sprite.setPosition(17 * 9 + 4, 8 * 9 + 4);
        WorldTest.walk(Canvas.RIGHT);
        WorldTest.play(20);
        assertEquals(1, GameCanvas.currentRoom);
        GameCanvas.player.sprite.setPosition(130, 85);
        Sprite2.playerFacing = 2304;
        WorldTest.play(4);
        assertNull(GameCanvas.selected);
        Game.press("f");
        assertEquals(0, GameCanvas.gameMode);
    }

    @Test
    public void theScriptedMoveEndsThreeCellsLeft() throws Exception {
        useTheGuide();
        pages();
        while (op() == 150) {
            WorldTest.play(1);
        }
        // 11 * 9 + 4 = 103, which is cell 11, three cells left of cell 14.
        assertEquals(11 * 9 + 4, WorldTest.x(guide()));
        assertEquals(10 * 9 + 4, WorldTest.y(guide()));
        assertEquals(157, op());
    }

    // To the message box, past the dialog and the walk.
    static void toTheBox() throws Exception {
        useTheGuide();
        pages();
        while (op() == 150) {
            WorldTest.play(1);
        }
        assertEquals(157, op());
    }

    @Test
    public void theSecondAnswerTakesTheElseBranch() throws Exception {
        toTheBox();
        Game.press("rf");
        // Answers count from 0, so the second answer is stored as 1.
        assertEquals(0 + 1, GameCanvas.player.data[GameCanvas.CHOICE]);
        assertEquals(151, op());
        assertEquals(8, GameCanvas.panelTextEntry);
        pages();
        assertEquals(0, GameCanvas.displayMode);
        WorldTest.play(2);
        assertEquals(0, GameCanvas.gameMode);
    }

    // The box's closed flag is not the music's: the game's track starting again after a pause
    // leaves the box open, and it answers.
    @Test
    public void theBoxAnswersWhenTheMusicStartsAgain() throws Exception {
        toTheBox();
        Game.press(-6);
        Game.press("b");
        MenuTest.afterTheEffect();
        assertEquals(3, GameCanvas.musicTrack);
        assertEquals(157, op());
        Game.press("rf");
        assertEquals(1, GameCanvas.player.data[GameCanvas.CHOICE]);
    }

    @Test(timeout = 60000)
    public void theTimelineWalksTheGuideOnTime() throws Exception {
        toTheBox();
        Game.press("f");
        assertEquals(7, GameCanvas.panelTextEntry);
        pages();
        assertEquals(154, op());
        long start = System.currentTimeMillis();
        int camera = GameCanvas.cameraX;
        // Waits until the guide reaches cell 4 (x 40), giving up after 4 s. The walk must take
        // between 1.5 and 3 s.
        while (WorldTest.x(guide()) > 4 * 9 + 4 && System.currentTimeMillis() - start < 4000) {
            WorldTest.play(1);
        }
        long t = System.currentTimeMillis() - start;
        assertTrue("reached at " + t, t > 1500 && t < 3000);
        assertTrue(GameCanvas.cameraX < camera);
        // Runs the timeline to its end, 6 s after the start at most.
        while (op() == 154 && System.currentTimeMillis() - start < 6000) {
            WorldTest.play(1);
        }
        assertEquals(11 * 9 + 4, WorldTest.x(guide()));
        // Then command 163 opens the notice (menu 8) over the game.
        assertEquals(163, op());
        WorldTest.play(1);
        assertEquals(3, GameCanvas.screenId);
        assertEquals(8, GameCanvas.menuId);

        // The guide's track without its flag 1 (a copy of /m26 that the class path finds first):
        // the guide stands until the step's time and then jumps.
        byte[][] timelines = WorldTest.segments("/m26");
        timelines[0][5] = 0;
        java.io.File m26 = WorldTest.override("m26", timelines);
        try {
            toTheBox();
            Game.press("f");
            pages();
            start = System.currentTimeMillis();
            while (WorldTest.x(guide()) > 4 * 9 + 4 && System.currentTimeMillis() - start < 4000) {
                // Without flag 1, the guide must stay on cell 11 until the jump.
                assertEquals(11 * 9 + 4, WorldTest.x(guide()));
                WorldTest.play(1);
            }
            t = System.currentTimeMillis() - start;
            assertTrue("jumped at " + t, t > 1500 && t < 3000);
        } finally {
            // Deleted even on failure, so that later tests find the real /m26 again.
            m26.delete();
        }
    }

    // Once the level's room is shown, its start script (trigger slot 0) runs: the player's line.
    @Test
    public void theLevelStartScriptRunsAfterANewGame() throws Exception {
        WorldTest.chooseNewGame();
        WorldTest.play(60);
        assertEquals(1, GameCanvas.gameMode);
        assertEquals(151, op());
        assertEquals(9, GameCanvas.panelTextEntry);
        assertEquals(GameCanvas.player, GameCanvas.focusObject);
    }

    // The right soft key asks for event 24: script 3 runs; the lamp (decals) is lit, so its
    // first dialog shows. A pause and its resume leave play live.
    @Test
    public void theRightSoftKeyRunsTheEventScript() throws Exception {
        WorldTest.newGame();
        Game.press(-6);
        Game.press("b");
        assertEquals(6, GameCanvas.screenId);
        Game.press("b");
        assertEquals(1, GameCanvas.gameMode);
        assertEquals(151, op());
        assertEquals(10, GameCanvas.panelTextEntry);
    }

    // Command 124 reads the lamp through findObject type 2: with another sequence, the else
    // dialog shows.
    @Test
    public void command124BranchesOnTheLampsSequence() throws Exception {
        WorldTest.newGame();
        GameCanvas.decals[0][0][0].data[0] = 5;
        Game.press("b");
        assertEquals(151, op());
        assertEquals(11, GameCanvas.panelTextEntry);
    }

    // While the event's script shows its dialog, the key neither starts nor queues it again.
    @Test
    public void aScriptTakesNoEventKey() throws Exception {
        WorldTest.newGame();
        Game.press("b");
        Game.press("b");
        assertEquals(151, op());
        assertEquals(-1, GameCanvas.queuedScript);
    }

    // The timeline's view track pans the view to the left edge and holds it there, though the
    // guide, which the view follows, is back; once the track ends the view follows it again.
    @Test
    public void theViewTrackMovesTheViewByItsEnd() throws Exception {
        toTheBox();
        Game.press("f");
        pages();
        assertEquals(154, op());
        boolean held = false;
        long start = System.currentTimeMillis();
        while (op() == 154 && System.currentTimeMillis() - start < 6000) {
            WorldTest.play(1);
            // cameraX carries 14 fraction bits, so >> 14 gives pixels. 0 means the view sits at
            // the left edge.
            held |= op() == 154 && WorldTest.x(guide()) == 11 * 9 + 4 && GameCanvas.cameraX >> 14 == 0;
        }
        assertTrue(held);
        // 103 - 64 = 39: the guide's x less half the 128-px screen.
        assertEquals(11 * 9 + 4 - 64, GameCanvas.cameraX >> 14);
    }

    // The notice's first row starts the banner; back in the game it slides in, holds and slides
    // out.
    @Test
    public void theNoticeShowsTheBanner() throws Exception {
        WorldTest.newGame();
        // Menu 8 is opened directly over the game, skipping the script that opens it.
        GameCanvas.openMenuOverGame((short) 8, (short) 0, (short) 0);
        Game.ticks(1);
        Game.press("f");
        assertEquals(1, GameCanvas.bannerState[0]);
        Game.press("b");
        assertEquals(6, GameCanvas.screenId);
        boolean held = false;
        boolean seen = false;
        long start = System.currentTimeMillis();
        while (GameCanvas.bannerState[0] != 0 && System.currentTimeMillis() - start < 6000) {
            WorldTest.play(1);
            held |= GameCanvas.bannerState[0] == 2;
            // Pixel (2, 53) takes this colour only while the banner shows.
            seen |= (MenuTest.pixels(Game.paint())[53 * 128 + 2] & 0xFFFFFF) == 0xC0A040;
        }
        assertTrue(held);
        assertTrue(seen);
        assertEquals(0, GameCanvas.bannerState[0]);
    }
}
