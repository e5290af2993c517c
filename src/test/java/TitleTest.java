/*
 * Walks the title menu through the Phone helper, with one test per menu row. Each test starts from
 * the title, picks a row by number and waits until Phone.helper's menuState or selectedIndex, or
 * the Engine and GameCanvas statics, show the result. The tests depend on running in name order,
 * as the a_ to d_ prefixes set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 2: the title menu's rows; exit runs last, as it ends the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {
	@Test
	public void a_loadingAnEmptyStoreToastsAndStaysOnTheTitle() {
		Phone.title();
		Phone.choose(1);
		Phone.message("存档为空.");
		// Each return to the title is checked by waiting for menuState 4, as the later tests also
		// do.
		Phone.waitFor("the title", () -> Phone.helper.menuState == 4);
	}

	@Test
	public void b_helpPagesScrollAndGoBack() {
		Phone.title();
		Phone.choose(2);
		Phone.waitFor("the help pager", () -> Phone.helper.menuState == 22);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		// selectedIndex counts the lines scrolled: two DOWN presses give 2, then one UP gives 1.
		Phone.waitFor("two lines down", () -> Phone.helper.selectedIndex == 2);
		Phone.press(Phone.UP);
		Phone.waitFor("a line up", () -> Phone.helper.selectedIndex == 1);
		Phone.press(Phone.SOFT2);
		Phone.waitFor("the title", () -> Phone.helper.menuState == 4);
	}

	@Test
	public void c_theSoundSettingTogglesAndAppliesOnBack() {
		Phone.title();
		Phone.waitFor("the title music", () -> Engine.currentTrack == 0);
		Phone.choose(3);
		Phone.waitFor("the sound menu", () -> Phone.helper.menuState == 1);
		Phone.press(Phone.SOFT1);
		Phone.waitFor("music off", () -> !GameCanvas.musicOn && Phone.helper.menuState == 1);
		// Turning music off does not stop the track while the sound menu is open: currentTrack
		// stays 0 until SOFT2 leaves the menu and sets it to -1.
		assertEquals(0, Engine.currentTrack);
		Phone.press(Phone.SOFT2);
		Phone.waitFor("the title", () -> Phone.helper.menuState == 4);
		assertEquals(-1, Engine.currentTrack);
		assertEquals(javax.microedition.media.Player.PREFETCHED, Engine.fixedPlayer0.getState());

		Phone.choose(3);
		Phone.waitFor("the sound menu", () -> Phone.helper.menuState == 1);
		// In this menu DOWN switches music back on, where SOFT1 switched it off.
		Phone.press(Phone.DOWN);
		Phone.waitFor("music on", () -> GameCanvas.musicOn && Phone.helper.menuState == 1);
		Phone.press(Phone.SOFT2);
		Phone.waitFor("the title", () -> Phone.helper.menuState == 4);
		MusicTest.playing(0);
	}

	@Test
	public void d_exitEndsTheMIDlet() throws InterruptedException {
		Phone.title();
		Phone.choose(4);
		// The 30-second bound makes a hung exit fail the assertion below instead of blocking the
		// run.
		Phone.thread.join(30000);
		assertFalse(Phone.thread.isAlive());
		assertFalse(GameMIDlet.running);
		assertTrue(GameMIDlet.quitRequested);
	}
}
