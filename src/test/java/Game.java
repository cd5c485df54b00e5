import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Test helper: starts the MIDlet once in MicroEmulator's headless host, stops its game thread and
 * then runs the game tick by tick, the way the thread does.
 */
final class Game {

    /**
     * Set before the boot, so a JVM that runs many tests boots the emulator only once.
     */
    static boolean started;

    static void start() throws Exception {
        if (started) {
            return;
        }
        started = true;
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "GloftZOMM"});
        // Waits at most 20 s for the MIDlet to start its game thread.
        long end = System.currentTimeMillis() + 20000;
        while (GameCanvas.thread == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Thread t = GameCanvas.thread;
        // The thread is stopped so that tick() has only one caller, the test, and runs are
        // repeatable.
        GameCanvas.running = false;
        if (t != null) {
            t.join(5000);
        }
        GameCanvas.thread = null;
        // The host's own repaints would paint the canvas from its event thread, beside the test.
        GloftZOMM.display.setCurrent(new javax.microedition.lcdui.Form(""));
    }

    // Boots again from the constructor and the start, as the MIDlet does.
    static void boot() throws Exception {
        start();
        GameCanvas.resetGameplay();
        new GameCanvas();
        // Cleared again after the constructor, so only the ticks below advance the game.
        GameCanvas.running = false;
        ticks(60);
    }

    static void ticks(int n) {
        for (int i = 0; i < n; i++) {
            GameCanvas.tick();
            paint();
        }
    }

    static Image paint() {
        Image image = Image.createImage(128, 160);
        if (GameCanvas.canvas != null) {
            GameCanvas.canvas.paint(image.getGraphics());
        }
        return image;
    }

    /**
     * The key is held down for exactly one tick, then three more ticks let its effect settle.
     */
    static void press(int keyCode) {
        GameCanvas canvas = GameCanvas.canvas;
        canvas.keyPressed(keyCode);
        GameCanvas.tick();
        canvas.keyReleased(keyCode);
        ticks(3);
    }

    static void press(String keys) {
        for (int i = 0; i < keys.length(); i++) {
            switch (keys.charAt(i)) {
                case 'u': press(GameCanvas.canvas.getKeyCode(Canvas.UP)); break;
                case 'd': press(GameCanvas.canvas.getKeyCode(Canvas.DOWN)); break;
                case 'l': press(GameCanvas.canvas.getKeyCode(Canvas.LEFT)); break;
                case 'r': press(GameCanvas.canvas.getKeyCode(Canvas.RIGHT)); break;
                case 'f': press(GameCanvas.canvas.getKeyCode(Canvas.FIRE)); break;
                // 'b' sends key code -7, which the tests use as Back.
                case 'b': press(-7); break;
                // Digits map onto KEY_NUM0 to KEY_NUM9. Any other character gives a code outside
                // that range.
                default: press(Canvas.KEY_NUM0 + keys.charAt(i) - '0');
            }
        }
    }

    // Boots and answers the sound prompt with Yes: the main menu shows.
    static void toMainMenu() throws Exception {
        boot();
        press("f");
        ticks(10);
    }

    /**
     * The item id under the cursor in the current menu, not the cursor's position.
     */
    static int row() {
        return GameCanvas.menuItems[GameCanvas.menuId][GameCanvas.cursorIndex];
    }
}
