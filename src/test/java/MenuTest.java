import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {

    @Test
    public void startShowsTheSoundPromptThenTheMainMenu() throws Exception {
        Game.boot();
        assertEquals(3, GameCanvas.screenId);
        assertEquals(4, GameCanvas.menuIndex2);
        Game.press("f");
        Game.ticks(10);
        assertEquals(0, GameCanvas.menuIndex2);
        assertTrue(GameCanvas.musicEnabled);
        assertNull(GameCanvas.pages);
    }

    @Test
    public void exitConfirmedEndsTheMidlet() throws Exception {
        Game.toMainMenu();
        while (Game.row() != 8) {
            Game.press("d");
        }
        Game.press("f");
        assertEquals(2, GameCanvas.menuIndex2);
        Game.press("u");
        assertEquals(25, Game.row());
        Game.press("f");
        Game.ticks(2);
        assertNull(GloftZOMM.display);
        assertTrue(!GameCanvas.running);
    }
}
