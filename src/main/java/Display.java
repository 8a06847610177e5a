/*
 * Key presses arrive on the platform's event thread, are translated to game codes and queued in
 * keys. The tick thread wakes about every 50 ms, applies any pending screen switch under the same
 * lock, gives the active screen its keys and the elapsed time, then paints it with the soft-key
 * bar on top. Messages from post wait in their own queue until the pump thread takes them one at a
 * time. The record helpers keep one byte array per record store name.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The game's one Canvas. Its tick thread switches to the screen asked for by setCurrent, runs and
 * paints that screen and draws the soft-key bar; one worker thread hands posted messages to
 * GameFlow in order, since handleMessage may block until the tick thread switches screens.
 */
public final class Display extends wlGameCanvas implements Runnable {
    public static Display instance;
    public static ScreenBase activeScreen;
    /** Holds the soft-key labels of the active screen. */
    public static ScreenBase commandBar = new ScreenBase();

    /**
     * Written by setCurrent and read by the tick thread, both under the keys lock; a null
     * pendingScreen leaves no active screen, so the tick paints nothing.
     */
    private static ScreenBase pendingScreen;
    private static boolean switchPending;
    private static GameFlow flow;
    private static GameMidlet midlet;
    /**
     * Each element is an Object[] of the Integer id and the sender; the vector is also the monitor
     * that the pump thread waits on.
     */
    private static Vector messages = new Vector();
    /**
     * A positive code is a press and the negated code is the release of the same key.
     */
    private static Vector keys = new Vector();
    /** The keys one tick hands on; kept, so that a tick allocates nothing. */
    private static Vector pressed = new Vector();

    Display(GameMidlet owner, GameFlow listener) {
        super(false);
        instance = this;
        midlet = owner;
        flow = listener;
    }

    final void start() {
        new Thread(this).start();
        new Thread() {
            public void run() {
                pump();
            }
        }.start();
    }

    public static void setCurrent(ScreenBase screen) {
        synchronized (keys) {
            // Only the last call before a tick counts, and a screen replaced here before any tick
            // gets no onShow.
            pendingScreen = screen;
            switchPending = true;
        }
    }

    public static ScreenBase getCurrent() {
        return activeScreen;
    }

    /** Queues message id for GameFlow.handleMessage. */
    public static void post(int id, Object sender) {
        synchronized (messages) {
            messages.addElement(new Object[] { new Integer(id), sender });
            messages.notify();
        }
    }

    private static void pump() {
        while (true) {
            Object[] message;
            synchronized (messages) {
                // Checked again after every wake, since wait can also return on an interrupt while
                // the queue is still empty.
                while (messages.isEmpty()) {
                    try {
                        messages.wait();
                    } catch (InterruptedException e) {
                    }
                }
                message = (Object[]) messages.elementAt(0);
                messages.removeElementAt(0);
            }
            // Runs outside the lock, so post never waits for handleMessage, even while it blocks.
            flow.handleMessage(((Integer) message[0]).intValue(), message[1]);
        }
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (true) {
            ScreenBase screen;
            pressed.removeAllElements();
            synchronized (keys) {
                if (switchPending) {
                    switchPending = false;
                    // Keys queued for the old screen are dropped and never reach the new one.
                    keys.removeAllElements();
                    activeScreen = pendingScreen;
                    if (activeScreen != null) {
                        // The soft-key labels are copied from the new screen once, when the switch
                        // is applied.
                        commandBar.labels[0] = activeScreen.labels[0];
                        commandBar.labels[1] = activeScreen.labels[1];
                        activeScreen.onShow();
                    }
                }
                screen = activeScreen;
                // Up to and with the next press: a tick sees every press, however short
                while (!keys.isEmpty()) {
                    Integer key = (Integer) keys.elementAt(0);
                    keys.removeElementAt(0);
                    pressed.addElement(key);
                    // Example: with the queue [-3, +3, -3, +7], this tick takes -3 and +3, and the
                    // next tick takes -3 and +7.
                    if (key.intValue() > 0) {
                        break;
                    }
                }
            }
            long now = System.currentTimeMillis();
            if (screen != null) {
                // Keys reach the screen on this thread, between two ticks
                for (int i = 0; i < pressed.size(); i++) {
                    int code = ((Integer) pressed.elementAt(i)).intValue();
                    if (code > 0) {
                        screen.onKeyPressed(code);
                    } else {
                        screen.onKeyReleased(-code);
                    }
                }
                // The elapsed time runs from the previous tick's start, so it is about 50 ms when
                // ticks keep pace.
                screen.update((int) (now - last));
                Graphics g = getGraphics();
                screen.paint(g);
                drawCommandBar(g);
                flushGraphics();
            }
            last = now;
            try {
                // Example: a tick whose work took 20 ms sleeps 30 ms, and one that took 45 ms
                // sleeps the 10 ms floor.
                Thread.sleep(Math.max(10, 50 - (System.currentTimeMillis() - now)));
            } catch (InterruptedException e) {
            }
        }
    }

    private void drawCommandBar(Graphics g) {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        // Resets the clip, because the screen's paint may have narrowed it.
        g.setClip(0, 0, ScreenBase.screenWidth, ScreenBase.screenHeight);
        g.setFont(font);
        for (int slot = 0; slot < 2; slot++) {
            String label = commandBar.labels[slot];
            if (label == null) {
                continue;
            }
            int x = slot == 0 ? 2 : ScreenBase.screenWidth - 2;
            int anchor = Graphics.BOTTOM | (slot == 0 ? Graphics.LEFT : Graphics.RIGHT);
            int y = ScreenBase.screenHeight - 1;
            // Outlined so the label reads on any background
            g.setColor(0);
            g.drawString(label, x - 1, y, anchor);
            g.drawString(label, x + 1, y, anchor);
            g.drawString(label, x, y - 1, anchor);
            g.drawString(label, x, y + 1, anchor);
            g.setColor(0xFFFFFF);
            g.drawString(label, x, y, anchor);
        }
    }

    /** The phone's keys as the game's codes: 1-4 arrows, 5/6 soft keys, 7 fire, 10-19 digits, 20 '*', 21 '#'. */
    private int translate(int keyCode) {
        // Digits are tested before game actions, so a digit key that also maps to a game action
        // still yields its digit code.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return keyCode - KEY_NUM0 + 10;
        }
        switch (keyCode) {
        case KEY_STAR:
            return 20;
        case KEY_POUND:
            return 21;
        case -6:
            return 5;
        case -7:
            return 6;
        }
        switch (getGameAction(keyCode)) {
        case Canvas.UP:
            return 1;
        case Canvas.DOWN:
            return 2;
        case Canvas.LEFT:
            return 3;
        case Canvas.RIGHT:
            return 4;
        case Canvas.FIRE:
            return 7;
        }
        // Code 0 is dropped by queueKey, so an unmapped key reaches no screen.
        return 0;
    }

    protected void keyPressed(int keyCode) {
        super.keyPressed(keyCode);
        queueKey(translate(keyCode));
    }

    protected void keyReleased(int keyCode) {
        super.keyReleased(keyCode);
        queueKey(-translate(keyCode));
    }

    private static void queueKey(int code) {
        if (code != 0) {
            synchronized (keys) {
                keys.addElement(new Integer(code));
            }
        }
    }

    public static void quit() {
        // Gives GameFlow the same lifecycle call that destroyApp makes before the MIDlet ends.
        flow.handleLifecycle(4);
        midlet.notifyDestroyed();
    }

    /** Each key is a record store of its own holding one record. Throws when there is none. */
    public static byte[] readRecord(String name) throws Exception {
        // Passing false means the store is not created, so a missing name throws; the finally
        // block closes the store even when getRecord throws.
        RecordStore store = RecordStore.openRecordStore(name, false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    public static void writeRecord(byte[] data, String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            // The first write adds the record, which gets id 1 in a new store; later writes
            // overwrite record 1, which is where readRecord looks.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } finally {
            store.closeRecordStore();
        }
    }

    public static void deleteRecord(String name) {
        try {
            // Any error is ignored, so deleting a name with no store does nothing.
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }
}
