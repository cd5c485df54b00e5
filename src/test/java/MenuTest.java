import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MenuTest {

    @Test
    public void startShowsTheSoundPromptThenTheMainMenu() throws Exception {
        Game.boot();
        assertEquals(3, GameCanvas.screenId);
        assertEquals(4, GameCanvas.menuId);
        Game.press("f");
        Game.ticks(10);
        assertEquals(0, GameCanvas.menuId);
        assertTrue(GameCanvas.musicEnabled);
        assertNull(GameCanvas.loaderScript);
    }

    @Test
    public void exitConfirmedEndsTheMidlet() throws Exception {
        Game.toMainMenu();
        // There is no bound: if item 8 never comes up, this loops forever.
        while (Game.row() != 8) {
            Game.press("d");
        }
        Game.press("f");
        assertEquals(2, GameCanvas.menuId);
        // Up from the prompt's first row reaches item 25, and FIRE on it ends the MIDlet.
        Game.press("u");
        assertEquals(25, Game.row());
        Game.press("f");
        Game.ticks(2);
        assertNull(GloftZOMM.display);
        assertTrue(!GameCanvas.running);
    }

    @Test
    public void downMovesToOptionsAndFireOpensThem() throws Exception {
        Game.toMainMenu();
        Game.press("dd");
        assertEquals(5, Game.row());
        Game.press("f");
        assertEquals(6, GameCanvas.menuId);
        assertEquals(30, Game.row());
    }

    @Test
    public void musicOptionTogglesAndItsRowChanges() throws Exception {
        Game.toMainMenu();
        Game.press("ddf");
        // Taken before the toggle, so the repaint of the row can be told apart from the frame
        // before.
        int[] before = pixels(Game.paint());
        Game.press("f");
        assertFalse(GameCanvas.musicEnabled);
        assertEquals(31, Game.row());
        assertFalse(java.util.Arrays.equals(before, pixels(Game.paint())));
        Game.press("f");
        assertTrue(GameCanvas.musicEnabled);
        assertEquals(0, GameCanvas.musicTrack);
    }

    // YES at the sound prompt: the menus play track 0, the game track 3; the pause menu is
    // silent and the game's track comes back on resuming.
    @Test
    public void musicPlaysInTheMenusAndTheGameAndAfterAPause() throws Exception {
        Game.toMainMenu();
        assertEquals(0, GameCanvas.musicTrack);
        WorldTest.newGame();
        assertEquals(3, GameCanvas.musicTrack);
        // Key -6 opens the pause menu, and track -1 means nothing plays there.
        Game.press(-6);
        assertEquals(-1, GameCanvas.musicTrack);
        Game.press("b");
        afterTheEffect();
        assertEquals(3, GameCanvas.musicTrack);
    }

    // Waits for the last effect to end, and a tick.
    static void afterTheEffect() throws Exception {
        // Polls with no timeout until the effect has ended, then ticks once so the track can start
        // again.
        while (!GameCanvas.isSoundReady()) {
            Thread.sleep(20);
        }
        Game.ticks(1);
    }

    // A menu key's effect takes the one sound output; once it has ended, the menu's track
    // plays again.
    @Test
    public void theTrackPlaysAgainAfterAnEffect() throws Exception {
        Game.toMainMenu();
        Game.press("d");
        // The key's effect holds the output and does not loop.
        assertFalse(SoundOutput.looping);
        afterTheEffect();
        assertTrue(SoundOutput.playing == GameCanvas.sounds[0] && SoundOutput.looping);
    }

    // The pause menu, opened while the chest's item name shows (whose draw leaves a clip), is
    // painted whole into the Graphics of the action frame.
    @Test
    public void thePauseMenuShowsWholeAfterAnActionFrame() throws Exception {
        WorldTest.newGame();
        WorldTest.walk(javax.microedition.lcdui.Canvas.DOWN);
        Game.press("ff");
        // Waits at most 60 ticks for slot 0 to fill.
        for (int i = 0; i < 60 && GameCanvas.activeSlotData[0] == -1; i++) {
            Game.ticks(1);
        }
        Image screen = Image.createImage(128, 160);
        Graphics g = screen.getGraphics();
        GameCanvas.canvas.paint(g);
        Game.press(-6);
        assertEquals(9, GameCanvas.menuId);
        // The same Graphics is painted into again, so a clip left by the frame before would cut
        // the menu.
        GameCanvas.canvas.paint(g);
        // Inside the menu's box, below the band (y 17 to 46) that the item's name clips to.
        assertEquals(0, pixels(screen)[90 * 128 + 12] & 0xFFFFFF);
        // Back to the game: the other tests start from there.
        Game.press("b");
    }

    @Test
    public void backLeavesOptionsAndHelpForTheMainMenu() throws Exception {
        Game.toMainMenu();
        Game.press("ddf");
        Game.press("b");
        assertEquals(3, GameCanvas.screenId);
        assertEquals(0, GameCanvas.menuId);
        Game.press("dddf");
        assertEquals(103, GameCanvas.screenId);
        Game.press("b");
        assertEquals(3, GameCanvas.screenId);
        assertEquals(0, GameCanvas.menuId);
    }

    // The hint row is an option of its own: a game's frames neither clear it nor step the
    // finished indicator with it, and the pause menu's options still show it on.
    @Test
    public void hintOptionSurvivesGameFrames() throws Exception {
        Game.toMainMenu();
        Game.press("ddf");
        while (Game.row() != 37) {
            Game.press("d");
        }
        Game.press("fbf");
        if (GameCanvas.menuId == 3) {
            Game.press("uf");
        }
        Game.press("f");
        WorldTest.play(60);
        assertEquals(6, GameCanvas.screenId);
        // A sum of 0 means the finished indicator has not been stepped.
        assertEquals(0, GameCanvas.cursors[6].frame + GameCanvas.cursors[6].elapsed);
        Game.press(-6);
        while (Game.row() != 5) {
            Game.press("d");
        }
        Game.press("f");
        assertEquals(36, GameCanvas.menuItems[6][7]);
        // Back to the game with hints off: the other tests start from there.
        Game.press("bb");
        assertEquals(6, GameCanvas.screenId);
        // Reset by hand, because it is static and outlives this test.
        Sprite2.showHints = false;
    }

    static int[] pixels(Image image) {
        // Sized for the 128 x 160 screen images that every caller paints.
        int[] rgb = new int[128 * 160];
        image.getRGB(rgb, 0, 128, 0, 0, 128, 160);
        return rgb;
    }

    @Test
    public void pauseAppHoldsTheGameUntilAKeyResumesIt() throws Exception {
        WorldTest.newGame();
        // After pauseApp, ten ticks of UP must leave the player where it is. Back resumes play.
        GloftZOMM.instance.pauseApp();
        int y = WorldTest.y(GameCanvas.player);
        WorldTest.hold(javax.microedition.lcdui.Canvas.UP, 10);
        assertEquals(y, WorldTest.y(GameCanvas.player));
        Game.press("b");
        assertFalse(GameCanvas.paused);
        WorldTest.hold(javax.microedition.lcdui.Canvas.UP, 10);
        assertTrue(WorldTest.y(GameCanvas.player) < y);
    }

    // The boot's loading frames are dark, with the loading text on them.
    @Test
    public void theBootsLoadingFramesAreDark() throws Exception {
        Game.start();
        GameCanvas.resetGameplay();
        new GameCanvas();
        GameCanvas.running = false;
        Game.ticks(8);
        assertTrue(GameCanvas.loaderScript != null && GameCanvas.markers[1] != null);
        int[] rgb = pixels(Game.paint());
        // Only the RGB bits are compared, so the alpha byte does not matter.
        assertEquals(0, rgb[0] & 0xFFFFFF);
        int white = 0;
        for (int i = 0; i < rgb.length; i++) {
            white += (rgb[i] & 0xFFFFFF) == 0xFFFFFF ? 1 : 0;
        }
        assertTrue(white > 0);
    }

    // A level's loading frames, painted into one Graphics as the host does, are dark and hold
    // the one status hint above the bar (y 129), with the hint option off and on.
    @Test
    public void theLevelsLoadingFramesHoldOneText() throws Exception {
        WorldTest.chooseNewGame();
        assertTrue(GameCanvas.loaderScript != null);
        Image screen = Image.createImage(128, 160);
        Graphics g = screen.getGraphics();
        GameCanvas.canvas.paint(g);
        int[] off = pixels(screen);
        // Hints are on for a single tick only, so later tests find them off.
        Sprite2.showHints = true;
        GameCanvas.tick();
        GameCanvas.canvas.paint(g);
        Sprite2.showHints = false;
        int[] on = pixels(screen);
        // Pixel (0, 64), the left edge at mid-height.
        assertEquals(0, off[64 * 128] & 0xFFFFFF);
        // 129 * 128 covers rows 0 to 128, everything above the bar, which must match pixel for
        // pixel.
        for (int i = 0; i < 129 * 128; i++) {
            assertEquals(off[i], on[i]);
        }
    }

    // Pause, QUIT TO TITLE, NO: the pause menu shows again, and Back from it resumes the game.
    @Test
    public void noOnThePauseMenusQuitPromptShowsThePauseMenu() throws Exception {
        WorldTest.newGame();
        Game.press(-6);
        while (Game.row() != 13) {
            Game.press("d");
        }
        Game.press("f");
        while (Game.row() != 26) {
            Game.press("d");
        }
        Game.press("f");
        assertEquals(3, GameCanvas.screenId);
        assertEquals(9, GameCanvas.menuId);
        Game.press("b");
        assertEquals(6, GameCanvas.screenId);
        assertFalse(GameCanvas.gameSuspended);
    }

    @Test
    public void quitToTitleSavesAndPlayReadsTheSaveBack() throws Exception {
        WorldTest.newGame();
        // The start sum, then one whose low byte is 0.
        for (int money : new int[] {GameCanvas.counters[4], 0xB00}) {
            GameCanvas.counters[4] = money;
            Game.press(-6);
            while (Game.row() != 13) {
                Game.press("d");
            }
            Game.press("f");
            Game.press("uf");
            WorldTest.play(40);
            assertEquals(0, GameCanvas.menuId);
            // Memory is changed after the save, so the sum can only come back by reading the save.
            GameCanvas.counters[4] = money - 100;
            GameCanvas.saveData[4] = GameCanvas.saveData[5] = 0x55;
            while (Game.row() != 4) {
                Game.press("d");
            }
            Game.press("f");
            WorldTest.play(60);
            assertEquals(6, GameCanvas.screenId);
            assertEquals(money, GameCanvas.counters[4]);
        }
    }
}
