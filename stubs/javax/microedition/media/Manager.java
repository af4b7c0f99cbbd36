/*
 * Stand-in for the phone's MMAPI (JSR 135) Manager, in place of MicroEmulator's, which has no
 * player for a locator. createPlayer(InputStream, String) and playTone hand on to MicroEmulator's
 * own players and tone; createPlayer(String) opens the local file that a file:// locator names,
 * and a video file gets VideoPlayer.
 */
package javax.microedition.media;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.microemu.midp.media.audio.PCTone;

public final class Manager
{
	private static final String[] TYPES = { "mid", "audio/midi", "midi", "audio/midi", "wav", "audio/x-wav",
			"au", "audio/basic", "mp3", "audio/mpeg", "mpg", "video/mpeg", "mp4", "video/mp4", "3gp", "video/3gpp" };

	private static final PCTone tone = new PCTone();

	public static Player createPlayer(String locator) throws IOException, MediaException
	{
		if (!locator.startsWith("file://"))
			throw new MediaException("no player for " + locator);
		String path = locator.substring(7);
		InputStream stream = new FileInputStream(path);
		String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
		for (int i = 0; i < TYPES.length; i += 2)
		{
			if (TYPES[i].equals(ext))
			{
				if (TYPES[i + 1].startsWith("audio/"))
					return createPlayer(stream, TYPES[i + 1]);
				stream.close();
				return new VideoPlayer(TYPES[i + 1]);
			}
		}
		stream.close();
		throw new MediaException("unknown media type: " + locator);
	}

	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException
	{
		if ("audio/midi".equals(type))
		{
			// its open prints what fails and returns false whatever happens
			MidiAudioPlayer player = new MidiAudioPlayer();
			player.open(stream, type);
			return player;
		}
		if (type != null && type.startsWith("audio/"))
		{
			SampledAudioPlayer player = new SampledAudioPlayer();
			if (player.open(stream, type))
				return player;
		}
		throw new MediaException("no player for " + type);
	}

	/** note is a MIDI note (69 is A4, 440 Hz), duration in milliseconds, volume 0 to 100. */
	public static void playTone(int note, int duration, int volume) throws MediaException
	{
		tone.play(440 * Math.pow(2, (note - 69) / 12.0), duration, volume);
	}
}
