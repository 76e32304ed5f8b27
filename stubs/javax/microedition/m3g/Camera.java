/* Stand-in for the phone's JSR-184 (M3G) implementation: a camera node that keeps its projection. */
package javax.microedition.m3g;

public class Camera extends Node {

	private float fovy;
	private float aspectRatio;
	private float near;
	private float far;

	public Camera() {
	}

	public void setPerspective(float fovy, float aspectRatio, float near, float far) {
		if (fovy <= 0 || fovy >= 180 || aspectRatio <= 0 || near <= 0 || far <= 0 || near == far) {
			throw new IllegalArgumentException("bad perspective parameters");
		}
		this.fovy = fovy;
		this.aspectRatio = aspectRatio;
		this.near = near;
		this.far = far;
	}
}
