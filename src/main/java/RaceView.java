/*
 * Loads a race track into shared static tables, keeps four cars racing on it and draws the view
 * from a 128×160 back buffer. loadArea reads the tile and direction maps for a track, walks the
 * closed loop with traceTrack to number its tiles, fills per-tile segment references, scatters
 * rewards and builds a minimap. The lookup methods then turn pixel positions into cells, tiles,
 * headings, slopes and shades for the cars. Each tick handleKeys moves the cars and runs pickups,
 * timers and ranking; updateCamera scrolls the back buffer by copying it and repainting the
 * exposed strips; render lays the crowd, cars, margins and HUD over it. loadResources must run
 * before reset, render or resume, and loadAreaHeadings must run before any heading lookup.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceView {
    /**
     * Read only in handleKeys: vibration on a skid or collision happens only while this is true.
     */
    public static boolean soundOn = true;
    /**
     * Shown by drawHud as the number after the lap separator; nothing in this class changes it.
     */
    public static int laps = 2;
    /**
     * Picks the AI tuning block in reset: 0, 1 or 2. Any other value leaves the AI cars'
     * acceleration and top speed as they were.
     */
    public static int mode = MathUtil.loadOption(5);
    // Map file index for each track; neighbouring tracks share a map.
    private static final int[] AREA_INDEX = new int[]{0, 0, 1, 1, 2, 2, 3, 3, 4, 4};
    /**
     * The false entries are at the odd indices 1, 3, 5, 7 and 9. For those, loadArea negates every
     * direction of the shared map, so the second track of each pair runs the same map the other
     * way.
     */
    private static final boolean[] keepsDirections = new boolean[]{true, false, true, false, true, false, true, false, true, false};
    /**
     * When true, loadArea places rewards, handleKeys updates and collects them, and drawHud shows
     * the score. When false, the HUD shows the race clock and the arrow instead.
     */
    private static boolean showObjects = true;
    /**
     * For each map tile, the 8×8 layer of segment values for its tile kind, or null for tiles
     * below 0. Tiles of the same kind share one layer array.
     */
    public static int[][][][] tileSegments;
    /**
     * One reward slot per map tile, indexed like tiles; null where none was placed.
     */
    private static Rewards[][] objects;
    /**
     * Pixel x of the start lane, filled by loadArea and used by reset to line up the grid.
     */
    public static int startX;
    /**
     * Tile kind per map tile; -1 is empty and 8 marks the start.
     */
    public static int[][] tiles;
    /**
     * Summed by traceTrack: 16 for each tile whose code has absolute value 0 or 5, and 14 for any
     * other tile.
     */
    private static int distance = 0;
    /**
     * Direction per tile, negated in loadArea on tracks whose keepsDirections entry is false.
     * Multiplied by the capped tile kind, it gives the tile code used for stepping along the loop.
     */
    public static int[][] tileDirs;
    private static Image mapImage;
    /**
     * Top-left screen position that centres the minimap on the 128×160 screen, set in
     * buildMapImage.
     */
    private static int mapX;
    private static int mapY;
    /**
     * Area whose tables are loaded; -1 makes getMapImage reload.
     */
    private static int loadedArea = -1;
    /**
     * Position of each tile along the loop, counted from 1 at the start tile; 0 for tiles the loop
     * never reaches.
     */
    public static int[][] visitOrder;
    /**
     * Heading layers from loadAreaHeadings, null until it runs.
     */
    private static int[][][] areaHeadings;

    /**
     * Slope values per sub-column 0..7 for tile indices 13..18, with row = index − 13; getSlopeAt
     * halves them.
     */
    private static final int[][] SLOPE_TABLE = new int[][]{
            {0, 0, 0, 0, 2, 5, 8, 12},
            {14, 19, 22, 23, 23, 22, 19, 14},
            {12, 8, 5, 2, 0, 0, 0, 0},
            {0, 0, 0, 2, 6, 12, 14, 18},
            {18, 14, 12, 6, 2, 0, 0, 0},
            {0, 3, 5, 7, 7, 5, 3, 0}
    };
    private static final int areaCount = AREA_INDEX.length;
    /**
     * Font slot that drawHud sets to 3 before each use.
     */
    private static int fontIndex = -1;
    /**
     * Set once loadAreaHeadings has filled areaHeadings, so later calls do nothing.
     */
    private static boolean areaLoaded = false;
    /**
     * Read once when the class loads; getTrackName indexes it by track.
     */
    private static final String[] trackNames = Resources.readStrings(new DataInputStream("".getClass().getResourceAsStream("/track_names.bin")));

    /**
     * Car whose rank, lap, speed, score and item drive the HUD, the ranking and the camera; reset
     * sets it to cars[selectedCar].
     */
    public Car player;
    private boolean initialized;
    private int[][][] heightMap;
    private GameScreen listener;
    private Image backBuffer;
    private Graphics backGraphics;
    private Sprite roadTiles;
    private Sprite[] marginTiles;
    private Sprite guiSprite;
    private Sprite arrowSprite;
    /**
     * Index of the player's car in cars. reset sets it to 0, and drawCarMarkers colours this car
     * differently.
     */
    private int selectedCar;
    /**
     * Always cars[0]; handleKeys passes the key state to its drive call.
     */
    private Car playerCar;
    /**
     * Current view origin, moved by updateCameraTarget and read by every projection.
     */
    private Point viewport;
    /**
     * Viewport of the previous updateCameraTarget call; updateCamera scrolls by the difference.
     */
    private Point lastViewport;
    private Car[] cars;
    /**
     * Scratch points reused for unprojecting a region corner and projecting cells, so no Point is
     * allocated per cell.
     */
    private Point tileView;
    private Point renderView;
    /**
     * Race clock advanced by advanceTimer and shown when showObjects is false.
     */
    private int minutes;
    private int seconds;
    private int millis;
    /**
     * Best lap so far. resetTimer puts 999 minutes here, so the first recordLapTime always beats
     * it.
     */
    private int bestMinutes;
    private int bestSeconds;
    private int bestMillis;
    /**
     * Current lap clock, cleared by recordLapTime.
     */
    private int lapMinutes;
    private int lapSeconds;
    private int lapMillis;
    private Sprite publicTileSprite;
    private Sprite publicSprite;
    private Sprite fotoSprite;
    private Image objectsImage;
    private Image treeImage;
    /**
     * Crowd animation: frameIndex cycles 0..2, advancing each time frameTicks reaches frameDelay.
     */
    private int frameIndex;
    private int frameTicks;
    private int frameDelay;
    /**
     * Counts the flash cycle of the first crowd variant and is reset after passing 30.
     */
    private int flashTicks;
    /**
     * Column of the cell renderScene is drawing, read by drawPublicFrame.
     */
    private int cellCol;
    /**
     * Smoothed follow point, moved halfway toward the player on each update.
     */
    private Point cameraTarget;
    /**
     * Eased viewport offsets that approach Car.viewOffsetX and Car.viewOffsetY.
     */
    private int cameraX;
    private int cameraY;
    private Sprite startSprite;
    /**
     * Ticks left for the minimap; handleKeys sets 30 on key bit 4096.
     */
    private int mapTimer;
    /**
     * Ticks counted before the start; the race begins once it reaches 30.
     */
    private int startTimer;
    private boolean raceStarted;
    /**
     * Frame of arrowSprite to draw, or -1 for none; recomputed every tick.
     */
    private int arrowDir;
    /**
     * Half-circle points of radius 25 built by initPoints.
     */
    private int[] ptsX;
    private int[] ptsY;
    /**
     * Nearest AI car to the player while the player holds an item, otherwise null.
     */
    private Car target;
    /**
     * Set by onCarArrived for the player; makes handleKeys stop early in the tick.
     */
    private boolean finished;
    /**
     * Pixels that cameraX and cameraY move per update toward their goals.
     */
    private int cameraStep;
    /**
     * Screen-sized scratch image in which copyView stages the back buffer.
     */
    private Image bufferImage = Image.createImage(128, 160);
    private Graphics bufferGraphics = bufferImage.getGraphics();

    /**
     * Reloads first when a different area, or none after setMapMode, is loaded, so the returned
     * image always matches area.
     */
    public static final Image getMapImage(int area) {
        if (loadedArea != area) {
            loadArea(area);
        }

        return mapImage;
    }

    /**
     * Replaces all shared track tables for area: the map and direction files, the direction flip,
     * the start position, the visit order, the segment references, the rewards and the minimap.
     * loadedArea is written last, after everything it describes is ready. area must lie in
     * AREA_INDEX's range 0..9.
     */
    public static final void loadArea(int area) {
        // All ten segment layers load on every call; only those a tile kind refers to are kept.
        int[][][] segments = new int[][][]{
                Resources.loadLayer("area0.seg", 1, 8, 8),
                Resources.loadLayer("area1.seg", 1, 8, 8),
                Resources.loadLayer("area2.seg", 1, 8, 8),
                Resources.loadLayer("area3.seg", 1, 8, 8),
                Resources.loadLayer("area4.seg", 1, 8, 8),
                Resources.loadLayer("area5.seg", 1, 8, 8),
                Resources.loadLayer("area6.seg", 1, 8, 8),
                Resources.loadLayer("area7.seg", 1, 8, 8),
                Resources.loadLayer("area8.seg", 1, 8, 8),
                Resources.loadLayer("area9.seg", 1, 8, 8)
        };
        int startRow = 0;
        int startCol = 0;
        // traceTrack adds to distance, so it has to start from zero.
        distance = 0;
        // The old tables are dropped and memory freed before the new maps load, so both sets are
        // not held at once.
        tiles = null;
        tileDirs = null;
        Resources.freeMemory();
        // Two tracks share each file: area 3 reads map1.bin and dir1.bin.
        tiles = Resources.loadMap("map" + AREA_INDEX[area] + ".bin");
        tileDirs = Resources.loadMap("dir" + AREA_INDEX[area] + ".bin");
        boolean flip = !keepsDirections[area];

        int row;
        // The outer variable walks the first index, so startRow gets the first index and startCol
        // the second. With several tiles of kind 8, the last one in scan order wins.
        for (int col = 0; col < tiles.length; ++col) {
            for (row = 0; row < tiles[col].length; ++row) {
                if (flip) {
                    tileDirs[col][row] *= -1;
                }

                if (tiles[col][row] == 8) {
                    startRow = col;
                    startCol = row;
                }
            }
        }

        // Checked after the flip, so a start tile stored with direction 1 is reversed on the even
        // track of its pair and not on the odd one.
        reversed = tileDirs[startRow][startCol] == 1;
        // Puts startX in cell 8·startCol + 3. For startCol 2 that is 19·16 − 8 = 296, and
        // toCellX(296) = 18 + 1 = 19.
        startX = (8 * startCol + 3) * 16 - 8;
        if (reversed) {
            // reset adds this to startX, moving the grid 16 px toward smaller x on reversed tracks
            // and toward larger x otherwise.
            direction = -16;
        } else {
            direction = 16;
        }

        // traceTrack needs the flipped directions. It must run before reward placement, which
        // reads visitOrder.
        traceTrack(startRow, startCol);
        tileSegments = new int[tiles.length][tiles[0].length][][];

        for (row = 0; row < tiles.length; ++row) {
            int col = tiles[row].length;

            for (int i = 0; i < col; ++i) {
                // Tiles below 0 get no segments, and getCellShade and getTileIndexAt then treat
                // them as outside.
                if (tiles[row][i] >= 0) {
                    tileSegments[row][i] = segments[tiles[row][i]];
                } else {
                    tileSegments[row][i] = null;
                }
            }
        }

        if (showObjects) {
            int i;
            // Each old slot is nulled and the old array dropped before the new one is made.
            if (objects != null) {
                for (i = 0; i < objects.length; ++i) {
                    for (int j = 0; j < objects[0].length; ++j) {
                        objects[i][j] = null;
                    }
                }

                objects = null;
                Resources.freeMemory();
            }

            objects = new Rewards[tiles.length][tiles[0].length];
            Rewards.resetAll();

            for (row = 0; row < tiles.length; ++row) {
                for (i = 0; i < tiles[0].length; ++i) {
                    // Each tile rolls once; on a roll above 3 the slot stays null from the new
                    // array.
                    int roll = Resources.random(10);
                    if (roll <= 3) {
                        // Rewards go only on tiles of the loop. Their cell position lies 2 cells
                        // past the tile's first row and column plus a random amount.
                        if (visitOrder[row][i] > 0) {
                            objects[row][i] = new Rewards(8 * row + 2 + Resources.random(4), 8 * i + 2 + Resources.random(4));
                        } else {
                            objects[row][i] = null;
                        }
                    }
                }
            }
        }

        // The minimap uses the final tiles and directions, so it is built last.
        buildMapImage();
        loadedArea = area;
        System.gc();
    }

    // Walks the closed track from the start tile, numbering tiles and summing its length.
    private static final void traceTrack(int row, int col) {
        // Each tile gets the next order number. The tile code (kind = tile + 1 capped at 6, times
        // direction) then picks the step: −6, −3 and −2 go to col − 1; −5, 1 and 2 to row + 1; −4,
        // −1 and 3 to row − 1; 4, 5 and 6 to col + 1. For example, tile 0 with direction 1 gives
        // code 1 and moves one row on. The loop ends on returning to the start tile, so the
        // directions must form a closed loop through it. Code 0 does not move, and the walk ends
        // after one tile.
        int prevRow = row;
        int prevCol = col;
        int order = 1;
        visitOrder = new int[tiles.length][tiles[0].length];

        int kind;
        int code;
        int absCode;
        do {
            visitOrder[row][col] = order;
            ++order;
            kind = tiles[row][col] + 1;
            if (kind > 6) {
                kind = 6;
            }

            code = kind * tileDirs[row][col];
            switch (code) {
                case -6:
                case -3:
                case -2:
                    --col;
                    break;
                case -5:
                case 1:
                case 2:
                    ++row;
                    break;
                case -4:
                case -1:
                case 3:
                    --row;
                    break;
                case 4:
                case 5:
                case 6:
                    ++col;
                    break;
            }

            absCode = Math.abs(code);
            switch (absCode) {
                case 0:
                case 5:
                    distance += 16;
                    break;
                default:
                    distance += 14;
            }
        } while (row != prevRow || col != prevCol);
    }

    /**
     * Draws each tile as a 4×4 px glyph, so the minimap has 4 px per tile in both directions.
     */
    private static final void buildMapImage() {
        mapImage = null;
        Resources.freeMemory();
        Image image = Image.createImage(tiles[0].length * 4, tiles.length * 4);
        Graphics graphics = image.getGraphics();
        // The background colour matches the key later passed to makeTransparent, so only the track
        // lines stay visible.
        graphics.setColor(16711680);
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        graphics.setColor(16750080);
        // Subtraction binds before >>, so this is half the free width: 20 tiles across give (128 −
        // 80) / 2 = 24.
        mapX = 128 - tiles[0].length * 4 >> 1;
        mapY = 160 - tiles.length * 4 >> 1;

        for (int row = 0; row < tiles.length; ++row) {
            for (int col = 0; col < tiles[row].length; ++col) {
                // Rows are flipped so that row 0 is at the bottom of the image, as in
                // drawCarMarkers.
                drawTile(graphics, col * 4, (tiles.length - row - 1) * 4, row, col);
            }
        }

        mapImage = Resources.makeTransparent(image, -65536);
    }

    /**
     * Draws one tile's minimap glyph inside its 4×4 box at (x, y). Kind 0 is a vertical line, 1..4
     * are quarter arcs around one corner each, and 8 is short marks on the left edge. −1 and 9
     * draw nothing, and every other kind is a horizontal line.
     */
    private static final void drawTile(Graphics g, int x, int y, int row, int col) {
        switch (tiles[row][col]) {
            case -1:
                return;
            case 0:
                g.drawLine(x + 2, y, x + 2, y + 4);
                return;
            case 1:
                g.drawArc(x - 2, y - 2, 4, 4, 270, 90);
                return;
            case 2:
                g.drawArc(x - 2, y + 2, 4, 4, 0, 90);
                return;
            case 3:
                g.drawArc(x + 2, y + 2, 4, 4, 90, 90);
                return;
            case 4:
                g.drawArc(x + 2, y - 2, 4, 4, 180, 90);
                return;
            case 9:
                return;
            default:
                g.drawLine(x, y + 2, x + 4, y + 2);
                return;
            case 8:
                if (tileDirs[row][col] == 1) {
                    g.drawLine(x, y + 1, x, y + 2);
                    g.drawLine(x, y + 3, x, y + 2);
                } else {
                    g.drawLine(x, y + 1, x, y + 2);
                    g.drawLine(x, y + 3, x, y + 2);
                }
        }
    }

    /**
     * Loads the twelve heading layers once. Thread.yield before and after gives other threads a
     * turn around the long read. Heading lookups need this to have run.
     */
    public static final void loadAreaHeadings() {
        if (!areaLoaded) {
            Thread.yield();
            // Entries 0..5 serve tiles with a positive direction and 6..11 the others.
            // getHeadingAtCell and getHeadingAt cap the tile at 5 and add 6 when the direction is
            // not positive.
            areaHeadings = new int[][][]{
                    Resources.loadLayer("area0.mov", 3, 8, 8),
                    Resources.loadLayer("area1.mov", 3, 8, 8),
                    Resources.loadLayer("area2.mov", 3, 8, 8),
                    Resources.loadLayer("area3.mov", 3, 8, 8),
                    Resources.loadLayer("area4.mov", 3, 8, 8),
                    Resources.loadLayer("area5.mov", 3, 8, 8),
                    Resources.loadLayer("area_m0.mov", 3, 8, 8),
                    Resources.loadLayer("area_m1.mov", 3, 8, 8),
                    Resources.loadLayer("area_m2.mov", 3, 8, 8),
                    Resources.loadLayer("area_m3.mov", 3, 8, 8),
                    Resources.loadLayer("area_m4.mov", 3, 8, 8),
                    Resources.loadLayer("area_m5.mov", 3, 8, 8)
            };
            Thread.yield();
            areaLoaded = true;
        }

    }

    private static boolean reversed;
    private static int direction;

    public static final boolean isReversed() {
        return reversed;
    }

    /**
     * Indexes the names read when the class loads.
     */
    public static final String getTrackName(int area) {
        return trackNames[area];
    }

    public static final int getAreaCount() {
        return areaCount;
    }

    /**
     * Builds the view for track 0. The maps load before Car.init, and then the cars are created:
     * the player car first with set tuning, the three others each with 90 + random(10). Graphics
     * are not loaded here, so loadResources and reset must follow before render.
     */
    public RaceView(GameScreen listener) {
        this.initialized = false;
        this.selectedCar = 0;
        this.viewport = new Point();
        this.lastViewport = new Point();
        this.renderView = new Point();
        this.tileView = new Point();
        this.minutes = 0;
        this.seconds = 0;
        this.millis = 0;
        this.bestMinutes = 0;
        this.bestSeconds = 0;
        this.bestMillis = 0;
        this.lapMinutes = 0;
        this.lapSeconds = 0;
        this.lapMillis = 0;
        this.heightMap = null;
        this.frameIndex = 0;
        this.frameTicks = 0;
        this.frameDelay = 10;
        this.flashTicks = 0;
        this.cellCol = 0;
        this.cameraTarget = new Point();
        // The eased camera offsets start at their goals, so the first updates do not pan.
        this.cameraX = Car.viewOffsetX;
        this.cameraY = Car.viewOffsetY;
        this.startTimer = 0;
        this.raceStarted = false;
        this.arrowDir = -1;
        this.target = null;
        this.finished = false;
        this.cameraStep = 3;
        this.initPoints();
        this.listener = listener;
        loadArea(0);
        Car.init();
        this.cars = new Car[4];
        this.playerCar = new Car(this, 100);
        // The player's tuning is parsed from decimal strings; the AI cars get their own values in
        // reset.
        this.playerCar.acceleration = Fixed.parse("0.07");
        this.playerCar.topSpeed = Fixed.parse("0.15");
        this.cars[0] = this.playerCar;

        for(int i = 1; i < 4; ++i) {
            this.cars[i] = new Car(this, 90 + Resources.random(10));
        }

    }

    /**
     * Fills 19 points on a half circle of radius 25. The angle starts at Fixed.fromInt(180) and
     * grows by i·180/19 in integer steps, so i = 18 adds 170. Each cosine and sine is multiplied
     * by the radius and converted back to int.
     */
    private final void initPoints() {
        this.ptsX = new int[19];
        this.ptsY = new int[19];

        for(int i = 0; i < 19; ++i) {
            int angle = Fixed.fromInt(180) + Fixed.fromInt(i * 180 / 19);
            this.ptsX[i] = Fixed.toInt(25 * Fixed.cos(angle));
            this.ptsY[i] = Fixed.toInt(25 * Fixed.sin(angle));
        }

    }

    public final int getAreaIndex() {
        return loadedArea;
    }

    public final Point getViewport() {
        return this.viewport;
    }

    /**
     * Draws one crowd cell and advances the crowd animation, which all crowd cells share. Every
     * crowd cell drawn in a frame therefore moves it on one tick. dir is 0 or 1, from item 19 or
     * 20 in renderScene.
     */
    private final void drawPublicFrame(Graphics g, int x, int y, int dir) {

        ++this.frameTicks;
        if (this.frameTicks == this.frameDelay) {
            ++this.frameIndex;
            if (this.frameIndex == 3) {
                this.frameIndex = 0;
            }

            this.frameTicks = 0;
            // The next frame change comes after 10 + random(30) ticks, so the crowd changes at
            // uneven times.
            this.frameDelay = 10 + Resources.random(30);
        }

        // Frames are paired per animation step: step 2 with dir 1 gives frame 4, and with dir 0
        // frame 5.
        this.publicSprite.drawFrame(g, x, y, (this.frameIndex << 1) + (1 - dir));
        // The flash frame 0 shows on ticks 11..19 when cellCol is toCellX(player x) + 3 or + 4.
        // Frame 1 shows on ticks 21..29 when cellCol is exactly + 4. The counter resets once it
        // passes 30.
        if (1 - dir == 1) {
            // Only the dir 0 variant counts flash ticks and can show the camera flash.
            ++this.flashTicks;
            int baseCol = this.playerCar.getPosition().getX() / 16 + 1;
            if ((this.flashTicks <= 10 || this.flashTicks >= 20 || this.cellCol <= baseCol + 2 || this.cellCol >= baseCol + 5) && (this.flashTicks <= 20 || this.flashTicks >= 30 || this.cellCol != this.playerCar.getPosition().getX() / 16 + 5)) {
                if (this.flashTicks > 30) {
                    this.flashTicks = 0;
                }
            } else {
                this.fotoSprite.drawFrame(g, x, y, this.flashTicks < 20 ? 0 : 1);
            }

        }
    }

    public final void stepPlayer() {
        this.player.step();
    }

    /**
     * Only the player's arrival ends the race. With selectNextTrack the screen quits; otherwise
     * the rank, best lap and score go to endRace.
     */
    public final void onCarArrived(Car playerCar, boolean selectNextTrack) {
        if (playerCar == this.player) {
            this.finished = true;
            if (selectNextTrack) {
                this.listener.quitRace();
            } else {
                this.listener.endRace(playerCar.getRank(), this.bestMinutes, this.bestSeconds, this.bestMillis, playerCar.getScore());
            }

        }
    }

    // Tile kind (capped at 6) times its direction, or 0 outside the map.
    public final int getTileCode(int pxX, int pxY) {
        int cellX = this.toCellX(pxX);
        int cellY = this.toCellY(pxY);
        int tileRow = cellY / 8;
        int tileCol = cellX / 8;
        if (tileRow >= 0 && tileCol >= 0 && tileRow < tiles.length && tileCol < tiles[0].length) {
            int kind = tiles[tileRow][tileCol] + 1;
            if (kind > 6) {
                kind = 6;
            }

            return kind * tileDirs[tileRow][tileCol];
        } else {
            return 0;
        }
    }

    /**
     * 16 px per cell with an offset of 1, and division truncates toward zero. So px 0..15 give
     * cell 1, 16..31 give cell 2, and −15..−1 also give cell 1.
     */
    public final int toCellX(int pxX) {
        return pxX / 16 + 1;
    }

    public final int toCellY(int pxY) {
        return pxY / 16 + 1;
    }

    /**
     * Unlike getHeadingAt, the arguments are used directly as cell coordinates, without
     * toCellX/toCellY and without a bounds check.
     */
    public final int getHeadingAtCell(int cellX, int cellY, Car car) {
        int maxKind = 5;
        int kind = tiles[cellY / 8][cellX / 8];
        if (kind > maxKind) {
            kind = maxKind;
        }

        int dir = tileDirs[cellY / 8][cellX / 8];
        return dir > 0 ? areaHeadings[kind][cellY % 8][cellX % 8] : areaHeadings[kind + 6][cellY % 8][cellX % 8];
    }

    /**
     * Same as getHeadingAtCell after toCellX and toCellY, but it returns 0 outside the map.
     * Example: px (40, 200) gives cells (3, 13), so tile row 1, column 0, and the heading at
     * sub-row 5, sub-column 3 of that tile's layer.
     */
    public final int getHeadingAt(int pxX, int pxY) {
        int maxKind = 5;
        int cellX = this.toCellX(pxX);
        int cellY = this.toCellY(pxY);
        int tileRow = cellY / 8;
        int tileCol = cellX / 8;
        if (tileRow >= 0 && tileCol >= 0 && tileRow < tiles.length && tileCol < tiles[0].length) {
            int kind = tiles[tileRow][tileCol] > maxKind ? maxKind : tiles[tileRow][tileCol];
            return tileDirs[tileRow][tileCol] > 0 ? areaHeadings[kind][cellY % 8][cellX % 8] : areaHeadings[kind + 6][cellY % 8][cellX % 8];
        } else {
            return 0;
        }
    }

    /**
     * Slope at a point, from the tile index of its cell. Margin indices 0..12 read heightMap, ramp
     * indices 13..18 read SLOPE_TABLE by sub-column, and anything else, including no tile, gives
     * 0. The result is halved, so 23 becomes 11.
     */
    public final int getSlopeAt(Point point) {
        int slope = 0;
        int x = point.getX();
        int y = point.getY();
        int tileIndex = this.getTileIndex(x, y);
        if (tileIndex > -1) {
            if (tileIndex < 13) {
                int subRow = this.getSubRow(y);
                // heightMap holds four rows per tile, and rows 4..7 mirror them: sub-row 5 reads
                // row 8 − 5 − 1 = 2.
                if (subRow < 4) {
                    slope = this.heightMap[tileIndex][subRow][this.getSubCol(x)];
                } else {
                    slope = this.heightMap[tileIndex][8 - subRow - 1][this.getSubCol(x)];
                }
            } else if (tileIndex < 19) {
                slope = SLOPE_TABLE[tileIndex - 13][this.getSubCol(x)];
            }
        }

        return slope >> 1;
    }

    public final int getTileIndex(int pxX, int pxY) {
        return this.getTileIndexAt(this.toCellY(pxY), this.toCellX(pxX));
    }

    /**
     * Splits the 16 px cell into 8 sub-rows of 2 px: y = 37 gives 37 % 16 = 5 and 8·5/16 = 2.
     * Math.abs turns a negative remainder into a positive index, so −5 gives 2.
     */
    public final int getSubRow(int pxY) {
        int rest = pxY % 16;
        return Math.abs(8 * rest / 16) % 8;
    }

    /**
     * The same split for x but without Math.abs, so a negative x yields an index from −7 to 0.
     */
    public final int getSubCol(int pxX) {
        int rest = pxX % 16;
        return 8 * rest / 16 % 8;
    }

    public final int getShadeAt(int pxX, int pxY) {
        return this.getCellShade(this.toCellY(pxY), this.toCellX(pxX));
    }

    public final Car getTarget() {
        return this.target;
    }

    public final boolean isStarted() {
        return this.raceStarted;
    }

    /**
     * Loads all race graphics once; the initialized flag makes repeat calls do nothing until
     * unloadResources. Thread.yield between steps lets other threads run during the long load, and
     * freeMemory is called between the larger steps.
     */
    public final void loadResources() {
        if (!this.initialized) {
            Resources.freeMemory();
            MenuScreen.fonts[3].load();
            this.backBuffer = Image.createImage(128, 160);
            this.backGraphics = this.backBuffer.getGraphics();
            Thread.yield();
            this.heightMap = Resources.loadHeightMaps("height_maps.bin");
            Thread.yield();
            Car.loadResources();
            Thread.yield();
            Image roadImage = Resources.loadImage("road");
            this.roadTiles = new Sprite(roadImage, 32, 16);
            this.marginTiles = new Sprite[2];
            Thread.yield();
            // marginTiles[0] holds margin frames 0..12 and marginTiles[1] holds ramp frames 0..5,
            // matching how renderCell indexes them.
            this.marginTiles[0] = this.makeMarginSprite();
            Resources.freeMemory();
            Thread.yield();
            this.marginTiles[1] = this.makeRampSprite();
            Image publicTiles = Resources.loadImage("public_tiles");
            Thread.yield();
            this.objectsImage = Resources.loadImage("objects");
            Thread.yield();
            this.treeImage = Resources.loadImage("tree");
            Thread.yield();
            this.publicTileSprite = new Sprite(publicTiles, publicTiles.getWidth() >> 1, publicTiles.getHeight());
            Thread.yield();
            this.publicSprite = this.makePublicSprite();
            Thread.yield();
            Image fotoImage = Resources.loadImage("foto");
            Thread.yield();
            this.fotoSprite = new Sprite(fotoImage, fotoImage.getWidth() >> 1, fotoImage.getHeight());
            Thread.yield();
            this.fotoSprite.setOffset(13, -6);
            Thread.yield();
            Image startImage = Resources.loadImage("start");
            this.startSprite = new Sprite(startImage, startImage.getWidth() / 3, startImage.getHeight());
            this.startSprite.setFrame(0);
            Thread.yield();
            Image guiImage = Resources.loadImage("gui");
            Thread.yield();
            int[][] guiData = Resources.loadSpriteData("gui.bin");
            // Frame offsets come from rows 2 and 3 of gui.bin. Frame 0 sits at x = (128 −
            // guiData[2][0]) / 2, and frame 2 at x = 128 − guiData[2][2]. Frames 1..3 sit at y =
            // 160 minus their row-3 entry, and frame 4 at y = (guiData[3][0] − guiData[3][4]) / 2
            // − 2. drawHud draws these frames at (0, 0) or at an x of its own and relies on these
            // offsets.
            this.guiSprite = new Sprite(guiImage, guiData[0].length, new int[]{128 - guiData[2][0] >> 1, 0, 128 - guiData[2][2], 0, 0, 0}, new int[]{0, 160 - guiData[3][1], 160 - guiData[3][2], 160 - guiData[3][3], (guiData[3][0] - guiData[3][4] >> 1) - 2, 0}, guiData[0], guiData[1], guiData[2], guiData[3]);
            Thread.yield();
            Image arrowImage = Resources.loadImage("gui_arrows");
            this.arrowSprite = new Sprite(arrowImage, arrowImage.getWidth() >> 2, arrowImage.getHeight());
            // This point lies a quarter of frame 1's height above the screen bottom and three
            // quarters of that height right of frame 1's x. The arrow is centred on it, and
            // Rewards gets it as its HUD position.
            int hudY = 160 - (this.guiSprite.getFrameHeight(1) >> 2);
            int hudX = this.guiSprite.getFrameX(1) + 3 * (this.guiSprite.getFrameHeight(1) >> 2);
            Thread.yield();
            this.arrowSprite.setPosition(hudX - (this.arrowSprite.getWidth() >> 1), 160 - this.arrowSprite.getHeight());
            Rewards.setHudPosition(hudX, hudY);
            Resources.freeMemory();
            this.initialized = true;
        }
    }

    /**
     * Releases what loadResources created and clears initialized. Afterwards render, reset, resume
     * and updateCamera need loadResources again, as they use the back buffer and sprites.
     */
    public final void unloadResources() {
        if (this.initialized) {
            MenuScreen.fonts[3].unload();
            this.backBuffer = null;
            this.backGraphics = null;
            this.objectsImage = null;
            this.treeImage = null;
            this.publicTileSprite.release();
            this.publicTileSprite = null;
            this.publicSprite.release();
            this.publicSprite = null;
            this.fotoSprite.release();
            this.fotoSprite = null;
            this.heightMap = null;
            Car.unloadResources();
            this.startSprite.release();
            this.startSprite = null;
            this.roadTiles.release();
            this.roadTiles = null;

            for(int i = 0; i < this.marginTiles.length; ++i) {
                this.marginTiles[i].release();
                this.marginTiles[i] = null;
            }

            this.marginTiles = null;
            this.guiSprite.release();
            this.guiSprite = null;
            this.arrowSprite.release();
            this.arrowSprite = null;
            this.initialized = false;
            Resources.freeMemory();
        }
    }

    /**
     * Builds the margin sprite from margins.bin with 13 set per-frame offsets, halved by an
     * arithmetic shift: 17 becomes 8 and −15 becomes −8.
     */
    private final Sprite makeMarginSprite() {
        Image image = Resources.loadImage("margins");
        int[][] data = Resources.loadSpriteData("margins.bin");
        int[] data0 = data[0];
        int[] data1 = data[1];
        int[] data2 = data[2];
        int[] data3 = data[3];
        int[] offsetsX = new int[]{17, 22, 26, 22, 16, 14, 16, 14, 11, 18, 11, 8, 7};
        int[] offsetsY = new int[]{1, 1, 1, 2, 1, 4, 7, 4, -15, -15, -10, -12, -13};

        for(int i = 0; i < offsetsX.length; ++i) {
            offsetsX[i] >>= 1;
            offsetsY[i] >>= 1;
        }

        // The last frame goes one pixel higher: −13 becomes −7, then −8.
        --offsetsY[offsetsX.length - 1];
        // The 13 frames match items 0..12 in renderCell and drawMarginsOverCar.
        return new Sprite(image, data0.length, offsetsX, offsetsY, data0, data1, data2, data3);
    }

    /**
     * Builds the ramp sprite with x offset 0 and y offset 16 minus each frame's fourth sprite-data
     * value, so 10 gives 6.
     */
    private final Sprite makeRampSprite() {
        Image image = Resources.loadImage("ramps");
        int[][] data = Resources.loadSpriteData("ramps.bin");
        int[] data0 = data[0];
        int[] data1 = data[1];
        int[] data2 = data[2];
        int[] data3 = data[3];
        int[] offsetsY = new int[data0.length];
        int[] offsetsX = new int[data0.length];

        for(int i = 0; i < data3.length; ++i) {
            offsetsX[i] = 0;
            offsetsY[i] = 16 - data3[i];
        }

        return new Sprite(image, data0.length, offsetsX, offsetsY, data0, data1, data2, data3);
    }

    /**
     * The x offsets are halved (5 becomes 2), and each y offset is the negated fourth sprite-data
     * value.
     */
    private final Sprite makePublicSprite() {
        Image image = Resources.loadImage("public_sprite");
        int[][] data = Resources.loadSpriteData("public_sprite.bin");
        int[] data0 = data[0];
        int[] data1 = data[1];
        int[] data2 = data[2];
        int[] data3 = data[3];
        int[] offsetsX = new int[]{5, 3, 4, 5, 6, 6};
        int[] offsetsY = new int[data0.length];

        // offsetsX has six entries, so public_sprite.bin may hold at most six frames. That is the
        // range drawPublicFrame uses (frameIndex * 2 + 0 or 1).
        for(int i = 0; i < data3.length; ++i) {
            offsetsY[i] = -data3[i];
            offsetsX[i] >>= 1;
        }

        return new Sprite(image, data0.length, offsetsX, offsetsY, data0, data1, data2, data3);
    }

    /**
     * Synchronized with updateCamera, so the back buffer and viewport do not change mid-frame. The
     * back buffer goes first, then the animated crowd, then each car with its margins, and the HUD
     * last.
     */
    public final synchronized void render(Graphics g) {
        int[] drawOrder = new int[4];
        g.drawImage(this.backBuffer, 0, 0, 0);
        this.renderScene(g);

        int i;
        for(i = 0; i < 4; ++i) {
            drawOrder[i] = i;
        }

        // Draw cars from back to front by their y position.
        for(i = 0; i < 3; ++i) {
            for(int j = i + 1; j < 4; ++j) {
                int first = drawOrder[i];
                int second = drawOrder[j];
                // After pass i, drawOrder[i] holds the remaining car with the largest y, so the
                // car with the largest y is drawn first.
                if (this.cars[first].getPosition().getY() < this.cars[second].getPosition().getY()) {
                    drawOrder[i] = second;
                    drawOrder[j] = first;
                }
            }
        }

        // Margin tiles near each car are redrawn over it. The clip is then reset because
        // drawMarginsOverCar narrows it.
        for(i = 0; i < 4; ++i) {
            this.cars[drawOrder[i]].draw(g);
            this.drawMarginsOverCar(g, this.cars[drawOrder[i]]);
            g.setClip(0, 0, 128, 160);
        }

        this.drawHud(g);
    }

    /**
     * Repaints only the animated crowd cells (items 19 and 20) over the back buffer, which already
     * holds everything else. It sweeps the same cells as renderRegion(g, 0, 0, 128, 160): 7 column
     * steps and 13 row steps give the bounds 13, 26, 7 and 14 used below, plus an extra step 0.
     */
    public final void renderScene(Graphics g) {
        int baseCol;
        int baseRow;
        int step;
        int row;
        g.setClip(0, 0, 128, 160);
        this.tileView.set(this.viewport);
        this.tileView.offset(0, 0);
        this.tileView.unproject();
        baseCol = this.tileView.getX() / 16 - 1;
        baseRow = this.tileView.getY() / 16;

        for(step = 20; step >= 0; --step) {
            int firstRow;
            if (step < 13) {
                firstRow = baseRow + step + 2;
            } else {
                firstRow = baseRow - step + 26 + 1;
            }

            int lastRow;
            if (step < 7) {
                lastRow = baseRow - step + 1;
            } else {
                lastRow = baseRow + step - 14 + 2;
            }

            for(row = firstRow; row >= lastRow; --row) {
                // drawPublicFrame's flash test reads cellCol, so it has to be set before that
                // call.
                this.cellCol = baseCol + step;
                this.renderView.project((baseCol + step) * 16 - 8, row * 16 + 8, this.viewport);
                int screenX = this.renderView.getX();
                int screenY = this.renderView.getY();
                int item = this.getTileIndexAt(row, baseCol + step);
                if (item >= 19 && item < 21) {
                    // item − 6 − 13 is item − 19, so 0 for item 19 and 1 for item 20.
                    this.drawPublicFrame(g, screenX, screenY, item - 6 - 13);
                }
            }
        }

    }

    /**
     * Repaints margin tiles from the cells around a car on top of it. The larger of the current
     * and last cell is used, so a car moving between cells is still covered. The first pass
     * redraws four cells along row row + ydir, columns col + 1 down to col − 2; it runs when row −
     * 1, or failing that row − 2, has shade 0. The second pass redraws four cells down the column
     * and runs when col − 1 has shade 0.
     */
    private final void drawMarginsOverCar(Graphics g, Car car) {
        int row = Resources.max(car.getCell().row, car.getLastCell().row);
        int col = Resources.max(car.getCell().col, car.getLastCell().col);
        int ydir = 0;
        int drawRow = 1;
        if (this.getCellShade(row - 1, col) == 0) {
            drawRow = 1;
            ydir = 0;
        } else if (this.getCellShade(row - 2, col) == 0) {
            drawRow = 1;
            ydir = -1;
        } else {
            drawRow = 0;
        }

        int dx;
        int dy;
        int item;
        int offset;
        if (drawRow != 0) {
            this.renderView.project(col * 16 - 8, row * 16 + 8, this.viewport);
            dx = this.renderView.getX();
            dy = this.renderView.getY();
            // The clip is a 48×32 box around the cell, so only the redrawn tiles change; it shifts
            // by one cell when ydir is −1.
            g.setClip(dx - (ydir + 1) * 16, dy - (2 - ydir) * 8, 48, 32);

            for(offset = 1; offset >= -2; --offset) {
                item = this.getTileIndexAt(row + ydir, col + offset);
                if (item > -1 && item < 13) {
                    // Screen offsets follow the projection: one column more is 16 px right and 8
                    // px up, and one row less is 16 px right and 8 px down.
                    this.marginTiles[0].drawFrame(g, dx + (offset - ydir) * 16, dy - (offset + ydir) * 8, item);
                }
            }
        }

        if (this.getCellShade(row, col - 1) == 0) {
            this.renderView.project(col * 16 - 8, row * 16 + 8, this.viewport);
            dx = this.renderView.getX();
            dy = this.renderView.getY();
            g.setClip(dx - 16, dy - 8, 48, 32);

            for(offset = -2; offset <= 1; ++offset) {
                item = this.getTileIndexAt(row - offset, col + ydir);
                if (item > -1 && item < 13) {
                    this.marginTiles[0].drawFrame(g, dx + offset * 16, dy + offset * 8, item);
                }
            }
        }

    }

    /**
     * Draws panel frames 0..2 with frame 3 tiled between frames 1 and 2. Then come the minimap,
     * the rank as "n / 4" for four cars, the lap as "lap / laps" and the speed. With showObjects
     * it shows the score and rewards and returns, so the arrow is drawn only when showObjects is
     * false, after the race clock.
     */
    private final void drawHud(Graphics g) {
        this.guiSprite.drawFrame(g, 0, 0, 0);
        this.guiSprite.drawFrame(g, 0, 0, 1);

        for(int x = this.guiSprite.getFrameWidth(1); x < 128 - this.guiSprite.getFrameWidth(2); x += this.guiSprite.getFrameWidth(3)) {
            this.guiSprite.drawFrame(g, x, 0, 3);
        }

        this.guiSprite.drawFrame(g, 0, 0, 2);
        // The minimap shows only while mapTimer, set by key bit 4096 in handleKeys, runs.
        if (this.mapTimer > 0) {
            g.drawImage(mapImage, mapX, mapY, 0);
            this.drawCarMarkers(g);
        }

        fontIndex = 3;
        int fontHeight = MenuScreen.fonts[fontIndex].height;
        int textY = this.guiSprite.getFrameY(0) + (this.guiSprite.getFrameHeight(0) - fontHeight >> 1) - 2;
        int panelWidth = this.guiSprite.getFrameWidth(0);
        String text = "" + this.player.getRank();
        int digitWidth = MenuScreen.fonts[fontIndex].stringWidth("0");
        int textX = this.guiSprite.getFrameX(0) + 3 * (panelWidth >> 3);
        MenuScreen.fonts[fontIndex].drawString(g, text, textX - digitWidth + 1, textY, 4);
        this.guiSprite.drawFrame(g, textX + digitWidth - 2, 0, 4);
        MenuScreen.fonts[fontIndex].drawString(g, "4", textX + digitWidth + this.guiSprite.getFrameWidth(4), textY, 4);
        text = "" + this.player.getLap();
        textX = this.guiSprite.getFrameX(0) + 5 * (panelWidth >> 3);
        MenuScreen.fonts[fontIndex].drawString(g, text, textX + (digitWidth << 1) + 2, textY, 4);
        this.guiSprite.drawFrame(g, textX + 3 * digitWidth + 2, 0, 4);
        // The number after the lap separator is the race's lap count.
        text = "" + laps;
        MenuScreen.fonts[fontIndex].drawString(g, text, textX + 3 * digitWidth + 2 + this.guiSprite.getFrameWidth(4), textY, 4);
        textX = this.guiSprite.getFrameX(2) + (this.guiSprite.getFrameWidth(2) >> 1) + 2;
        text = this.player.getSpeed() + "";
        MenuScreen.fonts[fontIndex].drawString(g, text, textX - 7, 142, 4);
        fontIndex = 3;
        // The shift applies to the whole sum, giving the midpoint between frame 1's x and frame
        // 2's right edge.
        textX = this.guiSprite.getFrameX(1) + this.guiSprite.getFrameX(2) + this.guiSprite.getFrameWidth(2) >> 1;
        int centerY = this.guiSprite.getFrameY(3) + (this.guiSprite.getFrameHeight(3) >> 1);
        if (showObjects) {
            text = this.player.getScore() + "";
            MenuScreen.fonts[fontIndex].drawString(g, text, textX - (MenuScreen.fonts[fontIndex].stringWidth(text) >> 1), centerY - 2, 4);
            this.drawObjects(g);
            return;
        } else {
            this.guiSprite.drawFrame(g, textX - (digitWidth << 1) - 2, centerY - (this.guiSprite.getFrameHeight(5) >> 1), 5);
            this.guiSprite.drawFrame(g, textX + 3 * (digitWidth >> 1) - 2, centerY - (this.guiSprite.getFrameHeight(5) >> 1), 5);
            text = this.minutes + "";
            MenuScreen.fonts[fontIndex].drawString(g, text, textX - (digitWidth << 1) - MenuScreen.fonts[fontIndex].stringWidth(text) - 2, centerY - 4, 4);
            text = this.seconds + "";
            // Seconds are padded to two digits, so 7 shows as "07".
            if (text.length() == 1) {
                text = '0' + text;
            }

            MenuScreen.fonts[fontIndex].drawString(g, text, textX - (MenuScreen.fonts[fontIndex].stringWidth(text) >> 1) - 2, centerY - 4, 4);
            // millis counts 0..999, so dividing by 10 shows two digits.
            text = this.millis / 10 + "";
            MenuScreen.fonts[fontIndex].drawString(g, text, textX + 3 * (digitWidth >> 1) + this.guiSprite.getFrameWidth(5) - 2, centerY - 4, 4);
        }

        if (this.arrowDir >= 0) {
            this.arrowSprite.setFrame(this.arrowDir);
            this.arrowSprite.draw(g);
        }

    }

    /**
     * Marks each car on the minimap with a 4 px circle. Its position is the tile position ×4 plus
     * the cell's place inside the tile scaled to 0..3, with y flipped as in buildMapImage. For
     * cellX % 8 = 6 the x shift is 6·4/8 = 3, and for cellY % 8 = 0 the y shift is (8 − 0 − 1)·4/8
     * = 3. The marker then goes up by (y % 8) / 4 more pixels, 0 or 1.
     */
    private final void drawCarMarkers(Graphics g) {
        for(int i = 0; i < 4; ++i) {
            if (this.selectedCar == i) {
                g.setColor(16711680);
            } else {
                g.setColor(3368703);
            }

            int cellX = this.toCellX(this.cars[i].getPosition().getX());
            int cellY = this.toCellY(this.cars[i].getPosition().getY());
            int tileRow = cellY / 8;
            int tileCol = cellX / 8;
            int markX = tileCol * 4;
            int cellSize = 8;
            int markY = (tiles.length - tileRow - 1) * 4;
            int shift = this.cars[i].getPosition().getY() % cellSize;
            shift /= 4;
            markY -= shift;
            markX += cellX % cellSize * 4 / cellSize;
            markY += (cellSize - cellY % cellSize - 1) * 4 / cellSize;
            g.drawArc(mapX + markX - 2, mapY + markY - 2, 4, 4, 0, 360);
        }

    }

    /**
     * Each placed reward draws itself relative to the viewport. This needs objects, which loadArea
     * builds when showObjects is true.
     */
    private final void drawObjects(Graphics g) {
        if (showObjects) {
            for(int i = 0; i < objects.length; ++i) {
                for(int j = 0; j < objects[0].length; ++j) {
                    if (objects[i][j] != null) {
                        objects[i][j].draw(g, this.viewport);
                    }
                }
            }

        }
    }

    /**
     * Puts the race back on the grid of the current track: player colour, AI tuning by mode, grid
     * positions, timers and the start light, then a full repaint of the back buffer. player must
     * be set before updateCameraTarget, which follows it.
     */
    public final void reset() {
        this.finished = false;
        this.playerCar.setModel(this.listener.getPlayerColor());
        this.selectedCar = 0;
        this.player = this.cars[this.selectedCar];

        for(int i = 1; i < 4; ++i) {
            switch(mode) {
                case 0:
                    // Tuning strings are built by appending a random digit: a roll of 1 gives
                    // "0.063" here and "0.11" below. Modes 1 and 2 raise the ranges; for example,
                    // mode 1 with a roll of 1 gives "0.06" + 7 = "0.067".
                    this.cars[i].acceleration = Fixed.parse("0.06" + (2 + Resources.random(5)));
                    this.cars[i].topSpeed = Fixed.parse("0.1" + Resources.random(3));
                    break;
                case 1:
                    this.cars[i].acceleration = Fixed.parse("0.06" + (6 + Resources.random(3)));
                    this.cars[i].topSpeed = Fixed.parse("0.1" + (2 + Resources.random(3)));
                    break;
                case 2:
                    this.cars[i].acceleration = Fixed.parse("0.07" + (1 + Resources.random(3)));
                    this.cars[i].topSpeed = Fixed.parse("0.1" + (4 + Resources.random(3)));
            }
        }

        // All cars share x = startX + direction, and the second argument sets them apart: car 1 at
        // 16, the player at 32, and cars 2 and 3 at 16 + i·64/4, which is 48 and 64.
        this.cars[1].place(startX + direction, 16);
        this.cars[1].resetState();
        this.cars[0].place(startX + direction, 32);
        this.cars[0].resetState();

        for(int i = 2; i < 4; ++i) {
            this.cars[i].place(startX + direction, 16 + i * 64 / 4);
            this.cars[i].resetState();
        }

        this.resetTimer();
        this.startSprite.setFrame(0);
        this.startTimer = 0;
        this.target = null;
        this.raceStarted = false;
        this.mapTimer = 0;
        // The camera is aimed before the repaint, so the back buffer matches the new viewport.
        this.updateCameraTarget();
        this.renderRegion(this.backGraphics, 0, 0, 128, 160);
    }

    private final void resetTimer() {
        this.minutes = 0;
        this.seconds = 0;
        this.millis = 0;
        this.bestMinutes = 999;
        this.bestSeconds = 0;
        this.bestMillis = 0;
        this.lapMinutes = 0;
        this.lapSeconds = 0;
        this.lapMillis = 0;
    }

    /**
     * Repaints the screen rectangle (x, y, w, h) of g from the map, clipped to it. The corner (x,
     * 160 − y − h) is unprojected to find the base cell. The sweep uses w / 32 + 3 column steps
     * and h / 16 + 3 row steps. Each step paints column baseCol + step from firstRow down to
     * lastRow, highest column first, so cells drawn later overlap earlier ones; the band of rows
     * widens and then narrows to cover the slanted rectangle. For the full screen there are 7 and
     * 13 steps, and step 1 paints rows base + 3 down to base.
     */
    private final void renderRegion(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
        this.tileView.set(this.viewport);
        this.tileView.offset(x, 160 - y - h);
        this.tileView.unproject();
        int baseCol = this.tileView.getX() / 16 - 1;
        int baseRow = this.tileView.getY() / 16;
        int colSteps = w / 32 + 3;
        int rowSteps = h / 16 + 3;

        for(int step = colSteps + rowSteps; step >= 1; --step) {
            int firstRow;
            if (step < rowSteps) {
                firstRow = baseRow + step + 2;
            } else {
                firstRow = baseRow - step + 2 * rowSteps + 1;
            }

            int lastRow;
            if (step < colSteps) {
                lastRow = baseRow - step + 1;
            } else {
                lastRow = baseRow + step - 2 * colSteps + 2;
            }

            for(int row = firstRow; row >= lastRow; --row) {
                this.renderCell(g, row, baseCol + step);
            }
        }

    }

    /**
     * Paints one cell at its projected centre (col·16 − 8, row·16 + 8): the road frame chosen by
     * getCellShade, then whatever its item adds. Ramps and crowd frames are drawn instead of the
     * road frame, not over it.
     */
    private final void renderCell(Graphics g, int row, int col) {
        int worldX = col * 16 - 8;
        int worldY = row * 16 + 8;
        int shade = this.getCellShade(row, col);
        this.renderView.project(worldX, worldY, this.viewport);
        int screenX = this.renderView.getX();
        int screenY = this.renderView.getY();
        int item = this.getTileIndexAt(row, col);
        // Item ranges: 0..12 are margin tiles over road, 13..18 are ramps with no road under them,
        // 19..20 are crowd frames, 21 is the objects image, 22 is the tree, and 23 or more is
        // the start sprite.
        if (item > -1) {
            if (item < 13) {
                this.roadTiles.drawFrame(g, screenX, screenY, shade);
                this.marginTiles[0].drawFrame(g, screenX, screenY, item);
                return;
            }

            item -= 13;
            if (item < 6) {
                this.marginTiles[1].drawFrame(g, screenX, screenY, item);
                return;
            }

            item -= 6;
            if (item < 2) {
                this.publicTileSprite.drawFrame(g, screenX, screenY, item);
                return;
            }

            item -= 2;
            if (item < 1) {
                this.roadTiles.drawFrame(g, screenX, screenY, shade);
                // The objects image is placed a third of its width left and half its height up,
                // then moved 16 px right and 8 px down.
                g.drawImage(this.objectsImage, screenX - this.objectsImage.getWidth() / 3 + 16, screenY - (this.objectsImage.getHeight() >> 1) + 8, 0);
                return;
            }

            --item;
            if (item < 1) {
                this.roadTiles.drawFrame(g, screenX, screenY, shade);
                g.drawImage(this.treeImage, screenX, screenY - this.treeImage.getHeight() + 8, 0);
                return;
            }

            this.roadTiles.drawFrame(g, screenX, screenY, shade);
            this.startSprite.setPosition(screenX + 8, screenY + 1);
            this.startSprite.draw(g);
        } else {
            this.roadTiles.drawFrame(g, screenX, screenY, shade);
        }

    }

    /**
     * Road frame index for a cell. Segment values 0 and 1 are returned as they are, 2..21 and 25
     * or more give 1, and 22..24 give 0. Cells outside the map or on empty tiles give 0, and
     * values below 0 are returned unchanged.
     */
    private final int getCellShade(int row, int col) {
        int tileCol = col / 8;
        int tileRow = row / 8;
        int subRow = row % 8;
        int subCol = col % 8;
        if (this.inBounds(subRow, subCol, tileCol, tileRow)) {
            int value = tileSegments[tileRow][tileCol][subRow][subCol];
            if (value >= 2) {
                if (value <= 21) {
                    return 1;
                } else {
                    return value < 25 ? 0 : 1;
                }
            } else {
                return value;
            }
        } else {
            return 0;
        }
    }

    /**
     * A negative row or column gives a negative remainder or tile index and fails here. A null
     * tile layer counts as outside.
     */
    private final boolean inBounds(int subRow, int subCol, int tileCol, int tileRow) {
        return tileCol < tileSegments[0].length && tileCol >= 0 && tileRow < tileSegments.length && tileRow >= 0 && tileSegments[tileRow][tileCol] != null && subRow < tileSegments[tileRow][tileCol].length && subRow >= 0 && subCol < tileSegments[tileRow][tileCol][subRow].length && subCol >= 0;
    }

    /**
     * The item index of a cell is its segment value − 2, so values 0 and 1, and any cell outside,
     * give −1.
     */
    private final int getTileIndexAt(int row, int col) {
        int tileCol = col / 8;
        int tileRow = row / 8;
        int subRow = row % 8;
        int subCol = col % 8;
        if (this.inBounds(subRow, subCol, tileCol, tileRow)) {
            int value = tileSegments[tileRow][tileCol][subRow][subCol];
            return value >= 2 ? value - 2 : -1;
        } else {
            return -1;
        }
    }

    /**
     * Clearing loadedArea makes the next getMapImage reload the area, so rewards appear or vanish
     * with the new setting.
     */
    public final void setMapMode(boolean show) {
        showObjects = show;
        loadedArea = -1;
    }

    /**
     * Lets the race go on after the in-race menu. The back buffer is repainted from the current
     * viewport, as reset() ends.
     */
    public final void resume() {
        this.renderRegion(this.backGraphics, 0, 0, 128, 160);
    }

    /**
     * Runs one game tick. Menu keys end the tick at once. Otherwise the cars move: the player by
     * keys once the race has started, and all cars with no input during the 30-tick countdown.
     * Rewards then update and are collected, the arrow or item target is refreshed, and the rank
     * is recomputed.
     */
    public final void handleKeys(int keys) {
        if ((keys & 8192) != 0 || (keys & 16384) != 0) {
            this.listener.openMenu();
            return;
        }

        if ((keys & 4096) != 0) {
            // Each press re-arms the minimap for 30 ticks, one of which is counted off at once
            // below.
            this.mapTimer = 30;
        }

        if (this.mapTimer > 0) {
            --this.mapTimer;
        }

        int i;
        if (this.raceStarted) {
            // drive can end the race through onCarArrived; finished then stops the tick before the
            // AI, collisions and clock run.
            this.playerCar.drive(keys);
            if (this.finished) {
                return;
            }

            for(i = 1; i < 4; ++i) {
                this.cars[i].runAi();
            }

            int j;
            for(i = 0; i < 4; ++i) {
                for(j = 0; j < 4; ++j) {
                    // Every ordered pair is tested, so collide runs twice per pair of cars each
                    // tick, once from each side.
                    if (i != j) {
                        this.cars[i].collide(this.cars[j]);
                    }
                }
            }

            // The clocks run only after the start, at 51 ms per tick.
            this.advanceTimer();
        } else {
            for(i = 0; i < 4; ++i) {
                this.cars[i].drive(0);
                if (this.finished) {
                    return;
                }
            }

            // After 30 countdown ticks, frame 1 or 2 of the start sprite shows, depending on
            // reversed. The back buffer is repainted because the start sprite is drawn into it.
            if (this.startTimer < 30) {
                ++this.startTimer;
            } else {
                this.raceStarted = true;
                if (reversed) {
                    this.startSprite.setFrame(1);
                } else {
                    this.startSprite.setFrame(2);
                }

                this.renderRegion(this.backGraphics, 0, 0, 128, 160);
            }
        }

        this.arrowDir = -1;
        if (showObjects) {
            for(i = 0; i < objects.length; ++i) {
                for(int j = 0; j < objects[0].length; ++j) {
                    if (objects[i][j] != null) {
                        objects[i][j].update();
                    }
                }
            }

            for(i = 0; i < 4; ++i) {
                Car car = this.cars[i];
                int row = car.getCell().row;
                int col = car.getCell().col;
                // Rewards are looked up by the tile holding the car's cell; collect is told
                // whether the car is the selected one.
                Rewards reward = objects[row / 8][col / 8];
                if (reward != null && !reward.isCollected() && reward.contains(row, col)) {
                    reward.collect(i == this.selectedCar, car);
                }
            }

            if (this.player.getItem() != null) {
                int itemType = this.player.getItem().getType();
                int dist = 0;
                int best = Integer.MAX_VALUE;
                // Distances are measured to cars 1..3 only, since the player is cars[0].
                int x = this.player.getLocation().getX();
                int y = this.player.getLocation().getY();
                Car nearest = null;

                for(int j = 1; j < 4; ++j) {
                    dist = Point.distance(x, y, this.cars[j].getLocation());
                    if (dist < best) {
                        best = dist;
                        nearest = this.cars[j];
                    }
                }

                // The previous target is cleared every tick, so at most one car is targeted.
                // target records the nearest car even when the item type is not 2.
                if (this.target != null) {
                    this.target.setTargeted(false);
                    this.target = null;
                }

                if (nearest != null) {
                    if (itemType == 2) {
                        nearest.setTargeted(true);
                    }

                    this.target = nearest;
                }
            } else {
                // The arrow is updated only when no item is held or rewards are off.
                this.updateArrow();
            }
        } else {
            this.updateArrow();
        }

        // While the player skids or collides, vibrate(100) is called on every tick, but only if
        // soundOn is set.
        if ((this.player.isSkidding() || this.player.isColliding()) && soundOn) {
            Resources.vibrate(100L);
        }

        this.updatePositions();
    }

    /**
     * Sets arrowDir from the code of the tile after the player's: −5 and 4 give frame 1, −4 and 5
     * give frame 3, −3 and 2 give frame 0, and −2 and 3 give frame 2. Other codes leave the −1 set
     * in handleKeys.
     */
    private final void updateArrow() {
        int row = this.toCellY(this.player.getLocation().getY()) / 8;
        int col = this.toCellX(this.player.getLocation().getX()) / 8;
        int code = this.nextTileCode(row, col);
        switch(code) {
            case -5:
            case 4:
                this.arrowDir = 1;
                break;
            case -4:
            case 5:
                this.arrowDir = 3;
                break;
            case -3:
            case 2:
                this.arrowDir = 0;
                break;
            case -2:
            case 3:
                this.arrowDir = 2;
        }

    }

    /**
     * Adds 51 ms per tick to both clocks and carries over. 980 + 51 = 1031 becomes 31 ms and one
     * more second, and 60 seconds carry into a minute.
     */
    private final void advanceTimer() {
        this.millis += 51;
        if (this.millis >= 1000) {
            ++this.seconds;
            this.millis -= 1000;
            if (this.seconds == 60) {
                this.seconds = 0;
                ++this.minutes;
            }
        }

        this.lapMillis += 51;
        if (this.lapMillis >= 1000) {
            ++this.lapSeconds;
            this.lapMillis -= 1000;
            if (this.lapSeconds == 60) {
                this.lapSeconds = 0;
                ++this.lapMinutes;
            }
        }

    }

    /**
     * A lap replaces the best only when strictly shorter, comparing minutes, then seconds, then
     * milliseconds. The lap clock restarts either way. Example: a best of 1:05.300 and a lap of
     * 1:05.250 give a new best.
     */
    public final void recordLapTime() {
        boolean better = false;
        if (this.lapMinutes < this.bestMinutes) {
            better = true;
        } else if (this.lapMinutes == this.bestMinutes) {
            if (this.lapSeconds < this.bestSeconds) {
                better = true;
            } else if (this.lapSeconds == this.bestSeconds && this.lapMillis < this.bestMillis) {
                better = true;
            }
        }

        if (better) {
            this.bestMinutes = this.lapMinutes;
            this.bestSeconds = this.lapSeconds;
            this.bestMillis = this.lapMillis;
        }

        this.lapMinutes = 0;
        this.lapSeconds = 0;
        this.lapMillis = 0;
    }

    /**
     * Rank starts at 4 and drops by one for each car the player is ahead of. A car on an earlier
     * lap is behind. On the same lap and tile, the player's tile code picks the test: codes 4..6
     * need a larger x, −6, −3 and −2 a smaller x, −5, 1 and 2 a larger y, and −4, −1 and 3 a
     * smaller y. On different tiles, a lower visit order is behind unless that car is on tile 1
     * and has crossed the start. A player on tile 1 who has crossed the start is ahead of any car
     * on another tile. The player must be inside the map.
     */
    public final void updatePositions() {
        int rank = 4;
        int x = this.player.getPosition().getX();
        int y = this.player.getPosition().getY();
        int order = this.getVisitOrder(x, y);
        int row = this.toCellY(y) / 8;
        int col = this.toCellX(x) / 8;
        int kind = tiles[row][col] + 1;
        if (kind > 6) {
            kind = 6;
        }

        int code = kind * tileDirs[row][col];

        for(int i = 0; i < 4; ++i) {
            if (this.cars[i] != this.player) {
                if (this.player.getLap() > this.cars[i].getLap()) {
                    --rank;
                } else if (this.player.getLap() == this.cars[i].getLap()) {
                    int otherX = this.cars[i].getPosition().getX();
                    int otherY = this.cars[i].getPosition().getY();
                    int otherOrder = this.getVisitOrder(otherX, otherY);
                    if (order == otherOrder) {
                        switch(code) {
                            case -6:
                            case -3:
                            case -2:
                                if (x < otherX) {
                                    --rank;
                                }
                                break;
                            case -5:
                            case 1:
                            case 2:
                                if (y > otherY) {
                                    --rank;
                                }
                                break;
                            case -4:
                            case -1:
                            case 3:
                                if (y < otherY) {
                                    --rank;
                                }
                                break;
                            case 4:
                            case 5:
                            case 6:
                                if (x > otherX) {
                                    --rank;
                                }
                        }
                    } else if (order > otherOrder && (otherOrder != 1 || !this.cars[i].crossedStart) || order == 1 && this.player.crossedStart) {
                        --rank;
                    }
                }
            }
        }

        this.player.setRank(rank);
    }

    /**
     * Returns −1 outside the map, 0 on a tile the loop skips, and otherwise the tile's place along
     * the loop.
     */
    public final int getVisitOrder(int pxX, int pxY) {
        int cellX = this.toCellX(pxX);
        int cellY = this.toCellY(pxY);
        int tileRow = cellY / 8;
        int tileCol = cellX / 8;
        return tileRow >= 0 && tileCol >= 0 && tileRow < tiles.length && tileCol < tiles[0].length ? visitOrder[tileRow][tileCol] : -1;
    }

    // Tile code of the tile the track leads to from the given tile.
    private final int nextTileCode(int row, int col) {
        // Steps as traceTrack does, so the next tile must be inside the map.
        int kind = tiles[row][col] + 1;
        if (kind > 6) {
            kind = 6;
        }

        int code = kind * tileDirs[row][col];
        switch(code) {
            case -6:
            case -3:
            case -2:
                --col;
                break;
            case -5:
            case 1:
            case 2:
                ++row;
                break;
            case -4:
            case -1:
            case 3:
                --row;
                break;
            case 4:
            case 5:
            case 6:
                ++col;
        }

        int nextKind = tiles[row][col] < 6 ? tiles[row][col] + 1 : 6;
        return nextKind * tileDirs[row][col];
    }

    /**
     * Moves the camera and brings the back buffer up to date. A move smaller than the screen (|dx|
     * < 128 and |dy| < 160) shifts the old image and repaints the exposed edges; a larger one
     * repaints everything. The signs of dx and dy pick the scroll. The cars then draw themselves
     * into the back buffer for the new viewport.
     */
    public final synchronized void updateCamera() {
        this.updateCameraTarget();
        int dx = this.viewport.getX() - this.lastViewport.getX();
        int dy = this.viewport.getY() - this.lastViewport.getY();
        if (dx > -128 && dx < 128 && dy > -160 && dy < 160) {
            if (dx <= 0 && dy <= 0) {
                this.scrollNorthWest(-dx, -dy);
            } else if (dx >= 0 && dy >= 0) {
                this.scrollSouthEast(dx, dy);
            } else if (dx <= 0 && dy >= 0) {
                this.scrollSouthWest(-dx, dy);
            } else {
                this.scrollNorthEast(dx, -dy);
            }
        } else {
            this.renderRegion(this.backGraphics, 0, 0, 128, 160);
        }

        for(int i = 0; i < 4; ++i) {
            this.cars[i].setView(this.viewport);
            this.cars[i].drawOnBuffer(this.backGraphics);
        }

    }

    /**
     * Halves the distance from cameraTarget to the player on each call: a target of 100 and a
     * player at 140 give 120, then 130. cameraX and cameraY move 3 px (cameraStep) toward the
     * car's view offsets and stop on them, or jump halfway when more than a screen width or height
     * away. The viewport is then centred on the target with those offsets.
     */
    public final void updateCameraTarget() {
        this.lastViewport.set(this.viewport);
        int playerX = this.player.getPosition().getX();
        int playerY = this.player.getPosition().getY();
        int targetX = this.cameraTarget.getX();
        int targetY = this.cameraTarget.getY();
        if (targetX != playerX) {
            this.cameraTarget.setX(targetX + playerX >> 1);
        }

        if (targetY != playerY) {
            this.cameraTarget.setY(targetY + playerY >> 1);
        }

        int offsetX = Car.viewOffsetX;
        int offsetY = Car.viewOffsetY;
        if (this.cameraX != offsetX) {
            if (Math.abs(this.cameraX - offsetX) > 128) {
                this.cameraX = this.cameraX + Car.viewOffsetX >> 1;
            } else if (this.cameraX < offsetX) {
                this.cameraX += this.cameraStep;
                if (this.cameraX > offsetX) {
                    this.cameraX = offsetX;
                }
            } else {
                this.cameraX -= this.cameraStep;
                if (this.cameraX < offsetX) {
                    this.cameraX = offsetX;
                }
            }
        }

        if (this.cameraY != offsetY) {
            if (Math.abs(this.cameraY - offsetY) > 160) {
                this.cameraY = this.cameraY + Car.viewOffsetY >> 1;
            } else if (this.cameraY < offsetY) {
                this.cameraY += this.cameraStep;
                if (this.cameraY > offsetY) {
                    this.cameraY = offsetY;
                }
            } else {
                this.cameraY -= this.cameraStep;
                if (this.cameraY < offsetY) {
                    this.cameraY = offsetY;
                }
            }
        }

        this.viewport.center(this.cameraTarget, this.cameraX, this.cameraY);
    }

    /**
     * Shifts the content by (+dx, −dy), then repaints the exposed left and bottom strips. Strips
     * under 10 px are widened to 10, even when they are 0. The clip is reset because renderRegion
     * leaves its last region as the clip.
     */
    private final void scrollNorthWest(int dx, int dy) {
        this.copyView(this.backGraphics, 0, dy, 128 - dx, 160 - dy, dx, 0);
        if (dx < 10) {
            dx = 10;
        }

        if (dy < 10) {
            dy = 10;
        }

        this.renderRegion(this.backGraphics, 0, 0, dx, 160);
        this.renderRegion(this.backGraphics, 0, 160 - dy, 128, dy);
        this.backGraphics.setClip(0, 0, 128, 160);
    }

    /**
     * Shifts by (−dx, +dy) and repaints the top strip and the right strip below it. Here only
     * strips of 1..9 px are widened to 10, so 0 stays 0.
     */
    private final void scrollSouthEast(int dx, int dy) {
        this.copyView(this.backGraphics, dx, 0, 128 - dx, 160 - dy, 0, dy);
        if (dx < 10 && dx > 0) {
            dx = 10;
        }

        if (dy < 10 && dy > 0) {
            dy = 10;
        }

        this.renderRegion(this.backGraphics, 0, 0, 128, dy);
        this.renderRegion(this.backGraphics, 128 - dx, dy, dx, 160 - dy);
        this.backGraphics.setClip(0, 0, 128, 160);
    }

    /**
     * Shifts by (+dx, +dy) and repaints the top strip and the left strip below it. Strips are
     * widened to at least 10 px, as in scrollNorthWest.
     */
    private final void scrollSouthWest(int dx, int dy) {
        this.copyView(this.backGraphics, 0, 0, 128 - dx, 160 - dy, dx, dy);
        if (dx < 10) {
            dx = 10;
        }

        if (dy < 10) {
            dy = 10;
        }

        this.renderRegion(this.backGraphics, 0, 0, 128, dy);
        this.renderRegion(this.backGraphics, 0, dy, dx, 160 - dy);
        this.backGraphics.setClip(0, 0, 128, 160);
    }

    /**
     * Shifts by (−dx, −dy) and repaints the right and bottom strips, widening only strips of 1..9
     * px.
     */
    private final void scrollNorthEast(int dx, int dy) {
        this.copyView(this.backGraphics, dx, dy, 128 - dx, 160 - dy, 0, 0);
        if (dx < 10 && dx > 0) {
            dx = 10;
        }

        if (dy < 10 && dy > 0) {
            dy = 10;
        }

        this.renderRegion(this.backGraphics, 128 - dx, 0, dx, 160);
        this.renderRegion(this.backGraphics, 0, 160 - dy, 128, dy);
        this.backGraphics.setClip(0, 0, 128, 160);
    }

    // Shifts the back buffer contents by copying them through the scratch buffer.
    private final void copyView(Graphics g, int srcX, int srcY, int width, int height, int dstX, int dstY) {
        // With cols and rows at 1, every branch runs once. The whole back buffer is copied into
        // bufferImage at the origin, then drawn back onto g offset by (dstX − srcX, dstY − srcY).
        // Staging through a second image means the back buffer is never drawn onto its own
        // Graphics. Equal source and destination positions take the first branch.
        int cols = 1;
        int rows = 1;
        int partX;
        int col;
        if (srcX >= dstX && srcY <= dstY) {
            for(col = 0; col < cols; ++col) {
                partX = col * 128 / cols;

                for(int row = 0; row < rows; ++row) {
                    int partY = row * 160 / rows;
                    this.bufferGraphics.drawImage(this.backBuffer, -partX, -partY, 0);
                    g.drawImage(this.bufferImage, partX + dstX - srcX, partY + (dstY - srcY), 0);
                }
            }
        } else if (srcX <= dstX && srcY <= dstY) {
            for(col = 0; col >= 0; --col) {
                partX = col * 128 / cols;

                for(int row = 0; row >= 0; --row) {
                    int partY = row * 160 / rows;
                    this.bufferGraphics.drawImage(this.backBuffer, -partX, -partY, 0);
                    g.drawImage(this.bufferImage, partX + dstX - srcX, partY + (dstY - srcY), 0);
                }
            }
        } else if (srcX >= dstX && srcY >= dstY) {
            for(col = 0; col < cols; ++col) {
                partX = col * 128 / cols;

                for(int row = 0; row < rows; ++row) {
                    int partY = row * 160 / rows;
                    this.bufferGraphics.drawImage(this.backBuffer, -partX, -partY, 0);
                    g.drawImage(this.bufferImage, partX + dstX - srcX, partY + (dstY - srcY), 0);
                }
            }
        } else if (srcX <= dstX && srcY >= dstY) {
            for(col = 0; col >= 0; --col) {
                partX = col * 128 / cols;

                for(int row = 0; row < rows; ++row) {
                    int partY = row * 160 / rows;
                    this.bufferGraphics.drawImage(this.backBuffer, -partX, -partY, 0);
                    g.drawImage(this.bufferImage, partX + dstX - srcX, partY + (dstY - srcY), 0);
                }
            }
        }

    }
}
