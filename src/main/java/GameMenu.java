/*
 * Runs the front-end menu as a small state machine. enter loads the menu sprites and a packed trig
 * table behind a progress bar, then requests the language list on first start or the main menu
 * afterwards. keyPressed and tick never switch pages directly: they record a wanted state through
 * requestState, and tick applies it at its start via setState, which configures the Carousel for
 * that page. render draws the current page and, while a screen transition is pending, marks that a
 * frame was drawn so the next tick can switch to Screen.transitionIndex. All state lives in static
 * fields shared by these methods and by the Carousel, SoundCanvas and SpriteManager helpers.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/** Main menu / settings / about / tips screen. */
public final class GameMenu extends Screen {

    // ---- Menu data tables ----

    static final short[][][] menuItems = {
        { {0}, {3}, {6}, {18}, {9}, {12}, {15} },   // main menu
        { {162}, {165}, {168}, {171}, {174} },      // language list
        { {21}, {24, 27}, {227, 230, 230}, {15} },  // settings
        null, null, null, null, null, null,
        { {24}, {27} }                              // sound prompt
    };

    // ---- Screen state ----

    static int   targetScreen;
    /**
     * Indexed by screen state like menuItems, so setState can hand both tables for the same state
     * to Carousel.setupRotating. Rows for states 3 to 8 are null because those pages never set up
     * the rotating carousel. Inner arrays line up with menuItems, e.g. the settings row pairs {24,
     * 27} with {10, 11}.
     */
    static final short[][][] menuLabels = {
        { {1}, {2}, {3}, {4}, {5}, {6}, {7} },      // main menu
        { {13}, {14}, {15}, {16}, {17} },           // language list
        { {9}, {10, 11}, {163, 164, 51}, {12} },    // settings
        null, null, null, null, null, null,
        { {10}, {11} }                              // sound prompt
    };
    /**
     * Per-state index into Main.strings for the page title. render reads it for states 0, 2, 7, 8
     * and 9, so state 8 draws Main.strings[5]. The -1 entries belong to states 4, 5 and 6, which
     * never draw a title through this table.
     */
    static final short[] screenTitles = {
        0, 9, 4, 43, -1, -1, -1, 6, 5, 41
    };
    /** Current rendered state/page. */
    static int screenState;
    /**
     * Whenever it differs from screenState, the next tick calls setState with it.
     */
    static int requestedState;                      // target for transition requests
    /**
     * Labels for the two rows of the exit box built in setState case 6. In tick, row 0 returns to
     * the main menu and row 1 requests state 5, which sets Main.exitRequested.
     */
    static final short[][] confirmLabels = { {40}, {39} };

    // ---- Menu box layout ----

    static int menuBoxHeight;
    /**
     * These layout values are written together by showMenuBox and read each frame by drawMenuBox,
     * so they always describe the most recently built box.
     */
    static int menuBoxTop;
    static int menuItemsTop;    // Y of first menu item
    static int headerFont;
    static int headerTextId;
    static int headerTextY;

    // ---- Background/animation state ----

    static int bgOffsetX;
    /**
     * drawBackground overwrites both offsets from Main.frameCounter on every call, so the resets
     * in enter only matter until the first background frame.
     */
    static int bgOffsetY;

    // ---- Intro/transition ----

    static boolean introShown;              // true once the language has been picked
    static boolean redrawScheduled;         // set once a frame was rendered during a transition
    /**
     * enter compares the clock against it to keep the loading screen up for at least 1500 ms.
     */
    static long startTime;                  // loading start timestamp
    /**
     * render sets this while Screen.transitionPending is true and copies it into redrawScheduled
     * at the end of the same call. tick therefore switches to Screen.transitionIndex only after a
     * frame has been rendered under the pending transition.
     */
    static boolean pendingRedraw;           // render reached during transition
    /**
     * Filled from the MIDlet-Version application property when a language is chosen, then stored
     * in Main.strings[99] with a leading "v".
     */
    static String appVersion;

    // ---- About pages and cheat ----

    // About pages: string offsets from 97 and the font palette of each line
    static int aboutPage;
    /**
     * Each value is added to 97 to pick a string, so page 0 shows Main.strings[97] to [99]. Index
     * 99 holds the version text set on language choice. keyPressed moves on with action 4 and
     * returns to the main menu after the fourth page.
     */
    static final int[][] aboutPages = {
        { 0, 1, 2 },
        { 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 },
        { 13, 14, 15, 16, 17 },
        { 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30 }
    };
    /**
     * Same shape as aboutPages, row for row and line for line. render shifts each value left by 8
     * and ORs in 5 to build the text flags, e.g. palette 2 gives 5 | 512 = 517.
     */
    static final int[][] aboutLinePalettes = {
        { 2, 2, 2 },
        { 2, 0, 2, 0, 1, 1, 2, 2, 2, 2 },
        { 2, 1, 2, 2, 1 },
        { 1, 0, 2, 2, 1, 0, 2, 0, 2, 0, 2, 0, 2 }
    };
    /**
     * Counts how many entries of cheatSequence have been matched in a row on the about page.
     * setState(7) resets it, and any keyPressed call on that page that does not match the next
     * entry sets it back to 0.
     */
    static int cheatIndex;
    /**
     * The expected order of checkAction directions 0 to 3, repeated three times. Matching all 12
     * sets StageScreen.stageCount to 6.
     */
    static final int[] cheatSequence = { 0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 2, 3 };
    /**
     * Once set, keyPressed on the about page stops tracking the sequence.
     */
    static boolean cheatDone;               // set once correct cheat entered

    // Help pages (10 pages): string ids and the font palette of each line
    static int helpPage;
    /**
     * Each row lists the string ids drawn as one page by SpriteManager.drawTextLines. keyPressed
     * pages through the ten rows with action 4 and returns to the main menu after the last one.
     */
    static final int[][] helpPages = {
        { 128, 129, 130 },
        { 131, 132, 133 },
        { 134, 135, 136 },
        { 137, 138, 139 },
        { 140, 141, 142 },
        { 143, 144, 145 },
        { 146, 147, 148, 149, 150, 151, 152, 153, 154 },
        { 155, 156, 157, 158, 159, 160, 161, 162 },
        { 165, 166, 167, 168 },
        { 169, 170, 171, 172 }
    };
    /**
     * Each row has the same length as the matching helpPages row, and render passes the two rows
     * together to drawTextLines.
     */
    static final byte[][] helpLinePalettes = {
        { 0, 2, 2 },
        { 0, 2, 2 },
        { 0, 2, 2 },
        { 0, 2, 2 },
        { 0, 2, 2 },
        { 0, 2, 2 },
        { 0, 2, 1, 2, 2, 2, 2, 2, 2 },
        { 0, 2, 1, 2, 2, 2, 2, 2 },
        { 0, 0, 1, 2 },
        { 0, 0, 1, 2 }
    };

    // ---- Menu navigation helpers ----

    static int savedOption;             // last selected main menu item
    /**
     * setState uses savedOption and this field as the initial carousel selection for the main menu
     * and the settings page, so returning to either page restores the last choice.
     */
    static int savedSubChoice;          // last config menu item picked
    /**
     * Set only for main menu items 0 to 2, the entries that start a StageScreen.
     */
    static int selectedMode;            // main menu item that started the game
    /**
     * setState(0) plays sound 8 only while this is false and then sets it, so the sound plays on
     * the first main-menu entry.
     */
    static boolean firstEntry;

    // ---- Construction ----

    public GameMenu() {
        // Clears the transition flags so that leftover state cannot satisfy the transitionPending
        // and redrawScheduled check in the first tick.
        redrawScheduled = false;
        pendingRedraw = false;
        Screen.transitionPending = false;
        // Carry the highest reached level over as the stage count.
        if (StageScreen.maxLevel > 1) {
            StageScreen.stageCount = StageScreen.maxLevel;
            // Main.saveProgress is called only when the stage count was actually raised.
            Main.saveProgress();
        }
    }

    // ---- Screen lifecycle ----

    public final void enter() {
        // Loads the menu resources and the trig table, then opens the first menu
        redrawScheduled = false;
        pendingRedraw = false;
        Screen.transitionPending = false;
        // These fields feed drawProgressBar, which render calls while screenState is 4 during the
        // loading below. progressEnabled is switched off again once loading ends.
        SpriteManager.loadTotal = 100;
        SpriteManager.loadProgress = 0;
        SpriteManager.progressEnabled = true;
        startTime = System.currentTimeMillis();
        screenState = 4;    // progress screen

        // Menu sprites
        SpriteManager.resetSprites(new short[] {
            0, 1, 13, 14, 15, 16, 17, 28
        });
        SpriteManager.setPalettes(1, new byte[] { 6 });
        SpriteManager.setPalettes(13, new byte[] { 5, 7, -1 });
        SpriteManager.refreshGraphics();

        // Sine/cosine trig tables
        try {
            // Any exception while opening or reading the resource is swallowed, so the menu still
            // opens with whatever values COS_TABLE already held.
            DataInputStream stream = new DataInputStream(
                    Main.instance.getClass().getResourceAsStream("/sincos.png"));
            for (int i = 0; i < RoadRaceScreen.COS_TABLE.length; i++)
            {
                // Four bytes per entry, most significant first, are ORed into the existing value.
                // For example, the bytes 0, 1, 0, 0 add 0x00010000 (65536) to the entry.
                RoadRaceScreen.COS_TABLE[i] |= (char)stream.read() << 24;
                RoadRaceScreen.COS_TABLE[i] |= (char)stream.read() << 16;
                RoadRaceScreen.COS_TABLE[i] |= (char)stream.read() << 8;
                RoadRaceScreen.COS_TABLE[i] |= (char)stream.read() & 255;
            }
            stream.close();
        } catch (Exception ignored) { }

        // Loading done
        SpriteManager.progressEnabled = false;
        // Both are set to -1 so that the requestState at the end of enter differs from
        // screenState, which makes the next tick run setState for it.
        requestedState = -1;
        screenState = -1;
        // Seeding from the clock makes the shared random sequence differ between sessions.
        SoundCanvas.random.setSeed(System.currentTimeMillis());

        // Reset background scroll
        bgOffsetY = 0;
        bgOffsetX = 0;

        // Wait at least 1500ms from startup to show the menu
        while (System.currentTimeMillis() - startTime < 1500L) {
            // Busy-waits, yielding so other threads can run. Because startTime was taken at the
            // start of enter, a load that took 400 ms waits roughly another 1100 ms here.
            Thread.yield();
        }

        // Language selection on first start, main menu afterwards
        requestState(introShown ? 0 : 1);
    }

    /**
     * Handles back (action 5) and next (action 4) on the language, settings, exit, about and help
     * pages, plus the direction sequence on the about page. Carousel selection itself is read in
     * tick, not here. A matching checkAction clears all key states, so later checks in the same
     * call see no key.
     */
    public final void keyPressed() {
        if (screenState == 1) {
            // Back on the language list works only after a language was chosen once, so the
            // first-start choice cannot be skipped. It returns to settings, the page the list is
            // opened from.
            if (checkAction(5) && introShown) {
                SoundCanvas.playSound(7, 1);
                requestState(2);
                return;
            }
        } else if (screenState == 2) {
            if (checkAction(5))
            {
                SoundCanvas.playSound(7, 1);
                requestState(0);  // back to main menu
                return;
            }
        } else if (screenState == 6) {
            if (checkAction(5)) {
                SoundCanvas.playSound(7, 1);
                requestState(0);
                return;
            }
        } else if (screenState == 7) {
            if (checkAction(5)) {
                SoundCanvas.playSound(7, 1);
                requestState(0);
                return;
            }
            if (checkAction(4)) {
                // On the last of the four pages, next returns to the main menu instead of
                // advancing; for example, aboutPage 3 gives 3 + 1 == 4.
                if (aboutPage + 1 == aboutPages.length) {
                    requestState(0);
                    return;
                }
                aboutPage++;
                return;
            }
            if (!cheatDone) {
                // Each of the four direction actions is compared with the expected entry. A match
                // advances cheatIndex, and anything else restarts the sequence from 0.
                if ((checkAction(0) && cheatSequence[cheatIndex] == 0) ||
                        (checkAction(1) && cheatSequence[cheatIndex] == 1) ||
                        (checkAction(2) && cheatSequence[cheatIndex] == 2) ||
                    (checkAction(3) && cheatSequence[cheatIndex] == 3))
                {
                    cheatIndex++;
                }
                else
                {
                    cheatIndex = 0;
                }
                // cheatDone is set on reaching 12, and it stops any further reads, so
                // cheatSequence is never indexed at 12.
                if (cheatIndex == cheatSequence.length) {
                    // Cheat entered: unlock all stages.
                    StageScreen.stageCount = 6;
                    cheatDone = true;
                }
                return;
            }
        } else if (screenState == 8) {
            if (checkAction(5)) {
                requestState(0);
                // requestState only records the target, so playing the sound after it still
                // happens before the page changes on the next tick.
                SoundCanvas.playSound(7, 1);
                return;
            }
            if (checkAction(4)) {
                // Uses the same paging rule as the about pages, over the ten help pages.
                if (helpPage + 1 == helpPages.length) {
                    requestState(0);
                }
                else
                {
                    helpPage++;
                }
                return;
            }
        }
    }

    public final void tick() {
        // States requested through requestState take effect only here, at the start of the next
        // tick. Handlers in keyPressed and tick can therefore request a state without re-entering
        // setState in the middle of their own switch.
        if (screenState != requestedState) {
            setState(requestedState);
        }
        // Once a pending transition has been drawn, switch to its target state.
        if (Screen.transitionPending && redrawScheduled) {
            setState(Screen.transitionIndex);
        }

        switch (screenState) {
            case 0:
            case 1:
            case 2:
                // The branches below treat Carousel.rotating as a change to the value shown in a
                // row and Carousel.locked as a confirmed pick. rotating is cleared as soon as it
                // is seen.
                Carousel.handleInput();
                if (Carousel.rotating) {
                    Carousel.rotating = false;
                    // Only the settings page has rows whose value changes. On the main menu and
                    // the language list, a rotation is dropped here.
                    if (screenState != 2) {
                        return;
                    }
                    // Settings sound/vibrate toggle
                    if (Carousel.selected == 1) {
                        // Row 1 flips sound. Turning it on plays sound 8 as feedback, and turning
                        // it off stops whatever is playing.
                        SoundCanvas.soundEnabled = !SoundCanvas.soundEnabled;
                        if (SoundCanvas.soundEnabled) {
                            SoundCanvas.playSound(8, 50);
                        }
                        else
                        {
                            SoundCanvas.stopCurrentSound();
                        }
                    }
                    else if (Carousel.selected == 2) {
                        // Row 2 toggles vibration only on devices that can vibrate, with a 200 ms
                        // pulse as feedback. Otherwise the row is forced back to index 2, the
                        // third label of the settings row, matching what setState shows for such
                        // devices.
                        if (SoundCanvas.deviceVibrates) {
                            SoundCanvas.vibrationEnabled = !SoundCanvas.vibrationEnabled;
                            // Keeps the carousel index for this row at 0 or 1, so a rotation that
                            // reaches 2 wraps to 0.
                            Carousel.itemIndex[Carousel.selected] %= 2;
                            SoundCanvas.vibrate(200);
                        }
                        else
                        {
                            Carousel.setItemIndex(2, 2);
                        }
                    }
                    return;
                } else if (Carousel.locked) {
                    switch (screenState)
                    {
                        // Items 0 to 2 start a stage through a pending transition to state 10,
                        // with targetScreen 5, 1 and 3. Items 3 to 6 open settings, help, about
                        // and the exit box.
                        case 0:
                            switch (Carousel.selected)
                            {
                                case 0:
                                    savedOption = Carousel.selected;
                                    selectedMode = Carousel.selected;
                                    SoundCanvas.playSound(0, 1);
                                    // targetScreen is read only when setState(10) runs in a later
                                    // tick, so setting it after setPendingTransition is still in
                                    // time.
                                    setPendingTransition(10);
                                    targetScreen = 5;
                                    break;
                                case 1:
                                    savedOption = Carousel.selected;
                                    selectedMode = Carousel.selected;
                                    SoundCanvas.playSound(0, 1);
                                    setPendingTransition(10);
                                    targetScreen = 1;
                                    break;
                                case 2:
                                    savedOption = Carousel.selected;
                                    selectedMode = Carousel.selected;
                                    SoundCanvas.playSound(0, 1);
                                    setPendingTransition(10);
                                    targetScreen = 3;
                                    break;
                                case 3:
                                    SoundCanvas.playSound(0, 1);
                                    savedOption = Carousel.selected;
                                    requestState(2);
                                    break;
                                case 4:
                                    SoundCanvas.playSound(0, 1);
                                    savedOption = Carousel.selected;
                                    requestState(8);
                                    break;
                                case 5:
                                    SoundCanvas.playSound(0, 1);
                                    savedOption = Carousel.selected;
                                    requestState(7);
                                    break;
                                case 6:
                                    SoundCanvas.playSound(0, 1);
                                    savedOption = Carousel.selected;
                                    requestState(6);
                                    break;
                            }
                            return;
                        case 1:
                            switch (Carousel.selected)
                            {
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                    // Replaces the whole string table with the chosen language's,
                                    // so every later text lookup, including titles and menu
                                    // labels, uses it.
                                    Main.strings = Main.loadStringTable(Main.languagePaths[Carousel.selected], 173, 0, -1);
                                    // Only for list item 1, entries 174 and 175 are overwritten,
                                    // and only when the loaded table has at least 176 entries,
                                    // which keeps both indices in range.
                                    if (Main.strings.length >= 176 && Carousel.selected == 1) {
                                        Main.strings[174] = "Zp\u011bt";
                                        Main.strings[175] = "Dal\u0161\u00ed";
                                    }
                                    appVersion = Main.instance.getAppProperty("MIDlet-Version");
                                    // Index 99 is the third line of the first about page (97 + 2),
                                    // so the version appears there.
                                    Main.strings[99] = "v" + appVersion;
                                    // After the first start, picking a language returns to
                                    // settings. On the first start, the sound prompt (state 9)
                                    // follows instead and introShown is set.
                                    if (introShown) {
                                        SoundCanvas.playSound(0, 1);
                                        requestState(2);
                                        break;
                                    }
                                    requestState(9);
                                    introShown = true;
                            }
                            break;
                        case 2:
                            // Any confirmed row is remembered, so setState(2) reopens settings on
                            // it. Rows 1 and 2 change only through rotation above.
                            savedSubChoice = Carousel.selected;
                            switch (Carousel.selected)
                            {
                                default:
                                    break;
                                case 0:
                                    savedSubChoice = Carousel.selected;
                                    SoundCanvas.playSound(0, 1);
                                    requestState(1);
                                    break;
                                case 3:
                                    SoundCanvas.playSound(0, 1);
                                    requestState(0);
                                    break;
                            }
                            return;
                    }
                    // Only the language-list branch reaches this line. The main menu and settings
                    // cases return earlier, leaving Carousel.locked as it is.
                    Carousel.locked = false;
                }
                return;
            case 3:
            default:
                return;
            case 4:
                break;
            case 5:
                // The screen only raises Main.exitRequested and does nothing else in this state.
                Main.exitRequested = true;
                return;
            case 6:
                int choice;
                // consumeSelection gives -1 while nothing is picked, which falls through to the
                // break and keeps the box open.
                if ((choice = consumeSelection()) == 0) {
                    SoundCanvas.playSound(0, 1);
                    requestState(0);
                    return;
                }
                if (choice == 1) {
                    requestState(5);
                }
                break;
            case 7:
                break;
            case 8:
                break;
            case 9:
                // Until a row is confirmed, nothing happens. Row 0 turns sound on and plays sound
                // 8, row 1 turns it off, and both continue to the main menu.
                Carousel.handleInput();
                if (!Carousel.locked) {
                    return;
                }
                switch (Carousel.selected)
                {
                    case 0:
                        SoundCanvas.soundEnabled = true;
                        SoundCanvas.playSound(8, 50);
                        requestState(0);
                        break;
                    case 1:
                        SoundCanvas.soundEnabled = false;
                        requestState(0);
                
                }
                break;
                
        }
    }

    public final void render(Graphics graphics) {
        if (Screen.transitionPending) {
            // Set before drawing so that, at the end of this call, redrawScheduled records that a
            // frame was drawn under the pending transition.
            pendingRedraw = true;
        }
        switch (screenState)
        {
            case 0:
            case 1:
            case 2:
            case 9:
                drawBackground(graphics);
                // The language list is the only carousel page drawn without a title.
                if (screenState != 1) {
                    SpriteManager.drawText(graphics, 0, Main.strings[screenTitles[screenState]], 6, 20, -1, 8);
                }
                Carousel.render(graphics);
                // The two arrow sprites move 0 to 2 pixels with the frame count. frameCounter 6
                // gives (6 / 2) % 3 = 0, and 8 gives 1, which moves the left arrow to x 79.
                SpriteManager.drawSprite(142, 80 - (Main.frameCounter / 2) % 3, 123, 0, 0);
                SpriteManager.drawSprite(143, 126 + (Main.frameCounter / 2) % 3, 123, 0, 0);
                // The right icon 178 shows on settings, and on the language list once introShown
                // is set. The main menu, the sound prompt and the first-start language list get
                // only the left icon. Bottom icons are hidden while a transition is pending.
                if (screenState != 0 && screenState != 9 && (screenState != 1 || introShown)) {
                    if (!Screen.transitionPending) {
                        drawBottomIcons(graphics, 177, 178);
                    }
                    
                    break;
                }
                if (!Screen.transitionPending) {
                    drawBottomIcons(graphics, 177, 0);
                }

                break;
            
            case 4:
                drawProgressBar(graphics);
                break;
            case 6:
                drawBackground(graphics);
                drawMenuBox(graphics);
                if (!Screen.transitionPending) {
                    drawBottomIcons(graphics, 177, 178);
                }
                break;
            case 7:
                drawBackground(graphics);
                SpriteManager.drawText(graphics, 0, Main.strings[screenTitles[screenState]], 6, 20, -1, 8);
                // about page lines, vertically centred
                int firstLineY = 20 + (200 - 12 * aboutPages[aboutPage].length) / 2;
                for (int i = 0; i < aboutPages[aboutPage].length; i++) {
                    SpriteManager.drawText(
                        graphics,
                        1,
                        Main.strings[97 + aboutPages[aboutPage][i]],
                        88,
                        firstLineY + 12 * i,
                        -1,
                        5 | (aboutLinePalettes[aboutPage][i] << 8));
                }
                if (!Screen.transitionPending) {
                    drawBottomIcons(graphics, 233, 178);
                }
                break;
            case 8:
                drawBackground(graphics);
                // help page
                SpriteManager.drawText(graphics, 0, Main.strings[screenTitles[screenState]], 6, 20, -1, 8);
                // Passes the page's string ids and the matching palette row together, so both must
                // index the same helpPage.
                SpriteManager.drawTextLines(graphics, helpPages[helpPage], helpLinePalettes[helpPage], 10, 50, 156, 1, -1, 11, 4);
                if (!Screen.transitionPending) {
                    drawBottomIcons(graphics, 233, 178);
                }
                break;
        }
        if (pendingRedraw) {
            redrawScheduled = true;
        }
    }

    // ---- Rendering helpers ----
    // Diagonal rows of scrolling tiles behind the menu.

    static final void drawBackground(Graphics graphics) {
        // Sprite 32 is drawn first at the origin, so the moving rows below are painted over it.
        SpriteManager.drawSprite(32, 0, 0, 0, 0);
        // First tile row, moving up-right.
        bgOffsetX = Main.frameCounter % 160;
        // With bgOffsetX 47: startX is -7, startY is 107 and frameIdx is 2, so the first tile is
        // sprite 112. Each further tile steps 20 right and 20 up, cycling through the 8 sprites
        // 110 to 117.
        int startX = -(bgOffsetX % 20);
        int startY = 100 + bgOffsetX % 20;
        int frameIdx = bgOffsetX / 20;
        // Fill upward until off-screen top.
        while (startY + 20 > 0) {
            SpriteManager.drawSprite(110 + frameIdx, startX, startY, 0, 0);
            frameIdx = (frameIdx + 1) % 8;
            startX += 20;
            startY -= 20;
        }
        // Second tile row, moving down-left.
        bgOffsetY = Main.frameCounter % 180;
        // With bgOffsetY 45: startX is 176 + 32 = 208, startY is 130 - 32 = 98 and frameIdx is 2.
        // Each step moves 20 left and 20 down, and (frameIdx + 8) % 9 steps back through the 9
        // sprites 126 to 134.
        startX = 176 + (37 - bgOffsetY % 20);
        startY = 130 - (37 - bgOffsetY % 20);
        frameIdx = bgOffsetY / 20;
        // The row stops once a tile starts below y 240.
        while (startY < 240) {
            SpriteManager.drawSprite(126 + frameIdx, startX, startY, 0, 0);
            frameIdx = (frameIdx + 8) % 9;
            startX -= 20;
            startY += 20;
        }
        // Two more rows of a single sprite, offset by frame count.
        startX = -((Main.frameCounter * 3) % 37);
        startY = 65 + (Main.frameCounter * 3) % 37;
        while (startY + 37 > 0) {
            SpriteManager.drawSprite(144, startX, startY, 0, 0);
            startX += 37;
            startY -= 37;
        }
        // With the same offset of 23, this lower row starts at (190, 141) and moves down-left
        // until y 257.
        startX = 176 + (37 - (Main.frameCounter * 3) % 37);
        startY = 155 - (37 - (Main.frameCounter * 3) % 37);
        while (startY < 257) {
            SpriteManager.drawSprite(144, startX, startY, 0, 0);
            startX -= 37;
            startY += 37;
        }
    }

    /**
     * Draws 25-pixel squares alternating black and dark grey inside a clipped band, scrolling
     * diagonally with the frame count, then frames the band with a grey outline.
     */
    static final void drawCheckerBand(Graphics graphics, int baseY, int height) {
        int startX = -(Main.frameCounter % 25);
        int startY = baseY - Main.frameCounter % 25;
        // flip toggles per row, so each row starts on the opposite colour and the squares form a
        // checkerboard.
        boolean flip = true;
        graphics.setClip(0, baseY, 176, height);
        for (int y = startY; y < baseY + height; y += 25) {
            boolean stripe = flip;
            flip = !flip;   // toggle for next row
            for (int x = startX; x < 176; x += 25) {
                graphics.setColor(stripe? 0 : 0xFF303030);
                stripe = !stripe;
                graphics.fillRect(x, y, 25, 25);
            }
        }
        // The clip is reset to the full 176 by 220 screen before the outline. Drawing it from x -2
        // at width 180 pushes its side edges off-screen.
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(0xFFA0A0A0);
        graphics.drawRect(-2, baseY, 180, height);
    }

    static final void drawBottomIcons(Graphics graphics, int leftId, int rightId) {
        // An id of 0 means no icon on that side, which is how render leaves out the right icon on
        // the main menu.
        if (leftId != 0) {
            SpriteManager.drawSprite(leftId, 1, 219, 0, 0);
        }
        if (rightId != 0) {
            SpriteManager.drawSprite(rightId, 175, 219, 0, 0);
        }
    }

    static final void drawProgressBar(Graphics graphics) {
        // Example: loadProgress 50 of loadTotal 100 gives a width of 45. loadTotal must not be 0;
        // enter sets it to 100 before loading.
        int width = SpriteManager.loadProgress * 90 / SpriteManager.loadTotal; // 90 = bar inner width
        graphics.setColor(0);
        graphics.fillRect(43, 203, 90, 13);
        graphics.setClip(43, 203, 90, 13);
        graphics.setColor(0xFFFFFFFF);
        for (int row = 0; row < 5; row++) {
            // Fills 3-pixel squares over five rows, from the filled edge leftward. width / 3 + 1
            // columns cover the filled part: width 45 gives 16 columns, and the last is clipped at
            // the bar's left edge.
            for (int col = 0; col < width / 3 + 1; col++) {
                // Drawing only where row + col is even makes the fill a checker pattern.
                if (((row + col) & 1) == 0) {
                    graphics.fillRect(43 + width - (col + 1) * 3, 204 + row * 3, 3, 3);
                }
            }
        }
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(0xFFFFFFFF);
        graphics.drawRect(43, 203, 90, 13);
    }

    static final void drawMenuBox(Graphics graphics) {
        drawCheckerBand(graphics, menuBoxTop, menuBoxHeight);
        graphics.setColor(0xFF606060);
        // Highlights the selected row. For Carousel.selected 1, the bar starts one font-1 line
        // height below menuItemsTop, matching the row spacing set by showMenuBox.
        graphics.fillRect(0, menuItemsTop + SpriteManager.fontLineHeight[1] * Carousel.selected, 176,
                   SpriteManager.fontLineHeight[1]);
        // x 88 is half of the 176-pixel width used throughout this screen.
        SpriteManager.drawText(graphics, headerFont, Main.strings[headerTextId], 88, headerTextY,
                    -1, 5);
        Carousel.render(graphics);
    }

    // ---- State machine ----

    static final void setState(int newState) {
        // Acts immediately, unlike requestState, which is why tick calls it only at the start of a
        // tick, before any page logic runs.
        screenState = newState;
        int defaultSelected;
        // The main menu and settings start on the last remembered row. Every other page starts on
        // row 0.
        if (screenState == 0) {
            defaultSelected = savedOption;
            if (!firstEntry) {
                SoundCanvas.playSound(8, 50);
            }
            firstEntry = true;
        } else if (screenState == 2) {
            defaultSelected = savedSubChoice;
        } else {
            defaultSelected = 0;
        }

        switch (screenState)
        {
            case 0:
            case 1:
            case 2:
            case 9:
                // The rotating carousel takes the items and labels for this state. The language
                // list always starts on item 1 instead of the remembered choice.
                Carousel.setupRotating(
                    menuItems[newState],
                    menuLabels[newState],
                    88,
                    110,
                    90,
                    64,
                    64,
                    2,
                    screenState == 1? 1 : defaultSelected,
                    102,
                    0x96,
                    9,
                    1,
                    0,
                    -1
                );
                // After setup, the language list reports two items. With selected 1, both angles
                // become 512 - 512 * 1 / 2 = 256.
                if (screenState == 1) {
                    Carousel.itemCount = 2;
                }
                if (screenState == 1) {
                    Carousel.angle = Carousel.targetAngle = (short)(512 - 512 * Carousel.selected / Carousel.itemCount);
                }
                // Rows 1 and 2 show the current sound and vibration state: index 0 for on, 1 for
                // off, and 2 for vibration on a device that cannot vibrate.
                if (screenState == 2) {
                    Carousel.setItemIndex(1, SoundCanvas.soundEnabled? 0 : 1);
                    Carousel.setItemIndex(2, SoundCanvas.deviceVibrates?
                            SoundCanvas.vibrationEnabled? 0 : 1 : 2);
                }
                break;
            case 6:
                // Exit confirmation box
                showMenuBox(94, 0, confirmLabels, 110);
                return;
            case 7:
                // Each visit to the about page starts on page 0 with the direction sequence reset.
                aboutPage = 0;
                cheatIndex = 0;
                return;
            case 8:
                helpPage = 0;
                return;
            case 10:
                // targetScreen was set by the main menu handler when it requested the transition.
                Main.pushScreen(new StageScreen(targetScreen));
                return;
            
        }
    }

    // Builds the modal menu box: title + scrolling item list.
    static final void showMenuBox(int titleStrId, int fontId, short[][] items, int centerY) {
        headerTextId = titleStrId;
        headerFont = fontId;
        // Height = padding + titleHeight + paddingToItems + (item count * itemHeight).
        menuBoxHeight = 2 * 7 + SpriteManager.fontLineHeight[headerFont] + 7 + items.length * SpriteManager.fontLineHeight[1];
        menuBoxTop = centerY - menuBoxHeight / 2;
        headerTextY = menuBoxTop + 7;
        menuItemsTop = menuBoxTop + 7 + SpriteManager.fontLineHeight[headerFont] + 7;
        // List rows start at menuItemsTop and are spaced by the font-1 line height, the same
        // values drawMenuBox uses for its highlight bar.
        Carousel.setupList(
            items,
            88,
            menuItemsTop,
            SpriteManager.fontLineHeight[1],
            0,
            5,
            1,
            0,
            1,
            0
        );
    }

    // ---- Input helpers ----

    /** Consumes a key/soft-key action; clears all key states if it returns true. */
    static final boolean checkAction(int action) {
        // Actions 0 to 3 map to SoundCanvas action codes 1, 6, 2 and 5. Action 4 accepts soft key
        // 0 or code 8, and action 5 accepts only soft key 1. Clearing all key states after a hit
        // stops the same press from matching a later check.
        boolean consumed = false;
        switch (action)
        {
            case 0:
                consumed = SoundCanvas.consumeAction(1, true);
                break;

            case 1:
                consumed = SoundCanvas.consumeAction(6, true);
                break;

            case 2:
                consumed = SoundCanvas.consumeAction(2, true);
                break;

            case 3:
                consumed = SoundCanvas.consumeAction(5, true);
                break;

            case 4:
                consumed = SoundCanvas.consumeSoftKey(0) || SoundCanvas.consumeAction(8, true);
                break;

            case 5:
                consumed = SoundCanvas.consumeSoftKey(1);
                break;

            default:
                consumed = false;
                break;
        }
        if (consumed) {
            SoundCanvas.clearKeyStates();
        }
        return consumed;
    }

    public final void requestState(int newState) {
        // Only records the target, and tick applies it on its next run, so of several calls within
        // one tick only the last value counts.
        requestedState = newState;
    }

    /**
     * Polls the confirm box once per frame.
     * Returns the index of the selected item when one is picked, -1 otherwise.
     */
    static final int consumeSelection() {
        // A rotation and a confirm are both treated as a pick. Clearing both flags makes each pick
        // come back only once.
        byte selection = -1;
        Carousel.handleInput();
        if (Carousel.locked || Carousel.rotating) {
            Carousel.rotating = false;
            Carousel.locked = false;
            selection = Carousel.selected;
        }
        return selection;
    }
}
