import javax.microedition.lcdui.Graphics;

public final class Game extends ScreenBase {
    public static byte mode = 0;
    public static int animTimer = 0;
    private static int hudY = screenHeight - 0;
    private static boolean alarmActive = false;
    private static int[] cameraPos = new int[4];
    private static boolean boardClear;
    private static boolean paused = true;
    private static boolean screenCovered = false;
    private static boolean timerRunning = false;
    private static int tickCount;
    private static int[] moveHistory = new int[15];
    public static int currentPlayer = 0;
    private static boolean scriptActive = false;
    private static boolean helpOpen = false;
    private static byte[] guardX = new byte[2];
    private static byte[] guardY = new byte[2];
    private static int[] guardPixelX = new int[2];
    private static int[] guardPixelY = new int[2];
    private static int[] guardFacing = new int[2];
    private static byte[] playerTileX = new byte[2];
    private static byte[] playerTileY = new byte[2];
    private static byte[] playerDir = new byte[2];
    private static boolean[] moving = new boolean[2];
    private static boolean[] helpActive = new boolean[2];
    private static int matchCount;
    public static boolean[] turnReady = new boolean[2];
    private static boolean[] hit = new boolean[2];
    private static final short[][] youWinFrames = {
            {226, 227, 226, 228},
            {223, 224, 223, 225},
            {217, 218, 217, 219},
            {220, 221, 220, 222}
    };
    private static byte[] carriedItem = new byte[2];
    private static byte[] carriedEntity = new byte[2];
    public static int maxLives;
    private static int[] lives = new int[2];
    private static int[] EYES_BY = {302, 303, 304, 305};
    private static int[] HEALTH_BY = {306, 307, 308, 309, 310, 311, 312, 313, 314, 315, 316, 317, 318, 319, 320};
    public static boolean noAllowCamera = true;
    private static boolean hudBlinking = false;
    private static int hudBlinkTimer;
    private static final int[] DOOR_BY = {35, 36, 37, 38, 39, 40, 66, 41, 42, 43, 44, 67, 45, 46, 47, 48, 49, 65};
    public static MenuItem[] menuItems = new MenuItem[DOOR_BY.length];
    public static byte[][] levelData = null;
    private static byte[][] tileMap;
    public static byte lvCompleted;
    public static int state = 33;
    public static int selectedIndex = -1;
    private static int entityCount;
    private static byte[] entityStates;
    private static byte[] entityDir;
    private static int[] entityPixelX;
    private static int[] entityPixelY;
    private static int[] entityVX;
    private static int[] entityVY;
    private static byte[] entityTileX;
    private static byte[] entityTileY;
    private static int[] entityTimer;
    private static int levelType;
    private static byte[][] objectData;
    private static int objectCount;
    private static byte messageCount;
    private static final int hudSplitX;
    private static final int hudRightInset;
    private static int itemSlotX;
    private static int entitySlotX;
    private static int livesX;
    private static int iconX1;
    private static int iconX2;
    private static int slotY;
    private static int livesY1;
    private static int livesY2;
    private static int iconY1;
    private static int iconY2;
    private static int hudDividerX;
    private static boolean hudForced;
    public static int hudDirty;
    private static boolean slotsDirty;
    private static boolean iconsDirty;
    private static int hudHeight;
    private static boolean iconSwapActive;
    private static int iconSwapTime;
    private static int icon1OffsetX;
    private static int icon1OffsetY;
    private static int icon2OffsetX;
    private static int icon2OffsetY;
    private static int flashingPlayer;
    private static int flashTime;
    private static int flashCount;
    private static long randomSeed;
    private static byte[] drawTypes;
    private static int[] drawDepth;
    private static byte[] drawParams;
    private static byte[] drawOrder;
    private static int drawCount;
    private static int barFilled;
    private static int barSlots;
    private static int progressValue;
    private static int progressMax;
    private static boolean barVisible;
    private static boolean progressVisible;
    private static int barY;
    private static int barLeftX;
    private static int barWidth;
    private static int barMidX;
    private static int barTagX;
    private static int barTagY;
    private static int slotRowX;
    private static int slotRowY;
    private static int progressWidth;
    private static int progressY;
    private static boolean transitionActive;
    private static boolean transitionBusy;
    private static int pendingLevel;
    private static final int halfWidth;
    private static final int halfHeight;
    private static final int stripWidth;
    private static final int stripHeight;
    private static int[] rowWidths;
    private static int[] columnHeights;
    private static boolean transitionOpening;
    private static byte[][] mapObjects;
    private static int mapObjectCount;
    private static byte[] gateIndices;
    private static byte[] portalIndices;
    private static byte[] switchIndices;
    private static int gateCount;
    private static int portalCount;
    private static int switchCount;
    private static boolean[] objectToggled;
    private static final short[] conveyorBeltTile;
    private static final short[] staticTile;
    private static boolean[] keyLatch;
    public static int timeLeft;
    private static int[] bonusX;
    private static int[] bonusY;
    private static byte[] bonusState;
    private static boolean cursorActive;
    private static int cursorX;
    private static int cursorY;
    private static boolean effectActive;
    private static int effectOriginX;
    private static int effectOriginY;
    private static int effectTargetX;
    private static int effectTargetY;
    private static int[] sparkX;
    private static int[] sparkY;
    private static int[] sparkLife;
    private static boolean trailActive;
    public static int[] particleState;
    public static int[] particleX;
    public static int[] particleY;
    public static int particleCount;
    private static boolean chaserActive;
    private static int chaserPixelX;
    private static int chaserPixelY;

    public static final void handleAction() {
        // No action while the player is moving.
        if (moving[currentPlayer]) {
            return;
        }
        byte carried;
        // Drop the carried entity on the player's tile
        if ((carried = carriedEntity[currentPlayer]) >= 0) {
            // Entity states: 0 resting, 1 carried, 2 placed.
            entityStates[carried] = 2;
            entityDir[carried] = playerDir[currentPlayer];
            entityTileX[carried] = playerTileX[currentPlayer];
            entityTileY[carried] = playerTileY[currentPlayer];
            // Positions are fixed point with 8 fraction bits and 24-pixel tiles; the multiply
            // binds before the shift, so tile 3 becomes 3*24 = 72 pixels, stored as 72 << 8 =
            // 18432.
            entityPixelX[carried] = entityTileX[carried] * 24 << 8;
            entityPixelY[carried] = entityTileY[carried] * 24 << 8;
            entityVX[carried] = 0;
            entityVY[carried] = 0;
            entityTimer[carried] = 0;
            carriedEntity[currentPlayer] = -1;
            hudDirty = 1;
            return;
        }
        byte tileX = playerTileX[currentPlayer];
        byte tileY = playerTileY[currentPlayer];
        // Pick up a resting entity that nobody carries
        for (int i = 0; i < entityCount; i++) {
            // Skips entities already held by either player.
            if (entityStates[i] == 0 && i != carriedEntity[0] && i != carriedEntity[1]) {
                // Inverse of the drop conversion: divide by the tile size, then drop the 8
                // fraction bits, so 18432 / 24 = 768 and 768 >> 8 = 3.
                int x = entityPixelX[i] / 24 >> 8;
                int y = entityPixelY[i] / 24 >> 8;
                if (x == tileX && y == tileY) {
                    entityStates[i] = 1;
                    carriedEntity[currentPlayer] = (byte) i;
                    hudDirty = 1;
                    return;
                }
            }
        }
        if (carriedItem[currentPlayer] >= 0) {
            // The item can only be put down on a tile with no portal or gate; otherwise a message
            // is shown, at most three times while messageCount is below 3.
            if (lookUpMapTile(-1, tileX, tileY) < 0) {
                carriedItem[currentPlayer] = -1;
                hudDirty = 1;
                refreshItems();
                return;
            }
            if (messageCount < 3) {
                showMessage(71, null, -1);
                messageCount++;
                return;
            }
        } else {
            tryPlaceItem(playerTileX[currentPlayer], playerTileY[currentPlayer], carriedItem[currentPlayer]);
        }
    }

    private static void drawHud(Graphics g) {
        if (!hudForced && hudDirty <= 0 && !iconSwapActive && flashCount <= 0) {
            return;
        }
        // hudDirty is a counter: a value of N forces N more repaints.
        if (hudDirty > 0) {
            hudDirty--;
        }
        // While blinking, the HUD is not drawn whenever the timer's whole part (timer >> 8) is
        // zero.
        if (hudBlinking && hudBlinkTimer >> 8 == 0) {
            return;
        }
        // The strip was just cleared, so the slot and icon passes must repaint over it.
        slotsDirty = true;
        iconsDirty = true;
        int player = currentPlayer;
        int other = currentPlayer == 0 ? 1 : 0;
        g.setColor(0);
        g.fillRect(0, hudY, screenWidth, hudHeight);
        for (int x = 0; x < screenWidth; x += ResourceCache.getFrameValue(327, 2)) {
            ResourceCache.drawFrame(x, hudY, 327, g);
        }
        ResourceCache.drawFrame(hudDividerX, hudY, 328, g);
        slotY = hudY + hudHeight / 2;
        livesY1 = hudY + hudHeight / 2 - 1 - ResourceCache.getFrameValue(330, 3);
        livesY2 = hudY + hudHeight / 2 + 1;
        iconY1 = hudY + 2 + ResourceCache.getFrameValue(329, 3) / 2;
        iconY2 = screenHeight - 2 - ResourceCache.getFrameValue(329, 3) / 2 - 1;
        entitySlotX = hudDividerX - 4 - ResourceCache.getFrameValue(326, 2) / 2;
        itemSlotX = hudDividerX - 8 - ResourceCache.getFrameValue(326, 2) * 3 / 2;
        livesX = screenWidth - hudRightInset - 5 - ResourceCache.getFrameValue(330, 2) * maxLives;
        iconX1 = screenWidth - hudRightInset + 3 + ResourceCache.getFrameValue(329, 2) / 2;
        iconX2 = iconX1 + ResourceCache.getFrameValue(329, 3) * 2 / 3;
        int ownFrame = player == 0 ? 330 : 332;
        int otherFrame = player != 0 ? 330 : 332;
        // On odd flash steps the flashing player is shown one extra life, so the life just lost
        // blinks.
        int ownBonus = (flashCount & 1) == 1 && flashingPlayer == currentPlayer ? 1 : 0;
        int otherBonus = (flashCount & 1) == 1 && flashingPlayer != currentPlayer ? 1 : 0;
        for (int i = 0; i < maxLives; i++) {
            // The current player's row is on top and the other player's row is below. Frame 331
            // marks an empty life.
            ResourceCache.drawFrame(livesX + i * ResourceCache.getFrameValue(ownFrame, 2), livesY1, lives[player] + ownBonus > i ? ownFrame : 331, g);
            ResourceCache.drawFrame(livesX + i * ResourceCache.getFrameValue(otherFrame, 2), livesY2, lives[other] + otherBonus > i ? otherFrame : 331, g);
        }
        drawLevelIndicator(g);
    }

    private static void drawLevelIndicator(Graphics g) {
        int y = screenHeight - 2 - ResourceCache.getFrameValue(215, 3);
        int x = screenWidth - ResourceCache.getFrameValue(215, 2) - 2;
        // The indicator is hidden in state 13.
        if (state != 13) {
            ResourceCache.drawFrame(x, y, 215, g);
        }
    }

    private static void drawHudIcons(Graphics g) {
        if (!iconSwapActive && flashCount == 0 && !iconsDirty) {
            return;
        }
        iconsDirty = false;
        // On odd flash steps the flashing player's icon is hidden. Icon 1 belongs to the current
        // player, icon 2 to the other. Frame 233 marks player 0 and frame 234 marks player 1.
        if ((flashCount & 1) != 1 || flashingPlayer == currentPlayer) {
            ResourceCache.drawFrame(iconX2 + icon2OffsetX, iconY2 + icon2OffsetY, 329, g);
            ResourceCache.drawFrame(iconX2 + icon2OffsetX, iconY2 + icon2OffsetY, currentPlayer == 1 ? 233 : 234, g);
        }
        if ((flashCount & 1) != 1 || flashingPlayer != currentPlayer) {
            ResourceCache.drawFrame(iconX1 + icon1OffsetX, iconY1 + icon1OffsetY, 329, g);
            ResourceCache.drawFrame(iconX1 + icon1OffsetX, iconY1 + icon1OffsetY, currentPlayer == 0 ? 233 : 234, g);
        }
        drawLevelIndicator(g);
    }

    private static void drawSlots(Graphics g) {
        if (!slotsDirty) {
            return;
        }
        slotsDirty = false;
        ResourceCache.drawFrame(itemSlotX, slotY, 326, g);
        ResourceCache.drawFrame(entitySlotX, slotY, 326, g);
        int object = -1;
        if (carriedItem[currentPlayer] >= 0) {
            object = carriedItem[currentPlayer];
            ResourceCache.drawFrame(itemSlotX, slotY, 333, g);
            ResourceCache.drawFrame(itemSlotX, slotY, 334, g);
            ResourceCache.drawFrame(itemSlotX, slotY, 335, g);
            ResourceCache.drawFrame(itemSlotX, slotY, 336, g);
        } else {
            for (int i = 0; i < objectCount; i++) {
                // The last matching object on the tile wins; objects of type 1 or 2 are not shown.
                if (objectData[0][i] == playerTileY[currentPlayer] && objectData[1][i] == playerTileX[currentPlayer] && objectData[6][i] != 2 && objectData[6][i] != 1) {
                    object = i;
                }
            }
        }
        if (object >= 0) {
            int frame = -1;
            int overlay = -1;
            switch (objectData[6][object]) {
                case 0:
                    frame = 338;
                    break;

                case 3:
                    frame = 339;
                    if (objectData[5][object] == 1) {
                        overlay = 340;
                    }
                    break;

                case 4:
                    frame = 342;
                    break;

                default:
                    break;
            }
            if (frame >= 0) {
                ResourceCache.drawFrame(itemSlotX, slotY, frame, g);
            }
            if (overlay >= 0) {
                ResourceCache.drawFrame(itemSlotX, slotY, overlay, g);
            }
        }
        // A carried entity is drawn with the overlay layers. A resting one on the tile is drawn
        // plain, and only the first found is drawn.
        if (carriedEntity[currentPlayer] >= 0) {
            ResourceCache.drawFrame(entitySlotX, slotY, levelType == 124 ? 337 : 341, g);
            ResourceCache.drawFrame(entitySlotX, slotY, 333, g);
            ResourceCache.drawFrame(entitySlotX, slotY, 334, g);
            ResourceCache.drawFrame(entitySlotX, slotY, 335, g);
            ResourceCache.drawFrame(entitySlotX, slotY, 336, g);
            return;
        }
        for (int i = 0; i < entityCount; i++) {
            if (entityPixelY[i] / 24 >> 8 == playerTileY[currentPlayer] && entityPixelX[i] / 24 >> 8 == playerTileX[currentPlayer] && entityStates[i] == 0) {
                ResourceCache.drawFrame(entitySlotX, slotY, levelType == 124 ? 337 : 341, g);
                return;
            }
        }
    }

    private static void initHud() {
        hudHeight = ResourceCache.getFrameValue(328, 3) * 2 + 0;
        hudY = screenHeight - hudHeight;
        // hudY is kept even so hudY >> 1, used as the half view height for screen positions, is
        // exact. For example, 183 becomes 182.
        if ((hudY & 1) != 0) {
            hudY--;
        }
        hudDividerX = hudSplitX;
        flashingPlayer = 0;
        flashTime = 0;
        flashCount = 0;
    }

    private static void updateHudAnim(int delta) {
        if (flashCount != 0) {
            flashTime += delta;
            // Subtracting 500 keeps the remainder, so flash steps stay on a 500 ms beat even when
            // frame deltas vary.
            if (flashTime >= 500) {
                flashTime -= 500;
                flashCount--;
                if (flashCount <= 0) {
                    flashCount = 0;
                }
            }
            hudDirty = 1;
        }
        if (!iconSwapActive) {
            return;
        }
        hudDirty = 1;
        iconSwapTime += delta;
        if (iconSwapTime >= 500) {
            icon1OffsetX = 0;
            icon1OffsetY = 0;
            icon2OffsetX = 0;
            icon2OffsetY = 0;
            iconSwapActive = false;
            iconSwapTime = 0;
            return;
        }
        int dx = iconX1 - iconX2;
        int dy = iconY1 - iconY2;
        // Offsets start at the full distance between the icons, so each icon first sits on the
        // other's spot and slides home linearly over 500 ms. At 250 ms each is halfway.
        icon1OffsetX = -dx * (500 - iconSwapTime) / 500;
        icon1OffsetY = -dy * (500 - iconSwapTime) / 500;
        icon2OffsetX = dx * (500 - iconSwapTime) / 500;
        icon2OffsetY = dy * (500 - iconSwapTime) / 500;
    }

    private static void startIconSwap() {
        iconSwapActive = true;
    }

    // 48-bit linear congruential generator
    public static final int nextRandom() {
        // This uses the same 48-bit multiplier and increment as java.util.Random. The result is
        // bits 16 to 47 of the seed and may be negative.
        randomSeed = randomSeed * 25214903917L + 11L & 0xffffffffffffL;
        return (int) (randomSeed >>> 16);
    }

    private static void swapDrawOrder(int first, int second) {
        byte tmp = drawOrder[first];
        drawOrder[first] = drawOrder[second];
        drawOrder[second] = tmp;
    }

    // Quicksort of the draw order by depth
    private static void sortDrawOrder(int from, int to) {
        if (to > from + 1) {
            int pivot = drawDepth[drawOrder[from]];
            int left = from + 1;
            int right = to;
            while (left < right) {
                if (drawDepth[drawOrder[left]] <= pivot) {
                    left++;
                    continue;
                }
                right--;
                swapDrawOrder(left, right);
            }
            left--;
            swapDrawOrder(left, from);
            sortDrawOrder(from, left);
            sortDrawOrder(right, to);
        }
    }

    private static void addDrawable(byte type, int x, int y, byte param) {
        // Converts to screen space with the camera at the view centre and culls anything off
        // screen.
        if (!isOnScreen(x - cameraPos[0] + (screenWidth >> 1), y - cameraPos[1] + (hudY >> 1))) {
            return;
        }
        int index;
        // When the list is full, further drawables are silently dropped.
        if ((index = drawCount) == drawTypes.length) {
            return;
        }
        drawTypes[index] = type;
        // Depth is the y position, so after sorting, lower items are drawn later and appear in
        // front.
        drawDepth[index] = y;
        drawParams[index] = param;
        drawOrder[index] = (byte) index;
        drawCount++;
    }

    private static void drawLayers(Graphics g) {
        for (int i = 0; i < drawCount; i++) {
            byte index = drawOrder[i];
            byte param = drawParams[index];
            switch (drawTypes[index]) {
                case 0:
                    drawUnit(g, param);
                    break;

                case 1:
                    drawBonus(g, param);
                    break;

                case 2:
                    drawEntity(g, param, true);
                    break;

                case 3:
                    drawCursor(g);
                    break;

                case 4:
                    drawTrail(g);
                    break;

                case 5:
                case 6:
                case 7:
                    drawEffect(g, param);
                    break;

                case 8:
                    drawChaser(g);
                    break;

                default:
                    break;
            }
            // The clip is reset after each drawable so one that narrows it does not cut the next,
            // and nothing is drawn over the HUD.
            g.setClip(0, 0, screenWidth, hudY);
        }
    }

    private static void collectDrawables() {
        drawCount = 0;
        addDrawable((byte) 0, guardPixelX[0] >> 8, guardPixelY[0] >> 8, (byte) 0);
        addDrawable((byte) 0, guardPixelX[1] >> 8, guardPixelY[1] >> 8, (byte) 1);
        for (int i = 0; i < 16; i++) {
            if (bonusState[i] != 0) {
                addDrawable((byte) 1, bonusX[i] >> 8, bonusY[i] >> 8, (byte) i);
            }
        }
        for (int i = 0; i < entityCount; i++) {
            if (entityStates[i] == 2) {
                addDrawable((byte) 2, entityPixelX[i] >> 8, entityPixelY[i] >> 8, (byte) i);
            }
        }
        if (chaserActive) {
            addDrawable((byte) 8, chaserPixelX >> 8, chaserPixelY >> 8, (byte) -1);
        }
        if (cursorActive) {
            addDrawable((byte) 3, cursorX >> 8, cursorY >> 8, (byte) -1);
        }
        if (trailActive) {
            addDrawable((byte) 4, guardPixelX[0] >> 8, guardPixelY[0] >> 8, (byte) -1);
        }
        if (effectActive) {
            // Types 7 and 5 both go to drawEffect; the param of -2 or -1 tells origin from target.
            addDrawable((byte) 7, effectOriginX >> 8, effectOriginY >> 8, (byte) -2);
            addDrawable((byte) 5, effectTargetX >> 8, effectTargetY >> 8, (byte) -1);
            for (int i = 0; i < 16; i++) {
                if (sparkLife[i] > 0) {
                    addDrawable((byte) 6, sparkX[i], sparkY[i], (byte) i);
                }
            }
        }
    }

    /**
     * Particle coordinates carry 14 fraction bits, and only particles in state 2 are drawn.
     */
    private static void drawOverlay(Graphics g) {
        if (effectActive) {
            g.setClip(0, 0, screenWidth, hudY);
            g.setColor(10667067);
            for (int i = 0; i <= particleCount; i++) {
                if (particleState[i] == 2) {
                    int x = (particleX[i] >> 14) - cameraPos[0] + (screenWidth >> 1);
                    int y = (particleY[i] >> 14) - cameraPos[1] + (hudY >> 1);
                    g.drawLine(x, y, x, y);
                }
            }
        }
        if (barVisible) {
            ResourceCache.drawFrame(barLeftX, barY, 295, g);
            ResourceCache.drawFrame(barLeftX + ResourceCache.getFrameValue(295, 2), barY, 298, g);
            int x;
            for (x = barMidX; x < barMidX + barWidth; x += ResourceCache.getFrameValue(299, 2)) {
                ResourceCache.drawFrame(x, barY, 296, g);
            }
            // After the loop, x is the first step past the middle section, so the right cap starts
            // where the fill stopped.
            ResourceCache.drawFrame(x, barY, 298, g);
            ResourceCache.drawFrame(x + ResourceCache.getFrameValue(298, 2), barY, 297, g);
            ResourceCache.drawFrame(barTagX, barTagY, 301, g);
            int slotX = slotRowX;
            for (int i = 0; i < barSlots; i++) {
                if (i < barFilled) {
                    ResourceCache.drawFrame(slotX, slotRowY, 299, g);
                } else {
                    ResourceCache.drawFrame(slotX, slotRowY, 300, g);
                }
                slotX += ResourceCache.getFrameValue(299, 2);
            }
            if (progressVisible) {
                // progressMax must be non-zero whenever progressVisible is set. The three 1-pixel
                // lines in different colours form a bevelled bar.
                int width = progressWidth * progressValue / progressMax;
                g.setColor(8157335);
                g.fillRect(slotRowX, progressY, width, 1);
                g.setColor(4598105);
                g.fillRect(slotRowX, progressY + 1, width, 1);
                g.setColor(0);
                g.fillRect(slotRowX, progressY + 2, width, 1);
            }
        }
    }

    private static void layoutProgressBar() {
        // The bar is twice the slot row plus twice frame 301's width. For example, 5 slots of
        // width 8 and a tag of width 10 give 80 + 20 = 100.
        barWidth = 2 * ResourceCache.getFrameValue(299, 2) * barSlots + 2 * ResourceCache.getFrameValue(301, 2);
        barY = 0;
        barLeftX = screenWidth / 2 - barWidth / 2 - ResourceCache.getFrameValue(298, 2) - ResourceCache.getFrameValue(295, 2);
        barMidX = screenWidth / 2 - barWidth / 2;
        barTagX = screenWidth / 2 - barWidth / 2;
        barTagY = 0 + barY;
        // The slot row is centred on the screen independently of the bar.
        slotRowX = screenWidth / 2 - barSlots * ResourceCache.getFrameValue(299, 2) / 2;
        slotRowY = 0 + barY;
        progressWidth = barWidth / 2 + barSlots * ResourceCache.getFrameValue(299, 2) / 2;
        progressY = slotRowY + ResourceCache.getFrameValue(299, 3);
    }

    private static void updateEffects(int delta) {
        // timerRunning is cleared so the time-out screen 13 is shown only once.
        if (timeLeft <= 0 && timerRunning) {
            timerRunning = false;
            GameFlow.busy = false;
            ScreenManager.show(13, null);
        }
        if (transitionActive) {
            updateTransition(delta);
        }
        if (cursorActive) {
            updateCursor(delta);
        }
        if (effectActive) {
            updateEffect(delta);
        }
        if (trailActive) {
            updateTrail(delta);
        }
    }

    private static void drawTransition(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, screenWidth, screenHeight);
        for (int i = 0; i < 8; i++) {
            // Negative widths from the staggered start are clamped to zero. Even rows grow from
            // the left and odd rows from the right, and each row is mirrored at the top and
            // bottom.
            int width = rowWidths[i] < 0 ? 0 : rowWidths[i] / 1000;
            int x = i % 2 == 0 ? 0 : screenWidth - width;
            g.fillRect(x, i * stripHeight, width, stripHeight);
            g.fillRect(x, screenHeight - (i + 1) * stripHeight, width, stripHeight);
        }
        for (int i = 0; i < 8; i++) {
            int height = columnHeights[i] < 0 ? 0 : columnHeights[i] / 1000;
            int y = i % 2 == 0 ? 0 : screenHeight - height;
            g.fillRect(i * stripWidth, y, stripWidth, height);
            g.fillRect(screenWidth - (i + 1) * stripWidth, y, stripWidth, height);
        }
    }

    private static void updateTransition(int delta) {
        if (transitionOpening) {
            hudDirty = 1;
        }
        for (int i = 0; i < 8; i++) {
            if (transitionOpening) {
                // Widths are kept in thousandths of a pixel, so a strip moves stripWidth pixels
                // per 100 ms. For example, stripWidth 22 and delta 50 give 11000, which is 11
                // pixels.
                rowWidths[i] -= delta * 1000 * stripWidth / 100;
                columnHeights[i] -= delta * 1000 * stripHeight / 100;
            } else {
                rowWidths[i] += delta * 1000 * stripWidth / 100;
                columnHeights[i] += delta * 1000 * stripHeight / 100;
            }
        }
        // Closing ends when the last row, which started furthest below zero, covers the full
        // width. Opening ends when row 0, which started widest, drops below zero.
        if (rowWidths[7] >= halfWidth * 2 * 1000 && !transitionOpening || rowWidths[0] < 0 && transitionOpening) {
            transitionBusy = false;
            if (state != 30) {
                turnReady[currentPlayer] = true;
            }
            if (!transitionOpening) {
                screenCovered = true;
            }
            transitionActive = false;
            // Running out of lives takes priority over a pending level: the match ends and screen
            // 12 is shown instead of loading the level.
            if (lives[0] <= 0 || lives[1] <= 0) {
                matchCount++;
                endMatch();
                GameFlow.busy = false;
                ScreenManager.show(12, null);
                return;
            }
            if (pendingLevel >= 0) {
                selectedIndex = -1;
                lvCompleted = 0;
                startLevel(pendingLevel, (byte) 4);
            }
        }
    }

    private static void startTransition(boolean opening) {
        // Clears every latched key so a press made during the transition does not act once it
        // finishes.
        for (int i = 0; i < keyLatch.length; i++) {
            keyLatch[i] = false;
        }
        transitionOpening = opening;
        transitionActive = true;
        // Input for the current player stays blocked until updateTransition completes, which sets
        // the flag again unless state is 30.
        turnReady[currentPlayer] = false;
        animTimer = 0;
        transitionBusy = true;
        if (transitionOpening) {
            screenCovered = false;
            for (int i = 0; i < 8; i++) {
                // Opening starts each strip wider than the screen; row 0 gets the largest extra,
                // so it is the last to shrink below zero.
                rowWidths[i] = (2 * halfWidth + halfWidth / (i + 1)) * 1000;
                columnHeights[i] = (2 * halfHeight + halfHeight / (i + 1)) * 1000;
            }
            return;
        }
        // Row i starts at -halfWidth / (9 - i), so later rows start further back and close later.
        // Row 0 keeps whatever value it already holds.
        for (int i = 1; i < 8; i++) {
            rowWidths[i] = -halfWidth / (9 - i) * 1000;
            columnHeights[i] = -halfHeight / (9 - i) * 1000;
        }
    }

    private static int lookUpMapTile(int tile, int x, int y) {
        // A tile of -1 skips the static-tile check. Any other tile outside staticTile gives -1.
        if (tile >= 0) {
            int i;
            for (i = 0; i < staticTile.length && tile != staticTile[i]; i++) {
            }
            if (i == staticTile.length) {
                return -1;
            }
        }
        // Portals are checked before gates, so a portal wins where both share a tile. Fields 8 and
        // 9 hold the object's x and y.
        for (int i = 0; i < portalCount; i++) {
            int index = portalIndices[i] & 0xff;
            if (x == mapObjects[index][8] && y == mapObjects[index][9]) {
                return 96;
            }
        }

        for (int i = 0; i < gateCount; i++) {
            int index = gateIndices[i] & 0xff;
            if (x == mapObjects[index][8] && y == mapObjects[index][9]) {
                return 115;
            }
        }

        return -1;
    }

    private static void updateMapTileFlag() {
        for (int i = 0; i < switchCount; i++) {
            int index = switchIndices[i] & 0xff;
            // Only switches with bit 2 of field 4 set write into the tile map.
            if ((mapObjects[index][4] & 2) != 0) {
                byte type = mapObjects[index][7];
                short tile = -1;
                switch (type) {
                    case 10:
                        tile = 96;
                        break;

                    case 12:
                        if (objectToggled[index]) {
                            tile = 99;
                        } else {
                            tile = 98;
                        }
                        break;

                    case 19:
                        if (objectToggled[index]) {
                            tile = 114;
                        } else {
                            tile = 115;
                        }
                        break;

                    case 29:
                        tile = mapObjects[index][8];
                        // A negative field 8 leaves the tile at -1.
                        if (tile >= 0) {
                            tile = conveyorBeltTile[tile];
                        }
                        break;

                    default:
                        break;
                }
                // The map stores tile + 1, so -1 becomes 0 (no tile). Rows are indexed by field 1
                // and columns by field 0.
                tileMap[mapObjects[index][1]][mapObjects[index][0]] = (byte) (tile + 1);
            }
        }

    }

    private static void resetLinkedTriggers(int id) {
        for (int i = 0; i < mapObjectCount; i++) {
            // Type 20 objects whose field 8 matches the id are reset to state -1.
            if (mapObjects[i][7] == 20 && mapObjects[i][8] == id) {
                setObjectState(i, (byte) -1);
            }
        }

    }
}
