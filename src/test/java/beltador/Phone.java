package beltador;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs BubbleGunMidlet in MicroEmulator's headless launcher inside the test JVM, as a phone
 * loads it, and drives it through the canvas's key events. One phone per JVM: the game keeps its
 * state in statics, and Surefire gives each test class its own JVM.
 */
class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	final BubbleGunMidlet midlet;
	final BubbleGunCanvas canvas;
	final BubbleGunGame game;

	private Phone(BubbleGunMidlet midlet, BubbleGunCanvas canvas) {
		this.midlet = midlet;
		this.canvas = canvas;
		this.game = canvas._game;
	}

	/**
	 * The game's dice for the tests: a fixed cycle of throws below 12, so that no bubble turns
	 * into a bonus by chance (that takes a throw above 12 of 20 at most), unless a test asks for
	 * one throw of 19.
	 */
	static class Dice extends Random {
		private int next;
		boolean bonus;

		public int nextInt() {
			if (bonus) {
				bonus = false;
				return 19;
			}
			return next++ % 12;
		}
	}

	static final Dice dice = new Dice();

	/** Starts the MIDlet and waits until it has built its canvas; its game comes a second later. */
	static BubbleGunMidlet launch() {
		final String jad = new File("target/test-classes/bubbles3d.jad").getAbsolutePath();
		Thread launcher = new Thread(() -> Headless.main(new String[] {
				"--appclassloader", "system", "beltador.BubbleGunMidlet", "--propertiesjad", jad }));
		launcher.setDaemon(true);
		launcher.start();
		waitFor("the canvas", () -> MIDletBridge.getCurrentMIDlet() instanceof BubbleGunMidlet
				&& field(MIDletBridge.getCurrentMIDlet(), "_canvas") != null);
		return (BubbleGunMidlet) MIDletBridge.getCurrentMIDlet();
	}

	/** Waits until the launched MIDlet's game exists. */
	static Phone of(BubbleGunMidlet midlet) {
		BubbleGunCanvas canvas = (BubbleGunCanvas) field(midlet, "_canvas");
		waitFor("the game", () -> canvas._game != null);
		Serv.rand = dice;
		return new Phone(midlet, canvas);
	}

	static Phone start() {
		return of(launch());
	}

	/** Waits until the language picker runs its loop. */
	Phone atPicker() {
		waitFor("the picker's loop", () -> in("SelectLanguage") && in("Sync"));
		return this;
	}

	static Phone atLanguagePicker() {
		return start().atPicker();
	}

	/** Starts the MIDlet and answers the language picker (English) and the sound question. */
	static Phone atMainMenu(boolean useSound) {
		return atLanguagePicker().toMainMenu(useSound);
	}

	/** From the language picker: English, then the answer to the sound question. */
	Phone toMainMenu(boolean useSound) {
		press(FIRE, () -> in("goToMenuLoop"));
		open(useSound ? 0 : 1, () -> BubbleGunGame.currentSubMenu == 0);
		waitMenuIdle();
		return this;
	}

	/** Holds the key down until the game shows the effect, then lets it go. */
	void press(int key, BooleanSupplier effect) {
		canvas.keyPressed(key);
		try {
			await("the effect of key " + key, effect);
		} finally {
			canvas.keyReleased(key);
		}
	}

	/** Whether the game thread is now running the named method. */
	boolean in(String method) {
		for (StackTraceElement e : midlet.th.getStackTrace())
			if (e.getMethodName().equals(method))
				return true;
		return false;
	}

	/** Waits like the static waitFor, and names where the game thread is when it times out. */
	void await(String what, BooleanSupplier condition) {
		try {
			waitFor(what, condition);
		} catch (AssertionError e) {
			StringBuilder where = new StringBuilder(e.getMessage()).append("; the game thread is at");
			for (StackTraceElement frame : midlet.th.getStackTrace())
				where.append("\n  ").append(frame);
			throw new AssertionError(where.toString());
		}
	}

	/** The method that called the named one on the game thread, or null. */
	String caller(String method) {
		StackTraceElement[] stack = midlet.th.getStackTrace();
		for (int i = 0; i + 1 < stack.length; i++)
			if (stack[i].getMethodName().equals(method))
				return stack[i + 1].getMethodName();
		return null;
	}

	/** Waits until a menu loop draws its frames between key polls, with no animation running. */
	void waitMenuIdle() {
		await("an idle menu", () -> {
			String loop = caller("updateScreen");
			return "goToMenuLoop".equals(loop) || "gotoPauseMenu".equals(loop) || "askBoolean".equals(loop);
		});
	}

	/** Waits until the play loop polls its keys with nothing else running, three polls in a row. */
	void waitPlayIdle() {
		final int[] polls = { 0 };
		await("the play loop", () -> {
			StackTraceElement[] stack = midlet.th.getStackTrace();
			int i = 0;
			while (i < stack.length && !stack[i].getClassName().startsWith("beltador."))
				i++;
			boolean idle = i < stack.length && in("mainLoop") && (stack[i].getMethodName().equals("mainLoop")
					|| stack[i].getMethodName().equals("checkKeyEvents") || stack[i].getClassName().endsWith("Canvas"));
			polls[0] = idle ? polls[0] + 1 : 0;
			return polls[0] == 3;
		});
	}

	Menu menu() {
		return (Menu) field(game, "_menu");
	}

	/** Turns the menu's ring with the left key until the entry is chosen. */
	void choose(int index) {
		waitMenuIdle();
		while (menu().getChosenMenuIndex() != index) {
			final int next = (menu().getChosenMenuIndex() + 1) % menu().nMenuBubbles;
			press(LEFT, () -> menu().getChosenMenuIndex() == next);
			waitMenuIdle();
		}
	}

	/** Chooses the entry and fires, holding fire until the effect shows. */
	void open(int index, BooleanSupplier effect) {
		choose(index);
		press(FIRE, effect);
	}

	/** From the main menu: Play, up to the play loop. */
	void play() {
		open(0, () -> in("mainLoop"));
		waitPlayIdle();
	}

	/** Gives the shot the colour, fires it and waits for the next shot. */
	void fire(int color) {
		AbstractBubble shot = game._iGeoBubble.bubble3D;
		if (shot instanceof BillboardBubble)
			((BillboardBubble) shot).changeColor(color);
		else
			((Bubble3D) shot).changeColor(color);
		press(FIRE, () -> in("fireGeoBubble_Fabrizio"));
		waitPlayIdle();
	}

	float floatField(String name) {
		return (Float) field(game, name);
	}

	static String[] strings() {
		return (String[]) field(BubbleGunGame.class, "_strings");
	}

	static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 40000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** A private field of the object, or of the class when target is a Class. */
	static Object field(Object target, String name) {
		try {
			Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
			Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(target instanceof Class ? null : target);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
