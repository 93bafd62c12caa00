/*
 * Drives battles through the running game's keypad and checks how they end and what they change:
 * experience and levels, money, HP and MP. The battle states waited for are 1 the menu, 2 a blow,
 * 3 the enemy's turn, 4 the skill list and 6 the result.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class BattleTest extends GameHarness {
	BattleScreen battle;

	@Before
	public void freshGame() {
		newGame();
		battle = GameCanvas.battleView;
	}

	/** Starts a battle the way the map's encounters and the quests do, and waits for its menu. */
	void fight(int enemy, boolean fromMap, int mode) {
		battle.start(new byte[] { (byte) enemy }, fromMap, (byte) mode);
		waitFor("the battle menu", () -> GameCanvas.gameState == 3 && BattleScreen.state == 1);
		// Puts the menu cursor back on its first entry, attack; the loop ends only once RIGHT
		// brings the cursor round to 0.
		while (battle.menuIndex != 0) {
			press(RIGHT);
		}
	}

	void attackUntilTheEnd() {
		while (BattleScreen.state != 6) {
			waitFor("a turn", () -> BattleScreen.state == 1 || BattleScreen.state == 6);
			// Only the menu takes FIRE, so between turns the loop just waits again, each time for
			// up to the harness's 20 seconds.
			if (BattleScreen.state == 1) {
				press(FIRE);
			}
		}
	}

	@Test
	public void attacksWinExperienceAndMoney() {
		fight(0, true, 0);
		attackUntilTheEnd();
		assertEquals("won", 1, battle.outcome);
		press(FIRE);
		waitFor("the map", () -> GameCanvas.gameState == 0);
		assertEquals(20, BattleScreen.expGained);
		assertEquals(1, BattleScreen.stage);
		// The money won is only range-checked, from 0 to 19.
		assertTrue(GameCanvas.money >= 0 && GameCanvas.money < 20);
		assertEquals(13, GameCanvas.playerX);
	}

	@Test
	public void theTransitionLoadsEveryImageHoweverOftenTheScreenIsPainted() {
		// With both images dropped, the loop below repaints as fast as it can during the
		// transition, so the images must be loaded however many paints come first.
		BattleScreen.hitIcon = null;
		BattleScreen.menuIcons = null;
		battle.start(new byte[] { 0 }, true, (byte) 0);
		long end = System.currentTimeMillis() + 20000;
		while (GameCanvas.gameState != 3 && System.currentTimeMillis() < end) {
			canvas.repaint();
			canvas.serviceRepaints();
		}
		waitFor("the battle menu", () -> BattleScreen.state == 1);
		assertNotNull(BattleScreen.hitIcon);
		assertNotNull(BattleScreen.menuIcons);
	}

	@Test
	public void aLostBattleShowsGameOverThenTheTitle() {
		// After a single FIRE against enemy 4, not from the map and in mode 1, the player has
		// lost; FIRE on the result shows the game-over picture, screenState 8, and one more FIRE
		// shows the title's main menu.
		fight(4, false, 1);
		press(FIRE);
		waitFor("the result", () -> BattleScreen.state == 6);
		assertEquals("lost", 2, battle.outcome);
		press(FIRE);
		waitFor("the game-over picture", () -> GameCanvas.gameState == 1 && TitleScreen.screenState == 8);
		press(FIRE);
		assertEquals(0, TitleScreen.screenState);
		assertFalse(TitleScreen.inSubMenu);
	}

	@Test
	public void aBlowBelowTheDefenceTakesNothing() {
		fight(0, true, 0);
		// Defence 99 stands above the enemy's blow here, so HP stays at its starting 40.
		battle.stats[6] = 99;
		press(FIRE);
		waitFor("the enemy's turn", () -> BattleScreen.state == 3);
		waitFor("the next turn", () -> BattleScreen.state == 1);
		assertEquals(40, battle.stats[0]);
	}

	@Test
	public void experienceCarriesOverSeveralLevels() {
		fight(0, true, 0);
		BattleScreen.expGained = 120;
		// Attack 999 ends the fight in one blow, and the 140 experience then pays for two levels,
		// taking the stage from 1 to 3.
		battle.stats[4] = 999;
		attackUntilTheEnd();
		assertEquals("120 + 20 - 50 - 80", 10, BattleScreen.expGained);
		assertEquals(3, BattleScreen.stage);
		assertEquals(80, battle.stats[2]);
		assertEquals("healed on the level-up", 80, battle.stats[0]);
	}

	@Test
	public void aSkillIsRefusedWithoutMp() {
		fight(0, true, 0);
		press(RIGHT);
		press(FIRE);
		assertEquals("the skill list", 4, BattleScreen.state);
		// With 10 MP the skill is refused and the list stays open; with 40 MP it is cast and 25 is
		// spent, leaving 15.
		battle.stats[1] = 10;
		press(FIRE);
		assertEquals(4, BattleScreen.state);
		assertEquals(10, battle.stats[1]);
		battle.stats[1] = 40;
		press(FIRE);
		assertEquals(2, BattleScreen.state);
		waitFor("the blow", () -> BattleScreen.state != 2);
		assertEquals(15, battle.stats[1]);
	}

	@Test
	public void aShadowCloneCastAfterAHitTakesTheNextBlow() {
		GameCanvas.playerState.skills[5] = 1;
		fight(0, true, 0);
		// Defence 0 makes sure the enemy's first blow lands before the clone is tried.
		battle.stats[6] = 0;
		press(FIRE);
		waitFor("the enemy's turn", () -> BattleScreen.state == 3);
		waitFor("the next turn", () -> BattleScreen.state == 1);
		assertTrue("the enemy hit", battle.stats[0] < 40);
		battle.stats[0] = 40;
		battle.stats[1] = 50;
		press(RIGHT);
		press(FIRE);
		// Three RIGHT presses carry the skill cursor from the first entry to the fourth.
		for (int i = 0; i < 3; i++) {
			press(RIGHT);
		}
		press(FIRE);
		assertEquals("30 HP paid for the clone", 10, battle.stats[0]);
		waitFor("the enemy's turn", () -> BattleScreen.state == 3);
		waitFor("the next turn", () -> BattleScreen.state == 1);
		assertEquals("the clone took the blow", 10, battle.stats[0]);
	}
}
