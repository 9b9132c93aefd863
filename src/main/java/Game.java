/*
 * Runs the game as a MIDlet: the first start builds one board canvas with an Exit command, and
 * every start shows it.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * The Game class is the MIDlet that starts the rounds.
 */

public final class Game extends MIDlet implements CommandListener {

	BoardCanvas canvas;

	protected void startApp() {
		// The canvas is built only once, so a restart after a pause keeps the level in progress.
		if(canvas == null) {
			canvas = new BoardCanvas(Display.getDisplay(this));
			canvas.addCommand(new Command("Exit",Command.EXIT,1));
			canvas.setCommandListener(this);
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

/**
 * Exit ends the MIDlet
 */

	public void commandAction(Command c, Displayable d) {
		// Exit is the only command added, so any command ends the MIDlet.
		notifyDestroyed();
	}
}
