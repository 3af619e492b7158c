/*
 * Plays MIDI sounds through the mobile media API from copies loaded into memory up front. The
 * constructor that takes paths reads every resource into soundData. play then builds a Player from
 * the chosen bytes, reusing the current one when the same sound is asked for again while it is
 * still prefetched, and closing it otherwise. The statuses array keeps the player state in
 * stateSlot, which the listener updates when a sound ends and when the device is lost.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer implements PlayerListener {
	private Player player;
	/**
	 * statusSlot and stateSlot are static indices into each instance's statuses array.
	 */
	public static int statusSlot = 1;
	public static int stateSlot = 2;
	public int currentSound = -1;
	public int[] statuses;
	private boolean oneShot = true;
	private int loopSound = 0;
	private String[] soundPaths = null;
	private byte[][] soundData = null;

	public SoundPlayer() {
	}

	public SoundPlayer(String[] paths) {
		setSources(paths);
	}

	private synchronized boolean setSources(String[] paths) {
		try {
			soundPaths = new String[paths.length];
			for (int i = 0; i < paths.length; ++i) {
				// A leading slash is added when missing and .mid is appended, so "music" becomes
				// "/music.mid".
				soundPaths[i] = ((paths[i].indexOf('/') != 0) ? "/"
						: "") + paths[i] + ".mid";
			}
			statuses = new int[3];
			soundData = new byte[soundPaths.length][];
			for (int j = 0; j < soundPaths.length; ++j)
				soundData[j] = readResource(soundPaths[j]);
			return true;
		} catch (Exception ex) {
		}
		return false;
	}

	private synchronized boolean allocatePlayer(int number) {
		try {
			InputStream source = openSource(number);
			player = Manager.createPlayer(source, "audio/midi");
			try {
				player.realize();
			} catch (Exception e) {
			}
			try {
				player.prefetch();
			} catch (Exception e) {
			}
			try {
				player.addPlayerListener(this);
			} catch (Exception e) {
			}
			statuses[statusSlot] = 80;
			try {
				source.close();
			} catch (Exception e) {
			}
			setStatus(statuses[statusSlot]);
			Thread.yield();
			return true;
		} catch (Exception ex) {
		}
		return false;
	}

	private synchronized boolean play(int index, int loop) {
		try {
			// A playing sound blocks any new one. The listener never marks a looping sound as
			// finished, so it blocks every later call until closePlayer.
			if (getPlayerState() == Player.STARTED)
				return false;
			if (currentSound != index)
				closePlayer();
			// Example: calling playOnce(3) twice. After the first play ends, the listener marks
			// the player PREFETCHED, so the second call reuses it without allocating a new one.
			if ((null == player || (Player.STARTED != getPlayerState() && Player.PREFETCHED != getPlayerState()))
					&& !allocatePlayer(index))
				return false;
			// A loop count of 1 plays once, and -1 repeats without end.
			player.setLoopCount(loop);
			player.start();
			statuses[stateSlot] = Player.STARTED;
			currentSound = index;
			return true;
		} catch (Exception ex) {
			closePlayer();
		}
		return false;
	}

	private int getPlayerState() {
		// The stored state counts only while a player object exists; with none it reads as CLOSED.
		return null == player ? Player.CLOSED : statuses[stateSlot];
	}

	private synchronized void setStatus(int state) {
		try {
			statuses[statusSlot] = state;
		} catch (Exception e) {
		}
	}

	public final boolean playOnce(int sound) {
		oneShot = true;
		return play(sound, 1);
	}

	public final boolean playLoop(int sound) {
		loopSound = sound;
		oneShot = false;
		return play(loopSound, -1);
	}

	public final synchronized void closePlayer() {
		try {
			// Only a started player is stopped; any player is torn down, also one whose start
			// failed.
			if (null == player)
				return;
			if (Player.STARTED == getPlayerState())
				try {
					player.stop();
				} catch (Exception e) {
				}
			try {
				player.removePlayerListener(this);
			} catch (Exception e) {
			}
			try {
				player.deallocate();
			} catch (Exception e) {
			}
			try {
				player.close();
			} catch (Exception e) {
			}
			player = null;
			statuses[stateSlot] = Player.CLOSED;
		} catch (Exception ex) {
		}
	}

	public final void playerUpdate(Player p, String event, Object obj) {
		try {
			if (event == END_OF_MEDIA && oneShot)
				statuses[stateSlot] = Player.PREFETCHED;
			if (event != DEVICE_UNAVAILABLE)
				return;
			try {
				// Losing the audio device marks the canvas hidden and releases the player.
				GameCanvas.hidden = true;
				closePlayer();
				Thread.yield();
			} catch (Exception ex) {
			}
		} catch (Exception e) {
		}
	}

	private byte[] readResource(String fileName) {
		byte[] res = null;
		InputStream source = null;
		try {
			source = getClass().getResourceAsStream(fileName);
			ByteArrayOutputStream byteChunks = new ByteArrayOutputStream();
			while (true) {
				int b = source.read();
				if (b < 0)
					break;
				byteChunks.write(b);
			}
			res = byteChunks.toByteArray();
			source.close();
			System.gc();
		} catch (Exception ex) {
			try {
				source.close();
			} catch (Exception e) {
			}
		}
		return res;
	}

	private InputStream openSource(int index) {
		return new ByteArrayInputStream(soundData[index]);
	}
}
