/*
 * Builds a bubble as a copy of one static icosahedron mesh, created and scaled to radius 0.5 on
 * first use, and gives the copy a material appearance in the bubble's colour; changeColor retints
 * that material.
 */
package beltador;

import javax.microedition.m3g.Material;
import javax.microedition.m3g.Mesh;

public class Bubble3D extends AbstractBubble {
	private static final int BUBBLE_M3G_ID = 6;
	private static final float BUBBLE_RADIUS = 0.5f;
	
	private static Mesh refBubbleMesh_ = null;
	private static float scaleFactor_ = 0;
	
	private Mesh[] iConnectors_ = new Mesh[6];
	
	public Bubble3D(int color, String id) throws Exception {
		super(color, id);
	}
	
	protected void makeBubble() throws Exception {
		MeshFactory _mf;

		if (refBubbleMesh_ == null) {
			_mf = new MeshFactory();
			refBubbleMesh_ = _mf.createIcosahedron();
			refBubbleMesh_.scale(BUBBLE_RADIUS, BUBBLE_RADIUS, BUBBLE_RADIUS);
		}


		bubbleMesh = (Mesh)refBubbleMesh_.duplicate();
		bubbleMesh.setAppearance(0, Serv.makeAppearance(null, Material.AMBIENT | Material.SPECULAR, iColor, false, -1));
	}
	
	
	protected void setRadius() {
		// Leaves the static radius as another subclass set it, so it stays 0 unless one did.
		if (iRadius != 0) { return; }
	}	


	public void changeColor(int color) {
		iColor = color;	
		bubbleMesh.getAppearance(0).getMaterial().setColor(Material.AMBIENT | Material.SPECULAR, color);
	}
	
	protected void normalize() {
		
	}
}
