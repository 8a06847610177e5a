import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class Game extends ScreenBase {
    public static byte mode = 0;
    public static byte defaultState = 0;
    public static int animTimer = 0;
    private static int viewHeight = screenHeight - 0;
    private static boolean redrawPending;
    private static boolean alarmed = false;
    private static int[] cameraOffset = new int[4];
    private static boolean firstFrame = true;
    private static boolean blankScreen = false;
    public static boolean debugMode = false;
    private static int[] cellTiles = new int[15];
    private static boolean dirty2 = false;
    private static byte savedSettingA = 0;
    private static byte difficulty3 = 0;
    private static byte savedSettingB = 0;
    private static boolean cancelled = false;
    private static byte defaultLevel = 0;
    private static byte[] cellX = new byte[2];
    private static byte[] cellY = new byte[2];
    /**
     * Per-unit state: every two-slot array is indexed by unit 0 or 1.
     */
    private static int[] guardX = new int[2];
    private static int[] guardY = new int[2];
    private static int[] angle = new int[2];
    private static int[] guardTileY = new int[2];
    private static byte[] guardHomeX = new byte[2];
    private static byte[] guardHomeY = new byte[2];
    private static byte[] dirIndex = new byte[2];
    private static boolean[] activeFlags = new boolean[2];
    private static int[] animTick = new int[2];
    private static byte[] markerStates = new byte[2];
    private static int bestScore;
    private static boolean active2;
    private static boolean[] visible = new boolean[2];
    private static final short[][] arrowFrames = {{63, 64, 63, 65}, {60, 61, 60, 62}, {54, 55, 54, 56},
            {57, 58, 57, 59}};
    private static final short[][] arrowFramesAlt = {{141, 142, 141, 143}, {135, 136, 135, 137},
            {132, 133, 132, 134}, {138, 139, 138, 140}};
    private static final short[][] bossFrames = {{226, 227, 226, 228}, {223, 224, 223, 225},
            {217, 218, 217, 219}, {220, 221, 220, 222}};
    private static byte[] guardIndex = new byte[2];
    private static int[] lives = new int[2];
    private static int[] attackTimer = new int[2];
    private static short[] deathFrames = {90, 91, 92, 93};
    private static int[] anchors = {-1, -1};
    private static short[] ratingSprites = {54, 57, 63, 60, 88, 89};
    private static short[] idleFrames = {144, 144, 144, 144};
    private static short[] actFrames = {95};
    private static short[] actFramesB = {148};
    private static short[] overlayFrames = {-1, 145, 146, 147};
    private static byte comboIndex;
    private static int flashTimer = 0;
    private static int[] patrolFrames = {302, 303, 304, 305};
    private static int[] sparkleIds = {306, 307, 308, 309, 310, 311, 312, 313, 314, 315, 316, 317, 318, 319, 320};
    private static boolean gameOver;
    public static int elapsedMillis = 0;
    public static boolean idle = true;
    private static MenuItem currentItem;
    private static int bonusTimer = -1;
    private static boolean barsClosing = false;
    private static int energy;
    private static int drainRate = 7;
    private static byte fillMode;
    public static MenuItem[] cellHandles = new MenuItem[Game.itemIds.length];
    public static byte[][] tileMap = null;
    private static byte mapWidth;
    private static byte mapHeight;
    private static byte[] flags2 = new byte[34];
    private static int[] itemTimes = new int[34];
    private static byte countA;
    private static byte countB;
    private static byte countC;
    private static byte gameStage;
    private static byte[] tileFlags;
    private static byte[] overrideIds;
    public static byte difficulty2;
    public static Graphics screenGraphics;
    private static boolean drawing = false;
    private static final byte[][] dirOffsets = {{0, -4, -6, -1, -5, -4, 0, -7}, {0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0}, {-3, -7, -7, -7, -7, -8, -7, -7}, {6, 0, 0, 3, -6, 0, 1, -3}};
    private static byte[][] alertMap;
    private static byte lastState;
    public static int alertPending;
    private static int cameraLagY;
    private static int drawCount;
    private static boolean bossAlert;
    private static int extraCount;
    private static byte[] extraData;
    public static boolean popupVisible;
    public static int bonusCount;
    private static boolean overlayVisible;
    private static byte[][][] overlayTiles;
    private static boolean persistentFlag;
    private static int hiScore;
    private static boolean spawned;

    public final void paint(Graphics g) {
        if (mode == 0) return;
        if (drawing) return;
        // The off-screen buffer is created lazily on first paint. Modes 4 and 5 use the full
        // screen and the others only the view height. If creation fails, nothing is painted.
        if (screenGraphics == null && mode != 3) {
            if (mode == 5 || mode == 4)
                createBuffer(screenWidth, screenHeight, mapWidth, mapHeight, 1, 1);
            else
                createBuffer(screenWidth - 0, viewHeight - 0, mapWidth, mapHeight, 1, 1);
            if (screenGraphics == null) return;
            drawState();
        }
        if (firstFrame) return;
        if (blankScreen) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
        } else {
            switch (mode) {
                case 1:
                    drawWorld(g);
                    break;
                case 3:
                    drawTutorialOverlay(g);
                    break;
                case 4:
                    drawMenu(g);
                    break;
                case 5:
                    drawEndScreen(g);
                    break;
            }
        }
        if (mode == 3) drawTutorialOverlay(g);
        if (mode != 3) drawEnergyBar(g);
        if (mode == 1) {
            g.setClip(0, 0, screenWidth, screenHeight);
            if (bonusTimer > 0 && currentItem != null) {
                // Subtraction binds before the shift, so this centres the item: (176 - 100) >> 1 =
                // 38.
                int x = screenWidth - currentItem.width >> 1;
                int y = screenHeight - currentItem.height >> 1;
                // black outline around the centred text, then the text in white
                g.setColor(0);
                for (int dy = -1; dy < 2; dy++) {
                    for (int dx = -1; dx < 2; dx++) {
                        if (dx != 0 || dy != 0) currentItem.draw(g, x + dx, y + dy);
                    }
                }
                g.setColor(16777215);
                currentItem.draw(g, x, y);
            }
        }
        if (mode == 1 && overlayVisible) {
            g.setClip(0, 0, screenWidth, screenHeight);
            fillBounds(screenWidth >> 1, screenHeight >> 1, overlayTiles[0], g);
            drawOutline(screenWidth >> 1, screenHeight >> 1, overlayTiles[0], g);
            drawOverlayPair(screenWidth >> 1, screenHeight >> 1, overlayTiles[2], overlayTiles[3], g);
            drawOutline(screenWidth >> 1, screenHeight >> 1, overlayTiles[1], g);
        }
        if (popupVisible) drawPopup(g);
        if (!blankScreen && idle)
            drawHud(g);
    }

    private static void drawWorld(Graphics g) {
        // The world is clipped to the view height, and the HUD layers after it use the full
        // screen.
        g.setClip(0, 0, screenWidth, viewHeight);
        drawTiled(g, cameraOffset[0], cameraOffset[1], 0, 0);
        drawEntities(g);
        paintActors(g);
        drawObjects(g);
        drawParticles(g);
        buildDrawList();
        sortDrawOrder(0, drawCount);
        renderDrawCommands(g);
        drawDeathMarker(g, 0);
        drawDeathMarker(g, 1);
        drawSlider(g);
        drawMarkers(g, false);
        g.setClip(0, 0, screenWidth, screenHeight);
        drawHud2(g);
        drawTileMarkers(g);
        drawPlayerMarkers(g);
        drawMarkers(g, true);
        if (flashTimer > 0) {
            g.setClip(0, 0, screenWidth, viewHeight);
            // The unsigned shift clears the sign bit so the modulo never yields a negative count
            // or coordinate.
            int count = (nextRandom() >>> 1) % sparkleIds.length;
            for (int i = 0; i < count; i++) {
                int x = (nextRandom() >>> 1) % screenWidth;
                int y = (nextRandom() >>> 1) % viewHeight;
                int frame = (nextRandom() >>> 1) % sparkleIds.length;
                SpriteSheet.drawFrame(x, y, sparkleIds[frame], g);
            }
            // In the last 300 ms of the flash, up to two extra patrol frames are drawn at the view
            // centre.
            if (flashTimer < 300) {
                int extra = (nextRandom() >>> 1) % 3;
                for (int i = 0; i < extra; i++) {
                    int f = (nextRandom() >>> 1) % patrolFrames.length;
                    SpriteSheet.drawFrame(screenWidth / 2, viewHeight / 2, patrolFrames[f], g);
                }
            }
        }
        if (bossAlert) {
            drawEdgeBars(g);
        }
    }

    private static void drawHud(Graphics g) {
        int x = 2;
        // Index 3 of a frame entry is the slot drawUnit reads as height, which keeps the icon 2 px
        // above the bottom edge.
        int y = screenHeight - 2 - SpriteSheet.getFrameValue(214, 3);
        SpriteSheet.drawFrame(x, y, 214, g);
    }

    private static void updateUnit(int index) {
        // Positions are 8.8 fixed point: shifting by 8 gives pixels and dividing by 24 gives the
        // tile cell. For example, guardX 12800 gives 50 px, which is cell 2.
        angle[index] = guardX[index] >> 8;
        guardTileY[index] = guardY[index] >> 8;
        guardHomeX[index] = (byte) (angle[index] / 24);
        guardHomeY[index] = (byte) (guardTileY[index] / 24);
    }

    private static void drawDeathMarker(Graphics g, int index) {
        if (!visible[index]) return;
        if (attackTimer[index] < 0) return;
        // World pixels become screen pixels relative to the camera, which sits at the centre of
        // the view.
        int x = angle[index] - cameraOffset[0] + (screenWidth >> 1);
        int y = guardTileY[index] - cameraOffset[1] + (viewHeight >> 1);
        // Frames change every 100 ticks, so attackTimer must stay below 400 to index the four
        // deathFrames. A negative value means no marker.
        int frame = attackTimer[index] / 100;
        if (deathFrames[frame] > 0) SpriteSheet.drawFrame(x, y, deathFrames[frame], g);
    }

    private static void drawUnit(Graphics g, int index) {
        if (!visible[index]) return;
        int x = angle[index] - cameraOffset[0] + (screenWidth >> 1);
        int y = guardTileY[index] - cameraOffset[1] + (viewHeight >> 1);
        int cx = angle[index] / 24;
        int cy = guardTileY[index] / 24;
        // Map bytes are tile ids offset by 8. A negative result has no tileFlags entry and must
        // not index it.
        int tile = (tileMap[cy][cx] & 255) - 8;
        if (tile >= 0 && (tileFlags[tile] & 16) != 0) {
            x--;
            y -= 2;
        }
        SpriteSheet.drawFrame(x, y, 94, g);
        short sprite = -1;
        short overlay = -1;
        if (lives[index] > 0) {
            short[][] frames;
            if (index == 0) {
                frames = arrowFrames;
            } else {
                // Adding 12, half a cell, samples the tile under the unit's centre instead of its
                // top-left corner.
                int tx = (angle[1] + 12) / 24;
                int ty = (guardTileY[1] + 12) / 24;
                int t = (tileMap[ty][tx] & 255) - 8;
                if (t != 108 && t != 120) frames = arrowFramesAlt;
                else frames = bossFrames;
            }
            // The walk cycle advances every 120 ticks: animTick 500 gives 4 % 4 = frame 0.
            // dirIndex must lie in 1..4 because it selects a row as dirIndex - 1.
            int frame = animTick[index] / 120 % frames[0].length;
            sprite = frames[dirIndex[index] - 1][frame];
            // For directions 3 and 4 the carried sprite is drawn before the body, so it sits
            // behind it. For 1 and 2 it is drawn after, further down.
            if (guardIndex[index] >= 0 && dirIndex[index] != 2 && dirIndex[index] != 1)
                drawUnitOverlay(g, index);
        } else {
            short[] seq;
            if (markerStates[index] == defaultLevel) {
                seq = ratingSprites;
                if (index == 1) seq = idleFrames;
            } else {
                seq = actFrames;
                if (index == 1) seq = actFramesB;
                if (!spawned) {
                    spawned = true;
                    // spawned is shared by both units, so only the first unit to reach this branch
                    // emits the burst.
                    emitBurst(8, 35, angle[index], guardTileY[index], 18, 2, 180, 100, 900, 300);
                }
            }
            // One frame is shown per 200 ticks, holding on the last frame once the sequence is
            // used up.
            int idx = anchors[index] / 200;
            if (idx > seq.length - 1) idx = seq.length - 1;
            sprite = seq[idx];
            if (sprite == 144) overlay = overlayFrames[idx];
        }
        if (sprite >= 0) SpriteSheet.drawFrame(x, y, sprite, g);
        if (overlay >= 0) SpriteSheet.drawFrame(x, y, overlay, g);
        if (lives[index] > 0 && guardIndex[index] >= 0 && (dirIndex[index] == 2 || dirIndex[index] == 1))
            drawUnitOverlay(g, index);
        // Entry layout used here: [2] width, [3] height, [4] origin x, [5] origin y.
        short[] frameInfo = SpriteSheet.frames[sprite];
        short originX = frameInfo[4];
        short originY = frameInfo[5];
        short frameW = frameInfo[2];
        short frameH = frameInfo[3];
        if (gameStage == 2) {
            if (getTileId(guardHomeX[index], guardHomeY[index]) < 8 ||
                getTileId(guardHomeX[index], guardHomeY[index]) == 116 ||
                getTileId(guardHomeX[index], guardHomeY[index]) == 128 ||
                getTileId(guardHomeX[index], guardHomeY[index]) == 133 ||
                getTileId(guardHomeX[index], guardHomeY[index]) == 134 ||
                getTileId(guardHomeX[index], guardHomeY[index]) == 118 ||
                getTileId(guardHomeX[index], guardHomeY[index]) == 119) {
                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipWidth = g.getClipWidth();
                int clipHeight = g.getClipHeight();
                // mirrored copy drawn one row at a time, shifted by the wave offsets
                for (int k = 0; k < frameH / 2; k++) {
                    int rowOff = k + k * 4 - 4;
                    int rowY = y + frameH - originY + k * 2 - 4;
                    if (rowY + 1 < viewHeight) {
                        g.setClip(x - originX + cellTiles[k] + k, rowY, frameW, 1);
                        SpriteSheet.drawFrame(x + cellTiles[k] + k, y + rowOff - 4, sprite, g);
                    }
                }
                // The clip is restored because the caller keeps drawing with the world clip.
                g.setClip(clipX, clipY, clipWidth, clipHeight);
            }
        }
        int left = x - originX;
        int top = y - originY;
        if (top < viewHeight) {
            int extraH;
            int extraW;
            if (gameStage == 2) {
                extraH = frameH + 19;
                extraW = 12;
            } else {
                left -= 3;
                extraH = frameH + 7;
                extraW = 16;
            }
            // The clip is cut at the view's bottom edge so redrawn tiles never spill into the area
            // below the world.
            if (top + extraH >= viewHeight) extraH = viewHeight - top;
            // redraw the tiles in front of the unit over it
            g.setClip(left - 4, top, frameW + extraW, extraH);
            // The unit's own cell is only redrawn for tile ids 125, 126, 108 and 120. The cells to
            // its right and below are always redrawn so that they cover it.
            byte cellX0 = guardHomeX[index];
            byte cellY0 = guardHomeY[index];
            int t = (tileMap[cellY0][cellX0] & 255) - 8;
            if (t == 125 || t == 126 || t == 108 || t == 120)
                drawTileCell(cellX0, cellY0, g);
            drawTileBlob((int) cellX0, (int) cellY0, g);
        }
    }

    private static void drawUnitOverlay(Graphics g, int index) {
        byte frame = guardIndex[index];
        int x = angle[index] - cameraOffset[0] + (screenWidth >> 1);
        int y = guardTileY[index] - cameraOffset[1] + (viewHeight >> 1);
        // The value taken from alertMap must be 0..4, the number of dirOffsets rows.
        byte dir = alertMap[6][frame];
        // Subtraction binds before the shift: dirIndex 3 gives offset index 4, the x of the third
        // x,y pair in a dirOffsets row.
        int offIdx = dirIndex[index] - 1 << 1;
        byte[] offsets = dirOffsets[dir];
        drawEntitySprite(x + offsets[offIdx], y + offsets[offIdx + 1], frame, g, true);
    }

    private static void drawTileBlob(int x, int y, Graphics g) {
        drawTileCell(x + 1, y, g);
        drawTileCell(x - 1, y + 1, g);
        drawTileCell(x, y + 1, g);
        drawTileCell(x + 1, y + 1, g);
        drawTileCell(x - 1, y + 2, g);
        drawTileCell(x, y + 2, g);
        drawTileCell(x + 1, y + 2, g);
    }

    private static void drawTileCell(int x, int y, Graphics g) {
        int tile = findSlot(x, y);
        // Pass 0 draws the base tile, preferring an override slot. A plain map tile is drawn only
        // for ids 125 and 126 or when tileFlags bit 1 is set. Pass 1 draws the mark layer, where
        // 96 means nothing to draw.
        for (int pass = 0; pass < 2; pass++) {
            if (pass == 0) {
                if (tile >= 0) {
                    tile = overrideIds[tile] & 255;
                } else {
                    tile = getTileId(x, y) - 8;
                    if (tile != 125 && tile != 126 && (tile < 0 || (tileFlags[tile] & 1) == 0)) {
                        continue;
                    }
                }
            } else {
                tile = getTileMark(x, y);
                if (tile == 96) continue;
            }
            if (tile >= 0)
                SpriteSheet.drawFrame(x * 24 - cameraOffset[0] + (screenWidth >> 1),
                        y * 24 - cameraOffset[1] + (viewHeight >> 1), tile, g);
        }
    }

    public static final void pauseGame() {
        gameOver = true;
    }

    public static final void resumeGame() {
        gameOver = false;
        // Resuming restarts the animation timer and returns to the default mode.
        animTimer = 0;
        mode = defaultState;
    }

    private static final int toUnsigned(byte value) {
        return value & 255;
    }

    /**
     * energy is 8.8 fixed point, with the bar height in pixels being energy >> 8. Three steps at
     * drainRate 7 move it by 21, under a tenth of a pixel.
     */
    private static void tickEnergy(int steps) {
        int step = steps * drainRate;
        if (barsClosing) {
            energy += step;
            if (energy > cameraLagY << 8) {
                energy = cameraLagY << 8;
            }
        } else {
            // alertPending is raised whenever the bars were still open before this step, including
            // the step that empties them.
            if (energy > 0) {
                alertPending = 1;
            }
            energy -= step;
            if (energy < 0) {
                energy = 0;
                fillMode = 0;
            }
        }
    }

    private static void drawEnergyBar(Graphics g) {
        int barHeight = energy >> 8;
        if (barHeight <= 0) return;
        g.setColor(0);
        g.setClip(0, 0, screenWidth, screenHeight);
        if (fillMode == 0) {
            g.fillRect(0, 0, screenWidth, barHeight);
        }
        // The bottom bar is one pixel taller than the top one. In fillMode 1 only the bottom bar
        // is drawn, with sprite 294 at its edge.
        g.fillRect(0, screenHeight - barHeight - 1, screenWidth, barHeight + 1);
        if (fillMode == 1) {
            SpriteSheet.drawFrame(1, screenHeight - barHeight, 294, g);
        }
    }

    /**
     * The record is a fixed layout that loadState reads back in the same order, with ints taking 4
     * bytes as loadState reads them. Fixed fields take 193 bytes plus extraCount bytes of
     * extraData, so the 512-byte buffer holds an extraCount of at most 319.
     */
    public static final void saveState() {
        byte[] bytes = new byte[512];
        int pos = writeInt(bytes, 0, elapsedMillis);
        bytes[pos++] = difficulty2;
        for (int i = 0; i < itemTimes.length; i++) {
            pos = writeInt(bytes, pos, itemTimes[i]);
        }
        bytes[pos++] = (byte) (bonusCount >> 8 & 255);
        bytes[pos++] = (byte) (bonusCount & 255);
        bytes[pos++] = (byte) (bestScore >> 8 & 255);
        bytes[pos++] = (byte) (bestScore & 255);
        bytes[pos++] = savedSettingA;
        bytes[pos++] = difficulty3;
        bytes[pos++] = savedSettingB;
        for (int i = 0; i < flags2.length; i++) {
            bytes[pos++] = flags2[i];
        }
        bytes[pos++] = countA;
        bytes[pos++] = countB;
        bytes[pos++] = countC;
        bytes[pos++] = lastState;
        bytes[pos++] = (byte) (extraCount >> 8 & 255);
        bytes[pos++] = (byte) (extraCount & 255);
        for (int i = 0; i < extraCount; i++) {
            bytes[pos++] = extraData[i];
        }
        pos = writeInt(bytes, pos, hiScore);
        if (persistentFlag) {
            bytes[pos] = 1;
        } else {
            bytes[pos] = 0;
        }
        try {
            RecordStorage.write(bytes, "S");
        } catch (Exception ignored) {
        }
    }

    // true only when the record store exists and could be closed again
    public static final boolean hasSaveRecord(String name) {
        RecordStore store = null;
        boolean found = false;
        try {
            store = RecordStore.openRecordStore(name, false);
            found = store != null;
        } catch (Throwable ignored) {
        }
        try {
            store.closeRecordStore();
            return found;
        } catch (Exception ignored) {
            return false;
        }
    }

    public static final boolean loadState() {
        if (!hasSaveRecord("S")) {
            return false;
        }
        try {
            byte[] bytes = RecordStorage.read("S");
            int pos = 0;
            int val;
            // A stored time only replaces the current one while at most 2000 ms have elapsed, but
            // pos still skips its 4 bytes so later fields stay aligned.
            if (elapsedMillis <= 2000) {
                elapsedMillis = readInt(bytes, pos);
            }
            pos += 4;
            pos++;
            // Reading index 4 directly matches the byte written right after the leading int.
            difficulty2 = bytes[4];
            for (int i = 0; i < itemTimes.length; i++) {
                itemTimes[i] = readInt(bytes, pos);
                pos += 4;
            }
            // Masking each byte keeps a value like 0x01, 0xF4 at 500; a sign-extended 0xF4 would
            // turn the result negative.
            bonusCount = toUnsigned(bytes[pos++]) << 8 | toUnsigned(bytes[pos++]);
            bestScore = toUnsigned(bytes[pos++]) << 8 | toUnsigned(bytes[pos++]);
            savedSettingA = bytes[pos++];
            difficulty3 = bytes[pos++];
            savedSettingB = bytes[pos++];
            for (int i = 0; i < flags2.length; i++) {
                flags2[i] = bytes[pos++];
            }
            countA = bytes[pos++];
            countB = bytes[pos++];
            countC = bytes[pos++];
            lastState = bytes[pos++];
            extraCount = toUnsigned(bytes[pos++]) << 8 | toUnsigned(bytes[pos++]);
            int i = 0;
            while (i < extraCount) {
                // extraData must already have room for extraCount entries. Any exception here
                // returns false, but fields assigned before the failure keep their loaded values.
                extraData[i] = bytes[pos++];
                i++;
            }
            val = readInt(bytes, pos);
            pos += 4;
            // The high score is merged, never lowered, and a stored 1 can only set persistentFlag,
            // never clear it.
            if (val > hiScore) hiScore = val;
            if (bytes[pos] == 1) persistentFlag = true;
            return true;
        } catch (Exception ignored) {
        }
        return false;
    }
}
