/*
 * Stand-in for the phone's JSR-184 (M3G) implementation: keyframe animation data. The game only
 * tests for it among loaded objects, and the stand-in loads none, so it cannot be created.
 */
package javax.microedition.m3g;

public class KeyframeSequence extends Object3D {

	private KeyframeSequence() {
	}
}
