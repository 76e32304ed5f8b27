/*
 * Tests MSound's priority and volume rules directly on the sounds the game has loaded, using one
 * shared instance. After each test the current sound is stopped, the volume goes back to 70 and
 * buffers 1 to 5 get priority 1 again.
 */
package beltador;

import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** MSound's rules, on the game's loaded sounds while the language picker waits. */
public class MSoundTest {

	private static MSound sound;

	@BeforeClass
	public static void startToThePicker() {
		Phone.atLanguagePicker();
		sound = BubbleGunGame.mSound;
	}

	@After
	public void quiet() {
		sound.StopSound(sound.CurrBuffer);
		sound.SoundVol = 70;
		for (int i = 1; i < 6; i++)
			sound.SetPriority(i, 1);
	}

	@Test
	public void aPlayingSoundOfHigherPriorityIsNotInterrupted() {
		// Buffer 1 at priority 2 outranks buffer 2 at priority 1, so PlaySound(2) is refused. Once
		// buffer 2 also has priority 2 it takes over, and buffer 1 is expected back in PREFETCHED,
		// i.e. stopped.
		sound.SetPriority(1, 2);
		assertTrue(sound.PlaySound(1, 70, -1));
		assertFalse(sound.PlaySound(2, 70, -1));
		assertEquals(1, sound.CurrBuffer);
		assertTrue(sound.isSoundPlaying(1));

		sound.SetPriority(2, 2);
		assertTrue(sound.PlaySound(2, 70, -1));
		assertEquals(2, sound.CurrBuffer);
		assertEquals(Player.PREFETCHED, sound.DBuffer[1].getState());
		assertFalse(sound.isSoundPlaying(1));
	}

	@Test
	public void volumeZeroStopsTheCurrentSoundAndStartsNoOther() {
		assertTrue(sound.PlaySound(1, 70, -1));
		// With SoundVol at 0, PlaySound returns false, CurrBuffer is expected to be 0, and neither
		// buffer 1 nor buffer 5 is left started.
		sound.SoundVol = 0;
		assertFalse(sound.PlaySound(5, 0, -1));
		assertEquals(0, sound.CurrBuffer);
		assertEquals(Player.PREFETCHED, sound.DBuffer[1].getState());
		assertEquals(Player.PREFETCHED, sound.DBuffer[5].getState());
	}
}
