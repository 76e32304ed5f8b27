/*
 * Starts at the language picker with the English strings loaded. It moves left to language 2,
 * confirms with fire, and checks that the string table has been reloaded in that language.
 */
package beltador;

import static org.junit.Assert.*;

import org.junit.Test;

public class LanguageTest {

	@Test
	public void movingAndFiringChoosesALanguageWhoseStringsAreThenUsed() {
		Phone phone = Phone.atLanguagePicker();
		assertEquals("Play", Phone.strings()[5]);

		phone.press(Phone.LEFT, () -> phone.game.CurrLang == 2);
		phone.press(Phone.FIRE, () -> phone.in("goToMenuLoop"));

		assertEquals(2, phone.game.chosenLang);
		assertEquals("Gioca", Phone.strings()[5]);
		assertEquals("Usare audio?", Phone.strings()[25]);
	}
}
