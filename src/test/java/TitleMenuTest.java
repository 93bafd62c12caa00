/*
 * Checks the title menu of a game that is started once for the whole class, so the tests share its
 * state.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class TitleMenuTest extends GameHarness {
	@BeforeClass
	public static void startGame() {
		start();
	}

	@Test
	public void startsAtTheTitleMenuWithContinueSkippedWithoutASave() {
		assertEquals(1, GameCanvas.gameState);
		assertEquals(0, TitleScreen.screenState);
		assertFalse(TitleScreen.inSubMenu);
		// Without a save, DOWN from entry 0 skips entry 1, continue, and lands on 2.
		TitleScreen.cursor = 0;
		press(DOWN);
		assertEquals("no save: continue is passed over", 2, TitleScreen.cursor);
		press(UP);
		assertEquals(0, TitleScreen.cursor);
	}

	@Test
	public void soundScreenTurnsTheSoundOffAndBackOn() {
		choose(2);
		assertEquals(1, TitleScreen.screenState);
		// DOWN picks the sound-off choice, and SOFT_RIGHT applies it and returns to the title with
		// the cursor on entry 2.
		press(DOWN);
		press(SOFT_RIGHT);
		assertFalse(TitleScreen.soundOn);
		assertEquals(0, TitleScreen.screenState);
		assertEquals(2, TitleScreen.cursor);
		press(FIRE);
		assertEquals("the screen opens on the current choice", 1, TitleScreen.cursor);
		press(UP);
		press(SOFT_RIGHT);
		assertTrue(TitleScreen.soundOn);
	}

	@Test
	public void helpShowsItsThreeTextsAndAboutItsOwn() {
		choose(3);
		assertEquals(3, TitleScreen.screenState);
		String[] seen = new String[3];
		for (int i = 0; i < 3; i++) {
			choose(i);
			assertFalse(canvas.prompt.isEmpty());
			seen[i] = (String) canvas.prompt.elementAt(0);
			// SOFT_RIGHT leaves a help text, clearing the prompt, and goes back to the help list.
			press(SOFT_RIGHT);
			assertEquals(3, TitleScreen.screenState);
			assertTrue(canvas.prompt.isEmpty());
		}
		assertNotEquals(seen[0], seen[1]);
		assertNotEquals(seen[1], seen[2]);
		// A second SOFT_RIGHT leaves the help list for the title; entry 4 shows a text of its own.
		press(SOFT_RIGHT);
		assertEquals(0, TitleScreen.screenState);
		choose(4);
		assertFalse(canvas.prompt.isEmpty());
		assertNotEquals(seen[0], canvas.prompt.elementAt(0));
		press(SOFT_RIGHT);
		assertEquals(0, TitleScreen.screenState);
		assertEquals(4, TitleScreen.cursor);
	}
}
