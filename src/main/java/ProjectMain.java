/*
 * MIDlet entry point that creates one AppController once, then shows and resumes it on each start,
 * pauses it on pause, and disposes it on destroy.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class ProjectMain extends MIDlet {
	private static AppController mainScreen;
	public static Display display;
	
	public ProjectMain() {
		System.gc();
		mainScreen = new AppController(this);
	}

        public void startApp() {
        	display = Display.getDisplay(this);
                if (mainScreen != null) {
                	display.setCurrent(mainScreen);
                	mainScreen.onStart();
                	// Uses the same argument as the pause call in pauseApp, pairing the two
                	// lifecycle events.
                	AppController.resume(1);
                }
        }

        public void pauseApp() {
        		AppController.pause(1);
        }

        public final void exit() {
                destroyApp(true);
                notifyDestroyed();
        }

        protected void destroyApp(boolean unconditional) {
        	if(mainScreen != null) {
        		mainScreen.dispose();
        	}
        	EffectSprite.release();
                // Clearing the reference makes a later startApp skip its setup through the null
                // check.
                mainScreen = null;
        }
}
