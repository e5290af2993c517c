/*
 * Plays the field menu through Phone's key helpers: each test starts a fresh game, opens the menu
 * with the left soft key, walks its rows and then checks the game through reflected GameCanvas
 * fields and Actor stats. The rows used here are 0 for the status pages, 1 for spells, 2 for
 * items, 3 for the system menu and 4 to close it. Each press first waits on a state change,
 * because a key sent while a dialog is between frames is lost.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** Jobs 8 to 10: the field menu, the leave prompt, and save and load. */
public class MenuTest {
	@Before
	public void newGame() {
		Phone.newGame();
	}

	/**
	 * Copies the image row by row into one int per pixel, with the scan length equal to the width,
	 * so that two images compare with Arrays.equals.
	 */
	static int[] pixels(Image image) {
		int[] rgb = new int[image.getWidth() * image.getHeight()];
		image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		return rgb;
	}

	static void fieldMenu(int row) {
		// Holds the key until menuState is 1, because the field reads a held key each frame, and
		// then confirms the row.
		Phone.hold(Phone.SOFT1, "the field menu", () -> Phone.helper.menuState == 1);
		Phone.choose(row);
	}

	/** Items, then use (0) or equip (1), an inventory row and the first friend. */
	static void item(int useOrEquip, int row) {
		Phone.choose(useOrEquip);
		Phone.pick(row);
		Phone.choose(0);
	}

	@Test
	public void statusAndEquipmentPagesSwitchAndCycleTheParty() {
		fieldMenu(0);
		Phone.page("the status page", () -> Phone.getInt("dialogMode") == 1);
		Phone.press(Phone.RIGHT);
		Phone.page("the equipment page", () -> Phone.getInt("dialogMode") == 2);
		Phone.press(Phone.DOWN);
		// DOWN changes the friend shown, so the page closes and opens again and must be waited for
		// before LEFT is pressed.
		Phone.waitFor("the next friend", () -> Phone.getInt("selectedPlayer") == 1);
		Phone.page("the next friend's page", () -> Phone.getInt("dialogMode") == 2);
		Phone.press(Phone.LEFT);
		Phone.page("the status page", () -> Phone.getInt("dialogMode") == 1);
		Phone.press(Phone.SOFT2);
		Phone.waitFor("the field menu", () -> Phone.helper.menuState == 1);
		assertEquals(0, Phone.getInt("selectedPlayer"));

		// The pages draw a friend's ghost as frame 0 of animation 1, as a unit facing 1 stands.
		Actor unit = new Actor(Phone.helper, 0, 0, 0, 0, 1, 0, "", new Image[18]);
		Image ghost = Image.createImage(40, 60), standing = Image.createImage(40, 60);
		unit.drawGhost(ghost.getGraphics(), 20, 50);
		unit.pixelPos = new int[] { 20, 50 };
		unit.draw(standing.getGraphics(), 2, 16);
		// The blank check keeps the equality below from passing on two empty images.
		assertFalse(Arrays.equals(pixels(ghost), pixels(Image.createImage(40, 60))));
		assertArrayEquals(pixels(standing), pixels(ghost));

		// Row 1 and then friend 1 open that friend's spell list; with spellCount at 0, the same
		// path shows a message instead.
		Phone.choose(1);
		Phone.choose(1);
		Phone.page("the spell list", () -> Phone.getInt("dialogMode") == 3);
		Phone.press(Phone.SOFT2);
		Phone.unit(0, 1).spellCount = 0;
		Phone.choose(1);
		Phone.choose(1);
		Phone.message("小月未学任何仙术");
		Phone.choose(4);
		Phone.settle();
	}

	@Test
	public void itemsAreUsedAndEquippedAndTheOldPieceReturns() {
		Actor hero = Phone.unit(0, 0);
		fieldMenu(2);
		item(0, 0);
		Phone.message("体力增加20 魔法增加10");
		// The potion raises stats[2] by 20 to 40 and leaves one of item 0.
		Phone.waitFor("the potion", () -> hero.stats[2] == 40 && Phone.count(0) == 1);
		assertEquals(30, hero.stats[4]);
		Phone.pick(1);
		Phone.choose(0);
		Phone.waitFor("the book", () -> hero.stats[6] == 14 && hero.stats[8] == 13);
		Phone.pick(2);
		Phone.choose(0);
		Phone.message("该物品不能使用");
		Phone.leaveItemList();

		// inventory now: potion, wooden sword, token, iron sword
		Phone.choose(2);
		item(1, 1);
		Phone.message("装备成功");
		// stats[16] holds the equipped item: 2 after the first equip, then 4, when item 2 comes
		// back to the inventory and item 4 leaves it.
		Phone.waitFor("the sword", () -> hero.stats[16] == 2 && Phone.count(2) == 0);
		Phone.pick(2);
		Phone.choose(0);
		Phone.message("装备成功");
		Phone.waitFor("the old sword back", () -> hero.stats[16] == 4 && Phone.count(2) == 1);
		assertEquals(0, Phone.count(4));
		// Kind 3 adds 9 for item 4 to stats[6], which the book raised to 14.
		assertEquals(14 + 9, Phone.canvas.calcDamage(3, hero, null, 0));
		Phone.pick(0);
		Phone.choose(0);
		Phone.message("该物品不能装备");
		Phone.leaveItemList();

		// With no inventory rows, the items entry shows a message instead of the list.
		Phone.set("inventoryCount", 0);
		Phone.choose(2);
		Phone.choose(0);
		Phone.message("现在还没有物品");
		Phone.choose(4);
	}

	@Test
	public void theLeavePromptGoesBackToTheGameOrToTheTitle() {
		Phone.leavePrompt();
		Phone.choose(0);
		Phone.settle();
		Phone.leavePrompt();
		Phone.choose(1);
		Phone.waitFor("the title", () -> Phone.helper.menuState == 4);
	}

	@Test
	public void aSaveLoadsBackTheWholeState() {
		// Key '7' steps the hero to (3, 13) before the save, so a later load can be told apart by
		// position.
		Phone.hold('7', "a step", () -> Phone.at(3, 13));
		fieldMenu(3);
		Phone.choose(0);
		Phone.message("存储成功!");
		Phone.choose(4);

		Phone.hold('7', "more steps", () -> Phone.at(5, 13));
		fieldMenu(2);
		item(0, 0);
		Phone.message("体力增加");
		Phone.leaveItemList();
		// Row 3 and then row 1 load the save; every change made since it, the two steps and the
		// potion, must be undone.
		Phone.choose(3);
		Phone.choose(1);
		Phone.settle();
		assertTrue(Phone.at(3, 13));
		assertEquals(20, Phone.unit(0, 0).stats[2]);
		assertEquals(2, Phone.count(0));
		assertEquals(100, Phone.getInt("money"));
		assertEquals("小月", Phone.unit(0, 1).name);
		assertEquals(1, Phone.unit(0, 1).stats[1]);
		assertEquals(2, Phone.unit(0, 1).spellCount);
		assertEquals(1, Phone.getInt("itemCount"));

		// A new game from the system menu starts over; the save still loads from the title.
		fieldMenu(3);
		Phone.choose(2);
		Phone.message("阿青");
		Phone.settle();
		Phone.leavePrompt();
		Phone.choose(1);
		Phone.choose(1);
		Phone.settle();
		assertTrue(Phone.at(3, 13));
	}
}
