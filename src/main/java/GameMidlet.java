import javax.microedition.midlet.MIDlet;

/**
 * Joins the canvas and GameFlow. The first start runs GameFlow's start-up on a thread of its own,
 * since it waits for messages that the Display threads deliver.
 */
public final class GameMidlet extends MIDlet {
    private GameFlow flow;

    protected void startApp() {
        if (flow != null) {
            flow.handleLifecycle(3);
            return;
        }
        flow = new GameFlow();
        // The menus that come before the start-up thread's own setListener need it too
        Menu.setListener(flow);
        Display display = new Display(this, flow);
        // Game and ProgressPanel read the size when their classes load
        ScreenBase.screenWidth = display.getWidth();
        ScreenBase.screenHeight = display.getHeight();
        javax.microedition.lcdui.Display.getDisplay(this).setCurrent(display);
        ResourceCache.initTables();
        display.start();
        new Thread() {
            public void run() {
                flow.handleLifecycle(1);
            }
        }.start();
    }

    protected void pauseApp() {
        flow.handleLifecycle(2);
    }

    protected void destroyApp(boolean unconditional) {
        flow.handleLifecycle(4);
    }
}
