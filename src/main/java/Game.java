/*
 * Drives the whole game from static state: runLoop first loads images, sound, text and fonts one
 * step per pass, then each frame runs the handler for mode, the active activity such as 'p' for
 * play, or moveCursor while screen names an open menu, and render draws the same mode with the
 * menu and pause bar on top. Play advances in fixed 62 ms ticks through the stage map, camera and
 * MissionState, with the map kept in a tile ring buffer. Text comes through getText, progress
 * lives in four numbered store records, and math uses 1.15 fixed point with a 48-step circle.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class Game {
    /**
     * Counts loading passes from 0 to 41: passes 0 to 34 load images 0 to 34, the next passes
     * create the sound player once, and reaching 41 loads save, languages and fonts. The splash
     * bar fills loadStep / 41 of its width.
     */
    public static int loadStep = 0;
    private static final int progressX;
    private static final int progressY;
    private static final int progressWidth;
    /**
     * Set when the canvas reports it was hidden; while set, runLoop skips game updates and render
     * draws the paused bar until the resume action (10) arrives.
     */
    public static boolean paused;
    private static final Random random;
    /**
     * Text of the open dialog; dialogLines holds its break offsets for the visible page.
     */
    private static String currentText;
    /**
     * Caption shown in a small box above the dialog, or null when the dialog has no speaker
     * screen.
     */
    private static String subText;
    public static boolean warning;
    public static int blinkHeight;
    public static int padding;
    /**
     * x, y, width, height of the bottom dialog box; textRect sits just above it.
     */
    private static final int[] boxRect;
    private static int[] dialogRect;
    private static int[] textRect;
    private static int[] hintRect;
    /**
     * Four offsets into currentText: [0] is the start of the first visible line and [1] to [3] are
     * the ends of the three lines, so [3] equal to the text length means the last page is shown.
     */
    private static int[] dialogLines;
    /**
     * Rows of story text that fit below the top margin: for a 208 px screen, (208 - 21) / 10 = 18.
     */
    private static final int maxLines;
    private static int[] lineOffsets;
    /**
     * Dialog speaker id: values 0 to 6 pick a portrait sprite, 7 and 10 to 14 pick an actor to
     * mark, 8 sets the hero state, and -1 means none.
     */
    private static int screenId;
    /**
     * Cleared once a sound choice is made (items 26 and 27), after which the language menu returns
     * to 'M' instead of 'S'.
     */
    public static boolean musicOn;
    /**
     * Activity selector read by runLoop and render; 'q' ends runLoop, 'p' runs play ticks, and 'n'
     * draws only the menu background.
     */
    public static char mode;
    /**
     * Open menu id, also used as the section key in game_menu.bin; ' ' means no menu, so runLoop
     * runs the mode handler instead of moveCursor.
     */
    public static char screen;
    /**
     * Menu rows: row 0 holds the title text id and each later row holds an item id followed by any
     * option text ids. Ids index text section 'M', and item ids drive nextScreen.
     */
    private static int[][] menuItems;
    /**
     * For each row with options, its slot in choices; rows without options keep 0.
     */
    private static int[] submenuIndex;
    /**
     * 1-based row under the cursor; scrollOffset is its position inside the window of at most 7
     * visible rows.
     */
    private static int selectedRow;
    private static int scrollOffset;
    /**
     * Current option per option row, indexed through submenuIndex; slot 0 also mirrors sound on
     * (0) or off (1).
     */
    private static int[] choices;
    /**
     * Break offsets of the menu title, trimmed to the lines actually used.
     */
    private static int[] lineBreaks;
    private static Game self;
    /**
     * Wall-clock time the main loop has accounted for; tickStart trails it and advances 62 ms per
     * play tick.
     */
    public static long lastTick;
    private static long tickStart;
    public static int tickCounter;
    public static int animCounter;
    public static int frameDelta;
    private static final int iconX;
    private static final int labelX;
    public static TextTable textTable;
    public static int languageIndex;
    /**
     * Number of languages whose text file exists; with more than one, the main menu gains a
     * language row and a fresh start opens the language list.
     */
    public static int languageCount;
    public static String[] languageCodes;
    public static String[] languageNames;
    /**
     * True once a language text table loaded; before that a pause is dropped at once rather than
     * waiting for the resume key.
     */
    public static boolean dataReady;
    /**
     * True when the record store is empty or its first record could not be read.
     */
    public static boolean noUsableSave;
    private static int[] boxLines;
    private static int missionKind;
    /**
     * Bonus points counted up so far on the mission result screen, compared against
     * MissionState.roundScore.
     */
    public static int shownBonus;
    /**
     * Score before the current mission result is added; resetPickups rolls score back to
     * savedScore and sets this from it.
     */
    public static int baseScore;
    /**
     * Pickups collected in the current mission and the number available; both are bytes read with
     * & 0xFF.
     */
    public static byte pickupCount;
    public static byte pickupTotal;
    public static int score;
    /**
     * Score at the last save, restored when a mission restarts through resetPickups.
     */
    public static int savedScore;
    /**
     * Frame of the pickup flash, 0 to 2, or -1 when idle; flashStart is the tick it last advanced.
     */
    private static int flashFrame;
    private static int flashStart;
    /**
     * Pixel offset from a number's background frame to its first digit, also counted in textWidth.
     */
    private static int charGap;
    public static int colGap;
    public static int rowGap;
    /**
     * Per banner row, one more than the number of letters in that row; drawIntro moves to the next
     * row when the in-row index reaches count - 1.
     */
    public static int[] columnCounts;
    public static int colIndex;
    public static int rowIndex;
    public static int startX;
    public static int startY;
    /**
     * Vertical jitter of banner letters, moving between -2 and 2 with wobbleDir flipping at the
     * ends; odd and even letters move opposite ways.
     */
    public static int wobbleDir;
    public static int wobble;
    public static int charCount;
    public static String creditsText;
    /**
     * Horizontal step of intro pieces, one eleventh of the screen width.
     */
    public static final int stepSize;
    /**
     * Intro progress: 0 to 24 pieces placed, one per frame; input on the intro waits for 24.
     */
    public static int pieceIndex;
    public static GameSprite[] sprites;
    /**
     * Result reveal counter, 0 to 20; drawResults shows counts at 5, bonus at 10, rating at 15 and
     * total at 20.
     */
    private static int revealStep;
    /**
     * Final tally across missions 1 to 30: pickups collected, pickups available, points counted up
     * so far and the target points.
     */
    private static int totalCollected;
    private static int shownTotal;
    private static int totalAvailable;
    private static int targetTotal;
    /**
     * Final rating frame offset: 0, 1 or 2, or -1 when every mission has grade 1.
     */
    private static int finalRating;
    /**
     * Story paragraphs joined with blank lines; lineOffsets holds the visible page.
     */
    private static String storyText;
    /**
     * Credit lines and their start y; each line is drawn at lineYs[i] + textScroll.
     */
    private static String[] lineTexts;
    private static int[] lineYs;
    private static int textScroll;
    /**
     * Three bytes saved in record 2: score / 10 as a big-endian 16-bit value, then unlockLevel.
     */
    private static byte[] saveHeader;
    /**
     * Record 3: 32 entries of 3 bytes, [0] best grade (0 when never played), [1] pickups
     * collected, [2] pickups available. Missions 1 to 30 use entries 1 to 30.
     */
    private static byte[][] progressData;
    /**
     * Comparison value from the last recordResult call: stored grade points plus stored pickups.
     */
    private static int lastCost;
    /**
     * Swaps 2 and 4 and is its own inverse, so the same lookup turns a reward row into a category
     * (nextScreen) and a category back into a row (buildRewardList, drawMenu on 'X').
     */
    private static final int[] menuOrder;
    /**
     * Distance of off-screen pointers from the centre, 3/10 of each screen dimension.
     */
    private static final int arrowOffsetX;
    private static final int arrowOffsetY;
    /**
     * Screen position of the off-screen pointer for each octantOf direction, counter-clockwise
     * from the right.
     */
    private static final int[] arrowX;
    private static final int[] arrowY;
    /**
     * Square roots of 4 through 16 in 1.15, read by sqrtFixed for interpolation.
     */
    private static int[] sqrtTable;
    /**
     * Sine and cosine of 0 to 12 steps, each step an equal part of a quarter turn, in 1.15 capped
     * at 32767.
     */
    private static short[] sinTable;
    private static short[] cosTable;
    /**
     * Angle units: 12 steps per quarter turn, so halfSize 6 is an eighth turn and fullTurn is 48.
     */
    public static final int quadrantSize;
    public static final int halfSize;
    public static final int halfTurn;
    public static final int threeQuarterTurn;
    public static final int fullTurn;
    public static final int degreeScale;
    /**
     * Deadline of the one-shot timer used by dialogs, stage titles and overlays; effectActive arms
     * it.
     */
    private static long effectEnd;
    private static boolean effectActive;
    /**
     * Fade bar height in 1.15 pixels: fadeLevel moves toward targetFade on each world render.
     */
    private static int targetFade;
    private static int fadeLevel;
    /**
     * Bar heights selectable by setFade: none, a fifth of the screen, and half the screen plus
     * 62.5 px, which covers it from both sides.
     */
    private static final int[] fadeLevels;
    /**
     * Image shown by overlay mode 's', or -1; hintIndex is the dialog text id of a hint box, or
     * -1.
     */
    private static int overlayId;
    /**
     * Mode restored when the 's' overlay ends.
     */
    private static char savedMode;
    private static int hintIndex;
    /**
     * Points on the 28 px minimap ring for the 8 directions; baseX and baseY, its centre, are
     * taken from entries 2 and 0.
     */
    private static final int[] spriteXs;
    private static final int[] spriteYs;
    private static final int baseX;
    private static final int baseY;
    /**
     * Per-stage factor from world units to minimap pixels in x and y.
     */
    private static final int[] scaleX;
    private static final int[] scaleY;
    /**
     * Marker blink phase, bouncing between 0 and 5 by blinkStep on each HUD draw.
     */
    public static int blinkPhase;
    public static int blinkStep;
    /**
     * The player actor, created once by the static initializer.
     */
    public static Actor hero;
    /**
     * Last pick result near the hero, -1 when nothing is in range; a hit puts an idle hero into
     * state 3.
     */
    public static int lastResult;
    /**
     * Map cache size in tiles: enough 20 by 14 px tiles to cover the screen plus one extra column
     * and row.
     */
    private static final int tilesX;
    private static final int tileW;
    private static final int tilesY;
    private static final int tileH;
    /**
     * Off-screen ring buffer of map tiles: cache column i always holds the visible map column
     * congruent to i modulo tilesX, and likewise for rows.
     */
    private static Image mapImage;
    private static Graphics mapGraphics;
    /**
     * Per-tile bit flags from /t.bin, 8 tiles per byte: layer 0 is read by canWalk, layer 2 by
     * canFly, and a clear bit in layer 1 makes a tile solid.
     */
    private static byte[][] tileFlags;
    /**
     * Half the screen in world units; subtracting them puts the focus in the centre of the view.
     */
    private static final int offsetYBase;
    private static final int offsetXBase;
    /**
     * Actors the camera follows, averaged when both are set; the previous pair is blended out as
     * blendTime goes from 0 to 1000 ms.
     */
    private static Actor primaryFocus;
    private static Actor secondaryFocus;
    private static Actor prevPrimaryFocus;
    private static Actor prevSecondaryFocus;
    private static int blendTime;
    /**
     * Camera offset from the focus, eased toward targetCamX/Y; worldX/Y are the view's top-left in
     * world 1.15 units.
     */
    private static int camX;
    private static int camY;
    private static int targetCamX;
    private static int targetCamY;
    private static int worldX;
    private static int worldY;
    /**
     * View direction seen on the last camera update and the ms since it last changed, which ramps
     * the follow rate.
     */
    private static int lastViewDir;
    private static int followTime;
    /**
     * Top-left visible map tile, world >> 15.
     */
    private static int tileX;
    private static int tileY;
    /**
     * Hero speed giving the largest camera lead; driftDivX/Y scale it to the screen size.
     */
    private static final int maxDrift;
    private static final int driftDivY;
    private static final int driftDivX;
    /**
     * When set, the next stepCamera snaps to a target with no lead; stepCamera clears it after
     * each use, so it must be set every frame it should hold.
     */
    public static boolean cameraLocked;
    /**
     * One map per stage; stage indexes it through currentMap.
     */
    private static InputEvent[] stageMaps;
    public static int stage;
    private static int prevStage;
    /**
     * Playing track, or -1 for silence.
     */
    private static int currentMusic;
    private static SoundPlayer soundPlayer;
    private static String[] soundNames;
    private static boolean soundOn;
    /**
     * Shared empty arrays; decodeRecords returns emptyRecords for a zero count, and callers test
     * for it by identity.
     */
    private static byte[] emptyBytes;
    private static byte[][] emptyRecords;
    /**
     * Opened and closed around each record operation rather than held open.
     */
    public static RecordStore recordStore;
    /**
     * Highest unlocked variant level: isUnlocked passes sprites at or below it.
     */
    private static int unlockLevel;
    /**
     * Category 0 to 5 shown by the stats and retry screens.
     */
    private static int menuCursor;
    /**
     * Font used on the main menu; smallFont draws every other text and the pause bar.
     */
    public static BitmapFont largeFont;
    public static final byte[][] fontData1;
    public static BitmapFont smallFont;
    public static final byte[][] fontData2;
    
    /**
     * Full marker height when Actor.isBlinking, else 0; renderHud clips the blinking frame to this
     * height, so 0 hides it.
     */
    public static void updateBlink() {
        Game.blinkHeight = Actor.isBlinking() ? 16 : 0;
    }
    
    /**
     * Opens a dialog page for text textIndex; an empty text falls back to id 10 + screenId.
     * askConfirm picks mode 'y', where closing reports confirm or back, over 'd'; timed closes it
     * by itself after 5 s; the key is cleared so the press that opened it does not also page it.
     */
    public static void showDialog(final int textIndex, final int screenId, final boolean askConfirm, final boolean timed, final boolean resetHero) {
        if (Game.hero != null && resetHero) {
            Game.hero.reset();
        }
        Game.currentText = getText('D', textIndex);
        Game.subText = ((screenId == -1) ? null : getText('N', screenId));
        if (Game.currentText.equals("")) {
            Game.currentText = getText('D', 10 + screenId);
        }
        Game.screenId = screenId;
        // The first page starts at offset 0 and fits the box less 4 px padding on each side.
        layoutText(Game.currentText, Game.dialogLines, Game.boxRect[2] - 8, 0);
        Game.mode = askConfirm ? 'y' : 'd';
        if (timed) {
            startEffect(5);
        }
        GameCanvas.clearKey();
    }
    
    /**
     * Handles one fresh key press: up (2) pages back, down (8) pages on, and on the last page a
     * press closes. In 'd' any key closes the last page and back (11) closes at any point; in 'y'
     * only confirm (10 or 5) or back close it, reporting which.
     */
    private static void handleDialogInput() {
        if (effectDone()) {
            closeDialog(false);
            return;
        }
        // Dialogs react only to a fresh press, when keyHeldTicks is 1.
        if (GameCanvas.keyHeldTicks != 1 || GameCanvas.keyAction == -1) {
            return;
        }
        final boolean atEnd = Game.dialogLines[3] == Game.currentText.length();
        final boolean confirm = GameCanvas.keyAction == 10 || GameCanvas.keyAction == 5;
        final boolean back = GameCanvas.keyAction == 11;
        if (Game.mode != 'y' && back) {
            closeDialog(false);
            return;
        }
        if (GameCanvas.keyAction == 2) {
            if (Game.dialogLines[0] == 0) {
                return;
            }
            // A negative offset makes layoutText find the earlier page whose last line ends where
            // the current first line starts.
            layoutText(Game.currentText, Game.dialogLines, Game.boxRect[2] - 8, -Game.dialogLines[0]);
        }
        else {
            // Past this the key is down (8) or the last page is shown.
            if (GameCanvas.keyAction != 8 && (GameCanvas.keyAction == -1 || !atEnd)) {
                return;
            }
            if (atEnd) {
                if (Game.mode == 'y' && !confirm && !back) {
                    return;
                }
                closeDialog(confirm);
                return;
            }
            else {
                // The next page starts where the last visible line ended.
                layoutText(Game.currentText, Game.dialogLines, Game.boxRect[2] - 8, Game.dialogLines[3]);
            }
        }
    }
    
    /**
     * Returns to play and passes the choice to MissionState.handleDialogResult; the key is cleared
     * so play does not see the closing press again.
     */
    private static void closeDialog(final boolean confirmed) {
        Game.effectActive = false;
        Game.mode = 'p';
        MissionState.handleDialogResult(confirmed);
        GameCanvas.clearKey();
        Actor.markedActor = null;
    }
    
    /**
     * Closes the dialog like closeDialog(boolean), without reporting a choice to MissionState.
     */
    public static void closeDialog() {
        Game.effectActive = false;
        Game.mode = 'p';
        GameCanvas.clearKey();
        Actor.markedActor = null;
    }
    
    /**
     * On the main and in-game menus option slot 0 is the sound row, so its shown choice is
     * refreshed from soundOn.
     */
    private static void refreshFlags() {
        if (Game.screen == 'G' || Game.screen == 'M') {
            storeSoundChoice(Game.choices, 0);
        }
    }
    
    /**
     * Maps a chosen item id to the next screen and runs the item's side effects; ' ' closes menus
     * and the current screen means stay. Example: item 60 starts level 13 with unlockLevel 3 and
     * the warning shown, while item 22 returns to 'M'.
     */
    private static char nextScreen(final int item) {
        // Items 48 to 78 start level item - 47 (1 to 31) on stage 0 with a zeroed score and a
        // fresh mission set.
        if (item > 47 && item <= 78) {
            Game.score = 0;
            Game.savedScore = 0;
            Game.shownBonus = 0;
            MissionState.loadMissions((byte[][])null);
            MissionState.resetRewards();
            final short level = (short)(item - 47);
            // Levels 1 to 4 unlock 1, 5 to 12 unlock 2, and 13 and up unlock 3.
            Game.unlockLevel = (level <= 4) ? 1 : ((level <= 12) ? 2 : 3);
            Game.stage = 0;
            Game.prevStage = 0;
            enterStage();
            setFade(6);
            // Level 9 and up show the warning icon.
            Game.warning = (level >= 9);
            MissionState.enterMission(6, level);
            return ' ';
        }
        // Item 5 is the language row insertMenuRow adds to the main menu.
        if (Game.languageCount > 1 && Game.screen == 'M' && item == 5) {
            buildLangMenu();
            return 'L';
        }
        // Language rows carry their own index as item id, so item 1 is language 0.
        if (Game.screen == 'L') {
            Game.languageIndex = item - 1;
            selectLanguage(Game.languageIndex);
            return (Game.musicOn ? 'S' : 'M');
        }
        switch (item) {
            case 7: {
                // With a save present the new-game item leads to screen 'Z' instead of starting.
                if (hasSaveData()) {
                    return 'Z';
                }
                startRetry();
                return ' ';
            }
            case 8: {
                continueGame();
                return ' ';
            }
            case 9: {
                return 'U';
            }
            case 10: {
                // The stats view opens at category 0.
                Game.menuCursor = 0;
                Game.mode = 'h';
                return ' ';
            }
            case 11: {
                // Cycles the option of the selected row; slot 0 also switches sound.
                shiftChoice(1);
                return 'M';
            }
            case 14: {
                buildStory();
                return ' ';
            }
            case 15: {
                buildCredits('z');
                return ' ';
            }
            case 16: {
                buildCredits('x');
                return ' ';
            }
            case 17: {
                return 'R';
            }
            case 18: {
                if (MissionState.callerSlot == 6 || MissionState.currentMission == 0) {
                    return 'M';
                }
                int script;
                switch (MissionState.currentMission) {
                    case 7:
                    case 14: {
                        script = 23;
                        break;
                    }
                    case 31: {
                        script = 34;
                        break;
                    }
                    default: {
                        script = 22;
                        break;
                    }
                }
                MissionState.startScript(script);
                return ' ';
            }
            case 19:
            case 21: {
                MissionState.startScript(21);
                return ' ';
            }
            case 20: {
                return 'G';
            }
            case 22: {
                return 'M';
            }
            case 23: {
                // Mode 'q' ends runLoop after this frame.
                Game.mode = 'q';
                return Game.screen;
            }
            case 24: {
                return ' ';
            }
            case 25: {
                // Clears stored progress, but in memory each played mission keeps grade 4 with
                // zero pickups; calcStat gives grade 4 no points, so missions stay marked played
                // with 0 points.
                writeRecords(Game.emptyRecords, 3);
                for (int i = 0; i < Game.progressData.length; ++i) {
                    for (int j = 0; j < Game.progressData[i].length; ++j) {
                        Game.progressData[i][j] = (byte)((j == 0 && Game.progressData[i][j] != 0) ? 4 : 0);
                    }
                }
                return ' ';
            }
            case 26: {
                // Both sound answers clear musicOn, so later language changes return to the main
                // menu.
                setSoundOn(false);
                Game.musicOn = false;
                return 'M';
            }
            case 27: {
                setSoundOn(true);
                Game.musicOn = false;
                return 'M';
            }
            case 28: {
                return 'M';
            }
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34: {
                // Reward rows 29 to 34 map through menuOrder to a category for the retry list.
                Game.menuCursor = Game.menuOrder[item - 29];
                return 'X';
            }
            case 36: {
                return 'G';
            }
            case 37: {
                return 'M';
            }
            case 38:
            case 39: {
                // Items 38 and 39 resume play and restart the current track.
                playMusic();
                Game.mode = 'p';
                return ' ';
            }
            case 40: {
                shiftChoice(1);
                return 'G';
            }
            case 43: {
                return 'Q';
            }
            case 44: {
                return 'V';
            }
            case 45: {
                return 'M';
            }
            case 46: {
                // Clears records 4 and 2 before starting a new game.
                clearSaves();
                startRetry();
                return ' ';
            }
            case 47: {
                return 'U';
            }
            default: {
                return Game.screen;
            }
        }
    }
    
    private static void fillBox(final Graphics graphics, final int x, final int y, final int width, final int height) {
        graphics.setColor(16777195);
        graphics.fillRect(x, y, width, height);
    }
    
    private static void fillBoxLight(final Graphics graphics, final int x, final int y, final int width, final int height) {
        graphics.setColor(16777195);
        graphics.fillRect(x, y, width, height);
    }
    
    private static void fillBoxRed(final Graphics graphics, final int x, final int y, final int width, final int height) {
        graphics.setColor(16721960);
        graphics.fillRect(x, y, width, height);
    }
    
    /**
     * Shows the splash for 2 s, then the loading image (30) until 4 s, spinning on the clock in
     * both waits. It then loads the save header, 3 zero bytes when absent, and the progress table,
     * which is replaced by 32 zeroed 3-byte entries unless exactly 32 were stored, and builds the
     * stage maps.
     */
    public static void startSplash() {
        GameCanvas.requestRepaint();
        final long startTime = System.currentTimeMillis();
        GameCanvas.setSplashPath("/capy.png");
        while (System.currentTimeMillis() < startTime + 2000L) {}
        GameCanvas.requestRepaint();
        GameSprite.getImage(30);
        while (System.currentTimeMillis() < startTime + 4000L) {}
        Game.mode = 'n';
        final byte[][] records;
        Game.saveHeader = (((records = readRecords(2)) == null || records == Game.emptyRecords) ? new byte[3] : records[0]);
        Game.progressData = readRecords(3);
        if (Game.progressData == null || Game.progressData == Game.emptyRecords || Game.progressData.length != 32) {
            Game.progressData = new byte[32][];
            for (int i = 0; i < 32; ++i) {
                Game.progressData[i] = new byte[3];
            }
        }
        initMaps();
    }
    
    /**
     * Main loop. Until loadStep reaches 41 it only loads resources, one per pass, so the
     * progress bar can repaint between steps.
     */
    public static void runLoop() {
        // Both clocks start equal so the first play frame runs no backlog.
        Game.tickStart = System.currentTimeMillis();
        Game.lastTick = Game.tickStart;
        while (Game.mode != 'q') {
            try {
                if (Game.loadStep < 41) {
                    if (Game.loadStep < 35) {
                        GameSprite.getImage(Game.loadStep);
                    }
                    else if (Game.soundPlayer == null) {
                        // Steps 35 to 40 create the player only once; they still count toward the
                        // bar.
                        Game.soundPlayer = new SoundPlayer(Game.soundNames);
                    }
                    if (++Game.loadStep == 41) {
                        Game.noUsableSave = loadSave();
                        loadLanguages();
                        loadFonts();
                        char firstScreen;
                        // A fresh store with several languages starts at the language menu.
                        // Otherwise the stored language byte is used.
                        if (Game.noUsableSave && Game.languageCount > 1) {
                            buildLangMenu();
                            firstScreen = 'L';
                        }
                        else {
                            // With one language index 0 is forced; otherwise record 1 holds the
                            // stored index byte, and readRecord falls back to a single 0 byte.
                            Game.languageIndex = ((Game.languageCount == 1) ? 0 : readRecord(1)[0]);
                            selectLanguage(Game.languageIndex);
                            firstScreen = 'S';
                        }
                        setScreen(firstScreen);
                    }
                    GameCanvas.requestRepaint();
                    continue;
                }
                // Becoming hidden stops music and pauses; the flag is consumed so this acts once.
                if (GameCanvas.hidden) {
                    stopMusic();
                    GameCanvas.hidden = false;
                    Game.paused = true;
                    Thread.yield();
                }
                if (Game.paused) {
                    // In play a pause resolves at once; outside the in-game menu the back action
                    // 11 is set as the pending key, the action the play branch turns into menu
                    // 'G'.
                    if (Game.mode == 'p') {
                        if (Game.screen != 'G') {
                            GameCanvas.clearKey();
                            GameCanvas.keyAction = 11;
                        }
                        Game.paused = false;
                    }
                    else if (!Game.dataReady) {
                        Game.paused = false;
                    }
                    else {
                        // In other modes the loop waits here until action 10, then resumes and
                        // restarts music.
                        if (GameCanvas.keyAction == 10) {
                            Game.paused = false;
                            playMusic();
                            GameCanvas.clearKey();
                        }
                        Thread.yield();
                    }
                    GameCanvas.requestRepaint();
                    continue;
                }
                // Frame time is capped at 1 s; a longer gap also resets both clocks so play does
                // not try to catch up.
                Game.frameDelta = (int)(System.currentTimeMillis() - Game.lastTick);
                if (Game.frameDelta > 1000) {
                    Game.frameDelta = 1000;
                    Game.tickStart = System.currentTimeMillis();
                    Game.lastTick = Game.tickStart;
                }
                if (Game.frameDelta < 0) {
                    Game.frameDelta = 0;
                }
                Game.lastTick += Game.frameDelta;
                if (Game.screen != ' ') {
                    moveCursor();
                }
                else {
                    // Back skips a running script, but not during the stage title or while bars
                    // are still fading.
                    if (MissionState.isScriptRunning() && GameCanvas.keyAction == 11 && Game.mode != 'l' && Game.fadeLevel == Game.targetFade) {
                        MissionState.suspendScript();
                    }
                    switch (Game.mode) {
                        case 'a': {
                            handleMissionResultInput();
                            break;
                        }
                        case 'b': {
                            handleIntroInput();
                            break;
                        }
                        case 'd':
                        case 'y': {
                            handleDialogInput();
                            break;
                        }
                        case 'h': {
                            handleSettings();
                            break;
                        }
                        case 'i': {
                            updateStory();
                            break;
                        }
                        case 'l': {
                            // When the 3 s stage title ends the stage is entered; if the current
                            // mission's state byte is 6 it is dropped and script 19 runs.
                            if (effectDone()) {
                                enterStage();
                                if (MissionState.currentMission != -1 && MissionState.missionData[MissionState.currentMission * MissionState.recordSize + MissionState.OFF_STATE] == 6) {
                                    MissionState.discardMission();
                                    MissionState.startScript(19);
                                }
                            }
                            break;
                        }
                        case 'o': {
                            handleFinalResultsInput();
                            break;
                        }
                        case 'p': {
                            int steps;
                            // Runs up to 3 ticks of 62 ms while tickStart trails lastTick.
                            // Example: a 100 ms lag runs a 62 ms tick, then a 38 ms tick that
                            // moves tickStart 24 ms past lastTick and stops the loop; tickStart
                            // always moves by 62 even when elapsed is shorter.
                            for (steps = 0; Game.tickStart < Game.lastTick && steps < 3; ++steps) {
                                if (GameCanvas.keyAction == 11 && GameCanvas.keyHeldTicks == 1 && !MissionState.isScriptRunning()) {
                                    setScreen('G');
                                    // The menu must not read the same back key again and close.
                                    GameCanvas.clearKey();
                                    break;
                                }
                                int elapsed;
                                if ((elapsed = (int)(Game.lastTick - Game.tickStart)) > 62) {
                                    elapsed = 62;
                                }
                                tickGame(elapsed);
                                Game.tickStart += 62L;
                                // keyHeldTicks counts ticks since the key went down; handlers act when
                                // it equals 1, meaning a fresh press.
                                ++GameCanvas.keyHeldTicks;
                                ++Game.tickCounter;
                            }
                            // After 3 ticks any remaining backlog is dropped.
                            if (steps == 3) {
                                Game.tickStart = Game.lastTick;
                            }
                            break;
                        }
                        case 'x':
                        case 'z': {
                            updateScroll();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                GameCanvas.requestRepaint();
                ++Game.animCounter;
                // Outside play, frames are paced to about 124 ms and keyHeldTicks is advanced once per
                // frame instead of per tick.
                if (Game.mode != 'p' || Game.screen != ' ') {
                    ++GameCanvas.keyHeldTicks;
                    Game.tickStart = Game.lastTick;
                    if (Game.frameDelta < 124) {
                        try {
                            Thread.sleep(124 - Game.frameDelta);
                        }
                        catch (Exception ex) {}
                    }
                }
                // Every frame yields at least 10 ms; an exception in a frame is dropped and the
                // loop goes on.
                Thread.sleep(10L);
            }
            catch (Exception ex) {}
        }
        // Reached only after mode becomes 'q'.
        Main.exit();
        Game.self = null;
    }
    
    private static void clearScreen(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }
    
    /**
     * Loading screen: a bar that grows with loadStep until it reaches 41, and image 30 centred at
     * the top. Screens under 208 px raise the image by half the difference, e.g. 176 px gives top
     * -16.
     */
    private static void drawSplashProgress(final Graphics graphics) {
        clearScreen(graphics);
        graphics.setColor(13512503);
        if (Game.loadStep != 41) {
            graphics.drawRect(Game.progressX - 2, Game.progressY - 2, Game.progressWidth + 4, 6);
            graphics.drawRect(Game.progressX, Game.progressY, Game.progressWidth, 2);
            graphics.fillRect(Game.progressX, Game.progressY, Game.progressWidth * Game.loadStep / 41, 2);
        }
        int top = 0;
        if (GameCanvas.screenHeight < 208) {
            top -= (208 - GameCanvas.screenHeight) / 2;
        }
        graphics.drawImage(GameSprite.getImage(30), GameCanvas.screenWidth / 2, top, Graphics.TOP | Graphics.HCENTER);
    }
    
    /**
     * Draws the current mode, then overlays the skip hint, the open menu and the pause bar in that
     * order, so the pause bar covers everything.
     */
    public static void render(final Graphics graphics) {
        switch (Game.mode) {
            case ' ': {
                GameCanvas.drawSplash(graphics);
                break;
            }
            case 'a': {
                drawResultCountUp(graphics);
                break;
            }
            case 'b': {
                drawIntro(graphics);
                break;
            }
            case 'd':
            case 'y': {
                drawDialogScreen(graphics);
                break;
            }
            case 'h': {
                drawStats(graphics);
                break;
            }
            case 'i': {
                drawStory(graphics);
                break;
            }
            case 'l': {
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.drawImage(GameSprite.getImage(3), GameCanvas.centerX, GameCanvas.centerY, Graphics.VCENTER | Graphics.HCENTER);
                drawText(graphics, getText('L', Game.stage), GameCanvas.centerX, GameCanvas.centerY + 2, Graphics.TOP | Graphics.HCENTER);
                drawText(graphics, getText('L', Game.stage + 10), GameCanvas.centerX, GameCanvas.centerY + 2 + 9, Graphics.TOP | Graphics.HCENTER);
                // For languages other than en the stage title also shows text M 27 below it.
                if (!Game.languageCodes[Game.languageIndex].equals("en")) {
                    drawLabel(graphics, getText('M', 27), GameCanvas.centerX, GameCanvas.screenHeight * 3 / 4, Graphics.TOP | Graphics.HCENTER, 2);
                }
                break;
            }
            case 'n': {
                drawSplashProgress(graphics);
                break;
            }
            case 'o': {
                // Counts shownTotal up by 8 plus a quarter of the remainder per frame; revealStep
                // climbs to 11 and is held there until the count ends, so the rating and total
                // rows appear after it. Example: a target of 500 gives steps of 133, then 99, and
                // so on.
                final int step = 8 + (Game.targetTotal - Game.shownTotal) / 4;
                if (Game.revealStep < 20) {
                    ++Game.revealStep;
                }
                if (Game.revealStep > 10 && Game.shownTotal < Game.targetTotal) {
                    Game.shownTotal = (Game.shownTotal + step > Game.targetTotal) ? Game.targetTotal : (Game.shownTotal + step);
                    if (Game.shownTotal != Game.targetTotal) {
                        --Game.revealStep;
                    }
                }
                drawResults(graphics, getText('S', 9), "", true, Game.totalCollected, Game.totalAvailable, Game.shownTotal, Game.finalRating);
                break;
            }
            case 'p': {
                renderWorld(graphics);
                break;
            }
            case 's': {
                // When the overlay timer ends the saved mode returns and the script advances;
                // nothing is drawn this frame.
                if (effectDone()) {
                    Game.mode = Game.savedMode;
                    MissionState.runScriptStep();
                    break;
                }
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                if (Game.overlayId != -1) {
                    graphics.drawImage(GameSprite.getImage(Game.overlayId), GameCanvas.centerX, GameCanvas.centerY, Graphics.VCENTER | Graphics.HCENTER);
                    if (Game.overlayId == 32 && !Game.languageCodes[Game.languageIndex].equals("en")) {
                        drawLabel(graphics, getText('M', 47), GameCanvas.centerX, GameCanvas.screenHeight * 3 / 4, Graphics.TOP | Graphics.HCENTER, 2);
                    }
                }
                // Hint boxes draw only while a script runs.
                if (MissionState.isScriptRunning() && Game.hintIndex != -1) {
                    drawPanel(graphics, Game.hintRect, 1);
                    drawWrapped(graphics, getText('D', Game.hintIndex), Game.boxLines, (Game.hintRect[0] + Game.hintRect[2]) / 2 + 4, Game.hintRect[1], 1, Graphics.TOP | Graphics.HCENTER);
                }
                break;
            }
            case 'x':
            case 'z': {
                drawCreditsScroll(graphics);
                break;
            }
            default: {
                break;
            }
        }
        // Skip hint (text C 0) at the bottom right, shown on the conditions runLoop checks before
        // letting back skip a script, plus isScriptPhase.
        if (MissionState.isScriptRunning() && MissionState.isScriptPhase() && Game.mode != 'l' && Game.fadeLevel == Game.targetFade) {
            final String text = getText('C', 0);
            final int stringWidth = Game.smallFont.stringWidth(text);
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            Game.smallFont.setStyle(3);
            Game.smallFont.drawString(graphics, text, GameCanvas.screenWidth - stringWidth - 4, GameCanvas.screenHeight - Game.smallFont.lineHeight - 3, Graphics.TOP | Graphics.LEFT);
        }
        if (Game.screen != ' ') {
            drawMenu(graphics);
        }
        if (Game.paused) {
            // Pause screen: black bars top and bottom, black diagonals over the frame between
            // them, and text M 38 on a black strip in the middle.
            final int barHeight = Game.smallFont.lineHeight + 4;
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            final int barY = (GameCanvas.screenHeight - barHeight) / 2;
            graphics.setColor(0);
            graphics.fillRect(0, barY, GameCanvas.screenWidth, barHeight);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, 22);
            graphics.fillRect(0, GameCanvas.screenHeight - 22, GameCanvas.screenWidth, 22);
            drawCheckered(graphics, 0, 22, GameCanvas.screenWidth, GameCanvas.screenHeight - 22);
            Game.smallFont.setStyle(2);
            Game.smallFont.drawString(graphics, getText('M', 38), GameCanvas.centerX, barY, Graphics.TOP | Graphics.HCENTER);
            drawSideArrows(graphics, false);
        }
    }
    
    /**
     * Draws black diagonals 2 px apart from the top-left corner and, while offsets fit the shorter
     * side, from the bottom-right corner; right and bottom are end coordinates, and shift aligns
     * the two sets by the parity of width plus height.
     */
    private static void drawCheckered(final Graphics graphics, final int left, final int top, final int right, final int bottom) {
        final int shift = ((right + bottom - left - top) % 2 == 0) ? -1 : 0;
        graphics.setColor(0);
        int offset = 0;
        while (offset < Math.max(right - left, bottom - top) + 2) {
            graphics.drawLine(left, top + offset, left + offset, top);
            if (offset < Math.min(right - left, bottom - top)) {
                graphics.drawLine(right + shift, bottom - offset + 1, right - offset + shift, bottom + 1);
            }
            offset += 2;
        }
    }
    
    /**
     * Ends the 's' overlay early without advancing the script, unlike the timer path in render.
     */
    public static void resumeFromEffect() {
        if (Game.mode == 's') {
            Game.effectActive = false;
            Game.mode = Game.savedMode;
        }
    }
    
    /**
     * Keys are cleared even when the screen stays, so one press triggers one action.
     */
    private static void transition(final int item) {
        final char next;
        if ((next = nextScreen(item)) != Game.screen) {
            setScreen(next);
        }
        GameCanvas.clearKey();
    }
    
    /**
     * Finds section key in game_menu.bin, where each section is a key byte, a size and that many
     * bytes, so other sections are skipped by size. In the match the size is read and ignored,
     * then a row count and rows of a length followed by values, all varints. A missing key ends in
     * IOException.
     */
    private static int[][] loadMenu(final char key) throws IOException {
        final InputStream resource = openResource("game_menu.bin");
        final int[][] rows;
        try {
            int read;
            while ((char)(read = resource.read()) != key) {
                if (read == -1) {
                    throw new IOException();
                }
                for (int size = readVarInt(resource), i = 0; i < size; ++i) {
                    resource.read();
                }
            }
            readVarInt(resource);
            rows = new int[readVarInt(resource)][];
            for (int j = 0; j < rows.length; ++j) {
                rows[j] = new int[readVarInt(resource)];
                for (int k = 0; k < rows[j].length; ++k) {
                    rows[j][k] = readVarInt(resource);
                }
            }
        }
        finally {
            resource.close();
        }
        int[][] items = rows;
        // With several languages the main menu gains the language row (item 5) at row 3.
        if (key == 'M' && Game.languageCount > 1) {
            items = insertMenuRow(rows, 3, 5);
        }
        return items;
    }
    
    /**
     * Returns a copy of rows with a one-entry row holding item at position. Example: 5 rows and
     * position 3 give 6 rows, old rows 3 and 4 moving to 4 and 5.
     */
    private static int[][] insertMenuRow(final int[][] rows, final int position, final int item) {
        final int length = rows.length;
        final int[][] result = new int[length + 1][];
        for (int i = 0; i < length; ++i) {
            if (i < position) {
                result[i] = rows[i];
            }
            if (i >= position) {
                result[i + 1] = rows[i];
            }
        }
        result[position] = new int[1];
        result[position][0] = item;
        return result;
    }
    
    /**
     * Values below 128 take one byte; otherwise the low 7 bits of the first byte and the next byte
     * form 15 bits with bit 14 as sign. Example: 0xC0 0x00 gives 0x4000, which sign-extends to
     * -16384. End of stream on the second byte makes the value -1 and throws.
     */
    private static int readVarInt(final InputStream inputStream) throws IOException {
        int read;
        if ((read = inputStream.read()) == -1) {
            throw new IOException();
        }
        if (read < 128) {
            return read;
        }
        int value;
        if ((value = (((read & 0x7F) << 8) | inputStream.read())) == -1) {
            throw new IOException();
        }
        if ((value & 0x4000) != 0x0) {
            value |= 0xFFFF8000;
        }
        return value;
    }
    
    /**
     * Wraps the title into up to 4 lines, 14 px narrower than the screen, and trims unused offsets
     * so lineBreaks.length - 1 is the line count.
     */
    private static void layoutTitle() {
        final String text = getText('M', Game.menuItems[0][0]);
        Game.lineBreaks = new int[5];
        layoutText(text, Game.lineBreaks, GameCanvas.screenWidth - 6 - 8, 0);
        Game.lineBreaks = trimLines(Game.lineBreaks);
    }
    
    /**
     * choices is sized from all non-empty rows, which covers every slot numbered in submenuIndex.
     * The cursor starts on row 1, on the current language in 'L', or on row 2 of 'M' when a save
     * exists.
     */
    private static void initMenuState() {
        int count = 0;
        for (int i = 1; i < Game.menuItems.length; ++i) {
            if (Game.menuItems[i].length > 0) {
                ++count;
            }
        }
        Game.submenuIndex = new int[Game.menuItems.length];
        int next = 0;
        for (int i = 1; i < Game.menuItems.length; ++i) {
            if (Game.menuItems[i].length > 1) {
                Game.submenuIndex[i] = next++;
            }
        }
        Game.selectedRow = 1;
        if (Game.screen == 'L') {
            Game.selectedRow = 1 + Game.languageIndex;
        }
        if (Game.screen == 'M' && hasSaveData()) {
            Game.selectedRow = 2;
        }
        Game.scrollOffset = 1;
        Game.choices = new int[count];
        for (int i = 0; i < count; ++i) {
            Game.choices[i] = 0;
        }
    }
    
    /**
     * Opens menu next: loads its rows, filters them for the screen, then resets cursor, title
     * layout and the sound option. ' ' only closes the menu, and a read failure leaves the current
     * screen as it is.
     */
    public static void setScreen(final char next) {
        GameCanvas.requestRepaint();
        if (next == ' ') {
            Game.screen = next;
            return;
        }
        if (next == 'M') {
            // The main menu plays track 0 and sets mode 'n' so no world is drawn behind it.
            setMusic(0);
            Game.mode = 'n';
        }
        try {
            if (next == 'L') {
                // Language rows hold their own index; their texts come from the 'M' table that
                // buildLangMenu set up.
                Game.menuItems = new int[Game.languageCount + 1][];
                for (int i = 0; i < Game.languageCount + 1; ++i) {
                    Game.menuItems[i] = new int[1];
                    Game.menuItems[i][0] = i;
                }
            }
            else {
                setMenuItems(loadMenu(next));
            }
            switch (next) {
                case 'G': {
                    stopMusic();
                    buildStageList();
                    break;
                }
                case 'M': {
                    buildMissionList();
                    break;
                }
                case 'U': {
                    Game.mode = 'n';
                    buildRewardList();
                    break;
                }
                case 'X': {
                    Game.mode = 'n';
                    buildRetryList();
                    break;
                }
                default: {
                    break;
                }
            }
        }
        catch (IOException ex) {
            return;
        }
        Game.screen = next;
        initMenuState();
        layoutTitle();
        refreshFlags();
    }
    
    /**
     * Menu input: confirm only on a fresh press. Other keys repeat on odd keyHeldTicks counts except
     * 3, giving a delay before auto-repeat.
     */
    private static void moveCursor() {
        final int keyAction = GameCanvas.keyAction;
        final int keyHeldTicks = GameCanvas.keyHeldTicks;
        if ((keyAction == 5 || keyAction == 10) && keyHeldTicks != 1) {
            return;
        }
        if (keyHeldTicks % 2 != 1 || keyHeldTicks == 3) {
            return;
        }
        if (keyAction == 5 || keyAction == 10) {
            transition(Game.menuItems[Game.selectedRow][0]);
        }
        // Back goes to the title's item id unless the menu is a single row repeating the title,
        // which has nowhere to go.
        if (keyAction == 11 && (Game.menuItems.length > 2 || Game.menuItems[1].length > 1 || Game.menuItems[0][0] != Game.menuItems[1][0])) {
            transition(Game.menuItems[0][0]);
        }
        // Single-row menus ignore cursor keys.
        if (Game.menuItems.length == 2 && Game.menuItems[1].length == 1) {
            return;
        }
        int delta;
        switch (keyAction) {
            case 2: {
                --Game.selectedRow;
                --Game.scrollOffset;
                if (Game.scrollOffset < 1) {
                    Game.scrollOffset = 1;
                }
                if (Game.selectedRow < 1) {
                    // Up from the first row wraps to the last, with the window showing it at the
                    // bottom.
                    Game.selectedRow = Game.menuItems.length - 1;
                    Game.scrollOffset = Game.selectedRow;
                    if (Game.scrollOffset > 7) {
                        Game.scrollOffset = 7;
                    }
                }
                // Rows with item 35 cannot be selected, so the same key moves the cursor again.
                if (Game.menuItems[Game.selectedRow][0] == 35) {
                    moveCursor();
                    return;
                }
                return;
            }
            case 4: {
                delta = -1;
                break;
            }
            case 6: {
                delta = 1;
                break;
            }
            case 8: {
                ++Game.selectedRow;
                ++Game.scrollOffset;
                if (Game.scrollOffset > 7) {
                    Game.scrollOffset = 7;
                }
                if (Game.selectedRow >= Game.menuItems.length) {
                    Game.selectedRow = 1;
                    Game.scrollOffset = 1;
                }
                if (Game.menuItems[Game.selectedRow][0] == 35) {
                    moveCursor();
                    return;
                }
                return;
            }
            default: {
                return;
            }
        }
        // Left (4) and right (6) change the option of the current row.
        shiftChoice(delta);
    }
    
    /**
     * Cycles the option of the selected row, with last = row length - 2 as the highest index.
     * Example: a row {11, a, b} cycles 0, 1, 0. Slot 0 also switches sound, choice 0 being on.
     */
    private static void shiftChoice(final int delta) {
        if (Game.menuItems[Game.selectedRow].length <= 1) {
            return;
        }
        final int slot = Game.submenuIndex[Game.selectedRow];
        Game.choices[slot] += delta;
        final int last = Game.menuItems[Game.selectedRow].length - 2;
        if (Game.choices[slot] < 0) {
            Game.choices[slot] = last;
        }
        if (Game.choices[slot] > last) {
            Game.choices[slot] = 0;
        }
        if (slot == 0) {
            setSoundOn(Game.choices[slot] == 0);
        }
    }
    
    /**
     * Picks a layout by screen: 'U' an icon grid of reward categories, 'X' a list of missions with
     * points, 'L' and 'M' a three-row carousel, and other screens a framed title over a scrolling
     * list, a lone title box or a footer.
     */
    private static void drawMenu(final Graphics graphics) {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (Game.screen == 'U') {
            clearScreen(graphics);
            int y = (GameCanvas.screenHeight - 175) / 2;
            drawLabel(graphics, getText('M', Game.menuItems[0][0]), GameCanvas.centerX, y, Graphics.TOP | Graphics.HCENTER, 2);
            y += 28;
            for (int row = 1; row < Game.menuItems.length; ++row) {
                final boolean selected = row == Game.selectedRow;
                if (selected) {
                    graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    graphics.setColor(706780);
                    graphics.fillRect(Game.iconX - 2, y - 2, 24, 24);
                }
                // Icon frames 268 to 273 match item ids 29 to 34.
                GameSprite.drawFrame(graphics, 268 + Game.menuItems[row][0] - 29, Game.iconX, y, 0);
                drawLabel(graphics, getText('M', Game.menuItems[row][0]), GameCanvas.centerX + 15, y + 6, Graphics.TOP | Graphics.HCENTER, selected ? 2 : 1);
                y += 25;
            }
            drawSideArrows(graphics, true);
            return;
        }
        if (Game.screen == 'X') {
            clearScreen(graphics);
            int y = (GameCanvas.screenHeight - 175) / 2;
            final int categoryItem = 29 + Game.menuOrder[Game.menuCursor];
            GameSprite.drawFrame(graphics, 268 + categoryItem - 29, Game.iconX - 10, y, 0);
            drawLabel(graphics, getText('M', 28), GameCanvas.centerX, y, Graphics.TOP | Graphics.HCENTER, 2);
            y += 10;
            drawLabel(graphics, getText('M', categoryItem), GameCanvas.centerX, y, Graphics.TOP | Graphics.HCENTER, 2);
            y += 20;
            for (int row = 1; row < Game.menuItems.length; ++row) {
                final boolean selected = row == Game.selectedRow;
                drawLabel(graphics, getText('M', Game.menuItems[row][0]), Game.iconX - 10, y + 6, Graphics.TOP | Graphics.LEFT, selected ? 2 : 1);
                // Retry rows store ~points in option 1, so with choices[0] at 0 getText prints the
                // number; locked rows {35, -1} print 0.
                drawLabel(graphics, getText('M', Game.menuItems[row][Game.choices[0] + 1]), Game.labelX + 10, y + 6, Graphics.TOP | Graphics.RIGHT, selected ? 2 : 1);
                y += 20;
            }
            drawSideArrows(graphics, true);
            return;
        }
        if (Game.screen != 'L' && Game.screen != 'M') {
            if (Game.screen != 'S' && Game.screen != 'R' && Game.screen != 'Z' && Game.screen != 'H') {
                if (Game.menuItems.length == 2 && Game.menuItems[1].length == 1 && Game.screen != 'U') {
                    drawTitleBox(graphics);
                    return;
                }
                final String title = getText('M', Game.menuItems[0][0]);
                int labelWidth = 0;
                int valueWidth = 0;
                for (int row = 1; row < Game.menuItems.length; ++row) {
                    int width;
                    if ((width = measureText(getText('M', Game.menuItems[row][0]))) > labelWidth) {
                        labelWidth = width;
                    }
                    for (int col = 1; col < Game.menuItems[row].length; ++col) {
                        if ((width = measureText(getText('M', Game.menuItems[row][col]))) > valueWidth) {
                            valueWidth = width;
                        }
                    }
                }
                // Title and list take the wider of their two widths so they share one frame.
                int titleWidth = measureLines(title, Game.lineBreaks) + 8;
                final int titleHeight = (Game.lineBreaks.length - 1) * 10 + 8;
                int titleX = (GameCanvas.screenWidth - titleWidth) / 2;
                int visibleRows;
                if ((visibleRows = Game.menuItems.length - 1) > 7) {
                    visibleRows = 7;
                }
                int listWidth = labelWidth + valueWidth + 8 + 8 + 6;
                final int listHeight = 10 * visibleRows + 8;
                int listX = (GameCanvas.screenWidth - listWidth) / 2;
                // Centred under the title, except in mode 'n' or on 'R', where the list sits 17 px
                // above the bottom.
                final int listY = (Game.mode != 'n' && Game.screen != 'R') ? ((GameCanvas.screenHeight - listHeight + titleHeight) / 2) : (GameCanvas.screenHeight - 10 - listHeight - 7);
                if (titleWidth > listWidth) {
                    listWidth = titleWidth;
                    listX = titleX;
                }
                else {
                    titleWidth = listWidth;
                    titleX = listX;
                }
                final int titleY = listY - titleHeight;
                // firstRow is the row just above the window, which shows firstRow + 1 to firstRow
                // + visibleRows. Example: selectedRow 9 at scrollOffset 7 shows rows 3 to 9 with
                // the cursor bar on the last.
                final int firstRow = Game.selectedRow - Game.scrollOffset;
                final int cursorX = listX + 4;
                final int cursorY = listY + 4 + 1 + (Game.scrollOffset - 1) * 10;
                final int cursorWidth = listWidth - 8;
                fillBox(graphics, listX, listY, listWidth, listHeight);
                fillBoxLight(graphics, titleX, titleY, titleWidth, titleHeight);
                graphics.setColor(0);
                graphics.drawLine(listX, listY - 1, listX + listWidth - 1, listY - 1);
                drawFrameBorder(graphics, titleX, titleY, listWidth, titleHeight + listHeight);
                fillBoxRed(graphics, cursorX, cursorY, cursorWidth, 10);
                drawArrows(graphics);
                drawWrapped(graphics, title, Game.lineBreaks, titleX + titleWidth / 2, titleY + 4, 1, Graphics.TOP | Graphics.HCENTER);
                int rowY = listY + 4 + 1;
                for (int row = 1; row < visibleRows + 1; ++row) {
                    drawText(graphics, getText('M', Game.menuItems[row + firstRow][0]), listX + 4, rowY, Graphics.TOP | Graphics.LEFT);
                    if (Game.menuItems[row + firstRow].length > 1) {
                        final int choice = Game.choices[Game.submenuIndex[row + firstRow]];
                        drawText(graphics, getText('M', Game.menuItems[row + firstRow][choice + 1]), listWidth + listX - 4, rowY, Graphics.TOP | Graphics.RIGHT);
                    }
                    rowY += 10;
                }
                return;
            }
            drawFooter(graphics);
            return;
        }
        // Carousel base y scales with screen height and is pulled up further on screens under 208
        // px.
        int y = GameCanvas.screenHeight - 10 - 10 + (110 - GameCanvas.centerY) * 5 / 4;
        if (GameCanvas.screenHeight < 208) {
            y -= (208 - GameCanvas.screenHeight) * 2 / 5;
        }
        if (Game.menuItems.length > 2) {
            GameSprite.drawFrame(graphics, 201, GameCanvas.centerX, y, 0);
        }
        if (Game.menuItems.length < 4) {
            y -= 5 * (4 - Game.menuItems.length);
        }
        int top = 2;
        if (Game.menuItems.length <= 4) {
            top = Game.menuItems.length - 2;
        }
        // Draws bottom to top: slot 2 is the row after the selection, slot 1 the selection and
        // slot 0 the row before, wrapping within rows 1 to length - 1. Example: 5 items with row 1
        // selected show rows 5, 1 and 2 from the top. Menus of up to 3 items keep fixed rows and
        // move the highlight instead.
        for (int slot = top; slot >= 0; --slot) {
            boolean selected = slot == 1;
            if (Game.menuItems.length <= 4) {
                selected = slot + 1 == Game.selectedRow;
            }
            y -= 10;
            int row = slot + Game.selectedRow - 1;
            if (Game.menuItems.length <= 4) {
                row = slot + 1;
            }
            // Past the end wraps back to row 1 and on.
            if (row >= Game.menuItems.length) {
                row -= Game.menuItems.length - 1;
            }
            if (row == 0) {
                row = Game.menuItems.length - 1;
            }
            if (Game.menuItems[row].length != 1) {
                drawLabel(graphics, getText('M', Game.menuItems[row][0]) + getText('M', Game.menuItems[row][Game.choices[0] + 1]), GameCanvas.centerX, y, Graphics.TOP | Graphics.HCENTER, selected ? 2 : 1);
            }
            else {
                drawLabel(graphics, getText('M', Game.menuItems[row][0]), GameCanvas.centerX, y, Graphics.TOP | Graphics.HCENTER, selected ? 2 : 1);
            }
        }
        if (Game.menuItems.length < 4) {
            y -= 5 * (4 - Game.menuItems.length);
        }
        if (Game.menuItems.length > 2) {
            y += 2;
            GameSprite.drawFrame(graphics, 202, GameCanvas.centerX, y, 0);
        }
        drawSideArrows(graphics, false);
    }
    
    /**
     * Lays edge frames every 10 px along all four sides, then the corner frames, and leaves the
     * clip at full screen.
     */
    private static void drawFrameBorder(final Graphics graphics, final int x, final int y, final int width, final int height) {
        final int lastX = width - 10 - 4;
        for (int i = 4; i < lastX; i += 10) {
            GameSprite.drawFrame(graphics, 194, x + i, y + height, 0);
            GameSprite.drawFrame(graphics, 198, x + i, y, 0);
        }
        GameSprite.drawFrame(graphics, 198, x + lastX, y, 0);
        GameSprite.drawFrame(graphics, 194, x + lastX, y + height, 0);
        final int lastY = height - 10;
        for (int j = 0; j < lastY; j += 10) {
            GameSprite.drawFrame(graphics, 192, x + width, y + j, 0);
            GameSprite.drawFrame(graphics, 196, x, y + j, 0);
        }
        GameSprite.drawFrame(graphics, 192, x + width, y + lastY, 0);
        GameSprite.drawFrame(graphics, 196, x, y + lastY, 0);
        GameSprite.drawFrame(graphics, 193, x + width, y + height, 0);
        GameSprite.drawFrame(graphics, 191, x + width, y, 0);
        GameSprite.drawFrame(graphics, 197, x, y, 0);
        GameSprite.drawFrame(graphics, 195, x, y + height, 0);
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }
    
    /**
     * Footer menus: the title in a black strip under a 1 px white line at the bottom of the
     * screen.
     */
    private static void drawFooter(final Graphics graphics) {
        final String text = getText('M', Game.menuItems[0][0]);
        graphics.setColor(16777215);
        graphics.fillRect(0, GameCanvas.screenHeight - 35 - 1, GameCanvas.screenWidth, 36);
        graphics.setColor(0);
        graphics.fillRect(0, GameCanvas.screenHeight - 35, GameCanvas.screenWidth, 35);
        drawLabel(graphics, text, GameCanvas.centerX, GameCanvas.screenHeight - 35 + 2, Graphics.TOP | Graphics.HCENTER, 2);
        drawArrows(graphics);
    }
    
    /**
     * Single-message menus: the title in a framed box, centred, or above the bottom in modes 'n'
     * and 'q'.
     */
    private static void drawTitleBox(final Graphics graphics) {
        final String text = getText('M', Game.menuItems[0][0]);
        final int width = measureLines(text, Game.lineBreaks) + 8;
        final int height = (Game.lineBreaks.length - 1) * 10 + (Game.lineBreaks.length - 2) * 1 - 1 + 8;
        final int x = (GameCanvas.screenWidth - width) / 2;
        int y;
        if (Game.mode != 'n' && Game.mode != 'q') {
            y = (GameCanvas.screenHeight - height) / 2;
        }
        else {
            y = GameCanvas.screenHeight - 10 - height - 7;
        }
        fillBoxLight(graphics, x, y, width, height);
        drawFrameBorder(graphics, x, y, width, height);
        drawArrows(graphics);
        drawWrapped(graphics, text, Game.lineBreaks, x + 4, y + 4, 1, Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * The right arrow appears on the same condition moveCursor uses for back, and never on the
     * main or language menu.
     */
    private static void drawArrows(final Graphics graphics) {
        drawSideArrows(graphics, Game.screen != 'M' && Game.screen != 'L' && (Game.menuItems.length > 2 || Game.menuItems[1].length > 1 || Game.menuItems[1][0] != Game.menuItems[0][0]));
    }
    
    /**
     * Frame 206 at the bottom-left always; frame 207 at the bottom-right when both is set.
     */
    private static void drawSideArrows(final Graphics graphics, final boolean both) {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameSprite.drawFrame(graphics, 206, 0, GameCanvas.screenHeight, 0);
        if (both) {
            GameSprite.drawFrame(graphics, 207, GameCanvas.screenWidth, GameCanvas.screenHeight, 0);
        }
    }
    
    private static void setMenuItems(final int[][] items) {
        Game.menuItems = items;
    }
    
    /**
     * Reads lang.txt entries of the form code,name and keeps the languages whose text file opens,
     * compacting codes in place and rebuilding names from the found list. Example: en, de, fr with
     * no text file for de give codes en, fr and a count of 2. Any failure leaves languageCount as
     * it was.
     */
    private static void loadLanguages() {
        TextTable table = null;
        try {
            try {
                table = new TextTable("lang.txt", false);
            }
            catch (Exception ex) {}
            final String[] strings = table.getStrings("lang");
            table.entries.clear();
            System.gc();
            Game.languageCodes = new String[strings.length];
            Game.languageNames = new String[strings.length];
            int found = 0;
            final Vector foundNames = new Vector();
            for (int i = 0; i < strings.length; ++i) {
                final int index = strings[i].indexOf(",");
                Game.languageCodes[found] = strings[i].substring(0, index);
                Game.languageNames[found] = strings[i].substring(index + 1, strings[i].length());
                try {
                    // A missing resource gives null, and closing a stream over null throws, which
                    // skips that language.
                    new DataInputStream(Game.self.getClass().getResourceAsStream("/text__" + Game.languageCodes[found] + ".txt")).close();
                    System.gc();
                }
                catch (Exception ex) {
                    continue;
                }
                foundNames.addElement(Game.languageNames[found]);
                ++found;
            }
            Game.languageCount = found;
            Game.languageNames = new String[Game.languageCount];
            int n = 0;
            final Enumeration elements = foundNames.elements();
            while (elements.hasMoreElements()) {
                Game.languageNames[n] = (String)elements.nextElement();
                ++n;
            }
            System.gc();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Drops image 33, replaces the text table with /text__code.txt and stores index as the single
     * byte of record 1. A failed load leaves dataReady unchanged.
     */
    private static void selectLanguage(final int index) {
        GameSprite.clearImage(33);
        final String suffix = "__" + Game.languageCodes[index];
        try {
            if (Game.textTable != null) {
                Game.textTable.entries.clear();
                Game.textTable = null;
                System.gc();
            }
            Game.textTable = new TextTable("/text" + suffix + ".txt", false);
            Game.dataReady = true;
        }
        catch (Exception ex) {}
        try {
            final byte[] bytes;
            (bytes = new byte[1])[0] = (byte)index;
            writeRecord(bytes, 1);
        }
        catch (Exception ex2) {}
    }
    
    /**
     * Replaces the text table with one holding only section 'M': an empty title and the language
     * names from 1 onward, so language rows read their names through getText.
     */
    private static void buildLangMenu() {
        final String[] names = new String[Game.languageCount + 1];
        names[0] = "";
        for (int i = 0; i < Game.languageCount; ++i) {
            names[i + 1] = Game.languageNames[i];
        }
        (Game.textTable = new TextTable()).entries = new Hashtable();
        Game.textTable.entries.put("M", names);
    }
    
    /**
     * Looks up localized text by section letter and index. Negative index renders ~index as a
     * number, which lets menu rows carry computed scores as their option id.
     */
    public static String getText(final char section, final int index) {
        final String versionStr;
        // Text Z 3 is the application version when Main.getVersion has one.
        if (section == 'Z' && index == 3 && (versionStr = Main.getVersion()) != null) {
            return versionStr;
        }
        // Example: index = -251 returns "250". buildRetryList stores ~(points * 10) for this.
        if (index < 0) {
            return "" + ~index;
        }
        int skipped = 0;
        // Indices in 'L' and 'D' are sparse: skipped counts the unused ids below index, so slot is
        // the position in the packed string array. Example: D 10 is slot 2, and L 10 is slot 4.
        if (section == 'L' && index >= 10) {
            skipped += 6;
        }
        if (section == 'D') {
            if (index >= 10) {
                skipped += 8;
            }
            // Example: D 24 skips 8 + 6 = 14 and reads slot 10.
            if (index >= 24) {
                ++skipped;
                ++skipped;
                ++skipped;
                ++skipped;
                ++skipped;
                ++skipped;
            }
            if (index >= 40) {
                ++skipped;
                ++skipped;
                ++skipped;
                ++skipped;
                ++skipped;
                ++skipped;
                ++skipped;
                ++skipped;
                ++skipped;
                ++skipped;
                ++skipped;
                ++skipped;
                ++skipped;
                ++skipped;
                ++skipped;
            }
            if (index >= 60) {
                ++skipped;
                ++skipped;
                ++skipped;
                ++skipped;
                ++skipped;
                ++skipped;
                ++skipped;
                ++skipped;
                ++skipped;
                ++skipped;
                ++skipped;
            }
            if (index >= 80) {
                ++skipped;
                ++skipped;
                ++skipped;
                ++skipped;
                ++skipped;
                ++skipped;
                ++skipped;
                ++skipped;
                ++skipped;
                ++skipped;
                ++skipped;
            }
            if (index >= 100) {
                ++skipped;
                ++skipped;
                ++skipped;
                ++skipped;
                ++skipped;
                ++skipped;
                ++skipped;
                ++skipped;
                ++skipped;
                ++skipped;
                ++skipped;
                ++skipped;
            }
            if (index >= 106) {
                ++skipped;
            }
            if (index >= 120) {
                ++skipped;
                ++skipped;
                ++skipped;
                ++skipped;
                ++skipped;
                ++skipped;
                ++skipped;
                ++skipped;
                ++skipped;
                ++skipped;
                ++skipped;
                ++skipped;
            }
            if (index >= 266) {
                ++skipped;
            }
            if (index >= 288) {
                ++skipped;
            }
            if (index >= 408) {
                ++skipped;
            }
            if (index >= 548) {
                ++skipped;
            }
            if (index >= 588) {
                ++skipped;
            }
            // Each multiple of 20 from 140 to 620 that index reaches skips 11 more.
            for (int i = 140; i <= 620; i += 20) {
                if (index >= i) {
                    ++skipped;
                    ++skipped;
                    ++skipped;
                    ++skipped;
                    ++skipped;
                    ++skipped;
                    ++skipped;
                    ++skipped;
                    ++skipped;
                    ++skipped;
                    ++skipped;
                }
            }
            if (index >= 606) {
                ++skipped;
            }
            if (index >= 628) {
                ++skipped;
            }
            if (index >= 644) {
                ++skipped;
                ++skipped;
                ++skipped;
                ++skipped;
                ++skipped;
                ++skipped;
                ++skipped;
                ++skipped;
                ++skipped;
                ++skipped;
                ++skipped;
                ++skipped;
                ++skipped;
                ++skipped;
                ++skipped;
            }
            if (index >= 647) {
                ++skipped;
            }
            // Ids from 1000 skip a further 351.
            if (index >= 1000) {
                skipped += 351;
            }
        }
        final int slot = index - skipped;
        final String[] strings = Game.textTable.getStrings("" + section);
        // Ids past the end of the section, and null entries, give an empty string.
        if (slot >= strings.length) {
            return "";
        }
        final String s;
        if ((s = strings[slot]) == null) {
            return "";
        }
        return s;
    }
    
    /**
     * Number of strings in a section, or 0 when it is missing or empty.
     */
    private static int countText(final char section) {
        final String[] strings;
        if ((strings = Game.textTable.getStrings("" + section)) != null && strings.length != 0) {
            return strings.length;
        }
        return 0;
    }
    
    /**
     * Returns a value from min up to max - 1; the shifts clear the sign bit, and max must exceed
     * min or the modulo divides by zero.
     */
    public static int randomRange(final int min, final int max) {
        return (Game.random.nextInt() << 1 >>> 1) % (max - min) + min;
    }
    
    /**
     * Fills lines with a page of break offsets. A positive offset advances one line at a time from
     * the text start until the first line starts there; a negative one advances until the last
     * offset equals -offset, giving the page ending there. offset must be a line start reachable
     * from 0, or the loop does not end.
     */
    private static void layoutText(final String text, final int[] lines, final int maxWidth, final int offset) {
        final int target = (offset < 0) ? (lines.length - 1) : 0;
        final int wanted = (offset < 0) ? (-offset) : offset;
        lines[1] = 0;
        do {
            lines[0] = lines[1];
            breakLines(text, lines, maxWidth);
        } while (lines[target] != wanted);
    }
    
    /**
     * Lays out lines[1] onward from lines[0]: each line takes characters until the width reaches
     * maxWidth, the text ends or a newline comes; an overfull line breaks after its last space, or
     * mid-word without one. Example with 6 px glyphs and maxWidth 40: in "hello world" the seventh
     * glyph reaches 42, so the line ends at 6 and the next starts at "world".
     */
    private static void breakLines(final String text, final int[] lines, final int maxWidth) {
        final int length = text.length();
        final int count = lines.length;
    nextLine:
        for (int line = 1; line != count; ++line) {
            int pos = lines[line - 1];
            int width;
            for (width = 0; width < maxWidth && pos != length && text.charAt(pos) != '\n'; width += Game.smallFont.charWidth(text.charAt(pos)), ++pos) {}
            // The text ended within the width; later lines all repeat the text length.
            if (width < maxWidth && pos == length) {
                lines[line] = pos;
            }
            else if (pos == length || text.charAt(pos) != '\n') {
                lines[line] = pos;
                final int start = lines[line - 1];
                int back = pos;
                while (true) {
                    if (back == start) {
                        continue nextLine;
                    }
                    if (text.charAt(back - 1) == ' ') {
                        lines[line] = back;
                        continue nextLine;
                    }
                    --back;
                }
            }
            else {
                // The next line starts after the newline.
                lines[line] = pos + 1;
            }
        }
    }
    
    /**
     * Cuts the offsets at the first repeated value. Example: {0, 5, 12, 12, 12} becomes {0, 5,
     * 12}; an array with no repeat is returned as is.
     */
    private static int[] trimLines(final int[] lines) {
        int count = 0;
        for (int i = 1; i < lines.length; ++i) {
            if (lines[i] == lines[i - 1]) {
                count = i;
                break;
            }
        }
        if (count == 0) {
            return lines;
        }
        final int[] trimmed = new int[count];
        for (int j = 0; j < trimmed.length; ++j) {
            trimmed[j] = lines[j];
        }
        return trimmed;
    }
    
    /**
     * Widest line in pixels, skipping one leading space per line.
     */
    private static int measureLines(final String s, final int[] lines) {
        int widest = 0;
        for (int i = 0; i < lines.length - 1; ++i) {
            if (lines[i] < s.length()) {
                final int start = lines[i];
                final int from = start + ((s.charAt(start) == ' ') ? 1 : 0);
                final int lineWidth;
                if ((lineWidth = measureText(s.substring(from, lines[i + 1]))) > widest) {
                    widest = lineWidth;
                }
            }
        }
        return widest;
    }
    
    /**
     * Some dialog screens mark a mission actor (markedActor); screen 8 instead sets the hero
     * state.
     */
    private static void drawDialogScreen(final Graphics graphics) {
        // Runs every frame: the world, any portrait, then the text box; the marked actor is
        // recomputed each time.
        drawPanelWithHud(graphics, Game.boxRect, Graphics.TOP | Graphics.LEFT, 1);
        Actor.markedActor = null;
        Actor target;
        switch (Game.screenId) {
            case 7: {
                target = MissionState.heldActor;
                break;
            }
            case 8: {
                Game.hero.mover.state = 3;
                return;
            }
            case 10: {
                target = MissionState.active.findActor(1, 0);
                break;
            }
            case 11: {
                target = MissionState.active.findActor(3, 0);
                break;
            }
            case 12: {
                target = MissionState.active.findActor(1, 1);
                break;
            }
            case 13: {
                target = MissionState.active.findActor(1, 2);
                break;
            }
            case 14: {
                target = MissionState.active.findActor(1, 3);
                break;
            }
            default: {
                return;
            }
        }
        Actor.markedActor = target;
    }
    
    private static void drawPanel(final Graphics graphics, final int[] rect, final int visible) {
        if (visible == 0) {
            return;
        }
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.setColor(16777195);
        graphics.fillRect(rect[0], rect[1], rect[2], rect[3]);
        drawFrameBorder(graphics, rect[0], rect[1], rect[2], rect[3]);
    }
    
    /**
     * visible 0 draws only the text, with no world or panel; speakers 0 to 6 add a portrait
     * sprite.
     */
    private static void drawPanelWithHud(final Graphics graphics, final int[] rect, final int anchor, final int visible) {
        if (visible != 0) {
            renderWorld(graphics);
            switch (Game.screenId) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6: {
                    GameSprite.drawSprite(graphics, Game.screenId);
                    break;
                }
                default: {
                    break;
                }
            }
        }
        drawDialogBox(graphics, rect, anchor, visible);
    }
    
    /**
     * Draws the caption box, the panel and the text, then frame 199 below when text goes on past
     * the page, frame 200 above when the page does not start at 0, side arrows at the end of a 'y'
     * dialog and frame 205 in 'd'. HCENTER moves x to the box middle, less 4.
     */
    private static void drawDialogBox(final Graphics graphics, final int[] rect, final int anchor, final int visible) {
        if (Game.subText != null) {
            drawTextBox(graphics, Game.textRect, Game.subText, false);
        }
        int x = rect[0];
        if ((anchor & Graphics.HCENTER) != 0) {
            x += rect[2] / 2 - 4;
        }
        drawPanel(graphics, rect, visible);
        if (drawWrapped(graphics, Game.currentText, Game.dialogLines, x + 4, rect[1] + ((rect == Game.boxRect) ? 6 : 4), 1, anchor)) {
            GameSprite.drawFrame(graphics, 199, GameCanvas.centerX, rect[1] + rect[3], 0);
        }
        if (Game.dialogLines[0] != 0) {
            GameSprite.drawFrame(graphics, 200, GameCanvas.centerX, rect[1], 0);
        }
        if (Game.dialogLines[3] >= Game.currentText.length() && Game.mode == 'y') {
            drawSideArrows(graphics, true);
        }
        if (Game.mode == 'd') {
            GameSprite.drawFrame(graphics, 205, GameCanvas.screenWidth, GameCanvas.screenHeight, 0);
        }
    }
    
    /**
     * One-line box sized to s plus 4 px padding each side; boxLines becomes a single line ending
     * at the text end.
     */
    private static void drawTextBox(final Graphics graphics, final int[] rect, final String s, final boolean center) {
        Game.boxLines[1] = s.length();
        Game.boxLines[2] = s.length();
        rect[2] = measureText(s) + 8;
        if (center) {
            rect[0] = (GameCanvas.screenWidth - rect[2]) / 2;
        }
        drawPanel(graphics, rect, 1);
        drawWrapped(graphics, s, Game.boxLines, rect[0] + 4, rect[1] + 4, 1, Graphics.TOP | Graphics.LEFT);
    }
    
    private static boolean drawWrapped(final Graphics graphics, final String s, final int[] lines, final int x, final int y, final int spacing, final int anchor) {
        return drawWrapped(graphics, s, lines, x, y, spacing, anchor, 0);
    }
    
    /**
     * Draws each line of lines with its leading spaces skipped, 9 + spacing px apart, and stops at
     * the first line at or past the end or made only of spaces. Returns true when the text goes on
     * past the last offset.
     */
    private static boolean drawWrapped(final Graphics graphics, final String s, final int[] lines, final int x, final int y, final int spacing, final int anchor, final int style) {
        for (int i = 0; i < lines.length - 1; ++i) {
            if (lines[i] >= s.length()) {
                return false;
            }
            int start;
            for (start = lines[i]; start != lines[i + 1] && s.charAt(start) == ' '; ++start) {}
            if (start == lines[i + 1]) {
                return false;
            }
            drawLabel(graphics, s.substring(start, lines[i + 1]), x, y + i * (9 + spacing) - 1, anchor, style);
        }
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (lines[lines.length - 1] < s.length()) {
            return true;
        }
        return false;
    }
    
    private static int measureText(final String s) {
        return Game.smallFont.stringWidth(s);
    }
    
    private static void drawText(final Graphics graphics, final String s, final int x, final int y, final int anchor) {
        drawLabel(graphics, s, x, y, anchor, 0);
    }
    
    /**
     * Style 2 is the highlight: on the main menu it maps to largeFont style 0 and any other value
     * to style 1; elsewhere style goes to smallFont as is. Text is drawn 2 px above y.
     */
    private static void drawLabel(final Graphics graphics, final String s, final int x, final int y, final int anchor, final int style) {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        final boolean highlighted = style == 2;
        BitmapFont bitmapFont;
        if (Game.screen == 'M') {
            Game.largeFont.setStyle(highlighted ? 0 : 1);
            bitmapFont = Game.largeFont;
        }
        else {
            Game.smallFont.setStyle(style);
            bitmapFont = Game.smallFont;
        }
        bitmapFont.drawString(graphics, s, x, y - 2, anchor);
    }
    
    private static void drawNumber(final Graphics graphics, final int value, final int x, final int y, final int style) {
        drawNumberString(graphics, "" + value, x, y, style);
    }
    
    /**
     * Draws "collected.available" with the digit font.
     */
    private static void drawCounts(final Graphics graphics, final int collected, final int available, final int y) {
        final String text = collected + "." + available;
        drawNumberString(graphics, text, (GameCanvas.screenWidth - textWidth(text)) / 2, y, 1);
    }
    
    /**
     * Width of a style 1 number strip: charGap plus 12 px per character, less 6. Example: "250" is
     * 20 + 36 - 6 = 50 px.
     */
    private static int textWidth(final String s) {
        return Game.charGap + s.length() * 12 - 6;
    }
    
    /**
     * Style 1 draws background frame 94 and 12 px digits from frame 107 at y; other styles use
     * frame 190 and 9 px digits from frame 118, 10 px higher.
     */
    private static void drawNumberString(final Graphics graphics, final String s, final int x, final int y, final int style) {
        GameSprite.drawFrame(graphics, (style == 1) ? 94 : 190, x, y, 0);
        final int digitY = (style == 1) ? y : (y - 10);
        int digitX = x + Game.charGap;
        for (int i = 0; i < s.length(); ++i) {
            // Frames are indexed by character minus '0', so the '.' in a count maps two frames
            // before the zero digit.
            GameSprite.drawFrame(graphics, ((style == 1) ? 107 : 118) + s.charAt(i) - 48, digitX, digitY, 0);
            digitX += ((style == 1) ? 12 : 9);
        }
    }
    
    /**
     * After a pickup, frames 228 to 230 play at the corner, each held for 2 ticks, then flashFrame
     * returns to -1.
     */
    private static void drawScore(final Graphics graphics) {
        drawNumber(graphics, Game.score, 0, 0, 0);
        if (Game.flashFrame != -1) {
            GameSprite.drawFrame(graphics, 228 + Game.flashFrame, 2, 2, 1);
            if (Game.tickCounter - Game.flashStart > 1) {
                Game.flashStart = Game.tickCounter;
                if (++Game.flashFrame == 3) {
                    Game.flashFrame = -1;
                }
            }
        }
    }
    
    /**
     * Starts a mission attempt: score goes back to the last saved value and pickups to 0.
     */
    public static void resetPickups() {
        Game.score = Game.savedScore;
        Game.pickupCount = 0;
        Game.baseScore = Game.score;
    }
    
    /**
     * Each pickup is worth 10 points; collecting the last available one calls hero.markDone.
     */
    public static void addPickup() {
        Game.score += 10;
        ++Game.pickupCount;
        Game.flashStart = Game.tickCounter;
        Game.flashFrame = 0;
        if (Game.pickupCount == Game.pickupTotal) {
            Game.hero.markDone();
        }
    }
    
    /**
     * Places intro piece pieceIndex: 0 to 11 go left to right on the upper row at pieceIndex *
     * stepSize, 12 to 23 right to left on the lower row at (22 - pieceIndex) * stepSize. Example:
     * stepSize 16 puts piece 5 at x 80 above and piece 15 at x 112 below.
     */
    private static void placeSprite(final GameSprite gameSprite) {
        if (Game.pieceIndex <= 12) {
            gameSprite.posX = Game.pieceIndex * Game.stepSize;
        }
        if (Game.pieceIndex >= 12) {
            gameSprite.posX = Game.pieceIndex * Game.stepSize - (Game.pieceIndex - 12 + 1) * Game.stepSize * 2;
        }
        gameSprite.posY = ((Game.pieceIndex < 12) ? (GameCanvas.centerY - 20) : (GameCanvas.centerY + 20));
        gameSprite.startDeath();
    }
    
    /**
     * Switches to mode next and resets the hero, then prepares the mode: 'a' stores the mission
     * result and resets the reveal, 'b' builds the intro banner, and 'o' clears the save and
     * totals all missions.
     */
    public static void enterScreen(final char next) {
        Game.mode = next;
        if (Game.hero != null) {
            Game.hero.reset();
        }
        if (next == 'a') {
            recordResult(MissionState.currentMission, (byte)(MissionState.resultTier + 1), Game.pickupCount, Game.pickupTotal);
            Game.missionKind = MissionState.readMissionKind(MissionState.currentMission);
            Game.revealStep = 0;
            return;
        }
        if (next == 'b') {
            Game.pieceIndex = 0;
            Game.sprites = new GameSprite[13];
            Game.sprites[Game.pieceIndex] = new GameSprite(218, 4, 0);
            placeSprite(Game.sprites[Game.pieceIndex]);
            Game.charCount = 0;
            Game.creditsText = getText('M', 46);
            final int index;
            if ((index = Game.creditsText.indexOf(" ")) != -1) {
                // Splitting at the first space gives two rows whose counts are one more than their
                // letters. Example: "AB CDE" gives counts {3, 4} and text "ABCDE", drawn as AB
                // over CDE.
                Game.columnCounts = new int[2];
                Game.columnCounts[0] = index + 1;
                Game.columnCounts[1] = Game.creditsText.length() - index;
                Game.creditsText = Game.creditsText.substring(0, index) + Game.creditsText.substring(index + 1, Game.creditsText.length());
            }
            else {
                Game.columnCounts = new int[1];
                Game.columnCounts[0] = Game.creditsText.length();
            }
            Game.charCount = Game.creditsText.length();
            return;
        }
        if (next == 'o') {
            // The final results clear records 2 and 4, so continue is no longer offered.
            writeRecords(Game.emptyRecords, 2);
            writeRecords(Game.emptyRecords, 4);
            Game.revealStep = 0;
            Game.totalCollected = 0;
            Game.totalAvailable = 0;
            Game.shownTotal = 0;
            Game.targetTotal = 0;
            Game.finalRating = 1;
            int balance = 0;
            for (int i = 1; i < 31; ++i) {
                final byte[] record = Game.progressData[i];
                Game.totalCollected += record[1] & 0xFF;
                Game.totalAvailable += record[2] & 0xFF;
                final byte grade;
                // Grade 1 raises the balance, grade 2 leaves it, and anything else lowers it.
                // Thresholds of +-15 out of 30 pick finalRating, and all 30 at grade 1 gives -1
                // and plays track 4.
                if ((grade = record[0]) == 1) {
                    ++balance;
                }
                else if (grade != 2) {
                    --balance;
                }
                // targetTotal is the summed score in displayed units, counted up by render mode 'o'.
                Game.targetTotal += calcStat(grade, record[2]) * 10;
            }
            if (balance > 15) {
                Game.finalRating = 0;
                if (balance == 30) {
                    --Game.finalRating;
                    setMusic(4);
                    return;
                }
            }
            else if (balance < -15) {
                Game.finalRating = 2;
            }
        }
    }
    
    /**
     * Opens the story: all Y texts joined by blank lines, laid out from the start at the screen
     * width less 8.
     */
    private static void buildStory() {
        Game.mode = 'i';
        final int count = countText('Y');
        final StringBuffer sb = new StringBuffer("");
        for (int i = 0; i < count; ++i) {
            sb.append(getText('Y', i));
            if (i != count - 1) {
                sb.append("\n\n");
            }
        }
        Game.storyText = sb.toString();
        layoutText(Game.storyText, Game.lineOffsets, GameCanvas.screenWidth - 8, 0);
    }
    
    private static void drawStory(final Graphics graphics) {
        clearScreen(graphics);
        drawWrapped(graphics, Game.storyText, Game.lineOffsets, 4, 5, 1, Graphics.TOP | Graphics.LEFT, 2);
        if (Game.lineOffsets[0] != 0) {
            GameSprite.drawFrame(graphics, 200, GameCanvas.centerX, 0, 0);
        }
        if (Game.lineOffsets[Game.lineOffsets.length - 1] != Game.storyText.length()) {
            GameSprite.drawFrame(graphics, 199, GameCanvas.centerX, GameCanvas.screenHeight - 11, 0);
        }
        drawSideArrows(graphics, false);
    }
    
    /**
     * Confirm returns to the main menu; up pages back while not at the start, and down pages on
     * until the last offset is the text end.
     */
    private static void updateStory() {
        if (GameCanvas.keyHeldTicks != 1 || GameCanvas.keyAction == -1) {
            return;
        }
        if (GameCanvas.keyAction == 10 || GameCanvas.keyAction == 5) {
            Game.storyText = "";
            setScreen('M');
        }
        else if (GameCanvas.keyAction == 2) {
            if (Game.lineOffsets[0] == 0) {
                return;
            }
            layoutText(Game.storyText, Game.lineOffsets, GameCanvas.screenWidth - 8, -Game.lineOffsets[0]);
        }
        else {
            if (GameCanvas.keyAction != 8 || Game.lineOffsets[Game.maxLines] == Game.storyText.length()) {
                return;
            }
            layoutText(Game.storyText, Game.lineOffsets, GameCanvas.screenWidth - 8, Game.lineOffsets[Game.maxLines]);
        }
    }
    
    /**
     * Starts a credits scroll in mode next, reading the section with the same letter in upper
     * case; the first line starts just below the screen and each next one 9 px lower.
     */
    private static void buildCredits(final char next) {
        Game.mode = next;
        final char upperCase = Character.toUpperCase(next);
        final int count = countText(upperCase);
        Game.lineTexts = new String[count];
        Game.lineYs = new int[count];
        for (int i = 0; i < count; ++i) {
            Game.lineTexts[i] = getText(upperCase, i);
            if (i == 0) {
                Game.lineYs[i] = GameCanvas.screenHeight;
            }
            else {
                Game.lineYs[i] = Game.lineYs[i - 1] + 9 + 0;
            }
        }
        Game.textScroll = 0;
    }
    
    /**
     * Draws the world, then one more intro piece per frame until 24, with pieces 12 to 23 reusing
     * slots 0 to 11; after that text C 1 with a four-way outline in style 3. Banner letters are
     * laid out in columnCounts rows, 14 px plus colGap apart, with alternate letters jittered up
     * and down.
     */
    private static void drawIntro(final Graphics graphics) {
        renderWorld(graphics);
        if (Game.pieceIndex < 24) {
            ++Game.pieceIndex;
            final int slot = (Game.pieceIndex < 12) ? Game.pieceIndex : (Game.pieceIndex - 12);
            if (Game.sprites[slot] == null) {
                Game.sprites[slot] = new GameSprite(218, 4, 0);
            }
            placeSprite(Game.sprites[slot]);
            for (int i = 0; i < 12; ++i) {
                if (Game.sprites[i] != null) {
                    Game.sprites[i].drawLayer(graphics, true);
                }
            }
        }
        else {
            final int x = GameCanvas.centerX;
            final int y = GameCanvas.screenHeight - 9;
            final String text = getText('C', 1);
            drawLabel(graphics, text, x + 1, y - 1, Graphics.TOP | Graphics.HCENTER, 3);
            drawLabel(graphics, text, x - 1, y - 1, Graphics.TOP | Graphics.HCENTER, 3);
            drawLabel(graphics, text, x + 1, y + 1, Graphics.TOP | Graphics.HCENTER, 3);
            drawLabel(graphics, text, x - 1, y + 1, Graphics.TOP | Graphics.HCENTER, 3);
            drawLabel(graphics, text, x, y, Graphics.TOP | Graphics.HCENTER, 0);
        }
        Game.wobble += Game.wobbleDir;
        if (Game.wobble < -1 || Game.wobble > 1) {
            Game.wobbleDir *= -1;
        }
        Game.colIndex = 0;
        Game.rowIndex = 0;
        Game.startX = (GameCanvas.screenWidth - ((Game.columnCounts[0] - 1) * 14 + (Game.columnCounts[0] - 2) * Game.colGap)) / 2;
        Game.startY = (GameCanvas.screenHeight - (Game.columnCounts.length * 14 + (Game.columnCounts.length - 1) * Game.rowGap)) / 2;
        int j = 0;
        while (j < Game.charCount) {
            if (Game.colIndex < Game.columnCounts.length - 1 && Game.rowIndex == Game.columnCounts[Game.colIndex] - 1) {
                ++Game.colIndex;
                Game.startX = (GameCanvas.screenWidth - ((Game.columnCounts[Game.colIndex] - 1) * 14 + (Game.columnCounts[Game.colIndex] - 2) * Game.colGap)) / 2;
                Game.startY = Game.startY + 14 + Game.rowGap;
                Game.rowIndex = 0;
            }
            final int x = Game.startX;
            final int y = (j % 2 == 0) ? (Game.startY + Game.wobble) : (Game.startY - Game.wobble);
            drawText(graphics, "" + Game.creditsText.charAt(j), x, y, Graphics.TOP | Graphics.LEFT);
            Game.startX = Game.startX + 14 + Game.colGap;
            ++j;
            ++Game.rowIndex;
        }
    }
    
    /**
     * Counts shownBonus up by 8 plus a twentieth of the remainder per frame, holding revealStep at
     * 11 until done, and raises score along with it. The rating is 0 above readStat(2) * 10, 1
     * above readStat(3) * 10, else 2. Example: with 20 pickups available the limits are 1400 and
     * 700, so a bonus of 800 rates 1.
     */
    private static void drawResultCountUp(final Graphics graphics) {
        final int step = 8 + (MissionState.roundScore - Game.shownBonus) / 20;
        if (Game.revealStep < 20) {
            ++Game.revealStep;
        }
        if (Game.revealStep > 10 && Game.shownBonus < MissionState.roundScore) {
            int base;
            int added;
            if (Game.score + step > Game.baseScore + MissionState.roundScore) {
                Game.shownBonus = MissionState.roundScore;
                base = Game.baseScore;
                added = MissionState.roundScore;
            }
            else {
                Game.shownBonus += step;
                base = Game.score;
                added = step;
            }
            Game.score = base + added;
            if (Game.shownBonus != MissionState.roundScore) {
                --Game.revealStep;
            }
        }
        int rating = 2;
        if (Game.shownBonus > readStat(3) * 10) {
            rating = 1;
        }
        if (Game.shownBonus > readStat(2) * 10) {
            rating = 0;
        }
        renderWorld(graphics);
        drawMissionResults(graphics, MissionState.currentMission, Game.pickupCount & 0xFF, Game.pickupTotal & 0xFF, Game.shownBonus, rating);
    }
    
    /**
     * Draws label S textIndex for result row 0 to 3, 32 px apart with 23 px more before row 3, and
     * returns the y for that row's value.
     */
    private static int drawChoiceRow(final Graphics graphics, final int row, final int textIndex) {
        Game.currentText = getText('S', textIndex);
        Game.dialogRect[1] = (GameCanvas.screenHeight - 173) / 2 + 27 + row * 32;
        if (row == 3) {
            Game.dialogRect[1] += 23;
        }
        drawText(graphics, Game.currentText, GameCanvas.centerX, Game.dialogRect[1], Graphics.TOP | Graphics.HCENTER);
        return Game.dialogRect[1] + 2 + 4;
    }
    
    /**
     * Shows title and subtitle, then four labelled rows revealed at revealStep 5, 10, 15 and 20:
     * collected.available, bonus, rating frame and total = bonus + collected * 10. fullScreen
     * picks the final-results labels and clears the screen. A rating of -1 draws frame 231 and,
     * with the total, frame 235 over it.
     */
    private static void drawResults(final Graphics graphics, final String title, final String subtitle, final boolean fullScreen, final int collected, final int available, final int bonus, int rating) {
        if (fullScreen) {
            clearScreen(graphics);
        }
        Game.subText = null;
        Game.dialogRect[0] = GameCanvas.screenWidth / 8;
        Game.dialogRect[1] = (GameCanvas.screenHeight - 173) / 2;
        Game.dialogRect[2] = GameCanvas.screenWidth * 3 / 4;
        Game.dialogRect[3] = 173;
        Game.currentText = title;
        layoutText(Game.currentText, Game.dialogLines, Game.dialogRect[2] - 8, 0);
        drawDialogBox(graphics, Game.dialogRect, Graphics.TOP | Graphics.HCENTER, 2);
        Game.currentText = subtitle;
        Game.dialogRect[1] += 9;
        layoutText(Game.currentText, Game.dialogLines, Game.dialogRect[2] - 8, 0);
        drawDialogBox(graphics, Game.dialogRect, Graphics.TOP | Graphics.HCENTER, 0);
        final int firstRowY = drawChoiceRow(graphics, 0, fullScreen ? 6 : 10);
        if (Game.revealStep >= 5) {
            drawCounts(graphics, collected, available, firstRowY);
        }
        final String bonusText = "" + bonus;
        final int secondRowY = drawChoiceRow(graphics, 1, fullScreen ? 7 : 11);
        if (Game.revealStep >= 10) {
            drawNumberString(graphics, bonusText, (GameCanvas.screenWidth - textWidth(bonusText)) / 2, secondRowY, 1);
        }
        final int thirdRowY = drawChoiceRow(graphics, 2, fullScreen ? 8 : 12);
        final boolean noRating = rating == -1;
        final int ratingY = thirdRowY;
        if (Game.revealStep >= 15) {
            if (noRating) {
                rating = 0;
            }
            GameSprite.drawFrame(graphics, 231 + rating, GameCanvas.centerX, thirdRowY, 0);
        }
        final int fourthRowY = drawChoiceRow(graphics, 3, fullScreen ? 21 : 13);
        if (Game.revealStep >= 20) {
            final int total = bonus + collected * 10;
            final String totalText;
            final int totalWidth = textWidth(totalText = "" + total);
            final int totalX = (GameCanvas.screenWidth - totalWidth) / 2;
            drawNumberString(graphics, totalText, totalX, fourthRowY, 1);
            // A total of exactly 90000 gets animated frames 222 to 227 on both sides.
            if (total == 90000) {
                final int frame = 222 + Game.animCounter / 2 % 6;
                GameSprite.drawFrame(graphics, frame, totalX - 13, fourthRowY, 0);
                GameSprite.drawFrame(graphics, frame, totalX + totalWidth + 13, fourthRowY, 0);
            }
            if (noRating) {
                GameSprite.drawFrame(graphics, 235, GameCanvas.centerX, ratingY, 0);
            }
        }
        drawSideArrows(graphics, false);
    }
    
    public static void drawLargeText(final Graphics graphics, final String text, final int x, final int y, final int anchor) {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        Game.largeFont.setStyle(0);
        Game.largeFont.drawString(graphics, text, x, y, anchor);
    }
    
    /**
     * The mission's category picks a list of mission ids, and the title shows the category name
     * with the mission's 1-based place in it; if category 1 holds mission 12, it ends with 3/3. A
     * mission not in its list shows 0.
     */
    private static void drawMissionResults(final Graphics graphics, final int mission, final int collected, final int available, final int bonus, final int rating) {
        if (mission == -1) {
            return;
        }
        final byte kind = MissionState.missionData[mission * MissionState.recordSize + MissionState.OFF_DEST];
        int position = 0;
        final int[][] groups;
        final int[] group = (groups = new int[][] { { 1, 4, 6, 7, 15, 23, 27 }, { 2, 5, 12 }, { 9, 10, 16, 18 }, { 8, 11, 17, 20, 25 }, { 3, 14, 21, 22, 24, 29 }, { 13, 19, 26, 28, 30 } })[kind];
        for (int i = 0; i < group.length; ++i) {
            if (group[i] == mission) {
                position = i + 1;
                break;
            }
        }
        drawResults(graphics, getText('S', kind) + " " + position + "/" + group.length, getText('T', Game.missionKind), false, collected, available, bonus, rating);
    }
    
    /**
     * Moves the lines up 2 px per frame and, once the last line has left the top, returns to the
     * main menu; updateScroll moves them 6 px back or 4 px further while up or down is held.
     */
    private static void drawCreditsScroll(final Graphics graphics) {
        clearScreen(graphics);
        if (Game.lineYs.length != 0) {
            if (Game.lineYs[Game.lineYs.length - 1] + 9 + 0 + Game.textScroll > 0) {
                Game.textScroll -= 2;
                for (int i = 0; i < Game.lineTexts.length; ++i) {
                    drawLabel(graphics, Game.lineTexts[i], GameCanvas.screenWidth / 2, Game.textScroll + Game.lineYs[i], Graphics.TOP | Graphics.HCENTER, 2);
                }
            }
            else {
                Game.lineTexts = null;
                Game.mode = 'n';
                setScreen('M');
            }
        }
        drawSideArrows(graphics, false);
    }
    
    /**
     * Waits for a fresh key once the intro is complete. A mission with callerSlot 6 goes straight
     * to the result screen; otherwise a script picked by mission starts, and on stage 0 track 1
     * plays.
     */
    private static void handleIntroInput() {
        if (GameCanvas.keyHeldTicks != 1 || GameCanvas.keyAction == -1 || Game.pieceIndex < 24) {
            return;
        }
        if (MissionState.callerSlot == 6) {
            enterScreen('a');
            return;
        }
        int script;
        switch (MissionState.currentMission) {
            case 7: {
                script = 31;
                break;
            }
            case 14: {
                script = 32;
                break;
            }
            case 24: {
                script = 33;
                break;
            }
            case 27: {
                script = 30;
                break;
            }
            default: {
                script = 18;
                break;
            }
        }
        MissionState.startScript(script);
        if (Game.stage == 0) {
            setMusic(1);
        }
    }
    
    private static void updateScroll() {
        // Confirm leaves the credits at once.
        if (GameCanvas.keyHeldTicks == 1 && GameCanvas.keyAction == 10) {
            Game.lineTexts = null;
            Game.mode = 'n';
            setScreen('M');
        }
        else if (GameCanvas.keyHeldTicks >= 1 && GameCanvas.keyAction == 2) {
            Game.textScroll += 6;
        }
        else if (GameCanvas.keyHeldTicks >= 1 && GameCanvas.keyAction == 8) {
            Game.textScroll -= 4;
        }
    }
    
    /**
     * Confirm on the final results starts the credits roll.
     */
    private static void handleFinalResultsInput() {
        if (GameCanvas.keyHeldTicks == 1 && (GameCanvas.keyAction == 5 || GameCanvas.keyAction == 10)) {
            GameCanvas.clearKey();
            buildCredits('x');
        }
    }
    
    /**
     * The first press finishes the count-up at once. A later confirm either returns to the main
     * menu when callerSlot is 6, or banks the score, clears pickups and the current mission, saves
     * and resumes play.
     */
    private static void handleMissionResultInput() {
        if (GameCanvas.keyHeldTicks != 1 || GameCanvas.keyAction == -1) {
            return;
        }
        if (Game.shownBonus != MissionState.roundScore) {
            Game.shownBonus = MissionState.roundScore;
            Game.score = Game.baseScore + MissionState.roundScore;
            Game.revealStep = 20;
        }
        else if (GameCanvas.keyAction == 5 || GameCanvas.keyAction == 10) {
            if (MissionState.callerSlot == 6) {
                setScreen('M');
            }
            else {
                Game.score = Game.baseScore + MissionState.roundScore;
                Game.savedScore = Game.score;
                Game.baseScore = Game.score;
                Game.pickupCount = 0;
                Game.pickupTotal = 0;
                MissionState.currentMission = -1;
                saveProgress();
                Game.mode = 'p';
            }
        }
        GameCanvas.clearKey();
    }
    
    /**
     * Grade points using the current mission's pickup total.
     */
    public static int readStat(final int grade) {
        return calcStat(grade, Game.pickupTotal & 0xFF);
    }
    
    /**
     * Points for a grade: 300 minus the pickups available, in full for grade 1, half for 2, a
     * quarter for 3 and none otherwise. Example: 20 available gives 280, 140 or 70.
     */
    private static int calcStat(final int grade, final int total) {
        final int base = 300 - total;
        switch (grade) {
            case 1: {
                return base;
            }
            case 2: {
                return base / 2;
            }
            case 3: {
                return base / 4;
            }
            default: {
                return 0;
            }
        }
    }
    
    /**
     * Keeps the better of the stored and new result, comparing grade points plus collected
     * pickups. The whole progress table is rewritten each time. grade is resultTier + 1.
     */
    private static void recordResult(final int mission, final byte grade, final byte collected, final byte available) {
        try {
            final byte[] record;
            // Both sides use the current pickupTotal. Example: with 20 available, a stored grade 2
            // with 5 pickups scores 145 and a new grade 1 with 3 scores 283, so it replaces; a tie
            // keeps the old record.
            Game.lastCost = readStat((record = Game.progressData[mission])[0]) + (record[1] & 0xFF);
            if (readStat(grade) + (collected & 0xFF) > Game.lastCost) {
                record[0] = grade;
                record[1] = collected;
                record[2] = available;
            }
            writeRecords(Game.progressData, 3);
        }
        catch (Exception ex) {}
    }
    
    /**
     * A save exists when record 4 decodes to at least one entry.
     */
    private static boolean hasSaveData() {
        final byte[][] records;
        return (records = readRecords(4)) != null && records != Game.emptyRecords;
    }
    
    /**
     * In-game menu: item 43 is kept only while a mission other than 0 is active with state byte 5.
     */
    private static void buildStageList() {
        int length = Game.menuItems.length;
        final boolean showRetry = MissionState.active != null && MissionState.readCurrentByte(MissionState.OFF_STATE) == 5 && MissionState.currentMission != 0;
        if (!showRetry) {
            --length;
        }
        final int[][] items = new int[length][];
        int next = 0;
        for (int i = 0; i < Game.menuItems.length; ++i) {
            if (Game.menuItems[i][0] != 43 || showRetry) {
                items[next++] = Game.menuItems[i];
            }
        }
        setMenuItems(items);
    }
    
    /**
     * Main menu: hides rewards (item 9) until any mission has a grade, and continue (item 8)
     * without a save.
     */
    private static void buildMissionList() {
        decodeRecords(openResource("/ms.bin"));
        boolean anyPlayed = false;
        final boolean saved = hasSaveData();
        for (int i = 1; i < 31; ++i) {
            if (Game.progressData[i][0] != 0) {
                anyPlayed = true;
                break;
            }
        }
        int length = Game.menuItems.length;
        if (!anyPlayed) {
            --length;
        }
        if (!saved) {
            --length;
        }
        final int[][] items = new int[length][];
        int next = 0;
        for (int j = 0; j < Game.menuItems.length; ++j) {
            if ((Game.menuItems[j][0] != 9 || anyPlayed) && (Game.menuItems[j][0] != 8 || saved)) {
                items[next++] = Game.menuItems[j];
            }
        }
        setMenuItems(items);
    }
    
    /**
     * Reward grid: the loaded menu ends with a spare row, and each category row stays only if a
     * mission of that category has a grade, else it shows the spare row. Rows match categories
     * through menuOrder.
     */
    private static void buildRewardList() {
        final boolean[] rowPlayed = new boolean[Game.menuItems.length - 2];
        for (int i = 1; i < 31; ++i) {
            if (Game.progressData[i][0] != 0) {
                final int category = MissionState.readMissionByte((short)i, MissionState.OFF_DEST);
                if (!rowPlayed[Game.menuOrder[category]]) {
                    rowPlayed[Game.menuOrder[category]] = true;
                }
            }
        }
        final int[][] items = new int[Game.menuItems.length - 1][];
        items[0] = Game.menuItems[0];
        for (int j = 1; j < Game.menuItems.length - 1; ++j) {
            items[j] = Game.menuItems[rowPlayed[j - 1] ? j : (Game.menuItems.length - 1)];
        }
        setMenuItems(items);
    }
    
    /**
     * Retry list for category menuCursor: one row per mission of it, a locked {35, -1} for
     * missions without a grade, else loaded row j with ~(points * 10) written into option 1.
     * Example: grade 2 with 5 of 20 pickups gives 145 points, stored as ~1450 and shown as 1450.
     */
    private static void buildRetryList() {
        decodeRecords(openResource("/ms.bin"));
        int count = 0;
        for (int i = 1; i < 31; ++i) {
            if (MissionState.readMissionByte((short)i, MissionState.OFF_DEST) == Game.menuCursor) {
                ++count;
            }
        }
        final int[][] items = new int[count + 1][];
        items[0] = Game.menuItems[0];
        int next = 1;
        for (int j = 1; j < 31; ++j) {
            final byte[] record = Game.progressData[j];
            if (MissionState.readMissionByte((short)j, MissionState.OFF_DEST) == Game.menuCursor) {
                if (record[0] == 0) {
                    items[next] = new int[] { 35, -1 };
                }
                else {
                    items[next] = Game.menuItems[j];
                    final int points = calcStat(record[0], record[2] & 0xFF) + (record[1] & 0xFF);
                    items[next][1] = ~(points * 10);
                }
                ++next;
            }
        }
        setMenuItems(items);
    }
    
    /**
     * Shared start for new and continued games: bars off, missions loaded (null for a fresh set),
     * warning on when mission 9's state byte is 6, and stage 0 entered. A fresh game also enters
     * mission -1, 0.
     */
    private static void startMission(final byte[][] records) {
        Game.targetFade = 0;
        Game.fadeLevel = 0;
        MissionState.loadMissions(records);
        MissionState.resetRewards();
        Game.warning = false;
        if (MissionState.missionData[9 * MissionState.recordSize + MissionState.OFF_STATE] == 6) {
            Game.warning = true;
        }
        Game.stage = 0;
        Game.prevStage = 0;
        enterStage();
        if (records == null) {
            MissionState.enterMission(-1, 0);
        }
    }
    
    /**
     * New game: score 0 and unlock level 1.
     */
    private static void startRetry() {
        Game.score = 0;
        Game.shownBonus = 0;
        Game.unlockLevel = 1;
        startMission(null);
    }
    
    /**
     * Restores score as the saved 16-bit value times 10 plus the unlock level, then resumes
     * missions from record 4. Example: bytes 0x04, 0xD2 give 1234, so score 12340.
     */
    private static boolean continueGame() {
        Game.score = ((Game.saveHeader[0] << 8) | (Game.saveHeader[1] & 0xFF)) * 10;
        Game.unlockLevel = Game.saveHeader[2];
        Game.savedScore = Game.score;
        Game.shownBonus = 0;
        startMission(readRecords(4));
        return true;
    }
    
    public static void clearSaves() {
        writeRecords(Game.emptyRecords, 4);
        writeRecords(Game.emptyRecords, 2);
    }
    
    /**
     * Stores score / 10 as two bytes with the unlock level in record 2, then the mission state in
     * record 4; the last digit of score is not kept.
     */
    public static void saveProgress() {
        Game.shownBonus = 0;
        final int stored = Game.score / 10;
        Game.saveHeader = new byte[] { (byte)(stored >> 8), (byte)(stored & 0xFF), (byte)Game.unlockLevel };
        writeRecords(new byte[][] { Game.saveHeader }, 2);
        writeRecords(MissionState.saveState(), 4);
    }
    
    /**
     * True when the offset lies ahead of heading angle.
     */
    public static boolean isNearby(final int angle, final int dx, final int dy) {
        if (forwardDistance(angle, dx, dy) > 0) {
            return true;
        }
        return false;
    }
    
    /**
     * Projection of (dx, dy) on the heading, with y negated so angles turn counter-clockwise on a
     * y-down screen; the result is in the units of dx and dy.
     */
    public static int forwardDistance(final int angle, final int dx, final int dy) {
        return mulFixed(cosOf(angle), dx) + mulFixed(-sinOf(angle), dy);
    }
    
    /**
     * Manhattan length of (a, b).
     */
    public static int absSum(final int a, final int b) {
        return ((a > 0) ? a : (-a)) + ((b > 0) ? b : (-b));
    }
    
    /**
     * Product of two 1.15 values, formed in a long before the shift. Example: mulFixed(16384, 20)
     * is 10.
     */
    public static int mulFixed(final int a, final int b) {
        return (int)((long)a * b >> 15);
    }
    
    /**
     * Quotient in 1.15; b must not be 0.
     */
    public static int divFixed(final int a, final int b) {
        return (int)(((long)a << 15) / b);
    }
    
    /**
     * Square root of a 1.15 value. The value is scaled by powers of 4 into [4.0, 16.0), which
     * scales its root by powers of 2 tracked in exponent, then read from sqrtTable. Example: 1.0
     * (32768) becomes 4.0 with exponent -1, reads 2.0 (65536) and halves to 32768. Negative input
     * throws.
     */
    private static int sqrtFixed(final int value) {
        if (value == 0) {
            return 0;
        }
        if (value < 0) {
            throw new ArithmeticException();
        }
        int exponent = 0;
        int mantissa = value;
        while (mantissa < 131072) {
            mantissa <<= 2;
            --exponent;
        }
        while (mantissa >= 524288) {
            mantissa >>= 2;
            ++exponent;
        }
        // The whole part is 4 to 15 here, so sqrtTable[whole - 4] and sqrtTable[whole - 3] always
        // stay within the 13 entries.
        final int whole = mantissa >> 15;
        final int fraction = mantissa & 0x7FFF;
        // sqrtTable holds the roots of 4 through 16 in 1.15, with 65536 being 2.0. The result
        // interpolates linearly between the two neighbours by the fractional part.
        final int low = Game.sqrtTable[whole - 4];
        final int high = Game.sqrtTable[whole - 3];
        final int result = mulFixed(low, 32768 - fraction) + mulFixed(high, fraction);
        if (exponent < 0) {
            return result >> -exponent;
        }
        return result << exponent;
    }
    
    /**
     * Length of (x, y) in 1.15.
     */
    public static int hypotFixed(final int x, final int y) {
        return sqrtFixed(mulFixed(x, x) + mulFixed(y, y));
    }
    
    /**
     * Signed shortest turn from from to to, in (-24, 24]. Example: 40 to 2 is 10, and 2 to 40 is
     * -10.
     */
    public static int angleDiff(final int from, final int to) {
        int diff;
        if ((diff = wrap(0, Game.fullTurn, to - from)) > Game.halfTurn) {
            diff -= Game.fullTurn;
        }
        return diff;
    }
    
    /**
     * Folds the angle into the first quadrant by symmetry. Example: 30 lies in quadrant 2, so the
     * result is -sinTable[6], -23169.
     */
    public static short sinOf(final int angle) {
        final int wrapped;
        switch ((wrapped = wrap(0, Game.fullTurn, angle)) / Game.quadrantSize) {
            case 0: {
                return Game.sinTable[wrapped];
            }
            case 1: {
                return Game.sinTable[Game.halfTurn - wrapped];
            }
            case 2: {
                return (short)(-Game.sinTable[wrapped - Game.halfTurn]);
            }
            default: {
                return (short)(-Game.sinTable[Game.fullTurn - wrapped]);
            }
        }
    }
    
    /**
     * Same folding as sinOf with cosine signs: negative in quadrants 1 and 2.
     */
    public static short cosOf(final int angle) {
        final int wrapped;
        switch ((wrapped = wrap(0, Game.fullTurn, angle)) / Game.quadrantSize) {
            case 0: {
                return Game.cosTable[wrapped];
            }
            case 1: {
                return (short)(-Game.cosTable[Game.halfTurn - wrapped]);
            }
            case 2: {
                return (short)(-Game.cosTable[wrapped - Game.halfTurn]);
            }
            default: {
                return Game.cosTable[Game.fullTurn - wrapped];
            }
        }
    }
    
    /**
     * Maps value into [min, min + range). Example: wrap(0, 48, -5) is 43 and wrap(0, 48, -48) is
     * 0.
     */
    public static int wrap(final int min, final int range, final int value) {
        final int offset = value - min;
        if (offset > 0) {
            return offset % range + min;
        }
        if (offset % range == 0) {
            return min;
        }
        return offset % range + min + range;
    }
    
    /**
     * Loads the mission set and builds the five stage maps.
     */
    private static void initMaps() {
        MissionState.loadMissions(null);
        for (int i = 0; i < 5; ++i) {
            Game.stageMaps[i] = InputEvent.create(i);
        }
    }
    
    /**
     * One 62 ms tick: movers, the stage map, the pick near the hero, the stage-exit check and
     * MissionState, in that order. Tiles of 512 and up under the hero are exits whose low bits
     * give the target stage, e.g. 514 goes to stage 2; going to stage 3 also enters mission 31.
     */
    private static void tickGame(final int elapsed) {
        Mover.updateFrame();
        currentMap().update(elapsed);
        Game.lastResult = currentMap().pick(491520, Game.hero.getX(), Game.hero.getY());
        if (Game.lastResult == -1) {
            if (Game.hero.mover.state == 3) {
                Game.hero.mover.state = 0;
            }
        }
        else if (Game.hero.mover.state == 0 && Game.mode == 'p') {
            Game.hero.mover.state = 3;
        }
        final int tile;
        if ((tile = tileIndex(Game.hero.getX(), Game.hero.getY())) >= 512) {
            final int target = tile & ~0x200;
            setStage(target);
            if (target == 3) {
                MissionState.enterMission(-1, 31);
            }
        }
        MissionState.onTick(currentMap());
    }
    
    /**
     * Arms the one-shot timer; effectDone reports its end once.
     */
    private static void startEffect(final int seconds) {
        Game.effectEnd = System.currentTimeMillis() + seconds * 1000;
        Game.effectActive = true;
    }
    
    /**
     * True only on the first check after the deadline, which also disarms the timer.
     */
    private static boolean effectDone() {
        if (Game.effectActive && System.currentTimeMillis() >= Game.effectEnd) {
            Game.effectActive = false;
            return true;
        }
        return false;
    }
    
    /**
     * Stage title: silences music, shows mode 'l' for 3 s and stops the pickup flash.
     */
    private static void startStageTitle() {
        setMusic(-1);
        Game.mode = 'l';
        startEffect(3);
        Game.hero.reset();
        Game.flashFrame = -1;
    }
    
    /**
     * Places the hero at the entry for the stage just left, id 0xDC | prevStage as a byte (e.g.
     * -34 from stage 2), picks track 2 for mission 0 and 1 otherwise, notifies MissionState, then
     * snaps the camera and redraws the whole tile cache.
     */
    private static void enterStage() {
        currentMap().placeHero((byte)(0xFFFFFFDC | Game.prevStage));
        Game.hero.mover.reset();
        setMusic((MissionState.currentMission == 0) ? 2 : 1);
        MissionState.onAreaEntered(Game.stage);
        MissionState.runScriptStep();
        resetCamera();
        renderTilesAll();
    }
    
    /**
     * Redraws every cache slot with the map tile it must hold for the current tileX and tileY.
     */
    public static void renderTilesAll() {
        for (int i = 0; i < Game.tilesX; ++i) {
            for (int j = 0; j < Game.tilesY; ++j) {
                drawTile(i, j, wrap(Game.tileX, Game.tilesX, i), wrap(Game.tileY, Game.tilesY, j));
            }
        }
    }
    
    /**
     * Example: 49152 (1.5) right of worldX is 30 px.
     */
    public static int toScreenX(final int x) {
        return mulFixed(20, x - Game.worldX);
    }
    
    /**
     * 14 px per world unit vertically.
     */
    public static int toScreenY(final int y) {
        return mulFixed(14, y - Game.worldY);
    }
    
    /**
     * The low 2 bits of level select a target bar height and bit 2 makes it immediate. The script
     * resumes as soon as the fade is at its target.
     */
    public static void setFade(final int level) {
        Game.targetFade = Game.fadeLevels[level & 0x3];
        if ((level & 0x4) != 0x0) {
            Game.fadeLevel = Game.targetFade;
        }
        if (Game.fadeLevel == Game.targetFade) {
            MissionState.runScriptStep();
        }
    }
    
    /**
     * Shows image imageId over a black screen for seconds, after which render restores the saved
     * mode and advances the script.
     */
    public static void startOverlay(final int imageId, final int seconds) {
        Game.savedMode = Game.mode;
        Game.mode = 's';
        Game.overlayId = imageId;
        Game.hintIndex = -1;
        startEffect(seconds);
    }
    
    /**
     * Shows hint text textIndex in a box across the screen for seconds; row is a percentage of the
     * free height, e.g. 50 on a 208 px screen puts it at y 95, and column shifts it within the few
     * spare pixels.
     */
    public static void startHint(final int column, final int row, final int textIndex, final int seconds) {
        Game.savedMode = Game.mode;
        Game.mode = 's';
        Game.hintIndex = textIndex;
        final String text = getText('D', textIndex);
        Game.hintRect[2] = GameCanvas.screenWidth - 6;
        layoutText(text, Game.boxLines, Game.hintRect[2] - 8, 0);
        final int freeWidth = GameCanvas.screenWidth - 4 - Game.hintRect[2];
        Game.hintRect[0] = column * (freeWidth - 4) / 2 + 4;
        Game.hintRect[3] = 18;
        final int freeHeight = GameCanvas.screenHeight - 4 - Game.hintRect[3];
        Game.hintRect[1] = row * (freeHeight - 4) / 100 + 4;
        startEffect(seconds);
    }
    
    /**
     * Draws the world: in play with no menu the camera moves first, the tile cache is drawn as
     * four copies aligned on its wrap point, then actors. The HUD shows only with no fade bars;
     * otherwise black bars fadeLevel >> 15 px tall cover top and bottom.
     */
    private static void renderWorld(final Graphics graphics) {
        if (Game.screen == ' ' && Game.mode == 'p') {
            scrollMap();
        }
        // A 20 px tile width over one world tile unit of 32768, so toScreenX converts world 1.15
        // into screen pixels; height is 14 px.
        final int x = -wrap(0, Game.tileW, -toScreenX(0));
        final int y = -wrap(0, Game.tileH, -toScreenY(0));
        graphics.drawImage(Game.mapImage, x, y, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(Game.mapImage, Game.tileW + x, y, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(Game.mapImage, x, Game.tileH + y, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(Game.mapImage, Game.tileW + x, Game.tileH + y, Graphics.TOP | Graphics.LEFT);
        currentMap().render(graphics);
        if (Game.fadeLevel == 0) {
            renderHud(graphics);
            if (MissionState.active != null) {
                MissionState.active.renderHud(graphics);
            }
            drawScore(graphics);
        }
        else {
            graphics.setColor(0);
            final int bar = Game.fadeLevel >> 15;
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, bar);
            graphics.fillRect(0, GameCanvas.screenHeight - bar, GameCanvas.screenWidth, bar);
        }
        // Fade bars are in 1.15 pixels and move 4096 per ms, about 8 px per 64 ms. Arriving at the
        // target snaps to it and resumes the script once.
        final int step = 4096 * Game.frameDelta;
        if (Game.fadeLevel < Game.targetFade) {
            Game.fadeLevel += step;
            if (Game.fadeLevel < Game.targetFade) {
                return;
            }
        }
        else {
            if (Game.fadeLevel <= Game.targetFade) {
                return;
            }
            Game.fadeLevel -= step;
            if (Game.fadeLevel > Game.targetFade) {
                return;
            }
        }
        Game.fadeLevel = Game.targetFade;
        MissionState.runScriptStep();
    }
    
    /**
     * Minimap: the stage map is drawn offset by the hero position inside a 28 by 28 clip. The
     * heading picks one of 8 needle frames, as heading * 8 / fullTurn.
     */
    private static void renderHud(final Graphics graphics) {
        final int dx = toMinimapDelta(Game.hero.getX(), true) >> 15;
        final int dy = toMinimapDelta(Game.hero.getY(), false) >> 15;
        graphics.setColor(7931912);
        graphics.setClip(2, GameCanvas.screenHeight - 31, 28, 28);
        graphics.fillRect(2, GameCanvas.screenHeight - 31, 28, 28);
        GameSprite.drawFrame(graphics, 264 + Game.stage, Game.spriteXs[2] - dx, Game.spriteYs[0] - dy, 2);
        GameSprite.drawFrame(graphics, 158 + Game.hero.getHeading() * 8 / Game.fullTurn, Game.spriteXs[2], Game.spriteYs[0], 0);
        GameSprite.drawFrame(graphics, 87, 0, GameCanvas.screenHeight, 0);
        // The blink phase runs 0 to 5 and back, one step per HUD draw; drawMarker uses half of it
        // as a frame offset.
        Game.blinkPhase += Game.blinkStep;
        if (Game.blinkPhase == 5 || Game.blinkPhase == 0) {
            Game.blinkStep = -Game.blinkStep;
        }
        MissionState.renderWorld(graphics, Game.stage);
        // Hero flag bits 0 to 5 each light an icon frame 95 to 100.
        final int flags = Game.hero.getFlags();
        for (int i = 0; i < 6; ++i) {
            if ((flags & 1 << i) != 0x0) {
                GameSprite.drawFrame(graphics, 95 + i, 0, GameCanvas.screenHeight, 0);
            }
        }
        if (Game.warning) {
            GameSprite.drawFrame(graphics, 100, 0, GameCanvas.screenHeight, 0);
            // At full blink height the warning frame shows 12 ticks and hides 4 in every 16.
            if (Game.blinkHeight != 16 || Game.tickCounter % 16 < 12) {
                graphics.setClip(0, GameCanvas.screenHeight - 16 + 14 - Game.blinkHeight, GameCanvas.screenWidth, Game.blinkHeight);
                GameSprite.drawFrame(graphics, 77, 0, GameCanvas.screenHeight, 2);
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            }
        }
        // Frame 174 at the bottom right only during free play.
        if (!MissionState.isScriptRunning() && Game.mode == 'p') {
            GameSprite.drawFrame(graphics, 174, GameCanvas.screenWidth, GameCanvas.screenHeight, 0);
        }
    }
    
    /**
     * Scales a world offset to minimap units: value * stage scale * 2 / map size in tiles.
     */
    private static int toMinimapDelta(final int value, final boolean horizontal) {
        final int scale = (horizontal ? Game.scaleX : Game.scaleY)[Game.stage];
        final InputEvent map = currentMap();
        return value * scale * 2 / (horizontal ? map.widthTiles : map.heightTiles);
    }
    
    /**
     * Draws a blinking minimap marker for a world point, pinned to the ring in its direction once
     * 14.0 or more from the hero, and a screen-edge pointer while the point is off screen. kind
     * picks a set of 3 frames; negative coordinates draw nothing.
     */
    public static void drawMarker(final Graphics graphics, final int x, final int y, final int kind) {
        if (x < 0 || y < 0) {
            return;
        }
        int frame = 143;
        final int dx = toMinimapDelta(x - Game.hero.getX(), true);
        final int dy = toMinimapDelta(y - Game.hero.getY(), false);
        if (kind > 0) {
            frame = 143 + (kind - 1) * 3;
        }
        final int blinkFrame = Game.blinkPhase / 2 + frame;
        int markerX = (dx >> 15) + Game.baseX;
        int markerY = (dy >> 15) + Game.baseY;
        final int direction = octantOf(dx, dy);
        if (hypotFixed(dx, dy) >= 458752) {
            markerX = Game.spriteXs[direction];
            markerY = Game.spriteYs[direction];
        }
        GameSprite.drawFrame(graphics, blinkFrame, markerX, markerY, 0);
        final int screenX = toScreenX(x);
        final int screenY = toScreenY(y);
        boolean show = true;
        // Pointers show with no active mission, or, with one, outside phases 3 and 5, outside
        // phase 0 unless mission 9, and off stage 3; in mission 9 only the label of the current
        // step gets one. They blink off one 8-tick period in four.
        if (MissionState.active == null || (MissionState.active != null && MissionState.active.phase != 3 && MissionState.active.phase != 5 && (MissionState.active.phase != 0 || MissionState.currentMission == 9) && Game.stage != 3)) {
            if (MissionState.active != null && MissionState.currentMission == 9 && MissionState.active.stageIndex < MissionState.active.stageCount && kind != MissionState.active.stageLabels[MissionState.active.stageIndex]) {
                show = false;
            }
            if (show && (screenX < 0 || screenX >= GameCanvas.screenWidth || screenY < 0 || screenY >= GameCanvas.screenHeight) && Game.tickCounter / 8 % 4 != 0) {
                GameSprite.drawFrame(graphics, 166 + direction, Game.arrowX[direction], Game.arrowY[direction], 0);
            }
        }
    }
    
    /**
     * Maps a screen-space vector to one of 8 directions, with 0 being +x. Negative dy, meaning up
     * the screen, gives 1 to 3. These indices select entries in spriteXs/spriteYs and arrowX/arrowY.
     */
    public static int octantOf(int dx, int dy) {
        // Example: (10, -1) gives 0, (-10, 0) gives 4 and (0, 10) gives 6. An axis wins when it
        // exceeds the other by more than 79108 / 32768, about 2.41 times; otherwise the diagonal
        // is chosen.
        int quadrant = 2;
        if (dx < 0) {
            dx = -dx;
            quadrant = 3;
        }
        if (dy < 0) {
            dy = -dy;
            quadrant ^= 0x2;
        }
        int octant = 1;
        if (dx > mulFixed(dy, 79108)) {
            octant = 0;
        }
        if (dy > mulFixed(dx, 79108)) {
            octant = 2;
        }
        switch (quadrant) {
            case 0: {
                return octant;
            }
            case 1: {
                return 4 - octant;
            }
            case 3: {
                return 4 + octant;
            }
            default: {
                return (8 - octant) % 8;
            }
        }
    }
    
    /**
     * Moves the camera, then redraws only the cache slots whose map tile changed. Example: with
     * tilesX 10 and tileX 13, slot 3 holds column 13 and slots 0 to 2 hold 20 to 22, so scrolling
     * one column right changes slot 3 alone.
     */
    private static void scrollMap() {
        final int oldTileX = Game.tileX;
        final int oldTileY = Game.tileY;
        stepCamera();
        final int oldStartX = wrap(oldTileX, Game.tilesX, 0);
        final int newStartX = wrap(Game.tileX, Game.tilesX, 0);
        final int oldStartY = wrap(oldTileY, Game.tilesY, 0);
        final int newStartY = wrap(Game.tileY, Game.tilesY, 0);
        final int oldEndX = oldTileX + Game.tilesX;
        final int oldEndY = oldTileY + Game.tilesY;
        final int newEndX = Game.tileX + Game.tilesX;
        final int newEndY = Game.tileY + Game.tilesY;
        for (int i = 0; i < Game.tilesX; ++i) {
            int oldX = oldStartX + i;
            if (oldX >= oldEndX) {
                oldX -= Game.tilesX;
            }
            int newX = newStartX + i;
            if (newX >= newEndX) {
                newX -= Game.tilesX;
            }
            for (int j = 0; j < Game.tilesY; ++j) {
                int oldY = oldStartY + j;
                if (oldY >= oldEndY) {
                    oldY -= Game.tilesY;
                }
                int newY = newStartY + j;
                if (newY >= newEndY) {
                    newY -= Game.tilesY;
                }
                if (newX != oldX || newY != oldY) {
                    drawTile(i, j, newX, newY);
                }
            }
        }
    }
    
    /**
     * Each map tile is 2 by 2 cells of the stage's cell grid, drawn into the 10 by 7 px cells of
     * cache slot (x, y).
     */
    private static void drawTile(final int x, final int y, final int mapX, final int mapY) {
        for (int i = 0; i < 2; ++i) {
            for (int j = 0; j < 2; ++j) {
                drawTileCell(x * 2 + i, y * 2 + j, currentMap().cellAt(mapX * 2 + i, mapY * 2 + j));
            }
        }
    }
    
    /**
     * Clips to the cell and draws tile sheet image 9 offset so tile appears there; the sheet has
     * 16 tiles per row, e.g. tile 35 is column 3, row 2.
     */
    private static void drawTileCell(final int x, final int y, final int tile) {
        Game.mapGraphics.setClip(x * 10, y * 7, 10, 7);
        Game.mapGraphics.drawImage(GameSprite.getImage(9), (x - tile % 16) * 10, (y - tile / 16) * 7, Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * Takes cell coordinates, unlike canWalk and canFly, which take world units.
     */
    public static boolean isBlocked(final int x, final int y) {
        return isSolidTile(currentMap().cellAt(x, y));
    }
    
    /**
     * Tile 511 is always open and 512 or more always solid; otherwise a clear bit in flag layer 1
     * means solid.
     */
    private static boolean isSolidTile(final int tile) {
        if (tile == 511) {
            return false;
        }
        if (tile >= 512) {
            return true;
        }
        if ((Game.tileFlags[1][tile / 8] & 1 << tile % 8) == 0x0) {
            return true;
        }
        return false;
    }
    
    public static boolean canWalk(final int x, final int y) {
        return checkFlag(0, x, y);
    }
    
    public static boolean canFly(final int x, final int y) {
        return checkFlag(2, x, y);
    }
    
    /**
     * True only for tiles under 511 whose bit is set in the layer.
     */
    private static boolean checkFlag(final int layer, final int x, final int y) {
        final int tileIndex;
        return (tileIndex = tileIndex(x, y)) < 511 && (Game.tileFlags[layer][tileIndex / 8] & 1 << tileIndex % 8) != 0x0;
    }
    
    /**
     * World 1.15 coordinates to a cell, at 16384 (half a unit) per cell.
     */
    private static int tileIndex(final int x, final int y) {
        return currentMap().cellAt(x >> 14, y >> 14);
    }
    
    /**
     * Switches focus, keeping the old pair to blend from over the next 1000 ms.
     */
    public static void setCameras(final Actor primary, final Actor secondary) {
        Game.prevPrimaryFocus = Game.primaryFocus;
        Game.prevSecondaryFocus = Game.secondaryFocus;
        Game.primaryFocus = primary;
        Game.secondaryFocus = secondary;
        Game.blendTime = 0;
    }
    
    /**
     * Camera x of the focus, the midpoint of both actors when two are set. During a blend, old and
     * new are weighted by blendTime in ms, each divided by 1000 first; e.g. at 250 the result is a
     * quarter new.
     */
    private static int blendX() {
        int current = Game.primaryFocus.cameraX();
        if (Game.secondaryFocus != null) {
            current = (current + Game.secondaryFocus.cameraX()) / 2;
        }
        if (Game.blendTime == 1000) {
            return current;
        }
        int previous = Game.prevPrimaryFocus.cameraX();
        if (Game.prevSecondaryFocus != null) {
            previous = (previous + Game.prevSecondaryFocus.cameraX()) / 2;
        }
        return current / 1000 * Game.blendTime + previous / 1000 * (1000 - Game.blendTime);
    }
    
    /**
     * Same as blendX for camera y.
     */
    private static int blendY() {
        int current = Game.primaryFocus.cameraY();
        if (Game.secondaryFocus != null) {
            current = (current + Game.secondaryFocus.cameraY()) / 2;
        }
        if (Game.blendTime == 1000) {
            return current;
        }
        int previous = Game.prevPrimaryFocus.cameraY();
        if (Game.prevSecondaryFocus != null) {
            previous = (previous + Game.prevSecondaryFocus.cameraY()) / 2;
        }
        return current / 1000 * Game.blendTime + previous / 1000 * (1000 - Game.blendTime);
    }
    
    /**
     * Moves at most 12288 (0.375) per step, scaled by rate in 1.15.
     */
    private static int clampShift(int distance, final int rate) {
        if (distance > 12288) {
            distance = 12288;
        }
        else if (distance < -12288) {
            distance = -12288;
        }
        return mulFixed(distance, rate);
    }
    
    /**
     * Instant recentre on the hero: the blend is finished, the target has no lead and the offset
     * jumps to it.
     */
    public static void resetCamera() {
        setCameras(Game.hero, null);
        Game.blendTime = 1000;
        computeTarget(0, 0);
        Game.camX = Game.targetCamX;
        Game.camY = Game.targetCamY;
        updateCamera();
    }
    
    /**
     * Keeps the view inside the map: x from 0 to the map width less one screen, y from 1 to the
     * map height less one screen, in world units.
     */
    private static void updateCamera() {
        Game.worldX = blendX() + Game.camX;
        Game.worldY = blendY() + Game.camY;
        if (Game.worldX < 0) {
            Game.worldX = 0;
        }
        if (Game.worldY <= 0) {
            Game.worldY = 1;
        }
        final int maxX = (currentMap().widthTiles << 14) - 2 * Game.offsetXBase - 1;
        if (Game.worldX > maxX) {
            Game.worldX = maxX;
        }
        final int maxY = (currentMap().heightTiles << 14) - (GameCanvas.screenHeight << 15) / 14 - 1;
        if (Game.worldY > maxY) {
            Game.worldY = maxY;
        }
        Game.tileX = Game.worldX >> 15;
        Game.tileY = Game.worldY >> 15;
    }
    
    /**
     * The camera leads in the hero's view direction by drift. Any change of viewDir resets
     * followTime, which restarts the slow ramp of follow speed.
     */
    private static void computeTarget(final int driftX, final int driftY) {
        final int direction;
        switch (direction = Actor.viewDir) {
            case 0:
            case 7: {
                Game.targetCamX = -Game.offsetXBase + driftX;
                Game.targetCamY = -Game.offsetYBase;
                break;
            }
            case 1:
            case 2: {
                Game.targetCamX = -Game.offsetXBase;
                Game.targetCamY = -Game.offsetYBase - driftY;
                break;
            }
            case 3:
            case 4: {
                Game.targetCamX = -Game.offsetXBase - driftX;
                Game.targetCamY = -Game.offsetYBase;
                break;
            }
            default: {
                Game.targetCamX = -Game.offsetXBase;
                Game.targetCamY = -Game.offsetYBase + driftY;
                break;
            }
        }
        if (direction != Game.lastViewDir) {
            Game.followTime = 0;
            Game.lastViewDir = direction;
        }
    }
    
    /**
     * Per frame: advances the follow and blend clocks, sets the lead from hero speed, eases the
     * offset at rate = frameDelta * followTime / 3 capped at 32768, then clamps the view. Example:
     * 62 ms frames 620 ms after a direction change give 12813, about 0.39 of the gap per frame.
     */
    private static void stepCamera() {
        Game.followTime += Game.frameDelta;
        Game.blendTime += Game.frameDelta;
        if (Game.blendTime > 1000) {
            Game.blendTime = 1000;
        }
        int driftX;
        int driftY;
        // Drift scales with the hero's heroSpeed, clamped to maxDrift, and is off while the
        // mover is in state 7 or the camera is locked.
        if (Game.hero.mover.state != 7 && !Game.cameraLocked) {
            int aim;
            if ((aim = Game.hero.heroSpeed) > Game.maxDrift) {
                aim = Game.maxDrift;
            }
            if (aim < -Game.maxDrift) {
                aim = -Game.maxDrift;
            }
            if (aim < 0) {
                aim = -aim;
            }
            // At full speed the lead is about a quarter screen: h * maxDrift / (maxDrift * 14 >>
            // 13) is close to h * 8192 / 14, a quarter of h px in world units.
            driftY = GameCanvas.screenHeight * aim / Game.driftDivY;
            driftX = GameCanvas.screenWidth * aim / Game.driftDivX;
        }
        else {
            driftX = 0;
            driftY = 0;
        }
        computeTarget(driftX, driftY);
        int rate;
        if ((rate = Game.frameDelta * Game.followTime / 3) > 32768) {
            rate = 32768;
        }
        if (Game.cameraLocked) {
            Game.camX = Game.targetCamX;
            Game.camY = Game.targetCamY;
        }
        else {
            Game.camX += clampShift(Game.targetCamX - Game.camX, rate);
            Game.camY += clampShift(Game.targetCamY - Game.camY, rate);
        }
        updateCamera();
        Game.cameraLocked = false;
    }
    
    public static InputEvent currentMap() {
        return Game.stageMaps[Game.stage];
    }
    
    /**
     * Any stage change goes through the stage title screen (mode 'l'), which calls enterStage when its 3
     * s timer ends.
     */
    public static void setStage(final int stage) {
        Game.prevStage = Game.stage;
        Game.stage = stage;
        startStageTitle();
    }
    
    /**
     * Distance in world units from offset to the centre of the column that map entry entry names.
     */
    public static int remainingX(final byte entry, final int offset) {
        return cellCenter(currentMap().getColumn(entry)) - offset;
    }
    
    public static int remainingY(final byte entry, final int offset) {
        return cellCenter(currentMap().getRow(entry)) - offset;
    }
    
    /**
     * Centre of a cell in world units: cell * 16384 + 8192.
     */
    private static int cellCenter(final int cell) {
        return (cell << 15) + 16384 >> 1;
    }
    
    /**
     * Sets sound and starts or stops the current track to match.
     */
    private static void setSoundOn(final boolean soundOn) {
        Game.soundOn = soundOn;
        if (Game.soundOn) {
            playMusic();
        }
        else {
            stopMusic();
        }
    }
    
    private static void storeSoundChoice(final int[] choices, final int slot) {
        choices[slot] = (Game.soundOn ? 0 : 1);
    }
    
    public static void stopSound() {
        Game.soundPlayer.closePlayer();
    }
    
    /**
     * Restarts playback only when the track changes; -1 silences.
     */
    public static void setMusic(final int currentMusic) {
        if (currentMusic != Game.currentMusic) {
            stopMusic();
            Game.currentMusic = currentMusic;
            playMusic();
        }
    }
    
    /**
     * Tracks 4 and 5 play once and the others loop; nothing plays with sound off or no track set.
     */
    private static void playMusic() {
        if (!Game.soundOn || Game.currentMusic == -1) {
            return;
        }
        if (Game.currentMusic != 4 && Game.currentMusic != 5) {
            Game.soundPlayer.playLoop(Game.currentMusic);
        }
        else {
            Game.soundPlayer.playOnce(Game.currentMusic);
        }
    }
    
    private static void stopMusic() {
        Game.soundPlayer.closePlayer();
    }
    
    /**
     * Returns true when there is no usable save: the store opens empty or record 1 cannot be read.
     * The store is closed in every case.
     */
    private static boolean loadSave() {
        try {
            Game.recordStore = RecordStore.openRecordStore("carshi", true);
            if (Game.recordStore == null || Game.recordStore.getNumRecords() == 0) {
                return true;
            }
            Game.recordStore.getRecord(1);
        }
        catch (Exception ex) {
            closeSave();
            return true;
        }
        closeSave();
        return false;
    }
    
    private static void closeSave() {
        try {
            if (Game.recordStore != null) {
                Game.recordStore.closeRecordStore();
            }
        }
        catch (Exception ex) {}
        Game.recordStore = null;
    }
    
    /**
     * Reads and decodes record index: null when the store is empty, the record is missing or
     * decoding fails, and emptyRecords when it holds zero entries.
     */
    private static byte[][] readRecords(final int index) {
        try {
            Game.recordStore = RecordStore.openRecordStore("carshi", true);
            if (Game.recordStore.getNumRecords() != 0) {
                final byte[] record = Game.recordStore.getRecord(index);
                closeSave();
                return decodeRecords(new ByteArrayInputStream(record));
            }
        }
        catch (Exception ex) {}
        closeSave();
        return null;
    }
    
    /**
     * Raw record index, or a single zero byte when it cannot be read.
     */
    private static byte[] readRecord(final int index) {
        try {
            Game.recordStore = RecordStore.openRecordStore("carshi", true);
            if (Game.recordStore.getNumRecords() != 0) {
                final byte[] record = Game.recordStore.getRecord(index);
                closeSave();
                return record;
            }
        }
        catch (Exception ex) {}
        closeSave();
        return new byte[1];
    }
    
    /**
     * Encodes and stores records at id index; empty records are added first until the store holds
     * at least index of them, so setRecord has that id. Errors are ignored.
     */
    private static void writeRecords(final byte[][] records, final int index) {
        try {
            final byte[] encoded = encodeRecords(records);
            Game.recordStore = RecordStore.openRecordStore("carshi", true);
            while (Game.recordStore.getNumRecords() < index) {
                Game.recordStore.addRecord(Game.emptyBytes, 0, 0);
            }
            Game.recordStore.setRecord(index, encoded, 0, encoded.length);
        }
        catch (Exception ex) {}
        closeSave();
    }
    
    private static void writeRecord(final byte[] data, final int index) {
        try {
            Game.recordStore = RecordStore.openRecordStore("carshi", true);
            while (Game.recordStore.getNumRecords() < index) {
                Game.recordStore.addRecord(Game.emptyBytes, 0, 0);
            }
            Game.recordStore.setRecord(index, data, 0, data.length);
        }
        catch (Exception ex) {}
        closeSave();
    }
    
    /**
     * Format: entry count, then per entry its length and bytes, with lengths as writeLength writes
     * them. null encodes as a zero count; null entries are written, and replaced in the array, as
     * empty.
     */
    private static byte[] encodeRecords(final byte[][] records) {
        if (records == null) {
            return new byte[] { 0 };
        }
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            writeLength(byteArrayOutputStream, records.length);
            for (int i = 0; i < records.length; ++i) {
                if (records[i] == null) {
                    records[i] = Game.emptyBytes;
                }
                writeLength(byteArrayOutputStream, records[i].length);
                for (int j = 0; j < records[i].length; ++j) {
                    byteArrayOutputStream.write(records[i][j]);
                }
            }
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
            return byteArray;
        }
        catch (IOException ex) {
            return null;
        }
    }
    
    /**
     * Reverse of encodeRecords, closing the stream in all cases; a zero count gives the shared
     * emptyRecords and a read error gives null.
     */
    public static byte[][] decodeRecords(final InputStream inputStream) {
        try {
            final int length = readLength(inputStream);
            if (length == 0) {
                inputStream.close();
                return Game.emptyRecords;
            }
            final byte[][] records = new byte[length][];
            for (int i = 0; i < length; ++i) {
                records[i] = readBytes(inputStream);
            }
            inputStream.close();
            return records;
        }
        catch (IOException ex) {
            try {
                inputStream.close();
            }
            catch (IOException ex2) {
            }
            return null;
        }
    }
    
    /**
     * Keeps reading until the array is filled.
     */
    private static byte[] readBytes(final InputStream inputStream) throws IOException {
        final int length;
        if ((length = readLength(inputStream)) == 0) {
            return Game.emptyBytes;
        }
        final byte[] bytes = new byte[length];
        int offset = 0;
        while (offset < length) {
            offset += inputStream.read(bytes, offset, length - offset);
        }
        return bytes;
    }
    
    /**
     * 7 bits per byte, most significant first, with the high bit set on all but the last. Example:
     * 0x82 0x2C is (2 << 7) | 44 = 300.
     */
    private static int readLength(final InputStream inputStream) throws IOException {
        int value = 0;
        int nextByte = 128;
        while (nextByte > 127) {
            nextByte = inputStream.read();
            value = ((value << 7) | (nextByte & 0x7F));
        }
        return value;
    }
    
    private static void writeLength(final OutputStream outputStream, final int value) throws IOException {
        writeLength(outputStream, value, 0);
    }
    
    /**
     * Writes the upper 7-bit groups first with the high bit set, so 300 becomes 0x82, 0x2C.
     */
    private static void writeLength(final OutputStream outputStream, final int value, final int flag) throws IOException {
        if (value > 127) {
            writeLength(outputStream, value >> 7, 128);
        }
        outputStream.write((value & 0x7F) | flag);
    }
    
    /**
     * Classpath resource; getResourceAsStream gives null when it is absent.
     */
    public static InputStream openResource(final String path) {
        return Game.self.getClass().getResourceAsStream(path);
    }
    
    /**
     * Variants up to unlockLevel are unlocked; isNextLevel marks the one just above.
     */
    public static boolean isUnlocked(final GameSprite gameSprite) {
        return gameSprite.getVariantIndex() <= Game.unlockLevel;
    }
    
    public static boolean isNextLevel(final GameSprite gameSprite) {
        return gameSprite.getVariantIndex() == Game.unlockLevel + 1;
    }
    
    public static void advanceUnlock() {
        ++Game.unlockLevel;
    }
    
    /**
     * Stats view keys on a fresh press: left and right cycle categories 0 to 5 with wrap, confirm
     * goes to the main menu and action 0 to menu 'H'.
     */
    private static void handleSettings() {
        if (GameCanvas.keyHeldTicks != 1) {
            return;
        }
        char next;
        switch (GameCanvas.keyAction) {
            case 0: {
                next = 'H';
                break;
            }
            case 4: {
                if (--Game.menuCursor == -1) {
                    Game.menuCursor += 6;
                    return;
                }
                return;
            }
            case 5:
            case 10: {
                next = 'M';
                break;
            }
            case 6: {
                if (++Game.menuCursor == 6) {
                    Game.menuCursor -= 6;
                    return;
                }
                return;
            }
            default: {
                return;
            }
        }
        setScreen(next);
    }
    
    /**
     * Lists each mission of category menuCursor with (grade points + pickups) * 10, then the
     * category total and the total of all 30 missions.
     */
    private static void drawStats(final Graphics graphics) {
        clearScreen(graphics);
        int y = 10;
        graphics.setColor(16777215);
        drawLabel(graphics, getText('S', 14), GameCanvas.centerX, 10, Graphics.TOP | Graphics.HCENTER, 2);
        y += 10;
        drawLabel(graphics, getText('S', Game.menuCursor), GameCanvas.centerX, 20, Graphics.TOP | Graphics.HCENTER, 2);
        y += 20;
        int categoryTotal = 0;
        int grandTotal = 0;
        for (int i = 1; i < 31; ++i) {
            final byte[] record;
            final int points = (calcStat((record = Game.progressData[i])[0], record[2]) + record[1]) * 10;
            grandTotal += points;
            if (MissionState.readMissionByte((short)i, MissionState.OFF_DEST) == Game.menuCursor) {
                categoryTotal += points;
                drawLabel(graphics, getText('M', 47 + i), 13, y, Graphics.TOP | Graphics.LEFT, 2);
                drawLabel(graphics, "" + points, GameCanvas.screenWidth - 13, y, Graphics.TOP | Graphics.RIGHT, 2);
                y += 10;
            }
        }
        drawLabel(graphics, getText('S', Game.menuCursor + 15), 13, 120, Graphics.TOP | Graphics.LEFT, 2);
        drawLabel(graphics, "" + categoryTotal, GameCanvas.screenWidth - 13, 120, Graphics.TOP | Graphics.RIGHT, 2);
        drawLabel(graphics, getText('S', 21), 13, 130, Graphics.TOP | Graphics.LEFT, 2);
        drawLabel(graphics, "" + grandTotal, GameCanvas.screenWidth - 13, 130, Graphics.TOP | Graphics.RIGHT, 2);
        drawSideArrows(graphics, false);
        drawLabel(graphics, getText('S', 22), GameCanvas.centerX, 160, Graphics.TOP | Graphics.HCENTER, 2);
        GameSprite.drawFrame(graphics, 203, 0, GameCanvas.centerY, 0);
        GameSprite.drawFrame(graphics, 204, GameCanvas.screenWidth, GameCanvas.centerY, 0);
    }
    
    /**
     * Loads both bitmap fonts; a failure leaves that font unset.
     */
    private static void loadFonts() {
        try {
            (Game.largeFont = new BitmapFont(Game.fontData1)).load("/font1.png", "/font1.txt");
            Game.largeFont.style = 0;
            Game.largeFont.spacing = 1;
        }
        catch (Exception ex) {}
        try {
            (Game.smallFont = new BitmapFont(Game.fontData2)).load("/font2.png", "/font2.txt");
            Game.smallFont.style = 1;
            Game.smallFont.spacing = 1;
        }
        catch (Exception ex2) {}
    }
    
    static {
        // Loading bar half the screen wide from a quarter in, 20 px above the bottom.
        progressX = GameCanvas.screenWidth / 4;
        progressY = GameCanvas.screenHeight - 20;
        progressWidth = GameCanvas.screenWidth / 2;
        paused = false;
        random = new Random(System.currentTimeMillis());
        warning = false;
        blinkHeight = 16;
        padding = 6;
        // Dialog box 38 px tall across the screen less 3 px margins, ending 18 px above the
        // bottom.
        boxRect = new int[] { 3, GameCanvas.screenHeight - 11 - 38 - 7, GameCanvas.screenWidth - 6, 38 };
        // Results panel: 3/4 of the width, 173 px tall, centred.
        dialogRect = new int[] { GameCanvas.screenWidth / 8, (GameCanvas.screenHeight - 173) / 2, GameCanvas.screenWidth * 3 / 4, 173 };
        textRect = new int[] { 3, boxRect[1] - 9 + 1 - 7 - 8, 0, 16 };
        hintRect = new int[] { 0, 0, 0, 0 };
        dialogLines = new int[4];
        maxLines = (GameCanvas.screenHeight - 11 - 10) / 10;
        lineOffsets = new int[maxLines + 1];
        screenId = -1;
        musicOn = true;
        mode = ' ';
        screen = ' ';
        // Instance used for getClass resource lookups.
        self = new Game();
        tickCounter = 0;
        animCounter = 0;
        frameDelta = 0;
        iconX = GameCanvas.screenWidth / 6;
        labelX = GameCanvas.screenWidth - iconX;
        languageIndex = 0;
        dataReady = false;
        boxLines = new int[] { 0, 0, 0 };
        shownBonus = 0;
        baseScore = 0;
        pickupCount = 0;
        pickupTotal = 0;
        score = 0;
        savedScore = 0;
        flashFrame = -1;
        charGap = 20;
        colGap = 2;
        rowGap = 7;
        // Default banner rows of 7 and 9 letters, replaced when enterScreen('b') splits the text.
        columnCounts = new int[] { 8, 10 };
        wobbleDir = 1;
        wobble = 0;
        stepSize = GameCanvas.screenWidth / 11;
        lastCost = 0;
        menuOrder = new int[] { 0, 1, 4, 3, 2, 5 };
        arrowOffsetX = GameCanvas.screenWidth * 3 / 10;
        arrowOffsetY = GameCanvas.screenHeight * 3 / 10;
        arrowX = new int[] { GameCanvas.centerX + arrowOffsetX, GameCanvas.centerX + arrowOffsetX, GameCanvas.centerX, GameCanvas.centerX - arrowOffsetX, GameCanvas.centerX - arrowOffsetX, GameCanvas.centerX - arrowOffsetX, GameCanvas.centerX, GameCanvas.centerX + arrowOffsetX };
        arrowY = new int[] { GameCanvas.centerY, GameCanvas.centerY - arrowOffsetY, GameCanvas.centerY - arrowOffsetY, GameCanvas.centerY - arrowOffsetY, GameCanvas.centerY, GameCanvas.centerY + arrowOffsetY, GameCanvas.centerY + arrowOffsetY, GameCanvas.centerY + arrowOffsetY };
        sqrtTable = new int[] { 65536, 73271, 80264, 86695, 92681, 98304, 103621, 108679, 113511, 118146, 122606, 126909, 131072 };
        sinTable = new short[] { 0, 4276, 8480, 12539, 16383, 19947, 23169, 25995, 28377, 30272, 31650, 32486, Short.MAX_VALUE };
        cosTable = new short[] { Short.MAX_VALUE, 32486, 31650, 30272, 28377, 25995, 23169, 19947, 16383, 12539, 8480, 4276, 0 };
        // With 13 table entries a quarter turn is 12 steps and a full turn 48; degreeScale is 12 /
        // 90 in 1.15, 4369.
        quadrantSize = sinTable.length - 1;
        halfSize = quadrantSize / 2;
        halfTurn = quadrantSize * 2;
        threeQuarterTurn = quadrantSize * 3;
        fullTurn = quadrantSize * 4;
        degreeScale = (quadrantSize << 15) / 90;
        effectActive = false;
        targetFade = 0;
        fadeLevel = 0;
        fadeLevels = new int[] { 0, (GameCanvas.screenHeight << 15) / 5, (GameCanvas.screenHeight << 14) + 2048000 };
        overlayId = -1;
        spriteXs = new int[8];
        spriteYs = new int[8];
        // Marker positions on the minimap ring, one per direction.
        for (int i = 0; i < 8; ++i) {
            // Example: direction 0 gives x 29, the right edge of the minimap box that starts at x
            // 2.
            spriteXs[i] = mulFixed((32768 + cosOf(halfSize * i)) / 2, 28) + 2;
            spriteYs[i] = mulFixed((32768 - sinOf(halfSize * i)) / 2, 28) - 31 + GameCanvas.screenHeight;
        }
        baseX = spriteXs[2];
        baseY = spriteYs[0];
        scaleX = new int[] { 70, 89, 70, 68 };
        scaleY = new int[] { 63, 63, 63, 42 };
        blinkPhase = 0;
        blinkStep = 1;
        hero = new Actor((byte)0, (byte)0, 0);
        lastResult = -1;
        // Example: a 176 by 208 screen needs 10 by 16 tiles, a 200 by 224 px cache.
        tilesX = (GameCanvas.screenWidth + 20 - 1) / 20 + 1;
        tileW = tilesX * 20;
        tilesY = (GameCanvas.screenHeight + 14 - 1) / 14 + 1;
        tileH = tilesY * 14;
        mapImage = Image.createImage(tileW, tileH);
        mapGraphics = mapImage.getGraphics();
        // Tile flag layers use the same length-prefixed format as records.
        tileFlags = decodeRecords(openResource("/t.bin"));
        offsetYBase = (GameCanvas.screenHeight << 14) / 14;
        offsetXBase = (GameCanvas.screenWidth << 14) / 20;
        maxDrift = Actor.tuning[2];
        driftDivY = maxDrift * 14 >> 13;
        driftDivX = maxDrift * 20 >> 13;
        cameraLocked = false;
        stageMaps = new InputEvent[5];
        currentMusic = -1;
        // Track names passed to SoundPlayer, one per track 0 to 5.
        soundNames = new String[] { "0", "1", "2", "3", "4", "5" };
        soundOn = false;
        emptyBytes = new byte[0];
        emptyRecords = new byte[0][];
        fontData1 = new byte[][] { { 0, 0, 0, -1, -1, 20, -37, -39, 0, -1, -1, -17, -106, -114, 0, -1, -1, -125, -1, -1, -1, 121, 18, -80, -14 }, { 0, 0, 0, -32, 0, 0, -78, 0, 0, -1, 20, 19, 127, 0, 0, -1, 0, 0, -1, -1, -1, 94, -56, -77, -109 } };
        fontData2 = new byte[][] { { 0, 0, 0, -1, -1, -1, -91, -39, -97, -35 }, { 55, 55, 55, -1, -1, -1, -62, 91, 12, 70 }, { -4, -1, -92, -1, -1, -1, -49, -28, 15, 97 }, { -36, 20, 4, -1, -1, -1, -38, 39, -27, -100 } };
    }
}
