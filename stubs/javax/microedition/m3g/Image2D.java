/* Stand-in for the phone's JSR-184 (M3G) implementation: an immutable image that keeps its size and pixels. */
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

public class Image2D extends Object3D {

	public static final int RGB = 99;
	public static final int RGBA = 100;

	/** The bytes of a pixel of formats ALPHA (96), LUMINANCE, LUMINANCE_ALPHA, RGB and RGBA (100). */
	private static final String[] CHANNELS = { "A", "L", "LA", "RGB", "RGBA" };

	private final int format;
	private final int width;
	private final int height;
	/** The pixels in the format's byte layout, row by row from the top. */
	private final byte[] pixels;

	/** Copies an lcdui Image, converted to the format. */
	public Image2D(int format, Object image) {
		if (image == null) {
			throw new NullPointerException("image is null");
		}
		if (!(image instanceof Image)) {
			throw new IllegalArgumentException("image is not an lcdui Image");
		}
		String channels = channels(format);
		Image source = (Image) image;
		this.format = format;
		width = source.getWidth();
		height = source.getHeight();
		int[] argb = new int[width * height];
		source.getRGB(argb, 0, width, 0, 0, width, height);
		pixels = new byte[argb.length * channels.length()];
		int i = 0;
		for (int pixel : argb) {
			int a = pixel >>> 24, r = (pixel >> 16) & 0xFF, g = (pixel >> 8) & 0xFF, b = pixel & 0xFF;
			for (int c = 0; c < channels.length(); c++) {
				switch (channels.charAt(c)) {
				case 'A': pixels[i++] = (byte) a; break;
				case 'L': pixels[i++] = (byte) ((r * 77 + g * 150 + b * 29) >> 8); break;
				case 'R': pixels[i++] = (byte) r; break;
				case 'G': pixels[i++] = (byte) g; break;
				default: pixels[i++] = (byte) b; break;
				}
			}
		}
	}

	/** Copies width * height pixels of bytes in the format's layout (RGBA: r, g, b, a). */
	public Image2D(int format, int width, int height, byte[] image) {
		String channels = channels(format);
		if (width <= 0 || height <= 0) {
			throw new IllegalArgumentException("width or height <= 0");
		}
		int length = width * height * channels.length();
		if (image.length < length) {
			throw new IllegalArgumentException("image.length < width * height * bytes per pixel");
		}
		this.format = format;
		this.width = width;
		this.height = height;
		pixels = new byte[length];
		System.arraycopy(image, 0, pixels, 0, length);
	}

	public int getFormat() {
		return format;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	private static String channels(int format) {
		if (format < 96 || format > RGBA) {
			throw new IllegalArgumentException("bad image format " + format);
		}
		return CHANNELS[format - 96];
	}
}
