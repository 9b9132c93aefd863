import java.io.InputStream;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Sets MicroEmulator's default device up headless, in this process, so that Image and Canvas
 * work, and loads the pieces once.
 */

final class Host {

	private static boolean up = false;

	static void start() {
		// Tests call start before every test, but the device is set up only once per process.
		if(up) return;
		EmulatorContext context = new EmulatorContext() {
			DisplayComponent component = new NoUiDisplayComponent();
			InputMethod input = new J2SEInputMethod();
			DeviceDisplay display = new J2SEDeviceDisplay(this);
			FontManager fonts = new J2SEFontManager();
			public DisplayComponent getDisplayComponent() { return component; }
			public InputMethod getDeviceInputMethod() { return input; }
			public DeviceDisplay getDeviceDisplay() { return display; }
			public FontManager getDeviceFontManager() { return fonts; }
			// Resources come through Host's class, so the test resources are found.
			public InputStream getResourceAsStream(String name) { return Host.class.getResourceAsStream(name); }
			public boolean platformRequest(String url) { return false; }
		};
		J2SEDevice device = new J2SEDevice();
		DeviceFactory.setDevice(device);
		device.init(context);
		up = true;
		// The pieces load once and stay in Board's static state for every later test.
		if(!Board.loaded) Board.init(Host.class);
	}

/**
 * Empty the board and make it w x h
 */

	static void empty(int w, int h) {
		// All 19 x 19 entries are replaced, not only w x h. Cells left over from an earlier test
		// then cannot show through after a shift, rotation or wrap.
		for(int x = 0; x < 19; x++)
			for(int y = 0; y < 19; y++) Board.grid[x][y] = new Cell();
		Board.gridWidth = w;
		Board.gridHeight = h;
	}

/**
 * Put a cell of the kind with the open edges named in edges; a source is powered
 */

	static void put(int x, int y, int kind, String edges) {
		Cell c = Board.grid[x][y];
		c.kind = kind;
		c.northEdge = edges.indexOf('N') >= 0;
		c.southEdge = edges.indexOf('S') >= 0;
		c.westEdge = edges.indexOf('W') >= 0;
		c.eastEdge = edges.indexOf('E') >= 0;
		// Only a source starts out powered. Every other kind waits for a rotation or scramble to
		// set its power.
		c.powered = kind == 1;
	}

/**
 * The board as text, one cell a group: kind, open edges, powered, value
 */

	static String snapshot() {
		StringBuffer s = new StringBuffer();
		// Rows run top to bottom and cells left to right, so equal text means an equal board.
		for(int y = 0; y < Board.gridHeight; y++) {
			for(int x = 0; x < Board.gridWidth; x++) s.append(cell(x,y)).append(' ');
			s.append('\n');
		}
		return s.toString();
	}

	static String cell(int x, int y) {
		Cell c = Board.grid[x][y];
		// For example, "3W+0" is kind 3, open to the west, powered, with value 0.
		return "" + c.kind + (c.northEdge ? "N" : "") + (c.southEdge ? "S" : "") + (c.westEdge ? "W" : "")
			+ (c.eastEdge ? "E" : "") + (c.powered ? "+" : "-") + c.value;
	}
}
