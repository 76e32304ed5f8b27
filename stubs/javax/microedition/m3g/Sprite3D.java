/* Stand-in for the phone's JSR-184 (M3G) implementation: a flat image placed in 3D. */
package javax.microedition.m3g;

public class Sprite3D extends Node {

	private final boolean scaled;
	private Image2D image;
	private Appearance appearance;

	public Sprite3D(boolean scaled, Image2D image, Appearance appearance) {
		if (image == null) {
			throw new NullPointerException("image is null");
		}
		this.scaled = scaled;
		this.image = image;
		this.appearance = appearance;
	}

	public void setImage(Image2D image) {
		if (image == null) {
			throw new NullPointerException("image is null");
		}
		this.image = image;
	}

	public Image2D getImage() {
		return image;
	}

	/** null is allowed: the sprite is then not drawn. */
	public void setAppearance(Appearance appearance) {
		this.appearance = appearance;
	}

	public Appearance getAppearance() {
		return appearance;
	}

	/** The copy shares the image and the appearance. */
	Object3D copy() {
		Sprite3D copy = new Sprite3D(scaled, image, appearance);
		copyNodeTo(copy);
		return copy;
	}
}
