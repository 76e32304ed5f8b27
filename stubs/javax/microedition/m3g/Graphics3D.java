/*
 * Stand-in for the phone's JSR-184 (M3G) implementation: the renderer. It draws only the
 * clearing of the background colour: no meshes, sprites, images or lighting.
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {

	private static final Graphics3D INSTANCE = new Graphics3D();

	private Graphics target;
	/** The target's clip rectangle when it was bound: the area render clears. */
	private int clipX;
	private int clipY;
	private int clipWidth;
	private int clipHeight;

	private Graphics3D() {
	}

	public static Graphics3D getInstance() {
		return INSTANCE;
	}

	/** The target must be an lcdui Graphics, and no other target may be bound. */
	public void bindTarget(Object target) {
		if (target == null) {
			throw new NullPointerException("target is null");
		}
		if (this.target != null) {
			throw new IllegalStateException("a target is already bound");
		}
		if (!(target instanceof Graphics)) {
			throw new IllegalArgumentException("the M3G stand-in renders only to an lcdui Graphics");
		}
		Graphics g = (Graphics) target;
		this.target = g;
		clipX = g.getClipX();
		clipY = g.getClipY();
		clipWidth = g.getClipWidth();
		clipHeight = g.getClipHeight();
	}

	/**
	 * Fills the target with the RGB of the world's Background colour if it clears colour, or
	 * with black if the world has no Background. Nothing else is drawn.
	 */
	public void render(World world) {
		if (world == null) {
			throw new NullPointerException("world is null");
		}
		if (target == null) {
			throw new IllegalStateException("no target is bound");
		}
		Background background = world.getBackground();
		if (background == null || background.isColorClearEnabled()) {
			int color = target.getColor();
			target.setColor((background == null) ? 0 : background.getColor() & 0xFFFFFF);
			target.fillRect(clipX, clipY, clipWidth, clipHeight);
			target.setColor(color);
		}
	}

	/** Does nothing if no target is bound. */
	public void releaseTarget() {
		target = null;
	}
}
