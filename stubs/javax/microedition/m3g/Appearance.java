/* Stand-in for the phone's JSR-184 (M3G) implementation: the rendering attributes of a mesh or sprite. */
package javax.microedition.m3g;

public class Appearance extends Object3D {

	/** The number of texture units of this stand-in. */
	static final int TEXTURE_UNITS = 2;

	private PolygonMode polygonMode;
	private CompositingMode compositingMode;
	private Material material;
	private Fog fog;
	private final Texture2D[] textures = new Texture2D[TEXTURE_UNITS];

	public Appearance() {
	}

	public void setPolygonMode(PolygonMode polygonMode) {
		this.polygonMode = polygonMode;
	}

	public PolygonMode getPolygonMode() {
		return polygonMode;
	}

	public void setCompositingMode(CompositingMode compositingMode) {
		this.compositingMode = compositingMode;
	}

	public void setMaterial(Material material) {
		this.material = material;
	}

	public Material getMaterial() {
		return material;
	}

	public void setFog(Fog fog) {
		this.fog = fog;
	}

	public void setTexture(int index, Texture2D texture) {
		if (index < 0 || index >= TEXTURE_UNITS) {
			throw new IndexOutOfBoundsException("no texture unit " + index);
		}
		textures[index] = texture;
	}
}
