/*
 * Opens the exit question from the main menu twice. Answering with entry 1 keeps the same MIDlet
 * current. Answering with entry 0 makes the emulator drop the MIDlet, and its game field is then
 * expected to be null.
 */
package beltador;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

	@Test
	public void exitAsksNoReturnsToTheMenuAndYesEndsTheMidlet() {
		Phone phone = Phone.atMainMenu(false);
		phone.open(4, () -> BubbleGunGame.currentSubMenu == 12);
		assertEquals("Are you sure?", Phone.field(BubbleGunGame.class, "_questionTitle"));
		phone.open(1, () -> BubbleGunGame.currentSubMenu == 0);
		phone.waitMenuIdle();
		assertSame(phone.midlet, MIDletBridge.getCurrentMIDlet());

		phone.open(4, () -> BubbleGunGame.currentSubMenu == 12);
		phone.open(0, () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
		assertNull(Phone.field(phone.midlet, "_game"));
	}
}
