package beltador;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class LifecycleTest {

	@Test
	public void pauseAppAndStartAppKeepTheSameGame() throws Exception {
		Phone phone = Phone.atMainMenu(true);
		Thread thread = phone.midlet.th;
		MIDletAccess access = MIDletBridge.getMIDletAccess(phone.midlet);

		access.pauseApp();
		assertTrue(phone.midlet.isPaused);
		assertEquals(0, BubbleGunGame.mSound.CurrBuffer);

		access.startApp();
		Phone.waitFor("the canvas shown again", () -> !phone.midlet.isPaused);
		assertSame(phone.canvas, Display.getDisplay(phone.midlet).getCurrent());
		assertSame(phone.game, phone.canvas._game);
		assertSame(thread, phone.midlet.th);
		phone.choose(1);
	}
}
