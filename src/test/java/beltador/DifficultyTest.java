/*
 * Picks difficulty entry 2 in the options submenu and checks that it is stored. A game started
 * afterwards is then expected to take its explosion index and its layer limit from that
 * difficulty.
 */
package beltador;

import static org.junit.Assert.*;

import org.junit.Test;

public class DifficultyTest {

	@Test
	public void movingSetsTheDifficultyAndANewGameUsesItsRules() {
		Phone phone = Phone.atMainMenu(false);
		phone.open(2, () -> BubbleGunGame.currentSubMenu == 2);
		phone.open(1, () -> BubbleGunGame.currentSubMenu == 6);
		phone.choose(2);
		assertEquals(2, BubbleGunGame.difficulty);
		// Fire leaves the difficulty list for submenu 2. waitMenuIdle lets the ring settle before
		// the right soft key backs out to the main menu.
		phone.press(Phone.FIRE, () -> BubbleGunGame.currentSubMenu == 2);
		phone.waitMenuIdle();
		phone.press(Phone.SOFT_RIGHT, () -> BubbleGunGame.currentSubMenu == 0);

		phone.play();
		assertEquals(5, Phone.field(BubbleGunGame.class, "_explosionIndex"));
		assertEquals(20, Phone.field(phone.game, "_addLayerLimit"));
	}
}
