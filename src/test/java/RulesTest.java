/*
 * Checks the game's rules by calling its quest, shop, item, text and save code directly or through
 * a few key presses: when quests match, what they charge and give, prices and the 999 cap,
 * equipping, text wrapping and paging, and the save record. Quest state is read straight from
 * QuestManager.quests, four bytes per quest.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class RulesTest extends GameHarness {
	ItemMenu items;

	@Before
	public void freshGame() {
		newGame();
		items = GameCanvas.playerState;
	}

	/**
	 * Byte 2 of a quest's four is its done flag; for quest 31 that is (31 - 1) * 4 + 2 = 122.
	 */
	static boolean done(int quest) {
		return QuestManager.quests[(quest - 1) * 4 + 2] == 1;
	}

	static void enable(int quest) {
		QuestManager.quests[(quest - 1) * 4 + 1] = 1;
	}

	/** Starts a quest as walking into its marker does, then closes each dialogue it opens. */
	static boolean walkInto(int stageId, int marker) {
		// False means no quest matched this stage and marker, so nothing was started.
		if (!GameCanvas.eventHandler.startQuest(stageId, marker, 1)) {
			return false;
		}
		while (GameCanvas.inEvent) {
			// Only a dialogue that is shown and taking keys gets FIRE; the 20 ms pause keeps the
			// loop from spinning while the event runs.
			if (GameCanvas.inTalk && GameCanvas.inputEnabled) {
				press(FIRE);
			}
			pause(20);
		}
		return true;
	}

	@Test
	public void questsMatchOnlyWhileEnabledAndNotDoneUnlessRepeatable() {
		assertFalse("quest 2 is not enabled yet", walkInto(3, 4));
		assertTrue(walkInto(1, 2));
		assertTrue(done(1));
		assertFalse("a done quest does not match again", walkInto(1, 2));
		assertEquals("quest 2 enabled by quest 1", 1, QuestManager.quests[(2 - 1) * 4 + 1]);

		assertTrue(visitTheBuyer());
		// The buyer's quest leaves no done flag, so the same marker matches again.
		assertFalse(done(17));
		assertTrue("the buyer is repeatable", visitTheBuyer());
	}

	static boolean visitTheBuyer() {
		if (!GameCanvas.eventHandler.startQuest(2, 5, 1)) {
			return false;
		}
		waitForTalk();
		press(FIRE);
		waitFor("the sell list", () -> GameCanvas.gameState == 6);
		press(SOFT_RIGHT);
		waitFor("the quest's end", () -> !GameCanvas.inEvent);
		return true;
	}

	@Test
	public void theInformerWantsTwoHundredAndTheWizardADew() {
		enable(31);
		// Quest 31 at stage 1, marker 1 refuses with no money and leaves the hint at 0; with 250
		// it takes 200, leaving 50, and moves the hint to 5.
		assertTrue(walkInto(1, 1));
		assertFalse("refused without the money", done(31));
		assertEquals(0, ItemMenu.hintIndex);
		GameCanvas.money = 250;
		assertTrue(walkInto(1, 1));
		assertTrue(done(31));
		assertEquals(50, GameCanvas.money);
		assertEquals(5, ItemMenu.hintIndex);

		enable(34);
		// Quest 34 needs item 27; once the item is held, the quest uses it up, moves the player to
		// stage 11 at (6,1) and sets hint 8.
		assertTrue(walkInto(8, 4));
		assertFalse("refused without 清晨之露", done(34));
		assertEquals(0, GameCanvas.stage);
		items.itemCounts[27] = 1;
		assertTrue(walkInto(8, 4));
		assertTrue(done(34));
		assertEquals("黑石洞", 11, GameCanvas.stage);
		assertEquals(0, items.itemCounts[27]);
		assertEquals(8, ItemMenu.hintIndex);
		assertEquals(6, GameCanvas.playerX);
		assertEquals(1, GameCanvas.playerY);
	}

	@Test
	public void theShopChargesThePriceTheBuyerPaysHalfAndCountsStopAt999() {
		// setState 4 opens the shop directly; item 0 costs 100, so 116 buys one and leaves 16, too
		// little for a second.
		canvas.setState((byte) 4);
		GameCanvas.money = 116;
		press(SOFT_LEFT);
		assertEquals(2, items.itemCounts[0]);
		assertEquals(16, GameCanvas.money);
		press(SOFT_LEFT);
		assertEquals("too little money", 2, items.itemCounts[0]);
		for (int i = 0; i < 8; i++) {
			press(DOWN);
		}
		assertEquals(20, ItemMenu.listIds[items.cursor]);
		items.itemCounts[20] = 999;
		press(SOFT_LEFT);
		assertEquals("no more than 999", 999, items.itemCounts[20]);
		assertEquals(16, GameCanvas.money);
		press(SOFT_RIGHT);

		items.itemCounts[20] = 1;
		// In the sell list of items 0 and 20, DOWN picks 20; selling the last one adds half its
		// price, 8, making 24, and removes it from the list.
		canvas.setState((byte) 6);
		press(DOWN);
		press(SOFT_LEFT);
		assertEquals("half of 16", 24, GameCanvas.money);
		assertArrayEquals("a sold-out item leaves the list", new int[] { 0 }, ItemMenu.listIds);
		// The cursor falls back onto item 0, whose sale adds 50 for 74.
		press(SOFT_LEFT);
		assertEquals("the cursor moved onto the entry left", 74, GameCanvas.money);
		press(SOFT_RIGHT);
	}

	@Test
	public void equippingSwapsPiecesAndRecalculatesTheStats() {
		int attack = GameCanvas.battleView.stats[4];
		items.itemCounts[1] = 1;
		press(SOFT_LEFT);
		choose(4);
		press(SOFT_LEFT);
		assertEquals(0, items.equipped[0]);
		assertEquals(0, items.itemCounts[0]);
		assertEquals(attack + 10, GameCanvas.battleView.stats[4]);
		assertEquals(1, ItemMenu.listIds[0]);
		// Equipping item 1 over item 0 puts item 0 back in the bag and raises the attack bonus
		// from 10 to 15.
		press(SOFT_LEFT);
		assertEquals("金戒指 in place of 银戒指", 1, items.equipped[0]);
		assertEquals(1, items.itemCounts[0]);
		assertEquals(0, items.itemCounts[1]);
		assertEquals(attack + 15, GameCanvas.battleView.stats[4]);
		items.itemCounts[20] = 1;
		// DOWN picks item 20, whose one use empties it; the next SOFT_LEFT acts on the entry the
		// cursor moved to.
		press(DOWN);
		press(SOFT_LEFT);
		press(SOFT_LEFT);
		assertEquals("the last entry used up, the cursor moved onto 银戒指", 0, items.equipped[0]);
		press(SOFT_RIGHT);
		choose(1);
		press(SOFT_LEFT);
		assertEquals(-1, items.equipped[0]);
		assertEquals(1, items.itemCounts[1]);
		assertEquals(attack, GameCanvas.battleView.stats[4]);
	}

	@Test
	public void textWrapsToTheWidthBreaksAtSlashNAndPagesByWholePages() {
		canvas.clearText();
		String text = "鬼王宗鬼王宗鬼王宗鬼王宗鬼王宗鬼王宗鬼王宗鬼王宗鬼王宗鬼王宗";
		// six characters a line at most, whatever widths the machine's font gives them
		int width = GameConstants.FONT_DEFAULT.stringWidth(text.substring(0, 6));
		// The "/n" ends the first line by itself; the rest is wrapped to the width and shown three
		// lines to a page.
		canvas.showText("大王村/n" + text + text, width, 3);
		assertEquals("大王村", canvas.prompt.elementAt(0));
		StringBuilder joined = new StringBuilder();
		for (int i = 1; i < canvas.prompt.size(); i++) {
			String line = (String) canvas.prompt.elementAt(i);
			assertTrue(GameConstants.FONT_DEFAULT.stringWidth(line) <= width);
			joined.append(line);
		}
		assertEquals(text + text, joined.toString());
		int lines = canvas.prompt.size();
		assertTrue(lines > 10);
		for (int i = 0; i < lines; i++) {
			canvas.scrollText(1);
		}
		// Scrolling stops at the start of a page: with 21 lines, for example, the last page starts
		// at (21 - 1) / 3 * 3 = 18.
		assertEquals("the last page starts on a whole page", (lines - 1) / 3 * 3, canvas.viewCanvasY);
		for (int i = 0; i < lines; i++) {
			canvas.scrollText(-1);
		}
		assertEquals(0, canvas.viewCanvasY);
		canvas.clearText();
		// Clearing the text and the talk flag keeps this dialogue from holding up later tests,
		// which share the one running game.
		GameCanvas.inTalk = false;
	}

	@Test
	public void theSaveRecordReadsBackFieldForField() {
		canvas.endMessage();
		BattleScreen battle = GameCanvas.battleView;
		GameCanvas.playerX = 5;
		GameCanvas.playerY = 6;
		GameCanvas.stage = 7;
		GameCanvas.money = 1234;
		BattleScreen.expGained = 77;
		BattleScreen.stage = 9;
		ItemMenu.hintIndex = 4;
		TitleScreen.soundOn = false;
		TitleScreen.extraSlotUnlocked = true;
		for (int i = 0; i < battle.stats.length; i++) {
			battle.stats[i] = 100 + i;
		}
		for (int i = 0; i < items.itemCounts.length; i++) {
			items.itemCounts[i] = i * 3;
		}
		items.equipped = new int[] { 2, 7, -1, 19 };
		items.skills = new int[] { 1, 1, 1, 1, 0, 1 };
		QuestManager.quests[QuestManager.quests.length - 1] = 9;
		byte[] quests = QuestManager.quests.clone();
		canvas.saveGame();

		GameCanvas.playerX = GameCanvas.playerY = GameCanvas.stage = GameCanvas.money = 0;
		BattleScreen.expGained = 0;
		BattleScreen.stage = 1;
		ItemMenu.hintIndex = 0;
		TitleScreen.soundOn = true;
		TitleScreen.extraSlotUnlocked = false;
		battle.stats = new int[7];
		items.itemCounts = new int[28];
		items.equipped = new int[4];
		items.skills = new int[6];
		QuestManager.quests = new byte[quests.length];
		// Everything is zeroed or replaced first, so each value that comes back can only have come
		// from the record in slot 1.
		assertTrue(canvas.loadGame(1));

		assertEquals(5, GameCanvas.playerX);
		assertEquals(6, GameCanvas.playerY);
		assertEquals(7, GameCanvas.stage);
		assertEquals(1234, GameCanvas.money);
		assertEquals(77, BattleScreen.expGained);
		assertEquals(9, BattleScreen.stage);
		assertEquals(4, ItemMenu.hintIndex);
		assertFalse(TitleScreen.soundOn);
		assertTrue(TitleScreen.extraSlotUnlocked);
		assertArrayEquals(new int[] { 100, 101, 102, 103, 104, 105, 106 }, battle.stats);
		for (int i = 0; i < items.itemCounts.length; i++) {
			assertEquals(i * 3, items.itemCounts[i]);
		}
		assertArrayEquals(new int[] { 2, 7, -1, 19 }, items.equipped);
		assertArrayEquals(new int[] { 1, 1, 1, 1, 0, 1 }, items.skills);
		assertArrayEquals(quests, QuestManager.quests);
		assertEquals("a continued game keeps its place", -1, GameCanvas.spawnPoint);
		// Sound is turned back on because the static setting outlives this test.
		TitleScreen.soundOn = true;
	}

	@Test
	public void theQuestTablesLoadWhole() {
		byte[] last = java.util.Arrays.copyOfRange(QuestManager.results, QuestManager.results.length - 4,
				QuestManager.results.length);
		// The results table's last four bytes, and a first byte of 40 in the last of the 40
		// four-byte quest records, show that both tables were read to their ends.
		assertArrayEquals("the last exit: 黑石洞 back to 大王村后山路", new byte[] { 40, 14, 11, 2 }, last);
		assertEquals(40 * 4, QuestManager.quests.length);
		assertEquals(40, QuestManager.quests[39 * 4]);
	}
}
