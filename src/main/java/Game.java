import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Every field is static, so all game state belongs to the class and is shared rather than held per
 * instance. Most per-pair arrays have two entries and start at Java defaults of 0, false or null.
 *
 * All state is static, so every instance shares one game. Values persist until something resets
 * them explicitly.
 *
 * Menu, HUD and level-loading code. Positions named "Pixel", "Track" or "pageScroll" are fixed
 * point with 8 fractional bits, and one map cell is 24 pixels. For example, cell 3 is 3*24 = 72
 * px, stored as 72 << 8 = 18432.
 *
 * Positions are kept as pixels shifted left by 8 (fixed point), and the map uses 24-pixel tiles,
 * so tile n starts at n * 24 << 8.
 */
public final class Game extends ScreenBase {
    public static byte mode = 0;

    public static byte defaultState = 0;

    private static byte lastState2 = 0;

    public static int keyState = 0;

    /**
     * Fixed at class load to the screen height of that moment; it does not follow later changes to
     * ScreenBase.screenHeight.
     */
    private static int viewHeight = ScreenBase.screenHeight - 0;

    private static boolean redrawPending;

    private static boolean piecesChanged = false;

    private static int[] cameraOffset = new int[4];

    private static boolean dirtyPending;

    private static boolean needsUpdate;

    private static boolean firstFrame = true;

    private static boolean blankScreen = false;

    private static boolean exitPending = false;

    public static boolean debugMode = false;

    private static int waveTimer;

    private static int[] waveOffsets = new int[15];

    public static int activeSlot = 0;

    private static boolean swapRequested = false;

    private static byte subState = 0;

    private static byte difficulty3 = 0;

    private static byte subStep = 0;

    private static boolean cancelled = false;

    private static byte defaultLevel = 0;

    private static byte resetValue = 1;

    private static byte[] cellX = new byte[2];

    private static byte[] cellY = new byte[2];

    /**
     * Per-unit state: every two-slot array is indexed by unit 0 or 1.
     */
    private static int[] guardX = new int[2];

    private static int[] guardY = new int[2];

    private static int[] guardPixelX = new int[2];

    private static int[] guardPixelY = new int[2];

    private static byte[] guardHomeX = new byte[2];

    private static byte[] guardHomeY = new byte[2];

    private static int[] stepFromX = new int[2];

    private static int[] stepFromY = new int[2];

    private static int[] stepToX = new int[2];

    private static int[] stepToY = new int[2];

    private static byte[] dirIndex = new byte[2];

    private static boolean[] stepping = new boolean[2];

    private static boolean[] activeFlags = new boolean[2];

    private static int[] animTick = new int[2];

    private static byte[] markerStates = new byte[2];

    private static int moveCount;

    private static int gameOverCount;

    private static boolean active2 = false;

    public static boolean[] flags = new boolean[2];

    private static boolean[] visible = new boolean[2];

    private static boolean[] scripted = new boolean[2];

    private static byte[] scriptDir = new byte[2];

    private static byte[] scriptSteps = new byte[2];

    /**
     * Each row holds three consecutive ids in the order a, b, a, c, so a four-step cycle shows the
     * first id on every other step. Row 2 uses 54 to 56, row 3 uses 57 to 59, row 1 uses 60 to 62
     * and row 0 uses 63 to 65.
     */
    /**
     * One row per facing, four animation frames each in the pattern a, b, a, c.
     */
    // Each animation cycles a-b-a-c, so its first frame shows twice per loop.
    private static final short[][] arrowFrames = new short[][] { { 63, 64, 63, 65 }, { 60, 61, 60, 62 },
            { 54, 55, 54, 56 }, { 57, 58, 57, 59 } };

    /**
     * Same four-by-four a, b, a, c shape as arrowFrames, with each row again built from three
     * consecutive ids.
     */
    private static final short[][] arrowFramesAlt = new short[][] { { 141, 142, 141, 143 }, { 135, 136, 135, 137 },
            { 132, 133, 132, 134 }, { 138, 139, 138, 140 } };

    /**
     * Same a, b, a, c shape as arrowFrames; row 2 uses 217 to 219 and row 0 uses 226 to 228.
     */
    private static final short[][] bossFrames = new short[][] { { 226, 227, 226, 228 }, { 223, 224, 223, 225 },
            { 217, 218, 217, 219 }, { 220, 221, 220, 222 } };

    private static byte[] guardIndex = new byte[2];

    private static byte[] guardTarget = new byte[2];

    private static boolean[] actionRequested = new boolean[2];

    public static int counter = 0;

    private static int[] lives = new int[2];

    private static int[] dangerTimer = new int[2];

    private static int[] attackTimer = new int[2];

    private static short[] deathFrames = new short[] { 90, 91, 92, 93 };

    /**
     * levelDelays, levelIntervals and levelScores are parallel three-entry tables. In each table,
     * the first value is double the other two. Intervals are 2.5 times the delays (1600 to 4000),
     * and scores are 1.5 times the intervals (4000 to 6000).
     */
    /**
     * The three duration tables are indexed by chosenDifficulty (0..2).
     */
    private static final int[] levelDelays = new int[] { 1600, 800, 800 };

    private static final int[] levelIntervals = new int[] { 4000, 2000, 2000 };

    private static final int[] levelScores = new int[] { 6000, 3000, 3000 };

    /**
     * Both entries start at -1 rather than the default 0 that the other two-entry arrays start
     * with.
     */
    /**
     * A value of −1 means the unit has not started its death slide.
     */
    private static int[] dyingTimer = new int[] { -1, -1 };

    /**
     * Each of the first four entries equals arrowFrames[facingOffsets[i]][0]. For i = 0,
     * facingOffsets gives 2 and arrowFrames[2][0] is 54. Reordering any of the three tables breaks
     * that match.
     */
    private static short[] ratingSprites = new short[] { 54, 57, 63, 60, 88, 89 };

    /**
     * All four entries are the same id, so cycling through them shows one unchanging frame.
     */
    private static short[] idleFrames = new short[] { 144, 144, 144, 144 };

    private static short[] actFrames = new short[] { 95 };

    private static short[] actFramesB = new short[] { 148 };

    /**
     * The first entry is -1, while the other three are ids.
     */
    private static short[] overlayFrames = new short[] { -1, 145, 146, 147 };

    /**
     * Each index maps to the other member of its pair, 0 with 2 and 1 with 3, so applying the
     * table twice returns the starting index.
     */
    /**
     * Indexed by facing − 1.
     */
    private static final byte[] facingOffsets = new byte[] { 2, 3, 0, 1 };

    private static byte sequencePosOne;

    private static byte sequencePosTwo;

    private static byte sequencePosThree;

    private static byte sequencePosFour;

    private static byte sequencePosFive;

    private static byte sequencePosSix;

    private static byte sequencePosSeven;

    private static byte sequencePosEight;

    /**
     * Every value across the eight sequences lies between 12 and 19. Their lengths are 7, 6, 8,
     * 12, 8, 7, 11 and 6 in declaration order, with comboSequence in third place.
     */
    private static final byte[] sequenceOne = new byte[] { 13, 16, 17, 13, 17, 16, 17 };

    private static final byte[] sequenceTwo = new byte[] { 17, 18, 12, 18, 18, 17 };

    private static final byte[] comboSequence = new byte[] { 17, 14, 12, 15, 15, 16, 12, 15 };

    private static final byte[] sequenceFour = new byte[] { 13, 12, 17, 18, 13, 18, 16, 15, 18, 14, 16, 14 };

    private static final byte[] sequenceFive = new byte[] { 18, 13, 17, 19, 13, 12, 17, 19 };

    private static final byte[] sequenceSix = new byte[] { 19, 16, 16, 12, 14, 13, 17 };

    private static final byte[] sequenceSeven = new byte[] { 14, 16, 16, 16, 17, 18, 12, 15, 14, 18, 19 };

    private static final byte[] sequenceEight = new byte[] { 17, 18, 13, 16, 18, 15 };

    private static boolean flashArmed = false;

    private static int flashTimer = 0;

    private static int flashDelay = 2000;

    /**
     * Four consecutive ids, 302 to 305.
     */
    private static int[] patrolFrames = new int[] { 302, 303, 304, 305 };

    /**
     * Fifteen consecutive ids, 306 to 320.
     */
    private static int[] sparkleIds = new int[] { 306, 307, 308, 309, 310, 311, 312, 313, 314, 315, 316, 317, 318, 319,
            320 };

    private static boolean paused;

    private static int elapsedTicks;

    public static int elapsedMillis = 0;

    public static boolean idle = true;

    private static MenuItem currentItem;

    private static int bonusTimer = -1;

    private static boolean barsClosing = false;

    private static int energy;

    private static int drainRate = 7;

    private static byte fillMode;

    /**
     * Entry i is 342 + i for i from 1 to 9, so index 3 holds 345. Index 0 breaks the run with 352.
     */
    private static final short[] digitFrames = new short[] { 352, 343, 344, 345, 346, 347, 348, 349, 350, 351 };

    /**
     * Six consecutive ids, 355 to 360.
     */
    private static final short[] menuIconFrames = new short[] { 355, 356, 357, 358, 359, 360 };

    /**
     * itemIds, itemCosts and itemIndexMap have 18 entries each and line up by position.
     * itemsA takes its length from itemIds, so all four change length together.
     */
    // itemIds, itemCosts and itemIndexMap are parallel by row (18 entries), and itemIdsB
    // and itemIndexMapB are parallel as well (14 entries). A cost of -1 means no rating icon.
    private static final int[] itemIds = new int[] { 35, 36, 37, 38, 39, 40, 66, 41, 42, 43, 44, 67, 45, 46, 47,
            48, 49, 65 };

    /**
     * Parallel to itemIndexMap; -1 marks an item left out of the rating.
     */
    private static final int[] itemCosts = new int[] { -1, 86, 95, 123, 100, -1, -1, 270, 102, 144, -1, -1, 232, 120,
            285, -1, -1, 850 };

    /**
     * Together with itemIndexMapB, this table assigns each index from 0 to 31 exactly once.
     * Indexes 0 to 14 appear here in order, 15 to 28 are in itemIndexMapB, and 29, 30 and 31 sit
     * at positions 17, 6 and 11. A new entry in either map needs an index neither map uses yet.
     */
    private static final byte[] itemIndexMap = new byte[] { 0, 1, 2, 3, 4, 5, 30, 6, 7, 8, 9, 31, 10, 11, 12, 13, 14,
            29 };

    /**
     * itemIdsB and itemIndexMapB are parallel at 14 entries, and itemsB is sized from
     * itemIdsB.length. The ids run from 50 to 64 with 55 absent.
     */
    private static final int[] itemIdsB = new int[] { 50, 51, 52, 53, 54, 56, 57, 58, 59, 60, 61, 62, 63, 64 };

    private static final byte[] itemIndexMapB = new byte[] { 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28 };

    public static int[] cursorPos = new int[2];

    public static int[] cursorPixel = new int[2];

    public static int[] cursorTarget = new int[2];

    public static byte[] cursorState = new byte[2];

    private static int speedFactor = 13;

    private static int[] revealTimer = new int[2];

    /**
     * Both entries are computed once when the class loads, so later changes to
     * ScreenBase.screenHeight are not reflected. The first entry is 52 pixels above the bottom,
     * which gives 156 on a 208-pixel screen. The second is one line of the monospace, plain,
     * medium font plus 2 pixels above the bottom. With a 14-pixel font on the same screen, that is
     * 192.
     */
    // This is computed at class load from ScreenBase.screenHeight, so the screen size must be
    // known before Game is first used.
    private static final int[] hudPositions = new int[] { ScreenBase.screenHeight - 28 - 24,
            ScreenBase.screenHeight - (Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight() + 2) };

    private static int maxItemHeight = -1;

    public static byte activeSide = 0;

    /**
     * Created once when the class loads and shared by every use, since the field is static.
     */
    private static MenuItem lockedItem = new MenuItem("???", 150, 2);

    public static MenuItem currentPage = null;

    public static MenuItem headerItem = null;

    /**
     * Length is fixed at class load from itemIds.length, which is 18, and every slot starts
     * null.
     */
    public static MenuItem[] itemsA = new MenuItem[itemIds.length];

    /**
     * Length is fixed at class load from itemIdsB.length, which is 14, and every slot starts null.
     */
    public static MenuItem[] itemsB = new MenuItem[itemIdsB.length];

    public static int pageScroll = 0;

    public static byte[][] tileMap = null;

    private static byte[][] cellFlags;

    private static int gridKind;

    private static byte[][] gridAux;

    private static byte mapWidth;

    private static byte mapHeight;

    private static byte endState;

    public static byte difficulty;

    private static int lastDrawTicks;

    public static byte savedMode = 4;

    public static byte savedDefaultState = 4;

    public static int savedIndex = 33;

    public static boolean positionSaved = true;

    // flags2 and itemTimes are indexed through the index maps, whose values reach 31.
    private static byte[] flags2 = new byte[34];

    private static int[] itemTimes = new int[34];

    private static int[] lastItemIdx = new int[2];

    private static byte countA;

    private static byte countB;

    private static byte countC;

    /**
     * Thirty-two consecutive codes from 64 to 95 are followed by two -1 entries, making 34 entries
     * to match flags2 and itemTimes.
     */
    private static final int[] codeMap = new int[] { 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80,
            81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 91, 92, 93, 94, 95, -1, -1 };

    /**
     * Starts at 33, the last position of the 34-entry tables, where codeMap holds -1.
     */
    public static int currentIndex = 33;

    public static int levelIndex = -1;

    private static byte patternIndex;

    private static short[] patternCells;

    /**
     * Has four entries like patterns, with -1 at index 1, the same position where patterns has its
     * one-entry row.
     */
    private static final int[] slotCodes = new int[] { 39, -1, 37, 38 };

    /**
     * All four rows start with 129. Row 1 holds only that entry, while the other rows have eight.
     */
    private static final short[][] patterns = new short[][] { { 129, 392, 390, 389, 387, 391, 393, 388 },
            { 129 },
            { 129, 378, 376, 375, 373, 377, 379, 374 },
            { 129, 385, 383, 382, 380, 384, 386, 381 } };

    private static int dataLength = -1;

    private static byte[] tileFlags;

    private static byte[] overrideX;

    private static byte[] overrideY;

    private static byte[] overrideIds;

    private static int overrideCount;

    public static byte chosenDifficulty;

    private static int hitX;

    private static int hitY;

    private static int tileW;

    private static int tileH;

    private static int halfTileW;

    private static int halfTileH;

    private static int viewRadiusX;

    private static int viewRadiusY;

    public static Image backgroundImage;

    public static Graphics screenGraphics;

    private static boolean drawing = false;

    private static int cellCount;

    private static int speed = 20;

    private static byte[] entityStates;

    private static byte[] entityDirs;

    private static int[] cameraXs;

    private static int[] cameraYs;

    private static int[] entityAnim;

    private static int[] entityCounters;

    private static byte[] pathTargetX;

    private static byte[] pathTargetY;

    private static int[] entityAges;

    /**
     * dirOffsetX and dirOffsetY pair by index over four entries.
     */
    private static byte[] dirOffsetX = new byte[] { -6, -14, 0, -10 };

    private static byte[] dirOffsetY = new byte[] { -18, -6, -18, 0 };

    private static int iconSet;

    private static final short[] singleSprite = new short[] { 289 };

    /**
     * dirOffsetsA and dirOffsetsB are 16-entry tables paired by index and hold only 0 and 1.
     */
    /**
     * Each group of four is a half-cell offset for the target row, the target column, the source
     * row and the source column. This table uses the same corner at both ends.
     */
    private static final int[] dirOffsetsA = new int[] { 0, 0, 0, 0, 1, 0, 1, 0, 1, 1, 1, 1, 0, 1, 0, 1 };

    /**
     * Used by the directional modes, where the source corner is always the opposite corner of the
     * target.
     */
    private static final int[] dirOffsetsB = new int[] { 0, 0, 1, 1, 1, 0, 0, 1, 1, 1, 0, 0, 0, 1, 1, 0 };

    /**
     * Allocated at class load as 17 by 17, giving 289 shorts that all start at 0.
     */
    /**
     * Shared scratch space that accumulates ray gains for the mask being built. A mask is 2 *
     * radius - 1 cells wide, so it fits here only while the radius is at most 9.
     */
    private static short[][] weights = new short[17][17];

    private static boolean reloadRequested = false;

    /**
     * Five rows of eight offsets each; rows 1 and 2 are all zero.
     */
    /**
     * Rows are indexed by alert kind. Each row holds (x, y) offset pairs for dirIndex 1..4.
     */
    private static final byte[][] dirOffsets = new byte[][] { { 0, -4, -6, -1, -5, -4, 0, -7 },
            { 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0 },
            { -3, -7, -7, -7, -7, -8, -7, -7 }, { 6, 0, 0, 3, -6, 0, 1, -3 } };

    private static byte[][] alertMap;

    private static byte[][][] pieceMasks;

    private static int dirtyTop;

    private static int dirtyLeft;

    private static int dirtyBottom;

    private static int dirtyRight;

    private static int pieceCount;

    /**
     * The static finals from here on have no initializer, so Java requires each one to be assigned
     * exactly once during static initialization of this class.
     */
    private static final short[] lanternFrames;

    private static final short[] relayFrames;

    private static final short[] arrowIcons;

    private static final short[] lockKeyCodesExtended;

    private static final short[] confirmKeyCodes;

    private static final short[][] bumpOffsetsX;

    private static final short[][] bumpOffsetsY;

    private static boolean cameraLocked;

    private static byte dropHintCount;

    private static final short[] unlitTileIds;

    private static final short[] litTileIds;

    private static final short[] swapTileIds;

    private static final int panelWidth;

    private static final int rightMargin;

    private static int labelX1;

    private static int labelX2;

    private static int barLeftX;

    private static int barRightX;

    private static int barRightMid;

    private static int rowY;

    private static int topRowY;

    private static int bottomRowY;

    private static int tileRowY;

    private static int lowerRowY;

    private static int boardRight;

    private static boolean boardReady;

    public static int hudRepaints;

    private static boolean boardChanged;

    private static boolean bottomDirty;

    private static int cameraLagY;

    private static boolean animating;

    private static int animElapsed;

    private static int animDeltaX1;

    private static int animDeltaY1;

    private static int animDeltaX2;

    private static int animDeltaY2;

    private static int flashingPlayer;

    private static int hitTimer;

    private static int hitFrames;

    private static long startTimeMillis;

    private static byte[] drawTypes;

    private static int[] drawDepths;

    private static byte[] drawParams;

    private static byte[] drawOrder;

    private static int drawCount;

    private static int fullIconCount;

    private static int hunterMax;

    private static int barValue;

    private static int barTotal;

    private static boolean cameraLowered;

    private static boolean clearFlag;

    private static int sliderY;

    private static int sliderLeftX;

    private static int sliderWidth;

    private static int sliderStartX;

    private static int sliderLabelX;

    private static int sliderLabelY;

    private static int iconStartX;

    private static int iconY;

    private static int progressWidthFull;

    private static int progressY;

    private static boolean bossAlert;

    private static boolean bossActive;

    public static int nextStage;

    private static final int halfWidthGrid;

    private static final int halfHeightGrid;

    private static final int columnWidth;

    private static final int rowHeight;

    private static int[] rowWidths;

    private static int[] columnHeights;

    private static boolean transitionOpening;

    private static boolean autoPlay;

    private static byte[][] program;

    private static int recordCount;

    private static byte[] type16Indexes;

    private static byte[] type19Indexes;

    private static byte[] type10Indexes;

    private static byte[] sharedTiles;

    private static int count16;

    private static int count19;

    private static int count10;

    private static int countMixed;

    // trigger state per program record
    private static boolean[] branchFlags;

    private static final byte[] directionMasks;

    // Third argument to addMessage for each pickup kind of opcode 29
    private static final short[] pickupIcons;

    // argLengths[op] = number of operand bytes skipped for opcode op
    private static final byte[] argLengths;

    // Bytecode interpreter state
    private static int stackSize;

    private static byte[] stackProgram;

    private static byte[] stackPhase;

    private static short[] stackPc;

    private static byte[] stackArg;

    private static boolean reselectPending;

    private static int extraCount;

    private static byte[] extraItems;

    // operandSizes[kind] = number of bytes following the header byte of a pending op of that kind
    private static final byte[] operandSizes;

    private static boolean pendingFlag;

    private static final short[] speedCodes;

    private static boolean valueChanged;

    private static int lastValue;

    private static final String[] ratingNames;

    private static final int[] columnCodes;

    private static boolean[] hasValue;

    private static byte[] valueKinds;

    private static byte[] valueColumns;

    private static byte[] valueRows;

    private static boolean[] keyPressedFlags;

    private static final short[] markerSprites;

    private static MenuItem[] menuItems;

    private static int menuHeight;

    private static int menuWidth;

    private static int contentTop;

    private static int viewportHeight;

    private static int scrollOffset;

    private static int maxScroll;

    private static int messageScroll;

    public static MenuItem[][] slotsA;

    public static byte[] itemTable;

    public static byte[] itemKinds;

    public static int idleTicks;

    public static MenuItem[][] pageListSaved;

    public static boolean cursorVisible;

    public static byte pendingAction;

    public static int bonusCount;

    private static int[] bonusX;

    private static int[] bonusY;

    private static byte[] unitTargetX;

    private static byte[] unitTargetY;

    private static byte[] unitFromX;

    private static byte[] unitFromY;

    // 0 = free slot, 1 = idle, 2 = moving, 3 = dying, 4 = choosing next action
    private static byte[] bonusActive;

    private static byte[] bonusDir;

    private static final short[] attackFrames;

    private static int[] bonusLifeTimer;

    private static int[] bonusAnimTime;

    private static int[] bonusStateTimer;

    private static final short[][] groupFrames;

    private static final short[][] altGroupFrames;

    public static int lastKeyCode;

    private static int lastSelected;

    private static int prevY;

    public static int lastSequenceKey;

    public static boolean resetFlag;

    public static final int[][] actionCodes;

    private static int[][] actionTable;

    private static final short[] phaseFrames0;

    private static final short[] phaseFrames1;

    private static final short[] phaseFrames2;

    private static final short[] phaseFrames3;

    private static int markerCount;

    private static byte[] markerX;

    private static byte[] markerY;

    public static int musicId;

    public static int musicLoops;

    public static int musicDelay;

    private static byte aiSubState;

    private static byte cameraFocus;

    private static boolean cameraFree;

    private static int focusX;

    private static int focusY;

    private static int cameraTrackX;

    private static int cameraTrackY;

    private static int cameraHoldTimer;

    private static boolean cameraTracking;

    private static boolean[] flashing;

    private static final short[] keyIdsB;

    private static final short[] keyIdsC;

    public static boolean keysLocked;

    private static final byte[][] shapeTableFirst;

    private static final byte[][] shapeTableSecond;

    private static final byte[][] shapeTableThird;

    private static final byte[][] shapeTableFourth;

    private static final byte[][][] overlayTiles;

    private static boolean fieldActive;

    private static int fieldTop;

    private static int fieldBottom;

    private static int areaHeight;

    private static int hitCount;

    private static int missCount;

    private static int leftPaddleY;

    private static int rightPaddleY;

    // Ball state in 8.8 fixed point.
    private static int[] ballX;

    private static int[] ballY;

    private static int[] ballVelX;

    private static int[] ballVelY;

    private static short[] ballHits;

    private static boolean[] ballAlive;

    private static boolean resetPending;

    private static boolean running;

    private static boolean roundOver;

    private static boolean pongPaused;

    private static int aiOffset;

    private static int[] particleX;

    private static int[] particleY;

    private static short[] particleVelX;

    private static short[] particleVelY;

    private static short[] particleLife;

    private static byte[] particleKind;

    private static int particleCount;

    private static boolean particlesActive;

    private static int playTime;

    private static int paddleLength;

    private static final byte[] polyCoords;

    private static final byte[] polyIndices;

    private static int bufferWidth;

    private static int bufferHeight;

    // Row spans: the first half holds each row's min x, the second half its max x.
    private static int[] scanBuffer;

    private static int offsetX;

    private static int offsetY;

    private static boolean playerActive;

    // Positions are in pixels with 8 fractional bits; tiles are 24 pixels wide.
    private static int cursorX;

    private static int cursorY;

    private static int playerTileY;

    private static int playerTileX;

    private static int targetTileX;

    private static int homeTileX;

    private static byte playerState;

    private static int playerStateTime;

    private static int lastHitTick;

    private static int playerLives;

    private static boolean caught;

    private static int caughtTimer;

    private static boolean shouting;

    private static int shoutTimer;

    private static int cooldown;

    private static boolean chasing;

    private static int chaseX;

    private static int chaseY;

    private static int chaseDir;

    private static int chaseTimer;

    private static int chaseFrame;

    private static int chaseSprite;

    private static int chaseTileX;

    private static int chaseTileY;

    private static int chaseNextTile;

    private static int animFrame;

    private static int animTimer;

    private static short[][] animSprites;

    private static int flickerFrame;

    private static int flickerTimer;

    private static short[] flickerPattern;

    private static boolean blinkFlag;

    private static int blinkTimer;

    private static int blinkCount;

    private static int blinkDelay;

    private static final short[] alarmSprites;

    private static int catLives;

    private static boolean alarmOn;

    private static byte catState;

    private static byte catAlertState;

    private static byte catTarget;

    private static int catX;

    private static int catY;

    private static int mouseX;

    private static int mouseY;

    private static int catTimer;

    private static int catStateTimer;

    private static int spawnCooldown;

    private static int[] effectX;

    private static int[] effectY;

    private static int[] effectTimer;

    private static final short[] effectSprites;

    private static boolean catHasHit;

    // Pairs of x/y values, one pair picked at random.
    private static final byte[] catStepOffsets;

    private static int catPathX;

    private static int catPathY;

    private static int savedCatX;

    private static int savedCatY;

    private static short[][] comboFrames;

    private static short[][] comboFramesAlt;

    private static short[] dropSprites;

    private static short[] dropSpritesAlt;

    private static short[] dropSequence;

    private static short[] dropSequenceAlt;

    private static boolean facingLeft;

    private static boolean shellGameActive;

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

    private static boolean shellGameOver;

    private static int overTimer;

    private static boolean[] pieceVisible;

    private static int facing2;

    private static final int[] frames;

    private static int bobTimer;

    private static int bobFrame;

    private static boolean swapping;

    private static int swapTimer;

    private static int swapDuration;

    private static int[] moveOwners;

    private static int[] oldX;

    private static int[] oldY;

    private static int[] fromX;

    private static int[] fromY;

    private static int[] deltaX;

    private static int[] deltaY;

    private static int sparkTimer;

    private static boolean spawned;

    private static short[] sineTable;

    private static boolean itemsActive;

    public static int[] itemType;

    public static int[] lifetimes;

    public static int[] itemX;

    public static int[] itemY;

    public static int[] prevItemX;

    public static int[] prevItemY;

    public static int[] velX;

    public static int[] velY;

    private static int emitOwner;

    private static int[] owners;

    public static int[] accelX;

    public static int[] accelY;

    public static int[] driftX;

    public static int[] driftY;

    public static int[] drag;

    public static int itemCount;

    public static int particleMax;

    private static int spawnTimer;

    private static final int[] enemyFrames;

    private static int spriteWriteIndex;

    private static int gameTimer;

    private static boolean spriteFlip;

    private static int[] frameElapsed;

    private static int[] enemySlots;

    private static int[] frameLoop;

    private static int[] enemyPixelX;

    private static int[] enemyPixelY;

    private static final int[] sequenceFrames;

    private static int[] sequenceTimer;

    private static int[] sequenceStep;

    private static int sequenceX;

    private static int sequenceY;

    private static boolean active;

    private static int chaserPixelX;

    private static int chaserPixelY;

    private static int chaserTileX;

    private static int chaserTileY;

    private static int lastTileX;

    private static int lastTileY;

    private static int facing;

    private static int goalTileX;

    private static int goalTileY;

    private static int moveTimer;

    private static boolean scared;

    private static int timeLeft;

    private static int[][] normalDirFrames;

    private static int[][] rotatedDirFrames;

    private static boolean forceSecondUnitTimer;

    private static boolean gateOpened;

    private static boolean exitOpened;

    private static boolean bonusTaken;

    private static boolean finaleReached;
    static {
        final byte[][] patternA = new byte[][]{{1, 0, 1, 1, -3, 0, 0, -6}, {0, 0, 0, 0, 0, 0, 0, 0},
                {0, 0, 0, 0, 0, 0, 0, 0}, {0, -5, -5, -5, -5, -5, -5, -5}, {6, 0, 0, 3, -4, 0, 1, -2}};
        final byte[][] patternB = new byte[][]{{0, -4, -2, -1, -3, -4, 1, -7}, {0, 0, 0, 0, 0, 0, 0, 0},
                {0, 0, 0, 0, 0, 0, 0, 0}, {-2, -5, -5, -5, -5, -5, -5, -5}, {4, 0, 0, 3, -3, 0, 1, -2}};
        lanternFrames = new short[]{69, 67, 66, 68};
        relayFrames = new short[]{74, 73, 74, 73};
        arrowIcons = new short[]{77, 78, 79};
        lockKeyCodesExtended = new short[]{77, 78, 79, 80, 81};
        short[] confirmKeyCodesShort = new short[]{84, 85, 86};
        confirmKeyCodes = new short[]{84, 85, 86, 87};
        bumpOffsetsX = new short[][]{{0, 0, 0}, {0, 1, 0}, {1, 0, 1}, {0, 1, 0}, {0, 0, 0}, {0, -1, 0}, {-1, 0, -1}, {0, -1, 0}};
        bumpOffsetsY = new short[][]{{0, 0, 0, 0, 0}, {0, 1, 0, 1, 0}, {1, 0, 1, 0, 1}, {0, 1, 0, 1, 0}, {0, 0, 0, 0, 0},
                {0, -1, 0, -1, 0}, {-1, 0, -1, 0, -1}, {0, -1, 0, -1, 0}};
        cameraLocked = false;
        unlitTileIds = new short[]{131, 130};
        litTileIds = new short[]{112, 113};
        swapTileIds = new short[]{112, 131, 113, 130};
        // Multiplying before dividing keeps precision. A 240-wide screen gives 8160 / 100 = 81
        // here and 9120 / 100 = 91 on the next line.
        panelWidth = ScreenBase.screenWidth * 34 / 100;
        rightMargin = ScreenBase.screenWidth * 38 / 100;
        boardReady = false;
        hudRepaints = 0;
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
        drawTypes = new byte[16];
        drawDepths = new int[16];
        drawParams = new byte[16];
        drawOrder = new byte[16];
        clearFlag = false;
        bossAlert = false;
        bossActive = false;
        halfWidthGrid = ScreenBase.screenWidth / 2;
        halfHeightGrid = ScreenBase.screenHeight / 2;
        // Integer division truncates twice. A 240-wide screen gives a half of 120 and a cell of
        // 15; a 176-wide screen gives 88 and 11.
        columnWidth = halfWidthGrid / 8;
        rowHeight = halfHeightGrid / 8;
        rowWidths = new int[8];
        columnHeights = new int[8];
        transitionOpening = false;
        directionMasks = new byte[]{32, 4, 8, 16};
        pickupIcons = new short[]{172, 173, 174, 174, 174};
        argLengths = new byte[]{1, 3, 0, 1, 2, 3, 4, 1, 1, 4, 3, 3, 3, 2, 2, 1, 4, 0, -1, 3, 1, 1, 1, 1, 3, 1, 3, 7, 1, 1, 3,
                0, 1};
        stackProgram = new byte[16];
        stackPhase = new byte[16];
        stackPc = new short[16];
        stackArg = new byte[16];
        extraCount = 0;
        extraItems = new byte[512];
        operandSizes = new byte[]{1, 1, 3, 2};
        speedCodes = new short[]{100, 101, 109, 112};
        valueChanged = false;
        ratingNames = new String[]{"A", "B", "C", "D", "E", "F"};
        columnCodes = new int[]{85, 86, 87, 88, 89, 90};
        hasValue = new boolean[8];
        valueColumns = new byte[8];
        valueRows = new byte[8];
        valueKinds = new byte[8];
        keyPressedFlags = new boolean[8];
        markerSprites = new short[]{293, 292, 291, 290};
        slotsA = new MenuItem[12][];
        itemTable = new byte[24];
        itemKinds = new byte[12];
        pageListSaved = new MenuItem[12][];
        cursorVisible = false;
        pendingAction = -1;
        // These per-bonus arrays are parallel, with sixteen entries each, and are indexed by the
        // same slot.
        bonusX = new int[16];
        bonusY = new int[16];
        unitTargetX = new byte[16];
        unitTargetY = new byte[16];
        unitFromX = new byte[16];
        unitFromY = new byte[16];
        bonusActive = new byte[16];
        bonusDir = new byte[16];
        attackFrames = new short[]{161, 162};
        bonusLifeTimer = new int[16];
        bonusAnimTime = new int[16];
        bonusStateTimer = new int[16];
        final short[][] walkFramesShort = new short[][]{{158, 159}, {152, 153}, {149, 150}, {155, 156}};
        // Each walk row has four frames, and the first frame recurs in third position. Each idle
        // row below has six frames.
        groupFrames = new short[][]{{158, 159, 158, 160}, {152, 153, 152, 154}, {149, 150, 149, 151}, {155, 156, 155, 157}};
        altGroupFrames = new short[][]{{166, 166, 166, 166, 167, 168}, {163, 163, 163, 163, 164, 165},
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
        markerX = new byte[8];
        markerY = new byte[8];
        aiSubState = 0;
        cameraFocus = 3;
        cameraFree = false;
        cameraTracking = false;
        flashing = new boolean[19];
        keyIdsB = new short[]{5, 6, 1, 2, 3, 4, 7, 11, 12, 13, 14, 15, 16, 17, 18, 19, 10, 20, 21};
        final short[] shortcutKeysAlt = new short[]{6, 5, 1, 2, 3, 4, 7, 11, 12, 13, 14, 15, 16, 17, 18, 19, 10, 20, 21};
        keyIdsC = new short[]{-1, -1, -1, -1, -1, -1, -1, 361, 362, 363, 364, 365, 366, 367, 368, 369, 370, 371, 372};
        keysLocked = false;
        shapeTableFirst = new byte[][]{{0, -40, -90, 40, -90, 40, 70, -40, 70, -40, -90},
                {0, -35, -80, 35, -80, 35, -20, -35, -20, -35, -80}, {1, 0, 0, 15}};
        shapeTableSecond = new byte[][]{{0, -30, -5, -25, -5}, {0, 25, -5, 30, -5}, {0, -3, -7, 0, -12, 3, -7},
                {0, -3, 7, 0, 12, 3, 7}, {0, -7, -3, -12, 0, -7, 3}, {0, 7, -3, 12, 0, 7, 3}};
        shapeTableThird = new byte[][]{{15, 10, 1}, {10, 10, 0}, {10, 10, 0}, {10, 10, 0}, {10, 10, 0}, {10, 10, 0}, {20, 10, 1}};
        shapeTableFourth = new byte[][]{{0, -35, -10}, {0, 20, -10}, {1, -5, -15}, {2, -5, 5}, {3, -15, -5}, {4, 5, -5}, {5, -5, -5},
                {6, -30, 20}, {6, -10, 20}, {6, 10, 20}, {6, -30, 30}, {6, -10, 30}, {6, 10, 30}, {6, -30, 40},
                {6, -10, 40}, {6, 10, 40}, {6, -10, 50}, {6, -30, 50}, {6, 10, 50}};
        // This holds the same four arrays, not copies, so an edit made through either name is seen
        // by both.
        overlayTiles = new byte[][][]{shapeTableFirst, shapeTableSecond, shapeTableThird, shapeTableFourth};
        fieldActive = false;
        fieldTop = 30;
        fieldBottom = -1;
        areaHeight = -1;
        hitCount = 0;
        missCount = 0;
        // The popup arrays and ballAlive are parallel, with ten entries each. An index valid for
        // one must be valid for all.
        ballX = new int[10];
        ballY = new int[10];
        ballVelX = new int[10];
        ballVelY = new int[10];
        ballHits = new short[10];
        ballAlive = new boolean[10];
        resetPending = true;
        running = false;
        roundOver = false;
        pongPaused = false;
        aiOffset = 0;
        // The six particle arrays are parallel, with 128 entries each.
        particleX = new int[128];
        particleY = new int[128];
        particleVelX = new short[128];
        particleVelY = new short[128];
        particleLife = new short[128];
        particleKind = new byte[128];
        particleCount = 0;
        particlesActive = false;
        playTime = 0;
        paddleLength = 25;
        polyCoords = new byte[]{0, 0, 0, -20, 0, -30, 10, -20, 20, -40, 30, -20, 40, -30, 40, -20, 40, 0};
        polyIndices = new byte[]{0, 1, 8, 1, 8, 7, 1, 2, 3, 3, 4, 5, 5, 6, 7};
        playerActive = false;
        playerState = 0;
        playerStateTime = 0;
        lastHitTick = 0;
        caught = false;
        shouting = false;
        shoutTimer = 0;
        cooldown = 0;
        chasing = false;
        chaseTimer = 0;
        chaseFrame = 0;
        chaseSprite = 0;
        animFrame = 0;
        animTimer = 0;
        animSprites = new short[][]{{238, 239, 240, 247, 248, 249}, {241, 242, 243, 250, 251, 252},
                {238, 239, 240, 247, 248, 249}, {244, 245, 246, 253, 254, 255}};
        flickerFrame = 0;
        flickerTimer = 0;
        flickerPattern = new short[]{263, 264, 265, 263, 265};
        blinkFlag = false;
        blinkTimer = 0;
        blinkCount = 0;
        blinkDelay = 0;
        alarmSprites = new short[]{259, 260, 261};
        effectX = new int[16];
        effectY = new int[16];
        effectTimer = new int[16];
        effectSprites = new short[]{278, 277, 276};
        catStepOffsets = new byte[]{3, 2, 9, 2};
        comboFrames = new short[][]{{269, 285, 288}, {284, 287}, {286}};
        comboFramesAlt = new short[][]{{286}, {284, 287}, {269, 285, 288}};
        dropSprites = new short[]{273, 274, 275};
        dropSpritesAlt = new short[]{270, 271, 272};
        dropSequence = new short[]{279, 280, 283, 282, 279};
        dropSequenceAlt = new short[]{279, 282, 281, 280, 279};
        facingLeft = false;
        shellGameActive = false;
        phaseTimer = 0;
        delayTimes = new int[]{2000, 2000, 6000, 5000, 4000};
        shellGameOver = false;
        frames = new int[]{191, 60, 135};
        swapping = false;
        moveOwners = new int[2];
        sineTable = new short[360];
        itemsActive = false;
        emitOwner = -1;
        accelX = new int[]{3, 0, 0, 0, 0, 3, 0, 0, 0};
        accelY = new int[]{6, 0, 0, 0, -2, 6, 0, 0, 2};
        driftX = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
        driftY = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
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
        sequenceFrames = new int[]{202, 203, 204, 205, 206, 207, 208};
        final int[] enemyFramesMedium = new int[]{202, 203, 204, 205};
        sequenceTimer = new int[2];
        sequenceStep = new int[2];
        active = false;
        normalDirFrames = new int[][]{{194, 195, 194, 196}, {191, 192, 191, 193}, {185, 186, 185, 187}, {188, 189, 188, 190}};
        rotatedDirFrames = new int[][]{{200, 200, 194, 194}, {199, 199, 191, 191}, {197, 197, 185, 185}, {198, 198, 188, 188}};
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
        keysLocked = false;
        idleTicks = 0;
        cursorVisible = false;
        cellCount = 0;
        itemCount = -1;
        spawned = false;
    }

    public final void onKeyPressed(int key) {
        // This check comes before the message branch, so key 5 pauses and shows display 11 even
        // over an open message. It reaches closeMessage below only when idleTicks is positive or
        // mode is 4.
        if (key == 5 && idleTicks <= 0 && mode != 4) {
            if (debugMode) {
                resetFlags();
            }
            pauseGame();
            Display.post(11, null);
            return;
        }
        int i;
        if (cursorVisible) {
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
                    closeMessage();
                    break;
                default:
                    break;
            }
            // While a message is open, no key reaches the mode handlers.
            return;
        }
        switch (mode) {
            case 1:
                if (keysLocked) {
                    i = 0;
                    // The loop does not stop at a match. keyIdsB and flashing are indexed
                    // together, so they must keep the same length (19 here, as does
                    // keyIdsC).
                    while (i < keyIdsB.length) {
                        if (keyIdsB[i] == key && flashing[i]) {
                            keysLocked = false;
                            hudRepaints = 1;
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
                handleMenuKey(key);
                return;
            case 5:
                handleKey(key);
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
        if (visible[activeSlot] && flags[activeSlot]) {
            // Every sequence is tested against the same key, so one press can advance several at
            // once. A mismatch drops the index to 0 without testing the key as a new first
            // element. For a sequence a, b, the presses a, a, b never complete it: the second a
            // resets the index, and then b does not match a.
            if (sequenceOne[sequencePosOne] == key) {
                ++sequencePosOne;
                if (sequencePosOne == sequenceOne.length) {
                    setState((byte) 5);
                    sequencePosOne = 0;
                }
            } else {
                sequencePosOne = 0;
            }
            if (sequenceTwo[sequencePosTwo] == key) {
                ++sequencePosTwo;
                if (sequencePosTwo == sequenceTwo.length) {
                    showTimeStats();
                    sequencePosTwo = 0;
                }
            } else {
                sequencePosTwo = 0;
            }
            if (sequenceFour[sequencePosFour] == key) {
                ++sequencePosFour;
                if (sequencePosFour == sequenceFour.length) {
                    // Completing this sequence gives unit 1 all three abilities: gates, pushing and walls.
                    subState = 1;
                    difficulty3 = 1;
                    subStep = 1;
                    sequencePosFour = 0;
                }
            } else {
                sequencePosFour = 0;
            }
            if (sequenceFive[sequencePosFive] == key) {
                ++sequencePosFive;
                if (sequencePosFive == sequenceFive.length) {
                    endLevel(33);
                    sequencePosFive = 0;
                }
            } else {
                sequencePosFive = 0;
            }
            if (sequenceSix[sequencePosSix] == key) {
                ++sequencePosSix;
                if (sequencePosSix == sequenceSix.length) {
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
                            spawnMonster(b, b2, (byte) ((nextRandom() >>> 1) % 4 + 1), (byte) 0);
                        }
                    }
                    sequencePosSix = 0;
                }
            } else {
                sequencePosSix = 0;
            }
            if (sequenceSeven[sequencePosSeven] == key) {
                ++sequencePosSeven;
                if (sequencePosSeven == sequenceSeven.length) {
                    // Completing this sequence flips active2 each time and raises an alert.
                    if (!active2) {
                        active2 = true;
                    } else {
                        active2 = false;
                    }
                    hudRepaints = 1;
                    sequencePosSeven = 0;
                }
            } else {
                sequencePosSeven = 0;
            }
            if (sequenceEight[sequencePosEight] == key) {
                ++sequencePosEight;
                if (sequencePosEight == sequenceEight.length) {
                    // Grow the entity arrays by two and place the new entities at the guard homes.
                    final int n2 = cellCount + 2;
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
                    for (int j = 0; j < cellCount; ++j) {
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
                    pathTargetX[cellCount] = guardHomeX[1];
                    pathTargetX[cellCount + 1] = guardHomeX[0];
                    pathTargetY[cellCount] = guardHomeY[1];
                    pathTargetY[cellCount + 1] = guardHomeY[0];
                    // Multiplication binds tighter than the shift, so this is (tile * 24) << 8: a
                    // tile index scaled by 24 and then by 256. Tile 3 gives 72, stored as 18432.
                    cameraXs[cellCount] = pathTargetX[cellCount] * 24 << 8;
                    cameraXs[cellCount + 1] = pathTargetX[cellCount + 1] * 24 << 8;
                    cameraYs[cellCount] = pathTargetY[cellCount] * 24 << 8;
                    cameraYs[cellCount + 1] = pathTargetY[cellCount + 1] * 24 << 8;
                    entityStates[cellCount] = 0;
                    entityStates[cellCount + 1] = 0;
                    // The new arrays are swapped in only after they are filled, and cellCount is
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
                    cellCount = n2;
                    hudRepaints = 1;
                    sequencePosEight = 0;
                }
            } else {
                sequencePosEight = 0;
            }
            // With difficulty 1 the sequences above still count, but no movement or action input
            // is recorded.
            if (difficulty == 1) {
                return;
            }
            switch (key) {
                case 1:
                case 12:
                    // keyState is a bitmask of directions: 1 for keys 1/12, 2 for 2/18, 4 for
                    // 3/14 and 8 for 4/16. OR keeps bits already set, so two directions can be
                    // active at once.
                    keyState |= 1;
                    break;
                case 2:
                case 18:
                    keyState |= 2;
                    break;
                case 3:
                case 14:
                    keyState |= 4;
                    break;
                case 4:
                case 16:
                    keyState |= 8;
                    break;
                case 6:
                case 10:
                    if (cameraFree || scripted[0]) {
                        break;
                    }
                    if (scripted[1]) {
                        break;
                    }
                    if (difficulty == 1) {
                        break;
                    }
                    swapRequested = true;
                    break;
                case 7:
                case 15:
                    if (cameraFree) {
                        break;
                    }
                    actionRequested[activeSlot] = true;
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
                        barsClosing = true;
                        break;
                    }
                    cameraFree = false;
                    barsClosing = false;
                    break;
                default:
                    break;
            }
        }
    }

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
        if (!scripted[unit] && activeFlags[unit] && keyState != 0) {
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
                piecesChanged = true;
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
            byte cellIndex = findPiece(nx, ny, -1);
            byte cellRef = guardIndex[unit];
            byte cellType;
            // If the held object is type 3 and exactly one of the two cells has row 5 set, the
            // other is set too. Row 7 marks the entry as changed.
            if (cellIndex >= 0 && cellRef >= 0 && ((cellType = alertMap[6][cellIndex]) == 2 || cellType == 3)) {
                if (alertMap[5][cellIndex] > 0 && alertMap[6][cellRef] == 3 && alertMap[5][cellRef] <= 0) {
                    alertMap[5][cellRef] = 1;
                    alertMap[7][cellRef] = 1;
                    piecesChanged = true;
                }
                if (alertMap[5][cellIndex] <= 0 && alertMap[6][cellRef] == 3 && alertMap[5][cellRef] > 0) {
                    alertMap[5][cellIndex] = 1;
                    alertMap[7][cellIndex] = 1;
                    piecesChanged = true;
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
                if (triggerArea(nx, ny, dirIndex[unit], unit, -1) && flags[unit] && !scripted[unit]) {
                    activeFlags[unit] = true;
                }
                return;
            }
            int slot;
            // An object flagged 32 cannot be pushed. The exceptions are difficulty 1, or unit 1
            // when difficulty3 is 1.
            if ((slot = findSlot(nx, ny)) >= 0 && (tileFlags[overrideIds[slot]] & 32) != 0 && (unit != 1 || difficulty3 != 1) && difficulty != 1) {
                addMessage(99, null, overrideIds[slot]);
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
                    addMarker(guardHomeX[unit], guardHomeY[unit]);
                    addMarker(overrideX[slot], overrideY[slot]);
                    overrideX[slot] = guardHomeX[unit];
                    overrideY[slot] = guardHomeY[unit];
                } else {
                    addMarker(tx, ty);
                    addMarker(overrideX[slot], overrideY[slot]);
                    overrideX[slot] = (byte) tx;
                    overrideY[slot] = (byte) ty;
                    int idx;
                    if ((idx = findUnitAt(tx, ty)) >= 0) {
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
                if (unit == 1 && subStep == 1 || difficulty == 1) {
                    if (tileA == 100) {
                        tileMap[ny][nx] = -123;
                    } else {
                        tileMap[ny][nx] = -122;
                    }
                    addMarker(nx, ny);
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
                if (unit == 1 && subState == 1 || difficulty == 1) {
                    if (cellRef >= 0 && alertMap[6][cellRef] == 4) {
                        guardIndex[unit] = -1;
                        cellRef = -1;
                        hudRepaints = 1;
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
                if (triggerArea(nx, ny, dirIndex[unit], unit, -1) && flags[unit] && !scripted[unit]) {
                    activeFlags[unit] = true;
                }
                int codeIndex;
                if ((codeIndex = lookUpMapTile(tileA, nx, ny)) >= 0) {
                    addMessage(74, null, codeIndex);
                }
                animTick[unit] = 0;
                return;
            }
            stepFromX[unit] = guardHomeX[unit];
            stepFromY[unit] = guardHomeY[unit];
            stepToX[unit] = nx;
            stepToY[unit] = ny;
            stepping[unit] = true;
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
                piecesChanged = true;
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
                tile = overrideIds[slot];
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
        int targetX = stepToX[unit] * 24 << 8;
        int targetY = stepToY[unit] * 24 << 8;
        int startX = stepFromX[unit] * 24 << 8;
        int startY = stepFromY[unit] * 24 << 8;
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
        if (patternIndex == 2 && gameTimer <= 0 && getTileId(guardHomeX[unit], guardHomeY[unit]) < 8) {
            int dxo = 0;
            int dyo = 0;
            // The trail offset is perpendicular to the active side's facing, 1 pixel (1 << 8). It
            // flips sign on every drop.
            switch (dirIndex[activeSlot]) {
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
            frameLoop[spriteWriteIndex] = activeSlot;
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
            stepping[unit] = false;
            updateUnit(unit);
            triggerArea(stepToX[unit], stepToY[unit], 0, unit, -1);
            updatePressurePlates();
            boardChanged = true;
            if (endState == 1 && lineClear((int) guardHomeX[0], (int) guardHomeY[0], (int) guardHomeX[1], (int) guardHomeY[1], 3)) {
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
            updateUnit(unit);
        }
        animTick[unit] += amount;
        byte slotRef;
        // The linked camera entry follows the unit's pixel position.
        if ((slotRef = guardTarget[unit]) >= 0) {
            cameraXs[slotRef] = guardX[unit];
            cameraYs[slotRef] = guardY[unit];
        }
    }

    public final void update(int amount) {
        // Timers always advance at least one tick, even for a zero or negative amount.
        if (amount <= 0) {
            amount = 1;
        }
        // musicDelay counts down only once. After it goes negative, the message is shown and no
        // further decrements happen.
        if (musicDelay >= 0) {
            musicDelay -= amount;
            if (musicDelay < 0 && GameFlow.musicEnabled) {
                Display.post(9, null);
            }
        }
        if (active2) {
            lives[0] = counter;
            lives[1] = counter;
        }
        elapsedTicks += amount;
        elapsedMillis += amount;
        // Elapsed counters keep running while paused, but nothing else updates.
        if (paused) {
            return;
        }
        showMessage();
        switch (mode) {
            case 1:
                if (keysLocked) {
                    if (redrawPending) {
                        updateDirtyRegion();
                    }
                } else {
                    updateWorld(amount);
                    updateHudAnim(amount);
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
                updateFrame(amount);
                break;
            default:
                break;
        }
        tickEnergy(amount);
        firstFrame = false;
    }

    private static void updateWorld(int amount) {
        // flashDelay only runs while script op 31 has armed a flash. On expiry it resets to 2000
        // and starts a 600-tick flash.
        if (flashArmed) {
            flashDelay -= amount;
        }
        if (flashDelay <= 0) {
            flashDelay = 2000;
            flashTimer = 600;
            flashArmed = false;
        }
        if (flashTimer > 0) {
            flashTimer -= amount;
        }
        // Switch control to the other unit if it is present
        if (swapRequested) {
            swapRequested = false;
            keyState = 0;
            if (visible[(activeSlot + 1) % 2]) {
                flags[activeSlot] = false;
                activeSlot = (activeSlot + 1) % 2;
                flags[activeSlot] = true;
                startIconSwap();
                if (cameraFocus != 2) {
                    if (activeSlot == 0) {
                        cameraFocus = 0;
                    } else {
                        cameraFocus = 1;
                    }
                }
            }
        }
        // Each loop visits both units once, starting with the active side. Later, the active unit
        // moves first.
        int idx0 = activeSlot;
        for (int i = 0; i < 2; i++) {
            if (lives[idx0] <= 0 && dyingTimer[idx0] < 0) {
                // A dead unit starts its slide countdown partway through, based on facing.
                // dirIndex must be 1..4 here or the index is out of range. Facing 3 maps to 0 and
                // waits the full 1200 ticks. Facing 1 maps to 2, so it starts at 400 and waits
                // 800.
                dyingTimer[idx0] = 200 * facingOffsets[dirIndex[idx0] - 1];
                flags[idx0] = false;
            }
            idx0 = (idx0 + 1) % 2;
        }
        updateEntities(amount);
        advanceTimers(amount);
        if (reloadRequested) {
            reloadRequested = false;
            updateGates();
        }
        if (reselectPending) {
            reselectPending = false;
            triggerArea(guardHomeX[activeSlot], guardHomeY[activeSlot], 0, activeSlot, -1);
        }
        // cancelled skips unit timers for exactly one tick.
        if (cancelled) {
            cancelled = false;
        } else if (!bossAlert) {
            if (visible[0]) {
                updateUnitTimers(amount, 0);
            }
            if (visible[1] || forceSecondUnitTimer) {
                updateUnitTimers(amount, 1);
            }
        }
        int idx1 = activeSlot;
        for (int i = 0; i < 2; i++) {
            if (visible[idx1] && stackSize <= 0 && lives[idx1] > 0) {
                // An idle scripted unit gets its next input from applyUnitDirection. Only the
                // active side or a scripted unit is steered.
                if (!stepping[idx1]) {
                    if (scripted[idx1] && keyState == 0) {
                        applyUnitDirection(idx1);
                    }
                    if (idx1 == activeSlot || scripted[idx1]) {
                        steerUnit(idx1);
                    }
                    // Scripted input is cleared so it cannot carry over to the other unit.
                    if (scripted[idx1]) {
                        keyState = 0;
                    }
                } else if (!cameraLocked) {
                    updateUnitPosition(amount, idx1);
                }
            }
            idx1 = (idx1 + 1) % 2;
        }
        waveTimer += amount;
        // Subtracting 150 keeps the remainder, so rerolls stay on a 150-tick cadence under uneven
        // amounts.
        if (waveTimer >= 150) {
            waveTimer -= 150;
            for (int i = 0; i < waveOffsets.length; i++) {
                waveOffsets[i] = nextRandom() % 2;
            }
        }
        if (updateCamera(amount)) {
            dirtyMove(cameraOffset[2], cameraOffset[3], cameraOffset[0], cameraOffset[1]);
        }
        if (actionRequested[activeSlot]) {
            handleAction();
            actionRequested[activeSlot] = false;
        }
        if (!cameraLocked) {
            updateMonsters(amount);
        }
        if (idleTicks <= 0 && !bossActive && autoPlay) {
            pendingFlag = true;
            // stepStack must clear pendingFlag, or this loop never ends.
            while (pendingFlag) {
                stepStack();
            }
        }
        if (!cameraLocked) {
            updateEffects(amount);
        }
        // cameraLocked holds for one tick only.
        cameraLocked = false;
        updateDirtyRegion();
        updateTimers(amount);
        updateSparks(amount);
        updateParticles(amount);
        // A mode change waits until the end of the tick, so this tick completes under the old
        // mode.
        if (valueChanged) {
            valueChanged = false;
            saveState2();
            lastDrawTicks = currentIndex;
            enterMode(lastValue, (byte) 1);
        }
    }

    private static void updateDirtyRegion() {
        // A full redraw takes priority over a partial one. Both request flags are cleared on every
        // call.
        if (redrawPending) {
            rebuildPieces();
            needsUpdate = true;
        } else if (piecesChanged) {
            rebuildPieces();
            dirtyPending = true;
        }
        redrawPending = false;
        piecesChanged = false;
        if (needsUpdate) {
            drawState();
            needsUpdate = false;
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
                markerCount = 0;
            }
        }
    }

    private static void updateUnitTimers(int amount, int unit) {
        if (attackTimer[unit] >= 0) {
            attackTimer[unit] += amount;
            // Each of the 4 death frames lasts 100 ticks, so the animation ends after 400 ticks
            // and the counter goes to −1.
            if (attackTimer[unit] >= deathFrames.length * 100) {
                attackTimer[unit] = -1;
            }
        }
        if (dyingTimer[unit] >= 0) {
            // startTransition fires once, on the tick that crosses 1200. While dyingTimer is 0 or more,
            // the unit skips the rest of its timers.
            if (dyingTimer[unit] < 1200 && dyingTimer[unit] + amount >= 1200) {
                startTransition(false);
            }
            dyingTimer[unit] += amount;
            return;
        }
        int onTile = 0;
        if (getExtra(guardHomeX[unit], guardHomeY[unit]) > 0) {
            onTile = 1;
        }
        // Unit 0 is safe on cells with an extra value, and unit 1 is safe off them. While safe,
        // the timer is parked at −2.
        if (unit == 0 && onTile == 1 || unit == 1 && onTile == 0) {
            if (dangerTimer[unit] >= 0) {
                dangerTimer[unit] = -2;
                return;
            }
        } else {
            // Leaving a safe cell gives a short grace period first, for example 1600 at
            // chosenDifficulty 0. Later rounds draw a random duration.
            if (dangerTimer[unit] == -2) {
                dangerTimer[unit] = levelDelays[chosenDifficulty];
            }
            if (dangerTimer[unit] == -1) {
                int rnd;
                // The >>> 1 keeps rnd non-negative, so the timer lands in [B, C). At chosenDifficulty 0
                // that is 4000 + rnd % 2000, giving 4000..5999. chosenDifficulty must be 0..2.
                int offset = (rnd = nextRandom() >>> 1) % (levelScores[chosenDifficulty] - levelIntervals[chosenDifficulty]);
                dangerTimer[unit] = levelIntervals[chosenDifficulty] + offset;
                return;
            }
            dangerTimer[unit] -= amount;
            // On expiry a life is lost, except at difficulty 1 with chosenDifficulty 2. A 7-frame hit
            // effect and the death frames start, and −1 makes the next call draw a new duration.
            if (dangerTimer[unit] < 0) {
                dangerTimer[unit] = -1;
                if (difficulty != 1 || chosenDifficulty != 2) {
                    lives[unit]--;
                }
                flashingPlayer = unit;
                hitTimer = 0;
                hitFrames = 7;
                attackTimer[unit] = 0;
                hudRepaints = 1;
            }
        }
    }

    /**
     * This uses the same direction-to-bit mapping as steerUnit. scriptSteps 2 yields two inputs, and the
     * third call clears the script.
     */
    private static void applyUnitDirection(int unit) {
        if (scriptDir[unit] == 3) {
            keyState = 4;
        } else if (scriptDir[unit] == 1) {
            keyState = 8;
        } else if (scriptDir[unit] == 4) {
            keyState = 1;
        } else {
            keyState = 2;
        }
        scriptSteps[unit]--;
        if (scriptSteps[unit] < 0) {
            scripted[unit] = false;
            keyState = 0;
        }
    }

    private static void drawSprite(int x, int y, int frame, Graphics g) {
        short[] ss = ResourceCache.frames[frame];
        // The frame is centred on (x, y) using half of entries 2 and 3, then shifted by entries 4
        // and 5.
        ResourceCache.drawFrame(x - (ss[2] >> 1) + ss[4], y - (ss[3] >> 1) + ss[5], frame, g);
    }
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
                    drawField(g);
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
        if (mode == 1 && keysLocked) {
            g.setClip(0, 0, screenWidth, screenHeight);
            fillBounds(screenWidth >> 1, screenHeight >> 1, overlayTiles[0], g);
            drawOutline(screenWidth >> 1, screenHeight >> 1, overlayTiles[0], g);
            drawPolygons(screenWidth >> 1, screenHeight >> 1, overlayTiles[2], overlayTiles[3], g);
            drawOutline(screenWidth >> 1, screenHeight >> 1, overlayTiles[1], g);
        }
        if (cursorVisible) drawPopup(g);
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
        collectDrawables();
        sortDrawOrder(0, drawCount);
        drawLayers(g);
        drawDeathMarker(g, 0);
        drawDeathMarker(g, 1);
        drawOverlay(g);
        drawMarkers(g, false);
        g.setClip(0, 0, screenWidth, screenHeight);
        drawHudStrip(g);
        drawSlots(g);
        drawHudIcons(g);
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
                ResourceCache.drawFrame(x, y, sparkleIds[frame], g);
            }
            // In the last 300 ms of the flash, up to two extra patrol frames are drawn at the view
            // centre.
            if (flashTimer < 300) {
                int extra = (nextRandom() >>> 1) % 3;
                for (int i = 0; i < extra; i++) {
                    int f = (nextRandom() >>> 1) % patrolFrames.length;
                    ResourceCache.drawFrame(screenWidth / 2, viewHeight / 2, patrolFrames[f], g);
                }
            }
        }
        if (bossAlert) {
            drawTransition(g);
        }
    }

    private static void drawHud(Graphics g) {
        int x = 2;
        // Index 3 of a frame entry is the slot drawUnit reads as height, which keeps the icon 2 px
        // above the bottom edge.
        int y = screenHeight - 2 - ResourceCache.getFrameValue(214, 3);
        ResourceCache.drawFrame(x, y, 214, g);
    }

    private static void updateUnit(int index) {
        // Positions are 8.8 fixed point: shifting by 8 gives pixels and dividing by 24 gives the
        // tile cell. For example, guardX 12800 gives 50 px, which is cell 2.
        guardPixelX[index] = guardX[index] >> 8;
        guardPixelY[index] = guardY[index] >> 8;
        guardHomeX[index] = (byte) (guardPixelX[index] / 24);
        guardHomeY[index] = (byte) (guardPixelY[index] / 24);
    }

    private static void drawDeathMarker(Graphics g, int index) {
        if (!visible[index]) return;
        if (attackTimer[index] < 0) return;
        // World pixels become screen pixels relative to the camera, which sits at the centre of
        // the view.
        int x = guardPixelX[index] - cameraOffset[0] + (screenWidth >> 1);
        int y = guardPixelY[index] - cameraOffset[1] + (viewHeight >> 1);
        // Frames change every 100 ticks, so attackTimer must stay below 400 to index the four
        // deathFrames. A negative value means no marker.
        int frame = attackTimer[index] / 100;
        if (deathFrames[frame] > 0) ResourceCache.drawFrame(x, y, deathFrames[frame], g);
    }

    private static void drawUnit(Graphics g, int index) {
        if (!visible[index]) return;
        int x = guardPixelX[index] - cameraOffset[0] + (screenWidth >> 1);
        int y = guardPixelY[index] - cameraOffset[1] + (viewHeight >> 1);
        int cx = guardPixelX[index] / 24;
        int cy = guardPixelY[index] / 24;
        // Map bytes are tile ids offset by 8. A negative result has no tileFlags entry and must
        // not index it.
        int tile = (tileMap[cy][cx] & 255) - 8;
        if (tile >= 0 && (tileFlags[tile] & 16) != 0) {
            x--;
            y -= 2;
        }
        ResourceCache.drawFrame(x, y, 94, g);
        short sprite = -1;
        short overlay = -1;
        if (lives[index] > 0) {
            short[][] frames;
            if (index == 0) {
                frames = arrowFrames;
            } else {
                // Adding 12, half a cell, samples the tile under the unit's centre instead of its
                // top-left corner.
                int tx = (guardPixelX[1] + 12) / 24;
                int ty = (guardPixelY[1] + 12) / 24;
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
                    emitBurst(8, 35, guardPixelX[index], guardPixelY[index], 18, 2, 180, 100, 900, 300);
                }
            }
            // One frame is shown per 200 ticks, holding on the last frame once the sequence is
            // used up.
            int idx = dyingTimer[index] / 200;
            if (idx > seq.length - 1) idx = seq.length - 1;
            sprite = seq[idx];
            if (sprite == 144) overlay = overlayFrames[idx];
        }
        if (sprite >= 0) ResourceCache.drawFrame(x, y, sprite, g);
        if (overlay >= 0) ResourceCache.drawFrame(x, y, overlay, g);
        if (lives[index] > 0 && guardIndex[index] >= 0 && (dirIndex[index] == 2 || dirIndex[index] == 1))
            drawUnitOverlay(g, index);
        // Entry layout used here: [2] width, [3] height, [4] origin x, [5] origin y.
        short[] frameInfo = ResourceCache.frames[sprite];
        short originX = frameInfo[4];
        short originY = frameInfo[5];
        short frameW = frameInfo[2];
        short frameH = frameInfo[3];
        if (patternIndex == 2) {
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
                        g.setClip(x - originX + waveOffsets[k] + k, rowY, frameW, 1);
                        ResourceCache.drawFrame(x + waveOffsets[k] + k, y + rowOff - 4, sprite, g);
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
            if (patternIndex == 2) {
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
        int x = guardPixelX[index] - cameraOffset[0] + (screenWidth >> 1);
        int y = guardPixelY[index] - cameraOffset[1] + (viewHeight >> 1);
        // The value taken from alertMap must be 0..4, the number of dirOffsets rows.
        byte dir = alertMap[6][frame];
        // Subtraction binds before the shift: dirIndex 3 gives offset index 4, the x of the third
        // x,y pair in a dirOffsets row.
        int offIdx = dirIndex[index] - 1 << 1;
        byte[] offsets = dirOffsets[dir];
        drawOverlay(x + offsets[offIdx], y + offsets[offIdx + 1], frame, g, true);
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
                ResourceCache.drawFrame(x * 24 - cameraOffset[0] + (screenWidth >> 1),
                        y * 24 - cameraOffset[1] + (viewHeight >> 1), tile, g);
        }
    }

    public static final void pauseGame() {
        paused = true;
    }

    public static final void resumeGame() {
        paused = false;
        // Resuming clears the held keys and returns to the default mode.
        keyState = 0;
        mode = defaultState;
    }

    /**
     * The host paused the game while the keypad overlay waited for a key: the overlay is taken
     * down so that the level does not come back frozen.
     */
    public static final void cancelOverlay() {
        keysLocked = false;
        hudRepaints = 1;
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
            // hudRepaints is raised whenever the bars were still open before this step, including
            // the step that empties them.
            if (energy > 0) {
                hudRepaints = 1;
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
            ResourceCache.drawFrame(1, screenHeight - barHeight, 294, g);
        }
    }

    /**
     * The record is a fixed layout that loadState reads back in the same order, with ints taking 4
     * bytes as loadState reads them. Fixed fields take 193 bytes plus extraCount bytes of
     * extraItems, so the 512-byte buffer holds an extraCount of at most 319.
     */
    public static final void saveState() {
        byte[] bytes = new byte[512];
        int pos = writeInt(bytes, 0, elapsedMillis);
        bytes[pos++] = chosenDifficulty;
        for (int i = 0; i < itemTimes.length; i++) {
            pos = writeInt(bytes, pos, itemTimes[i]);
        }
        bytes[pos++] = (byte) (bonusCount >> 8 & 255);
        bytes[pos++] = (byte) (bonusCount & 255);
        bytes[pos++] = (byte) (gameOverCount >> 8 & 255);
        bytes[pos++] = (byte) (gameOverCount & 255);
        bytes[pos++] = subState;
        bytes[pos++] = difficulty3;
        bytes[pos++] = subStep;
        for (int i = 0; i < flags2.length; i++) {
            bytes[pos++] = flags2[i];
        }
        bytes[pos++] = countA;
        bytes[pos++] = countB;
        bytes[pos++] = countC;
        bytes[pos++] = dropHintCount;
        bytes[pos++] = (byte) (extraCount >> 8 & 255);
        bytes[pos++] = (byte) (extraCount & 255);
        for (int i = 0; i < extraCount; i++) {
            bytes[pos++] = extraItems[i];
        }
        pos = writeInt(bytes, pos, missCount);
        if (fieldActive) {
            bytes[pos] = 1;
        } else {
            bytes[pos] = 0;
        }
        try {
            Display.writeRecord(bytes, "S");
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
            byte[] bytes = Display.readRecord("S");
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
            chosenDifficulty = bytes[4];
            for (int i = 0; i < itemTimes.length; i++) {
                itemTimes[i] = readInt(bytes, pos);
                pos += 4;
            }
            // Masking each byte keeps a value like 0x01, 0xF4 at 500; a sign-extended 0xF4 would
            // turn the result negative.
            bonusCount = toUnsigned(bytes[pos++]) << 8 | toUnsigned(bytes[pos++]);
            gameOverCount = toUnsigned(bytes[pos++]) << 8 | toUnsigned(bytes[pos++]);
            subState = bytes[pos++];
            difficulty3 = bytes[pos++];
            subStep = bytes[pos++];
            for (int i = 0; i < flags2.length; i++) {
                flags2[i] = bytes[pos++];
            }
            countA = bytes[pos++];
            countB = bytes[pos++];
            countC = bytes[pos++];
            dropHintCount = bytes[pos++];
            extraCount = toUnsigned(bytes[pos++]) << 8 | toUnsigned(bytes[pos++]);
            int i = 0;
            while (i < extraCount) {
                // extraItems must already have room for extraCount entries. Any exception here
                // returns false, but fields assigned before the failure keep their loaded values.
                extraItems[i] = bytes[pos++];
                i++;
            }
            val = readInt(bytes, pos);
            pos += 4;
            // The high score is merged, never lowered, and a stored 1 can only set fieldActive,
            // never clear it.
            if (val > missCount) missCount = val;
            if (bytes[pos] == 1) fieldActive = true;
            return true;
        } catch (Exception ignored) {
        }
        return false;
    }
	// Restores the game from record "W"; the record is removed once it has been read.
	private static boolean loadState2() {
		if (!hasSaveRecord("W")) return false;

		try {
			byte[] data = Display.readRecord("W");
			int pos = 0;
			if (data[pos++] != currentIndex) {
				return false;
			}

			int i;
			for (i = 0; i < 2; ++i) {
				guardHomeX[i] = data[pos++];
				guardHomeY[i] = data[pos++];
				cellX[i] = guardHomeX[i];
				cellY[i] = guardHomeY[i];
				stepFromX[i] = data[pos++];
				stepFromY[i] = data[pos++];
				stepToX[i] = data[pos++];
				stepToY[i] = data[pos++];
				lives[i] = data[pos++];
				guardIndex[i] = data[pos++];
				guardTarget[i] = data[pos++];
				dirIndex[i] = data[pos++];
				scriptSteps[i] = data[pos++];
				scriptDir[i] = data[pos++];
				markerStates[i] = data[pos++];
				guardX[i] = readInt(data, pos);
				pos += 4;
				guardY[i] = readInt(data, pos);
				pos += 4;
				guardPixelX[i] = readInt(data, pos);
				pos += 4;
				guardPixelY[i] = readInt(data, pos);
				pos += 4;
				if (data[pos++] == 1) {
					visible[i] = true;
				} else {
					visible[i] = false;
				}

				if (data[pos++] == 1) {
					stepping[i] = true;
				} else {
					stepping[i] = false;
				}

				if (data[pos++] == 1) {
					scripted[i] = true;
				} else {
					scripted[i] = false;
				}

				if (data[pos++] == 1) {
					flags[i] = true;
				} else {
					flags[i] = false;
				}
			}

			moveCount = readInt(data, pos);
			pos += 4;
			bonusCount = readInt(data, pos);
			pos += 4;
			gameOverCount = readInt(data, pos);
			pos += 4;
			activeSlot = data[pos++];
			cameraFocus = data[pos++];
			if (data[pos++] == 1) {
				barsClosing = true;
			} else {
				barsClosing = false;
			}

			fillMode = data[pos++];
			cameraFree = data[pos++] == 1;
			if (data[pos++] == 1) {
				bossAlert = true;
			} else {
				bossAlert = false;
			}

			if (data[pos++] == 1) {
				bossActive = true;
			} else {
				bossActive = false;
			}

			if (data[pos++] == 1) {
				transitionOpening = true;
			} else {
				transitionOpening = false;
			}

			if (data[pos++] == 1) {
				blankScreen = true;
			} else {
				blankScreen = false;
			}

			for (i = 0; i < rowWidths.length; ++i) {
				rowWidths[i] = readInt(data, pos);
				pos += 4;
			}

			for (i = 0; i < columnHeights.length; ++i) {
				columnHeights[i] = readInt(data, pos);
				pos += 4;
			}

			nextStage = readInt(data, pos);
			pos += 4;
			cameraTrackX = readInt(data, pos);
			pos += 4;
			cameraTrackY = readInt(data, pos);
			pos += 4;

			for (i = 0; i < branchFlags.length; ++i) {
				if (data[pos++] == 1) {
					branchFlags[i] = true;
				} else {
					branchFlags[i] = false;
				}
			}

			for (i = 0; i < recordCount; ++i) {
				program[i][4] = data[pos++];
			}

			// Only some record kinds carry extra saved fields.
			byte kind;
			for (i = 0; i < recordCount; ++i) {
				kind = program[i][7];
				if (kind != 10 && kind != 26) {
					if (kind == 12) {
						program[i][9] = data[pos++];
					} else if (kind == 16) {
						program[i][10] = data[pos++];
						program[i][11] = data[pos++];
					}
				} else {
					program[i][10] = data[pos++];
				}
			}

			stackSize = readInt(data, pos);
			pos += 4;

			for (i = 0; i < stackProgram.length; ++i) {
				stackProgram[i] = data[pos++];
				stackPhase[i] = data[pos++];
				stackArg[i] = data[pos++];
				stackPc[i] = (short) ((data[pos] & 255) << 8 | data[pos + 1] & 255);
				pos += 2;
			}

			int j;
			byte size;
			for (i = 0; i < pieceCount; ++i) {
				for (j = 0; j < 8; ++j) {
					alertMap[j][i] = data[pos++];
				}

				size = alertMap[2][i];
				pieceMasks[i] = null;
				if (size > 0) {
					pieceMasks[i] = new byte[(size << 1) - 1][(size << 1) - 1];
				}
			}

			for (i = 0; i < overrideCount; ++i) {
				overrideX[i] = data[pos++];
				overrideY[i] = data[pos++];
			}

			for (i = 0; i < cellCount; ++i) {
				entityStates[i] = data[pos++];
				entityDirs[i] = data[pos++];
				pathTargetX[i] = data[pos++];
				pathTargetY[i] = data[pos++];
				cameraXs[i] = readInt(data, pos);
				pos += 4;
				cameraYs[i] = readInt(data, pos);
				pos += 4;
				entityAnim[i] = readInt(data, pos);
				pos += 4;
				entityCounters[i] = readInt(data, pos);
				pos += 4;
			}

			iconSet = readInt(data, pos);
			pos += 4;
			if (data[pos++] == 1) {
				keysLocked = true;
			} else {
				keysLocked = false;
			}

			for (i = 0; i < flashing.length; ++i) {
				if (data[pos++] == 1) {
					flashing[i] = true;
				} else {
					flashing[i] = false;
				}
			}

			if (data[pos++] == 1) {
				cameraLowered = true;
			} else {
				cameraLowered = false;
			}

			if (data[pos++] == 1) {
				clearFlag = true;
			} else {
				clearFlag = false;
			}

			if (data[pos++] == 1) {
				gateOpened = true;
			} else {
				gateOpened = false;
			}

			if (data[pos++] == 1) {
				exitOpened = true;
			} else {
				exitOpened = false;
			}

			if (data[pos++] == 1) {
				bonusTaken = true;
			} else {
				bonusTaken = false;
			}

			if (data[pos++] == 1) {
				finaleReached = true;
			} else {
				finaleReached = false;
			}

			extraCount = toUnsigned(data[pos]) << 8 | toUnsigned(data[pos + 1]);
			pos += 2;

			for (j = 0; j < extraCount; ++j) {
				extraItems[j] = data[pos++];
			}

			for (i = 0; i < mapHeight; ++i) {
				for (j = 0; j < mapWidth; ++j) {
					tileMap[i][j] = data[pos++];
				}
			}

			for (i = 0; i < itemTable.length; ++i) {
				itemTable[i] = data[pos++];
			}

			for (i = 0; i < itemKinds.length; ++i) {
				itemKinds[i] = data[pos++];
			}

			idleTicks = readInt(data, pos);
			pos += 4;
			cursorVisible = data[pos++] == 1;
			pendingAction = data[pos];
			if (idleTicks > 0) {
				idle = false;
			} else {
				idle = true;
			}

			for (i = 0; i < slotsA.length; ++i) {
				slotsA[i] = pageListSaved[i];
			}
		} catch (Exception e) {
		}

		Display.deleteRecord("W");
		return true;
	}

	// Writes the game to record "W" in the layout read by loadState2.
	public static final void saveState2() {
		byte[] data = new byte[1792];
		int pos = 0;
		data[pos++] = (byte) currentIndex;

		int i;
		for (i = 0; i < 2; ++i) {
			data[pos++] = guardHomeX[i];
			data[pos++] = guardHomeY[i];
			data[pos++] = (byte) stepFromX[i];
			data[pos++] = (byte) stepFromY[i];
			data[pos++] = (byte) stepToX[i];
			data[pos++] = (byte) stepToY[i];
			data[pos++] = (byte) lives[i];
			data[pos++] = guardIndex[i];
			data[pos++] = guardTarget[i];
			data[pos++] = dirIndex[i];
			data[pos++] = scriptSteps[i];
			data[pos++] = scriptDir[i];
			data[pos++] = markerStates[i];
			pos = writeInt(data, pos, guardX[i]);
			pos = writeInt(data, pos, guardY[i]);
			pos = writeInt(data, pos, guardPixelX[i]);
			pos = writeInt(data, pos, guardPixelY[i]);
			if (visible[i]) {
				data[pos++] = 1;
			} else {
				data[pos++] = 0;
			}

			if (stepping[i]) {
				data[pos++] = 1;
			} else {
				data[pos++] = 0;
			}

			if (scripted[i]) {
				data[pos++] = 1;
			} else {
				data[pos++] = 0;
			}

			if (flags[i]) {
				data[pos++] = 1;
			} else {
				data[pos++] = 0;
			}
		}

		pos = writeInt(data, pos, moveCount);
		pos = writeInt(data, pos, bonusCount);
		pos = writeInt(data, pos, gameOverCount);
		data[pos++] = (byte) activeSlot;
		data[pos++] = cameraFocus;
		if (barsClosing) {
			data[pos++] = 1;
		} else {
			data[pos++] = 0;
		}

		data[pos++] = fillMode;
		data[pos++] = cameraFree ? (byte) 1 : (byte) 0;
		if (bossAlert) {
			data[pos++] = 1;
		} else {
			data[pos++] = 0;
		}

		if (bossActive) {
			data[pos++] = 1;
		} else {
			data[pos++] = 0;
		}

		if (transitionOpening) {
			data[pos++] = 1;
		} else {
			data[pos++] = 0;
		}

		if (blankScreen) {
			data[pos++] = 1;
		} else {
			data[pos++] = 0;
		}

		for (i = 0; i < rowWidths.length; ++i) {
			pos = writeInt(data, pos, rowWidths[i]);
		}

		for (i = 0; i < columnHeights.length; ++i) {
			pos = writeInt(data, pos, columnHeights[i]);
		}

		pos = writeInt(data, pos, nextStage);
		pos = writeInt(data, pos, cameraTrackX);
		pos = writeInt(data, pos, cameraTrackY);

		for (i = 0; i < branchFlags.length; ++i) {
			if (branchFlags[i]) {
				data[pos++] = 1;
			} else {
				data[pos++] = 0;
			}
		}

		int j;
		for (i = 0; i < recordCount; ++i) {
			data[pos++] = program[i][4];
		}

		for (i = 0; i < recordCount; ++i) {
			j = program[i][7];
			if (j != 10 && j != 26) {
				if (j == 12) {
					data[pos++] = program[i][9];
				} else if (j == 16) {
					data[pos++] = program[i][10];
					data[pos++] = program[i][11];
				}
			} else {
				data[pos++] = program[i][10];
			}
		}

		pos = writeInt(data, pos, stackSize);

		for (i = 0; i < stackProgram.length; ++i) {
			data[pos++] = stackProgram[i];
			data[pos++] = stackPhase[i];
			data[pos++] = stackArg[i];
			data[pos++] = (byte) (stackPc[i] >> 8 & 255);
			data[pos++] = (byte) (stackPc[i] & 255);
		}

		for (i = 0; i < pieceCount; ++i) {
			for (j = 0; j < 8; ++j) {
				data[pos++] = alertMap[j][i];
			}
		}

		for (i = 0; i < overrideCount; ++i) {
			data[pos++] = overrideX[i];
			data[pos++] = overrideY[i];
		}

		for (i = 0; i < cellCount; ++i) {
			data[pos++] = entityStates[i];
			data[pos++] = entityDirs[i];
			data[pos++] = pathTargetX[i];
			data[pos++] = pathTargetY[i];
			pos = writeInt(data, pos, cameraXs[i]);
			pos = writeInt(data, pos, cameraYs[i]);
			pos = writeInt(data, pos, entityAnim[i]);
			pos = writeInt(data, pos, entityCounters[i]);
		}

		pos = writeInt(data, pos, iconSet);
		if (keysLocked) {
			data[pos++] = 1;
		} else {
			data[pos++] = 0;
		}

		for (i = 0; i < flashing.length; ++i) {
			if (flashing[i]) {
				data[pos++] = 1;
			} else {
				data[pos++] = 0;
			}
		}

		if (cameraLowered) {
			data[pos++] = 1;
		} else {
			data[pos++] = 0;
		}

		if (clearFlag) {
			data[pos++] = 1;
		} else {
			data[pos++] = 0;
		}

		if (gateOpened) {
			data[pos++] = 1;
		} else {
			data[pos++] = 0;
		}

		if (exitOpened) {
			data[pos++] = 1;
		} else {
			data[pos++] = 0;
		}

		if (bonusTaken) {
			data[pos++] = 1;
		} else {
			data[pos++] = 0;
		}

		if (finaleReached) {
			data[pos++] = 1;
		} else {
			data[pos++] = 0;
		}

		data[pos++] = (byte) (extraCount >> 8 & 255);
		data[pos++] = (byte) (extraCount & 255);

		for (i = 0; i < extraCount; ++i) {
			data[pos++] = extraItems[i];
		}

		for (i = 0; i < mapHeight; ++i) {
			for (j = 0; j < mapWidth; ++j) {
				data[pos++] = tileMap[i][j];
			}
		}

		for (i = 0; i < itemTable.length; ++i) {
			data[pos++] = itemTable[i];
		}

		for (i = 0; i < itemKinds.length; ++i) {
			data[pos++] = itemKinds[i];
		}

		pos = writeInt(data, pos, idleTicks);
		data[pos++] = cursorVisible ? (byte) 1 : (byte) 0;
		data[pos] = pendingAction;

		for (i = 0; i < slotsA.length; ++i) {
			pageListSaved[i] = slotsA[i];
		}

		try {
			Display.writeRecord(data, "W");
		} catch (Exception e) {
		}

	}

	// Big-endian int helpers for the save record.
	private static int writeInt(byte[] buffer, int offset, int value) {
		buffer[offset++] = (byte) (value >> 24 & 255);
		buffer[offset++] = (byte) (value >> 16 & 255);
		buffer[offset++] = (byte) (value >> 8 & 255);
		buffer[offset++] = (byte) (value & 255);
		return offset;
	}

	private static int readInt(byte[] buffer, int offset) {
		return (buffer[offset] & 255) << 24 | (buffer[offset + 1] & 255) << 16 | (buffer[offset + 2] & 255) << 8 | buffer[offset + 3] & 255;
	}

	private static void advanceSelection(int elapsed) {
		if (maxItemHeight < 0) return;
		idle = false;
		byte[] order = itemIndexMap;
		if (activeSide == 1) {
			order = itemIndexMapB;
		}

		switch (cursorState[activeSide]) {
			case 0:
				boolean moved = false;
				if ((keyState & 1) != 0) {
					if (currentPage != null && cursorPos[activeSide] == 0 && pageScroll > 0) {
						pageScroll -= elapsed * speedFactor;
						if (pageScroll < 0) {
							pageScroll = 0;
						}
					} else {
						--cursorPos[activeSide];
						if (cursorPos[activeSide] < 0) {
							cursorPos[activeSide] = 0;
						} else {
							moved = true;
						}
					}
				} else if ((keyState & 2) != 0) {
					if (currentPage != null && pageScroll < currentPage.height + 2 << 8) {
						pageScroll += elapsed * speedFactor;
						if (pageScroll > currentPage.height + 2 << 8) {
							pageScroll = currentPage.height + 2 << 8;
						}
					} else {
						++cursorPos[activeSide];
						if (cursorPos[activeSide] >= order.length) {
							cursorPos[activeSide] = order.length - 1;
						} else {
							moved = true;
						}
					}
				} else if ((keyState & 16) != 0) {
					if (activeSide == 1 && difficulty == 1 || activeSide == 1 && lastSequenceKey >= 0) {
						addMessage(0x1c, null, -1);
					} else {
						if ((flags2[order[cursorPos[activeSide]]] & ~0x7f) != 0 && (activeSide == 0 || difficulty == 0)) {
							lastDrawTicks = -1;
							idle = true;
							if (activeSide == 1) {
								debugMode = true;
							} else {
								debugMode = false;
							}

							enterMode(order[cursorPos[activeSide]], (byte) 0x01);
						}
					}

					keyState = 0;
				}

				if (moved) {
					cursorTarget[activeSide] = cursorPos[activeSide] * maxItemHeight << 8;
					cursorState[activeSide] = 2;
				}
				break;
			case 1:
				if (lastItemIdx[activeSide] >= order.length || (flags2[order[lastItemIdx[activeSide]]] & ~0x7f) != 0) {
					cursorState[activeSide] = 0;
					return;
				}

				// Staying on a locked entry long enough unlocks it.
				cursorTarget[activeSide] = lastItemIdx[activeSide] * maxItemHeight << 8;
				revealTimer[activeSide] += elapsed;
				if (revealTimer[activeSide] >= 3000) {
					flags2[order[lastItemIdx[activeSide]]] |= 0xffffff80;
					cursorState[activeSide] = 2;
					cursorPos[activeSide] = lastItemIdx[activeSide];
					saveState();
				}
				break;
			case 2:
				int direction = 1;
				if (cursorTarget[activeSide] < cursorPixel[activeSide]) {
					direction = -1;
				}

				cursorPixel[activeSide] += direction * elapsed * speedFactor;
				if (direction <= 0 || cursorPixel[activeSide] < cursorTarget[activeSide]) {
					if (direction >= 0 || cursorPixel[activeSide] > cursorTarget[activeSide]) {
						break;
					}
				}

				cursorState[activeSide] = 0;
				cursorPixel[activeSide] = cursorTarget[activeSide];
				break;
			default:
				break;
		}

	}
    /**
     * Draws the scrolling item list for activeSide: side 0 uses the
     * itemIds/itemIndexMap/itemsA tables and side 1 uses the B tables. MenuItem rows are
     * built on first draw and then cached in the array.
     */
    private static void drawMenu(final Graphics g) {
        int[] currentFrames = Game.itemIds;
        byte[] currentIndexMap = Game.itemIndexMap;
        MenuItem[] currentItems = Game.itemsA;
        if (Game.activeSide == 1) {
            currentFrames = Game.itemIdsB;
            currentIndexMap = Game.itemIndexMapB;
            currentItems = Game.itemsB;
        }
        g.setClip(0, 0, ScreenBase.screenWidth, ScreenBase.screenHeight);
        drawTiled(g, ScreenBase.screenWidth >> 1, ScreenBase.screenHeight >> 1, 0, 0);
        // On side 1, only the backdrop is drawn while idleTicks is positive.
        if (Game.activeSide == 1 && Game.idleTicks > 0) {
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
            // On side 1, a text page sits above the list and scrolls with pageScroll. The list
            // follows the cursor only once the text is scrolled exactly past (top2 == 0);
            // otherwise the list offset is tied to the text scroll.
            g.setClip(0, barHeight, ScreenBase.screenWidth, itemMaxHeight);
            Game.currentPage.draw(g, 8, barHeight - (Game.pageScroll >> 8));
            final int top2 = (Game.pageScroll >> 8) - (Game.currentPage.height + 2);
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
            if (Game.pageScroll > 0) {
                bActiveMenuTop = 1;
            }
        }
        final int cursorY = barHeight + menuPos - activeMenuTop;
        drawParts(itemLeft - 6, cursorY + (Game.maxItemHeight >> 1) + 12, Game.arrowIcons, 100, 1, g, true);
        drawParts(itemLeft + 180 + 6, cursorY + (Game.maxItemHeight >> 1) + 12, Game.arrowIcons, 100, 123, g, true);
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
                        final int n = Game.revealTimer[Game.activeSide] % 600;
                        if (n > 200) {
                            currentItems[i2].draw(g, itemLeft + 4, y);
                        }
                    }
                    else {
                        Game.lockedItem.draw(g, itemLeft + 4, y);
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
     * Draws value at x and returns the x just past the last digit. It handles only 0..99: higher
     * or negative values index outside digitFrames.
     */
    private static int drawDigits(int x, final int y, int value, final Graphics g) {
        final int frameValue = ResourceCache.getFrameValue(352, 2);
        if (value > 9) {
            drawSprite(x, y, Game.digitFrames[value / 10], g);
            x += frameValue;
            value %= 10;
        }
        drawSprite(x, y, Game.digitFrames[value], g);
        return (x += frameValue);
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
     * Each key sets bits in keyState and also advances or resets the key-combo matcher.
     */
    private static void handleMenuKey(final int key) {
        switch (key) {
            case 1:
            case 12: {
                Game.keyState |= 1;
                break;
            }
            case 2:
            case 18: {
                Game.keyState |= 2;
                break;
            }
            case 5:
            case 7:
            case 15: {
                // Positions 3, 4 and 7 of comboSequence are key 15, so a 15 typed as part of the
                // combo does not also fire the 0x10 action.
                if (Game.sequencePosThree != 3 && Game.sequencePosThree != 4 && Game.sequencePosThree != 7) {
                    Game.keyState |= 0x10;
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
                Display.post(11, null);
                break;
            }
        }
        // Entering the whole key sequence unlocks every item.
        if (Game.comboSequence[Game.sequencePosThree] == key) {
            ++Game.sequencePosThree;
            if (Game.sequencePosThree == Game.comboSequence.length) {
                for (int i = 0; i < Game.flags2.length; ++i) {
                    Game.flags2[i] |= 0xFFFFFF80;
                }
                Game.sequencePosThree = 0;
            }
        }
        else {
            Game.sequencePosThree = 0;
        }
    }

    /**
     * endState 0 and 1 each show a dialog, and any other value goes straight to resetState. Only
     * endState 2 skips the message.
     */
    private static void endLevel(final int nextStage) {
        if (Game.endState == 1) {
            addMessage(134, null, -1);
        }
        else if (Game.endState == 0) {
            addMessage(73, null, -1);
        }
        else {
            resetState();
        }
        Game.pendingAction = 1;
        Game.nextStage = nextStage;
        // itemTimes keeps the lowest move count recorded for each item; 100000 acts as "none
        // yet".
        if (Game.itemTimes[Game.currentIndex] > Game.moveCount) {
            Game.itemTimes[Game.currentIndex] = Game.moveCount;
        }
        if (Game.endState != 2 && GameFlow.musicEnabled) {
            Game.musicId = 58;
            Game.musicLoops = 1;
            Display.post(9, null);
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
            Game.revealTimer[Game.activeSide] = 0;
        }
        else {
            Game.cursorState[Game.activeSide] = 0;
        }
        Game.flags[0] = false;
        Game.flags[1] = false;
        Game.startTransition(false);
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
        Game.patternIndex = array[n++];
        Game.patternCells = Game.patterns[Game.patternIndex];
        ++n;
        Game.cellX[0] = array[n++];
        Game.cellY[0] = array[n++];
        Game.cellX[1] = array[n++];
        Game.cellY[1] = array[n++];
        // Camera cells become fixed-point pixels: cell * 24, shifted left by 8.
        Game.cameraTrackX = array[n++] * 24 << 8;
        Game.cameraTrackY = array[n++] * 24 << 8;
        if (array[n++] == 1) {
            startTransition(true);
        }
        if (array[n++] == 1) {
            Game.barsClosing = true;
            // This uses whatever cameraLagY holds at load time.
            Game.energy = Game.cameraLagY << 8;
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
     * Returns the override slot at column x and row y, or -1. It scans linearly, and the first
     * match wins.
     */
    private static int findSlot(final int x, final int y) {
        for (int i = 0; i < Game.overrideCount; ++i) {
            if (Game.overrideX[i] == x && Game.overrideY[i] == y) {
                return i;
            }
        }
        return -1;
    }

    private static int loadTiles(final byte[] data, int pos) {
        // The count byte is read unsigned, so up to 255 tile flag entries.
        final int dataLength = data[pos++] & 0xFF;
        Game.dataLength = dataLength;
        Game.tileFlags = new byte[dataLength];
        for (int i = 0; i < dataLength; ++i) {
            Game.tileFlags[i] = data[pos++];
        }
        return pos;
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
        Game.subState = 0;
        Game.difficulty3 = 0;
        Game.subStep = 0;
        Game.gameOverCount = 0;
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
        Game.dropHintCount = 0;
        Game.bossAlert = false;
        Game.bossActive = false;
        Game.levelIndex = -1;
        Game.exitPending = false;
        Game.blankScreen = false;
        Game.elapsedMillis = 0;
        Game.active2 = false;
        Game.stackSize = 0;
        Game.extraCount = 0;
        Game.idleTicks = 0;
        Game.cursorVisible = false;
        Game.fieldActive = false;
        Game.hitCount = 0;
        Game.missCount = 0;
        Game.resetPending = true;
        Game.running = false;
        Game.roundOver = false;
        Game.keysLocked = false;
    }

    public static final void startLevel(final int level) {
        Game.paused = false;
        Game.keyState = 0;
        Game.moveCount = 0;
        // Difficulty 0 and 1 both give 4 lives per side; any other value gives 1.
        if (Game.chosenDifficulty == 0) {
            Game.counter = 4;
        }
        else if (Game.chosenDifficulty == 1) {
            Game.counter = 4;
        }
        else {
            Game.counter = 1;
        }
        for (int i = 0; i < 2; ++i) {
            Game.dirIndex[i] = 2;
            Game.stepping[i] = false;
            Game.activeFlags[i] = false;
            Game.scripted[i] = false;
            Game.visible[i] = true;
            Game.markerStates[i] = Game.defaultLevel;
            Game.lives[i] = Game.counter;
            Game.guardIndex[i] = -1;
            Game.guardTarget[i] = -1;
            Game.actionRequested[i] = false;
            Game.dangerTimer[i] = -2;
            Game.attackTimer[i] = -1;
            Game.dyingTimer[i] = -1;
        }
        Game.barsClosing = false;
        Game.fillMode = 0;
        Game.energy = 0;
        Game.aiSubState = 0;
        Game.cameraFocus = 3;
        Game.cameraTracking = false;
        Game.cameraFree = false;
        Game.pendingAction = -1;
        Game.iconSet = 124;
        clearMonsters();
        Game.flashArmed = false;
        for (int j = 0; j < Game.hasValue.length; ++j) {
            Game.hasValue[j] = false;
        }
        Game.stackSize = 0;
        Game.reselectPending = true;
        Game.autoPlay = true;
        Game.cameraLowered = false;
        Game.clearFlag = false;
        Game.gateOpened = false;
        Game.exitOpened = false;
        Game.bonusTaken = false;
        Game.finaleReached = false;
        Game.bossAlert = false;
        Game.bossActive = false;
        Game.blankScreen = false;
        Game.active = false;
        // The other minigames stop with the level too: their sprites are loaded with it only
        Game.playerActive = false;
        Game.alarmOn = false;
        Game.shellGameActive = false;
        for (int k = 0; k < Game.enemySlots.length; ++k) {
            Game.enemySlots[k] = -1;
        }
        Game.gameTimer = 0;
        for (int l = 0; l < Game.sequenceStep.length; ++l) {
            Game.sequenceStep[l] = -1;
        }
        Game.elapsedTicks = 0;
        Game.currentItem = null;
        Game.bonusTimer = -1;
        Game.mode = Game.defaultState;
        Game.nextStage = -1;
        Game.keysLocked = false;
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
        Game.hudRepaints = 3;
        Game.firstFrame = true;
        if (Game.dataLength < 0) {
            ResourceCache.loadObject(96);
            final byte[] array = (byte[])ResourceCache.getObject(96);
            final int n = 0;
            loadTiles(array, n);
            ResourceCache.releaseObject(96);
        }
        if (currentIndex >= 0) {
            final int n2 = Game.codeMap[currentIndex];
            if (n2 >= 0 && Game.currentIndex != Game.levelIndex) {
                ResourceCache.loadObject(n2);
                final byte[] array2 = (byte[])ResourceCache.getObject(n2);
                Game.levelIndex = Game.currentIndex;
                initHud();
                // The section readers must run in this order. Each one starts at the offset the
                // previous one returned.
                readRecords(array2, readEntities(array2, readPieces(array2, loadLevel(array2, 0))));
                ResourceCache.releaseObject(n2);
                buildIndexLists();
                final boolean restored = loadState2();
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
                    Game.redrawPending = true;
                    for (int i = 0; i < 2; ++i) {
                        Game.dangerTimer[i] = -2;
                    }
                }
            }
        }
        // Indexes 32 and 33 load no pattern sprite; 33 is also the index set at class init.
        if (Game.currentIndex != 32 && Game.currentIndex != 33 && Game.patternIndex >= 0 && Game.slotCodes[Game.patternIndex] >= 0) {
            ResourceCache.loadObject(Game.slotCodes[Game.patternIndex]);
        }
    }

    private static void moveCell(final int x, final int y, final int unit) {
        // Particles are shifted by the move delta before the new position is stored, because the
        // delta is computed from the old position.
        shiftParticles(unit, (x * 24 << 8) - Game.guardX[unit], (y * 24 << 8) - Game.guardY[unit]);
        Game.guardX[unit] = x * 24 << 8;
        Game.guardY[unit] = y * 24 << 8;
        updateUnit(unit);
        // alertMap row 1 takes the column and row 0 takes the row. Row 4 is updated only when it
        // is already nonzero.
        if (Game.guardIndex[unit] != -1) {
            Game.alertMap[1][Game.guardIndex[unit]] = (byte)x;
            Game.alertMap[0][Game.guardIndex[unit]] = (byte)y;
            if (Game.alertMap[4][Game.guardIndex[unit]] != 0) {
                Game.alertMap[4][Game.guardIndex[unit]] = Game.dirIndex[unit];
            }
        }
        Game.hudRepaints = 1;
        Game.redrawPending = true;
    }
    private static void setState(byte state) {
        if (state == 5) {
            // Pong lays out its field first.
            computeLayout();
        }

        mode = state;
        // Drops the buffer and collects before the next mode builds its own.
        backgroundImage = null;
        screenGraphics = null;
        hudRepaints = 1;
        if (lastState2 != state) {
            lastState2 = state;
        }

        System.gc();
        GameFlow.updateMenu();
    }

    private static void enterMode(int index, byte state) {
        pauseGame();
        keyState = 0;
        // busy is kept when entering or leaving index 32.
        if (index != 32 && currentIndex != 32) {
            GameFlow.busy = false;
        }

        currentIndex = index;
        mode = 0;
        defaultState = state;
        bossAlert = false;
        bossActive = false;
        Display.post(26, null);
        Display.post(24, null);
    }

    // Integer square root, one result bit per step.
    public static final int sqrt(int value) {
        // The result is the floor of the root. sqrt(10) gives 3, since 3*3 = 9 fits and 4*4 = 16
        // does not. Negative input returns 0, because no trial value is ever below it.
        int result = 0;
        int bit = 32768;
        int shift = 15;

        int currentShift;
        do {
            currentShift = shift;
            shift = shift - 1;
            int trial;
            // The trial is (2*result + bit) * bit, which is how much result squared grows if this
            // bit is set. Keeping value as the remainder avoids squaring. Starting at bit 32768
            // covers every non-negative int.
            if (value >= (trial = (result << 1) + bit << currentShift)) {
                result += bit;
                value -= trial;
            }
        } while ((bit >>= 1) != 0);

        return result;
    }

    // Intersects two segments in 1/32 steps and stores the hit point on the first line.
    private static boolean computeIntersection(int x1, int y1, int x2, int y2, int x3, int y3, int x4,
            int y4) {
        int denom = x1 * (y4 - y3) + x2 * (y3 - y4) + x4 * (y2 - y1) + x3 * (y1 - y2);
        if (denom == 0) {
            return false;
        } else {
            // t and u are fixed point with 32 meaning 1.0, so the hit lies on both segments only
            // when both are in 0..32. Coordinate products are shifted left by 5, so coordinates
            // must stay small enough for that to fit in an int.
            int t = (x1 * (y4 - y3) + x3 * (y1 - y4) + x4 * (y3 - y1) << 5) / denom;
            int u = -(x1 * (y3 - y2) + x2 * (y1 - y3) + x3 * (y2 - y1) << 5) / denom;
            // The hit point is written even when the segments miss, giving the crossing of the
            // infinite lines. On parallel lines (denom 0) it keeps its previous value.
            hitX = x1 + (t * (x2 - x1) >> 5);
            hitY = y1 + (t * (y2 - y1) >> 5);
            if (0 <= t && t <= 32 && 0 <= u && u <= 32) {
                return true;
            } else {
                return false;
            }
        }
    }

    private static void createBuffer(int width, int height, int extra1, int extra2, int radiusX,
            int radiusY) {
        tileW = width;
        tileH = height;
        halfTileW = width >> 1;
        halfTileH = height >> 1;
        viewRadiusX = radiusX;
        viewRadiusY = radiusY;
        // Retried once after a collection. If still null, the drawing methods here do nothing.
        backgroundImage = Image.createImage(width, height);
        if (backgroundImage == null) {
            System.gc();
            backgroundImage = Image.createImage(width, height);
        }

        if (backgroundImage != null) {
            screenGraphics = backgroundImage.getGraphics();
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, width, height);
        }
    }

    // Draws the wrapping background buffer in four clipped pieces.
    private static void drawTiled(Graphics graphics, int x, int y, int offsetX, int offsetY) {
        if (backgroundImage != null) {
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            // Java % keeps the sign, so x and y must be non-negative. The view is the buffer's
            // size, so it always straddles an edge, and the branches pick which corner the wrap
            // falls on.
            int localX = x % tileW;
            int localY = y % tileH;
            int leftEdge = localX - halfTileW;
            int topEdge = localY - halfTileH;
            int rightEdge = localX + halfTileW;
            int bottomEdge = localY + halfTileH;
            if (leftEdge <= 0 && topEdge <= 0) {
                graphics.setClip(-leftEdge + offsetX, -topEdge + offsetY, tileW + leftEdge, tileH + topEdge);
                graphics.drawImage(backgroundImage, -leftEdge + offsetX, -topEdge + offsetY, 0);
                graphics.setClip(offsetX, -topEdge + offsetY, -leftEdge, tileH + topEdge);
                graphics.drawImage(backgroundImage, -tileW - leftEdge + offsetX, -topEdge + offsetY, 0);
                graphics.setClip(offsetX, offsetY, -leftEdge, -topEdge);
                graphics.drawImage(backgroundImage, -tileW - leftEdge + offsetX, -tileH - topEdge + offsetY, 0);
                graphics.setClip(-leftEdge + offsetX, offsetY, tileW + leftEdge, -topEdge);
                graphics.drawImage(backgroundImage, -leftEdge + offsetX, -tileH - topEdge + offsetY, 0);
            } else {
                int overflowX;
                int overflowY;
                if (leftEdge <= 0 && bottomEdge >= tileH) {
                    // In this branch overflowX holds the vertical overflow past the bottom edge.
                    overflowX = bottomEdge - tileH;
                    graphics.setClip(-leftEdge + offsetX, offsetY, tileW + leftEdge, tileH - overflowX);
                    graphics.drawImage(backgroundImage, -leftEdge + offsetX, -overflowX + offsetY, 0);
                    graphics.setClip(offsetX, offsetY, -leftEdge, tileH - overflowX);
                    graphics.drawImage(backgroundImage, -tileW - leftEdge + offsetX, -overflowX + offsetY, 0);
                    graphics.setClip(offsetX, tileH - overflowX + offsetY, -leftEdge, overflowX);
                    graphics.drawImage(backgroundImage, -tileW - leftEdge + offsetX, tileH - overflowX + offsetY, 0);
                    graphics.setClip(-leftEdge + offsetX, tileH - overflowX + offsetY, tileW + leftEdge, overflowX);
                    graphics.drawImage(backgroundImage, -leftEdge + offsetX, tileH - overflowX + offsetY, 0);
                } else if (rightEdge >= tileW && topEdge <= 0) {
                    overflowX = rightEdge - tileW;
                    graphics.setClip(offsetX, -topEdge + offsetY, tileW - overflowX, tileH + topEdge);
                    graphics.drawImage(backgroundImage, -overflowX + offsetX, -topEdge + offsetY, 0);
                    graphics.setClip(tileW - overflowX + offsetX, -topEdge + offsetY, overflowX, tileH + topEdge);
                    graphics.drawImage(backgroundImage, tileW - overflowX + offsetX, -topEdge + offsetY, 0);
                    graphics.setClip(tileW - overflowX + offsetX, offsetY, overflowX, -topEdge);
                    graphics.drawImage(backgroundImage, tileW - overflowX + offsetX, -tileH - topEdge + offsetY, 0);
                    graphics.setClip(offsetX, offsetY, tileW - overflowX, -topEdge);
                    graphics.drawImage(backgroundImage, -overflowX + offsetX, -tileH - topEdge + offsetY, 0);
                } else {
                    overflowX = rightEdge - tileW;
                    overflowY = bottomEdge - tileH;
                    graphics.setClip(offsetX, offsetY, tileW - overflowX, tileH - overflowY);
                    graphics.drawImage(backgroundImage, -overflowX + offsetX, -overflowY + offsetY, 0);
                    graphics.setClip(tileW - overflowX + offsetX, offsetY, overflowX, tileH - overflowY);
                    graphics.drawImage(backgroundImage, tileW - overflowX + offsetX, -overflowY + offsetY, 0);
                    graphics.setClip(tileW - overflowX + offsetX, tileH - overflowY + offsetY, overflowX, overflowY);
                    graphics.drawImage(backgroundImage, tileW - overflowX + offsetX, tileH - overflowY + offsetY, 0);
                    graphics.setClip(offsetX, tileH - overflowY + offsetY, tileW - overflowX, overflowY);
                    graphics.drawImage(backgroundImage, -overflowX + offsetX, tileH - overflowY + offsetY, 0);
                }
            }

            // Restores the caller's clip, which the pieces above overwrote.
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    public static final void drawState() {
        if (backgroundImage != null) {
            switch (mode) {
                case 1:
                    // Mode 1 repaints the whole view, centred on cameraOffset.
                    redrawRegion(cameraOffset[0] - (ScreenBase.screenWidth >> 1) + 0,
                            cameraOffset[1] - (viewHeight >> 1) + 0, cameraOffset[0] + (ScreenBase.screenWidth >> 1) - 0 - 1,
                            cameraOffset[1] + (viewHeight >> 1) - 0 - 1);
                    return;
                case 4:
                    drawBackground();
                    return;
                // Case 5 falls through to default after renderStatic.
                case 5:
                    renderStatic();
                default:
            }
        }
    }

    /**
     * Repaints only the strips uncovered when the view centre moves from old to new. Moving right
     * by 3 with tileW 240 repaints x from old+120 to new+119, three columns. A corner can be
     * painted twice when both axes change.
     */
    private static void dirtyMove(int oldX, int oldY, int newX, int newY) {
        if (newX < oldX) {
            redrawRegion(newX - (tileW >> 1), newY - (tileH >> 1), oldX - (tileW >> 1) - 1, newY + (tileH >> 1) - 1);
        } else if (newX > oldX) {
            redrawRegion(oldX + (tileW >> 1), newY - (tileH >> 1), newX + (tileW >> 1) - 1, newY + (tileH >> 1) - 1);
        }

        if (newY < oldY) {
            redrawRegion(newX - (tileW >> 1), newY - (tileH >> 1), newX + (tileW >> 1) - 1, oldY - (tileH >> 1) - 1);
        } else if (newY > oldY) {
            redrawRegion(newX - (tileW >> 1), oldY + (tileH >> 1), newX + (tileW >> 1) - 1, newY + (tileH >> 1) - 1);
        }

    }

    private static void setClipRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    // Repaints the given world rectangle into the wrapping background buffer.
    private static void redrawRegion(int x1, int y1, int x2, int y2) {
        // Index 13 skips all repainting.
        if (currentIndex != 13) {
            if (backgroundImage != null) {
                drawing = true;
                int spriteId = -1;
                updateMapTileFlag();
                Graphics gfx = screenGraphics;
                // Cells are 24 pixels. Margins of viewRadius cells catch sprites anchored in
                // neighbouring cells that overhang the rectangle.
                int startCol = x1 / 24;
                int startRow = y1 / 24;
                int endCol = x2 / 24;
                int endRow = y2 / 24;
                int colSpan = endCol - startCol + (viewRadiusX << 1);
                int rowSpan = endRow - startRow + (viewRadiusY << 1);

                int borderX;
                // Division truncates toward zero, so x1 = -5 gives column 0 instead of -1. The
                // extra column makes up for it.
                if (x1 < 0) {
                    borderX = -1 - viewRadiusX;
                } else {
                    borderX = -viewRadiusX;
                }

                int borderY;
                if (y1 < 0) {
                    borderY = -1 - viewRadiusY;
                } else {
                    borderY = -viewRadiusY;
                }

                // Pass 0 walks cells in reverse and draws only the pattern layer. Pass 1 walks
                // forward and draws the tile, then an override or flag sprite, so these always
                // cover the pattern.
                for (byte pass = 0; pass < 2; ++pass) {
                    for (int rowOff = borderY; rowOff <= rowSpan; ++rowOff) {
                        for (int colOff = borderX; colOff <= colSpan; ++colOff) {
                            int mapX;
                            int mapY;
                            if (pass > 0) {
                                mapX = startCol + colOff;
                                mapY = startRow + rowOff;
                            } else {
                                mapX = startCol + colSpan - colOff;
                                mapY = startRow + rowSpan - rowOff;
                            }

                            int tileId;
                            int flagTile = -1;
                            byte auxId;
                            if (mapX >= 0 && mapY >= 0 && mapX < mapWidth && mapY < mapHeight) {
                                // Map bytes are read unsigned. Tile values below 8 have no tile
                                // sprite, and a flag of 0 means no mark.
                                tileId = (tileMap[mapY][mapX] & 255) - 8;
                                auxId = gridAux[mapY][mapX];
                                flagTile = (cellFlags[mapY][mapX] & 255) - 1;
                            } else {
                                // Outside the map only the pattern for auxId 0 and any override
                                // matching these coordinates are drawn.
                                tileId = -8;
                                auxId = 0;
                            }

                            for (int layer = 0; layer < 2; ++layer) {
                                if (pass == 0) {
                                    if (layer != 0) {
                                        continue;
                                    }

                                    spriteId = patternCells[auxId];
                                } else if (pass == 1) {
                                    if (layer == 0) {
                                        if (tileId < 0) {
                                            continue;
                                        }

                                        spriteId = tileId;
                                    } else {
                                        // Linear search. The first override at this cell wins over
                                        // the flag sprite.
                                        for (spriteId = 0; spriteId < overrideCount
                                                && (overrideX[spriteId] != mapX
                                                || overrideY[spriteId] != mapY); ++spriteId) {
                                        }

                                        if (spriteId < overrideCount) {
                                            spriteId = overrideIds[spriteId];
                                        } else {
                                            if (flagTile < 0) {
                                                continue;
                                            }

                                            spriteId = flagTile;
                                        }
                                    }
                                }

                                short[] info = ResourceCache.frames[spriteId];
                                short ox = info[4];
                                short oy = info[5];
                                short spriteW = info[2];
                                short spriteH = info[3];
                                // Frame entries hold width and height at [2] and [3] and the
                                // anchor offset at [4] and [5]. The origin is the sprite's
                                // top-left in world pixels.
                                int originX = mapX * 24 - ox;
                                int originY = mapY * 24 - oy;
                                int clipX0;
                                // Clips are in sprite-local pixels and keep only the part inside
                                // x1..x2, both ends inclusive.
                                if ((clipX0 = x1 - originX) < 0) {
                                    clipX0 = 0;
                                }

                                int clipX1;
                                if ((clipX1 = x2 - originX + 1) > spriteW) {
                                    clipX1 = spriteW;
                                }

                                int clipW = clipX1 - clipX0;
                                if (originX + clipX0 + clipW >= x1 && originX + clipX0 <= x2) {
                                    int clipY0;
                                    if ((clipY0 = y1 - originY) < 0) {
                                        clipY0 = 0;
                                    }

                                    int clipY1;
                                    if ((clipY1 = y2 - originY + 1) > spriteH) {
                                        clipY1 = spriteH;
                                    }

                                    int clipH = clipY1 - clipY0;
                                    if (originY + clipY0 + clipH >= y1 && originY + clipY0 <= y2) {
                                        // The buffer wraps every tileW by tileH pixels. Adding
                                        // tileW before % is enough only while originX is not below
                                        // -tileW.
                                        int dstX = (originX + tileW) % tileW;
                                        int dstY = (originY + tileH) % tileH;
                                        setClipRect(gfx, dstX + clipX0, dstY + clipY0, clipW, clipH);
                                        ResourceCache.drawFrame(dstX + ox, dstY + oy, spriteId, gfx);
                                        byte wraps = 0;
                                        // A piece crossing the right edge is drawn again shifted
                                        // left by tileW. If it lies wholly past the edge, only the
                                        // shifted copy lands in the buffer.
                                        if (dstX + clipX0 + clipW >= tileW) {
                                            if (dstX + clipX0 < tileW) {
                                                setClipRect(gfx, 0, dstY + clipY0, dstX + clipX0 + clipW - tileW, clipH);
                                            } else {
                                                setClipRect(gfx, dstX + clipX0 - tileW, dstY + clipY0, clipW, clipH);
                                            }

                                            ResourceCache.drawFrame(dstX - tileW + ox, dstY + oy, spriteId, gfx);
                                            wraps = 1;
                                        }

                                        if (dstY + clipY0 + clipH >= tileH) {
                                            if (dstY + clipY0 < tileH) {
                                                setClipRect(gfx, dstX + clipX0, 0, clipW, dstY + clipY0 + clipH - tileH);
                                            } else {
                                                setClipRect(gfx, dstX + clipX0, dstY + clipY0 - tileH, clipW, clipH);
                                            }

                                            ResourceCache.drawFrame(dstX + ox, dstY - tileH + oy, spriteId, gfx);
                                            wraps++;
                                        }

                                        // A piece crossing both edges needs a third copy for the
                                        // wrapped corner.
                                        if (wraps == 2) {
                                            int wrapW;
                                            int wrapX;
                                            if (dstX + clipX0 < tileW) {
                                                wrapX = 0;
                                                wrapW = dstX + clipX0 + clipW - tileW;
                                            } else {
                                                wrapX = dstX + clipX0 - tileW;
                                                wrapW = clipW;
                                            }

                                            int wrapY;
                                            int wrapH;
                                            if (dstY + clipY0 < tileH) {
                                                wrapY = 0;
                                                wrapH = dstY + clipY0 + clipH - tileH;
                                            } else {
                                                wrapY = dstY + clipY0 - tileH;
                                                wrapH = clipH;
                                            }

                                            setClipRect(gfx, wrapX, wrapY, wrapW, wrapH);
                                            ResourceCache.drawFrame(dstX - tileW + ox, dstY - tileH + oy, spriteId, gfx);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                drawing = false;
            }

        }
    }

    private static int getExtra(int x, int y) {
        return x >= 0 && y >= 0 && x < mapWidth && y < mapHeight ? gridAux[y][x] : 0;
    }

    private static final int getTileId(int x, int y) {
        return x >= 0 && y >= 0 && x < mapWidth && y < mapHeight ? tileMap[y][x] & 255 : 0;
    }

    private static final int getTileMark(int x, int y) {
        return x >= 0 && y >= 0 && x < mapWidth && y < mapHeight ? (cellFlags[y][x] & 255) - 1 : -1;
    }

    /**
     * Reads a count byte, then one x,y byte pair per entity, and returns the position after the
     * block. The count byte is signed, so at most 127 entities are read.
     */
    private static int readEntities(byte[] data, int pos) {
        cellCount = data[pos++];
        entityStates = new byte[cellCount];
        entityDirs = new byte[cellCount];
        pathTargetX = new byte[cellCount];
        pathTargetY = new byte[cellCount];
        cameraXs = new int[cellCount];
        cameraYs = new int[cellCount];
        entityAnim = new int[cellCount];
        entityCounters = new int[cellCount];
        entityAges = new int[cellCount];

        for(int i = 0; i < cellCount; ++i) {
            byte tileX = data[pos++];
            byte tileY = data[pos++];
            pathTargetX[i] = tileX;
            pathTargetY[i] = tileY;
            // Positions are pixels shifted left by 8. Tile (3,2) gives 72<<8 = 18432 and 48<<8 =
            // 12288.
            cameraXs[i] = tileX * 24 << 8;
            cameraYs[i] = tileY * 24 << 8;
            entityStates[i] = 0;
        }

        return pos;
    }

    private static void drawEntities(Graphics graphics) {
        for(int i = 0; i < cellCount; ++i) {
            if (entityStates[i] == 0 || entityStates[i] == 3) {
                drawEntity(graphics, i, false);
            }
        }

    }

    private static void drawEntity(Graphics graphics, int index, boolean flying) {
        int px = cameraXs[index] >> 8;
        int py = cameraYs[index] >> 8;
        int cellCol = px / 24;
        int cellRow = py / 24;
        int screenX = px + (-cameraOffset[0] + (ScreenBase.screenWidth >> 1));
        int screenY = py + (-cameraOffset[1] + (viewHeight >> 1));
        if (!flying) {
            screenY -= 2;
            if (!isOnScreen(screenX, screenY)) {
                return;
            }

            // Entities on a cell that findSlot matches are not drawn.
            if (findSlot(cellCol, cellRow) >= 0) {
                return;
            }
        } else {
            byte dir = entityDirs[index];
            // dir must be 1 to 4; a 0 would index -1.
            int baseX = screenX + dirOffsetX[dir - 1];
            int baseY = screenY + dirOffsetY[dir - 1];
            int horizFlag = 0;
            int vertFlag = 0;
            if (dir == 3) {
                vertFlag = 1;
            } else if (dir == 1) {
                vertFlag = 1;
            } else if (dir == 4) {
                horizFlag = 1;
            } else {
                horizFlag = 1;
            }

            int ageVal;
            int ageSq = (ageVal = entityAges[index]) * ageVal;
            // The offset grows with the square of age. Age 512 gives 512*512>>16 = 4 pixels. The
            // flags are only 0 or 1, so the shift always goes right or down.
            int offX = horizFlag * ageSq >> 16;
            int offY = vertFlag * ageSq >> 16;
            screenX = baseX + offX;
            screenY = baseY + offY;
        }

        int phase;
        // State 3 blinks: the entity is hidden while age/200 is odd, for example ages 200 to 399.
        if (entityStates[index] == 3 && ((phase = entityAges[index] / 200) & 1) == 1) {
            return;
        }

        drawSprite(screenX, screenY, iconSet, graphics);
    }

    private static void updateEntities(int ticks) {
        for(int i = 0; i < cellCount; ++i) {
            if (entityStates[i] == 3) {
                entityAges[i] += ticks;
                // State 3 is a countdown of 1000 ticks, after which the entity returns to its home
                // tile in state 0.
                if (entityAges[i] >= 1000) {
                    entityStates[i] = 0;
                    cameraXs[i] = pathTargetX[i] * 24 << 8;
                    cameraYs[i] = pathTargetY[i] * 24 << 8;
                    if (iconSet != 124) {
                        // >>>1 keeps the random value non-negative before the modulo. With one
                        // entry, singleSprite always yields 289.
                        iconSet = singleSprite[(nextRandom() >>> 1) % singleSprite.length];
                    }

                    hudRepaints = 1;
                }
            } else if (entityStates[i] == 2) {
                byte dir = entityDirs[i];
                int dx = 0;
                int dy = 0;
                if (dir == 3) {
                    dx = -1;
                } else if (dir == 1) {
                    dx = 1;
                } else if (dir == 4) {
                    dy = -1;
                } else {
                    dy = 1;
                }

                // Caps a step at 3072, which is 12 pixels in fixed point or half a cell, so one
                // long frame cannot skip a cell. At speed 20 the cap is 153 ticks. The cap is this
                // entity's own: the entities after it in the loop still get the whole ticks.
                int moveTicks = ticks;
                if (moveTicks > 3072 / speed) {
                    moveTicks = 3072 / speed;
                }

                int step = speed * moveTicks;
                entityAges[i] += moveTicks;
                int newX = cameraXs[i] + dx * step;
                int newY = cameraYs[i] + dy * step;
                int checkX = newX;
                int checkY = newY;
                if (dx == 1) {
                    // 2816 is 11 pixels. When moving in a positive direction, the probe sits at
                    // the entity's far side so the cell ahead is the one tested.
                    checkX = newX + 2816;
                }

                if (dy == 1) {
                    checkY = newY + 2816;
                }

                int tileX = checkX / 24 >> 8;
                int tileY = checkY / 24 >> 8;
                boolean moved = false;
                // Movement stops 4 or more cells from the home tile, or on a cell flagged 64.
                if (Math.abs(tileX - pathTargetX[i]) >= 4
                        || Math.abs(tileY - pathTargetY[i]) >= 4) {
                    moved = true;
                }

                if (hasTileFlag(tileX, tileY, 64)) {
                    entityStates[i] = 0;
                    triggerArea(tileX, tileY, dir, -1, 12);
                    moved = true;
                }

                if (moved) {
                    entityStates[i] = 0;
                    // Snaps from the position before this step, rounding down to the cell.
                    int snapX = cameraXs[i] / 24 >> 8;
                    int snapY = cameraYs[i] / 24 >> 8;
                    cameraXs[i] = snapX * 24 << 8;
                    cameraYs[i] = snapY * 24 << 8;
                    // -128 is the high bit of the signed flag byte.
                    if (hasTileFlag(snapX, snapY, -128)) {
                        entityStates[i] = 3;
                        entityAges[i] = 0;
                    } else if (patternIndex == 2 && getTileId(snapX, snapY) < 8
                            && sequenceStep[0] < 0) {
                        sequenceStep[0] = 0;
                        sequenceTimer[0] = 0;
                        sequenceX = cameraXs[i];
                        sequenceY = cameraYs[i];
                    }

                    updatePressurePlates();
                    hudRepaints = 1;
                } else {
                    cameraXs[i] = newX;
                    cameraYs[i] = newY;
                }
            }
        }

    }

    /**
     * Row 2 holds the current value and row 3 the previous one. Row 5 is 1 for non-zero values,
     * and row 7 marks the index as changed.
     */
    private static void pushHistory(int index, byte value) {
        alertMap[3][index] = alertMap[2][index];
        alertMap[2][index] = value;
        if (value == 0) {
            alertMap[5][index] = 0;
        } else {
            alertMap[5][index] = 1;
            // A non-zero value v gets a fresh square block of side 2v-1, so v = 3 gives 5 by 5 and
            // discards the old block.
            pieceMasks[index] = new byte[(value << 1) - 1][(value << 1) - 1];
        }

        alertMap[7][index] = 1;
        piecesChanged = true;
    }

    private static void drawParts(int x, int y, short[] parts, int period, int ticks,
            Graphics graphics, boolean animated) {
        int time = ticks + elapsedTicks;
        // frame counts over bumpOffsetsX.length but indexes bumpOffsetsY. bumpOffsetsY therefore
        // needs at least that many rows, each at least parts.length long. period must be non-zero
        // when animated.
        int frame = animated ? time / period % bumpOffsetsX.length : 0;
        // The base frame alternates each step: 75/76 when the first part is 77, otherwise 82/83.
        if (parts[0] == 77) {
            if (frame % 2 == 1) {
                ResourceCache.drawFrame(x, y, 75, graphics);
            } else {
                ResourceCache.drawFrame(x, y, 76, graphics);
            }
        } else if (frame % 2 == 1) {
            ResourceCache.drawFrame(x, y, 82, graphics);
        } else {
            ResourceCache.drawFrame(x, y, 83, graphics);
        }

        for(int partIndex = 0; partIndex < parts.length; ++partIndex) {
            ResourceCache.drawFrame(x + bumpOffsetsY[frame][partIndex], y, parts[partIndex], graphics);
        }

    }

    private static void drawObjects(Graphics graphics) {
        // Reverse order, so lower indices are drawn last and end up on top.
        for (int i = pieceCount - 1; i >= 0; i--) {
            byte flag;
            // Skips flag 1 and the two indices held in guardIndex.
            if ((flag = alertMap[6][i]) != 1 && guardIndex[0] != i && guardIndex[1] != i) {
                // Row 1 is the column and row 0 the row.
                byte tileX = alertMap[1][i];
                byte tileY = alertMap[0][i];
                int screenX = tileX * 24 - cameraOffset[0] + (ScreenBase.screenWidth >> 1);
                int screenY = tileY * 24 - cameraOffset[1] + (viewHeight >> 1);
                if (isOnScreen(screenX, screenY) && findSlot(tileX, tileY) < 0) {
                    setClipAbove(tileX, tileY, graphics);
                    drawOverlay(screenX, screenY, i, graphics, true);
                }
            }
        }

        // Leaves the clip as the full play area for later drawing.
        graphics.setClip(0, 0, ScreenBase.screenWidth, viewHeight);
    }
    private static void drawOverlay(int x, int y, int index, Graphics g, boolean clipBelow) {

        byte type = alertMap[5][index];
        // alertMap[4] must be at least 1 wherever lanternFrames or relayFrames is indexed.
        int dir = alertMap[4][index] - 1;
        byte lnk = alertMap[6][index];
        short clusterId = -1;
        short[] overlay = null;
        int overlayOffset = 0;
        if (type == 0) {
            switch (lnk) {
            case 0:
                clusterId = 70;
                break;
            case 2:
                clusterId = 71;
                break;
            case 3:
                clusterId = 72;
                break;
            case 4:
                clusterId = relayFrames[dir];
            }
        } else {
            switch (lnk) {
            case 0:
                clusterId = lanternFrames[dir];
                break;
            case 2:
                clusterId = 71;
                overlay = arrowIcons;
                overlayOffset = 100;
                break;
            case 3:
                clusterId = 72;
                overlay = lockKeyCodesExtended;
                overlayOffset = 100;
                break;
            case 4:
                clusterId = relayFrames[dir];
            }
        }
        if (clusterId >= 0) {
            ResourceCache.drawFrame(x, y, clusterId, g);
            if (overlay != null) {
                drawParts(x, y, overlay, overlayOffset, index * 100,
                           g, clipBelow);
            }
        }
    }

    /**
     * Reads one count byte followed by four bytes per piece and returns the offset just past them;
     * two pieces use nine bytes. Bit 7 of the third byte is the lit flag and its low four bits are
     * the kind. The fourth byte holds the radius in its low four bits and the mode in its top
     * three bits.
     */
    private static int readPieces(byte[] data, int offset) {
        pieceCount = data[offset++];
        pieceMasks = new byte[pieceCount][][];
        alertMap = new byte[9][pieceCount];
        for (int i = 0; i < pieceCount; ++i) {
            alertMap[1][i] = data[offset++];
            alertMap[0][i] = data[offset++];
            byte len = data[offset++];
            int packed = len & 255;
            alertMap[6][i] = (byte)(packed & 15);
            alertMap[5][i] = (byte)(packed >> 7);
            packed = data[offset++] & 255;
            byte radius = (byte)(packed & 15);
            alertMap[2][i] = radius;
            alertMap[3][i] = radius;
            alertMap[4][i] = (byte)(packed >> 5);
            pieceMasks[i] = null;

            if (radius > 0) {
                // A radius of 0 leaves the mask null. Only buildPiece and propagateLink guard
                // against that.
                pieceMasks[i] = new byte[2 * radius - 1][2 * radius - 1];
            }

        }
        return offset;
    }

    /**
     * The first match wins, and -1 for lnk matches any kind.
     */
    private static byte findPiece(int x, int y, int lnk) {
        for (byte i = 0; i < pieceCount; ++i) {
            if ((lnk == -1 || lnk == alertMap[6][i]) && alertMap[1][i] == x &&
                alertMap[0][i] == y) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Links the first unguarded piece of kind 0, 3 or 4 at the cell into the active slot. Kind 3
     * is never switched on here, and only kinds 0 and 4 take the slot's direction. It also sets
     * hudRepaints, so the HUD repaints once.
     */
    private static void linkPiece(int x, int y, byte excluded) {
        for (int i = 0; i < pieceCount; ++i) {
            if (guardIndex[1] != i && guardIndex[0] != i) {
                byte lnk = alertMap[6][i];
                if (alertMap[0][i] == y && alertMap[1][i] == x &&
                    i != excluded &&
                    (lnk == 3 || lnk == 4 || lnk == 0)) {
                    guardIndex[activeSlot] = (byte)i;
                    hudRepaints = 1;
                    if (alertMap[5][i] == 0 && lnk != 3) {
                        alertMap[5][i] = 1;
                        alertMap[7][i] = 1;
                        piecesChanged = true;
                    }
                    if (alertMap[4][i] != dirIndex[activeSlot] &&
                        (lnk == 0 || lnk == 4)) {
                        alertMap[4][i] = dirIndex[activeSlot];
                        alertMap[7][i] = 1;
                        piecesChanged = true;
                    }
                    return;
                }
            }
        }
    }

    /**
     * Lights every kind-4 piece whose cell has a positive value in this piece's mask. A piece lit
     * this way passes light on only one more level, because reverse stops further recursion.
     */
    private static void propagateLink(int index, boolean reverse) {
        byte radius = alertMap[2][index];
        byte px = alertMap[1][index];
        byte py = alertMap[0][index];
        int left = px - radius + 1;
        int top = py - radius + 1;
        int right = px + radius - 1;
        int bottom = py + radius - 1;

        for (int i = 0; i < pieceCount; ++i) {
            if (alertMap[6][i] == 4 && i != index) {
                byte dx = alertMap[1][i];
                byte dy = alertMap[0][i];
                // With radius 0 the bounds are empty, so the test fails before the null mask is
                // read.
                if (dy >= top &&
                    dy <= bottom &&
                    dx >= left &&
                    dx <= right &&
                    pieceMasks[index][dy - top][dx - left] > 0) {
                    // Rebuilds the mask first when the piece was unlit both now and before,
                    // because its mask may be stale.
                    if (alertMap[8][i] == 0 && alertMap[5][i] == 0) {
                        buildPiece(i);
                    }
                    alertMap[5][i] = 1;
                    if (!reverse) {
                        propagateLink(i, true);
                    }
                }
            }
        }

    }

    /**
     * With redrawPending set, every piece that has a radius is rebuilt. Otherwise only pieces marked
     * in row 7, or whose square contains a marker, are rebuilt. Lighting is then propagated again
     * from scratch.
     */
    private static void rebuildPieces(){
        reloadRequested = true;
        int i;
        if (redrawPending) {
            for (i = 0; i < pieceCount; ++i) {
                if (alertMap[2][i] > 0) {
                    buildPiece(i);
                }
            }
        } else {
            for (i = 0; i < pieceCount; ++i) {
                int cnt = 0;
                if (alertMap[7][i] == 0) {
                    byte px = alertMap[1][i];
                    byte py = alertMap[0][i];
                    byte radius = alertMap[2][i];
                    for (int j = 0; j < markerCount; ++j) {
                        byte mx = markerX[j];
                        byte my = markerY[j];
                        if (mx <= px + radius - 1 &&
                            mx >= px - radius + 1 &&
                            my <= py + radius - 1 &&
                            my >= py - radius + 1) {
                            cnt = 1;
                        }
                    }
                }
                if (cnt == 1 || alertMap[7][i] == 1) {
                    buildPiece(i);
                }
            }
        }
        // The lit state of kind-4 pieces must be saved into row 8 and cleared before propagation,
        // or a piece could never go dark again.
        for (i = 0; i < pieceCount; ++i) {
            if (alertMap[6][i] == 4) {
                alertMap[8][i] = alertMap[5][i];
                alertMap[5][i] = 0;
            }
        }
        for (i = 0; i < pieceCount; ++i) {
            if (alertMap[5][i] == 1) {
                propagateLink(i, false);
            }
        }
        // Kind-4 pieces that were lit but are no longer lit are marked so that their old area is
        // repainted.
        for (i = 0; i < pieceCount; ++i) {
            if (alertMap[6][i] == 4 && alertMap[8][i] == 1 && alertMap[5][i] == 0){
                alertMap[7][i] = 1;
            }
        }
        recomputeDirty();
        cameraLocked = true;
        cancelled = true;
    }

    /**
     * Unions the squares of pieces marked in row 7, widens the result by one cell, zeroes gridAux
     * there, and re-adds the mask of every lit piece. It then writes the light levels into the
     * map. If nothing is touched, dirtyTop stays above dirtyBottom.
     */
    private static void recomputeDirty() {
        dirtyTop = 99;
        dirtyLeft = 99;
        dirtyBottom = 0;
        dirtyRight = 0;
        int right = 0;
        int bottom = 0;
        int left = mapWidth;
        int top = mapHeight;
        for (int pass = 0; pass < 2; ++pass) {
            for (int piece = 0; piece < pieceCount; ++piece) {
                if ((pass == 0 && alertMap[7][piece] != 0) ||
                    (pass == 1 && alertMap[5][piece] != 0)) {
                    byte radius = alertMap[2][piece];
                    byte radius2;
                    // Uses the larger of the current radius and row 3, so the area of a piece that
                    // shrank is still cleared.
                    if (pass == 0 && (radius2 = alertMap[3][piece]) > radius) {
                        radius = radius2;
                    }
                    int x0 = alertMap[1][piece] - radius + 1;
                    int y0 = alertMap[0][piece] - radius + 1;
                    // The end is exclusive. With x = 5 and radius 3 the span is 3 to 7, which is 2
                    // * radius - 1 cells.
                    int x1 = alertMap[1][piece] + radius;
                    int y1 = alertMap[0][piece] + radius;
                    int baseX = x0;
                    int baseY = y0;
                    if (pass == 0) {
                        if (x0 < 0) x0 = 0;
                        if (y0 < 0) y0 = 0;
                        if (x1 > mapWidth) x1 = mapWidth;
                        if (y1 > mapHeight) y1 = mapHeight;
                        if (x0 < left) left = x0;
                        if (y0 < top) top = y0;
                        if (x1 > right) right = x1;
                        if (y1 > bottom) bottom = y1;
                        alertMap[7][piece] = 0;
                    } else {
                        // Only the part of each lit piece inside the cleared box is added, so
                        // light outside the box stays as it was.
                        if (x0 > right || x1 < left || y0 > bottom ||
                            y1 < top) {
                            continue;
                        }
                        if (x0 < left) x0 = left;
                        if (y0 < top) y0 = top;
                        if (x1 > right) x1 = right;
                        if (y1 > bottom) y1 = bottom;
                        byte[][] mask = pieceMasks[piece];
                        for (int cy = y0; cy < y1; ++cy) {
                            for (int cx = x0; cx < x1; ++cx) {
                                gridAux[cy][cx] += mask[cy - baseY][cx - baseX];
                            }
                        }
                    }
                }
            }
            // The extra border means cells next to a changed square are recomputed as well.
            if (pass == 0) {
                // A full redraw takes the whole map, so no light stays where moveCell took a
                // piece from.
                if (redrawPending) {
                    left = 0;
                    top = 0;
                    right = mapWidth;
                    bottom = mapHeight;
                }
                if (left > 0) {
                    --left;
                }
                if (top > 0) {
                    --top;
                }
                if (right < mapWidth - 1) {
                    ++right;
                }
                if (bottom < mapHeight - 1) {
                    ++bottom;
                }
                for (int y = top; y < bottom; ++y) {
                    for (int x = left; x < right; ++x) {
                        gridAux[y][x] = 0;
                    }
                }
            }
        }
        for (int y = top; y < bottom; ++y) {
            for (int x = left; x < right; ++x) {
                byte aux;
                if ((aux = gridAux[y][x]) > 7) {
                    aux = 7;
                    gridAux[y][x] = aux;
                }
                int tile;
                // Ids 8 and above are objects indexed into tileFlags as id - 8. Ids below 8 store
                // the light level directly and are rewritten only when the level changes.
                if ((tile = tileMap[y][x] & 255) > 7) {
                    if ((tileFlags[tile - 8] & 16) != 0) {
                        int cnt = -1;
                        for (int i = 0; i < swapTileIds.length; ++i) {
                            if (swapTileIds[i] == tile) {
                                // swapTileIds holds two ids per entry, so i >> 1 is the entry. Unlit
                                // cells take unlitTileIds and lit cells take litTileIds.
                                cnt = i >> 1;
                            }
                        }
                        if (cnt >= 0) {
                            if (gridAux[y][x] == 0) {
                                tileMap[y][x] = (byte)unlitTileIds[cnt];
                            } else {
                                tileMap[y][x] = (byte)litTileIds[cnt];
                            }
                        }
                    }
                    if (y < dirtyTop) {
                        dirtyTop = y;
                    } else if (y > dirtyBottom) {
                        dirtyBottom = y;
                    }
                    if (x < dirtyLeft) {
                        dirtyLeft = x;
                    } else if (x > dirtyRight) {
                        dirtyRight = x;
                    }
                } else if (aux != tile) {
                    tileMap[y][x] = aux;
                    if (y < dirtyTop) {
                        dirtyTop = y;
                    } else if (y > dirtyBottom) {
                        dirtyBottom = y;
                    }
                    if (x < dirtyLeft) {
                        dirtyLeft = x;
                    } else if (x > dirtyRight) {
                        dirtyRight = x;
                    }
                }
            }
        }
        // Markers always widen the dirty rectangle, even when no tile changed.
        for (int i = 0; i < markerCount; ++i) {
            byte my = markerY[i];
            byte mx = markerX[i];
            if (my < dirtyTop) {
                dirtyTop = my;
            }
            if (my > dirtyBottom) {
                dirtyBottom = my;
            }
            if (mx < dirtyLeft) {
                dirtyLeft = mx;
            }
            if (mx > dirtyRight) {
                dirtyRight = mx;
            }
        }
    }

    /**
     * Walks from (x2, y2) toward (x1, y1) for max(dx, dy) steps, so the far end is never tested.
     * Points more than radius away on either axis fail at once.
     */
    private static boolean lineClear(int x1, int y1, int x2, int y2, int radius) {

        int dx = x1 - x2;
        int dy = y1 - y2;
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }

        if (dx > radius || dy > radius) {
            return false;
        }
        int stepX = 0;
        int stepY = 0;
        if (x1 > x2) {
            stepX = 1;
        } else if (x1 < x2) {
            stepX = -1;
        }
        if (y1 > y2) {
            stepY = 1;
        } else if (y1 < y2) {
            stepY = -1;
        }
        int steps = dy;
        if (dx > dy) {
            steps = dx;
        }
        for (int i = 0; i < steps; ++i) {
            int px;
            int py;
            if (dx > dy) {
                px = x2 + i * stepX;
                // The minor axis uses 6 fractional bits. With dx = 4 and dy = 1 the slope is 16,
                // and the offsets for i = 0 to 3 are all 0.
                py = y2 + stepY * (i * ((dy << 6) / dx) >> 6);
            } else if (dx < dy) {
                px = x2 + stepX * (i * ((dx << 6) / dy) >> 6);
                py = y2 + i * stepY;
            } else {
                px = x2 + i * stepX;
                py = y2 + i * stepY;
            }
            for (int kind = 0; kind < 2; ++kind) {
                int tile;
                if (kind == 0) {
                    // Map ids below 8 give negative indexes and never block.
                    tile = getTileId(px, py) - 8;
                } else {
                    if ((tile = findSlot(px, py)) < 0) {
                        continue;
                    }
                    tile = overrideIds[tile] & 255;
                }
                if (tile < 0) {
                    continue;
                } else if ((tileFlags[tile] & 1) != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Rebuilds the mask of one piece by casting four rays per border cell from the centre, in
     * half-cell units. Afterwards each mask cell holds an averaged strength from 0 to 7. Setting
     * row 7 marks the piece so that recomputeDirty repaints its area.
     */
    private static void buildPiece(int index){
        byte x = alertMap[1][index];
        byte y = alertMap[0][index];
        byte radius = alertMap[2][index];
        byte mode = alertMap[4][index];
        byte lnk = alertMap[6][index];
        if (radius <= 0) {
            return;
        }
        alertMap[7][index] = 1;
        int left = x - radius + 1;
        int right = x + radius - 1;
        int top = y - radius + 1;
        int bottom = y + radius - 1;

        int[] offsets = dirOffsetsA;

        if (mode != 0) {
            offsets = dirOffsetsB;
        }
        int x2 = x << 1;
        int y2 = y << 1;
        int r2 = radius << 1;
        int i;
        int j;
        byte[][] mask = pieceMasks[index];
        for (i = 0; i < mask.length; ++i) {
            for (j = 0; j < mask[0].length; ++j) {
                mask[i][j] = 0;
            }
        }
        for (i = left; i <= right; ++i) {
            // Top
            for (j = 0; j < 16; j += 4) {
                accumulateRay((top << 1) + offsets[j + 0],
                              (i    << 1) + offsets[j + 1],
                              y2          + offsets[j + 2],
                              x2          + offsets[j + 3],
                              mode, r2, lnk, mask);
            }
            // Bottom
            for (j = 0; j < 16; j += 4) {
                accumulateRay((bottom << 1) + offsets[j + 0],
                              (i      << 1) + offsets[j + 1],
                              y2            + offsets[j + 2],
                              x2            + offsets[j + 3],
                              mode, r2, lnk, mask);
            }

        }

        for (i = top + 1; i < bottom; ++i) {
            // Left
            for (j = 0; j < 16; j += 4) {
                accumulateRay((i    << 1) + offsets[j + 0],
                              (left << 1) + offsets[j + 1],
                              y2          + offsets[j + 2],
                              x2          + offsets[j + 3],
                              mode, r2, lnk, mask);
            }
            // Right
            for (j = 0; j < 16; j += 4) {
                accumulateRay((i     << 1) + offsets[j + 0],
                              (right << 1) + offsets[j + 1],
                              y2           + offsets[j + 2],
                              x2           + offsets[j + 3],
                              mode, r2, lnk, mask);
            }
        }

        // Each cell's weight is divided by its hit count, and any count below 3 is raised to 3, so
        // sparsely reached cells come out dim. For example, a weight of 14 from two rays becomes
        // 14 / 3 = 4, not 7. Every cell that gains weight also gains a hit, so clearing the
        // weights only where the mask is nonzero leaves the whole table at zero for the next
        // piece.
        for (i = 0; i < mask.length; ++i) {
            for (j = 0; j < mask[0].length; ++j) {
                if (mask[i][j] != 0) {
                    int weight;
                    if ((weight = mask[i][j] & 255) < 3) {
                        weight = 3;
                    }
                    mask[i][j] = (byte)(weights[i][j] / weight);
                    weights[i][j] = 0;
                }
            }
        }
        // The mask centre is radius - 1; with radius 3 the mask is 5x5 and the centre is 2. In
        // mode 0 the centre gets the full strength 2 * radius. Any other mode blanks the two
        // diagonal cells behind its facing, and mode 2 and any unlisted value share the last
        // branch.
        int center = (r2 >> 1) - 1;
        if (mode == 0) {
            mask[center][center] = (byte)r2;
        } else if (mode == 1) {
            mask[center - 1][center + 1] = 0;
            mask[center + 1][center + 1] = 0;
        } else if (mode == 3) {
            mask[center - 1][center - 1] = 0;
            mask[center + 1][center - 1] = 0;
        } else if (mode == 4) {
            mask[center - 1][center - 1] = 0;
            mask[center - 1][center + 1] = 0;
        } else {
            mask[center + 1][center - 1] = 0;
            mask[center + 1][center + 1] = 0;
        }
    }

    /**
     * The parameter names do not match their use: buildPiece passes the row in ax and bx and the
     * column in ay and by, all in half-cells, with a as the target and b as the source. Every mask
     * and map index below follows that row-then-column order.
     */
    private static void accumulateRay(int ax, int ay, int bx, int by, int mode,
                                      int power, int lnk, byte[][] mask) {
        int absDy, absDx;
        if ((absDy = ay - by) < 0) {
            absDy = -absDy;
        }
        if ((absDx = ax - bx) < 0) {
            absDx = -absDx;
        }
        int angleCheck = 0;

        // Kinds 0 and 4 narrow directional rays to a cone in which the sideways movement is at
        // most half the forward movement. Other kinds keep only the half-plane test.
        if (lnk == 0 || lnk == 4) {
            angleCheck = 2;
        }

        int signY = 0;
        int signX = 0;

        if (ay - by > 0) {
            signY = 1;
        } else if (ay - by < 0) {
            signY = -1;
        }
        if (ax - bx > 0) {
            signX = 1;
        } else if (ax - bx < 0) {
            signX = -1;
        }
        int step = 0;
        if (mode != 0) {
            if (mode == 1) {
                if (signY == -1 || angleCheck * absDx > absDy) {
                    return;
                }
            } else if (mode == 2) {
                if (signX == -1 || angleCheck * absDy > absDx) {
                    return;
                }
            } else if (mode == 3) {
                if (signY == 1 || angleCheck * absDx > absDy) {
                    return;
                }
            }else if (signX == 1 || angleCheck * absDy > absDx) {
                return;
            }
            // Directional rays skip their first two half-steps, so they never light the source
            // cell itself.
            step = 2;
        }
        int steps = absDx;
        if (absDy > absDx) {
            steps = absDy;
        }

        // Positions use 8 fractional bits. The major axis moves by a whole 256 per step, and the
        // minor axis moves by its share of that.
        int stepSY = signY << 8;
        int stepSX = signX << 8;

        if (absDy > absDx) {
            stepSX = (absDx << 8) / absDy * signX;
        } else if (absDy < absDx) {
            stepSY = (absDy << 8) / absDx * signY;
        }
        int fixY = (by << 8) + step * stepSY;
        int fixX = (bx << 8) + step * stepSX;
        int penalty = 0;
        while (step < steps) {
            int py = fixY >> 8;
            int px = fixX >> 8;
            int ddy;
            // Distances to centre
            if ((ddy = py - by) < 0) {
                ddy = -ddy;
            }
            int ddx;
            if ((ddx = px - bx) < 0) {
                ddx = -ddx;
            }
            int dist;
            if (absDy > absDx) {
                // Approximates the distance as the major delta plus 0.4 of the minor delta. For
                // example, deltas 10 and 5 give 12.
                dist = ddy + ddx * 40 / 100; // Approximate hypotenuse
            } else {
                dist = ddx + ddy * 40 / 100; // Approximate hypotenuse
            }
            int remain;
            if ((remain = power - dist) <= 0) {
                return;
            }
            // A tile with flag 4 sets the penalty to 3, and the penalty halves on each step, so
            // the next steps lose 3, then 1, then nothing.
            int gain = remain - penalty;
            penalty >>= 1;
            if (gain > 0) {
                int halfY = py >> 1;
                int halfX = px >> 1;
                for (int kind = 0; kind < 2; ++kind) {
                    int tile;
                    if (kind == 0) {
                        // A ray that leaves the map ends there. The column is checked against
                        // mapWidth and the row against mapHeight.
                        if (halfY < 0 || halfX < 0 || halfY >= mapWidth || halfX >= mapHeight) {
                            return;
                        }
                        tile = (tileMap[halfX][halfY] & 255) - 8;
                    } else {

                        // holes
                        int hole;
                        for (hole = 0; hole < overrideCount &&
                                     (overrideX[hole] != halfY ||
                                      overrideY[hole] != halfX); ++hole);
                        if (hole == overrideCount) {
                            continue;
                        }
                        tile = overrideIds[hole] & 255;
                    }
                    if (tile < 0) {
                        continue;
                    }

                    // A tile with flag 2 stops the ray. It and every remaining cell along the ray
                    // still count as hits without any weight, which darkens their averages.
                    if ((tileFlags[tile] & 2) != 0) {
                        int hit = (power >> 1) - 1;
                        int offsetY = -(by >> 1) + hit;
                        int offsetX = -(bx >> 1) + hit;
                        ++mask[halfX + offsetX][halfY + offsetY];
                        while (step < steps) {
                            int mx = fixX >> 9;
                            int my = fixY >> 9;
                            ++mask[mx + offsetX][my + offsetY];
                            ++step;
                            fixY += stepSY;
                            fixX += stepSX;
                        }
                        return;
                    } else if ((tileFlags[tile] & 4) != 0) {
                        penalty = 3;
                    }
                }

                // Converts a map cell to a mask index as cell - sourceCell + radius - 1. With
                // radius 3 and the source at column 5, column 3 becomes index 0.
                int cx = halfY - (by >> 1) + (power >> 1) - 1;
                int cy = halfX - (bx >> 1) + (power >> 1) - 1;
                // One ray adds at most 7 to a cell, which keeps the average in the 0 to 7 light
                // range.
                if (gain > 7) {
                    gain = 7;
                }
                weights[cy][cx] += gain;
                ++mask[cy][cx];
            }
            ++step;
            fixY += stepSY;
            fixX += stepSX;
        }
    }

    /**
     * When the cell below holds an object, the clip ends at that row's screen top minus the value
     * ResourceCache returns for it, and never extends past viewHeight.
     */
    private static void setClipAbove(byte x, byte y, Graphics g) {

        if (getTileId(x, y + 1) >= 8) {
            int frameValue = ResourceCache.getFrameValue(
                                               getTileId(x, y + 1) - 8, 5);
            int clipY;
            // Rows are 24 pixels apart and the camera is centred. With y = 3, camera 100, view
            // height 200 and a value of 30, the clip height is 96 - 100 + 100 - 30 = 66.
            if ((clipY = ((y + 1) * 24 - cameraOffset[1] +
                             (viewHeight >> 1) - frameValue)) >
                viewHeight) {
                g.setClip(0, 0, screenWidth, viewHeight);
            } else {
                g.setClip(0, 0, screenWidth, clipY);
            }
        } else {
            g.setClip(0, 0, screenWidth, viewHeight);
        }
    }
    public static final void handleAction() {
        // No action while the player is moving.
        if (stepping[activeSlot]) {
            return;
        }
        byte carried;
        // Throw the carried entity from the player's tile in the facing direction
        if ((carried = guardTarget[activeSlot]) >= 0) {
            // Entity states: 0 resting, 1 carried, 2 flying, 3 waiting to return home.
            entityStates[carried] = 2;
            entityDirs[carried] = dirIndex[activeSlot];
            pathTargetX[carried] = guardHomeX[activeSlot];
            pathTargetY[carried] = guardHomeY[activeSlot];
            // Positions are fixed point with 8 fraction bits and 24-pixel tiles; the multiply
            // binds before the shift, so tile 3 becomes 3*24 = 72 pixels, stored as 72 << 8 =
            // 18432.
            cameraXs[carried] = pathTargetX[carried] * 24 << 8;
            cameraYs[carried] = pathTargetY[carried] * 24 << 8;
            entityAnim[carried] = 0;
            entityCounters[carried] = 0;
            entityAges[carried] = 0;
            guardTarget[activeSlot] = -1;
            hudRepaints = 1;
            return;
        }
        byte tileX = guardHomeX[activeSlot];
        byte tileY = guardHomeY[activeSlot];
        // Pick up a resting entity that nobody carries
        for (int i = 0; i < cellCount; i++) {
            // Skips entities already held by either player.
            if (entityStates[i] == 0 && i != guardTarget[0] && i != guardTarget[1]) {
                // Inverse of the drop conversion: divide by the tile size, then drop the 8
                // fraction bits, so 18432 / 24 = 768 and 768 >> 8 = 3.
                int x = cameraXs[i] / 24 >> 8;
                int y = cameraYs[i] / 24 >> 8;
                if (x == tileX && y == tileY) {
                    entityStates[i] = 1;
                    guardTarget[activeSlot] = (byte) i;
                    hudRepaints = 1;
                    return;
                }
            }
        }
        if (guardIndex[activeSlot] >= 0) {
            // The item can only be put down on a tile with no portal or gate; otherwise a message
            // is shown, at most three times while dropHintCount is below 3.
            if (lookUpMapTile(-1, tileX, tileY) < 0) {
                guardIndex[activeSlot] = -1;
                hudRepaints = 1;
                updatePressurePlates();
                return;
            }
            if (dropHintCount < 3) {
                addMessage(71, null, -1);
                dropHintCount++;
                return;
            }
        } else {
            linkPiece(guardHomeX[activeSlot], guardHomeY[activeSlot], guardIndex[activeSlot]);
        }
    }

    private static void drawHudStrip(Graphics g) {
        if (!boardReady && hudRepaints <= 0 && !animating && hitFrames <= 0) {
            return;
        }
        // hudRepaints is a counter: a value of N forces N more repaints.
        if (hudRepaints > 0) {
            hudRepaints--;
        }
        // While the letterbox bars are on but still under one pixel high (energy >> 8 is 0), the
        // strip is not drawn.
        if (barsClosing && energy >> 8 == 0) {
            return;
        }
        // The strip was just cleared, so the slot and icon passes must repaint over it.
        boardChanged = true;
        bottomDirty = true;
        int player = activeSlot;
        int other = activeSlot == 0 ? 1 : 0;
        g.setColor(0);
        g.fillRect(0, viewHeight, screenWidth, cameraLagY);
        for (int x = 0; x < screenWidth; x += ResourceCache.getFrameValue(327, 2)) {
            ResourceCache.drawFrame(x, viewHeight, 327, g);
        }
        ResourceCache.drawFrame(boardRight, viewHeight, 328, g);
        rowY = viewHeight + cameraLagY / 2;
        topRowY = viewHeight + cameraLagY / 2 - 1 - ResourceCache.getFrameValue(330, 3);
        bottomRowY = viewHeight + cameraLagY / 2 + 1;
        tileRowY = viewHeight + 2 + ResourceCache.getFrameValue(329, 3) / 2;
        lowerRowY = screenHeight - 2 - ResourceCache.getFrameValue(329, 3) / 2 - 1;
        labelX2 = boardRight - 4 - ResourceCache.getFrameValue(326, 2) / 2;
        labelX1 = boardRight - 8 - ResourceCache.getFrameValue(326, 2) * 3 / 2;
        barLeftX = screenWidth - rightMargin - 5 - ResourceCache.getFrameValue(330, 2) * counter;
        barRightX = screenWidth - rightMargin + 3 + ResourceCache.getFrameValue(329, 2) / 2;
        barRightMid = barRightX + ResourceCache.getFrameValue(329, 3) * 2 / 3;
        int ownFrame = player == 0 ? 330 : 332;
        int otherFrame = player != 0 ? 330 : 332;
        // On odd flash steps the flashing player is shown one extra life, so the life just lost
        // blinks.
        int ownBonus = (hitFrames & 1) == 1 && flashingPlayer == activeSlot ? 1 : 0;
        int otherBonus = (hitFrames & 1) == 1 && flashingPlayer != activeSlot ? 1 : 0;
        for (int i = 0; i < counter; i++) {
            // The current player's row is on top and the other player's row is below. Frame 331
            // marks an empty life.
            ResourceCache.drawFrame(barLeftX + i * ResourceCache.getFrameValue(ownFrame, 2), topRowY, lives[player] + ownBonus > i ? ownFrame : 331, g);
            ResourceCache.drawFrame(barLeftX + i * ResourceCache.getFrameValue(otherFrame, 2), bottomRowY, lives[other] + otherBonus > i ? otherFrame : 331, g);
        }
        drawLevelIndicator(g);
    }

    private static void drawLevelIndicator(Graphics g) {
        int y = screenHeight - 2 - ResourceCache.getFrameValue(215, 3);
        int x = screenWidth - ResourceCache.getFrameValue(215, 2) - 2;
        // The indicator is hidden in state 13.
        if (currentIndex != 13) {
            ResourceCache.drawFrame(x, y, 215, g);
        }
    }

    private static void drawHudIcons(Graphics g) {
        if (!animating && hitFrames == 0 && !bottomDirty) {
            return;
        }
        bottomDirty = false;
        // On odd flash steps the flashing player's icon is hidden. Icon 1 belongs to the current
        // player, icon 2 to the other. Frame 233 marks player 0 and frame 234 marks player 1.
        if ((hitFrames & 1) != 1 || flashingPlayer == activeSlot) {
            ResourceCache.drawFrame(barRightMid + animDeltaX2, lowerRowY + animDeltaY2, 329, g);
            ResourceCache.drawFrame(barRightMid + animDeltaX2, lowerRowY + animDeltaY2, activeSlot == 1 ? 233 : 234, g);
        }
        if ((hitFrames & 1) != 1 || flashingPlayer != activeSlot) {
            ResourceCache.drawFrame(barRightX + animDeltaX1, tileRowY + animDeltaY1, 329, g);
            ResourceCache.drawFrame(barRightX + animDeltaX1, tileRowY + animDeltaY1, activeSlot == 0 ? 233 : 234, g);
        }
        drawLevelIndicator(g);
    }

    private static void drawSlots(Graphics g) {
        if (!boardChanged) {
            return;
        }
        boardChanged = false;
        ResourceCache.drawFrame(labelX1, rowY, 326, g);
        ResourceCache.drawFrame(labelX2, rowY, 326, g);
        int object = -1;
        if (guardIndex[activeSlot] >= 0) {
            object = guardIndex[activeSlot];
            ResourceCache.drawFrame(labelX1, rowY, 333, g);
            ResourceCache.drawFrame(labelX1, rowY, 334, g);
            ResourceCache.drawFrame(labelX1, rowY, 335, g);
            ResourceCache.drawFrame(labelX1, rowY, 336, g);
        } else {
            for (int i = 0; i < pieceCount; i++) {
                // The last matching object on the tile wins; objects of type 1 or 2 are not shown.
                if (alertMap[0][i] == guardHomeY[activeSlot] && alertMap[1][i] == guardHomeX[activeSlot] && alertMap[6][i] != 2 && alertMap[6][i] != 1) {
                    object = i;
                }
            }
        }
        if (object >= 0) {
            int frame = -1;
            int overlay = -1;
            switch (alertMap[6][object]) {
                case 0:
                    frame = 338;
                    break;

                case 3:
                    frame = 339;
                    if (alertMap[5][object] == 1) {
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
                ResourceCache.drawFrame(labelX1, rowY, frame, g);
            }
            if (overlay >= 0) {
                ResourceCache.drawFrame(labelX1, rowY, overlay, g);
            }
        }
        // A carried entity is drawn with the overlay layers. A resting one on the tile is drawn
        // plain, and only the first found is drawn.
        if (guardTarget[activeSlot] >= 0) {
            ResourceCache.drawFrame(labelX2, rowY, iconSet == 124 ? 337 : 341, g);
            ResourceCache.drawFrame(labelX2, rowY, 333, g);
            ResourceCache.drawFrame(labelX2, rowY, 334, g);
            ResourceCache.drawFrame(labelX2, rowY, 335, g);
            ResourceCache.drawFrame(labelX2, rowY, 336, g);
            return;
        }
        for (int i = 0; i < cellCount; i++) {
            if (cameraYs[i] / 24 >> 8 == guardHomeY[activeSlot] && cameraXs[i] / 24 >> 8 == guardHomeX[activeSlot] && entityStates[i] == 0) {
                ResourceCache.drawFrame(labelX2, rowY, iconSet == 124 ? 337 : 341, g);
                return;
            }
        }
    }

    private static void initHud() {
        cameraLagY = ResourceCache.getFrameValue(328, 3) * 2 + 0;
        viewHeight = screenHeight - cameraLagY;
        // viewHeight is kept even so viewHeight >> 1, used as the half view height for screen positions, is
        // exact. For example, 183 becomes 182.
        if ((viewHeight & 1) != 0) {
            viewHeight--;
        }
        boardRight = panelWidth;
        flashingPlayer = 0;
        hitTimer = 0;
        hitFrames = 0;
    }

    private static void updateHudAnim(int delta) {
        if (hitFrames != 0) {
            hitTimer += delta;
            // Subtracting 500 keeps the remainder, so flash steps stay on a 500 ms beat even when
            // frame deltas vary.
            if (hitTimer >= 500) {
                hitTimer -= 500;
                hitFrames--;
                if (hitFrames <= 0) {
                    hitFrames = 0;
                }
            }
            hudRepaints = 1;
        }
        if (!animating) {
            return;
        }
        hudRepaints = 1;
        animElapsed += delta;
        if (animElapsed >= 500) {
            animDeltaX1 = 0;
            animDeltaY1 = 0;
            animDeltaX2 = 0;
            animDeltaY2 = 0;
            animating = false;
            animElapsed = 0;
            return;
        }
        int dx = barRightX - barRightMid;
        int dy = tileRowY - lowerRowY;
        // Offsets start at the full distance between the icons, so each icon first sits on the
        // other's spot and slides home linearly over 500 ms. At 250 ms each is halfway.
        animDeltaX1 = -dx * (500 - animElapsed) / 500;
        animDeltaY1 = -dy * (500 - animElapsed) / 500;
        animDeltaX2 = dx * (500 - animElapsed) / 500;
        animDeltaY2 = dy * (500 - animElapsed) / 500;
    }

    private static void startIconSwap() {
        animating = true;
    }

    // 48-bit linear congruential generator
    public static final int nextRandom() {
        // This uses the same 48-bit multiplier and increment as java.util.Random. The result is
        // bits 16 to 47 of the seed and may be negative.
        startTimeMillis = startTimeMillis * 25214903917L + 11L & 0xffffffffffffL;
        return (int) (startTimeMillis >>> 16);
    }

    private static void swapDrawOrder(int first, int second) {
        byte tmp = drawOrder[first];
        drawOrder[first] = drawOrder[second];
        drawOrder[second] = tmp;
    }

    // Quicksort of the draw order by depth
    private static void sortDrawOrder(int from, int to) {
        if (to > from + 1) {
            int pivot = drawDepths[drawOrder[from]];
            int left = from + 1;
            int right = to;
            while (left < right) {
                if (drawDepths[drawOrder[left]] <= pivot) {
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
        if (!isOnScreen(x - cameraOffset[0] + (screenWidth >> 1), y - cameraOffset[1] + (viewHeight >> 1))) {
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
        drawDepths[index] = y;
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
                    drawMonster(g, param);
                    break;

                case 2:
                    drawEntity(g, param, true);
                    break;

                case 3:
                    paintView(g);
                    break;

                case 4:
                    drawShellGame(g);
                    break;

                case 5:
                case 6:
                case 7:
                    paintEffect(g, param);
                    break;

                case 8:
                    paintChaser(g);
                    break;

                default:
                    break;
            }
            // The clip is reset after each drawable so one that narrows it does not cut the next,
            // and nothing is drawn over the HUD.
            g.setClip(0, 0, screenWidth, viewHeight);
        }
    }

    private static void collectDrawables() {
        drawCount = 0;
        addDrawable((byte) 0, guardX[0] >> 8, guardY[0] >> 8, (byte) 0);
        addDrawable((byte) 0, guardX[1] >> 8, guardY[1] >> 8, (byte) 1);
        for (int i = 0; i < 16; i++) {
            if (bonusActive[i] != 0) {
                addDrawable((byte) 1, bonusX[i] >> 8, bonusY[i] >> 8, (byte) i);
            }
        }
        for (int i = 0; i < cellCount; i++) {
            if (entityStates[i] == 2) {
                addDrawable((byte) 2, cameraXs[i] >> 8, cameraYs[i] >> 8, (byte) i);
            }
        }
        if (active) {
            addDrawable((byte) 8, chaserPixelX >> 8, chaserPixelY >> 8, (byte) -1);
        }
        if (playerActive) {
            addDrawable((byte) 3, cursorX >> 8, cursorY >> 8, (byte) -1);
        }
        if (shellGameActive) {
            addDrawable((byte) 4, guardX[0] >> 8, guardY[0] >> 8, (byte) -1);
        }
        if (alarmOn) {
            // Types 7 and 5 both go to paintEffect; the param of -2 or -1 tells origin from target.
            addDrawable((byte) 7, catX >> 8, catY >> 8, (byte) -2);
            addDrawable((byte) 5, mouseX >> 8, mouseY >> 8, (byte) -1);
            for (int i = 0; i < 16; i++) {
                if (effectTimer[i] > 0) {
                    addDrawable((byte) 6, effectX[i], effectY[i], (byte) i);
                }
            }
        }
    }

    /**
     * Particle coordinates carry 14 fraction bits, and only particles in state 2 are drawn.
     */
    private static void drawOverlay(Graphics g) {
        if (alarmOn) {
            g.setClip(0, 0, screenWidth, viewHeight);
            g.setColor(10667067);
            for (int i = 0; i <= itemCount; i++) {
                if (itemType[i] == 2) {
                    int x = (itemX[i] >> 14) - cameraOffset[0] + (screenWidth >> 1);
                    int y = (itemY[i] >> 14) - cameraOffset[1] + (viewHeight >> 1);
                    g.drawLine(x, y, x, y);
                }
            }
        }
        if (cameraLowered) {
            ResourceCache.drawFrame(sliderLeftX, sliderY, 295, g);
            ResourceCache.drawFrame(sliderLeftX + ResourceCache.getFrameValue(295, 2), sliderY, 298, g);
            int x;
            for (x = sliderStartX; x < sliderStartX + sliderWidth; x += ResourceCache.getFrameValue(299, 2)) {
                ResourceCache.drawFrame(x, sliderY, 296, g);
            }
            // After the loop, x is the first step past the middle section, so the right cap starts
            // where the fill stopped.
            ResourceCache.drawFrame(x, sliderY, 298, g);
            ResourceCache.drawFrame(x + ResourceCache.getFrameValue(298, 2), sliderY, 297, g);
            ResourceCache.drawFrame(sliderLabelX, sliderLabelY, 301, g);
            int slotX = iconStartX;
            for (int i = 0; i < hunterMax; i++) {
                if (i < fullIconCount) {
                    ResourceCache.drawFrame(slotX, iconY, 299, g);
                } else {
                    ResourceCache.drawFrame(slotX, iconY, 300, g);
                }
                slotX += ResourceCache.getFrameValue(299, 2);
            }
            if (clearFlag) {
                // barTotal must be non-zero whenever clearFlag is set. The three 1-pixel
                // lines in different colours form a bevelled bar.
                int width = progressWidthFull * barValue / barTotal;
                g.setColor(8157335);
                g.fillRect(iconStartX, progressY, width, 1);
                g.setColor(4598105);
                g.fillRect(iconStartX, progressY + 1, width, 1);
                g.setColor(0);
                g.fillRect(iconStartX, progressY + 2, width, 1);
            }
        }
    }

    private static void layoutProgressBar() {
        // The bar is twice the slot row plus twice frame 301's width. For example, 5 slots of
        // width 8 and a tag of width 10 give 80 + 20 = 100.
        sliderWidth = 2 * ResourceCache.getFrameValue(299, 2) * hunterMax + 2 * ResourceCache.getFrameValue(301, 2);
        sliderY = 0;
        sliderLeftX = screenWidth / 2 - sliderWidth / 2 - ResourceCache.getFrameValue(298, 2) - ResourceCache.getFrameValue(295, 2);
        sliderStartX = screenWidth / 2 - sliderWidth / 2;
        sliderLabelX = screenWidth / 2 - sliderWidth / 2;
        sliderLabelY = 0 + sliderY;
        // The slot row is centred on the screen independently of the bar.
        iconStartX = screenWidth / 2 - hunterMax * ResourceCache.getFrameValue(299, 2) / 2;
        iconY = 0 + sliderY;
        progressWidthFull = sliderWidth / 2 + hunterMax * ResourceCache.getFrameValue(299, 2) / 2;
        progressY = iconY + ResourceCache.getFrameValue(299, 3);
    }

    private static void updateEffects(int delta) {
        // exitPending is cleared so the time-out screen 13 is shown only once.
        if (idleTicks <= 0 && exitPending) {
            exitPending = false;
            GameFlow.busy = false;
            Display.post(13, null);
        }
        if (bossAlert) {
            updateTransition(delta);
        }
        if (playerActive) {
            updateChase(delta);
        }
        if (alarmOn) {
            updateCat(delta);
        }
        if (shellGameActive) {
            updatePhases(delta);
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
            g.fillRect(x, i * rowHeight, width, rowHeight);
            g.fillRect(x, screenHeight - (i + 1) * rowHeight, width, rowHeight);
        }
        for (int i = 0; i < 8; i++) {
            int height = columnHeights[i] < 0 ? 0 : columnHeights[i] / 1000;
            int y = i % 2 == 0 ? 0 : screenHeight - height;
            g.fillRect(i * columnWidth, y, columnWidth, height);
            g.fillRect(screenWidth - (i + 1) * columnWidth, y, columnWidth, height);
        }
    }

    private static void updateTransition(int delta) {
        if (transitionOpening) {
            hudRepaints = 1;
        }
        for (int i = 0; i < 8; i++) {
            if (transitionOpening) {
                // Widths are kept in thousandths of a pixel, so a strip moves columnWidth pixels
                // per 100 ms. For example, columnWidth 22 and delta 50 give 11000, which is 11
                // pixels.
                rowWidths[i] -= delta * 1000 * columnWidth / 100;
                columnHeights[i] -= delta * 1000 * rowHeight / 100;
            } else {
                rowWidths[i] += delta * 1000 * columnWidth / 100;
                columnHeights[i] += delta * 1000 * rowHeight / 100;
            }
        }
        // Closing ends when the last row, which started furthest below zero, covers the full
        // width. Opening ends when row 0, which started widest, drops below zero.
        if (rowWidths[7] >= halfWidthGrid * 2 * 1000 && !transitionOpening || rowWidths[0] < 0 && transitionOpening) {
            bossActive = false;
            if (currentIndex != 30) {
                flags[activeSlot] = true;
            }
            if (!transitionOpening) {
                blankScreen = true;
            }
            bossAlert = false;
            // Running out of lives takes priority over a pending level: the match ends and screen
            // 12 is shown instead of loading the level.
            if (lives[0] <= 0 || lives[1] <= 0) {
                gameOverCount++;
                endMatch();
                GameFlow.busy = false;
                Display.post(12, null);
                return;
            }
            if (nextStage >= 0) {
                levelIndex = -1;
                difficulty = 0;
                enterMode(nextStage, (byte) 4);
            }
        }
    }

    /**
     * A lost level: the game-over count is saved before GameFlow reloads the save, and the level
     * is read afresh when it is played again.
     */
    private static void endMatch() {
        saveState();
        levelIndex = -1;
    }

    private static void startTransition(boolean opening) {
        // Hides every script marker.
        for (int i = 0; i < hasValue.length; i++) {
            hasValue[i] = false;
        }
        transitionOpening = opening;
        bossAlert = true;
        // Input for the current player stays blocked until updateTransition completes, which sets
        // the flag again unless currentIndex is 30.
        flags[activeSlot] = false;
        keyState = 0;
        bossActive = true;
        if (transitionOpening) {
            blankScreen = false;
            for (int i = 0; i < 8; i++) {
                // Opening starts each strip wider than the screen; row 0 gets the largest extra,
                // so it is the last to shrink below zero.
                rowWidths[i] = (2 * halfWidthGrid + halfWidthGrid / (i + 1)) * 1000;
                columnHeights[i] = (2 * halfHeightGrid + halfHeightGrid / (i + 1)) * 1000;
            }
            return;
        }
        // Row i starts at -halfWidthGrid / (9 - i), so later rows start further back and close later.
        // Row 0 keeps whatever value it already holds.
        for (int i = 1; i < 8; i++) {
            rowWidths[i] = -halfWidthGrid / (9 - i) * 1000;
            columnHeights[i] = -halfHeightGrid / (9 - i) * 1000;
        }
    }

    private static int lookUpMapTile(int tile, int x, int y) {
        // A tile of -1 skips the static-tile check. Any other tile outside speedCodes gives -1.
        if (tile >= 0) {
            int i;
            for (i = 0; i < speedCodes.length && tile != speedCodes[i]; i++) {
            }
            if (i == speedCodes.length) {
                return -1;
            }
        }
        // Portals are checked before gates, so a portal wins where both share a tile. Fields 8 and
        // 9 hold the object's x and y.
        for (int i = 0; i < count10; i++) {
            int index = type10Indexes[i] & 0xff;
            if (x == program[index][8] && y == program[index][9]) {
                return 96;
            }
        }

        for (int i = 0; i < count19; i++) {
            int index = type19Indexes[i] & 0xff;
            if (x == program[index][8] && y == program[index][9]) {
                return 115;
            }
        }

        return -1;
    }

    private static void updateMapTileFlag() {
        for (int i = 0; i < countMixed; i++) {
            int index = sharedTiles[i] & 0xff;
            // Only enabled records (value 2 of byte 4) write their mark into cellFlags.
            if ((program[index][4] & 2) != 0) {
                byte type = program[index][7];
                short tile = -1;
                switch (type) {
                    case 10:
                        tile = 96;
                        break;

                    case 12:
                        if (branchFlags[index]) {
                            tile = 99;
                        } else {
                            tile = 98;
                        }
                        break;

                    case 19:
                        if (branchFlags[index]) {
                            tile = 114;
                        } else {
                            tile = 115;
                        }
                        break;

                    case 29:
                        tile = program[index][8];
                        // A negative field 8 leaves the tile at -1.
                        if (tile >= 0) {
                            tile = pickupIcons[tile];
                        }
                        break;

                    default:
                        break;
                }
                // The map stores tile + 1, so -1 becomes 0 (no tile). Rows are indexed by field 1
                // and columns by field 0.
                cellFlags[program[index][1]][program[index][0]] = (byte) (tile + 1);
            }
        }

    }

    private static void resetLinkedTriggers(int id) {
        for (int i = 0; i < recordCount; i++) {
            // Type 20 records whose field 8 matches the id run their script with argument -1.
            if (program[i][7] == 20 && program[i][8] == id) {
                pushEntry(i, (byte) -1);
            }
        }

    }
    private static void appendOp(byte kind, int target, byte op,
                                  byte arg1, byte arg2)
    {
        byte[] buf = extraItems;
        int end = extraCount;
        int pos = 0;

        while (pos < end)
        {
            byte raw = buf[pos + 0];
            byte opKind = (byte) (raw >>> 5 & 7);
            byte opcode = (byte) (raw & 31);

            if (opcode == op)
            {
                // An entry of the opposite set/clear kind with the same op and target is deleted
                // instead of adding a new one. Both kinds are two bytes long, so shifting the tail
                // down by two removes it exactly.
                if ((buf[pos + 1] & 0xFF) == target &&
                    (opKind == 0 && kind == 1 || opKind == 1 && kind == 0))
                {
                    // Opposite kind for the same target cancels the old entry
                    int dst = pos;
                    for (int src = pos + 2; src < end; src++, dst++)
                    {
                        buf[dst] = buf[src];
                    }
                    extraCount -= 2;
                    return;
                }
                else if ((buf[pos + 1] & 0xFF) == target && kind == opKind && kind == 3)
                {
                    buf[pos + 2] = arg1;
                    return;
                }
                else if (kind == opKind && kind == 2 &&
                         buf[pos + 2] == arg1 && buf[pos + 3] == arg2)
                {
                    buf[pos + 1] = (byte) target;
                    return;
                }
                else if (opKind == kind && (buf[pos + 1] & 0xFF) == target)
                {
                    if (kind == 0 || kind == 1)
                    {
                        return;
                    }
                    else if (kind == 2)
                    {
                        if (buf[pos + 2] == arg1 && buf[pos + 3] == arg2)
                        {
                            return;
                        }
                    }
                    else if (kind == 3)
                    {
                        if (buf[pos + 2] == arg1)
                        {
                            return;
                        }
                    }
                }
            }
            // operandSizes counts every byte after the header, target included: kind 0/1 takes 1,
            // kind 3 takes 2, kind 2 takes 3.
            pos += 1 + operandSizes[opKind];
        }

        // Append new entry
        buf[end++] = (byte) (kind << 5 | op);
        buf[end++] = (byte) target;
        if (kind == 2)
        {
            buf[end++] = arg1;
            buf[end++] = arg2;
        }
        else if (kind == 3)
        {
            buf[end++] = arg1;
        }
        extraCount = end;
    }

    private static void runPending()
    {
        byte[] data = extraItems;
        int pos = 0;

        while (pos < extraCount)
        {
            byte raw = data[pos++];
            byte opKind = (byte) (raw >>> 5 & 7);
            byte opcode = (byte) (raw & 31);

            // Only entries tagged with the current index are applied. Entries are never removed
            // here, so they are replayed every time runPending runs with that index.
            if (opcode != currentIndex)
            {
                pos += operandSizes[opKind];
                continue;
            }

            // Read parameter 1
            int target1 = data[pos++] & 0xFF;
            byte arg1, arg2;

            switch (opKind)
            {
                case 0:
                case 1:
                    // op 0/1: set/clear flag bit 1 in program[target1][4]
                    if (opKind == 0)
                    {
                        program[target1][4] |= 2;
                    }
                    else
                    {
                        program[target1][4] &= -3;
                    }
                    continue;

                case 2:
                    // op 2: tile change
                    arg1 = data[pos++];
                    arg2 = data[pos++];
                    // Rows come first: arg2 is the row and arg1 the column, the same order opcode
                    // 6 uses.
                    tileMap[arg2][arg1] = (byte) target1;
                    continue;

                case 3:
                    arg1 = data[pos++];
                    pushHistory(target1, arg1);
                    continue;
            }
        }
    }

    private static void pushEntry(int prog, byte arg)
    {
        // Guard: silently ignore stack overflow
        int top = stackSize;
        // A push onto a full stack is dropped without any signal, so the called program never
        // runs.
        if (stackProgram.length == top)
        {
            return;
        }
        // Push new entry at top: prog, phase=0, ip=7, arg
        stackProgram[top] = (byte) prog;
        stackPhase[top] = (byte) 0;
        // Bytes 0 to 6 of a program are its header: 0 and 1 are coordinates, 4 holds flag bits, 5
        // and 6 are the flag and count bytes read elsewhere. Code therefore starts at index 7.
        stackPc[top] = (short) 7;
        stackArg[top] = (byte) arg;
        stackSize++;
    }

    private static void stepStack()
    {
        pendingFlag = false;
        if (stackSize == 0)
        {
            return;
        }

        short pc = stackPc[stackSize - 1];
        int prog = stackProgram[stackSize - 1] & 0xFF;
        byte phase = stackPhase[stackSize - 1];

        // Pop every entry whose program has run through all of its phases
        for (; phase >= program[prog][6];
             prog = stackProgram[stackSize - 1] & 0xFF, phase = stackPhase[stackSize - 1])
        {
            if (phase == program[prog][6])
            {
                byte flagBits = program[prog][4];
                // On normal completion, bit 1 of byte 4 is cleared unless bit 0 is set. Bit 7
                // forces the clear and also records it through appendOp, so runPending repeats it
                // the next time this index is current.
                if ((flagBits & 1) == 0 || (flagBits & -128) != 0)
                {
                    program[prog][4] &= -3;
                }
                if ((flagBits & -128) != 0)
                {
                    appendOp((byte) 1, prog, (byte) currentIndex, (byte) 0, (byte) 0);
                }
            }
            stackSize--;
            if (stackSize == 0)
            {
                return;
            }
            pc = stackPc[stackSize - 1];
        }

        // This runs only one instruction per call. The returned pc is stored only while the stack
        // is non-empty, because opcode 7 empties it.
        short result = execute(prog, pc);
        if (stackSize > 0)
        {
            stackPc[stackSize - 1] = result;
        }
    }

    private static short execute(int prog, short pc)
    {
        byte[] code = program[prog];
        short ip = (short) (pc + 1);
        byte op = code[pc];

        int n2, value;
        byte flag, v2;

        switch (op)
        {
            case 0:
            case 10:
            case 16:
            case 19:
            case 26:
                // No action here; skip the operands
                ip += argLengths[op];
                break;

            case 1: // message; a following opcode 1 sets pendingFlag
                n2 = program[prog][ip++] & 255;
                value = (program[prog][ip++] & 255) << 8 | program[prog][ip++] & 255;
                // Two bytes, big-endian. 0xFF 0xFF gives 65535, which stands for "no value" (-1).
                if (value == 65535)
                {
                    value = -1;
                }
                addMessage(n2, null, value);
                // ip now points past the three operands, so this looks at the next opcode.
                if (ip < program[prog].length && program[prog][ip] == 1)
                {
                    pendingFlag = true;
                }
                break;

            case 2:
                // The entry's argument selects which actor's lives slot receives counter.
                lives[stackArg[stackSize - 1]] = counter;
                hudRepaints = 1;
                break;

            case 3:
                v2 = program[prog][ip++];
                program[prog][4] &= -3;
                valueChanged = true;
                lastValue = v2;
                break;

            case 4: // set boolean flags
                v2 = program[prog][ip++];
                byte v3 = program[prog][ip++];
                if (v2 == 0)
                {
                    flags[v3] = false;
                }
                else
                {
                    flags[v3] = true;
                }
                keyState = 0;
                break;

            case 5:
                v2 = program[prog][ip++];
                v3 = program[prog][ip++];
                byte v4 = program[prog][ip++];
                keyState = 0;
                // The pair (5, 1) only marks swapRequested and leaves the actor's kinds unchanged.
                if (v2 == 5 && v3 == 1)
                {
                    swapRequested = true;
                }
                else
                {
                    scriptDir[v4] = v2;
                    scriptSteps[v4] = v3;
                    if (v2 >= 5 || v3 > 0)
                    {
                        if (v2 == 5)
                        {
                            if (v3 == 0)
                            {
                                actionRequested[v4] = true;
                            }
                            hudRepaints = 1;
                        }
                        else
                        {
                            scripted[v4] = true;
                        }
                    }
                    else
                    {
                        dirIndex[v4] = v2;
                        // A negative guardIndex means the unit holds no piece.
                        if (guardIndex[v4] >= 0
                            && (alertMap[6][guardIndex[v4]] == 0
                                || alertMap[6][guardIndex[v4]] == 4))
                        {
                            alertMap[7][guardIndex[v4]] = 1;
                            piecesChanged = true;
                            alertMap[4][guardIndex[v4]] = v2;
                        }
                    }
                }
                break;

            case 6: // set tile/cell at (x,y)
                v2 = program[prog][ip++];
                v3 = program[prog][ip++];
                v4 = program[prog][ip++];
                byte v5 = program[prog][ip++];
                // Bit 7 asks for the change to be recorded under index v4 & 63. That mask also
                // drops bit 6, so a recorded change always lands in tileMap, which is what
                // runPending replays.
                if ((v4 & -128) != 0)
                {
                    v4 = (byte) (v4 & 63);
                    appendOp((byte) 2, v5, v4, v2, v3);
                }
                if ((v4 & 64) == 0)
                {
                    tileMap[v3][v2] = (byte) v5;
                }
                else
                {
                    cellFlags[v3][v2] = (byte) v5;
                }
                addMarker(v2, v3);
                break;

            case 7: // clear the whole stack
                // The operand is read without advancing ip. The return value is unused because the
                // stack is emptied.
                v2 = program[prog][ip];
                if (v2 == 0)
                {
                    pendingAction = 0;
                    Game.fieldActive = true;
                    addMessage(72, null, -1);
                }
                stackSize = 0;
                return 0;

            case 8:
                lastKeyCode = program[prog][ip++];
                resetFlag = false;
                lastSequenceKey = currentIndex;
                prevY = 0;
                lastSelected = -1;
                enterMode(32, (byte) 3);
                break;

            case 9:
                v2 = program[prog][ip++];
                v3 = program[prog][ip++];
                v4 = program[prog][ip++];
                v5 = program[prog][ip++];
                spawnMonster(v2, v3, v4, v5);
                break;

            case 11:
                v2 = program[prog][ip++];
                // Bit 7 of the second operand ORed with currentIndex. When bit 7 is set, the
                // history push is also recorded under the current index and replayed by
                // runPending.
                v4 = (byte) ((flag = (byte) (program[prog][ip++] & 128)) | currentIndex);
                v5 = program[prog][ip++];
                if ((v4 & 128) != 0)
                {
                    appendOp((byte) 3, v2, (byte) (v4 & 127), v5, (byte) 0);
                }
                pushHistory(v2, v5);
                break;

            case 12: // swap the operand with alertMap[2][v2]; branchFlags records whether it was positive
                v2 = program[prog][ip++];
                // The second operand is read without advancing ip and is overwritten by
                // alertMap[2][v2]. The program bytes change, so the next run sees the swapped
                // value, and ip += 2 then skips it and the byte after it.
                v3 = program[prog][ip];
                program[prog][ip] = alertMap[2][v2];
                pushHistory(v2, v3);
                addMarker(program[prog][0], program[prog][1]);
                if (v3 > 0)
                {
                    branchFlags[prog] = true;
                }
                else
                {
                    branchFlags[prog] = false;
                }
                ip += 2;
                break;

            case 13: // set flag bit 1 of program n2
                n2 = program[prog][ip++] & 255;
                // Same encoding as opcode 11: bit 7 records the set so it is repeated when this
                // index is current again.
                v4 = (byte) ((flag = (byte) (program[prog][ip++] & 128))
                             | currentIndex);
                if ((v4 & 128) != 0)
                {
                    appendOp((byte) 0, n2, (byte) (v4 & 127), (byte) 0, (byte) 0);
                }
                program[n2][4] |= 2;
                break;

            case 14: // clear flag bit 1 of program n2
                n2 = program[prog][ip++] & 255;
                v4 = (byte) ((flag = (byte) (program[prog][ip++] & 128))
                             | currentIndex);
                if ((v4 & 128) != 0)
                {
                    appendOp((byte) 1, n2, (byte) (v4 & 127), (byte) 0, (byte) 0);
                }
                program[n2][4] &= -3;
                break;

            case 15: // call another program: push it onto the stack
                v2 = program[prog][ip++];
                // The caller's resume pc and phase are saved here because the returned 7 is
                // written to the new top entry, not to the caller.
                stackPc[stackSize - 1] = ip;
                stackPhase[stackSize - 1]++;
                // The callee receives 0 when bit 0 of its byte 5 is set and 1 otherwise. Opcode 2
                // uses that value to index lives.
                byte callArg = (program[v2][5] & 1) != 0 ? (byte) 0 : (byte) 1;
                pushEntry(v2, callArg);
                return 7;

            case 17:
                if (difficulty == 1 && lastDrawTicks >= 0)
                {
                    // A pending resume is consumed once. Without one, the level ends.
                    difficulty = 0;
                    enterMode(lastDrawTicks, (byte) 1);
                    break;
                }
                endLevel(33);
                break;

            case 18:
                v2 = program[prog][ip++];
                v3 = program[prog][ip++];
                // The operand length depends on v2: 0 reads nothing more, 1 reads three bytes, any
                // other value reads one.
                hasValue[v3] = true;
                if (v2 == 0)
                {
                    hasValue[v3] = false;
                }
                else if (v2 == 1)
                {
                    valueColumns[v3] = program[prog][ip++];
                    valueRows[v3] = program[prog][ip++];
                    valueKinds[v3] = program[prog][ip++];
                    keyPressedFlags[v3] = false;
                }
                else
                {
                    valueColumns[v3] = program[prog][ip++];
                    keyPressedFlags[v3] = true;
                }
                break;

            case 20: // sub-command chosen by the operand
                switch (program[prog][ip++])
                {
                    case 3:
                        startTransition(false);
                        break;

                    case 1:
                        resetPlayer(program[prog][0], program[prog][1]);
                        break;

                    case 0:
                        lastKeyCode = 8;
                        resetFlag = false;
                        prevY = 0;
                        lastSelected = -1;
                        enterMode(32, (byte) 3);
                        break;

                    case 6:
                        resetCat(program[prog][0], program[prog][1]);
                        break;

                    case 7:
                        startShellGame(program[prog][0], program[prog][1]);
                        break;

                    case 10:
                        startTransition(true);
                        break;

                    case 11:
                        placeChaser(program[prog][0], program[prog][1]);
                        break;
                }
                break;

            case 21:
                flag = program[prog][ip++];
                if (flag == 0)
                {
                    keysLocked = false;
                }
                else
                {
                    keysLocked = true;
                }
                break;

            case 22: // set boolean flag (signed index)
                v2 = program[prog][ip++];
                // Any negative operand becomes setFlag(-1, false).
                if (v2 < 0)
                {
                    setFlag(-1, false);
                }
                else
                {
                    setFlag(v2, true);
                }
                break;

            case 23:
                aiSubState = program[prog][ip++];
                break;

            case 24:
                cameraFocus = program[prog][ip++];
                focusX = program[prog][ip++];
                focusY = program[prog][ip++];
                break;

            case 25:
                flag = program[prog][ip++];
                if (flag == 0)
                {
                    barsClosing = false;
                }
                else
                {
                    barsClosing = true;
                }
                break;

            case 27: // add menu list item
                n2 = program[prog][ip++] & 255;
                value = (program[prog][ip++] & 255) << 8 | program[prog][ip++] & 255;
                if (value == 65535)
                {
                    value = -1;
                }
                MenuItem[] items = new MenuItem[3];
                String text1 = ResourceCache.getString(n2);
                if (value >= 0)
                {
                    items[0] = new MenuItem(text1, ScreenBase.screenWidth - 16, 2,
                                       value);
                }
                else
                {
                    items[0] = new MenuItem(text1, ScreenBase.screenWidth - 16, 2);
                }
                String text2 = ResourceCache.getString(program[prog][ip++] & 255);
                items[1] = new MenuItem(text2, ScreenBase.screenWidth - 16, 2);
                String text3 = ResourceCache.getString(program[prog][ip++] & 255);
                items[2] = new MenuItem(text3, ScreenBase.screenWidth - 16, 2);
                slotsA[idleTicks] = items;
                // Each slot takes two bytes in itemTable; slot 3 uses bytes 6 and 7.
                itemTable[idleTicks << 1] = program[prog][ip++];
                itemTable[(idleTicks << 1) + 1] = program[prog][ip++];
                itemKinds[idleTicks] = stackArg[stackSize - 1];
                // The count stops at the last slot, so further additions overwrite that slot.
                if (idleTicks < slotsA.length - 1)
                {
                    idleTicks++;
                }
                break;

            case 28: // random check against the operand; on failure the phase jumps to 100
            {
                byte prob = program[prog][ip++];
                // The shift makes the roll non-negative, and % 101 gives 0 to 100, so the check
                // passes when roll <= prob. For example, prob 100 always passes and a negative
                // prob never does.
                int roll = Game.nextRandom() >>> 1;
                if (roll % 101 > (int) prob)
                {
                    // A failed check returns early without the usual phase increment. That puts
                    // the phase past any count below 100, and stepStack then pops the entry.
                    stackPhase[stackSize - 1] = (byte) 100;
                    return ip;
                }
                break;
            }

            case 29: // pickup by kind; the operand is then cleared to -1
            {
                byte dialogueId = program[prog][ip];
                n2 = -1;
                switch (dialogueId)
                {
                    case 0:
                        countC++;
                        n2 = 101;
                        break;

                    case 1:
                        countB++;
                        n2 = 81;
                        // & -33 clears bit 5 (0x20) of this index's flags2 entry.
                        flags2[currentIndex] = (byte) (flags2[currentIndex] & -33);
                        break;

                    case 2:
                        difficulty3 = (byte) 1;
                        n2 = 75;
                        break;

                    case 3:
                        subState = (byte) 1;
                        n2 = 75;
                        break;

                    case 4:
                        subStep = (byte) 1;
                        n2 = 75;
                        break;
                }
                if (n2 == 75)
                {
                    countA++;
                    // Kinds 2, 3 and 4 share message 75 and clear bit 6 (0x40).
                    flags2[currentIndex] = (byte) (flags2[currentIndex] & -65);
                }
                if (n2 >= 0)
                {
                    // pickupIcons is read only for kinds 0 to 4, so it needs at least five entries.
                    addMessage(n2, null, pickupIcons[dialogueId]);
                }
                // The operand is set to -1 so the pickup fires only once. On later runs no case
                // matches and no message is shown, but the tile flags are still refreshed.
                program[prog][ip++] = -1;
                updateMapTileFlag();
                addMarker(program[prog][0], program[prog][1]);
                break;
            }

            case 30: // add menu item
                n2 = program[prog][ip++] & 255;
                value = (program[prog][ip++] & 255) << 8 | program[prog][ip++] & 255;
                // Unlike opcodes 1 and 27, 0xFFFF is not turned into -1 here and stays 65535.
                bonusTimer = value;
                currentItem = new MenuItem(ResourceCache.getString(n2),
                                           ScreenBase.screenWidth - 16, 2);
                break;

            case 31:
                flashArmed = true;
                flashDelay = 2000 + (Game.nextRandom() % 1000);
                break;

            case 32: // toggle visibility
                v2 = program[prog][ip++];
                // 0 and 1 hide actor 0 or 1, 2 and 3 show them again, and other values do nothing.
                if (v2 == 0)
                {
                    visible[0] = false;
                }
                else if (v2 == 1)
                {
                    visible[1] = false;
                }
                else if (v2 == 2)
                {
                    visible[0] = true;
                }
                else if (v2 == 3)
                {
                    visible[1] = true;
                }
                break;

            // An unknown opcode consumes no operand bytes, only the opcode byte itself.
            default:
                break;
        }

        // Normal instructions count as one phase step. Opcodes 7, 15 and a failed 28 return before
        // this point.
        stackPhase[stackSize - 1]++;
        return ip;
    }
// Level trigger records, rating statistics, marker drawing and the scrollable menu panel.
     /**
      * Parses a count byte and then that many variable-length records, returning the offset just
      * past the last one. Each record has 6 header bytes, an entry count at byte 6, and then
      * entries of one code byte plus entrySize() argument bytes. Byte 7, the first entry's code,
      * serves everywhere as the record type.
      */
     private static int readRecords(byte[] rawData, int offset) {
        int rec;
        // The count is read unsigned, so up to 255 records fit; the index lists store indexes as
        // bytes and mask them back with 0xff.
        recordCount = rec = rawData[offset++] & 0xff;
         program = new byte  [     rec][];
         branchFlags = new boolean[rec];
        for (int i = 0; i < rec; i++) {
            int len = 6;
            byte count;
            len++;
            count = rawData[offset + 6];
            for (int e = 0; e < count; e++) {
                len += 1 + entrySize(rawData, offset + len);
            }
            program[i] = new byte[len];
            for (int l = 0; l < len; l++) {
                program[i][l] = rawData[offset + l];
            }
            branchFlags[i] = false;
            // A type-12 record starts with its trigger state taken from alertMap row 2, at the
            // slot named by byte 8.
            if (program[i][7] == 12) {
            byte X;
                if ((X = alertMap[2][program[i][8]]) > 0) {
                    branchFlags[i] = true;
                } else {
                    branchFlags[i] = false;
                }
            }
            offset += len;
        }
        return offset;
    }
    /**
     * Counts first, then fills, so both passes must test exactly the same type conditions or the
     * fill overruns its array. One record can land in two lists: types 10 and 19 also go into
     * sharedTiles. A list with no members stays null, and callers only loop up to the matching
     * count.
     */
    private static void buildIndexLists() {
         int x = 0, y = 0, z1 = 0, z2 = 0;
        byte type;
        for (int i = 0; i < recordCount; i++) {
            if ((type = program[i][7]) == 16) {
                x++;
            }
            if (type == 10 || type == 26) {
                y++;
            }
            if (type == 19) {
                z1++;
            }
            if (type == 12 || type == 29 || type == 10 || type == 19) {
                z2++;
            }
        }
        count16 = x;
        count10 = y; count19 = z1; countMixed = z2;
        type16Indexes = type10Indexes = type19Indexes = sharedTiles = null;
        if (x > 0) {
            type16Indexes = new byte[x];
        }
        if (y > 0) {
            type10Indexes = new byte[y];
        }
        if (z1 > 0) {
            type19Indexes = new byte[z1];
        }
        if (z2 > 0) {
            sharedTiles = new byte[z2];
        }
        int ex = 0, ey = 0, ez1 = 0, ez2 = 0;
        for (int i = 0; i < recordCount; i++) {
            if ((type = program[i][7]) == 16) {
                type16Indexes[ex++] = (byte) i;
            }
            if (type == 10 || type == 26) {
                type10Indexes[ey++] = (byte) i;
            }
            if (type == 19) {
                type19Indexes[ez1++] = (byte) i;
            }
            if (type == 12 || type == 29 || type == 10 || type == 19) {
                sharedTiles[ez2++] = (byte) i;
            }
        }
    }
    /**
     * Returns the number of argument bytes after code p[i]. A non-negative argLengths entry is a
     * fixed size. Code 18 takes its size from its first argument byte: 0 gives 2, 1 gives 5,
     * anything else gives 3.
     */
    private static int entrySize(byte[]p, int i)
    {
        byte code, size;
        code = p[i++];
        if ((size = argLengths[code]) >= 0)
        {        
            return size;
        }
        if (code == 18)
        {        
            if (p[i] == 0)
            {        
                size = 2;
            }
            else if (p[i] == 1)
            {
                size = 5;
            }
            else
            {
                size = 3;
            }
        }        
        return size;
    }

    /**
     * Counts down every enabled type-16 record by x. Bit value 2 of byte 4 is the enabled flag
     * tested by every scan here. Bytes 10-11 hold a big-endian remaining count and bytes 8-9 its
     * reload value; a count of 0 or less means the timer is idle. Example: 0x01 0x05 is 261, and x
     * = 50 leaves 211, stored as 0x00 0xD3.
     */
    private static void advanceTimers(int x) 
    {
     int j, q1;
    
        int r;
        byte type;
        for (int i = 0; i < count16; i++) 
        {
            r = type16Indexes[i] & 0xff;
            if (((type = program[r][4]) & 2) == 0) {
                continue;
            }
            byte p[] = program[r];
            j = 0;
            if ((j = ((p[10] & 0xff) << 8) | (p[11] & 0xff)) <= 0) {
                continue;
            }
            q1 = (j -= x);
            p[10] = (byte) ((q1 >> 8) & 0xff);
            p[11] = (byte) (q1 & 0xff);
            if (j <= 0) {
                // The byte is sign-extended, so the high mask is nonzero exactly when bit 7 is
                // set. With bit 0 clear or bit 7 set, the timer fires once and is disabled;
                // otherwise it reloads and keeps running.
                if ((type & 1) == 0  || (type & 0b11111111_10000000) != 0) {
                    program[r][4] &= ~2;
                }
                pushEntry(r, (byte) -1);
                p[10] = p[8];
                p[11] = p[9];
            }
        }
    }
    
    /**
     * Edge-triggered: a type-19 record acts only when getExtra at its origin switches between zero
     * and nonzero relative to branchFlags. Flags start false, so a nonzero value on the first pass
     * fires once.
     */
    private static void updateGates()
    {
        int extra;
        int r;
        byte mapX, mapY;
        int code;
        for (int i = 0; i < count19; i++)
        {
            r = type19Indexes[i] & 0xff;
            if ((program[r][4] & 2) == 0)
            {
                continue;
            }
            if ((extra = getExtra(program[r][0], program[r][1])) > 0 && branchFlags[r] || (extra == 0 && !branchFlags[r]))
            {
                continue;
            }
            if (extra == 0)
            {
                branchFlags[r] = false;
            }
            else
            {
                branchFlags[r] = true;
            }
            mapX = program[r][8];
            mapY = program[r][9];
            // Byte 10 picks the tile pair: 0 gives 117/118 and nonzero gives 120/119, with the
            // second tile of each pair used for a nonzero extra.
            if (program[r][10] == 0)
            {
                code = (extra == 0 ? 117 : 118);
            }
            else
            {
                code = (extra == 0 ? 120 : 119);
            }
            tileMap[mapY][mapX] = (byte) code;
            // Both the watched cell and the changed cell are queued.
            addMarker(program[r][0], program[r][1]);
            addMarker(mapX, mapY);
            pushEntry(r, (byte) -1);
        }
    }

    /**
     * Handles kind 10 and kind 26 records over the w by h rectangle in bytes 0-3. Kind 10 is held
     * down by tiles 8 and up, found slots, alert slots whose row-6 value isn't 1, entities with
     * state 0, or an object on the target cell. Kind 26 is held only by a guard home inside the
     * rectangle. Each change of state is acted on once, guarded by branchFlags.
     */
    private static void updatePressurePlates()
    {
        boolean occupied;
        int tile;
        byte mapX, mapY;
        int mx, my, w, h;
        int r;
        byte kind;
        byte match;
        int guard;
        for (int i = 0; i < count10; i++)
        {
            r = type10Indexes[i] & 0xff;
            if ((program[r][4] & 2) == 0)
            {
                continue;
            }
            byte p[] = program[r];
            mapX = p[0];
            mapY = p[1];
            w = p[2];
            h = p[3];
            kind = p[7];
            occupied = false;
            if (kind == 10) 
            {
                for (my = mapY; my < mapY + h; my++) 
                {
                    for (mx = mapX; mx < mapX + w; mx++) 
                    {
                        if (mx < 0 || my < 0 || mx >= mapWidth || my >= mapHeight) 
                        {
                            continue;
                        }
                        if (getTileId(mx, my) >= 8) {
                            occupied = true;
                        }
                        if (findSlot(mx, my) >= 0) {
                            occupied = true;
                        }
                    }
                }
                for (int dynamicSlot = 0; dynamicSlot < pieceCount; dynamicSlot++) 
                {
                    if (alertMap[6][dynamicSlot] != 1) 
                    {
                        mx = alertMap[1][dynamicSlot];
                        my = alertMap[0][dynamicSlot];
                        if (mx >= mapX && my >= mapY && mx <= mapX + w - 1 && my <= mapY + h - 1) 
                        {
                            occupied = true;
                        }
                    }
                }
                for (int entity = 0; entity < cellCount; entity++) 
                {
                    if (entityStates[entity] == 0) 
                    {
                        // Positions are pixels times 256, and a cell is 24 pixels. Example: 15360
                        // / 24 = 640, and 640 >> 8 gives cell 2.
                        mx = (cameraXs[entity] / 24) >> 8;
                        my = (cameraYs[entity] / 24) >> 8;
                        if (mx >= mapX && my >= mapY && mx <= mapX + w - 1 && my <= mapY + h - 1) 
                        {
                            occupied = true;
                        }
                    }
                }
            }
            guard = -1;
            for (byte g = 0; g < 2; g++) 
            {
                if (guardHomeX[g] >= mapX && guardHomeY[g] >= mapY && guardHomeX[g] <= mapX + w - 1 && guardHomeY[g] <= mapY + h - 1) 
                {
                    occupied = true;
                    // The last guard found is passed to pushEntry, or -1 when there is none.
                    guard = g;
                }
            }
            mx = p[8];
            my = p[9];
            if (kind == 10 && !occupied) 
            {
                // An object on the target cell counts unless it is one of the guards' own.
                if ((match = findPiece(mx, my, -1)) >= 0 && guardIndex[0] != match && guardIndex[1] != match) 
                {
                    occupied = true;
                }
                if (findSlot(mx, my) >= 0) 
                {
                    occupied = true;
                }
            }            
            if (occupied == true) 
            {
                if (branchFlags[r]) 
                {
                    continue;
                }
                branchFlags[r] = true;
                pushEntry(r, (byte) guard);
                if (kind == 10) 
                {
                    // Byte 10 is overwritten with the target tile so the release branch can put it
                    // back. The press swaps 117 to 118 and 120 to 119, and clears any other tile.
                    tile = tileMap[my][mx] & 0xff;
                    p[10] = (byte) tile;
                    if (tile == 117) 
                    {
                        tile = 118;
                    }
                    else if (tile == 120) 
                    {
                        tile = 119;
                    }
                    else 
                    {
                        tile = 0;
                    }
                    tileMap[my][mx] = (byte) tile;
                }
                else 
                {
                    // For kind 26, byte 10 is never rewritten and keeps selecting 119 or 120.
                    if (p[10] == 0) 
                    {
                        cellFlags[my][mx] = 119;
                    }
                    else 
                    {
                        cellFlags[my][mx] = 120;
                    }
                    if (endState == 0) 
                    {
                        checkVictory();
                    }
                }
            }
            else 
            {
                if (!branchFlags[r]) 
                {
                    continue;
                }
                branchFlags[r] = false;
                if (kind == 10) 
                {
                    tileMap[my][mx] = p[10];
                    // A guard whose home is the restored cell is reset.
                    for (int k = 0; k < 2; k++) 
                    {
                        if (guardHomeX[k] == mx && guardHomeY[k] == my) 
                        {
                            markerStates[k] = resetValue;
                            lives[k] = 0;
                            hudRepaints = 1;
                        }
                    }
                }
                else 
                {
                    cellFlags[my][mx] = 0;
                }
            }
            addMarker(mx, my);
        }
    }
    /**
     * Ends the level only when every enabled kind-26 record is pressed; enabled kind-10 records
     * don't block it.
     */
    private static void checkVictory() {
        int r;
        byte type;
        for (int j = 0; j < count10; j++) {
            r = type10Indexes[j] & 0xff;
            if (((type = program[r][4]) & 2) == 0) {
                continue;
            }
            if ((type = program[r][7]) != 10 && !branchFlags[r]) {
                return;
            }
        }
        endLevel(33);
    }
    /**
     * Pushes every enabled record whose rectangle holds (mx, my) and returns whether any matched.
     * Types 10, 19 and 16 are skipped because their own updates drive them. A kind below 0 accepts
     * any other type. op 1 needs bit 6 of byte 4; any other op needs bit 0 of byte 5. prop is
     * 1-based into directionMasks, and 0 or less skips that test.
     */
    private static boolean triggerArea(int mx, int my, int prop, int op, int kind) 
    {
        boolean triggered;
        int x1, y1, w, h;
        byte q;
        int r;
        byte flags, kind2;
        triggered = false;
        for (r = 0; r < recordCount; r++) 
        {
            if (((flags = program[r][4]) & 2) == 0) 
            {
                continue;
            }
            if ((kind2 = program[r][7]) == 10 || kind2 == 19 || kind2 == 16 || (kind >= 0 && kind != kind2)) 
            {
                continue;
            }
            if (op == 1) 
            {
                if ((flags & 0b100_0000) == 0) 
                {
                    continue;
                }
            }
            else 
            {
                if (((q = program[r][5]) & 1) == 0) 
                {
                    continue;
                }
            }
            x1 = program[r][0];
            y1 = program[r][1];
            w = program[r][2];
            h = program[r][3];
            if (mx < x1 || my < y1 || mx > x1 + w - 1 || my > y1 + h - 1) 
            {
                continue;
            }
            if (prop > 0 && (flags & directionMasks[prop - 1]) == 0) 
            {
                continue;
            }

            pushEntry(r, (byte) op); 
            triggered = true;
        }
        return triggered;
    }
    private static void showTimeStats() 
    {
        int rating = averageRating();
        // mins holds the seconds left within the hour. Example: 3725000 ms is 3725 s, which gives
        // 1 h and 125 s, then 2 m and 5 s.
        int secs = elapsedMillis / 1000;
        int hours = secs / 60 / 60;
        int mins = secs - hours * 60 * 60;
        int time = mins / 60;

                String[] args = {
            ratingNames[rating],
            ResourceCache.getString (columnCodes[rating]),
            new StringBuffer().append(hours).append("h ").append(time).append("m ").append(mins - time * 60).append("s").toString(),
            new StringBuffer().append("").append(gameOverCount).toString(),
            new StringBuffer().append("").append(bonusCount).toString(),
        };
        addMessage(84, args, -1);
        addMessage(97, null, -1);
        // Lower ratings add more lines: 0 adds all five and 5 adds none. The rating runs from 0 to
        // 5, so ratingNames and columnCodes need six entries.
        if (rating < 5) {
            addMessage(93, null, -1);
        }
        if (rating < 4) {
            addMessage(94, null, -1);
        }
        if (rating < 3) {
            addMessage(91, null, -1);
        }
        if (rating < 2) {
            addMessage(92, null, -1);
        }
        if (rating < 1) {
            addMessage(95, null, -1);
        }
    }

    /**
     * Maps an item to its time slot through itemIndexMap, then rates it from 0 (under the cost) up
     * to 5, in steps of a tenth of the cost. Example: cost 100 and time 125 give 1 + 25 / 10 = 3.
     * Costs below 10, the -1 entries, give 5.
     */
    private  static int ratingFor  (int itemNo) 
    {
    int time, brackets;
        time = itemTimes[itemIndexMap[itemNo]];

        if ((brackets = itemCosts[itemNo]) < 10) {
            return 5;
        }
        if (time < brackets) {
            return 0;
        }
        if ((time = 1 + (time - brackets) / (brackets / 10)) > 5) {
            time = 5;
        }
        return time;
    }
   /**
    * Rounded mean over items with a non-negative cost. The table has 11 such items, so the divisor
    * is not 0. Example: a sum of 27 gives (27 + 5) / 11 = 2.
    */
   private  static int averageRating() 
    {
    int rating20;
        rating20 = 0;
        int itemCount = 0;
        for (int i = 0; i < itemIndexMap.length; i++) {
            if (itemCosts[i] < 0) {
                continue;
            }
            rating20 += ratingFor(i);
            itemCount++;
        }
        rating20  = (rating20 + (itemCount >> 1)) / itemCount;
        if (rating20 > 5) {
            rating20 = 5;
        }
        return rating20 ;
    }
      /**
       * The world pass (overlay false) draws markers not flagged in keyPressedFlags at their cell,
       * clipped to the view. The overlay pass draws only flagged markers, at one of four fixed bar
       * positions chosen by valueColumns, pointing up and clipped to the whole screen.
       */
      private static void drawMarkers(Graphics gr, boolean overlay) {
        int x, y, dir;
        boolean item;
        for (int i = 0; i < hasValue.length; i++) {
            if (hasValue[i] == false) {
                continue;
            }
            if (keyPressedFlags[i] || overlay) {
                if (keyPressedFlags[i] && overlay) {
                    hudRepaints = 1;
                    item = true;
                    if (valueColumns[i] == 0) {
                        x = barRightX;
                        y = viewHeight;
                    }
                    else if (valueColumns[i] == 1) {
                        x = barLeftX + 2 * ResourceCache.getFrameValue(332, 2);
                        y = viewHeight;
                    }
                    else if (valueColumns[i] == 2) {
                        x = labelX2;
                        y = viewHeight;
                    }
                    else {
                        x = labelX1;
                        y = viewHeight;
                    }
                    dir = 2;
                    gr.setClip(0, 0, ScreenBase.screenWidth, ScreenBase.screenHeight);
                }
                else {
                    continue;
                }
            } else {
                x = valueColumns[i] * 24 - 12 - cameraOffset[0]  + (ScreenBase.screenWidth >> 1);
                y = valueRows[i] * 24 - 12 - cameraOffset[1] + (viewHeight  >> 1);
                dir = valueKinds[i];
                item = false;
                gr.setClip(0, 0, ScreenBase.screenWidth, viewHeight);
            }
            int n;
            // A triangle wave 0..10..1 over 20 steps of 50 ticks each; n = 15 folds to 5.
            n = elapsedTicks * 1 / 50 % 20;
            if (n > 10) {
                n = 10 - (n - 10);
            }
            int ax = 0, dy = 0;
            // dir is 1-based into markerSprites: 1 moves left, 3 right, 2 up, 4 down.
            if (dir == 3) {
                ax = 1;
            }
            else if (dir == 1) { 
                ax = -1;
            }
            else if (dir == 4) {
                dy = 1;
            }
            else if (dir == 2) {
                dy = -1;
            }
            x += ax * n;
            y += dy * n;
            if (item == false) {
                ResourceCache.drawFrame(x, y, markerSprites[dir - 1], gr);
            } else {
                drawSprite(x, y, markerSprites[dir - 1], gr);
            }
        }
    }

        /**
         * Content height is the item heights plus 2 px gaps, minus the trailing gap. len is
         * clamped so len + 8 fits between two margins of a font height plus 4; with a 320 px
         * screen and a 16 px font, that limit is 272.
         */
        private static  void openMenu(MenuItem[] items, int len) {
        int width = 0, height = 0;
        for (int i = 0; i < items.length; i++) {
            if (width < items[i].width) {
                width = items[i].width;
            }
            height += items[i].height + 2;
        }
        height -= 2;
        Font f = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        int margin = f.getHeight() + 4;
        if (len + 8 > ScreenBase.screenHeight - (margin * 2)) {
            len = ScreenBase.screenHeight - (margin * 2) - 8;
        }
        menuItems = items;
        menuHeight = len;
        menuWidth = width;
        contentTop = 0;
        viewportHeight = len;
        int arrowUp = ResourceCache.getFrameValue(213, 3) + 2;
        int arrowDn = ResourceCache.getFrameValue(214, 3) + 2;
        // Only a list taller than the panel reserves room for the arrow frames and scrolls.
        if (height > viewportHeight) {
            contentTop += arrowUp;
            viewportHeight -= arrowUp + arrowDn;
            maxScroll = height - viewportHeight;
        }
        else {
            maxScroll = 0;
        }
        scrollOffset = 0;
         GameFlow.updateMenu ();
        idle = false;
        hudRepaints = 1;
    }
    /**
     * Steps 20 pixels, clamped to 0..maxScroll.
     */
    public final void scrollDown() {
        scrollOffset += 20;
        if (scrollOffset > maxScroll) {
            scrollOffset = maxScroll;
        }
    }

     public final void scrollUp() {
        scrollOffset -= 20;
        if (scrollOffset < 0) {
            scrollOffset = 0;
        }
    }
    
        /**
         * The bgPass call draws only item text; arrows, the highlight and icon frames are left to
         * the second pass. Row spacing of height + 2 must match openMenu's total, or maxScroll is
         * off.
         */
        private static void drawItems(Graphics gr, int originX, int originY, boolean bgPass) {
        gr.setClip(originX - 1, originY, menuWidth + 2, menuHeight);
        if (bgPass == false && maxScroll > 0) {
            if (scrollOffset > 0) {
                ResourceCache.drawFrame(
                    originX + (menuWidth  >> 1) + ResourceCache.getFrameValue(213, 4) - (ResourceCache.getFrameValue(213, 2) >> 1),
                    originY + ResourceCache.getFrameValue(213, 5),
                    213, gr);
            }
            if (scrollOffset < maxScroll) {
                ResourceCache.drawFrame(
                    originX + (menuWidth  >> 1) + ResourceCache.getFrameValue(214, 4) - (ResourceCache.getFrameValue(214, 2) >> 1),
                    originY + menuHeight - ResourceCache.getFrameValue(214, 5) - ResourceCache.getFrameValue(214, 3),
                    214, gr);
            }
        }
        gr.setClip(originX - 1, originY + contentTop, menuWidth + 2, viewportHeight + 1);
        int rowY = originY + contentTop + 1;
        for (int i = 0, l, t, stickW, stickH, x, iconX, iconY, c; i < menuItems.length; i++) {
            MenuItem mi = menuItems[i];
            if ((mi.flags & 2) != 0) {
                x = originX + (menuWidth - mi.width >> 1);
            } else {
                x = originX;
            }
            // Item 0 keeps the caller's colour. Item i is highlighted when messageScroll equals i
            // - 1.
            if (bgPass == false && i > 0) {
                if (i - 1 == messageScroll) {
                    ResourceCache.drawFrame(x, rowY - scrollOffset + 1 + (mi.height >> 1), 399, gr);
                    c = 16777215;
                }
                else {
                    c = 0x808080;
                }
                gr.setColor(c);
            }
            stickW = stickH = iconX = iconY = c = 0;
            if (bgPass == false && mi.icons != null) {
                c = gr.getColor();
                short[] item = ResourceCache.frames[mi.icons[0]];
                l = item[4];
                t = item[5];
                stickW = item[2];
                stickH = item[3];
                iconX = x + mi.iconX - l;
                iconY = rowY - scrollOffset + mi.iconY - t - 1;
                gr.setColor(0);
                // The icon area is cleared to black before the item draws, so the frame drawn
                // afterwards sits on a clean box.
                gr.setClip(iconX - 1, iconY - 1, stickW + 4, stickH + 5);
                gr.fillRect(iconX - 1, iconY - 1, stickW + 4, stickH + 5);
                gr.setColor(c);
                gr.setClip(originX - 1, originY + contentTop, menuWidth + 2, viewportHeight + 1);
            }
            mi.draw(gr, x, rowY - scrollOffset);
            if (bgPass == false && mi.icons != null) {
                iconX--;
                stickW += 2;
                int clipY = iconY;
                int clipH = stickH;
                int limit;
                // keep the frame from drawing above the list area
                if ((limit = originY + contentTop - 2) > clipY) {
                    clipH -= limit - clipY;
                    clipY = limit;
                }
                if (clipY > 0) {
                    gr.setClip(iconX - 2, clipY - 2, stickW + 4, clipH + 1 + 4);
                    short stepX = ResourceCache.frames[395][2];
                    short stepY = ResourceCache.frames[398][3];
                    for (int j = 0; j < stickW; j += stepX) {
                        ResourceCache.drawFrame(iconX + j, iconY, 395, gr);
                    }
                    for (int j = 0; j < stickH; j += stepY) {
                        ResourceCache.drawFrame(iconX, iconY + j, 397, gr);
                    }
                    for (int j = 0; j < stickW; j += stepX) {
                        ResourceCache.drawFrame(iconX + j, iconY + stickH + 2, 396, gr);
                    }
                    for (int j = 0; j < stickH; j += stepY) {
                        ResourceCache.drawFrame(iconX + stickW, iconY + j, 398, gr);
                    }
                    gr.setClip(originX - 1, originY + contentTop, menuWidth + 2, viewportHeight + 1);
                }
                gr.setColor(c);
            }
            rowY += mi.height + 2;
        }
    }
/**
 * Outside mode 3, the items are first drawn in black at the four diagonal one-pixel offsets, then
 * in white on top, which gives an outline. Mode 1 centres on the view area, mode 3 with a
 * selection sits at y 76, and anything else centres on the screen.
 */
private static void drawPopup(Graphics gr) {
        int originX = (ScreenBase.screenWidth - menuWidth  >> 1) - 2 * 2, originY;
        if (mode == 1) {
            originY = (viewHeight - menuHeight >> 1) - 2 * 2;
        }
        else if (mode != 3 || lastSelected < 0) {
            originY = (ScreenBase.screenHeight - menuHeight >> 1) - 2 * 2;
        }
        else {
            originY = 76;
        }
        if (mode != 3) {
            gr.setClip(originX, originY, menuWidth + 4 * 2, menuHeight + 4 * 2);
            gr.setColor(0);
            for (int dy = -1; dy < 2; dy++) {
                for (int dx = -1; dx < 2; dx++) {
                    if (dx == 0 || dy == 0) {
                        continue;
                    }
                    drawItems(gr, originX + 2 * 2 + dx, originY + 2 * 2 + dy, true);
                }
            }
        }
        gr.setColor(16777215);
        drawItems(gr, originX + 2 * 2, originY + 2 * 2, false);
        gr.setClip(0, 0, ScreenBase.screenWidth, ScreenBase.screenHeight);
    }
	public static final void closeMessage() {
		if (idleTicks > 0) {
			int index = 0;
			if (menuItems.length > 1) {
				// A choice is handled only when the open panel has more than one item.
				handleMessageChoice(itemTable[messageScroll], itemKinds[0]);
			}
			// shift the queue down by one message (two argument bytes per message)
			for (; index < idleTicks - 1; index++) {
				slotsA[index] = slotsA[index + 1];
				itemTable[index << 1] = itemTable[index + 1 << 1];
				itemTable[(index << 1) + 1] = itemTable[(index + 1 << 1) + 1];
				itemKinds[index] = itemKinds[index + 1];
			}
			// Slots past the new end are nulled so closed panels are not kept.
			for (; index < slotsA.length; index++) {
				slotsA[index] = null;
			}
			idleTicks--;
			// The next queued message opens immediately, and the game state is restored only after
			// the queue is empty.
			if (idleTicks > 0) {
				showMessage();
				return;
			}
			cursorVisible = false;
			paused = false;
			hudRepaints = 1;
			GameFlow.updateMenu();
			idle = true;
			// pendingAction 0 changes state to 5 and 1 starts the closing transition (resetState);
			// either way it is reset to -1.
			if (pendingAction == 0) {
				setState((byte) 5);
			}
			if (pendingAction == 1) {
				resetState();
			}
			pendingAction = -1;
		}
	}

	// The chosen answer names the record to run for the unit that asked; a negative one runs none.
	private static void handleMessageChoice(byte record, byte unit) {
		if (record >= 0) {
			pushEntry(record, unit);
		}
	}

	private static void showMessage() {
		if (idleTicks > 0) {
			int height = 0;
			for (int i = 0; i < slotsA[0].length; i++) {
				height += slotsA[0][i].height + 2;
			}
			height -= 2;
			height += 2;
			// Mode 1 keeps a 4-pixel margin above and below; mode 3 with an overlay frame leaves
			// 92 pixels free.
			if (mode == 1) {
				if (height > viewHeight - 4 - 4) {
					height = viewHeight - 4 - 4;
				}
			} else if (mode == 3 && lastSelected >= 0) {
				if (height > ScreenBase.screenHeight - 80 - 12) {
					height = ScreenBase.screenHeight - 80 - 12;
				}
			} else if (height > ScreenBase.screenHeight) {
				height = ScreenBase.screenHeight;
			}
			messageScroll = 0;
			openMenu(slotsA[0], height);
			cursorVisible = true;
			paused = true;
			// Clearing keyState stops a key held when the dialog opened from acting on it.
			keyState = 0;
		}
	}

	private static void addMessage(int textId, String[] params, int style) {
		String text;
		if (params == null) {
			text = ResourceCache.getString(textId);
		} else {
			text = ResourceCache.format(textId, params);
		}
		MenuItem[] items = new MenuItem[1];
		if (style >= 0) {
			items[0] = new MenuItem(text, ScreenBase.screenWidth - 16, 2, style);
		} else {
			items[0] = new MenuItem(text, ScreenBase.screenWidth - 16, 2);
		}
		slotsA[idleTicks] = items;
		// At most length - 1 messages are counted; any later message overwrites the last slot,
		// which lies beyond the count.
		if (idleTicks < slotsA.length - 1) {
			idleTicks++;
		}
	}

	/**
	 * Direction codes are 1 right, 2 down, 3 left and 4 up. If all 16 slots are busy nothing is
	 * spawned.
	 */
	private static void spawnMonster(byte startX, byte startY, byte dir, byte steps) {
		int slot = 0;

		while (true) {
			if (slot < 16) {
				if (bonusActive[slot] == 0) {
					break;
				}

				++slot;
				continue;
			}

			slot = -1;
			break;
		}

		if (slot != -1) {
			bonusDir[slot] = dir;
			// Positions are 8.8 fixed-point pixels; cell 3 becomes 72 pixels, stored as 18432.
			bonusX[slot] = startX * 24 << 8;
			bonusY[slot] = startY * 24 << 8;
			bonusAnimTime[slot] = 0;
			bonusLifeTimer[slot] = 1000;
			// With steps above zero the unit walks straight that many cells; otherwise state 4
			// makes it choose on the next update.
			if (steps > 0) {
				bonusActive[slot] = 2;
				unitFromX[slot] = startX;
				unitFromY[slot] = startY;
				int stepX = 0;
				int stepY = 0;
				if (dir == 3) {
					stepX = -1;
				} else if (dir == 1) {
					stepX = 1;
				} else if (dir == 4) {
					stepY = -1;
				} else if (dir == 2) {
					stepY = 1;
				}

				unitTargetX[slot] = (byte) (startX + stepX * steps);
				unitTargetY[slot] = (byte) (startY + stepY * steps);
			} else {
				bonusActive[slot] = 4;
			}

		}
	}

	private static void clearMonsters() {
		for (int i = 0; i < 16; ++i) {
			bonusActive[i] = 0;
		}

	}

	private static void drawMonster(Graphics g, int value) {
		int extra = getExtra((bonusX[value] >> 8) / 24, (bonusY[value] >> 8) / 24);
		short frame = -1;
		if (bonusActive[value] == 3) {
			if (extra > 0) {
				int frameIndex;
				// The dying animation advances every 200 ms and stays on its last frame. It is
				// drawn only while the cell's extra value is above zero.
				if ((frameIndex = bonusStateTimer[value] / 200) > attackFrames.length - 1) {
					frameIndex = attackFrames.length - 1;
				}

				frame = attackFrames[frameIndex];
			}
		} else if (extra == 0) {
			// bonusDir 1 to 4 selects the row; walking frames change every 300 ms, panic frames
			// every 200 ms.
			short[] frames = altGroupFrames[bonusDir[value] - 1];
			frame = frames[bonusAnimTime[value] / 300 % frames.length];
		} else {
			short[] frames = groupFrames[bonusDir[value] - 1];
			frame = frames[bonusAnimTime[value] / 200 % frames.length];
		}

		if (frame >= 0) {
			// World pixels become screen pixels relative to the camera centre.
			ResourceCache.drawFrame((bonusX[value] >> 8) - cameraOffset[0] + (ScreenBase.screenWidth >> 1), (bonusY[value] >> 8) - cameraOffset[1] + (viewHeight >> 1), frame, g);
		}

	}

	private static void updateMonsters(int delta) {
		for (int slot = 0; slot < 16; ++slot) {
			byte state;
			if ((state = bonusActive[slot]) != 0) {
				// A unit standing on a cell whose extra value is above zero loses life time;
				// leaving such a cell refills it to 1000 ms.
				int extra = getExtra((bonusX[slot] >> 8) / 24, (bonusY[slot] >> 8) / 24);
				if (state != 3) {
					if (extra > 0) {
						bonusLifeTimer[slot] -= delta;
						if (bonusLifeTimer[slot] <= 0) {
							bonusActive[slot] = 3;
							bonusStateTimer[slot] = 0;
							++bonusCount;
							state = 3;
							emitBurst(0, 80, bonusX[slot] >> 8, bonusY[slot] >> 8, 15, 12, 0, 360, 600, 200);
						}
					} else {
						bonusLifeTimer[slot] = 1000;
					}
				}

				// Idle or undecided units on such a cell try to step away at once.
				if ((state == 1 || state == 4) && extra > 0) {
					chooseUnitMove(slot);
				}

				if (bonusActive[slot] == 4) {
					// Two separate rolls decide the next action: 10% vanish, 70% of the other 90%
					// (63% overall) idle for 1500 to 2999 ms, and the remaining 27% try to move.
					if ((nextRandom() >>> 1) % 100 < 10) {
						bonusActive[slot] = 0;
					} else if ((nextRandom() >>> 1) % 100 < 70) {
						bonusActive[slot] = 1;
						bonusStateTimer[slot] = (nextRandom() >>> 1) % 1500 + 1500;
					} else {
						chooseUnitMove(slot);
					}
				}

				bonusAnimTime[slot] += delta;
				switch (bonusActive[slot]) {
					case 1:
						bonusStateTimer[slot] -= delta;
						if (bonusStateTimer[slot] <= 0) {
							bonusActive[slot] = 4;
						}

						break;
					case 2:
						int stepX = 0;
						int stepY = 0;
						// The direction is rederived every tick from source and target, and
						// horizontal movement is checked first.
						if (unitTargetX[slot] > unitFromX[slot]) {
							bonusDir[slot] = 1;
							stepX = 1;
						} else if (unitTargetX[slot] < unitFromX[slot]) {
							bonusDir[slot] = 3;
							stepX = -1;
						} else if (unitTargetY[slot] > unitFromY[slot]) {
							bonusDir[slot] = 2;
							stepY = 1;
						} else if (unitTargetY[slot] < unitFromY[slot]) {
							bonusDir[slot] = 4;
							stepY = -1;
						}

						// A moving unit crosses one 24-pixel cell per 200 ms in 8.8 fixed point;
						// with delta 50 that is (24 << 8) * 50 / 200 = 1536, which is 6 pixels.
						int moveX = (stepX * 24 << 8) * delta / 200;
						int moveY = (stepY * 24 << 8) * delta / 200;
						int nextX = bonusX[slot] + moveX;
						int nextY = bonusY[slot] + moveY;
						int targetX = unitTargetX[slot] * 24 << 8;
						int targetY = unitTargetY[slot] * 24 << 8;
						// snap to the target cell once this step would reach or pass it
						if ((bonusX[slot] > targetX || nextX < targetX) && (bonusX[slot] < targetX || nextX > targetX)
									|| (bonusY[slot] > targetY || nextY < targetY) && (bonusY[slot] < targetY || nextY > targetY)) {
							bonusX[slot] += moveX;
							bonusY[slot] += moveY;
						} else {
							bonusX[slot] = targetX;
							bonusY[slot] = targetY;
							bonusActive[slot] = 4;
						}
						break;
					case 3:
						bonusStateTimer[slot] += delta;
						if (bonusStateTimer[slot] >= 1000) {
							bonusActive[slot] = 0;
						}
						break;
					default:
						break;
				}
			}
		}

		// once per second, try to place a new monster on a random free cell
		if (elapsedTicks / 1000 != (elapsedTicks - delta) / 1000 && currentIndex != 13 && (nextRandom() >>> 1) % 40 < 40) {
			byte cellX = (byte) ((nextRandom() >>> 1) % mapWidth);
			byte cellY = (byte) ((nextRandom() >>> 1) % mapHeight);
			// New units appear only on cells with extra 0, a tile id below 8 and no unit already
			// there.
			if (getExtra(cellX, cellY) == 0 && getTileId((int) cellX, (int) cellY) < 8 && findSlot(cellX, cellY) < 0) {
				spawnMonster(cellX, cellY, (byte) ((nextRandom() >>> 1) % 4 + 1), (byte) 0);
			}
		}

	}

	private static void chooseUnitMove(int slot) {
		byte cellX = (byte) ((bonusX[slot] >> 8) / 24);
		byte cellY = (byte) ((bonusY[slot] >> 8) / 24);
		int start = nextRandom() >>> 1;
		int bestX = 0;
		int bestY = 0;
		int bestExtra = 10;

		for (int i = 0; i < 4; ++i) {
			int dir = (start + i) % 4 + 1;
			int stepX = 0;
			int stepY = 0;
			if (dir == 3) {
				stepX = -1;
			} else if (dir == 1) {
				stepX = 1;
			} else if (dir == 4) {
				stepY = -1;
			} else if (dir == 2) {
				stepY = 1;
			}

			byte nextX = (byte) (cellX + stepX);
			byte nextY = (byte) (cellY + stepY);
			int extra;
			// The free neighbour with the lowest extra value wins. Ties keep the first one in the
			// random rotation, and 10 acts as a ceiling that is never chosen.
			if (!isBlockedCell((int) nextX, (int) nextY) && findUnitAt(nextX, nextY) < 0 && (extra = getExtra(nextX, nextY)) < bestExtra) {
				bestX = stepX;
				bestY = stepY;
				bestExtra = extra;
			}
		}

		// If no neighbour qualifies the state is left unchanged, so a unit in state 4 tries again
		// next update.
		if (bestExtra < 10) {
			bonusActive[slot] = 2;
			unitTargetX[slot] = (byte) (cellX + bestX);
			unitTargetY[slot] = (byte) (cellY + bestY);
			unitFromX[slot] = cellX;
			unitFromY[slot] = cellY;
		}
	}

	/**
	 * A unit claims both the cell it left and the cell it is heading to, so two units never aim at
	 * the same cell.
	 */
	private static int findUnitAt(int x, int y) {
		if (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight) {
			int slot = 0;

			while (true) {
				while (slot < 16) {
					if (bonusActive[slot] != 0) {
						if (unitTargetX[slot] != x || unitTargetY[slot] != y) {
							if (unitFromX[slot] != x || unitFromY[slot] != y) {
								++slot;
								continue;
							}

							return slot;
						}

						return slot;
					}

					++slot;
				}

				return -1;
			}
		} else {
			return -1;
		}
	}

	/**
	 * lastKeyCode holds the tutorial step and prevY the sub-step within it. Nothing advances while
	 * a message is queued.
	 */
	private static void advanceTutorial(int delta) {
		if (idleTicks > 0) {
			return;
		} else {
			int textId = -1;
			boolean advance = false;
			if (lastKeyCode == 8) {
				if (prevY == 0) {
					textId = 189;
				} else if (prevY == 1) {
					// These countB and countC thresholds must match those in drawTutorialOverlay,
					// which picks the overlay frames.
					if (countB < 2) {
						textId = 195;
					} else if (countB < 3) {
						textId = 194;
					} else if (countB < 4) {
						textId = 197;
					} else {
						textId = 193;
					}

					lastSelected = 400;
				} else {
					advance = true;
				}
			}

			if (lastKeyCode == 9) {
				if (prevY == 0) {
					if (countC < 8) {
						textId = 203;
					} else if (countC < 15) {
						textId = 191;
					} else if (countC < 20) {
						textId = 192;
					} else {
						textId = 190;
					}

					lastSelected = 405;
				} else {
					advance = true;
				}
			}

			if (lastKeyCode == 10) {
				if (prevY == 0) {
					textId = 198;
					lastSelected = 422;
				} else {
					advance = true;
				}
			}

			// Finishing steps 8 to 10 moves on to the next step and restarts its sub-steps.
			if (lastKeyCode >= 8 && advance) {
				resetFlag = false;
				lastSelected = -1;
				++lastKeyCode;
				prevY = 0;
				enterMode(32, (byte) 3);
			} else {
				if (lastKeyCode == 11) {
					if (prevY == 0) {
						textId = 199;
						lastSelected = 427;
					} else if (prevY == 1) {
						textId = 200;
						lastSelected = 427;
					} else if (prevY == 2) {
						textId = 201;
						lastSelected = 427;
					} else if (prevY == 3) {
						lastSelected = -1;
						addMessage(202, null, -1);
						addMessage(196, null, -1);
					} else if (prevY == 4) {
						showTimeStats();
						if (fieldActive) {
							addMessage(96, null, -1);
						}
					} else {
						GameFlow.busy = false;
						currentIndex = 33;
						mode = 0;
						defaultState = 4;
						levelIndex = -1;
						Display.post(26, null);
						Display.post(13, null);
					}
				}

				if (lastKeyCode >= 8) {
					if (textId >= 0) {
						addMessage(textId, null, -1);
					}

					++prevY;
				}

				if (lastKeyCode < 8) {
					// pairs of (overlay frame, text id) for the current tutorial step
					int[] steps = actionTable[lastKeyCode];
					if (idleTicks <= 0) {
						// Once every pair is used, the stored sequence starts and is cleared.
						if (prevY << 1 == steps.length) {
							enterMode(lastSequenceKey, (byte) 1);
							lastSequenceKey = -1;
						} else {
							while (prevY << 1 < steps.length) {
								lastSelected = steps[prevY << 1];
								// Pairs with no frame and a text of one character or fewer are
								// skipped.
								if (lastSelected >= 0 || ResourceCache.getString(steps[(prevY << 1) + 1]).length() > 1) {
									textId = steps[(prevY << 1) + 1];
									++prevY;
									break;
								}

								textId = -1;
								++prevY;
							}

							if (textId >= 0) {
								addMessage(textId, null, -1);
							}

						}
					}
				}
			}
		}
	}

	private static void drawTutorialOverlay(Graphics g) {
		g.setClip(0, 0, ScreenBase.screenWidth, ScreenBase.screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, ScreenBase.screenWidth, ScreenBase.screenHeight);
		// The whole screen is cleared even when no overlay frame is set.
		if (resetFlag && lastSelected >= 0) {
			ResourceCache.drawFrame(ScreenBase.screenWidth / 2, 0, lastSelected, g);
			int frame = 0;
			if (lastSelected == 400) {
				if (countB < 2) {
					frame = 401;
				} else if (countB < 3) {
					frame = 402;
				} else if (countB < 4) {
					frame = 403;
				} else {
					frame = 404;
				}
				ResourceCache.drawFrame(ScreenBase.screenWidth / 2, 0, frame, g);
			} else if (lastSelected == 405) {
				if (countC < 8) {
					drawFrames(phaseFrames0, g);
				} else if (countC < 15) {
					drawFrames(phaseFrames1, g);
				} else if (countC < 20) {
					drawFrames(phaseFrames2, g);
				} else {
					drawFrames(phaseFrames3, g);
				}
			}

		}
	}

	private static void drawFrames(short[] arr, Graphics g) {
		for (int i = 0; i < arr.length; i++) {
			ResourceCache.drawFrame(ScreenBase.screenWidth / 2, 0, arr[i], g);
		}
	}

	private static void addMarker(int x, int y) {
		// Markers beyond capacity are dropped, and coordinates are truncated to bytes.
		if (markerCount == markerX.length) {
			return;
		}
		markerX[markerCount] = (byte) x;
		markerY[markerCount++] = (byte) y;
		piecesChanged = true;
	}

	// Moves the camera towards its target; returns true if the view position changed.
	private static boolean updateCamera(int delta) {
		if (cameraLocked) {
			return false;
		}
		// Long frames are capped at 200 ms so the glide does not jump across the map after a
		// pause.
		if (delta > 200) {
			delta = 200;
		}
		// Slots 2 and 3 keep the previous offsets for the change test at the end and the caller.
		cameraOffset[2] = cameraOffset[0];
		cameraOffset[3] = cameraOffset[1];
		int halfWidth = ScreenBase.screenWidth - 0 >> 1;
		int halfHeight = viewHeight - 0 >> 1;
		int targetX;
		int targetY;
		if (cameraFree) {
			targetX = cameraOffset[0];
			targetY = cameraOffset[1];
			// Free camera moves one cell per call; left wins over right and up over down.
			if ((keyState & 4) != 0) {
				targetX -= 24;
			} else if ((keyState & 8) != 0) {
				targetX += 24;
			}
			if ((keyState & 1) != 0) {
				targetY -= 24;
			} else if ((keyState & 2) != 0) {
				targetY += 24;
			}
		} else {
			if (cameraFocus == 0) {
				targetX = guardPixelX[0];
				// Subtracting 12 aims half a cell above the player.
				targetY = guardPixelY[0] - 12;
			} else if (cameraFocus == 1) {
				targetX = guardPixelX[1];
				targetY = guardPixelY[1] - 12;
			} else if (cameraFocus == 3) {
				targetX = guardPixelX[activeSlot];
				targetY = guardPixelY[activeSlot] - 12;
			} else {
				targetX = focusX;
				targetY = focusY;
			}
			if (energy != 0 && fillMode == 0) {
				targetY -= cameraLagY >> 1;
			}
			if (cameraLowered) {
				targetY -= 24;
			}
		}
		// The target is clamped so the view never passes the right or bottom map edge. A half-cell
		// (12 pixel) margin is allowed on the left and top.
		if (targetX < halfWidth - 12) {
			targetX = halfWidth - 12;
		} else if (targetX > mapWidth * 24 - halfWidth) {
			targetX = mapWidth * 24 - halfWidth;
		}
		if (targetY < halfHeight - 12) {
			targetY = halfHeight - 12;
		} else if (targetY > mapHeight * 24 - halfHeight) {
			targetY = mapHeight * 24 - halfHeight;
		}
		boolean follow = false;
		if (cameraFree) {
			follow = true;
		} else {
			if (aiSubState == 0) {
				follow = true;
			}
			if (aiSubState == 2) {
				if (!cameraTracking) {
					follow = true;
				} else {
					// In mode 2, once the track point sits on the target, the camera holds still
					// and the 5000 ms hold timer is refilled.
					if (targetX == cameraTrackX >> 8 && targetY == cameraTrackY >> 8) {
						cameraHoldTimer = 5000;
						return false;
					}
					cameraHoldTimer -= delta;
					if (cameraHoldTimer <= 0) {
						cameraTracking = false;
						follow = true;
					} else {
						// The hold ends early when the active player is more than 40 pixels (1600
						// = 40 squared) from the track point.
						int dx = (cameraTrackX >> 8) - guardPixelX[activeSlot];
						int dy = (cameraTrackY >> 8) - guardPixelY[activeSlot];
						if (dx * dx + dy * dy > 1600) {
							cameraTracking = false;
							follow = true;
						}
					}
				}
				if (!follow) {
					return false;
				}
			}
		}
		if (follow) {
			// glide the 8.8 fixed-point track position towards the target without overshooting
			int trackX = cameraTrackX;
			int trackY = cameraTrackY;
			// The offsets are scaled by 16 before sqrt so the distance keeps some precision. The
			// step is delta * 40 in 8.8 units along the unit direction, so delta 100 moves about
			// 4000 / 256, roughly 15 pixels.
			int dx = targetX - (trackX >> 8) << 4;
			int dy = targetY - (trackY >> 8) << 4;
			int distance;
			if ((distance = sqrt(dx * dx + dy * dy)) < 1) {
				distance = 1;
			}
			int nextX = dx * delta * 40 / distance + trackX;
			int nextY = dy * delta * 40 / distance + trackY;
			if (dx < 0 && nextX >> 8 < targetX) {
				nextX = targetX << 8;
			} else if (dx > 0 && nextX >> 8 > targetX) {
				nextX = targetX << 8;
			}
			if (dy < 0 && nextY >> 8 < targetY) {
				nextY = targetY << 8;
			} else if (dy > 0 && nextY >> 8 > targetY) {
				nextY = targetY << 8;
			}
			// This compares the track point from before this step, so tracking begins on the
			// update after the target is reached.
			if (targetX == cameraTrackX >> 8 && targetY == cameraTrackY >> 8) {
				cameraTracking = true;
				cameraHoldTimer = 5000;
			}
			cameraTrackX = nextX;
			cameraTrackY = nextY;
			targetX = nextX >> 8;
			targetY = nextY >> 8;
		}
		// A map smaller than the view is centred instead of following the target.
		if (mapWidth * 24 < halfWidth << 1) {
			cameraOffset[0] = mapWidth * 24 >> 1;
		} else {
			cameraOffset[0] = targetX;
		}
		if (mapHeight * 24 < halfHeight << 1) {
			cameraOffset[1] = mapHeight * 24 >> 1;
		} else {
			cameraOffset[1] = targetY;
		}
		if (cameraOffset[0] == cameraOffset[2] && cameraOffset[1] == cameraOffset[3]) {
			return false;
		}
		return true;
	}

	private static boolean isOnScreen(int x, int y) {
		// A 20-pixel margin keeps sprites that are partly on screen drawn.
		if (x >= -20 && y >= -20 && x <= ScreenBase.screenWidth - 0 + 20 && y <= viewHeight + 20) {
			return true;
		}
		return false;
	}

	// A negative index sets every flag.
	private static void setFlag(int index, boolean value) {
		if (index < 0) {
			for (int i = 0; i < flashing.length; i++) {
				flashing[i] = value;
			}
		} else {
			flashing[index] = value;
		}
	}

	private static void fillBounds(int x, int y, byte[][] shapes, Graphics g) {
		byte minX = 0;
		byte maxX = 0;
		byte minY = 0;
		byte maxY = 0;

		for (int i = 0; i < shapes.length; i++) {
			// Only polylines count toward the box. Because the bounds start at 0 the box always
			// includes the shape origin.
			if (shapes[i][0] == 0) {
				byte[] points = shapes[i];

				for (int j = 1; j < points.length; j += 2) {
					if (minX > points[j]) {
						minX = points[j];
					}

					if (maxX < points[j]) {
						maxX = points[j];
					}

					if (minY > points[j + 1]) {
						minY = points[j + 1];
					}

					if (maxY < points[j + 1]) {
						maxY = points[j + 1];
					}
				}
			}
		}

		// Shapes are scaled by 190/256; a coordinate of 100 becomes 74.
		int left = minX * 190 >> 8;
		int right = maxX * 190 >> 8;
		int top = minY * 190 >> 8;
		int bottom = maxY * 190 >> 8;
		g.setColor(0);
		g.fillRect(x + left, y + top, right - left, bottom - top);
	}

	// Shape type 0 is a polyline of point pairs, type 1 a circle (centre x, centre y, radius).
	private static void drawOutline(int x, int y, byte[][] shapes, Graphics g) {
		g.setColor(16777215);

		for (int i = 0; i < shapes.length; ++i) {
			byte[] points = shapes[i];
			byte type;
			int first;
			int second;
			int third;
			if ((type = shapes[i][0]) == 0) {
				// The loop stops two entries early so points[first + 3] stays in range.
				for (first = 1; first < points.length - 0 - 2; first += 2) {
					second = points[first + 0] * 190 >> 8;
					third = points[first + 1] * 190 >> 8;
					g.drawLine(x + second, y + third, x + (points[first + 2] * 190 >> 8), y + (points[first + 3] * 190 >> 8));
				}
			} else if (type == 1) {
				first = points[1] * 190 >> 8;
				second = points[2] * 190 >> 8;
				third = points[3] * 190 >> 8;
				// The arc's box is the centre minus the radius, with width and height twice the
				// radius.
				g.drawArc(x + first - third, y + second - third, third << 1, third << 1, 0, 360);
			}
		}

	}
    private static void drawPolygons(int x, int y, byte[][] polygons, byte[][] polys, Graphics g) {
        Font font = g.getFont();
        font.getHeight();
        for (int i = 0; i < polys.length; ++i) {
            byte[] currentPoly = polys[i];
            byte index = currentPoly[0];
            // Positions and sizes are scaled by 190/256, so 100 becomes 74.
            int xpos = x + (190 * currentPoly[1] >> 8);
            int ypos = y + (190 * currentPoly[2] >> 8);
            int xwidth = 190 * polygons[index][0] >> 8;
            int yheight = 190 * polygons[index][1] >> 8;
            // Highlighted entries blink on an 1100 ms cycle and are drawn like plain entries for
            // the first 400. Entries whose third value is zero are skipped unless lit; the others
            // get a white outline. A negative icon id means no icon.
            if (!flashing[i]) {
                if (polygons[index][2] == 0) {
                    continue;
                }

                g.setColor(2236962);
            } else if (elapsedTicks % 1100 < 400) {
                if (polygons[index][2] == 0) {
                    continue;
                }

                g.setColor(2236962);
            } else {
                g.setColor(16770048);
            }

            g.fillRect(xpos, ypos, xwidth, yheight);
            if (polygons[index][2] != 0) {
                g.setColor(16777215);
                g.drawRect(xpos, ypos, xwidth, yheight);
            }

            if (keyIdsC[i] >= 0) {
                drawSprite(xpos + (xwidth >> 1), ypos + (yheight >> 1), keyIdsC[i], g);
            }
        }

    }

    private static void updateFrame(int frameTime) {
        // The reset runs before the running check, so a reset requested while stopped still lays
        // out a fresh board. It centres both paddles in 8.8, launches one ball from screen centre
        // at paddle height and frees all particle slots (-1).
        if (resetPending) {
            resetPending = false;
            leftPaddleY = (fieldBottom - fieldTop >> 1) + fieldTop << 8;
            rightPaddleY = (fieldBottom - fieldTop >> 1) + fieldTop << 8;
            paddleLength = 25;

            for (int i = 0; i < 10; ++i) {
                ballAlive[i] = false;
            }

            ballAlive[0] = true;
            ballY[0] = leftPaddleY;
            ballX[0] = screenWidth >> 1 << 8;
            ballHits[0] = 0;
            randomVelocity(0);
            hitCount = 0;
            playTime = 0;
            particleCount = 0;

            for (int i = 0; i < 128; ++i) {
                particleLife[i] = -1;
            }
        }

        if (!running) {
            return;
        }

        if (pongPaused) {
            return;
        }

        playTime += frameTime;
        // The step grows by one per 32768 of play time, so the game speeds up: after 70000 it is 2
        // larger. Play time beyond 140000 no longer shrinks the paddles. Paddle size is 25 at the
        // start, 19 at 70000 and 12 from 140000 on.
        int step = frameTime + (playTime >> 15);
        int clampedTime = playTime;
        if (clampedTime > 140000) {
            clampedTime = 140000;
        }

        // Paddles shrink as the game goes on.
        paddleLength = 25 - 13 * clampedTime / 140000;
        moveLeftPaddle(step);
        moveRightPaddle(step);
        moveBalls(step);
        spawnWaves(step);
        updatePongParticles(step);
        scoreBalls();
        if (hitCount > missCount) {
            missCount = hitCount;
        }
    }

    private static void spawnBall(int index) {
        // The unsigned shift keeps the value non-negative so the remainders stay in range. x lands
        // in 40..screenWidth-41 and y in fieldTop..fieldBottom-1. Zero velocity leaves the ball
        // idle until scoreBalls launches it.
        int x = nextRandom() >>> 1;
        x = x % (screenWidth - 80) + 40;
        int y = nextRandom() >>> 1;
        y = y % (fieldBottom - fieldTop) + fieldTop;
        ballAlive[index] = true;
        ballX[index] = x << 8;
        ballY[index] = y << 8;
        ballVelX[index] = 0;
        ballVelY[index] = 0;
        ballHits[index] = 0;
    }

    private static void spawnWaves(int frameTime) {
        // Counts the 1200 ms boundaries elapsedTicks crossed during this step. For example,
        // elapsedTicks 2500 with a step of 200 gives 2 - 1 = 1. Each crossing has a 21-in-101
        // chance to spawn a ball, while revolution mode spawns one every frame. Spawning stops
        // once all 10 slots are busy.
        int count = elapsedTicks / 1200 - (elapsedTicks - frameTime) / 1200;
        if (particlesActive) {
            count = 1;
        }

        for (int wave = 0; wave < count; ++wave) {
            if (particlesActive || (nextRandom() >>> 1) % 101 <= 20) {
                int free = -1;

                for (int i = 0; i < 10; ++i) {
                    if (!ballAlive[i]) {
                        free = i;
                        break;
                    }
                }

                if (free == -1) {
                    break;
                }

                spawnBall(free);
            }
        }

    }

    /**
     * Each component is a remainder of 14, so |velX| ends in 8..13 and |velY| in 0..13, before
     * scaling to 8.8. At velX 8 (2048) and a step of 50, a ball moves 400/256, about 1.6 px.
     */
    private static void randomVelocity(int index) {
        int velX = 0;
        int velY = 0;

        // Reroll until the horizontal speed is large enough.
        while (Math.abs(velX) < 8) {
            velX = nextRandom() % 14;
            velY = nextRandom() % 14;
        }

        ballVelX[index] = velX << 8;
        ballVelY[index] = velY << 8;
    }

    /**
     * Balls moving right past the screen edge score 10, or 30 when their bounce count is exactly
     * 384.
     */
    private static void scoreBalls() {
        int lost = 0;
        int i;
        for (i = 0; i < 10; ++i) {
            if (ballAlive[i]) {
                if (ballVelX[i] != 0 || ballVelY[i] != 0) {
                    if (ballX[i] > screenWidth << 8) {
                        ballAlive[i] = false;

                        if (ballHits[i] == 384) {
                            hitCount += 30;
                        } else {
                            hitCount += 10;
                        }
                    }
                }
            }
        }

        // Balls more than 8 px (-2048) past the left edge and still moving left are lost. Losing
        // one costs points only in revolution mode.
        for (i = 0; i < 10; ++i) {
            if (ballAlive[i]) {
                if (ballX[i] < -2048 && ballVelX[i] < 0) {
                    ballAlive[i] = false;
                    lost = 1;
                    if (particlesActive) {
                        if (ballHits[i] == 384) {
                            hitCount -= 30;
                        } else {
                            hitCount -= 10;
                        }
                    }
                }
            }
        }

        // idle counts every slot with zero velocity, active or not, while moving counts only
        // active slots that move. A lost ball with nothing left moving ends the game. If nothing
        // moves and no slot is idle, a new set of balls is spawned. Either way every slot then
        // gets a random velocity, which launches the idle balls.
        int moving = 0;
        int idle = 0;

        for (int j = 0; j < 10; ++j) {
            if (ballVelX[j] == 0 && ballVelY[j] == 0) {
                ++idle;
            } else if (ballAlive[j]) {
                ++moving;
            }
        }

        if (lost == 1 && moving == 0) {
            running = false;
            roundOver = true;
        } else if (moving == 0) {
            if (idle == 0) {
                int ballCount = 7;
                // Revolution fills every ball slot: there are ten, and slot 10 would throw
                if (particlesActive) {
                    ballCount = 10;
                }

                for (int j = 0; j < ballCount; ++j) {
                    spawnBall(j);
                }
            }

            for (int j = 0; j < 10; ++j) {
                randomVelocity(j);
            }
        }
    }

    private static void moveLeftPaddle(int frameTime) {
        int direction = 0;
        if ((keyState & 1) != 0) {
            direction = -1;
        } else if ((keyState & 2) != 0) {
            direction = 1;
        }
        if (particlesActive) {
            frameTime += frameTime >> 1;
        }
        // Keys 1 and 2 move the left paddle up and down at 15 per time unit in 8.8, 1.5 times
        // faster in revolution mode. The clamp lets the paddle end reach 2 px past each field
        // edge.
        leftPaddleY += direction * frameTime * 15;
        if (leftPaddleY < fieldTop + (paddleLength >> 1) - 2 << 8) {
            leftPaddleY = fieldTop + (paddleLength >> 1) - 2 << 8;
        } else if (leftPaddleY > fieldBottom - (paddleLength >> 1) + 2 << 8) {
            leftPaddleY = fieldBottom - (paddleLength >> 1) + 2 << 8;
        }
    }

    private static void moveRightPaddle(int frameTime) {
        // The AI aims target, its paddle centre shifted by aiOffset, at the nearest ball moving
        // right (velX zero counts too). If there is none, it aims at the nearest ball moving left.
        // Distances are squared pixel distances from the paddle face at screenWidth - 4.
        int target = rightPaddleY + (aiOffset << 8);
        int nearestIncoming = -1;
        int nearestOutgoing = -1;

        int dy;
        for (int i = 0; i < 10; ++i) {
            if (ballAlive[i] && (ballVelX[i] != 0 || ballVelY[i] != 0)) {
                int incomingDist = 1000000;
                int outgoingDist = 1000000;
                int dx;
                if (nearestIncoming >= 0) {
                    dx = screenWidth - 4 - (ballX[nearestIncoming] >> 8);
                    dy = target - ballY[nearestIncoming] >> 8;
                    incomingDist = dx * dx + dy * dy;
                }

                if (nearestOutgoing >= 0) {
                    dx = screenWidth - 4 - (ballX[nearestOutgoing] >> 8);
                    dy = target - ballY[nearestOutgoing] >> 8;
                    outgoingDist = dx * dx + dy * dy;
                }

                dx = screenWidth - 4 - (ballX[i] >> 8);
                dy = target - ballY[i] >> 8;
                int dist = dx * dx + dy * dy;
                if (ballVelX[i] < 0) {
                    if (outgoingDist > dist) {
                        nearestOutgoing = i;
                    }
                } else if (incomingDist > dist) {
                    nearestIncoming = i;
                }
            }
        }

        if (nearestIncoming < 0 && nearestOutgoing >= 0) {
            nearestIncoming = nearestOutgoing;
        }

        if (nearestIncoming < 0) {
            return;
        }

        int direction = 0;
        if (target < ballY[nearestIncoming]) {
            direction = 1;
        }

        if (target > ballY[nearestIncoming]) {
            direction = -1;
        }

        // The paddle moves at 17 per time unit. If that carries the aim point past the ball, it
        // stops on the ball's y instead of overshooting. It is then clamped like the left paddle.
        rightPaddleY += direction * frameTime * 17;
        int paddle = rightPaddleY + (aiOffset << 8);
        if (direction == 1 && ballY[nearestIncoming] < paddle || direction == -1 && ballY[nearestIncoming] > paddle) {
            paddle = ballY[nearestIncoming];
        }

        rightPaddleY = paddle - (aiOffset << 8);
        if (rightPaddleY < fieldTop + (paddleLength >> 1) - 2 << 8) {
            rightPaddleY = fieldTop + (paddleLength >> 1) - 2 << 8;
        } else if (rightPaddleY > fieldBottom - (paddleLength >> 1) + 2 << 8) {
            rightPaddleY = fieldBottom - (paddleLength >> 1) + 2 << 8;
        }

    }

    private static void moveBalls(int frameTime) {
        for (int ball = 0; ball < 10; ++ball) {
            if (ballAlive[ball]) {
                int x = ballX[ball];
                int y = ballY[ball];
                int velX = ballVelX[ball];
                int velY = ballVelY[ball];
                int nextX = x + (velX * frameTime >> 8);
                int nextY = y + (velY * frameTime >> 8);
                // Each pass resolves one wall, paddle or ball contact and loops to test the
                // reflected path again. The cap keeps a ball caught in repeated contacts from
                // looping forever within one frame.
                boolean bounced = true;
                int bounces = 0;
                // Resolve at most 8 bounces per frame.
                while (bounced && bounces < 8) {
                    bounced = false;
                    if (velY < 0 && nextY <= fieldTop << 8) {
                        if (computeIntersection(0, fieldTop << 8, screenWidth << 8, fieldTop << 8, x, y, nextX, nextY)) {
                            x = hitX;
                            y = hitY + 1;
                            // Mirrors the overshoot about the contact point, so the rest of this
                            // step's travel continues after the bounce. The one-unit nudge (1/256
                            // px) off the wall keeps the next pass from hitting it again. If no
                            // intersection is found, only the velocity flips.
                            nextY = y - (nextY - y);
                        }

                        velY *= -1;
                        bounced = true;
                    }

                    if (!bounced && velY > 0 && nextY >= fieldBottom << 8) {
                        if (computeIntersection(0, fieldBottom << 8, screenWidth << 8, fieldBottom << 8, x, y, nextX, nextY)) {
                            x = hitX;
                            y = hitY - 1;
                            nextY = y - (nextY - y);
                        }

                        velY *= -1;
                        bounced = true;
                    }

                    // The left paddle's hit segment lies at x = 4 px (1024) and runs from 2 px
                    // above the paddle's top end to 3 px below its bottom end (512 and 768 in
                    // 8.8). An off-centre hit adds its offset from the paddle centre to velY, and
                    // every return adds 384 (1.5) to the horizontal speed.
                    if (!bounced && velX < 0 && nextX <= 1024
                            && computeIntersection(1024, leftPaddleY - (paddleLength >> 1 << 8) - 512, 1024, leftPaddleY + (paddleLength >> 1 << 8) + 768, x, y, nextX, nextY)) {
                        x = hitX + 1;
                        y = hitY;
                        nextX = x - (nextX - x);
                        int reversed = velX * -1;
                        bounced = true;
                        velY += y - leftPaddleY;
                        velX = reversed + 384;
                        ++hitCount;
                    }

                    // Same test for the right paddle at screenWidth - 4. After each return the AI
                    // picks a new aiOffset so it aims with a different part of the paddle. With
                    // paddleLength between 12 and 25 the divisor stays between 4 and 10, never zero.
                    if (!bounced && velX > 0 && nextX >= screenWidth - 4 << 8
                            && computeIntersection(screenWidth - 4 << 8, rightPaddleY - (paddleLength >> 1 << 8) - 512, screenWidth - 4 << 8, rightPaddleY + (paddleLength >> 1 << 8) + 768, x, y, nextX, nextY)) {
                        x = hitX - 1;
                        y = hitY;
                        nextX = x - (nextX - x);
                        int reversed = velX * -1;
                        bounced = true;
                        velY += y - rightPaddleY;
                        velX = reversed - 384;
                        aiOffset = nextRandom() % ((paddleLength >> 1) - 2);
                    }

                    if (!bounced) {
                        // Two balls closer than 4 px (squared distance under 16) both get fresh
                        // random velocities. Only this ball's path is recomputed here; the other
                        // keeps its position.
                        for (int other = 0; other < 10; ++other) {
                            if (ballAlive[other] && other != ball) {
                                int otherX = ballX[other] >> 8;
                                int otherY = ballY[other] >> 8;
                                int ownX = x >> 8;
                                int ownY = y >> 8;
                                int dx = otherX - ownX;
                                int dy = otherY - ownY;
                                if (dx * dx + dy * dy < 16) {
                                    randomVelocity(other);
                                    randomVelocity(ball);
                                    velX = ballVelX[ball];
                                    velY = ballVelY[ball];
                                    nextX = x + (velX * frameTime >> 8);
                                    nextY = y + (velY * frameTime >> 8);
                                    bounced = true;
                                }
                            }
                        }
                    }

                    if (bounced) {
                        ++ballHits[ball];
                        ++bounces;
                    }
                }

                // The trail particle starts at the position before this frame's move, at half the
                // ball's velocity, with a life of 801 to 1000.
                if (bounces > 0) {
                    spawnParticle(ballX[ball], ballY[ball], (short) (ballVelX[ball] >> 1), (short) (ballVelY[ball] >> 1), (short) (1000 - (nextRandom() >>> 1) % 200), (byte) 0);
                }

                // Balls with more than 512 bounces burst into 32 particles, but only when at least
                // 32 of the 128 particle slots are free, so the whole burst fits.
                if (ballHits[ball] > 512 && 128 - particleCount >= 32) {
                    ballAlive[ball] = false;

                    for (int i = 0; i < 32; ++i) {
                        spawnParticle(ballX[ball], ballY[ball], (short) (nextRandom() % 16 << 8), (short) (nextRandom() % 16 << 8), (short) (1000 - (nextRandom() >>> 1) % 200), (byte) 1);
                    }
                }

                ballX[ball] = nextX;
                ballY[ball] = nextY;
                ballVelX[ball] = velX;
                ballVelY[ball] = velY;
            }
        }

    }

    private static void drawField(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if (backgroundImage != null) {
            g.drawImage(backgroundImage, 0, 0, 0);
        }

        drawPongParticles(g);
        g.setColor(16777215);
        g.fillRect(0, (leftPaddleY >> 8) - (paddleLength >> 1), 4, paddleLength);
        g.fillRect(screenWidth - 4, (rightPaddleY >> 8) - (paddleLength >> 1), 4, paddleLength);

        for (int ball = 0; ball < 10; ++ball) {
            if (ballAlive[ball]) {
                // Balls at 384 bounces or more are drawn orange.
                if (ballHits[ball] >= 384) {
                    g.setColor(16753920);
                } else {
                    g.setColor(16777215);
                }

                g.fillRect((ballX[ball] >> 8) - 1,
                        (ballY[ball] >> 8) - 1, 3, 3);
            }
        }
        g.setColor(16753920);
        String scoreText = "SC=" + hitCount + " HI=" + missCount;
        Font font = g.getFont();

        g.drawString(scoreText,
                (screenWidth >> 1)
                        - (font.stringWidth(scoreText) >> 1),
                fieldBottom + 8 + 1, 0);

        String title = "EMPEROR BONG";
        g.drawString(title,
                (screenWidth >> 1)
                        - (font.stringWidth(title) >> 1),
                1, 0);

        if (particlesActive) {
            String modeText = "REVOLUTION";
            g.drawString(modeText,
                    (screenWidth >> 1)
                            - (font.stringWidth(modeText) >> 1),
                    fieldBottom + 8 + 2 + font.getHeight(), 0);
        }

        if (roundOver) {
            drawCenteredText(16753920, screenWidth >> 1, areaHeight >> 1, "GAME OVER", g);
        }

        if (pongPaused) {
            drawCenteredText(16753920, screenWidth >> 1, areaHeight >> 1, "PAUSED", g);
        }

    }

    private static void renderStatic() {
        Graphics g = screenGraphics;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(16777215);
        // 8 px bars border the field above fieldTop and below fieldBottom. The frames and text sit
        // below the lower bar.
        g.fillRect(0, fieldTop - 8, screenWidth, 8);
        g.fillRect(0, fieldBottom, screenWidth, 8);
        int leftDx = ResourceCache.getFrameValue(57, 4);
        int leftDy = ResourceCache.getFrameValue(57, 5);
        ResourceCache.drawFrame(1 + leftDx, fieldBottom + 8 + leftDy + 1, 57, g);

        int rightDx = ResourceCache.getFrameValue(155, 4);
        int rightDy = ResourceCache.getFrameValue(155, 5);
        int rightWidth = ResourceCache.getFrameValue(155, 2);
        ResourceCache.drawFrame(screenWidth - rightWidth - 1 + rightDx, fieldBottom + 8 + rightDy + 1, 155, g);

        g.setColor(985600);
        setOffset((screenWidth >> 1) - 20, fieldTop + (fieldBottom - fieldTop >> 1) + 20);

        // Each triangle is three vertex indices. Doubling an index gives its x in polyCoords,
        // which stores x,y pairs.
        for (int i = 0; i < polyIndices.length; i += 3) {
            int first = polyIndices[i] << 1;
            int second = polyIndices[i + 1] << 1;
            int third = polyIndices[i + 2] << 1;
            fillTriangle(g, polyCoords[first], polyCoords[first + 1], polyCoords[second], polyCoords[second + 1], polyCoords[third], polyCoords[third + 1]);
        }

    }

    /**
     * Key 6 leaves via setState. After game over, any other key only schedules a reset and is
     * consumed. Other keys start play; the direction bits are set here and nothing here clears
     * them.
     */
    private static void handleKey(int key) {
        if (key == 6) {
            setState((byte) 1);
        } else {
            if (roundOver) {
                roundOver = false;
                resetPending = true;
                return;
            }

            running = true;
            switch (key) {
                case 1:
                case 12:
                    keyState |= 1;
                    break;
                case 2:
                case 18:
                    keyState |= 2;
                    break;
                case 3:
                case 14:
                    keyState |= 4;
                    break;
                case 4:
                case 16:
                    keyState |= 8;
                    break;
                case 7:
                case 15:
                    if (pongPaused) {
                        pongPaused = false;
                    } else {
                        pongPaused = true;
                    }
                    break;
                // Key 20 restarts; key 21 also toggles revolution and clears both scores. Both
                // stop play until the next key, because running is set false after the true above.
                case 20:
                case 21:
                    if (key == 21) {
                        if (particlesActive) {
                            particlesActive = false;
                        } else {
                            particlesActive = true;
                        }

                        hitCount = 0;
                        missCount = 0;
                    }
                    resetPending = true;
                    running = false;
            }
        }

    }

    private static void updatePongParticles(int frameTime) {
        for (int i = 0; i < 128; ++i) {
            // A life below zero marks a free slot. Particles also die on reaching the field's top
            // or bottom line, which keeps particleCount in step.
            if (particleLife[i] >= 0) {
                particleLife[i] -= frameTime;
                if (particleLife[i] < 0) {
                    --particleCount;
                } else {
                    particleX[i] += particleVelX[i] * frameTime >> 8;
                    particleY[i] += particleVelY[i] * frameTime >> 8;
                    if (particleY[i] >> 8 >= fieldBottom || particleY[i] >> 8 <= fieldTop) {
                        particleLife[i] = -1;
                        --particleCount;
                    }
                }
            }
        }

    }

    private static void drawPongParticles(Graphics g) {
        for (int i = 0; i < 128; ++i) {
            short life = particleLife[i];
            if (life >= 0) {
                int green = 255;
                int blue = 255;
                if (particleKind[i] == 1) {
                    green = 165;
                    blue = 0;
                }
                // Brightness fades linearly with remaining life out of 1000, so life 500 draws at
                // half intensity. Type 1 is orange and other types are white.
                g.setColor(255 * life / 1000, green * life / 1000, blue * life / 1000);
                g.fillRect(particleX[i] >> 8, particleY[i] >> 8, 1, 1);
            }
        }
    }

    private static void spawnParticle(int x, int y, short velX, short velY, short life, byte type) {
        for (int i = 0; i < 128; ++i) {
            if (particleLife[i] < 0) {
                particleX[i] = x;
                particleY[i] = y;
                particleVelX[i] = velX;
                particleVelY[i] = velY;
                particleLife[i] = life;
                particleKind[i] = type;
                ++particleCount;
                // The score gains a point each time the live count reaches exactly 64. When all
                // 128 slots are in use, the particle is dropped.
                if (particleCount == 64) {
                    ++hitCount;
                }
                return;
            }
        }
    }

    private static void computeLayout() {
        // The field is at most 176 px tall, and its bottom leaves 40 px below for the score rows.
        areaHeight = screenHeight;
        if (screenHeight > 176) {
            areaHeight = 176;
        }

        fieldBottom = areaHeight - 40;
        setBufferSize(screenWidth, screenHeight);
    }

    private static void drawCenteredText(int color, int x, int y, String text, Graphics g) {
        Font font = g.getFont();
        int height = font.getHeight();
        drawOutlinedText(color, x - (font.stringWidth(text) >> 1), y - (height >> 1), text, g);
    }

    /**
     * Eight black copies offset by one pixel form an outline under the coloured text.
     */
    private static void drawOutlinedText(int color, int x, int y, String text, Graphics g) {
        g.setColor(0);
        for(int dy = -1; dy < 2; ++dy) {
            for(int dx = -1; dx < 2; ++dx) {
                if (dx != 0 || dy != 0) {
                    g.drawString(text, x + dx, y + dy, 0);
                }
            }
        }
        g.setColor(color);
        g.drawString(text, x, y, 0);
    }

    private static void setBufferSize(int width, int height) {
        bufferWidth = width;
        bufferHeight = height;
        scanBuffer = new int[height << 1];
    }

    private static void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    private static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
        int width = bufferWidth;
        int height = bufferHeight;
        int ax = x1 + offsetX;
        int ay = y1 + offsetY;
        int bx = x2 + offsetX;
        int by = y2 + offsetY;
        int cx = x3 + offsetX;
        int cy = y3 + offsetY;
        int minY = ay;
        if (by < ay) {
            minY = by;
        }

        if (cy < minY) {
            minY = cy;
        }

        int maxY = ay;
        if (by > ay) {
            maxY = by;
        }

        if (cy > maxY) {
            maxY = cy;
        }

        // Rows are clamped to the buffer before their spans are reset to empty (min = width, max =
        // 0); x is not clamped. Each edge then widens the spans, and one fillRect per row draws
        // them.
        if (minY < height) {
            if (maxY >= 0) {
                if (minY < 0) {
                    minY = 0;
                }

                if (maxY > height - 1) {
                    maxY = height - 1;
                }

                for(int row = minY; row <= maxY; ++row) {
                    scanBuffer[row] = width;
                    scanBuffer[row + height] = 0;
                }

                scanEdge(ax, ay, bx, by);
                scanEdge(ax, ay, cx, cy);
                scanEdge(bx, by, cx, cy);

                for(int row = minY; row < maxY + 1; ++row) {
                    int left = scanBuffer[row];
                    g.fillRect(left, row, scanBuffer[row + height] - left + 1, 1);
                }

            }
        }
    }

    private static void scanEdge(int x1, int y1, int x2, int y2) {
        int height = bufferHeight;
        // Horizontal edges are skipped because the other two edges already cover their end rows.
        // The endpoints are swapped so rows run top to bottom.
        if (y1 != y2) {
            int swapY;
            int swapX;
            int step;
            if (y2 < y1) {
                swapY = y1;
                swapX = x1;
                y1 = y2;
                x1 = x2;
                y2 = swapY;
                x2 = swapX;
            }

            int x = x1 << 8;
            // This is the per-row x step in 8.8. An edge from (0,0) to (10,4) steps 2560/4 = 640,
            // which is 2.5 px per row, truncated.
            step = ((x2 << 8) - x) / (y2 - y1);

            for(int row = y1; row <= y2; ++row) {
                int column = x >> 8;
                if (scanBuffer[row] > column) {
                    scanBuffer[row] = column;
                }

                if (scanBuffer[row + height] < column) {
                    scanBuffer[row + height] = column;
                }

                x += step;
            }

        }
    }
	private static void updateChase(int elapsed) {
		 if (caught) {
			  caughtTimer += elapsed;
			  if (caughtTimer >= 1000) {
					playerActive = false;
					cameraLowered = false;
					// One second after the last life is lost, the player is deactivated and the
					// level's type-20 records with id 2 are fired.
					resetLinkedTriggers(2);
			  }
		 } else {
			  int i;
			  for(i = 0; i < 2; ++i) {
					int dx = (cursorX >> 8) - (guardX[i] >> 8);
					int dy = (cursorY >> 8) - (guardY[i] >> 8);
					// Squared deltas under 144 mean within 11 pixels on both axes. The elapsedTicks
					// check allows at most one such hit per 1000 ticks across both guards.
					if (dx * dx < 144 && dy * dy < 144 && elapsedTicks - lastHitTick > 1000) {
						 lastHitTick = elapsedTicks;
						 --lives[i];
						 flashingPlayer = i;
						 hitTimer = 0;
						 hitFrames = 7;
						 attackTimer[i] = 0;
						 hudRepaints = 1;
					}
			  }

			  // A life is lost only in states 1 and 3. The switch to 4 then plays the animation
			  // back to state 0.
			  if (getExtra(playerTileX, playerTileY) >= 4 && (playerState == 1 || playerState == 3)) {
					--playerLives;
					fullIconCount = playerLives;
					playerState = 4;
					blinkDelay = 0;
					blinkCount = 2;
					if (guardIndex[0] > -1) {
						 alertMap[5][guardIndex[0]] = 0;
						 alertMap[7][guardIndex[0]] = 1;
						 piecesChanged = true;
					}

					emitBurst(6, 40, cursorX >> 8, cursorY >> 8, 20, 12, 180, 180, 800, 400);
					if (playerLives <= 0) {
						 caught = true;
						 caughtTimer = 0;
						 // Returning skips movement and animation on the frame of capture. After
						 // that, only caughtTimer advances.
						 return;
					}
			  }

			  // Only from states 0, 2 or 4, an entity in state 2 with dir 2 on the player's tile
			  // is consumed and starts the switch toward post 1.
			  for(i = 0; i < cellCount; ++i) {
					int tx = cameraXs[i] / 24 >> 8;
					int ty = cameraYs[i] / 24 >> 8;
					if (entityStates[i] == 2 && entityDirs[i] == 2 && tx == playerTileX && ty == playerTileY && (playerState == 0 || playerState == 2 || playerState == 4)) {
						 playerState = 5;
						 entityStates[i] = 0;
						 blinkDelay = 0;
						 blinkCount = 0;
					}
			  }

			  playerStateTime += elapsed;
			  // 0 walks to post 0 and 2 fires downward from it. 1 walks to post 1 and 3 fires
			  // upward. 4 and 5 are 1200 ms animations ending in 0 and 1. States 1 and 3 fall back
			  // to 4 after 7000 ms.
			  switch(playerState) {
			  case 0:
					homeTileX = guardHomeX[0];
					if (playerTileX == guardHomeX[0]) {
						 playerState = 2;
						 // On the lowest difficulty the first shot from this post comes after 1500 ms,
						 // otherwise after 800 ms.
						 cooldown = chosenDifficulty < 1 ? 1500 : 800;
					}
					break;
			  case 1:
					if (playerStateTime >= 7000) {
						 playerState = 4;
						 blinkDelay = 0;
						 blinkCount = 2;
					}

					homeTileX = guardHomeX[1];
					if (playerTileX == guardHomeX[1]) {
						 playerState = 3;
						 cooldown = chosenDifficulty < 1 ? 1500 : 800;
					}
					break;
			  case 2:
					if (playerTileX != guardHomeX[0]) {
						 playerState = 0;
						 break;
					}

					cooldown -= elapsed;
					if (cooldown <= 0 && !chasing) {
						 cooldown = 1500;
						 shouting = true;
						 shoutTimer = 0;
						 chasing = true;
						 chaseDir = 1;
						 chaseTimer = 0;
						 chaseFrame = 0;
						 chaseSprite = 266;
						 chaseTileX = playerTileX;
						 chaseTileY = playerTileY;
						 chaseNextTile = chaseTileY + 1;
						 chaseX = playerTileX * 24 << 8;
						 chaseY = playerTileY * 24 << 8;
						 emitBurst(1, 10, cursorX >> 8, (cursorY >> 8) + 10, 15, 12, 360, 90, 400, 200);
					}
					break;
			  case 3:
					if (playerStateTime >= 7000) {
						 playerState = 4;
						 blinkDelay = 0;
						 blinkCount = 2;
					}

					if (playerTileX != guardHomeX[1]) {
						 playerState = 1;
						 break;
					}

					cooldown -= elapsed;
					if (cooldown <= 0 && !chasing) {
						 cooldown = 1500;
						 shouting = true;
						 shoutTimer = 0;
						 chasing = true;
						 chaseDir = -1;
						 chaseTimer = 0;
						 chaseFrame = 0;
						 chaseSprite = 266;
						 chaseTileX = playerTileX;
						 chaseTileY = playerTileY;
						 chaseNextTile = chaseTileY - 1;
						 chaseX = playerTileX * 24 << 8;
						 chaseY = playerTileY * 24 << 8;
					}
					break;
			  case 4:
					blinkDelay += elapsed;
					if (blinkDelay >= 400) {
						 blinkDelay -= 400;
						 --blinkCount;
						 if (blinkCount < 0) {
							  playerState = 0;
							  playerStateTime = 0;
						 }
					}
					break;
			  case 5:
					blinkDelay += elapsed;
					if (blinkDelay >= 400) {
						 blinkDelay -= 400;
						 ++blinkCount;
						 if (blinkCount >= 3) {
							  playerState = 1;
							  playerStateTime = 0;
						 }
					}
			  }

			  int targetX;
			  // The player walks toward homeTileX one tile at a time and picks a new tile only
			  // after the last one is reached. A blocked neighbour leaves targetTileX unchanged,
			  // so the player waits.
			  if (playerTileX == targetTileX && playerTileX != homeTileX) {
					if (playerTileX < homeTileX && !isBlockedCell(playerTileX + 1, playerTileY)) {
						 targetTileX = playerTileX + 1;
					} else if (playerTileX > homeTileX && !isBlockedCell(playerTileX - 1, playerTileY)) {
						 targetTileX = playerTileX - 1;
					}
			  }

			  if (playerTileX != targetTileX) {
					// One tile takes 1600 ms on the lowest difficulty, otherwise 1200 ms. For
					// example, 40 ms elapsed moves 6144 * 40 / 1600 = 153 units, about 0.6 px.
					targetX = ((targetTileX - playerTileX) * 24 << 8) * elapsed / (chosenDifficulty < 1 ? 1600 : 1200);
					cursorX += targetX;
					int targetPx = targetTileX * 24 << 8;
					// The tile index switches once the cursor reaches or passes the target pixel.
					// cursorX is not clamped, so any overshoot carries into the next step.
					if (playerTileX < targetTileX && targetPx <= cursorX || playerTileX > targetTileX && targetPx >= cursorX) {
						 playerTileX = targetTileX;
					}
			  }

			  if (chasing) {
					chaseTimer += elapsed;
					if (chaseTimer >= 2000) {
						 chasing = false;
					}

					if (hasTileFlag(chaseTileX, chaseTileY, 64)) {
						 chasing = false;
					}

					chaseFrame += elapsed;
					if (chaseFrame >= 300) {
						 chaseSprite = chaseSprite == 266 ? 267 : 266;
						 chaseFrame -= 300;
					}

					// The shot covers one tile per 200 ms. For example, 50 ms gives 6144 * 50 /
					// 200 = 1536 units, which is 6 px.
					targetX = 6144 * elapsed / 200;
					chaseY += targetX * chaseDir;
					int targetPx = chaseNextTile * 24 << 8;
					// Once the shot crosses into its next tile, it either aims one tile further or
					// stops when that tile has flag 64.
					if (chaseTileY < chaseNextTile && targetPx <= chaseY || chaseTileY > chaseNextTile && targetPx >= chaseY) {
						 chaseTileY = chaseNextTile;
						 if (!hasTileFlag(chaseTileX, chaseTileY + chaseDir, 64)) {
							  chaseNextTile += chaseDir;
						 } else {
							  chasing = false;
						 }
					}

					for(i = 0; i < 2; ++i) {
						 if (chaseTileX == guardHomeX[i] && chaseTileY == guardHomeY[i]) {
							  chasing = false;
							  --lives[i];
							  flashingPlayer = i;
							  hitTimer = 0;
							  hitFrames = 7;
							  attackTimer[i] = 0;
							  hudRepaints = 1;
							  emitBurst(1, 30, chaseX >> 8, chaseY >> 8, 20, 12, i == 0 ? 360 : 180, 180, 600, 200);
						 }
					}
			  }

			  animTimer += elapsed;
			  if (animTimer >= 250) {
					++animFrame;
					animTimer -= 250;
					if (animFrame >= 4) {
						 animFrame = 0;
					}
			  }

			  flickerTimer += elapsed;
			  if (flickerTimer >= 250) {
					++flickerFrame;
					flickerTimer -= 250;
					if (flickerFrame >= 5) {
						 flickerFrame = 0;
					}
			  }

			  if (shouting) {
					shoutTimer += elapsed;
					if (shoutTimer >= 200) {
						 shouting = false;
					}
			  }

			  blinkTimer += elapsed;
			  if (blinkTimer >= 700) {
					blinkTimer -= 700;
					blinkFlag = !blinkFlag;
			  }

		 }
	}

	private static void paintView(Graphics graphics) {
		 // World pixels become screen pixels by subtracting the camera centre and adding half the
		 // view.
		 int screenX = (cursorX >> 8) - cameraOffset[0] + (ScreenBase.screenWidth >> 1);
		 int screenY = (cursorY >> 8) - cameraOffset[1] + (viewHeight >> 1);
		 if (chasing) {
			  ResourceCache.drawFrame((chaseX >> 8) - cameraOffset[0] + (ScreenBase.screenWidth >> 1), (chaseY >> 8) - cameraOffset[1] + (viewHeight >> 1), chaseSprite, graphics);
		 }

		 for(int i = 0; i < 6; ++i) {
			  ResourceCache.drawFrame(screenX, screenY, animSprites[animFrame][i], graphics);
		 }

		 ResourceCache.drawFrame(screenX, screenY, 235, graphics);
		 ResourceCache.drawFrame(screenX, screenY, 236, graphics);
		 ResourceCache.drawFrame(screenX, screenY, 237, graphics);
		 ResourceCache.drawFrame(screenX, screenY, flickerPattern[flickerFrame], graphics);
		 switch(playerState) {
		 case 0:
		 case 2:
			  if (shouting) {
					ResourceCache.drawFrame(screenX, screenY, 257, graphics);
			  } else {
					ResourceCache.drawFrame(screenX, screenY, 256, graphics);
					if (blinkFlag) {
						 ResourceCache.drawFrame(screenX, screenY, 258, graphics);
					}
			  }
			  break;
		 case 1:
		 case 3:
			  ResourceCache.drawFrame(screenX, screenY, 262, graphics);
			  break;
		 case 4:
		 case 5:
			  // State 4 counts blinkCount down from 2 and state 5 up from 0, and both leave
			  // their state in the same update that pushes the value out of 0..2, so the index
			  // painted here stays within 0..2.
			  ResourceCache.drawFrame(screenX, screenY, alarmSprites[blinkCount], graphics);
		 }

		 for(int i = 0; i <= itemCount; ++i) {
			  if (itemType[i] == 1) {
					graphics.setColor(10667067);
					// Item coordinates carry 14 fractional bits, not 8 like the other positions.
					int px = (itemX[i] >> 14) - cameraOffset[0] + (ScreenBase.screenWidth >> 1);
					int py = (itemY[i] >> 14) - cameraOffset[1] + (viewHeight >> 1);
					graphics.drawLine(px, py, px, py);
			  } else if (itemType[i] == 6) {
					graphics.setColor(9002213);
					int px = (itemX[i] >> 14) - cameraOffset[0] + (ScreenBase.screenWidth >> 1);
					int py = (itemY[i] >> 14) - cameraOffset[1] + (viewHeight >> 1);
					graphics.drawLine(px, py, px, py);
			  }
		 }

		 int iconWidth = ResourceCache.getFrameValue(239, 4);
		 int barWidth = 5 * ResourceCache.getFrameValue(239, 2);
		 int iconHeight = ResourceCache.getFrameValue(240, 3);
		 int left = screenX - iconWidth;
		 int top;
		 // The clipped redraw runs only when the top of the icon is above the view's bottom edge,
		 // and the clip is cut off there.
		 if ((top = screenY - iconHeight) < viewHeight) {
			  int clipHeight = 2 * iconHeight + 4;
			  if (top + clipHeight >= viewHeight) {
					clipHeight = viewHeight - top;
			  }

			  // Redraw the surrounding cells over the player so they stay in front.
			  graphics.setClip(left - 2, top - 4, barWidth + 9, clipHeight + 4);
			  int tileX = playerTileX;
			  int tileY = playerTileY;
			  drawTileCell(tileX - 1, tileY, graphics);
			  drawTileCell(tileX + 1, tileY, graphics);
			  drawTileCell(tileX - 2, tileY, graphics);
			  drawTileCell(tileX + 2, tileY, graphics);
			  drawTileCell(tileX - 1, tileY + 1, graphics);
			  drawTileCell(tileX, tileY + 1, graphics);
			  drawTileCell(tileX + 1, tileY + 1, graphics);
			  drawTileCell(tileX - 2, tileY + 1, graphics);
			  drawTileCell(tileX + 2, tileY + 1, graphics);
			  drawTileCell(tileX + 3, tileY + 1, graphics);
			  drawTileCell(tileX - 1, tileY + 2, graphics);
			  drawTileCell(tileX, tileY + 2, graphics);
			  drawTileCell(tileX + 1, tileY + 2, graphics);
			  drawTileCell(tileX - 2, tileY + 2, graphics);
			  drawTileCell(tileX + 2, tileY + 2, graphics);
			  drawTileCell(tileX + 3, tileY + 2, graphics);
		 }

	}

	private static void resetPlayer(int tileX, int tileY) {
		 playerTileX = tileX;
		 playerTileY = tileY;
		 // The cursor sits exactly on the tile and that tile is the walk target, so no step is in
		 // progress.
		 cursorX = playerTileX * 24 << 8;
		 cursorY = playerTileY * 24 << 8;
		 targetTileX = playerTileX;
		 playerState = 0;
		 playerActive = true;
		 caught = false;
		 playerLives = 3;
		 fullIconCount = playerLives;
		 hunterMax = 3;
		 cameraLowered = true;
		 clearFlag = false;
		 layoutProgressBar();
	}

	private static void resetCat(int tileX, int tileY) {
		 catX = tileX * 24 << 8;
		 catY = tileY * 24 << 8;
		 catTimer = 0;
		 catState = 3;
		 catAlertState = 0;
		 catStateTimer = 0;
		 catTarget = 2;
		 alarmOn = true;
		 spawnCooldown = 0;

		 for(int i = 0; i < 16; ++i) {
			  // A negative timer marks a free effect slot, and spawnEffect fills the first one.
			  effectTimer[i] = -1;
		 }

		 iconSet = 289;
		 catLives = 4;
		 fullIconCount = catLives;
		 hunterMax = 4;
		 cameraLowered = true;
		 clearFlag = false;
		 layoutProgressBar();
	}

	private static void updateCat(int elapsed) {
		 catTimer += elapsed;
		 catStateTimer += elapsed;
		 spawnCooldown += elapsed;

		 int index;
		 // Timers keep falling below zero, which frees each slot 666 ms after it was filled.
		 for(index = 0; index < 16; ++index) {
			  effectTimer[index] -= elapsed;
		 }

		 switch(catState) {
		 case 0:
		 case 1:
		 case 2:
			  // Subtracting the period keeps the remainder, so effects come every 150 ms in states
			  // 0 to 2 and every 300 ms in state 3.
			  if (spawnCooldown > 150) {
					spawnCooldown -= 150;
					spawnEffect(catX >> 8, catY >> 8);
			  }
			  break;
		 case 3:
			  if (spawnCooldown > 300) {
					spawnCooldown -= 300;
					spawnEffect(catX >> 8, catY >> 8);
			  }
		 }

		 switch(catState) {
		 case 0:
			  if (catTimer > 1000) {
					catTimer = 0;
					catHasHit = false;
					catState = 1;
			  }
			  break;
		 case 1:
			  if (catTarget == 1 && entityStates[0] != 3 && catX == cameraXs[0] && catY == cameraYs[0]) {
					entityStates[0] = 3;
					entityAges[0] = 0;
					guardTarget[0] = -1;
					guardTarget[1] = -1;
					// The >>> 1 keeps the random value non-negative before the modulo. The pair
					// index is doubled to reach its x entry; for example, 3 pairs and a remainder
					// of 2 read entries 4 and 5.
					index = (Game.nextRandom() >>> 1) % (catStepOffsets.length >> 1);
					index <<= 1;
					pathTargetX[0] = catStepOffsets[index];
					pathTargetY[0] = catStepOffsets[index + 1];
			  }

			  int px;
			  int py;
			  if (!catHasHit) {
					px = catX >> 8;
					py = catY >> 8;

					// catHasHit limits the cat to one hit per visit to state 1. It is cleared
					// when state 0 hands over.
					for(index = 0; index < 2; ++index) {
						 if (Math.abs(guardPixelX[index] - px) < 4 && Math.abs(guardPixelY[index] - py) < 4) {
							  --lives[index];
							  flashingPlayer = index;
							  hitTimer = 0;
							  hitFrames = 7;
							  attackTimer[index] = 0;
							  hudRepaints = 1;
							  catHasHit = true;
						 }
					}
			  }

			  if (catAlertState == 0 && getTileId((catX >> 8) / 24, (catY >> 8) / 24) - 8 == 109) {
					px = (catX >> 8) / 24;
					py = (catY >> 8) / 24;
					int nx = 0;
					int ny = 0;

					// Look for a free cell near the cat.
					int attempt;
					for(attempt = 0; attempt < 20; ++attempt) {
						 // Unlike the spawn-point pick, nextRandom() is not shifted here. If it can
						 // return negative values, the offset spans -2..2; otherwise it spans
						 // 0..2.
						 nx = px + Game.nextRandom() % 3;
						 ny = py + Game.nextRandom() % 3;
						 if (getTileId(nx, ny) < 8) {
							  break;
						 }
					}

					// After 20 failed tries, catAlertState stays 0, so the search repeats next
					// frame. The burst is emitted either way.
					if (attempt < 20) {
						 mouseX = nx * 24 << 8;
						 mouseY = ny * 24 << 8;
						 catStateTimer = 0;
						 catAlertState = 1;
						 catPathX = guardX[1];
						 catPathY = guardY[1];
						 catTarget = 3;
						 catTimer = 0;
						 catState = 2;
					}

					emitBurst(2, 50, catX >> 8, catY >> 8, 20, 12, 0, 360, 800, 300);
			  }

			  // After 700 ms the cat moves to state 2. A trip toward catPathX/catPathY (target 3) is
			  // marked 4, so state 2 brings the cat back to savedCatX/savedCatY.
			  if (catTimer > 700) {
					catTimer = 0;
					catState = 2;
					if (catTarget == 3) {
						 catTarget = 4;
					} else {
						 catTarget = 0;
					}
			  }
			  break;
		 case 2:
			  if (catTimer > 1000) {
					catTimer = 0;
					if (catLives <= 0) {
						 catState = 4;
					} else {
						 catState = 3;
						 // With difficulty 0, a target-3 trip skips the jump and catTarget is
						 // reset to 0.
						 if (catTarget == 3 && chosenDifficulty != 0) {
							  savedCatX = catX;
							  savedCatY = catY;
							  // 43008 and 49152 are 168 and 192 pixels, the corner of tile (7, 8).
							  // Setting catTimer to -2000 holds the cat still in state 3 for two
							  // seconds before it moves.
							  catX = 43008;
							  catY = 49152;
							  catTimer = -2000;
						 } else if (catTarget == 4) {
							  catX = savedCatX;
							  catY = savedCatY;
						 } else {
							  catTarget = 0;
						 }
					}
			  }
			  break;
		 case 3:
			  if (catTimer < 0) {
					break;
			  }

			  if (catLives <= 0) {
					catState = 4;
					catTimer = 0;
					break;
			  }

			  if (catTarget != 3 && catTimer > 2000) {
					catTimer = 0;
					px = (cameraXs[0] >> 8) / 24;
					py = (cameraYs[0] >> 8) / 24;
					int ctx = (catX >> 8) / 24;
					int cty = (catY >> 8) / 24;
					int code = getTileId(px, py) - 8;
					int dx = ctx - px;
					int dy = cty - py;
					// The code >= 0 check keeps the tileFlags index in range for ids under 8.
					// guardX[0] becomes the target when the entity's tile has flag bit 1 or the
					// entity is 8 or more tiles away (squared distance 64).
					if (code >= 0 && (tileFlags[code] & 1) != 0 || dx * dx + dy * dy >= 64) {
						 catTarget = 2;
					} else {
						 catTarget = 1;
					}
			  }

			  int targetX = -1;
			  int targetY = -1;
			  switch (catTarget){
			  case 1:
					targetX = cameraXs[0];
					targetY = cameraYs[0];
					break;
			  case 2:
					targetX = guardX[0];
					targetY = guardY[0];
					break;
			  case 3:
					targetX = catPathX;
					targetY = catPathY;
			  }

			  // -1 means no target, which is the case for catTarget 0 and 4. The cat then stands
			  // still until state 3 picks a new target after 2000 ms. This works only while real
			  // positions are non-negative.
			  if (targetX >= 0) {
					int stepX = 0;
					if (targetX > catX) {
						 stepX = 1;
					} else if (targetX < catX) {
						 stepX = -1;
					}

					int stepY = 0;
					if (targetY > catY) {
						 stepY = 1;
					} else if (targetY < catY) {
						 stepY = -1;
					}

					// Speed is 2 fixed-point units per millisecond, so one tile (24 << 8 = 6144)
					// takes 3072 ms.
					int nextX = catX + stepX * elapsed * 2;
					int nextY = catY + stepY * elapsed * 2;
					if (targetX >= catX) {
						 facingLeft = false;
					} else {
						 facingLeft = true;
					}

					// Arrival needs both axes to reach or pass the target in one step. An axis
					// already on target has step 0 and counts as reached, so the cat can finish
					// one axis first and keep walking the other.
					if ((catX <= targetX && nextX >= targetX || catX >= targetX && nextX <= targetX) && (catY <= targetY && nextY >= targetY || catY >= targetY && nextY <= targetY)) {
						 catX = targetX;
						 catY = targetY;
						 catState = 0;
						 catTimer = 0;
						 break;
					}

					catX = nextX;
					catY = nextY;
			  }
			  break;
		 case 4:
			  if (catTimer > 2000) {
					resetLinkedTriggers(9);
					catTimer = 0;
			  }
		 }

		 // 1 plays the enter frames for 1000 ms. 4 waits up to 5000 ms for a nonzero tile under
		 // the mouse position, which costs a cat life. 3 plays the exit frames for 1000 ms, and 2
		 // restarts the exit.
		 switch(catAlertState) {
		 case 0:
			  return;
		 case 1:
			  if (catStateTimer > 1000) {
					catStateTimer = 0;
					catAlertState = 4;
					return;
			  }
			  break;
		 case 2:
			  catStateTimer = 0;
			  catAlertState = 3;
			  break;
		 case 3:
			  if (catStateTimer > 1000) {
					catStateTimer = 0;
					catAlertState = 0;
					return;
			  }
			  break;
		 case 4:
			  boolean hit = false;
			  if (getTileId((mouseX >> 8) / 24, (mouseY >> 8) / 24) > 0) {
					hit = true;
					--catLives;
					fullIconCount = catLives;
					emitBurst(2, 50, mouseX >> 8, mouseY >> 8, 20, 12, 0, 360, 800, 300);
			  }

			  if (hit || catStateTimer > 5000) {
					catStateTimer = 0;
					catAlertState = 3;
					return;
			  }
		 }
	}

	private static void spawnEffect(int baseX, int baseY) {
		 baseX += Game.nextRandom() % 12;
		 baseY += Game.nextRandom() % 12;
		 // Adding 12, half a tile, tests the tile under the effect's centre. Effects are dropped
		 // on tiles with id 8 or more, and also when all 16 slots are busy.
		 if (getTileId((baseX + 12) / 24, (baseY + 12) / 24) >= 8) {
			  return;
		 }

		 for(int i = 0; i < 16; ++i) {
			  if (effectTimer[i] < 0) {
					effectX[i] = baseX;
					effectY[i] = baseY;
					effectTimer[i] = 666;
					return;
			  }
		 }

	}

	// slot >= 0 paints one effect, -1 the drop at the mouse position, -2 the cat.
	private static void paintEffect(Graphics graphics, int slot) {
		 int screenX;
		 int screenY;
		 if (slot >= 0) {
			  if (effectTimer[slot] < 0) {
					return;
			  }

			  int frame;
			  // Frames run backwards as the timer counts down. With 3 sprites each lasts 666 / 3 =
			  // 222 ms, and a fresh timer of 666 gives 3, clamped to 2.
			  if ((frame = effectTimer[slot] / (666 / effectSprites.length)) > effectSprites.length - 1) {
					frame = effectSprites.length - 1;
			  }

			  drawSprite(effectSprites[frame], effectX[slot], effectY[slot], 0, 0, graphics);
		 } else if (slot == -1) {
			  if (catAlertState == 0) {
					return;
			  }

			  screenX = (mouseX >> 8) - cameraOffset[0] + (ScreenBase.screenWidth >> 1);
			  screenY = (mouseY >> 8) - cameraOffset[1] + (viewHeight >> 1);
			  int dropIndex;
			  int altIndex;
			  if (catAlertState != 3 && catAlertState != 1) {
					dropIndex = catStateTimer / 100 % dropSprites.length;
					ResourceCache.drawFrame(screenX, screenY, dropSprites[dropIndex], graphics);
					ResourceCache.drawFrame(screenX, screenY, 268, graphics);
					altIndex = catStateTimer / 130 % dropSpritesAlt.length;
					ResourceCache.drawFrame(screenX, screenY, dropSpritesAlt[altIndex], graphics);
			  } else {
					short[][] frames;
					label103: {
						 frames = comboFrames;
						 if (catAlertState != 1) {
							  break label103;
						 }

						 frames = comboFramesAlt;
					}

					// The frames are spread evenly over the 1000 ms of alert states 1 and 3,
					// clamped at both ends.
					if ((altIndex = catStateTimer * frames.length / 1000) > frames.length - 1) {
						 altIndex = frames.length - 1;
					} else if (altIndex < 0) {
						 altIndex = 0;
					}

					for(dropIndex = 0; dropIndex < frames[altIndex].length; ++dropIndex) {
						 ResourceCache.drawFrame(screenX, screenY, frames[altIndex][dropIndex], graphics);
					}
			  }

			  drawTileBlob((mouseX >> 8) / 24, (mouseY >> 8) / 24, graphics);
		 } else if (slot == -2) {
			  if (catState == 3 || catState == 4) {
					return;
			  }

			  short spriteId = 279;
			  int barWidth = ResourceCache.getFrameValue(279, 3);
			  int width = 0;
			  if (catState == 0) {
					// The bar empties over the 1000 ms of state 0 and fills over the 1000 ms of
					// state 2. State 1 shows walking frames spread over its 700 ms instead.
					width = barWidth * (1000 - catTimer) / 1000;
			  } else if (catState == 2) {
					width = barWidth * catTimer / 1000;
			  } else {
					short[] sprites = dropSequenceAlt;
					if (!facingLeft) {
						 sprites = dropSequence;
					}

					int idx;
					if ((idx = catTimer * sprites.length / 700) > sprites.length - 1) {
						 idx = sprites.length - 1;
					} else if (idx < 0) {
						 idx = 0;
					}

					spriteId = sprites[idx];
			  }

			  screenX = catX >> 8;
			  screenY = catY >> 8;
			  drawSprite(spriteId, screenX, screenY, width, 3, graphics);
		 }
	}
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
        // and the level's type-20 records with id 8 are fired.
        if (shellGameOver) {
            overTimer += elapsed;
            if (overTimer >= 1000) {
                shellGameActive = false;
                cameraLowered = false;
                resetLinkedTriggers(8);
            }
            return;
        }

        bobTimer += elapsed;
        // bobFrame steps through 0..7 every 150 ms, a 1200 ms cycle used for bobbing in
        // drawShellGame.
        if (bobTimer >= 150) {
            bobTimer -= 150;
            bobFrame++;
            if (bobFrame >= 8) {
                bobFrame = 0;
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
                        pieceVisible[i] = true;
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
                    barValue = delayTimes[3];
                    clearFlag = true;
                    phase = 3;
                    flags[0] = true;
                    break;
                }

                if (swapping) {
                    swapTimer += elapsed;
                    if (swapTimer >= swapDuration) {
                        // swap finished: the two pieces trade their grid cells
                        for (int i = 0; i < 2; i++) {
                            pieceX[moveOwners[i]] = oldX[1 - i];
                            pieceY[moveOwners[i]] = oldY[1 - i];
                            pixelX[moveOwners[i]] = pieceX[moveOwners[i]] * 24 << 8;
                            pixelY[moveOwners[i]] = pieceY[moveOwners[i]] * 24 << 8;
                        }
                        swapping = false;
                        break;
                    }
                    for (int i = 0; i < 2; i++) {
                        // delta is the piece's own position minus its partner's. So when swapTimer
                        // reaches swapDuration, each piece sits where the other started.
                        pixelX[moveOwners[i]] = fromX[i] - deltaX[i] * swapTimer / swapDuration;
                        pixelY[moveOwners[i]] = fromY[i] - deltaY[i] * swapTimer / swapDuration;
                    }
                    break;
                }

                if (swapTimer < delayTimes[2]) {
                    // pick two different pieces and start moving them towards each other
                    swapping = true;
                    swapTimer = 0;
                    swapDuration = (chosenDifficulty < 1 ? 230 : 280) + nextRandom() % 70;
                    // >>>1 makes the random value non-negative before %3, giving 0..2. The loop
                    // below guarantees two different pieces.
                    moveOwners[0] = (nextRandom() >>> 1) % 3;
                    do {
                        moveOwners[1] = (nextRandom() >>> 1) % 3;
                    } while (moveOwners[0] == moveOwners[1]);
                    for (int i = 0; i < 2; i++) {
                        oldX[i] = pieceX[moveOwners[i]];
                        oldY[i] = pieceY[moveOwners[i]];
                        fromX[i] = pixelX[moveOwners[i]];
                        fromY[i] = pixelY[moveOwners[i]];
                    }
                    for (int i = 0; i < 2; i++) {
                        deltaX[i] = pixelX[moveOwners[i]] - pixelX[moveOwners[1 - i]];
                        deltaY[i] = pixelY[moveOwners[i]] - pixelY[moveOwners[1 - i]];
                    }
                }
                break;
            case 3:
                barValue = delayTimes[3] - phaseTimer;
                // When time runs out, the active slot loses a shot and only piece 0 stays visible.
                if (phaseTimer >= delayTimes[3]) {
                    lives[activeSlot]--;
                    flashingPlayer = activeSlot;
                    hitTimer = 0;
                    hitFrames = 7;
                    attackTimer[activeSlot] = 0;
                    hudRepaints = 1;
                    phase = 4;
                    phaseTimer = 0;
                    clearFlag = false;
                    flags[0] = false;
                    for (int i = 1; i < 3; i++) {
                        pieceVisible[i] = false;
                    }
                    pieceVisible[0] = true;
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
                                    shellGameOver = true;
                                    overTimer = 0;
                                    return;
                                }
                            } else if (facing2 == 1) {
                                lives[0]--;
                                flashingPlayer = 0;
                                hitTimer = 0;
                                hitFrames = 7;
                                attackTimer[0] = 0;
                                hudRepaints = 1;
                            } else {
                                lives[1]--;
                                flashingPlayer = 1;
                                hitTimer = 0;
                                hitFrames = 7;
                                hudRepaints = 1;
                            }
                        }
                        phase = 4;
                        phaseTimer = 0;
                        clearFlag = false;
                        flags[0] = false;
                        for (int j = 1; j < 3; j++) {
                            pieceVisible[j] = false;
                        }
                    }
                }
                break;
            case 4:
                if (phaseTimer >= delayTimes[4]) {
                    cellX[activeSlot] = (byte) gridX;
                    cellY[activeSlot] = (byte) gridY;
                    keyState = 0;
                    stepping[activeSlot] = false;
                    moveCell(cellX[activeSlot], cellY[activeSlot], activeSlot);
                    // This is the same layout as startShellGame: piece 0 at the origin, the others 3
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

    private static void drawShellGame(Graphics graphics) {
        for (int i = 0; i <= itemCount; i++) {
            int screenX = (itemX[i] >> 14) - cameraOffset[0] + (ScreenBase.screenWidth >> 1);
            int screenY = (itemY[i] >> 14) - cameraOffset[1] + (viewHeight >> 1);
            if (itemType[i] == 3) {
                graphics.setColor(16711680);
                graphics.drawLine(screenX, screenY, screenX, screenY);
            }
            if (itemType[i] == 7) {
                int endX = (prevItemX[i] >> 14) - cameraOffset[0] + (ScreenBase.screenWidth >> 1);
                int endY = (prevItemY[i] >> 14) - cameraOffset[1] + (viewHeight >> 1);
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
            if (pieceVisible[i]) {
                int screenX = (pixelX[i] >> 8) - cameraOffset[0] + (ScreenBase.screenWidth >> 1);
                int screenY = (pixelY[i] >> 8) - cameraOffset[1] + (viewHeight >> 1);
                int dx = bobFrame % 2 == 1 ? 1 : 0;
                int dy = bobFrame < 4 ? 1 : 0;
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
    private static void startShellGame(int startX, int startY) {
        fullIconCount = 3;
        hunterMax = 3;
        barValue = 0;
        barTotal = delayTimes[3];
        cameraLowered = true;
        clearFlag = false;
        layoutProgressBar();
        shellGameActive = true;
        swapping = false;
        phase = 0;
        ammo = 3;
        shellGameOver = false;
        gridX = guardHomeX[activeSlot];
        gridY = guardHomeY[activeSlot];
        originX = startX;
        originY = startY;
        flags[0] = false;
        flags[1] = false;
        linkPiece(guardHomeX[activeSlot], guardHomeY[activeSlot], (byte) -1);
        facing2 = 0;
        phaseTimer = 0;
        pieceX = new int[3];
        pieceY = new int[3];
        pieceVisible = new boolean[3];
        pixelX = new int[3];
        pixelY = new int[3];
        pieceVisible[0] = true;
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
        moveOwners = new int[2];
        oldX = new int[2];
        oldY = new int[2];
        fromX = new int[2];
        fromY = new int[2];
        deltaX = new int[2];
        deltaY = new int[2];
        sparkTimer = 0;
    }

    public static final void initTables() {
        if (!itemsActive) {
            itemsActive = true;
            itemType = new int[400];
            lifetimes = new int[400];
            itemX = new int[400];
            itemY = new int[400];
            prevItemX = new int[400];
            prevItemY = new int[400];
            velX = new int[400];
            velY = new int[400];
            owners = new int[400];
            int rate = 20520;
            int index = 0;
            int accum = 0;
            // fills the per-degree direction table with an incremental recurrence
            while (index < 360) {
                int step = accum / 57;
                rate -= step;
                accum += rate / 57;
                sineTable[index++] = (short) step;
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
            velX[itemCount] = speed * sineTable[normalized];
            velY[itemCount] = speed * sineTable[perpAngle];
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
            // Scaling by sineTable[90], the table's peak, and then by dx/dist gives the same speed
            // as emitBurst in any direction.
            scaled = (speed = speedRange != 0 ? speedBase + nextRandom() % speedRange : speedBase) * sineTable[90];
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
            prevItemX[itemCount] = itemX[itemCount];
            prevItemY[itemCount] = itemY[itemCount];
            velX[itemCount] = scaled * dx / dist;
            velY[itemCount] = scaled * dy / dist;
            owners[itemCount] = emitOwner;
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
        // accelX[4] takes a small random walk and is reset to 0 once it leaves -2..2.
        accelX[4] += nextRandom() % 2;
        if (accelX[4] < -2 || accelX[4] > 2) {
            accelX[4] = 0;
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
                    prevItemY[i] = prevItemY[itemCount];
                    prevItemX[i] = prevItemX[itemCount];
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
                velX[i] += accelX[type] * elapsed;
                velY[i] += accelY[type] * elapsed;
                prevItemX[i] = itemX[i];
                prevItemY[i] = itemY[i];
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
            for (int i = 0; i < pieceCount; i++) {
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
        // Sequences and enemy frames only advance while patternIndex is 2.
        if (patternIndex != 2) {
            return;
        }
        for (int i = 0; i < 2; i++) {
            if (sequenceStep[i] >= 0) {
                sequenceTimer[i] += elapsed;
                if (sequenceTimer[i] >= 100) {
                    sequenceTimer[i] -= 100;
                    sequenceStep[i]++;
                    // the second sequence starts once the first is halfway through
                    if (i == 0 && sequenceStep[1] < 0 && sequenceStep[0] == sequenceFrames.length / 2) {
                        sequenceStep[1] = 0;
                        sequenceTimer[1] = 0;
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
  private static void paintActors(Graphics graphics) {
    for(int i = 0; i < 2; ++i) {
      if(sequenceStep[i] >= 0) {
        paintTileSprite(sequenceX >> 8, sequenceY >> 8, sequenceFrames[sequenceStep[i]], graphics);
      }
    }

    for(int i = 0; i < 8; ++i) {
      if(enemySlots[i] >= 0) {
        paintTileSprite(enemyPixelX[i] >> 8, enemyPixelY[i] >> 8, enemyFrames[enemySlots[i]], graphics);
      }
    }

  }

  /**
   * Takes x and y in whole pixels. It draws the frame, then redraws the two tile rows below its
   * tile, three columns wide, so that those tiles overlap it.
   */
  private static void paintTileSprite(int x, int y, int frame, Graphics graphics) {
    int tileX = x / 24;
    int tileY = y / 24;
    int screenX = x - (cameraOffset[0] - (ScreenBase.screenWidth >> 1));
    int screenY = y - (cameraOffset[1] - (viewHeight >> 1));
    ResourceCache.drawFrame(screenX, screenY, frame, graphics);
    int offsetX = (int)ResourceCache.frames[frame][4];
    int offsetY = (int)ResourceCache.frames[frame][5];
    short frameWidth = ResourceCache.frames[frame][2];
    short frameHeight = ResourceCache.frames[frame][3];
    int left = screenX - offsetX;
    int top = screenY - offsetY;
    // A sprite whose top is at or below the game area gets no overdraw. The clip is cut so the
    // redraw never spills past the bottom.
    if(top < viewHeight) {
      int clipHeight = (int)frameHeight + 4;
      if(top + clipHeight >= viewHeight) {
        clipHeight = viewHeight - top;
      }

      int oldClipX = graphics.getClipX();
      int oldClipY = graphics.getClipY();
      int oldClipWidth = graphics.getClipWidth();
      int oldClipHeight = graphics.getClipHeight();
      // Redraw the tiles below the sprite so that they overlap it.
      graphics.setClip(left - (int)frameWidth, top, 3 * frameWidth, clipHeight);
      drawTileCell(tileX - 1, tileY + 1, graphics);
      drawTileCell(tileX, tileY + 1, graphics);
      drawTileCell(tileX + 1, tileY + 1, graphics);
      drawTileCell(tileX - 1, tileY + 2, graphics);
      drawTileCell(tileX, tileY + 2, graphics);
      drawTileCell(tileX + 1, tileY + 2, graphics);
      // Restores the caller's clip, which the tile redraw would otherwise leave narrowed.
      graphics.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
    }
  }

  /**
   * Only the first player is pursued. The second player is only hit when adjacent, and the hit
   * timer is shared by both players.
   */
  private static void updateChaser(int elapsed) {
    timeLeft -= elapsed;
    // Standing on a blocked cell removes the chaser with a burst. The rest of the update still
    // runs.
    if(isBlockedCell(chaserTileX, chaserTileY)) {
      showCaughtEffect();
    }

    // A new step is only chosen on arrival. Between tiles the else branch moves the chaser.
    if(chaserTileX == goalTileX && chaserTileY == goalTileY) {
      // The chaser stands on its target tile: choose the next step.
      lastTileX = chaserTileX;
      lastTileY = chaserTileY;
      int dx0 = guardHomeX[0] - chaserTileX;
      int dy0 = guardHomeY[0] - chaserTileY;
      boolean nearFirst = false;
      // This is true for the same cell or an orthogonal neighbour, never a diagonal one.
      if(Math.abs(dx0) <= 1 && dy0 == 0 || Math.abs(dy0) <= 1 && dx0 == 0) {
        nearFirst = true;
        // This only runs while the chaser is parked, so the chase animation keeps playing in
        // place.
        moveTimer += elapsed;
      }

      int dx1 = guardHomeX[1] - chaserTileX;
      int dy1 = guardHomeY[1] - chaserTileY;
      boolean nearSecond = false;
      if(Math.abs(dx1) <= 1 && dy1 == 0 || Math.abs(dy1) <= 1 && dx1 == 0) {
        nearSecond = true;
      }

      boolean moved = false;
      // A random choice of which axis to try first. The loop tries each axis once and moves at
      // most one cell.
      int axis = (Game.nextRandom() >>> 1) % 2;

      for(int i = 0; i < 2; ++i) {
        if(axis == 0) {
          if(dx0 > 0 && !moved) {
            if(!isBlockedCell(chaserTileX + 1, chaserTileY)) {
              goalTileX += 1;
              moved = true;
            }
          } else if(dx0 < 0 && !moved && !isBlockedCell(chaserTileX - 1, chaserTileY)) {
            goalTileX -= 1;
            moved = true;
          }
        } else if(dy0 > 0 && !moved) {
          if(!isBlockedCell(chaserTileX, chaserTileY + 1)) {
            goalTileY += 1;
            moved = true;
          }
        } else if(dy0 < 0 && !moved && !isBlockedCell(chaserTileX, chaserTileY - 1)) {
          goalTileY -= 1;
          moved = true;
        }

        axis = (axis + 1) % 2;
      }

      if(!moved) {
        // No direct step toward the first player: try a few random steps.
        int attempts = 0;
        int dx = 0;
        int dy = 0;

        while(true) {
          if((Game.nextRandom() >>> 1) % 2 == 0) {
            dy = (Game.nextRandom() >>> 1) % 2 == 0?-1:1;
          } else {
            dx = (Game.nextRandom() >>> 1) % 2 == 0?-1:1;
          }

          if(!isBlockedCell(chaserTileX + dx, chaserTileY + dy)) {
            goalTileX += dx;
            goalTileY += dy;
            break;
          }

          // Gives up after four blocked tries (attempts 0 to 3) and removes the chaser.
          if(attempts >= 3) {
            showCaughtEffect();
            break;
          }

          ++attempts;
          dy = dx = 0;
        }
      }

      if(goalTileX > chaserTileX) {
        facing = 1;
      }

      if(goalTileX < chaserTileX) {
        facing = 3;
      }

      if(goalTileY > chaserTileY) {
        facing = 2;
      }

      if(goalTileY < chaserTileY) {
        facing = 4;
      }

      // Next to the first player the goal resets to the current cell, so the chaser stays put.
      if(nearFirst) {
        goalTileX = chaserTileX;
        goalTileY = chaserTileY;
        scared = true;
        if(timeLeft <= 0) {
          lives[0] -= 1;
          flashingPlayer = 0;
          hitTimer = 0;
          hitFrames = 7;
          attackTimer[0] = 0;
          hudRepaints = 1;
          // Another hit needs 1500 elapsed units to pass. placeChaser starts the timer at 0, so
          // the first contact hits at once.
          timeLeft = 1500;
        }
      } else {
        scared = false;
      }

      if(nearSecond && timeLeft <= 0) {
        lives[1] -= 1;
        flashingPlayer = 1;
        hitTimer = 0;
        hitFrames = 7;
        attackTimer[1] = 0;
        hudRepaints = 1;
        timeLeft = 1500;
      }
    } else {
      // * binds before <<, so this is (goalTileX * 24) << 8.
      int targetX = goalTileX * 24 << 8;
      int targetY = goalTileY * 24 << 8;
      int startX = lastTileX * 24 << 8;
      int startY = lastTileY * 24 << 8;
      int deltaX = targetX - startX;
      int deltaY = targetY - startY;
      // Covers a whole tile in 1000 elapsed units. For example, 6144 * 50 / 1000 = 307, about 1.2
      // pixels per 50 units.
      int nextX = chaserPixelX + deltaX * elapsed / 1000;
      int nextY = chaserPixelY + deltaY * elapsed / 1000;
      // Snaps to the target once the step reaches or passes it. The axis that is not moving always
      // passes this test.
      if(chaserPixelX <= targetX && nextX >= targetX || chaserPixelX >= targetX && nextX <= targetX) {
        if(chaserPixelY <= targetY && nextY >= targetY || chaserPixelY >= targetY && nextY <= targetY) {
          chaserPixelX = targetX;
          chaserPixelY = targetY;
          // Cast to byte, so column and row stay correct only below 128.
          chaserTileX = (byte)((chaserPixelX >> 8) / 24);
          chaserTileY = (byte)((chaserPixelY >> 8) / 24);
          // Together with the += below, this resets the animation to 0 on arrival.
          moveTimer = -elapsed;
        } else {
          chaserPixelX = nextX;
          chaserPixelY = nextY;
        }
      } else {
        chaserPixelX = nextX;
        chaserPixelY = nextY;
      }

      moveTimer += elapsed;
    }
  }

  private static void paintChaser(Graphics graphics) {
    int screenX = (chaserPixelX >> 8) - cameraOffset[0] + (ScreenBase.screenWidth >> 1);
    int screenY = (chaserPixelY >> 8) - cameraOffset[1] + (viewHeight >> 1);
    ResourceCache.drawFrame(screenX, screenY, 94, graphics);
    // Each frame lasts 150 units. For example, 460 / 150 = 3, and 3 % 4 = 3. The chasing rows need
    // at least as many entries as normalDirFrames[0].
    int step = moveTimer / 150 % normalDirFrames[0].length;
    int frame;
    if(scared) {
      frame = rotatedDirFrames[facing - 1][step];
    } else {
      frame = normalDirFrames[facing - 1][step];
    }

    if(frame >= 0) {
      ResourceCache.drawFrame(screenX, screenY, frame, graphics);
    }

    int offsetX = (int)ResourceCache.frames[frame][4];
    int offsetY = (int)ResourceCache.frames[frame][5];
    short frameWidth = ResourceCache.frames[frame][2];
    short frameHeight = ResourceCache.frames[frame][3];
    int left = screenX - offsetX;
    int top = screenY - offsetY;
    if(top < viewHeight) {
      int clipHeight = (int)frameHeight + 4;
      if(top + clipHeight >= viewHeight) {
        clipHeight = viewHeight - top;
      }

      graphics.setClip(left - 2, top, frameWidth + 7, clipHeight);
      int col = chaserTileX;
      int row = chaserTileY;
      int tile;
      // Reads the tile byte unsigned. The chaser's own cell is redrawn over it only for these four
      // values.
      if((tile = (tileMap[row][col] & 255) - 8) == 125 || tile == 126 || tile == 108 || tile == 120) {
        drawTileCell(col, row, graphics);
      }

      drawTileBlob(col, row, graphics);
    }
  }

  private static void showCaughtEffect() {
    active = false;
    emitBurst(0, 80, chaserPixelX >> 8, chaserPixelY >> 8, 15, 12, 0, 360, 600, 200);
  }

  private static void placeChaser(int col, int row) {
    active = true;
    scared = false;
    timeLeft = 0;
    chaserTileY = row;
    chaserTileX = col;
    goalTileX = col;
    goalTileY = row;
    // With the start equal to the goal, the motion delta is zero until the next step is chosen.
    lastTileX = col;
    lastTileY = row;
    chaserPixelX = chaserTileX * 24 << 8;
    chaserPixelY = chaserTileY * 24 << 8;
    facing = 2;
  }
}
