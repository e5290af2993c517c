/*
 * Checks which track Engine plays by reading the MMAPI state of its Players. The three tests run
 * in name order on one game per JVM: a leaves the title track playing for b, and c pauses the
 * MIDlet last because pausing ends the game loop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Job 13. The tracks play through MMAPI Players into the speaker stand-in in stubs/. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MusicTest {
	static void playing(int track) {
		// Waits for currentTrack and then checks that track's player: tracks 0 to 2 have fixed
		// players, and any other track uses trackPlayer.
		Phone.waitFor("track " + track, () -> Engine.currentTrack == track);
		Player player = track == 0 ? Engine.fixedPlayer0 : track == 1 ? Engine.fixedPlayer1
			: track == 2 ? Engine.fixedPlayer2 : Engine.trackPlayer;
		assertNotNull(player);
		assertEquals(Player.STARTED, player.getState());
	}

	@Test
	public void a_titleBattleAndVictoryTracks() {
		Phone.title();
		playing(0);
		Phone.toBattle();
		playing(1);
		// Attacks on each friend's turn until the track leaves 1; victory plays track 2, while the
		// battle player is only stopped back to PREFETCHED.
		while (Engine.currentTrack == 1) {
			Phone.waitFor("a turn or the win", () -> Phone.commandMenu() || Engine.currentTrack != 1);
			if (Phone.commandMenu()) {
				Phone.attack();
			}
		}
		playing(2);
		assertEquals(Player.PREFETCHED, Engine.fixedPlayer1.getState());
		Phone.fightToTheEnd();
		playing(0);
	}

	@Test
	public void b_hidingTheScreenStopsTheMusicAndShowingItResumes() {
		// The phone hides the canvas that stays current (a call, say): the music stops.
		Phone.canvas.hideNotify();
		// Hiding sets currentTrack to -1; showing clears paused and restarts the title track.
		assertEquals(-1, Engine.currentTrack);
		assertEquals(Player.PREFETCHED, Engine.fixedPlayer0.getState());
		Phone.canvas.showNotify();
		assertFalse(GameMIDlet.paused);
		playing(0);

		// Another screen of the MIDlet's own does not stop it.
		Display display = Display.getDisplay(Phone.midlet);
		display.setCurrent(new Form("other"));
		Phone.waitFor("the other screen", () -> display.getCurrent() instanceof Form);
		display.setCurrent(Phone.canvas);
		Phone.waitFor("the canvas", () -> display.getCurrent() == Phone.canvas);
		playing(0);
	}

	@Test
	public void c_pausingTheMIDletStopsTheMusicAndTheLoop() throws InterruptedException {
		MIDletBridge.getMIDletAccess().pauseApp();
		assertEquals(-1, Engine.currentTrack);
		Phone.thread.join(30000);
		assertFalse(GameMIDlet.running);
	}
}
