/**
 * All state is static, so every instance shares one game. Values persist until something resets
 * them explicitly.
 */
public final class Game extends ScreenBase {
    private static byte[] cellX = new byte[2];
    private static boolean[] activeFlags = new boolean[2];
    private static final short[] menuKeyCodes;
    private static final short[] pauseKeyCodes;
    private static final short[] arrowIcons;
    private static final short[] lockKeyCodesExtended;
    private static final short[] confirmKeyCodes;
    private static final short[][] bumpOffsetsX;
    private static final short[][] bumpOffsetsY;
    private static boolean cameraLocked;
    private static final short[] softKeyCodesA;
    private static final short[] softKeyCodesB;
    private static final short[] softKeyCodesC;
    private static final int panelWidth;
    private static final int rightMargin;
    private static boolean panelOpen;
    public static int alertPending;
    private static boolean boardChanged;
    private static boolean bottomDirty;
    private static boolean animating;
    private static int animElapsed;
    private static int animDeltaX1;
    private static int animDeltaY1;
    private static int animDeltaX2;
    private static int animDeltaY2;
    private static long startTimeMillis;
    private static byte[] tileStates;
    private static int[] tileTimers;
    private static byte[] tileX;
    private static byte[] tileY;
    private static boolean clearFlag;
    private static boolean bossAlert;
    private static boolean bossActive;
    private static final int halfWidthGrid;
    private static final int halfHeightGrid;
    private static final int cellWidth2;
    private static final int cellHeight;
    private static int[] cellCountsX;
    private static int[] cellCountsY;
    private static boolean gridVisible;
    private static final byte[] directionMasks;
    private static final short[] delayTable;
    private static final byte[] argLengths;
    private static byte[] scriptOps;
    private static byte[] scriptArgs;
    private static short[] scriptValues;
    private static byte[] scriptFlags;
    private static int extraCount;
    private static byte[] scriptData;
    private static final byte[] operandSizes;
    private static final short[] speedCodes;
    private static boolean speedBoost;
    private static final String[] ratingNames;
    private static final int[] columnCodes;
    private static boolean[] hasValue;
    private static byte[] valueColumn;
    private static byte[] valueRow;
    private static byte[] valueKind;
    private static boolean[] keyPressedFlags;
    private static final short[] markerSprites;
    public static MenuItem[][] slotsA;
    public static byte[] itemTable;
    public static byte[] itemKinds;
    public static MenuItem[][] pageListSaved;
    public static boolean messageOpen;
    private static byte selectedItem;
    private static int[] bonusX;
    private static int[] bonusY;
    private static byte[] unitTargetX;
    private static byte[] unitTargetY;
    private static byte[] bonusType;
    private static byte[] bonusValue;
    private static byte[] bonusActive;
    private static byte[] bonusTimer;
    private static final short[] attackFrames;
    private static int[] attackX;
    private static int[] attackY;
    private static int[] attackTimer;
    private static final short[][] walkFrames;
    private static final short[][] idleFrames;
    public static int lastKeyCode;
    private static int lastSelected;
    public static int lastSequenceKey;
    public static final int[][] actionCodes;
    private static int[][] actionTable;
    private static final short[] phaseFrames0;
    private static final short[] phaseFrames1;
    private static final short[] phaseFrames2;
    private static final short[] phaseFrames3;
    private static int markerCount;
    private static byte[] markerFrame;
    private static byte[] markerTimer;
    private static byte cameraMode;
    private static byte aiState;
    private static boolean cameraFree;
    private static boolean cameraTracking;
    private static boolean[] flashing;
    private static final short[] shortcutKeys;
    private static final short[] shortcutLabels;
    private static boolean waitingForKey;
    private static final byte[][] frameShapes;
    private static final byte[][] arrowShapes;
    private static final byte[][] partSizes;
    private static final byte[][] partPlacements;
    private static final byte[][][] overlayTiles;
    private static boolean overlayShown;
    private static int fieldTop;
    private static int fieldBottom;
    private static int areaHeight;
    private static int rowCounter;
    private static int columnCounter;
    private static int[] popupX;
    private static int[] popupY;
    private static int[] popupWidth;
    private static int[] popupHeight;
    private static short[] popupText;
    private static boolean[] keyLatched;
    private static boolean restartPending;
    private static boolean running;
    private static boolean gameOver;
    private static boolean paused;
    private static int particleTick;
    private static short[] particleX;
    private static short[] particleY;
    private static short[] particleVelX;
    private static short[] particleVelY;
    private static short[] particleLife;
    private static byte[] particleKind;
    private static int particleCount;
    private static boolean revolutionMode;
    private static int revolutionTimer;
    private static int revolutionDelay;
    private static final byte[] polyCoords;
    private static final byte[] polyIndices;
    private static boolean keyHeld;
    private static byte currentKeyByte;
    private static int keyRepeatTimer;
    private static int lastHitTick;
    private static boolean caught;
    private static boolean escaped;
    private static int shoutTimer;
    private static int cooldown;
    private static boolean chasing;
    private static int chaseTimer;
    private static int chaseFrame;
    private static int chaseSprite;
    private static int animFrame;
    private static int animTimer2;
    private static short[][] animSprites;
    private static int flickerFrame;
    private static int flickerTimer;
    private static short[] flickerSprites;
    private static boolean blinkFlag;
    private static int blinkTimer;
    private static int alarmFrame;
    private static int alarmTimer;
    private static final short[] alarmSprites;
    private static int[] effectX;
    private static int[] effectY;
    private static int[] effectTimer;
    private static final short[] effectSprites;
    private static final byte[] effectDurations;
    private static short[][] pileFrames;
    private static short[][] pileFramesReversed;
    private static short[] dropSprites;
    private static short[] dropSpritesAlt;
    private static short[] spinFrames;
    private static short[] spinFramesReversed;
    private static boolean facingLeft;
    private static boolean phaseActive;
    private static int phaseTimer;
    private static final int[] delayTimes;
    private static boolean delayActive;
    private static final int[] frames;
    private static boolean bannerShown;
    private static int[] bannerPos;
    private static short[] angleTable;
    private static boolean emitting;
    private static int emitOwner;

    static {
        final byte[][] patternA = new byte[][]{{1, 0, 1, 1, -3, 0, 0, -6}, {0, 0, 0, 0, 0, 0, 0, 0},
                {0, 0, 0, 0, 0, 0, 0, 0}, {0, -5, -5, -5, -5, -5, -5, -5}, {6, 0, 0, 3, -4, 0, 1, -2}};
        final byte[][] patternB = new byte[][]{{0, -4, -2, -1, -3, -4, 1, -7}, {0, 0, 0, 0, 0, 0, 0, 0},
                {0, 0, 0, 0, 0, 0, 0, 0}, {-2, -5, -5, -5, -5, -5, -5, -5}, {4, 0, 0, 3, -3, 0, 1, -2}};
        menuKeyCodes = new short[]{69, 67, 66, 68};
        pauseKeyCodes = new short[]{74, 73, 74, 73};
        arrowIcons = new short[]{77, 78, 79};
        lockKeyCodesExtended = new short[]{77, 78, 79, 80, 81};
        short[] confirmKeyCodesShort = new short[]{84, 85, 86};
        confirmKeyCodes = new short[]{84, 85, 86, 87};
        bumpOffsetsX = new short[][]{{0, 0, 0}, {0, 1, 0}, {1, 0, 1}, {0, 1, 0}, {0, 0, 0}, {0, -1, 0}, {-1, 0, -1}, {0, -1, 0}};
        bumpOffsetsY = new short[][]{{0, 0, 0, 0, 0}, {0, 1, 0, 1, 0}, {1, 0, 1, 0, 1}, {0, 1, 0, 1, 0}, {0, 0, 0, 0, 0},
                {0, -1, 0, -1, 0}, {-1, 0, -1, 0, -1}, {0, -1, 0, -1, 0}};
        cameraLocked = false;
        softKeyCodesA = new short[]{131, 130};
        softKeyCodesB = new short[]{112, 113};
        softKeyCodesC = new short[]{112, 131, 113, 130};
        // Multiplying before dividing keeps precision. A 240-wide screen gives 8160 / 100 = 81
        // here and 9120 / 100 = 91 on the next line.
        panelWidth = ScreenBase.SCREEN_WIDTH * 34 / 100;
        rightMargin = ScreenBase.SCREEN_WIDTH * 38 / 100;
        panelOpen = false;
        alertPending = 0;
        boardChanged = false;
        bottomDirty = false;
        animating = false;
        animElapsed = 0;
        animDeltaX1 = 0;
        animDeltaY1 = 0;
        animDeltaX2 = 0;
        animDeltaY2 = 0;
        // This is captured when the class is initialised, not when a level starts.
        startTimeMillis = System.currentTimeMillis();
        tileStates = new byte[16];
        tileTimers = new int[16];
        tileX = new byte[16];
        tileY = new byte[16];
        clearFlag = false;
        bossAlert = false;
        bossActive = false;
        halfWidthGrid = ScreenBase.SCREEN_WIDTH / 2;
        halfHeightGrid = ScreenBase.SCREEN_HEIGHT / 2;
        // Integer division truncates twice. A 240-wide screen gives a half of 120 and a cell of
        // 15; a 176-wide screen gives 88 and 11.
        cellWidth2 = halfWidthGrid / 8;
        cellHeight = halfHeightGrid / 8;
        cellCountsX = new int[8];
        cellCountsY = new int[8];
        gridVisible = false;
        directionMasks = new byte[]{32, 4, 8, 16};
        delayTable = new short[]{172, 173, 174, 174, 174};
        argLengths = new byte[]{1, 3, 0, 1, 2, 3, 4, 1, 1, 4, 3, 3, 3, 2, 2, 1, 4, 0, -1, 3, 1, 1, 1, 1, 3, 1, 3, 7, 1, 1, 3,
                0, 1};
        scriptOps = new byte[16];
        scriptArgs = new byte[16];
        scriptValues = new short[16];
        scriptFlags = new byte[16];
        extraCount = 0;
        scriptData = new byte[512];
        operandSizes = new byte[]{1, 1, 3, 2};
        speedCodes = new short[]{100, 101, 109, 112};
        speedBoost = false;
        ratingNames = new String[]{"A", "B", "C", "D", "E", "F"};
        columnCodes = new int[]{85, 86, 87, 88, 89, 90};
        hasValue = new boolean[8];
        valueColumn = new byte[8];
        valueRow = new byte[8];
        valueKind = new byte[8];
        keyPressedFlags = new boolean[8];
        markerSprites = new short[]{293, 292, 291, 290};
        slotsA = new MenuItem[12][];
        itemTable = new byte[24];
        itemKinds = new byte[12];
        pageListSaved = new MenuItem[12][];
        messageOpen = false;
        selectedItem = -1;
        // These per-bonus arrays are parallel, with sixteen entries each, and are indexed by the
        // same slot.
        bonusX = new int[16];
        bonusY = new int[16];
        unitTargetX = new byte[16];
        unitTargetY = new byte[16];
        bonusType = new byte[16];
        bonusValue = new byte[16];
        bonusActive = new byte[16];
        bonusTimer = new byte[16];
        attackFrames = new short[]{161, 162};
        attackX = new int[16];
        attackY = new int[16];
        attackTimer = new int[16];
        final short[][] walkFramesShort = new short[][]{{158, 159}, {152, 153}, {149, 150}, {155, 156}};
        // Each walk row has four frames, and the first frame recurs in third position. Each idle
        // row below has six frames.
        walkFrames = new short[][]{{158, 159, 158, 160}, {152, 153, 152, 154}, {149, 150, 149, 151}, {155, 156, 155, 157}};
        idleFrames = new short[][]{{166, 166, 166, 166, 167, 168}, {163, 163, 163, 163, 164, 165},
                {166, 166, 166, 166, 167, 168}, {163, 163, 163, 163, 164, 165}};
        lastKeyCode = -1;
        lastSelected = -1;
        lastSequenceKey = -1;
        actionCodes = new int[][]{{45}, {52, 46}, {55, 53}, {50, 48}, {51}, {44}, {47}, {56}};
        actionTable = new int[][]{{-1, 144, 418, 145, 418, 146, 418, 147, -1, 148},
                {425, 149, 425, 150, 425, 151, 419, 153, 419, 154, 419, 155, 419, 156},
                {428, 176, 428, 177, 428, 178, 428, 179, 426, 181, 426, 182}, {423, 78, 421, 174}, {424, 171},
                {417, 75}, {420, 185}, {429, 78}};
        phaseFrames0 = new short[]{408, 409, 410};
        phaseFrames1 = new short[]{406, 407, 409, 412};
        phaseFrames2 = new short[]{406, 407, 409, 413, 415};
        phaseFrames3 = new short[]{409, 411, 414, 413, 416};
        markerCount = 0;
        markerFrame = new byte[8];
        markerTimer = new byte[8];
        cameraMode = 0;
        aiState = 3;
        cameraFree = false;
        cameraTracking = false;
        flashing = new boolean[19];
        shortcutKeys = new short[]{5, 6, 1, 2, 3, 4, 7, 11, 12, 13, 14, 15, 16, 17, 18, 19, 10, 20, 21};
        final short[] shortcutKeysAlt = new short[]{6, 5, 1, 2, 3, 4, 7, 11, 12, 13, 14, 15, 16, 17, 18, 19, 10, 20, 21};
        shortcutLabels = new short[]{-1, -1, -1, -1, -1, -1, -1, 361, 362, 363, 364, 365, 366, 367, 368, 369, 370, 371, 372};
        waitingForKey = false;
        frameShapes = new byte[][]{{0, -40, -90, 40, -90, 40, 70, -40, 70, -40, -90},
                {0, -35, -80, 35, -80, 35, -20, -35, -20, -35, -80}, {1, 0, 0, 15}};
        arrowShapes = new byte[][]{{0, -30, -5, -25, -5}, {0, 25, -5, 30, -5}, {0, -3, -7, 0, -12, 3, -7},
                {0, -3, 7, 0, 12, 3, 7}, {0, -7, -3, -12, 0, -7, 3}, {0, 7, -3, 12, 0, 7, 3}};
        partSizes = new byte[][]{{15, 10, 1}, {10, 10, 0}, {10, 10, 0}, {10, 10, 0}, {10, 10, 0}, {10, 10, 0}, {20, 10, 1}};
        partPlacements = new byte[][]{{0, -35, -10}, {0, 20, -10}, {1, -5, -15}, {2, -5, 5}, {3, -15, -5}, {4, 5, -5}, {5, -5, -5},
                {6, -30, 20}, {6, -10, 20}, {6, 10, 20}, {6, -30, 30}, {6, -10, 30}, {6, 10, 30}, {6, -30, 40},
                {6, -10, 40}, {6, 10, 40}, {6, -10, 50}, {6, -30, 50}, {6, 10, 50}};
        // This holds the same four arrays, not copies, so an edit made through either name is seen
        // by both.
        overlayTiles = new byte[][][]{frameShapes, arrowShapes, partSizes, partPlacements};
        overlayShown = false;
        fieldTop = 30;
        fieldBottom = -1;
        areaHeight = -1;
        rowCounter = 0;
        columnCounter = 0;
        // The popup arrays and keyLatched are parallel, with ten entries each. An index valid for
        // one must be valid for all.
        popupX = new int[10];
        popupY = new int[10];
        popupWidth = new int[10];
        popupHeight = new int[10];
        popupText = new short[10];
        keyLatched = new boolean[10];
        restartPending = true;
        running = false;
        gameOver = false;
        paused = false;
        particleTick = 0;
        // The six particle arrays are parallel, with 128 entries each.
        particleX = new short[128];
        particleY = new short[128];
        particleVelX = new short[128];
        particleVelY = new short[128];
        particleLife = new short[128];
        particleKind = new byte[128];
        particleCount = 0;
        revolutionMode = false;
        revolutionTimer = 0;
        revolutionDelay = 25;
        polyCoords = new byte[]{0, 0, 0, -20, 0, -30, 10, -20, 20, -40, 30, -20, 40, -30, 40, -20, 40, 0};
        polyIndices = new byte[]{0, 1, 8, 1, 8, 7, 1, 2, 3, 3, 4, 5, 5, 6, 7};
        keyHeld = false;
        currentKeyByte = 0;
        keyRepeatTimer = 0;
        lastHitTick = 0;
        caught = false;
        escaped = false;
        shoutTimer = 0;
        cooldown = 0;
        chasing = false;
        chaseTimer = 0;
        chaseFrame = 0;
        chaseSprite = 0;
        animFrame = 0;
        animTimer2 = 0;
        animSprites = new short[][]{{238, 239, 240, 247, 248, 249}, {241, 242, 243, 250, 251, 252},
                {238, 239, 240, 247, 248, 249}, {244, 245, 246, 253, 254, 255}};
        flickerFrame = 0;
        flickerTimer = 0;
        flickerSprites = new short[]{263, 264, 265, 263, 265};
        blinkFlag = false;
        blinkTimer = 0;
        alarmFrame = 0;
        alarmTimer = 0;
        alarmSprites = new short[]{259, 260, 261};
        effectX = new int[16];
        effectY = new int[16];
        effectTimer = new int[16];
        effectSprites = new short[]{278, 277, 276};
        effectDurations = new byte[]{3, 2, 9, 2};
        pileFrames = new short[][]{{269, 285, 288}, {284, 287}, {286}};
        pileFramesReversed = new short[][]{{286}, {284, 287}, {269, 285, 288}};
        dropSprites = new short[]{273, 274, 275};
        dropSpritesAlt = new short[]{270, 271, 272};
        spinFrames = new short[]{279, 280, 283, 282, 279};
        spinFramesReversed = new short[]{279, 282, 281, 280, 279};
        facingLeft = false;
        phaseActive = false;
        phaseTimer = 0;
        delayTimes = new int[]{2000, 2000, 6000, 5000, 4000};
        delayActive = false;
        frames = new int[]{191, 60, 135};
        bannerShown = false;
        bannerPos = new int[2];
        angleTable = new short[360];
        emitting = false;
        emitOwner = -1;
        scaleKernel = new int[]{3, 0, 0, 0, 0, 3, 0, 0, 0};
        accelX = new int[]{6, 0, 0, 0, -2, 6, 0, 0, 2};
        zeroKernel = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
        blankKernel = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
        drag = new int[]{6, 6, 6, 6, 6, 6, 6, -2, 6};
        itemCount = -1;
        particleMax = 400;
        enemyFrames = new int[]{202, 203, 204, 205, 206};
        final int[] enemyFramesShort = new int[]{202, 203, 204};
        spriteWriteIndex = 0;
        gameTimer = 0;
        frameElapsed = new int[8];
        enemySlots = new int[8];
        frameLoop = new int[8];
        enemyPixelX = new int[8];
        enemyPixelY = new int[8];
        enemyFramesExtended = new int[]{202, 203, 204, 205, 206, 207, 208};
        final int[] enemyFramesMedium = new int[]{202, 203, 204, 205};
        targetPointX = new int[2];
        targetPointY = new int[2];
        active = false;
        normalDirFrames = new int[][]{{194, 195, 194, 196}, {191, 192, 191, 193}, {185, 186, 185, 187}, {188, 189, 188, 190}};
        turnFrames = new int[][]{{200, 200, 194, 194}, {199, 199, 191, 191}, {197, 197, 185, 185}, {198, 198, 188, 188}};
    }

    /**
     * This clears session flags and counters. Sequence indices, entity arrays and the rest of the
     * static state are left as they are.
     */
    public static final void resetFlags() {
        debugMode = false;
        levelIndex = -1;
        difficulty = 0;
        for (int i = 0; i < hasValue.length; ++i) {
            hasValue[i] = false;
        }
        waitingForKey = false;
        idleTicks = 0;
        messageOpen = false;
        cellCount = 0;
        itemCount = -1;
        spawned = false;
    }

    public final void onKeyPressed(int key) {
        // This check comes before the message branch, so key 5 pauses and shows display 11 even
        // over an open message. It reaches popMessage below only when idleTicks is positive or
        // mode is 4.
        if (key == 5 && idleTicks <= 0 && mode != 4) {
            if (debugMode) {
                resetFlags();
            }
            pauseGame();
            Display.show(11, null);
            return;
        }
        int i;
        if (messageOpen) {
            switch (key) {
                case 1:
                case 12:
                    i = 1;
                    // At the last scroll position with more than one menu item, the first press
                    // flips messageScroll from 1 to 0 instead of scrolling. A later press, or a
                    // press at any other position, scrolls up.
                    if (scrollOffset == maxScroll && menuItems.length > 1 && messageScroll == 1) {
                        messageScroll = 0;
                        i = 0;
                    }
                    if (i == 1) {
                        scrollUp();
                        return;
                    }
                    break;
                case 2:
                case 18:
                    i = 1;
                    // This mirrors the up case: at the last position, the first press sets
                    // messageScroll to 1 rather than scrolling down.
                    if (scrollOffset == maxScroll && menuItems.length > 1 && messageScroll == 0) {
                        messageScroll = 1;
                        i = 0;
                    }
                    if (i == 1) {
                        scrollDown();
                        return;
                    }
                    break;
                case 5:
                case 7:
                case 15:
                    popMessage();
                    break;
                default:
                    break;
            }
            // While a message is open, no key reaches the mode handlers.
            return;
        }
        switch (mode) {
            case 1:
                if (waitingForKey) {
                    i = 0;
                    // The loop does not stop at a match. shortcutKeys and flashing are indexed
                    // together, so they must keep the same length (19 here, as does
                    // shortcutLabels).
                    while (i < shortcutKeys.length) {
                        if (shortcutKeys[i] == key && flashing[i]) {
                            waitingForKey = false;
                            alertPending = 1;
                        }
                        ++i;
                    }
                    // In this waiting state every key is consumed, and none reaches the sequence
                    // matcher.
                    return;
                }
                matchKeySequence(key);
                return;
            case 4:
                handleSubmenuKey(key);
                return;
            case 5:
                handleStateKey(key);
                break;
            default:
                break;
        }
    }

    // Each key sequence advances its index on a matching key and fires once fully entered.
    private static void matchKeySequence(int key) {
        if (bossAlert) {
            return;
        }
        // Nothing below runs unless the active slot is both active and controllable. Movement and
        // action keys are dropped as well.
        if (slotActive[activeSlot] && slotControllable[activeSlot]) {
            // Every sequence is tested against the same key, so one press can advance several at
            // once. A mismatch drops the index to 0 without testing the key as a new first
            // element. For a sequence a, b, the presses a, a, b never complete it: the second a
            // resets the index, and then b does not match a.
            if (sequenceA[sequenceIndexA] == key) {
                ++sequenceIndexA;
                if (sequenceIndexA == sequenceA.length) {
                    setState((byte) 5);
                    sequenceIndexA = 0;
                }
            } else {
                sequenceIndexA = 0;
            }
            if (sequenceB[sequenceIndexB] == key) {
                ++sequenceIndexB;
                if (sequenceIndexB == sequenceB.length) {
                    showTimeStats();
                    sequenceIndexB = 0;
                }
            } else {
                sequenceIndexB = 0;
            }
            if (sequenceC[sequenceIndexC] == key) {
                ++sequenceIndexC;
                if (sequenceIndexC == sequenceC.length) {
                    // Completing this sequence sets power, speed and range to 1 together.
                    powerLevel = 1;
                    speedLevel = 1;
                    rangeLevel = 1;
                    sequenceIndexC = 0;
                }
            } else {
                sequenceIndexC = 0;
            }
            if (sequenceD[sequenceIndexD] == key) {
                ++sequenceIndexD;
                if (sequenceIndexD == sequenceD.length) {
                    endLevel(33);
                    sequenceIndexD = 0;
                }
            } else {
                sequenceIndexD = 0;
            }
            if (sequenceE[sequenceIndexE] == key) {
                ++sequenceIndexE;
                if (sequenceIndexE == sequenceE.length) {
                    for (int i = 0; i < 64; ++i) {
                        // If nextRandom can return a negative value, the remainder is negative too
                        // and the cell can land left of or above the home. The byte cast also
                        // wraps anything above 127. The bounds test on the next line rejects those
                        // cells, along with any past mapWidth or mapHeight.
                        final byte b = (byte) (nextRandom() % 6 + guardHomeX[activeSlot]);
                        final byte b2 = (byte) (nextRandom() % 6 + guardHomeY[activeSlot]);
                        // Each of the 64 tries is independent, so anywhere from none to 64 units
                        // can appear. A try is kept only if it is inside the map, on a cell with
                        // no extra, on a tile id under 8, and where findSlot finds no slot.
                        if (b >= 0 && b2 >= 0 && b < mapWidth && b2 < mapHeight && getExtra(b, b2) == 0 && getTileId((int) b, (int) b2) < 8 && findSlot(b, b2) < 0) {
                            // The unsigned shift clears the sign bit, so the remainder is never
                            // negative and the third argument is always 1 to 4.
                            spawnUnit(b, b2, (byte) ((nextRandom() >>> 1) % 4 + 1), (byte) 0);
                        }
                    }
                    sequenceIndexE = 0;
                }
            } else {
                sequenceIndexE = 0;
            }
            if (sequenceF[sequenceIndexF] == key) {
                ++sequenceIndexF;
                if (sequenceIndexF == sequenceF.length) {
                    // Completing this sequence flips active2 each time and raises an alert.
                    if (!active2) {
                        active2 = true;
                    } else {
                        active2 = false;
                    }
                    alertPending = 1;
                    sequenceIndexF = 0;
                }
            } else {
                sequenceIndexF = 0;
            }
            if (sequenceG[sequenceIndexG] == key) {
                ++sequenceIndexG;
                if (sequenceIndexG == sequenceG.length) {
                    // Grow the entity arrays by two and place the new entities at the guard homes.
                    final int n2 = entityCount + 2;
                    final byte[] entityStates = new byte[n2];
                    final byte[] entityDirs = new byte[n2];
                    final byte[] pathTargetX = new byte[n2];
                    final byte[] pathTargetY = new byte[n2];
                    final int[] cameraXs = new int[n2];
                    final int[] cameraYs = new int[n2];
                    final int[] entityAnim = new int[n2];
                    final int[] entityCounters = new int[n2];
                    final int[] entityAges = new int[n2];
                    // Only the old entries are copied. The two new ones keep zero for direction,
                    // animation, counter and age; only the target, camera position and state are
                    // set below.
                    for (int j = 0; j < entityCount; ++j) {
                        entityStates[j] = Game.entityStates[j];
                        entityDirs[j] = Game.entityDirs[j];
                        pathTargetX[j] = Game.pathTargetX[j];
                        pathTargetY[j] = Game.pathTargetY[j];
                        cameraXs[j] = Game.cameraXs[j];
                        cameraYs[j] = Game.cameraYs[j];
                        entityAnim[j] = Game.entityAnim[j];
                        entityCounters[j] = Game.entityCounters[j];
                        entityAges[j] = Game.entityAges[j];
                    }
                    // The homes are assigned crossed: the first new entity starts at home 1 and
                    // the second at home 0.
                    pathTargetX[entityCount] = guardHomeX[1];
                    pathTargetX[entityCount + 1] = guardHomeX[0];
                    pathTargetY[entityCount] = guardHomeY[1];
                    pathTargetY[entityCount + 1] = guardHomeY[0];
                    // Multiplication binds tighter than the shift, so this is (tile * 24) << 8: a
                    // tile index scaled by 24 and then by 256. Tile 3 gives 72, stored as 18432.
                    cameraXs[entityCount] = pathTargetX[entityCount] * 24 << 8;
                    cameraXs[entityCount + 1] = pathTargetX[entityCount + 1] * 24 << 8;
                    cameraYs[entityCount] = pathTargetY[entityCount] * 24 << 8;
                    cameraYs[entityCount + 1] = pathTargetY[entityCount + 1] * 24 << 8;
                    entityStates[entityCount] = 0;
                    entityStates[entityCount + 1] = 0;
                    // The new arrays are swapped in only after they are filled, and entityCount is
                    // raised last. This way no reader sees a count larger than the arrays it
                    // indexes.
                    Game.entityStates = entityStates;
                    Game.entityDirs = entityDirs;
                    Game.pathTargetX = pathTargetX;
                    Game.pathTargetY = pathTargetY;
                    Game.cameraXs = cameraXs;
                    Game.cameraYs = cameraYs;
                    Game.entityAnim = entityAnim;
                    Game.entityCounters = entityCounters;
                    Game.entityAges = entityAges;
                    entityCount = n2;
                    alertPending = 1;
                    sequenceIndexG = 0;
                }
            } else {
                sequenceIndexG = 0;
            }
            // With difficulty 1 the sequences above still count, but no movement or action input
            // is recorded.
            if (difficulty == 1) {
                return;
            }
            switch (key) {
                case 1:
                case 12:
                    // animTimer is a bitmask of directions: 1 for keys 1/12, 2 for 2/18, 4 for
                    // 3/14 and 8 for 4/16. OR keeps bits already set, so two directions can be
                    // active at once.
                    animTimer |= 1;
                    break;
                case 2:
                case 18:
                    animTimer |= 2;
                    break;
                case 3:
                case 14:
                    animTimer |= 4;
                    break;
                case 4:
                case 16:
                    animTimer |= 8;
                    break;
                case 6:
                case 10:
                    if (cameraFree || dirty[0]) {
                        break;
                    }
                    if (dirty[1]) {
                        break;
                    }
                    if (difficulty == 1) {
                        break;
                    }
                    actionPressed = true;
                    break;
                case 7:
                case 15:
                    if (cameraFree) {
                        break;
                    }
                    gotFlag[activeSlot] = true;
                    break;
                case 20:
                    // && binds tighter than ||, so the toggle goes ahead only when difficulty is 0
                    // and energy is either 0 or exactly cameraLagY << 8. With cameraLagY 3 that
                    // value is 768.
                    if (energy != 0 && energy != cameraLagY << 8 || difficulty != 0) {
                        break;
                    }
                    if (!cameraFree) {
                        cameraFree = true;
                        fillMode = 1;
                        cameraDetached = true;
                        break;
                    }
                    cameraFree = false;
                    cameraDetached = false;
                    break;
                default:
                    break;
            }
        }
    }

}
