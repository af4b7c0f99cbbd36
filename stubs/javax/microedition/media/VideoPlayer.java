/*
 * Stand-in for the phone's video renderer: the Player that Manager gives for a video file, its
 * VideoControl, and the blank Item where the video would show. It moves through the Player
 * states and shows nothing.
 */
package javax.microedition.media;

import javax.microedition.lcdui.Spacer;
import javax.microedition.media.control.VideoControl;

class VideoPlayer extends Spacer implements Player, VideoControl
{
	private String type;
	private int state = UNREALIZED;

	VideoPlayer(String type)
	{
		super(176, 144); // QCIF, a phone's video size
		this.type = type;
	}

	public Object initDisplayMode(int mode, Object arg)
	{
		return this;
	}

	public Control getControl(String name)
	{
		return name.endsWith("VideoControl") ? this : null;
	}

	public Control[] getControls()
	{
		return new Control[] { this };
	}

	public void realize()
	{
		open();
		if (state == UNREALIZED)
			state = REALIZED;
	}

	public void prefetch()
	{
		realize();
		if (state == REALIZED)
			state = PREFETCHED;
	}

	public void start()
	{
		prefetch();
		state = STARTED;
	}

	public void stop()
	{
		open();
		if (state == STARTED)
			state = PREFETCHED;
	}

	public void deallocate()
	{
		open();
		if (state > REALIZED)
			state = REALIZED;
	}

	public void close()
	{
		state = CLOSED;
	}

	public int getState()
	{
		return state;
	}

	public String getContentType()
	{
		open();
		return type;
	}

	public long setMediaTime(long now)
	{
		open();
		return 0;
	}

	public long getMediaTime()
	{
		return TIME_UNKNOWN;
	}

	public long getDuration()
	{
		return TIME_UNKNOWN;
	}

	public void setLoopCount(int count)
	{
	}

	public void addPlayerListener(PlayerListener listener)
	{
	}

	public void removePlayerListener(PlayerListener listener)
	{
	}

	private void open()
	{
		if (state == CLOSED)
			throw new IllegalStateException("closed");
	}
}
