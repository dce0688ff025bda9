// Stand-in for the device API: the one application object, which keeps its global event
// listeners and counts the requests to go to the background.
package net.rim.device.api.system;

import java.util.Vector;

public class Application {
    private static Application application;
    private final Vector listeners = new Vector();
    public int backgroundRequests;

    public static synchronized Application getApplication() {
        if (application == null) {
            application = new Application();
        }
        return application;
    }

    public void addGlobalEventListener(GlobalEventListener listener) {
        listeners.addElement(listener);
    }

    /**
     * Only counts; the device API backgrounds the app.
     */
    public void requestBackground() {
        backgroundRequests++;
    }
}
