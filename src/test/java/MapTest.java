/*
 * Walks the player over the maps with held and pressed keys and checks the map side of the game:
 * blocking figures and map edges, the first dialogue and its quest flags, buying and selling, the
 * slot menu's pages and travel, pause, saving and continuing, and the spacing of map cells. Each
 * test begins from a new game in the inn at (13,8).
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class MapTest extends GameHarness {
	@Before
	public void freshGame() {
		newGame();
	}

	@Test
	public void newGameOpensTheInnWithTheStartingItems() {
		assertEquals(0, GameCanvas.stage);
		assertEquals(13, GameCanvas.playerX);
		assertEquals(8, GameCanvas.playerY);
		int[] counts = GameCanvas.playerState.itemCounts;
		assertEquals("two 七叶莲", 2, counts[20]);
		assertEquals("a 银戒指", 1, counts[0]);
		assertEquals(3, java.util.Arrays.stream(counts).sum());
		assertEquals(0, GameCanvas.money);
	}

	@Test
	public void walkingStopsAtAnObjectAndTheEdgeLeadsThroughTheLoadingScreen() {
		walkTo(LEFT, 12, 8);
		walkTo(DOWN, 12, 13);
		walkTo(LEFT, 9, 13);
		// Holding LEFT for 600 ms would carry the player further if nothing stood in the way; the
		// figure keeps x at 9.
		canvas.keyPressed(LEFT);
		pause(600);
		canvas.keyReleased(LEFT);
		assertEquals("包打听 at (8,13) blocks the way", 9, GameCanvas.playerX);

		// A second new game puts the player back at the inn's start, where RIGHT leads off the
		// map.
		newGame();
		canvas.keyPressed(RIGHT);
		waitFor("the loading screen", () -> GameCanvas.gameState == 5);
		assertTrue(GameCanvas.stageChange);
		canvas.keyReleased(RIGHT);
		waitFor("大王村", () -> GameCanvas.gameState == 0 && GameCanvas.stage == 1);
		assertEquals(4, GameCanvas.playerX);
		assertEquals(9, GameCanvas.playerY);
	}

	@Test
	public void theTwoTalkersTellTheFirstDialogueAndSetTheFirstHint() {
		walkTo(LEFT, 9, 8);
		talkTo(LEFT);
		// The text shown is the script's first line less its first two characters.
		assertEquals(GameData.dialogueScripts[0][0].substring(2), String.join("", canvas.prompt));
		// DOWN moves the dialogue on; the limit of 20 presses keeps a stuck dialogue from holding
		// the loop.
		for (int i = 0; i < 20 && GameCanvas.inTalk; i++) {
			press(DOWN);
		}
		waitFor("the quest to end", () -> !GameCanvas.inEvent);
		assertEquals(0, ItemMenu.hintIndex);
		assertTrue("the hint blinks", GameCanvas.missionBlink);
		// Quests take four bytes each, so index 2 is quest 1's done flag and index 5 = (2 - 1) * 4
		// + 1 is quest 2's enabled flag.
		assertEquals("quest 1 done", 1, QuestManager.quests[2]);
		assertEquals("quest 2 enabled", 1, QuestManager.quests[5]);
	}

	@Test
	public void theSellerSellsAndTheBuyerBuys() {
		GameCanvas.money = 100;
		press(RIGHT);
		waitFor("大王村", () -> GameCanvas.gameState == 0 && GameCanvas.stage == 1);
		walkTo(UP, 4, 4);
		walkTo(RIGHT, 6, 4);
		talkTo(RIGHT);
		// FIRE answers the seller's dialogue and opens the shop, gameState 4, which lists the
		// first id of each category.
		press(FIRE);
		waitFor("the shop", () -> GameCanvas.gameState == 4);
		assertArrayEquals(GameData.categoryStartIndexes, ItemMenu.listIds);
		// Buying item 0 costs the full 100.
		press(SOFT_LEFT);
		assertEquals(2, GameCanvas.playerState.itemCounts[0]);
		assertEquals(0, GameCanvas.money);
		press(SOFT_RIGHT);
		waitFor("the map", () -> GameCanvas.gameState == 0 && !GameCanvas.inEvent);

		walkTo(DOWN, 6, 13);
		walkTo(RIGHT, 10, 13);
		talkTo(RIGHT);
		press(FIRE);
		waitFor("the sell list", () -> GameCanvas.gameState == 6);
		assertArrayEquals(new int[] { 0, 20 }, ItemMenu.listIds);
		// The sell list, gameState 6, holds only what the player carries, and selling pays half
		// the price, 50.
		press(SOFT_LEFT);
		assertEquals(1, GameCanvas.playerState.itemCounts[0]);
		assertEquals("half of 100", 50, GameCanvas.money);
		press(SOFT_RIGHT);
		waitFor("the map", () -> GameCanvas.gameState == 0 && !GameCanvas.inEvent);
	}

	@Test
	public void theSlotMenuOpensItsPagesAndTheMapTravels() {
		press(SOFT_LEFT);
		assertEquals(9, TitleScreen.screenState);
		assertEquals(1, GameCanvas.gameState);
		int[] pages = new int[6];
		for (int slot = 1; slot <= 4; slot++) {
			choose(slot);
			assertEquals(2, GameCanvas.gameState);
			// Slots 1 to 4 open pages 0 to 3 in turn; slot 5 records no page, so its entry in
			// pages stays 0.
			pages[slot] = GameCanvas.playerState.page;
			if (slot == 2) {
				assertTrue(((String) canvas.prompt.elementAt(0)).startsWith("生命：40 / 40"));
			}
			if (slot == 3) {
				assertArrayEquals("the skills known", new int[] { 0, 1, 2 }, ItemMenu.listIds);
			}
			if (slot == 4) {
				assertArrayEquals("the items held", new int[] { 0, 20 }, ItemMenu.listIds);
			}
			press(SOFT_RIGHT);
			assertEquals(9, TitleScreen.screenState);
		}
		choose(5);
		assertEquals(GameData.questHints[0], String.join("", canvas.prompt));
		// Slot 5 shows the current quest hint, and leaving it goes straight back to the map, not
		// to the slot menu.
		press(SOFT_RIGHT);
		assertEquals("page 4 goes back to the map", 0, GameCanvas.gameState);
		assertArrayEquals(new int[] { 0, 0, 1, 2, 3, 0 }, pages);

		// With the extra slot unlocked, a seventh entry, 6, opens the travel list, screenState 7.
		TitleScreen.extraSlotUnlocked = true;
		press(SOFT_LEFT);
		choose(6);
		assertEquals(7, TitleScreen.screenState);
		choose(2);
		waitFor("南疆路1", () -> GameCanvas.gameState == 0 && GameCanvas.stage == 4);
		assertEquals(4, GameCanvas.playerX);
		assertEquals(9, GameCanvas.playerY);
	}

	@Test
	public void pauseAndTheInGameMenuReturnToTheMap() {
		press(SOFT_RIGHT);
		assertEquals(1, GameCanvas.gameState);
		assertEquals(6, TitleScreen.screenState);
		press(SOFT_RIGHT);
		assertEquals(0, GameCanvas.gameState);
		press(SOFT_LEFT);
		choose(0);
		assertEquals(0, TitleScreen.screenState);
		assertTrue(TitleScreen.inSubMenu);
		choose(0);
		assertEquals(0, GameCanvas.gameState);
	}

	@Test
	public void aSavedGameContinuesFromTheTitle() {
		walkTo(LEFT, 11, 8);
		press(SOFT_LEFT);
		choose(0);
		choose(1);
		assertEquals("saved", 5, TitleScreen.screenState);
		press(FIRE);
		choose(4);
		assertEquals(0, TitleScreen.screenState);
		assertFalse(TitleScreen.inSubMenu);
		GameCanvas.playerState.itemCounts[20] = 0;
		choose(1);
		waitFor("the saved game", () -> GameCanvas.gameState == 0);
		assertEquals(0, GameCanvas.stage);
		assertEquals(11, GameCanvas.playerX);
		assertEquals(8, GameCanvas.playerY);
		assertEquals(2, GameCanvas.playerState.itemCounts[20]);
	}

	@Test
	public void aContinuedGameKeepsTheFiguresThatQuestsRemoved() {
		QuestManager.quests[5] = 1; // quest 2 enabled, as the first dialogue leaves it
		press(RIGHT);
		waitFor("大王村", () -> GameCanvas.gameState == 0 && GameCanvas.stage == 1);
		walkTo(UP, 4, 0);
		walkTo(RIGHT, 10, 0);
		press(UP);
		waitFor("鬼王宗", () -> GameCanvas.gameState == 0 && GameCanvas.stage == 2);
		walkTo(LEFT, 6, 4);
		walkTo(UP, 6, 3);
		talkTo(UP);
		while (GameCanvas.inTalk) {
			press(FIRE);
		}
		waitFor("the battle menu", () -> GameCanvas.gameState == 3 && BattleScreen.state == 1);
		// Attack 999 ends the quest's battle in one blow.
		GameCanvas.battleView.stats[4] = 999;
		press(FIRE);
		waitFor("the result", () -> BattleScreen.state == 6);
		press(FIRE);
		waitFor("quest 2 done", () -> GameCanvas.gameState == 0 && !GameCanvas.inEvent);
		// The won quest clears the figure from the item layer at [6][2]; saving and reloading must
		// keep that cell empty.
		assertEquals("guard 12 left", 0, BoardView.itemLayer[6][2]);
		press(SOFT_LEFT);
		choose(0);
		choose(1);
		press(FIRE);
		choose(4);
		choose(1);
		waitFor("the saved game", () -> GameCanvas.gameState == 0);
		assertEquals(2, GameCanvas.stage);
		assertEquals("guard 12 stays gone", 0, BoardView.itemLayer[6][2]);
		// The walk to the left edge and the press beyond it lead on to stage 3.
		walkTo(DOWN, 6, 4);
		walkTo(LEFT, 0, 4);
		press(LEFT);
		waitFor("鬼力房间", () -> GameCanvas.gameState == 0 && GameCanvas.stage == 3);
	}

	@Test
	public void mapCellsOfARowStandSideBySide() {
		BoardView view = GameCanvas.mapView;
		for (int row = 0; row < 2; row++) {
			for (int cell = 0; cell < 8; cell++) {
				// Cells in a row are 32 pixels apart, and row 1 starts 16 pixels to the right of
				// row 0.
				assertEquals(32, view.screenX(row, cell + 1) - view.screenX(row, cell));
			}
		}
		assertEquals("odd rows sit half a cell over", 16, view.screenX(1, 0) - view.screenX(0, 0));
	}
}
