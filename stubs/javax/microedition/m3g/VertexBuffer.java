/* Stand-in for the phone's JSR-184 (M3G) implementation: the vertex arrays of a mesh. */
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {

	private static final int POSITIONS = 0;
	private static final int NORMALS = 1;
	private static final int COLORS = 2;
	private static final int TEX_COORDS = 3;

	/** Positions, normals, colours, then the texture coordinates of each texture unit. */
	private final VertexArray[] arrays = new VertexArray[TEX_COORDS + Appearance.TEXTURE_UNITS];
	/** Scale then bias x, y, z of the positions and of each texture unit's coordinates. */
	private final float[] positionScaleBias = { 1, 0, 0, 0 };
	private final float[][] texCoordScaleBias = new float[Appearance.TEXTURE_UNITS][];

	public VertexBuffer() {
	}

	/** bias may be null (zero). */
	public void setPositions(VertexArray positions, float scale, float[] bias) {
		if (positions != null && positions.getComponentCount() != 3) {
			throw new IllegalArgumentException("positions need 3 components");
		}
		if (positions != null && bias != null && bias.length < 3) {
			throw new IllegalArgumentException("bias.length < 3");
		}
		setArray(POSITIONS, positions);
		positionScaleBias[0] = scale;
		for (int i = 0; i < 3; i++) {
			positionScaleBias[i + 1] = (bias != null) ? bias[i] : 0;
		}
	}

	/** Fills scaleBias, if not null, with the scale then the bias x, y, z. */
	public VertexArray getPositions(float[] scaleBias) {
		if (scaleBias != null) {
			if (scaleBias.length < 4) {
				throw new IllegalArgumentException("scaleBias.length < 4");
			}
			System.arraycopy(positionScaleBias, 0, scaleBias, 0, 4);
		}
		return arrays[POSITIONS];
	}

	public void setNormals(VertexArray normals) {
		if (normals != null && normals.getComponentCount() != 3) {
			throw new IllegalArgumentException("normals need 3 components");
		}
		setArray(NORMALS, normals);
	}

	public VertexArray getNormals() {
		return arrays[NORMALS];
	}

	/** Bytes of 3 (RGB) or 4 (RGBA) components. */
	public void setColors(VertexArray colors) {
		if (colors != null && (colors.getComponentType() != 1 || colors.getComponentCount() < 3)) {
			throw new IllegalArgumentException("colours need 3 or 4 byte components");
		}
		setArray(COLORS, colors);
	}

	/** bias may be null (zero). */
	public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
		if (index < 0 || index >= Appearance.TEXTURE_UNITS) {
			throw new IndexOutOfBoundsException("no texture unit " + index);
		}
		if (texCoords != null) {
			int components = texCoords.getComponentCount();
			if (components == 4) {
				throw new IllegalArgumentException("texture coordinates need 2 or 3 components");
			}
			if (bias != null && bias.length < components) {
				throw new IllegalArgumentException("bias.length < components");
			}
		}
		setArray(TEX_COORDS + index, texCoords);
		float[] scaleBias = { scale, 0, 0, 0 };
		for (int i = 0; bias != null && i < bias.length && i < 3; i++) {
			scaleBias[i + 1] = bias[i];
		}
		texCoordScaleBias[index] = scaleBias;
	}

	/** The vertex count of the arrays set, or 0 if none is. */
	public int getVertexCount() {
		for (VertexArray array : arrays) {
			if (array != null) {
				return array.getVertexCount();
			}
		}
		return 0;
	}

	/** Every array set must have as many vertices as the others. */
	private void setArray(int slot, VertexArray array) {
		for (int i = 0; array != null && i < arrays.length; i++) {
			if (i != slot && arrays[i] != null && arrays[i].getVertexCount() != array.getVertexCount()) {
				throw new IllegalArgumentException("the vertex count differs from the other arrays'");
			}
		}
		arrays[slot] = array;
	}
}
