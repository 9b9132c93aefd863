/*
 * Checks the stored level files: levels 1 to 9 must load, be solved as stored and hold at least
 * two repeaters, and three broken files must be refused.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class LevelTest {

	@Before
	public void setUp() {
		Host.start();
	}

	@Test
	public void everyLevelLoadsSolved() {
		// Only levels below 10 are stored; BoardCanvas generates the rest.
		for(int n = 1; n <= 9; n++) {
			assertTrue("level " + n,Board.loadLevel(n,Board.class));
			assertTrue("level " + n,Board.isSolved());
			int repeaters = 0;
			for(int x = 0; x < Board.gridWidth; x++)
				for(int y = 0; y < Board.gridHeight; y++)
					if(Board.grid[x][y].kind == 3) repeaters++;
			assertTrue("level " + n,repeaters >= 2);
		}
	}

	@Test
	public void badLevelFilesAreRefused() {
		// L97.DAT does not exist, L98.DAT names level 97 and L99.DAT holds an unknown byte.
		assertFalse(Board.loadLevel(97,LevelTest.class));
		assertFalse(Board.loadLevel(98,LevelTest.class));
		assertFalse(Board.loadLevel(99,LevelTest.class));
	}
}
