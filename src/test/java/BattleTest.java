/*
 * Drives battles through Phone against the shipped data: toBattle, or walking into map 1's group,
 * starts one, and key presses and waits check the command ring, target choice, damage, defeat and
 * flight. Canvas fields are read by name through Phone.get and getInt. Phone.unit(side, index)
 * gives side 0 the friends, side 1 the enemies and side 2 the map's units.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Job 7 against map 0's enemy group of two monsters (attack 8, defence 3, 16 HP). */
public class BattleTest {
	@Test
	public void touchingTheEnemyGroupStartsABattleThatIsWonWithExperienceGoldAndDrops() {
		Phone.toBattle();
		// unitCounts is indexed by side: two monsters on side 1, and on side 2 map 0's four units
		// plus the villager the new-game script creates.
		int[] counts = (int[]) Phone.get(Phone.canvas, "unitCounts");
		assertEquals(2, counts[1]);
		assertEquals(5, counts[2]);
		// Tallies the monsters' drops by item id; stats[11] below zero means that monster drops
		// nothing.
		int[] drops = new int[5];
		for (int i = 0; i < 2; ++i) {
			assertEquals(16, Phone.unit(1, i).stats[3]);
			if (Phone.unit(1, i).stats[11] >= 0) {
				++drops[Phone.unit(1, i).stats[11]];
			}
		}
		// Each expected count is the stock before the battle plus the drops, so the win must pay
		// every drop into the inventory.
		int potions = Phone.count(0) + drops[0];
		int books = Phone.count(1) + drops[1];

		Phone.fightToTheEnd();
		// 0x1000 is the field mode; the group's unit leaves side 2, taking it from 5 to 4.
		assertEquals(0x1000, Phone.mode());
		assertEquals(4, counts[2]);
		// the group's image is let go with the group
		assertNull(((Image[]) Phone.get(Phone.canvas, "battleImages"))[4]);
		// The new-game script starts the party with 100 gold, so this win pays 4.
		assertEquals(104, Phone.getInt("money"));
		for (int i = 0; i < 2; ++i) {
			// The new-game script set stats 12 and 13 to 13 and 1 for both friends; the win must
			// leave them at 0 and 2.
			assertEquals(2, Phone.unit(0, i).stats[13]);
			assertEquals(0, Phone.unit(0, i).stats[12]);
		}
		assertEquals(potions, Phone.count(0));
		assertEquals(books, Phone.count(1));
	}

	@Test
	public void theCommandRingAndTheTargetChoiceSkipTheDead() {
		Phone.newGame();
		Phone.hold('1', "map 1", () -> Phone.canvas.mapId == 1 && Phone.canvas.ioBusy);
		Phone.hold('1', "the standing group", () -> Phone.mode() == 0x2000);
		Phone.waitFor("the command menu", Phone::commandMenu);
		// From index 0, left, down, right and up step the ring to 1, 2, 3 and back to 0.
		int[] arrows = { Phone.LEFT, Phone.DOWN, Phone.RIGHT, Phone.UP };
		for (int i = 0; i < 4; ++i) {
			int index = (i + 1) % 4;
			Phone.hold(arrows[i], "the ring " + index, () -> Phone.getInt("menuIndex") == index);
		}
		// Up picks command 0, and the mode's low byte becomes 1 (target choice), starting at
		// target 0.
		Phone.command(Phone.UP, 0);
		assertEquals(1, Phone.mode() & 0xff);
		assertEquals(0, Phone.getInt("selectedTarget"));
		// Left counts up and right counts down, wrapping over the three monsters: 0 to 1, back to
		// 0, then round to 2.
		target(Phone.LEFT, 1);
		target(Phone.RIGHT, 0);
		target(Phone.RIGHT, 2);
		// With target 0 dead (condition 256), the choice passes over it: left from 2 lands on 1
		// and right from 1 lands on 2.
		Phone.unit(1, 0).condition = 256;
		target(Phone.LEFT, 1);
		target(Phone.RIGHT, 2);
		Phone.hold(Phone.SOFT2, "the ring", () -> (Phone.mode() & 0xff) == 0);
	}

	static void target(int arrow, int index) {
		Phone.hold(arrow, "target " + index, () -> Phone.getInt("selectedTarget") == index);
	}

	@Test
	public void attacksAndSpellsDealTheirDamageAndShortMpIsRefused() {
		Phone.toBattle();
		Actor hero = Phone.player();
		Actor first = Phone.unit(1, 0);
		Phone.attack();
		Phone.waitFor("the second friend", () -> Phone.getInt("selectedPlayer") == 1);
		int hp = first.stats[2];
		assertTrue("attack damage " + (16 - hp), 16 - hp >= 9 && 16 - hp <= 11);

		// The second friend casts the spell that hits all: power 10 from attack 9, defence 3.
		Actor second = Phone.player();
		// Left on the ring opens command 1, the spell list; spell 1 costs 8 MP, so the partner's
		// 42 falls to 34.
		Phone.command(Phone.LEFT, 1);
		Phone.pick(1);
		Phone.confirmTarget();
		Phone.waitFor("the spell", () -> (Phone.mode() & 0xff) != 2);
		assertEquals(42 - 8, second.stats[4]);
		int hit = hp - first.stats[2];
		// The first monster may already be dead after the attack and the spell, so its spell
		// damage is only checked while it lives.
		assertTrue("spell damage " + hit, first.condition == 256 || (hit >= 6 && hit <= 8));
		assertTrue(Phone.unit(1, 1).stats[2] < 16);

		// The enemies' turn: each attacks the first living friend.
		Phone.waitFor("the friends' turn", Phone::commandMenu);
		// The new-game script set the hero's HP to 20, so any enemy hit lowers it, while the
		// partner stays at 40.
		assertTrue(hero.stats[2] < 20);
		assertEquals(40, second.stats[2]);

		// With no MP, spell 0 (cost 5) is refused, and the turn stays with the hero.
		hero.stats[4] = 0;
		Phone.command(Phone.LEFT, 1);
		Phone.pick(0);
		Phone.confirmTarget();
		Phone.message("魔法值不够");
		Phone.waitFor("the ring", Phone::commandMenu);
		assertEquals(0, Phone.getInt("selectedPlayer"));
	}

	@Test
	public void losingAMapBattleWithRetryOnReturnsToTheTitle() {
		Phone.toBattle();
		Phone.loseTheRound();
		Phone.message("战斗失败");
		Phone.waitFor("the title", () -> Phone.helper.menuState == 4);
		assertEquals(0, ((int[]) Phone.get(Phone.canvas, "unitCounts"))[0]);
	}

	@Test
	public void fleeingEndsAMapBattleAndTheLeavePromptGoesBackToIt() {
		Phone.toBattle();
		// The leave prompt's choice 0 goes back to the ring; ring command 2 (down) followed by
		// choice 1 leaves the battle.
		Phone.leavePrompt();
		Phone.choose(0);
		Phone.waitFor("the ring", Phone::commandMenu);
		Phone.command(Phone.DOWN, 2);
		Phone.choose(1);
		Phone.waitFor("the field", () -> Phone.mode() == 0x1000);
		// Fleeing also takes the group off side 2 but pays nothing, so the money stays at the
		// starting 100.
		assertEquals(4, ((int[]) Phone.get(Phone.canvas, "unitCounts"))[2]);
		assertEquals(100, Phone.getInt("money"));
	}
}
