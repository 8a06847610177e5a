import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class wlGameCanvas extends FullCanvas
{
    /**
     * Each flag is 1 shifted by the MIDP game action code. For example, FIRE 8 gives 256 and
     * GAME_D 12 gives 4096.
     */
    public static final int UP_PRESSED    = 1 << Canvas.UP;
    public static final int DOWN_PRESSED  = 1 << Canvas.DOWN;
    public static final int LEFT_PRESSED  = 1 << Canvas.LEFT;
    public static final int RIGHT_PRESSED = 1 << Canvas.RIGHT;
    public static final int FIRE_PRESSED  = 1 << Canvas.FIRE;

    public static final int GAME_A_PRESSED = 1 << Canvas.GAME_A;
    public static final int GAME_B_PRESSED = 1 << Canvas.GAME_B;
    public static final int GAME_C_PRESSED = 1 << Canvas.GAME_C;
    public static final int GAME_D_PRESSED = 1 << Canvas.GAME_D;

    private int keyStates;        // Currently pressed keys
    private int releasedKeys;     // Keys to remove from keystates at next poll

    // The off-screen buffer that paint copies to the screen
    private Image bufferedImage;
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;
    private boolean setClip;

    protected wlGameCanvas(boolean suppressKeyEvents) {
        int width = getWidth();
        int height = getHeight();
        // The buffer size is fixed at construction, and suppressKeyEvents is not used.
        bufferedImage = Image.createImage(width, height);
    }

     protected Graphics getGraphics() {
        return bufferedImage.getGraphics();
     }

    /**
     * Obtains the state of the keys in the form of a bitmask created 
     * with the constants defined in this class
     */
    public synchronized int getKeyStates() {
        // A press and release between two polls is still reported once, then dropped. The key
        // events come on another thread, so these methods share the canvas' lock.
        int states = keyStates;

        // Released keys are cleared only after they have been reported once
        keyStates = keyStates & ~releasedKeys;
        releasedKeys = 0;
        return states;
    }

    public void paint(Graphics g) {
        if (this.setClip) {
            g.clipRect(this.clipX, this.clipY, this.clipWidth, this.clipHeight);

            // The clip applies to one paint only
            setClip = false;
        }
        // Anchor 20 is TOP|LEFT.
        g.drawImage(this.bufferedImage, 0, 0, 20);
    }

    /**
     * Copies the given area of the back buffer to the screen.
     * Especifica a area que precisa atualizar no desenho
     */
    public void flushGraphics(int x, int y, int width, int height) {
        // Restrict the next paint to the indicated region
        setClip = true;
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;

        repaint();
        
        // Returns only after paint has run, so the buffer can be redrawn at once.
        serviceRepaints();
    }

    /**
     * Flushes the entire buffer
     */
    public void flushGraphics() {
        repaint();

        serviceRepaints();

    }

    /**
     * @return Whether to report the key press to Canvas
     */
    protected synchronized boolean handleKeyPressed(int keyCode, int gameAction) {
        // Action 0 means the key has no game action, so it is ignored.
        if (gameAction != 0) {
            int bit = 1 << gameAction;
            keyStates = keyStates | bit;


            // Cancel a pending release of this key
            releasedKeys = releasedKeys & ~bit;
        }
        // Never asks for the key to be passed on.
        return false;
    }

    protected synchronized void keyPressed(int keyCode) {
        int gameAction = getGameAction(keyCode);
        if (gameAction != 0) {
            int bit = 1 << gameAction;
            keyStates = keyStates | bit;

            // A re-press before the next poll cancels the pending release, so the key stays down.
            releasedKeys = releasedKeys & ~bit;
        }
    }

    /**
     * FullCanvas is always full screen, so there is nothing to switch.
     */
    public void setFullScreenMode(boolean Full) {
    }

    /**
     * The key stays set until the next getKeyStates has reported it.
     */
    protected synchronized void keyReleased(int keyCode) {
        int gameAction = getGameAction(keyCode);
        if (gameAction != 0) {
            releasedKeys = releasedKeys | 1 << gameAction;
        }
    }

}
