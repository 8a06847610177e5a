import javax.microedition.lcdui.Graphics;

public class ScreenBase
{
    public static int screenWidth = 240;
    public static int screenHeight = 320;

    public String[] labels = new String[2];
    public int selectedIndex = 1;

    public final void setLabel(String label, int slot) {
        // Nothing to do while there is no command bar
        if (Display.commandBar == null) {
            return;
        }

        // Labels are kept per screen in slot 0 or 1. The bar shows them only for the active
        // screen.
        this.labels[slot] = label;

        // Update the command bar if this screen is shown
        if (this == Display.activeScreen) {
            Display.commandBar.setLabel(label, slot);
        }
    }

    public final void setSelectedIndex(int index) {
        // Nothing to do while there is no command bar
        if (Display.commandBar == null) {
            return;
        }

        // The index is stored even when inactive, and the bar gets it only if this screen is
        // shown.
        selectedIndex = index;

        if (this == Display.activeScreen) {
            Display.commandBar.selectedIndex = index;
        }
    }

    public void paint(Graphics g) {
    }

    public void onKeyPressed(int keyCode) {
    }

    public void onKeyReleased(int keyCode) {
    }

    public void onInput(int type, int value, char ch) {
    }

    public void onShow() {
    }

    public void update(int command) {
    }

    
}
