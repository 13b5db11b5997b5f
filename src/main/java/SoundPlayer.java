/*
 * Plays one WAV sound resource at a time through MMAPI, keeping the current Player, the id it
 * plays and a volume that each new player takes on.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// Plays the sound resources through MMAPI, one player at a time.
public final class SoundPlayer {

	private static Player player;
	private static int playingId = -1;
	private static int volume = 75;

	public static void play(int id, int loops) {
		// Asking again for the sound already playing keeps it going rather than restarting it.
		if (!DeviceInput.isActive() || id == playingId) {
			return;
		}
		stop(true);
		try {
			player = Manager.createPlayer(new ByteArrayInputStream(DeviceInput.loadBytes(id)), "audio/x-wav");
			player.realize();
			// The loop count has to be set before start; MMAPI reads -1 as endless looping.
			player.setLoopCount(loops);
			setVolume(volume);
			player.start();
			// Set only once start succeeds, so a failed play leaves -1.
			playingId = id;
		} catch (Exception e) {
			stop(true);
		}
	}

	// stops the sound; release also frees the player
	public static void stop(boolean release) {
		if (player != null) {
			try {
				player.stop();
			} catch (Exception e) {
			}
			if (release) {
				player.close();
				player = null;
			}
		}
		// Cleared even without release, so a later play of the same id closes this player and
		// builds a new one.
		playingId = -1;
	}

	static void setVolume(int level) {
		// Stored even when nothing plays, so the next play applies it before starting.
		volume = level;
		if (player != null) {
			VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
			if (control != null) {
				control.setLevel(level);
			}
		}
	}
}
