/* Stand-in for the phone's JSR-184 (M3G) implementation: the base of every scene object. */
package javax.microedition.m3g;

public abstract class Object3D {

	private int userID;

	Object3D() {
	}

	public void setUserID(int userID) {
		this.userID = userID;
	}

	public int getUserID() {
		return userID;
	}

	/**
	 * Returns this object if it has the given user ID, else the first one found among the objects
	 * reachable from it (a group's children, depth first), else null.
	 */
	public final Object3D find(int userID) {
		return this.userID == userID ? this : findReachable(userID);
	}

	public final Object3D duplicate() {
		Object3D copy = copy();
		copy.userID = userID;
		return copy;
	}

	/** Searches the objects this one refers to; a Group searches its children. */
	Object3D findReachable(int userID) {
		return null;
	}

	/** A new object of the same class with this one's values, user ID aside. */
	Object3D copy() {
		throw new UnsupportedOperationException("the M3G stand-in duplicates only meshes, sprites and groups");
	}
}
