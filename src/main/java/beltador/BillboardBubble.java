/*
 * Builds a bubble as a scaled Sprite3D. Colour bubbles share static textures indexed by colour and
 * loaded from numbered PNG resources, along with matching exploded images, and every sprite shares
 * one alpha-blended appearance. A bubble built from an explicit texture path loads its own image
 * instead. changeColor swaps the sprite image in place.
 */
package beltador;

import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Sprite3D;

public class BillboardBubble extends AbstractBubble {

	static final private float BUBBLE_RADIUS = 0.5f;
	static Image2D bubbleImage_;

	public static Image2D[] bubbleTextures 
		= new Image2D[NUM_COLORS];
    public static Image2D[] explodedBubbleTextures 
	= new Image2D[NUM_COLORS];

    private static Appearance _appearance = null;

	public BillboardBubble(int color, String id) throws Exception {
		super(color, id);
	}
	
	public BillboardBubble(String textureFilePath, String id) throws Exception {
		super(textureFilePath, id);
	}	
	
	protected void makeBubble() throws IOException 	{
		
		/*Loading textures, if needed */
		int index = getIndexFromColor(iColor);
		// The first colour bubble that finds its slot empty loads all seven normal and exploded
		// textures. A colour without an index gives -1, and that lookup throws
		// ArrayIndexOutOfBoundsException.
		if (textureFilePath == null && bubbleTextures[index] == null) {
			for (int i = 0; i < NUM_COLORS; i++) {	
				bubbleTextures[i] = new Image2D(Image2D.RGBA, 
												Image.createImage("/bubble" + i + ".png"));
				explodedBubbleTextures[i] = new Image2D(Image2D.RGBA, 
														Image.createImage("/destroy" + i + ".png"));
			}				
		}

		/*Loading appearances, if needed */
		if (_appearance == null) {
			_appearance = Serv.makeAppearance(null, -1, -1, true, CompositingMode.ALPHA);
		}
		
		if (textureFilePath == null) {
			bubbleSprite = new Sprite3D(true, bubbleTextures[index], _appearance);
		} else {
			bubbleSprite = new Sprite3D(true, new Image2D(Image2D.RGBA, Image.createImage(textureFilePath)), _appearance);
		}
	}

	public void changeColor(int color) {
		iColor = color;	
		int index = getIndexFromColor(iColor);
		if (bubbleTextures[index] == null) {
			try {
				bubbleTextures[index] = 
				new Image2D(Image2D.RGBA, Image.createImage(Image.createImage("/bubble" + index + ".png")));
			} catch (Exception e) { }
		}
		bubbleSprite.setImage(bubbleTextures[getIndexFromColor(iColor)]);
	}
	
	protected void setRadius() {
		iRadius = BUBBLE_RADIUS;

	}

	protected void normalize() {
	}
}
