/*
 * Drives the game through its MIDlet and canvas: the first level, cursor moves and FIRE, the
 * number keys, and moving on after a solve. Each test starts a new Game on the shared host, and
 * key actions go through getKeyCode to match the device's key mapping.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class GameTest {

	private BoardCanvas canvas;

	@Before
	public void setUp() {
		Host.start();
		Game g = new Game();
		g.startApp();
		canvas = g.canvas;
	}

	private void press(int action) {
		canvas.keyPressed(canvas.getKeyCode(action));
	}

	@Test
	public void startGivesLevelOneScrambled() {
		assertEquals(1,canvas.level);
		assertEquals(3,Board.gridWidth);
		assertEquals(3,Board.gridHeight);
		String scrambled = Host.snapshot();
		// The stored level must differ from the board after start, which startLevel has scrambled.
		Board.loadLevel(1,Board.class);
		assertFalse(scrambled.equals(Host.snapshot()));
	}

	@Test
	public void fireTurnsTheChosenCell() {
		// Level 1 as stored, the cursor moved from the middle onto the wire that opens north and east.
		Board.loadLevel(1,Board.class);
		press(Canvas.LEFT);
		press(Canvas.FIRE);
		assertEquals("2SE+0",Host.cell(0,1));
		assertEquals(1,canvas.level);
	}

	@Test
	public void numberKeysReachTheBoard() {
		Board.loadLevel(2,Board.class);
		String column = Host.cell(1,0);
		canvas.keyPressed(Canvas.KEY_NUM4);
		assertEquals(column,Host.cell(0,0));
		canvas.keyPressed(Canvas.KEY_NUM0);
		assertEquals(3,Board.gridWidth);
		assertEquals(4,Board.gridHeight);
		canvas.keyPressed(Canvas.KEY_POUND);
		assertEquals(16,Board.tileWidth);
		assertEquals(canvas.getWidth() / 16 - 1,Board.cols);
		canvas.keyPressed(Canvas.KEY_POUND);
		assertEquals(24,Board.tileWidth);
	}

	@Test
	public void solvingALevelStartsTheNext() {
		Board.loadLevel(1,Board.class);
		press(Canvas.LEFT);
		// Three quarter turns leave cell (0,1) one turn short of the stored, solved layout, so the
		// one turn FIRE makes solves the level.
		Board.rotateCell(0,1,3);
		assertFalse(Board.isSolved());
		press(Canvas.FIRE);
		assertEquals(2,canvas.level);
		assertEquals(4,Board.gridWidth);
	}
}
