/*
 * Stand-in for the machine's sound device: a SourceDataLine of SilentMixer that accepts PCM and
 * discards it. A write takes as long as its audio would play, so that a thread feeding the line
 * (Gervill's audio pusher) runs at the audio's pace instead of spinning, and each write advances
 * the frame position. Nothing stays buffered: drain and flush have nothing to do, and the whole
 * buffer is always free. Start and stop only record the state: writes take their time either way.
 * It has no controls and sends no line events.
 */
package sounddevice;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.SourceDataLine;

class SilentLine extends PlainLine implements SourceDataLine
{
	private final SilentMixer mixer;
	private AudioFormat format;
	private int bufferSize;
	private boolean open;
	private boolean running;
	private long frames;
	/** System.nanoTime at which the audio written so far has finished playing. */
	private long playedAt;

	SilentLine(SilentMixer mixer)
	{
		this.mixer = mixer;
	}

	/** Without a format the line opens for 16-bit stereo at 44100 Hz, the usual default. */
	public void open()
	{
		open(new AudioFormat(44100, 16, 2, true, false));
	}

	public void open(AudioFormat format)
	{
		open(format, AudioSystem.NOT_SPECIFIED);
	}

	/** A buffer size left unspecified is half a second of audio. */
	public void open(AudioFormat format, int bufferSize)
	{
		if (format.getFrameRate() <= 0 || format.getFrameSize() <= 0
				|| !SilentMixer.LINE_INFO.isFormatSupported(format))
			throw new IllegalArgumentException("not supported: " + format);
		synchronized (this)
		{
			if (open)
				return;
			int frameSize = format.getFrameSize();
			if (bufferSize <= 0)
				bufferSize = (int) (format.getFrameRate() / 2) * frameSize;
			this.format = format;
			this.bufferSize = Math.max(frameSize, bufferSize - bufferSize % frameSize);
			open = true;
		}
		mixer.lineOpened(this);
	}

	public void close()
	{
		synchronized (this)
		{
			if (!open)
				return;
			open = false;
			running = false;
		}
		mixer.lineClosed(this);
	}

	public synchronized boolean isOpen()
	{
		return open;
	}

	public synchronized void start()
	{
		running = open;
	}

	public synchronized void stop()
	{
		running = false;
	}

	public synchronized boolean isRunning()
	{
		return running;
	}

	public synchronized boolean isActive()
	{
		return running;
	}

	/** Discards whole frames and returns after the time they would take to play. */
	public int write(byte[] b, int off, int len)
	{
		if (off < 0 || len < 0 || off + len > b.length)
			throw new ArrayIndexOutOfBoundsException(off + len);
		long sleep;
		synchronized (this)
		{
			if (!open)
				return 0;
			int frameSize = format.getFrameSize();
			if (len % frameSize != 0)
				throw new IllegalArgumentException("not whole frames: " + len + " bytes");
			int n = len / frameSize;
			long now = System.nanoTime();
			playedAt = Math.max(playedAt, now) + (long) (n * 1e9 / format.getFrameRate());
			frames += n;
			sleep = playedAt - now;
		}
		try
		{
			Thread.sleep(sleep / 1000000, (int) (sleep % 1000000));
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		return len;
	}

	public void drain()
	{
	}

	public void flush()
	{
	}

	public synchronized AudioFormat getFormat()
	{
		return format;
	}

	public synchronized int getBufferSize()
	{
		return bufferSize;
	}

	public synchronized int available()
	{
		return bufferSize;
	}

	public synchronized int getFramePosition()
	{
		return (int) frames;
	}

	public synchronized long getLongFramePosition()
	{
		return frames;
	}

	public synchronized long getMicrosecondPosition()
	{
		return format == null ? 0 : (long) (frames * 1e6 / format.getFrameRate());
	}

	public float getLevel()
	{
		return AudioSystem.NOT_SPECIFIED;
	}

	public Line.Info getLineInfo()
	{
		return SilentMixer.LINE_INFO;
	}
}
