/* Stand-in for the phone's JSR-184 (M3G) implementation: a 4x4 float matrix. */
package javax.microedition.m3g;

public class Transform {

	/** Row-major: the element at row r, column c is m[4 * r + c]. */
	final float[] m = new float[16];

	public Transform() {
		setIdentity();
	}

	public void setIdentity() {
		for (int i = 0; i < 16; i++) {
			m[i] = (i % 5 == 0) ? 1 : 0;
		}
	}

	public void set(Transform transform) {
		System.arraycopy(transform.m, 0, m, 0, 16);
	}

	public void get(float[] matrix) {
		if (matrix.length < 16) {
			throw new IllegalArgumentException("matrix.length < 16");
		}
		System.arraycopy(m, 0, matrix, 0, 16);
	}

	/** This = this · rotation of angle degrees about (ax, ay, az). */
	public void postRotate(float angle, float ax, float ay, float az) {
		multiply(m, rotation(quaternion(angle, ax, ay, az)), m);
	}

	public void postScale(float sx, float sy, float sz) {
		multiply(m, new float[] { sx, 0, 0, 0, 0, sy, 0, 0, 0, 0, sz, 0, 0, 0, 0, 1 }, m);
	}

	public void postTranslate(float tx, float ty, float tz) {
		multiply(m, new float[] { 1, 0, 0, tx, 0, 1, 0, ty, 0, 0, 1, tz, 0, 0, 0, 1 }, m);
	}

	/** Multiplies each 4-component vector of the array by this matrix, in place. */
	public void transform(float[] vectors) {
		if (vectors.length % 4 != 0) {
			throw new IllegalArgumentException("vectors.length is not a multiple of 4");
		}
		for (int i = 0; i < vectors.length; i += 4) {
			apply(vectors, i);
		}
	}

	/**
	 * Writes x, y, z, w of each vertex of the array, multiplied by this matrix, to out. The values
	 * are the array's own (no scale or bias); z is 0 for 2 components, w is 1 if w is true, else 0.
	 */
	public void transform(VertexArray in, float[] out, boolean w) {
		int count = in.getVertexCount();
		int components = in.getComponentCount();
		if (components == 4) {
			throw new IllegalArgumentException("the vertex array has 4 components");
		}
		if (out.length < 4 * count) {
			throw new IllegalArgumentException("out.length < 4 * vertex count");
		}
		for (int v = 0; v < count; v++) {
			int i = 4 * v;
			out[i] = in.value(v * components);
			out[i + 1] = in.value(v * components + 1);
			out[i + 2] = (components == 3) ? in.value(v * components + 2) : 0;
			out[i + 3] = w ? 1 : 0;
			apply(out, i);
		}
	}

	private void apply(float[] v, int offset) {
		float x = v[offset], y = v[offset + 1], z = v[offset + 2], w = v[offset + 3];
		for (int r = 0; r < 4; r++) {
			v[offset + r] = m[4 * r] * x + m[4 * r + 1] * y + m[4 * r + 2] * z + m[4 * r + 3] * w;
		}
	}

	/** out = a · b; out may be a or b. */
	static void multiply(float[] a, float[] b, float[] out) {
		float[] product = new float[16];
		for (int r = 0; r < 4; r++) {
			for (int c = 0; c < 4; c++) {
				float sum = 0;
				for (int k = 0; k < 4; k++) {
					sum += a[4 * r + k] * b[4 * k + c];
				}
				product[4 * r + c] = sum;
			}
		}
		System.arraycopy(product, 0, out, 0, 16);
	}

	/** Inverts m in place (Gauss-Jordan); ArithmeticException if it is singular. */
	static void invert(float[] m) {
		double[] a = new double[16];
		double[] inv = new double[16];
		for (int i = 0; i < 16; i++) {
			a[i] = m[i];
			inv[i] = (i % 5 == 0) ? 1 : 0;
		}
		for (int c = 0; c < 4; c++) {
			int pivot = c;
			for (int r = c + 1; r < 4; r++) {
				if (Math.abs(a[4 * r + c]) > Math.abs(a[4 * pivot + c])) {
					pivot = r;
				}
			}
			if (Math.abs(a[4 * pivot + c]) < 1e-12) {
				throw new ArithmeticException("the transformation cannot be inverted");
			}
			for (int k = 0; k < 4; k++) {
				double t = a[4 * c + k]; a[4 * c + k] = a[4 * pivot + k]; a[4 * pivot + k] = t;
				t = inv[4 * c + k]; inv[4 * c + k] = inv[4 * pivot + k]; inv[4 * pivot + k] = t;
			}
			double d = a[4 * c + c];
			for (int k = 0; k < 4; k++) {
				a[4 * c + k] /= d;
				inv[4 * c + k] /= d;
			}
			for (int r = 0; r < 4; r++) {
				double f = a[4 * r + c];
				if (r != c && f != 0) {
					for (int k = 0; k < 4; k++) {
						a[4 * r + k] -= f * a[4 * c + k];
						inv[4 * r + k] -= f * inv[4 * c + k];
					}
				}
			}
		}
		for (int i = 0; i < 16; i++) {
			m[i] = (float) inv[i];
		}
	}

	/**
	 * The unit quaternion (x, y, z, w) of a rotation of angle degrees about the axis, which is
	 * normalised. A zero axis is allowed only with a zero angle.
	 */
	static float[] quaternion(float angle, float ax, float ay, float az) {
		if (angle == 0) {
			return new float[] { 0, 0, 0, 1 };
		}
		float length = (float) Math.sqrt(ax * ax + ay * ay + az * az);
		if (length == 0) {
			throw new IllegalArgumentException("rotation axis is zero and angle is not");
		}
		double half = Math.toRadians(angle) / 2;
		float s = (float) Math.sin(half) / length;
		return new float[] { ax * s, ay * s, az * s, (float) Math.cos(half) };
	}

	/** The 4x4 rotation matrix of a unit quaternion (right-handed). */
	static float[] rotation(float[] q) {
		float x = q[0], y = q[1], z = q[2], w = q[3];
		return new float[] {
			1 - 2 * (y * y + z * z), 2 * (x * y - z * w), 2 * (x * z + y * w), 0,
			2 * (x * y + z * w), 1 - 2 * (x * x + z * z), 2 * (y * z - x * w), 0,
			2 * (x * z - y * w), 2 * (y * z + x * w), 1 - 2 * (x * x + y * y), 0,
			0, 0, 0, 1
		};
	}
}
