/*
 * Checks that answering yes to sound starts the menu loop player, and that starting play stops
 * that loop and plays buffer 2 and then buffer 5 after a shot. The methods run in name order, and
 * the second depends on the state the first leaves in the shared phone and MSound.
 */
package beltador;

import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Sound through MSound, MicroEmulator's MIDI player and the sound device stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest {

	private static Phone phone;
	private static MSound sound;

	@BeforeClass
	public static void answerYesToSound() {
		phone = Phone.atMainMenu(true);
		sound = BubbleGunGame.mSound;
	}

	@Test
	public void answeringYesTurnsSoundOnAndStartsTheMenuLoop() {
		assertTrue(phone.game._isUsingSound);
		assertEquals(BubbleGunGame.ID_MENU_SOUND, sound.CurrBuffer);
		assertEquals(Player.STARTED, sound.DBuffer[BubbleGunGame.ID_MENU_SOUND].getState());
		Player loop = sound.DBuffer[BubbleGunGame.ID_MENU_SOUND];
		long time = loop.getMediaTime();
		// A rising media time shows the loop is actually playing, not only marked STARTED.
		Phone.waitFor("the menu loop playing on", () -> loop.getMediaTime() > time);
	}

	@Test
	public void playingStartsTheBallThenThePlacementSound() {
		phone.play();
		// PREFETCHED means the menu loop has stopped but its player is still ready.
		assertEquals(Player.PREFETCHED, sound.DBuffer[BubbleGunGame.ID_MENU_SOUND].getState());
		phone.press(Phone.FIRE, () -> sound.CurrBuffer == 2);
		assertEquals(Player.STARTED, sound.DBuffer[2].getState());
		Phone.waitFor("the placement sound", () -> sound.CurrBuffer == 5);
		assertEquals(Player.STARTED, sound.DBuffer[5].getState());
	}
}
