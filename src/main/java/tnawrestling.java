import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: it creates the game canvas once, shows it and runs its loop.
 */
public final class tnawrestling extends MIDlet {
    protected void startApp() {
        // A resumed MIDlet shows the same canvas again; the loop is started only once.
        if (Input.instance == null) {
            new Input(this);
            new Thread(Input.instance).start();
        }
        Display.getDisplay(this).setCurrent(Input.instance);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        Input.stopRunning();
    }
}
