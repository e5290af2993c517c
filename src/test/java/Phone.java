import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs GameMIDlet in MicroEmulator's headless mode, once per test JVM (surefire forks a JVM per
 * test class), and presses the phone's keys through MicroEmulator's display.
 */
public class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
	static final int STAR = Canvas.KEY_STAR;

	static Thread thread;
	static GameMIDlet midlet;
	static GameCanvas canvas;
	static Engine helper;

	static synchronized void start() {
		if (thread != null) {
			return;
		}
		thread = new Thread(() -> Headless.main(new String[] { "--usesystemclassloader", "GameMIDlet" }));
		thread.setDaemon(true);
		thread.start();
		waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
		midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
		canvas = midlet.canvas;
		helper = canvas.helper;
	}

	/** Starts the phone and waits for the title menu. */
	static void title() {
		start();
		waitFor("the title menu", () -> helper.menuState == 4);
	}

	static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.yield();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
			}
		}
	}

	/** A short press: menus act on the press itself. */
	static void press(int key) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
	}

	/** Holds a key until the condition holds, as the field reads the held key each frame. */
	static void hold(int key, String what, BooleanSupplier condition) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
		try {
			waitFor(what, condition);
		} finally {
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
		}
	}

	/** Reads a field of the game's own objects, private ones included. */
	static Object get(Object owner, String name) {
		try {
			Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner instanceof Class ? null : owner);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static int getInt(String name) {
		return ((Integer) get(canvas, name)).intValue();
	}
}
