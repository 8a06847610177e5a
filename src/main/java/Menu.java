import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A titled list of items under the logo. Choosing an item posts its message to the listener, or
 * opens the menu it names; the two soft keys run the commands set with addCommand.
 */
public final class Menu extends ScreenBase {
    public static int headerId = -1;
    public static int footerId = -1;
    private static GameFlow listener;

    /**
     * Per menu id: the title string, the menu that Back opens (-1 for no Back), then for each item
     * its string, the message it posts and the menu it opens (-1 for none).
     */
    private static final short[][] menus = new short[][] {
            { 4, -1, 5, 23, -1, 6, 16, -1, 7, -1, 1, 8, 27, -1, 9, -1, 5, 11, 10, -1 },
            { 7, 0, 12, 2, -1 },
            { 16, 0, 17, 15, -1, 18, -1, 0 },
            { 19, -1, 17, 6, -1, 18, 7, -1 },
            null,
            { 9, 0, 26, -1, 0 },
            { 20, -1, 21, 25, -1, 22, 24, -1 },
            null,
            { 23, 0, 24, 17, -1, 25, 18, -1, 27, 19, -1 } };

    public int selection;
    public int itemWidth = screenWidth - 16;
    private String title;
    private int count;
    private int top;
    private MenuItem[] items = new MenuItem[8];
    private String[] texts = new String[8];
    private int[] messages = new int[8];
    private int[] targets = new int[8];
    private int[] values = new int[8];
    private boolean[] disabled = new boolean[8];
    private int[][] commands = new int[2][];

    public Menu(String title, int id) {
        this.title = title;
    }

    public static void setListener(GameFlow flow) {
        listener = flow;
    }

    public static Menu create(int id) {
        short[] menu = menus[id];
        Menu created = new Menu(ResourceCache.getString(menu[0]), id);
        created.addCommand(0, ResourceCache.getString(0), -1, -1);
        if (menu[1] >= 0) {
            created.addCommand(1, ResourceCache.getString(2), -1, menu[1]);
        }
        for (int i = 2; i < menu.length; i += 3) {
            created.addItem(new MenuItem(ResourceCache.getString(menu[i]), created.itemWidth, 3), menu[i + 1]);
            created.texts[created.count - 1] = ResourceCache.getString(menu[i]);
            created.targets[created.count - 1] = menu[i + 2];
        }
        listener.populateMenu(created, id);
        return created;
    }

    /** Slot 0 is the left soft key, 1 the right. A command posts message (if >= 0), then opens menu target (if >= 0); with neither it chooses the selected item. */
    public void addCommand(int slot, String label, int message, int target) {
        commands[slot] = new int[] { message, target };
        setLabel(label, slot);
    }

    public void addItem(MenuItem item, int message) {
        items[count] = item;
        messages[count] = message;
        targets[count] = -1;
        values[count] = -1;
        count++;
    }

    public void setSelected(int index) {
        selection = index;
        if (disabled[index]) {
            move(1);
        }
    }

    public int getValue(int item) {
        return values[item];
    }

    /** Makes the item an on/off option showing value. */
    public void setOption(int item, int value) {
        values[item] = value;
        setText(item, texts[item]);
    }

    public void setText(int item, String text) {
        texts[item] = text;
        if (values[item] >= 0) {
            text = text + ": " + ResourceCache.getString(values[item] == 1 ? 13 : 15);
        }
        items[item] = new MenuItem(text, itemWidth, 3);
    }

    public void disableItem(int item) {
        disabled[item] = true;
        if (selection == item) {
            move(1);
        }
    }

    /** Steps the selection, wrapping at both ends and skipping disabled items. */
    private void move(int step) {
        for (int i = 0; i < count; i++) {
            selection = (selection + step + count) % count;
            if (!disabled[selection]) {
                return;
            }
        }
    }

    private void choose() {
        if (disabled[selection]) {
            return;
        }
        if (values[selection] >= 0) {
            values[selection] = 1 - values[selection];
            setText(selection, texts[selection]);
        }
        if (messages[selection] >= 0 || targets[selection] >= 0) {
            act(messages[selection], targets[selection]);
        } else if (commands[0] != null) {
            // An item that names nothing takes the left command, as in the language list
            act(commands[0][0], commands[0][1]);
        }
    }

    private void run(int slot) {
        int[] command = commands[slot];
        if (command == null) {
            return;
        }
        if (command[0] < 0 && command[1] < 0) {
            choose();
            return;
        }
        act(command[0], command[1]);
    }

    private void act(int message, int target) {
        if (target >= 0) {
            Display.setCurrent(create(target));
        }
        if (message >= 0) {
            Display.post(message, this);
        }
    }

    public void onKeyPressed(int key) {
        if (key == 1 || key == 12) {
            move(-1);
        } else if (key == 2 || key == 18) {
            move(1);
        } else if (key == 7 || key == 15) {
            choose();
        } else if (key == 5) {
            run(0);
        } else if (key == 6) {
            run(1);
        }
    }

    public void paint(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        listener.paintOverlay(g, 0);
        short[] logo = ResourceCache.frames[216];
        int y = 8 + (logo == null ? 0 : logo[3] - logo[5]);
        Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        g.setFont(font);
        g.setColor(0xFFD040);
        g.drawString(title, screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
        y += font.getHeight() + 6;
        // Rows that fit above the soft-key bar; the list scrolls to keep the selection in view
        int bottom = screenHeight - font.getHeight() - 4;
        int rows = 0;
        for (int height = 0; rows < count && height + items[rows].height <= bottom - y; rows++) {
            height += items[rows].height + 4;
        }
        if (selection < top) {
            top = selection;
        } else if (selection >= top + rows) {
            top = selection - rows + 1;
        }
        if (top > 0) {
            ResourceCache.drawFrame(screenWidth >> 1, y - 4, headerId, g);
        }
        for (int i = top; i < count && i < top + rows; i++) {
            g.setColor(disabled[i] ? 0x404040 : i == selection ? 0xFFFFFF : 0x909090);
            items[i].draw(g, screenWidth - items[i].width >> 1, y);
            y += items[i].height + 4;
        }
        if (top + rows < count) {
            ResourceCache.drawFrame(screenWidth >> 1, y, footerId, g);
        }
    }
}
