/*
 * Stand-in for the machine's sound device: registered in
 * META-INF/services/javax.sound.sampled.spi.MixerProvider, it offers one mixer whose
 * SourceDataLine discards the audio (see SilentMixer and SilentLine). Its only purpose is to let
 * Gervill's SoftSynthesizer, and so MicroEmulator's MIDI player, open on a machine without sound.
 *
 * A real device is never overridden. AudioSystem.getLine (which getSourceDataLine uses) asks the
 * default mixer named by the javax.sound.sampled.SourceDataLine property first, if set, then the
 * providers in order, and that order puts the class path's providers (this one) before the JDK's
 * own (DirectAudioDeviceProvider): listed there, this mixer would win over a sound card. So the
 * provider lists its mixer only when no other provider has a mixer that supports a
 * SourceDataLine; it looks once, at first use, and keeps the answer for the run. The
 * default-mixer property is left alone: it is the user's way to pick a device.
 */
package sounddevice;

import java.util.ServiceLoader;

import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class SilentMixerProvider extends MixerProvider
{
	private static Boolean needed;
	private static SilentMixer mixer;

	public Mixer.Info[] getMixerInfo()
	{
		return isNeeded() ? new Mixer.Info[] { SilentMixer.INFO } : new Mixer.Info[0];
	}

	public Mixer getMixer(Mixer.Info info)
	{
		if (info != SilentMixer.INFO || !isNeeded())
			throw new IllegalArgumentException("not this provider's mixer: " + info);
		synchronized (SilentMixerProvider.class)
		{
			if (mixer == null)
				mixer = new SilentMixer();
			return mixer;
		}
	}

	private static synchronized boolean isNeeded()
	{
		if (needed == null)
			needed = Boolean.valueOf(!otherSourceLineFound());
		return needed.booleanValue();
	}

	/** Whether a mixer of another provider, as AudioSystem finds them, supports a SourceDataLine. */
	private static boolean otherSourceLineFound()
	{
		Line.Info source = new Line.Info(SourceDataLine.class);
		for (MixerProvider provider : ServiceLoader.load(MixerProvider.class))
		{
			if (provider instanceof SilentMixerProvider)
				continue;
			for (Mixer.Info info : provider.getMixerInfo())
			{
				if (provider.getMixer(info).isLineSupported(source))
					return true;
			}
		}
		return false;
	}
}
