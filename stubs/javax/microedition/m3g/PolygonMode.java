/* Stand-in for the phone's JSR-184 (M3G) implementation: culling and shading of polygons. */
package javax.microedition.m3g;

/**
 * Values are stored but can't be read back: unlike M3G's PolygonMode, this stub has no getters and
 * no winding setting.
 */
public class PolygonMode extends Object3D {

	public static final int CULL_BACK = 160;
	public static final int CULL_NONE = 162;
	public static final int SHADE_SMOOTH = 165;

	private int culling = CULL_BACK;
	private int shading = SHADE_SMOOTH;
	private boolean perspectiveCorrection;
	private boolean twoSidedLighting;

	public PolygonMode() {
	}

	/** CULL_BACK, CULL_FRONT (161) or CULL_NONE. */
	public void setCulling(int mode) {
		if (mode < CULL_BACK || mode > CULL_NONE) {
			throw new IllegalArgumentException("bad culling mode " + mode);
		}
		culling = mode;
	}

	/** SHADE_FLAT (164) or SHADE_SMOOTH. */
	public void setShading(int mode) {
		if (mode != 164 && mode != SHADE_SMOOTH) {
			throw new IllegalArgumentException("bad shading mode " + mode);
		}
		shading = mode;
	}

	public void setPerspectiveCorrectionEnable(boolean enable) {
		perspectiveCorrection = enable;
	}

	public void setTwoSidedLightingEnable(boolean enable) {
		twoSidedLighting = enable;
	}
}
