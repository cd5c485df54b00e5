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
        game.processRepaint();
    }
	
    
    @Override
    public void pauseApp() {
        GameCanvas.requestRepaint();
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
}
