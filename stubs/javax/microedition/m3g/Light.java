/* Stand-in for the phone's JSR-184 (M3G) implementation: a light node that keeps its settings. */
package javax.microedition.m3g;

public class Light extends Node {

	public static final int AMBIENT = 128;
	public static final int DIRECTIONAL = 129;

	private int mode = DIRECTIONAL;
	private float intensity = 1;

	public Light() {
	}

	/** AMBIENT, DIRECTIONAL, OMNI (130) or SPOT (131). */
	public void setMode(int mode) {
		if (mode < AMBIENT || mode > 131) {
			throw new IllegalArgumentException("bad light mode " + mode);
		}
		this.mode = mode;
	}

	public void setIntensity(float intensity) {
		this.intensity = intensity;
	}
}
