/*
 * Checks that the title menu's sixth entry ends the MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest extends GameHarness {
	@Test
	public void exitFromTheTitleMenuEndsTheMidlet() {
		start();
		choose(5);
		waitFor("the MIDlet to end", () -> current() == null);
	}
}
