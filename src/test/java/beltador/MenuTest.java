/*
 * Checks the main menu and the screens its entries open, with sound declined at start-up. One
 * phone is shared, and the @After check requires each test to end idle on submenu 0. Screens are
 * recognised by the method the game thread is running or by statics read through reflection.
 */
package beltador;

import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu and what it opens; each test starts and ends on the main menu. */
public class MenuTest {

	private static Phone phone;

	@BeforeClass
	public static void answerNoToSound() {
		phone = Phone.atMainMenu(false);
	}

	@After
	public void backOnMainMenu() {
		phone.waitMenuIdle();
		assertEquals(0, BubbleGunGame.currentSubMenu);
	}

	@Test
	public void noAtTheSoundQuestionLeavesSoundOff() {
		assertFalse(phone.game._isUsingSound);
		// CurrBuffer 0 and a menu player that is not STARTED both show that no music plays.
		assertEquals(0, BubbleGunGame.mSound.CurrBuffer);
		assertNotEquals(Player.STARTED, BubbleGunGame.mSound.DBuffer[BubbleGunGame.ID_MENU_SOUND].getState());
	}

	@Test
	public void leftAndRightTurnTheRingAndFireOpensTheChosenEntry() {
		phone.choose(0);
		float before = orientation();
		// The test expects one step of the ring to turn it 72 degrees, a fifth of a turn. From
		// entry 0, RIGHT leads to entry 4, so RIGHT walks the indices downwards.
		phone.press(Phone.LEFT, () -> phone.menu().getChosenMenuIndex() == 1);
		phone.waitMenuIdle();
		assertEquals(72f, Math.abs(orientation() - before) % 360, 0.01f);
		phone.press(Phone.RIGHT, () -> phone.menu().getChosenMenuIndex() == 0);
		phone.press(Phone.RIGHT, () -> phone.menu().getChosenMenuIndex() == 4);

		phone.open(2, () -> BubbleGunGame.currentSubMenu == 2);
		// _menuIndices[2][0] is an index into _strings and gives the first label of submenu 2.
		assertEquals("Sound vol.", Phone.strings()[phone.game._menuIndices[2][0]]);
		phone.waitMenuIdle();
		phone.press(Phone.SOFT_RIGHT, () -> BubbleGunGame.currentSubMenu == 0);
	}

	@Test
	public void helpScrollsItsTextAndTheRightSoftKeyReturns() {
		// Help is recognised once playScrollingText is the direct caller of updateScreen.
		phone.open(1, () -> "playScrollingText".equals(phone.caller("updateScreen")));
		assertEquals("How to play", text()[0]);
		assertScrolls();
		phone.press(Phone.SOFT_RIGHT, () -> !phone.in("playScrollingText"));
		assertEquals(BubbleGunGame.MENU_MODE, BubbleGunGame.gameMode);
	}

	@Test
	public void aboutScrollsTheCreditsWithTheVersionOnTheSixthRow() {
		phone.open(3, () -> "playScrollingText".equals(phone.caller("updateScreen")));
		assertEquals("Version 1.0.0", text()[5]);
		assertScrolls();
		phone.press(Phone.SOFT_RIGHT, () -> !phone.in("playScrollingText"));
	}

	@Test
	public void soundVolumeLevelsSetTheVolumeAndOffStopsTheSound() {
		MSound sound = BubbleGunGame.mSound;
		phone.open(2, () -> BubbleGunGame.currentSubMenu == 2);
		phone.open(0, () -> BubbleGunGame.currentSubMenu == 5);
		phone.waitMenuIdle();
		assertTrue(phone.game._isUsingSound);
		assertEquals(17, sound.SoundVol);
		assertEquals(Player.STARTED, sound.DBuffer[sound.CurrBuffer].getState());

		// Moving the ring alone sets the volume, with no fire. Entry 0 gives 17, entry 3 gives 70,
		// and entry 4 turns sound off and stops the menu music.
		phone.choose(3);
		assertEquals(70, sound.SoundVol);
		phone.choose(4);
		assertFalse(phone.game._isUsingSound);
		assertEquals(0, sound.CurrBuffer);
		assertEquals(Player.PREFETCHED, sound.DBuffer[BubbleGunGame.ID_MENU_SOUND].getState());

		phone.press(Phone.FIRE, () -> BubbleGunGame.currentSubMenu == 2);
		phone.waitMenuIdle();
		phone.press(Phone.SOFT_RIGHT, () -> BubbleGunGame.currentSubMenu == 0);
	}

	/**
	 * M3G returns the orientation as angle then axis. Multiplying by the sign of the axis z makes
	 * turns about -z negative, e.g. 30 degrees about (0,0,-1) gives -30, so turns in both
	 * directions compare.
	 */
	private static float orientation() {
		float[] angleAxis = new float[4];
		phone.menu().menuPlanetsGroup.getOrientation(angleAxis);
		return angleAxis[0] * Math.signum(angleAxis[2]);
	}

	private static String[] text() {
		return (String[]) Phone.field(BubbleGunGame.class, "_helpOrCreditsText");
	}

	private static void assertScrolls() {
		int top = (Integer) Phone.field(BubbleGunGame.class, "_scrollingTextTop");
		// Passes once the top row's y is more than 10 below where it started, i.e. the text has
		// moved up.
		Phone.waitFor("the text to scroll up", () -> (Integer) Phone.field(BubbleGunGame.class, "_scrollingTextTop") < top - 10);
	}
}
