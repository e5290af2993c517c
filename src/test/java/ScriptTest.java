import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Jobs 4, 6 and 11: the story scripts that script 0's triggers open, played in order. */
public class ScriptTest {
	static int[] counters() {
		// Fetched afresh on each call, so every check sees the values of that moment.
		return (int[]) Phone.get(Phone.canvas, "counters");
	}

	@Test
	public void theStoryRunsFromItsTriggersToTheEnd() throws Exception {
		Phone.newGame();

		// The guard's trigger fires beside him; before the shrine he sends the player back.
		Phone.hold('7', "the road", () -> Phone.at(4, 13));
		Phone.hold('1', "the guard", () -> Phone.getInt("scriptState") != 3);
		Phone.message("守卫：先去");
		Phone.settle();
		assertTrue(Phone.at(4, 12));
		// Fetched once: the checks further down rely on the game changing this same array, not
		// replacing it.
		int[][] triggers = (int[][]) Phone.get(GameCanvas.class, "questFlags");
		// The guard's entry reads 2 before the shrine and 0 after his second talk.
		assertEquals(2, triggers[1][1]);

		// The shrine's tile trigger: counters and the three conditional skips, each both ways.
		Phone.hold('7', "the road", () -> Phone.at(5, 12));
		Phone.hold('1', "the shrine", () -> Phone.getInt("scriptState") != 3);
		Phone.message("一座小小的神坛");
		// Already 0 at the first line of the shrine's script.
		assertEquals(0, triggers[0][1]);
		Phone.message("宝珠发出温暖的光");
		Phone.settle();
		assertEquals(5, counters()[0]);
		assertEquals(1 + 4 + 16, counters()[1]);
		assertEquals(48, Phone.unit(0, 0).stats[2]);
		assertEquals(150, Phone.getInt("money"));
		assertEquals(0, Phone.count(3));
		assertEquals(0, Phone.getInt("objectCount"));

		// Exits are blocked now: the player is pushed back with the guard's words.
		Phone.hold('3', "the west", () -> Phone.at(2, 11));
		// menuState 2 shows a message, as in the wait for 小月 leaving.
		Phone.hold('1', "the blocked exit", () -> Phone.helper.menuState == 2);
		Phone.message("守卫：没和我说过话");
		Phone.settle();
		// The blocked exit leaves map 0 and puts the player back on (2, 11).
		assertEquals(0, Phone.canvas.mapId);
		assertTrue(Phone.at(2, 11));

		// The guard's unit trigger: the messenger, a fork that returns, a scripted battle.
		Phone.hold('9', "the way back", () -> Phone.at(2, 13));
		Phone.hold('7', "the road", () -> Phone.at(4, 13));
		Phone.hold('1', "the guard", () -> Phone.getInt("scriptState") != 3);
		Phone.message("守卫：拜过神坛了");
		assertEquals(0, triggers[1][1]);
		Phone.message("信使");
		Phone.message("守卫：路上小心");
		// The removed messenger's image is the guard's too, so it stays cached.
		Image[] cache = (Image[]) Phone.get(Phone.canvas, "battleImages");
		assertNotNull(cache[7]);
		Phone.waitFor("the scripted battle", () -> Phone.getInt("scriptState") == 2);
		assertEquals(2, ((int[]) Phone.get(Phone.canvas, "unitCounts"))[1]);
		assertEquals(1, Phone.unit(1, 1).spellCount);

		// Lost with retry off, the battle hands back to its script.
		Phone.waitFor("the command ring", Phone::commandMenu);
		Phone.loseTheRound();
		Phone.message("妖怪逃回了后山");
		assertEquals(0x1000, Phone.mode());
		// Waited for by text rather than by message(), so the cache is checked while her line
		// shows, before she is created again.
		Phone.waitFor("小月 leaving", () -> Phone.helper.menuState == 2
			&& Phone.helper.message.startsWith("阿青：小月"));
		// Nobody else uses 小月's image: it is let go until she is created again.
		assertNull(cache[1]);
		Phone.message("阿青：小月");
		Phone.message("小月：我回来了");
		Phone.message("守卫：去后山");
		Phone.settle();
		assertEquals(2, ((int[]) Phone.get(Phone.canvas, "unitCounts"))[0]);
		assertEquals(14, Phone.unit(0, 1).stats[7]);
		assertEquals(2, Phone.unit(0, 1).spellCount);
		assertNotNull(cache[1]);

		// Exits are open again; map 1's tile trigger switches to the ending.
		Phone.hold('9', "a step back", () -> Phone.at(4, 11));
		Phone.hold('3', "the west", () -> Phone.at(2, 11));
		Phone.hold('1', "map 1", () -> Phone.canvas.mapId == 1 && Phone.canvas.ioBusy);
		Phone.hold('1', "the back hill", () -> Phone.getInt("scriptState") != 3);
		Phone.message("后山上");
		Phone.message("阿青：村子总算太平了");
		assertEquals(0, ((int[]) Phone.get(Phone.canvas, "unitCounts"))[2]);

		// Command 0xbc: save at its prompt, unpack /src/2.src4, then script 101 from the store.
		Phone.choose(0);
		Phone.message("存档成功");
		Phone.message("云雾散去");
		packContent();
		Phone.settle();
		Phone.hold('9', "the sage", () -> Phone.getInt("scriptState") != 3);
		Phone.message("仙人");
		// The centred toast fits its whole line into its own width.
		assertEquals("全剧终，感谢游玩！".length(), Phone.shown());
		Phone.message("全剧终");

		// The pack save loads back into script 101, unpacking its pack again if the store lost it.
		RecordStore.deleteRecordStore("down");
		Phone.choose(1);
		Phone.message("存档所在的资源包需要重新下载");
		Phone.message("云雾散去");
		packContent();
	}

	static void packContent() {
		// Called after the first unpack and again after loading, so both paths must end on map 20
		// at (2, 12).
		assertEquals(20, Phone.canvas.mapId);
		assertEquals(2, Phone.helper.readSavedVersion());
		assertTrue(Phone.at(2, 12));
		Actor sage = Phone.unit(2, 0);
		assertEquals(16, sage.slot);
		assertEquals(8, sage.imageIndex);
		assertNotNull(sage.image);
		assertNotNull(((Image[]) Phone.get(Phone.canvas, "objectImages"))[61]);
		// monsters and music follow the version: level 2, track levelTable[2]
		assertEquals(8 + 2 * 2, Actor.create(5, Phone.helper, new Image[18]).stats[6]);
		// Track 4 is levelTable[2] for version 2.
		MusicTest.playing(4);
	}
}
