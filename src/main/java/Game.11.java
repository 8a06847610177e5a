import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Level trigger records, rating statistics, marker drawing and the scrollable menu panel.
public final class Game extends ScreenBase {
    public static byte mode = 0;
    
    private static boolean[] DIRTY = new boolean[2];
    private static int viewHeight = ScreenBase.screenHeight - (0);
    private static boolean redrawPending;

    private static boolean alarmed = false;
    
    private static int[] cameraOffset = new int[4];
    private static boolean firstFrame = true;
    private static byte RANDOM = 1;
      private static byte[] cellX = new byte[2];
      private static byte[] guardHomeX = new byte[2];
      private static byte[] guardHomeY = new byte[2];
      private static int[] markerDelays = new int[2];
      private static boolean[] blinkOn = new boolean[2];
      private static boolean[] ALERTED = new boolean[2];
      private static int[] animTick = new int[2];
      private static byte[] markerStates = new byte[2];
      private static int bestScore;
      private static boolean active2;
      private static final short[][] arrowFrames = {
        {63, 64, 63, 65}, {60, 61, 60, 62}, {54, 55, 54, 56}, {57, 58, 57, 59}
    };
        private static final short[][] arrowFramesAlt = {
        {141, 142, 141, 143}, {135, 136, 135, 137}, {132, 133, 132, 134}, {138, 139, 138, 140}
    };
  	private static byte[] guardIndex = new byte [2];
  	    private static int[] lives = new int [2];
  	  	private static int[] cellWidth = new int [2];
	  	  private static int[] attackTimer = new int[2];
  private static short[] ratingSprites = {54, 57, 63, 60, 88, 89};
   private static int elapsedTicks;
    public static int elapsedMillis = 0;
      public static boolean idle = true;
        /**
         * Parallel to itemIndexMap; -1 marks an item left out of the rating.
         */
        private static final int[] itemCosts = {
       -1,  86,  95,
     123, 100,  -1,
      -1, 270, 102,
     144,  -1,  -1,
     232, 120, 285,
      -1,  -1, 850
    };
          private static final byte[] itemIndexMap = {
        0,  1,  2,  3,  4,  5, 30,   6,  7,  8,  9,  31,  10,  11,  12, 13, 14, 29
    };
    public static MenuItem currentPage = null;
    public static byte[][] tileMap = null;

    private static byte[][] cellFlags;
    private static byte mapWidth, mapHeight;
    private static byte endState;
    
    private static int[] itemTimes = new int[34];
    private static int cellCount;
    private static byte[] entityStates;
    private static int[] cameraXs, cameraYs;
    private static byte[][] alertMap;
    private static int activeCount;
    private static int labelX1, labelX2, barLeftX, barRightX;
    public static int alertPending;
        private static byte[][] program;

    private static int 
        recordCount;
    private static byte[]
       type16Indexes, 
       eastTiles,
       type10Indexes,
       sharedTiles;
     private static int
       count16,
       count19,      
       count10,
       countMixed;
     // trigger state per program record
     private static boolean[] branchFlags;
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
        type16Indexes = type10Indexes = eastTiles = sharedTiles = null;
        if (x > 0) {
            type16Indexes = new byte[x];
        }
        if (y > 0) {
            type10Indexes = new byte[y];
        }
        if (z1 > 0) {
            eastTiles = new byte[z1];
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
                eastTiles[ez1++] = (byte) i;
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
            r = eastTiles[i] & 0xff;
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
            queueCommand(program[r][0], program[r][1]);
            queueCommand(mapX, mapY);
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
                for (int dynamicSlot = 0; dynamicSlot < activeCount; dynamicSlot++) 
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
                if ((match = findMatch(mx, my, -1)) >= 0 && guardIndex[0] != match && guardIndex[1] != match) 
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
                            markerStates[k] = RANDOM;
                            lives[k] = 0;
                            alertPending = 1;
                        }
                    }
                }
                else 
                {
                    cellFlags[my][mx] = 0;
                }
            }
            queueCommand(mx, my);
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
    private final static byte[] directionMasks;
        private final static byte[] argLengths;
    private static final String[] ratingNames;
    private static final int[] columnCodes;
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
            Assets.text (columnCodes[rating]),
            new StringBuffer().append(hours).append("h ").append(time).append("m ").append(mins - time * 60).append("s").toString(),
            new StringBuffer().append("").append(bestScore).toString(),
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
       * positions chosen by bufferX3, pointing up and clipped to the whole screen.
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
                    alertPending = 1;
                    item = true;
                    if (bufferX3[i] == 0) {
                        x = barRightX;
                        y = viewHeight;
                    }
                    else if (bufferX3[i] == 1) {
                        x = barLeftX + 2 * Assets.frameInfo(332, 2);
                        y = viewHeight;
                    }
                    else if (bufferX3[i] == 2) {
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
                x = bufferX3[i] * 24 - 12 - cameraOffset[0]  + (ScreenBase.screenWidth >> 1);
                y = bufferY3[i] * 24 - 12 - cameraOffset[1] + (viewHeight  >> 1);
                dir = bufferZ3[i];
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
                Assets.drawFrame(x, y, markerSprites[dir - 1], gr);
            } else {
                drawSprite(x, y, markerSprites[dir - 1], gr);
            }
        }
    }

        private static boolean[] hasValue;
        private static byte[] bufferX3;
        private static byte[] bufferY3;
        private static byte[] bufferZ3;
        private static boolean[] keyPressedFlags;
    private static final short[] markerSprites;
            private static MenuItem[] menuItems;
            private static int menuHeight, menuWidth;
            private static int contentTop;
            private static int viewportHeight;
            private static int scrollOffset, maxScroll;
            private static int messageScroll;
            
       public static int bonusCount;
       private static int lastSelected;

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
        Font f = Font.getFont(32, 0, 0);
        int margin = f.getHeight() + 4;
        if (len + 8 > ScreenBase.screenHeight - (margin * 2)) {
            len = ScreenBase.screenHeight - (margin * 2) - 8;
        }
        menuItems = items;
        menuHeight = len;
        menuWidth = width;
        contentTop = 0;
        viewportHeight = len;
        int arrowUp = Assets.frameInfo(213, 3) + 2;
        int arrowDn = Assets.frameInfo(214, 3) + 2;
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
         Input.reset ();
        idle = false;
        alertPending = 1;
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
                Assets.drawFrame(
                    originX + (menuWidth  >> 1) + Assets.frameInfo(213, 4) - (Assets.frameInfo(213, 2) >> 1),
                    originY + Assets.frameInfo(213, 5),
                    213, gr);
            }
            if (scrollOffset < maxScroll) {
                Assets.drawFrame(
                    originX + (menuWidth  >> 1) + Assets.frameInfo(214, 4) - (Assets.frameInfo(214, 2) >> 1),
                    originY + menuHeight - Assets.frameInfo(214, 5) - Assets.frameInfo(214, 3),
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
                    Assets.drawFrame(x, rowY - scrollOffset + 1 + (mi.height >> 1), 399, gr);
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
                short[] item = Assets.frames[mi.icons[0]];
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
                    short stepX = Assets.frames[395][2];
                    short stepY = Assets.frames[398][3];
                    for (int j = 0; j < stickW; j += stepX) {
                        Assets.drawFrame(iconX + j, iconY, 395, gr);
                    }
                    for (int j = 0; j < stickH; j += stepY) {
                        Assets.drawFrame(iconX, iconY + j, 397, gr);
                    }
                    for (int j = 0; j < stickW; j += stepX) {
                        Assets.drawFrame(iconX + j, iconY + stickH + 2, 396, gr);
                    }
                    for (int j = 0; j < stickH; j += stepY) {
                        Assets.drawFrame(iconX + stickW, iconY + j, 398, gr);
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
    
}
