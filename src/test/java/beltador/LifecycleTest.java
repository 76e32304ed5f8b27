/*
 * Pauses and resumes the MIDlet twice: once before the game thread has built the game, and once
 * from the main menu. It checks that pausing sets isPaused and stops the sound, and that resuming
 * shows the canvas again with the same game and the same game thread.
 */
package beltador;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class LifecycleTest {

	@Test
	public void pauseAppAndStartAppKeepTheSameGame() throws Exception {
		BubbleGunMidlet midlet = Phone.launch();
		MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
		// Paused and resumed before the game thread has made the game: the game still shows.
		access.pauseApp();
		((BubbleGunCanvas) Phone.field(midlet, "_canvas")).hideNotify();
		access.startApp();
		Phone phone = Phone.of(midlet).atPicker().toMainMenu(true);
		assertFalse(midlet.isPaused);
		// Kept so that the thread after resuming can be compared with this one by identity.
		Thread thread = phone.midlet.th;

		access.pauseApp();
		assertTrue(phone.midlet.isPaused);
		assertEquals(0, BubbleGunGame.mSound.CurrBuffer);

		access.startApp();
		Phone.waitFor("the canvas shown again", () -> !phone.midlet.isPaused);
		assertSame(phone.canvas, Display.getDisplay(phone.midlet).getCurrent());
		assertSame(phone.game, phone.canvas._game);
		assertSame(thread, phone.midlet.th);
		// Turning the menu ring after resuming shows that the game thread still answers keys.
		phone.choose(1);
	}
}
