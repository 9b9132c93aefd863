import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The BoardCanvas class shows the board and takes the keys.
 */

public final class BoardCanvas extends Canvas {

	private Display display;
	private Image buffer;
	private boolean forcePaint = true;

	int level;
	int cx,cy;

	public BoardCanvas(Display d) {
		display = d;
		if(!Board.loaded) Board.init(getClass());
		layout();
		startLevel(1);
	}

/**
 * Lay the view out from the screen and the tile size
 */

	private void layout() {
		// One tile fewer than fits leaves a margin. For example, 176 pixels with 24-pixel tiles
		// gives 176 / 24 - 1 = 6 columns and offsetX = (176 - 144) / 2 = 16.
		Board.cols = getWidth() / Board.tileWidth - 1;
		Board.rows = getHeight() / Board.tileHeight - 1;
		Board.offsetX = (getWidth() - Board.cols * Board.tileWidth) / 2;
		Board.offsetY = (getHeight() - Board.rows * Board.tileHeight) / 2;
		forcePaint = true;
		// The view size has changed, so the first cell in view must be worked out again.
		scroll();
	}

/**
 * Start level no. n: the stored levels below 10, generated from 10 up
 */

	private void startLevel(int n) {
		level = n;
		// Levels from 10 up never read a file. A stored level that fails to load is generated
		// instead.
		if(n >= 10 || !Board.loadLevel(n,getClass())) Board.generate(n);
		Board.setPieceValues(n);
		Board.scramble();
		cx = Board.gridWidth / 2;
		cy = Board.gridHeight / 2;
		forcePaint = true;
		scroll();
	}

/**
 * First cell in view along one axis: centred where the board fits, else keeping the cursor c
 * in view with one cell to spare, as far as the scroll bars reach (-1 to size + 1 - view).
 */

	private static int follow(int v, int c, int size, int view) {
		// The result is zero or negative, which centres the board. For example, size 3 in a view
		// of 6 gives (3 - 6) / 2 = -1.
		if(size <= view) return (size - view) / 2;
		// The cell before the cursor stays in view, and so does the cell after it, since c + 1
		// must be below v + view.
		if(c - 1 < v) v = c - 1;
		if(c + 2 > v + view) v = c + 2 - view;
		if(v < -1) v = -1;
		if(v > size + 1 - view) v = size + 1 - view;
		return v;
	}

/**
 * Scroll so that the cursor stays in view
 */

	private void scroll() {
		int a = Board.viewX, b = Board.viewY;
		Board.viewX = follow(a,cx,Board.gridWidth,Board.cols);
		Board.viewY = follow(b,cy,Board.gridHeight,Board.rows);
		// Only a moved view needs the full repaint. Otherwise Board.paint is called with false.
		if(a != Board.viewX || b != Board.viewY) forcePaint = true;
		repaint();
	}

	protected void keyPressed(int k) {
		// The number keys are read before the game actions, which some phones put on 2, 4, 6 and 8.
		switch(k) {
			case KEY_NUM4: Board.shiftLeft(); break;
			case KEY_NUM6: Board.shiftRight(); break;
			case KEY_NUM2: Board.shiftUp(); break;
			case KEY_NUM8: Board.shiftDown(); break;
			case KEY_NUM0:
				// The cursor turns with the board, so it stays on the same cell.
				Board.rotateBoard();
				// gridWidth is already the turned width. On an 8 x 7 board, cell (2,1) ends up at
				// (7 - 1 - 1, 2) = (5,2).
				int t = cx;
				cx = Board.gridWidth - 1 - cy;
				cy = t;
				break;
			case KEY_POUND:
				// 3 - pieceSet swaps set 1 and set 2.
				Board.loadSpriteSet(3 - Board.pieceSet,getClass());
				layout();
				// layout has already forced the paint and scrolled.
				return;
			default:
				int a = getGameAction(k);
				if(a == LEFT && cx > 0) cx--;
				if(a == RIGHT && cx < Board.gridWidth - 1) cx++;
				if(a == UP && cy > 0) cy--;
				if(a == DOWN && cy < Board.gridHeight - 1) cy++;
				if(a == FIRE) {
					Board.rotateCell(cx,cy,1);
					if(Board.isSolved()) {
						display.setCurrent(new Alert("Solved","Level " + level + " solved!",null,AlertType.INFO),this);
						// The Alert returns to this canvas, which by then shows the next level.
						startLevel(level + 1);
					}
				}
				// Cursor moves and turns leave forcePaint as it is, so only a moved view clears
				// the screen.
				scroll();
				return;
		}
		forcePaint = true;
		scroll();
	}

	protected void paint(Graphics g) {
		// The buffer is made once, at the canvas size of the first paint.
		if(buffer == null) buffer = Image.createImage(getWidth(),getHeight());
		Graphics b = buffer.getGraphics();
		if(forcePaint) {
			b.setColor(0x000000);
			b.fillRect(0,0,getWidth(),getHeight());
		}
		Board.paint(b,forcePaint);
		forcePaint = false;
		g.drawImage(buffer,0,0,Graphics.TOP | Graphics.LEFT);
		g.setColor(0xffffff);
		// The cursor frame goes onto the screen, not into the buffer, so a moved cursor leaves no
		// trace in the buffer.
		g.drawRect(Board.offsetX + (cx - Board.viewX) * Board.tileWidth,Board.offsetY + (cy - Board.viewY) * Board.tileHeight,Board.tileWidth - 1,Board.tileHeight - 1);
	}
}
