/* Stand-in for the phone's JSR-184 (M3G) implementation: fog, which the stand-in never draws. */
package javax.microedition.m3g;

public class Fog extends Object3D {

	public Fog() {
	}
}
