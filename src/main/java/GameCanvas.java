/*
 * Runs a complete side-scrolling game on one full-screen canvas: a boot sequence that loads
 * resources in twelve steps, a title menu with sub-screens, help, high-score entry and the
 * playable level. Each paint call runs drawFrame and then asks for another repaint, so the game
 * advances once per repaint. drawFrame first runs any queued long command such as loading a level
 * or saving, then applies a queued screen change through advanceScreen, then draws the current
 * screenId. Key handlers only set bits in keyState or queue a screen or command, so game state
 * changes only inside paint. All state lives in static fields, with tables loaded from resource
 * files and read by fixed index, and options, high scores and a save game are kept in record
 * stores.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Screen ids up to 109 are the boot sequence handled inline in drawFrame; 112 is play, 113 the
 * title, and 114 to 122 are menu, help, high-score and end screens. Values of 1000 and above
 * queued in pendingScreen are commands, not screens.
 */
public final class GameCanvas extends FullCanvas {

    /**
     * Set by the constructor; the rest of the class works through static members.
     */
    public static GameCanvas instance;
    /**
     * Set by showNotify once past the boot screens; keyPressed clears it only on the -6 soft key,
     * and updateGame does nothing while it is set.
     */
    public static boolean paused;
    /**
     * Game action for digit keys 0 to 9 at indices 0 to 9, then '*' and '#' at 10 and 11; each
     * value is a bit position in keyState. For example key '2' (code 50) gives index 2 and action
     * 11, which menus treat like action 1.
     */
    private static final byte[] digitKeyActions = {8, 10, 11, 12, 2, 8, 5, 22, 6, 0, 0, 0};
    /**
     * Boot step counter for screen 104; steps 1 to 12 each run on one frame, and 13 moves on to
     * screen 105.
     */
    public static int frameCounter = 0;
    /**
     * Time after which the splash may advance; 0 means it has not been armed yet.
     */
    private static long splashDeadline;
    private static boolean menuLoaded = false;
    public static Image currentImage;
    /**
     * Boot steps finished when the menu image replaced the logo; the progress bar spreads its
     * width over the steps still left after that.
     */
    public static int loadedFrameCount;
    /**
     * Right shifts used by negativeShift: mode 1 halves the size for centring, mode 2 keeps the
     * full size for right or bottom alignment, and mode 0 shifts by 31, which gives 0 for any
     * non-negative size.
     */
    private static final int[] shiftAmounts = {31, 1, 0};
    /**
     * Font tables are indexed by font number, and every array has one slot, so font 0 is the only
     * font.
     */
    private static final byte[][] fontGlyphX = new byte[1][];
    private static final byte[][] fontGlyphY = new byte[1][];
    private static final byte[][] fontGlyphWidths = new byte[1][];
    private static final byte[] fontHeight = new byte[1];
    private static final byte[] fontSpaceWidth = new byte[1];
    private static final byte[] fontTrim = new byte[1];
    public static final Image[] fontImages = new Image[1];
    /**
     * Text table: string i occupies glyphBytes from glyphStart[i] up to but not including
     * glyphStart[i + 1], so the array holds one more entry than there are strings.
     */
    public static short[] glyphStart;
    /**
     * Glyph indices into the font, not characters; any negative value draws as a space, and -2 and
     * -5 also mark line breaks in the help text.
     */
    public static byte[] glyphBytes;
    /**
     * Image most recently loaded by loadImageCopy, kept so loadStatusBar can draw the immutable
     * original onto its copy.
     */
    public static Image sourceImage;
    /**
     * Per-sprite tables, all indexed by sprite id: the sheet in spriteImages, the source offset
     * inside that sheet, and the size used for clipping.
     */
    public static byte[] spriteImageIndex;
    public static short[] spriteOffsetX;
    public static byte[] spriteOffsetY;
    public static byte[] spriteWidth;
    public static byte[] spriteHeight;
    /**
     * For each sprite group, the index of its first part in tileSpriteIds; a group's parts run
     * until the first negative sprite id.
     */
    public static short[] tileRowIndex;
    public static byte[] tileOffsetX;
    public static byte[] tileOffsetY;
    public static short[] tileSpriteIds;
    /**
     * Ten sheets loaded from m0 to m9; drawSpriteGroupMirror takes the sheet at the index with its
     * lowest bit flipped as the mirrored copy.
     */
    public static Image[] spriteImages;
    private static RecordStore openRecordStore;
    /**
     * Time of the last waitFrames tick; resetting it to 0 lets the next wait return at once.
     */
    public static long lastTickMillis;
    private static final Random rng = new Random();
    /**
     * Animation i lists its frames in animFrames from animStartIndex[i] for animLengths[i]
     * entries. Some animations serve as plain lookup tables, such as 66 for enemy health by kind,
     * and updateGame rewrites some entries every tick.
     */
    public static int animFrameCount;
    public static int animCount;
    public static short[] animFrames;
    public static short[] animStartIndex;
    public static short[] animLengths;
    /**
     * Starts at 101, the first boot screen; changed only by advanceScreen when it applies
     * pendingScreen.
     */
    public static int screenId = 101;
    /**
     * 0 means nothing is queued; drawFrame hands values of 1000 and above to pendingCommand after
     * it draws a wait screen.
     */
    public static int pendingScreen;
    /**
     * One bit per held game action (1 << action). The masks used elsewhere are 0x4 and 0x20 for
     * actions 2 and 5, 0x40 for 6, 0x100 for 8, and 0x1C02 for the jump actions 1, 10, 11 and 12.
     */
    public static int keyState;
    public static boolean titleMusicPending = true;
    private static boolean hasSaveData;
    /**
     * Nonzero while a queued command waits for the next frame; keyPressed ignores every key during
     * that time.
     */
    public static int pendingCommand;
    /**
     * Highest episode reached at each difficulty 0 to 2; it decides whether New Game starts
     * straight away or offers an episode menu, and it is stored with the options.
     */
    public static final byte[] episodesReached = new byte[3];
    public static Graphics gfx;
    /**
     * Ammunition cap per weapon; weapon 0 holds 1 and tryFire never uses it up.
     */
    public static final short[] maxAmmo = {1, 30, 400};
    /**
     * Fall speed in 8.8 fixed point above which horizontal drift is scaled down; 2560 is 10 pixels
     * per tick.
     */
    public static final int maxFallSpeed = 2560;
    /**
     * The next five tables are indexed by attack index: 0 and 2 are the two alternating attacks of
     * weapon 0, and 1 is weapon 1. They give the attack frame that releases the shot, the shot's
     * start offsets, its projectile kind and the reload time.
     */
    public static final byte[] shotFrames = {1, 0, 1};
    public static final byte[] shotOffsetX = {22, 17, 22};
    public static final byte[] shotOffsetY = {18, 19, 22};
    /**
     * Grapple length in pixels for grappleState 0 to 4; the extend step stops at state 4.
     */
    public static final byte[] grappleReach = {0, 37, 45, 63, 71};
    public static final byte[] shotKinds = {1, 2, 1};
    public static final byte[] reloadFrames = {7, 15, 7};
    /**
     * First animation for each enemy kind (type - 50); the enemy state 0 to 4 is added to select
     * the animation.
     */
    public static final short[] enemyAnimStart = {1, 12, 12, 17, 22, 26, 31, 39, 35, 43};
    private static int tileCount;
    /**
     * Tile ids in row-major order, with one extra zero-filled row after the last; levelRowStride
     * is two rows and is used to look at the cell two rows above the player.
     */
    private static byte[] levelBytes;
    private static int levelWidth;
    private static int levelRowStride;
    private static int levelRows;
    private static int levelPixelWidth;
    private static int levelPixelHeight;
    /**
     * Largest x the player may take, 17 pixels short of the right edge of the level.
     */
    private static int levelMaxX;
    /**
     * Per cell: the low five bits count the free cells to its left in the same row, capped at 31,
     * and bit 0x40 marks a wall or a cell next to one.
     */
    private static byte[] tileFlags;
    /**
     * Collision type per cell, mapped from the tile id through tileTypeMap. Type 1 hurts over
     * time, 2 hurts on landing, 3 and 4 are one-way platforms, 5 is a full wall, and 6 to 11 are
     * slopes.
     */
    private static byte[] tileTypes;
    private static byte[] tileTypeMap;
    /**
     * Surface height at the left and right edge of each collision type; loadAnimTables
     * interpolates these into tileSlopes.
     */
    private static final byte[] slopeStart = {0, 0, 0, 6, 0, 0, 16, 0, 16, 8, 8, 0};
    private static final byte[] slopeEnd = {0, 0, 0, 6, 0, 0, 0, 16, 8, 16, 0, 8};
    /**
     * tileSlopes[type][column] is the y offset inside a 16-pixel tile where solid ground starts in
     * that pixel column.
     */
    private static final byte[][] tileSlopes = new byte[12][16];
    /**
     * Entity arrays are indexed by entity number and cover every placed object, such as pickups,
     * coins, mines, doors and enemies. Type 0 marks a removed entity, and types from 50 up are
     * enemies with kind = type - 50.
     */
    private static int enemyCount;
    private static byte[] enemyTypes;
    private static short[] enemyX;
    private static short[] enemyY;
    /**
     * The arrays sized by platformCount hold per-enemy data indexed by entity number, so enemies
     * take the entity numbers below platformCount. platformMinX and platformMaxX bound the chase
     * area, and platformLeft and platformRight bound the calm patrol.
     */
    private static int platformCount;
    private static short[] platformMinX;
    private static short[] platformMaxX;
    private static short[] platformLeft;
    private static short[] platformRight;
    /**
     * Entity linked to each enemy: the object it sits on, guards or returns to, and for kind 7 the
     * entity it releases.
     */
    private static short[] enemyTargetIndex;
    private static boolean[] enemyFacingLeft;
    private static byte[] enemyHealth;
    private static byte[] enemyState;
    private static byte[] enemyCooldown;
    private static byte[] enemyRecoil;
    /**
     * Alert countdown for most enemies (set to 40 by alertEnemy, 0 when calm), but the x the enemy
     * is walking to for type 59.
     */
    private static short[] enemyPatrolTarget;
    /**
     * Fixed pool of 25 shots and effects. A kind above 0 is a moving shot, a kind below 0 is a
     * short effect animation, and 0 is a free slot.
     */
    private static final byte[] projectileKind = new byte[25];
    private static final short[] projectileX = new short[25];
    private static final short[] projectileY = new short[25];
    private static final boolean[] projectileLeft = new boolean[25];
    /**
     * For a moving shot, the x at which it expires; for an effect, the frame countdown.
     */
    private static final short[] projectileLife = new short[25];
    private static final short[] projectileStartX = new short[25];
    private static final short[] projectileStartY = new short[25];
    private static int projectileCount;
    /**
     * Entities are grouped by 128-pixel map cells; mapCellStart[i] to mapCellStart[i + 1] index
     * mapCellEntities for cell i, and cellFirst and cellEnd hold that range for the cell under the
     * camera.
     */
    private static int mapCols;
    private static int mapMaxCol;
    private static int mapRows;
    private static int mapMaxRow;
    private static short[] mapCellStart;
    private static short[] mapCellEntities;
    private static int mapCellIndex;
    private static int cellFirst;
    private static int cellEnd;
    /**
     * Player x is the horizontal centre, and player y is the foot line in level pixels; the tile
     * fields follow them through setPlayerX and setPlayerY.
     */
    private static int playerX;
    private static int playerY;
    private static int playerTileX;
    private static int playerTileY;
    private static int playerTileIndex;
    private static boolean playerFacingLeft;
    /**
     * 0 standing, 1 the low stance reached through crouchToggle, 2 rising with a jump key held,
     * and 3 airborne without a jump key.
     */
    public static int playerState;
    private static int walkFrames;
    private static int playerVelX;
    /**
     * Vertical velocity in 8.8 fixed point; negative moves up, and 256 is one pixel per tick.
     */
    private static int playerSubVel;
    public static boolean crouchToggle;
    public static boolean shotFired;
    /**
     * Ticks since the player last walked; 999 marks a reset so a plain jump goes straight up.
     */
    public static int standStill;
    /**
     * Jump action pressed since the last tick, or 0; updateGame clears it at the end of every
     * tick.
     */
    public static int jumpKey;
    public static int score;
    public static int health;
    /**
     * Animation index of the current attack or of death (8); attackFrames counts its frames down
     * to -1 when idle.
     */
    private static int playerAction;
    public static int attackFrames;
    public static short[] ammo = new short[3];
    public static boolean[] ammoReady = new boolean[3];
    public static int selectedWeapon;
    private static boolean secondAttack;
    /**
     * Attack index of the running attack (0 to 2), or -1 when the action fires no shot.
     */
    private static int activeWeapon;
    private static int reloadTimer;
    private static int grappleState;
    public static boolean invincible;
    public static boolean cheated;
    public static boolean lookDown;
    /**
     * Coins still to collect; the exit works only at 0, and spawners stay idle until then.
     */
    public static int coinsLeft;
    /**
     * Level 0 to 14; the episode is levelNumber / 5 and the stage inside it is levelNumber % 5.
     */
    public static int levelNumber = 0;
    /**
     * Tile set whose sheet and tables are loaded now, or -1 before the first level.
     */
    public static int loadedTileSet = -1;
    public static boolean inLevel = false;
    public static int difficulty;
    /**
     * Distance at which a chasing enemy stops walking, indexed by the attack type 0, 1 or 2 chosen
     * in updateEnemy.
     */
    private static final int[] enemyReach = {0, 48, 19};
    private static boolean spawnerLevel;
    /**
     * Selects one of the two spawn kinds for the current difficulty and tile set, alternating on
     * every spawn.
     */
    private static int spawnToggle;
    /**
     * Enemies a spawner still has to produce; at 0 it waits for the three reserved slots to empty,
     * and below 0 it counts down to the next level.
     */
    private static int spawnCooldown;
    private static int spawnSeed;
    private static int spawnDelay;
    private static int frameTick;
    /**
     * Start of animation 59 in animFrames; updateGame overwrites some of its entries every tick to
     * animate shots.
     */
    private static int animBase;
    /**
     * Flips every 32 ticks; it picks an alternate frame for entity type 8 and one of two outcomes
     * in alertEnemy.
     */
    private static boolean enemyFlip;
    /**
     * Set by actions 2 and 5 and cleared by a jump press, so left and right change facing in
     * mid-air only after the jump key has been released.
     */
    private static boolean turnInAir;
    private static int cameraX;
    private static int cameraY;
    private static int cameraTileX;
    private static int cameraTileY;
    private static int cameraMaxX;
    private static int cameraMaxY;
    public static boolean redrawAll;
    /**
     * The level view is a 12 by 12 ring buffer of 16-pixel tiles: bgTileX and bgTileY record which
     * level column or row each buffer slot holds, and bgIndexX and bgIndexY mark the slot that is
     * leftmost or topmost on screen.
     */
    private static final int[] bgTileX = new int[12];
    private static final int[] bgTileY = new int[12];
    private static int bgOffsetX;
    private static int bgOffsetY;
    private static int bgIndexX;
    private static int bgIndexY;
    /**
     * 192 by 208 off-screen image that holds the tile ring during play and the composed menu, help
     * and name screens elsewhere.
     */
    public static Image levelBuffer;
    public static Graphics bufferGfx;
    /**
     * Horizontal camera lead when facing left, and also the distance beyond which an off-screen
     * enemy cannot see the player.
     */
    private static final int enemyRange = 100;
    /**
     * Camera lead when facing right: 176 - 100 = 76, so the player stands 76 pixels from the left
     * edge.
     */
    private static final int cameraLeadOffset = 176 - enemyRange;
    /**
     * Distance from the top of the camera view to the player's feet; it eases from 129 down to 64
     * while looking down and is recomputed after the camera is clamped.
     */
    public static int cameraLag;
    private static byte[] tileSheetX;
    private static byte[] tileSheetY;
    private static Image tileSheet;
    private static Image secretImage;
    private static int lastPlayerX;
    /**
     * Vertical bob in pixels for coins; each coin's phase is shifted by its entity number.
     */
    private static final byte[] flickerSteps = {0, 1, 2, 1};
    private static boolean showBanner;
    private static Image statusBar;
    private static Graphics statusGfx;
    public static boolean hudDirty;
    /**
     * Cheat patterns: a pattern matches when keyCombo, masked with the bits at the same index,
     * equals the mask value.
     */
    private static final int[] keyMasks = {17968, 161392, 275024, 5473104};
    private static final int[] keyMaskBits = {1048575, 16777215, 16777215, 268435455};
    /**
     * Rolling buffer of digit presses, one per four bits; -1 after any other key.
     */
    public static int keyCombo = -1;
    private static int menuX;
    private static int menuStyle;
    /**
     * Menu arrays hold item text ids followed by five layout entries; see setMenu.
     */
    public static int[] menuItems;
    /**
     * Title entry that menuAdjust skips, or -1 when every entry can be chosen.
     */
    public static int menuLocked;
    private static int menuTop;
    /**
     * Number of selectable rows, or on the help screen the number of lines the text can scroll.
     */
    public static int menuCount;
    public static int menuIndex = 0;
    /**
     * On options it records that a value changed, so leaving saves; on help it records that the
     * last frame scrolled, which slows the next one down.
     */
    public static boolean menuRepeat;
    public static int savedMenuIndex;
    public static int optionValue = 1;
    /**
     * Top of the menu box, indexed by the last entry of a menu array.
     */
    private static final int[] menuBoxTops = {5, 20, 30};
    public static final int[] titleMenu = {1, 2, 3, 4, 5, 6, 7};
    /**
     * Screen or command queued for each title entry; entry 1 is handled separately, and entry 6
     * queues 1001, the exit command.
     */
    public static final int[] screenAfterMenu = {112, 0, 116, 115, 118, 114, 1001};
    public static final int[] aboutMenu = {9, 10, 11, 12, 13, 14, 15, 6, 8, 17, 1, 1};
    public static final int[] episodeMenu2 = {48, 49, 47, 16, 17, 1, 1};
    public static final int[] episodeMenu3 = {48, 49, 50, 47, 16, 17, 1, 1};
    public static final int[] episodeCompleteMenu = {51, 8, 8, 52, 1, 1};
    public static final int[] gameCompleteMenu = {53, 8, 8, 52, 1, 1};
    /**
     * Help line i covers glyphBytes from helpLineStarts[i] to one byte before helpLineStarts[i +
     * 1].
     */
    private static short[] helpLineStarts;
    public static int helpLineCount;
    private static int helpPictureCount;
    /**
     * For each picture marker in the help text, the line it appears on and the x shift that puts
     * its leftmost part at the text margin.
     */
    private static final int[] helpPictureLine = new int[10];
    private static final int[] helpPictureX = new int[10];
    private static int gridCols;
    private static int gridRows;
    private static int gridCells;
    private static int gridCellW;
    private static int gridCellH;
    private static int gridOriginX;
    private static int gridOriginY;
    /**
     * Name being typed, as glyph indices.
     */
    public static final byte[] nameBuffer = new byte[88];
    public static byte nameLength;
    private static int cursorIndex;
    private static int lastKeyIndex;
    /**
     * Position inside the current multi-tap letter group.
     */
    private static int keyRepeatStep;
    /**
     * Time after which pressing the same digit again starts a new letter instead of cycling.
     */
    private static long keyRepeatDeadline;
    public static final int hofCount = 10;
    public static final int hofLast = hofCount - 1;
    /**
     * Top of the table, centred vertically: (208 - 10 * 15) >> 1 = 29.
     */
    private static final int hofTop = 208 - hofCount * 15 >> 1;
    /**
     * Row to highlight on the next high-score screen, or -1; drawHighScores clears it after one
     * use.
     */
    public static int hofHighlight = -1;
    public static final byte[][] hofNames = new byte[hofCount][30];
    public static final byte[] hofNameLengths = new byte[hofCount];
    public static final int[] hofScores = new int[hofCount];
    /**
     * Which title arrow (action 2 or 5) is shown pressed until animDeadline.
     */
    private static int animKind;
    private static long animDeadline;
    /**
     * Two rows: difficulty and music.
     */
    public static final int[] optionsMenu = {19, 23, 4, 16, 17, 0, 1};
    public static boolean musicOn = true;
    public static boolean sfxOn = true;
    /**
     * Sounds allowed to cut in during the 250 ms guard that follows another sound.
     */
    private static final boolean[] soundPriority = {true, false, false, false, false, true, false, true, true, true, false, false, false};
    private static final Sound[] sounds = new Sound[13];
    private static final Player[] players = new Player[13];
    /**
     * Time before which sounds without priority are ignored.
     */
    private static long lastSoundTime;
    /**
     * Index of the sound or music playing now, or -1.
     */
    private static int currentSound;

    /**
     * Only the logo, the sound effects and the title music load here; everything else loads in the
     * boot steps so the logo can appear first.
     */
    public GameCanvas() {
        instance = this;
        currentImage = loadImage("/logo.png");
        loadAllSounds();
        loadMusicDefault();
    }

    /**
     * Any visibility change after boot pauses the game; boot screens are not paused.
     */
    protected final void showNotify() {
        if (screenId > 109) {
            paused = true;
        }
    }

    /**
     * Hiding also calls showNotify, so losing focus pauses the game as well.
     */
    protected final void hideNotify() {
        showNotify();
    }

    /**
     * Turns a raw key code into a game action number, the bit position used in keyState. Soft key
     * -6 becomes 22, '*', '#' and digits read digitKeyActions, and other keys use the platform
     * game action; a code the platform rejects gives 0.
     */
    private final int mapKeyCode(int keyCode) {
        if (keyCode == -6) {
            return 22;
        }
        if (keyCode == 42) {
            return digitKeyActions[10];
        }
        if (keyCode == 35) {
            return digitKeyActions[11];
        }
        if (keyCode >= 48 && keyCode <= 57) {
            return digitKeyActions[keyCode - 48];
        }
        try {
            return getGameAction(keyCode);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * While paused every key is swallowed and held keys are cleared, so the first key after a
     * pause cannot start a movement; only the -6 soft key resumes.
     */
    protected final void keyPressed(int eventKeyCode) {
        if (GameCanvas.paused) {
            GameCanvas.keyState = 0;
            if (eventKeyCode == -6) {
                GameCanvas.paused = false;
            }
            return;
        }

        // Input is ignored while a command waits for the next frame, so keys cannot change state
        // during a load or save.
        if (GameCanvas.pendingCommand != 0) {
            return;
        }

        final int action = this.mapKeyCode(eventKeyCode);
        GameCanvas.keyState |= 1 << action;
        handleKeyAction(eventKeyCode, action);
    }

    /**
     * A release reported as code 6 is treated as the -6 soft key, so it clears the same action bit
     * the press set.
     */
    protected final void keyReleased(int keyCode) {
        if (keyCode == 6) {
            keyCode = -6;
        }
        final int action = this.mapKeyCode(keyCode);
        GameCanvas.keyState &= ~(1 << action);
    }

    /**
     * The repaint request at the end keeps the frame loop running; there is no separate game
     * thread.
     */
    protected void paint(final Graphics graphics) {
        drawFrame(graphics);
        repaint();
    }

    /**
     * Order per frame: a queued command runs alone, then a queued screen change applies, then the
     * current screen draws.
     */
    protected final void drawFrame(final Graphics graphics) {
        if (GameCanvas.pendingCommand != 0) {
            // Clearing the command afterwards keeps any pendingScreen the handler set, and that
            // screen applies on the next frame.
            handlePendingCommand();
            GameCanvas.pendingCommand = 0;
            return;
        }
        if (GameCanvas.pendingScreen != 0) {
            // Commands get a frame of their own: this frame only draws a black wait screen and
            // moves the value to pendingCommand, so the screen is visible before the blocking work
            // runs on the next frame.
            if (GameCanvas.pendingScreen >= 1000) {
                GameCanvas.pendingCommand = GameCanvas.pendingScreen;
                GameCanvas.pendingScreen = 0;
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
                if (GameCanvas.pendingCommand == 1003) {
                    // Episode caption, text 48 + episode, centred above the middle of the screen;
                    // anchor 9 means centred horizontally and bottom-aligned.
                    drawText(graphics, 0, 48 + GameCanvas.levelNumber / 5, 88, 104, 9);
                    // the last glyph of the stage caption is the stage digit
                    GameCanvas.glyphBytes[GameCanvas.glyphStart[56] - 1] = (byte)(1 + GameCanvas.levelNumber % 5);
                    drawText(graphics, 0, 55, 88, 104, 1);
                }
                else {
                    // Any other command shows text 0 centred on the screen (anchor 5).
                    drawText(graphics, 0, 0, 88, 104, 5);
                }
                return;
            }
            advanceScreen();
        }
        if (GameCanvas.screenId <= 109) {
            switch (GameCanvas.screenId) {
                // 101 goes straight to 103, so the first frame draws nothing.
                case 101: {
                    GameCanvas.pendingScreen = 103;
                    return;
                }
                case 103: {
                    // The splash image is drawn once; later boot frames leave the screen as it is
                    // and draw only the progress bar.
                    graphics.drawImage(GameCanvas.currentImage, 0, 0, 20);
                    GameCanvas.pendingScreen = 104;
                    if (!GameCanvas.menuLoaded) {
                        // The 2.5 second deadline is armed only for the logo; after the menu image
                        // is shown this branch is skipped and the deadline stays in the past.
                        GameCanvas.splashDeadline = System.currentTimeMillis() + 2500L;
                    }
                    return;
                }
                case 104:
                    // One boot step runs per frame; on frame 13 the sequence moves to 105, which
                    // only waits.
                    if (++frameCounter > 12) {
                        GameCanvas.pendingScreen = 105;
                    } else {
                        loadStage(frameCounter);
                        // Once the menu image is up, the bar width is the share of the remaining
                        // steps done so far: with 4 steps done at the switch, frame 8 draws 176 *
                        // 4 / 8 = 88 pixels.
                        if (menuLoaded && loadedFrameCount < 12) {
                            graphics.setColor(14483456);
                            graphics.fillRect(0, 184,
                                    176 * (frameCounter - loadedFrameCount) / (12 - loadedFrameCount), 24);
                        }
                    }
                    break;
                default: {
                    break;
                }
            }
            // When the deadline passes the first time, the menu image replaces the logo and screen
            // 103 draws it, or the title comes at once if all steps are done. After that, screen
            // 105, reached when loading finishes, moves on to the title.
            if (GameCanvas.splashDeadline != 0L && System.currentTimeMillis() > GameCanvas.splashDeadline) {
                if (GameCanvas.menuLoaded) {
                    if (GameCanvas.screenId == 105) {
                        GameCanvas.pendingScreen = 113;
                    }
                }
                else {
                    GameCanvas.menuLoaded = true;
                    GameCanvas.currentImage = loadImage("/menu.png");
                    GameCanvas.pendingScreen = ((GameCanvas.frameCounter >= 12) ? 113 : 103);
                    GameCanvas.loadedFrameCount = GameCanvas.frameCounter;
                }
            }
            return;
        }
        // Any exception during drawing is swallowed, so the frame is skipped and the next repaint
        // tries again.
        try {
            renderScreen(graphics);
            // The pause overlay blacks out the lower part of the screen and draws two texts over
            // it.
            if (GameCanvas.paused) {
                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(0);
                graphics.fillRect(0, 156, 176, 208);
                drawText(graphics, 0, 27, 88, 158, 1);
                drawText(graphics, 0, 45, 8, 205, 8);
            }
        }catch(Exception ex){}
    }

    /**
     * Runs garbage collection before every resource load; the stream comes from the App class's
     * resources, so paths are absolute like "/ch".
     */
    public static final DataInputStream openResourceStream(final String name) {
        System.gc();
        return new DataInputStream(App.instance.getClass().getResourceAsStream(name));
    }

    /**
     * Offset that moves a box from its anchor point to its left or top edge. For a 40-pixel text,
     * mode 1 gives -20 and mode 2 gives -40, while mode 0 gives 0 for any size from 0 up.
     */
    public static final int negativeShift(final int mode, final int size) {
        return -(size >>> GameCanvas.shiftAmounts[mode]);
    }

    /**
     * Loads a font once. f<n>.def holds a glyph count, then x, y and width per glyph, then height,
     * space width and trim, and f<n>.png holds the glyph sheet.
     */
    public static final void loadFont(final int font) throws Exception {
        if (fontImages[font] == null) {
            final DataInputStream in = openResourceStream(new StringBuffer().append("/f").append(font).append(".def").toString());
            final int glyphCount = in.readUnsignedByte();
            fontGlyphX[font] = readBytes(in, glyphCount);
            fontGlyphY[font] = readBytes(in, glyphCount);
            fontGlyphWidths[font] = readBytes(in, glyphCount);
            fontHeight[font] = in.readByte();
            fontSpaceWidth[font] = in.readByte();
            fontTrim[font] = in.readByte();
            fontImages[font] = loadImage(new StringBuffer().append("/f").append(font).append(".png").toString());
        }
    }

    /**
     * Width to step after a glyph: its own width (or the space width for a negative glyph), plus 1
     * for spacing, minus the font trim. With width 5 and trim 1 the step is 5.
     */
    public static final int glyphAdvance(final int font, final int glyph) {
        return ((glyph < 0) ? GameCanvas.fontSpaceWidth[font] : GameCanvas.fontGlyphWidths[font][glyph]) + 1 - GameCanvas.fontTrim[font];
    }

    /**
     * Clips to one glyph cell and draws the whole font sheet shifted so that glyph lands at x, y;
     * negative glyphs draw nothing but still advance.
     */
    private static final int drawGlyph(final Graphics graphics, final int font, final int glyph, final int x, final int y) {
        if (glyph >= 0) {
            graphics.setClip(x, y, GameCanvas.fontGlyphWidths[font][glyph], glyphHeight(font));
            graphics.drawImage(GameCanvas.fontImages[font], x - GameCanvas.fontGlyphX[font][glyph], y - GameCanvas.fontGlyphY[font][glyph], 20);
        }
        return glyphAdvance(font, glyph);
    }

    /**
     * t0 holds the count and values of glyphStart, then the byte count and the glyph bytes.
     */
    public static final void loadTextTable() throws Exception {
        final DataInputStream open = openResourceStream("/t0");
        GameCanvas.glyphStart = readShorts(open, open.readUnsignedShort());
        GameCanvas.glyphBytes = readBytes(open, open.readUnsignedShort());
    }

    /**
     * Length in glyphs, from the start of string textId to the start of the next one.
     */
    public static final int textLength(final int textId) {
        return GameCanvas.glyphStart[textId + 1] - GameCanvas.glyphStart[textId];
    }

    public static final int measureText(final int font, final int textId) {
        return measureBytes(font, GameCanvas.glyphBytes, GameCanvas.glyphStart[textId], GameCanvas.glyphStart[textId + 1]);
    }

    public static final int measureBytes(final int font, final byte[] text, final int start, final int end) {
        int width = 0;
        for (int i = start; i < end; ++i) {
            width += glyphAdvance(font, text[i]);
        }
        return width;
    }

    public static final int glyphHeight(final int font) {
        return GameCanvas.fontHeight[font];
    }

    /**
     * See drawTextBytes for the anchor bits.
     */
    public static final void drawText(final Graphics graphics, final int font, final int textId, int x, int y, final int anchor) {
        drawTextBytes(graphics, font, GameCanvas.glyphBytes, GameCanvas.glyphStart[textId], GameCanvas.glyphStart[textId + 1], x, y, anchor);
    }

    /**
     * Anchor bits 0 and 1 choose horizontal alignment (1 centre, 2 right) and bits 2 and 3
     * vertical (1 centre, 2 bottom), both through negativeShift. Anchor 5 centres both ways, and
     * anchor 10 aligns right and bottom.
     */
    public static final void drawTextBytes(final Graphics graphics, final int font, final byte[] text, int start, int end, int x, int y, final int anchor) {
        if ((anchor & 0x3) != 0x0) {
            x += negativeShift(anchor & 0x3, measureBytes(font, text, start, end));
        }
        if (anchor > 3) {
            y += negativeShift(anchor >>> 2, glyphHeight(font));
        }
        while (start < end) {
            x += drawGlyph(graphics, font, text[start], x, y);
            ++start;
        }
    }

    /**
     * Writes the digits as glyph indices 0 to 9, so the first ten glyphs of the font are digits.
     * 305 gives digitCount 3 and then fills digits 3, 0, 5 from the last position backwards; 0
     * still yields one digit because both loops are do-while.
     */
    public static final void drawNumber(final Graphics graphics, final int font, final int value, final int x, final int y, final int anchor) {
        final byte[] digits = new byte[10];
        int digitCount = 0;
        int rest = value;
        do {
            ++digitCount;
        } while ((rest /= 10) != 0);
        int position = digitCount;
        int remaining = value;
        do {
            --position;
            digits[position] = (byte)(remaining % 10);
            remaining /= 10;
        } while (position > 0);
        drawTextBytes(graphics, font, digits, 0, digitCount, x, y, anchor);
    }

    /**
     * Returns the copied length as a byte, so the text must fit the target, for example a 30-byte
     * name slot.
     */
    public static final byte copyGlyphs(final int textId, final byte[] target) {
        final int length = textLength(textId);
        System.arraycopy(GameCanvas.glyphBytes, GameCanvas.glyphStart[textId], target, 0, length);
        return (byte)length;
    }

    /**
     * Returns null instead of throwing when the image cannot be created.
     */
    public static final Image loadImage(final String name) {
        System.gc();
        try {
            return Image.createImage(name);
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Image.createImage(width, height) gives a mutable image, so the caller can draw on the copy;
     * the source stays in sourceImage.
     */
    public static final Image loadImageCopy(final String name) {
        GameCanvas.sourceImage = loadImage(name);
        final Image copy = Image.createImage(GameCanvas.sourceImage.getWidth(), GameCanvas.sourceImage.getHeight());
        copy.getGraphics().drawImage(GameCanvas.sourceImage, 0, 0, 20);
        return copy;
    }

    /**
     * ch holds the sprite count and five per-sprite tables, then the group start table, then the
     * part count with the sprite id and x and y offset of each part. Any read error stops loading
     * quietly.
     */
    public static final void loadSpriteTables() {
        try {
            final DataInputStream open = openResourceStream("/ch");
            final short spriteCount = open.readShort();
            GameCanvas.spriteImageIndex = readBytes(open, spriteCount);
            GameCanvas.spriteOffsetX = readShiftedBytes(open, spriteCount, 0);
            GameCanvas.spriteOffsetY = readBytes(open, spriteCount);
            GameCanvas.spriteWidth = readBytes(open, spriteCount);
            GameCanvas.spriteHeight = readBytes(open, spriteCount);
            GameCanvas.tileRowIndex = readShorts(open, open.readShort());
            final short partCount = open.readShort();
            GameCanvas.tileSpriteIds = readShorts(open, partCount);
            GameCanvas.tileOffsetX = readBytes(open, partCount);
            GameCanvas.tileOffsetY = readBytes(open, partCount);
        }
        catch (Exception ex) {}
    }

    /**
     * Clips to the sprite's box and draws its sheet shifted by the sprite's source offset.
     */
    public static final void drawSprite(final Graphics graphics, final int sprite, final int x, final int y) {
        graphics.setClip(x, y, GameCanvas.spriteWidth[sprite], GameCanvas.spriteHeight[sprite]);
        graphics.drawImage(GameCanvas.spriteImages[GameCanvas.spriteImageIndex[sprite]], x - GameCanvas.spriteOffsetX[sprite], y - GameCanvas.spriteOffsetY[sprite], 20);
    }

    /**
     * Draws every part of a group relative to x, y, skipping parts that lie wholly outside the 176
     * by 208 screen; the full-screen clip set first is replaced per part by clipAndCheck.
     */
    public static final void drawSpriteGroup(final Graphics graphics, final int group, final int x, final int y) {
        graphics.setClip(0, 0, 176, 208);
        for (int part = GameCanvas.tileRowIndex[group]; GameCanvas.tileSpriteIds[part] >= 0; ++part) {
            final int partX;
            final int partY;
            if (clipAndCheck(graphics, partX = x + GameCanvas.tileOffsetX[part], partY = y + GameCanvas.tileOffsetY[part], GameCanvas.spriteWidth[GameCanvas.tileSpriteIds[part]], GameCanvas.spriteHeight[GameCanvas.tileSpriteIds[part]])) {
                graphics.drawImage(GameCanvas.spriteImages[GameCanvas.spriteImageIndex[GameCanvas.tileSpriteIds[part]]], partX - GameCanvas.spriteOffsetX[GameCanvas.tileSpriteIds[part]], partY - GameCanvas.spriteOffsetY[GameCanvas.tileSpriteIds[part]], 20);
            }
        }
    }

    /**
     * Mirrors the group about x: each part's offset is negated, and its sprite is read from the
     * flipped sheet. A sprite at source x ox with width w sits at imageWidth - ox - w in the
     * flipped sheet, so drawing that sheet at partRight - imageWidth + ox puts the sprite at
     * partRight - w.
     */
    public static final void drawSpriteGroupMirror(final Graphics graphics, final int group, final int x, final int y, final boolean mirrored) {
        if (!mirrored) {
            drawSpriteGroup(graphics, group, x, y);
            return;
        }
        for (int part = GameCanvas.tileRowIndex[group]; GameCanvas.tileSpriteIds[part] >= 0; ++part) {
            final int width = GameCanvas.spriteWidth[GameCanvas.tileSpriteIds[part]];
            final int partY = y + GameCanvas.tileOffsetY[part];
            final int partRight = x - GameCanvas.tileOffsetX[part];
            // odd image indices hold the mirrored copy of the sheet before them
            final Image image = GameCanvas.spriteImages[GameCanvas.spriteImageIndex[GameCanvas.tileSpriteIds[part]] ^ 0x1];
            if (clipAndCheck(graphics, partRight - width, partY, width, GameCanvas.spriteHeight[GameCanvas.tileSpriteIds[part]])) {
                graphics.drawImage(image, partRight - image.getWidth() + GameCanvas.spriteOffsetX[GameCanvas.tileSpriteIds[part]], partY - GameCanvas.spriteOffsetY[GameCanvas.tileSpriteIds[part]], 20);
            }
        }
    }

    /**
     * Rejects boxes wholly above or left of the screen or starting past its right or bottom edge;
     * for any other box it sets the clip and returns true.
     */
    private static final boolean clipAndCheck(final Graphics graphics, final int x, final int y, final int width, final int height) {
        if (width + x < 0) {
            return false;
        }
        if (height + y < 0) {
            return false;
        }
        if (x > 176) {
            return false;
        }
        if (y > 208) {
            return false;
        }
        graphics.setClip(x, y, width, height);
        return true;
    }

    /**
     * Reads record 1 into memory and closes the store before returning, so callers only see a byte
     * stream. A missing store throws, and callers use that to mean no data.
     */
    public static final DataInputStream openRecord(final String s) throws Exception {
        GameCanvas.openRecordStore = RecordStore.openRecordStore(s, false);
        final byte[] record = GameCanvas.openRecordStore.getRecord(1);
        GameCanvas.openRecordStore.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(record));
    }

    /**
     * Deletes and recreates the store so it holds a single record, which is record 1 in a new
     * store as openRecord expects; any error is swallowed.
     */
    public static void saveRecord(final String s, final ByteArrayOutputStream byteArrayOutputStream) {
        try {
            deleteRecord(s);
            GameCanvas.openRecordStore = RecordStore.openRecordStore(s, true);
            GameCanvas.openRecordStore.addRecord(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.size());
            GameCanvas.openRecordStore.closeRecordStore();
        }
        catch (Exception ex) {}
    }

    /**
     * A missing store is not an error here; the exception is swallowed.
     */
    public static void deleteRecord(final String s) {
        try {
            RecordStore.deleteRecordStore(s);
        }
        catch (Exception ex) {}
    }

    /**
     * Tests whether the store exists by opening it without create.
     */
    public static final boolean recordExists(final String s) {
        try {
            RecordStore.openRecordStore(s, false).closeRecordStore();
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }

    /**
     * Yields until millis have passed since the last tick, then stamps the new time; this caps the
     * frame rate, for example 60 ms gives at most about 16 ticks per second, and 0 only stamps the
     * time.
     */
    public static final void waitFrames(final int millis) {
        long currentTimeMillis;
        while ((currentTimeMillis = System.currentTimeMillis()) - GameCanvas.lastTickMillis < millis) {
            Thread.yield();
        }
        GameCanvas.lastTickMillis = currentTimeMillis;
    }

    /**
     * Random value limited to the bits in mask; mask 1 gives 0 or 1.
     */
    public static final int randomMask(final int mask) {
        return GameCanvas.rng.nextInt() & mask;
    }

    /**
     * Random value from 0 to bound - 1; bound must be positive, since % by 0 throws
     * ArithmeticException.
     */
    public static final int randomBelow(final int bound) {
        return Math.abs(GameCanvas.rng.nextInt()) % bound;
    }

    public static final byte[] readBytes(final DataInputStream dataInputStream, final int length) throws Exception {
        final byte[] b = new byte[length];
        dataInputStream.read(b);
        return b;
    }

    public static final short[] readShorts(final DataInputStream dataInputStream, final int length) throws Exception {
        final short[] array = new short[length];
        for (int i = 0; i < length; ++i) {
            array[i] = dataInputStream.readShort();
        }
        return array;
    }

    public static final boolean[] readBooleans(final DataInputStream dataInputStream, final int length) throws Exception {
        final boolean[] array = new boolean[length];
        for (int i = 0; i < length; ++i) {
            array[i] = dataInputStream.readBoolean();
        }
        return array;
    }

    /**
     * Reads unsigned bytes widened to shorts and shifted left; with shift 3 the stored 0 to 255
     * become level x values 0 to 2040 in steps of 8.
     */
    public static final short[] readShiftedBytes(final DataInputStream dataInputStream, final int length, final int shift) throws Exception {
        final short[] array = new short[length];
        for (int i = 0; i < length; ++i) {
            array[i] = (short)(dataInputStream.readUnsignedByte() << shift);
        }
        return array;
    }

    public static final void writeShorts(final DataOutputStream dataOutputStream, final short[] array) throws Exception {
        for (int i = 0; i < array.length; ++i) {
            dataOutputStream.writeShort(array[i]);
        }
    }

    public static final void writeBooleans(final DataOutputStream dataOutputStream, final boolean[] array) throws Exception {
        for (int i = 0; i < array.length; ++i) {
            dataOutputStream.writeBoolean(array[i]);
        }
    }

    /**
     * Frame number of the given frame of an animation; also used as a plain table lookup, for
     * example animation 66 indexed by enemy kind gives its starting health.
     */
    public static final int lookupAnimFrame(final int anim, final int frame) {
        return GameCanvas.animFrames[GameCanvas.animStartIndex[anim] + frame];
    }

    /**
     * One boot step per frame, in the order drawFrame calls them: sprites, text, buffers and
     * sheets, animations and slopes, the font, the status bar (which needs the font and text),
     * help wrapping, high scores, the save check, options and sound aliases. A failing step is
     * skipped and later steps still run.
     */
    public static final void loadStage(final int step) {
        try {
            switch (step) {
                case 1: {
                    loadSpriteTables();
                    break;
                }
                case 2: {
                    loadTextTable();
                    break;
                }
                case 3: {
                    createBuffers();
                    break;
                }
                case 4: {
                    loadAnimTables();
                    break;
                }
                case 5: {
                    loadFont(0);
                    break;
                }
                case 6: {
                    loadStatusBar();
                    break;
                }
                case 7: {
                    buildHelpText();
                    break;
                }
                case 8: {
                    loadHighScores();
                    break;
                }
                case 9: {
                    GameCanvas.hasSaveData = recordExists("ss_save");
                    break;
                }
                case 10: {
                    try {
                        // Options record: music and effects flags, difficulty byte and the three
                        // episodesReached bytes, as written by saveOptions; if it is missing the
                        // defaults stay.
                        final DataInputStream open = openRecord("ss_opt");
                        GameCanvas.musicOn = open.readBoolean();
                        GameCanvas.sfxOn = open.readBoolean();
                        GameCanvas.optionValue = open.readByte();
                        open.read(GameCanvas.episodesReached);
                    }catch (Exception e){}
                    break;
                }
                case 11: {
                    noOp();
                    break;
                }
                case 12: {
                    aliasSounds();
                    break;
                }
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Applies a queued screen change once, with the setup the new screen needs; queuing the
     * current screen again only clears pendingScreen.
     */
    public static void advanceScreen() {
        if (GameCanvas.pendingScreen != GameCanvas.screenId) {
            switch (GameCanvas.screenId) {
                case 113:
                    // Leaving the title remembers the highlighted entry for the next visit.
                    GameCanvas.savedMenuIndex = GameCanvas.menuIndex;
                    break;
            }
            switch (GameCanvas.pendingScreen) {
                case 112:
                    // Entering play: stops title music and sets camera lag 129 and standStill 999.
                    // A save can no longer be continued, so Continue on the title resumes this
                    // level instead.
                    stopSound();
                    GameCanvas.hasSaveData = false;
                    GameCanvas.redrawAll = true;
                    GameCanvas.inLevel = true;
                    GameCanvas.crouchToggle = false;
                    GameCanvas.jumpKey = 0;
                    GameCanvas.keyCombo = -1;
                    GameCanvas.cameraLag = 129;
                    GameCanvas.lookDown = false;
                    GameCanvas.standStill = 999;
                    GameCanvas.titleMusicPending = true;
                    break;
                case 113: {
                    // Continue is possible with a level in progress or a stored save.
                    final boolean canContinue = GameCanvas.inLevel || GameCanvas.hasSaveData;
                    // without a game to continue, the first entry is skipped
                    GameCanvas.menuLocked = canContinue ? -1 : 0;
                    GameCanvas.menuIndex = GameCanvas.savedMenuIndex;
                    // Returning from play always highlights Continue.
                    if (GameCanvas.screenId == 112) {
                        GameCanvas.menuIndex = 0;
                    }
                    // Without anything to continue, the highlight moves from the locked Continue
                    // entry to entry 1.
                    if (!canContinue && GameCanvas.menuIndex == 0) {
                        GameCanvas.menuIndex = 1;
                    }
                    if (GameCanvas.titleMusicPending && GameCanvas.musicOn) {
                        GameCanvas.titleMusicPending = false;
                        playSound(0);
                    }
                    break;
                }
                case 114:
                    setMenu(GameCanvas.aboutMenu);
                    break;
                case 115:
                    setMenu(GameCanvas.optionsMenu);
                    GameCanvas.menuRepeat = false;
                    break;
                case 116:
                    drawHighScores();
                    break;
                case 117:
                    drawNameGrid();
                    break;
                case 118:
                    // Help draws its first 12 lines into the ring once; menuIndex becomes the
                    // scroll position and menuCount the largest one.
                    drawFrameBox(5, 8, 17, 20, 165);
                    for (int i = 0; i < 12; ++i) {
                        drawHelpLine(i);
                    }
                    GameCanvas.menuIndex = 0;
                    GameCanvas.menuCount = Math.max(0, GameCanvas.helpLineCount - 12);
                    GameCanvas.menuRepeat = false;
                    break;
                case 119:
                    setMenu(GameCanvas.episodeMenu2);
                    break;
                case 120:
                    setMenu(GameCanvas.episodeMenu3);
                    break;
                case 121:
                    setMenu(GameCanvas.episodeCompleteMenu);
                    break;
                case 122:
                    GameCanvas.inLevel = false;
                    setMenu(GameCanvas.gameCompleteMenu);
                    break;
            }
            // Held keys are cleared so a key held on the old screen does not act on the new one,
            // and the timer is reset so the first frame does not wait.
            GameCanvas.keyState = 0;
            GameCanvas.screenId = GameCanvas.pendingScreen;
            GameCanvas.lastTickMillis = 0L;
        }
        GameCanvas.pendingScreen = 0;
    }

    /**
     * Runs the long operation queued as a command. Each handler sets the screen to show next,
     * except exit, which ends the app after saving a level in progress.
     */
    public static void handlePendingCommand() {
        switch (GameCanvas.pendingCommand) {
            case 1001: {
                if (GameCanvas.inLevel) {
                    saveGame(false);
                }
                App.exitApp();
                break;
            }
            case 1003: {
                loadLevel();
                GameCanvas.pendingScreen = 112;
                break;
            }
            case 1004: {
                // The new entry overwrites the lowest slot, 9, and is then bubbled up. With scores
                // 90, 80 … 10, 5, a new 35 replaces 5 and passes 10, 20 and 30, stopping at slot 6
                // under 40; a tie stays below the older entry.
                GameCanvas.hofNameLengths[GameCanvas.hofLast] = GameCanvas.nameLength;
                System.arraycopy(GameCanvas.nameBuffer, 0, GameCanvas.hofNames[GameCanvas.hofLast], 0, GameCanvas.nameLength);
                GameCanvas.hofScores[GameCanvas.hofLast] = (short)GameCanvas.score;
                GameCanvas.hofHighlight = GameCanvas.hofLast;
                // bubble the new entry up to its place
                while (GameCanvas.hofHighlight > 0 && GameCanvas.hofScores[GameCanvas.hofHighlight] > GameCanvas.hofScores[GameCanvas.hofHighlight - 1]) {
                    final byte[] name = GameCanvas.hofNames[GameCanvas.hofHighlight];
                    final int entryScore = GameCanvas.hofScores[GameCanvas.hofHighlight];
                    final byte length = GameCanvas.hofNameLengths[GameCanvas.hofHighlight];
                    GameCanvas.hofNames[GameCanvas.hofHighlight] = GameCanvas.hofNames[GameCanvas.hofHighlight - 1];
                    GameCanvas.hofScores[GameCanvas.hofHighlight] = GameCanvas.hofScores[GameCanvas.hofHighlight - 1];
                    GameCanvas.hofNameLengths[GameCanvas.hofHighlight] = GameCanvas.hofNameLengths[GameCanvas.hofHighlight - 1];
                    --GameCanvas.hofHighlight;
                    GameCanvas.hofNames[GameCanvas.hofHighlight] = name;
                    GameCanvas.hofScores[GameCanvas.hofHighlight] = entryScore;
                    GameCanvas.hofNameLengths[GameCanvas.hofHighlight] = length;
                }
                // hof record: the ten name lengths, then for each entry its 30-byte name and an
                // int score, as loadHighScores reads it.
                final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                try {
                    dataOutputStream.write(GameCanvas.hofNameLengths);
                    for (int i = 0; i < GameCanvas.hofCount; ++i) {
                        dataOutputStream.write(GameCanvas.hofNames[i]);
                        dataOutputStream.writeInt(GameCanvas.hofScores[i]);
                    }
                    saveRecord("ss_hof", byteArrayOutputStream);
                }
                catch (Exception ex) {}
                GameCanvas.pendingScreen = 116;
                break;
            }
            case 1005: {
                saveOptions();
                GameCanvas.pendingScreen = 113;
                break;
            }
            case 1006: {
                // Game over: the save is deleted, and name entry is offered only when no cheat was
                // used and the score beats the lowest entry.
                deleteRecord("ss_save");
                GameCanvas.inLevel = false;
                GameCanvas.pendingScreen = ((!GameCanvas.cheated && GameCanvas.score > GameCanvas.hofScores[GameCanvas.hofLast]) ? 117 : 116);
                break;
            }
            case 1007: {
                loadGame();
                GameCanvas.pendingScreen = 112;
                break;
            }
        }
    }

    /**
     * Options record layout; DataOutputStream.write(int) stores only the low byte of optionValue,
     * which is 0 to 2.
     */
    public static final void saveOptions() {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            dataOutputStream.writeBoolean(GameCanvas.musicOn);
            dataOutputStream.writeBoolean(GameCanvas.sfxOn);
            dataOutputStream.write(GameCanvas.optionValue);
            dataOutputStream.write(GameCanvas.episodesReached);
            saveRecord("ss_opt", byteArrayOutputStream);
        }
        catch (Exception ex) {}
    }

    /**
     * Outside play the soft keys act as select (8) and back (22), and action 11 acts like action
     * 1, so the same keys drive every menu.
     */
    public static final void handleKeyAction(final int keyCode, int action) {
        if (GameCanvas.screenId == 112) {
            handleGameKey(keyCode, action);
        }
        else {
            if (keyCode == -6) {
                action = 8;
            }
            if (keyCode == -7) {
                action = 22;
            }
            if (action == 11) {
                action = 1;
            }
            switch (GameCanvas.screenId) {
                case 113:
                    // Entry 1 (New Game) starts episode 0 at once if nothing later was reached at
                    // the chosen difficulty; otherwise it opens the two- or three-episode menu.
                    // Entry 0 continues: command 1007 loads the save when no level is running,
                    // otherwise it goes back to play.
                    if (menuAdjust(action)) {
                        if (GameCanvas.menuIndex == 1) {
                            switch (GameCanvas.episodesReached[GameCanvas.optionValue]) {
                                case 0: {
                                    startLevel(0);
                                    break;
                                }
                                case 1: {
                                    GameCanvas.pendingScreen = 119;
                                    break;
                                }
                                default: {
                                    GameCanvas.pendingScreen = 120;
                                    break;
                                }
                            }
                        } else {
                            GameCanvas.pendingScreen = (GameCanvas.menuIndex == 0 && !GameCanvas.inLevel) ? 1007
                                    : GameCanvas.screenAfterMenu[GameCanvas.menuIndex];
                        }
                    }
                    break;
                case 114:
                case 116:
                case 118:
                    if (action == 22) {
                        GameCanvas.pendingScreen = 113;
                    }
                    break;
                case 115:
                    // Back saves the options through command 1005 only if something changed;
                    // otherwise menuNavigate handles it and returns to the title without saving.
                    if (action == 22 && GameCanvas.menuRepeat) {
                        GameCanvas.pendingScreen = 1005;
                    } else if (menuNavigate(action)) {
                        GameCanvas.menuRepeat = true;
                        switch (GameCanvas.menuIndex) {
                            case 0: {
                                // Difficulty cycles 0, 1, 2, 0.
                                if (++GameCanvas.optionValue >= 3) {
                                    GameCanvas.optionValue = 0;
                                }
                                break;
                            }
                            case 1: {
                                toggleMusic();
                                break;
                            }
                            case -1: {
                                GameCanvas.sfxOn = !GameCanvas.sfxOn;
                                break;
                            }
                        }
                    }
                    break;
                case 117:
                    handleNameKey(keyCode, action);
                    break;
                case 119:
                case 120:
                    // The row chosen on the episode menu is the episode number.
                    if (menuNavigate(action)) {
                        startLevel(GameCanvas.menuIndex);
                    }
                    break;
                case 121:
                    if (action == 22) {
                        GameCanvas.pendingScreen = 1003;
                    }
                    break;
                case 122:
                    if (action == 22) {
                        GameCanvas.pendingScreen = 1006;
                    }
                    break;
            }
        }
    }

    /**
     * Stores the frame's Graphics in gfx for the draw helpers; during play the world update runs
     * here, inside paint.
     */
    public static final void renderScreen(final Graphics gfx) {
        GameCanvas.gfx = gfx;
        switch (GameCanvas.screenId) {
            case 112:
                updateGame();
                drawWorld();
                break;
            case 113:
                drawTitle();
                break;
            case 114:
            case 116:
            case 121:
            case 122:
                drawBackground();
                break;
            case 115:
                drawBackground();
                drawMenuSelection();
                drawMenuToggle(1, GameCanvas.musicOn);
                drawMenuToggle(-1, GameCanvas.sfxOn);
                drawMenuItem(0, GameCanvas.optionValue, 20);
                break;
            case 117:
                drawNameEntry();
                break;
            case 118:
                drawHelp();
                break;
            case 119:
            case 120:
                drawBackground();
                drawMenuSelection();
                break;
        }
    }

    /**
     * Builds tileSlopes by linear interpolation before loading the animation tables. Type 6 goes
     * from 16 to 0, so it is reversed with low 0 and span 16; j gives j and is stored at column 15
     * - j, so column 0 is 15 and column 15 is 0. Type 8 (16 to 8) gives column 0 = 8 + 7 = 15 and
     * column 15 = 8.
     */
    public static final void loadAnimTables() {
        // precompute the surface height of each sloped tile per pixel column
        for (int i = 1; i < 12; ++i) {
            final byte start = GameCanvas.slopeStart[i];
            final byte end = GameCanvas.slopeEnd[i];
            boolean reversed = false;
            byte low = start;
            final int span = Math.abs(end - start);
            if (start > end) {
                reversed = true;
                low = end;
            }
            for (int j = 0; j < 16; ++j) {
                GameCanvas.tileSlopes[i][reversed ? j ^ 0xF : j] = (byte)(low + (span * j >> 4));
            }
        }
        // ani holds the animation count, the frame count, then start indices, lengths and frames.
        final DataInputStream open = openResourceStream("/ani");
        try {
            GameCanvas.animCount = open.readShort();
            GameCanvas.animFrameCount = open.readShort();
            GameCanvas.animStartIndex = readShorts(open, GameCanvas.animCount);
            GameCanvas.animLengths = readShorts(open, GameCanvas.animCount);
            GameCanvas.animFrames = readShorts(open, GameCanvas.animFrameCount);
            GameCanvas.animBase = GameCanvas.animStartIndex[59];
        }
        catch (Exception ex) {}
    }

    /**
     * Starts the first level of an episode with a cleared score and cheat flags, using the
     * difficulty chosen on the options screen; the load itself runs as command 1003.
     */
    public static final void startLevel(final int episode) {
        GameCanvas.levelNumber = episode * 5;
        GameCanvas.score = 0;
        GameCanvas.invincible = false;
        GameCanvas.cheated = false;
        GameCanvas.difficulty = GameCanvas.optionValue;
        GameCanvas.pendingScreen = 1003;
    }

    /**
     * Loads levelNumber and resets player, entities and shots; at a stage that is a multiple of 5
     * it also resets inventory and health. Called from command 1003, and by loadGame with command
     * 1007, which skips the level-start save and pause.
     */
    public static final void loadLevel() {
        // Stamps the timer so the 1500 ms pause at the end is measured from here.
        waitFrames(0);
        boolean ratingsChanged = false;
        final byte episode = (byte)(GameCanvas.levelNumber / 5);
        // Entering an episode raises the episode reached for the current and every easier
        // difficulty: difficulty 2 in episode 1 sets entries 0, 1 and 2 to at least 1.
        for (int i = 0; i <= GameCanvas.difficulty; ++i) {
            if (GameCanvas.episodesReached[i] < episode) {
                GameCanvas.episodesReached[i] = episode;
                ratingsChanged = true;
            }
        }
        if (ratingsChanged) {
            saveOptions();
        }
        if (GameCanvas.levelNumber % 5 == 0) {
            GameCanvas.ammo[0] = 1;
            GameCanvas.ammo[1] = 0;
            GameCanvas.ammo[2] = 0;
            GameCanvas.ammoReady[0] = true;
            GameCanvas.ammoReady[1] = false;
            GameCanvas.ammoReady[2] = false;
            GameCanvas.selectedWeapon = 0;
            GameCanvas.health = 100;
        }
        // The old level arrays are dropped and collected before the tile sheet and the new arrays
        // are allocated.
        levelBytes = null;
        GameCanvas.tileFlags = null;
        System.gc();
        int tileSet = 0;
        // The level file is opened twice: first only its tile set byte is read, so the tile sheet
        // loads before the level arrays are allocated.
        final DataInputStream open = openResourceStream(new StringBuffer().append("/").append(GameCanvas.levelNumber).toString());
        try {
            tileSet = open.read();
        }
        catch (Exception ex) {}
        System.gc();
        loadLevelTiles(tileSet);
        try {
            final DataInputStream open2 = openResourceStream(new StringBuffer().append("/").append(GameCanvas.levelNumber).toString());
            open2.read();
            System.gc();
            // Level file: tile set, width, rows, tile ids, player start, entity list with
            // difficulty masks, enemy data, and the map cell index.
            GameCanvas.levelWidth = open2.readShort();
            GameCanvas.levelRowStride = GameCanvas.levelWidth << 1;
            GameCanvas.levelRows = open2.readShort();
            final int cellCount = GameCanvas.levelWidth * GameCanvas.levelRows;
            GameCanvas.levelBytes = new byte[cellCount + GameCanvas.levelWidth];
            for (int i = 0; i < cellCount; ++i) {
                GameCanvas.levelBytes[i] = open2.readByte();
            }
            GameCanvas.levelPixelWidth = GameCanvas.levelWidth << 4;
            GameCanvas.levelMaxX = GameCanvas.levelPixelWidth - 16 - 1;
            GameCanvas.levelPixelHeight = GameCanvas.levelRows << 4;
            GameCanvas.cameraMaxX = GameCanvas.levelPixelWidth - 176 - 1;
            GameCanvas.cameraMaxY = GameCanvas.levelPixelHeight - 170 - 1;
            // The start x also becomes lastPlayerX so the camera sees no movement on the first
            // frame.
            setPlayerX(GameCanvas.lastPlayerX = open2.readShort());
            setPlayerY(open2.readShort());
            GameCanvas.playerVelX = 0;
            GameCanvas.playerSubVel = 0;
            // The player starts facing the level centre: left when placed in the right half.
            GameCanvas.playerFacingLeft = (GameCanvas.playerX << 1 > GameCanvas.levelPixelWidth);
            GameCanvas.playerState = 0;
            GameCanvas.walkFrames = 0;
            GameCanvas.cameraX = GameCanvas.playerX - 88;
            GameCanvas.attackFrames = -1;
            GameCanvas.reloadTimer = 0;
            GameCanvas.grappleState = 0;
            // Entity x values are stored divided by 8 and y as full shorts.
            GameCanvas.enemyCount = open2.readUnsignedByte();
            GameCanvas.enemyTypes = readBytes(open2, GameCanvas.enemyCount);
            GameCanvas.enemyX = readShiftedBytes(open2, GameCanvas.enemyCount, 3);
            GameCanvas.enemyY = readShorts(open2, GameCanvas.enemyCount);
            final int difficultyMask = 1 << GameCanvas.difficulty;
            GameCanvas.coinsLeft = 0;
            GameCanvas.spawnerLevel = false;
            for (int j = 0; j < GameCanvas.enemyCount; ++j) {
                // Each entity carries a bit per difficulty; an entity without the current bit is
                // removed (type 0). Coins (type 19) are counted and a type 24 entity marks a
                // spawner level.
                if ((open2.readUnsignedByte() & difficultyMask) == 0x0) {
                    GameCanvas.enemyTypes[j] = 0;
                }
                else {
                    switch (GameCanvas.enemyTypes[j]) {
                        case 19: {
                            ++GameCanvas.coinsLeft;
                            break;
                        }
                        case 24: {
                            GameCanvas.spawnerLevel = true;
                            break;
                        }
                    }
                }
            }
            GameCanvas.platformCount = open2.readUnsignedByte();
            // Chase and patrol bounds use the same 8-pixel units as entity x.
            GameCanvas.platformMinX = readShiftedBytes(open2, GameCanvas.platformCount, 3);
            GameCanvas.platformMaxX = readShiftedBytes(open2, GameCanvas.platformCount, 3);
            GameCanvas.platformLeft = readShiftedBytes(open2, GameCanvas.platformCount, 3);
            GameCanvas.platformRight = readShiftedBytes(open2, GameCanvas.platformCount, 3);
            GameCanvas.enemyTargetIndex = readShorts(open2, GameCanvas.platformCount);
            GameCanvas.enemyFacingLeft = new boolean[GameCanvas.platformCount];
            GameCanvas.enemyState = new byte[GameCanvas.platformCount];
            GameCanvas.enemyCooldown = new byte[GameCanvas.platformCount];
            GameCanvas.enemyHealth = new byte[GameCanvas.platformCount];
            GameCanvas.enemyRecoil = new byte[GameCanvas.platformCount];
            GameCanvas.enemyPatrolTarget = new short[GameCanvas.platformCount];
            for (int k = 0; k < GameCanvas.platformCount; ++k) {
                final int kind = GameCanvas.enemyTypes[k] - 50;
                if (kind >= 0) {
                    // Enemies start with the health for their kind from table 66; other entities
                    // below platformCount keep 0.
                    GameCanvas.enemyHealth[k] = (byte)lookupAnimFrame(66, kind);
                }
                initEnemy(k);
            }
            GameCanvas.mapCols = open2.readShort();
            GameCanvas.mapMaxCol = GameCanvas.mapCols - 1;
            GameCanvas.mapRows = open2.readShort();
            GameCanvas.mapMaxRow = GameCanvas.mapRows - 1;
            // One more start offset than cells, so the last cell's range has an end.
            GameCanvas.mapCellStart = readShorts(open2, GameCanvas.mapCols * GameCanvas.mapRows + 1);
            GameCanvas.mapCellEntities = readShiftedBytes(open2, open2.readShort(), 0);
            System.gc();
            GameCanvas.tileTypes = new byte[cellCount];
            for (int l = 0; l < cellCount; ++l) {
                GameCanvas.tileTypes[l] = GameCanvas.tileTypeMap[GameCanvas.levelBytes[l]];
            }
            // low bits: free run length to the left of each cell, capped at 31
            GameCanvas.tileFlags = new byte[cellCount];
            // The first column is skipped and keeps 0; a wall sets the run to -1, so the next cell
            // counts 0. For types x, 0, 0, 5, 0 the runs are 0, 1, 2, 0, 0.
            int cell = 0;
            for (int row = 0; row < GameCanvas.levelRows; ++row) {
                int run = 0;
                ++cell;
                for (int column = 1; column < GameCanvas.levelWidth; ++column) {
                    if (GameCanvas.tileTypes[cell] != 5) {
                        GameCanvas.tileFlags[cell] = (byte)(run = Math.min(run + 1, 31));
                    }
                    else {
                        run = -1;
                    }
                    ++cell;
                }
            }
            // bit 0x40: cell is a wall or borders one
            cell = 0;
            // The first and last column of every row always get the wall bit; inner cells get it
            // when they are a wall or a non-solid cell beside one.
            for (int row = 0; row < GameCanvas.levelRows; ++row) {
                GameCanvas.tileFlags[cell++] |= 0x40;
                for (int column = 1; column < GameCanvas.levelWidth - 1; ++column) {
                    int wallFlag = 0;
                    if (GameCanvas.tileTypes[cell] == 5 || (GameCanvas.tileTypes[cell] < 5 && (GameCanvas.tileTypes[cell - 1] == 5 || GameCanvas.tileTypes[cell + 1] == 5))) {
                        wallFlag = 64;
                    }
                    GameCanvas.tileFlags[cell++] |= wallFlag;
                }
                GameCanvas.tileFlags[cell++] |= 0x40;
            }
            GameCanvas.projectileCount = 0;
            // Spawn kinds come in pairs from table 72, two per tile set and six per difficulty:
            // difficulty 1 with tile set 2 uses entries 10 and 11.
            GameCanvas.spawnSeed = GameCanvas.difficulty * 6 + GameCanvas.loadedTileSet * 2;
            // A spawner produces 10 enemies before it waits for the last to die.
            GameCanvas.spawnCooldown = 10;
            GameCanvas.spawnToggle = 0;
            GameCanvas.spawnDelay = 0;
            GameCanvas.hudDirty = true;
            GameCanvas.redrawAll = true;
        }
        catch (Exception ex2) {}
        // A fresh level is saved at once as a start-of-level checkpoint, and the wait screen stays
        // up for 1.5 seconds.
        if (GameCanvas.pendingCommand != 1007) {
            saveGame(true);
            waitFrames(1500);
        }
    }

    /**
     * Types 50 and 51 belong to their linked entity: they face left when it is type 20 or 7, and
     * stand 10 pixels above a type 13. Other enemies face a random way, and a type 59 trap also
     * picks its first patrol point.
     */
    private static final void initEnemy(final int enemy) {
        final byte type;
        if ((type = GameCanvas.enemyTypes[enemy]) == 50 || type == 51) {
            final short target;
            final byte targetType = GameCanvas.enemyTypes[target = GameCanvas.enemyTargetIndex[enemy]];
            GameCanvas.enemyFacingLeft[enemy] = (targetType == 20 || targetType == 7);
            if (targetType == 13) {
                GameCanvas.enemyY[enemy] = (short)(GameCanvas.enemyY[target] - 10);
            }
        }
        else {
            GameCanvas.enemyFacingLeft[enemy] = (randomMask(1) == 0);
            if (type == 59) {
                pickEnemyTarget(enemy);
            }
        }
    }

    /**
     * Loads a tile sheet and its tables only when the tile set changes. The w file holds one table
     * set per tile set in order, so the loop reads through every set up to the wanted one and
     * keeps the last.
     */
    private static final void loadLevelTiles(final int tileSet) {
        if (GameCanvas.loadedTileSet == tileSet) {
            return;
        }
        GameCanvas.loadedTileSet = tileSet;
        GameCanvas.tileSheet = null;
        System.gc();
        GameCanvas.tileSheet = loadImage(new StringBuffer().append("/t").append(tileSet).append(".png").toString());
        final DataInputStream open = openResourceStream("/w");
        for (int i = 0; i <= GameCanvas.loadedTileSet; ++i) {
            try {
                GameCanvas.tileCount = open.readByte();
                GameCanvas.tileSheetX = readBytes(open, GameCanvas.tileCount);
                GameCanvas.tileSheetY = readBytes(open, GameCanvas.tileCount);
                GameCanvas.tileTypeMap = readBytes(open, GameCanvas.tileCount);
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Adds a shot or effect at the end of the pool. Shots start offset pixels ahead of x and
     * expire 110 pixels from x; a leftward kind 4 is stored as kind 5 with the left flag cleared.
     * Effects last as many frames as animation 54 - kind minus one, except -3, which lasts 15.
     */
    private static final void spawnProjectile(int kind, final int x, final int y, final int offset, boolean leftward) {
        GameCanvas.projectileY[GameCanvas.projectileCount] = (GameCanvas.projectileStartY[GameCanvas.projectileCount] = (short)y);
        if (kind > 0) {
            GameCanvas.projectileX[GameCanvas.projectileCount] = (GameCanvas.projectileStartX[GameCanvas.projectileCount] = (short)(leftward ? (x - offset) : (x + offset)));
            GameCanvas.projectileLife[GameCanvas.projectileCount] = (short)(leftward ? (x - 110) : (x + 110));
            if (kind == 4 && leftward) {
                kind = 5;
                leftward = false;
            }
            GameCanvas.projectileLeft[GameCanvas.projectileCount] = leftward;
        }
        else {
            GameCanvas.projectileX[GameCanvas.projectileCount] = (short)x;
            GameCanvas.projectileLeft[GameCanvas.projectileCount] = false;
            GameCanvas.projectileLife[GameCanvas.projectileCount] = (kind == -3) ? (short)15 : (short)(GameCanvas.animLengths[54 - kind] - 1);
        }
        GameCanvas.projectileKind[GameCanvas.projectileCount++] = (byte)kind;
    }

    /**
     * Explosion: a -1 effect, damage to everything within 22 pixels either side on this line
     * (player included), and sound 5; a negative damage value is applied by its size.
     */
    private static final void hitEffect(final int x, final int y, final int damage) {
        spawnProjectile(-1, x, y, 0, false);
        hitAreaDamage(x - 22, x + 22, y, Math.abs(damage));
        playSound(5);
    }

    /**
     * Solid test for a pixel. When platforms is set, the upper half of type 4 and the part from 6
     * down in type 3 also count. Otherwise only types 5 and up are solid, at or below their
     * surface in that column: in type 6 column 0 the surface is 15, so y offset 10 is open.
     */
    private static final boolean isSolid(final int x, int y, final boolean platforms) {
        final byte type = GameCanvas.tileTypes[(y >> 4) * GameCanvas.levelWidth + (x >> 4)];
        if (platforms) {
            final int inTile = y & 0xF;
            if (type == 4 && inTile < 8) {
                return true;
            }
            if (type == 3 && inTile >= 6) {
                return true;
            }
        }
        return type >= 5 && GameCanvas.tileSlopes[type][x & 0xF] <= (y & 0xF);
    }

    /**
     * Scans the player's column from the top row down and returns the first surface of a type at
     * or above minType that lies between top and bottom, or -1. With top 90 and bottom 100 and a
     * wall tile in row 6, the surface 96 is returned.
     */
    private static final int findSolidY(final int minType, final int top, final int bottom) {
        final int column = GameCanvas.playerX & 0xF;
        int cell = (top >> 4) * GameCanvas.levelWidth + GameCanvas.playerTileX;
        for (int lastRow = bottom >> 4, row = top >> 4; row <= lastRow; ++row, cell += GameCanvas.levelWidth) {
            final byte type = GameCanvas.tileTypes[cell];
            if (type >= minType) {
                final int surface = (row << 4) + GameCanvas.tileSlopes[type][column];
                if (surface >= top && surface <= bottom) {
                    return surface;
                }
            }
        }
        return -1;
    }

    /**
     * Keeps playerTileX and playerTileIndex in step with playerX, using the current tile row.
     */
    private static final void setPlayerX(final int playerX) {
        final int rowStart = GameCanvas.playerTileY * GameCanvas.levelWidth;
        GameCanvas.playerX = playerX;
        GameCanvas.playerTileIndex = rowStart + (GameCanvas.playerTileX = (playerX >> 4));
    }

    private static final void setPlayerY(final int playerY) {
        GameCanvas.playerY = playerY;
        GameCanvas.playerTileIndex = (GameCanvas.playerTileY = (playerY >> 4)) * GameCanvas.levelWidth + GameCanvas.playerTileX;
    }

    /**
     * Checks the two cells at head height in the column of x: for a standing player the two rows
     * above the foot row, otherwise the foot row and the row above it.
     */
    private static final boolean isWallAt(final int x) {
        int cell = GameCanvas.playerTileY * GameCanvas.levelWidth + (x >> 4);
        if (GameCanvas.playerState == 0) {
            cell -= GameCanvas.levelWidth;
        }
        return GameCanvas.tileTypes[cell] == 5 || GameCanvas.tileTypes[cell - GameCanvas.levelWidth] == 5;
    }

    /**
     * Moves the player horizontally and then fits the feet to the ground; returns 1 when no ground
     * is found and the caller starts a fall, otherwise 0.
     */
    private static final int movePlayerX(final int dx) {
        int targetX = GameCanvas.playerX + dx;
        // A living enemy within 30 pixels vertically stops the move 16 pixels from it and is
        // alerted; an enemy already within 16 pixels does not block, so the player can step away.
        for (int i = GameCanvas.cellFirst; i < GameCanvas.cellEnd; ++i) {
            final short entity = GameCanvas.mapCellEntities[i];
            if (GameCanvas.enemyTypes[entity] - 50 >= 0 && GameCanvas.enemyHealth[entity] > 0 && Math.abs(GameCanvas.playerY - GameCanvas.enemyY[entity]) < 30 && Math.abs(GameCanvas.playerX - GameCanvas.enemyX[entity]) >= 16 && Math.abs(GameCanvas.enemyX[entity] - targetX) < 16) {
                alertEnemy(entity);
                targetX = GameCanvas.enemyX[entity] + ((dx < 0) ? 16 : -16);
            }
        }
        setPlayerX(targetX);
        if (GameCanvas.playerState != 1) {
            // The probe is 8 pixels ahead of the centre. Moving left into a wall at x 80 to 95
            // with probe 90 puts the centre at ((90 + 16) & ~15) + 8 = 104; moving right with
            // probe 162 puts it at ((162 - 16) | 15) - 8 = 151.
            if (dx < 0) {
                targetX -= 8;
                if (isWallAt(targetX)) {
                    setPlayerX((targetX + 16 & ~0xF) + 8);
                }
                else if (GameCanvas.playerX < 16) {
                    setPlayerX(16);
                }
            }
            else {
                targetX += 8;
                if (isWallAt(targetX)) {
                    setPlayerX((targetX - 16 | 0xF) - 8);
                }
                if (GameCanvas.playerX > GameCanvas.levelMaxX) {
                    setPlayerX(GameCanvas.levelMaxX);
                }
            }
        }
        else if ((GameCanvas.tileFlags[GameCanvas.playerTileIndex - GameCanvas.levelWidth] & 0x40) != 0x0) {
            if (dx < 0) {
                setPlayerX(GameCanvas.playerX + 16 & ~0xF);
            }
            else {
                setPlayerX(GameCanvas.playerX - 16 | 0xF);
            }
        }
        // Ground is looked for from 6 pixels above the feet down to the distance moved, so slopes
        // can be walked. On the ground platform types from 3 count; in the air only solid types
        // from 5 do.
        final int solidY = findSolidY((GameCanvas.playerState <= 1) ? 3 : 5, GameCanvas.playerY - 6, GameCanvas.playerY + Math.abs(dx));
        if (solidY < 0) {
            return 1;
        }
        setPlayerY(solidY);
        return 0;
    }

    /**
     * Moving up, a ceiling two rows above, or y under 32, snaps the feet down to the next tile
     * boundary and stops the rise: y 40 becomes 48. Moving down, the first surface crossed ends
     * the fall; a type 2 cell in the row above the landing cell costs 30 health.
     */
    private static final void movePlayerY(final int dy) {
        final int previousY = GameCanvas.playerY;
        setPlayerY(previousY + dy);
        if (dy <= 0) {
            if (GameCanvas.playerY < 32 || GameCanvas.tileTypes[GameCanvas.playerTileIndex - GameCanvas.levelRowStride] >= 5) {
                setPlayerY(GameCanvas.playerY + 16 & ~0xF);
                GameCanvas.playerSubVel = 0;
            }
        }
        else {
            final int solidY = findSolidY(3, previousY, GameCanvas.playerY);
            if (solidY >= 0) {
                setPlayerY(solidY);
                GameCanvas.playerState = 0;
                if (GameCanvas.tileTypes[GameCanvas.playerTileIndex - GameCanvas.levelWidth] == 2) {
                    damagePlayer(30);
                    playSound(11);
                }
            }
        }
    }

    /**
     * Starts an animation-driven action; attackFrames counts down from its last frame.
     * activeWeapon is cleared, and tryFire sets it again after this call when the action fires a
     * shot.
     */
    private static final void setPlayerAction(final int playerAction) {
        GameCanvas.playerAction = playerAction;
        GameCanvas.attackFrames = GameCanvas.animLengths[playerAction] - 1;
        GameCanvas.activeWeapon = -1;
    }

    /**
     * Touch test for pickups: within 12 pixels horizontally, and the player's feet from 8 above to
     * 16 below the entity's y.
     */
    private static final boolean nearPlayer(final int entity) {
        final int dy;
        return Math.abs(GameCanvas.playerX - GameCanvas.enemyX[entity]) < 12 && (dy = GameCanvas.playerY - GameCanvas.enemyY[entity]) >= -8 && dy <= 16;
    }

    /**
     * Counts the current animation down and returns to state 0 once it has run past frame 0.
     */
    private static final void tickEnemyTimer(final int kind, final int enemy) {
        if (--GameCanvas.enemyCooldown[enemy] < 0) {
            setEnemyState(kind, enemy, 0);
        }
    }

    /**
     * The cooldown starts at the animation's last frame and doubles as the frame drawWorld shows,
     * so states play their frames in reverse index order.
     */
    private static final void setEnemyState(final int kind, final int enemy, final int state) {
        GameCanvas.enemyState[enemy] = (byte)state;
        GameCanvas.enemyCooldown[enemy] = (byte)(GameCanvas.animLengths[GameCanvas.enemyAnimStart[kind] + state] - 1);
    }

    /**
     * A kill sets the death state, scores the value from table 69 and sets recoil 40, which then
     * times the corpse. Kind 7 also explodes, kind 9 switches to state 1 instead of turning, and
     * other survivors turn to face the player.
     */
    private static final void damageEnemy(final int enemy, final int damage) {
        final int kind = GameCanvas.enemyTypes[enemy] - 50;
        final byte remaining = GameCanvas.enemyHealth[enemy] -= damage;
        alertEnemy(enemy);
        if (remaining <= 0) {
            if (kind == 7) {
                hitEffect(GameCanvas.enemyX[enemy], GameCanvas.enemyY[enemy], 0);
            }
            setEnemyState(kind, enemy, 3);
            addScore(lookupAnimFrame(69, kind));
            GameCanvas.enemyRecoil[enemy] = 40;
        }
        else if (kind == 9) {
            if (GameCanvas.enemyState[enemy] == 0) {
                playSound(9);
            }
            GameCanvas.enemyState[enemy] = 1;
        }
        else {
            GameCanvas.enemyFacingLeft[enemy] = (GameCanvas.playerX < GameCanvas.enemyX[enemy]);
        }
    }

    /**
     * On difficulty 0, hits of 15 or more lose a third: 30 becomes 20. Reaching 0 starts the death
     * action 8, which ends the game when its animation finishes.
     */
    private static final void damagePlayer(int damage) {
        if (GameCanvas.invincible) {
            return;
        }
        if (GameCanvas.health <= 0) {
            return;
        }
        if (GameCanvas.difficulty == 0 && damage >= 15) {
            damage = damage * 2 / 3;
        }
        if ((GameCanvas.health -= damage) <= 0) {
            GameCanvas.health = 0;
            setPlayerAction(8);
        }
        GameCanvas.hudDirty = true;
    }

    /**
     * Points double per difficulty step: one coin scores 1, 2 or 4.
     */
    private static final void addScore(final int points) {
        GameCanvas.score += points << GameCanvas.difficulty;
        GameCanvas.hudDirty = true;
    }

    /**
     * When checkFacing is set, a player behind the enemy is not seen. The feet plus 16 must lie 0
     * to 35 below the enemy's y. Type 57 sees anyone inside its chase bounds; other enemies more
     * than 100 pixels away and off-screen see nothing.
     */
    private static final boolean enemySeesPlayer(final int enemy, final boolean checkFacing) {
        if (checkFacing && GameCanvas.playerX < GameCanvas.enemyX[enemy] ^ GameCanvas.enemyFacingLeft[enemy]) {
            return false;
        }
        final int dy = GameCanvas.playerY + 16 - GameCanvas.enemyY[enemy];
        if (dy >= 0 && dy <= 35) {
            final short x = GameCanvas.enemyX[enemy];
            if (GameCanvas.enemyTypes[enemy] == 57) {
                if (GameCanvas.playerX >= GameCanvas.platformMinX[enemy] && GameCanvas.playerX <= GameCanvas.platformMaxX[enemy]) {
                    return true;
                }
            }
            else if (Math.abs(x - GameCanvas.playerX) > GameCanvas.enemyRange && (x < GameCanvas.cameraX || x > GameCanvas.cameraX + 176)) {
                return false;
            }
            // line of sight: the free run along the row must span the gap
            final int tileX = x >> 4;
            final int row = (GameCanvas.enemyY[enemy] >> 4) - 1;
            if (tileX < GameCanvas.playerTileX) {
                return (GameCanvas.tileFlags[row * GameCanvas.levelWidth + GameCanvas.playerTileX] & 0x1F) >= GameCanvas.playerTileX - tileX;
            }
            return (GameCanvas.tileFlags[row * GameCanvas.levelWidth + tileX] & 0x1F) >= tileX - GameCanvas.playerTileX;
        }
        return false;
    }

    /**
     * Alerts an enemy for 40 ticks. Type 58 plays a sound only when it was calm. A dormant type 50
     * wakes and changes its linked entity: types 6 and 7 become 1 and set the enemy free as type
     * 52, type 8 becomes 10 or 9, and other types go up by one.
     */
    private static final void alertEnemy(final int enemy) {
        final byte type = GameCanvas.enemyTypes[enemy];
        if (type == 59) {
            return;
        }
        if (type == 58 && GameCanvas.enemyPatrolTarget[enemy] == 0) {
            playSound(4);
        }
        GameCanvas.enemyPatrolTarget[enemy] = 40;
        if (type != 50) {
            return;
        }
        final short target = GameCanvas.enemyTargetIndex[enemy];
        boolean released = false;
        switch (GameCanvas.enemyTypes[target]) {
            case 6:
            case 7: {
                GameCanvas.enemyTypes[target] = 1;
                released = true;
                break;
            }
            case 8: {
                GameCanvas.enemyTypes[target] = (byte)((!GameCanvas.enemyFlip && GameCanvas.enemyHealth[enemy] <= 0) ? 10 : 9);
                break;
            }
            default: {
                ++GameCanvas.enemyTypes[target];
                break;
            }
        }
        GameCanvas.enemyTypes[enemy] = (byte)(released ? 52 : 51);
        if (released) {
            GameCanvas.enemyTargetIndex[enemy] = 0;
        }
        GameCanvas.enemyRecoil[enemy] = 9;
        GameCanvas.enemyY[enemy] = GameCanvas.enemyY[target];
    }

    /**
     * One tick of a normal enemy: death timing, noticing the player, choosing and running an
     * attack, then walking to patrol or chase.
     */
    private static final void updateEnemy(final int enemy) {
        final byte state = GameCanvas.enemyState[enemy];
        // A finished death animation stays on screen until recoil counts down to 0, then the
        // entity is removed.
        if (state == 3 && GameCanvas.enemyCooldown[enemy] == 0) {
            if (--GameCanvas.enemyRecoil[enemy] == 0) {
                GameCanvas.enemyTypes[enemy] = 0;
            }
            return;
        }
        final int kind = GameCanvas.enemyTypes[enemy] - 50;
        boolean chasing = false;
        final short x = GameCanvas.enemyX[enemy];
        // Kind 7 never calms down and always faces the player.
        if (kind == 7) {
            GameCanvas.enemyPatrolTarget[enemy] = 10;
            GameCanvas.enemyFacingLeft[enemy] = (GameCanvas.playerX < x);
        }
        final boolean onPlatform = x > GameCanvas.platformMinX[enemy] && x < GameCanvas.platformMaxX[enemy];
        // An alerted enemy stays alerted while it sees the player, but the timer only refreshes
        // while it stands inside its chase bounds; a calm enemy inside them is alerted when it
        // sees the player in front.
        if (GameCanvas.enemyPatrolTarget[enemy] != 0 && GameCanvas.enemyHealth[enemy] > 0) {
            --GameCanvas.enemyPatrolTarget[enemy];
            if (enemySeesPlayer(enemy, !onPlatform)) {
                if (onPlatform) {
                    GameCanvas.enemyPatrolTarget[enemy] = 40;
                    GameCanvas.enemyFacingLeft[enemy] = (GameCanvas.playerX < GameCanvas.enemyX[enemy]);
                }
                chasing = true;
            }
        }
        else if (onPlatform && enemySeesPlayer(enemy, true)) {
            alertEnemy(enemy);
        }
        final short left = chasing ? GameCanvas.platformMinX[enemy] : GameCanvas.platformLeft[enemy];
        final short right = chasing ? GameCanvas.platformMaxX[enemy] : GameCanvas.platformRight[enemy];
        int attack = 0;
        if (chasing) {
            // Table 67 gives the attack type for the kind; type 3 picks melee (2) against a low
            // player within 16 pixels of the chase bounds when recoil has run out, and a shot (1)
            // otherwise.
            attack = lookupAnimFrame(67, kind);
            if (attack == 3) {
                attack = (GameCanvas.playerState == 1 && GameCanvas.playerX > left - 16 && GameCanvas.playerX < right + 16 && GameCanvas.enemyRecoil[enemy] == 0) ? 2 : 1;
            }
        }
        // Recoil blocks new attacks; otherwise a ranged attack starts at any distance and melee
        // starts within 22 pixels, and the time until the next attack comes from table 63.
        if (GameCanvas.enemyRecoil[enemy] > 0) {
            --GameCanvas.enemyRecoil[enemy];
        }
        else if (chasing && (attack == 1 || Math.abs(x - GameCanvas.playerX) <= 22)) {
            setEnemyState(kind, enemy, attack);
            if (attack == 1) {
                playSound(lookupAnimFrame(71, kind));
            }
            GameCanvas.enemyRecoil[enemy] = (byte)lookupAnimFrame(63, kind);
            return;
        }
        // A running attack or death acts on one chosen frame: a shot leaves at the frame from
        // table 62, and kind 5 lobs it over the distance to the player with a minimum of 48. A
        // melee hit lands on frame 1 if the player is in front within 22 pixels, and a dying kind
        // 7 releases its linked entity as a type 53 enemy on frame 1.
        if (state != 0) {
            if (state == 1 && GameCanvas.enemyCooldown[enemy] == (byte)lookupAnimFrame(62, kind)) {
                spawnProjectile(lookupAnimFrame(70, kind), x, GameCanvas.enemyY[enemy] - lookupAnimFrame(65, kind), lookupAnimFrame(64, kind), GameCanvas.enemyFacingLeft[enemy]);
                if (kind == 5) {
                    GameCanvas.projectileLife[GameCanvas.projectileCount - 1] = (short)Math.max(Math.abs(x - GameCanvas.playerX), 48);
                }
            }
            else if (state == 2 && GameCanvas.enemyCooldown[enemy] == 1) {
                if (GameCanvas.enemyFacingLeft[enemy] ^ GameCanvas.playerX > x && Math.abs(x - GameCanvas.playerX) <= 22) {
                    damagePlayer(lookupAnimFrame(68, kind));
                    playSound(10);
                }
            }
            else if (state == 3 && kind == 7 && GameCanvas.enemyCooldown[enemy] == 1) {
                final short spawned = GameCanvas.enemyTargetIndex[enemy];
                GameCanvas.enemyTypes[spawned] = 53;
                GameCanvas.enemyHealth[spawned] = (byte)lookupAnimFrame(66, 3);
                GameCanvas.enemyX[spawned] += (GameCanvas.enemyFacingLeft[spawned] = GameCanvas.enemyFacingLeft[enemy]) ? 20 : -20;
                alertEnemy(spawned);
                GameCanvas.enemyRecoil[spawned] = 9;
            }
            tickEnemyTimer(kind, enemy);
            return;
        }
        // Kind 7 does not walk.
        if (kind == 7) {
            return;
        }
        final int reach = GameCanvas.enemyReach[attack];
        // Close enough to attack, the enemy stands still; cooldown 0 makes the next tick restart
        // its walk animation.
        if (chasing && Math.abs(GameCanvas.enemyX[enemy] - GameCanvas.playerX) <= reach) {
            GameCanvas.enemyCooldown[enemy] = 0;
            return;
        }
        final boolean facing = GameCanvas.enemyFacingLeft[enemy];
        int targetX;
        // A calm kind 1 walks back to its linked entity and, within 2 pixels, becomes dormant type
        // 50 again, undoing the increment alertEnemy made.
        if (kind == 1 && GameCanvas.enemyPatrolTarget[enemy] == 0) {
            targetX = GameCanvas.enemyX[GameCanvas.enemyTargetIndex[enemy]];
            if (Math.abs(x - targetX) < 2) {
                --GameCanvas.enemyTypes[GameCanvas.enemyTargetIndex[enemy]];
                GameCanvas.enemyTypes[enemy] = 50;
                GameCanvas.enemyState[enemy] = 0;
                GameCanvas.enemyCooldown[enemy] = 0;
                initEnemy(enemy);
                return;
            }
        }
        else {
            // Chasing heads for the player; otherwise the enemy walks between the patrol bounds
            // and turns back at either end.
            targetX = chasing ? GameCanvas.playerX : x <= left ? right : x >= right ? left : facing ? left : right;
        }
        // Facing the wrong way costs one tick to turn before moving.
        if (facing ^ x > targetX) {
            GameCanvas.enemyFacingLeft[enemy] = !facing;
        }
        else {
            final int speed = kind == 8 ? 3 : 2;
            int newX;
            if (facing) {
                // Hitting a chase bound clamps the position and restarts the walk animation.
                if ((newX = x - speed) <= GameCanvas.platformMinX[enemy]) {
                    newX = GameCanvas.platformMinX[enemy];
                    GameCanvas.enemyCooldown[enemy] = 0;
                }
            }
            else if ((newX = x + speed) >= GameCanvas.platformMaxX[enemy]) {
                newX = GameCanvas.platformMaxX[enemy];
                GameCanvas.enemyCooldown[enemy] = 0;
            }
            GameCanvas.enemyX[enemy] = (short)newX;
            tickEnemyTimer(kind, enemy);
        }
    }

    /**
     * Picks a patrol point in the third of the range on the side being faced: with bounds 100 to
     * 190 and facing left, the point falls between 100 and 129.
     */
    private static final void pickEnemyTarget(final int enemy) {
        final int offset = randomBelow((GameCanvas.platformMaxX[enemy] - GameCanvas.platformMinX[enemy]) / 3);
        if (GameCanvas.enemyFacingLeft[enemy]) {
            GameCanvas.enemyPatrolTarget[enemy] = (short)(GameCanvas.platformMinX[enemy] + offset);
        }
        else {
            GameCanvas.enemyPatrolTarget[enemy] = (short)(GameCanvas.platformMaxX[enemy] - offset);
        }
    }

    /**
     * A type 59 trap shuttles at 3 pixels per tick between random points, loops its animation as
     * kind 9, and disappears once its recoil goes negative after death.
     */
    private static final void updateTrap(final int enemy) {
        if (GameCanvas.enemyHealth[enemy] <= 0) {
            if (--GameCanvas.enemyRecoil[enemy] < 0) {
                GameCanvas.enemyTypes[enemy] = 0;
            }
        }
        else if (GameCanvas.enemyFacingLeft[enemy]) {
            if (GameCanvas.enemyX[enemy] <= GameCanvas.enemyPatrolTarget[enemy]) {
                GameCanvas.enemyFacingLeft[enemy] = false;
                pickEnemyTarget(enemy);
            }
            else {
                GameCanvas.enemyX[enemy] -= 3;
            }
        }
        else if (GameCanvas.enemyX[enemy] >= GameCanvas.enemyPatrolTarget[enemy]) {
            GameCanvas.enemyFacingLeft[enemy] = true;
            pickEnemyTarget(enemy);
        }
        else {
            GameCanvas.enemyX[enemy] += 3;
        }
        if (--GameCanvas.enemyCooldown[enemy] < 0) {
            setEnemyState(9, enemy, GameCanvas.enemyState[enemy]);
        }
    }

    /**
     * A type 25 spawner is idle while coins remain. It produces spawnCooldown enemies, waits until
     * the reserved slots 0 to 2 are empty, then counts from -1 to -70 before the next level
     * starts.
     */
    private static final void spawnEnemy(final int spawner) {
        if (GameCanvas.coinsLeft != 0) {
            return;
        }
        if (GameCanvas.spawnDelay > 0) {
            --GameCanvas.spawnDelay;
        }
        if (GameCanvas.spawnCooldown < 0) {
            if (--GameCanvas.spawnCooldown < -70) {
                nextLevel(false);
            }
            return;
        }
        if (GameCanvas.spawnCooldown == 0) {
            for (int i = 0; i < 3; ++i) {
                if (GameCanvas.enemyTypes[i] != 0) {
                    return;
                }
            }
            GameCanvas.spawnCooldown = -1;
            return;
        }
        // Recoil here is the spawner's own delay between spawns; a spawn needs the player past its
        // left bound and within 30 pixels vertically.
        if (GameCanvas.enemyRecoil[spawner] == 0) {
            if (GameCanvas.playerX >= GameCanvas.platformMinX[spawner] && Math.abs(GameCanvas.playerY - GameCanvas.enemyY[spawner]) < 30 && GameCanvas.spawnCooldown > 0) {
                // the first three entity slots are reserved for spawned enemies
                int slot = 3;
                while (--slot >= 0 && GameCanvas.enemyTypes[slot] != 0) {}
                if (slot >= 0) {
                    // On tile sets other than 0, the next spawn comes after 15 ticks instead of 60
                    // when all three spawned enemies are dead.
                    boolean fastRespawn = GameCanvas.loadedTileSet != 0;
                    for (int k = 0; k < 3; ++k) {
                        if (GameCanvas.enemyHealth[k] > 0) {
                            fastRespawn = false;
                        }
                    }
                    final int kind = lookupAnimFrame(72, GameCanvas.spawnSeed + GameCanvas.spawnToggle);
                    GameCanvas.spawnToggle ^= 0x1;
                    GameCanvas.enemyTypes[slot] = (byte)(kind + 50);
                    GameCanvas.enemyX[slot] = GameCanvas.enemyX[spawner];
                    GameCanvas.enemyRecoil[slot] = 0;
                    GameCanvas.enemyPatrolTarget[slot] = 0;
                    GameCanvas.enemyState[slot] = 0;
                    GameCanvas.enemyCooldown[slot] = 0;
                    GameCanvas.enemyFacingLeft[slot] = true;
                    GameCanvas.enemyHealth[slot] = (byte)lookupAnimFrame(66, kind);
                    alertEnemy(slot);
                    GameCanvas.spawnDelay = 7;
                    GameCanvas.enemyRecoil[spawner] = (byte)(fastRespawn ? 15 : 60);
                    --GameCanvas.spawnCooldown;
                }
            }
        }
        else {
            --GameCanvas.enemyRecoil[spawner];
        }
    }

    /**
     * Damages every live enemy in the current map cell whose x lies in the range and whose body,
     * from its y up 33 pixels, covers y; the player is hit on the same terms with a 30-pixel body.
     * Errors for single entities are skipped.
     */
    private static final void hitAreaDamage(final int left, final int right, final int y, final int damage) {
        for (int i = GameCanvas.cellFirst; i < GameCanvas.cellEnd; ++i) {
            final short entity = GameCanvas.mapCellEntities[i];
            try {
                final byte type = GameCanvas.enemyTypes[entity];
                if (type == 0) {
                    continue;
                }
                if (GameCanvas.enemyX[entity] >= left && GameCanvas.enemyX[entity] <= right && y <= GameCanvas.enemyY[entity] && y >= GameCanvas.enemyY[entity] - 33 && type >= 50 && GameCanvas.enemyHealth[entity] > 0) {
                    damageEnemy(entity, damage);
                }
            }
            catch (Exception ex) {}
        }
        if (GameCanvas.playerX >= left && GameCanvas.playerX <= right && y <= GameCanvas.playerY && y >= GameCanvas.playerY - 30 && damage != 0) {
            playSound(11);
            damagePlayer(damage);
        }
    }

    /**
     * Adds ammunition, capped at the maximum (weapon 1 at 28 plus 5 gives 30). A full pickup stays
     * unless it unlocks a weapon not yet unlocked; unlocking also selects the weapon when no
     * attack is running.
     */
    private static final void tryPickUp(final int entity, final int weapon, final int amount, final boolean unlocks) {
        if (!nearPlayer(entity)) {
            return;
        }
        final short current;
        final short maximum;
        if ((current = GameCanvas.ammo[weapon]) >= (maximum = GameCanvas.maxAmmo[weapon]) && (GameCanvas.ammoReady[weapon] || !unlocks)) {
            return;
        }
        GameCanvas.ammo[weapon] = (short)Math.min(maximum, current + amount);
        if (unlocks && !GameCanvas.ammoReady[weapon]) {
            if (GameCanvas.attackFrames < 0) {
                GameCanvas.selectedWeapon = weapon;
            }
            GameCanvas.ammoReady[weapon] = true;
        }
        GameCanvas.enemyTypes[entity] = 0;
        GameCanvas.hudDirty = true;
        playSound(6);
    }

    /**
     * The height range in which enemy shots hit the player; smaller in the low stance.
     */
    private static final int attackReach() {
        return (GameCanvas.playerState != 1) ? 30 : 15;
    }

    /**
     * Entries of animFrames below 50 also serve as the sprite group for each entity type in
     * drawWorld, so this writes the current frame of an animation into the slot of the type it
     * animates.
     */
    private static final void setAnimFrame(final int slot, final int anim) {
        GameCanvas.animFrames[slot] = (short)lookupAnimFrame(anim, GameCanvas.frameTick % GameCanvas.animLengths[anim]);
    }

    /**
     * Fires on action 8 when the weapon has ammunition, reload is over and the player is alive. In
     * the low stance it only sets shotFired, which makes the player stand on the next tick. Weapon
     * 0 never uses up ammunition, weapon 2 starts the grapple, and the others start an attack
     * action.
     */
    private static final boolean tryFire() {
        if ((GameCanvas.keyState & 0x100) != 0x0 && GameCanvas.ammo[GameCanvas.selectedWeapon] != 0 && GameCanvas.reloadTimer <= 0 && GameCanvas.health > 0) {
            if (GameCanvas.playerState == 1) {
                return GameCanvas.shotFired = true;
            }
            playSound(1 + GameCanvas.selectedWeapon);
            GameCanvas.walkFrames = 0;
            int weapon = GameCanvas.selectedWeapon;
            if (GameCanvas.selectedWeapon != 0) {
                --GameCanvas.ammo[GameCanvas.selectedWeapon];
            }
            GameCanvas.hudDirty = true;
            if (weapon == 2) {
                GameCanvas.grappleState = 1;
            }
            else {
                // the basic weapon alternates between two attack animations
                if (weapon == 0 && (GameCanvas.secondAttack = !GameCanvas.secondAttack)) {
                    weapon = 2;
                }
                setPlayerAction(9 + weapon);
                GameCanvas.activeWeapon = weapon;
                GameCanvas.reloadTimer = GameCanvas.reloadFrames[weapon];
            }
            return true;
        }
        return false;
    }

    /**
     * Past level 14 the game is complete. Finishing a stage that is a multiple of 5 shows the
     * episode screen, except when cheating; a normal finish also plays sound 7 and blocks the
     * frame for 700 ms.
     */
    private static void nextLevel(final boolean cheat) {
        ++GameCanvas.levelNumber;
        if (GameCanvas.levelNumber > 14) {
            GameCanvas.pendingScreen = 122;
            return;
        }
        GameCanvas.pendingScreen = (GameCanvas.levelNumber % 5 == 0 && !cheat) ? 121 : 1003;
        if (!cheat) {
            playSound(7);
            try {
                Thread.sleep(700L);
            }
            catch (Exception ex) {}
        }
    }

    /**
     * One game tick, at most every 60 ms: shared animations, entities in the camera's map cell,
     * shots and effects, floor damage, then player attack, grapple, jump, fall or walk.
     */
    public static final void updateGame() {
        if (GameCanvas.paused) {
            return;
        }
        waitFrames(60);
        ++GameCanvas.frameTick;
        // Shared frames for animated entity graphics are rewritten each tick, so every entity of a
        // type shares one phase.
        GameCanvas.animFrames[GameCanvas.animBase + 6] = (GameCanvas.animFrames[GameCanvas.animBase + 2] = (short)((GameCanvas.frameTick & 0x2) == 0x0 ? 69 : 70));
        final int phase = (GameCanvas.frameTick >> 1 & 0x7);
        GameCanvas.animFrames[GameCanvas.animBase + 4] = (short)(118 + phase);
        GameCanvas.animFrames[GameCanvas.animBase + 5] = (short)(125 - phase);
        // Holding down after looking down lowers the view by 4 pixels per tick to a lag of 64;
        // otherwise it rises back to 129.
        GameCanvas.cameraLag = ((GameCanvas.lookDown && (GameCanvas.keyState & 0x40) != 0x0) ? Math.max(GameCanvas.cameraLag - 4, 64) : Math.min(GameCanvas.cameraLag + 4, 129));
        setAnimFrame(17, 47);
        setAnimFrame(13, 49);
        setAnimFrame(15, 48);
        setAnimFrame(20, 50);
        setAnimFrame(7, 52);
        setAnimFrame(6, 53);
        setAnimFrame(9, 51);
        GameCanvas.enemyFlip = ((GameCanvas.frameTick & 0x20) != 0x0);
        GameCanvas.animFrames[8] = (short)(GameCanvas.enemyFlip ? (GameCanvas.animFrames[9] - 4) : 137);
        // Entity type 24 shows a different frame while coins remain, while the level-end countdown
        // runs, or right after a spawn.
        GameCanvas.animFrames[24] = (short)((GameCanvas.coinsLeft != 0) ? 60 : ((GameCanvas.spawnCooldown < 0) ? ((GameCanvas.loadedTileSet == 2) ? 88 : 60) : ((GameCanvas.spawnDelay == 0) ? 86 : 87)));
        // Only entities listed for the 128-pixel map cell under the camera's top-left corner are
        // updated, hit and drawn this tick.
        final int cellColumn = Math.max(0, Math.min(GameCanvas.cameraX >> 7, GameCanvas.mapMaxCol));
        GameCanvas.mapCellIndex = Math.max(0, Math.min(GameCanvas.cameraY >> 7, GameCanvas.mapMaxRow)) * GameCanvas.mapCols + cellColumn;
        GameCanvas.cellFirst = GameCanvas.mapCellStart[GameCanvas.mapCellIndex];
        GameCanvas.cellEnd = GameCanvas.mapCellStart[GameCanvas.mapCellIndex + 1];
        GameCanvas.showBanner = false;
        for (int i = GameCanvas.cellFirst; i < GameCanvas.cellEnd; ++i) {
            final short entity = GameCanvas.mapCellEntities[i];
            final byte type = GameCanvas.enemyTypes[entity];
            switch (type) {
                case 1: {
                    tryPickUp(entity, 1, 5, false);
                    break;
                }
                case 3: {
                    if (GameCanvas.health < 100 && nearPlayer(entity)) {
                        GameCanvas.health = Math.min(GameCanvas.health + 25, 100);
                        GameCanvas.enemyTypes[entity] = 0;
                        GameCanvas.hudDirty = true;
                        playSound(6);
                    }
                    break;
                }
                case 4: {
                    tryPickUp(entity, 2, 100, true);
                    break;
                }
                case 5: {
                    tryPickUp(entity, 1, 5, true);
                    break;
                }
                case 9: {
                    if (nearPlayer(entity)) {
                        GameCanvas.enemyTypes[entity] = 10;
                    }
                    break;
                }
                case 11:
                case 22:
                case 23: {
                    // Mines (types 11, 22, 23) explode when the player, or any enemy other than
                    // type 59, is within 5 pixels at the same y.
                    if (Math.abs(GameCanvas.playerX - GameCanvas.enemyX[entity]) < 5 && GameCanvas.playerY == GameCanvas.enemyY[entity]) {
                        GameCanvas.enemyTypes[entity] = 0;
                        hitEffect(GameCanvas.enemyX[entity], GameCanvas.enemyY[entity], 30);
                        break;
                    }
                    for (int k = GameCanvas.cellFirst; k < GameCanvas.cellEnd; ++k) {
                        final short other = GameCanvas.mapCellEntities[k];
                        final byte otherType;
                        if ((otherType = GameCanvas.enemyTypes[other]) >= 50 && otherType != 59 && GameCanvas.enemyY[other] == GameCanvas.enemyY[entity] && Math.abs(GameCanvas.enemyX[other] - GameCanvas.enemyX[entity]) < 5) {
                            GameCanvas.enemyTypes[entity] = 0;
                            hitEffect(GameCanvas.enemyX[entity], GameCanvas.enemyY[entity], 30);
                            break;
                        }
                    }
                    break;
                }
                case 12: {
                    // The exit ends the level once all coins are taken, except on spawner levels,
                    // where the spawner countdown ends it; with coins left the banner is shown.
                    if (nearPlayer(entity) && GameCanvas.pendingScreen == 0) {
                        if (GameCanvas.coinsLeft == 0) {
                            if (!GameCanvas.spawnerLevel) {
                                nextLevel(false);
                                return;
                            }
                            break;
                        }
                        GameCanvas.showBanner = true;
                    }
                    break;
                }
                case 19: {
                    if (nearPlayer(entity)) {
                        addScore(1);
                        GameCanvas.enemyTypes[entity] = 0;
                        --GameCanvas.coinsLeft;
                        playSound(6);
                        // The -3 effect floats the collected image up for 15 ticks.
                        spawnProjectile(-3, GameCanvas.enemyX[entity], GameCanvas.enemyY[entity] - 4, 0, false);
                    }
                    break;
                }
                case 25: {
                    spawnEnemy(entity);
                    break;
                }
                case 50: {
                    if (enemySeesPlayer(entity, true)) {
                        alertEnemy(entity);
                    }
                    break;
                }
                case 59: {
                    updateTrap(entity);
                    break;
                }
                default: {
                    if (type > 50) {
                        updateEnemy(entity);
                    }
                    break;
                }
            }
        }
        int freeSlot = -1;
        int lastUsed = -1;
        final int countBefore = GameCanvas.projectileCount;
        // Each live entry may be moved down into the first free slot before it, so the pool stays
        // packed from the front.
        projectiles:
        for (int shot = 0; shot < countBefore; ++shot) {
            final byte kind = GameCanvas.projectileKind[shot];
            if (kind == 0) {
                if (freeSlot < 0) {
                    freeSlot = shot;
                }
            }
            else {
                if (kind > 0) {
                    // Lobbed shots drop with the square of the distance travelled: after half
                    // their range they are 30 / 4 = 7 pixels below the start.
                    if (kind == 4 || kind == 5) {
                        // lobbed shots follow a parabola over their range
                        final int travelled = Math.abs(GameCanvas.projectileStartX[shot] - GameCanvas.projectileX[shot]);
                        final short range = GameCanvas.projectileLife[shot];
                        GameCanvas.projectileY[shot] = (short)(GameCanvas.projectileStartY[shot] + travelled * travelled * 30 / (range * range));
                    }
                    // Table 58 gives damage per kind; kinds with 0 or negative damage explode on
                    // impact through hitEffect.
                    final int damage = lookupAnimFrame(58, kind);
                    // A kind 2 shot that comes within 8 pixels of a kind 6 or 8 shot destroys
                    // both, and each explodes.
                    if (kind == 2) {
                        int other = 0;
                        while (other < GameCanvas.projectileCount) {
                            final byte otherKind;
                            if ((otherKind = GameCanvas.projectileKind[other]) != 6 && otherKind != 8 || Math.abs(GameCanvas.projectileX[shot] - GameCanvas.projectileX[other]) >= 8
                                    || Math.abs(GameCanvas.projectileY[shot] - GameCanvas.projectileY[other]) >= 8) {
                                ++other;
                                continue;
                            }
                            GameCanvas.projectileKind[shot] = 0;
                            GameCanvas.projectileKind[other] = 0;
                            hitEffect(GameCanvas.projectileX[shot], GameCanvas.projectileY[shot], damage);
                            hitEffect(GameCanvas.projectileX[other], GameCanvas.projectileY[other], lookupAnimFrame(58, otherKind));
                            continue projectiles;
                        }
                    }
                    if (GameCanvas.projectileX[shot] > 0 && GameCanvas.projectileX[shot] < GameCanvas.levelPixelWidth) {
                        // Kinds with a range flag in table 61 expire past their limit; the XOR
                        // with the left flag turns "x above the limit" into "x at or below it" for
                        // leftward shots.
                        if (lookupAnimFrame(61, kind) != 0 && GameCanvas.projectileX[shot] > GameCanvas.projectileLife[shot] ^ GameCanvas.projectileLeft[shot]) {
                            if (damage <= 0) {
                                hitEffect(GameCanvas.projectileX[shot], GameCanvas.projectileY[shot], damage);
                            }
                            GameCanvas.projectileKind[shot] = 0;
                        }
                        else if (isSolid(GameCanvas.projectileX[shot], GameCanvas.projectileY[shot], kind == 4 || kind == 5)) {
                            if (damage <= 0) {
                                hitEffect(GameCanvas.projectileX[shot], GameCanvas.projectileY[shot], damage);
                            }
                            GameCanvas.projectileKind[shot] = 0;
                        }
                        else {
                            final short shotX = GameCanvas.projectileX[shot];
                            final short shotY = GameCanvas.projectileY[shot];
                            // Kinds above 2 hit the player; kinds 1 and 2 hit enemies, except that
                            // kind 2 passes through type 58.
                            if (kind > 2) {
                                int dy;
                                if (Math.abs(GameCanvas.playerX - shotX) < 8 && (dy = GameCanvas.playerY - shotY) > 0 && dy < attackReach()) {
                                    if (damage <= 0) {
                                        hitEffect(shotX, shotY, damage);
                                    }
                                    else {
                                        damagePlayer(damage);
                                        spawnProjectile(-2, GameCanvas.playerX, shotY, 0, false);
                                        playSound(10);
                                    }
                                    GameCanvas.projectileKind[shot] = 0;
                                }
                            }
                            else {
                                for (int j = GameCanvas.cellFirst; j < GameCanvas.cellEnd; ++j) {
                                    final short target = GameCanvas.mapCellEntities[j];
                                    final byte targetType = GameCanvas.enemyTypes[target];
                                    int dy;
                                    if (targetType >= 50 && targetType != 59 && GameCanvas.enemyHealth[target] > 0 && Math.abs(GameCanvas.enemyX[target] - shotX) < 8
                                            && (dy = GameCanvas.enemyY[target] - shotY) > 0 && dy < 30 && (kind != 2 || GameCanvas.enemyTypes[target] != 58)) {
                                        GameCanvas.projectileKind[shot] = 0;
                                        if (damage > 0) {
                                            damageEnemy(target, damage);
                                            spawnProjectile(-2, GameCanvas.enemyX[target], shotY, 0, false);
                                            break;
                                        }
                                        hitEffect(shotX, shotY, damage);
                                    }
                                }
                            }
                            // Speed per kind comes from table 60.
                            if (GameCanvas.projectileLeft[shot]) {
                                GameCanvas.projectileX[shot] -= lookupAnimFrame(60, kind);
                            }
                            else {
                                GameCanvas.projectileX[shot] += lookupAnimFrame(60, kind);
                            }
                        }
                    }
                    else {
                        GameCanvas.projectileKind[shot] = 0;
                    }
                }
                else {
                    // Effects count down their frames, and the -3 effect also rises one pixel per
                    // tick.
                    if (--GameCanvas.projectileLife[shot] < 0) {
                        GameCanvas.projectileKind[shot] = 0;
                    }
                    if (kind == -3) {
                        --GameCanvas.projectileY[shot];
                    }
                }
                // compact live projectiles into the first free slot
                if (freeSlot >= 0) {
                    GameCanvas.projectileKind[freeSlot] = GameCanvas.projectileKind[shot];
                    GameCanvas.projectileKind[shot] = 0;
                    GameCanvas.projectileX[freeSlot] = GameCanvas.projectileX[shot];
                    GameCanvas.projectileStartX[freeSlot] = GameCanvas.projectileStartX[shot];
                    GameCanvas.projectileStartY[freeSlot] = GameCanvas.projectileStartY[shot];
                    GameCanvas.projectileY[freeSlot] = GameCanvas.projectileY[shot];
                    GameCanvas.projectileLife[freeSlot] = GameCanvas.projectileLife[shot];
                    GameCanvas.projectileLeft[freeSlot] = GameCanvas.projectileLeft[shot];
                }
                lastUsed = shot;
                freeSlot = -1;
            }
        }
        // The count is trimmed only when nothing was added during the pass, since new shots are
        // appended past countBefore.
        if (GameCanvas.projectileCount == countBefore) {
            GameCanvas.projectileCount = lastUsed + 1;
        }
        GameCanvas.shotFired = false;
        // Every 8 ticks, a type 1 cell at the player costs 1 health; the row checked depends on
        // bit 2 of the foot y.
        if ((GameCanvas.frameTick & 0x7) == 0x0) {
            int cell = GameCanvas.playerTileIndex;
            if ((GameCanvas.playerY & 0x4) == 0x0) {
                cell -= GameCanvas.levelWidth;
            }
            if (GameCanvas.tileTypes[cell] == 1) {
                damagePlayer(1);
            }
        }
        --GameCanvas.reloadTimer;
        GameCanvas.lastPlayerX = GameCanvas.playerX;
        boolean canMove = true;
        boolean animating = false;
        // An attack freezes the player on the ground but not in the air, while actions 9 and 11
        // (the two attacks of weapon 0) keep counting in the air too.
        if (GameCanvas.attackFrames >= 0 && (GameCanvas.playerState <= 1 || GameCanvas.playerAction == 9 || GameCanvas.playerAction == 11)) {
            animating = true;
            --GameCanvas.attackFrames;
            GameCanvas.standStill = 999;
            // When death reaches frame 0, a sound plays, the frame blocks for 500 ms and the
            // game-over command is queued.
            if (GameCanvas.playerAction == 8) {
                if (GameCanvas.attackFrames == 0) {
                    playSound(8);
                    try {
                        Thread.sleep(500L);
                    }
                    catch (Exception ex2) {}
                    GameCanvas.pendingScreen = 1006;
                    return;
                }
            }
            else if (GameCanvas.activeWeapon >= 0) {
                if (GameCanvas.attackFrames == GameCanvas.shotFrames[GameCanvas.activeWeapon]) {
                    spawnProjectile(GameCanvas.shotKinds[GameCanvas.activeWeapon], GameCanvas.playerX, GameCanvas.playerY - GameCanvas.shotOffsetY[GameCanvas.activeWeapon], GameCanvas.shotOffsetX[GameCanvas.activeWeapon], GameCanvas.playerFacingLeft);
                }
                // Once an attack ends with its weapon empty, weapon 0 is selected again.
                if (GameCanvas.attackFrames < 0 && GameCanvas.ammo[GameCanvas.activeWeapon] == 0) {
                    GameCanvas.selectedWeapon = 0;
                }
            }
            canMove = GameCanvas.playerState > 1;
        }
        if (canMove) {
            // The grapple extends one step per tick while fire is held, ammunition remains, it is
            // short of step 4 and neither tip nor base is in a wall; otherwise it retracts, and
            // ammunition drains each tick while any is left.
            if (GameCanvas.grappleState > 0) {
                final int hitY = GameCanvas.playerY - 16;
                int step = -1;
                int tipX;
                int hitLeft;
                int hitRight;
                int baseX;
                if (GameCanvas.playerFacingLeft) {
                    hitLeft = tipX = GameCanvas.playerX - GameCanvas.grappleReach[GameCanvas.grappleState];
                    baseX = hitRight = GameCanvas.playerX - 12;
                }
                else {
                    hitRight = tipX = GameCanvas.playerX + GameCanvas.grappleReach[GameCanvas.grappleState];
                    baseX = hitLeft = GameCanvas.playerX + 12;
                }
                hitAreaDamage(hitLeft, hitRight, hitY, 5);
                if ((GameCanvas.keyState & 0x100) != 0x0 && GameCanvas.grappleState < 4 && GameCanvas.ammo[2] > 0
                        && (tipX <= 0 || tipX >= GameCanvas.levelPixelWidth || !isSolid(tipX, hitY, false) && !isSolid(baseX, hitY, false))) {
                    step = 1;
                }
                if (GameCanvas.ammo[2] > 0) {
                    --GameCanvas.ammo[2];
                    GameCanvas.hudDirty = true;
                }
                GameCanvas.grappleState += step;
                if (GameCanvas.ammo[2] == 0 && GameCanvas.grappleState == 0) {
                    GameCanvas.selectedWeapon = 0;
                    GameCanvas.hudDirty = true;
                }
                GameCanvas.standStill = 999;
            }
            else if (GameCanvas.playerState != 1 && (GameCanvas.playerState != 0 || GameCanvas.jumpKey != 0)) {
                if (GameCanvas.playerState <= 1) {
                    GameCanvas.playerSubVel = 0;
                    // A jump needs a jump key held, y above 32, and headroom three rows up unless
                    // bit 2 of the foot y is set.
                    if ((GameCanvas.keyState & 0x1C02) != 0x0 && GameCanvas.playerY > 32 && ((GameCanvas.playerY & 0x4) != 0x0 || GameCanvas.tileTypes[GameCanvas.playerTileIndex - GameCanvas.levelWidth * 3] < 5)) {
                        switch (GameCanvas.jumpKey) {
                            case 1: {
                                // Action 1 leaps forward only right after walking (standStill up
                                // to 5); actions 10 and 12 leap left or right, and 11 goes
                                // straight up.
                                GameCanvas.playerVelX = ((GameCanvas.standStill <= 5) ? (GameCanvas.playerFacingLeft ? -3 : 3) : 0);
                                break;
                            }
                            case 10: {
                                GameCanvas.playerVelX = -3;
                                GameCanvas.playerFacingLeft = true;
                                break;
                            }
                            case 11: {
                                GameCanvas.playerVelX = 0;
                                break;
                            }
                            case 12: {
                                GameCanvas.playerVelX = 3;
                                GameCanvas.playerFacingLeft = false;
                                break;
                            }
                        }
                        // Start speed -2816 is -11 pixels per tick.
                        GameCanvas.playerSubVel = -2816;
                        GameCanvas.playerState = 2;
                    }
                }
                // Releasing the jump keys turns a rise into state 3, where gravity is four times
                // as strong while still going up, so a short press gives a short hop.
                if ((GameCanvas.keyState & 0x1C02) == 0x0) {
                    GameCanvas.playerState = 3;
                }
                if (GameCanvas.turnInAir) {
                    if ((GameCanvas.keyState & 0x4) != 0x0) {
                        GameCanvas.playerFacingLeft = true;
                    }
                    if ((GameCanvas.keyState & 0x20) != 0x0) {
                        GameCanvas.playerFacingLeft = false;
                    }
                }
                // vertical speed is kept in 8.8 fixed point
                int fallStep = (GameCanvas.playerSubVel += (GameCanvas.playerState == 3 && GameCanvas.playerSubVel < 0) ? 1024 : 256) >> 8;
                int moveX = GameCanvas.playerVelX;
                if (fallStep < -10) {
                    fallStep = -10;
                }
                // The fall is capped at 10 pixels per tick, and past maxFallSpeed the drift
                // shrinks in proportion: velocity 3 at 3072 gives 3 * 2560 / 3072 = 2.
                if (fallStep > 10) {
                    fallStep = 10;
                    if (GameCanvas.playerSubVel > GameCanvas.maxFallSpeed) {
                        moveX = GameCanvas.playerVelX * GameCanvas.maxFallSpeed / GameCanvas.playerSubVel;
                    }
                }
                // Only weapon 0 can fire in the air.
                if (GameCanvas.selectedWeapon == 0) {
                    tryFire();
                }
                movePlayerY(fallStep);
                movePlayerX(moveX);
            }
            else {
                // A crouch or jump press switches stance: standing goes low unless blocked by the
                // wall bit, and getting up needs a non-solid cell two rows up.
                if (GameCanvas.crouchToggle || GameCanvas.jumpKey != 0) {
                    if (GameCanvas.playerState == 0) {
                        if ((GameCanvas.tileFlags[GameCanvas.playerTileIndex - GameCanvas.levelWidth] & 0x40) == 0x0) {
                            GameCanvas.playerState = 1;
                        }
                    }
                    else if (GameCanvas.tileTypes[GameCanvas.playerTileIndex - GameCanvas.levelRowStride] < 5) {
                        GameCanvas.playerState = 0;
                    }
                }
                if (!tryFire()) {
                    if ((GameCanvas.keyState & 0x24) != 0x0) {
                        boolean movingLeft = false;
                        // Walking moves 3 pixels per tick, or 2 in the low stance; walking off an
                        // edge starts a fall drifting 1 pixel per tick.
                        GameCanvas.playerVelX = ((GameCanvas.playerState == 1) ? 2 : 3);
                        if ((GameCanvas.keyState & 0x4) != 0x0) {
                            movingLeft = true;
                            GameCanvas.playerVelX = ((GameCanvas.playerState == 1) ? -2 : -3);
                        }
                        ++GameCanvas.walkFrames;
                        GameCanvas.playerFacingLeft = movingLeft;
                        if (movePlayerX(GameCanvas.playerVelX) > 0) {
                            GameCanvas.playerVelX = (GameCanvas.playerFacingLeft ? -1 : 1);
                            GameCanvas.playerState = 3;
                        }
                        GameCanvas.standStill = 0;
                    }
                    else {
                        GameCanvas.walkFrames = 0;
                        GameCanvas.playerVelX = 0;
                        ++GameCanvas.standStill;
                    }
                }
                GameCanvas.playerSubVel = 0;
            }
        }
        if (!animating) {
            // A shot tried in the low stance carries over as crouchToggle, so the player stands up
            // on the next tick.
            GameCanvas.crouchToggle = GameCanvas.shotFired;
        }
        GameCanvas.jumpKey = 0;
    }

    /**
     * Save record: level, difficulty, cheat flags, health, inventory, score, coins and weapon;
     * mid-level saves add the player, every entity and the spawner state. write(int) keeps only
     * the low byte of each value.
     */
    public static final void saveGame(final boolean levelStart) {
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.write(GameCanvas.levelNumber);
            dataOutputStream.write(GameCanvas.difficulty);
            dataOutputStream.writeBoolean(GameCanvas.invincible);
            dataOutputStream.writeBoolean(GameCanvas.cheated);
            dataOutputStream.write(GameCanvas.health);
            writeShorts(dataOutputStream, GameCanvas.ammo);
            writeBooleans(dataOutputStream, GameCanvas.ammoReady);
            dataOutputStream.writeInt(GameCanvas.score);
            dataOutputStream.write(GameCanvas.coinsLeft);
            dataOutputStream.write(GameCanvas.selectedWeapon);
            if (!levelStart) {
                dataOutputStream.writeBoolean(GameCanvas.playerFacingLeft);
                dataOutputStream.writeShort(GameCanvas.playerX);
                dataOutputStream.writeShort(GameCanvas.playerY);
                dataOutputStream.write(GameCanvas.playerState);
                dataOutputStream.writeShort(GameCanvas.playerVelX);
                dataOutputStream.writeShort(GameCanvas.playerSubVel);
                dataOutputStream.write(GameCanvas.playerAction);
                dataOutputStream.writeByte(GameCanvas.attackFrames);
                dataOutputStream.write(Math.max(GameCanvas.reloadTimer, 0));
                dataOutputStream.write(GameCanvas.grappleState);
                dataOutputStream.write(GameCanvas.activeWeapon);
                dataOutputStream.write(GameCanvas.enemyTypes);
                writeShorts(dataOutputStream, GameCanvas.enemyX);
                dataOutputStream.write(GameCanvas.enemyState);
                dataOutputStream.write(GameCanvas.enemyCooldown);
                writeShorts(dataOutputStream, GameCanvas.enemyPatrolTarget);
                dataOutputStream.write(GameCanvas.enemyRecoil);
                writeBooleans(dataOutputStream, GameCanvas.enemyFacingLeft);
                dataOutputStream.write(GameCanvas.enemyHealth);
                dataOutputStream.write(GameCanvas.spawnToggle);
                dataOutputStream.write(GameCanvas.spawnCooldown);
            }
            saveRecord("ss_save", byteArrayOutputStream);
        }
        catch (Exception ex) {}
    }

    /**
     * Reads level and difficulty first and rebuilds the level with loadLevel, then overlays the
     * stored state. A start-of-level record ends after the weapon, and the read exception there is
     * swallowed, so the rest keeps loadLevel's values.
     */
    public static final void loadGame() {
        try {
            final DataInputStream record = openRecord("ss_save");
            GameCanvas.levelNumber = record.read();
            GameCanvas.difficulty = record.read();
            loadLevel();
            GameCanvas.invincible = record.readBoolean();
            GameCanvas.cheated = record.readBoolean();
            GameCanvas.health = record.read();
            GameCanvas.ammo = readShorts(record, 3);
            GameCanvas.ammoReady = readBooleans(record, 3);
            GameCanvas.score = record.readInt();
            GameCanvas.coinsLeft = record.read();
            GameCanvas.selectedWeapon = record.read();
            GameCanvas.playerFacingLeft = record.readBoolean();
            setPlayerX(record.readShort());
            setPlayerY(record.readShort());
            // The camera is placed directly on the player, with no easing from an old position.
            GameCanvas.cameraX = GameCanvas.playerX - 88;
            GameCanvas.cameraY = GameCanvas.playerY - 129;
            GameCanvas.playerState = record.read();
            GameCanvas.playerVelX = record.readShort();
            GameCanvas.playerSubVel = record.readShort();
            GameCanvas.playerAction = record.read();
            GameCanvas.attackFrames = record.readByte();
            GameCanvas.reloadTimer = record.read();
            GameCanvas.grappleState = record.read();
            GameCanvas.activeWeapon = record.read();
            GameCanvas.enemyTypes = readBytes(record, GameCanvas.enemyCount);
            GameCanvas.enemyX = readShorts(record, GameCanvas.enemyCount);
            GameCanvas.enemyState = readBytes(record, GameCanvas.platformCount);
            GameCanvas.enemyCooldown = readBytes(record, GameCanvas.platformCount);
            GameCanvas.enemyPatrolTarget = readShorts(record, GameCanvas.platformCount);
            GameCanvas.enemyRecoil = readBytes(record, GameCanvas.platformCount);
            GameCanvas.enemyFacingLeft = readBooleans(record, GameCanvas.platformCount);
            GameCanvas.enemyHealth = readBytes(record, GameCanvas.platformCount);
            GameCanvas.spawnToggle = record.read();
            GameCanvas.spawnCooldown = record.readByte();
        }
        catch (Exception ex) {}
    }

    /**
     * Creates the shared off-screen buffer, the ten sprite sheets and the floating coin image.
     */
    public static final void createBuffers() {
        GameCanvas.levelBuffer = Image.createImage(192, 208);
        GameCanvas.bufferGfx = GameCanvas.levelBuffer.getGraphics();
        GameCanvas.spriteImages = new Image[10];
        for (int i = 0; i < 10; ++i) {
            GameCanvas.spriteImages[i] = loadImage(new StringBuffer().append("/m").append(i).append(".png").toString());
        }
        GameCanvas.secretImage = loadImage("/secret.png");
    }

    /**
     * Redraws all 144 ring slots from the camera tile and resets the ring so slot 0 is the
     * top-left tile.
     */
    private static final void rebuildMap() {
        System.gc();
        GameCanvas.cameraTileX = GameCanvas.cameraX >> 4;
        GameCanvas.cameraTileY = GameCanvas.cameraY >> 4;
        GameCanvas.bgOffsetY = 0;
        GameCanvas.bgOffsetX = 0;
        GameCanvas.bgIndexY = 0;
        GameCanvas.bgIndexX = 0;
        for (int i = 0; i < 12; ++i) {
            GameCanvas.bgTileX[i] = GameCanvas.cameraTileX + i;
        }
        for (int j = 0; j < 12; ++j) {
            GameCanvas.bgTileY[j] = GameCanvas.cameraTileY + j;
        }
        for (int k = 0; k < 12; ++k) {
            final int px = k << 4;
            int py = 0;
            for (int l = 0; l < 12; ++l) {
                GameCanvas.bufferGfx.setClip(px, py, 16, 16);
                final byte tile = GameCanvas.levelBytes[GameCanvas.bgTileY[l] * GameCanvas.levelWidth + GameCanvas.bgTileX[k]];
                GameCanvas.bufferGfx.drawImage(GameCanvas.tileSheet, px - GameCanvas.tileSheetX[tile], py - GameCanvas.tileSheetY[tile], 0);
                py += 16;
            }
        }
        GameCanvas.redrawAll = false;
    }

    /**
     * Scrolls the camera, updates the tile ring, then draws the tiles, entities, player, enemies,
     * shots, status bar and exit banner.
     */
    public static final void drawWorld() {
        final int followX = GameCanvas.cameraX + (GameCanvas.playerX - GameCanvas.lastPlayerX);
        // The camera follows the player's movement and drifts at most 4 pixels per tick toward the
        // lead point, playerX - 76 facing right or playerX - 100 facing left.
        GameCanvas.cameraX = Math.min(Math.max(GameCanvas.playerX - (GameCanvas.playerFacingLeft ? GameCanvas.enemyRange : GameCanvas.cameraLeadOffset), followX - 4), followX + 4);
        GameCanvas.cameraY = GameCanvas.playerY - GameCanvas.cameraLag;
        GameCanvas.cameraX = Math.max(Math.min(GameCanvas.cameraX, GameCanvas.cameraMaxX), 0);
        GameCanvas.cameraY = Math.max(Math.min(GameCanvas.cameraY, GameCanvas.cameraMaxY), 0);
        // After clamping at level edges the lag is recomputed, so easing back to 129 starts from
        // the real distance.
        GameCanvas.cameraLag = GameCanvas.playerY - GameCanvas.cameraY;
        // Screen y = level y - cameraY + 22, since the top 22 pixels belong to the status bar.
        final int screenTop = GameCanvas.cameraY - 22;
        final int previousTileX = GameCanvas.cameraTileX;
        final int previousTileY = GameCanvas.cameraTileY;
        GameCanvas.cameraTileX = GameCanvas.cameraX >> 4;
        GameCanvas.cameraTileY = GameCanvas.cameraY >> 4;
        final int dx = GameCanvas.cameraTileX - previousTileX;
        final int dy = GameCanvas.cameraTileY - previousTileY;
        // A jump of two or more tiles, or a forced redraw, rebuilds the whole ring; a one-tile
        // step redraws just the newly exposed column or row into the ring slot it replaces.
        if (Math.abs(dx) >= 2 || Math.abs(dy) >= 2 || GameCanvas.redrawAll) {
            rebuildMap();
        }
        else {
            // the tile buffer wraps around; only the newly exposed column or row is drawn
            if (dx != 0) {
                int column;
                int slot;
                // Scrolling left moves the ring start back one slot and fills it with the new
                // leftmost column; scrolling right fills the old start slot with the column 11
                // tiles past the camera and moves the start forward.
                if (dx < 0) {
                    if (--GameCanvas.bgIndexX < 0) {
                        GameCanvas.bgIndexX = 11;
                    }
                    column = GameCanvas.cameraTileX;
                    slot = GameCanvas.bgIndexX;
                }
                else {
                    slot = GameCanvas.bgIndexX;
                    if (++GameCanvas.bgIndexX == 12) {
                        GameCanvas.bgIndexX = 0;
                    }
                    column = GameCanvas.cameraTileX + 12 - 1;
                }
                GameCanvas.bgTileX[slot] = column;
                GameCanvas.bgOffsetX = GameCanvas.bgIndexX << 4;
                final int px = slot << 4;
                for (int row = 0; row < 12; ++row) {
                    final int py = row << 4;
                    final byte tile = GameCanvas.levelBytes[GameCanvas.bgTileY[row] * GameCanvas.levelWidth + column];
                    GameCanvas.bufferGfx.setClip(px, py, 16, 16);
                    GameCanvas.bufferGfx.drawImage(GameCanvas.tileSheet, px - GameCanvas.tileSheetX[tile], py - GameCanvas.tileSheetY[tile], 0);
                }
            }
            if (dy != 0) {
                int tileRow;
                int slot;
                if (dy < 0) {
                    if (--GameCanvas.bgIndexY < 0) {
                        GameCanvas.bgIndexY = 11;
                    }
                    tileRow = GameCanvas.cameraTileY;
                    slot = GameCanvas.bgIndexY;
                }
                else {
                    slot = GameCanvas.bgIndexY;
                    if (++GameCanvas.bgIndexY == 12) {
                        GameCanvas.bgIndexY = 0;
                    }
                    tileRow = GameCanvas.cameraTileY + 12 - 1;
                }
                GameCanvas.bgTileY[slot] = tileRow;
                GameCanvas.bgOffsetY = GameCanvas.bgIndexY << 4;
                final int py = slot << 4;
                for (int column = 0; column < 12; ++column) {
                    final int px = column << 4;
                    final byte tile = GameCanvas.levelBytes[tileRow * GameCanvas.levelWidth + GameCanvas.bgTileX[column]];
                    GameCanvas.bufferGfx.setClip(px, py, 16, 16);
                    GameCanvas.bufferGfx.drawImage(GameCanvas.tileSheet, px - GameCanvas.tileSheetX[tile], py - GameCanvas.tileSheetY[tile], 0);
                }
            }
        }
        // The buffer is drawn four times at 192-pixel steps so the wrapped ring shows as one
        // picture: with bgIndexX 3 and cameraX 50, drawX is -2 - 48 = -50.
        final int drawX = -(GameCanvas.cameraX & 0xF) - GameCanvas.bgOffsetX;
        final int drawY = -(GameCanvas.cameraY & 0xF) - GameCanvas.bgOffsetY + 22;
        GameCanvas.gfx.setClip(0, 0, 176, 208);
        GameCanvas.gfx.drawImage(GameCanvas.levelBuffer, drawX, drawY, 0);
        GameCanvas.gfx.drawImage(GameCanvas.levelBuffer, 192 + drawX, drawY, 0);
        GameCanvas.gfx.drawImage(GameCanvas.levelBuffer, drawX, 192 + drawY, 0);
        GameCanvas.gfx.drawImage(GameCanvas.levelBuffer, 192 + drawX, 192 + drawY, 0);
        for (int i = GameCanvas.cellFirst; i < GameCanvas.cellEnd; ++i) {
            final short entity = GameCanvas.mapCellEntities[i];
            final byte type = GameCanvas.enemyTypes[entity];
            // Non-enemy entities draw the group stored for their type in animFrames.
            if (type < 50) {
                int y = GameCanvas.enemyY[entity] - screenTop;
                if (type == 19) {
                    y -= GameCanvas.flickerSteps[((GameCanvas.frameTick >> 1) + entity) % 4];
                }
                drawSpriteGroup(GameCanvas.gfx, GameCanvas.animFrames[type], GameCanvas.enemyX[entity] - GameCanvas.cameraX, y);
            }
        }
        int playerFrame;
        // Player frame priority: attack or death animation, then grapple steps, then rising, then
        // falling, then the walk cycle for the stance and weapon.
        if (GameCanvas.attackFrames >= 0) {
            playerFrame = lookupAnimFrame(GameCanvas.playerAction, GameCanvas.attackFrames);
        }
        else if (GameCanvas.grappleState > 0) {
            playerFrame = 29 + GameCanvas.grappleState;
        }
        else if (GameCanvas.playerState == 2 && GameCanvas.playerSubVel <= 0) {
            playerFrame = 13 + GameCanvas.selectedWeapon;
        }
        else if (GameCanvas.playerState > 1) {
            playerFrame = 9 + GameCanvas.selectedWeapon;
        }
        else {
            final int anim = ((GameCanvas.playerState == 1) ? 5 : 2) + GameCanvas.selectedWeapon;
            playerFrame = lookupAnimFrame(anim, GameCanvas.walkFrames % GameCanvas.animLengths[anim]);
        }
        // While weapon 2 is held idle, the next frame is shown every other tick pair.
        if (GameCanvas.selectedWeapon == 2 && GameCanvas.grappleState == 0 && GameCanvas.playerState != 1 && GameCanvas.attackFrames < 0 && (GameCanvas.frameTick & 0x2) != 0x0) {
            ++playerFrame;
        }
        drawSpriteGroupMirror(GameCanvas.gfx, playerFrame, GameCanvas.playerX - GameCanvas.cameraX, GameCanvas.playerY - screenTop, GameCanvas.playerFacingLeft);
        for (int i = GameCanvas.cellFirst; i < GameCanvas.cellEnd; ++i) {
            final short entity = GameCanvas.mapCellEntities[i];
            final int kind = GameCanvas.enemyTypes[entity] - 50;
            if (kind < 0) {
                continue;
            }
            byte state = GameCanvas.enemyState[entity];
            // Kinds 2, 3 and 5 at rest within 20 pixels of their linked entity draw state 4.
            if ((kind == 2 || kind == 3 || kind == 5) && state == 0 && GameCanvas.enemyPatrolTarget[entity] == 0 && GameCanvas.enemyTargetIndex[entity] != 0 && Math.abs(GameCanvas.enemyX[entity] - GameCanvas.enemyX[GameCanvas.enemyTargetIndex[entity]]) <= 20) {
                state = 4;
            }
            drawSpriteGroupMirror(GameCanvas.gfx, lookupAnimFrame(GameCanvas.enemyAnimStart[kind] + state, GameCanvas.enemyCooldown[entity]), GameCanvas.enemyX[entity] - GameCanvas.cameraX, GameCanvas.enemyY[entity] - screenTop, GameCanvas.enemyFacingLeft[entity]);
        }
        for (int shot = 0; shot < GameCanvas.projectileCount; ++shot) {
            final byte kind = GameCanvas.projectileKind[shot];
            if (kind != 0) {
                if (kind > 0) {
                    drawSpriteGroupMirror(GameCanvas.gfx, lookupAnimFrame(59, kind), GameCanvas.projectileX[shot] - GameCanvas.cameraX, GameCanvas.projectileY[shot] - GameCanvas.cameraY + 22, GameCanvas.projectileLeft[shot]);
                }
                else if (kind == -3) {
                    GameCanvas.gfx.setClip(0, 0, 176, 208);
                    GameCanvas.gfx.drawImage(GameCanvas.secretImage, GameCanvas.projectileX[shot] - GameCanvas.cameraX, GameCanvas.projectileY[shot] - GameCanvas.cameraY + 22, 33);
                }
                else {
                    drawSpriteGroup(GameCanvas.gfx, lookupAnimFrame(54 - kind, GameCanvas.projectileLife[shot]), GameCanvas.projectileX[shot] - GameCanvas.cameraX, GameCanvas.projectileY[shot] - GameCanvas.cameraY + 22);
                }
            }
        }
        // Status values are redrawn into the bar image only when changed; the boxes are the
        // positions and sizes stored for sprites 65 to 69.
        if (GameCanvas.hudDirty) {
            drawStatValue(GameCanvas.health, 65, 6381150);
            drawStatValue((GameCanvas.selectedWeapon == 0) ? -1 : GameCanvas.ammo[GameCanvas.selectedWeapon], 66, 6381150);
            drawStatValue(GameCanvas.score, 67, 7630960);
            drawStatValue(GameCanvas.coinsLeft, 68, 6381150);
            final short boxX = GameCanvas.spriteOffsetX[69];
            final byte boxY = GameCanvas.spriteOffsetY[69];
            final byte boxWidth = GameCanvas.spriteWidth[69];
            final byte boxHeight = GameCanvas.spriteHeight[69];
            GameCanvas.statusGfx.setClip(0, 0, 176, 208);
            GameCanvas.statusGfx.setColor(7630960);
            GameCanvas.statusGfx.fillRect(boxX, boxY, boxWidth, boxHeight);
            final int icon = 70 + GameCanvas.selectedWeapon;
            final int iconX = boxX + (boxWidth - GameCanvas.spriteWidth[icon] >> 1);
            final int iconY = boxY + (boxHeight - GameCanvas.spriteHeight[icon] >> 1);
            drawSprite(GameCanvas.statusGfx, icon, iconX, iconY);
            GameCanvas.hudDirty = false;
        }
        GameCanvas.gfx.setClip(0, 0, 176, 22);
        GameCanvas.gfx.drawImage(GameCanvas.statusBar, 0, 0, 20);
        // The bottom 16 pixels of the bar image go to the bottom of the screen (anchor 36 is
        // bottom-left).
        GameCanvas.gfx.setClip(0, 192, 176, 16);
        GameCanvas.gfx.drawImage(GameCanvas.statusBar, 0, 208, 36);
        if (GameCanvas.showBanner) {
            // The banner width is the width of text 54 plus 10, centred.
            final int bannerWidth = measureText(0, 54) + 10;
            final int bannerX = 176 - bannerWidth >> 1;
            GameCanvas.gfx.setClip(0, 0, 176, 208);
            GameCanvas.gfx.setColor(6381150);
            GameCanvas.gfx.fillRect(bannerX, 24, bannerWidth, 13);
            drawText(GameCanvas.gfx, 0, 54, 88, 24, 1);
        }
    }

    /**
     * Draws labels onto a mutable copy of the bar image so drawStatValue can later paint values
     * into it.
     */
    public static final void loadStatusBar() {
        GameCanvas.statusBar = loadImageCopy("/stbar.png");
        GameCanvas.statusGfx = GameCanvas.statusBar.getGraphics();
        GameCanvas.statusGfx.drawImage(GameCanvas.sourceImage, 0, 0, 0);
        final int bottom = GameCanvas.statusBar.getHeight() - 1;
        drawText(GameCanvas.statusGfx, 0, 44, 350, bottom, 8);
        drawText(GameCanvas.statusGfx, 0, 44, 3, bottom, 8);
        drawText(GameCanvas.statusGfx, 0, 17, 173, bottom, 10);
    }

    /**
     * A negative value only clears the box, which is how weapon 0 shows no ammunition count.
     */
    private static final void drawStatValue(final int value, final int box, final int color) {
        final short boxX = GameCanvas.spriteOffsetX[box];
        final byte boxY = GameCanvas.spriteOffsetY[box];
        final byte boxWidth = GameCanvas.spriteWidth[box];
        final byte boxHeight = GameCanvas.spriteHeight[box];
        GameCanvas.statusGfx.setColor(color);
        GameCanvas.statusGfx.setClip(0, 0, 176, 208);
        GameCanvas.statusGfx.fillRect(boxX, boxY, boxWidth, boxHeight);
        if (value < 0) {
            return;
        }
        drawNumber(GameCanvas.statusGfx, 0, value, boxX + (boxWidth >> 1), boxY + (boxHeight >> 1), 5);
    }

    /**
     * Play input: digit keys build a cheat buffer, and actions set flags that updateGame reads on
     * its next tick.
     */
    public static final void handleGameKey(final int keyCode, final int action) {
        GameCanvas.lookDown = false;
        // Codes 48 to 57 are the digit keys (0x30 to 0x3F); each adds its low four bits to the
        // buffer.
        if (keyCode >> 4 == 3) {
            // digit keys feed a rolling cheat-code buffer
            GameCanvas.keyCombo = (GameCanvas.keyCombo << 4) + (keyCode & 0xF);
            for (int code = 0; code < 4; ++code) {
                if ((GameCanvas.keyCombo & GameCanvas.keyMaskBits[code]) == GameCanvas.keyMasks[code]) {
                    switch (code) {
                        case 0: {
                            GameCanvas.invincible = !GameCanvas.invincible;
                            break;
                        }
                        case 1: {
                            for (int k = 0; k < 3; ++k) {
                                GameCanvas.ammoReady[k] = true;
                                GameCanvas.ammo[k] = GameCanvas.maxAmmo[k];
                            }
                            break;
                        }
                        case 2: {
                            GameCanvas.health = 100;
                            break;
                        }
                        case 3: {
                            if (GameCanvas.levelNumber < 14) {
                                nextLevel(true);
                            }
                            break;
                        }
                    }
                    // Any match marks the game as cheated, which bars it from the high-score
                    // table.
                    GameCanvas.cheated = true;
                    GameCanvas.hudDirty = true;
                }
            }
        }
        else {
            GameCanvas.keyCombo = -1;
        }
        switch (action) {
            case 1:
            case 10:
            case 11:
            case 12: {
                GameCanvas.jumpKey = action;
                GameCanvas.turnInAir = false;
                break;
            }
            case 2:
            case 5: {
                GameCanvas.turnInAir = true;
                break;
            }
            case 6: {
                switch (GameCanvas.playerState) {
                    case 0: {
                        GameCanvas.crouchToggle = true;
                        break;
                    }
                    case 1: {
                        GameCanvas.lookDown = true;
                        break;
                    }
                }
                break;
            }
            case 22: {
                if (GameCanvas.attackFrames < 0) {
                    final int previous = GameCanvas.selectedWeapon;
                    // Steps to the next unlocked weapon with ammunition, and stops back at the
                    // starting weapon if none is found.
                    do {
                        GameCanvas.selectedWeapon = (GameCanvas.selectedWeapon + 1) % 3;
                    } while (GameCanvas.selectedWeapon != previous && (!GameCanvas.ammoReady[GameCanvas.selectedWeapon] || GameCanvas.ammo[GameCanvas.selectedWeapon] == 0));
                    GameCanvas.hudDirty = true;
                }
                break;
            }
            default: {
                switch (keyCode) {
                    case -7: {
                        // The -7 soft key leaves to the title with the level still loaded, so
                        // Continue resumes it.
                        GameCanvas.pendingScreen = 113;
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Draws a menu frame into the shared buffer: dark background, rounded box from boxTop to y
     * 188, a centred title and two soft-key labels.
     */
    public static final void drawFrameBox(final int titleText, final int leftText, final int rightText, final int boxTop, final int boxWidth) {
        GameCanvas.bufferGfx.setColor(986895);
        GameCanvas.bufferGfx.setClip(0, 0, 176, 208);
        GameCanvas.bufferGfx.fillRect(0, 0, 176, 208);
        GameCanvas.bufferGfx.setColor(6710886);
        GameCanvas.bufferGfx.fillRoundRect(3, boxTop, boxWidth, 188 - boxTop, 8, 8);
        GameCanvas.bufferGfx.setColor(11184810);
        GameCanvas.bufferGfx.drawRoundRect(3, boxTop, boxWidth, 188 - boxTop, 8, 8);
        drawText(GameCanvas.bufferGfx, 0, titleText, 88, 3, 1);
        drawText(GameCanvas.bufferGfx, 0, leftText, 8, 205, 8);
        drawText(GameCanvas.bufferGfx, 0, rightText, 168, 205, 10);
    }

    /**
     * For aboutMenu, 12 entries give 7 items, title 6, soft texts 8 and 17, centred style 1 and
     * box 1 (top 20); the items then start at (20 + 188 - 105) >> 1 = 51.
     */
    public static final void setMenu(final int[] items) {
        // the last five entries are title, soft key texts, text anchor and box layout
        final int length = items.length;
        GameCanvas.menuCount = length - 5;
        GameCanvas.menuStyle = items[length - 2];
        // Style 1 centres items at x 88; other styles start them at x 12.
        GameCanvas.menuX = ((GameCanvas.menuStyle == 1) ? 88 : 12);
        GameCanvas.menuItems = items;
        final int boxTop = GameCanvas.menuBoxTops[items[length - 1]];
        GameCanvas.menuTop = boxTop + 188 - 15 * GameCanvas.menuCount >> 1;
        drawFrameBox(items[length - 5], items[length - 4], items[length - 3], boxTop, 170);
        if (GameCanvas.menuItems != null) {
            GameCanvas.menuIndex = 0;
            int y = GameCanvas.menuTop + 1;
            for (int index = 0; index < GameCanvas.menuCount; ++index) {
                drawText(GameCanvas.bufferGfx, 0, GameCanvas.menuItems[index], GameCanvas.menuX, y, GameCanvas.menuStyle);
                y += 15;
            }
        }
    }

    public static final void drawBackground() {
        GameCanvas.gfx.drawImage(GameCanvas.levelBuffer, 0, 0, 20);
    }

    /**
     * Up and down wrap around the menu, select returns true, and back queues the title.
     */
    public static final boolean menuNavigate(final int action) {
        switch (action) {
            case 1: {
                if (--GameCanvas.menuIndex < 0) {
                    GameCanvas.menuIndex = GameCanvas.menuCount - 1;
                }
                break;
            }
            case 6: {
                if (++GameCanvas.menuIndex >= GameCanvas.menuCount) {
                    GameCanvas.menuIndex = 0;
                }
                break;
            }
            case 8: {
                return true;
            }
            case 22: {
                GameCanvas.pendingScreen = 113;
                break;
            }
        }
        return false;
    }

    /**
     * The buffer already holds the items, so only the highlighted row is drawn over it.
     */
    public static final void drawMenuSelection() {
        GameCanvas.gfx.setColor(14483456);
        final int y = GameCanvas.menuTop + 15 * GameCanvas.menuIndex;
        GameCanvas.gfx.fillRect(8, y, 160, 15);
        drawText(GameCanvas.gfx, 0, GameCanvas.menuItems[GameCanvas.menuIndex], GameCanvas.menuX, y + 1, GameCanvas.menuStyle);
    }

    /**
     * Shows the value text textBase + value right-aligned on a row; a negative row draws nothing.
     */
    public static final void drawMenuItem(final int row, final int value, final int textBase) {
        if (row < 0) {
            return;
        }
        drawText(GameCanvas.gfx, 0, value + textBase, 164, GameCanvas.menuTop + 15 * row + 1, 2);
    }

    public static final void drawMenuToggle(final int row, final boolean enabled) {
        drawMenuItem(row, enabled ? 1 : 0, 24);
    }

    /**
     * Prepares help: an x shift per picture so its leftmost part sits at the margin, then
     * word-wrapping of text 28 into lines at most 155 pixels wide.
     */
    public static final void buildHelpText() {
        for (int i = 0; i < GameCanvas.animLengths[57]; ++i) {
            int minX = 0;
            for (int j = GameCanvas.tileRowIndex[lookupAnimFrame(57, i)]; GameCanvas.tileSpriteIds[j] >= 0; ++j) {
                minX = Math.min(minX, GameCanvas.tileOffsetX[j]);
            }
            GameCanvas.helpPictureX[i] = -minX;
        }
        // word-wrap the help text into lines of at most 155 pixels
        final int[] lineStarts = new int[100];
        int lineWidth = 0;
        int widthAtBreak = 0;
        int breakAt = -1;
        final short end = GameCanvas.glyphStart[29];
        for (int i = lineStarts[0] = GameCanvas.glyphStart[28]; i < end; ++i) {
            final byte glyph;
            switch (glyph = GameCanvas.glyphBytes[i]) {
                case -5:
                    // A picture marker also ends the line, and the picture is drawn on the next
                    // line.
                    GameCanvas.helpPictureLine[GameCanvas.helpPictureCount++] = GameCanvas.helpLineCount + 1;
                    // falls through
                case -2:
                    lineStarts[++GameCanvas.helpLineCount] = i + 1;
                    breakAt = -1;
                    lineWidth = 0;
                    widthAtBreak = 0;
                    break;
                case -1:
                    breakAt = i;
                    lineWidth += glyphAdvance(0, glyph);
                    widthAtBreak = lineWidth;
                    break;
                default:
                    // Past 155 pixels the line breaks after the last space and keeps the width of
                    // the part after it; a word longer than a line is not split.
                    if ((lineWidth += glyphAdvance(0, glyph)) > 155 && breakAt >= 0) {
                        lineStarts[++GameCanvas.helpLineCount] = breakAt + 1;
                        breakAt = -1;
                        lineWidth -= widthAtBreak;
                    }
                    break;
            }
        }
        GameCanvas.helpLineStarts = new short[GameCanvas.helpLineCount + 1];
        for (int k = 0; k <= GameCanvas.helpLineCount; ++k) {
            GameCanvas.helpLineStarts[k] = (short)lineStarts[k];
        }
    }

    /**
     * Draws one help line into ring slot line % 12 at y 26 + 13 * slot. The end index is one byte
     * before the next line's start, which drops the space or break that ended the line.
     */
    public static final void drawHelpLine(final int line) {
        final int y = 26 + line % 12 * 13;
        GameCanvas.bufferGfx.setColor(6710886);
        GameCanvas.bufferGfx.setClip(0, 0, 176, 208);
        GameCanvas.bufferGfx.fillRect(6, y, 159, 13);
        if (line < GameCanvas.helpLineCount) {
            drawTextBytes(GameCanvas.bufferGfx, 0, GameCanvas.glyphBytes, GameCanvas.helpLineStarts[line], GameCanvas.helpLineStarts[line + 1] - 1, 8, y, 0);
        }
    }

    /**
     * Scrolls one line per key press, repeating every 200 ms while held, and draws only the newly
     * exposed line into the ring.
     */
    public static final void drawHelp() {
        waitFrames(GameCanvas.menuRepeat ? 200 : 0);
        GameCanvas.menuRepeat = false;
        if ((GameCanvas.keyState & 0x802) != 0x0 && GameCanvas.menuIndex > 0) {
            drawHelpLine(--GameCanvas.menuIndex);
            GameCanvas.menuRepeat = true;
        }
        else if ((GameCanvas.keyState & 0x40) != 0x0 && GameCanvas.menuIndex < GameCanvas.menuCount) {
            drawHelpLine(GameCanvas.menuIndex + 12);
            ++GameCanvas.menuIndex;
            GameCanvas.menuRepeat = true;
        }
        final int offset = 156 - GameCanvas.menuIndex % 12 * 13;
        final int split = 26 + offset;
        GameCanvas.gfx.setClip(0, 0, 176, split);
        GameCanvas.gfx.drawImage(GameCanvas.levelBuffer, 0, -156 + offset, 20);
        GameCanvas.gfx.setClip(0, split, 176, 208);
        GameCanvas.gfx.drawImage(GameCanvas.levelBuffer, 0, offset, 20);
        for (int i = 0; i < GameCanvas.helpPictureCount; ++i) {
            drawSpriteGroup(GameCanvas.gfx, lookupAnimFrame(57, i), 8 + GameCanvas.helpPictureX[i], 26 + (GameCanvas.helpPictureLine[i] - GameCanvas.menuIndex) * 13);
        }
        // The frame is redrawn over the edges to hide lines that spill past the text area.
        GameCanvas.gfx.setClip(0, 0, 176, 26);
        GameCanvas.gfx.drawImage(GameCanvas.levelBuffer, 0, 0, 20);
        GameCanvas.gfx.setClip(0, 182, 176, 208);
        GameCanvas.gfx.drawImage(GameCanvas.levelBuffer, 0, 0, 20);
        GameCanvas.gfx.setClip(0, 0, 6, 208);
        GameCanvas.gfx.drawImage(GameCanvas.levelBuffer, 0, 0, 20);
        GameCanvas.gfx.setClip(167, 0, 176, 208);
        GameCanvas.gfx.drawImage(GameCanvas.levelBuffer, 0, 0, 20);
        GameCanvas.gfx.setClip(0, 0, 176, 208);
        GameCanvas.gfx.setColor(8947848);
        GameCanvas.gfx.fillRect(171, 26, 5, 156);
        GameCanvas.gfx.setColor(16777215);
        // The scroll thumb travels 130 pixels over the scroll range.
        GameCanvas.gfx.fillRect(171, 26 + GameCanvas.menuIndex * 130 / GameCanvas.menuCount, 5, 26);
        if (GameCanvas.menuIndex != 0) {
            drawSpriteGroup(GameCanvas.gfx, 134, 176, 26);
        }
        if (GameCanvas.menuIndex < GameCanvas.menuCount) {
            drawSpriteGroup(GameCanvas.gfx, 135, 176, 182);
        }
    }

    /**
     * The first two bytes of text 30 give the grid columns and rows, and text 31 holds one glyph
     * per cell; the last cell acts as delete. With 8 columns a cell is 20 pixels wide and the grid
     * starts at x (176 - 140) >> 1 = 18.
     */
    public static final void drawNameGrid() {
        final short layout = GameCanvas.glyphStart[30];
        GameCanvas.gridCols = GameCanvas.glyphBytes[layout];
        GameCanvas.gridRows = GameCanvas.glyphBytes[layout + 1];
        GameCanvas.gridCells = textLength(31);
        GameCanvas.gridCellW = 160 / GameCanvas.gridCols;
        GameCanvas.gridCellH = 145 / (GameCanvas.gridRows + 1);
        GameCanvas.gridOriginX = 176 - (GameCanvas.gridCols - 1) * GameCanvas.gridCellW >> 1;
        GameCanvas.gridOriginY = 216 - (GameCanvas.gridRows - 1) * GameCanvas.gridCellH >> 1;
        drawFrameBox(29, 46, 42, 43, 170);
        GameCanvas.bufferGfx.setClip(0, 0, 176, 208);
        GameCanvas.bufferGfx.setColor(6710886);
        GameCanvas.bufferGfx.fillRoundRect(3, 20, 171, 20, 8, 8);
        GameCanvas.bufferGfx.setColor(11184810);
        GameCanvas.bufferGfx.drawRoundRect(3, 20, 170, 19, 8, 8);
        final short letters = GameCanvas.glyphStart[31];
        for (int i = 0; i < GameCanvas.gridCells; ++i) {
            final int row = i / GameCanvas.gridCols;
            final int column = i % GameCanvas.gridCols;
            final int x = GameCanvas.gridOriginX + column * GameCanvas.gridCellW;
            final int y = GameCanvas.gridOriginY + row * GameCanvas.gridCellH + 1;
            drawTextBytes(GameCanvas.bufferGfx, 0, GameCanvas.glyphBytes, letters + i, letters + i + 1, x, y, 1);
        }
        GameCanvas.cursorIndex = 0;
        GameCanvas.lastKeyIndex = -1;
    }

    /**
     * If the record is missing or unreadable, every entry gets the default name from text 43 and
     * score 0.
     */
    public static final void loadHighScores() {
        try {
            final DataInputStream record = openRecord("ss_hof");
            record.read(GameCanvas.hofNameLengths);
            for (int i = 0; i < GameCanvas.hofCount; ++i) {
                record.read(GameCanvas.hofNames[i]);
                GameCanvas.hofScores[i] = record.readInt();
            }
        }
        catch (Exception ex) {
            for (int j = 0; j < GameCanvas.hofCount; ++j) {
                GameCanvas.hofNameLengths[j] = copyGlyphs(43, GameCanvas.hofNames[j]);
                GameCanvas.hofScores[j] = 0;
            }
        }
    }

    /**
     * Draws the table into the buffer once, highlighting a newly added row; the highlight is then
     * cleared so a later visit shows none.
     */
    public static final void drawHighScores() {
        drawFrameBox(3, 8, 17, 20, 170);
        if (GameCanvas.hofHighlight >= 0) {
            GameCanvas.bufferGfx.setColor(14483456);
            GameCanvas.bufferGfx.setClip(0, 0, 176, 208);
            GameCanvas.bufferGfx.fillRect(8, GameCanvas.hofTop + GameCanvas.hofHighlight * 15, 160, 15);
        }
        int y = GameCanvas.hofTop + 1;
        for (int i = 0; i < GameCanvas.hofCount; ++i) {
            drawTextBytes(GameCanvas.bufferGfx, 0, GameCanvas.hofNames[i], 0, GameCanvas.hofNameLengths[i], 12, y, 0);
            drawNumber(GameCanvas.bufferGfx, 0, GameCanvas.hofScores[i], 164, y, 2);
            y += 15;
        }
        GameCanvas.hofHighlight = -1;
    }

    /**
     * Digits type letters multi-tap style from texts 32 to 41: another press of the same digit
     * within 1 second replaces the last letter with the next in its group. A new letter is refused
     * when the name would pass 30 glyphs or 88 pixels.
     */
    public static final void handleNameKey(final int keyCode, final int action) {
        if (keyCode >= 48 && keyCode <= 57) {
            // multi-tap entry: repeated presses of a digit cycle through its letters
            final int digit = keyCode - 48;
            final int letterSet = 32 + digit;
            final int letterCount = textLength(letterSet);
            final long currentTimeMillis = System.currentTimeMillis();
            if (digit != GameCanvas.lastKeyIndex || GameCanvas.nameLength <= 0 || currentTimeMillis >= GameCanvas.keyRepeatDeadline || letterCount <= 1) {
                GameCanvas.lastKeyIndex = digit;
                GameCanvas.keyRepeatStep = 0;
                GameCanvas.nameBuffer[GameCanvas.nameLength++] = GameCanvas.glyphBytes[GameCanvas.glyphStart[letterSet] + GameCanvas.keyRepeatStep];
                if (GameCanvas.nameLength > 30 || measureBytes(0, GameCanvas.nameBuffer, 0, GameCanvas.nameLength) > 88) {
                    --GameCanvas.nameLength;
                    GameCanvas.lastKeyIndex = -1;
                }
            }
            else {
                GameCanvas.keyRepeatStep = (GameCanvas.keyRepeatStep + 1) % letterCount;
                GameCanvas.nameBuffer[GameCanvas.nameLength - 1] = GameCanvas.glyphBytes[GameCanvas.glyphStart[letterSet] + GameCanvas.keyRepeatStep];
            }
            GameCanvas.keyRepeatDeadline = currentTimeMillis + 1000L;
        }
        else {
            GameCanvas.lastKeyIndex = -1;
            // The -6 soft key deletes the last letter.
            if (keyCode == -6) {
                if (GameCanvas.nameLength > 0) {
                    --GameCanvas.nameLength;
                }
            }
            else {
                switch (action) {
                    case 1: {
                        GameCanvas.cursorIndex = Math.max(GameCanvas.cursorIndex - GameCanvas.gridCols, 0);
                        break;
                    }
                    case 2: {
                        GameCanvas.cursorIndex = Math.max(GameCanvas.cursorIndex - 1, 0);
                        break;
                    }
                    case 5: {
                        GameCanvas.cursorIndex = Math.min(GameCanvas.cursorIndex + 1, GameCanvas.gridCells - 1);
                        break;
                    }
                    case 6: {
                        GameCanvas.cursorIndex = Math.min(GameCanvas.cursorIndex + GameCanvas.gridCols, GameCanvas.gridCells - 1);
                        break;
                    }
                    case 8: {
                        // the last grid cell deletes a letter
                        if (GameCanvas.cursorIndex == GameCanvas.gridCells - 1) {
                            if (GameCanvas.nameLength > 0) {
                                --GameCanvas.nameLength;
                            }
                            break;
                        }
                        // Selecting a grid letter appends it unless the name would pass 88 pixels.
                        GameCanvas.nameBuffer[GameCanvas.nameLength++] = GameCanvas.glyphBytes[GameCanvas.glyphStart[31] + GameCanvas.cursorIndex];
                        if (measureBytes(0, GameCanvas.nameBuffer, 0, GameCanvas.nameLength) > 88) {
                            --GameCanvas.nameLength;
                        }
                        break;
                    }
                    case 22: {
                        // Finishing queues command 1004, which inserts the name into the table.
                        GameCanvas.pendingScreen = 1004;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Highlights the grid cell under the cursor and shows the name centred near the top.
     */
    public static final void drawNameEntry() {
        drawBackground();
        final int column = GameCanvas.cursorIndex % GameCanvas.gridCols;
        final int row = GameCanvas.cursorIndex / GameCanvas.gridCols;
        final int x = GameCanvas.gridOriginX + column * GameCanvas.gridCellW;
        final int y = GameCanvas.gridOriginY + row * GameCanvas.gridCellH;
        GameCanvas.gfx.setColor(14483456);
        GameCanvas.gfx.fillRect(x - (GameCanvas.gridCellW >> 1), y, GameCanvas.gridCellW, 15);
        final int letter = GameCanvas.glyphStart[31] + GameCanvas.cursorIndex;
        drawTextBytes(GameCanvas.gfx, 0, GameCanvas.glyphBytes, letter, letter + 1, x, y + 1, 1);
        drawTextBytes(GameCanvas.gfx, 0, GameCanvas.nameBuffer, 0, GameCanvas.nameLength, 88, 23, 1);
    }

    /**
     * Shows the pressed arrow for 300 ms.
     */
    private static final void setAnimTimer(final int animKind) {
        GameCanvas.animKind = animKind;
        GameCanvas.animDeadline = System.currentTimeMillis() + 300L;
    }

    /**
     * Shows the highlighted title entry between two arrows that light up briefly after a press.
     */
    public static final void drawTitle() {
        GameCanvas.gfx.drawImage(GameCanvas.currentImage, 0, 0, 20);
        drawText(GameCanvas.gfx, 0, GameCanvas.titleMenu[GameCanvas.menuIndex], 88, 196, 5);
        final long currentTimeMillis = System.currentTimeMillis();
        drawSpriteGroup(GameCanvas.gfx, (currentTimeMillis < GameCanvas.animDeadline && GameCanvas.animKind == 2) ? 162 : 163, 20, 196);
        drawSpriteGroup(GameCanvas.gfx, (currentTimeMillis < GameCanvas.animDeadline && GameCanvas.animKind == 5) ? 164 : 165, 156, 196);
    }

    /**
     * Actions 2 and 5 move through the title entries with wrap-around, skipping the locked one;
     * select returns true.
     */
    public static final boolean menuAdjust(final int action) {
        switch (action) {
            case 2: {
                setAnimTimer(2);
                do {
                    if (--GameCanvas.menuIndex < 0) {
                        GameCanvas.menuIndex = GameCanvas.titleMenu.length - 1;
                    }
                } while (GameCanvas.menuIndex == GameCanvas.menuLocked);
                break;
            }
            case 5: {
                setAnimTimer(5);
                do {
                    if (++GameCanvas.menuIndex >= GameCanvas.titleMenu.length) {
                        GameCanvas.menuIndex = 0;
                    }
                } while (GameCanvas.menuIndex == GameCanvas.menuLocked);
                break;
            }
            case 8: {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads up to 35000 bytes for sound 0 and 15000 for others, then plays and stops it once.
     */
    private static final void loadSound(final int index) {
        try {
            final InputStream open = openResourceStream(new StringBuffer().append("/").append(index).append(".amr").toString());
            final byte[] b = new byte[(index == 0) ? 35000 : 15000];
            open.read(b);
            GameCanvas.sounds[index] = new Sound(b, 5);
            GameCanvas.sounds[index].play(1);
            GameCanvas.sounds[index].stop();
        }
        catch (Exception ex) {}
    }

    /**
     * Realizes and prefetches the MIDI player at load time.
     */
    private static final void loadMusic(final int index) {
        try {
            final Player player = Manager.createPlayer(openResourceStream(new StringBuffer().append("/").append(index).append(".mid").toString()), "audio/midi");
            GameCanvas.players[index] = player;
            player.realize();
            player.prefetch();
        }
        catch (Exception ex) {}
    }

    public static final void noOp() {
    }

    /**
     * Sound 12 shares sound 2 and sound 11 shares sound 10.
     */
    public static final void aliasSounds() {
        GameCanvas.sounds[12] = GameCanvas.sounds[2];
        GameCanvas.sounds[11] = GameCanvas.sounds[10];
    }

    /**
     * Loads effects 1 to 12; slot 0 is the title music player.
     */
    public static final void loadAllSounds() {
        for (int i = 1; i < 13; ++i) {
            loadSound(i);
        }
    }

    public static final void loadMusicDefault() {
        loadMusic(0);
    }

    /**
     * Stops the current sound when music is switched off, or on.
     */
    public static final void toggleMusic() {
        GameCanvas.musicOn = !GameCanvas.musicOn;
        stopSound();
    }

    /**
     * Plays only when musicOn is set, after stopping the current sound. Sounds without priority
     * are dropped for 250 ms after another starts, and a music player takes precedence over a
     * sample in the same slot.
     */
    public static final void playSound(final int index) {
        if (index < 0) {
            return;
        }
        final long currentTimeMillis = System.currentTimeMillis();
        if (GameCanvas.musicOn && (currentTimeMillis > GameCanvas.lastSoundTime || GameCanvas.soundPriority[index]) && (GameCanvas.sounds[index] != null || GameCanvas.players[index] != null)) {
            stopSound();
            if (GameCanvas.players[index] != null) {
                try {
                    GameCanvas.players[index].setMediaTime(0L);
                }
                catch (Exception ex) {}
                try {
                    GameCanvas.players[index].start();
                }
                catch (Exception ex2) {}
            }
            else {
                try {
                    GameCanvas.sounds[index].play(1);
                }
                catch (Exception ex3) {}
            }
            GameCanvas.currentSound = index;
            GameCanvas.lastSoundTime = currentTimeMillis + 250L;
        }
    }

    /**
     * Stops whichever form the current sound has; the missing one throws and is skipped.
     */
    public static final void stopSound() {
        try {
            GameCanvas.sounds[GameCanvas.currentSound].stop();
        }
        catch (Exception ex) {}
        try {
            GameCanvas.players[GameCanvas.currentSound].stop();
        }
        catch (Exception ex2) {}
        GameCanvas.currentSound = -1;
    }
}
