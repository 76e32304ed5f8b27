/*
 * Pauses play with the right soft key, resumes with it, then pauses again and answers yes to the
 * exit question. It checks that the bubble group is detached from the world while paused and after
 * the return to the main menu, and is attached to iWorld again on resuming.
 */
package beltador;

import static org.junit.Assert.*;

import org.junit.Test;

public class PauseTest {

	@Test
	public void rightSoftKeyPausesBackResumesAndExitYesReturnsToTheMainMenu() {
		Phone phone = Phone.atMainMenu(false);
		phone.play();
		phone.press(Phone.SOFT_RIGHT, () -> BubbleGunGame.currentSubMenu == 9);
		phone.waitMenuIdle();
		// A null parent shows the bubbles are taken out of the world while the pause menu shows.
		assertNull(phone.game._iPuzzle.bubbleGroup.getParent());

		phone.press(Phone.SOFT_RIGHT, () -> !phone.in("gotoPauseMenu"));
		phone.waitPlayIdle();
		assertEquals(BubbleGunGame.PLAY_MODE, BubbleGunGame.gameMode);
		assertSame(phone.game.iWorld, phone.game._iPuzzle.bubbleGroup.getParent());

		phone.press(Phone.SOFT_RIGHT, () -> phone.in("gotoPauseMenu"));
		phone.open(2, () -> BubbleGunGame.currentSubMenu == 12);
		phone.open(0, () -> !phone.in("mainLoop"));
		phone.waitMenuIdle();
		assertEquals(0, BubbleGunGame.currentSubMenu);
		assertTrue(phone.in("goToMenuLoop"));
		assertNull(phone.game._iPuzzle.bubbleGroup.getParent());
	}
}
