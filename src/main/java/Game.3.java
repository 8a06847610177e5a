import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends ScreenBase {
    public static byte mode = 0;
    public static int keyState = 0;
    private static int viewHeight = ScreenBase.screenHeight - 0;
    private static boolean fullRedraw;
    private static boolean changed = false;
    private static int[] cameraOffset = new int[4];
    private static boolean dirtyPending;
    private static boolean fullRefreshPending;
    private static boolean firstFrame = true;
    private static int elapsedTicks2;
    private static int[] scratch = new int[15];
    public static int side = 0;
    private static boolean dirty2 = false;
    private static byte secondUnitOpensGates = 0;
    private static byte difficulty3 = 0;
    private static byte secondUnitBreaksWalls = 0;
    private static boolean done = false;
    private static byte[] cellX = new byte[2];
    private static byte[] cellY = new byte[2];
    private static int[] guardX = new int[2];
    private static int[] guardY = new int[2];
    private static byte[] guardHomeX = new byte[2];
    private static byte[] guardHomeY = new byte[2];
    private static int[] savedValuesA = new int[2];
    private static int[] savedValuesB = new int[2];
    private static int[] savedTimesA = new int[2];
    private static int[] markerDelays = new int[2];
    private static byte[] dirIndex = new byte[2];
    private static boolean[] blinkOn = new boolean[2];
    private static boolean[] activeFlags = new boolean[2];
    private static int[] animTick = new int[2];
    private static int moveCount;
    private static boolean infiniteLives;
    public static boolean[] flags = new boolean[2];
    private static boolean[] visible = new boolean[2];
    private static boolean[] dirty = new boolean[2];
    private static byte[] kindA = new byte[2];
    private static byte[] kindB = new byte[2];
    /**
     * One row per facing, four animation frames each in the pattern a, b, a, c.
     */
    private static final short[][] arrowFrames = {{63, 64, 63, 65}, {60, 61, 60, 62}, {54, 55, 54, 56}, {57, 58, 57, 59}};
    private static byte[] guardIndex = new byte[2];
    private static byte[] guardTarget = new byte[2];
    private static boolean[] gotFlag = new boolean[2];
    public static int counter;
    private static int[] lives = new int[2];
    private static int[] spawnTimers = new int[2];
    private static int[] spawnCounts = new int[2];
    private static short[] deathFrames = {90, 91, 92, 93};
    /**
     * The three duration tables are indexed by difficulty2 (0..2).
     */
    private static final int[] roundDurationsA = {1600, 800, 800};
    private static final int[] roundDurationsB = {4000, 2000, 2000};
    private static final int[] roundDurationsC = {6000, 3000, 3000};
    /**
     * A value of −1 means the unit has not started its death slide.
     */
    private static int[] wallSides = {-1, -1};
    /**
     * Indexed by facing − 1.
     */
    private static final byte[] facingOffsets = {2, 3, 0, 1};
    private static byte comboIndex;
    private static boolean pauseActive = false;
    private static int flashTimer = 0;
    private static int hurryTimer = 2000;
    private static boolean gameOver;
    private static int elapsedTicks;
    public static int elapsedMillis = 0;
    private static int bonusTimer = -1;
    private static final int[] itemCosts = {-1, 86, 95, 123, 100, -1, -1, 270, 102, 144, -1, -1, 232, 120, 285, -1, -1, 850};
    private static final int[] itemIdsB = {50, 51, 52, 53, 54, 56, 57, 58, 59, 60, 61, 62, 63, 64};
    private static int[] counts = new int[2];
    private static final int[] hudPositions = {screenHeight - 28 - 24, screenHeight - (Font.getFont(32, 0, 0).getHeight() + 2)};
    public static MenuItem currentPage = null;
    public static MenuItem[] cellHandles = new MenuItem[((Game) null).frameIndices.length];
    public static byte[][] tileMap = (byte[][]) null;
    private static byte mapWidth;
    private static byte mapHeight;
    private static byte endState;
    public static byte difficulty;
    private static int lastDrawTicks;
    public static int currentIndex = 33;
    private static byte gameStage;
    private static byte[] tileFlags;
    private static byte[] holeX;
    private static byte[] holeY;
    private static byte[] holeTile;
    public static byte difficulty2;
    public static Image backgroundImage;
    private static int[] cameraXs;
    private static int[] cameraYs;
    private static boolean reloadRequested = false;
    private static byte[][] alertMap;
    private static int dirtyTop;
    private static int dirtyLeft;
    private static int dirtyBottom;
    private static int dirtyRight;
    private static boolean cameraLocked;
    public static int alertPending;
    private static boolean boardChanged;
    private static int activePlayer;
    private static int hitTimer;
    private static int hitFrames;
    private static boolean bossAlert;
    private static boolean stepBlocked;
    private static boolean autoPlay;
    private static int moveDelay;
    private static boolean reselectPending;
    private static boolean pendingFlag;
    private static boolean modeChangePending;
    private static int lastValue;
    public static int idleTicks;
    private static byte[] bonusActive;
    private static int lastBoxIndex;
    public static int bestLevel;
    private static byte aiState;
    private static boolean cameraFree;
    private static boolean frozen;
    private static boolean forceSecondUnitTimer;
    private static int spriteWriteIndex;
    private static int gameTimer;
    private static boolean spriteFlip;
    private static int[] frameElapsed;
    private static int[] enemySlots;
    private static int[] frameLoop;
    private static int[] enemyPixelX;
    private static int[] enemyPixelY;
    private static boolean active;

    public final void onKeyReleased(int key) {
        // Each released key clears its own bit: 1 up, 2 down, 4 left, 8 right, 16 fire. Two key
        // codes share each bit.
        switch (key) {
            case 1:
            case 12:
                keyState &= ~1;
                return;
            case 2:
            case 18:
                keyState &= ~2;
                return;
            case 3:
            case 14:
                keyState &= ~4;
                return;
            case 4:
            case 16:
                keyState &= ~8;
                return;
            case 7:
            case 15:
                keyState &= ~16;
                break;
            default:
                break;
        }
    }

    private static void steerUnit(int unit) {
        if (cameraFree) {
            return;
        }
        if (bossAlert) {
            return;
        }
        // A blocked move is not retried while the key is still held. The unit must release first,
        // unless it is following scripted input.
        if (!dirty[unit] && activeFlags[unit] && keyState != 0) {
            return;
        }
        activeFlags[unit] = false;
        // Only one direction is taken per tick, in the order left, right, up, down, so diagonal
        // moves never happen.
        if ((keyState & 4) != 0) {
            moveUnit(-1, 0, (byte) 3, (byte) 1, unit);
            return;
        }
        if ((keyState & 8) != 0) {
            moveUnit(1, 0, (byte) 1, (byte) 3, unit);
            return;
        }
        if ((keyState & 1) != 0) {
            moveUnit(0, -1, (byte) 4, (byte) 2, unit);
            return;
        }
        if ((keyState & 2) != 0) {
            moveUnit(0, 1, (byte) 2, (byte) 4, unit);
        }
    }

    private static void moveUnit(int dx, int dy, byte newDir, byte oppositeDir, int unit) {
        // While the unit holds or is linked to something, pressing a new direction only turns it.
        // The actual step needs another press.
        if (dirIndex[unit] != newDir) {
            int found = 0;
            if (guardIndex[unit] >= 0 && (alertMap[6][guardIndex[unit]] == 0 || alertMap[6][guardIndex[unit]] == 4)) {
                alertMap[7][guardIndex[unit]] = 1;
                changed = true;
                alertMap[4][guardIndex[unit]] = newDir;
                found = 1;
            }
            if (guardTarget[unit] >= 0) {
                found = 1;
            }
            if (found == 1) {
                dirIndex[unit] = newDir;
                activeFlags[unit] = true;
                return;
            }
        }
        // The facing is stored even when the step below fails or leaves the map.
        dirIndex[unit] = newDir;
        int nx = guardHomeX[unit] + dx;
        int ny = guardHomeY[unit] + dy;
        if (nx >= 0 && ny >= 0 && nx < mapWidth && ny < mapHeight) {
            byte cellIndex = findCellSlot(nx, ny, -1);
            byte cellRef = guardIndex[unit];
            byte cellType;
            // If the held object is type 3 and exactly one of the two cells has row 5 set, the
            // other is set too. Row 7 marks the entry as changed.
            if (cellIndex >= 0 && cellRef >= 0 && ((cellType = alertMap[6][cellIndex]) == 2 || cellType == 3)) {
                if (alertMap[5][cellIndex] > 0 && alertMap[6][cellRef] == 3 && alertMap[5][cellRef] <= 0) {
                    alertMap[5][cellRef] = 1;
                    alertMap[7][cellRef] = 1;
                    changed = true;
                }
                if (alertMap[5][cellIndex] <= 0 && alertMap[6][cellRef] == 3 && alertMap[5][cellRef] > 0) {
                    alertMap[5][cellIndex] = 1;
                    alertMap[7][cellIndex] = 1;
                    changed = true;
                }
            }
            // Ids below 8 have no tileFlags entry. A negative result means plain floor with no
            // flags.
            int tileA = getTileId(nx, ny) - 8;
            int tileB = getTileId(guardHomeX[unit], guardHomeY[unit]) - 8;
            int layerFrom = 0;
            if (tileB >= 0) {
                layerFrom = tileFlags[tileB] & 16;
            }
            int layerTo = 0;
            if (tileA >= 0) {
                layerTo = tileFlags[tileA] & 16;
            }
            // Moving between tiles of different layers is only allowed through tiles 104 and 123
            if (layerFrom != layerTo && tileB != 104 && tileA != 104 && tileB != 123 && tileA != 123) {
                if (triggerArea(nx, ny, dirIndex[unit], unit, -1) && flags[unit] && !dirty[unit]) {
                    activeFlags[unit] = true;
                }
                return;
            }
            int slot;
            // An object flagged 32 cannot be pushed. The exceptions are difficulty 1, or unit 1
            // when difficulty3 is 1.
            if ((slot = findSlot(nx, ny)) >= 0 && (tileFlags[holeTile[slot]] & 32) != 0 && (unit != 1 || difficulty3 != 1) && difficulty != 1) {
                addMessage(99, null, holeTile[slot]);
                return;
            }
            // A movable object occupies the target cell: push it, or swap it behind the unit if the way is blocked
            if (slot >= 0) {
                int tx = nx + dx;
                int ty = ny + dy;
                boolean blocked = isBlockedCell(tx, ty);
                // Either unit standing behind the object counts as an obstacle.
                if (guardHomeX[1] == tx && guardHomeY[1] == ty || guardHomeX[0] == tx && guardHomeY[0] == ty) {
                    blocked = true;
                }
                // The cell beyond the object is blocked, so the unit pulls instead. It steps back
                // one cell and the object takes the unit's old cell. tileA is recomputed so the
                // checks below test the cell behind.
                if (blocked) {
                    nx = guardHomeX[unit] - dx;
                    ny = guardHomeY[unit] - dy;
                    if (isBlockedCell(nx, ny)) {
                        return;
                    }
                    tileA = getTileId(nx, ny) - 8;
                    queueCommand(guardHomeX[unit], guardHomeY[unit]);
                    queueCommand(holeX[slot], holeY[slot]);
                    holeX[slot] = guardHomeX[unit];
                    holeY[slot] = guardHomeY[unit];
                } else {
                    queueCommand(tx, ty);
                    queueCommand(holeX[slot], holeY[slot]);
                    holeX[slot] = (byte) tx;
                    holeY[slot] = (byte) ty;
                    int idx;
                    if ((idx = getTileIndex(tx, ty)) >= 0) {
                        bonusActive[idx] = 0;
                    }
                }
            }
            int tileC = 0;
            if (tileA >= 0 && (tileFlags[tileA] & 1) != 0) {
                tileC = 1;
            }
            // Tiles 100/101 can only be broken by unit 1 with its flag, or at difficulty 1. Even
            // when broken, this step is still refused (tileC = 1), so a second press is needed to
            // enter.
            if (tileA == 100 || tileA == 101) {
                if (unit == 1 && secondUnitBreaksWalls == 1 || difficulty == 1) {
                    if (tileA == 100) {
                        tileMap[ny][nx] = -123;
                    } else {
                        tileMap[ny][nx] = -122;
                    }
                    queueCommand(nx, ny);
                    emitBurst(5, 80, nx * 24, ny * 24, 15, 12, 0, 360, 600, 200);
                } else {
                    addMessage(99, null, tileA);
                }
                tileC = 1;
                activeFlags[unit] = true;
            }
            // A gate opens for unit 1 with its flag, or at difficulty 1. Passing it drops a held
            // object of type 4.
            if (tileA == 108 || tileA == 120) {
                if (unit == 1 && secondUnitOpensGates == 1 || difficulty == 1) {
                    if (cellRef >= 0 && alertMap[6][cellRef] == 4) {
                        guardIndex[unit] = -1;
                        cellRef = -1;
                        alertPending = 1;
                    }
                    tileC = 0;
                } else {
                    addMessage(99, null, tileA);
                    tileC = 1;
                }
            }
            // Tiles 125 and 126 are always walkable, even if their solid flag is set.
            if (tileA == 125 || tileA == 126) {
                tileC = 0;
            }
            if (tileC == 1) {
                if (triggerArea(nx, ny, dirIndex[unit], unit, -1) && flags[unit] && !dirty[unit]) {
                    activeFlags[unit] = true;
                }
                int codeIndex;
                if ((codeIndex = findTileCode(tileA, nx, ny)) >= 0) {
                    addMessage(74, null, codeIndex);
                }
                animTick[unit] = 0;
                return;
            }
            savedValuesA[unit] = guardHomeX[unit];
            savedValuesB[unit] = guardHomeY[unit];
            savedTimesA[unit] = nx;
            markerDelays[unit] = ny;
            blinkOn[unit] = true;
            moveCount++;
            // A held object moves with the unit. Row 0 holds y and row 1 holds x. Its direction is
            // only updated if it already had one.
            if (cellRef != -1) {
                alertMap[0][cellRef] = (byte) ny;
                alertMap[1][cellRef] = (byte) nx;
                if (alertMap[4][cellRef] != 0) {
                    alertMap[4][cellRef] = dirIndex[unit];
                }
            }
            if (cellRef >= 0) {
                changed = true;
                if (alertMap[5][cellRef] == 1) {
                    alertMap[7][cellRef] = 1;
                }
            }
            return;
        }
    }

    private static boolean isBlockedCell(int x, int y) {
        // Cells outside the map count as blocked. So do cells with an object, solid (1) tiles, and
        // other-layer (16) tiles.
        if (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight) {
            if (findSlot(x, y) >= 0) {
                return true;
            }
            int tile;
            if ((tile = getTileId(x, y) - 8) < 0) {
                return false;
            }
            if ((tileFlags[tile] & 1) != 0) {
                return true;
            }
            if ((tileFlags[tile] & 16) != 0) {
                return true;
            }
            return false;
        }
        return true;
    }

    private static boolean hasTileFlag(int x, int y, int mask) {
        if (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight) {
            int slot;
            int tile;
            // An object's tile flags take precedence over the floor under it.
            if ((slot = findSlot(x, y)) >= 0) {
                tile = holeTile[slot];
            } else if ((tile = getTileId(x, y) - 8) < 0) {
                return false;
            }
            if ((tileFlags[tile] & mask) != 0) {
                return true;
            }
            return false;
        }
        return true;
    }

    private static void updateUnitPosition(int amount, int unit) {
        // Positions are fixed point: tile × 24 pixels, shifted left 8 for sub-pixel precision. For
        // example, tile 3 becomes 3 × 24 = 72 pixels, which is 18432.
        int targetX = savedTimesA[unit] * 24 << 8;
        int targetY = markerDelays[unit] * 24 << 8;
        int startX = savedValuesA[unit] * 24 << 8;
        int startY = savedValuesB[unit] * 24 << 8;
        int deltaX = targetX - startX;
        int deltaY = targetY - startY;
        int duration = 300;
        if (currentIndex == 0) {
            duration = 500;
        }
        // Each tick moves a fraction amount/duration of one tile. For example, a one-tile step has
        // deltaX = 6144, so amount 50 over 300 gives 1024, which is 4 pixels. Integer division
        // truncates, so the overshoot test below ends the move.
        int stepX = guardX[unit] + deltaX * amount / duration;
        int stepY = guardY[unit] + deltaY * amount / duration;
        // Particles get the same per-tick delta, so they travel with the unit.
        shiftParticles(unit, deltaX * amount / duration, deltaY * amount / duration);
        // Leave a trail sprite, alternating sides, every 250 ticks
        if (gameStage == 2 && gameTimer <= 0 && getTileId(guardHomeX[unit], guardHomeY[unit]) < 8) {
            int dxo = 0;
            int dyo = 0;
            // The trail offset is perpendicular to the active side's facing, 1 pixel (1 << 8). It
            // flips sign on every drop.
            switch (dirIndex[side]) {
                case 1:
                    dyo = 1;
                    break;
                case 2:
                    dxo = 1;
                    break;
                case 3:
                    dyo = -1;
                    break;
                case 4:
                    dxo = -1;
                    break;
                default:
                    break;
            }
            if (spriteFlip) {
                dyo = -dyo;
                dxo = -dxo;
            }
            spriteFlip = !spriteFlip;
            frameLoop[spriteWriteIndex] = side;
            enemySlots[spriteWriteIndex] = 0;
            frameElapsed[spriteWriteIndex] = 0;
            enemyPixelX[spriteWriteIndex] = stepX + (dxo << 8);
            enemyPixelY[spriteWriteIndex] = stepY + (dyo << 8);
            spriteWriteIndex++;
            // The trail is a ring of 8 entries, and the oldest is overwritten.
            if (spriteWriteIndex >= 8) {
                spriteWriteIndex = 0;
            }
            gameTimer = 250;
        }
        // Target reached or passed on both axes
        if ((guardX[unit] <= targetX && stepX >= targetX || guardX[unit] >= targetX && stepX <= targetX)
                && (guardY[unit] <= targetY && stepY >= targetY || guardY[unit] >= targetY && stepY <= targetY)) {
            guardX[unit] = targetX;
            guardY[unit] = targetY;
            blinkOn[unit] = false;
            updatePhases(unit);
            triggerArea(savedTimesA[unit], markerDelays[unit], 0, unit, -1);
            updatePressurePlates();
            boardChanged = true;
            if (endState == 1 && isPairBlocked((int) guardHomeX[0], (int) guardHomeY[0], (int) guardHomeX[1], (int) guardHomeY[1], 3)) {
                endLevel(33);
            }
            // With no key held, animTick ends this call at 0 (−amount + amount), restarting the
            // walk animation.
            if (keyState == 0) {
                animTick[unit] = -amount;
            }
        } else {
            guardX[unit] = stepX;
            guardY[unit] = stepY;
            updatePhases(unit);
        }
        animTick[unit] += amount;
        byte slotRef;
        // The linked camera entry follows the unit's pixel position.
        if ((slotRef = guardTarget[unit]) >= 0) {
            cameraXs[slotRef] = guardX[unit];
            cameraYs[slotRef] = guardY[unit];
        }
    }

    public final void onCommand(int amount) {
        // Timers always advance at least one tick, even for a zero or negative amount.
        if (amount <= 0) {
            amount = 1;
        }
        // bestLevel counts down only once. After it goes negative, the message is shown and no
        // further decrements happen.
        if (bestLevel >= 0) {
            bestLevel -= amount;
            if (bestLevel < 0 && GameFlow.musicEnabled) {
                Display.showMessage(9, null);
            }
        }
        if (infiniteLives) {
            lives[0] = counter;
            lives[1] = counter;
        }
        elapsedTicks += amount;
        elapsedMillis += amount;
        // Elapsed counters keep running after game over, but nothing else updates.
        if (gameOver) {
            return;
        }
        tileEffects();
        switch (mode) {
            case 1:
                if (frozen) {
                    if (fullRedraw) {
                        updateDirtyRegion();
                    }
                } else {
                    updateTimers2(amount);
                    updateTimers3(amount);
                    if (active) {
                        updateChaser(amount);
                    }
                }
                bonusTimer -= amount;
                break;
            case 3:
                advanceTutorial(amount);
                break;
            case 4:
                advanceSelection(amount);
                break;
            case 5:
                tickCountdown(amount);
                break;
            default:
                break;
        }
        tickEnergy(amount);
        firstFrame = false;
    }

    private static void updateTimers2(int amount) {
        // hurryTimer only runs while paused. On expiry it resets to 2000 and starts a 600-tick
        // flash.
        if (pauseActive) {
            hurryTimer -= amount;
        }
        if (hurryTimer <= 0) {
            hurryTimer = 2000;
            flashTimer = 600;
            pauseActive = false;
        }
        if (flashTimer > 0) {
            flashTimer -= amount;
        }
        // Switch control to the other unit if it is present
        if (dirty2) {
            dirty2 = false;
            keyState = 0;
            if (visible[(side + 1) % 2]) {
                flags[side] = false;
                side = (side + 1) % 2;
                flags[side] = true;
                onActiveUnitChanged();
                if (aiState != 2) {
                    if (side == 0) {
                        aiState = 0;
                    } else {
                        aiState = 1;
                    }
                }
            }
        }
        // Each loop visits both units once, starting with the active side. Later, the active unit
        // moves first.
        int idx0 = side;
        for (int i = 0; i < 2; i++) {
            if (lives[idx0] <= 0 && wallSides[idx0] < 0) {
                // A dead unit starts its slide countdown partway through, based on facing.
                // dirIndex must be 1..4 here or the index is out of range. Facing 3 maps to 0 and
                // waits the full 1200 ticks. Facing 1 maps to 2, so it starts at 400 and waits
                // 800.
                wallSides[idx0] = 200 * facingOffsets[dirIndex[idx0] - 1];
                flags[idx0] = false;
            }
            idx0 = (idx0 + 1) % 2;
        }
        updateEntities(amount);
        advanceTimers(amount);
        if (reloadRequested) {
            reloadRequested = false;
            startAnimation();
        }
        if (reselectPending) {
            reselectPending = false;
            triggerArea(guardHomeX[side], guardHomeY[side], 0, side, -1);
        }
        // done skips unit timers for exactly one tick.
        if (done) {
            done = false;
        } else if (!bossAlert) {
            if (visible[0]) {
                updateUnitTimers(amount, 0);
            }
            if (visible[1] || forceSecondUnitTimer) {
                updateUnitTimers(amount, 1);
            }
        }
        int idx1 = side;
        for (int i = 0; i < 2; i++) {
            if (visible[idx1] && moveDelay <= 0 && lives[idx1] > 0) {
                // An idle scripted unit gets its next input from applyUnitDirection. Only the
                // active side or a scripted unit is steered.
                if (!blinkOn[idx1]) {
                    if (dirty[idx1] && keyState == 0) {
                        applyUnitDirection(idx1);
                    }
                    if (idx1 == side || dirty[idx1]) {
                        steerUnit(idx1);
                    }
                    // Scripted input is cleared so it cannot carry over to the other unit.
                    if (dirty[idx1]) {
                        keyState = 0;
                    }
                } else if (!cameraLocked) {
                    updateUnitPosition(amount, idx1);
                }
            }
            idx1 = (idx1 + 1) % 2;
        }
        elapsedTicks2 += amount;
        // Subtracting 150 keeps the remainder, so rerolls stay on a 150-tick cadence under uneven
        // amounts.
        if (elapsedTicks2 >= 150) {
            elapsedTicks2 -= 150;
            for (int i = 0; i < scratch.length; i++) {
                scratch[i] = nextRandom() % 2;
            }
        }
        if (updateCamera(amount)) {
            dirtyMove(cameraOffset[2], cameraOffset[3], cameraOffset[0], cameraOffset[1]);
        }
        if (gotFlag[side]) {
            startPlayerMove();
            gotFlag[side] = false;
        }
        if (!cameraLocked) {
            updateUnits(amount);
        }
        if (idleTicks <= 0 && !stepBlocked && autoPlay) {
            pendingFlag = true;
            // stepStack must clear pendingFlag, or this loop never ends.
            while (pendingFlag) {
                stepStack();
            }
        }
        if (!cameraLocked) {
            updateMovement(amount);
        }
        // cameraLocked holds for one tick only.
        cameraLocked = false;
        updateDirtyRegion();
        updateTimers(amount);
        updateSparks(amount);
        updateParticles(amount);
        // A mode change waits until the end of the tick, so this tick completes under the old
        // mode.
        if (modeChangePending) {
            modeChangePending = false;
            saveState2();
            lastDrawTicks = currentIndex;
            enterMode(lastValue, (byte) 1);
        }
    }

    private static void updateDirtyRegion() {
        // A full redraw takes priority over a partial one. Both request flags are cleared on every
        // call.
        if (fullRedraw) {
            refreshRegion();
            fullRefreshPending = true;
        } else if (changed) {
            refreshRegion();
            dirtyPending = true;
        }
        fullRedraw = false;
        changed = false;
        if (fullRefreshPending) {
            resetRefresh();
            fullRefreshPending = false;
        }
        if (dirtyPending) {
            dirtyPending = false;
            // A dirtyTop of 99 or more means there is no dirty area.
            if (dirtyTop < 99) {
                // A margin of two tiles plus half a tile, 60 pixels. For example, dirtyLeft 5
                // gives 120 − 60 = 60.
                int left = dirtyLeft * 24 - 48 - 12;
                int top = dirtyTop * 24 - 48 - 12;
                int right = dirtyRight * 24 + 48 + 12;
                int bottom = dirtyBottom * 24 + 48 + 12;
                // Clamp the dirty rectangle to the visible area around the camera
                if (top < cameraOffset[1] - (viewHeight >> 1) + 0) {
                    top = cameraOffset[1] - (viewHeight >> 1) + 0;
                }
                if (bottom > cameraOffset[1] + (viewHeight >> 1) - 0 - 1) {
                    bottom = cameraOffset[1] + (viewHeight >> 1) - 0 - 1;
                }
                if (left < cameraOffset[0] - (screenWidth >> 1) + 0) {
                    left = cameraOffset[0] - (screenWidth >> 1) + 0;
                }
                if (right > cameraOffset[0] + (screenWidth >> 1) - 0 - 1) {
                    right = cameraOffset[0] + (screenWidth >> 1) - 0 - 1;
                }
                redrawRegion(left, top, right, bottom);
                lastBoxIndex = 0;
            }
        }
    }

    private static void updateUnitTimers(int amount, int unit) {
        if (spawnCounts[unit] >= 0) {
            spawnCounts[unit] += amount;
            // Each of the 4 death frames lasts 100 ticks, so the animation ends after 400 ticks
            // and the counter goes to −1.
            if (spawnCounts[unit] >= deathFrames.length * 100) {
                spawnCounts[unit] = -1;
            }
        }
        if (wallSides[unit] >= 0) {
            // startSlide fires once, on the tick that crosses 1200. While wallSides is 0 or more,
            // the unit skips the rest of its timers.
            if (wallSides[unit] < 1200 && wallSides[unit] + amount >= 1200) {
                startSlide(false);
            }
            wallSides[unit] += amount;
            return;
        }
        int onTile = 0;
        if (getExtra(guardHomeX[unit], guardHomeY[unit]) > 0) {
            onTile = 1;
        }
        // Unit 0 is safe on cells with an extra value, and unit 1 is safe off them. While safe,
        // the timer is parked at −2.
        if (unit == 0 && onTile == 1 || unit == 1 && onTile == 0) {
            if (spawnTimers[unit] >= 0) {
                spawnTimers[unit] = -2;
                return;
            }
        } else {
            // Leaving a safe cell gives a short grace period first, for example 1600 at
            // difficulty2 0. Later rounds draw a random duration.
            if (spawnTimers[unit] == -2) {
                spawnTimers[unit] = roundDurationsA[difficulty2];
            }
            if (spawnTimers[unit] == -1) {
                int rnd;
                // The >>> 1 keeps rnd non-negative, so the timer lands in [B, C). At difficulty2 0
                // that is 4000 + rnd % 2000, giving 4000..5999. difficulty2 must be 0..2.
                int offset = (rnd = nextRandom() >>> 1) % (roundDurationsC[difficulty2] - roundDurationsB[difficulty2]);
                spawnTimers[unit] = roundDurationsB[difficulty2] + offset;
                return;
            }
            spawnTimers[unit] -= amount;
            // On expiry a life is lost, except at difficulty 1 with difficulty2 2. A 7-frame hit
            // effect and the death frames start, and −1 makes the next call draw a new duration.
            if (spawnTimers[unit] < 0) {
                spawnTimers[unit] = -1;
                if (difficulty != 1 || difficulty2 != 2) {
                    lives[unit]--;
                }
                activePlayer = unit;
                hitTimer = 0;
                hitFrames = 7;
                spawnCounts[unit] = 0;
                alertPending = 1;
            }
        }
    }

    /**
     * This uses the same direction-to-bit mapping as steerUnit. kindB 2 yields two inputs, and the
     * third call clears the script.
     */
    private static void applyUnitDirection(int unit) {
        if (kindA[unit] == 3) {
            keyState = 4;
        } else if (kindA[unit] == 1) {
            keyState = 8;
        } else if (kindA[unit] == 4) {
            keyState = 1;
        } else {
            keyState = 2;
        }
        kindB[unit]--;
        if (kindB[unit] < 0) {
            dirty[unit] = false;
            keyState = 0;
        }
    }

    private static void drawSprite(int x, int y, int frame, Graphics g) {
        short[] ss = ResourceCache.frames[frame];
        // The frame is centred on (x, y) using half of entries 2 and 3, then shifted by entries 4
        // and 5.
        ResourceCache.drawFrame(x - (ss[2] >> 1) + ss[4], y - (ss[3] >> 1) + ss[5], frame, g);
    }
}
