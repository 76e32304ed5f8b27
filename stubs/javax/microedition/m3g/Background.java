/* Stand-in for the phone's JSR-184 (M3G) implementation: how the target is cleared before a world is drawn. */
package javax.microedition.m3g;

public class Background extends Object3D {

	private int color = 0x00000000;
	private Image2D image;
	private boolean colorClearEnabled = true;

	public Background() {
	}

	/** ARGB. */
	public void setColor(int argb) {
		color = argb;
	}

	public int getColor() {
		return color;
	}

	/** null is allowed; an image must be RGB or RGBA. */
	public void setImage(Image2D image) {
		if (image != null && image.getFormat() != Image2D.RGB && image.getFormat() != Image2D.RGBA) {
			throw new IllegalArgumentException("a background image must be RGB or RGBA");
		}
		this.image = image;
	}

	public Image2D getImage() {
		return image;
	}

	public void setColorClearEnable(boolean enable) {
		colorClearEnabled = enable;
	}

	public boolean isColorClearEnabled() {
		return colorClearEnabled;
	}
}
