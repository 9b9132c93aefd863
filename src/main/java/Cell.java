/**
 * The Cell class holds one cell of the board.
 */

public final class Cell {

	public int kind,value;
	public boolean northEdge,southEdge,westEdge,eastEdge;
	public boolean powered,dirty;

	public int savedKind,savedValue;
	public boolean savedNorth,savedSouth,savedWest,savedEast,savedPowered;

/**
 * Turn the open edges i quarter turns clockwise
 */

	public void rotate(int i) {
		// Each pass turns the west edge north. Zero or negative i changes nothing, and four turns
		// give the edges back.
		for(; i > 0; i--) {
			boolean b = northEdge;
			northEdge = westEdge;
			westEdge = southEdge;
			southEdge = eastEdge;
			eastEdge = b;
		}
	}
}
