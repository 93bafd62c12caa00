import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator's headless mode, once per test JVM, and presses keys on its
 * canvas the way the phone's keypad reports them.
 */
public class GameHarness {
	/**
	 * Canvas reports the keypad digits as their character codes.
	 */
	static final int UP = '2', LEFT = '4', RIGHT = '6', DOWN = '8', FIRE = '5';
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static GameCanvas canvas;

	static GameCanvas start() {
		// The emulator starts only once per JVM. Later tests share its canvas and static state, so
		// each test sets up its own starting point.
		if (canvas == null) {
			// The system class loader makes the MIDlet's static fields the same ones the tests
			// read. In-memory record stores start each JVM without a save.
			Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory",
					"--resizableDevice", "240", "320", "GameMIDlet" });
			waitFor("the MIDlet's canvas", () -> current() instanceof GameCanvas);
			canvas = (GameCanvas) current();
			waitFor("the title menu", () -> TitleScreen.screenState == 0 && GameCanvas.gameState == 1);
		}
		return canvas;
	}

	static Object current() {
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		// This is null when another MIDlet, or none, is running.
		return midlet instanceof GameMIDlet ? Display.getDisplay(midlet).getCurrent() : null;
	}

	static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			// Fails after 20 seconds, naming what was awaited and the game's state.
			assertTrue("timed out waiting for " + what + " in " + describe(), System.currentTimeMillis() < end);
			pause(20);
		}
	}

	static String describe() {
		return "state " + GameCanvas.gameState + "/" + TitleScreen.screenState + ", stage " + GameCanvas.stage + " at "
				+ GameCanvas.playerX + "," + GameCanvas.playerY + ", event " + GameCanvas.inEvent + ", talk "
				+ GameCanvas.inTalk + ", battle " + BattleScreen.state;
	}

	static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Waits until a dialogue is shown and takes keys. */
	static void waitForTalk() {
		waitFor("a dialogue", () -> GameCanvas.inTalk && GameCanvas.inputEnabled);
	}

	/** Walks into the one standing ahead until the dialogue opens, then lets the key go. */
	static void talkTo(int key) {
		// The key stays down until the dialogue opens, so the walk there may take several steps.
		canvas.keyPressed(key);
		waitForTalk();
		canvas.keyReleased(key);
	}

	/** A short press: the key goes down, is held for two frames and comes up. */
	static void press(int key) {
		canvas.keyPressed(key);
		pause(120);
		canvas.keyReleased(key);
		// The pause after the release lets the game act on it before the next key.
		pause(120);
	}

	/** Holds a direction until the player stands on the given tile, then lets it go. */
	static void walkTo(int key, int x, int y) {
		canvas.keyPressed(key);
		waitFor("the player at " + x + "," + y, () -> GameCanvas.playerX == x && GameCanvas.playerY == y);
		canvas.keyReleased(key);
		// Waits until the step is finished, so the next walk starts from a tile at rest.
		waitFor("the step to end", () -> canvas.movePos == 0);
	}

	/** Moves the title or slot cursor down until it rests on the entry, then confirms it. */
	static void choose(int entry) {
		// At most eight presses, so an entry that is never reached fails on a later check instead
		// of looping.
		for (int i = 0; i < 8 && TitleScreen.cursor != entry; i++) {
			press(DOWN);
		}
		press(FIRE);
	}

	/** Back to the title menu, the way the win picture ends the game, then a new game from it. */
	static void newGame() {
		start();
		// Waits until neither state 5 nor state 7 is showing and no event is running before ending
		// the game.
		waitFor("a settled screen", () -> GameCanvas.gameState != 5 && GameCanvas.gameState != 7 && !GameCanvas.inEvent);
		canvas.endMessage();
		waitFor("the title menu", () -> TitleScreen.screenState == 0 && GameCanvas.gameState == 1);
		choose(0);
		waitFor("the inn", () -> GameCanvas.gameState == 0 && canvas.movePos == 0);
		try {
			// holds off the random battles, so that the tests' walks are not cut short
			java.lang.reflect.Field steps = GameCanvas.class.getDeclaredField("encounterSteps");
			steps.setAccessible(true);
			steps.setInt(canvas, 100000);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}
}
