/*
 * Plays real shots through one game that all the tests share, and reads Puzzle's static grid, the
 * score and the game's private fields and methods through reflection. The board is reset before
 * each test and difficulty 0 is restored after it, but the score and level carry over. Phone.fire
 * recolours the waiting bubble, fires it and waits for the play loop to idle again, so each
 * assertion sees a settled board.
 */
package beltador;

import static beltador.AbstractBubble.*;
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.m3g.Group;
import javax.microedition.m3g.Sprite3D;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that play rests on, through real shots. Before each test the first two layers are a
 * red and blue checkerboard, so no two touching bubbles share a colour; a straight shot lands in
 * row 0, column 2, in front of the last occupied layer.
 */
public class GameRulesTest {

	/**
	 * Started once for the whole class, so every test runs in the same game.
	 */
	private static Phone phone;

	@BeforeClass
	public static void startAGame() {
		phone = Phone.atMainMenu(false);
		phone.play();
	}

	@Before
	public void checkerboard() {
		// Empties all 8 layers of every cell through remove, which destroys each bubble and
		// decrements nBubbles.
		for (int r = 0; r < Puzzle.nRows; r++)
			for (int c = 0; c < Puzzle.nColumns; c++)
				for (int l = 0; l < 8; l++)
					remove(r, c, l);
		Puzzle.nBubbles = 0;
		// Clears the end-of-game flag and the shot counter that an earlier test may have left set,
		// so a new layer is again added only after a full _addLayerLimit of shots.
		phone.game.isLastLayerReached = false;
		phone.game.fireCounter = 0;
		// (r + c + l) % 2 alternates along all three axes. For example (0,0,0) is RED, (0,1,0) and
		// (0,0,1) are BLUE, and (0,1,1) is RED.
		for (int r = 0; r < Puzzle.nRows; r++)
			for (int c = 0; c < Puzzle.nColumns; c++)
				for (int l = 0; l < 2; l++)
					add(r, c, l, (r + c + l) % 2 == 0 ? RED : BLUE);
	}

	@After
	public void easyAgain() throws Exception {
		// Waits until the game thread is idle in the play loop before the parameters are changed.
		phone.waitPlayIdle();
		setDifficulty(0);
	}

	@Test
	public void aGroupPopsOnlyOnceItHasTheDifficultysSize() throws Exception {
		// At difficulty 1 the test expects four to pop. The two GREENs at (0,2,0) and (0,2,1) plus
		// the first shot, landing at layer 2, make three and stay. The second shot, at layer 3,
		// makes four, and they pop for 20 points.
		setDifficulty(1);
		recolor(0, 2, 0, GREEN);
		recolor(0, 2, 1, GREEN);
		int score = BubbleGunGame._score;
		phone.fire(GREEN);
		assertEquals(score, BubbleGunGame._score);
		for (int l = 0; l < 3; l++) {
			assertEquals(GREEN, Puzzle.iBubbles[0][2][l].iColor);
			assertFalse(Puzzle.iBubbles[0][2][l].isActivated);
		}
		phone.fire(GREEN);
		assertEquals(score + 20, BubbleGunGame._score);
		for (int l = 0; l < 4; l++)
			assertNull(Puzzle.iBubbles[0][2][l]);
		assertEquals(0, AbstractBubble.nActiveNeighbours);
	}

	@Test
	public void bubblesLeftWithoutHoldOnTheBackLayerFall() {
		// Emptying (1,2,0) and (1,2,1) leaves WHITE at (1,2,2) touching the green column only.
		// CYAN at (3,2,2) still rests on (3,2,1). The shot at (0,2,2) makes three GREENs, which
		// are expected to pop, and WHITE then has nothing left to hold it.
		remove(1, 2, 0);
		remove(1, 2, 1);
		add(1, 2, 2, WHITE);
		add(3, 2, 2, CYAN);
		recolor(0, 2, 0, GREEN);
		recolor(0, 2, 1, GREEN);
		phone.fire(GREEN);
		assertNull(Puzzle.iBubbles[0][2][2]);
		assertNull(Puzzle.iBubbles[1][2][2]);
		assertNotNull("held by (3,2,1)", Puzzle.iBubbles[3][2][2]);
		// This bubble touched the popped column but still has its own layer 0 behind it.
		assertNotNull(Puzzle.iBubbles[0][1][1]);
	}

	@Test
	public void aBonusBubblePaintsTheBubblesBehindItAndPopsWhateverTheGroupsSize() throws Exception {
		// Forces one throw of 19 on the dice. The test expects that throw to make the next waiting
		// bubble a bonus, and the two shots bring that bubble to the gun.
		Phone.dice.bonus = true;
		phone.fire(GREEN);
		phone.fire(GREEN);
		assertTrue(phone.game._iGeoBubble.isBonus);
		assertEquals("four pyramids and the aim", 5, ((Group) Phone.field(phone.game._iGeoBubble, "_geoGroup")).getChildCount());
		// With (0,2,0) gone, the column holds BLUE at layer 1 and the two GREENs at layers 2 and
		// 3, and the bonus lands at layer 4. That makes four bubbles, one fewer than difficulty 2
		// is expected to require, yet all four pop.
		remove(0, 2, 0);
		setDifficulty(2);
		int score = BubbleGunGame._score;
		phone.fire(YELLOW);
		assertEquals("4 of 5 popped", score + 20, BubbleGunGame._score);
		for (int l = 1; l < 5; l++)
			assertNull(Puzzle.iBubbles[0][2][l]);
		assertFalse(phone.game._iGeoBubble.isBonus);

		// Past the level's cap of bonuses, a bonus throw still gives a plain bubble.
		Field rolled = BubbleGunGame.class.getDeclaredField("_nBonus");
		rolled.setAccessible(true);
		// 15 is written into the private count of bonuses, a value the test treats as past the
		// level's cap.
		rolled.setInt(phone.game, 15);
		Phone.dice.bonus = true;
		phone.fire(GREEN);
		// The count goes back to 0 straight after the shot, so later tests roll bonuses from zero
		// again.
		rolled.setInt(phone.game, 0);
		assertFalse(((GeoBubble3D) Phone.field(phone.game, "_nextGeoBubble")).isBonus);
	}

	@Test
	public void theShotBouncesOffTheWallAndTheRoof() {
		// After each turn of the aim, this checks that exactly nProjectorBubbles of the 16 aim
		// sprites are visible.
		assertTheAimShowsItsCountOfBubbles();
		// Holding LEFT until the horizontal angle reaches 35 aims towards -x, far enough to reach
		// the left wall. RIGHT back to 25 and LEFT again check that the aim is redrawn in both
		// directions.
		phone.press(Phone.LEFT, () -> phone.floatField("dirVectorAngleZx") >= 35f);
		assertTheAimShowsItsCountOfBubbles();
		phone.press(Phone.RIGHT, () -> phone.floatField("dirVectorAngleZx") <= 25f);
		assertTheAimShowsItsCountOfBubbles();
		phone.press(Phone.LEFT, () -> phone.floatField("dirVectorAngleZx") >= 35f);
		float[] direction = phone.game._iGeoBubble.directionVec;
		assertTrue(direction[0] < 0);
		assertFalse("the aim shows where it meets the wall", (Boolean) Phone.field(phone.game, "_isReflectionRemoved"));
		float[] meets = new float[3];
		((Group) Phone.field(phone.game, "_reflectionGroup")).getTranslation(meets);
		// The reflection marker is expected at x = 0.1 - wallX, just inside the left wall, to
		// within 0.001.
		assertEquals(0.1f - phone.game._iPuzzle.wallX, meets[0], 1e-3f);
		phone.fire(GREEN);
		// direction still refers to the fired bubble's own array. The bounce rewrote that array in
		// place, so its x sign has flipped.
		assertTrue("turned back from the left wall", direction[0] > 0);

		// Holding UP to 45 degrees or more aims the shot upwards, so it meets the roof.
		phone.press(Phone.UP, () -> phone.floatField("dirVectorAngleYz") >= 45f);
		direction = phone.game._iGeoBubble.directionVec;
		assertTrue(direction[1] > 0);
		phone.fire(GREEN);
		assertTrue("turned down by the roof", direction[1] < 0);
	}

	@Test
	public void theLevelGoesUpWhenTheScorePassesLevelTimes320() {
		// The score starts 10 below level * 320, so popping the three GREENs must pass that mark.
		// The level is then expected to rise by one and the background to cycle through backImage
		// by level modulo 4, e.g. level 3 to 4 uses backImage[0].
		int level = (Integer) Phone.field(BubbleGunGame.class, "currentLevel");
		BubbleGunGame._score = level * 320 - 10;
		recolor(0, 2, 0, GREEN);
		recolor(0, 2, 1, GREEN);
		phone.fire(GREEN);
		assertEquals(level + 1, Phone.field(BubbleGunGame.class, "currentLevel"));
		assertSame(BubbleGunGame.backImage[(level + 1) % 4], BubbleGunGame._iBackground.getImage());
	}

	@Test
	public void aNewLayerComesAfterTheShotLimitAndABubbleInTheLastLayerEndsTheGame() {
		// With the counter one below the limit, this shot is the one that adds a layer, and the
		// counter is then expected to restart at 0.
		phone.game.fireCounter = (Integer) Phone.field(phone.game, "_addLayerLimit") - 1;
		// The new layer pushes this GREEN from layer 6 to layer 7, the last, which sets
		// isLastLayerReached. The WHITE shot likewise moves from layer 2 to layer 3.
		add(5, 5, 6, GREEN);
		phone.fire(WHITE);
		assertEquals(0, phone.game.fireCounter);
		assertTrue(phone.game.isLastLayerReached);
		assertEquals(WHITE, Puzzle.iBubbles[0][2][3].iColor);
		assertEquals(GREEN, Puzzle.iBubbles[5][5][7].iColor);
		// Every cell moved back one layer. Layer 1 now holds the old layer 0, with its colour and
		// an idString of row, column and layer counted from 1, e.g. "132" for (0,2,1). Layer 0 is
		// filled by the new layer.
		for (int r = 0; r < Puzzle.nRows; r++)
			for (int c = 0; c < Puzzle.nColumns; c++) {
				assertNotNull(Puzzle.iBubbles[r][c][0]);
				assertEquals((r + c) % 2 == 0 ? RED : BLUE, Puzzle.iBubbles[r][c][1].iColor);
				assertEquals("" + (r + 1) + (c + 1) + 2, Puzzle.iBubbles[r][c][1].idString);
			}

		// Straight into a column full to the last layer: the shot lands there and the game ends.
		add(0, 2, 7, GREEN);
		phone.fire(CYAN);
		assertTrue(phone.game._isOver);
		assertEquals(CYAN, Puzzle.iBubbles[0][2][7].iColor);
		// Game over returns to the main menu. play() then enters the play loop again, so the
		// shared phone is in play for the tests that follow.
		phone.waitMenuIdle();
		assertEquals(0, BubbleGunGame.currentSubMenu);
		phone.play();
	}

	@Test
	public void cellsMapToPointsAndBackAndTheRayStopsBeforeTheFirstBubble() throws Exception {
		// Reflective handles on two private methods of the game.
		Method toVoxel = BubbleGunGame.class.getDeclaredMethod("coordinateToVoxel", float[].class, boolean.class);
		Method ray = BubbleGunGame.class.getDeclaredMethod("intersectRay", float[].class, float[].class);
		toVoxel.setAccessible(true);
		ray.setAccessible(true);
		// Each cell, turned into a point by voxelToCoordinates and back by coordinateToVoxel with
		// true, must give the same row, column and layer.
		for (int r = 0; r < Puzzle.nRows; r++)
			for (int c = 0; c < Puzzle.nColumns; c++)
				for (int l = 0; l < 8; l++) {
					int[] cell = { r, c, l };
					assertArrayEquals(cell, (int[]) toVoxel.invoke(phone.game, Puzzle.voxelToCoordinates(cell), true));
				}
		// A ray along -z from z = 15, half a unit above bottomLeftY, is expected to stop at
		// (0,2,2), the free cell in front of layers 0 and 1. With both of those removed, it stops
		// at (0,2,0).
		float[] ahead = { 0f, 0f, -1f };
		float[] origin = { 0f, Puzzle.bottomLeftY + 0.5f, 15f };
		assertArrayEquals(new int[] { 0, 2, 2 }, (int[]) ray.invoke(phone.game, ahead, origin));
		remove(0, 2, 1);
		remove(0, 2, 0);
		assertArrayEquals(new int[] { 0, 2, 0 }, (int[]) ray.invoke(phone.game, ahead, origin));
	}

	/** The aim's first nProjectorBubbles bubbles show, and no others. */
	private static void assertTheAimShowsItsCountOfBubbles() {
		phone.waitPlayIdle();
		GeoBubble3D shot = phone.game._iGeoBubble;
		// Sprites 1 to 16 are looked up by user ID. A shown sprite has an appearance and a hidden
		// one has none.
		for (int id = 1; id <= 16; id++)
			assertEquals("aim bubble " + id + " of " + shot.nProjectorBubbles, id <= shot.nProjectorBubbles,
					((Sprite3D) shot.projectorGroup.find(id)).getAppearance() != null);
	}

	/**
	 * Sets the static difficulty and calls the private setGameParameters on the running game, so
	 * the new rules apply without starting a new game.
	 */
	private static void setDifficulty(int difficulty) throws Exception {
		BubbleGunGame.difficulty = difficulty;
		Method parameters = BubbleGunGame.class.getDeclaredMethod("setGameParameters");
		parameters.setAccessible(true);
		parameters.invoke(phone.game);
	}

	private static void add(int r, int c, int l, int color) {
		phone.game._iPuzzle.addBubble(r, c, l, color, Puzzle.voxelToCoordinates(new int[] { r, c, l }));
	}

	private static void remove(int r, int c, int l) {
		// Empty cells are skipped, so nBubbles drops only for a bubble that is actually destroyed.
		if (Puzzle.iBubbles[r][c][l] != null) {
			Puzzle.iBubbles[r][c][l].destroy();
			Puzzle.iBubbles[r][c][l] = null;
			Puzzle.nBubbles--;
		}
	}

	/**
	 * Requires a BillboardBubble in the cell; any other type fails the cast.
	 */
	private static void recolor(int r, int c, int l, int color) {
		((BillboardBubble) Puzzle.iBubbles[r][c][l]).changeColor(color);
	}
}
