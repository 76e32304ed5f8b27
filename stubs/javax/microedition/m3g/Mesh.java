/* Stand-in for the phone's JSR-184 (M3G) implementation: a mesh of one submesh. */
package javax.microedition.m3g;

public class Mesh extends Node {

	private final VertexBuffer vertices;
	private final IndexBuffer submesh;
	private final Appearance[] appearances = new Appearance[1];

	public Mesh(VertexBuffer vertices, IndexBuffer submesh, Appearance appearance) {
		if (vertices == null || submesh == null) {
			throw new NullPointerException("vertices or submesh is null");
		}
		this.vertices = vertices;
		this.submesh = submesh;
		appearances[0] = appearance;
	}

	public VertexBuffer getVertexBuffer() {
		return vertices;
	}

	public Appearance getAppearance(int index) {
		return appearances[index];
	}

	/** null is allowed: the submesh is then not drawn. */
	public void setAppearance(int index, Appearance appearance) {
		appearances[index] = appearance;
	}

	/** The copy shares the vertex buffer, the index buffer and the appearance, not the appearance array. */
	Object3D copy() {
		Mesh copy = new Mesh(vertices, submesh, appearances[0]);
		copyNodeTo(copy);
		return copy;
	}
}
