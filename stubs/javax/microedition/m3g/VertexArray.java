/* Stand-in for the phone's JSR-184 (M3G) implementation: an array of vertex attributes of bytes or shorts. */
package javax.microedition.m3g;

public class VertexArray extends Object3D {

	private final int vertexCount;
	private final int componentCount;
	private final int componentSize;
	private byte[] bytes;
	private short[] shorts;

	/** componentSize is 1 for bytes, 2 for shorts. */
	public VertexArray(int numVertices, int numComponents, int componentSize) {
		if (numVertices < 1 || numVertices > 65535) {
			throw new IllegalArgumentException("numVertices out of 1..65535");
		}
		if (numComponents < 2 || numComponents > 4) {
			throw new IllegalArgumentException("numComponents out of 2..4");
		}
		if (componentSize == 1) {
			bytes = new byte[numVertices * numComponents];
		} else if (componentSize == 2) {
			shorts = new short[numVertices * numComponents];
		} else {
			throw new IllegalArgumentException("componentSize is not 1 or 2");
		}
		vertexCount = numVertices;
		componentCount = numComponents;
		this.componentSize = componentSize;
	}

	public void set(int firstVertex, int numVertices, byte[] values) {
		check(firstVertex, numVertices, values.length, 1);
		System.arraycopy(values, 0, bytes, firstVertex * componentCount, numVertices * componentCount);
	}

	public void set(int firstVertex, int numVertices, short[] values) {
		check(firstVertex, numVertices, values.length, 2);
		System.arraycopy(values, 0, shorts, firstVertex * componentCount, numVertices * componentCount);
	}

	public void get(int firstVertex, int numVertices, byte[] values) {
		check(firstVertex, numVertices, values.length, 1);
		System.arraycopy(bytes, firstVertex * componentCount, values, 0, numVertices * componentCount);
	}

	public void get(int firstVertex, int numVertices, short[] values) {
		check(firstVertex, numVertices, values.length, 2);
		System.arraycopy(shorts, firstVertex * componentCount, values, 0, numVertices * componentCount);
	}

	public int getVertexCount() {
		return vertexCount;
	}

	public int getComponentCount() {
		return componentCount;
	}

	/** 1 for bytes, 2 for shorts. */
	public int getComponentType() {
		return componentSize;
	}

	/** Component i of the whole array (vertex i / components). */
	int value(int i) {
		return (bytes != null) ? bytes[i] : shorts[i];
	}

	private void check(int firstVertex, int numVertices, int length, int size) {
		// A byte array given to a 16-bit vertex array, or a short array to an 8-bit one, gives
		// IllegalArgumentException in this stub, unlike M3G, which throws IllegalStateException.
		if (size != componentSize) {
			throw new IllegalArgumentException("the array's component size is " + componentSize);
		}
		if (numVertices < 0 || length < numVertices * componentCount) {
			throw new IllegalArgumentException("numVertices < 0 or values too short");
		}
		if (firstVertex < 0 || firstVertex + numVertices > vertexCount) {
			throw new IndexOutOfBoundsException("vertices out of 0.." + (vertexCount - 1));
		}
	}
}
