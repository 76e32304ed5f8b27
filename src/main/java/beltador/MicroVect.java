package beltador;

/**
 * Static helpers on 3-component float vectors. Only the first three components of an argument are
 * read, so a 4-component direction (x, y, z, w) works too. Each result is a new array.
 */
public class MicroVect {

	public static float[] vector(float x, float y, float z) {
		return new float[] { x, y, z };
	}

	public static float[] add(float[] a, float[] b) {
		return vector(a[0] + b[0], a[1] + b[1], a[2] + b[2]);
	}

	public static float[] sub(float[] a, float[] b) {
		return vector(a[0] - b[0], a[1] - b[1], a[2] - b[2]);
	}

	public static float[] scalarMul(float s, float[] v) {
		return vector(s * v[0], s * v[1], s * v[2]);
	}

	public static float dotProduct(float[] a, float[] b) {
		return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
	}

	public static float length(float[] v) {
		return (float) Math.sqrt(dotProduct(v, v));
	}

	public static float euclidDistance(float[] a, float[] b) {
		return length(sub(a, b));
	}

	/**
	 * The projection of w on n: (w·n / n·n) n.
	 */
	public static float[] project(float[] w, float[] n) {
		return scalarMul(dotProduct(w, n) / dotProduct(n, n), n);
	}
}
