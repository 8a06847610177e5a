import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field is static, so all game state belongs to the class and is shared rather than held per
 * instance. Most per-pair arrays have two entries and start at Java defaults of 0, false or null.
 */
public final class Game extends ScreenBase {
    public static byte mode = 0;
    public static byte defaultState = 0;
    private static byte lastState2 = 0;

    public static int animTimer = 0;
    /**
     * Fixed at class load to the screen height of that moment; it does not follow later changes to
     * ScreenBase.screenHeight.
     */
    private static int viewHeight = ScreenBase.screenHeight - 0;

    private static boolean redrawPending;

    private static boolean alarmed = false;

    private static int[] cameraOffset = new int[4];

    private static boolean dirtyPending;

    private static boolean needsUpdate;

    private static boolean firstFrame = true;

    private static boolean blankScreen = false;

    private static boolean exitPending = false;

    public static boolean debugMode = false;

    private static int elapsedTicks2;

    private static int[] cellTiles = new int[15];

    public static int activeSlot = 0;

    private static boolean dirty2 = false;

    private static byte subState = 0;

    private static byte difficulty3 = 0;

    private static byte subStep = 0;

    private static boolean cancelled = false;

    private static byte defaultLevel = 0;

    private static byte resetValue = 1;

    private static byte[] cellX = new byte[2];

    private static byte[] cellY = new byte[2];

    private static int[] guardX = new int[2];

    private static int[] guardY = new int[2];

    private static int[] angle = new int[2];

    private static int[] guardTileY = new int[2];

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

    private static byte[] markerStates = new byte[2];

    private static int maxTicks;

    private static int bestScore;

    private static boolean active2;

    public static boolean[] flags = new boolean[2];

    private static boolean[] visible = new boolean[2];

    private static boolean[] dirty = new boolean[2];

    private static byte[] kindA = new byte[2];

    private static byte[] kindB = new byte[2];

    /**
     * Each row holds three consecutive ids in the order a, b, a, c, so a four-step cycle shows the
     * first id on every other step. Row 2 uses 54 to 56, row 3 uses 57 to 59, row 1 uses 60 to 62
     * and row 0 uses 63 to 65.
     */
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

    private static boolean[] gotFlag = new boolean[2];

    public static int counter;

    private static int[] lives = new int[2];

    private static int[] cellWidth = new int[2];

    private static int[] attackTimer = new int[2];

    private static short[] deathFrames = new short[] { 90, 91, 92, 93 };

    /**
     * levelDelays, levelIntervals and levelScores are parallel three-entry tables. In each table,
     * the first value is double the other two. Intervals are 2.5 times the delays (1600 to 4000),
     * and scores are 1.5 times the intervals (4000 to 6000).
     */
    private static final int[] levelDelays = new int[] { 1600, 800, 800 };

    private static final int[] levelIntervals = new int[] { 4000, 2000, 2000 };

    private static final int[] levelScores = new int[] { 6000, 3000, 3000 };

    /**
     * Both entries start at -1 rather than the default 0 that the other two-entry arrays start
     * with.
     */
    private static int[] anchors = new int[] { -1, -1 };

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

    private static boolean pauseActive = false;

    private static int flashTimer = 0;

    private static int hurryTimer = 2000;

    /**
     * Four consecutive ids, 302 to 305.
     */
    private static int[] patrolFrames = new int[] { 302, 303, 304, 305 };

    /**
     * Fifteen consecutive ids, 306 to 320.
     */
    private static int[] sparkleIds = new int[] { 306, 307, 308, 309, 310, 311, 312, 313, 314, 315, 316, 317, 318, 319,
            320 };

    private static boolean gameOver;

    private static int elapsedTicks;

    public static int elapsedMillis = 0;

    public static boolean idle = true;

    private static MenuItem currentItem;

    private static int bonusTimer = -1;

    private static boolean bonusShown = false;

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
     * frameIndices, itemCosts and itemIndexMap have 18 entries each and line up by position.
     * cellHandles takes its length from frameIndices, so all four change length together.
     */
    private static final int[] frameIndices = new int[] { 35, 36, 37, 38, 39, 40, 66, 41, 42, 43, 44, 67, 45, 46, 47,
            48, 49, 65 };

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

    private static int[] counts = new int[2];

    /**
     * Both entries are computed once when the class loads, so later changes to
     * ScreenBase.screenHeight are not reflected. The first entry is 52 pixels above the bottom,
     * which gives 156 on a 208-pixel screen. The second is one line of the monospace, plain,
     * medium font plus 2 pixels above the bottom. With a 14-pixel font on the same screen, that is
     * 192.
     */
    private static final int[] hudPositions = new int[] { ScreenBase.screenHeight - 28 - 24,
            ScreenBase.screenHeight - (Font.getFont(32, 0, 0).getHeight() + 2) };

    private static int maxItemHeight = -1;

    public static byte activeSide = 0;

    /**
     * Created once when the class loads and shared by every use, since the field is static.
     */
    private static MenuItem cursorItem = new MenuItem("???", 150, 2);

    public static MenuItem currentPage = null;

    public static MenuItem headerItem = null;

    /**
     * Length is fixed at class load from frameIndices.length, which is 18, and every slot starts
     * null.
     */
    public static MenuItem[] cellHandles = new MenuItem[frameIndices.length];

    /**
     * Length is fixed at class load from itemIdsB.length, which is 14, and every slot starts null.
     */
    public static MenuItem[] itemsB = new MenuItem[itemIdsB.length];

    public static int lineCount = 0;

    public static byte[][] tileMap = (byte[][]) null;

    private static byte[][] cellFlags;

    private static int gridKind;

    private static byte[][] gridAux;

    private static byte mapWidth;

    private static byte mapHeight;

    private static byte endState;

    public static byte difficulty;

    private static int lastDrawTicks;

    public static byte viewMode = 4;

    public static byte cameraMode = 4;

    public static int gridHeight = 33;

    public static boolean soundEnabled = true;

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

    public static byte difficulty2;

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

    private static byte[] entityTypes;

    private static byte[] entityStates;

    private static int[] cameraXs;

    private static int[] cameraYs;

    private static int[] entityAnim;

    private static int[] entityCounters;

    private static byte[] entityDirs;

    private static byte[] entityFlags;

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
    private static final int[] dirOffsetsA = new int[] { 0, 0, 0, 0, 1, 0, 1, 0, 1, 1, 1, 1, 0, 1, 0, 1 };

    private static final int[] dirOffsetsB = new int[] { 0, 0, 1, 1, 1, 0, 0, 1, 1, 1, 0, 0, 0, 1, 1, 0 };

    /**
     * Allocated at class load as 17 by 17, giving 289 shorts that all start at 0.
     */
    private static short[][] weights = new short[17][17];

    private static boolean reloadRequested = false;

    /**
     * Five rows of eight offsets each; rows 1 and 2 are all zero.
     */
    private static final byte[][] dirOffsets = new byte[][] { { 0, -4, -6, -1, -5, -4, 0, -7 },
            { 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0 },
            { -3, -7, -7, -7, -7, -8, -7, -7 }, { 6, 0, 0, 3, -6, 0, 1, -3 } };

    private static byte[][] alertMap;

    private static byte[][][] customBlocks;

    private static int cursorTileX;

    private static int cursorTileY;

    private static int cursorEndY;

    private static int cursorEndX;

    private static int activeCount;

    /**
     * The static finals from here on have no initializer, so Java requires each one to be assigned
     * exactly once during static initialization of this class.
     */
    private static final short[] menuKeyCodes;

    private static final short[] pauseKeyCodes;

    private static final short[] arrowIcons;

    private static final short[] lockKeyCodesExtended;

    private static final short[] confirmKeyCodes;

    private static final short[][] bumpOffsetsX;

    private static final short[][] bumpOffsetsY;

    private static boolean cameraLocked;

    private static byte cameraState;

    private static final short[] softKeyCodesA;

    private static final short[] softKeyCodesB;

    private static final short[] softKeyCodesC;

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

    public static int linked;

    private static boolean boardChanged;

    private static boolean bottomDirty;

    private static int cameraLagY;

    private static boolean animating;

    private static int animElapsed;

    private static int animDeltaX1;

    private static int animDeltaY1;

    private static int animDeltaX2;

    private static int animDeltaY2;

    private static int activePlayer;

    private static int hitTimer;

    private static int hitFrames;

    private static long startTimeMillis;

    private static byte[] iconKinds;

    private static int[] iconTimers;

    private static byte[] iconColumns;

    private static byte[] iconRows;

    private static int drawCount;

    private static int fullIconCount;

    private static int hunterMax;

    private static int barMax;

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

    private static int nextStage;

    private static final int halfWidthGrid;

    private static final int halfHeightGrid;

    private static final int cellWidth2;

    private static final int cellHeight;

    private static int[] cellCountsX;

    private static int[] cellCountsY;

    private static boolean scriptActive;

    private static boolean autoPlay;

    private static byte[][] program;

    private static int recordCount;

    private static byte[] type16Indexes;

    private static byte[] eastTiles;

    private static byte[] type10Indexes;

    private static byte[] sharedTiles;

    private static int count16;

    private static int count19;

    private static int count10;

    private static int countMixed;

    private static boolean[] branchFlags;

    private static final byte[] directionMasks;

    private static final short[] delayTable;

    private static final byte[] argLengths;

    private static int scriptCounter;

    private static byte[] scriptOpcodes;

    private static byte[] scriptOperands;

    private static short[] scriptValues;

    private static byte[] scriptTargets;

    private static boolean reselectPending;

    private static int extraCount;

    private static byte[] extraItems;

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

    private static byte cursorStyle;

    public static int bonusCount;

    private static int[] bonusX;

    private static int[] bonusY;

    private static byte[] unitTargetX;

    private static byte[] unitTargetY;

    private static byte[] unitKinds;

    private static byte[] unitStates;

    private static byte[] bonusActive;

    private static byte[] bonusKinds;

    private static final short[] attackFrames;

    private static int[] attackX;

    private static int[] attackY;

    private static int[] attackTimers;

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

    private static int lastBoxIndex;

    private static byte[] markerX;

    private static byte[] markerY;

    public static int hiScore;

    public static int bestLines;

    public static int bestLevel;

    private static byte aiSubState;

    private static byte aiState;

    private static boolean cameraFree;

    private static int cameraFreeX;

    private static int cameraFreeY;

    private static int cameraTrackX;

    private static int cameraTrackY;

    private static int cameraHoldTimer;

    private static boolean cameraTracking;

    private static boolean[] flashing;

    private static final short[] keyIdsB;

    private static final short[] keyIdsC;

    private static boolean keysLocked;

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

    private static int playerX;

    private static int playerY;

    private static int[] ballX;

    private static int[] ballY;

    private static int[] ballVelX;

    private static int[] ballVelY;

    private static short[] ballHits;

    private static boolean[] ballAlive;

    private static boolean ballLaunched;

    private static boolean paddleHit;

    private static boolean roundOver;

    private static boolean roundWon;

    private static int ballState;

    private static short[] particleX;

    private static short[] particleY;

    private static short[] particleVelX;

    private static short[] particleVelY;

    private static short[] particleLife;

    private static byte[] particleKind;

    private static int particleCount;

    private static boolean particlesActive;

    private static int paddleX;

    private static int paddleLength;

    private static final byte[] polyCoords;

    private static final byte[] polyIndices;

    private static int bufferWidth;

    private static int bufferHeight;

    private static int[] scanBuffer;

    private static int offsetX;

    private static int offsetY;

    private static boolean scanReady;

    private static int cursorX;

    private static int cursorY;

    private static int playerTileY;

    private static int playerTileX;

    private static int targetTileX;

    private static int homeTileX;

    private static byte currentKeyByte;

    private static int keyHoldTime;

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

    private static int animTimer2;

    private static short[][] animSprites;

    private static int flickerFrame;

    private static int flickerTimer;

    private static short[] flickerPattern;

    private static boolean blinkFlag;

    private static int blinkTimer;

    private static int blinkCount;

    private static int blinkDelay;

    private static final short[] alarmSprites;

    private static int alarmTimer;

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

    private static boolean catalystFlag;

    private static final byte[] catStepOffsets;

    private static int catCounter;

    private static int comboCount;

    private static int comboTimer;

    private static int comboStep;

    private static short[][] comboFrames;

    private static short[][] comboFramesAlt;

    private static short[] dropSprites;

    private static short[] dropSpritesAlt;

    private static short[] dropSequence;

    private static short[] dropSequenceAlt;

    private static boolean facingLeft;

    private static boolean dropping;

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

    private static boolean pieceLanded;

    private static int overTimer;

    private static boolean[] visible2;

    private static int facing2;

    private static final int[] frames;

    private static int animTick2;

    private static int animFrame2;

    private static boolean waiting;

    private static int waitTimer;

    private static int waitDuration;

    private static int[] moveOwners;

    private static int[] oldX;

    private static int[] oldY;

    private static int[] fromX;

    private static int[] fromY;

    private static int[] deltaX;

    private static int[] deltaY;

    private static int sparkTimer;

    private static boolean spawned;

    private static short[] sparkFrames;

    private static boolean itemsActive;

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

    public static int[] spinSpeed;

    public static int[] accelX;

    public static int[] accelY;

    public static int[] gravity;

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

    private static final int[] enemyOffsets;

    private static int[] enemyTargetX;

    private static int[] enemyTargetY;

    private static int playerPixelX;

    private static int playerPixelY;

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
}
