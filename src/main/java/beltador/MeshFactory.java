package beltador;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

/**
 * Builds the game's meshes. Positions are shorts scaled by POSITION_SCALE, normals are bytes
 * scaled to 127. Every face is counter-clockwise seen from outside, so CULL_BACK hides the inside.
 */
public class MeshFactory {

	private static final float POSITION_SCALE = 1.0f / 10000.0f;

	// Unit icosahedron: a = 1 / sqrt(1 + t*t) and b = t * a with t the golden ratio, times 10000.
	private static final short A = 5257;
	private static final short B = 8507;

	private static final short[] ICOSAHEDRON_VERTICES = {
		-A, B, 0,   A, B, 0,   -A, -B, 0,   A, -B, 0,
		0, -A, B,   0, A, B,   0, -A, -B,   0, A, -B,
		B, 0, -A,   B, 0, A,   -B, 0, -A,   -B, 0, A
	};

	private static final int[] ICOSAHEDRON_FACES = {
		0, 11, 5,   0, 5, 1,   0, 1, 7,   0, 7, 10,   0, 10, 11,
		1, 5, 9,    5, 11, 4,  11, 10, 2, 10, 7, 6,   7, 1, 8,
		3, 9, 4,    3, 4, 2,   3, 2, 6,   3, 6, 8,    3, 8, 9,
		4, 9, 5,    2, 4, 11,  6, 2, 10,  8, 6, 7,    9, 8, 1
	};

	// Square pyramid: base 2 x 2 on y = 0, apex at (0, 1, 0). Four sides of three vertices each,
	// then the base as one strip of four.
	private static final short U = 10000;

	private static final short[] PYRAMID_VERTICES = {
		-U, 0, U,    U, 0, U,     0, U, 0,
		U, 0, U,     U, 0, -U,    0, U, 0,
		U, 0, -U,    -U, 0, -U,   0, U, 0,
		-U, 0, -U,   -U, 0, U,    0, U, 0,
		-U, 0, U,    -U, 0, -U,   U, 0, U,   U, 0, -U
	};

	private static final int[] PYRAMID_STRIPS = { 3, 3, 3, 3, 4 };

	/**
	 * A unit icosahedron, 12 vertices and 20 triangles. Each normal points from the centre through
	 * its vertex, so a lit bubble shades smoothly.
	 */
	public Mesh createIcosahedron() {
		VertexBuffer vb = new VertexBuffer();
		vb.setPositions(shortArray(ICOSAHEDRON_VERTICES, 3), POSITION_SCALE, null);
		vb.setNormals(radialNormals(ICOSAHEDRON_VERTICES));

		int[] strips = new int[ICOSAHEDRON_FACES.length / 3];
		for (int i = 0; i < strips.length; i++) {
			strips[i] = 3;
		}
		return new Mesh(vb, new TriangleStripArray(ICOSAHEDRON_FACES, strips),
				Serv.makeAppearance(null, -1, -1, false, -1));
	}

	/**
	 * A square pyramid with flat normals, its base on y = 0 and its apex at y = 1.
	 *
	 * @param cullMode PolygonMode culling for the mesh's own appearance
	 */
	public static Mesh createpyramid(int cullMode) {
		VertexBuffer vb = new VertexBuffer();
		vb.setPositions(shortArray(PYRAMID_VERTICES, 3), POSITION_SCALE, null);

		byte[] normals = new byte[PYRAMID_VERTICES.length];
		int first = 0;
		for (int s = 0; s < PYRAMID_STRIPS.length; s++) {
			byte[] n = faceNormal(PYRAMID_VERTICES, first);
			for (int v = first; v < first + PYRAMID_STRIPS[s]; v++) {
				System.arraycopy(n, 0, normals, v * 3, 3);
			}
			first += PYRAMID_STRIPS[s];
		}
		vb.setNormals(byteArray(normals, 3));

		Appearance appearance = Serv.makeAppearance(null, -1, -1, false, -1);
		appearance.getPolygonMode().setCulling(cullMode);
		return new Mesh(vb, new TriangleStripArray(0, PYRAMID_STRIPS), appearance);
	}

	/**
	 * One quad in the x-z plane, 0..scale on both axes, with its corners listed round the edge:
	 * (0, 0), (1, 0), (1, 1), (0, 1). The strip 0, 1, 3, 2 covers it with its front towards -y.
	 * Texture coordinates (set 0) and per-vertex colours are set so that the caller can replace
	 * them with arrays of the same shape: 4 x 2 shorts and 4 x 3 bytes.
	 *
	 * @param cornerHeights y of each corner, in the same units as the corners
	 * @param cullMode PolygonMode culling
	 * @param texture image of texture 0
	 * @param isTransparent alpha-blended when true, replacing otherwise
	 * @param scale edge length
	 * @param color ARGB colour of every vertex
	 */
	public static Mesh createQuad(short[] cornerHeights, int cullMode, Image2D texture,
			boolean isTransparent, float scale, int color) {
		short[] corners = {
			0, cornerHeights[0], 0,
			1, cornerHeights[1], 0,
			1, cornerHeights[2], 1,
			0, cornerHeights[3], 1
		};
		VertexBuffer vb = new VertexBuffer();
		vb.setPositions(shortArray(corners, 3), scale, null);
		vb.setTexCoords(0, shortArray(new short[] { 0, 1, 1, 1, 1, 0, 0, 0 }, 2), 1.0f, null);

		byte[] rgb = Serv.IntToBytes(color);
		byte[] colors = new byte[12];
		for (int i = 0; i < 4; i++) {
			System.arraycopy(rgb, 1, colors, i * 3, 3);
		}
		vb.setColors(byteArray(colors, 3));

		Appearance appearance = Serv.makeAppearance(texture, -1, -1, isTransparent, CompositingMode.ALPHA);
		appearance.getPolygonMode().setCulling(cullMode);
		return new Mesh(vb, new TriangleStripArray(new int[] { 0, 1, 3, 2 }, new int[] { 4 }), appearance);
	}

	private static VertexArray shortArray(short[] values, int components) {
		VertexArray array = new VertexArray(values.length / components, components, 2);
		array.set(0, values.length / components, values);
		return array;
	}

	private static VertexArray byteArray(byte[] values, int components) {
		VertexArray array = new VertexArray(values.length / components, components, 1);
		array.set(0, values.length / components, values);
		return array;
	}

	private static VertexArray radialNormals(short[] vertices) {
		byte[] normals = new byte[vertices.length];
		for (int i = 0; i < vertices.length; i++) {
			normals[i] = (byte) (vertices[i] * 127 / 10000);
		}
		return byteArray(normals, 3);
	}

	/**
	 * The unit normal of the triangle whose first vertex is at index first, scaled to 127.
	 */
	private static byte[] faceNormal(short[] vertices, int first) {
		float[] p0 = point(vertices, first);
		float[] e1 = MicroVect.sub(point(vertices, first + 1), p0);
		float[] e2 = MicroVect.sub(point(vertices, first + 2), p0);
		float[] n = MicroVect.vector(e1[1] * e2[2] - e1[2] * e2[1],
				e1[2] * e2[0] - e1[0] * e2[2],
				e1[0] * e2[1] - e1[1] * e2[0]);
		n = MicroVect.scalarMul(127.0f / MicroVect.length(n), n);
		return new byte[] { (byte) n[0], (byte) n[1], (byte) n[2] };
	}

	private static float[] point(short[] vertices, int vertex) {
		return MicroVect.vector(vertices[vertex * 3], vertices[vertex * 3 + 1], vertices[vertex * 3 + 2]);
	}
}
