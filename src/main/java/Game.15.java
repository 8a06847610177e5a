import javax.microedition.lcdui.Graphics;

public final class Game extends ScreenBase {


    public static byte mode = 0;
    public static int animTimer = 0;

    private static int viewHeight = ScreenBase.screenHeight - 0;
    private static int[] cameraOffset = new int[4];
    public static int activeSlot = 0;
    private static boolean dirty2 = false;

    private static byte[] cellX = new byte[2];
    private static byte[] cellY = new byte[2];
    private static int[] guardX = new int[2];
    private static int[] guardY = new int[2];
    private static int[] angle = new int[2];
    private static byte[] guardHomeX = new byte[2];
    private static byte[] guardHomeY = new byte[2];
    private static byte[] dirIndex = new byte[2];
    private static boolean[] blinkOn = new boolean[2];

    public static boolean[] flags = new boolean[2];

    private static final short[][] arrowFrames = new short[][] {
        {63,64,63,65}, {60,61,60,62}, {54,55,54,56}, {57,58,57,59}
    };

    private static byte[] guardIndex = new byte[2];
    private static int[] shotCounts = new int[2];
    private static int[] spawnCounts = new int[2];

    private static short[] deathFrames = new short[] {
        90,91,92,93
    };

    private static int[] sparkleIds = new int[] {
        306,307,308,309,310,311,312,313,314,315,316,317,318,319,320
    };

    private static final int[] frameIndices = new int[] {
        35,36,37,38,39,40,66,41,42,43,44,67,45,46,47,48,49,65
    };

    private static final int[] itemCosts = new int[] {
        -1,86,95,123,100,-1,-1,270,102,144,-1,-1,232,120,285,-1,-1,850
    };

    private static final int[] itemIds = new int[] {
        50,51,52,53,54,56,57,58,59,60,61,62,63,64
    };

    public static byte[] cursorState = new byte[2];
    private static int[] counts = new int[2];
    /**
     * Holds one handle per frameIndices entry. itemCosts has the same length (18), so the three
     * arrays share one index.
     */
    public static MenuItem[] cellHandles = new MenuItem[frameIndices.length];

    private static byte gameStage;
    public static byte difficulty2;

    /**
     * Rows are indexed by alert kind. Each row holds (x, y) offset pairs for dirIndex 1..4.
     */
    private static final byte[][] dirOffsets = new byte[][] {
        {0,-4,-6,-1,-5,-4,0,-7}, {0,0,0,0,0,0,0,0}, {0,0,0,0,0,0,0,0},
        {-3,-7,-7,-7,-7,-8,-7,-7}, {6,0,0,3,-6,0,1,-3}
    };

    private static byte[][] alertMap;
    private static int activeCount;
    public static int alertPending;
    private static int activePlayer;
    private static int hitTimer;
    private static int hitFrames;
    private static int fullIconCount;
    private static int hunterMax;
    private static int barMax;
    private static int barTotal;
    private static boolean cameraLowered;
    private static boolean clearFlag;
    private static boolean minigameRunning;
    private static int phase;
    private static int phaseTimer;
    private static final int[] delayTimes;
    private static int ammo;
    private static int gridX;
    private static int gridY;
    private static int originX;
    private static int originY;
    private static int[] pieceX;
    private static int[] pieceY;
    private static int[] pixelX;
    private static int[] pixelY;
    private static boolean gameOver;
    private static int overTimer;
    private static boolean[] visible2;
    private static int facing2;
    private static final int[] frames;
    private static int animTick2;
    private static int animFrame2;
    private static boolean swapping;
    private static int waitTimer;
    private static int waitDuration;
    private static int[] swapIndices;
    private static int[] oldX;
    private static int[] oldY;
    private static int[] fromX;
    private static int[] fromY;
    private static int[] deltaX;
    private static int[] deltaY;
    private static int sparkTimer;

    private static short[] trigTable;
    private static boolean tablesReady;
    public static int[] itemType;
    public static int[] lifetimes;
    public static int[] itemX;
    public static int[] itemY;
    public static int[] prevX;
    public static int[] prevY2;
    public static int[] velX;
    public static int[] velY;
    private static int emitOwner;
    private static int[] owners;
    public static int[] windX;
    public static int[] accelX;
    public static int[] driftX;
    public static int[] driftY;
    public static int[] drag;
    public static int itemCount;
    public static int particleMax;
    private static int spawnTimer;

    private static final int[] enemyFrames;
    private static int gameTimer;
    private static int[] frameElapsed;
    private static int[] enemySlots;
    private static int[] frameLoop;
    private static final int[] sequenceFrames;

    private static int[] sequenceElapsed;
    private static int[] sequenceStep;

    private static void drawSprite(int frame, int x, int y, int dy, int dh, Graphics graphics) {
        // Maps world pixels to screen pixels with the camera at the centre of the view.
        int screenX = x - cameraOffset[0] + (ScreenBase.screenWidth >> 1);
        int screenY = y - cameraOffset[1] + (viewHeight >> 1);
        short[] frameData;
        short offsetX = (frameData = ResourceCache.frames[frame])[4];
        short offsetY = frameData[5];
        short width = frameData[2];
        short height = frameData[3];
        // dh extends the clip below the frame's height, but the clip is cut at viewHeight so
        // nothing is drawn below the view.
        int clipHeight = height + dh;
        if (screenY - offsetY + clipHeight >= viewHeight) {
            clipHeight = viewHeight - screenY + offsetY;
        }
        graphics.setClip(screenX - offsetX, screenY - offsetY, width, clipHeight);
        ResourceCache.drawFrame(screenX, screenY + dy, frame, graphics);
        // Dividing by 24 turns pixel coordinates into tile cells.
        drawTileBlob(x / 24, y / 24, graphics);
    }

    /**
     * Round state machine: 0 waits, then shows all pieces; 1 waits; 2 shuffles pieces by pairwise
     * swaps; 3 counts down and checks the tiles under the pieces; 4 waits, then resets the pieces
     * and loops to 0.
     */
    private static void updatePhases(int elapsed) {
        // After game over only overTimer advances. Once 1000 ms have passed, the minigame stops
        // and the type-8 tiles are removed.
        if (gameOver) {
            overTimer += elapsed;
            if (overTimer >= 1000) {
                minigameRunning = false;
                cameraLowered = false;
                removeTilesOfType(8);
            }
            return;
        }

        animTick2 += elapsed;
        // animFrame2 steps through 0..7 every 150 ms, a 1200 ms cycle used for bobbing in
        // drawTrails.
        if (animTick2 >= 150) {
            animTick2 -= 150;
            animFrame2++;
            if (animFrame2 >= 8) {
                animFrame2 = 0;
            }
        }

        phaseTimer += elapsed;
        switch (phase) {
            case 0:
                if (phaseTimer >= delayTimes[0]) {
                    phaseTimer -= delayTimes[0];
                    phase = 1;
                    phaseTimer = 0;
                    for (int i = 0; i < 3; i++) {
                        visible2[i] = true;
                    }
                }
                break;
            case 1:
                if (phaseTimer >= delayTimes[1]) {
                    phaseTimer -= delayTimes[1];
                    phase = 2;
                    phaseTimer = 0;
                    swapping = false;
                }
                break;
            case 2:
                // Shuffling only ends between swaps, so every piece rests on its grid cell when
                // phase 3 begins.
                if (phaseTimer >= delayTimes[2] && !swapping) {
                    phaseTimer = 0;
                    barMax = delayTimes[3];
                    clearFlag = true;
                    phase = 3;
                    flags[0] = true;
                    break;
                }

                if (swapping) {
                    waitTimer += elapsed;
                    if (waitTimer >= waitDuration) {
                        // swap finished: the two pieces trade their grid cells
                        for (int i = 0; i < 2; i++) {
                            pieceX[swapIndices[i]] = oldX[1 - i];
                            pieceY[swapIndices[i]] = oldY[1 - i];
                            pixelX[swapIndices[i]] = pieceX[swapIndices[i]] * 24 << 8;
                            pixelY[swapIndices[i]] = pieceY[swapIndices[i]] * 24 << 8;
                        }
                        swapping = false;
                        break;
                    }
                    for (int i = 0; i < 2; i++) {
                        // delta is the piece's own position minus its partner's. So when waitTimer
                        // reaches waitDuration, each piece sits where the other started.
                        pixelX[swapIndices[i]] = fromX[i] - deltaX[i] * waitTimer / waitDuration;
                        pixelY[swapIndices[i]] = fromY[i] - deltaY[i] * waitTimer / waitDuration;
                    }
                    break;
                }

                if (waitTimer < delayTimes[2]) {
                    // pick two different pieces and start moving them towards each other
                    swapping = true;
                    waitTimer = 0;
                    waitDuration = (difficulty2 < 1 ? 230 : 280) + nextRandom() % 70;
                    // >>>1 makes the random value non-negative before %3, giving 0..2. The loop
                    // below guarantees two different pieces.
                    swapIndices[0] = (nextRandom() >>> 1) % 3;
                    do {
                        swapIndices[1] = (nextRandom() >>> 1) % 3;
                    } while (swapIndices[0] == swapIndices[1]);
                    for (int i = 0; i < 2; i++) {
                        oldX[i] = pieceX[swapIndices[i]];
                        oldY[i] = pieceY[swapIndices[i]];
                        fromX[i] = pixelX[swapIndices[i]];
                        fromY[i] = pixelY[swapIndices[i]];
                    }
                    for (int i = 0; i < 2; i++) {
                        deltaX[i] = pixelX[swapIndices[i]] - pixelX[swapIndices[1 - i]];
                        deltaY[i] = pixelY[swapIndices[i]] - pixelY[swapIndices[1 - i]];
                    }
                }
                break;
            case 3:
                phaseTimer += elapsed;
                barMax = delayTimes[3] - phaseTimer;
                // When time runs out, the active slot loses a shot and only piece 0 stays visible.
                if (phaseTimer >= delayTimes[3]) {
                    shotCounts[activeSlot]--;
                    activePlayer = activeSlot;
                    hitTimer = 0;
                    hitFrames = 7;
                    spawnCounts[activeSlot] = 0;
                    alertPending = 1;
                    phase = 4;
                    phaseTimer = 0;
                    clearFlag = false;
                    flags[0] = false;
                    for (int i = 1; i < 3; i++) {
                        visible2[i] = false;
                    }
                    visible2[0] = true;
                    break;
                }
                for (int i = 0; i < 3; i++) {
                    // Any piece on a tile whose extra value is 4 or more ends the round, but only
                    // piece 0 has an effect. Which effect depends on facing2: 0 costs ammo and an
                    // icon, 1 charges a shot to player 0, and 2 charges one to player 1.
                    if (getExtra(pieceX[i], pieceY[i]) >= 4) {
                        if (i == 0) {
                            if (facing2 == 0) {
                                ammo--;
                                fullIconCount--;
                                emitBurst(3, 40, pixelX[0] >> 8, pixelY[0] >> 8, 15, 12, 0, 360, 800, 200);
                                // Losing the last ammo ends the game, and the return also skips
                                // spark emission for this update.
                                if (ammo <= 0) {
                                    gameOver = true;
                                    overTimer = 0;
                                    return;
                                }
                            } else if (facing2 == 1) {
                                shotCounts[0]--;
                                activePlayer = 0;
                                hitTimer = 0;
                                hitFrames = 7;
                                spawnCounts[0] = 0;
                                alertPending = 1;
                            } else {
                                shotCounts[1]--;
                                activePlayer = 1;
                                hitTimer = 0;
                                hitFrames = 7;
                                alertPending = 1;
                            }
                        }
                        phase = 4;
                        phaseTimer = 0;
                        clearFlag = false;
                        flags[0] = false;
                        for (int j = 1; j < 3; j++) {
                            visible2[j] = false;
                        }
                    }
                }
                break;
            case 4:
                phaseTimer += elapsed;
                if (phaseTimer >= delayTimes[4]) {
                    cellX[activeSlot] = (byte) gridX;
                    cellY[activeSlot] = (byte) gridY;
                    animTimer = 0;
                    blinkOn[activeSlot] = false;
                    moveCell(cellX[activeSlot], cellY[activeSlot], activeSlot);
                    // This is the same layout as startLevel: piece 0 at the origin, the others 3
                    // cells left and right and 5 cells below. Both places must stay in sync.
                    pieceX[0] = originX;
                    pieceY[0] = originY;
                    pieceX[1] = originX - 3;
                    pieceY[1] = originY + 5;
                    pieceX[2] = originX + 3;
                    pieceY[2] = originY + 5;
                    for (int i = 0; i < 3; i++) {
                        pixelX[i] = pieceX[i] * 24 << 8;
                        pixelY[i] = pieceY[i] * 24 << 8;
                    }
                    // The new facing2 (0..2) selects piece 0's drawing and its effect in the next
                    // round.
                    facing2 = (nextRandom() >>> 1) % 3;
                    phaseTimer = 0;
                    phase = 0;
                }
                break;
        }

        sparkTimer += elapsed;
        if (sparkTimer >= 100) {
            sparkTimer -= 100;
            // Every 100 ms, two type-7 particles fly outward around the grid cell.
            emitSpread(7, 2, gridX * 24 - 48, gridY * 24 - 48, 48, 20, 5, 5000, 1000);
        }
    }

    private static void drawTrails(Graphics graphics) {
        for (int i = 0; i <= itemCount; i++) {
            int screenX = (itemX[i] >> 14) - cameraOffset[0] + (ScreenBase.screenWidth >> 1);
            int screenY = (itemY[i] >> 14) - cameraOffset[1] + (viewHeight >> 1);
            if (itemType[i] == 3) {
                graphics.setColor(16711680);
                graphics.drawLine(screenX, screenY, screenX, screenY);
            }
            if (itemType[i] == 7) {
                int endX = (prevX[i] >> 14) - cameraOffset[0] + (ScreenBase.screenWidth >> 1);
                int endY = (prevY2[i] >> 14) - cameraOffset[1] + (viewHeight >> 1);
                // Each channel fades from (177,130,228) at lifetime 6000 to (76,22,107) at 0. The
                // channels stay within their byte only for lifetimes up to 6000. The type-7
                // particles emitted in updatePhases start from lifeBase 5000 with a remainder of
                // 1000.
                graphics.setColor((177 - 101 * (6000 - lifetimes[i]) / 6000 << 16) +
                    (130 - 108 * (6000 - lifetimes[i]) / 6000 << 8) +
                    (228 - 121 * (6000 - lifetimes[i]) / 6000));
                graphics.drawLine(screenX, screenY, endX, endY);
            }
        }
        for (int i = 0; i < 3; i++) {
            if (visible2[i]) {
                int screenX = (pixelX[i] >> 8) - cameraOffset[0] + (ScreenBase.screenWidth >> 1);
                int screenY = (pixelY[i] >> 8) - cameraOffset[1] + (viewHeight >> 1);
                int dx = animFrame2 % 2 == 1 ? 1 : 0;
                int dy = animFrame2 < 4 ? 1 : 0;
                switch (facing2) {
                    case 0:
                        ResourceCache.drawFrame(screenX, screenY + dy, frames[facing2], graphics);
                        break;
                    case 1:
                        ResourceCache.drawFrame(screenX, screenY + dy, 181, graphics);
                        ResourceCache.drawFrame(screenX + dx, screenY + dy, 183, graphics);
                        break;
                    case 2:
                        ResourceCache.drawFrame(screenX, screenY + dy, 182, graphics);
                        ResourceCache.drawFrame(screenX + dx, screenY + dy, 184, graphics);
                        break;
                }
            }
        }
    }

    /**
     * Resets the minigame. The piece and swap arrays are reallocated on every call, so no
     * positions carry over between levels.
     */
    private static void startLevel(int startX, int startY) {
        fullIconCount = 3;
        hunterMax = 3;
        barMax = 0;
        barTotal = delayTimes[3];
        cameraLowered = true;
        clearFlag = false;
        layoutSlider();
        minigameRunning = true;
        swapping = false;
        phase = 0;
        ammo = 3;
        gameOver = false;
        gridX = guardHomeX[activeSlot];
        gridY = guardHomeY[activeSlot];
        originX = startX;
        originY = startY;
        flags[0] = false;
        flags[1] = false;
        hasTileFlag(guardHomeX[activeSlot], guardHomeY[activeSlot], (byte) -1);
        facing2 = 0;
        phaseTimer = 0;
        pieceX = new int[3];
        pieceY = new int[3];
        visible2 = new boolean[3];
        pixelX = new int[3];
        pixelY = new int[3];
        visible2[0] = true;
        pieceX[0] = startX;
        pieceY[0] = startY;
        pieceX[1] = startX - 3;
        pieceY[1] = startY + 5;
        pieceX[2] = startX + 3;
        pieceY[2] = startY + 5;
        for (int i = 0; i < 3; i++) {
            pixelX[i] = pieceX[i] * 24 << 8;
            pixelY[i] = pieceY[i] * 24 << 8;
        }
        swapIndices = new int[2];
        oldX = new int[2];
        oldY = new int[2];
        fromX = new int[2];
        fromY = new int[2];
        deltaX = new int[2];
        deltaY = new int[2];
        sparkTimer = 0;
    }

    public static final void initTables() {
        if (!tablesReady) {
            tablesReady = true;
            itemType = new int[400];
            lifetimes = new int[400];
            itemX = new int[400];
            itemY = new int[400];
            prevX = new int[400];
            prevY2 = new int[400];
            velX = new int[400];
            velY = new int[400];
            owners = new int[400];
            int spare1 = 0;
            int spare2 = 0;
            int spare3 = 0;
            int rate = 20520;
            int index = 0;
            int accum = 0;
            // fills the per-degree direction table with an incremental recurrence
            while (index < 360) {
                int step = accum / 57;
                rate -= step;
                accum += rate / 57;
                trigTable[index++] = (short) step;
            }
        }
    }

    public static final void emitBurst(int type, int count, int x, int y, int speedBase, int speedRange, int angleBase, int angleRange, int lifeBase, int lifeRange) {
        // itemCount is the index of the last live particle, or -1 when there are none. The cap
        // therefore never lets more than particleMax slots be used. When the pool is full, count
        // drops to zero or below and nothing is emitted.
        if (1 + count + itemCount > particleMax) {
            count = particleMax - itemCount - 1;
        }
        // Particle positions carry 14 fractional bits, so one pixel is 16384 units. Drawing undoes
        // this with >>14.
        int posX = x * 16384;
        int posY = y * 16384;
        for (int n = 0; n < count; n++) {
            int rawAngle;
            int perpAngle;
            int wrapped;
            int normalized;
            // The angle is angleBase plus a random offset of at most angleRange/2, wrapped only
            // once into 0..359. That wrap only holds if angleBase lies in 0..359 and angleRange is
            // below 720. perpAngle is the same angle plus 90, so the two table lookups give
            // perpendicular components. For example, angleBase 180 with angleRange 120 keeps the
            // angle within 60 of 180.
            perpAngle = (normalized = (wrapped = (rawAngle = angleBase + nextRandom() % (angleRange / 2 + 1)) - (rawAngle >= 360 ? 360 : 0)) + (wrapped < 0 ? 360 : 0)) + 90 >= 360 ? normalized - 270 : normalized + 90;
            int speed = speedRange != 0 ? speedBase + nextRandom() % speedRange : speedBase;
            itemCount++;
            itemType[itemCount] = type;
            lifetimes[itemCount] = lifeRange != 0 ? lifeBase + nextRandom() % lifeRange : lifeBase;
            itemX[itemCount] = posX;
            itemY[itemCount] = posY;
            velX[itemCount] = speed * trigTable[normalized];
            velY[itemCount] = speed * trigTable[perpAngle];
            owners[itemCount] = emitOwner;
        }
    }

    public static final void emitTowards(int type, int count, int startX, int startY, int targetX, int targetY, int speedBase, int speedRange, int lifeBase, int lifeRange) {
        if (1 + count + itemCount > particleMax) {
            count = particleMax - itemCount - 1;
        }
        for (int n = 0; n < count; n++) {
            int scaled;
            int speed;
            // Scaling by trigTable[90], the table's peak, and then by dx/dist gives the same speed
            // as emitBurst in any direction.
            scaled = (speed = speedRange != 0 ? speedBase + nextRandom() % speedRange : speedBase) * trigTable[90];
            int dx = targetX - startX;
            int dy = targetY - startY;
            int dist;
            // When start and target coincide, dist is forced to 1 to avoid dividing by zero. dx
            // and dy are 0 then, so the particle has no velocity.
            if ((dist = sqrt(dx * dx + dy * dy)) == 0) {
                dist = 1;
            }
            itemCount++;
            itemType[itemCount] = type;
            lifetimes[itemCount] = lifeRange != 0 ? lifeBase + nextRandom() % lifeRange : lifeBase;
            itemX[itemCount] = startX * 16384;
            itemY[itemCount] = startY * 16384;
            prevX[itemCount] = itemX[itemCount];
            prevY2[itemCount] = itemY[itemCount];
            velX[itemCount] = scaled * dx / dist;
            velY[itemCount] = scaled * dy / dist;
        }
    }

    public static final void emitSpread(int type, int count, int x, int y, int radius, int speedBase, int speedRange, int lifeBase, int lifeRange) {
        for (int n = 0; n < count; n++) {
            // Each particle starts at a random point in the square of side 2*radius+1 at (x, y).
            // It aims at the point three times as far from the square's centre, so it always moves
            // outward. The call in updatePhases passes x = gridX*24 - 48 with radius 48, which
            // centres the square on gridX*24.
            int targetX = x + (nextRandom() >>> 1) % (radius * 2 + 1);
            int targetY = y + (nextRandom() >>> 1) % (radius * 2 + 1);
            int centerX = x + radius;
            int centerY = y + radius;
            emitTowards(type, 1, targetX, targetY, centerX + (targetX - centerX) * 3, centerY + (targetY - centerY) * 3, speedBase, speedRange, lifeBase, lifeRange);
        }
    }

    private static void updateParticles(int elapsed) {
        // windX[4] takes a small random walk and is reset to 0 once it leaves -2..2.
        windX[4] += nextRandom() % 2;
        if (windX[4] < -2 || windX[4] > 2) {
            windX[4] = 0;
        }
        for (int i = 0; i < itemCount + 1; i++) {
            int remaining;
            if ((remaining = lifetimes[i] - elapsed) < 1) {
                // expired: move the last particle into this slot
                if (i == itemCount) {
                    owners[i] = -1;
                    itemCount--;
                } else {
                    itemType[i] = itemType[itemCount];
                    lifetimes[i] = lifetimes[itemCount];
                    prevY2[i] = prevY2[itemCount];
                    prevX[i] = prevX[itemCount];
                    itemX[i] = itemX[itemCount];
                    itemY[i] = itemY[itemCount];
                    velX[i] = velX[itemCount];
                    velY[i] = velY[itemCount];
                    owners[i] = owners[itemCount];
                    itemCount--;
                    i--;
                }
            } else {
                lifetimes[i] = remaining;
                int type = itemType[i];
                if (drag[type] != 0) {
                    // Each update removes velocity*drag*elapsed/16384 of the velocity. For
                    // example, drag 16 over 64 ms removes 1/16 of the speed.
                    velX[i] -= velX[i] * drag[type] * elapsed >> 14;
                    velY[i] -= velY[i] * drag[type] * elapsed >> 14;
                }
                velX[i] += windX[type] * elapsed;
                velY[i] += accelX[type] * elapsed;
                prevX[i] = itemX[i];
                prevY2[i] = itemY[i];
                // Velocity is in position units per 16 ms, hence the >>4 after multiplying by
                // elapsed.
                itemX[i] += (velX[i] + driftX[type]) * elapsed >> 4;
                itemY[i] += (velY[i] + driftY[type]) * elapsed >> 4;
            }
        }
    }

    private static void drawParticles(Graphics graphics) {
        for (int i = 0; i <= itemCount; i++) {
            if (itemType[i] == 0) {
                graphics.setColor(0);
                int screenX = (itemX[i] >> 14) - cameraOffset[0] + (ScreenBase.screenWidth >> 1);
                int screenY = (itemY[i] >> 14) - cameraOffset[1] + (viewHeight >> 1);
                graphics.drawLine(screenX, screenY, screenX, screenY);
            } else if (itemType[i] == 4) {
                // Type-4 colour changes as the remaining lifetime drops past 1250 and then 625 ms.
                if (lifetimes[i] > 1250) {
                    graphics.setColor(16763180);
                } else if (lifetimes[i] > 625) {
                    graphics.setColor(12612869);
                } else {
                    graphics.setColor(6231040);
                }
                int screenX = (itemX[i] >> 14) - cameraOffset[0] + (ScreenBase.screenWidth >> 1);
                int screenY = (itemY[i] >> 14) - cameraOffset[1] + (viewHeight >> 1);
                graphics.drawLine(screenX, screenY, screenX, screenY);
            } else if (itemType[i] == 5) {
                int screenX = (itemX[i] >> 14) - cameraOffset[0] + (ScreenBase.screenWidth >> 1);
                int screenY = (itemY[i] >> 14) - cameraOffset[1] + (viewHeight >> 1);
                graphics.setColor(4210752);
                graphics.drawLine(screenX, screenY, screenX, screenY);
            } else if (itemType[i] == 8) {
                int screenX = (itemX[i] >> 14) - cameraOffset[0] + (ScreenBase.screenWidth >> 1);
                int screenY = (itemY[i] >> 14) - cameraOffset[1] + (viewHeight >> 1);
                graphics.setColor(16711680);
                graphics.drawLine(screenX, screenY, screenX, screenY);
            }
        }
    }

    private static void updateSparks(int elapsed) {
        spawnTimer += elapsed;
        if (spawnTimer >= 200) {
            spawnTimer -= 200;
            for (int i = 0; i < activeCount; i++) {
                // Checked every 200 ms: only alerts of kind 2 or 3, with alertMap[5] equal to 1
                // and no slot found, give off sparks.
                if ((alertMap[6][i] == 2 || alertMap[6][i] == 3) && alertMap[5][i] == 1 && findSlot(alertMap[1][i], alertMap[0][i]) == -1) {
                    int sparkX;
                    int sparkY;
                    // A guard's own alert anchors at the guard's moving position plus a
                    // per-direction offset. emitOwner tags the burst so shiftParticles can move it
                    // along with the guard. It is reset to -1 afterwards so later emitters do not
                    // tag their particles.
                    if (i == guardIndex[0]) {
                        int baseX = guardX[0] >> 8;
                        int baseY = guardY[0] >> 8;
                        emitOwner = 0;
                        // dirIndex must be 1..4 here, because each dirOffsets row holds four (x,
                        // y) pairs.
                        sparkX = baseX + dirOffsets[alertMap[6][i]][dirIndex[0] * 2 - 2];
                        sparkY = baseY + dirOffsets[alertMap[6][i]][dirIndex[0] * 2 - 1];
                    } else if (i == guardIndex[1]) {
                        int baseX = guardX[1] >> 8;
                        int baseY = guardY[1] >> 8;
                        emitOwner = 1;
                        sparkX = baseX + dirOffsets[alertMap[6][i]][dirIndex[1] * 2 - 2];
                        sparkY = baseY + dirOffsets[alertMap[6][i]][dirIndex[1] * 2 - 1];
                    } else {
                        sparkX = alertMap[1][i] * 24;
                        sparkY = alertMap[0][i] * 24;
                    }
                    sparkY -= 10;
                    if (alertMap[6][i] == 2) {
                        sparkX += 0;
                        sparkY -= 4;
                    } else {
                        sparkX -= 3;
                        sparkY -= 6;
                    }
                    // The angle stays within 60 of 180, and lifetimes of about 2000 ms pass
                    // through the colour thresholds 1250 and 625 in drawParticles.
                    emitBurst(4, 4, sparkX, sparkY, 3, 2, 180, 120, 2000, 500);
                    emitOwner = -1;
                }
            }
        }
    }

    /**
     * dx and dy are in 1/256-pixel units, like guardX. Shifting by 6 turns 256 (one pixel) into
     * 16384, which is one pixel of particle position.
     */
    private static void shiftParticles(int owner, int dx, int dy) {
        for (int i = 0; i < itemCount + 1; i++) {
            if (owners[i] == owner) {
                itemX[i] += dx << 6;
                itemY[i] += dy << 6;
            }
        }
    }

    /**
     * This only detaches particles from their owner so later shifts skip them; the particles stay
     * alive.
     */
    private static void clearParticles() {
        for (int i = 0; i < itemCount + 1; i++) {
            owners[i] = -1;
        }
    }

    private static void updateTimers(int elapsed) {
        // Sequences and enemy frames only advance while gameStage is 2.
        if (gameStage != 2) {
            return;
        }
        for (int i = 0; i < 2; i++) {
            if (sequenceStep[i] >= 0) {
                sequenceElapsed[i] += elapsed;
                if (sequenceElapsed[i] >= 100) {
                    sequenceElapsed[i] -= 100;
                    sequenceStep[i]++;
                    // the second sequence starts once the first is halfway through
                    if (i == 0 && sequenceStep[1] < 0 && sequenceStep[0] == sequenceFrames.length / 2) {
                        sequenceStep[1] = 0;
                        sequenceElapsed[1] = 0;
                    }
                    if (sequenceStep[i] >= sequenceFrames.length) {
                        sequenceStep[0] = -1;
                        sequenceStep[1] = -1;
                    }
                }
            }
        }
        gameTimer -= elapsed;
        for (int i = 0; i < 8; i++) {
            if (enemySlots[i] >= 0) {
                frameElapsed[i] += elapsed;
                // With frameLoop 0, each frame lasts 120 ms and all of enemyFrames plays. With
                // frameLoop 1, frames last 150 ms and playback stops one entry before the last.
                int duration = frameLoop[i] == 0 ? 120 : 150;
                if (frameElapsed[i] >= duration) {
                    frameElapsed[i] -= duration;
                    enemySlots[i]++;
                    if (enemySlots[i] >= enemyFrames.length || enemySlots[i] >= enemyFrames.length - 1 && frameLoop[i] == 1) {
                        enemySlots[i] = -1;
                    }
                }
            }
        }
    }

}
