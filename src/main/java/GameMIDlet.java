/*
 * Runs the game loop on the thread that calls startApp, calling canvas.update every 50 ms until
 * the shared running flag is cleared. pauseApp and destroyApp clear it and stop the track, while
 * requestExit also sets quitRequested, so the loop then ends by destroying the app and notifying
 * the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet
{
    GameCanvas canvas = null;
    public static boolean running = false;
    public static boolean paused = false;
    static boolean quitRequested = false;


    public GameMIDlet()
    {
        super();
        canvas = new GameCanvas(this);

        running = true;
    }

    public void startApp()
    {
        running = true;
        Display.getDisplay(this).setCurrent(canvas);

        while (running)
        {
            canvas.update();
            Engine.sleepMs(50);
        }
        if (quitRequested)
        {
            destroyApp(true);
            notifyDestroyed();
        }
    }

    public void pauseApp()
    {
        canvas.helper.stopTrack();
        running = false;
    }

    public void destroyApp(boolean flag)
    {
        running = false;
        canvas.helper.stopTrack();
    }

	public static void requestExit(){
		running = false;
		quitRequested = true;
	}
}
