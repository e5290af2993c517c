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
	/**
	 * MicroEmulator's key codes for the arrows, fire and the two soft keys.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
	static final int STAR = Canvas.KEY_STAR;

	static Thread thread;
	static GameMIDlet midlet;
	static GameCanvas canvas;
	static Engine helper;

	/**
	 * Runs once per JVM; later calls reuse the running MIDlet.
	 */
	static synchronized void start() {
		if (thread != null) {
			return;
		}
		thread = new Thread(() -> Headless.main(new String[] { "--usesystemclassloader", "GameMIDlet" }));
		// A daemon thread, so the emulator never keeps the JVM alive after the tests.
		thread.setDaemon(true);
		thread.start();
		// Headless.main creates the MIDlet on its own thread, so it is polled for.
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
		waitFor(what, condition, 1);
	}

	/** Polls every pause milliseconds, or spins when pause is 0. */
	static void waitFor(String what, BooleanSupplier condition, int pause) {
		// Thirty seconds per wait; a timeout fails with the game's state and every thread's stack.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				StringBuilder stack = new StringBuilder();
				for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
					stack.append("\n" + t.getKey());
					for (StackTraceElement e : t.getValue()) {
						stack.append("\n  at ").append(e);
					}
				}
				fail("timed out waiting for " + what + " (mode " + Integer.toHexString(getInt("mode"))
					+ ", script " + getInt("scriptState") + ", menu " + helper.menuState + ", dialog "
					+ getInt("dialogMode") + ", key " + helper.keyCode + ", message " + helper.message + ")" + stack);
			}
			// Yielding gives the game thread its turn when pause is 0.
			Thread.yield();
			try {
				Thread.sleep(pause);
			} catch (InterruptedException e) {
			}
		}
	}

	/** A short press: menus act on the press itself. */
	static void press(int key) {
		// Press and release go out at once, so a field that reads the held key each frame may miss
		// it.
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
	}

	/**
	 * Holds a key until the condition holds, as the field reads the held key each frame. Like a
	 * phone's key repeat, the press is sent again while the game has let go of it (a dialog that
	 * closes clears the key).
	 */
	static void hold(int key, String what, BooleanSupplier condition) {
		// The time before which no new press is sent, in an array so the lambda can change it.
		long[] next = { 0 };
		try {
			waitFor(what, () -> {
				if (condition.getAsBoolean()) {
					return true;
				}
				// The game sets its state before it clears the key, so a cleared key with the
				// condition still false is a press that the game has not acted on.
				if (helper.keyCode != key && System.currentTimeMillis() > next[0]
					&& !condition.getAsBoolean()) {
					// Re-presses at most every 50 ms.
					next[0] = System.currentTimeMillis() + 50;
					MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
				}
				return false;
			}, 0);
		} finally {
			// The key is released even when the wait fails, so it is never left held for the next
			// step.
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
		}
	}

	/** Reads a field of the game's own objects, private ones included. */
	static Object get(Object owner, String name) {
		try {
			// A Class owner reads a static field.
			Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner instanceof Class ? null : owner);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static void set(String name, int value) {
		try {
			Field field = GameCanvas.class.getDeclaredField(name);
			field.setAccessible(true);
			field.setInt(canvas, value);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static int getInt(String name) {
		// Only for int fields of the canvas.
		return ((Integer) get(canvas, name)).intValue();
	}

	/** Tile x of the map's (a, b) tiles is Engine.mapWidth + a: the maps are 12 tiles, 288 px wide. */
	static final int S = 288;

	static Actor unit(int side, int index) {
		return ((Actor[][]) get(canvas, "units"))[side][index];
	}

	static Actor player() {
		return unit(0, getInt("selectedPlayer"));
	}

	static boolean at(int a, int b) {
		Actor p = player();
		return p.tilePos[0] == S + a && p.tilePos[1] == b;
	}

	static boolean freePlay() {
		return getInt("mode") == 0x1000 && getInt("scriptState") == 3 && helper.menuState == 0
			&& getInt("dialogMode") == 0;
	}

	/** Free play that has run two frames, so that no dialog is about to open. */
	static boolean idle(int sinceFrame) {
		// Two frames past sinceFrame, as a dialog set up in one frame shows by the next.
		return freePlay() && GameCanvas.frameCount > sinceFrame + 1;
	}

	/** Waits until the game loop runs free play again. */
	static void settle() {
		int frame = GameCanvas.frameCount;
		waitFor("free play", () -> idle(frame));
	}

	/** Waits for the next message box (true) or for idle free play (false). */
	static boolean nextMessage() {
		int frame = GameCanvas.frameCount;
		waitFor("a message or free play", () -> helper.menuState == 2 || idle(frame));
		return helper.menuState == 2;
	}

	/** From the title, or from free play through the leave prompt, into a new game's free play. */
	static void newGame() {
		start();
		// The frame is taken before the wait, so idle needs two new frames.
		int frame = GameCanvas.frameCount;
		waitFor("the title, free play or a battle", () -> helper.menuState == 4 || idle(frame)
			|| (commandMenu() || mode() == 0x2001));
		// From the field or a battle, the leave prompt's row 1 leads to the title.
		if (freePlay() || mode() == 0x2000 || mode() == 0x2001) {
			leavePrompt();
			choose(1);
		}
		waitFor("the title menu", () -> helper.menuState == 4);
		choose(0);
		// The new game opens with the hero's message; all its pages are closed before free play.
		message("阿青");
		while (nextMessage()) {
			message("");
		}
	}

	/** Picks a row of the open menu (Engine's or the title's) and confirms it. */
	static void choose(int row) {
		waitFor("a menu", () -> helper.menuState == 1 || helper.menuState == 4);
		// One press at a time, each waited for, as a press sent before the last has moved the
		// selection is lost.
		while (helper.selectedIndex != row) {
			int before = helper.selectedIndex;
			press(helper.selectedIndex < row ? DOWN : UP);
			waitFor("the selection to move", () -> helper.selectedIndex != before);
		}
		int state = helper.menuState;
		press(SOFT1);
		// A menu that opens in the same state counts as new once its selection differs from row.
		waitFor("the menu to close", () -> helper.menuState != state || helper.selectedIndex != row);
	}

	/**
	 * Waits until the dialog screen (GameCanvas.waitForMenuChoice) reads keys: it opens, closes for
	 * one frame and opens again, and a key pressed while it is closed is lost.
	 */
	static void page(String what, BooleanSupplier open) {
		// Long.MAX_VALUE marks the dialog closed; it must stay open for 100 ms in a row.
		long[] since = { Long.MAX_VALUE };
		waitFor(what, () -> {
			if (!open.getAsBoolean()) {
				since[0] = Long.MAX_VALUE;
			} else if (since[0] == Long.MAX_VALUE) {
				since[0] = System.currentTimeMillis();
			}
			return System.currentTimeMillis() - since[0] > 100;
		}, 0);
	}

	/** The right soft key, in the field or in battle, opens the leave prompt. */
	static void leavePrompt() {
		hold(SOFT2, "the leave prompt", () -> helper.menuState == 1);
	}

	/** Backs out of the item list once it reads keys. */
	static void leaveItemList() {
		page("the list", () -> getInt("dialogMode") == 4);
		press(SOFT2);
	}

	/** Picks a row of the open list screen (GameCanvas's spells or items) and confirms it. */
	static void pick(int row) {
		page("a list", () -> getInt("dialogMode") == 3 || getInt("dialogMode") == 4);
		for (int i = 0; i < row; ++i) {
			int before = getInt("menuCursor");
			press(DOWN);
			waitFor("the cursor to move", () -> getInt("menuCursor") != before);
		}
		press(SOFT1);
		waitFor("the list to close", () -> getInt("dialogMode") == 0);
	}

	/** Waits until a message box is drawn and returns where its page ends. */
	static int shown() {
		waitFor("a message", () -> helper.menuState == 2);
		// The page ends where the last paint's text ended.
		helper.textEndIndex = -1;
		waitFor("the message drawn", () -> helper.textEndIndex != -1);
		return helper.textEndIndex;
	}

	/** Waits for a message box, checks its text starts as expected and closes it once drawn. */
	static String message(String start) {
		shown();
		String text = helper.message;
		if (!text.trim().startsWith(start)) {
			throw new AssertionError("message \"" + text + "\" does not start with " + start);
		}
		press(SOFT1);
		// A new message object means the next page or box, so the reference is compared.
		waitFor("the message to close", () -> helper.menuState != 2 || helper.message != text);
		return text;
	}

	static void walk(int key, int a, int b) {
		hold(key, "the walk to (" + a + ", " + b + ")", () -> at(a, b));
	}

	/** Holds a key for a few frames of the game loop. */
	static void frames(int key, int count) {
		int end = GameCanvas.frameCount + count;
		hold(key, count + " frames", () -> GameCanvas.frameCount >= end);
	}

	static int count(int item) {
		byte[][] inventory = (byte[][]) get(canvas, "inventory");
		// Only the first row holding the item is counted.
		for (int i = 0; i < getInt("inventoryCount"); ++i) {
			if (inventory[i][0] == item) {
				return inventory[i][1];
			}
		}
		return 0;
	}

	// ---- battle: mode 0x2000, turn bits 0x0f00 (0 friends), sub-state 0xff ----

	static int mode() {
		return getInt("mode");
	}

	/** The friends' command ring, with both sides still standing. */
	static boolean commandMenu() {
		try {
			return mode() == 0x2000 && helper.menuState == 0 && getInt("dialogMode") == 0
				&& canvas.battleResult() == 0;
		} catch (NullPointerException e) {
			return false; // the sides are being cleared
		}
	}

	/** From a new game, walks down-left then down-right into map 0's patrolling enemy group. */
	static void toBattle() {
		newGame();
		// Either the walk ends or the patrol meets the player on the way.
		hold('7', "the road east", () -> at(9, 13) || mode() == 0x2000);
		hold('9', "the patrol's edge", () -> at(9, 16) || mode() == 0x2000);
		waitFor("the enemy group", () -> mode() == 0x2000);
		waitFor("the command menu", Phone::commandMenu);
	}

	/** Picks a command on the ring with its arrow, then confirms it into the target choice. */
	static void command(int arrow, int index) {
		waitFor("the command menu", Phone::commandMenu);
		hold(arrow, "the command " + index, () -> getInt("menuIndex") == index);
		// The command is taken once the sub-state, the menu or the dialog changes.
		hold(SOFT1, "the command", () -> (mode() & 0xff) != 0 || helper.menuState != 0
			|| getInt("dialogMode") != 0);
	}

	/** Confirms the target: the attack or spell runs as sub-state 2. */
	static void confirmTarget() {
		waitFor("the target choice", () -> (mode() & 0xff) == 1 || helper.menuState != 0
			|| (mode() & 0xf000) != 0x2000);
		hold(SOFT1, "the action", () -> (mode() & 0xff) != 1 || helper.menuState != 0);
	}

	static void attack() {
		command(UP, 0);
		confirmTarget();
	}

	/** The friends at 1 HP against monsters at 99 HP: after the round the battle is lost. */
	static void loseTheRound() {
		// One hit kills each friend and none kills a monster, so the round is lost.
		unit(0, 0).stats[2] = 1;
		unit(0, 1).stats[2] = 1;
		unit(1, 0).stats[2] = 99;
		unit(1, 1).stats[2] = 99;
		attack();
		waitFor("the second friend", Phone::commandMenu);
		attack();
	}

	/** Attacks on every friend's turn and closes the messages until the battle has ended. */
	static void fightToTheEnd() {
		// The frame is kept in an array so the lambda sees each loop's value.
		int[] frame = { GameCanvas.frameCount };
		while (true) {
			waitFor("the battle", () -> commandMenu() || helper.menuState == 2 || idle(frame[0]));
			if (helper.menuState == 2) {
				message("");
			} else if (commandMenu()) {
				attack();
			} else {
				return;
			}
			frame[0] = GameCanvas.frameCount;
		}
	}
}
