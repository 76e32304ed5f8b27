/* Stand-in for the phone's JSR-184 (M3G) implementation: how drawn pixels are blended. */
package javax.microedition.m3g;

public class CompositingMode extends Object3D {

	public static final int ALPHA = 64;
	public static final int ALPHA_ADD = 65;
	public static final int REPLACE = 68;

	private int blending = REPLACE;
	private float alphaThreshold = 0;
	private boolean alphaWriteEnabled = true;

	public CompositingMode() {
	}

	/** ALPHA, ALPHA_ADD, MODULATE (66), MODULATE_X2 (67) or REPLACE. */
	public void setBlending(int mode) {
		if (mode < ALPHA || mode > REPLACE) {
			throw new IllegalArgumentException("bad blending mode " + mode);
		}
		blending = mode;
	}

	public void setAlphaThreshold(float threshold) {
		if (threshold < 0 || threshold > 1) {
			throw new IllegalArgumentException("threshold out of 0..1");
		}
		alphaThreshold = threshold;
	}

	public void setAlphaWriteEnable(boolean enable) {
		alphaWriteEnabled = enable;
	}
}
