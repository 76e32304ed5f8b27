/*
 * Launches the MIDlet headless and checks the start-up order. The canvas exists before its game, a
 * Start key press and release are sent to it, and the game then waits in splash mode at the
 * language picker with six languages and language 1 chosen.
 */
package beltador;

import static org.junit.Assert.*;

import org.junit.Test;

public class LaunchTest {

	@Test
	public void startRunsIntroAndSplashThenWaitsInLanguagePicker() {
		BubbleGunMidlet midlet = Phone.launch();
		BubbleGunCanvas canvas = (BubbleGunCanvas) Phone.field(midlet, "_canvas");
		assertNull("the game is still being built", canvas._game);
		// The launcher's Start key comes up on the new canvas.
		canvas.keyPressed(Phone.FIRE);
		canvas.keyReleased(Phone.FIRE);

		Phone phone = Phone.of(midlet).atPicker();
		assertEquals(BubbleGunGame.SPLASH_MODE, BubbleGunGame.gameMode);
		assertEquals(6, phone.game.NumOfLang);
		assertEquals(1, phone.game.CurrLang);
	}
}
