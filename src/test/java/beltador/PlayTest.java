/*
 * Runs one shared game through a Phone harness: setup opens it with atMainMenu(false) and play(),
 * and waitPlayIdle after each test brings it back to the play loop, so the tests share the grid,
 * score and aim. The first test aims with the arrow keys, checks the shot's direction vector
 * against the aim angles, then fires into Puzzle.iBubbles, rigs a three-bubble pop and checks that
 * holding FIRE shoots once. The second test drives the camera with the arrow keys while camera
 * controls are on.
 */
package beltador;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Play on easy; each test starts and ends in the play loop. */
public class PlayTest {

	private static Phone phone;

	@BeforeClass
	public static void startAGame() {
		phone = Phone.atMainMenu(false);
		phone.play();
	}

	@After
	public void backInThePlayLoop() {
		phone.waitPlayIdle();
	}

	@Test
	public void aimFireLandAndPopAGroupOfThree() {
		phone.press(Phone.LEFT, () -> phone.floatField("dirVectorAngleZx") >= 4.8f);
		phone.press(Phone.UP, () -> phone.floatField("dirVectorAngleYz") >= 3.2f);
		phone.waitPlayIdle();
		double a = Math.toRadians(phone.floatField("dirVectorAngleZx")), b = Math.toRadians(phone.floatField("dirVectorAngleYz"));
		float[] direction = phone.game._iGeoBubble.directionVec;
		// The aim angles map to a direction; at 0 and 0 degrees it is (0, 0, -1), which points
		// from z = 15 into the grid.
		assertArrayEquals(new float[] { (float) (-Math.sin(a) * Math.cos(b)), (float) Math.sin(b),
				(float) (-Math.cos(a) * Math.cos(b)) }, new float[] { direction[0], direction[1], direction[2] }, 1e-4f);

		// An aimed shot, in a colour the grid has none of, lands beside a bubble next to its ray.
		boolean[][][] before = occupied();
		phone.fire(AbstractBubble.GREEN);
		int[] cell = null;
		for (int r = 0; r < Puzzle.nRows; r++)
			for (int c = 0; c < Puzzle.nColumns; c++)
				for (int l = 0; l < 8; l++)
					if (!before[r][c][l] && Puzzle.iBubbles[r][c][l] != null)
						cell = new int[] { r, c, l };
		assertNotNull("no new bubble in the grid", cell);
		assertEquals(AbstractBubble.GREEN, Puzzle.iBubbles[cell[0]][cell[1]][cell[2]].iColor);
		// The new bubble must be at depth 0 or directly on an occupied cell, with no gap.
		assertTrue(cell[2] == 0 || Puzzle.iBubbles[cell[0]][cell[1]][cell[2] - 1] != null);
		float[] origin = { 0f, Puzzle.bottomLeftY + 0.5f, 15f };
		float[] toCell = MicroVect.sub(Puzzle.voxelToCoordinates(cell), origin);
		float along = MicroVect.dotProduct(toCell, direction);
		// If direction has unit length, along * direction is the cell's projection on the ray from
		// the origin, so this is the cell's distance from the ray.
		assertTrue(MicroVect.euclidDistance(toCell, MicroVect.scalarMul(along, direction)) < 1.2f);

		// Straight ahead, with the two bubbles behind the landing cell in the shot's colour: 3 pop.
		assertEquals(0f, phone.floatField("dirVectorAngleZx"), 0f);
		// Clearing depths 2 to 7 leaves only depths 0 and 1 filled; destroy runs before each slot
		// is nulled.
		for (int l = 2; l < 8; l++)
			if (Puzzle.iBubbles[0][2][l] != null) {
				Puzzle.iBubbles[0][2][l].destroy();
				Puzzle.iBubbles[0][2][l] = null;
			}
		((BillboardBubble) Puzzle.iBubbles[0][2][0]).changeColor(AbstractBubble.PINK);
		((BillboardBubble) Puzzle.iBubbles[0][2][1]).changeColor(AbstractBubble.PINK);
		int score = BubbleGunGame._score;
		phone.fire(AbstractBubble.PINK);
		// Three popped bubbles add 15 to the score.
		assertEquals(score + 15, BubbleGunGame._score);
		for (int l = 0; l < 3; l++)
			assertNull(Puzzle.iBubbles[0][2][l]);

		// Fire held down fires one shot.
		int shots = phone.game.fireCounter;
		// The key is pressed and not released, so it counts as held down.
		phone.canvas.keyPressed(Phone.FIRE);
		try {
			phone.await("the shot", () -> phone.game.fireCounter != shots);
			phone.waitPlayIdle();
			// Two idle passes give a repeat shot time to show up in fireCounter before the count
			// is checked.
			phone.waitPlayIdle();
			assertEquals(shots + 1, phone.game.fireCounter);
		} finally {
			// The release runs even when an assertion fails, so the next test does not start with
			// FIRE held.
			phone.canvas.keyReleased(Phone.FIRE);
		}
	}

	@Test
	public void leftSoftKeyTogglesCameraControlsArrowsMoveTheCameraAndReleasingBringsItBack() {
		phone.press(Phone.SOFT_LEFT, () -> BubbleGunGame.isCameraControlsOn);
		phone.waitPlayIdle();
		// With camera controls on, LEFT turns the camera to -30 degrees and leaves the aim angle
		// at 0.
		phone.press(Phone.LEFT, () -> phone.floatField("_iCameraAngleWithZxDegrees") <= -30f);
		assertEquals(0f, phone.floatField("dirVectorAngleZx"), 0f);
		phone.waitPlayIdle();
		assertEquals(0f, phone.floatField("_iCameraAngleWithZxDegrees"), 0f);
		float[] location = new float[3];
		phone.game.iWorld.getActiveCamera().getTranslation(location);
		assertEquals(0f, location[0], 1e-3f);

		// Toggles the controls off again, because the game state is shared with the other test.
		phone.press(Phone.SOFT_LEFT, () -> !BubbleGunGame.isCameraControlsOn);
	}

	/**
	 * Snapshot of which cells of Puzzle.iBubbles are filled, with the depth fixed at 8.
	 */
	private static boolean[][][] occupied() {
		boolean[][][] cells = new boolean[Puzzle.nRows][Puzzle.nColumns][8];
		for (int r = 0; r < Puzzle.nRows; r++)
			for (int c = 0; c < Puzzle.nColumns; c++)
				for (int l = 0; l < 8; l++)
					cells[r][c][l] = Puzzle.iBubbles[r][c][l] != null;
		return cells;
	}
}
