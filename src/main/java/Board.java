/*
 * Holds one puzzle round as static state: a fixed 19x19 grid of Cell objects, of which the
 * top-left gridWidth by gridHeight block is in use, plus the sprite tables used to draw it. init
 * must run first to allocate the grid and sprites. A round then comes either from loadLevel, which
 * reads a level resource, or from generate, which carves a random tree of wires from a seeded
 * generator. rotateCell turns a cell and calls propagate, which either fixes one cell locally or
 * reruns recomputePower; that flood fill from kind 1 cells sets each cell's powered flag and marks
 * changed cells dirty. paint redraws only dirty cells in the view window, and isSolved reports
 * whether every kind 3 cell is powered.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The Board class represents the state of a round.
 */

public final class Board {

	/**
	 * Raw bytes of the last level resource, rewritten in place by loadLevel.
	 */
	private static byte[] levelData = new byte[399];
	/**
	 * Shared generator used by scramble; generate and setPieceValues create their own seeded ones.
	 */
	private static Rng rand = new Rng();

	/**
	 * Size of the active area within the 19x19 grid; loops, wrapping and painting use these rather
	 * than the array size.
	 */
	public static int gridWidth,gridHeight;
	/**
	 * Indexed grid[x][y], with x the column and y the row.
	 */
	public static Cell grid[][];
	/**
	 * Sprite table filled by loadSpriteSet; paint picks an index from each cell's kind, edges and
	 * power.
	 */
	public static Image images[] = new Image[66];
	public static int tileWidth,tileHeight;
	/**
	 * Four field images from the selected set; board[0] sets the tile size.
	 */
	public static Image board[];

	/**
	 * Size of the visible window in tiles; paint draws one more cell around it and sizes the
	 * scroll thumbs from it.
	 */
	public static int cols = 5;
	public static int rows = 5;

	/**
	 * Pixel position where the view's cell (viewX, viewY) is drawn.
	 */
	public static int offsetX = 0;
	public static int offsetY = 0;
	/**
	 * Grid coordinates of the view's top-left cell; the scroll bar math expects viewX to run from
	 * -1 to gridWidth+1-cols.
	 */
	public static int viewX = 0;
	public static int viewY = 0;
	/**
	 * paint draws the frame and scroll bars only when this is 1.
	 */
	public static int type = 1;


	/**
	 * Set 1 loads the B resources and any other value the S resources; the value is recorded after
	 * loading.
	 */
	public static int pieceSet = 1;
	public static boolean loaded = false;
	/**
	 * True when the two strips gave at least 66 tiles.
	 */
	public static boolean big = true;

	/**
	 * Last valid indices while generate runs; carve wraps to them.
	 */
	static int maxX,maxY;
	/**
	 * Whether carve may link across the board's boundaries; set by generate.
	 */
	static boolean wrap = false;

/**
 * Loads sprite from file
 */

	private static int loadSprite(
	String strip,int width,int height,int n,Image img[],
	Class c)throws Exception {
		// Cuts a strip image into width by height tiles, reading left to right and then top to
		// bottom, stores them from img[n] onward and returns the next free index. For a strip
		// three tiles wide and two high, six tiles are stored and n advances by 6, so a second
		// call can continue where the first ended.
		Image i = ImageLoader.load(c,strip);
		if(i == null) new Exception("Error1!");
		int x = 0;
		int y = 0;
		try {
			do {
				img[n] = Image.createImage(width,height);
				Graphics g = img[n].getGraphics();
				g.setClip(0,0,width,height);
				// Drawing the strip at (-x,-y) into a tile-sized image with the clip set copies
				// just the tile at (x,y).
				g.drawImage(i,-x,-y,Graphics.TOP | Graphics.LEFT);
				x += width;
				// Moves to the next row once another tile would run past the strip's right edge,
				// so a strip whose width is not a multiple of width drops its leftover pixels.
				if(x+width > i.getWidth()) {
					x = 0;
					y += height;
				}
				n++;
			} while(y < i.getHeight());
		} catch(Exception e) {
			new Exception("Error2!");
		}
		return n;
	}

/**
 * Loads the appropriate piece set
 * @param n 	The piece set to load.
 * @param c		The class to load data from.
 */

	public static void loadSpriteSet(int n, Class c) {

		String type = "S";
		if(n == 1) type = "B";

		// Fills the four field images board[0..3]; board must already be allocated, which init
		// does before calling here.
		for(int x = 0; x < 4; x++) {
			board[x] = ImageLoader.load(c,"/RES/C"+ type + Integer.toString(x + 1) + ".DAT");
			if(board[x] == null) new Exception(
			"Error creating field sprite!");
		}

		// All tiles share the size of the first field image, and loadSprite cuts both sprite
		// strips to that size.
		tileWidth = board[0].getWidth();
		tileHeight = board[0].getHeight();

		try {
			// The second strip is appended after the first by passing on the index the first call
			// returned.
			int i = loadSprite("/RES/RES" + type + "1.DAT",tileWidth,tileHeight,0,images,c);
			i = loadSprite("/RES/RES" + type + "2.DAT",tileWidth,tileHeight,i,images,c);
			// Fewer than 66 tiles in total clears big, which makes paint skip the value-based
			// sprite offsets for kind 3 cells.
			if(i < 66) big = false;
			else big = true;
		} catch(Exception e) {
			new Exception("Error creating field sprite!");
		}
		pieceSet = n;
	}

/**
 * Initialise the board, loading appropriate pieces
 * @param c	The class to load image data from.
 */

	public static void init(Class c) {
		// Allocates the full 19x19 grid, the largest board any method here indexes; loadLevel,
		// generate and the shift methods all need this to have run.
		grid = new Cell[19][19];
		for(int x = 0; x < 19; x ++)
			for(int y = 0; y < 19; y ++) grid[x][y] = new Cell();

		board = new Image[4];

		loadSpriteSet(pieceSet,c);
		loaded = true;
	}

/**
 * Load level no. n.
 */

	public static boolean loadLevel(int n, Class c) {
		// Clearing first means cells outside the new level's area end empty and unpowered.
		clearCells();
		int i = 0;
		try {
			// The read loop fills levelData one byte at a time, and i ends as the byte count.
			// A file longer than the 399-byte buffer would overflow it.
			InputStream s = c.getResourceAsStream("/RES/L" + Integer.toString(n) + ".DAT");
			int read;
			while((read = s.read(levelData,i,1)) > 0) i += read;
			s.close();
		} catch(Exception e) {
			System.out.println("Error open level #" + Integer.toString(n));
			return false;
		}

		for(int x = 0; x < i; x++) {
			int b = levelData[x];
			// Each byte is rewritten by a formula of its index x and the level number n, so the
			// result depends on both; the checks below read the rewritten bytes.
			b = (b + 127 + 17 * x + 1123 + n) % 256;
			levelData[x] = (byte)(b - 127);
		}

		// The first two rewritten bytes must be ASCII digits forming the level number; for level 7
		// they must read '0' then '7', giving 0*10+7.
		if((levelData[0] - 48) * 10 + (levelData[1] - 48) != n) {
			System.out.println("Invalid level #" + Integer.toString(n) + "!");
			return false;
		}

		// Skips the header line, leaving num just past the first newline byte (10).
		int num = 0;
		while(levelData[num++] != 10) ;
		int x = 0;
		int y = 0;
		gridWidth = gridHeight = 0;

		for(; num < i; num++) {
			// Every cell the parser touches is marked dirty so paint redraws it.
			grid[x][y].dirty = true;
			switch(levelData[num]) {
				// Each recognised byte sets one cell's kind and its four edge flags and moves one
				// column right; the bytes map to pieces through this fixed table.
				case 32:
					grid[x][y].kind = 0;
					grid[x][y].northEdge = false;
					grid[x][y].southEdge = false;
					grid[x][y].westEdge = false;
					grid[x][y].eastEdge = false;
					x++;
					break;
				case -75:
					grid[x][y].kind = 1;
					grid[x][y].northEdge = false;
					grid[x][y].southEdge = false;
					grid[x][y].westEdge = true;
					grid[x][y].eastEdge = false;
					x++;
					break;
				case -71:
					grid[x][y].kind = 1;
					grid[x][y].northEdge = true;
					grid[x][y].southEdge = true;
					grid[x][y].westEdge = true;
					grid[x][y].eastEdge = false;
					x++;
					break;
				case -50:
					grid[x][y].kind = 1;
					grid[x][y].northEdge = true;
					grid[x][y].southEdge = true;
					grid[x][y].westEdge = true;
					grid[x][y].eastEdge = true;
					x++;
					break;
				case -60:
					grid[x][y].kind = 2;
					grid[x][y].northEdge = false;
					grid[x][y].southEdge = false;
					grid[x][y].westEdge = true;
					grid[x][y].eastEdge = true;
					x++;
					break;
				case -56:
					grid[x][y].kind = 1;
					grid[x][y].northEdge = true;
					grid[x][y].southEdge = false;
					grid[x][y].westEdge = false;
					grid[x][y].eastEdge = true;
					x++;
					break;
				case -46:
					grid[x][y].kind = 1;
					grid[x][y].northEdge = false;
					grid[x][y].southEdge = true;
					grid[x][y].westEdge = false;
					grid[x][y].eastEdge = false;
					x++;
					break;
				case -58:
					grid[x][y].kind = 1;
					grid[x][y].northEdge = false;
					grid[x][y].southEdge = false;
					grid[x][y].westEdge = false;
					grid[x][y].eastEdge = true;
					x++;
					break;
				case -70:
					grid[x][y].kind = 1;
					grid[x][y].northEdge = true;
					grid[x][y].southEdge = true;
					grid[x][y].westEdge = false;
					grid[x][y].eastEdge = false;
					x++;
					break;
				case -48:
					grid[x][y].kind = 1;
					grid[x][y].northEdge = true;
					grid[x][y].southEdge = false;
					grid[x][y].westEdge = false;
					grid[x][y].eastEdge = false;
					x++;
					break;
				case -53:
					grid[x][y].kind = 1;
					grid[x][y].northEdge = false;
					grid[x][y].southEdge = true;
					grid[x][y].westEdge = true;
					grid[x][y].eastEdge = true;
					x++;
					break;
				case -54:
					grid[x][y].kind = 1;
					grid[x][y].northEdge = true;
					grid[x][y].southEdge = false;
					grid[x][y].westEdge = true;
					grid[x][y].eastEdge = true;
					x++;
					break;
				case -69:
					grid[x][y].kind = 1;
					grid[x][y].northEdge = false;
					grid[x][y].southEdge = true;
					grid[x][y].westEdge = true;
					grid[x][y].eastEdge = false;
					x++;
					break;
				case -51:
					grid[x][y].kind = 1;
					grid[x][y].northEdge = false;
					grid[x][y].southEdge = false;
					grid[x][y].westEdge = true;
					grid[x][y].eastEdge = true;
					x++;
					break;
				case -68:
					grid[x][y].kind = 1;
					grid[x][y].northEdge = true;
					grid[x][y].southEdge = false;
					grid[x][y].westEdge = true;
					grid[x][y].eastEdge = false;
					x++;
					break;
				case -52:
					grid[x][y].kind = 1;
					grid[x][y].northEdge = true;
					grid[x][y].southEdge = true;
					grid[x][y].westEdge = false;
					grid[x][y].eastEdge = true;
					x++;
					break;
				case -55:
					grid[x][y].kind = 1;
					grid[x][y].northEdge = false;
					grid[x][y].southEdge = true;
					grid[x][y].westEdge = false;
					grid[x][y].eastEdge = true;
					x++;
					break;
				case -74:
					grid[x][y].kind = 3;
					grid[x][y].northEdge = false;
					grid[x][y].southEdge = false;
					grid[x][y].westEdge = true;
					grid[x][y].eastEdge = false;
					x++;
					break;
				case -57:
					grid[x][y].kind = 3;
					grid[x][y].northEdge = false;
					grid[x][y].southEdge = false;
					grid[x][y].westEdge = false;
					grid[x][y].eastEdge = true;
					x++;
					break;
				case -47:
					grid[x][y].kind = 3;
					grid[x][y].northEdge = false;
					grid[x][y].southEdge = true;
					grid[x][y].westEdge = false;
					grid[x][y].eastEdge = false;
					x++;
					break;
				case -64:
					grid[x][y].kind = 2;
					grid[x][y].northEdge = true;
					grid[x][y].southEdge = false;
					grid[x][y].westEdge = false;
					grid[x][y].eastEdge = true;
					x++;
					break;
				case -62:
					grid[x][y].kind = 2;
					grid[x][y].northEdge = false;
					grid[x][y].southEdge = true;
					grid[x][y].westEdge = true;
					grid[x][y].eastEdge = true;
					x++;
					break;
				case -61:
					grid[x][y].kind = 2;
					grid[x][y].northEdge = true;
					grid[x][y].southEdge = true;
					grid[x][y].westEdge = false;
					grid[x][y].eastEdge = true;
					x++;
					break;
				case -59:
					grid[x][y].kind = 2;
					grid[x][y].northEdge = true;
					grid[x][y].southEdge = true;
					grid[x][y].westEdge = true;
					grid[x][y].eastEdge = true;
					x++;
					break;
				case -49:
					grid[x][y].kind = 3;
					grid[x][y].northEdge = true;
					grid[x][y].southEdge = false;
					grid[x][y].westEdge = false;
					grid[x][y].eastEdge = false;
					x++;
					break;
				case -38:
					grid[x][y].kind = 2;
					grid[x][y].northEdge = false;
					grid[x][y].southEdge = true;
					grid[x][y].westEdge = false;
					grid[x][y].eastEdge = true;
					x++;
					break;
				case -39:
					grid[x][y].kind = 2;
					grid[x][y].northEdge = true;
					grid[x][y].southEdge = false;
					grid[x][y].westEdge = true;
					grid[x][y].eastEdge = false;
					x++;
					break;
				case -65:
					grid[x][y].kind = 2;
					grid[x][y].northEdge = false;
					grid[x][y].southEdge = true;
					grid[x][y].westEdge = true;
					grid[x][y].eastEdge = false;
					x++;
					break;
				case -63:
					grid[x][y].kind = 2;
					grid[x][y].northEdge = true;
					grid[x][y].southEdge = false;
					grid[x][y].westEdge = true;
					grid[x][y].eastEdge = true;
					x++;
					break;
				case -77:
					grid[x][y].kind = 2;
					grid[x][y].northEdge = true;
					grid[x][y].southEdge = true;
					grid[x][y].westEdge = false;
					grid[x][y].eastEdge = false;
					x++;
					break;
				case -76:
					grid[x][y].kind = 2;
					grid[x][y].northEdge = true;
					grid[x][y].southEdge = true;
					grid[x][y].westEdge = true;
					grid[x][y].eastEdge = false;
					x++;
					break;
				// A newline ends a row: gridHeight becomes the number of rows started so far and
				// gridWidth keeps the longest row. For "ab", newline, "cde" the result is width 3
				// and height 2; a trailing newline would count one more, empty row.
				case 10:
					y++;gridHeight = y + 1;
					if(x > gridWidth) gridWidth = x;
					x = 0;
					break;
				// Zero and carriage-return bytes are skipped without moving the column.
				case 0:
				case 13:
					break;
				// Any other byte rejects the level, leaving the cells parsed so far in the grid.
				default:
					System.out.println("Bad level #" + Integer.toString(n));
					return false;
			}
		}
		// The last row has no newline after it, so its width is checked here.
		if(x > gridWidth) gridWidth = x;
		// clearCells left every cell unpowered, so this fill sets power for the new layout from
		// scratch.
		recomputePower();
		return true;
	}

/**
 * Clear all cells
 */

	private static void clearCells() {
		for(int x = 0; x < 19; x++ ) {
			for(int y = 0; y < 19; y++ ) {
				grid[x][y].kind = 0;
				grid[x][y].northEdge = grid[x][y].southEdge = grid[x][y].westEdge = grid[x][y].eastEdge = false;
				grid[x][y].powered = false;
			}
		}
	}

/**
 * Mark cells connected to cell x,y as powered
 */

	private static void markReachable(int x, int y) {
		// Depth-first flood fill: this cell is powered, and each neighbour whose facing edge meets
		// one of this cell's edges is entered if it is an unpowered kind 2 cell, or just powered
		// if it is kind 3. Kind 3 cells are not recursed into, so power stops there, and kind 1
		// neighbours are not entered.
		grid[x][y].powered = true;
		int x1,x2,y1,y2;

		// Neighbour coordinates wrap around the active area in both directions here, whatever the
		// wrap flag says; on a 5-wide grid, x=0 has x=4 as its west neighbour.
		x1 = (x <= 0) ? gridWidth - 1 : x - 1;
		x2 = (x >= gridWidth - 1) ? 0 : x + 1;
		y1 = (y <= 0) ? gridHeight - 1 : y - 1;
		y2 = (y >= gridHeight - 1) ? 0 : y + 1;

		// The !powered test stops the recursion from revisiting cells and looping on cycles of
		// wire.
		if(grid[x][y].northEdge && !grid[x][y1].powered && grid[x][y1].southEdge && grid[x][y1].kind == 2) markReachable(x,y1);
		if(grid[x][y].northEdge && grid[x][y1].southEdge && grid[x][y1].kind == 3) grid[x][y1].powered = true;
		if(grid[x][y].southEdge && !grid[x][y2].powered && grid[x][y2].northEdge && grid[x][y2].kind == 2) markReachable(x,y2);
		if(grid[x][y].southEdge && grid[x][y2].northEdge && grid[x][y2].kind == 3) grid[x][y2].powered = true;
		if(grid[x][y].westEdge && !grid[x1][y].powered && grid[x1][y].eastEdge && grid[x1][y].kind == 2) markReachable(x1,y);
		if(grid[x][y].westEdge && grid[x1][y].eastEdge && grid[x1][y].kind == 3) grid[x1][y].powered = true;
		if(grid[x][y].eastEdge && !grid[x2][y].powered && grid[x2][y].westEdge && grid[x2][y].kind == 2) markReachable(x2,y);
		if(grid[x][y].eastEdge && grid[x2][y].westEdge && grid[x2][y].kind == 3) grid[x2][y].powered = true;
	}

/**
 * Recompute power from all sources and mark changed cells dirty
 */

	private static void recomputePower() {
		// Keeps the old power flags in savedPowered so changes can be detected afterwards; this
		// overwrites whatever saveState stored there.
		for(int x = 0; x < gridWidth; x++ )
			for(int y = 0; y < gridHeight; y++ )
				grid[x][y].savedPowered = grid[x][y].powered;

		// Kind 1 cells keep their flag while all others are reset before the fill.
		for(int x = 0; x < gridWidth; x++ )
			for(int y = 0; y < gridHeight; y++ )
				if(grid[x][y].kind != 1) grid[x][y].powered = false;

		// Each kind 1 cell seeds a fill, so a cell ends powered when any source reaches it.
		for(int x = 0; x < gridWidth; x++ )
			for(int y = 0; y < gridHeight; y++ )
				if(grid[x][y].kind == 1) markReachable(x,y);

		// Only cells whose power changed are marked for repaint.
		for(int x = 0; x < gridWidth; x++ )
			for(int y = 0; y < gridHeight; y++ )
				if(grid[x][y].savedPowered != grid[x][y].powered) grid[x][y].dirty = true;
	}

/**
 * Spread power from cell x,y
 */

	private static void propagate(int x, int y) {

		// Runs after a rotation. The rotated cell is repainted in every case; depending on its
		// kind, power is either fixed locally or recomputed for the whole grid.
		grid[x][y].dirty = true;

		int x1,x2,y1,y2;

		x1 = (x <= 0) ? gridWidth - 1 : x - 1;
		x2 = (x >= gridWidth - 1) ? 0 : x + 1;
		y1 = (y <= 0) ? gridHeight - 1 : y - 1;
		y2= (y >= gridHeight - 1) ? 0 : y + 1;

		switch(grid[x][y].kind) {
			case 0:
				break;
			case 1:
				// For a kind 1 cell, adjacent kind 3 cells whose edge faces it are re-evaluated
				// one by one, while any adjacent kind 2 cell facing it forces a full recompute,
				// since power may now run through a whole branch.
				boolean a = false;
				if(grid[x][y1].kind == 3 && grid[x][y1].southEdge) propagate(x,y1);
				if(grid[x][y1].kind == 2 && grid[x][y1].southEdge) a = true;
				if(grid[x][y2].kind == 3 && grid[x][y2].northEdge) propagate(x,y2);
				if(grid[x][y2].kind == 2 && grid[x][y2].northEdge) a = true;
				if(grid[x1][y].kind == 3 && grid[x1][y].eastEdge) propagate(x1,y);
				if(grid[x1][y].kind == 2 && grid[x1][y].eastEdge) a = true;
				if(grid[x2][y].kind == 3 && grid[x2][y].westEdge) propagate(x2,y);
				if(grid[x2][y].kind == 2 && grid[x2][y].westEdge) a = true;
				if(a) recomputePower();
				break;
			case 2:
				boolean b = false;
				// A rotated kind 2 cell forces a full recompute when any of its four neighbours is
				// powered, regardless of edges; with no powered neighbour nothing is recomputed.
				if(grid[x][y1].powered) b = true;
				if(grid[x][y2].powered) b = true;
				if(grid[x1][y].powered) b = true;
				if(grid[x2][y].powered) b = true;
				if(b) recomputePower();

				break;
			case 3:
				// A kind 3 cell is powered only if some neighbour is powered and the two cells
				// have matching facing edges; no other cell is updated.
				boolean p = false;
				if(grid[x][y].northEdge &&  grid[x][y1].powered && grid[x][y1].southEdge) p = true;
				if(grid[x][y].southEdge &&  grid[x][y2].powered && grid[x][y2].northEdge) p = true;
				if(grid[x][y].westEdge &&  grid[x1][y].powered && grid[x1][y].eastEdge) p = true;
				if(grid[x][y].eastEdge &&  grid[x2][y].powered && grid[x2][y].westEdge) p = true;
				grid[x][y].powered = p;
				grid[x][y].dirty = true;
				break;
		}
	}

/**
 * Returns true if all repeaters powered
 */

	public static boolean isSolved() {
		// Returns true when no kind 3 cell is unpowered, which includes a board with none at all.
		boolean b = true;
		for(int x = 0; x < gridWidth; x++ )
			for(int y = 0; y < gridHeight; y++ )
				if(grid[x][y].kind == 3 && !grid[x][y].powered) b = false;

		return b;
	}

/**
 * Returns true if all wires and repeaters unpowered
 */

	public static boolean isClear() {
		// Only kinds 2 and 3 are checked; kind 1 cells keep their power and are ignored.
		boolean b = true;
		for(int x = 0; x < gridWidth; x++ )
			for(int y = 0; y < gridHeight; y++ )
				if((grid[x][y].kind == 3 || grid[x][y].kind == 2) && grid[x][y].powered) b = false;
		return b;
	}

/**
 * Save state of current field
 */

	public static void saveState() {
			// Copies each cell's live fields into its saved fields over the active area only;
			// restoreState reads them back in place and addBorder reads them shifted.
			for(int x = 0; x < gridWidth; x++ ) {
				for(int y = 0; y < gridHeight; y++ ) {
					grid[x][y].savedKind = grid[x][y].kind;
					grid[x][y].savedWest = grid[x][y].westEdge;
					grid[x][y].savedEast = grid[x][y].eastEdge;
					grid[x][y].savedNorth = grid[x][y].northEdge;
					grid[x][y].savedSouth = grid[x][y].southEdge;
					grid[x][y].savedPowered = grid[x][y].powered;
					grid[x][y].savedValue = grid[x][y].value;
				}
			}
		}

/**
 * Shift grid left
 */

	public static void shiftLeft() {
		// Column 0's saved fields serve as scratch for its old contents, so this overwrites any
		// snapshot saveState kept for that column.
		for(int y = 0; y < gridHeight; y++ ) {
			grid[0][y].savedKind = grid[0][y].kind;
			grid[0][y].savedWest = grid[0][y].westEdge;
			grid[0][y].savedEast = grid[0][y].eastEdge;
			grid[0][y].savedNorth = grid[0][y].northEdge;
			grid[0][y].savedSouth = grid[0][y].southEdge;
			grid[0][y].savedPowered = grid[0][y].powered;
			grid[0][y].savedValue = grid[0][y].value;
		}

		// Columns move left in increasing x so each source is read before it is overwritten; with
		// columns A B C the result is B C A.
		for(int x = 0; x < gridWidth - 1; x++ ) {
			for(int y = 0; y < gridHeight; y++ ) {
				grid[x][y].kind = grid[x + 1][y].kind;
				grid[x][y].westEdge = grid[x + 1][y].westEdge;
				grid[x][y].eastEdge = grid[x + 1][y].eastEdge;
				grid[x][y].northEdge = grid[x + 1][y].northEdge;
				grid[x][y].southEdge = grid[x + 1][y].southEdge;
				grid[x][y].powered = grid[x + 1][y].powered;
				grid[x][y].value = grid[x + 1][y].value;
			}
		}

		// The old first column is placed in the last column, so the shift wraps around.
		for(int y = 0; y < gridHeight; y++ ) {
			grid[gridWidth - 1][y].kind = grid[0][y].savedKind;
			grid[gridWidth - 1][y].westEdge = grid[0][y].savedWest;
			grid[gridWidth - 1][y].eastEdge = grid[0][y].savedEast;
			grid[gridWidth - 1][y].northEdge = grid[0][y].savedNorth;
			grid[gridWidth - 1][y].southEdge = grid[0][y].savedSouth;
			grid[gridWidth - 1][y].powered = grid[0][y].savedPowered;
			grid[gridWidth - 1][y].value = grid[0][y].savedValue;
		}
	}

/**
 * Shift grid right
 */

	public static void shiftRight() {
		// Column 0's saved fields hold the old last column while the rest move right.
		for(int y = 0; y < gridHeight; y++ ) {
			grid[0][y].savedKind = grid[gridWidth -1][y].kind;
			grid[0][y].savedWest = grid[gridWidth -1][y].westEdge;
			grid[0][y].savedEast = grid[gridWidth -1][y].eastEdge;
			grid[0][y].savedNorth = grid[gridWidth -1][y].northEdge;
			grid[0][y].savedSouth = grid[gridWidth -1][y].southEdge;
			grid[0][y].savedPowered = grid[gridWidth -1][y].powered;
			grid[0][y].savedValue = grid[gridWidth -1][y].value;
		}

		// Walking x downward reads each column before it is overwritten; A B C becomes C A B.
		for(int x = gridWidth-1; x > 0; x-- ) {
			for(int y = 0; y < gridHeight; y++ ) {
				grid[x][y].kind = grid[x - 1][y].kind;
				grid[x][y].westEdge = grid[x - 1][y].westEdge;
				grid[x][y].eastEdge = grid[x - 1][y].eastEdge;
				grid[x][y].northEdge = grid[x - 1][y].northEdge;
				grid[x][y].southEdge = grid[x - 1][y].southEdge;
				grid[x][y].powered = grid[x - 1][y].powered;
				grid[x][y].value = grid[x - 1][y].value;
			}
		}

		for(int y = 0; y < gridHeight; y++ ) {
			grid[0][y].kind = grid[0][y].savedKind;
			grid[0][y].westEdge = grid[0][y].savedWest;
			grid[0][y].eastEdge = grid[0][y].savedEast;
			grid[0][y].northEdge = grid[0][y].savedNorth;
			grid[0][y].southEdge = grid[0][y].savedSouth;
			grid[0][y].powered = grid[0][y].savedPowered;
			grid[0][y].value = grid[0][y].savedValue;
		}
	}

/**
 * Shift grid up
 */

	public static void shiftUp() {
		// Row 0's saved fields hold the old top row, replacing any snapshot saveState kept there.
		for(int x = 0; x < gridWidth; x++ ) {
			grid[x][0].savedKind = grid[x][0].kind;
			grid[x][0].savedWest = grid[x][0].westEdge;
			grid[x][0].savedEast = grid[x][0].eastEdge;
			grid[x][0].savedNorth = grid[x][0].northEdge;
			grid[x][0].savedSouth = grid[x][0].southEdge;
			grid[x][0].savedPowered = grid[x][0].powered;
			grid[x][0].savedValue = grid[x][0].value;
		}

		// Rows move up in increasing y, and the saved top row then fills the bottom row.
		for(int x = 0; x < gridWidth; x++ ) {
			for(int y = 0; y < gridHeight - 1; y++ ) {
				grid[x][y].kind = grid[x][y + 1].kind;
				grid[x][y].westEdge = grid[x][y + 1].westEdge;
				grid[x][y].eastEdge = grid[x][y + 1].eastEdge;
				grid[x][y].northEdge = grid[x][y + 1].northEdge;
				grid[x][y].southEdge = grid[x][y + 1].southEdge;
				grid[x][y].powered = grid[x][y + 1].powered;
				grid[x][y].value = grid[x][y + 1].value;
			}
		}

		for(int x = 0; x < gridWidth; x++ ) {
			grid[x][gridHeight - 1].kind = grid[x][0].savedKind;
			grid[x][gridHeight - 1].westEdge = grid[x][0].savedWest;
			grid[x][gridHeight - 1].eastEdge = grid[x][0].savedEast;
			grid[x][gridHeight - 1].northEdge = grid[x][0].savedNorth;
			grid[x][gridHeight - 1].southEdge = grid[x][0].savedSouth;
			grid[x][gridHeight - 1].powered = grid[x][0].savedPowered;
			grid[x][gridHeight - 1].value = grid[x][0].savedValue;
		}
	}

/**
 * Shift grid down
 */

	public static void shiftDown() {
		// Row 0's saved fields hold the old bottom row, which ends up on top after the others move
		// down.
		for(int x = 0; x < gridWidth; x++ ) {
			grid[x][0].savedKind = grid[x][gridHeight -1].kind;
			grid[x][0].savedWest = grid[x][gridHeight -1].westEdge;
			grid[x][0].savedEast = grid[x][gridHeight -1].eastEdge;
			grid[x][0].savedNorth = grid[x][gridHeight -1].northEdge;
			grid[x][0].savedSouth = grid[x][gridHeight -1].southEdge;
			grid[x][0].savedPowered = grid[x][gridHeight -1].powered;
			grid[x][0].savedValue = grid[x][gridHeight -1].value;
		}

		for(int x = 0; x < gridWidth; x++ ) {
			// y runs downward so each row is read before it is overwritten.
			for(int y = gridHeight - 1; y > 0; y-- ) {
				grid[x][y].kind = grid[x][y - 1].kind;
				grid[x][y].westEdge = grid[x][y - 1].westEdge;
				grid[x][y].eastEdge = grid[x][y - 1].eastEdge;
				grid[x][y].northEdge = grid[x][y - 1].northEdge;
				grid[x][y].southEdge = grid[x][y - 1].southEdge;
				grid[x][y].powered = grid[x][y - 1].powered;
				grid[x][y].value = grid[x][y - 1].value;
			}
		}

		for(int x = 0; x < gridWidth; x++ ) {
			grid[x][0].kind = grid[x][0].savedKind;
			grid[x][0].westEdge = grid[x][0].savedWest;
			grid[x][0].eastEdge = grid[x][0].savedEast;
			grid[x][0].northEdge = grid[x][0].savedNorth;
			grid[x][0].southEdge = grid[x][0].savedSouth;
			grid[x][0].powered = grid[x][0].savedPowered;
			grid[x][0].value = grid[x][0].savedValue;
		}
	}

/**
 * Restore state after rotation
 */

	private static void restoreState() {
		// Copies saved fields back into live fields over the current active area; the caller must
		// have filled the saved fields for that area.
		for(int x = 0; x < gridWidth; x++ ) {
			for(int y = 0; y < gridHeight; y++ ) {
				grid[x][y].kind = grid[x][y].savedKind;
				grid[x][y].westEdge = grid[x][y].savedWest;
				grid[x][y].eastEdge = grid[x][y].savedEast;
				grid[x][y].northEdge = grid[x][y].savedNorth;
				grid[x][y].southEdge = grid[x][y].savedSouth;
				grid[x][y].powered = grid[x][y].savedPowered;
				grid[x][y].value = grid[x][y].savedValue;
			}
		}
	}

/**
 * Rotate cell at (x,y) and call propagate() on it
 */

	public static void rotateCell(int x, int y, int i) {
		// Turns one cell, then updates power through propagate so paint sees the change.
		grid[x][y].rotate(i);
		propagate(x, y);
	}

/**
 * Scramble entire grid
 */

	public static void scramble() {
			for(int x = 0; x < gridWidth; x++ ) {
				for(int y = 0; y < gridHeight; y++ ) {
					// Each cell is turned by 0 to 3 steps drawn from the shared static generator,
					// and power is recomputed once at the end.
					grid[x][y].rotate(Math.abs(rand.next()) % 4);
				}
			}
			recomputePower();
		}

/**
 * Paint the board
 */

	public static void paint(Graphics g, boolean forcePaint) {

		// Set when a redrawn tile lies at or next to the window's edge, which asks for the frame
		// below to be redrawn as well.
		boolean dirty = false;
		// Covers one extra cell on every side of the cols by rows window, so tiles partly scrolled
		// into view are drawn too.
		for(int i = -1; i < cols + 1; i++) {
			for(int j = -1; j < rows + 1; j++) {
				int x = viewX + i;
				int y = viewY + j;
				// viewX and viewY may be negative or run past the grid; such cells are skipped.
				if (x < 0 || y < 0 || x >= gridWidth || y >=
				gridHeight) continue;

				if(grid[x][y].dirty || forcePaint) {
					// Clearing dirty here means each change is drawn once.
					grid[x][y].dirty = false;
					// Sprite index 0 is used when the kind is 0 or the edges match no listed case.
					int n = 0;
					boolean n1 = grid[x][y].northEdge;
					boolean s = grid[x][y].southEdge;
					boolean w = grid[x][y].westEdge;
					boolean e = grid[x][y].eastEdge;
					boolean p = grid[x][y].powered;

					switch(grid[x][y].kind) {
						// Each kind picks a sprite from its edges, and kinds 2 and 3 also from
						// power; kind 1 sprites run from 23, kind 2 from 1 and kind 3 from 38.
						case 1:
							if(n1 && !s && !w && !e) n = 23;
							if(!n1 && !s && !w && e) n = 24;
							if(!n1 && s && !w && !e) n = 25;
							if(!n1 && !s && w && !e) n = 26;
							if(n1 && !s && !w && e) n = 27;
							if(!n1 && s && !w && e) n = 28;
							if(!n1 && s && w && !e) n = 29;
							if(n1 && !s && w && !e) n = 30;
							if(n1 && !s && w && e) n = 31;
							if(n1 && s && !w && e) n = 32;
							if(!n1 && s && w && e) n = 33;
							if(n1 && s && w && !e) n = 34;
							if(n1 && s && !w && !e) n = 35;
							if(!n1 && !s && w && e) n = 36;
							if(n1 && s && w && e) n = 37;
							break;
						case 2:
							if(!p && n1 && !s && !w && e) n = 1;
							if(!p && !n1 && s && !w && e) n = 2;
							if(!p && !n1 && s && w && !e) n = 3;
							if(!p && n1 && !s && w && !e) n = 4;
							if(!p && n1 && !s && w && e) n = 5;
							if(!p && n1 && s && !w && e) n = 6;
							if(!p && !n1 && s && w && e) n = 7;
							if(!p && n1 && s && w && !e) n = 8;
							if(!p && n1 && s && !w && !e) n = 9;
							if(!p && !n1 && !s && w && e) n = 10;
							if(!p && n1 && s && w && e) n = 11;
							if(p && n1 && !s && !w && e) n = 12;
							if(p && !n1 && s && !w && e) n = 13;
							if(p && !n1 && s && w && !e) n = 14;
							if(p && n1 && !s && w && !e) n = 15;
							if(p && n1 && !s && w && e) n = 16;
							if(p && n1 && s && !w && e) n = 17;
							if(p && !n1 && s && w && e) n = 18;
							if(p && n1 && s && w && !e) n = 19;
							if(p && n1 && s && !w && !e) n = 20;
							if(p && !n1 && !s && w && e) n = 21;
							if(p && n1 && s && w && e) n = 22;
							break;
						case 3:
							if(!p && n1 && !s && !w && !e) n = 38;
							if(!p && !n1 && !s && !w && e) n = 39;
							if(!p && !n1 && s && !w && !e) n = 40;
							if(!p && !n1 && !s && w && !e) n = 41;
							if(p && n1 && !s && !w && !e) n = 42;
							if(p && !n1 && !s && !w && e) n = 43;
							if(p && !n1 && s && !w && !e) n = 44;
							if(p && !n1 && !s && w && !e) n = 45;

							// With the large set, a powered kind 3 cell's value picks a later
							// sprite, four indices per step; a powered cell with only its north
							// edge and value 3 draws sprite 42 + 8 = 50.
							if(big && p) {
								if(grid[x][y].value == 2) n += 4;
								if(grid[x][y].value == 3) n += 8;
								if(grid[x][y].value == 4) n += 12;
								if(grid[x][y].value == 5) n += 16;
								if(grid[x][y].value == 6) n += 20;
							}
							break;
					}

					g.drawImage(images[n],offsetX + i * tileWidth,offsetY + j *
					tileHeight,Graphics.TOP | Graphics.LEFT);
					if(i <= 1 || j <= 1 || i >= cols-1 || j >= rows-1) dirty = true;
				}
			}
		}

		// Frame: a 4-pixel black band with an orange outline along each side of the clip.
		if((forcePaint || dirty) && type == 1) {
			int w = g.getClipWidth();
			int h = g.getClipHeight();
			int w1 = w - 8, h1 = h - 8;

			g.setColor(0x000000);
			g.fillRect(0,0,w,4);
			g.fillRect(0,h - 4, w,4);
			g.fillRect(0,0,4,h);
			g.fillRect(w - 4, 0,4,h);
			g.setColor(0xff9600);
			g.drawRect(0,0,w,3);
			g.drawRect(0,h - 4, w,3);
			g.drawRect(0,0,3,h);
			g.drawRect(w - 4, 0,3,h);

			// Number of whole tiles that fit in the clip, minus one; a grid that fits gets
			// full-length bars.
			int cols1 = w/tileWidth,rows1 = h/tileHeight;
			cols1 -= 1;
			rows1 -= 1;

			// scroll bar positions and sizes

			int x = 0, y = 0;

			if(gridWidth <= cols1)
				w = w1;
			else {

				// Thumb length is cols/(gridWidth+2) of the track, worked in thousandths to stay
				// in integers. With cols 5, gridWidth 10 and a 120-pixel track: 5000/12 = 416, and
				// 416*120/1000 = 49 pixels.
				int n = cols * 1000 / (gridWidth + 2) * w1/1000;
				w = n;

				// n counts the view positions, viewX from -1 to gridWidth+1-cols. In the example n
				// = 8 and the step is (120-49)/7 = 10, so viewX=-1 puts the thumb at 0, and
				// viewX=6 puts it at 70 plus the spread remainder 1*8/8 = 1, that is 71, flush
				// with the track's end.
				n = gridWidth + 2 - cols + 1;
				x = (viewX + 1) * ((w1 - w)/(n-1));
				// The rounding remainder of the step is spread in proportion to viewX+2 so the
				// last position reaches the end.
				x += (w1 - w - (w1 - w)/(n - 1) * (n - 1)) * (viewX+2) / n;
			}

			if(gridHeight <= rows1)
				h = h1;
			else {
				// Same computation for the vertical bar, using rows, gridHeight and the track
				// height h1.
				int n = rows * 1000/(gridHeight + 2) * h1/1000;
				h = n;

				n = gridHeight + 2 - rows + 1;
				y = (viewY + 1) * ((h1 - h)/(n-1));
				y += (h1 - h - (h1 - h)/(n - 1) * (n - 1)) * (viewY+2) / n;
			}

			g.setColor(0xff9600);
			// Thumbs are drawn on all four sides, offset by 4 to clear the frame corners.
			g.fillRect(4 + x,0,w,4);
			g.fillRect(4 + x,h1 + 4,w,4);
			g.fillRect(0,4 + y,4,h);
			g.fillRect(w1 + 4,4 + y,4,h);
			g.setColor(0x000000);
			g.drawRect(4 + x,0,w - 1,3);
			g.drawRect(4 + x,h1 + 4,w - 1,3);
			g.drawRect(0,4 + y,3,h - 1);
			g.drawRect(w1 + 4,4 + y,3,h - 1);
		}
	}

/**
 * rotate the board
 */

	static void rotateBoard() {

		// Turns the board a quarter turn clockwise: cell (x,y) goes to column gridHeight-1-y, row
		// x, and each edge turns with it, west becoming north. The result is staged in saved
		// fields, so this overwrites any saveState snapshot.
		for(int x = 0; x < gridWidth; x++ ) {
			for(int y = 0; y < gridHeight; y++ ) {
				grid[gridHeight - y - 1][x].savedKind = grid[x][y].kind;
				grid[gridHeight - y - 1][x].savedNorth = grid[x][y].westEdge;
				grid[gridHeight - y - 1][x].savedSouth = grid[x][y].eastEdge;
				grid[gridHeight - y - 1][x].savedWest = grid[x][y].southEdge;
				grid[gridHeight - y - 1][x].savedEast = grid[x][y].northEdge;
				grid[gridHeight - y - 1][x].savedPowered = grid[x][y].powered;
				grid[gridHeight - y - 1][x].savedValue = grid[x][y].value;
			}
		}

		// Swaps the two sizes without a temporary: from 8 by 5, width becomes 13, height 13-5 = 8,
		// then width 13-8 = 5.
		gridWidth += gridHeight;
		gridHeight = gridWidth - gridHeight;
		gridWidth -= gridHeight;

		// restoreState then copies the staged cells into place over the swapped dimensions.
		restoreState();
	}

/**
 * Carve a random tree of wires starting at cell x,y
 */

	private static void carve(int x, int y, Rng r) {

		// Random depth-first growth: this cell becomes wire, and five times a direction 0 to 3
		// (west, north, east, south) is drawn; only an empty neighbour in that direction is
		// joined, with edges set on both sides, and carved from in turn. Since only kind 0 cells
		// are entered and each becomes kind 2 on entry, every cell is carved at most once and the
		// links form a tree.
		grid[x][y].kind = 2;
		for(int i = 0; i < 5; i++) {
			int n = Math.abs(r.next() % 4);
			int x1,x2,y1,y2;

			// Without wrap, a neighbour across the board's boundary is not considered; with wrap,
			// x=0 links to maxX.
			if(wrap || x > 0) {
				x1 = (x <= 0) ? maxX : x - 1;
				if(n == 0 && grid[x1][y].kind == 0) {
					grid[x][y].westEdge = true;
					grid[x1][y].eastEdge = true;
					carve(x1,y,r);
				}
			}

			if(wrap || y > 0) {
				y1 = (y <= 0) ? maxY : y - 1;
				if(n == 1 && grid[x][y1].kind == 0) {
					grid[x][y].northEdge = true;
					grid[x][y1].southEdge = true;
					carve(x,y1,r);
				}
			}

			if(wrap || x < maxX) {
				x2 = (x >= maxX) ? 0 : x + 1;
				if(n == 2 && grid[x2][y].kind == 0) {
					grid[x][y].eastEdge = true;
					grid[x2][y].westEdge = true;
					carve(x2,y,r);
				}
			}

			if(wrap || y < maxY) {
				y2= (y >= maxY) ? 0 : y + 1;
				if(n == 3 && grid[x][y2].kind == 0) {
					grid[x][y].southEdge = true;
					grid[x][y2].northEdge = true;
					carve(x,y2,r);
				}
			}
		}
	}

/**
 * Generate the level
 */

	public static void generate(int n) {

		Rng r = new Rng(n * 111);
		// Levels 10 to 29 and 31 to 50 have fixed sizes, and those from 21 wrap. Any other n, 30
		// included, draws each dimension from 9 to 18, that is 18 minus 0..9.
		switch(n) {
			case 10: gridWidth = 5; gridHeight = 5; wrap = false; break;
			case 11: gridWidth = 6; gridHeight = 5; wrap = false; break;
			case 12: gridWidth = 7; gridHeight = 5; wrap = false; break;
			case 13: gridWidth = 8; gridHeight = 5; wrap = false; break;
			case 14: gridWidth = 8; gridHeight = 7; wrap = false; break;
			case 15: gridWidth = 8; gridHeight = 8; wrap = false; break;
			case 16: gridWidth = 8; gridHeight = 8; wrap = false; break;
			case 17: gridWidth = 10; gridHeight = 10; wrap = false; break;
			case 18: gridWidth = 12; gridHeight = 12; wrap = false; break;
			case 19: gridWidth = 15; gridHeight = 15; wrap = false; break;
			case 20: gridWidth = 16; gridHeight = 16; wrap = false; break;
			case 21: gridWidth = 8; gridHeight = 3; wrap = true; break;
			case 22: gridWidth = 5; gridHeight = 5; wrap = true; break;
			case 23: gridWidth = 6; gridHeight = 5; wrap = true; break;
			case 24: gridWidth = 6; gridHeight = 6; wrap = true; break;
			case 25: gridWidth = 4; gridHeight = 8; wrap = true; break;
			case 26: gridWidth = 7; gridHeight = 7; wrap = true; break;
			case 27: gridWidth = 8; gridHeight = 8; wrap = true; break;
			case 28: gridWidth = 8; gridHeight = 8; wrap = true; break;
			case 29: gridWidth = 6; gridHeight = 10; wrap = true; break;
			case 31: gridWidth = 8; gridHeight = 9; wrap = true; break;
			case 32: gridWidth = 10; gridHeight = 8; wrap = true; break;
			case 33: gridWidth = 10; gridHeight = 9; wrap = true; break;
			case 34: gridWidth = 14; gridHeight = 8; wrap = true; break;
			case 35: gridWidth = 6; gridHeight = 16; wrap = true; break;
			case 36: gridWidth = 10; gridHeight = 10; wrap = true; break;
			case 37: gridWidth = 12; gridHeight = 9; wrap = true; break;
			case 38: gridWidth = 13; gridHeight = 9; wrap = true; break;
			case 39: gridWidth = 14; gridHeight = 12; wrap = true; break;
			case 40: gridWidth = 13; gridHeight = 13; wrap = true; break;
			case 41: gridWidth = 15; gridHeight = 10; wrap = true; break;
			case 42: gridWidth = 15; gridHeight = 11; wrap = true; break;
			case 43: gridWidth = 15; gridHeight = 12; wrap = true; break;
			case 44: gridWidth = 15; gridHeight = 15; wrap = true; break;
			case 45: gridWidth = 15; gridHeight = 15; wrap = true; break;
			case 46: gridWidth = 18; gridHeight = 10; wrap = true; break;
			case 47: gridWidth = 8; gridHeight = 18; wrap = true; break;
			case 48: gridWidth = 16; gridHeight = 16; wrap = true; break;
			case 49: gridWidth = 18; gridHeight = 12; wrap = true; break;
			case 50: gridWidth = 17; gridHeight = 17; wrap = true; break;
			default:
				gridWidth = 18 - Math.abs(r.next()%10);
				gridHeight = 18 - Math.abs(r.next()%10);
				wrap = true;
				break;
		}
		// maxX and maxY are the last valid indices, used by carve and by the passes below.
		maxX = gridWidth - 1;
		maxY = gridHeight - 1;
		clearCells();
		// The start coordinates fall in 0..maxX-1 and 0..maxY-1.
		int startX = Math.abs(r.next() % maxX);
		int startY = Math.abs(r.next() % maxY);
		carve(startX,startY,r);
		// The carve root becomes the source; carve had made it wire.
		grid[startX][startY].kind = 1;
		grid[startX][startY].powered = true;

		// Wire cells with exactly one edge are the tree's leaves and become kind 3 cells, the ones
		// isSolved requires to be powered.
		for(int x = 0; x < gridWidth; x++ ) {
			for(int y = 0; y < gridHeight; y++ ) {
				int edgeCount = 0;

				if(grid[x][y].westEdge) edgeCount++;
				if(grid[x][y].eastEdge) edgeCount++;
				if(grid[x][y].northEdge) edgeCount++;
				if(grid[x][y].southEdge) edgeCount++;

				if(edgeCount == 1 && grid[x][y].kind == 2) grid[x][y].kind = 3;
			}
		}

		// Extra sources: maxX*maxY/50 random picks, 5 for a 17 by 17 level (16*16/50). Picks that
		// are not wire are skipped.
		for(int i = 0; i < maxX * maxY / 50; i++ ) {
			int x = Math.abs(r.next() % maxX);
			int y = Math.abs(r.next() % maxY);
			if(grid[x][y].kind != 2) continue;

			// Blanking the cell and recomputing leaves powered exactly the cells still reached
			// from other sources without it.
			grid[x][y].kind = 0;
			recomputePower();

			int x1,x2,y1,y2;
			x1 = (x <= 0) ? maxX : x - 1;
			x2 = (x >= maxX) ? 0 : x + 1;
			y1 = (y <= 0) ? maxY : y - 1;
			y2= (y >= maxY) ? 0 : y + 1;
			// The cell becomes a source, and its links to neighbours that are still powered are
			// cut on both sides, so the new source feeds only the neighbours that were no longer
			// reached.
			grid[x][y].kind = 1;

			if(grid[x][y].westEdge && grid[x1][y].eastEdge && grid[x1][y].powered) {
				grid[x][y].westEdge = false;
				grid[x1][y].eastEdge = false;
			}
			if(grid[x][y].eastEdge && grid[x2][y].westEdge && grid[x2][y].powered) {
				grid[x][y].eastEdge = false;
				grid[x2][y].westEdge = false;
			}
			if(grid[x][y].northEdge &&  grid[x][y1].southEdge && grid[x][y1].powered) {
				grid[x][y].northEdge = false;
				grid[x][y1].southEdge = false;
			}
			if(grid[x][y].southEdge &&  grid[x][y2].northEdge && grid[x][y2].powered) {
				grid[x][y].southEdge = false;
				grid[x][y2].northEdge = false;
			}
		}

		// Cutting links can leave wire cells with a single edge, so leaves are converted again.
		for(int x = 0; x < gridWidth; x++ ) {
			for(int y = 0; y < gridHeight; y++ ) {
				int edgeCount = 0;

				if(grid[x][y].westEdge) edgeCount++;
				if(grid[x][y].eastEdge) edgeCount++;
				if(grid[x][y].northEdge) edgeCount++;
				if(grid[x][y].southEdge) edgeCount++;

				if(edgeCount == 1 && grid[x][y].kind == 2) grid[x][y].kind = 3;
			}
		}

		// Above level 30, empty cells get a random wire with two or three edges: a and b differ,
		// while c may repeat one of them. These pieces are not linked into the tree.
		if(n > 30) {
			for(int x = 0; x < gridWidth; x++ ) {
				for(int y = 0; y < gridHeight; y++ ) {
					if(grid[x][y].kind == 0) {
						int a,b,c;
						do {
							a = Math.abs(r.next() % 4);
							b = Math.abs(r.next() % 4);
							c = Math.abs(r.next() % 4);
						} while(a == b);

						grid[x][y].kind = 2;
						if(a == 0 || b == 0 || c == 0) grid[x][y].westEdge = true;
						if(a == 1 || b == 1 || c == 1) grid[x][y].eastEdge = true;
						if(a == 2 || b == 2 || c == 2) grid[x][y].northEdge = true;
						if(a == 3 || b == 3 || c == 3) grid[x][y].southEdge = true;
					}
				}
			}
		}

		if(n > 40) {
			// Above level 40, p stray edges are added at random, (n-30)/4 of them, so 5 at level
			// 50; the cap of 20 applies only from level 110.
			int p = (n-30)/4;
			if(p>20) p = 20;
			for(int i = 0; i < p; i++ ) {
				int edge = Math.abs(r.next() % 4);
				int x = Math.abs(r.next() % maxX);
				int y = Math.abs(r.next() % maxY);
				if(edge == 0) grid[x][y].westEdge = true;
				if(edge == 1) grid[x][y].eastEdge = true;
				if(edge == 2) grid[x][y].northEdge = true;
				if(edge == 3) grid[x][y].southEdge = true;
			}
		}

		// Power is computed for the final layout; boards without wrap then get an empty ring.
		recomputePower();
		if(!wrap) addBorder();
	}

/**
 * Add the border to the board.
 */

	public static void addBorder() {
		// The board is copied one cell right and down through the saved fields, leaving column 0,
		// row 0 and the new last column and row empty; both sizes grow by 2, so each must be at
		// most 17 beforehand.
		saveState();
		clearCells();

		for(int x = 0; x < gridWidth; x++ ) {
			for(int y = 0; y < gridHeight; y++ ) {
				grid[x + 1][y + 1].kind = grid[x][y].savedKind;
				grid[x + 1][y + 1].westEdge = grid[x][y].savedWest;
				grid[x + 1][y + 1].eastEdge = grid[x][y].savedEast;
				grid[x + 1][y + 1].northEdge = grid[x][y].savedNorth;
				grid[x + 1][y + 1].southEdge = grid[x][y].savedSouth;
				grid[x + 1][y + 1].powered = grid[x][y].savedPowered;
				grid[x + 1][y + 1].value = grid[x][y].savedValue;
			}
		}

		gridWidth += 2;
		gridHeight += 2;
	}

/**
 * Set the piece values.
 */

	public static void setPieceValues(int n) {
		// Values go only to kind 3 cells, scanning the whole 19x19 grid row by row. The seed n*3
		// gives b in 0..15, which picks a mode: below 6 every cell gets b+1, from 6 to 9 each cell
		// a random 1 to 6, and from 10 to 15 the cycle v%6+1, where v grows by i (1 to 20) per
		// cell.
		Rng r = new Rng(n * 3);
		int b = Math.abs(r.next() % 16);
		int i = Math.abs(r.next() % 20) + 1;
		int v = 0;

		for(int y = 0; y < 19; y++) {
			for(int x = 0; x < 19; x++) {
				if(grid[x][y].kind == 3) {
					if(b < 6) grid[x][y].value = b + 1;
					if(b >= 6 && b <= 9) grid[x][y].value = Math.abs(r.next() % 6) + 1;
					// With i = 4 the cycle gives 1, 5, 3, 1 as v runs 0, 4, 8, 12.
					if(b >= 10 && b <= 15) grid[x][y].value = v % 6 + 1;
					v+=i;
				}
			}
		}
	}
}
