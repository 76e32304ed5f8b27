/* Stand-in for the phone's JSR-184 (M3G) implementation: the lighting colours of a surface. */
package javax.microedition.m3g;

public class Material extends Object3D {

	public static final int AMBIENT = 1024;
	public static final int DIFFUSE = 2048;
	public static final int EMISSIVE = 4096;
	public static final int SPECULAR = 8192;

	/** ARGB of AMBIENT, DIFFUSE, EMISSIVE and SPECULAR (AMBIENT << i). */
	private final int[] colors = { 0x00333333, 0xFFCCCCCC, 0x00000000, 0x00000000 };

	public Material() {
	}

	/** Sets the colour of each target named in the mask. */
	public void setColor(int target, int argb) {
		if (target == 0 || (target & ~(AMBIENT | DIFFUSE | EMISSIVE | SPECULAR)) != 0) {
			throw new IllegalArgumentException("bad colour target " + target);
		}
		for (int i = 0; i < colors.length; i++) {
			if ((target & (AMBIENT << i)) != 0) {
				colors[i] = argb;
			}
		}
	}

	/** The colour of one target. */
	public int getColor(int target) {
		for (int i = 0; i < colors.length; i++) {
			if (target == AMBIENT << i) {
				return colors[i];
			}
		}
		throw new IllegalArgumentException("bad colour target " + target);
	}
}
