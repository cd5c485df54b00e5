/*
 * Each test starts a new game through WorldTest.newGame, then sets world state directly
 * (positions, occupancy, push fields, counters, continues) and checks one rule through the game's
 * own update or key handling. Positions go through setPosition in pixels but are stored in fixed
 * point with 14 fraction bits, so a 9-pixel cell n is n * 9 << 14.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// The rules the world jobs rest on, in level 0 as a new game starts it.
public class WorldRulesTest {

    @Test
    public void aBlockDoesNotMoveIntoAWall() throws Exception {
        WorldTest.newGame();
        Sprite2 block = GameCanvas.blocks[0][0][0];
        // Right of cell 18 is the room's right wall.
        Renderer.clearOccupied(block);
        block.sprite.setPosition(18 * 9, 3 * 9);
        Renderer.markOccupied(block, true);
        GameCanvas.pushedObject = block;
        GameCanvas.pushState = 1;
        // The target is one cell right, 171 << 14, which lies in the wall, so updatePush must drop
        // the push and leave the block at 162.
        GameCanvas.pushX = 19 * 9 << 14;
        GameCanvas.pushY = 3 * 9 << 14;
        GameCanvas.updatePush();
        assertNull(GameCanvas.pushedObject);
        assertEquals(18 * 9, WorldTest.x(block));
        assertTrue(GameCanvas.isBlocked(18, 3));
    }

    @Test
    public void theWalkerTurnsBackAtAWall() throws Exception {
        WorldTest.newGame();
        Sprite2 walker = GameCanvas.actors[0][0][0];
        // Walking left from cell 2, near the view, it meets the left wall.
        Renderer.clearOccupied(walker);
        walker.sprite.setPosition(2 * 9 + 4, 12 * 9 + 4);
        // A direction of -1 walks left; the check for 1 proves it reversed.
        walker.data[11] = -1;
        Renderer.markOccupied(walker, false);
        WorldTest.play(150);
        assertEquals(1, walker.data[11]);
        assertTrue(WorldTest.x(walker) > 12);
        assertTrue(GameCanvas.isBlocked(WorldTest.x(walker) / 9, 12));
    }

    @Test
    public void theShopSellsNothingForTooLittleMoney() throws Exception {
        WorldTest.newGame();
        // 100 is below the 2790 that the same potion costs in WorldTest.aPurchaseInTheShop.
        GameCanvas.counters[4] = 100;
        WorldTest.walk(Canvas.LEFT);
        Game.press("f");
        Game.press("uf");
        assertEquals(100, GameCanvas.counters[4]);
        assertEquals(0, WorldTest.potions());
    }

    @Test
    public void withoutContinuesTheGameIsOverUntilFire() throws Exception {
        WorldTest.newGame();
        GameCanvas.continues[0] = 0;
        WorldTest.walk(Canvas.UP);
        WorldTest.walk(Canvas.RIGHT);
        Game.press("ff");
        WorldTest.play(20);
        assertTrue(GameCanvas.exitPending);
        assertEquals(6, GameCanvas.screenId);
        Game.press("f");
        WorldTest.play(5);
        assertFalse(GameCanvas.exitPending);
        assertEquals(18, GameCanvas.menuId);
    }

    @Test
    public void theExitLeadsToTheOtherRoomKeepingHealth() throws Exception {
        WorldTest.newGame();
        // 120 differs from the starting 200, so the last check shows health was carried over and
        // not reset.
        GameCanvas.player.data[7] = 120;
        GameCanvas.player.sprite.setPosition(17 * 9 + 4, 8 * 9 + 4);
        WorldTest.walk(Canvas.RIGHT);
        WorldTest.play(40);
        assertEquals(6, GameCanvas.screenId);
        assertEquals(1, GameCanvas.currentRoom);
        assertEquals(1, WorldTest.x(GameCanvas.player) / 9);
        assertEquals(8, WorldTest.y(GameCanvas.player) / 9);
        assertEquals(120, GameCanvas.player.data[7]);
    }
}
