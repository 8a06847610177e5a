import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Menu, HUD and level-loading code. Positions named "Pixel", "Track" or "lineCount" are fixed
 * point with 8 fractional bits, and one map cell is 24 pixels. For example, cell 3 is 3*24 = 72
 * px, stored as 72 << 8 = 18432.
 */
public final class Game extends ScreenBase {
    public static byte mode;
    public static byte defaultState;
    public static int animTimer;
    private static boolean alarmed;
    private static boolean blankScreen;
    private static boolean exitPending;
    public static boolean debugMode;
    public static int activeSlot;
    private static boolean cancelled;
    private static byte savedStage;
    private static byte difficulty3;
    private static byte savedPhase;
    private static boolean dirty2;
    private static byte defaultLevel;
    private static byte[] cellX;
    private static byte[] cellY;
    private static byte[] dirIndex;
    private static boolean[] blinkOn;
    private static boolean[] activeFlags;
    private static byte[] markerStates;
    private static int maxTicks;
    private static int bestScore;
    private static boolean active2;
    public static boolean[] flags;
    private static boolean[] visible;
    private static boolean[] dirty;
    private static final short[][] arrowFrames;
    private static final short[][] arrowFramesAlt;
    private static byte[] guardIndex;
    private static byte[] guardTarget;
    private static boolean[] gotFlag;
    public static int counter;
    private static int[] lives;
    private static int[] cellWidth;
    private static int[] attackTimer;
    private static int[] anchors;
    private static byte comboIndex;
    private static final byte[] comboSequence;
    public static int stepCount;
    public static boolean idle;
    private static boolean autoScroll;
    private static int rowOffset;
    private static final short[] digitFrames;
    private static final short[] menuIconFrames;
    private static final int[] frameIndices;
    private static final int[] itemCosts;
    private static final byte[] itemIndexMap;
    private static final int[] itemIdsB;
    private static final byte[] itemIndexMapB;
    public static int[] cursorPos;
    public static int[] cursorPixel;
    public static byte[] cursorState;
    private static int[] counts;
    private static final int[] hudPositions;
    private static int maxItemHeight;
    public static byte activeSide;
    private static MenuItem unknownItem;
    public static MenuItem currentPage;
    public static MenuItem headerItem;
    public static MenuItem[] cellHandles;
    public static MenuItem[] itemsB;
    public static int lineCount;
    public static byte[][] tileMap;
    private static byte[][] cellFlags;
    private static int gridKind;
    private static byte[][] gridAux;
    private static byte mapWidth;
    private static byte mapHeight;
    private static byte endState;
    public static byte difficulty;
    private static byte[] flags2;
    private static int[] itemTimes;
    private static int[] lastItemIdx;
    private static byte countA;
    private static byte countB;
    private static byte countC;
    public static int currentIndex;
    public static int levelIndex;
    private static byte patternId;
    private static short[] patternCells;
    private static final short[][] patterns;
    private static int dataLength;
    private static byte[] tileFlags;
    private static byte[] overrideX;
    private static byte[] overrideY;
    private static byte[] overrideIds;
    private static int overrideCount;
    public static Graphics screenGraphics;
    private static final short[] arrowIcons;
    private static byte prevState;
    private static int cameraLagY;
    private static boolean bossAlert;
    private static boolean alertShown;
    private static int nextStage;
    private static int stageTicks;
    private static int extraCount;
    public static int pauseTimer;
    public static boolean pauseRequested;
    private static byte endPhase;
    public static int bonusCount;
    public static int hiScore;
    public static int bestLines;
    private static int cameraTrackX;
    private static int cameraTrackY;
    private static boolean levelCleared;
    private static boolean hintShown;
    private static int hintTicks;
    private static int hintIndex;
    private static boolean firstPlay;
    private static boolean tutorialDone;
    private static boolean secretFound;

    /**
     * Draws the scrolling item list for activeSide: side 0 uses the
     * frameIndices/itemIndexMap/cellHandles tables and side 1 uses the B tables. MenuItem rows are
     * built on first draw and then cached in the array.
     */
    private static void drawMenu(final Graphics g) {
        int[] currentFrames = Game.frameIndices;
        byte[] currentIndexMap = Game.itemIndexMap;
        MenuItem[] currentItems = Game.cellHandles;
        if (Game.activeSide == 1) {
            currentFrames = Game.itemIdsB;
            currentIndexMap = Game.itemIndexMapB;
            currentItems = Game.itemsB;
        }
        g.setClip(0, 0, ScreenBase.screenWidth, ScreenBase.screenHeight);
        drawBackdrop(g, ScreenBase.screenWidth >> 1, ScreenBase.screenHeight >> 1, 0, 0);
        // On side 1, only the backdrop is drawn while pauseTimer is positive.
        if (Game.activeSide == 1 && Game.pauseTimer > 0) {
            return;
        }
        g.getFont();
        g.setColor(16777215);
        // Every row gets the height of the tallest row, so the scroll maths below can treat the
        // list as uniform rows.
        Game.maxItemHeight = 0;
        for (int i = 0; i < currentItems.length; ++i) {
            if (currentItems[i] == null) {
                if (Game.activeSide == 1) {
                    currentItems[i] = new MenuItem(ResourceCache.getString(currentFrames[i]), 172, 2);
                }
                else {
                    currentItems[i] = new MenuItem(ResourceCache.getString(currentFrames[i]), 150, 2);
                }
            }
            if (Game.maxItemHeight < currentItems[i].height) {
                Game.maxItemHeight = currentItems[i].height;
            }
        }
        if (Game.headerItem != null) {
            Game.headerItem.draw(g, 8, 0);
        }
        // This centres a 180-pixel column; the subtraction binds before the shift. On a 240-pixel
        // screen, itemLeft = 30.
        final int itemLeft = ScreenBase.screenWidth - 180 >> 1;
        final int menuPos = Game.cursorPixel[Game.activeSide] >> 8;
        int barHeight = 0;
        if (Game.headerItem != null) {
            barHeight += Game.headerItem.height + 6;
        }
        // The list viewport is the side's HUD limit minus the header band, including its 6-pixel
        // gap.
        final int itemMaxHeight = Game.hudPositions[Game.activeSide] - barHeight;
        if (Game.activeSide == 1 && Game.currentPage == null) {
            Game.currentPage = new MenuItem(ResourceCache.getString(30), ScreenBase.screenWidth - 16, 2);
        }
        int bActiveMenuTop = 0;
        int bActiveMenuBottom = 0;
        int activeMenuTop = 0;
        final int activeMenuHeight = currentFrames.length * Game.maxItemHeight;
        if (Game.activeSide == 0) {
            if (activeMenuHeight > itemMaxHeight) {
                // Keeps the cursor row mid-viewport, clamped to [0, total - viewport]. With 18
                // rows of 20 px (360), a 200 px viewport and menuPos 100, top = 100 - 100 + 10 =
                // 10.
                final int top = menuPos - (itemMaxHeight >> 1) + (Game.maxItemHeight >> 1);
                if (top < 0) {
                    activeMenuTop = 0;
                }
                else if (top >= activeMenuHeight - itemMaxHeight) {
                    activeMenuTop = activeMenuHeight - itemMaxHeight;
                }
                else {
                    activeMenuTop = top;
                }
            }
        }
        else {
            // On side 1, a text page sits above the list and scrolls with lineCount. The list
            // follows the cursor only once the text is scrolled exactly past (top2 == 0);
            // otherwise the list offset is tied to the text scroll.
            g.setClip(0, barHeight, ScreenBase.screenWidth, itemMaxHeight);
            Game.currentPage.draw(g, 8, barHeight - (Game.lineCount >> 8));
            final int top2 = (Game.lineCount >> 8) - (Game.currentPage.height + 2);
            if (top2 == 0 && activeMenuHeight > itemMaxHeight) {
                final int top = menuPos - (itemMaxHeight >> 1) + (Game.maxItemHeight >> 1);
                if (top < 0) {
                    activeMenuTop = 0;
                }
                else if (top >= activeMenuHeight - itemMaxHeight) {
                    activeMenuTop = activeMenuHeight - itemMaxHeight;
                }
                else {
                    activeMenuTop = top;
                }
            }
            else {
                activeMenuTop = top2;
            }
            if (Game.lineCount > 0) {
                bActiveMenuTop = 1;
            }
        }
        final int cursorY = barHeight + menuPos - activeMenuTop;
        drawAnimation(itemLeft - 6, cursorY + (Game.maxItemHeight >> 1) + 12, Game.arrowIcons, 100, 1, g, true);
        drawAnimation(itemLeft + 180 + 6, cursorY + (Game.maxItemHeight >> 1) + 12, Game.arrowIcons, 100, 123, g, true);
        // itemTop is each row's y relative to the viewport top. A negative start means rows are
        // hidden above, which shows the up indicator.
        int itemTop = -activeMenuTop;
        if (Game.activeSide == 0 && itemTop < 0) {
            bActiveMenuTop = 1;
        }
        for (int i2 = 0; i2 < currentFrames.length; ++i2, itemTop += Game.maxItemHeight) {
            // Rows up to one row outside the viewport are still drawn so partly visible rows
            // appear at both edges.
            if (itemTop >= -Game.maxItemHeight && itemTop <= itemMaxHeight) {
                final int y = barHeight + itemTop;
                g.setClip(itemLeft, barHeight, 180, itemMaxHeight);
                for (int qx = itemLeft; qx < itemLeft + 180; qx += ResourceCache.getFrameValue(323, 2)) {
                    ResourceCache.drawFrame(qx, y, 323, g);
                }
                ResourceCache.drawFrame(itemLeft, y, 322, g);
                ResourceCache.drawFrame(itemLeft + 180, y, 324, g);
                if (Game.activeSide == 0) {
                    ResourceCache.drawFrame(itemLeft + 180 - 8, y, 324, g);
                    ResourceCache.drawFrame(itemLeft + 180 - 8, y, 322, g);
                    ResourceCache.drawFrame(itemLeft + 180 - 8 - 14, y, 324, g);
                    ResourceCache.drawFrame(itemLeft + 180 - 8 - 14, y, 322, g);
                }
                // First pass draws the row dimmed, second pass redraws it bright inside the cursor band.
                for (int j = 0; j < 2; ++j) {
                    if (j == 0) {
                        g.setColor(10526880);
                        g.setClip(itemLeft, barHeight, 180, itemMaxHeight);
                    }
                    else {
                        // The bright pass is skipped for rows more than one row away from the
                        // cursor, since their clip would not overlap the cursor band.
                        if (y < cursorY - Game.maxItemHeight || y > cursorY + Game.maxItemHeight) {
                            continue;
                        }
                        g.setColor(16777215);
                        // The bright clip is cut at the viewport bottom so the highlight never
                        // spills below the list.
                        if (cursorY + Game.maxItemHeight > barHeight + itemMaxHeight) {
                            g.setClip(itemLeft, cursorY, 180, barHeight + itemMaxHeight - cursorY);
                        }
                        else {
                            g.setClip(itemLeft, cursorY, 180, Game.maxItemHeight);
                        }
                    }
                    // Bit 7 of a flags2 byte makes the byte negative. Masking with 0xFFFFFF80
                    // after sign extension therefore tests that bit, and a row without it is drawn
                    // as the "???" item.
                    if ((Game.flags2[currentIndexMap[i2]] & 0xFFFFFF80) != 0x0) {
                        currentItems[i2].draw(g, itemLeft + 4, y);
                    }
                    else if (Game.cursorState[Game.activeSide] == 1 && Game.lastItemIdx[Game.activeSide] == i2) {
                        final int n = Game.counts[Game.activeSide] % 600;
                        if (n > 200) {
                            currentItems[i2].draw(g, itemLeft + 4, y);
                        }
                    }
                    else {
                        Game.unknownItem.draw(g, itemLeft + 4, y);
                    }
                }
                int num2 = -1;
                // Bit 0x20 shows icon 169 and bit 0x40 shows icon 171; these are the same icons
                // the HUD counters use.
                if ((Game.flags2[currentIndexMap[i2]] & 0x20) != 0x0) {
                    num2 = 169;
                }
                else if ((Game.flags2[currentIndexMap[i2]] & 0x40) != 0x0) {
                    num2 = 171;
                }
                g.setClip(itemLeft, barHeight, 180, itemMaxHeight);
                if (num2 >= 0) {
                    drawSprite(itemLeft + 180 - 8 - 7, y + (Game.maxItemHeight >> 1), num2, g);
                }
                // The rating icon appears only on side 0, for rows with a cost, a recorded time
                // (100000 means none) and bit 7 set.
                if (Game.activeSide == 0 && Game.itemCosts[i2] >= 0 && Game.itemTimes[currentIndexMap[i2]] < 100000 && (Game.flags2[currentIndexMap[i2]] & 0xFFFFFF80) != 0x0) {
                    final int v = ratingFor(i2);
                    drawSprite(itemLeft + 180 - 4, y + (Game.maxItemHeight >> 1), Game.menuIconFrames[v], g);
                }
            }
        }
        if (itemTop > itemMaxHeight) {
            bActiveMenuBottom = 1;
        }
        g.setClip(0, 0, ScreenBase.screenWidth, ScreenBase.screenHeight);
        if (bActiveMenuTop == 1) {
            drawSprite(ScreenBase.screenWidth >> 1, barHeight - 3, 213, g);
        }
        if (bActiveMenuBottom == 1) {
            drawSprite(ScreenBase.screenWidth >> 1, barHeight + itemMaxHeight + 2, 214, g);
        }
    }

    // Draws an icon followed by "value/max", centred on x.
    private static void drawPair(final int x, final int y, final int icon, final int value, final int max, final Graphics g) {
        final int digitWidth = ResourceCache.getFrameValue(352, 2);
        int glyphs = 3;
        if (value > 9) {
            ++glyphs;
        }
        if (max > 9) {
            ++glyphs;
        }
        final int iconWidth = ResourceCache.getFrameValue(icon, 2);
        final int totalWidth = digitWidth * glyphs + iconWidth + 1;
        final int left = x - (totalWidth >> 1) + (iconWidth >> 1);
        drawSprite(left, y, icon, g);
        final int afterValue = drawDigits(left + (iconWidth + 1), y, value, g);
        drawSprite(afterValue, y, 353, g);
        drawDigits(afterValue + digitWidth, y, max, g);
    }

    /**
     * Draws n2 at x = n and returns the x just past the last digit. It handles only 0..99: higher
     * or negative values index outside digitFrames.
     */
    private static int drawDigits(int n, final int y, int n2, final Graphics g) {
        final int frameValue = ResourceCache.getFrameValue(352, 2);
        if (n2 > 9) {
            drawSprite(n, y, Game.digitFrames[n2 / 10], g);
            n += frameValue;
            n2 %= 10;
        }
        drawSprite(n, y, Game.digitFrames[n2], g);
        return (n += frameValue);
    }

    private static void drawBackground() {
        final Graphics screenGraphics = Game.screenGraphics;
        screenGraphics.setClip(0, 0, ScreenBase.screenWidth, ScreenBase.screenHeight);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, ScreenBase.screenWidth, ScreenBase.screenHeight);
        // The header text is chosen from activeSide only when headerItem is null. After a side
        // change, the old text stays until headerItem is cleared.
        if (Game.headerItem == null) {
            if (Game.activeSide == 0) {
                Game.headerItem = new MenuItem(ResourceCache.getString(55), ScreenBase.screenWidth - 16, 2);
            }
            else {
                Game.headerItem = new MenuItem(ResourceCache.getString(14), ScreenBase.screenWidth - 16, 2);
            }
        }
        if (Game.activeSide == 0) {
            final int frameWidth = ResourceCache.getFrameValue(321, 2);
            final int frameHeight = ResourceCache.getFrameValue(321, 3);
            // The HUD strip sits 24 px above the 14-pixel bottom margin, with the tile frame
            // vertically centred on it.
            final int y = ScreenBase.screenHeight - 14 - (frameHeight >> 1) - 24;
            for (int i = 0; i < ScreenBase.screenWidth; i += frameWidth) {
                ResourceCache.drawFrame(i, y, 321, screenGraphics);
            }
            ResourceCache.drawFrame(ScreenBase.screenWidth * 1 / 3, y, 325, screenGraphics);
            ResourceCache.drawFrame(ScreenBase.screenWidth * 2 / 3, y, 325, screenGraphics);
            final int baseY = ScreenBase.screenHeight - 14;
            // The counter denominators are fixed here: 4, 20 and 3.
            drawPair(ScreenBase.screenWidth * 1 / 6, baseY - 24, 169, Game.countB, 4, screenGraphics);
            drawPair(ScreenBase.screenWidth * 3 / 6, baseY - 24, 170, Game.countC, 20, screenGraphics);
            drawPair(ScreenBase.screenWidth * 5 / 6, baseY - 24, 171, Game.countA, 3, screenGraphics);
        }
    }

    /**
     * Each key sets bits in animTimer and also advances or resets the key-combo matcher.
     */
    private static void handleMenuKey(final int n) {
        switch (n) {
            case 1:
            case 12: {
                Game.animTimer |= 1;
                break;
            }
            case 2:
            case 18: {
                Game.animTimer |= 2;
                break;
            }
            case 5:
            case 7:
            case 15: {
                // Positions 3, 4 and 7 of comboSequence are key 15, so a 15 typed as part of the
                // combo does not also fire the 0x10 action.
                if (Game.comboIndex != 3 && Game.comboIndex != 4 && Game.comboIndex != 7) {
                    Game.animTimer |= 0x10;
                }
                break;
            }
            case 6: {
                // Before pausing, the item being revealed gets bit 7 so the save records it as
                // shown.
                if (Game.cursorState[Game.activeSide] == 1) {
                    Game.flags2[Game.itemIndexMap[Game.lastItemIdx[Game.activeSide]]] |= 0xFFFFFF80;
                    saveState();
                }
                pauseGame();
                Game.idle = true;
                Display.showMessage(11, null);
                break;
            }
        }
        // Entering the whole key sequence unlocks every item.
        if (Game.comboSequence[Game.comboIndex] == n) {
            ++Game.comboIndex;
            if (Game.comboIndex == Game.comboSequence.length) {
                for (int i = 0; i < Game.flags2.length; ++i) {
                    Game.flags2[i] |= 0xFFFFFF80;
                }
                Game.comboIndex = 0;
            }
        }
        else {
            Game.comboIndex = 0;
        }
    }

    /**
     * endState 0 and 1 each show a dialog, and any other value goes straight to resetState. Only
     * endState 2 skips the message.
     */
    private static void endLevel(final int nextStage) {
        if (Game.endState == 1) {
            showDialog(134, null, -1);
        }
        else if (Game.endState == 0) {
            showDialog(73, null, -1);
        }
        else {
            resetState();
        }
        Game.endPhase = 1;
        Game.nextStage = nextStage;
        // itemTimes keeps the lowest tick count recorded for each item; 100000 acts as "no time
        // yet".
        if (Game.itemTimes[Game.currentIndex] > Game.maxTicks) {
            Game.itemTimes[Game.currentIndex] = Game.maxTicks;
        }
        if (Game.endState != 2 && GameFlow.musicEnabled) {
            Game.hiScore = 58;
            Game.bestLines = 1;
            Display.showMessage(9, null);
        }
        Game.debugMode = false;
        saveState();
    }

    /**
     * On side 0, this marks the item after the cursor as newly revealed and restarts its blink
     * counter, which drawMenu reads.
     */
    private static void resetState() {
        if (Game.activeSide == 0) {
            Game.lastItemIdx[Game.activeSide] = Game.cursorPos[0] + 1;
            Game.cursorState[Game.activeSide] = 1;
            Game.counts[Game.activeSide] = 0;
        }
        else {
            Game.cursorState[Game.activeSide] = 0;
        }
        Game.flags[0] = false;
        Game.flags[1] = false;
        Game.startSlide(false);
    }

    /**
     * Parses a level header and map from array at offset n and returns the offset just past them,
     * so the next reader continues there. Field order: width, height, pattern id, one skipped
     * byte, both start cells, camera cell x/y, three 0/1 switches, active slot (must be 0 or 1),
     * end state, difficulty and grid kind.
     */
    private static int loadLevel(final byte[] array, int n) {
        Game.mapWidth = array[n++];
        Game.mapHeight = array[n++];
        Game.patternId = array[n++];
        Game.patternCells = Game.patterns[Game.patternId];
        ++n;
        Game.cellX[0] = array[n++];
        Game.cellY[0] = array[n++];
        Game.cellX[1] = array[n++];
        Game.cellY[1] = array[n++];
        // Camera cells become fixed-point pixels: cell * 24, shifted left by 8.
        Game.cameraTrackX = array[n++] * 24 << 8;
        Game.cameraTrackY = array[n++] * 24 << 8;
        if (array[n++] == 1) {
            startSlide(true);
        }
        if (array[n++] == 1) {
            Game.autoScroll = true;
            // This uses whatever cameraLagY holds at load time.
            Game.rowOffset = Game.cameraLagY << 8;
        }
        if (array[n++] == 1) {
            Game.blankScreen = true;
        }
        Game.activeSlot = array[n++];
        Game.flags[Game.activeSlot] = true;
        Game.endState = array[n++];
        Game.difficulty = array[n++];
        Game.gridKind = array[n++];
        Game.cellFlags = null;
        Game.tileMap = new byte[Game.mapHeight][Game.mapWidth];
        Game.gridAux = new byte[Game.mapHeight][Game.mapWidth];
        Game.cellFlags = new byte[Game.mapHeight][Game.mapWidth];
        int movable = 0;
        for (int i = 0; i < Game.mapHeight; ++i) {
            for (int j = 0; j < Game.mapWidth; ++j) {
                Game.tileMap[i][j] = array[n++];
                // Raw tile bytes are read unsigned. Values below 8 have no tileFlags entry and
                // never count as movable.
                final int tile = (Game.tileMap[i][j] & 0xFF) - 8;
                if (tile >= 0 && (Game.tileFlags[tile] & 0x28) != 0) {
                    ++movable;
                }
            }
        }
        // Per-cell flags are present in the data only when gridKind > 1; otherwise no bytes are
        // consumed and all flags are 0.
        if (Game.gridKind > 1) {
            for (int i = 0; i < Game.mapHeight; ++i) {
                for (int j = 0; j < Game.mapWidth; ++j) {
                    Game.cellFlags[i][j] = array[n++];
                }
            }
        }
        else {
            for (int i = 0; i < Game.mapHeight; ++i) {
                for (int j = 0; j < Game.mapWidth; ++j) {
                    Game.cellFlags[i][j] = 0;
                }
            }
        }
        // The first pass only counts, so the override arrays are sized exactly. A map with none
        // leaves the previous override arrays in place but sets overrideCount to 0.
        Game.overrideCount = movable;
        if (Game.overrideCount > 0) {
            Game.overrideX = new byte[movable];
            Game.overrideY = new byte[movable];
            Game.overrideIds = new byte[movable];
            int slot = 0;
            // Tiles flagged 0x28 are taken out of the map and kept in the override lists.
            for (byte row = 0; row < Game.mapHeight; ++row) {
                for (byte col = 0; col < Game.mapWidth; ++col) {
                    final int tile = (Game.tileMap[row][col] & 0xFF) - 8;
                    if (tile >= 0 && (Game.tileFlags[tile] & 0x28) != 0) {
                        Game.overrideX[slot] = col;
                        Game.overrideY[slot] = row;
                        Game.overrideIds[slot] = (byte)tile;
                        Game.tileMap[row][col] = 0;
                        ++slot;
                    }
                }
            }
        }
        return n;
    }

    /**
     * Returns the override slot at column n and row n2, or -1. It scans linearly, and the first
     * match wins.
     */
    private static int findSlot(final int n, final int n2) {
        for (int i = 0; i < Game.overrideCount; ++i) {
            if (Game.overrideX[i] == n && Game.overrideY[i] == n2) {
                return i;
            }
        }
        return -1;
    }

    private static int loadTiles(final byte[] array, int n) {
        // The count byte is read unsigned, so up to 255 tile flag entries.
        final int dataLength = array[n++] & 0xFF;
        Game.dataLength = dataLength;
        final int n2 = dataLength;
        Game.tileFlags = new byte[n2];
        for (int i = 0; i < n2; ++i) {
            Game.tileFlags[i] = array[n++];
        }
        return n;
    }

    /**
     * New-game state: every item is hidden and untimed, except the first list-A item and all
     * list-B items, which start visible.
     */
    public static final void resetAll() {
        Game.mode = 0;
        Game.defaultState = 4;
        Game.flags[0] = false;
        Game.flags[1] = false;
        Game.savedStage = 0;
        Game.difficulty3 = 0;
        Game.savedPhase = 0;
        Game.bestScore = 0;
        Game.bonusCount = 0;
        Game.cursorState[0] = 0;
        Game.cursorState[1] = 0;
        Game.cursorPos[0] = 0;
        Game.cursorPos[1] = 0;
        Game.cursorPixel[0] = 0;
        Game.cursorPixel[1] = 0;
        for (int i = 0; i < Game.flags2.length; ++i) {
            Game.flags2[i] = 0;
            Game.itemTimes[i] = 100000;
        }
        Game.flags2[Game.itemIndexMap[0]] |= 0xFFFFFF80;
        for (int j = 0; j < Game.itemIndexMapB.length; ++j) {
            Game.flags2[Game.itemIndexMapB[j]] |= 0xFFFFFF80;
        }
        Game.flags2[3] |= 0x40;
        Game.flags2[6] |= 0x40;
        Game.flags2[10] |= 0x40;
        Game.flags2[4] |= 0x20;
        Game.flags2[7] |= 0x20;
        Game.flags2[11] |= 0x20;
        Game.flags2[12] |= 0x20;
        Game.countA = 0;
        Game.countB = 0;
        Game.countC = 0;
        Game.prevState = 0;
        Game.bossAlert = false;
        Game.alertShown = false;
        Game.levelIndex = -1;
        Game.exitPending = false;
        Game.blankScreen = false;
        Game.stepCount = 0;
        Game.active2 = false;
        Game.stageTicks = 0;
        Game.extraCount = 0;
        Game.pauseTimer = 0;
        Game.pauseRequested = false;
        Game.hintShown = false;
        Game.hintTicks = 0;
        Game.hintIndex = 0;
        Game.firstPlay = true;
        Game.tutorialDone = false;
        Game.secretFound = false;
        Game.levelCleared = false;
    }

    public static final void startLevel(final int level) {
        Game.gameOver = false;
        Game.animTimer = 0;
        Game.maxTicks = 0;
        // Difficulty 0 and 1 both give 4 lives per side; any other value gives 1.
        if (Game.difficulty2 == 0) {
            Game.counter = 4;
        }
        else if (Game.difficulty2 == 1) {
            Game.counter = 4;
        }
        else {
            Game.counter = 1;
        }
        for (int i = 0; i < 2; ++i) {
            Game.dirIndex[i] = 2;
            Game.blinkOn[i] = false;
            Game.activeFlags[i] = false;
            Game.dirty[i] = false;
            Game.visible[i] = true;
            Game.markerStates[i] = Game.defaultLevel;
            Game.lives[i] = Game.counter;
            Game.guardIndex[i] = -1;
            Game.guardTarget[i] = -1;
            Game.gotFlag[i] = false;
            Game.cellWidth[i] = -2;
            Game.attackTimer[i] = -1;
            Game.anchors[i] = -1;
        }
        Game.autoScroll = false;
        Game.fillMode = 0;
        Game.rowOffset = 0;
        Game.cameraMode = 0;
        Game.aiState = 3;
        Game.cameraTracking = false;
        Game.cameraFree = false;
        Game.endPhase = -1;
        Game.iconSet = 124;
        clearUnits();
        Game.pauseActive = false;
        for (int j = 0; j < Game.hasValue.length; ++j) {
            Game.hasValue[j] = false;
        }
        Game.stageTicks = 0;
        Game.reselectPending = true;
        Game.autoPlay = true;
        Game.cameraLowered = false;
        Game.clearFlag = false;
        Game.eventTriggered = false;
        Game.eventShown = false;
        Game.eventDone = false;
        Game.eventPending = false;
        Game.bossAlert = false;
        Game.alertShown = false;
        Game.blankScreen = false;
        Game.active = false;
        for (int k = 0; k < Game.enemySlots.length; ++k) {
            Game.enemySlots[k] = -1;
        }
        Game.gameTimer = 0;
        for (int l = 0; l < Game.queuedSlots.length; ++l) {
            Game.queuedSlots[l] = -1;
        }
        Game.elapsedTicks = 0;
        Game.currentItem = null;
        Game.bonusTimer = -1;
        Game.mode = Game.defaultState;
        Game.nextStage = -1;
        Game.levelCleared = false;
        initTables();
        Game.spawnTimer = 0;
        Game.itemCount = -1;
        Game.spawned = false;
    }

    /**
     * The shared tile table is loaded once, with dataLength -1 meaning not yet loaded. A level is
     * parsed only when the index differs from levelIndex and has a non-negative offset.
     */
    public static final void loadScreen(final int currentIndex) {
        Game.currentIndex = currentIndex;
        Game.alertPending = 3;
        Game.firstFrame = true;
        if (Game.dataLength < 0) {
            ResourceCache.loadObject(96);
            final byte[] array = (byte[])ResourceCache.getObject(96);
            final int n = 0;
            loadTiles(array, n);
            ResourceCache.preload(96);
        }
        if (currentIndex >= 0) {
            final int n2 = Game.levelOffsets[currentIndex];
            if (n2 >= 0 && Game.currentIndex != Game.levelIndex) {
                ResourceCache.loadObject(n2);
                final byte[] array2 = (byte[])ResourceCache.getObject(n2);
                Game.levelIndex = Game.currentIndex;
                initLayout();
                // The section readers must run in this order. Each one starts at the offset the
                // previous one returned.
                readRecords(array2, readEntities(array2, readSection(array2, loadLevel(array2, 0))));
                ResourceCache.preload(n2);
                buildIndexLists();
                final boolean restored = restoreState();
                Game.cameraOffset[0] = Game.cameraTrackX >> 8;
                Game.cameraOffset[1] = Game.cameraTrackY >> 8;
                Game.cameraOffset[2] = Game.cameraOffset[0];
                Game.cameraOffset[3] = Game.cameraOffset[1];
                // A fresh level places both units at their start cells. A restored one keeps the
                // saved positions and only forces a full redraw.
                if (!restored) {
                    runPending();
                    moveCell(Game.cellX[0], Game.cellY[0], 0);
                    moveCell(Game.cellX[1], Game.cellY[1], 1);
                    updatePressurePlates();
                }
                else {
                    Game.fullRedraw = true;
                    for (int i = 0; i < 2; ++i) {
                        Game.cellWidth[i] = -2;
                    }
                }
            }
        }
        // Indexes 32 and 33 load no pattern sprite; 33 is also the index set at class init.
        if (Game.currentIndex != 32 && Game.currentIndex != 33 && Game.patternId >= 0 && Game.spriteIds[Game.patternId] >= 0) {
            ResourceCache.loadObject(Game.spriteIds[Game.patternId]);
        }
    }

    private static void moveCell(final int n, final int n2, final int n3) {
        // Particles are shifted by the move delta before the new position is stored, because the
        // delta is computed from the old position.
        shiftParticles(n3, (n * 24 << 8) - Game.guardX[n3], (n2 * 24 << 8) - Game.guardY[n3]);
        Game.guardX[n3] = n * 24 << 8;
        Game.guardY[n3] = n2 * 24 << 8;
        updateUnit(n3);
        // alertMap row 1 takes the column and row 0 takes the row. Row 4 is updated only when it
        // is already nonzero.
        if (Game.guardIndex[n3] != -1) {
            Game.alertMap[1][Game.guardIndex[n3]] = (byte)n;
            Game.alertMap[0][Game.guardIndex[n3]] = (byte)n2;
            if (Game.alertMap[4][Game.guardIndex[n3]] != 0) {
                Game.alertMap[4][Game.guardIndex[n3]] = Game.dirIndex[n3];
            }
        }
        Game.alertPending = 1;
        Game.fullRedraw = true;
    }

    static {
        Game.mode = 0;
        Game.defaultState = 0;
        Game.animTimer = 0;
        Game.alarmed = false;
        Game.blankScreen = false;
        Game.exitPending = false;
        Game.debugMode = false;
        Game.activeSlot = 0;
        Game.cancelled = false;
        Game.savedStage = 0;
        Game.difficulty3 = 0;
        Game.savedPhase = 0;
        Game.dirty2 = false;
        Game.defaultLevel = 0;
        Game.cellX = new byte[2];
        Game.cellY = new byte[2];
        Game.dirIndex = new byte[2];
        Game.blinkOn = new boolean[2];
        Game.activeFlags = new boolean[2];
        Game.markerStates = new byte[2];
        Game.active2 = false;
        Game.flags = new boolean[2];
        Game.visible = new boolean[2];
        Game.dirty = new boolean[2];
        // Each animation cycles a-b-a-c, so its first frame shows twice per loop.
        arrowFrames = new short[][] { { 63, 64, 63, 65 }, { 60, 61, 60, 62 }, { 54, 55, 54, 56 }, { 57, 58, 57, 59 } };
        arrowFramesAlt = new short[][] { { 141, 142, 141, 143 }, { 135, 136, 135, 137 }, { 132, 133, 132, 134 }, { 138, 139, 138, 140 } };
        Game.guardIndex = new byte[2];
        Game.guardTarget = new byte[2];
        Game.gotFlag = new boolean[2];
        Game.counter = 0;
        Game.lives = new int[2];
        Game.cellWidth = new int[2];
        Game.attackTimer = new int[2];
        Game.anchors = new int[] { -1, -1 };
        comboSequence = new byte[] { 17, 14, 12, 15, 15, 16, 12, 15 };
        Game.stepCount = 0;
        Game.idle = true;
        Game.autoScroll = false;
        digitFrames = new short[] { 352, 343, 344, 345, 346, 347, 348, 349, 350, 351 };
        menuIconFrames = new short[] { 355, 356, 357, 358, 359, 360 };
        // frameIndices, itemCosts and itemIndexMap are parallel by row (18 entries), and itemIdsB
        // and itemIndexMapB are parallel as well (14 entries). A cost of -1 means no rating icon.
        frameIndices = new int[] { 35, 36, 37, 38, 39, 40, 66, 41, 42, 43, 44, 67, 45, 46, 47, 48, 49, 65 };
        itemCosts = new int[] { -1, 86, 95, 123, 100, -1, -1, 270, 102, 144, -1, -1, 232, 120, 285, -1, -1, 850 };
        itemIndexMap = new byte[] { 0, 1, 2, 3, 4, 5, 30, 6, 7, 8, 9, 31, 10, 11, 12, 13, 14, 29 };
        itemIdsB = new int[] { 50, 51, 52, 53, 54, 56, 57, 58, 59, 60, 61, 62, 63, 64 };
        itemIndexMapB = new byte[] { 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28 };
        Game.cursorPos = new int[2];
        Game.cursorPixel = new int[2];
        Game.cursorState = new byte[2];
        Game.counts = new int[2];
        // This is computed at class load from ScreenBase.screenHeight, so the screen size must be
        // known before Game is first used.
        hudPositions = new int[] { ScreenBase.screenHeight - 28 - 24, ScreenBase.screenHeight - (Font.getFont(32, 0, 0).getHeight() + 2) };
        Game.maxItemHeight = -1;
        Game.activeSide = 0;
        Game.unknownItem = new MenuItem("???", 150, 2);
        Game.currentPage = null;
        Game.headerItem = null;
        Game.cellHandles = new MenuItem[Game.frameIndices.length];
        Game.itemsB = new MenuItem[Game.itemIdsB.length];
        Game.lineCount = 0;
        Game.tileMap = null;
        // flags2 and itemTimes are indexed through the index maps, whose values reach 31.
        Game.flags2 = new byte[34];
        Game.itemTimes = new int[34];
        Game.lastItemIdx = new int[2];
        Game.currentIndex = 33;
        Game.levelIndex = -1;
        patterns = new short[][] { { 129, 392, 390, 389, 387, 391, 393, 388 }, { 129 }, { 129, 378, 376, 375, 373, 377, 379, 374 }, { 129, 385, 383, 382, 380, 384, 386, 381 } };
        Game.dataLength = -1;
    }
}
