/*
 * Starts the game only after an ad step: the first startApp builds an ad configuration and hands
 * this MIDlet to the ad manager, and once the manager's startMainApp flag is set, startApp and
 * pauseApp forward to startMainApp and pauseMainApp instead. constructorMainApp creates the
 * GameEngine, marks it running and runs it on its own thread, and destroyApp clears that running
 * flag.
 */
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

public class GMidlet extends MIDlet{
	private GameEngine game;
	private Thread gameThread; 
	static Hashtable configHashTable;
	static MIDlet vservMidlet;
	static boolean isStartInstanceRunning;
	
	/*
	 * Start after Ad is shown
	 */
	protected void startMainApp(){
	}
	
	/*
	 * Stop after Ad is shown
	 */
	protected void pauseMainApp(){
	}
	
	/**
	 * Only clears the running flag, and game is still null if constructorMainApp has not run.
	 */
	protected void destroyApp(boolean param) {
		if(game != null)
			game.running = false;
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see javax.microedition.midlet.MIDlet#pauseApp()
	 */
	protected void pauseApp() {
		if(!VservManager.startMainApp){
			return;
		}
		pauseMainApp();		
	}
	
	public void constructorMainApp() {
		game = new GameEngine(this);
		game.running = true;
		gameThread = new Thread(game);
		gameThread.start();
	}
	
	/*
	 * (non-Javadoc)
	 * @see javax.microedition.midlet.MIDlet#startApp()
	 */
	protected void startApp() {
		if(VservManager.startMainApp){
			startMainApp();
			return;
		}
		// The static guard makes a repeated startApp before the flag is set return at once, so the
		// ad configuration is built and shown only once.
		if(isStartInstanceRunning){
			return;
		}
		else{
			isStartInstanceRunning = true;
		}	
	
		// Configuration of the ad shown at start
		configHashTable = new Hashtable();

		configHashTable.put("staticAdOnlyOnFailure", "false");
		configHashTable.put("staticAdTemplate", "staticAd_start.txt");
		configHashTable.put("zoneId", "YOUR_ZONE_ID");
		configHashTable.put("viewMandatory", "true");
		configHashTable.put("staticAdPosition", "0");
        configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
        configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
        configHashTable.put("showAds", "true");
		VservManager vservManager = new VservManager(this, configHashTable);
		vservManager.showAtStart();
	}
}
