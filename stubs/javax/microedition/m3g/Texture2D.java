/* Stand-in for the phone's JSR-184 (M3G) implementation: an image applied to a surface. */
package javax.microedition.m3g;

public class Texture2D extends Transformable {

	public static final int FILTER_BASE_LEVEL = 208;
	public static final int FILTER_NEAREST = 210;
	public static final int FUNC_REPLACE = 228;
	public static final int WRAP_REPEAT = 241;

	private final Image2D image;
	private int levelFilter = FILTER_BASE_LEVEL;
	private int imageFilter = FILTER_NEAREST;
	private int wrappingS = WRAP_REPEAT;
	private int wrappingT = WRAP_REPEAT;
	private int blending = 227; // FUNC_MODULATE

	/** The image's width and height must be powers of two. */
	public Texture2D(Image2D image) {
		int width = image.getWidth();
		int height = image.getHeight();
		if ((width & (width - 1)) != 0 || (height & (height - 1)) != 0) {
			throw new IllegalArgumentException("texture size " + width + "x" + height + " is not powers of two");
		}
		this.image = image;
	}

	/** Level filter FILTER_BASE_LEVEL, FILTER_LINEAR (209) or FILTER_NEAREST; image filter one of the last two. */
	public void setFiltering(int levelFilter, int imageFilter) {
		if (levelFilter < FILTER_BASE_LEVEL || levelFilter > FILTER_NEAREST
				|| imageFilter <= FILTER_BASE_LEVEL || imageFilter > FILTER_NEAREST) {
			throw new IllegalArgumentException("bad filter");
		}
		this.levelFilter = levelFilter;
		this.imageFilter = imageFilter;
	}

	/** WRAP_CLAMP (240) or WRAP_REPEAT for each axis. */
	public void setWrapping(int wrapS, int wrapT) {
		if (wrapS < 240 || wrapS > WRAP_REPEAT || wrapT < 240 || wrapT > WRAP_REPEAT) {
			throw new IllegalArgumentException("bad wrapping mode");
		}
		wrappingS = wrapS;
		wrappingT = wrapT;
	}

	/** FUNC_ADD (224), FUNC_BLEND (225), FUNC_DECAL (226), FUNC_MODULATE (227) or FUNC_REPLACE. */
	public void setBlending(int func) {
		if (func < 224 || func > FUNC_REPLACE) {
			throw new IllegalArgumentException("bad blending function " + func);
		}
		blending = func;
	}
}
