/*
 * Tests Serv's field splitting, its line reading from a text resource and its bitmap font tables,
 * on the Serv instance the game built; setup only runs the game as far as its language picker so
 * that this instance exists.
 */
package beltador;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Serv's text reading, on the game's own Serv while the language picker waits. */
public class ServTest {

	private static Serv serv;

	@BeforeClass
	public static void startToThePicker() {
		Phone.atLanguagePicker();
		serv = BubbleGunGame._service;
	}

	@Test
	public void getParCountsFieldsFromOneAndGivesEmptyForAMissingOne() {
		// Fields count from 1; a field past the last gives "", and -1 gives the whole string.
		assertEquals("20", serv.GetPar("12,20,B", 2, ','));
		assertEquals("B", serv.GetPar("12,20,B", 3, ','));
		assertEquals("", serv.GetPar("12,20,B", 4, ','));
		assertEquals("12,20,B", serv.GetPar("12,20,B", -1, ','));
	}

	@Test
	public void initStringsReadsCrLfLinesWrapsWideOnesAndDropsAnUnfinishedLastLine() {
		String[] lines = new String[8];
		serv.InitStrings("/rules/lines.txt", lines, 0, serv.TextWidth("One two three"));
		// The wide line wraps at the width of "One two three" and keeps its space; the unfinished
		// last line is dropped, so lines[3] stays null.
		assertArrayEquals(new String[] { "Alpha#7", "One two three ", "four", null }, new String[] { lines[0], lines[1], lines[2], lines[3] });
		assertEquals(3, serv.LastNLineRead);
		assertEquals("7", serv.InitStrings("/rules/lines.txt", 0, 2, lines, 0, 1000));
	}

	@Test
	public void theFontListMakesSlotsZeroToTwoBitmapFonts() {
		Image[] images = (Image[]) Phone.field(serv, "FontImage");
		Font[] fonts = (Font[]) Phone.field(serv, "SlotFont");
		for (int slot = 0; slot < 3; slot++) {
			assertNull(fonts[slot]);
			// A font's height is its image height divided by 15; width tables are indexed by
			// character code minus 32.
			assertEquals(images[slot].getHeight() / 15, serv.FontHeight[slot]);
			assertTrue(serv.FontWidth[slot]['W' - 32] > 0);
		}
		assertNull(images[3]);
	}
}
