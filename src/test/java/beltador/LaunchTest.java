package beltador;

import static org.junit.Assert.*;

import org.junit.Test;

public class LaunchTest {

	@Test
	public void startRunsIntroAndSplashThenWaitsInLanguagePicker() {
		Phone phone = Phone.atLanguagePicker();
		assertEquals(BubbleGunGame.SPLASH_MODE, BubbleGunGame.gameMode);
		assertEquals(6, phone.game.NumOfLang);
		assertEquals(1, phone.game.CurrLang);
	}
}
