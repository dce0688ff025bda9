/*
 * Base canvas shown full-screen that reacts to application-wide events from the platform.
 */
import javax.microedition.lcdui.Canvas;

import net.rim.device.api.system.Application;
import net.rim.device.api.system.GlobalEventListener;

abstract class FullScreenCanvas extends Canvas
        implements GlobalEventListener {
	
	public FullScreenCanvas() {
		// Registering here means each instance, subclasses included, gets global events from
		// construction on.
		Application.getApplication().addGlobalEventListener(this);
		this.setFullScreenMode(true);
	}
	
    /**
     * @see GlobalEventListener#eventOccurred(long,int,int,Object,Object)
     */
    public void eventOccurred(long guid, int data0, int data1, Object object0, Object object1) {
    	
    	// global event that pauses the game and sends the application to the background
    	if(guid == 5961289116197897667L) {
    		// Relies on ProjectMain.display, which is set only in startApp, and acts only while
    		// the current screen is visible.
    		if(ProjectMain.display.getCurrent().isShown()) {
    			AppController.pause(3);
    			Application.getApplication().requestBackground();
    		}
    	}
    }
}
