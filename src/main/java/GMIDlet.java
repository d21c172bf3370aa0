/*
 * MIDlet entry point: constructing it stores the single instance and shows a splash canvas, and
 * shutdown uses that stored instance to end the app.
 */
import javax.microedition.midlet.MIDlet;

public class GMIDlet
extends MIDlet {
    static GMIDlet instance;

    public GMIDlet() {
        instance = this;
        new SplashCanvas();
    }

    public void startApp() {
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public static void shutdown() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}
