/*
 * Checks the static Board on the emulated host: the tile sizes of both piece sets, generated
 * levels and their repeatability, power after rotation and scrambling, shifts and board turns that
 * undo each other, painting, and repeater values. All tests share one static Board, so each test
 * sets up the cells and sizes it needs.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class BoardTest {

	@Before
	public void setUp() {
		Host.start();
	}

	@Test
	public void pieceSetsGiveTheirTileSizeAndBigFlag() {
		Board.loadSpriteSet(2,Board.class);
		assertEquals(16,Board.tileWidth);
		assertEquals(16,Board.tileHeight);
		assertFalse(Board.big);
		Board.loadSpriteSet(1,Board.class);
		assertEquals(24,Board.tileWidth);
		assertEquals(24,Board.tileHeight);
		assertTrue(Board.big);
	}

	@Test
	public void generateFollowsItsTableAndRepeats() {
		Board.generate(22);
		assertEquals(5,Board.gridWidth);
		assertEquals(5,Board.gridHeight);
		assertTrue(Board.wrap);
		assertTrue(Board.isSolved());

		Board.generate(11);
		assertEquals(8,Board.gridWidth);
		assertEquals(7,Board.gridHeight);
		assertFalse(Board.wrap);
		assertTrue(Board.isSolved());
		// Every border cell of an unwrapped board must be empty: kind 0, no open edges, unpowered,
		// value 0.
		for(int x = 0; x < 8; x++)
			for(int y = 0; y < 7; y++)
				if(x == 0 || y == 0 || x == 7 || y == 6) assertEquals("0-0",Host.cell(x,y));

		String first = Host.snapshot();
		// Generating another level first and then 11 again must give the same cells, so the result
		// depends only on the level number.
		Board.generate(22);
		Board.generate(11);
		assertEquals(first,Host.snapshot());

		// Level 20 closes the unwrapped run; level 30 sits in the wrapped one.
		Board.generate(20);
		assertEquals(18,Board.gridWidth);
		assertEquals(18,Board.gridHeight);
		assertFalse(Board.wrap);
		Board.generate(30);
		assertTrue(Board.wrap);
	}

	@Test
	public void powerFollowsARotationNextToASource() {
		Host.empty(3,3);
		Host.put(0,1,1,"E");
		Host.put(1,1,3,"N");
		// Three clockwise quarter turns take the repeater's north edge round to west, facing the
		// source's east edge, so it is powered; one more turn points it north and the power goes.
		Board.rotateCell(1,1,3);
		assertEquals("3W+0",Host.cell(1,1));
		Board.rotateCell(1,1,1);
		assertEquals("3N-0",Host.cell(1,1));
	}

	@Test
	public void scrambleKeepsPowerAndTheChecksRight() {
		// A crossed source and wire feed five repeaters; the one at (1,2) also reaches the wire
		// across the wrap.
		Host.empty(3,3);
		Host.put(1,1,1,"NSWE");
		Host.put(1,0,2,"NSWE");
		Host.put(0,0,3,"E");
		Host.put(2,0,3,"W");
		Host.put(0,1,3,"E");
		Host.put(2,1,3,"W");
		Host.put(1,2,3,"N");
		Cell g[][] = Board.grid;
		for(int i = 0; i < 8; i++) {
			Board.scramble();
			boolean all = true;
			// A repeater is expected to be powered exactly when its edge faces the middle column,
			// or, for (1,2), when it opens either north or south.
			boolean want[] = {g[0][0].eastEdge,g[2][0].westEdge,g[0][1].eastEdge,g[2][1].westEdge,
				g[1][2].northEdge || g[1][2].southEdge};
			boolean have[] = {g[0][0].powered,g[2][0].powered,g[0][1].powered,g[2][1].powered,g[1][2].powered};
			for(int j = 0; j < 5; j++) {
				assertEquals(want[j],have[j]);
				all &= want[j];
			}
			// The board counts as solved only when all five repeaters are powered, and never as
			// clear while the source is there.
			assertEquals(all,Board.isSolved());
			assertFalse(Board.isClear());
		}
		// With the source made an empty cell, a scramble leaves the board clear and unsolvable.
		g[1][1].kind = 0;
		Board.scramble();
		assertTrue(Board.isClear());
		assertFalse(Board.isSolved());
	}

	@Test
	public void shiftsAndRotationsGiveBackTheBoard() {
		Board.generate(11);
		String start = Host.snapshot();
		String column = Host.cell(1,3);
		// Column 1 must land in column 0, and the opposite shift must restore every cell.
		Board.shiftLeft();
		assertEquals(column,Host.cell(0,3));
		Board.shiftRight();
		assertEquals(start,Host.snapshot());
		String row = Host.cell(2,1);
		Board.shiftUp();
		assertEquals(row,Host.cell(2,0));
		Board.shiftDown();
		assertEquals(start,Host.snapshot());

		Cell c = Board.grid[2][1];
		// Expected text after one clockwise board turn: old west becomes north, east becomes
		// south, south becomes west and north becomes east.
		String turned = "" + c.kind + (c.westEdge ? "N" : "") + (c.eastEdge ? "S" : "") + (c.southEdge ? "W" : "") + (c.northEdge ? "E" : "")
			+ (c.powered ? "+" : "-") + c.value;
		Board.rotateBoard();
		assertEquals(7,Board.gridWidth);
		assertEquals(8,Board.gridHeight);
		// Cell (2,1) moves to x = 7 - 1 - 1 = 5, y = 2 in the turned 7 x 8 board.
		assertEquals(turned,Host.cell(7 - 1 - 1,2));
		// Four turns in all give the start back.
		for(int i = 0; i < 3; i++) Board.rotateBoard();
		assertEquals(start,Host.snapshot());
	}

	@Test
	public void paintDrawsTheFrameAndTheTiles() {
		Board.generate(22);
		Board.cols = Board.rows = 6;
		Board.offsetX = Board.offsetY = 16;
		Board.viewX = Board.viewY = 0;
		Image i = Image.createImage(176,176);
		Board.paint(i.getGraphics(),true);
		int rgb[] = new int[1];
		// Pixel (2,0) lies outside the 16-pixel offset, in the frame; pixel (21,21) lies five
		// pixels into the first tile.
		i.getRGB(rgb,0,1,2,0,1,1);
		assertEquals(0xff9600,rgb[0] & 0xffffff);
		i.getRGB(rgb,0,1,16 + 5,16 + 5,1,1);
		assertEquals(0x2060a0,rgb[0] & 0xffffff);
	}

	@Test
	public void repeaterValuesLieInOneToSix() {
		// Every repeater on each generated level from 10 to 60 must get a value from 1 to 6 once
		// setPieceValues has run.
		for(int n = 10; n <= 60; n++) {
			Board.generate(n);
			Board.setPieceValues(n);
			for(int x = 0; x < Board.gridWidth; x++)
				for(int y = 0; y < Board.gridHeight; y++)
					if(Board.grid[x][y].kind == 3)
						assertTrue("level " + n,Board.grid[x][y].value >= 1 && Board.grid[x][y].value <= 6);
		}
	}
}
