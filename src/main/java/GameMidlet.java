import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Main entry point for the application.
 */
public class GameMidlet extends MIDlet {
	/**
	 * The canvas object used.
	 */
	private static volatile Device canvas = null;
	/**
	 * Protects against a reentrant start call.
	 */
	private static volatile boolean starting = false;
	/**
	 * Protects against a reentrant pause call.
	 */
	private static volatile boolean pausing = false;
	/**
	 * Protects against destroying twice.
	 */
	private static volatile boolean destroying = false;
	
	/**
	 * Constructor.
	 */
	public GameMidlet() {
		canvas = new Device(this);
	}

	/**
	 * Sets the canvas as active.
	 */
	public void startApp() {
		// Guards against reentrant calls while showNotify runs.
		if (!starting) {
			// The first start has no displayable yet, so the canvas is shown and started instead
			// of resumed.
			if (Display.getDisplay(this).getCurrent() == null) {
				Display.getDisplay(this).setCurrent(canvas);

				canvas.start();
				return;
			}

			starting = true;

			canvas.showNotify();

			starting = false;
		}
	}
	
	/**
	 * Sets the canvas as inactive.
	 */
	public void pauseApp() {
		if (!pausing) {
			pausing = true;
			
			canvas.hideNotify();

			pausing = false;
		}
	}
	
	/**
	 * Destroys the application.
	 * @param unconditional whether to force the destruction.
	 */
	public void destroyApp(final boolean unconditional) {
		if (!destroying) {
			destroying = true;

			// Shutdown runs only once Device reports it is initialized; destroying stays true
			// either way, so later calls do nothing.
			if (Device.initialized) {
				canvas.shutdown();
				canvas = null;
			}
		}
	}

	/**
	 * Launches a URL.
	 * @return the result of platformRequest, or true if no connection was found.
	 */
	public final boolean openUrl() {
		boolean mustExit = true;
		StringBuffer url = new StringBuffer();

		// A URL is built only in mode 0; otherwise an empty string goes to platformRequest.
		if (Progress.pendingResult == 0) {
			// Adds the scheme when the stored string does not already begin with it.
			if (!GameStrings.strings[145].startsWith("http://")) {
				url.append("http://");
			}
			url.append(GameStrings.strings[145]);
		}

		// The flag is set only around prepare so it can tell this save apart from others.
		Device.prepareSavingProgress = true;
		
		canvas.prepare();

		Device.prepareSavingProgress = false;
		// Marks that a platform request is in progress.
		Device.platformCalling = true;

		try {
			// platformRequest returns true when the MIDlet must exit before the request can be
			// handled.
			mustExit = this.platformRequest(url.toString());
		} catch (final ConnectionNotFoundException cnfe) {}

		return mustExit;
	}

	/**
	 * Quits the game; the exit code was already acted on by openUrl.
	 */
	public final void exit(final int code) {
		canvas.shutdown();
		canvas = null;
		notifyDestroyed();
	}
}
