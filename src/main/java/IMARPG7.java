/*
 * MIDlet entry point: creates the one game canvas, shows it and starts its thread in startApp, and
 * sets the canvas paused flag in pauseApp.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class IMARPG7 extends MIDlet implements UiConstants {
	static IMARPG7 app;
	static GameCanvas canvas;

	public IMARPG7() {
		app = this;
		canvas = new GameCanvas();
	}

	public void startApp() {
		Display.getDisplay(this).setCurrent(canvas);
		new Thread(canvas).start();
	}

	public void pauseApp() {
		GameCanvas.paused = true;
		super.notifyPaused();
	}

	public void destroyApp(boolean unconditional) {
		super.notifyDestroyed();
	}
}
