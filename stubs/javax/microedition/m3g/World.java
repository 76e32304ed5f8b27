/* Stand-in for the phone's JSR-184 (M3G) implementation: the root group of a scene. */
package javax.microedition.m3g;

public class World extends Group {

	private Background background;
	private Camera activeCamera;

	public World() {
	}

	/** null is allowed: render then clears to black. */
	public void setBackground(Background background) {
		this.background = background;
	}

	public Background getBackground() {
		return background;
	}

	public void setActiveCamera(Camera camera) {
		if (camera == null) {
			throw new NullPointerException("camera is null");
		}
		activeCamera = camera;
	}

	public Camera getActiveCamera() {
		return activeCamera;
	}
}
