/*
 * Runs a magnet platform game on a MIDP canvas. run() ticks updateGame, which advances the current
 * screen (loading splash, menus, a scrolling level or an endless runner), then repaints through
 * paint and drawState. loadLevel reads a level into levelData and spawns enemies and triggers into
 * parallel arrays. Each play tick, updatePlaying runs events, enemies and movePlayer, whose four
 * substeps push the player off line segments of the 3x3 tiles around it, in fixed point where 256
 * units make one pixel. The camera in scrollX/scrollY either pans by panCamera or follows the
 * player, and every draw method turns world positions into screen pixels from it. Several fields
 * serve more than one state, such as boltX, burstSize, levelClock, hookX and the particle arrays,
 * so their meaning depends on the active screen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * run() is the body of the game thread: it updates and repaints until running turns false, then
 * shuts down the application.
 */
public final class GameCanvas extends GameCanvasBase implements Runnable {

    /**
     * Used both to draw text and to measure it: after drawText, lineCount gives the number of
     * wrapped lines, which loadLanguage stores as page lengths.
     */
    public TextRenderer textRenderer = new TextRenderer();
    public Image menuBack;
    public Image menuTitle;
    public Image menuIcon;
    public Image pauseIcon;
    public Image menuJoe;
    public Image menuJoe2;
    public Image menuJoe3;
    public Image menuWall;
    public Image joeSprite;
    public Image tileSet;
    public Image decorSet;
    public Image arrowSprites;
    /**
     * Indexed by variant, so a level and the runner pick one of two parallax backgrounds.
     */
    public Image[] backLayers = new Image[2];
    public Image foreLayer1;
    public Image foreLayer2;
    public Image cannonSprite;
    public Image pipeEnd;
    public Image pipe;
    public Image teleportSprite;
    public Image hookSprite;
    public Image alertLamp;
    public Image bees;
    public Image water1;
    public Image water2;
    public Image water3;
    public Image grass;
    public Image gunfire;
    public Image badJoe;
    public Image joeFire;
    public Image joeGirl;
    public Image littleJoe;
    public Image joeFlora;
    public Image joeHood;
    public Image joeRobot;
    public Image joeSpider;
    public Image spike;
    public Image spikeEnd;
    public Image smashX;
    public Image smashY;
    /**
     * The three debris frames drawn while a smash wall breaks apart, cycled by tickCount.
     */
    public Image[] smashFrames = new Image[3];
    public Image skate1;
    public Image skate2;
    public Image successOrFailImage;
    public Image wapLinkImage;
    /**
     * Taken from the menuJoe image size in loadImages(3); the menu column is menuWidth wide and
     * centred by menuLeft.
     */
    public int menuWidth = 0;
    public int menuHeight = 0;
    /**
     * Holds two meanings: while playing it is the size drawBurst is given, and on the level picker
     * it stores the tick phase for key repeat.
     */
    public int burstSize;
    /**
     * -1 means the four menu figures rest; 0 to 4 pick one jumpTable animation in updateBackdrop.
     */
    public int backdropMode = -1;
    /**
     * Offsets, in percent of the menu size, that drawFigures adds to the four figure positions;
     * updateBackdrop writes them from jumpTable.
     */
    public byte figureX1;
    public byte figureX2;
    public byte figureY1;
    public byte figureY2;
    public byte figureX3;
    public byte figureX4;
    public byte figureY3;
    public byte figureY4;
    /**
     * Half the height of menuJoe3; drawFigures clips menuJoe3 to this band.
     */
    public byte menuJoeHalf;
    public byte smashStep;
    public byte littleJoeSize;
    public byte dotSize;
    /**
     * Screen y where text pages start: below the 2-pixel margin, the title image and one icon row.
     */
    public byte menuTopY;
    /**
     * Number of text lines a page shows, derived in loadImages(3) from the free height and the
     * font's line height.
     */
    public byte textHeight;
    public byte menuBackSize;
    /**
     * Width of one icon in the menuIcon strip; the code takes it from the strip's height, so the
     * icons are square.
     */
    public byte menuIconW;
    public byte menuLeft;
    /**
     * Six rows of 32 offsets, indexed by tickCount % 32. Every row starts and ends at 0, so an
     * animation that runs for one full period returns the figures to rest.
     */
    public static final byte[][] jumpTable = {
        {0, 2, 4, 6, 8, 9, 10, 10, 9, 7, 6, 4, 2, 0, 0, 2, 4, 6, 8, 9, 10, 10, 9, 8, 6, 4, 2, 0, 0, 0, 0, 0},
        {0, 0, 0, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 3, 3, 3, 3, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, -1, -2, -3, -3, -3, -3, -2, -2, -1, 1, 2, 3, 5, 6, 8, 9, 9, 10, 11, 11, 11, 10, 9, 9, 7, 6, 4, 3, 1, 0, 0},
        {0, 2, 3, 5, 6, 8, 9, 11, 12, 14, 15, 16, 16, 16, 16, 14, 13, 12, 10, 9, 7, 6, 4, 3, 1, 0, -1, -2, -2, -1, 0, 0},
        {0, 2, 4, 6, 7, 9, 10, 11, 11, 12, 12, 13, 13, 14, 14, 15, 15, 14, 14, 13, 13, 12, 12, 11, 11, 10, 9, 7, 6, 4, 2, 0},
        {0, 0, -1, -1, -2, -2, -3, -3, -3, -3, -2, -1, 0, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 11, 10, 9, 8, 7, 6, 4, 2, 0}
    };
    /**
     * One row per menu screen, indexed by pendingValue. Each entry indexes textLines, and -1 marks
     * a hidden slot that is neither counted nor drawn. Rows 0, 1, 3, 4 and 6 get slots filled or
     * cleared at run time.
     */
    public byte[][] menuItems = {
        {0, -1, 18, 2, 21, 3, 4},
        {33, 34, 35, 12, -1},
        {5, 6, 7, 8},
        {-1, -1, -1, -1, -1, -1},
        {15, 16, 34, 24, 17, -1},
        {15, 6, 16, 17, -1},
        {48, -1, -1, -1, -1, -1, -1, -1},
        {15, 6, 16, 17, -1},
        {1, -1},
        {9, -1},
        {25, -1},
        {26, -1},
        {27, -1},
        {46, -1, -1, -1, -1, -1},
        {22, -1},
        {56, -1},
        {57, -1}
    };
    /**
     * menuCursor counts visible items only. menuItemCount is rebuilt by updateMenuScroll.
     * menuScroll is the horizontal slide offset in pixels, which settles at -cursor * screenWidth.
     */
    public byte[] menuCursor = new byte[17];
    public byte[] menuItemCount = new byte[17];
    public int[] menuScroll = new int[17];
    /**
     * Vertical slide-in offset for menu items: it is set to the text height on every screen change
     * and drops by 2 each tick.
     */
    public int menuSlide = 0;
    /**
     * Wrapped line counts of the two text pages; with textHeight they bound scrollA and scrollB.
     */
    public byte pageLinesA;
    public byte pageLinesB;
    public byte scrollA = 0;
    public byte scrollB = 0;
    /**
     * Scratch points for drawBolt. loadLevel also parks the teleport destination tile in
     * boltX[0]/boltY[0] until addTrigger copies it.
     */
    public int[] boltX = new int[15];
    public int[] boltY = new int[15];
    /**
     * Tiles of the magnets that pulled the player this tick; sparkCount is reset every tick and
     * drawPlayer draws one bolt to each. One slot for each tile of the scan diamond, 41 with
     * scanRadius 4, since every one of them may hold a magnet.
     */
    public byte sparkCount = 0;
    public int[] sparkX = new int[41];
    public int[] sparkY = new int[41];
    /**
     * Shared effect particles: the death burst and win glow in updateOutcome, the runner crash
     * pieces, and the smash-wall debris offsets in particleOffset.
     */
    public int[] particleX = new int[16];
    public int[] particleY = new int[16];
    public int[] particleVelX = new int[16];
    public int[] particleVelY = new int[16];
    public int[] particleOffset = new int[16];
    /**
     * Counts presses on the skin screen towards the unlock; nothing in the code resets it.
     */
    public byte unlockCount = 0;
    /**
     * 0 or 1; it selects the tile set, background layer, colours and foreground layer of the
     * current level or runner.
     */
    public byte variant = 0;
    /**
     * Level set 0 to 3; it picks the data file in loadLevel and the slot in saveValues and
     * levelProgress.
     */
    public byte levelGroup = 0;
    public int currentLevel;
    /**
     * The level chosen in each set; the level picker moves it between 0 and saveValues for that
     * set.
     */
    public byte[] levelProgress = new byte[4];
    /**
     * Counts down the level start: above 60 the player is frozen under a level banner, and 60 to 1
     * may show a hint.
     */
    public byte introTimer;
    /**
     * Frames left of the end-of-level effect, starting at 20.
     */
    public byte fxFrames;
    /**
     * 0 while playing, 1 on a win, -1 on a loss. In the runner it keeps falling below -1 as a
     * countdown.
     */
    public byte outcome;
    /**
     * Size of a background layer image; loadImages(3) replaces these defaults with the real size.
     */
    public int backWidth = 64;
    public int backHeight = 100;
    /**
     * Parallax positions computed by updateCamera each tick; bgFrame counts foreground wraps and
     * changes how many foreground copies are stacked.
     */
    public int backX = 0;
    public int backY = 0;
    public int backBaseY = 0;
    public int foreX = 0;
    public int bgFrame = 0;
    public int foreY = 0;
    public int horizonY = 0;
    public String wapLink;
    public String versionText;
    /**
     * 0 with no link property, 1 or 3 when the property is NO, 2 when a link exists and its image
     * loaded. An odd value means no link; a value above 1 means an image can be shown.
     */
    public byte wapMode = 0;
    public byte[] levelData;
    public int levelWidth;
    public int levelHeight;
    /**
     * Positions are stored as pixels times 256, so tileFixed is 24 * 256 = 6144, tileHalfFixed
     * 3072, hitHalf (the player radius) 10 * 256 = 2560 and hitRange 5120.
     */
    public byte tileSize = 24;
    public byte spriteSize = 20;
    public int hitRange = spriteSize << 8;
    public int hitHalf = spriteSize / 2 << 8;
    public int tileFixed = tileSize << 8;
    public int tileHalfFixed = tileSize / 2 << 8;
    /**
     * Manhattan radius, in tiles, within which magnet tiles pull the player.
     */
    public byte scanRadius = 4;
    /**
     * -1 while the camera tours the level before play, 0 while it pans freely (after a teleport),
     * 1 while it is locked on the player.
     */
    public int pathState;
    /**
     * Camera centre in world pixels; draw code puts world point (scrollX, scrollY) at screen point
     * (centerX, centerY).
     */
    public int scrollX = 0;
    public int scrollY = 0;
    /**
     * Current pan speed of panCamera in pixels per tick.
     */
    public int springVelX = 0;
    public int springVelY = 0;
    /**
     * Sub-tile offset and first tile of the drawn grid, derived from the camera's top-left corner.
     */
    public int subTileX;
    public int subTileY;
    public int tileCol;
    public int tileRow;
    /**
     * Maps a tile value to a collision shape for shapeIndex and shapeCount. Values 48 and above
     * map to 13, a shape with no segments, so objects are never walls for checkCollisions.
     */
    public static final byte[] tileTypes = {
        0, 1, 2, 3, 4, 5, 12, 12, 8, 9, 10, 11, 6, 7, 12, 12, 12, 12, 12, 12, 4, 5, 4, 5, 6, 7, 6, 7, 12, 12, 12,
        12, 12, 12, 12, 12, 4, 5, 6, 7, 12, 12, 12, 12, 12, 12, 12, 12, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13,
        13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13,
        13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 12, 12, 12, 12, 12, 12, 12, 12, 13, 13, 13, 13, 13, 13, 13, 13,
        13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13
    };
    /**
     * Four values per segment: start x, start y, end x, end y, relative to the cell's top-left
     * corner. Each value is 0, half a tile or a full tile in fixed point.
     */
    public final int[] collisionOffsets = {
        0, 0, 128 * tileSize, 256 * tileSize, 128 * tileSize, 256 * tileSize, 256 * tileSize, 0, 128 * tileSize, 0,
        256 * tileSize, 256 * tileSize, 0, 256 * tileSize, 128 * tileSize, 0, 0, 256 * tileSize, 256 * tileSize, 0,
        0, 0, 256 * tileSize, 256 * tileSize, 0, 0, 256 * tileSize, 256 * tileSize, 0, 256 * tileSize,
        256 * tileSize, 0, 0, 0, 256 * tileSize, 128 * tileSize, 0, 128 * tileSize, 256 * tileSize, 256 * tileSize,
        0, 256 * tileSize, 256 * tileSize, 128 * tileSize, 0, 128 * tileSize, 256 * tileSize, 0, 0, 0, 256 * tileSize,
        0, 256 * tileSize, 0, 256 * tileSize, 256 * tileSize, 256 * tileSize, 256 * tileSize, 0, 256 * tileSize, 0,
        256 * tileSize, 0, 0
    };
    /**
     * Four values per segment: the outward normal (a, b) and the edge direction (c, d), each about
     * 256 long, for example 229 * 229 + 114 * 114 = 65437 and 181 * 181 * 2 = 65522. Shape 12 at
     * index 48 is a full block: its first segment has normal (0, -256) and direction (256, 0).
     */
    public static final int[] collisionShapes = {
        229, -114, 114, 229, -229, -114, 114, -229, 229, -114, 114, 229, -229, -114, 114,
        -229, 181, 181, 181, -181, -181, 181, 181, 181, 181, -181, 181, 181, -181, -181,
        181, -181, 114, -229, 229, 114, 114, -229, 229, 114, -114, -229, 229, -114, -114, -229,
        229, -114, 0, -256, 256, 0, 256, 0, 0, 256, 0, 256, -256, 0, -256, 0, 0, -256
    };
    /**
     * Start of each shape's first segment in collisionShapes and collisionOffsets; segment s of a
     * shape sits at shapeIndex + 4 * s.
     */
    public static final int[] shapeIndex = {0, 4, 8, 12, 16, 20, 24, 28, 32, 36, 40, 44, 48, 64, -1};
    /**
     * Segments per shape; only shape 12, the full block, has four, and shapes 13 and 14 have none.
     */
    public int[] shapeCount = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 4, 0, 0};
    /**
     * Segment length in fixed point, indexed by segment number (offset / 4); 6144, the block
     * edges, equals tileFixed.
     */
    public static final int[] shapeWeight = {6861, 6861, 6861, 6861, 8678, 8678, 8678, 8678, 6861, 6861, 6861,
        6861, 6144, 6144, 6144, 6144, 1};
    /**
     * Shape and flag for each of the 3x3 cells around the player, filled by scanNeighbours in
     * row-major order.
     */
    public byte[] cellShapes = new byte[9];
    public byte[] cellFlags = new byte[9];
    /**
     * Fixed-point offsets of the nine cells from the player's tile, in the same row-major order.
     */
    public final int[] cellOffsetX = {
        -256 * tileSize, 0, 256 * tileSize, -256 * tileSize, 0, 256 * tileSize, -256 * tileSize, 0, 256 * tileSize
    };
    public final int[] cellOffsetY = {
        -256 * tileSize, -256 * tileSize, -256 * tileSize, 0, 0, 0, 256 * tileSize, 256 * tileSize, 256 * tileSize
    };
    /**
     * 1 while the magnet is on. Set from the key every play tick, inverted for skin 3, and forced
     * to 0 during intros, results and trigger rides.
     */
    public int magnetOn = 0;
    public int playerTileX;
    public int playerTileY;
    public int tileOriginX;
    public int tileOriginY;
    /**
     * playerX/playerY are world positions in fixed point; playerPxX/playerPxY are the same in
     * pixels, refreshed by updateCamera.
     */
    public int playerX;
    public int playerY;
    public int velX;
    public int velY;
    public int playerPxX;
    public int playerPxY;
    /**
     * Rolling animation angle 0 to 255; the sprite frame is animPhase >> 4, one of 16 frames 20
     * pixels wide.
     */
    public int animPhase;
    /**
     * Speed along the surface last touched, clamped to ±256; it drives animPhase.
     */
    public int slope;
    public int gravity = 12;
    /**
     * hasHook is 1 when the level contains hook tile 72. hookX/hookY first hold hook pixel
     * positions for the camera tour and, once play starts, the player's last three moves, which
     * drawPlayer uses as a trail of collected hooks.
     */
    public byte hasHook;
    public byte hookCount;
    public int[] hookX = new int[3];
    public int[] hookY = new int[3];
    /**
     * Scratch values for the segment test in checkCollisions; recordCollision reads distX, distY,
     * closestX and closestY straight after they are set.
     */
    public int normalX;
    public int normalY;
    public int tangentX;
    public int tangentY;
    public int relX;
    public int relY;
    public int edgeX;
    public int edgeY;
    public int closestX;
    public int closestY;
    public int distX;
    public int distY;
    public int distSq;
    public int segLen;
    /**
     * Up to three contacts of one substep: segment offset, normal x and y scaled by 256, squared
     * distance, and closest point x and y.
     */
    public int[][] hits = {
        {0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0}
    };
    public int hitCount = 0;
    public int minDist;
    public int bestIndex;
    public int lineStartX;
    public int lineStartY;
    public int lineEndX;
    public int lineEndY;
    /**
     * In the runner, ticks of skate sparks after a landing, set from the landing speed.
     */
    public int bounceTimer;
    public int projT;
    public int approachSpeed;
    /**
     * 2560 * 2560 = 6553600; a segment whose closest point lies closer than this touches the
     * player.
     */
    public int squaredRadius = hitHalf * hitHalf;
    /**
     * Parallel arrays, one slot per enemy. Velocity, state and limit slots mean different things
     * per enemyType, as set up in addEnemy. loadLevel spawns while fewer than 31 are taken, and a
     * gunner takes two, so slot 31 is the last one used.
     */
    public int enemyCount = 0;
    public int[] enemyType = new int[32];
    public int[] enemyX = new int[32];
    public int[] enemyY = new int[32];
    public int[] enemyVelX = new int[32];
    public int[] enemyVelY = new int[32];
    public int[] enemyState = new int[32];
    public int[] enemyLimitA = new int[32];
    public int[] enemyLimitB = new int[32];
    public int[] enemyScreenX = new int[32];
    public int[] enemyScreenY = new int[32];
    /**
     * rising is 1 while the player keeps rising after a type-81 trigger; onHook is 1 while
     * riding a type-80 hook.
     */
    public byte rising = 0;
    public byte onHook = 0;
    /**
     * Below 0 the player is being pulled into activeTrigger, 0 means no trigger, above 0 the
     * trigger's action runs.
     */
    public byte triggerPhase = 0;
    public byte activeTrigger = 0;
    /**
     * Parallel arrays, one slot per trigger; velocity and timer slots hold per-type data from
     * addTrigger.
     */
    public int triggerCount = 0;
    public int[] triggerType = new int[32];
    public int[] triggerX = new int[32];
    public int[] triggerY = new int[32];
    public int[] triggerVelX = new int[32];
    public int[] triggerVelY = new int[32];
    public int[] triggerTimer = new int[32];
    public int[] triggerCounter = new int[32];
    /**
     * Tile of the trigger last touched, used by drawGame to find the active trigger on screen.
     */
    public byte triggerTileX = 0;
    public byte triggerTileY = 0;
    /**
     * In the runner, the number of tile columns covered. On the result screens it is 1 when
     * drawResult should loop all six frames.
     */
    public int levelClock;
    /**
     * Ring buffers of 20 runner columns: groundPattern picks ground art, obstaclePattern picks an
     * obstacle column from obstacleTiles.
     */
    public byte[] groundPattern = new byte[20];
    public byte[] obstaclePattern = new byte[20];
    /**
     * Vertical offset of the rear skate in the runner, from 0 to 4 depending on vertical speed.
     */
    public byte bobOffset;
    /**
     * Runner speed increase applied on each tick spent in a column that is a multiple of 20.
     */
    public byte accelStep = 38;

    /**
     * Runner ground art: each row lists eight tile values, chosen per column by groundPattern.
     */
    public static final byte[][] groundRows = {
        {63, 113, 63, 112, 63, 63, 63, 63},
        {6, 6, 6, 6, 6, 6, 6, 6},
        {40, 41, 41, 41, 40, 42, 44, 40},
        {41, 40, 44, 42, 41, 40, 42, 46}
    };
    public static final byte[][] skyTiles = {
        {40, 41, 42, 40, 44, 40, 46, 40},
        {18, 18, 18, 18, 18, 18, 18, 18}
    };
    /**
     * Runner obstacle columns: obstacleTiles[row][pattern] for the five rows the player can occupy.
     * 64 kills, 104 draws decoration, and 105 draws the distance marker.
     */
    public byte[][] obstacleTiles = {
        {63, 104, 64, 63, 63, 63, 64, 63, 64},
        {63, 104, 64, 64, 63, 63, 63, 63, 64},
        {63, 105, 63, 64, 64, 63, 63, 64, 64},
        {63, 63, 63, 63, 64, 64, 63, 64, 63},
        {63, 63, 63, 63, 63, 64, 64, 64, 63}};

    public GameCanvas() {
        // Screen -4 makes paint draw nothing until setup ends. The last call enters loading screen
        // -3 with pendingValue -1, which updateLoading then counts up.
        setScreen(-4);
        keyStates = new byte[11];
        clearKeyStates();
        loadAppProperties();
        layoutScreen();
        parseConfig("/cfg.txt");
        setScreenAndValue(-3, -1);
        tickCount = 0;
    }

    /**
     * Reads the version and optional link properties. Any exception or a null version falls back
     * to 1.0, so versionText always reads "V " followed by a value.
     */
    private void loadAppProperties() {
        try {
            versionText = magneticjoe2.instance.getAppProperty("MIDlet-Version");
        } catch (Exception e) {
            versionText = "1.0";
        }
        if (versionText == null) {
            versionText = "1.0";
        }
        versionText = new StringBuffer().append("V ").append(versionText).toString();
        try {
            wapLink = magneticjoe2.instance.getAppProperty("WAP-LINK");
        } catch (Exception e) {
            wapLink = null;
        }
        if (wapLink != null) {
            menuItems[0][1] = 19;
            if (wapLink.compareTo("NO") == 0) {
                wapMode = 1;
                if (checkImage("/NoWapLink1.png")) {
                    wapMode = 3;
                }
            } else {
                wapLink = new StringBuffer().append("http://").append(wapLink).toString();
                if (checkImage("/WapLink1.png")) {
                    wapMode = 2;
                }
            }
        }
    }

    /**
     * Loads textLines for one index of languageNames and rebuilds the strings derived from
     * settings. An index outside 0 to langCount-1 leaves textLines null.
     */
    private void loadLanguage(int language) {
        if (language < 0 || language >= langCount) {
            textLines = null;
            return;
        }

        textLines = loadTextLines(languageNames[language]);
        // Option labels are joined with a state word: 13 plus the 0/1 flags tourOn and hintsOn
        // picks one of two words, and sound uses 30 plus soundLevel, with -1 shown like 0.
        textLines[33] = new StringBuffer().append(textLines[10]).append(" ").append(textLines[13 + tourOn]).toString();
        if (options.soundLevel == -1) {
            textLines[34] = new StringBuffer().append(textLines[11]).append(" ").append(textLines[30]).toString();
        } else {
            textLines[34] = new StringBuffer().append(textLines[11]).append(" ").append(textLines[30 + options.soundLevel]).toString();
        }
        textLines[35] = new StringBuffer().append(textLines[23]).append(" ").append(textLines[13 + hintsOn]).toString();
        textLines[28] = new StringBuffer().append("MAGNETIC JOE 2\n").append(versionText).append("\n\n").append(textLines[28]).toString();
        // Lays each page out at menuWidth - 10 only to read lineCount; pageLinesA and pageLinesB
        // then bound the scrolling of screens 7 and 5, and both scroll positions restart at the
        // top.
        textRenderer.drawText(textLines[28], 0, 0, menuWidth - 10, 0, -1, true,
                Graphics.HCENTER | Graphics.TOP, graphics);
        pageLinesA = (byte) textRenderer.lineCount;
        textRenderer.drawText(textLines[29], 0, 0, menuWidth - 10, 0, -1, true,
                Graphics.HCENTER | Graphics.TOP, graphics);
        pageLinesB = (byte) textRenderer.lineCount;
        scrollB = 0;
        scrollA = 0;
    }

    // Pull of a magnet tile on the player, depending on the tile type and its offset.
    private void adjustVelocity(int direction, int dx, int dy) {
        // direction is a magnet tile value from 16 to 27, and dx, dy the tile's offset in tiles
        // from the player's tile, as passed by movePlayer. Every magnet in range adds its push
        // once per tick, so pulls from several magnets add up. In the first four cases the side
        // offset adds a smaller second push, and a zero offset adds none.
        switch (direction) {
            case 16:
                velX += 32;
                if (dy > 0) {
                    velY += 12;
                }
                if (dy < 0) {
                    velY -= 24;
                }
                break;
            case 17:
                velX -= 32;
                if (dy > 0) {
                    velY += 12;
                }
                if (dy < 0) {
                    velY -= 24;
                }
                break;
            case 18:
                velY -= 44;
                if (dx < 0) {
                    velX -= 16;
                }
                if (dx > 0) {
                    velX += 16;
                }
                break;
            case 19:
                velY += 20;
                if (dx < 0) {
                    velX -= 16;
                }
                if (dx > 0) {
                    velX += 16;
                }
                break;
            case 20:
            case 27:
                velX += 24;
                velY -= 32;
                break;
            case 21:
            case 26:
                velX -= 24;
                velY -= 32;
                break;
            case 22:
            case 25:
                velX -= 24;
                velY += 16;
                break;
            case 23:
            case 24:
                velX += 24;
                velY += 16;
                break;
        }
    }

    /**
     * Points image fields at blankImage before loadImages decodes a new set, so drawing code finds
     * a blank image instead of the old one. Modes 0 and 2 clear the whole images array, 1 the
     * level art, 3 the link image and the title, and 4 and 5 single images.
     */
    private void releaseImages(byte mode) {
        switch (mode) {
            case 0:
            case 2:
                for (int n = 0; n < images.length; n++) {
                    images[n] = blankImage;
                }
                break;
            case 1:
                wapLinkImage = blankImage;
                successOrFailImage = blankImage;
                tileSet = blankImage;
                decorSet = blankImage;
                alertLamp = blankImage;
                water1 = blankImage;
                water2 = blankImage;
                water3 = blankImage;
                bees = blankImage;
                grass = blankImage;
                break;
            case 3:
                wapLinkImage = blankImage;
                if (images[titleIndex] != blankImage) {
                    images[titleIndex] = blankImage;
                }
                break;
            case 4:
                successOrFailImage = blankImage;
                break;
            case 5:
                wapLinkImage = blankImage;
                break;
        }
    }

    /**
     * Each screen code first releases the matching images and requests garbage collection, so the
     * old set can be freed before the new one is decoded. Failed loads inside the try blocks are
     * ignored and leave the earlier value in place.
     */
    private void loadImages(byte screen) {
        int i = 0;
        releaseImages(screen);
        System.gc();
        switch (screen) {
            case 0:
                // Loads the splash images until the next one is missing.
                try {
                    while (true) {
                        images[i] = Image.createImage(new StringBuffer().append("/d").append(i).append(".png").toString());
                        i++;
                    }
                } catch (Exception e) {
                    // titleIndex becomes the number of splash images found, so images[titleIndex]
                    // is the free slot that case 2 fills with the title; pendingValue walks 0 to
                    // titleIndex on the splash.
                    titleIndex = (byte) i;
                    return;
                }
            case 1:
                // Variant 0 and variant 1 levels each load their own tile set and decorations plus
                // the animated extras that only that look draws.
                if (variant == 0) {
                    try {
                        tileSet = Image.createImage(new StringBuffer().append(FontData.gfxPath).append("/set_basic1.png").toString());
                        decorSet = Image.createImage(new StringBuffer().append(FontData.gfxPath).append("/dec1.png").toString());
                        alertLamp = Image.createImage(new StringBuffer().append(FontData.gfxPath).append("/alertlamp.png").toString());
                        gunfire = Image.createImage(new StringBuffer().append(FontData.gfxPath).append("/gunfire.png").toString());
                    } catch (Exception ex) {
                    }
                }
                if (variant == 1) {
                    try {
                        tileSet = Image.createImage(new StringBuffer().append(FontData.gfxPath).append("/set_basic2.png").toString());
                        decorSet = Image.createImage(new StringBuffer().append(FontData.gfxPath).append("/dec2.png").toString());
                        bees = Image.createImage(new StringBuffer().append(FontData.gfxPath).append("/bees.png").toString());
                        grass = Image.createImage(new StringBuffer().append(FontData.gfxPath).append("/grass.png").toString());
                        water1 = Image.createImage(new StringBuffer().append(FontData.gfxPath).append("/water1.png").toString());
                        water2 = Image.createImage(new StringBuffer().append(FontData.gfxPath).append("/water2.png").toString());
                        water3 = Image.createImage(new StringBuffer().append(FontData.gfxPath).append("/water3.png").toString());
                    } catch (Exception ex) {
                    }
                }
                break;
            case 2:
                try {
                    images[titleIndex] = Image.createImage(new StringBuffer().append(FontData.gfxPath).append("/title.png").toString());
                    pauseIcon = Image.createImage(new StringBuffer().append(FontData.gfxPath).append("/pause.png").toString());
                    joeSprite = Image.createImage(new StringBuffer().append(FontData.gfxPath).append("/joe.png").toString());
                    badJoe = Image.createImage(new StringBuffer().append(FontData.gfxPath).append("/badjoe.png").toString());
                    joeFire = Image.createImage(new StringBuffer().append(FontData.gfxPath).append("/joefire.png").toString());
                    joeGirl = Image.createImage(new StringBuffer().append(FontData.gfxPath).append("/joegirl.png").toString());
                    littleJoe = Image.createImage(new StringBuffer().append(FontData.gfxPath).append("/littlejoe.png").toString());
                    joeFlora = Image.createImage(new StringBuffer().append(FontData.gfxPath).append("/joeflora.png").toString());
                    joeRobot = Image.createImage(new StringBuffer().append(FontData.gfxPath).append("/joerobot.png").toString());
                    joeHood = Image.createImage(new StringBuffer().append(FontData.gfxPath).append("/joehood.png").toString());
                    joeSpider = Image.createImage(new StringBuffer().append(FontData.gfxPath).append("/joespider.png").toString());
                } catch (Exception ex) {
                }
                break;
            case 3:
                try {
                    menuTitle = Image.createImage(new StringBuffer().append(FontData.gfxPath).append("/menutitle.png").toString());
                    menuWall = Image.createImage(new StringBuffer().append(FontData.gfxPath).append("/menuwall.png").toString());
                    menuIcon = Image.createImage(new StringBuffer().append(FontData.gfxPath).append("/menuicon.png").toString());
                    menuJoe3 = Image.createImage(new StringBuffer().append(FontData.gfxPath).append("/menujoe3.png").toString());
                    menuJoe2 = Image.createImage(new StringBuffer().append(FontData.gfxPath).append("/menujoe2.png").toString());
                } catch (Exception ex) {
                }
                // Menu layout is derived from image sizes. textHeight counts the text lines that
                // fit between the title plus one icon row and a bottom icon row, less one. Worked:
                // screen height 208, title 40, icon 16 and line height 12 give (208 - 2 - 40 - 32)
                // / 12 - 1 = 10.
                menuJoeHalf = (byte) (menuJoe3.getHeight() >> 1);
                textHeight = (byte) ((screenHeight - 2 - menuTitle.getHeight() - 2 * menuIcon.getHeight()) / textRenderer.lineHeight - 1);
                menuIconW = (byte) menuIcon.getHeight();
                menuTopY = (byte) (2 + menuTitle.getHeight() + menuIcon.getHeight());
                try {
                    menuJoe = Image.createImage(new StringBuffer().append(FontData.gfxPath).append("/menujoe.png").toString());
                    menuBack = Image.createImage(new StringBuffer().append(FontData.gfxPath).append("/menuback.png").toString());
                } catch (Exception ex) {
                }
                // menuLeft centres the menu column; worked: a 176-pixel menu on a 240-pixel screen
                // gives (240 - 176) / 2 = 32.
                menuWidth = menuJoe.getWidth();
                menuHeight = menuJoe.getHeight();
                menuBackSize = (byte) menuBack.getHeight();
                if (screenWidth != menuWidth) {
                    menuLeft = (byte) ((screenWidth - menuWidth) / 2);
                } else {
                    menuLeft = 0;
                }
                // Builds text for index 0 first so the menus have text even before a language is
                // chosen.
                loadLanguage(0);
                try {
                    teleportSprite = Image.createImage(new StringBuffer().append(FontData.gfxPath).append("/teleport.png").toString());
                    cannonSprite = Image.createImage(new StringBuffer().append(FontData.gfxPath).append("/cannon.png").toString());
                    hookSprite = Image.createImage(new StringBuffer().append(FontData.gfxPath).append("/hook.png").toString());
                    smashX = Image.createImage(new StringBuffer().append(FontData.gfxPath).append("/smashx.png").toString());
                    smashY = Image.createImage(new StringBuffer().append(FontData.gfxPath).append("/smashy.png").toString());
                    spike = Image.createImage(new StringBuffer().append(FontData.gfxPath).append("/spike.png").toString());
                    spikeEnd = Image.createImage(new StringBuffer().append(FontData.gfxPath).append("/spikeend.png").toString());
                    pipeEnd = Image.createImage(new StringBuffer().append(FontData.gfxPath).append("/pipeend.png").toString());
                    pipe = Image.createImage(new StringBuffer().append(FontData.gfxPath).append("/pipe.png").toString());
                    skate1 = Image.createImage(new StringBuffer().append(FontData.gfxPath).append("/skate1.png").toString());
                    // The debris frames are set blank before their own loads, so a later failing
                    // load in this block leaves them blank rather than unset.
                    smashFrames[0] = blankImage;
                    smashFrames[1] = blankImage;
                    smashFrames[2] = blankImage;
                    skate2 = Image.createImage(new StringBuffer().append(FontData.gfxPath).append("/skate2.png").toString());
                    smashFrames[0] = Image.createImage(new StringBuffer().append(FontData.gfxPath).append("/smash0.png").toString());
                    smashFrames[1] = Image.createImage(new StringBuffer().append(FontData.gfxPath).append("/smash1.png").toString());
                    smashFrames[2] = Image.createImage(new StringBuffer().append(FontData.gfxPath).append("/smash2.png").toString());
                    arrowSprites = Image.createImage(new StringBuffer().append(FontData.gfxPath).append("/arrows.png").toString());
                    backLayers[0] = Image.createImage(new StringBuffer().append(FontData.gfxPath).append("/back1.png").toString());
                    backLayers[1] = Image.createImage(new StringBuffer().append(FontData.gfxPath).append("/back2.png").toString());
                    foreLayer1 = Image.createImage(new StringBuffer().append(FontData.gfxPath).append("/fore1.png").toString());
                    foreLayer2 = Image.createImage(new StringBuffer().append(FontData.gfxPath).append("/fore2.png").toString());
                } catch (Exception ex) {
                }
                // The smash sprites hold three stacked states, so one state is a third of the
                // image; enemyState 0 to 2 selects one by multiples of smashStep.
                smashStep = (byte) (smashX.getHeight() / 3);
                littleJoeSize = (byte) littleJoe.getHeight();
                dotSize = (byte) (littleJoeSize - 2);
                backWidth = backLayers[0].getWidth();
                backHeight = backLayers[0].getHeight();
                // backBaseY puts the background a third of its width above screen centre;
                // updateCamera subtracts scrollY / 4 from it.
                backBaseY = centerY - backWidth / 3;
                backY = backBaseY;
                horizonY = screenHeight + centerY;
                foreY = horizonY;
                return;
            case 4:
                int picture;
                // randomBelow(3) + 1 names one of the numbered result images. levelClock is reused
                // as a flag: it becomes 1 only for a loss with image 2, and drawResult then loops
                // all six frames.
                if ((picture = randomBelow(3) + 1) == 2 && outcome != 1) {
                    levelClock = 1;
                } else {
                    levelClock = 0;
                }
                try {
                    if (outcome == 1) {
                        successOrFailImage = Image.createImage(new StringBuffer().append(FontData.gfxPath).append("/success").append(picture).append(".png").toString());
                        break;
                    }
                    successOrFailImage = Image.createImage(new StringBuffer().append(FontData.gfxPath).append("/failed").append(picture).append(".png").toString());
                    return;
                } catch (Exception ex) {
                    return;
                }
            case 5:
                try {
                    // An odd wapMode means the property was NO, so the image shown is the no-link
                    // variant.
                    if (wapMode % 2 == 1) {
                        wapLinkImage = Image.createImage("/NoWapLink1.png");
                        break;
                    }
                    wapLinkImage = Image.createImage("/WapLink1.png");
                    return;
                } catch (Exception ex) {
                    break;
                }
        }
    }

    private void loadFonts() {
        // Font setup must finish before any text is measured, which is why updateLoading calls
        // this before the menu images and text are built.
        textRenderer.setup(FontData.frameOffsets[8]);
        textRenderer.loadFontImages(new StringBuffer().append(FontData.gfxPath).append("/font_1.png").toString(),
                new StringBuffer().append(FontData.gfxPath).append("/font_2.png").toString());
        textRenderer.setGlyphs(FontData.fontCharset, FontData.glyphStartX, FontData.glyphStartY, -1);
    }

    /**
     * When the canvas is hidden, sound stops and held keys are dropped. A level or runner in
     * progress (-1 or -5) is switched to pause menu 4, so play never goes on unseen.
     */
    public final void hideNotify() {
        options.stop();
        clearKeyStates();
        if (currentScreen == -1 || currentScreen == -5) {
            setScreenAndValue(-2, 4);
        }
    }

    public final void showNotify() {
        clearKeyStates();
    }

    private void updateLoading() {
        // pendingValue advances on the last tick of each splashWait period. Setup below runs on
        // ticks 2 to 10 only while pendingValue is still -1, so splashWait must be larger than 11
        // for every step to run.
        if (tickCount % splashWait == splashWait - 1) {
            pendingValue++;
        }
        if (pendingValue == -1) {
            if (tickCount == 2) {
                options.load();
            }
            if (tickCount == 4) {
                loadImages((byte) 0);
            }
            if (tickCount == 6) {
                loadFonts();
            }
            if (tickCount == 8) {
                // Language menu 3 receives the text indices of the langCount entries
                // filterLanguages keeps; its remaining slots stay -1 and are hidden.
                langCount = filterLanguages();
                for (int n = 0; n < langCount; n++) {
                    menuItems[3][n] = textLineIndices[n];
                }
            }
            if (tickCount == 10) {
                loadSave();
                clampSettings();
            }
        }
        // The title loads on the very tick pendingValue reaches titleIndex, so drawSplash can show
        // it at once on a black background.
        if (pendingValue == titleIndex && tickCount % splashWait == splashWait - 1) {
            loadImages((byte) 2);
        }
        // Past the title, the menu images load and the menu opens: language menu 3 when none is
        // chosen and more than one exists, otherwise screen 15. With fewer than two languages,
        // menu 1's language entry is hidden.
        if (pendingValue > titleIndex) {
            loadImages((byte) 3);
            updateMenuScroll();
            if (langCount < 2) {
                menuItems[1][3] = -1;
            }
            if (selectedLang == -1 && langCount > 1) {
                pendingValue = 3;
            } else {
                if (selectedLang > 0) {
                    loadLanguage(selectedLang);
                }
                pendingValue = 15;
            }
            setScreen(-2);
        }
    }

    /**
     * Appends one enemy at the centre of tile (tileX, tileY). The scans below start at the enemy's
     * own tile, which isSolid never counts as solid because every enemy value is 52 or more, and
     * stop at the first solid tile, so each scan direction must meet one inside the map.
     */
    private void addEnemy(int type, int tileX, int tileY) {
        enemyType[enemyCount] = type;
        enemyX[enemyCount] = (tileX * tileFixed) + tileHalfFixed;
        enemyY[enemyCount] = (tileY * tileFixed) + tileHalfFixed;
        enemyVelX[enemyCount] = 0;
        enemyVelY[enemyCount] = 0;
        switch (enemyType[enemyCount]) {
            case 52:
                int step;
                // Worked: an enemy on row 10 below a solid tile on row 7 ends with step -3.
                // enemyLimitB becomes the centre of row 8, so the end travels two tiles, 12288
                // units, in 24 moves of 512. enemyVelX holds the pixel y of the top edge of row 8
                // for drawGame's clip, and state -1 starts the move upward.
                for (step = 0; isSolid(levelData[(levelWidth * (tileY + step)) + tileX]) != 1; step--);
                enemyVelY[enemyCount] = 512;
                enemyLimitA[enemyCount] = enemyY[enemyCount];
                enemyLimitB[enemyCount] = enemyY[enemyCount] + (tileFixed * (step + 1));
                enemyState[enemyCount] = -1;
                enemyVelX[enemyCount] = ((enemyLimitB[enemyCount] - tileHalfFixed) * 24 >> 8) / tileSize;
                break;
            case 53:
                // Mirror of type 52: it scans down, stops one tile above the first solid tile,
                // starts moving down, and enemyVelX is the pixel y of the bottom edge of that last
                // free tile.
                for (step = 0; isSolid(levelData[(levelWidth * (tileY + step)) + tileX]) != 1; step++);
                enemyVelY[enemyCount] = 512;
                enemyLimitA[enemyCount] = enemyY[enemyCount];
                enemyLimitB[enemyCount] = enemyY[enemyCount] + (tileFixed * (step - 1));
                enemyState[enemyCount] = 1;
                enemyVelX[enemyCount] = ((enemyLimitB[enemyCount] + tileHalfFixed) * 24 >> 8) / tileSize;
                break;
            case 65:
                // Same set-up as type 52; only the hit test and drawing differ.
                for (step = 0; isSolid(levelData[(levelWidth * (tileY + step)) + tileX]) != 1; step--);
                enemyVelY[enemyCount] = 512;
                enemyLimitA[enemyCount] = enemyY[enemyCount];
                enemyLimitB[enemyCount] = enemyY[enemyCount] + (tileFixed * (step + 1));
                enemyState[enemyCount] = -1;
                enemyVelX[enemyCount] = ((enemyLimitB[enemyCount] - tileHalfFixed) * 24 >> 8) / tileSize;
                break;
            case 66:
                // Patrols one tile either side of its start at 512 per tick. enemyState holds its
                // floor y, the tile bottom less hitHalf, which is 3072 - 2560 = 512 units, 2
                // pixels, below the centre.
                enemyVelX[enemyCount] = 512;
                enemyLimitA[enemyCount] = enemyX[enemyCount] - tileFixed;
                enemyLimitB[enemyCount] = enemyX[enemyCount] + tileFixed;
                enemyState[enemyCount] = (enemyY[enemyCount] + tileHalfFixed) - hitHalf;
                break;
            case 67:
                // enemyLimitB is the speed, -256, set on every landing, and enemyLimitA is the
                // floor y, computed as for type 66.
                enemyLimitB[enemyCount] = -256;
                enemyLimitA[enemyCount] = (enemyY[enemyCount] + tileHalfFixed) - hitHalf;
                break;
            case 69:
                // A gunner spawns its bullet first, then itself.
                enemyType[enemyCount] = 58;
                enemyVelY[enemyCount] = -2048;
                enemyVelX[enemyCount] = -2048;
                // The gunner takes the next slot, so updateEnemies finds it at i + 1 from its
                // bullet; it starts where the bullet does and hops like type 67.
                enemyCount++;
                enemyType[enemyCount] = 69;
                enemyX[enemyCount] = enemyX[enemyCount - 1];
                enemyY[enemyCount] = enemyY[enemyCount - 1];
                enemyLimitB[enemyCount] = -256;
                enemyLimitA[enemyCount] = (enemyY[enemyCount] + tileHalfFixed) - hitHalf;
                break;
            case 72:
                // A hook starts visible (state 1) and its pixel centre is queued for the camera
                // tour, so right after loading hookCount equals the number of hooks placed.
                enemyState[enemyCount] = 1;
                hookX[hookCount] = (tileX * 24) + 12;
                hookY[hookCount] = (tileY * 24) + 12;
                hookCount++;
                enemyLimitB[enemyCount] = -256;
                enemyLimitA[enemyCount] = (enemyY[enemyCount] + tileHalfFixed) - hitHalf;
                break;
            case 73:
                // Worked: a wall on row 10 below a solid tile on row 7 gets enemyLimitA 3, the
                // tiles drawn and tested (rows 10, 9 and 8), and enemyLimitB the centre y of row
                // 7. enemyVelX 512 is its sideways drift once broken.
                for (step = 0; isSolid(levelData[(levelWidth * (tileY + step)) + tileX]) != 1; step--);
                enemyState[enemyCount] = 0;
                enemyLimitA[enemyCount] = -step;
                enemyLimitB[enemyCount] = enemyY[enemyCount] + (step * tileFixed);
                enemyVelX[enemyCount] = 512;
                break;
            case 74:
                // Horizontal counterpart: it counts free tiles to the right, enemyLimitB is the
                // centre x of the first solid tile, and enemyVelY 1024 is the downward speed once
                // broken.
                for (step = 0; isSolid(levelData[(levelWidth * tileY) + tileX + step]) != 1; step++);
                enemyState[enemyCount] = 0;
                enemyLimitA[enemyCount] = step;
                enemyLimitB[enemyCount] = enemyX[enemyCount] + (step * tileFixed);
                enemyVelY[enemyCount] = 1024;
                break;
        }
        // Always advances; type 69 has already used one extra slot for its bullet.
        enemyCount++;
    }

    /**
     * Appends a trigger at a tile centre. triggerVelX, triggerVelY and triggerTimer hold per-type
     * data that updateEvents reads and partly rewrites while the trigger runs.
     */
    private void addTrigger(int type, int tileX, int tileY) {
        triggerType[triggerCount] = type;
        triggerX[triggerCount] = (tileX * tileFixed) + tileHalfFixed;
        triggerY[triggerCount] = (tileY * tileFixed) + tileHalfFixed;
        switch (triggerType[triggerCount]) {
            case 80:
                triggerTimer[triggerCount] = 1024;
                int step;
                // Counts tiles coded 45 on the row above, starting at this column; the ride runs
                // from the trigger to step - 1 tiles to the right. Worked: three such tiles give
                // an end two tiles right. triggerTimer 1024 is the signed move per tick, 4 pixels.
                for (step = 0; levelData[(levelWidth * (tileY - 1)) + tileX + step] == 45; step++);
                triggerVelX[triggerCount] = triggerX[triggerCount];
                triggerVelY[triggerCount] = triggerX[triggerCount] + (tileFixed * (step - 1));
                triggerCounter[triggerCount] = 0;
                break;
            case 81:
                // Rises 1024 units, 4 pixels, a tick for 6 ticks; burstSize restarts so the drawn
                // burst grows from zero.
                burstSize = 0;
                triggerVelX[triggerCount] = 0;
                triggerVelY[triggerCount] = -1024;
                triggerTimer[triggerCount] = 6;
                break;
            case 82:
                // Copies the destination from boltX[0]/boltY[0], which loadLevel's first pass set
                // from tile 83 before its second pass calls here. drawBolt overwrites those arrays
                // later, so the value must be taken now.
                triggerVelX[triggerCount] = (boltX[0] * tileFixed) + tileHalfFixed;
                triggerVelY[triggerCount] = (boltY[0] * tileFixed) + tileHalfFixed;
                triggerTimer[triggerCount] = 0;
                break;
            case 84:
                // Pipe legs move 768 units a tick for tileSize / 3 = 8 ticks; 8 * 768 = 6144 is
                // one tile, so each leg ends on a tile centre where the next pipe tile is read.
                triggerVelX[triggerCount] = 0;
                triggerVelY[triggerCount] = -768;
                triggerTimer[triggerCount] = tileSize / 3;
                break;
            case 87:
                triggerVelX[triggerCount] = 0;
                triggerVelY[triggerCount] = 768;
                triggerTimer[triggerCount] = tileSize / 3;
                break;
            case 88:
                triggerVelX[triggerCount] = 0;
                // -hitHalf >> 2 is -640 because the minus applies before the shift; 84 to 90
                // differ only in direction and duration.
                triggerVelY[triggerCount] = -hitHalf >> 2;
                triggerTimer[triggerCount] = 3;
                break;
            case 89:
                triggerVelX[triggerCount] = -hitHalf >> 2;
                triggerVelY[triggerCount] = -hitHalf >> 2;
                triggerTimer[triggerCount] = 3;
                break;
            case 90:
                triggerVelX[triggerCount] = hitHalf >> 2;
                triggerVelY[triggerCount] = -hitHalf >> 2;
                triggerTimer[triggerCount] = 3;
                break;
        }
        triggerCount++;
    }

    private void loadLevel(int levelIndex) {
        byte[] levelBytes = null;
        // Each level set has its own data file; a levelGroup outside 0 to 3 leaves levelBytes
        // null.
        if (levelGroup == 0) {
            levelBytes = loadResource("/lev_tut.dat");
        }
        if (levelGroup == 1) {
            levelBytes = loadResource("/lev_cls.dat");
        }
        if (levelGroup == 2) {
            levelBytes = loadResource("/lev_col.dat");
        }
        if (levelGroup == 3) {
            levelBytes = loadResource("/lev_enm.dat");
        }
        // Skip the preceding levels: each is width, height and width * height tiles.
        int offset = 0;
        for (int n = 0; n < levelIndex; n++) {
            levelWidth = levelBytes[offset];
            levelHeight = levelBytes[offset + 1];
            offset += 2 + (levelWidth * levelHeight);
        }
        // The loop leaves offset on the wanted level's width byte. Width and height are read as
        // signed bytes, so only sizes 1 to 127 make sense.
        levelWidth = levelBytes[offset];
        levelHeight = levelBytes[offset + 1];
        // Two spare rows below the map: the first is filled with 63, the value drawGame also uses
        // outside the map, and the second stays 0, so reads one or two rows past the bottom stay
        // inside the array.
        levelData = new byte[levelWidth * (levelHeight + 2)];
        enemyCount = 0;
        triggerCount = 0;
        hasHook = 0;
        hookCount = 0;
        // -1, -1 means no exit tile seen yet; the first pass puts the camera start on an exit.
        scrollX = -1;
        scrollY = -1;
        for (int row = 0; row < levelHeight; row++) {
            for (int col = 0; col < levelWidth; col++) {
                levelData[(row * levelWidth) + col] = levelBytes[offset + 2 + col + (row * levelWidth)];
                if (levelData[(row * levelWidth) + col] == 56) {
                    // Tile 56 marks the start; the player goes to its centre, converted to fixed
                    // point by the shift.
                    playerX = (col * tileSize) + (tileSize / 2) << 8;
                    playerY = (row * tileSize) + (tileSize / 2) << 8;
                }
                if (levelData[(row * levelWidth) + col] == 47) {
                    // The first tile coded 47 always becomes the camera start (sum -2), and each
                    // later one replaces it when randomBelow(3) is 0, so the tour begins at one of
                    // the exits.
                    if (scrollX + scrollY == -2 || scrollX + scrollY > 0 && randomBelow(3) == 0) {
                        scrollX = (col * 24) + 12;
                        scrollY = (row * 24) + 12;
                    }
                }
                if (levelData[(row * levelWidth) + col] == 83) {
                    boltX[0] = col;
                    boltY[0] = row;
                }
                if (levelData[(row * levelWidth) + col] == 72) {
                    hasHook = 1;
                }
            }
        }
        for (int n = 0; n < levelWidth; n++) {
            levelData[(levelWidth * levelHeight) + n] = 63;
        }
        // A second pass, run only after the whole map is copied, so addEnemy's scans see every
        // tile and addTrigger reads the teleport destination found above. Both spawns stop once
        // their count reaches 31.
        for (int row = 0; row < levelHeight; row++) {
            for (int col = 0; col < levelWidth; col++) {
                if (isTriggerTile(levelData[(row * levelWidth) + col]) == 1 && triggerCount < 31) {
                    addTrigger(levelData[(row * levelWidth) + col], col, row);
                }
                if (isEnemyTile(levelData[(row * levelWidth) + col]) == 1 && enemyCount < 31) {
                    addEnemy(levelData[(row * levelWidth) + col], col, row);
                }
            }
        }
    }

    private void updateBackdrop() {
        // Every 32 ticks the figures switch between rest and a random animation. The switch
        // happens exactly when the phase returns to 0, so each animation plays its whole 32-entry
        // row once and ends on 0.
        if (tickCount % 32 == 0) {
            if (backdropMode == -1) {
                backdropMode = randomBelow(5);
            } else {
                backdropMode = -1;
            }
        }
        int phase = tickCount % 32;
        // Cases 0 to 2 return with their own offsets; 3 and 4 fall through to the shared row-5
        // sway below, and rest (-1) zeroes everything.
        switch (backdropMode) {
            case 0:
                figureY3 = jumpTable[0][phase];
                figureY4 = jumpTable[0][phase];
                return;
            case 1:
                figureX1 = jumpTable[1][phase];
                figureX2 = (byte) -jumpTable[1][phase];
                return;
            case 2:
                figureX1 = (byte) -jumpTable[2][phase];
                figureY1 = jumpTable[3][phase];
                figureX2 = jumpTable[2][phase];
                figureY2 = jumpTable[3][phase];
                return;
            case 3:
                figureY1 = jumpTable[4][phase];
                figureY2 = jumpTable[4][phase];
                break;
            case 4:
                break;
            default:
                figureX1 = 0;
                figureY1 = 0;
                figureX2 = 0;
                figureY2 = 0;
                figureX3 = 0;
                figureY3 = 0;
                figureX4 = 0;
                figureY4 = 0;
                return;
        }
        // figureX1 plays row 5 backwards in time while figureX2 plays it forwards, so the two figures
        // sway in mirrored order.
        figureX1 = (byte) -jumpTable[5][31 - phase];
        figureX2 = jumpTable[5][phase];
    }

    /**
     * Wall test used by enemy scans and bullet and bouncer checks: every value below 48, negative
     * bytes included, and 81 count as solid.
     */
    private static int isSolid(int tile) {
        if (tile == 81) {
            return 1;
        }
        if (tile < 48) {
            return 1;
        }
        return 0;
    }

    /**
     * Returns 1 for tile values that become triggers: 80 to 95 except 83 (the teleport
     * destination) and 85 and 86 (pipe ends, which updateEvents reads from the map).
     */
    private static int isTriggerTile(int tile) {
        if (tile == 83) {
            return 0;
        }
        if (tile > 79 && tile < 96 && tile != 85 && tile != 86) {
            return 1;
        }
        return 0;
    }

    /**
     * Returns 1 for tile values that become enemy slots: 52, 53 and 64 to 79.
     */
    private static int isEnemyTile(int tile) {
        if (tile == 53 || tile == 52) {
            return 1;
        }
        if (tile > 63 && tile < 72) {
            return 1;
        }
        if (tile > 71 && tile < 80) {
            return 1;
        }
        return 0;
    }

    private void scanNeighbours() {
        // The division binds before the shift, so this is the pixel tile index; worked: playerX
        // 30000 gives 30000 / 24 = 1250 and 1250 >> 8 = 4, the tile holding pixel 117. The 3x3
        // read needs a map tile on every side of the player's tile.
        playerTileX = playerX / tileSize >> 8;
        playerTileY = playerY / tileSize >> 8;
        tileOriginX = playerTileX * tileSize << 8;
        tileOriginY = playerTileY * tileSize << 8;
        int cell = 0;
        for (int dy = -1; dy < 2; dy++) {
            for (int dx = -1; dx < 2; dx++) {
                byte tile = levelData[((dy + playerTileY) * levelWidth) + dx + playerTileX];
                cellShapes[cell] = tileTypes[tile];
                // Tiles 32 to 39 flag a losing contact (-1) and tile 47 a winning one (1);
                // checkCollisions copies the flag into outcome.
                if (tile > 31 && tile < 40) {
                    cellFlags[cell] = -1;
                } else if (tile == 47) {
                    cellFlags[cell] = 1;
                } else {
                    cellFlags[cell] = 0;
                }
                cell++;
            }
        }
    }

    private void checkCollisions() {
        // minDist starts at 16777216 = 4096 * 4096, far above squaredRadius 6553600, so the first
        // recorded hit always becomes bestIndex.
        minDist = 16777216;
        bestIndex = -1;
        hitCount = 0;
        for (int cell = 0; cell < 9; cell++) {
            byte shape = cellShapes[cell];
            for (int s = 0; s < shapeCount[shape]; s++) {
                normalX = collisionShapes[shapeIndex[shape] + (s * 4)];
                normalY = collisionShapes[shapeIndex[shape] + (s * 4) + 1];
                tangentX = collisionShapes[shapeIndex[shape] + (s * 4) + 2];
                tangentY = collisionShapes[shapeIndex[shape] + (s * 4) + 3];
                // Segment endpoints are the cell's top-left corner plus its collisionOffsets.
                // Worked for a full block: the first segment runs from the top-left to the
                // top-right corner, 6144 units.
                lineStartX = tileOriginX + cellOffsetX[cell];
                lineStartY = tileOriginY + cellOffsetY[cell];
                lineEndX = tileOriginX + cellOffsetX[cell];
                lineEndY = tileOriginY + cellOffsetY[cell];
                lineStartX += collisionOffsets[shapeIndex[shape] + (s * 4)];
                lineStartY += collisionOffsets[shapeIndex[shape] + (s * 4) + 1];
                lineEndX += collisionOffsets[shapeIndex[shape] + (s * 4) + 2];
                lineEndY += collisionOffsets[shapeIndex[shape] + (s * 4) + 3];
                relX = playerX - lineStartX;
                relY = playerY - lineStartY;
                edgeX = lineEndX - lineStartX;
                edgeY = lineEndY - lineStartY;
                // segLen is the clamp limit for the projection and the divisor that turns it back
                // into a point on the segment.
                segLen = shapeWeight[(shapeIndex[shape] + (s * 4)) / 4];
                bounceTimer = normalX * relX + normalY * relY >> 8;
                // Projection of the player on the edge, clamped to the segment.
                projT = tangentX * relX + tangentY * relY >> 8;
                if (projT < 0) {
                    projT = 0;
                }
                if (projT > segLen) {
                    projT = segLen;
                }
                // The closest point is start + edge * projT / segLen. Worked on a block's top edge
                // with the player 1000 units to the right of its start: projT = 256 * 1000 >> 8 =
                // 1000, so closestX = start + 6144 * 1000 / 6144 = start + 1000.
                closestX = lineStartX + (edgeX * projT / segLen);
                closestY = lineStartY + (edgeY * projT / segLen);
                distX = playerX - closestX;
                distY = playerY - closestY;
                distSq = distX * distX + distY * distY;
                if (distSq < squaredRadius) {
                    // Only the first flagged contact sets outcome, since outcome must still be 0.
                    // The contact is still recorded, so the player is pushed out as usual.
                    if (cellFlags[cell] != 0 && outcome == 0) {
                        outcome = cellFlags[cell];
                    }
                    recordCollision(shape, s, distSq);
                }
            }
        }
        resolveCollision();
    }

    // Pushes the player out of the nearest edge and reflects the velocity.
    private void resolveCollision() {
        if (bestIndex == -1) {
            return;
        }
        // hits[][1] and hits[][2] are the unit normal times 256, so approachSpeed is 256 times the
        // velocity along the normal. The player is then placed exactly hitHalf from the closest
        // point, just touching it.
        approachSpeed = hits[bestIndex][1] * velX + hits[bestIndex][2] * velY;
        playerX = hits[bestIndex][4] + (hitHalf * hits[bestIndex][1] >> 8);
        playerY = hits[bestIndex][5] + (hitHalf * hits[bestIndex][2] >> 8);
        // A player already moving away from the surface keeps its velocity; only the position is
        // corrected.
        if (approachSpeed > 0) {
            return;
        }
        // The two shifts remove both factors of 256, leaving the velocity's normal component;
        // subtracting 1.5 times it rebounds at half speed. Worked: falling straight onto a floor
        // at velY 800 gives approachSpeed -204800, pushY 800, and velY 800 - 1200 = -400.
        int pushX = hits[bestIndex][1] * approachSpeed >> 8 >> 8;
        int pushY = hits[bestIndex][2] * approachSpeed >> 8 >> 8;
        velX -= pushX * 3 / 2;
        velY -= pushY * 3 / 2;
        // Direction (c, d) of the nearest segment; slope is the velocity along the surface, which
        // rolls the sprite at ground speed.
        int dirX = collisionShapes[hits[bestIndex][0] + 2];
        int dirY = collisionShapes[hits[bestIndex][0] + 3];
        slope = velX * dirX + velY * dirY >> 8;
        if (slope > 256) {
            slope = 256;
        }
        if (slope < -256) {
            slope = -256;
        }
    }

    /**
     * Stores a contact in hits while fewer than three are held. It reads distX, distY, closestX
     * and closestY left by checkCollisions, so it must run right after they are computed. Dividing
     * the offset by integerSqrt(distSq) makes the normal: worked, distX 1536 and distY 0 give
     * (256, 0).
     */
    private void recordCollision(int shape, int index, int distSq) {
        if (hitCount < 3) {
            int code = shapeIndex[shape] + (4 * index);
            hits[hitCount][0] = code;
            hits[hitCount][1] = (distX << 8) / integerSqrt(distSq);
            hits[hitCount][2] = (distY << 8) / integerSqrt(distSq);
            hits[hitCount][3] = distSq;
            hits[hitCount][4] = closestX;
            hits[hitCount][5] = closestY;
            if (minDist > distSq) {
                minDist = distSq;
                bestIndex = hitCount;
            }
            hitCount++;
        }
    }

    /**
     * One play tick of player physics: magnet pulls when magnetOn is 1, four collision-tested
     * substeps, then gravity and rolling.
     */
    private void movePlayer() {
        scanNeighbours();
        if (magnetOn == 1) {
            // Scans a diamond of Manhattan radius scanRadius, clipped to the map. Each magnet tile
            // 16 to 27 in it pushes the player through adjustVelocity and is queued for a bolt.
            for (int dy = -scanRadius; dy < scanRadius + 1; dy++) {
                for (int dx = -scanRadius; dx < scanRadius + 1; dx++) {
                    if (playerTileX + dx > -1
                            && playerTileX + dx < levelWidth
                            && playerTileY + dy > -1
                            && playerTileY + dy < levelHeight
                            && Math.abs(dx) + Math.abs(dy) <= scanRadius
                            && levelData[(levelWidth * (playerTileY + dy)) + playerTileX + dx] > 15
                            && levelData[(levelWidth * (playerTileY + dy)) + playerTileX + dx] < 28) {
                        sparkX[sparkCount] = playerTileX + dx;
                        sparkY[sparkCount] = playerTileY + dy;
                        sparkCount++;
                        adjustVelocity(levelData[(levelWidth * (playerTileY + dy)) + playerTileX + dx], dx, dy);
                    }
                }
            }
        }
        // Velocity is clamped every substep to ±hitHalf / 2 = ±1280, 5 pixels, half the player
        // radius, so each move between two collision tests stays short. Four substeps move up to
        // 20 pixels a tick.
        for (int step = 0; step < 4; step++) {
            if (velX > hitHalf / 2) {
                velX = hitHalf / 2;
            }
            if (velX < -hitHalf / 2) {
                velX = -hitHalf / 2;
            }
            if (velY > hitHalf / 2) {
                velY = hitHalf / 2;
            }
            if (velY < -hitHalf / 2) {
                velY = -hitHalf / 2;
            }
            checkCollisions();
            // An exit contact is cancelled while the level has hooks and fewer than three are
            // collected, so such a level only ends on an exit after three pickups. Any other
            // outcome stops the substeps at once.
            if (outcome != 0) {
                if (outcome == 1 && hasHook == 1 && hookCount < 3) {
                    outcome = 0;
                } else {
                    return;
                }
            }
            playerX += velX;
            playerY += velY;
            playerTileX = (playerX >> 8) / tileSize;
            playerTileY = (playerY >> 8) / tileSize;
        }
        // Gravity is added once per tick, after the substeps; skin 3 takes half of it back.
        velY += gravity;
        if (skin == 3) {
            velY -= gravity >> 1;
        }
        // slope >> 4 turns by up to 16 a tick; adding 512 before % 256 keeps negative angles in 0
        // to 255.
        animPhase += slope >> 4;
        if (animPhase < 0) {
            animPhase += 512;
        }
        animPhase %= 256;
    }

    /**
     * Runs the trigger state machine on activeTrigger. With triggerPhase 0 it looks for a trigger
     * to enter, below 0 it pulls the player to the trigger centre, and above 0 it runs the
     * trigger's action, which moves the player itself, so movePlayer is skipped meanwhile.
     */
    private void updateEvents() {
        // Turning the magnet on ends the rise left by a type-81 trigger and hides its burst.
        if (rising == 1 && magnetOn == 1) {
            rising = 0;
            burstSize = 0;
        }
        // While rising is 1 the velocity is forced to (0, -256 - gravity) each tick. movePlayer
        // moves four substeps of -268 and then adds gravity, so velY rests at -256 between ticks.
        if (rising == 1) {
            velX = 0;
            velY = -256 - gravity;
        }
        // Turning the magnet on drops the player off a type-80 hook ride and clears the trigger.
        if (onHook == 1 && magnetOn == 1) {
            triggerPhase = 0;
            onHook = 0;
            magnetOn = 0;
            return;
        }
        // The magnet cannot act while a trigger runs.
        if (magnetOn == 1 && triggerPhase > 0) {
            magnetOn = 0;
        }
        if (triggerPhase < 0) {
            // Moving the player into the trigger.
            if (playerX > triggerX[activeTrigger] + 256) {
                playerX -= 256;
            }
            if (playerX < triggerX[activeTrigger] - 256) {
                playerX += 256;
            }
            if (playerY > triggerY[activeTrigger] + 256) {
                playerY -= 256;
            }
            if (playerY < triggerY[activeTrigger] - 256) {
                playerY += 256;
            }
            // The pull moves one pixel per axis per tick. Once within 512 units, 2 pixels, on both
            // axes, the player snaps to the centre and phase 3 starts the trigger.
            if (Math.abs(playerX - triggerX[activeTrigger]) < 512
                    && Math.abs(playerY - triggerY[activeTrigger]) < 512) {
                animPhase = 0;
                slope = 0;
                playerX = triggerX[activeTrigger];
                playerY = triggerY[activeTrigger];
                triggerPhase = 3;
            }
            // The sprite keeps spinning by the ±16 slope set on entry until it reaches frame 0,
            // then stops there.
            if (animPhase / 16 != 0) {
                animPhase += slope;
            }
            if (animPhase < 0) {
                animPhase += 512;
            }
            animPhase %= 256;
            return;
        }
        if (triggerPhase > 0) {
            switch (triggerType[activeTrigger]) {
                // Hook ride: the player moves triggerTimer (±1024) a tick between the start in
                // triggerVelX and the end in triggerVelY, turning at either end. triggerCounter
                // grows 4 a tick and is the pixel offset drawGame adds to the hook sprite. The
                // ride lasts until the magnet is turned on.
                case 80:
                    onHook = 1;
                    velX = 0;
                    velY = 0;
                    playerX += triggerTimer[activeTrigger];
                    triggerCounter[activeTrigger] += 4;
                    if (playerX < triggerVelX[activeTrigger]) {
                        triggerTimer[activeTrigger] = 1024;
                    }
                    if (playerX > triggerVelY[activeTrigger]) {
                        triggerTimer[activeTrigger] = -1024;
                        return;
                    }
                    break;
                // Raised 4 pixels a tick for six ticks; then rising keeps the player going up and
                // the timer is restored for the next use.
                case 81:
                    burstSize += 4;
                    playerY += triggerVelY[activeTrigger];
                    triggerTimer[activeTrigger]--;
                    if (triggerTimer[activeTrigger] == 0) {
                        rising = 1;
                        triggerPhase = 0;
                        triggerTimer[activeTrigger] = 6;
                        return;
                    }
                    break;
                // Teleport: the player is placed at the destination while the camera, unlocked
                // (pathState 0), pans there with panCamera. On the tick after it arrives, the
                // camera locks, the phase ends and triggerTimer becomes 2, so the next use pans
                // again.
                case 82:
                    playerX = triggerVelX[activeTrigger];
                    playerPxX = (playerX * 24 >> 8) / tileSize;
                    playerY = triggerVelY[activeTrigger];
                    playerPxY = (playerY * 24 >> 8) / tileSize;
                    if (triggerTimer[activeTrigger] != 1) {
                        triggerTimer[activeTrigger] = panCamera(playerPxX, playerPxY);
                        pathState = 0;
                        return;
                    }
                    pathState = 1;
                    triggerPhase = 0;
                    triggerTimer[activeTrigger] = 2;
                    break;
                case 84:
                // Pipe ride: each leg moves the stored velocity for 8 ticks, one tile.
                case 87:
                    if (triggerTimer[activeTrigger] > 0) {
                        playerX += triggerVelX[activeTrigger];
                        playerY += triggerVelY[activeTrigger];
                        triggerTimer[activeTrigger]--;
                    }
                    // At a leg's end the pipe tile under the player picks the next direction;
                    // entries 84 and 87 map pipe values 99 to 103 to different directions.
                    // Reaching a pipe-end tile 85 or 86 ends the ride.
                    if (triggerTimer[activeTrigger] == 0) {
                        int tileX = playerX / tileSize >> 8;
                        int tileY = playerY / tileSize >> 8;
                        triggerVelX[activeTrigger] = 0;
                        triggerVelY[activeTrigger] = 0;
                        if (triggerType[activeTrigger] == 87) {
                            if (levelData[(levelWidth * tileY) + tileX] == 99) {
                                triggerVelY[activeTrigger] = 768;
                            }
                            if (levelData[(levelWidth * tileY) + tileX] == 100) {
                                triggerVelY[activeTrigger] = 768;
                            }
                            if (levelData[(levelWidth * tileY) + tileX] == 101) {
                                triggerVelY[activeTrigger] = 768;
                            }
                            if (levelData[(levelWidth * tileY) + tileX] == 102) {
                                triggerVelX[activeTrigger] = 768;
                            }
                            if (levelData[(levelWidth * tileY) + tileX] == 103) {
                                triggerVelX[activeTrigger] = -768;
                            }
                        }
                        if (triggerType[activeTrigger] == 84) {
                            if (levelData[(levelWidth * tileY) + tileX] == 99) {
                                triggerVelY[activeTrigger] = -768;
                            }
                            if (levelData[(levelWidth * tileY) + tileX] == 100) {
                                triggerVelX[activeTrigger] = 768;
                            }
                            if (levelData[(levelWidth * tileY) + tileX] == 101) {
                                triggerVelX[activeTrigger] = -768;
                            }
                            if (levelData[(levelWidth * tileY) + tileX] == 102) {
                                triggerVelY[activeTrigger] = -768;
                            }
                            if (levelData[(levelWidth * tileY) + tileX] == 103) {
                                triggerVelY[activeTrigger] = -768;
                            }
                        }
                        triggerTimer[activeTrigger] = tileSize / 3;
                        if (levelData[(levelWidth * tileY) + tileX] != 86 && levelData[(levelWidth * tileY) + tileX] != 85) {
                            break;
                        }
                        // The entry gets back its starting speed and timer for the next ride.
                        triggerTimer[activeTrigger] = tileSize / 3;
                        triggerVelX[activeTrigger] = 0;
                        if (levelData[(levelWidth * tileY) + tileX] == 86) {
                            triggerVelY[activeTrigger] = 768;
                        } else {
                            triggerVelY[activeTrigger] = -768;
                        }
                        triggerPhase = 0;
                        return;
                    }
                    break;
                case 88:
                // Cannon launch: for three ticks the player moves four times the stored speed,
                // then keeps that speed as velocity. Worked for 89: (-640, -640) moves 2560 units,
                // 10 pixels, per axis each tick, and after release movePlayer's four substeps move
                // the same amount per tick.
                case 89:
                case 90:
                    if (triggerTimer[activeTrigger] > 0) {
                        triggerTimer[activeTrigger]--;
                    }
                    playerX += triggerVelX[activeTrigger] << 2;
                    playerY += triggerVelY[activeTrigger] << 2;
                    if (triggerTimer[activeTrigger] == 0) {
                        velX = triggerVelX[activeTrigger];
                        velY = triggerVelY[activeTrigger];
                        triggerPhase = 0;
                        triggerTimer[activeTrigger] = 3;
                        return;
                    }
                    break;
            }
            return;
        }
        // While idle, any trigger other than type 91 within a Manhattan distance of one tile
        // (6144) is entered. The loop does not stop at a match, so the last match in slot order
        // wins.
        for (int i = 0; i < triggerCount; i++) {
            if (Math.abs(playerX - triggerX[i]) + Math.abs(playerY - triggerY[i]) < tileFixed
                    && triggerType[i] != 91) {
                activeTrigger = (byte) i;
                triggerPhase = -1;
                sparkCount = 0;
                triggerTileX = (byte) (triggerX[i] / tileSize >> 8);
                triggerTileY = (byte) (triggerY[i] / tileSize >> 8);
                velX = 0;
                velY = 0;
                // Keeps only the spin direction, at ±16 per tick, for the pull animation.
                if (slope != 0) {
                    slope = slope / Math.abs(slope) * 16;
                }
            }
            // Idle hook triggers move their sprite offset back towards 0 by 12 a tick.
            if (triggerType[i] == 80 && triggerCounter[i] > 0) {
                triggerCounter[i] -= 12;
                if (triggerCounter[i] < 0) {
                    triggerCounter[i] = 0;
                }
            }
        }
    }

    /**
     * Moves every enemy and tests contact with the player, setting outcome to -1 on a hit. Several
     * types reverse at their limits by exact equality, which works because their ranges are whole
     * tiles and 6144 = 12 * 512.
     */
    private void updateEnemies() {
        for (int i = 0; i < enemyCount; i++) {
            switch (enemyType[i]) {
                case 52:
                    // Moves 512 a tick in the direction of enemyState: -1 towards enemyLimitB, 1
                    // back to the start.
                    enemyY[i] += enemyState[i] * enemyVelY[i];
                    if (enemyY[i] == enemyLimitA[i]) {
                        enemyState[i] = -1;
                    }
                    if (enemyY[i] == enemyLimitB[i]) {
                        enemyState[i] = 1;
                    }
                    // The hit box covers the whole spike column from enemyLimitB to the current
                    // end, widened by hitRange.
                    if (Math.abs(enemyX[i] - playerX) < hitRange
                            && playerY < enemyY[i] + hitRange
                            && playerY > enemyLimitB[i] - hitRange) {
                        outcome = -1;
                    }
                    break;
                case 53:
                    enemyY[i] += enemyState[i] * enemyVelY[i];
                    if (enemyY[i] == enemyLimitA[i]) {
                        enemyState[i] = 1;
                    }
                    if (enemyY[i] == enemyLimitB[i]) {
                        enemyState[i] = -1;
                    }
                    if (Math.abs(enemyX[i] - playerX) < hitRange
                            && playerY > enemyY[i] - hitRange
                            && playerY < enemyLimitB[i] + hitRange) {
                        outcome = -1;
                    }
                    break;
                case 58: {
                    // Bullet: fired from the gunner following it every 50 ticks.
                    if (tickCount % 50 == 0) {
                        // Slot i + 1 is the gunner created with this bullet. A shot always starts
                        // upward and heads horizontally towards the player's side.
                        enemyX[i] = enemyX[i + 1];
                        enemyY[i] = enemyY[i + 1];
                        if (playerX < enemyX[i]) {
                            enemyVelX[i] = -2048;
                        } else {
                            enemyVelX[i] = 2048;
                        }
                        enemyVelY[i] = -2048;
                    }
                    enemyX[i] += enemyVelX[i];
                    enemyY[i] += enemyVelY[i];
                    // The wall test uses the cell half a tile below the centre. On a hit the
                    // bullet waits at the gunner with zero speed until the next 50-tick shot.
                    int cellX = enemyX[i] / tileFixed;
                    int cellY = (enemyY[i] + tileHalfFixed) / tileFixed;
                    if (isSolid(levelData[(cellY * levelWidth) + cellX]) == 1) {
                        enemyVelX[i] = 0;
                        enemyVelY[i] = 0;
                        enemyX[i] = enemyX[i + 1];
                        enemyY[i] = enemyY[i + 1];
                    }
                    // A bullet kills within a Manhattan distance of 12 pixels; skin 5 is immune.
                    if (Math.abs(enemyX[i] - playerX) + Math.abs(enemyY[i] - playerY) < tileHalfFixed
                            && outcome == 0
                            && skin != 5) {
                        outcome = -1;
                    }
                    break;
                }
                case 64: {
                    // Bouncer: when the cell half a tile below is solid, the gravity added this
                    // tick is taken back and the speed reversed, so it bounces on the same floor.
                    enemyVelY[i] += gravity << 2;
                    int cellX = enemyX[i] / tileFixed;
                    int cellY = (enemyY[i] + tileHalfFixed) / tileFixed;
                    if (isSolid(levelData[(cellY * levelWidth) + cellX]) == 1) {
                        enemyVelY[i] -= gravity << 2;
                        enemyVelY[i] = -enemyVelY[i];
                    }
                    enemyY[i] += enemyVelY[i];
                    if (Math.abs(enemyX[i] - playerX) + Math.abs(enemyY[i] - playerY) < hitRange
                            && outcome == 0
                            && skin != 7) {
                        outcome = -1;
                    }
                    break;
                }
                case 65:
                    enemyY[i] += enemyState[i] * enemyVelY[i];
                    if (enemyY[i] == enemyLimitA[i]) {
                        enemyState[i] = -1;
                    }
                    if (enemyY[i] == enemyLimitB[i]) {
                        enemyState[i] = 1;
                    }
                    if (Math.abs(enemyX[i] - playerX) + Math.abs(enemyY[i] - playerY) < hitRange && outcome == 0) {
                        outcome = -1;
                    }
                    break;
                case 66:
                    enemyX[i] += enemyVelX[i];
                    // Patrol reversal; the speed 512 divides the one-tile range exactly, so each
                    // limit is hit by equality.
                    if (enemyX[i] == enemyLimitA[i]) {
                        enemyVelX[i] = -1 * enemyVelX[i];
                    }
                    if (enemyX[i] == enemyLimitB[i]) {
                        enemyVelX[i] = -1 * enemyVelX[i];
                    }
                    enemyVelY[i] += gravity << 2;
                    enemyY[i] += enemyVelY[i];
                    // Landing reflects the speed and also subtracts the gravity step, offsetting
                    // this tick's added gravity so the hop height holds steady.
                    if (enemyY[i] >= enemyState[i]) {
                        enemyVelY[i] = -1 * enemyVelY[i] - (gravity << 2);
                        enemyY[i] = enemyState[i];
                    }
                    if (Math.abs(enemyX[i] - playerX) + Math.abs(enemyY[i] - playerY) < hitRange
                            && outcome == 0
                            && skin != 7) {
                        outcome = -1;
                    }
                    break;
                case 67:
                    // Hopper: falls with four times gravity and, on reaching its floor, restarts
                    // at the -256 stored in enemyLimitB; skin 6 is immune.
                    enemyVelY[i] += gravity << 2;
                    enemyY[i] += enemyVelY[i];
                    if (enemyY[i] >= enemyLimitA[i]) {
                        enemyVelY[i] = enemyLimitB[i];
                        enemyY[i] = enemyLimitA[i];
                    }
                    if (Math.abs(enemyX[i] - playerX) + Math.abs(enemyY[i] - playerY) < hitRange
                            && outcome == 0
                            && skin != 6) {
                        outcome = -1;
                    }
                    break;
                case 72:
                    // Hooks hop like type 67; touching a visible one collects it, raising
                    // hookCount towards the three the exit needs, and hides it.
                    enemyVelY[i] += gravity << 2;
                    enemyY[i] += enemyVelY[i];
                    if (enemyY[i] >= enemyLimitA[i]) {
                        enemyVelY[i] = enemyLimitB[i];
                        enemyY[i] = enemyLimitA[i];
                    }
                    if (Math.abs(enemyX[i] - playerX) + Math.abs(enemyY[i] - playerY) < hitRange
                            && enemyState[i] == 1) {
                        hookCount++;
                        enemyState[i] = 0;
                    }
                    break;
                case 73:
                    // Breakable wall: a contact counts a hit only when velX is above 192, and skin
                    // 2 breaks it at once. Every contact also puts the player one hitRange to the
                    // wall's side and reverses velX.
                    if (enemyState[i] < 3
                            && Math.abs(enemyX[i] - playerX) < hitRange
                            && playerY < enemyY[i] + tileHalfFixed
                            && playerY > enemyLimitB[i] - tileHalfFixed) {
                        if (velX > 192) {
                            enemyState[i]++;
                        }
                        if (skin == 2) {
                            enemyState[i] = 3;
                        }
                        if (playerX < enemyX[i]) {
                            playerX = enemyX[i] - hitRange;
                        } else {
                            playerX = enemyX[i] + hitRange;
                        }
                        velX = -1 * velX;
                    }
                    // States 3 to 59 give 57 ticks of debris: pieces spread through the shared
                    // particleOffset while the wall falls and drifts. At 59 the offsets reset for
                    // the next wall, and from state 60 on the wall is neither moved nor drawn.
                    if (enemyState[i] > 2 && enemyState[i] < 60) {
                        for (int part = 0; part < 16; part++) {
                            particleOffset[part] += particleVelX[part];
                        }
                        enemyVelY[i] += gravity << 2;
                        enemyX[i] += enemyVelX[i];
                        enemyY[i] += enemyVelY[i];
                        if (enemyState[i] == 59) {
                            for (int part = 0; part < 16; part++) {
                                particleOffset[part] = 0;
                            }
                        }
                        enemyState[i]++;
                    }
                    break;
                case 74:
                    // Vertical counterpart: only an upward contact with velY below -128 counts as
                    // a hit, and the player is put one hitRange above or below.
                    if (enemyState[i] < 3
                            && Math.abs(enemyY[i] - playerY) < hitRange
                            && playerX > enemyX[i] - tileHalfFixed
                            && playerX < enemyLimitB[i] + tileHalfFixed) {
                        if (velY < -128) {
                            enemyState[i]++;
                        }
                        if (skin == 2) {
                            enemyState[i] = 3;
                        }
                        if (playerY < enemyY[i]) {
                            playerY = enemyY[i] - hitRange;
                        } else {
                            playerY = enemyY[i] + hitRange;
                        }
                        velY = -1 * velY;
                    }
                    if (enemyState[i] > 2 && enemyState[i] < 60) {
                        for (int part = 0; part < 16; part++) {
                            particleOffset[part] += particleVelY[part];
                        }
                        enemyVelY[i] += gravity << 2;
                        enemyX[i] += enemyVelX[i];
                        enemyY[i] += enemyVelY[i];
                        if (enemyState[i] == 59) {
                            for (int part = 0; part < 16; part++) {
                                particleOffset[part] = 0;
                            }
                        }
                        enemyState[i]++;
                    }
                    break;
            }
        }
    }

    // Moves the camera one step towards the target; returns 1 once it is there.
    private int panCamera(int targetX, int targetY) {
        // Targets are world pixels. Within 3 pixels on both axes the pan stops, speed is cleared
        // and 1 is returned; otherwise the camera moves one step and 0 is returned.
        int dx = targetX - scrollX;
        int dy = targetY - scrollY;
        if (Math.abs(dx) < 3 && Math.abs(dy) < 3) {
            springVelX = 0;
            springVelY = 0;
            return 1;
        }
        if (dx == 0) {
            springVelX = 0;
        }
        if (dy == 0) {
            springVelY = 0;
        }
        // Speed grows by 1 a tick until it would exceed the distance / 8, then drops to that
        // value, so the pan eases in and slows near the end. Raising the distance to at least 8
        // keeps the step at 1 pixel or more. Worked: at distance 80 from rest the speed runs 1, 2,
        // 3 and so on until distance / 8 falls below it.
        if (dx > 0) {
            if (dx < 8) {
                dx = 8;
            }
            if (dx / 8 > springVelX) {
                springVelX++;
            } else {
                springVelX = dx / 8;
            }
        }
        if (dx < 0) {
            if (dx > -8) {
                dx = -8;
            }
            if (dx / 8 < springVelX) {
                springVelX--;
            } else {
                springVelX = dx / 8;
            }
        }
        if (dy > 0) {
            if (dy < 8) {
                dy = 8;
            }
            if (dy / 8 > springVelY) {
                springVelY++;
            } else {
                springVelY = dy / 8;
            }
        }
        if (dy < 0) {
            if (dy > -8) {
                dy = -8;
            }
            if (dy / 8 < springVelY) {
                springVelY--;
            } else {
                springVelY = dy / 8;
            }
        }
        scrollX += springVelX;
        scrollY += springVelY;
        return 0;
    }

    private void updateCamera() {
        // Once play starts, the hook arrays record the player's last three moves in pixels, newest
        // in slot 0; drawPlayer chains them into the trail of collected hooks.
        if (hasHook == 1 && pathState == 1) {
            hookX[2] = hookX[1];
            hookY[2] = hookY[1];
            hookX[1] = hookX[0];
            hookY[1] = hookY[0];
            hookX[0] = (byte) (playerPxX - (playerX * 24 >> 8) / tileSize);
            hookY[0] = (byte) (playerPxY - (playerY * 24 >> 8) / tileSize);
        }
        // (x * 24 >> 8) / tileSize turns fixed point into pixels; with tileSize 24 it equals x /
        // 256, for example 6144 * 24 >> 8 = 576 and 576 / 24 = 24.
        playerPxX = (playerX * 24 >> 8) / tileSize;
        playerPxY = (playerY * 24 >> 8) / tileSize;
        if (pathState == 1) {
            scrollX = playerPxX;
            scrollY = playerPxY;
        }
        // Position of the camera's top-left corner in tiles and in pixels within its tile;
        // drawGame starts its grid there.
        subTileX = (scrollX - centerX) % 24;
        subTileY = (scrollY - centerY) % 24;
        tileCol = (scrollX - centerX) / 24;
        tileRow = (scrollY - centerY) / 24;
        for (int i = 0; i < enemyCount; i++) {
            enemyScreenX[i] = (enemyX[i] * 24 >> 8) / tileSize;
            enemyScreenY[i] = (enemyY[i] * 24 >> 8) / tileSize;
        }
        // The background scrolls at a quarter of camera speed and wraps at one image width. The
        // foreground moves at double speed, wraps every two screen widths, and bgFrame counts
        // those wraps.
        backX = -(scrollX / 4) % backWidth;
        backY = backBaseY - scrollY / 4;
        foreX = -scrollX * 2 % (screenWidth * 2) + screenWidth * 2;
        bgFrame = -scrollX * 2 / (screenWidth * 2);
        // In variant 0 the foreground hangs from 8 tiles below the map bottom; in variant 1 it
        // starts 48 pixels below the world's top.
        if (variant == 0) {
            foreY = (levelHeight + 8) * 24 - scrollY;
        }
        if (variant == 1) {
            foreY = 48 - scrollY;
        }
        // The back key opens pause menu 4, except while an outcome is playing out.
        if (keyStates[6] > pressLevel && outcome == 0) {
            options.stop();
            setScreenAndValue(-2, 4);
        }
    }

    /**
     * Camera tour before play. First it pans to each queued hook from the last to the first,
     * dropping hookCount as each is reached. Then it pans back to the player while enemies move,
     * and locks once there. Key 4 skips the tour.
     */
    private void updateTour() {
        if (hasHook == 1 && hookCount > 0) {
            if (panCamera(hookX[hookCount - 1], hookY[hookCount - 1]) == 1) {
                hookCount--;
            }
            if (keyStates[4] > pressLevel) {
                magnetOn = 0;
                pathState = 1;
                hookCount = 0;
                springVelX = 0;
                springVelY = 0;
            }
            return;
        }
        // Reached once every hook has been visited, so hookCount is back at 0 and pickups count up
        // from zero.
        int stepDone = panCamera(playerPxX, playerPxY);
        updateEnemies();
        if (keyStates[4] > pressLevel || stepDone == 1) {
            magnetOn = 0;
            pathState = 1;
            hookCount = 0;
            springVelX = 0;
            springVelY = 0;
        }
    }

    /**
     * Order of a play tick: a decided outcome only plays its effect, the tour runs until the
     * camera locks, the level banner freezes the player, then triggers, enemies and player
     * movement run.
     */
    private void updatePlaying() {
        sparkCount = 0;
        if (outcome != 0) {
            updateOutcome();
            updateEnemies();
            return;
        }
        // The magnet is on while key 4 is held; skin 3 inverts this.
        if (keyStates[4] > holdLevel) {
            magnetOn = 1;
        } else {
            magnetOn = 0;
        }
        if (skin == 3) {
            magnetOn = 1 - magnetOn;
        }
        if (pathState == -1) {
            updateTour();
            return;
        }
        // introTimer starts at 75, giving 15 frozen ticks of level banner. At 60 the hint time is
        // skipped unless the level set is 0 and hintsOn is 1.
        if (introTimer > 60) {
            introTimer--;
            if (introTimer == 60 && (levelGroup != 0 || hintsOn == 0)) {
                introTimer = 0;
            }
            updateEnemies();
            magnetOn = 0;
            sparkCount = 0;
            return;
        }
        if (introTimer > 0) {
            introTimer--;
        }
        updateEvents();
        updateEnemies();
        // movePlayer runs only with no trigger active, since triggers move the player themselves.
        if (triggerPhase == 0) {
            movePlayer();
        }
    }

    private void updateOutcome() {
        // Index of the last level in each set; reaching it leads to screen 12 instead of 10.
        byte[] saveCaps = {9, 29, 29, 29, 9};
        magnetOn = 0;
        // Loss: the 16 pieces start on a 4x4 grid at offsets -3, 0, 3 and 6 pixels, with the
        // speeds drawn in startNewLevel, and gain 1 pixel of downward speed a frame.
        if (fxFrames == 20 && outcome == -1) {
            for (int n = 0; n < 16; n++) {
                particleX[n] = 3 * (-1 + n % 4);
                particleY[n] = 3 * (-1 + n / 4);
            }
            fxFrames--;
            return;
        }
        // Win: entries 0 and 1 are the glow's offset and size, growing until frame 10 and then
        // shrinking. Entries 2 and 3 are green and red colour values.
        if (fxFrames == 20 && outcome == 1) {
            particleX[0] = 10;
            particleVelX[0] = 2;
            particleX[1] = 20;
            particleVelX[1] = 4;
            particleX[2] = 5;
            particleX[3] = 250;
            fxFrames--;
            return;
        }
        if (fxFrames != 0) {
            if (outcome == -1) {
                for (int n = 0; n < 16; n++) {
                    particleX[n] += particleVelX[n];
                    particleY[n] += particleVelY[n];
                    particleVelY[n]++;
                }
            }
            if (outcome == 1) {
                if (fxFrames > 10) {
                    particleX[0] += particleVelX[0];
                } else {
                    particleX[0] -= particleVelX[0];
                }
                if (fxFrames > 10) {
                    particleX[1] += particleVelX[1];
                } else {
                    particleX[1] -= particleVelX[1];
                }
                // Colours bounce between 20 and 236 in steps of 16; starting from 5 and 250 they
                // stay between 4 and 252, inside the 0 to 255 colour range.
                if (particleX[2] > 236) {
                    particleVelX[2] = -16;
                }
                if (particleX[3] > 236) {
                    particleVelX[3] = -16;
                }
                if (particleX[2] < 20) {
                    particleVelX[2] = 16;
                }
                if (particleX[3] < 20) {
                    particleVelX[3] = 16;
                }
                particleX[2] += particleVelX[2];
                particleX[3] += particleVelX[3];
                animPhase = (animPhase + 16) % 256;
            }
            fxFrames--;
            return;
        }
        // When the effect ends, the result screen opens: 10 for a normal win, 12 after the set's
        // last level, 11 for a loss.
        options.stop();
        backdropMode = -1;
        updateBackdrop();
        menuSlide = textRenderer.getHeight() + 1;
        if (outcome == 1) {
            // Winning the furthest unlocked level unlocks the next one, up to the set's cap, and
            // the save is written either way.
            if (currentLevel == saveValues[levelGroup] && saveValues[levelGroup] < saveCaps[levelGroup]) {
                saveValues[levelGroup]++;
            }
            writeSave();
            if (currentLevel == saveCaps[levelGroup]) {
                pendingValue = 12;
            } else {
                pendingValue = 10;
            }
            options.play(1);
        }
        if (outcome == -1) {
            pendingValue = 11;
            options.play(2);
        }
        loadImages((byte) 4);
        setScreen(-2);
    }

    /**
     * Starts the endless runner on screen -5. The player starts one tile in and four tiles down
     * with forward speed 1088, and the camera is set before the first draw.
     */
    private void startRound() {
        variant = 0;
        loadImages((byte) 1);
        introTimer = 60;
        enemyCount = 0;
        triggerCount = 0;
        magnetOn = 0;
        outcome = 0;
        velX = 1088;
        velY = 0;
        playerX = tileFixed;
        playerY = 4 * tileFixed;
        playerPxX = (playerX * 24 >> 8) / tileSize;
        playerPxY = (playerY * 24 >> 8) / tileSize;
        bounceTimer = 0;
        pathState = 0;
        levelClock = 1;
        // Ground art is random per column. Obstacles start empty, so the first columns are always
        // clear.
        for (int n = 0; n < 20; n++) {
            groundPattern[n] = (byte) randomBelow(8);
            obstaclePattern[n] = 0;
        }
        updateCamera();
        particleX[0] = 0;
        particleY[0] = 0;
        particleX[1] = 0;
        particleY[1] = 0;
        particleX[2] = 0;
        particleY[2] = 0;
        // Random speeds for the three crash pieces updateEndCountdown throws.
        particleVelX[0] = randomSignedBelow(7);
        particleVelY[0] = randomSignedBelow(5) - 5;
        particleVelX[1] = randomSignedBelow(7);
        particleVelY[1] = randomSignedBelow(5) - 5;
        particleVelX[2] = randomSignedBelow(7);
        particleVelY[2] = randomSignedBelow(5) - 5;
        options.play(0);
        setScreen(-5);
    }

    /**
     * Runs after a runner crash: outcome counts down from -1 while the skate and player pieces fly
     * with gravity 2. At -25, 24 ticks later, the menu opens.
     */
    private void updateEndCountdown() {
        outcome--;
        magnetOn = 0;
        for (int n = 0; n < 3; n++) {
            particleX[n] += particleVelX[n];
            particleY[n] += particleVelY[n];
            particleVelY[n] += 2;
        }
        if (outcome == -25) {
            int screenChange = 0;
            // Every 50 tiles run unlock one more skin.
            if (levelClock / 50 > unlockedSkins && unlockedSkins < 8) {
                unlockedSkins = (byte) (levelClock / 50);
                if (unlockedSkins > 7) {
                    unlockedSkins = 7;
                }
                // Screen 13 announces a skin newly unlocked by distance; otherwise the main menu
                // opens.
                screenChange = 13;
            }
            backdropMode = -1;
            updateBackdrop();
            menuSlide = textRenderer.getHeight() + 1;
            options.stop();
            setScreenAndValue(-2, screenChange);
        }
    }

    /**
     * Writes obstacles 17 columns ahead into the 20-column ring: every tenth column gets 2 plus
     * randomBelow(6), and every fiftieth gets pattern 1, the distance marker. It runs every tick,
     * so the writes repeat while the player is in such a column.
     */
    private void updateObstacles() {
        if (levelClock % 10 == 0) {
            obstaclePattern[(levelClock + 17) % 20] = (byte) (2 + randomBelow(6));
        }
        if (levelClock % 50 == 0) {
            obstaclePattern[(levelClock + 17) % 20] = 1;
        }
        byte pattern = obstaclePattern[(levelClock + 1) % 20];
        // playerY stays between hitHalf and 4 * tileFixed + hitHalf, so the row is 0 to 4,
        // matching the five rows of obstacleTiles; worked: 27136 / 6144 = 4. Value 64 in the next
        // column kills.
        if (obstacleTiles[playerY / tileFixed][pattern] == 64) {
            outcome = -1;
        }
    }

    /**
     * One runner tick: thrust, movement between ceiling and floor, camera, obstacles and speed-up.
     */
    private void updateRunning() {
        if (outcome != 0) {
            updateEndCountdown();
            return;
        }
        if (introTimer > 0) {
            introTimer--;
        }
        if (keyStates[4] > holdLevel) {
            magnetOn = 1;
        } else {
            magnetOn = 0;
        }
        // Holding the magnet key thrusts upward by 256 each tick.
        if (magnetOn == 1) {
            velY -= 256;
        }
        if (bounceTimer > 0) {
            bounceTimer--;
        }
        playerX += velX;
        playerY += velY;
        // The ceiling and the floor both bounce at half speed. A floor hit also sets bounceTimer
        // to velY / 256 ticks of sparks; gravity (eight times normal) only applies off the floor.
        if (playerY < hitHalf) {
            playerY = hitHalf;
            velY = -velY / 2;
        }
        if (playerY > 4 * tileFixed + hitHalf) {
            bounceTimer = velY / 256;
            playerY = 4 * tileFixed + hitHalf;
            velY = -velY / 2;
        } else {
            velY += gravity << 3;
        }
        // The camera keeps the player 24 pixels right of the left edge. levelClock, the columns
        // covered, drives obstacles, speed and skin unlocks.
        scrollX = playerPxX + centerX - 24;
        levelClock = playerPxX / 24;
        updateObstacles();
        int bob;
        // Vertical speed, divided by 384 and clamped to -2..4, sets how far the rear skate lags.
        if ((bob = velY / 384) > 4) {
            bob = 4;
        }
        if (bob < -2) {
            bob = -2;
        }
        bobOffset = (byte) (2 - bob);
        // Speed rises on every tick spent in a column that is a multiple of 20, by accelStep below
        // 3000 and by half of it above.
        if (levelClock % 20 == 0) {
            if (velX < 3000) {
                velX += accelStep;
            } else {
                velX += accelStep / 2;
            }
        }
        if (keyStates[6] > pressLevel) {
            options.stop();
            setScreenAndValue(-2, 4);
        }
    }

    /**
     * Starts the level selected in levelProgress: variant switches look at level 5 in set 0 and at
     * level 15 in the others, then the map loads before its tile set.
     */
    private void startNewLevel() {
        currentLevel = levelProgress[levelGroup];
        if (levelGroup == 0 && currentLevel < 5) {
            variant = 1;
        }
        if (levelGroup == 0 && currentLevel > 4) {
            variant = 0;
        }
        if (levelGroup == 1 && currentLevel < 15) {
            variant = 0;
        }
        if (levelGroup == 1 && currentLevel > 14) {
            variant = 1;
        }
        if (levelGroup == 2 && currentLevel < 15) {
            variant = 1;
        }
        if (levelGroup == 2 && currentLevel > 14) {
            variant = 0;
        }
        if (levelGroup == 3 && currentLevel < 15) {
            variant = 0;
        }
        if (levelGroup == 3 && currentLevel > 14) {
            variant = 1;
        }
        loadLevel(currentLevel);
        loadImages((byte) 1);
        playerPxX = (playerX * 24 >> 8) / tileSize;
        playerPxY = (playerY * 24 >> 8) / tileSize;
        // With tourOn 0 the camera starts on the player instead of an exit.
        if (tourOn == 0) {
            scrollX = playerPxX;
            scrollY = playerPxY;
        }
        magnetOn = 0;
        sparkCount = 0;
        triggerPhase = 0;
        outcome = 0;
        rising = 0;
        burstSize = 0;
        onHook = 0;
        velX = 0;
        velY = 0;
        animPhase = 0;
        slope = 0;
        // pathState -1 starts the camera tour, which also holds back the level banner.
        pathState = -1;
        springVelX = 0;
        springVelY = 0;
        for (int n = 0; n < 16; n++) {
            particleX[n] = 0;
            particleY[n] = 0;
            particleVelX[n] = randomSignedBelow(5);
            particleVelY[n] = -3 + randomSignedBelow(3);
            particleOffset[n] = 0;
        }
        updateCamera();
        introTimer = 75;
        fxFrames = 20;
        options.play(0);
        setScreen(-1);
    }

    /**
     * Key states carry bits: a set bit 0 adds 4 for this update only, so values above 3 exist only
     * inside this method. Afterwards such a key keeps only bit 1, and other keys keep bits 0 and
     * 1.
     */
    private void updateGame() {
        for (int n = 0; n < 11; n++) {
            keyStates[n] += (keyStates[n] & 1) << 2;
        }
        switch (currentScreen) {
            case -5:
                updateRunning();
                updateCamera();
                break;
            case -3:
                updateLoading();
                break;
            case -2:
                updateMenu();
                break;
            case -1:
                updatePlaying();
                updateCamera();
                break;
        }
        for (int n = 0; n < 11; n++) {
            if (keyStates[n] > 3) {
                keyStates[n] &= 2;
            } else {
                keyStates[n] &= 3;
            }
        }
    }

    /**
     * Splash backgrounds are white, from the title on black; nothing is drawn while pendingValue
     * is -1.
     */
    private void drawSplash(Graphics g) {
        if (pendingValue >= titleIndex) {
            g.setColor(0, 0, 0);
        } else {
            g.setColor(255, 255, 255);
        }
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (pendingValue < 0) {
            return;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(images[pendingValue], centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Draws a bullet as a slash of three lines leaning away from its direction of travel.
     */
    private void drawBullet(Graphics g, int x, int y, int index) {
        int sign;
        if (enemyVelX[index] > 0) {
            sign = -1;
        } else {
            sign = 1;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(255, 255, 128);
        g.drawLine(x - sign * 5, y - 5, x + sign * 5, y + 5);
        g.setColor(192, 192, 0);
        g.drawLine(x - sign * 5 + 1, y - 5, x + sign * 5 + 1, y + 5);
        g.drawLine(x - sign * 5 - 1, y - 5, x + sign * 5 - 1, y + 5);
    }

    /**
     * Draws the player and its effects. A loss draws only the 16 coloured pieces around the
     * player's screen position.
     */
    private void drawPlayer(Graphics g) {
        if (outcome == -1) {
            g.setClip(0, 0, screenWidth, screenHeight);
            int baseX = centerX + playerPxX - scrollX;
            int baseY = centerY + playerPxY - scrollY;
            for (int n = 0; n < 16; n++) {
                if (n < 7) {
                    g.setColor(127, 17, 21);
                } else if (n < 9) {
                    g.setColor(210, 215, 213);
                } else {
                    g.setColor(78, 85, 194);
                }
                g.fillRect(baseX + particleX[n], baseY + particleY[n], 3, 3);
            }
            return;
        }
        // Win: eight 22-degree wedges 44 degrees apart turn 4 degrees a tick over an 11-tick
        // cycle, coloured from particleX[3] and particleX[2], with the rolling sprite on top. The
        // normal drawing below follows as well.
        if (outcome == 1) {
            int baseX = centerX + playerPxX - scrollX;
            int baseY = centerY + playerPxY - scrollY;
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(particleX[3], particleX[2], 0);
            for (int n = 0; n < 8; n++) {
                g.fillArc(baseX - particleX[0], baseY - particleX[0], particleX[1],
                        particleX[1], n * 44 + 4 * (tickCount % 11), 22);
            }
            baseX -= 10;
            baseY -= 10;
            g.setClip(baseX, baseY, 20, 20);
            if (skin == 0 || skin == 1 || skin == 3) {
                g.drawImage(joeSprite, baseX - (animPhase >> 4) * 20, baseY, Graphics.LEFT | Graphics.TOP);
            }
        }

        // The trail of collected hooks starts below the player and adds the three recorded moves
        // one after another; rings are drawn for all three slots, and sprites only for the hooks
        // held.
        int baseX = centerX + playerPxX - scrollX - (littleJoeSize >> 1);
        int baseY = centerY + playerPxY - scrollY + 10;
        if (hasHook == 1 && pathState > -1) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(160, 187, 255);
            int hx0 = baseX + hookX[0];
            int hy0 = baseY + hookY[0];
            if (hookCount > 0) {
                g.drawImage(littleJoe, hx0, hy0, Graphics.LEFT | Graphics.BOTTOM);
            }
            g.drawArc(hx0, hy0 - dotSize, dotSize, dotSize, 0, 360);
            int hx1 = hx0 + hookX[1];
            int hy1 = hy0 + hookY[1];
            if (hookCount > 1) {
                g.drawImage(littleJoe, hx1 - 1, hy1 - 1, Graphics.LEFT | Graphics.BOTTOM);
            }
            g.drawArc(hx1, hy1 - dotSize, dotSize, dotSize, 0, 360);
            int hx2 = hx1 + hookX[2];
            int hy2 = hy1 + hookY[2];
            if (hookCount > 2) {
                g.drawImage(littleJoe, hx2 - 1, hy2 - 1, Graphics.LEFT | Graphics.BOTTOM);
            }
            g.drawArc(hx2, hy2 - dotSize, dotSize, dotSize, 0, 360);
        }

        // One bolt per magnet tile that pulled this tick, aimed at the tile's centre area.
        if (magnetOn == 1) {
            for (int n = 0; n < sparkCount; n++) {
                int sx = sparkX[n] * 24 - scrollX + centerX + 10;
                int sy = sparkY[n] * 24 - scrollY + centerY + 10;
                drawBolt(g, centerX + playerPxX - scrollX, centerY + playerPxY - scrollY, sx, sy);
            }
        }

        int playerDrawX = centerX + playerPxX - scrollX - 10;
        int playerDrawY = centerY + playerPxY - scrollY - 10;
        g.setClip(0, 0, screenWidth, screenHeight);
        // The sprite depends on the skin; the sprites clipped to 20 pixels are strips of
        // 20-pixel frames.
        switch (skin) {
            case 1:
                break;
            case 2:
                g.drawImage(badJoe, playerDrawX, playerDrawY, Graphics.LEFT | Graphics.TOP);
                break;
            case 4:
                g.setClip(playerDrawX, playerDrawY, 20, 20);
                g.drawImage(joeGirl, playerDrawX - 40, playerDrawY, Graphics.LEFT | Graphics.TOP);
                break;
            case 5:
                g.drawImage(joeRobot, playerDrawX, playerDrawY, Graphics.LEFT | Graphics.TOP);
                break;
            case 6:
                g.setClip(playerDrawX, playerDrawY, 20, 20);
                g.drawImage(joeFire, playerDrawX - 20 * (tickCount % 5), playerDrawY, Graphics.LEFT | Graphics.TOP);
                break;
            case 7:
                g.drawImage(joeHood, playerDrawX, playerDrawY, Graphics.LEFT | Graphics.TOP);
                break;
            default:
                g.setClip(playerDrawX, playerDrawY, 20, 20);
                g.drawImage(joeSprite, playerDrawX - (animPhase >> 4) * 20, playerDrawY, Graphics.LEFT | Graphics.TOP);
                break;
        }

        if (magnetOn == 1) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(231, 225, 255);
            g.drawArc(playerDrawX - 1, playerDrawY - 1, 22, 22, 0, 360);
            g.setColor(160, 187, 255);
            g.drawArc(playerDrawX - 2, playerDrawY - 2, 24, 24, 0, 360);
            g.setColor(107, 97, 255);
            g.drawArc(playerDrawX - 3, playerDrawY - 3, 26, 26, 0, 360);
        }

        // The burst drawn under the player grows by 4 each tick during a type-81 rise.
        if (burstSize > 0) {
            drawBurst(g, playerDrawX + 10, playerDrawY + 24, burstSize);
        }
        if (onHook == 1) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(hookSprite,
                    playerDrawX + 10 - 12,
                    playerDrawY + 10 - 12 - (tileSize - spriteSize) / 2, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Draws the runner: background, sky and ground rows from the pattern rings, obstacle rows,
     * then the player and its skates at a fixed x.
     */
    private void drawRunner(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        // Enough copies of the background to cover the screen even when backX shifts it left by up
        // to one width.
        for (int row = -1; row < 2 + screenWidth / backWidth; row++) {
            g.drawImage(backLayers[variant], backX + row * backWidth, gridTop + 24, Graphics.LEFT | Graphics.TOP);
        }
        g.setColor(127, 26, 0);
        if (backY + backHeight < screenHeight) {
            g.fillRect(0, gridTop + 24 + backHeight, screenWidth, centerY);
        }
        for (int row = 0; row < 2; row++) {
            for (int col = 0; col < visibleCols; col++) {
                int tileX = col * 24 - subTileX;
                int tileY = row * 24 + gridTop;
                byte tile = skyTiles[row][groundPattern[(levelClock + col) % 20]];
                g.setClip(tileX, tileY, 24, 24);
                // Tile sheets are 8 columns of 24-pixel tiles, so a clip plus an offset draw picks
                // one tile; worked: tile 41 is column 1, row 5, drawn at (-24, -120) from the
                // tile's screen corner.
                g.drawImage(tileSet, tileX - tile % 8 * 24, tileY - tile / 8 * 24, Graphics.LEFT | Graphics.TOP);
            }
        }
        for (int row = 0; row < gridRows; row++) {
            for (int col = 0; col < visibleCols; col++) {
                int tileX = col * 24 - subTileX;
                int tileY = row * 24 + gridBottom;
                byte tile;
                if (row < 4) {
                    tile = groundRows[row][groundPattern[(levelClock + col) % 20]];
                } else {
                    tile = 40;
                }
                if (tile < 48) {
                    g.setClip(tileX, tileY, 24, 24);
                    g.drawImage(tileSet, tileX - tile % 8 * 24, tileY - tile / 8 * 24, Graphics.LEFT | Graphics.TOP);
                }
                if (tile > 103) {
                    g.setClip(tileX, tileY, 24, 24);
                    g.drawImage(decorSet, tileX - (tile - 104) % 8 * 24,
                            tileY - (tile - 104) / 8 * 24, Graphics.LEFT | Graphics.TOP);
                }
            }
        }
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < visibleCols; col++) {
                int tileX = col * 24 - subTileX;
                int tileY = row * 24 + gridTop + 48;
                byte tile;
                // Obstacle pattern for this column: 64 draws an enemy sprite, 104 a decoration,
                // and 105 a marker showing distance / 50, capped at 7.
                if ((tile = obstacleTiles[row][obstaclePattern[(levelClock + col) % 20]]) == 64) {
                    g.setClip(tileX, tileY, 24, 24);
                    g.drawImage(badJoe, tileX + 12, tileY + 12, Graphics.HCENTER | Graphics.VCENTER);
                }
                if (tile == 104) {
                    g.setClip(tileX, tileY, 24, 24);
                    g.drawImage(decorSet, tileX, tileY, Graphics.LEFT | Graphics.TOP);
                }
                if (tile == 105) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(128, 100, 90);
                    g.fillRect(tileX - 12, tileY, 48, 24);
                    g.setColor(0, 0, 0);
                    g.drawRect(tileX - 12, tileY, 48, 24);
                    int level;
                    if ((level = levelClock / 50) > 7) {
                        level = 7;
                    }
                    textRenderer.drawText(new StringBuffer().append("a ").append(level).toString(),
                            tileX + 12, tileY + 2, centerX, textHeight, 0, false, Graphics.HCENTER | Graphics.TOP, g);
                }
            }
        }
        // playerPxY is world pixels from the runner's top, offset by two rows of sky art.
        int joeY = playerPxY + gridTop + 48;
        if (magnetOn == 1) {
            drawBolt(g, 24, joeY, 24, gridTop + 24 + 12);
            g.setColor(231, 225, 255);
            g.drawArc(13, joeY - 10 - 1, 22, 22, 0, 360);
            g.setColor(160, 187, 255);
            g.drawArc(12, joeY - 10 - 2, 24, 24, 0, 360);
            g.setColor(107, 97, 255);
            g.drawArc(11, joeY - 10 - 3, 26, 26, 0, 360);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        // The three crash pieces use particles 0 to 2, which stay at 0 until updateEndCountdown
        // moves them.
        g.drawImage(skate1, 24 + particleX[0], joeY + 5 + particleY[0], Graphics.HCENTER | Graphics.TOP);
        g.setClip(14 + particleX[1], joeY - 10 + particleY[1], 20, 20);
        g.drawImage(joeSprite, 14 + particleX[1], joeY - 10 + particleY[1], Graphics.LEFT | Graphics.TOP);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(skate2, 24 + particleX[2], joeY + bobOffset + particleY[2], Graphics.HCENTER | Graphics.BOTTOM);
        // Sparks appear only while bounceTimer runs down after a landing and the player is still
        // low.
        if (bounceTimer > 0 && playerY > 4 * tileFixed && outcome == 0) {
            g.setColor(255, 255, 128);
            int lineY = joeY + 5 + skate1.getHeight();
            g.drawLine(14, lineY, 10 - randomBelow(4), lineY - randomBelow(5));
            g.drawLine(34, lineY, 30 - randomBelow(4), lineY - randomBelow(5));
        }
        if (introTimer > 0 && hintsOn == 1) {
            textRenderer.drawText(textLines[20], centerX, centerY >> 3, screenWidth - 4, textHeight,
                    0, false, Graphics.HCENTER | Graphics.TOP, g);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(pauseIcon, screenWidth - 2, screenHeight - 2, Graphics.RIGHT | Graphics.BOTTOM);
    }

    /**
     * Draws a level: background and fills, map tiles under the player, on-screen enemies, the
     * player, trigger tiles over the player, foreground and banner text.
     */
    private void drawGame(Graphics g) {
        int n;
        g.setClip(0, 0, screenWidth, screenHeight);
        for (int row = -1; row < 2 + screenWidth / backWidth; row++) {
            g.drawImage(backLayers[variant], backX + row * backWidth, backY, Graphics.LEFT | Graphics.TOP);
        }
        if (variant == 0) {
            g.setColor(255, 181, 5);
        } else {
            g.setColor(186, 230, 236);
        }
        // The colour fills cover the area above and below the background strip once the camera
        // moves past it.
        if (backY > 0) {
            g.fillRect(0, 0, screenWidth, backY);
        }

        if (variant == 0) {
            g.setColor(106, 20, 0);
        } else {
            g.setColor(0, 82, 0);
        }
        if (backY + backHeight < screenHeight) {
            g.fillRect(0, backY + backHeight, screenWidth, screenHeight - backY - backHeight);
        }

        // Cells outside the map are drawn as 63. The first pass draws walls (below 48),
        // decorations and animated tiles.
        for (int row = 0; row < visibleRows; row++) {
            for (int col = 0; col < visibleCols; col++) {
                int tileCol2 = tileCol + col;
                int tileRow2 = tileRow + row;
                int tileX = col * 24 - subTileX;
                int tileY = row * 24 - subTileY;
                if (tileCol2 > -1 && tileCol2 < levelWidth && tileRow2 > -1 && tileRow2 < levelHeight) {
                    n = levelData[(levelWidth * tileRow2) + tileCol2];
                } else {
                    n = 63;
                }
                if (n < 48) {
                    g.setClip(tileX, tileY, 24, 24);
                    g.drawImage(tileSet, tileX - n % 8 * 24, tileY - n / 8 * 24, Graphics.LEFT | Graphics.TOP);
                }
                // Exits blink a red cross, 4 ticks in every 8, while hooks are missing or during
                // the tour.
                if (n == 47 && hasHook == 1 && (hookCount < 3 || pathState == -1) && tickCount % 8 < 4) {
                    drawCross(g, tileX, tileY);
                }
                // Arrow tiles 57 to 60 scroll 0 to 3 pixels inside their clip; 57 and 59 move
                // sideways, 58 and 60 up and down.
                if (n == 57 || n == 59) {
                    g.setClip(tileX + tickCount % 4, tileY, 24, 24);
                    g.drawImage(arrowSprites, tileX + tickCount % 4 - (n - 57) * 24, tileY,
                            Graphics.LEFT | Graphics.TOP);
                }
                if (n == 58 || n == 60) {
                    g.setClip(tileX, tileY + tickCount % 4, 24, 24);
                    g.drawImage(arrowSprites, tileX - (n - 57) * 24, tileY + tickCount % 4,
                            Graphics.LEFT | Graphics.TOP);
                }
                if (n > 103 && n < 120) {
                    g.setClip(tileX, tileY, 24, 24);
                    g.drawImage(decorSet, tileX - (n - 104) % 8 * 24, tileY - (n - 104) / 8 * 24,
                            Graphics.LEFT | Graphics.TOP);
                }
                // Animated tiles show three frames, each held for 2 ticks (tickCount % 6 >> 1);
                // bees use ten frames of a tenth of the image width.
                if (n >= 120) {
                    switch (n) {
                        case 120:
                            g.setClip(tileX, tileY, 24, 24);
                            g.drawImage(alertLamp, tileX - (tickCount % 6 >> 1) * 24, tileY,
                                    Graphics.LEFT | Graphics.TOP);
                            break;
                        case 121:
                            g.setClip(tileX, tileY, 24, 24);
                            g.drawImage(grass, tileX - (tickCount % 6 >> 1) * 24, tileY, Graphics.LEFT | Graphics.TOP);
                            break;
                        case 124:
                            g.setClip(tileX, tileY, 24, 24);
                            g.drawImage(water1, tileX - (tickCount % 6 >> 1) * 24, tileY, Graphics.LEFT | Graphics.TOP);
                            break;
                        case 125:
                            g.setClip(tileX, tileY, 24, 24);
                            g.drawImage(water2, tileX - (tickCount % 6 >> 1) * 24, tileY, Graphics.LEFT | Graphics.TOP);
                            break;
                        case 126:
                            g.setClip(tileX, tileY, 24, 24);
                            g.drawImage(water3, tileX - (tickCount % 6 >> 1) * 24, tileY, Graphics.LEFT | Graphics.TOP);
                            break;
                        case 127:
                            g.setClip(tileX, tileY, bees.getWidth() / 10, 24);
                            g.drawImage(bees,
                                    tileX - (tickCount % 20 >> 1) * (bees.getWidth() / 10), tileY,
                                    Graphics.LEFT | Graphics.TOP);
                            break;
                    }
                }
            }
        }

        // Enemies are drawn only within 48 pixels beyond the screen half-size around the camera.
        for (int n2 = 0; n2 < enemyCount; n2++) {
            if (Math.abs(enemyScreenX[n2] - scrollX) < centerX + 48
                    && Math.abs(enemyScreenY[n2] - scrollY) < centerY + 48) {
                int screenX = centerX + enemyScreenX[n2] - scrollX;
                int screenY = centerY + enemyScreenY[n2] - scrollY;
                switch (enemyType[n2]) {
                    case 52:
                        // enemyVelX holds the pixel y of the spike column's fixed edge, so the
                        // clip stops spikes drawn past it; the loop draws one spike per tile of
                        // the current length.
                        g.setClip(0, centerY + enemyVelX[n2] - scrollY, screenWidth, screenHeight);
                        for (int k = 1; k <= (enemyY[n2] - enemyLimitB[n2] + tileFixed) / tileFixed; k++) {
                            g.drawImage(spike, screenX - 12, screenY - 12 - k * 24, Graphics.LEFT | Graphics.TOP);
                        }
                        g.setClip(screenX - 12, screenY - 12, 24, 24);
                        g.drawImage(spikeEnd, screenX - 12, screenY - 12, Graphics.LEFT | Graphics.TOP);
                        break;
                    case 53:
                        g.setClip(0, 0, screenWidth, centerY + enemyVelX[n2] - scrollY);
                        for (int k = 0; k <= (enemyLimitB[n2] - enemyY[n2]) / tileFixed; k++) {
                            g.drawImage(spike, screenX - 12, screenY + 12 + k * 24, Graphics.LEFT | Graphics.TOP);
                        }
                        g.setClip(screenX - 12, screenY - 12, 24, 24);
                        g.drawImage(spikeEnd, screenX - 12 - 24, screenY - 12, Graphics.LEFT | Graphics.TOP);
                        break;
                    case 58:
                        drawBullet(g, screenX, screenY, n2);
                        break;
                    case 64:
                        g.setClip(screenX - 10, screenY - 10, 20, 20);
                        g.drawImage(badJoe, screenX - 10, screenY - 10, Graphics.LEFT | Graphics.TOP);
                        break;
                    case 65:
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.setColor(0, 0, 0);
                        // The thread runs from the spider up to its anchor: screenY - enemyScreenY
                        // + enemyVelX equals the anchor's screen y.
                        g.drawLine(screenX, screenY, screenX, screenY - enemyScreenY[n2] + enemyVelX[n2]);
                        g.drawLine(screenX + 1, screenY, screenX + 1, screenY - enemyScreenY[n2] + enemyVelX[n2]);
                        g.drawImage(joeSpider, screenX - 10, screenY - 10, Graphics.LEFT | Graphics.TOP);
                        break;
                    case 66: {
                        // Two passes of the plant sprite: the facing frame, then a 12-pixel top
                        // band bobbing by up to 3 pixels on a 6-tick cycle.
                        int shift = 0;
                        if (enemyVelX[n2] > 0) {
                            shift = 20;
                        }
                        g.setClip(screenX - 10, screenY - 10, 20, 20);
                        g.drawImage(joeFlora, screenX - shift - 10, screenY - 10, Graphics.LEFT | Graphics.TOP);
                        int abs = Math.abs(3 - tickCount % 6);
                        g.setClip(screenX - 10, screenY - abs - 10, 20, 12);
                        g.drawImage(joeFlora, screenX - shift - 10, screenY - abs - 10, Graphics.LEFT | Graphics.TOP);
                        break;
                    }
                    case 67:
                        g.setClip(screenX - 10, screenY - 10, 20, 20);
                        g.drawImage(joeFire, screenX - 10 - 20 * (tickCount % 5), screenY - 10,
                                Graphics.LEFT | Graphics.TOP);
                        break;
                    case 68:
                        g.setClip(screenX - 10, screenY - 10, 20, 20);
                        g.drawImage(joeHood, screenX - 10, screenY - 10, Graphics.LEFT | Graphics.TOP);
                        break;
                    case 69:
                        g.setClip(screenX - 10, screenY - 10, 20, 20);
                        g.drawImage(joeRobot, screenX - 10, screenY - 10, Graphics.LEFT | Graphics.TOP);
                        // Warning light shortly before firing.
                        if (tickCount % 50 > 43 && tickCount % 2 == 0) {
                            g.setColor(128, 0, 0);
                            g.fillArc(screenX, screenY - 10, 10, 10, 0, 360);
                        }
                        break;
                    case 72:
                        // Collected hooks (state 0) are not drawn.
                        g.setClip(screenX - (littleJoeSize >> 1), screenY - (littleJoeSize >> 1), littleJoeSize, littleJoeSize);
                        if (enemyState[n2] == 1) {
                            g.drawImage(littleJoe, screenX - (littleJoeSize >> 1),
                                    screenY - (littleJoeSize >> 1), Graphics.LEFT | Graphics.TOP);
                        }
                        break;
                    case 73:
                        // An intact wall draws one piece per tile, its frame picked by the hit
                        // count. Breaking walls draw three debris frames per tile, offset by the
                        // shared particleOffset.
                        if (enemyState[n2] < 3) {
                            for (int k = 0; k < enemyLimitA[n2]; k++) {
                                g.setClip(screenX - 12, screenY - k * 24 - 12, smashStep, 24);
                                g.drawImage(smashX, screenX - 12 - smashStep * enemyState[n2],
                                        screenY - k * 24 - 12, Graphics.LEFT | Graphics.TOP);
                            }
                        }
                        if (enemyState[n2] > 2 && enemyState[n2] < 60) {
                            g.setClip(0, 0, screenWidth, screenHeight);
                            for (int k = 0; k < enemyLimitA[n2]; k++) {
                                for (int m = 0; m < 3; m++) {
                                    g.drawImage(smashFrames[(tickCount + m) % 3],
                                            screenX - 12 + particleOffset[k * 3 + m],
                                            screenY - k * 24 - 12 + m * smashStep, Graphics.LEFT | Graphics.TOP);
                                }
                            }
                        }
                        break;
                    case 74:
                        if (enemyState[n2] < 3) {
                            for (int k = 0; k < enemyLimitA[n2]; k++) {
                                g.setClip(0, screenY + 12 - smashStep, screenWidth, smashStep);
                                g.drawImage(smashY, screenX - 12 + k * 24,
                                        screenY + 12 + smashStep * enemyState[n2], Graphics.LEFT | Graphics.BOTTOM);
                            }
                        }
                        if (enemyState[n2] > 2 && enemyState[n2] < 60) {
                            g.setClip(0, 0, screenWidth, screenHeight);
                            for (int k = 0; k < enemyLimitA[n2]; k++) {
                                for (int m = 0; m < 3; m++) {
                                    g.drawImage(smashFrames[(tickCount + m) % 3],
                                            screenX - 12 + k * 24 + m * smashStep,
                                            screenY - 12 + particleOffset[k * 3 + m], Graphics.LEFT | Graphics.TOP);
                                }
                            }
                        }
                        break;
                }
            }
        }
        drawPlayer(g);

        // The second pass draws trigger tiles 80 to 103 over the player, so the player appears
        // inside pipes, cannons and teleports.
        for (int row = 0; row < visibleRows; row++) {
            for (int col = 0; col < visibleCols; col++) {
                int tileCol2 = tileCol + col;
                int tileRow2 = tileRow + row;
                int tileX = col * 24 - subTileX;
                int tileY = row * 24 - subTileY;
                if (tileCol2 > -1 && tileCol2 < levelWidth && tileRow2 > -1 && tileRow2 < levelHeight) {
                    n = levelData[(levelWidth * tileRow2) + tileCol2];
                } else {
                    n = 63;
                }
                if (n >= 80 && n <= 103) {
                    // The active trigger pulses while it pulls the player in.
                    if (triggerPhase < 0 && triggerTileX == tileCol2 && triggerTileY == tileRow2) {
                        drawPulse(g, tileX, tileY);
                    }
                    int xOff;
                    int frame;
                    switch (n) {
                        case 80:
                            g.setClip(0, 0, screenWidth, screenHeight);
                            // A hook is hidden while the player rides it; the active one is
                            // shifted by triggerCounter pixels.
                            if (onHook == 0) {
                                if (triggerTileX == tileCol2 && triggerTileY == tileRow2) {
                                    g.drawImage(hookSprite, tileX + triggerCounter[activeTrigger],
                                            tileY - (tileSize - spriteSize) / 2, Graphics.LEFT | Graphics.TOP);
                                    break;
                                }
                                g.drawImage(hookSprite, tileX, tileY - (tileSize - spriteSize) / 2,
                                        Graphics.LEFT | Graphics.TOP);
                            }
                            break;
                        case 81:
                            // Frames 0 and 1 play at the start of each 32-tick cycle, frame 2
                            // holds in between, and 31 - frame plays 1 then 0 at the end.
                            if ((frame = tickCount % 32) > 1 && frame < 30) {
                                frame = 2;
                            }
                            if (frame > 29) {
                                frame = 31 - frame;
                            }
                            g.setClip(tileX, tileY, 20, 20);
                            g.drawImage(joeGirl, tileX - frame * 20, tileY, Graphics.LEFT | Graphics.TOP);
                            break;
                        case 82:
                            g.setClip(tileX, tileY, 24, 24);
                            // The teleport entrance runs its three frames in the opposite order to
                            // the destination.
                            g.drawImage(teleportSprite, tileX - (2 - tickCount % 6 / 2) * 24, tileY,
                                    Graphics.LEFT | Graphics.TOP);
                            break;
                        case 83:
                            g.setClip(tileX, tileY, 24, 24);
                            g.drawImage(teleportSprite, tileX - tickCount % 6 / 2 * 24, tileY,
                                    Graphics.LEFT | Graphics.TOP);
                            break;
                        case 84:
                        case 86:
                            g.setClip(tileX, tileY, 24, 24);
                            g.drawImage(pipeEnd, tileX, tileY, Graphics.LEFT | Graphics.TOP);
                            break;
                        case 85:
                        case 87:
                            g.setClip(tileX, tileY, 24, 24);
                            g.drawImage(pipeEnd, tileX, tileY + 24, Graphics.LEFT | Graphics.BOTTOM);
                            break;
                        case 88:
                        case 89:
                        case 90:
                            g.setClip(tileX, tileY, 24, 24);
                            g.drawImage(cannonSprite, tileX - (n - 88) * 24, tileY, Graphics.LEFT | Graphics.TOP);
                            // Gunfire shows only while this cannon is the active trigger, shifted
                            // 12 pixels for the diagonal cannons.
                            if (triggerPhase > 0 && triggerTileX == tileCol2 && triggerTileY == tileRow2) {
                                xOff = 0;
                                if (n == 89) {
                                    xOff = -12;
                                }
                                if (n == 90) {
                                    xOff = 12;
                                }
                                g.setClip(tileX + xOff, 0, 24, screenHeight);
                                g.drawImage(gunfire, tileX + xOff - (n - 88) * 24, tileY - 12,
                                        Graphics.LEFT | Graphics.TOP);
                            }
                            break;
                        case 99:
                        case 100:
                        case 101:
                        case 102:
                        case 103:
                            g.setClip(tileX, tileY, 24, 24);
                            g.drawImage(pipe, tileX - (n - 99) * 24, tileY, Graphics.LEFT | Graphics.TOP);
                            break;
                    }
                }
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        // Stacks 4 or 5 copies of foreground 1 upward, or 3 or 4 of foreground 2 downward; bgFrame
        // is 0 or negative, so bgFrame % 2 is 0 or -1.
        if (variant == 0) {
            n = 4 + bgFrame % 2;
            for (int n3 = 0; n3 < n; n3++) {
                g.drawImage(foreLayer1, foreX, foreY - foreLayer1.getHeight() * n3, Graphics.HCENTER | Graphics.BOTTOM);
            }
        }
        if (variant == 1) {
            n = 3 + bgFrame % 2;
            for (int n4 = 0; n4 < n; n4++) {
                g.drawImage(foreLayer2, foreX, foreY + foreLayer2.getHeight() * n4, Graphics.HCENTER | Graphics.TOP);
            }
        }
        // The banner appears only after the tour locks the camera: "level N" while introTimer is
        // above 60, then the hint text for that level.
        if (introTimer > 0 && pathState == 1) {
            if (introTimer > 60) {
                textRenderer.drawText(new StringBuffer().append(textLines[9]).append(" ").append(currentLevel + 1).toString(),
                        centerX, centerY / 2, screenWidth - 4, textHeight, 0, false,
                        Graphics.HCENTER | Graphics.TOP, g);
            } else {
                textRenderer.drawText(textLines[36 + currentLevel], centerX, centerY >> 3,
                        screenWidth - 4, textHeight, 0, false, Graphics.HCENTER | Graphics.TOP, g);
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(pauseIcon, screenWidth - 2, screenHeight - 2, Graphics.RIGHT | Graphics.BOTTOM);
    }

    private void updateMenuScroll() {
        // Counts the visible entries of every menu, so cursor limits follow slots filled or hidden
        // at run time.
        for (int n = 0; n < menuItems.length; n++) {
            menuItemCount[n] = 0;
            for (int m = 0; m < menuItems[n].length; m++) {
                if (menuItems[n][m] != -1) {
                    menuItemCount[n]++;
                }
            }
        }

        // Slides each menu towards its selected item.
        for (int n2 = 0; n2 < menuItems.length; n2++) {
            // Moves each menu an eighth of the way towards -cursor * screenWidth each tick, at
            // least 1 pixel; worked: 176 pixels away gives a step of 22.
            if (menuScroll[n2] > -menuCursor[n2] * screenWidth) {
                int step;
                if ((step = menuScroll[n2] + menuCursor[n2] * screenWidth) < 8) {
                    step = 8;
                }
                menuScroll[n2] -= step >> 3;
            }
            if (menuScroll[n2] < -menuCursor[n2] * screenWidth) {
                int step;
                if ((step = -(menuCursor[n2] * screenWidth) - menuScroll[n2]) < 8) {
                    step = 8;
                }
                menuScroll[n2] += step >> 3;
            }
        }
    }

    /**
     * Handles one menu tick for screen pendingValue: slide, cursor keys, back key, per-screen
     * keys, then the select action. menuSlide restarts whenever the screen changes.
     */
    private void updateMenu() {
        int screen;
        int prevValue = pendingValue;
        updateMenuScroll();
        if (menuSlide > 0) {
            menuSlide -= 2;
        }
        if (menuSlide < 2) {
            menuSlide = 0;
        }
        updateBackdrop();

        // Cursor wrap also shifts menuScroll by the whole ring, so the slide keeps its direction.
        // Worked: four items, cursor 3 to 0: a scroll near -3W becomes about W and slides on to 0.
        if ((screen = pendingValue) == 0 || screen == 1 || screen == 2 || screen == 4
                || screen == 6 || screen == 3) {
            if (keyStates[3] > pressLevel) {
                menuCursor[screen]++;
                if (menuCursor[screen] >= menuItemCount[screen]) {
                    menuCursor[screen] = 0;
                    menuScroll[screen] += menuItemCount[screen] * screenWidth;
                }
            }
            if (keyStates[2] > pressLevel) {
                menuCursor[screen]--;
                if (menuCursor[screen] < 0) {
                    menuCursor[screen] = (byte) (menuItemCount[screen] - 1);
                    menuScroll[screen] -= menuItemCount[screen] * screenWidth;
                }
            }
        }
        // Back key: the main menu asks before quitting (8), language needs a chosen sound level
        // first, pause resumes the level or the runner, the level picker returns to set choice,
        // and the sound prompt chooses level 0.
        if (keyStates[6] > pressLevel) {
            switch (screen) {
                case 0:
                    pendingValue = 8;
                    break;
                case 3:
                    if (options.soundLevel > -1) {
                        pendingValue = 0;
                    }
                    break;
                case 4:
                    options.play(0);
                    // The cursor on the main menu tells which game was started: entry 0 leads to
                    // levels, any other to the runner.
                    if (menuCursor[0] == 0) {
                        setScreen(-1);
                        break;
                    }
                    setScreen(-5);
                    break;
                case 9:
                    pendingValue = 2;
                    break;
                case 15:
                    options.soundLevel = 0;
                    textLines[34] = new StringBuffer().append(textLines[11]).append(" ").append(textLines[30 + options.soundLevel]).toString();
                    pendingValue = 0;
                    break;
                default:
                    pendingValue = 0;
                    break;
            }
        }
        // The picker's cursor mirrors the selected level, so menuScroll slides to it like any
        // menu.
        if (screen == 9) {
            menuCursor[9] = levelProgress[levelGroup];
            // Holding a key steps through the levels every fourth tick.
            if (keyStates[3] > pressLevel) {
                levelProgress[levelGroup]++;
                burstSize = tickCount % 4;
            } else if (keyStates[3] > holdLevel && tickCount % 4 == (burstSize + 3) % 4) {
                levelProgress[levelGroup]++;
            }
            if (keyStates[2] > pressLevel) {
                levelProgress[levelGroup]--;
                burstSize = tickCount % 4;
            } else if (keyStates[2] > holdLevel && tickCount % 4 == (burstSize + 3) % 4) {
                levelProgress[levelGroup]--;
            }
            // Wraps between 0 and the furthest unlocked level, shifting the scroll by the ring
            // length so the slide keeps its direction.
            if (levelProgress[levelGroup] > saveValues[levelGroup]) {
                levelProgress[levelGroup] = 0;
                menuScroll[screen] += (saveValues[levelGroup] + 1) * screenWidth;
                menuCursor[9] = levelProgress[levelGroup];
            }
            if (levelProgress[levelGroup] < 0) {
                levelProgress[levelGroup] = saveValues[levelGroup];
                menuScroll[screen] -= (saveValues[levelGroup] + 1) * screenWidth;
                menuCursor[9] = levelProgress[levelGroup];
            }
        }
        // Text pages scroll one line per press, between the top and the last textHeight lines.
        if (screen == 7) {
            if (keyStates[0] > pressLevel && scrollA > 0) {
                scrollA--;
            }
            if (keyStates[1] > pressLevel && scrollA + textHeight < pageLinesA) {
                scrollA++;
            }
        }
        if (screen == 5) {
            if (keyStates[0] > pressLevel && scrollB > 0) {
                scrollB--;
            }
            if (keyStates[1] > pressLevel && scrollB + textHeight < pageLinesB) {
                scrollB++;
            }
        }
        if (screen == 6) {
            // Fills the skin menu with entries 48 upward for every unlocked skin.
            for (int n2 = 0; n2 < unlockedSkins + 1; n2++) {
                menuItems[6][n2] = (byte) (48 + n2);
            }
            // Pressing down three times on this screen unlocks everything.
            if (keyStates[1] > pressLevel && unlockCount < 3) {
                unlockCount++;
            }
            // Once reached, the unlock raises every set to its last level and unlocks all skins on
            // every tick this screen is open.
            if (unlockCount == 3) {
                saveValues[0] = 9;
                saveValues[1] = 29;
                saveValues[2] = 29;
                saveValues[3] = 29;
                unlockedSkins = 7;
            }
        }
        // Turns the cursor, which counts visible entries, into an array index. Worked: for {0, -1,
        // 18, ...} and cursor 1, index 0 counts as 0, index 1 is skipped, index 2 counts as 1 and
        // ends the loop, so item = 2 and the entry is 18.
        int selected;
        int visible = -1;
        for (selected = 0; selected < menuItems[screen].length && visible != menuCursor[screen]; selected++) {
            if (menuItems[screen][selected] != -1) {
                visible++;
            }
        }
        int item = selected - 1;
        // Keys 5 and 4 both select. Screens whose cursor is not an item index, such as the level
        // picker, end with item at the last slot and ignore it.
        if (keyStates[5] > pressLevel || keyStates[4] > pressLevel) {
            switch (screen) {
                case 0:
                    switch (menuItems[screen][item]) {
                        case 0:
                            pendingValue = 2;
                            break;
                        case 2:
                            pendingValue = 1;
                            break;
                        case 3:
                            pendingValue = 5;
                            break;
                        case 4:
                            pendingValue = 7;
                            break;
                        // Starting the runner hides pause entry 24, which only applies to levels;
                        // choosing a level puts it back.
                        case 18:
                            menuItems[4][3] = -1;
                            updateMenuScroll();
                            startRound();
                            break;
                        case 19:
                            loadImages((byte) 5);
                            pendingValue = 16;
                            break;
                        case 21:
                            pendingValue = 6;
                            break;
                    }
                    break;
                case 1:
                    switch (menuItems[screen][item]) {
                        case 12:
                            pendingValue = 3;
                            break;
                        case 33:
                            tourOn = (byte) (1 - tourOn);
                            textLines[33] = new StringBuffer().append(textLines[10]).append(" ").append(textLines[13 + tourOn]).toString();
                            break;
                        case 34:
                            options.soundLevel = (byte) ((options.soundLevel + 1) % 3);
                            if (options.soundLevel == 1) {
                                options.setVolume(30);
                            }
                            if (options.soundLevel == 2) {
                                options.setVolume(100);
                            }
                            textLines[34] = new StringBuffer().append(textLines[11]).append(" ").append(textLines[30 + options.soundLevel]).toString();
                            break;
                        case 35:
                            hintsOn = (byte) (1 - hintsOn);
                            textLines[35] = new StringBuffer().append(textLines[23]).append(" ").append(textLines[13 + hintsOn]).toString();
                            break;
                    }
                    break;
                case 2:
                    // Chooses the level set; from three unlocked levels on, the picker starts at
                    // the furthest one and its slide jumps straight there.
                    pendingValue = 9;
                    levelGroup = menuCursor[2];
                    if (saveValues[levelGroup] > 2) {
                        levelProgress[levelGroup] = saveValues[levelGroup];
                    }
                    menuCursor[9] = levelProgress[levelGroup];
                    menuScroll[9] = -levelProgress[levelGroup] * screenWidth;
                    break;
                case 3:
                    // Builds the chosen language and moves to the main menu, or first to the sound
                    // prompt if no sound level is set.
                    selectedLang = menuCursor[3];
                    loadLanguage(selectedLang);
                    menuCursor[0] = 0;
                    if (options.soundLevel == -1) {
                        pendingValue = 15;
                        break;
                    }
                    pendingValue = 0;
                    break;
                case 4:
                    // Pause actions: resume the game started from the main menu, restart it, set
                    // sound, return to the level picker (levels only) or return to the main menu.
                    switch (menuItems[screen][item]) {
                        case 15:
                            options.play(0);
                            if (menuCursor[0] != 0) {
                                setScreen(-5);
                                break;
                            }
                            setScreen(-1);
                            break;
                        case 16:
                            if (menuCursor[0] == 0) {
                                startNewLevel();
                                break;
                            }
                            startRound();
                            break;
                        case 17:
                            pendingValue = 0;
                            break;
                        case 24:
                            if (menuCursor[0] == 0) {
                                setScreenAndValue(-2, 9);
                            }
                            break;
                        case 34:
                            options.soundLevel = (byte) ((options.soundLevel + 1) % 3);
                            if (options.soundLevel == 1) {
                                options.setVolume(30);
                            }
                            if (options.soundLevel == 2) {
                                options.setVolume(100);
                            }
                            textLines[34] = new StringBuffer().append(textLines[11]).append(" ").append(textLines[30 + options.soundLevel]).toString();
                            break;
                    }
                    // Only the sound entry keeps its place; any other choice reopens the pause
                    // menu on its first entry.
                    if (menuItems[4][menuCursor[4]] != 34) {
                        menuCursor[4] = 0;
                        menuScroll[4] = 0;
                    }
                    break;
                case 6:
                    // Selecting a skin applies it; a confirmation screen (14) opens except when
                    // skin 0 is picked with none unlocked.
                    if (skin == 0 && unlockedSkins == 0) {
                        pendingValue = 0;
                    } else {
                        pendingValue = 14;
                    }
                    skin = menuCursor[6];
                    break;
                case 8:
                    // Writing the save before running turns false keeps progress, since run() then
                    // ends the application.
                    writeSave();
                    running = false;
                    break;
                case 9:
                // Both the level picker and the retry of a loss restart the selected level.
                case 11:
                    menuItems[4][3] = 24;
                    startNewLevel();
                    break;
                case 10:
                    // After a win, the next level opens only if it is unlocked; otherwise the same
                    // level restarts.
                    if (levelProgress[levelGroup] < saveValues[levelGroup]) {
                        levelProgress[levelGroup]++;
                    }
                    startNewLevel();
                    break;
                case 12:
                case 13:
                case 14:
                    pendingValue = 0;
                    break;
                case 15:
                    // The prompt's select sets full sound unless a level is already set, and
                    // applies the matching volume.
                    if (options.soundLevel <= 0) {
                        options.soundLevel = 2;
                    }
                    if (options.soundLevel == 1) {
                        options.setVolume(30);
                    }
                    if (options.soundLevel == 2) {
                        options.setVolume(100);
                    }
                    textLines[34] = new StringBuffer().append(textLines[11]).append(" ").append(textLines[30 + options.soundLevel]).toString();
                    pendingValue = 0;
                    break;
                case 16:
                    // With no link there is nothing to open. Otherwise the save is written, the
                    // link is handed to the platform and the application stops.
                    if (wapMode % 2 == 1) {
                        break;
                    }
                    writeSave();
                    try {
                        magneticjoe2.instance.platformRequest(wapLink);
                    } catch (Exception e) {
                        System.out.println(new StringBuffer().append("Exception in platformRequest call : ").append(e.getMessage()).toString());
                    }
                    running = false;
                    break;
            }
        }
        if (prevValue != pendingValue) {
            menuSlide = textRenderer.getHeight() + 1;
        }
    }

    /**
     * Draws the menu column: tiled backdrop and title, then the body for the current screen, the
     * side walls on wide screens, and the soft-key icons.
     */
    private void drawMenuFrame(Graphics g) {
        g.setClip(menuLeft, 0, menuWidth, screenHeight);
        for (int x = menuLeft; x < menuLeft + menuWidth; x += menuBackSize) {
            for (int y = 0; y < screenHeight; y += menuBackSize) {
                g.drawImage(menuBack, x, y, Graphics.LEFT | Graphics.TOP);
            }
        }
        g.drawImage(menuTitle, centerX, 2, Graphics.HCENTER | Graphics.TOP);

        switch (pendingValue) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 6:
            case 8:
            case 12:
            case 15:
                drawMenuItems(g);
                drawFigures(g);
                break;
            case 5: {
                // Text page; arrows from the icon strip blink below when more lines follow or
                // earlier ones exist.
                textRenderer.drawText(textLines[29], centerX, menuTopY, menuWidth - 10, textHeight,
                        scrollB, false, Graphics.HCENTER | Graphics.TOP, g);
                g.setClip(centerX - menuIconW, 0, menuIconW, screenHeight);
                if (scrollB + textHeight < pageLinesB) {
                    g.drawImage(menuIcon, centerX - 5 * menuIconW,
                            screenHeight - 2 * (tickCount % 2), Graphics.LEFT | Graphics.BOTTOM);
                }
                g.setClip(centerX, 0, menuIconW, screenHeight);
                if (scrollB > 0) {
                    g.drawImage(menuIcon, centerX - 6 * menuIconW,
                            screenHeight - 2 * (tickCount % 2), Graphics.LEFT | Graphics.BOTTOM);
                }
                break;
            }
            case 7: {
                textRenderer.drawText(textLines[28], centerX, menuTopY, menuWidth - 10, textHeight,
                        scrollA, false, Graphics.HCENTER | Graphics.TOP, g);
                g.setClip(centerX - menuIconW, 0, menuIconW, screenHeight);
                if (scrollA + textHeight < pageLinesA) {
                    g.drawImage(menuIcon, centerX - 5 * menuIconW,
                            screenHeight - 2 * (tickCount % 2), Graphics.LEFT | Graphics.BOTTOM);
                }
                g.setClip(centerX, 0, menuIconW, screenHeight);
                if (scrollA > 0) {
                    g.drawImage(menuIcon, centerX - 6 * menuIconW,
                            screenHeight - 2 * (tickCount % 2), Graphics.LEFT | Graphics.BOTTOM);
                }
                break;
            }
            case 9:
                drawLevelSelect(g);
                drawFigures(g);
                break;
            case 10:
            case 11:
                drawResult(g);
                break;
            case 13: {
                int y = 2 + menuTitle.getHeight() + menuIcon.getHeight();
                textRenderer.drawText(textLines[menuItems[13][0]], centerX, y, menuWidth - 10,
                        textHeight, 0, false, Graphics.HCENTER | Graphics.TOP, g);
                break;
            }
            case 14: {
                int y = 2 + menuTitle.getHeight() + menuIcon.getHeight();
                if (skin == 0) {
                    textRenderer.drawText(textLines[47], centerX, y, menuWidth - 10, textHeight, 0,
                            false, Graphics.HCENTER | Graphics.TOP, g);
                    break;
                }
                textRenderer.drawText(new StringBuffer().append(textLines[menuItems[14][0]]).append(textLines[48 + skin]).toString(),
                        centerX, y, menuWidth - 10, textHeight, 0, false, Graphics.HCENTER | Graphics.TOP, g);
                break;
            }
            case 16:
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (wapMode > 1) {
                    g.drawImage(wapLinkImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
                    break;
                }
                textRenderer.drawString(textLines[menuItems[16][0]], centerX, centerY - 24,
                        Graphics.HCENTER | Graphics.TOP, g);
                textRenderer.drawText(textLines[58], centerX, centerY, screenWidth - 10, 4, 0,
                        false, Graphics.HCENTER | Graphics.TOP, g);
                break;
        }

        // On screens wider than the menu, black bars and a wall strip frame the column; the link
        // screen fills the whole screen instead.
        if (menuWidth != screenWidth && pendingValue != 16) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, menuLeft, screenHeight);
            g.fillRect(screenWidth - menuLeft, 0, menuLeft, screenHeight);
            for (int y = 0; y < screenHeight; y += 24) {
                g.drawImage(menuWall, menuLeft, y, Graphics.RIGHT | Graphics.TOP);
                g.drawImage(menuWall, menuLeft + menuWidth, y, Graphics.LEFT | Graphics.TOP);
            }
        }
        drawMenuIcons(g);
    }

    private void drawResult(Graphics g) {
        int frame;
        // The six-frame result image ping-pongs over 20 ticks: tickCount % 20 / 2 gives 0 to 9,
        // and values above 5 fold back to 4, 3, 2, 1. With the levelClock flag it loops 0 to 5.
        if ((frame = tickCount % 20 / 2) > 5) {
            frame = 10 - frame;
        }
        if (levelClock == 1) {
            frame = tickCount % 12 / 2;
        }
        int frameW = successOrFailImage.getWidth() / 6;
        g.setClip(centerX - (successOrFailImage.getHeight() >> 1), 0, frameW, screenHeight);
        g.drawImage(successOrFailImage,
                centerX - (successOrFailImage.getHeight() >> 1) - frame * frameW, menuTopY,
                Graphics.LEFT | Graphics.TOP);
        // The message goes three fifths of the way up the space left between the image and the
        // bottom icon row.
        int textArea = screenHeight - menuTopY - menuIconW - successOrFailImage.getHeight();
        int textY = screenHeight - menuIconW - textArea * 3 / 5;
        if (outcome > 0) {
            textRenderer.drawText(textLines[25], centerX, textY, screenWidth, screenHeight, 0,
                    false, Graphics.HCENTER | Graphics.TOP, g);
        }
        if (outcome < 0) {
            textRenderer.drawText(textLines[26], centerX, textY, screenWidth, screenHeight, 0,
                    false, Graphics.HCENTER | Graphics.TOP, g);
        }
    }

    private void drawLevelSelect(Graphics g) {
        int offset = menuScroll[pendingValue];
        int y = screenHeight - menuHeight + menuSlide;
        for (int n = levelProgress[levelGroup] - 4; n < levelProgress[levelGroup] + 5; n++) {
            // Only entries within one screen width of the visible area are drawn. The label wraps
            // at the number of unlocked levels, with -1 showing the last one; worked: 10 unlocked
            // levels and n = 10 give 10 % 10 = 0, shown as level 1.
            if (offset + n * screenWidth > -screenWidth && offset + n * screenWidth < 2 * screenWidth) {
                int level;
                if ((level = n % (saveValues[levelGroup] + 1)) == -1) {
                    level = saveValues[levelGroup];
                }
                textRenderer.drawItem(new StringBuffer().append(textLines[9]).append(" ").append(level + 1).toString(),
                        offset + n * screenWidth + centerX, y, menuLeft, g);
            }
        }
        if (Math.abs(offset % screenWidth) < 6) {
            textRenderer.drawArrow(true, false, 2 * (tickCount % 2), y, menuLeft, menuIcon, g);
            textRenderer.drawArrow(false, true, menuWidth - 2 * (tickCount % 2), y, menuLeft, menuIcon, g);
        }
    }

    private void drawMenuItems(Graphics g) {
        int n = pendingValue;
        // Worked: pause menu {15, 6, 16, 17, -1} draws 17, then 15, 6, 16, 17, then 15 again, one
        // screen width apart. The drawing starts at menuScroll - screenWidth, so with menuScroll
        // at -cursor * screenWidth the chosen item lands at offset 0, the centre.
        int offset = menuScroll[n] - screenWidth;
        int y = screenHeight - menuHeight + menuSlide;
        for (int n2 = -1; n2 <= menuItems[n].length; n2++) {
            int n3;
            if (n2 == -1) {
                // The last visible item is drawn left of the first one.
                for (n3 = menuItems[n].length - 1; menuItems[n][n3] == -1; n3--);
            } else {
                n3 = (n2 + menuItems[n].length) % menuItems[n].length;
            }
            if (menuItems[n][n3] > -1) {
                if (offset > -screenWidth && offset < 2 * screenWidth) {
                    textRenderer.drawItem(textLines[menuItems[n][n3]], offset + centerX, y, menuLeft, g);
                }
                offset += screenWidth;
            }
        }
        // The side arrows appear only once the slide has settled within 6 pixels of an item and
        // more than one item exists.
        if (Math.abs(offset % screenWidth) < 6 && menuItemCount[n] > 1) {
            textRenderer.drawArrow(true, false, 2 * (tickCount % 2), y, menuLeft, menuIcon, g);
            textRenderer.drawArrow(false, true, menuWidth - 2 * (tickCount % 2), y, menuLeft, menuIcon, g);
        }
    }

    /**
     * Places four figures at fixed percentages of the menu size plus the figure offsets; worked:
     * figureX1 = 10 and menuWidth 176 give (30 + 10) * 176 / 100 = 70 pixels from menuLeft.
     */
    private void drawFigures(Graphics g) {
        int x1 = (30 + figureX1) * menuWidth / 100;
        int y1 = screenHeight - (30 + figureY1) * menuHeight / 100;
        int x2 = (70 + figureX2) * menuWidth / 100;
        int y2 = screenHeight - (30 + figureY2) * menuHeight / 100;
        int x3 = (25 + figureX3) * menuWidth / 100;
        int y3 = screenHeight - (70 + figureY3) * menuHeight / 100;
        int x4 = (75 + figureX4) * menuWidth / 100;
        int y4 = screenHeight - (70 + figureY4) * menuHeight / 100;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(menuJoe, menuLeft, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(menuJoe2, menuLeft + x1, y1, Graphics.HCENTER | Graphics.VCENTER);
        g.drawImage(menuJoe2, menuLeft + x2, y2, Graphics.HCENTER | Graphics.VCENTER);
        g.setClip(0, y3 - menuJoeHalf / 2, screenWidth, menuJoeHalf);
        g.drawImage(menuJoe3, menuLeft + x3, y3 - menuJoeHalf / 2, Graphics.HCENTER | Graphics.TOP);
        g.setClip(0, y4 - menuJoeHalf / 2, screenWidth, menuJoeHalf);
        g.drawImage(menuJoe3, menuLeft + x4, y4 + menuJoeHalf / 2, Graphics.HCENTER | Graphics.BOTTOM);
    }

    /**
     * The soft-key icons come from one strip: clipping to one icon and shifting the strip by count
     * or shownLeft icon widths picks the icon. Worked: count 2 shows the third icon.
     */
    private void drawMenuIcons(Graphics g) {
        int pending;
        int count;
        if ((pending = pendingValue) == 0) {
            count = 2;
        } else {
            count = 1;
        }
        if (selectedLang == -1 && pending == 3) {
            count = 7;
        }
        if (pending == 15) {
            count = 2;
        }
        int shownLeft;
        if (pending != 5 && pending != 7) {
            shownLeft = 0;
        } else {
            shownLeft = 7;
        }
        if (pending == 16 && wapMode % 2 == 1) {
            shownLeft = 7;
        }
        int rightX;
        if (pending == 16) {
            rightX = screenWidth - 2 - menuIconW;
        } else {
            rightX = screenWidth - menuLeft - 2 - menuIconW;
        }
        g.setClip(rightX, 0, menuIconW, screenHeight);
        g.drawImage(menuIcon, rightX - count * menuIconW, screenHeight - 2, Graphics.LEFT | Graphics.BOTTOM);
        int leftX;
        if (pending == 16) {
            leftX = 2;
        } else {
            leftX = 2 + menuLeft;
        }
        g.setClip(leftX, 0, menuIconW, screenHeight);
        g.drawImage(menuIcon, leftX - shownLeft * menuIconW, screenHeight - 2, Graphics.LEFT | Graphics.BOTTOM);
    }

    /**
     * Draws two overlapping discs joined by lines to a point below, sized from size by halves,
     * quarters and eighths.
     */
    private void drawBurst(Graphics g, int x, int y, int size) {
        int half = size >> 1;
        int quarter = size >> 2;
        int eighth = size >> 3;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(128, 0, 0);
        g.fillArc(x - half - 1, y - half - 1, half + 2, half + 2, 0, 360);
        g.fillArc(x - 1, y - half - 1, half + 2, half + 2, 0, 360);
        g.setColor(255, 0, 0);
        g.fillArc(x - quarter, y - quarter, half, half, 0, 360);
        g.fillArc(x - half, y - half, half, half, 0, 360);
        g.fillArc(x, y - half, half, half, 0, 360);
        g.drawLine(x - half, y - quarter, x, y + half * 2 / 3);
        g.drawLine(x + half, y - quarter, x, y + half * 2 / 3);
        g.setColor(255, 128, 128);
        g.drawArc(x - half + eighth, y - half + eighth, half, half, 180, -90);
        g.setColor(128, 0, 0);
        g.drawLine(x - half, y - quarter + 1, x, y + 1 + half * 2 / 3);
        g.drawLine(x + half, y - quarter + 1, x, y + 1 + half * 2 / 3);
    }

    private void drawPulse(Graphics g, int x, int y) {
        x += 12;
        y += 12;
        // The radius shrinks from 28 to 8 pixels over 6 ticks and the colour brightens with it; 28
        // * 8 = 224 stays within the colour range.
        int radius = 4 + 4 * (6 - tickCount % 6);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(255, radius * 8, radius * 8);
        g.drawArc(x - radius, y - radius, radius * 2, radius * 2, 0, 360);
        g.drawArc(x - radius + 4, y - radius + 4, radius * 2 - 8, radius * 2 - 8, 0, 360);
        g.drawArc(x - radius / 2, y - radius / 2, radius, radius, 0, 360);
    }

    /**
     * Three parallel lines per diagonal make a thick X across a 24-pixel tile.
     */
    private void drawCross(Graphics g, int x, int y) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(255, 0, 0);
        g.drawLine(x, y, x + 24, y + 24);
        g.drawLine(x + 24, y, x, y + 24);
        g.drawLine(x + 1, y, x + 24, y + 24 - 1);
        g.drawLine(x + 24 - 1, y, x, y + 24 - 1);
        g.drawLine(x, y + 1, x + 24 - 1, y + 24);
        g.drawLine(x + 24, y + 1, x + 1, y + 24);
    }

    // Draws a jagged lightning bolt with a few branches between two points.
    private void drawBolt(Graphics g, int x, int y, int targetX, int targetY) {
        // A mainly vertical bolt gets its thickness offsets in x, a mainly horizontal one in y.
        int dxStep;
        int dyStep;
        if (Math.abs(x - targetX) < Math.abs(y - targetY)) {
            dxStep = 0;
            dyStep = 1;
        } else {
            dxStep = 1;
            dyStep = 0;
        }
        // Remainders of nextInt keep its sign, so each jitter % k lies strictly between -k and k;
        // worked: % 5 gives -4 to 4.
        boltX[0] = x + random.nextInt() % 5;
        boltY[0] = y + random.nextInt() % 5;
        boltX[8] = targetX + random.nextInt() % 5;
        boltY[8] = targetY + random.nextInt() % 5;
        // Points 1 to 7 lie evenly between the ends and then get jitter that grows towards the
        // middle.
        for (int n = 1; n < 8; n++) {
            boltX[n] = ((8 - n) * boltX[0] + n * boltX[8]) / 8;
            boltY[n] = ((8 - n) * boltY[0] + n * boltY[8]) / 8;
        }
        for (int n = 1; n < 5; n++) {
            boltX[n] += random.nextInt() % (n * 3);
            boltY[n] += random.nextInt() % (n * 2);
        }
        for (int n = 7; n > 4; n--) {
            boltX[n] += random.nextInt() % ((8 - n) * 2);
            boltY[n] += random.nextInt() % ((8 - n) * 3);
        }
        // Branch 9 to 12 leaves point 4 towards a spot near point 7; branch 13 to 14 joins point 2
        // to a spot near point 4.
        boltX[12] = boltX[7] + random.nextInt() % 12;
        boltY[12] = boltY[7] + random.nextInt() % 12;
        boltX[9] = (boltX[4] + boltX[4] + boltX[12]) / 3;
        boltY[9] = (boltY[4] + boltY[4] + boltY[12]) / 3;
        boltX[10] = (boltX[4] + boltX[12] + boltX[12]) / 3;
        boltY[10] = (boltY[4] + boltY[12] + boltY[12]) / 3;
        boltX[11] = boltX[12];
        boltY[11] = boltY[12];
        for (int n = 9; n < 12; n++) {
            boltX[n] += random.nextInt() % 5;
            boltY[n] += random.nextInt() % 5;
        }
        boltX[14] = boltX[4] + random.nextInt() % 9;
        boltY[14] = boltY[4] + random.nextInt() % 9;
        boltX[13] = (boltX[14] + boltX[2]) / 2;
        boltY[13] = (boltY[14] + boltY[2]) / 2;
        boltX[13] += random.nextInt() % 5;
        boltY[13] += random.nextInt() % 5;

        // Three passes from wide and dark to thin and light give the bolt its glow.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(107, 97, 255);
        for (int n = 1; n < 9; n++) {
            g.drawLine(boltX[n - 1] + dyStep + dyStep, boltY[n - 1] + dxStep + dxStep,
                    boltX[n] + dyStep + dyStep, boltY[n] + dxStep + dxStep);
            g.drawLine(boltX[n - 1] - dyStep - dyStep, boltY[n - 1] - dxStep - dxStep,
                    boltX[n] - dyStep - dyStep, boltY[n] - dxStep - dxStep);
        }
        g.drawLine(boltX[2] + dyStep, boltY[2] + dxStep, boltX[13] + dyStep, boltY[13] + dxStep);
        g.drawLine(boltX[14] + dyStep, boltY[14] + dxStep, boltX[13] + dyStep, boltY[13] + dxStep);
        g.drawLine(boltX[4] + dyStep, boltY[4] + dxStep, boltX[9] + dyStep, boltY[9] + dxStep);
        g.drawLine(boltX[4] - dyStep, boltY[4] - dxStep, boltX[9] - dyStep, boltY[9] - dxStep);
        g.drawLine(boltX[9] + dyStep, boltY[9] + dxStep, boltX[10] + dyStep, boltY[10] + dxStep);
        g.drawLine(boltX[9] - dyStep, boltY[9] - dxStep, boltX[10] - dyStep, boltY[10] - dxStep);
        g.drawLine(boltX[11] + dyStep, boltY[11] + dxStep, boltX[10] + dyStep, boltY[10] + dxStep);
        g.drawLine(boltX[11] - dyStep, boltY[11] - dxStep, boltX[10] - dyStep, boltY[10] - dxStep);
        g.drawLine(boltX[12] + dyStep, boltY[12] + dxStep, boltX[10] + dyStep, boltY[10] + dxStep);
        g.drawLine(boltX[12] - dyStep, boltY[12] - dxStep, boltX[10] - dyStep, boltY[10] - dxStep);
        g.setColor(160, 187, 255);
        for (int n = 1; n < 9; n++) {
            g.drawLine(boltX[n - 1] + dyStep, boltY[n - 1] + dxStep, boltX[n] + dyStep, boltY[n] + dxStep);
            g.drawLine(boltX[n - 1] - dyStep, boltY[n - 1] - dxStep, boltX[n] - dyStep, boltY[n] - dxStep);
        }
        g.drawLine(boltX[2], boltY[2], boltX[13], boltY[13]);
        g.drawLine(boltX[14], boltY[14], boltX[13], boltY[13]);
        g.drawLine(boltX[4], boltY[4], boltX[9], boltY[9]);
        g.drawLine(boltX[9], boltY[9], boltX[10], boltY[10]);
        g.drawLine(boltX[11], boltY[11], boltX[10], boltY[10]);
        g.drawLine(boltX[12], boltY[12], boltX[10], boltY[10]);
        g.setColor(231, 225, 255);
        for (int n = 1; n < 9; n++) {
            g.drawLine(boltX[n - 1], boltY[n - 1], boltX[n], boltY[n]);
        }
    }

    /**
     * Dispatches on currentScreen: -5 runner, -3 splash, -2 menus, -1 level; -4 is not drawn.
     */
    private void drawState(Graphics g) {
        switch (currentScreen) {
            case -5:
                drawRunner(g);
                return;
            case -3:
                drawSplash(g);
                return;
            case -2:
                drawMenuFrame(g);
                break;
            case -1:
                drawGame(g);
                return;
            default:
                break;
        }
    }

    public final void paint(Graphics g) {
        if (currentScreen == -4) {
            return;
        }
        // Stores the graphics for loadLanguage, which lays out text outside paint.
        graphics = g;
        drawState(g);
    }

    public final void run() {
        while (running) {
            // One frame: advance the tick, update, then repaint and wait for the paint to finish
            // before timing the frame.
            startTime = System.currentTimeMillis();
            tickCount++;
            updateGame();
            repaint();
            serviceRepaints();
            // Keeps a constant frame time by sleeping the rest of the frame.
            elapsedTime = System.currentTimeMillis() - startTime;
            try {
                if (elapsedTime < frameTimeMs) {
                    Thread.sleep(frameTimeMs - elapsedTime);
                }
            } catch (Exception e) {
            }
        }

        // Once the loop ends, options is closed, ignoring any error, before the application is
        // destroyed.
        try {
            options.close();
        } catch (Exception e) {
        }

        magneticjoe2.instance.notifyDestroyed();
    }
}
