/*
 * Stand-in for the machine's sound device: the mixer that SilentMixerProvider offers when no real
 * one can play. It hands out any number of SilentLine source lines for PCM audio (any rate, size
 * and channel count) and has no target lines, controls or synchronization. It sends no line
 * events.
 */
package sounddevice;

import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

class SilentMixer extends PlainLine implements Mixer
{
	static final Mixer.Info INFO = new Mixer.Info("Silent sound device", "bubbles3d",
			"Stand-in for a missing sound device: discards what it is given", "1.0") {};

	private static final int ANY = AudioSystem.NOT_SPECIFIED;

	/** What the lines take: signed or unsigned PCM, any rate, sample size, channels and byte order. */
	static final DataLine.Info LINE_INFO = new DataLine.Info(SourceDataLine.class, new AudioFormat[] {
			new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, ANY, ANY, ANY, ANY, ANY, false),
			new AudioFormat(AudioFormat.Encoding.PCM_UNSIGNED, ANY, ANY, ANY, ANY, ANY, false) },
			ANY, ANY);

	private final List<Line> openLines = new ArrayList<Line>();
	private boolean open;

	public Mixer.Info getMixerInfo()
	{
		return INFO;
	}

	public Line.Info[] getSourceLineInfo()
	{
		return new Line.Info[] { LINE_INFO };
	}

	public Line.Info[] getTargetLineInfo()
	{
		return new Line.Info[0];
	}

	public Line.Info[] getSourceLineInfo(Line.Info info)
	{
		return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
	}

	public Line.Info[] getTargetLineInfo(Line.Info info)
	{
		return new Line.Info[0];
	}

	public boolean isLineSupported(Line.Info info)
	{
		return info.matches(LINE_INFO);
	}

	public Line getLine(Line.Info info) throws LineUnavailableException
	{
		if (!isLineSupported(info))
			throw new IllegalArgumentException("not supported: " + info);
		return new SilentLine(this);
	}

	/** Discarding mixes any number of lines. */
	public int getMaxLines(Line.Info info)
	{
		return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
	}

	public synchronized Line[] getSourceLines()
	{
		return openLines.toArray(new Line[openLines.size()]);
	}

	public Line[] getTargetLines()
	{
		return new Line[0];
	}

	synchronized void lineOpened(Line line)
	{
		openLines.add(line);
	}

	synchronized void lineClosed(Line line)
	{
		openLines.remove(line);
	}

	public void synchronize(Line[] lines, boolean maintainSync)
	{
		throw new IllegalArgumentException("no synchronization");
	}

	public void unsynchronize(Line[] lines)
	{
		throw new IllegalArgumentException("no synchronization");
	}

	public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync)
	{
		return false;
	}

	public Line.Info getLineInfo()
	{
		return new Line.Info(Mixer.class);
	}

	public synchronized void open()
	{
		open = true;
	}

	public synchronized void close()
	{
		open = false;
	}

	public synchronized boolean isOpen()
	{
		return open;
	}
}
