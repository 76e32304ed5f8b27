/*
 * Stand-in for the phone's JSR-184 (M3G) implementation: translation T, orientation R, scale S
 * and a general matrix M, kept apart; the composite transformation is T·R·S·M.
 */
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {

	private final float[] translation = { 0, 0, 0 };
	/** R as a unit quaternion: x, y, z, w. */
	private final float[] orientation = { 0, 0, 0, 1 };
	private final float[] scale = { 1, 1, 1 };
	private final Transform matrix = new Transform();

	Transformable() {
	}

	public void translate(float tx, float ty, float tz) {
		translation[0] += tx;
		translation[1] += ty;
		translation[2] += tz;
	}

	public void setTranslation(float tx, float ty, float tz) {
		translation[0] = tx;
		translation[1] = ty;
		translation[2] = tz;
	}

	public void getTranslation(float[] xyz) {
		if (xyz.length < 3) {
			throw new IllegalArgumentException("xyz.length < 3");
		}
		System.arraycopy(translation, 0, xyz, 0, 3);
	}

	public void scale(float sx, float sy, float sz) {
		scale[0] *= sx;
		scale[1] *= sy;
		scale[2] *= sz;
	}

	public void setScale(float sx, float sy, float sz) {
		scale[0] = sx;
		scale[1] = sy;
		scale[2] = sz;
	}

	public void getScale(float[] xyz) {
		if (xyz.length < 3) {
			throw new IllegalArgumentException("xyz.length < 3");
		}
		System.arraycopy(scale, 0, xyz, 0, 3);
	}

	/** R = R · rotation of angle degrees about (ax, ay, az). */
	public void postRotate(float angle, float ax, float ay, float az) {
		setOrientationProduct(orientation, Transform.quaternion(angle, ax, ay, az));
	}

	/** R = rotation of angle degrees about (ax, ay, az) · R. */
	public void preRotate(float angle, float ax, float ay, float az) {
		setOrientationProduct(Transform.quaternion(angle, ax, ay, az), orientation);
	}

	public void setOrientation(float angle, float ax, float ay, float az) {
		System.arraycopy(Transform.quaternion(angle, ax, ay, az), 0, orientation, 0, 4);
	}

	/** Gives the angle of R in degrees, then its unit axis (zero when the angle is zero). */
	public void getOrientation(float[] angleAxis) {
		if (angleAxis.length < 4) {
			throw new IllegalArgumentException("angleAxis.length < 4");
		}
		float w = Math.max(-1, Math.min(1, orientation[3]));
		float s = (float) Math.sqrt(1 - w * w);
		if (s < 1e-6f) {
			angleAxis[0] = angleAxis[1] = angleAxis[2] = angleAxis[3] = 0;
			return;
		}
		angleAxis[0] = (float) Math.toDegrees(2 * Math.acos(w));
		for (int i = 0; i < 3; i++) {
			angleAxis[i + 1] = orientation[i] / s;
		}
	}

	/** Copies the transform into M; null sets M to identity. */
	public void setTransform(Transform transform) {
		if (transform == null) {
			matrix.setIdentity();
			return;
		}
		float[] m = transform.m;
		if (this instanceof Node && (m[12] != 0 || m[13] != 0 || m[14] != 0 || m[15] != 1)) {
			throw new IllegalArgumentException("the bottom row of a node's transform must be 0 0 0 1");
		}
		matrix.set(transform);
	}

	/** Sets transform to T·R·S·M. */
	public void getCompositeTransform(Transform transform) {
		float[] m = Transform.rotation(orientation);
		for (int r = 0; r < 3; r++) {
			for (int c = 0; c < 3; c++) {
				m[4 * r + c] *= scale[c];
			}
			m[4 * r + 3] = translation[r];
		}
		Transform.multiply(m, matrix.m, transform.m);
	}

	/** Copies T, R, S and M to another object. */
	void copyTransformTo(Transformable copy) {
		System.arraycopy(translation, 0, copy.translation, 0, 3);
		System.arraycopy(orientation, 0, copy.orientation, 0, 4);
		System.arraycopy(scale, 0, copy.scale, 0, 3);
		copy.matrix.set(matrix);
	}

	/** orientation = a · b (quaternion product), renormalised; a or b may be orientation. */
	private void setOrientationProduct(float[] a, float[] b) {
		float x = a[3] * b[0] + a[0] * b[3] + a[1] * b[2] - a[2] * b[1];
		float y = a[3] * b[1] - a[0] * b[2] + a[1] * b[3] + a[2] * b[0];
		float z = a[3] * b[2] + a[0] * b[1] - a[1] * b[0] + a[2] * b[3];
		float w = a[3] * b[3] - a[0] * b[0] - a[1] * b[1] - a[2] * b[2];
		float length = (float) Math.sqrt(x * x + y * y + z * z + w * w);
		orientation[0] = x / length;
		orientation[1] = y / length;
		orientation[2] = z / length;
		orientation[3] = w / length;
	}
}
