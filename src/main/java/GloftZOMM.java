import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point; the canvas and display are kept in statics so other classes can reach them
 * without a reference.
 */
public class GloftZOMM extends MIDlet  {

    private static GameCanvas game;
    static GloftZOMM instance;
    static Display display;



    public GloftZOMM() {
        // Set before anything else so code run from the GameCanvas constructor can already use
        // instance.
        instance = this;
        Profiler.allocate(10);
        display = Display.getDisplay(this);
        game = new GameCanvas();
    }
	
    
    @Override
    public void startApp() {
        game.startOrResume();
    }
	
    
    @Override
    public void pauseApp() {
        GameCanvas.handlePauseApp();
    }
	
    
    @Override
    public void destroyApp(boolean unconditional) {
        // Game state is reset and the statics dropped before notifyDestroyed, which ends the
        // MIDlet.
        GameCanvas.resetGameplay();
        display = null;
        game = null;
        notifyDestroyed();
    }

    // Shows text on a screen of its own, over the game.
    static void showText(String text, int timeout) {
        javax.microedition.lcdui.Alert alert = new javax.microedition.lcdui.Alert(null, text, null, null);
        alert.setTimeout(timeout > 0 ? timeout : javax.microedition.lcdui.Alert.FOREVER);
        display.setCurrent(alert);
    }

    // Opens the link named by the jar's MIDlet-Link attribute; when the phone can only do that
    // once the MIDlet has ended, the MIDlet ends.
    static void openExternal() {
        try {
            String url = instance.getAppProperty("MIDlet-Link");
            if (url != null && instance.platformRequest(url)) {
                instance.destroyApp(true);
            }
        } catch (Exception e) {
        }
    }
}
