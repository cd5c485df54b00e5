import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// The world jobs, played from the main menu through the keys: level 0 is two rooms; the player
// starts in cell (3, 3) with a shop on its left (1, 3), a block on its right (6, 3), a chest below
// (3, 6), a trap sign up and right (5, 1) and an exchange further down the left wall (1, 9).
public class WorldTest {

    // Main menu "new game" (confirming the overwrite of a save) and the first difficulty: the
    // level loads.
    static void chooseNewGame() throws Exception {
        Game.toMainMenu();
        Game.press("f");
        if (GameCanvas.menuId == 3) {
            Game.press("uf");
        }
        assertEquals(7, GameCanvas.menuId);
        Game.press("f");
    }

    // A new game up to the game screen; FIRE closes the line of the level's start script.
    static void newGame() throws Exception {
        chooseNewGame();
        play(60);
        assertEquals(6, GameCanvas.screenId);
        Game.press("f");
        play(2);
    }

    // n game frames of about 10 ms each, so that what moves by the frame time moves.
    static void play(int n) {
        for (int i = 0; i < n; i++) {
            try {
                // An interrupt only shortens this frame.
                Thread.sleep(10);
            } catch (InterruptedException e) {
            }
            Game.ticks(1);
        }
    }

    // Holds a direction key for n frames.
    static void hold(int gameAction, int n) {
        int code = GameCanvas.canvas.getKeyCode(gameAction);
        GameCanvas.canvas.keyPressed(code);
        play(n);
        GameCanvas.canvas.keyReleased(code);
        // Two more frames so the release is handled before the next step.
        play(2);
    }

    // Walks in a direction until the player stops.
    static void walk(int gameAction) {
        int code = GameCanvas.canvas.getKeyCode(gameAction);
        GameCanvas.canvas.keyPressed(code);
        int still = 0;
        // Five frames in place count as stopped; 400 frames cap a walk that never stops, and no
        // assertion fails then.
        for (int i = 0; i < 400 && still < 5; i++) {
            int x = GameCanvas.player.sprite.posX;
            int y = GameCanvas.player.sprite.posY;
            play(1);
            still = x == GameCanvas.player.sprite.posX && y == GameCanvas.player.sprite.posY ? still + 1 : 0;
        }
        GameCanvas.canvas.keyReleased(code);
        play(2);
    }

    static int x(Sprite2 o) {
        // Positions are fixed point with 14 fraction bits; this gives pixels. Cells are 9 pixels:
        // the start at 31 is cell 3.
        return o.sprite.posX >> 14;
    }

    static int y(Sprite2 o) {
        return o.sprite.posY >> 14;
    }

    static int potions() {
        return Renderer.sumAmountAt(0, GameCanvas.playerIndex);
    }

    // Walks down to the chest and opens it: its message, its opening, then the item screen.
    static void openChest() {
        walk(Canvas.DOWN);
        Game.press("f");
        // Mode 2 while the chest's message shows; the 60 frames after the second FIRE cover the
        // opening and the item screen.
        assertEquals(2, GameCanvas.gameMode);
        Game.press("f");
        play(60);
    }

    @Test
    public void aNewGameLoadsLevelZeroAndShowsThePlayer() throws Exception {
        newGame();
        assertEquals(0, GameCanvas.currentMap);
        assertEquals(0, GameCanvas.currentRoom);
        assertEquals(31, x(GameCanvas.player));
        assertEquals(31, y(GameCanvas.player));
        // Screen pixels, 128 a row; the player's screen position is its world position less the
        // camera's.
        int[] rgb = MenuTest.pixels(Game.paint());
        int sx = x(GameCanvas.player) - (GameCanvas.cameraX >> 14);
        int sy = y(GameCanvas.player) - (GameCanvas.cameraY >> 14);
        assertEquals(0x4080FF, rgb[sy * 128 + sx] & 0xFFFFFF);
        assertEquals(200, GameCanvas.player.data[7]);

        // The same level with a graph record that the build steps over (type 9, then the words 7
        // and 1), a token (opcode 13) on the level stream after its rooms and a script entry
        // (101, id 30, disabled) at the end of the first room, in copies of /m9 and /m8 that the
        // class path finds first.
        byte[][] level = segments("/m9");
        level[4] = new byte[] {9, 7, 0, 1, 0};
        level[10] = insert(level[10], level[10].length, new byte[] {13, 20, 0, 9, 0, 9, 0, 1, 0, 0});
        byte[][] rooms = segments("/m8");
        // Room entries start after 2 + byte 1. Each is 8 bytes plus 2 per unit of its byte 7; the
        // one whose first byte is 200 ends the room, and the new entry goes in front of it. & 0xFF
        // is needed since 200 reads as -56 in a byte.
        int p = 2 + rooms[0][1];
        while ((rooms[0][p] & 0xFF) != 200) {
            p += 8 + 2 * rooms[0][p + 7];
        }
        // Its byte 7 is 0, so it is 8 bytes, the size the walk above expects.
        rooms[0] = insert(rooms[0], p, new byte[] {101, 30, 0, 4, 0, 0, 0, 0});
        java.io.File m9 = override("m9", level);
        java.io.File m8 = override("m8", rooms);
        // A load keeps the room spans that the first load of the data found.
        GameCanvas.chunkOffsets = null;
        try {
            newGame();
            assertEquals(31, x(GameCanvas.player));
        } finally {
            m9.delete();
            m8.delete();
            GameCanvas.chunkOffsets = null;
        }
    }

    static byte[][] segments(String name) throws Exception {
        // Layout: big-endian 16-bit count, that many 32-bit lengths, then the bodies in order;
        // override writes the same.
        java.io.DataInputStream in = new java.io.DataInputStream(WorldTest.class.getResourceAsStream(name));
        byte[][] segs = new byte[in.readUnsignedShort()][];
        for (int i = 0; i < segs.length; i++) {
            segs[i] = new byte[in.readInt()];
        }
        for (byte[] seg : segs) {
            in.readFully(seg);
        }
        in.close();
        return segs;
    }

    static byte[] insert(byte[] data, int at, byte[] bytes) {
        byte[] out = new byte[data.length + bytes.length];
        System.arraycopy(data, 0, out, 0, at);
        System.arraycopy(bytes, 0, out, at, bytes.length);
        System.arraycopy(data, at, out, at + bytes.length, data.length - at);
        return out;
    }

    // Writes the segments as the data file name beside the test classes.
    static java.io.File override(String name, byte[][] segs) throws Exception {
        java.io.File file = new java.io.File(new java.io.File(WorldTest.class.getResource("/WorldTest.class").toURI())
                .getParentFile(), name);
        java.io.DataOutputStream out = new java.io.DataOutputStream(new java.io.FileOutputStream(file));
        out.writeShort(segs.length);
        for (byte[] seg : segs) {
            out.writeInt(seg.length);
        }
        for (byte[] seg : segs) {
            out.write(seg);
        }
        out.close();
        return file;
    }

    @Test
    public void walkingMovesAndAWallStopsIt() throws Exception {
        newGame();
        hold(Canvas.UP, 20);
        int y = y(GameCanvas.player);
        assertTrue(y < 31);
        walk(Canvas.UP);
        // The top wall is row 0: the player stops in row 1, 3 pixels short of it.
        assertEquals(1, y(GameCanvas.player) / 9);
        assertTrue(y(GameCanvas.player) >= 12);
        assertEquals(31, x(GameCanvas.player));
    }

    @Test
    public void aPushMovesTheBlock() throws Exception {
        newGame();
        Sprite2 block = GameCanvas.blocks[0][0][0];
        // 54 = 6 x 9: the block starts in cell 6.
        assertEquals(54, x(block));
        hold(Canvas.RIGHT, 120);
        while (GameCanvas.pushedObject != null) {
            play(1);
        }
        assertTrue(x(block) > 54);
        // A push ends on a cell boundary.
        assertEquals(0, x(block) % 9);
        assertNull(GameCanvas.pushedObject);
        // The player stays behind the block.
        assertEquals(x(block) / 9 - 1, x(GameCanvas.player) / 9);
    }

    @Test
    public void anInteractionGivesTheItem() throws Exception {
        newGame();
        assertEquals(0, potions());
        openChest();
        assertEquals(1, potions());
        assertEquals(0, GameCanvas.gameMode);
        Sprite2 chest = GameCanvas.doors[0][0][0];
        assertEquals(0, chest.data[20]);
        // The potion's row is selected.
        assertEquals(0, GameCanvas.counters[1]);
    }

    // The exit to the second room and back keeps the first room as it was left: the pushed
    // block stays where it is, the chest stays open and gives nothing more.
    @Test
    public void aRoomIsKeptAsThePlayerLeftIt() throws Exception {
        newGame();
        hold(Canvas.RIGHT, 120);
        while (GameCanvas.pushedObject != null) {
            play(1);
        }
        int bx = x(GameCanvas.blocks[0][0][0]);
        assertTrue(bx > 54);
        // 3 x 9 + 4 = 31, the start, above the chest.
        GameCanvas.player.sprite.setPosition(3 * 9 + 4, 3 * 9 + 4);
        openChest();
        assertEquals(1, potions());
        // Cell (17, 8), from which walking right reaches the exit.
        GameCanvas.player.sprite.setPosition(17 * 9 + 4, 8 * 9 + 4);
        walk(Canvas.RIGHT);
        play(20);
        assertEquals(1, GameCanvas.currentRoom);
        walk(Canvas.LEFT);
        play(20);
        assertEquals(0, GameCanvas.currentRoom);
        // Coming back, the player is put in cell 18, by the right wall.
        assertEquals(18, x(GameCanvas.player) / 9);
        assertEquals(bx, x(GameCanvas.blocks[0][0][0]));
        GameCanvas.player.sprite.setPosition(3 * 9 + 4, 3 * 9 + 4);
        openChest();
        assertEquals(0, GameCanvas.doors[0][0][0].data[20]);
        assertEquals(1, potions());
    }

    @Test
    public void usingTheHealingItemRaisesHealth() throws Exception {
        newGame();
        openChest();
        GameCanvas.player.data[7] = 100;
        Game.press("0");
        assertEquals(3, GameCanvas.gameMode);
        play(40);
        assertEquals(0, GameCanvas.gameMode);
        assertEquals(0, potions());
        // Potions heal 50, less 30% a difficulty level (easy: 0).
        assertEquals(150, GameCanvas.player.data[7]);
    }

    @Test
    public void aPurchaseInTheShop() throws Exception {
        newGame();
        int money = GameCanvas.counters[4];
        walk(Canvas.LEFT);
        Game.press("f");
        assertEquals(14, GameCanvas.menuId);
        Game.press("uf");
        assertEquals(6, GameCanvas.screenId);
        assertEquals(1, potions());
        // 50 x 62, less 10%.
        assertEquals(money - 2790, GameCanvas.counters[4]);
    }

    @Test
    public void anExchangeTakesThePotionForItsPrice() throws Exception {
        newGame();
        openChest();
        int money = GameCanvas.counters[4];
        walk(Canvas.LEFT);
        walk(Canvas.DOWN);
        Game.press("f");
        assertEquals(15, GameCanvas.menuId);
        Game.press("uf");
        assertEquals(6, GameCanvas.screenId);
        assertEquals(0, potions());
        // The exchange pays the same 2790 the shop charges.
        assertEquals(money + 2790, GameCanvas.counters[4]);
    }

    @Test
    public void theGameOverPathLeadsToContinue() throws Exception {
        newGame();
        walk(Canvas.UP);
        walk(Canvas.RIGHT);
        Game.press("f");
        Game.press("f");
        play(20);
        assertEquals(3, GameCanvas.screenId);
        assertEquals(18, GameCanvas.menuId);
        assertEquals(2, GameCanvas.continues[0]);
        Game.press("f");
        play(40);
        assertEquals(6, GameCanvas.screenId);
        assertEquals(200, GameCanvas.player.data[7]);
        // A continue restores the start health 200 and the start position.
        assertEquals(31, x(GameCanvas.player));
    }

    @Test
    public void restartTheLevelFromThePauseMenu() throws Exception {
        newGame();
        hold(Canvas.UP, 20);
        assertTrue(y(GameCanvas.player) < 31);
        Game.press(-6);
        assertEquals(9, GameCanvas.menuId);
        while (Game.row() != 4) {
            Game.press("d");
        }
        Game.press("f");
        play(40);
        assertEquals(6, GameCanvas.screenId);
        // The restart puts the player back on the start row.
        assertEquals(31, y(GameCanvas.player));
    }
}
