/*
 * Stand-in for the Vserv ad SDK, which can't be had here. It shows no ad and uses no network:
 * the start "ad" hands over to the MIDlet at once, as the SDK does once its ad is done, and the
 * end "ad" closes the MIDlet.
 */
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

public class VservManager {
	public static boolean startMainApp;
	private MIDlet midlet;

	public VservManager(MIDlet midlet, Hashtable config) {
		this.midlet = midlet;
	}

	public void showAtStart() {
		startMainApp = true;
		((GMidlet) midlet).constructorMainApp();
		((GMidlet) midlet).startMainApp();
	}

	public void showAtEnd() {
		midlet.notifyDestroyed();
	}
}
