import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Plays sampled sounds through one shared Player and tones through Manager.playTone. Index 0
 * loops, other indices play once.
 */
public final class SoundPlayer implements PlayerListener
{
	/** Static sound object (valid for entire application lifetime). */
	public static Object[] sounds;
	
	/** Listener instance registered with every player. */
	private static final SoundPlayer instance = new SoundPlayer();
	
	/** MIME sound formats (for converting id to official MIME string). */
	private static final String[] mimeTypes = new String[] { "midi", "x-wav", "mpeg", "basic", "x-tone-seq", "x-mid", "x-smaf", "amr", "amr-wb" };
	
	/** Player currently in use (if any). */
	private static Player player;
	
	/** Index of the sound last started by a player (-1 if none). */
	public static int looping = -1;

	/** Cease any currently playing background sound. */
	public static final void stop()
	{
		// Each teardown call has its own try, so one failing call does not skip the rest.
		if (looping >= 0 && player != null) {
			try {
				player.stop();
			} catch (Exception ignored) {
			}
			try {
				player.deallocate();
			} catch (Exception ignored) {
			}
			try {
				player.close();
			} catch (Exception ignored) {
			}
			player = null;
		}
		// Reset even when nothing was playing.
		looping = -1;
	}
	
	/** Plays the specified media. Will ignore request if already playing the specified item.
	 * @param toneIndex index of the sound to play
	 */
	public static final void play(int toneIndex)
	{
		// check if sound is enabled
		if ((GameCanvas.soundFlags & 0x03) == 0) {
			return;
		}
		// Playback also requires optionsChanged, not just a sound flag in the low two bits.
		if (!GameCanvas.optionsChanged)
			return;
		try
		{
			if (sounds == null || toneIndex < 0 || toneIndex >= sounds.length || sounds[toneIndex] == null) {
				// Requesting an empty slot 0 still ends a running loop.
				if (toneIndex == 0 && looping >= 0)
					stop();
				return;
			}
			
			// close the last player unless it is still playing the requested loop
			if (looping >= 0 && player != null) {
				// Only an already started loop of index 0 survives a repeat request. Any other
				// sound stops the current player first.
				if (player.getState() != Player.STARTED || looping != toneIndex || toneIndex != 0)
					stop();
				else
					return;
			}
        
			// play sound
			if (sounds[toneIndex] instanceof byte[]) {
				byte[] b = ((byte[]) sounds[toneIndex]);
				// The last byte selects the MIME type and is not audio. For a 101-byte array, 100
				// bytes are played and byte 100 indexes mimeTypes.
				InputStream s = new ByteArrayInputStream(b, 0, b.length - 1);
				
				Player player = null;
				try {
					player = Manager.createPlayer(s, "audio/" + mimeTypes[b[b.length - 1]]);
					player.realize();
					player.prefetch();
					player.addPlayerListener(instance);
					// A loop count of -1 repeats without end.
					player.setLoopCount(toneIndex == 0 ? -1 : 1);
					player.start();
					
					// Recorded for every sample, so stop() also cuts one-shot samples.
					looping = toneIndex;
					SoundPlayer.player = player;			
				} catch (Exception e2) {
					// A half-built player is closed. Any exception from closing is ignored.
					try {
						player.close();
					} catch (Exception ignored) {
					}
				} finally {
					try {
						s.close();
					} catch (IOException ignored) {
					}
				}
			} else {
				short[] s = ((short[]) sounds[toneIndex]);
				try {
					// Tone triples are note, duration and volume, read in that order by load().
					Manager.playTone(s[0], s[1], s[2]);
				} catch (Exception ignored) {
				}
			}
		} catch (Exception e3) {
		}
	}
	
	/** Reconstruct sounds from data stream. */
	public static final void load(DataInputStream dis) throws IOException
	{
		// Fixed at 7 slots; one record may fill several slots with the same object.
		sounds = new Object[7];
		Object s = null;
		// Exceptions inside a record are swallowed and reading continues with the next record.
		for (int numSounds = dis.readShort(); numSounds-- > 0;) {
			try {
				byte type = dis.readByte();
				switch (type) {
					case 4: { // sampled data, last byte is the MIME type index
						// The length excludes the trailing MIME byte: a stored 100 reads 101
						// bytes.
						byte[] data = new byte[dis.readShort() + 1];
						dis.readFully(data);
						s = data;
					}break;

					case 5: { // tone
							s = new short[] { dis.readByte(), dis.readShort(), dis.readByte() };
					}break;
					
					// An unknown type ends loading and leaves the remaining slots unset.
					default: {
						return;
					}
				}
				short numIndices = dis.readShort();
				while (numIndices-- > 0)
					sounds[dis.readByte()] = s;
				dis.readShort(); // unused
			} catch (Exception e2) {
			}
		}
	}
	
	/**
	 * Player events are ignored.
	 */
	public final void playerUpdate(Player player, String event, Object data)
	{
	}
}
