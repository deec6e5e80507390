/*
 * MIDlet entry point: the constructor keeps itself and the device display in statics, reads the
 * version and URL properties, shows a new GameCanvas and starts it on its own thread, so the game
 * runs from construction rather than from startApp. The lifecycle callbacks notify the canvas,
 * stop music on exit and can open the stored URL.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;

public class Main extends gameSms {
	/**
	 * The platform lcdui Display, not the game's Display class.
	 */
	public static Display dis;
	public static GameCanvas gc;
	public static Main main;
	public static boolean isGoWap = false;
	public static String version;
	public String url;

	public Main() throws Exception {
		main = this;
		dis = Display.getDisplay(this);
		version = getAppProperty("MIDlet-Version");
		getURL();
		gc = new GameCanvas();
		dis.setCurrent(gc);
		Thread thread = new Thread(gc);
		thread.start();
	}

	public void startApp() {
		dis.setCurrent(gc);
		gc.hideNotify();
	}

	public void destroyApp(boolean unconditional) {
		try {
			GameCanvas.running = false;
			try {
				for (int i = 0; i < gc.bgm.players.length; i++) {
					gc.bgm.stop(i);
					gc.bgm.release();
				}
				gc.bgm = null;
			} catch (Exception exception) {
			}
			notifyDestroyed();
			return;
		} catch (Exception e) {
			notifyDestroyed();
			e.printStackTrace();
		}
	}

	public void pauseApp() {
		gc.hideNotify();
		// When isGoWap is set, pausing ends the app.
		if (isGoWap)
			destroyApp(true);
	}

	public void getURL() {
		try {
			this.url = getAppProperty("URL_ECAP_GMG");
			// A missing property falls back to the string "0".
			if (this.url == null) {
				this.url = "0";
			}
		} catch (Exception e) {
			this.url = "0";
			e.printStackTrace();
		}
		System.out.println("URL = " + this.url);
	}

	public void gotoURL() {
		try {
			platformRequest(this.url);
			return;
		} catch (ConnectionNotFoundException e) {
			GameCanvas.running = false;
			e.printStackTrace();
		}
	}
}
