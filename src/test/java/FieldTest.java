/*
 * Plays a fresh game's free roam through Phone's key presses and waits, with each test starting
 * from newGame. Tiles are (a, b) as DataBuilder names them: key 7 raises a, key 9 raises b, and
 * keys 3 and 1 lower a and b. Phone.at and tilePos, whose x is S plus a, check where the player
 * stands.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Jobs 3 to 5 on map 0 and map 1 of the shipped data, from a new game's free play. */
public class FieldTest {
	static final int KEY1 = '1', KEY3 = '3', KEY7 = '7', KEY9 = '9';

	@Before
	public void newGame() {
		Phone.newGame();
	}

	@Test
	public void newGameReachesFreePlayOnMap0WithTheParty() {
		// The new-game script loads map 0, creates both friends at (2, 13) and sets the gold to
		// 100.
		assertEquals(0, Phone.canvas.mapId);
		assertEquals(2, ((int[]) Phone.get(Phone.canvas, "unitCounts"))[0]);
		assertEquals("阿青", Phone.unit(0, 0).name);
		assertEquals("小月", Phone.unit(0, 1).name);
		assertTrue(Phone.at(2, 13));
		assertEquals(100, Phone.getInt("money"));
	}

	@Test
	public void walkingMovesThePlayerAndTheCameraAndABlockedCellRefusesTheStep() {
		Actor player = Phone.player();
		int[] pixel = player.pixelPos.clone();
		// Key 3 steps toward the rock at (1, 13), a blocked cell, so twenty frames leave both the
		// tile and the pixel position unchanged.
		Phone.frames(KEY3, 20);
		assertTrue(Phone.at(2, 13));
		assertEquals(pixel[0], player.pixelPos[0]);
		assertEquals(pixel[1], player.pixelPos[1]);

		Phone.walk(KEY7, 3, 13);
		assertNotEquals(pixel[0], player.pixelPos[0]);
		// The camera catches up over several frames until cameraX is 86 pixels left of the player.
		Phone.waitFor("the camera", () -> Phone.getInt("cameraX") == player.pixelPos[0] - 86);
	}

	@Test
	public void aShortTapWalksAtMostTwoTiles() {
		// The game loop keeps a phone's pace: bounded from above, so a slow machine never fails it.
		long end = System.currentTimeMillis() + 100;
		// Holds key 7 for about 100 ms; settle lets any step finish, and a may rise from 2 to at
		// most 4.
		Phone.hold(KEY7, "the end of the tap", () -> System.currentTimeMillis() >= end);
		Phone.settle();
		assertEquals(13, Phone.player().tilePos[1]);
		assertTrue(Phone.player().tilePos[0] <= Phone.S + 4);
	}

	@Test
	public void exitsLeadToMap1AndBack() {
		// The player lands one tile past the arrival exit and may take a step before the key is up.
		Phone.hold(KEY1, "map 1", () -> Phone.canvas.mapId == 1 && Phone.canvas.ioBusy);
		// Map 1's arrival exit is at (2, 20), so the player lands at b 19, or 18 after one more
		// step; the delta of 1 admits both.
		assertEquals(Phone.S + 2, Phone.player().tilePos[0]);
		assertEquals(18.5, Phone.player().tilePos[1], 1);
		// Key 9 walks back out to map 0, whose exit is at (2, 10), so the player lands at b 11 or
		// 12.
		Phone.hold(KEY9, "map 0", () -> Phone.canvas.mapId == 0 && Phone.canvas.ioBusy);
		assertEquals(Phone.S + 2, Phone.player().tilePos[0]);
		assertEquals(11.5, Phone.player().tilePos[1], 1);
	}

	@Test
	public void theTalkerSpeaksPageByPage() {
		// The old woman stands at (2, 16), so from (2, 15) the star key talks to her.
		Phone.walk(KEY9, 2, 15);
		Phone.hold(Phone.STAR, "the talk", () -> Phone.helper.menuState == 2);
		String first = Phone.message("阿婆");
		Phone.waitFor("the next page", () -> Phone.helper.menuState == 2);
		String next = Phone.helper.message;
		// The next page is a shorter tail of the first page's text; the loop then reads out every
		// page that remains.
		assertTrue(first.endsWith(next) && next.length() < first.length());
		while (Phone.nextMessage()) {
			Phone.message("");
		}
	}

	@Test
	public void theShopBuysRefusesWhenMoneyIsShortAndSellsAtHalfPrice() {
		Phone.walk(KEY7, 4, 13);
		Phone.walk(KEY9, 4, 15);
		Phone.hold(Phone.STAR, "the shop", () -> Phone.helper.menuState == 1);
		// Buying row 0, item 0 at price 10, takes 100 to 90 and raises the script's two of that
		// item to three; row 2, item 4 at 150, is then refused.
		Phone.choose(0);
		Phone.pick(0);
		Phone.message("获得物品 止血草");
		Phone.waitFor("the purchase", () -> Phone.getInt("money") == 90 && Phone.count(0) == 3);
		Phone.pick(2);
		Phone.message("对不起，钱不够！");
		assertEquals(90, Phone.getInt("money"));
		assertEquals(1, Phone.count(4));
		Phone.leaveItemList();

		Phone.settle();
		Phone.hold(Phone.STAR, "the shop", () -> Phone.helper.menuState == 1);
		// Selling row 2, item 2 at price 60, pays half its price: 90 + 30 = 120.
		Phone.choose(1);
		Phone.pick(2);
		Phone.waitFor("the sale", () -> Phone.getInt("money") == 120 && Phone.count(2) == 0);
		Phone.leaveItemList();
		Phone.settle();
	}

	@Test
	public void anItemNextToThePlayerIsPickedUp() {
		// Map 0's item 0 lies at (5, 13), beside (4, 13); picking it up raises item 0 to three and
		// leaves the map with no items.
		Phone.walk(KEY7, 4, 13);
		Phone.hold(Phone.STAR, "the find", () -> Phone.helper.menuState == 2);
		Phone.message("找到物品:止血草");
		Phone.waitFor("the item in the inventory", () -> Phone.count(0) == 3);
		assertEquals(0, Phone.getInt("itemCount"));
	}
}
