import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the background music through the phone's media API. Where no player can be made, for
 * example on a machine without a sound device, the game goes on silent.
 */
public class MusicPlayer {
	private Player player;

	public boolean isLoaded() {
		return player != null;
	}

	public void load(String path) {
		try {
			InputStream inputstream = getClass().getResourceAsStream(path);
			player = Manager.createPlayer(inputstream, "audio/midi");
			player.realize();
			player.prefetch();
		} catch (Exception exception) {
			exception.printStackTrace();
			// After a failed load there is no player, so every other method does nothing and the
			// game stays silent.
			player = null;
		}
	}

	public void setLoop(int count) {
		if (player != null) {
			player.setLoopCount(count);
		}
	}

	public void play() {
		try {
			if (player != null) {
				player.start();
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	public void stop() {
		try {
			if (player != null) {
				player.stop();
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	public void close() {
		if (player != null) {
			player.close();
			// A closed player cannot be started again; clearing it makes later calls no-ops until
			// the next load.
			player = null;
		}
	}
}
