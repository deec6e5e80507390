/*
 * Loads and draws a staggered tile map in which rows sit half a tile height apart and odd rows
 * shift right by half a tile width. It also tracks which cells block movement and which unit
 * stands where. loadMap reads the tile sheet, the per-tile tables and the prop sprites with their
 * blocking masks. loadStageImages fills the image slots that spawnUnit draws from. loadUnits then
 * picks one layout, places its props, derives cellBlocked and spawns units into the static
 * unitTable, so it must follow both. update advances scrolling or the units each tick. render
 * draws tiles first, then props, markers and units row by row, and getNeighbor, isBlocked and the
 * direction helpers answer movement queries on the grid.
 */
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Map, prop and unit state is shared through public fields and the static unitTable, so several of
 * these fields are read and set by callers outside this class.
 */
public final class TileMap {
    /**
     * Pixel offsets added to every draw position. Negative values move the map left or up, and
     * centerOn sets them so that a chosen cell lands in view.
     */
    public int     scrollX, scrollY;
    public int     viewWidth, viewHeight;

    /**
     * Pixel size of one tile image. Rows step down by half of tileHeight, and odd rows start half
     * of tileWidth further right.
     */
    public byte    tileWidth, tileHeight;
    private Image  tileSheet;
    /**
     * One image per sheet cell, filled only when sliced is set. Otherwise tileSheet is clipped at
     * draw time.
     */
    private Image   tileImages[];
    /**
     * Indexed by tile value. loadUnits copies an entry into cellBlocked for cells that no prop
     * mask has already blocked.
     */
    private boolean  tileSolid[];
    /**
     * Indexed by tile value and read through getTileKind. Kind 1 makes getNeighbor search on along
     * the column, and findNearbyCell accepts only kind 0.
     */
    private byte    tileKinds[];
    /**
     * Maps a tile value to its frame in the sheet, counted row by row across sheetCols.
     */
    private byte    tileFrames[];
    /**
     * Number of cells in the sheet (sheetCols times sheetRows). Tile and frame values at or above
     * it are not drawn.
     */
    public int      tileCount;
    private byte    sheetCols, sheetRows;
    /**
     * One image per prop type. A non-negative value in cellSprites indexes it and the parallel
     * sprite arrays below.
     */
    public Image    itemImages[];
    /**
     * Per prop type, in the order loadSprite reads them: the two slide counts move the mask anchor
     * in loadUnits, the offsets are subtracted at draw time, and spriteCols and spriteRows give
     * the size of the mask.
     */
    private byte    spriteSlideA[], spriteSlideB[], spriteOffsetX[], spriteOffsetY[], spriteMasks[][], spriteCols[], spriteRows[];
    /**
     * Per prop type, the height in pixels that raises markers and effects drawn on that prop's
     * cell. render also passes it to units standing there.
     */
    public byte     spriteLift[];
    
    /**
     * Row-major grid read as row * mapWidth + col. A negative value means no tile.
     */
    public byte     cellTiles[];
    /**
     * Prop type per cell, row-major, with -128 meaning no prop.
     */
    public byte     cellSprites[];
    /**
     * Slot number per cell, used as the key of the unit drawn there. -128 means no unit.
     */
    public byte    cellOverlays[];
    /**
     * Row-major movement blocking, built by loadUnits from prop masks and tile flags.
     */
    public boolean  cellBlocked[];

    public byte  mapWidth, mapHeight;
    /**
     * Indexed [col][row], the reverse of the flat row-major arrays. A non-zero value is drawn
     * through game.trapSprite as the frame choice.
     */
    public byte  cellEffects[][];
    /**
     * Indexed [col][row]. Drawn only on frames where showMarkers is set.
     */
    public byte  cellMarkers[][];
    /**
     * Both are cleared at the end of every render, so a caller must set them again before each
     * frame that should show them.
     */
    public boolean showMarkers, cursorVisible;

    /**
     * Rebuilt by each loadUnits. heroes holds the carried-over characters, and sprites holds the
     * other spawned units except those flagged isBoss.
     */
    public Vector   sprites, heroes;
    /**
     * Static, so it is shared by every instance. Keys are decimal slot strings such as "3", and
     * stashEntities clears it at the start of each layout load.
     */
    public static Hashtable unitTable = new Hashtable();
    /**
     * Units kept from the previous layout, keyed by their kind as a string such as "-5". spawnUnit
     * reads it to carry state over.
     */
    private Hashtable savedEntities;

    public GameCanvas  game;
    /**
     * Makes render leave out the first two and last two rows of the tile window. It is cleared
     * after each render.
     */
    public boolean  skipEdgeRows;
    /**
     * Hides the tile layer and the props, but markers, effects and units still draw.
     */
    public boolean  hidden;
    /**
     * When set, this unit is drawn at the cell hoverCol/hoverRow, shifted by hoverSubX/hoverSubY,
     * on top of that cell's other layers.
     */
    public BattleUnit   activeEntity;
    public byte  hoverCol, hoverRow, hoverSubY, hoverSubX;
    /**
     * Twelve image slots chosen per stage. spawnUnit selects a unit's image by slot number.
     */
    public Image    levelImages[];
    /**
     * Static flags shared by all maps. prerendered draws tiles once into mapImage, and sliced cuts
     * the sheet into per-tile images at load.
     */
    public static boolean   prerendered;
    public static boolean    sliced;
    /**
     * Scroll target in pixels. update moves scrollX/scrollY toward it while scrolling is set.
     */
    private int  boundX, boundY;
    /**
     * Pixels added to the scroll per update while scrolling. The sign decides which side of the
     * target counts as reached.
     */
    private byte scrollSpeedX, scrollSpeedY;
    public boolean   scrolling;
    /**
     * Cycles 0 to 3 in update and drives the light effect drawn over prop type 2.
     */
    public byte  animFrame;
    public Image    mapImage;

    /**
     * Only the image slot array is allocated here. loadMap, loadStageImages and loadUnits fill the
     * map later.
     */
    public TileMap(GameCanvas game) throws Exception {
        this.game = game;
        levelImages = new Image[12];
    }

    /**
     * Stage numbers 0 to 10 each load their own set. Any other value leaves slots 1 to 10 empty.
     */
    public final void loadStageImages(byte stage) throws Exception {
        int i = 1;
        // The bound stops at length - 1, so only slots 1 to 10 are cleared. Slot 0 and slot 11
        // keep whatever they held before unless a case below reassigns them.
        while (i < this.levelImages.length - 1) {
            this.levelImages[i] = null;
            i++;
        }
        switch (stage) {
            case 0:
                this.levelImages[9] = GameCanvas.loadImage("/res/boss.png");
                this.levelImages[4] = GameCanvas.loadImage("/res/hr.png");
                this.levelImages[5] = GameCanvas.loadImage("/res/enemy1.png");
                this.levelImages[2] = GameCanvas.loadImage("/res/wj.png");
                break;
            case 1:
                this.levelImages[9] = GameCanvas.loadImage("/res/boss.png");
                this.levelImages[5] = GameCanvas.loadImage("/res/enemy1.png");
                break;
            case 2:
                this.levelImages[4] = GameCanvas.loadImage("/res/hr.png");
                this.levelImages[5] = GameCanvas.loadImage("/res/enemy1.png");
                break;
            case 3:
                this.levelImages[1] = GameCanvas.loadImage("/res/gj.png");
                this.levelImages[2] = GameCanvas.loadImage("/res/w1.png");
                // Slot 11 shares the image in slot 2 rather than loading a second copy. Cases 4
                // and 5 do the same.
                this.levelImages[11] = this.levelImages[2];
                this.levelImages[5] = GameCanvas.loadImage("/res/enemy1.png");
                this.levelImages[6] = GameCanvas.loadImage("/res/hm.png");
                this.levelImages[3] = GameCanvas.loadImage("/res/kl.png");
                break;
            case 4:
                this.levelImages[2] = GameCanvas.loadImage("/res/w1.png");
                this.levelImages[5] = GameCanvas.loadImage("/res/enemy1.png");
                this.levelImages[11] = this.levelImages[2];
                this.levelImages[3] = GameCanvas.loadImage("/res/kl.png");
                break;
            case 5:
                this.levelImages[1] = GameCanvas.loadImage("/res/gj.png");
                this.levelImages[2] = GameCanvas.loadImage("/res/w1.png");
                this.levelImages[11] = this.levelImages[2];
                this.levelImages[5] = GameCanvas.loadImage("/res/enemy1.png");
                this.levelImages[3] = GameCanvas.loadImage("/res/kl.png");
                break;
            case 6:
                this.levelImages[1] = GameCanvas.loadImage("/res/gj.png");
                this.levelImages[4] = GameCanvas.loadImage("/res/hr.png");
                this.levelImages[6] = GameCanvas.loadImage("/res/hm.png");
                this.levelImages[2] = GameCanvas.loadImage("/res/w1.png");
                this.levelImages[3] = GameCanvas.loadImage("/res/kl.png");
                break;
            case 7:
                this.levelImages[1] = GameCanvas.loadImage("/res/gj.png");
                this.levelImages[4] = GameCanvas.loadImage("/res/hr.png");
                this.levelImages[6] = GameCanvas.loadImage("/res/hm.png");
                this.levelImages[3] = GameCanvas.loadImage("/res/kl.png");
                // Slot 5 shares the image in slot 3, so units that pick slot 5 draw with that
                // image in this stage.
                this.levelImages[5] = this.levelImages[3];
                break;
            case 8:
                this.levelImages[1] = GameCanvas.loadImage("/res/gj.png");
                this.levelImages[4] = GameCanvas.loadImage("/res/hr.png");
                this.levelImages[6] = GameCanvas.loadImage("/res/hm.png");
                this.levelImages[3] = GameCanvas.loadImage("/res/kl.png");
                this.levelImages[5] = this.levelImages[3];
                break;
            case 9:
                this.levelImages[1] = GameCanvas.loadImage("/res/gj.png");
                this.levelImages[4] = GameCanvas.loadImage("/res/hr.png");
                this.levelImages[6] = GameCanvas.loadImage("/res/hm.png");
                this.levelImages[3] = GameCanvas.loadImage("/res/kl.png");
                break;
            case 10:
                this.levelImages[1] = GameCanvas.loadImage("/res/gj.png");
                this.levelImages[3] = GameCanvas.loadImage("/res/xln.png");
                this.levelImages[4] = GameCanvas.loadImage("/res/hr.png");
                break;
        }
    }

    /**
     * The stream layout is an int byte length, the encoded sheet image, four bytes for tile width,
     * tile height, sheet columns and sheet rows, an unsigned tile-entry count, then that many
     * frame, kind, solid and skipped bytes. A sprite count and each sprite record come next, with
     * two trailing bytes. Any failure is printed and swallowed, leaving whatever fields were set
     * so far.
     */
    public final void loadMap(GameCanvas game, String filename) throws Exception {
        this.game = game;
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(filename));
            int size = stream.readInt();
            byte data[] = readBytes(stream, size);
            // The sheet arrives as encoded image bytes with their length in front and is decoded
            // straight from the buffer.
            Image raw = Image.createImage(data, 0, size);
            this.tileWidth = stream.readByte();
            this.tileHeight = stream.readByte();
            this.sheetCols = stream.readByte();
            this.sheetRows = stream.readByte();
            // For example, 8 columns by 4 rows gives 32, and tile or frame values from 32 up are
            // then skipped by drawTile.
            this.tileCount = this.sheetCols * this.sheetRows;
            // With sliced set, the sheet is cut once into one image per tile. Otherwise drawTile
            // clips the whole sheet at draw time.
            if (!sliced) {
                this.tileSheet = raw;
            } else {
                this.tileImages = new Image[this.sheetCols * this.sheetRows];
                int row = 0;
                while (row < this.sheetRows) {
                    int col = 0;
                    while (col < this.sheetCols) {
                        // Cells are stored row by row. With 32 by 16 tiles and 8 columns, index 10
                        // is row 1, column 2, cut from pixel (64, 16).
                        this.tileImages[row * this.sheetCols + col] = Image.createImage(raw, col * this.tileWidth, row * this.tileHeight, this.tileWidth, this.tileHeight, 0);
                        col++;
                    }
                    row++;
                }
            }
            // This entry count is separate from tileCount and may range from 0 to 255. It sizes
            // tileSolid, tileKinds and tileFrames.
            int count = stream.readUnsignedByte();
            this.tileSolid = new boolean[count];
            this.tileKinds = new byte[count];
            this.tileFrames = new byte[count];
            // The frame block comes before the kind block in the stream, so these two reads must
            // stay in this order.
            this.tileFrames = readBytes(stream, count);
            this.tileKinds = readBytes(stream, count);
            int i = 0;
            while (i < count) {
                byte solid = stream.readByte();
                // Only a byte equal to 1 marks a tile solid. Every other value means passable.
                this.tileSolid[i] = (solid == 1);
                i++;
            }
            // A fourth block of the same length is read and dropped so that the sprite section
            // starts at the right byte.
            readBytes(stream, count);
            // The count is a signed byte, and all the per-sprite arrays below are sized by it.
            byte spriteCount = stream.readByte();
            this.itemImages = new Image[spriteCount];
            this.spriteSlideA = new byte[spriteCount];
            this.spriteSlideB = new byte[spriteCount];
            this.spriteOffsetX = new byte[spriteCount];
            this.spriteOffsetY = new byte[spriteCount];
            this.spriteMasks = new byte[spriteCount][];
            this.spriteCols = new byte[spriteCount];
            this.spriteRows = new byte[spriteCount];
            this.spriteLift = new byte[spriteCount];
            int spriteIndex = 0;
            while (spriteIndex < spriteCount) {
                loadSprite(stream, spriteIndex);
                spriteIndex++;
            }
            // Two trailing bytes are consumed and ignored before the stream closes.
            stream.readByte();
            stream.readByte();
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores only the width and height. render uses them to size the tile window, and centerOn
     * uses the width to center. render resets them to the full screen after each frame, so a
     * smaller viewport lasts one frame.
     */
    public final void setViewport(int offsetX, int offsetY, int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;
    }

    /**
     * The file holds a layout count. Each layout then has a width byte, a height byte, width times
     * height tile bytes, an int prop count with its three byte arrays, and an int unit count with
     * its three byte arrays. Only the layout whose index equals drawId is loaded. restoreState is
     * handed to spawnUnit for every unit. Errors are printed and swallowed.
     */
    public final void loadUnits(String filename, int drawId, boolean restoreState) {
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(filename));
            byte layoutCount = stream.readByte();
            int i = 0;
            while (i < layoutCount) {
                // Every layout up to the chosen one overwrites these. If drawId is never reached,
                // they keep the last layout's size while the grids stay as they were.
                this.mapWidth = stream.readByte();
                this.mapHeight = stream.readByte();
                if (i != drawId) {
                    // Jumps over this layout's tile bytes. The two counted blocks after it are
                    // skipped using their own counts.
                    stream.skip(this.mapWidth * this.mapHeight);
                    int markerCount;
                    if ((markerCount = stream.readInt()) > 0) {
                        // Three bytes per entry, because each entry takes one byte in each of the
                        // three parallel arrays.
                        stream.skip(markerCount * 3);
                    }
                    int entityCount;
                    if ((entityCount = stream.readInt()) > 0) {
                        stream.skip(entityCount * 3);
                    }
                    i++;
                } else {
                    // Both per-cell byte grids are indexed [col][row], so the outer array has
                    // mapWidth entries.
                    this.cellEffects = new byte[this.mapWidth][];
                    int i2 = 0;
                    while (i2 < this.mapWidth) {
                        this.cellEffects[i2] = new byte[this.mapHeight];
                        i2++;
                    }
                    this.cellMarkers = new byte[this.mapWidth][];
                    i2 = 0;
                    while (i2 < this.mapWidth) {
                        this.cellMarkers[i2] = new byte[this.mapHeight];
                        i2++;
                    }
                    this.cellTiles = new byte[this.mapWidth * this.mapHeight];
                    this.cellTiles = readBytes(stream, this.cellTiles.length);
                    this.cellSprites = new byte[this.mapWidth * this.mapHeight];
                    int k = 0;
                    while (k < this.cellSprites.length) {
                        // (byte)128 stores -128, the empty value that render and the path checks
                        // compare against.
                        this.cellSprites[k] = (byte)128;
                        k++;
                    }
                    int spriteCountIn = stream.readInt();
                    byte maskCols = 0, maskRows = 0;
                    this.cellBlocked = new boolean[this.mapWidth * this.mapHeight];
                    if (spriteCountIn > 0) {
                        int type = 0, col = 0, row = 0;
                        // The data is stored as three whole arrays (all types, then all columns,
                        // then all rows) rather than as triples.
                        byte types[] = readBytes(stream, spriteCountIn);
                        byte cols[] = readBytes(stream, spriteCountIn);
                        byte rows[] = readBytes(stream, spriteCountIn);
                        k = 0;
                        while (k < spriteCountIn) {
                            // The prop is drawn at its listed cell. Its blocking mask is anchored
                            // at a cell reached by the slide steps below.
                            this.cellSprites[rows[k] * this.mapWidth + cols[k]] = types[k];
                            row = rows[k];
                            col = cols[k];
                            type = 0;
                            // The anchor first takes spriteSlideB steps in direction 1, then
                            // spriteSlideA steps in direction 2. From (3,4), one step in direction
                            // 1 reaches (3,5), a second reaches (4,6), and one step in direction 2
                            // then reaches (3,7). The variable type serves as the loop counter
                            // here and holds the mask value further down.
                            while (type < this.spriteSlideB[types[k]]) {
                                byte[] next;
                                if ((next = stepCell(col, row, (byte)1)) != null) {
                                    col = next[0];
                                    row = next[1];
                                }
                                type++;
                            }
                            i2 = 0;
                            while (i2 < this.spriteSlideA[types[k]]) {
                                byte[] next;
                                col = (next = stepCell(col, row, (byte)2))[0];
                                row = next[1];
                                i2++;
                            }
                            maskCols = this.spriteCols[types[k]];
                            maskRows = this.spriteRows[types[k]];
                            int boundsL = col;
                            int r = 0;
                            // The mask is spriteCols wide and spriteRows high and is read as
                            // r * maskCols + c. Each mask column climbs one row, and the x position
                            // moves right only when leaving an odd row. This traces a diagonal line
                            // on the staggered grid. Mask value 1 marks the cell as blocked.
                            while (r < maskRows) {
                                // Worked trace with the anchor at row 6, boundsL 3 and a 2 by 2
                                // mask. Mask row 0 tests (3,6) and then (3,5). Row 6 is even, so
                                // boundsL drops to 2. Mask row 1 then tests (2,5) and (3,4).
                                i2 = row - r;
                                int startRow = row - r;
                                int colX = boundsL;
                                int c = 0;
                                while (c < maskCols) {
                                    // Mask cells that fall outside the grid are ignored, so a mask
                                    // may reach past the map edge without error.
                                    if ((type = this.spriteMasks[types[k]][r * maskCols + c]) == 1 && colX >= 0 && colX < this.mapWidth && i2 >= 0 && i2 < this.mapHeight) {
                                        this.cellBlocked[i2 * this.mapWidth + colX] = true;
                                    }
                                    if (i2 % 2 != 0) {
                                        colX++;
                                    }
                                    i2--;
                                    c++;
                                }
                                if (startRow % 2 == 0) {
                                    boundsL--;
                                }
                                r++;
                            }
                            k++;
                        }
                    }
                    // Must run before any spawnUnit call. It fills savedEntities from the previous
                    // units and clears unitTable, and spawnUnit reads both.
                    stashEntities();
                    this.heroes = new Vector();
                    this.sprites = new Vector();
                    int entryCount = stream.readInt();
                    this.cellOverlays = new byte[this.mapWidth * this.mapHeight];
                    int cellIndex = 0;
                    while (cellIndex < this.cellOverlays.length) {
                        this.cellOverlays[cellIndex] = (byte)128;
                        cellIndex++;
                    }
                    if (entryCount > 0) {
                        byte indices[] = readBytes(stream, entryCount);
                        byte colsList[] = readBytes(stream, entryCount);
                        byte rowsList[] = readBytes(stream, entryCount);
                        int slot = 0;
                        while (slot < entryCount) {
                            // The entry's position in the list becomes its slot and unitTable key.
                            // The slot is a byte, so positions above 127 wrap to negative keys.
                            spawnUnit((byte)slot, indices[slot], colsList[slot], rowsList[slot], restoreState);
                            slot++;
                        }
                    }
                    cellIndex = 0;
                    while (cellIndex < this.mapWidth * this.mapHeight) {
                        byte tile;
                        // A cell blocked by a prop mask stays blocked. An empty tile with no prop
                        // becomes blocked, while an empty tile with a prop stays open unless a
                        // mask blocked it. A valid tile takes its tileSolid flag.
                        if ((tile = this.cellTiles[cellIndex]) < 0 && !this.cellBlocked[cellIndex] && this.cellSprites[cellIndex] == -128) {
                            this.cellBlocked[cellIndex] = true;
                        } else if (tile >= 0 && tile < this.tileSolid.length && !this.cellBlocked[cellIndex]) {
                            this.cellBlocked[cellIndex] = this.tileSolid[tile];
                        }
                        cellIndex++;
                    }
                    // With prerendered, the tiles are drawn once into mapImage, and render blits
                    // that image.
                    if (prerendered) {
                        // Draws the whole tile layer into mapImage once. render then blits that
                        // image in place of per-cell tile drawing.
                        buildPrerender();
                        // The loop counter does not advance on the chosen layout, so leaving the
                        // loop here is what ends the read.
                        break;
                    }
                    break;
                }
            }
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the unit for one spawn entry. Entries that set `unit` are carried-over characters and
     * go into `heroes`. Entries that set `spawned` go into `sprites` unless flagged isBoss. Both
     * kinds are keyed in unitTable by slot.
     */
    private void spawnUnit(byte slot, int type, int col, int row, boolean restoreState) throws Exception {
        // Only one of spawned and unit is set per call. An unknown type leaves both null, and
        // nothing is registered for that slot.
        BattleUnit spawned = null;
        BattleUnit unit = null;
        // State of the same character kept from the previous map
        BattleUnit stored = null;
        // Each type fixes the animation data file, the image slot, the kind code and the starting
        // level passed to createEntity. A true load flag is used for the spawned kinds and false
        // for the carried characters.
        switch (type) {
            case 0:
                unit = createEntity(new AnimationPlayer("/res/w1.dat", this.levelImages[11]), slot, (byte)-7, 1, false, col, row);
                break;
            case 1:
                unit = createEntity(new AnimationPlayer("/res/w1.dat", this.levelImages[2]), slot, (byte)-6, 2, false, col, row);
                break;
            case 2:
                // Looks up the same kind saved from the previous layout. It is used below only
                // when restoreState is off.
                if (this.savedEntities.get("-5") != null) {
                    stored = (BattleUnit)this.savedEntities.get("-5");
                }
                unit = createEntity(new AnimationPlayer("/res/gj.dat", this.levelImages[1]), slot, (byte)-5, 3, false, col, row);
                unit.hidden = true;
                // With restoreState, the unit's state comes from load() and its level is
                // re-applied. Otherwise fixed starting values are set for trap and pet.
                if (restoreState) {
                    unit.load();
                    unit.setLevelForced(unit.level, false);
                } else {
                    unit.trap = 1;
                    unit.pet = 0;
                }
                break;
            case 3:
                if (this.savedEntities.get("-2") != null) {
                    stored = (BattleUnit)this.savedEntities.get("-2");
                }
                // Uses slot 0. loadStageImages never writes or clears that slot, so it keeps
                // whatever image it was given before.
                unit = createEntity(new AnimationPlayer("/res/yg.dat", this.levelImages[0]), slot, (byte)-2, 1, false, col, row);
                if (restoreState) {
                    unit.load();
                } else {
                    unit.setLevel((byte)1);
                    unit.trap = 1;
                }
                // Register hero reference in game object
                this.game.hero = unit;
                break;
            case 4:
                spawned = createEntity(new AnimationPlayer("/res/kl.dat", this.levelImages[5]), slot, (byte)-8, 4, true, col, row);
                spawned.setLevel((byte)4);
                break;
            case 5:
                spawned = createEntity(new AnimationPlayer("/res/kl.dat", this.levelImages[3]), slot, (byte)-11, 3, true, col, row);
                break;
            case 6:
                spawned = createEntity(new AnimationPlayer("/res/hm.dat", this.levelImages[6]), slot, (byte)-22, 5, true, col, row);
                break;
            case 7:
                spawned = createEntity(new AnimationPlayer("/res/enemy1.dat", this.levelImages[5]), slot, (byte)-12, 2, true, col, row);
                break;
            case 8:
                spawned = createEntity(new AnimationPlayer("/res/wj.dat", this.levelImages[2]), slot, (byte)-9, 2, true, col, row);
                break;
            case 9:
                spawned = createEntity(new AnimationPlayer("/res/kl.dat", this.levelImages[3]), slot, (byte)-10, 3, true, col, row);
                break;
            case 10:
                spawned = createEntity(new AnimationPlayer("/res/kl.dat", this.levelImages[3]), slot, (byte)-13, 2, true, col, row);
                break;
            case 11:
                if (this.savedEntities.get("-14") != null) {
                    stored = (BattleUnit)this.savedEntities.get("-14");
                }
                unit = createEntity(new AnimationPlayer("/res/hr.dat", this.levelImages[4]), slot, (byte)-14, 1, false, col, row);
                unit.hidden = true;
                if (restoreState) {
                    unit.load();
                    unit.setLevelForced(unit.level, false);
                } else {
                    unit.trap = 3;
                    unit.pet = 1;
                    unit.setLevel((byte)1);
                }
                break;
            case 12:
                spawned = createEntity(new AnimationPlayer("/res/kl.dat", this.levelImages[3]), slot, (byte)-15, 2, true, col, row);
                break;
            case 13:
                spawned = createEntity(new AnimationPlayer("/res/kl.dat", this.levelImages[3]), slot, (byte)-16, 2, true, col, row);
                break;
            case 14:
                spawned = createEntity(new AnimationPlayer("/res/enemy1.dat", this.levelImages[5]), slot, (byte)-17, 0, true, col, row);
                break;
            case 15:
                spawned = createEntity(new AnimationPlayer("/res/enemy1.dat", this.levelImages[5]), slot, (byte)-18, 0, true, col, row);
                break;
            case 16:
                spawned = createEntity(new AnimationPlayer("/res/boss.dat", this.levelImages[9]), slot, (byte)-19, 7, true, col, row);
                break;
            // Scarecrows
            case 17:
                // Takes its image from game.dcrenImage, not from levelImages, so it does not
                // depend on the stage's image set.
                spawned = createEntity(new AnimationPlayer("/res/dcren.dat", this.game.dcrenImage), slot, (byte)-20, 0, true, col, row);
                spawned.isBoss = true;
                break;
            case 18:
                spawned = createEntity(new AnimationPlayer("/res/dcren.dat", this.game.dcrenImage), slot, (byte)-21, 0, true, col, row);
                spawned.isBoss = true;
                break;
            case 19:
                spawned = createEntity(new AnimationPlayer("/res/enemy1.dat", this.levelImages[5]), slot, (byte)-23, 0, true, col, row);
                break;
        }
        // Register spawned entity into the world tables
        if (spawned != null) {
            // The key is the slot as a decimal string, such as "5", which is the same form
            // drawEntity builds for its lookup.
            unitTable.put(new StringBuffer().append("").append(slot).toString(), spawned);
            // Some kinds start out removed depending on the plan
            switch (game.planIndex) {
                case 2:
                case 3:
                    spawned.removed = true;
                    break;
                case 5:
                    if (spawned.kind == -11 || spawned.kind == -17 || spawned.kind == -23) {
                        spawned.removed = true;
                        break;
                    }
                    break;
                case 7:
                    if (spawned.kind == -10 || spawned.kind == -13 || spawned.kind == -15 || spawned.kind == -16) {
                        spawned.removed = true;
                    }
                    break;
            }
            // Units flagged isBoss stay in unitTable, so update and overlay drawing still reach
            // them, but they are left out of sprites.
            if (!spawned.isBoss) {
                this.sprites.addElement(spawned);
            }
        }
        if (unit != null) {
            // Carry over the stored state from the previous map
            if (stored != null && !restoreState && this.game.planIndex > 0) {
                unit.level = stored.level;
                unit.setLevel(unit.level);
                unit.mp = stored.mp;
                unit.trap = stored.trap;
                unit.pet = stored.pet;
            }
            unitTable.put(new StringBuffer().append("").append(slot).toString(), unit);
            this.heroes.addElement(unit);
        }
    }

    /**
     * Maps a kind code to its display name. Several kinds share one name, and any unlisted code
     * yields "***".
     */
    public static String unitName(int i) {
        String s = "";
        switch (i) {
            case -22:
                s = "\u5e7b\u706d";
                break;
            case -21:
            case -20:
                s = "\u7a3b\u8349\u4eba";
                break;
            case -19:
                s = "\u4fee\u7f57";
                break;
            case -16:
            case -15:
            case -13:
            case -11:
            case -10:
                s = "\u9ab7\u9ac5\u5175";
                break;
            case -14:
                s = "\u60c5\u6021";
                break;
            case -12:
            case -17:
            case -18:
            case -23:
                s = "\u591c\u53c9";
                break;
            case -9:
                s = "\u65e0\u6781";
                break;
            case -8:
                s = "\u9ab7\u9ac5\u738b";
                break;
            case -7:
                s = "\u5974\u5121";
                break;
            case -6:
                s = "\u5974\u5080";
                break;
            case -5:
                s = "\u5149\u660e";
                break;
            case -3:
                s = "\u98de\u96ea";
                break;
            case -2:
                s = "\u6b8b\u5251";
                break;
            default:
                s = "***";
                break;
        }
        return s;
    }

    /**
     * Scans every unit in unitTable and returns the first one with a matching kind, or null if
     * none matches. Hashtable enumeration order is unspecified, so with two units of the same kind
     * either may be returned.
     */
    public final BattleUnit findEntity(byte kind) {
        BattleUnit result;
        Enumeration e = unitTable.keys();
        while (e.hasMoreElements()) {
            Object key;
            if ((result = (BattleUnit)unitTable.get((key = e.nextElement()))).kind == kind) {
                return result;
            }
        }
        return null;
    }

    /**
     * Keeps only kinds -6, -7, -14 and -5, keyed by kind string. A later unit of the same kind
     * replaces an earlier one. The whole table is then cleared for the new layout.
     */
    private void stashEntities() {
        this.savedEntities = new Hashtable();
        BattleUnit unit;
        Enumeration e = unitTable.keys();
        while (e.hasMoreElements()) {
            Object key;
            if ((unit = (BattleUnit)unitTable.get(key = e.nextElement())).kind == -6 || unit.kind == -7 || unit.kind == -14 || unit.kind == -5) {
                this.savedEntities.put(new StringBuffer().append(unit.kind).append("").toString(), unit);
            }
        }
        unitTable.clear();
    }

    /**
     * Sets the level before placing the unit. resetPosition then uses the given col and row.
     */
    private BattleUnit createEntity(AnimationPlayer animator, byte slot, byte kind, int level, boolean load, int col, int row) {
        BattleUnit entity = new BattleUnit(this, slot, kind);
        entity.animator = animator;
        // The level is set before col and row are assigned, and resetPosition runs last so it sees
        // both.
        entity.setLevelForced((byte)level, load);
        entity.col = col;
        entity.row = row;
        entity.resetPosition();
        return entity;
    }

    /**
     * Runs in one of two modes each tick. While scrolling is set, only the scroll moves, and units
     * and frame counters pause. Otherwise every unit in unitTable updates, animFrame cycles 0 to
     * 3, and BattleUnit.effectId cycles 0 to 5.
     */
    public final void update() {
        if (this.scrolling) {
            boolean bx = false, by = false;
            if (this.scrollSpeedX >= 0) {
                // An axis snaps to its bound once the next step would reach or pass it. With
                // scrollX -100, speed -8 and bound -110, the next value is -108, and then -116
                // would pass the bound, so scrollX is set to -110 and the axis counts as done.
                if (this.scrollX + this.scrollSpeedX >= this.boundX) {
                    bx = true;
                    this.scrollX = this.boundX;
                } else {
                    this.scrollX += this.scrollSpeedX;
                }
            } else if (this.scrollX + this.scrollSpeedX <= this.boundX) {
                bx = true;
                this.scrollX = this.boundX;
            } else {
                this.scrollX += this.scrollSpeedX;
            }
            if (this.scrollSpeedY >= 0) {
                if (this.scrollY + this.scrollSpeedY >= this.boundY) {
                    by = true;
                    this.scrollY = this.boundY;
                } else {
                    this.scrollY += this.scrollSpeedY;
                }
            } else if (this.scrollY + this.scrollSpeedY <= this.boundY) {
                by = true;
                this.scrollY = this.boundY;
            } else {
                this.scrollY += this.scrollSpeedY;
            }
            // Scrolling ends only in a tick where both axes are at their bounds.
            if (bx && by) {
                this.scrolling = false;
            }
        } else {
            BattleUnit entity;
            Enumeration e = unitTable.keys();
            while (e.hasMoreElements()) {
                Object num;
                (entity = (BattleUnit)unitTable.get((num = e.nextElement()))).update();
            }
            // Goes 0, 1, 2, 3 and then back to 0, giving four frames.
            if (this.animFrame >= 3) {
                this.animFrame = 0;
            } else {
                this.animFrame++;
            }
            if (BattleUnit.effectId >= 5) {
                BattleUnit.effectId = 0;
            } else {
                BattleUnit.effectId++;
            }
        }
    }

    /**
     * Computes the pixel center of a cell and places it at half the view width across and at a
     * fixed 160 pixels down. Scroll and bounds both end at that target, so the view jumps without
     * animating. With 32 by 16 tiles, col 5 and row 3 give x 192 and y 32. A view width of 240
     * then gives scrollX -72, and scrollY becomes 128.
     */
    public final void centerOn(byte col, byte row, boolean init) {
        int x = col * this.tileWidth + this.tileWidth / 2;
        // Odd rows are drawn half a tile further right, so their center moves by the same amount.
        if (row % 2 != 0) {
            x += this.tileWidth / 2;
        }
        if (init) {
            this.scrollX = -x + this.viewWidth / 2;
        }
        int y = row * (this.tileHeight / 2) + this.tileHeight / 2;
        if (init) {
            this.scrollY = -y + 160;
        }
        this.boundX = -x + this.viewWidth / 2;
        this.boundY = -y + 160;
        
        this.scrollX = this.boundX;
        this.scrollY = this.boundY;
    }

    /**
     * Reads one prop record: an int length and that many encoded image bytes, then seven signed
     * bytes in the order below, then a mask of cols times rows bytes. It stores everything at
     * spriteIndex in the arrays loadMap allocated.
     */
    private void loadSprite(DataInputStream ds, int spriteIndex) throws Exception {
        byte blob[] = readBytes(ds, new byte[ds.readInt()].length);
        this.itemImages[spriteIndex] = Image.createImage(blob, 0, blob.length);
        this.spriteSlideA[spriteIndex] = ds.readByte();
        this.spriteSlideB[spriteIndex] = ds.readByte();
        this.spriteOffsetX[spriteIndex] = ds.readByte();
        this.spriteOffsetY[spriteIndex] = ds.readByte();
        this.spriteCols[spriteIndex] = ds.readByte();
        this.spriteRows[spriteIndex] = ds.readByte();
        this.spriteLift[spriteIndex] = ds.readByte();
        this.spriteMasks[spriteIndex] = new byte[this.spriteCols[spriteIndex] * this.spriteRows[spriteIndex]];
        this.spriteMasks[spriteIndex] = readBytes(ds, this.spriteMasks[spriteIndex].length);
    }

    /**
     * Clears the screen to black, then draws two passes over a window of cells worked out from the
     * scroll. The first pass draws tiles, or the prerendered image. The second runs over a wider
     * window and, cell by cell in row order, draws props, markers, effects, the cursor, the active
     * unit and the unit standing there, so lower rows cover the ones above. Errors are printed and
     * the frame is abandoned.
     */
    public final void render(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
        try {
            int startCol = 0, startRow = 0;
            // Two extra cells are added each way so that partly visible tiles at the edges are
            // drawn. A 240 by 320 view with 32 by 16 tiles gives 9 columns and 42 rows.
            int tilesAcross = this.viewWidth / this.tileWidth + 2;
            int tilesDown = this.viewHeight / (this.tileHeight / 2) + 2;
            // Only a negative scroll hides cells. scrollX -72 with 32-wide tiles skips 2 whole
            // columns.
            startCol = this.scrollX < 0 ? Math.abs(this.scrollX) / this.tileWidth : 0;
            startRow = this.scrollY < 0 ? Math.abs(this.scrollY) / (this.tileHeight / 2) : 0;
            int drawX, drawY = 0;
            boolean shift = (startRow % 2 == 0);
            drawX = startCol * this.tileWidth + this.scrollX;
            drawY = startRow * (this.tileHeight / 2) + this.scrollY;
            // If the first row would start below the top edge minus half a row, one earlier row is
            // added so that no gap shows at the top.
            if (drawY > -(this.tileHeight / 2)) {
                startRow--;
                tilesDown++;
                drawY = startRow * (this.tileHeight / 2) + this.scrollY;
            }
            boolean skip = false;
            // If the leftmost column would leave a gap at the left edge, one column is added on
            // that side. The skip flag then drops that extra column on even rows, which start half
            // a tile further left than odd rows.
            if (shift) {
                if (drawX > -(this.tileWidth / 2)) {
                    skip = true;
                    startCol--;
                    drawX = startCol * this.tileWidth + this.scrollX;
                }
            } else if (drawX + this.tileWidth / 2 > 0) {
                skip = true;
                startCol--;
                drawX = startCol * this.tileWidth + this.scrollX;
            }
            
            g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
            // The starting y is saved before the tile loop advances drawY, because the second pass
            // starts from it.
            int layer2StartY = drawY;
            if (!hidden) {
                if (prerendered) {
                    // The prerendered image covers the whole map, so it is placed directly at the
                    // scroll offset.
                    g.drawImage(this.mapImage, scrollX, scrollY, 0);
                } else {
                    for (int j = startRow; j < startRow + tilesDown; j++) {
                        drawX = j % 2 == 0 ? startCol * this.tileWidth + this.scrollX : startCol * this.tileWidth + this.scrollX + this.tileWidth / 2;
                        for (int k = startCol; k < startCol + tilesAcross; k++) {
                            // Only draw cells within grid bounds and screen bounds
                            if (j < 0 || k < 0 || j >= this.mapHeight || k >= this.mapWidth || drawX >= Display.screenWidth || drawX <= -this.tileWidth) {
                                drawX += this.tileWidth;
                                continue;
                            }
                            if (skip && j % 2 == 0 && k == startCol) {
                                drawX += tileWidth;
                                continue;
                            }
                            if (skipEdgeRows && (j <= startRow + 1 || j >= startRow + (tilesDown - 2))) {
                                drawX += tileWidth;
                                continue;
                            }
                            try {
                                int cellIndex = j * this.mapWidth + k;
                                byte tile;
                                // Negative tile values are empty cells and draw nothing.
                                if ((tile = this.cellTiles[cellIndex]) >= 0) {
                                    drawTile(g, drawX, drawY, tile);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            drawX += this.tileWidth;
                        }
                        drawY += this.tileHeight / 2;
                    }
                }
            }
            // Sprites and overlays use a wider area so that tall objects at the edges are drawn
            int layer2StartX = startCol * this.tileWidth + this.scrollX - 64;
            startCol -= 2;
            tilesAcross += 2;
            tilesDown += 2;
            startRow--;
            layer2StartY -= 8;
            for (int j = startRow; j < startRow + tilesDown; j++) {
                drawX = j % 2 == 0 ? layer2StartX : layer2StartX + this.tileWidth / 2;
                for (int k = startCol; k < startCol + tilesAcross; k++) {
                    if (j < 0 || k < 0 || j >= this.mapHeight || k >= this.mapWidth) {
                        drawX += tileWidth;
                        continue;
                    }
                    byte clipBot = 0;
                    int cellIndex = j * this.mapWidth + k, spriteIndex = this.cellSprites[cellIndex];
                    // In the two extra left columns, only props larger than one cell are drawn.
                    // Single-cell props there are skipped, while the wider ones still reach into
                    // view.
                    if (!hidden && spriteIndex >= 0 && (k >= startCol + 2 || this.spriteCols[spriteIndex] > 1 || this.spriteRows[spriteIndex] > 1)) {
                        drawSprite(g, drawX, layer2StartY, spriteIndex);
                    }
                    if (spriteIndex >= 0) {
                        // A prop's lift is passed to units drawn on its cell as clipBot.
                        clipBot = this.spriteLift[spriteIndex];
                    }
                    // Markers, effects, the cursor and units are drawn only when the cell starts
                    // no more than 32 pixels left of the screen.
                    if (drawX >= -32) {
                        if (showMarkers && this.cellMarkers[k][j] != 0) {
                            // The marker rises by the prop's lift so that it sits on top of the
                            // prop.
                            g.drawImage(this.game.rectImage, drawX, spriteIndex >= 0 ? layer2StartY - this.spriteLift[spriteIndex] : layer2StartY, 0);
                        }
                        byte trapType;
                        if ((trapType = this.cellEffects[k][j]) != 0) {
                            this.game.trapSprite.draw(g, drawX + 5, layer2StartY + 2 - (spriteIndex >= 0 ? this.spriteLift[spriteIndex] : 0), 1, trapType);
                        }
                        if (this.cursorVisible && (k == this.game.cursorCol && j == this.game.cursorRow)) {
                            this.game.drawCursor(g);
                        }
                        if (this.activeEntity != null && this.hoverCol == k && this.hoverRow == j) {
                            this.activeEntity.draw(g, this.hoverSubX, this.hoverSubY, clipBot);
                        }
                        byte slot;
                        // The cell's slot number is looked up in unitTable by drawEntity, and a
                        // slot with no unit draws nothing.
                        if ((slot = this.cellOverlays[j * this.mapWidth + k]) != -128) {
                            drawEntity(g, slot, clipBot);
                        }
                    }
                    drawX += tileWidth;
                }
                layer2StartY += tileHeight / 2;
            }
            BattleUnit.drawInfo(g);
            // These one-frame flags are reset here, so every caller that wants them must set them
            // before each render.
            this.showMarkers = false;
            this.cursorVisible = false;
            this.skipEdgeRows = false;
            g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs even after an error, restoring the full-screen viewport for the next frame.
        setViewport(0, 0, Display.screenWidth, Display.screenHeight);
        g.translate(0, 0);
    }
    
    /**
     * Returns the kind of the tile at a cell. It returns 0 when the index is past the grid or the
     * tile value lies outside 0 to tileCount - 1.
     */
    private byte getTileKind(int col, int row) {
        int idx = row * mapWidth + col;
        if (idx >= cellTiles.length) {
            return 0;
        }
        byte tile;
        if ((tile = cellTiles[row * mapWidth + col]) < tileCount && tile >= 0) {
            return this.tileKinds[tile];
        } else {
            return 0;
        }
    }

    /**
     * The slot is turned into the same decimal string key that spawnUnit used. The unit is drawn
     * with no sub-offset and with the cell's prop lift.
     */
    private void drawEntity(Graphics g, byte slot, byte clipBot) {
        BattleUnit entity;
        if ((entity = (BattleUnit)unitTable.get(new StringBuffer().append("").append(slot).toString())) != null) {
            entity.draw(g, (byte)0, (byte)0, clipBot);
        }
    }

    /**
     * Blocked when there is no neighbor in that direction (a map edge or a failed search) or when
     * the neighbor cell is in cellBlocked. If skipEntities is true, a unit on the neighbor cell
     * also blocks. getNeighbor is called with singleTry, so it searches at most one step further.
     */
    public final boolean isBlocked(int col, int row, byte dir, boolean skipEntities) {
        byte[] pos;
        if ((pos = getNeighbor(col, row, dir, true)) == null) {
            return true;
        }
        if (this.cellBlocked[pos[1] * this.mapWidth + pos[0]]) {
            return true;
        }
        if (skipEntities && this.cellOverlays[pos[1] * this.mapWidth + pos[0]] != -128) {
            return true;
        }
        return false;
    }

    /**
     * Returns 0 for the same direction, 2 for the opposite one, and 1 for either of the other two.
     * For example, 0 against 1 gives 2, and 0 against 2 gives 1.
     */
    public static byte directionDiff(byte dir1, byte dir2) {
        if (dir1 == dir2) {
            return 0;
        }
        if (dir1 == oppositeDirection(dir2)) {
            return 2;
        }
        return 1;
    }

    /**
     * Returns the direction code of the step from the first cell toward the second. A higher row
     * number gives 1 or 2, and an equal or lower one gives 3 or 0. The choice depends on the
     * second row's parity and on the column. From (3,4), the target (3,5) gives 1 and (2,5) gives
     * 2, matching stepCell's results for those directions.
     */
    public static byte relativeDirection(byte col1, byte row1, byte col2, byte row2) {
        if (row2 > row1) {
            if (row2 - row1 <= 1) {
                if (row2 % 2 == 0) {
                    if (col2 > col1) { return 1; }
                    else return 2;
                } else {
                    if (col2 == col1) { return 1; }
                    else return 2;
                }
            } else {
                if (row2 % 2 == 0) {
                    if (col2 > col1) { return 1; }
                    else return 2;
                } else {
                    if (col2 == col1) { return 1; }
                    else return 2;
                }
            }
        }
        else {
            if (row1 - row2 <= 1) {
                if (row2 % 2 == 0) {
                    if (col2 > col1) { return 3; }
                    else return 0;
                } else {
                    if (col2 == col1) { return 3; }
                    else return 0;
                }
            } else {
                if (row2 % 2 == 0) {
                    if (col2 > col1) { return 3; }
                    else return 0;
                } else {
                    if (col2 >= col1) { return 3; }
                    else return 0;
                }
            }
        }
    }
    
    /**
     * With ignoreBlocked false, a cell in cellBlocked is blocked outright. After that, a cell is
     * open only if it has a valid tile or a prop. With checkUnits, a unit standing on the cell
     * blocks it as well.
     */
    public final boolean isPathBlocked(int col, int row, boolean checkUnits, boolean ignoreBlocked) {
        int idx = row * this.mapWidth + col;
        if (ignoreBlocked) {
            if (this.cellTiles[idx] < 0 && this.cellTiles[idx] >= this.tileCount) {
                if (this.cellSprites[idx] == -128) {
                    return true;
                }
            }
        } else {
            if (this.cellBlocked[idx]) {
                return true;
            }
        }
        byte tile;
        if ((tile = this.cellTiles[idx]) >= 0 && tile < this.tileCount || this.cellSprites[idx] != -128) {
            if (checkUnits && this.cellOverlays[idx] != -128) {
                return true;
            }
            return false;
        }
        return true;
    }
    
    /**
     * Pairs 0 with 1 and 2 with 3, so a step and its opposite return to the start cell. Unknown
     * codes give 0.
     */
    public static byte oppositeDirection(byte dir) {
        switch (dir) {
            case 0:
                return 1;
            case 1:
                return 0;
            case 2:
                return 3;
            case 3:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * Looks for a cell two rows at a time, which keeps the same row parity and so the same column
     * position. The result holds col, row and the number of steps. Without singleTry it keeps
     * searching until an edge. With singleTry it tries only once.
     */
    private byte[] findNearbyCell(int col, int row, byte dir, boolean singleTry) {
        byte step = 0;
        int searchRow = row;
        switch (dir) {
            case 0:
            case 3:
                do {
                    searchRow -= 2;
                    step++;
                    // The check is <= 0, so row 0 itself is never returned. The lower search
                    // likewise stops before the last row.
                    if (searchRow <= 0) {
                        return null;
                    }
                    // A cell qualifies only if its tile kind is 0 and isPathBlocked passes it in
                    // ignoreBlocked mode. The returned step count tells how many two-row jumps
                    // were made.
                    if (getTileKind(col, searchRow) == 0) {
                        if (!isPathBlocked(col, searchRow, false, true)) {
                            return new byte[] { (byte) col, (byte) searchRow, step };
                        }
                    }
                } while (!singleTry);
                return null;
            case 1:
            case 2:
                do {
                    searchRow += 2;
                    step++;
                    if (searchRow >= this.mapHeight - 1) {
                        return null;
                    }
                    if (getTileKind(col, searchRow) == 0) {
                        if (!isPathBlocked(col, searchRow, false, true)) {
                            return new byte[] { (byte) col, (byte) searchRow, step };
                        }
                    }
                } while (!singleTry);
                return null;
            default:
                return null;
        }
    }

    /**
     * Returns the adjacent cell in one of the four diagonal directions as col, row and step count,
     * or null at a map edge. Even rows reach columns col - 1 and col, and odd rows reach col and
     * col + 1. From (3,4), direction 0 gives (2,3), while from (3,5) it gives (3,4). A neighbor of
     * tile kind 1 is replaced by a findNearbyCell search starting from it.
     */
    public final byte[] getNeighbor(int col, int row, byte dir, boolean singleTry) {
        byte[] pos;
        (pos = new byte[3])[2] = 0;
        boolean even;
        even = (row % 2 == 0);
        switch (dir) {
            case 0:
                if (even) {
                    if (col - 1 < 0 || row - 1 < 0) {
                        return null;
                    }
                } else if (row - 1 < 0) {
                    return null;
                }
                pos[0] = (byte)(even ? col - 1 : col);
                pos[1] = (byte)(row - 1);
                break;

            case 1:
                if (even) {
                    if (row + 1 >= this.mapHeight) {
                        return null;
                    }
                } else if (col + 1 >= this.mapWidth || row + 1 >= this.mapHeight) {
                    return null;
                }
                pos[0] = (byte)(even ? col : col + 1);
                pos[1] = (byte)(row + 1);
                break;

            case 2:
                if (even) {
                    if (col - 1 < 0 || row + 1 >= this.mapHeight) {
                        return null;
                    }
                } else if (row + 1 >= this.mapHeight) {
                    return null;
                }
                pos[0] = (byte)(even ? col - 1 : col);
                pos[1] = (byte)(row + 1);
                break;

            case 3:
                if (even) {
                    if (row - 1 < 0) {
                        return null;
                    }
                } else if (col + 1 >= this.mapWidth || row - 1 < 0) {
                    return null;
                }
                pos[0] = (byte)(even ? col : col + 1);
                pos[1] = (byte)(row - 1);
                break;
        }
        // Directions 0 and 3 search upward and directions 1 and 2 search downward, keeping the
        // same column.
        if (getTileKind(pos[0], pos[1]) == 1) {
            return findNearbyCell(pos[0], pos[1], dir, singleTry);
        }
        return pos;
    }

    /**
     * Uses the same offsets as getNeighbor but skips the bounds and tile-kind checks, so the
     * result can lie off the grid. loadUnits checks bounds before writing mask cells. An unknown
     * direction gives (0,0).
     */
    private static byte[] stepCell(int col, int row, byte dir) {
        byte[] pos = new byte[2];
        boolean even;
        even = (row % 2 == 0);
        switch (dir) {
            case 0:
                pos[0] = (byte)(even ? col - 1 : col);
                pos[1] = (byte)(row - 1);
                break;

            case 1:
                pos[0] = (byte)(even ? col : col + 1);
                pos[1] = (byte)(row + 1);
                break;

            case 2:
                pos[0] = (byte)(even ? col - 1 : col);
                pos[1] = (byte)(row + 1);
                break;

            case 3:
                pos[0] = (byte)(even ? col : col + 1);
                pos[1] = (byte)(row - 1);
                break;
        }
        return pos;
    }

    /**
     * The prop image is placed by subtracting its offsets from the cell position. Prop type 2 also
     * gets the light effect, animated by animFrame, while planIndex is 2 or less.
     */
    private void drawSprite(Graphics g, int x, int y, int itemIndex) {
        g.drawImage(this.itemImages[itemIndex], x - this.spriteOffsetX[itemIndex], y - this.spriteOffsetY[itemIndex], 0);
        if (this.game.planIndex <= 2 && itemIndex == 2) {
            this.game.lightEffect.draw(g, x + 16, y + 8, this.animFrame);
        }
    }

    /**
     * A tile value maps to a sheet frame through tileFrames. Tile values at or above tileCount
     * draw nothing.
     */
    private void drawTile(Graphics g, int x, int y, int tileIndex) {
        if (tileIndex >= this.tileCount) {
            return;
        }
        byte frameIndex = this.tileFrames[tileIndex];
        try {
            if (!sliced) {
                // For example, frame 10 with 8 sheet columns is row 1, column 2. With 32 by 16
                // tiles, the sheet is drawn shifted by (-64, -16) inside a clip the size of one
                // tile.
                int row = frameIndex / this.sheetCols;
                int col = frameIndex % this.sheetCols;
                g.setClip(x, y, this.tileWidth, this.tileHeight);
                g.drawImage(this.tileSheet, x + -col * this.tileWidth, y + -row * this.tileHeight, 0);
                // The clip is put back to the full screen after each tile so that later drawing is
                // not confined to this cell.
                g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
            } else {
                if (frameIndex >= this.tileCount) {
                    return;
                }
                g.drawImage(this.tileImages[frameIndex], x, y, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The image is wide enough for the half-tile shift of odd rows and tall enough for the last
     * row's full tile height. A 20 by 30 map of 32 by 16 tiles gives 656 by 256 pixels.
     */
    private void buildPrerender() throws Exception {
        this.mapImage = Image.createImage(this.mapWidth * this.tileWidth + this.tileWidth / 2, (this.mapHeight + 2) * (this.tileHeight / 2));
        Graphics mg = this.mapImage.getGraphics();
        mg.setColor(0);
        mg.fillRect(0, 0, this.mapImage.getWidth(), this.mapImage.getHeight());
        byte tile = 0;
        int x = 0, y = 0;
        for (int i = 0; i < this.mapHeight; i++) {
            // Rows are laid out as in render: odd rows shift right by half a tile, and each row
            // sits half a tile height below the last.
            x = (i % 2) == 0 ? 0 : this.tileWidth / 2;
            for (int j = 0; j < this.mapWidth; j++) {
                int cellN = i * this.mapWidth + j;
                if ((tile = this.cellTiles[cellN]) >= 0) {
                    drawTile(mg, x, y, tile);
                }
                x += this.tileWidth;
            }
            y += this.tileHeight / 2;
        }
    }

    /**
     * Clears the same image slots as loadStageImages (1 to 10), drops the map, tile and prop data,
     * and releases each unit's animation image. The units themselves remain in unitTable.
     */
    public final void unload() {
        for (int i = 1; i < this.levelImages.length - 1; i++) {
            this.levelImages[i] = null;
        }
        this.mapImage = null;
        this.cellSprites = null;
        this.cellBlocked = null;
        this.cellTiles = null;
        this.tileSolid = null;
        this.tileFrames = null;
        this.tileImages = null;
        this.itemImages = null;
        this.spriteSlideA = null;
        this.spriteSlideB = null;
        this.spriteOffsetX = null;
        this.spriteOffsetY = null;
        this.spriteMasks = null;
        this.spriteCols = null;
        this.spriteRows = null;
        this.spriteLift = null;
        this.cellEffects = (byte[][]) null;
        this.cellMarkers = (byte[][]) null;
        Enumeration e = unitTable.keys();
        BattleUnit entity;
        while (e.hasMoreElements()) {
            Object key;
            (entity = (BattleUnit)unitTable.get(key = e.nextElement())).animator.releaseImage();
        }
    }

    /**
     * Allocates exactly length bytes and reads until all of them are filled.
     */
    public static final byte[] readBytes(DataInputStream ds, int length) throws Exception {
        byte buffer[] = new byte[length];
        // readFully blocks until the buffer is full, and it throws if the stream ends first. The
        // loaders' catch blocks then print that error.
        ds.readFully(buffer, 0, length);
        return buffer;
    }
}
