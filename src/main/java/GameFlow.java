/*
 * Runs startup, pause and resume, menu commands and level entry, all through static state shared
 * with Game, Display and ResourceCache. At startup, handleLifecycle(1) loads base resources and
 * then blocks on lock twice: first until message 6 or 7 records the sound choice, then until the
 * chain of splash panels driven by message 8 sets loadPhase to 7. The posted messages meanwhile
 * run through handleMessage, which flips the same loadState, loadPhase and loadStep under lock.
 * Entering a level always calls enterLevel (load assets) before startLevel (show the game), and
 * leaving one goes through waitForIdle and clearResources.
 */
import javax.microedition.lcdui.Graphics;

public final class GameFlow
{

    private static int language = -1;   // The language that was last set by the user
    private static int loadState = 1;   // How far the startup thread has got
    private static int loadPhase = 1;   // How far the startup callbacks have got
    /**
     * Guards loadState, loadPhase and loadStep, which are shared between the thread blocked in
     * handleLifecycle(1) and the one running handleMessage.
     */
    private static Object lock = new Object();
    private static int loadStep = -1;   // The splash screen currently shown during startup
    /**
     * Set by a pause that comes while state is 1, so that resume and startLevel send the flow back
     * to the menu through message 11 instead of continuing.
     */
    private boolean exitPending = false;
    private boolean resumed = true;

    /**
     * Music id that restoreMenu could not play while paused; resume plays it and restoreMenu
     * clears it to -1.
     */
    private int savedSound = -1;
    /**
     * Screen to show again on resume; restoreMenu consumes it and sets it back to null.
     */
    private ScreenBase pendingScreen = null;
    /**
     * 1 while loading, set by waitForIdle and level entry; 2 once restoreMenu shows a menu; 3 once
     * startLevel shows the game.
     */
    public int state = 1;
    public static boolean busy = false;
    private static boolean restarting = false;
    /**
     * True when Game.loadState found a save; with busy it decides whether main menu item 0 is
     * enabled.
     */
    public static boolean ready = false;
    /**
     * Makes the next message 24 reload the save once before continuing.
     */
    public static boolean pendingReset = false;
    /**
     * Created the first time enterLevel runs; updateMenu dereferences it, so it must not be called
     * before a level has been entered.
     */
    public static Game game = null;

    //Specifies whether the user has enabled music
    public static boolean musicEnabled = false;
    /**
     * Keeps loadSounds to one pass, since both the startup thread and message 2 call it.
     */
    private boolean soundsLoaded = false;

    // The sounds loaded into the sound player
    private static final int[] soundIds = {57, 58, 59, 60, 61, 62, 63};

    // The music played for each level, -123 for none
    private static int[] levelMusic = {57, 59, 60, 61, 59, 62, 61, 59, 60, 62, 61, 60, 59, 62, 57, 59, 59, 59, 59, 59, 59, 59,
            59, 59, 59, 59, 59, 59, 59, 62, 60, 60, -123, 60};

    // The resources loaded for every ordinary level
    private static final short[] menuIds = {29, 41, 28, 33, 34, 9, 14, 24, 13, 10, 15, 31, 25, 16};

    // The resources loaded for each ordinary level in addition to menuIds
    private static final short[][] menuLevelIds = {{2, 1, 17}, {3, 4, 17, 7, 21, 36}, {2, 1, 17, 36}, {3, 4, 21, 5},
            {2, 1, 17, 7}, {2, 1, 30, 26}, {21, 5, 6, 7, 19, 17, 3}, {21, 5, 6, 7, 19, 12}, {5, 6, 7, 3},
            {21, 5, 6, 27, 7, 30}, {8, 7}, {8, 7}, {8, 7, 19}, {19, 18, 30, -1}, {1, 17, 11}, {5}, {5, 36}, {5, 36},
            {5, 36}, {5, 36}, {5}, {5, 36}, {5, 36}, {5, 36}, {5, 36}, {5}, {5}, {5}, {5}, {21, 3, 4, 5, 6, 7, 17},
            {5, 6, 17}, {5, 7}};

    // The resources released when a level is left
    private static final short[] idleIds = {7, 1, 2, 5, 12, 6, 8, 4, 3, 13, 33, 9, 14, 24, 10, 16, 15, 39, 37, 38, 28, 26,
            35, 36, 17, 19, 27, -1, 30, 21, 11, 34, 29, 18, 41};

    static {
        short[][] ranges = {{133, 157}, {157, 161}, {130, 132}, {-1, -1}, {162, 169}, {170, 170}, {-1, -1}, {133, 134},
                {-1, -1}, {171, 172}, {-1, -1}, {-1, -1}, {-1, -1}, {184, 185}, {186, 203}, {104, 106}, {103, 103},
                {107, 107}, {119, 123}, {115, 118}, {128, 128}, {109, 113}, {114, 114}, {129, 129}, {108, 108},
                {127, 127}, {124, 126}, {124, 126}, {124, 126}, {-1, -1}, {175, 183}, {173, 174}};
        short[][] moreRanges = {{144, 148}, {149, 156}, {176, 182}, {78, 174}, {171, 171}, {110, 110}, {185, 185}, {78, 78},
                {189, 203}, {189, 203}, {189, 203}, {189, 203}};
    }


    /**
     * Builds the language list from entries of the form "name;prefix", showing only the part
     * before ';'. With selected -1 no language is set yet, so the title and OK use fixed English
     * text and there is no back command.
     */
    private Menu buildLanguageMenu(int selected) {
        Menu menu = new Menu(selected == -1? "Language" : ResourceCache.getString(10), -1);
        menu.addCommand(0, selected == -1? "OK" : ResourceCache.getString(0), 4, -1);
        if (selected >= 0) {
            menu.addCommand(1, ResourceCache.getString(2), 1, 1);
        }

        String[] languages = ResourceCache.loadStrings();
        String locale = System.getProperty("microedition.locale");
        if (locale != null) {
            // Keeps the two-letter prefix, so a locale such as "en-US" becomes "en" and matches an
            // entry whose text after ';' starts with "en".
            locale = locale.substring(0, 2);
        }
        for (int i = 0; i < languages.length; i++) {
            int semiPos = languages[i].indexOf(';');
            if (semiPos == -1) {
                semiPos = languages[i].length();
            }
            menu.addItem(new MenuItem(languages[i].substring(0, semiPos), menu.itemWidth, 3), -1);

            // Preselect the language matching this phone's locale when the user hasn't chosen one yet.
            if (i == selected || (semiPos < languages[i].length() && selected == -1 && locale != null && languages[i].substring(semiPos + 1).startsWith(locale))) {
                menu.setSelected(i);
                // Setting selected here stops later entries from also matching the locale, so the
                // first match wins.
                selected = i;
            }
        }
        return menu;
    }

    /**
     * Event 1 is start, 2 pause, 3 resume and 4 stops the sound.
     */
    public final void handleLifecycle(int event) {
        switch (event) {

        //Application start
        case 1:
            // Sound stays off until the user answers the sound question with message 6 or 7.
            Sound.setEnabled(false);
            try {
                // The language is the first byte of record "L", written by message 4; a missing or
                // empty record lands in the catch and leaves -1.
                language = Display.readRecord("L")[0];
            }
            catch (Exception ex) {
                language = -1;
            }

            if (language == -1) {
                // Message 3 opens the language menu; message 5 applies the stored language without
                // asking.
                Display.post(3, this);
            }
            else {
                Display.post(5, this);
            }

            ResourceCache.loadObject(40);
            ResourceCache.loadObject(20);

            synchronized (lock) {
                loadState = 4;
                // Posts message 8 to advance the splashes when the sound choice came in before the
                // base resources finished loading: its splash code is yet to run (loadPhase 5) or
                // shows the plain panel of step 0, which has no callback.
                if (loadPhase == 5 || loadStep == 0) {
                    Display.post(8, this);
                }
            }

            ResourceCache.loadObject(22);

            Menu.setListener(this);

            Menu.headerId = 213;
            Menu.footerId = 214;
            Game.resetAll();
            Display.deleteRecord("W");
            // ready records whether a save could be loaded, so Continue can be offered.
            if (Game.loadState()) {
                ready = true;
            }
            else {
                ready = false;
            }

            loadMenuImage();

            //Wait for the sound choice
            synchronized (lock) {
                // loadPhase passes 4 only when message 6 or 7 sets it to 5, after the sound
                // choice.
                while (loadPhase <= 4) {
                    try {
                        lock.wait();
                    }
                    catch (InterruptedException ex) {
                    }
                }
            }

            //Load the sounds
            if (Sound.isEnabled()) {
                loadSounds();
            }

            //Wait for the splash screens to finish
            synchronized (lock) {
                // Set under the lock before waiting, because handleMessage calls notify only once
                // loadState is 5; this way the wake-up at loadPhase 7 cannot be missed.
                loadState = 5;
                while (loadPhase < 7) {
                    try {
                        lock.wait();
                    }
                    catch (InterruptedException ex) {
                    }
                }

                this.restoreMenu();

                // Waits until restoreMenu's screen is actually current before calling releaseObject.
                while (!(Display.getCurrent() instanceof Menu)) {
                    try {
                        Thread.sleep(50L);
                    }
                    catch (InterruptedException ex) {
                    }
                }
                // Resources 40 and 20, loaded at the start of this case, are freed only once a
                // Menu has replaced the splash panels.
                ResourceCache.releaseObject(40);
                ResourceCache.releaseObject(20);
            }
            return;

        //Application paused
        case 2:
            this.resumed = false;
            // Paused while still loading: only exitPending is noted and the screens are left
            // alone.
            if (this.state == 1) {
                this.exitPending = true;
                return;
            }

            this.exitPending = false;
            if (this.state == 3) {
                Game.pauseGame();
                this.pendingScreen = null;

                // In mode 4 the idle counter and cursor are reset, which also changes the soft
                // labels that updateMenu picks.
                if (Game.mode == 4) {
                    Game.idleTicks = 0;
                    Game.cursorVisible = false;
                }

                if (Game.keysLocked) {
                    Game.cancelOverlay();
                }
            }
            else {
                // Outside a level, the current screen is kept so that restoreMenu can show it
                // again on resume.
                this.pendingScreen = Display.getCurrent();
            }

            Display.setCurrent((ScreenBase) null);
            Sound.stop();
            return;

        //Application resumed
        case 3:
            this.resumed = true;

            // Plays the menu music that restoreMenu deferred while the application was paused.
            if (this.savedSound != -1) {
                Sound.play(this.savedSound, -1);
            }
            // A resume during startup leaves the screens to the startup thread.
            if (this.exitPending) {
                return;
            }
            Game.hudRepaints = 2;
            if (this.state == 3) {
                // Resuming inside a level does not continue it: message 11 tears the level down
                // and returns to the menu.
                Display.post(11, this);
                return;
            }
            this.restoreMenu();
            return;

        case 4:
            Sound.stop();
            break;

        default:
            break;
        }
    }

    /**
     * Cases 4 and 5 break to applyLanguage to reload the strings; cases 6, 7 and 8 break out of
     * the switch into the splash sequence below it; every other case returns.
     */
    public final void handleMessage(int id, Object sender) {
        Menu menu = null;
        if (sender instanceof Menu) {
            menu = (Menu) sender;
        }

        applyLanguage: {
            switch (id) {

            //The sound choice at startup
            case 2:
                // Relies on the sender being a Menu; the sound menu's value 1 means music on.
                musicEnabled = (menu.getValue(menu.selection) == 1);
                Sound.setEnabled(musicEnabled);
                if (Sound.isEnabled()) {
                    // A progress panel stays up while the sounds load, and then the same menu is
                    // shown again.
                    Display.setCurrent(ProgressPanel.newProgress(-1));
                    loadSounds();

                    //Play the main menu music
                    Sound.play(57, -1);
                    Display.setCurrent(menu);
                }
                return;

            case 3:
                Display.setCurrent(this.buildLanguageMenu(language));
                return;

            //A language was chosen
            case 4:
                // The selection index is the language index, since buildLanguageMenu adds the
                // entries in the order of ResourceCache.loadStrings.
                language = menu.selection;
                try {
                    Display.writeRecord(new byte[]{(byte)language}, "L");
                }
                catch (Exception ex) {
                }
                break applyLanguage;

            case 5:
                break applyLanguage;

            case 6:
            case 7:
                synchronized (lock) {
                    musicEnabled = (id == 6);
                    Sound.setEnabled(musicEnabled);
                    loadPhase = 5;
                    lock.notify();

                    // loadStep 0 when the startup thread has already reached loadState 4, so the
                    // splash code below moves straight to step 1, the icon. Otherwise -1 becomes
                    // step 0, a plain panel without a callback, and the startup thread's message 8
                    // advances it later.
                    loadStep = (loadState == 4? 0 : -1);
                }
                break;

            case 8:
                break;

            case 9:
                if (Game.musicId >= 0) {
                    Sound.play(Game.musicId, Game.musicLoops);
                    return;
                }
                return;

            case 10:
                Display.quit();
                return;

            case 11:
                waitForIdle();
                clearResources();
                loadMenuImage();
                restoreMenu();
                return;

            // Reloads the save and sets restarting, so the next message 24 enters level 33 with
            // mode 4 and defaultState 4 instead of the saved level.
            case 12:
                waitForIdle();
                clearResources();
                loadMenuImage();
                Game.loadState();

                Sound.play(63, 1);
                Game.pendingAction = -1;

                busy = false;
                restarting = true;

                Display.setCurrent(Menu.create(6));
                return;

            case 13:
                Display.post(11, this);
                return;

            case 14:
                Game.activeSide = 0;
                Game.debugMode = false;
                Game.positionSaved = false;
                // Rewriting id makes the fall-through into case 20 take the new-game branch.
                id = 20;

            case 20:
            case 24:
            {
                this.state = 1;
                ready = true;

                Game.currentPage = null;
                Game.headerItem = null;

                // Drops every item reference from the previous page before the level is loaded.
                for (int i = 0 ; i < Game.itemsA.length ; i++) {
                    Game.itemsA[i] = null;
                }

                for (int i = 0 ; i < Game.itemsB.length ; i++) {
                    Game.itemsB[i] = null;
                }

                int level;
                // A new game wipes the saves and progress and enters level 33. busy false forces
                // Game.startLevel.
                if (id == 20) {
                    busy = false;
                    level = 33;
                    Display.deleteRecord("S");
                    Display.deleteRecord("W");
                    Game.resetAll();
                }
                else {
                    if (pendingReset) {
                        Game.loadState();
                        pendingReset = false;
                    }

                    if (restarting) {
                        Game.currentIndex = 33;
                        Game.mode = 4;
                        Game.defaultState = 4;
                        Game.pendingAction = -1;
                        restarting = false;
                    }

                    level = Game.currentIndex;
                }

                // busy marks a level already in progress. While it is set, continuing keeps that
                // level's state and skips Game.startLevel.
                if (!busy) {
                    Game.startLevel(level);
                    busy = true;
                }

                // enterLevel loads the assets and the screen before startLevel displays the game.
                this.enterLevel(level);
                this.startLevel(level);
                return;
            }

            // Wipes both save records and the progress, then falls through to case 16, which
            // checks for record "S" again.
            case 15:
                Display.deleteRecord("S");
                Display.deleteRecord("W");
                Game.resetAll();
                busy = false;
                ready = false;

            case 16:
                // With a save, menu 2 is shown; otherwise menu 8 is shown with item 1 selected.
                if (Game.hasSaveRecord("S")) {
                    Display.setCurrent(Menu.create(2));
                    return;
                }
                this.state = 1;
                this.loadMenuImage();
                menu = Menu.create(8);
                menu.setSelected(1);
                Display.setCurrent(menu);
                return;

            // Messages 17 to 19 choose a difficulty (chosenDifficulty) and then start a new game through
            // message 14.
            case 17:
                Game.chosenDifficulty = 0;
                Display.post(14, this);
                return;

            case 18:
                Game.chosenDifficulty = 1;
                Display.post(14, this);
                return;

            case 19:
                Game.chosenDifficulty = 2;
                Display.post(14, this);
                return;

            case 23:
            {
                // Puts back the position that message 27 stored before it switched to level 33.
                if (Game.positionSaved) {
                    Game.mode = Game.savedMode;
                    Game.defaultState = Game.savedDefaultState;
                    Game.currentIndex = Game.savedIndex;
                    Game.positionSaved = false;
                }

                Game.activeSide = 0;
                Display.post(24, this);
                return;
            }

            case 25:
                // Clearing restarting makes the next message 24 continue the saved level rather
                // than level 33.
                restarting = false;
                Display.post(24, this);
                return;

            case 26:
                // Tears the level down without showing a menu afterwards.
                waitForIdle();
                clearResources();
                return;

            case 27:
                this.state = 1;

                Game.headerItem = null;

                for (int i = 0 ; i < Game.itemsB.length ; i++) {
                    Game.itemsB[i] = null;
                }

                // The position is saved only once, so repeated 27 messages don't overwrite it with
                // level 33's own values; saveState2 runs only when a map exists and record "W" is
                // absent.
                if (!Game.positionSaved) {
                    if (Game.tileMap != null && !Game.hasSaveRecord("W")) {
                        Game.saveState2();
                    }

                    //Remember the current position so it can be restored later
                    Game.savedMode = Game.mode;
                    Game.savedDefaultState = Game.defaultState;
                    Game.savedIndex = Game.currentIndex;
                    Game.positionSaved = true;
                    Game.idleTicks = 0;
                    Game.cursorVisible = false;
                }
                Game.currentIndex = 33;
                Game.mode = 4;
                Game.defaultState = 4;
                Game.activeSide = 1;
                Game.pageScroll = 0;
                Game.cursorPos[1] = 0;
                Game.cursorPixel[1] = 0;
                Game.cursorState[1] = 0;
                Game.pendingAction = -1;
                // Unlike case 24, level 33 is always restarted here, whatever busy holds.
                Game.startLevel(33);
                this.enterLevel(33);
                Game.debugMode = false;
                startLevel(33);
                return;

            case 28:
                return;

            default:
                return;
            }

            //Show the next startup splash screen
            if (loadStep < 2) {
                loadPhase = 6;
                ++loadStep;
                int[] ids = new int[]{-1, 394, 201};
                int[] colors = new int[]{0x00FFFFFF, 0x00FFFFFF, 0x00000000};
                int[] thresholds = new int[]{0, 2000, 3000};

                ProgressPanel p;
                if (loadStep == 1) {
                    p = ProgressPanel.newIcon(ids[loadStep], colors[loadStep]);
                }
                else {
                    p = ProgressPanel.newProgressWithColor(ids[loadStep], colors[loadStep]);
                }

                if (loadStep > 0) {
                    p.callbackId = 8;
                    p.threshold = thresholds[loadStep];
                }
                Display.setCurrent(p);
                return;
            }

            // After the last step, clearing the callback stops the panel from posting message 8
            // again.
            if (Display.getCurrent() instanceof ProgressPanel) {
                ((ProgressPanel) Display.getCurrent()).callbackId = -1;
            }

            //Flag that we're done loading and wake up the startup thread if it's waiting
            synchronized (lock) {
                loadPhase = 7;
                // Wakes the startup thread only if it is already waiting at loadState 5; otherwise
                // it sees loadPhase 7 when it gets there and does not wait.
                if (loadState == 5) {
                    lock.notify();
                }
            }
            return;
        }

        //Switch the strings to the chosen language
        ProgressPanel panel;
        // A progress panel is shown while string table 0 is reloaded for the chosen language.
        Display.setCurrent(panel = ProgressPanel.newProgress(-1));
        ResourceCache.setVariant(language);
        ResourceCache.releaseObject(0);
        ResourceCache.loadObject(0);
        Game.currentPage = null;
        // During startup the flow goes on to menu 3, and loadPhase stays at 4, which keeps the
        // startup thread waiting for message 6 or 7.
        if (loadState != 5) {
            synchronized (lock) {
                loadPhase = 3;
                loadPhase = 4;
                Menu next;
                Display.setCurrent(next = Menu.create(3));
                // If a pause came while the panel was up, pendingScreen points at the panel; it is
                // swapped for the new menu so that resume shows the menu.
                if (this.pendingScreen == panel) {
                    this.pendingScreen = next;
                }
            }
            return;
        }
        Menu next;
        Display.setCurrent(next = Menu.create(1));
        if (this.pendingScreen == panel) {
            this.pendingScreen = next;
            return;
        }
    }

    /**
     * Shows a progress panel and polls every 50 ms until Display reports it as current, so
     * resources are only released once they are off screen.
     */
    private void waitForIdle() {
        this.state = 1;
        if (!(Display.getCurrent() instanceof ProgressPanel)) {
            Display.setCurrent(ProgressPanel.newProgress(-1));
            Sound.stop();
            while (!(Display.getCurrent() instanceof ProgressPanel)) {
                try {
                    Thread.sleep(50L);
                }
                catch (InterruptedException ex) {
                }
            }
        }
    }

    public final void populateMenu(Menu menu, int menuId) {
        if (menuId == 0) {
            // Item 3 is disabled while the active unit has no control or a level is pending, except
            // in mode 0, in mode 4 or during an overlay.
            if ((!Game.flags[Game.activeSlot] || Game.nextStage >= 0) && Game.mode != 0 && Game.mode != 4 && !Game.keysLocked) {
                menu.disableItem(3);
            }

            // Continue needs either a loaded save or a level already in progress.
            if (!ready && !busy) {
                menu.disableItem(0);
            }
            menu.setSelected(0);
        }
        if (menuId == 1) {
            menu.addItem(new MenuItem(ResourceCache.getString(10), menu.itemWidth, 3), 3);
            // Option value 1 means sound on, matching the value that message 2 reads.
            menu.setOption(0, Sound.isEnabled()? 1 : 0);
        }
        if (menuId == 5) {
            menu.setText(0, ResourceCache.format(26, new String[]{"v1.20"}));
        }
    }

    public final void paintOverlay(Graphics g, int region) {
        // The frame appears once the splashes are done or the startup thread has reached phase 5;
        // at width 240 it is drawn at x = 120.
        if (loadPhase >= 7 || loadState >= 5) {
            ResourceCache.drawFrame(ScreenBase.screenWidth >> 1, 0, 216, g);
        }
    }

    /**
     * Each sound resource is loaded, its bytes are handed to Sound, and it is released again at
     * once, so only the player keeps them.
     */
    private void loadSounds() {
        if (soundsLoaded) {
            return;
        }
        soundsLoaded = true;

        for (int i = 0; i < soundIds.length; i++) {
            int resourceId;
            if ((resourceId = soundIds[i]) >= 0) {
                ResourceCache.loadObject(resourceId);
                Sound.load((byte[]) ResourceCache.getObject(resourceId), resourceId);
                ResourceCache.releaseObject(resourceId);
            }
        }
    }

    private void restoreMenu() {
        //Play the menu music now, or once the application is resumed
        if (this.resumed) {
            this.savedSound = -1;
            Sound.play(57, -1);
        }
        else {
            this.savedSound = 57;
        }

        if (this.pendingScreen == null) {
            Display.setCurrent(Menu.create(0));
        }
        else {
            Display.setCurrent(this.pendingScreen);
            this.pendingScreen = null;
        }

        this.state = 2;
        this.exitPending = false;
    }


    /**
     * An exit requested during loading is honored here by returning to the menu through message 11
     * instead of showing the game.
     */
    private void startLevel(int level) {
        if (this.exitPending) {
            Display.post(11, this);
            return;
        }

        Game.resumeGame();
        if (this.resumed) {
            Game.musicDelay = -1;
            int id = levelMusic[level];
            // -123 means no music; any other negative entry falls back to 59. For example, level
            // 32 holds -123, so musicDelay stays -1 and no music is set, while level 33 sets music
            // 60 with a delay of 1500.
            if (id < 0 && id != -123) {
                id = 59;
            }
            if (id >= 0) {
                Game.musicId = id;
                Game.musicLoops = -1;
                Game.musicDelay = 1500;
            }
        }
        Display.setCurrent(game);
        // state 3 makes pause call Game.pauseGame and resume post message 11.
        this.state = 3;
        updateMenu();
    }

    private void loadMenuImage() {
        ResourceCache.loadObject(23);
    }

    private void releaseMenuImage() {
        ResourceCache.releaseObject(23);
    }

    /**
     * Cutscenes (defaultState 3) and defaultState 4 load their own sets. Other levels load menuIds plus their
     * menuLevelIds row. There are 32 rows, so level must be 0 to 31. Negative ids are skipped.
     */
    private void loadLevelAssets(int level) {
        if (Game.defaultState == 3) {
            switch (Game.lastKeyCode) {
            case 8:
                ResourceCache.loadObject(42);
                break;

            case 9:
                ResourceCache.loadObject(43);
                break;

            case 10:
                ResourceCache.loadObject(49);
                break;

            case 11:
                ResourceCache.loadObject(54);
                break;

            default:
                // For any other key, the resource list is the actionCodes row for that key code,
                // and its negative ids are skipped.
                int[] resources = Game.actionCodes[Game.lastKeyCode];

                for (int i = 0 ; i < resources.length ; i++) {
                    if (resources[i] >= 0) {
                        ResourceCache.loadObject(resources[i]);
                    }
                }
                break;
            }

            Game.resetFlag = true;
            return;
        }
        if (Game.defaultState == 4) {
            ResourceCache.loadObject(35);
            ResourceCache.loadObject(32);
            ResourceCache.loadObject(9);
            ResourceCache.loadObject(16);
            return;
        }
        for (int i = 0 ; i < menuIds.length ; i++) {
            if (menuIds[i] >= 0) {
                ResourceCache.loadObject(menuIds[i]);
            }
        }

        // Rows are indexed by level, so a level outside 0 to 31 would overrun menuLevelIds.
        for (int i = 0 ; i < menuLevelIds[level].length ; i++) {
            if (menuLevelIds[level][i] >= 0) {
                ResourceCache.loadObject(menuLevelIds[level][i]);
            }
        }
    }

    private void clearResources() {
        // Drops the level's drawing surfaces before releasing the resources.
        Game.backgroundImage = null;
        Game.screenGraphics = null;

        // idleIds covers the menu set, the per-level sets and the defaultState 4 set, so one pass
        // frees whatever any level loaded.
        for (int i = 0 ; i < idleIds.length ; i++) {
            if (idleIds[i] >= 0) {
                ResourceCache.releaseObject(idleIds[i]);
            }
        }

        System.gc();
    }

    private void enterLevel(int level) {
        Display.setCurrent(ProgressPanel.newProgress(-1));
        Sound.stop();
        // Waits, polling every 50 ms, until the panel is current before releasing image 23 behind
        // it.
        while (!(Display.getCurrent() instanceof ProgressPanel)) {
            try {
                Thread.sleep(50L);
            }
            catch (InterruptedException ex) {
            }
        }

        this.releaseMenuImage();

        if (game == null) {
            game = new Game();
        }

        this.loadLevelAssets(level);

        // Runs after the assets are loaded, because the screen for the level is built from them.
        Game.loadScreen(level);
    }

    /**
     * Makes the soft key labels reflect the current level state
     */
    public static final void updateMenu() {
        // Both labels are cleared first, so a state that sets neither leaves the bar empty; a
        // positive idleTicks shows only string 3 in slot 0.
        game.setLabel(null, 0);
        game.setLabel(null, 1);
        if (Game.idleTicks > 0) {
            game.setLabel(ResourceCache.getString(3), 0);
            return;
        }
        if (Game.mode == 4) {
            game.setLabel(ResourceCache.getString(0), 0);
            game.setLabel(ResourceCache.getString(2), 1);
        }
    }
}
