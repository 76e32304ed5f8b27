/* Stand-in for the phone's JSR-184 (M3G) implementation: triangle strips that index a vertex buffer. */
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer {

	private final int[] indices;
	private final int[] stripLengths;

	/** Indices firstIndex, firstIndex + 1, … */
	public TriangleStripArray(int firstIndex, int[] stripLengths) {
		int count = indexCount(stripLengths);
		if (firstIndex < 0 || firstIndex + count > 65536) {
			throw new IllegalArgumentException("indices out of 0..65535");
		}
		indices = new int[count];
		for (int i = 0; i < count; i++) {
			indices[i] = firstIndex + i;
		}
		this.stripLengths = stripLengths.clone();
	}

	public TriangleStripArray(int[] indices, int[] stripLengths) {
		int count = indexCount(stripLengths);
		if (indices.length < count) {
			throw new IllegalArgumentException("fewer indices than the strips need");
		}
		for (int i = 0; i < count; i++) {
			if (indices[i] < 0 || indices[i] > 65535) {
				throw new IllegalArgumentException("index out of 0..65535");
			}
		}
		this.indices = new int[count];
		System.arraycopy(indices, 0, this.indices, 0, count);
		this.stripLengths = stripLengths.clone();
	}

	/** The sum of the strip lengths, each at least 3. */
	private static int indexCount(int[] stripLengths) {
		if (stripLengths.length == 0) {
			throw new IllegalArgumentException("no strips");
		}
		int count = 0;
		for (int length : stripLengths) {
			if (length < 3) {
				throw new IllegalArgumentException("a strip is shorter than 3");
			}
			count += length;
		}
		return count;
	}
}
