import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WorldTest {

    // Main menu "new game" (confirming the overwrite of a save), the first difficulty, and the
    // level load up to the game screen.
    static void newGame() throws Exception {
        Game.toMainMenu();
        Game.press("f");
        if (GameCanvas.menuIndex2 == 3) {
            Game.press("uf");
        }
        assertEquals(7, GameCanvas.menuIndex2);
        Game.press("f");
        Game.ticks(40);
    }

    @Test
    public void aNewGameLoadsLevelZeroAndShowsThePlayer() throws Exception {
        newGame();
        assertEquals(6, GameCanvas.screenId);
        assertNotNull(GameCanvas.player);
        System.out.println("player " + (GameCanvas.player.sprite.posX >> 14) + "," + (GameCanvas.player.sprite.posY >> 14) + " cam " + (GameCanvas.cameraX>>14) + "," + (GameCanvas.cameraY>>14) + " objs " + GameCanvas.objectCount);
        Shot.save("start");
        Game.press("d"); Shot.save("down");
    }
}
